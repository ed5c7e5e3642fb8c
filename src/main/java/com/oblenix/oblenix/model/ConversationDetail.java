/*
 * Mutable record of one conversation: two User objects, an unread counter kept for each, and the
 * latest message's text and date-time as strings. It also carries three shared string constants.
 * It has no logic, so keeping the counters and latest-message fields consistent is up to callers.
 */
package com.oblenix.oblenix.model;

/**
 * Unlike the other model classes here, this one is not Serializable.
 */
public class ConversationDetail {
    private int id; // conversation id
    private User u1;
    private User u2;
    /**
     * The two counters are separate ints set independently, with no bounds check; each starts at 0
     * until a setter runs.
     */
    private int u1_unread;
    private int u2_unread;
    private String latest_message_content;
    private String latest_message_date_time;
    /**
     * Fixed string keys published for other classes to share; this class never reads them, so both
     * sides of any lookup must use the same constant.
     */
    public static final String RECEIVE_MSG = "com.oblenix.mamaherlpers.receive_msg";
    public static final String REMOVE_UNREAD = "com.oblenix.mamaherlpers.remove_unread";
    public static final String UPDATE_LIST = "com.oblenix.mamaherlpers.update_list";

    /**
     * Leaves ints at 0 and object fields null; every value comes later through the setters.
     */
    public ConversationDetail() {
    }

    public User getU1() {
        return u1;
    }

    public void setU1(User u1) {
        this.u1 = u1;
    }

    public User getU2() {
        return u2;
    }

    public void setU2(User u2) {
        this.u2 = u2;
    }

    public int getU2_unread() {
        return u2_unread;
    }

    public void setU2_unread(int u2_unread) {
        this.u2_unread = u2_unread;
    }

    public int getU1_unread() {
        return u1_unread;
    }

    public void setU1_unread(int u1_unread) {
        this.u1_unread = u1_unread;
    }

    public String getLatest_message_content() {
        return latest_message_content;
    }

    public void setLatest_message_content(String latest_message_content) {
        this.latest_message_content = latest_message_content;
    }

    public String getLatest_message_date_time() {
        return latest_message_date_time;
    }

    public void setLatest_message_date_time(String latest_message_date_time) {
        this.latest_message_date_time = latest_message_date_time;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
