package app.roms.trade;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Draft: the shop checks money, weight and slots before it sends a purchase. */
@RunWith(RobolectricTestRunner.class)
public class ShopSceneTest {
    private ShopScene shop;
    private Method checkPurchase;

    @Before
    public void setUp() throws Exception {
        TradeFixtures.screen();
        shop = new ShopScene(new String[] {"0", "0"});
        checkPurchase = ShopScene.class.getDeclaredMethod("checkPurchase", int.class, int.class, int.class);
        checkPurchase.setAccessible(true);
        java.lang.reflect.Field quantity = ShopScene.class.getDeclaredField("quantity");
        quantity.setAccessible(true);
        quantity.setInt(shop, 1);
    }

    private int check(int itemId, int quantity) throws Exception {
        return (Integer) checkPurchase.invoke(shop, itemId, quantity, 0);
    }

    @Test
    public void purchaseWithinMoneyAndWeightIsAccepted() throws Exception {
        TradeFixtures.player(1000, 500);
        TradeFixtures.item(10, 0, 100, 10, 0);
        assertEquals(1, check(10, 5));
    }

    @Test
    public void purchaseBeyondTheMoneyIsRefused() throws Exception {
        TradeFixtures.player(1000, 500);
        TradeFixtures.item(10, 0, 100, 10, 0);
        assertEquals(-2, check(10, 11));
    }

    @Test
    public void purchaseBeyondTheWeightLimitIsRefused() throws Exception {
        TradeFixtures.player(100000, 500);
        TradeFixtures.item(11, 0, 1, 100, 0);
        assertEquals(-4, check(11, 6));
    }

    @Test
    public void aStackPastNineHundredNinetyNineIsRefused() throws Exception {
        TradeFixtures.player(100000, 100000);
        TradeFixtures.item(12, 0, 1, 0, 0);
        assertEquals(-5, check(12, 1000));
    }
}
