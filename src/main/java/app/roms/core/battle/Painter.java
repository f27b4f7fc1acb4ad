/*
 * Batches textured quads built from tile map cells into vertex, texture coordinate, shadow
 * coordinate and color arrays, then uploads them to a vertex buffer fetched by handle from
 * ResourceLoader. allocate sizes the arrays, draw builds the Material with the sprite texture and
 * optional shadow texture, addTileLayer (reached through addTile and addShadowedTile) appends
 * quads up to the capacity, and flush submits the count written quads and resets their array
 * entries. flush dereferences the Material, so draw must run before it, and only clearCount resets
 * the quad count. The static scratch arrays, tmpPoint and tmpMatrix are shared across every
 * instance.
 */
package app.roms.core.battle;

import app.roms.battle.Bounds;
import app.roms.battle.FrameSet2;
import app.roms.battle.GameMap;
import app.roms.battle.IndexRecord;
import app.roms.battle.TileMap;
import app.roms.resource.ResourceLoader;
import app.roms.game.Game;
import app.roms.render.Graphics;
import app.roms.render.VertexBuffer;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.model.BufferFactory;
import app.model.Material;

public final class Painter {

    // Corner positions (x, y, z) of the quad being built
    private static float[] vertexScratch = new float[12];
    public static boolean tileFlag = false;
    /**
     * Handle of the VertexBuffer in ResourceLoader; NONE means nothing is held, and release frees
     * it only in that other case.
     */
    private int layer = ResourceLoader.NONE;
    /**
     * Each quad uses 12 vertex floats (four corners of x, y, z), 8 floats in each coordinate array
     * (four u, v pairs) and 16 color floats (four corners of four channels).
     */
    private float[] vertices = null;
    private float[] texCoords = null;
    private float[] shadowCoords = null;
    private float[] colors = null;
    /**
     * Maximum number of quads; once count reaches it, addTileLayer skips the remaining cells but
     * still returns true.
     */
    private int capacity;
    /**
     * Material created by draw and rebound by flush.
     */
    private Material buffer;
    /**
     * Shadow coordinates are written and used only when both shadowed and mirrored are true;
     * mirrored is recomputed in draw.
     */
    private boolean shadowed = false;
    private boolean mirrored;
    /**
     * Quads written since the last clearCount; flush leaves it unchanged.
     */
    private int count;
    /**
     * Supplies the cell bounds and the image handle; while it is null, no quads are added.
     */
    public FrameSet2 sprite;
    public static Vector3 scratchPoint = new Vector3();
    private MatrixStack matrix = new MatrixStack();
    public static boolean debugFlag = false;
    private static Vector3 tmpPoint = new Vector3();
    private static MatrixStack tmpMatrix = new MatrixStack();

    /**
     * Resets layer to NONE after releasing so a second call frees nothing, and drops the arrays,
     * so allocate must run again before adding quads.
     */
    public final void release() {
        if (this.layer != ResourceLoader.NONE) {
            ResourceLoader.release(this.layer);
            this.layer = ResourceLoader.NONE;
        }
        this.sprite = null;
        this.vertices = null;
        this.texCoords = null;
        this.shadowCoords = null;
        this.colors = null;
    }

    /**
     * Neither frees a previous layer nor resets count; capacity 64 gives 768 vertex floats, 512
     * floats per coordinate array and 1024 color floats, all starting at zero.
     */
    public final void allocate(int layer, int capacity) {
        this.layer = layer;
        this.capacity = capacity;
        this.vertices = new float[capacity * 12];
        this.texCoords = new float[capacity * 8];
        this.shadowCoords = new float[capacity * 8];
        this.colors = new float[capacity * 16];
    }

    public final void draw(BufferFactory factory) {
        // Drops the previous Material and clears mirrored so the shadow decision below is made
        // fresh on each call.
        if (buffer != null) {
            buffer = null;
            mirrored = false;
        }

        VertexBuffer vb = (VertexBuffer) ResourceLoader.get(layer);
        // Shadow texturing is enabled only when GameMap has a shadow image and the buffer is
        // indexed.
        if (GameMap.getShadowIndex() != ResourceLoader.NONE && vb.indexed) {
            mirrored = true;
        }

        buffer = Material.create();
        buffer.setPrecision(6);
        app.roms.render.Sprite sprite1;
        // The sprite texture goes in slot 0 only when a sprite is set.
        if (sprite != null) {
            sprite1 = (app.roms.render.Sprite) ResourceLoader.get(sprite.handle);
            buffer.setTexture(sprite1.image, 0);
        }

        if (mirrored) {
            sprite1 = (app.roms.render.Sprite) ResourceLoader.get(GameMap.getShadowIndex());
            buffer.setTexture(sprite1.image, 1);
        }

        // Binds the Material, maps texture slot 0 and, when shadowed, slot 1, then finishes
        // through the factory.
        vb.buffer.setBindings(buffer);
        vb.buffer.setSlot(0, 0);
        if (mirrored) {
            vb.buffer.setSlot(1, 1);
        }
        factory.finish();
    }

    public final void setSprite(FrameSet2 sprite) {
        this.sprite = sprite;
    }

    public final void setShadowed(boolean b) {
        this.shadowed = b;
    }

    /**
     * Passes no shadow map and b false, so neither the 0.75 reduction nor the game scaling
     * applies.
     */
    public final boolean addTile(TileMap sprite, int row, int col, Vector3 vec, MatrixStack matrix, float x, float y, float z, float scale, int color) {
        return this.addShadowedTile(sprite, row, col, vec, matrix, x, y, z, scale, null, color, false);
    }

    /**
     * Uses col as the shadow column too, so the shadow map is read at the same cell position.
     */
    public final boolean addShadowedTile(TileMap sprite, int row, int col, Vector3 vec, MatrixStack matrix, float x, float y, float z, float scale, TileMap sprite1, int color, boolean b) {
        return this.addTileLayer(sprite, row, col, vec, matrix, x, y, z, scale, sprite1, col, color, b);
    }

    /**
     * Returns false for a null map or a row outside layerCount, reports an error and returns false
     * for a column outside kinds[row], and otherwise returns true even if no quad was written.
     */
    public final boolean addTileLayer(TileMap sprite, int row, int col, Vector3 vec, MatrixStack matrix, float x, float y, float z, float scale, TileMap sprite1, int col1, int color, boolean b) {
        if (sprite == null) {
            return false;
        } else if (row < 0 || sprite.layerCount <= row) {
            return false;
        } else if (col >= 0 && sprite.kinds[row] > col) {
            byte cellCount = sprite.cellCounts[sprite.width * row + col];
            // Records of a cell start at width*row*height + height*col; with width 4, height 8,
            // row 1, col 2 that is 32 + 16 = 48.
            int base = sprite.width * row * sprite.height + 0 + sprite.height * col;
            byte[] data = sprite.cellData;
            float shadowX;
            float shadowY;
            if (sprite.version != 2 && sprite.version != 3) {
                // Version 4 uses the negated signed high and low bytes of its own cell flags times
                // 0.75; flags 0x03FE give dx -3, dy 2, so shadowX -2.25 and shadowY 1.5.
                if (sprite.version == 4) {
                    int idx = sprite.width * row + col;
                    float dx = -((byte) (sprite.cellFlags[idx] >> 8 & 255));
                    float dy = -((byte) (sprite.cellFlags[idx] & 255));
                    shadowX = dx * 0.75f;
                    shadowY = dy * 0.75f;
                } else {
                    shadowX = 0.0f;
                    shadowY = 0.0f;
                }
            } else if (sprite1 != null) {
                int idx = sprite.width * row + col;
                int shadowIdx = sprite1.width * row + col1;
                float dx = (byte) (sprite1.cellFlags[shadowIdx] >> 8 & 255) - (byte) (sprite.cellFlags[idx] >> 8 & 255);
                float dy = (byte) (sprite1.cellFlags[shadowIdx] & 255) - (byte) (sprite.cellFlags[idx] & 255);
                shadowX = 0.75f * dx;
                shadowY = dy * 0.75f;
            } else {
                shadowX = 0.0f;
                shadowY = 0.0f;
            }

            float sizeScale;
            // With b set, versions 1 to 4 reduce scale by 0.75 and versions 1 and 4 also shrink
            // offsets; version 4 with scale 2 gives scale 1.5 and sizeScale 0.75.
            if (b) {
                if (sprite.version == 2 || sprite.version == 3 || sprite.version == 4 || sprite.version == 1) {
                    scale *= 0.75f;
                }

                if (sprite.version != 1 && sprite.version != 4) {
                    sizeScale = 1.0f;
                } else {
                    sizeScale = 0.75f;
                }
            } else {
                sizeScale = 1.0f;
            }

            float zOff;
            // Each record of the cell becomes at most one quad.
            for (int li = 0; li < cellCount; li++) {
                IndexRecord cell = IndexRecord.parse(data, base + li);
                // Records with typeCode 0 or sizeA 65535 produce no quad.
                if (cell.typeCode != 0 && cell.sizeA != 65535) {
                    // Depth is x minus 2 per record index, so later records sit lower; x 10 and li
                    // 3 give 4.
                    zOff = x - 2.0f * (float) li;
                    // When the batch is full or there is no sprite, the record is ignored.
                    if (this.capacity > this.count && this.sprite != null) {
                        Bounds ctx = this.sprite.cellAt(cell.typeCode, cell.sizeA);
                        if (ctx == null) {
                            continue;
                        }

                        app.roms.render.Sprite spriteImage = (app.roms.render.Sprite) ResourceLoader.get(this.sprite.handle);
                        float[] verts = this.vertices;
                        float[] uvs = this.texCoords;
                        float[] shadowUv = this.shadowCoords;
                        float[] colorArr = this.colors;
                        float srcX = ctx.srcX;
                        float srcY = ctx.srcY;
                        float srcW = ctx.width;
                        float srcH = ctx.height;
                        float w = (float) cell.x * sizeScale;
                        float h = (float) cell.y * sizeScale;
                        short cellW = cell.w;
                        short cellH = cell.h;
                        float oy;
                        float oz;
                        float sY;
                        float sX;
                        // A half-size sprite that is not doubled halves the offsets, y, z and the
                        // shadow shift.
                        if (this.sprite.halfSize && !this.sprite.doubled) {
                            w /= 2.0f;
                            h /= 2.0f;
                            oy = y / 2.0f;
                            sY = shadowY / 2.0f;
                            sX = shadowX / 2.0f;
                            oz = z / 2.0f;
                        } else {
                            sY = shadowY;
                            sX = shadowX;
                            oz = z;
                            oy = y;
                        }

                        // Extra scaling applies only when the game flags are on and b is set.
                        if (Game.scaleEnabled && b && Game.flags[Game.flagIndex]) {
                            w *= scale;
                            h *= scale;
                            oy *= scale;
                            oz *= scale;
                            sX *= scale;
                            sY *= scale;
                        }

                        int vOff = this.count * 12;
                        // Half extents come from the cell size in 1/5000 units of the source size;
                        // cellW 5000, scale 1 and srcW 32 give hw 16, a quad 32 wide.
                        float hw = (float) cellW / 5000.0f * scale * srcW / 2.0f;
                        float hh = (float) cellH / 5000.0f * scale * srcH / 2.0f;
                        if (this.sprite.doubled) {
                            hw *= 2.0f;
                            hh *= 2.0f;
                        }

                        // With non-zero flags, the quad is built around the origin and each corner
                        // is passed through tmpMatrix, reset, translated to the offset and rotated
                        // by cell.flags; otherwise the offset is added directly.
                        if (cell.flags != 0) {
                            this.vertexScratch[0] = -hw;
                            this.vertexScratch[1] = hh;
                            this.vertexScratch[2] = zOff;
                            this.vertexScratch[3] = hw;
                            this.vertexScratch[4] = hh;
                            this.vertexScratch[5] = zOff;
                            this.vertexScratch[6] = hw;
                            this.vertexScratch[7] = -hh;
                            this.vertexScratch[8] = zOff;
                            this.vertexScratch[9] = -hw;
                            this.vertexScratch[10] = -hh;
                            this.vertexScratch[11] = zOff;
                            tmpMatrix.reset();
                            tmpMatrix.translate(-w + oy - sX, -h + oz - sY, 0.0f);
                            tmpMatrix.rotateZ(cell.flags);

                            for (int vi = 0; vi < 4; vi++) {
                                int vo = vi * 3;
                                tmpPoint.set(this.vertexScratch[vo + 0], this.vertexScratch[vo + 1], this.vertexScratch[vo + 2]);
                                tmpMatrix.rotateVector(tmpPoint);
                                this.vertexScratch[vo + 0] = tmpPoint.x;
                                this.vertexScratch[vo + 1] = tmpPoint.y;
                                this.vertexScratch[vo + 2] = tmpPoint.z;
                            }
                        } else {
                            // Corner order is (-hw, hh), (hw, hh), (hw, -hh), (-hw, -hh), each
                            // shifted by -w + y - shadowX horizontally and -h + z - shadowY
                            // vertically.
                            this.vertexScratch[0] = -hw - w + oy - sX;
                            this.vertexScratch[1] = hh - h + oz - sY;
                            this.vertexScratch[2] = zOff;
                            this.vertexScratch[3] = hw - w + oy - sX;
                            this.vertexScratch[4] = hh - h + oz - sY;
                            this.vertexScratch[5] = zOff;
                            this.vertexScratch[6] = hw - w + oy - sX;
                            this.vertexScratch[7] = -hh - h + oz - sY;
                            this.vertexScratch[8] = zOff;
                            this.vertexScratch[9] = -hw - w + oy - sX;
                            this.vertexScratch[10] = -hh - h + oz - sY;
                            this.vertexScratch[11] = zOff;
                        }

                        // The caller's matrix, when given, is applied to all four corners after
                        // the cell's own placement.
                        if (matrix != null) {
                            for (int vi = 0; vi < 4; vi++) {
                                int vo = vi * 3;
                                tmpPoint.set(this.vertexScratch[vo + 0], this.vertexScratch[vo + 1], this.vertexScratch[vo + 2]);
                                matrix.rotateVector(tmpPoint);
                                this.vertexScratch[vo + 0] = tmpPoint.x;
                                this.vertexScratch[vo + 1] = tmpPoint.y;
                                this.vertexScratch[vo + 2] = tmpPoint.z;
                            }
                        }

                        // The quad goes at count*12, so quads stay packed in write order.
                        System.arraycopy(this.vertexScratch, 0, verts, vOff, 12);
                        int uvOff = this.count * 8;
                        float u0;
                        float v0;
                        float u1;
                        float v1;
                        // A non-zero kind mirrors the cell horizontally
                        if (cell.kind == 0) {
                            // Texture coordinates are the source rectangle divided by the image
                            // size; srcX 16, srcW 32 and width 128 give u0 0.125 and u1 0.375.
                            u0 = srcX / (float) spriteImage.width;
                            v0 = srcY / (float) spriteImage.height;
                            u1 = (srcX + srcW) / (float) spriteImage.width;
                            v1 = (srcH + srcY) / (float) spriteImage.height;
                        } else {
                            u0 = (srcX + srcW) / (float) spriteImage.width;
                            v0 = srcY / (float) spriteImage.height;
                            u1 = srcX / (float) spriteImage.width;
                            v1 = (srcH + srcY) / (float) spriteImage.height;
                        }

                        // Corner 0 takes (u1, v0), corner 1 (u0, v0), corner 2 (u0, v1) and corner
                        // 3 (u1, v1); index 5 is corner 2's v.
                        uvs[uvOff + 2] = u0;
                        uvs[uvOff + 3] = v0;
                        uvs[uvOff + 0] = u1;
                        uvs[uvOff + 1] = v0;
                        uvs[uvOff + 6] = u1;
                        uvs[uvOff + 7] = v1;
                        uvs[uvOff + 4] = u0;
                        uvOff += 5;
                        uvs[uvOff] = v1;
                        // Shadow coordinates come from vec's x and z over 500; vec.x 23 gives tx
                        // 2, s0 (7 + 23) / 500 = 0.06 and s2 0.046.
                        if (this.mirrored && this.shadowed && vec != null) {
                            int shOff = this.count * 8;
                            int tx = (int) (vec.x / 10.0f);
                            int ty = (int) (vec.z / 10.0f);
                            float bx = vec.x;
                            float s0 = (Math.abs(vec.x - (float) (tx + 1) * 10.0f) + bx) / 500.0f;
                            float s1 = vec.z / 500.0f;
                            float s2 = vec.x / 500.0f;
                            float by = vec.z;
                            float s3 = (Math.abs(vec.z - (float) (ty + 1) * 10.0f) + by) / 500.0f;
                            shadowUv[shOff + 0] = s0;
                            shadowUv[shOff + 1] = s1;
                            shadowUv[shOff + 2] = s2;
                            shadowUv[shOff + 3] = s1;
                            shadowUv[shOff + 4] = s2;
                            shadowUv[shOff + 5] = s3;
                            shadowUv[shOff + 6] = s0;
                            shadowUv[shOff + 7] = s3;
                        }

                        int colOff = this.count * 16;
                        // The record's packed ARGB color is unpacked and, unless color is -1,
                        // multiplied per channel by the tint; a tint of 0x80FFFFFF scales alpha by
                        // 128/255.
                        float alpha = (float) (cell.timestamp >> 24 & 255) / 255.0f;
                        float red = (float) (cell.timestamp >> 16 & 255) / 255.0f;
                        float green = (float) (cell.timestamp >> 8 & 255) / 255.0f;
                        float blue = (float) (cell.timestamp & 255) / 255.0f;
                        if (color != -1) {
                            red *= (float) (color >> 16 & 255) / 255.0f;
                            blue *= (float) (color & 255) / 255.0f;
                            alpha *= (float) (color >> 24 & 255) / 255.0f;
                            green *= (float) (color >> 8 & 255) / 255.0f;
                        }

                        for (int vi = 0; vi < 4; vi++) {
                            int cc = vi * 4;
                            // Channels are stored as blue, green, red, alpha, the same for all
                            // four corners.
                            colorArr[colOff + cc] = blue;
                            colorArr[colOff + cc + 1] = green;
                            colorArr[colOff + cc + 2] = red;
                            colorArr[cc + colOff + 3] = alpha;
                        }

                        // count advances only after a quad was fully written.
                        ++this.count;
                    }
                }
            }

            return true;
        } else {
            Game.reportError();
            return false;
        }
    }

    public final void flush() {
        // With no quads nothing is uploaded and the arrays are left as they are.
        if (this.count > 0) {
            System.currentTimeMillis();
            boolean useShadow = this.mirrored && this.shadowed;
            VertexBuffer vb = (VertexBuffer) ResourceLoader.get(this.layer);
            // Submits four vertices per quad from the start of each array.
            vb.setVertices(this.vertices, this.count * 4);
            vb.setVertexRange(this.texCoords, 0, this.count * 4);
            // Slot 1 gets the shadow image and coordinate set 1 when shadowing is on; otherwise
            // its texture is cleared.
            if (useShadow) {
                app.roms.render.Sprite sprite = (app.roms.render.Sprite) ResourceLoader.get(GameMap.getShadowIndex());
                this.buffer.setTexture(sprite.image, 1);
                vb.setVertexRange(this.shadowCoords, 1, this.count * 4);
            } else {
                this.buffer.setTexture(null, 1);
            }

            // The color array is passed through setNormals.
            vb.setNormals(this.colors, this.count * 4);
            vb.buffer.setBindings(this.buffer);
            vb.buffer.setDrawCount(this.count);
            Graphics.setScene(vb.buffer);

            // Clears only the written region: positions and coordinates back to zero, colors to
            // 1.0, which is opaque white; count is not reset here.
            int vertCount = this.count * 12;
            for (int i = 0; i < vertCount; i++) {
                this.vertices[i] = 0.0F;
            }
            int uvCount = this.count * 8;
            for (int i = 0; i < uvCount; i++) {
                this.texCoords[i] = 0.0F;
                this.shadowCoords[i] = 0.0F;
            }
            int colCount = this.count * 16;
            for (int i = 0; i < colCount; i++) {
                this.colors[i] = 1.0F;
            }
        }
    }

    /**
     * Restarts the batch at index 0 without touching the arrays, which flush has already reset.
     */
    public final void clearCount() {
        this.count = 0;
    }
}
