/*
 * Covers the name check in character creation, the refusal of an unpaid slot purchase, and the
 * saving of the shortcut grid. Each test forces the screen's private fields by reflection and then
 * goes through StartFixture taps and frames. Afterwards it reads the fields back.
 */
package app.roms.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.Button;
import android.widget.EditText;

import app.roms.StartFixture;
import app.roms.battle.Unit2;
import app.roms.view.GameView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Character creation and the slot purchase come after a login, which fails here: each test takes
 * the title screen from the developer menu, puts it in the state a login leads to, and drives it
 * with touches and the platform text input as the program does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CharacterCreateRulesTest {
    private StartFixture app;
    private CharacterCreateScreen screen;

    @Before
    public void setUp() {
        app = new StartFixture();
        // This tap and the three frames after it leave a CharacterCreateScreen as the current
        // screen for the cast below.
        app.tap(625, 155);
        app.frames(3);
        screen = (CharacterCreateScreen) app.screen();
        app.drawing = false;
    }

    private int field(String name) {
        return ReflectionHelpers.getField(screen, name);
    }

    private void typeName(String text) {
        app.tap(400, 330);
        Object controller = ReflectionHelpers.getField(app.activity, "controller");
        // Up to 50 frames are run until the controller's textInput field is set; if it never is,
        // input stays null and setText throws.
        for (int i = 0; i < 50 && ReflectionHelpers.getField(controller, "textInput") == null; i++) {
            app.frame();
        }
        EditText input = ReflectionHelpers.getField(controller, "textInput");
        input.setText(text);
        ((Button) ReflectionHelpers.getField(controller, "okButton")).performClick();
        // Clearing the field makes the next typeName wait for a new input instead of finding this
        // one.
        ReflectionHelpers.setField(controller, "textInput", null);
        app.frame();
    }

    @Test
    public void characterCreationRefusesAnEmptyName() {
        ReflectionHelpers.setField(screen, "state", 12);
        ReflectionHelpers.setField(screen, "createStage", 2);
        typeName("");
        assertNull(ReflectionHelpers.getField(screen, "characterName"));
        // Point (760, 462) lies inside the 80 by 36 bottom-right button that MenuButtonsTest
        // checks for an 800 by 480 screen.
        app.tap(760, 462);
        // An empty name leaves characterName null and the stage at 2, while a non-empty one moves
        // it to 4.
        assertEquals(2, field("createStage"));

        typeName("Roms");
        assertEquals("Roms", ReflectionHelpers.getField(screen, "characterName"));
        app.tap(760, 462);
        assertEquals(4, field("createStage"));
    }

    @Test
    public void slotPurchaseIsRefusedWhenUnpaid() {
        ReflectionHelpers.setField(screen, "state", 17);
        ReflectionHelpers.setField(screen, "purchaseStep", 0);
        app.tap(400, 240);
        app.frames(2);
        // From purchase step 0, a tap at the centre and two frames lead to state 11 with
        // purchaseStep 2.
        assertEquals(11, field("state"));
        assertEquals(2, field("purchaseStep"));

        ReflectionHelpers.setField(screen, "state", 17);
        ReflectionHelpers.setField(screen, "purchaseStep", 3);
        ReflectionHelpers.setField(screen, "ownedSP", 0);
        app.tap(400, 278);
        assertEquals(11, field("purchaseStep"));
    }

    /** The start after the key exchange (state 21) clears the shortcut grid on a first launch; a saved change comes back on the next. */
    @Test
    public void shortcutGridIsKeptWithTheProfile() {
        // An empty scratchpad/0 file is written before the start in state 21, and after that start
        // the 77 stored just below is found cleared.
        GameView.saveFile("scratchpad/0", new byte[0], false);
        Game.shortcutIds[0][2][3] = 77;
        ReflectionHelpers.setField(screen, "state", 21);
        app.frame();
        assertEquals(0, Game.shortcutIds[0][2][3]);

        Game.shortcutStates[0][2][3] = 1;
        Game.shortcutIds[0][2][3] = 77;
        Game.shortcutCounts[0][2][3] = 5;
        Game.shortcutStates[4][5][4] = 3;
        Game.shortcutTypes[4][5][4] = 2;
        Unit2.pruneShortcuts(4);
        // After initSaveData, launchMode is 1 and the values 1, 77 and 5 at [0][2][3] come back,
        // while state 3 at [4][5][4], set before pruneShortcuts(4), comes back as 0.
        Game.initSaveData();
        assertEquals(1, Game.launchMode());
        assertEquals(1, Game.shortcutStates[0][2][3]);
        assertEquals(77, Game.shortcutIds[0][2][3]);
        assertEquals(5, Game.shortcutCounts[0][2][3]);
        assertEquals(0, Game.shortcutStates[4][5][4]);
    }
}
