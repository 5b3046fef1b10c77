package com.cymetro.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and Time format utils<br>
 * 常用的日期处理的方法封装
 */
public class DateUtils {

    /**
     * The English locale keeps month names and digits the same across device locales.
     */
    public static final Locale LOCALE = Locale.ENGLISH;

    /**
     * 获取当前时间
     *
     * @return new Date();
     */
    public static Date now() {
        return new Date();
    }

    /**
     * format date（yyyy-MM-dd)
     *
     * @param date date
     * @return pattern = yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        return formatDateWithPattern(date, "yyyy-MM-dd");
    }

    /**
     * parse date（pattern = yyyy-MM-dd)
     *
     * @param dateString date format string
     * @return parsed date, or null
     */
    public static Date parseDate(String dateString) {
        return parseDateWithPattern(dateString, "yyyy-MM-dd");
    }

    /**
     * format date with pattern (fallback = yyyy-MM-dd)
     *
     * @param date    date
     * @param pattern pattern
     * @return formatted date, "" for a null date
     */
    public static String formatDateWithPattern(Date date, String pattern) {
        String dateString = null;
        try {
            dateString = date == null ? "" : new SimpleDateFormat(pattern, LOCALE).format(date);
        } catch (Exception ex) {
            // Reached for a null or malformed pattern. The date is then formatted as yyyy-MM-dd. A
            // null date has already produced "".
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", LOCALE);
            try {
                dateString = formatter.format(date);
            } catch (Exception e) {
            }
        }
        return dateString;
    }

    /**
     * parse date（yyyy-MM-dd HH:mm:ss)
     *
     * @param dateString date format string
     * @return parsed date, or null
     */
    public static Date parseDateTime(String dateString) {
        return parseDateTimeWithPattern(dateString, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * format date with pattern (fallback = yyyy-MM-dd HH:mm:ss)
     *
     * @param date    date
     * @param pattern pattern
     * @return formatted date, "" for a null date
     */
    public static String formatDateTimeWithPattern(Date date, String pattern) {
        String dateString = "";
        try {
            dateString = date == null ? "" : new SimpleDateFormat(pattern, LOCALE).format(date);
        } catch (Exception ex) {
            // Reached for a null or malformed pattern. The date is then formatted with the full
            // date-time pattern.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LOCALE);
            try {
                dateString = formatter.format(date);
            } catch (Exception e) {
            }
        }
        return dateString;
    }

    /**
     * parse date with specified pattern (fallback = yyyy-MM-dd)
     *
     * @param dateString date format string
     * @param pattern    pattern
     * @return parsed date, or null
     */
    public static Date parseDateWithPattern(String dateString, String pattern) {
        Date value = null;
        // A null input, or text matching neither pattern, returns null. parse ignores trailing
        // text, so a date-time string read with yyyy-MM-dd gives that day's midnight.
        if (dateString != null) {
            try {
                value = new SimpleDateFormat(pattern, LOCALE).parse(dateString);
            } catch (Exception e) {
                // Fallback when the given pattern is invalid or does not match.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", LOCALE);
                try {
                    value = formatter.parse(dateString);
                } catch (Exception ex) {
                }
            }
        }
        return value;
    }

    /**
     * parse date with specified pattern (fallback = yyyy-MM-dd HH:mm:ss)
     *
     * @param dateString date format string
     * @param pattern    pattern
     * @return parsed date, or null
     */
    public static Date parseDateTimeWithPattern(String dateString, String pattern) {
        Date value = null;
        if (dateString != null) {
            try {
                value = new SimpleDateFormat(pattern, LOCALE).parse(dateString);
            } catch (Exception e) {
                // Fallback when the given pattern is invalid or does not match.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LOCALE);
                try {
                    value = formatter.parse(dateString);
                } catch (Exception ex) {
                }
            }
        }
        return value;
    }

    /**
     * format date with pattern (yyyy-MM-dd)
     *
     * @return format today (yyyy-MM-dd)
     */
    public static String today() {
        return formatDate(now());
    }

    /**
     * format date with pattern (yyyy-MM-dd HH:mm:ss.SSS)
     *
     * @return format now (yyyy-MM-dd HH:mm:ss.SSS)
     */
    public static String nowWithMillis() {
        return formatDateTimeWithPattern(now(), "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * date must not be null. Negative days go back, and month and year boundaries roll over.
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /**
     * Only ParseException is caught. A parse failure returns a Calendar still set to the current
     * time, not null.
     */
    public static Calendar parseCalendar(String dateString, String pattern) {
        Calendar calendar = null;
        try {
            calendar = Calendar.getInstance();
            Date date = new SimpleDateFormat(pattern, LOCALE).parse(dateString);
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * year counts from 2000 (year + 2000). month is 1-based (month - 1), so 1 becomes
     * Calendar.JANUARY.
     */
    public static Calendar makeCalendar(int year, int month, int day) {
        // Only the date fields are set. Hours, minutes, seconds and milliseconds keep the current
        // time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year + 2000);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar;
    }

    /**
     * Uses the same year and month offsets as makeCalendar. Milliseconds keep the current value.
     */
    public static Calendar makeCalendarWithTime(int year, int month, int day, int hourOfDay, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year + 2000);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar;
    }
}
