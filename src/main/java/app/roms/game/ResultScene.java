/*
 * update drives a small state machine in next_scene, and nextScene both applies the step queued by
 * update and reports the scene code. After the opening tap is released, a new touch queues
 * TG_WAIT_SCENE. The next nextScene call makes it current, the following update sets
 * next_scene_number to 10, and only the nextScene call after that returns 10. update and nextScene
 * must therefore alternate for the scene to leave.
 */
package app.roms.game;

import android.graphics.Canvas;

import app.roms.render.Graphics;
import app.roms.view.GameView;

/**
 * Scene 5000, the developer menu's server settings ("svrInit"): it shows the run mode and the
 * server environment, and a touch goes back to the developer menu.
 */
public final class ResultScene extends FadeScreen {
    private int next_scene = 0;
    private int next_scene_counter = 0;
    private int next_scene_number = 0;
    private boolean button_activate = false;
    private boolean scene_activate = false;
    private final int TG_INIT = 0;
    private final int TG_MAIN_WAIT_TOUCH = 1;
    private final int TG_WAIT_SELECT = 2;
    private final int TG_WAIT_SCENE = 3;
    
    public ResultScene(){
    }

    @Override
    public final void init(GameView view) {
        //すべての初期化処理はここで行う

        display = view;
        graphics = Graphics.create();
        graphics.setSpriteSet(GameView.getBackground().spriteSet);
        next_scene = TG_INIT;
        next_scene_counter = 0;
        next_scene_number = 0;
        button_activate = false;
        scene_activate = false;
    }

    @Override
    public final void release() {
        if (graphics != null) {
            graphics.release();
        }
    }

    @Override
    public final void update() {
        switch (next_scene) {
            case TG_INIT:
                // The tap that opened this scene is let go first.
                if (!GameView.isTouchHeld(0, 0)) {
                    next_scene = TG_MAIN_WAIT_TOUCH;
                }
                break;
            case TG_MAIN_WAIT_TOUCH:
                // The touch does not change next_scene directly. The step is handed over through
                // next_scene_counter and button_activate when nextScene runs.
                if (GameView.isTouchEdge(0, 0)) {
                    next_scene_counter = TG_WAIT_SCENE;
                    button_activate = true;
                }
                break;
            case TG_WAIT_SCENE:
                next_scene_number = 10;
                scene_activate = true;
                break;
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        // Same drawing order as the debug menu: the Graphics object goes to the canvas first, and
        // this frame's calls run under the GameView lock.
        graphics.draw(canvas);
        GameView.acquireLock();
        graphics.release();
        Graphics g = graphics;
        g.setColorRgb(0, 0, 255);
        g.fillRect(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
        g.setFontSize(1);
        g.setColorRgb(0xff, 0xff, 0xff);
        g.drawTextAligned("サーバー調整", GameView.getScreenWidth() / 2, 10, 2);
        g.setFontSize(0);
        // Run mode and environment come from the same Game tables and decodeString calls as in the
        // debug menu.
        g.drawTextAligned("run:" + GameView.decodeString(Game.runModes[Game.getVariant()]) + "   env:"
                + GameView.decodeString(Game.envNames[Game.getServerIndex()]), GameView.getScreenWidth() / 2, 200, 2);
        g.drawTextAligned("タッチで戻る", GameView.getScreenWidth() / 2, GameView.getScreenHeight() - 60, 2);
        GameView.releaseLock();
    }

    @Override
    public final int nextScene() {
        if (button_activate) {
            next_scene = next_scene_counter;
            button_activate = false;
        }
        // 5000 until a touch has set scene_activate; then the developer menu.
        return scene_activate ? next_scene_number : 5000;
    }
}
