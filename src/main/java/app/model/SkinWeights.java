/*
 * Packs triangles into Cluster batches whose distinct bone count stays within maxInfluences.
 * boneIds and boneWeights hold influences entries per vertex, and triangleVertices holds three
 * vertex indices per triangle. addTriangle gathers into scratch the distinct bones with non-zero
 * weight used by one triangle. It rejects the triangle if adding its new bones would exceed the
 * cluster's limit. Otherwise it records those bones and appends the triangle, doubling the
 * cluster's triangle array when full.
 */
package app.model;

final class SkinWeights
{
    byte[] boneIds;
    float[] boneWeights;
    
    int triangleTotal;
    short[] triangleVertices;
    int capacity;
    
    int influences;
    
    Cluster[] weightSets;
    int stride;
    
    int groupIndex;

    /**
     * The initializer sets capacity to 1 and sizes scratch from it.
     */
    private byte[] scratch = new byte[ this.capacity = 1 ];
    
    
    final boolean addTriangle( Cluster weights, int index )
    {
        int count = 0;
        
        // Zero-weight entries are skipped, and a bone shared by several vertices is kept once. For
        // example, vertices using bones {2, 5}, {5} and {2, 7} give scratch 2, 5, 7 and count 3.
        for( int i = 0; i < 3; i++ )
        {
            short a = this.triangleVertices[ index * 3 + i ];
            
            for( int j = 0; j < this.influences; j++ )
            {
                byte b = (byte)this.boneIds[ this.influences * a + j ];

                if( this.boneWeights[ this.influences * a + j ] != 0.0f )
                {
                    int k = 0;
                    
                    for( k = 0; k < count; k++ )
                    {
                        if( this.scratch[ k ] == (byte)b )
                        {
                            break;
                        }
                    }
                    
                    if( k == count )
                    {
                        // A single triangle that needs more distinct bones than the cluster allows
                        // can never fit, so it throws instead of returning false.
                        if( count >= weights.maxInfluences )
                        {
                            throw new RuntimeException( "too much weight count." );
                        }
                        
                        this.scratch[ count++ ] = (byte)b;
                    }
                }
            }
        }

        int nc = 0;
        
        for( int i = 0; i < count; i++ )
        {
            byte b = this.scratch[ i ];
            
            int j = 0;
            
            for( j = 0; j < weights.boneCount; j++ )
            {
                if( weights.boneIds[ j ] == (byte)b )
                {
                    break;
                }
            }
            
            if( j == weights.boneCount )
            {
                nc += 1;
            }
        }

        // Returns false with the cluster unchanged. For example, with 3 bones held, a limit of 4
        // and two new bones, 2 + 3 = 5 > 4.
        if( nc + weights.boneCount > weights.maxInfluences )
        {
            return false;
        }
        
        for( int i = 0; i < count; i++ )
        {
            byte b = this.scratch[ i ];
            
            int j = 0;
            
            for( j = 0; j < weights.boneCount; j++ )
            {
                if( weights.boneIds[ j ] == (byte)b )
                {
                    break;
                }
            }
            
            if( j == weights.boneCount )
            {
                weights.boneIds[ weights.boneCount++ ] = (byte)b;
            }
        }

        if( weights.triangleTotal >= weights.capacity )
        {
            // Doubles the capacity, so 4 becomes 8 with room for 24 indices, and existing
            // triangles are copied over.
            int outcount = weights.capacity << 1;
            
            short[] outVertices = new short[ outcount * 3 ];
            
            if( weights.triangleTotal > 0 )
            {
                System.arraycopy( weights.triangleVertices, 0, outVertices, 0, weights.triangleTotal * 3 );
            }
            
            weights.triangleVertices = outVertices;
            weights.capacity = outcount;
        }
        
        weights.triangleVertices[ weights.triangleTotal * 3 + 0 ] = this.triangleVertices[ index * 3 + 0 ];
        weights.triangleVertices[ weights.triangleTotal * 3 + 1 ] = this.triangleVertices[ index * 3 + 1 ];
        weights.triangleVertices[ weights.triangleTotal * 3 + 2 ] = this.triangleVertices[ index * 3 + 2 ];
        
        weights.triangleTotal++;

        return true;
    }
}
