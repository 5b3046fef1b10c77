/*
 * Decodes two-byte little-endian values from the start of an array.
 */
package com.cymetro.wankasportwristlet.util;

public class ByteUtils {
    /**
     * Unsigned result from 0 to 65535, e.g. {0x34, 0x12} gives 0x1234 = 4660.
     */
    public static int readIntLE(byte[] bytes){
        return (bytes[0] & 0xff) +
        ((bytes[1] &0xff )  << 8) ;
    }

    /**
     * Reads the same bytes but casts to short, so {0xFF, 0xFF} gives -1.
     */
    public static short readShortLE(byte[] bytes){
        return (short) (((short)(bytes[0] & 0xff)) +
                ((short)((bytes[1] &0xff )  << 8)));
    }
}
