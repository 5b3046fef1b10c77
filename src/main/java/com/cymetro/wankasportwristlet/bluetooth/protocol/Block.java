/*
 * Turns a block payload into one header Packet2 followed by 16-byte data Packet2s, and on the
 * receiving side rebuilds a block from the same kinds of packets. When sending, split stores the
 * header in lastPacket so that isExpectedAck can recognise the transmit ack for the final data
 * packet. When receiving, update, appendBytes and isCrcValid share lastPacket and payload, and the
 * header packet has to arrive before any data packet. getPacketSize chooses the record length
 * written into the header, based on the sub type and data type.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.bluetooth.protocol2.Crc16Calculator;
import com.cymetro.wankasportwristlet.model.BleConfig;
import com.cymetro.wankasportwristlet.model.CommandPacket;
import com.cymetro.wankasportwristlet.model.CompactReminderPacket;
import com.cymetro.wankasportwristlet.model.CounterPacket;
import com.cymetro.wankasportwristlet.model.DateTimePacket;
import com.cymetro.wankasportwristlet.model.GoalPacket;
import com.cymetro.wankasportwristlet.model.RemindCommand;
import com.cymetro.wankasportwristlet.model.ReminderPacket;
import com.cymetro.wankasportwristlet.model.SendUserInfo;
import com.cymetro.wankasportwristlet.model.TriplePacket;
import com.cymetro.wankasportwristlet.model.VariablePacket;

import java.util.ArrayList;
import java.util.List;

public class Block extends Command {


    /**
     * The block's header packet: the one split built, or the last header update received. Its high
     * nibble holds the data packet count, and its Header holds the expected total size and the
     * CRC.
     */
    private Packet2 lastPacket = null;

    public Block() {
        super();
    }

    public Block(short cmdType, short dataType, byte[] bs) {
        super(cmdType, dataType, bs);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Block)) {
            return false;
        }
        Block other = (Block) o;
        // Blocks compare on flag as well as on types, so the blocks one Data splits into (flags 0,
        // 1, 2…) stay distinct.
        return this.dataType == other.dataType && this.cmdType == other.cmdType
                && this.flag == other.flag;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * cmdType + dataType) + flag;
    }

    @Override
    public List<Command> split() {
        List<Command> commands = new ArrayList<Command>();

        // 分包
        int payloadLen = payload == null ? 0 : payload.length;

        // Ceiling division into 16-byte packets: a 40-byte payload gives 2 full packets plus one
        // of 8 bytes, so 3. Packet2 masks this count to 4 bits, so 15 packets (240 bytes) is the
        // most that can be expressed.
        int packetCountOfBlock = payloadLen / 16 + (payloadLen % 16 > 0 ? 1 : 0);


        int packetCount = packetCountOfBlock + 1;
        // 创建头包
        byte[] extra_data = new byte[8];
        // These two types require the "enable" extra to be present with the right type: a boolean
        // for type 112, stored as 1 or 0 in byte 0, and a byte array of at least 4 bytes for
        // 102/3/2. Every other type sends 8 zero bytes.
        if (dataType == 112) {
            // 第一个字节表示是否开启
            extra_data[0] = (byte) (((boolean) extras.get("enable") ? 1 : 0) & 0xF);
        } else if (dataType == 102 && subType == 0x0003 && cmdType == 0x0002) {
            System.arraycopy(extras.get("enable"), 0, extra_data, 0, 4);
        }
        // The CRC stays 0 for an empty payload, and the receiver skips the CRC check when the
        // header announces no data packets.
        int crc = 0;
        if (payloadLen > 0) {
            Crc16Calculator c = new Crc16Calculator();
            crc = c.compute(payload);
        }

        int packetsize = getPacketSize();

        // Number of records, rounded up. A 40-byte payload gives 2 records at 20 bytes each, or 4
        // at 12 bytes each, and the receiver then collects count × size (48) bytes. A record size
        // of 0 leaves the count at 0.
        int blockSize = 0;
        if (packetsize > 0) {
            int a = payloadLen / packetsize;
            int b = payloadLen % packetsize;
            blockSize = a + (b > 0 ? 1 : 0);
        }

        Packet2.Header header = new Packet2.Header((short) blockSize, (short) packetsize, (short) crc, destAddress, extra_data);

        // The header packet gets index 0 in its low nibble, which is how update and the device
        // tell it apart from data packets, which are numbered from 1.
        Packet2 packet2 = new Packet2(getSubType(), cmdType, dataType, (short) packetCountOfBlock, 0, header);
        commands.add(packet2);
        lastPacket = packet2;


        int index_of_packet = 0;
        while (payloadLen > 0) {
            // 每个小包最大数据量
            int datatLen = Math.min(16, payloadLen);
            payloadLen -= datatLen;

            // Every data packet is a full 16 bytes. For example, the third packet of a 40-byte
            // payload carries 8 data bytes and 8 zeros.
            byte[] nb = new byte[16];
            System.arraycopy(payload, index_of_packet * 16, nb, 0, datatLen);


            packet2 = new Packet2(subType, cmdType, dataType, (short) packetCountOfBlock, index_of_packet + 1, nb);
            commands.add(packet2);
            index_of_packet++;

        }
        return commands;
    }

    @Override
    public byte[] encode() {
        return null;
    }

    /**
     * Feeds one received packet into the block. A packet with index 0 is a header: it replaces
     * lastPacket and the block's types and address, and it completes the block only if it
     * announces zero data packets. Any other packet is appended. Returns true once the block is
     * complete.
     */
    public boolean update(Command command) {
        boolean retval = false;
        Packet2 packet2 = (Packet2) command;
        if (packet2.getLengthCode() == 0) {
            if (packet2.getIndexCode() == 0) {
                retval = true;
            }
            lastPacket = packet2;
            this.dataType = lastPacket.getDataType();
            this.cmdType = lastPacket.getCmdType();
            this.subType = lastPacket.getSubType();
            this.destAddress = lastPacket.getDestAddress();
        } else {
            retval = appendBytes(packet2.getPayload());
        }
        return retval;
    }

    /**
     * Takes only the bytes still missing from the header's total and drops any padding past it.
     * With a total of 40 and 16-byte packets, the payload grows to 16 and 32 (false), then 40
     * (true). Returns false when no header has arrived or the array is empty.
     */
    private boolean appendBytes(byte[] bytes) {
        boolean retval = true;
        if (lastPacket == null || bytes.length <= 0) {
            retval = false;
        } else {
            int remain = lastPacket.getHeader().getTotalSize() - payload.length;
            if (remain > 0) {
                int len = Math.min(remain, bytes.length);
                byte[] newByte = new byte[payload.length + len];
                System.arraycopy(payload, 0, newByte, 0, payload.length);
                System.arraycopy(bytes, 0, newByte, payload.length, len);
                payload = newByte;
                remain = lastPacket.getHeader().getTotalSize() - payload.length;
                if (remain > 0) {
                    retval = false;

                }
            }
        }
        return retval;
    }

    /**
     * Matches when the ack's index equals the header's packet count, meaning it acknowledges the
     * final data packet. For an empty payload the count is 0, which matches the header packet
     * itself.
     */
    public boolean isExpectedAck(Command command) {
        Packet2 ack = (Packet2) command;
        if (lastPacket != null && lastPacket.getIndexCode() == ack.getLengthCode()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fails when there is no header. Passes without a check when the header announced no data
     * packets. Otherwise the collected length must equal count × size, and the CRC16 of the
     * payload must equal the header's CRC.
     */
    public boolean isCrcValid() {
        boolean retVal = true;
        if (lastPacket == null) {
            retVal = false;
        } else if (lastPacket.getIndexCode() != 0) {
            if (lastPacket.getHeader().getTotalSize() == payload.length) {
                Crc16Calculator crc = new Crc16Calculator();
                int c = crc.compute(payload);
                if (lastPacket.getHeader().getCrc() == c)
                    retVal = true;
                else
                    retVal = false;
            } else {
                retVal = false;
            }
        }
        return retVal;
    }

    public synchronized Packet2 getLastPacket() {
        return lastPacket;
    }

    /**
     * For sub type 1 with data type 103, the result follows the app's body-fat status: 0 selects
     * the full reminder record, -1 the compact one, and any other value 0. Combinations not listed
     * give 0.
     */
    private int getPacketSize() {
        int size = 0;
        if (subType == 1) {

            switch (dataType) {
                case 102:
                    return CounterPacket.packetLength();
                case 103:
                    if (App.getInstance().getBodyFatStatus() == 0) {
                        return ReminderPacket.packetLength();
                    }
                    if (App.getInstance().getBodyFatStatus() == -1) {
                        size = CompactReminderPacket.packetLength();
                    }
                    return size;
                case 104:
                    return DateTimePacket.packetLength();
                case 105:
                    return TriplePacket.getLength();
                case 106:
                    BleConfig.getMaxLength();
                    size = RemindCommand.packetLength();
                    break;
                case 107:
                    return VariablePacket.getLength();
                case 108:
                    return RemindCommand.packetLength();
                case 110:
                    return VariablePacket.getLength();
                case 115:
                    size = CommandPacket.getPacketLength();
                    break;
                default:
                    break;
            }
        } else if (subType == 3) {
            switch (dataType) {
                case 102:
                    size = SendUserInfo.packetLength();
                    break;
                case 103:
                    size = DateTimePacket.packetLength();
                    break;
                case 104:
                    size = GoalPacket.packetLength();
                    break;
                default:
                    break;
            }
        }
        return size;
    }

}
