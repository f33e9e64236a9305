// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    private final int vertexCount;
    private final int componentCount;
    private final byte[] bytes;
    private final short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2)
            throw new IllegalArgumentException();
        vertexCount = numVertices;
        componentCount = numComponents;
        bytes = componentSize == 1 ? new byte[numVertices * numComponents] : null;
        shorts = componentSize == 2 ? new short[numVertices * numComponents] : null;
    }

    public void set(int firstVertex, int numVertices, byte[] values)
    {
        if (bytes == null)
            throw new IllegalStateException();
        checkRange(firstVertex, numVertices, values.length);
        System.arraycopy(values, 0, bytes, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, short[] values)
    {
        if (shorts == null)
            throw new IllegalStateException();
        checkRange(firstVertex, numVertices, values.length);
        System.arraycopy(values, 0, shorts, firstVertex * componentCount, numVertices * componentCount);
    }

    private void checkRange(int firstVertex, int numVertices, int valueCount)
    {
        if (numVertices < 0 || valueCount < numVertices * componentCount)
            throw new IllegalArgumentException();
        if (firstVertex < 0 || firstVertex + numVertices > vertexCount)
            throw new IndexOutOfBoundsException();
    }
}
