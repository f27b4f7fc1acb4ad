/*
 * Checks the hit values that applyHitDetailed leaves in attackRange2 and attackMode when the local
 * player strikes monsters, both before and after an armour record is equipped. setUp changes
 * static state in Game, GameScene, SyncWorker and Item's table. tearDown undoes those changes, so
 * they don't carry into later test classes.
 */
package app.roms.battle;

import static org.junit.Assert.assertEquals;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import java.lang.reflect.Field;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A player (the local slot record) against monsters of the map's unit list, with an equipped item. */
@RunWith(RobolectricTestRunner.class)
public class UnitCombatTest {
    private static final int ARMOR_ID = 1200;
    private Unit2 player;
    private Random savedRandom;

    /** Every roll comes out lowest, so each hit chance above zero lands. */
    private static final class LowRolls extends Random {
        @Override
        public int nextInt(int bound) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The previous generator is kept so tearDown can put it back, since Game.random is static
        // and is shared by every later test.
        savedRandom = Game.random;
        Game.random = new LowRolls();
        Game.state = new GameState();
        GameScene.resetState();
        GameScene.map = new GameMap();
        SyncWorker.clientId = 5;
        // The id 5 is the same value just given to SyncWorker.clientId.
        player = (Unit2) GameScene.createObject(1, 5);
        // Armour for job 0 (class mask bit 0), any type (group 2), worn in slot 2, item stat 24 = 150.
        RecordTable armor = new RecordTable();
        armor.itemGrade = 2;
        armor.itemCost = 1;
        armor.itemGroup = 2;
        armor.itemWeight = 2;
        armor.recordCount = 1;
        armor.recordTypes = new short[] {10};
        armor.recordKinds = new byte[] {2};
        armor.records = new int[][] {{24, 150}};
        // itemTable returns Item's own array, so this store is what equipArmor and applyEquipment
        // see, and tearDown writes null back into the same slot.
        itemTable()[ARMOR_ID] = armor;
    }

    @After
    public void tearDown() throws Exception {
        itemTable()[ARMOR_ID] = null;
        Game.random = savedRandom;
        GameScene.resetState();
    }

    /**
     * Reads Item's private static field by reflection; get(null) works because the field is
     * static, and the array returned is the live table itself.
     */
    private static RecordTable[] itemTable() throws Exception {
        Field field = Item.class.getDeclaredField("items");
        field.setAccessible(true);
        return (RecordTable[]) field.get(null);
    }

    private BattleUnit monster(int id, int typeId, int defenseRate) {
        ItemData data = new ItemData();
        data.id = typeId;
        data.type = 1;
        data.defenseRate = defenseRate;
        data.agility = 10;
        GameMap map = GameScene.map;
        // The entry is stored at unitCount and the count is then advanced, so a test that builds
        // two monsters leaves two entries.
        map.unitSlots[map.unitCount++] = data;
        BattleUnit unit = (BattleUnit) GameScene.createObject(2, id);
        unit.typeId = typeId;
        return unit;
    }

    private void equipArmor() {
        // Inventory slot 0 is filled and marked equipped before applyEquipment runs, and the hit
        // only changes once this method has been called.
        Item item = Game.state.getItem(0, false);
        item.setItemId(ARMOR_ID);
        item.setCount(1);
        item.setEquipped(1);
        Game.state.startRequest(0, false, 0);
        player.applyEquipment(false);
    }

    @Test
    public void equippedArmourAddsItsAttackBonusToTheHit() {
        BattleUnit mob = monster(7, 100, 0);
        player.applyHitDetailed(mob, 0, 0, 1, 0);
        assertEquals(1, player.attackRange2);
        equipArmor();
        assertEquals(2, Game.state.getItem(0, false).getDefenseValue());
        player.applyHitDetailed(mob, 0, 0, 1, 0);
        assertEquals(0, player.attackMode);
        // The hit goes from 1 without armour to 149 with it, against a monster whose defenseRate
        // is 0.
        assertEquals(149, player.attackRange2);
    }

    @Test
    public void monsterDefenseRateCutsTheHitOnce() {
        equipArmor();
        BattleUnit tough = monster(8, 101, 50);
        player.applyHitDetailed(tough, 0, 0, 1, 0);
        // The expected 74 equals 149 × 50 / 100 in integer arithmetic, where 149 is the armoured
        // hit against a defenseRate of 0.
        assertEquals(74, player.attackRange2);
    }

    @Test
    public void bossTypeTakesNoDamageFromSkills() {
        equipArmor();
        BattleUnit mob = monster(7, 100, 0);
        BattleUnit boss = monster(9, 2000, 0);
        player.applyHitDetailed(mob, 407, 1, 1, 0);
        assertEquals(0, player.attackMode);
        // Skill 407 against type 2000 gives attackMode 1 and a hit of 0, while against type 100 it
        // leaves attackMode 0; a plain hit on type 2000 is still the full 149.
        player.applyHitDetailed(boss, 407, 1, 1, 0);
        assertEquals(1, player.attackMode);
        assertEquals(0, player.attackRange2);
        player.applyHitDetailed(boss, 0, 0, 1, 0);
        assertEquals(0, player.attackMode);
        assertEquals(149, player.attackRange2);
    }
}
