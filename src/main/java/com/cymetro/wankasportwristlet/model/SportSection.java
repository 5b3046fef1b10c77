/*
 * Plain data holder for one sport section. It stores user and sport IDs, start and end times as
 * strings, a type, a calorie count, an upload flag, and the fields data1, data2 and data3. Values
 * go in through the ten-argument constructor or the setters and come out through the getters, with
 * no validation or conversion. Times therefore keep whatever string format the caller supplies.
 */
package com.cymetro.wankasportwristlet.model;

import java.io.Serializable;

/**
 * 运动分段
 */
public class SportSection implements Serializable {
    private String userId;//用户ID
    private String sportId; //运动类型的ID
    private String startTime;//开始时间
    private String endTime;//结束时间
    private int type;//运动类型
    private int calorie;// 卡路里
    /**
     * An int whose values carry no meaning inside this class.
     */
    private int isUpload;
    private int data1;
    private int data2;
    private String data3;
    /**
     * Leaves the strings null and the ints 0, for callers that fill the fields through setters.
     */
    public SportSection() {

    }

    /**
     * Arguments map to fields in declaration order; null strings are stored as given.
     */
    public SportSection(String userId, String sportId, String startTime, String endTime, int type, int calorie, int isUpload, int data1, int data2, String data3) {
        this.userId = userId;
        this.sportId = sportId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type;
        this.calorie = calorie;
        this.isUpload = isUpload;
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSportId() {
        return sportId;
    }

    public void setSportId(String sportId) {
        this.sportId = sportId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getIsUpload() {
        return isUpload;
    }

    public void setIsUpload(int isUpload) {
        this.isUpload = isUpload;
    }

    public int getData1() {
        return data1;
    }

    public void setData1(int data1) {
        this.data1 = data1;
    }

    public int getData2() {
        return data2;
    }

    public void setData2(int data2) {
        this.data2 = data2;
    }

    public String getData3() {
        return data3;
    }

    public void setData3(String data3) {
        this.data3 = data3;
    }

    /**
     * String fields are printed in single quotes, so a null string appears as 'null'.
     */
    @Override
    public String toString() {
        return "SportSections{" +
                "userId='" + userId + '\'' +
                ", sportId='" + sportId + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", type=" + type +
                ", calorie=" + calorie +
                ", isUpload=" + isUpload +
                ", data1=" + data1 +
                ", data2=" + data2 +
                ", data3='" + data3 + '\'' +
                '}';
    }
}
