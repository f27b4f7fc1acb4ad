/*
 * Owns four MusicPlayer channels, all created in the constructor, and forwards each call to the
 * channel at the given index. Valid indexes are 0 to 3; others throw
 * ArrayIndexOutOfBoundsException, and after release every call throws NullPointerException because
 * the array is gone.
 */
package app.roms.sound;

public final class MusicPool
{
    private static final int POOL_SIZE = 4;
    private MusicPlayer[] players;

    public MusicPool()
    {
        this.allocate();
    }

    private void allocate()
    {
        this.releaseAll();
        this.players = new MusicPlayer[POOL_SIZE];

        for (int index = 0; index < POOL_SIZE; ++index)
        {
            this.players[index] = new MusicPlayer();
        }
    }

    private void releaseAll()
    {
        if (this.players != null)
        {
            for (int index = 0; index < POOL_SIZE; ++index)
            {
                this.players[index].release();
                this.players[index] = null;
            }

            this.players = null;
        }
    }

    public final void release()
    {
        this.releaseAll();
    }

    public final void pause(int index)
    {
        this.players[index].pause();
    }

    public final void setVolume(int index, int volume)
    {
        this.players[index].setVolume(volume);
    }

    public final void setSource(int index, SoundEffect source)
    {
        this.players[index].setSource(source);
    }

    /**
     * Looping is set before start so that a MediaPlayer created inside start picks it up.
     */
    public final void playLooped(int index, boolean looping)
    {
        this.players[index].setLooping(looping);
        this.players[index].start();
    }
}
