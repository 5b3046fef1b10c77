/*
 * Maps flags 0 to 7 to ranges and classifies a value against them. Flags 0 to 5 recompute a range
 * from the current member's age and gender through RangeCalculator on every call, and flags 6 and
 * 7 return the fixed base arrays. classifyValue then yields 0 below the low end, 1 within it
 * inclusive, or 2 above.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;

/**
 * 区间分类器
 * 根据不同用户数据获得解析区间及分类
 */
public class RangeClassifier {

	/**
	 * 建议安静区间
	 * @return double[] double[0]下限，double[1]上限
	 */
	public static double[] getRange0() {
		// Queries MemberStore on each call rather than caching, so the result follows whichever
		// member is current at that moment.
		FamilyMember member = MemberStore.getCurrentMember();
		return RangeCalculator.computeRange(0, member.
				getAge(), member.getGender());
	}

	/**
	 * 建议高活动区间
	 * @return double[] double[0]下限，double[1]上限
	 */
	public static double[] getRange1() {
		FamilyMember member = MemberStore.getCurrentMember();
		return RangeCalculator.computeRange(1, member.
				getAge(), member.getGender());
	}

	/**
	 * 建议低活动区间
	 * @return double[] double[0]下限，double[1]上限
	 */
	public static double[] getRange2() {
		FamilyMember member = MemberStore.getCurrentMember();
		return RangeCalculator.computeRange(2, member.
				getAge(), member.getGender());
	}

	/**
	 * 建议低安静区间
	 * @return double[] double[0]下限，double[1]上限
	 */
	public static double[] getRange3() {
		FamilyMember member = MemberStore.getCurrentMember();
		return RangeCalculator.computeRange(3, member.
				getAge(), member.getGender());
	}

	/**
	 * 建议高安静区间
	 * @return double[] double[0]下限，double[1]上限
	 */
	public static double[] getRange4() {
		FamilyMember member = MemberStore.getCurrentMember();
		return RangeCalculator.computeRange(4, member.
				getAge(), member.getGender());
	}

	/**
	 * 用户固定区间
	 * @return double[] double[0]下限，double[1]上限
	 */
	public static double[] getRange5() {
		FamilyMember member = MemberStore.getCurrentMember();
		return RangeCalculator.computeRange(5, member.
				getAge(), member.getGender());
	}

	/**
	 * 以200为基准值换算后区间的上限
	 */
	public static double getScaledUpperBound(int age, int gender) {
		// Passing {200, 200} runs a fixed 200 through the age and gender formula: a man of 25 gets
		// 680 + 15.2 × 200 = 3720.
		return RangeCalculator.computeScaledRange(new double[] { 200.0, 200.0 }, age, gender)[1];
	}

	/**
	 * 基础低区间
	 */
	public static double[] getBaseRangeLow() {
		// Returns the table's array itself, so callers must not modify it.
		return RangeTable.baseRangeLow;
	}
	
	/**
	 * 基础高区间
	 */
	public static double[] getBaseRangeHigh() {
		return RangeTable.baseRangeHigh;
	}

	public static int classifyByFlag(final int flag, final double value) {
		final int level;

		// Accepts 0 through 7; any other flag throws IllegalArgumentException. Example: flag 6
		// with value 9 is level 1, and 9.01 is level 2.
		switch (flag) {
		case 0:
			level = classifyValue(getRange0(), value);
			break;
		case 1:
			level = classifyValue(getRange1(), value);
			break;
		case 2:
			level = classifyValue(getRange2(), value);
			break;
		case 3:
			level = classifyValue(getRange3(), value);
			break;
		case 4:
			level = classifyValue(getRange4(), value);
			break;
		case 5:
			level = classifyValue(getRange5(), value);
			break;
		case 6:
			level = classifyValue(getBaseRangeLow(), value);
			break;
		case 7:
			level = classifyValue(getBaseRangeHigh(), value);
			break;
		default:
			throw new IllegalArgumentException("flag值只能是1~7");
		}
		return level;
	}

	public static double[] getRangeByFlag(final int flag) {
		// Same flag-to-range mapping as classifyByFlag, returning the range itself for callers
		// that need the bounds.
		double[] range;
		switch (flag) {
		case 0:
			range = getRange0();
			break;
		case 1:
			range = getRange1();
			break;
		case 2:
			range = getRange2();
			break;
		case 3:
			range = getRange3();
			break;
		case 4:
			range = getRange4();
			break;
		case 5:
			range = getRange5();
			break;
		case 6:
			range = getBaseRangeLow();
			break;
		case 7:
			range = getBaseRangeHigh();
			break;
		default:
			throw new IllegalArgumentException("flag值只能是1~7");
		}
		return range;
	}
	public static int classifyValue(double[] range, final double value) {
		int level;
		// Both ends count as inside. A NaN value fails every comparison and lands in level 2.
		if (value < range[0]) {
			level = 0;
		} else {
			if (value >= range[0] && value <= range[1]) {
				level = 1;
			} else {
				level = 2;
			}
		}
		return level;
	}
}
