package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * What employer and helper profiles share. Serializable so that the id survives when a
 * ForeignProfile travels in an Intent extra.
 */
public class UserProfile implements Serializable {
    private int id;
    /**
     * The paging cursor of the helper lists: the last online time in milliseconds, sent back as
     * last_online_date_time to fetch the next page.
     */
    private String last_online_date_time;
    /**
     * A display string made by the server; absent on some lists, so callers check it for null.
     */
    private String last_online_date_time_formatted;

    public int getId() {
        return id;
    }

    public String getLast_online_date_time() {
        return last_online_date_time;
    }

    public String getLast_online_date_time_formatted() {
        return last_online_date_time_formatted;
    }
}
