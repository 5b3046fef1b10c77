/*
 * Holds one nap or sleep segment: start and end times, positions in the raw data, per-stage minute
 * totals, and the ordered SleepState entries inside it. toString lists every field followed by
 * each state on its own line.
 */
package com.cymetro.wankasportwristlet.util.sleep;

import java.util.Calendar;
import java.util.List;

public class NapData {
	private int napStatus;
	private int napBeginFlag;
	private int napEndFlag;
	/**
	 * startSec and endSec hold epoch milliseconds despite the Sec suffix, as the calendar helpers
	 * read them.
	 */
	private long startSec;
	private long endSec;
	private int beginRawDataPos;
	private int endRawDataPos;
	private int sleepTotalMin;	
	private int sleepPrepareMin;
	private int sleepAwakeMin;
	private int sleepShallowMin;
	private int sleepDeepMin;
	private int arrayNum;
	private String startSecString;
	private String endSecString;
	/**
	 * Null until setSleepStates is called; addSleepState appends to whatever list was given.
	 */
	private List<SleepState> sleepStates;

	public Calendar getStartCalendar()
	{
		Calendar cal = Calendar.getInstance();
		// setTimeInMillis takes milliseconds, so a value stored in seconds would land in January
		// 1970.
		cal.setTimeInMillis(startSec);
		return cal;
	}
	public Calendar getEndCalendar()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(endSec);
		return cal;
	}
	/**
	 * Compares year, month and day in the default time zone: a 23:30 start ending at 00:15 the
	 * next day returns false.
	 */
	public boolean isSameDay()
	{
		Calendar startCalendar = getStartCalendar();
		Calendar endCalendar = getEndCalendar();
		
		return startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR) &&
			   startCalendar.get(Calendar.MONTH) == endCalendar.get(Calendar.MONTH) &&
			   startCalendar.get(Calendar.DAY_OF_MONTH) == endCalendar.get(Calendar.DAY_OF_MONTH);			   
	}

	public int getNapStatus() {
		return napStatus;
	}
	public int getNapBeginFlag() {
		return napBeginFlag;
	}
	public void setNapBeginFlag(int napBeginFlag) {
		this.napBeginFlag = napBeginFlag;
	}
	public void setNapEndFlag(int napEndFlag) {
		this.napEndFlag = napEndFlag;
	}
	public long getStartSec() {
		return startSec;
	}
	public void setStartSec(long startSec) {
		this.startSec = startSec;
	}
	public long getEndSec() {
		return endSec;
	}
	public void setEndSec(long endSec) {
		this.endSec = endSec;
	}
	public int getBeginRawDataPos() {
		return beginRawDataPos;
	}
	public void setBeginRawDataPos(int beginRawDataPos) {
		this.beginRawDataPos = beginRawDataPos;
	}
	public int getEndRawDataPos() {
		return endRawDataPos;
	}
	public void setEndRawDataPos(int endRawDataPos) {
		this.endRawDataPos = endRawDataPos;
	}
	public int getSleepTotalMin() {
		return sleepTotalMin;
	}
	public void setSleepTotalMin(int sleepTotalMin) {
		this.sleepTotalMin = sleepTotalMin;
	}
	public String getStartSecString() {
		return startSecString;
	}
	public void setStartSecString(String startSecString) {
		this.startSecString = startSecString;
	}
	public String getEndSecString() {
		return endSecString;
	}
	public void setEndSecString(String endSecString) {
		this.endSecString = endSecString;
	}

	public List<SleepState> getSleepStates() {
		return sleepStates;
	}
	public void setSleepStates(List<SleepState> sleepStates) {
		this.sleepStates = sleepStates;
	}
	/**
	 * Drops the state silently while no list is set, so setSleepStates with a mutable list must
	 * come first.
	 */
	public void addSleepState(SleepState sleepState)
	{
		if (sleepStates != null){
			sleepStates.add(sleepState);
		}
	}
	@Override
	public String toString() {
		return "CENapDataStruct [napStatus="
				+ napStatus
				+ ", napBeginFlag="
				+ napBeginFlag
				+ ", napEndFlag="
				+ napEndFlag
				+ ", startSec="
				+ startSec
				+ ", endSec="
				+ endSec
				+ ", beginRawDataPos="
				+ beginRawDataPos
				+ ",\r\n endRawDataPos="
				+ endRawDataPos
				+ ", sleepTotalMin="
				+ sleepTotalMin
				+ ", sleepPrepareMin="
				+ sleepPrepareMin
				+ ", sleepAwakeMin="
				+ sleepAwakeMin
				+ ", sleepShallowMin="
				+ sleepShallowMin
				+ ", sleepDeepMin="
				+ sleepDeepMin
				+ ", arrayNum="
				+ arrayNum
				+ ", startSecString="
				+ startSecString
				+ ", endSecString="
				+ endSecString
				+ ", pSleepStateArray="
				+ getSleepStatesString()
				+ "]";
	}
	/**
	 * Returns null without a list, so toString then prints "null"; otherwise a leading CRLF and
	 * one state per line.
	 */
	public String getSleepStatesString(){
		if (sleepStates == null)
			return null;
		
		String value = "\r\n";
		for (SleepState sleepState : sleepStates) {
			value += (sleepState.toString() + "\r\n");
		}
		return value;
	}
}
