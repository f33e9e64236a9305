/*
 * Starts the game with a JAD in which each link property is given a value, set to DEL or NO, or
 * left out, and checks the option list and URLs that OptionMenu builds from it. It then drives the
 * menu the way a player does and pauses and resumes the MIDlet. press sends one full key tap: key
 * down, one frame, key up, then a paint. Each tap is therefore seen by both the update and the
 * drawing code. OptionMenu and Game state is static, so the tests reload a race first and undo
 * what they set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The links menu from the race with the links a JAD gives, and pausing and resuming the MIDlet.
 */
public class LinksMenuTest
{
  static final String RF07 = "http://localhost/links/rf07";
  static final String AMAR = "http://localhost/links/amar";

  @BeforeClass
  public static void start() throws Exception
  {
    // A null value leaves that property out of the written JAD entirely, which is different from
    // giving it DEL or NO.
    Emulator.start("URL-MMN", "DEL", "URL-GANG", "NO", "URL-RF07", RF07, "URL-SPORTS", null, "URL-OPERATOR", null,
      "URL-WH-SPTM", null, "URL-WH-AMAR", AMAR, "URL-WH-LOST", null, "URL-WH-TO07", null,
      "URL-WH", "http://localhost/links/wh", "URL-BS-BBRK", null, "URL-BS-MDPL", null, "URL-BS-BRBO", null, "URL-BS", null);
  }

  /**
   * The key is released before the paint, so the painted frame shows the state after the tap.
   */
  static void press(int keyCode)
  {
    GloftA33D.game.keyPressed(keyCode);
    Emulator.frames(1);
    GloftA33D.game.keyReleased(keyCode);
    GloftA33D.game.paint(Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics());
  }

  @Test
  public void theMenuListsTheOptionsTheLinkRulesKeep()
  {
    // DEL removes option 0, NO keeps option 1 without a link, a missing value drops option 5 but
    // keeps option 6, and of the two groups only the one with values is listed
    assertEquals(4, OptionMenu.optionCount);
    // optionIds lists the kept option ids in order at positions 0 to 3, while urls is indexed by
    // option id rather than by list position, as the reads of urls[1], urls[2] and urls[6] show.
    assertArrayEquals(new int[] { 1, 2, 3, 6 }, new int[] { OptionMenu.optionIds[0], OptionMenu.optionIds[1],
      OptionMenu.optionIds[2], OptionMenu.optionIds[3] });
    assertNull(OptionMenu.urls[1]);
    assertEquals(RF07, OptionMenu.urls[2]);
    assertNull(OptionMenu.urls[6]);
    assertEquals(2, OptionMenu.group3Count);
    // The one AMAR link of the group that has values is stored in itemKeys[0][0].
    assertEquals(AMAR, OptionMenu.itemKeys[0][0]);
  }

  @Test
  public void keysMoveThroughTheMenuWrapAroundSelectAndGoBack()
  {
    Emulator.newRace();
    press(Canvas.KEY_STAR);
    assertEquals(Game.STATE_MENU, Game.state);
    // Key code 0 is no key, so these presses only let frames pass until OptionMenu reaches state
    // 1.
    for (int i = 0; i < 12; i++)
    {
      press(0);
    }
    assertEquals(1, OptionMenu.state);
    // With four options listed, four moves right end at position 0, so stepping past the last
    // entry wraps to the first.
    for (int i = 0; i < 4; i++)
    {
      press(Canvas.KEY_NUM6);
    }
    assertEquals(0, OptionMenu.cursor);
    press(Canvas.KEY_NUM4);
    assertEquals(6, OptionMenu.currentOption);
    press(Canvas.KEY_NUM4);
    assertTrue(OptionMenu.isListType);
    // KEY_NUM8 moves the list selection down from 0 to 1 and KEY_NUM2 moves it back up.
    press(Canvas.KEY_NUM8);
    assertEquals(1, OptionMenu.selectedIndex);
    press(Canvas.KEY_NUM2);
    assertEquals(0, OptionMenu.selectedIndex);
    press(Canvas.KEY_NUM4);
    // handleKey(6) is called directly, not through press. selectedUrl is static, so it is cleared
    // afterwards to keep the RF07 link from carrying into later checks.
    OptionMenu.handleKey(6);
    assertEquals(RF07, OptionMenu.selectedUrl);
    OptionMenu.selectedUrl = null;
    // Key -7, then one empty frame, leaves the menu and returns to the race.
    press(-7);
    press(0);
    assertEquals(Game.STATE_RACE, Game.state);
  }

  @Test
  public void pauseFreezesTheLoopAndResumeRunsItAgain() throws Exception
  {
    Emulator.newRace();
    String log = Game.sessionLog;
    // After pauseApp the loop must stop, so frameCounter stays the same across 300 ms of wall
    // time.
    GloftA33D.instance.pauseApp();
    long frame = Game.frameCounter;
    Thread.sleep(300);
    assertEquals(frame, Game.frameCounter);
    GloftA33D.instance.startApp();
    // startApp appends "21" to sessionLog.
    assertEquals(log + "21", Game.sessionLog);
    // This waits up to 40 × 50 ms for the resumed loop to run a frame of its own.
    for (int i = 0; i < 40 && Game.frameCounter == frame; i++)
    {
      Thread.sleep(50);
    }
    // The loop is held again and Emulator.now is moved to the game's clock, because frames()
    // advances now by FRAME_MS from wherever it was.
    Game.pauseGame();
    Emulator.now = Game.nowMs;
    assertTrue(Game.frameCounter > frame);
  }
}
