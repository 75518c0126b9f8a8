package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The main-menu jobs (jobs.md J2, J3, J6-J12, J50), keyed in as a player would. The a* tests leave
 * the game on the main menu; each b* test ends the MIDlet (the next launches it again), so they
 * run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest
{
  /** What the MIDlet handed to platformRequest: the headless emulator reports it as a message. */
  private static final Vector<String> messages=new Vector<String>();

  @BeforeClass
  public static void listen()
  {
    Message.addListener((level, title, text, throwable) -> messages.add(text));
  }

  /** The main menu taking keys; launches the game again if an earlier test ended it. */
  private static void mainMenu() throws Exception
  {
    Game.start();
    if(Game.ended())
      Game.restart();
    else if(at(4, 1).holds()&&Game.var(73)==1)
      return;
    Game.toMainMenu(Game.RIGHT_SOFT);
    Game.waitFor("the menu's action table", () -> actions().length>0, 5000);
  }

  private static byte[] actions()
  {
    return (byte[])Game.get(Game.game(), "mainMenuActions");
  }

  /** The menu cursor: [0] the item, [1] its action id. */
  private static byte[] cursor()
  {
    Object game=Game.game();
    int column=(Byte)Game.get(game, "menuColumn");
    return ((byte[][][])Game.get(game, "menuCursors"))[column][((byte[])Game.get(game, "menuSteps"))[column]];
  }

  private static boolean boxShown()
  {
    return Game.canvas() instanceof Alert;
  }

  private static Game.Condition at(int screen, int menu)
  {
    return () -> Game.screen()==screen&&Game.menu()==menu;
  }

  private static Game.Condition leaves(int screen, int menu)
  {
    return () -> Game.ended()||boxShown()||!at(screen, menu).holds();
  }

  private static Game.Condition moves()
  {
    int from=cursor()[0];
    return () -> cursor()[0]!=from;
  }

  /** Steps down to the item of the action and picks it with the key. */
  private static void pick(int action, int key) throws Exception
  {
    int slot=0;
    while(actions()[slot]!=action)
      slot++;
    while(cursor()[0]!=slot)
      Game.hold(Game.DOWN, moves());
    Game.hold(key, leaves(4, 1));
  }

  private static Object get(String className, String field) throws Exception
  {
    Field f=Game.gameClass("MathUtil").getClassLoader().loadClass(className).getDeclaredField(field);
    f.setAccessible(true);
    return f.get(null);
  }

  private interface Check
  {
    boolean holds() throws Exception;
  }

  /** A condition over the game's classes, whose reflection may throw. */
  private static Game.Condition when(Check check)
  {
    return () -> {
      try
      {
        return check.holds();
      } catch(Exception e)
      {
        throw new RuntimeException(e);
      }
    };
  }

  private static int volume() throws Exception
  {
    return (Byte)Game.gameClass("MediaPlayerHelper").getMethod("getVolume", byte.class).invoke(null, (byte)1);
  }

  /** The player of the track playing (MathUtil musics, musicState[0][0]). */
  private static Object music()
  {
    return ((Object[])Game.get(Game.game(), "musics"))[((int[][])Game.get(Game.game(), "musicState"))[0][0]];
  }

  private static int state(Object player) throws Exception
  {
    return (Integer)Game.gameClass("MathUtil").getClassLoader().loadClass("javax.microedition.media.Player").getMethod("getState").invoke(player);
  }

  private static int ranked() throws Exception
  {
    Object[] players=(Object[])get("unnamed.MathUtil", "players");
    return players==null ? -1 : players.length;
  }

  /** Dismisses the MBox box as its soft key does, back to the game's canvas. */
  private static void closeBox() throws Exception
  {
    MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, (Alert)Game.canvas());
    Game.waitFor("the game's canvas", () -> !boxShown(), 5000);
  }

  private static void waitForRequest(String urlField) throws Exception
  {
    String url=(String)get("unnamed.GameMIDlet", urlField);
    Game.waitFor("platformRequest("+url+")", () -> messages.toString().contains(url), 5000);
  }

  private static Object score(String nickname, int score) throws Exception
  {
    return Game.gameClass("MathUtil").getClassLoader().loadClass("com.tencent.mbox.cp.PlayerInfo").getConstructor(String.class, int.class).newInstance(nickname, score);
  }

  @Test
  public void a1BrowseCyclesTheItemsOfTheActionTable() throws Exception
  {
    mainMenu();
    byte[] actions=actions();
    // The slot -> action table matches the item list the canvas draws, with or without "continue".
    assertSame(Game.get(Game.game(), Game.var(34)>0 ? "mainMenuWithSave" : "mainMenuNoSave"), actions);
    String[] labels=(String[])Game.get(Game.canvas(), "listItems");
    assertEquals(labels.length, actions.length);
    String labelOf=",0\u65b0\u7684\u6e38\u620f,1\u7ee7\u7eed\u6e38\u620f,6\u8bbe\u7f6e,2\u5e2e\u52a9,3\u5173\u4e8e,66,68\u79ef\u5206\u699c\u5355,65QQ\u793e\u533a,7\u9000\u51fa\u6e38\u620f,";
    for(int i=0; i<actions.length; i++)
      assertTrue(labels[i], labelOf.contains(","+actions[i]+labels[i]+","));
    // Up and down step the one visible item; up from the first wraps to the last.
    int[] keys={ Game.UP, Game.DOWN };
    int[] steps={ -1, 1 };
    int slot=cursor()[0];
    for(int i=0; i<keys.length; i++)
    {
      Game.hold(keys[i], moves());
      slot=(slot+steps[i]+actions.length)%actions.length;
      assertEquals(slot, cursor()[0]);
      assertEquals(actions[slot], cursor()[1]);
    }
  }

  @Test
  public void a2MusicStartsAtTheSetLevelAndNotWithSoundOff() throws Exception
  {
    mainMenu();
    // Leaving the settings plays the music again: at level 0 its new player is not started.
    pick(6, Game.FIRE);
    while(volume()>0)
    {
      int level=volume();
      Game.hold(52, when(() -> volume()<level));
    }
    Object muted=music();
    Game.hold(Game.RIGHT_SOFT, at(4, 1));
    Game.waitFor("a new player", () -> music()!=null&&music()!=muted, 5000);
    Thread.sleep(500);
    assertTrue(state(music())<300);
    // At level 1 the new player is started, its volume set to that level's.
    pick(6, Game.FIRE);
    Game.hold(54, when(() -> volume()==1));
    Object player=music();
    Game.hold(Game.RIGHT_SOFT, at(4, 1));
    Game.waitFor("a started player", when(() -> music()!=player&&music()!=null&&state(music())==400), 5000);
  }

  @Test
  public void a2SettingsVolumeIsSavedAndReadBackAtStart() throws Exception
  {
    mainMenu();
    pick(6, Game.FIRE);
    assertTrue(at(4, 3).holds());
    int before=volume();
    int after=before<4 ? before+1 : before-1;
    Game.hold(before<4 ? 54 : 52, when(() -> volume()==after));
    RecordStore store=RecordStore.openRecordStore("media_state", false);
    byte[] record=store.enumerateRecords(null, null, false).nextRecord();
    store.closeRecordStore();
    assertEquals(after, record[1]);
    // At start the game creates the helper, which reads the record over any unsaved level.
    Class<?> helper=Game.gameClass("MediaPlayerHelper");
    helper.getMethod("adjustVolume", byte.class, boolean.class).invoke(null, (byte)1, before>=4);
    helper.newInstance();
    assertEquals(after, volume());
    Game.hold(Game.RIGHT_SOFT, at(4, 1));
  }

  @Test
  public void a3HelpFlipsItsTwoPages() throws Exception
  {
    mainMenu();
    pick(2, 53);
    assertTrue(at(4, 4).holds());
    assertEquals(0, Game.var(66));
    assertEquals(2, Game.var(67));
    Game.hold(Game.RIGHT, () -> Game.var(66)==1);
    Game.hold(54, () -> Game.var(66)==0);
    Game.hold(Game.LEFT, () -> Game.var(66)==1);
    Game.hold(Game.RIGHT_SOFT, at(4, 1));
  }

  @Test
  public void a4AboutShowsItsPage() throws Exception
  {
    mainMenu();
    pick(3, Game.LEFT_SOFT);
    assertTrue(at(4, 5).holds());
    Game.hold(Game.RIGHT_SOFT, at(4, 1));
  }

  @Test
  public void a5CommunityOpensTheMBoxBox() throws Exception
  {
    mainMenu();
    pick(65, Game.FIRE);
    assertTrue(boxShown());
    closeBox();
    // Coming back the canvas pauses the game (screen 29); back resumes the menu.
    Game.waitForScreen(29, 1, 5000);
    Game.hold(Game.RIGHT_SOFT, at(4, 1));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void a6LeaderboardListsStoredScoresAndKeyZeroRefreshes() throws Exception
  {
    mainMenu();
    Vector<Object> scores=(Vector<Object>)get("com.tencent.mbox.MBoxClient", "scores");
    scores.clear();
    scores.add(score("ann", 1234));
    pick(68, Game.FIRE);
    assertTrue(at(4, 37).holds());
    Game.waitFor("the ranking", when(() -> ranked()==1), 5000);
    Object ranked=((Object[])get("unnamed.MathUtil", "players"))[0];
    assertEquals("ann", Game.get(ranked, "nickName"));
    assertEquals(1234, Game.get(ranked, "score"));
    // Key 0 (also a debug key of the canvas, J50) works before any game is loaded.
    scores.add(score("bob", 99));
    Game.hold(48, when(() -> ranked()==2));
    Game.hold(Game.FIRE, leaves(4, 37));
    assertTrue(boxShown());
    closeBox();
    assertTrue(at(4, 37).holds());
    Game.hold(Game.RIGHT_SOFT, leaves(4, 37));
    Game.waitForScreen(4, 1, 5000);
  }

  @Test
  public void b1GameCentreOpensItsUrlAndExits() throws Exception
  {
    mainMenu();
    pick(66, Game.FIRE);
    assertTrue(Game.ended());
    waitForRequest("GameCenterUrl");
  }

  @Test
  public void b2PromotionsPickASlideAndOpenItsUrl() throws Exception
  {
    mainMenu();
    Game.hold(Game.RIGHT_SOFT, at(4, 6));
    // Key 3 (a debug key of the canvas, J50) picks the third slide; back returns to the menu.
    Game.hold(51, when(() -> get("unnamed.MathUtil", "level").equals(2)));
    Game.hold(Game.RIGHT_SOFT, leaves(4, 6));
    Game.waitForScreen(4, 1, 5000);
    assertEquals(0, get("unnamed.MathUtil", "level"));
    Game.hold(Game.RIGHT_SOFT, at(4, 6));
    int[] keys={ Game.LEFT, 50 };
    int[] slides={ 2, 1 };
    for(int i=0; i<keys.length; i++)
    {
      int slide=slides[i];
      Game.hold(keys[i], when(() -> get("unnamed.MathUtil", "level").equals(slide)));
    }
    Game.hold(Game.FIRE, Game::ended);
    waitForRequest("Tj2Url");
  }

  @Test
  public void b3QuitAsksThenEndsTheLoop() throws Exception
  {
    mainMenu();
    Object canvas=Game.canvas();
    pick(7, Game.FIRE);
    assertTrue(at(4, 43).holds());
    Game.hold(Game.RIGHT_SOFT, at(4, 1));
    pick(7, 53);
    Game.hold(Game.LEFT_SOFT, Game::ended);
    assertEquals(true, Game.get(canvas, "destroyed"));
  }
}
