package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: what employers explore
 * (helpers by location, by search fields or by name; the agencies' helpers, their discounted ones
 * and the skill-tag filter; the agencies' logos), the agencies' job posts helpers browse, and the
 * sessions in which someone views a helper's profile.
 * <p>
 * A helper profile is listed while it is looking for an employer (is_looking_for_employer 1);
 * profiles of agencies (role 3) are the agency helpers, the others the individual helpers. Lists
 * come newest first by last-online time (epoch ms, sent as a string), one page of {@link #PAGE}
 * items strictly older than the "last_online_date_time" cursor the app sends.
 */
class ExploreApi {

    /** The page size the app's footer logic assumes (Utils.LOAD_MORE_NUMBER). */
    static final int PAGE = 100;

    private static final DateTimeFormatter BIRTHDAY = DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH);

    static void addTo(Backend backend) {
        backend.route("POST", "/api/fetch_all_in_app_individual_helper_profiles_by_location", (r, s) -> {
            String location = Request.text(r.data(), "location");
            return helpers(r, s, v -> role(v) == 1 && wantsToWorkIn(v, location));
        });

        backend.route("POST", "/api/fetch_all_in_app_agency_helper_profiles", (r, s) ->
                helpers(r, s, v -> role(v) == 3));

        // An agency marks the helpers it offers at a discount ("is_discount" 1) on its own
        // portal, which can't be had.
        backend.route("POST", "/api/fetch_all_in_app_discount_agency_helper_profiles", (r, s) ->
                helpers(r, s, v -> role(v) == 3 && v.has("is_discount") && v.get("is_discount").getAsInt() == 1));

        // "skills" is "A; B; " ("; " for none): an agency helper must have every tag.
        backend.route("POST", "/api/filter_agency_profiles_by_tags", (r, s) -> {
            String skills = Request.text(r.data(), "skills");
            return helpers(r, s, v -> role(v) == 3 && hasAll(Request.text(v, "skill_tags"), skills));
        });

        backend.route("POST", "/api/search_helper_profiles_by_fields", (r, s) -> {
            JsonObject fields = r.data();
            return helpers(r, s, v -> matches(v, fields));
        });

        backend.route("POST", "/api/search_helper_profiles_by_name", (r, s) -> {
            String name = r.data().has("username") ? Request.text(r.data(), "username").toLowerCase(Locale.ROOT) : "";
            return helpers(r, s, v -> String.valueOf(Request.text(v.getAsJsonObject("user"), "username"))
                    .toLowerCase(Locale.ROOT).contains(name));
        });

        // An agency's logo is its account's avatar.
        backend.route("POST", "/api/get_agency_logos", (r, s) -> {
            if (s.userByToken(r.token()) == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonArray logos = new JsonArray();
            for (JsonObject user : s.users.values()) {
                if (user.get("role").getAsInt() == 3 && Request.text(user, "avatar") != null) {
                    JsonObject logo = new JsonObject();
                    logo.add("avatar", user.get("avatar"));
                    logos.add(logo);
                }
            }
            return data(logos);
        });

        // Each post carries its agency at user.profile, which the app reads without a check.
        backend.route("POST", "/api/fetch_all_in_app_agency_job_posts", (r, s) -> {
            if (s.userByToken(r.token()) == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            List<JsonObject> posts = new ArrayList<>();
            for (JsonObject post : s.jobPosts.values()) {
                JsonObject owner = s.user(post.get("user_id").getAsInt());
                if (owner != null && owner.get("role").getAsInt() == 3 && isOne(post, "is_published")) {
                    JsonObject user = Store.publicUser(owner);
                    JsonObject agency = s.agencyProfiles.get(owner.get("id").getAsInt());
                    user.add("profile", agency == null ? new JsonObject() : agency);
                    JsonObject view = post.deepCopy();
                    view.add("user", user);
                    posts.add(stamped(s, view));
                }
            }
            return page(posts, r.data());
        });

        // Opened from a helper's work experience; a logged-out viewer's session has user_id 0.
        backend.route("POST", "/api/app_user_helper_profile_session_start", (r, s) -> {
            JsonElement profileId = r.body.get("helper_profile_id");
            if (profileId == null || !s.foreignProfiles.containsKey(profileId.getAsInt())) {
                return error("Profile not found");
            }
            JsonObject user = s.userByToken(r.token());
            JsonObject session = new JsonObject();
            session.addProperty("id", s.profileSessions.size() + 1);
            session.addProperty("user_id", user == null ? 0 : user.get("id").getAsInt());
            session.addProperty("helper_profile_id", profileId.getAsInt());
            session.addProperty("started", System.currentTimeMillis());
            s.profileSessions.put(session.get("id").getAsInt(), session);
            return data(session);
        });

        backend.route("POST", "/api/app_user_helper_profile_session_stop", (r, s) -> {
            JsonElement id = r.body.get("session_id");
            JsonObject session = id == null ? null : s.profileSessions.get(id.getAsInt());
            if (session == null) {
                return error("Session not found");
            }
            session.addProperty("stopped", System.currentTimeMillis());
            return data(session);
        });
    }

    /** One page of the listed helper profiles that pass the test, each with its user nested. */
    private static JsonObject helpers(Request r, Store s, Predicate<JsonObject> keep) {
        if (s.userByToken(r.token()) == null) {
            return error(AccountApi.NOT_LOGGED_IN);
        }
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject profile : s.foreignProfiles.values()) {
            JsonObject view = s.profileView(profile);
            if (isOne(profile, "is_looking_for_employer") && keep.test(view)) {
                views.add(stamped(s, view));
            }
        }
        return page(views, r.data());
    }

    private static JsonObject page(List<JsonObject> items, JsonObject request) {
        String cursor = Request.text(request, "last_online_date_time");
        long before = cursor == null ? Long.MAX_VALUE : Long.parseLong(cursor);
        JsonArray page = new JsonArray();
        items.stream().filter(item -> lastOnline(item) < before)
                .sorted(Comparator.comparingLong(ExploreApi::lastOnline).reversed())
                .limit(PAGE).forEach(page::add);
        return data(page);
    }

    /**
     * Sets the item's last-online time: its own when stored, else the start of its owner's latest
     * app session (0 when none), with the text the cards show.
     */
    private static JsonObject stamped(Store s, JsonObject item) {
        long last = 0;
        if (item.has("last_online_date_time")) {
            last = item.get("last_online_date_time").getAsLong();
        } else {
            for (JsonObject session : s.sessions.values()) {
                if (session.get("user_id").getAsInt() == item.get("user_id").getAsInt()) {
                    last = Math.max(last, session.get("started").getAsLong());
                }
            }
        }
        item.addProperty("last_online_date_time", String.valueOf(last));
        if (last > 0) {
            item.addProperty("last_online_date_time_formatted",
                    new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).format(new Date(last)));
        }
        return item;
    }

    private static long lastOnline(JsonObject item) {
        return item.get("last_online_date_time").getAsLong();
    }

    private static int role(JsonObject view) {
        return view.getAsJsonObject("user").get("role").getAsInt();
    }

    private static boolean isOne(JsonObject object, String key) {
        return "1".equals(Request.text(object, key));
    }

    /** A helper who named no countries to work in is taken to work anywhere. */
    private static boolean wantsToWorkIn(JsonObject view, String location) {
        String countries = Request.text(view, "dest_countries");
        return location == null || countries == null || countries.trim().isEmpty()
                || countries.toLowerCase(Locale.ROOT).contains(location.toLowerCase(Locale.ROOT));
    }

    /**
     * The super search. Job type and age always come (from the screen's defaults), so they only
     * exclude helpers who gave a different job type or whose age is known and out of range; every
     * other field comes only when chosen, and then the helper's value must match it.
     */
    private static boolean matches(JsonObject v, JsonObject fields) {
        String type = Request.text(fields, "type_of_jobs");
        if (type != null && Request.text(v, "type_of_jobs") != null && !type.equals(Request.text(v, "type_of_jobs"))) {
            return false;
        }
        String start = Request.text(v, "employment_start_date");
        String month = Request.text(fields, "employment_start_month");
        if (month != null && (start == null || !start.endsWith(month))) {
            return false;
        }
        int age = age(Request.text(v, "birthday"));
        if (age >= 0 && (fields.has("age_start") && age < fields.get("age_start").getAsInt()
                || fields.has("age_end") && age > fields.get("age_end").getAsInt())) {
            return false;
        }
        return oneOf(v, fields, "current_location") && oneOf(v, fields, "nationality")
                && oneOf(v, fields, "contract_status") && hasAll(Request.text(v, "skill_tags"), Request.text(fields, "skills"))
                && wantsToWorkIn(v, Request.text(fields, "location"));
    }

    /** The helper's value is one of the "A; B" choices sent, or none were sent. */
    private static boolean oneOf(JsonObject v, JsonObject fields, String key) {
        String wanted = Request.text(fields, key);
        String value = Request.text(v, key);
        if (wanted == null) {
            return true;
        }
        for (String choice : wanted.split(";")) {
            if (value != null && choice.trim().equalsIgnoreCase(value.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Every tag of the ";"-separated wanted list is among the helper's ";"-separated tags. */
    private static boolean hasAll(String tags, String wanted) {
        List<String> have = new ArrayList<>();
        for (String tag : String.valueOf(tags).split(";")) {
            have.add(tag.trim().toLowerCase(Locale.ROOT));
        }
        for (String tag : wanted == null ? new String[0] : wanted.split(";")) {
            if (!tag.trim().isEmpty() && !have.contains(tag.trim().toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /** Age in years from a "05 March 1990" birthday; -1 when none or unreadable. */
    private static int age(String birthday) {
        try {
            return birthday == null ? -1 : Period.between(LocalDate.parse(birthday, BIRTHDAY), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
