/*
 * Decodes one big-endian record, from a byte array of back-to-back 19-byte records, into public
 * fields.
 */
package app.roms.battle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class IndexRecord
{
    public int timestamp;
    public short sizeA;
    public short typeCode;
    public short x;
    public short y;
    public short w;
    public short h;
    public short flags;
    public byte kind;
    
    // reads the fixed 19-byte record at the given index
    public static IndexRecord parse(byte[] data, int index)
    {
    	IndexRecord rec = new IndexRecord();
    	ByteArrayInputStream stream = new ByteArrayInputStream(data, index * 19, 19);
		DataInputStream stm = new DataInputStream(stream);
		try
		{
			// Fields are read in file order, not declaration order: 2 + 2 + 1 + 4 + 5 × 2 = 19
			// bytes. A short array ends the stream early, and the caught exception leaves the
			// remaining fields zero.
			rec.typeCode = stm.readShort();
			rec.sizeA = stm.readShort();
			rec.kind = stm.readByte();
			rec.timestamp = stm.readInt();
			rec.x = stm.readShort();
			rec.y = stm.readShort();
			rec.w = stm.readShort();
			rec.h = stm.readShort();
			rec.flags = stm.readShort();
		}
		catch (Exception e) {}
		
		return rec;
    }
}
