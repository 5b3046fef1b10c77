package com.cymetro.wankasportwristlet.sql.greendao;

import java.util.Date;

public class GpsPoint {
    private Long id;
    private String userId;
    private Integer type;
    private Integer value;
    private Integer extra;
    private Date recordTime;
    private String tag;
    private Float latitude;//纬度
    private Float longitude;//经度
    private Boolean valid;//数据是否是有效的

    public GpsPoint() {
    }

    public GpsPoint(Long id, String userId, Integer type, Integer value, Integer extra, Date recordTime, String tag, Float latitude, Float longitude, Boolean valid) {
        this.id = id;
        this.userId = userId;
        this.type = type;
        this.value = value;
        this.extra = extra;
        this.recordTime = recordTime;
        this.tag = tag;
        this.latitude = latitude;
        this.longitude = longitude;
        this.valid = valid;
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


    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Integer getExtra() {
        return extra;
    }

    public void setExtra(Integer extra) {
        this.extra = extra;
    }

    public Date getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(Date recordTime) {
        this.recordTime = recordTime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public GpsPoint(Long id, String userId, Integer type, Integer value, Integer extra, Date recordTime, String tag, Float latitude, Float longitude) {
        this.id = id;
        this.userId = userId;
        this.type = type;
        this.value = value;
        this.extra = extra;
        this.recordTime = recordTime;
        this.tag = tag;
        this.latitude = latitude;
        this.longitude = longitude;
        this.valid = true;
    }
}
