/*
 * Numeric helpers: inclusive random integers from one shared Random, plus decimal rounding and
 * truncation.
 */
package com.cymetro.wankasportwristlet.util;

import java.util.Random;

public class MathUtils {
	public static Random random = new Random();
	
	public static int randomInt(int min, int max) {
        // Both ends inclusive: (3, 5) draws nextInt(3), 0–2, giving 3–5.
        int d = max+1 - min;
        int n = random.nextInt(d);
        int m = n + min;
        return m;
    }
	
	public static double roundDouble(double x, int precise) {
		double rate = Math.pow(10, precise);
		return roundToLong(x * rate)/rate;
	}
	
	public static long roundToLong(double x) {
		// Rounds half away from zero: 2.5 gives 3, -2.5 gives -3.
		return (long)(x + (x > 0 ? 0.5 : -0.5));
	}
	
	public static int roundToInt(float x) {
		return (int)(x + (x > 0 ? 0.5 : -0.5));
	}
	
	public static double truncateDouble(double x, int precise) {
		double rate = Math.pow(10, precise);
		return (int)(x * rate)/rate;
	}
}
