/*
 * Converts distances given in metres or kilometres into numbers and short text for the analysis
 * pages. The static helpers do fixed arithmetic: miles at a factor of 0.621, truncation, and
 * kilometre strings with two or one decimals. The one instance method is reached through a
 * singleton created on first use. It picks kilometres or miles from App.isImperialUnit() and
 * renders two decimals.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.App;

/**
 * 此类用来格式化距离
 */
public class DistanceFormatter {

    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile DistanceFormatter instance;

    public static DistanceFormatter getInstance() {
        if (instance == null) {
            synchronized (DistanceFormatter.class) {
                if (instance == null) {
                    instance = new DistanceFormatter();
                }
            }
        }
        return instance;
    }

    public static double toMiles(double kilometers) {
        return kilometers * 0.621;
    }

    /**
     * Cuts rather than rounds by scaling, casting to int and scaling back: 1.239 at scale 2 gives
     * 123.9, then 123, then 1.23. The cast drops toward zero, and the scaled value has to fit in
     * an int.
     */
    public static double truncate(double value, int scale) {
        double factor = Math.pow(10.0, scale);
        return (int) (value * factor) / factor;
    }

    /**
     * Two decimals by integer arithmetic, with no rounding: 1234 m gives 1 and 234/10 = 23, so
     * "1.23". 1050 m gives remainder 5, which is padded to "1.05".
     */
    public static String formatKm(int meters) {
        int kilometers = meters / 1000;
        int remainder = meters % 1000 / 10;
        if (remainder < 10) {
            return kilometers + ".0" + remainder;
        }
        return kilometers + "." + remainder;
    }

    /**
     * One decimal taken from the hundreds of metres: 1234 gives "1.2" and 1999 gives "1.9".
     */
    public static String formatKmOneDecimal(int meters) {
        int kilometers = meters / 1000;
        int remainder = meters % 1000 / 100;
        return kilometers + "." + remainder;
    }

    /**
     * With truncate set, 1.239 is cut to 1.23 before %.2f; without it, %.2f rounds to 1.24.
     * String.format uses the default locale, so the decimal separator follows that locale.
     */
    public String formatDistance(int meters, boolean truncate) {
        double distance;
        if (App.isImperialUnit()) {
            distance = toMilesRaw(meters);
        } else {
            distance = toKm(meters);
        }
        if (truncate) {
            distance = truncate(distance, 2);
        }
        return String.format("%.2f", distance);
    }

    private double toKm(int meters) {
        return meters / 1000.0;
    }

    public static double toMilesRaw(int meters) {
        return meters / 1000.0 * 0.621;
    }
}
