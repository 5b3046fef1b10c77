/*
 * Checks, under Robolectric, how DateHelper turns stored day summaries into day, week and month
 * pages, how it counts the weeks and months between two dates, and how DistanceFormatter cuts
 * kilometre figures. The grouping test passes in a RecordSource that supplies two stored days and
 * makes an empty summary for each missing day. The test then checks the day count, the week and
 * month counts, the Monday starts and the distance totals.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import static org.junit.Assert.assertEquals;

import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.sql.dao.DaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.greendao.DaySummary;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the analysis screen cuts days into weeks and months, and how it writes its figures. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisRulesTest {

    @Before
    public void setUp() {
        Phone.newProcess();
    }

    /**
     * Steps back from DateUtils.today() by n days on DAY_OF_YEAR, which Calendar carries across
     * year ends; n = 0 gives today.
     */
    private static Date daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.today());
        c.add(Calendar.DAY_OF_YEAR, -n);
        return c.getTime();
    }

    private static Date date(String ymd) {
        return DateUtils.parseDate(ymd, "yyyy-MM-dd");
    }

    @Test
    public void storedDaysAreFilledUpToTodayAndSummedIntoMondayWeeksAndCalendarMonths() {
        final List<DaySummary> stored = new ArrayList<>();
        // Only two days are stored, 40 days back with distance 100 and 3 days back with distance
        // 200; every other day up to today must be created by the source.
        DaySummary early = DaySummaryHelper.newSummary(daysAgo(40));
        early.setDistance(100);
        DaySummary late = DaySummaryHelper.newSummary(daysAgo(3));
        late.setDistance(200);
        stored.add(early);
        stored.add(late);
        DaySportPage days = new DaySportPage();
        WeekSportSource weeks = new WeekSportSource();
        MonthSportPage months = new MonthSportPage();
        // The source returns the stored list, builds a fresh summary for any day it is asked to
        // fill, and has nothing to clear.
        DateHelper.groupDataIntoPages(days, weeks, months, new Record.RecordSource<DaySummary>() {
            public List<DaySummary> getRecords() { return stored; }
            public DaySummary createRecord(Date day) { return DaySummaryHelper.newSummary(day); }
            public void clear() { }
        });

        List<DaySummary> d = days.getItems();
        // 41 covers 40 days back through today inclusive: the 2 stored days plus 39 days made by
        // createRecord.
        assertEquals(41, d.size());
        for (int i = 0; i < d.size(); i++) {
            // Index i holds the day 40 - i days back, so the page runs oldest first and ends on
            // today.
            assertEquals(daysAgo(40 - i), d.get(i).getDate());
        }
        int mondays = 0;
        int firsts = 0;
        // The first day opens the first week and month whatever its weekday, so it is skipped here
        // and counted as the leading 1 below; each later Monday starts a week and each later 1st
        // starts a month.
        for (DaySummary day : d.subList(1, d.size())) {
            Calendar c = DateUtils.calendarOf(day.getDate().getTime());
            mondays += c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 1 : 0;
            firsts += c.get(Calendar.DAY_OF_MONTH) == 1 ? 1 : 0;
        }
        assertEquals(1 + mondays, weeks.getItems().size());
        assertEquals(1 + firsts, months.getItems().size());
        for (DaySummary w : weeks.getItems().subList(1, weeks.getItems().size())) {
            assertEquals(Calendar.MONDAY, DateUtils.calendarOf(w.getDate().getTime()).get(Calendar.DAY_OF_WEEK));
        }
        // 100 + 200: the weeks and the months together hold exactly the two stored distances.
        assertEquals(300, sumDistance(weeks.getItems()));
        assertEquals(300, sumDistance(months.getItems()));
        assertEquals(Integer.valueOf(100), d.get(0).getDistance()); // the weeks added into copies
    }

    @Test
    public void weeksStartOnMondayAndMonthsIgnoreTheDay() {
        // 11 March 2024 is a Monday and 17 March a Sunday, so no week boundary lies between them;
        // Sunday 17 to Monday 18 crosses one.
        assertEquals(0, DateHelper.countWeeks(date("2024-03-11"), date("2024-03-17"))); // Monday..Sunday
        assertEquals(1, DateHelper.countWeeks(date("2024-03-17"), date("2024-03-18")));
        // Months count calendar-month changes only: 31 Dec to 1 Jan is 1, while 1 Jan to 31 Jan is
        // 0.
        assertEquals(1, DateHelper.countMonths(date("2023-12-31"), date("2024-01-01")));
        assertEquals(0, DateHelper.countMonths(date("2024-01-01"), date("2024-01-31")));
    }

    @Test
    public void figuresAreCutNotRounded() {
        // 1050 m gives 1.05 and 999 m gives 0.99 rather than 1.00, so any digits past the second
        // decimal are dropped.
        assertEquals("1.05", DistanceFormatter.formatKm(1050));
        assertEquals("0.99", DistanceFormatter.formatKm(999));
        assertEquals("1.2", DistanceFormatter.formatKmOneDecimal(1290));
        // The expected text comes from String.format, so the decimal separator follows the default
        // locale; true cuts 1999 to 1.99, false gives 2.00.
        assertEquals(String.format("%.2f", 1.99), DistanceFormatter.getInstance().formatDistance(1999, true));
        assertEquals(String.format("%.2f", 2.0), DistanceFormatter.getInstance().formatDistance(1999, false));
    }

    /**
     * Adds up each item's distance; getDistance returns an Integer, so an item with a null
     * distance would throw NullPointerException on unboxing.
     */
    private static int sumDistance(List<DaySummary> items) {
        int sum = 0;
        for (DaySummary s : items) {
            sum += s.getDistance();
        }
        return sum;
    }
}
