/*
 * Converts between an int and its 4-byte little-endian form, low byte first, in both directions.
 */
package com.cymetro.wankasportwristlet.model;

public class IntBytes {
    private int value;
    public byte[] bytes = new byte[4];

    public IntBytes(int value) {
        this.value = value;
        bytes[0] = (byte) (this.value & 0xff);
        bytes[1] = (byte) ((this.value >>> 8) & 0xff);
        bytes[2] = (byte) ((this.value >>> 16) & 0xff);
        bytes[3] = (byte) ((this.value >>> 24) & 0xff);
    }

    public IntBytes(byte[] bytes) {
        int value = 0;

        // Starts from bytes[3] and shifts it up, so bytes[0] lands lowest: {0x01,0,0,0} gives 1.
        // Masking with 0xff stops negative bytes from sign-extending.
        value |= (bytes[3] & 0xff);
        value <<= 8;

        value |= (bytes[2] & 0xff);
        value <<= 8;

        value |= (bytes[1] & 0xff);
        value <<= 8;

        value |= (bytes[0] & 0xff);

        this.value = value;
        // Needs at least 4 bytes; only the first 4 are kept.
        System.arraycopy(bytes, 0, this.bytes, 0, 4);
    }

    public int getValue() {
        return value;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
