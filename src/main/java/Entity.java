/*
 * Base type for scene objects: the constructor marks the entity active and stores its kind, and
 * the render, placement, spin, loading and release hooks do nothing here, leaving subclasses to
 * replace them.
 */
import javax.microedition.m3g.Graphics3D;

public class Entity
{

    Entity(int kind)
    {
        m_active = true;
        // The kind is narrowed to a byte, so values outside -128..127 wrap and getKind returns the
        // wrapped value.
        m_nType = (byte)kind;
    }

    final int getKind()
    {
        return m_nType;
    }

    public void render(Graphics3D g3d)
    {
    }

    public void setPlacementAxis(int x, int y, int z, int angle, int axisX, int axisY, int axisZ)
    {
    }

    public void setSpin(int spin)
    {
    }

    public void loadResource(int resource)
    {
    }

    public void loadMeshData(int type, byte data[])
    {
    }

    public void release()
    {
    }

    public int getRangeBehind()
    {
        return 0;
    }

    /**
     * The range depends only on the global range flag, not on the entity.
     */
    public int getRangeAhead()
    {
        if(GameFlags.extendedRange)
        {
            return 12000;
        } else
        {
            return 8500;
        }
    }

    public boolean isDirectional()
    {
        return false;
    }

    public int getEffectCode()
    {
        return 0;
    }

    private byte m_nType;
    boolean m_active;
}
