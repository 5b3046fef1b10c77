package com.cymetro.wankasportwristlet.sql.greendao;

public class UserProfile {
    private Long id;
    private String userId;
    private Integer gender;
    private String nickname;
    private String avatar;
    private Float height;
    private Float weight;
    private Integer goalSteps;
    private String remark;

    public UserProfile() {
    }

    public UserProfile(Long id, String userId, Integer gender, String nickname, String avatar, Float height, Float weight, Integer goalSteps, String remark) {
        this.id = id;
        this.userId = userId;
        this.gender = gender;
        this.nickname = nickname;
        this.avatar = avatar;
        this.height = height;
        this.weight = weight;
        this.goalSteps = goalSteps;
        this.remark = remark;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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

    public Integer getGoalSteps() {
        return goalSteps;
    }

    public void setGoalSteps(Integer goalSteps) {
        this.goalSteps = goalSteps;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }


}
