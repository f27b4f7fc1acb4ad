/*
 * Checks MenuButtons.hitTestButton on an 800 by 480 screen, whose size is set into GameView's
 * static fields by reflection.
 */
package app.roms.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.roms.view.GameView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The two 80 by 36 soft buttons at the bottom corners. */
@RunWith(RobolectricTestRunner.class)
public class MenuButtonsTest {

    @Before
    public void screen800x480() {
        ReflectionHelpers.setStaticField(GameView.class, "screenWidth", 800);
        ReflectionHelpers.setStaticField(GameView.class, "screenHeight", 480);
    }

    @Test
    public void rightButtonCoversTheBottomRightCorner() {
        // The right button spans x 720 to 799 (800 − 80) and y 444 to 479 (480 − 36), so 719, 443
        // and 800 fall just outside.
        assertTrue(MenuButtons.hitTestButton(true, 720, 444, 1, 0));
        assertTrue(MenuButtons.hitTestButton(true, 799, 479, 1, 0));
        assertFalse(MenuButtons.hitTestButton(true, 719, 444, 1, 0));
        assertFalse(MenuButtons.hitTestButton(true, 720, 443, 1, 0));
        assertFalse(MenuButtons.hitTestButton(true, 800, 479, 1, 0));
        // When the first argument is false, a point inside the right button is not a hit.
        assertFalse(MenuButtons.hitTestButton(false, 760, 460, 1, 0));
    }

    @Test
    public void onlyTheAskedButtonIsTestedAndTheSpaceLiftsIt() {
        assertTrue(MenuButtons.hitTestButton(true, 0, 444, 0, 0));
        assertFalse(MenuButtons.hitTestButton(true, 0, 444, 1, 0));
        // Index 0 is the left button and 1 the right one; index 2 hits neither, even at a point
        // inside the right button.
        assertFalse(MenuButtons.hitTestButton(true, 760, 460, 0, 0));
        assertFalse(MenuButtons.hitTestButton(true, 760, 460, 2, 0));
        // A lift of 40 moves the left button up to y 404 to 439 (444 − 40 to 479 − 40), so y 444
        // is no longer inside.
        assertTrue(MenuButtons.hitTestButton(true, 10, 404, 0, 40));
        assertFalse(MenuButtons.hitTestButton(true, 10, 444, 0, 40));
    }
}
