package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * The comment that a forum reply answers, as nested in the reply.
 */
public class ParentComment implements Serializable {
    private int id;
    private String username;
    private String content;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getContent() {
        return content;
    }
}
