/*
 * Sets up a player and three items through TradeFixtures, and TradeFixtures.reset clears them
 * after each test. The tests then call Inventory.checkAddItems and compare the result codes listed
 * in the class comment.
 */
package app.roms.battle;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.roms.trade.TradeFixtures;

/** The gimlet's bag check answers 0 (fits), 1 (invalid entry), 2 (weight) or 3 (slots and stacks). */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    @Before
    public void setUp() throws Exception {
        TradeFixtures.player(0, 100);
        TradeFixtures.item(40, 0, 1, 10, 0);
        TradeFixtures.item(41, 2, 1, 1, 0);
        TradeFixtures.item(42, 0, 1, 0, 0);
    }

    @After
    public void tearDown() throws Exception {
        TradeFixtures.reset();
    }

    private static int check(int[] itemIds, int[] amounts, int[] failed) {
        // The entry count passed is the length of itemIds, and failed may be null when the caller
        // does not want the failing entry.
        return Inventory.getInstance().checkAddItems(itemIds.length, itemIds, amounts, failed);
    }

    @Test
    public void itemsWithinWeightSlotsAndStacksFit() {
        assertEquals(0, check(new int[] {40, 41}, new int[] {5, 1}, null));
        TradeFixtures.held(0, 42, 990);
        // 990 already held plus 9 more still fits, while 1000 in a single entry is refused below
        // with code 3.
        assertEquals(0, check(new int[] {42}, new int[] {9}, null));
    }

    @Test
    public void eachLimitRefusesWithItsCode() {
        int[] failed = new int[1];
        // Item id 0 in the second entry makes the check fail with code 1, and failed[0] comes back
        // as 1.
        assertEquals(1, check(new int[] {40, 0}, new int[] {1, 1}, failed));
        assertEquals(1, failed[0]);
        // Eleven of item 40 are refused with the weight code, while five of them fit above.
        assertEquals(2, check(new int[] {40}, new int[] {11}, null));
        assertEquals(3, check(new int[] {42}, new int[] {1000}, null));
        // Filling 100 held positions with item 41 leaves no room for one more, which gives code 3.
        for (int i = 0; i < 100; i++) {
            TradeFixtures.held(i, 41, 1);
        }
        assertEquals(3, check(new int[] {41}, new int[] {1}, null));
    }
}
