/*
 * Public-field record of one referral: id, code, insertion time as text, and user.
 */
package com.oblenix.oblenix.model;

public class ReferredItem {
    public int id;
    public String referral_code;
    public String inserted_at;
    public User user;
}
