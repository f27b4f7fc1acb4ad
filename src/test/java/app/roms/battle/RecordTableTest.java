/*
 * Fills RecordTable's fields directly with five records and their types and kinds, then checks the
 * type-10 sum and maximum and the type-12 collection for one key.
 */
package app.roms.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RecordTableTest {
    private static RecordTable table(int[][] records, int[] types, int[] kinds) {
        RecordTable table = new RecordTable();
        table.records = records;
        // recordCount is a byte, so a table holds at most 127 records this way.
        table.recordCount = (byte) records.length;
        table.recordTypes = new short[types.length];
        table.recordKinds = new byte[kinds.length];
        for (int i = 0; i < types.length; i++) {
            table.recordTypes[i] = (short) types[i];
            table.recordKinds[i] = (byte) kinds[i];
        }
        return table;
    }

    @Test
    public void bonusesCountOnlyRecordsOfTheirTypeKindAndKey() {
        RecordTable table = table(
                new int[][] {{5, 10}, {5, 7}, {6, 99}, {5, 50}, {5, 3, 4, 8}},
                new int[] {10, 10, 10, 11, 12},
                new int[] {2, 2, 2, 2, 4});
        // Only {5, 10} and {5, 7} are type 10 with key 5, which gives 17; {6, 99} has another key
        // and {5, 50} is type 11.
        assertEquals(17, table.sumType10Values(5));
        assertEquals(10, table.maxType10Value(5));
        // With no matching record the maximum stays at Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, table.maxType10Value(8));
        assertEquals(1, table.collectType12(5));
        // The one type-12 record with key 5 has the values after its key, 3, 4 and 8, copied into
        // scratch[0].
        assertArrayEquals(new int[] {3, 4, 8}, Arrays.copyOf(RecordTable.scratch[0], 3));
    }
}
