/*
 * Abstract effect: callers poll isDone and call apply with a position and two matrices.
 */
package app.roms.battle;

import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;

public abstract class Effect
{
    public abstract boolean isDone();
    
    public abstract void apply(Vector3 position, MatrixStack inverseMatrix, MatrixStack scratchMatrix);
}
