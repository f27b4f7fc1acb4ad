/*
 * Writes a cache with CacheWriter, reads it back with CacheParser, and checks the header and both
 * records; damaged copies of the same bytes must make parse return null.
 */
package app.cache.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class CacheFormatTest {
    /**
     * Version 7 and flags 3, with a three-byte record under id 100 and a one-byte record under the
     * negative id -5.
     */
    private static byte[] twoEntries() {
        CacheWriter.start(7, 3);
        CacheWriter.addEntry(100, new byte[] {1, 2, 3}, 3);
        CacheWriter.addEntry(-5, new byte[] {(byte) 0xFF}, 1);
        return CacheWriter.finish();
    }

    @Test
    public void writtenRecordsParseBack() {
        byte[] bytes = twoEntries();
        CacheFile file = CacheParser.parse(bytes, bytes.length);
        assertEquals(7, file.version);
        assertEquals(3, file.flags);
        assertEquals(2, file.entryCount);
        // Each record adds 8 bytes ahead of its data: 8 + 3 and 8 + 1 give 20.
        assertEquals(8 + 3 + 8 + 1, file.totalSize);
        assertEquals(100, file.entries[0].id);
        assertArrayEquals(new byte[] {1, 2, 3}, file.entries[0].data);
        assertEquals(-5, file.entries[1].id);
        assertArrayEquals(new byte[] {(byte) 0xFF}, file.entries[1].data);
    }

    @Test
    public void damagedInputIsRefused() {
        byte[] bytes = twoEntries();
        byte[] badSum = bytes.clone();
        // One changed byte must be refused, and so must the same bytes cut two short through the
        // length argument.
        badSum[16]++;
        assertNull(CacheParser.parse(badSum, badSum.length));
        assertNull(CacheParser.parse(bytes, bytes.length - 2));
        // An extra record beyond the header's count.
        byte[] longer = Arrays.copyOf(bytes, bytes.length + 9);
        // The last four bytes move to the new end, leaving nine zero bytes between the records and
        // them.
        System.arraycopy(bytes, bytes.length - 4, longer, longer.length - 4, 4);
        assertNull(CacheParser.parse(longer, longer.length));
        // A length that runs past the checksum.
        byte[] overLong = bytes.clone();
        overLong[21] = 50;
        assertNull(CacheParser.parse(overLong, overLong.length));
    }
}
