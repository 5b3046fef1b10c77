/*
 * Formats, parses and normalises dates and times for display, using Calendar in the device's
 * default time zone. It also splits durations into units and decodes device timestamps. Formatting
 * and parsing both go through formatDate and parseDate, which build a new SimpleDateFormat on each
 * call. On a parse error, parseDate returns null, and callers that dereference the result then
 * throw NullPointerException. Month values in the int[] and makeDate helpers are zero-based
 * Calendar months. The duration text and the relative-time patterns come from app resources, which
 * are read through App.getInstance().
 */
package com.cymetro.wankasportwristlet.util;

import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.DataBlockHead;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static com.cymetro.common.util.DateUtils.LOCALE;

public class DateUtils {
    public static String formatNow() {
        return formatNow("yyyy-MM-dd HH:mm:ss");
    }

    public static String formatNow(String template) {
        return formatDate(new Date(), template);
    }

    /**
     * Returns midnight at the start of the current local day.
     */
    public static Date today() {
        return clearTimeAsDate(Calendar.getInstance());
    }

    /***
     * 按与当前时间的远近(同一天/昨天/同一周/同一年/更早)选择显示格式
     *
     * @param rawTime
     * @return
     */
    public static String formatRelative(long rawTime) {
        // Both calendars are created with the current time, and only raw is moved to rawTime, so
        // every comparison below is against the present moment.
        Calendar now = Calendar.getInstance();
        Calendar raw = Calendar.getInstance();
        raw.setTimeInMillis(rawTime);
        String relativeStr;
        if (raw.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            // Week numbers depend on the locale's first day of the week, so "same week" follows
            // that locale.
            if (raw.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)) {
                if (raw.get(Calendar.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)) {
                    String format = App.getInstance().getResources().getString(R.string.time_format);
                    relativeStr = formatDate(rawTime, format);
                } else {
                    // The yesterday check runs only inside the same-week branch. A yesterday that
                    // falls in the previous week goes to the time_format3 branch instead.
                    now.add(Calendar.DAY_OF_YEAR, -1);
                    if (raw.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                        relativeStr = App.getInstance().getString(R.string.zuotian)
                                + " "
                                + formatDate(rawTime, App.getInstance().getResources()
                                .getString(R.string.time_format));
                    } else {
                        String format2 = App.getInstance().getResources().getString(R.string.time_format2);
                        relativeStr = formatDate(rawTime, format2);
                    }
                }
            } else {
                String format3 = App.getInstance().getResources().getString(R.string.time_format3);
                relativeStr = formatDate(rawTime, format3);
            }
        } else {
            String format4 = App.getInstance().getResources().getString(R.string.time_format4);
            relativeStr = formatDate(rawTime, format4);
        }
        return relativeStr;
    }

    /**
     * 同一年用time_format3, 否则用time_format4显示日期
     *
     * @param rawTime
     * @return
     */
    public static String formatRelativeYear(long rawTime) {
        Calendar now = Calendar.getInstance();
        Calendar raw = Calendar.getInstance();
        raw.setTimeInMillis(rawTime);
        String relativeStr;// 时间
        if (raw.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            String format3 = App.getInstance().getResources().getString(R.string.time_format3);
            relativeStr = formatDate(rawTime, format3);
        } else {
            String format4 = App.getInstance().getResources().getString(R.string.time_format4);
            relativeStr = formatDate(rawTime, format4);
        }
        return relativeStr;
    }

    /**
     * If timeStr doesn't match fromTemplate, a null date is passed on to formatDate.
     */
    public static String convertFormat(String timeStr, String fromTemplate, String toTemplate) {
        Date date = parseDate(timeStr, fromTemplate);
        return formatDate(date, toTemplate);
    }

    /**
     * The string must be in "yyyy-MM-dd HH:mm:ss" form. The time of day is then cleared to
     * 00:00:00.000.
     */
    public static Date startOfDay(String str) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(parseDateTime(str));
        return clearTimeAsDate(cal);
    }

    public static Date startOfDay(long dateMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        return clearTimeAsDate(cal);
    }

    /**
     * Returns null when the text can't be parsed. The exception is only printed.
     */
    public static Date parseDate(String dateStr, String template) {
        SimpleDateFormat format = new SimpleDateFormat(template, LOCALE);
        Date date = null;
        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static Date parseDateTime(String s) {
        return parseDate(s, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * A string that doesn't parse makes getTime run on null, so this throws NullPointerException.
     * The same holds for the overload below.
     */
    public static long parseMillis(String dateStr, String template) {
        return parseDate(dateStr, template).getTime();
    }

    public static long parseMillis(String dateStr) {
        return parseDateTime(dateStr).getTime();
    }

    public static int[] parseYmd(String dateStr, String template) {
        return toYmd(DateUtils.parseDate(dateStr, template));
    }

    public static String formatDateTime(Date date) {
        return formatDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Logs the date and template at error level on every call. A new formatter per call means no
     * formatter instance is shared between threads.
     */
    public static String formatDate(Date date, String template) {
        Log.e("zwk_date", "-->" + date);
        Log.e("zwk_template", "-->" + template);
        return new SimpleDateFormat(template, LOCALE).format(date);
    }

    public static int[] toYmd(long timeInMillis) {
        Calendar cal = calendarOf(timeInMillis);
        return toYmd(cal);
    }

    public static int[] toYmd(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return toYmd(cal);
    }

    /**
     * Month is Calendar.MONTH, so January is 0.
     */
    private static int[] toYmd(Calendar cal) {
        return new int[]{cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)};
    }

    public static String formatDate(long timeInMillis, String template) {
        return formatDate(new Date(timeInMillis), template);
    }

    public static String formatDateTime(long timeInMillis) {
        return formatDateTime(new Date(timeInMillis));
    }

    public static Calendar calendarOf(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        return cal;
    }

    public static String formatDate(int year, int month, int day, String template) {
        return formatDate(makeDate(year, month, day), template);
    }

    /**
     * Changes the passed calendar in place and returns that same object.
     */
    public static Calendar clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static long startOfDayMillis(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        clearTime(cal);
        return cal.getTimeInMillis();
    }

    private static Date clearTimeAsDate(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Conversion factors between adjacent duration units: 1000 ms per second, 60 s per minute, 60
     * min per hour, 24 h per day.
     */
    private static int[] unitSizes = {1000, 60, 60, 24};
    /**
     * Loaded lazily from R.array.unit_strs on first use. Index i labels the unit that unitSizes[i]
     * converts from.
     */
    private static String[] unitStrings;

    /**
     * 分割秒为小时, 分钟, 秒
     *
     * @param seconds
     * @return {小时, 分钟, 秒}
     */
    public static int[] splitHms(int seconds) {
        // Example: 3725 seconds gives minute = 62 and so {1, 2, 5}. Negative input gives negative
        // parts.
        int[] arr = new int[3];
        int minute = seconds / 60;
        arr[2] = seconds % 60;
        arr[1] = minute % 60;
        arr[0] = minute / 60;
        return arr;
    }

    public static Date makeDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // The six-argument set leaves milliseconds unchanged, so they are cleared separately here.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(year, month, day, 0, 0, 0);
        return cal.getTime();
    }

    public static String formatElapsed(long begin) {
        return formatDuration(begin, System.currentTimeMillis(), 2);
    }

    /**
     * 生成带单位的时间差
     *
     * @param begin    开始时间
     * @param end      结束时间
     * @param maxUnits 最大单位下标, 0: 只显示毫秒, 1: 秒/毫秒, 2: 分钟/秒/毫秒, ...; 超出范围时按2处理
     * @return
     */
    public static String formatDuration(long begin, long end, int maxUnits) {
        if (unitStrings == null)
            unitStrings = App.getInstance().getResources().getStringArray(R.array.unit_strs);
        // Any maxUnits outside the resource array's index range is replaced by 2, which is
        // minutes.
        if (maxUnits > unitStrings.length - 1 || maxUnits < 0)
            maxUnits = 2;
        long duration = end - begin;
        return formatDurationUnits(duration, 0, maxUnits);
    }

    /**
     * At each level, the remainder of the current unit is printed after the text the recursion
     * builds for the higher units. At maxUnit, the rest is printed whole. Example: 125500 ms with
     * maxUnit 2 gives "2"+min, "5"+s, "500"+ms. A zero value yields "" above unit 0, so leading
     * empty units are dropped. A zero remainder in the middle still prints as "0".
     */
    private static String formatDurationUnits(long value, int unit, int maxUnit) {
        if (unitStrings == null)
            unitStrings = App.getInstance().getResources().getStringArray(R.array.unit_strs);
        if (value == 0)
            return unit == 0 ? "0" + unitStrings[0] : "";

        return unit < maxUnit
                ? formatDurationUnits(value / unitSizes[unit], unit + 1, maxUnit) + (value % unitSizes[unit]) + unitStrings[unit]
                : value + unitStrings[unit];
    }

    /**
     * 计算两个日期间的年份间隔(按月份计算)
     * paddingDate格式:yyyy-MM-dd
     *
     * @param paddingDate 起始日期
     * @return 返回paddingDate到当前时间的年数间隔
     */
    public static int yearsBetween(String paddingDate) {
        // Only years and months count, and the day of month is ignored. The +1 terms cancel out.
        int[] begin = DateUtils.parseYmd(paddingDate, "yyyy-MM-dd");
        int[] end = DateUtils.toYmd(Calendar.getInstance());
        // Example: start month index 5 and current month index 4 three years later gives (36 - 1)
        // / 12 = 2. The division truncates toward zero.
        return (end[0] * 12 + end[1] + 1 - (begin[0] * 12 + begin[1] + 1)) / 12;
    }

    /**
     * Returns today's date, shifted back the given number of years, as "yyyy-MM-dd".
     */
    public static String formatYearsAgo(int years) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        now.add(Calendar.YEAR, -years);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return formatDate(now.getTime(), "yyyy-MM-dd");
    }

    public static Date startOfMonth() {
        return startOfMonth(System.currentTimeMillis());
    }

    /**
     * Clears the time and sets the day to 1, which gives local midnight on the first day of the
     * month.
     */
    public static Date startOfMonth(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * byte转换成Calendar
     */
    public static Calendar parseDeviceTime(byte[] intbuff) {
        // The decoded value is treated as seconds of local wall-clock time.
        long time = DataBlockHead.bytesToInt(intbuff);
        long timeMillis = time * 1000;
        Calendar c = Calendar.getInstance();
        TimeZone zone = c.getTimeZone();
        // The zone offset is taken for the current instant, not for the decoded time.
        int offset = zone.getOffset(now());
        // Subtracting the offset turns local seconds into epoch millis. For example, with a +8 h
        // zone (28800000 ms), a value S becomes S*1000 - 28800000.
        c.setTimeInMillis(timeMillis - offset);
        return c;
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
