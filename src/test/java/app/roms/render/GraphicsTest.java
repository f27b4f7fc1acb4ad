/*
 * Checks Graphics drawing onto a 40 by 30 ARGB bitmap through a Canvas, reading pixels back with
 * getPixel.
 */
package app.roms.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** 2D drawing onto a real Canvas: rectangles in an RGBA colour, and text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
    private Bitmap bitmap;
    private Graphics g;

    @Before
    public void drawOnBitmap() {
        bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        g = Graphics.create();
        g.draw(new Canvas(bitmap));
    }

    @Test
    public void filledRectangleCoversExactlyItsArea() {
        g.setColor(Graphics.RED);
        // A rectangle 8 wide and 6 high from (10, 5) covers x 10 to 17 and y 5 to 10, which the
        // pixels below check at its corners and just outside. A second rectangle of width 0 draws
        // nothing and leaves (0, 0) at 0.
        g.fillRect(10, 5, 8, 6);
        g.fillRect(0, 0, 0, 6);
        // Graphics.RED is expected to come out as opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, bitmap.getPixel(10, 5));
        assertEquals(0xFFFF0000, bitmap.getPixel(17, 10));
        assertEquals(0, bitmap.getPixel(18, 10));
        assertEquals(0, bitmap.getPixel(9, 5));
        assertEquals(0, bitmap.getPixel(10, 11));
        assertEquals(0, bitmap.getPixel(0, 0));
    }

    @Test
    public void textIsDrawnInTheCurrentColourBelowItsTop() {
        g.setColor(Graphics.WHITE);
        g.setFontSize(0);
        g.drawText("WW", 0, 0);
        int lit = 0;
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Only fully opaque white pixels are counted, and more than 10 of them shows the
                // text was drawn below y 0, inside the bitmap.
                if (bitmap.getPixel(x, y) == 0xFFFFFFFF) {
                    lit++;
                }
            }
        }
        assertTrue(lit > 10);
    }
}
