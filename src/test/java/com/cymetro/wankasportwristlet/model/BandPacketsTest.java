/*
 * Checks the byte layouts of band and scale packets, both those built from app state and those
 * parsed from device bytes. Device times are seconds counted as local wall-clock time, so tests
 * that parse timestamps run under withUtc. Under UTC the bytes from deviceSeconds read back as the
 * same 08:30 wall-clock time. The helpers at the end build those time bytes and a sport-record
 * payload field by field, so each assertion can be traced to an offset.
 */
package com.cymetro.wankasportwristlet.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cymetro.wankasportwristlet.App;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The byte layouts the band and the scale read and send. */
@RunWith(RobolectricTestRunner.class)
public class BandPacketsTest {

    @Test
    public void dateTimePacketCarriesLocalDateWeekdayAndLanguage() {
        Locale saved = Locale.getDefault();
        try {
            // The language byte at index 7 depends only on the default locale: UK gives 2 and
            // GERMANY gives 1. The saved locale is restored in finally so other tests keep theirs.
            Locale.setDefault(Locale.UK);
            Calendar now = Calendar.getInstance();
            byte[] b = new DateTimePacket().toBytes();
            assertEquals(8, b.length);
            // The year is sent as an offset from 2000, so 2024 becomes 24. The month is shifted
            // from Calendar's zero-based value, so March (2) becomes 3.
            assertEquals(now.get(Calendar.YEAR) - 2000, b[0]);
            assertEquals(now.get(Calendar.MONTH) + 1, b[1]);
            assertEquals(now.get(Calendar.DAY_OF_MONTH), b[2]);
            assertEquals(now.get(Calendar.DAY_OF_WEEK) - 1, b[3]); // Sunday 0 .. Saturday 6
            assertEquals(2, b[7]);
            Locale.setDefault(Locale.GERMANY);
            assertEquals(1, new DateTimePacket().toBytes()[7]);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void sendUserInfoSendsIdLowByteFirstAndWeightsInTenths() {
        // The first two arguments come out unchanged in bytes 0 and 1. Offsets 2 to 5 hold id 258
        // = 0x0102 as 02 01 00 00, low byte first. Offsets 6 and 7 hold 65.5 kg as 655 tenths =
        // 0x028F, sent as 143 then 2.
        byte[] b = new SendUserInfo(2, 1, "258", 65.5f, 80.2f, 1, 30, (byte) 0, (byte) 170, (byte) 0).toBytes();
        assertEquals(SendUserInfo.packetLength(), b.length);
        assertArrayEquals(new byte[]{2, 1, 2, 1, 0, 0, (byte) 143, 2}, java.util.Arrays.copyOf(b, 8));
        // Parsing the packet back has to recover the id and both weights to within a thousandth.
        SendUserInfo back = new SendUserInfo(b);
        assertEquals(258, back.getUserId());
        assertEquals(65.5f, back.getWeightLow(), 0.001f);
        assertEquals(80.2f, back.getWeightHigh(), 0.001f);
        // an id that is no number goes out as 0
        byte[] guest = new SendUserInfo(2, 1, "guest", 0, 0, 0, 0, (byte) 0, (byte) 0, (byte) 0).toBytes();
        assertEquals(0, new SendUserInfo(guest).getUserId());
    }

    @Test
    public void batteryInfoParsesStatusAndLevel() {
        // The trailing zeros only fill out the four bytes that parse needs, as the next test
        // shows.
        BatteryInfo info = BatteryInfo.parse(new byte[]{1, 3, 0, 0});
        assertEquals(BatteryInfo.LEVEL_HIGH, info.getBatteryLevel());
        assertEquals(BatteryInfo.STATE_CHARGING, info.batteryStatus);
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void batteryInfoNeedsFourBytes() {
        // Two bytes are too short, and parse fails with the index error rather than returning a
        // partial object.
        BatteryInfo.parse(new byte[]{1, 3});
    }

    @Test
    public void deviceInfoReadsModelAndVersionAndComparesVersionsAsNumbers() {
        // The 18-byte layout used here has the catalog at byte 0, the version digits at bytes 6
        // and 7, read back as "2.9", and the model code from byte 8. The zero bytes after "SCALE"
        // must not show up in the model string.
        byte[] b = new byte[18];
        b[0] = 2; // catalog: scale
        b[2] = 83;
        b[6] = '2';
        b[7] = '9';
        System.arraycopy("SCALE".getBytes(StandardCharsets.US_ASCII), 0, b, 8, 5);
        DeviceInfo info = DeviceInfo.parse(b);
        assertEquals("SCALE", info.getModelCode());
        assertEquals("2.9", info.getNowDeviceVersion());
        App.getInstance().getUpgradeInfo().putDevEntity(info);
        // "2.10" sorts before "2.9" as text, but its minor number 10 is above 9, so an upgrade is
        // needed. An equal version needs none.
        info.setNewDeviceVersion("2.10");
        assertTrue(info.isUpgradeNeeded());
        info.setNewDeviceVersion("2.9");
        assertFalse(info.isUpgradeNeeded());
    }

    @Test
    public void sportRecordsParseLittleEndianAndCompareAcrossYears() {
        withUtc(() -> {
            // Calories are carried as one byte in hundreds, so 31 reads as 3100. The steps value
            // 70000 needs the third little-endian byte.
            SportRecord r = SportRecord.fromBytes(sportBytes(2016, 3, 1, 70000, 5200, 31, 45));
            assertEquals("2016-03-01 08:30:00", r.getTimestamp());
            assertEquals(70000, r.getSteps());
            assertEquals(5200, r.getDistance());
            assertEquals(3100, r.getCalories());
            assertEquals(45, r.getSustainMins());
            // two years apart: the millisecond difference no longer fits an int
            SportRecord older = SportRecord.fromBytes(sportBytes(2014, 3, 1, 1, 1, 1, 1));
            assertTrue(r.compareTo(older) > 0);
            assertTrue(older.compareTo(r) < 0);
            // 31 Jan 2014 parses to null while 1 Mar 2014 parses, so fromBytes rejects dates
            // before some bound between those two days.
            assertNull(SportRecord.fromBytes(sportBytes(2014, 1, 31, 1, 1, 1, 1)));
        });
    }

    @Test
    public void scaleRecordReadsUserIdLittleEndianHeightUnsignedAndPoundsAsKilograms() {
        withUtc(() -> {
            // The 32-byte scale record puts time at bytes 1 to 4, the user id at 6 and 7 low byte
            // first, height at 14, and unit bits plus weight at 15 and 16. Fat is at 17 and 18,
            // and BMI at 28 and 29.
            byte[] b = new byte[32];
            System.arraycopy(deviceSeconds(2016, 3, 1), 0, b, 1, 4);
            b[6] = 2; // user 258, LE
            b[7] = 1;
            // 180 is negative as a signed byte, so the height must be read unsigned.
            b[14] = (byte) 180;
            b[15] = 0x40 | 0x03; // unit bits 01 = lb, 1000 tenths of a pound
            b[16] = (byte) 0xE8;
            b[17] = 0x01; // fat 50.0, big-endian tenths
            b[18] = (byte) 0xF4;
            b[28] = 0x00; // BMI 22.5
            b[29] = (byte) 0xE1;
            SportInfo info = SportInfo.parse(b);
            assertEquals(258, info.getUserId());
            assertTrue(info.toString().contains("height=180"));
            // 1000 tenths of a pound is 100 lb, about 45.36 kg. Matching 45.4 to within 0.001
            // means the weight is rounded to one decimal.
            assertEquals(45.4, info.getWeight(), 0.001);
            assertEquals(50.0f, info.getFat(), 0.001f);
            assertEquals(22.5f, info.getBmi(), 0.001f);
            // With the unit bits cleared, 0x02 and 0x58 give 0x258 = 600 tenths, read directly as
            // 60.0 kg.
            b[15] = 0x02; // kg: 600 tenths
            b[16] = 0x58;
            assertEquals(60.0, SportInfo.parse(b).getWeight(), 0.001);
        });
    }

    @Test
    public void sleepSampleReadsItsEpochStartAndCounters() {
        withUtc(() -> {
            // The sleep sample puts its start time at bytes 0 to 3 and the step total 0x1234
            // little-endian at bytes 4 and 5. The counters come after that.
            byte[] b = new byte[16];
            System.arraycopy(deviceSeconds(2016, 3, 1), 0, b, 0, 4);
            b[4] = 0x34;
            b[5] = 0x12;
            // Filling byte i with 200 + i makes each counter's value show its own offset, and
            // values above 127 prove the bytes are read unsigned. walkTimes 206 comes from byte 6,
            // noMotion 210 from byte 10 and devStatus 214 from byte 14.
            for (int i = 6; i < 16; i++) {
                b[i] = (byte) (200 + i);
            }
            SleepRecord2 r = SleepRecord2.fromBytes(b);
            assertEquals("2016-03-01 08:30:00", r.getStartSecs());
            assertEquals(0x1234, r.getStepsTotalNum());
            assertEquals(206, r.getWalkTimes());
            assertEquals(210, r.getNoMotionTotalNum());
            assertEquals(214, r.getDevStatus());
            // A start on 31 Dec 2013 has to be rejected with null.
            System.arraycopy(deviceSeconds(2013, 12, 31), 0, b, 0, 4);
            assertNull(SleepRecord2.fromBytes(b));
        });
    }

    /** Device time: local wall-clock seconds at 08:30 of the day, little-endian. */
    private static byte[] deviceSeconds(int y, int m, int d) {
        // clear() zeroes seconds and milliseconds so only 08:30 remains, and the month is shifted
        // to Calendar's zero-based form. The shifts keep the low 32 bits, lowest byte first.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m - 1, d, 8, 30);
        long s = c.getTimeInMillis() / 1000;
        return new byte[]{(byte) s, (byte) (s >> 8), (byte) (s >> 16), (byte) (s >> 24)};
    }

    /**
     * Steps go at bytes 4 to 7 and distance at 8 to 11, both low byte first. Calories in hundreds
     * go at 12 and minutes at 14, leaving bytes 13 and 15 zero.
     */
    private static byte[] sportBytes(int y, int m, int d, int steps, int dist, int kcal100, int mins) {
        byte[] b = new byte[16];
        System.arraycopy(deviceSeconds(y, m, d), 0, b, 0, 4);
        for (int i = 0; i < 4; i++) {
            b[4 + i] = (byte) (steps >> (8 * i));
            b[8 + i] = (byte) (dist >> (8 * i));
        }
        b[12] = (byte) kcal100;
        b[14] = (byte) mins;
        return b;
    }

    private static void withUtc(Runnable r) {
        TimeZone saved = TimeZone.getDefault();
        // The default time zone is swapped for the whole runnable and restored in finally, even
        // when an assertion inside fails.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            r.run();
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
