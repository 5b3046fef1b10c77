/*
 * Holds one sport record at minute resolution. It keeps a type, a start time as byte fields (year
 * minus 2000) plus a "yyyy-MM-dd HH:mm:ss" string, and counts for steps, calories, distance and
 * sustained minutes. Records come from a 16-byte device block via fromBytes, from server JSON,
 * from explicit fields, or as a copy. The field and JSON constructors build the string from the
 * byte fields, while setTimestamp goes the other way. Ordering uses toMillis, which ignores
 * seconds.
 */
package com.cymetro.wankasportwristlet.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import com.cymetro.common.util.DateUtils;
import com.cymetro.wankasportwristlet.util.ByteUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SportRecord implements Serializable, Comparable {
    public static byte defaultType = 0x0;
    byte sportType, year, month, day, hour, minute, second;
    int steps, calories, distance, sustainMins, extra;
    byte isUpload;
    float rangeMin, rangeMax;
    String timestamp;
    private long uploadTime;

    @Override
    public int compareTo(Object another) {
        // Anything other than a SportRecord throws ClassCastException.
        return this.differenceFrom((SportRecord) another);
    }

    public long getUploadTime() {
        return uploadTime;
    }

    /**
     * Copies every field except timestamp and uploadTime, which keep their default values.
     */
    public SportRecord(SportRecord old) {
        this.sportType = old.getSportType();
        this.year = old.getYear();
        this.month = old.getMonth();
        this.day = old.getDay();
        this.hour = old.getHour();
        this.minute = old.getMinute();
        this.second = old.getSecond();
        this.isUpload = old.getIsUpload();
        this.rangeMin = old.getRangeMin();
        this.rangeMax = old.getRangeMax();
        this.steps = old.getSteps();
        this.calories = old.getCalories();
        this.distance = old.getDistance();
        this.sustainMins = old.getSustainMins();
        this.extra = old.getExtra();
    }


    public int getMinuteOfDay() {
        // Minutes since midnight: 13:45 gives 13 * 60 + 45 = 825.
        return hour * 60 + minute;
    }

    public SportRecord() {
    }

    public SportRecord(byte sportType, byte year, byte month, byte day, byte hour, byte minute, byte second, int steps, int calories, int distance, int sustainMins, int extra) {
        this.sportType = sportType;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.steps = steps;
        this.calories = calories;
        this.distance = distance;
        this.sustainMins = sustainMins;
        this.extra = extra;
        // The string is built from the byte fields just set, so the two agree.
        this.timestamp = DateUtils.formatDateWithPattern(DateUtils.makeCalendarWithTime(year, month, day, hour, minute, second).getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    public SportRecord(JSONObject json_record) throws JSONException {
        // Reads keys startTime, steps, calories, distance, uploadTime and sustain_mins; org.json
        // throws JSONException if any is missing or of the wrong type.
        long startTimeMillis = com.cymetro.wankasportwristlet.util.DateUtils.parseMillis(json_record.getString("startTime"), "yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTimeMillis);
        this.year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        this.month = (byte) (calendar.get(Calendar.MONTH) + 1);
        this.day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = (byte) (calendar.get(Calendar.MINUTE));
        // Seconds are forced to 0, so the timestamp built below always ends in :00.
        this.second = 0;
        // Server records are marked as already uploaded, and extra is fixed at 0.
        this.isUpload = 1;
        this.steps = json_record.getInt("steps");
        this.calories = json_record.getInt("calories");
        this.distance = json_record.getInt("distance");
        this.uploadTime = json_record.getLong("uploadTime");
        this.sustainMins = json_record.getInt("sustain_mins");
        this.extra = 0;
        this.timestamp = DateUtils.formatDateWithPattern(DateUtils.makeCalendarWithTime(year, month, day, hour, minute, second).getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    public void setTimestamp(String t) {
        // Parses once and splits the result into the byte fields, keeping them in step with the
        // string.
        Calendar calendar = DateUtils.parseCalendar(t, "yyyy-MM-dd HH:mm:ss");
        this.year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        this.month = (byte) (calendar.get(Calendar.MONTH) + 1);
        this.day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = (byte) (calendar.get(Calendar.MINUTE));
        this.second = (byte) calendar.get(Calendar.SECOND);
        timestamp = t;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Reads the string, so the result follows timestamp rather than the byte fields.
     */
    public Date getDate() {
        return DateUtils.parseDateWithPattern(this.timestamp, "yyyy-MM-dd HH:mm:ss");
    }

    public byte getSportType() {
        return sportType;
    }

    public void setSportType(byte sportType) {
        this.sportType = sportType;
    }

    public byte getYear() {
        return year;
    }

    public byte getMonth() {
        return month;
    }

    public byte getDay() {
        return day;
    }

    public byte getHour() {
        return hour;
    }

    public byte getMinute() {
        return minute;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getSustainMins() {
        return sustainMins;
    }

    public void setSustainMins(int sustainMins) {
        this.sustainMins = sustainMins;
    }

    public int getExtra() {
        return extra;
    }

    public byte getSecond() {
        return second;
    }


    public byte getIsUpload() {
        return isUpload;
    }

    public void setIsUpload(byte isUpload) {
        this.isUpload = isUpload;
    }

    public float getRangeMin() {
        return rangeMin;
    }

    public void setRangeMin(float rangeMin) {
        this.rangeMin = rangeMin;
    }

    public float getRangeMax() {
        return rangeMax;
    }

    public void setRangeMax(float rangeMax) {
        this.rangeMax = rangeMax;
    }

    public boolean inRange(float x) {
        // Inclusive at both ends; until the bounds are set, only 0 is in range.
        return x >= rangeMin && x <= rangeMax;
    }

    @Override
    public String toString() {

        return "sport_type=" + sportType
                + " " + year + "-" + month + "-" + day
                + " " + hour + ":" + minute
                + " 步数:******" + steps + "*****" + " calories=" + calories
                + "  distance=" + distance + " sustain_mins=" + sustainMins;
    }

    /**
     * Decodes one device block: bytes 0-3 hold the time, 4-7 steps, 8-11 distance, 12-13 calories
     * and 14-15 sustained minutes. Input shorter than 16 bytes makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    public static SportRecord fromBytes(byte[] bytes) {
        byte[] bytesDate = new byte[4];
        System.arraycopy(bytes, 0, bytesDate, 0, 4);
        Calendar calendar = com.cymetro.wankasportwristlet.util.DateUtils.parseDeviceTime(bytesDate);


        byte year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) (calendar.get(Calendar.MINUTE));

        // 2014年1月及以前的记录视为无效
        if (!(year < 14 || (year == 14 && month == 1))) {
            byte[] stepsBytes = new byte[4];
            System.arraycopy(bytes, 4, stepsBytes, 0, 4);
            int steps = DataBlockHead.bytesToInt(stepsBytes);

            byte[] distanceBytes = new byte[4];
            System.arraycopy(bytes, 8, distanceBytes, 0, 4);
            int distance = DataBlockHead.bytesToInt(distanceBytes);

            byte[] caloriesBytes = new byte[2];
            System.arraycopy(bytes, 12, caloriesBytes, 0, 2);

            // The stored calorie count is scaled by 100: a raw value of 3 gives 300.
            int calories = ByteUtils.readIntLE(caloriesBytes) * 100;

            byte[] subtainMinsBytes = new byte[2];
            System.arraycopy(bytes, 14, subtainMinsBytes, 0, 2);
            int sustainMins = ByteUtils.readIntLE(subtainMinsBytes);
            // Records read from the device always get type 0, second 0 and extra 0.
            return new SportRecord(
                    (byte) 0,
                    year, month, day, hour, minute, (byte) 0,
                    steps,
                    calories,
                    distance, sustainMins, 0
            );
        }
        // Rejected dates yield null, so callers must check the result before use.
        return null;
    }

    public long toMillis() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, and the second field is never set, so two
        // records in the same minute give the same value.
        c.clear();
        c.set(Calendar.YEAR, this.year + 2000);
        c.set(Calendar.MONTH, this.month - 1);
        c.set(Calendar.DAY_OF_MONTH, this.day);
        c.set(Calendar.HOUR_OF_DAY, this.hour);
        c.set(Calendar.MINUTE, this.minute);
        return c.getTimeInMillis();
    }

    /**
     * Compares the times in milliseconds, positive when this record is later.
     */
    public int differenceFrom(SportRecord s2) {
        // Yields -1, 0 or 1.
        return Long.compare(this.toMillis(), s2.toMillis());
    }

}
