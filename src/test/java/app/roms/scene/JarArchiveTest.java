package app.roms.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.roms.io.BinaryBuffer;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class JarArchiveTest {
    @Test
    public void entriesAreFoundByWholeName() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setComment("note");
            for (String name : new String[] {"map/a.bin", "map/b.png"}) {
                byte[] body = name.getBytes();
                ZipEntry entry = new ZipEntry(name);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(body.length);
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(body);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(body);
                zip.closeEntry();
            }
        }
        byte[] data = bytes.toByteArray();
        JarArchive archive = JarArchive.parse(BinaryBuffer.wrapBytes(data, data.length));
        assertEquals(2, archive.getEntryCount());
        assertEquals("map/b.png", archive.getName(1));
        assertEquals("bin", archive.getBaseName());
        BinaryBuffer entry = archive.findEntry("map/b.png");
        byte[] read = new byte[entry.getSize()];
        entry.readBytes(read, read.length);
        assertArrayEquals("map/b.png".getBytes(), read);
        assertNull(archive.findEntry("map/b"));
    }
}
