package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: the user's notifications.
 * Activities are every action but System_Notice, notices are System_Notice; each is unread until
 * the page that lists it is cleared. Rows are made with Store.addNotification where things happen:
 * the forum's support, comments and replies here, favourites (JobPostApi), appointments
 * (AppointmentApi) and orders to an agency (PaperworkApi).
 */
class NotificationApi {

    static final String NOTICE = "System_Notice";

    static void addTo(Backend backend) {
        backend.route("POST", "/api/users/{id}/notifications", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null || user.get("id").getAsInt() != r.id()) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            return data(list(s, r.id(), "act"));
        });

        backend.route("POST", "/api/get_system_notices", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            return user == null ? error(AccountApi.NOT_LOGGED_IN) : data(list(s, user.get("id").getAsInt(), "not"));
        });

        backend.route("POST", "/api/users/{id}/unread", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null || user.get("id").getAsInt() != r.id()) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            return data(unread(s, r.id()));
        });

        // A Forum notification's post, in the form the forum lists give it.
        backend.route("POST", "/api/forum_posts/{id}", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject post = ForumApi.visiblePost(s, user, r.id());
            if (post == null) {
                return error("Post not found");
            }
            // The tap reads every key of the writer, so one without a photo has "avatar": null.
            JsonObject view = ForumApi.postView(s, post, user);
            if (!view.getAsJsonObject("user").has("avatar")) {
                view.getAsJsonObject("user").add("avatar", JsonNull.INSTANCE);
            }
            return data(view);
        });

        // The filter is "act" or "not"; none clears both.
        backend.route("POST", "/api/clear_notification_unread", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            String filter = Request.text(r.data(), "filter");
            for (JsonObject row : s.notifications) {
                if (row.get("user_id").getAsInt() == user.get("id").getAsInt() && (filter == null || matches(row, filter))) {
                    row.addProperty("read", true);
                }
            }
            return data(unread(s, user.get("id").getAsInt()));
        });
    }

    /**
     * Tells the writer of a forum post or comment what another user did to it, as the adapter's
     * Forum types: 0 supported the post, 1 commented on it, 2 supported a comment, 3 replied to one.
     * The notification names the post.
     */
    static void forum(Store s, JsonObject item, JsonObject actor, int type, String description) {
        int to = item.get("user_id").getAsInt();
        if (to != actor.get("id").getAsInt()) {
            JsonElement post = item.has("forum_post_id") ? item.get("forum_post_id") : item.get("id");
            s.addNotification(to, actor.get("id").getAsInt(), "Forum", type, post.getAsInt(), description);
        }
    }

    private static boolean matches(JsonObject row, String filter) {
        return NOTICE.equals(Request.text(row, "action")) == "not".equals(filter);
    }

    /** The user's rows of the filter, newest first, as the Notification model reads them. */
    private static JsonArray list(Store s, int userId, String filter) {
        JsonArray list = new JsonArray();
        for (int i = s.notifications.size() - 1; i >= 0; i--) {
            JsonObject row = s.notifications.get(i);
            if (row.get("user_id").getAsInt() == userId && matches(row, filter)) {
                JsonObject item = new JsonObject();
                for (String key : new String[]{"id", "action", "type", "related_id", "description", "inserted_at"}) {
                    item.add(key, row.get(key));
                }
                item.add("sender", Store.publicUser(s.user(row.get("sender_id").getAsInt())));
                list.add(item);
            }
        }
        return list;
    }

    private static JsonObject unread(Store s, int userId) {
        int activities = 0, notices = 0;
        for (JsonObject row : s.notifications) {
            if (row.get("user_id").getAsInt() == userId && !row.get("read").getAsBoolean()) {
                if (matches(row, "not")) {
                    notices++;
                } else {
                    activities++;
                }
            }
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("activity_unread", activities);
        counts.addProperty("notice_unread", notices);
        return counts;
    }
}
