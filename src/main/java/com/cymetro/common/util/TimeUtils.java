package com.cymetro.common.util;

/**
 * Time text helpers.
 */
public class TimeUtils {

    /** 7 gives "07", 12 gives "12". */
    public static String padTwoDigits(int value) {
        return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
    }
}
