/*
 * Draws a flat ribbon through a ring of points as one triangle strip of 36 vertices. buildStrip
 * turns each point between the oldest and newest into a left and right vertex pair, pads the
 * remaining pairs with copies of the last one, and renders with an appearance built on the first
 * call. All buffers are static and reused, so each call overwrites the data of the one before.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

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
     * 18 pairs of two vertices with three coordinates each, matching the 36-vertex array.
     */
    static short     stripVertices[]     = new short[108];
    /**
     * 36 vertices with three components of 2 bytes each, matching the short coordinates.
     */
    static VertexArray m_vertexArray     = new VertexArray(36, 3, 2);
    static VertexBuffer       vertexBuffer        = new VertexBuffer();
    /**
     * The appearance and the strip indices are created on the first call and reused after that.
     */
    static Appearance appearance = null;
    static TriangleStripArray stripArray  = null;

    /**
     * Points run backwards from next toward oldest, each offset half of width to either side; when
     * oldest is not below next the walk wraps past index 0 to the array end. No bounds check on the
     * 18-pair limit, so a longer span overflows stripVertices.
     */
    public static void buildStrip(Graphics3D g3d, int oldest, int next, short xs[], short ys[], short zs[], int width,
            int color)
    {
        short prevX = 0;
        short prevY = 0;
        short prevZ = 0;
        int heading = 0;
        int pairs = 0;
        // Half the width, so the two edge vertices sit width apart in total; for example 40 gives
        // 20 on each side.
        int halfWidth = width >> 1;
        // each segment emits two vertices offset sideways by half the width
        if(oldest < next) 
        {
            // Example with oldest 2 and next 10: points 9 down to 4 each give a pair, six in all,
            // and point 3 serves only as the previous point of 4.
            for(int point = next - 1; point > oldest + 1; point--)
            {
                short x0 = xs[point];
                short y0 = ys[point];
                short z0 = zs[point];
                prevX = xs[point - 1];
                prevY = ys[point - 1];
                prevZ = zs[point - 1];
                // The heading points from the current point toward the older one; the two vertices
                // use heading+1024 and heading-1024, one on each side.
                heading = FixedMath.atan2(prevX - x0, prevY - y0);
                stripVertices[pairs * 6 + 0] = (short)(x0 + (FixedMath.cos(heading + 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 1] = (short)(y0 + (FixedMath.sin(heading + 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 2] = z0;
                stripVertices[pairs * 6 + 3] = (short)(x0 + (FixedMath.cos(heading - 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 4] = (short)(y0 + (FixedMath.sin(heading - 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 5] = z0;
                pairs++;
            }

        } else
        {
            // Example with 20 points, oldest 15 and next 5: points 4 to 1 give four pairs, point 0
            // joined to point 19 gives one, and points 19 to 17 give three, so eight pairs are
            // built and ten are padded.
            for(int point = next - 1; point > 0; point--)
            {
                short x0 = xs[point];
                short y0 = ys[point];
                short z0 = zs[point];
                prevX = xs[point - 1];
                prevY = ys[point - 1];
                prevZ = zs[point - 1];
                heading = FixedMath.atan2(prevX - x0, prevY - y0);
                stripVertices[pairs * 6 + 0] = (short)(x0 + (FixedMath.cos(heading + 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 1] = (short)(y0 + (FixedMath.sin(heading + 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 2] = z0;
                stripVertices[pairs * 6 + 3] = (short)(x0 + (FixedMath.cos(heading - 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 4] = (short)(y0 + (FixedMath.sin(heading - 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 5] = z0;
                pairs++;
            }

            // wrap-around segment from the first point back to the last
            if(oldest < xs.length - 1 && next > 0)
            {
                short x0 = xs[0];
                short y0 = ys[0];
                short z0 = zs[0];
                prevX = xs[xs.length - 1];
                prevY = ys[xs.length - 1];
                prevZ = zs[xs.length - 1];
                heading = FixedMath.atan2(prevX - x0, prevY - y0);
                stripVertices[pairs * 6 + 0] = (short)(x0 + (FixedMath.cos(heading + 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 1] = (short)(y0 + (FixedMath.sin(heading + 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 2] = z0;
                stripVertices[pairs * 6 + 3] = (short)(x0 + (FixedMath.cos(heading - 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 4] = (short)(y0 + (FixedMath.sin(heading - 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 5] = z0;
                pairs++;
            }
            for(int point = xs.length - 1; point > oldest + 1; point--)
            {
                short x0 = xs[point];
                short y0 = ys[point];
                short z0 = zs[point];
                prevX = xs[point - 1];
                prevY = ys[point - 1];
                prevZ = zs[point - 1];
                heading = FixedMath.atan2(prevX - x0, prevY - y0);
                stripVertices[pairs * 6 + 0] = (short)(x0 + (FixedMath.cos(heading + 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 1] = (short)(y0 + (FixedMath.sin(heading + 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 2] = z0;
                stripVertices[pairs * 6 + 3] = (short)(x0 + (FixedMath.cos(heading - 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 4] = (short)(y0 + (FixedMath.sin(heading - 1024) * halfWidth >> 12));
                stripVertices[pairs * 6 + 5] = z0;
                pairs++;
            }

        }
        // With no segment emitted, the padding uses point next with a zero heading so the strip
        // collapses onto one spot instead of using stale values.
        if(pairs == 0)
        {
            heading = 0;
            prevX = xs[next];
            prevY = ys[next];
            prevZ = zs[next];
        }
        // The padding keeps the last heading and the last previous point, so all padded pairs sit
        // on the same two spots and their triangles have no area.
        int leftX = FixedMath.cos(heading + 1024) * halfWidth >> 12;
        int leftY = FixedMath.sin(heading + 1024) * halfWidth >> 12;
        int rightX = FixedMath.cos(heading - 1024) * halfWidth >> 12;
        int rightY = FixedMath.sin(heading - 1024) * halfWidth >> 12;
        // pad the remaining slots with the last point
        for(; pairs < 18; pairs++)
        {
            stripVertices[pairs * 6 + 0] = (short)(prevX + leftX);
            stripVertices[pairs * 6 + 1] = (short)(prevY + leftY);
            stripVertices[pairs * 6 + 2] = prevZ;
            stripVertices[pairs * 6 + 3] = (short)(prevX + rightX);
            stripVertices[pairs * 6 + 4] = (short)(prevY + rightY);
            stripVertices[pairs * 6 + 5] = prevZ;
        }

        // All 36 vertices are uploaded on every call, padding included, so the strip always has
        // the same length.
        m_vertexArray.set(0, 36, stripVertices);
        // Position scale divides by the global world scale, so all coordinates are read relative to
        // that factor.
        vertexBuffer.setPositions(m_vertexArray, 1.0F / GameFlags.worldScale, null);
        // No colour array is set, so this one default colour covers the whole strip.
        vertexBuffer.setDefaultColor(color);
        if(appearance == null)
        {
            appearance = new Appearance();
            appearance.setCompositingMode(new CompositingMode());
            // With depth testing off, the ribbon is drawn over whatever was rendered before it;
            // REPLACE writes its colour without blending, and culling is off so both faces show.
            appearance.getCompositingMode().setDepthTestEnable(false);
            appearance.getCompositingMode().setBlending(CompositingMode.REPLACE);
            appearance.setPolygonMode(new PolygonMode());
            appearance.getPolygonMode().setCulling(PolygonMode.CULL_NONE);
            appearance.getPolygonMode().setPerspectiveCorrectionEnable(false);
        }
        if(stripArray == null)
        {
            // One strip of 36 vertices, with implicit indices starting at 0.
            stripArray = new TriangleStripArray(0, new int[] {
                36
            });
        }
        // A null transform renders the positions as given, after the scale set above.
        g3d.render(vertexBuffer, stripArray, appearance, null);
    }
}
