import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Builds and draws a flat ribbon of up to 18 vertex pairs along a polyline, reusing one static
 * vertex buffer and appearance for every call.
 */
final class TrackStrip
{

    static short     quadVertices[]      = new short[12];

    static
    {
        // allocated but never kept
        new VertexArray(4, 3, 2);
        new VertexBuffer();
    }

    /**
     * Room for 36 vertices of 3 coordinates each (108 shorts), matching the 36-vertex array below
     * and the single 36-vertex strip.
     */
    static short     stripVertices[]     = new short[108];
    static VertexArray m_vertexArray     = new VertexArray(36, 3, 2);
    static VertexBuffer       vertexBuffer        = new VertexBuffer();
    static Appearance appearance = null;
    static TriangleStripArray stripArray  = null;

    /**
     * Points run backwards from j toward i, each offset half of k to either side; when i is not
     * below j the walk wraps past index 0 to the array end. No bounds check on the 18-pair limit,
     * so a longer span overflows stripVertices.
     */
    public static void buildStrip(Graphics3D m_graphics3D, int i, int j, short aword0[], short aword1[], short aword2[], int k, 
            int l)
    {
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        short c = 0;
        short c1 = 0;
        short c2 = 0;
        int a1 = 0;
        int a3 = 0;
        // Half the width, so the two edge vertices sit k apart in total; for example k = 40 gives
        // 20 on each side.
        int a5 = k >> 1;
        // each segment emits two vertices offset sideways by half the width
        if(i < j) 
        {
            for(int a6 = j - 1; a6 > i + 1; a6--)
            {
                short x0 = aword0[a6];
                short y0 = aword1[a6];
                short z0 = aword2[a6];
                c = aword0[a6 - 1];
                c1 = aword1[a6 - 1];
                c2 = aword2[a6 - 1];
                // Heading from this point to the previous one; adding and subtracting 1024 turns
                // it a quarter circle left and right, which implies 4096 angle units per full
                // turn.
                a1 = FixedMath.atan2(c - x0, c1 - y0);
                // Sine and cosine come back scaled by 4096, so shifting right by 12 restores world
                // units; for example cos 4096 times 20 then shifted gives 20.
                stripVertices[a3 * 6 + 0] = (short)(x0 + (FixedMath.cos(a1 + 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 1] = (short)(y0 + (FixedMath.sin(a1 + 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 2] = (short)z0;
                stripVertices[a3 * 6 + 3] = (short)(x0 + (FixedMath.cos(a1 - 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 4] = (short)(y0 + (FixedMath.sin(a1 - 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 5] = (short)z0;
                a3++;
            }

        } else
        {
            for(int a6 = j - 1; a6 > 0; a6--)
            {
                short x0 = aword0[a6];
                short y0 = aword1[a6];
                short z0 = aword2[a6];
                c = aword0[a6 - 1];
                c1 = aword1[a6 - 1];
                c2 = aword2[a6 - 1];
                a1 = FixedMath.atan2(c - x0, c1 - y0);
                stripVertices[a3 * 6 + 0] = (short)(x0 + (FixedMath.cos(a1 + 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 1] = (short)(y0 + (FixedMath.sin(a1 + 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 2] = (short)z0;
                stripVertices[a3 * 6 + 3] = (short)(x0 + (FixedMath.cos(a1 - 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 4] = (short)(y0 + (FixedMath.sin(a1 - 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 5] = (short)z0;
                a3++;
            }

            // wrap-around segment from the first point back to the last
            if(i < aword0.length - 1 && j > 0)
            {
                short x0 = aword0[0];
                short y0 = aword1[0];
                short z0 = aword2[0];
                c = aword0[aword0.length - 1];
                c1 = aword1[aword0.length - 1];
                c2 = aword2[aword0.length - 1];
                a1 = FixedMath.atan2(c - x0, c1 - y0);
                stripVertices[a3 * 6 + 0] = (short)(x0 + (FixedMath.cos(a1 + 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 1] = (short)(y0 + (FixedMath.sin(a1 + 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 2] = (short)z0;
                stripVertices[a3 * 6 + 3] = (short)(x0 + (FixedMath.cos(a1 - 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 4] = (short)(y0 + (FixedMath.sin(a1 - 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 5] = (short)z0;
                a3++;
            }
            for(int a6 = aword0.length - 1; a6 > i + 1; a6--)
            {
                short x0 = aword0[a6];
                short y0 = aword1[a6];
                short z0 = aword2[a6];
                c = aword0[a6 - 1];
                c1 = aword1[a6 - 1];
                c2 = aword2[a6 - 1];
                a1 = FixedMath.atan2(c - x0, c1 - y0);
                stripVertices[a3 * 6 + 0] = (short)(x0 + (FixedMath.cos(a1 + 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 1] = (short)(y0 + (FixedMath.sin(a1 + 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 2] = (short)z0;
                stripVertices[a3 * 6 + 3] = (short)(x0 + (FixedMath.cos(a1 - 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 4] = (short)(y0 + (FixedMath.sin(a1 - 1024) * a5 >> 12));
                stripVertices[a3 * 6 + 5] = (short)z0;
                a3++;
            }

        }
        // With no segment emitted, the padding uses point j with a zero heading so the strip
        // collapses onto one spot instead of using stale values.
        if(a3 == 0)
        {
            a1 = 0;
            c = aword0[j];
            c1 = aword1[j];
            c2 = aword2[j];
        }
        int a11 = FixedMath.cos(a1 + 1024) * a5 >> 12;
        int a12 = FixedMath.sin(a1 + 1024) * a5 >> 12;
        int a13 = FixedMath.cos(a1 - 1024) * a5 >> 12;
        int a14 = FixedMath.sin(a1 - 1024) * a5 >> 12;
        // pad the remaining slots with the last point
        for(; a3 < 18; a3++)
        {
            stripVertices[a3 * 6 + 0] = (short)(c + a11);
            stripVertices[a3 * 6 + 1] = (short)(c1 + a12);
            stripVertices[a3 * 6 + 2] = (short)c2;
            stripVertices[a3 * 6 + 3] = (short)(c + a13);
            stripVertices[a3 * 6 + 4] = (short)(c1 + a14);
            stripVertices[a3 * 6 + 5] = (short)c2;
        }

        m_vertexArray.set(0, 36, stripVertices);
        // Position scale divides by the global time scale, so all coordinates are read relative to
        // that factor.
        vertexBuffer.setPositions(m_vertexArray, 1.0F / GameFlags.worldScale, null);
        vertexBuffer.setDefaultColor(l);
        // Appearance and strip index are built once and shared by later calls; later width or
        // color changes arrive only through the vertex data and default color.
        if(appearance == null)
        {
            appearance = new Appearance();
            appearance.setCompositingMode(new CompositingMode());
            // Drawn without depth testing, so the ribbon lays over earlier geometry in draw order.
            appearance.getCompositingMode().setDepthTestEnable(false);
            appearance.getCompositingMode().setBlending(68);
            appearance.setPolygonMode(new PolygonMode());
            appearance.getPolygonMode().setCulling(162);
            appearance.getPolygonMode().setPerspectiveCorrectionEnable(false);
        }
        if(stripArray == null)
        {
            int a9[] = {
                36
            };
            stripArray = new TriangleStripArray(0, a9);
        }
        m_graphics3D.render(vertexBuffer, stripArray, appearance, null);
    }
}
