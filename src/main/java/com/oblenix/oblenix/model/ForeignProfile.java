/*
 * Holds one helper's profile as plain data on top of UserProfile. It covers personal and family
 * details, job preferences, dates kept as text, service terms, tag strings, work history and
 * verification documents. Every field is read by a getter that returns it as is, and most can be
 * written by a setter that stores its argument unchanged. No method checks, converts or derives
 * any value, so validation, date parsing and code lookups all happen in callers. Integer fields
 * are null when unset, while int fields fall back to 0, so for those an absent value and a real
 * zero look the same.
 */
package com.oblenix.oblenix.model;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization writes these fields under their declared names, and no serialVersionUID is
 * declared, so renaming, adding or retyping a field changes the serialized form. Any non-null
 * object held in a field must itself be serializable, or writing the profile throws
 * NotSerializableException.
 */
public class ForeignProfile extends UserProfile implements Serializable {

    /**
     * Nullable code that is meant to match FEMALE (1) or MALE (0) below. Comparing a null gender
     * with an int unboxes it and throws NullPointerException, so check for null first.
     */
    private Integer gender;
    private String first_name;
    private String last_name;
    private String place_of_birth;
    private String address;
    private String spouse_name;
    private String spouse_occupation;
    /**
     * Ages are held as one free-form string per sex, apart from the int counts num_of_sons and
     * num_of_daughters. Nothing here checks that the listed ages agree with those counts.
     */
    private String ages_of_daughter;
    private String ages_of_son;
    private String full_name;
    /**
     * Country lists are single strings with no separator enforced here, so splitting them is up to
     * the reader.
     */
    private String ex_countries;
    private String dest_countries;
    /**
     * Dates are raw strings with no format checked here. Comparing two of them as strings only
     * orders them by date if every writer uses the same zero-padded year-first form.
     */
    private String passport_expiry_date;
    private String est_move_out_date;
    private String visa_expiry_date;
    /**
     * The price is split in two: a_price_currency holds the currency text and a_service_price the
     * amount as an int. An amount such as 4500 only means something together with its currency.
     */
    private String a_price_currency;
    private String a_service_content;
    private String a_service_remarks;
    private String a_question_answers;

    /**
     * Height and weight are text, not numbers, even though the unit is fixed by the name.
     * Arithmetic needs parsing first, and that fails on empty or non-numeric text.
     */
    private String a_height_cm;
    private String a_weight_kg;
    private String a_chinese_zodiac;
    private String a_horoscope;
    /**
     * These primitive counts default to 0 when never set, so an unset count cannot be told apart
     * from zero. Nothing adds them up into num_of_children, which is a separate nullable field.
     */
    private int num_of_sons;
    private int num_of_daughters;
    private int a_service_price;
    private String inserted_at;
    private String url_token;

    /**
     * Stored on its own and not computed from work_experiences, so the two can disagree.
     */
    private int years_of_experience;

    public int getAgency_recommend() {
        return agency_recommend;
    }

    public void setAgency_recommend(int agency_recommend) {
        this.agency_recommend = agency_recommend;
    }

    /**
     * Plain int that defaults to 0 when no value was set.
     */
    private int agency_recommend;

    public String getUrl_token() {
        return url_token;
    }

    public void setUrl_token(String url_token) {
        this.url_token = url_token;
    }

    public String getReference_no() {
        return reference_no;
    }

    /**
     * This class offers no setter for this field, so it stays null unless something writes the
     * field directly.
     */
    private String reference_no;

    /**
     * Getter only in this class, like most of the document fields below; it reads 0 until filled.
     */
    private int verification_status;
    /**
     * Each single document slot is null when that document is absent, so callers must check before
     * using it.
     */
    private VerificationDocument passport_doc;
    private VerificationDocument passport_selfie_doc;
    private VerificationDocument academic_cert_doc;
    private VerificationDocument training_cert_doc;
    private VerificationDocument driving_license_doc;
    private VerificationDocument nursing_cert_doc;
    /**
     * These arrays may be null. Their getters return the same array object the profile holds, so
     * writing into a returned array changes this profile.
     */
    private VerificationDocument[] other_certs;
    private VerificationDocument[] working_visas;
    private VerificationDocument[] working_contracts;

    /**
     * Getter only in this class; null unless filled by direct field access.
     */
    private String video_url;

    public String getWhats_app() {
        return whats_app;
    }

    public void setWhats_app(String whats_app) {
        this.whats_app = whats_app;
    }

    private String whats_app;

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public Integer getNum_of_children() {
        return num_of_children;
    }

    public void setNum_of_children(Integer num_of_children) {
        this.num_of_children = num_of_children;
    }

    /**
     * Nullable, unlike the int son and daughter counts, so null here means the count was never
     * given, not zero.
     */
    private Integer num_of_children;

    public Integer getEdu_level() {
        return edu_level;
    }

    public void setEdu_level(Integer edu_level) {
        this.edu_level = edu_level;
    }

    /**
     * Nullable numeric code; the meaning of each value is not defined in this class.
     */
    private Integer edu_level;

    public Integer getType_of_jobs() {
        return type_of_jobs;
    }

    public void setType_of_jobs(Integer type_of_jobs) {
        this.type_of_jobs = type_of_jobs;
    }

    private Integer type_of_jobs;

    public Integer getContract_status() {
        return contract_status;
    }

    public void setContract_status(Integer contract_status) {
        this.contract_status = contract_status;
    }

    private Integer contract_status;

    public Integer getJob_capacity() {
        return job_capacity;
    }

    public void setJob_capacity(Integer job_capacity) {
        this.job_capacity = job_capacity;
    }

    private Integer job_capacity;

    public Integer getIs_looking_for_employer() {
        return is_looking_for_employer;
    }

    public void setIs_looking_for_employer(Integer is_looking_for_employer) {
        this.is_looking_for_employer = is_looking_for_employer;
    }

    private Integer is_looking_for_employer;

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    private String nationality;

    public String getPhoto_1() {
        return photo_1;
    }

    public void setPhoto_1(String photo_1) {
        this.photo_1 = photo_1;
    }

    private String photo_1;

    public String getSelf_introduction() {
        return self_introduction;
    }

    public void setSelf_introduction(String self_introduction) {
        this.self_introduction = self_introduction;
    }

    private String self_introduction;

    /**
     * Nullable numeric code, stored and returned without any range check.
     */
    public Integer getMarital_status() {
        return marital_status;
    }

    public void setMarital_status(Integer marital_status) {
        this.marital_status = marital_status;
    }

    private Integer marital_status;

    public Integer getReligion() {
        return religion;
    }

    public void setReligion(Integer religion) {
        this.religion = religion;
    }

    private Integer religion;

    /**
     * Salary is kept as text, so any amount and currency parsing happens in callers.
     */
    private String expected_salary;
    private String employment_start_date;
    private String current_location;

    public String getExpected_salary() {
        return expected_salary;
    }

    public void setExpected_salary(String expected_salary) {
        this.expected_salary = expected_salary;
    }

    public String getEmployment_start_date() {
        return employment_start_date;
    }

    public void setEmployment_start_date(String employment_start_date) {
        this.employment_start_date = employment_start_date;
    }

    public String getCurrent_location() {
        return current_location;
    }

    public void setCurrent_location(String current_location) {
        this.current_location = current_location;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    private String birthday;


    /**
     * The setter keeps the caller's list itself, not a copy, so later changes to that list show up
     * here; it may also be null.
     */
    private List<WorkExperience> work_experiences;

    public List<WorkExperience> getWork_experiences(){
        return work_experiences;
    }

    public void setWork_experiences(List<WorkExperience> workExperiences){
        this.work_experiences = workExperiences;
    }

    /**
     * Language and skill tags are each packed into one string rather than a list, so splitting
     * them is up to the reader.
     */
    private String language_tags;

    public String getLanguage_tags() {
        return language_tags;
    }

    public void setLanguage_tags(String language_tags) {
        this.language_tags = language_tags;
    }

    public String getSkill_tags() {
        return skill_tags;
    }

    public void setSkill_tags(String skill_tags) {
        this.skill_tags = skill_tags;
    }

    private String skill_tags;


    public String getFirst_name() {
        return first_name;
    }

    /**
     * Named setFirstName while the getter is getFirst_name, so code looking up a setFirst_name
     * method by name will not find one; the same holds for setLastName.
     */
    public void setFirstName(String firstName) {
        this.first_name = firstName;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLastName(String last_name) {
        this.last_name = last_name;
    }

    public String getPlace_of_birth() {
        return place_of_birth;
    }

    public String getAddress() {
        return address;
    }

    public String getSpouse_name() {
        return spouse_name;
    }

    public String getSpouse_occupation() {
        return spouse_occupation;
    }

    public String getAges_of_daughter() {
        return ages_of_daughter;
    }

    public String getAges_of_son() {
        return ages_of_son;
    }

    public String getFull_name() {
        return full_name;
    }

    public String getEx_countries() {
        return ex_countries;
    }

    public String getDest_countries() {
        return dest_countries;
    }

    public String getPassport_expiry_date() {
        return passport_expiry_date;
    }

    public String getEst_move_out_date() {
        return est_move_out_date;
    }

    public String getVisa_expiry_date() {
        return visa_expiry_date;
    }

    public String getA_price_currency() {
        return a_price_currency;
    }

    public String getA_service_content() {
        return a_service_content;
    }

    public String getA_service_remarks() {
        return a_service_remarks;
    }

    public String getA_question_answers() {
        return a_question_answers;
    }

    public String getA_height_cm() {
        return a_height_cm;
    }

    public String getA_weight_kg() {
        return a_weight_kg;
    }

    public String getA_chinese_zodiac() {
        return a_chinese_zodiac;
    }

    public String getA_horoscope() {
        return a_horoscope;
    }

    public int getNum_of_sons() {
        return num_of_sons;
    }

    public int getNum_of_daughters() {
        return num_of_daughters;
    }

    public int getA_service_price() {
        return a_service_price;
    }

    public String getInserted_at() {
        return inserted_at;
    }

    public int getYears_of_experience() {
        return years_of_experience;
    }

    public int getVerification_status() {return verification_status;}

    public VerificationDocument getPassport_doc() {return passport_doc;}
    public VerificationDocument getPassport_selfie_doc() {return passport_selfie_doc;}
    public VerificationDocument getAcademic_cert_doc() {return academic_cert_doc;}
    public VerificationDocument getTraining_cert_doc() {return training_cert_doc;}
    public VerificationDocument getDriving_license_doc() {return driving_license_doc;}
    public VerificationDocument getNursing_cert_doc() {return nursing_cert_doc;}
    public VerificationDocument[] getOther_certs() {return other_certs;}
    public VerificationDocument[] getWorking_visas() {return working_visas;}
    public VerificationDocument[] getWorking_contracts() {return working_contracts;}

    public String getVideo_url() {return video_url;}

    public void setPlace_of_birth(String place_of_birth) {
        this.place_of_birth = place_of_birth;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSpouse_name(String spouse_name) {
        this.spouse_name = spouse_name;
    }

    public void setSpouse_occupation(String spouse_occupation) {
        this.spouse_occupation = spouse_occupation;
    }

    public void setAges_of_daughter(String ages_of_daughter) {
        this.ages_of_daughter = ages_of_daughter;
    }

    public void setAges_of_son(String ages_of_son) {
        this.ages_of_son = ages_of_son;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public void setEx_countries(String ex_countries) {
        this.ex_countries = ex_countries;
    }

    public void setDest_countries(String dest_countries) {
        this.dest_countries = dest_countries;
    }

    public void setPassport_expiry_date(String passport_expiry_date) {
        this.passport_expiry_date = passport_expiry_date;
    }

    public void setEst_move_out_date(String est_move_out_date) {
        this.est_move_out_date = est_move_out_date;
    }

    public void setVisa_expiry_date(String visa_expiry_date) {
        this.visa_expiry_date = visa_expiry_date;
    }

    public void setA_price_currency(String a_price_currency) {
        this.a_price_currency = a_price_currency;
    }

    public void setA_service_content(String a_service_content) {
        this.a_service_content = a_service_content;
    }

    public void setA_service_remarks(String a_service_remarks) {
        this.a_service_remarks = a_service_remarks;
    }

    public void setA_question_answers(String a_question_answers) {
        this.a_question_answers = a_question_answers;
    }

    public void setA_height_cm(String a_height_cm) {
        this.a_height_cm = a_height_cm;
    }

    public void setA_weight_kg(String a_weight_kg) {
        this.a_weight_kg = a_weight_kg;
    }

    public void setA_chinese_zodiac(String a_chinese_zodiac) {
        this.a_chinese_zodiac = a_chinese_zodiac;
    }

    public void setA_horoscope(String a_horoscope) {
        this.a_horoscope = a_horoscope;
    }

    public void setNum_of_sons(int num_of_sons) {
        this.num_of_sons = num_of_sons;
    }

    public void setNum_of_daughters(int num_of_daughters) {
        this.num_of_daughters = num_of_daughters;
    }

    public void setA_service_price(int a_service_price) {
        this.a_service_price = a_service_price;
    }

    public void setYears_of_experience(int years_of_experience) {
        this.years_of_experience = years_of_experience;
    }

    public void setInserted_at(String inserted_at) {
        this.inserted_at = inserted_at;
    }

    /**
     * Stores the caller's array reference unchanged. Among the document fields this is the only
     * one with a setter in this class.
     */
    public void setOther_certs(VerificationDocument[] other_certs) {
        this.other_certs = other_certs;
    }


    /**
     * Gender codes for comparing with the gender field. Both are int, so compare them with a
     * null-checked gender value.
     */
    public static final int FEMALE = 1;
    public static final int MALE = 0;


}
