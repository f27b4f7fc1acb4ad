/*
 * Loads a texture from a byte array through the scene's painter, records its size and later
 * destroys it on request. Construction happens only through load, and the whole load runs between
 * begin and end on the scene's buffer factory. Static counters shared by all sprites track created
 * and live sprites and their pixels, and release undoes the live tallies that the constructor
 * added. activate and deactivate switch the loaded texture's state between 1 and 0.
 */
package app.roms.render;

import app.io.reader.MemoryStreamReader;
import app.model.BufferFactory;
import app.model.GlRenderer;
import app.model.Painter;
import app.model.Texture;
import app.roms.game.Game;
import app.roms.io.BinaryBuffer;
import app.roms.view.GameView;

public final class Sprite
{
    /**
     * Pixels of every sprite loaded so far; only the constructor changes it, and release leaves it
     * as it is.
     */
    private static int totalPixels;
    /**
     * Pixels of sprites loaded and not yet released; release subtracts what the constructor added
     * here.
     */
    private static int cumulativePixels;
    private static int createdCount;
    private static int liveCount;

    private int offset = 0;
    private boolean flag = false;

    public Texture image = null;
    public int width = 0;
    public int height = 0;

    /**
     * The color key from flags is set on the sprite renderer before the texture is decoded. Any
     * exception inside the try, including the one thrown for null data, is caught and end is still
     * called. A failure before the texture is stored leaves image null, width and height 0 and the
     * counters unchanged.
     */
    private Sprite(byte[] data, int flags)
    {
        GlRenderer scene = GameView.getScene();
        BufferFactory acquireResult = scene.getContext();
        Painter glResources = scene.getGlResources();
        if (Game.gcEnabled)
        {
            System.gc();
        }
        acquireResult.begin();
        if (Game.gcEnabled)
        {
            System.gc();
        }
        try
        {
            GameView.spriteRenderer.enableColorKey();
            GameView.spriteRenderer.setColorKey(flags);
            if (Game.gcEnabled)
            {
                System.gc();
            }
            if (data == null)
            {
                throw new NullPointerException();
            }
            MemoryStreamReader reader = MemoryStreamReader.wrap(data);
            Texture texture = glResources.loadTexture(reader);
            // The reader is released once the texture is built, before any counter is touched.
            reader.release();
            image = texture;
            if (Game.gcEnabled)
            {
                System.gc();
            }
            // Example: a 64 by 32 texture adds 2048 to both pixel tallies and 1 to both sprite
            // counts.
            int pixels = image.getWidth() * image.getHeight();
            cumulativePixels = cumulativePixels + pixels;
            totalPixels = pixels + totalPixels;
            liveCount++;
            createdCount++;
            width = image.getWidth();
            height = image.getHeight();
        }
        catch (Exception ex)
        {
        }
        acquireResult.end();
    }

    public static Sprite load(BinaryBuffer data, int flags)
    {
        return new Sprite(data.getData(), flags);
    }

    /**
     * Does nothing when image is already null, so a second call leaves the counters where they
     * are.
     */
    public final void release()
    {
        if (image != null)
        {
            BufferFactory acquireResult = GameView.getScene().getContext();
            acquireResult.begin();
            // The size is read before destroy because it comes from the texture itself.
            int pixels = image.getWidth() * image.getHeight();
            cumulativePixels = cumulativePixels - pixels;
            liveCount--;
            Painter.destroy(image);
            image = null;
            acquireResult.end();
        }
    }

    /**
     * Needs a loaded image; after release or a failed load, image is null and this throws
     * NullPointerException.
     */
    public final void activate()
    {
        image.setState(1);
    }

    public final void deactivate()
    {
        image.setState(0);
    }
}
