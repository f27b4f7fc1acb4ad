/*
 * Holds one image as a width, a height, a Palette built from an int array and offset, and its own
 * copy of the pixel bytes (one byte per pixel). Instances come only from create, which runs the
 * copying constructor.
 */
package app.image;

public final class Frame implements Picture
{
    private int        width;
    private int        height;
    private Palette    matrix;
    private byte[]          pixels;
    
    private Frame( int width, int height, int[] mValues, int mOffset, byte[] pixels )
    {
        this.width = width;
        this.height = height;
        matrix = new Palette( mValues, mOffset );
        // Exactly width * height bytes are copied, so later changes to the caller's array do not
        // reach this frame; a source shorter than that makes arraycopy throw.
        this.pixels = new byte[width * height];
        System.arraycopy( pixels, 0, this.pixels, 0, width * height );
    }
    
    public static Frame create( int width, int height, int[] mValues, int mOffset, byte[] pixels )
    {
        return new Frame( width, height, mValues, mOffset, pixels );
    }
    
    @Override
    public final int getWidth()
    {
        return width;
    }
    
    @Override
    public final int getHeight()
    {
        return height;
    }
    
    @Override
    public final int getOffsetX()
    {
        return 1;
    }
    
    public final Palette getMatrix()
    {
        return matrix;
    }
    
    /**
     * This returns the internal array itself, so writes through it change the frame's pixels.
     */
    public final byte[] getPixels()
    {
        return pixels;
    }
}
