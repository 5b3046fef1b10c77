/*
 * Constant [low, high] pairs read by RangeCalculator by age band, weight band or gender, plus the
 * two base ranges that RangeClassifier flags 6 and 7 use directly. The fields are final but the
 * arrays are not, so a write to any element changes every later lookup.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

/**
 * 区间数据
 */
public class RangeTable {

 // 区间常量数据 性别：0男 1女
		
		// 低安静区间 常量数据 （性别，年龄区间）
	public static final double[] group0Age17OrLess= new double[] {12.1, 17 }; 
	/**
	 * group0 arrays serve men and group1 women in the low quiet selection.
	 */
	public static final double[] group1Age17OrLess = new double[] {15.1, 22 };
        
	public static final double[] group1Age18To30 =new double[] {15.5, 23 };
	public static final double[] group0Age18To30= new double[] { 12.5, 18 };    
        
	public static final double[] group1Age31To40 =new double[] {16.1, 23.4 };  
	public static final double[] group0Age31To40= new double[] {13.1, 18.4 };   
        
	public static final double[] group1Age41To60 = new double[] {16.5, 24 }; 
	public static final double[] group0Age41To60= new double[] { 13.5, 19 };    
        
	public static final double[] group1AgeOver60 =new double[] {17.1, 24.4 };  
	public static final double[] group0AgeOver60= new double[] { 14.1, 19.4 };  
        
	/**
	 * Besides flags 6 and 7, the upper ends 9 and 25 become AnalysisTask bounds 9000 and 25000.
	 */
	public static final double[] baseRangeLow = new double[] { 0.1, 9 };         // 基础区间(低)
	public static final double[] baseRangeHigh = new double[] { 18.5, 25 };     // 基础区间(高)
        
    /**
     * Option0 is returned for gender 0 and Option1 for gender 1 by the type 5 fixed range.
     */
    public static final double[] fixedRangeOption0 = new double[] { 0.1, 46.0 };
    public static final double[] fixedRangeOption1 = new double[] { 0.1, 44.0 };
	
		// 高安静区间 常量数据 （性别，年龄区间）
	public static final double[] group2Age17OrLess =  new double[] {57, 62 }; 
	/**
	 * group2 serves men and group3 women in the high quiet selection; women over 60 use
	 * extraRange52To58 instead of a group3 entry.
	 */
	public static final double[] group3Age17OrLess =  new double[] {54, 60 }; 
        
	public static final double[] group3Age18To30 = new double[] {53.5, 59.5 };
	public static final double[] group2Age18To30 = new double[] {56.5, 61.5 };
        
	public static final double[] group3Age31To40 = new double[] {53, 59 };      
	public static final double[] group2Age31To40 = new double[] {56, 61 };      
        
	public static final double[] group3Age41To60 = new double[] {52.5, 58.5 }; 
	public static final double[] group2Age41To60 = new double[] {55.5, 60.5 };   
	
	public static final double[] extraRange52To58 = new double[] {52, 58 };   
	public static final double[] group2AgeOver60 = new double[] {55, 60 };    
        
	public static final double[] extraRange14To25 = new double[] { 14, 25 };     //其他固定区间
	public static final double[] extraRange21To31 = new double[] { 21, 31 };
	public static final double[] extraRange75To80 = new double[] { 75, 80 };
	public static final double[] extraRange70To75 = new double[] { 70, 75 };
	public static final double[] extraRange65To70 = new double[] { 65, 70 };
        
		//中低活动区间数据
	public static final double[] levelOneLow = new double[] { 0.5, 3 };           //女，按体重分级
	/**
	 * Every lower end here is 0.5; only the upper end grows with the weight band.
	 */
	public static final double[] levelOneMid = new double[] { 0.5, 4.2 };
    public static final double[] levelOneHigh = new double[] { 0.5, 6.5 };
	public static final double[] levelZeroLow = new double[] { 0.5, 4.5 };           //男，按体重分级
	public static final double[] levelZeroMid = new double[] { 0.5, 6 };
    public static final double[] levelZeroHigh = new double[] { 0.5, 7.5 };
}
