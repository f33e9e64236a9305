// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    private VertexArray positions;
    private float positionScale = 1.0F;
    private final float[] positionBias = new float[3];
    // Two texture units, matching Appearance.
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[] texCoordScales = new float[2];
    private final float[][] texCoordBiases = new float[2][3];
    private VertexArray normals;
    private VertexArray colors;
    private int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
        positionScale = scale;
        copyBias(bias, positionBias);
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
        copyBias(bias, texCoordBiases[index]);
    }

    public void setNormals(VertexArray normals)
    {
        this.normals = normals;
    }

    public void setColors(VertexArray colors)
    {
        this.colors = colors;
    }

    public void setDefaultColor(int argb)
    {
        defaultColor = argb;
    }

    public int getDefaultColor()
    {
        return defaultColor;
    }

    /**
     * Missing bias entries become zero here, where JSR-184 throws IllegalArgumentException for a
     * non-null bias shorter than the array's component count.
     */
    private static void copyBias(float[] bias, float[] store)
    {
        for (int i = 0; i < store.length; i++)
            store[i] = bias != null && i < bias.length ? bias[i] : 0.0F;
    }
}
