package app.roms.resource;

import app.roms.io.BinaryBuffer;
import app.roms.scene.Vector3;

/**
 * The elevation grid of a map ("elv" archive): heights at the corners of square cells, read in
 * the same scaled-short form as the map's plain height grid, with its own size and cell width.
 */
public final class NavGrid {
    private int columns;
    private int rows;
    private float cellSize = 10.0F;
    private float[] heights;

    /**
     * Layout, big-endian: short columns, short rows, short cell width, byte scale exponent, then
     * columns * rows shorts row by row. A negative exponent divides and a positive one multiplies.
     */
    public final void load(BinaryBuffer buffer) {
        // Set before the first read so every field is read big-endian.
        buffer.bigEndian = true;
        this.columns = buffer.readShort();
        this.rows = buffer.readShort();
        short width = buffer.readShort();
        // A width of 0 or less keeps the previous cell size, which starts at 10.
        if (width > 0) {
            this.cellSize = width;
        }
        byte shift = buffer.readByte();
        // Zero columns or rows give an empty grid, which samples as 0.
        int count = this.columns * this.rows;
        this.heights = new float[count];
        for (int i = 0; i < count; ++i) {
            short value = buffer.readShort();
            // Shift 3 turns 300 into 2400, and shift -2 turns it into 75. The right shift is
            // arithmetic, so -5 with shift -1 gives -3.
            this.heights[i] = shift < 0 ? (float) (value >> -shift) : (float) (value << shift);
        }
    }

    private float heightAt(int column, int row) {
        // Clamps to the edge rows and columns, so a point off the grid takes the nearest edge
        // height.
        if (column < 0) {
            column = 0;
        } else if (column >= this.columns) {
            column = this.columns - 1;
        }
        if (row < 0) {
            row = 0;
        } else if (row >= this.rows) {
            row = this.rows - 1;
        }
        return this.heights[this.columns * row + column];
    }

    /**
     * Sets point.y to the height under point.x, point.z, interpolated between the four corners of
     * its cell. Points off the grid take the height of the nearest edge; an empty grid gives 0.
     */
    public final void sampleHeight(Vector3 point) {
        if (this.heights == null || this.heights.length == 0) {
            point.y = 0.0F;
            return;
        }
        // With cell size 10, x 25 gives column 2 and fx 0.5, halfway between columns 2 and 3.
        // floor rather than a cast keeps negative points in the cell below: x -3 gives column -1,
        // which is then clamped.
        float gx = point.x / this.cellSize;
        float gz = point.z / this.cellSize;
        int column = (int) Math.floor(gx);
        int row = (int) Math.floor(gz);
        float fx = gx - column;
        float fz = gz - row;
        // Blends along x on both rows, then between the rows along z.
        float top = this.heightAt(column, row) * (1.0F - fx) + this.heightAt(column + 1, row) * fx;
        float bottom = this.heightAt(column, row + 1) * (1.0F - fx) + this.heightAt(column + 1, row + 1) * fx;
        point.y = top * (1.0F - fz) + bottom * fz;
    }
}
