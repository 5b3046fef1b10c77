package band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the sport wristband on the phone's Bluetooth LE, under Robolectric's Bluetooth shadows. It is not
 * the band rebuilt: it plays the band's side of the app's link so that the app's own code runs. While in range it
 * advertises its name and address to every LE scan the app runs; it takes the app's GATT connection and offers the
 * service the app looks for (0000cc03: three writable characteristics, OTA data, commands and ACKs, in that order,
 * and one notify-only characteristic with its 0x2902 descriptor). It reassembles the 20-byte frames the app writes
 * into blocks, checks each block's length (count x size) and CRC-16 and ACKs it (status 0; 2 for a bad block; 1 for
 * more alarms than its five places), and keeps what the blocks carry (time, user info, settings, alarms, the
 * sedentary reminder, the pairing code it shows, notifications). It answers the device-info request with its device
 * info and battery level, then sends the sport records and raw sleep samples handed to it, tagged with the user id
 * the app gave it, until the app ACKs them. It takes a firmware upgrade (the OTA header and frames written in
 * arrival order), checks each frame's byte sum and each image's length, frame count and CRC-16, notifies once per
 * frame, and after the picture image restarts with the firmware's version (a firmware image for this stand-in
 * starts with its version as "x.y").
 */
public class Band {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final String address;
    private final BluetoothDevice device;
    /** The band's radio: what it answers reaches the app a moment later, on the app's main thread. */
    private final Handler radio = new Handler(Looper.getMainLooper());

    private boolean inRange;
    private boolean refusing;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected;
    private boolean subscribed;
    private BluetoothGattCharacteristic otaData;
    private BluetoothGattCharacteristic notifier;

    private int customNumber = 14;
    private final String hardware = "1.0";
    private String version = "1.8";
    private int batteryState;
    private int batteryLevel = 80;

    private final List<byte[]> records = new ArrayList<>();
    private final List<Integer> recordTypes = new ArrayList<>();
    private String day = "";
    private int daySteps;
    private int dayMetres;
    private int dayKcal;

    /** Blocks waiting for the app's ACK, the first one sent. */
    private final Deque<byte[][]> outbox = new ArrayDeque<>();
    private boolean awaitingAck;
    private int tries;
    private final Map<Integer, List<byte[]>> inbound = new HashMap<>();

    // what the app sent
    public String time;
    public byte[] userInfo;
    public byte[] settings;
    public List<byte[]> alarms = new ArrayList<>();
    public byte[] reminder;
    public String shownCode;
    public final List<byte[]> notifications = new ArrayList<>();
    public byte[] firmware;
    public byte[] picture;
    /** The app's writes and blocks the band refused. */
    public int refused;

    // an upgrade being received
    private int imageKind;
    private int imageFrames;
    private int imageLength;
    private int imageCrc;
    private int framesIn;
    private ByteArrayOutputStream image;
    private byte[] frame;
    private int frameFill;

    public Band(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
    }

    /** Its device info: the custom number (region and model) and the firmware version "x.y". */
    public Band setDevice(int customNumber, String version) {
        this.customNumber = customNumber;
        this.version = version;
        return this;
    }

    public Band setBattery(int state, int level) {
        batteryState = state;
        batteryLevel = level;
        return this;
    }

    /**
     * Counts a walk ending at the given time: the band keeps the day's running totals of steps, metres and kcal
     * (sent in tenths) and records them with the walk's active time in seconds.
     */
    public void walk(Date at, int steps, int metres, int kcal, int activeSeconds) {
        String today = String.format("%tF", at);
        if (!today.equals(day)) {
            day = today;
            daySteps = dayMetres = dayKcal = 0;
        }
        daySteps += steps;
        dayMetres += metres;
        dayKcal += kcal;
        byte[] r = new byte[16];
        putLe(r, 0, deviceSeconds(at), 4);
        putLe(r, 4, daySteps, 4);
        putLe(r, 8, dayMetres, 4);
        putLe(r, 12, dayKcal * 10, 2);
        putLe(r, 14, activeSeconds, 2);
        keep(5, r);
    }

    /**
     * Records a 5-minute sleep epoch: its start, the steps, then the counters in the frame's order (walks, longest
     * walk, slopes, largest slope, no-motion count, X-axis-unchanged count, its longest run, X-axis average).
     */
    public void sleepSample(Date at, int steps, int... counters) {
        byte[] r = new byte[16];
        putLe(r, 0, deviceSeconds(at), 4);
        putLe(r, 4, steps, 2);
        for (int i = 0; i < counters.length; i++) {
            r[6 + i] = (byte) counters[i];
        }
        keep(6, r);
    }

    private void keep(int dataType, byte[] record) {
        records.add(record);
        recordTypes.add(dataType);
    }

    public void comeInRange() {
        inRange = true;
        radio.removeCallbacks(advertise);
        radio.post(advertise);
    }

    /** Out of range: the link drops and the band is no longer seen. */
    public void goOutOfRange() {
        inRange = false;
        if (connected) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** While refusing, every write the app makes fails (GATT_FAILURE) and is not taken. */
    public void refuseWrites(boolean refuse) {
        refusing = refuse;
    }

    public boolean isConnected() {
        return connected;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!inRange) {
                return;
            }
            if (!connected) {
                byte[] advert = new byte[2 + name.length()];
                advert[0] = (byte) (1 + name.length());
                advert[1] = 0x09; // complete local name
                System.arraycopy(name.getBytes(), 0, advert, 2, name.length());
                for (BluetoothAdapter.LeScanCallback scan
                        : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                    scan.onLeScan(device, -60, advert);
                }
            }
            radio.postDelayed(this, 1000);
        }
    };

    // ---- the link ----

    private void onGattConnection(BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(server);
        BluetoothGattService service = new BluetoothGattService(uuid(0xcc03), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        otaData = writable(service, 0xcc04);
        writable(service, 0xcc05);
        writable(service, 0xcc06);
        notifier = new BluetoothGattCharacteristic(uuid(0xcc07), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifier.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notifier);
        // a connection takes the radio a moment
        radio.postDelayed(() -> {
            if (g == gatt && inRange && !connected && !shadowOf(g).isClosed()) {
                shadowOf(g).notifyConnection(address);
            }
        }, 100);
    }

    private static BluetoothGattCharacteristic writable(BluetoothGattService service, int uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(c);
        return c;
    }

    /** The band's end of the GATT link: it sees each of the app's calls and passes the answer on. */
    private final BluetoothGattCallback server = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            connected = state == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                subscribed = false;
                awaitingAck = false;
                inbound.clear();
                frame = null;
            }
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            subscribed = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue());
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            radio.post(() -> {
                if (refusing) {
                    refused++;
                    app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
                    return;
                }
                app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_SUCCESS);
                if (c == otaData || frame != null) {
                    takeUpgrade(value);
                } else {
                    takeFrame(value);
                }
            });
        }
    };

    /** A frame to the app, as a notification. */
    private void tell(byte[] f) {
        BluetoothGatt g = gatt;
        radio.post(() -> {
            if (g == gatt && connected && subscribed) {
                notifier.setValue(f);
                app.onCharacteristicChanged(g, notifier);
            }
        });
    }

    // ---- the app's blocks ----

    private void takeFrame(byte[] f) {
        int cmd = f[1];
        int dataType = f[2] & 0xff;
        if (cmd == 5) {
            acked(dataType, f[12]);
            return;
        }
        int packets = (f[3] >> 4) & 0xf;
        int seq = f[3] & 0xf;
        List<byte[]> block = inbound.get(dataType);
        if (seq == 0) {
            block = new ArrayList<>();
            inbound.put(dataType, block);
        } else if (block == null || block.size() != seq) {
            return; // a data frame out of its block
        }
        block.add(Arrays.copyOfRange(f, 4, 20));
        if (block.size() == packets + 1) {
            inbound.remove(dataType);
            byte[] header = block.get(0);
            byte[] data = new byte[16 * packets];
            for (int i = 0; i < packets; i++) {
                System.arraycopy(block.get(i + 1), 0, data, 16 * i, 16);
            }
            int length = (header[0] & 0xff) * (header[1] & 0xff);
            boolean good = packets == 0 || length <= data.length
                    && crc16(Arrays.copyOf(data, length)) == getLe(header, 2, 2);
            // a bad block is refused with 2; more alarms than the band's five places with 1
            int status = !good ? 2 : dataType == 105 && length > 5 * 3 ? 1 : 0;
            tell(frame(5, dataType, 0, ack(status)));
            if (status == 0) {
                take(cmd, dataType, Arrays.copyOf(data, packets == 0 ? 0 : length));
            } else {
                refused++;
            }
        }
    }

    private void take(int cmd, int dataType, byte[] body) {
        if (cmd == 4 && dataType == 3) {
            byte[] info = new byte[18];
            info[2] = (byte) customNumber;
            info[4] = (byte) hardware.charAt(0);
            info[5] = (byte) hardware.charAt(2);
            info[6] = (byte) version.charAt(0);
            info[7] = (byte) version.charAt(2);
            byte[] n = name.getBytes();
            System.arraycopy(n, 0, info, 8, Math.min(10, n.length));
            queue(3, 1, 18, 0, info);
            queue(4, 1, 4, 0, new byte[]{(byte) batteryState, (byte) batteryLevel, 0, 0});
            sendRecords();
            send();
            return;
        }
        switch (dataType) {
            case 102:
                userInfo = body;
                sendRecords();
                send();
                break;
            case 103:
                settings = body;
                break;
            case 104:
                time = String.format("20%02d-%02d-%02d %02d:%02d:%02d", body[0], body[1], body[2], body[4], body[5], body[6]);
                break;
            case 105:
                alarms = new ArrayList<>();
                for (int i = 0; i + 3 <= body.length; i += 3) {
                    alarms.add(Arrays.copyOfRange(body, i, i + 3));
                }
                break;
            case 108:
                reminder = body;
                break;
            case 110:
                shownCode = new String(body, 2, body[1]);
                break;
            case 113:
                userInfo = null;
                shownCode = null;
                break;
            case 115:
                notifications.add(body);
                break;
        }
    }

    // ---- the band's blocks ----

    /** The records not yet sent, for the user the app named, in blocks of up to 15. */
    private void sendRecords() {
        if (userInfo == null) {
            return;
        }
        int user = getLe(userInfo, 0, 4);
        while (!records.isEmpty()) {
            int type = recordTypes.get(0);
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            int count = 0;
            while (count < 15 && !records.isEmpty() && recordTypes.get(0) == type) {
                block.write(records.remove(0), 0, 16);
                recordTypes.remove(0);
                count++;
            }
            queue(type, count, 16, user, block.toByteArray());
        }
    }

    private void queue(int dataType, int count, int size, int param, byte[] data) {
        int packets = (data.length + 15) / 16;
        byte[][] frames = new byte[packets + 1][];
        byte[] header = new byte[16];
        header[0] = (byte) count;
        header[1] = (byte) size;
        putLe(header, 2, crc16(data), 2);
        putLe(header, 4, param, 4);
        frames[0] = frame(2, dataType, packets << 4, header);
        for (int i = 0; i < packets; i++) {
            frames[i + 1] = frame(2, dataType, packets << 4 | (i + 1),
                    Arrays.copyOfRange(data, 16 * i, 16 * i + 16));
        }
        outbox.add(frames);
    }

    private void send() {
        if (awaitingAck || outbox.isEmpty() || !connected) {
            return;
        }
        awaitingAck = true;
        tries++;
        for (byte[] f : outbox.peek()) {
            tell(f);
        }
    }

    /** The app's ACK of the band's block: a failure (1 to 3) sends it again, up to three times in all. */
    private void acked(int dataType, int status) {
        byte[][] sent = outbox.peek();
        if (!awaitingAck || sent == null || (sent[0][2] & 0xff) != dataType) {
            return;
        }
        awaitingAck = false;
        if (status < 1 || status > 3 || tries >= 3) {
            outbox.poll();
            tries = 0;
        }
        send();
    }

    // ---- a firmware upgrade ----

    private void takeUpgrade(byte[] w) {
        if (frame == null && (w[0] == (byte) 0xfe || w[0] == (byte) 0xfd)) {
            imageKind = w[0] & 0xff;
            imageFrames = w[1] & 0xff;
            imageLength = getBe(w, 2);
            imageCrc = getBe(w, 4);
            framesIn = 0;
            image = new ByteArrayOutputStream();
            return;
        }
        if (frame == null) {
            int length = getBe(w, 1);
            frame = new byte[(5 + length + 19) / 20 * 20];
            frameFill = 0;
        }
        System.arraycopy(w, 0, frame, frameFill, 20);
        frameFill += 20;
        if (frameFill < frame.length) {
            return;
        }
        int length = getBe(frame, 1);
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[5 + i] & 0xff;
        }
        boolean good = image != null && (sum & 0xffff) == getBe(frame, 3);
        if (good) {
            image.write(frame, 5, length);
            framesIn++;
        }
        frame = null;
        if (!good) {
            image = null; // a bad frame ends the upgrade: the band waits for a new header
            return;
        }
        tell(frame(5, imageKind, framesIn, ack(0)));
        if (image.size() >= imageLength) {
            byte[] received = image.toByteArray();
            image = null;
            if (received.length == imageLength && framesIn % 256 == imageFrames && crc16(received) == imageCrc) {
                if (imageKind == 0xfe) {
                    firmware = received;
                } else if (firmware != null) {
                    picture = received;
                    version = new String(firmware, 0, 3);
                    // the band restarts on its new firmware
                    radio.postDelayed(() -> {
                        if (connected) {
                            shadowOf(gatt).notifyDisconnection(address);
                        }
                    }, 1000);
                }
            }
        }
    }

    // ---- frames and numbers ----

    private static byte[] frame(int cmd, int dataType, int flags, byte[] body) {
        byte[] f = new byte[20];
        f[0] = 1;
        f[1] = (byte) cmd;
        f[2] = (byte) dataType;
        f[3] = (byte) flags;
        System.arraycopy(body, 0, f, 4, 16);
        return f;
    }

    private static byte[] ack(int status) {
        byte[] body = new byte[16];
        body[8] = (byte) status;
        return body;
    }

    /** The band's clock counts the phone's local wall-clock time as seconds since 1970. */
    private static long deviceSeconds(Date at) {
        Calendar c = Calendar.getInstance();
        c.setTime(at);
        return (at.getTime() + c.getTimeZone().getOffset(at.getTime())) / 1000;
    }

    /** CRC-16, polynomial 0x8005, start 0, not reflected. */
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x8005 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    private static void putLe(byte[] b, int at, long value, int n) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (value >> 8 * i);
        }
    }

    private static int getLe(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | b[at + i] & 0xff;
        }
        return v;
    }

    private static int getBe(byte[] b, int at) {
        return (b[at] & 0xff) << 8 | b[at + 1] & 0xff;
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }
}
