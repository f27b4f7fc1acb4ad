/*
 * Reads signed and unsigned integers and byte runs from a private copy of a byte array, through
 * one cursor that each read advances. Multi-byte reads follow the order set by setByteOrder, which
 * is big-endian by default. Every read checks that its full width fits within the copy's length
 * before touching it, and throws RuntimeException if it would overrun.
 */
package app.io.reader;

public final class MemoryStreamReader implements StreamReader
{
    private int size;
    private byte[] data;
    // 0 = big-endian, 1 = little-endian
    private int byteOrder;
    private int position;

    /**
     * Copies the first size bytes, so later changes to the caller's array do not affect reads.
     */
    private MemoryStreamReader(byte[] data, int size)
    {
        this.size = size;
        this.data = new byte[this.size];

        byteOrder = 0;
        position = 0;

        System.arraycopy(data, 0, this.data, 0, size);
    }

    public static MemoryStreamReader wrap(byte[] data)
    {
        return new MemoryStreamReader(data, data.length);
    }

    @Override
    public final byte readInt8()
    {
        if (position + 1 > data.length)
        {
            throw new RuntimeException("MemoryStreamReader#readInt8");
        }
        // Masking with 0xff and then casting back to byte keeps the sign, so byte 0xFF reads as
        // -1.
        byte result = (byte) (((data[position + 0] << 0) & 0xff));
        position += 1;
        return result;
    }

    // origin: 0 = from start, 1 = back from end, 2 = relative to current position
    @Override
    public final void seek(int offset, int origin)
    {
        if (origin == 0)
        {
            position = offset;
        }
        if (origin == 1)
        {
            // Counts back from size, so on a 10-byte buffer seek(4, 1) puts the cursor at 6; no
            // range check is done, and any other origin leaves the cursor unchanged.
            position = size - offset;
        }
        if (origin == 2)
        {
            position += offset;
        }
    }

    @Override
    public final byte[] readBytes(int count)
    {
        if (position + count > data.length)
        {
            throw new RuntimeException("MemoryStreamReader#readBytes");
        }

        // Returns a new array; a count of 0 yields an empty array and leaves the cursor in place.
        byte[] result = new byte[count];
        System.arraycopy(data, position, result, 0, count);
        position += count;
        return result;
    }

    @Override
    public final short readUint8()
    {
        if (position + 1 > data.length)
        {
            throw new RuntimeException("MemoryStreamReader#readUint8");
        }
        // The value stays in 0 to 255 inside a short, so byte 0xFF reads as 255.
        short result = (short) ((short) ((short) ((data[position + 0] << 0) & 0xff)) & (short) 0xff);
        position += 1;
        return result;
    }

    @Override
    public final void setByteOrder(int byteOrder)
    {
        boolean isValid = byteOrder == 0 || byteOrder == 1;
        if (!isValid) throw new IllegalArgumentException();

        this.byteOrder = byteOrder;
    }

    @Override
    public final short readInt16()
    {
        if (position + 2 > data.length)
        {
            throw new RuntimeException("MemoryStreamReader#readInt16");
        }
        // Bytes 0x12 0x34 give 0x1234 in big-endian order and 0x3412 in little-endian order; the
        // short cast restores the sign of the top bit.
        short result = byteOrder == 0 ? (short) (((data[position + 0] << 8) & 0xff00) | ((data[position + 1] << 0) & 0xff))
                : (short) (((data[position + 1] << 8) & 0xff00) | ((data[position + 0] << 0) & 0xff));
        position += 2;
        return result;
    }

    @Override
    public final int readInt32()
    {
        if (position + 4 > data.length)
        {
            throw new RuntimeException("MemoryStreamReader#readInt32");
        }
        int result = byteOrder == 0 ? ((data[position + 0] << 24) & 0xff000000) | ((data[position + 1] << 16) & 0xff0000)
                | ((data[position + 2] << 8) & 0xff00) | ((data[position + 3] << 0) & 0xff) :
                ((data[position + 3] << 24) & 0xff000000) | ((data[position + 2] << 16) & 0xff0000)
                        | ((data[position + 1] << 8) & 0xff00) | ((data[position + 0] << 0) & 0xff);
        position += 4;
        return result;
    }

    public final void release()
    {
        // After release, data is null, so any read throws NullPointerException at its length
        // check.
        data = null;
        byteOrder = 0;
        position = 0;
        size = 0;
    }
}
