package com.cymetro.wankasportwristlet.activity.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionService;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.history.HistoryGpsDetailActivity;
import com.cymetro.wankasportwristlet.common.GpsSportService;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.sql.dao.GpsDaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.dao.GpsPointHelper;
import com.cymetro.wankasportwristlet.sql.dao.SportSectionDao;
import com.cymetro.wankasportwristlet.sql.greendao.GpsDaySummary;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The GPS tab's workout: start, positions from the system's location service, pause, continue, finish. */
@RunWith(RobolectricTestRunner.class)
public class GpsWorkoutTest {
    private ServiceController<GpsSportService> serviceController;

    @Before
    public void setUp() {
        Phone.newProcess();
        Phone.bindable(XmppConnectionService.class);
    }

    @After
    public void tearDown() {
        if (serviceController != null) {
            serviceController.destroy();
        }
    }

    @Test
    public void workoutSavesPointsSectionAndFlagsTheDayThenOpensTheDetail() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppSettings.getInstance().setGpsDevMainModeNum(1); // the GPS tab was shown last

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // the system's part: the service the fragment starts and binds (the binder is taken at the bind)
        serviceController = Robolectric.buildService(GpsSportService.class);
        GpsSportService service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GpsSportService.class), service.onBind(null));

        main.findViewById(R.id.btn_cycle).performClick();
        drag(main, R.id.control_start_layout, 0.15f, 0.9f); // the start slider

        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !GpsSportService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals(3, start.getIntExtra("sportType", 0));
        service.onCreate();
        service.onStartCommand(start, 0, 1);
        idle();

        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(31.2300 + i * 0.0005);
            fix.setLongitude(121.4700);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            idle();
        }
        double distance = service.getTotalDistance();
        assertTrue("two 55 m steps, got " + distance, distance > 105 && distance < 118);

        drag(main, R.id.pause_stop_layout, 0.5f, 0.02f); // pause
        assertTrue(service.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drag(main, R.id.pause_stop_layout, 0.5f, 0.02f); // continue
        assertFalse(service.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drag(main, R.id.pause_stop_layout, 0.5f, 0.98f); // finish
        idle();

        String sessionId = service.getSessionId();
        assertEquals(3, GpsPointHelper.loadPoints(sessionId).size());
        int[] ymd = DateUtils.toYmd(DateUtils.today());
        List<SportSection> today = SportSectionDao.findByDate(ymd[0], ymd[1], ymd[2]);
        assertEquals(1, today.size());
        SportSection saved = today.get(0);
        assertEquals(sessionId, saved.getSportId());
        assertEquals(3, saved.getType());
        assertEquals((int) distance, saved.getData1());
        assertEquals("5000", saved.getData3()); // the GPS goal in metres

        assertTrue(GpsDaySummaryHelper.getSummary(DateUtils.today()).getNeedUpdateSport());
        GpsDaySummaryHelper.calculateAll();
        GpsDaySummary day = GpsDaySummaryHelper.getSummary(DateUtils.today());
        assertEquals(saved.getData1(), (int) day.getDistance());

        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryGpsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(sessionId, ((SportSection) detail.getSerializableExtra("data")).getSportId());
    }

    /** A finger drags across the strip with the given id, from one fraction of its width to another. */
    private static void drag(Activity screen, int id, float from, float to) {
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
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
