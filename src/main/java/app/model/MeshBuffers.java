/*
 * Builds and owns one mesh's vertex and index data for drawing: the constructor sizes position,
 * normal, color, texture-coordinate and index storage from the vertex, face and stream counts, and
 * the setters copy caller data into it. When the factory reports storage mode 0, data lives in
 * client arrays and NIO buffers; in other modes no client storage is allocated and the data
 * setters write nothing. The bindings Material records which texture-coordinate buffer, or buffer
 * offset, each of four texture slots uses, and slots keeps the chosen stream for each slot. Face
 * indices are turned into triangle lists by setIndices.
 */
package app.model;

import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class MeshBuffers {
    private BufferFactory factory = null;
    private int indices[] = null;
    /**
     * Stream index chosen for each of the four texture slots; every slot starts at stream 0.
     */
    private int slots[] = null;
    /**
     * indexCount holds the face count given to the constructor; drawCount is the number of faces
     * to draw and starts equal to it.
     */
    private int indexCount = 0, vertexCount = 0, streamCount = 0, drawCount = 0, level = 0;
    private float scale = 0;
    private float positions[] = null, normals[] = null;
    private FloatBuffer colorBuffer = null, texBuffers[] = null;
    private ShortBuffer indexBuffer = null;
    private Material bindings = null;
    private int storageMode = 0;
    /**
     * Index layout code read by setIndices and by the texture and color setters; the constructor
     * sets it to 3, where each face is four indices split into two triangles.
     */
    private int type = 3;
    
    /**
     * Requires a non-null factory, whose storage mode is read first because every allocation below
     * depends on it.
     */
    private MeshBuffers( int vertexCount, int faceCount, int streamCount, BufferFactory factory ) {
        this.factory = factory;
        this.storageMode = this.factory.getStorageMode();
        final int type = 3;
        this.type = type;
        this.bindings = new Material();
        
        // Four slots match the four binding entries of the Material, indexed 0 to 3 throughout.
        slots = new int[ 4 ];
        
        for( int i=0;i<4;i++ ){
            slots[ i ] = 0;
        }
        
        this.vertexCount = vertexCount;
        this.streamCount = streamCount;

        if( 0 == this.storageMode ) {
            
            if( 0 == type ) {
                
                this.positions = new float[ this.vertexCount * 3 ];
                this.normals = new float[ this.vertexCount * 3 ];
                this.colorBuffer = BufferFactory.allocFloatBuffer( this.vertexCount * 4 * 4 );
                {
                    this.texBuffers = new FloatBuffer[ this.streamCount ];

                    for( int i=0;i<this.streamCount;i++ ) {
                        this.texBuffers[ i ] = BufferFactory.allocFloatBuffer( this.vertexCount * 2 * 4 );
                        if( i == 0 ) this.bindings.buffers[ 0 ] = this.texBuffers[ i ];
                        if( i == 1 ) this.bindings.buffers[ 1 ] = this.texBuffers[ i ];
                        if( i == 2 ) this.bindings.buffers[ 2 ] = this.texBuffers[ i ];
                        if( i == 3 ) this.bindings.buffers[ 3 ] = this.texBuffers[ i ];
                    }
                }
                final float white[] = this.factory.getFloats( this.vertexCount * 4 * 4 );
                for( int i=0;i<this.vertexCount;i++ ) {
                    for( int j=0;j<4;j++ ) {
                        white[ (i*4+j)*4 + 0 ] = 1.0f; // r
                        white[ (i*4+j)*4 + 1 ] = 1.0f; // g
                        white[ (i*4+j)*4 + 2 ] = 1.0f; // b
                        white[ (i*4+j)*4 + 3 ] = 1.0f; // a
                    }
                }
                this.colorBuffer.clear();
                this.colorBuffer.put( white, 0, this.vertexCount * 4 * 4 );
                
            } else {
                this.positions = new float[ this.vertexCount * 3 ];
                this.normals = new float[ this.vertexCount * 3 ];
                // One RGBA float quadruple per vertex, so 10 vertices give a 40-float buffer.
                this.colorBuffer = BufferFactory.allocFloatBuffer( this.vertexCount * 4 );
                {
                    this.texBuffers = new FloatBuffer[ this.streamCount ];

                    for( int i=0;i<this.streamCount;i++ ) {
                        // Each stream holds one u,v pair per vertex; streams past the fourth get a
                        // buffer but no binding.
                        this.texBuffers[ i ] = BufferFactory.allocFloatBuffer( this.vertexCount * 2 );
                        if( i == 0 ) this.bindings.buffers[ 0 ] = this.texBuffers[ i ];
                        if( i == 1 ) this.bindings.buffers[ 1 ] = this.texBuffers[ i ];
                        if( i == 2 ) this.bindings.buffers[ 2 ] = this.texBuffers[ i ];
                        if( i == 3 ) this.bindings.buffers[ 3 ] = this.texBuffers[ i ];
                    }
                }
                // Only the first vertexCount*4 entries of the scratch array are set to 1 and
                // copied, so every vertex starts opaque white.
                final float white[] = this.factory.getFloats( this.vertexCount * 4 * 4 );
                for( int i=0;i<this.vertexCount;i++ ) {
                    white[ i*4+0 ] = 1.0f; // r
                    white[ i*4+1 ] = 1.0f; // g
                    white[ i*4+2 ] = 1.0f; // b
                    white[ i*4+3 ] = 1.0f; // a
                }
                this.colorBuffer.clear();
                this.colorBuffer.put( white, 0, this.vertexCount * 4 );
            }
        }
        
        // faceCount becomes both the stored face total and the initial draw count, so a new mesh
        // draws all its faces.
        this.indexCount = faceCount;
        this.drawCount = this.indexCount;
        
        if( 0 == this.storageMode ) {
            
            // Sized for two triangles of three indices per face, the amount setIndices writes for
            // layout 3.
            this.indexBuffer = BufferFactory.allocShortBuffer( this.indexCount * 3 * 2 );
        }
        
        this.scale = 1.0f;
        this.level = 1;
        
        if( this.streamCount > 0 ) {
            
            if( 0 == this.storageMode ) {

                // Rebinds every slot to texBuffers[slots[i]], and all slots are still 0, so with
                // two streams the loop above bound slot 1 to stream 1 but slot 1 ends up on stream
                // 0.
                this.bindings.buffers[ 0 ] = this.texBuffers[ this.slots[ 0 ] ];
                this.bindings.buffers[ 1 ] = this.texBuffers[ this.slots[ 1 ] ];
                this.bindings.buffers[ 2 ] = this.texBuffers[ this.slots[ 2 ] ];
                this.bindings.buffers[ 3 ] = this.texBuffers[ this.slots[ 3 ] ];
            }
            
        } else if( 0 != this.storageMode ) {
            
            this.bindings.bufferOffsets[ 0 ] = this.indices[ this.slots[ 0 ] ];
            this.bindings.bufferOffsets[ 1 ] = this.indices[ this.slots[ 1 ] ];
            this.bindings.bufferOffsets[ 2 ] = this.indices[ this.slots[ 2 ] ];
            this.bindings.bufferOffsets[ 3 ] = this.indices[ this.slots[ 3 ] ];
        }
        
        return;
    }
    
    public static MeshBuffers create( int vertexCount, int faceCount, int streamCount, BufferFactory factory ) {
        return new MeshBuffers( vertexCount, faceCount, streamCount, factory );
    }
    
    /**
     * Zeroes the counts and, in mode 0, drops the client data; bindings and factory become null,
     * so setSlot, setBindings and setIndices can't be called afterward and getBindings returns
     * null.
     */
    public final void release() {
        
        this.vertexCount = 0;
        
        if( 0 == this.storageMode ) {
            this.positions = null;
            this.normals = null;
            this.colorBuffer = null;
            this.texBuffers = null;
        }
        this.indexCount = 0;
        this.drawCount = 0;
        if( 0 == this.storageMode ) {
            this.indexBuffer = null;
        }
        if( null == this.bindings ) {
        } else {
            this.bindings = null;
        }
        this.factory = null;
        
        return;
    }
    
    /**
     * Clamps only from above: 50 against 40 faces stores 40, while 10 stays 10 and a negative
     * count is kept as given.
     */
    public final void setDrawCount( int count ) {
        
        this.drawCount = count;
        
        if( this.drawCount > this.indexCount ) {
            this.drawCount = this.indexCount;
        }
        
        return;
    }
    
    /**
     * Stream numbers outside 0 to 3 are ignored. index must be a valid stream, since in mode 0 it
     * picks texBuffers[index] for the binding, and in other modes an entry of indices as the
     * offset.
     */
    public final void setSlot( int stream, int index ) {
        
        if( 0 == this.storageMode ) {
            if( stream == 0 ) { this.slots[ 0 ] = index; this.bindings.buffers[ 0 ] = this.texBuffers[ index ]; }
            else if( stream == 1 ) { this.slots[ 1 ] = index; this.bindings.buffers[ 1 ] = this.texBuffers[ index ]; }
            else if( stream == 2 ) { this.slots[ 2 ] = index; this.bindings.buffers[ 2 ] = this.texBuffers[ index ]; }
            else if( stream == 3 ) { this.slots[ 3 ] = index; this.bindings.buffers[ 3 ] = this.texBuffers[ index ]; }
            
        } else {
            if( stream == 0 ) { this.slots[ 0 ] = index; this.bindings.bufferOffsets[ 0 ] = this.indices[ index ]; }
            else if( stream == 1 ) { this.slots[ 1 ] = index; this.bindings.bufferOffsets[ 1 ] = this.indices[ index ]; }
            else if( stream == 2 ) { this.slots[ 2 ] = index; this.bindings.bufferOffsets[ 2 ] = this.indices[ index ]; }
            else if( stream == 3 ) { this.slots[ 3 ] = index; this.bindings.bufferOffsets[ 3 ] = this.indices[ index ]; }
        }
        
        return;
    }
    
    /**
     * Copies the given material's settings into the owned Material, then reapplies the slot links
     * so each slot again refers to this mesh's chosen stream whatever the copy set.
     */
    public final void setBindings( Material bindings ) {
        
        if( null == bindings ) {
            throw new NullPointerException();
        }
        
        this.bindings.copyFrom( bindings );
        
        if( 0 == this.storageMode ) {
            this.bindings.buffers[ 0 ] = this.texBuffers[ this.slots[ 0 ] ];
            this.bindings.buffers[ 1 ] = this.texBuffers[ this.slots[ 1 ] ];
            this.bindings.buffers[ 2 ] = this.texBuffers[ this.slots[ 2 ] ];
            this.bindings.buffers[ 3 ] = this.texBuffers[ this.slots[ 3 ] ];
            
        } else {
            this.bindings.bufferOffsets[ 0 ] = this.indices[ this.slots[ 0 ] ];
            this.bindings.bufferOffsets[ 1 ] = this.indices[ this.slots[ 1 ] ];
            this.bindings.bufferOffsets[ 2 ] = this.indices[ this.slots[ 2 ] ];
            this.bindings.bufferOffsets[ 3 ] = this.indices[ this.slots[ 3 ] ];
        }
        
        return;
    }
    
    /**
     * Copies vertexCount*3 floats, x, y and z per vertex; vertexCount can't exceed the count given
     * at construction, or arraycopy throws.
     */
    public final void setPositions( float vdata[], int vertexCount ) {
        if( 0 == this.storageMode ) {
            System.arraycopy( vdata, 0, this.positions, 0, vertexCount * 3 );
        }
        return;
    }
    
    /**
     * Clears the stream's buffer and overwrites it from the start; in layout 3 it writes
     * vertexCount u,v pairs, that is vertexCount*2 floats.
     */
    public final void setTexCoords( float tdata[], int stream, int vertexCount ) {
        
        if( 0 == this.storageMode ) {
            this.texBuffers[ stream ].clear();
            
            if( this.type == 0 )
                this.texBuffers[ stream ].put( tdata, 0, vertexCount * 2 * 4 );
            else
                this.texBuffers[ stream ].put( tdata, 0, vertexCount * 2 );
        }
        
        return;
    }
    
    /**
     * Expands fdata into triangle indices according to the layout and writes them into indexBuffer
     * from position 0. In layout 3 each face reads four indices a,b,c,d and emits triangles a,b,c
     * and c,d,a, so face 0,1,2,3 becomes 0,1,2,2,3,0; fdata must hold indexCount*4 entries.
     */
    public final void setIndices( short fdata[] ) {

        Log.d( "es", "setVertexIndices : this.type = " + this.type );
        
        final int count;
        short tris[];
        
        if( this.type == 0 ){
            count = this.indexCount * 3 * 2;
            tris = this.factory.getShorts( count );
            for( int i=0;i<this.indexCount;i++ ) {
                final int j = 2 * i;
                tris[ (j+0)*3 + 0 ] = (short)( fdata[ i+0 ] * 4 + 0 );
                tris[ (j+0)*3 + 1 ] = (short)( fdata[ i+0 ] * 4 + 1 );
                tris[ (j+0)*3 + 2 ] = (short)( fdata[ i+0 ] * 4 + 2 );
                
                tris[ (j+1)*3 + 0 ] = (short)( fdata[ i+0 ] * 4 + 2 );
                tris[ (j+1)*3 + 1 ] = (short)( fdata[ i+0 ] * 4 + 3 );
                tris[ (j+1)*3 + 2 ] = (short)( fdata[ i+0 ] * 4 + 0 );
            }
        } else if( type == 1 ){
            count = this.indexCount * 2;
            tris = this.factory.getShorts( count );
            System.arraycopy( fdata, 0, tris, 0, this.indexCount * 2 );
        } else if( type == 2 ){
            
            count = this.indexCount * 3;
            tris = this.factory.getShorts( count );

            Log.d( "es", "triangle : " + count );
            Log.d( "es", "indices[ 0 * 3 + 0 ] : " + fdata[ 0 * 3 + 0 ] );
            Log.d( "es", "indices[ 0 * 3 + 1 ] : " + fdata[ 0 * 3 + 1 ] );
            Log.d( "es", "indices[ 0 * 3 + 2 ] : " + fdata[ 0 * 3 + 2 ] );
            System.arraycopy( fdata, 0, tris, 0, this.indexCount * 3 );
        } else if( this.type == 3 ){

            count = this.indexCount * 3 * 2;
            tris = this.factory.getShorts( count );
            for( int i=0;i<this.indexCount;i++ ) {
                final int j = 2 * i;
                tris[ (j+0)*3 + 0 ] = fdata[ i*4+0 ];
                tris[ (j+0)*3 + 1 ] = fdata[ i*4+1 ];
                tris[ (j+0)*3 + 2 ] = fdata[ i*4+2 ];
            
                tris[ (j+1)*3 + 0 ] = fdata[ i*4+2 ];
                tris[ (j+1)*3 + 1 ] = fdata[ i*4+3 ];
                tris[ (j+1)*3 + 2 ] = fdata[ i*4+0 ];
            }
            
        } else {
            
            count = 0;
            tris = null;
        }

        // Outside mode 0 the triangle indices are built but not stored.
        if( 0 == this.storageMode ) {
            this.indexBuffer.clear();
            this.indexBuffer.put( tris, 0, count );
        }
        
        return;
    }
    
    /**
     * The constructor sets 3, and no method shown here changes it.
     */
    public final int getType() {
        return this.type;
    }
    
    /**
     * Writes ndata into the color buffer from position 0, vertexCount*4 floats in layout 3; the
     * normals array is not touched.
     */
    public final void setNormals( float ndata[], int vertexCount ) {
        if( 0 == this.storageMode ) {
            this.colorBuffer.clear();
            if( type == 0 ) {
                this.colorBuffer.put( ndata, 0, vertexCount * 4 * 4 );
            } else {
                this.colorBuffer.put( ndata, 0, vertexCount * 4 );
            }
        }
        return;
    }
    
    public final int getVertexCount() {
        return this.vertexCount;
    }
    
    /**
     * Returns the owned array itself, so a caller's changes alter the mesh data.
     */
    final float[] getPositions() {
        return this.positions;
    }
    
    final FloatBuffer getColorBuffer() {
        return this.colorBuffer;
    }
    
    public final int getDrawCount() {
        return this.drawCount;
    }

    final ShortBuffer getIndexBuffer() {
        return this.indexBuffer;
    }
    
    /**
     * Returns the owned Material, which setSlot and setBindings keep updating.
     */
    final Material getBindings() {
        return this.bindings;
    }
    
    public final float getScale() {
        return this.scale;
    }
    
    public final int getLevel() {
        return this.level;
    }
    
    final int getStorageMode() {
        return this.storageMode;
    }
    
}
