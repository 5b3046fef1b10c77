/*
 * Turns a source's daily records into gap-free day, week and month lists, and supplies the date
 * arithmetic and label formatting the pages use. groupDataIntoPages fills missing days with blank
 * records from the source. It then groups days into weeks starting on Monday and into calendar
 * months by merging into copies, and passes the three lists to the pages' setItems. Subclasses
 * choose a granularity through countUnits, formatLabel and formatTitle.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 日期的分割合并，以及日期的繁琐功能
 */
public abstract class DateHelper {
    //统计每日，每周，每月的功能
    public static <T extends Record<T>> void groupDataIntoPages(AnalysisPage<T> days,
                                                                AnalysisPage<T> weeks, AnalysisPage<T> months, Record.RecordSource<T> dataSource) {
        long start = System.currentTimeMillis();

        List<T> dayRecords = dataSource.getRecords();
        // An empty source still yields one blank record for today, so the day, week and month
        // lists each get at least one item.
        if (dayRecords.size() == 0) {
            //如果没有数据返回当天的
            dayRecords.add(dataSource.createRecord(DateUtils.today()));
        }

        List<T> weekRecords = new ArrayList<>();
        List<T> monthRecords = new ArrayList<>();
        //对查询到的数据日/周/月分类进行显示
        T week = null;
        T month = null;
        long lastTime = 0;
        LogHelper.pp("读取到的数据：", dayRecords.toString());
        for (int i = 0; i < dayRecords.size(); i++) {
            T curr = dayRecords.get(i);
            long currentTime = curr.getDate().getTime();
            //相差的天数
            long dayNum = (currentTime - lastTime) / (24 * 3600 * 1000);
            if (lastTime == 0 || dayNum <= 1) {
                // After the last record, blank days are added up to today. The loop bound reads
                // the list size on each pass, so those added days are then visited and grouped as
                // well.
                if (i == dayRecords.size() - 1) {
                    //如果是最后一条，
                    Calendar calendar = Calendar.getInstance();
                    //将时分秒，毫秒域清零
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    long nextTime = calendar.getTimeInMillis();
                    //置入后面所有不存在的天
                    fillMissingDays(currentTime, nextTime, i + 1, dayRecords, dataSource);
                }
            } else {
                //修正数据的游标
                i -= fillMissingDays(lastTime, currentTime, i, dayRecords, dataSource) + 1;
                continue;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            int day2 = calendar.get(Calendar.DAY_OF_WEEK);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            // DAY_OF_WEEK 2 is Calendar.MONDAY, so the first record or any Monday starts a new
            // week. The group is a copy, so merging later days into it leaves the day records
            // unchanged.
            if (week != null && day2 != 2) {
                //周开始是2
                week.merge(curr);
            } else {
                //分割成功
                week = curr.copy();
                weekRecords.add(week);
            }

            if (month != null && dayOfMonth != 1) {
                //同属一个月
                month.merge(curr);
            } else {
                //分割成功
                month = curr.copy();
                monthRecords.add(month);
            }

            lastTime = currentTime;
        }

        days.setItems(dayRecords);
        weeks.setItems(weekRecords);
        months.setItems(monthRecords);


        LogHelper.pp("生成日/周/月数据耗时：", DateUtils.formatElapsed(start));
    }

    //返回值暂时无用
    private static <T extends Record<T>> int fillMissingDays(long startTime, long endTime, int cursorIndex, List<T> items, Record.RecordSource<T> dataSource) {
        Calendar startCal = DateUtils.calendarOf(startTime);
        // Days are created from the day before endTime back towards startTime, each inserted at
        // the same cursorIndex. Each new insert lands in front of the previous one, so the days
        // end up in ascending order; e.g. a start of day 1 and an end of day 4 insert day 3, then
        // day 2 before it.
        Calendar endCal = DateUtils.calendarOf(endTime - 1000 * 3600 * 24);
        while (endCal.compareTo(startCal) > 0) {
            T day = dataSource.createRecord(endCal.getTime());
            if (cursorIndex >= items.size()) {
                items.add(day);
            } else {
                items.add(cursorIndex, day);
            }
            //逐日向前
            endCal.add(Calendar.DAY_OF_YEAR, -1);
        }
        return 0;
    }

    public static String formatDateRange(Date date, String pattern) {
        long time = date.getTime();
        Calendar c = Calendar.getInstance();
        //back to the midnight.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        //backto the week begin (Monday)
        long todayWeekBegin = c.getTimeInMillis();
        c.set(Calendar.DAY_OF_WEEK, 2);
        todayWeekBegin = c.getTimeInMillis();
        //上一周的开始
        c.add(Calendar.WEEK_OF_MONTH, -1);
        long lastWeekBegin = c.getTimeInMillis();

        // A date from Monday to Saturday returns two lines: the date itself, and the Sunday
        // reached by moving one week ahead and setting DAY_OF_WEEK 1, which depends on the
        // calendar's first day of week. A Sunday returns the date alone.
        c.setTimeInMillis(time);
        //日期是星期一到星期六
        if (c.get(Calendar.DAY_OF_WEEK) >= Calendar.MONDAY
                && c.get(Calendar.DAY_OF_WEEK) <= Calendar.SATURDAY) {
            c.add(Calendar.WEEK_OF_YEAR, 1);
            c.set(Calendar.DAY_OF_WEEK, 1);
            return DateUtils.formatDate(time, pattern) + "\n" + DateUtils.formatDate(c.getTimeInMillis(), pattern);
        } else {
            return DateUtils.formatDate(time, pattern);
        }
    }

    public static String formatMonth(Date date) {
        String month;
        Calendar c = Calendar.getInstance();
        c.get(Calendar.MONTH);
        c.get(Calendar.YEAR);

        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int mon = c.get(Calendar.MONTH);
        // Only the month number is returned, padded to two digits. Calendar.MONTH counts from 0,
        // so March (2) gives "03" and November (10) gives "11".
        if ((mon + 1) < 10) {
            DecimalFormat format = new DecimalFormat("00");
            month = format.format(mon + 1);
        } else {
            month = (mon + 1) + "";
        }
        return month;
    }

    public static String formatDate(Date date, String template, boolean abbr) {
        long time = date.getTime();
        long diff = System.currentTimeMillis() - time;
        int days = (int) (diff / (3600 * 1000 * 24));
        Calendar.getInstance().setTimeInMillis(time);
        return DateUtils.formatDate(time, template);
    }

    public static int countWeeks(Date start, Date selectedDate) {
        // Each date moves back one day before snapping to DAY_OF_WEEK 1, so on a Sunday-first
        // calendar a Sunday is counted with the week of the Monday before it. The result is the
        // number of whole 7-day spans between the two snapped days.
        long startTime = start.getTime() - 24 * 3600 * 1000;
        long endTime = selectedDate.getTime() - 24 * 3600 * 1000;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(startTime);
        calendar.set(Calendar.DAY_OF_WEEK, 1);
        startTime = calendar.getTimeInMillis();
        calendar.setTimeInMillis(endTime);
        calendar.set(Calendar.DAY_OF_WEEK, 1);
        endTime = calendar.getTimeInMillis();
        return (int) ((endTime - startTime) / (24 * 3600 * 1000 * 7));
    }

    public static int countDays(Date start, Date selectedDate) {
        return (int) ((selectedDate.getTime() - start.getTime()) / (24 * 3600 * 1000));
    }

    public abstract int countUnits(Date start, Date selectedDate);

    public static int countMonths(Date start, Date selectedDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH);
        calendar.setTime(selectedDate);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH);
        // Counts calendar months and ignores the day, so November of one year to February of the
        // next gives 3.
        return (endMonth + endYear * 12) - (startMonth + startYear * 12);
    }

    public static boolean isBetween(Date date, Date start, Date end) {
        long time = date.getTime();
        return time >= start.getTime()
                && time <= end.getTime();
    }

    abstract public String formatLabel(Date date);

    abstract public String formatTitle(Date date);
}
