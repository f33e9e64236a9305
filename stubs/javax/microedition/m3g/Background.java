// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D
{
    private boolean colorClearEnabled = true;

    public void setColorClearEnable(boolean enable)
    {
        colorClearEnabled = enable;
    }
}
