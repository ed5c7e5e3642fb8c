/*
 * Mutable set of search criteria over helper profiles: job type, employment start month,
 * nationality, current location, contract status and last-online time. Every field is a boxed
 * Integer or a String, so each starts null, which lets a caller tell an unset criterion from a
 * zero or empty one. The class is Serializable, so a filled filter can be passed whole; it applies
 * no filtering itself.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;

public class ForeignHelperProfileFilter implements Serializable {
    private Integer type_of_jobs;
    /**
     * Months and date-times are kept as plain strings with no format check, so whatever reads them
     * must agree on the format.
     */
    private String employment_start_month;
    private String nationality;
    private String current_location;
    private Integer contract_status;
    private String last_online_date_time;


    public Integer getType_of_jobs() {
        return type_of_jobs;
    }

    public void setType_of_jobs(Integer type_of_jobs) {
        this.type_of_jobs = type_of_jobs;
    }

    public String getEmployment_start_month() {
        return employment_start_month;
    }

    public void setEmployment_start_month(String employment_start_month) {
        this.employment_start_month = employment_start_month;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getCurrent_location() {
        return current_location;
    }

    public void setCurrent_location(String current_location) {
        this.current_location = current_location;
    }

    public Integer getContract_status() {
        return contract_status;
    }

    public void setContract_status(Integer contract_status) {
        this.contract_status = contract_status;
    }

    public String getLast_online_date_time() {
        return last_online_date_time;
    }

    public void setLast_online_date_time(String last_online_date_time) {
        this.last_online_date_time = last_online_date_time;
    }
}
