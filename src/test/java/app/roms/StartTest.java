/*
 * Runs AppRoot through StartFixture from launch. The first scene is 10. The developer menu's taps
 * switch the client id and the cgDebug flag and open other scenes. The title boot at scene 20000
 * settles in fade screen state 14, a forced state 4 draws visible text, and a second surface
 * change leaves scene 10 running.
 */
package app.roms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.roms.game.CharacterCreateScreen;
import app.roms.game.Game;
import app.roms.view.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The start, the developer menu that a develop build shows first, and the title boot. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startReachesTheDeveloperMenu() {
        assertEquals(10, new StartFixture().scene());
    }

    @Test
    public void developerMenuControls() {
        StartFixture app = new StartFixture();
        // clientId and cgDebug are static, so the test sets or records them before tapping.
        CharacterCreateScreen.clientId = 12200;
        // Each of these four taps moves clientId to the other of its two values, 12200 and 13100.
        app.tap(125, 335);
        assertEquals(13100, CharacterCreateScreen.clientId);
        app.tap(775, 335);
        assertEquals(12200, CharacterCreateScreen.clientId);
        app.tap(30, 335);
        assertEquals(13100, CharacterCreateScreen.clientId);
        app.tap(675, 335);
        assertEquals(12200, CharacterCreateScreen.clientId);

        boolean cgDebug = Game.cgDebug;
        app.tap(100, 110);
        assertEquals(!cgDebug, Game.cgDebug);
        app.tap(100, 110);
        assertEquals(cgDebug, Game.cgDebug);

        app.tap(395, 155);
        assertEquals(5000, app.scene());
        app.frames(2);
        assertEquals(5000, app.scene());
        app.tap(400, 240);
        app.frames(2);
        assertEquals(10, app.scene());

        // accountSelect is static and changes the path through the menu, so the finally block
        // resets it for later tests.
        Game.accountSelect = true;
        try {
            app = new StartFixture();
            app.tap(740, 30);
            app.tap(400, 450);
            assertEquals(12698, CharacterCreateScreen.clientId);
            assertEquals(20000, app.scene());
        } finally {
            Game.accountSelect = false;
        }
    }

    @Test
    public void titleBootEndsOnTheConnectionErrorScreen() {
        StartFixture app = new StartFixture();
        app.tap(625, 155);
        assertEquals(20000, app.scene());
        app.frames(5);
        // state is a private field of the fade screen, read by reflection.
        assertEquals(14, (int) ReflectionHelpers.getField(app.screen(), "state"));
    }

    /** The maintenance notice (state 4) shows its text, not a black screen. */
    @Test
    public void maintenanceNoticeIsDrawn() {
        StartFixture app = new StartFixture();
        app.tap(625, 155);
        app.frames(5);
        ReflectionHelpers.setField(app.screen(), "state", 4);
        app.frame();
        // Counts pixels whose lowest byte, the blue channel of the ARGB value, is above 0xC0 in a
        // 480 by 160 region near the centre, where more than 100 bright pixels means text was
        // drawn.
        int lit = 0;
        for (int y = 140; y < 300; y++) {
            for (int x = 160; x < 640; x++) {
                lit += (app.screenshot.getPixel(x, y) & 0xFF) > 0xC0 ? 1 : 0;
            }
        }
        assertTrue(lit > 100);
    }

    @Test
    public void aNewSurfaceStartsTheEngineAgain() {
        StartFixture app = new StartFixture();
        app.surfaceChanged(800, 480);
        assertNotNull(GameView.getScene());
        assertEquals(10, app.scene());
    }
}
