/*
 * Converts between booleans, status strings, bit patterns and hex text for display and logging.
 */
package com.cymetro.wankasportwristlet.util;

public class FormatUtils {
    /**
     * true gives "1" and false gives "0".
     */
    public static String boolToString(boolean isClose) {
        return isClose ? "1" : "0";
    }

    public static boolean isOn(String statusStr) {
        // Any value other than exactly "0" counts as on, null included.
        return !"0".equals(statusStr);
    }

    /**
     * Example: 5 becomes "00000000,00000000,00000000,00000101". Each comma index accounts for the
     * commas already inserted, so the result is four 8-bit groups.
     */
    public static String formatBinary(int num) {
        StringBuilder builder = new StringBuilder(Integer.toBinaryString(num));
        while (builder.length() < 32)
            builder.insert(0, '0');
        builder.insert(8, ',');
        builder.insert(17, ',');
        builder.insert(26, ',');
        return builder.toString();
    }

    /**
     * Each byte becomes a space followed by two lowercase hex digits, so {0x0A, (byte)0xFF} gives
     * " 0a ff". An empty array gives "", and null gives "null".
     */
    public static String toHexString(byte[] bytesString) {
        String out = "";
        if (bytesString != null) {
            for (int i = 0; i < bytesString.length; i++) {
                int b = bytesString[i];
                String tmp = Integer.toHexString(b & 0xff);
                if (tmp.length() == 1) {
                    tmp = "0" + tmp;
                }
                out += " " + tmp;
            }
        } else {
            out = "null";
        }
        return out;
    }
}
