/*
 * Holds the start of one sleep segment in two forms: byte fields (year minus 2000, month 1-12,
 * day, hour, minute, second) and a "yyyy-MM-dd HH:mm:ss" timestamp string. It also carries the
 * sleep state, an upload flag and the day the segment is filed under. Instances come from a device
 * SleepState, from server JSON, or from the empty constructor plus setters. getDate, getCalendar
 * and getTimeSeconds read the string, while getTimeMillis, getEpochSeconds and sorting read the
 * byte fields, so setTimestamp updates both together.
 */
package com.cymetro.wankasportwristlet.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import com.cymetro.common.util.DateUtils;
import com.cymetro.wankasportwristlet.util.sleep.SleepState;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 睡眠时间段
 */
public class SleepInfo implements Serializable, Comparable {
    byte sleepType;
    byte isUpload;
    byte year;
    byte month;
    byte day;
    byte hour;
    byte minute;
    byte second;
    float rangeMin, rangeMax;
    String timestamp;
    byte flag;
    String dayString;

    @Override
    public int compareTo(Object another) {
        // Sorting orders segments by start time; anything other than a SleepInfo throws
        // ClassCastException.
        return this.differenceFrom((SleepInfo) another);
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    long updateTime;

    public String getDayString() {
        return dayString;
    }

    public void setDayString(String dayString) {
        this.dayString = dayString;
    }

    //从设备读取的数据
    public SleepInfo(SleepState sleepState, String dayString) {
        this.sleepType = sleepState.getState();
        Calendar calendar = sleepState.getStartCalendar();
        // Zeroes the seconds on the calendar object that getStartCalendar returns, so the byte
        // fields and the timestamp both hold a whole minute.
        calendar.set(Calendar.SECOND, 0);
        // The year is stored as an offset from 2000, so 2016 becomes 16. The month is shifted from
        // Calendar's 0-based value to 1-12.
        this.year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        this.month = (byte) (calendar.get(Calendar.MONTH) + 1);
        this.day = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        this.hour = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        this.minute = (byte) (calendar.get(Calendar.MINUTE));
        this.second = (byte) (calendar.get(Calendar.SECOND));
        this.dayString = dayString;
        this.timestamp = DateUtils.formatDateWithPattern(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    //创建空实例
    public SleepInfo() {

    }

    //读取服务器数据
    public SleepInfo(JSONObject sleep_json_data) throws JSONException {
        long startTimeMillis = com.cymetro.wankasportwristlet.util.DateUtils.parseMillis(sleep_json_data.getString("startTime"), "yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTimeMillis);
        Date startTime = new Date();
        // Integer division drops seconds and milliseconds: 12:34:56.789 becomes 12:34:00.000. This
        // truncated time feeds timestamp and dayString.
        startTime.setTime(startTimeMillis / 1000 / 60 * 1000 * 60);
        this.timestamp = DateUtils.formatDateWithPattern(startTime, "yyyy-MM-dd HH:mm:ss");
        this.dayString = DateUtils.formatDateWithPattern(startTime, "yyyy-MM-dd");
        // These fields come from the untruncated calendar, so second can be non-zero here even
        // though timestamp ends in :00.
        this.year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        this.month = (byte) (calendar.get(Calendar.MONTH) + 1);
        this.day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = (byte) (calendar.get(Calendar.MINUTE));
        this.second = (byte) calendar.get(Calendar.SECOND);

        // Reads keys startTime, type and uploadTime; org.json throws JSONException if any is
        // missing or of the wrong type.
        sleepType = (byte) sleep_json_data.getInt("type");

        // Segments read from the server are marked as already uploaded.
        this.isUpload = 1;
        this.updateTime = sleep_json_data.getLong("uploadTime");
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Derived from the timestamp string, not from the byte fields.
     */
    public Date getDate() {
        return DateUtils.parseDateWithPattern(this.timestamp, "yyyy-MM-dd HH:mm:ss");
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.getDate());
        return calendar;
    }

    public long getTimeSeconds() {
        return this.getDate().getTime() / 1000;
    }

    public void setTimestamp(String timestamp) {
        // Parses once and splits the result into the byte fields, so both forms describe the same
        // time.
        Calendar calendar = DateUtils.parseCalendar(timestamp, "yyyy-MM-dd HH:mm:ss");
        this.year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        this.month = (byte) (calendar.get(Calendar.MONTH) + 1);
        this.day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = (byte) (calendar.get(Calendar.MINUTE));
        this.second = (byte) calendar.get(Calendar.SECOND);
        this.timestamp = timestamp;
    }

    public byte getSleepType() {
        return sleepType;
    }

    public void setSleepType(byte sleepType) {
        this.sleepType = sleepType;
    }

    public byte getIsUpload() {
        return isUpload;
    }

    public void setIsUpload(byte isUpload) {
        this.isUpload = isUpload;
    }

    public void setRangeMin(float rangeMin) {
        this.rangeMin = rangeMin;
    }

    public void setRangeMax(float rangeMax) {
        this.rangeMax = rangeMax;
    }

    /**
     * Inclusive at both ends; until the bounds are set, only 0 is in range.
     */
    public boolean inRange(float x) {
        return x >= rangeMin && x <= rangeMax;
    }

    public long getTimeMillis() {
        Calendar c = Calendar.getInstance();
        // clear() resets every field, milliseconds included, so the result depends only on the
        // stored fields and the default time zone.
        c.clear();
        c.set(Calendar.YEAR, this.year + 2000);
        // Calendar months are 0-based, so stored month 3 is set as 2.
        c.set(Calendar.MONTH, this.month - 1);
        c.set(Calendar.DAY_OF_MONTH, this.day);
        c.set(Calendar.HOUR_OF_DAY, this.hour);
        c.set(Calendar.MINUTE, this.minute);
        c.set(Calendar.SECOND, this.second);
        return c.getTimeInMillis();
    }

    public long getEpochSeconds() {
        return getTimeMillis() / 1000;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public int differenceFrom(SleepInfo s2) {
        // Yields -1, 0 or 1; segments that start in the same second compare equal.
        return Long.compare(this.getTimeMillis(), s2.getTimeMillis());
    }

    @Override
    public String toString() {
        return "Sleep_Info_Struct{" +
                "sleep_type=" + sleepType +
                ", isUpload=" + isUpload +
                ", updateTime=" + updateTime +
                ", dayString='" + dayString + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }
}
