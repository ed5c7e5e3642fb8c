/*
 * Serializable bean for one work-experience entry tied to a foreign helper profile: country, start
 * and end dates, coded values for job type, reason to quit and reference letter, a description,
 * and counts and ages of the people cared for. Accessors read and write fields directly with no
 * validation. The earlier fields use boxed Integer and so can be null, while the household counts
 * are primitives that default to 0.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;

public class WorkExperience implements Serializable {
    /**
     * Primitive id, so it reads 0 until set.
     */
    private int id;
    private Integer foreign_helper_profile_id;
    private String country;
    /**
     * Dates are kept as raw strings; nothing here parses them, checks their format or checks that
     * end_date falls after start_date.
     */
    private String start_date;
    private String end_date;
    /**
     * type_of_jobs, num_taken_care, reason_to_quit and has_ref_letter are boxed, so null means not
     * set; reading one into an int while it is null throws NullPointerException.
     */
    private Integer type_of_jobs;
    private Integer num_taken_care;
    private Integer reason_to_quit;
    private Integer has_ref_letter;
    private String brief_desc;

    /**
     * These counts are primitives, so an unset count reads 0 and cannot be told apart from a real
     * 0.
     */
    private int num_of_helpers;
    private int num_of_babies;
    private int num_of_elderly;
    private int num_of_children;
    private String employer_nationality;
    /**
     * Ages are free text, one string per group, and are not tied to the counts above.
     */
    private String age_of_babies;
    private String age_of_elderly;
    private String age_of_children;
    private String job_duties;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getForeign_helper_profile_id() {
        return foreign_helper_profile_id;
    }

    public void setForeign_helper_profile_id(Integer foreign_helper_profile_id) {
        this.foreign_helper_profile_id = foreign_helper_profile_id;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public Integer getType_of_jobs() {
        return type_of_jobs;
    }

    public void setType_of_jobs(Integer type_of_jobs) {
        this.type_of_jobs = type_of_jobs;
    }

    public Integer getNum_taken_care() {
        return num_taken_care;
    }

    public void setNum_taken_care(Integer num_taken_care) {
        this.num_taken_care = num_taken_care;
    }

    public Integer getReason_to_quit() {
        return reason_to_quit;
    }

    public void setReason_to_quit(Integer reason_to_quit) {
        this.reason_to_quit = reason_to_quit;
    }

    public Integer getHas_ref_letter() {
        return has_ref_letter;
    }

    public void setHas_ref_letter(Integer has_ref_letter) {
        this.has_ref_letter = has_ref_letter;
    }

    public String getBrief_desc() {
        return brief_desc;
    }

    public void setBrief_desc(String brief_desc) {
        this.brief_desc = brief_desc;
    }

    public int getNum_of_helpers() {
        return num_of_helpers;
    }

    public int getNum_of_babies() {
        return num_of_babies;
    }

    public int getNum_of_elderly() {
        return num_of_elderly;
    }

    public int getNum_of_children() {
        return num_of_children;
    }

    public String getEmployer_nationality() {
        return employer_nationality;
    }

    public String getAge_of_babies() {
        return age_of_babies;
    }

    public String getAge_of_elderly() {
        return age_of_elderly;
    }

    public String getAge_of_children() {
        return age_of_children;
    }

    public String getJob_duties() {
        return job_duties;
    }

    /**
     * None of these setters checks its argument, so negative counts or null strings are stored as
     * given.
     */
    public void setEmployer_nationality(String e) {
        this.employer_nationality = e;
    }

    public void setNum_of_helpers(int e) {
        this.num_of_helpers = e;
    }

    public void setNum_of_babies(int e) {
        this.num_of_babies = e;
    }

    public void setAge_of_babies(String e) {
        this.age_of_babies = e;
    }

    public void setNum_of_elderly(int e) {
        this.num_of_elderly = e;
    }

    public void setAge_of_elderly(String e) {
        this.age_of_elderly = e;
    }

    public void setNum_of_children(int e) {
        this.num_of_children = e;
    }

    public void setAge_of_children(String e) {
        this.age_of_children = e;
    }

    public void setJob_duties(String e) {
        this.job_duties = e;
    }
}
