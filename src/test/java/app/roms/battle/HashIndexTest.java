/*
 * Installs a fresh GameMap as GameScene.map and checks its entity list HashIndex. addEntity
 * refuses an entity already held, indexOf gives positions, and cursor walks filtered by a kind
 * mask return entities newest first. Removal frees a slot that a later add takes again. The second
 * test checks that only 20 cursors can be held at once. resetState runs before and after each test
 * so that static scene state does not carry over.
 */
package app.roms.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.roms.game.GameScene;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map's entity list: added through GameMap, found, walked by kind mask with cursors, removed. */
@RunWith(RobolectricTestRunner.class)
public class HashIndexTest {
    private GameMap map;

    @Before
    public void setUp() {
        GameScene.resetState();
        map = GameScene.map = new GameMap();
    }

    @After
    public void tearDown() {
        GameScene.resetState();
    }

    @Test
    public void entitiesAreAddedFoundWalkedAndRemoved() {
        Entity player = GameScene.createObject(1, 3);
        Entity mob = GameScene.createObject(2, 4);
        Entity ghost = GameScene.createObject(4, 5);
        assertTrue(map.addEntity(player));
        assertTrue(map.addEntity(mob));
        assertTrue(map.addEntity(ghost));
        // The mob is already held, so a second add is refused.
        assertFalse(map.addEntity(mob));
        HashIndex index = map.entityList;
        assertEquals(1, index.indexOf(mob));

        int cursor = index.allocate();
        // The walk returns the newest entity first and null once all have been returned; mask
        // 65535 lets through every kind used here.
        assertSame(ghost, index.findEntry(cursor, 65535));
        assertSame(mob, index.findEntry(cursor, 65535));
        assertSame(player, index.findEntry(cursor, 65535));
        assertNull(index.findEntry(cursor, 65535));
        index.release(cursor);

        cursor = index.allocate();
        // 3 & ~2 is mask 1, which only the player (first argument 1) matches, so ghost (4) and mob
        // (2) are skipped.
        assertSame(player, index.findEntry(cursor, 3 & ~2));
        index.release(cursor);

        assertTrue(map.removeEntity(ghost));
        assertFalse(map.removeEntity(ghost));
        assertTrue(map.removeEntity(player));
        // An entity that is not in the list gives -2.
        assertEquals(-2, index.indexOf(player));
        cursor = index.allocate();
        assertSame(mob, index.findEntry(cursor, 65535));
        assertNull(index.findEntry(cursor, 65535));
        index.release(cursor);
        assertTrue(map.addEntity(player));
        // The re-added player takes index 0 again.
        assertEquals(0, index.indexOf(player));
    }

    @Test
    public void cursorsRunOutAfterTwentyUntilReleased() {
        HashIndex index = map.entityList;
        // Cursors are handed out in order from 0 to 19, then -1 once all 20 are taken.
        for (int i = 0; i < 20; i++) {
            assertEquals(i, index.allocate());
        }
        assertEquals(-1, index.allocate());
        // Releasing cursor 7 makes it the next one handed out.
        index.release(7);
        assertEquals(7, index.allocate());
    }
}
