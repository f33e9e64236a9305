import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Race mode 1 from the JAD: the rival starts out of the race and joins after the player's first lap.
 */
public class LapDownTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start("Race-Mode", "1");
  }

  @Test
  public void theRivalStartsOutAndJoinsAfterTheFirstLap()
  {
    assertEquals(1, Game.raceMode);
    assertFalse(Game.racerA.alive);
    // Twenty frames with no lap driven leave the rival still out.
    Emulator.frames(20);
    assertFalse(Game.racerA.alive);
    RaceTest.driveAcrossTheLine();
    assertEquals(1, Game.player.lapCounter);
    assertTrue(Game.racerA.alive);
  }
}
