// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
    private final int[] indices;
    private final int[] stripLengths;

    /** Explicit indices: keeps the first sum(stripLengths) of them. */
    public TriangleStripArray(int[] indices, int[] stripLengths)
    {
        this.stripLengths = copyLengths(stripLengths);
        int count = sum(this.stripLengths);
        if (indices.length < count)
            throw new IllegalArgumentException();
        this.indices = new int[count];
        System.arraycopy(indices, 0, this.indices, 0, count);
    }

    /** Implicit indices: firstIndex, firstIndex + 1, ... */
    public TriangleStripArray(int firstIndex, int[] stripLengths)
    {
        this.stripLengths = copyLengths(stripLengths);
        int count = sum(this.stripLengths);
        indices = new int[count];
        for (int i = 0; i < count; i++)
            indices[i] = firstIndex + i;
    }

    /**
     * Lengths below 3 or an empty array pass here; JSR-184 throws IllegalArgumentException.
     */
    private static int[] copyLengths(int[] stripLengths)
    {
        int[] copy = new int[stripLengths.length];
        System.arraycopy(stripLengths, 0, copy, 0, copy.length);
        return copy;
    }

    private static int sum(int[] values)
    {
        int total = 0;
        for (int i = 0; i < values.length; i++)
            total += values[i];
        return total;
    }
}
