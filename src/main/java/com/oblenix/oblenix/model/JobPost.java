package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * What every job post has; ForeignJobPost adds the helper-job fields. Sent back to the server
 * with toJson, so field names are the server's keys.
 */
public class JobPost implements Serializable {
    private int id;
    private int user_id;
    private String title;
    private String job_description;
    /**
     * Boxed, so a post that never said is told apart from an unpublished one.
     */
    private Integer is_published;
    private User user;
    private String reference_no;
    private String last_online_date_time;
    private String last_online_date_time_formatted;
    private String url_token;

    public int getId() {
        return id;
    }

    /**
     * The poster's user id, shown after "@" for posters that are not agencies.
     */
    public int getUserID() {
        return user_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getJob_description() {
        return job_description;
    }

    public void setJob_description(String job_description) {
        this.job_description = job_description;
    }

    public Integer getIs_published() {
        return is_published;
    }

    public void setIs_published(Integer is_published) {
        this.is_published = is_published;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getReference_no() {
        return reference_no;
    }

    public String getLast_online_date_time() {
        return last_online_date_time;
    }

    public String getLast_online_date_time_formatted() {
        return last_online_date_time_formatted;
    }

    public String getUrl_token() {
        return url_token;
    }
}
