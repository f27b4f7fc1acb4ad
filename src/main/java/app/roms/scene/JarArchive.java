package app.roms.scene;

import app.roms.io.BinaryBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarInputStream;

/**
 * Reads entry names from the zip central directory and entry contents through JarInputStream; both
 * lists are matched by name.
 */
public final class JarArchive
{
    private int entryCount;
    private String[] names;
    private BinaryBuffer[] entries;

    private JarArchive(int count, String[] namesArray, BinaryBuffer[] entriesArray)
    {
        entryCount = count;
        names = namesArray;
        entries = entriesArray;
    }

    public static JarArchive parse(BinaryBuffer file)
    {
        // Start at the last possible position of the end record
        file.setPosition(file.getSize() - 22);

        // Locate the end-of-central-directory record (EOCD)
        int idx = file.getSize() - 22;
        // Scans backwards for the end record signature and accepts it only if its comment length
        // reaches exactly the end of the file, which rejects stray matches inside data.
        while (idx > 0)
        {
            file.setPosition(idx);
            if (file.readInt() == 0x06054B50)
            {
                file.skip(16);
                int commentLen = file.readShort();
                if (idx + 22 + commentLen == file.getSize())
                {
                    break;
                }
            }
            idx--;
        }
        // Offset 0 is never tested, and when nothing is found idx becomes -1, so the reads below
        // come from bad positions.
        if (idx <= 0)
        {
            idx = -1;
        }

        // Read the entry count and the central directory offset from the EOCD
        file.setPosition(idx + 10);
        // A 16-bit signed count; an archive with more than 32767 entries gives a negative value.
        short entryCount = file.readShort();

        file.setPosition(idx + 16);
        int centralDirStart = file.readInt();

        // Read names
        String[] names = new String[entryCount];
        file.setPosition(centralDirStart);
        for (int i = 0; i < entryCount; ++i)
        {
            // Skip signature
            file.readInt();
            // Skip to the file name length
            file.skip(24);
            // Skipping 24 bytes after the signature reaches the name length at central header
            // offset 28; the extra and comment lengths follow, and the 12 bytes skipped next
            // reach the name.
            short nameLen = file.readShort();
            short extraLen = file.readShort();
            short commentLen = file.readShort();
            file.skip(12);

            byte[] nameBytes = new byte[nameLen];
            for (int j = 0; j < nameLen; j++)
            {
                nameBytes[j] = file.readByte();
            }

            // Uses the platform default charset, not the zip name encoding flag.
            names[i] = new String(nameBytes);
            file.skip(extraLen + commentLen);
        }

        // Read entry data
        BinaryBuffer[] entries = new BinaryBuffer[entryCount];

        JarInputStream jIn = null;
        try
        {
            ByteArrayInputStream bIn = new ByteArrayInputStream(file.getData());
            jIn = new JarInputStream(bIn);
        }
        catch (JarException ex)
        {
        }
        catch (Exception ex2)
        {
        }

        int i = 0;
        // Each entry is stored in the slot whose central directory name matches its name; a
        // null entry leaves that slot null, and any exception ends the loop and keeps what was
        // read so far.
        try
        {
            for (; i < entryCount; ++i)
            {
                JarEntry jarEntry = jIn.getNextJarEntry();
                if (jarEntry != null)
                {
                    int slot = i;
                    for (int j = 0; j < entryCount; ++j)
                    {
                        if (names[j].equals(jarEntry.getName()))
                        {
                            slot = j;
                            break;
                        }
                    }
                    long size = jarEntry.getSize();
                    jarEntry.getCompressedSize();
                    // getSize() is -1 when the local header does not give the size; the data is
                    // then read up to the end of the entry.
                    byte[] entryBytes = size < 0 ? readRest(jIn) : new byte[(int) size];
                    int n = size < 0 ? entryBytes.length : 0;
                    size = entryBytes.length;
                    do
                    {
                        int nRead = jIn.read(entryBytes, n, entryBytes.length - n);
                        if (nRead == -1)
                        {
                            if (n < entryBytes.length)
                            {
                            }
                            break;
                        }
                        n += nRead;
                    }
                    while (entryBytes.length > n);
                    entries[slot] = BinaryBuffer.wrapBytes(entryBytes, (int) size);
                    entries[slot].retained = true;
                }
            }
            jIn.close();
        }
        catch (Exception ex3)
        {
        }

        return new JarArchive(entryCount, names, entries);
    }

    private static byte[] readRest(JarInputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int nRead;
        while ((nRead = in.read(buf, 0, buf.length)) != -1)
        {
            out.write(buf, 0, nRead);
        }
        return out.toByteArray();
    }

    /**
     * Matches the whole name exactly, not as a pattern; the returned buffer is shared and rewound
     * to 0.
     */
    public final BinaryBuffer findEntry(String pattern)
    {
        int index = -1;

        for (int i = 0; i < entryCount; ++i)
        {
            if (names[i].compareTo(pattern) == 0)
            {
                index = i;
                break;
            }
        }

        if (index == -1 || entries[index] == null)
        {
            return null;
        }
        else
        {
            entries[index].setPosition(0);
            return entries[index];
        }
    }

    public final String getName(int id)
    {
        return names[id];
    }

    /**
     * Skips slots left null, as happens after a partial read.
     */
    public final void close()
    {
        names = null;
        if (entries != null)
        {
            for (int i = 0; i < entryCount; i++)
            {
                if (entries[i] == null)
                {
                    continue;
                }
                entries[i].retained = false;
                entries[i].clear();
                entries[i] = null;
            }
            entries = null;
        }
    }

    public final int getEntryCount()
    {
        return entryCount;
    }

    /**
     * Returns the text after the last dot of the first name, so "a/b.png" gives "png".
     */
    public final String getBaseName()
    {
        int idx = names[0].lastIndexOf('.');
        if (idx == -1)
        {
            return null;
        }
        else
        {
            return names[0].substring(idx + 1, names[0].length());
        }
    }
}
