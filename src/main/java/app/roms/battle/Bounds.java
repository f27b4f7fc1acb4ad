package app.roms.battle;

/** Source rectangle of a sprite cell in an atlas image. */
public class Bounds {
    public static int totalCount;

    public int index;
    /**
     * Pixel origin of the cell in the atlas; width and height give its extent.
     */
    public int srcX;
    public int srcY;
    public int width;
    public int height;

    public Bounds() {
    }
}
