/*
 * Builds a cache image in the layout CacheParser reads, through one static CacheFile shared by all
 * callers. start creates that file with room for 128 records, addEntry appends records and grows
 * totalSize, and finish writes the header, each record and a byte-sum checksum. start must run
 * before addEntry or finish, and calling start again discards the previous file.
 */
package app.cache.format;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CacheWriter
{
    private static CacheFile current;

    public static void start(int version, int flags)
    {
        current = new CacheFile();
        current.version = version;
        current.flags = flags;
        current.entries = new CacheEntry[128];
    }

    public static void addEntry(int id, byte[] data, int len)
    {
        // Records past the 128th are dropped without error, since the array has a fixed 128 slots.
        if (128 > (current.entryCount))
        {
            current.entries[current.entryCount] = new CacheEntry();
            current.entries[current.entryCount].id = id;
            current.entries[current.entryCount].length = len;
            // The caller's array is stored, not copied, so changes made to it before finish show
            // up in the output.
            current.entries[current.entryCount].data = data;

            int size = 0;
            // Each record adds 8 bytes for id and length plus its payload, so a 5-byte entry adds
            // 13 to totalSize.
            size += 8;
            size += current.entries[current.entryCount].length;

            current.totalSize += size;
            current.entryCount++;
        }
    }

    private static int addWordSum(int sum, int u)
    {
        sum += (u >> 24) & 0xFF;
        sum += (u >> 16) & 0xFF;
        sum += (u >> 8) & 0xFF;
        sum += (u & 0xFF);
        return sum;
    }

    private static int addBytesSum(int sum, byte[] data, int len)
    {
        for (int idx = 0; idx < len; idx++)
        {
            sum += (data[idx] & 0xFF);
        }
        return sum;
    }

    public static byte[] finish()
    {
        int expectedSize = 0;
        // expectedSize only presizes the output buffer; for two 5-byte entries it is 14 + 26 + 4 =
        // 44.
        expectedSize += 3 * 4 + 2; // version, flags, total size, entry count
        expectedSize += current.totalSize;
        expectedSize += 4; // checksum

        ByteArrayOutputStream outstream = new ByteArrayOutputStream(expectedSize);
        DataOutputStream dataOutput = new DataOutputStream(outstream);

        try
        {
            dataOutput.writeInt(current.version);
            dataOutput.writeInt(current.flags);
            dataOutput.writeInt(current.totalSize);
            dataOutput.writeShort(current.entryCount);

            int checksum = 0;
            for (int idx = 0; idx < current.entryCount; idx++)
            {
                dataOutput.writeInt(current.entries[idx].id);
                checksum = addWordSum(checksum, current.entries[idx].id);

                dataOutput.writeInt(current.entries[idx].length);
                checksum = addWordSum(checksum, current.entries[idx].length);

                if (current.entries[idx].data != null)
                {
                    dataOutput.write(current.entries[idx].data, 0, current.entries[idx].length);
                    checksum = addBytesSum(checksum, current.entries[idx].data, current.entries[idx].length);
                }
            }
            dataOutput.writeInt(checksum);

            return (outstream.toByteArray());
        }
        catch (IOException e)
        {

        }

        return null;
    }
}
