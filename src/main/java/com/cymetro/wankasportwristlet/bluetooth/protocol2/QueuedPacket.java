/*
 * Holds one queued write and its OTA flag; the payload is cloned on construction, so senders may
 * reuse buffers.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol2;

public class QueuedPacket {
    private boolean ota;
    private byte[] payload;
    public QueuedPacket( boolean ota,byte[] payload) {
        this.ota = ota;
        this.payload = payload.clone();
    }
    public boolean isOta() {
        return this.ota;
    }
    public byte[] getPayload() {
        return this.payload;
    }

}
