package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the stand-in for the app's own server, which can't be had: everything it holds, in
 * memory. It starts from stubs/backend/seed.json (read relative to the working directory, the
 * project root), which holds only what no screen can create. Users are JSON objects with the
 * keys of the app's User model plus the server-only "password" and "fcm_token".
 */
public class Store {

    /** A file kept from an upload and served back at /files/&lt;name&gt;. */
    public static class StoredFile {
        public final String type;
        public final byte[] bytes;

        StoredFile(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** The User model's keys; the token is added only in replies to the user themself. */
    private static final List<String> PUBLIC = Arrays.asList("id", "username", "first_name", "last_name",
            "avatar", "role", "phone", "email", "is_admin", "is_verified", "is_referred", "referral_code");
    private static final List<String> INTS = Arrays.asList("id", "role", "is_admin", "is_verified", "is_referred");

    public final JsonObject seed;
    public final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    /** Sessions by id: user_id (0 when logged out), started, stopped (epoch ms). */
    public final Map<Integer, JsonObject> sessions = new LinkedHashMap<>();
    /** Verification codes by phone or email, for the SMS endpoints. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** Helpers' profiles by profile id, each naming its user_id; made with each helper user. */
    public final Map<Integer, JsonObject> foreignProfiles = new LinkedHashMap<>();
    /** Employers' profiles by user id; made with each employer user. */
    public final Map<Integer, JsonObject> employerProfiles = new LinkedHashMap<>();
    /** Agencies' profiles (name, name_zh, country, licence_no) by user id; agencies are set up outside the app. */
    public final Map<Integer, JsonObject> agencyProfiles = new LinkedHashMap<>();
    /** Views of helper profiles by session id: user_id, helper_profile_id, started, stopped (epoch ms). */
    public final Map<Integer, JsonObject> profileSessions = new LinkedHashMap<>();
    /** Paperwork orders (direct-hire applications and agency-helper orders) by id. */
    public final Map<Integer, JsonObject> paperwork = new LinkedHashMap<>();
    /** Payments of paperwork orders, as create_a_transaction.php received them. */
    public final List<JsonObject> payments = new ArrayList<>();
    /** The id given to the last verification document uploaded; the documents sit in the helpers' profiles. */
    public int lastDocumentId;
    /** The id given to the last work experience added; the experiences sit in the helpers' profiles. */
    public int lastWorkExperienceId;
    /** Notifications, oldest first: user_id (to whom), sender_id, action, type, related_id, description, inserted_at, read. */
    public final List<JsonObject> notifications = new ArrayList<>();
    /** Referral codes entered, oldest first: user_id (who entered it), referrer_id (whose code), referral_code, inserted_at. */
    public final List<JsonObject> referrals = new ArrayList<>();
    /** Forum posts by id: user_id, topic, content, inserted_at (the paging cursor), created_at. */
    public final Map<Integer, JsonObject> forumPosts = new LinkedHashMap<>();
    /** Forum comments by id: forum_post_id, user_id, content, parent_comment_id (replies only), times. */
    public final Map<Integer, JsonObject> forumComments = new LinkedHashMap<>();
    /** The ids of the users who support a post, by post id. */
    public final Map<Integer, Set<Integer>> forumPostLikes = new HashMap<>();
    /** The ids of the users who support a comment, by comment id. */
    public final Map<Integer, Set<Integer>> forumCommentLikes = new HashMap<>();
    /** Conversations by id: u1_id, u2_id, u1_unread, u2_unread, latest_message_content, latest_ms, archived_by (user ids). */
    public final Map<Integer, JsonObject> conversations = new LinkedHashMap<>();
    /** Messages in sending order: id, conversation_id, sender_id, receiver_id, type (0 text, 1 photo), content, photo, milliseconds. */
    public final List<JsonObject> messages = new ArrayList<>();
    /** Blocks: user_id, target_user_id; no messages pass either way between the two. */
    public final List<JsonObject> blocks = new ArrayList<>();
    /** Reports: reporter_id, content_type, related_res_id, report_desc. */
    public final List<JsonObject> contentReports = new ArrayList<>();
    /** Appointments by id: employer_id, helper_id, location, interview_type, date_time (UTC, yyyy-MM-ddTHH:mm:ss), remarks, status (0 upcoming, 1 cancelled, 2 waiting for the helper). */
    public final Map<Integer, JsonObject> appointments = new LinkedHashMap<>();
    /** Launch logs: the logger's fields (action, platform_model, ...), user_id and location. */
    public final List<JsonObject> logs = new ArrayList<>();
    /** Job posts by id: the fields the poster sent plus id, user_id, reference_no, url_token and last_online_date_time. */
    public final Map<Integer, JsonObject> jobPosts = new LinkedHashMap<>();
    /** Views of job posts by session id: user_id, job_post_id, started, stopped (epoch ms). */
    public final Map<Integer, JsonObject> jobPostSessions = new LinkedHashMap<>();
    /** Connect requests by id: user_id (the helper), employer_id, greeting_message, status 0 pending, 1 accepted, 2 declined. */
    public final Map<Integer, JsonObject> connectRequests = new LinkedHashMap<>();
    /** Favourites by id: user_id (whose list), type (0 helper profile, 2 job post), related_id, description, inserted_at. */
    public final Map<Integer, JsonObject> favorites = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();

    public Store() {
        try {
            byte[] text = Files.readAllBytes(Paths.get("stubs/backend/seed.json"));
            seed = new JsonParser().parse(new String(text, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed.json not found; run from the project root", e);
        }
        for (JsonElement user : seed.getAsJsonArray("users")) {
            addUser(user.getAsJsonObject());
        }
    }

    /**
     * Adds a user from the given fields (ints may come as strings, as sign-up sends them); makes
     * the id, token, username and referral code when absent. Returns the stored object.
     */
    public synchronized JsonObject addUser(JsonObject fields) {
        JsonObject user = fields.deepCopy();
        int id = user.has("id") ? user.get("id").getAsInt() : users.keySet().stream().max(Integer::compare).orElse(0) + 1;
        for (String key : INTS) {
            user.addProperty(key, user.has(key) ? user.get(key).getAsInt() : 0);
        }
        user.addProperty("id", id);
        if (!user.has("token")) {
            user.addProperty("token", UUID.randomUUID().toString());
        }
        if (!user.has("username")) {
            user.addProperty("username", "user" + id);
        }
        if (!user.has("referral_code")) {
            user.addProperty("referral_code", "REF" + id);
        }
        users.put(id, user);
        JsonObject profile = new JsonObject();
        profile.addProperty("user_id", id);
        if (user.get("role").getAsInt() == 1) {
            profile.addProperty("id", foreignProfiles.size() + 1);
            profile.addProperty("is_looking_for_employer", 0);
            // The verification and work experience screens read these lists without a null check.
            for (String list : Arrays.asList("other_certs", "working_visas", "working_contracts", "work_experiences")) {
                profile.add(list, new JsonArray());
            }
            foreignProfiles.put(foreignProfiles.size() + 1, profile);
        } else if (user.get("role").getAsInt() == 0) {
            profile.addProperty("id", employerProfiles.size() + 1);
            if (user.has("job_location")) {
                profile.add("job_location", user.get("job_location"));
            }
            employerProfiles.put(id, profile);
        }
        return user;
    }

    /**
     * Notifies the user of what the sender did (the NotificationsListAdapter's actions and types),
     * unread; returns the stored row.
     */
    public synchronized JsonObject addNotification(int userId, int senderId, String action, int type, int relatedId, String description) {
        JsonObject row = new JsonObject();
        row.addProperty("id", notifications.size() + 1);
        row.addProperty("user_id", userId);
        row.addProperty("sender_id", senderId);
        row.addProperty("action", action);
        row.addProperty("type", type);
        row.addProperty("related_id", relatedId);
        row.addProperty("description", description);
        row.addProperty("inserted_at", now());
        row.addProperty("read", false);
        notifications.add(row);
        return row;
    }

    /** The time shown with notifications and referrals: local, to the minute. */
    public static String now() {
        return LocalDateTime.now().withSecond(0).withNano(0).toString().replace('T', ' ');
    }

    /** The helper profile of the user, or null when the user is no helper. */
    public synchronized JsonObject foreignProfileOf(int userId) {
        for (JsonObject profile : foreignProfiles.values()) {
            if (profile.get("user_id").getAsInt() == userId) {
                return profile;
            }
        }
        return null;
    }

    /** A helper profile as the app reads it: the profile with its user nested under "user". */
    public synchronized JsonObject profileView(JsonObject profile) {
        JsonObject view = profile.deepCopy();
        view.add("user", publicUser(user(profile.get("user_id").getAsInt())));
        return view;
    }

    public synchronized JsonObject user(int id) {
        return users.get(id);
    }

    /** The user holding this token, or null for a missing or unknown token. */
    public synchronized JsonObject userByToken(String token) {
        for (JsonObject user : users.values()) {
            if (token != null && token.equals(Request.text(user, "token"))) {
                return user;
            }
        }
        return null;
    }

    public synchronized JsonObject userByPhone(String phone) {
        for (JsonObject user : users.values()) {
            if (phone != null && phone.equals(Request.text(user, "phone"))) {
                return user;
            }
        }
        return null;
    }

    /** The user as others see it: the User model's keys, without token or password. */
    public static JsonObject publicUser(JsonObject user) {
        JsonObject view = new JsonObject();
        for (String key : PUBLIC) {
            if (user.has(key)) {
                view.add(key, user.get(key));
            }
        }
        return view;
    }

    /** The user as they see themself: the public view plus their token. */
    public static JsonObject ownUser(JsonObject user) {
        JsonObject view = publicUser(user);
        view.add("token", user.get("token"));
        return view;
    }

    /** Keeps an upload under a new name and returns that name. */
    public synchronized String addFile(String filename, String type, byte[] bytes) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        String name = UUID.randomUUID().toString().substring(0, 8) + (dot < 0 ? "" : filename.substring(dot));
        files.put(name, new StoredFile(type, bytes));
        return name;
    }

    public synchronized StoredFile file(String name) {
        return files.get(name);
    }
}
