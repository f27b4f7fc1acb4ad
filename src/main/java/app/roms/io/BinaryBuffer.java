/*
 * Holds a byte array with one read/write cursor, and encodes and decodes 8-, 16- and 32-bit
 * integers and floats at that cursor, little-endian unless bigEndian is set. Instances come only
 * from the static factories: allocate makes a zero-filled array, wrapStream drains an InputStream,
 * and wrapBytes and wrapRange copy part of an existing array. Each read or write advances position
 * by the width it handles, so fields must be read in the order they were written, and setPosition
 * and skip move the cursor directly. No method checks position against size, so running past the
 * array throws ArrayIndexOutOfBoundsException.
 */
package app.roms.io;

import java.io.InputStream;

public final class BinaryBuffer
{
    private int size;
    private int position;
    private byte[] data;

    /**
     * When set, clear keeps the array, size and position instead of dropping them.
     */
    public boolean retained;
    /**
     * Selects byte order for the 16- and 32-bit methods; false, the default, means lowest byte
     * first.
     */
    public boolean bigEndian;

    private BinaryBuffer()
    {
        this.size = 0;
        this.data = null;
        this.position = 0;
        this.bigEndian = false;
        this.retained = false;
    }

    /**
     * The array is sized from available(), so it holds only what the stream reports as readable
     * without blocking; any exception is swallowed, leaving the buffer as far as it got.
     */
    private BinaryBuffer(InputStream input)
    {
        this();

        try
        {
            this.size = input.available();
            this.data = new byte[this.size];

            // Repeats read until offset reaches size, since one read call may return fewer bytes
            // than asked for.
            for (int offset = 0; offset < this.size; offset += input.read(this.data, offset, this.size - offset))
            {
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * size is set before the copy, so if the copy fails, for example because source is shorter
     * than offset plus length, the buffer keeps that size with zero bytes.
     */
    private BinaryBuffer(byte[] source, int offset, int length)
    {
        this();

        try
        {
            this.size = length;
            this.data = new byte[this.size];
            System.arraycopy(source, offset, this.data, 0, length);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Returns null for a negative capacity; otherwise a zero-filled buffer of exactly that size
     * with the cursor at 0.
     */
    public static BinaryBuffer allocate(int capacity)
    {
        BinaryBuffer result = null;

        if (capacity >= 0)
        {
            result = new BinaryBuffer();
            result.size = capacity;
            result.data = new byte[capacity];
        }

        return result;
    }

    public static BinaryBuffer wrapStream(InputStream input)
    {
        return new BinaryBuffer(input);
    }

    /**
     * Copies the first capacity bytes of source, so later changes to source are not seen here.
     */
    public static BinaryBuffer wrapBytes(byte[] source, int capacity)
    {
        return new BinaryBuffer(source, 0, capacity);
    }

    public static BinaryBuffer wrapRange(byte[] source, int offset, int length)
    {
        return new BinaryBuffer(source, offset, length);
    }

    public final int getSize()
    {
        return this.size;
    }

    public final int getPosition()
    {
        return this.position;
    }

    public final void skip(int amount)
    {
        this.position += amount;
    }

    /**
     * Copies length bytes from the cursor into the start of dest, then advances by length.
     */
    public final void readBytes(byte[] dest, int length)
    {
        System.arraycopy(this.data, this.position, dest, 0, length);
        this.position += length;
    }

    public final void setPosition(int value)
    {
        this.position = value;
    }

    public final void writeBytes(byte[] source, int length)
    {
        System.arraycopy(source, 0, this.data, this.position, length);
        this.position += length;
    }

    /**
     * Returns the backing array itself, so writes through it change this buffer; it is null after
     * a clear while retained is false.
     */
    public final byte[] getData()
    {
        return this.data;
    }

    public final void clear()
    {
        if (!this.retained)
        {
            this.data = null;
            this.size = 0;
            this.position = 0;
        }
    }

    public final void writeByte(int value)
    {
        this.data[this.position] = (byte) (value & 0xFF);
        ++this.position;
    }

    public final byte readByte()
    {
        byte value = (byte) (this.data[this.position] & 0xFF);
        ++this.position;
        return value;
    }

    /**
     * Only the low 16 bits are stored: 0x1234 becomes 34 12 little-endian or 12 34 big-endian.
     */
    public final void writeShort(int value)
    {
        if (!this.bigEndian)
        {
            this.data[this.position] = (byte) (value & 0xFF & 0xFF);
            this.data[this.position + 1] = (byte) ((value & 0xFF00) >> 8 & 0xFF);
        }
        else
        {
            this.data[this.position + 1] = (byte) (value & 0xFF & 0xFF);
            this.data[this.position] = (byte) ((value & 0xFF00) >> 8 & 0xFF);
        }

        this.position += 2;
    }

    public final short readShort()
    {
        byte[] buffer = this.data;
        int offset = this.position;
        short value;

        if (this.bigEndian)
        {
            // Each byte is masked before the two are combined so sign extension cannot spill into
            // the other byte: with big-endian bytes 0x80 0x01, 0x80 widens to -128, but (0x80 <<
            // 8) & 0xFF00 gives 0x8000, ORed with 0x01 gives 0x8001, returned as short -32767.
            value = (short) ((
                0xFF00 & buffer[offset] << 8 |
                    0xFF & (short) (buffer[offset + 1] & 0xFF)) & 0xFFFF);
        }
        else
        {
            value = (short) ((
                0xFF00 & buffer[offset + 1] << 8 |
                    0xFF & (short) (buffer[offset] & 0xFF)) & 0xFFFF);
        }

        this.position += 2;
        return value;
    }

    /**
     * Writes all four bytes, lowest first unless bigEndian: 0x01020304 is stored as 04 03 02 01,
     * or 01 02 03 04 when big-endian.
     */
    public final void writeInt(int value)
    {
        if (!this.bigEndian)
        {
            this.data[this.position] = (byte) (value & 0xFF & 0xFF);
            this.data[this.position + 1] = (byte) ((value & 0xFF00) >> 8 & 0xFF);
            this.data[this.position + 2] = (byte) ((value & 0xFF0000) >> 16 & 0xFF);
            this.data[this.position + 3] = (byte) ((value & 0xFF000000) >> 24 & 0xFF);
        }
        else
        {
            this.data[this.position + 3] = (byte) (value & 0xFF & 0xFF);
            this.data[this.position + 2] = (byte) ((value & 0xFF00) >> 8 & 0xFF);
            this.data[this.position + 1] = (byte) ((value & 0xFF0000) >> 16 & 0xFF);
            this.data[this.position] = (byte) ((value & 0xFF000000) >> 24 & 0xFF);
        }

        this.position += 4;
    }

    public final int readInt()
    {
        byte[] buffer = this.data;
        int offset = this.position;
        int value;

        if (this.bigEndian)
        {
            // Each byte is shifted into place and masked to its own 8 bits, so a negative byte
            // such as 0xFF in the lowest slot adds just 0xFF rather than -1; bytes 01 02 03 04
            // give 0x01020304.
            value = buffer[offset] << 24 & 0xFF000000 |
                buffer[offset + 1] << 16 & 0xFF0000 |
                buffer[offset + 2] << 8 & 0xFF00 |
                buffer[offset + 3] & 0xFF;
        }
        else
        {
            value = buffer[offset + 3] << 24 & 0xFF000000 |
                buffer[offset + 2] << 16 & 0xFF0000 |
                buffer[offset + 1] << 8 & 0xFF00 |
                buffer[offset] & 0xFF;
        }

        this.position += 4;
        return value;
    }

    /**
     * Reads four bytes through readInt in the current byte order and reinterprets them as IEEE 754
     * float bits, so little-endian 00 00 80 3F yields 1.0.
     */
    public final float readFloat()
    {
        return Float.intBitsToFloat(this.readInt());
    }
}
