/*
 * Holds one user's profile, tied to a login id and a member id: icon, birthday as text, height,
 * weight, gender code and signature, each read and written through plain accessors.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

public class UserProfile {
    private Long id;
    private String loginId;
    private Integer memberId;
    private String icon;
    private String birthday;
    private Float height;
    private Float weight;
    private Integer gender;
    private String signature;

    /**
     * Leaves every field null, so the boxed Float and Integer fields must be set before any caller
     * unboxes them.
     */
    public UserProfile() {
    }

    /**
     * Sets all nine fields, id included.
     */
    public UserProfile(Long id, String loginId, Integer memberId, String icon, String birthday, Float height, Float weight, Integer gender, String signature) {
        this.id = id;
        this.loginId = loginId;
        this.memberId = memberId;
        this.icon = icon;
        this.birthday = birthday;
        this.height = height;
        this.weight = weight;
        this.gender = gender;
        this.signature = signature;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public Integer getMemberId() {
        return memberId;
    }

    public void setMemberId(Integer memberId) {
        this.memberId = memberId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The birthday is kept as a String, so no date parsing or format check happens here.
     */
    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public Float getHeight() {
        return height;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public Float getWeight() {
        return weight;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }


}
