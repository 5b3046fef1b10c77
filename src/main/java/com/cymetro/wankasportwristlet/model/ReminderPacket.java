/*
 * Builds a 32-byte notification settings packet: fifteen single-byte entries, then a 15-byte block
 * of raw values, then two closing bytes. The constructor reduces each of the fourteen flag-group
 * objects to its packed byte and copies the RawByte list into the block. toBytes writes everything
 * in that order and then logs every byte of the result under the tag rd96. The flag classes share
 * one encoding, three booleans in bits 0 to 2, and their common base FlagGroup makes them
 * Serializable.
 */
package com.cymetro.wankasportwristlet.model;

import android.util.Log;

import java.io.Serializable;
import java.util.List;

public class ReminderPacket {
    /**
     * Written unchanged at index 0; the constructor always replaces the initial 0.
     */
    byte timeDisplay = 0;
    /**
     * These five packed flag bytes occupy indices 1 to 5 in the order declared.
     */
    byte callPermission;
    byte smsPermission;
    byte alarmPermission;
    byte lowBatteryPermission;
    byte mailPermission;

    /**
     * These nine packed flag bytes occupy indices 6 to 14 in the order declared.
     */
    byte vkAlert;
    byte facebookAlert;
    byte twitterAlert;
    byte instagramAlert;
    byte snapchatAlert;
    byte telegramAlert;
    byte viberAlert;
    byte skypeAlert;
    byte whatsappAlert;

    /**
     * The last two bytes of the packet, indices 30 and 31.
     */
    byte idleFirst = 0;
    byte idleSecond = 0;

    /**
     * Becomes indices 15 to 29 of the packet; slots the RawByte list does not reach stay 0.
     */
    byte[] extraBytes = new byte[15];

    public ReminderPacket(byte timeDisplay,
                          CallFlags callPermission,
                          SmsFlags smsPermission,
                          AlarmFlags alarmPermission,
                          LowBatteryFlags lowBatteryPermission,
                          MailFlags mailPermission,
                          VkFlags vkAlert,
                          FacebookFlags facebookAlert,
                          TwitterFlags twitterAlert,
                          InstagramFlags instagramAlert,
                          SnapchatFlags snapchatAlert,
                          TelegramFlags telegramAlert,
                          ViberFlags viberAlert,
                          SkypeFlags skypeAlert,
                          WhatsappFlags whatsappAlert,
                          List<RawByte> rawBytes,
                          byte idleFirst,
                          byte idleSecond) {
        // Every flag argument must be non-null, because toBytes is called on each one.
        this.timeDisplay = timeDisplay;
        // Each group returns a one-byte array, so element 0 is the full encoded value;
        // CallFlags(true, true, false) stores 3.
        this.callPermission = callPermission.toBytes()[0];
        this.smsPermission = smsPermission.toBytes()[0];
        this.alarmPermission = alarmPermission.toBytes()[0];
        this.lowBatteryPermission = lowBatteryPermission.toBytes()[0];
        this.mailPermission = mailPermission.toBytes()[0];
        this.vkAlert = vkAlert.toBytes()[0];
        this.facebookAlert = facebookAlert.toBytes()[0];
        this.twitterAlert = twitterAlert.toBytes()[0];
        this.instagramAlert = instagramAlert.toBytes()[0];
        this.snapchatAlert = snapchatAlert.toBytes()[0];
        this.telegramAlert = telegramAlert.toBytes()[0];
        this.viberAlert = viberAlert.toBytes()[0];
        this.skypeAlert = skypeAlert.toBytes()[0];
        this.whatsappAlert = whatsappAlert.toBytes()[0];
        // RawByte i goes to block index i. More than 15 entries makes System.arraycopy throw
        // IndexOutOfBoundsException, and a null list fails on size().
        for (int i = 0; i < rawBytes.size(); i++) {
            byte[] bytesCurrent = rawBytes.get(i).toBytes();
            System.arraycopy(bytesCurrent, 0,
                    extraBytes, RawByte.byteLength() * i, RawByte.byteLength());
        }
        this.idleFirst = idleFirst;
        this.idleSecond = idleSecond;
    }

    /**
     * The fields are not changed here, so repeated calls return new arrays with identical
     * contents.
     */
    public byte[] toBytes() {
        byte[] buffer = new byte[packetLength()];
        int position = 0;
        buffer[position++] = timeDisplay;
        buffer[position++] = callPermission;
        buffer[position++] = smsPermission;
        buffer[position++] = alarmPermission;
        buffer[position++] = lowBatteryPermission;
        buffer[position++] = mailPermission;
        buffer[position++] = vkAlert;
        buffer[position++] = facebookAlert;
        buffer[position++] = twitterAlert;
        buffer[position++] = instagramAlert;
        buffer[position++] = snapchatAlert;
        buffer[position++] = telegramAlert;
        buffer[position++] = viberAlert;
        buffer[position++] = skypeAlert;
        buffer[position++] = whatsappAlert;
        // The block is copied whole, so position moves from 15 to 30 before the two closing bytes
        // are written.
        System.arraycopy(extraBytes, 0, buffer, position, extraBytes.length);
        position += extraBytes.length;
        buffer[position++] = idleFirst;
        buffer[position++] = idleSecond;

        // The logging that follows only reads buffer and prints each byte as a signed decimal
        // under fixed labels.
        Log.d("rd96", "**********************震动亮屏设置:**********************");
        // The reset lets the log walk start again at index 0; without it the first read would be
        // index 32 and throw ArrayIndexOutOfBoundsException.
        position = 0;
        Log.d("rd96", "时间显示：：："+buffer[position++]);
        Log.d("rd96", "电话权限：：："+buffer[position++]);
        Log.d("rd96", "短信权限：：："+buffer[position++]);
        Log.d("rd96", "闹钟权限：：："+buffer[position++]);
        Log.d("rd96", "低电权限：：："+buffer[position++]);
        Log.d("rd96", "邮件权限：：："+buffer[position++]);
        Log.d("rd96", "vk：：："+buffer[position++]);
        Log.d("rd96", "facebook：：："+buffer[position++]);
        Log.d("rd96", "twitter：：："+buffer[position++]);
        Log.d("rd96", "instagram：：："+buffer[position++]);
        Log.d("rd96", "snapchat：：："+buffer[position++]);
        Log.d("rd96", "telegrammessenger：：："+buffer[position++]);
        Log.d("rd96", "viber：：："+buffer[position++]);
        Log.d("rd96", "skype：：："+buffer[position++]);
        Log.d("rd96", "whatsapp：：："+buffer[position++]);


        // This second group reads indices 15 to 31, which are the fifteen raw-block bytes and then
        // idleFirst and idleSecond, so the two groups together cover all 32 bytes.
        Log.d("rd96", "**********************震动次数设置:**********************");
        Log.d("rd96", "电话震动：：："+buffer[position++]);
        Log.d("rd96", "短信震动：：："+buffer[position++]);
        Log.d("rd96", "闹钟震动：：："+buffer[position++]);
        Log.d("rd96", "低电震动：：："+buffer[position++]);
        Log.d("rd96", "邮件震动：：："+buffer[position++]);
        Log.d("rd96", "空闲震动：：："+buffer[position++]);
        Log.d("rd96", "vk：：："+buffer[position++]);
        Log.d("rd96", "facebook：：："+buffer[position++]);
        Log.d("rd96", "twitter：：："+buffer[position++]);
        Log.d("rd96", "instagram：：："+buffer[position++]);
        Log.d("rd96", "snapchat：：："+buffer[position++]);
        Log.d("rd96", "telegrammessenger：：："+buffer[position++]);
        Log.d("rd96", "viber：：："+buffer[position++]);
        Log.d("rd96", "skype：：："+buffer[position++]);
        Log.d("rd96", "whatsapp：：："+buffer[position++]);
        Log.d("rd96", "闲置。。：：："+buffer[position++]);
        Log.d("rd96", "闲置。。：：："+buffer[position++]);


        return buffer;
    }

    /**
     * Equals 15 header bytes plus the 15-byte block plus 2 closing bytes; both the write sequence
     * and the 32 log reads in toBytes depend on this total.
     */
    public static int packetLength() {
        return 32;
    }

    /**
     * Empty base that makes every flag group and RawByte Serializable; it declares no toBytes, so
     * each subclass provides its own.
     */
    public static abstract class FlagGroup implements Serializable {
    }

    /**
     * Packed byte goes to packet index 6.
     */
    public static class VkFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        /**
         * Only the first two flags have getters; the third can be read only as bit 2 of toBytes.
         */
        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public VkFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // Shift binds before the mask, so a set flag adds exactly 1 << pos; true, false, false
            // yields 1.
            b |= (firstFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (secondFlag ? 1 : 0) << pos & (1 << pos);
            pos++;
            b |= (thirdFlag ? 1 : 0) << pos & (1 << pos);
            buffer[0] = b;
            return buffer;
        }

        /**
         * Always 1, which is why the packet constructor can take element 0 as the complete value.
         */
        public static int byteLength() {
            return 1;
        }
    }

    /**
     * One unchanged byte for the raw block at indices 15 to 29; its slot there equals its index in
     * the constructor's list.
     */
    public static class RawByte extends FlagGroup {
        private byte value;

        public byte getValue() {
            return value;
        }

        public RawByte(byte value) {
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
     * Packed byte goes to packet index 1.
     */
    public static class CallFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public CallFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // At pos 0 the mask is 1, so with all three flags set the result builds up as 1, then
            // 3, then 7.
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
     * Packed byte goes to packet index 2.
     */
    public static class SmsFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public SmsFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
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
     * Packed byte goes to packet index 3.
     */
    public static class AlarmFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public AlarmFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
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
     * Packed byte goes to packet index 4.
     */
    public static class LowBatteryFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public LowBatteryFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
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

    /**
     * Packed byte goes to packet index 5.
     */
    public static class MailFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public MailFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // true, false, true yields 0b101 = 5.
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
     * Packed byte goes to packet index 7.
     */
    public static class FacebookFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public FacebookFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // false, true, true yields 0b110 = 6.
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
     * Packed byte goes to packet index 8.
     */
    public static class TwitterFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public TwitterFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // All flags false leaves the byte at 0.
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
     * Packed byte goes to packet index 9.
     */
    public static class InstagramFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public InstagramFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // Bits 3 to 7 are never set, so the byte always lies between 0 and 7 and is never
            // negative.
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
     * Packed byte goes to packet index 10.
     */
    public static class SnapchatFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public SnapchatFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // pos grows by one after each flag, so the three flags map to bits 0, 1 and 2 in
            // constructor-argument order.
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
     * Packed byte goes to packet index 11.
     */
    public static class TelegramFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public TelegramFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // true, true, true yields 7.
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
     * Packed byte goes to packet index 12.
     */
    public static class ViberFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public ViberFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // true, false, false yields 1.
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
     * Packed byte goes to packet index 13.
     */
    public static class SkypeFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public SkypeFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // false, true, false yields 2.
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
     * Packed byte goes to packet index 14, the last of the single-byte entries before the raw
     * block.
     */
    public static class WhatsappFlags extends FlagGroup {
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public WhatsappFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
            this.thirdFlag = thirdFlag;
        }

        public byte[] toBytes() {
            byte[] buffer = new byte[byteLength()];
            byte b = 0;
            int pos = 0;
            // false, false, true yields 4.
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
