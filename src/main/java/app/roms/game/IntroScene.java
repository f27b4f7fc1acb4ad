/*
 * Scene whose init builds a Graphics object and resets its step fields, while update and draw do
 * nothing.
 */
package app.roms.game;

import android.graphics.Canvas;

import app.roms.render.Graphics;
import app.roms.view.GameView;

public final class IntroScene extends FadeScreen {
    private int next_scene = 0;
    private int next_scene_counter = 0;
    private int next_scene_number = 0;
    private boolean button_activate = false;
    private boolean scene_activate = false;
    public static int counter = 0;
    private final int TG_INIT = 0;
    private final int TG_MAIN = 1;
    
    public IntroScene(){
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

    }

    @Override
    public final void draw(Canvas canvas) {
    }

    @Override
    public final int nextScene() {
        // Nothing in this class sets button_activate or scene_activate to true, so every call
        // returns 5001.
        if (button_activate) {
            next_scene = next_scene_counter;
            button_activate = false;
        }
        return scene_activate ? next_scene_number : 5001;
    }
}
