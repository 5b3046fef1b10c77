/*
 * Picks a sleep evaluation text from three string arrays through nested ThresholdLookup tables.
 * sleepMin chooses the array, and a percentage derived from noDeepSleepMin and sleepMin chooses
 * the entry.
 */
package com.cymetro.wankasportwristlet.util;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

import java.util.Map;

public class SleepEvaluator {
	/**
	 * Returns planMin as a whole percentage of sleepMin, so 300 of 400 gives 75. Returns 0 when
	 * sleepMin is 0, which avoids a division by zero.
	 */
	private static int calcPercent(int sleepMin, int planMin, int a, int b, int c) {
		if (sleepMin == 0) {
			return 0;
		}
		return planMin * 100 / sleepMin;
	}

	public static String getSleepEvaluation(int sleepMin, int noDeepSleepMin,int wakeupMin, int turnOverCount, int aramCount) {
		String[] under=App.getInstance().getResources().getStringArray(R.array.less_sleep);
		String[] more=App.getInstance().getResources().getStringArray(R.array.ok_sleep);
		String[] full=App.getInstance().getResources().getStringArray(R.array.over_sleep);

		ThresholdLookup<Integer, String> sleepQuality =
				new ThresholdLookup<Integer, String>(
						new Integer[]{60, 75, 90},
						under);
		ThresholdLookup<Integer, String> sleepQuality1 =
				new ThresholdLookup<Integer, String>(
						new Integer[]{60, 75, 90},
						more);

		ThresholdLookup<Integer, String> sleepQuality2 =
				new ThresholdLookup<Integer, String>(
						new Integer[]{60, 75, 90},
						full);
		// The outer table is keyed by sleepMin against 7*60*60 and 9*60*60 and holds the less, ok
		// and over tables in that order. Each inner table splits the percentage at 60, 75 and 90.
		ThresholdLookup<Integer, ThresholdLookup<Integer, String>> allSleepQuality =
				new ThresholdLookup<Integer, ThresholdLookup<Integer, String>>(
						new Integer[]{
								7 * 60 * 60,
								9 * 60 * 60
						},
						new ThresholdLookup[]{
								sleepQuality,
								sleepQuality1,
								sleepQuality2
						}
				);
		// The map holds the single key 1, which is read straight back below.
		Map<Integer, ThresholdLookup<Integer, ThresholdLookup<Integer, String>>> sleepQualityMap =
				ThresholdLookup.toMap(
						new Integer[]{1},
						new ThresholdLookup[]{allSleepQuality}
				);

		ThresholdLookup<Integer, ThresholdLookup<Integer, String>> sq = sleepQualityMap.get(1);
		ThresholdLookup<Integer, String> s2 = sq.lookup(sleepMin);
		int percent = calcPercent(sleepMin, noDeepSleepMin, wakeupMin, turnOverCount, aramCount);
		String s = s2.lookup(percent);
		return s;
	}
 }
