/*
 * Mutable three-float vector with public fields; set assigns all three and returns the same
 * instance so calls can chain.
 */
package app.model;

public final class Vector3 {
    
    public Vector3() {
        this.x = 0.0f; this.y = 0.0f; this.z = 0.0f;
        return;
    }

    public Vector3( float x, float y, float z ) {
        this.set( x, y, z );
        return;
    }

    public final Vector3 set( float xIn, float yIn, float zIn ) {
        this.x = xIn; this.y = yIn; this.z = zIn;
        return this;
    }
    
    public float x = 0, y = 0, z = 0;
    
}
