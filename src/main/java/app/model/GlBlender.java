/*
 * Wraps a GL10 context and maps small integer blend modes to glBlendFunc calls, remembering the
 * last mode so a caller can restore it. Instances come only from create, which binds the context
 * once.
 */
package app.model;

import javax.microedition.khronos.opengles.GL10;

public final class GlBlender implements BlendOperator {
    
    private GlBlender() {
        return;
    }
    
    public static GlBlender create( GL10 ogl ) {
        if( null == ogl )
            throw new NullPointerException( "ogl=null" );
        
        final GlBlender blender = new GlBlender();
        blender.gl = ogl;
        blender.blendMode = 0;
        
        return blender;
    }
    
    /**
     * Sets the blend factors for mode and returns the mode passed on the previous call, which is 0
     * before any call: apply(2) then apply(0) returns 0, then 2. Modes outside 0 to 3 change no GL
     * state but are still recorded.
     */
    @Override
    public final int apply( int mode ) {
        
        if( null == gl )
            throw new IllegalStateException( "ogl=null" );
        
        switch( mode ) {
            
            case 1:
                
                gl.glBlendFunc( GL10.GL_ONE, GL10.GL_ZERO );
                break;
                
            case 0:
                
                gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
                break;
                
            case 2:
                
                gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE );
                break;
                
            case 3:
                
                gl.glBlendFunc( GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ZERO );
                break;
        }
        
        int blend = this.blendMode;
        this.blendMode = mode;
        
        return blend;
    }
    
    private GL10 gl = null;
    private int blendMode = 0;
    
}
