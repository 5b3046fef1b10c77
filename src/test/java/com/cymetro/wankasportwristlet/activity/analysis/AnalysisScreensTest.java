/*
 * Drives AnalysisActivity and AnalysisDetailActivity under Robolectric on rows written through the
 * app's DAOs. The tests cover the device chart's layout, a shared week of sleep, the week reached
 * after dragging the day chart, and the detail lists for a GPS workout and for a night with no
 * sleep. setUp makes async work run in line and tearDown undoes that. Screen results still arrive
 * through the main looper, so each step that loads data is followed by idle() before anything is
 * read.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.graphics.Rect;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.SleepInfo;
import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.sql.dao.DaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.sql.dao.SportSectionDao;
import com.cymetro.wankasportwristlet.sql.greendao.DaySummary;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The device analysis charts and the day list of GPS workouts, from stored rows. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisScreensTest {

    @Before
    public void setUp() {
        Phone.newProcess();
        // MyAsyncTask's work runs in line; its results still reach the screen through the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Null clears the inline executor set in setUp, so the override does not carry into other
        // tests.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** Yesterday at the given time as the tables' "yyyy-MM-dd HH:mm:ss" text; hour < 0 is the day before. */
    public static String yesterday(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.today());
        // A negative hour moves two days back and counts from midnight, so yesterday(-1, 0) is
        // 23:00 on the day before yesterday.
        c.add(Calendar.DAY_OF_YEAR, hour < 0 ? -2 : -1);
        c.set(Calendar.HOUR_OF_DAY, hour < 0 ? 24 + hour : hour);
        c.set(Calendar.MINUTE, minute);
        return DateUtils.formatDateTime(c.getTime());
    }

    /** A synced day as the band leaves it: running totals in sportinfo, a night in sleepinfo, flags set. */
    public static void storeYesterday() throws Exception {
        // Two sportinfo rows an hour apart, the later one holding the larger totals (1000 then
        // 4000 steps, 700 then 2800 distance).
        SportRecord r = new SportRecord();
        r.setTimestamp(yesterday(8, 0));
        r.setSteps(1000); r.setDistance(700); r.setCalories(40000); r.setSustainMins(600);
        SportInfoDao.upsert(r);
        r = new SportRecord();
        r.setTimestamp(yesterday(9, 0));
        r.setSteps(4000); r.setDistance(2800); r.setCalories(160000); r.setSustainMins(1200);
        SportInfoDao.upsert(r);
        // light 23:00, deep 01:00, awake 04:00, light 04:30, end 07:00
        Object[][] night = {{-1, 0, 2}, {1, 0, 3}, {4, 0, 1}, {4, 30, 2}, {7, 0, 4}};
        for (Object[] s : night) {
            JSONObject json = new JSONObject().put("startTime", yesterday((Integer) s[0], (Integer) s[1]))
                    .put("type", s[2]).put("uploadTime", 1L);
            // Every stage is saved for the logged-in user with the same upload time.
            SleepInfoTable.saveSleepInfo(new SleepInfo(json), App.getLoginUserId());
        }
        // The day passed is the start of yesterday, taken from the 08:00 timestamp.
        DaySummaryHelper.updateFlags(DateUtils.startOfDay(yesterday(8, 0)), true, true);
    }

    @Test
    public void theChartDrawsItsBarsWithTheSelectedLabelReadableAndLaysOutEveryFigure() throws Exception {
        storeYesterday();
        // sportOrSleepFlag 0 opens the sport chart here; the share test opens the same screen with
        // 1.
        AnalysisActivity screen = Robolectric.buildActivity(AnalysisActivity.class,
                new Intent().putExtra("isShowDevOrGps", true).putExtra("sportOrSleepFlag", 0)).setup().get();
        idle();
        GridView grid = screen.findViewById(R.id.gv_show_data);
        screen.onSelected(0); // the chart reports a tap on yesterday's bar
        idle();
        // yesterday's bar is drawn, the selected label stands on the chart's white strip, and every
        // figure is laid out under the chart
        Gallery gallery = screen.findViewById(R.id.gallery);
        // Looks at every gallery child and keeps the tallest bar, so a single bar drawn with any
        // height passes.
        int tallest = 0;
        for (int i = 0; i < gallery.getChildCount(); i++) {
            tallest = Math.max(tallest, gallery.getChildAt(i).findViewById(R.id.y_bar).getHeight());
        }
        assertTrue(tallest > 0);
        // Both rectangles are in window coordinates, so the label can be tested against the white
        // strip even though the two views have different parents.
        assertTrue(inWindow(screen.findViewById(R.id.white_bar))
                .contains(inWindow(gallery.getSelectedView().findViewById(R.id.x_label))));
        // The grid must have laid out one child for every adapter item, with none left out of
        // view.
        assertEquals(grid.getAdapter().getCount(), grid.getChildCount());
    }

    @Test
    public void sharedWeekOfSleepGivesTheTotalAndTheNightlyMean() throws Exception {
        storeYesterday();
        Locale locale = Locale.getDefault();
        // The default locale is put back in finally, so a failed assertion does not leave CHINA
        // set for other tests.
        Locale.setDefault(Locale.CHINA); // the local share, built at once from the stored rows
        try {
            // External storage is reported as mounted before the screen starts.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AnalysisActivity screen = Robolectric.buildActivity(AnalysisActivity.class,
                    new Intent().putExtra("isShowDevOrGps", true).putExtra("sportOrSleepFlag", 1)).setup().get();
            idle();
            screen.findViewById(R.id.ib_left_ico).performClick(); // to the weeks
            // After switching to weeks, bar 0 is the week that holds yesterday.
            screen.onSelected(0);
            screen.findViewById(R.id.base_right_imagebtn).performClick(); // share
            ShadowDialog.getLatestDialog().findViewById(R.id.share_wechar).performClick();

            String text = null;
            // Keeps the last "share"-tagged log line that starts with "text=", so if several are
            // written the latest one is checked.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("share")) {
                if (item.msg.startsWith("text=")) text = item.msg;
            }
            // the week's 8 h in all, then per day of the week's range
            assertTrue(text, text.contains(": slept 8h 0min in total, ") && text.endsWith("min a night on average"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theWeekReachedAfterDraggingTheDayChartShowsTheFiguresOfThatDaysWeek() {
        // The first stored day is 60 days back and becomes bar 0; the walk, 14 days later, becomes
        // bar 14 on the day chart.
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.today());
        c.add(Calendar.DAY_OF_YEAR, -60);
        DaySummaryHelper.saveSummary(DaySummaryHelper.newSummary(c.getTime())); // the first stored day
        c.add(Calendar.DAY_OF_YEAR, 14);
        DaySummary walk = DaySummaryHelper.newSummary(c.getTime());
        walk.setSportTimes(4321);
        DaySummaryHelper.saveSummary(walk); // two weeks later, the only steps
        AnalysisActivity screen = Robolectric.buildActivity(AnalysisActivity.class,
                new Intent().putExtra("isShowDevOrGps", true).putExtra("sportOrSleepFlag", 0)).setup().get();
        idle();
        Gallery gallery = screen.findViewById(R.id.gallery);
        // Moves the selection without animation, the way a drag ends on a day.
        gallery.setSelection(14, false); // a plain drag to that day
        idle();
        screen.onSelected(14); // reported on release; the drag leaves no fling behind
        // Any 14-day span crosses exactly two Mondays, so the walk's week is two weeks after the
        // first stored day's week, at bar 2.
        screen.findViewById(R.id.ib_left_ico).performClick(); // to the weeks: that day's week, bar 2
        idle();

        GridView grid = screen.findViewById(R.id.gv_show_data);
        assertEquals(2, gallery.getSelectedItemPosition());
        // Only the walk has a sport count, so its week shows the same 4321.
        assertEquals("Steps: 4321", ((TextView) grid.getAdapter().getView(1, null, grid)).getText().toString());
    }

    @Test
    public void dayListShowsTheSavedWorkoutsOfEachDay() {
        String end = yesterday(7, 40);
        // The row below is expected to show the 5230 passed here as "5.23" and the 250000 as
        // "250".
        SportSectionDao.save(new SportSection(App.getLoginUserId(), "w1",
                yesterday(7, 0), end, 1, 250000, 0, 5230, 2400, "5000"));
        // Start and end are both the start of yesterday, so the list covers that one day.
        Date day = DateUtils.startOfDay(end);
        ListView list = Robolectric.buildActivity(AnalysisDetailActivity.class, new Intent()
                .putExtra("start", day).putExtra("end", day).putExtra("timeRangeStr", "day")
                .putExtra("isShowDevOrGps", false)).setup().get().findViewById(R.id.list);
        idle();

        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount()); // the day's header and its one workout
        android.view.View row = adapter.getView(1, null, list);
        // The start and end times of the saved section come back as HH:mm.
        assertEquals("07:00", ((TextView) row.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("07:40", ((TextView) row.findViewById(R.id.tv_end_time)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_distance)).getText().toString().contains("5.23"));
        assertTrue(((TextView) row.findViewById(R.id.tv_calorie)).getText().toString().contains("250"));
    }

    @Test
    public void bandSleepDetailOfANightWithNoSleepShowsAnEmptyNight() {
        // Noon only picks the day; this test stores no sleep at all.
        Date day = DateUtils.startOfDay(yesterday(12, 0));
        ListView list = Robolectric.buildActivity(AnalysisDetailActivity.class, new Intent()
                .putExtra("start", day).putExtra("end", day).putExtra("timeRangeStr", "day")
                .putExtra("isShowDevOrGps", true).putExtra("isSportOrSleep", 1)).setup().get().findViewById(R.id.list);
        idle();

        assertEquals(2, list.getAdapter().getCount()); // the day's header and its (empty) night
    }

    /**
     * Builds the view's rectangle from its window position plus its current width and height.
     */
    private static Rect inWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Runs every task queued on the main looper, including the posted results of the async work
     * that ran in line.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
