package com.cymetro.wankasportwristlet.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.bluetooth.protocol.SendQueue;
import com.cymetro.wankasportwristlet.bluetooth.protocol2.Crc16Calculator;
import com.cymetro.wankasportwristlet.model.BatteryInfo;
import com.cymetro.wankasportwristlet.model.DateTimePacket;
import com.cymetro.wankasportwristlet.model.DeviceInfo;
import com.cymetro.wankasportwristlet.model.GoalPacket;
import com.cymetro.wankasportwristlet.model.RemindCommand;
import com.cymetro.wankasportwristlet.model.SleepRecord2;
import com.cymetro.wankasportwristlet.model.SportRecord;
import com.cymetro.wankasportwristlet.model.TriplePacket;
import com.cymetro.wankasportwristlet.sql.dao.SourceSleepTable;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The band link as the app runs it (BleService -> BleManager -> DataSender -> BlockSender -> PacketSender ->
 * BleConnectionManager -> BleManager2 -> GATT), with the band's part played here through Robolectric's GATT
 * shadow: frames the app writes are recorded, frames the band sends are fed in as notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private App app;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyChar;
    private final List<byte[]> written = new ArrayList<>();
    private boolean refuseWrites;
    private TimeZone savedZone;

    @Before
    public void connectBoundBand() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // the links and the open database belong to one process: each test starts its own
        Phone.newProcess();
        app = (App) RuntimeEnvironment.getApplication();
        Phone.bluetoothLeOn();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        AppSettings.getInstance().setBluetoothAddress(1, MAC);
        Robolectric.buildService(BleService.class).create();
        settle();

        List<BluetoothGatt> gatts = shadowOf(BleManager.getInstance().getBandProxy().getCurrentDevice()).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        appCallback = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(uuid(0xcc03), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < 3; i++) { // OTA, command, ACK
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(0xcc10 + i),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        notifyChar = new BluetoothGattCharacteristic(uuid(0xcc20), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(notifyChar);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(band);
        band.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        settle();
        assertTrue(BleManager.getInstance().getBandProxy().isConnected());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
        Phone.newProcess();
    }

    @Test
    public void boundBandGetsInfoRequestTimePasswordAndUserInfoEachAfterTheLastIsAcked() {
        advance(5000);
        assertEquals(1, written.size());
        assertArrayEquals(frame(4, 3, 0x00, new byte[16]), written.get(0));

        ack(3, 0);
        assertHeaders(3, 104);
        byte[] time = written.get(2);
        assertEquals(0x11, time[3]);
        assertCurrentTime(time);

        ack(104, 0);
        assertHeaders(3, 104, 110);
        assertArrayEquals(new byte[]{3, 6, '0', '0', '0', '0', '0', '0', 1}, Arrays.copyOfRange(last(), 4, 13));

        ack(110, 0);
        assertHeaders(3, 104, 110, 102);
        byte[] header = written.get(written.size() - 2);
        assertArrayEquals(new byte[]{0x10, 0x27, 0, 0}, Arrays.copyOfRange(header, 8, 12)); // param = user 10000
        assertArrayEquals(new byte[]{0x10, 0x27, 0, 0}, Arrays.copyOfRange(last(), 4, 8));
        assertTrue(broadcast("ACTION_INTENT_BLUECONNSUCCESS"));
    }

    @Test
    public void clockChangeResyncsTheConnectedBand() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        settle();
        assertHeaders(104);
        assertCurrentTime(last());
    }

    @Test
    public void idleReminderGoesAsHeaderAndOneDataFrameAndItsAckReportsSuccess() {
        sender().sendIdleReminder(new RemindCommand((byte) 1, (byte) 60, (byte) 9, (byte) 0, (byte) 18, (byte) 30));
        settle();
        assertEquals(2, written.size());
        byte[] payload = {1, 60, 9, 0, 18, 30};
        int crc = new Crc16Calculator().compute(payload);
        byte[] header = written.get(0);
        assertArrayEquals(new byte[]{1, 2, 108, 0x10}, Arrays.copyOf(header, 4));
        assertEquals(crc & 0xff, header[6] & 0xff);
        assertEquals(crc >> 8, header[7] & 0xff);
        assertArrayEquals(frame(2, 108, 0x11, Arrays.copyOf(payload, 16)), written.get(1));
        assertTrue(!broadcast("ACTION_SETTING_SUCCESS"));

        ack(108, 0);
        assertTrue(broadcast("ACTION_SETTING_SUCCESS"));
    }

    @Test
    public void aBlockRefusedByTheBandIsResentUpToThreeTimesThenTheNextCommandGoes() {
        sender().sendIdleReminder(new RemindCommand((byte) 1, (byte) 60, (byte) 9, (byte) 0, (byte) 18, (byte) 30));
        sender().sendAlarms(Arrays.asList(new TriplePacket((byte) 1, (byte) 7, (byte) 30)));
        settle();
        for (int i = 0; i < 3; i++) {
            ack(108, 2);
        }
        assertHeaders(108, 108, 108, 105);
        assertTrue(!broadcast("ACTION_SETTING_SUCCESS"));
    }

    @Test
    public void aFailedWriteIsRetriedOnceThenTheCommandIsGivenUp() {
        refuseWrites = true;
        sender().sendIdleReminder(new RemindCommand((byte) 1, (byte) 60, (byte) 9, (byte) 0, (byte) 18, (byte) 30));
        sender().sendAlarms(Arrays.asList(new TriplePacket((byte) 1, (byte) 7, (byte) 30)));
        settle();
        assertHeaders(108, 108, 105, 105);
    }

    @Test
    public void aRepeatedBandCommandIsDroppedButTheScaleCommandOfTheSameTypeIsNot() {
        sender().sendIdleReminder(new RemindCommand((byte) 1, (byte) 60, (byte) 9, (byte) 0, (byte) 18, (byte) 30));
        sender().sendTimeSync(new DateTimePacket());
        sender().sendTimeSync(new DateTimePacket());
        sender().sendFamilyInfo(new GoalPacket(0, 1, 5, 0));
        settle();
        ack(108, 0);
        ack(104, 0);
        assertHeaders(108, 104);
        // the scale isn't connected: its pairing packet is tried and fails, not dropped as a duplicate
        assertTrue(broadcast("ACTION_BOUND_CHENG_PWD_SEND_FAIL"));
    }

    @Test
    public void sportBlockForTheLoggedInUserIsStoredAndAcked() {
        sendSportBlock(10000, 0);
        assertArrayEquals(ackFrame(5, 0), last());
        SportRecord r = SportInfoDao.findByTimestamp("2024-03-05 08:30:00");
        assertNotNull(r);
        assertEquals(1234, r.getSteps());
        assertEquals(900, r.getDistance());
        assertEquals(2500, r.getCalories());
        assertEquals(12, r.getSustainMins());
        assertEquals(300, SportInfoDao.findByTimestamp("2024-03-05 08:45:00").getSteps());
    }

    @Test
    public void sportBlockForAnotherUserIsAckedButDropped() {
        sendSportBlock(777, 0);
        assertArrayEquals(ackFrame(5, 0), last());
        assertNull(SportInfoDao.findByTimestamp("2024-03-05 08:30:00"));
    }

    @Test
    public void sportBlockWithABadCrcIsNackedAndDropped() {
        sendSportBlock(10000, 1);
        assertArrayEquals(ackFrame(5, 2), last());
        assertNull(SportInfoDao.findByTimestamp("2024-03-05 08:30:00"));
    }

    @Test
    public void sleepSamplesForTheUserAreStoredThenAnalysed() {
        byte[] sample = record(2024, 3, 5, 23, 30, 0x0102, 0, 0, 0);
        sample[10] = 7; // no-motion count
        int crc = new Crc16Calculator().compute(sample);
        notifyFrame(frame(2, 6, 0x10, new byte[]{1, 16, (byte) crc, (byte) (crc >> 8), 0x10, 0x27, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0}));
        notifyFrame(frame(2, 6, 0x11, sample));
        assertArrayEquals(ackFrame(6, 0), last());
        List<SleepRecord2> stored = SourceSleepTable.getAllSourceSleep();
        assertEquals(1, stored.size());
        assertEquals("2024-03-05 23:30:00", stored.get(0).getStartSecs());
        assertEquals(0x0102, stored.get(0).getStepsTotalNum());
        assertEquals(7, stored.get(0).getNoMotionTotalNum());

        advance(5000); // the transfer's end: today's sleep is analysed, then the screens are told
        boolean ended = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            ended |= "ACTION_ANIMATION_FOR_REMAIN_BLOCK".equals(i.getAction()) && i.getIntExtra("result", 0) == -1;
        }
        assertTrue(ended);
    }

    @Test
    public void batteryAndDeviceInfoFromTheBandAreKept() {
        sendBlock(4, 1, 4, new byte[]{1, 3, 0, 0});
        assertEquals(BatteryInfo.LEVEL_HIGH, App.dataManager.getBatteryLevel());
        assertTrue(broadcast("ACTION_INTENT_GET_BATTERY_INFO"));

        byte[] info = new byte[18];
        info[2] = 3; // a K1 band
        info[6] = '1';
        info[7] = '4';
        sendBlock(3, 1, 18, info);
        DeviceInfo kept = app.getUserSettings().getDevEntities().get(0);
        assertEquals("K1", kept.getModelCode());
        assertEquals("1.4", kept.getNowDeviceVersion());
        assertTrue(broadcast("ACTION_OBTAIN_DEVINFO_SUCCESS"));
    }

    @Test
    public void firstByte26FromTheBandReportsAnOldFirmware() {
        byte[] f = new byte[20];
        f[0] = 26;
        notifyFrame(f);
        assertTrue(broadcast("ACTION_DEVICE_VERSION_OLD"));
    }

    // ---- the band's part ----

    /** Records each frame the app writes and answers the write as the band's GATT server would. */
    private final BluetoothGattCallback band = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.add(c.getValue().clone());
            appCallback.onCharacteristicWrite(g, c, refuseWrites ? BluetoothGatt.GATT_FAILURE : status);
        }
    };

    /** A block from the band: its header, then {@code data} in 16-byte bodies. */
    private void sendBlock(int dataType, int count, int size, byte[] data) {
        int crc = new Crc16Calculator().compute(data);
        int frames = (data.length + 15) / 16;
        notifyFrame(frame(2, dataType, frames << 4, new byte[]{(byte) count, (byte) size, (byte) crc, (byte) (crc >> 8),
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        for (int i = 0; i < frames; i++) {
            notifyFrame(frame(2, dataType, frames << 4 | (i + 1), Arrays.copyOf(Arrays.copyOfRange(data, 16 * i,
                    Math.min(data.length, 16 * i + 16)), 16)));
        }
    }

    private void sendSportBlock(int userId, int crcSlip) {
        byte[] records = new byte[32];
        System.arraycopy(record(2024, 3, 5, 8, 30, 1234, 900, 25, 12), 0, records, 0, 16);
        System.arraycopy(record(2024, 3, 5, 8, 45, 300, 200, 3, 2), 0, records, 16, 16);
        int crc = new Crc16Calculator().compute(records) + crcSlip;
        byte[] body = new byte[16];
        body[0] = 2;
        body[1] = 16;
        body[2] = (byte) crc;
        body[3] = (byte) (crc >> 8);
        body[4] = (byte) userId;
        body[5] = (byte) (userId >> 8);
        body[6] = (byte) (userId >> 16);
        notifyFrame(frame(2, 5, 0x20, body));
        notifyFrame(frame(2, 5, 0x21, Arrays.copyOfRange(records, 0, 16)));
        notifyFrame(frame(2, 5, 0x22, Arrays.copyOfRange(records, 16, 32)));
    }

    /** One 16-byte sport record: local-clock seconds, steps, distance, kcal/100, active minutes, LE. */
    private static byte[] record(int y, int mo, int d, int h, int mi, int steps, int dist, int kcal, int mins) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, mo - 1, d, h, mi);
        long s = c.getTimeInMillis() / 1000;
        return new byte[]{(byte) s, (byte) (s >> 8), (byte) (s >> 16), (byte) (s >> 24),
                (byte) steps, (byte) (steps >> 8), 0, 0, (byte) dist, (byte) (dist >> 8), 0, 0,
                (byte) kcal, 0, (byte) mins, 0};
    }

    private void ack(int dataType, int status) {
        notifyFrame(ackFrame(dataType, status));
    }

    private static byte[] ackFrame(int dataType, int status) {
        byte[] body = new byte[16];
        body[8] = (byte) status;
        return frame(5, dataType, 0, body);
    }

    private static byte[] frame(int cmd, int dataType, int flags, byte[] body) {
        byte[] f = new byte[20];
        f[0] = 1;
        f[1] = (byte) cmd;
        f[2] = (byte) dataType;
        f[3] = (byte) flags;
        System.arraycopy(body, 0, f, 4, 16);
        return f;
    }

    private void notifyFrame(byte[] f) {
        notifyChar.setValue(f);
        appCallback.onCharacteristicChanged(gatt, notifyChar);
        settle();
    }

    /** The data types of the header frames (sequence 0) of commands the app wrote, in order. */
    private void assertHeaders(int... dataTypes) {
        List<Integer> got = new ArrayList<>();
        List<Integer> want = new ArrayList<>();
        for (byte[] f : written) {
            if (f[1] != 5 && (f[3] & 0xf) == 0) {
                got.add(f[2] & 0xff);
            }
        }
        for (int t : dataTypes) {
            want.add(t);
        }
        assertEquals(want, got);
    }

    /** A time frame's body: the phone's date, weekday and language, and its time of day sent within the last minute. */
    private static void assertCurrentTime(byte[] f) {
        byte[] now = new DateTimePacket().toBytes();
        assertArrayEquals(Arrays.copyOf(now, 4), Arrays.copyOfRange(f, 4, 8));
        int late = (now[4] - f[8]) * 3600 + (now[5] - f[9]) * 60 + now[6] - f[10];
        assertTrue(late >= 0 && late < 60);
        assertEquals(now[7], f[11]);
        assertArrayEquals(new byte[8], Arrays.copyOfRange(f, 12, 20));
    }

    private byte[] last() {
        return written.get(written.size() - 1);
    }

    private boolean broadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static BleManager.DeviceSender sender() {
        return BleManager.getInstance().getDeviceSender();
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }

    /** Runs the main looper and the send queues' thread until neither has work due. */
    private static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ShadowLooper trans = shadowOf(SendQueue.thread.getLooper());
        do {
            main.idle();
            trans.idle();
        } while (!main.isIdle() || !trans.isIdle());
    }

    private static void advance(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }
}
