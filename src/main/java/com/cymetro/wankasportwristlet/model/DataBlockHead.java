/*
 * Describes the header of a stored data block: its type, storage medium, item size and count,
 * block seconds and block index. It also offers a little-endian decoder for four-byte integers.
 * Within this class, only toString reads the fields.
 */
package com.cymetro.wankasportwristlet.model;

import java.util.Arrays;

@SuppressWarnings({"unused", "UnusedAssignment"})
public class DataBlockHead {

    private static final String LOG_TAG = DataBlockHead.class.getSimpleName();
    byte[] previousHead = new byte[4];
    byte dataType;

    byte storeMedia;
    byte dataItemSize;
    byte dataItemNums;
    int currBlockSeconds;
    int currBlockIndex;

    @Override
    public String toString() {
        return "Data_Block_Head_T [previousHead=" + Arrays.toString(previousHead)
                + ", dataType=" + dataType
                + ", sotreMedia=" + storeMedia
                + ", dataItemSize=" + dataItemSize
                + ", dataItemNums=" + dataItemNums
                + ", currBlockSeconds=" + currBlockSeconds
                + ", currBlockIndex=" + currBlockIndex + "]";
    }

    // Adds bytes 0 to 3 as a little-endian int, masking each with 0xFF so that negative bytes
    // count as 0 to 255. For example, {0x10, 0x27, 0, 0} gives 16 + 39*256 = 10000. The array
    // needs at least four bytes, and a top byte of 0x80 or more yields a negative int.
    public static int bytesToInt(byte[] bb) {
        return (0x000000FF & bb[0])
                + ((0x000000FF & bb[1]) << 8)
                + ((0x000000FF & bb[2]) << 16)
                + ((0x000000FF & bb[3]) << 24);
    }


}
