/*
 * Holds the largest number of bytes sent in one BLE write, fixed at 16.
 */
package com.cymetro.wankasportwristlet.model;

public class BleConfig {
    /**
     * ble单次写入的最大字节
     */
    public static int getMaxLength() {
        int maxLength = 16;
        return maxLength;
    }
}
