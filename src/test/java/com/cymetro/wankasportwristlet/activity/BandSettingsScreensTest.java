package com.cymetro.wankasportwristlet.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.bluetooth.BleService;
import com.cymetro.wankasportwristlet.bluetooth.protocol.Command;
import com.cymetro.wankasportwristlet.bluetooth.protocol.SendQueue;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The band-settings jobs, each through its screen: what the screen queues for the band (the command channel of
 * BleManager, as the band's link would take it) and what it stores in the user's setting slots. The band's ACK
 * is stood for by the ACTION_SETTING_SUCCESS broadcast that BleManager sends on it.
 */
@RunWith(RobolectricTestRunner.class)
public class BandSettingsScreensTest {

    Application app;

    /** The phone: Bluetooth LE present and on; BleService started as App starts it; the band's link up. */
    @Before
    public void playPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.newProcess(); // a new process for each test: this test's database and BleManager
        Phone.bluetoothLeOn();
        Robolectric.buildService(BleService.class).create().startCommand(0, 1);
        shadowOf(SendQueue.thread.getLooper()).idle();
        BleConnectionManager.getProxy(1).setConnectionState(1);
    }

    /** The payload of the band command (subtype 1, cmd 2) of this data type on the command channel, or null. */
    @SuppressWarnings("unchecked")
    static byte[] queuedForBand(int dataType) throws Exception {
        shadowOf(SendQueue.thread.getLooper()).idle();
        Field channelField = BleManager.class.getDeclaredField("commandChannel");
        channelField.setAccessible(true);
        SendQueue channel = (SendQueue) channelField.get(BleManager.getInstance());
        Field queue = SendQueue.class.getDeclaredField("queue");
        Field sent = SendQueue.class.getDeclaredField("sentPackets");
        queue.setAccessible(true);
        sent.setAccessible(true);
        List<Command> commands = new ArrayList<>((Collection<Command>) queue.get(channel));
        commands.addAll(((Map<String, Command>) sent.get(channel)).values());
        for (Command c : commands) {
            if (c.getSubType() == 1 && c.getCmdType() == 2 && c.getDataType() == dataType) {
                return c.getPayload();
            }
        }
        return null;
    }

    void bandAcks(int dataType) {
        app.sendBroadcast(new Intent("ACTION_SETTING_SUCCESS").putExtra("type", (byte) dataType));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedAlarmIsQueuedForTheBandAndKeptInSlot4() throws Exception {
        ClockAndSpaceActivity screen = Robolectric.buildActivity(ClockAndSpaceActivity.class).setup().get();
        screen.findViewById(R.id.base_right_imagebtn).performClick();
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity adder = Robolectric.buildActivity(UserAddNewClockActivity.class, add).setup().get();
        adder.findViewById(R.id.base_right_btn).performClick(); // done: 08:08, no weekday
        ShadowActivity added = shadowOf(adder);
        shadowOf(screen).receiveResult(add, added.getResultCode(), added.getResultIntent());
        screen.findViewById(R.id.sava_clock_layout).performClick();

        assertArrayEquals(new byte[]{0x7F, 8, 8}, queuedForBand(105)); // no weekday: every day
        bandAcks(105);
        JSONObject alarm = new JSONArray(App.getInstance().getUserInfo().getSetting(4)).getJSONObject(0);
        assertEquals(8, alarm.getInt("41"));
        assertEquals(8, alarm.getInt("42"));
    }

    @Test
    public void alarmWeekdaysArePackedOneBitEachWithBit7Set() throws Exception {
        ClockAndSpaceActivity screen = Robolectric.buildActivity(ClockAndSpaceActivity.class).setup().get();
        screen.findViewById(R.id.base_right_imagebtn).performClick();
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        boolean[] days = {true, false, true, false, false, false, false, false};
        shadowOf(screen).receiveResult(add, 1, new Intent().putExtra("hour", 6).putExtra("minute", 45)
                .putExtra("weeksChoosed", days).putExtra("createTime", System.currentTimeMillis()));
        screen.findViewById(R.id.sava_clock_layout).performClick();

        assertArrayEquals(new byte[]{(byte) 0x85, 6, 45}, queuedForBand(105));
    }

    @Test
    public void aSixthAlarmIsRefused() throws Exception {
        JSONArray five = new JSONArray();
        for (int i = 0; i < 5; i++) {
            five.put(new JSONObject().put("41", 7 + i).put("42", 0).put("44", 0)
                    .put("43", new JSONArray("[0,0,0,0,0,0,0]")).put("45", 0L));
        }
        App.getInstance().getUserInfo().setSetting(4, five.toString());
        ClockAndSpaceActivity screen = Robolectric.buildActivity(ClockAndSpaceActivity.class).setup().get();
        screen.findViewById(R.id.base_right_imagebtn).performClick();

        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.max_clock_size), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheBandAwayNothingIsQueuedOrSaved() throws Exception {
        BleConnectionManager.getProxy(1).setConnectionState(2);
        ClockAndSpaceActivity screen = Robolectric.buildActivity(ClockAndSpaceActivity.class).setup().get();
        screen.findViewById(R.id.textViewSpace).performClick();
        screen.findViewById(R.id.btn_start_remind).performClick();
        screen.findViewById(R.id.sava_space_layout).performClick();

        assertNull(queuedForBand(108));
        assertEquals(app.getString(R.string.wanka_160), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new JSONObject(App.getInstance().getUserInfo().getSetting(5)).getInt("56")); // still on
    }

    @Test
    public void sedentaryReminderIsKeptInSlot5AndQueuedAsRemindCommand() throws Exception {
        ClockAndSpaceActivity screen = Robolectric.buildActivity(ClockAndSpaceActivity.class).setup().get();
        screen.findViewById(R.id.textViewSpace).performClick();
        screen.findViewById(R.id.btn_start_remind).performClick(); // on -> off
        screen.findViewById(R.id.sava_space_layout).performClick();

        // off, 30 minutes, 08:00 to 18:00
        assertArrayEquals(new byte[]{0, 30, 8, 0, 18, 0}, queuedForBand(108));
        JSONObject slot5 = new JSONObject(App.getInstance().getUserInfo().getSetting(5));
        assertEquals(0, slot5.getInt("56"));
        assertEquals(30, slot5.getInt("51"));
        assertEquals(18, slot5.getInt("54"));
    }

    @Test
    public void wristBandConfigurationQueuesCompactReminderPacketAndKeepsItsSettings() throws Exception {
        Activity screen = Robolectric.buildActivity(WristBandConfiguration.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.alarm_light)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.alarm_shake)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.call_shake)).setChecked(true);
        screen.findViewById(R.id.save_layout).performClick();

        byte[] packet = queuedForBand(103);
        assertEquals(14, packet.length);
        assertEquals(2, packet[3] & 3); // alarm: light (bit 1) without shake (bit 0)
        assertEquals(1, packet[1] & 1); // call: shake
        bandAcks(103);
        JSONObject slot2 = new JSONObject(App.getInstance().getUserInfo().getSetting(2));
        assertEquals("1", slot2.getString("23"));
        assertEquals("0", slot2.getString("24"));
        assertEquals("1", slot2.getString("2a"));
        assertTrue(AppSettings.getInstance().getShakeSetting().startsWith("["));
    }

    @Test
    public void notificationSettingsKeepLightThenShakeAsTheNewBandScreenReadsThem() throws Exception {
        Activity band = Robolectric.buildActivity(WristBandConfiguration_new.class).setup().get();
        ((CheckBox) band.findViewById(R.id.alarm_light)).setChecked(true);
        ((CheckBox) band.findViewById(R.id.alarm_shake)).setChecked(false);
        band.findViewById(R.id.btn_notification).performClick();
        Intent open = shadowOf(band).getNextStartedActivity();
        Activity notifications = Robolectric.buildActivity(NotificationSettingActivity.class, open).setup().get();
        ((CheckBox) notifications.findViewById(R.id.vk_shake)).setChecked(true);
        ((CheckBox) notifications.findViewById(R.id.vk_light)).setChecked(false);
        notifications.findViewById(R.id.save_layout).performClick();
        byte[] packet = queuedForBand(103);
        assertTrue(packet != null);
        bandAcks(103);

        JSONObject slot2 = new JSONObject(App.getInstance().getUserInfo().getSetting(2));
        assertEquals("1", slot2.getString("23")); // alarm light
        assertEquals("0", slot2.getString("24")); // alarm shake
        assertEquals("1", slot2.getString("2d")); // VK shake
        Activity again = Robolectric.buildActivity(WristBandConfiguration_new.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.alarm_light)).isChecked());
        assertTrue(!((CheckBox) again.findViewById(R.id.alarm_shake)).isChecked());
    }

    @Test
    public void deviceInformationShowsTheBandsUpgradeInfo() {
        // the band's device-info reply as BleManager stores it: K1 mini for Europe (custom number 14), hw 1.0, sw 1.8
        DeviceInfo band = DeviceInfo.parse(new byte[]{0, 1, 14, 0, '1', '0', '1', '8', 'K', '1', 'M', 0, 0, 0, 0, 0, 0, 0});
        band.setSyncState(0);
        App.getInstance().getUserSettings().putDevEntity(band);

        Activity screen = Robolectric.buildActivity(SetDeviceInformationActivity.class).setup().get();
        assertEquals("EU V1.8", text(screen, R.id.sets_device_information_softwareVersion));
        assertEquals("1.0", text(screen, R.id.sets_device_information_deviceVersion));
        assertEquals(app.getString(R.string.dev_name_k1_mini), text(screen, R.id.sets_device_information_model));
        assertEquals(app.getString(R.string.SetDeviceInformationActivity_64x32),
                text(screen, R.id.sets_device_information_subDeviceType));
    }

    @Test
    public void scaleScreenAsksTheGuestForARealLogin() {
        Activity screen = Robolectric.buildActivity(ElectronicScaleActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginAcitivty.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(3, login.requestCode);
        assertEquals(3, login.intent.getIntExtra("intent_send_data", 0));
    }

    @Test
    public void unbindingTheScaleKeepsTheBandsAddress() {
        App.getInstance().getUserInfo().setBlueAddress("AA:BB:CC:DD:EE:01"); // the band, kept in user_info
        AppSettings.getInstance().setBluetoothAddress(3, "AA:BB:CC:DD:EE:03"); // the scale

        ElectronicScaleActivity.unbindScale();

        assertEquals("", AppSettings.getInstance().getBluetoothAddress(3));
        App.getInstance().clearCachedUser();
        assertEquals("AA:BB:CC:DD:EE:01", App.getInstance().getUserInfo().getBlueAddress());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }
}
