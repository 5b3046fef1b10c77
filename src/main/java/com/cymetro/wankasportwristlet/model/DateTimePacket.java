/*
 * Captures the current local date and time once, in the constructor, as seven single-byte fields
 * plus a language code, and toBytes writes them in that order. A packet built earlier and
 * serialised later therefore carries its construction time, not the sending time.
 */
package com.cymetro.wankasportwristlet.model;

import java.util.Calendar;
import java.util.Locale;

public class DateTimePacket {
    byte year;
    byte month;
    byte day;
    byte weekday;
    byte hour;
    byte minute;
    byte second;
    byte language;

    public DateTimePacket() {
        Calendar calendar = Calendar.getInstance();
        // Stored as the offset from 2000, so only offsets from 0 to 127 survive the byte cast
        // unchanged.
        year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        // Calendar months count from 0, so adding 1 gives 1 to 12.
        month = (byte) (calendar.get(Calendar.MONTH) + 1);
        day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        weekday = (byte) toWeekday(calendar.get(Calendar.DAY_OF_WEEK));
        hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        minute = (byte) calendar.get(Calendar.MINUTE);
        second = (byte) calendar.get(Calendar.SECOND);
        // 0x02 for English, 0x01 for any other language
        if (Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())) {
            language = 0x2;
        } else {
            language = 0x1;
        }

    }

    /**
     * @param dayOfWeek : Calendar.DAY_OF_WEEK
     * @return 0~6
     */
    private static int toWeekday(int dayOfWeek) {
        // Sunday maps to 0 and Monday to Saturday map to 1 to 6; an unexpected input also falls
        // through to 0.
        int weekday = 0;

        switch (dayOfWeek) {
            case Calendar.MONDAY:
                weekday = 1;
                break;
            case Calendar.TUESDAY:
                weekday = 2;
                break;
            case Calendar.WEDNESDAY:
                weekday = 3;
                break;
            case Calendar.THURSDAY:
                weekday = 4;
                break;
            case Calendar.FRIDAY:
                weekday = 5;
                break;
            case Calendar.SATURDAY:
                weekday = 6;
                break;
            case Calendar.SUNDAY:
                weekday = 0;
                break;
            default:
                break;
        }
        return weekday;
    }

    /**
     * Returns a new array on each call; the fields are set only in the constructor, so repeated
     * calls give identical bytes.
     */
    public byte[] toBytes() {
        byte[] buffer = new byte[packetLength()];
        int position = 0;
        buffer[position++] = year;
        buffer[position++] = month;
        buffer[position++] = day;
        buffer[position++] = weekday;
        buffer[position++] = hour;
        buffer[position++] = minute;
        buffer[position++] = second;
        buffer[position++] = language;

        return buffer;
    }

    public static int packetLength() {
        return 8;
    }

}
