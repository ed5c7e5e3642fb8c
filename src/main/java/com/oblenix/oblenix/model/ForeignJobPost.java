/*
 * Job post model layered on JobPost, with mutable fields for agency licence, names, job type,
 * capacity, contract status, start date, salary, housing, holiday, skill tags, country and two
 * currencies. The constructor fills defaults so a new post is ready to edit before any setter
 * runs. Most fields have plain accessors; the exceptions are country, which falls back to a
 * default on read, and salary_currency, reached through getCurrency and setCurrency.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ForeignJobPost extends JobPost implements Serializable {
    private String licence_no;
    private String location;
    private String name;
    private String name_zh;
    /**
     * These three Integers start at 0 rather than null, so reading them before any setter runs is
     * safe to unbox.
     */
    private Integer type_of_jobs = 0;
    private Integer job_capacity = 0; //number of people
    private Integer contract_status = 0;
    private String employment_start_date;
    private String expected_salary;
    private Integer living_condition;
    private Integer size_of_house;
    private int house_size_unit;
    /**
     * A primitive int rather than Integer, so it defaults to 0 and can never be null.
     */
    private Integer holiday;
    private String skill_tags;
    private String country;
    /**
     * Public fields with no accessors; training_fee starts at 0 and training_fee_currency at null.
     */
    public int training_fee = 0;
    public String training_fee_currency;
    private String salary_currency;
    /**
     * Has a getter but no setter, so within this class it stays at 0 unless filled from outside.
     */
    private int user_connect_status;

    public ForeignJobPost() {
        Date date = new Date();
        // Locale.ENGLISH keeps the month name in English whatever the device language; a
        // 5th-of-month date renders as "05" plus the full month name and four-digit year.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
        this.employment_start_date = formatter.format(date);
        // Salary is held as a string, so this default and any later value are not checked as
        // numbers.
        this.expected_salary = "4410";
        this.living_condition = 0;
        this.size_of_house = 0;
        this.holiday = 0;
        this.skill_tags = "";
        this.country = "Hong Kong";

    }


    public String getLicence_no() {
        return licence_no;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getName_zh() {
        return name_zh;
    }

    public void setLicence_no(String licence_no) {
        this.licence_no = licence_no;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setName_zh(String name_zh) {
        this.name_zh = name_zh;
    }

    public Integer getType_of_jobs() {
        return type_of_jobs;
    }

    public void setType_of_jobs(Integer type_of_jobs) {
        this.type_of_jobs = type_of_jobs;
    }

    public Integer getJob_capacity() {
        return job_capacity;
    }

    public void setJob_capacity(Integer job_capacity) {
        this.job_capacity = job_capacity;
    }

    public Integer getContract_status() {
        return contract_status;
    }

    public void setContract_status(Integer contract_status) {
        this.contract_status = contract_status;
    }

    public String getEmployment_start_date() {
        return employment_start_date;
    }

    public void setEmployment_start_date(String employment_start_date) {
        this.employment_start_date = employment_start_date;
    }

    public String getExpected_salary() {
        return expected_salary;
    }

    public void setExpected_salary(String expected_salary) {
        this.expected_salary = expected_salary;
    }

    public Integer getLiving_condition() {
        return living_condition;
    }

    public void setLiving_condition(Integer living_condition) {
        this.living_condition = living_condition;
    }

    public Integer getSize_of_house() {
        return size_of_house;
    }

    public void setSize_of_house(Integer size_of_house) {
        this.size_of_house = size_of_house;
    }

    public Integer getHoliday() {
        return holiday;
    }

    public void setHoliday(Integer holiday) {
        this.holiday = holiday;
    }

    public String getSkill_tags() {
        return skill_tags;
    }

    public void setSkill_tags(String skill_tags) {
        this.skill_tags = skill_tags;
    }

    public String getCountry() {
        // Reads null back as "Hong Kong", matching the constructor default, so callers never get
        // null even after setCountry(null).
        return country != null ? country : "Hong Kong";
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getUser_connect_status() {
        return user_connect_status;
    }

    /**
     * The accessor names say currency but map to salary_currency, not training_fee_currency.
     */
    public String getCurrency() {
        return this.salary_currency;
    }

    public void setCurrency(String currency) {
        this.salary_currency = currency;
    }

    public int getHouse_size_unit() {
        return house_size_unit;
    }

    public void setHouse_size_unit(int house_size_unit) {
        this.house_size_unit = house_size_unit;
    }
}
