/*
 * Checks the bottom message bar by drawing MessageBox frames onto a bitmap and looking for bright
 * pixels at its left end. MessageBox.clear in setUp empties the static bar state between tests.
 */
package app.roms.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.roms.render.Graphics;
import app.roms.view.GameView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The bottom message bar: a line scrolls in from the right and rests at the left edge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageBoxTest {

    @Before
    public void screen800x480() {
        ReflectionHelpers.setStaticField(GameView.class, "screenWidth", 800);
        ReflectionHelpers.setStaticField(GameView.class, "screenHeight", 480);
        MessageBox.clear();
    }

    /** Draws one frame on a clean screen and tells whether text is lit in the bar's left end. */
    private static boolean textAtLeftEnd() {
        // A new bitmap is made for each call, so only what this single draw puts there is seen.
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        Graphics g = Graphics.create();
        g.draw(new Canvas(bitmap));
        MessageBox.draw(g);
        // Rows 444 to 479 are the bottom 36 rows of the 480-pixel screen and columns 0 to 31 are
        // the bar's left end; a red channel above 0xC0 counts as lit text.
        for (int y = 444; y < 480; y++) {
            for (int x = 0; x < 32; x++) {
                if ((bitmap.getPixel(x, y) >> 16 & 0xFF) > 0xC0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void lineScrollsInAndStaysWhileTheSameTextIsSent() {
        MessageBox.setLines(new String[] {"WWWW"});
        for (int i = 0; i < 12; i++) {
            // For twelve draws the same line is still not at the left end, even though it is sent
            // again each time; the thirteenth draw finds it there.
            assertFalse(textAtLeftEnd());
            MessageBox.setLines(new String[] {"WWWW"});
        }
        assertTrue(textAtLeftEnd());
        MessageBox.showOne("WWWW");
        assertTrue(textAtLeftEnd());
        MessageBox.setLines(new String[] {"MMMM"});
        // Different text starts over, so the left end is empty again.
        assertFalse(textAtLeftEnd());
    }
}
