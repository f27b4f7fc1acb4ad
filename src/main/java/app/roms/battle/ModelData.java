/*
 * Plain mutable holder of public fields with no methods; the indexes, shortsA and shortsB arrays
 * are allocated per instance with three elements, while pixels stays null until assigned.
 */
package app.roms.battle;

public final class ModelData
{
	public short originX;
    public short originY;
    public short originZ;
    public int width;
    public int height;
    public byte kind;
    public int mask;
    public short frameTotal;
    public short frameRate;
    public byte[] pixels;
    public int pixelCount;
    public short offsetX;
    public short offsetY;
    public int stride;
    public int startTime;
    public int endTime;
    public int[] indexes = new int[3];
    public short[] shortsA = new short[3];
    public short[] shortsB = new short[3];
    /**
     * Only the outer array exists at construction; each of the three rows starts null.
     */
    public byte[][] byteRows = new byte[3][];
    /**
     * The character's money and shop points, and the save point it returns to.
     */
    public int zeny;
    public int shopPoints;
    public int lastMapId;
    public short lastX;
    public short lastY;
    public int createDate;
}
