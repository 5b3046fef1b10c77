/*
 * Encodes an activity goal as sport type, unit, a little-endian 32-bit target and a little-endian
 * 16-bit interval. One constructor parses the numbers from text with fallbacks, and the other
 * takes them as ints.
 */
package com.cymetro.wankasportwristlet.model;

public class GoalPacket {
    // 1 byte type+1 byte unit+ 4 byte target+ 2 byte interval
    private int sportType;
    private int unit;
    private int target;
    private int interval;

    public GoalPacket(int sportType, int unit, String stepStr, String intervalStr) {
        this.sportType = sportType;
        this.unit = unit;
        // If stepStr is null or not a valid int, parseInt throws and the 10000 default stays.
        target = 10000;// default goal
        try {
            target = Integer.parseInt(stepStr);
        } catch (Exception e) {
        }
        interval = 0; // default 0
        // The interval falls back to 0 in the same way on null or unparseable text.
        try {
            interval = Integer.parseInt(intervalStr);
        } catch (Exception e) {
        }
    }

    public GoalPacket(int sportType, int unit, int target, int interval) {
        this.sportType = sportType;
        this.unit = unit;
        this.target = target;
        this.interval = interval;
    }

    public byte[] toBytes() {
        byte[] buffer = new byte[packetLength()];
        // Only the low byte of sportType and of unit is kept.
        buffer[0] = (byte) sportType;
        buffer[1] = (byte) unit;
        // A target of 10000 (0x2710) is written as 10 27 00 00.
        buffer[2] = (byte) (target & 0xFF);
        buffer[3] = (byte) (target >>> 8 & 0xFF);
        buffer[4] = (byte) (target >>> 16 & 0xFF);
        buffer[5] = (byte) (target >>> 24 & 0xFF);
        // Only the low 16 bits of the interval are sent: 70000 (0x11170) goes out as 70 11, which
        // reads back as 4464.
        buffer[6] = (byte) (interval & 0xFF);
        buffer[7] = (byte) (interval >>> 8 & 0xFF);
        return buffer;
    }

    public static int packetLength() {
        return 8;
    }
}
