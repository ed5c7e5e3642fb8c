package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.List;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: the signed-in helper's own
 * résumé (profile fields, publishing, intro video, work experiences), the password change, and
 * the user guides. A helper's work experiences are kept inside the profile, under
 * "work_experiences", as the app reads them.
 */
class MyProfileApi {

    /** The profile fields the résumé editors send through PUT /api/foreign_helper_profiles/{id}. */
    private static final List<String> EDITABLE = Arrays.asList("self_introduction", "skill_tags",
            "is_looking_for_employer", "place_of_birth", "address", "birthday", "nationality", "gender",
            "marital_status", "religion", "edu_level", "type_of_jobs", "job_capacity", "spouse_name",
            "spouse_occupation", "num_of_sons", "ages_of_son", "num_of_daughters", "ages_of_daughter");

    /** The fields of a work experience the app sends, as the WorkExperience model names them. */
    private static final List<String> EXPERIENCE = Arrays.asList("country", "start_date", "end_date",
            "type_of_jobs", "brief_desc", "employer_nationality", "num_of_helpers", "num_taken_care",
            "num_of_babies", "age_of_babies", "num_of_elderly", "age_of_elderly", "num_of_children",
            "age_of_children", "job_duties", "has_ref_letter", "reason_to_quit");

    static void addTo(Backend backend) {
        backend.route("PUT", "/api/foreign_helper_profiles/{id}", (r, s) -> {
            JsonObject profile = own(r, s, r.id());
            if (profile == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonElement fields = r.data().get("foreign_helper_profile");
            for (String key : EDITABLE) {
                if (fields != null && fields.isJsonObject() && fields.getAsJsonObject().has(key)) {
                    profile.add(key, fields.getAsJsonObject().get(key));
                }
            }
            // The résumé screen sends "1" or "0" as text; the model holds an Integer.
            if (profile.has("is_looking_for_employer")) {
                profile.addProperty("is_looking_for_employer", profile.get("is_looking_for_employer").getAsInt());
            }
            return data(s.profileView(profile));
        });

        backend.route("POST", "/uploads/upload_foreign_helper_video", (r, s) -> {
            JsonObject profile = own(r, s, -1);
            if (profile == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            String url = r.saveFile(s, "video");
            if (url == null) {
                return error("No video was sent");
            }
            profile.addProperty("video_url", url);
            return data(s.profileView(profile));
        });

        // Adding answers a missing sign-in under "errors", the only failure this caller reads.
        backend.route("POST", "/api/foreign_helper_profiles/{id}/work_experiences", (r, s) -> {
            JsonObject profile = own(r, s, r.id());
            if (profile == null) {
                JsonObject reply = new JsonObject();
                JsonObject errors = new JsonObject();
                JsonArray texts = new JsonArray();
                texts.add(AccountApi.NOT_LOGGED_IN);
                errors.add("token", texts);
                reply.add("errors", errors);
                return reply;
            }
            JsonObject experience = new JsonObject();
            experience.addProperty("id", ++s.lastWorkExperienceId);
            experience.addProperty("foreign_helper_profile_id", r.id());
            copy(r.data().get("work_experience"), experience);
            profile.getAsJsonArray("work_experiences").add(experience);
            return data(experience);
        });

        backend.route("PUT", "/api/foreign_helper_profiles/{id}/work_experiences/{id}", (r, s) -> {
            JsonObject experience = experience(own(r, s, r.id()), r.id(2));
            if (experience == null) {
                return error("Work experience not found");
            }
            copy(r.data().get("work_experience"), experience);
            return data(experience);
        });

        // The app deletes with POST to the experience's path.
        backend.route("POST", "/api/foreign_helper_profiles/{id}/work_experiences/{id}", (r, s) -> {
            JsonObject profile = own(r, s, r.id());
            JsonObject experience = experience(profile, r.id(2));
            if (experience == null) {
                return error("Work experience not found");
            }
            profile.getAsJsonArray("work_experiences").remove(experience);
            return data(new JsonPrimitive("Work experience deleted"));
        });

        // The guides are the same for everyone, signed in or not.
        backend.route("POST", "/api/fetch_user_guides", (r, s) -> data(s.seed.getAsJsonArray("user_guides")));
    }

    /**
     * The helper profile of the token's user; with an id other than -1, only when it is that
     * profile. Null when the token is unknown or the profile is someone else's.
     */
    private static JsonObject own(Request r, Store s, int profileId) {
        JsonObject user = s.userByToken(r.token());
        JsonObject profile = user == null ? null : s.foreignProfileOf(user.get("id").getAsInt());
        return profile == null || (profileId != -1 && profile.get("id").getAsInt() != profileId) ? null : profile;
    }

    private static JsonObject experience(JsonObject profile, int id) {
        if (profile != null) {
            for (JsonElement experience : profile.getAsJsonArray("work_experiences")) {
                if (experience.getAsJsonObject().get("id").getAsInt() == id) {
                    return experience.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static void copy(JsonElement fields, JsonObject experience) {
        for (String key : EXPERIENCE) {
            if (fields != null && fields.isJsonObject() && fields.getAsJsonObject().has(key)) {
                experience.add(key, fields.getAsJsonObject().get(key));
            }
        }
    }
}
