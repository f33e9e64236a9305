import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A side-car player car with the last listed colour, against a side-car rival: the colour frames of
 * both stay in the side car's colour tables.
 */
public class SideCarColourTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start("Race-Car", "6", "Race-Colour", "4", "Race-Rival", "2");
  }

  @Test
  public void theRaceLoadsWithTheRivalInAnotherColour()
  {
    assertEquals(Game.STATE_RACE, Game.state);
    // m_palette is the colour frame: 4 for the player, from Race-Colour, and 0 for the rival.
    assertEquals(4, Game.player.carModel.texture.m_palette);
    assertEquals(0, Game.racerA.carModel.texture.m_palette);
  }
}
