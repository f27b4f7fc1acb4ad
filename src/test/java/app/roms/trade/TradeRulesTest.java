package app.roms.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.roms.battle.Item;
import app.roms.game.Game;

/** Draft: storage and player trade refuse items whose flags forbid them, and accept plain ones. */
@RunWith(RobolectricTestRunner.class)
public class TradeRulesTest {
    @Before
    public void setUp() throws Exception {
        TradeFixtures.screen();
        TradeFixtures.player(0, 1000);
    }

    /** Fills inventory slot (box 0) with amount units of itemId; getAttackValue is the amount. */
    private static Item held(int slot, int itemId, int amount) {
        Item item = Game.state.getInventorySlot(0, slot);
        item.setItemId(itemId);
        item.setAttack(amount);
        return item;
    }

    private static int call(Class<?> type, String name, int a, int b) throws Exception {
        Method method = type.getDeclaredMethod(name, int.class, int.class);
        method.setAccessible(true);
        return (Integer) method.invoke(null, a, b);
    }

    @Test
    public void storageTakesAPlainItemAndRefusesAnUntradableOne() throws Exception {
        TradeFixtures.item(20, 0, 1, 1, 0);
        TradeFixtures.item(21, 0, 1, 1, 2);
        held(0, 20, 3);
        held(1, 21, 3);
        assertEquals(1, call(StorageScene.class, "checkDeposit", 0, 3));
        assertEquals(-5, call(StorageScene.class, "checkDeposit", 1, 1));
        // More than the slot holds is refused.
        assertEquals(-1, call(StorageScene.class, "checkDeposit", 0, 4));
    }

    @Test
    public void storageRefusesAnItemPastItsThirtySlots() throws Exception {
        TradeFixtures.item(23, 2, 1, 1, 0);
        held(0, 23, 1);
        for (int i = 0; i < 29; i++) {
            Item stored = new Item();
            stored.setItemId(23);
            Game.state.setItemSlot(i, stored);
        }
        assertEquals(1, call(StorageScene.class, "checkDeposit", 0, 1));
        Item last = new Item();
        last.setItemId(23);
        Game.state.setItemSlot(29, last);
        assertEquals(-3, call(StorageScene.class, "checkDeposit", 0, 1));
    }

    @Test
    public void storageRefusesANoStoreItem() throws Exception {
        TradeFixtures.item(22, 0, 1, 1, 64);
        held(0, 22, 1);
        assertEquals(-5, call(StorageScene.class, "checkDeposit", 0, 1));
    }

    @Test
    public void playerTradeRefusesUntradableAndQuestItems() throws Exception {
        TradeFixtures.item(30, 0, 1, 1, 0);
        TradeFixtures.item(31, 0, 1, 1, 2);
        TradeFixtures.item(32, 0, 1, 1, 1);
        held(0, 30, 2);
        held(1, 31, 2);
        held(2, 32, 2);
        assertEquals(1, call(TradeWindow.class, "validateOffer", 0, 2));
        assertEquals(-1, call(TradeWindow.class, "validateOffer", 1, 1));
        assertEquals(-1, call(TradeWindow.class, "validateOffer", 2, 1));
    }

    @Test
    public void anExtensionItemRaisesTheStorageSize() {
        assertEquals(30, Game.state.getPremiumBonusTime());
        StorageScene.expandStorage(new int[] {20, 30}, 700);
        assertEquals(50, Game.state.getPremiumBonusTime());
        assertTrue(Game.state.isPremium());
        assertEquals(700, Game.state.getPremiumKind());
    }
}
