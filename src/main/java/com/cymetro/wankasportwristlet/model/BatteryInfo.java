/*
 * Decodes a battery report from the wristlet into a status byte, a level byte and two reserved
 * bytes; parse builds the object from a raw frame and logs what it read.
 */
package com.cymetro.wankasportwristlet.model;

import android.util.Log;

import java.util.Arrays;

public class BatteryInfo {

    public static byte STATE_IDLE = 0;
    public static byte STATE_CHARGING = 1;
    public static byte STATE_FULL = 2;
    public static byte STATE_LOW = 3;
    public static byte STATE_ERROR = 4;

    public static byte LEVEL_EMPTY = 0;
    public static byte LEVEL_LOW = 1;
    public static byte LEVEL_MEDIUM = 2;
    public static byte LEVEL_HIGH = 3;
    public static byte LEVEL_FULL = 4;


    public String debugInfo = "";
    byte batteryStatus;
    byte batteryLevel;
    byte[] reserved = new byte[2];

    public BatteryInfo(byte batteryStatus, byte batteryLevel, byte[] reserved) {
        this.batteryStatus = batteryStatus;
        this.batteryLevel = batteryLevel;
        this.reserved = reserved;
    }

    public void setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
    }

    public byte getBatteryLevel() {
        return batteryLevel;
    }

    public static BatteryInfo parse(byte[] data) {
        byte[] reserved = new byte[2];
        // The frame needs at least four bytes: byte 0 is the status, byte 1 is the level, and
        // bytes 2 and 3 are copied out as reserved. A shorter array makes arraycopy throw before
        // any object is built.
        System.arraycopy(data, 2, reserved, 0, 2);

        BatteryInfo result = new BatteryInfo(data[0], data[1], reserved);
        Log.i("bleDataDebug", "解析电量信息 电池状态: " + data[0] + " 电池水平: " + data[1] + " 保留字节: " + Arrays.toString(reserved));
        return result;
    }
}
