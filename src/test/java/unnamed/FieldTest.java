package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game from the main menu into the first room (scene 17, room 0), then play in it with keys,
 * in order on the one game: left to right the room holds a breakable object (x 60), an NPC (x 120),
 * the hero's start (x 160), a pickup (x 240), an enemy (x 520) and the way to stage 1 (x 600).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest
{
  private static Object player()
  {
    return Game.get(Game.game(), "player");
  }

  private static int[] heroInts(String field)
  {
    return (int[])Game.get(player(), field);
  }

  private static boolean onGround()
  {
    return ((boolean[])Game.get(player(), "stateFlags"))[5];
  }

  /** The hero's action (script row); 0 = standing. */
  private static int action()
  {
    return ((byte[])Game.get(player(), "scriptIds"))[0];
  }

  private static int eventId()
  {
    return ((int[])Game.get(Game.game(), "eventId"))[0];
  }

  private static int items(int id)
  {
    return ((int[])Game.get(Game.game(), "itemCounts"))[id];
  }

  @Test
  public void a_newGameGoesThroughThePrologueAndLoadingToTheField() throws Exception
  {
    Game.toMainMenu(Game.RIGHT_SOFT);
    // No save: "new game" starts at once with the prologue; the right soft key skips its pages.
    Game.press(Game.FIRE);
    Game.waitForScreen(27, 1, 5000);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 30000);
    assertEquals(17, ((Integer)Game.get(Game.game(), "stage")).intValue());
    assertEquals(0, ((Integer)Game.get(Game.game(), "roomId")).intValue());
    assertEquals(350, heroInts("hp")[0]);
    assertEquals(100, heroInts("mp")[0]);
    assertEquals(1000, heroInts("money")[0]);
    assertEquals(30, items(16));
    assertEquals(10, items(19));
  }

  @Test
  public void b_aHeldArrowMovesAndTurnsTheHero() throws Exception
  {
    Game.waitFor("the hero to land and stand", new Game.Condition()
    {
      public boolean holds()
      {
        return onGround() && ((byte[])Game.get(player(), "scriptIds"))[0] == 0;
      }
    }, 5000);
    int x=Game.hero("x");
    Game.hold(Game.LEFT, 300);
    assertTrue(Game.hero("x") < x);
    assertEquals(2, Game.hero("facing"));
    x=Game.hero("x");
    Game.hold(Game.RIGHT, 300);
    assertTrue(Game.hero("x") > x);
    assertEquals(1, Game.hero("facing"));
  }

  @Test
  public void c_jumpLeavesTheGroundAndLands() throws Exception
  {
    final int ground=Game.hero("y");
    Game.press(Game.UP);
    Game.waitFor("the jump", new Game.Condition()
    {
      public boolean holds()
      {
        return Game.hero("y") > ground + 30;
      }
    }, 3000);
    Game.waitFor("the landing", new Game.Condition()
    {
      public boolean holds()
      {
        return Game.hero("y") == ground && onGround();
      }
    }, 5000);
  }

  @Test
  public void d_walkingOntoTheRewardsOfABrokenObjectAddsThem() throws Exception
  {
    int before=heroInts("money")[0] + items(16);
    Game.walkTo(90);
    for(int i=0; i < 20 && ((Object[])Game.get(Game.game(), "breakables"))[0] != null; i++)
    {
      Game.hold(Game.LEFT, 50);
      Game.press(Game.FIRE);
    }
    assertNull("the object breaks", ((Object[])Game.get(Game.game(), "breakables"))[0]);
    // Its money and potions scatter around it; walk over them.
    Game.walkTo(10);
    Game.walkTo(90);
    assertTrue(heroInts("money")[0] + items(16) > before);
  }

  @Test
  public void e_fireAtTheNpcOpensItsDialogueAndTurnsItsPages() throws Exception
  {
    Game.walkTo(125);
    // Touching the NPC shows its name label (texts[1][0][11][5]).
    assertEquals(1, Game.var(49));
    assertEquals(5, Game.var(33));
    Game.waitFor("the new game's first event to end", new Game.Condition()
    {
      public boolean holds()
      {
        return eventId() == 0;
      }
    }, 30000);
    Game.press(Game.FIRE);
    Game.waitFor("the NPC's dialogue", new Game.Condition()
    {
      public boolean holds()
      {
        return eventId() == 65 && Game.var(44) == 1;
      }
    }, 5000);
    Game.turnPage();
    assertEquals(1, Game.var(43));
    Game.turnPage();
    Game.waitFor("the dialogue to close", new Game.Condition()
    {
      public boolean holds()
      {
        return eventId() == 0 && Game.var(44) == 0;
      }
    }, 5000);
  }

  @Test
  public void f_attacksLowerTheEnemysHpAKillGivesExperienceAndLowHpDrinksAPotion() throws Exception
  {
    // The room's pickup on the way opens its message, which fire closes.
    Game.walkTo(430);
    // In its reach the enemy strikes; after a hit the hero is guarded for a few frames, then
    // can be hit again.
    final int life=heroInts("hp")[0];
    Game.waitFor("two strikes of the enemy", new Game.Condition()
    {
      public boolean holds()
      {
        return heroInts("hp")[0] <= life - 2;
      }
    }, 15000);
    // Hit at a fifth of its HP or less, the hero drinks a healing potion (item 16) on his own.
    final int[] hp0=heroInts("hp");
    ((int[])Game.get(Game.game(), "itemCounts"))[16]=1;
    hp0[0]=hp0[1] / 5;
    Game.waitFor("the potion drunk", new Game.Condition()
    {
      public boolean holds()
      {
        return items(16) == 0 && hp0[0] > hp0[1] / 5;
      }
    }, 15000);
    // Full HP again, and his hit guard (statusTimers[0] below [1]) held while he strikes, so that
    // on a slow machine the enemy's blows can neither end the fight first nor keep knocking him
    // back, out of reach, until his fire finds the way out of the room.
    hp0[0]=hp0[1];
    short[] guard=(short[])Game.get(player(), "statusTimers");
    guard[0]=0;
    guard[1]=Short.MAX_VALUE;
    Object enemy=((Object[])Game.get(Game.game(), "enemies"))[0];
    int[] hp=(int[])Game.get(enemy, "hp");
    int full=hp[1];
    int experience=heroInts("exp")[0];
    strike(enemy, full - 1);
    assertTrue("the enemy's hp falls (screen " + Game.screen() + ", menu " + Game.menu() + ")", hp[0] < full);
    strike(enemy, 0);
    guard[1]=guard[0]=10;
    assertEquals(0, hp[0]);
    assertTrue(heroInts("exp")[0] > experience);
  }

  @Test
  public void g_downCrouchesAndADoubleTapDropsThroughThePlatform() throws Exception
  {
    // The one-way platform spans x 240..320, above the ground; a jump reaches it.
    Game.waitFor("the hero on the ground", new Game.Condition()
    {
      public boolean holds()
      {
        return onGround() && action() == 0;
      }
    }, 5000);
    final int ground=Game.hero("y");
    Game.walkTo(270);
    Game.press(Game.UP);
    Game.waitFor("the landing on the platform", new Game.Condition()
    {
      public boolean holds()
      {
        return onGround() && Game.hero("y") > ground + 30 && action() == 0;
      }
    }, 5000);
    int top=Game.hero("y");
    Game.press(Game.DOWN);
    Game.waitFor("the crouch to end", new Game.Condition()
    {
      public boolean holds()
      {
        return action() == 0;
      }
    }, 5000);
    assertEquals("one press only crouches", top, Game.hero("y"));
    for(int i=0; i < 3 && Game.hero("y") == top; i++)
    {
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
    }
    Game.waitFor("the fall to the ground", new Game.Condition()
    {
      public boolean holds()
      {
        return onGround() && Game.hero("y") == ground;
      }
    }, 5000);
  }

  @Test
  public void h_theWayToStage1LeadsThroughItsStoryRoomsToStage2() throws Exception
  {
    // The way (state 1) leads to stage 1, room 0, whose way (state 17) leads back.
    Game.takeWay(610, 1);
    Game.takeWay(40, 17);
    Game.takeWay(610, 1);
    // Its rooms lie in a row. Entering room 5 plays scene 50, which ends in play in room 5.
    walkRightUntil("scene 50", () -> storyFlag(17) == 1);
    Game.waitForScreen(7, 0, 20000);
    assertEquals(5, gameInt("roomId"));
    // Leaving it early plays scene 51, which puts him back in room 5; then its door leads on.
    walkRightUntil("scene 51", () -> storyFlag(31) == 1);
    Game.waitForScreen(7, 0, 20000);
    assertEquals(5, gameInt("roomId"));
    walkRightUntil("room 6", () -> gameInt("roomId") == 6);
    // Entering room 9 plays scene 52, which ends in stage 2, room 0.
    walkRightUntil("stage 2", () -> gameInt("stage") == 2);
    Game.waitForScreen(7, 0, 40000);
    assertEquals(0, gameInt("roomId"));
    assertEquals(52, Game.var(16));
  }

  private static int gameInt(String field)
  {
    return ((Integer)Game.get(Game.game(), field)).intValue();
  }

  private static int storyFlag(int index)
  {
    return ((int[])Game.get(Game.game(), "storyFlags"))[index];
  }

  /** Holds right until the condition holds; fire closes a message met on the way. */
  private static void walkRightUntil(String what, Game.Condition until) throws InterruptedException
  {
    for(int i=0; i < 150 && !until.holds(); i++)
    {
      if(Game.var(44) == 1)
        Game.turnPage();
      else
        Game.hold(Game.RIGHT, 600);
    }
    assertTrue(what, until.holds());
  }

  /** Turns to the enemy and attacks until its hp is down to the given value. */
  private static void strike(Object enemy, int hp) throws InterruptedException
  {
    for(int i=0; i < 100 && ((int[])Game.get(enemy, "hp"))[0] > hp; i++)
    {
      Game.hold(((Integer)Game.get(enemy, "x")).intValue() < Game.hero("x") ? Game.LEFT : Game.RIGHT, 50);
      Game.press(Game.FIRE);
    }
  }
}
