/*
 * Describes one sound resource that is either loaded into a SoundPool shared by all instances,
 * with room for 8 simultaneous streams, or left for MusicPlayer to stream through a MediaPlayer.
 * play, setLooping, stop and unload act only on loaded effects and do nothing otherwise.
 * releasePool discards the shared pool for good, so after it any use of a loaded effect, creating
 * one included, throws NullPointerException.
 */
package app.roms.sound;

import android.content.Context;
import android.media.SoundPool;

import app.roms.AppRoot;

public final class SoundEffect
{
    private static SoundPool pool = new SoundPool(8, 3, 0);

    private final int resourceId;
    private final boolean loaded;
    private final int soundId;
    /**
     * Only the stream from the latest play is kept, so stop halts that one and not earlier
     * overlapping plays.
     */
    private int streamId;
    private boolean looping;

    private SoundEffect(Context context, int resourceId, boolean loaded)
    {
        this.resourceId = resourceId;
        this.loaded = loaded;
        // -1234 marks a sound that is not held in the pool
        this.soundId = loaded ? pool.load(context, resourceId, 1) : -1234;
    }

    public static SoundEffect create(int resourceId, boolean loaded)
    {
        return new SoundEffect(AppRoot.getAppContext(), resourceId, loaded);
    }

    public static void releasePool()
    {
        pool.release();
        pool = null;
    }

    public final void play(int volume)
    {
        if (this.loaded)
        {
            float level = volume / 100.0F;

            if (level < 0.0F)
            {
                level = 0.0F;
            }

            if (level > 1.0F)
            {
                level = 1.0F;
            }

            // A loop count of -1 repeats until stopped and 0 plays once; priority 1 and rate 1.0
            // leave the pitch unchanged.
            this.streamId = pool.play(this.soundId, level, level, 1, this.looping ? -1 : 0, 1.0F);
        }
    }

    public final void setLooping(boolean looping)
    {
        if (this.loaded)
        {
            this.looping = looping;
        }
    }

    public final void unload()
    {
        if (this.loaded)
        {
            pool.unload(this.soundId);
        }
    }

    public final int getResourceId()
    {
        return this.resourceId;
    }

    public final boolean isLoaded()
    {
        return this.loaded;
    }

    public final void stop()
    {
        if (this.loaded)
        {
            pool.stop(this.streamId);
        }
    }
}
