// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
    private final float[] translation = new float[3];
    private final Transform transform = new Transform();

    Transformable()
    {
    }

    public void setTranslation(float tx, float ty, float tz)
    {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void setTransform(Transform transform)
    {
        if (transform == null)
            this.transform.setIdentity();
        else
            this.transform.set(transform);
    }
}
