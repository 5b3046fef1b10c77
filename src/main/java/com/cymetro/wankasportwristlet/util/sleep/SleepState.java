/*
 * One sleep-stage segment: a one-bit state flag, how long it lasted, and when it began. getState
 * turns the flags 0x01–0x10 into indexes 0–4, and setStartSec keeps a formatted copy of the start
 * time for toString.
 */
package com.cymetro.wankasportwristlet.util.sleep;

import android.util.Log;

import com.cymetro.common.util.DateUtils;

import java.util.Calendar;

public class SleepState {
    /**
     * Each state is one bit, so getState matches single-flag values only.
     */
    public static byte STATE_AWAKE = 0x01;
    public static byte STATE_LIGHT = 0x02;
    public static byte STATE_DEEP  = 0x04;
    public static byte STATE_REM  =  0x08;
    public static byte STATE_NAP  =  0x10;
    
	private int sleepState;
	private long stateKeepSec;
	private long startTime;
	private long startSec;
	private String startSecStr;
	
	
	public Calendar getStartCalendar()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startSec);
		return cal;
	}

    public byte getState() {
        byte state = 0;
        // Only the low byte is compared; unknown or combined values such as 0x03 match nothing and
        // return 0, the same as awake.
        int value = sleepState & 0xff;

        if (value == STATE_AWAKE) {
            state = 0x00;
        } else if (value == STATE_LIGHT) {
            state = 0x01;
        } else if (value == STATE_DEEP) {
            state = 0x02;
        } else if (value == STATE_REM) {
            state = 0x03;
        } else if (value == STATE_NAP) {
            state = 0x04;
        }

        return state;
    }

    public int getSleepState() {
		return sleepState;
	}
	public void setSleepState(int sleepState) {
		this.sleepState = sleepState;
	}
	public long getStateKeepSec() {
		return stateKeepSec;
	}
	public void setStateKeepSec(long stateKeepSec) {
		this.stateKeepSec = stateKeepSec;
	}
	public long getStartSec() {
		return startSec;
	}
	/**
	 * Treats startSec as epoch milliseconds and formats it as yyyy-MM-dd HH:mm:ss in the default
	 * time zone.
	 */
	public void setStartSec(long startSec) {
        if (startSec == 1422801918000L)
        {
            Log.d("d","jj");
        }
		this.startSec = startSec;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startSec);
		startSecStr = DateUtils.formatDateWithPattern(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
	}
	@Override
	public String toString() {
		return "CESleepStateStruct [sleepState=" + sleepState
				+ ", stateKeepSec=" + stateKeepSec + ", startTime=" + startTime
				+ ", startSec=" + startSec + ", startSecStr=" + startSecStr
				+ "]";
	}
	
	
}
