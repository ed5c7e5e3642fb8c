package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: employers' job posts and
 * how helpers find them, view them, keep them as favourites and ask their posters to connect;
 * favourites of either kind, reports of content; the employer's own profile and phone number.
 * The token in the request says who is asking.
 */
class JobPostApi {

    /** The fields a post keeps from what its poster sends; the server makes the rest. */
    private static final List<String> SERVER_MADE = Arrays.asList("id", "user_id", "user", "reference_no",
            "url_token", "user_connect_status", "last_online_date_time", "last_online_date_time_formatted");
    /** What an employer changes of their profile, one field per request. */
    private static final List<String> EMPLOYER_EDITABLE = Arrays.asList("nationality", "job_location", "whats_app");
    /** The lists' page size, as the app's footer logic expects. */
    private static final int PAGE = 100;
    private static long lastTime;

    static void addTo(Backend backend) {
        jobPosts(backend);
        favorites(backend);
        account(backend);
    }

    private static void jobPosts(Backend backend) {
        backend.route("POST", "/api/foreign_helper_job_posts", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            if (user.get("role").getAsInt() == 1) {
                return error("Only employers can post jobs");
            }
            JsonObject post = new JsonObject();
            String missing = copyPost(r.data().getAsJsonObject("foreign_helper_job_post"), post);
            if (missing != null) {
                return error(missing);
            }
            int id = s.jobPosts.size() + 1;
            post.addProperty("id", id);
            post.addProperty("user_id", user.get("id").getAsInt());
            post.addProperty("reference_no", String.format("JP%05d", id));
            post.addProperty("url_token", UUID.randomUUID().toString().substring(0, 8));
            touch(post);
            s.jobPosts.put(id, post);
            return data(postView(s, post, user));
        });

        backend.route("PUT", "/api/foreign_helper_job_posts/{id}", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            JsonObject post = s.jobPosts.get(r.id());
            if (user == null || post == null || post.get("user_id").getAsInt() != user.get("id").getAsInt()) {
                return error("Job post not found");
            }
            JsonObject edited = post.deepCopy();
            String missing = copyPost(r.data().getAsJsonObject("foreign_helper_job_post"), edited);
            if (missing != null) {
                return error(missing);
            }
            edited.entrySet().forEach(e -> post.add(e.getKey(), e.getValue()));
            touch(post);
            return data(postView(s, post, user));
        });

        // Read one post; its owner also reads it unpublished.
        backend.route("POST", "/api/foreign_helper_job_posts/{id}", (r, s) -> {
            JsonObject viewer = s.userByToken(r.token());
            JsonObject post = s.jobPosts.get(r.id());
            if (viewer == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            return post == null || !visibleTo(post, viewer) ? error("Job post not found") : data(postView(s, post, viewer));
        });

        backend.route("POST", "/api/users/{id}/foreign_helper_job_posts", (r, s) -> {
            JsonObject viewer = s.userByToken(r.token());
            int owner = r.id();
            return list(s, viewer, Long.MAX_VALUE, p -> p.get("user_id").getAsInt() == owner);
        });

        // Posts of individual employers, agencies' posts being listed apart.
        backend.route("POST", "/api/fetch_all_in_app_individual_job_posts", (r, s) -> list(s, s.userByToken(r.token()),
                cursor(r), p -> s.user(p.get("user_id").getAsInt()).get("role").getAsInt() == 0));

        // Countries come as "A; B"; the month as "March 2024", matched by the post's start date.
        backend.route("POST", "/api/search_job_posts_by_fields", (r, s) -> {
            JsonObject d = r.data();
            String countries = Request.text(d, "country");
            String month = Request.text(d, "employment_start_month");
            int type = d.has("type_of_jobs") ? d.get("type_of_jobs").getAsInt() : 0;
            return list(s, s.userByToken(r.token()), cursor(r), p -> p.has("type_of_jobs")
                    && p.get("type_of_jobs").getAsInt() == type
                    && (countries == null || Arrays.asList(countries.split(";\\s*")).contains(Request.text(p, "country")))
                    && (month == null || String.valueOf(Request.text(p, "employment_start_date")).endsWith(month)));
        });

        backend.route("POST", "/api/search_job_posts_by_employer_username", (r, s) -> {
            String name = String.valueOf(Request.text(r.data(), "username")).toLowerCase();
            return list(s, s.userByToken(r.token()), Long.MAX_VALUE,
                    p -> String.valueOf(Request.text(s.user(p.get("user_id").getAsInt()), "username")).toLowerCase().contains(name));
        });

        backend.route("POST", "/api/app_user_job_post_session_start", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null || !r.body.has("job_post_id")) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject session = new JsonObject();
            session.addProperty("id", s.jobPostSessions.size() + 1);
            session.addProperty("user_id", user.get("id").getAsInt());
            session.add("job_post_id", r.body.get("job_post_id"));
            session.addProperty("started", System.currentTimeMillis());
            s.jobPostSessions.put(session.get("id").getAsInt(), session);
            return data(session);
        });

        backend.route("POST", "/api/app_user_job_post_session_stop", (r, s) -> {
            JsonElement id = r.body.get("session_id");
            JsonObject session = id == null ? null : s.jobPostSessions.get(id.getAsInt());
            if (session == null) {
                return error("Session not found");
            }
            session.addProperty("stopped", System.currentTimeMillis());
            return data(session);
        });

        // A helper asks a post's employer to connect; the post then shows the request as sent.
        backend.route("POST", "/api/send_connect_request", (r, s) -> {
            JsonObject helper = s.userByToken(r.token());
            JsonObject params = r.data().getAsJsonObject("connect_request_params");
            if (helper == null || params == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            String greeting = Request.text(params, "greeting_message");
            int employer = params.get("employer_id").getAsInt();
            if (s.user(employer) == null || greeting == null || greeting.length() > 500) {
                return error("The request cannot be sent");
            }
            JsonObject request = connectRequest(s, helper.get("id").getAsInt(), employer);
            if (request == null) {
                request = new JsonObject();
                request.addProperty("id", s.connectRequests.size() + 1);
                request.add("user_id", helper.get("id"));
                request.addProperty("employer_id", employer);
                request.addProperty("greeting_message", greeting);
                request.addProperty("status", 0);
                s.connectRequests.put(request.get("id").getAsInt(), request);
            }
            return data(request);
        });
    }

    private static void favorites(Backend backend) {
        backend.route("POST", "/api/favorites", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            JsonObject fields = r.data().getAsJsonObject("favorite");
            if (user == null || fields == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject favorite = favoriteOf(s, user, fields);
            if (favorite != null) {
                return error("Already in your favourites");
            }
            favorite = new JsonObject();
            favorite.addProperty("id", s.favorites.keySet().stream().max(Integer::compare).orElse(0) + 1);
            favorite.add("user_id", user.get("id"));
            favorite.addProperty("type", fields.get("type").getAsInt());
            favorite.addProperty("related_id", fields.get("related_id").getAsInt());
            favorite.add("description", fields.get("description"));
            favorite.addProperty("inserted_at", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            s.favorites.put(favorite.get("id").getAsInt(), favorite);
            // The owner of the profile (type 0) or the post (type 2) hears of it, in the same type.
            int type = favorite.get("type").getAsInt(), related = favorite.get("related_id").getAsInt();
            JsonObject item = type == 0 ? s.foreignProfiles.get(related) : s.jobPosts.get(related);
            if (item != null) {
                s.addNotification(item.get("user_id").getAsInt(), user.get("id").getAsInt(), "Favorite", type, related,
                        Request.text(favorite, "description"));
            }
            return data(favorite);
        });

        // Not a favourite is an error: the app reads "error" as "not yet".
        backend.route("POST", "/api/check_favorite", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            JsonObject fields = r.data().getAsJsonObject("favorite");
            JsonObject favorite = user == null || fields == null ? null : favoriteOf(s, user, fields);
            return favorite == null ? error("Not in your favourites") : data(favorite);
        });

        // Each favourite carries the user behind the item: the helper, or the post's poster.
        backend.route("POST", "/api/users/{id}/favorites", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null || user.get("id").getAsInt() != r.id()) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonArray list = new JsonArray();
            for (JsonObject favorite : s.favorites.values()) {
                if (favorite.get("user_id").getAsInt() == r.id()) {
                    JsonObject view = favorite.deepCopy();
                    int related = favorite.get("related_id").getAsInt();
                    JsonObject item = favorite.get("type").getAsInt() == 0 ? s.foreignProfiles.get(related) : s.jobPosts.get(related);
                    if (item != null) {
                        view.add("user", Store.publicUser(s.user(item.get("user_id").getAsInt())));
                    }
                    list.add(view);
                }
            }
            return data(list);
        });

        // A POST on a favourite deletes it.
        backend.route("POST", "/api/users/{id}/favorites/{id}", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            JsonObject favorite = s.favorites.get(r.id(2));
            if (user == null || user.get("id").getAsInt() != r.id() || favorite == null
                    || favorite.get("user_id").getAsInt() != r.id()) {
                return error("Favourite not found");
            }
            s.favorites.remove(r.id(2));
            return data(favorite);
        });

    }

    private static void account(Backend backend) {
        // {id} is the profile's id, not the user's.
        backend.route("PUT", "/api/employer_profiles/{id}", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            JsonObject profile = user == null ? null : s.employerProfiles.get(user.get("id").getAsInt());
            JsonObject fields = r.data().getAsJsonObject("employer_profile");
            if (profile == null || profile.get("id").getAsInt() != r.id() || fields == null) {
                return error("Profile not found");
            }
            for (String key : EMPLOYER_EDITABLE) {
                if (fields.has(key)) {
                    profile.add(key, fields.get(key));
                }
            }
            return data(profile);
        });

        // The code comes from /auth/request_verify_code (SignUpApi), sent to the new phone.
        backend.route("POST", "/api/modify_phone_number", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            String phone = Request.text(r.data(), "phone");
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            if (s.userByPhone(phone) != null) {
                return error("This phone number has been used");
            }
            if (!SignUpApi.useCode(s, phone, Request.text(r.data(), "verify_code"))) {
                return error(SignUpApi.WRONG_CODE);
            }
            user.addProperty("phone", phone);
            user.addProperty("is_verified", 1);
            return data(new JsonPrimitive("Your phone number is changed"));
        });
    }

    /** Copies the poster's fields; returns what is missing when the title or description is. */
    private static String copyPost(JsonObject sent, JsonObject post) {
        if (sent != null) {
            for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
                if (!SERVER_MADE.contains(field.getKey())) {
                    post.add(field.getKey(), field.getValue());
                }
            }
        }
        String title = Request.text(post, "title");
        String description = Request.text(post, "job_description");
        return title == null || title.trim().isEmpty() || description == null || description.trim().isEmpty()
                ? "A job post needs a title and a description" : null;
    }

    /** Marks the post as just changed; times only grow, so the list cursor never skips a post. */
    private static synchronized void touch(JsonObject post) {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        post.addProperty("last_online_date_time", String.valueOf(lastTime));
        post.addProperty("last_online_date_time_formatted", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastTime)));
    }

    private static long cursor(Request r) {
        String cursor = Request.text(r.data(), "last_online_date_time");
        return cursor == null ? Long.MAX_VALUE : Long.parseLong(cursor);
    }

    private static boolean visibleTo(JsonObject post, JsonObject viewer) {
        return post.has("is_published") && post.get("is_published").getAsInt() == 1 || post.get("user_id").equals(viewer.get("id"));
    }

    /** The posts the viewer may see that match, older than the cursor, newest first, one page. */
    private static JsonObject list(Store s, JsonObject viewer, long before, Predicate<JsonObject> match) {
        if (viewer == null) {
            return error(AccountApi.NOT_LOGGED_IN);
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : s.jobPosts.values()) {
            if (visibleTo(post, viewer) && Long.parseLong(Request.text(post, "last_online_date_time")) < before && match.test(post)) {
                found.add(post);
            }
        }
        found.sort((a, b) -> Long.compare(b.get("last_online_date_time").getAsLong(), a.get("last_online_date_time").getAsLong()));
        JsonArray page = new JsonArray();
        found.stream().limit(PAGE).forEach(p -> page.add(postView(s, p, viewer)));
        return data(page);
    }

    /** A post as the viewer reads it: with its poster and whether the viewer asked them to connect. */
    private static JsonObject postView(Store s, JsonObject post, JsonObject viewer) {
        JsonObject view = post.deepCopy();
        int poster = post.get("user_id").getAsInt();
        view.add("user", Store.publicUser(s.user(poster)));
        JsonObject request = connectRequest(s, viewer.get("id").getAsInt(), poster);
        int status = request == null ? 0 : request.get("status").getAsInt();
        view.addProperty("user_connect_status", status == 0 && request != null ? 1 : status == 1 ? 2 : 0);
        return view;
    }

    private static JsonObject connectRequest(Store s, int helper, int employer) {
        for (JsonObject request : s.connectRequests.values()) {
            if (request.get("user_id").getAsInt() == helper && request.get("employer_id").getAsInt() == employer) {
                return request;
            }
        }
        return null;
    }

    /** The user's favourite of the given type and item, or null. */
    private static JsonObject favoriteOf(Store s, JsonObject user, JsonObject fields) {
        for (JsonObject favorite : s.favorites.values()) {
            if (favorite.get("user_id").equals(user.get("id")) && favorite.get("type").getAsInt() == fields.get("type").getAsInt()
                    && favorite.get("related_id").getAsInt() == fields.get("related_id").getAsInt()) {
                return favorite;
            }
        }
        return null;
    }
}
