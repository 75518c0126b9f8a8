package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rooms, doors, the map and the bosses of the first stage (jobs.md J21, J25, J26, J43), in order
 * on one new game: scene 17's room 0 (two cells) has a door on its right edge to room 1, whose
 * boss 22 plays scene 53 when it falls; room 1's right door leads to room 2 and its timed boss 24,
 * room 2's to room 3 and the timed boss 27, whose fall plays scene 54 and story 9.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest
{
  static int room()
  {
    return ((Integer)Game.get(Game.game(), "roomId")).intValue();
  }

  static int eventId()
  {
    return ((int[])Game.get(Game.game(), "eventId"))[0];
  }

  static Object boss()
  {
    Object[] enemies=(Object[])Game.get(Game.game(), "enemies");
    return enemies==null||enemies.length==0 ? null : enemies[0];
  }

  static int bossHp()
  {
    return ((int[])Game.get(boss(), "hp"))[0];
  }

  /** The boss kill timer, in 80 ms frames. */
  static int timer()
  {
    return ((Integer)Game.get(Game.game(), "bossTimer")).intValue();
  }

  /** The best kill time of a timed boss, storyFlags[6..9]. */
  static int best(int index)
  {
    return ((int[])Game.get(Game.game(), "storyFlags"))[index];
  }

  /** Holds right until the hero is in the given room; fire closes a message met on the way. */
  static void walkRightInto(final int room) throws InterruptedException
  {
    for(int i=0; i<30&&room()!=room; i++)
      if(Game.var(44)==1)
        Game.press(Game.FIRE);
      else
        Game.hold(Game.RIGHT, 300);
    Game.waitFor("the field", () -> Game.screen()==7&&(Game.menu()==0||Game.menu()==25), 5000);
    assertEquals(room, room());
  }

  /** Entering a boss room shows its boss-room info (7/25); fire closes it. */
  static void closeBossInfo() throws InterruptedException
  {
    Game.waitForScreen(7, 25, 5000);
    Game.press(Game.FIRE);
    Game.waitForScreen(7, 0, 5000);
  }

  /** A dialogue open and taking keys. */
  static boolean dialogueReady()
  {
    return Game.var(44)==1&&Game.var(47)==1&&Game.var(68)==0&&Game.var(124)<=0;
  }

  /**
   * Waits for the given dialogue event and closes it with fire, closing any other one first; fire
   * goes only to a dialogue whose event was read both before and after it was seen ready.
   */
  static void closeDialogue(final int event) throws InterruptedException
  {
    long end=System.currentTimeMillis()+10000;
    for(int now=eventId(); ; now=eventId())
    {
      if(dialogueReady()&&eventId()==now)
      {
        Game.press(Game.FIRE);
        if(now==event)
          return;
      }
      assertTrue("event "+event+" (now "+now+")", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  /** Turns to the boss and attacks until it is down, closing the given dialogue on the way. */
  static void strikeDown(int midFightEvent) throws InterruptedException
  {
    for(int i=0; i<200&&bossHp()>0; i++)
    {
      if(eventId()==midFightEvent)
        closeDialogue(midFightEvent);
      Game.hold(((Integer)Game.get(boss(), "x")).intValue()<Game.hero("x") ? Game.LEFT : Game.RIGHT, 50);
      Game.press(Game.FIRE);
    }
    assertEquals(0, bossHp());
  }

  @Test
  public void a_theMapOpensScrollsAndCloses() throws Exception
  {
    Game.toMainMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.waitForScreen(27, 1, 5000);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 30000);
    // 0 opens the map centred on the hero's cell; an arrow scrolls it one cell a press, 0 closes it.
    Game.press(48);
    Game.waitForScreen(7, 13, 3000);
    assertEquals(0, Game.var(17));
    Game.press(Game.RIGHT);
    assertEquals(1, Game.var(17));
    Game.press(48);
    Game.waitForScreen(7, 0, 3000);
  }

  @Test
  public void b_theRightDoorLeadsToTheNextRoom() throws Exception
  {
    walkRightInto(1);
    // Entered through its left edge, 14 pixels in; two of the scene's four rooms are seen.
    assertTrue(Game.hero("x") < 40);
    assertEquals(1, ((byte[][])Game.get(Game.game(), "roomVisited"))[17][1]);
    assertEquals(50, ((byte[])Game.get(Game.game(), "sceneProgress"))[17]);
    // The room change leaves no screen-shake offset: the field is drawn where it lies.
    assertEquals(0, Game.var(20));
  }

  @Test
  public void c_aBossFightStartsWithItsIntroAndEndsOnItsDeath() throws Exception
  {
    // The room's boss (stage table row 0) waits behind shut doors; its info shows first, then it
    // speaks when it sees the hero.
    closeBossInfo();
    assertEquals(0, Game.var(22));
    assertEquals(22, ((Integer)Game.get(boss(), "roleId")).intValue());
    assertEquals(1, Game.var(4));
    closeDialogue(54);
    // At half its hit points it speaks again (55); its fall plays scene 53, then the field is back
    // with the doors open. One point short of level 1's 250, the kill also levels the hero up, and
    // the level-up notice does not take the scene's place.
    int[] exp=(int[])Game.get(Game.get(Game.game(), "player"), "exp");
    exp[0]=249;
    strikeDown(55);
    Game.waitForScreen(28, 0, 5000);
    Game.waitForScreen(7, 0, 10000);
    assertEquals(0, Game.var(4));
    assertEquals(1, ((int[])Game.get(Game.get(Game.game(), "player"), "levels"))[0]);
  }

  @Test
  public void d_theTimedBossIsTimedFromItsIntroToItsDeath() throws Exception
  {
    walkRightInto(2);
    closeBossInfo();
    assertEquals(2, Game.var(22));
    assertEquals(24, ((Integer)Game.get(boss(), "roleId")).intValue());
    closeDialogue(60);
    // A best time of one frame, as after an earlier fast kill: this kill is slower.
    ((int[])Game.get(Game.game(), "storyFlags"))[6]=1;
    int start=timer();
    strikeDown(-1);
    int kill=timer();
    assertTrue(kill > start);
    // Its fall speaks (61); the timer stands at the kill.
    closeDialogue(61);
    assertEquals(kill, timer());
    // After the fall's timed event (179) the kill time shows (7/22) until its countdown ends; the
    // best time (storyFlags[6], the collection page's) stays, and no enchant is unlocked.
    Game.waitForScreen(7, 22, 60000);
    Game.waitForScreen(7, 0, 10000);
    assertEquals(1, best(6));
    assertEquals(0, Game.var(63));
    assertEquals(0, ((short[][])Game.get(Game.game(), "milestones"))[23][0]);
  }

  @Test
  public void e_aBeatenBossRoomIsEmptyWhenEnteredAgain() throws Exception
  {
    // Back through room 2's left door: room 1's boss is done, so no boss row is loaded there.
    for(int i=0; i<30&&room()!=1; i++)
      Game.hold(Game.LEFT, 300);
    Game.waitForScreen(7, 0, 5000);
    assertEquals(1, room());
    assertEquals(-1, Game.var(22));
  }

  @Test
  public void f_theLastBossFallsIntoItsSceneAndStoryNine() throws Exception
  {
    walkRightInto(2);
    walkRightInto(3);
    closeBossInfo();
    assertEquals(27, ((Integer)Game.get(boss(), "roleId")).intValue());
    closeDialogue(239);
    strikeDown(-1);
    Game.waitForScreen(28, 0, 10000);
    Game.waitFor("screen 36", () -> Game.screen() == 36, 10000);
    Game.waitForScreen(27, 0, 10000);
    assertEquals(9, ((Integer)Game.get(Game.get(Game.game(), "renderer"), "storyIndex")).intValue());
    // Story 9 draws its overlay: role 40's frame 0, a grey 16 px square, at (120, 180). The game's
    // own paint may take the drawing of one of ours, so up to three are made.
    boolean shown=false;
    for(int i=0; i<3&&!shown; i++)
      shown=storyOverlayShown();
    assertTrue(shown);
    Game.waitForScreen(7, 0, 20000);
  }

  /** Paints the screen as the emulator does; true if the square of the story overlay is there. */
  private static boolean storyOverlayShown() throws Exception
  {
    Object canvas=Game.canvas();
    Image image=Image.createImage(240, 320);
    canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
    int[] rgb=new int[256];
    image.getRGB(rgb, 0, 16, 120, 180, 16, 16);
    for(int pixel : rgb)
      if((pixel&0xFFFFFF)!=0x808080)
        return false;
    return true;
  }
}
