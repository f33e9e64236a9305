/*
 * Drives the race through the same key calls a device makes and steps it frame by frame with
 * Emulator.frames. It then reads the player's and rival's fields to check speed, steering, laps,
 * pickups, obstacles, drift hints, wall push-back and respawn. Every test starts from a freshly
 * loaded race (@Before). Held keys are cleared afterwards (@After), because keyPressed without
 * keyReleased leaves bits set in the static Game.keys. driveAcrossTheLine is also used by
 * LapDownTest, so changes to it affect both classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race as Game starts, loads and drives it, with the keys as a player presses them.
 */
public class RaceTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start();
  }

  @Before
  public void newRace()
  {
    Emulator.newRace();
  }

  @After
  public void releaseKeys()
  {
    // Without this, the accelerator held by one test would still be pressed when the next race
    // starts.
    Game.keys = 0;
  }

  @Test
  public void theMidletShowsTheGameWithARaceLoaded()
  {
    assertSame(GloftA33D.game, Display.getDisplay(GloftA33D.instance).getCurrent());
    assertEquals(Game.STATE_RACE, Game.state);
  }

  @Test
  public void acceleratorMovesThePlayerAlongTheTrackAndTheRivalDrives()
  {
    RacerSprite player = Game.player;
    int rivalProgress = Game.racerA.trackProgress;
    // KEY_NUM2 accelerates and stays held, because it is never released in the test.
    GloftA33D.game.keyPressed(Canvas.KEY_NUM2);
    Emulator.frames(40);
    // Speed and progress are sampled after 40 frames and compared after 80, so this checks that
    // the car keeps speeding up and advancing. The rival is checked too, though no key drives it.
    int speed = player.speedKmh;
    int progress = player.trackProgress;
    Emulator.frames(40);
    assertTrue(speed > 0);
    assertTrue(player.speedKmh > speed);
    assertTrue(player.trackProgress > progress);
    assertTrue(Game.racerA.trackProgress > rivalProgress);
  }

  @Test
  public void steeringTurnsTheCarLeftAndRight()
  {
    RacerSprite player = Game.player;
    GloftA33D.game.keyPressed(Canvas.KEY_NUM2);
    Emulator.frames(30);
    // angleDistance is signed. Four frames of left steering must move the heading by more than 20
    // units one way and right steering by more than 20 the other way. KEY_NUM4 is released first
    // so that both steering keys are never held together.
    int heading = player.heading;
    GloftA33D.game.keyPressed(Canvas.KEY_NUM4);
    Emulator.frames(4);
    assertTrue(FixedMath.angleDistance(player.heading, heading) > 20);
    GloftA33D.game.keyReleased(Canvas.KEY_NUM4);
    heading = player.heading;
    GloftA33D.game.keyPressed(Canvas.KEY_NUM6);
    Emulator.frames(4);
    assertTrue(FixedMath.angleDistance(player.heading, heading) < -20);
  }

  /**
   * Puts the player just before the line with the whole loop behind it, and holds accelerate.
   */
  static void driveAcrossTheLine()
  {
    // The player is placed 12 points before the end of the loop, for example at point 88 of 100.
    // maxSegmentSeen is set to the same point so that the player counts as having driven the rest
    // of the loop.
    int point = RoadTrack.trackLength - 12;
    Game.player.placeOnTrack(point);
    Game.player.maxSegmentSeen = point;
    GloftA33D.game.keyPressed(Canvas.KEY_NUM2);
    int laps = Game.player.lapCounter;
    // This stops as soon as lapCounter changes, or after 300 frames if it never does.
    for (int i = 0; i < 300 && Game.player.lapCounter == laps; i++)
    {
      Emulator.frames(1);
    }
  }

  @Test
  public void aLapIsCountedAndBringsTakenPickupsBack()
  {
    Entity pickup = null;
    // The loop has no other bound, so it relies on the track holding an object with effect code 2
    // or more.
    for (int i = 0; pickup == null; i++)
    {
      if (RoadTrack.objects[i].getEffectCode() >= 2)
      {
        pickup = RoadTrack.objects[i];
      }
    }
    // The pickup is marked as taken by hand, so it is the lap crossing that must make it active
    // again.
    pickup.m_active = false;
    driveAcrossTheLine();
    assertEquals(1, Game.player.lapCounter);
    assertTrue(pickup.m_active);
    assertEquals(Game.STATE_RACE, Game.state);
  }

  @Test
  public void theLastLapEndsTheRaceAndAKeyStartsAnother()
  {
    // trackTable[city][track][0] is the lap count, so setting lapCounter one below it makes this
    // crossing the last lap; with 3 laps, lapCounter starts at 2.
    Game.player.lapCounter = Game.trackTable[Game.currentCity][Game.currentTrack][0] - 1;
    driveAcrossTheLine();
    // The switch to STATE_END happens on the frame after the crossing.
    Emulator.frames(1);
    assertEquals(Game.STATE_END, Game.state);
    GloftA33D.game.keyPressed(Canvas.KEY_NUM5);
    // KEY_NUM5 at the end screen loads a new race within 10 frames, with lapCounter back at 0.
    Emulator.frames(10);
    assertEquals(Game.STATE_RACE, Game.state);
    assertEquals(0, Game.player.lapCounter);
  }

  @Test
  public void runningIntoAPickupTakesItAndFillsNitro()
  {
    Emulator.toRoadMiddle();
    int nitro = Game.player.throttleLevel;
    GloftA33D.game.keyPressed(Canvas.KEY_NUM2);
    int taken = 0;
    // taken is counted again each frame and the loop stops at the first frame where any object is
    // inactive. Requiring exactly 1 means only one object was taken on that frame.
    for (int i = 0; i < 200 && taken == 0; i++)
    {
      Emulator.frames(1);
      for (int j = 0; j < RoadTrack.objectCount; j++)
      {
        taken += RoadTrack.objects[j].m_active ? 0 : 1;
      }
    }
    assertEquals(1, taken);
    assertTrue(Game.player.throttleLevel > nitro);
  }

  @Test
  public void anObstacleKnocksTheCarBackAndCostsLife()
  {
    Emulator.toRoadMiddle();
    GloftA33D.game.keyPressed(Canvas.KEY_NUM2);
    // The race starts with lifeTimer at 350, so any drop below that marks the first hit.
    for (int i = 0; i < 300 && Game.player.lifeTimer == 350; i++)
    {
      Emulator.frames(1);
    }
    assertTrue(Game.player.lifeTimer < 350);
    assertTrue(Game.player.knockbackSpeed > 0);
    // The object hit has effect code 1, set apart from pickups, which have codes 2 and above.
    assertTrue(Game.player.contactItem.getEffectCode() == 1);
  }

  @Test
  public void aDriftZoneShowsTheHintAndTheDriftKeysStartTheAutoSteer()
  {
    GloftA33D.game.keyPressed(Canvas.KEY_NUM2);
    for (int i = 0; i < 400 && !Game.steerHint; i++)
    {
      Emulator.frames(1);
    }
    assertTrue(Game.steerHint);
    Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
    GloftA33D.game.paint(screen.getGraphics());
    int[] pixel = new int[1];
    // One pixel is read at x = 15, halfway down the screen, and must be yellow once the alpha byte
    // is masked off.
    screen.getRGB(pixel, 0, 1, 15, Game.screenHeight >> 1, 1, 1);
    assertEquals(0xFFFF00, pixel[0] & 0xFFFFFF);
    // KEY_NUM4 and KEY_NUM1 held together for one frame must start the drift and set hudCue to
    // 331.
    GloftA33D.game.keyPressed(Canvas.KEY_NUM4);
    GloftA33D.game.keyPressed(Canvas.KEY_NUM1);
    Emulator.frames(1);
    assertTrue(Game.player.drifting);
    assertEquals(331, Game.hudCue);
  }

  /**
   * The timeout makes the test fail instead of hanging if pushing the car back onto the road never
   * ends.
   */
  @Test(timeout = 10000)
  public void aWallHitOnTheStartLinePushesTheCarBackOnTheRoad()
  {
    RacerSprite player = Game.player;
    // the shipped tracks start on a straight along +x with the right edge below: the car stands
    // just past the line, turned into the right edge with a corner over it, so the push back onto
    // the road finds its rear corner in the road's first triangle
    player.placeOnTrack(0);
    player.posX = RoadTrack.rightEdgeX(0) + 126;
    player.posY = RoadTrack.rightEdgeY(0) + 70;
    player.heading = player.targetHeading = -181;
    player.clearFlag(-1);
    Emulator.frames(2);
    // A result of 0 or more means the car's position is found on the road again.
    assertTrue(RoadTrack.findNearestCrossing(player.posX, player.posY) >= 0);
  }

  @Test
  public void aWreckedPlayerComesBackOnTheTrack()
  {
    Emulator.frames(5);
    // A lifeTimer below zero wrecks the player. The loop waits until finished has been seen true
    // and then false again, which means the respawn happened within 40 frames.
    Game.player.lifeTimer = -1;
    boolean wrecked = false;
    for (int i = 0; i < 40 && !(wrecked && !Game.player.finished); i++)
    {
      Emulator.frames(1);
      wrecked |= Game.player.finished;
    }
    assertTrue(wrecked);
    assertTrue(Game.player.alive);
    assertFalse(Game.player.finished);
    assertTrue(Game.player.lifeTimer > 0);
  }
}
