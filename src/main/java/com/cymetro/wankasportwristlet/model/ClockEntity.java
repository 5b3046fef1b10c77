/*
 * Holds one alarm clock: hour, minute, a per-day repeat flag array, an on/off state and a creation
 * time in milliseconds. fromJson builds an instance from a JSON object with numeric string keys.
 * For an alarm that is on but repeats on no day, fromJson recomputes the state through
 * computeSwitchState, so a one-shot alarm whose next firing after creation has already passed
 * comes out off. sortByTime orders a list by minute of the day through ClockEntityComparator.
 */
package com.cymetro.wankasportwristlet.model;

import android.util.Log;

import com.cymetro.wankasportwristlet.util.DateUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClockEntity implements Serializable {
    private int hour;
    private int minute;
    private boolean[] repeatStates;
    private int switchState;//是否开启
    private long createTime;


    /**
     * Sorts the given list in place by minute of day and returns that same list; clocks at the
     * same minute keep their relative order because Collections.sort is stable.
     */
    public static List<ClockEntity> sortByTime(List<ClockEntity> clocks) {
        // 排序
        Collections.sort(clocks, new ClockEntityComparator());
        return clocks;
    }

    @Override
    public String toString() {
        return "MyClockEntity{" +
                "hour=" + hour +
                ", min=" + minute +
                ", repeatStates=" + Arrays.toString(repeatStates) +
                ", switchState=" + switchState +
                ", createTime=" + createTime +
                '}';
    }


    /**
     * Minutes since midnight, used as the sort key, e.g. 7:30 gives 7*60+30 = 450.
     */
    public int getMinuteOfDay() {
        return hour * 60 + minute;
    }

    public ClockEntity(){

    }

    public ClockEntity(int hour, int min, boolean[] repeatStates, int switchState, long createTime) {
        this.hour = hour;
        this.minute = min;
        this.repeatStates = repeatStates;
        this.switchState = switchState;
        this.createTime = createTime;
    }

    /**
     * Returns null instead of throwing when a key is missing or has the wrong type, so callers
     * must check the result for null.
     */
    public static ClockEntity fromJson(JSONObject jsonObject) {
        ClockEntity clock = new ClockEntity();
        try {
            clock.setSwitchState(jsonObject.getInt("44"));
            clock.setHour(jsonObject.getInt("41"));
            clock.setMinute(jsonObject.getInt("42"));

            // Eight slots are allocated whatever the JSON array length; slots the array does not
            // fill stay false.
            boolean[] repeats = new boolean[8];
            JSONArray repeatArrayJson = jsonObject.getJSONArray("43");
            for (int i = 0;i<repeatArrayJson.length();i++) {
                repeats[i] = repeatArrayJson.getInt(i) != 0;
            }
            repeats[7] = false;//必须 设置为false
            clock.setRepeatStates(repeats);
            clock.setCreateTime(jsonObject.getLong("45"));
            // Only a switched-on alarm with no repeat day is re-evaluated; repeating alarms and
            // alarms that are off keep the stored state.
            if(clock.getSwitchState() == 1
                    && isNoRepeat(repeats)){
                clock.setSwitchState(computeSwitchState(clock.getCreateTime(),clock.getHour(),clock.getMinute()));
                Log.d("alex", "MyClockEntity.getSwitchState()" + clock.getSwitchState());
            }
            Log.d("alex", "MyClockEntity.getSwitchState()" + clock.getSwitchState());
        } catch (JSONException e) {
            clock = null;
            e.printStackTrace();
        }

        return clock;
    }


    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSwitchState() {
        return switchState;
    }

    public void setSwitchState(int switchState) {
        this.switchState = switchState;
    }

    public boolean[] getRepeatStates() {
        return repeatStates;
    }

    public void setRepeatStates(boolean[] repeatStates) {
        this.repeatStates = repeatStates;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Finds the first hour:min, with seconds zero, later than createTime, and returns 1 if that
     * moment is now or later, else 0. Example: created at 22:00 for an alarm at 07:00 gives 07:00
     * the next day; checked at 06:00 that day it returns 1, checked at 08:00 it returns 0.
     */
    public static int computeSwitchState(long createTime, int hour, int min) {
        int switchState = 0;
        Calendar cCalendar = Calendar.getInstance();
        cCalendar.setTimeInMillis(createTime);
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTimeInMillis(createTime);
        aCalendar.set(Calendar.HOUR_OF_DAY, hour);
        aCalendar.set(Calendar.MINUTE, min);
        aCalendar.set(Calendar.SECOND, 0);
        if (cCalendar.getTimeInMillis() >= aCalendar.getTimeInMillis()) {//如果创建时间大于闹钟时间，则将闹钟时间加一天 为第二天。反之，今天。
            // Calendar is lenient by default, so adding one to the day of month on a month's last
            // day rolls into the next month.
            aCalendar.set(Calendar.DAY_OF_MONTH, aCalendar.get(Calendar.DAY_OF_MONTH) + 1);
        }
        if (aCalendar.getTimeInMillis() >= DateUtils.now()) {
            switchState = 1;
        } else {
            switchState = 0;
        }
        Log.d("alex", "aCalendar.getTimeInMillis():" + aCalendar.getTimeInMillis());
        Log.d("alex", "TimeUtil.now():" + DateUtils.now());
        return switchState;
    }

    /**
     * Returns true when no element is true, and also for an empty array; the loop stops at the
     * first true.
     */
    public static boolean isNoRepeat(boolean[] repeats) {
        boolean bool = true;
        for (int j = 0; j < repeats.length; j++) {
            if (repeats[j]) {//有一个为true ，则为重复闹钟
                bool = false;
                break;
            } else {
                bool = true;
            }
        }
        return bool;
    }
}
