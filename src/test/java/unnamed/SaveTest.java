package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save at the crystal of the first room (x 200), back to the main menu, quit, start the MIDlet
 * again on the same record store and continue (jobs.md J27, J46, J5), then hide and show the
 * canvas (J47), then open the sell list at the merchant (J33); in order on the one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
  /** Where the hero stood and what he had when he saved. */
  private static int savedX, savedY;

  private static Object player()
  {
    return Game.get(Game.game(), "player");
  }

  private static int[] stat(String field)
  {
    return (int[])Game.get(player(), field);
  }

  private static byte[] cursor()
  {
    Object game=Game.game();
    int column=(Byte)Game.get(game, "menuColumn");
    return ((byte[][][])Game.get(game, "menuCursors"))[column][((byte[])Game.get(game, "menuSteps"))[column]];
  }

  /** Steps the menu cursor down to the slot, then holds the key until the screen changes. */
  private static void choose(int slot, int key) throws InterruptedException
  {
    final int screen=Game.screen(), menu=Game.menu();
    while(cursor()[0]!=slot)
    {
      final int from=cursor()[0];
      Game.hold(Game.DOWN, () -> cursor()[0]!=from);
    }
    Game.hold(key, () -> Game.ended()||Game.screen()!=screen||Game.menu()!=menu);
  }

  /** Picks the action of the main menu once it takes keys. */
  private static void pick(int action) throws InterruptedException
  {
    Game.waitFor("the main menu", () -> Game.screen()==4&&Game.menu()==1&&Game.var(73)==1, 30000);
    // The menu takes its action table, with "continue" while a save exists (vars[34] > 0).
    Game.waitFor("the menu's action table", () -> Game.get(Game.game(), "mainMenuActions")
        ==Game.get(Game.game(), Game.var(34)>0 ? "mainMenuWithSave" : "mainMenuNoSave"), 5000);
    byte[] actions=(byte[])Game.get(Game.game(), "mainMenuActions");
    int slot=0;
    while(actions[slot]!=action)
      slot++;
    choose(slot, Game.FIRE);
  }

  @Test
  public void a_fireAtTheCrystalSavesAndFillsHpAndMp() throws Exception
  {
    Game.toMainMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.waitForScreen(27, 1, 5000);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 30000);
    Game.waitFor("the hero to land and stand", () -> ((boolean[])Game.get(player(), "stateFlags"))[5]
        &&((byte[])Game.get(player(), "scriptIds"))[0]==0, 5000);
    // Walking onto the crystal shows its "save" label.
    Game.hold(Game.RIGHT, () -> Game.var(35)==1);
    // Hurt, out of magic, with some money earned.
    stat("hp")[0]=5;
    stat("mp")[0]=1;
    stat("money")[0]=4321;
    Game.press(Game.FIRE);
    Game.waitForScreen(7, 14, 2000);
    Game.waitFor("saved", () -> ((Byte)Game.get(Game.game(), "menuResult"))==1, 3000);
    // The field stands still while the menu shows.
    savedX=Game.hero("x");
    savedY=Game.hero("y");
    assertEquals(stat("hp")[1], stat("hp")[0]);
    assertEquals(stat("mp")[1], stat("mp")[0]);
    RecordStore store=RecordStore.openRecordStore("SaveGame", false);
    byte[] record=store.getRecord(1);
    store.closeRecordStore();
    assertEquals(20001, record.length);
    assertEquals(1, record[0]);
    Game.waitForScreen(7, 0, 5000);
  }

  @Test
  public void b_thePauseMenuGoesBackToTheMainMenuWhichOffersContinue() throws Exception
  {
    // Progress after the save: the hero walks off the crystal.
    Game.hold(Game.LEFT, () -> Game.var(35)==0);
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(7, 2, 2000);
    byte[] opcodes=(byte[])Game.get(Game.game(), "opcodes");
    int slot=0;
    while(opcodes[slot]!=20)
      slot++;
    choose(slot, Game.FIRE);
    assertEquals(50, Game.menu());
    Game.hold(Game.LEFT_SOFT, () -> Game.screen()!=4);
    pick(7);
    assertSame(Game.get(Game.game(), "mainMenuWithSave"), Game.get(Game.game(), "mainMenuActions"));
  }

  @Test
  public void c_continueAfterARestartFindsTheHeroWhereHeSaved() throws Exception
  {
    // Quit (confirm with the left soft key), then start the MIDlet again on the same record store.
    Game.hold(Game.LEFT_SOFT, Game::ended);
    Game.restart();
    Game.toMainMenu(Game.RIGHT_SOFT);
    pick(1);
    Game.waitForScreen(7, 0, 30000);
    assertEquals(17, Game.get(Game.game(), "stage"));
    assertEquals(0, Game.get(Game.game(), "roomId"));
    assertEquals(savedX, Game.hero("x"));
    assertEquals(savedY, Game.hero("y"));
    assertEquals(stat("hp")[1], stat("hp")[0]);
    assertEquals(4321, stat("money")[0]);
  }

  @Test
  public void d_hidingPausesAndTheRightSoftKeyResumesWithTheMusic() throws Exception
  {
    Object canvas=Game.canvas();
    Object game=Game.game();
    // musicState[0]: the track playing, its loops, 1 while it plays; the room's music has started.
    int[] music=((int[][])Game.get(game, "musicState"))[0];
    Game.waitFor("the room's music", () -> (Integer)Game.get(game, "currentMusic")>=0&&music[2]==1, 5000);
    int track=music[0];
    Display display=Display.getDisplay((MIDlet)Game.get(canvas, "midlet"));
    // A call comes in: the loop stops while the game is off screen.
    display.setCurrent(new Form("call"));
    Game.waitFor("the loop to stop", () -> !((Boolean)Game.get(canvas, "active")), 2000);
    display.setCurrent((Displayable)canvas);
    Game.waitFor("the pause screen", () -> Game.canvas()==canvas&&Game.screen()==29, 2000);
    assertEquals(7, Game.get(game, "screenBeforePause"));
    assertTrue((Boolean)Game.get(canvas, "active"));
    assertEquals(0, music[2]);
    // Only the right soft key leaves the pause screen.
    Game.press(Game.FIRE);
    assertEquals(29, Game.screen());
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 2000);
    assertEquals(track, music[0]);
    assertEquals(1, music[2]);
    int x=Game.hero("x");
    Game.hold(Game.LEFT, 300);
    assertTrue(Game.hero("x")<x);
  }

  @Test
  public void e_theLoadedHerosStartingPotionsAreOnTheSellList() throws Exception
  {
    // To the merchant (x 360), turning the pages of the messages met on the way.
    for(int i=0; i<80&&Game.var(37)!=1; i++)
      if(Game.var(44)==1&&Game.var(47)==1&&Game.var(68)==0&&Game.var(124)<=0)
        Game.press(Game.FIRE);
      else
        Game.hold(Game.RIGHT, 100);
    Game.hold(Game.FIRE, () -> Game.screen()==4);
    Game.waitForScreen(4, 12, 5000);
    // The sell tab: the potions held, then the weapon.
    Game.hold(Game.RIGHT, () -> (Byte)Game.get(Game.game(), "menuColumn")==1);
    assertArrayEquals(new byte[] { 16, 19, 0 }, (byte[])Game.get(Game.game(), "slotItems"));
  }
}
