/*
 * Packs an integer counter parsed from text, followed by four caller-supplied bytes, into an
 * 8-byte packet, with the counter first in little-endian order.
 */
package com.cymetro.wankasportwristlet.model;

public class CounterPacket {
    byte[] counterBytes = new byte[4];
    byte firstValue;
    byte secondValue;
    byte thirdValue;
    byte fourthValue;

    public CounterPacket(String counterStr, byte firstValue, byte secondValue, byte thirdValue, byte fourthValue) {
        int counter = 0;
        // Null, empty, non-numeric or out-of-int-range text leaves the counter at 0, because any
        // parse exception is swallowed.
        if (counterStr != null && counterStr.length() > 0) {
            try {
                counter = Integer.valueOf(counterStr);
            } catch (Exception e) {
            }
        }
        // Least significant byte first: 1000 (0x3E8) becomes E8 03 00 00 and -1 becomes FF FF FF
        // FF.
        counterBytes[0] = (byte) (counter & 0xFF);
        counterBytes[1] = (byte) (counter >>> 8 & 0xFF);
        counterBytes[2] = (byte) (counter >>> 16 & 0xFF);
        counterBytes[3] = (byte) (counter >>> 24 & 0xFF);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.fourthValue = fourthValue;
    }

    public byte[] toBytes() {
        byte[] buffer = new byte[packetLength()];
        System.arraycopy(counterBytes, 0, buffer, 0, counterBytes.length);
        // The four values follow the counter at indices 4 to 7.
        buffer[counterBytes.length] = firstValue;
        buffer[counterBytes.length + 1] = secondValue;
        buffer[counterBytes.length + 2] = thirdValue;
        buffer[counterBytes.length + 3] = fourthValue;
        return buffer;
    }

    public static int packetLength() {
        return 8;
    }
}
