/*
 * Static helpers for chart text and calendar arithmetic. They provide unit labels by code, number
 * formatting with a chosen count of decimals, and the day count of a timestamp's month. They also
 * give the month distance between two timestamps, which MonthCountDao uses to fill missing months.
 */
package com.cymetro.wankasportwristlet.activity.analysis.bluetooth;

import com.cymetro.wankasportwristlet.util.WeightFormatter;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChartUtils {
    
    /**
     * Codes: 0 gives WeightFormatter's weight unit, 1 is percent, 2 is kcal and 3 has no unit; any
     * other code throws IllegalArgumentException.
     */
    public static String unitLabel(int unitType) {
        String unitString = "";
        switch (unitType) {
            case 0:
                unitString = WeightFormatter.getUnitLabel();
                break;
            case 1:
                unitString = "%";
                break;
            case 2:
                unitString = "kcal";
                break;
            case 3:
                unitString = "";
                break;
            default:
                throw new IllegalArgumentException("unit is not a IllegalArgument");
        }
        return unitString;
    }

    /**
     * The '#' patterns drop trailing zeros and round half-even: formatValue(20.0, 1, "%") gives
     * "20%", and formatValue(23.456, 2, "%") gives "23.46%". Any other decimal count falls back to
     * the locale's default pattern.
     */
    public static String formatValue(double value, int decimalPlace, String unit) {
        DecimalFormat format;
        switch (decimalPlace) {
            case 0:
                format = new DecimalFormat("#");
                break;
            case 1:
                format = new DecimalFormat("#.#");
                break;
            case 2:
                format = new DecimalFormat("#.##");
                break;
            default:
                format = new DecimalFormat();
        }
        return format.format(value) + unit;
    }

    public static int daysInMonth(long date) {
        Calendar cale = Calendar.getInstance();
        cale.setTimeInMillis(date);
        return cale.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Counts calendar-month steps only and ignores the day of month. From November of one year to
     * February of the next gives 12*1 + 1 - 10 = 3, since Calendar.MONTH is zero-based.
     */
    public static int monthsBetween(long start, long end) {
        Calendar date1 = new GregorianCalendar();
        date1.setTimeInMillis(start);
        Calendar date2 = new GregorianCalendar();
        date2.setTimeInMillis(end);

        int difY = date2.get(Calendar.YEAR) - date1.get(Calendar.YEAR);

        return 12 * difY + date2.get(Calendar.MONTH) - date1.get(Calendar.MONTH);

    }
}
