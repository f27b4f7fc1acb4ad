/*
 * Holds 15 cell values, zero on creation, and a map position.
 */
package app.roms.battle;

public final class SpriteData{
    public int[] cells;
    public int mapX, mapY;

    public SpriteData(){
        cells = new int[15];
    }
}
