package app.roms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.roms.game.CharacterCreateScreen;
import app.roms.game.Game;
import app.roms.view.OverlayView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInGL10;
import standin.StandInTracker;

/**
 * Starts the program under Robolectric and does the host's part only (not a test, no game logic):
 * an 800x480 landscape screen, the GL thread played with the real GameRenderer and the stand-in
 * GL10, the main looper's GameScreen ticks, the real OverlayView drawn into a PNG after each step.
 *
 * <pre>
 * mvn -B test -Dtest=RunProgram \
 *     -Drun.steps="wait:2000 tap:625,155 wait:3000" [-Drun.referrer=camp_I4C_SBR_I4U] [-Drun.out=target/run]
 *     [-Drun.switches=accountSelect,developMode=false]
 * </pre>
 * Steps: wait:MS (frames for MS ms, one per 100 ms tick), tap:X,Y, down:X,Y, move:X,Y, up:X,Y,
 * key:NAME, keydown:NAME, keyup:NAME (NAME as in KeyEvent without KEYCODE_, or a number),
 * referrer:TEXT (an INSTALL_REFERRER broadcast). run.referrer is delivered before the start, as the
 * store does at install; the conversion that AppRoot.onCreate sends then reaches the stand-in tracker
 * (standin.StandInTracker on localhost), to which the launcher always points camp.cv.url.
 * run.switches sets Game's build switches (NAME or NAME=false) before the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class RunProgram {
    /**
     * One tick is both the looper time and the real time a frame takes; wait:MS runs MS / 100
     * frames rounded up, e.g. wait:250 gives 3.
     */
    private static final int TICK_MS = 100;

    private AppRoot activity;
    private GLSurfaceView.Renderer renderer;
    private OverlayView overlay;
    private final GL10 gl = StandInGL10.create();
    /**
     * One fixed thread, so every renderer call runs on the same thread and never on the main one.
     */
    private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));
    private Bitmap screen;
    private File outDir;
    private long downTime;

    @Test
    public void run() throws Exception {
        StandInTracker tracker = new StandInTracker(0);
        // Set before the activity is built, since the conversion that AppRoot.onCreate sends reads
        // this address.
        System.setProperty("camp.cv.url", tracker.cvUrl());
        outDir = new File(System.getProperty("run.out", "target/run"));
        outDir.mkdirs();
        String referrer = System.getProperty("run.referrer");
        if (referrer != null && referrer.length() > 0) {
            // Delivered before the activity starts, as at install.
            deliverReferrer(referrer);
        }
        // "NAME" sets true; "NAME=VALUE" sets false unless the value is "true" in any case. An
        // empty property yields one empty name, which is skipped.
        for (String name : System.getProperty("run.switches", "").split(",")) {
            if (name.length() > 0) {
                String[] pair = name.split("=");
                ReflectionHelpers.setStaticField(Game.class, pair[0], pair.length < 2 || Boolean.parseBoolean(pair[1]));
            }
        }
        activity = Robolectric.buildActivity(AppRoot.class).setup().get();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The content view's first child holds both views; without either one, the first frame
        // fails on a null field.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof GLSurfaceView) {
                // The renderer is taken from GLSurfaceView's private field so that this class can
                // call it on its own GL thread.
                renderer = ReflectionHelpers.getField(child, "mRenderer");
            } else if (child instanceof OverlayView) {
                overlay = (OverlayView) child;
            }
        }
        // The surface is created and sized once, at the display size, before the first frame.
        onGlThread(() -> {
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, width, height);
        });
        System.out.println("[run] screen " + width + "x" + height);
        frame();
        // The start is reported as step 0, so step-000.png shows the screen before any input.
        report(0, "start");
        // Steps are split on whitespace; with no property, one second of frames runs.
        String[] steps = System.getProperty("run.steps", "wait:1000").trim().split("\\s+");
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].length() > 0) {
                step(steps[i]);
                report(i + 1, steps[i]);
            }
        }
        glThread.shutdownNow();
        tracker.stop();
    }

    /**
     * Every input step ends with a frame so its effect is in that step's PNG; referrer draws none.
     * An unknown verb throws and ends the run.
     */
    private void step(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "wait":
                // wait:0 and negative waits run no frames.
                for (long ms = Long.parseLong(arg); ms > 0; ms -= TICK_MS) {
                    frame();
                }
                break;
            case "tap":
                touch(MotionEvent.ACTION_DOWN, arg);
                frame();
                touch(MotionEvent.ACTION_UP, arg);
                frame();
                break;
            case "down":
                touch(MotionEvent.ACTION_DOWN, arg);
                frame();
                break;
            case "move":
                touch(MotionEvent.ACTION_MOVE, arg);
                frame();
                break;
            case "up":
                touch(MotionEvent.ACTION_UP, arg);
                frame();
                break;
            case "key":
                key(KeyEvent.ACTION_DOWN, arg);
                frame();
                key(KeyEvent.ACTION_UP, arg);
                frame();
                break;
            case "keydown":
                key(KeyEvent.ACTION_DOWN, arg);
                frame();
                break;
            case "keyup":
                key(KeyEvent.ACTION_UP, arg);
                frame();
                break;
            case "referrer":
                deliverReferrer(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /**
     * One 100 ms tick: a GL frame, the overlay drawn, then the main looper runs for the tick. The
     * game times itself with System.currentTimeMillis, so the tick also lasts 100 ms of real time.
     */
    private void frame() throws Exception {
        long start = System.currentTimeMillis();
        // Waiting on the result keeps the GL frame done before the overlay draws. The time limit
        // makes a frame that hangs fail the run instead of blocking it.
        onGlThread(() -> renderer.onDrawFrame(gl));
        // Cleared each frame so areas the overlay leaves alone do not keep the last frame.
        screen.eraseColor(Color.BLACK);
        overlay.draw(new Canvas(screen));
        // With a paused looper, main-thread work runs only here, and the looper clock moves 100
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        // The rest of the tick is slept so real time keeps pace; a tick that overran is not made
        // up.
        long left = TICK_MS - (System.currentTimeMillis() - start);
        if (left > 0) {
            Thread.sleep(left);
        }
    }

    private void onGlThread(Runnable work) throws Exception {
        glThread.submit(work).get(120, TimeUnit.SECONDS);
    }

    private void touch(int action, String xy) {
        String[] p = xy.split(",");
        long now = SystemClock.uptimeMillis();
        // The time of the last DOWN is kept so later MOVE and UP events belong to the same
        // gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, Float.parseFloat(p[0]), Float.parseFloat(p[1]), 0);
        activity.onTouchEvent(event);
        // The event goes back to the pool once delivered.
        event.recycle();
    }

    private void key(int action, String name) {
        // All-digit names are raw key codes; an unknown name gives KEYCODE_UNKNOWN, 0.
        int code = name.matches("\\d+") ? Integer.parseInt(name) : KeyEvent.keyCodeFromString("KEYCODE_" + name);
        KeyEvent event = new KeyEvent(action, code);
        if (action == KeyEvent.ACTION_DOWN) {
            // The activity's handlers are called directly, not through dispatchKeyEvent.
            activity.onKeyDown(code, event);
        } else {
            activity.onKeyUp(code, event);
        }
    }

    /**
     * Delivers INSTALL_REFERRER as the store does: to each receiver that the manifest declares for
     * it (CampTrackingReceiver), made and called on the main thread as the system does.
     */
    private void deliverReferrer(String referrer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // The package limits the query to this app's receivers.
        intent.setPackage(app.getPackageName());
        intent.putExtra("referrer", referrer);
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // A new receiver is built for each delivery through its no-argument constructor, as
            // the system does.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
            System.out.println("[run] INSTALL_REFERRER " + referrer + " delivered to " + info.activityInfo.name);
        }
    }

    private void report(int index, String step) throws Exception {
        // Three-digit numbers keep the files in step order, e.g. step-007.png; past 999 they get
        // four digits.
        File png = new File(outDir, String.format("step-%03d.png", index));
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // These private fields are read by reflection, so renaming controller, currentSceneId,
        // fadeScreen or state breaks this report.
        Object controller = ReflectionHelpers.getField(activity, "controller");
        int scene = ReflectionHelpers.getField(controller, "currentSceneId");
        // This local hides the bitmap field; the PNG has already been written above.
        Object screen = ReflectionHelpers.getField(controller, "fadeScreen");
        System.out.println("[run] step " + index + " " + step + ": scene " + scene
                + (screen instanceof CharacterCreateScreen ? " state " + ReflectionHelpers.getField(screen, "state") : "")
                + (activity.isFinishing() ? " (activity finished)" : "") + " -> " + png.getPath());
    }
}
