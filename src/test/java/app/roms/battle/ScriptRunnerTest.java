/*
 * Parses scripts in the tokenizer's text format with EventScript2.parseScript and steps a
 * ScriptRunner one update per frame. The touch flags come from TradeFixtures.touch, and private
 * fields such as state and textLines are read through TradeFixtures. The tests follow a choice
 * through variable, branch and flag lines into a shop. They also map each boot word to its scene
 * class, check that a typed value's placeholder is replaced once, and count the frames of a long
 * screen effect.
 */
package app.roms.battle;

import static app.roms.trade.TradeFixtures.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.roms.io.BinaryBuffer;
import app.roms.engine.event.trade.JobChangeScene;
import app.roms.engine.event.trade.QuestScene;
import app.roms.trade.Dialog;
import app.roms.trade.ItemReceiveScene;
import app.roms.trade.ShopScene;
import app.roms.trade.StorageScene;
import app.roms.trade.TradeScreen;
import app.roms.trade.TradeFixtures;
import app.roms.view.GameView;

/** A script in the tokenizer's format runs its message, choice, variable and flag lines and opens a shop. */
@RunWith(RobolectricTestRunner.class)
public class ScriptRunnerTest {
    /**
     * Fields are tab-separated, lines end in CRLF, and labels end in a colon. Choosing Second sets
     * var_a to 2, so the if jumps to L_SHOP and the flag and shop lines run, while First reaches
     * goto L_END.
     */
    private static final String SCRIPT = "evstart\t7\r\n"
            + "mes\tHello %name\r\n"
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
            + "func\tPermFlagOn\t1\t5\r\n"
            + "boot\tshop\t2\t0\t0\r\n"
            + "L_END:\r\n";

    @After
    public void tearDown() throws Exception {
        TradeFixtures.reset();
    }

    private static ScriptRunner start(String script) throws Exception {
        EventScript2[] scripts = new EventScript2[1];
        // The text is encoded with Java's SJIS charset before it is parsed into a single
        // EventScript2.
        byte[] bytes = script.getBytes("SJIS");
        assertEquals(1, EventScript2.parseScript(BinaryBuffer.wrapBytes(bytes, bytes.length), scripts));
        ScriptRunner runner = new ScriptRunner();
        runner.setScript(scripts[0]);
        return runner;
    }

    private static int state(ScriptRunner runner) throws Exception {
        return (Integer) TradeFixtures.get(runner, "state");
    }

    @Test
    public void theSecondChoiceSendsTheFlagThenRunsTheShopUntilItCloses() throws Exception {
        TradeFixtures.player(0, 100).name = "Ann";
        ScriptRunner runner = start(SCRIPT);
        ObjectFlags none = touch(false, false, false, 0, 0);

        // The message stops on next (state 2) until a tap, then the choice waits in state 4.
        assertEquals(0, runner.update(none));
        // %name has been replaced by the player name set above.
        assertEquals("Hello Ann", ((String[]) TradeFixtures.get(runner, "textLines"))[0]);
        assertEquals(0, runner.update(none));
        assertEquals(2, state(runner));
        runner.update(touch(true, false, false, 400, 240));
        runner.update(none);
        assertEquals(4, state(runner));

        // Hold then release over the second row: ld, if and func run in that frame; the flag is
        // sent and the runner waits (state 8) for the server's answer.
        int y = -1;
        // Probes the screen in 2-pixel steps for a y that hitChoiceList maps to row 1, the second
        // item, with x 400 and a y argument of 480 / 2 - 164 + 120 = 196.
        for (int probe = 0; probe < 480 && y < 0; probe += 2) {
            if (UiUtil.hitChoiceList(true, 400, probe, new String[] {"First", "Second", null, null, null, null}, 400, 480 / 2 - 164 + 120) == 1) {
                y = probe;
            }
        }
        assertTrue(y >= 0);
        runner.update(touch(false, true, false, 400, y));
        assertEquals(0, runner.update(touch(false, false, true, 400, y)));
        assertEquals(8, state(runner));
        // Only the func line's request has been sent, and boot waits behind it.
        assertArrayEquals(new Object[] {209924}, TradeFixtures.sent().toArray());

        // The answer lets boot open the shop, which the runner drives each frame: it asks for its list.
        runner.setFuncResult(50, 1);
        runner.update(none);
        assertEquals(9, state(runner));
        assertTrue(runner.getHandler() instanceof ShopScene);
        runner.update(none);
        // The shop's own update adds 210000 after the earlier flag request.
        assertArrayEquals(new Object[] {209924, 210000}, TradeFixtures.sent().toArray());

        // A failed list closes the shop with 1; the runner publishes it, drops the scene and ends.
        ((ShopScene) runner.getHandler()).setPhase(3);
        runner.update(none);
        assertNull(runner.getHandler());
        assertEquals(1, app.roms.game.GameScene.current.shopResult);
        // update returns 1 once the script has ended, after returning 0 on the frames checked
        // above.
        assertEquals(1, runner.update(none));
    }

    @Test
    public void bootOpensEachSubSceneByItsTypeWord() throws Exception {
        TradeFixtures.player(0, 100);
        String[] words = {"quest", "shop", "storage", "jobchange", "gimlet", "smith", "market"};
        Class<?>[] scenes = {QuestScene.class, ShopScene.class, StorageScene.class, JobChangeScene.class,
                ItemReceiveScene.class, Dialog.class, TradeScreen.class};
        for (int i = 0; i < words.length; i++) {
            // Each script is just evstart and one boot line, so the first update reaches boot.
            ScriptRunner runner = start("evstart\t1\r\nboot\t" + words[i] + "\t2\t0\t0\r\n");
            runner.update(touch(false, false, false, 0, 0));
            assertEquals(words[i], scenes[i], runner.getHandler().getClass());
            // getState gives the word's position plus one: market, the seventh word, gives 7.
            assertEquals(i + 1, runner.getState());
        }
    }

    @Test
    public void aTypedValueHoldingItsPlaceholderIsPutInOnce() throws Exception {
        TradeFixtures.player(0, 100);
        ScriptRunner runner = start("evstart\t1\r\nmes\tYou typed %s1\r\nnext\r\n");
        ((String[]) TradeFixtures.get(runner, "inputValues"))[0] = "50%s1";
        // On a thread of its own, as a search that finds the inserted value again never ends.
        Thread frame = new Thread(() -> runner.update(touch(false, false, false, 0, 0)));
        // The thread is a daemon so that one stuck in that search cannot keep the JVM alive, and
        // join waits at most 5 seconds before the text is checked.
        frame.setDaemon(true);
        frame.start();
        frame.join(5000);
        // The inserted value keeps its own %s1, which is not expanded a second time.
        assertEquals("You typed 50%s1", ((String[]) TradeFixtures.get(runner, "textLines"))[0]);
    }

    @Test
    public void aLongScreenEffectEndsAfterItsDuration() throws Exception {
        TradeFixtures.player(0, 100);
        ScriptRunner runner = start("evstart\t1\r\nvi\t0\teffect\t1\t20000\t0\r\nmes\tAfter\r\nnext\r\n");
        ObjectFlags none = touch(false, false, false, 0, 0);
        runner.update(none);
        // The vi effect line holds the runner in state 13 while the effect runs.
        assertEquals(13, state(runner));
        int frames = 0;
        // The loop stops at 1000 updates, so a stuck effect fails the test instead of looping
        // forever.
        while (state(runner) == 13 && frames < 1000) {
            runner.update(none);
            frames++;
        }
        // The count is one update per frame delay across the 20000 ms plus one to leave the state:
        // at 50 ms per frame that would be 401.
        assertEquals(20000 / (int) GameView.getFrameDelayMs() + 1, frames);
    }
}
