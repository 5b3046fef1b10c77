/*
 * Holds one user's analysis sample for a device: a millisecond timestamp, eight range values and a
 * flag, exposed through the shared Record interface. getValues turns the eight doubles into ints
 * scaled by 1000, the same scale AnalysisTask applies to its upper bounds, and getDate wraps the
 * timestamp. copy, clone and copy2 all build a new instance through the full constructor, and the
 * Record-typed merge hands off to the AnalysisRecord overload.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import com.cymetro.wankasportwristlet.activity.analysis.Record;
import java.util.Date;

/**
 * 分析记录
 */
public class AnalysisRecord implements com.cymetro.wankasportwristlet.activity.analysis.Record {

	private Integer userId;       // 用户ID
	private long timestamp;       // 时间
	/**
	 * Read back by getValues in order one to eight, each becoming one slot of the scaled int
	 * array.
	 */
	private double rangeValue1;   // 区间值1
	private double rangeValue2;   // 区间值2
	private double rangeValue3;   // 区间值3
	private double rangeValue4;   // 区间值4
	private double rangeValue5;   // 区间值5
	private double rangeValue6;   // 区间值6
	private double rangeValue7;   // 区间值7
	private double rangeValue8;   // 区间值8
	private Integer flag;
	private Integer deviceId;     // 设备ID
	
	@Override
	public void merge(Record r) {
		// The cast throws ClassCastException when given any other Record type, so callers must
		// pass AnalysisRecord instances.
		merge((AnalysisRecord) r);
	}

	/**
	 * 只带标识与时间的新对象的初始化
	 * @param userId 用户ID
	 * @param deviceId 设备ID
	 * @param timestamp 时间
	 * @param flag
	 */
	public AnalysisRecord(Integer userId, Integer deviceId, long timestamp, Integer flag) {
		// Argument order here is user, device, time, flag, unlike the full constructor, which
		// takes device last; the eight range values stay at 0.0.
		super();
		this.userId = userId;
		this.timestamp = timestamp;
		this.flag = flag;
		this.deviceId = deviceId;
	}

	/**
	 * 带全部区间值的新对象的初始化
	 * @param userId
	 * @param timestamp
	 * @param rangeValue1
	 * @param rangeValue2
	 * @param rangeValue3
	 * @param rangeValue4
	 * @param rangeValue5
	 * @param rangeValue6
	 * @param rangeValue7
	 * @param rangeValue8
	 * @param flag
	 * @param deviceId
	 */
	public AnalysisRecord(Integer userId, long timestamp,
			double rangeValue1, double rangeValue2, double rangeValue3,
			double rangeValue4, double rangeValue5, double rangeValue6,
			double rangeValue7, double rangeValue8, Integer flag,
			Integer deviceId) {
		super();
		this.userId = userId;
		this.timestamp = timestamp;
		this.rangeValue1 = rangeValue1;
		this.rangeValue2 = rangeValue2;
		this.rangeValue3 = rangeValue3;
		this.rangeValue4 = rangeValue4;
		this.rangeValue5 = rangeValue5;
		this.rangeValue6 = rangeValue6;
		this.rangeValue7 = rangeValue7;
		this.rangeValue8 = rangeValue8;
		this.flag = flag;
		this.deviceId = deviceId;
	}
	
	public AnalysisRecord()
	{
	
	}
	
	public Integer getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}
	
	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public double getRangeValue1() {
		return rangeValue1;
	}

	public void setRangeValue1(double rangeValue1) {
		this.rangeValue1 = rangeValue1;
	}

	public double getRangeValue2() {
		return rangeValue2;
	}

	public void setRangeValue2(double rangeValue2) {
		this.rangeValue2 = rangeValue2;
	}

	public double getRangeValue3() {
		return rangeValue3;
	}

	public void setRangeValue3(double rangeValue3) {
		this.rangeValue3 = rangeValue3;
	}

	public double getRangeValue4() {
		return rangeValue4;
	}

	public void setRangeValue4(double rangeValue4) {
		this.rangeValue4 = rangeValue4;
	}

	public double getRangeValue5() {
		return rangeValue5;
	}

	public void setRangeValue5(double rangeValue5) {
		this.rangeValue5 = rangeValue5;
	}

	public double getRangeValue6() {
		return rangeValue6;
	}

	public void setRangeValue6(double rangeValue6) {
		this.rangeValue6 = rangeValue6;
	}

	public double getRangeValue7() {
		return rangeValue7;
	}

	public void setRangeValue7(double rangeValue7) {
		this.rangeValue7 = rangeValue7;
	}

	public double getRangeValue8() {
		return rangeValue8;
	}

	public void setRangeValue8(double rangeValue8) {
		this.rangeValue8 = rangeValue8;
	}

	public Integer getFlag() {
		return flag;
	}

	public void setFlag(Integer flag) {
		this.flag = flag;
	}
	
	@Override
	public Date getDate() {
		// java.util.Date reads the long as milliseconds since the epoch, so timestamp must be
		// stored in that unit.
		return new Date(timestamp);
	}

	/**
	 * 返回8个int值 分别是每个区间数值乘以1000后的结果
	 */
	@Override
	public int[] getValues() {
		// Each cast truncates toward zero rather than rounding: 12.3456 gives 12345, and 1.005
		// gives 1004 because its double product is 1004.9999999999999.
		int values[] = new int[8];
		values[0] = (int)(rangeValue1 * 1000);
		values[1] = (int)(rangeValue2 * 1000);
		values[2] = (int)(rangeValue3 * 1000);
		values[3] = (int)(rangeValue4 * 1000);
		values[4] = (int)(rangeValue5 * 1000);
		values[5] = (int)(rangeValue6 * 1000);
		values[6] = (int)(rangeValue7 * 1000);
		values[7] = (int)(rangeValue8 * 1000);
		return values;
	}
	
	@Override
	public Object clone() {
		// Does not call super.clone, so the class needs no Cloneable marker and never throws
		// CloneNotSupportedException.
		return copy2();
	}

	public AnalysisRecord copy2() {
		// Primitive fields are copied by value; userId, flag and deviceId are Integer references,
		// which are immutable, so sharing them does not let one copy change the other.
		AnalysisRecord r = new AnalysisRecord(userId, timestamp,
				rangeValue1, rangeValue2, rangeValue3,
				rangeValue4, rangeValue5, rangeValue6,
				rangeValue7, rangeValue8, flag,
				deviceId);
		return r;
	}
	@Override
	public Record copy() {
		return copy2();
	}

	public void merge(AnalysisRecord r) {
	}
	
}
