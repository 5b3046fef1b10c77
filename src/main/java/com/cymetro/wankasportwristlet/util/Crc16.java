/*
 * Computes a 16-bit CRC over a byte array, most significant bit first, with polynomial 0x8005 and
 * a start value of 0.
 */
package com.cymetro.wankasportwristlet.util;

public class Crc16 {
    /**
     * The int can pick up bits above bit 15, from sign extension or shifting. Those bits never
     * move down into the low 16 bits, and crc16 masks them off at the end.
     */
    private static int crcUpdate(int crc, short c) {
        crc = crc ^ (c << 8);
        for (int i = 0; i < 8; ++i) {
            int check = (crc & 0x8000);
            crc = crc << 1;
            if (check == 0x8000) {
                crc = crc ^ 0x8005;
            }
        }
        return crc;
    }

    static public int crc16(byte[] ba) {
        int crc = 0x0000;
        // A null array gives 0, the same as an empty one.
        if (ba != null) {
            for (int i = 0; i < ba.length; i++) {
                // 字节按有符号值参与计算
                crc = crcUpdate(crc, ba[i]);
            }
        } else
            return 0;
        return (crc & 0xFFFF);
    }
}
