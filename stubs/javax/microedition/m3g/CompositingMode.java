// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean depthTestEnabled = true;
    private boolean depthWriteEnabled = true;
    private float depthOffsetFactor;
    private float depthOffsetUnits;

    /**
     * Stores any int; JSR-184 throws IllegalArgumentException when mode is not a defined blending
     * constant.
     */
    public void setBlending(int mode)
    {
        blending = mode;
    }

    public int getBlending()
    {
        return blending;
    }

    public void setDepthTestEnable(boolean enable)
    {
        depthTestEnabled = enable;
    }

    public boolean isDepthTestEnabled()
    {
        return depthTestEnabled;
    }

    public void setDepthWriteEnable(boolean enable)
    {
        depthWriteEnabled = enable;
    }

    public void setDepthOffset(float factor, float units)
    {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
}
