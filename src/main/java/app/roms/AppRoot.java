/*
 * The Android activity that hosts the game. onCreate stores the context and display metrics in
 * static fields, sets up a full-screen window with no title, and builds the renderer, view, game
 * state and game screen before starting a background service and reporting a conversion. Key and
 * touch events go to static GameView handlers, and MENU and BACK are consumed when the key event
 * is dispatched. Pausing or stopping finishes the activity, and onDestroy stops the engine and
 * then ends the process, which also discards every static field.
 */
package app.roms;

import app.model.GlRenderer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import app.roms.battle.UiUtil;
import app.roms.game.CharacterCreateScreen;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.view.GameScreen;
import app.roms.view.GameView;

import java.util.Date;

import jp.co.NorlaRa.CARAck;
import jp.co.cyberagent.camp.tracking.CampCvTracking;

public class AppRoot extends Activity
{
    /**
     * Assigned in onCreate and null until then, which is why openUrl and finishApp check it before
     * use.
     */
    private static Context appContext;
    private static float density;
    private static int densityDpi;
    private static float scaledDensity;
    private static int screenWidth;
    private static int screenHeight;
    private static float xDpi;
    private static float yDpi;
    public GameScreen gameEngine;
    private GameView controller;
    private static ActivityManager activityManager;
    private static ActivityManager.MemoryInfo memoryInfo= new ActivityManager.MemoryInfo();

    public static final Context getAppContext()
    {
        return AppRoot.appContext;
    }

    /**
     * Opens url in whichever activity handles ACTION_VIEW. It does nothing before onCreate, and
     * any exception from starting that activity, such as no handler being found, is swallowed.
     */
    public static final void openUrl(String url)
    {
        if (AppRoot.appContext != null)
        {
        	Uri ouri = Uri.parse(url);
            Intent oi = new Intent(Intent.ACTION_VIEW, ouri);
            try
            {
            	appContext.startActivity(oi);
            }
            catch (Exception e)
            {
  
            }
        }
    }

    /**
     * The cast holds because onCreate stores this activity as the context.
     */
    public static final void finishApp()
    {
        if(AppRoot.appContext != null)
        {
            ((Activity) AppRoot.appContext).finish();
        }

    }

    /**
     * Needs onCreate to have set activityManager first; it fills the shared memoryInfo instance in
     * place.
     */
    public static final void refreshMemoryInfo()
    {
        AppRoot.activityManager.getMemoryInfo(AppRoot.memoryInfo);
    }

    /**
     * MENU and BACK are reported as handled and are not passed on, so BACK does not take the
     * default path of closing the activity.
     */
    public boolean dispatchKeyEvent(KeyEvent keyEvent)
    {
        boolean flag;
        if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU || keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            flag = true;
        }
        else
        {
            flag = super.dispatchKeyEvent(keyEvent);
        }
        return flag;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GameScreen.reset();
        
        AppRoot.appContext = this;
        AppRoot.activityManager = (ActivityManager)(this.getSystemService(ACTIVITY_SERVICE));
        System.gc();
        refreshMemoryInfo();

        
        Window window = this.getWindow();
        window.setFormat(PixelFormat.TRANSLUCENT);
        
        
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // requestWindowFeature has to be called before any content view is set, so it runs here,
        // before the view is built.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        AppRoot.density = metrics.density;
        AppRoot.densityDpi = metrics.densityDpi;
        AppRoot.scaledDensity = metrics.scaledDensity;
        AppRoot.screenWidth = metrics.widthPixels;
        AppRoot.screenHeight = metrics.heightPixels;
        AppRoot.xDpi = metrics.xdpi;
        AppRoot.yDpi = metrics.ydpi;
        new Date().setTime(System.currentTimeMillis());
        System.gc();
        GameScene.player = new UiUtil();
        System.gc();
        

        GameView.sharedBuffers = new byte[][] {  { 48 }, { 114, 101, 108, 101, 97, 115, 101 }, { 103, 97, 109, 101, 49, 46, 114, 97, 103, 110, 97, 46, 106, 112, 95, 97, 110, 100, 114, 111, 105, 100 }, { 48 } };
        GlRenderer.ensureInstance();
        // The view must exist before the player is attached to it and before GameScreen is built,
        // because both of those calls take it as an argument.
        this.controller = new GameView(this);
        Game.init();
        GameScene.player.attach(this.controller);
        this.gameEngine = new GameScreen(this, this.controller);
        this.gameEngine.useIdleDelay();
        this.gameEngine.scheduleRedraw();
        /**
         *  	ACK 
         */
        
        Intent ackIntent = new Intent(this, CARAck.class);
        // The service parameters come from app resources, so they can be changed without touching
        // this code.
        ackIntent.putExtra("appkey", this.getResources().getText(R.string.ack_appkey));
        ackIntent.putExtra("cid", this.getResources().getText(R.string.ack_cid));
        ackIntent.putExtra("pid", this.getResources().getText(R.string.ack_pid));
        ackIntent.putExtra("nor", this.getResources().getInteger(R.integer.ack_nor));
        ackIntent.putExtra("mcwait", this.getResources().getBoolean(R.bool.ack_mcwait));
        startService(ackIntent);
        
        
        /**
            TRACKING
        */
        
        CampCvTracking.sendConversion(this, 20);
     
    }

    /**
     * A failure while stopping the engine is only logged, so super.onDestroy still runs;
     * System.exit then ends the whole process.
     */
    protected void onDestroy()
    {
        try
        {
            CharacterCreateScreen.resetState();
            this.gameEngine.pauseAndWait();
            this.gameEngine = null;
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
        super.onDestroy();
        System.exit(-1);
    }

    /**
     * The key is recorded only once the view exists, and it still goes on to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(controller != null)
        {
            GameView.setKeyDown(keyCode);
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	if(keyCode == KeyEvent.KEYCODE_MENU){
    		finish();
    	}
        if(controller != null)
        {
            GameView.clearKeyDown(keyCode);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Finishing here means the activity never resumes after being paused; a fresh launch runs
     * onCreate again.
     */
    public void onPause()
    {
        super.onPause();
        finish();
    }

    public void onStop()
    {
        super.onStop();
        finish();
    }

    /**
     * Touches are forwarded only once the view exists, and the default result is still returned.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        if(controller != null)
        {
            GameView.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
