package com.oblenix.oblenix.model;

/**
 * An entry of the user's shortlist: type 0 is a helper's profile, any other type a job post
 * (related_id names it); user is the helper or the poster.
 */
public class Favorite {
    private int id;
    private int type;
    private int related_id;
    private String description;
    private String inserted_at;
    private User user;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getRelated_id() {
        return related_id;
    }

    public String getDescription() {
        return description;
    }

    public String getInserted_at() {
        return inserted_at;
    }

    public User getUser() {
        return user;
    }
}
