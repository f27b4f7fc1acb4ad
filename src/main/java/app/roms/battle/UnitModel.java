package app.roms.battle;

/** The values of a unit's model, kept as tables of rows and columns. */
public class UnitModel {

    /**
     * Each of the eight tables may stay null, and a row may be null or any length; getValue reads
     * every such gap as 0.
     */
    private int[][][] tables = new int[8][][];

    /** The value at row and column of the table, or 0 when the table holds no such entry. */
    public final int getValue(int table, int row, int column) {
        if (table < 0 || tables.length <= table || tables[table] == null) {
            return 0;
        }
        int[][] rows = tables[table];
        if (row < 0 || rows.length <= row || rows[row] == null || column < 0 || rows[row].length <= column) {
            return 0;
        }
        return rows[row][column];
    }
}
