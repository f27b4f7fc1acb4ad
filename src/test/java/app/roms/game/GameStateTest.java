/*
 * Tests the inventory rules of GameState: counting and finding item ids, stacks that keep their
 * count in the attack value, consuming and removing slots, compaction, the shadow inventory with
 * its preview slot, and a book that cannot be encrypted. Each test installs a fresh GameState as
 * Game.state, which the static countItems and findItemSlot read. It also puts a record at index
 * 500 of Item's private table so that id stacks.
 */
package app.roms.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.roms.battle.Item;
import app.roms.battle.RecordTable;
import app.roms.trade.SaveManager;
import app.roms.view.GameView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Item and inventory rules of the save state; id 500 is a stackable item of the item table. */
public class GameStateTest {
    private static final int STACKABLE = 500;
    private GameState state;

    private static RecordTable[] itemTable() throws Exception {
        Field field = Item.class.getDeclaredField("items");
        field.setAccessible(true);
        return (RecordTable[]) field.get(null);
    }

    @Before
    public void setUp() throws Exception {
        state = new GameState();
        Game.state = state;
        // tearDown nulls this entry again, because the table is static and shared with other
        // tests.
        itemTable()[STACKABLE] = new RecordTable();
    }

    @After
    public void tearDown() throws Exception {
        itemTable()[STACKABLE] = null;
    }

    @Test
    public void countsAndFindsSlotsOfAnId() {
        state.getItem(3).setItemId(7);
        state.getItem(10).setItemId(7);
        state.getItem(11).setItemId(8);
        assertEquals(2, GameState.countItems(7));
        // Id 0 is the empty-slot value and counts as no items.
        assertEquals(0, GameState.countItems(0));
        // findItemSlot gives the lowest matching slot, 3 rather than 10, and -1 when no slot
        // matches.
        assertEquals(3, GameState.findItemSlot(7));
        assertEquals(-1, GameState.findItemSlot(9));
        assertSame(state.getItem(3), state.findItem(7));
        assertNull(state.findItem(9));
        // countInventory counts the three slots with a non-zero id.
        assertEquals(3, state.countInventory());
    }

    @Test
    public void aStackHoldsItsCountInTheAttackValue() {
        state.getItem(2).setItemId(STACKABLE);
        state.getItem(2).setAttack(5);
        assertEquals(5, GameState.countItems(STACKABLE));
        assertTrue(state.consumeItem(2, 3));
        assertEquals(2, GameState.countItems(STACKABLE));
        // Consuming more than the stack holds fails and leaves the stack whole.
        assertFalse(state.consumeItem(2, 3));
        assertEquals(STACKABLE, state.getItem(2).getItemId());
        assertTrue(state.consumeItem(2, 2));
        // Using the last two of the stack empties the slot to id 0.
        assertEquals(0, state.getItem(2).getItemId());
    }

    @Test
    public void usingAnUnstackedItemEmptiesItsSlot() {
        state.getItem(4).setItemId(12);
        assertTrue(state.consumeItem(4, 1));
        assertEquals(0, state.getItem(4).getItemId());
        // Slots run from 0 to 99, so 100 and -1 are refused.
        assertFalse(state.consumeItem(100, 1));
        assertFalse(state.consumeItem(-1, 1));
    }

    @Test
    public void compactMovesHeldItemsToTheFrontInOrder() {
        state.getItem(2).setItemId(21);
        state.getItem(5).setItemId(22);
        state.compact();
        assertEquals(21, state.getItem(0).getItemId());
        assertEquals(22, state.getItem(1).getItemId());
        assertEquals(0, state.getItem(2).getItemId());
        assertEquals(0, state.getItem(5).getItemId());
    }

    @Test
    public void removingASlotMovesTheRestUp() {
        state.getItem(0).setItemId(30);
        state.getItem(1).setItemId(31);
        state.getItem(2).setItemId(32);
        // moveItem(1, 100) drops slot 1 and moves the later slots up, so 32 reaches slot 1 and the
        // freed end slot 99 is empty.
        state.moveItem(1, 100);
        assertEquals(30, state.getItem(0).getItemId());
        assertEquals(32, state.getItem(1).getItemId());
        assertEquals(0, state.getItem(2).getItemId());
        assertEquals(0, state.getItem(99).getItemId());
    }

    @Test
    public void previewSlotHoldsTheModeItemOnlyInTheShadowBox() {
        state.getItem(0).setItemId(40);
        state.setMode(42);
        state.copyInventoryToShadow(true);
        // The shadow copy has the 100 ordinary slots plus slot 100, which holds the mode's item
        // 42.
        assertEquals(101, state.getCapacity());
        assertEquals(42, state.getItem(100, true).getItemId());
        assertEquals(40, state.getItem(0, true).getItemId());
        // The main inventory has no slot 100.
        assertNull(state.getItem(100, false));
    }

    @Test
    public void aBookThatCannotBeEncryptedIsNotReportedSaved() {
        // The cipher's name is one of the hidden strings, empty here, so no file can be encrypted.
        assertFalse(SaveManager.storeBook(1, "Diary", new String[] {"page"}));
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        // Saving with encryption requested returns -3 and leaves the caller's array unencrypted.
        assertEquals(-3, GameView.saveFile("book/2", data, true));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, data);
    }
}
