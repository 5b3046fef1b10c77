/*
 * Packs three bytes into a three-byte array in construction order. The CODE_ constants hold the
 * values 0 to 5, and each FLAG_ constant has exactly one bit set, so flags can be combined with
 * bitwise OR.
 */
package com.cymetro.wankasportwristlet.model;

public class TriplePacket {
    public static byte CODE_ZERO = (byte) 0;
    public static byte CODE_ONE = (byte) 1;
    public static byte CODE_TWO = (byte) 2;
    public static byte CODE_THREE = (byte) 3;
    public static byte CODE_FOUR = (byte) 4;
    public static byte CODE_FIVE = (byte) 5;

    public static byte FLAG_1 = (byte) 1;//0x1;
    public static byte FLAG_2 = (byte) 2;//0x2;
    public static byte FLAG_4 = (byte) 4;//0x4;
    public static byte FLAG_8 = (byte) 8;//0x8;
    public static byte FLAG_16 = (byte) 16;//0x10;
    public static byte FLAG_32 = (byte) 32;//0x20;

    byte first;
    byte second;
    byte third;

    public TriplePacket(byte first, byte second, byte third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Returns a new array on each call, sized by getLength().
     */
    public byte[] toBytes() {
        byte[] result = new byte[getLength()];
        result[0] = first;
        result[1] = second;
        result[2] = third;
        return result;
    }

    public static int getLength() {
        return 3;
    }
}
