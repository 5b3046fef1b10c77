package com.cymetro.wankasportwristlet.model;

/**
 * Idle reminder (data type 108): six bytes in constructor order, the on/off flag, the idle minutes,
 * then the start hour and minute and the end hour and minute of the reminder window.
 */
public class RemindCommand {
    byte flag;
    byte minutes;
    byte startHour;
    byte startMinute;
    byte endHour;
    byte endMinute;

    public RemindCommand(byte flag, byte minutes, byte startHour, byte startMinute, byte endHour, byte endMinute) {
        this.flag = flag;
        this.minutes = minutes;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
    }

    public byte[] toBytes() {
        byte[] result = new byte[packetLength()];
        result[0] = flag;
        result[1] = minutes;
        result[2] = startHour;
        result[3] = startMinute;
        result[4] = endHour;
        result[5] = endMinute;
        return result;
    }

    public static int packetLength() {
        return 6;
    }
}
