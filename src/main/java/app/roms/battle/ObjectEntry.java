/*
 * Decodes fixed 35-byte big-endian records into entries that hold an id, flags, a six-float
 * matrix, a parameter and a kind byte.
 */
package app.roms.battle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ObjectEntry {
    public float[] matrix;
    public int objectId;
    public short flags;
    public byte kind;
    public int param;

    public ObjectEntry() {
        this.matrix = new float[6];
        this.objectId = 0;
        this.flags = (short) 0;
        this.matrix[0] = 0.0f;
        this.matrix[1] = 0.0f;
        this.matrix[2] = 0.0f;
        this.matrix[3] = 0.0f;
        this.matrix[4] = 0.0f;
        this.matrix[5] = 0.0f;
        this.kind = (byte) 0;
        this.param = 0;
    }

    public static ObjectEntry fromBytes(byte[] data, int slot) {
        ObjectEntry entry = new ObjectEntry();
        // Record slot n starts at byte n*35, so slot 2 starts at byte 70; the fields add up to
        // 4+2+24+4+1 = 35 bytes.
        ByteArrayInputStream bais = new ByteArrayInputStream(data, slot * 35, 35);
        DataInputStream dis = new DataInputStream(bais);
        try {
            entry.objectId = dis.readInt();
            entry.flags = dis.readShort();
            entry.matrix[0] = dis.readFloat();
            entry.matrix[1] = dis.readFloat();
            // The third and fourth floats go to matrix[3] and [4], the fifth and sixth to [2] and
            // [5]; a short or failed read leaves the remaining fields at their constructor
            // defaults.
            entry.matrix[3] = dis.readFloat();
            entry.matrix[4] = dis.readFloat();
            entry.matrix[2] = dis.readFloat();
            entry.matrix[5] = dis.readFloat();
            entry.param = dis.readInt();
            entry.kind = dis.readByte();
        } catch (Exception e) {
        }
        return entry;
    }
}
