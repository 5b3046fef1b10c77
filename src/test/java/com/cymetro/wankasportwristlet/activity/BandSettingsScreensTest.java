/*
 * Drives band-setting screens under Robolectric and checks two outcomes: the command each screen
 * puts on BleManager's command channel, and the JSON kept in the user's setting slots. Before each
 * test, playPhone brings up a fresh process, turns Bluetooth LE on, starts BleService, drains the
 * send queue's looper and sets connection proxy 1 to state 1, so every test starts with a linked
 * band. queuedForBand reads the channel's private pending queue and sent-packet map by reflection.
 * bandAcks sends the acknowledgement broadcast and drains the main looper so receivers run before
 * the assertions. The scale tests instead check the guest's login redirect and which stored
 * address survives unbinding.
 */
package com.cymetro.wankasportwristlet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.bluetooth.BleService;
import com.cymetro.wankasportwristlet.bluetooth.protocol.Command;
import com.cymetro.wankasportwristlet.bluetooth.protocol.SendQueue;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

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
 * Band-settings rules through their screens (the jobs themselves run from the start with the stand-in band in
 * BandJobsTest): what a screen queues for the band (the command channel of BleManager) and what it keeps in the
 * user's setting slots. The band's ACK is stood for by the ACTION_SETTING_SUCCESS broadcast BleManager sends on it.
 */
@RunWith(RobolectricTestRunner.class)
public class BandSettingsScreensTest {

    /**
     * Set in playPhone before every test; bandAcks sends its broadcast through it.
     */
    Application app;

    /** The phone: Bluetooth LE present and on; BleService started as App starts it; the band's link up. */
    @Before
    public void playPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.newProcess(); // a new process for each test: this test's database and BleManager
        Phone.bluetoothLeOn();
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1; idling the SendQueue
        // thread's looper next lets any work posted there run before the link state is set.
        Robolectric.buildService(BleService.class).create().startCommand(0, 1);
        shadowOf(SendQueue.thread.getLooper()).idle();
        // State 1 is the linked state every test starts from; the away-band test overrides it with
        // 2 after this runs.
        BleConnectionManager.getProxy(1).setConnectionState(1);
    }

    /** The payload of the band command (subtype 1, cmd 2) of this data type on the command channel, or null. */
    @SuppressWarnings("unchecked")
    static byte[] queuedForBand(int dataType) throws Exception {
        // Draining the send thread first makes commands the screen handed off visible in the queue
        // or the sent map before they are read.
        shadowOf(SendQueue.thread.getLooper()).idle();
        // The channel and both collections are private, so reflection reads them; if
        // commandChannel, queue or sentPackets is renamed, this throws NoSuchFieldException rather
        // than returning null.
        Field channelField = BleManager.class.getDeclaredField("commandChannel");
        channelField.setAccessible(true);
        SendQueue channel = (SendQueue) channelField.get(BleManager.getInstance());
        Field queue = SendQueue.class.getDeclaredField("queue");
        Field sent = SendQueue.class.getDeclaredField("sentPackets");
        queue.setAccessible(true);
        sent.setAccessible(true);
        // Pending and already-sent commands are merged because a command may have moved from the
        // queue to the string-keyed sent map by the time the looper is idle; checking only one of
        // them could miss it.
        List<Command> commands = new ArrayList<>((Collection<Command>) queue.get(channel));
        commands.addAll(((Map<String, Command>) sent.get(channel)).values());
        // The first match wins: with several matching commands, the one found first, searching the
        // queue before the sent map, is returned.
        for (Command c : commands) {
            if (c.getSubType() == 1 && c.getCmdType() == 2 && c.getDataType() == dataType) {
                return c.getPayload();
            }
        }
        // null means no such command was either queued or sent, which the away-band test asserts.
        return null;
    }

    /**
     * Plays the band's acknowledgement for one data type: the type travels as a byte extra named
     * type, so a value over 127 would wrap in the cast; idling the main looper delivers the
     * broadcast to registered receivers before the caller checks the saved slots.
     */
    void bandAcks(int dataType) {
        app.sendBroadcast(new Intent("ACTION_SETTING_SUCCESS").putExtra("type", (byte) dataType));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withTheBandAwayNothingIsQueuedOrSaved() throws Exception {
        // Setting state 2 after playPhone's 1 leaves the band disconnected before the screen is
        // built, so the screen sees it away from the start.
        BleConnectionManager.getProxy(1).setConnectionState(2);
        ClockAndSpaceActivity screen = Robolectric.buildActivity(ClockAndSpaceActivity.class).setup().get();
        screen.findViewById(R.id.textViewSpace).performClick();
        screen.findViewById(R.id.btn_start_remind).performClick();
        // Save is clicked after the remind switch is toggled; with the band away, the screen must
        // show the toast, queue nothing for type 108, and leave slot 5 unchanged.
        screen.findViewById(R.id.sava_space_layout).performClick();

        assertNull(queuedForBand(108));
        assertEquals(app.getString(R.string.wanka_160), ShadowToast.getTextOfLatestToast());
        // Key 56 of slot 5 still holding 1 shows that the toggled switch was not persisted.
        assertEquals(1, new JSONObject(App.getInstance().getUserInfo().getSetting(5)).getInt("56")); // still on
    }

    @Test
    public void notificationSettingsKeepLightThenShakeAsTheNewBandScreenReadsThem() throws Exception {
        // The band screen's checkboxes are set first, then the notification screen is opened from
        // it, so the test checks that both screens write to slot 2 without one overwriting the
        // other's keys.
        Activity band = Robolectric.buildActivity(WristBandConfiguration_new.class).setup().get();
        ((CheckBox) band.findViewById(R.id.alarm_light)).setChecked(true);
        ((CheckBox) band.findViewById(R.id.alarm_shake)).setChecked(false);
        band.findViewById(R.id.btn_notification).performClick();
        // The intent the band screen started is reused to build the notification screen, carrying
        // whatever extras the band screen set.
        Intent open = shadowOf(band).getNextStartedActivity();
        Activity notifications = Robolectric.buildActivity(NotificationSettingActivity.class, open).setup().get();
        ((CheckBox) notifications.findViewById(R.id.vk_shake)).setChecked(true);
        ((CheckBox) notifications.findViewById(R.id.vk_light)).setChecked(false);
        notifications.findViewById(R.id.save_layout).performClick();
        // Saving must put a type 103 command on the channel; slot 2 is read only after
        // bandAcks(103) has been delivered.
        byte[] packet = queuedForBand(103);
        assertTrue(packet != null);
        bandAcks(103);

        JSONObject slot2 = new JSONObject(App.getInstance().getUserInfo().getSetting(2));
        assertEquals("1", slot2.getString("23")); // alarm light
        assertEquals("0", slot2.getString("24")); // alarm shake
        assertEquals("1", slot2.getString("2d")); // VK shake
        // Both screens are rebuilt from stored state, so the saved values are checked as read
        // back, not only as written.
        Activity reopened = Robolectric.buildActivity(NotificationSettingActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.shake_vk).getVisibility()); // its count row with it
        Activity again = Robolectric.buildActivity(WristBandConfiguration_new.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.alarm_light)).isChecked());
        assertTrue(!((CheckBox) again.findViewById(R.id.alarm_shake)).isChecked());
    }

    @Test
    public void scaleScreenAsksTheGuestForARealLogin() {
        // playPhone sets up no login, so the user is a guest and the scale screen starts the login
        // screen for a result during its own setup.
        Activity screen = Robolectric.buildActivity(ElectronicScaleActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginAcitivty.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(3, login.requestCode);
        assertEquals(3, login.intent.getIntExtra("intent_send_data", 0));
    }

    @Test
    public void unbindingTheScaleKeepsTheBandsAddress() {
        // The band's address is kept in user_info and the scale's in AppSettings slot 3, so
        // unbinding the scale must change only the latter.
        App.getInstance().getUserInfo().setBlueAddress("AA:BB:CC:DD:EE:01"); // the band, kept in user_info
        AppSettings.getInstance().setBluetoothAddress(3, "AA:BB:CC:DD:EE:03"); // the scale

        ElectronicScaleActivity.unbindScale();

        assertEquals("", AppSettings.getInstance().getBluetoothAddress(3));
        // The cached user is cleared before the check, so the band address is read again after the
        // unbinding rather than taken from the object already in memory.
        App.getInstance().clearCachedUser();
        assertEquals("AA:BB:CC:DD:EE:01", App.getInstance().getUserInfo().getBlueAddress());
    }
}
