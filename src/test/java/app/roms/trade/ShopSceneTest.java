/*
 * Drives ShopScene's purchase check through reflection and its tab handling through update and
 * draw. The game state comes from TradeFixtures: a player with 1000 Zeny and a weight limit of
 * 500, and item 10 priced at 100 with weight 10. checkPurchase results are compared as codes, with
 * 1 for accepted and negative values for the refusals each test names. TradeFixtures.reset in
 * tearDown clears the statics and item records that setUp filled.
 */
package app.roms.trade;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.roms.render.Graphics;

/** The shop checks money, weight and stack limits before it sends a purchase. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopSceneTest {
    private ShopScene shop;

    @Before
    public void setUp() throws Exception {
        TradeFixtures.player(1000, 500);
        TradeFixtures.item(10, 0, 100, 10, 0);
        shop = new ShopScene(new String[] {"0", "0"});
        TradeFixtures.set(shop, "quantity", 1);
    }

    @After
    public void tearDown() throws Exception {
        TradeFixtures.reset();
    }

    /** The check that the list, the quantity picker and the confirmation run before requestBuy. */
    private int check(int itemId, int quantity) throws Exception {
        // checkPurchase is private, so it is looked up by its three int parameters; the third is
        // always passed as 0 here.
        Method method = ShopScene.class.getDeclaredMethod("checkPurchase", int.class, int.class, int.class);
        method.setAccessible(true);
        return (Integer) method.invoke(shop, itemId, quantity, 0);
    }

    @Test
    public void aPurchaseWithinMoneyWeightAndStackIsAccepted() throws Exception {
        // Ten of item 10 cost 10 x 100 = 1000 Zeny, exactly the player's money, and weigh 100 of
        // the 500 limit, so both limits are inclusive.
        assertEquals(1, check(10, 10));
        TradeFixtures.item(12, 0, 1, 0, 0);
        TradeFixtures.held(0, 12, 989);
        // Item 12 is category 0 and stacks: 989 held plus 10 bought makes 999, which is still
        // accepted.
        assertEquals(1, check(12, 10));
    }

    @Test
    public void aPurchaseBeyondMoneyWeightOrStackIsRefused() throws Exception {
        // Eleven cost 1100 Zeny, which is over 1000, giving -2.
        assertEquals(-2, check(10, 11));
        TradeFixtures.item(11, 0, 1, 100, 0);
        // Six of weight 100 weigh 600, which is over the limit of 500, giving -4.
        assertEquals(-4, check(11, 6));
        TradeFixtures.item(12, 0, 1, 0, 0);
        TradeFixtures.held(0, 12, 990);
        // 990 held plus 10 makes a stack of 1000, one past the 999 just accepted, giving -5.
        assertEquals(-5, check(12, 10));
    }

    /** A Zeny shop with two categories: a tap on the second tab shows that category's list. */
    @Test
    public void aTabTapSwitchesTheCategory() throws Exception {
        shop.setShopData(0, 3, "shop", 2, new String[] {"A", "B"}, 2, new byte[] {0, 1}, new int[] {10, 10});
        shop.setPhase(2);
        shop.update(null);
        Graphics g = Graphics.create();
        // The scene is drawn on an 800x480 canvas, matching the screen size set in setUp, before
        // the release at (518, 65) that must land on the second tab.
        g.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
        shop.draw(g);
        shop.update(TradeFixtures.touch(false, false, true, 518, 65));
        assertEquals(1, TradeFixtures.get(shop, "categoryIndex"));
    }
}
