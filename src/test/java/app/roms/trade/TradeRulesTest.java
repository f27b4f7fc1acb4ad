package app.roms.trade;

import static app.roms.trade.TradeFixtures.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.roms.battle.Item;
import app.roms.battle.ObjectFlags;
import app.roms.game.Game;
import app.roms.game.GameScene;

/** Storage takes an item within its slots and refuses one past them; both trades refuse untradable items. */
@RunWith(RobolectricTestRunner.class)
public class TradeRulesTest {
    /** A release over the first cell of the item picker, which lists inventory slot 0 first. */
    private static final ObjectFlags FIRST_CELL = touch(false, false, true, 400 - 236 + 10, 240 - 240 + 56 + 10);

    @Before
    public void setUp() throws Exception {
        // No Zeny and a weight limit of 1000.
        TradeFixtures.player(0, 1000);
        // Items 20 and 21 differ only in their flags: 21 has flag 2 (untradable).
        TradeFixtures.item(20, 2, 1, 1, 0);
        TradeFixtures.item(21, 2, 1, 1, 2);
    }

    @After
    public void tearDown() throws Exception {
        TradeFixtures.reset();
    }

    /** Runs the deposit step (state 4) for one unit of inventory slot 0 and returns its result code. */
    private static int deposit() throws Exception {
        StorageScene storage = new StorageScene(2, new String[] {"0", "0"});
        // The scene starts at the deposit step with slot 0 and one unit already chosen, skipping
        // the picker.
        TradeFixtures.set(storage, "state", 4);
        TradeFixtures.set(storage, "targetItem", 0);
        TradeFixtures.set(storage, "targetQuantity", 1);
        storage.update(null);
        return (Integer) TradeFixtures.get(storage, "actionResult");
    }

    @Test
    public void storageSendsADepositWithinItsSlotsAndRefusesOnePastThem() throws Exception {
        TradeFixtures.held(0, 20, 1);
        // Storage slots 0..28 are filled, which leaves slot 29 as the only free one.
        for (int i = 0; i < 29; i++) {
            Item stored = new Item();
            stored.setItemId(20);
            Game.state.setItemSlot(i, stored);
        }
        assertEquals(0, deposit());
        // An accepted deposit queues exactly one request block, id 209703.
        assertArrayEquals(new Object[] {209703}, TradeFixtures.sent().toArray());
        Item last = new Item();
        last.setItemId(20);
        Game.state.setItemSlot(29, last);
        assertEquals(-3, deposit());
        // A refused deposit queues nothing, so the single earlier block is still the only one.
        assertEquals(1, TradeFixtures.sent().size());
    }

    /** Picks inventory slot 0 in the player trade's offer picker (state 3); returns the next state. */
    private static int offer() throws Exception {
        TradeWindow trade = new TradeWindow();
        TradeFixtures.set(trade, "state", 3);
        TradeFixtures.set(trade, "sent", true);
        GameScene.player.resetItemPicker();
        // The same release is fed twice. State 6 afterwards means the item went into the offer,
        // and 4 means it was refused.
        trade.update(FIRST_CELL);
        trade.update(FIRST_CELL);
        return (Integer) TradeFixtures.get(trade, "state");
    }

    @Test
    public void playerTradeRefusesUntradableAndQuestItems() throws Exception {
        TradeFixtures.held(0, 20, 1);
        assertEquals(6, offer());
        TradeFixtures.held(0, 21, 1);
        assertEquals(4, offer());
        // Flag 1 marks a quest item, refused like an untradable one.
        TradeFixtures.item(22, 2, 1, 1, 1);
        TradeFixtures.held(0, 22, 1);
        assertEquals(4, offer());
    }

    /** Picks inventory slot 0 in the market's listing picker (state 21), as its first step opens it. */
    private static TradeScreen listing() throws Exception {
        TradeScreen market = new TradeScreen(new String[] {"1", "1"});
        TradeFixtures.set(market, "state", 21);
        GameScene.player.resetItemPicker();
        // The first update opens the picker, and the later ones pick its first cell.
        for (int i = 0; i < 3; i++) {
            market.update(FIRST_CELL);
        }
        return market;
    }

    @Test
    public void theMarketRefusesToListAnUntradableItem() throws Exception {
        TradeFixtures.held(0, 20, 1);
        TradeScreen plain = listing();
        // A tradable item moves the market on to state 23.
        assertEquals(23, TradeFixtures.get(plain, "state"));
        TradeFixtures.held(0, 21, 1);
        TradeScreen untradable = listing();
        // An untradable item shows message 2 and leaves the market at state 21.
        assertTrue((Boolean) TradeFixtures.get(untradable, "messageShown"));
        assertEquals(2, TradeFixtures.get(untradable, "messageCode"));
        assertEquals(21, TradeFixtures.get(untradable, "state"));
    }
}
