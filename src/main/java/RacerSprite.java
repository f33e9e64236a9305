/*
 * Simulates one racer on a road track: it loads per-car tuning from a binary record, builds a
 * speed-over-time table, and each frame turns input flags into headings, speed, position,
 * collisions, lap counts and visual effects. The trackType field picks the behaviour: type 2 runs
 * updateAi, type 4 updateAiChase, type 3 updateAiSimple with little physics, and type 1 runs no AI
 * routine here, so its flags come in through addFlag and clearFlag. Setup calls loadTrackData,
 * optionally applyDifficulty, then computeSegments, and only after that loadModels, because
 * hasSideCar is set only in computeSegments. In each frame updateSteering and updateDriving change
 * headings, flags and distanceAlong, which acts as a signed speed. updatePhysics then moves the
 * car and resolves walls, other racers and items, and renderEffects and the render methods draw
 * the resulting pose. Racers share data through the static screen limits and hitX/hitY and through
 * the Game and RoadTrack globals.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class RacerSprite {
    static final int[] stepTableA = { 2, 1, 4 }; // side car colour frames, picked by car colour
    /**
     * Used the same way as stepTableA, but for the car in trackInfo row 6. The index is carModel's
     * palette divided by 2, so each pair of palettes shares one entry.
     */
    static final int[] stepTableB = { 3, 1, 4 };
    /**
     * The row is chosen by trackIndex. loadModels loads a wheel model only when the wheel id is
     * positive, so -1 means there are no wheels. The side car column becomes hasSideCar in
     * computeSegments.
     */
    static final int[][] trackInfo = {
        // model id, wheel model id, /cars data entry, side car flag
        { 164, 178, 7, 0 },
        { 166, 179, 8, 0 },
        { 172, 174, 2, 1 },
        { 170, 181, 9, 0 },
        { 184, 186, 0, 0 },
        { 158, 175, 1, 0 },
        { 190, 191, 3, 1 },
        { 160, 176, 5, 0 },
        { 153, 154, 11, 0 },
        { 168, 180, 10, 0 },
        { 162, 177, 6, 0 },
        { 188, 189, 4, 1 },
        { 155, -1, 12, 0 },
        { 150, -1, 13, 0 },
        { 151, -1, 13, 0 },
        { 152, -1, 13, 0 }
    };

    /**
     * These are static, so every racer shares them, and each loadTrackData call for a type other
     * than 3 or 4 overwrites them. renderEffects maps Game.speedReadout between screenMinX and
     * screenEdgeX onto the boost smoke colour.
     */
    static int screenMinX, screenMinY, screenMaxX, screenMaxY, screenEdgeX, screenEdgeY;
    /**
     * Body size comes from the first two ints of the record. The halves and the corner angle and
     * distance are derived from it in computeSegments.
     */
    int carWidth, carLength;
    int halfWidth, halfLength;

    int cornerAngle, cornerDistance; // angle and distance from the centre to the body corners

    /**
     * Read from the record, but applyDifficulty replaces it with a value derived from brakeRate.
     */
    int speedBase;
    /**
     * Length of every per-segment array below. A segment plays the role of a gear:
     * computeSegmentIndex returns the one that holds the current speed.
     */
    int segmentCount;
    int maxSpeed;
    int brakeRate, reverseLimit, decelRate;
    int tiltRateA, tiltRateB, tiltRateC;
    /**
     * segmentLengths are spans of time on the speed table, because acceleration advances one table
     * entry per totalLength/1024 ticks. segmentStarts holds the speed at which each segment
     * begins, and segmentSpeeds the turn rate while not cornering.
     */
    int[] segmentLengths, segmentStarts, segmentSpeeds;
    /**
     * Two rows indexed by segment. Row 0 is the steerAccum level that starts cornering, and row 1
     * the level that moves cornerState from 0 to 1.
     */
    int[][] segmentBrakeZones;
    /**
     * Speed factor out of 1024 applied each frame while cornering above half of segmentStarts[1].
     */
    int[] segmentCurveFactors;
    /**
     * Turn rates while cornering, with the row chosen by cornerState.
     */
    int[][] segmentBrakeZonesAlt;
    /**
     * segmentRecover is a factor out of 256 that ties the body's turn rate to the travel turn rate
     * while cornering. segmentGrip caps the angle allowed between heading and targetHeading.
     */
    int[] segmentRecover, segmentGrip;
    /**
     * autoSteerMin is the speed needed to start or hold auto-steer. steerTimeA and steerTimeB are
     * the ease-in and ease-out spans, measured against steerTimer, which grows by distance
     * travelled.
     */
    int autoSteerMin, steerTimeA, steerTimeB, steerDecel, steerAccel;
    /**
     * Two entries each, indexed by boostIndex: strength as a percent of speed, time at full
     * strength, fade-out time, and the throttleLevel that the boost needs and then drains.
     */
    int[] boostStrength, boostDuration, boostRecovery, boostEnergy;

    /**
     * Chooses the update path (1 to 4) and many per-type branches in setup, physics and rendering.
     */
    int trackType;
    int trackIndex;

    boolean hasSideCar = false;

    /**
     * Bits as the code uses them: 1 and 2 steer (steerSign +1 and -1), 4 accelerate, 8 brake, 16
     * must be held with steering to start auto-steer, 32 asks for a boost, 64 reverses, and 128
     * ramps back to zero after reverse. prevFlags is copied at the end of updateDriving, so
     * justSet and justCleared compare against the previous call.
     */
    int prevFlags = 0;
    int flags = 0;
    /**
     * A signed speed, not a position. updatePhysics moves the car by (distanceAlong + boostBonus)
     * * frameTicks >> 13 each frame, and the value ranges from -reverseLimit to maxSpeed.
     */
    int distanceAlong;
    /**
     * Speed at the start of updateDriving. The nose lift and dip in updatePhysics compare against
     * it.
     */
    int prevDistance;
    int speedKmh;
    /**
     * Sum of segmentLengths. It is the time axis that maps ticks onto the 1024 table entries.
     */
    int totalLength;
    /**
     * 1024 speeds built by computeSegments. Acceleration walks forward through it, and
     * findSegmentIndex searches it.
     */
    int[] lengthLookup;
    /**
     * Table index at which each segment ends, used by getEngineRevs to place the speed within the
     * current gear.
     */
    int[] segmentEnds;
    /**
     * Largest rise between neighbouring table entries. The nose lift divides by it, so a jump that
     * large gives the full tiltRateA.
     */
    int maxSegmentStep;
    boolean reverseGear;
    /**
     * True when the body is more than a quarter turn (1024 of 4096) from the road heading. It
     * flips left and right and the search direction in several places.
     */
    boolean facingBack;
    boolean airborne;
    /**
     * Frames left after landing or a wall scrape. While it is above zero, sparks and trails are
     * forced on.
     */
    int bumpTimer;
    /**
     * Vertical speed, added to posZ each frame while airborne or wrecked.
     */
    int bumpVelocity;
    /**
     * Road height under the car: the mean of the four corner heights, or a single point while
     * wrecked.
     */
    int groundY;
    /**
     * Position at the start of updatePhysics. sectorOf measures contact angles from here, and the
     * airborne launch uses the rise since prevZ.
     */
    int prevX, prevY, prevZ;
    int posX, posY, posZ;

    /**
     * Distance moved along targetHeading this frame. It also advances steerTimer while
     * auto-steering.
     */
    int stepDist;

    int travelled;
    /**
     * For type 1 this is the lateral offset across the road at the nearest crossing. AI types
     * store their target offset here, two car widths inward of the player's.
     */
    int aiTargetDistance;
    /**
     * Body corners in world x, y and road height z. Entries 0 and 1 are at the front, and entries
     * 2 and 3 are their mirror images through the centre. Collision and tilt code read them.
     */
    int[] corneredXs = new int[4];
    int[] corneredYs = new int[4];
    int[] corneredZs = new int[4];
    int trackSegment;
    int sectionNow;
    int sectionPrev;
    /**
     * Furthest segment reached this lap. It only advances in steps under 20, so a teleport does
     * not count as progress.
     */
    int maxSegmentSeen;
    /**
     * Segment plus laps times RoadTrack.trackLength, so racers on different laps compare with a
     * single number.
     */
    int trackProgress;
    /**
     * True while the automatic steering through a marked section is active.
     */
    boolean drifting;
    /**
     * Position across the road from 0 to RoadTrack.laneScaleA, used to aim along the section
     * during auto-steer.
     */
    int lateralPos;
    int lateralCounter;
    /**
     * Grows by stepDist in updatePhysics, so the auto-steer ramps run over distance travelled
     * rather than frames.
     */
    int steerTimer;
    int steerStartAngle;
    /**
     * 1 eases the heading into the turn, 2 holds while the player adjusts lateralPos, and 3 eases
     * back out and ends auto-steer.
     */
    int steerState;
    int steerDir;
    /**
     * Number of consecutive sections entered that lie in a drift zone. Only the first of them
     * (value 1) can start auto-steer.
     */
    int driftCounter;
    int driftSpeed;
    /**
     * driftScaleA stays at 1024. driftScaleB moves between 0 and 2048 with input, and their
     * difference shifts lateralPos and the heading.
     */
    int driftScaleA;
    int driftScaleB;
    /**
     * Yaw used to draw the car. updatePhysics sets it to heading each frame, and the wreck and
     * simple AI paths change it directly.
     */
    int steerSetpoint;
    /**
     * Second rotation passed to the car's setPosition. On the ground it is front-to-rear tilt plus
     * nose lift and dip; while wrecked it keeps turning.
     */
    int bodyRoll;
    int rollAngle;
    /**
     * heading is the body direction. targetHeading is the travel direction that updatePhysics
     * moves along. smoothHeading eases toward targetHeading for auto-steer. visualHeading follows
     * heading.
     */
    int heading;
    int targetHeading;
    int smoothHeading;
    int visualHeading;
    /**
     * Direction of knockback after a contact, or the slide direction after a wall hit or wreck.
     */
    int crashHeading;
    /**
     * Speed of the push from a contact. The car moves (knockbackSpeed * frameTicks) >> 13 along
     * crashHeading, and the speed shrinks to 15/32 each frame.
     */
    int knockbackSpeed;
    /**
     * Where the last contact was, as returned by sectorOf: 1 ahead, 8 behind, 2 or 4 a side.
     */
    int contactSide;
    /**
     * Counts handleRacerContact calls since the last contact was handled. Damage and contactRacer
     * are only set once it passes 20.
     */
    int contactCounter;
    /**
     * Frames during which steering is forced away from the contact, and AI steering is suppressed.
     */
    int collisionCooldown;
    RacerSprite contactRacer;
    GameObject contactItem;

    /**
     * Nominal turn per frame for the current segment. It is kept so yawOffset can compare the
     * actual turn against it.
     */
    int steerStep;
    /**
     * steerCurrent2 turns targetHeading (travel) and steerCurrent turns heading (body). They
     * differ only while cornering.
     */
    int steerCurrent2;
    int steerCurrent;

    int steerSign;
    /**
     * Sum of steerCurrent2 while steering is held. It crosses the segmentBrakeZones thresholds to
     * start cornering and then reach cornerState 1.
     */
    int steerAccum;

    /**
     * True when any corner lies off the road, as updateCollisions found this frame.
     */
    boolean onWall;
    boolean touching;
    /**
     * Sliding state: the body heading may diverge from the travel direction by up to segmentGrip.
     */
    boolean cornering;
    int cornerState;

    /**
     * bounceA is the nose lift while accelerating, and bounceB the dip while braking. Each keeps
     * its previous value for easing.
     */
    int bounceA, prevBounceA;
    int bounceB, prevBounceB;

    /**
     * Body lean from the turn rate, capped at tiltRateC. It becomes rollAngle, with the sign
     * flipped for side cars.
     */
    int yawOffset;
    int prevTilt, tilt;
    /**
     * Road heading at the current segment, taken from RoadTrack.headings.
     */
    int bodyHeading;
    /**
     * Ticks accumulated since the last setDistance. It selects how far past lookupIndex the speed
     * table has been walked.
     */
    long distanceLong;
    int lookupIndex, lookupTemp;
    /**
     * Set only for type 1, when the lateral offset is within laneScaleB plus half a width of an
     * edge. Left and right are relative to the direction of travel.
     */
    boolean nearLeftEdge, nearRightEdge;
    /**
     * grounded means standing still, set when speed reaches 0 by braking or a head-on hit.
     * finished means the wreck sequence is running.
     */
    boolean alive, grounded, finished;
    /**
     * Countdown of wreck frames. alive turns false when it reaches 0.
     */
    int finishDelay;
    /**
     * Segment index from computeSegmentIndex, or -1 when stopped or reversing. previousGear keeps
     * the value from the start of updateDriving.
     */
    int gear, previousGear;
    /**
     * Hit points. Contacts and walls subtract from it, and at 0 or below updatePhysics starts the
     * wreck sequence.
     */
    int lifeTimer;
    /**
     * Set from Game.gridSlots or from placeNearPlayer. A value of 0 on either side of an AI
     * pairing switches the AI to its close-range rules.
     */
    int rankAhead;
    int lapCounter;

    int wheelAngle;

    /**
     * shadowModel is the side car, or an extra body part for trackInfo row 7. shadowModelAlt is
     * the side car variant drawn when the lean is large.
     */
    GameObject carModel, wheelModel, shadowModel, shadowModelAlt, effectModel;
    Actor dustModel, sparkModel, exhaustModel;
    ParticleEmitter skidEmitter;
    ParticleEmitter[] rearTrailEmitters = new ParticleEmitter[2];
    ParticleEmitter[] sideSkidEmitters = new ParticleEmitter[2];
    ParticleEmitter smokeEmitter;
    ParticleEmitter[] sideSparkEmitters = new ParticleEmitter[2];
    /**
     * Frame timers and restart flags for the trail and particle effects. A restart flag makes the
     * next active frame reset its trail buffer or emitter.
     */
    public int effectCooldown = 0;
    public int sideSkidTimer = 0;
    public int frontTrailTimer = 0;
    public int rearTrailTimer = 0;
    public int dustTimer = 0;
    public int sparkTimer = 0;
    public boolean sideSkidRestart = true;
    public boolean frontTrailRestart = true;
    public boolean rearTrailRestart = true;
    public boolean wasSkidding = false;
    public boolean wasSliding = false;
    public boolean wasBraking = false;

    int lastX, lastY, lastZ;

    /**
     * For types 2 and 4 this selects the behaviour. updateAi uses 0 to 3; updateAiChase uses it as
     * a countdown that, while positive, aims straight at the player.
     */
    int aiMode;
    int aiTimer;
    /**
     * Steering dead band for the AI, re-rolled between 66 and 176 every 50 ms.
     */
    int aiCurrentAngle;
    long aiLastTime;
    /**
     * Lane index passed to RoadTrack.blendedX/Y/Z when placing or aiming the car.
     */
    int aiLane;

    public short[][] trailX = new short[4][20]; // trail points per wheel, 20 each
    public short[][] trailY = new short[4][20];
    public short[][] trailZ = new short[4][20];
    public int[] trailCount = { 1, 1, 1, 1 }; // next write position per wheel
    public int[] trailHead = { 0, 0, 0, 0 }; // oldest point per wheel

    /**
     * -1 when no boost is running, otherwise 0 or 1 into the boost arrays. A second boost can
     * follow the first, but there is no third.
     */
    int boostIndex;
    int boostTimer;
    boolean boosting;
    /**
     * Boost energy from 0 to 1,000,000. Boosts drain it and addBoost refills it.
     */
    int throttleLevel;
    int throttleVisual;
    int boostBonus;
    /**
     * Displayed energy, which lags behind throttleLevel. It climbs by throttleStep when the level
     * is higher and snaps down when it is lower.
     */
    int throttleTarget;
    int throttleStep;
    /**
     * throttleMax and throttleVisual are throttleLevel and throttleTarget rescaled to
     * Game.powerScale.
     */
    int throttleMax;
    /**
     * Countdown started at 20 when a boost begins, decremented in updatePhysics.
     */
    int boostBlink;
    /**
     * Scratch state for findSegmentIndex's binary search.
     */
    int searchLo, searchHi, searchMid, searchResult;
    /**
     * Set while type 1 is more than 50 above the ground in the air, so a landing cue plays once it
     * is grounded again.
     */
    boolean crashSoundPlayed;

    static int hitX, hitY; // point from the last collision test

    /**
     * Car position when each trail was last extended. renderTrails draws a trail only while the
     * car is within 1000 of this point; Z starts at 10000 so an unused trail is skipped while posZ
     * is far from that height.
     */
    public int[] smokeX = { 0, 0, 0, 0 };
    public int[] smokeY = { 0, 0, 0, 0 };
    public int[] smokeZ = { 10000, 10000, 10000, 10000 };
    /**
     * Triangle wave from 0 to 500 driven by updateWobble. It scales the exhaust models in
     * renderWheels.
     */
    public int wobbleOffset = 0;
    public int wobbleDirection = 1;

    /**
     * Stores only the type and the trackInfo row. The car cannot move until loadTrackData and
     * computeSegments have run.
     */
    RacerSprite(int type, int index) {
        trackType = type;
        trackIndex = index;
    }

    /**
     * Reads the same record layout as loadTrackData but skips the first nine ints. For the layout
     * it reads for types other than 3 and 4, these six are the four values loadTrackData discards
     * followed by the raw speedBase and maxSpeed. Reading stays between Game.startRead and
     * endRead.
     */
    static int[] readSixInts(byte[] data) {
        int[] values = new int[6];
        Game.startRead(data);
        for (int i = 0; i < 9; i++) {
            Game.readInt(); // skip the leading values
        }
        for (int i = 0; i < 6; i++) {
            values[i] = Game.readInt();
        }
        Game.endRead();
        return values;
    }

    public final void loadTrackData(byte[] data) {
        Game.startRead(data);
        carWidth = Game.readInt();
        carLength = Game.readInt();
        // Type 3 keeps only its body size. computeSegments also returns early for it, so it has no
        // speed table.
        if (trackType == 3) {
            Game.endRead();
            return;
        }

        // Type 4 records do not hold this screen block, so the static screen limits are left as
        // the last other racer set them.
        if (trackType != 4) {
            screenMinX = Game.readInt();
            screenMinY = Game.readInt();
            screenMaxX = Game.readInt();
            screenMaxY = Game.readInt();
            screenEdgeX = Game.readInt();
            // A value between screenEdgeX and screenEdgeY that is read and dropped.
            Game.readInt();
            screenEdgeY = Game.readInt();
        }

        // Four values are skipped here; readSixInts is the way to reach them.
        Game.readInt();
        Game.readInt();
        Game.readInt();
        Game.readInt();

        speedBase = Game.readInt();
        // Speeds share the 227 * 26 / 55 scale, which updatePhysics divides back out for speedKmh.
        // A raw 200 becomes 21461.
        maxSpeed = Game.readInt() * 227 * 26 / 55;
        brakeRate = Game.readInt() * 227 * 26 / 55;
        reverseLimit = Game.readInt() * 227 * 26 / 55;
        decelRate = Game.readInt() * 227 * 26 / 55;
        // Float rates are multiplied by 11 and truncated, so 2.5 becomes 27.
        tiltRateA = (int) (Game.readFloat() * 11);
        tiltRateB = (int) (Game.readFloat() * 11);
        tiltRateC = (int) (Game.readFloat() * 11);
        // Every per-segment loop below runs to this count, so each array read afterwards must have
        // at least segmentCount entries.
        segmentCount = Game.readInt();

        segmentLengths = Game.readIntArray();
        segmentStarts = Game.readIntArray();
        for (int seg = 0; seg < segmentCount; seg++) {
            // Start speeds get the same speed scale as maxSpeed, so they can be compared with
            // distanceAlong directly.
            segmentStarts[seg] = segmentStarts[seg] * 227 * 26 / 55;
        }
        segmentSpeeds = Game.readIntArray();
        for (int seg = 0; seg < segmentCount; seg++) {
            segmentSpeeds[seg] = segmentSpeeds[seg] * 11;
        }

        segmentBrakeZones = Game.readIntMatrix();
        // Only two rows are scaled, matching the two cornerState levels that index these matrices.
        for (int lane = 0; lane < 2; lane++) {
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentBrakeZones[lane][seg] = segmentBrakeZones[lane][seg] * 11;
            }
        }
        segmentCurveFactors = Game.readIntArray();

        segmentBrakeZonesAlt = Game.readIntMatrix();
        for (int lane = 0; lane < 2; lane++) {
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentBrakeZonesAlt[lane][seg] = segmentBrakeZonesAlt[lane][seg] * 11;
            }
        }

        segmentRecover = Game.readIntArray();

        segmentGrip = Game.readIntArray();
        for (int seg = 0; seg < segmentCount; seg++) {
            segmentGrip[seg] = segmentGrip[seg] * 11;
        }

        autoSteerMin = Game.readInt() * 227 * 26 / 55;
        // Auto-steer times are multiplied by 100 because steerTimer grows by distance moved per
        // frame.
        steerTimeA = Game.readInt() * 100;
        steerTimeB = Game.readInt() * 100;
        steerDecel = Game.readInt();
        steerAccel = Game.readInt();

        boostStrength = Game.readIntArray();
        boostDuration = Game.readIntArray();
        // Each boost array holds two entries, one per boostIndex. Durations are multiplied by 1000
        // against boostTimer, which grows by frameTicks each frame.
        for (int lane = 0; lane < 2; lane++) {
            boostDuration[lane] = boostDuration[lane] * 1000;
        }
        boostRecovery = Game.readIntArray();
        for (int lane = 0; lane < 2; lane++) {
            boostRecovery[lane] = boostRecovery[lane] * 1000;
        }
        boostEnergy = Game.readIntArray();

        // A trailing value is read and dropped before the reader is closed.
        Game.readInt();
        Game.endRead();
    }

    /**
     * Each percentage is an offset from 100, so 10 means 110%. It must run after loadTrackData and
     * before computeSegments, because the speed table is built from maxSpeed, segmentStarts and
     * segmentLengths.
     */
    public final void applyDifficulty(int speedPct, int turnPct, int brakePct, int gripPct) {
        maxSpeed = maxSpeed * (100 + speedPct) / 100;
        // Only the top segment's start speed moves, and by half the speed percentage, so 10 gives
        // 105%.
        segmentStarts[segmentCount - 1] = segmentStarts[segmentCount - 1] * (100 + speedPct / 2) / 100;

        // The brake rate is inverted, scaled, and inverted back. With brakeRate 1000 and brakePct
        // 25, speedBase is 10730, then 13412, and brakeRate ends at 800, so a positive brakePct
        // brakes more gently.
        speedBase = 10730 * 1000 / brakeRate;
        speedBase = speedBase * (100 + brakePct) / 100;
        brakeRate = 10730 * 1000 / speedBase;

        for (int seg = 0; seg < segmentCount; seg++) {
            // Each segment takes segmentLengths ticks to cross on the speed table, so turnPct 20
            // makes every gear take 20% longer.
            segmentLengths[seg] = (100 + turnPct) * segmentLengths[seg] / 100;
        }

        // Grip uses half the percentage: gripPct 20 raises turn rates and cornering thresholds by
        // 10% and lowers segmentRecover by 5%.
        int halfGrip = gripPct / 2;
        for (int seg = 0; seg < segmentCount; seg++) {
            segmentSpeeds[seg] = (100 + halfGrip) * segmentSpeeds[seg] / 100;
        }
        for (int lane = 0; lane < 2; lane++) {
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentBrakeZones[lane][seg] = (100 + halfGrip) * segmentBrakeZones[lane][seg] / 100;
            }
        }
        for (int lane = 0; lane < 2; lane++) {
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentBrakeZonesAlt[lane][seg] = (100 + halfGrip) * segmentBrakeZonesAlt[lane][seg] / 100;
            }
        }
        for (int seg = 0; seg < segmentCount; seg++) {
            segmentRecover[seg] = (100 - halfGrip / 2) * segmentRecover[seg] / 100;
        }
    }

    public final void loadModels() {
        int dataIndex = trackInfo[trackIndex][0];

        carModel = new GameObject();
        // A mesh loaded earlier is reused by passing null data; otherwise the resource is loaded
        // first.
        if (GameObject.isMeshLoaded(dataIndex)) {
            carModel.loadMeshData(dataIndex, null);
        } else {
            carModel.loadMeshData(dataIndex, Game.loadResource(dataIndex, false));
        }
        // Type 1 uses the player's slot as its palette, moved one up when Game.modeFlag is 1.
        if (trackType == 1) {
            // player's car colour
            int slot = Game.playerSlot;
            if (Game.modeFlag == 1) {
                slot++;
            }
            carModel.texture.setPalette(slot);

            carModel.texture.flags |= 2;
            if (!GameFlags.fullSizeCarTextures) {
                carModel.texture.flags |= 4;
            }
        }
        // frameOffset is the slot that clashes for this car row. When the player holds it, the
        // opponent moves four slots on instead of two.
        if (trackType == 2) {
            // opponents pick a colour frame that differs from the player's
            int frame = 0;
            int slotStart = 0;
            int frameOffset;
            switch (trackIndex) {
                case 0:
                    frameOffset = 0;
                    break;
                case 2:
                    frameOffset = 2;
                    break;
                case 3:
                    frameOffset = 6;
                    break;
                case 5:
                    frameOffset = 2;
                    break;
                case 6:
                    frameOffset = 2;
                    break;
                case 7:
                    frameOffset = 0;
                    break;
                case 10:
                    frameOffset = 2;
                    break;
                default:
                    frameOffset = -1;
                    break;
            }
            slotStart = frameOffset;
            // With slotCount 6 and playerSlot 5 the frame is 7, which the wrap brings to 1. With
            // fewer than four slots the frame stays 0.
            if (Game.slotCount >= 4) {
                if (slotStart != -1 && Game.playerSlot == slotStart) {
                    frame = Game.playerSlot + 4;
                } else {
                    frame = Game.playerSlot + 2;
                }
                while (frame >= Game.slotCount) {
                    frame -= Game.slotCount;
                }
                while (frame < 0) {
                    frame += Game.slotCount;
                }
            }

            if (Game.modeFlag == 1) {
                frame++;
            }
            carModel.texture.setPalette(frame);
            if (!GameFlags.fullSizeCarTextures) {
                carModel.texture.flags |= 4;
            }
        }

        // wheels
        if (trackInfo[trackIndex][1] > 0) {
            // The wheel model is built with carModel as its argument, and its texture is clamped
            // on both axes.
            int wheelId = trackInfo[trackIndex][1];
            wheelModel = new GameObject(carModel);
            if (GameObject.isMeshLoaded(wheelId)) {
                wheelModel.loadMeshData(wheelId, null);
            } else {
                wheelModel.loadMeshData(wheelId, Game.loadResource(wheelId, false));
            }
            wheelModel.texture.m_image2d.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);

            if (trackType == 1) {
                // Type 1 wheels take twice the slot table's third column, plus 1 when modeFlag is
                // 1.
                wheelModel.texture.setPalette(2 * Game.slotTable[Game.slotIndex][2] +
                        (Game.modeFlag == 1 ? 1 : 0));
            }
        }

        // hasSideCar is set by computeSegments, so without that call no side car loads here.
        if (hasSideCar) {
            shadowModel = new GameObject(carModel);
            if (GameObject.isMeshLoaded(182)) {
                shadowModel.loadMeshData(182, null);
            } else {
                shadowModel.loadMeshData(182, Game.loadResource(182, false));
            }

            // The alternate side car shares the first one's texture, so the palette set below
            // applies to both.
            shadowModelAlt = new GameObject();
            if (GameObject.isMeshLoaded(183)) {
                shadowModelAlt.load(183, null, shadowModel.texture);
            } else {
                shadowModelAlt.load(183, Game.loadResource(183, false), shadowModel.texture);
            }
            // match the side car colour to the car
            switch (trackIndex) {
                case 2:
                    // The side car colour is picked from the car's palette halved, through
                    // stepTableA or stepTableB depending on the car row.
                    shadowModel.texture.setPalette(stepTableA[carModel.texture.m_palette / 2]);
                    break;
                case 6:
                    shadowModel.texture.setPalette(stepTableB[carModel.texture.m_palette / 2]);
                    break;
                case 11:
                    if (trackType == 1) {
                        shadowModel.texture.setPalette(5);
                    } else {
                        shadowModel.texture.setPalette(0);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Row 7 has no side car but gets an extra model attached to the car in the same slot.
            if (trackIndex == 7) {
                shadowModel = new GameObject(carModel);
                if (GameObject.isMeshLoaded(185)) {
                    shadowModel.loadMeshData(185, null);
                } else {
                    shadowModel.loadMeshData(185, Game.loadResource(185, false));
                }
            } else {
                shadowModel = null;
            }
        }

        // The effect model drawn at each wheel point in renderWheels exists only for type 1 in
        // raceMode 3.
        if (trackType == 1 && Game.raceMode == 3) {
            effectModel = new GameObject();
            if (GameObject.isMeshLoaded(187)) {
                effectModel.loadMeshData(187, null);
            } else {
                effectModel.loadMeshData(187, Game.loadResource(187, false));
            }
        }
    }

    /**
     * Parses only the point data for the car's mesh, skipping it if the points are already
     * present. It does not build a GameObject.
     */
    public final void loadTrackModel() {
        int dataIndex = trackInfo[trackIndex][0];
        if (GameObject.pointX[dataIndex] == null) {
            GameObject.parsePoints(dataIndex, Game.loadResource(dataIndex, false));
        }
    }

    /**
     * Creates the actors and particle emitters each type draws. Most effects exist only for type
     * 1, and the side skid emitters exist only when GameFlags.skidSprites is set, which
     * renderEffects checks before using them.
     */
    public final void createEffects() {
        if (trackType == 2 || trackType == 1) {
            dustModel = new Actor(8, 0);
            dustModel.needsRecenter = false;
        }

        if (trackType == 3 && Game.modeFlag == 1) {
            sparkModel = new Actor(10, 1);
            sparkModel.part.setColor(0xCC000000);
        }
        if (trackType == 4) {
            exhaustModel = new Actor(11, 8);
            exhaustModel.part.setColor(0xCC000000);
        } else if (trackType == 1 && Game.raceMode == 3) {
            exhaustModel = new Actor(12, 0);
            exhaustModel.part.setColor(0xCC000000);
        }

        if (trackType == 1) {
            skidEmitter = new ParticleEmitter(1);
            skidEmitter.start(6);
            smokeEmitter = new ParticleEmitter(3);
            smokeEmitter.start(10);

            for (int side = 0; side < 2; side++) {
                rearTrailEmitters[side] = new ParticleEmitter(0);
                rearTrailEmitters[side].start(1);
                if (GameFlags.skidSprites) {
                    sideSkidEmitters[side] = new ParticleEmitter(2);
                }

                sideSparkEmitters[side] = new ParticleEmitter(4);
                sideSparkEmitters[side].start(6);
            }
        }
    }

    /**
     * Derives the body corner geometry for every type. For types other than 3 it also fills
     * lengthLookup, segmentEnds and maxSegmentStep. It also sets hasSideCar, so loadModels needs
     * it first.
     */
    public final void computeSegments() {
        hasSideCar = trackInfo[trackIndex][3] != 0;
        halfWidth = carWidth >> 1;
        halfLength = carLength >> 1;
        // The code's atan2 takes (x, y) and the result goes to cos for x, so corner 0 lies at
        // heading + cornerAngle, at cornerDistance from the centre.
        cornerAngle = FixedMath.atan2(halfLength, halfWidth);
        cornerDistance = FixedMath.isqrt(halfLength * halfLength + halfWidth * halfWidth);

        if (trackType == 3) {
            return;
        }

        // Allocated on each call. A second call therefore rebuilds the table from the current
        // segment data.
        lengthLookup = new int[1024];
        segmentEnds = new int[segmentCount];

        // total of all segment lengths
        totalLength = 0;
        for (int seg = 0; seg < segmentCount; seg++) {
            totalLength += segmentLengths[seg];
        }

        int lenStart = 0;

        // speed curve: each segment eases from its start speed to the next one
        for (int seg = 0; seg < segmentCount; seg++) {
            // lenStart is the running sum of the lengths of earlier segments.
            lenStart = (seg == 0) ? 0 : (lenStart + segmentLengths[seg - 1]);
            int segEnd = lenStart + segmentLengths[seg];

            int startH = segmentStarts[seg];
            // The last segment eases toward maxSpeed instead of toward a next start.
            int endH = (seg >= segmentCount - 1) ? maxSpeed : segmentStarts[seg + 1];

            // Table indices are proportional to time. With lengths 500 and 500 the segments fill
            // entries 0..511 and 512..1023, and the last end index is always exactly 1024.
            int startIdx = (lenStart * 1024) / totalLength;
            int endIdx = (segEnd * 1024) / totalLength;
            segmentEnds[seg] = endIdx;

            for (int idx = startIdx; idx < endIdx; idx++) {
                // Half-sine ease: at the segment start sin(-1024) gives step 0, halfway sin(0)
                // gives half the rise, and near the end it approaches the full rise. This assumes
                // sin's 4096 scale, which the >> 12 shifts elsewhere use.
                int step = (endH - startH) * (FixedMath.sin((idx - startIdx) * 2048 / (endIdx - startIdx) - 1024) + 4096)
                        / 8192;
                lengthLookup[idx] = startH + step;
                if (idx > 0 && lengthLookup[idx] - lengthLookup[idx - 1] > maxSegmentStep) {
                    maxSegmentStep = lengthLookup[idx] - lengthLookup[idx - 1];
                }
            }
        }
    }

    /**
     * Sets the lap state and calls placeOnTrack at segment 2. Type 2 in raceMode 1 is then
     * disabled, and its trackProgress is one full trackLength ahead of its segment.
     */
    public final void resetRace() {
        maxSegmentSeen = 2;
        trackProgress = 2;
        lapCounter = 0;

        placeOnTrack(2);

        if (trackType == 2 && Game.raceMode == 1) {
            alive = false;
            lapCounter = 1;
            trackProgress = trackSegment + lapCounter * RoadTrack.trackLength;
        }
    }

    /**
     * Full reset. It puts the car on lane aiLane (3 for type 1, 5 otherwise) at the segment,
     * aligns all headings to the road, and clears speed, tilt, boost, effect and flag state. It
     * then moves type 2 with placeNearPlayer and type 3 with placeAtLane, and disables type 4.
     */
    public final void placeOnTrack(int segment) {
        trackSegment = segment;
        if (trackType == 1) {
            aiLane = 3;
        } else {
            aiLane = 5;
        }

        posX = RoadTrack.blendedX(aiLane, trackSegment);
        posY = RoadTrack.blendedY(aiLane, trackSegment);
        posZ = RoadTrack.blendedZ(aiLane, trackSegment);

        // The car starts on the road, so the lane height becomes the ground height.
        groundY = posZ;

        // Corner heights are filled before the first physics frame. The off-road result from
        // checkCornerCollision is not used here.
        computeCornerPoints();
        checkCornerCollision();

        lastX = posX;
        lastY = posY;
        lastZ = posZ;
        targetHeading = RoadTrack.headings[trackSegment];
        smoothHeading = targetHeading;
        heading = targetHeading;
        visualHeading = heading;
        touching = false;
        steerSign = 0;

        steerCurrent2 = 0;
        steerCurrent = 0;
        steerSetpoint = targetHeading;
        lifeTimer = 350;
        alive = true;
        finished = false;

        facingBack = false;
        reverseGear = false;
        grounded = true;

        distanceAlong = 0;
        prevDistance = 0;
        // grounded is true and the speed is 0, so this is always -1.
        gear = computeSegmentIndex();
        previousGear = gear;
        cornering = false;
        cornerState = 0;
        drifting = false;

        flags = 0;
        prevFlags = 0;

        distanceLong = 0L;
        tilt = 0;
        prevTilt = 0;
        bounceA = 0;
        prevBounceA = 0;
        bounceB = 0;
        prevBounceB = 0;
        bodyRoll = 0;
        rollAngle = 0;
        yawOffset = 0;

        // Type 1 in raceMode 3 starts with full boost energy, and everything else with a quarter.
        if (trackType == 1 && Game.raceMode == 3) {
            throttleLevel = 1000000;
            throttleTarget = 1000000;
        } else {
            throttleLevel = 250000;
            throttleTarget = 250000;
        }
        boostTimer = 0;
        boosting = false;
        // The display values rescale energy from its range of 1,000,000 to Game.powerScale.
        throttleMax = Game.powerScale * throttleLevel / 1000000;
        throttleVisual = Game.powerScale * throttleTarget / 1000000;

        boostBonus = 0;
        boostIndex = -1;
        throttleTarget = throttleLevel;
        throttleStep = 0;
        throttleMax = -1;
        boostBlink = 0;

        airborne = false;
        bumpTimer = 0;
        effectCooldown = 0;
        sideSkidTimer = 0;
        frontTrailTimer = 0;
        rearTrailTimer = 0;
        dustTimer = 0;
        sideSkidRestart = true;
        frontTrailRestart = true;
        rearTrailRestart = true;
        wasSkidding = false;
        wasSliding = false;
        wasBraking = false;

        // Side skid emitters are restarted so no particles from before the reset remain.
        for (int side = 0; side < 2; side++) {
            if (sideSkidEmitters[side] != null) {
                sideSkidEmitters[side].start(6);
                sideSkidEmitters[side].paused = false;
            }
        }
        speedKmh = 0;
        prevFlags = 0;
        // -1 clears every bit. Type 1 then starts with the accelerate bit held.
        clearFlag(-1);
        if (trackType == 1) {
            addFlag(4);
        }
        // AI steering gets a fresh random dead band and timestamp.
        if (trackType == 2 || trackType == 4) {
            aiCurrentAngle = FixedMath.randomRange(66, 176);
            aiLastTime = Game.nowMs;
        }

        if (trackType == 1) {
            Game.startTimeAcc = 0L;
            rankAhead = Game.gridSlots;
        } else if (trackType == 2) {
            placeNearPlayer(Game.gridSlots - 1, true);
        } else if (trackType == 3) {
            placeAtLane(6, true);
        } else if (trackType == 4) {
            alive = false;
        }

        Game.visualClock = 0;

        contactRacer = null;
        contactItem = null;

        if (trackType == 1) {
            // Wheels use back-face culling while driving. onFinishLap turns culling off for the
            // wreck, and updateCrashRecovery turns it back on.
            wheelModel.setCulling(PolygonMode.CULL_BACK);
        }
    }

    // binary search of the speed curve
    private int findSegmentIndex(int dist) {
        // Speeds at or below 0 map to the first entry and speeds at or above maxSpeed to the last.
        // Anything in between is searched, and the table is expected not to decrease.
        if (dist <= 0)
            return 0;
        if (dist >= maxSpeed)
            return 1023;

        searchResult = -1;
        searchLo = 0;
        searchHi = 1023;
        while (true) {
            // The addition binds before the shift, so this is (searchLo + searchHi) / 2.
            searchMid = searchLo + searchHi >> 1;
            // Returns the index whose entry and the next entry bracket the speed. For example,
            // entries 4000 and 4100 at mid bracket 4050.
            if (lengthLookup[searchMid] <= dist && dist <= lengthLookup[searchMid + 1]) {
                searchResult = searchMid;
                return searchResult;
            }
            if (dist < lengthLookup[searchMid]) {
                searchHi = searchMid;
            } else {
                searchLo = searchMid;
            }
        }
    }

    /**
     * The only place where acceleration is resynced. It clamps to maxSpeed, finds the matching
     * table index, and zeroes distanceLong so later acceleration continues from that speed.
     * Negative speeds pass through and map to index 0.
     */
    public final int setDistance(int dist) {
        if (dist > maxSpeed)
            dist = maxSpeed;

        distanceLong = 0L;
        lookupIndex = findSegmentIndex(dist);

        distanceAlong = dist;
        return lookupIndex;
    }

    /**
     * Returns -1 when the car is reversing, stopped, or at speed 0. Otherwise it returns the
     * segment whose start-speed range holds the current speed, with 0 up to segmentStarts[1] and
     * the last segment from its start upward.
     */
    private int computeSegmentIndex() {
        if (reverseGear || grounded || distanceAlong == 0)
            return -1;
        if (distanceAlong <= segmentStarts[1])
            return 0;
        if (distanceAlong >= segmentStarts[segmentCount - 1])
            return segmentCount - 1;

        int found = -1;
        for (int seg = 1; seg < segmentCount - 1; seg++) {
            if (segmentStarts[seg] <= distanceAlong && segmentStarts[seg + 1] >= distanceAlong) {
                found = seg;
                break;
            }
        }
        return found;
    }

    /**
     * Gives a rev value from 2000 to 7000. In reverse it is proportional to reverse speed;
     * forward, it depends on how far the speed's table index has moved through the current gear.
     */
    public final int getEngineRevs() {
        if (grounded || gear == -1) {
            return 0;
        }
        if (reverseGear || distanceAlong < 0) {
            // At full reverse, -reverseLimit, this gives 7000.
            return 2000 + -distanceAlong * 5000 / reverseLimit;
        }

        // For a gear spanning table entries 300 to 700 at index 500, the result is 2000 + 200 *
        // 5000 / 400 = 4500.
        int startSeg = gear <= 0 ? 0 : segmentEnds[gear - 1];
        int span = segmentEnds[gear] - startSeg;
        return 2000 + (findSegmentIndex(distanceAlong) - startSeg) * 5000 / span;
    }

    public final void addFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * True only on the first call after the bit appears, because prevFlags trails flags by one
     * updateDriving call.
     */
    private boolean justSet(int flag) {
        return (flags & flag) != 0 && (prevFlags & flag) == 0;
    }

    private boolean justCleared(int flag) {
        return (flags & flag) == 0 && (prevFlags & flag) != 0;
    }

    /**
     * Adds energy, capped at 1,000,000, and sets the display climb rate to a sixteenth of the gap.
     */
    public final void addBoost(int amount) {
        throttleLevel += amount;
        if (throttleLevel > 1000000) {
            throttleLevel = 1000000;
        }
        throttleStep = throttleLevel - throttleTarget >> 4;
    }

    /**
     * Runs the active boost through a full-strength phase, then a linear fade, then stops.
     * boostBonus is the extra speed added in updatePhysics. It also moves the lagging display
     * energy and rescales both energy values for display.
     */
    private void updateBoostState() {
        int scaled;

        if (boosting) {
            if (boostTimer < boostDuration[boostIndex] + boostRecovery[boostIndex]) {
                if (boostTimer < boostDuration[boostIndex]) {
                    scaled = boostStrength[boostIndex];
                    // Over boostDuration the drains add up to roughly boostEnergy. Running out of
                    // energy ends the boost at once.
                    int drain = boostEnergy[boostIndex] * Game.frameTicks / boostDuration[boostIndex];
                    throttleLevel -= drain;

                    if (throttleLevel < 0) {
                        boosting = false;
                        boostTimer = 0;
                        boostIndex = -1;
                        boostBonus = 0;
                        throttleLevel = 0;
                    }
                    if (throttleLevel < throttleTarget) {
                        throttleTarget = throttleLevel;
                    }
                } else {
                    // The fade runs linearly from full strength to 0 over boostRecovery. Halfway
                    // through, strength 30 gives 15.
                    scaled = boostStrength[boostIndex]
                            - boostStrength[boostIndex] * (boostTimer - boostDuration[boostIndex])
                            / boostRecovery[boostIndex];
                }
                // The bonus is a percentage of current speed: strength 30 at speed 10000 adds
                // 3000.
                boostBonus = distanceAlong * scaled / 100;
            } else {
                boosting = false;
                boostTimer = 0;
                boostIndex = -1;
                boostBonus = 0;
            }
            boostTimer += Game.frameTicks;
        } else {
            boostTimer = 0;
            boostIndex = -1;
            boostBonus = 0;
        }

        // The display climbs by a fixed step set when the climb began, a sixteenth of the gap at
        // that time, until it reaches the level.
        if (throttleLevel > throttleTarget) {
            if (throttleStep <= 0) {
                throttleStep = throttleLevel - throttleTarget >> 4;
            }
            throttleTarget += throttleStep;
        }
        // When energy is at or below the display value, the display snaps down and the step
        // resets.
        if (throttleLevel <= throttleTarget) {
            throttleTarget = throttleLevel;
            throttleStep = 0;
        }

        throttleMax = Game.powerScale * throttleLevel / 1000000;
        throttleVisual = Game.powerScale * throttleTarget / 1000000;
    }

    /**
     * Compares the road heading with the travel direction. More than a quarter turn either way
     * counts as facing back.
     */
    private void updateFacingBack() {
        int angleDelta = FixedMath.angleDistance(targetHeading, bodyHeading);
        facingBack = (angleDelta < 0 ? -angleDelta : angleDelta) > 1024;
    }

    /**
     * Aims at the point lateralPos across the road, three segments ahead (behind when facingBack),
     * and eases smoothHeading halfway toward that bearing.
     */
    private void updateSteerTarget() {
        int leftX = RoadTrack.leftEdgeX(trackSegment + (facingBack ? -1 : 1) * 3);
        int rightX = RoadTrack.rightEdgeX(trackSegment + (facingBack ? -1 : 1) * 3);
        int leftY = RoadTrack.leftEdgeY(trackSegment + (facingBack ? -1 : 1) * 3);
        int rightY = RoadTrack.rightEdgeY(trackSegment + (facingBack ? -1 : 1) * 3);

        // Linear interpolation between the left and right edge points. lateralPos 0 is the left
        // edge and laneScaleA the right.
        targetHeading = FixedMath.wrapAngle(FixedMath.atan2(leftX + (rightX - leftX) * lateralPos / RoadTrack.laneScaleA - posX,
                leftY + (rightY - leftY) * lateralPos / RoadTrack.laneScaleA - posY));
        smoothHeading = FixedMath.easeAngle(targetHeading, smoothHeading, 50);
    }

    /**
     * Runs the automatic steering that takes over in sections RoadTrack marks with
     * sectionDriftZone 1. State 1 eases into a steerDir * 440 offset over steerTimeA, state 2
     * holds while updateDriving moves lateralPos, and state 3 eases back over steerTimeB once the
     * car leaves the zone. Side-car racers return before any of it.
     */
    public final void updateSteering() {
        RoadTrack.updatePosition(trackSegment);
        sectionPrev = sectionNow;
        sectionNow = RoadTrack.currentSection;

        updateFacingBack();

        if (hasSideCar) {
            return;
        }

        // steerDir is refreshed on every section change while not auto-steering. While
        // auto-steering it changes only on entering another drift-zone section.
        if ((!drifting && sectionPrev != sectionNow) ||
                (drifting && sectionPrev != sectionNow && RoadTrack.sectionDriftZone[sectionNow] == 1)) {
            steerDir = RoadTrack.sectionSteerDir[sectionNow];
            if (facingBack) {
                steerDir *= -1;
            }
        }

        // Counts consecutive drift-zone sections and resets to 0 when a normal section is entered.
        if (sectionPrev != sectionNow) {
            driftCounter = RoadTrack.sectionDriftZone[sectionNow] == 1 ? driftCounter + 1 : 0;
        }

        // Only the first drift-zone section of a run can start auto-steer. Steering must match
        // steerDir, and flag 16 must be held.
        boolean shouldSteer = driftCounter == 1;
        boolean inputCorrect = ((hasFlag(1) && steerDir == 1) ||
                (hasFlag(2) && steerDir == -1)) && hasFlag(16);
        boolean afterMinDistance = distanceAlong > autoSteerMin;

        // The hint is raised for type 1 whenever auto-steer could start, whether or not the input
        // is given.
        Game.steerHint = trackType == 1 && !drifting && shouldSteer && afterMinDistance && !facingBack;

        // Starting auto-steer cancels a boost and any cornering, so these states never overlap at
        // entry.
        if (!drifting && shouldSteer && inputCorrect && afterMinDistance && !facingBack) {
            if (boosting) {
                boosting = false;
                boostTimer = 0;
                boostIndex = -1;
                boostBonus = 0;
            }
            if (cornering) {
                cornering = false;
                cornerState = 0;
                steerAccum = 0;
            }

            Game.playCueTimed(331, 30);

            // automatic steering along the marked section
            drifting = true;
            steerTimer = 0;
            steerState = 1;
            driftScaleA = 1024;
            driftScaleB = 1024;
            driftSpeed = RoadTrack.sectionDriftSpeed[sectionNow];

            // Snaps trackSegment and bodyHeading to the nearest crossing, whose index is twice the
            // segment.
            int crossing = RoadTrack.findNearestCrossing(posX, posY);
            if (crossing >= 0) {
                int half = crossing / 2;
                trackSegment = half;
                bodyHeading = RoadTrack.headings[half];
            }

            lateralPos = RoadTrack.lateralOffset(crossing, posX, posY);
            lateralCounter = 0;
            updateSteerTarget();
            // The ease starts from the current offset between heading and the smoothed road
            // bearing.
            steerStartAngle = FixedMath.subtractAngle(heading, smoothHeading);
        }

        // Leaving the drift zone starts the ease-out from the current offset, once only.
        if (drifting && RoadTrack.sectionDriftZone[RoadTrack.currentSection] == 0 && steerState != 3) {
            steerState = 3;
            steerTimer = 0;
            steerStartAngle = FixedMath.subtractAngle(heading, smoothHeading);
        }

        if (drifting) {
            updateSteerTarget();
            switch (steerState) {
                case 1:
                    int steerAngle;
                    // Past steerTimeA the offset is held at 440 in steerDir and state 2 begins.
                    if (steerTimer >= steerTimeA) {
                        steerAngle = steerDir * 440;
                        steerState = 2;
                    } else {
                        steerAngle = FixedMath.easeAngle(steerStartAngle, steerDir * 440, steerTimer * 100 / steerTimeA);
                    }
                    heading = smoothHeading + steerAngle;
                    break;
                case 2:
                    // Dropping below autoSteerMin ends auto-steer at once, and the car keeps
                    // travelling the way it faces.
                    if (distanceAlong < autoSteerMin) {
                        drifting = false;
                        steerTimer = 0;
                        targetHeading = heading;
                        steerCurrent2 = 0;
                        steerCurrent = 0;
                        return;
                    }
                    // A wall hit during auto-steer sets the counter to 150. Here it pulls
                    // lateralPos toward the centre by 150, 75, 37 and then 18, stopping once it is
                    // 10 or less.
                    if (lateralCounter > 10) {
                        lateralPos = (lateralPos > RoadTrack.laneScaleA >> 1) ? lateralPos - lateralCounter
                                : lateralPos + lateralCounter;
                        lateralCounter >>= 1;
                        return;
                    }
                    lateralCounter = 0;
                    return;
                case 3:
                    int steerAngleB;
                    if (steerTimer >= steerTimeB) {
                        steerAngleB = 0;
                        drifting = false;
                    } else {
                        steerAngleB = FixedMath.easeAngle(steerStartAngle, 0, steerTimer * 100 / steerTimeB);
                    }
                    heading = smoothHeading + steerAngleB;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Per-frame control step. AI types set their flags first, and type 3 returns right after.
     * Flags then become heading changes and speed. It is skipped when the racer is dead, wrecked
     * or finished, and prevFlags is updated only at the very end.
     */
    public final void updateDriving() {
        if (!alive) {
            return;
        }
        if (trackType == 2) {
            updateAi();
        } else if (trackType == 4) {
            updateAiChase();
        } else if (trackType == 3) {
            updateAiSimple();
            return;
        }

        if (lifeTimer <= 0 || finished) {
            return;
        }

        // Forced steering lasts collisionCooldown frames. When the cooldown expires the turn rates
        // reset so the forced turn stops.
        if (collisionCooldown > 0) {
            // steer away from the side that was hit
            if (contactSide == 4) {
                clearFlag(2);
                addFlag(1);
            }
            if (contactSide == 2) {
                clearFlag(1);
                addFlag(2);
            }

            collisionCooldown--;
            if (collisionCooldown <= 0) {
                steerCurrent = 0;
                steerCurrent2 = 0;
            }
        }

        // previousGear lets updatePhysics detect an upshift. curSeg clamps -1 to 0 so the segment
        // tables can be indexed while stopped.
        previousGear = gear;
        gear = computeSegmentIndex();
        int curSeg = gear > 0 ? gear : 0;
        prevDistance = distanceAlong;

        if (drifting && !hasSideCar) {
            if (steerState == 2) {
                boolean noSteer = !hasFlag(1) && !hasFlag(2);
                boolean steerPressed = (hasFlag(1) && steerDir == 1) ||
                        (hasFlag(2) && steerDir == -1);

                // No input relaxes driftScaleB toward 0 at driftSpeed, steering along steerDir
                // lowers it at steerDecel, and steering against it raises it at steerAccel up to
                // 2048.
                if (noSteer) {
                    driftScaleB -= driftSpeed * Game.frameTicks >> 10;
                    if (driftScaleB < 0) {
                        driftScaleB = 0;
                    }
                } else if (steerPressed) {
                    driftScaleB -= steerDecel * Game.frameTicks >> 10;
                    if (driftScaleB < 0) {
                        driftScaleB = 0;
                    }
                } else {
                    driftScaleB += steerAccel * Game.frameTicks >> 10;
                    if (driftScaleB > 2048) {
                        driftScaleB = 2048;
                    }
                }
                // scaleDelta lies between -1024 and 1024 because driftScaleA stays 1024 during
                // state 2.
                int scaleDelta = driftScaleB - driftScaleA;

                // Moves across the road by a fifth of the delta per 66 ticks, scaled for other
                // frame lengths, and is kept 100 inside each edge.
                lateralPos += (facingBack ? -1 : 1) *
                        (Game.frameTicks == 66 ? steerDir * (scaleDelta / 5)
                                : steerDir * (scaleDelta / 5) * Game.frameTicks / 66);
                if (lateralPos < 100)
                    lateralPos = 100;
                if (lateralPos > RoadTrack.laneScaleA - 100)
                    lateralPos = RoadTrack.laneScaleA - 100;

                // Sets the turn depth. With delta -200 the clamped value is -300 and the target
                // offset is 440 + 161 = 601 in steerDir, so the offset grows as driftScaleB falls.
                int clampedDelta = scaleDelta < -512 ? -512 : (scaleDelta > 512 ? 512 : 3 * scaleDelta / 2);
                heading = FixedMath.easeAngle(smoothHeading + steerDir * 440 - steerDir * clampedDelta * 275
                        / 512, heading, 50);
            }

            visualHeading = FixedMath.easeAngle(heading, visualHeading, 50);
        } else {
            // Normal steering. targetHeading (travel) and heading (body) both turn, and they
            // separate only while cornering.
            steerStep = 0;

            if (hasFlag(1) || hasFlag(2)) {
                steerSign = hasFlag(1) ? 1 : -1;

                // A fresh press restarts the accumulated turn, so cornering needs continuous
                // steering to build up.
                if (justSet(1) || justSet(2)) {
                    steerAccum = 0;
                    cornerState = 0;
                }

                steerAccum += steerCurrent2;

                // Enough accumulated turn starts cornering, and more moves it to state 1, which
                // also cancels a boost.
                if (steerAccum >= segmentBrakeZones[0][curSeg] && !cornering && !reverseGear) {
                    cornering = true;
                    cornerState = 0;
                } else if (cornering && steerAccum >= segmentBrakeZones[1][curSeg] && cornerState == 0) {
                    cornerState = 1;
                    if (boosting) {
                        boosting = false;
                        boostTimer = 0;
                        boostIndex = -1;
                        boostBonus = 0;
                    }
                }

                // Not cornering: the segment's turn rate is scaled by frame length. AI types ease
                // toward it at 40%, and type 1 takes it directly.
                if (!cornering) {
                    steerStep = segmentSpeeds[curSeg] * Game.frameTicks >> 10;
                    if (trackType != 1) {
                        steerCurrent2 = FixedMath.easeAngle(steerCurrent2, steerStep, 40);
                        steerCurrent = steerCurrent2;
                    } else {
                        steerCurrent2 = steerStep;
                        steerCurrent = steerCurrent2;
                    }
                } else {
                    // Cornering: travel turns at the rate for the current state, and the body
                    // follows at segmentRecover/256 of it.
                    steerStep = segmentBrakeZonesAlt[cornerState][curSeg] * Game.frameTicks >> 10;
                    steerCurrent2 = FixedMath.easeAngle(steerCurrent2, steerStep, trackType != 1 ? 20 : 70);
                    steerCurrent = FixedMath.easeAngle(steerCurrent, segmentRecover[curSeg] * steerCurrent2 >> 8,
                            trackType != 1 ? 20 : 70);

                    // Steering against the slide cuts the travel turn to a quarter.
                    int crossAngle = FixedMath.subtractAngle(heading, targetHeading);
                    if (crossAngle > 0 && hasFlag(2) || crossAngle < 0 && hasFlag(1)) {
                        steerCurrent2 >>= 2;
                    }
                }
                // A stopped car does not turn.
                if (distanceAlong != 0) {
                    targetHeading = FixedMath.addAngle(targetHeading, steerSign * steerCurrent2);
                    heading = FixedMath.addAngle(heading, steerSign * steerCurrent);

                    // The body may lead travel by at most segmentGrip while cornering.
                    if (cornering) {
                        int turnAngle = FixedMath.subtractAngle(heading, targetHeading);
                        if ((turnAngle < 0 ? -turnAngle : turnAngle) > segmentGrip[curSeg]) {
                            heading = FixedMath.addAngle(targetHeading, steerSign * segmentGrip[curSeg]);
                        }
                    }
                }
            }

            // At zero speed the turn rates clear and travel aligns to the body, so the car pulls
            // away the way it faces.
            if (distanceAlong == 0) {
                steerCurrent2 = 0;
                steerCurrent = 0;
                targetHeading = heading;
            }
        }

        if (!drifting) {
            if (cornering) {
                if (!hasFlag(1) && !hasFlag(2)) {
                    // After steering is released while cornering, the body eases toward travel.
                    // The pace drops as the gap grows: a gap of 110 gives 15%, and 220 or more
                    // gives 5%.
                    int diffA = FixedMath.subtractAngle(heading, targetHeading) / 11;
                    int diffB = diffA < 0 ? -diffA : diffA;
                    if (diffB > 20) {
                        diffB = 20;
                    }

                    heading = FixedMath.easeAngle(heading, targetHeading, 5 + (20 - diffB));
                    // Cornering ends once the two headings are within 5 of each other.
                    int diffC = FixedMath.angleDistance(targetHeading, heading);
                    if ((diffC < 0 ? -diffC : diffC) < 5) {
                        cornering = false;
                        cornerState = 0;
                        heading = targetHeading;
                    }
                    targetHeading = FixedMath.easeAngle(targetHeading, heading, 15);
                }
            } else {
                heading = FixedMath.easeAngle(heading, targetHeading, 13);
            }
            visualHeading = heading;
        }

        // smoothHeading follows travel in every mode.
        smoothHeading = FixedMath.easeAngle(targetHeading, smoothHeading, 50);

        // Braking cancels a boost and lowers speed by brakeRate. At zero the car stops and
        // accelerate is released.
        if (hasFlag(8)) {
            if (boosting) {
                boosting = false;
                boostTimer = 0;
                boostIndex = -1;
                boostBonus = 0;
            }

            if (distanceAlong > 0) {
                distanceAlong -= brakeRate * Game.frameTicks >> 10;
            }
            if (distanceAlong <= 0) {
                grounded = true;
                distanceAlong = 0;
                clearFlag(4);
            }
        } else if (justCleared(8)) {
            setDistance(distanceAlong);
        } else {
            boolean canAccel = true;
            // Type 1 near a road edge cannot accelerate above 7/32 of maxSpeed. For maxSpeed 32000
            // the limit is 7000.
            if (trackType == 1 && (nearLeftEdge || nearRightEdge) && distanceAlong > maxSpeed * 7 >> 5) {
                canAccel = false;
            }

            if (hasFlag(4) && canAccel) {
                // The first frame of accelerate only resyncs the table, so acceleration continues
                // from the current speed.
                if (justSet(4)) {
                    grounded = false;
                    setDistance(distanceAlong);
                } else {
                    // Cornering above half of segmentStarts[1] loses speed by
                    // segmentCurveFactors/1024 each frame and resyncs the table.
                    if (cornering && distanceAlong > segmentStarts[1] >> 1) {
                        setDistance(distanceAlong * segmentCurveFactors[curSeg] >> 10);
                        prevDistance = distanceAlong;
                    }

                    // Walks the speed table by elapsed time. With lookupIndex 100, totalLength
                    // 2048 and 66 ticks elapsed, the offset is 33 and the speed becomes entry 133.
                    // Past the table's end the speed is left unchanged.
                    if (distanceAlong < maxSpeed) {
                        distanceLong += Game.frameTicks;
                        lookupTemp = (int) (distanceLong << 10) / totalLength;

                        if (lookupTemp + lookupIndex < 1024) {
                            distanceAlong = lengthLookup[lookupTemp + lookupIndex];
                        }
                    } else {
                        distanceAlong = maxSpeed;
                    }
                }
            }
        }

        // Reverse lowers speed by decelRate down to -reverseLimit. Releasing it sets bit 128.
        if (hasFlag(64)) {
            distanceAlong -= decelRate * Game.frameTicks >> 10;
            if (distanceAlong < -reverseLimit) {
                distanceAlong = -reverseLimit;
            }
        } else if (justCleared(64)) {
            addFlag(128);
        }

        // Bit 128 brings the speed back up to 0 at brakeRate, then stops the car and clears
        // itself.
        if (hasFlag(128)) {
            distanceAlong += brakeRate * Game.frameTicks >> 10;
            if (distanceAlong >= 0) {
                distanceAlong = 0;
                grounded = true;
                reverseGear = false;
                clearFlag(128);
            }
        }

        // A boost needs bit 32, a next stage (so at most index 1), and enough energy for that
        // stage. It is refused only while auto-steering and cornering past state 0.
        if (hasFlag(32) && (!drifting || !cornering || cornering && cornerState == 0)
                && boostIndex + 1 < 2
                && throttleLevel >= boostEnergy[boostIndex + 1]) {
            boostIndex++;
            boosting = true;
            boostTimer = 0;
            boostBonus = 0;
            boostBlink = 20;
        }

        updateBoostState();
        prevFlags = flags;
    }

    /**
     * Runs once, when updatePhysics first sees lifeTimer at 0 or below. It starts a 20-frame
     * wreck, plays the cues and messages for this type and the racer it hit, and sets the slide
     * speed and direction that updateCrashRecovery uses.
     */
    private void onFinishLap() {
        finishDelay = 20;
        if (trackType == 1) {
            Game.endDelay = 22;
            wheelModel.setCulling(PolygonMode.CULL_NONE);
            if (Game.racerC.alive && !Game.racerC.finished) {
                Game.fadeTime = 0;
                Game.fadeDuration = 60;
                Game.playCue(25);
            }
        } else {
            // Any wreck by a racer other than type 1 restores Game.player's lifeTimer to 350.
            Game.player.lifeTimer = 350;
            if (trackType == 2 && contactRacer == Game.player) {
                Game.endDelay = 22;
                if (Game.hudCounter > 0 || Game.hudVisible) {
                    Game.resetHud();
                }
                Game.playCue(5);
                if (hasSideCar) {
                    crashHeading = contactRacer.targetHeading;
                }
            } else if (trackType == 4) {
                Game.playCue(6);
            } else if (trackType == 3) {
                Game.playCue(7);
            }
        }

        // Initial upward speed of the wreck: 30 for type 3, 100 for a type 2 side car, and 60
        // otherwise.
        bumpVelocity = trackType == 3 ? 30 : ((hasSideCar && trackType == 2) ? 100 : 60);

        if (Game.raceMode == 3 && trackType == 2 && contactRacer == Game.player) {
            if (rankAhead != 0 && Game.player.rankAhead != 0) {
                Game.messageId = 347;
                Game.messageTime = Game.endDelay + 30;
            } else {
                Game.messageId = 348;
                Game.messageTime = Game.endDelay + 30;
            }
        } else if (trackType != 1 && trackType != 3 && contactRacer == Game.player) {
            Game.messageId = 344;
            Game.messageTime = 70;
        }

        // A head-on wreck slides along the body heading. Otherwise the slide bends halfway toward
        // crashHeading. Either way it starts at the player's speed.
        if (contactSide == 1 && (trackType != 1 || !onWall)) {
            distanceAlong = Game.player.distanceAlong;
            targetHeading = heading;
        } else {
            distanceAlong = Game.player.distanceAlong;
            targetHeading = FixedMath.easeAngle(crashHeading, heading, 50);
        }

        // When type 1 wrecks against a type 3, that racer is marked finished too.
        if (contactRacer != null && contactRacer.trackType == 3 && trackType == 1) {
            contactRacer.finished = true;
        }
    }

    /**
     * Animates a wreck until finishDelay runs out: it slides along targetHeading, spins with
     * speed, rises and falls with bumpVelocity, and lifts a type 1 contact racer. Afterward it
     * restores wheel culling for type 1, sets Game.finishState for type 2, and turns alive off.
     */
    private void updateCrashRecovery() {
        if (!finished) {
            return;
        }

        finishDelay--;
        if (finishDelay <= 0) {
            if (trackType == 1) {
                wheelModel.setCulling(PolygonMode.CULL_BACK);
            } else if (trackType == 2) {
                Game.finishState = Game.raceEndState;
            }
            alive = false;
            return;
        }

        // Head-on wrecks slide at a sixteenth of the normal step.
        int moveStep = distanceAlong * Game.frameTicks >> 13;
        if (contactSide == 1) {
            moveStep >>= 4;
        }

        int cosH = FixedMath.cos(targetHeading);
        int sinH = FixedMath.sin(targetHeading);
        posX += moveStep * cosH >> 12;
        posY += moveStep * sinH >> 12;

        // The ground height updates only where the point is on the road. Off the road,
        // heightAtPoint returns -999999 and the last height is kept.
        int groundHit = RoadTrack.heightAtPoint(posX, posY);
        if (groundHit != -999999) {
            groundY = groundHit;
        }

        // Spin rates grow with speed. Type 3 turns slower, and the roll direction follows the side
        // of contact.
        if (distanceAlong > 0) {
            if (trackType == 3) {
                steerSetpoint += Game.frameTicks == 66 ? distanceAlong >> 9
                        : (distanceAlong >> 9) * Game.frameTicks / 66;
                rollAngle += Game.frameTicks == 66 ? distanceAlong >> 10
                        : (distanceAlong >> 10) * Game.frameTicks / 66;
                bodyRoll -= Game.frameTicks == 66 ? distanceAlong >> 10
                        : (distanceAlong >> 10) * Game.frameTicks / 66;
            } else {
                steerSetpoint += Game.frameTicks == 66 ? distanceAlong >> 8
                        : (distanceAlong >> 8) * Game.frameTicks / 66;
                int rollStep = Game.frameTicks == 66 ? distanceAlong >> 7
                        : (distanceAlong >> 7) * Game.frameTicks / 66;
                rollAngle += contactSide == 2 ? rollStep : -rollStep;
                int pitchStep;
                if (contactSide == 1) {
                    pitchStep = Game.frameTicks == 66 ? distanceAlong >> 7
                            : (distanceAlong >> 7) * Game.frameTicks / 66;
                } else {
                    pitchStep = Game.frameTicks == 66 ? distanceAlong >> 10
                            : (distanceAlong >> 10) * Game.frameTicks / 66;
                }
                bodyRoll -= pitchStep;
            }
        }

        // Head-on wrecks tumble in place, and the lift keeps the rotated half-height and
        // half-width above the ground.
        if (contactSide == 1) {
            int pitchLift = (GameObject.sizeZ[carModel.type] >> 1) * FixedMath.sin(bodyRoll) >> 12;
            posZ = groundY + (pitchLift < 0 ? -pitchLift : pitchLift);
            int rollLift = (GameObject.sizeX[carModel.type] >> 1) * FixedMath.sin(rollAngle) >> 12;
            posZ += rollLift < 0 ? -rollLift : rollLift;
        } else {
            // Other wrecks fly with bumpVelocity. Touching the ground stops the slide by zeroing
            // speed.
            posZ += Game.frameTicks == 66 ? bumpVelocity : bumpVelocity * Game.frameTicks / 66;

            int lift = (GameObject.sizeZ[carModel.type] >> 1) * FixedMath.sin(bodyRoll) >> 12;
            lift = lift < 0 ? -lift : lift;
            if (posZ - lift < groundY) {
                posZ = groundY + lift;
                distanceAlong = 0;
            }
        }

        // The racer that was hit gets an eighth of the upward push and tips. Landing resets its
        // posZ to the ground and its tilt.
        if (contactRacer != null && trackType == 1) {
            contactRacer.posZ += Game.frameTicks == 66 ? bumpVelocity >> 3
                    : (bumpVelocity >> 3) * Game.frameTicks / 66;
            contactRacer.bodyRoll -= Game.frameTicks == 66 ? bumpVelocity - 40
                    : (bumpVelocity - 40) * Game.frameTicks / 66;

            if (contactRacer.posZ < contactRacer.groundY) {
                contactRacer.posZ = contactRacer.groundY;
                contactRacer.bodyRoll = contactRacer.tilt;
            }
        }

        // Gravity and drag: bumpVelocity loses frameTicks/16 and speed loses 4 per tick each
        // frame, so the slide decays.
        bumpVelocity -= Game.frameTicks >> 4;
        distanceAlong -= Game.frameTicks * 4;
    }

    /**
     * Corners 0 and 1 sit at heading ± cornerAngle. Corners 2 and 3 are 1 and 0 reflected through
     * the centre, so each is diagonal to its source.
     */
    private void computeCornerPoints() {
        corneredXs[0] = posX + (FixedMath.cos(heading + cornerAngle) * cornerDistance >> 12);
        corneredYs[0] = posY + (FixedMath.sin(heading + cornerAngle) * cornerDistance >> 12);
        corneredXs[1] = posX + (FixedMath.cos(heading - cornerAngle) * cornerDistance >> 12);
        corneredYs[1] = posY + (FixedMath.sin(heading - cornerAngle) * cornerDistance >> 12);
        corneredXs[2] = posX - (corneredXs[1] - posX);
        corneredYs[2] = posY - (corneredYs[1] - posY);
        corneredXs[3] = posX - (corneredXs[0] - posX);
        corneredYs[3] = posY - (corneredYs[0] - posY);
    }

    // true when a corner is off the road
    private boolean checkCornerCollision() {
        boolean hit = false;
        for (int i = 0; i < 4; i++) {
            // -999999 is the off-road result of heightAtPoint. The loop stops at the first such
            // corner, so later corners keep older heights.
            corneredZs[i] = RoadTrack.heightAtPoint(corneredXs[i], corneredYs[i]);
            if (corneredZs[i] == -999999) {
                hit = true;
                break;
            }
        }
        return hit;
    }

    /**
     * Main motion step. It records the previous position, runs the wreck path, applies knockback
     * and forward movement, snaps to the nearest crossing, resolves walls, derives height, tilt
     * and lean, checks contacts with other racers and items, counts laps, and fires the upshift
     * cues.
     */
    public final void updatePhysics() {
        if (!alive) {
            return;
        }

        nearLeftEdge = false;
        nearRightEdge = false;
        RoadTrack.updatePosition(trackSegment);
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
        // A first non-positive lifeTimer starts the wreck via onFinishLap. Later frames only run
        // updateCrashRecovery.
        if (lifeTimer <= 0) {
            if (!finished) {
                finished = true;
                onFinishLap();
                return;
            }
            updateCrashRecovery();
            return;
        }

        // touching stays true while knockback lasts and clears once it reaches 0.
        if (knockbackSpeed > 0) {
            int moveStep = knockbackSpeed * Game.frameTicks >> 13;
            int cosR = FixedMath.cos(crashHeading);
            int sinR = FixedMath.sin(crashHeading);

            posX += moveStep * cosR >> 12;
            posY += moveStep * sinR >> 12;
            knockbackSpeed = knockbackSpeed * 15 >> 5;
        } else {
            touching = false;
        }

        // Boost bonus adds to the distance moved but not to distanceAlong itself.
        stepDist = (distanceAlong + boostBonus) * Game.frameTicks >> 13;
        travelled += stepDist;
        if (drifting) {
            steerTimer += stepDist;
        }

        // The car moves along targetHeading (travel), not heading.
        int cosN = FixedMath.cos(targetHeading);
        int sinN = FixedMath.sin(targetHeading);
        posX += stepDist * cosN >> 12;
        posY += stepDist * sinN >> 12;

        if (trackType == 3 && finished) {
            return;
        }

        // A non-negative crossing index is twice the segment number.
        int crossing = RoadTrack.findNearestCrossing(posX, posY);

        if (crossing >= 0) {
            if (trackType == 1) {
                aiTargetDistance = RoadTrack.lateralOffset(crossing, posX, posY);
                // Near-edge flags swap when facing back, so left and right follow the direction of
                // travel.
                if (aiTargetDistance < RoadTrack.laneScaleB + halfWidth) {
                    if (facingBack) {
                        nearRightEdge = true;
                    } else {
                        nearLeftEdge = true;
                    }
                } else if (aiTargetDistance > RoadTrack.laneScaleA - RoadTrack.laneScaleB - halfWidth) {
                    if (!facingBack) {
                        nearRightEdge = true;
                    } else {
                        nearLeftEdge = true;
                    }
                } else {
                    nearRightEdge = false;
                    nearLeftEdge = false;
                }
            }
            int newSeg = crossing >> 1;
            trackSegment = newSeg;
            bodyHeading = RoadTrack.headings[newSeg];
        }

        // Near an edge, above 7/32 of maxSpeed, the speed drops by 56 per frame.
        if (nearLeftEdge || nearRightEdge) {
            int limit = maxSpeed * 7 >> 5;
            if (distanceAlong > limit) {
                setDistance(distanceAlong - 56);
            }
        }

        updateFacingBack();
        computeCornerPoints();
        // Must come before the tilt below, because it fills off-road corner heights and may move
        // the car.
        updateCollisions();

        prevTilt = tilt;
        // Pitch comes from the height difference between front corner 0 and its rear diagonal,
        // corner 2, over the body length.
        tilt = FixedMath.atan2(carLength, corneredZs[0] - corneredZs[2]);
        int tiltDelta = FixedMath.angleDistance(tilt, prevTilt);
        tilt = FixedMath.easeAngle(prevTilt, tilt, 50);
        // The additions bind before the shift, so this is the mean of the four corner heights.
        groundY = corneredZs[0] + corneredZs[2] + corneredZs[1] + corneredZs[3] >> 2;

        if (!airborne) {
            posZ = groundY;
            // A sudden tilt change of more than 55 in one frame launches the car, with the rise
            // since prevZ as its upward speed.
            if (tiltDelta < -55) {
                airborne = true;
                bumpVelocity = posZ - prevZ;
                if (bumpVelocity < 0) {
                    bumpVelocity = 0;
                }
            }

            if (crashSoundPlayed && trackType == 1) {
                Game.playCue(17);
            }
            crashSoundPlayed = false;
        } else {
            // Gravity takes frameTicks/8 per frame. A launch at 24 rises 24, 16, 8, 0 and then
            // falls, landing once it is below the ground while moving down.
            bumpVelocity -= Game.frameTicks >> 3;
            posZ += Game.frameTicks == 66 ? bumpVelocity : bumpVelocity * Game.frameTicks / 66;
            if (posZ <= groundY && bumpVelocity < 0) {
                bumpTimer = 10;
                bumpVelocity = 0;
                posZ = groundY;
                airborne = false;
            }

            // Being more than 50 above the ground plays a cue and arms the landing cue for type 1.
            if (airborne && posZ - groundY > 50 && trackType == 1) {
                Game.playCueTimed(330, 25);
                if (!crashSoundPlayed) {
                    crashSoundPlayed = true;
                }
            }
        }
        if (posZ <= groundY) {
            posZ = groundY;
        }

        bumpTimer--;
        if (bumpTimer < 0) {
            bumpTimer = 0;
        }

        // nose lifts while accelerating
        if (hasFlag(4) && !hasFlag(8) && !cornering && !airborne && !drifting) {
            if (distanceAlong > prevDistance) {
                prevBounceA = bounceA;
                // The lift is proportional to this frame's speed gain. A gain equal to
                // maxSegmentStep gives tiltRateA, and that is also the cap.
                bounceA = FixedMath.wrapAngle(tiltRateA * (distanceAlong - prevDistance) / maxSegmentStep);
                bounceA = FixedMath.easeAngle(bounceA, prevBounceA, 50);

                if (bounceA > tiltRateA) {
                    bounceA = tiltRateA;
                }
            }
        } else {
            if (bounceA > 3) {
                prevBounceA = 0;
                bounceA = FixedMath.easeAngle(bounceA, 0, 50);
            } else {
                prevBounceA = 0;
                bounceA = 0;
            }
        }

        // nose dips while braking
        if (hasFlag(8) && !airborne) {
            if (distanceAlong < prevDistance) {
                prevBounceB = bounceB;
                // The dip is the braking counterpart, so a speed loss gives a negative value no
                // lower than -tiltRateB.
                bounceB = FixedMath.wrapAngle(tiltRateB * (distanceAlong - prevDistance) / maxSegmentStep);
                bounceB = FixedMath.easeAngle(bounceB, prevBounceB, 50);

                if ((bounceB < 0 ? -bounceB : bounceB) > tiltRateB) {
                    bounceB = -tiltRateB;
                }
            }
        } else {
            if ((bounceB < 0 ? -bounceB : bounceB) > 3) {
                prevBounceB = 0;
                bounceB = FixedMath.easeAngle(bounceB, 0, 50);
            } else {
                prevBounceB = 0;
                bounceB = 0;
            }
        }
        // On the ground the pitch is terrain tilt plus lift and dip. In the air it decays by 13/16
        // per 66 ticks, so 160 becomes 130.
        if (!airborne) {
            bodyRoll = tilt + bounceA + bounceB;
        } else {
            bodyRoll = bodyRoll * (Game.frameTicks == 66 ? 13 : 13 * Game.frameTicks / 66) >> 4;
        }

        if (trackType == 3) {
            return;
        }

        lastX = posX;
        lastY = posY;
        lastZ = posZ;
        steerSetpoint = heading;

        // Lean is proportional to the actual turn over the nominal turn: a full-rate turn gives
        // ±tiltRateC. When steerStep is 0 the lean target is 0.
        int yawStep = steerStep == 0 ? 0 : steerSign * steerCurrent2 * tiltRateC / steerStep;
        if (hasSideCar) {
            yawOffset = onWall ? 0 : FixedMath.easeAngle(yawStep, yawOffset, 90);
        } else {
            yawOffset = FixedMath.easeAngle(yawStep, yawOffset, 50);
        }
        // The lean is capped at tiltRateC, and values under 2 become 0.
        if ((yawOffset < 0 ? -yawOffset : yawOffset) > tiltRateC) {
            yawOffset = (yawOffset < 0 ? -1 : 1) * tiltRateC;
        } else if ((yawOffset < 0 ? -yawOffset : yawOffset) < 2) {
            yawOffset = 0;
        }

        rollAngle = hasSideCar ? -yawOffset : yawOffset;

        // Undoes the load scale: 21461 gives 21461 / 227 = 94, then 94 * 55 / 26 = 198. With
        // metric units off, it is scaled by 1000/1609.
        speedKmh = (distanceAlong + boostBonus) / 227 * 55 / 26;
        speedKmh = speedKmh < 0 ? -speedKmh : speedKmh;
        if (!Game.metricUnits) {
            speedKmh = speedKmh * 1000 / 1609;
        }
        // Readings up to 2 below Game.lapSpeedCap snap up to it, so a cap of 200 shows 200 for 198
        // and 199.
        if (speedKmh >= Game.lapSpeedCap - 2 && speedKmh <= Game.lapSpeedCap) {
            speedKmh = Game.lapSpeedCap;
        }

        gear = computeSegmentIndex();

        // Type 1 tests all three other racers and the items listed for its segment on its side of
        // the road. Only kind-0 items with a non-zero effect code are handled.
        if (trackType == 1 && alive && !finished) {
            handleRacerContact(Game.racerA);
            handleRacerContact(Game.racerB);
            handleRacerContact(Game.racerC);

            short[] objs = (facingBack ? RoadTrack.leftObjectsBySection
                    : RoadTrack.rightObjectsBySection)[trackSegment];
            if (objs != null) {
                for (int o = 0; o < objs.length; o++) {
                    Entity obj = RoadTrack.objects[objs[o]];
                    if (obj.getKind() == 0 && obj.getEffectCode() != 0) {
                        handleItemContact((GameObject) obj);
                    }
                }
            }
        }

        // Type 2 tests contact with racerB only while it is ahead of the player by fewer than 10
        // segments of progress.
        if (trackType == 2 && alive && !finished && trackProgress > Game.player.trackProgress
                && trackProgress < Game.player.trackProgress + 10) {
            handleRacerContact(Game.racerB);
        }

        // Progress advances only by small forward steps, which the lap test below relies on.
        if (trackSegment > maxSegmentSeen && trackSegment < maxSegmentSeen + 20) {
            maxSegmentSeen = trackSegment;
        }

        // lap counting across the start line
        if (!facingBack && trackSegment < 20 && maxSegmentSeen >= RoadTrack.trackLength - 20) {
            // Entering the first 20 segments facing forward after reaching the last 20 counts a
            // lap. Resetting maxSegmentSeen makes the crossing count once, and for type 1 it
            // reactivates every track object.
            maxSegmentSeen = trackSegment;
            lapCounter++;
            if (trackType == 1) {
                Game.trackActive = false;
                for (int o = 0; o < RoadTrack.objectCount; o++) {
                    if (RoadTrack.objects[o] != null) {
                        RoadTrack.objects[o].m_active = true;
                    }
                }
            }
        }
        // Crossing back over the line the wrong way removes a lap, down to no lower than -1.
        if (facingBack && maxSegmentSeen < 20 && trackSegment >= RoadTrack.trackLength - 20) {
            maxSegmentSeen = trackSegment;
            lapCounter--;
            if (lapCounter < -1) {
                lapCounter = -1;
            }
        }

        // Segment 15 on lap 2 of a 500-segment track gives 1015.
        trackProgress = trackSegment + lapCounter * RoadTrack.trackLength;
        boostBlink--;
        if (boostBlink < 0) {
            boostBlink = 0;
        }

        // cues when shifting up into the fourth and fifth segment
        if (gear == 3 && previousGear < gear) {
            // previousGear was stored before updateDriving recomputed gear, and gear was
            // recomputed again above. The cue therefore fires on an upshift during this frame.
            Game.playCueTimed(327, 30);
        }
        if (gear == 4 && previousGear < gear) {
            Game.playCueTimed(328, 30);
        }
    }

    /**
     * Respawns the racer a fixed track distance from Game.player and matches its speed and lap to
     * the player's. The behind argument is passed straight to findSectionAhead and also picks the
     * speed rule and the lap adjustment.
     */
    public final void placeNearPlayer(int rank, boolean behind) {
        rankAhead = rank;
        int playerSeg = Game.player.trackSegment;
        // 8500 or 12000, less 1000. It is quartered to 1875 or 2750 while the player is still at
        // segment 2 on lap 0.
        int offset = (GameFlags.extendedRange ? 12000 : 8500) - 1000;
        if (Game.player.trackSegment == 2 && Game.player.lapCounter == 0) {
            offset /= 4;
        }
        int seg = RoadTrack.findSectionAhead(playerSeg, offset, behind);

        posX = RoadTrack.centerX(seg);
        posY = RoadTrack.centerY(seg);
        posZ = RoadTrack.centerZ(seg);

        groundY = posZ;
        targetHeading = RoadTrack.headings[seg];
        smoothHeading = targetHeading;
        visualHeading = heading;
        heading = targetHeading;
        steerSetpoint = targetHeading;
        bodyRoll = 0;
        rollAngle = 0;
        touching = false;
        // If both this racer and the player have a non-zero rankAhead, the racer is short-lived
        // (150); otherwise it gets 450.
        lifeTimer = rankAhead != 0 && Game.player.rankAhead != 0 ? 150 : 450;
        finished = false;
        alive = true;
        grounded = false;
        airborne = false;
        trackSegment = seg;
        maxSegmentSeen = seg;
        // The speed is 90/128 of the player's current speed, or of the player's maxSpeed; 12800
        // gives 9000. The lap number shifts by one when the chosen segment has wrapped past the
        // player's.
        if (behind) {
            setDistance(Game.player.distanceAlong * 90 >> 7);
            lapCounter = trackSegment < Game.player.trackSegment ? Game.player.lapCounter + 1
                    : Game.player.lapCounter;
        } else {
            setDistance(Game.player.maxSpeed * 90 >> 7);
            lapCounter = trackSegment > Game.player.trackSegment ? Game.player.lapCounter - 1
                    : Game.player.lapCounter;
        }
    }

    /**
     * Opponent AI. It clears the flags, measures the signed gap to the player, and picks aiMode.
     * It then steers toward a point 1200 ahead and either sets its speed directly or presses
     * accelerate or brake. Modes 1 and 3 pull speed toward a blend with the player's, and mode 2
     * sits alongside the player.
     */
    private void updateAi() {
        clearFlag(-1);

        if (lifeTimer <= 0) {
            return;
        }

        RacerSprite player = Game.player;
        // The aim segment is wrapped into 0..trackLength-1.
        int aimSeg = RoadTrack.findSectionAhead(trackSegment, 1200, true);
        while (aimSeg >= RoadTrack.trackLength) {
            aimSeg -= RoadTrack.trackLength;
        }
        while (aimSeg < 0) {
            aimSeg += RoadTrack.trackLength;
        }

        // Signed gap: the distance from the player's segment to this one, negated when the reverse
        // distance is shorter.
        int gap = RoadTrack.trackDistance(player.trackSegment, trackSegment);
        int backGap = RoadTrack.trackDistance(trackSegment, player.trackSegment);
        if (backGap < gap) {
            gap = -backGap;
        }

        // True when either rankAhead is 0. In raceMode 3 it enables catch-up.
        boolean sameLap = rankAhead == 0 || player.rankAhead == 0;
        boolean catchUp = Game.raceMode == 3 && sameLap;
        int aiPrev = aiMode;
        // The AI only engages once the player passes a share of maxSpeed: 90/128, or 72/128 and
        // 78/128 for difficulty modes 2 and 3. A maxSpeed of 32000 gives 22500 at the default.
        int threshold = Game.player.maxSpeed * 90 >> 7;

        int diffMode = Game.useAltDiff ? Game.altDiff : Game.diff;
        if (diffMode == 2) {
            threshold = Game.player.maxSpeed * 72 >> 7;
        } else if (diffMode == 3) {
            threshold = Game.player.maxSpeed * 78 >> 7;
        }

        // Mode 1 when more than 700 ahead of the player, 2 when between 400 behind and 700 ahead,
        // and 3 otherwise. It requires a fast, unfinished player and either no live racerC or a
        // gap below -400.
        if (player.distanceAlong >= threshold && !player.finished && (!Game.racerC.alive || gap < -400)) {
            if (gap > 5000) {
                aiMode = 1;
            } else if (gap < 5000 && gap > 700) {
                aiMode = 1;
            } else if (gap < 700 && gap >= -400) {
                aiMode = 2;
            } else {
                aiMode = 3;
            }
        } else {
            aiMode = 0;
        }

        if (catchUp && player.distanceAlong > threshold) {
            aiMode = 2;
        }

        // A mode change while racerC is not alive restores the player's lifeTimer and forgets the
        // contact.
        if (aiPrev != aiMode && player.lifeTimer > 0 && !Game.racerC.alive) {
            player.lifeTimer = 350;
            contactRacer = null;
        }

        switch (aiMode) {
            case 0:
            case 1:
            case 3: {
                int aimAngle = FixedMath.atan2(RoadTrack.blendedX(aiLane, aimSeg) - posX,
                        RoadTrack.blendedY(aiLane, aimSeg) - posY);
                // Steering compares the aim with the drawn yaw, or with the body heading while
                // cornering, against the random dead band.
                int angleDiff = FixedMath.angleDistance(aimAngle, cornering ? heading : steerSetpoint);
                if (angleDiff > aiCurrentAngle) {
                    addFlag(1);
                }
                if (angleDiff < -aiCurrentAngle) {
                    addFlag(2);
                }
                if (aiMode == 3) {
                    int playerShare;
                    if (Game.raceMode == 1) {
                        playerShare = 128;
                    } else if (Game.raceMode == 2) {
                        playerShare = 150;
                    } else {
                        playerShare = 30;
                    }
                    // The addition binds before the shift: (3 * own + player * share / 128) / 4.
                    // Own 8000 with player 12000 and share 128 gives 9000.
                    int target = distanceAlong * 3 + (player.distanceAlong * playerShare >> 7) >> 2;
                    if (target > maxSpeed) {
                        target = maxSpeed;
                    }
                    if (target < 0) {
                        target = 0;
                    }
                    setDistance(target);
                    break;
                }
                if (aiMode == 1) {
                    int playerShare;
                    if (Game.raceMode == 0) {
                        playerShare = diffMode == 2 ? 87 : 99;
                    } else {
                        playerShare = 85;
                    }
                    int target = distanceAlong * 3 + (player.distanceAlong * playerShare >> 7) >> 2;
                    if (target > maxSpeed) {
                        target = maxSpeed;
                    }
                    if (target < 0) {
                        target = 0;
                    }
                    setDistance(target);
                    break;
                }
                // Only mode 0 reaches this. It brakes in gear 4 or above when the aim is more than
                // 330 off, and otherwise accelerates.
                addFlag(gear > 3 && (angleDiff > 330 || angleDiff < -330) ? 8 : 4);
                break;
            }
            case 2: {
                int aimAngle;
                // The target lane is two car widths inward of the player's offset. A player at 300
                // of 1000 with carWidth 60 gives 420.
                if (sameLap) {
                    aiTargetDistance = player.aiTargetDistance < RoadTrack.laneScaleA >> 1
                            ? player.aiTargetDistance + carWidth * 2
                            : player.aiTargetDistance - carWidth * 2;
                    int leftX = RoadTrack.leftEdgeX(aimSeg);
                    int rightX = RoadTrack.rightEdgeX(aimSeg);
                    int leftY = RoadTrack.leftEdgeY(aimSeg);
                    int rightY = RoadTrack.rightEdgeY(aimSeg);
                    aimAngle = FixedMath.wrapAngle(FixedMath.atan2(
                            leftX + (rightX - leftX) * aiTargetDistance / RoadTrack.laneScaleA - posX,
                            leftY + (rightY - leftY) * aiTargetDistance / RoadTrack.laneScaleA - posY));
                } else {
                    aimAngle = FixedMath.atan2(RoadTrack.blendedX(aiLane, aimSeg) - posX,
                            RoadTrack.blendedY(aiLane, aimSeg) - posY);
                }

                int angleDiff = FixedMath.angleDistance(aimAngle, cornering ? heading : steerSetpoint);
                // No steering during cooldown, or while the player is auto-steering or cornering.
                if (collisionCooldown <= 0 && !player.drifting && !player.cornering) {
                    if (angleDiff > aiCurrentAngle) {
                        addFlag(1);
                    }
                    if (angleDiff < -aiCurrentAngle) {
                        addFlag(2);
                    }
                }

                // The angle from the road's normal to the player. Its sign splits the player's
                // position into ahead of or behind this racer along the road.
                int sideAngle = FixedMath.angleDistance(
                        FixedMath.addAngle(RoadTrack.headings[trackSegment], 1024),
                        FixedMath.wrapAngle(FixedMath.atan2(player.posX - posX, player.posY - posY)));
                int target = distanceAlong;
                // On one side it matches the player's speed plus |sideAngle| * 300 / 256, with 512
                // adding 600 and raceMode 0 adding 14% more. On the other side, only with
                // catch-up, it drops below the player's speed by that amount.
                if ((sideAngle < 0 ? -1 : 1) < 0 && catchUp) {
                    target = player.distanceAlong - ((sideAngle < 0 ? -sideAngle : sideAngle) * 300 >> 8);
                }
                if ((sideAngle < 0 ? -1 : 1) > 0) {
                    if (Game.raceMode == 0) {
                        target = player.distanceAlong * 114 / 100
                                + ((sideAngle < 0 ? -sideAngle : sideAngle) * 300 >> 8);
                    } else {
                        target = player.distanceAlong + ((sideAngle < 0 ? -sideAngle : sideAngle) * 300 >> 8);
                    }
                }
                setDistance(target);
                break;
            }
            default:
                break;
        }

        // The dead band is re-rolled at most every 50 ms of Game.nowMs.
        if (Game.nowMs - aiLastTime >= 50L) {
            aiCurrentAngle = FixedMath.randomRange(66, 176);
            aiLastTime = Game.nowMs;
        }
    }

    /**
     * Places a type 3 racer on a fixed lane ahead of the player, turned half a turn (2048) when
     * reversed. It runs at a fixed speed of 9080, because updateDriving returns right after
     * updateAiSimple for type 3.
     */
    public final void placeAtLane(int lane, boolean reversed) {
        int segBase = RoadTrack.findSectionAhead(Game.player.trackSegment,
                (GameFlags.extendedRange ? 12000 : 8500) - 1000, true);
        aiLane = lane;
        posX = RoadTrack.blendedX(aiLane, segBase);
        posY = RoadTrack.blendedY(aiLane, segBase);
        posZ = RoadTrack.blendedZ(aiLane, segBase);
        groundY = posZ;
        targetHeading = RoadTrack.headings[segBase] + (reversed ? 2048 : 0);
        heading = targetHeading;
        steerSetpoint = targetHeading;
        bodyRoll = 0;
        rollAngle = 0;
        touching = false;
        // A lifeTimer of 5 means almost any contact damage ends it.
        lifeTimer = 5;
        finished = false;
        alive = true;
        airborne = false;
        facingBack = reversed;
        trackSegment = segBase;
        distanceAlong = 9080;
    }

    /**
     * Steers only: it eases the travel heading 80% toward a lane point 1200 along the track in its
     * direction. The body and drawn yaw snap to it.
     */
    private void updateAiSimple() {
        if (lifeTimer <= 0) {
            return;
        }

        int segAll = RoadTrack.findSectionAhead(trackSegment, 1200, !facingBack);
        while (segAll >= RoadTrack.trackLength) {
            segAll -= RoadTrack.trackLength;
        }
        while (segAll < 0) {
            segAll += RoadTrack.trackLength;
        }

        int angleU = FixedMath.atan2(RoadTrack.blendedX(aiLane, segAll) - posX,
                RoadTrack.blendedY(aiLane, segAll) - posY);
        targetHeading = FixedMath.easeAngle(targetHeading, angleU, 80);
        heading = targetHeading;
        steerSetpoint = heading;
    }

    /**
     * Respawns at the player's speed and lap, 400 from the player's segment, with lifeTimer 100.
     */
    public final void resetToCheckpoint() {
        int seg = RoadTrack.findSectionAhead(Game.player.trackSegment, 400, false);
        posX = RoadTrack.centerX(seg);
        posY = RoadTrack.centerY(seg);
        posZ = RoadTrack.centerZ(seg);
        groundY = posZ;
        targetHeading = RoadTrack.headings[seg];
        heading = targetHeading;
        steerSetpoint = targetHeading;
        bodyRoll = 0;
        rollAngle = 0;
        touching = false;
        lifeTimer = 100;
        finished = false;
        alive = true;
        grounded = false;
        airborne = false;
        trackSegment = seg;
        maxSegmentSeen = seg;
        lapCounter = trackSegment > Game.player.trackSegment ? Game.player.lapCounter - 1
                : Game.player.lapCounter;
        setDistance(Game.player.distanceAlong);
    }

    /**
     * Drops a stationary racer 4000 from the player on the given lane. Lanes up to 4 are angled
     * +682 from the road heading and the rest -682.
     */
    public final void placeInLane(int lane) {
        int seg = RoadTrack.findSectionAhead(Game.player.trackSegment, 4000, true);

        posX = RoadTrack.blendedX(lane, seg);
        posY = RoadTrack.blendedY(lane, seg);
        posZ = RoadTrack.blendedZ(lane, seg);
        groundY = posZ;
        targetHeading = lane <= 4 ? RoadTrack.headings[seg] + 682
                : RoadTrack.headings[seg] - 682;
        heading = targetHeading;
        steerSetpoint = targetHeading;
        bodyRoll = 0;
        rollAngle = 0;
        touching = false;
        lifeTimer = 100;
        finished = false;
        alive = true;
        grounded = true;
        airborne = false;
        trackSegment = seg;
        maxSegmentSeen = seg;
        setDistance(0);
    }

    /**
     * Path for a stopped type 4. It removes itself once the player is more than 1000 segments
     * ahead by the signed gap.
     */
    private void updateAiCrash() {
        clearFlag(-1);
        if (lifeTimer <= 0) {
            return;
        }

        Game.playerTime = Game.nowMs;

        RacerSprite player = Game.player;
        int gap = RoadTrack.trackDistance(player.trackSegment, trackSegment);
        int backGap = RoadTrack.trackDistance(trackSegment, player.trackSegment);
        if (backGap < gap) {
            gap = -backGap;
        }
        if (gap < -1000) {
            alive = false;
        }
    }

    /**
     * Chase AI. It aims beside the player, two car widths inward, when at or behind the player in
     * progress. When ahead, it waits 2000 counted ms and then aims straight at the player for 50
     * frames. Its speed is set to the player's ±2000, and it removes itself when more than 2000
     * behind.
     */
    private void updateAiChase() {
        // Once stopped, by a head-on hit or braking, it only checks for removal.
        if (grounded) {
            updateAiCrash();
            return;
        }

        clearFlag(-1);

        if (lifeTimer <= 0) {
            return;
        }

        Game.playerTime = Game.nowMs;

        RacerSprite player = Game.player;
        int aimSeg = 0;

        // Uses trackProgress so being ahead counts across laps.
        if (trackProgress <= player.trackProgress) {
            aimSeg = RoadTrack.findSectionAhead(player.trackSegment, 600, true);
            if (player.aiTargetDistance < RoadTrack.laneScaleA >> 1) {
                aiTargetDistance = player.aiTargetDistance + carWidth * 2;
            } else {
                aiTargetDistance = player.aiTargetDistance - carWidth * 2;
            }
        } else if (aiMode == 0) {
            // 66 is added per call regardless of frame length, so 2000 is reached after 31 calls.
            aiTimer += 66;
            if (aiTimer >= 2000) {
                aiTimer = 0;
                aiMode = 50;
            }
        }

        for (; aimSeg >= RoadTrack.trackLength; aimSeg -= RoadTrack.trackLength) {
        }
        for (; aimSeg < 0; aimSeg += RoadTrack.trackLength) {
        }

        // The countdown from 50 selects aiming at the player's position. At 0 it aims at the lane
        // point instead.
        aiMode--;
        int aimX;
        int aimY;
        if (aiMode <= 0) {
            aiMode = 0;
            int leftX = RoadTrack.leftEdgeX(aimSeg);
            int rightX = RoadTrack.rightEdgeX(aimSeg);
            int leftY = RoadTrack.leftEdgeY(aimSeg);
            int rightY = RoadTrack.rightEdgeY(aimSeg);
            aimX = leftX + (rightX - leftX) * aiTargetDistance / RoadTrack.laneScaleA - posX;
            aimY = leftY + (rightY - leftY) * aiTargetDistance / RoadTrack.laneScaleA - posY;
        } else {
            aimX = player.posX - posX;
            aimY = player.posY - posY;
        }

        int chaseAngle = FixedMath.wrapAngle(FixedMath.atan2(aimX, aimY));
        int angleDiff = FixedMath.angleDistance(chaseAngle, cornering ? heading : steerSetpoint);
        // During collision cooldown the AI does not steer and the direct-chase countdown is
        // cancelled.
        if (collisionCooldown <= 0) {
            if (angleDiff > 100) {
                addFlag(1);
            }
            if (angleDiff < -100) {
                addFlag(2);
            }
        } else {
            aiMode = 0;
        }

        int sideAngle = FixedMath.angleDistance(
                FixedMath.addAngle(RoadTrack.headings[trackSegment], 1024),
                FixedMath.wrapAngle(FixedMath.atan2(player.posX - posX, player.posY - posY)));
        int target = distanceAlong;

        // It drops 2000 below the player's speed on one side of the road normal, or whenever the
        // player is on a second boost, and rises 2000 above it on the other side.
        if ((sideAngle < 0 ? -1 : 1) < 0 || player.boostIndex >= 1) {
            target = Game.player.distanceAlong - 2000;
        }
        if ((sideAngle < 0 ? -1 : 1) > 0) {
            target = Game.player.distanceAlong + 2000;
        }

        setDistance(target);
        int gap = RoadTrack.trackDistance(player.trackSegment, trackSegment);
        int backGap = RoadTrack.trackDistance(trackSegment, player.trackSegment);
        if (backGap < gap) {
            gap = -backGap;
        }
        if (gap < -2000) {
            alive = false;
        }
    }

    /**
     * Coarse circle reject first, then a quad test. Items with four points in point group 5 test
     * each item point inside the car and each car corner inside the item. Other items test only
     * their position. hitX and hitY keep the last point tested.
     */
    private static boolean racerHitsItem(RacerSprite racer, GameObject item) {
        int distSq = (racer.posX - item.posX) * (racer.posX - item.posX)
                + (racer.posY - item.posY) * (racer.posY - item.posY);
        // The reject radius is the car length plus twice the item's rear range. Length 100 and
        // range 20 give 140.
        if (distSq > (racer.carLength + item.getRangeBehind() * 2) * (racer.carLength + item.getRangeBehind() * 2)) {
            return false;
        }
        if ((GameObject.pointX[item.type] == null ? 0
                : GameObject.pointX[item.type][5] == null ? 0
                        : GameObject.pointX[item.type][5].length) == 4) {
            // item with four corner points: test both ways
            Transform transform = FixedMath.tempTransform2;
            // Transforms item point i of group 5 into world space, and the results are read from
            // GameObject.pointWorldX/Y.
            item.getPointTransform(transform, 5, 0, true, false);
            short p1 = GameObject.pointWorldX;
            short q1 = GameObject.pointWorldY;
            hitX = p1;
            hitY = q1;
            if (FixedMath.pointInQuad(p1, q1, racer.corneredXs[0], racer.corneredYs[0], racer.corneredXs[1], racer.corneredYs[1], racer.corneredXs[2], racer.corneredYs[2], racer.corneredXs[3], racer.corneredYs[3])) {
                return true;
            }
            item.getPointTransform(transform, 5, 1, true, false);
            short p2 = GameObject.pointWorldX;
            short q2 = GameObject.pointWorldY;
            hitX = p2;
            hitY = q2;
            if (FixedMath.pointInQuad(p2, q2, racer.corneredXs[0], racer.corneredYs[0], racer.corneredXs[1], racer.corneredYs[1], racer.corneredXs[2], racer.corneredYs[2], racer.corneredXs[3], racer.corneredYs[3])) {
                return true;
            }
            item.getPointTransform(transform, 5, 2, true, false);
            short p3 = GameObject.pointWorldX;
            short q3 = GameObject.pointWorldY;
            hitX = p3;
            hitY = q3;
            if (FixedMath.pointInQuad(p3, q3, racer.corneredXs[0], racer.corneredYs[0], racer.corneredXs[1], racer.corneredYs[1], racer.corneredXs[2], racer.corneredYs[2], racer.corneredXs[3], racer.corneredYs[3])) {
                return true;
            }
            item.getPointTransform(transform, 5, 3, true, false);
            short p4 = GameObject.pointWorldX;
            short q4 = GameObject.pointWorldY;
            hitX = p4;
            hitY = q4;
            if (FixedMath.pointInQuad(p4, q4, racer.corneredXs[0], racer.corneredYs[0], racer.corneredXs[1], racer.corneredYs[1], racer.corneredXs[2], racer.corneredYs[2], racer.corneredXs[3], racer.corneredYs[3])) {
                return true;
            }
            // Covers a car fully inside a larger item, where no item point falls inside the car.
            for (int i = 0; i < 4; i++) {
                hitX = racer.corneredXs[i];
                hitY = racer.corneredYs[i];
                if (FixedMath.pointInQuad(hitX, hitY, p1, q1, p2, q2, p3, q3, p4, q4)) {
                    return true;
                }
            }
        } else {
            // A small item counts only when its centre is inside the car's corners.
            if (FixedMath.pointInQuad(item.posX, item.posY, racer.corneredXs[0], racer.corneredYs[0], racer.corneredXs[1], racer.corneredYs[1], racer.corneredXs[2], racer.corneredYs[2], racer.corneredXs[3], racer.corneredYs[3])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Circle reject at the sum of both lengths, then each car's corners are tested inside the
     * other's quad.
     */
    private static boolean racersOverlap(RacerSprite racer, RacerSprite other) {
        int distSq = (racer.posX - other.posX) * (racer.posX - other.posX) + (racer.posY - other.posY)
                * (racer.posY - other.posY);
        if (distSq > (racer.carLength + other.carLength) * (racer.carLength + other.carLength)) {
            return false;
        }
        int x0 = other.corneredXs[0];
        int y0 = other.corneredYs[0];
        int x1 = other.corneredXs[1];
        int y1 = other.corneredYs[1];
        int x2 = other.corneredXs[2];
        int y2 = other.corneredYs[2];
        int x3 = other.corneredXs[3];
        int y3 = other.corneredYs[3];
        for (int i = 0; i < 4; i++) {
            if (FixedMath.pointInQuad(racer.corneredXs[i], racer.corneredYs[i], x0, y0, x1, y1, x2, y2, x3, y3)) {
                return true;
            }
        }
        x0 = racer.corneredXs[0];
        y0 = racer.corneredYs[0];
        x1 = racer.corneredXs[1];
        y1 = racer.corneredYs[1];
        x2 = racer.corneredXs[2];
        y2 = racer.corneredYs[2];
        x3 = racer.corneredXs[3];
        y3 = racer.corneredYs[3];
        for (int i = 0; i < 4; i++) {
            if (FixedMath.pointInQuad(other.corneredXs[i], other.corneredYs[i], x0, y0, x1, y1, x2, y2, x3, y3)) {
                return true;
            }
        }
        return false;
    }

    // side of the racer a point lies on: 1 ahead, 8 behind, 2 and 4 the sides
    private static int sectorOf(RacerSprite racer, int x, int y) {
        // Measured from racer's previous position and wrapped into 0..4095. With cornerAngle 400:
        // 100 gives 1, 1000 gives 2, 2100 gives 8, and 3000 gives 4.
        int angle = FixedMath.subtractAngle(FixedMath.wrapAngle(FixedMath.atan2(x - racer.prevX, y - racer.prevY)), racer.heading);
        if (angle < 0)
            angle = 4096 + angle;
        // cornerAngle is the angle to the body corner. Points inside ±cornerAngle are ahead (1), near
        // 2048 behind (8), and otherwise to the sides (2 or 4).
        return angle >= racer.cornerAngle && angle <= 4096 - racer.cornerAngle
                ? angle > racer.cornerAngle && angle < 2048 - racer.cornerAngle ? 2
                        : angle > 2048 - racer.cornerAngle && angle < 2048 + racer.cornerAngle ? 8 : 4
                : 1;
    }

    // moves the corners along the angle in steps of 10 until they are clear, returns the distance
    private int sweepCollide(RacerSprite racer, GameObject item, int angle, boolean checkTrack) {
        // Works on saved copies and restores the corners before returning, so the caller applies
        // the distance itself. It stops when the given racer no longer overlaps, or the item no
        // longer hits (racerHitsItem also updates hitX/hitY), or, with checkTrack, when all four
        // corners have a crossing.
        int cosA = FixedMath.cos(angle);
        int sinA = FixedMath.sin(angle);
        int x0 = corneredXs[0];
        int y0 = corneredYs[0];
        int x1 = corneredXs[1];
        int y1 = corneredYs[1];
        int x2 = corneredXs[2];
        int y2 = corneredYs[2];
        int x3 = corneredXs[3];
        int y3 = corneredYs[3];
        int dist = 0;
        while (true) {
            int dx = dist * cosA >> 12;
            int dy = dist * sinA >> 12;
            corneredXs[0] = x0 + dx;
            corneredYs[0] = y0 + dy;
            corneredXs[1] = x1 + dx;
            corneredYs[1] = y1 + dy;
            corneredXs[2] = x2 + dx;
            corneredYs[2] = y2 + dy;
            corneredXs[3] = x3 + dx;
            corneredYs[3] = y3 + dy;
            // The && binds before the ||, so each test only applies when its argument is given.
            if (racer != null && !racersOverlap(this, racer) || item != null && !racerHitsItem(this, item)) {
                break;
            }
            // Short-circuits: each corner is looked up only while every earlier one has a
            // crossing.
            if (checkTrack) {
                int crossing = RoadTrack.findNearestCrossing(corneredXs[0], corneredYs[0]);
                if (crossing >= 0) {
                    crossing = RoadTrack.findNearestCrossing(corneredXs[1], corneredYs[1]);
                }
                if (crossing >= 0) {
                    crossing = RoadTrack.findNearestCrossing(corneredXs[2], corneredYs[2]);
                }
                if (crossing >= 0) {
                    crossing = RoadTrack.findNearestCrossing(corneredXs[3], corneredYs[3]);
                }
                if (crossing >= 0) {
                    break;
                }
            }
            dist += 10;
        }
        corneredXs[0] = x0;
        corneredYs[0] = y0;
        corneredXs[1] = x1;
        corneredYs[1] = y1;
        corneredXs[2] = x2;
        corneredYs[2] = y2;
        corneredXs[3] = x3;
        corneredYs[3] = y3;
        return dist;
    }

    /**
     * Distance along angle that clears this car from the given racer.
     */
    private int sweepRacer(RacerSprite racer, int angle) {
        return sweepCollide(racer, null, angle, false);
    }

    /**
     * Distance along angle that brings every corner back onto the road.
     */
    private int sweepForward(int angle) {
        return sweepCollide(null, null, angle, true);
    }

    /**
     * Distance along angle that clears this car from the item.
     */
    private int sweepItem(GameObject item, int angle) {
        return sweepCollide(null, item, angle, false);
    }

    /**
     * Resolves an overlap between two live racers. Each is pushed away from the side the other
     * came from, by the sweep distance that clears them. Each gets a collision cooldown. When
     * enough calls have passed since the last contact, it plays cues and applies damage based on
     * who hit whom.
     */
    private void handleRacerContact(RacerSprite other) {
        if (other.alive && !other.finished) {
            // Counts calls even without an overlap, so three checks per frame for type 1 advance
            // it three at a time.
            contactCounter++;
            if (!racersOverlap(this, other)) {
                return;
            }
            touching = true;
            other.touching = true;
            // Each side is classified from the other's previous position, relative to its own
            // heading.
            contactSide = sectorOf(this, other.prevX, other.prevY);
            other.contactSide = sectorOf(other, prevX, prevY);
            int selfDir = 0;
            int otherDir = 0;

            // A racer is pushed away from the contact: forward when hit from behind (8), backward
            // when hit ahead (1), and sideways by a quarter turn for sides 2 and 4.
            if (other.contactSide == 8) {
                otherDir = other.heading;
            } else if (other.contactSide == 1) {
                otherDir = FixedMath.addAngle(other.heading, 2048);
            } else if (other.contactSide == 2) {
                otherDir = FixedMath.subtractAngle(other.heading, 1024);
            } else if (other.contactSide == 4) {
                otherDir = FixedMath.addAngle(other.heading, 1024);
            }

            if (contactSide == 8) {
                selfDir = heading;
            } else if (contactSide == 1) {
                selfDir = FixedMath.addAngle(heading, 2048);
            } else if (contactSide == 2) {
                selfDir = FixedMath.subtractAngle(heading, 1024);
            } else if (contactSide == 4) {
                selfDir = FixedMath.addAngle(heading, 1024);
            }

            // Each push is the distance that clears the two bodies along that racer's push
            // direction.
            int otherPush = other.sweepRacer(this, otherDir);
            int selfPush = sweepRacer(other, selfDir);
            other.collisionCooldown = 7;
            collisionCooldown = 4;

            // A racer already on a wall is not pushed, and the other takes twice the push and
            // twice the cooldown instead.
            if (other.onWall && !onWall) {
                otherPush = 0;
                other.collisionCooldown = 0;
                selfPush <<= 1;
                collisionCooldown <<= 1;
            } else if (contactCounter > 20) {
                contactItem = null;
                contactRacer = other;
                other.contactRacer = this;
                // The && binds before the ||. It counts as this racer's hit when it steers into
                // the contact side or the other racer is ahead of it.
                boolean hit = contactSide == 2 && hasFlag(1) || contactSide == 4 && hasFlag(2)
                        || contactSide == 1;
                if (hit) {
                    if (other.trackType == 2) {
                        if (trackType == 1 && Game.raceMode == 3) {
                            Game.playCueTimed(rankAhead != 0 && other.rankAhead != 0 ? 340 : 341, 30);
                        } else if (trackType == 1) {
                            Game.playCueTimed(other.contactSide == 8 ? (boosting ? 336 : 335) : 337, 30);
                        }
                        if (trackType == 1) {
                            Game.playCue(boosting ? 2 : 1);
                        }
                        // Two racers meeting nose to nose wreck this one outright. Otherwise the
                        // other loses 150 per 256 of this racer's push, so a push of 64 costs 37.
                        if (contactSide == 1 && other.contactSide == 1) {
                            lifeTimer = -1;
                        } else {
                            other.lifeTimer = other.lifeTimer - (150 * selfPush >> 8);
                        }
                    } else if (other.trackType == 3) {
                        // Meeting a type 3 racer that faces the opposite way wrecks this one.
                        if (other.facingBack && !facingBack || !other.facingBack && facingBack) {
                            lifeTimer = -1;
                        } else if (trackType == 1) {
                            Game.playCueTimed(Game.raceMode == 3 ? 339 : 334, 30);
                            Game.playCue(3);
                            other.lifeTimer = other.lifeTimer - (100 * selfPush >> 8);
                        }
                    } else if (other.trackType == 4) {
                        if (trackType == 1 && !other.grounded) {
                            Game.playCueTimed(338, 30);
                            Game.playCue(4);
                        }

                        // A stopped type 4 can only be wrecked by type 1 on its second boost; any
                        // other contact wrecks this racer instead.
                        if (other.grounded) {
                            if (trackType == 1 && boosting && boostIndex == 1) {
                                other.lifeTimer = -1;
                            } else {
                                lifeTimer = -1;
                            }
                        } else {
                            other.lifeTimer = other.lifeTimer - (150 * selfPush >> 8);
                        }
                    }
                } else {
                    // Without a hit, this racer takes 90 per 256 of the other's push.
                    if (other.trackType == 4 && other.grounded) {
                        (trackType == 1 && boosting && boostIndex == 1 ? other : this).lifeTimer = -1;
                    }
                    lifeTimer = lifeTimer - (90 * otherPush >> 8);
                }
            }
            // When this racer is on a wall it is not pushed, and the other takes double.
            if (onWall) {
                otherPush <<= 1;
                other.collisionCooldown <<= 1;
                selfPush = 0;
                collisionCooldown = 0;
            }

            // The speed is chosen so the first frame moves exactly the push. A push of 40 at 66
            // ticks gives 4965, and 4965 * 66 >> 13 is 40.
            other.knockbackSpeed = (otherPush << 13) / Game.frameTicks;
            other.crashHeading = otherDir;
            knockbackSpeed = (selfPush << 13) / Game.frameTicks;
            crashHeading = selfDir;
            contactCounter = 0;
        }
    }

    /**
     * Handles a track item this car overlaps. Effect codes 2 to 6 play a cue and deactivate the
     * item. Code 1 pushes the car out like a racer contact and damages it, wrecking it on a
     * head-on hit in gear 3 or above.
     */
    private void handleItemContact(GameObject item) {
        if (!item.m_active) {
            return;
        }
        if (!racerHitsItem(this, item)) {
            return;
        }
        int effect = item.getEffectCode();
        if (effect >= 2 && effect <= 6) {
            switch (effect) {
                case 2:
                    Game.playCue(19);
                    break;
                case 3:
                    Game.playCue(20);
                    break;
                case 4:
                    Game.playCue(21);
                    break;
                case 5:
                    Game.playCue(22);
                    break;
                case 6:
                    Game.playCue(23);
                    break;
                default:
                    break;
            }

            item.m_active = false;
            return;
        }
        if (effect == 1) {
            contactRacer = null;
            contactItem = item;
            contactSide = sectorOf(this, item.posX, item.posY);

            int pushDir = 0;
            if (contactSide == 8) {
                pushDir = heading;
            } else if (contactSide == 1) {
                pushDir = FixedMath.addAngle(heading, 2048);
            } else if (contactSide == 2) {
                pushDir = FixedMath.subtractAngle(heading, 1024);
            } else if (contactSide == 4) {
                pushDir = FixedMath.addAngle(heading, 1024);
            }

            // Only the car moves, and the item stays where it is.
            int itemSweep = sweepItem(item, pushDir);
            collisionCooldown = 8;
            knockbackSpeed = (itemSweep << 13) / Game.frameTicks;
            crashHeading = pushDir;
            if (gear >= 3 && contactSide == 1) {
                lifeTimer = -1;
            } else {
                // Damage is 90 per 256 of the push distance.
                lifeTimer = lifeTimer - (90 * itemSweep >> 8);
            }
        }
    }

    /**
     * Wall response when any corner is off the road. It bleeds speed above half of maxSpeed,
     * cancels boosts and knockback, and either turns the car back along the road (glancing) or
     * stops it (head-on). It then pushes the car sideways onto the road and repairs the corner
     * heights for the tilt calculation.
     */
    private void updateCollisions() {
        onWall = checkCornerCollision();

        if (onWall && trackType != 3) {
            // Speed moves 1/128 of the way toward half of maxSpeed each frame: maxSpeed 20000 and
            // speed 18000 give 17937.
            int half = maxSpeed >> 1;
            if (distanceAlong > half) {
                setDistance(distanceAlong * 127 + half >> 7);
            }

            // The player contact is kept, because onFinishLap and the damage below depend on it.
            contactItem = null;
            if (contactRacer != Game.player) {
                contactRacer = null;
            }
            if (trackType == 4) {
                aiMode = 0;
            }
            boostBonus = 0;
            boosting = false;
            touching = false;
            knockbackSpeed = 0;

            // When facing back, the road heading is turned half a turn so it compares with the
            // travel direction.
            int roadHeading = bodyHeading;
            if (facingBack) {
                roadHeading = FixedMath.wrapAngle(bodyHeading - 2048);
            }

            int damageBase = 0;
            if (trackType == 1) {
                damageBase = 350;
            } else if (trackType == 2) {
                damageBase = 150;
            } else if (trackType == 4) {
                damageBase = 100;
            }

            boolean headOn = false;
            // The angle between travel and road. Under 880 either way counts as glancing.
            int wallAngle = FixedMath.subtractAngle(targetHeading, roadHeading);
            if (!drifting) {
                if ((wallAngle < 0 ? -wallAngle : wallAngle) < 880) {
                    // glancing hit: turn back along the road
                    if (Game.driveMode != 3) {
                        targetHeading = FixedMath.easeAngle(roadHeading, targetHeading, 50);
                        heading = FixedMath.easeAngle(targetHeading, heading, 50);
                        visualHeading = heading;
                    }
                } else {
                    headOn = true;
                    // A head-on hit is recorded as from ahead when moving forward and from behind
                    // when reversing.
                    contactSide = distanceAlong > 0 ? 1 : 8;

                    if (trackType != 1) {
                        // Damage grows with gear: gear 4, base 150 and 6 segments give 4 * 150 / 3
                        // = 200. Type 1 takes none here.
                        lifeTimer -= gear * damageBase / (segmentCount >> 1);
                    }
                    setDistance(0);
                    // 196 clears bits 128, 64 and 4: return ramp, reverse and accelerate.
                    clearFlag(196);
                    grounded = true;
                    heading = targetHeading;
                    visualHeading = heading;
                    steerCurrent2 = 0;
                    steerCurrent = 0;
                    bounceB = -55;
                }
            } else {
                // During auto-steer the heading is kept. Instead the lateral pull-in starts, and
                // the drift balance resets.
                lateralCounter = 150;
                driftScaleA = 1024;
                driftScaleB = 1024;
            }

            // Wrapped into 0..trackLength-1, the same way as the AI aim segments.
            int laneEnd = RoadTrack.findSectionAhead(trackSegment, 400, !facingBack);
            while (laneEnd >= RoadTrack.trackLength) {
                laneEnd -= RoadTrack.trackLength;
            }
            while (laneEnd < 0) {
                laneEnd += RoadTrack.trackLength;
            }

            // The midpoint of the road centre here and 400 ahead, used to tell which side of the
            // road the car is on.
            int midX = RoadTrack.centerX(trackSegment) + RoadTrack.centerX(laneEnd) >> 1;
            int midY = RoadTrack.centerY(trackSegment) + RoadTrack.centerY(laneEnd) >> 1;
            int roadAngle = FixedMath.easeAngle(bodyHeading, RoadTrack.headings[laneEnd], 50);
            // The sign chooses the side, and the push points a quarter turn from the road toward
            // the other side.
            int sideDiff = FixedMath.angleDistance(FixedMath.atan2(posX - midX, posY - midY), roadAngle);
            int pushAngle;
            if (sideDiff < 0) {
                if (!headOn) {
                    contactSide = 2;
                }
                pushAngle = FixedMath.addAngle(roadAngle, 1024);
            } else {
                if (!headOn) {
                    contactSide = 4;
                }
                pushAngle = FixedMath.subtractAngle(roadAngle, 1024);
            }
            // The slide direction points back against the push.
            crashHeading = FixedMath.addAngle(pushAngle, 2048);
            int pushDist = sweepForward(pushAngle);
            // For type 2 after touching the player, a push over 20 costs health. A push of 70 or
            // more wrecks it, and less costs push * 5 * |sin(wallAngle)| >> 12, so 40 at a sine of
            // 2048 costs 100.
            if (!headOn && pushDist > 20 && trackType == 2 && contactRacer == Game.player) {
                if (pushDist >= 70) {
                    lifeTimer = lifeTimer - 10000;
                } else {
                    int sinWall = FixedMath.sin(wallAngle);
                    lifeTimer = lifeTimer - (pushDist * 5 * (sinWall < 0 ? -sinWall : sinWall) >> 12);
                }
            }
            posX += pushDist * FixedMath.cos(pushAngle) >> 12;
            posY += pushDist * FixedMath.sin(pushAngle) >> 12;
            computeCornerPoints();
            checkCornerCollision();

            // Segment and road heading update for the pushed position.
            int crossing = RoadTrack.findNearestCrossing(posX, posY);
            int newSeg = trackSegment;
            if (crossing >= 0) {
                newSeg = crossing >> 1;
                trackSegment = newSeg;
                bodyHeading = RoadTrack.headings[newSeg];
            }

            // corners still off the road take the height of one that is on it
            int height = -999999;
            // If no corner is on the road, the car snaps to the segment centre and uses that
            // height.
            for (int i = 0; i < 4; i++) {
                if (corneredZs[i] != -999999) {
                    height = corneredZs[i];
                    break;
                }
            }
            if (height == -999999) {
                posX = RoadTrack.centerX(newSeg);
                posY = RoadTrack.centerY(newSeg);
                height = RoadTrack.heightAtPoint(posX, posY);
            }
            for (int i = 0; i < 4; i++) {
                if (corneredZs[i] == -999999) {
                    corneredZs[i] = height;
                }
            }
        }
    }

    /**
     * Resets one trail buffer so all 20 points sit at the body corner and the write position is 1.
     * A new strip then starts collapsed instead of joining the previous one. Cars without wheel
     * points in group 3 return at once.
     */
    public final void recordTrail(int side) {
        if ((GameObject.pointX[carModel.type] == null ? 0
                : GameObject.pointX[carModel.type][3] == null ? 0
                        : GameObject.pointX[carModel.type][3].length) == 0) {
            return;
        }
        // The corner index doubles as the trail index, so trail side matches corner side.
        for (int i = 0; i < 20; i++) {
            trailX[side][i] = (short) corneredXs[side];
            trailY[side][i] = (short) corneredYs[side];
            trailZ[side][i] = (short) corneredZs[side];
        }
        trailCount[side] = 1;
        trailHead[side] = 0;
    }

    /**
     * Adds the world position of wheel point side from group 3 as the next point of a 20-slot ring
     * buffer. When the write position reaches the oldest point, that point advances, keeping the
     * newest points.
     */
    private void appendTrail(int side) {
        if ((GameObject.pointX[carModel.type] == null ? 0
                : GameObject.pointX[carModel.type][3] == null ? 0
                        : GameObject.pointX[carModel.type][3].length) == 0) {
            return;
        }
        int sinH = FixedMath.sin(heading);
        int cosH = FixedMath.cos(heading);
        int offsetY = -GameObject.pointY[carModel.type][3][side];
        int offsetX = GameObject.pointX[carModel.type][3][side];
        // Rotates the model-space offset by the body heading. The model's y is negated and swapped
        // with x to suit that rotation.
        trailX[side][trailCount[side]] = (short) (posX
                + ((cosH * offsetY >> 12) - (sinH * offsetX >> 12)));
        trailY[side][trailCount[side]] = (short) (posY
                + ((sinH * offsetY >> 12) + (cosH * offsetX >> 12)));

        trailZ[side][trailCount[side]] = (short) corneredZs[side];
        // The write position wraps from 19 to 0.
        trailCount[side]++;
        if (trailCount[side] == 20) {
            trailCount[side] = 0;
        }
        if (trailCount[side] == trailHead[side]) {
            trailHead[side]++;
            if (trailHead[side] == 20) {
                trailHead[side] = 0;
            }
        }
    }

    /**
     * Draws one strip per wheel point in group 3, from trailHead to trailCount, only while the car
     * is within 1000 of where that trail was last extended.
     */
    public final void renderTrails(Graphics3D graphics) {
        int count = GameObject.pointX[carModel.type] == null ? 0
                : GameObject.pointX[carModel.type][3] == null ? 0
                        : GameObject.pointX[carModel.type][3].length;
        if (count == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int dx = posX - smokeX[i];
            int dy = posY - smokeY[i];
            int dz = posZ - smokeZ[i];
            if (dx * dx + dy * dy + dz * dz <= 1000000) {
                TrackStrip.buildStrip(graphics, trailHead[i], trailCount[i], trailX[i], trailY[i], trailZ[i], 20, 4473924);
            }
        }
    }

    /**
     * Keeps dustTimer for the dust puffs drawn in renderAll. dustA means sliding, dustB braking or
     * flag-16 auto-steer, and dustAmount is the slide angle. Sliding or braking starts or
     * refreshes it at 20. A strong braking slide keeps it at least 2, and stopping both clears it.
     */
    private void updateDust(int dustAmount, boolean dustA, boolean dustB) {
        // && binds before ||. Braking without a slide refreshes it to 20 every frame, so it stays
        // at 19 after the decrement.
        if (dustA && !wasSliding || dustB && !wasBraking && dustTimer == 0
                || hasFlag(8) && (!dustA || dustAmount < 256 && dustTimer == 0)) {
            dustTimer = 20;
        }
        if (dustA && hasFlag(8) && dustAmount >= 256 && dustTimer < 2) {
            dustTimer = 2;
        }
        if (dustTimer > 2 && (!dustA && !hasFlag(8) || dustA && !dustB && wasBraking)) {
            dustTimer = 0;
        }

        // The was flags are taken after the tests, so the next call sees this call's state as
        // previous.
        wasSliding = dustA;
        wasBraking = dustB;
        dustTimer--;
        if (dustTimer < 0) {
            dustTimer = 0;
        }
    }

    /**
     * Extends the rear wheel trails (2 and 3, or 1 for a side car) while skidding, braking above
     * 3219, or just after landing. Each trigger holds the trail for 7 frames and arms the side
     * skid emitters for 12.
     */
    private void updateRearTrails(int speedIn) {
        if (finished) {
            rearTrailTimer = 0;
            return;
        }
        // The parameter named speedIn receives the slide angle from renderEffects. A skid needs an
        // angle of 194..260, or under 261 with no steering input.
        boolean leftOn = drifting && (
            (speedIn > 193 && speedIn < 261) ||
             (!hasFlag(2) && !hasFlag(1) && speedIn < 261)
        ) && distanceAlong > 3219;

        boolean leftOn2 = cornering && (
            (speedIn > 193 && speedIn < 261) || (!hasFlag(2) && !hasFlag(1) && speedIn < 261)
        ) && distanceAlong > 3219;
        boolean skidNow = leftOn || leftOn2;
        // The skid edge only triggers on its first frame, while braking and landing retrigger each
        // frame.
        if (skidNow && !wasSkidding || hasFlag(8) && distanceAlong > 3219 || bumpTimer > 0) {
            if (rearTrailTimer == 0) {
                rearTrailRestart = true;
            }
            rearTrailTimer = 7;
            if (sideSkidTimer == 0) {
                sideSkidRestart = true;
            }
            sideSkidTimer = 12;
        }

        wasSkidding = skidNow;
        if (rearTrailTimer > 0) {
            // A trail that had stopped restarts collapsed at its wheel instead of joining the old
            // points.
            if (rearTrailRestart) {
                if (!hasSideCar) {
                    recordTrail(2);
                    recordTrail(3);
                } else {
                    recordTrail(1);
                }
                rearTrailRestart = false;
            }

            // For a side car both bounds are 1, so only that point's trail is extended.
            int sideA = 2;
            int sideB = 3;
            if (hasSideCar) {
                sideB = 1;
                sideA = 1;
            }

            for (int i = sideA; i <= sideB; i++) {
                smokeX[i] = posX;
                smokeY[i] = posY;
                smokeZ[i] = posZ;
                appendTrail(i);
            }
        }

        rearTrailTimer--;
        if (rearTrailTimer < 0) {
            rearTrailTimer = 0;
        }
    }

    /**
     * The front counterpart of updateRearTrails. It uses trails 0 and 1 (only 0 for a side car),
     * triggered by a steered slide angle over 341, straight braking above 3219, or landing.
     */
    private void updateFrontTrails(int speedIn) {
        if (finished) {
            frontTrailTimer = 0;
            return;
        }

        // Unlike the rear trails, this requires steering input, and the trigger holds while it
        // lasts.
        boolean rightOn = drifting && (hasFlag(2) || hasFlag(1)) && speedIn > 341
                && distanceAlong > 3219;

        boolean rightOn2 = cornering && (hasFlag(2) || hasFlag(1)) && speedIn > 341
                && distanceAlong > 3219;
        boolean skidNow = rightOn || rightOn2;
        if (skidNow || (hasFlag(8) && distanceAlong > 3219 && !drifting && !cornering) || bumpTimer > 0) {
            if (frontTrailTimer == 0) {
                frontTrailRestart = true;
            }
            frontTrailTimer = 7;
        }
        if (frontTrailTimer > 0) {
            if (frontTrailRestart) {
                if (!hasSideCar) {
                    recordTrail(0);
                    recordTrail(1);
                } else {
                    recordTrail(0);
                }
                frontTrailRestart = false;
            }

            int sideMax = 1;
            if (hasSideCar) {
                sideMax = 0;
            }

            for (int i = 0; i <= sideMax; i++) {
                smokeX[i] = posX;
                smokeY[i] = posY;
                smokeZ[i] = posZ;
                appendTrail(i);
            }
        }

        frontTrailTimer--;
        if (frontTrailTimer < 0) {
            frontTrailTimer = 0;
        }
    }

    /**
     * Per-frame effect bookkeeping and emitter updates. Dust timing runs for every type. Type 1
     * also drives trails, side skids, boost flames and smoke, landing sparks and contact sparks.
     * Type 3 keeps its spark timer alive, and the wobble runs for type 4 and for type 1 in
     * raceMode 3.
     */
    public final void renderEffects() {
        if (!alive) {
            return;
        }
        // The slide angle between body and travel is used as the amount for dust and trails.
        int angDiff = FixedMath.angleDistance(heading, targetHeading) < 0
                ? -FixedMath.angleDistance(heading, targetHeading)
                : FixedMath.angleDistance(heading, targetHeading);

        updateDust(angDiff, (cornering || drifting) && !hasSideCar, hasFlag(8) || hasFlag(16) && drifting && !hasSideCar);

        if (trackType == 1) {
            updateRearTrails(angDiff);
            updateFrontTrails(angDiff);

            // Scraping an edge above 3219, or just landing, arms the side skid emitters for 12
            // frames.
            if ((nearLeftEdge || nearRightEdge) && distanceAlong > 3219 || bumpTimer > 0) {
                if (sideSkidTimer == 0) {
                    sideSkidRestart = true;
                }
                sideSkidTimer = 12;
            }

            // Trails and skids stop while airborne.
            if (airborne) {
                sideSkidTimer = 0;
                frontTrailTimer = 0;
                rearTrailTimer = 0;
            }

            if (GameFlags.skidSprites && (GameObject.pointX[carModel.type] == null ? 0
                    : GameObject.pointX[carModel.type][3] == null ? 0
                            : GameObject.pointX[carModel.type][3].length) != 0) {
                int sideLo = 2;
                int sideHi = 3;
                if (hasSideCar) {
                    sideHi = 1;
                    sideLo = 1;
                }

                if (sideSkidTimer > 0) {
                    if (sideSkidRestart) {
                        // One emitter per point: two for a car and one for a side car, matching
                        // the trail points chosen above.
                        for (int i = 0; i < sideHi - sideLo + 1; i++) {
                            sideSkidEmitters[i].start(15);
                            sideSkidEmitters[i].paused = false;
                        }
                        sideSkidRestart = false;
                    }
                } else {
                    for (int i = 0; i < sideHi - sideLo + 1; i++) {
                        sideSkidEmitters[i].paused = true;
                    }
                }

                // The offsets use the same -pointY, pointX order as appendTrail.
                int emitI = 0;
                for (int emitSide = sideLo; emitSide <= sideHi; emitSide++) {
                    sideSkidEmitters[emitI].setOffset(posX, posY, posZ,
                            -GameObject.pointY[carModel.type][3][emitSide],
                            GameObject.pointX[carModel.type][3][emitSide],
                            GameObject.pointZ[carModel.type][3][emitSide]);
                    sideSkidEmitters[emitI].setRotation(heading, bodyRoll, 0, -2048, 0);
                    sideSkidEmitters[emitI].update();
                    emitI++;
                }
                sideSkidTimer--;
                if (sideSkidTimer < 0) {
                    sideSkidTimer = 0;
                }
            }

            int rearCount = GameObject.pointX[carModel.type] == null ? 0
                    : GameObject.pointX[carModel.type][4] == null ? 0
                            : GameObject.pointX[carModel.type][4].length;
            // Rear flames sit at the points in group 4 while boosting.
            if (rearCount != 0 && boosting && !finished) {
                for (int i = 0; i < rearCount; i++) {
                    rearTrailEmitters[i].setOffset(posX, posY, posZ,
                            -GameObject.pointY[carModel.type][4][i],
                            GameObject.pointX[carModel.type][4][i],
                            GameObject.pointZ[carModel.type][4][i]);
                    rearTrailEmitters[i].setRotation(heading, bodyRoll, rollAngle, -2048, 0);
                    rearTrailEmitters[i].update();
                }
            }

            if (boosting && !finished) {
                smokeEmitter.setOffset(posX, posY, posZ, 0, 0, 0);
                smokeEmitter.setRotation(targetHeading, 0, 0, -2048, 0);

                // Smoke colour follows the speed readout: 53 at screenMinX, 101 at screenEdgeX,
                // and 77 halfway.
                int smokeRate = 53 + 48 * (Game.speedReadout - screenMinX) / (screenEdgeX - screenMinX);
                smokeEmitter.setColor(0, smokeRate, 0x4F, 0x4F, 0xAF);
                smokeEmitter.setColor(1, smokeRate, 0xC7, 0x9E, 0xB7);

                smokeEmitter.update();
            }

            effectCooldown--;
            if (effectCooldown < 0) {
                effectCooldown = 0;
            }

            // Landing sparks come from both sides, half a width out, angled 128 away from straight
            // back.
            if (bumpTimer > 0 && !finished) {
                for (int i = 0; i < 2; i++) {
                    sideSparkEmitters[i].setOffset(posX, posY, posZ, 0, (i > 0 ? 1 : -1) * halfWidth, 5);
                    sideSparkEmitters[i].setRotation(heading, 0, 0, -2048 - (i > 0 ? 1 : -1) * 128, 16);
                    sideSparkEmitters[i].update();
                }
            }
            // Contact sparks come from the struck side: +halfWidth for side 2, -halfWidth for side
            // 4, and the centre otherwise.
            if (alive && touching && !finished) {
                int sparkDir = 0;
                if (contactSide == 2) {
                    sparkDir = 1;
                } else if (contactSide == 4) {
                    sparkDir = -1;
                }
                skidEmitter.setOffset(posX, posY, posZ, 0, sparkDir * halfWidth, 50);
                skidEmitter.setRotation(heading, 0, 0, -2048 - 128 * sparkDir, 64);
                skidEmitter.update();
            }
        }

        // Type 3 resets the timer to 10 each call, so after the decrement its sparks stay on.
        if (trackType == 3) {
            sparkTimer = 10;
        }

        sparkTimer--;
        if (sparkTimer < 0) {
            sparkTimer = 0;
        }

        if (trackType == 4 || (trackType == 1 && Game.raceMode == 3)) {
            updateWobble();
        }
    }

    /**
     * Moves frameTicks per call and reverses at 0 and 500.
     */
    private void updateWobble() {
        wobbleOffset += wobbleDirection * Game.frameTicks;
        if (wobbleOffset < 0) {
            wobbleOffset = 0;
            wobbleDirection = 1;
        }
        if (wobbleOffset > 500) {
            wobbleOffset = 500;
            wobbleDirection = -1;
        }
    }

    /**
     * Draws per-wheel extras at each point of group 2. The effect model is drawn facing backward
     * with the pitch and roll negated. When driveMode is 2 and not finished, exhaust models are
     * drawn scaled by the wobble.
     */
    public final void renderWheels(Graphics3D graphics) {
        if (!alive) {
            return;
        }
        // Maps the wobble from 0..500 onto 0..8.
        float wobbleScale = 8.0F * wobbleOffset / 500.0F;
        int wheelCount = GameObject.pointX[carModel.type] == null ? 0
                : GameObject.pointX[carModel.type][2] == null ? 0
                        : GameObject.pointX[carModel.type][2].length;

        for (int i = 0; i < wheelCount; i++) {
            Transform transform = FixedMath.tempTransform2;
            carModel.getPointTransform(transform, 2, i, true, true);

            if (effectModel != null) {
                effectModel.setPosition(GameObject.pointWorldX, GameObject.pointWorldY, GameObject.pointWorldZ,
                        steerSetpoint - 2048, -bodyRoll, -rollAngle);
                effectModel.render(graphics);
            }

            if (!finished && Game.driveMode == 2) {
                exhaustModel.transform.set(transform);
                // The first point scales by 8 - w and the rest by w, so they pulse in opposite
                // phase.
                exhaustModel.transform.postScale(1.0F, i == 0 ? 8.0F - wobbleScale : wobbleScale, i == 0 ? 8.0F - wobbleScale : wobbleScale);
                exhaustModel.renderAt(graphics, 0, i);
            }
        }
    }

    /**
     * Draws the body, side car, wheels and attached effects. The wheel and dust parts reuse
     * carModel after re-posing it, so the order of calls here matters.
     */
    public final void renderAll(Graphics3D graphics) {
        if (!alive) {
            return;
        }

        // A type 3 wreck is hidden for its last frames, once finishDelay drops below 10.
        if (trackType == 3 && finished && lifeTimer <= 0 && finishDelay < 10) {
            return;
        }

        if (trackType == 1 && !finished) {
            if (touching && trackType == 1) {
                skidEmitter.render(graphics);
            }
            if (bumpTimer > 0) {
                sideSparkEmitters[0].render(graphics);
                sideSparkEmitters[1].render(graphics);
            }
        }

        int savedZ = posZ;
        // The shake alternates sign each frame with size visualClock / 4000, so 12000 gives ±3. It
        // is undone before the wheels draw.
        if (trackType == 1 && Game.trackIndex == 22 && Game.driveMode == 1) {
            posZ += (1 - ((int) Game.frameCounter & 1) * 2) * (Game.visualClock / 4000);
        }

        carModel.setPosition(posX, posY, posZ, steerSetpoint, bodyRoll, rollAngle);
        carModel.render(graphics);

        GameObject sideCar;
        if (hasSideCar) {
            // A lean of 220 or more swaps in the alternate side car, posed like the body and
            // mirrored for a negative lean.
            if ((yawOffset < 0 ? -yawOffset : yawOffset) >= 220) {
                shadowModelAlt.setPosition(
                        carModel.posX,
                        carModel.posY,
                        carModel.posZ,
                        carModel.yaw,
                        carModel.pitch,
                        carModel.roll);
                shadowModelAlt.setMirrored(yawOffset < 0);
                sideCar = shadowModelAlt;
            } else {
                sideCar = shadowModel;
            }
            sideCar.render(graphics);
        } else if (shadowModel != null) {
            sideCar = shadowModel;
            sideCar.render(graphics);
        }

        // This clears the rollAngle field, not only the drawn pose. The value stays 0 until
        // updatePhysics sets it again.
        if (trackType == 1 && Game.driveMode == 1) {
            rollAngle = 0;
            posZ = savedZ;
            carModel.setPosition(posX, posY, posZ, steerSetpoint, bodyRoll, rollAngle);
        }

        if (wheelModel != null) {
            if (Game.trackIndex == 22) {
                // turn the wheel texture with speed
                int wheelSpin = distanceAlong * Game.frameTicks >> 13;
                // The spin follows distance moved. Speed 10000 at 66 ticks moves 80, which gives a
                // step of 145, tripled to 435 while sliding.
                int spinStep = wheelSpin * 58 >> 5;
                if (cornering || drifting) {
                    spinStep *= 3;
                }
                wheelAngle += spinStep;
                int spinAngle = FixedMath.wrapAngle(wheelAngle);

                // The texture turns about its centre: move the centre to the origin, rotate, and
                // move it back.
                FixedMath.tempTransform2.setIdentity();
                FixedMath.tempTransform2.postTranslate(0.5F, 0.5F, 0.5F);
                FixedMath.tempTransform2.postRotate(-spinAngle, 0.0F, 0.0F, 1.0F);
                FixedMath.tempTransform2.postTranslate(-0.5F, -0.5F, -0.5F);

                ((Transformable) wheelModel.texture.m_image2d).setTransform(FixedMath.tempTransform2);
            }

            // The wheels are posed without the nose lift and dip, and without the lean when there
            // is no side car, so they follow the terrain but not the body's motion.
            if ((rollAngle != 0 || bodyRoll != 0) && !finished) {
                if (hasSideCar) {
                    carModel.setPosition(posX, posY, posZ,
                            steerSetpoint, bodyRoll - bounceA - bounceB,
                            rollAngle);
                } else {
                    carModel.setPosition(posX, posY, posZ,
                            steerSetpoint, bodyRoll - bounceA - bounceB,
                            rollAngle - yawOffset);
                }
            }

            wheelModel.render(graphics);
        }

        if (trackType == 1 && !finished && boosting) {
            smokeEmitter.render(graphics);
        }

        int dustCount = GameObject.pointX[carModel.type] == null ? 0
                : GameObject.pointX[carModel.type][0] == null ? 0
                        : GameObject.pointX[carModel.type][0].length;

        if (dustTimer > 0 && dustCount != 0 && dustModel != null) {
            int dustScale = 1;
            // From gear 2 the dust stretches as its timer runs down: timer 10 gives 15 * 10 / 20 =
            // 7. Below gear 2 the width is 1.
            if (gear >= 2) {
                dustScale = 15 * (20 - dustTimer) / 20;
            }

            for (int i = 0; i < dustCount; i++) {
                // Called for its pointWorldX/Y/Z results. The transform it writes is reset on the
                // next call.
                carModel.getPointTransform(dustModel.transform, 0, i, true, false);
                dustModel.transform.setIdentity();
                dustModel.transform.postTranslate(
                        GameObject.pointWorldX / GameFlags.worldScale,
                        GameObject.pointWorldY / GameFlags.worldScale,
                        GameObject.pointWorldZ / GameFlags.worldScale);

                dustModel.transform.postRotate(Game.displayAngle / 11.37F, 0.0F, 0.0F, 1.0F);
                dustModel.transform.postScale(dustScale, 1.0F, 1.0F);
                dustModel.render(graphics);
            }
        }

        int sparkCount = GameObject.pointX[carModel.type] == null ? 0
                : GameObject.pointX[carModel.type][1] == null ? 0
                        : GameObject.pointX[carModel.type][1].length;

        // Spark actors are placed at the points in group 1, using the model transform directly.
        if (sparkTimer > 0 && sparkModel != null) {
            for (int i = 0; i < sparkCount; i++) {
                carModel.getPointTransform(sparkModel.transform, 1, i, false, true);
                sparkModel.render(graphics);
            }
        }

        int rearCount = GameObject.pointX[carModel.type] == null ? 0
                : GameObject.pointX[carModel.type][4] == null ? 0
                        : GameObject.pointX[carModel.type][4].length;

        // Flame models follow the boost stage, so the second boost draws differently from the
        // first.
        if (trackType == 1 && rearCount != 0 && boosting && !finished) {
            for (int i = 0; i < rearCount; i++) {
                rearTrailEmitters[i].setModelIndex(boostIndex);
                rearTrailEmitters[i].render(graphics);
            }
        }
    }
}
