/*
 * Mutable three-component float vector used by Camera and MatrixStack, with a private w component.
 */
package app.roms.scene;

public final class Vector3
{
    public float x;
    public float y;
    public float z;
    /**
     * Every set call resets w to 1, so each constructor and copyFrom leaves it at 1; add does not
     * change it.
     */
    private float w;

    public Vector3()
    {
        set(0f, 0f, 0f);
    }

    public Vector3(float x, float y, float z)
    {
        set(x, y, z);
    }

    public Vector3(Vector3 other)
    {
        set(other.x, other.y, other.z);
    }

    public final void set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = 1f;
    }

    public final void copyFrom(Vector3 other)
    {
        set(other.x, other.y, other.z);
    }

    /**
     * Adds in place and returns nothing; for example (1, 2, 3) plus (0.5, 0, -1) becomes (1.5, 2,
     * 2).
     */
    public final void add(float x, float y, float z)
    {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    public final void addVector(Vector3 v)
    {
        add(v.x, v.y, v.z);
    }
}
