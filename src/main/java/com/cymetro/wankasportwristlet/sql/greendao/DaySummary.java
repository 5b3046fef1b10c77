/*
 * Daily activity and sleep totals for one user and date, exposed to the analysis code through the
 * Record interface. merge and add fold another day's counters into this object. copy, clone and
 * duplicate build a new object with the same field values. getValues reports calories and total
 * sleep as the two values this Record carries. The numeric fields are boxed Integers, so every
 * path that does arithmetic on them needs them set first; the two Boolean flags are only stored
 * and returned here.
 */
package com.cymetro.wankasportwristlet.sql.greendao;

import com.cymetro.wankasportwristlet.activity.analysis.Record;

import java.util.Date;

public class DaySummary implements Record{
    private Long id;
    private String userId;
    private Date date;
    private Integer distance;
    private Integer calorie;
    private Integer sportDuration;
    private Integer sportTimes;
    private Integer sleepWakeupDuration;
    private Integer sleepShallowDuration;
    private Integer sleepDeepDuration;
    private Integer sleepWakeupTimes;
    private Boolean needUpdateSport;
    private Boolean needUpdateSleep;

    /**
     * Casts the argument, so merging a Record of any other class throws ClassCastException; the
     * summing itself is done by add.
     */
    @Override
    public void merge(Record record) {
        add((DaySummary)record);
    }

    /**
     * Both copy and clone delegate to duplicate, which keeps the id, unlike
     * GpsDaySummary.duplicate, which clears it.
     */
    @Override
    public Record copy() {
        return duplicate();
    }

    /**
     * Never calls super.clone, so the class needs no Cloneable declaration and
     * CloneNotSupportedException cannot arise.
     */
    @Override
    public Object clone() {
        return duplicate();
    }


    public DaySummary() {
    }

    /**
     * Sets every field, id included; duplicate builds its copy through this constructor.
     */
    public DaySummary(Long id, String userId, Date date, Integer distance, Integer calorie, Integer sportDuration, Integer sportTimes, Integer sleepWakeupDuration, Integer sleepShallowDuration, Integer sleepDeepDuration, Integer sleepWakeupTimes, Boolean needUpdateSport, Boolean needUpdateSleep) {
        this.id = id;
        this.userId = userId;
        this.date = date;
        this.distance = distance;
        this.calorie = calorie;
        this.sportDuration = sportDuration;
        this.sportTimes = sportTimes;
        this.sleepWakeupDuration = sleepWakeupDuration;
        this.sleepShallowDuration = sleepShallowDuration;
        this.sleepDeepDuration = sleepDeepDuration;
        this.sleepWakeupTimes = sleepWakeupTimes;
        this.needUpdateSport = needUpdateSport;
        this.needUpdateSleep = needUpdateSleep;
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

    public Integer getSportTimes() {
        return sportTimes;
    }

    public void setSportTimes(Integer sportTimes) {
        this.sportTimes = sportTimes;
    }

    public Integer getSleepWakeupDuration() {
        return sleepWakeupDuration;
    }

    public void setSleepWakeupDuration(Integer sleepWakeupDuration) {
        this.sleepWakeupDuration = sleepWakeupDuration;
    }

    public Integer getSleepShallowDuration() {
        return sleepShallowDuration;
    }

    public void setSleepShallowDuration(Integer sleepShallowDuration) {
        this.sleepShallowDuration = sleepShallowDuration;
    }

    public Integer getSleepDeepDuration() {
        return sleepDeepDuration;
    }

    public void setSleepDeepDuration(Integer sleepDeepDuration) {
        this.sleepDeepDuration = sleepDeepDuration;
    }

    public Integer getSleepWakeupTimes() {
        return sleepWakeupTimes;
    }

    public void setSleepWakeupTimes(Integer sleepWakeupTimes) {
        this.sleepWakeupTimes = sleepWakeupTimes;
    }

    public Boolean getNeedUpdateSport() {
        return needUpdateSport;
    }

    public void setNeedUpdateSport(Boolean needUpdateSport) {
        this.needUpdateSport = needUpdateSport;
    }

    public Boolean getNeedUpdateSleep() {
        return needUpdateSleep;
    }

    public void setNeedUpdateSleep(Boolean needUpdateSleep) {
        this.needUpdateSleep = needUpdateSleep;
    }

    /**
     * Calorie comes first and total sleep second; both are unboxed into the int array, so a null
     * calorie or a null sleep duration throws NullPointerException.
     */
    @Override
    public int[] getValues() {
        return new int[] {getCalorie(),getSleepTotal()};
    }

    /**
     * Sums deep, shallow and wake-up durations, e.g. 120 + 200 + 30 = 350; sleepWakeupTimes is a
     * count and is left out.
     */
    public int getSleepTotal() {
        return sleepDeepDuration + sleepShallowDuration + sleepWakeupDuration;
    }

    /**
     * Adds eight counters from other into this object in place and leaves other unchanged; id,
     * userId, date and both update flags keep this object's values. Each summed field must be
     * non-null on both objects, because unboxing a null Integer throws NullPointerException, and a
     * sum beyond Integer.MAX_VALUE wraps around.
     */
    public void add(DaySummary other) {
        distance += other.distance;
        calorie += other.calorie;
        sportDuration += other.sportDuration;
        sleepDeepDuration += other.sleepDeepDuration;
        sleepShallowDuration += other.sleepShallowDuration;
        sleepWakeupDuration += other.sleepWakeupDuration;
        sleepWakeupTimes += other.sleepWakeupTimes;
        sportTimes += other.sportTimes;
    }

    /**
     * Copies field by field, so the Date instance is shared: mutating the date obtained from the
     * copy changes the original's date too.
     */
    public DaySummary duplicate() {
        return new DaySummary(id, userId, date, distance, calorie, sportDuration, sportTimes, sleepWakeupDuration, sleepShallowDuration, sleepDeepDuration, sleepWakeupTimes, needUpdateSport, needUpdateSleep);
    }

    @Override
    public String toString() {
        return "DaySummary{" +
                "id=" + id +
                ", userId='" + userId + '\'' +
                ", date=" + date +
                ", distance=" + distance +
                ", calorie=" + calorie +
                ", sportDuration=" + sportDuration +
                ", sleepWakeupDuration=" + sleepWakeupDuration +
                ", sleepShallowDuration=" + sleepShallowDuration +
                ", sleepDeepDuration=" + sleepDeepDuration +
                ", sleepWakeupTimes=" + sleepWakeupTimes +
                ", needUpdateSport=" + needUpdateSport +
                ", needUpdateSleep=" + needUpdateSleep +
                '}';
    }
}
