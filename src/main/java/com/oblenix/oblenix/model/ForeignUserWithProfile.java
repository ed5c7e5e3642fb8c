package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * A helper's profile paired with the helper's user, so both travel in one extra. Lists keep an
 * empty one as the placeholder at index 0.
 */
public class ForeignUserWithProfile implements Serializable {
    private ForeignProfile profile;
    /**
     * May be null when the profile JSON carried no user.
     */
    private User user;

    public ForeignUserWithProfile() {
    }

    public ForeignUserWithProfile(ForeignProfile profile, User user) {
        this.profile = profile;
        this.user = user;
    }

    public ForeignProfile getProfile() {
        return profile;
    }

    public void setProfile(ForeignProfile profile) {
        this.profile = profile;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
