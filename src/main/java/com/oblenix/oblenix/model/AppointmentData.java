/*
 * Read-only record of an appointment: two User parties, location, status, remarks, a date-time
 * string, an interview type and an id. There are no setters or value-taking constructor, so every
 * field is filled from outside this class.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * Java serialization of this object also serializes both User fields, so User must be serializable
 * too, or writing fails with NotSerializableException.
 */
public class AppointmentData implements Serializable {
    private User helper;
    private User employer;
    private String location;
    private int status;
    private String remarks;
    private String date_time;
    private int interview_type;
    private int id;

    public User getHelper() {
        return helper;
    }

    public User getEmployer() {
        return employer;
    }

    public String getLocation() {
        return location;
    }

    public int getStatus() {
        return status;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getDate_time() {
        return date_time;
    }

    public int getInterview_type() {
        return interview_type;
    }

    public int getId() {
        return id;
    }
}
