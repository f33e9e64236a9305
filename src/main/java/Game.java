import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its thread: resource reading for every loader, the race set-up read from the
 * application properties, the frame loop that drives the racers and the camera, the links menu,
 * and the 2D overlay drawn over the 3D view.
 */
public final class Game
  extends Canvas
  implements Runnable
{
  // game states; finishState == raceEndState ends the race
  static final int STATE_LOADING = 0;
  static final int STATE_RACE = 1;
  static final int STATE_END = 2;
  static final int STATE_MENU = 3;
  static final int raceEndState = STATE_END;
  static final int LOAD_STEPS = 7;
  static final int FRAME_MS = 66;

  static final int baseOffset = 484; // links menu texts start at baseOffset + 4

  // lifecycle
  static String sessionLog = "";
  static boolean resumeNeeded;
  static boolean running = true;
  static boolean paused;
  static final Object lock = new Object();
  static int exitMode;
  static int deviceClass;
  static int deviceModel;
  static int state = STATE_LOADING;
  static int finishState;

  // resources: every pack is a u16 entry count, count + 1 u32 offsets from the end of that table,
  // then the entries
  static byte[] packData;
  static String cacheName;
  static byte[] cacheData;
  static byte[] readData;
  static int readPos;
  static byte[] buffer;
  static byte[] fileBuffer;
  static byte[] indexBuffer;
  static byte[] textData;
  static short[] textOffsets;
  static boolean halfResolution;
  static Image particleSheet;

  // screen and 3D view
  static int screenWidth;
  static int screenHeight;
  static int canvasWidth;
  static int canvasHeight;
  static Graphics screenGraphics;
  static Camera camera;
  static Background background;
  static Transform cameraTransform = new Transform();
  static float[] cameraMatrix = new float[16];
  static final int FOCAL = 5; // small, as FixedMath.computeOffsets multiplies by it
  static final float FOV = 60.0F;
  static final int CAMERA_BACK = 600;
  static final int CAMERA_HEIGHT = 250;
  static final int CAMERA_PITCH = 91; // about 8 degrees down
  static int cameraX, cameraY, cameraZ;
  static int camPosX, camPosY, camPosZ;
  static int cameraAngle;
  static int displayAngle;
  static int cameraForwardX, cameraForwardY, cameraForwardZ;
  static int cameraUpX, cameraUpY, cameraUpZ;
  static int cameraRightX, cameraRightY, cameraRightZ;
  // RoadTrack passes these into screenToWorld's forward, up and right slots, in that order
  static int camRightX, camRightY, camRightZ;
  static int camForwardX, camForwardY, camForwardZ;
  static int camUpX, camUpY, camUpZ;
  static int cameraFocal, projScale;
  static int projectionScaleX, projectionScaleY, clipLeft, clipTop;
  static int viewportWidth, viewportHeight, clipRight, clipBottom;
  static int viewY, viewHeight, screenViewTop, screenViewHeight;
  static int horizonOffset;
  static int horizonY;
  static int sunBackdropX;
  static int sunScreenX;
  static boolean skipBackground;

  // timing
  static long nowMs;
  static int frameTicks = FRAME_MS;
  static long frameCounter;
  static long frameTime;
  static int visualClock;
  static long startTimeAcc;
  static long playerTime;

  // race settings, in the order of SETTINGS (application properties) and saveState
  static final String[] SETTINGS = {
    "Race-Mode", "Race-City", "Race-Track", "Race-Car", "Race-Colour", "Race-Rival", "Race-Difficulty",
    "Race-Alt-Difficulty", "Race-Use-Alt-Difficulty", "Race-Grid", "Race-Drive-Mode", "Race-Night",
    "Race-Event", "Race-Attachments", "Race-Scene", "Race-Metric", "Race-Nitro-Bar", "Race-Sound",
    "Race-Sprite-Backdrop", "Race-High-Detail", "Race-Shadows", "Race-Detail", "Race-Linear-Filtering",
    "Race-Mutable-Textures", "Race-Low-Detail", "Race-Long-Duration", "Race-Full-Size-Textures",
    "Race-Side-Skid", "Race-Extended-Range"
  };
  static final int[] DEFAULTS = { 0, 0, 0, 0, 0, 1, 1, 1, 0, 3, 0, 0, 0, 0, 0, 1, 80, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1, 1, 1 };
  static int[] settings = new int[SETTINGS.length];
  static int raceMode;
  static int currentCity;
  static int currentTrack;
  static int slotIndex;
  static int playerSlot;
  static int rivalCar;
  static int diff;
  static int altDiff;
  static boolean useAltDiff;
  static int gridSlots;
  static int driveMode;
  static int modeFlag;
  static int eventType;
  static int attachmentMode;
  static int trackIndex;
  static boolean metricUnits;
  static int powerScale;
  // per city and track: laps, sun x in the backdrop, backdrop kind (8 splits the frames)
  static int[][][] trackTable = {
    {{3, 120, 0}}, {{3, 200, 0}}, {{3, 60, 0}}, {{3, 160, 0}}, {{3, 240, 0}}, {{3, 100, 0}}, {{3, 180, 0}}
  };
  // per player car: car row in RacerSprite.trackInfo, colour frames, wheel variant; the rivals' colour
  // frames wrap at the player's count, and a side car (cars 2 and 6) has three colours, frames 0-5
  static int[][] slotTable = {
    {0, 6, 0}, {1, 6, 1}, {2, 6, 2}, {3, 6, 3}, {4, 6, 4}, {5, 6, 5},
    {6, 6, 6}, {7, 6, 7}, {8, 6, 0}, {9, 6, 1}, {10, 6, 2}, {11, 6, 3}
  };
  static int slotCount;
  static int lapSpeedCap;

  // racers: player, rival, traffic and police
  static RacerSprite player;
  static RacerSprite racerA;
  static RacerSprite racerB;
  static RacerSprite racerC;
  static RacerSprite[] racers = new RacerSprite[4];
  static boolean trackActive = true;
  static int policeDelay;
  static final int POLICE_DELAY = 150;
  static final int PICKUP_NITRO = 250000;

  // overlay
  static int speedReadout;
  static boolean steerHint;
  static int messageId;
  static int messageTime;
  static int hudCue;
  static int hudCounter;
  static boolean hudVisible;
  static int endDelay;
  static int fadeTime;
  static int fadeDuration;

  // links menu
  static BackdropImage menuSprite;
  static Image menuBackground;
  static Graphics menuGraphics;
  static int menuTick;
  static int focusIcon = -1;
  static int defaultIcon = -1;

  // keys: held bits are the player's flags, pressedKey the menu key id of the last press (-1 none)
  static int keys;
  static int pressedKey = -1;

  public Game()
  {
    setFullScreenMode(true);
  }

  public void run()
  {
    init();
    while (running)
    {
      long start = System.currentTimeMillis();
      try
      {
        synchronized (lock)
        {
          // The loop re-checks running as well as paused, so the notifyAll in stopGame lets a
          // paused thread leave instead of waiting again.
          while (paused && running)
          {
            lock.wait();
          }
          // Updating under the lock means a pause takes effect only between whole frames, never
          // halfway through one.
          update(System.currentTimeMillis());
        }
        repaint();
        serviceRepaints();
        // Sleeps for what is left of the 66 ms frame, and for at least 1 ms even when the frame
        // overran, so other threads still get to run.
        Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - start)));
      }
      catch (InterruptedException e) {}
    }
  }

  /**
   * Everything the engine needs before a race: sizes, shared buffers, tables, textures, text and
   * font, particle sheet, links menu, settings and the 3D camera.
   */
  final void init()
  {
    screenWidth = canvasWidth = getWidth();
    screenHeight = canvasHeight = getHeight();
    // buffer and fileBuffer are one shared 32768-byte array, so a write through either name is
    // seen through the other.
    buffer = fileBuffer = new byte[32768];
    indexBuffer = new byte[32768];
    BackdropImage.scratchPixels = new int[16384];
    BackdropImage.initCrcTable();
    FixedMath.loadTables();
    FixedMath.seedRandom((int) System.currentTimeMillis());
    Texture.init();

    byte[] text = readResource("/text");
    // The text resource is a u16 count, count u16 offsets into the text, then the text bytes,
    // which are copied on their own into textData.
    textOffsets = new short[readShort(text, 0)];
    for (int i = 0; i < textOffsets.length; i++)
    {
      textOffsets[i] = (short) readShort(text, 2 + 2 * i);
    }
    textData = new byte[text.length - 2 - 2 * textOffsets.length];
    System.arraycopy(text, 2 + 2 * textOffsets.length, textData, 0, textData.length);
    menuSprite = new BackdropImage();
    menuSprite.loadFrom(readResource("/font"), 0);
    menuSprite.prepareFrames(0, 0, -1, -1);
    BackdropImage.glyphIndexMap = new byte[256];
    // Printable ASCII 33 to 126 maps to glyphs 1 to 94; every other byte, space included, stays
    // glyph 0.
    for (int ch = 33; ch < 127; ch++)
    {
      BackdropImage.glyphIndexMap[ch] = (byte) (ch - 32);
    }
    try
    {
      // The particle sheet is optional: without the image particleSheet stays null.
      particleSheet = loadImage("/particles.png");
    }
    catch (Exception e) {}
    OptionMenu.init();

    // Each setting starts at its default, is replaced by the application property when that is
    // present and parses as an integer, and is then replaced again by a saved state in loadState.
    for (int i = 0; i < SETTINGS.length; i++)
    {
      settings[i] = DEFAULTS[i];
      try
      {
        settings[i] = Integer.parseInt(GloftA33D.instance.getAppProperty(SETTINGS[i]).trim());
      }
      catch (Exception e) {}
    }
    loadState();

    camera = new Camera();
    float tanY = (float) Math.tan(Math.toRadians(FOV / 2));
    camera.setPerspective(FOV, (float) screenWidth / screenHeight, 0.05F, 200.0F);
    background = new Background();
    cameraFocal = projScale = FOCAL;
    // With FOV 60, 256 * 5 * tan 30 degrees gives about 739 for Y; X is scaled by the aspect, so a
    // 176 x 220 screen gives about 591.
    projectionScaleX = clipLeft = (int) (256 * FOCAL * tanY * screenWidth / screenHeight);
    projectionScaleY = clipTop = (int) (256 * FOCAL * tanY);
    viewportWidth = clipRight = screenWidth;
    viewportHeight = clipBottom = screenHeight;
    viewY = screenViewTop = 0;
    viewHeight = screenViewHeight = screenHeight;
    // the horizon of a camera pitched CAMERA_PITCH down
    RoadTrack.scrollBase = viewY + (viewHeight >> 1)
      - (int) ((viewHeight >> 1) * FixedMath.sin(CAMERA_PITCH) / (float) FixedMath.cos(CAMERA_PITCH) / tanY);
  }

  static void applySettings()
  {
    raceMode = settings[0];
    currentCity = settings[1];
    currentTrack = settings[2];
    slotIndex = settings[3];
    playerSlot = settings[4];
    rivalCar = settings[5];
    diff = settings[6];
    altDiff = settings[7];
    useAltDiff = settings[8] != 0;
    gridSlots = settings[9];
    driveMode = settings[10];
    modeFlag = settings[11];
    eventType = settings[12];
    attachmentMode = settings[13];
    trackIndex = settings[14];
    metricUnits = settings[15] != 0;
    powerScale = settings[16];
    GameFlags.soundEffectsEnabled = settings[17] != 0;
    GameFlags.spriteBackdrop = settings[18] != 0;
    GameFlags.highDetail = settings[19] != 0;
    GameFlags.shadowsEnabled = settings[20] != 0;
    GameFlags.maxObjectDetail = settings[21];
    GameFlags.linearFiltering = settings[22] != 0;
    GameFlags.mutableTextures = settings[23] != 0;
    GameFlags.lowDetail = settings[24] != 0;
    GameFlags.longDuration = settings[25] != 0;
    GameFlags.fullSizeCarTextures = settings[26] != 0;
    GameFlags.skidSprites = settings[27] != 0;
    GameFlags.extendedRange = settings[28] != 0;
    // slotCount is the colour frame count of the chosen car, 6 for every row of slotTable.
    slotCount = slotTable[slotIndex][1];
  }

  /**
   * One frame: the race load runs one step a frame, the race moves everything, the end waits for
   * a key and the links menu takes the keys.
   */
  static void update(long now)
  {
    // A key press is taken once: it is cleared here, so it acts in only one update.
    int key = pressedKey;
    pressedKey = -1;
    // The first frame counts as FRAME_MS. After that the elapsed time is clamped to 1 to 200 ms,
    // so a 500 ms stall, such as a pause, advances the clocks by only 200.
    frameTicks = nowMs == 0 ? FRAME_MS : (int) Math.max(1, Math.min(200, now - nowMs));
    nowMs = now;
    switch (state)
    {
    case STATE_LOADING:
      // menuTick counts the load steps, one a frame; from step 6 on loadStep starts the race.
      loadStep(menuTick++);
      break;
    case STATE_RACE:
      // Key 11 is the star key; the menu gets a fresh screen-sized image to draw on.
      if (key == 11 && OptionMenu.active)
      {
        menuBackground = Image.createImage(screenWidth, screenHeight);
        menuGraphics = menuBackground.getGraphics();
        OptionMenu.begin(null, 0);
        state = STATE_MENU;
        break;
      }
      updateRace();
      break;
    case STATE_END:
      countDown();
      // Any press ends the wait, an unmapped key (id 0) included, and menuTick 0 reloads the whole
      // race from step 0 with the settings applied again.
      if (key >= 0)
      {
        menuTick = 0;
        state = STATE_LOADING;
      }
      break;
    case STATE_MENU:
      // handleKey answers true when the menu closes; choosing a link exits the application
      // instead.
      if (OptionMenu.handleKey(key))
      {
        state = STATE_RACE;
      }
      else if (OptionMenu.selectedUrl != null)
      {
        GloftA33D.instance.destroyApp(true);
      }
      break;
    }
  }

  /**
   * The race load, in the order the engine needs it: track, then the four racers, then the
   * textures and the parts that size from them, then the start positions.
   */
  static void loadStep(int step)
  {
    switch (step)
    {
    case 0:
      // A non-null roadMesh means an earlier race is loaded, and its track and textures must be
      // released before the new ones load.
      if (RoadTrack.roadMesh != null)
      {
        RoadTrack.releaseResources();
        Texture.clearAll();
      }
      applySettings();
      openResource("/tracks", false);
      byte[] track = readEntry(currentCity, false);
      closeResource();
      RoadTrack.readOffset = 0;
      // Each city owns four backdrop indices, of which the first two are passed here.
      RoadTrack.loadBackdrop(track, currentCity * 4, currentCity * 4 + 1);
      if (!RoadTrack.loadTrack(track))
      {
        // a track that does not load cannot be raced
        GloftA33D.instance.destroyApp(true);
        return;
      }
      RoadTrack.loadObjects(track);
      RoadTrack.initGroundTexture(currentCity);
      horizonOffset = RoadTrack.backdropHeight;
      sunBackdropX = trackTable[currentCity][currentTrack][1];
      break;
    case 1:
      player = loadRacer(1, slotTable[slotIndex][0]);
      break;
    case 2:
      racerA = loadRacer(2, rivalCar);
      break;
    case 3:
      // The traffic car is a random row of RacerSprite.trackInfo from 13 on, and row 12 is the
      // police car.
      racerB = loadRacer(3, 13 + FixedMath.randomRange(0, 3));
      break;
    case 4:
      racerC = loadRacer(4, 12);
      break;
    case 5:
      // Textures are loaded only after all four racers have queued theirs, and the player's car
      // texture is refreshed once the pending ones are applied.
      Texture.loadResources(-1);
      Texture.loadImages(-1);
      Texture.applyPending(-1);
      player.carModel.texture.refresh();
      Actor.configureParts();
      break;
    default:
      racers[0] = player;
      racers[1] = racerA;
      racers[2] = racerB;
      racers[3] = racerC;
      for (int i = 0; i < 4; i++)
      {
        racers[i].resetRace();
      }
      // The integer divisions truncate in this order: maxSpeed 22700 gives 100 * 55 / 26 = 211,
      // and in miles 211 * 1000 / 1609 = 131.
      lapSpeedCap = player.maxSpeed / 227 * 55 / 26;
      if (!metricUnits)
      {
        lapSpeedCap = lapSpeedCap * 1000 / 1609;
      }
      trackActive = true;
      // finishState must be reset here, or the end state left over from the last race would end
      // this one on its first frame.
      finishState = STATE_RACE;
      messageTime = hudCounter = endDelay = fadeTime = fadeDuration = 0;
      hudVisible = false;
      // At 66 ms a frame, 150 frames is about 10 seconds before the police first appear.
      policeDelay = POLICE_DELAY;
      // The track position is set before updateCamera, so the first frame is drawn from the start
      // position.
      RoadTrack.updatePosition(player.trackSegment);
      updateCamera();
      state = STATE_RACE;
      break;
    }
  }

  static RacerSprite loadRacer(int type, int car)
  {
    RacerSprite racer = new RacerSprite(type, car);
    openResource("/cars", false);
    // Column 2 of trackInfo is the car's entry in the /cars pack.
    racer.loadTrackData(readEntry(RacerSprite.trackInfo[car][2], false));
    closeResource();
    if (type == 2 || type == 4)
    {
      // Only the rival (type 2) and the police (type 4) are adjusted. Difficulty 1 leaves them as
      // they are, and 3 applies 20 and -20.
      int level = (useAltDiff ? altDiff : diff) - 1;
      racer.applyDifficulty(10 * level, -10 * level, -10 * level, 10 * level);
    }
    racer.computeSegments();
    // Only one pack is cached at a time, so caching /meshprop replaces /mesh5.
    openPack("/mesh5", true);
    racer.loadModels();
    closePack();
    openPack("/meshprop", true);
    racer.loadTrackModel();
    closePack();
    racer.createEffects();
    return racer;
  }

  static void updateRace()
  {
    frameCounter++;
    frameTime = frameCounter;
    visualClock += frameTicks;
    startTimeAcc += frameTicks;

    // accelerate stays on once set, as placeOnTrack sets it and a stop clears it
    player.clearFlag(~(4 | 128));
    player.addFlag(keys);
    player.updateSteering();
    for (int i = 0; i < 4; i++)
    {
      racers[i].updateDriving();
      racers[i].updatePhysics();
      racers[i].renderEffects();
    }
    RoadTrack.updatePosition(player.trackSegment);
    speedReadout = player.getEngineRevs();

    // laps, wrecks and the racers brought back
    if (!trackActive)
    {
      trackActive = true;
      // A race lasts the lap count in column 0 of trackTable, 3 on every track.
      if (player.lapCounter >= trackTable[currentCity][currentTrack][0])
      {
        finishState = raceEndState;
      }
    }
    // After a wreck the fade runs for fadeDuration frames and then ends the race.
    if (fadeDuration > 0 && ++fadeTime >= fadeDuration)
    {
      finishState = raceEndState;
    }
    // While a fade runs the wrecked player is left as it is, not brought back.
    if (!player.alive && fadeDuration == 0)
    {
      player.resetToCheckpoint();
    }
    // The rival is brought back only once the player has finished a lap.
    if (!racerA.alive && player.lapCounter > 0)
    {
      racerA.placeNearPlayer(racerA.rankAhead, true);
    }
    if (!racerB.alive)
    {
      racerB.placeAtLane(6, true);
    }
    // Because of the short-circuit, policeDelay counts down only while the police car is out of
    // the race and raceMode is not 3.
    if (!racerC.alive && raceMode != 3 && --policeDelay <= 0)
    {
      // a parked car that was passed gives chase from behind; a wrecked or outrun one parks again
      if (racerC.grounded && !racerC.finished)
      {
        racerC.resetToCheckpoint();
      }
      else
      {
        racerC.placeInLane(1);
      }
      policeDelay = POLICE_DELAY;
    }
    if (finishState == raceEndState)
    {
      // The end state is set, but the counters and the camera still move on this frame.
      state = STATE_END;
    }
    countDown();
    updateCamera();
  }

  /**
   * The overlay's frame counters, which also run out after the race has ended.
   */
  static void countDown()
  {
    messageTime--;
    endDelay--;
    // Only hudCounter resets the call-out; messageTime and endDelay simply go on below zero, and
    // only a value above zero is read as showing.
    if (--hudCounter <= 0)
    {
      resetHud();
    }
  }

  /**
   * Follows the player from behind and above, and fills both sets of camera fields: the camera*
   * basis as ParticleEmitter uses it, and the cam* fields in the slots RoadTrack passes them in.
   */
  static void updateCamera()
  {
    int heading = player.visualHeading;
    int cos = FixedMath.cos(heading);
    int sin = FixedMath.sin(heading);
    int pitchCos = FixedMath.cos(CAMERA_PITCH);
    int pitchSin = FixedMath.sin(CAMERA_PITCH);
    cameraAngle = displayAngle = heading;
    // cos and sin are scaled by 4096, so at heading 0 the camera stands at posX - 600, posY.
    camPosX = cameraX = player.posX - (CAMERA_BACK * cos >> 12);
    camPosY = cameraY = player.posY - (CAMERA_BACK * sin >> 12);
    camPosZ = cameraZ = player.posZ + CAMERA_HEIGHT;
    // Forward is the heading tilted down by the pitch, up is perpendicular to it, and right is
    // (sin, -cos, 0), level with the ground.
    camRightX = cameraForwardX = cos * pitchCos >> 12;
    camRightY = cameraForwardY = sin * pitchCos >> 12;
    camRightZ = cameraForwardZ = -pitchSin;
    camForwardX = cameraUpX = cos * pitchSin >> 12;
    camForwardY = cameraUpY = sin * pitchSin >> 12;
    camForwardZ = cameraUpZ = pitchCos;
    camUpX = cameraRightX = sin;
    camUpY = cameraRightY = -cos;
    camUpZ = cameraRightZ = 0;
    RoadTrack.setCameraHeading(cameraAngle);
    RoadTrack.updateView();

    // M3G camera: local x, y and -z along right, up and forward, at world / worldScale
    float scale = GameFlags.worldScale;
    float[] m = cameraMatrix;
    // Transform.set takes the matrix row by row, so each column holds one basis vector and the
    // last column holds the position; 4096 becomes 1.0.
    m[0] = cameraRightX / 4096.0F; m[1] = cameraUpX / 4096.0F; m[2] = -cameraForwardX / 4096.0F; m[3] = cameraX / scale;
    m[4] = cameraRightY / 4096.0F; m[5] = cameraUpY / 4096.0F; m[6] = -cameraForwardY / 4096.0F; m[7] = cameraY / scale;
    m[8] = cameraRightZ / 4096.0F; m[9] = cameraUpZ / 4096.0F; m[10] = -cameraForwardZ / 4096.0F; m[11] = cameraZ / scale;
    m[12] = 0; m[13] = 0; m[14] = 0; m[15] = 1;
    cameraTransform.set(m);
  }

  protected void paint(Graphics g)
  {
    screenGraphics = g;
    g.setClip(0, 0, screenWidth, screenHeight);
    if (state == STATE_LOADING)
    {
      waitFrames(LOAD_STEPS, false, false);
      return;
    }
    if (state == STATE_MENU)
    {
      OptionMenu.paint(g);
      return;
    }
    Graphics3D g3d = Graphics3D.getInstance();
    // Without the sprite backdrop the background is drawn in 2D first, and clearing the colour in
    // the 3D pass would then wipe it.
    if (!GameFlags.spriteBackdrop)
    {
      RoadTrack.drawBackground(g, g3d, cameraAngle, 0, false);
    }
    g3d.bindTarget(g, true, 0);
    g3d.setViewport(0, viewY, viewportWidth, viewHeight);
    background.setColorClearEnable(GameFlags.spriteBackdrop);
    g3d.clear(background);
    g3d.setCamera(camera, cameraTransform);
    if (GameFlags.spriteBackdrop)
    {
      RoadTrack.drawBackground(g, g3d, cameraAngle, 0, true);
    }
    // Road layer 0 goes under the racers and layer 1 is drawn over them.
    RoadTrack.render(g3d, 0);
    for (int i = 0; i < 4; i++)
    {
      racers[i].renderTrails(g3d);
      racers[i].renderAll(g3d);
      racers[i].renderWheels(g3d);
    }
    RoadTrack.render(g3d, 1);
    g3d.releaseTarget();
    for (int i = 0; i < 2; i++)
    {
      if (player.sideSkidEmitters[i] != null)
      {
        player.sideSkidEmitters[i].render(g3d);
      }
    }
    drawOverlay(g);
  }

  /**
   * Speed, lap, nitro bar, the racer code's message and call-out texts, the steer hint and the
   * fade after a wreck.
   */
  static void drawOverlay(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.drawString(String.valueOf(player.speedKmh), screenWidth - 4, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
    // The lap shown is capped at the total, so a finished race reads 3/3 and not 4/3.
    g.drawString(Math.min(player.lapCounter + 1, trackTable[currentCity][currentTrack][0]) + "/"
      + trackTable[currentCity][currentTrack][0], 4, 4, Graphics.LEFT | Graphics.TOP);
    // The outline is powerScale pixels wide (80 by default), and the fill is the player's
    // throttleVisual.
    g.drawRect(4, screenHeight - 12, powerScale, 7);
    g.setColor(0x40A0FF);
    g.fillRect(5, screenHeight - 11, player.throttleVisual, 6);
    if (messageTime > 0)
    {
      menuSprite.drawGlyph(g, messageId, screenWidth >> 1, screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (hudVisible)
    {
      menuSprite.drawGlyph(g, hudCue, screenWidth >> 1, screenHeight / 5, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (steerHint)
    {
      // points the way the auto-steer section turns
      int x = player.steerDir > 0 ? 20 : screenWidth - 20;
      int tip = player.steerDir > 0 ? -12 : 12;
      g.setColor(0xFFFF00);
      g.fillTriangle(x + tip, screenHeight >> 1, x, (screenHeight >> 1) - 12, x, (screenHeight >> 1) + 12);
    }
    if (fadeDuration > 0)
    {
      g.setColor(0);
      // The black fill grows down from the top and covers the whole screen once fadeTime reaches
      // fadeDuration.
      g.fillRect(0, 0, screenWidth, screenHeight * Math.min(fadeTime, fadeDuration) / fadeDuration);
    }
  }

  protected void keyPressed(int keyCode)
  {
    keys |= flagOf(keyCode);
    // Menu key ids: digits 0 to 9 are 1 to 10, star 11, pound 12, and key codes -6 and -7 are 25
    // and 26. Any other key is 0 and tries the game actions below.
    pressedKey = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? keyCode - KEY_NUM0 + 1
      : keyCode == KEY_STAR ? 11 : keyCode == KEY_POUND ? 12 : keyCode == -6 ? 25 : keyCode == -7 ? 26 : 0;
    switch (pressedKey == 0 ? getGameAction(keyCode) : 0)
    {
    case UP:
      pressedKey = 21;
      break;
    case LEFT:
      pressedKey = 23;
      break;
    case RIGHT:
      pressedKey = 24;
      break;
    case FIRE:
      pressedKey = 25;
      break;
    case DOWN:
      pressedKey = 32;
      break;
    }
  }

  protected void keyReleased(int keyCode)
  {
    // The same mapping as keyPressed, so a release clears the very bit its press set.
    keys &= ~flagOf(keyCode);
  }

  /**
   * The player flag a key holds: steer left 1, right 2, accelerate 4, brake 8, drift 16, nitro 32,
   * reverse 64.
   */
  final int flagOf(int keyCode)
  {
    // The digit keys are matched first, so 2, 4, 6 and 8 give their flag once and never again
    // through a game action.
    switch (keyCode)
    {
    case KEY_NUM4:
      return 1;
    case KEY_NUM6:
      return 2;
    case KEY_NUM2:
      return 4;
    case KEY_NUM8:
      return 8;
    case KEY_NUM1:
    case KEY_NUM3:
      return 16;
    case KEY_NUM5:
      return 32;
    case KEY_NUM0:
      return 64;
    }
    switch (getGameAction(keyCode))
    {
    case LEFT:
      return 1;
    case RIGHT:
      return 2;
    case UP:
      return 4;
    case DOWN:
      return 8;
    case FIRE:
      return 32;
    }
    return 0;
  }

  // lifecycle

  static void pauseGame()
  {
    synchronized (lock)
    {
      paused = true;
      resumeNeeded = true;
    }
  }

  static void resumeGame()
  {
    synchronized (lock)
    {
      paused = false;
      resumeNeeded = false;
      lock.notifyAll();
    }
  }

  static void stopGame()
  {
    synchronized (lock)
    {
      running = false;
      lock.notifyAll();
    }
  }

  /**
   * Keeps the race settings in a record store, so that the next start comes back to the same race.
   */
  static void saveState()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int i = 0; i < settings.length; i++)
      {
        out.writeInt(settings[i]);
      }
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("GloftA33D", true);
      // The store keeps a single record. In a new store the first added record gets id 1, which is
      // the one overwritten afterwards.
      if (store.getNumRecords() == 0)
      {
        store.addRecord(data, 0, data.length);
      }
      else
      {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }

  /**
   * Reads back and deletes a saved state; without one the settings stay as they are.
   */
  static void loadState()
  {
    try
    {
      // A missing store throws here and leaves the settings as they are; a short record throws
      // partway and keeps the values read before it.
      RecordStore store = RecordStore.openRecordStore("GloftA33D", false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      for (int i = 0; i < settings.length; i++)
      {
        settings[i] = in.readInt();
      }
      store.closeRecordStore();
      // Deleting the store means a saved state is restored on one start only.
      RecordStore.deleteRecordStore("GloftA33D");
    }
    catch (Exception e) {}
  }

  // resources

  static byte[] readResource(String name)
  {
    try
    {
      InputStream in = Game.class.getResourceAsStream(name);
      if (in == null)
      {
        return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      // Reads until read returns 0 or -1; a missing resource or a read error answers null.
      for (int n; (n = in.read(chunk)) > 0; )
      {
        out.write(chunk, 0, n);
      }
      in.close();
      return out.toByteArray();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Opens a pack and answers false when it is missing. With cache set the pack stays in memory
   * after it is closed, so reopening it reads nothing, until resetCache.
   */
  static boolean openResource(String name, boolean cache)
  {
    // A cached pack is reused whenever its name comes back, even with cache false. Opening with
    // cache false leaves the cache alone.
    packData = name.equals(cacheName) ? cacheData : readResource(name);
    if (cache)
    {
      cacheName = name;
      cacheData = packData;
    }
    return packData != null;
  }

  static void openPack(String name, boolean cache)
  {
    openResource(name, cache);
  }

  static void openArchive(String name, boolean cache)
  {
    openResource(name, cache);
  }

  /**
   * Entry of the open pack, as an array of its exact length.
   */
  static byte[] readEntry(int entry, boolean unused)
  {
    // Offsets count from the end of the table, which is 2 + 4 * (count + 1) bytes long. With 3
    // entries the data starts at byte 18, and entry 1 spans the offsets stored at bytes 6 and 10.
    int start = readWord(packData, 2 + 4 * entry);
    byte[] data = new byte[readWord(packData, 6 + 4 * entry) - start];
    System.arraycopy(packData, 6 + 4 * readShort(packData, 0) + start, data, 0, data.length);
    return data;
  }

  static byte[] loadEntry(int entry, boolean unused)
  {
    return readEntry(entry, unused);
  }

  static byte[] readPackEntry(int entry, boolean unused)
  {
    return readEntry(entry, unused);
  }

  static byte[] loadResource(int entry, boolean unused)
  {
    return readEntry(entry, unused);
  }

  static byte[] readBlock(int entry, boolean unused)
  {
    return readEntry(entry, unused);
  }

  static void closeResource()
  {
    packData = null;
  }

  static void closePack()
  {
    closeResource();
  }

  static void closeArchive()
  {
    closeResource();
  }

  static void cleanup()
  {
    closeResource();
  }

  static void resetCache()
  {
    cacheName = null;
    cacheData = null;
  }

  /**
   * Reads a whole file into the shared buffer from offset 0.
   */
  static void loadFile(String name)
  {
    byte[] data = readResource(name);
    // The file must exist and fit in the 32768-byte buffer, or this throws.
    System.arraycopy(data, 0, buffer, 0, data.length);
  }

  static Image loadImage(String name) throws Exception
  {
    return Image.createImage(name);
  }

  // sequential reader: little-endian ints, floats as int bits, arrays after an int count

  static void startRead(byte[] data)
  {
    readData = data;
    readPos = 0;
  }

  static void setReadBuffer(byte[] data)
  {
    startRead(data);
  }

  static void endRead()
  {
    readData = null;
  }

  static void releaseReadBuffer()
  {
    endRead();
  }

  static int readInt()
  {
    // The position moves past the word before it is read, so readInt returns the word at the old
    // position.
    readPos += 4;
    return readWord(readData, readPos - 4);
  }

  static float readFloat()
  {
    return Float.intBitsToFloat(readInt());
  }

  static int[] readIntArray()
  {
    int[] values = new int[readInt()];
    for (int i = 0; i < values.length; i++)
    {
      values[i] = readInt();
    }
    return values;
  }

  static int[][] readIntMatrix()
  {
    int[][] rows = new int[readInt()][];
    for (int i = 0; i < rows.length; i++)
    {
      rows[i] = readIntArray();
    }
    return rows;
  }

  static short[] readShortArray()
  {
    short[] values = new short[readInt()];
    for (int i = 0; i < values.length; i++, readPos += 2)
    {
      values[i] = (short) readShort(readData, readPos);
    }
    return values;
  }

  static byte[] readByteArray()
  {
    byte[] values = new byte[readInt()];
    System.arraycopy(readData, readPos, values, 0, values.length);
    readPos += values.length;
    return values;
  }

  static int readShort(byte[] data, int pos)
  {
    // An unsigned little-endian 16-bit value, 0 to 65535.
    return (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
  }

  static int readWord(byte[] data, int pos)
  {
    // A high half of 0x8000 or more makes the result negative.
    return readShort(data, pos) + (readShort(data, pos + 2) << 16);
  }

  // overlay, menu and sound helpers called by the engine

  static void resetHud()
  {
    hudCounter = 0;
    hudVisible = false;
  }

  /**
   * Shows call-out text id for the given frames, with its cue.
   */
  static void playCueTimed(int id, int frames)
  {
    hudCue = id;
    hudCounter = frames;
    hudVisible = true;
    playCue(id);
  }

  /**
   * A pickup (cues 19 to 23) fills the nitro bar; with sound on every cue plays a tone, as the
   * game has no sounds of its own.
   */
  static void playCue(int id)
  {
    if (id >= 19 && id <= 23)
    {
      player.addBoost(PICKUP_NITRO);
    }
    if (GameFlags.soundEffectsEnabled)
    {
      try
      {
        // The note is 60 + id % 36, between 60 and 95, played for 120 ms at volume 80; id 40 plays
        // note 64.
        Manager.playTone(60 + id % 36, 120, 80);
      }
      catch (Exception e) {}
    }
  }

  /**
   * Loading screen: a bar filled to menuTick of steps.
   */
  static void waitFrames(int steps, boolean unused1, boolean unused2)
  {
    Graphics g = screenGraphics;
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xFFFFFF);
    // drawRect covers one pixel more than its width and height, so the outline and the fill
    // (height 9) both end at screenWidth - 10 and take up 9 rows.
    g.drawRect(10, (screenHeight >> 1) - 4, screenWidth - 21, 8);
    // The bar is split into steps + 1 parts, 8 for LOAD_STEPS; menuTick 3 fills half of it.
    g.fillRect(10, (screenHeight >> 1) - 4, (screenWidth - 20) * Math.max(0, Math.min(menuTick + 1, steps + 1)) / (steps + 1), 9);
  }

  /**
   * Soft key labels: focusIcon on the left, defaultIcon on the right, -1 for none.
   */
  static void flushFrame()
  {
    if (focusIcon >= 0)
    {
      menuSprite.drawGlyph(screenGraphics, focusIcon, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
    }
    if (defaultIcon >= 0)
    {
      menuSprite.drawGlyph(screenGraphics, defaultIcon, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
  }
}
