package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * An agency's profile: its name in both languages, licence, country, and the user who runs it.
 */
public class AgencyProfile implements Serializable {
    private int user_id;
    private String country;
    private String name;
    private String name_zh;
    private String licence_no;

    public int getUser_id() {
        return user_id;
    }

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public String getName_zh() {
        return name_zh;
    }

    public String getLicence_no() {
        return licence_no;
    }
}
