/*
 * Checks that each loader reads the shipped data into the static tables the race uses: fixed-point
 * trig tables, one track per city, each car's speed curve and model points, and the text layout.
 * The emulator is started once for the class, so every test reads and overwrites the same static
 * state of Game, RoadTrack and GameObject. The last two tests feed a missing pack name and a
 * two-byte track to check that the loaders report failure instead of loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each loader reads the shipped files through Game's readers.
 */
public class DataTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start();
  }

  @Test
  public void mathTablesGiveSineCosineAndArcTangent()
  {
    // sin(1024) gives the maximum 4096 and cos(2048) gives -4096, so a quarter turn is 1024 units
    // and a full turn is 4096. The eighth turn 512 is allowed within 2. The expected 3072 for
    // atan2(0, -5) is three quarters of a turn, so the result is counted from 0 up to 4095 rather
    // than signed.
    FixedMath.loadTables();
    assertEquals(4096, FixedMath.sin(1024));
    assertEquals(-4096, FixedMath.cos(2048));
    assertEquals(512, FixedMath.atan2(1000, 1000), 2);
    assertEquals(3072, FixedMath.atan2(0, -5));
  }

  @Test
  public void everyCityTrackLoadsAsAClosedLoopWithItsObjects()
  {
    for (int city = 0; city < 7; city++)
    {
      // The city is read from settings[1] when Emulator.newRace steps the loading state, so this
      // must be set before that call.
      Game.settings[1] = city;
      Emulator.newRace();
      assertEquals(Game.STATE_RACE, Game.state);
      assertTrue(RoadTrack.sectionCount > 0);
      // Each track point takes six entries in trackVertices. The last point's block starts at
      // (trackLength - 1) * 6, so for trackLength 100 it starts at 594. Equal values there and at
      // 0..5 mean the loop ends where it began.
      int last = (RoadTrack.trackLength - 1) * 6;
      for (int i = 0; i < 6; i++)
      {
        assertEquals(RoadTrack.trackVertices[i], RoadTrack.trackVertices[last + i]);
      }
      assertTrue(RoadTrack.objectCount > 0);
      for (int i = 0; i < RoadTrack.objectCount; i++)
      {
        assertTrue(GameObject.isMeshLoaded(((GameObject) RoadTrack.objects[i]).type));
      }
      assertTrue(RoadTrack.backdropWidth > 0);
      assertNotNull(RoadTrack.groundTexture.m_image2d);
    }
  }

  @Test(timeout = 20000)
  public void everyCarGivesASpeedCurveThatSetDistanceSearchesAndThePointsItsModelsUse()
  {
    for (int car = 0; car < 16; car++)
    {
      // The first argument is 2 for cars 0 to 11, 4 for car 12 and 3 for cars 13 to 15.
      RacerSprite racer = new RacerSprite(car < 12 ? 2 : car == 12 ? 4 : 3, car);
      // The car data entry is read while /cars is open, and computeSegments runs only after
      // loadTrackData has filled it. The model is then loaded inside its own open and close of
      // /meshprop.
      Game.openResource("/cars", false);
      racer.loadTrackData(Game.readEntry(RacerSprite.trackInfo[car][2], false));
      Game.closeResource();
      racer.computeSegments();
      Game.openPack("/meshprop", true);
      racer.loadTrackModel();
      Game.closePack();
      if (car <= 12)
      {
        // The slot that setDistance returns must bracket the target: lengthLookup[slot] <= target
        // <= lengthLookup[slot + 1]. This is checked only for cars 0 to 12.
        int slot = racer.setDistance(racer.maxSpeed / 3);
        assertTrue(racer.lengthLookup[slot] <= racer.maxSpeed / 3);
        assertTrue(racer.lengthLookup[slot + 1] >= racer.maxSpeed / 3);
      }
      // trails for all; dust only where createEffects makes a dust model, lights only for the police
      short[][] points = GameObject.pointX[RacerSprite.trackInfo[car][0]];
      assertEquals(4, points[3].length);
      assertEquals(car < 12, points[0] != null);
      assertEquals(car == 12, points[2] != null);
    }
  }

  @Test
  public void textAndFontLayOutTheRaceMessages()
  {
    // Laying out message 344 must set a positive line width and take the line height from the menu
    // font's first frame.
    Game.menuSprite.layoutSegment(344);
    assertTrue(BackdropImage.maxLineWidth > 0);
    assertEquals(Game.menuSprite.getFirstFrameHeight(), BackdropImage.textHeight);
  }

  @Test
  public void aMissingPackReadsAsAbsent()
  {
    assertFalse(Game.openResource("/none", false));
  }

  @Test
  public void aTrackCutShortIsReportedAsNotLoaded()
  {
    // readOffset is static, so it is reset here; otherwise an offset left by an earlier load would
    // be used for this short array.
    RoadTrack.readOffset = 0;
    assertFalse(RoadTrack.loadTrack(new byte[] {1, 0}));
  }
}
