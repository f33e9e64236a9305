/*
 * Builds and draws one textured M3G primitive: a flat quad in the x = 0 plane, or a nine-vertex
 * panel or six-vertex pivot shape that each pull one vertex to x = -10. Setup runs in order: the
 * constructor for size and offsets, setRegion for the texel region and texture scale, setExtras or
 * setPivot for the kind, buildMesh to upload positions and texture coordinates, then
 * setAppearance. Geometry passes through static scratch arrays, so only one build may run at a
 * time, and parts of one kind share a cached triangle strip. Drawing uses either a caller's
 * transform or one aimed between two points, with setUvOffset shifting the texture per frame.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MeshPart {
    /**
     * 0 builds a quad, 1 a panel, 2 a pivot shape; any other value is built and cached as a quad.
     */
    private byte kind;
    /**
     * Hold full extents: every builder uses the value shifted right by one as the half size, so
     * 165 gives corners at -82 and 82.
     */
    private short halfWidth;
    private short halfHeight;
    private short offsetX = 0;
    private short offsetY = 0;
    /**
     * Texel region inside the texture: start and size in pixels.
     */
    private short uStart;
    private short vStart;
    private short uSize;
    private short vSize;
    /**
     * Divide texSize to give scaleU and scaleV; a 0 in either turns both scales to 0.
     */
    private short frameCols;
    private short frameRows;
    private short extraX;
    private short extraU;
    private short extraV;
    private short extraW;
    private short extraH;
    private short extraS;
    private short extraT;
    private short pivotX;
    private short pivotY;
    /**
     * Written by a builder and dropped by buildMesh after upload; being static, they are shared by
     * all parts.
     */
    private static short[] vertexPos;
    private static short[] vertexUv;
    /**
     * Larger of frameCols and frameRows. Tex coords are stored as texel times scale and scaled
     * back by 1 / texSize: a 64 by 32 texture gives texSize 64, scaleU 1 and scaleV 2, so texel v
     * 32 becomes 64 and then 1.0.
     */
    private int texSize;
    private int scaleU = 1;
    private int scaleV = 1;
    static float[] matrix = new float[16];
    private Transform transform = new Transform();
    public VertexBuffer vertices = null;
    public IndexBuffer strip = null;
    public Appearance appearance = null;
    /**
     * One strip per kind slot, shared by every part of that kind.
     */
    public static TriangleStripArray[] stripCache = null;
    public int defaultColor = -256;
    public Texture texture = null;

    static {
        new Transform();
    }

    public MeshPart() {
    }

    /**
     * Releases the texture and detaches what the appearance and vertex buffer hold. Each step
     * checks for null, so a second call only clears transform again; renderBetween needs transform
     * and must not be used after this.
     */
    public final void dispose() {
        if (texture != null) {
            texture.release();
            texture = null;
        }
        if (appearance != null) {
            appearance.setCompositingMode(null);
            appearance.setPolygonMode(null);
            appearance.setMaterial(null);
            appearance.setTexture(0, null);
            appearance = null;
        }
        if (vertices != null) {
            vertices.setNormals(null);
            vertices.setColors(null);
            vertices.setPositions(null, 0.0F, null);
            vertices.setTexCoords(0, null, 0.0F, null);
            vertices = null;
        }
        transform = null;
    }

    /**
     * Only stores sizes and offsets; no geometry exists until setRegion and buildMesh run.
     */
    public MeshPart(int kind, int halfWidth2, int halfHeight2, int offsetFlags) {
        this.kind = (byte)kind;
        this.halfWidth = (short)halfWidth2;
        this.halfHeight = (short)halfHeight2;
        // Flag bit 2 shifts the quad sideways by half its stored size, bit 1 shifts it up;
        // only buildQuad uses these offsets.
        if ((offsetFlags & 2) != 0)
            offsetX = (short)(this.halfWidth >> 1);
        // The 300 by 600 row with flag 1 gets offsetY 300, so buildQuad's z range of -300 to 300
        // moves to 0 to 600 and the bottom edge sits at the origin.
        if ((offsetFlags & 1) != 0)
            offsetY = (short)(this.halfHeight >> 1);
    }

    public final int getKind() {
        return this.kind;
    }

    /**
     * Must precede buildMesh, which reads texSize and the region. With no texture both sizes are
     * 0, texSize is 0 and buildMesh leaves out texture coordinates.
     */
    public final void setRegion(int uStart, int vStart, int uSize, int vSize, int frameCols, int frameRows) {
        this.uStart = (short)uStart;
        this.vStart = (short)vStart;
        this.uSize = (short)uSize;
        this.vSize = (short)vSize;
        this.frameCols = (short)frameCols;
        this.frameRows = (short)frameRows;
        // texture coordinates are scaled by the larger of the two dimensions
        this.texSize = this.frameCols;
        if (frameCols > frameRows)
            this.texSize = frameCols;
        else if (frameCols < frameRows)
            this.texSize = frameRows;
    }

    public final void setExtras(int extraX, int extraU, int extraV, int extraW, int extraH, int extraS, int extraT) {
        this.extraX = (short)extraX;
        this.extraU = (short)extraU;
        this.extraV = (short)extraV;
        this.extraW = (short)extraW;
        this.extraH = (short)extraH;
        this.extraS = (short)extraS;
        this.extraT = (short)extraT;
    }

    public final void setPivot(int pivotX2, int pivotY2) {
        this.pivotX = (short)pivotX2;
        this.pivotY = (short)pivotY2;
    }

    /**
     * Runs the builder for the kind, which fills the scratch arrays and returns how many vertices
     * it used, then uploads that many 16-bit values.
     */
    public final void buildMesh() {
        int vertexCount = 0;
        switch (kind) {
        case 0:
            vertexCount = buildQuad();
            break;

        case 1:
            vertexCount = buildPanel();
            break;

        case 2:
            vertexCount = buildSkewQuad();
            break;

        default:
            vertexCount = buildQuad();
            break;
        }
        vertices = new VertexBuffer();
        VertexArray posBuffer;
        (posBuffer = new VertexArray(vertexCount, 3, 2)).set(0, vertexCount, vertexPos);
        // Positions are scaled by 1 / worldScale, matching the translations that Actor and
        // renderPart divide by worldScale.
        vertices.setPositions(posBuffer, 1.0F / GameFlags.worldScale, null);
        // With the scratch arrays dropped, each build relies on its builder to allocate them
        // again.
        vertexPos = null;

        if (texSize > 0) {
            VertexArray uvBuffer;
            (uvBuffer = new VertexArray(vertexCount, 2, 2)).set(0, vertexCount, vertexUv);
            // Scale 1 / texSize turns the texel-times-scale values back into 0 to 1 coordinates.
            vertices.setTexCoords(0, uvBuffer, 1.0F / (float) texSize, null);
            vertexUv = null;
        }

        vertices.setColors(null);

        // One strip per kind is cached because every part of a kind has the same vertex count;
        // other kinds build a quad, so they share kind 0's slot.
        if (stripCache == null)
            stripCache = new TriangleStripArray[3];

        byte idx = kind;
        if (kind < 0 || kind > 2)
            idx = 0;

        // A TriangleStripArray starting at index 0 uses vertices 0 to vertexCount - 1 as a single
        // strip.
        if (stripCache[idx] == null) {
            int[] arg1 = {
                vertexCount
            };
            stripCache[idx] = new TriangleStripArray(0, arg1);
        }
        strip = stripCache[idx];
        transform.setIdentity();
    }

    /**
     * Four corners at x = 0, ordered right-top, right-bottom, left-top, left-bottom so the strip
     * forms two triangles; the right column takes u from the region's end and the top row v from
     * its start. Only this builder applies offsetX and offsetY.
     */
    private int buildQuad() {
        // Each scale is texSize divided by its own dimension; with a zero texture size both become
        // 0.
        if (frameCols > 0 && frameRows > 0) {
            scaleU = texSize / frameCols;
            scaleV = texSize / frameRows;
        } else {
            scaleU = 0;
            scaleV = 0;
        }
        vertexPos = null;
        vertexUv = null;
        vertexPos = new short[10 * 3];
        vertexUv = new short[10 * 2];
        vertexPos[3 * 0 + 0] = 0;
        vertexPos[3 * 0 + 1] = (short) ((halfWidth >> 1) + offsetX);
        vertexPos[3 * 0 + 2] = (short) ((halfHeight >> 1) + offsetY);
        vertexUv[2 * 0 + 0] = (short) ((uStart + uSize) * scaleU);
        vertexUv[2 * 0 + 1] = (short) (vStart * scaleV);
        vertexPos[3 * 1 + 0] = 0;
        vertexPos[3 * 1 + 1] = (short) ((halfWidth >> 1) + offsetX);
        vertexPos[3 * 1 + 2] = (short) (-(halfHeight >> 1) + offsetY);
        vertexUv[2 * 1 + 0] = (short) ((uStart + uSize) * scaleU);
        vertexUv[2 * 1 + 1] = (short) ((vStart + vSize) * scaleV);
        vertexPos[3 * 2 + 0] = 0;
        vertexPos[3 * 2 + 1] = (short) (-(halfWidth >> 1) + offsetX);
        vertexPos[3 * 2 + 2] = (short) ((halfHeight >> 1) + offsetY);
        vertexUv[2 * 2 + 0] = (short) (uStart * scaleU);
        vertexUv[2 * 2 + 1] = (short) (vStart * scaleV);
        vertexPos[3 * 3 + 0] = 0;
        vertexPos[3 * 3 + 1] = (short) (-(halfWidth >> 1) + offsetX);
        vertexPos[3 * 3 + 2] = (short) (-(halfHeight >> 1) + offsetY);
        vertexUv[2 * 3 + 0] = (short) (uStart * scaleU);
        vertexUv[2 * 3 + 1] = (short) ((vStart + vSize) * scaleV);
        return 4;
    }

    /**
     * The first four vertices match the quad without offsets. Vertex 4 repeats vertex 3 and vertex
     * 6 repeats vertex 5's position, so the triangles over those pairs have zero area and only
     * link the strip. Vertices 5 to 7 lie on the centre line and vertex 8 sits at x = -10 on the
     * origin.
     */
    private int buildPanel() {
        if (frameCols > 0 && frameRows > 0) {
            scaleU = texSize / frameCols;
            scaleV = texSize / frameRows;
        } else {
            scaleU = 0;
            scaleV = 0;
        }
        // With the 40 by 40 row and extraX 35, vertex 5 lands at z = -20 + 35 = 15 and vertex 7 at
        // 20 - 35 = -15.
        short top = extraX;
        vertexPos = null;
        vertexUv = null;
        vertexPos = new short[10 * 3];
        vertexUv = new short[10 * 2];
        vertexPos[3 * 0 + 0] = 0;
        vertexPos[3 * 0 + 1] = (short) (halfWidth >> 1);
        vertexPos[3 * 0 + 2] = (short) (halfHeight >> 1);
        vertexUv[2 * 0 + 0] = (short) ((uStart + uSize) * scaleU);
        vertexUv[2 * 0 + 1] = (short) (vStart * scaleV);
        vertexPos[3 * 1 + 0] = 0;
        vertexPos[3 * 1 + 1] = (short) (halfWidth >> 1);
        vertexPos[3 * 1 + 2] = (short) -(halfHeight >> 1);
        vertexUv[2 * 1 + 0] = (short) ((uStart + uSize) * scaleU);
        vertexUv[2 * 1 + 1] = (short) ((vStart + vSize) * scaleV);
        vertexPos[3 * 2 + 0] = 0;
        vertexPos[3 * 2 + 1] = (short) -(halfWidth >> 1);
        vertexPos[3 * 2 + 2] = (short) (halfHeight >> 1);
        vertexUv[2 * 2 + 0] = (short) (uStart * scaleU);
        vertexUv[2 * 2 + 1] = (short) (vStart * scaleV);
        vertexPos[3 * 3 + 0] = 0;
        vertexPos[3 * 3 + 1] = (short) -(halfWidth >> 1);
        vertexPos[3 * 3 + 2] = (short) -(halfHeight >> 1);
        vertexUv[2 * 3 + 0] = (short) (uStart * scaleU);
        vertexUv[2 * 3 + 1] = (short) ((vStart + vSize) * scaleV);
        vertexPos[3 * 4 + 0] = 0;
        vertexPos[3 * 4 + 1] = (short) -(halfWidth >> 1);
        vertexPos[3 * 4 + 2] = (short) -(halfHeight >> 1);
        vertexUv[2 * 4 + 0] = (short) (uStart * scaleU);
        vertexUv[2 * 4 + 1] = (short) ((vStart + vSize) * scaleV);
        vertexPos[3 * 5 + 0] = 0;
        vertexPos[3 * 5 + 1] = 0;
        vertexPos[3 * 5 + 2] = (short) (-(halfHeight >> 1) + top);
        vertexUv[2 * 5 + 0] = (short) ((uStart + (uSize >> 1)) * scaleU);
        vertexUv[2 * 5 + 1] = (short) ((vStart + vSize) * scaleV);
        vertexPos[3 * 6 + 0] = 0;
        vertexPos[3 * 6 + 1] = 0;
        vertexPos[3 * 6 + 2] = (short) (-(halfHeight >> 1) + top);
        // Vertices 6 to 8 take their texture coordinates from setExtras rather than the region, so
        // they can sample texels outside it.
        vertexUv[2 * 6 + 0] = (short) (extraW * scaleU);
        vertexUv[2 * 6 + 1] = (short) (extraH * scaleV);
        vertexPos[3 * 7 + 0] = 0;
        vertexPos[3 * 7 + 1] = 0;
        vertexPos[3 * 7 + 2] = (short) ((halfHeight >> 1) - top);
        vertexUv[2 * 7 + 0] = (short) (extraU * scaleU);
        vertexUv[2 * 7 + 1] = (short) (extraV * scaleV);
        vertexPos[3 * 8 + 0] = -10;
        vertexPos[3 * 8 + 1] = 0;
        vertexPos[3 * 8 + 2] = 0;
        vertexUv[2 * 8 + 0] = (short) (extraS * scaleU);
        vertexUv[2 * 8 + 1] = (short) (extraT * scaleV);
        return 9;
    }

    /**
     * Three outer corners, a vertex at the pivot texel's matching position, then the bottom-left
     * corner pulled to x = -10 and the bottom-right corner; the strip gives four triangles, the
     * last three sharing the pivot vertex.
     */
    private int buildSkewQuad() {
        // The pivot's place within the region is mapped across the full extents from the left and
        // top edges. For 165 by 165 with a 32 by 32 region and pivot (3, 12): x = -82 + (int)
        // 15.47 = -67 and y = 82 - (int) 61.88 = 21.
        int pivotVertexX = -(halfWidth >> 1) + (int) ((float) (pivotX * halfWidth) / uSize);
        int pivotVertexY = (halfHeight >> 1) - (int) ((float) (pivotY * halfHeight) / vSize);
        if (frameCols > 0 && frameRows > 0) {
            scaleU = texSize / frameCols;
            scaleV = texSize / frameRows;
        } else {
            scaleU = 0;
            scaleV = 0;
        }
        vertexPos = null;
        vertexUv = null;
        vertexPos = new short[10 * 3];
        vertexUv = new short[10 * 2];
        vertexPos[3 * 0 + 0] = 0;
        vertexPos[3 * 0 + 1] = (short) (halfWidth >> 1);
        vertexPos[3 * 0 + 2] = (short) (halfHeight >> 1);
        vertexUv[2 * 0 + 0] = (short) ((uStart + uSize) * scaleU);
        vertexUv[2 * 0 + 1] = (short) (vStart * scaleV);
        vertexPos[3 * 1 + 0] = 0;
        vertexPos[3 * 1 + 1] = (short) (halfWidth >> 1);
        vertexPos[3 * 1 + 2] = (short) -(halfHeight >> 1);
        vertexUv[2 * 1 + 0] = (short) ((uStart + uSize) * scaleU);
        vertexUv[2 * 1 + 1] = (short) ((vStart + vSize) * scaleV);
        vertexPos[3 * 2 + 0] = 0;
        vertexPos[3 * 2 + 1] = (short) -(halfWidth >> 1);
        vertexPos[3 * 2 + 2] = (short) (halfHeight >> 1);
        vertexUv[2 * 2 + 0] = (short) (uStart * scaleU);
        vertexUv[2 * 2 + 1] = (short) (vStart * scaleV);
        vertexPos[3 * 3 + 0] = 0;
        vertexPos[3 * 3 + 1] = (short) pivotVertexX;
        vertexPos[3 * 3 + 2] = (short) pivotVertexY;
        vertexUv[2 * 3 + 0] = (short) ((uStart + pivotX) * scaleU);
        vertexUv[2 * 3 + 1] = (short) ((vStart + pivotY) * scaleV);
        vertexPos[3 * 4 + 0] = -10;
        vertexPos[3 * 4 + 1] = (short) -(halfWidth >> 1);
        vertexPos[3 * 4 + 2] = (short) -(halfHeight >> 1);
        vertexUv[2 * 4 + 0] = (short) (uStart * scaleU);
        vertexUv[2 * 4 + 1] = (short) ((vStart + vSize) * scaleV);
        vertexPos[3 * 5 + 0] = 0;
        vertexPos[3 * 5 + 1] = (short) (halfWidth >> 1);
        vertexPos[3 * 5 + 2] = (short) -(halfHeight >> 1);
        vertexUv[2 * 5 + 0] = (short) ((uStart + uSize) * scaleU);
        vertexUv[2 * 5 + 1] = (short) ((vStart + vSize) * scaleV);
        return 6;
    }

    /**
     * Needs buildMesh to have run, since without a texture image it sets the default color on
     * vertices. CompositingMode starts with depth test and depth write on, so only the off cases
     * are written, and depthWrite counts only when depthTest is true.
     */
    public final void setAppearance(int blending, int culling, boolean perspective, boolean depthTest, boolean depthWrite) {
        appearance = new Appearance();
        PolygonMode polygonMode = new PolygonMode();
        CompositingMode compositingMode;
        (compositingMode = new CompositingMode()).setBlending(blending);
        if (!depthTest)
            compositingMode.setDepthTestEnable(depthTest);
        if (depthTest && !depthWrite)
            compositingMode.setDepthWriteEnable(depthWrite);
        polygonMode.setPerspectiveCorrectionEnable(perspective);
        polygonMode.setCulling(culling);
        appearance.setCompositingMode(compositingMode);
        appearance.setPolygonMode(polygonMode);
        appearance.setMaterial(null);
        appearance.setFog(null);
        // Without a loaded image the part is drawn in defaultColor instead.
        if (texture != null && texture.m_image2d != null)
            appearance.setTexture(0, texture.m_image2d);
        else
            vertices.setDefaultColor(defaultColor);
    }

    /**
     * Applies at once if the mesh exists; otherwise setAppearance applies it when no texture image
     * is present.
     */
    public final void setColor(int color) {
        defaultColor = color;
        if (vertices != null)
            vertices.setDefaultColor(defaultColor);
    }

    /**
     * Shifts the texture by a texel offset in the same units as the tex coords, u times scaleU
     * over texSize: with a 64-pixel-wide texture, u = 32 moves it by 0.5. The texture is set on
     * the appearance again after the change, and resetTexTransform undoes the shift.
     */
    public final void setUvOffset(int u, int v) {
        if (texture != null && texture.m_image2d != null) {
            ((Transformable)texture.m_image2d).setTranslation((float) (u * scaleU) / (float) texSize, (float) (v * scaleV) / (float) texSize, 0.0F);

            appearance.setTexture(0, texture.m_image2d);
        }
    }

    /**
     * Copies FixedMath.tempTransform over the texture transform, replacing any shift from
     * setUvOffset.
     */
    public final void resetTexTransform() {
        if (texture != null && texture.m_image2d != null)
            ((Transformable)texture.m_image2d).setTransform(FixedMath.tempTransform);
    }

    /**
     * Rebuilds transform on each draw: translation by the position over worldScale, then rotation
     * about z by angleZ, then about y by the negated angleY and about x by angleX, each divided by
     * 11.37. The z rotation always runs; zero y or x angles skip theirs.
     */
    private void renderPart(Graphics3D g3d, int x, int y, int z, int angleY, int angleZ, int angleX) {
        transform.setIdentity();
        transform.postTranslate(x / GameFlags.worldScale, y / GameFlags.worldScale, z / GameFlags.worldScale);
        transform.postRotate((float)angleZ / 11.37F, 0.0F, 0.0F, 1.0F);
        if (angleY != 0)
            transform.postRotate((float)(-angleY) / 11.37F, 0.0F, 1.0F, 0.0F);
        if (angleX != 0)
            transform.postRotate((float)angleX / 11.37F, 1.0F, 0.0F, 0.0F);
        g3d.render(vertices, strip, appearance, transform);
    }

    /**
     * Draws with the caller's transform and leaves the part's own transform untouched.
     */
    public final void render(Graphics3D g3d, Transform transform) {
        g3d.render(vertices, strip, appearance, transform);
    }

    /**
     * Turns the part at (x1, y1, z1) toward (x2, y2, z2): yaw from the horizontal offsets drives
     * the z rotation and pitch the y rotation, with no x rotation.
     */
    public final void renderBetween(Graphics3D g3d, int x1, int y1, int z1, int x2, int y2, int z2) {
        // The offsets feed int products below, so dx * dx + dy * dy must stay below 2^31 for isqrt
        // to get the true distance.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dz = z2 - z1;
        int yaw = FixedMath.atan2(dx, dy);
        // Elevation of the height difference over the horizontal distance.
        int pitch = FixedMath.atan2(FixedMath.isqrt(dx * dx + dy * dy), dz);
        renderPart(g3d, x1, y1, z1, pitch, yaw, 0);
    }

}
