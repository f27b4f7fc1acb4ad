/*
 * Plays one SoundEffect on one channel, through the shared SoundPool when the effect is loaded and
 * otherwise through a MediaPlayer made from the effect's resource. setSource must come first:
 * until it has run, start, pause and setLooping do nothing and setVolume only stores its value.
 * Volume, from 0 to 100, and the looping flag are kept in fields so they are applied to any
 * MediaPlayer made later. Pausing a streamed effect stores its playback position and releases the
 * MediaPlayer; the next start builds a new one and seeks back to that position.
 */
package app.roms.sound;

import android.media.MediaPlayer;

import app.roms.AppRoot;

final class MusicPlayer
{
    private MediaPlayer player;
    private SoundEffect effect;
    private boolean prepared;
    private int state;
    private int position;
    private int volume;
    private boolean looping;

    public MusicPlayer()
    {
        this.resetState();
        this.releasePlayer(this.player);
        this.player = null;
        this.effect = null;
        this.prepared = false;
        this.state = 3;
        this.volume = 100;
        this.position = 0;
    }

    private void releasePlayer(MediaPlayer player)
    {
        if (this.player != null)
        {
            player.stop();
            player.release();
        }
    }

    /**
     * Maps 0 to 100 onto the 0 to 1 range MediaPlayer uses and clamps outside it: 50 gives 0.5,
     * 150 gives 1.0, -20 gives 0.0.
     */
    private static void applyVolume(MediaPlayer player, int volume)
    {
        if (player != null)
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

            player.setVolume(level, level);
        }
    }

    private void resetState()
    {
        this.releasePlayer(this.player);
        this.player = null;
        this.effect = null;
    }

    public final void release()
    {
        this.resetState();
    }

    /**
     * Before setSource the value is only stored; it is applied when setSource or start creates a
     * MediaPlayer.
     */
    public final void setVolume(int volume)
    {
        this.volume = volume;

        if (this.prepared)
        {
            MusicPlayer.applyVolume(this.player, volume);
        }
    }

    /**
     * Any earlier MediaPlayer is released first so each channel holds at most one. A loaded effect
     * gets no MediaPlayer, since SoundEffect plays it itself.
     */
    public final void setSource(SoundEffect effect)
    {
        if (effect != null)
        {
            this.effect = effect;
            this.releasePlayer(this.player);
            this.player = null;

            if (!this.effect.isLoaded())
            {
                // MediaPlayer.create returns null when the resource cannot be prepared, which is
                // why later calls test player for null.
                this.player = MediaPlayer.create(AppRoot.getAppContext(), effect.getResourceId());
                MusicPlayer.applyVolume(this.player, this.volume);
            }
        }

        this.prepared = true;
        this.state = 3;
    }

    /**
     * For a loaded effect the flag takes hold only at its next play call; a MediaPlayer applies it
     * at once.
     */
    public final void setLooping(boolean looping)
    {
        this.looping = looping;

        if (this.prepared && this.effect != null)
        {
            if (this.effect.isLoaded())
            {
                this.effect.setLooping(looping);
            }
            else if (this.player != null)
            {
                this.player.setLooping(looping);
            }
        }
    }

    public final void start()
    {
        if (this.prepared)
        {
            this.state = 1;

            if (this.effect != null)
            {
                if (this.effect.isLoaded())
                {
                    // A loaded effect is started and left to the pool, so state is set straight
                    // back to the value pause uses.
                    this.effect.play(this.volume);
                    this.state = 3;
                }
                else
                {
                    if (this.player == null)
                    {
                        // pause released the stream: it is made again and goes on where it stopped
                        this.player = MediaPlayer.create(AppRoot.getAppContext(), this.effect.getResourceId());
                        MusicPlayer.applyVolume(this.player, this.volume);

                        if (this.player != null)
                        {
                            this.player.setLooping(this.looping);
                            this.player.seekTo(this.position);
                        }
                    }

                    if (this.player != null)
                    {
                        this.player.start();
                    }
                }
            }
        }
    }

    public final void pause()
    {
        if (this.prepared)
        {
            this.state = 3;

            if (this.effect != null)
            {
                if (this.effect.isLoaded())
                {
                    this.effect.stop();
                }
                else if (this.player != null)
                {
                    // The position has to be read before release, because a released player can no
                    // longer report it.
                    this.position = this.player.getCurrentPosition();
                    this.releasePlayer(this.player);
                    this.player = null;
                }
            }
        }
    }
}
