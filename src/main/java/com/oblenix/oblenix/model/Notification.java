package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * One entry of the notifications tab, filled by Gson from the server's list: what the sender did
 * (action: Favorite, Forum, Appointment, Paperwork_Sent_by_Agency, Paperwork_Sent_by_Applicant or
 * System_Notice), the kind of it within the action (type) and the record it is about
 * (related_id: a forum post, an appointment or a paperwork application).
 */
public class Notification implements Serializable {
    private User sender;
    private String action;
    private int type;
    private int related_id;
    private String description;
    private String inserted_at;

    public User getSender() {
        return sender;
    }

    public String getAction() {
        return action;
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
}
