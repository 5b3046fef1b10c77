/*
 * Sleep-analysis parameters chosen by type. The constructor copies type 0–3 values from the static
 * per-type defaults and fixed constants into instance fields; the getters then derive integer
 * thresholds from epochLength, cycleLength and those weights. Changing a static default affects
 * only configs built afterwards.
 */
package com.cymetro.wankasportwristlet.util.sleep;

public class SleepConfig {
	/**
	 * Every constructor branch sets this shared static back to 6.
	 */
	static public int sleepTypeCount = 6;

	static public int defaultType = 1;
	
	static public double type0Ratio 		= 0.60;
	static public double type0Cap			= 5.0f;
	static public double type0Floor			= 0.5f;
	static public double type0Limit			= 8.0f;
	
	static public double type1Ratio 		= 0.60;
	static public double type1Cap			= 5.0f;
	static public double type1Floor			= 0.5f;
	static public double type1Limit			= 8.0f;

	static public double type2Ratio 		= 0.80;
	static public double type2Cap			= 2.5f;
	static public double type2Floor			= 0.65;
	static public double type2Limit			= 4.0f;

	static public double type3Ratio			= 0.80;
	static public double type3Cap			= 5.0f;
	static public double type3Floor			= 0.5f;
	static public double type3Limit			= 8.0f;
	
	/**
	 * Instance defaults survive only when the type is outside 0–3; those configs also keep every
	 * int field at 0, so all derived thresholds come out 0.
	 */
	private double 		ratio 		= 0.60;
	private double 		cap			= 5.0f;
	private double 		floor		= 0.5f;
	private double 		limit		= 8.0f;
	private double		awakeWeight	= 0.7;
	private double		bedFactor	= 2.0f;
	private double		cycleWeight	= 0.9;
	private double		restRatio	= 0.6;
	
	private int		firstThreshold	= 1500;
	private int		secondThreshold	= 2000;
	private int		thirdThreshold	= 2000;
	private int		fourthThreshold	= 2500;
	
	private int	type;
	private int napDuration;   
	private int napFlag;          
	private int napWindow;       
	private int cycleLength;      
	private int epochLength;      
	private int levelCount; 
	
	public SleepConfig()
	{
	}

	/**
	 * Any type other than 0–3 sets nothing and behaves like the no-arg constructor.
	 */
	public SleepConfig(int type)
	{
		if (type == 0)
		{
			this.type		= type;
			this.napDuration= 10;
			this.napFlag	= 1;
			this.napWindow	= 25;
			this.cycleLength= 14;
			this.epochLength= 5;
			this.levelCount	= 1;

			this.ratio 		= type0Ratio;
			this.cap		= type0Cap;
			this.floor			= type0Floor;
			this.limit		= type0Limit;
			this.awakeWeight	= 0.8;
			this.bedFactor		= 2.0f;
			this.cycleWeight	= 0.85;
			this.restRatio	= 0.5f;
			sleepTypeCount = 6;
		}
		else if (type == 1)
		{
			this.type		= type;
			this.napDuration= 15;
			this.napFlag	= 1;
			this.napWindow	= 35;
			this.cycleLength= 14;
			this.epochLength= 5;
			this.levelCount	= 2;

			this.ratio 		= type1Ratio;
			this.cap		= type1Cap;
			this.floor			= type1Floor;
			this.limit		= type1Limit;
			this.awakeWeight	= 0.8;
			this.bedFactor		= 2.0f;
			this.cycleWeight	= 0.85;
			this.restRatio	= 0.5f;
			sleepTypeCount = 6;
		}
		else if (type == 2)
		{
			this.type		= type;
			this.napDuration= 15;
			this.napFlag	= 1;
			this.napWindow	= 35;
			this.cycleLength= 14;
			this.epochLength= 5;
			this.levelCount	= 2;

			this.ratio 		= type2Ratio;
			this.cap		= type2Cap;
			this.floor			= type2Floor;
			this.limit		= type2Limit;
			this.awakeWeight	= 0.8;
			this.bedFactor		= 1.5f;
			this.cycleWeight	= 0.85;
			this.restRatio	= 0.5f;
			sleepTypeCount = 6;
		}
		else if (type == 3)
		{
			this.type		= type;
			this.napDuration= 50;
			this.napFlag	= 0;
			this.napWindow	= 50;
			this.cycleLength= 14;
			this.epochLength= 5;
			this.levelCount	= 3;

			this.ratio 		= type3Ratio;
			this.cap		= type3Cap;
			this.floor			= type3Floor;
			this.limit		= type3Limit;
			this.awakeWeight	= 0.8;
			this.bedFactor		= 2.0f;
			this.cycleWeight	= 0.85;
			this.restRatio	= 0.5f;
			sleepTypeCount = 6;
		}
		
	}

	public int getLightThreshold()
	{

		// Integer division runs before the weight: type 1 gives 5*60/15 = 20, then 20*0.8 = 16;
		// the +1 keeps a zero cycleLength from dividing by zero.
		return (int)(getEpochLength()*60/(getCycleLength()+1)*awakeWeight);

	}
	public int getDeepThreshold()
	{
		// Type 1 gives 5*2.0 = 10; type 2 gives 5*1.5 = 7.5, cut to 7.
		return (int)(getEpochLength()*bedFactor);

	}
	public int getMaxWakeTime()
	{
		// Same base as getLightThreshold: 20*0.85 = 17 for types 0–3.
		return (int)(getEpochLength()*60/(getCycleLength()+1)*cycleWeight);

	}
	public int getRemThreshold()
	{
		// 5*0.5 = 2.5, truncated to 2 for types 0–3.
		return (int)(getEpochLength()*restRatio);

	}

	public int getCycleLength() {
		return cycleLength;
	}

	public int getEpochLength() {
		return epochLength;
	}
}
