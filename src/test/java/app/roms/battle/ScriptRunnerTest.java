package app.roms.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.roms.io.BinaryBuffer;
import app.roms.trade.ShopScene;
import app.roms.view.GameView;

/** Draft: a script in the tokenizer's format runs its message, choice and variable lines and opens a shop. */
@RunWith(RobolectricTestRunner.class)
public class ScriptRunnerTest {
    private static final String SCRIPT = "evstart\t7\r\n"
            + "mes\tHello\r\n"
            + "next\r\n"
            + "selmes\tWhich?\r\n"
            + "selitm\tFirst\tL_FIRST\r\n"
            + "selitm\tSecond\tL_SECOND\r\n"
            + "selnext\r\n"
            + "L_FIRST:\r\n"
            + "ld\tvar_a\t1\r\n"
            + "goto\tL_TEST\r\n"
            + "L_SECOND:\r\n"
            + "ld\tvar_a\t2\r\n"
            + "L_TEST:\r\n"
            + "if\tL_SHOP\tvar_a\t==\t2\r\n"
            + "goto\tL_END\r\n"
            + "L_SHOP:\r\n"
            + "boot\tshop\t2\t0\t1\r\n"
            + "L_END:\r\n";

    private ScriptRunner runner;

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static ObjectFlags touch(boolean tapped, boolean held, boolean released, int x, int y) {
        ObjectFlags input = new ObjectFlags();
        input.locked = tapped;
        input.hidden = held;
        input.active = released;
        input.priority = x;
        input.zOrder = y;
        return input;
    }

    /** The runner's internal wait state: 2 waits for a tap, 4 for a choice, 9 runs a sub-scene. */
    private int state() throws Exception {
        Field field = ScriptRunner.class.getDeclaredField("state");
        field.setAccessible(true);
        return field.getInt(runner);
    }

    @Before
    public void setUp() throws Exception {
        setStatic(GameView.class, "screenWidth", 800);
        setStatic(GameView.class, "screenHeight", 480);
        EventScript2[] scripts = new EventScript2[1];
        byte[] bytes = SCRIPT.getBytes("SJIS");
        assertEquals(1, EventScript2.parseScript(BinaryBuffer.wrapBytes(bytes, bytes.length), scripts));
        runner = new ScriptRunner();
        runner.setScript(scripts[0]);
    }

    @Test
    public void messageWaitsForATapThenTheChoiceJumpsAndTheShopOpens() throws Exception {
        // The first frame runs evstart and mes and stops on next, waiting for a tap.
        assertEquals(0, runner.update(touch(false, false, false, 0, 0)));
        assertEquals(2, state());
        assertEquals(0, runner.update(touch(false, false, false, 0, 0)));
        assertEquals(2, state());
        // A tap anywhere moves on to the choice, which waits in state 4.
        assertEquals(0, runner.update(touch(true, false, false, 400, 240)));
        assertEquals(0, runner.update(touch(false, false, false, 0, 0)));
        assertEquals(4, state());
        // Find the second choice's row: hold over it, then release over it.
        int x = 400;
        int y = -1;
        for (int probe = 0; probe < 480 && y < 0; probe += 2) {
            if (UiUtil.hitChoiceList(true, x, probe, new String[] {"First", "Second", null, null, null, null}, 400, 480 / 2 - 164 + 120) == 1) {
                y = probe;
            }
        }
        assertTrue(y >= 0);
        runner.update(touch(false, true, false, x, y));
        runner.update(touch(false, false, true, x, y));
        // The release runs ld, goto and if in the same frame; var_a is 2, so the shop opens and
        // the runner now runs it as its sub-scene.
        assertEquals(9, state());
        assertEquals(2, runner.getState());
        assertNotNull(runner.getHandler());
        assertTrue(runner.getHandler() instanceof ShopScene);
        assertTrue(runner.isShop());
    }

    @Test
    public void firstChoiceSkipsTheShopAndEndsTheScript() throws Exception {
        runner.update(touch(false, false, false, 0, 0));
        runner.update(touch(true, false, false, 400, 240));
        runner.update(touch(false, false, false, 0, 0));
        int x = 400;
        int y = -1;
        for (int probe = 0; probe < 480 && y < 0; probe += 2) {
            if (UiUtil.hitChoiceList(true, x, probe, new String[] {"First", "Second", null, null, null, null}, 400, 480 / 2 - 164 + 120) == 0) {
                y = probe;
            }
        }
        assertTrue(y >= 0);
        runner.update(touch(false, true, false, x, y));
        // Releasing over the first choice runs ld, goto and the failed if, then reaches the end.
        assertEquals(1, runner.update(touch(false, false, true, x, y)));
        assertEquals(null, runner.getHandler());
    }
}
