/*
 * Builds small bitmaps in memory and checks BmpDecoder and ModelLoader against them. header writes
 * the file header and 40-byte info header little-endian and leaves the buffer at the palette, so
 * each test adds palette entries and pixel rows next. The tests check that bottom-up rows decode
 * top row first, that another DIB header size is refused, and that magenta loses its alpha only
 * after the colour key is enabled.
 */
package app.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.io.reader.MemoryStreamReader;
import app.model.ModelLoader;
import app.model.Track;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class BmpDecoderTest {
    private static ByteBuffer header(int dibSize, int width, int height, int bits, int colours, int dataSize) {
        // Pixel data starts after the 54 header bytes and four bytes per palette entry, and that
        // offset is also written into the file header.
        ByteBuffer out = ByteBuffer.allocate(54 + colours * 4 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) 0x4D42).putInt(out.capacity()).putInt(0).putInt(54 + colours * 4);
        out.putInt(dibSize).putInt(width).putInt(height).putShort((short) 1).putShort((short) bits);
        out.putInt(0).putInt(dataSize).putInt(0).putInt(0).putInt(colours).putInt(0);
        return out;
    }

    @Test
    public void bottomUpRowsDecodeTopFirst() {
        // 24-bit 2x2: the bottom row (blue, green) comes first in the file, padded to 8 bytes.
        ByteBuffer rgb = header(40, 2, 2, 24, 0, 16);
        rgb.put(new byte[] {(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0});
        // Each pixel is stored blue, green, red, so 1,2,3 in this top row decodes to 0xFF030201
        // with full alpha.
        rgb.put(new byte[] {0, 0, (byte) 255, 1, 2, 3, 0, 0});
        TiledPicture picture = (TiledPicture) new BmpDecoder(MemoryStreamReader.wrap(rgb.array())).decode();
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF030201, 0xFF0000FF, 0xFF00FF00}, picture.toPixels(2, 2));

        // 8-bit 1x2 with a two-colour palette: indices come out top row first.
        ByteBuffer indexed = header(40, 1, 2, 8, 2, 8);
        indexed.put(new byte[] {10, 20, 30, 0, 40, 50, 60, 0});
        // Each row holds one index padded to four bytes: the bottom row holds 1 and the top row 0,
        // hence {0, 1}.
        indexed.put(new byte[] {1, 0, 0, 0, 0, 0, 0, 0});
        Frame frame = (Frame) new BmpDecoder(MemoryStreamReader.wrap(indexed.array())).decode();
        assertEquals(2, frame.getHeight());
        assertArrayEquals(new byte[] {0, 1}, frame.getPixels());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void otherDibHeadersAreRefused() {
        // The constructor alone must throw, before decode is ever called.
        new BmpDecoder(MemoryStreamReader.wrap(header(108, 1, 1, 24, 0, 4).array()));
    }

    @Test
    public void modelLoaderKeysMagentaOutOnlyOnceEnabled() {
        // 24-bit 2x1: magenta, then white.
        ByteBuffer bmp = header(40, 2, 1, 24, 0, 8);
        bmp.put(new byte[] {(byte) 255, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, 0, 0});
        ModelLoader loader = ModelLoader.create();
        for (int keyed = 0; keyed < 2; keyed++) {
            Track track = loader.load(MemoryStreamReader.wrap(bmp.array()));
            track.prepare();
            // RGB5551, low byte first: the lowest bit is the alpha.
            assertEquals(1 - keyed, track.toPixelBytes()[0] & 1);
            assertEquals(1, track.toPixelBytes()[2] & 1);
            loader.enableColorKey();
        }
    }
}
