/*
 * Drives QuestScene and JobChangeScene through update, which returns 0 while the scene goes on and
 * 1 or 2 when it ends. The left menu button ends a scene with 2, sends nothing and leaves the job
 * unchanged, and the right one confirms. TradeFixtures builds the touches and the player, keeps
 * the list of sent values, and is reset after each test.
 */
package app.roms.engine.event.trade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.roms.battle.ObjectFlags;
import app.roms.battle.SyncWorker;
import app.roms.battle.Unit2;
import app.roms.game.Game;
import app.roms.trade.TradeFixtures;

/** The quest and job change scenes on their script arguments and the two menu buttons. */
@RunWith(RobolectricTestRunner.class)
public class EventScenesTest {
    private Unit2 player;

    /** A release on the left (0) or right (1) menu button of an 800x480 screen. */
    private static ObjectFlags button(int index) {
        // x 10 or 790 is 10 pixels in from the left or right edge of 800; y sits 10 pixels above
        // the bottom once Game.getViewOffset is taken off 480.
        return TradeFixtures.touch(false, false, true, index == 0 ? 10 : 790, 480 - Game.getViewOffset() - 10);
    }

    @Before
    public void setUp() throws Exception {
        player = TradeFixtures.player(0, 100);
    }

    @After
    public void tearDown() throws Exception {
        TradeFixtures.reset();
    }

    @Test
    public void aTakenQuestSendsItsFlagAndADeclinedOneSendsNothing() throws Exception {
        assertEquals(2, new QuestScene(new String[] {"12", "3"}).update(button(0)));
        assertTrue(TradeFixtures.sent().isEmpty());
        QuestScene quest = new QuestScene(new String[] {"12", "3"});
        // An empty ObjectFlags keeps the scene running.
        assertEquals(0, quest.update(new ObjectFlags()));
        assertEquals(1, quest.update(button(1)));
        // Confirming the quest sends exactly one value, 209924.
        assertArrayEquals(new Object[] {209924}, TradeFixtures.sent().toArray());
    }

    @Test
    public void jobChangeSetsTheJobOnlyWhenConfirmed() {
        player.setKind(1);
        assertEquals(2, new JobChangeScene(new String[] {"7"}).update(button(0)));
        assertEquals(1, player.getKind());

        JobChangeScene change = new JobChangeScene(new String[] {"7"});
        assertEquals(0, change.update(button(1)));
        assertEquals(7, player.getKind());
        // The result stays on screen until a tap anywhere.
        assertEquals(0, change.update(new ObjectFlags()));
        assertEquals(1, change.update(TradeFixtures.touch(false, false, true, 400, 240)));
    }

    @Test
    public void jobChangeWithoutAPlayerEndsAtOnce() {
        SyncWorker.clientId = 99;
        // With clientId changed to 99, the scene ends with 2 even on the confirming right button.
        assertEquals(2, new JobChangeScene(new String[] {"7"}).update(button(1)));
    }
}
