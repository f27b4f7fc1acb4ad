/*
 * Gathers textured, coloured quads on the CPU into two fixed batches of up to 100 quads each and
 * hands them to the renderer through one shared vertex buffer. The constructor registers that
 * buffer and builds one material per batch, both textured with the frame set's sprite. Callers are
 * expected to call reset, then addQuad for each quad, then flush. Flush leaves the counts in
 * place, so without reset the next quads are appended after the old ones until the batch is full.
 */
package app.roms.battle;

import app.config.Utils;
import app.model.BufferFactory;
import app.model.Material;
import app.roms.render.Graphics;
import app.roms.render.Sprite;
import app.roms.render.VertexBuffer;
import app.roms.resource.ResourceLoader;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.roms.view.GameView;

/**
 * Collects textured quads into two vertex batches, one per material, and draws them.
 */
public final class QuadBatch {
    private Material[] quadBuffers;
    private float[] tmpVertex;
    private Vector3 tmpVec;
    private float[][] positions;
    private float[][] uvs;
    private float[][] colors;
    private int[] counts;
    private int capacity;
    private float[] corners;
    private FrameSet2 scene;
    private int batchHandle;

    private QuadBatch(FrameSet2 frameSet) {
        this.quadBuffers = new Material[2];
        this.tmpVertex = new float[3];
        this.tmpVec = new Vector3();
        this.positions = new float[2][100 * 3 * 4];
        this.uvs = new float[2][100 * 4 * 2];
        this.colors = new float[2][100 * 4 * 4];
        this.counts = new int[2];
        // max quads per batch
        this.capacity = 100;

        for (int i = 0; i < 2; i++) {
            this.counts[i] = 0;
        }

        // 4 vertices, 3 floats each (x, y, z)
        this.corners = new float[12];
        this.scene = frameSet;

        BufferFactory factory = GameView.getScene().getContext();
        factory.begin();

        // Identity index list sized for 100 quads of 4 vertices each, so vertex n is index n and
        // each quad uses four consecutive vertices.
        short[] indices = new short[400];
        for (int i = 0; i < 400; i++) {
            indices[i] = (short) i;
        }

        this.batchHandle = ResourceLoader.register(6, VertexBuffer.create(factory, 100, 400, 1), 0);
        ((VertexBuffer) ResourceLoader.get(this.batchHandle)).setIndices(indices);

        // Batch 0 gets material mode 0 and batch 1 gets mode 2; the same vertex buffer is bound to
        // each material in turn, and flush rebinds the right one before drawing.
        int[] modes = {0, 2};
        for (int i = 0; i < 2; i++) {
            this.quadBuffers[i] = Material.create();
            this.quadBuffers[i].setMode(modes[i]);
            this.quadBuffers[i].setPrecision(6);
            this.quadBuffers[i].setTexture(((Sprite) ResourceLoader.get(this.scene.handle)).image, 0);
            this.quadBuffers[i].disableDithering();
            VertexBuffer buffer = (VertexBuffer) ResourceLoader.get(this.batchHandle);
            buffer.buffer.setBindings(this.quadBuffers[i]);
            buffer.buffer.setSlot(0, 0);
            factory.flush();
        }

        factory.end();
    }

    public static QuadBatch create(FrameSet2 frameSet) {
        return new QuadBatch(frameSet);
    }

    /**
     * Clears the quad counts of both batches.
     */
    public final void reset() {
        for (int i = 0; i < 2; i++) {
            this.counts[i] = 0;
        }
    }

    /**
     * Adds a textured quad to one of the two batches while it has room.
     *
     * @param transform matrix applied to each corner
     * @param color     packed color, alpha in the top byte
     * @param bounds    source rectangle in the sprite image
     * @param stack     optional extra transform for the corners, may be null
     * @param layer     moves the quad back by 0.3 per step
     * @param slot      1 selects the second batch, anything else the first
     */
    public final void addQuad(float[] transform, int color, Bounds bounds, MatrixStack stack, int layer, int slot) {
        // A full batch drops the quad without any signal, for example the 101st quad of slot 0
        // added before the next reset.
        int bufferIndex = 0;
        if (slot == 1) {
            bufferIndex = 1;
        }

        if (this.capacity > this.counts[bufferIndex]) {
            Sprite sprite = (Sprite) ResourceLoader.get(this.scene.handle);
            float[] posOut = this.positions[bufferIndex];
            float[] uvOut = this.uvs[bufferIndex];
            float[] colorOut = this.colors[bufferIndex];
            float left = bounds.srcX;
            float top = bounds.srcY;
            float width = bounds.width;
            float height = bounds.height;
            float zOffset = -(layer * 0.3f);

            // Corners run from the origin: (0,0), (w,0), (w,h), (0,h); the z entries are written
            // by the loop below, so they need no setup here.
            this.corners[0] = 0.0f;
            this.corners[1] = 0.0f;
            this.corners[3] = width;
            this.corners[4] = 0.0f;
            this.corners[6] = width;
            this.corners[7] = height;
            this.corners[9] = 0.0f;
            this.corners[10] = height;

            // transform the corners and map them around the screen centre (240, 240)
            for (int i = 0; i < 4; i++) {
                this.tmpVertex[0] = this.corners[i * 3 + 0];
                this.tmpVertex[1] = this.corners[i * 3 + 1];
                this.tmpVertex[2] = 1.0f;
                Utils.transformPoint(this.tmpVertex, transform);
                // Example: a transformed point at (250, 230) becomes about (-1.82, 1.82), because
                // the offset from 240 is negated on both axes before scaling. Every corner's z is
                // -0.3 per layer, so layer 2 puts the quad at -0.6.
                this.corners[i * 3 + 0] = 0.18232562f * -(this.tmpVertex[0] - 240.0f);
                this.corners[i * 3 + 1] = 0.18232562f * -(this.tmpVertex[1] - 240.0f);
                this.corners[i * 3 + 2] = 0.0f + zOffset;
            }

            if (stack != null) {
                for (int i = 0; i < 4; i++) {
                    int base = i * 3;
                    this.tmpVec.set(this.corners[base + 0], this.corners[base + 1], this.corners[base + 2]);
                    stack.rotateVector(this.tmpVec);
                    this.corners[base + 0] = this.tmpVec.x;
                    this.corners[base + 1] = this.tmpVec.y;
                    this.corners[base + 2] = this.tmpVec.z;
                }
            }

            // Each quad takes 12 position floats, 8 UV floats and 16 colour floats, so the nth
            // quad of a batch starts at n*12, n*8 and n*16.
            int vertexBase = this.counts[bufferIndex] * 12;
            System.arraycopy(this.corners, 0, posOut, vertexBase, 12);
            // UVs scale the source rectangle by the sprite size: a 32-wide rectangle at x 16 in a
            // 128-wide image gives u from 0.125 to 0.375. v1 goes on the two lower corners to
            // match the corner order.
            float u0 = left / sprite.width;
            float v0 = top / sprite.height;
            float u1 = (left + width) / sprite.width;
            float v1 = (top + height) / sprite.height;
            int uvBase = this.counts[bufferIndex] * 8;
            uvOut[uvBase + 0] = u0;
            uvOut[uvBase + 1] = v0;
            uvOut[uvBase + 2] = u1;
            uvOut[uvBase + 3] = v0;
            uvOut[uvBase + 4] = u1;
            uvOut[uvBase + 5] = v1;
            uvOut[uvBase + 6] = u0;
            uvOut[uvBase + 7] = v1;

            // The masks undo the sign extension of the shift, so 0x80FF0000 yields alpha about
            // 0.502, red 1, green 0 and blue 0.
            float alpha = ((color >> 24) & 0xFF) / 255.0f;
            float red = ((color >> 16) & 0xFF) / 255.0f;
            float green = ((color >> 8) & 0xFF) / 255.0f;
            float blue = (color & 0xFF) / 255.0f;
            int colorBase = this.counts[bufferIndex] * 16;
            for (int i = 0; i < 4; i++) {
                int step = i * 4;
                // Each vertex stores the channels as blue, green, red, alpha, so that example is
                // written as 0, 0, 1, 0.502 four times.
                colorOut[colorBase + step] = blue;
                colorOut[colorBase + step + 1] = green;
                colorOut[colorBase + step + 2] = red;
                colorOut[step + colorBase + 3] = alpha;
            }

            this.counts[bufferIndex]++;
        }
    }

    /**
     * Uploads and draws each non-empty batch.
     */
    public final void flush() {
        // Both batches reuse the one registered buffer in turn. For each one, count*4 vertices are
        // loaded, the batch's material is bound and the draw count is set before
        // Graphics.setScene. Colours go in through the normal slot, and empty batches are skipped.
        for (int i = 0; i < 2; i++) {
            if (this.counts[i] > 0) {
                VertexBuffer buffer = (VertexBuffer) ResourceLoader.get(this.batchHandle);
                buffer.setVertices(this.positions[i], this.counts[i] * 4);
                buffer.setVertexRange(this.uvs[i], 0, this.counts[i] * 4);
                buffer.setNormals(this.colors[i], this.counts[i] * 4);
                buffer.buffer.setBindings(this.quadBuffers[i]);
                buffer.buffer.setDrawCount(this.counts[i]);
                Graphics.setScene(buffer.buffer);
            }
        }
    }
}
