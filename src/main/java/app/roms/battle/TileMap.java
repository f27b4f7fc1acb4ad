package app.roms.battle;

import app.roms.io.BinaryBuffer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Parsed binary asset: per-slot column counts, per-column entry counts,
 * packed 19-byte entries and optional per-column flags.
 */
public final class TileMap {
    /**
     * Running total of stored entries across every parse call; it is never reset here, so it grows
     * for the life of the class.
     */
    private static int entryCount = 0;

    // source layer indices kept in mode 1
    private static final int[] slotIndexA = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 20, 22,
            48, 50, 52, 54, 64, 68, 80, 82, 84, 86, 88, 90, 92, 94, 96, 98, 100, 102
    };
    // source layer indices kept in mode 2
    private static final int[] slotIndexB = {
            0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38
    };
    private static int spare = 0;

    private TileMap() {
    }

    /**
     * Parses an asset from {@code buffer}.
     * In mode 1 and 2 only the layers listed in the matching slot table are kept;
     * any other mode keeps every layer.
     *
     * @return a new {@link TileMap}, or {@code null} if the data is invalid
     */
    public static TileMap parse(BinaryBuffer buffer, int mode) {
        // Stays null on any exception below, so a truncated or malformed buffer yields null rather
        // than a partial map.
        TileMap tileMap = null;

        try {
            tileMap = new TileMap();

            // magic number
            int magic = buffer.readInt();
            // Any other leading int rejects the data before anything else is read.
            if (magic != 1413693773) {
                return null;
            }

            int version = buffer.readInt();
            // Version 0x30 keeps its real version in a short followed by two padding bytes; other
            // versions use the whole int.
            if (version == 0x30) {
                tileMap.version = (short) buffer.readShort();
                buffer.skip(2);
            } else {
                tileMap.version = (short) buffer.readInt();
            }

            // Both passes start reading here, so the layer count is read twice.
            int layerDataStart = buffer.getPosition();

            // number of slots
            int layerCount = (short) buffer.readInt();
            // Mode 1 tables assume exactly 104 source layers; the highest kept index is 102.
            if (mode == 1 && layerCount != 104) {
                return null;
            }

            // first pass: measure the largest column and row counts of the kept layers
            int maxCol = 0;
            int maxRow = 0;

            int slotIndex = 0;
            // Measuring pass: reads every layer fully to advance the buffer, but only kept layers
            // raise maxCol and maxRow.
            for (int i = 0; i < layerCount; i++) {
                int skip = 0;
                if (mode == 1) {
                    // slotIndex counts kept layers; once all 38 table entries are used, every
                    // later layer is dropped.
                    if (38 <= slotIndex) {
                        skip = 1;
                    } else if (i != slotIndexA[slotIndex]) {
                        skip = 1;
                    }
                } else if (mode == 2) {
                    // Mode 2 keeps at most 20 layers, the even indices 0 to 38.
                    if (20 <= slotIndex) {
                        skip = 1;
                    } else if (i != slotIndexB[slotIndex]) {
                        skip = 1;
                    }
                }

                // number of columns
                int colCount = buffer.readInt();
                if (skip == 0 && maxCol < colCount) {
                    maxCol = colCount;
                }
                if (colCount > 0) {
                    for (int c = 0; c < colCount; c++) {
                        // number of rows
                        int rowCount = buffer.readInt();
                        if (rowCount > 0) {
                            if (skip == 0 && maxRow < rowCount) {
                                maxRow = rowCount;
                            }
                            // each entry: two shorts followed by 19 more bytes
                            for (int r = 0; r < rowCount; r++) {
                                buffer.readShort(); // entryId
                                buffer.readShort(); // texIndex
                                // Remaining entry bytes: one type byte, an int, four shorts and
                                // two floats make 19 after the two shorts.
                                buffer.skip(19);
                            }
                        }
                        // version 0x30 has 7 extra bytes per column
                        if (version == 0x30) {
                            // Matches the extra byte, two shorts and trailing short read per
                            // column in the second pass.
                            buffer.skip(7);
                        }
                    }
                }
                if (skip == 0) {
                    slotIndex++;
                }
            }

            // Rewinds so the second pass can fill arrays sized from the first pass.
            buffer.setPosition(layerDataStart);

            // Always sized for 38 slots regardless of mode; mode 2 and unfiltered modes use only
            // part of it, and an unfiltered asset with more than 38 layers overruns it and makes
            // parse return null.
            tileMap.cellCounts = new byte[maxCol * 38];
            // Example: maxCol 4 and maxRow 3 give 4 * 38 * 3 * 19 = 8664 bytes.
            tileMap.cellData = new byte[maxCol * 38 * maxRow * 19];
            tileMap.cellFlags = new short[maxCol * 38];

            tileMap.width = (short) maxCol;
            tileMap.height = (short) maxRow;

            // number of slots
            layerCount = (short) buffer.readInt();
            if (mode == 1 && layerCount != 104) {
                return null;
            }

            tileMap.layerCount = (short) layerCount;
            // Column count per kept slot; a count above 127 wraps when cast to byte.
            tileMap.kinds = new byte[38];

            slotIndex = 0;
            // Filling pass: mirrors the measuring pass's skip logic so slotIndex lines up with the
            // first pass.
            for (int i = 0; i < layerCount; i++) {
                int skip = 0;
                if (mode == 1) {
                    if (38 <= slotIndex) {
                        skip = 1;
                    } else if (i != slotIndexA[slotIndex]) {
                        skip = 1;
                    }
                } else if (mode == 2) {
                    if (20 <= slotIndex) {
                        skip = 1;
                    } else if (i != slotIndexB[slotIndex]) {
                        skip = 1;
                    }
                }

                // number of columns
                int colCount = buffer.readInt();
                if (skip == 0) {
                    tileMap.kinds[slotIndex] = (byte) colCount;
                }
                if (colCount > 0) {
                    for (int c = 0; c < colCount; c++) {
                        // number of rows
                        int rowCount = buffer.readInt();
                        if (skip == 0) {
                            // Row-major by slot: slot 2, column 1 with width 4 lands at index 9.
                            int dstIdx = tileMap.width * slotIndex + 0 + c;
                            tileMap.cellCounts[dstIdx] = (byte) rowCount;
                        }
                        if (rowCount > 0) {
                            for (int r = 0; r < rowCount; r++) {
                                int entryId = buffer.readShort();
                                int texIndex = buffer.readShort();
                                int ttType = buffer.readByte();
                                int spriteIndex = buffer.readInt();
                                int ttWidth = buffer.readShort();
                                int ttHeight = buffer.readShort();
                                // floats are stored as shorts scaled by 5000
                                float scaleX = buffer.readFloat() * 5000.0f;
                                short cellScaleX = (short) scaleX;
                                float scaleY = buffer.readFloat() * 5000.0f;
                                short cellScaleY = (short) scaleY;
                                int alpha = buffer.readShort();

                                // entries with entryId 0 or texIndex 0xFFFF are not stored
                                if (entryId != 0 && (texIndex & 0xFFFF) != 0xFFFF && skip == 0) {
                                    entryCount++;
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream(19);
                                    try {
                                        DataOutputStream dos = new DataOutputStream(bos);
                                        dos.writeShort(entryId);
                                        dos.writeShort(texIndex);
                                        dos.writeByte(ttType);
                                        dos.writeInt(spriteIndex);
                                        dos.writeShort(ttWidth);
                                        dos.writeShort(ttHeight);
                                        dos.writeShort(cellScaleX);
                                        dos.writeShort(cellScaleY);
                                        dos.writeShort(alpha);
                                    } catch (Exception e) {
                                    }
                                    byte[] data = bos.toByteArray();
                                    // Example: width 4, height 3, slot 1, column 2, row 1 gives
                                    // (12 + 6 + 1) * 19 = 361.
                                    int offset = (tileMap.width * slotIndex * tileMap.height + 0 + tileMap.height * c + r) * 19;
                                    System.arraycopy(data, 0, tileMap.cellData, offset, 19);
                                }
                            }
                        }
                        // version 0x30 has per-column flags
                        if (version == 0x30) {
                            buffer.readByte();
                            // Only the low byte of each short is kept and the two are packed into
                            // one short, high then low.
                            byte flagHigh = (byte) buffer.readShort();
                            byte flagLow = (byte) buffer.readShort();
                            if (skip == 0) {
                                int dstIdx = tileMap.width * slotIndex + 0 + c;
                                tileMap.cellFlags[dstIdx] = (short) ((flagHigh & 0xFF) << 8 | flagLow & 0xFF);
                            }
                            buffer.readShort();
                        }
                    }
                }
                if (skip == 0) {
                    slotIndex++;
                }
            }
        } catch (Exception e) {
            tileMap = null;
        }

        return tileMap;
    }

    /**
     * Drops the arrays only; width, height, version and layerCount keep their values.
     */
    public final void clear() {
        kinds = null;
        cellCounts = null;
        cellData = null;
        cellFlags = null;
    }

    public short width;

    public short height;

    // number of columns per kept slot
    public byte[] kinds;

    // number of entries per column, indexed by slot * width + column
    public byte[] cellCounts;

    // 19 bytes per entry at ((slot * width * height) + column * height + row) * 19
    public byte[] cellData;
    /**
     * Per-column flags indexed by {@code slot * width + column};
     * only filled for version 0x30.
     */
    public short[] cellFlags;

    public short version;

    // number of layers
    public short layerCount;
}
