/*
 * Writes a small little-endian frame file with two groups and checks FrameSet2.cellAt by group id
 * and slot. Empty slots, slots out of range, negative slots and unknown groups give null. A magic
 * one away from the expected value makes load return null.
 */
package app.roms.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import app.roms.io.BinaryBuffer;

/** Cell lookup in a frame file: by group id and slot, with gaps and a checked magic. */
public class FrameSet2Test {
    private static BinaryBuffer frameFile(int magic) {
        ByteBuffer out = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        // The magic comes first, then two header ints.
        out.putInt(magic).putInt(1).putInt(2);
        // group 9000: three slots (stored as 2), cells for slots 2 and 0
        out.putInt(9000).putShort((short) 2).putShort((short) 2);
        // Each cell is six shorts: the slot, a zero, then srcX, srcY, width and height; this one
        // fills slot 2.
        out.putShort((short) 2).putShort((short) 0).putShort((short) 10).putShort((short) 20).putShort((short) 30).putShort((short) 40);
        out.putShort((short) 0).putShort((short) 0).putShort((short) 1).putShort((short) 2).putShort((short) 3).putShort((short) 4);
        // group 7: one slot, one cell
        out.putInt(7).putShort((short) 0).putShort((short) 1);
        out.putShort((short) 0).putShort((short) 0).putShort((short) 5).putShort((short) 6).putShort((short) 7).putShort((short) 8);
        out.putInt(0).putInt(0);
        // Only the bytes written are wrapped, so the unused tail of the 128-byte buffer is not
        // part of the file.
        return BinaryBuffer.wrapBytes(out.array(), out.position());
    }

    @Test
    public void cellsAreFoundByGroupAndSlot() {
        FrameSet2 set = FrameSet2.load(frameFile(1380995917), 0, false);
        Bounds cell = set.cellAt(9000, 2);
        assertEquals(10, cell.srcX);
        assertEquals(20, cell.srcY);
        assertEquals(30, cell.width);
        assertEquals(40, cell.height);
        assertEquals(1, set.cellAt(9000, 0).srcX);
        assertEquals(5, set.cellAt(7, 0).srcX);
        // Slot 1 of group 9000 has no cell, and slot 3 lies past its three slots.
        assertNull(set.cellAt(9000, 1));
        assertNull(set.cellAt(9000, 3));
        assertNull(set.cellAt(9000, -1));
        // No group 8 was written.
        assertNull(set.cellAt(8, 0));
    }

    @Test
    public void wrongMagicIsRefused() {
        assertNull(FrameSet2.load(frameFile(1380995918), 0, false));
    }
}
