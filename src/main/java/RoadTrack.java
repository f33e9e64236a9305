/*
 * Loads one race track from a little-endian byte stream, turns it into M3G road, edge-strip and
 * wall geometry, and answers position queries against it during the race. All state is static and
 * shared. loadBackdrop reads the header fields, including the edgeStripWidth that the strip
 * builder inside loadTrack needs. loadTrack then parses sections and track points and builds every
 * mesh, and loadObjects places roadside objects and buckets them by track point, each continuing
 * from readOffset. initGroundTexture must supply roadAppearance before drawing. Each frame,
 * updatePosition fixes playerPosition and currentSection, updateView picks a strip from the view
 * direction, render draws road, objects and walls in passes, and drawBackground scrolls the
 * backdrop by heading and pitch.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class RoadTrack {

    /**
     * Number of sections; loadTrack sizes every per-section array to it, and a count read as
     * negative makes that allocation throw, so loadTrack returns false.
     */
    static short sectionCount;
    /**
     * First track point of each section; updatePosition, the road texture pass and the wall
     * builder all treat these as ascending, with the last section running to the end of the track.
     */
    static short[] sectionStarts;
    /**
     * Copied into laneScaleA by updatePosition when positive; laneScaleA is the multiplier in
     * lateralOffset.
     */
    static short[] sectionLimitA;
    /**
     * Copied into laneScaleB by updatePosition when positive.
     */
    static short[] sectionLimitB;
    /**
     * Road texture column per section, in whole texture widths.
     */
    static short[] sectionTextureColumn;
    /**
     * Wall texture id per side and section; only ids above zero get a wall mesh in
     * buildSectionMesh.
     */
    static short[][] sectionWallTextures = new short[2][];
    /**
     * Wall height per side and section, added to each edge point's z to give the top of the wall.
     */
    static short[][] sectionHeights = new short[2][];
    static short[][] sectionOffsets = new short[2][];
    static byte[] sectionDriftZone;
    static byte[] sectionSteerDir;
    static short[] sectionDriftSpeed;
    static int[] sectionObjectIds;
    static byte[] sectionLaneFlags;
    /**
     * Per-section colour with RGB in the low 24 bits: it fills the ground in drawBackground, gives
     * the alternate stripe of the edge strips, and becomes currentGroundColor when positive.
     */
    static int[] sectionGroundColor;
    /**
     * Edge strip colour for side 0 per section, RGB in the low 24 bits.
     */
    static int[] sectionColorA;
    /**
     * Edge strip colour for side 1 per section, RGB in the low 24 bits.
     */
    static int[] sectionColorB;
    /**
     * When non-zero, side 0 edge strips in that section stop alternating colours and count as part
     * of a raised block from the following strip on.
     */
    static byte[] sectionFlagA;
    /**
     * The side 1 counterpart of sectionFlagA.
     */
    static byte[] sectionFlagB;
    /**
     * Number of track points; each point has a side 0 and a side 1 edge vertex, and point indices
     * passed to the query methods wrap modulo this value.
     */
    static int trackLength;
    /**
     * Six shorts per point: x, y, z of the side 0 edge, then x, y, z of the side 1 edge.
     * Point-based methods index it as point * 6, vertex-based ones as vertex * 3, where vertex =
     * point * 2 + side.
     */
    static short[] trackVertices;
    /**
     * Cumulative distance per edge vertex at point * 2 + side; each entry adds its stored delta to
     * the same side's value one point earlier.
     */
    static int[] trackDistances;
    /**
     * One index buffer per strip of track points, built only while its slot is null, so slots
     * filled by an earlier load are reused; there are 150 slots.
     */
    static IndexBuffer[] stripIndices = new IndexBuffer[150];
    /**
     * Road surface; its vertex array holds all track vertices twice so strips near the end can
     * index past the last point.
     */
    static VertexBuffer roadMesh;
    /**
     * trackLength / 4, rounded down; a strip starts every four points.
     */
    static int stripCount;
    static short[] stripStarts;
    /**
     * Per track point, the strip drawn when looking forward: two strips before the point's own
     * strip, wrapped.
     */
    static short[] lookAheadLeft;
    /**
     * Per track point, the strip drawn when looking backward, chosen so that strip's span ends a
     * few points past the point.
     */
    static short[] lookAheadRight;
    static Appearance roadAppearance;
    static Texture groundTexture;
    /**
     * Shared by roadAppearance; initGroundTexture sets back-face culling and perspective
     * correction on it.
     */
    static PolygonMode roadPolygonMode = new PolygonMode();
    /**
     * Heading per track point in 4096 units per turn, derived from how both edges moved since the
     * previous point.
     */
    static short[] headings;
    /**
     * Section holding playerPosition, found by updatePosition; render draws the walls around it.
     */
    static int currentSection;
    static int laneScaleA;
    static int laneScaleB;
    /**
     * Track point of the player after updatePosition wrapped it into [0, trackLength); it indexes
     * headings, the look-ahead tables and the object lists.
     */
    static int playerPosition;
    /**
     * Camera heading, wrapped by setCameraHeading and compared with headings in
     * computeViewDirection.
     */
    static int cameraHeading;
    /**
     * Strip chosen by updateView; render uses it for the road and both edge strips.
     */
    static int stripIndex;
    static int lastStripIndex;
    static int lastStripBlend;
    /**
     * Wall mesh per side and section, null where the section has no positive wall texture id.
     */
    static VertexBuffer[][] sectionMeshes = new VertexBuffer[2][];
    static PolygonMode[][] sectionPolygonModes = new PolygonMode[2][];
    static Appearance[][] sectionAppearances = new Appearance[2][];
    /**
     * Backdrop header colour that fills the sky and the uncovered parts of the near sprite image.
     */
    static int skyColor;
    /**
     * Ground colour from the backdrop header, replaced by positive sectionGroundColor values in
     * updatePosition.
     */
    static int currentGroundColor;
    static int gridSpacing;
    /**
     * Set to stripCount by buildStripMesh.
     */
    static int visibleStrips;
    /**
     * Base width of the edge strips, read from the backdrop header; buildStripMesh reads it, so
     * loadBackdrop has to run before loadTrack.
     */
    static int edgeStripWidth;
    /**
     * Coloured edge strip geometry for side 0 and side 1, built by buildStripMesh.
     */
    static VertexBuffer[] stripMeshes = new VertexBuffer[2];
    /**
     * Implicit-index strips over the edge strip meshes, one per strip start, built only while null
     * like stripIndices.
     */
    static IndexBuffer[] laneStripIndices = new IndexBuffer[150];
    static PolygonMode[] stripPolygonModes = new PolygonMode[2];
    static CompositingMode[] stripCompositingModes = new CompositingMode[2];
    static Appearance[] stripAppearances = new Appearance[2];
    static int objectCount;
    /**
     * Loaded objects in record order; a slot stays null when its detail level exceeds
     * GameFlags.maxObjectDetail.
     */
    static Entity[] objects;
    /**
     * Resource id per object as read; props use it minus one as their pack entry.
     */
    static short[] objectResourceIds;
    /**
     * Track point each object belongs to, used to bucket objects by distance.
     */
    static short[] objectPoints;
    /**
     * Per track point (length trackLength), the indices of objects to draw when looking forward;
     * null where none is in range.
     */
    static short[][] leftObjectsBySection;
    /**
     * Per track point, the indices of objects to draw when looking backward; null where none is in
     * range.
     */
    static short[][] rightObjectsBySection;
    /**
     * Drawn at each attachment slot in GameObject.pointX[type][1]; created only when
     * Game.attachmentMode is 1.
     */
    static Actor leftAvatar;
    /**
     * Drawn at each attachment slot in GameObject.pointX[type][0]; always created by loadObjects.
     */
    static Actor rightAvatar;
    static BackdropImage backdrop;
    static int backdropWidth;
    static int backdropHeight;
    /**
     * Scales pitch into the near layer's vertical shift in drawBackground, as pitch * scrollSpeedA
     * / 3500.
     */
    static int scrollSpeedA;
    static BackdropImage backdropFar;
    static int farWidth;
    static int farHeight;
    /**
     * Scales pitch into the far layer's vertical shift, as pitch * scrollSpeedB / 3500.
     */
    static int scrollSpeedB;
    /**
     * Screen row both backdrop layers hang from before the pitch shift; a layer's top is
     * scrollBase minus its height.
     */
    static int scrollBase;
    /**
     * Shared read cursor into the track data; each loader starts where the previous one stopped,
     * and nothing in this class sets it back.
     */
    static int readOffset = 0;
    static byte[] unusedBytes = null;
    /**
     * 1 when the camera faces along the track heading, -1 when it faces against it, 0 when roughly
     * sideways; set by updateView.
     */
    static int viewDirection;
    public static Sprite3D backdropSprite;
    public static Sprite3D backdropSpriteFar;
    public static Sprite3D horizonSprite;
    /**
     * Reused for every sprite drawn by drawBackground and reset to identity before each use.
     */
    public static Transform spriteTransform;

    /**
     * Indexed by the theme and backdropVariant arguments of loadBackdrop, which load "/res/bg_"
     * plus the entry plus ".tex"; four entries per city.
     */
    static String[] themeNames = {
        "hawaii_sky", "hawaii", "", "",
        "san_francisco_sky", "san_francisco", "", "",
        "vegas_sky", "vegas", "", "",
        "roma_sky", "roma", "", "",
        "petersburg_sky", "petersburg", "", "",
        "bombay_sky", "bombay", "", "",
        "tokyo_sky", "tokyo", "", ""
    };

    /**
     * Parses the section table and the track points from readOffset on, derives per-point headings
     * and road texture coordinates, and builds every road, edge strip and wall buffer. Any
     * exception, such as reading past the end of data, is printed and turned into false, leaving
     * the fields set up to that point.
     */
    static boolean loadTrack(byte[] data) {
        try {
            // Every multi-byte field in the track data is little-endian: low byte first, then each
            // later byte shifted 8 bits higher. All reads advance the shared readOffset, so
            // loadBackdrop, loadTrack and loadObjects must consume the same buffer in the order
            // the data was written.
            sectionCount = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
            sectionStarts     = new short[sectionCount];
            sectionLimitA     = new short[sectionCount];
            sectionLimitB     = new short[sectionCount];
            sectionTextureColumn       = new short[sectionCount];
            sectionDriftZone      = new byte[sectionCount];
            sectionSteerDir       = new byte[sectionCount];
            sectionDriftSpeed    = new short[sectionCount];
            sectionWallTextures[0] = new short[sectionCount];
            sectionWallTextures[1] = new short[sectionCount];
            sectionHeights[0] = new short[sectionCount];
            sectionHeights[1] = new short[sectionCount];
            sectionOffsets[0] = new short[sectionCount];
            sectionOffsets[1] = new short[sectionCount];
            sectionObjectIds  = new int[sectionCount];
            sectionLaneFlags  = new byte[sectionCount];
            sectionGroundColor   = new int[sectionCount];
            sectionColorA     = new int[sectionCount];
            sectionColorB     = new int[sectionCount];
            sectionFlagA      = new byte[sectionCount];
            sectionFlagB      = new byte[sectionCount];

            for (int section = 0; section < sectionCount; section++) {
                // Java evaluates operands left to right, so the first readOffset++ in each
                // expression supplies the low byte. A section record is 41 bytes: ten shorts, two
                // bytes, two shorts, a byte, three ints and two bytes.
                sectionStarts[section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                sectionLimitA[section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                sectionLimitB[section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                sectionTextureColumn[section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                sectionWallTextures[0][section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                sectionWallTextures[1][section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                sectionHeights[0][section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                sectionHeights[1][section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                sectionOffsets[0][section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                sectionOffsets[1][section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                // Masking then casting to byte stores values 128 to 255 as negative numbers.
                sectionDriftZone[section] = (byte) (data[readOffset++] & 255);
                sectionSteerDir[section] = (byte) (data[readOffset++] & 255);
                sectionDriftSpeed[section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                // The short cast before widening to int makes ids from 32768 up negative; bytes
                // 255, 255 give -1.
                sectionObjectIds[section] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                sectionLaneFlags[section] = (byte) (data[readOffset++] & 255);
                // The top byte lands in the sign bit, so a colour with a high byte of 128 or more
                // is negative and fails the > 0 tests in updatePosition.
                sectionGroundColor[section] = (data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8) + ((data[readOffset++] & 255) << 16) + ((data[readOffset++] & 255) << 24);
                sectionColorA[section] = (data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8) + ((data[readOffset++] & 255) << 16) + ((data[readOffset++] & 255) << 24);
                sectionColorB[section] = (data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8) + ((data[readOffset++] & 255) << 16) + ((data[readOffset++] & 255) << 24);
                sectionFlagA[section] = (byte) (data[readOffset++] & 255);
                sectionFlagB[section] = (byte) (data[readOffset++] & 255);
            }

            // Until updatePosition runs, the lane scales come from section 0, even when its values
            // are zero or below.
            laneScaleA = sectionLimitA[0];
            laneScaleB = sectionLimitB[0];
            // Read unsigned, unlike the section count, so up to 65535 points.
            trackLength = (data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8);
            trackVertices = new short[trackLength * 6];
            trackDistances = new int[trackLength * 2];

            // Vertices alternate sides: even indices are side 0 and odd are side 1, each stored as
            // a 2-byte distance delta then x, y, z. Example for one side with deltas 0, 10, 12:
            // the stored distances become 0, 10, 22.
            for (int vertexIndex = 0; vertexIndex < trackLength * 2; vertexIndex++) {
                trackDistances[vertexIndex] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                if (vertexIndex >= 2) {
                    trackDistances[vertexIndex] += trackDistances[vertexIndex - 2];
                }
                trackVertices[vertexIndex * 3 + 0] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                trackVertices[vertexIndex * 3 + 1] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
                trackVertices[vertexIndex * 3 + 2] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
            }

            headings = new short[trackLength];

            for (int point = 0; point < trackLength; point++) {
                short prevLeftX;
                short prevLeftY;
                short prevRightX;
                short prevRightY;
                if (point == 0) {
                    // Point 0 takes point trackLength - 2 as its predecessor; whatever heading
                    // comes out is replaced by headings[1] after the loop, so trackLength must be
                    // at least 2.
                    prevLeftX = trackVertices[(trackLength - 2) * 6 + 0];
                    prevLeftY = trackVertices[(trackLength - 2) * 6 + 1];
                    prevRightX = trackVertices[(trackLength - 2) * 6 + 3];
                    prevRightY = trackVertices[(trackLength - 2) * 6 + 4];
                } else {
                    prevLeftX = trackVertices[(point - 1) * 2 * 3 + 0];
                    prevLeftY = trackVertices[(point - 1) * 2 * 3 + 1];
                    prevRightX = trackVertices[(point - 1) * 2 * 3 + 3];
                    prevRightY = trackVertices[(point - 1) * 2 * 3 + 4];
                }

                short leftX = trackVertices[point * 2 * 3 + 0];
                short leftY = trackVertices[point * 2 * 3 + 1];
                short rightX = trackVertices[point * 2 * 3 + 3];
                short rightY = trackVertices[point * 2 * 3 + 4];
                short heading;
                // Progress is measured on side 0 only; point 0 always takes the angle branch.
                if (point > 0 && trackDistances[point * 2] - trackDistances[(point - 1) * 2] <= 0) {
                    // no forward progress: keep the previous heading
                    heading = headings[point - 1];
                } else {
                    // Each edge's movement gives an angle from FixedMath.atan2 with the x
                    // difference first, and FixedMath.easeAngle combines the two angles into one
                    // heading.
                    int leftAngle = FixedMath.wrapAngle(FixedMath.atan2(leftX - prevLeftX, leftY - prevLeftY));
                    int rightAngle = FixedMath.wrapAngle(FixedMath.atan2(rightX - prevRightX, rightY - prevRightY));
                    heading = (short) FixedMath.easeAngle(leftAngle, rightAngle, 50);
                }

                headings[point] = heading;
            }

            headings[0] = headings[1];
            int extraVertices = trackLength * 2;
            // VertexArray of 4 * trackLength vertices, 3 components of 2 bytes. A strip starting
            // near the last points indexes up to 2 * 45 - 1 vertices past its first one, and those
            // land in the second copy instead of outside the array.
            VertexArray vertices = new VertexArray(trackVertices.length / 3 + extraVertices, 3, 2);
            vertices.set(0, trackVertices.length / 3, trackVertices);
            // VertexArray.set copies from the start of the short array, so the second half
            // receives the same vertices as the first.
            vertices.set(trackVertices.length / 3, extraVertices, trackVertices);
            roadMesh = new VertexBuffer();
            // Positions are stored in track units. The scale brings them into world units by
            // dividing by GameFlags.worldScale.
            roadMesh.setPositions(vertices, 1.0f / GameFlags.worldScale, null);
            short[] texCoords = new short[trackLength * 2 * 2];
            int currentRow = 0;
            int texSection = 0;
            short textureColumn = 0;

            for (int point = 0; point < trackLength; point++) {
                // Moves texSection on by at most one section per point, once point has reached the
                // start of the next section.
                if (texSection < sectionStarts.length - 2 && point >= sectionStarts[texSection + 1] && point < sectionStarts[texSection + 2]
                        || texSection < sectionStarts.length - 1 && point >= sectionStarts[texSection + 1]) {
                    texSection++;
                }

                // A negative sectionTextureColumn keeps the previous texture column, so a section can carry
                // on with the last column it had.
                if (sectionTextureColumn[texSection] >= 0) {
                    textureColumn = sectionTextureColumn[texSection];
                }

                // With the 1/128 scale set below, side 0 gets U = column and side 1 gets column +
                // 1, so the road spans one texture width. Example: column 3 gives 384 and 512,
                // that is 3.0 and 4.0.
                int texU = textureColumn * 256 / 2;

                for (int col = 0; col < 2; col++) {
                    texCoords[(point * 2 + col) * 2 + 0] = (short) texU;
                    texCoords[(point * 2 + col) * 2 + 1] = (short) currentRow;
                    texU += 128;
                }

                // V grows by side 0's distance to the next point divided by 12, one texture repeat
                // per 1536 distance units. The last two points skip that step, which at the last
                // point would read beyond trackDistances, and instead round the row down to a
                // multiple of 128, e.g. 300 becomes 256.
                currentRow = point >= trackLength - 2 ? currentRow >> 7 << 7
                        : currentRow + (trackDistances[point * 2 + 2] - trackDistances[point * 2]) / 12;
            }

            // Doubled the same way as the positions, so both copies of a vertex share U and V.
            VertexArray texArray = new VertexArray(texCoords.length / 2 + extraVertices, 2, 2);
            texArray.set(0, texCoords.length / 2, texCoords);
            texArray.set(texCoords.length / 2, extraVertices, texCoords);
            roadMesh.setTexCoords(0, texArray, 1.0f / 128, null);
            // buildStrips must run before buildAllStripMeshes, which reads the stripCount and
            // stripStarts it sets.
            buildStrips();
            buildAllSectionMeshes();
            buildAllStripMeshes();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Creates the road texture for the given theme with repeat wrapping in both directions and
     * builds roadAppearance around it; render needs this before its first pass 0. Back-face
     * culling hides the underside of the road.
     */
    static void initGroundTexture(int theme) {
        groundTexture = Texture.create(1, theme, false, false, Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT, false, false);
        roadPolygonMode.setCulling(PolygonMode.CULL_BACK);
        roadPolygonMode.setPerspectiveCorrectionEnable(true);
        roadAppearance = new Appearance();
        roadAppearance.setPolygonMode(roadPolygonMode);
        roadAppearance.setTexture(0, groundTexture.m_image2d);
    }

    /**
     * Builds one index buffer per strip and the forward and backward strip tables. A strip starts
     * every four points but covers 45 points in high detail (35 otherwise), so neighbouring strips
     * overlap and the one drawn covers the whole visible stretch. Each of its triangles is sent as
     * its own strip of three indices.
     */
    private static void buildStrips() {
        stripCount = trackLength / 4;
        if (stripCount >= 150)
            System.out.println("!!!TRACK TOO BIG - increase ROAD_MAX_STRIPS from 150 to " + (stripCount + 1));

        stripStarts = new short[stripCount];
        int firstPoint = 0;
        // High detail gives 45 * 2 - 2 = 88 triangles and 264 indices; 35 points give 68
        // triangles.
        int triangleCount = (GameFlags.highDetail ? 45 : 35) * 2 - 2;
        int[] indices = new int[triangleCount * 3];
        int[] stripLengths = new int[triangleCount];

        for (int strip = 0; strip < stripCount; strip++) {
            stripStarts[strip] = (short) (strip * 4);
            if (stripIndices[strip] == null) {
                int out = 0;

                // Example: vertex 2 gives triangle (0, 1, 2) and vertex 3 gives (1, 3, 2).
                for (int vertex = 2; vertex < (GameFlags.highDetail ? 45 : 35) * 2; vertex++) {
                    int first;
                    int second;
                    int third;
                    // alternate the winding so every triangle faces the same way
                    if ((vertex & 1) == 0) {
                        first = vertex - 2;
                        second = vertex - 1;
                        third = vertex;
                    } else {
                        first = vertex - 2;
                        second = vertex;
                        third = vertex - 1;
                    }

                    // firstPoint * 2 is the strip's first vertex in the road mesh, which is strip
                    // * 8.
                    indices[out++] = firstPoint * 2 + first;
                    indices[out++] = firstPoint * 2 + second;
                    indices[out++] = firstPoint * 2 + third;
                    stripLengths[vertex - 2] = 3;
                }

                stripIndices[strip] = new TriangleStripArray(indices, stripLengths);
            }

            // firstPoint advances even for cached strips so later strips keep their offsets.
            firstPoint += 4;
        }

        lookAheadLeft = new short[trackLength];
        lookAheadRight = new short[trackLength];

        // Example in high detail with trackLength 400 and 100 strips: point 10 lies in strip 2, so
        // forward gives strip 0 and backward gives 2 - 11 + 2 = -7, wrapped to 93, whose span runs
        // from point 372 over the start to point 16.
        for (int point = 0; point < trackLength; point++) {
            int strip = point / 4;
            // Starting two strips back keeps the 8 to 11 points behind the player in the forward
            // view.
            int left = strip - 2;
            if (left < 0) {
                left += stripCount;
            }

            lookAheadLeft[point] = (short) left;
            int right = strip - (GameFlags.highDetail ? 45 : 35) / 4 + 2;
            if (right < 0) {
                right += stripCount;
            }

            lookAheadRight[point] = (short) right;
        }

    }

    /**
     * Reads the object records after the track data, creates instances within the detail limit,
     * loads prop meshes from their packs and then their attachment points from "/meshprop", and
     * finally lists, for each track point, the objects close enough to draw. It needs loadTrack
     * first for trackLength and trackDistances.
     */
    public static void loadObjects(byte[] data) {
        // Each object record is: detail byte, kind byte, resource id, variant (only when kind !=
        // 0), x, y, z, axis z, angle, and track point.
        objectCount = (data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8);
        objects = new Entity[objectCount];
        objectResourceIds = new short[objectCount];
        objectPoints = new short[objectCount];

        for (int index = 0; index < objectCount; index++) {
            int detail = data[readOffset++] & 255;
            int kind = data[readOffset++] & 255;
            objectResourceIds[index] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
            // A kind 0 record is 16 bytes; any other kind adds the 2-byte variant, 18 bytes.
            if (kind == 0) {
                // Objects whose detail is above GameFlags.maxObjectDetail are still parsed, so the offset
                // keeps moving, but they get no instance and stay null.
                if (detail <= GameFlags.maxObjectDetail) {
                    objects[index] = new GameObject();
                }
            } else {
                int variant = (data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8);
                if (detail <= GameFlags.maxObjectDetail) {
                    objects[index] = new Actor(objectResourceIds[index], variant);
                }
            }

            short x = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
            short y = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
            short z = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
            short axisZ = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
            short angle = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
            if (objects[index] != null) {
                // The object turns by angle about the z axis; the two zeros are the axis x and y.
                objects[index].setPlacementAxis(x, y, z, angle, 0, 0, axisZ);
            }

            objectPoints[index] = (short) ((data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8));
        }

        String openedPack = null;

        for (int index = 0; index < objectCount; index++) {
            if (objects[index] != null) {
                if (objects[index].getKind() == 0) {
                    // Prop ids in the data count from 1; pack entries count from 0.
                    int resource = objectResourceIds[index] - 1;
                    String pack = GameObject.meshFileFor(resource);
                    // Compares by reference, so a pack is reopened only when meshFileFor returns a
                    // different String object. Grouping objects by pack in the data keeps reopens
                    // few.
                    if (pack != openedPack) {
                        Game.openPack(pack, true);
                        openedPack = pack;
                    }

                    byte[] meshData = Game.readEntry(resource, false);
                    objects[index].loadMeshData(objectResourceIds[index] - 1, meshData);
                } else {
                    objects[index].loadResource(objectResourceIds[index]);
                }
            }
        }

        // All mesh entries are read before any point entry, so the mesh pack is closed before
        // "/meshprop" is opened and read with the same entry numbers.
        Game.resetCache();
        Game.closePack();
        Game.openPack("/meshprop", true);

        for (int index = 0; index < objectCount; index++) {
            if (objects[index] != null && objects[index].getKind() == 0) {
                int resource = objectResourceIds[index] - 1;
                byte[] propData = Game.readEntry(resource, false);
                ((GameObject) objects[index]).loadPoints(resource, propData);
            }
        }

        Game.closePack();
        leftObjectsBySection = new short[trackLength][];
        rightObjectsBySection = new short[trackLength][];
        // Scratch lists sized for every object being in range, then copied into exact-length
        // arrays per point.
        short[] leftList = new short[objectCount];
        short[] rightList = new short[objectCount];

        for (int point = 0; point < trackLength; point++) {
            int leftCount = 0;
            int rightCount = 0;

            for (int index = 0; index < objectCount; index++) {
                if (objects[index] != null) {
                    // Example with side 0 distances 100 at the point and 950 at the object on a
                    // lap of 1000: forward is 850, backward 150, so offset is -150, that is 150
                    // behind.
                    int forward = trackDistance(point, objectPoints[index]);
                    int backward = trackDistance(objectPoints[index], point);
                    int rangeBehind = objects[index].getRangeBehind();
                    int rangeAhead = objects[index].getRangeAhead();
                    int offset = backward < forward ? -backward : forward;
                    // The forward list keeps objects from rangeBehind behind up to just short of
                    // rangeAhead ahead; the backward list mirrors that window. With ranges 200 and
                    // 1000, an offset of -150 passes both tests.
                    if (offset >= -rangeBehind && offset < rangeAhead) {
                        leftList[leftCount++] = (short) index;
                    }

                    if (offset < rangeBehind && offset > -rangeAhead) {
                        rightList[rightCount++] = (short) index;
                    }
                }
            }

            if (leftCount > 0) {
                leftObjectsBySection[point] = new short[leftCount];
                System.arraycopy(leftList, 0, leftObjectsBySection[point], 0, leftCount);
            }

            if (rightCount > 0) {
                rightObjectsBySection[point] = new short[rightCount];
                System.arraycopy(rightList, 0, rightObjectsBySection[point], 0, rightCount);
            }
        }

        rightAvatar = new Actor(0, 0);
        if (Game.attachmentMode == 1) {
            leftAvatar = new Actor(0, 1);
        }

    }

    /**
     * Builds the coloured strip along one road edge, side 0 or 1. Each strip start gives the edge
     * vertex and an outer vertex edgeWidth away along the outward normal, coloured from its
     * section. It also creates the per-strip index buffers, an untextured appearance without depth
     * writes, and a vertex buffer holding the vertices twice.
     */
    private static void buildStripMesh(int side) {
        int vOut = 0;
        int cOut = 0;
        int blockStart = -1;
        int edgeWidth = edgeStripWidth;
        visibleStrips = stripCount;
        // Room for four vertices per strip, of which two are filled.
        short[] positions = new short[visibleStrips * 4 * 3];
        byte[] colors = new byte[visibleStrips * 4 * 3];
        short[] vertexStarts = new short[visibleStrips];
        int section = 0;
        int mainColor = sectionColorA[0];
        int altColor = sectionGroundColor[0];
        int flagged = 0;

        for (int strip = 0; strip < stripCount; strip++) {
            if (laneStripIndices[strip] == null) {
                // Each buffer starts at the strip's vertex pair and runs 45 / 4 * 2 = 22 vertices
                // in high detail (16 otherwise), that is through the next ten strip starts; the
                // doubled vertex array absorbs runs past the end.
                FixedMath.scratchInts[0] = (GameFlags.highDetail ? 45 : 35) / 4 * 2;
                laneStripIndices[strip] = new TriangleStripArray(strip * 2, FixedMath.scratchInts);
            }
        }

        int strip = 0;
        int count = 0;
        while (strip < visibleStrips) {
            short start = stripStarts[strip];
            // The section index moves on at most once per strip, when the strip's first point is
            // past the next section's start.
            if (section < sectionCount - 1) {
                if (start > sectionStarts[section + 1]) {
                    section++;
                }
            } else {
                section = 0;
            }

            if (section >= 0) {
                int color = (side == 0 ? sectionColorA : sectionColorB)[section];
                altColor = sectionGroundColor[section];
                mainColor = color;
            }

            vertexStarts[count] = (short) (vOut / 3);
            short x0 = trackVertices[start * 2 * 3 + 0 + side * 3];
            short y0 = trackVertices[start * 2 * 3 + 1 + side * 3];
            short z0 = trackVertices[start * 2 * 3 + 2 + side * 3];
            // The last strip aims at strip 0's start so the edge direction wraps around the lap.
            short next = stripStarts[strip >= visibleStrips - 1 ? 0 : strip + 1];
            short x1 = trackVertices[next * 2 * 3 + 0 + side * 3];
            short y1 = trackVertices[next * 2 * 3 + 1 + side * 3];
            short z1 = trackVertices[next * 2 * 3 + 2 + side * 3];
            // From z >= 100, or on a flagged section, a raised block starts, and edgeWidth eases
            // up toward four times edgeStripWidth by 1/4 of the gap each strip: (3w + 4r)/4.
            if (z0 >= 100 || flagged != 0) {
                if (blockStart < 0) {
                    blockStart = vOut;
                }

                edgeWidth = edgeWidth * 3 + edgeStripWidth * 4 >> 2;
            }

            // The flag is read after the raised-block test, so a flagged section starts a block
            // from the strip after; the colour choice below already uses the new flag.
            if (side == 0) {
                flagged = sectionFlagA[section] != 0 ? 1 : 0;
            } else {
                flagged = sectionFlagB[section] != 0 ? 1 : 0;
            }

            // outward normal of the road edge: rotate a quarter turn away from the road
            int angle = FixedMath.atan2(x1 - x0, y1 - y0) - 1024 * (side * 2 - 1);
            // cos and sin carry 12 fraction bits, so >> 12 scales back: with edgeWidth 200 and a
            // cosine of 4096 the outer point lies 200 units out in x.
            int outerX = x0 + (edgeWidth * FixedMath.cos(angle) >> 12);
            int outerY = y0 + (edgeWidth * FixedMath.sin(angle) >> 12);
            // The outer vertex takes the height of the next strip start, not of this one.
            short outerZ = z1;
            int color = mainColor;
            // Odd strips on unflagged sections take the section's ground colour, giving
            // alternating stripes.
            if ((strip & 1) == 1 && flagged == 0) {
                color = altColor;
            }

            // Positions are stored divided by 16, losing up to 15 units, and the scale below
            // multiplies by 16 again, so these meshes come out at 1 / worldScale like the road.
            positions[vOut++] = (short) (x0 >> 4);
            positions[vOut++] = (short) (y0 >> 4);
            positions[vOut++] = (short) (z0 >> 4);
            colors[cOut++] = (byte) (color >> 16 & 255);
            colors[cOut++] = (byte) (color >> 8 & 255);
            colors[cOut++] = (byte) (color & 255);
            positions[vOut++] = (short) (outerX >> 4);
            positions[vOut++] = (short) (outerY >> 4);
            positions[vOut++] = (short) (outerZ >> 4);
            colors[cOut++] = (byte) (color >> 16 & 255);
            colors[cOut++] = (byte) (color >> 8 & 255);
            colors[cOut++] = (byte) (color & 255);
            // Inside a block the width keeps growing; the block ends once an edge point is below
            // height 100.
            if (blockStart >= 0) {
                if (z0 < 100) {
                    blockStart = -1;
                }
            } else {
                // Outside a raised block, edgeWidth eases back toward edgeStripWidth by 1/4 of the gap
                // each strip.
                edgeWidth = edgeWidth * 3 + edgeStripWidth >> 2;
            }

            strip++;
            count++;
        }

        visibleStrips = count;
        stripPolygonModes[side] = new PolygonMode();
        // With no culling the edge strips show from both sides.
        stripPolygonModes[side].setCulling(PolygonMode.CULL_NONE);
        stripPolygonModes[side].setPerspectiveCorrectionEnable(true);
        stripCompositingModes[side] = new CompositingMode();
        // Without depth writes, the road drawn right after the strips in render is not rejected by
        // them.
        stripCompositingModes[side].setDepthWriteEnable(false);
        stripAppearances[side] = new Appearance();
        stripAppearances[side].setCompositingMode(stripCompositingModes[side]);
        stripAppearances[side].setPolygonMode(stripPolygonModes[side]);
        // Doubled like the road mesh so index runs from the last strips stay inside the array.
        VertexArray positionArray = new VertexArray(vOut / 3 * 2, 3, 2);
        positionArray.set(0, vOut / 3, positions);
        positionArray.set(vOut / 3, vOut / 3, positions);
        stripMeshes[side] = new VertexBuffer();
        stripMeshes[side].setPositions(positionArray, 1.0f / GameFlags.worldScale * 16.0f, null);
        VertexArray colorArray = new VertexArray(cOut / 3 * 2, 3, 1);
        colorArray.set(0, cOut / 3, colors);
        colorArray.set(cOut / 3, cOut / 3, colors);
        stripMeshes[side].setColors(colorArray);
        stripAppearances[side].setTexture(0, null);
    }

    private static void buildAllStripMeshes() {
        buildStripMesh(0);
        buildStripMesh(1);
    }

    /**
     * Builds a textured vertical wall for each section on one side that has a wall texture, with a
     * bottom and a top vertex at each of its points. Every wall gets at least 45 (or 35) vertex
     * pairs, padded with its last top vertex, because render draws all walls with stripIndices[0],
     * which refers only to the first 2 * 45 (or 2 * 35) vertices.
     */
    private static void buildSectionMesh(int side) {
        sectionMeshes[side] = new VertexBuffer[sectionCount];
        sectionAppearances[side] = new Appearance[sectionCount];
        sectionPolygonModes[side] = new PolygonMode[sectionCount];
        int sectionIdx = 0;

        while (true) {
            if (sectionIdx >= sectionCount) {
                return;
            }

            // Only sections with a positive wall texture id get a wall; the id is passed to
            // Texture.create.
            if (sectionWallTextures[side][sectionIdx] > 0) {
                // Sized for the whole track so a section of any length fits.
                short[] positions = new short[trackLength * 3 * 2];
                short[] texCoords = new short[trackLength * 2 * 2];
                int vIdx = 0;
                short sectionStart = sectionStarts[sectionIdx];
                // The last section runs to the end of the track.
                int endVertex = sectionIdx < sectionCount - 1 ? (int) sectionStarts[sectionIdx + 1] : trackLength;
                short texV = 0;
                short wallX = 0;
                short wallY = 0;
                short topZ = 0;

                for (int point = sectionStart; point < endVertex; point++) {
                    wallX = trackVertices[point * 2 * 3 + 0 + side * 3];
                    wallY = trackVertices[point * 2 * 3 + 1 + side * 3];
                    short baseZ = trackVertices[point * 2 * 3 + 2 + side * 3];
                    positions[vIdx * 2 * 3 + 0] = wallX;
                    positions[vIdx * 2 * 3 + 1] = wallY;
                    positions[vIdx * 2 * 3 + 2] = baseZ;
                    topZ = (short) (baseZ + sectionHeights[side][sectionIdx]);
                    positions[vIdx * 2 * 3 + 3] = wallX;
                    positions[vIdx * 2 * 3 + 4] = wallY;
                    positions[vIdx * 2 * 3 + 5] = topZ;
                    texCoords[vIdx * 2 * 2 + 0] = 0;
                    texCoords[vIdx * 2 * 2 + 1] = texV;
                    texCoords[vIdx * 2 * 2 + 2] = 256;
                    texCoords[vIdx * 2 * 2 + 3] = texV;

                    int distance;
                    int base;
                    // The last point has no next point, so it reuses the step from the point
                    // before.
                    if (point == trackLength - 1) {
                        distance = trackDistances[point * 2 + side];
                        base = point * 2 - 2;
                    } else {
                        distance = trackDistances[point * 2 + 2 + side];
                        base = point * 2;
                    }

                    // V grows by a quarter of this side's distance to the next point: with
                    // distances 40 and 80, texV rises by 10.
                    texV += (short) (distance - trackDistances[base + side]) / 4;
                    vIdx++;
                }

                // pad with degenerate vertices up to the shared strip length
                for (; vIdx < (GameFlags.highDetail ? 45 : 35); vIdx++) {
                    positions[vIdx * 2 * 3 + 0] = wallX;
                    positions[vIdx * 2 * 3 + 1] = wallY;
                    positions[vIdx * 2 * 3 + 2] = topZ;
                    positions[vIdx * 2 * 3 + 3] = wallX;
                    positions[vIdx * 2 * 3 + 4] = wallY;
                    positions[vIdx * 2 * 3 + 5] = topZ;
                    texCoords[vIdx * 2 * 2 + 0] = 0;
                    texCoords[vIdx * 2 * 2 + 1] = 0;
                    texCoords[vIdx * 2 * 2 + 2] = 0;
                    texCoords[vIdx * 2 * 2 + 3] = 0;
                }

                VertexArray vertices = new VertexArray(vIdx * 2, 3, 2);
                vertices.set(0, vIdx * 2, positions);
                VertexArray textures = new VertexArray(vIdx * 2, 2, 2);
                textures.set(0, vIdx * 2, texCoords);
                sectionMeshes[side][sectionIdx] = new VertexBuffer();
                sectionMeshes[side][sectionIdx].setPositions(vertices, 1.0f / GameFlags.worldScale, null);
                // With the 1/256 scale the bottom vertex gets U = 0 and the top U = 1, so the
                // texture spans the wall height once, and V repeats every 256 units, which is 1024
                // distance units.
                sectionMeshes[side][sectionIdx].setTexCoords(0, textures, 1.0f / 256, null);
                Texture sectionTex = Texture.create(2, sectionWallTextures[side][sectionIdx], false, true, Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT, false, false);
                sectionAppearances[side][sectionIdx] = new Appearance();
                sectionPolygonModes[side][sectionIdx] = new PolygonMode();
                // The two sides face opposite ways, so they cull opposite faces.
                sectionPolygonModes[side][sectionIdx].setCulling(side == 0 ? PolygonMode.CULL_FRONT : PolygonMode.CULL_BACK);
                sectionPolygonModes[side][sectionIdx].setPerspectiveCorrectionEnable(true);
                sectionAppearances[side][sectionIdx].setPolygonMode(sectionPolygonModes[side][sectionIdx]);
                sectionAppearances[side][sectionIdx].setTexture(0, sectionTex.m_image2d);
            }

            ++sectionIdx;
        }
    }

    private static void buildAllSectionMeshes() {
        buildSectionMesh(0);
        buildSectionMesh(1);
    }

    /**
     * Forward distance along side 0 from point a to point b, after wrapping both into the track.
     * When b lies before a, it adds a's distance to the last point and b's distance from point 0,
     * so the step from the last point to point 0 counts as zero. Example: trackLength 100, last
     * distance 5000, a = 90 at 4500, b = 10 at 500 gives 500 + 5000 - 4500 = 1000.
     */
    public static int trackDistance(int a, int b) {
        while (a >= trackLength){
            a -= trackLength;
        }
        while (a < 0){
            a += trackLength;
        }
        while (b >= trackLength){
            b -= trackLength;
        }
        while (b < 0){
            b += trackLength;
        }
        if (a == b){
            return 0;
        } else if (b > a) {
            return trackDistances[b * 2] - trackDistances[a * 2];
        } else {
            return trackDistances[b * 2] + trackDistances[trackDistances.length - 2] - trackDistances[a * 2];
        }
    }

    /**
     * The smaller of the two directions, so swapping a and b gives the same result.
     */
    public static int shortestDistance(int a, int b) {
        int forward = trackDistance(a, b);
        int backward = trackDistance(b, a);
        return forward < backward? forward : backward;
    }

    /**
     * Wraps position into the track, finds its section by a linear scan, refreshes the lane scales
     * and ground colour from it, and stores playerPosition. The scan needs sectionStarts to ascend
     * and sectionStarts[0] to be 0, so that every position falls in some section.
     */
    public static void updatePosition(int position) {
        while (position >= trackLength){
            position -= trackLength;
        }
        while (position < 0){
            position += trackLength;
        }
        for (int section = 0; section < sectionCount; section++){
            if (section == sectionCount - 1 && sectionStarts[section] <= position) {
                currentSection = section;
                break;
            } else if (sectionStarts[section] <= position && position < sectionStarts[section + 1]) {
                currentSection = section;
                break;
            }
        }
        // Values of zero or below keep the previous lane scale, and likewise currentGroundColor
        // below.
        if (sectionLimitA[currentSection] > 0) {
            laneScaleA = sectionLimitA[currentSection];
        }
        if (sectionLimitB[currentSection] > 0) {
            laneScaleB = sectionLimitB[currentSection];
        }
        if (sectionGroundColor[currentSection] > 0) {
            currentGroundColor = sectionGroundColor[currentSection];
        }
        playerPosition = position;
    }

    public static void setCameraHeading(int angle) {
        cameraHeading = FixedMath.wrapAngle(angle);
    }

    /**
     * Compares the track heading at playerPosition with the camera heading. cos gives 4096 for no
     * difference, so a value above 1024 (within about 75 degrees) returns 1, below -1024 returns
     * -1, and anything between counts as sideways, 0.
     */
    private static int computeViewDirection() {
        int cos = FixedMath.cos(headings[playerPosition] - cameraHeading);
        int absCos = cos < 0 ? -cos : cos;
        int sign = cos < 0 ? -1 : 1;
        if (absCos > 1024) {
            return sign > 0 ? 1 : -1;
        } else {
            return 0;
        }
    }

    /**
     * Draws one object list. Pass 1 draws actors and props with sizeY of 1200 or less, and pass 0
     * draws props with sizeY above 1200 and no actors. Directional objects are first turned to
     * face 0 or half a turn for the view direction, and props carry avatars at their attachment
     * points.
     */
    private static void renderObjects(Graphics3D g3d, int direction, short[] objectList, int pass) {
        if (objectList == null) {
            return;
        }

        for (int i = 0; i < objectList.length; i++) {
            Entity obj = objects[objectList[i]];
            if (obj.isDirectional() && direction != 0) {
                obj.setSpin(direction == 1 ? 0 : 2048);
            }

            if (obj.getKind() != 0) {
                if (pass == 1) {
                    obj.render(g3d);
                }
            } else {
                GameObject prop = (GameObject) obj;
                // For a pass other than 0 or 1 both size tests pass and every prop is drawn.
                if ((pass != 0 || GameObject.sizeY[prop.type] > 1200)
                        && (pass != 1 || GameObject.sizeY[prop.type] <= 1200)
                        && (prop.type != 85 || Game.raceMode != 3)) {

                    if (prop.type == 49) {
                        int rotation;
                        // Example: lapCounter 0 with trackSegment 60 on a 100-point track gives a
                        // half turn, while segment 40 gives 0; a positive lapCounter always gives
                        // a half turn.
                        if (Game.player.lapCounter <= 0 && (Game.player.trackSegment <= trackLength >> 1 || Game.player.lapCounter < 0)) {
                            rotation = 0;
                        } else {
                            rotation = 2048;
                        }

                        prop.setSpin(rotation);
                    }

                    // The base height is saved so the bob below lasts only for this draw.
                    short baseZ = prop.posZ;
                    int group = prop.getEffectCode();
                    if (group >= 2 && group <= 6 && Game.eventType == 22) {
                        // During event 22, effect groups 2 to 6 rise and fall by up to 100 units
                        // through 100 * cos >> 12, and spin by the same angle.
                        int bobAngle = (int) Game.frameTime * 130;
                        int bob = 100 * FixedMath.cos(bobAngle) >> 12;
                        prop.setPosition(prop.posX, prop.posY, prop.posZ + bob, 0, 0, 0);
                        prop.setSpin(bobAngle);
                    }

                    // The silhouette is drawn before the prop itself.
                    if (GameFlags.shadowsEnabled && prop.hasFlag(64)) {
                        prop.renderSilhouette(g3d, 0, 0, -1727855869);
                    }

                    prop.render(g3d);
                    // Restores the saved height for every prop in these groups, bobbed or not.
                    if (group >= 2 && group <= 6) {
                        prop.setPosition(prop.posX, prop.posY, baseZ, 0, 0, 0);
                    }

                    // pointX[type][1] holds left-avatar slots and [0] holds right-avatar slots.
                    // The shared avatar is moved and drawn once per slot.
                    int attachCount = GameObject.pointX[prop.type] == null ? 0 : GameObject.pointX[prop.type][1] == null ? 0 : GameObject.pointX[prop.type][1].length;
                    if (attachCount != 0 && Game.attachmentMode == 1) {
                        Transform transform = leftAvatar.transform;

                        for (int slot = 0; slot < attachCount; slot++) {
                            // getPointTransform writes the avatar's transform and the
                            // GameObject.pointWorld fields, so each slot is drawn before the next
                            // call overwrites them.
                            prop.getPointTransform(transform, 1, slot, true, false);
                            leftAvatar.x = GameObject.pointWorldX;
                            leftAvatar.y = GameObject.pointWorldY;
                            leftAvatar.z = GameObject.pointWorldZ;
                            leftAvatar.render(g3d);
                        }
                    }

                    attachCount = GameObject.pointX[prop.type] == null ? 0 : GameObject.pointX[prop.type][0] == null ? 0 : GameObject.pointX[prop.type][0].length;
                    if (attachCount != 0) {
                        Transform transform = rightAvatar.transform;

                        for (int slot = 0; slot < attachCount; slot++) {
                            prop.getPointTransform(transform, 0, slot, true, false);
                            rightAvatar.x = GameObject.pointWorldX;
                            rightAvatar.y = GameObject.pointWorldY;
                            rightAvatar.z = GameObject.pointWorldZ;
                            rightAvatar.render(g3d);
                        }
                    }
                }
            }
        }

        if (-1 != lastStripIndex) {
            lastStripIndex = -1;
            lastStripBlend = 512;
        }
    }

    /**
     * Must follow updatePosition each frame, since it reads playerPosition. Forward picks
     * lookAheadLeft, backward lookAheadRight, and sideways the midpoint of the two through
     * FixedMath.midpointAngle with stripCount as the wrap size.
     */
    public static void updateView() {
        viewDirection = computeViewDirection();
        stripIndex = viewDirection > 0 ? lookAheadLeft[playerPosition] :
                viewDirection < 0 ? lookAheadRight[playerPosition] :
                        FixedMath.midpointAngle(lookAheadRight[playerPosition], lookAheadLeft[playerPosition], stripCount);
    }

    /**
     * Pass 0 draws both edge strips, then the road, then objects, then the walls of three
     * sections; other passes draw objects only. A forward or sideways view draws the forward
     * object list, and a backward or sideways view draws the backward list, so sideways draws
     * both.
     */
    public static void render(Graphics3D g3d, int pass) {
        if (pass == 0) {
            g3d.render(stripMeshes[0], laneStripIndices[stripIndex], stripAppearances[0], null);
            g3d.render(stripMeshes[1], laneStripIndices[stripIndex], stripAppearances[1], null);
            g3d.render(roadMesh, stripIndices[stripIndex], roadAppearance, null);
        }

        if (viewDirection >= 0) {
            renderObjects(g3d, viewDirection, leftObjectsBySection[playerPosition], pass);
        }

        if (viewDirection <= 0) {
            renderObjects(g3d, viewDirection, rightObjectsBySection[playerPosition], pass);
        }

        if (pass == 0) {
            // walls of the previous, current and next section
            for (int i = 0; i < 3; i++) {
                // A forward view draws the previous, current and next section in that order, a
                // backward view the reverse; each index wraps modulo sectionCount.
                int section = viewDirection < 0 ? currentSection - i + 1 : currentSection + i - 1;
                while (section >= sectionCount) {
                    section -= sectionCount;
                }
                while (section < 0) {
                    section += sectionCount;
                }

                if (sectionMeshes[0] != null && sectionMeshes[0][section] != null) {
                    g3d.render(sectionMeshes[0][section], stripIndices[0], sectionAppearances[0][section], null);
                }

                if (sectionMeshes[1] != null && sectionMeshes[1][section] != null) {
                    g3d.render(sectionMeshes[1][section], stripIndices[0], sectionAppearances[1][section], null);
                }
            }
        }
    }

    /**
     * Takes a track point, wraps it into [0, trackLength) and returns side 0's x; the five
     * accessors below do the same for y, z and side 1.
     */
    public static int leftEdgeX(int section) {
        while (section >= trackLength){
            section -= trackLength;
        }
        while (section < 0){
            section += trackLength;
        }
        return trackVertices[section * 6 + 0];
    }

    public static int leftEdgeY(int section) {
        while (section >= trackLength){
            section -= trackLength;
        }
        while (section < 0){
            section += trackLength;
        }
        return trackVertices[section * 6 + 1];
    }

    private static int leftEdgeZ(int section) {
        while (section >= trackLength){
            section -= trackLength;
        }
        while (section < 0){
            section += trackLength;
        }
        return trackVertices[section * 6 + 2];
    }

    public static int rightEdgeX(int section) {
        while (section >= trackLength){
            section -= trackLength;
        }
        while (section < 0){
            section += trackLength;
        }
        return trackVertices[section * 6 + 3 + 0];
    }

    public static int rightEdgeY(int section) {
        while (section >= trackLength){
            section -= trackLength;
        }
        while (section < 0){
            section += trackLength;
        }
        return trackVertices[section * 6 + 3 + 1];
    }

    private static int rightEdgeZ(int section) {
        while (section >= trackLength){
            section -= trackLength;
        }
        while (section < 0){
            section += trackLength;
        }
        return trackVertices[section * 6 + 3 + 2];
    }

    /**
     * Midpoint of the two edges; + binds before >>, so the sum is halved.
     */
    public static int centerX(int position) {
        return leftEdgeX(position) + rightEdgeX(position) >> 1;
    }

    public static int centerY(int position) {
        return leftEdgeY(position) + rightEdgeY(position) >> 1;
    }

    public static int centerZ(int position) {
        return leftEdgeZ(position) + rightEdgeZ(position) >> 1;
    }

    /**
     * Nine lanes across the road in eighths, from side 1 (lane 0) through the centre (lane 4) to
     * side 0 (lane 8); any other lane returns 0. Example: side 1 x = 0, side 0 x = 800, centre
     * 400: lane 1 gives 400 / 4 = 100, lane 2 gives 200, lane 6 gives 600.
     */
    public static int blendedX(int lane, int position) {
        switch (lane) {
            case 0:
                return rightEdgeX(position);
            case 1:
                return rightEdgeX(position) * 3 + centerX(position) >> 2;
            case 2:
                return rightEdgeX(position) + centerX(position) >> 1;
            case 3:
                return rightEdgeX(position) + centerX(position) * 3 >> 2;
            case 4:
                return centerX(position);
            case 5:
                return leftEdgeX(position) + centerX(position) * 3 >> 2;
            case 6:
                return leftEdgeX(position) + centerX(position) >> 1;
            case 7:
                return leftEdgeX(position) * 3 + centerX(position) >> 2;
            case 8:
                return leftEdgeX(position);
            default:
                return 0;
        }
    }

    /**
     * Same lanes as blendedX, on y.
     */
    public static int blendedY(int lane, int position) {
        switch (lane) {
            case 0:
                return rightEdgeY(position);
            case 1:
                return rightEdgeY(position) * 3 + centerY(position) >> 2;
            case 2:
                return rightEdgeY(position) + centerY(position) >> 1;
            case 3:
                return rightEdgeY(position) + centerY(position) * 3 >> 2;
            case 4:
                return centerY(position);
            case 5:
                return leftEdgeY(position) + centerY(position) * 3 >> 2;
            case 6:
                return leftEdgeY(position) + centerY(position) >> 1;
            case 7:
                return leftEdgeY(position) * 3 + centerY(position) >> 2;
            case 8:
                return leftEdgeY(position);
            default:
                return 0;
        }
    }

    /**
     * Same lanes as blendedX, on z.
     */
    public static int blendedZ(int lane, int position) {
        switch (lane) {
            case 0:
                return rightEdgeZ(position);
            case 1:
                return rightEdgeZ(position) * 3 + centerZ(position) >> 2;
            case 2:
                return rightEdgeZ(position) + centerZ(position) >> 1;
            case 3:
                return rightEdgeZ(position) + centerZ(position) * 3 >> 2;
            case 4:
                return centerZ(position);
            case 5:
                return leftEdgeZ(position) + centerZ(position) * 3 >> 2;
            case 6:
                return leftEdgeZ(position) + centerZ(position) >> 1;
            case 7:
                return leftEdgeZ(position) * 3 + centerZ(position) >> 2;
            case 8:
                return leftEdgeZ(position);
            default:
                return 0;
        }
    }

    /**
     * Walks the triangles formed by consecutive edge vertices from vertex from up to vertex to -
     * 1, in the x/y plane with pz compared against y, and returns the first vertex of the first
     * triangle holding the point, or -999999. The window slides one vertex per step, so triangles
     * alternate sides like the road strips.
     */
    private static int findCollisionSection(int px, int pz, int from, int to) {
        short ax = trackVertices[from * 3 + 0];
        short ay = trackVertices[from * 3 + 1];
        short bx = trackVertices[from * 3 + 3];
        short by = trackVertices[from * 3 + 4];

        for (int vertex = from + 2; vertex < to; ++vertex) {
            short cx = trackVertices[vertex * 3 + 0];
            short cy = trackVertices[vertex * 3 + 1];
            long crossAB = (pz - ay) * (bx - ax) - (px - ax) * (by - ay);
            long crossBC = (pz - by) * (cx - bx) - (px - bx) * (cy - by);
            long crossCA = (pz - cy) * (ax - cx) - (px - cx) * (ay - cy);
            // When any cross product lies within 5000 of zero the point is near that edge, and the
            // crossing test below decides instead of the sign test.
            if ((crossBC < 5000L && crossBC > -5000L) || (crossAB < 5000L && crossAB > -5000L) || (crossCA < 5000L && crossCA > -5000L)) {
                // close to an edge: fall back to a crossing-number test
                boolean inside = false;
                // The half-open ranges count a vertex on the scan line once and never divide by a
                // zero y difference.
                if (ay <= pz && pz < cy || cy <= pz && pz < ay) {
                    if (px < ax + (cx - ax) * (pz - ay) / (cy - ay)) {
                        inside = true;
                    }
                }

                if (by <= pz && pz < ay || ay <= pz && pz < by) {
                    if (px < bx + (ax - bx) * (pz - by) / (ay - by)) {
                        inside = !inside;
                    }
                }

                if (cy <= pz && pz < by || by <= pz && pz < cy) {
                    if (px < cx + (bx - cx) * (pz - cy) / (by - cy)) {
                        inside = !inside;
                    }
                }

                if (inside) {
                    return vertex - 2;
                }
            } else if (crossAB * crossBC > 0L && crossBC * crossCA > 0L) {
                return vertex - 2;
            }

            ax = bx;
            ay = by;
            bx = cx;
            by = cy;
        }

        return -999999;
    }

    /**
     * Searches the triangles from 4 points behind to 8 points ahead of playerPosition, in vertex
     * units. When the window crosses the end it searches up to the end first and then from vertex
     * 0. Example: trackLength 100, playerPosition 98: from is 188 and to wraps from 212 to 12, so
     * 188 to 200 is searched, then 0 to 12.
     */
    public static int findNearestCrossing(int px, int pz) {
        int from = (playerPosition - 4) * 2;
        int to = (playerPosition + 8) * 2;

        while(from >= trackLength * 2) {
            from -= trackLength * 2;
        }

        while(from < 0) {
            from += trackLength * 2;
        }

        while(to >= trackLength * 2) {
            to -= trackLength * 2;
        }

        while(to < 0) {
            to += trackLength * 2;
        }

        if (to < from) {
            int found = findCollisionSection(px, pz, from, trackLength * 2);
            if (found >= 0) {
                return found;
            }

            from = 0;
        }

        int found = findCollisionSection(px, pz, from, to);
        if (found >= 0) {
            return found;
        } else {
            return -999999;
        }
    }

    /**
     * Takes a vertex index from findNearestCrossing and returns how far across the road the point
     * lies, as laneScaleA times the fraction from side 0 to side 1. An even vertex uses its own
     * point and an odd one the next point. Both products are shifted right by 8 before dividing.
     * Example: across vector (100, 0), point 50 along it: 19 / 39 of laneScaleA 256 gives 124.
     * Zero road width gives 0.
     */
    public static int lateralOffset(int section, int px, int pz) {
        int even = (section & 1) == 0 ? 1 : 0;
        int firstOffset = 0;
        int secondOffset = 1;
        if (even == 0) {
            firstOffset = 1;
            secondOffset = 2;
        }

        short originX = trackVertices[(section + firstOffset) * 3 + 0];
        short originY = trackVertices[(section + firstOffset) * 3 + 1];
        int dirX = trackVertices[(section + secondOffset) * 3 + 0] - originX;
        int dirY = trackVertices[(section + secondOffset) * 3 + 1] - originY;
        int lengthSq = dirX * dirX + dirY * dirY >> 8;
        if (lengthSq == 0) {
            return 0;
        } else {
            int projection = (px - originX) * dirX + (pz - originY) * dirY >> 8;
            return laneScaleA * projection / lengthSq;
        }
    }

    /**
     * Height at (px, pz), interpolated along one side from vertex section to the same side of the
     * next point, vertex section + 2, with the projection fraction clamped to 0..1024: vz0 100, dz
     * 40 and fraction 512 give 120. A vertex from findNearestCrossing is at most 2 * trackLength -
     * 3, so section + 2 stays in the array.
     */
    private static int heightAt(int section, int px, int pz) {

        short vx0 = trackVertices[(section + 0) * 3 + 0];
        short vy0 = trackVertices[(section + 0) * 3 + 1];
        short vz0 = trackVertices[(section + 0) * 3 + 2];
        int dx = trackVertices[(section + 2) * 3 + 0] - vx0;
        int dy = trackVertices[(section + 2) * 3 + 1] - vy0;
        int dz = trackVertices[(section + 2) * 3 + 2] - vz0;
        int lengthSq = (int) ((long) dx * dx + dy * dy >> 8);
        int fraction = 0;
        if (lengthSq != 0) {
            fraction = 1024 * (int) ((long) (px - vx0) * dx + (pz - vy0) * dy >> 8) / lengthSq;
        }

        if (fraction > 1024) {
            fraction = 1024;
        }

        if (fraction < 0) {
            fraction = 0;
        }

        return vz0 + (fraction * dz >> 10);
    }

    /**
     * Returns -999999 when no triangle near the player holds the point.
     */
    public static int heightAtPoint(int px, int pz) {
        int section = findNearestCrossing(px, pz);
        if (section < 0) {
            return -999999;
        } else {
            return heightAt(section, px, pz);
        }
    }

    /**
     * Finds the first point at least minDistance forward (or backward) along side 0 from position,
     * trying candidates up to 2 * trackLength (or down to -2 * trackLength), which trackDistance
     * wraps, and returns it wrapped into the track. A minDistance of zero or less returns position
     * itself; -999999 means no candidate qualified.
     */
    public static int findSectionAhead(int position, int minDistance, boolean lookForward) {
        int result = -999999;
        while(position >= trackLength) {
            position -= trackLength;
        }

        while(position < 0) {
            position += trackLength;
        }

        if (lookForward) {
            for (int candidate = position; candidate < trackLength * 2; candidate++) {
                if (trackDistance(position, candidate) >= minDistance) {
                    result = candidate;
                    break;
                }
            }
        } else {
            for (int candidate = position; candidate > -trackLength * 2; candidate--) {
                if (trackDistance(candidate, position) >= minDistance) {
                    result = candidate;
                    break;
                }
            }
        }

        if (result != -999999) {
            while(result >= trackLength) {
                result -= trackLength;
            }

            while(result < 0) {
                result += trackLength;
            }
        }

        return result;
    }

    /**
     * Fills buffer with colour for as many whole image-height columns as it holds, with alpha 0
     * when alpha is set, then writes that block across the image in column-wide bands. Example:
     * RGB, height 100, 30000 bytes: 100 columns, so a width of 240 takes bands at x 0, 100 and
     * 200, the last 40 wide. The buffer must hold at least height * pixelSize bytes, or columns is
     * 0 and x never advances.
     */
    private static void fillTexture(Image2D image, byte[] buffer, boolean alpha, int color) {
        int width = image.getWidth();
        int height = image.getHeight();
        int pixelSize = alpha ? 4 : 3;
        int columns = buffer.length / (height * pixelSize);
        byte red = (byte)(color >> 16 & 255);
        byte green = (byte)(color >> 8 & 255);
        byte blue = (byte)(color & 255);

        for (int offset = 0; offset < columns * height * pixelSize; offset += pixelSize) {
            buffer[offset] = red;
            buffer[offset + 1] = green;
            buffer[offset + 2] = blue;
            if (alpha) {
                buffer[offset + 3] = 0;
            }
        }

        for (int x = 0; x < width; x += columns) {
            image.set(x, 0, x + columns > width ? width - x : columns, height, buffer);
        }

    }

    /**
     * Reads the backdrop header, loads the near backdrop for theme and the far one for
     * backdropVariant from their .tex files into Game.fileBuffer, and prepares them for 2D drawing
     * or, with GameFlags.spriteBackdrop, as three M3G sprites. The sprite branch reuses
     * Game.fileBuffer as scratch, so its contents are overwritten.
     */
    public static void loadBackdrop(byte[] data, int theme, int backdropVariant) {
        // Skips six header bytes without reading them. The readOffset must still land on
        // edgeStripWidth, so the count of skipped bytes has to match the data layout.
        readOffset++;
        readOffset++;
        readOffset++;
        readOffset++;
        readOffset++;
        readOffset++;
        // With the skipped bytes, the header is 20 bytes: a 2-byte strip width and three 4-byte
        // values.
        edgeStripWidth = (data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8);
        skyColor = (data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8) + ((data[readOffset++] & 255) << 16) + ((data[readOffset++] & 255) << 24);
        currentGroundColor = (data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8) + ((data[readOffset++] & 255) << 16) + ((data[readOffset++] & 255) << 24);
        gridSpacing = (data[readOffset++] & 255) + ((data[readOffset++] & 255) << 8) + ((data[readOffset++] & 255) << 16) + ((data[readOffset++] & 255) << 24);

        backdrop = null;
        backdrop = new BackdropImage();
        backdrop.configure(1, false, 9);
        Game.loadFile("/res/bg_" + themeNames[theme] + ".tex");
        backdrop.loadFrom(Game.fileBuffer, 0);
        backdrop.applyScaling();
        if (Game.trackTable[Game.currentCity][Game.currentTrack][2] == 8) {
            backdrop.accumulateX(0, 0, 6);
            backdrop.accumulateX(0, 6, -1);
        } else {
            backdrop.accumulateX(0, 0, -1);
        }

        // The sizes are read after scaling and the x accumulation, so they match the adjusted
        // sequence.
        backdropWidth = backdrop.getSequenceWidth(0);
        backdropHeight = backdrop.getSequenceHeight(0);

        backdropFar = null;
        backdropFar = new BackdropImage();
        Game.loadFile("/res/bg_" + themeNames[backdropVariant] + ".tex");
        backdropFar.loadFrom(Game.fileBuffer, 0);
        farWidth = backdropFar.getSequenceWidth(0);
        farHeight = backdropFar.getSequenceHeight(0);

        if (!GameFlags.spriteBackdrop) {
            // In 2D mode the frames are prepared and then the raw pixel data is dropped; the
            // sprite branch keeps it to decode parts into images.
            backdrop.prepareFrames(0, 0, -1, -1);
            backdrop.clearPixelData();
            backdropFar.prepareFrames(0, 0, -1, -1);
            backdropFar.clearPixelData();
        } else {
            byte[] buffer = Game.fileBuffer;
            // Filled with skyColor first, so any area no part covers shows sky.
            Image2D nearImage = new Image2D(Image2D.RGB, backdropWidth, backdropHeight);
            fillTexture(nearImage, buffer, false, skyColor);
            for (int part = 0; part < backdrop.getGroupLength(0); ++part) {
                // Parenthesised as (groupStarts[0] + part) << 2: each part is a record of 4 shorts,
                // and its first is the frame it places.
                int offset = backdrop.groupStarts[0] + part << 2;
                int frame = backdrop.glyphRecords[offset] & 255;
                // Each part is decoded into the shared buffer and copied into its rectangle before
                // the next part overwrites the buffer.
                backdrop.decodeFrameTo(buffer, frame, false, false);
                nearImage.set(backdrop.getRecordX(0, part), backdrop.getRecordY(0, part), backdrop.getRecordWidth(0, part), backdrop.getRecordHeight(0, part), buffer);
            }

            // RGBA, cleared to fully transparent black.
            Image2D farImage = new Image2D(Image2D.RGBA, farWidth, farHeight);
            fillTexture(farImage, buffer, true, 0);
            for (int part = 0; part < backdropFar.getGroupLength(0); ++part) {
                int offset = backdropFar.groupStarts[0] + part << 2;
                int frame = backdropFar.glyphRecords[offset] & 255;
                backdropFar.decodeFrameTo(buffer, frame, true, false);
                farImage.set(backdropFar.getRecordX(0, part), backdropFar.getRecordY(0, part), backdropFar.getRecordWidth(0, part), backdropFar.getRecordHeight(0, part), buffer);
            }

            // A sky-coloured band 10 pixels wider than the screen and 140 high; it shares the near
            // appearance.
            Image2D horizonImage = new Image2D(Image2D.RGB, Game.screenWidth + 10, 140);
            fillTexture(horizonImage, buffer, false, skyColor);
            Appearance nearAppearance = new Appearance();
            CompositingMode nearMode = new CompositingMode();
            // The far layer is blended over the near one using its alpha, which fillTexture cleared
            // to 0.
            nearMode.setBlending(CompositingMode.REPLACE);
            // With neither depth test nor depth write, the sprites draw regardless of depth and
            // leave the depth buffer to the scene drawn later.
            nearMode.setDepthTestEnable(false);
            nearMode.setDepthWriteEnable(false);
            nearAppearance.setCompositingMode(nearMode);
            backdropSprite = new Sprite3D(false, nearImage, nearAppearance);
            Appearance farAppearance = new Appearance();
            CompositingMode farMode = new CompositingMode();
            farMode.setBlending(CompositingMode.ALPHA);
            farMode.setDepthTestEnable(false);
            farMode.setDepthWriteEnable(false);
            farAppearance.setCompositingMode(farMode);
            backdropSpriteFar = new Sprite3D(false, farImage, farAppearance);
            horizonSprite = new Sprite3D(false, horizonImage, nearAppearance);
            spriteTransform = new Transform();
        }

    }

    /**
     * Draws the sky, both backdrop layers and, in 2D, the ground. Pitch shifts the layers
     * vertically and heading scrolls them horizontally, with a second copy drawn where a layer
     * wraps; in 3D each layer is a sprite placed where FixedMath.screenToWorld maps its screen
     * row. It also sets Game.horizonY and Game.sunScreenX, and does nothing when
     * Game.skipBackground is set.
     */
    public static void drawBackground(Graphics g2d, Graphics3D g3d, int heading, int pitch, boolean use3D) {
        // The ground colour comes from the player's section directly, not from currentGroundColor.
        int groundColor = sectionGroundColor[Game.player.sectionNow];
        if (!Game.skipBackground) {
            int nearTop = scrollBase - backdropHeight;
            int farTop = scrollBase - farHeight;
            // Example: pitch 700 and scrollSpeedA 50 move the near layer by 10 rows.
            int nearY = nearTop + pitch * scrollSpeedA / 3500;
            int farY = farTop + pitch * scrollSpeedB / 3500;
            Game.horizonY = nearY + Game.horizonOffset;
            int skyBottom = nearY + backdropHeight;
            if (!use3D) {
                g2d.setColor(skyColor);
                g2d.fillRect(0, 0, Game.screenWidth, skyBottom);
            } else {
                // Screen row of the near layer's top relative to the view centre; the horizon
                // sprite goes 10 rows off it, at the world point screenToWorld leaves in
                // FixedMath.worldX, worldY and worldZ.
                int screenY = Game.viewY + (Game.viewHeight >> 1) - nearY;
                FixedMath.screenToWorld(
                        Game.projScale, Game.clipLeft, Game.clipTop, Game.clipRight, Game.clipBottom,
                        Game.camRightX, Game.camRightY, Game.camRightZ, Game.camForwardX, Game.camForwardY,
                        Game.camForwardZ, Game.camUpX, Game.camUpY, Game.camUpZ,
                        Game.camPosX, Game.camPosY, Game.camPosZ, 0,
                        screenY - 10);
                spriteTransform.setIdentity();
                spriteTransform.postTranslate(
                        FixedMath.worldX / GameFlags.worldScale,
                        FixedMath.worldY / GameFlags.worldScale,
                        FixedMath.worldZ / GameFlags.worldScale);
                g3d.render(horizonSprite, spriteTransform);
            }

            // heading in 4096 steps converted to degrees
            int degrees = (int) (((-heading + 1048576) & 4095) / 11.37f);
            // The near layer scrolls two of its widths per turn: width 240 at 270 degrees gives
            // 360.
            int nearScroll = degrees * backdropWidth * 2 / 360;
            // sunX becomes the screen column of Game.sunBackdropX, checked both ways round the
            // doubled width, and stays -1 when that is more than half a screen off either side.
            // Example: half screen 88, nearScroll 300, sun at 250: delta 50, so sunX is 38.
            int sunX = -1;
            if (nearScroll > Game.sunBackdropX) {
                int delta = nearScroll - Game.sunBackdropX;
                if (delta <= Game.screenWidth >> 1) {
                    sunX = (Game.screenWidth >> 1) - delta;
                } else {
                    delta = backdropWidth * 2 - nearScroll + Game.sunBackdropX;
                    if (delta <= Game.screenWidth >> 1) {
                        sunX = (Game.screenWidth >> 1) + delta;
                    }
                }
            } else if (nearScroll < Game.sunBackdropX) {
                int delta = Game.sunBackdropX - nearScroll;
                if (delta <= Game.screenWidth >> 1) {
                    sunX = (Game.screenWidth >> 1) + delta;
                } else {
                    delta = backdropWidth * 2 - Game.sunBackdropX + nearScroll;
                    if (delta <= Game.screenWidth >> 1) {
                        sunX = (Game.screenWidth >> 1) - delta;
                    }
                }
            } else {
                sunX = Game.screenWidth >> 1;
            }

            Game.sunScreenX = sunX;
            // Position within one copy minus half the screen, so the scroll point sits at the
            // screen centre; a non-zero offset needs a second copy beside the first.
            int nearOffset = nearScroll % backdropWidth - (Game.screenWidth >> 1);
            if (!use3D) {
                if (nearOffset < 0) {
                    backdrop.drawSequence(g2d, 0, -nearOffset, nearY, 0);
                    backdrop.drawSequence(g2d, 0, -nearOffset - backdropWidth, nearY, 0);
                } else if (nearOffset > 0) {
                    backdrop.drawSequence(g2d, 0, -nearOffset + backdropWidth, nearY, 0);
                    backdrop.drawSequence(g2d, 0, -nearOffset, nearY, 0);
                } else {
                    backdrop.drawSequence(g2d, 0, 0, nearY, 0);
                }
            } else {
                // The sprite is anchored at the layer's vertical middle.
                int screenY = Game.viewY + (Game.viewHeight >> 1) - nearY - (backdropHeight >> 1);
                FixedMath.screenToWorld(
                        Game.projScale, Game.clipLeft, Game.clipTop, Game.clipRight, Game.clipBottom,
                        Game.camRightX, Game.camRightY, Game.camRightZ, Game.camForwardX, Game.camForwardY,
                        Game.camForwardZ, Game.camUpX, Game.camUpY, Game.camUpZ,
                        Game.camPosX, Game.camPosY, Game.camPosZ, 0,
                        screenY);
                spriteTransform.setIdentity();
                spriteTransform.postTranslate(
                        FixedMath.worldX / GameFlags.worldScale,
                        FixedMath.worldY / GameFlags.worldScale,
                        FixedMath.worldZ / GameFlags.worldScale);
                // Crop x that centres the layer on screen, shifted by the offset; wrapCrop is the
                // neighbouring copy, drawn only when it differs. The shift binds looser than the
                // minus, so this is -((width - screenWidth) >> 1).
                int crop = -(backdropWidth - Game.screenWidth >> 1);
                int wrapCrop = -(backdropWidth - Game.screenWidth >> 1);
                if (nearOffset < 0) {
                    crop -= -nearOffset;
                    wrapCrop = wrapCrop - (-nearOffset - backdropWidth);
                } else if (nearOffset > 0) {
                    crop += nearOffset;
                    wrapCrop = wrapCrop + (nearOffset - backdropWidth);
                }

                backdropSprite.setCrop(crop, 0, backdropWidth, backdropHeight);
                g3d.render(backdropSprite, spriteTransform);
                if (wrapCrop != crop) {
                    backdropSprite.setCrop(wrapCrop, 0, backdropWidth, backdropHeight);
                    g3d.render(backdropSprite, spriteTransform);
                }
            }

            // The far layer moves four of its widths per turn.
            int farOffset = degrees * farWidth * 4 / 360 % farWidth - (Game.screenWidth >> 1);
            if (!use3D) {
                if (farOffset < 0) {
                    backdropFar.drawSequence(g2d, 0, -farOffset, farY, 0);
                    backdropFar.drawSequence(g2d, 0, -farOffset - farWidth, farY, 0);
                } else if (farOffset > 0) {
                    backdropFar.drawSequence(g2d, 0, -farOffset + farWidth, farY, 0);
                    backdropFar.drawSequence(g2d, 0, -farOffset, farY, 0);
                } else {
                    backdropFar.drawSequence(g2d, 0, 0, farY, 0);
                }
            } else {
                int screenY = Game.viewY + (Game.viewHeight >> 1) - farY - (farHeight >> 1);
                FixedMath.screenToWorld(
                        Game.projScale, Game.clipLeft, Game.clipTop, Game.clipRight, Game.clipBottom,
                        Game.camRightX, Game.camRightY, Game.camRightZ, Game.camForwardX, Game.camForwardY,
                        Game.camForwardZ, Game.camUpX, Game.camUpY, Game.camUpZ,
                        Game.camPosX, Game.camPosY, Game.camPosZ, 0,
                        screenY);
                spriteTransform.setIdentity();
                spriteTransform.postTranslate(
                        FixedMath.worldX / GameFlags.worldScale,
                        FixedMath.worldY / GameFlags.worldScale,
                        FixedMath.worldZ / GameFlags.worldScale);
                int crop = -(farWidth - Game.screenWidth >> 1);
                int wrapCrop = -(farWidth - Game.screenWidth >> 1);
                if (farOffset < 0) {
                    crop -= -farOffset;
                    wrapCrop = wrapCrop - (-farOffset - farWidth);
                } else if (farOffset > 0) {
                    crop += farOffset;
                    wrapCrop = wrapCrop + (farOffset - farWidth);
                }

                backdropSpriteFar.setCrop(crop, 0, farWidth, farHeight);
                g3d.render(backdropSpriteFar, spriteTransform);
                if (wrapCrop != crop) {
                    backdropSpriteFar.setCrop(wrapCrop, 0, farWidth, farHeight);
                    g3d.render(backdropSpriteFar, spriteTransform);
                }
            }

            // The ground fill starts at the bottom of the far layer.
            int groundTop = farY + farHeight;
            if (!use3D) {
                g2d.setColor(groundColor);
                g2d.fillRect(0, groundTop, Game.screenWidth, Game.screenHeight - groundTop);
            }

        }
    }

    /**
     * Releases objects, avatars, per-point lists, the M3G buffers and appearances built by the
     * loaders, the ground texture, the track arrays and the backdrops, detaching components before
     * dropping references. stripIndices and laneStripIndices keep their buffers for later loads,
     * and readOffset is left as it is.
     */
    static void releaseResources() {
        if (leftAvatar != null) {
            leftAvatar.release();
            leftAvatar = null;
        }

        if (rightAvatar != null) {
            rightAvatar.release();
            rightAvatar = null;
        }

        for (int index = 0; index < objectCount; ++index) {
            if (objects[index] != null) {
                objects[index].release();
                objects[index] = null;
            }
        }

        objects = null;
        objectResourceIds = null;
        objectPoints = null;
        int i;
        if (leftObjectsBySection != null) {
            for (i = 0; i < leftObjectsBySection.length; ++i) {
                leftObjectsBySection[i] = null;
            }

            leftObjectsBySection = null;
        }

        if (rightObjectsBySection != null) {
            for (i = 0; i < rightObjectsBySection.length; ++i) {
                rightObjectsBySection[i] = null;
            }

            rightObjectsBySection = null;
        }

        if (roadAppearance != null) {
            roadAppearance.setCompositingMode(null);
            roadAppearance.setPolygonMode(null);
            roadAppearance.setMaterial(null);
            roadAppearance.setTexture(0, null);
            roadAppearance = null;
        }

        stripCompositingModes[0] = null;
        stripCompositingModes[1] = null;
        stripPolygonModes[0] = null;
        stripPolygonModes[1] = null;
        if (stripAppearances[0] != null) {
            stripAppearances[0].setCompositingMode(null);
            stripAppearances[0].setPolygonMode(null);
            stripAppearances[0].setMaterial(null);
            stripAppearances[0].setTexture(0, null);
            stripAppearances[0] = null;
        }

        if (stripAppearances[1] != null) {
            stripAppearances[1].setCompositingMode(null);
            stripAppearances[1].setPolygonMode(null);
            stripAppearances[1].setMaterial(null);
            stripAppearances[1].setTexture(0, null);
            stripAppearances[1] = null;
        }

        if (stripMeshes[0] != null) {
            stripMeshes[0].setNormals(null);
            stripMeshes[0].setColors(null);
            stripMeshes[0].setPositions(null, 0.0F, null);
            stripMeshes[0].setTexCoords(0, null, 0.0F, null);
            stripMeshes[0] = null;
        }

        if (stripMeshes[1] != null) {
            stripMeshes[1].setNormals(null);
            stripMeshes[1].setColors(null);
            stripMeshes[1].setPositions(null, 0.0F, null);
            stripMeshes[1].setTexCoords(0, null, 0.0F, null);
            stripMeshes[1] = null;
        }

        // These loops need sectionMeshes[0] and [1], which buildAllSectionMeshes creates during
        // loadTrack.
        for (i = 0; i < sectionMeshes[0].length; ++i) {
            if (sectionMeshes[0][i] != null) {
                sectionMeshes[0][i].setNormals(null);
                sectionMeshes[0][i].setColors(null);
                sectionMeshes[0][i].setPositions(null, 0.0F, null);
                sectionMeshes[0][i].setTexCoords(0, null, 0.0F, null);
                sectionMeshes[0][i] = null;
            }
        }

        for (i = 0; i < sectionMeshes[1].length; ++i) {
            if (sectionMeshes[1][i] != null) {
                sectionMeshes[1][i].setNormals(null);
                sectionMeshes[1][i].setColors(null);
                sectionMeshes[1][i].setPositions(null, 0.0F, null);
                sectionMeshes[1][i].setTexCoords(0, null, 0.0F, null);
                sectionMeshes[1][i] = null;
            }
        }

        if (sectionPolygonModes[0] != null) {
            for (i = 0; i < sectionPolygonModes[0].length; ++i) {
                sectionPolygonModes[0][i] = null;
            }

            sectionPolygonModes[0] = null;
        }

        if (sectionPolygonModes[1] != null) {
            for (i = 0; i < sectionPolygonModes[1].length; ++i) {
                sectionPolygonModes[1][i] = null;
            }

            sectionPolygonModes[1] = null;
        }

        if (sectionAppearances[0] != null) {
            for (i = 0; i < sectionAppearances[0].length; ++i) {
                if (sectionAppearances[0][i] != null) {
                    sectionAppearances[0][i].setCompositingMode(null);
                    sectionAppearances[0][i].setPolygonMode(null);
                    sectionAppearances[0][i].setMaterial(null);
                    sectionAppearances[0][i].setTexture(0, null);
                    sectionAppearances[0][i] = null;
                }
            }
        }

        if (sectionAppearances[1] != null) {
            for (i = 0; i < sectionAppearances[1].length; ++i) {
                if (sectionAppearances[1][i] != null) {
                    sectionAppearances[1][i].setCompositingMode(null);
                    sectionAppearances[1][i].setPolygonMode(null);
                    sectionAppearances[1][i].setMaterial(null);
                    sectionAppearances[1][i].setTexture(0, null);
                    sectionAppearances[1][i] = null;
                }
            }
        }

        stripStarts = null;
        lookAheadLeft = null;
        lookAheadRight = null;
        if (groundTexture != null) {
            groundTexture.release();
            groundTexture = null;
        }

        if (roadMesh != null) {
            roadMesh.setNormals(null);
            roadMesh.setColors(null);
            roadMesh.setPositions(null, 0.0F, null);
            roadMesh.setTexCoords(0, null, 0.0F, null);
            roadMesh = null;
        }

        headings = null;
        trackVertices = null;
        trackDistances = null;
        sectionObjectIds = null;
        sectionDriftZone = null;
        sectionTextureColumn = null;
        sectionHeights[0] = null;
        sectionHeights[1] = null;
        sectionWallTextures[0] = null;
        sectionWallTextures[1] = null;
        sectionLaneFlags = null;
        sectionLimitB = null;
        sectionLimitA = null;
        sectionStarts = null;
        sectionGroundColor = null;
        sectionColorA = null;
        sectionColorB = null;
        sectionFlagA = null;
        sectionFlagB = null;
        sectionSteerDir = null;
        sectionDriftSpeed = null;
        // loadBackdrop loads both backdrop images whatever spriteBackdrop says, and the sprites
        // made from them only with it.
        if (backdrop != null) {
            backdrop.release();
            backdrop = null;
        }

        if (backdropFar != null) {
            backdropFar.release();
            backdropFar = null;
        }
        // GameFlags.spriteBackdrop must hold the value it had when loadBackdrop ran, since the
        // sprites exist only for that branch.
        if (GameFlags.spriteBackdrop) {
            backdropSprite.setAppearance(null);
            backdropSprite = null;
            backdropSpriteFar.setAppearance(null);
            backdropSpriteFar = null;
            horizonSprite.setAppearance(null);
            horizonSprite = null;
            spriteTransform = null;
        }

        System.gc();
    }
}
