// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
// Transform is a real 4x4 float matrix, stored row-major as JSR-184 specifies.
package javax.microedition.m3g;

public class Transform
{
    private final float[] m = new float[16];
    private final float[] temp = new float[16];

    public Transform()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        for (int i = 0; i < 16; i++)
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
    }

    public void set(Transform transform)
    {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix)
    {
        if (matrix.length < 16)
            throw new IllegalArgumentException();
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix)
    {
        if (matrix.length < 16)
            throw new IllegalArgumentException();
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform)
    {
        postMultiply(transform.m);
    }

    public void postRotate(float angle, float ax, float ay, float az)
    {
        if (angle == 0.0F)
            return;
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle throws ArithmeticException here, where JSR-184 throws
        // IllegalArgumentException.
        if (length == 0.0F)
            throw new ArithmeticException();
        ax /= length;
        ay /= length;
        az /= length;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1.0F - c;
        float[] r = {
            t * ax * ax + c,      t * ax * ay - s * az, t * ax * az + s * ay, 0.0F,
            t * ax * ay + s * az, t * ay * ay + c,      t * ay * az - s * ax, 0.0F,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c,      0.0F,
            0.0F,                 0.0F,                 0.0F,                 1.0F
        };
        postMultiply(r);
    }

    public void postScale(float sx, float sy, float sz)
    {
        for (int row = 0; row < 4; row++)
        {
            m[row * 4] *= sx;
            m[row * 4 + 1] *= sy;
            m[row * 4 + 2] *= sz;
        }
    }

    public void postTranslate(float tx, float ty, float tz)
    {
        for (int row = 0; row < 4; row++)
            m[row * 4 + 3] += m[row * 4] * tx + m[row * 4 + 1] * ty + m[row * 4 + 2] * tz;
    }

    // this = this * b
    private void postMultiply(float[] b)
    {
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                temp[row * 4 + col] = m[row * 4] * b[col] + m[row * 4 + 1] * b[4 + col]
                        + m[row * 4 + 2] * b[8 + col] + m[row * 4 + 3] * b[12 + col];
        System.arraycopy(temp, 0, m, 0, 16);
    }
}
