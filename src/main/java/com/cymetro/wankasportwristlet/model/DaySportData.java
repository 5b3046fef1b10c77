/*
 * Holds one day's activity summary, built either from a list of SportRecord entries or as an empty
 * shell for a given date. The list constructor takes the start and end times from the first and
 * last records, sums the steps, and takes distance and calories from the last record. It may also
 * report a finished goal over XMPP. The three date bytes drive equality, hashing and sorting
 * against other SortableItem types, and they feed the time strings used by toSportRecord.
 */
package com.cymetro.wankasportwristlet.model;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.PointsIQ;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.SportUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/** 
 * 一天的运动数据
 */
public class DaySportData extends SortableItem implements Serializable {

	private byte 			startHour;			//开始小时时间
	private byte			startMin;			//开始分钟时间
	private byte			endHour;			//结束小时时间
	private byte			endMin;				//结束分钟时间
	private int 			totalSteps;			//总步数
	private int 			totalDistance;		//总距离
	private int 			totalCalories;		//总卡路里
	private byte yearSub2k;
	private byte month;
	private byte day;

	private ArrayList<SportRecord> allSportInfoList = new ArrayList<SportRecord>();	//运动记录列表
	/**
	 * Only the date-only constructor creates this set; the list constructor leaves it null.
	 */
	private HashSet<String> 		blockFlagSet;		//块标志集合

	public DaySportData(ArrayList<SportRecord> infoList)
	{
		totalSteps = 0;
		// 所有的距离和卡路里竟然不是每次累加, 只要拿最后一条记录
		totalDistance = 0;
		totalCalories = 0;
		// Today's date is only a fallback, because the loop below overwrites it with each record's
		// date, so the last record's date is the one kept.
		byte[] currDate = SportUtils.getDateBytes();
		yearSub2k = currDate[0];
		month = currDate[1];
		day = currDate[2];
		// An empty list throws IndexOutOfBoundsException here, so callers must pass at least one
		// record.
		SportRecord lastInfo = infoList.get(infoList.size()-1);
		totalDistance = lastInfo.getDistance();
		totalCalories = lastInfo.getCalories();
		for(int i=0;i<infoList.size();i++){
			// 第一个时间
			if(i==0){
				setStartHour(infoList.get(i).getHour());
				setStartMin(infoList.get(i).getMinute());
			}
			yearSub2k = infoList.get(i).getYear();
			month = infoList.get(i).getMonth();
			day = infoList.get(i).getDay();
			totalSteps += infoList.get(i).getSteps();
			allSportInfoList.add(infoList.get(i));
			if(i == infoList.size()-1){
				// 最后一条数据
				setTotalSteps(totalSteps);
				setTotalDistance(totalDistance);
				setTotalCalories(totalCalories);
				setEndHour(infoList.get(i).getHour());
				setEndMin(infoList.get(i).getMinute());
			}
		}
		try{
			// Compares against the static defaultSportGoal rather than a per-user goal, and the
			// AppSettings flag also gates the report. Any exception, including one from sending
			// the packet, is printed and swallowed, so construction still completes.
			if(isToday() && totalSteps >= UserInfo.defaultSportGoal  && AppSettings.getInstance().isGpsGoalNotFinishedToday()){
				XmppManager.getInstance().sendPacket(new PointsIQ("goalFinish"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public DaySportData(byte yearSub2k, byte month, byte day) {
		this.yearSub2k = yearSub2k;
		this.month = month;
		this.day = day;
		allSportInfoList = new ArrayList<SportRecord>();
		setBlockFlagSet(new HashSet<String>());
	}

	public byte getStartHour() {
		return startHour;
	}
	public void setStartHour(byte startHour) {
		this.startHour = startHour;
	}
	public byte getStartMin() {
		return startMin;
	}
	public void setStartMin(byte startMin) {
		this.startMin = startMin;
	}
	public byte getEndHour() {
		return endHour;
	}
	public void setEndHour(byte endHour) {
		this.endHour = endHour;
	}
	public byte getEndMin() {
		return endMin;
	}
	public void setEndMin(byte endMin) {
		this.endMin = endMin;
	}
	public int getTotalSteps() {
		return totalSteps;
	}
	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}
	public int getTotalDistance() {
		return totalDistance;
	}
	public void setTotalDistance(int totalDistance) {
		this.totalDistance = totalDistance;
	}
	public int getTotalCalories() {
		return totalCalories;
	}
	public void setTotalCalories(int totalCalories) {
		this.totalCalories = totalCalories;
	}

	public ArrayList<SportRecord> getSportInfoList(){
		return allSportInfoList;
	}

	public void setBlockFlagSet(HashSet<String> blockFlagSet) {
		this.blockFlagSet = blockFlagSet;
	}

	@Override
	public String toString() {
		return "ADaySportData [yearSub2k=" + yearSub2k + ", month=" + month
				+ ", day=" + day + ", startHour=" + startHour + ", startMin="
				+ startMin + ", endHour=" + endHour + ", endMin=" + endMin
				+ ", totalSteps=" + totalSteps + ", totalDistance="
				+ totalDistance + ", totalCalories=" + totalCalories
				+ ", allSportInfoList=" + allSportInfoList + ", blockFlagSet="
				+ blockFlagSet + "]";
	}

	@Override
	protected Calendar getCalendar() {
		Calendar c = Calendar.getInstance();
		// Only the date fields are set, so hour, minute and second keep the current clock time.
		// Calendar months start at zero, so a stored month of 3 becomes MONTH 2.
		c.set(Calendar.YEAR,yearSub2k + 2000);
		c.set(Calendar.MONTH,month - 1);
		c.set(Calendar.DAY_OF_MONTH,day);
		return c;
	}

	@Override
	public int compareByDate(SortableItem another) {
		// On the same date a SleepRecord ranks first: returning 1 places this day after it in an
		// ascending sort.
		if(getCalendar().compareTo(another.getCalendar()) == 0 && another instanceof SleepRecord){
			return 1;
		}
		// The arguments are reversed to give newest-first order: if another is later, the result
		// is positive and this item sorts after it.
		return another.getCalendar().compareTo(getCalendar());
	}

	@Override
	public int compareTo(Object another) {
		SortableItem sortableItem = (SortableItem) another;
		return compareByDate(sortableItem);
	}

	@Override
	public int hashCode() {
		// Hashes only the three date bytes, matching equals, so one DaySportData per date works as
		// a set element or map key.
		final int prime = 31;
		int result = 1;
		result = prime * result + day;
		result = prime * result + month;
		result = prime * result + yearSub2k;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DaySportData other = (DaySportData) obj;
		if (day != other.day)
			return false;
		if (month != other.month)
			return false;
		if (yearSub2k != other.yearSub2k)
			return false;
		return true;
	}

	public boolean isToday(){
		byte[] todays = SportUtils.getDateBytes();
		// Relies on getDateBytes giving the year offset, month and day at indexes 0, 1 and 2, the
		// same layout the list constructor reads.
		return yearSub2k == todays[0] && month== todays[1] && day == todays[2];
	}

	/**
	 * 累加所有记录的持续分钟数
	 * @return
	 */
	public int calculateSteps()
	{
		int allSteps = 0;
		for(int i=0;i<allSportInfoList.size();i++){
			// Sums getSustainMins() of every stored record; an empty list yields 0.
			allSteps += allSportInfoList.get(i).getSustainMins();
		}
		return allSteps;
	}

	public String getStartTime(){
		Calendar c = Calendar.getInstance();
		// Seconds and milliseconds are zeroed, so the string depends only on the stored date and
		// start time.
		c.set(yearSub2k + 2000,month - 1,day,startHour,startMin,00);
		c.set(Calendar.MILLISECOND,00);
		return DateUtils.formatDateTime(c.getTimeInMillis());
	}
	public String getEndTime(){
		Calendar c = Calendar.getInstance();
		c.set(yearSub2k + 2000,month - 1,day,endHour,endMin,00);
		c.set(Calendar.MILLISECOND,00);
		return DateUtils.formatDateTime(c.getTimeInMillis());
	}

	public SportSection toSportRecord()
	{
		// Combines the start and end strings with total calories and distance; the remaining
		// arguments are fixed literals passed as they stand.
		return new SportSection(App.getLoginUserId(),"",getStartTime(),getEndTime(),4,getTotalCalories(),1,getTotalDistance(),0,"");
	}

}
