/*
 * Holds one forum comment: its author, optional parent comment, content, two timestamps and the
 * like state. After the object is filled, only the like flag and like count can be changed; every
 * other field is read-only here.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;

public class ForumComment implements Serializable {
    private int id;
    private String inserted_at;
    private int like_count;
    private int is_liked;
    private int forum_post_id;

    public ParentComment getParent_comment() {
        return parent_comment;
    }

    private ParentComment parent_comment;

    public User getUser() {
        return user;
    }

    private User user;
    private String content;
    private String created_at;

    /**
     * Stores the flag as given and leaves like_count untouched, so a like toggle must also call
     * setLike_count to keep the two in step.
     */
    public void setIs_liked(int like) {
        this.is_liked = like;
    }

    public void setLike_count(int count) {
        this.like_count = count;
    }

    public int getLike_count() {
        return like_count;
    }

    public int getIs_liked() {
        return is_liked;
    }

    public String getInserted_at() {
        return inserted_at;
    }

    public int getId() {
        return id;
    }

    public int getForum_post_id() {
        return forum_post_id;
    }

    public String getContent() {
        return content;
    }

    public String getCreated_at() {
        return created_at;
    }
}
