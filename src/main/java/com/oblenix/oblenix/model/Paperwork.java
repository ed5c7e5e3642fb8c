/*
 * Holds one paperwork application: its number, amounts, related ids, status text, a timestamp for
 * each processing stage, notes, and the linked agency, services, profiles and user. Each accessor
 * stores or returns its field as is, with no checks and no link between fields. Callers must keep
 * related values consistent themselves, such as an id and the object it refers to. Boxed Integer
 * and Double fields are null when absent, and each stage timestamp stays null until set.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;
import java.util.List;

public class Paperwork implements Serializable {
    private int id ;
    private String application_no ;
    /**
     * Nullable, so unboxing a missing total into a double throws NullPointerException. Nothing
     * here sums the core and extra service prices into it; it holds whatever the caller stored.
     */
    private Double total_amount ;
    /**
     * These ids sit beside the objects they refer to, for example agency_id with agency and
     * core_service_id with core_service. Setting one never updates the other.
     */
    private Integer applicant_id ;
    private Integer agency_id ;
    private Integer core_service_id ;
    /**
     * Status is free text. The int constants further down are a separate set of codes, and this
     * class never compares them with this string.
     */
    private String status ;
    /**
     * Nullable flag; null means it was never set, which is distinct from 0.
     */
    private Integer is_find_helper_in_app ;
    /**
     * There is one raw-string timestamp per stage, each null until its setter runs. No order
     * between the stages is enforced here, so a later stage can be set while an earlier one is
     * still null.
     */
    private String submitted_at ;
    private String paid_at ;
    private String prepare_docs_at ;
    private String docs_ready_at ;
    private String consulate_at ;
    private String immd_at ;
    private String visa_ready_at ;
    private String completed_at ;
    private String terminated_at ;
    /**
     * Free text stored as given; null when no notes were supplied.
     */
    private String notes ;
    private Agency agency ;
    /**
     * A nullable fee kept apart from total_amount; no code here adds it into the total.
     */
    private Double transaction_fee ;

    /**
     * The setter keeps the caller's list itself, not a copy, so later changes to that list show up
     * here; it may be null.
     */
    private List<PaperworkService> extra_services ;

    private ForeignProfile profile ;
    private PaperworkService core_service ;

    /**
     * A second profile slot, separate from profile. Each has its own getter and setter, and
     * setting one leaves the other unchanged.
     */
    private ForeignProfile foreign_helper_profile ;

    public ForeignProfile getForeign_helper_profile() {
        return foreign_helper_profile;
    }

    public void setForeign_helper_profile(ForeignProfile foreign_helper_profile) {
        this.foreign_helper_profile = foreign_helper_profile;
    }

    public ForeignProfile getProfile() {
        return profile;
    }

    public void setProfile(ForeignProfile profile) {
        this.profile = profile;
    }

    /**
     * Has no getter or setter in this class, so only code that writes fields directly can fill it,
     * and nothing here reads it back.
     */
    private User user ;


    public PaperworkService getCore_service() {
        return core_service;
    }

    public void setCore_service(PaperworkService core_service) {
        this.core_service = core_service;
    }

    /**
     * Numeric codes declared alongside the model. Nothing in this class reads them, so their
     * meaning rests with the callers that use them.
     */
    public static final int SUBMITTED = 101 ;
    public static final int VIEWING = 1013 ;
    public static final int RETURNTOPPWORK = 1014 ;
    public static final int SUBMITING = 1012 ;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getApplication_no() {
        return application_no;
    }

    public void setApplication_no(String application_no) {
        this.application_no = application_no;
    }

    public Double getTotal_amount() {
        return total_amount;
    }

    /**
     * Accepts null, which clears the total; getTotal_amount then returns null.
     */
    public void setTotal_amount(Double total_amount) {
        this.total_amount = total_amount;
    }

    public Integer getApplicant_id() {
        return applicant_id;
    }

    public void setApplicant_id(Integer applicant_id) {
        this.applicant_id = applicant_id;
    }

    public Integer getAgency_id() {
        return agency_id;
    }

    public void setAgency_id(Integer agency_id) {
        this.agency_id = agency_id;
    }

    public Integer getCore_service_id() {
        return core_service_id;
    }

    public void setCore_service_id(Integer core_service_id) {
        this.core_service_id = core_service_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getIs_find_helper_in_app() {
        return is_find_helper_in_app;
    }

    public void setIs_find_helper_in_app(Integer is_find_helper_in_app) {
        this.is_find_helper_in_app = is_find_helper_in_app;
    }

    public String getSubmitted_at() {
        return submitted_at;
    }

    public void setSubmitted_at(String submitted_at) {
        this.submitted_at = submitted_at;
    }

    public String getPaid_at() {
        return paid_at;
    }

    public void setPaid_at(String paid_at) {
        this.paid_at = paid_at;
    }

    public String getPrepare_docs_at() {
        return prepare_docs_at;
    }

    public void setPrepare_docs_at(String prepare_docs_at) {
        this.prepare_docs_at = prepare_docs_at;
    }

    public String getDocs_ready_at() {
        return docs_ready_at;
    }

    public void setDocs_ready_at(String docs_ready_at) {
        this.docs_ready_at = docs_ready_at;
    }

    public String getConsulate_at() {
        return consulate_at;
    }

    public void setConsulate_at(String consulate_at) {
        this.consulate_at = consulate_at;
    }

    public String getImmd_at() {
        return immd_at;
    }

    public void setImmd_at(String immd_at) {
        this.immd_at = immd_at;
    }

    public String getVisa_ready_at() {
        return visa_ready_at;
    }

    public void setVisa_ready_at(String visa_ready_at) {
        this.visa_ready_at = visa_ready_at;
    }

    public String getCompleted_at() {
        return completed_at;
    }

    public void setCompleted_at(String completed_at) {
        this.completed_at = completed_at;
    }

    public String getTerminated_at() {
        return terminated_at;
    }

    public void setTerminated_at(String terminated_at) {
        this.terminated_at = terminated_at;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Agency getAgency() {
        return agency;
    }

    public void setAgency(Agency agency) {
        this.agency = agency;
    }

    public Double getTransaction_fee() {
        return transaction_fee;
    }

    public void setTransaction_fee(Double transaction_fee) {
        this.transaction_fee = transaction_fee;
    }

    public List<PaperworkService> getExtra_services() {
        return extra_services;
    }

    /**
     * Replaces the whole list reference, so passing null drops every extra service held here.
     */
    public void setExtra_services(List<PaperworkService> extra_services) {
        this.extra_services = extra_services;
    }
}
