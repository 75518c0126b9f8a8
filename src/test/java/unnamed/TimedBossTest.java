package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The timed boss 24 of scene 17 beaten slower than its best time, then the straight way on into
 * boss 27's room while the fall of boss 24 still has its events running (jobs.md J21), on a new
 * game; the way back through room 1 first is RoomsTest's.
 */
public class TimedBossTest
{
  @Test
  public void aSlowerKillKeepsTheBestTimeAndTheStraightWayEndsInStoryNine() throws Exception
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
    // A best time of one frame, as after an earlier fast kill: this kill is slower.
    ((int[])Game.get(Game.game(), "storyFlags"))[6]=1;
    RoomsTest.walkRightInto(2);
    RoomsTest.closeBossInfo();
    RoomsTest.closeDialogue(60);
    RoomsTest.strikeDown(-1);
    RoomsTest.closeDialogue(61);
    assertEquals(1, RoomsTest.best(6));
    assertEquals(0, Game.var(63));
    assertEquals(0, ((short[][])Game.get(Game.game(), "milestones"))[23][0]);
    // Straight on, while the fall's event 179 runs and the kill time waits behind it.
    assertEquals(179, RoomsTest.eventId());
    RoomsTest.walkRightInto(3);
    RoomsTest.closeBossInfo();
    // At it at once: its sighting (239) comes up on the way.
    RoomsTest.strikeDown(239);
    Game.waitForScreen(28, 0, 10000);
    Game.waitFor("screen 36", () -> Game.screen()==36, 15000);
    Game.waitForScreen(27, 0, 10000);
    Game.waitForScreen(7, 0, 20000);
  }
}
