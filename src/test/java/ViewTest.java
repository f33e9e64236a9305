/*
 * Checks the view that Game hands to the 3D engine and to RoadTrack, the drawing of race messages,
 * and two rendering paths for models. FixedMath.computeOffsets projects a world point through the
 * camera* fields into FixedMath.offsetX/offsetY. FixedMath.screenToWorld maps a screen offset back
 * through the cam* fields into worldX/Y/Z, so one test ties the two camera field sets together by
 * a round trip. Message checks paint whole frames into an image and compare one row of pixels
 * before, during and after the message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The camera Game keeps for the engine, the models drawn in its view, and the overlay it paints.
 */
public class ViewTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start();
  }

  @Test
  public void theCameraFollowsThePlayerForBothProjections()
  {
    Emulator.newRace();
    GloftA33D.game.keyPressed(Canvas.KEY_NUM2);
    // 30 frames of acceleration put the car in motion, then the keys are cleared so the camera is
    // read without steering input.
    Emulator.frames(30);
    Game.keys = 0;
    RacerSprite player = Game.player;
    // The target point is 2000 units ahead along visualHeading. Trig values are scaled by 4096, so
    // 2000 * cos >> 12 gives the x step: at heading 0 that is 2000 * 4096 >> 12 = 2000.
    int heading = player.visualHeading;
    // a point on the road ahead of the car is on screen, in the middle and below the horizon
    FixedMath.computeOffsets(Game.cameraFocal, Game.projectionScaleX, Game.projectionScaleY, Game.viewportWidth,
      Game.viewportHeight, Game.cameraForwardX, Game.cameraForwardY, Game.cameraForwardZ, Game.cameraUpX, Game.cameraUpY,
      Game.cameraUpZ, Game.cameraRightX, Game.cameraRightY, Game.cameraRightZ, Game.cameraX, Game.cameraY, Game.cameraZ,
      player.posX + (2000 * FixedMath.cos(heading) >> 12), player.posY + (2000 * FixedMath.sin(heading) >> 12), player.posZ);
    // An offset within 2 of zero means the point ahead is centred horizontally.
    assertEquals(0, FixedMath.offsetX, 2);
    // offsetY must lie between -viewportHeight / 2 and (viewHeight / 2) - scrollBase, so the point
    // stays inside the view on the road side of the horizon.
    assertTrue(FixedMath.offsetY < (Game.viewHeight >> 1) - RoadTrack.scrollBase);
    assertTrue(FixedMath.offsetY > -Game.viewportHeight / 2);
    // the point RoadTrack places at a screen offset through the cam* fields projects back there
    FixedMath.screenToWorld(Game.projScale, Game.clipLeft, Game.clipTop, Game.clipRight, Game.clipBottom,
      Game.camRightX, Game.camRightY, Game.camRightZ, Game.camForwardX, Game.camForwardY, Game.camForwardZ,
      Game.camUpX, Game.camUpY, Game.camUpZ, Game.camPosX, Game.camPosY, Game.camPosZ, 40, 30);
    // The world point that screenToWorld gives for offset (40, 30) must project back to within 3
    // of (40, 30). This holds only if the cam* fields and the camera* fields describe the same
    // view.
    FixedMath.computeOffsets(Game.cameraFocal, Game.projectionScaleX, Game.projectionScaleY, Game.viewportWidth,
      Game.viewportHeight, Game.cameraForwardX, Game.cameraForwardY, Game.cameraForwardZ, Game.cameraUpX, Game.cameraUpY,
      Game.cameraUpZ, Game.cameraRightX, Game.cameraRightY, Game.cameraRightZ, Game.cameraX, Game.cameraY, Game.cameraZ,
      FixedMath.worldX, FixedMath.worldY, FixedMath.worldZ);
    assertEquals(40, FixedMath.offsetX, 3);
    assertEquals(30, FixedMath.offsetY, 3);
  }

  /**
   * Paints a full frame and reads the 40 pixels centred across the screen at one third of its
   * height.
   */
  static int[] paintMessageRow()
  {
    Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
    GloftA33D.game.paint(screen.getGraphics());
    int[] row = new int[40];
    screen.getRGB(row, 0, 40, (Game.screenWidth >> 1) - 20, Game.screenHeight / 3, 40, 1);
    return row;
  }

  @Test
  public void aTakedownMessageIsDrawnForItsFramesThenCleared()
  {
    Emulator.newRace();
    Emulator.frames(5);
    // This row, painted with no message up, is the baseline for the comparisons below.
    int[] clear = paintMessageRow();
    // the player wrecks the rival
    Game.racerA.contactRacer = Game.player;
    Game.racerA.lifeTimer = -1;
    Emulator.frames(1);
    assertEquals(344, Game.messageId);
    // The message is still drawn after messageTime - 1 more frames and is gone one frame later. It
    // therefore stays up for messageTime frames, counting the frame that set it.
    Emulator.frames(Game.messageTime - 1);
    assertFalse(Arrays.equals(clear, paintMessageRow()));
    Emulator.frames(1);
    assertTrue(Arrays.equals(clear, paintMessageRow()));
  }

  @Test
  public void propShadowsLeaveTheirModelsColour()
  {
    Emulator.newRace();
    int shadowed = 0;
    for (int i = 0; i < RoadTrack.objectCount; i++)
    {
      if (RoadTrack.objects[i] instanceof GameObject)
      {
        GameObject prop = (GameObject) RoadTrack.objects[i];
        // Vertex buffers are indexed by mesh type, so props of one type share a buffer. Drawing a
        // silhouette with 0x99000000 must leave that buffer's default colour as it was.
        int color = GameObject.vertexBuffers[prop.type].getDefaultColor();
        prop.renderSilhouette(Graphics3D.getInstance(), 0, 0, 0x99000000);
        assertEquals(color, GameObject.vertexBuffers[prop.type].getDefaultColor());
        shadowed++;
      }
    }
    assertTrue(shadowed > 0);
  }

  @Test
  public void aPoliceCarThrowingDustIsDrawnWithoutADustModel()
  {
    Emulator.newRace();
    RacerSprite police = Game.racerC;
    int type = police.carModel.type;
    // The police type's slot 0 point arrays are set to one shared one-element array, and the car
    // is rendered with dustTimer running. The test passes if renderAll returns without throwing.
    GameObject.pointX[type][0] = GameObject.pointY[type][0] = GameObject.pointZ[type][0] = new short[1];
    police.alive = true;
    police.dustTimer = 5;
    police.renderAll(Graphics3D.getInstance());
  }

  @Test
  public void aPartOfKind3SharesTheQuadStrip()
  {
    // A part of kind 3 must use the very object held in stripCache[0], not a copy of it.
    MeshPart part = new MeshPart(3, 10, 10, 0);
    part.buildMesh();
    assertSame(MeshPart.stripCache[0], part.strip);
  }
}
