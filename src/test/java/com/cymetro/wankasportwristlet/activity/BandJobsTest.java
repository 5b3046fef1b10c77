/*
 * Checks band features through the UI, with every test entering through deviceTab: launch, then
 * MainActivity's device tab. The @Before step prepares the phone, grants permissions, and marks
 * the guide and consent as done so the launch lands on MainActivity. Private helpers on the band's
 * side queue walks, sleep samples, firmware and a stored binding before launch. Helpers on the
 * person's side tap, check, open drawer entries, drag sliders and read text. Tests move the app
 * forward with phone.run and then assert on screens, on the frames the band recorded, and on
 * AppSettings and the user's JSON settings.
 */
package com.cymetro.wankasportwristlet.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.PhoneRunner;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.analysis.AnalysisActivity;
import com.cymetro.wankasportwristlet.activity.devsport.BluetoothSearchActivity;
import com.cymetro.wankasportwristlet.activity.devsport.DevGoalSettingActivity;
import com.cymetro.wankasportwristlet.activity.devsport.GoalSettingActivity;
import com.cymetro.wankasportwristlet.activity.devsport.TodaySleepActivity;
import com.cymetro.wankasportwristlet.activity.devsport.TodaySportActivity;
import com.cymetro.wankasportwristlet.activity.devsport.VerificationCodeActivity;
import com.cymetro.wankasportwristlet.activity.setting.BoundDeviceActivity;
import com.cymetro.wankasportwristlet.activity.setting.SetsAboutActivity;
import com.cymetro.wankasportwristlet.common.NotificationCollector;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.SportUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import band.Band;

/** The band jobs, each from the app's start (LaunchActivity, then MainActivity's device tab) with the stand-in band. */
@RunWith(PhoneRunner.class)
public class BandJobsTest {
    /**
     * The address that binding must store in AppSettings slot 1; tests that start already bound
     * write it there before launch.
     */
    private static final String BAND = "C4:BE:84:00:00:01";

    private final Phone phone = new Phone();
    /**
     * Taken from Phone before each test, so every test starts with its own band state.
     */
    private Band band;

    @Before
    public void phoneWithTheBandNearby() throws Exception {
        // The band is read from Phone only after playPhone and the permission grant have run.
        Phone.playPhone();
        Phone.grantRuntimePermissions();
        band = Phone.band;
        // a second run: the guide seen, the consent given
        AppSettings.getInstance().setLauchShow(false);
        AppSettings.getInstance().setVersionCode(RuntimeEnvironment.getApplication(),
                SportUtils.getVersionCode(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void scanBindWithTheBandsCodeSeeItBoundThenUnbind() throws Exception {
        Activity main = deviceTab();
        tap(main, R.id.ptr_state_layout); // "No device bound"
        Activity search = phone.run(2);
        assertTrue(search instanceof BluetoothSearchActivity);

        // a mistyped code: the app refuses it and drops the link
        Phone.tapDevice(search, "K1 mini");
        // The connection and code exchange need several run steps before VerificationCodeActivity
        // is on top.
        Activity code = phone.run(7);
        assertTrue(code instanceof VerificationCodeActivity);
        // The band keeps the six-digit code it shows, so the test can type it or a wrong one.
        String shown = band.shownCode;
        assertEquals(6, shown.length());
        ((EditText) code.findViewById(R.id.verif_edittext)).setText(shown.substring(1) + shown.charAt(0));
        tap(code, R.id.verif_btn);
        // back on the search, the band is listed again at its next advert (once a second)
        assertTrue(phone.run(2) instanceof BluetoothSearchActivity);
        // An empty address in slot 1 means no band is bound.
        assertEquals("", AppSettings.getInstance().getBluetoothAddress(1));
        assertFalse(band.isConnected());

        // The original search screen is tapped again because the failed attempt returned to it.
        Phone.tapDevice(search, "K1 mini");
        code = phone.run(7);
        ((EditText) code.findViewById(R.id.verif_edittext)).setText(band.shownCode);
        tap(code, R.id.verif_btn);
        assertTrue(phone.run(2) instanceof MainActivity);
        assertEquals(BAND, AppSettings.getInstance().getBluetoothAddress(1));
        assertTrue(band.isConnected());
        // A non-null time shows the binding also sent the clock to the band.
        assertNotNull(band.time);
        // Once bound, the device tab's bind label switches to the unbind text.
        assertEquals(main.getString(R.string.jiechubangding), text(main, R.id.tv_dev_sport_bond_wrist));

        // iv_left opens the drawer, where the About entry sits.
        tap(main, R.id.iv_left);
        tap(main, R.id.LnL_about);
        Activity settings = phone.run(1);
        assertTrue(settings instanceof SetsAboutActivity);
        tap(settings, R.id.ll_shouhuan_bang_layout);
        Activity bound = phone.run(1);
        assertTrue(bound instanceof BoundDeviceActivity);
        ListView rows = bound.findViewById(R.id.listview);
        // The row is built straight from the adapter, so it exists without a layout pass.
        View bandRow = rows.getAdapter().getView(0, null, rows);
        assertEquals(bound.getString(R.string.wanka_311), ((TextView) bandRow.findViewById(R.id.tv_status)).getText().toString());
        rows.performItemClick(bandRow, 0, 0);
        AlertDialog unbind = ShadowAlertDialog.getLatestAlertDialog();
        unbind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run(2);
        assertEquals("", AppSettings.getInstance().getBluetoothAddress(1));
        assertEquals(null, band.shownCode); // the band took the unbind
        assertFalse(band.isConnected());
    }

    @Test
    public void aBandJustBoundSendsItsWalksAndEachNewOneWhileConnected() throws Exception {
        // Both walks wait on the band before binding; 3000 + 2000 = 5000 is what the first sync
        // must show.
        band.walk(at(0, 8, 0), 3000, 2100, 120, 1800);
        band.walk(at(0, 9, 0), 2000, 1400, 80, 1200);
        Activity main = deviceTab();
        tap(main, R.id.ptr_state_layout);
        Phone.tapDevice(phone.run(2), "K1 mini");
        Activity code = phone.run(7);
        ((EditText) code.findViewById(R.id.verif_edittext)).setText(band.shownCode);
        tap(code, R.id.verif_btn);
        assertTrue(phone.run(10) instanceof MainActivity);
        assertEquals("5000" + main.getString(R.string.wanka_80), text(main, R.id.tv_nowday_sport_sum));

        // Adding 1500 steps while connected raises the day to 6500 without a new bind or launch.
        band.walk(at(0, 10, 0), 1500, 1000, 60, 900);
        phone.run(5);
        assertTrue(band.isConnected());
        assertEquals("6500" + main.getString(R.string.wanka_80), text(main, R.id.tv_nowday_sport_sum));
    }

    @Test
    public void syncBringsThreeDaysLastNightAndTheBandsStateToTheDashboard() throws Exception {
        Activity main = syncedDashboard();
        // Today's walks from bandBoundWithThreeDays: 3000 + 2500 steps, 2100 + 1800 m = 3.90 km,
        // 120 + 100 kcal, and 1800 + 1500 = 3300, shown as 55 minutes.
        assertEquals("5500" + main.getString(R.string.wanka_80), text(main, R.id.tv_nowday_sport_sum));
        assertTrue(text(main, R.id.tv_sport_distance).endsWith("3.90 km"));
        assertTrue(text(main, R.id.tv_sport_calories).endsWith("220.0 kcal"));
        assertTrue(text(main, R.id.tv_sport_time).endsWith(" 55 min"));
        // last night from the raw samples, as the app's sleep analysis staged it
        assertEquals("8h0min", text(main, R.id.tv_nowday_sleep_sum));
        assertTrue(text(main, R.id.tv_sleep_time).endsWith("22:00"));
        assertTrue(text(main, R.id.tv_sleep_deep_sleep).endsWith("3h0min"));
        // Yesterday's summary is (3000 − 100) + 2500 = 5400, so earlier days were stored as well
        // as today.
        assertEquals(5400, SportInfoDao.summaryForTimestamp(at(-1, 12, 0).getTime()).getTotalSteps());
        // The battery level set with setBattery(0, 80) must reach the app's battery info.
        assertEquals(80, App.batteryInfo.getBatteryLevel());
        DeviceInfo info = App.getInstance().getUpgradeInfo().findDevEntity("K1MINI");
        // Firmware and region come from setDevice(16, "1.8"); the test expects custom number 16 to
        // come out as this region.
        assertEquals("1.8", info.getNowDeviceVersion());
        assertEquals("newtcl-Russia", info.getRegion());
        assertEquals(main.getString(R.string.lanyalianlianjiechenggong), text(main, R.id.tv_reconect));

        // the app in front switched the band's real-time transfer on: a new walk comes while it stays connected
        band.walk(at(0, 13, 0), 1000, 700, 40, 600);
        phone.run(5);
        // 5500 + 1000 = 6500, counted while the band stayed connected.
        assertEquals("6500" + main.getString(R.string.wanka_80), text(main, R.id.tv_nowday_sport_sum));
    }

    @Test
    public void todaysSportAndSleepOpenFromTheDashboardCircles() throws Exception {
        Activity main = syncedDashboard();
        tap(main, R.id.home_yundongmapan_Home_SportCircle_View);
        Activity day = phone.run(2);
        assertTrue(day instanceof TodaySportActivity);
        assertEquals("08:00", text(day, R.id.tv_today_sport_begintime));
        // The end time is the start of the last walk at 12:30, not its end.
        assertEquals("12:30", text(day, R.id.tv_today_sport_endtime));
        assertEquals("5500", text(day, R.id.tv_today_sport_steps));
        assertEquals("3.90", text(day, R.id.tv_today_sport_distance));
        assertEquals("220.0", text(day, R.id.tv_today_sport_consume));
        assertEquals("55", text(day, R.id.tv_today_sport_time_minute));
        day.onBackPressed();
        phone.run(1);

        tap(main, R.id.home_yundongmapan_Home_SleepCircle_View);
        Activity night = phone.run(2);
        assertTrue(night instanceof TodaySleepActivity);
        assertEquals("22:00", text(night, R.id.tv_today_sleep_begintime));
        assertEquals("06:00", text(night, R.id.tv_today_sleep_endtime));
        // Sleep ran from 22:00 to 06:00 (8 h): deep from 00:00 to 03:00 (3 h) and light for the
        // other 5 h.
        assertEquals("8", text(night, R.id.tv_today_sleep_length_hour));
        assertEquals("3", text(night, R.id.tv_today_deep_sleep_length_hour));
        assertEquals("5", text(night, R.id.tv_today_light_sleep_length_hour));
    }

    @Test
    public void aNightSyncedWhileTodaysSleepIsOpenShowsOnIt() throws Exception {
        // The sleep page is opened before any samples exist, so the later values must come from an
        // update while it is shown.
        Activity main = boundBandConnected(16, "1.8");
        tap(main, R.id.home_yundongmapan_Home_SleepCircle_View);
        Activity night = phone.run(2);
        lastNight(); // the app in front has the real-time transfer on
        phone.run(20);
        assertEquals("22:00", text(night, R.id.tv_today_sleep_begintime));
        assertEquals("8", text(night, R.id.tv_today_sleep_length_hour));
    }

    @Test
    public void theAnalysisChartsShowTheSyncedDaysWeekAndMonth() throws Exception {
        Activity main = syncedDashboard();
        tap(main, R.id.home_yundongmapan_Home_SportCircle_View);
        phone.run(2);
        tap(phone.top(), R.id.ib_left_ico);
        AnalysisActivity chart = (AnalysisActivity) phone.run(2);
        GridView grid = chart.findViewById(R.id.gv_show_data);
        // Index 2 is today and index 1 is yesterday, matching 5500 and 5400.
        chart.onSelected(1); // the chart reports a tap on yesterday's bar
        assertEquals("Steps: 5400", cell(grid, 1));
        chart.onSelected(2);
        assertEquals("Steps: 5500", cell(grid, 1));
        tap(chart, R.id.ib_switch_sport_sleep);
        assertEquals("Sleep: 8h0min", cell(grid, 0));
        tap(chart, R.id.ib_switch_sport_sleep);

        // the week from Monday and the month hold the synced days that fall in them
        Calendar today = calendar(0, 12, 0);
        // Calendar counts Sunday as 1, so this gives days since Monday: Monday (2) gives 0,
        // Wednesday (4) gives 2, Sunday (1) gives 6.
        int sinceMonday = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int week = 0;
        int month = 0;
        // Days −2..0 hold 5300, 5400 and 5500 steps. On a Wednesday the week sums all three to
        // 16200; on a Monday only 5500 counts. On the 2nd of a month the month holds today and
        // yesterday, 10900.
        for (int d = -2; d <= 0; d++) {
            week += -d <= sinceMonday ? 5500 + 100 * d : 0;
            month += -d < today.get(Calendar.DAY_OF_MONTH) ? 5500 + 100 * d : 0;
        }
        // In the chart, the first tap moves from day view to week view and the second to month
        // view.
        tap(chart, R.id.ib_left_ico);
        assertEquals("Steps: " + week, cell(grid, 1));
        tap(chart, R.id.ib_left_ico);
        assertEquals("Steps: " + month, cell(grid, 1));
    }

    @Test
    public void newGoalsShowOnTheDashboard() throws Exception {
        Activity main = deviceTab();
        tap(main, R.id.btn_goal_setting);
        Activity goals = phone.run(1);
        assertTrue(goals instanceof DevGoalSettingActivity);
        // A drag far past either end pegs each slider at its limit: 20000 steps and 5h0min of
        // sleep.
        drag(goals, R.id.user_my_aim_stepSlider, 1000); // to the top of the scale
        drag(goals, R.id.user_my_aim_sleepSlider, -1000); // to the bottom
        assertEquals("20000" + goals.getString(R.string.wanka_80), text(goals, R.id.user_my_aim_stepTag));
        goals.onBackPressed();
        phone.run(1);
        assertEquals("Goal: 20000", text(main, R.id.tv_sport_target));
        assertEquals("Goal: 5h0min", text(main, R.id.tv_sleep_target));

        // the day's page offers the goal as a distance
        tap(main, R.id.home_yundongmapan_Home_SportCircle_View);
        tap(phone.run(1), R.id.settingoal);
        Activity picker = phone.run(1);
        assertTrue(picker instanceof GoalSettingActivity);
        tap(picker, R.id.rb_distance);
        tap(picker, R.id.save_layout);
        phone.run(1);
        phone.top().onBackPressed(); // from the day's page back to the dashboard
        phone.run(1);
        // Choosing distance on the picker turns the sport goal into a distance shown in km.
        assertTrue(AppSettings.getInstance().isSportGoalShow());
        assertTrue(text(main, R.id.tv_sport_target), text(main, R.id.tv_sport_target).endsWith(" km"));
    }

    @Test
    public void fiveAlarmsWithTheirWeekdaysAndTheSedentaryReminderReachTheBand() throws Exception {
        // Storing the address before launch makes the app connect at start, and run(7) gives it
        // time to connect.
        AppSettings.getInstance().setBluetoothAddress(1, BAND);
        Activity main = deviceTab();
        phone.run(7);
        menu(main, R.string.item_alarm_clock_zhou);
        Activity clocks = phone.run(1);
        assertTrue(clocks instanceof ClockAndSpaceActivity);
        for (int i = 0; i < 5; i++) {
            tap(clocks, R.id.base_right_imagebtn);
            Activity add = phone.run(1);
            // The hour picker is turned i steps from its default, which gives 08:08 through 12:08.
            Phone.turn(add, R.id.picker_hour, i); // 08:08, 09:08 ... 12:08
            tap(add, R.id.rl_chongfuri);
            ListView days = add.findViewById(R.id.lv_weekday);
            days.performItemClick(days.getAdapter().getView(i, null, days), i, i); // one day each
            tap(add, R.id.btn_add_week_sure);
            tap(add, R.id.base_right_btn);
            phone.run(1);
        }
        // After five alarms, the add button shows a toast and stays on ClockAndSpaceActivity.
        tap(clocks, R.id.base_right_imagebtn); // a sixth is refused
        assertEquals(clocks.getString(R.string.max_clock_size), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.run(1) instanceof ClockAndSpaceActivity);
        tap(clocks, R.id.sava_clock_layout);
        phone.run(2);
        assertEquals(5, band.alarms.size());
        for (int i = 0; i < 5; i++) {
            // Each frame is the high bit plus bit i for the one weekday picked, then the hour 8 +
            // i, then minute 8; for i = 0 the first byte is 0x81, for i = 4 it is 0x90.
            assertArrayEquals(new byte[]{(byte) (0x80 | 1 << i), (byte) (8 + i), 8}, band.alarms.get(i));
        }
        assertEquals(5, new JSONArray(App.getInstance().getUserInfo().getSetting(4)).length()); // kept once the band took them

        tap(clocks, R.id.textViewSpace);
        tap(clocks, R.id.rl_over_time); // an end before the start is refused
        // Turning back 11 puts the end before the 09:00 start, so OK is refused with a toast.
        Phone.turn(clocks, R.id.NumberPickerView1, -11);
        tap(clocks, R.id.ok);
        assertEquals(clocks.getString(R.string.MyWheelViewDialog_jiesushijian), ShadowToast.getTextOfLatestToast());
        Phone.turn(clocks, R.id.NumberPickerView1, 12); // 19:00
        tap(clocks, R.id.ok);
        tap(clocks, R.id.rl_start_time);
        Phone.turn(clocks, R.id.NumberPickerView1, 1); // 09:00
        tap(clocks, R.id.ok);
        tap(clocks, R.id.sava_space_layout);
        phone.run(2);
        // Bytes 2–5 carry the start 09:00 and the end 19:00; the stored setting's key "54" holds
        // the end hour.
        assertArrayEquals(new byte[]{1, 30, 9, 0, 19, 0}, band.reminder);
        assertEquals(19, new JSONObject(App.getInstance().getUserInfo().getSetting(5)).getInt("54"));
    }

    @Test
    public void aRussianBandFrom18GetsItsSettingsAndNotificationSettingsThroughTheNewScreen() throws Exception {
        // Firmware "1.8" with custom number 16 picks WristBandConfiguration_new and its 32-byte
        // settings frame.
        Activity main = boundBandConnected(16, "1.8");
        menu(main, R.string.item_bracelet_zhou);
        Activity config = phone.run(1);
        assertTrue(config instanceof WristBandConfiguration_new);
        check(config, R.id.alarm_light, true);
        check(config, R.id.alarm_shake, false);
        tap(config, R.id.save_layout);
        phone.run(2);
        assertEquals(32, band.settings.length);
        // Only bits 0 and 1 are masked, so other flags in the byte do not affect the check.
        assertEquals(2, band.settings[3] & 3); // alarm: light (bit 1) without shake (bit 0)

        tap(config, R.id.btn_notification);
        Activity notifications = phone.run(1);
        assertTrue(notifications instanceof NotificationSettingActivity);
        check(notifications, R.id.vk_shake, true);
        check(notifications, R.id.vk_light, false);
        tap(notifications, R.id.save_layout);
        phone.run(2);
        assertEquals(1, band.settings[6] & 3); // VK: shake without light
        notifications.onBackPressed();
        phone.run(1);

        tap(config, R.id.base_right_imagebtn);
        Activity info = phone.run(1);
        assertTrue(info instanceof SetDeviceInformationActivity);
        assertEquals("RU V1.8", text(info, R.id.sets_device_information_softwareVersion));
        assertEquals("1.0", text(info, R.id.sets_device_information_deviceVersion));
        assertEquals(info.getString(R.string.dev_name_k1_mini), text(info, R.id.sets_device_information_model));
    }

    @Test
    public void anEarlierBandGetsItsSettingsThroughThePlainScreen() throws Exception {
        // The same custom number with firmware "1.7" picks the plain screen, whose settings frame
        // is 14 bytes.
        Activity main = boundBandConnected(16, "1.7");
        menu(main, R.string.item_bracelet_zhou);
        Activity config = phone.run(1);
        assertTrue(config instanceof WristBandConfiguration);
        check(config, R.id.alarm_light, true);
        check(config, R.id.alarm_shake, false);
        check(config, R.id.call_shake, true);
        tap(config, R.id.imperial_unit);
        tap(config, R.id.save_layout);
        phone.run(2);
        assertEquals(14, band.settings.length);
        assertEquals(2, band.settings[3] & 3);
        assertEquals(1, band.settings[1] & 1); // call: shake
        // Setting 2 keeps the choices as strings: the alarm light on, the alarm shake off and the
        // imperial unit on.
        JSONObject kept = new JSONObject(App.getInstance().getUserInfo().getSetting(2));
        assertEquals("1", kept.getString("23"));
        assertEquals("0", kept.getString("24"));
        assertEquals("1", kept.getString("22")); // miles
    }

    @Test
    public void aCallAnSmsAndAnAppNotificationReachTheBandAsTheirFrames() throws Exception {
        boundBandConnected(16, "1.8");
        Application app = RuntimeEnvironment.getApplication();
        // Both the ringing state and the broadcast are set, so the call handler finds the state
        // and the number.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+7495000000");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "+7495000000"));
        phone.run(2);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        phone.run(3);
        // The listener is built by Robolectric and its onNotificationPosted is called by hand for
        // each active notification.
        NotificationCollector listener = Robolectric.buildService(NotificationCollector.class).create().get();
        Notification message = new Notification.Builder(app, "chat").setContentTitle("Anna").build();
        shadowOf(listener).addActiveNotification("com.whatsapp", 1, message);
        shadowOf(listener).addActiveNotification("com.example.game", 2, message); // no code for it: not forwarded
        for (StatusBarNotification posted : listener.getActiveNotifications()) {
            listener.onNotificationPosted(posted);
        }
        phone.run(2);

        assertEquals(3, band.notifications.size());
        int[] types = {0, 1, 10}; // call, SMS, WhatsApp (the Russian band's table)
        for (int i = 0; i < 3; i++) {
            // Each frame is 16 bytes: the type byte followed by zero padding from Arrays.copyOf.
            assertArrayEquals(Arrays.copyOf(new byte[]{(byte) types[i]}, 16), band.notifications.get(i));
        }
    }

    /** The band bound on an earlier run, with the given custom number and firmware, connected from the app's start. */
    private Activity boundBandConnected(int customNumber, String firmware) throws Exception {
        // Writing the address before deviceTab makes the app reconnect at start; run(8) lets it
        // connect and sync before returning.
        AppSettings.getInstance().setBluetoothAddress(1, BAND);
        band.setDevice(customNumber, firmware);
        Activity main = deviceTab();
        phone.run(8);
        return main;
    }

    // ---- the band's part: what it counted ----

    /** The band bound on an earlier run, with three days of walks and last night's sleep on it. */
    private void bandBoundWithThreeDays() {
        AppSettings.getInstance().setBluetoothAddress(1, BAND);
        // The morning walk is 3000 + day × 100, so day −2, −1 and 0 total 5300, 5400 and 5500 with
        // the 2500-step noon walk.
        band.setDevice(16, "1.8").setBattery(0, 80);
        for (int day = -2; day <= 0; day++) {
            band.walk(at(day, 8, 0), 3000 + day * 100, 2100, 120, 1800);
            band.walk(at(day, 12, 30), 2500, 1800, 100, 1500);
        }
        lastNight();
    }

    private void lastNight() {
        // 5-minute epochs from 21:00 to 07:00: awake until 22:00 and from 06:00, deep from 00:00 to 03:00
        for (Calendar t = calendar(-1, 21, 0); t.before(calendar(0, 7, 0)); t.add(Calendar.MINUTE, 5)) {
            int h = t.get(Calendar.HOUR_OF_DAY);
            // Only hours 21 and 6 occur as awake, so sleep runs from 22:00 to 06:00.
            boolean awake = h >= 21 && h < 22 || h >= 6 && h < 12;
            // Hours 0–2 are deep; hours 22, 23 and 3–5 are light, which gives 3 h deep and 5 h
            // light.
            boolean deep = h < 3 && !awake;
            int motion = awake ? 20 : deep ? 0 : 5;
            band.sleepSample(t.getTime(), awake ? 100 : 0, 0, 0, motion, motion, awake ? 5 : deep ? 18 : 17, 10, 0,
                    awake ? 50 : deep ? 0 : 3);
        }
    }

    private Activity syncedDashboard() throws Exception {
        bandBoundWithThreeDays();
        Activity main = deviceTab();
        // Twenty run steps leave time for the connect and the whole three-day and sleep sync.
        phone.run(20);
        return main;
    }

    private static Calendar calendar(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // The day offset goes through DAY_OF_YEAR, so month and year boundaries roll over
        // correctly.
        c.add(Calendar.DAY_OF_YEAR, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so equal arguments give equal timestamps, e.g. for
        // summaryForTimestamp.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Date at(int day, int hour, int minute) {
        return calendar(day, hour, minute).getTime();
    }

    // ---- a person's part ----

    /** Launches the app and taps the device tab of MainActivity. */
    private Activity deviceTab() throws Exception {
        phone.launch();
        // Runs until idle, up to 20, so the launch chain settles on MainActivity before the tab is
        // tapped.
        Activity main = phone.runUntilIdle(20);
        assertTrue(main instanceof MainActivity);
        tap(main, R.id.dev_sport_tab);
        return main;
    }

    private void tap(Activity screen, int id) {
        // Only a shown view is taken, so a hidden view with the same id cannot be clicked by
        // mistake.
        View view = Phone.findShown(screen.getWindow().getDecorView(), id);
        assertNotNull(screen.getClass().getSimpleName() + " shows " + screen.getResources().getResourceEntryName(id), view);
        view.performClick();
        // Idling the main looper runs the work the click posted before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void check(Activity screen, int box, boolean checked) {
        CheckBox view = screen.findViewById(box);
        // Clicks only when the state differs, so the call sets the box instead of toggling it.
        if (view.isChecked() != checked) {
            view.performClick();
        }
    }

    /** Opens the drawer and taps its entry with the given title. */
    private void menu(Activity main, int title) {
        tap(main, R.id.iv_left);
        ListView entries = main.findViewById(R.id.lv);
        // Each drawer row is built from the adapter and searched for the exact title; the first
        // match is clicked.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            View entry = entries.getAdapter().getView(i, null, entries);
            if (shows(entry, main.getString(title))) {
                entries.performItemClick(entry, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row shows the title.
        throw new AssertionError(main.getString(title) + " is not in the drawer");
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        // Depth-first through the children; any TextView whose whole text equals the title counts
        // as a match.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drags the slider's thumb sideways by the given pixels and lets go. */
    private static void drag(Activity screen, int slider, float dx) {
        View thumb = screen.findViewById(slider).findViewById(R.id.iv_item);
        long t = SystemClock.uptimeMillis();
        // Down at (10, 10), a move by dx at 50 ms, then up at the same place at 60 ms, all sharing
        // the down time t.
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    private static String cell(GridView grid, int position) {
        // Builds the cell fresh from the adapter, so it shows the data as of the last selection.
        return ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Throws if the id is not a TextView on this screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
