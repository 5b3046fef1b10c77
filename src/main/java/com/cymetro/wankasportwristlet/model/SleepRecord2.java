package com.cymetro.wankasportwristlet.model;

import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.Calendar;

/**
 * One raw sleep sample of the band (data type 6), one row of the sourcesleepdata table: the start
 * of a 5-minute epoch and the motion counters the band gathered over it.
 * Frame (16 bytes): [0..3] start time, uint32 LE local-clock seconds; [4..5] steps, uint16 LE;
 * then one byte each: walk count, longest walk (steps), slope count, largest slope, no-motion
 * count, X-axis-unchanged count, longest X-axis-unchanged run, X-axis average, device status,
 * reserved.
 * The sleep analysis also marks its own bits in the device status.
 */
public class SleepRecord2 {
    private String userId;
    private long timeMili;
    private String startSecs; // yyyy-MM-dd HH:mm:ss
    private int stepsTotalNum;
    private int walkTimes;
    private int walkOnceMaxSteps;
    private int slopeTotalNum;
    private int slopeOnceMaxNum;
    private int noMotionTotalNum;
    private int xAxisSameTotalNum;
    private int xAxisSameOnceMaxNum;
    private int xAxisSameAvgData;
    private int devStatus;
    private int reserveChars;

    public SleepRecord2() {
    }

    /**
     * Records dated before February 2014 are invalid and give null, as for sport records.
     */
    public static SleepRecord2 fromBytes(byte[] bytes) {
        byte[] timeBytes = new byte[4];
        System.arraycopy(bytes, 0, timeBytes, 0, 4);
        Calendar calendar = DateUtils.parseDeviceTime(timeBytes);
        int year = calendar.get(Calendar.YEAR);
        if (year < 2014 || (year == 2014 && calendar.get(Calendar.MONTH) == Calendar.JANUARY)) {
            return null;
        }
        SleepRecord2 record = new SleepRecord2();
        record.timeMili = calendar.getTimeInMillis();
        record.startSecs = DateUtils.formatDateTime(record.timeMili);
        record.stepsTotalNum = (bytes[4] & 0xff) | (bytes[5] & 0xff) << 8;
        record.walkTimes = bytes[6] & 0xff;
        record.walkOnceMaxSteps = bytes[7] & 0xff;
        record.slopeTotalNum = bytes[8] & 0xff;
        record.slopeOnceMaxNum = bytes[9] & 0xff;
        record.noMotionTotalNum = bytes[10] & 0xff;
        record.xAxisSameTotalNum = bytes[11] & 0xff;
        record.xAxisSameOnceMaxNum = bytes[12] & 0xff;
        record.xAxisSameAvgData = bytes[13] & 0xff;
        record.devStatus = bytes[14] & 0xff;
        record.reserveChars = bytes[15] & 0xff;
        return record;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getTimeMili() {
        return timeMili;
    }

    public void setTimeMili(long timeMili) {
        this.timeMili = timeMili;
    }

    public String getStartSecs() {
        return startSecs;
    }

    public void setStartSecs(String startSecs) {
        this.startSecs = startSecs;
    }

    public int getStepsTotalNum() {
        return stepsTotalNum;
    }

    public void setStepsTotalNum(int stepsTotalNum) {
        this.stepsTotalNum = stepsTotalNum;
    }

    public int getWalkTimes() {
        return walkTimes;
    }

    public void setWalkTimes(int walkTimes) {
        this.walkTimes = walkTimes;
    }

    public int getWalkOnceMaxSteps() {
        return walkOnceMaxSteps;
    }

    public void setWalkOnceMaxSteps(int walkOnceMaxSteps) {
        this.walkOnceMaxSteps = walkOnceMaxSteps;
    }

    public int getSlopeTotalNum() {
        return slopeTotalNum;
    }

    public void setSlopeTotalNum(int slopeTotalNum) {
        this.slopeTotalNum = slopeTotalNum;
    }

    public int getSlopeOnceMaxNum() {
        return slopeOnceMaxNum;
    }

    public void setSlopeOnceMaxNum(int slopeOnceMaxNum) {
        this.slopeOnceMaxNum = slopeOnceMaxNum;
    }

    public int getNoMotionTotalNum() {
        return noMotionTotalNum;
    }

    public void setNoMotionTotalNum(int noMotionTotalNum) {
        this.noMotionTotalNum = noMotionTotalNum;
    }

    public int getXAxisSameTotalNum() {
        return xAxisSameTotalNum;
    }

    public void setXAxisSameTotalNum(int xAxisSameTotalNum) {
        this.xAxisSameTotalNum = xAxisSameTotalNum;
    }

    public int getXAxisSameOnceMaxNum() {
        return xAxisSameOnceMaxNum;
    }

    public void setXAxisSameOnceMaxNum(int xAxisSameOnceMaxNum) {
        this.xAxisSameOnceMaxNum = xAxisSameOnceMaxNum;
    }

    public int getXAxisSameAvgData() {
        return xAxisSameAvgData;
    }

    public void setXAxisSameAvgData(int xAxisSameAvgData) {
        this.xAxisSameAvgData = xAxisSameAvgData;
    }

    public int getDevStatus() {
        return devStatus;
    }

    public void setDevStatus(int devStatus) {
        this.devStatus = devStatus;
    }

    public int getReserveChars() {
        return reserveChars;
    }

    public void setReserveChars(int reserveChars) {
        this.reserveChars = reserveChars;
    }

    public int getHour() {
        return DateUtils.calendarOf(timeMili).get(Calendar.HOUR_OF_DAY);
    }

    /**
     * One line for the debug list: start time, steps, then the motion counters.
     */
    public String getDisplayText() {
        return startSecs + "  steps " + stepsTotalNum + "  walks " + walkTimes + "/" + walkOnceMaxSteps
                + "  slope " + slopeTotalNum + "/" + slopeOnceMaxNum + "  still " + noMotionTotalNum
                + "  x " + xAxisSameTotalNum + "/" + xAxisSameOnceMaxNum + "/" + xAxisSameAvgData
                + "  status " + devStatus;
    }

    /**
     * The user id, the start time and the eleven counters in column order, comma-separated (the
     * line that the debug screen exports to sleep.txt and SleepDataImporter reads back).
     */
    @Override
    public String toString() {
        return userId + "," + startSecs + "," + stepsTotalNum + "," + walkTimes + "," + walkOnceMaxSteps + ","
                + slopeTotalNum + "," + slopeOnceMaxNum + "," + noMotionTotalNum + ","
                + xAxisSameTotalNum + "," + xAxisSameOnceMaxNum + "," + xAxisSameAvgData + ","
                + devStatus + "," + reserveChars;
    }
}
