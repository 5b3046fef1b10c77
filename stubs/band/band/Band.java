package band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Stands in for the sport wristband on the phone's Bluetooth LE, under Robolectric's Bluetooth shadows. It is not
 * the band rebuilt: it plays the band's side of the app's link so that the app's own code runs. The link itself
 * (advertising, the GATT service, frames, blocks, CRC-16 and ACKs) is Peripheral's, on sub type 1. The band refuses
 * more alarms than its five places (status 1) and keeps what the blocks carry (time, user info, settings, alarms,
 * the sedentary reminder, the pairing code it shows, notifications). It answers the device-info request with its
 * device info and battery level, then sends the sport records and raw sleep samples handed to it, tagged with the
 * user id the app gave it, until the app ACKs them. While the app has its real-time transfer switched on (block 112,
 * the header's extra byte 1), it sends them at once and each one handed to it from then on; switched off (0), or
 * with the link dropped, it holds them again until the app asks. It takes a firmware upgrade (the OTA header and
 * frames written in arrival order), checks each frame's byte sum and each image's length, frame count and CRC-16,
 * notifies once per frame, and after the picture image restarts with the firmware's version (a firmware image for
 * this stand-in starts with its version as "x.y").
 */
public class Band extends Peripheral {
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
    private boolean realTime;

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
        super(name, address, 1);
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
        if (realTime) {
            sendRecords();
        }
    }

    // ---- the app's blocks ----

    @Override
    protected int refusal(int cmd, int dataType, byte[] body) {
        // more alarms than the band's five places are refused with 1
        return dataType == 105 && body.length > 5 * 3 ? 1 : 0;
    }

    @Override
    protected void onDisconnected() {
        frame = null;
        realTime = false;
    }

    @Override
    protected void written(BluetoothGattCharacteristic c, byte[] value) {
        if (c == otaData || frame != null) {
            takeUpgrade(value);
        } else {
            super.written(c, value);
        }
    }

    @Override
    protected void take(int cmd, int dataType, byte[] body, byte[] header) {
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
            return;
        }
        switch (dataType) {
            case 102:
                userInfo = body;
                sendRecords();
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
            case 112:
                realTime = header[8] != 0;
                if (realTime) {
                    sendRecords();
                }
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

    /** The records not yet sent, for the user the app named, in blocks of up to 15; then what is queued is sent. */
    private void sendRecords() {
        if (userInfo != null) {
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

    // ---- numbers ----

    /** The band's clock counts the phone's local wall-clock time as seconds since 1970. */
    private static long deviceSeconds(Date at) {
        Calendar c = Calendar.getInstance();
        c.setTime(at);
        return (at.getTime() + c.getTimeZone().getOffset(at.getTime())) / 1000;
    }
}
