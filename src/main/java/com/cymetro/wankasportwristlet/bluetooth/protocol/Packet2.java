/*
 * One 20-byte frame: sub type, command type, data type, a flags byte and a 16-byte payload. In a
 * header frame the payload is a Header carrying the record count and size, the payload CRC, a
 * numeric param and 8 extra bytes, with multi-byte fields little-endian. encode builds a frame for
 * sending, parse fills one from received bytes, and getHeader decodes the payload on demand.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol;

import java.util.List;

public class Packet2 extends Command {
    /**
     * The high nibble is the value passed as countCode and read by getIndexCode; the low nibble is
     * indexCode, read by getLengthCode. For example, count 3 and index 2 give 0x32.
     */
    private byte flags;

    public static class Header {
        private short count;
        private short size;
        private int crc;
        private int param;

        private byte data[] = new byte[8];

        public Header() {
        }

        /**
         * param is parsed as a decimal string and is 0 when absent or unparseable. At most 8 bytes
         * of data are kept, and the rest stay zero.
         */
        public Header(short count, short size, short crc, String param, byte[] data) {
            this.count = count;
            this.size = size;
            this.crc = crc;

            if (param == null || param.length() <= 0) {
                this.param = 0;
            } else {
                try {
                    this.param = Integer.valueOf(param);
                } catch (Exception e) {
                    this.param = 0;
                }
            }
            System.arraycopy(data, 0, this.data, 0, Math.min(this.data.length, data.length));
        }


        public void fromBytes(byte[] bytes) {
            // Count and size are read as unsigned bytes. A value of 200 comes back as 200.
            count = (short) (bytes[0] & 0xff);
            size = (short) (bytes[1] & 0xff);

            this.crc = 0;
            crc |= bytes[3] & 0xff;
            crc <<= 8;
            crc |= bytes[2] & 0xff;

            param = 0;
            param |= bytes[7] & 0xff;
            param <<= 8;
            param |= bytes[6] & 0xff;
            param <<= 8;
            param |= bytes[5] & 0xff;
            param <<= 8;
            param |= bytes[4] & 0xff;

            System.arraycopy(bytes, 8, data, 0, 8);
        }

        /**
         * Count and size take one byte each, so values over 255 lose their high bits. The CRC goes
         * in bytes 2–3 and param in bytes 4–7, and the extras fill bytes 8–15.
         */
        public byte[] toBytes() {
            byte buff[] = new byte[16];
            buff[0] = (byte) (count & 0xff);
            buff[1] = (byte) (size & 0xff);
            buff[2] = (byte) (crc & 0xff);
            buff[3] = (byte) (crc >>> 8 & 0xff);
            buff[4] = (byte) (param & 0xff);
            buff[5] = (byte) (param >>> 8 & 0xff);
            buff[6] = (byte) (param >>> 16 & 0xff);
            buff[7] = (byte) (param >>> 24 & 0xff);
            System.arraycopy(data, 0, buff, 8, this.data.length);

            return buff;
        }

        private static int readByte(byte[] buf) {
            return buf[0];

        }

        private static int readShort(byte[] buf) {
            int i = 0;
            i |= buf[1] & 0xff;
            i <<= 8;
            i |= buf[0] & 0xff;
            return i;
        }

        /**
         * Byte 0 of the extras, read signed.
         */
        public int getFlag() {
            return readByte(data);
        }

        public String getParamString() {
            return String.valueOf(this.param);
        }

        /**
         * Bytes 0–1 of the extras as an unsigned little-endian value.
         */
        public int getIndex() {
            return readShort(data);
        }


        public int getCrc() {
            return crc;
        }

        /**
         * Example: 2 records of 20 bytes give 40.
         */
        public int getTotalSize() {
            return this.count * this.size;
        }

        public int getParam() {
            return param;
        }

        public byte[] getData() {
            return this.data;
        }
    }

    public Packet2() {
        payload = new byte[16];
    }

    public Packet2(short subtype, short cmdtype, short datatype,
                   short countCode, int indexCode, byte[] data) {
        payload = new byte[16];

        this.subType = subtype;
        this.cmdType = cmdtype;
        this.dataType = datatype;

        this.flags = (byte) (countCode & 0xf);
        this.flags <<= 4;
        this.flags |= (byte) (indexCode & 0xf);
        // Copies at most 16 bytes; shorter data leaves the rest zero.
        System.arraycopy(data, 0, payload, 0, Math.min(payload.length, data.length));
    }

    public Packet2(short subtype, short cmdtype, short datatype, short countCode, int indexCode, Header header) {
        this(subtype, cmdtype, datatype, countCode, indexCode, header.toBytes());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Packet2)) {
            return false;
        }
        Packet2 other = (Packet2) o;



        // Equality includes the low-nibble index, so a block's header and each of its data packets
        // are distinct.
        return this.dataType == other.dataType && this.cmdType == other.cmdType && this.getLengthCode() == other.getLengthCode();
    }

    @Override
    public int hashCode() {
        return 31 * (31 * cmdType + dataType) + getLengthCode();
    }

    @Override
    public List<Command> split() {
        return null;
    }


    @Override
    public byte[] encode() {
        // 4 + 16
        byte[] bytes = new byte[20];

        bytes[0] = (byte) (subType & 0xff);
        bytes[1] = (byte) (cmdType & 0xff);
        bytes[2] = (byte) (dataType & 0xff);
        bytes[3] = flags;

        System.arraycopy(payload, 0, bytes, 4, payload.length);
        return bytes;
    }

    public short getIndexCode() {
        return (short) (flags >>> 4 & 0xf);
    }

    public short getLengthCode() {
        return (short) (flags & 0xf);
    }

    /**
     * Decoded fresh on every call, so changes to the returned Header do not reach the payload.
     */
    public Header getHeader() {
        Header header = new Header();
        header.fromBytes(payload);
        return header;
    }


    /**
     * Frames shorter than 20 bytes are ignored. Type bytes are widened with sign, so values of
     * 0x80 and above become negative, whereas encode masks them.
     */
    public void parse(byte[] data) {
        if (data.length >= 4 + 16) {
            subType = (short) data[0];
            cmdType = (short) data[1];
            dataType = (short) data[2];
            flags = data[3];
            System.arraycopy(data, 4, payload, 0, 16);
            // Header packets for data types 5 and 6 carry their destination address in param.
            if (getLengthCode() == 0 ){
                if (dataType == 6|| dataType ==5){
                    this.destAddress = this.getHeader().getParamString();
                }
            }
        }
    }
}
