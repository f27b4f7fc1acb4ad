/*
 * Holds one mesh group read by ModelData.load: its name, its material, count parallel index
 * triplets in indexA, indexB and indexC, and its triangle count.
 */
package app.model;

final class Group
{
    String name;
    Material material;
    
    int count;
    int[] indexA;
    int[] indexB;
    int[] indexC;
    
    int triangleCount;
    

    Group()
    {
        name = null;
        material = null;
        
        count = 0;
        indexA = null;
        indexB = null;
        indexC = null;
        
        triangleCount = 0;
    }
    
    Group( Group group )
    {
        this.name = group.name;
        // Deep copy: the source's material and three index arrays must be non-null, since
        // System.arraycopy rejects a null source even when the count is zero.
        this.material = new Material( group.material );

        this.count = group.count;
        this.indexA = new int[ this.count ];
        this.indexB = new int[ this.count ];
        this.indexC = new int[ this.count ];
        
        System.arraycopy( group.indexA, 0, this.indexA, 0, group.count );
        System.arraycopy( group.indexB, 0, this.indexB, 0, group.count );
        System.arraycopy( group.indexC, 0, this.indexC, 0, group.count );

        this.triangleCount = group.triangleCount;
    }
}
