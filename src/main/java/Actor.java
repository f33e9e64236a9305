/*
 * Places and draws textured sprites in an M3G scene from the level tables below. The constructor
 * creates the shared MeshPart for its row of levelData on first use. That part gets its texture
 * region, geometry and appearance only when configureParts runs afterwards, so every actor of a
 * level must be built before that call and before any drawing. Actors with the same part index
 * share one MeshPart through the static parts array. An actor built with a frame index steps
 * through a frameData animation on each render call, shifting the texture per step and drawing
 * either with its own transform or turned toward the camera.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class Actor extends Entity {
    public static float[] matrix = new float[16];

    /**
     * Row of levelData and slot of parts that this actor draws with.
     */
    int index;

    /**
     * x, y, z are world units; every transform built from them divides by worldScale.
     */
    public int x, y, z, rotation;
    public MeshPart part;
    public Transform transform = null;

    /**
     * Set from row 1 of a kind-0 part's config; when true, animated draws aim the part from its
     * position toward the camera instead of using transform.
     */
    public boolean facesCamera = false;
    public boolean needsRecenter = true;
    /**
     * Set by setFrames; while false, render draws the part with transform, ignoring facesCamera
     * and the frame tables.
     */
    public boolean animating = false;

    /**
     * Per-part config: row 0 holds kind, width and height, offset flags, texture region (4), texture
     * id, the alpha flag for Texture.create, blending, culling and three appearance booleans; row 1
     * holds kind-specific extras.
     */
    public static final int[][][] levelData = new int[][][] {
        {{2, 165, 165, 0, 0, 0, 32, 32, 6, 0, 65, 0xa2, 1, 1, 0},
        {3, 12}},
        {{0, 80, 80, 0, 0, 0, 32, 32, 6, 0, 65, 0xa2, 1, 0, 0},
        {0}},
        {{0, 300, 600, 1, 0, 0, 20, 32, 2, 0, 65, 0xa2, 1, 0, 0},
        {1}},
        {{0, 20, 80, 1, 0, 0, 9, 16, 8, 0, 65, 0xa2, 0, 0, 0},
        {0}},
        {{0, 20, 80, 1, 0, 0, 9, 16, 10, 0, 65, 0xa2, 0, 0, 0},
        {0}},
        {{0, 20, 80, 1, 0, 0, 9, 16, 10, 0, 65, 0xa2, 0, 0, 0},
        {0}},
        {{0, 10, 4, 2, 0, 0, 0, 0, -1, 0, 68, 0xa2, 0, 0, 0},
        {0}},
        {{0, 50, 3, 2, 0, 0, 0, 0, -1, 0, 65, 0xa2, 0, 0, 0},
        {0}},
        {{1, 40, 40, 0, 0, 0, 32, 32, 6, 0, 65, 0xa2, 1, 0, 0},
        {35, 15, 12, 15, 18, 0, 15}},
        {{0, 500, 250, 0, 0, 0, 64, 32, 11, 1, 64, 0xa2, 1, 0, 0},
        {0}},
        {{0, 100, 100, 0, 0, 0, 32, 32, 6, 0, 65, 0xa2, 1, 1, 0},
        {0}},
        {{0, 10, 10, 0, 0, 0, 32, 32, 6, 0, 65, 0xa2, 1, 0, 0},
        {0}},
        {{0, 10, 10, 0, 0, 0, 32, 32, 6, 0, 65, 0xa2, 1, 0, 0},
        {0}},
    };

    /**
     * One MeshPart per levelData row, created by initPart and shared by every actor built with
     * that index; configureParts only visits the first levelData.length slots.
     */
    public static MeshPart[] parts = new MeshPart[20];

    /**
     * initPart must run first so that parts[partIndex] exists when the part field is read. A
     * negative frameIndex leaves animating false, so the actor is drawn as a static part.
     */
    public Actor(int partIndex, int frameIndex) {
        super(1);
        initPart(partIndex);
        transform = new Transform();
        transform.setIdentity();
        this.index = partIndex;
        part = parts[index];
        // Only kind-0 parts read row 1 as a camera-facing flag; kinds 1 and 2 use row 1 for
        // geometry in configureParts.
        if (levelData[partIndex][0][0] == 0)
            facesCamera = levelData[partIndex][1][0] != 0;
        if (frameIndex >= 0)
            setFrames(frameData[frameIndex][0], frameData[frameIndex][1], frameData[frameIndex][2]);
    }

    /**
     * Drops the animation tables and transform and disposes the part. Other actors built with this
     * index hold the same MeshPart, so they lose its buffers and texture too; a later Actor with
     * this index creates a fresh part, which again needs configureParts.
     */
    public final void release() {
        frameIndices = null;
        frameDurations = null;
        frameSequences = null;
        transform = null;

        if (parts != null) {
            if (parts[index] != null)
                parts[index].dispose();
            parts[index] = null;
        }

        if (part != null)
            part.dispose();
        part = null;
    }

    /**
     * Rebuilds transform from scratch: translation first, then an optional rotation about the
     * given axis, so the part turns about its own position. The rotation is divided by 11.37 and
     * the result passed to postRotate as degrees.
     */
    public final void setPlacementAxis(int x, int y, int z, int rotation, int axisX, int axisY, int axisZ) {
        this.x = x;
        this.y = y;
        this.z = z;
        transform.setIdentity();
        // Coordinates are stored in world units and divided by worldScale into M3G units.
        transform.postTranslate(this.x / GameFlags.worldScale, this.y / GameFlags.worldScale, this.z / GameFlags.worldScale);
        this.rotation = rotation;
        if (rotation != 0)
            transform.postRotate((float)rotation / 11.37F, axisX, axisY, axisZ);
    }

    /**
     * Creates the part once per row; later calls for the same index keep the existing part and
     * texture. A row whose first array is not exactly 15 entries long is nulled instead of built.
     * Column 8 gives the texture id and a nonzero column 9 becomes the boolean flag.
     */
    private static void initPart(int i) {
        if (levelData[i][0].length == 15) {
            if (parts[i] == null) {
                parts[i] = new MeshPart(levelData[i][0][0], levelData[i][0][1], levelData[i][0][2], levelData[i][0][3]);
                boolean flag = false;
                if (levelData[i][0][9] != 0)
                    flag = true;
                parts[i].texture = Texture.create(2, levelData[i][0][8], flag, true, Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT, false, false);
            }
        } else {
            levelData[i] = null;
        }
    }

    /**
     * Finishes every created part, and the order matters: setRegion fixes the texture scale that
     * buildMesh reads, and setAppearance must follow buildMesh because, without a texture image,
     * it sets the default color on the new vertex buffer. Calling this again rebuilds every part's
     * buffers and appearance.
     */
    public static void configureParts() {
        for (int i = 0; i < levelData.length; i++) {
            if (parts[i] != null) {
                // The last two setRegion arguments are the texture's pixel width and height, or 0
                // without a texture, which later leaves the mesh without texture coordinates.
                parts[i].setRegion(levelData[i][0][4], levelData[i][0][5], levelData[i][0][6], levelData[i][0][7], parts[i].texture == null ? 0 : (int) parts[i].texture.m_pixelWidth, parts[i].texture == null ? 0 : (int) parts[i].texture.m_pixelHeight);
                switch (parts[i].getKind()) {
                case 1:
                    // Kind 1 takes all seven extras from row 1; the row {35, 15, 12, 15, 18, 0,
                    // 15} puts the panel's inner vertices 35 units in from its bottom and top
                    // edges.
                    parts[i].setExtras(levelData[i][1][0], levelData[i][1][1], levelData[i][1][2], levelData[i][1][3], levelData[i][1][4], levelData[i][1][5], levelData[i][1][6]);
                    break;

                case 2:
                    // Kind 2 reads a pivot texel from row 1, such as {3, 12} inside the 32 by 32
                    // region of the first row.
                    parts[i].setPivot(levelData[i][1][0], levelData[i][1][1]);
                    break;
                }
                parts[i].buildMesh();
                parts[i].setAppearance(levelData[i][0][10], levelData[i][0][11], levelData[i][0][12] != 0, levelData[i][0][13] != 0, levelData[i][0][14] != 0);
            }
        }

    }

    /**
     * Each entry holds three tables: (u, v) texel offsets per frame, (index into those pairs,
     * duration) per step, and (first step, step count) per sequence. Entry 2 has one sequence of
     * three steps that show u offsets 0, 20 and 40 in turn.
     */
    public static final int[][][] frameData = {
        {
            {0, 0},
            {0, 5},
            {0, 1}
        },
        {
            {32, 0},
            {0, 5},
            {0, 1}
        },
        {
            {0, 0, 20, 0, 40, 0},
            {0, 1, 1, 1, 2, 1},
            {0, 3}
        },
        {
            {0, 0, 32, 0, 0, 32, 32, 32},
            {0, 1, 1, 1, 2, 1, 3, 1},
            {0, 4}
        },
        {
            {0, 0, 32, 0, 64, 0, 96, 0},
            {0, 1, 1, 1, 2, 1, 3, 1},
            {0, 4}
        },
        {
            {0, 0, 32, 0},
            {0, 15, -1, 15, 1, 20},
            {0, 3}
        },
        {
            {0, 0, 9, 0, 18, 0, 0, 16, 9, 16},
            {0, 1, 1, 1, 2, 1, 3, 1, 4, 1},
            {0, 5}
        },
        {
            {64, 0, 0, 32, 64, 32, 0, 0, 64, 64, 0, 96, 64, 96, 0, 64},
            {0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1},
            {0, 8}
        },
        {
            {0, 0, 32, 0},
            {0, 1, 1, 1},
            {0, 2}
        }
    };

    private int frameIndices[] = null;
    private int frameDurations[] = null;
    private int frameSequences[] = null;
    /**
     * Animation cursor: step within the current sequence and ticks spent on it. sequence is never
     * written here, so only renderAt draws steps of other sequences.
     */
    private int sequence = 0;
    private int frame = 0;
    private int frameTime = 0;

    private void setFrames(int[] frameIndices, int[] frameDurations, int[] frameSequences) {
        this.frameIndices = frameIndices;
        this.frameDurations = frameDurations;
        this.frameSequences = frameSequences;
        animating = true;
    }

    public final void loadResource(int resource) {
    }

    /**
     * Moves the clock one tick. A step stays until frameTime reaches its duration, so a duration d
     * keeps it for d + 1 render calls: with d = 1, frameTime goes from 0 to 1 and the next call
     * advances. The step wraps to 0 after the sequence's count.
     */
    private void advanceFrame() {
        int frameIdx = frame + frameSequences[sequence * 2 + 0];
        int maxTime = frameDurations[frameIdx * 2 + 1];
        int frameCount = frameSequences[sequence * 2 + 1];

        if (frameTime >= maxTime) {
            frame++;
            if (frame >= frameCount)
                frame = 0;
            frameTime = 0;
        } else {
            frameTime++;
        }
    }

    /**
     * frameOffset indexes the (u, v) pairs, and an out-of-range value draws nothing; entry 5 has
     * -1 as its second step, so that step shows no part.
     */
    private void renderFrame(Graphics3D g3d, int frameOffset) {
        if (frameOffset < 0 || frameOffset >= frameIndices.length / 2)
            return;
        // Kind-2 parts follow the camera angle each draw while needsRecenter is set, overwriting
        // any setPlacementAxis rotation.
        if (part.getKind() == 2 && needsRecenter)
            resetTransform();
        part.setUvOffset(frameIndices[frameOffset * 2 + 0], frameIndices[frameOffset * 2 + 1]);
        // Camera-facing parts ignore transform and are aimed from (x, y, z) toward the camera
        // position.
        if (facesCamera)
            part.renderBetween(g3d, x, y, z, Game.cameraX, Game.cameraY, Game.cameraZ);
        else
            part.render(g3d, transform);
        // Undoes the step's texture shift so it does not carry over to later draws of the shared
        // part.
        part.resetTexTransform();
    }

    private void renderCurrent(Graphics3D g3d) {
        int idx = frame + frameSequences[sequence * 2 + 0];
        int frameOffset = frameDurations[idx * 2 + 0];
        renderFrame(g3d, frameOffset);
    }

    /**
     * Draws a chosen step of a chosen sequence without advancing the clock; the indices are not
     * checked against frameSequences or frameDurations.
     */
    public final void renderAt(Graphics3D g3d, int sequenceIndex, int frameIndex) {
        int idx = frameIndex + frameSequences[sequenceIndex * 2 + 0];
        int frameOffset = frameDurations[idx * 2 + 0];
        renderFrame(g3d, frameOffset);
    }

    public final void render(Graphics3D g3d) {
        if (animating) {
            advanceFrame();
            renderCurrent(g3d);
        } else {
            part.render(g3d, transform);
        }
    }

    /**
     * The length depends only on GameFlags.longDuration, not on the frame tables.
     */
    public final int getDuration() {
        if (GameFlags.longDuration)
            return 3000;
        return 2000;
    }

    private void resetTransform() {
        transform.setIdentity();
        transform.postTranslate(x / GameFlags.worldScale, y / GameFlags.worldScale, z / GameFlags.worldScale);
        transform.postRotate((float)Game.cameraAngle / 11.37F, 0.0F, 0.0F, 1.0F);
    }
}
