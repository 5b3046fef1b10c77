/*
 * Holds one GPS sample as nullable boxed fields, so every column may be empty. GpsPointDao fills
 * it through the full constructor when reading a row, and through the setters when refreshing one.
 * When binding, the DAO reads it back through the getters. The altitude field is exposed as
 * getHeight and setHeight, which the DAO maps to the ALTITUDE column.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import java.util.Date;

/**
 * One GPS sample of a sport (table GPS_POINT). Points taken while no sport runs carry the sport id
 * "".
 */
public class GpsPoint2 {
    /**
     * Null until the row is inserted; the DAO then sets it to the assigned rowid.
     */
    private Long id;
    private String sportId;
    private Integer route;//第几段轨迹
    private Double latitude;//纬度
    private Double longitude;//经度
    private Double altitude;//海拔
    private Double speed;
    private Date time;

    /**
     * The argument order matches the column order GpsPointDao reads, so a new field must be added
     * in both places at the same position.
     */
    public GpsPoint2(Long id, String sportId, Integer route, Double latitude, Double longitude, Double altitude, Double speed, Date time) {
        this.id = id;
        this.sportId = sportId;
        this.route = route;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSportId() {
        return sportId;
    }

    public void setSportId(String sportId) {
        this.sportId = sportId;
    }

    public Integer getRoute() {
        return route;
    }

    public void setRoute(Integer route) {
        this.route = route;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /** The altitude, in metres. */
    public Double getHeight() {
        return altitude;
    }

    public void setHeight(Double altitude) {
        this.altitude = altitude;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
