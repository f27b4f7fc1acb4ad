/*
 * Key sample that ModelReader fills: position, normal and tangent triples starting at zero, a
 * weight, and a bone index that defaults to 1.
 */
package app.model;

final class Vertex {
    
    public float[] position = new float[ 3 ], normal = new float[3], tangent = new float[3];
    public float weight = 0;
    public int boneIndex = 1;
    
    Vertex() {
        position[ 0 ] = 0.0f; position[ 1 ] = 0.0f; position[ 2 ] = 0.0f;
        normal[ 0 ] = 0.0f; normal[ 1 ] = 0.0f; normal[ 2 ] = 0.0f;
        tangent[ 0 ] = 0.0f; tangent[ 1 ] = 0.0f; tangent[ 2 ] = 0.0f;
        boneIndex = 1;
        return;
    }
    
}
