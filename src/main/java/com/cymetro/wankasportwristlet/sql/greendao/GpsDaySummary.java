/*
 * Daily GPS sport totals for one user and date, exposed through Record like DaySummary but
 * carrying only distance, calorie and sport duration. merge and add sum those three counters into
 * this object. copy and clone build a new object through duplicate. getValues reports calories as
 * the single value.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import com.cymetro.wankasportwristlet.activity.analysis.Record;

import java.util.Date;

public class GpsDaySummary implements Record {
    private Long id;
    private String userId;
    private Date date;
    private Integer distance;
    private Integer calorie;
    private Integer sportDuration;
    private Boolean needUpdateSport;

    /**
     * The cast means that merging a DaySummary, or any other Record type, into this object throws
     * ClassCastException.
     */
    @Override
    public void merge(Record record) {
        add((GpsDaySummary)record);
    }

    @Override
    public Record copy() {
        return duplicate();
    }

    @Override
    public Object clone() {
        return duplicate();
    }

    public GpsDaySummary() {
    }

    public GpsDaySummary(Long id, String userId, Date date, Integer distance, Integer calorie, Integer sportDuration, Boolean needUpdateSport) {
        this.id = id;
        this.userId = userId;
        this.date = date;
        this.distance = distance;
        this.calorie = calorie;
        this.sportDuration = sportDuration;
        this.needUpdateSport = needUpdateSport;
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

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Integer getCalorie() {
        return calorie;
    }

    public void setCalorie(Integer calorie) {
        this.calorie = calorie;
    }

    public Integer getSportDuration() {
        return sportDuration;
    }

    public void setSportDuration(Integer sportDuration) {
        this.sportDuration = sportDuration;
    }

    public Boolean getNeedUpdateSport() {
        return needUpdateSport;
    }

    public void setNeedUpdateSport(Boolean needUpdateSport) {
        this.needUpdateSport = needUpdateSport;
    }


    /**
     * One-element array holding only the unboxed calorie, so a null calorie throws
     * NullPointerException.
     */
    @Override
    public int[] getValues() {
        return new int[] {getCalorie()};
    }

    /**
     * Passes null as the id, so the copy has no id even when the source has one; the Date object
     * is shared, not copied.
     */
    public GpsDaySummary duplicate() {
        return new GpsDaySummary(null, userId, date, distance, calorie, sportDuration, needUpdateSport);
    }

    /**
     * Sums the three counters in place, and all six Integers must be non-null to unbox. userId,
     * date and needUpdateSport keep this object's values.
     */
    public void add(GpsDaySummary other) {
        distance += other.distance;
        calorie += other.calorie;
        sportDuration += other.sportDuration;
    }

    @Override
    public String toString() {
        return "GpsDaySummary{" +
                "id=" + id +
                ", userId='" + userId + '\'' +
                ", date=" + date +
                ", distance=" + distance +
                ", calorie=" + calorie +
                ", sportDuration=" + sportDuration +
                ", needUpdateSport=" + needUpdateSport +
                '}';
    }
}
