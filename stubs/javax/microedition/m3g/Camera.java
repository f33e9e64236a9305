// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node
{
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        if (fovy <= 0.0F || fovy >= 180.0F || aspectRatio <= 0.0F || near <= 0.0F || far <= 0.0F || near == far)
            throw new IllegalArgumentException();
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
