/*
 * Samples one bone's keyframe track at a point on the key timeline and writes the position,
 * orientation and scale triples into arrays the caller supplies. Keys are read from
 * keys[0..keyCount-1], and the search assumes their weight fields ascend. Before the first key,
 * the first key is copied. At or after the last key, the last key is copied. Between keys, the
 * bracketing pair is linearly interpolated one component at a time.
 */
package app.model;

public final class BoneTrack {

    public String       name                    = null;
    
    public int          keyCount                = 0;
    /**
     * Only the first keyCount entries are read. Each key stores translation in position,
     * orientation in normal and scale in tangent, and its place on the timeline in weight.
     */
    public Vertex[]     keys                    = null;


    /**
     * Package-private, so tracks are created and filled from inside app.model.
     */
    BoneTrack() {
        
    }
    
    
    /**
     * Each output array must hold at least three floats. They are overwritten, not accumulated.
     * The weight argument is the sample point compared against each key's weight, not a blend
     * factor.
     */
    public final void sample(float[] position, float[] orientation, float[] scale, float weight) {

        if (position == null) {
            throw new NullPointerException("translation=null");
        }
        if (orientation == null) {
            throw new NullPointerException("rotation=null");
        }
        if (scale == null) {
            throw new NullPointerException("scaling=null");
        }

        // An empty track has nothing to sample, so it throws instead of leaving the outputs
        // untouched.
        if (keyCount <= 0) {
            throw new IllegalStateException("keyCount=" + keyCount);
        }

        // With keyCount 1, k0 and k1 are the same key, so one of the two clamping branches always
        // applies and the loop below is never reached.
        final Vertex k0 = keys[0];
        final Vertex k1 = keys[keyCount - 1];

        if (weight < k0.weight) {  // 最初のフレームより前の場合.
            position[0] = k0.position[0];
            position[1] = k0.position[1];
            position[2] = k0.position[2];
            orientation[0] = k0.normal[0];
            orientation[1] = k0.normal[1];
            orientation[2] = k0.normal[2];
            scale[0] = k0.tangent[0];
            scale[1] = k0.tangent[1];
            scale[2] = k0.tangent[2];
        }
        else if (weight >= k1.weight) { // 最後のフレームより後の場合.
            position[0] = k1.position[0];
            position[1] = k1.position[1];
            position[2] = k1.position[2];
            orientation[0] = k1.normal[0];
            orientation[1] = k1.normal[1];
            orientation[2] = k1.normal[2];
            scale[0] = k1.tangent[0];
            scale[1] = k1.tangent[1];
            scale[2] = k1.tangent[2];
        }
        else {

            // fn and bn walk adjacent key pairs. The first pair whose later key is at or past
            // weight decides the result. Because weight lies strictly inside the clamped range,
            // such a pair exists when the keys ascend.
            for (int fn = 0, bn = 1; bn < keyCount; fn++, bn++) {

                final Vertex kf = keys[fn];
                final Vertex kb = keys[bn];

                // An exact hit on the later key copies it without interpolating.
                if (weight == kb.weight) {

                    position[0] = kb.position[0];
                    position[1] = kb.position[1];
                    position[2] = kb.position[2];
                    orientation[0] = kb.normal[0];
                    orientation[1] = kb.normal[1];
                    orientation[2] = kb.normal[2];
                    scale[0] = kb.tangent[0];
                    scale[1] = kb.tangent[1];
                    scale[2] = kb.tangent[2];

                    break;

                }

                if (weight < kb.weight) {     // 現在のキーフレーム位置とキーフレーム(+1)の範囲に存在する場合.

                    // 補間係数を取得し、フレーム間の線形補間値を取得.
                    final float diff = kb.weight - kf.weight;    // key1->index - key0->index.
                    // Example: keys at weights 10 and 20 with x positions 0 and 4, sampled at 15,
                    // give iof 5 and diff 10, so x = 0 + 4 * 5 / 10 = 2.
                    final float iof = weight - kf.weight;                  // weight - key0->index.

                    position[0] = kf.position[0] + (kb.position[0] - kf.position[0]) * iof / diff;
                    position[1] = kf.position[1] + (kb.position[1] - kf.position[1]) * iof / diff;
                    position[2] = kf.position[2] + (kb.position[2] - kf.position[2]) * iof / diff;
                    // Orientation is blended component-wise like position and is not renormalised
                    // afterwards.
                    orientation[0] = kf.normal[0] + (kb.normal[0] - kf.normal[0]) * iof / diff;
                    orientation[1] = kf.normal[1] + (kb.normal[1] - kf.normal[1]) * iof / diff;
                    orientation[2] = kf.normal[2] + (kb.normal[2] - kf.normal[2]) * iof / diff;
                    scale[0] = kf.tangent[0] + (kb.tangent[0] - kf.tangent[0]) * iof / diff;
                    scale[1] = kf.tangent[1] + (kb.tangent[1] - kf.tangent[1]) * iof / diff;
                    scale[2] = kf.tangent[2] + (kb.tangent[2] - kf.tangent[2]) * iof / diff;

                    break;

                }

            }

        }

    }

}
// end of BoneTrack
