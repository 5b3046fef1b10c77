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
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the device end of the app's Bluetooth LE link, the part the stand-in band and the stand-in scale
 * share, under Robolectric's Bluetooth shadows: while in range it advertises its name and address to every LE scan
 * the app runs; it takes the app's GATT connection and offers the service the app looks for (0000cc03: three
 * writable characteristics, OTA data, commands and ACKs, in that order, and one notify-only characteristic with its
 * 0x2902 descriptor). It reassembles the 20-byte frames the app writes into blocks, checks each block's length
 * (count x size) and CRC-16 and ACKs it (status 0; 2 for a bad block; the device's own refusal otherwise), and hands
 * each good block to the device. The device's blocks go to the app as notifications, one block at a time, each
 * sent again on a failed ACK or none within 5 s of its last frame, up to three times in all.
 */
public abstract class Peripheral {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final String name;
    protected final String address;
    private final int subType;
    private final BluetoothDevice device;
    /** The device's radio: what it answers reaches the app a moment later, on the app's main thread. */
    protected final Handler radio = new Handler(Looper.getMainLooper());

    private boolean inRange;
    private boolean refusing;
    protected BluetoothGatt gatt;
    private BluetoothGattCallback app;
    protected boolean connected;
    private boolean subscribed;
    protected BluetoothGattCharacteristic otaData;
    private BluetoothGattCharacteristic notifier;

    /** Blocks waiting for the app's ACK, the first one sent. */
    private final Deque<byte[][]> outbox = new ArrayDeque<>();
    private boolean awaitingAck;
    private long nextEvent;
    private int tries;
    private final Map<Integer, List<byte[]>> inbound = new HashMap<>();

    /** The app's writes and blocks the device refused. */
    public int refused;

    /** A device on the given link (frame sub type: 1 the band's, 3 the scale's). */
    protected Peripheral(String name, String address, int subType) {
        this.name = name;
        this.address = address;
        this.subType = subType;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
    }

    /** The ACK status for a good block of the app's: 0 takes it, 1 to 3 refuse it. */
    protected int refusal(int cmd, int dataType, byte[] body) {
        return 0;
    }

    /** A good block of the app's, ACKed with status 0, beside its header's 16 bytes. */
    protected abstract void take(int cmd, int dataType, byte[] body, byte[] header);

    /** A write of the app's to the given characteristic, after its success was reported. */
    protected void written(BluetoothGattCharacteristic c, byte[] value) {
        takeFrame(value);
    }

    /** The link dropped. */
    protected void onDisconnected() {
    }

    public void comeInRange() {
        inRange = true;
        radio.removeCallbacks(advertise);
        radio.post(advertise);
    }

    /** Out of range: the link drops and the device is no longer seen. */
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

    /** The device's end of the GATT link: it sees each of the app's calls and passes the answer on. */
    private final BluetoothGattCallback server = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            connected = state == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                subscribed = false;
                awaitingAck = false;
                radio.removeCallbacks(noAck);
                inbound.clear();
                onDisconnected();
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
                written(c, value);
            });
        }
    };

    /** A frame to the app, as a notification: one a connection event, an event each 10 ms. */
    protected void tell(byte[] f) {
        BluetoothGatt g = gatt;
        nextEvent = Math.max(SystemClock.uptimeMillis(), nextEvent) + 10;
        radio.postAtTime(() -> {
            if (g == gatt && connected && subscribed) {
                notifier.setValue(f);
                app.onCharacteristicChanged(g, notifier);
            }
        }, nextEvent);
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
            byte[] body = Arrays.copyOf(data, packets == 0 ? 0 : length);
            int status = good ? refusal(cmd, dataType, body) : 2;
            tell(frame(5, dataType, 0, ack(status)));
            if (status == 0) {
                take(cmd, dataType, body, header);
            } else {
                refused++;
            }
        }
    }

    // ---- the device's blocks ----

    /** A block of count records of the given size to the app, after those queued; its header frame. */
    protected byte[] queue(int dataType, int count, int size, int param, byte[] data) {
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
        return frames[0];
    }

    /** Sends the first queued block, unless one waits for its ACK. */
    protected void send() {
        if (awaitingAck || outbox.isEmpty() || !connected) {
            return;
        }
        awaitingAck = true;
        tries++;
        for (byte[] f : outbox.peek()) {
            tell(f);
        }
        radio.postAtTime(noAck, nextEvent + 5000);
    }

    /** No ACK 5 s after the block's last frame: a failure, as the app's own BlockSender takes a missing ACK. */
    private final Runnable noAck = () -> acked(outbox.peek()[0][2] & 0xff, 1);

    /** The app's ACK of the device's block: a failure (1 to 3) sends it again, up to three times in all. */
    private void acked(int dataType, int status) {
        byte[][] sent = outbox.peek();
        if (!awaitingAck || sent == null || (sent[0][2] & 0xff) != dataType) {
            return;
        }
        radio.removeCallbacks(noAck);
        awaitingAck = false;
        if (status < 1 || status > 3 || tries >= 3) {
            outbox.poll();
            tries = 0;
        }
        send();
    }

    // ---- frames and numbers ----

    protected byte[] frame(int cmd, int dataType, int flags, byte[] body) {
        byte[] f = new byte[20];
        f[0] = (byte) subType;
        f[1] = (byte) cmd;
        f[2] = (byte) dataType;
        f[3] = (byte) flags;
        System.arraycopy(body, 0, f, 4, 16);
        return f;
    }

    protected static byte[] ack(int status) {
        byte[] body = new byte[16];
        body[8] = (byte) status;
        return body;
    }

    /** CRC-16, polynomial 0x8005, start 0, not reflected. */
    protected static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x8005 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    protected static void putLe(byte[] b, int at, long value, int n) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (value >> 8 * i);
        }
    }

    protected static int getLe(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | b[at + i] & 0xff;
        }
        return v;
    }

    protected static int getBe(byte[] b, int at) {
        return (b[at] & 0xff) << 8 | b[at + 1] & 0xff;
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }
}
