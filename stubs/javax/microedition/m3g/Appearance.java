// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    // Two texture units, as on most JSR-184 phones; other indices throw IndexOutOfBoundsException.
    private final Texture2D[] textures = new Texture2D[2];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Material material;
    private Fog fog;

    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode()
    {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode()
    {
        return polygonMode;
    }

    public void setMaterial(Material material)
    {
        this.material = material;
    }

    public void setFog(Fog fog)
    {
        this.fog = fog;
    }

    public void setTexture(int index, Texture2D texture)
    {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index)
    {
        return textures[index];
    }
}
