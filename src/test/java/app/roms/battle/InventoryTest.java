package app.roms.battle;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;

/** Draft: the gimlet's bag check answers 0, 1 (invalid), 2 (weight) or 3 (slots and stacks). */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    private static void item(int itemId, int category, int weight) throws Exception {
        RecordTable record = new RecordTable();
        record.itemGrade = (byte) category;
        record.itemCost = weight;
        record.itemKind = (short) weight;
        record.records = new int[0][];
        record.recordTypes = new short[0];
        record.recordKinds = new byte[0];
        Field field = Item.class.getDeclaredField("items");
        field.setAccessible(true);
        ((RecordTable[]) field.get(null))[itemId] = record;
    }

    @Before
    public void setUp() throws Exception {
        Game.state = new GameState();
        GameScene.resetState();
        SyncWorker.clientId = 1;
        Unit2 player = (Unit2) GameScene.createObject(1, 1);
        player.setMaxHitPoints(100); // the field getMaxWeight() reads
        item(40, 0, 10);
        item(41, 2, 1);
    }

    @Test
    public void itemsThatFitAreAccepted() {
        assertEquals(0, Inventory.getInstance().checkAddItems(2, new int[] {40, 41}, new int[] {5, 1}, null));
    }

    @Test
    public void tooMuchWeightAnswersTwo() {
        assertEquals(2, Inventory.getInstance().checkAddItems(1, new int[] {40}, new int[] {11}, null));
    }

    @Test
    public void aStackPastNineHundredNinetyNineAnswersThree() throws Exception {
        item(42, 0, 0);
        assertEquals(3, Inventory.getInstance().checkAddItems(1, new int[] {42}, new int[] {1000}, null));
    }

    @Test
    public void moreThanAHundredSlotsAnswersThree() {
        item41Everywhere();
        assertEquals(3, Inventory.getInstance().checkAddItems(1, new int[] {41}, new int[] {1}, null));
    }

    @Test
    public void anInvalidIdAnswersOneAndNamesTheEntry() {
        int[] failed = new int[1];
        assertEquals(1, Inventory.getInstance().checkAddItems(2, new int[] {40, 0}, new int[] {1, 1}, failed));
        assertEquals(1, failed[0]);
    }

    private static void item41Everywhere() {
        for (int i = 0; i < 100; i++) {
            Game.state.getInventorySlot(0, i).setItemId(41);
        }
    }
}
