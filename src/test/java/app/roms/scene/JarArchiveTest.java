/*
 * Builds zip images in memory with the JDK writers and checks that JarArchive.parse reads their
 * entry list and returns each entry's bytes when looked up by its full name. The first image has
 * the simplest shape: stored entries with sizes and CRC known up front, plus an archive comment.
 * The second is what JarOutputStream writes by default: compressed entries preceded by a manifest.
 */
package app.roms.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.roms.io.BinaryBuffer;

import java.io.ByteArrayOutputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class JarArchiveTest {
    @Test
    public void entriesAreFoundByWholeName() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The archive comment follows the end-of-directory record, so parsing has to cope with
            // trailing text there.
            zip.setComment("note");
            for (String name : new String[] {"map/a.bin", "map/b.png"}) {
                byte[] body = name.getBytes();
                ZipEntry entry = new ZipEntry(name);
                // STORED entries need size and CRC set before putNextEntry, which places them in
                // the local headers; each body is the entry's own name, so the contents identify
                // the entry.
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
        // Entry indexes start at zero in the order written, so index 1 is the second entry.
        assertEquals("map/b.png", archive.getName(1));
        assertEquals("bin", archive.getBaseName());
        // The returned buffer spans one entry: its size is the body length, which is nine bytes
        // for map/b.png.
        BinaryBuffer entry = archive.findEntry("map/b.png");
        byte[] read = new byte[entry.getSize()];
        entry.readBytes(read, read.length);
        assertArrayEquals("map/b.png".getBytes(), read);
        // A prefix of an entry name matches nothing, because lookup compares whole names.
        assertNull(archive.findEntry("map/b"));
    }

    /** A jar as tools write it: a manifest first, entries with extra fields and comments, sizes after the data. */
    @Test
    public void anOrdinaryJarIsReadByName() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The manifest is written as the first entry, so a.csv and b.csv sit at indexes 1 and 2.
        try (JarOutputStream jar = new JarOutputStream(bytes, new Manifest())) {
            for (String name : new String[] {"a.csv", "b.csv"}) {
                ZipEntry entry = new ZipEntry(name);
                entry.setExtra(new byte[] {(byte) 0xCA, (byte) 0xFE, 2, 0, 1, 2});
                entry.setComment("table " + name);
                // With no method or size set, ZipOutputStream compresses the entry, so what
                // findEntry returns must be the inflated text.
                jar.putNextEntry(entry);
                jar.write(("rows of " + name).getBytes());
                jar.closeEntry();
            }
        }
        byte[] data = bytes.toByteArray();
        JarArchive archive = JarArchive.parse(BinaryBuffer.wrapBytes(data, data.length));
        assertEquals("b.csv", archive.getName(2));
        for (String name : new String[] {"a.csv", "b.csv"}) {
            BinaryBuffer entry = archive.findEntry(name);
            byte[] read = new byte[entry.getSize()];
            entry.readBytes(read, read.length);
            assertArrayEquals(("rows of " + name).getBytes(), read);
        }
    }
}
