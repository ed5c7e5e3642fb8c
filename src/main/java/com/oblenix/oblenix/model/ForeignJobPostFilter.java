/*
 * Mutable job-post search criteria: contract status, job type, last-online time, employment start
 * month and country. Fields are boxed or String and start null, so an unset criterion is
 * distinguishable from 0. Names are camelCase, unlike the helper filter, and it adds country while
 * omitting nationality and current location.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;

public class ForeignJobPostFilter implements Serializable {
    private Integer contractStatus;
    private Integer typeOfJobs;
    /**
     * Date-like values are plain strings; no format is enforced here.
     */
    private String lastOnlineDateTime;
    private String employmentStartMonth;
    private String country;

    public Integer getContractStatus() {
        return contractStatus;
    }

    public void setContractStatus(Integer contractStatus) {
        this.contractStatus = contractStatus;
    }

    public Integer getTypeOfJobs() {
        return typeOfJobs;
    }

    public void setTypeOfJobs(Integer typeOfJobs) {
        this.typeOfJobs = typeOfJobs;
    }

    public String getLastOnlineDateTime() {
        return lastOnlineDateTime;
    }

    public void setLastOnlineDateTime(String lastOnlineDateTime) {
        this.lastOnlineDateTime = lastOnlineDateTime;
    }

    public String getEmploymentStartMonth() {
        return employmentStartMonth;
    }

    public void setEmploymentStartMonth(String employmentStartMonth) {
        this.employmentStartMonth = employmentStartMonth;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
