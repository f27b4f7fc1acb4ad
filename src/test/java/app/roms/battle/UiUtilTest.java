package app.roms.battle;

import static org.junit.Assert.assertEquals;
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

/** Touch-in-rect, the message window and its buttons, choice menus and page arrows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiUtilTest {

    @Before
    public void screen800x480() {
        // Every expected pixel below assumes this 800 by 480 screen.
        ReflectionHelpers.setStaticField(GameView.class, "screenWidth", 800);
        ReflectionHelpers.setStaticField(GameView.class, "screenHeight", 480);
    }

    @Test
    public void touchInRectTakesLeftAndTopEdgesButNotRightAndBottom() {
        // The last four numbers are left, top, right and bottom. Columns 10 to 29 and rows 20 to
        // 39 count, while 30 and 40 do not.
        assertTrue(UiUtil.isTouchInRect(true, 10, 20, 10, 20, 30, 40));
        assertTrue(UiUtil.isTouchInRect(true, 29, 39, 10, 20, 30, 40));
        assertFalse(UiUtil.isTouchInRect(true, 30, 39, 10, 20, 30, 40));
        assertFalse(UiUtil.isTouchInRect(true, 29, 40, 10, 20, 30, 40));
        assertFalse(UiUtil.isTouchInRect(true, 9, 25, 10, 20, 30, 40));
        // With no touch, a point inside the rectangle still misses.
        assertFalse(UiUtil.isTouchInRect(false, 15, 25, 10, 20, 30, 40));
    }

    @Test
    public void messageWithoutButtonsIsDismissedByATapOnTheWindow() {
        // Three rows: 3 * 44 + 16 = 148 high, 472 wide, centred on (400, 240): 164..636, 166..314.
        assertEquals(0, UiUtil.hitTestChoices(true, 164, 166, 3, null, 400, 240));
        // 635, 313 is the last pixel inside. Row 314 and column 163 lie just outside.
        assertEquals(0, UiUtil.hitTestChoices(true, 635, 313, 3, null, 400, 240));
        assertEquals(-1, UiUtil.hitTestChoices(true, 400, 314, 3, null, 400, 240));
        assertEquals(-1, UiUtil.hitTestChoices(true, 163, 240, 3, null, 400, 240));
        assertEquals(-1, UiUtil.hitTestChoices(false, 400, 240, 3, null, 400, 240));
        // A three-row window pressed at its centre counts as pressed.
        assertTrue(UiUtil.isButtonPressed(true, 400, 240, 3));
    }

    @Test
    public void yesNoButtonsAreHitWhereTheyAreDrawn() {
        // Two rows of text (104) and the button row (60) give 164: the window starts at 158 and
        // the buttons at 262; two 172 wide buttons with a 16 gap span 220..392 and 408..580.
        String[] yesNo = UiUtil.choiceButtons;
        assertEquals(0, UiUtil.hitTestChoices(true, 220, 262, 2, yesNo, 400, 240));
        assertEquals(0, UiUtil.hitTestChoices(true, 391, 305, 2, yesNo, 400, 240));
        assertEquals(1, UiUtil.hitTestChoices(true, 408, 280, 2, yesNo, 400, 240));
        // x = 400 falls in the 16 pixel gap between 392 and 408, so neither button is hit.
        assertEquals(-1, UiUtil.hitTestChoices(true, 400, 280, 2, yesNo, 400, 240));
        // y = 200 lies in the text rows above the buttons.
        assertEquals(-1, UiUtil.hitTestChoices(true, 300, 200, 2, yesNo, 400, 240));

        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        Graphics g = Graphics.create();
        g.draw(new Canvas(bitmap));
        UiUtil ui = new UiUtil();
        // drawConfirmBox answers the window's top: 240 - 164 / 2 = 158.
        assertEquals(158, ui.drawConfirmBox(g, 400, 240, new String[] {"a", "b"}, 0, 0, true));
        // The lit "yes" button is filled with the highlight colour inside its frame.
        assertEquals(0xFFBDFDED, bitmap.getPixel(224, 266));
        // More lines than rows make the window taller: four lines from 4 * 44 + 16 = 192.
        assertEquals(240 - 96, ui.drawMessage(g, 400, 240, new String[] {"a", "b", "c", "d"}, 2, false, 0, false, 0));
    }

    @Test
    public void menuRowsAreFortyFourPixelsAndNoLabelsMeanYesNo() {
        // Yes/no menu: 2 * 44 + 16 = 104 high and 200 wide around (400, 240); rows from 196.
        assertEquals(0, UiUtil.hitChoiceList(true, 400, 196, 0, null, 400, 240));
        assertEquals(0, UiUtil.hitChoiceList(true, 300, 239, 0, null, 400, 240));
        assertEquals(1, UiUtil.hitChoiceList(true, 499, 240, 0, null, 400, 240));
        // Rows end at 196 + 2 * 44 = 284. x = 500 is outside the 300 to 499 span.
        assertEquals(-1, UiUtil.hitChoiceList(true, 400, 284, 0, null, 400, 240));
        assertEquals(-1, UiUtil.hitChoiceList(true, 500, 200, 0, null, 400, 240));
        // Hung under a top edge, the same rows start 8 pixels below it.
        assertEquals(2, UiUtil.hitChoiceList(true, 400, 100 + 8 + 88, new String[] {"a", "b", "c"}, 400, 100));
    }

    @Test
    public void pageArrowsStepAndWrapAround() {
        UiUtil ui = new UiUtil();
        int[] arrows = {100, 400, 50};
        // 110, 60 is on the back arrow, so page 0 of 3 wraps to page 2.
        assertEquals(2, ui.switchPage(true, 110, 60, 0, 3, arrows));
        // 443, 93 is on the forward arrow, so the last page wraps to 0.
        assertEquals(0, ui.switchPage(true, 443, 93, 2, 3, arrows));
        // A tap between the arrows keeps the page, and so does no touch.
        assertEquals(1, ui.switchPage(true, 250, 60, 1, 3, arrows));
        assertEquals(1, ui.switchPage(false, 110, 60, 1, 3, arrows));
    }
}
