/*
 * Parses a chunked binary model stream into a NamedTable of bone tracks. parse checks a fixed
 * signature, then reads a header whose signed byte sets a power-of-two unit scale, then a table of
 * chunk offsets and sizes. It then walks the chunks in order by their four-byte tags: bone chunks
 * fill the table, surface and comment chunks are read and discarded, and an unknown tag makes it
 * seek to the next listed chunk.
 */
package app.model;

import app.io.reader.StreamReader;

public final class ModelReader {
    
    ModelReader() { return; }
    
    /**
     * Any signature or header-tag byte that differs throws UnsupportedOperationException before
     * anything is stored.
     */
    static ModelReader parse( StreamReader in ) {
        final ModelReader out = new ModelReader();

        float units = 1.0f;
        
        in.seek( 0, 0 );
        byte ch[] = in.readBytes( 8 );
        if( ch[0] != 'E' ) throw new UnsupportedOperationException();
        if( ch[1] != 'S' ) throw new UnsupportedOperationException();
        if( ch[2] != '3' ) throw new UnsupportedOperationException();
        if( ch[3] != 'D' ) throw new UnsupportedOperationException();
        if( ch[4] != 'M' ) throw new UnsupportedOperationException();
        if( ch[5] != 'T' ) throw new UnsupportedOperationException();
        if( ch[6] != 'N' ) throw new UnsupportedOperationException();
        if( ch[7] != 32 ) throw new UnsupportedOperationException();

        {
            // The declared size is read only to step past it.
            final int hSize = in.readInt32();
        }
        
        ch = in.readBytes( 4 );
        if( ch[0] != 'H' ) throw new UnsupportedOperationException();
        if( ch[1] != 'E' ) throw new UnsupportedOperationException();
        if( ch[2] != 'A' ) throw new UnsupportedOperationException();
        if( ch[3] != 'D' ) throw new UnsupportedOperationException();
        {
            final int hSize = in.readInt32();
            final byte freq = in.readInt8();
            
            // units is 2 raised to freq: freq 3 gives 8, freq -2 gives 0.25, and 0 leaves 1.
            if( freq > 0 ) for( int i=0;i<freq;i++ ) units *= 2;
            else if( freq < 0 ) for( int i=0;i>freq;i-- ) units /= 2;
        }
        
        // TOC
        final int entries = in.readInt32(); // chunk count
        final int cSizes[] = new int[ entries ];
        final int fPoses[] = new int[ entries ];
        {
            for( int i=0;i<entries;i++ ) {
                fPoses[ i ] = in.readInt32(); // file offset
                cSizes[ i ] = in.readInt32(); // chunk sizes
            }
        }
        
        // Chunks are read one after another from the current position, not through fPoses; only an
        // unrecognized tag jumps to the next chunk's listed offset, and an unknown tag in the last
        // entry is left unread.
        for( int i=0;i<entries;i++ ) {
            
            ch = in.readBytes( 4 );
            int id = -1;
            if( ch[0] == 'B' && ch[1] == 'O' && ch[2] == 'N' && ch[3] == 'E' ) id = 0;
            else if( ch[0] == 'S' && ch[1] == 'U' && ch[2] == 'R'&& ch[3] == 'F' ) id = 1;
            else if( ch[0] == 'C' && ch[1] == 'M' && ch[2] == 'N' && ch[3] == 'T' ) id = 2;

            if( id == 0 ) {
                
                out.model = NamedTable.create();
                {
                    // The bone count is an unsigned byte, so there are at most 255 tracks.
                    out.model.size = in.readUint8();
                    out.model.entries = new BoneTrack[ out.model.size ];
                    for( int j=0;j<out.model.size;j++ ) {
                        out.model.entries[ j ] = new BoneTrack();
                    }
                    // Stored as offset and returned by getScale; a raw 120 gives 2.0.
                    out.model.offset = in.readInt16() / 60.0f;
                }

                // bone data
                for( int j=0;j<out.model.size;j++ ) {
                    final BoneTrack bone = out.model.entries[ j ];
                    // Each name is prefixed by a one-byte length and decoded with the platform
                    // default charset.
                    final byte[] bts = in.readBytes( in.readUint8() );
                    bone.name = new String( bts );
                    
                    bone.keyCount = in.readInt16();
                    bone.keys = new Vertex[ bone.keyCount ];
                    for( int k=0;k<bone.keyCount;k++ ) {
                        bone.keys[ k ] = new Vertex();
                    }
                    
                    for( int k=0;k<bone.keyCount;k++ ) {
                        final Vertex cp = bone.keys[ k ];
                        cp.weight = in.readInt16() / 60.0f;

                        final short x = in.readInt16();
                        final short y = in.readInt16();
                        final short z = in.readInt16();
                        // Only the first bone's positions are scaled by units; the others are
                        // fixed point with 12 fraction bits, so 2048 becomes 0.5. z is negated in
                        // both cases.
                        if( j == 0 ) {
                            cp.position[ 0 ] = x * units;
                            cp.position[ 1 ] = y * units;
                            cp.position[ 2 ] = -z * units;
                        } else {
                            cp.position[ 0 ] = x / 4096.0f; // fixed point
                            cp.position[ 1 ] = y / 4096.0f; // fixed point
                            cp.position[ 2 ] = -z / 4096.0f; // fixed point
                        }
                        
                        final short nx = in.readInt16();
                        final short ny = in.readInt16();
                        final short nz = in.readInt16();
                        // Normals negate x and y but keep z, the reverse of positions, which
                        // negate only z.
                        cp.normal[ 0 ] = -nx / 4096.0f; // fixed point
                        cp.normal[ 1 ] = -ny / 4096.0f; // fixed point
                        cp.normal[ 2 ] = nz / 4096.0f; // fixed point
                        
                        final short r = in.readInt16();
                        final short i2 = in.readInt16();
                        final short j3 = in.readInt16();
                        cp.tangent[ 0 ] = r / 4096.0f; // fixed point
                        cp.tangent[ 1 ] = i2 / 4096.0f; // fixed point
                        cp.tangent[ 2 ] = j3 / 4096.0f; // fixed point
                        
                        // Every key gets bone index 1 whatever track it belongs to.
                        cp.boneIndex = 1;
                    }
                }
                
            } else if( id == 1 ) {

                // surfaces
                final int surfs = in.readInt32();
                
                // Each surface's name, byte and patches, each patch a 16-bit value, a flag byte,
                // four 16-bit pairs and four bytes, are read only to advance the stream; nothing
                // is kept.
                for( int j=0;j<surfs;j++ ) {

                    byte[] bts = in.readBytes( in.readUint8() );
                    final String surfName = new String( bts );
                    
                    final int colorKey = in.readInt8();
                    final short patchCount = in.readInt16();
                    
                    for( int k=0;k<patchCount;k++ ) {
                        
                        final int tx0 = in.readInt16();
                        final int flags = in.readInt8();
                        
                        for( int r=0;r<4;r++ ) {
                            final int tx = in.readInt16();
                            final int ty = in.readInt16();
                        }
                        
                        for( int r=0;r<4;r++ ) {
                            in.readUint8();
                        }
                    }
                        
                }

            } else if( id == 2 ) {

                // comment section
                final int size = in.readInt32();
                // Skips the comment body by reading and discarding size bytes.
                in.readBytes( size );
                
            } else {
                
                if( i+1 < entries )
                    in.seek( fPoses[ i+1 ], 0 ); // seek to beginning of next chunk
            }
        }
        
        return out;
    }
    
    /**
     * getScale returns the offset read from the bone chunk as int16/60, not units; getModel stays
     * null when no bone chunk was parsed.
     */
    public final float getScale() { return this.model.offset; }
    public final NamedTable getModel() { return this.model; }
    
    private NamedTable model = null;
    
}
