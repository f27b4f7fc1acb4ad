/*
 * Loads a binary frame set made of three parts: a header checked against a fixed magic value, a
 * table of groups whose cell rectangles are addressed by index, and an embedded image. Depending
 * on type, the image is registered with ResourceLoader as a Sprite or a BitmapImage. Cell
 * coordinates can be doubled or halved at load time. The half-size path also shrinks an 8-bit
 * bitmap and rebuilds it as a new in-memory BMP. cellAt looks rectangles up by group id and index,
 * and release drops the tables and frees the registered resource through handle.
 */
package app.roms.battle;

import app.roms.resource.ResourceLoader;
import app.roms.game.Game;
import app.roms.io.BinaryBuffer;
import app.roms.render.BitmapImage;
import app.roms.render.Sprite;

public final class FrameSet2 {
    public boolean dirty;
    public boolean mirrored;
    private int signature = 0;
    private int groupCount = 0;
    private int[] groupIds = null;
    private short[] cellCounts = null;
    private Bounds[][] cells = null;
    private int tint = 0;
    /**
     * ResourceLoader handle of the registered image; release resets it to ResourceLoader.NONE.
     */
    public int handle = 0;
    public boolean doubled;
    public boolean halfSize;

    private FrameSet2() {
    }

    public static FrameSet2 load(BinaryBuffer buffer, int type, boolean scaled) {
        return parse(buffer, type, scaled);
    }

    private static FrameSet2 parse(BinaryBuffer buffer, int type, boolean scaled) {
        FrameSet2 frameSet2;
        // Only type 4 with scaled set turns on doubling; halfSize starts false and is kept only
        // for type 3.
        boolean doubleSize = false;
        boolean halfSize = false;
        if (scaled) {
            if (type == 4) {
                doubleSize = true;
                halfSize = false;
            } else {
                halfSize = false;
                doubleSize = false;
            }
        }
        if (halfSize && type != 3) {
            halfSize = false;
        }
        try {
            if (Game.gcEnabled) {
                System.gc();
            }
            // An exception while allocating returns null before any bytes are read.
            frameSet2 = new FrameSet2();
        } catch (Exception e) {
            return null;
        }
        frameSet2.doubled = doubleSize;
        frameSet2.halfSize = halfSize;
        try {
            // A wrong magic value returns null; failures after this point return the partly filled
            // frame set instead.
            if (buffer.readInt() != 1380995917) {
                return null;
            }
            frameSet2.signature = buffer.readInt();
            frameSet2.groupCount = buffer.readInt();
            frameSet2.groupIds = new int[frameSet2.groupCount];
            frameSet2.cellCounts = new short[frameSet2.groupCount];
            frameSet2.cells = new Bounds[frameSet2.groupCount][];
            for (int group = 0; group < frameSet2.groupCount; group++) {
                frameSet2.groupIds[group] = buffer.readInt();
                // The stored value is one less than the slot count, so a stored 9 gives a 10-slot
                // array; cellCount may be smaller, and unused slots stay null.
                short slotCount = (short) (buffer.readShort() + 1);
                short cellCount = buffer.readShort();
                frameSet2.cellCounts[group] = slotCount;
                frameSet2.cells[group] = new Bounds[slotCount];
                for (int cell = 0; cell < cellCount; cell++) {
                    Bounds bounds = new Bounds();
                    // Each cell record is an index, two skipped bytes and four shorts that become
                    // srcX, srcY, width and height.
                    bounds.index = buffer.readShort();
                    buffer.skip(2);
                    short left = buffer.readShort();
                    short top = buffer.readShort();
                    short right = buffer.readShort();
                    short bottom = buffer.readShort();
                    if (halfSize) {
                        bounds.srcX = (short) (left / 2);
                        bounds.srcY = (short) (top / 2);
                        bounds.width = (short) (right / 2);
                        bounds.height = (short) (bottom / 2);
                    } else if (doubleSize) {
                        // Values are scaled before the cast back to short: left 10 gives srcX 20
                        // when doubled and 5 when halved.
                        bounds.srcX = (short) (left * 2);
                        bounds.srcY = (short) (top * 2);
                        bounds.width = (short) (right * 2);
                        bounds.height = (short) (bottom * 2);
                    } else {
                        bounds.srcX = left;
                        bounds.srcY = top;
                        bounds.width = right;
                        bounds.height = bottom;
                    }
                    // Cells are stored at their own index rather than in read order; an index at
                    // or beyond the slot count throws and ends parsing with the partial set.
                    frameSet2.cells[group][bounds.index] = bounds;
                    Bounds.totalCount++;
                }
            }
            System.gc();
            // After the groups come a tint word and the image length; the image bytes are wrapped
            // in place from the current read position.
            frameSet2.tint = buffer.readInt();
            int imageLength = buffer.readInt();
            BinaryBuffer imageData = BinaryBuffer.wrapRange(buffer.getData(), buffer.getPosition(), imageLength);
            if (Game.gcEnabled) {
                System.gc();
            }
            if (type == 3) {
                if (halfSize) {
                    if (imageData != null) {
                        // Downscale the 8-bit bitmap to half size and rebuild the file in memory
                        BmpHeader bmpHeader = new BmpHeader(imageData);
                        int halfWidth = bmpHeader.width / 2;
                        int halfHeight = bmpHeader.height / 2;
                        // Rows are padded to a multiple of 4 bytes: width 101 at 8 bits is 101
                        // bytes, rounded up to a stride of 104, and the half width 50 gives 52.
                        int halfStride = ((((halfWidth * bmpHeader.bitCount) >> 3) + 3) >> 2) << 2;
                        int halfImageSize = halfStride * halfHeight;
                        byte[] halfPixels = new byte[halfImageSize];
                        int stride = ((((bmpHeader.width * bmpHeader.bitCount) >> 3) + 3) >> 2) << 2;
                        // Keeps only odd rows and odd columns. BMP rows are stored bottom-up, so
                        // both indices are flipped: source row y=1 is read at offset
                        // stride*(height-2) and written to half row halfHeight-1.
                        for (int y = 0; y < bmpHeader.height; y++) {
                            if (y % 2 != 0) {
                                for (int x = 0; x < bmpHeader.width; x++) {
                                    if (x % 2 != 0) {
                                        halfPixels[((halfHeight - 1 - (y / 2)) * halfStride) + (x / 2)] = (byte) (bmpHeader.pixelData[((bmpHeader.height - 1 - y) * stride) + x] & 255);
                                    }
                                }
                            }
                        }
                        // The header is rewritten to describe an uncompressed 8-bit image of the
                        // new size, and the palette size and offsets below are recomputed from it.
                        bmpHeader.width = halfWidth;
                        bmpHeader.height = halfHeight;
                        bmpHeader.planes = 1;
                        bmpHeader.bitCount = 8;
                        bmpHeader.compression = 0;
                        bmpHeader.imageSize = halfImageSize;
                        bmpHeader.xPixelsPerMeter = 0;
                        bmpHeader.yPixelsPerMeter = 0;
                        bmpHeader.colorsImportant = 0;
                        bmpHeader.pixelData = halfPixels;
                        int headerSize = bmpHeader.headerSize;
                        int paletteSize = bmpHeader.colorsUsed;
                        if (paletteSize == 0) {
                            paletteSize = 1 << bmpHeader.bitCount;
                        }
                        // File size is the 14-byte file header plus the info header, 4 bytes per
                        // palette entry and the pixels; a 40-byte header, 256 colours and 2600
                        // pixel bytes give 14+40+1024+2600 = 3678.
                        bmpHeader.fileSize = headerSize + 14 + (paletteSize * 4) + bmpHeader.imageSize;
                        bmpHeader.dataOffset = bmpHeader.fileSize - bmpHeader.imageSize;
                        int paletteEntries = bmpHeader.colorsUsed;
                        if (paletteEntries == 0) {
                            paletteEntries = 1 << bmpHeader.bitCount;
                        }
                        // The allocation counts 54 header bytes, the 14-byte file header plus a
                        // 40-byte info header.
                        BinaryBuffer bmp = BinaryBuffer.allocate(bmpHeader.imageSize + 54 + (paletteEntries * 4));
                        // bigEndian is set only while the header and palette are written, and it
                        // is cleared again before the buffer replaces imageData.
                        bmp.bigEndian = true;
                        bmp.writeShort(bmpHeader.signature);
                        bmp.writeInt(bmpHeader.fileSize);
                        bmp.writeShort(bmpHeader.reserved1);
                        bmp.writeShort(bmpHeader.reserved2);
                        bmp.writeInt(bmpHeader.dataOffset);
                        bmp.writeInt(bmpHeader.headerSize);
                        bmp.writeInt(bmpHeader.width);
                        bmp.writeInt(bmpHeader.height);
                        bmp.writeShort(bmpHeader.planes);
                        bmp.writeShort(bmpHeader.bitCount);
                        bmp.writeInt(bmpHeader.compression);
                        bmp.writeInt(bmpHeader.imageSize);
                        bmp.writeInt(bmpHeader.xPixelsPerMeter);
                        bmp.writeInt(bmpHeader.yPixelsPerMeter);
                        bmp.writeInt(bmpHeader.colorsUsed);
                        bmp.writeInt(bmpHeader.colorsImportant);
                        if (bmpHeader.bitCount == 8) {
                            for (int index = 0; index < paletteEntries; index++) {
                                // Palette entries are copied as blue, green, red, and the fourth
                                // byte is written as 0.
                                byte blue = bmpHeader.palette[(index * 4) + 0];
                                byte green = bmpHeader.palette[(index * 4) + 1];
                                byte red = bmpHeader.palette[(index * 4) + 2];
                                bmp.writeByte(blue);
                                bmp.writeByte(green);
                                bmp.writeByte(red);
                                bmp.writeByte(0);
                            }
                            bmp.writeBytes(bmpHeader.pixelData, bmpHeader.imageSize);
                        }
                        bmp.setPosition(0);
                        bmp.bigEndian = false;
                        // Once the rebuilt bitmap exists, the temporary header's fields and arrays
                        // are reset.
                        bmpHeader.signature = 0;
                        bmpHeader.fileSize = 0;
                        bmpHeader.reserved1 = 0;
                        bmpHeader.reserved2 = 0;
                        bmpHeader.dataOffset = 0;
                        bmpHeader.headerSize = 0;
                        bmpHeader.width = 0;
                        bmpHeader.height = 0;
                        bmpHeader.planes = 0;
                        bmpHeader.bitCount = 0;
                        bmpHeader.compression = 0;
                        bmpHeader.imageSize = 0;
                        bmpHeader.xPixelsPerMeter = 0;
                        bmpHeader.yPixelsPerMeter = 0;
                        bmpHeader.colorsUsed = 0;
                        bmpHeader.colorsImportant = 0;
                        bmpHeader.palette = null;
                        bmpHeader.pixelData = null;
                        bmpHeader.padding = null;
                        imageData = bmp;
                    }
                    // dirty is set only on the half-size path.
                    frameSet2.dirty = true;
                }
                // Shifts the stored tint right by 8 and puts 0xFF in the top byte, so 0x11223344
                // becomes 0xFF112233.
                frameSet2.tint = -16777216 + (frameSet2.tint >>> 8);
                // The Sprite is registered under resource type 3 and deactivated straight away.
                frameSet2.handle = ResourceLoader.register(3, Sprite.load(imageData, frameSet2.tint), 0);
                ((Sprite) ResourceLoader.get(frameSet2.handle)).deactivate();
            } else if (type == 4) {
                // Replaces the low byte with 255, so 0x11223344 becomes 0x112233FF.
                frameSet2.tint = (frameSet2.tint & ~0xff) + 255;
                frameSet2.handle = ResourceLoader.register(4, BitmapImage.fromResource(imageData), 0);
                BitmapImage bitmapImage = (BitmapImage) ResourceLoader.get(frameSet2.handle);
                bitmapImage.setFlags(frameSet2.tint);
                bitmapImage.markDirty();
            }
            // The image bytes are cleared after registration; an exception here or at any earlier
            // point after the magic check still returns the frame set.
            imageData.clear();
            return frameSet2;
        } catch (Exception e2) {
            return frameSet2;
        }
    }

    /**
     * Uses the first group whose id matches. index must fit both the stored slot count and the
     * array length, and slots that were never filled return null.
     */
    public final Bounds cellAt(int groupId, int index) {
        if (index < 0) {
            return null;
        }
        for (int group = 0; group < this.groupCount; group++) {
            if (this.groupIds[group] == groupId && index <= this.cellCounts[group]) {
                return this.cells[group].length <= index ? null : this.cells[group][index];
            }
        }
        return null;
    }

    public final void release() {
        this.groupIds = null;
        this.cellCounts = null;
        this.cells = null;
        // NONE works as the "no resource" marker, so calling release twice frees the
        // resource only once.
        if (this.handle != ResourceLoader.NONE) {
            ResourceLoader.release(this.handle);
            this.handle = ResourceLoader.NONE;
        }
    }
}
