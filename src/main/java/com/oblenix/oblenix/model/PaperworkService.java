/*
 * Holds one paperwork service as a serializable bean: English and _zh text pairs for title,
 * procedure, introduction, content and notes, plus a type, pricing, rank, the parent service's id
 * and titles, an agency id and a list of plans. Each accessor reads or writes its field directly
 * with no checks or conversion, so whatever a caller puts in comes back unchanged.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PaperworkService implements Serializable {

    /**
     * Primitive, so it reads 0 until set; the Integer fields below read null instead when nothing
     * has been assigned.
     */
    private int id;
    private String title;
    private String title_zh;
    private String procedure;
    private String procedure_zh;
    private String introduction_zh;
    private String introduction;
    private String content;
    private String content_zh;
    private String notes;
    private String notes_zh;
    private String type;
    /**
     * Boxed like origin_price, rank, parent_id and agency_id, so a missing value stays null;
     * unboxing any of them into an int while null throws NullPointerException.
     */
    private Integer price;
    private Integer origin_price;
    private Integer rank;
    /**
     * Links this service to another one; parent_title and parent_title_zh carry that parent's
     * titles alongside, and nothing here keeps them in step with parent_id.
     */
    private Integer parent_id;
    private String parent_title;
    private String parent_title_zh;
    private Integer agency_id;
    /**
     * No method here writes it; getPrice_currecy is its only accessor, so it stays null unless the
     * object is filled without going through these setters.
     */
    private String price_currency;

    /**
     * null until setPlans is called.
     */
    private ArrayList<PaperworkServicePlan> plans;

    public String getParent_title_zh() {
        return parent_title_zh;
    }

    public void setParent_title_zh(String parent_title_zh) {
        this.parent_title_zh = parent_title_zh;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle_zh() {
        return title_zh;
    }

    public void setTitle_zh(String title_zh) {
        this.title_zh = title_zh;
    }

    public String getProcedure() {
        return procedure;
    }

    public void setProcedure(String procedure) {
        this.procedure = procedure;
    }

    public String getProcedure_zh() {
        return procedure_zh;
    }

    public void setProcedure_zh(String procedure_zh) {
        this.procedure_zh = procedure_zh;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getIntroduction_zh() {
        return introduction_zh;
    }

    public void setIntroduction_zh(String introduction_zh) {
        this.introduction_zh = introduction_zh;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent_zh() {
        return content_zh;
    }

    public void setContent_zh(String content_zh) {
        this.content_zh = content_zh;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes_zh() {
        return notes_zh;
    }

    public void setNotes_zh(String notes_zh) {
        this.notes_zh = notes_zh;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public Integer getOrigin_price() {
        return origin_price;
    }

    public void setOrigin_price(Integer origin_price) {
        this.origin_price = origin_price;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public Integer getParent_id() {
        return parent_id;
    }

    public void setParent_id(Integer parent_id) {
        this.parent_id = parent_id;
    }

    public Integer getAgency_id() {
        return agency_id;
    }

    public void setAgency_id(Integer agency_id) {
        this.agency_id = agency_id;
    }

    public ArrayList<PaperworkServicePlan> getPlans() {
        return plans;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getPlans and the other way round.
     */
    public void setPlans(ArrayList<PaperworkServicePlan> plans) {
        this.plans = plans;
    }

    public String getParent_title() {
        return parent_title;
    }

    public void setParent_title(String parent_title) {
        this.parent_title = parent_title;
    }

    /**
     * Reads price_currency under this spelling, so callers must use the method name exactly as
     * written.
     */
    public String getPrice_currecy() {
        return price_currency;
    }

}
