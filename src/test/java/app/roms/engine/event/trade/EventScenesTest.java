package app.roms.engine.event.trade;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.roms.battle.ObjectFlags;
import app.roms.battle.SyncWorker;
import app.roms.battle.Unit2;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.view.GameView;

/** Draft: the quest and job change scenes on their script arguments and the two menu buttons. */
@RunWith(RobolectricTestRunner.class)
public class EventScenesTest {
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A release on the left (0) or right (1) menu button of an 800x480 screen. */
    private static ObjectFlags button(int index) {
        ObjectFlags input = new ObjectFlags();
        input.active = true;
        input.priority = index == 0 ? 10 : 790;
        input.zOrder = 480 - Game.getViewOffset() - 10;
        return input;
    }

    @Before
    public void setUp() throws Exception {
        setStatic(GameView.class, "screenWidth", 800);
        setStatic(GameView.class, "screenHeight", 480);
        Game.state = new GameState();
    }

    @Test
    public void questWaitsThenTheRightButtonTakesItAndTheLeftDeclines() {
        GameScene.game = new SyncWorker();
        QuestScene quest = new QuestScene(new String[] {"12", "3"});
        assertEquals(0, quest.update(new ObjectFlags()));
        assertEquals(1, quest.update(button(1)));
        assertEquals(2, new QuestScene(new String[] {"12", "3"}).update(button(0)));
    }

    @Test
    public void jobChangeSetsTheJobOnlyWhenConfirmed() {
        GameScene.resetState();
        SyncWorker.clientId = 1;
        Unit2 player = (Unit2) GameScene.createObject(1, 1);
        player.setKind(1);
        JobChangeScene declined = new JobChangeScene(new String[] {"7"});
        assertEquals(2, declined.update(button(0)));
        assertEquals(1, player.getKind());

        JobChangeScene change = new JobChangeScene(new String[] {"7"});
        assertEquals(0, change.update(button(1)));
        assertEquals(7, player.getKind());
        // The result stays on screen until a tap anywhere.
        assertEquals(0, change.update(new ObjectFlags()));
        ObjectFlags tap = new ObjectFlags();
        tap.active = true;
        tap.priority = 400;
        tap.zOrder = 240;
        assertEquals(1, change.update(tap));
    }

    @Test
    public void jobChangeWithoutAPlayerEndsAtOnce() {
        SyncWorker.clientId = 99;
        assertEquals(2, new JobChangeScene(new String[] {"7"}).update(button(1)));
    }
}
