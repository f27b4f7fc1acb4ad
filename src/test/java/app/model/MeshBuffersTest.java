package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ShortBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.roms.render.VertexBuffer;
import standin.StandInGL10;

/** A vertex buffer of quads as QuadBatch builds it: quads become triangle pairs, draws stay in range. */
@RunWith(RobolectricTestRunner.class)
public class MeshBuffersTest {
    private static VertexBuffer twoQuads() {
        GlRenderer.ensureInstance();
        GlRenderer renderer = GlRenderer.getInstance();
        // The renderer is a single shared instance, so it is initialised only once and later tests
        // reuse its context.
        if (renderer.getContext() == null) {
            renderer.initialize(StandInGL10.create(), 800, 480);
        }
        return VertexBuffer.create(renderer.getContext(), 2, 8, 1);
    }

    @Test
    public void quadsBecomeTwoTrianglesAndPositionsAreCopied() {
        VertexBuffer vb = twoQuads();
        vb.setIndices(new short[] {0, 1, 2, 3, 4, 5, 6, 7});
        ShortBuffer indices = vb.buffer.getIndexBuffer();
        short[] triangles = new short[12];
        // The bulk get reads from the current position, so the buffer is rewound first.
        indices.position(0);
        indices.get(triangles);
        // Each quad's indices a, b, c, d become triangles a, b, c and c, d, a: 0, 1, 2, 3 gives 0,
        // 1, 2, 2, 3, 0.
        assertArrayEquals(new short[] {0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4}, triangles);

        // 24 floats for the 8 vertices passed to setVertices, three floats each.
        float[] corners = new float[24];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = i * 0.5f;
        }
        vb.setVertices(corners, 8);
        // Only the first 24 positions are compared, because the array read back can be longer than
        // what was set.
        assertArrayEquals(corners, Arrays.copyOf(vb.buffer.getPositions(), 24), 0.0f);
    }

    @Test
    public void drawCountStaysWithinTheQuadsHeld() {
        VertexBuffer vb = twoQuads();
        // 5 exceeds the 2 quads held and is clamped to 2, while 1 is kept as given.
        vb.buffer.setDrawCount(5);
        assertEquals(2, vb.buffer.getDrawCount());
        vb.buffer.setDrawCount(1);
        assertEquals(1, vb.buffer.getDrawCount());
    }
}
