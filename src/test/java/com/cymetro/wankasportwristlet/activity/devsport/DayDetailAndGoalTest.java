/*
 * Robolectric tests for two flows. The first stores a day of data, opens the analysis chart on it,
 * taps a bar, builds whichever activity the chart asked to start and checks that activity's
 * labels. The second drags a goal picker by one row, saves, and checks the stored goal. Before
 * each test, state is reset and AsyncTask work is made to run inline, so idling the main looper is
 * enough for loaded data to reach the views.
 */
package com.cymetro.wankasportwristlet.activity.devsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.analysis.AnalysisActivity;
import com.cymetro.wankasportwristlet.activity.analysis.AnalysisScreensTest;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DensityUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** One day's sport and sleep screens, opened from a day bar of the analysis chart, and the goal pickers. */
@RunWith(RobolectricTestRunner.class)
public class DayDetailAndGoalTest {

    @Before
    public void setUp() throws Exception {
        // Called before every test so that settings and stored data from an earlier test do not
        // carry over.
        Phone.newProcess();
        // Paused AsyncTasks now run their background work on the calling thread; their posted
        // results still wait on the main looper until idle() runs them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Puts back the default executor so later test classes get normal AsyncTask behaviour.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** Taps yesterday's bar on the analysis day chart and starts the screen it asks for. */
    private static Activity openYesterdayFromChart(int sportOrSleep) throws Exception {
        AnalysisScreensTest.storeYesterday();
        // sportOrSleepFlag is 0 for the sport screen and 1 for the sleep screen, as the two day
        // tests pass it.
        AnalysisActivity chart = Robolectric.buildActivity(AnalysisActivity.class, new Intent()
                .putExtra("isShowDevOrGps", true).putExtra("sportOrSleepFlag", sportOrSleep)).setup().get();
        idle();
        chart.onClicked(0);
        // Under Robolectric, startActivity only records the intent, so the test reads it back and
        // builds that screen itself.
        Intent next = shadowOf(chart).getNextStartedActivity();
        // The class comes from the intent rather than being fixed here, so the instanceof checks
        // in the tests are what confirm which screen the chart chose.
        Activity day = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle();
        return day;
    }

    @Test
    public void todaySportShowsTheStoredDay() throws Exception {
        Activity day = openYesterdayFromChart(0);
        assertTrue(day instanceof TodaySportActivity);
        assertEquals("08:00", text(day, R.id.tv_today_sport_begintime));
        assertEquals("09:00", text(day, R.id.tv_today_sport_endtime));
        assertEquals("4000", text(day, R.id.tv_today_sport_steps));      // 1000 + 3000 from running totals
        assertEquals("2.80", text(day, R.id.tv_today_sport_distance));    // the last running total
        assertEquals("160.0", text(day, R.id.tv_today_sport_consume));
        // Integer percentage of the step goal. With a goal of 8000, 4000 * 100 / 8000 gives 50,
        // and any fraction is dropped.
        assertEquals(String.valueOf(4000 * 100 / App.getInstance().getUserInfo().getSportGoal()),
                text(day, R.id.tv_today_sport_percent));
    }

    @Test
    public void todaySleepShowsTheStoredNight() throws Exception {
        Activity night = openYesterdayFromChart(1);
        assertTrue(night instanceof TodaySleepActivity);
        assertEquals("23:00", text(night, R.id.tv_today_sleep_begintime));
        assertEquals("07:00", text(night, R.id.tv_today_sleep_endtime));
        // 23:00 to 07:00 is 8 h, which matches 3 h deep + 4 h 30 light + 30 min awake.
        assertEquals("8", text(night, R.id.tv_today_sleep_length_hour));
        assertEquals("3", text(night, R.id.tv_today_deep_sleep_length_hour));
        assertEquals("4", text(night, R.id.tv_today_light_sleep_length_hour)); // 2 h + 2.5 h
        assertEquals("30", text(night, R.id.tv_today_light_sleep_length_minute));
        assertEquals("30", text(night, R.id.tv_today_wakeup_length_minute));
        assertEquals("1", text(night, R.id.tv_today_sleep_times_wakeup));
    }

    @Test
    public void goalPickerStoresTheNextStepGoal() {
        GoalSettingActivity goal = Robolectric.buildActivity(GoalSettingActivity.class,
                new Intent().putExtra("type", "dev")).setup().get();
        idle();
        View picker = goal.findViewById(R.id.picker);
        int goalBefore = AppSettings.getInstance().getSportGoal();
        // One row up moves the picker to the next value, which the assertion below expects to be
        // 500 steps higher.
        dragPickerOneRowUp(picker);
        goal.findViewById(R.id.save_layout).performClick();

        assertEquals(goalBefore + 500, AppSettings.getInstance().getSportGoal());
        assertFalse(AppSettings.getInstance().isSportGoalShow()); // the step tab was used
        assertTrue(goal.isFinishing());
    }

    @Test
    public void gpsTabGoalPickerStoresTheDistanceGoalInMetres() throws Exception {
        AppSettings.getInstance().setGpsDevMainModeNum(1); // the GPS tab was shown last
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The recorded intent is reused as is, so any extras MainActivity puts on it for the GPS
        // tab reach the picker.
        main.get().findViewById(R.id.set_goal).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // MainActivity is paused while the picker is in front and resumed after saving, so the
        // label check below sees whatever it does on resume.
        main.pause();
        GoalSettingActivity goal = Robolectric.buildActivity(GoalSettingActivity.class, next).setup().get();
        idle();
        assertEquals("m", text(goal, R.id.tv_unit)); // the picker's values are metres
        dragPickerOneRowUp(goal.findViewById(R.id.picker));
        goal.findViewById(R.id.save_layout).performClick();
        assertTrue(goal.isFinishing());
        main.resume();

        assertEquals(5500, AppSettings.getInstance().getGpsGoal());
        // 5500 m is shown as kilometres with two decimals.
        assertEquals("5.50", text(main.get(), R.id.data_goal)); // km on the GPS tab
    }

    private static void dragPickerOneRowUp(View picker) {
        // The test takes one picker row as 1.8 times the height of 18 sp text, so dragging by
        // exactly this much moves the picker by one value.
        float row = DensityUtil.spToPx(18) * 1.8f;
        long t = SystemClock.uptimeMillis();
        // Down at y = 200, then move and up 50 and 60 ms later at y = 200 - row. This is an upward
        // drag of one row.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 200 - row, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 200 - row, 0));
    }

    private static String text(Activity a, int id) {
        // Every id passed here must be a TextView, or the cast throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
