/*
 * Runs the game's own renderer and overlay frames under Robolectric to enter scene 10000 from a
 * hand-built session. In that scene the player walks round a wall, marker spawns are checked, a
 * monster is attacked, and the scene is left when the sync stops. start finds the GLSurfaceView's
 * renderer and the OverlayView in the activity layout. frame draws one frame of each and advances
 * the main looper, and touch sends a MotionEvent to the activity and then draws a frame. The game
 * state used lives in static fields of GameScene, Game and SyncWorker, which prepareSession fills
 * before the change to scene 10000.
 */
package app.roms.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import app.roms.AppRoot;
import app.roms.battle.BattleUnit;
import app.roms.battle.GameMap;
import app.roms.battle.ItemData;
import app.roms.battle.OrbitCamera;
import app.roms.battle.PathFinder;
import app.roms.battle.SpriteData;
import app.roms.battle.UiUtil;
import app.roms.battle.SyncWorker;
import app.roms.battle.Unit2;
import app.roms.battle.Walker;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.roms.view.OverlayView;
import standin.StandInGL10;

/** Scene 10000 entered from a prepared session in place of the login, run by the program's own frames. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldTest {
    private AppRoot activity;
    private GLSurfaceView.Renderer renderer;
    private OverlayView overlay;
    private final GL10 gl = StandInGL10.create();
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));

    private void start() {
        activity = Robolectric.buildActivity(AppRoot.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof GLSurfaceView) {
                // GLSurfaceView has no public getter for its renderer, so the private mRenderer
                // field is read.
                renderer = ReflectionHelpers.getField(child, "mRenderer");
            } else if (child instanceof OverlayView) {
                overlay = (OverlayView) child;
            }
        }
        // Surface creation and the change to 800 by 480 come first, so frames draw at the size the
        // touch coordinates below assume.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 800, 480);
        frame();
    }

    private void frame() {
        renderer.onDrawFrame(gl);
        overlay.draw(canvas);
        // Idling the main looper for 100 ms runs what was posted to it during the frame and moves
        // Robolectric's clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same moment, and the last argument is metaState 0.
        activity.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        frame();
    }

    private Object controller() {
        return ReflectionHelpers.getField(activity, "controller");
    }

    private int scene() {
        return ReflectionHelpers.getField(controller(), "currentSceneId");
    }

    /** The session the entry reply leaves: map 7 of 24 by 24 cells with a wall at x = 5, y 0..8; start cell (8, 2). */
    private void prepareSession() {
        GameScene.game = new SyncWorker();
        GameScene.game.setOption(7);
        SyncWorker.clientId = 31;
        GameMap map = new GameMap();
        map.width = 24;
        map.height = 24;
        // There are 576 = 24 × 24 cells, indexed y × 24 + x, so the loop marks x = 5 on rows 0 to
        // 8, which makes nine wall cells.
        byte[] cells = new byte[576];
        for (int y = 0; y <= 8; y++) {
            cells[y * 24 + 5] = 1;
        }
        ReflectionHelpers.setField(map, "blockMask", cells);
        ReflectionHelpers.setField(map, "passableMask", new byte[576]);
        GameScene.map = map;
        GameScene.pendingMapId = 7;
        GameScene.pendingMapX = 8;
        GameScene.pendingMapY = 2;
        // The pending map id and start cell are in force once the scene is entered, as the asserts
        // after the two frames below show.
        GameScene.mapChangeRequested = true;
    }

    @Test
    public void enterWalkAttackAMonsterAndLeave() throws Exception {
        start();
        prepareSession();
        ReflectionHelpers.callInstanceMethod(controller(), "changeScene",
                ReflectionHelpers.ClassParameter.from(int.class, 10000));
        frame();
        frame();
        assertEquals(10000, scene());
        assertEquals(7, GameScene.map.mapId);
        Unit2 player = SyncWorker.currentSlotRecord();
        assertEquals(8, player.getTileX());
        assertEquals(2, player.getTileY());
        // What the sync reports of the character.
        player.setMaxHealth(120);
        player.setHealth(120);

        // A touch on cell (2, 2), beyond the wall: the player walks round it along PathFinder's path.
        SpriteData path = new SpriteData();
        assertTrue(PathFinder.findPath(GameScene.map, new SpriteData[] { path }, 8, 2, 2, 2));
        List<String> expected = new ArrayList<String>();
        int x = 8;
        int y = 2;
        // path.mapX is used as the step count and each entry of path.cells as an index into dirDx
        // and dirDy; summing them from (8, 2) gives the cells the walk should pass.
        for (int i = 0; i < path.mapX; i++) {
            x += PathFinder.dirDx[path.cells[i]];
            y += PathFinder.dirDy[path.cells[i]];
            expected.add(x + "," + y);
        }
        Vector3 screen = new Vector3();
        Object scene = ReflectionHelpers.getField(controller(), "fadeScreen");
        OrbitCamera camera = ReflectionHelpers.getField(scene, "camera");
        UiUtil.projectPoint((MatrixStack) ReflectionHelpers.getField(scene, "viewMatrix"), camera.getFov(), 400, 240,
                new Vector3(2 * 5.0F + 2.5F, 0.0F, 2 * 5.0F + 2.5F), screen);
        assertTrue(screen.x >= 0 && screen.x < 800 && screen.y >= 0 && screen.y < 480);
        touch(MotionEvent.ACTION_DOWN, (int) screen.x, (int) screen.y);
        touch(MotionEvent.ACTION_UP, (int) screen.x, (int) screen.y);
        List<String> walked = new ArrayList<String>();
        for (int i = 0; i < 300 && !(player.getTileX() == 2 && player.getTileY() == 2); i++) {
            frame();
            String cell = player.getTileX() + "," + player.getTileY();
            // The start cell and repeats of the last cell are skipped, so each step is listed once
            // and the list can equal expected; the loop stops at (2, 2) or after 300 frames.
            if (!cell.equals("8,2") && (walked.isEmpty() || !walked.get(walked.size() - 1).equals(cell))) {
                walked.add(cell);
            }
        }
        assertEquals(expected, walked);

        // On map 8478722 each second of the map's clock places markers, only on open cells within 10 of the player.
        GameScene.map.mapId = 8478722;
        // A seeded generator makes the marker positions the same on every run.
        Game.random = new Random(5);
        Walker[] effects = ReflectionHelpers.getField(GameScene.map, "effects");
        int markers = 0;
        for (int i = 0; i < 20; i++) {
            // Setting lastSpawnSecond to -1 before each frame lets every one of the 20 frames
            // count as a new second.
            GameScene.map.lastSpawnSecond = -1;
            frame();
            for (Walker effect : effects) {
                if (effect != null && (int) ReflectionHelpers.getField(effect, "entityId") == 15201) {
                    Vector3 at = ReflectionHelpers.getField(effect, "position");
                    // Dividing the world position by the cell size of 5 gives the cell, which must
                    // lie within 10 of (2, 2) on both axes, inside the map and not blocked.
                    int cellX = (int) (at.x / 5.0F);
                    int cellY = (int) (at.z / 5.0F);
                    assertTrue(cellX + "," + cellY, Math.abs(cellX - 2) <= 10 && Math.abs(cellY - 2) <= 10
                            && GameScene.map.isInsideMap(cellX, cellY) && !GameScene.map.isBlocked(cellX, cellY, 6));
                    markers++;
                }
            }
        }
        assertTrue(markers > 0);
        GameScene.map.mapId = 7;

        // A monster of type 1002 next to the player, made as GameScene.createObject makes one (no code in the tree makes
        // monsters from sync data): touched, it is attacked.
        ItemData data = new ItemData();
        data.id = 1002;
        data.level = 1;
        GameScene.map.unitSlots[0] = data;
        GameScene.map.unitCount = 1;
        // reserveObject is asserted to succeed for kind 2 and id 5 before the same pair is passed
        // to createObject.
        assertTrue(GameScene.reserveObject(2, 5));
        BattleUnit monster = (BattleUnit) GameScene.createObject(2, 5);
        monster.typeId = 1002;
        monster.setActive(true);
        // Cell (3, 3) is diagonally next to (2, 2), where the walk ended.
        monster.setCell(3, 3);
        monster.refreshPosition();
        monster.setMaxHealth(50);
        monster.setHealth(50);
        GameScene.map.addEntity(monster);
        frame();
        UiUtil.projectPoint((MatrixStack) ReflectionHelpers.getField(scene, "viewMatrix"), camera.getFov(), 400, 240,
                new Vector3(3 * 5.0F + 2.5F, 0.0F, 3 * 5.0F + 2.5F), screen);
        touch(MotionEvent.ACTION_DOWN, (int) screen.x, (int) screen.y);
        touch(MotionEvent.ACTION_UP, (int) screen.x, (int) screen.y);
        // The attack can take several frames, so the loop waits up to 100 frames for the health to
        // drop below 50.
        for (int i = 0; i < 100 && monster.getHealth() == 50; i++) {
            frame();
        }
        assertTrue(monster.getHealth() < 50);

        // Once syncStopped is set, the scene changes to 20000 within two frames.
        GameScene.syncStopped = true;
        frame();
        frame();
        assertEquals(20000, scene());
    }
}
