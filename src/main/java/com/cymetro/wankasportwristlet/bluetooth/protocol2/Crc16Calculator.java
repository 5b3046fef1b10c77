/*
 * Computes a 16-bit CRC with polynomial 0x8005, zero start, most significant bit first; null or
 * empty input gives 0, and the single byte 0x01 gives 0x8005.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol2;

public class Crc16Calculator {
    private int crcStep(int crc, short value) {
        short i = 0;
        crc ^= (value << 8);
        do {
            int temp = (crc & 0x8000);
            crc <<= 1;
            if (temp == 0x8000) {
                crc ^= 0x8005;
            }
        } while (++i < 8);
        return crc;
    }

    public int compute(byte[] data) {
        int ret = 0;
        if (data != null) {
            int crc = 0;
            for (int i = 0; i < data.length; i++) {
                // Sign extension of negative bytes only sets bits above 15, which neither the
                // bit-15 test nor the final mask reads.
                crc = crcStep(crc, (short) data[i]);
            }
            ret = (crc & 0xFFFF);
        }
        return ret;
    }
}
