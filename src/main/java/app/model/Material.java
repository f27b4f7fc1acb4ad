/*
 * Holds render state for one group: four texture stages, each with a texture, float buffer,
 * offset, size, 4×4 matrix and mode. It also holds blend, lighting, depth, alpha-test and
 * dithering switches and six RGBA colour arrays. The package constructor sets defaults that
 * ModelData.load partly overwrites. The copy constructor fills new arrays, while copyFrom
 * overwrites this object's existing arrays in place, and both copy Textures and FloatBuffers by
 * reference.
 */
package app.model;

import java.nio.FloatBuffer;

/**
* マテリアルクラスです。
* <p>テクスチャなどの直接的な材質への指定と環境への指定を行います。
*/
public final class Material
{
    /**
     * One slot per stage, indices 0 to 3. setTexture stores into it without a range check, so
     * other indices throw ArrayIndexOutOfBoundsException.
     */
    Texture[] textures;
    FloatBuffer[] buffers;
    int[] bufferOffsets;
    private int[] bufferSizes;
    float[][] matrices;
    
    /**
     * Per-stage mode values, all 0 by default; setMode writes only stage 0.
     */
    int[] stages;
    
    boolean blendEnabled;
    boolean lighting;
    boolean depthWrite;
    boolean alphaTest;
    int shadeMode;
    boolean dithering;
    int precision;
    
    float[] ambient;
    private float[] specular;
    float[] diffuse;
    float[] emissive;
    float[] shininess;
    float[] reflectance;
    

    /**
    * マテリアルオブジェクトを構築します。
    */
    Material()
    {
        // Every array is sized for exactly four stages, and both copy paths copy four entries, so
        // the source must have at least that many.
        textures = new Texture[ 4 ];
        buffers = new FloatBuffer[ 4 ];
        bufferOffsets = new int[ 4 ];
        bufferSizes = new int[ 4 ];
        matrices = new float[ 4 ][ 16 ];
        
        for( int i = 0; i < 4; i++ )
        {
            textures[i] = null;
            buffers[i] = null;
            bufferOffsets[i] = 0;
            
            // Ones sit only at indices 0, 5, 10 and 15, the diagonal, so each matrix is the
            // identity in either row-major or column-major layout.
            matrices[i][ 0] = 1.0f;
            matrices[i][ 4] = 0.0f;
            matrices[i][ 8] = 0.0f;
            matrices[i][12] = 0.0f;
            
            matrices[i][ 1] = 0.0f;
            matrices[i][ 5] = 1.0f;
            matrices[i][ 9] = 0.0f;
            matrices[i][13] = 0.0f;
            
            matrices[i][ 2] = 0.0f;
            matrices[i][ 6] = 0.0f;
            matrices[i][10] = 1.0f;
            matrices[i][14] = 0.0f;
            
            matrices[i][ 3] = 0.0f;
            matrices[i][ 7] = 0.0f;
            matrices[i][11] = 0.0f;
            matrices[i][15] = 1.0f;
        }
        
        bufferSizes[0] = 100;
        bufferSizes[1] = 50;
        bufferSizes[2] = 50;
        bufferSizes[3] = 0;
        
        stages = new int[ 4 ];

        for( int i = 0; i < 4; i++ )
        {
            stages[i] = 0;
        }
        
        // These defaults stay for any group whose flag word in ModelData.load leaves the field
        // out. Of these switches, only lighting, depthWrite and alphaTest are ever read from the
        // file.
        blendEnabled = true;
        lighting = false;
        depthWrite = true;
        alphaTest = true;
        shadeMode = 1;
        dithering = true;
        precision = 3;
        
        // All six colours start as opaque white (1, 1, 1, 1). ModelData.load replaces ambient,
        // diffuse, emissive, shininess and reflectance when their flag bits are set, but specular
        // is never read from the file.
        ambient = new float[ 4 ];
        ambient[0] = 1.0f;
        ambient[1] = 1.0f;
        ambient[2] = 1.0f;
        ambient[3] = 1.0f;
        
        specular = new float[ 4 ];
        specular[0] = 1.0f;
        specular[1] = 1.0f;
        specular[2] = 1.0f;
        specular[3] = 1.0f;
        
        diffuse = new float[ 4 ];
        diffuse[0] = 1.0f;
        diffuse[1] = 1.0f;
        diffuse[2] = 1.0f;
        diffuse[3] = 1.0f;
        
        emissive = new float[ 4 ];
        emissive[0] = 1.0f;
        emissive[1] = 1.0f;
        emissive[2] = 1.0f;
        emissive[3] = 1.0f;
        
        shininess = new float[ 4 ];
        shininess[0] = 1.0f;
        shininess[1] = 1.0f;
        shininess[2] = 1.0f;
        shininess[3] = 1.0f;
        
        reflectance = new float[ 4 ];
        reflectance[0] = 1.0f;
        reflectance[1] = 1.0f;
        reflectance[2] = 1.0f;
        reflectance[3] = 1.0f;
    }

    /**
    * マテリアルオブジェクトを構築します。
    * 
    * @param material マテリアルオブジェクト
    */
    public Material( Material material )
    {
        textures = new Texture[ 4 ];
        System.arraycopy( material.textures, 0, textures, 0, 4 );
        
        buffers = new FloatBuffer[ 4 ];
        System.arraycopy( material.buffers, 0, buffers, 0, 4 );

        bufferOffsets = new int[ 4 ];
        System.arraycopy( material.bufferOffsets, 0, bufferOffsets, 0, 4 );
        
        bufferSizes = new int[ 4 ];
        System.arraycopy( material.bufferSizes, 0, bufferSizes, 0, 4 );
        
        // Each row is copied into its own new array so the two materials never share matrix rows.
        matrices = new float[ 4 ][ 16 ];
        for( int i = 0; i < 4; i++ )
        {
            System.arraycopy( material.matrices[i], 0, matrices[i], 0, 16 );
        }
        
        System.arraycopy( material.bufferSizes, 0, bufferSizes, 0, 4 );
        
        stages = new int[ 4 ];
        System.arraycopy( material.stages, 0, stages, 0, 4 );

        blendEnabled = material.blendEnabled;
        lighting = material.lighting;
        depthWrite = material.depthWrite;
        alphaTest = material.alphaTest;
        shadeMode = material.shadeMode;
        dithering = material.dithering;
        precision = material.precision;
        
        ambient = new float[ 4 ];
        System.arraycopy( material.ambient, 0, ambient, 0, 4 );
        
        specular = new float[ 4 ];
        System.arraycopy( material.specular, 0, specular, 0, 4 );
        
        diffuse = new float[ 4 ];
        System.arraycopy( material.diffuse, 0, diffuse, 0, 4 );
        
        emissive = new float[ 4 ];
        System.arraycopy( material.emissive, 0, emissive, 0, 4 );

        shininess = new float[ 4 ];
        System.arraycopy( material.shininess, 0, shininess, 0, 4 );
        
        reflectance = new float[ 4 ];
        System.arraycopy( material.reflectance, 0, reflectance, 0, 4 );
    }

    /**
    * マテリアルオブジェクトを構築します。
    */
    public static Material create()
    {
    	return new Material();
    }

    /**
    * 指定のマテリアルオブジェクトのデータを複製します。
    *
    * @param material 指定のマテリアルオブジェクト
    */
    public final Material copyFrom( Material material )
    {
        // Writes into this object's existing arrays instead of replacing them, so references
        // already taken to those arrays see the new values. The source must be non-null, and the
        // method returns this for chaining.
        System.arraycopy( material.textures, 0, textures, 0, 4 );
        System.arraycopy( material.buffers, 0, buffers, 0, 4 );
        System.arraycopy( material.bufferOffsets, 0, bufferOffsets, 0, 4 );
        System.arraycopy( material.bufferSizes, 0, bufferSizes, 0, 4 );

        for( int index = 0; index < 4; index++ )
        {
            System.arraycopy( material.matrices[index], 0, matrices[index], 0, 16 );
        }
        
        System.arraycopy( material.bufferSizes, 0, bufferSizes, 0, 4 );
        
        System.arraycopy( material.stages, 0, stages, 0, 4 );
        
        blendEnabled = material.blendEnabled;
        lighting = material.lighting;
        depthWrite = material.depthWrite;
        alphaTest = material.alphaTest;
        shadeMode = material.shadeMode;
        dithering = material.dithering;
        precision = material.precision;
        
        System.arraycopy( material.ambient, 0, ambient, 0, 4 );
        System.arraycopy( material.specular, 0, specular, 0, 4 );
        System.arraycopy( material.diffuse, 0, diffuse, 0, 4 );
        System.arraycopy( material.emissive, 0, emissive, 0, 4 );
        System.arraycopy( material.shininess, 0, shininess, 0, 4 );
        System.arraycopy( material.reflectance, 0, reflectance, 0, 4 );
        
        return this;
    }

    /**
    * マテリアルのアルファの色を調整します。
    *
    * @param alpha アルファ値
    */
    public final void setAlpha( float alpha )
    {
        // Also resets ambient RGB to white and leaves the other colours alone. For example,
        // setAlpha(0.5f) gives ambient (1, 1, 1, 0.5) whatever it was before.
        ambient[0] = 1.0f;
        ambient[1] = 1.0f;
        ambient[2] = 1.0f;
        ambient[3] = alpha;
    }

    /**
    * モジュレーションのモードを設定します。
    *
    * @param mode モード
    */
    public final void setMode( int mode )
    {
        // Only stage 0 is changed; stages 1 to 3 keep their values.
        stages[0] = mode;
    }

    /**
    * テクスチャを設定します。
    *
    * @param texture テクスチャ
    * @param index 段数
    */
    public final void setTexture( Texture texture, int index )
    {
        textures[index] = texture;
    }

    /**
    * 光源計算を可能にします。
    */
    public final void enableLighting()
    {
        lighting = true;
    }

    /**
    * 指定の精度を設定します。
    *
    * @param precision 精度
    */
    public final void setPrecision( int precision )
    {
        // Stored as given, with no range check.
        this.precision = precision;
    }

    /**
    * ディザリングの無効化を設定します。
    */
    public final void disableDithering()
    {
        // Among the shown setters nothing turns dithering back on; only copyFrom from a material
        // with dithering enabled restores it.
        dithering = false;
    }
}
