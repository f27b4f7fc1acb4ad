package app.roms.scene;

import android.util.FloatMath;

public final class MathUtils
{
    // Function to modulo the angle to [-180.0 ... 180.0[
    public static float normalizeAngle(float angle)
    {
        while (angle < -180.0f)
        {
            angle += 360.0f;
        }

        float f = angle;
        while (180.0f <= f)
        {
            f = f - 360.0f;
        }

        return f;
    }

    // Angle of the vector (x, y) in degrees
    public static float atan2Deg(float y, float x)
    {
        return (180.0f * (float) StrictMath.atan2(y, x)) / 3.1415927f;
    }

    // 2D cross-product
    public static float cross2D(Vector3 a, Vector3 b)
    {
        // Uses x and z, treating the x–z ground plane as 2D.
        return (a.x * b.z) - (a.z * b.x);
    }

    // Absolute value
    public static int absInt(int x)
    {
        if (x < 0)
        {
            return -x;
        }
        else
        {
            return x;
        }
    }

    // Function to modulo the angle to [0.0 ... 360.0[
    public static float normalizeAngle360(float angle)
    {
        while (angle < 0f)
        {
            angle += 360.0f;
        }

        while (360.0f <= angle)
        {
            angle = angle - 360.0f;
        }

        return angle;
    }

    // Degen-safe square root
    public static float safeSqrt(float x)
    {
        // Only exact zero is special-cased; negative input is not handled here.
        if (x == 0.0f)
        {
            return 0.0f;
        }
        else
        {
            return FloatMath.sqrt(x);
        }
    }

    // Absolute value
    public static float abs(float x)
    {
        if (x < 0)
        {
            return -x;
        }
        else
        {
            return x;
        }
    }

    // Sine, cosine and tangent of an angle in degrees
    public static float sinDeg(float angle)
    {
        // Degrees are converted to radians before calling FloatMath.
        return FloatMath.sin((3.1415927f * angle) / 180.0f);
    }

    public static float cosDeg(float angle)
    {
        return FloatMath.cos((3.1415927f * angle) / 180.0f);
    }

    public static float tanDeg(float angle)
    {
        return (float) StrictMath.tan((3.1415927f * angle) / 180.0f);
    }
}
