/*
 * Runs the game as a MIDlet. The constructor creates the Game canvas, shows it and starts it on
 * its own thread. Start and pause append "1" and "2" to Game.sessionLog and resume or pause the
 * game. Destroy stops the game and opens the URL chosen in OptionMenu when it is longer than two
 * characters.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftA33D
  extends MIDlet
{
  static GloftA33D instance;
  static Game game = null;
  static Display display = null;
  
  public GloftA33D()
  {
    instance = this;
    game = new Game();
    Display.getDisplay(this).setCurrent(game);
    new Thread(game).start();
  }
  
  public final void startApp()
  {
    Game.sessionLog = new StringBuffer().append(Game.sessionLog).append("1").toString();
    display = Display.getDisplay(this);
    display.setCurrent(game);
    if (Game.resumeNeeded) {
      Game.resumeGame();
    }
  }
  
  public final void pauseApp()
  {
    Game.sessionLog = new StringBuffer().append(Game.sessionLog).append("2").toString();
    Game.pauseGame();
    notifyPaused();
  }
  
  public final void destroyApp(boolean unconditional)
  {
    if (game != null)
    {
      Game.stopGame();
      if ((OptionMenu.selectedUrl != null) && (OptionMenu.selectedUrl.length() > 2)) {
        try
        {
          // State is saved before platformRequest; an exception from either call is swallowed so
          // shutdown still goes on.
          Game.saveState();
          instance.platformRequest(OptionMenu.selectedUrl);
        }
        catch (Exception localException) {}
      }
    }
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
    game = null;
  }
}
