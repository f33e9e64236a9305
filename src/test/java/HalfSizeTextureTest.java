import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Car textures at half size painted into images, with Race-Mutable-Textures and
 * Race-Full-Size-Textures both off.
 */
public class HalfSizeTextureTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start("Race-Car", "8", "Race-Rival", "1", "Race-Mutable-Textures", "0", "Race-Full-Size-Textures", "0");
  }

  @Test
  public void everyLoadGetsARace()
  {
    assertEquals(Game.STATE_RACE, Game.state);
    // The second load reads the same JAD settings and must also reach the race.
    Emulator.newRace();
    assertEquals(Game.STATE_RACE, Game.state);
  }
}
