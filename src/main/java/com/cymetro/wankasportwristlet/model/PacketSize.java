/*
 * Reports a fixed packet length of 16 to callers.
 */
package com.cymetro.wankasportwristlet.model;

public class PacketSize {
    public static int getPacketLength() {
        return 16;
    }
}
