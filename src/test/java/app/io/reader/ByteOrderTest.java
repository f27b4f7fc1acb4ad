/*
 * Checks how MemoryStreamReader and BinaryBuffer handle byte order on a fixed five-byte array,
 * including a read past the end and a write-then-read round trip in both orders.
 */
package app.io.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import app.roms.io.BinaryBuffer;

import org.junit.Test;

public class ByteOrderTest {
    private static final byte[] BYTES = {0x12, 0x34, 0x56, 0x78, (byte) 0xFF};

    @Test
    public void memoryStreamReaderFollowsItsByteOrder() {
        MemoryStreamReader reader = MemoryStreamReader.wrap(BYTES);
        // The reader starts big-endian, so the bytes 12 34 read as 0x1234.
        assertEquals(0x1234, reader.readInt16());
        reader.setByteOrder(1);
        reader.seek(0, 0);
        assertEquals(0x78563412, reader.readInt32());
        assertEquals(255, reader.readUint8());
        // After readUint8 the position is 5, and seek(3, 1) lands on index 2, three bytes before
        // the end.
        reader.seek(3, 1);
        assertArrayEquals(new byte[] {0x56, 0x78}, reader.readBytes(2));
    }

    @Test(expected = RuntimeException.class)
    public void memoryStreamReaderRefusesReadingPastTheEnd() {
        MemoryStreamReader reader = MemoryStreamReader.wrap(BYTES);
        reader.seek(2, 0);
        // Only three bytes remain from position 2, so a four-byte read must throw.
        reader.readInt32();
    }

    @Test
    public void binaryBufferReadsLittleEndianUnlessTold() {
        BinaryBuffer buffer = BinaryBuffer.wrapBytes(BYTES, 4);
        assertEquals(0x78563412, buffer.readInt());
        buffer.setPosition(0);
        buffer.bigEndian = true;
        assertEquals(0x12345678, buffer.readInt());
        buffer.setPosition(2);
        assertEquals(0x5678, buffer.readShort());
    }

    @Test
    public void binaryBufferReadsBackWhatItWrites() {
        for (boolean bigEndian : new boolean[] {false, true}) {
            // Six bytes hold exactly one short and one int.
            BinaryBuffer buffer = BinaryBuffer.allocate(6);
            buffer.bigEndian = bigEndian;
            buffer.writeShort(0x1234);
            buffer.writeInt(0x12345678);
            buffer.setPosition(0);
            assertEquals(0x1234, buffer.readShort());
            assertEquals(0x12345678, buffer.readInt());
        }
    }
}
