/*
 * Loads 3D meshes and attachment points from resource packs into static caches indexed by object
 * type, and draws objects of those types with M3G. A caller sets the type with load, places the
 * object with setPosition or setPlacementAxis, and then calls render each frame. getPointTransform
 * turns a stored attachment point into a transform, using the last placement. Every instance
 * shares one Appearance, PolygonMode and CompositingMode, so both render methods first write the
 * object's own stored settings into them; renderSilhouette instead saves and restores the few
 * settings it changes. Mesh, strip, point and size data are read once per type and reused by all
 * objects of that type until release clears them.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameObject extends Entity {

   // Per object type: texture id (or default colour above 1000), flags, effect code, range behind, radius (-1 for the default)
   static final short[][] definitions = {null, null, {27, 82, 0, 0, 30}, {28, 26, 0, 500, 70}, {29, 26, 0, 200, 70},
            {30, 26, 0, 400, 70}, {31, 26, 0, 2000, 100}, {32, 74, 0, 500, 50}, {33, 66, 0, 0, 25},
            {35, 26, 0, 5000, 100}, {66, 26, 0, 7000, 100}, {34, 90, 0, 8000, 150}, {36, 26, 0, 7000, 100},
            {65, 90, 0, 0, 60}, {64, 90, 0, 0, 60}, {37, 88, 0, 0, 40}, {37, 88, 0, 0, 40}, {37, 88, 0, 0, 40},
            {37, 88, 0, 0, 40}, {37, 88, 0, 0, 40}, {67, 90, 0, 5000, 100}, {68, 26, 0, 1200, 80}, null,
            {39, 112, 0, 0, 40}, {40, 112, 0, 0, 40}, {41, 112, 0, 0, 40}, {43, 82, 0, 0, 25}, {42, 18, 0, 0, 25}, null,
            {63, 18, 0, 24000, 160}, {45, 2, 0, 16000, 260}, {44, 114, 0, 0, 40}, {47, 26, 0, 2500, 80},
            {48, 26, 0, 1200, 50}, {49, 26, 0, 2500, 50}, {50, 26, 0, 5000, 120}, {51, 26, 0, 2500, 80},
            {52, 26, 0, 4500, 60}, {53, 26, 0, 2500, 120}, {54, 26, 0, 2500, 120}, {55, 26, 0, 2500, 60},
            {56, 66, 0, 0, 40}, {57, 66, 0, 0, 40}, {57, 66, 0, 0, 40}, {58, 18, 0, 12000, 160},
            {69, 18, 0, 12000, 120}, {59, 80, 0, 0, 50}, {60, 18, 0, 0, 50}, {61, 82, 0, 0, 50}, {62, 72, 0, 2000, 50},
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            {111, 64, 2, 200, -1}, {111, 64, 3, 200, -1}, {112, 64, 4, 200, -1}, {111, 64, 6, 200, -1},
            {111, 64, 5, 200, -1}, null, null, null, null, null, null, null, null, null, null, null, {82, 80, 0, 0, 30},
            {71, 24, 0, 4000, 100}, {73, 24, 0, 4000, 100}, {74, 24, 0, 4000, 100}, {72, 24, 0, 4000, 100}, null,
            {75, 16, 0, 0, 40}, {71, 16, 0, 4000, 100}, {78, 24, 0, 0, 100}, {84, 88, 0, 8000, 150},
            {85, 24, 0, 16000, 120}, {81, 64, 0, 0, 35}, {87, 24, 0, 4000, 100}, {83, 64, 0, 0, 35},
            {79, 24, 0, 0, 100}, {77, 64, 0, 0, 40}, {76, 24, 0, 4000, 100}, {70, 72, 0, 8000, 120},
            {70, 64, 0, 10000, 120}, {80, 8, 0, 8000, 120}, {86, 8, 0, 5000, 120}, {86, 8, 0, 5000, 120}, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, {107, 16, 0, 0, 50}, {108, 16, 0, 0, 50},
            {109, 16, 0, 0, 50}, {1, 25, 0, 0, -1}, {17, 25, 0, 0, -1}, {110, 16, 0, 0, -1}, null, null,
            {2, 17, 0, 0, -1}, null, {3, 17, 0, 0, -1}, null, {4, 17, 0, 0, -1}, null, {5, 17, 0, 0, -1}, null,
            {6, 17, 0, 0, -1}, null, {7, 17, 0, 0, -1}, null, {8, 17, 0, 0, -1}, null, {9, 25, 0, 0, -1}, null,
            {22, 25, 0, 0, -1}, {12, 25, 0, 0, -1}, {13, 25, 0, 0, -1}, {14, 25, 0, 0, -1}, {15, 25, 0, 0, -1},
            {16, 25, 0, 0, -1}, {18, 25, 0, 0, -1}, {19, 25, 0, 0, -1}, {10, 17, 0, 0, -1}, {10, 1, 0, 0, -1},
            {0, 17, 0, 0, -1}, {162, 16, 0, 0, -1}, {11, 25, 0, 0, -1}, {114, 0, 0, 0, -1}, {20, 25, 0, 0, -1},
            {21, 25, 0, 0, -1}, {23, 25, 0, 0, -1}, {24, 25, 0, 0, -1}, null, null, null, {25, 24, 0, 0, -1},
            {26, 28, 0, 0, -1}, {25, 0, 0, 0, -1}, null, {100, 80, 0, 0, 30}, {92, 24, 0, 4000, 100},
            {93, 24, 0, 4000, 100}, {89, 88, 0, 0, 35}, {99, 64, 0, 0, 35}, {94, 24, 0, 4000, 200},
            {101, 88, 0, 8000, 200}, {98, 80, 0, 0, 35}, {89, 80, 0, 0, 35}, {89, 80, 0, 0, 35}, {89, 80, 0, 0, 35},
            {89, 80, 0, 0, 35}, {88, 24, 0, 4000, 180}, {90, 80, 0, 0, 35}, {56, 64, 0, 0, 30}, {98, 80, 0, 0, 30},
            {95, 24, 0, 4000, 100}, {97, 24, 0, 4000, 100}, {91, 16, 0, 0, 80}, {96, 24, 0, 4000, 100},
            {102, 24, 0, 4000, 100}, {103, 24, 0, 4000, 100}, {104, 80, 0, 0, 35}, {105, 24, 0, 4000, 100},
            {106, 72, 0, 4000, 100}, null, null, null, null, null, null, null, null, null, null, null, null, null,
            {163, 16, 0, 0, -1}, {163, 16, 0, 0, -1}, {163, 16, 0, 0, -1}, {163, 16, 0, 0, -1}, {163, 16, 0, 0, -1},
            {163, 16, 0, 0, -1}, {163, 16, 0, 0, -1}, {163, 16, 0, 0, -1}, {163, 16, 0, 0, -1}, {163, 16, 0, 0, -1},
            {163, 16, 0, 0, -1}, {163, 16, 0, 0, -1}, {113, 16, 0, 0, -1}, {113, 16, 0, 0, -1}, {113, 16, 0, 0, -1},
            {115, 24, 0, 0, -1}, {116, 8, 0, 0, -1}, {17, 25, 0, 0, -1}, {163, 16, 0, 0, -1}, {163, 16, 0, 0, -1},
            {1, 17, 0, 0, -1}, {163, 16, 0, 0, -1}, {2, 17, 0, 0, -1}, {163, 16, 0, 0, -1}, {3, 17, 0, 0, -1},
            {163, 16, 0, 0, -1}, {4, 17, 0, 0, -1}, {163, 16, 0, 0, -1}, {5, 17, 0, 0, -1}, {163, 16, 0, 0, -1},
            {6, 17, 0, 0, -1}, {163, 16, 0, 0, -1}, {7, 17, 0, 0, -1}, {163, 16, 0, 0, -1}, {8, 17, 0, 0, -1},
            {163, 16, 0, 0, -1}, {9, 17, 0, 0, -1}, {22, 25, 0, 0, -1}, {12, 25, 0, 0, -1}, {13, 25, 0, 0, -1},
            {14, 25, 0, 0, -1}, {15, 25, 0, 0, -1}, {16, 25, 0, 0, -1}, {18, 25, 0, 0, -1}, {19, 25, 0, 0, -1}, null,
            null, null, {0, 17, 0, 0, -1}, {11, 25, 0, 0, -1}, null, {20, 25, 0, 0, -1}, {21, 25, 0, 0, -1},
            {23, 25, 0, 0, -1}, {24, 25, 0, 0, -1}, null, null, null, null, null, null, null, {117, 64, 0, 0, 40},
            {118, 24, 0, 6000, 100}, {119, 64, 0, 0, 50}, {120, 64, 0, 0, 43}, {121, 24, 0, 6000, 100},
            {122, 64, 0, 0, 43}, {123, 64, 0, 3000, 50}, {124, 24, 0, 6000, 240}, {56, 64, 0, 0, 30},
            {119, 64, 0, 0, 50}, {125, 24, 0, 6000, 100}, {126, 24, 0, 6000, 100}, {127, 72, 1, 2000, 100},
            {128, 24, 0, 6000, 100}, {129, 64, 0, 0, 50}, {130, 24, 0, 6000, 120}, {131, 24, 0, 6000, 120},
            {131, 24, 0, 6000, 120}, {132, 24, 0, 6000, 120}, {133, 24, 0, 6000, 120}, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, {139, 8, 0, 0, 100}, {140, 8, 0, 4000, 100},
            {138, 8, 0, 6000, 120}, {141, 8, 0, 6000, 120}, {134, 8, 0, 4000, 100}, {135, 8, 0, 4000, 100},
            {136, 8, 0, 4000, 100}, {142, 64, 0, 0, 45}, {143, 8, 0, 4000, 100}, {144, 8, 0, 4000, 100},
            {145, 8, 0, 6000, 120}, {146, 8, 0, 4000, 100}, {139, 8, 0, 4000, 100}, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, {149, 8, 0, 6000, 120},
            {150, 8, 0, 6000, 120}, {151, 8, 0, 6000, 120}, {152, 8, 0, 6000, 120}, {153, 8, 0, 6000, 120},
            {148, 8, 0, 6000, 120}, {147, 72, 0, 6000, 120}, {154, 8, 0, 0, 80}, {154, 8, 0, 0, 80}, {154, 8, 0, 0, 80},
            {154, 8, 0, 0, 80}, {154, 8, 0, 0, 80}, {154, 8, 0, 0, 80}, {154, 8, 0, 0, 80}, {155, 8, 0, 6000, 120},
            {156, 8, 0, 6000, 120}, {157, 8, 0, 4000, 80}, {158, 72, 0, 4000, 80}, {159, 8, 0, 4000, 120},
            {156, 8, 0, 4000, 120}, {160, 8, 0, 4000, 120}, {161, 8, 0, 4000, 120}};
   /**
    * Per-type caches filled by parseMesh and shared by every object of that type. isMeshLoaded
    * tests the vertex buffer entry.
    */
   static VertexBuffer[] vertexBuffers = new VertexBuffer[definitions.length];
   static TriangleStripArray[] triangleStrips = new TriangleStripArray[definitions.length];
   /**
    * Attachment points indexed as [type][group][point], filled by parsePoints. A group with no
    * points stays null.
    */
   static short[][][] pointX = new short[definitions.length][][];
   static short[][][] pointY = new short[definitions.length][][];
   static short[][][] pointZ = new short[definitions.length][][];
   static short[][][] pointRotX = new short[definitions.length][][];
   static short[][][] pointRotY = new short[definitions.length][][];
   static short[][][] pointRotZ = new short[definitions.length][][];
   static short[][][] pointFlags = new short[definitions.length][][];
   /**
    * Each size is the sum of the absolute largest and absolute smallest vertex coordinate on that
    * axis, written by parseMesh.
    */
   static short[] sizeX = new short[definitions.length];
   static short[] sizeZ = new short[definitions.length];
   static short[] sizeY = new short[definitions.length];
   /**
    * Scratch objects shared by render, renderSilhouette and getPointTransform. Their contents are
    * only valid until the next call that uses them.
    */
   static Transform tempTransform = new Transform();
   static float[] matrix = new float[16];
   /**
    * Outputs of getPointTransform when storeWorld is set. They are the point's position in
    * unscaled world units, cut to short.
    */
   static short pointWorldX;
   static short pointWorldY;
   static short pointWorldZ;
   /**
    * The raw placement values from setPosition or setPlacementAxis. getPointTransform and
    * renderSilhouette read them back later, so they must match the last placement.
    */
   short type = 0;
   short posX;
   short posY;
   short posZ;
   short yaw;
   short pitch;
   short roll;
   short axisAngle;
   short axisZ;
   short spin = 0;
   boolean mirrored = false;
   /**
    * True after setPosition and false after setPlacementAxis. It picks how getPointTransform
    * rebuilds the rotation.
    */
   boolean eulerRotation;
   /**
    * Per-object render settings. The setters only store them here, and render copies them into the
    * shared modes.
    */
   int culling = PolygonMode.CULL_BACK;
   int blending = CompositingMode.REPLACE;
   boolean depthWrite = true;
   boolean depthTest = true;
   boolean perspectiveCorrection = true;
   int depthOffsetUnits = 0;
   int depthOffsetFactor = 0;
   /**
    * Shared by every GameObject. Both constructors attach the two modes to the appearance, so
    * whichever object renders last leaves its settings in them.
    */
   private static PolygonMode polygonMode = new PolygonMode();
   private static CompositingMode compositingMode = new CompositingMode();
   private static Appearance appearance = new Appearance();
   /**
    * A child holds its parent's instance, so placing the parent moves both. release sets this
    * field to null.
    */
   private Transform transform = null;
   Texture texture = null;
   GameObject parent = null;
   // First object type stored in each mesh file; the last entry closes the final range
   static final int[] MESH_RANGES = {0, 28, 49, 99, 149, 199, 251, 299, 349, 399, 421, 9999999};
   static final String[] MESH_FILES = {"/mesh1", "/mesh2", "/mesh3", "/mesh4", "/mesh5", "/mesh6", "/mesh7", "/mesh8", "/mesh9",
            "/mesh10"};


   /**
    * Returns the pack holding a type's mesh by finding the range the type falls in. For example,
    * type 60 satisfies 49 <= 60 < 99 at index 2, giving "/mesh3". A negative type returns null.
    */
   static String meshFileFor(int type) {
      for(int index = 0; index < MESH_RANGES.length - 1; ++index) {
         if(MESH_RANGES[index] <= type && MESH_RANGES[index + 1] > type) {
            return MESH_FILES[index];
         }
      }

      return null;
   }

   GameObject() {
      // The argument 0 is passed to Entity. Entity's m_active flag gates both render methods and
      // renderSilhouette.
      super(0);
      this.transform = new Transform();
      appearance.setCompositingMode(compositingMode);
      appearance.setPolygonMode(polygonMode);
   }

   /**
    * A child shares the parent's Transform object, so moving the parent moves the child.
    * setPosition and setPlacementAxis return early on a child so it never overwrites that shared
    * transform.
    */
   GameObject(GameObject parent) {
      super(0);
      this.parent = parent;
      // Reads the parent's transform at construction time, so the parent must not have been
      // released, because release nulls its transform.
      this.transform = parent.transform;
      appearance.setCompositingMode(compositingMode);
      appearance.setPolygonMode(polygonMode);
   }

   /**
    * Clears the static per-type caches for this object's type: points, vertex buffer and strips.
    * These are shared by every object of that type, so the next load of the type reads them from
    * the packs again.
    */
   public final void release() {
      if(pointX[this.type] != null) {
         for(int index = 0; index < pointX[this.type].length; ++index) {
            pointX[this.type][index] = null;
            pointY[this.type][index] = null;
            pointZ[this.type][index] = null;
            pointRotX[this.type][index] = null;
            pointRotY[this.type][index] = null;
            pointRotZ[this.type][index] = null;
            pointFlags[this.type][index] = null;
         }

         pointX[this.type] = null;
         pointY[this.type] = null;
         pointZ[this.type] = null;
         pointRotX[this.type] = null;
         pointRotY[this.type] = null;
         pointRotZ[this.type] = null;
         pointFlags[this.type] = null;
      }

      this.parent = null;
      if(vertexBuffers[this.type] != null) {
         // Detaches the arrays from the buffer before dropping it, so the buffer keeps no
         // references to them.
         vertexBuffers[this.type].setNormals(null);
         vertexBuffers[this.type].setColors(null);
         vertexBuffers[this.type].setPositions(null, 0.0F, null);
         vertexBuffers[this.type].setTexCoords(0, null, 0.0F, null);
         vertexBuffers[this.type] = null;
      }

      if(this.texture != null) {
         this.texture.release();
         this.texture = null;
      }

      triangleStrips[this.type] = null;
      this.transform = null;
      // Removes the texture from the shared appearance, since the texture above was just released.
      appearance.setTexture(0, null);
   }

   /**
    * Column 3 of the type's row. For example, type 6 gives 2000, and many rows give 0.
    */
   public final int getRangeBehind() {
      return definitions[this.type][3];
   }

   /**
    * Derived from column 4. A radius of -1 gives a fixed 8500, or 12000 when extendedRange is on;
    * otherwise the radius is scaled. For example, radius 70 gives 7000, or 9100 with
    * extendedRange.
    */
   public final int getRangeAhead() {
      short radius = definitions[this.type][4];
      if(radius < 0) {
         return GameFlags.extendedRange?12000:8500;
      }
      return GameFlags.extendedRange?radius * 130:radius * 100;
   }

   /**
    * Tests bits in column 1 of the row. For example, flags 26 is 16 + 8 + 2, so hasFlag(16) is
    * true and hasFlag(4) is false. Passing several bits returns true if any one of them is set.
    */
   public final boolean hasFlag(int flag) {
      short flags = definitions[this.type][1];
      return (flags & flag) > 0;
   }

   /**
    * True for rows whose flags include 32, such as 112 and 114.
    */
   public final boolean isDirectional() {
      return this.hasFlag(32);
   }

   /**
    * Column 2 of the row, which is zero in most rows.
    */
   public final int getEffectCode() {
      return definitions[this.type][2];
   }

   /**
    * Only records the value. The shared CompositingMode changes when render calls applyDepthTest.
    */
   public final void setDepthTest(boolean enabled) {
      this.depthTest = enabled;
   }

   /**
    * Writes straight into the shared mode, so the value holds for every object drawn afterwards
    * until another apply call changes it.
    */
   private void applyDepthTest(boolean enabled) {
      compositingMode.setDepthTestEnable(enabled);
      this.depthTest = enabled;
   }

   public final void setDepthWrite(boolean enabled) {
      this.depthWrite = enabled;
   }

   private void applyDepthWrite(boolean enabled) {
      compositingMode.setDepthWriteEnable(enabled);
      this.depthWrite = enabled;
   }

   public final void setCulling(int culling) {
      this.culling = culling;
   }

   private void applyCulling(int culling) {
      polygonMode.setCulling(culling);
      this.culling = culling;
   }

   public final void setBlending(int blending) {
      this.blending = blending;
   }

   private void applyBlending(int blending) {
      compositingMode.setBlending(blending);
      this.blending = blending;
   }

   private void applyPerspectiveCorrection(boolean enabled) {
      polygonMode.setPerspectiveCorrectionEnable(enabled);
      this.perspectiveCorrection = enabled;
   }

   public final void setDepthOffset(int factor, int units) {
      this.depthOffsetFactor = factor;
      this.depthOffsetUnits = units;
   }

   private void applyDepthOffset(int factor, int units) {
      compositingMode.setDepthOffset(factor, units);
      this.depthOffsetFactor = factor;
      this.depthOffsetUnits = units;
   }

   /**
    * Loads everything from the packs: texture, mesh and attachment points.
    */
   public final void load(int type) {
      load(type, (Texture)null);
   }

   /**
    * True once parseMesh has built the vertex buffer for the type, and false again after release.
    */
   public static boolean isMeshLoaded(int type) {
      return vertexBuffers[type] != null;
   }

   /**
    * Loads the texture first, then the mesh, then the attachment points; each is read only once
    * per type. A texture id below 1000 is a texture, one above 1000 a default colour.
    */
   private void load(int type, Texture texture) {
      // The type is set first because hasFlag reads definitions[this.type].
      this.type = (short)type;
      if(texture != null) {
         this.texture = texture;
      } else {
         short textureId = definitions[type][0];
         // Only ids from 0 to 999 create a texture. Larger ids are turned into the buffer's
         // default colour by parseMesh, and negative ids give no texture at all.
         if(textureId < 1000 && textureId >= 0) {
            // The texture options are flags 4, 2 and 1 of the row, with repeat wrapping on both
            // axes.
            this.texture = Texture.create(0, textureId, this.hasFlag(4), this.hasFlag(2), Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT, this.hasFlag(1), false);
         }
      }

      // Each mesh pack is opened, read for this type's entry and closed, and this only happens the
      // first time the type is loaded.
      if(!isMeshLoaded(type)) {
         Game.openPack(meshFileFor(type), true);
         this.parseMesh(type, Game.readPackEntry(type, false));
         Game.closePack();
      }

      // Render defaults come from flags: bit 4 selects ALPHA blending instead of REPLACE, bit 16
      // selects CULL_BACK instead of CULL_NONE, and bit 8 turns on perspective correction.
      this.setBlending(this.hasFlag(4)?CompositingMode.ALPHA:CompositingMode.REPLACE);
      this.setCulling(this.hasFlag(16)?PolygonMode.CULL_BACK:PolygonMode.CULL_NONE);
      // No apply call exists outside render, so this value takes effect only at the next render.
      this.perspectiveCorrection = this.hasFlag(8);
      // Attachment points come from a separate pack. If a type's entry has no points at all,
      // pointX stays null and this pack is read again on every load.
      if(pointX[type] == null) {
         Game.openPack("/meshprop", true);
         parsePoints(type, Game.readPackEntry(type, false));
         Game.closePack();
      }

   }

   /**
    * Builds the mesh from bytes the caller supplies instead of from a pack. It does not load
    * attachment points, so the caller must use loadPoints before calling getPointTransform.
    */
   public final void loadMeshData(int type, byte[] data) {
      load(type, data, null);
   }

   /**
    * Same steps as the pack-based load, except that the mesh comes from data and the point pack is
    * never read.
    */
   public final void load(int type, byte[] data, Texture texture) {
      this.type = (short)type;
      if(texture != null) {
         this.texture = texture;
      } else {
         short textureId = definitions[type][0];
         if(textureId < 1000 && textureId >= 0) {
            this.texture = Texture.create(0, textureId, this.hasFlag(4), this.hasFlag(2), Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT, this.hasFlag(1), false);
         }
      }

      if(!isMeshLoaded(type)) {
         this.parseMesh(type, data);
      }

      this.setBlending(this.hasFlag(4)?CompositingMode.ALPHA:CompositingMode.REPLACE);
      this.setCulling(this.hasFlag(16)?PolygonMode.CULL_BACK:PolygonMode.CULL_NONE);
      this.perspectiveCorrection = this.hasFlag(8);
   }

   // Layout: 16 bit vertex count, format flags, then per vertex the position and texture coordinates
   // (8 or 16 bit each as the flags say), then the strip lengths and the strip indices.
   private void parseMesh(int type, byte[] data) {
      // The header is three bytes: the vertex count in little-endian order, then the format byte.
      // For example, bytes 0x2C 0x01 give 44 + 256 = 300 vertices.
      int offset = 0;
      ++offset;
      int countLow = data[0] & 0xff;
      ++offset;
      int vertexCount = countLow + ((data[1] & 0xff) << 8);
      ++offset;
      int format = data[2] & 0xff & 0xff;
      short[] positions16 = null;
      short[] texCoords16 = null;
      byte[] positions8 = null;
      byte[] texCoords8 = null;
      int minX = 999999;
      int maxX = -999999;
      int minY = 999999;
      int maxY = -999999;
      int minZ = 999999;
      int maxZ = -999999;
      int widePositions = 0;
      int wideTexCoords = 0;
      // If any of format bits 1, 2 or 4 is set, all three coordinates are stored as shorts.
      // Otherwise all three fit in bytes.
      if((format & 1) != 1 && (format & 2) != 2 && (format & 4) != 4) {
         positions8 = new byte[vertexCount * 3];
      } else {
         widePositions = 1;
         positions16 = new short[vertexCount * 3];
      }

      // Bit 8 or 16 in the format makes both texture coordinates shorts.
      if((format & 8) != 8 && (format & 0x10) != 16) {
         texCoords8 = new byte[vertexCount * 2];
      } else {
         wideTexCoords = 1;
         texCoords16 = new short[vertexCount * 2];
      }

      for(int vertex = 0; vertex < vertexCount; ++vertex) {
         // A 16-bit value is read low byte first and then cut to short, while an 8-bit value is
         // read as a signed byte. X and Z are negated and Y is not. For example, the byte 0xF6
         // gives -10, which becomes x = 10.
         short x = (short)-((format & 1) == 1?(data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                 :(int)(byte)(data[offset++] & 0xff));
         short y = (short)((format & 2) == 2?(data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                 :(int)(byte)(data[offset++] & 0xff));
         short z = (short)-((format & 4) == 4?(data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                 :(int)(byte)(data[offset++] & 0xff));
         if(x < minX) {
            minX = x;
         }

         if(x > maxX) {
            maxX = x;
         }

         if(y < minY) {
            minY = y;
         }

         if(y > maxY) {
            maxY = y;
         }

         if(z < minZ) {
            minZ = z;
         }

         if(z > maxZ) {
            maxZ = z;
         }

         if(widePositions != 0) {
            positions16[vertex * 3 + 0] = x;
            positions16[vertex * 3 + 1] = y;
            positions16[vertex * 3 + 2] = z;
         } else {
            positions8[vertex * 3 + 0] = (byte)x;
            positions8[vertex * 3 + 1] = (byte)y;
            positions8[vertex * 3 + 2] = (byte)z;
         }

         // Texture coordinates are read unsigned, so an 8-bit value ranges from 0 to 255.
         short u = (short)((format & 8) == 8?(data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8):data[offset++] & 0xff & 0xff);
         short v = (short)((format & 0x10) == 16?(data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                 :data[offset++] & 0xff & 0xff);
         // These three types have their texture coordinates halved before they are stored.
         if(this.type == 273 || this.type == 288 || this.type == 290) {
            u >>= 1;
            v >>= 1;
         }

         if(wideTexCoords != 0) {
            texCoords16[vertex * 2 + 0] = u;
            texCoords16[vertex * 2 + 1] = v;
         } else {
            // Byte storage halves u and v again so that values up to 255 fit the signed range. For
            // example, u = 200 is stored as 100, and the scale of 1/128 set below maps it to 0.78,
            // the same as a wide 200 at 1/256.
            texCoords8[vertex * 2 + 0] = (byte)(u >> 1);
            texCoords8[vertex * 2 + 1] = (byte)(v >> 1);
         }
      }

      // For example, x values from -10 to 30 give sizeX = 30 + 10 = 40.
      sizeX[this.type] = (short)((maxX < 0?-maxX:maxX) + (minX < 0?-minX:minX));
      sizeY[this.type] = (short)((maxY < 0?-maxY:maxY) + (minY < 0?-minY:minY));
      sizeZ[this.type] = (short)((maxZ < 0?-maxZ:maxZ) + (minZ < 0?-minZ:minZ));
      // The strip section is read only when no strips exist for the type yet. It lies at the end
      // of the data, so skipping it leaves no later field misread.
      if(triangleStrips[type] == null) {
         int stripCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
         int[] stripLengths = new int[stripCount];

         for(int strip = 0; strip < stripCount; ++strip) {
            // Format bit 0x20 makes the strip lengths 16-bit, and bit 0x40 does the same for the
            // indices. Both counts before them are always 16-bit.
            if((format & 0x20) == 32) {
               stripLengths[strip] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            } else {
               stripLengths[strip] = data[offset++] & 0xff & 0xff;
            }
         }

         int indexCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
         int[] indices = new int[indexCount];

         for(int index = 0; index < indexCount; ++index) {
            if((format & 0x40) == 64) {
               indices[index] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            } else {
               indices[index] = data[offset++] & 0xff & 0xff;
            }
         }

         triangleStrips[type] = new TriangleStripArray(indices, stripLengths);
      }

      VertexArray positionArray;
      if(widePositions != 0) {
         // The last VertexArray argument is the component size in bytes: 2 for shorts and 1 for
         // bytes.
         positionArray = new VertexArray(vertexCount, 3, 2);
         positionArray.set(0, vertexCount, positions16);
      } else {
         positionArray = new VertexArray(vertexCount, 3, 1);
         positionArray.set(0, vertexCount, positions8);
      }

      VertexArray texCoordArray;
      if(wideTexCoords != 0) {
         texCoordArray = new VertexArray(vertexCount, 2, 2);
         texCoordArray.set(0, vertexCount, texCoords16);
      } else {
         texCoordArray = new VertexArray(vertexCount, 2, 1);
         texCoordArray.set(0, vertexCount, texCoords8);
      }

      vertexBuffers[type] = new VertexBuffer();
      // Positions are divided by worldScale on the GPU side, so vertex data stays in world units.
      vertexBuffers[type].setPositions(positionArray, 1.0F / GameFlags.worldScale, null);
      // The scale matches how the coordinates were stored: 1/256 for shorts and 1/128 for the
      // halved bytes.
      vertexBuffers[type].setTexCoords(0, texCoordArray, 1.0F / (wideTexCoords != 0?256.0F:128.0F), null);
      vertexBuffers[type].setNormals(null);
      vertexBuffers[type].setColors(null);
      short textureId = definitions[type][0];
      // Ids above 1000 become the buffer's default colour. Any other id sets -1.
      vertexBuffers[type].setDefaultColor(textureId > 1000?textureId:-1);
   }

   /**
    * Parses points only if the type has none cached. It takes the same entry layout as the
    * /meshprop pack.
    */
   final void loadPoints(int type, byte[] data) {
      if(pointX[type] == null) {
         parsePoints(type, data);
      }

   }

   // Six point groups, each a 16 bit count followed by seven 16 bit values per point.
   static void parsePoints(int type, byte[] data) {
      // The early return keeps points that are already parsed. Because of it, a type with cached
      // points ignores new data.
      int offset = 0;
      int allocated = 0;
      if(pointX[type] != null) {
         return;
      }

      for(int group = 0; group < 6; ++group) {
         int count;
         // The seven per-type arrays are created only when the first group with points is found.
         // Groups with a count of 0 leave their slot null.
         if((count = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0) {
            if(allocated == 0) {
               pointX[type] = new short[6][];
               pointY[type] = new short[6][];
               pointZ[type] = new short[6][];
               pointRotX[type] = new short[6][];
               pointRotY[type] = new short[6][];
               pointRotZ[type] = new short[6][];
               pointFlags[type] = new short[6][];
               allocated = 1;
            }

            pointX[type][group] = new short[count];
            pointY[type][group] = new short[count];
            pointZ[type][group] = new short[count];
            pointRotX[type][group] = new short[count];
            pointRotY[type][group] = new short[count];
            pointRotZ[type][group] = new short[count];
            pointFlags[type][group] = new short[count];

            for(int point = 0; point < count; ++point) {
               // Each point takes 14 bytes, seven little-endian shorts, so the offset advances 14
               // bytes per point.
               pointX[type][group][point] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
               pointY[type][group][point] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
               pointZ[type][group][point] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
               pointRotX[type][group][point] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
               pointRotY[type][group][point] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
               pointRotZ[type][group][point] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
               pointFlags[type][group][point] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
            }
         }
      }
   }

   // Angles are in 4096ths of a turn; dividing by 11.37 gives degrees.
   public final void setPosition(int x, int y, int z, int yaw, int pitch, int roll) {
      // A child shares its parent's transform, so placing the child directly would move the
      // parent.
      if(this.parent != null) {
         return;
      }

      this.transform.setIdentity();
      // The transform is built in scaled units, but posX, posY and posZ keep the unscaled values.
      this.transform.postTranslate(x / GameFlags.worldScale, y / GameFlags.worldScale, z / GameFlags.worldScale);
      // Yaw turns about Z with 90 degrees subtracted. For example, yaw 1024 gives 1024 / 11.37,
      // about 90.06 degrees, minus 90, leaving about 0.06.
      this.transform.postRotate(yaw / 11.37F - 90.0F, 0.0F, 0.0F, 1.0F);
      // Pitch turns about X and roll about Y, and each is skipped when it is zero.
      if(pitch != 0) {
         this.transform.postRotate(pitch / 11.37F, 1.0F, 0.0F, 0.0F);
      }

      if(roll != 0) {
         this.transform.postRotate(roll / 11.37F, 0.0F, 1.0F, 0.0F);
      }

      // The final quarter turn about X is applied after the placement rotations. getPointTransform
      // and both render paths end with the same turn.
      this.transform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
      this.posX = (short)x;
      this.posY = (short)y;
      this.posZ = (short)z;
      this.yaw = (short)yaw;
      this.pitch = (short)pitch;
      this.roll = (short)roll;
      this.eulerRotation = true;
   }

   /**
    * The rotation is about the given axis, applied only when the angle is non-zero, followed by
    * half a turn about Z and a quarter turn about X.
    */
   public final void setPlacementAxis(int x, int y, int z, int angle, int axisX, int axisY, int axisZ) {
      if(this.parent != null) {
         return;
      }

      this.transform.setIdentity();
      this.transform.postTranslate(x / GameFlags.worldScale, y / GameFlags.worldScale, z / GameFlags.worldScale);
      if(angle != 0) {
         this.transform.postRotate(angle / 11.37F, axisX, axisY, axisZ);
      }

      this.transform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
      this.transform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
      this.posX = (short)x;
      this.posY = (short)y;
      this.posZ = (short)z;
      // Only the angle and axisZ are kept, and getPointTransform and renderSilhouette rebuild the
      // rotation about (0, 0, axisZ). Their result therefore matches this transform only when
      // axisX and axisY are zero.
      this.axisAngle = (short)angle;
      this.axisZ = (short)axisZ;
      this.eulerRotation = false;
   }

   /**
    * Spin is in 4096ths of a turn about the mesh's Y axis. render adds it on a copy of the
    * transform each frame.
    */
   public final void setSpin(int spin) {
      this.spin = (short)spin;
   }

   public final void setMirrored(boolean mirrored) {
      this.mirrored = mirrored;
   }

   /**
    * Builds a transform for attachment point [group][point] from the stored placement, so the
    * object must have been placed and its points loaded first.
    */
   public final void getPointTransform(Transform target, int group, int point, boolean storeWorld, boolean faceCamera) {
      target.setIdentity();
      // Unlike setPosition, the translation here is not divided by worldScale, so the matrix read
      // below holds unscaled world units.
      target.postTranslate(this.posX, this.posY, this.posZ);
      float offsetX;
      int offsetY;
      if(this.eulerRotation) {
         target.postRotate(this.yaw / 11.37F - 90.0F, 0.0F, 0.0F, 1.0F);
         if(this.pitch != 0) {
            target.postRotate(this.pitch / 11.37F, 1.0F, 0.0F, 0.0F);
         }

         if(this.roll != 0) {
            target.postRotate(this.roll / 11.37F, 0.0F, 1.0F, 0.0F);
         }

         offsetX = pointX[this.type][group][point];
         // Under Euler placement, the point's Y offset is negated before use.
         offsetY = -pointY[this.type][group][point];
      } else {
         if(this.axisAngle != 0) {
            target.postRotate(this.axisAngle / 11.37F, 0.0F, 0.0F, this.axisZ);
         }

         offsetX = pointX[this.type][group][point];
         offsetY = pointY[this.type][group][point];
      }

      // Moves out to the point in the rotated frame of the object.
      target.postTranslate(offsetX, offsetY, pointZ[this.type][group][point]);
      if(storeWorld) {
         // M3G returns the matrix in row-major order, so entries 3, 7 and 11 are the translation.
         target.get(matrix);
         pointWorldX = (short)(int)matrix[3];
         pointWorldY = (short)(int)matrix[7];
         pointWorldZ = (short)(int)matrix[11];
      }

      float angle;
      // For a camera-facing result, the rotation is dropped and only the point's position is kept,
      // now scaled. The transform then faces the camera angle.
      if(faceCamera) {
         target.get(matrix);
         target.setIdentity();
         target.postTranslate(matrix[3] / GameFlags.worldScale, matrix[7] / GameFlags.worldScale, matrix[11] / GameFlags.worldScale);
         angle = Game.cameraAngle / 11.37F;
      } else {
         if(storeWorld) {
            // With storeWorld set and faceCamera off, the target is left holding the unscaled
            // point transform without the final turns.
            return;
         }

         angle = 90.0F;
      }

      target.postRotate(angle, 0.0F, 0.0F, 1.0F);
      target.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
   }

   /**
    * Writes every stored setting into the shared modes before drawing, because another object may
    * have changed them since this one last drew.
    */
   public final void render(Graphics3D graphics) {
      if(!this.m_active) {
         return;
      }

      this.applyCulling(this.culling);
      this.applyPerspectiveCorrection(this.perspectiveCorrection);
      this.applyBlending(this.blending);
      this.applyDepthTest(this.depthTest);
      this.applyDepthWrite(this.depthWrite);
      this.applyDepthOffset(this.depthOffsetFactor, this.depthOffsetUnits);
      // A null texture, or one with no image, draws the mesh untextured.
      appearance.setTexture(0, this.texture != null?this.texture.m_image2d:null);
      Transform renderTransform;
      // The spin and the mirroring go onto a copy so the stored transform is not turned or
      // mirrored further on every frame.
      if(this.spin != 0 || this.mirrored) {
         renderTransform = tempTransform;
         renderTransform.set(this.transform);
         renderTransform.postRotate(this.spin / 11.37F, 0.0F, 1.0F, 0.0F);
      } else {
         renderTransform = this.transform;
      }

      if(this.mirrored) {
         renderTransform.postScale(-1.0F, 1.0F, 1.0F);
      }

      // Requires the type's buffer and strips to be loaded, which load does.
      graphics.render(vertexBuffers[this.type], triangleStrips[this.type], appearance, renderTransform);
   }

   /**
    * Rebuilds this object's own transform from the arguments on each call, turning the mesh toward
    * targetX and targetY, and then draws it.
    */
   public final void render(Graphics3D graphics, int x, int y, int z, int yaw, int pitch, int targetX, int targetY, float scaleX,
           float scaleY, float scaleZ, int color) {
      if(!this.m_active) {
         return;
      }

      // The angle is in 4096ths of a turn: the direction from the target to x and y, minus yaw,
      // plus a quarter turn (1024).
      int angle = FixedMath.atan2(x - targetX, y - targetY) - yaw + 1024;
      int sin = FixedMath.sin(angle);
      int cos = FixedMath.cos(angle);
      this.transform.setIdentity();
      this.transform.postTranslate(x / GameFlags.worldScale, y / GameFlags.worldScale, (z + 0) / GameFlags.worldScale);
      this.transform.postRotate(yaw / 11.37F - 90.0F, 0.0F, 0.0F, 1.0F);
      if(pitch != 0) {
         this.transform.postRotate(pitch / 11.37F, 1.0F, 0.0F, 0.0F);
      }

      // FixedMath fills a matrix from sin and cos, and it is multiplied in after yaw and pitch.
      FixedMath.fillMatrix(1, sin, cos, matrix);
      tempTransform.set(matrix);
      this.transform.postMultiply(tempTransform);
      // The per-axis scale is skipped when lowDetail is on.
      if(!GameFlags.lowDetail) {
         this.transform.postScale(scaleX, scaleY, scaleZ);
      }

      this.transform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
      // The colour is set on the buffer shared by every object of this type and stays set after
      // this call.
      vertexBuffers[this.type].setDefaultColor(color);
      this.applyCulling(this.culling);
      this.applyPerspectiveCorrection(this.perspectiveCorrection);
      this.applyBlending(this.blending);
      this.applyDepthTest(this.depthTest);
      this.applyDepthWrite(this.depthWrite);
      this.applyDepthOffset(this.depthOffsetFactor, this.depthOffsetUnits);
      appearance.setTexture(0, this.texture != null?this.texture.m_image2d:null);
      graphics.render(vertexBuffers[this.type], triangleStrips[this.type], appearance, this.transform);
   }

   // Draws the mesh untextured in a single colour, turned towards the given point.
   public final void renderSilhouette(Graphics3D graphics, int x, int y, int color) {
      if(!this.m_active) {
         return;
      }

      // Turns the mesh toward x, y. The mesh is raised 20 world units and drawn with ALPHA blending,
      // no culling and no texture.
      int angle = FixedMath.atan2(this.posX - x, this.posY - y) - 1024;
      int sin = FixedMath.sin(angle);
      int cos = FixedMath.cos(angle);
      FixedMath.tempTransform2.setIdentity();
      FixedMath.tempTransform2.postTranslate(this.posX / GameFlags.worldScale, this.posY / GameFlags.worldScale, (this.posZ + 20) / GameFlags.worldScale);
      if(this.axisAngle != 0) {
         FixedMath.tempTransform2.postRotate(this.axisAngle / 11.37F, 0.0F, 0.0F, this.axisZ);
      }

      // FixedMath builds the turn toward the point from sin and cos.
      FixedMath.fillMatrix(1, sin, cos, matrix);
      tempTransform.set(matrix);
      FixedMath.tempTransform2.postMultiply(tempTransform);
      FixedMath.tempTransform2.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
      FixedMath.tempTransform2.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
      // The current shared state and the type's default colour are saved here and put back
      // afterwards so the next object's render is not affected.
      boolean depthTestEnabled = appearance.getCompositingMode().isDepthTestEnabled();
      int previousBlending = appearance.getCompositingMode().getBlending();
      appearance.getCompositingMode().setBlending(CompositingMode.ALPHA);
      int previousCulling = appearance.getPolygonMode().getCulling();
      appearance.getPolygonMode().setCulling(PolygonMode.CULL_NONE);
      Texture2D previousTexture = appearance.getTexture(0);
      appearance.setTexture(0, null);
      int previousColor = vertexBuffers[this.type].getDefaultColor();
      vertexBuffers[this.type].setDefaultColor(color);
      // The drawing uses whatever depth test, depth write and depth offset the previous render
      // left in the shared modes.
      graphics.render(vertexBuffers[this.type], triangleStrips[this.type], appearance, FixedMath.tempTransform2);
      vertexBuffers[this.type].setDefaultColor(previousColor);
      appearance.getPolygonMode().setCulling(previousCulling);
      appearance.getCompositingMode().setBlending(previousBlending);
      appearance.getCompositingMode().setDepthTestEnable(depthTestEnabled);
      appearance.setTexture(0, previousTexture);
   }
}
