/*
 * A plain data holder with no logic: Gson fills the fields by name through the no-argument
 * constructor and writes them back unchanged. Fields absent from the JSON keep Java defaults, so a
 * missing role reads as 0, which means employer.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * An account as the server returns it at login and sign-up, kept as JSON under the "user" pref.
 * Field names are the server's keys, since Gson fills them by name and toJson writes them back.
 * role: 0 employer, 1 helper, 3 agency.
 */
public class User implements Serializable {
    /**
     * Also built into the notification-list address for the ACT page.
     */
    private int id;
    private int role;
    private int is_admin;
    private int is_verified;
    private int is_referred;
    /**
     * Shown after an "@" in the referred-users list, and may be null for the empty users that
     * placeholder requests carry.
     */
    private String username;
    /**
     * Sent as "token" inside the data object of API requests, as NotificationSubFragment does.
     */
    private String token;
    /**
     * Loaded with Picasso, and lists show default_avatar while loading or when loading fails.
     */
    private String avatar;
    private String first_name;
    private String last_name;
    private String phone;
    private String email;
    private String referral_code;

    public User() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    /**
     * is_admin, last_name, email and referral_code have getters only, so no code here changes them
     * after parsing.
     */
    public int getIs_admin() {
        return is_admin;
    }

    public int getIs_verified() {
        return is_verified;
    }

    public void setIs_verified(int is_verified) {
        this.is_verified = is_verified;
    }

    public int getIs_referred() {
        return is_referred;
    }

    public void setIs_referred(int is_referred) {
        this.is_referred = is_referred;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public String getReferral_code() {
        return referral_code;
    }
}
