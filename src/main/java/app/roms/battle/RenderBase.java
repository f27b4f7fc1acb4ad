/*
 * Base class for drawable layers: subclasses handle events and draw at a position with two
 * matrices and flags, and they can use computeOffset to choose a tile index.
 */
package app.roms.battle;

import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;

public abstract class RenderBase
{
    protected int size;

    /**
     * Returns i*8 plus (j-k) wrapped into 0..7 when j-k lies between -8 and 7; for example, i=2,
     * j=1 and k=3 give 16+6=22.
     */
    protected int computeOffset(int i, int j, int k){
        int l = j - k;
        if(l < 0){
            l += 8;
        }
        return i * 8 + l;
    }

    public abstract void onEvent(int i);

    public abstract void onEventAt(int i, int j);
    
    public abstract void render(Vector3 vector3, int i, MatrixStack matrixstack, int j, 
    		int k, boolean flag, MatrixStack matrixstack1);
}
