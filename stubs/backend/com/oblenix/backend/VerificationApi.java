package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: a helper's own profile and
 * its account verification. Each uploaded document is kept in the profile under its type, as the
 * app's ForeignProfile names them: passport_doc, passport_selfie_doc and the four *_cert_doc /
 * driving_license_doc fields hold one document; other_certs, working_visas and working_contracts
 * hold lists. verification_status moves on one step as each step is first submitted: 1 basic info,
 * 2 passport, 3 selfie, 4 a certificate, 5 a working visa, 6 an employment contract.
 */
class VerificationApi {

    /** The fields step 1 of the verification sends. */
    private static final List<String> BASIC = Arrays.asList("full_name", "current_location", "ex_countries",
            "years_of_experience", "dest_countries", "language_tags", "contract_status", "est_move_out_date",
            "passport_expiry_date", "visa_expiry_date", "employment_start_date");

    /** Upload types kept as one document, in the field "<type>_doc". */
    private static final List<String> SINGLE = Arrays.asList("passport", "passport_selfie", "academic_cert",
            "training_cert", "driving_license", "nursing_cert");

    /** Upload types kept in a list, in the field "<type>s". */
    private static final List<String> LISTED = Arrays.asList("other_cert", "working_visa", "working_contract");

    /** The screens show four working visas and four contracts. */
    private static final int MAX_WORK_DOCS = 4;

    static void addTo(Backend backend) {
        backend.route("POST", "/api/fetch_my_foreign_helper_profile", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject profile = s.foreignProfileOf(user.get("id").getAsInt());
            return profile == null ? error("Profile not found") : data(s.profileView(profile));
        });

        backend.route("POST", "/api/submit_basic_info_verification", (r, s) -> {
            JsonObject profile = ownProfile(r, s, r.data().get("profile_id"));
            if (profile == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonElement fields = r.data().get("foreign_helper_profile");
            for (String key : BASIC) {
                if (fields != null && fields.isJsonObject() && fields.getAsJsonObject().has(key)) {
                    profile.add(key, fields.getAsJsonObject().get(key));
                }
            }
            advance(profile, 0);
            return data(s.profileView(profile));
        });

        backend.route("POST", "/api/upload_verification_document", (r, s) -> {
            JsonObject profile = ownProfile(r, s, r.body.get("foreign_helper_profile_id"));
            if (profile == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            String type = String.valueOf(Request.text(r.body, "type"));
            if (!SINGLE.contains(type) && !LISTED.contains(type)) {
                return error("Unknown document type");
            }
            String url = r.saveFile(s, "photo");
            if (url == null) {
                return error("No photo was sent");
            }
            // A document re-uploaded from the list of other certificates comes without a name
            // (the app sends the text "null"): it keeps the one it had.
            String name = Request.text(r.body, "name");
            if ("null".equals(name) || "".equals(name)) {
                name = null;
            }
            if (SINGLE.contains(type)) {
                JsonElement old = profile.get(type + "_doc");
                JsonObject doc = old != null && old.isJsonObject() ? old.getAsJsonObject() : newDocument(s);
                keep(doc, url, name);
                profile.add(type + "_doc", doc);
            } else if (type.equals("other_cert")) {
                JsonObject doc = find(profile.getAsJsonArray("other_certs"), Request.text(r.body, "document_id"));
                if (doc == null) {
                    profile.getAsJsonArray("other_certs").add(doc = newDocument(s));
                }
                keep(doc, url, name);
            } else {
                JsonArray list = profile.getAsJsonArray(type + "s");
                // A fifth upload (the screens' re-upload once four are shown) drops the oldest.
                if (list.size() >= MAX_WORK_DOCS) {
                    list.remove(0);
                }
                JsonObject doc = newDocument(s);
                keep(doc, url, name);
                list.add(doc);
            }
            int step = type.equals("passport") ? 1 : type.equals("passport_selfie") ? 2
                    : type.equals("working_visa") ? 4 : type.equals("working_contract") ? 5 : 3;
            advance(profile, step);
            return data(s.profileView(profile));
        });

        backend.route("POST", "/api/delete_document", (r, s) -> {
            JsonObject profile = ownProfile(r, s, r.body.get("foreign_helper_profile_id"));
            if (profile == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            // The app deletes only other certificates (MoreCertAdapter).
            JsonArray list = profile.getAsJsonArray("other_certs");
            JsonObject doc = find(list, Request.text(r.body, "id"));
            if (doc == null) {
                return error("Document not found");
            }
            list.remove(doc);
            return data(s.profileView(profile));
        });
    }

    /** The helper profile with the given id when it belongs to the token's user, else null. */
    private static JsonObject ownProfile(Request r, Store s, JsonElement profileId) {
        JsonObject user = s.userByToken(r.token());
        JsonObject profile = user == null ? null : s.foreignProfileOf(user.get("id").getAsInt());
        return profile != null && profileId != null && profileId.getAsString().equals(profile.get("id").getAsString())
                ? profile : null;
    }

    /** Moves the status on to the next step when the profile stood at the step before it. */
    private static void advance(JsonObject profile, int before) {
        JsonElement status = profile.get("verification_status");
        if ((status == null ? 0 : status.getAsInt()) == before) {
            profile.addProperty("verification_status", before + 1);
        }
    }

    private static JsonObject newDocument(Store s) {
        JsonObject doc = new JsonObject();
        doc.addProperty("id", ++s.lastDocumentId);
        return doc;
    }

    /** A new photo replaces the old one and waits to be checked again. */
    private static void keep(JsonObject doc, String url, String name) {
        doc.addProperty("url", url);
        if (name != null) {
            doc.addProperty("name", name);
        }
        doc.addProperty("verification_status", 0);
    }

    private static JsonObject find(JsonArray list, String id) {
        for (JsonElement doc : list) {
            if (id != null && id.equals(Request.text(doc.getAsJsonObject(), "id"))) {
                return doc.getAsJsonObject();
            }
        }
        return null;
    }
}
