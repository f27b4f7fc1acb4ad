/*
 * Rebuilds the bone matrices of the model passed to setSkeleton, sampling animation tracks at a
 * given time or using each joint's rest pose when a bone has no track. setSkeleton must be called
 * first. A first pass writes each localMatrix and chains it to the parent's localMatrix, which
 * reflects this call only when the parent has a lower index. A second pass copies the result into
 * bindMatrix and, unless the mode is 2, multiplies it by worldMatrix.
 */
package app.model;

/**
* アニメーションクラスです。
* <p>骨格モデル、モーションデータを使用しアニメーションを適用します。
*/
public final class Animator
{
    private Model skeleton;
    
    
    /**
    * オブジェクトの生成を抑止します。
    */
    private Animator()
    {
    }

    /**
    * アニメーションオブジェクトを構築します。
    */
    public static Animator create()
    {
        return new Animator();
    }

    /**
    * 指定のモデルデータと時間を使用しアニメーションを適用します。
    * 
    * @param reader モデルデータ
    * @param time 時間
    */
    public final void applyAnimation( ModelReader reader, float time )
    {
    	if( this.skeleton == null )
    	{
    		throw new IllegalStateException();
    	}
    	
    	if( reader == null ) throw new NullPointerException();
    	
        Skeleton sk = this.skeleton.getSkeleton();
        
        int count = sk.getBoneCount();

        NamedTable table = reader.getModel();
        
        // Sample buffers for translation, rotation and scale, allocated once per call and
        // overwritten for every bone that has a track.
        final float[] p = new float[3];
        final float[] r = new float[3];
        final float[] s = new float[3];
        
        for( int i = 0; i < count; i++ )
        {
            Joint joint = sk.getBone( i );
            
            final float[] pos = joint.translation;
            // ModelData.load sets weight to the length of the rest translation, and it is used
            // below to scale sampled translations.
            float len = joint.weight;
            
            int token = table.indexOf( joint.name );

            final Matrix4 m = joint.localMatrix;
            
            // Reset first so matrices from an earlier call do not accumulate.
            m.setIdentity();
            
            if( token >= 0 )
            {
                table.entries[token].sample( p, r, s, time );
                
                // Only bone 0 takes the sampled translation as is. For example, rest translation
                // (0,3,4) gives len 5, so a sample of (0,0.6,0.8) becomes (0,3,4).
                if( i == 0 )
                {
                    m.translate( p[0], p[1], p[2] );
                }
                else
                {
                    m.translate( p[0] * len, p[1] * len, p[2] * len );
                }

                // Rotations are fractions of a turn applied in Y, X, Z order, so 0.25 becomes 0.25
                // × 2π ≈ 1.571.
                m.rotate( r[1] * (float)Math.PI * 2.0f, 0.0f, 1.0f, 0.0f );
                m.rotate( r[0] * (float)Math.PI * 2.0f, 1.0f, 0.0f, 0.0f );
                m.rotate( r[2] * (float)Math.PI * 2.0f, 0.0f, 0.0f, 1.0f );
                
                m.scale( s[0], s[1], s[2] );
            }
            else
            {
                final float rot[] = joint.rotation;
                
                m.translate( pos[0], pos[1], pos[2] );

                m.rotate( rot[1] * (float)Math.PI * 2.0f, 0.0f, 1.0f, 0.0f );
                m.rotate( rot[0] * (float)Math.PI * 2.0f, 1.0f, 0.0f, 0.0f );
                m.rotate( rot[2] * (float)Math.PI * 2.0f, 0.0f, 0.0f, 1.0f );
            }
            
            if( joint.isLinked() )
            {
                m.setProduct( joint.parent.localMatrix, m );
            }
        }
        
        if( this.skeleton.getMode() != 2 )
        {
            for( int i = 0; i < count; i++ )
            {
                Joint joint = sk.getBone( i );
                
                System.arraycopy( joint.localMatrix.values, 0, joint.bindMatrix.values, 0, 16 );
                
                joint.bindMatrix.multiply( joint.worldMatrix );
            }
        }
        else
        {
            for( int i = 0; i < count; i++ )
            {
                Joint joint = sk.getBone( i );
                
                System.arraycopy( joint.localMatrix.values, 0, joint.bindMatrix.values, 0, 16 );
            }
        }
    }

    /**
    * 骨格モデルを設定します。
    *
    * @param model 骨格モデル
    */
    public final void setSkeleton( Model model )
    {
    	if( model == null ) throw new NullPointerException();

    	this.skeleton = model;
    }
}
