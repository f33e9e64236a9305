import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Race mode 3 from the JAD: the player drives a siren car after the rival.
 */
public class PoliceChaseTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start("Race-Mode", "3", "Race-City", "2", "Race-Car", "5");
  }

  @Test
  public void thePlayerChasesWithSirenAndFullNitroAndNoPoliceBehind()
  {
    assertEquals(2, Game.currentCity);
    assertEquals(RacerSprite.trackInfo[5][0], Game.player.carModel.type);
    assertNotNull(Game.player.effectModel);
    // 1000000 is the full nitro a chase starts with.
    assertEquals(1000000, Game.player.throttleLevel);
    GloftA33D.game.keyPressed(Canvas.KEY_NUM2);
    // Ten frames past POLICE_DELAY, the police car has still not joined.
    Emulator.frames(Game.POLICE_DELAY + 10);
    assertFalse(Game.racerC.alive);
    // taking the rival down gives the chase's own message
    Game.racerA.contactRacer = Game.player;
    // A lifeTimer of -1 with the player as contact counts as the player's takedown. A chase gives
    // 347 where a normal race gives 344.
    Game.racerA.lifeTimer = -1;
    Emulator.frames(1);
    assertEquals(347, Game.messageId);
  }
}
