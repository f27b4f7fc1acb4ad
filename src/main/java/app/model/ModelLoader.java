/*
 * Decodes a BMP stream into a Track, rejecting images wider or taller than maxSize. The decoded
 * picture becomes an ARGB track or a palette-indexed track, depending on its getOffsetX value. An
 * optional colour key, set through setColorKey and enableColorKey before load, marks one colour
 * transparent.
 */
package app.model;

import app.image.BmpDecoder;
import app.image.Frame;
import app.image.Palette;
import app.image.Picture;
import app.image.TiledPicture;
import app.io.reader.StreamReader;

public final class ModelLoader implements ModelSource {
    
    private ModelLoader() { return; }
    
    public static ModelLoader create() { return new ModelLoader(); }
    
    @Override
    public final Track load( StreamReader in ) {
        Picture pic = null;
        
        int width = 0, height = 0;
        
        try {
            final BmpDecoder decoder = new BmpDecoder( in );
            pic = decoder.decode();
            decoder.clear();
            
            width = pic.getWidth();
            height = pic.getHeight();
            
            // Any failure inside this try, including decoder errors and these size checks, is
            // rethrown as a bare UnsupportedOperationException, so the cause is lost. For example,
            // a 1025x10 image fails here when maxSize is 1024.
            if( width > this.maxSize )
                throw new UnsupportedOperationException();
            if( height > this.maxSize )
                throw new UnsupportedOperationException();
        } catch( Exception e ) {
            throw new UnsupportedOperationException();
        }
        
        Track bmp = null;
        
        // getOffsetX acts as a type tag: 0 is cast to TiledPicture and 1 to Frame, and any other
        // value is rejected.
        if( 0 == pic.getOffsetX() ) {
            final TiledPicture image = (TiledPicture)pic;
            
            if( this.colorKeyEnabled )
                image.setTransparentColor( this.colorKey );
            
            final int pixels[] = image.toPixels( width, height );
            bmp = Track.createRgba( width, height );
            bmp.setArgbPixels( pixels, width, height );
            
        } else if( 1 == pic.getOffsetX() ) {
            final Frame image = (Frame)pic;
            final Palette matrix = image.getMatrix();
            
            // The key is applied to the palette entries rather than to the pixels, so every pixel
            // using that entry becomes transparent.
            if( this.colorKeyEnabled )
                matrix.applyTransparency( this.colorKey );
            
            final int palette[] = matrix.getColors();
            final int colorCount = matrix.getSize();
            final byte pixels[] = image.getPixels();
            bmp = Track.createIndexed( width, height );
            bmp.setPalette( palette, colorCount );
            bmp.setIndexedPixels( pixels, width, height );
            
        } else {
            throw new UnsupportedOperationException();
        }
        
        return bmp;
    }
    
    /**
     * Storing a key does not turn keying on; enableColorKey must also be called, and nothing here
     * turns it off again.
     */
    public final void setColorKey( int color ) {
        this.colorKey = color;
        return;
    }
    
    public final void enableColorKey() {
        this.colorKeyEnabled = true;
        return;
    }
    
    /**
     * Limit in pixels, checked separately for width and for height.
     */
    private int maxSize = 1024;
    private boolean colorKeyEnabled = false;
    private int colorKey = 0x00ff00ff;
    
}
