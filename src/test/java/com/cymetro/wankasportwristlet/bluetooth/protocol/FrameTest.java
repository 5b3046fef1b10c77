/*
 * Pins the band protocol's wire format without any band: both CRC-16 copies against the same check
 * value, how a Block encodes into a header frame plus numbered 20-byte data frames, how Packet2
 * frames parse back into a Block with its CRC checked, and how Data cuts a payload into blocks.
 * timeBlock() builds a type-104 block addressed to 10000, receive() feeds its frames back and can
 * damage one of them, and bytes() makes a payload whose bytes are easy to tell apart.
 */
package com.cymetro.wankasportwristlet.bluetooth.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cymetro.wankasportwristlet.bluetooth.protocol2.Crc16Calculator;
import com.cymetro.wankasportwristlet.util.Crc16;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 20-byte BLE frame, the block header and its CRC, and how data is cut into blocks and frames. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void crc16IsPoly8005WithZeroStartAndNoReflectionInBothCopies() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // the standard check value of this CRC (CRC-16/BUYPASS)
        assertEquals(0xFEE8, new Crc16Calculator().compute(check));
        assertEquals(0xFEE8, Crc16.crc16(check));
        // A null array gives 0 rather than an exception.
        assertEquals(0, new Crc16Calculator().compute(null));
        // bytes above 127 must count as unsigned
        byte[] high = {(byte) 0x80, (byte) 0xFF, 0x01};
        // The two copies must agree on bytes with the top bit set, which would differ if either
        // widened a byte with its sign.
        assertEquals(Crc16.crc16(high), new Crc16Calculator().compute(high));
    }

    @Test
    public void blockGoesAsHeaderThenNumberedZeroPaddedBodies() {
        // 40 bytes fill two 16-byte data frames and half of a third, so split() gives a header
        // plus three frames.
        byte[] payload = bytes(40);
        List<Command> frames = timeBlock(payload).split();
        assertEquals(4, frames.size());
        int crc = new Crc16Calculator().compute(payload);
        byte[] header = frames.get(0).encode();
        // sub 1, cmd 2, type 104, 3 data frames / seq 0; 5 records of 8 bytes, CRC LE, param 10000 LE
        assertArrayEquals(new byte[]{1, 2, 104, 0x30, 5, 8, (byte) crc, (byte) (crc >> 8), 0x10, 0x27, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0}, header);
        // In byte 3 the upper nibble is the count of data frames and the lower one the sequence
        // number, 1 for the first data frame.
        assertEquals(0x31, frames.get(1).encode()[3]);
        // Data frame 2 carries payload bytes 16 to 31 after its 4-byte prefix.
        assertArrayEquals(Arrays.copyOfRange(payload, 16, 32), Arrays.copyOfRange(frames.get(2).encode(), 4, 20));
        byte[] lastFrame = frames.get(3).encode();
        assertEquals(0x33, lastFrame[3]);
        // The last frame holds the remaining 8 bytes and is padded with zeros to 16.
        assertArrayEquals(Arrays.copyOf(Arrays.copyOfRange(payload, 32, 40), 16), Arrays.copyOfRange(lastFrame, 4, 20));
    }

    @Test
    public void receivedFramesRebuildTheBlockAndItsCrcIsChecked() {
        byte[] payload = bytes(40);
        List<Command> frames = timeBlock(payload).split();
        // A slip of -1 matches no frame, so nothing is damaged.
        Block in = receive(frames, -1);
        assertArrayEquals(payload, in.getPayload());
        assertEquals(104, in.getDataType());
        assertEquals(10000, in.getLastPacket().getHeader().getParam());
        assertTrue(in.isCrcValid());

        // Byte 5 of frame 2 is a payload byte: the block is still completed, but the CRC no longer
        // matches.
        assertFalse(receive(frames, 2).isCrcValid());
    }

    @Test
    public void dataIsCutIntoBlocksOfAtMost240BytesEachAtMost15Frames() {
        // 500 bytes cut at 240 give 240, 240 and 20, and only the last block counts as the last.
        Data data = Data.create((short) 2, (short) 105, bytes(500));
        List<Command> blocks = data.split();
        assertEquals(3, blocks.size());
        int[] lengths = {240, 240, 20};
        for (int i = 0; i < 3; i++) {
            assertEquals(lengths[i], blocks.get(i).getPayload().length);
            assertEquals(i == 2, data.isLastBlock(blocks.get(i)));
        }
        List<Command> frames = blocks.get(0).split();
        // A 240-byte block is 15 data frames plus the header; byte 3 runs from 0xF0 to 0xFF, 15 in
        // the upper nibble and sequence 0 to 15 in the lower.
        assertEquals(16, frames.size());
        assertEquals((byte) 0xF0, frames.get(0).encode()[3]);
        assertEquals((byte) 0xFF, frames.get(15).encode()[3]);
    }

    @Test
    public void anEmptyCommandIsOneHeaderFrameAndTheGsensorSwitchRidesInItsExtraByte() {
        // An empty payload still gives one block of one header frame.
        Data data = Data.create((short) 2, (short) 112, new byte[0]);
        data.getExtras().put("enable", true);
        List<Command> blocks = data.split();
        assertEquals(1, blocks.size());
        assertTrue(data.isLastBlock(blocks.get(0)));
        List<Command> frames = blocks.get(0).split();
        assertEquals(1, frames.size());
        byte[] f = frames.get(0).encode();
        assertArrayEquals(new byte[]{1, 2, 112, 0, 0, 0, 0, 0}, Arrays.copyOf(f, 8));
        // The enable extra appears as 1 in byte 12 of the header frame.
        assertEquals(1, f[12]);
    }

    private static Block timeBlock(byte[] payload) {
        Block block = new Block((short) 2, (short) 104, payload);
        block.setSubType((short) 1);
        // The address "10000" becomes the header's param 10000, which is 0x2710 and so goes as
        // 0x10 0x27 0 0.
        block.setDestAddress("10000");
        return block;
    }

    /** Feeds the frames as received bytes; a byte of the frame numbered {@code slip} is damaged. */
    private static Block receive(List<Command> frames, int slip) {
        Block in = new Block();
        for (int i = 0; i < frames.size(); i++) {
            byte[] raw = frames.get(i).encode();
            if (i == slip) {
                raw[5] ^= 1;
            }
            Packet2 p = new Packet2();
            p.parse(raw);
            // update() returns true only on the frame that completes the block, which the
            // assertion checks for every frame.
            assertEquals(i == frames.size() - 1, in.update(p));
        }
        return in;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // The values i*7+1 wrap past 127, so the payload has bytes with the top bit set, and
            // neighbouring bytes always differ by 7.
            b[i] = (byte) (i * 7 + 1);
        }
        return b;
    }
}
