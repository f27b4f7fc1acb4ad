/*
 * Wraps one Matrix4 and keeps no saved states, exposing scale, translate and rotate calls that
 * take angles in degrees. Each rotate call turns degrees into radians before passing them to
 * Matrix4.
 */
package app.roms.scene;

import app.model.Matrix4;

public final class MatrixStack
{
    public Matrix4 matrix = new Matrix4();

    /**
     * A new instance starts at identity.
     */
    public MatrixStack()
    {
        reset();
    }

    // --- Basic transformations ---

    public final void reset()
    {
        matrix.setIdentity();
    }

    public final void scaleUniform(float s)
    {
        matrix.scale(s, s, s);
    }

    public final void scale(float x, float y, float z)
    {
        matrix.scale(x, y, z);
    }

    public final void translateBy(Vector3 v)
    {
        translate(v.x, v.y, v.z);
    }

    // --- Rotations (angles in degrees) ---

    public final void rotateX(float angleDeg)
    {
        // Example: 90 degrees becomes about 1.5707964 radians.
        matrix.rotate(3.1415927f * angleDeg / 180f, 1f, 0f, 0f);
    }

    public final void rotateY(float angleDeg)
    {
        matrix.rotate(3.1415927f * angleDeg / 180f, 0f, 1f, 0f);
    }

    public final void rotateZ(float angleDeg)
    {
        matrix.rotate(3.1415927f * angleDeg / 180f, 0f, 0f, 1f);
    }

    /**
     * The axis always lies in the xy plane because its z component is fixed at 0; Camera's (0, 1)
     * turns about the y axis.
     */
    public final void rotateAxis(float x, float y, float angleDeg)
    {
        matrix.rotate(3.1415927f * angleDeg / 180f, x, y, 0f);
    }

    // --- Vector utilities ---

    public final void rotateVector(Vector3 v)
    {
        // The values are copied into app.model.Vector3 for Matrix4 and copied back afterwards; set
        // then resets the scene vector's w to 1.
        app.model.Vector3 temp = new app.model.Vector3(v.x, v.y, v.z);
        matrix.transformVector(temp);
        v.set(temp.x, temp.y, temp.z);
    }

    public final void translate(float x, float y, float z)
    {
        matrix.translate(x, y, z);
    }
}
