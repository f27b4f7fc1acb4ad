/*
 * Builds little-endian data tables in versions 1 and 2 and checks DataTable lookups by id and by
 * name; a bad tag, an unknown version or null input makes load return false.
 */
package app.roms.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class DataTableTest {
    private static byte[] table(int version) {
        ByteBuffer out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // Tag, version, then an entry count of 2.
        out.putInt(1112362819).putInt(version).putInt(2);
        // A version 2 entry is 4 + 2 + 1 + 4 + 4 = 15 bytes (id, name length, one name byte,
        // offset, size), so data starts at 12 + 30 = 42; version 1 entries are 12 bytes, giving
        // 36.
        int dataStart = version == 2 ? 12 + 2 * 14 + 2 : 12 + 2 * 12;
        out.putInt(10);
        if (version == 2) {
            out.putShort((short) 1).put((byte) 'a');
        }
        out.putInt(dataStart).putInt(2);
        out.putInt(20);
        if (version == 2) {
            out.putShort((short) 1).put((byte) 'b');
        }
        out.putInt(dataStart + 2).putInt(1);
        // Entry 10 owns bytes 7 and 8 (size 2 at dataStart), and entry 20 owns byte 9 (size 1 two
        // bytes later).
        out.put((byte) 7).put((byte) 8).put((byte) 9);
        byte[] bytes = new byte[out.position()];
        out.flip();
        out.get(bytes);
        return bytes;
    }

    @Test
    public void lookupsReturnTheEntrySlices() {
        DataTable v2 = new DataTable();
        assertTrue(v2.load(table(2)));
        assertEquals(2, v2.getById(10).getSize());
        assertEquals(9, v2.getByName("b").readByte());
        // An id that is not in the table gives null.
        assertNull(v2.getById(30));
        DataTable v1 = new DataTable();
        assertTrue(v1.load(table(1)));
        // Version 1 has no names, yet lookup by id still gives entry 10's slice, whose second byte
        // is 8.
        assertEquals(8, v1.getById(10).getData()[1]);
    }

    @Test
    public void unknownTagOrVersionIsRefused() {
        byte[] badTag = table(2);
        badTag[0] = 0;
        byte[] badVersion = table(2);
        // Byte 4 is the low byte of the little-endian version, so the version becomes 3.
        badVersion[4] = 3;
        DataTable table = new DataTable();
        assertFalse(table.load(badTag));
        assertFalse(table.load(badVersion));
        assertFalse(table.load(null));
    }
}
