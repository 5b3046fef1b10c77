package com.cymetro.wankasportwristlet.activity.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.PhoneRunner;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.history.HistoryGpsDetailActivity;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.sql.dao.GpsDaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.dao.GpsPointHelper;
import com.cymetro.wankasportwristlet.sql.dao.SportSectionDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The GPS tab's workout from the start: positions from the system's location service, pause, continue, finish; then
 * a second one in the same session, too short to save, and a third, saved again (under the start's graphics).
 */
@RunWith(PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsWorkoutTest {

    private final Phone phone = new Phone();
    private final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void workoutSkipsThePauseAndIsSavedThenShown() throws Exception {
        Phone.usedPhoneWithTheBackend();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppSettings.getInstance().setGpsDevMainModeNum(1); // the GPS tab was shown last
        phone.launch();
        MainActivity main = (MainActivity) phone.runUntilIdle(20);

        main.findViewById(R.id.btn_cycle).performClick();
        drag(main, R.id.control_start_layout, 0.15f, 0.9f); // the start slider
        fix(31.2300);
        fix(31.2305); // 55 m
        drag(main, R.id.pause_stop_layout, 0.5f, 0.02f); // pause
        fix(31.2400); // not counted while paused
        drag(main, R.id.pause_stop_layout, 0.5f, 0.02f); // continue
        fix(31.2405); // the first after the pause adds nothing
        fix(31.2410); // 55 m
        finish(main);
        HistoryGpsDetailActivity detail = (HistoryGpsDetailActivity) phone.top();

        int[] ymd = DateUtils.toYmd(DateUtils.today());
        List<SportSection> today = SportSectionDao.findByDate(ymd[0], ymd[1], ymd[2]);
        assertEquals(1, today.size());
        SportSection saved = today.get(0);
        assertEquals(3, saved.getType());
        assertTrue("two 55 m steps, got " + saved.getData1(), saved.getData1() > 105 && saved.getData1() < 118);
        assertEquals(4, GpsPointHelper.loadPoints(saved.getSportId()).size());
        assertTrue(GpsDaySummaryHelper.getSummary(DateUtils.today()).getNeedUpdateSport());
        assertEquals(saved.getSportId(), ((SportSection) detail.getIntent().getSerializableExtra("data")).getSportId());
        assertCleared(main);

        detail.onBackPressed(); // a second workout, too short to keep, runs as the first
        phone.run(1);
        drag(main, R.id.control_start_layout, 0.15f, 0.9f);
        fix(31.2420);
        finish(main);
        assertEquals(main.getString(R.string.wanka_281), ShadowToast.getTextOfLatestToast());
        assertEquals(1, SportSectionDao.findByDate(ymd[0], ymd[1], ymd[2]).size());
        assertCleared(main);

        drag(main, R.id.control_start_layout, 0.15f, 0.9f); // a third, on its own
        fix(31.2500);
        fix(31.2505); // 55 m
        finish(main);
        today = SportSectionDao.findByDate(ymd[0], ymd[1], ymd[2]);
        assertEquals(2, today.size());
        assertTrue("one 55 m step, got " + today.get(1).getData1(), today.get(1).getData1() > 50 && today.get(1).getData1() < 60);
        assertCleared(main);
        assertTrue(phone.top() instanceof HistoryGpsDetailActivity);
        assertTrue(shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void aStillPointAddsNoDistanceAndTheNextCountsFromTheLastKept() throws Exception {
        Phone.usedPhoneWithTheBackend();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer); // the phone has one, so the workout's motion detector listens
        AppSettings.getInstance().setGpsDevMainModeNum(1);
        phone.launch();
        MainActivity main = (MainActivity) phone.runUntilIdle(20);
        main.findViewById(R.id.btn_cycle).performClick();
        drag(main, R.id.control_start_layout, 0.15f, 0.9f);
        fix(31.2300);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        fix(31.2301); // 11 m, slow, the phone lying still: dropped
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 15f}).build());
        fix(31.2306); // the phone moves: kept, 67 m on from the first
        finish(main);
        float[] kept = new float[1];
        Location.distanceBetween(31.2300, 121.4700, 31.2306, 121.4700, kept);
        int[] ymd = DateUtils.toYmd(DateUtils.today());
        assertEquals(kept[0], SportSectionDao.findByDate(ymd[0], ymd[1], ymd[2]).get(0).getData1(), 1.0);
    }

    /**
     * The finish, half a second on, just before the workout's stopwatch ticks again; a real second has passed by then
     * too, as that stopwatch counts the wall clock's time.
     */
    private void finish(Activity main) throws Exception {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        drag(main, R.id.pause_stop_layout, 0.5f, 0.98f);
    }

    /** The tab after a finish: its duration and distance back at zero, the stopped workout's clock gone. */
    private static void assertCleared(Activity main) {
        assertEquals("00:00:00", ((TextView) main.findViewById(R.id.data_time)).getText().toString());
        assertEquals("0.00", ((TextView) main.findViewById(R.id.data_distance)).getText().toString());
    }

    /** A GPS position, then five seconds on. */
    private void fix(double latitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(121.4700);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        phone.run(5);
    }

    /** A finger drags across the strip with the given id, from one fraction of its width to another. */
    private void drag(Activity screen, int id, float from, float to) throws Exception {
        View strip = screen.findViewById(id);
        int[] at = new int[2];
        strip.getLocationInWindow(at);
        float y = at[1] + strip.getHeight() / 2f;
        float x0 = at[0] + strip.getWidth() * from;
        float x1 = at[0] + strip.getWidth() * to;
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x1, y, 0));
        phone.run(1);
    }
}
