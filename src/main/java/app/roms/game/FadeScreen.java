/*
 * Base for every scene. Subclasses implement init, release, update, draw and nextScene, and all of
 * them share one static screen fade. startFade records direction, duration and start time,
 * updateFade turns elapsed time into fadeAlpha, and drawFade paints a full-screen rectangle at
 * that alpha. updateFade must therefore run before drawFade on each frame for the fade to move.
 */
package app.roms.game;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import app.roms.battle.ObjectFlags;
import app.roms.render.Graphics;
import app.roms.view.GameView;

public abstract class FadeScreen {
    /**
     * fadeAlpha keeps its last value when a fade ends. After a fade out, drawFade keeps covering
     * the screen until a fade in lowers it.
     */
    private static float fadeAlpha;
    private static int fadeColor;
    private static int fadeDirection;
    private static boolean fadeActive;
    private static int fadeDuration;
    private static long fadeStartTime;
    public Graphics graphics = null;
    private SurfaceHolder surfaceHolder = null;
    protected ObjectFlags input = new ObjectFlags();
    protected GameView display = null;
    // フェードイン（アルファ 1→0）
    private static final int TG_IN = 0;
    // フェードアウト（アルファ 0→1）
    private static final int TG_OUT = 1;

    public abstract void init(GameView view);

    public abstract void release();

    public abstract void update();

    public abstract void draw(Canvas canvas);

    public abstract int nextScene();

    /**
     * Alpha is scaled to 0–255 by truncation, so 0.5 gives 127. The RGB part comes from fadeColor,
     * which is black after startFade.
     */
    protected static void drawFade(Graphics graphics,int width,int height){
        // フェードアルファが0の時は処理しない
        if (0.0f >= fadeAlpha){
            return;
        }

        // 指定アルファ値を適応
        graphics.setColor( Graphics.argb( (fadeColor >> 16)&0xff, (fadeColor >> 8)&0xff, (fadeColor >> 0)&0xff, (int)(fadeAlpha * 255.0f)) );

        // 全画面フェード
        graphics.fillRect( 0,0,width,height );
    }

    /**
     * Only directions 0 (in) and 1 (out) start a fade. Any other value returns false and leaves
     * the current fade unchanged.
     */
    public static boolean startFade(int direction,int duration) {
        switch( direction ){
            case TG_IN:
            case TG_OUT:
                fadeDirection = direction;
                fadeColor = 0xFF000000;
                fadeDuration = duration;
                fadeActive = true;
                fadeStartTime = System.currentTimeMillis();
                return true;
            default:
                return false;
        }
    }

    public static boolean isFadeActive(){
        return fadeActive;
    }

    protected static void updateFade(){
        
        // フェードが開始されていない場合スキップ
        if( ! fadeActive ){
            return;
        }

        // 経過時間を計測
        int fadeTime = (int)(System.currentTimeMillis() - fadeStartTime);
        
        // アルファ値の計算
        float alpha = (fadeDuration > 0)?fadeTime / (float)fadeDuration : 1.0f;
        
        
        // A duration of zero or less skips the division and gives 1.0 at once. For a 500 ms fade
        // with 250 ms elapsed, the ratio is 0.5.
        if( 0.0f > alpha){
            alpha = 0.0f;
        }
        else if(1.0f < alpha){
            alpha = 1.0f;
        }
        
        // A fade in turns ratio 0.5 into fadeAlpha 0.5 going down, and a fade out uses the ratio
        // as it is. The fade stays active until elapsed time strictly exceeds the duration.
        if( fadeDirection == TG_IN ){
            fadeAlpha = 1.0f - alpha;
        }
        else if( fadeDirection == TG_OUT ){
            fadeAlpha = alpha;
        }
        
        // フェードが終了した？
        if( fadeDuration < fadeTime) {
            // フェード処理を終了
            fadeActive = false;
        }

    }
}
