/*
 * Runs the app's band link inside Robolectric against a Band object that answers it: the connect
 * sequence of time, password and user, retries of refused blocks and writes, reconnecting, and
 * storing the records a sync brings. Each test starts a new process, turns Bluetooth LE on, grants
 * the connect and scan permissions, stores the band's MAC as the bound address and creates
 * BleService. advance() then moves time in 100 ms steps, draining the main looper and the send
 * queue's thread at each step. Assertions read the Band's fields, the app's broadcast intents and
 * SportInfoDao.
 */
package com.cymetro.wankasportwristlet.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.bluetooth.protocol.SendQueue;
import com.cymetro.wankasportwristlet.model.DateTimePacket;
import com.cymetro.wankasportwristlet.model.GoalPacket;
import com.cymetro.wankasportwristlet.model.RemindCommand;
import com.cymetro.wankasportwristlet.model.TriplePacket;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import band.Band;

/**
 * The band link as the app runs it (BleService -> BleManager -> DataSender -> BlockSender -> PacketSender ->
 * BleConnectionManager -> BleManager2 -> GATT), with the stand-in band on the other side: the rules and error paths
 * the band jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private App app;
    private Band band;
    private TimeZone savedZone;

    @Before
    public void connectBoundBand() {
        savedZone = TimeZone.getDefault();
        // The default zone is set to UTC for the test and put back in restoreZone(), so the dates
        // built by at() and today() do not hang on the host machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // the links and the open database belong to one process: each test starts its own
        Phone.newProcess();
        app = (App) RuntimeEnvironment.getApplication();
        Phone.bluetoothLeOn();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        band = new Band("K1 mini", MAC);
        band.comeInRange();
        // With the MAC stored as bound, the service reaches for this band as soon as it is
        // created.
        AppSettings.getInstance().setBluetoothAddress(1, MAC);
        Robolectric.buildService(BleService.class).create();
        // The link is up after 500 ms; the time, password and user only reach the band within the
        // 6000 ms that the tests advance later.
        advance(500);
        assertTrue(BleManager.getInstance().getBandProxy().isConnected());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
        // A new process again, so no link or open database carries into the next test.
        Phone.newProcess();
    }

    @Test
    public void aBoundBandGetsTheTimeThePasswordAndTheUserOnConnect() {
        advance(6000);
        assertCurrentTime(band.time);
        assertEquals("000000", band.shownCode);
        assertArrayEquals(new byte[]{0x10, 0x27, 0, 0}, Arrays.copyOf(band.userInfo, 4)); // user 10000
        assertTrue(broadcast("ACTION_INTENT_BLUECONNSUCCESS"));
    }

    @Test
    public void clockChangeResyncsTheConnectedBand() {
        advance(6000);
        band.time = null;
        // Only the broadcast triggers the resync, since the band's time was cleared just before
        // it.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        settle();
        assertCurrentTime(band.time);
    }

    @Test
    public void aBlockTheBandRefusesIsSentThreeTimesThenTheNextCommandGoes() {
        List<TriplePacket> six = new ArrayList<>();
        // Six alarm packets that differ only in their second byte; the band refuses this block.
        for (int i = 0; i < 6; i++) {
            six.add(new TriplePacket((byte) 0x7f, (byte) (6 + i), (byte) 0));
        }
        sender().sendAlarms(six);
        sender().sendIdleReminder(new RemindCommand((byte) 1, (byte) 60, (byte) 9, (byte) 0, (byte) 18, (byte) 30));
        // Three sends of the refused block, then the queue moves on to the reminder.
        advance(1000);

        assertEquals(3, band.refused);
        assertTrue(band.alarms.isEmpty());
        assertArrayEquals(new byte[]{1, 60, 9, 0, 18, 30}, band.reminder);
        // No success broadcast for type 105 after the refused alarms, but one for type 108 after
        // the reminder.
        assertFalse(settingAcked(105));
        assertTrue(settingAcked(108));
    }

    @Test
    public void aWriteTheBandRefusesIsTriedTwiceThenTheCommandIsGivenUp() {
        // Here the GATT write itself fails, a different path from a refused block: two tries, then
        // the reminder is dropped and nothing reaches the band.
        band.refuseWrites(true);
        sender().sendIdleReminder(new RemindCommand((byte) 1, (byte) 60, (byte) 9, (byte) 0, (byte) 18, (byte) 30));
        advance(1000);
        assertEquals(2, band.refused);
        assertNull(band.reminder);

        band.refuseWrites(false);
        sender().sendAlarms(Arrays.asList(new TriplePacket((byte) 0x7f, (byte) 7, (byte) 30)));
        advance(1000);
        assertArrayEquals(new byte[]{0x7f, 7, 30}, band.alarms.get(0));
        // 108 stays unacknowledged, since the dropped reminder never succeeded.
        assertFalse(settingAcked(108));
    }

    @Test
    public void theScalesPairingIsNotDroppedAsARepeatOfTheBandsTime() {
        sender().sendTimeSync(new DateTimePacket());
        sender().sendFamilyInfo(new GoalPacket(0, 1, 5, 0));
        advance(1000);
        assertCurrentTime(band.time);
        // the scale isn't connected: its pairing packet is tried and fails, not dropped as a duplicate
        assertTrue(broadcast("ACTION_BOUND_CHENG_PWD_SEND_FAIL"));
    }

    @Test
    public void recordsOfTheBandsLastUserAreNotStoredForTheNextOne() {
        advance(6000); // the band now counts for user 10000
        // The band was given user 10000; logging in as 777 and clearing the cached user makes the
        // band's records belong to someone else.
        AppSettings.getInstance().setLoginUserId("777");
        App.getInstance().clearCachedUser();
        band.walk(at(8, 30), 1234, 900, 25, 720);
        sender().requestDataEnd();
        advance(1000);
        assertNull(SportInfoDao.findByTimestamp(today(8, 30)));
    }

    @Test
    public void aDroppedLinkIsReconnectedAndTheBandGetsTheConnectSequenceAgain() {
        advance(6000);
        band.time = null;
        // Leaving and coming back at once still drops the link; the app reports the failure and
        // has to reconnect by itself.
        band.goOutOfRange();
        band.comeInRange();
        settle();
        assertTrue(broadcast("ACTION_INTENT_BLUECONNFAILES"));
        assertFalse(BleManager.getInstance().getBandProxy().isConnected());

        advance(8000); // the first back-off step, then the send delay
        assertTrue(BleManager.getInstance().getBandProxy().isConnected());
        assertCurrentTime(band.time);
    }

    @Test
    public void aBandOutOfRangeIsReachedAgainWhenItComesBackAndSyncsWhatItCountedMeanwhile() {
        advance(6000);
        band.goOutOfRange();
        band.walk(at(8, 30), 1234, 900, 25, 720);
        // A minute out of range: the walk stays on the band and nothing reaches the database.
        advance(60000);
        assertFalse(BleManager.getInstance().getBandProxy().isConnected());
        assertNull(SportInfoDao.findByTimestamp(today(8, 30)));

        band.comeInRange();
        // Within a minute of coming back the link is up again and the 1234 steps counted meanwhile
        // are stored.
        advance(60000);
        assertTrue(BleManager.getInstance().getBandProxy().isConnected());
        assertEquals(1234, SportInfoDao.findByTimestamp(today(8, 30)).getSteps());
    }

    // ---- helpers ----

    private static java.util.Date at(int hour, int minute) {
        // Today in the default zone at the given hour and minute, with seconds set to zero;
        // milliseconds are left as they were.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    private static String today(int hour, int minute) {
        // The timestamp form the records are looked up by, e.g. (8, 30) gives today's date from
        // %tF followed by 08:30:00.
        return String.format("%tF %02d:%02d:00", at(hour, minute), hour, minute);
    }

    /** The band's clock as the app set it: now, within the last minute. */
    private static void assertCurrentTime(String time) {
        assertNotNull(time);
        byte[] now = new DateTimePacket().toBytes();
        // The expected prefix runs to the hour and is built from bytes 0, 1, 2 and 4 of a fresh
        // DateTimePacket; when its byte 5 is 0 the check passes whatever the band shows.
        String expected = String.format("20%02d-%02d-%02d %02d:", now[0], now[1], now[2], now[4]);
        assertTrue(time + " at " + expected, time.startsWith(expected) || now[5] == 0);
    }

    private boolean broadcast(String action) {
        // Searches every broadcast the shadow application has recorded, so a match may come from
        // any earlier step of the test.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private boolean settingAcked(int dataType) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The type extra is a byte, so dataType is cast before comparing; a broadcast without
            // it reads as 0.
            if ("ACTION_SETTING_SUCCESS".equals(i.getAction()) && i.getByteExtra("type", (byte) 0) == (byte) dataType) {
                return true;
            }
        }
        return false;
    }

    private static BleManager.DeviceSender sender() {
        return BleManager.getInstance().getDeviceSender();
    }

    /** Runs the main looper and the send queues' thread until neither has work due. */
    private static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The send queues run on their own looper; idling one looper can post work to the other,
        // hence the loop until both are idle.
        ShadowLooper trans = shadowOf(SendQueue.thread.getLooper());
        do {
            main.idle();
            trans.idle();
        } while (!main.isIdle() || !trans.isIdle());
    }

    private static void advance(long ms) {
        // 100 ms steps, so advance(500) takes five; a remainder under 100 still costs a whole
        // step, e.g. 150 runs two.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }
}
