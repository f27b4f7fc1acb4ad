/*
 * Parses a binary model stream into vertex, normal, joint, texture-name, group, UV, colour,
 * triangle and skin-weight arrays. load checks an eight-byte signature and a version, then reads a
 * power-of-two scale exponent and a table of chunk offsets and sizes. It then reads one tagged
 * chunk per table entry in stream order, dispatching on a four-byte tag. Sixteen-bit fixed-point
 * values become floats, with Z negated for positions and normals. A bad signature or version
 * throws UnsupportedOperationException, and a chunk with an unknown tag is skipped by seeking to
 * the next table offset.
 */
package app.model;

import app.io.reader.StreamReader;

public final class ModelData
{
	private int vertexCount;
	float[] vertices;
	
	private int normalCount;
	float[] normals;
	
	int boneCount;
	Joint[] bones;
	
	private int textureCount;
	private String[] textureNames;
	
	int groupCount;
	Group[] groups;
	
	private int uvCount;
	float[] uvs;
	
	private int colorCount;
	float[] colors;

	short[][] triangleIndices;
	int triangleCount;
	short[] jointA;
	short[] jointB;
	short[] jointC;
	short[] jointWeights;
	
	/**
	 * Number of weight entries per vertex. Entry j of vertex i sits at index i * weightsPerVertex
	 * + j in weightBones and weightValues.
	 */
	int weightsPerVertex;
	byte[] weightBones;
	float[] weightValues;
	
	private ModelData()
	{
		vertexCount = 0;
		vertices = null;

		normalCount = 0;
		normals = null;
		
		boneCount = 0;
		bones = null;
		
		textureCount = 0;
		textureNames = null;
		
		groupCount = 0;
		groups = null;
		
		uvCount = 0;
		uvs = null;
		
		colorCount = 0;
		colors = null;
		
		weightsPerVertex = 0;
		weightBones = null;
		weightValues = null;
	}
	
	static ModelData load(StreamReader r)
	{
		ModelData instance = new ModelData();
		// Set before the first read so every multi-byte value below uses this byte order.
		int endian = 0;
		
		r.setByteOrder( endian );
		
		byte[] b;
		
		// Each byte of the fixed eight-byte signature must match, or loading stops with
		// UnsupportedOperationException.
		b = r.readBytes( 8 );
		if( b[0] != (byte)0x45 ) { throw new UnsupportedOperationException(); }
		if( b[1] != (byte)0x53 ) { throw new UnsupportedOperationException(); }
		if( b[2] != (byte)0x33 ) { throw new UnsupportedOperationException(); }
		if( b[3] != (byte)0x44 ) { throw new UnsupportedOperationException(); }
		if( b[4] != (byte)0x4D ) { throw new UnsupportedOperationException(); }
		if( b[5] != (byte)0x44 ) { throw new UnsupportedOperationException(); }
		if( b[6] != (byte)0x4C ) { throw new UnsupportedOperationException(); }
		if( b[7] != (byte)0x20 ) { throw new UnsupportedOperationException(); }

		// Only this exact version value is accepted.
		int version = r.readInt32();
		if( version != 272 ) { throw new UnsupportedOperationException(); }
		
		// skip the reserved header fields
		r.readBytes( 4 );
		r.readInt32();
		
		// Signed exponent for the power-of-two scaling applied to positions and joint offsets.
		int scale = r.readInt8();
		
		int chunkCount = r.readInt32();
		
		// The whole table is read before the first chunk; the offsets are used only to skip a
		// chunk whose tag is unknown.
		int[] offsets = new int[ chunkCount ];
		int[] sizes = new int[ chunkCount ];
		
		for( int i = 0; i < chunkCount; i++ )
		{
			offsets[i] = r.readInt32();
			sizes[i] = r.readInt32();
		}

		// scaling = 2^scale, so scale 2 gives 4.0 and scale -3 gives 0.125, turning a raw
		// coordinate of 800 into 100.0.
		float scaling = 1.0f;
		
		if( scale > 0 )
		{
			for( int i = 0; i < scale; i++ )
			{
				scaling *= 2.0f;
			}
		}
		else if( scale < 0 )
		{
			for( int i = 0; i > scale; i-- )
			{
				scaling /= 2.0f;
			}
		}
		
		// Chunks are read back to back, and each known chunk must be fully consumed so the reader
		// ends on the next tag.
		for( int count = 0; count < chunkCount; count++ )
		{
			// Tags are compared byte by byte against ten fixed patterns mapped to types 0 to 9;
			// anything else becomes -1.
			b = r.readBytes( 4 );
			
			int type;

			if( ( b[0] == (byte)0x56 )&&( b[1] == (byte)0x45 )&&( b[2] == (byte)0x52 )&&( b[3] == (byte)0x54 ) )
			{
				type = 0x00;
			}
			else if( ( b[0] == (byte)0x4E )&&( b[1] == (byte)0x52 )&&( b[2] == (byte)0x4D )&&( b[3] == (byte)0x4C ) )
			{
				type = 0x01;
			}
			else if( ( b[0] == (byte)0x42 )&&( b[1] == (byte)0x4F )&&( b[2] == (byte)0x4E )&&( b[3] == (byte)0x45 ) )
			{
				type = 0x02;
			}
			else if( ( b[0] == (byte)0x54 )&&( b[1] == (byte)0x45 )&&( b[2] == (byte)0x58 )&&( b[3] == (byte)0x20 ) )
			{
				type = 0x03;
			}
			else if( ( b[0] == (byte)0x53 )&&( b[1] == (byte)0x55 )&&( b[2] == (byte)0x52 )&&( b[3] == (byte)0x46 ) )
			{
				type = 0x04;
			}
			else if( ( b[0] == (byte)0x55 )&&( b[1] == (byte)0x56 )&&( b[2] == (byte)0x4D )&&( b[3] == (byte)0x50 ) )
			{
				type = 0x05;
			}
			else if( ( b[0] == (byte)0x43 )&&( b[1] == (byte)0x4F )&&( b[2] == (byte)0x4C )&&( b[3] == (byte)0x52 ) )
			{
				type = 0x06;
			}
			else if( ( b[0] == (byte)0x50 )&&( b[1] == (byte)0x4F )&&( b[2] == (byte)0x4C )&&( b[3] == (byte)0x59 ) )
			{
				type = 0x07;
			}
			else if( ( b[0] == (byte)0x57 )&&( b[1] == (byte)0x47 )&&( b[2] == (byte)0x48 )&&( b[3] == (byte)0x54 ) )
			{
				type = 0x08;
			}
			else if( ( b[0] == (byte)0x43 )&&( b[1] == (byte)0x4D )&&( b[2] == (byte)0x4E )&&( b[3] == (byte)0x54 ) )
			{
				type = 0x09;
			}
			else
			{
				type = -1;
			}
			
			if( type == 0x00 )
			{
				// Three shorts per vertex, scaled by scaling with Z negated. For example, (10, 20,
				// 30) at scaling 0.5 becomes (5, 10, -15).
				instance.vertexCount = r.readInt32();
				instance.vertices = new float[ instance.vertexCount * 3 ];
				
				for( int i = 0; i < instance.vertexCount; i++ )
				{
					short x = r.readInt16();
					short y = r.readInt16();
					short z = r.readInt16();
					
					instance.vertices[i*3+0] = x * scaling;
					instance.vertices[i*3+1] = y * scaling;
					instance.vertices[i*3+2] = -z * scaling;
				}
			}
			else if( type == 0x01 )
			{
				instance.normalCount = r.readInt32();
				instance.normals = new float[ instance.normalCount * 3 ];
				
				for( int i = 0; i < instance.normalCount; i++ )
				{
					short x = r.readInt16();
					short y = r.readInt16();
					short z = r.readInt16();
					
					// Normals are fixed point with 4096 as 1.0 and are not scaled. For example,
					// -2048 becomes -0.5, and Z is negated like the positions.
					instance.normals[i*3+0] = (float)x / 4096.0f;
					instance.normals[i*3+1] = (float)y / 4096.0f;
					instance.normals[i*3+2] = (float)-z / 4096.0f;
				}
			}
			else if( type == 0x02 )
			{
				instance.boneCount = r.readInt32();
				instance.bones = new Joint[ instance.boneCount ];
				
				for( int i = 0; i < instance.boneCount; i++ )
				{
					// All joints exist before any is read. parentIndex is stored as a raw signed
					// byte, and no parent link is made here.
					instance.bones[i] = new Joint();
				}
				
				for( int i = 0; i < instance.boneCount; i++ )
				{
					Joint joint = instance.bones[i];
					
					b = r.readBytes( r.readUint8() );
					joint.name = new String( b );
					joint.parentIndex = r.readInt8();
					short x = r.readInt16();
					short y = r.readInt16();
					short z = r.readInt16();
					joint.translation[0] = x * scaling;
					joint.translation[1] = y * scaling;
					joint.translation[2] = -z * scaling;

					// weight is the length of the rest translation, and a zero vector gives 0. For
					// example, (3, 0, -4) gives 5.0, and Animator multiplies sampled translations
					// by it.
					if( ( joint.translation[0] == 0.0f )&&( joint.translation[1] == 0.0f )&&( joint.translation[2] == 0.0f ) )
					{
						joint.weight = 0.0f;
					}
					else
					{
						joint.weight = (float)Math.sqrt( joint.translation[0] * joint.translation[0] + joint.translation[1] * joint.translation[1] + joint.translation[2] * joint.translation[2] );
					}
					
					short x2 = r.readInt16();
					short y2 = r.readInt16();
					short z2 = r.readInt16();
					// Divided by 4096, with X and Y negated and Z kept, and Animator later
					// multiplies these by 2π. For example, a raw x2 of 1024 gives -0.25.
					joint.rotation[0] = -(float)x2 / 4096.0f;
					joint.rotation[1] = -(float)y2 / 4096.0f;
					joint.rotation[2] = (float)z2 / 4096.0f;
				}
			}
			else if( type == 0x03 )
			{
				// The count is one unsigned byte, so there are at most 255 names. Each name is
				// length-prefixed by one unsigned byte and decoded with the platform default
				// charset.
				instance.textureCount = r.readUint8();
				instance.textureNames = new String[ instance.textureCount ];

				for( int i = 0; i < instance.textureCount; i++ )
				{
					b = r.readBytes( r.readUint8() );
					
					instance.textureNames[i] = new String( b );
				}
			}
			else if( type == 0x04 )
			{
				// One flag word applies to every group. Each set bit adds one field per group,
				// read in the fixed order below, and fields whose bit is clear keep the Material
				// defaults.
				int flags = r.readInt32();
				
				instance.groupCount = r.readInt32();
				instance.groups = new Group[ instance.groupCount ];
				
				for( int i = 0; i < instance.groupCount; i++ )
				{
					instance.groups[i] = new Group();
					instance.groups[i].material = new Material();
				}
				
				for( int i = 0; i < instance.groupCount; i++ )
				{
					Group group = instance.groups[i];
					Material material = group.material;
					
					b = r.readBytes( r.readUint8() );
					group.name = new String( b );
					
					if( ( flags & 0x00000001 ) != 0 )
					{
						// Any non-zero byte means true.
						material.lighting = r.readUint8() != 0 ? true : false;
					}

					if( ( flags & 0x00000002 ) != 0 )
					{
						material.depthWrite = r.readUint8() != 0 ? true : false;
					}
					
					if( ( flags & 0x00000004 ) != 0 )
					{
						material.alphaTest = r.readUint8() != 0 ? true : false;
					}
					
					if( ( flags & 0x00000008 ) != 0 )
					{
						// This bit always brings exactly four triplets of signed bytes.
						group.count = 4;
						group.indexA = new int[ group.count ];
						group.indexB = new int[ group.count ];
						group.indexC = new int[ group.count ];
						
						for( int j = 0; j < group.count; j++ )
						{
							group.indexA[j] = r.readInt8();
							group.indexB[j] = r.readInt8();
							group.indexC[j] = r.readInt8();
						}
					}
					
					if( ( flags & 0x00000010 ) != 0 )
					{
						// Colour bytes map 0..255 to 0..1, so 128 becomes about 0.502.
						material.ambient[0] = (float)r.readUint8() / (float)255.0f;
						material.ambient[1] = (float)r.readUint8() / (float)255.0f;
						material.ambient[2] = (float)r.readUint8() / (float)255.0f;
						material.ambient[3] = (float)r.readUint8() / (float)255.0f;
					}
					
					if( ( flags & 0x00000020 ) != 0 )
					{
						material.diffuse[0] = (float)r.readUint8() / (float)255.0f;
						material.diffuse[1] = (float)r.readUint8() / (float)255.0f;
						material.diffuse[2] = (float)r.readUint8() / (float)255.0f;
						material.diffuse[3] = (float)r.readUint8() / (float)255.0f;
					}
					
					if( ( flags & 0x00000040 ) != 0 )
					{
						material.emissive[0] = (float)r.readUint8() / (float)255.0f;
						material.emissive[1] = (float)r.readUint8() / (float)255.0f;
						material.emissive[2] = (float)r.readUint8() / (float)255.0f;
						material.emissive[3] = (float)r.readUint8() / (float)255.0f;
					}
					
					if( ( flags & 0x00000080 ) != 0 )
					{
						material.shininess[0] = (float)r.readUint8() / (float)255.0f;
						material.shininess[1] = (float)r.readUint8() / (float)255.0f;
						material.shininess[2] = (float)r.readUint8() / (float)255.0f;
						material.shininess[3] = (float)r.readUint8() / (float)255.0f;
					}
					
					if( ( flags & 0x00000100 ) != 0 )
					{
						material.reflectance[0] = (float)r.readUint8() / (float)255.0f;
						material.reflectance[1] = (float)r.readUint8() / (float)255.0f;
						material.reflectance[2] = (float)r.readUint8() / (float)255.0f;
						material.reflectance[3] = (float)r.readUint8() / (float)255.0f;
					}
				}
			}
			else if( type == 0x05 )
			{
				instance.uvCount = r.readInt32();
				instance.uvs = new float[ instance.uvCount * 2 ];
				
				for( int i = 0; i < instance.uvCount; i++ )
				{
					short u = r.readInt16();
					short v = r.readInt16();
					// UVs use 4096 as 1.0 and are neither scaled nor flipped.
					instance.uvs[i*2+0] = (float)u / 4096.0f;
					instance.uvs[i*2+1] = (float)v / 4096.0f;
				}
			}
			else if( type == 0x06 )
			{
				instance.colorCount = r.readInt32();
				instance.colors = new float[ instance.colorCount * 4 ];
				
				for( int i = 0; i < instance.colorCount; i++ )
				{
					short r1 = r.readUint8();
					short g1 = r.readUint8();
					short b1 = r.readUint8();
					short a1 = r.readUint8();
					instance.colors[i*4+0] = (float)r1 / 255.0f;
					instance.colors[i*4+1] = (float)g1 / 255.0f;
					instance.colors[i*4+2] = (float)b1 / 255.0f;
					instance.colors[i*4+3] = (float)a1 / 255.0f;
				}
			}
			else if( type == 0x07 )
			{
				r.readInt32();
				
				// Relies on the group chunk having been read earlier; otherwise groupCount is
				// still 0 and no per-group triangle counts are read.
				instance.triangleIndices = new short[ instance.groupCount ][];
				
				for( int i = 0; i < instance.groupCount; i++ )
				{
					Group group = instance.groups[i];
					
					group.triangleCount = r.readInt32();
					
					instance.triangleIndices[i] = new short[ group.triangleCount * 3 ];
				}
				
				instance.triangleCount = r.readInt32();

				instance.jointA = new short[ instance.triangleCount ];
				instance.jointB = new short[ instance.triangleCount ];
				instance.jointC = new short[ instance.triangleCount ];
				// Four weight shorts per entry, stored at index i * 4 + j.
				instance.jointWeights = new short[ instance.triangleCount * 4 ];
				
				for( int i = 0; i < instance.triangleCount; i++ )
				{
					instance.jointA[i] = r.readInt16();
					instance.jointB[i] = r.readInt16();
					instance.jointC[i] = r.readInt16();
					
					for( int j = 0; j < 4; j++ )
					{
						instance.jointWeights[i*4+j] = r.readInt16();
					}
				}
				
				for( int i = 0; i < instance.groupCount; i++ )
				{
					Group group = instance.groups[i];
					
					short[] triangleIndices = instance.triangleIndices[i];
					
					for( int j = 0; j < group.triangleCount; j++ )
					{
						// Each triangle's three indices are stored in reverse of file order, so
						// file a, b, c becomes c, b, a.
						for( int k = 2; k >= 0; k-- )
						{
							triangleIndices[j*3+k] = r.readInt16();
						}
					}
				}
			}
			else if( type == 0x08 )
			{
				instance.weightsPerVertex = r.readUint8();
				
				// Sized from vertexCount, so the vertex chunk must come first; otherwise both
				// arrays are empty and no weights are read.
				instance.weightBones = new byte[ instance.vertexCount * instance.weightsPerVertex ];
				instance.weightValues = new float[ instance.vertexCount * instance.weightsPerVertex ];
				
				for( int i = 0; i < instance.vertexCount; i++ )
				{
					for( int j = 0; j < instance.weightsPerVertex; j++ )
					{
						byte boneID = r.readInt8();
						float value = (float)r.readInt16();

						instance.weightBones[instance.weightsPerVertex*i+j] = boneID;
						// Weights use 4096 as 1.0, so 2048 becomes 0.5.
						instance.weightValues[instance.weightsPerVertex*i+j] = value / 4096.0f;
					}
				}
			}
			else if( type == 0x09 )
			{
				int size = r.readInt32();

				// The chunk's own length prefix is read, and that many bytes are consumed and
				// discarded.
				b = r.readBytes( size );
			}
			else if( count + 1 < chunkCount )
			{
				// For an unknown tag, reading jumps to the next chunk's table offset. An unknown
				// last chunk is left unread and the loop ends.
				r.seek( offsets[count+1], 0 );
			}
        }
        
        return instance;
	}
}
