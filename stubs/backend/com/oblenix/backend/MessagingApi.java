package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: conversations and their
 * messages (text, and photos kept as uploads), unread counts, archiving, blocking, reports, and
 * helpers' connect requests to employers with the connections they make. The token says who asks.
 */
class MessagingApi {

    static void addTo(Backend backend) {
        backend.route("POST", "/api/users/{id}/conversations", (r, s) -> list(r, s, false));
        backend.route("POST", "/api/users/{id}/archived_conversations", (r, s) -> list(r, s, true));

        // null "data" when the two have not talked yet: the chat then waits for the first message.
        backend.route("POST", "/api/get_conversation", (r, s) -> {
            JsonObject me = s.userByToken(r.token());
            JsonElement pair = r.data().get("conversation");
            if (me == null || pair == null || !pair.isJsonObject()) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject conversation = find(s, id(me), pair.getAsJsonObject().get("u2_id").getAsInt());
            return data(conversation == null ? JsonNull.INSTANCE : view(s, conversation));
        });

        // One path, two uses: with an "action" it archives or unarchives for the caller; without,
        // it returns the conversation and clears the caller's unread count (the chat does this on
        // leaving and when it learns the id of a new conversation).
        backend.route("POST", "/api/conversations/{id}", (r, s) -> {
            JsonObject me = s.userByToken(r.token());
            JsonObject conversation = s.conversations.get(r.id());
            if (me == null || conversation == null || side(conversation, id(me)) == null) {
                return error("Conversation not found");
            }
            String action = Request.text(r.data(), "action");
            JsonArray archivedBy = conversation.getAsJsonArray("archived_by");
            if ("archive".equals(action)) {
                archivedBy.remove(new JsonPrimitive(id(me)));
                archivedBy.add(id(me));
            } else if ("unarchive".equals(action)) {
                archivedBy.remove(new JsonPrimitive(id(me)));
            } else {
                conversation.addProperty(side(conversation, id(me)) + "_unread", 0);
            }
            return data(view(s, conversation));
        });

        backend.route("POST", "/api/conversations/{id}/messages", (r, s) -> {
            JsonObject me = s.userByToken(r.token());
            JsonObject conversation = s.conversations.get(r.id());
            if (me == null || conversation == null || side(conversation, id(me)) == null) {
                return error("Conversation not found");
            }
            JsonArray list = new JsonArray();
            for (JsonObject message : s.messages) {
                if (message.get("conversation_id").getAsInt() == r.id()) {
                    list.add(message);
                }
            }
            return data(list);
        });

        backend.route("POST", "/api/messages", (r, s) -> {
            JsonElement message = r.data().get("message");
            if (message == null || !message.isJsonObject()) {
                return error("No message");
            }
            return send(s, r, message.getAsJsonObject().get("receiver_id"), 0,
                    Request.text(message.getAsJsonObject(), "content"), "");
        });

        backend.route("POST", "/uploads/upload_message_photo", (r, s) -> {
            String url = r.saveFile(s, "photo");
            return url == null ? error("No photo was sent") : send(s, r, r.body.get("receiver_id"), 1, "", url);
        });

        // An agency helper's photo, by the URL its profile shows, which an employer asking the
        // agency about that helper sends; the fields come at the top level, with no "data".
        backend.route("POST", "/api/send_helper_photo_message", (r, s) -> {
            String url = Request.text(r.body, "photo");
            return url == null ? error("No photo was sent") : send(s, r, r.body.get("receiver_id"), 1, "", url);
        });

        backend.route("POST", "/api/block_user", (r, s) -> {
            JsonObject me = s.userByToken(r.token());
            JsonElement block = r.data().get("message_block");
            if (me == null || block == null || !block.isJsonObject()) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject record = new JsonObject();
            record.addProperty("user_id", id(me));
            record.addProperty("target_user_id", block.getAsJsonObject().get("target_user_id").getAsInt());
            s.blocks.add(record);
            return data(record);
        });

        // content_type and related_res_id come as strings (ContentReportActivity sends them so).
        backend.route("POST", "/api/content_reports", (r, s) -> {
            JsonObject me = s.userByToken(r.token());
            JsonElement report = r.data().get("content_report");
            if (me == null || report == null || !report.isJsonObject()) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject record = report.getAsJsonObject().deepCopy();
            record.addProperty("reporter_id", id(me));
            s.contentReports.add(record);
            return data(record);
        });

        // The pending requests sent to the caller, newest first, each with the helper as "user".
        backend.route("POST", "/api/fetch_all_requests", (r, s) -> {
            JsonObject me = s.userByToken(r.token());
            if (me == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonArray list = new JsonArray();
            for (JsonObject request : s.connectRequests.values()) {
                if (request.get("employer_id").getAsInt() == id(me) && request.get("status").getAsInt() == 0) {
                    JsonObject item = new JsonObject();
                    item.add("id", request.get("id"));
                    item.add("greeting_message", request.get("greeting_message"));
                    item.add("user", Store.publicUser(s.user(request.get("user_id").getAsInt())));
                    list.add(item);
                }
            }
            JsonArray newestFirst = new JsonArray();
            for (int i = list.size() - 1; i >= 0; i--) {
                newestFirst.add(list.get(i));
            }
            return data(newestFirst);
        });

        backend.route("POST", "/api/accept_request", (r, s) -> answer(r, s, 1));
        backend.route("POST", "/api/decline_request", (r, s) -> answer(r, s, 2));

        // The other party of every accepted request the caller is part of.
        backend.route("POST", "/api/fetch_connected_users", (r, s) -> {
            JsonObject me = s.userByToken(r.token());
            if (me == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonArray list = new JsonArray();
            for (JsonObject request : s.connectRequests.values()) {
                int helper = request.get("user_id").getAsInt();
                int employer = request.get("employer_id").getAsInt();
                if (request.get("status").getAsInt() == 1 && (helper == id(me) || employer == id(me))) {
                    list.add(Store.publicUser(s.user(helper == id(me) ? employer : helper)));
                }
            }
            return data(list);
        });
    }

    private static int id(JsonObject user) {
        return user.get("id").getAsInt();
    }

    /** "u1" or "u2" for a participant, null for anyone else. */
    private static String side(JsonObject conversation, int userId) {
        if (conversation.get("u1_id").getAsInt() == userId) return "u1";
        if (conversation.get("u2_id").getAsInt() == userId) return "u2";
        return null;
    }

    private static JsonObject find(Store s, int a, int b) {
        for (JsonObject conversation : s.conversations.values()) {
            if (side(conversation, a) != null && side(conversation, b) != null) {
                return conversation;
            }
        }
        return null;
    }

    private static boolean blocked(Store s, int a, int b) {
        for (JsonObject block : s.blocks) {
            int user = block.get("user_id").getAsInt();
            int target = block.get("target_user_id").getAsInt();
            if ((user == a && target == b) || (user == b && target == a)) {
                return true;
            }
        }
        return false;
    }

    /** A conversation as the app's ConversationDetail reads it: both users nested, the time as text. */
    private static JsonObject view(Store s, JsonObject conversation) {
        JsonObject view = new JsonObject();
        view.add("id", conversation.get("id"));
        view.add("u1", Store.publicUser(s.user(conversation.get("u1_id").getAsInt())));
        view.add("u2", Store.publicUser(s.user(conversation.get("u2_id").getAsInt())));
        view.add("u1_unread", conversation.get("u1_unread"));
        view.add("u2_unread", conversation.get("u2_unread"));
        view.add("latest_message_content", conversation.get("latest_message_content"));
        long minutes = (System.currentTimeMillis() - conversation.get("latest_ms").getAsLong()) / 60000;
        view.addProperty("latest_message_date_time", minutes < 1 ? "just now" : minutes < 60 ? minutes + " minutes ago"
                : minutes < 1440 ? minutes / 60 + " hours ago" : minutes / 1440 + " days ago");
        return view;
    }

    /** The caller's conversations, latest first: archived or not, without those with blocked users. */
    private static JsonObject list(Request r, Store s, boolean archived) {
        JsonObject me = s.userByToken(r.token());
        if (me == null || id(me) != r.id()) {
            return error(AccountApi.NOT_LOGGED_IN);
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject conversation : s.conversations.values()) {
            String side = side(conversation, id(me));
            if (side != null && conversation.getAsJsonArray("archived_by").contains(new JsonPrimitive(id(me))) == archived
                    && !blocked(s, conversation.get("u1_id").getAsInt(), conversation.get("u2_id").getAsInt())) {
                mine.add(conversation);
            }
        }
        mine.sort((a, b) -> Long.compare(b.get("latest_ms").getAsLong(), a.get("latest_ms").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject conversation : mine) {
            list.add(view(s, conversation));
        }
        return data(list);
    }

    /**
     * Adds a message from the caller to the receiver, making their conversation on the first one;
     * the receiver's unread count grows. Replies with the message and its conversation_id.
     */
    private static JsonObject send(Store s, Request r, JsonElement receiverId, int type, String content, String photo) {
        JsonObject me = s.userByToken(r.token());
        if (me == null) {
            return error(AccountApi.NOT_LOGGED_IN);
        }
        JsonObject receiver = receiverId == null ? null : s.user(receiverId.getAsInt());
        if (receiver == null || content == null) {
            return error("No such user");
        }
        if (blocked(s, id(me), id(receiver))) {
            return error("You can't send messages to this user");
        }
        long now = System.currentTimeMillis();
        JsonObject conversation = find(s, id(me), id(receiver));
        if (conversation == null) {
            conversation = new JsonObject();
            conversation.addProperty("id", s.conversations.size() + 1);
            conversation.addProperty("u1_id", id(me));
            conversation.addProperty("u2_id", id(receiver));
            conversation.addProperty("u1_unread", 0);
            conversation.addProperty("u2_unread", 0);
            conversation.add("archived_by", new JsonArray());
            s.conversations.put(conversation.get("id").getAsInt(), conversation);
        }
        String other = side(conversation, id(receiver)) + "_unread";
        conversation.addProperty(other, conversation.get(other).getAsInt() + 1);
        conversation.addProperty("latest_message_content", type == 1 ? "[Photo]" : content);
        conversation.addProperty("latest_ms", now);
        JsonObject message = new JsonObject();
        message.addProperty("id", s.messages.size() + 1);
        message.add("conversation_id", conversation.get("id"));
        message.addProperty("sender_id", id(me));
        message.addProperty("receiver_id", id(receiver));
        message.addProperty("type", type);
        message.addProperty("content", content);
        message.addProperty("photo", photo);
        message.addProperty("milliseconds", now);
        s.messages.add(message);
        return data(message);
    }

    /** Accepting or declining is the addressed employer's, once, while the request is pending. */
    private static JsonObject answer(Request r, Store s, int status) {
        JsonObject me = s.userByToken(r.token());
        JsonElement id = r.data().get("request_id");
        JsonObject request = id == null ? null : s.connectRequests.get(id.getAsInt());
        if (me == null || request == null || request.get("employer_id").getAsInt() != id(me)) {
            return error("Request not found");
        }
        if (request.get("status").getAsInt() != 0) {
            return error("This request was already answered");
        }
        request.addProperty("status", status);
        return data(request);
    }
}
