/*
 * Holds one forum post: its author, content, timestamps, like and comment counts, and whether it
 * is liked. Every field has a setter that stores its argument unchanged. getNoSupport and
 * getNoComments are second names for the like and comment counts, not separate values.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;

public class ForumItem implements Serializable {
    private User user;
    private String content;
    private int like_count;
    private int comment_count;
    private int id;
    private String inserted_at;
    private int is_liked;

    private String updated_at;

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getLike_count() {
        return like_count;
    }

    public void setInserted_at(String inserted_at) {
        this.inserted_at = inserted_at;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getComment_count() {
        return comment_count;
    }

    /**
     * Leaves all counts at 0 and all references null until the setters run.
     */
    public ForumItem() {

    }

    public ForumItem(User user, String time, String date, String content, int noSupport, int noComments, int postID) {

    }

    public User getUser(){
        return user;
    }

    private String created_at;

    public String getCreated_at() {
        return created_at;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns like_count, the same field as getLike_count, so setLike_count changes what both
     * report.
     */
    public int getNoSupport() {
        return like_count;
    }

    /**
     * Returns comment_count, the same field as getComment_count, so the two never differ.
     */
    public int getNoComments() {
        return comment_count;
    }

    public int getIs_liked() {
        return is_liked;
    }

    public int getId() {
        return id;
    }

    public String getInserted_at() {
        return inserted_at;
    }

    public void setIs_liked(int like) {
        this.is_liked = like;
    }

    public void setLike_count(int count) {
        this.like_count = count;
    }

    public void setComment_count(int count) {
        this.comment_count = count;
    }
}
