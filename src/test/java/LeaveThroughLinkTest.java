import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Choosing a link in the menu leaves the game through destroyApp, with the race kept for the
 * next start.
 */
public class LeaveThroughLinkTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start("Race-City", "4");
  }

  @Test
  public void choosingAListEntryLeavesWithTheStateSavedAndReadBack() throws Exception
  {
    // Star opens the menu. Twelve frames with key code 0 let it settle, three presses of 6 move
    // right and 8 moves down.
    LinksMenuTest.press(Canvas.KEY_STAR);
    for (int i = 0; i < 12; i++)
    {
      LinksMenuTest.press(0);
    }
    for (int i = 0; i < 3; i++)
    {
      LinksMenuTest.press(Canvas.KEY_NUM6);
    }
    LinksMenuTest.press(Canvas.KEY_NUM8);
    // the game's own thread takes the key and leaves
    GloftA33D.game.keyPressed(Canvas.KEY_NUM5);
    Game.resumeGame();
    // Waits up to 100 × 20 ms = 2 s for the MIDlet to clear game.
    for (int i = 0; i < 100 && GloftA33D.game != null; i++)
    {
      Thread.sleep(20);
    }
    assertEquals("http://localhost/links/wh-amar", OptionMenu.selectedUrl);
    assertFalse(Game.running);
    assertNull(GloftA33D.game);
    Game.settings[1] = 0;
    Game.loadState();
    assertEquals(4, Game.settings[1]);
    Game.settings[1] = 0;
    // A second load keeps the 0, so the state saved on leaving is read back only once.
    Game.loadState();
    assertEquals(0, Game.settings[1]);
  }
}
