/*
 * Keeps a 4x4 float transform in one 16-element array and edits it in place, with each operation
 * returning this so calls can be chained. translate, rotate and scale each multiply a new
 * transform onto the right of the current one. So the transform given in the last call applies
 * first to a point passed to transformVector. setProduct and multiply combine whole matrices, and
 * invert replaces the matrix with its inverse when the determinant is non-zero. Call order
 * matters: translate then scale differs from scale then translate.
 */
package app.model;

public final class Matrix4
{
    /**
     * Column-major layout: element (row r, column c) sits at c * 4 + r, so values[12], values[13]
     * and values[14] hold the translation that transformVector adds.
     */
    public final float[] values;
    
    private static float[] scratch = new float[3];
    
    public Matrix4()
    {
        values = new float[16];
        setIdentity();
    }
    
    public final Matrix4 setIdentity()
    {
        values[0] = 1.0F;values[4] = 0.0F;values[8] = 0.0F;values[12] = 0.0F;
        values[1] = 0.0F;values[5] = 1.0F;values[9] = 0.0F;values[13] = 0.0F;
        values[2] = 0.0F;values[6] = 0.0F;values[10] = 1.0F;values[14] = 0.0F;
        values[3] = 0.0F;values[7] = 0.0F;values[11] = 0.0F;values[15] = 1.0F;
        return this;
    }

    /**
     * Right-multiplies by a translation: the new column 3 is the current matrix applied to (tx,
     * ty, tz, 1), while columns 0 to 2 stay unchanged. From identity, translate(2, 3, 4) leaves
     * values[12..14] = 2, 3, 4 and values[15] = 1.
     */
    public final Matrix4 translate(float tx, float ty, float tz)
    {
        values[12] =
                values[0] * tx + values[4] * ty + values[8] * tz + values[12];
        values[13] =
                values[1] * tx + values[5] * ty + values[9] * tz + values[13];
        values[14] =
                values[2] * tx + values[6] * ty + values[10] * tz + values[14];
        values[15] =
                values[3] * tx + values[7] * ty + values[11] * tz + values[15];
        return this;
    }

    /**
     * The angle is in radians, because Math.cos and Math.sin take radians. The axis is normalised
     * first, so only its direction counts. A zero-length axis skips everything and leaves the
     * matrix unchanged.
     */
    public final Matrix4 rotate(float angle, float ax, float ay, float az)
    {
        float length = (float)Math.sqrt(ax * ax + ay * ay + az * az);
        if (0.0F != length) {
            ax /= length;
            ay /= length;
            az /= length;
            float cosAngle = (float)Math.cos(angle);
            float sinAngle = (float)Math.sin(angle);
            // rotate matrix
            float mb00 = ax * ax * (1.0F - cosAngle) + cosAngle;
            float mb01 = ax * ay * (1.0F - cosAngle) - az * sinAngle;
            float mb02 = az * ax * (1.0F - cosAngle) + ay * sinAngle;
            float mb10 = ax * ay * (1.0F - cosAngle) + az * sinAngle;
            float mb11 = ay * ay * (1.0F - cosAngle) + cosAngle;
            float mb12 = ay * az * (1.0F - cosAngle) - ax * sinAngle;
            float mb20 = az * ax * (1.0F - cosAngle) - ay * sinAngle;
            float mb21 = ax * sinAngle + ay * az * (1.0F - cosAngle);
            float mb22 = az * az * (1.0F - cosAngle) + cosAngle;
            // multiply rotate matrix onto this matrix
            float v00 = values[0];
            float v10 = values[4];
            float v20 = values[8];
            float v01 = values[1];
            float v11 = values[5];
            float v21 = values[9];
            float v02 = values[2];
            float v12 = values[6];
            float v22 = values[10];
            float v03 = values[3];
            float v13 = values[7];
            float v23 = values[11];

            // Continuing the PI/2 example from identity, values[0] becomes 0, values[4] -1,
            // values[1] 1 and values[5] 0, so the point (1, 0, 0) then maps to (0, 1, 0).
            values[0] = v00 * mb00 + v10 * mb10 + v20 * mb20;
            values[4] = v00 * mb01 + v10 * mb11 + v20 * mb21;
            values[8] = v00 * mb02 + v10 * mb12 + v20 * mb22;
            values[1] = v01 * mb00 + v11 * mb10 + v21 * mb20;
            values[5] = v01 * mb01 + v11 * mb11 + v21 * mb21;
            values[9] = v01 * mb02 + v11 * mb12 + v21 * mb22;
            values[2] = v02 * mb00 + v12 * mb10 + v22 * mb20;
            values[6] = v02 * mb01 + v12 * mb11 + v22 * mb21;
            values[10] = v02 * mb02 + v12 * mb12 + v22 * mb22;
            values[3] = v03 * mb00 + v13 * mb10 + v23 * mb20;
            values[7] = v03 * mb01 + v13 * mb11 + v23 * mb21;
            values[11] = v03 * mb02 + v13 * mb12 + v23 * mb22;
        }
        return this;
    }

    /**
     * Computes this = this * mRhs, so mRhs's transform acts on points before the current one.
     */
    public final Matrix4 multiply(Matrix4 mRhs)
    {
        return setProduct(this, mRhs);
    }

    /**
     * Sets this to mLhs * mRhs. Either argument may be this itself, as multiply passes, because
     * all 32 inputs are read into locals before any element of values is written. A null argument
     * throws NullPointerException naming the side.
     */
    public final Matrix4 setProduct(Matrix4 mLhs, Matrix4 mRhs)
    {
    
        if (mLhs == null)
            throw new NullPointerException( "lhs = null" );
        if (mRhs == null)
            throw new NullPointerException( "rhs = null" );
        // load matrix into local variables
        float mL00 = mLhs.values[0];
        float mL01 = mLhs.values[1];
        float mL02 = mLhs.values[2];
        float mL03 = mLhs.values[3];
        float mL10 = mLhs.values[4];
        float mL11 = mLhs.values[5];
        float mL12 = mLhs.values[6];
        float mL13 = mLhs.values[7];
        float mL20 = mLhs.values[8];
        float mL21 = mLhs.values[9];
        float mL22 = mLhs.values[10];
        float mL23 = mLhs.values[11];
        float mL30 = mLhs.values[12];
        float mL31 = mLhs.values[13];
        float mL32 = mLhs.values[14];
        float mL33 = mLhs.values[15];
        float mR00 = mRhs.values[0];
        float mR01 = mRhs.values[1];
        float mR02 = mRhs.values[2];
        float mR03 = mRhs.values[3];
        float mR10 = mRhs.values[4];
        float mR11 = mRhs.values[5];
        float mR12 = mRhs.values[6];
        float mR13 = mRhs.values[7];
        float mR20 = mRhs.values[8];
        float mR21 = mRhs.values[9];
        float mR22 = mRhs.values[10];
        float mR23 = mRhs.values[11];
        float mR30 = mRhs.values[12];
        float mR31 = mRhs.values[13];
        float mR32 = mRhs.values[14];
        float mR33 = mRhs.values[15];
        // Each result (row r, column c) is the sum over k of lhs(r, k) * rhs(k, c); in the local
        // names, the first digit is the column and the second the row.
        values[0] = mL00 * mR00 + mL10 * mR01 + mL20 * mR02 + mL30 * mR03;
        values[4] = mL00 * mR10 + mL10 * mR11 + mL20 * mR12 + mL30 * mR13;
        values[8] = mL00 * mR20 + mL10 * mR21 + mL20 * mR22 + mL30 * mR23;
        values[12] = mL00 * mR30 + mL10 * mR31 + mL20 * mR32 + mL30 * mR33;
        values[1] = mL01 * mR00 + mL11 * mR01 + mL21 * mR02 + mL31 * mR03;
        values[5] = mL01 * mR10 + mL11 * mR11 + mL21 * mR12 + mL31 * mR13;
        values[9] = mL01 * mR20 + mL11 * mR21 + mL21 * mR22 + mL31 * mR23;
        values[13] = mL01 * mR30 + mL11 * mR31 + mL21 * mR32 + mL31 * mR33;
        values[2] = mL02 * mR00 + mL12 * mR01 + mL22 * mR02 + mL32 * mR03;
        values[6] = mL02 * mR10 + mL12 * mR11 + mL22 * mR12 + mL32 * mR13;
        values[10] = mL02 * mR20 + mL12 * mR21 + mL22 * mR22 + mL32 * mR23;
        values[14] = mL02 * mR30 + mL12 * mR31 + mL22 * mR32 + mL32 * mR33;
        values[3] = mL03 * mR00 + mL13 * mR01 + mL23 * mR02 + mL33 * mR03;
        values[7] = mL03 * mR10 + mL13 * mR11 + mL23 * mR12 + mL33 * mR13;
        values[11] = mL03 * mR20 + mL13 * mR21 + mL23 * mR22 + mL33 * mR23;
        values[15] = mL03 * mR30 + mL13 * mR31 + mL23 * mR32 + mL33 * mR33;
        return this;
    }

    /**
     * Treats vec as a point with w = 1: the upper three rows are applied and the translation is
     * added. Row 3 is ignored, so no perspective divide happens. The vector is changed in place
     * and the matrix, not vec, is returned.
     */
    public final Matrix4 transformVector(Vector3 vec)
    {
        if (vec == null)
            throw new NullPointerException( "vec = null" );
        // x, y and z are copied first so that the new vec.x is not read back when vec.y and vec.z
        // are computed.
        float x = vec.x;
        float y = vec.y;
        float z = vec.z;
        vec.x = values[0] * x + values[4] * y + values[8] * z + values[12];
        vec.y = values[1] * x + values[5] * y + values[9] * z + values[13];
        vec.z = values[2] * x + values[6] * y + values[10] * z + values[14];
        return this;
    }

    /**
     * Inverts by cofactor expansion: each new entry is a signed 3x3 minor of the old matrix, later
     * divided by the 4x4 determinant.
     */
    public final Matrix4 invert()
    {
        float m00 = values[0];
        float m01 = values[1];
        float m02 = values[2];
        float m03 = values[3];
        float m10 = values[4];
        float m11 = values[5];
        float m12 = values[6];
        float m13 = values[7];
        float m20 = values[8];
        float m21 = values[9];
        float m22 = values[10];
        float m23 = values[11];
        float m30 = values[12];
        float m31 = values[13];
        float m32 = values[14];
        float m33 = values[15];
        // The determinant as its 24 signed products of one element from each row and column.
        float fDenominator = m00 * m11 * m22 * m33 + m00 * m21 * m32 * m13
                + m00 * m31 * m12 * m23 + m10 * m01 * m32 * m23
                + m10 * m21 * m02 * m33 + m10 * m31 * m22 * m03
                + m20 * m01 * m12 * m33 + m20 * m11 * m32 * m03
                + m20 * m31 * m02 * m13 + m30 * m01 * m22 * m13
                + m30 * m11 * m02 * m23 + m30 * m21 * m12 * m03

                - m00 * m11 * m32 * m23 - m00 * m21 * m12 * m33
                - m00 * m31 * m22 * m13 - m10 * m01 * m22 * m33
                - m10 * m21 * m32 * m03 - m10 * m31 * m02 * m23
                - m20 * m01 * m32 * m13 - m20 * m11 * m02 * m33
                - m20 * m31 * m12 * m03 - m30 * m01 * m12 * m23
                - m30 * m11 * m22 * m03 - m30 * m21 * m02 * m13;
        // An exactly zero determinant returns with the matrix left as it was; a very small
        // non-zero determinant still goes through the division.
        if (0.0F == fDenominator)
            return this;
        float fInvDenom = 1.0F / fDenominator;
        values[0] = m11 * m22 * m33 + m21 * m32 * m13 + m31 * m12 * m23
                - m11 * m32 * m23 - m21 * m12 * m33 - m31 * m22 * m13;
        values[4] = m10 * m32 * m23 + m20 * m12 * m33 + m30 * m22 * m13
                - m10 * m22 * m33 - m20 * m32 * m13 - m30 * m12 * m23;
        values[8] = m10 * m21 * m33 + m20 * m31 * m13 + m30 * m11 * m23
                - m10 * m31 * m23 - m20 * m11 * m33 - m30 * m21 * m13;
        values[12] = m10 * m31 * m22 + m20 * m11 * m32 + m30 * m21 * m12
                - m10 * m21 * m32 - m20 * m31 * m12 - m30 * m11 * m22;
        values[1] = m01 * m32 * m23 + m21 * m02 * m33 + m31 * m22 * m03
                - m01 * m22 * m33 - m21 * m32 * m03 - m31 * m02 * m23;
        values[5] = m00 * m22 * m33 + m20 * m32 * m03 + m30 * m02 * m23
                - m00 * m32 * m23 - m20 * m02 * m33 - m30 * m22 * m03;
        values[9] = m00 * m31 * m23 + m20 * m01 * m33 + m30 * m21 * m03
                - m00 * m21 * m33 - m20 * m31 * m03 - m30 * m01 * m23;
        values[13] = m00 * m21 * m32 + m20 * m31 * m02 + m30 * m01 * m22
                - m00 * m31 * m22 - m20 * m01 * m32 - m30 * m21 * m02;
        values[2] = m01 * m12 * m33 + m11 * m32 * m03 + m31 * m02 * m13
                - m01 * m32 * m13 - m11 * m02 * m33 - m31 * m12 * m03;
        values[6] = m00 * m32 * m13 + m10 * m02 * m33 + m30 * m12 * m03
                - m00 * m12 * m33 - m10 * m32 * m03 - m30 * m02 * m13;
        values[10] = m00 * m11 * m33 + m10 * m31 * m03 + m30 * m01 * m13
                - m00 * m31 * m13 - m10 * m01 * m33 - m30 * m11 * m03;
        values[14] = m00 * m31 * m12 + m10 * m01 * m32 + m30 * m11 * m02
                - m00 * m11 * m32 - m10 * m31 * m02 - m30 * m01 * m12;
        values[3] = m01 * m22 * m13 + m11 * m02 * m23 + m21 * m12 * m03
                - m01 * m12 * m23 - m11 * m22 * m03 - m21 * m02 * m13;
        values[7] = m00 * m12 * m23 + m10 * m22 * m03 + m20 * m02 * m13
                - m00 * m22 * m13 - m10 * m02 * m23 - m20 * m12 * m03;
        values[11] = m00 * m21 * m13 + m10 * m01 * m23 + m20 * m11 * m03
                - m00 * m11 * m23 - m10 * m21 * m03 - m20 * m01 * m13;
        values[15] = m00 * m11 * m22 + m10 * m21 * m02 + m20 * m01 * m12
                - m00 * m21 * m12 - m10 * m01 * m22 - m20 * m11 * m02;
        // Scales the cofactors by 1 / determinant; for diag(2, 2, 2, 1) the determinant is 8 and
        // values[0] = m11 * m22 * m33 = 4 becomes 0.5.
        values[0] *= fInvDenom;values[4] *= fInvDenom;values[8] *= fInvDenom;values[12] *= fInvDenom;
        values[1] *= fInvDenom;values[5] *= fInvDenom;values[9] *= fInvDenom;values[13] *= fInvDenom;
        values[2] *= fInvDenom;values[6] *= fInvDenom;values[10] *= fInvDenom;values[14] *= fInvDenom;
        values[3] *= fInvDenom;values[7] *= fInvDenom;values[11] *= fInvDenom;values[15] *= fInvDenom;
        return this;
    }

    /**
     * Multiplies columns 0 to 2 by sx, sy and sz, which equals right-multiplying by diag(sx, sy,
     * sz, 1). Translation is unchanged, so the scale acts before any existing translation. For
     * example, translate(2, 0, 0) then scale(3, 1, 1) maps the point (1, 0, 0) to (5, 0, 0).
     */
    public final Matrix4 scale(float sx, float sy, float sz)
    {
        values[0] *= sx;values[4] *= sy;values[8] *= sz;
        values[1] *= sx;values[5] *= sy;values[9] *= sz;
        values[2] *= sx;values[6] *= sy;values[10] *= sz;
        values[3] *= sx;values[7] *= sy;values[11] *= sz;
        return this;
    }

    @Override
    public final String toString()
    {
        // Lists all sixteen entries in storage order, column by column, as "mN=value" separated by
        // colons.
        return new StringBuffer().append( "m0=" + values[0] + ":" )
                .append( "m1=" + values[1] + ":" )
                .append( "m2=" + values[2] + ":" )
                .append( "m3=" + values[3] + ":" )
                .append( "m4=" + values[4] + ":" )
                .append( "m5=" + values[5] + ":" )
                .append( "m6=" + values[6] + ":" )
                .append( "m7=" + values[7] + ":" )
                .append( "m8=" + values[8] + ":" )
                .append( "m9=" + values[9] + ":" )
                .append( "m10=" + values[10] + ":" )
                .append( "m11=" + values[11] + ":" )
                .append( "m12=" + values[12] + ":" )
                .append( "m13=" + values[13] + ":" )
                .append( "m14=" + values[14] + ":" )
                .append( "m15=" + values[15] )
                .toString();
    }
}
