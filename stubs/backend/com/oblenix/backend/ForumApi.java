package com.oblenix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.oblenix.backend.Backend.data;
import static com.oblenix.backend.Backend.error;

/**
 * Part of the stand-in for the app's own server, which can't be had: the forum. Helpers (role 1)
 * and everyone else are two sides that never see each other's posts, as the composer's hints
 * say; a topic number means a tab of the writer's side (helpers: 0 work, 1 life, 2 events;
 * others: 0 helper review, 1 life). Counts and the asker's is_liked are worked out on each read.
 */
class ForumApi {

    private static final int PAGE = 20;
    /** inserted_at: the app sends it back as the cursor, so each is unique (to the millisecond). */
    private static final DateTimeFormatter CURSOR = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static void addTo(Backend backend) {
        backend.route("POST", "/api/create_forum_post", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject fields = r.body.has("forum_post") ? r.body.getAsJsonObject("forum_post") : new JsonObject();
            String content = Request.text(fields, "content");
            int topic = fields.has("topic") ? fields.get("topic").getAsInt() : -1;
            if (content == null || content.trim().isEmpty()) {
                return error("Please write something first");
            }
            if (topic < 0 || topic > (side(user) == 1 ? 2 : 1)) {
                return error("Please choose a topic");
            }
            JsonObject post = stamped(s.forumPosts, s.forumPosts.size() + 1);
            post.addProperty("user_id", user.get("id").getAsInt());
            post.addProperty("topic", topic);
            post.addProperty("content", content);
            return data(postView(s, post, user));
        });

        backend.route("POST", "/api/comment_forum_post", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject fields = r.body.has("forum_post_comment") ? r.body.getAsJsonObject("forum_post_comment") : new JsonObject();
            JsonObject post = visiblePost(s, user, fields.has("forum_post_id") ? fields.get("forum_post_id").getAsInt() : 0);
            String content = Request.text(fields, "content");
            if (post == null) {
                return error("Post not found");
            }
            if (content == null || content.trim().isEmpty()) {
                return error("Please write something first");
            }
            JsonObject parent = fields.has("parent_comment_id") ? s.forumComments.get(fields.get("parent_comment_id").getAsInt()) : null;
            if (fields.has("parent_comment_id") && (parent == null || !parent.get("forum_post_id").equals(post.get("id")))) {
                return error("Comment not found");
            }
            JsonObject comment = stamped(s.forumComments, s.forumComments.size() + 1);
            comment.add("forum_post_id", post.get("id"));
            comment.addProperty("user_id", user.get("id").getAsInt());
            comment.addProperty("content", content);
            if (parent != null) {
                comment.add("parent_comment_id", parent.get("id"));
            }
            NotificationApi.forum(s, parent != null ? parent : post, user, parent != null ? 3 : 1, content);
            return data(commentView(s, comment, user));
        });

        // Newest first, older than the cursor; a topic-less request lists every topic of the side.
        backend.route("POST", "/api/fetch_forum_posts_by_topic", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            String before = cursor(Request.text(r.body, "last_item_inserted_at"));
            List<JsonObject> posts = s.forumPosts.values().stream()
                    .filter(p -> side(s.user(p.get("user_id").getAsInt())) == side(user))
                    .filter(p -> !r.body.has("topic") || p.get("topic").equals(r.body.get("topic")))
                    .filter(p -> p.get("inserted_at").getAsString().compareTo(before) < 0)
                    .sorted(newestFirst()).limit(PAGE).collect(Collectors.toList());
            return data(views(s, posts, user));
        });

        // The side's posts that have support or comments, the most supported first; no paging.
        backend.route("POST", "/api/fetch_popular_forum_posts", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            List<JsonObject> posts = s.forumPosts.values().stream()
                    .filter(p -> side(s.user(p.get("user_id").getAsInt())) == side(user))
                    .filter(p -> likes(s.forumPostLikes, p).size() + commentCount(s, p) > 0)
                    .sorted(Comparator.comparingInt((JsonObject p) -> likes(s.forumPostLikes, p).size())
                            .thenComparingInt(p -> commentCount(s, p)).reversed().thenComparing(newestFirst()))
                    .limit(PAGE).collect(Collectors.toList());
            return data(views(s, posts, user));
        });

        backend.route("POST", "/api/search_forum_posts", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            String text = String.valueOf(Request.text(r.body, "search_text")).toLowerCase();
            List<JsonObject> posts = s.forumPosts.values().stream()
                    .filter(p -> side(s.user(p.get("user_id").getAsInt())) == side(user))
                    .filter(p -> p.get("content").getAsString().toLowerCase().contains(text))
                    .sorted(newestFirst()).collect(Collectors.toList());
            return data(views(s, posts, user));
        });

        backend.route("POST", "/api/fetch_forum_post_comments", (r, s) -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) {
                return error(AccountApi.NOT_LOGGED_IN);
            }
            JsonObject post = visiblePost(s, user, r.body.has("forum_post_id") ? r.body.get("forum_post_id").getAsInt() : 0);
            if (post == null) {
                return error("Post not found");
            }
            String before = cursor(Request.text(r.body, "last_item_inserted_at"));
            JsonArray list = new JsonArray();
            s.forumComments.values().stream()
                    .filter(c -> c.get("forum_post_id").equals(post.get("id")))
                    .filter(c -> c.get("inserted_at").getAsString().compareTo(before) < 0)
                    .sorted(newestFirst()).limit(PAGE)
                    .forEach(c -> list.add(commentView(s, c, user)));
            return data(list);
        });

        backend.route("POST", "/api/like_forum_post", (r, s) -> like(s, r, true, false));
        backend.route("POST", "/api/remove_like_forum_post", (r, s) -> like(s, r, false, false));
        backend.route("POST", "/api/like_forum_comment", (r, s) -> like(s, r, true, true));
        backend.route("POST", "/api/remove_like_forum_comment", (r, s) -> like(s, r, false, true));
    }

    /** Adds or removes the asker's support of a post or a comment; answers the item as it now is. */
    private static JsonObject like(Store s, Request r, boolean add, boolean comment) {
        JsonObject user = s.userByToken(r.token());
        if (user == null) {
            return error(AccountApi.NOT_LOGGED_IN);
        }
        String key = comment ? "forum_post_comment_id" : "forum_post_id";
        int id = r.body.has(key) ? r.body.get(key).getAsInt() : 0;
        JsonObject item = comment ? s.forumComments.get(id) : visiblePost(s, user, id);
        if (item == null || comment && visiblePost(s, user, item.get("forum_post_id").getAsInt()) == null) {
            return error(comment ? "Comment not found" : "Post not found");
        }
        Set<Integer> likes = likes(comment ? s.forumCommentLikes : s.forumPostLikes, item);
        if (add ? !likes.add(user.get("id").getAsInt()) : !likes.remove(user.get("id").getAsInt())) {
            return error(add ? "Already supported" : "Not supported yet");
        }
        if (add) {
            NotificationApi.forum(s, item, user, comment ? 2 : 0, item.get("content").getAsString());
        }
        return data(comment ? commentView(s, item, user) : postView(s, item, user));
    }

    /**
     * A post as the app's ForumItem reads it, for the given viewer. Package-level so that other
     * endpoints reading one post (a notification's) answer in the same form.
     */
    static JsonObject postView(Store s, JsonObject post, JsonObject viewer) {
        JsonObject view = new JsonObject();
        view.add("id", post.get("id"));
        view.add("user", Store.publicUser(s.user(post.get("user_id").getAsInt())));
        view.add("content", post.get("content"));
        view.addProperty("like_count", likes(s.forumPostLikes, post).size());
        view.addProperty("comment_count", commentCount(s, post));
        view.addProperty("is_liked", likes(s.forumPostLikes, post).contains(viewer.get("id").getAsInt()) ? 1 : 0);
        view.add("inserted_at", post.get("inserted_at"));
        view.add("created_at", post.get("created_at"));
        view.add("updated_at", post.get("created_at"));
        return view;
    }

    /** A comment as the app's ForumComment reads it; a reply carries the comment it answers. */
    private static JsonObject commentView(Store s, JsonObject comment, JsonObject viewer) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"id", "forum_post_id", "content", "inserted_at", "created_at"}) {
            view.add(key, comment.get(key));
        }
        view.add("user", Store.publicUser(s.user(comment.get("user_id").getAsInt())));
        view.addProperty("like_count", likes(s.forumCommentLikes, comment).size());
        view.addProperty("is_liked", likes(s.forumCommentLikes, comment).contains(viewer.get("id").getAsInt()) ? 1 : 0);
        if (comment.has("parent_comment_id")) {
            JsonObject parent = s.forumComments.get(comment.get("parent_comment_id").getAsInt());
            JsonObject shown = new JsonObject();
            shown.add("id", parent.get("id"));
            shown.add("username", s.user(parent.get("user_id").getAsInt()).get("username"));
            shown.add("content", parent.get("content"));
            view.add("parent_comment", shown);
        }
        return view;
    }

    private static JsonArray views(Store s, List<JsonObject> posts, JsonObject viewer) {
        JsonArray list = new JsonArray();
        posts.forEach(p -> list.add(postView(s, p, viewer)));
        return list;
    }

    /** The post when it exists and is on the viewer's side, else null. */
    static JsonObject visiblePost(Store s, JsonObject viewer, int id) {
        JsonObject post = s.forumPosts.get(id);
        return post != null && side(s.user(post.get("user_id").getAsInt())) == side(viewer) ? post : null;
    }

    /** 1 for helpers, 0 for employers, agencies and staff. */
    private static int side(JsonObject user) {
        return user.get("role").getAsInt() == 1 ? 1 : 0;
    }

    private static Set<Integer> likes(Map<Integer, Set<Integer>> likes, JsonObject item) {
        return likes.computeIfAbsent(item.get("id").getAsInt(), k -> new HashSet<>());
    }

    private static int commentCount(Store s, JsonObject post) {
        return (int) s.forumComments.values().stream().filter(c -> c.get("forum_post_id").equals(post.get("id"))).count();
    }

    private static Comparator<JsonObject> newestFirst() {
        return Comparator.comparing((JsonObject o) -> o.get("inserted_at").getAsString()).reversed();
    }

    /**
     * The app's cursor is the device's local time to the second ("2024-05-01T10:00:00") or a sent
     * inserted_at; a whole second covers every item made within it. Missing means now.
     */
    private static String cursor(String sent) {
        if (sent == null) {
            return LocalDateTime.now().plusSeconds(1).format(CURSOR);
        }
        return sent.length() == 19 ? sent + ".999999" : sent;
    }

    /**
     * Adds a new item with the given id to the map, stamped now (shown to the minute); its
     * inserted_at is later than every other item's there.
     */
    private static JsonObject stamped(Map<Integer, JsonObject> items, int id) {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);
        for (JsonObject other : items.values()) {
            LocalDateTime at = LocalDateTime.parse(other.get("inserted_at").getAsString(), CURSOR);
            if (!now.isAfter(at)) {
                now = at.plusNanos(1000000);
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("inserted_at", now.format(CURSOR));
        item.addProperty("created_at", now.format(SHOWN));
        items.put(id, item);
        return item;
    }
}
