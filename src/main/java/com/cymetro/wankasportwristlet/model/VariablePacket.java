/*
 * Frames a payload as a type byte, a length byte, the first length payload bytes and a tail byte.
 */
package com.cymetro.wankasportwristlet.model;

public class VariablePacket {
    public VariablePacket(byte type, byte length, byte[] payload, byte tail) {
        this.type = type;
        this.length = length;
        // The payload is copied into a fixed 6-byte buffer; bytes past the given payload stay
        // zero.
        this.payload = new byte[6];
        this.tail = tail;
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    byte[] payload;
    byte type;
    byte length;
    byte tail;

    /**
     * Output size is length + 3, e.g. length 4 gives 7 bytes with the tail at index 6; getLength()
     * returns 9, the size for the full 6-byte buffer.
     */
    public byte[] toBytes() {
        // type, length, payload bytes, tail
        byte[] result = new byte[length + 2 + 1];
        result[0] = type;
        result[1] = length;
        System.arraycopy(payload, 0, result, 2, length);
        result[2 + length] = tail;
        return result;
    }

    public static int getLength() {
        return 9;
    }
}
