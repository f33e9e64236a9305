// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;

    private int culling = CULL_BACK;
    private boolean perspectiveCorrection;

    /**
     * Unknown modes kept; JSR-184 throws IllegalArgumentException.
     */
    public void setCulling(int mode)
    {
        culling = mode;
    }

    public int getCulling()
    {
        return culling;
    }

    public void setPerspectiveCorrectionEnable(boolean enable)
    {
        perspectiveCorrection = enable;
    }
}
