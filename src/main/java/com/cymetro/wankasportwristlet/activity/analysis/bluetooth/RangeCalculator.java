/*
 * Computes a two-element [low, high] range for the current member from a type code 0 to 5. Type 0
 * comes from height, type 1 rescales type 0 by an age- and gender-specific linear formula, and
 * types 2 to 5 pick fixed arrays from RangeTable by weight band, age band or gender alone. For
 * types 0 to 5 a gender other than 0 or 1 throws IllegalArgumentException; an unknown type returns
 * {0.0, 0.0}.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import com.cymetro.wankasportwristlet.sql.dao.MemberStore;

/**
 * 区间计算器
 * @param type 0建议安静区间，1建议高活动区间，2建议低活动区间，3建议低安静区间，4建议高安静区间, 5固定区间
 * @param age 用户年龄
 * @param gender 用户性别
 * @return 区间上下限值
 */
public class RangeCalculator {
	/**
	 * Types 2 to 5 return RangeTable's own arrays, not copies, so callers must not write into the
	 * result.
	 */
	public static double[] computeRange(int type, int age, int gender) {
		double[] range = new double[] { 0.0, 0.0 };
		switch (type) {
		case 0:
			// 建议安静区间
			range = computeAdjustedRange(age, gender);
			break;
		case 1:
			// 高活动区间
			range = scaleRange(null, age, gender);
			break;
		case 2:
			// 低活动区间
			range = selectRangeByLevel(age, gender);
			break;
		case 3:
			// 低安静区间
			range = selectLowRangeByAge(age, gender);
			break;
		case 4:
			// 高安静区间
			range = selectHighRangeByAge(age, gender);
			break;
		case 5:
			// 固定区间
			range = selectFixedRange(age, gender);
			break;
		default:
			break;
		}
		return range;
	}

	private static double[] scaleRange(double[] range, int age, int gender) {
		double[] newRange = { 0.0, 0.0 };
		double[] wrkdlRange = { 0.0, 0.0 };

		// A null range means scale the height-based type 0 range, which is how computeRange type 1
		// arrives here.
		if (range == null) {
			range = computeAdjustedRange(age, gender);
		}

		// Age bands are 30 or less, 31 to 60 and over 60; each bound is truncated to a whole
		// number but kept as double. Example: a man of 25 with [56.7, 69.3] gets 680 + 15.2 × 56.7
		// = 1541.84 → 1541 and 680 + 15.2 × 69.3 = 1733.36 → 1733.
		switch (gender) {
		case 0:
			// 男
			if (age <= 30) {
				// 0~30
				wrkdlRange[0] = (int) (680 + 15.2 * range[0]);
				wrkdlRange[1] = (int) (680 + 15.2 * range[1]);
				newRange = wrkdlRange;
			} else if (age > 30 && age <= 60) {
				// 30~60
				wrkdlRange[0] = (int) (830 + 11.5 * range[0]);
				wrkdlRange[1] = (int) (830 + 11.5 * range[1]);
				newRange = wrkdlRange;
			} else {
				// >60
				wrkdlRange[0] = (int) (490 + 13.4 * range[0]);
				wrkdlRange[1] = (int) (490 + 13.4 * range[1]);
				newRange = wrkdlRange;
			}
			break;
		case 1:
			// 女
			if (age <= 30) {
				// 0~30
				wrkdlRange[0] = (int) (450 + 14.6 * range[0]);
				wrkdlRange[1] = (int) (450 + 14.6 * range[1]);
				newRange = wrkdlRange;
			} else if (age > 30 && age <= 60) {
				// 30~60
				wrkdlRange[0] = (int) (830 + 8.6 * range[0]);
				wrkdlRange[1] = (int) (830 + 8.6 * range[1]);
				newRange = wrkdlRange;
			} else {
				// >60
				wrkdlRange[0] = (int) (600 + 10.4 * range[0]);
				wrkdlRange[1] = (int) (600 + 10.4 * range[1]);
				newRange = wrkdlRange;
			}
			break;
		default:
			throw new IllegalArgumentException("不法参数");
		}

		return newRange;
	}
	
	private static double[] selectRangeByLevel(final int age, final int gender) {
		double[] newRange = { 0.0, 0.0 };
		final double weight = MemberStore.getCurrentMember().getWeight();
		switch (gender) {
		// Only weight decides the band, not age. Men split at 60 and 75, women at 45 and 60, so a
		// 60 kg woman lands in levelOneMid while a 60 kg man lands in levelZeroLow.
		case 0:
			// 男
			if (weight <= 60) {
				newRange = RangeTable.levelZeroLow;
			} else if (60 < weight && weight <= 75) {
				newRange = RangeTable.levelZeroMid;
			} else if (weight > 75) {
				newRange = RangeTable.levelZeroHigh;
			}
			break;
		case 1:
			// 女
			if (weight <= 45) {
				newRange = RangeTable.levelOneLow;
			} else if (45 < weight && weight <= 60) {
				newRange = RangeTable.levelOneMid;
			} else if (weight > 60) {
				newRange = RangeTable.levelOneHigh;
			}
			break;
		default:
			throw new IllegalArgumentException("不法参数");
		}
		return newRange;
	}

	private static double[] computeAdjustedRange(final int age,
			final int gender) {
		double[] restingRange = { 0.0, 0.0 };
		final double height = MemberStore.getCurrentMember().getHeight();
		switch (gender) {
		// The centre value is widened by 10% each way: height 170 gives (170 − 80) × 0.7 = 63, so
		// [56.7, 69.3]; for women, height 160 gives (160 − 70) × 0.6 = 54, so [48.6, 59.4]. Age is
		// not used.
		case 0: {
			// 男
			double add0 = (height - 80) * 0.7;
			double down0 = add0 - add0 * 0.1;
			double up0 = add0 + add0 * 0.1;
			restingRange[0] = down0;
			restingRange[1] = up0;
			break;
		}
		case 1: {
			// 女
			double add1 = (height - 70) * 0.6;
			double down1 = add1 - add1 * 0.1;
			double up1 = add1 + add1 * 0.1;
			restingRange[0] = down1;
			restingRange[1] = up1;
			break;
		}
		default:
			throw new IllegalArgumentException("不法参数");
		}
		return restingRange;
	}

	private static double[] selectHighRangeByAge(final int age, final int gender) {
		double[] newRange = { 0.0, 0.0 };
		// Age bands are 17 or less, 18 to 30, 31 to 40, 41 to 60 and over 60, covering every int
		// age; men read group2 arrays, women group3, with women over 60 using extraRange52To58.
		switch (gender) {
		case 0:
			// 男
			if (17 >= age) {
				newRange = RangeTable.group2Age17OrLess;
			} else if (age > 17 && age <= 30) {
				newRange = RangeTable.group2Age18To30;
			} else if (age > 30 && age <= 40) {
				newRange = RangeTable.group2Age31To40;
			} else if (age > 40 && age <= 60) {
				newRange = RangeTable.group2Age41To60;
			} else if (age > 60) {
				newRange = RangeTable.group2AgeOver60;
			}
			break;
		case 1:
			// 女
			if (17 >= age) {
				newRange = RangeTable.group3Age17OrLess;
			} else if (age > 17 && age <= 30) {
				newRange = RangeTable.group3Age18To30;
			} else if (age > 30 && age <= 40) {
				newRange = RangeTable.group3Age31To40;
			} else if (age > 40 && age <= 60) {
				newRange = RangeTable.group3Age41To60;
			} else if (age > 60) {
				newRange = RangeTable.extraRange52To58;
			}
			break;
		default:
			throw new IllegalArgumentException("不法参数");
		}

		return newRange;
	}
	
	private static double[] selectFixedRange(final int age, final int gender) {
		final double[] newRange;
		switch (gender) {
		case 0:
			// 男
			newRange = RangeTable.fixedRangeOption0;
			break;
		case 1:
			// 女
			newRange = RangeTable.fixedRangeOption1;
			break;
		default:
			throw new IllegalArgumentException("不法参数");
		}
		return newRange;
	}
	
	private static double[] selectLowRangeByAge(final int age, final int gender) {
		double[] newRange = { 0.0, 0.0 };
		// Same age bands as the high range, reading group0 for men and group1 for women; a
		// 35-year-old woman gets {16.1, 23.4}.
		switch (gender) {
		case 0:
			// 男
			if (17 >= age) {
				newRange = RangeTable.group0Age17OrLess;
			} else if (age > 17 && age <= 30) {
				newRange = RangeTable.group0Age18To30;
			} else if (age > 30 && age <= 40) {
				newRange = RangeTable.group0Age31To40;
			} else if (age > 40 && age <= 60) {
				newRange = RangeTable.group0Age41To60;
			} else if (age > 60) {
				newRange = RangeTable.group0AgeOver60;
			}
			break;
		case 1:
			// 女
			if (17 >= age) {
				newRange = RangeTable.group1Age17OrLess;
			} else if (age > 17 && age <= 30) {
				newRange = RangeTable.group1Age18To30;
			} else if (age > 30 && age <= 40) {
				newRange = RangeTable.group1Age31To40;
			} else if (age > 40 && age <= 60) {
				newRange = RangeTable.group1Age41To60;
			} else if (age > 60) {
				newRange = RangeTable.group1AgeOver60;
			}
			break;
		default:
			throw new IllegalArgumentException("不法参数");
		}
		return newRange;
	}

	public static double[] computeScaledRange(double[] range, int age,
			int gender) {
		// Public entry for rescaling a caller-supplied range; passing null falls back to the
		// height-based range.
		return scaleRange(range, age, gender);
	}
}
