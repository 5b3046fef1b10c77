/*
 * Builds a fixed 14-byte reminder packet. The constructor reduces each of four flag-group objects
 * to its single encoded byte. It also copies a list of one-byte ExtraByte values into a payload
 * array whose size depends on App.isExtendedProtocol(), and it keeps a mode byte and a trailer.
 * toBytes lays these out in order and adds the separate extraFlag byte only in extended mode. The
 * nested flag classes each pack three booleans into bits 0 to 2 of one byte. setExtraFlag must run
 * before toBytes for its value to be sent.
 */
package com.cymetro.wankasportwristlet.model;

import com.cymetro.wankasportwristlet.App;

import java.util.List;

public class CompactReminderPacket {
    byte mode = 0;
    byte phoneMode;
    byte smsMode;
    byte alarmMode;
    byte calendarMode;
    /**
     * Stays 0 unless setExtraFlag is called, and toBytes writes it, at index 5, only when the
     * extended protocol is active.
     */
    byte extraFlag;
    /**
     * Sized once at construction, 6 bytes in extended mode or 5 otherwise; slots not filled from
     * the list stay 0.
     */
    byte[] payloadBytes ;
    byte trailer = 0;

    public CompactReminderPacket(
            byte mode,
            PhoneFlags phoneMode,
            ExtraFlags smsMode,
            ModeFlags alarmMode,
            CalendarFlags calendarMode,
            List<ExtraByte> extraBytes,
            byte trailer) {
        // The mode read here fixes the payload length, so a list with more than 6 entries
        // (extended) or 5 entries (otherwise) makes the copy below throw
        // IndexOutOfBoundsException.
        if(App.isExtendedProtocol()){
            payloadBytes =	new byte[6];
        }else{
            payloadBytes =	new byte[5];
        }
        this.mode = mode;
        // Each flag group returns a one-element array, so element 0 holds its whole encoded value.
        this.phoneMode = phoneMode.toBytes()[0];
        this.smsMode = smsMode.toBytes()[0];
        this.alarmMode = alarmMode.toBytes()[0];
        this.calendarMode = calendarMode.toBytes()[0];
        // Because each ExtraByte is one byte long, entry i lands at payload index i; three entries
        // fill indices 0 to 2 and leave the rest 0.
        for (int i = 0; i < extraBytes.size(); i++) {
            byte[] bytesCurrent = extraBytes.get(i).toBytes();
            System.arraycopy(bytesCurrent, 0,
                    payloadBytes, ExtraByte.byteLength() * i, ExtraByte.byteLength());
        }
        this.trailer = trailer;
    }

    public void setExtraFlag(byte extraFlag) {
        this.extraFlag = extraFlag;
    }

    /**
     * The first five bytes are fixed at indices 0 to 4 and the trailer at index 13 in either mode,
     * so the trailer never overlaps the payload range.
     */
    public byte[] toBytes() {
        byte[] buffer = new byte[packetLength()];
        int position = 0;
        buffer[position++] = mode;
        buffer[position++] = phoneMode;
        buffer[position++] = smsMode;
        buffer[position++] = alarmMode;
        buffer[position++] = calendarMode;
        // The mode is read again here, apart from the constructor. In extended mode extraFlag
        // takes index 5 and the payload indices 6 to 11. Otherwise the payload fills 5 to 9, and
        // bytes 10 to 12 stay 0.
        if(App.isExtendedProtocol()){
            buffer[position++] = extraFlag;//extra flag
            System.arraycopy(payloadBytes, 0, buffer, position, payloadBytes.length);
        }else{
            System.arraycopy(payloadBytes, 0, buffer, position, payloadBytes.length);
        }

        // the trailer always sits in the last byte of the packet
        buffer[13] = trailer;
        return buffer;
    }

    /**
     * Always 14, whichever protocol mode is active; the layout above leaves the unused bytes as
     * zero padding.
     */
    public static int packetLength() {
        return 14;
    }

    /**
     * Empty shared base for the nested parts; it declares no toBytes, so each subclass supplies
     * its own.
     */
    public static abstract class PayloadPart {
    }

    /**
     * Holds one raw payload byte, copied unchanged into the slot that matches its list index.
     */
    public static class ExtraByte extends PayloadPart {
        private byte value;

        public ExtraByte(byte value) {
            this.value = value;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            buffer[0] = value;
            return buffer;
        }

        public static int byteLength() {
            return 1;
        }
    }

    /**
     * Packs three booleans into bits 0, 1 and 2 of one byte, with bits 3 to 7 always 0; the
     * constructor stores the result at packet index 1.
     */
    public static class PhoneFlags extends PayloadPart {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public PhoneFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // Shift binds tighter than the mask, so a set flag adds exactly 1 << pos; true, false,
            // true gives 0b101 = 5.
            b |= (firstFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (secondFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (thirdFlag ? 1 : 0) << pos & (1 << pos);
            buffer[0] = b;
            return buffer;
        }

        public static int byteLength() {
            return 1;
        }
    }

    /**
     * Same three-bit packing as PhoneFlags; the constructor stores this byte in smsMode, packet
     * index 2.
     */
    public static class ExtraFlags extends PayloadPart {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public ExtraFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // With all three flags set the byte is 1 + 2 + 4 = 7, the largest value this encoding
            // can produce.
            b |= (firstFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (secondFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (thirdFlag ? 1 : 0) << pos & (1 << pos);
            buffer[0] = b;
            return buffer;
        }

        public static int byteLength() {
            return 1;
        }
    }

    /**
     * Same three-bit packing; the constructor stores this byte in alarmMode, packet index 3.
     */
    public static class ModeFlags extends PayloadPart {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public ModeFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // false, true, false sets only bit 1 and yields 2.
            b |= (firstFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (secondFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (thirdFlag ? 1 : 0) << pos & (1 << pos);
            buffer[0] = b;
            return buffer;
        }

        public static int byteLength() {
            return 1;
        }
    }

    /**
     * Same three-bit packing; the constructor stores this byte in calendarMode, packet index 4.
     */
    public static class CalendarFlags extends PayloadPart {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public CalendarFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // true, true, false yields 0b011 = 3.
            b |= (firstFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (secondFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (thirdFlag ? 1 : 0) << pos & (1 << pos);
            buffer[0] = b;
            return buffer;
        }

        public static int byteLength() {
            return 1;
        }
    }

    /**
     * Same three-bit layout as the other groups; the packet constructor takes no DayFlags
     * argument.
     */
    public static class DayFlags extends PayloadPart {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public DayFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // false, false, true sets only bit 2 and yields 4.
            b |= (firstFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (secondFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (thirdFlag ? 1 : 0) << pos & (1 << pos);
            buffer[0] = b;
            return buffer;
        }

        public static int byteLength() {
            return 1;
        }
    }
}
