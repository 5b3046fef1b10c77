/*
 * Plain data holder for one member record: login and member identifiers, member type, family id,
 * creation time, nickname, a weight range and a flag for fetching history data. It has no
 * behaviour beyond its accessors and three constructors. The constructors differ in how
 * needObtainHistoryData starts out.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import java.util.Date;

public class GpsPoint {
    private Long id;
    private String loginId;
    private Integer memberType;
    private Integer memberId;
    private Integer familyId;
    private Date createTime;
    private String nickname;
    private Float weightH;//体重上限
    private Float weightL;//体重下限
    private Boolean needObtainHistoryData;//是否需要获取历史数据

    /**
     * Leaves every field null, the history flag included, so a caller that unboxes the flag must
     * set it first.
     */
    public GpsPoint() {
    }

    /**
     * Sets all ten fields from the arguments, so the history flag takes whatever value is passed,
     * null included.
     */
    public GpsPoint(Long id, String loginId, Integer memberType, Integer memberId, Integer familyId, Date createTime, String nickname, Float weightH, Float weightL, Boolean needObtainHistoryData) {
        this.id = id;
        this.loginId = loginId;
        this.memberType = memberType;
        this.memberId = memberId;
        this.familyId = familyId;
        this.createTime = createTime;
        this.nickname = nickname;
        this.weightH = weightH;
        this.weightL = weightL;
        this.needObtainHistoryData = needObtainHistoryData;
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


    public Integer getMemberType() {
        return memberType;
    }

    public void setMemberType(Integer memberType) {
        this.memberType = memberType;
    }

    public Integer getMemberId() {
        return memberId;
    }

    public void setMemberId(Integer memberId) {
        this.memberId = memberId;
    }

    public Integer getFamilyId() {
        return familyId;
    }

    public void setFamilyId(Integer familyId) {
        this.familyId = familyId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Float getWeightH() {
        return weightH;
    }

    public void setWeightH(Float weightH) {
        this.weightH = weightH;
    }

    public Float getWeightL() {
        return weightL;
    }

    public void setWeightL(Float weightL) {
        this.weightL = weightL;
    }

    /**
     * Returns the boxed flag, which is still null after the no-arg constructor unless a setter has
     * run.
     */
    public Boolean getNeedObtainHistoryData() {
        return needObtainHistoryData;
    }

    public void setNeedObtainHistoryData(Boolean needObtainHistoryData) {
        this.needObtainHistoryData = needObtainHistoryData;
    }

    /**
     * Same as the ten-argument constructor except that the history flag is fixed to true, so a
     * record built this way starts out wanting its history data fetched.
     */
    public GpsPoint(Long id, String loginId, Integer memberType, Integer memberId, Integer familyId, Date createTime, String nickname, Float weightH, Float weightL) {
        this.id = id;
        this.loginId = loginId;
        this.memberType = memberType;
        this.memberId = memberId;
        this.familyId = familyId;
        this.createTime = createTime;
        this.nickname = nickname;
        this.weightH = weightH;
        this.weightL = weightL;
        this.needObtainHistoryData = true;
    }
}
