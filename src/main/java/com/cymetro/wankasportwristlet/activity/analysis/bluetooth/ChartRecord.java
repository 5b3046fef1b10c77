/*
 * Holds one body-composition reading and exposes it through the Record interface: weight, fat,
 * wet, skeleton, muscle, entrails fat, calorie and BMI, plus a type and a millisecond time.
 * DayCountDao and MonthCountDao read its getters to sum readings into day and month averages.
 * getValues hands the eight measures to charts as scaled integers. copy and clone both go through
 * copyRecord, which builds a new instance from every field.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import com.cymetro.wankasportwristlet.activity.analysis.Record;

import java.util.Date;

public class ChartRecord implements Record {
    private double weight;
    private double fat;
    private double wet;
    private double skeleton;
    private double muscle;
    private double entrailsFat;
    private double calorie;
    private double bmi;
    private long time;
    /**
     * A boxed Integer, so it stays null after the no-argument constructor, and copyRecord carries
     * that null into the copy.
     */
    private Integer type;

    public ChartRecord() {

    }

    public ChartRecord(Integer type, double weight, double fat, double wet, double skeleton, double muscle, double entrailsFat, double calorie, double bmi, long time) {
        this.type = type;
        this.weight = weight;
        this.fat = fat;
        this.wet = wet;
        this.skeleton = skeleton;
        this.muscle = muscle;
        this.entrailsFat = entrailsFat;
        this.calorie = calorie;
        this.bmi = bmi;
        this.time = time;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getFat() {
        return fat;
    }

    public void setFat(double fat) {
        this.fat = fat;
    }

    public double getWet() {
        return wet;
    }

    public void setWet(double wet) {
        this.wet = wet;
    }

    public double getSkeleton() {
        return skeleton;
    }

    public void setSkeleton(double skeleton) {
        this.skeleton = skeleton;
    }

    public double getMuscle() {
        return muscle;
    }

    public void setMuscle(double muscle) {
        this.muscle = muscle;
    }

    public double getEntrailsFat() {
        return entrailsFat;
    }

    public void setEntrailsFat(double entrailsFat) {
        this.entrailsFat = entrailsFat;
    }

    public double getCalorie() {
        return calorie;
    }

    public void setCalorie(double calorie) {
        this.calorie = calorie;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public Date getDate() {
        return null;
    }

    /**
     * Each measure is multiplied by 1000 and cast to int, which truncates toward zero: weight 72.5
     * gives 72500, and 0.0004 gives 0. The order here is weight, calorie, skeleton, fat, wet,
     * muscle, entrails fat, BMI. That matches rangeValue1 to rangeValue8 in the DAOs, so index i
     * lines up with rangeValue(i+1).
     */
    @Override
    public int[] getValues() {
        return new int[]{((int) (this.weight * 1000)),
                ((int) (this.calorie * 1000)),
                ((int) (this.skeleton * 1000)),
                ((int) (this.fat * 1000)),
                ((int) (this.wet * 1000)),
                ((int) (this.muscle * 1000)),
                ((int) (this.entrailsFat * 1000)),
                ((int) (this.bmi * 1000))};
    }

    public void assignFrom(ChartRecord other) {
    }

    @Override
    public void merge(Record other) {
        assignFrom((ChartRecord) other);
    }

    /**
     * Builds the copy through the full constructor, so any field added to the class must also be
     * passed here or copies will drop it.
     */
    public ChartRecord copyRecord() {
        return new ChartRecord(type, weight, fat, wet, skeleton, muscle, entrailsFat, calorie, bmi, time);
    }

    @Override
    public Record copy() {
        return copyRecord();
    }

    @Override
    public Object clone() {
        return copyRecord();
    }
}
