/*
 * Decodes a big-endian cache image with three parts: a 14-byte header of version, flags, total
 * size and a 16-bit entry count; then records of id, length and payload; then a 4-byte checksum.
 * After the header, the loop looks at the bytes left. More than four means another record, whose
 * bytes join a running sum. Exactly four means the checksum to compare against that sum. Short,
 * malformed or mismatched input makes parse return null instead of throwing.
 */
package app.cache.format;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class CacheParser
{
    /**
     * Adds the four bytes of u as unsigned values, so 0x01020304 adds 1+2+3+4 = 10; CacheWriter
     * sums the same way, and both must agree for the checksum to match.
     */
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

    public static CacheFile parse(byte[] data, int dataSize)
    {
        DataInputStream instream = new DataInputStream(new ByteArrayInputStream(data, 0, dataSize));
        CacheFile cacheFile = new CacheFile();

        try
        {
            // Read Header
            cacheFile.version = instream.readInt();
            cacheFile.flags = instream.readInt();
            cacheFile.totalSize = instream.readInt();
            // readShort is signed, so a stored count above 32767 comes back negative; a zero or
            // negative count leaves entries null, and any record then makes parse return null
            // because idx 0 is not below the count.
            cacheFile.entryCount = instream.readShort();

            if (cacheFile.entryCount > 0)
            {
                cacheFile.entries = new CacheEntry[cacheFile.entryCount];

                if (cacheFile.entries == null)
                {
                    return null;
                }

                for (int idx = 0; idx < cacheFile.entryCount; idx++)
                {
                    cacheFile.entries[idx] = new CacheEntry();
                }
            }

            // Read in the contents; the last 4 bytes hold the checksum
            int sum = 0;
            int idx = 0;
            while (true)
            {
                int available = instream.available();
                if (available < 4)
                {
                    return null;
                }
                else if (available == 4)
                {
                    int checkSum = instream.readInt();
                    if (checkSum != sum)
                    {
                        return null;
                    }
                    else
                    {
                        return cacheFile;
                    }
                }
                else
                {
                    // More records than the header counted is rejected; fewer is accepted, and the
                    // entries not reached keep id 0, length 0 and null data.
                    if (cacheFile.entryCount <= idx)
                    {
                        return null;
                    }
                    cacheFile.entries[idx].id = instream.readInt();
                    sum = addWordSum(sum, cacheFile.entries[idx].id);
                    cacheFile.entries[idx].length = instream.readInt();
                    // This check runs after the id and length are read, so the payload plus the
                    // four checksum bytes must fit: with 10 bytes left, length may be at most 6.
                    if (cacheFile.entries[idx].length < 0 || cacheFile.entries[idx].length > instream.available() - 4)
                    {
                        return null;
                    }
                    sum = addWordSum(sum, cacheFile.entries[idx].length);
                    cacheFile.entries[idx].data = new byte[cacheFile.entries[idx].length];
                    instream.read(cacheFile.entries[idx].data, 0, cacheFile.entries[idx].length);
                    sum = addBytesSum(sum, cacheFile.entries[idx].data, cacheFile.entries[idx].length);
                    idx++;
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
