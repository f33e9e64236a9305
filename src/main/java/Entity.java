import javax.microedition.m3g.Graphics3D;

/**
 * Base for scene objects; every hook is a no-op so subclasses override only what they use.
 */
public class Entity
{

    /**
     * The kind is stored in a byte, so values outside -128..127 wrap.
     */
    Entity(int i)
    {
        m_nType = 0;
        m_active = true;
        m_nType = (byte)i;
    }

    final int getKind()
    {
        return m_nType;
    }

    public void render(Graphics3D m_graphics3D)
    {
    }

    public void setPlacementAxis(int i, int j, int k, int l, int i1, int j1, int k1)
    {
    }

    public void setRotationY(int i)
    {
    }

    public void onEvent(int i)
    {
    }

    public void loadMeshData(int i, byte abyte0[])
    {
    }

    public void release()
    {
    }

    public int getScore()
    {
        return 0;
    }

    /**
     * Power depends only on the global mode flag, not on the entity.
     */
    public int getPower()
    {
        if(GameFlags.extendedRange)
        {
            return 12000;
        } else
        {
            return 8500;
        }
    }

    public boolean isAirborne()
    {
        return false;
    }

    public int getGroup()
    {
        return 0;
    }

    private byte m_nType;
    boolean m_active;
}
