package com.cymetro.wankasportwristlet.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cymetro.wankasportwristlet.bluetooth.protocol2.Crc16Calculator;
import com.cymetro.wankasportwristlet.util.UnitUtils;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The byte layouts the band and the scale read and send, and the unit rules around them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the packets need no app start
public class BandPacketsTest {

    @Test
    public void crc16IsPoly8005WithZeroStartAndNoReflection() {
        Crc16Calculator crc = new Crc16Calculator();
        // the standard check value of this CRC (CRC-16/BUYPASS) over "123456789"
        assertEquals(0xFEE8, crc.compute("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0, crc.compute(null));
        // negative bytes must not leak their sign bits into the result
        assertEquals(crc.compute(new byte[]{(byte) 0xFF}), crc.compute(new byte[]{-1}));
        assertEquals(0xFFFF & crc.compute(new byte[]{(byte) 0x80, 0x01}), crc.compute(new byte[]{(byte) 0x80, 0x01}));
    }

    @Test
    public void dateTimePacketCarriesLocalDateWeekdayAndLanguage() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.UK);
            Calendar now = Calendar.getInstance();
            byte[] b = new DateTimePacket().toBytes();
            assertEquals(8, b.length);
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
        byte[] b = new SendUserInfo(2, 1, "258", 65.5f, 80.2f, 1, 30, (byte) 0, (byte) 170, (byte) 0).toBytes();
        assertEquals(SendUserInfo.packetLength(), b.length);
        assertArrayEquals(new byte[]{2, 1, 2, 1, 0, 0, (byte) 143, 2}, java.util.Arrays.copyOf(b, 8));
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
        BatteryInfo info = BatteryInfo.parse(new byte[]{1, 3, 0, 0});
        assertEquals(BatteryInfo.LEVEL_HIGH, info.getBatteryLevel());
        assertEquals(BatteryInfo.STATE_CHARGING, info.batteryStatus);
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void batteryInfoNeedsFourBytes() {
        BatteryInfo.parse(new byte[]{1, 3});
    }

    @Test
    public void poundsAndKilogramsConvertInTenths() {
        assertEquals(45.4f, UnitUtils.lbToKg(1000), 0.0001f);
        assertEquals(100.0f, UnitUtils.kgToLb(45.4f), 0.0001f);
    }
}
