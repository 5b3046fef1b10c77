/*
 * Builds a fixed 16-byte command frame: one type byte, then a 6-byte name field and a 9-byte
 * content field, each cut or zero-padded to size.
 */
package com.cymetro.wankasportwristlet.model;

public class CommandPacket {
    private byte type;
    private byte[] name = new byte[6];
    private byte[] content = new byte[9];

    public CommandPacket(int type, String name, String content) {
        this.type = (byte) type;
        byte[] array = name.getBytes();
        // Bytes come from the platform default charset; text longer than a field is cut, and
        // shorter text leaves trailing zero bytes.
        System.arraycopy(array, 0, this.name, 0, Math.min(array.length, this.name.length));
        array = content.getBytes();
        System.arraycopy(array, 0, this.content, 0, Math.min(array.length, this.content.length));
    }

    public byte[] toBytes() {
        // 1 + 6 + 9 = 16, the length getPacketLength reports.
        byte[] bytes = new byte[name.length + content.length + 1];

        bytes[0] = type;
        System.arraycopy(name, 0, bytes, 1, name.length);
        System.arraycopy(content, 0, bytes, 1 + name.length, content.length);

        return bytes;
    }

    public static int getPacketLength() {
        return 16;
    }
}
