/*
 * Drives AppRoot under Robolectric without a GL thread. The constructor finds the GLSurfaceView's
 * renderer and the OverlayView in the root layout, runs the surface callbacks at 800x480 to match
 * screenshot, and runs one frame. Each later frame draws GL into the GL10 from StandInGL10.create,
 * draws the overlay into screenshot when drawing is on, and advances the main looper, so posted
 * work keeps pace with frames. Tests call tap, frames or surfaceChanged, then read the scene id
 * and fade screen from the activity's private controller.
 */
package app.roms;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.roms.game.FadeScreen;
import app.roms.view.OverlayView;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInGL10;

/** Starts AppRoot as RunProgram does, on the test thread: GL frames, overlay draws, looper ticks, taps. */
public final class StartFixture {
    public final AppRoot activity;
    private final GLSurfaceView.Renderer renderer;
    private final OverlayView overlay;
    private final GL10 gl = StandInGL10.create();
    /** What the overlay drew last. */
    public final Bitmap screenshot = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(screenshot);
    /** Off for the screens after a login: they draw with the UI sheet that the login downloads. */
    public boolean drawing = true;

    public StartFixture() {
        activity = Robolectric.buildActivity(AppRoot.class).setup().get();
        // The first child of the content view is the layout whose direct children are scanned.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        GLSurfaceView.Renderer found = null;
        OverlayView view = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof GLSurfaceView) {
                // GLSurfaceView keeps its renderer in the private mRenderer field, so it is read
                // by reflection and its callbacks are called on the test thread.
                found = ReflectionHelpers.getField(child, "mRenderer");
            } else if (child instanceof OverlayView) {
                view = (OverlayView) child;
            }
        }
        renderer = found;
        overlay = view;
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 800, 480);
        frame();
    }

    public void frame() {
        renderer.onDrawFrame(gl);
        if (drawing) {
            overlay.draw(canvas);
        }
        // Advancing the main looper 100 ms per frame lets delayed messages fire as frames pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public void surfaceChanged(int width, int height) {
        renderer.onSurfaceChanged(gl, width, height);
        frame();
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    public void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        frame();
        // The up event is stamped 50 ms after the down, and a frame follows each event, so the app
        // sees the press and the release in separate frames.
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frame();
    }

    public int scene() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "controller"), "currentSceneId");
    }

    public FadeScreen screen() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "controller"), "fadeScreen");
    }
}
