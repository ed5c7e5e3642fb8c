package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * A helper's connect request to an employer, one element of /api/fetch_all_requests: the
 * requesting helper under "user", the greeting they wrote and the request's own id, which
 * accepting or declining names. Placeholder requests (no id) are built around an empty User.
 */
public class Requester implements Serializable {
    private int id;
    private User user;
    private String greeting_message;

    public Requester() {
    }

    public Requester(User user) {
        this.user = user;
    }

    public int getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public String getGreeting_message() {
        return greeting_message;
    }
}
