/*
 * Checks MusicPool against Robolectric's ShadowMediaPlayer. setUp registers a 60-second track,
 * records each MediaPlayer the shadow creates, starts channel 0 looping and advances the looper
 * 1.5 seconds. A pause followed by playLooped must resume in a new player at the paused position,
 * and loading a pooled effect into the channel must release the streaming player.
 */
package app.roms.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import app.roms.AppRoot;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** A channel streams a track as Game.playBgm and GameMap's pause and resume drive it. */
@RunWith(RobolectricTestRunner.class)
public class MusicPoolTest {
    private static final int TRACK = 0x7f0b0001;
    private final List<MediaPlayer> made = new ArrayList<>();
    private MusicPool pool;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // No activity is started here, so the static AppRoot.appContext is set directly for the
        // sound classes.
        ReflectionHelpers.setStaticField(AppRoot.class, "appContext", app);
        // Without media info for this URI the shadow player cannot prepare the resource; 60000 is
        // its duration in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + TRACK),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        pool = new MusicPool();
        pool.setSource(0, SoundEffect.create(TRACK, false));
        pool.playLooped(0, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void aPausedTrackGoesOnWhereItStopped() {
        pool.pause(0);
        pool.playLooped(0, true);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer resumed = made.get(made.size() - 1);
        assertEquals(2, made.size());
        assertTrue(resumed.isPlaying());
        assertTrue(resumed.isLooping());
        // The new player starts at the 1500 ms reached in setUp.
        assertEquals(1500, resumed.getCurrentPosition());
    }

    @Test
    public void aPooledEffectStopsTheStreamBeforeIt() {
        pool.setSource(0, SoundEffect.create(TRACK + 1, true));
        // END is the shadow's state for a released player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made.get(0)).getState());
    }
}
