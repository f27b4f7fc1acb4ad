/*
 * Builds minimal one-pixel GIF streams and checks that GifDecoder joins comment sub-blocks and
 * refuses a version it does not know.
 */
package app.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class GifDecoderTest {
    private static byte[] gif(String version, boolean withComment) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("GIF" + version).getBytes());
        // Logical screen 1 by 1, little-endian, with a zero packed byte, so no global colour table
        // follows.
        out.writeBytes(new byte[] {1, 0, 1, 0, 0, 0, 0});
        if (withComment) {
            // A comment extension with sub-blocks of 2 and 1 bytes, ended by a zero length, so the
            // joined comment is "abc".
            out.writeBytes(new byte[] {0x21, (byte) 0xFE, 2, 'a', 'b', 1, 'c', 0});
        }
        // Image descriptor at 0,0 sized 1 by 1, then an LZW code size, one data sub-block and its
        // terminator; 0x3B closes the stream.
        out.writeBytes(new byte[] {0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0});
        out.write(0x3B);
        return out.toByteArray();
    }

    @Test
    public void commentSubBlocksAreJoined() {
        assertArrayEquals("abc".getBytes(), GifDecoder.parse(gif("89a", true)).getComment());
        // With no comment extension, getComment returns null.
        assertNull(GifDecoder.parse(gif("87a", false)).getComment());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void unknownVersionIsRefused() {
        GifDecoder.parse(gif("90a", true));
    }
}
