/*
 * Checks that a status queued with queueAction only takes effect at flushSpellChanges, and that
 * each flush adds an entry to Unit's static entry list with the effect id, level and duration. It
 * also checks that a level of 0 removes the status. resetEntryCount runs in both setUp and
 * tearDown because the list is shared by every unit.
 */
package app.roms.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.roms.game.GameScene;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Status effects: queued, applied on flush and sent to the server with their duration, then removed. */
@RunWith(RobolectricTestRunner.class)
public class UnitStatusTest {
    private Unit2 player;

    @Before
    public void setUp() {
        GameScene.resetState();
        GameScene.map = new GameMap();
        SyncWorker.clientId = 5;
        player = (Unit2) GameScene.createObject(1, 5);
        Unit.resetEntryCount();
    }

    @After
    public void tearDown() {
        Unit.resetEntryCount();
        GameScene.resetState();
    }

    @Test
    public void statusIsAppliedOnFlushSentWithItsDurationAndRemovedByLevelZero() {
        player.queueAction(8, 2, 30000);
        assertFalse(player.hasEffectFlag(8));
        player.flushSpellChanges();
        assertTrue(player.hasEffectFlag(8));
        assertEquals(2, player.getEffectValue(8));
        assertEquals(1, Unit.getEntryCount());
        // Field 2 holds 5, which is both the player's id and clientId; fields 3 to 5 repeat the
        // three queueAction arguments.
        assertEquals(1, Unit.getEntryField1(0));
        assertEquals(5, Unit.getEntryField2(0));
        assertEquals(8, Unit.getEntryField3(0));
        assertEquals(2, Unit.getEntryField4(0));
        assertEquals(30000, Unit.getEntryField5(0));

        player.queueAction(8, 1, 10000);
        player.flushSpellChanges();
        // A later level of 1 leaves the value at 2, yet the count of 3 below shows that this flush
        // still adds an entry.
        assertEquals(2, player.getEffectValue(8));

        player.queueAction(8, 0, 0);
        player.flushSpellChanges();
        assertFalse(player.hasEffectFlag(8));
        assertEquals(3, Unit.getEntryCount());
    }

    @Test
    public void bossTypeKeepsNoStatus() {
        BattleUnit boss = (BattleUnit) GameScene.createObject(2, 9);
        // Only typeId differs between the two units: type 2000 keeps no flag after the flush, and
        // type 100 does.
        boss.typeId = 2000;
        boss.queueAction(8, 2, 30000);
        boss.flushSpellChanges();
        assertFalse(boss.hasEffectFlag(8));
        BattleUnit mob = (BattleUnit) GameScene.createObject(2, 7);
        mob.typeId = 100;
        mob.queueAction(8, 2, 30000);
        mob.flushSpellChanges();
        assertTrue(mob.hasEffectFlag(8));
    }
}
