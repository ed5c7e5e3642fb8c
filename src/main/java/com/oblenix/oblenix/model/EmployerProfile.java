/*
 * Adds WhatsApp contact, job location, district and nationality to the UserProfile fields it
 * inherits.
 */
package com.oblenix.oblenix.model;

public class EmployerProfile extends UserProfile {
    private String whats_app;
    private String job_location;
    /**
     * Boxed Integer, so it can be null until setDistrict runs; unboxing it unchecked would throw.
     */
    private Integer district;
    private String nationality;

    public String getNationality() {
        return nationality;
    }

    public Integer getDistrict() {
        return district;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setDistrict(Integer district) {
        this.district = district;
    }

    public String getWhats_app() {
        return whats_app;
    }

    public void setWhats_app(String whats_app) {
        this.whats_app = whats_app;
    }

    /**
     * The accessor pair uses camelCase but reads and writes the snake_case job_location field.
     */
    public String getJobLocation() {
        return job_location;
    }

    public void setJobLocation(String jl) {
        this.job_location = jl;
    }
}
