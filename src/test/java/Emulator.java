import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Starts the MIDlet as the README does, in MicroEmulator's headless host, here in the test's JVM
 * and class loader, from the shipped JAD with some properties changed; then holds the game loop
 * (Game.pauseGame) so that a test drives the frames itself.
 */
final class Emulator
{
  static long now;

  /**
   * properties: name, value pairs put into the JAD; a null value leaves the property out.
   */
  static void start(String... properties) throws Exception
  {
    // The JAD is written to a temporary copy, so the shipped file stays as it is.
    File jad = File.createTempFile("GloftA33D", ".jad");
    jad.deleteOnExit();
    StringBuffer text = new StringBuffer();
    BufferedReader in = new BufferedReader(new FileReader("src/main/jad/GloftA33D.jad"));
    for (String line; (line = in.readLine()) != null; )
    {
      // A JAD line whose name is given in properties is dropped. The given value replaces it, or
      // nothing replaces it when the value is null. Every line needs a ':'; an empty line makes
      // substring throw.
      if (!isSet(properties, line.substring(0, line.indexOf(':'))))
      {
        text.append(line).append('\n');
      }
    }
    in.close();
    // Properties must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < properties.length; i += 2)
    {
      if (properties[i + 1] != null)
      {
        text.append(properties[i]).append(": ").append(properties[i + 1]).append('\n');
      }
    }
    FileWriter out = new FileWriter(jad);
    out.write(text.toString());
    out.close();
    final String[] args = { "--appclassloader", "system", "GloftA33D", "--propertiesjad", jad.getPath() };
    // Headless runs on its own thread so that this one can poll Game.state meanwhile.
    new Thread()
    {
      public void run()
      {
        org.microemu.app.Headless.main(args);
      }
    }.start();
    // Waits up to 600 × 50 ms = 30 s. When time runs out it carries on, and the test's asserts
    // report the missing race.
    for (int i = 0; i < 600 && Game.state != Game.STATE_RACE; i++)
    {
      Thread.sleep(50);
    }
    Game.pauseGame();
    // From here on the clock goes on from the game's own time, so the first frame makes no jump.
    now = Game.nowMs;
  }

  static boolean isSet(String[] properties, String name)
  {
    for (int i = 0; i < properties.length; i += 2)
    {
      if (properties[i].equals(name))
      {
        return true;
      }
    }
    return false;
  }

  static void frames(int count)
  {
    for (int i = 0; i < count; i++)
    {
      // Each frame moves the clock by exactly FRAME_MS, whatever the wall clock does.
      Game.update(now += Game.FRAME_MS);
    }
  }

  /**
   * Loads the race again, as a key at the end of a race does.
   */
  static void newRace()
  {
    Game.state = Game.STATE_LOADING;
    Game.menuTick = 0;
    // At most 20 frames; a slower load leaves the state short of STATE_RACE.
    for (int i = 0; i < 20 && Game.state != Game.STATE_RACE; i++)
    {
      frames(1);
    }
  }

  /**
   * Puts the player on the middle of the road, so that it runs over the pickups and the obstacle
   * the shipped tracks place there.
   */
  static void toRoadMiddle()
  {
    RacerSprite player = Game.player;
    player.posX = RoadTrack.centerX(player.trackSegment);
    player.posY = RoadTrack.centerY(player.trackSegment);
  }
}
