/*
 * Holds one skeleton joint: a name, translation and rotation triples, a weight, its parent and
 * children by index and by reference, and local, world and bind matrices that start as identity.
 * The copy constructor duplicates the value data, while equals compares only the scalar and triple
 * fields.
 */
package app.model;

public final class Joint {

    String name = null;
    float[] translation = new float[3];
    float[] rotation = new float[3];
    float weight = 0;
    int parentIndex = -1;
    int childCount = 0;
    int[] childIndices = null;
    Joint parent = null;
    private Joint[] children = null;
    Matrix4 localMatrix = null;
    Matrix4 worldMatrix = null;
    Matrix4 bindMatrix = null;
    
    Joint() {
        
        this.name = null;
        this.translation = new float[ 3 ];
        this.rotation = new float[ 3 ];
        this.weight = 0.0f;
        
        this.parentIndex = -1;
        this.parent = null;
        this.childCount = 0;
        // A new joint has no children, so both child arrays start empty rather than null.
        this.childIndices = new int[ this.childCount ];
        this.children = new Joint[ this.childCount ];
        
        this.localMatrix = new Matrix4();
        this.worldMatrix = new Matrix4();
        this.bindMatrix = new Matrix4();
        this.localMatrix.setIdentity();
        this.worldMatrix.setIdentity();
        this.bindMatrix.setIdentity();
        return;
    }
    
    /**
     * Copies the arrays and the 16 values of each matrix into new storage, but the parent and the
     * child Joint objects are shared with other, not cloned. other's childIndices and children
     * must hold at least childCount entries.
     */
    Joint( Joint other ) {
        this.name = other.name;
        this.translation = new float[ 3 ];
        System.arraycopy( other.translation, 0, this.translation, 0, 3 );
        this.rotation = new float[ 3 ];
        System.arraycopy( other.rotation, 0, this.rotation, 0, 3 );
        this.weight = other.weight;
        
        this.parentIndex = other.parentIndex;
        this.parent = other.parent;
        this.childCount = other.childCount;
        this.childIndices = new int[ childCount ];
        System.arraycopy( other.childIndices, 0, this.childIndices, 0, this.childCount );
        this.children = new Joint[ this.childCount ];
        System.arraycopy( other.children, 0, this.children, 0, this.childCount );
        this.localMatrix = new Matrix4();
        System.arraycopy( other.localMatrix.values, 0, this.localMatrix.values, 0, 16 );
        this.worldMatrix = new Matrix4();
        System.arraycopy( other.worldMatrix.values, 0, this.worldMatrix.values, 0, 16 );
        this.bindMatrix = new Matrix4();
        System.arraycopy( other.bindMatrix.values, 0, this.bindMatrix.values, 0, 16 );
        return;
    }
    
    /**
     * A parent index of -1, the default, marks a root joint.
     */
    public final boolean isLinked() { return this.parentIndex >= 0; }
    
    /**
     * Matrices, the parent reference and child indices are not compared, so joints with equal
     * counts but different children are equal; this joint's name must be non-null.
     */
    @Override
    public final boolean equals( Object obj ) {
        if( obj instanceof Joint ) {
            final Joint other = (Joint)obj;
            // the fields are compared; any difference makes the joints unequal
            if( !this.name.equals( other.name )
                   || this.translation[ 0 ] != other.translation[ 0 ]
                   || this.translation[ 1 ] != other.translation[ 1 ]
                   || this.translation[ 2 ] != other.translation[ 2 ]
                   || this.rotation[ 0 ] != other.rotation[ 0 ]
                   || this.rotation[ 1 ] != other.rotation[ 1 ]
                   || this.rotation[ 2 ] != other.rotation[ 2 ]
                   || this.weight != other.weight || this.parentIndex != other.parentIndex
                   || this.childCount != other.childCount ) {
                return false;
            }
            return true;
        }
        return false;
    }
    
}
