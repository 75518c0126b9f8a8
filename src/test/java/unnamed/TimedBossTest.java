package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The timed boss 24 of scene 17 beaten under its record, then the straight way on into boss 27's
 * room while the fall of boss 24 still has its events running (jobs.md J21), on a new game; the
 * way back through room 1 first is RoomsTest's.
 */
public class TimedBossTest
{
  @Test
  public void aRecordKillUnlocksItsEnchantAndTheStraightWayEndsInStoryNine() throws Exception
  {
    Game.toMainMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.waitForScreen(27, 1, 5000);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 30000);
    RoomsTest.walkRightInto(1);
    RoomsTest.closeBossInfo();
    RoomsTest.closeDialogue(54);
    RoomsTest.strikeDown(55);
    Game.waitForScreen(28, 0, 5000);
    Game.waitForScreen(7, 0, 10000);
    RoomsTest.walkRightInto(2);
    RoomsTest.closeBossInfo();
    RoomsTest.closeDialogue(60);
    RoomsTest.strikeDown(-1);
    int kill=RoomsTest.timer();
    RoomsTest.closeDialogue(61);
    // A record under 387 frames: the best time, and enchant 23 (event 113) after 179.
    assertTrue(kill < 387);
    assertEquals(kill, RoomsTest.best(6));
    assertEquals(1, ((short[][])Game.get(Game.game(), "milestones"))[23][0]);
    assertEquals(179, RoomsTest.eventId());
    // Straight on: the new room ends 179, and the unlock's notice comes up there.
    RoomsTest.walkRightInto(3);
    RoomsTest.closeBossInfo();
    assertEquals(113, RoomsTest.eventId());
    // Boss 27 falls while the notice still runs, and its scene plays.
    ((short[])Game.get(Game.game(), "vars"))[38]=1000;
    RoomsTest.strikeDown(-1);
    Game.waitForScreen(28, 0, 10000);
    Game.waitFor("screen 36", () -> Game.screen()==36, 15000);
    Game.waitForScreen(27, 0, 10000);
    Game.waitForScreen(7, 0, 20000);
  }
}
