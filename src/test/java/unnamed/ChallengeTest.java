package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Twisted Space (jobs.md J40, J41, J44, J45), in order on one game: from the first stage by way
 * 2 (x 20) into stage 2, through its portal (x 320) into the hub; there the training zone (x 200),
 * the challenge 13 (x 280), a floor of the endless corridor 29 (x 680) and the way back to the
 * first stage (x 40); then the score upload and the leaderboard, and the records after a restart.
 * Every travel is a type-9 choice that fire answers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest
{
  private static Object game()
  {
    return Game.game();
  }

  private static int stage()
  {
    return ((Integer)Game.get(game(), "stage")).intValue();
  }

  private static int room()
  {
    return ((Integer)Game.get(game(), "roomId")).intValue();
  }

  private static int eventId()
  {
    return ((int[])Game.get(game(), "eventId"))[0];
  }

  private static int[] heroInts(String field)
  {
    return (int[])Game.get(Game.get(game(), "player"), field);
  }

  private static int[] ints(String field)
  {
    return (int[])Game.get(game(), field);
  }

  /** Walks until the hero's x is near the given one: long presses while far, short ones close by. */
  private static void walkTo(int x) throws InterruptedException
  {
    for(int i=0; i < 80 && Math.abs(Game.hero("x") - x) > 6; i++)
      Game.hold(Game.hero("x") < x ? Game.RIGHT : Game.LEFT, Math.max(60, Math.min(1500, Math.abs(Game.hero("x") - x) * 10)));
  }

  /** Turns to the enemy and strikes until it is down. */
  private static void kill(Object enemy) throws InterruptedException
  {
    for(int i=0; i < 100 && ((int[])Game.get(enemy, "hp"))[0] > 0; i++)
    {
      int d=((Integer)Game.get(enemy, "x")).intValue() - Game.hero("x");
      Game.hold(d < 0 ? Game.LEFT : Game.RIGHT, Math.max(50, Math.min(1000, (Math.abs(d) - 30) * 10)));
      Game.press(Game.FIRE);
    }
  }

  /** Fire at the object of the given state under the hero: its choice opens; fire again answers yes. */
  private static void choose(int state, final int event) throws InterruptedException
  {
    assertEquals(state, Game.var(33));
    Game.waitFor("no event running", () -> eventId() == 0, 15000);
    Game.press(Game.FIRE);
    Game.waitFor("choice " + event, () -> eventId() == event && Game.var(47) == 1 && Game.var(124) <= 0, 5000);
    Game.press(Game.FIRE);
  }

  private static void arrive(final int stage) throws InterruptedException
  {
    Game.waitFor("stage " + stage, () -> stage() == stage && Game.screen() == 7 && Game.var(58) == 0 && room() == 0
        && ints("phaseTimers")[2] == 0, 10000);
    Thread.sleep(300);
  }

  /** Fire closes a challenge's intro (7/31); a press in the frame that opens it may go unread. */
  private static void closeIntro() throws InterruptedException
  {
    Game.waitForScreen(7, 31, 3000);
    for(int i=0; i < 10 && Game.menu() == 31; i++)
      Game.press(Game.FIRE);
    Game.waitForScreen(7, 0, 3000);
  }

  @Test
  public void a_thePaidPortalOfStage2LeadsIntoTheTwistedSpace() throws Exception
  {
    Game.toMainMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.waitForScreen(27, 1, 5000);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 30000);
    walkTo(20);
    choose(2, 202);
    arrive(2);
    // The activation paid, as the purchase leaves it (MU.13 tick): the portal lets the hero through.
    int[][] billing=(int[][])Game.get(game(), "battleStats");
    billing[0][3]=billing[0][2];
    walkTo(320);
    choose(3, 201);
    arrive(3);
    assertEquals(120, Game.hero("x"));
  }

  @Test
  public void ab_theStatuesOfferTheSuperWeaponAndTheComboPickerPurchases() throws Exception
  {
    // The super weapon statue (tile 36): fire asks for its purchase (id 5), which fails unpaid;
    // back returns to the field.
    walkTo(720);
    Game.waitFor("the super weapon statue", () -> Game.var(84) == 1, 3000);
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 35, 3000);
    assertEquals(5, ((Integer)Game.get(game(), "battleId")).intValue());
    Game.press(Game.LEFT_SOFT);
    assertEquals(3, ((Integer)Game.get(game(), "purchaseStep")).intValue());
    Game.press(Game.FIRE);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 3000);
    // The enchant package statue (tile 38): fire opens the picker (4/41), fire on its first combo
    // the purchase (id 4), which fails unpaid; back returns to the picker, back again to the field.
    walkTo(760);
    Game.waitFor("the statue", () -> Game.var(129) == 1, 3000);
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 41, 3000);
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 35, 3000);
    assertEquals(4, ((Integer)Game.get(game(), "battleId")).intValue());
    Game.press(Game.LEFT_SOFT);
    assertEquals(3, ((Integer)Game.get(game(), "purchaseStep")).intValue());
    Game.press(Game.FIRE);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(4, 41, 3000);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 3000);
  }

  @Test
  public void b_theTrainingZoneCostsGoldAndTriplesTheExperienceOfAKill() throws Exception
  {
    int money=heroInts("money")[0];
    int attack=heroInts("attack")[0];
    walkTo(200);
    choose(10, 235);
    arrive(10);
    assertEquals(money - attack * attack * 5, heroInts("money")[0]);
    // Its countdown (3 minutes of 80 ms frames) runs on the HUD.
    final int left=Game.var(51);
    assertTrue(left > 2000 && left < 2250);
    Game.waitFor("the countdown", () -> Game.var(51) < left, 2000);
    final Object enemy=((Object[])Game.get(game(), "enemies"))[0];
    int reward=((int[])Game.get(enemy, "exp"))[1];
    int experience=heroInts("exp")[0];
    kill(enemy);
    assertEquals(experience + 3 * reward, heroInts("exp")[0]);
    // Its portal leads back.
    walkTo(40);
    choose(3, 201);
    arrive(3);
  }

  @Test
  public void c_aChallengeShowsItsIntroCountsItsRuleAndKeepsTheBetterRecord() throws Exception
  {
    int level=heroInts("levels")[0];
    int attack=heroInts("attack")[0], defense=heroInts("defense")[0];
    int progress=((Integer)Game.get(game(), "progress")).intValue();
    walkTo(280);
    choose(13, 235);
    arrive(13);
    // The intro (7/31): the level is fixed at 35 in this challenge.
    Game.waitForScreen(7, 31, 3000);
    assertEquals(35, heroInts("levels")[0]);
    closeIntro();
    // Its rule, the time, runs while the hero plays: the door on the right leads into the arena.
    walkTo(330);
    Game.waitFor("the arena", () -> room() == 1 && Game.screen() == 7 && Game.menu() == 0, 5000);
    walkTo(600);
    int time=ints("timeRecords")[0];
    assertTrue(time > 0);
    Game.press(Game.FIRE);
    // In the arena its portal shows the result (7/32): this run against the best, a new record.
    Game.waitForScreen(7, 32, 3000);
    Game.waitFor("the result's lines", () -> ints("choices")[0] >= 70, 10000);
    assertTrue(ints("timeRecords")[0] < ints("timeRecords")[1]);
    Game.press(Game.FIRE);
    arrive(3);
    assertEquals(ints("timeRecords")[0], ints("timeRecords")[1]);
    assertEquals(level, heroInts("levels")[0]);
    assertEquals(attack, heroInts("attack")[0]);
    assertEquals(defense, heroInts("defense")[0]);
    // The record earns score points and the red ticker shows.
    assertTrue(((Integer)Game.get(game(), "progress")).intValue() > progress);
    assertTrue(((Boolean)Game.get(game(), "scoreNoticePending")).booleanValue());
  }

  @Test
  public void cc_theEndlessCorridorCountsItsFloorsRoundAfterRound() throws Exception
  {
    walkTo(680);
    choose(29, 235);
    arrive(29);
    closeIntro();
    assertEquals(0, ints("killRecords")[0]);
    // Through the arena (room 1) into room 2, whose portal asks "continue the challenge?".
    walkTo(330);
    // Its door opens once the floor's enemies are down (vars[4], GL.3).
    for(Object enemy : (Object[])Game.get(game(), "enemies"))
      kill(enemy);
    Game.waitFor("the door to open", () -> Game.var(4) == 0, 5000);
    walkTo(620);
    Game.hold(Game.RIGHT, () -> room() == 2);
    walkTo(120);
    // As after nine floors: the next floor is stage 29 again, and the floor cleared counts on.
    ints("killRecords")[0]=9;
    choose(3, 201);
    arrive(29);
    assertEquals(10, ints("killRecords")[0]);
    assertEquals(10, ints("killRecords")[1]);
    closeIntro();
    // The tenth floor's arena holds its boss (24) alone; its portal breaks the challenge off,
    // back to the Twisted Space, and as it leaves beyond room 0 it counts that floor (MU.9).
    walkTo(330);
    Game.waitFor("the arena", () -> room() == 1 && Game.screen() == 7, 5000);
    Object[] enemies=(Object[])Game.get(game(), "enemies");
    assertEquals(1, enemies.length);
    assertEquals(24, ((Integer)Game.get(enemies[0], "roleId")).intValue());
    walkTo(600);
    choose(3, 201);
    arrive(3);
    assertEquals(11, ints("killRecords")[1]);
  }

  @Test
  public void d_withoutTheGoldTheTrainingZoneLeadsToTheSmsMall() throws Exception
  {
    int[] money=heroInts("money");
    int gold=money[0];
    money[0]=0;
    walkTo(200);
    choose(10, 235);
    // "Not enough money" (event 236), then the SMS mall (4/40); back returns to the field.
    Game.waitFor("the notice", () -> eventId() == 236 && Game.var(47) == 1 && Game.var(124) <= 0, 5000);
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 40, 3000);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 3000);
    assertEquals(3, stage());
    money[0]=gold;
  }

  @Test
  public void e_theWayOutLeadsBackToTheFirstStage() throws Exception
  {
    walkTo(40);
    choose(17, 202);
    arrive(17);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void f_theUploadedScoreShowsInTheMainMenusLeaderboard() throws Exception
  {
    Vector<Object> scores=(Vector<Object>)staticField("com.tencent.mbox.MBoxClient", "scores");
    scores.clear();
    int progress=((Integer)Game.get(game(), "progress")).intValue();
    // Pause, down to row 6, score upload (popup 62), the left soft key uploads. A frame that
    // starts the stage's music may outlast a press, so it is pressed again until the menu opens.
    for(int i=0; i < 10 && Game.menu() == 0; i++)
    {
      Game.press(Game.LEFT_SOFT);
      Thread.sleep(500);
    }
    Game.waitForScreen(7, 2, 3000);
    row(6);
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 36, 3000);
    Game.press(Game.LEFT_SOFT);
    Game.waitFor("the server's reply (popup 63)", () -> ((int[])Game.get(game(), "popupIds"))[0] == 63, 5000);
    assertEquals(1, scores.size());
    assertEquals(progress, Game.get(scores.get(0), "score"));
    // Back to the pause menu, then its last row: back to the main menu, and its leaderboard.
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 2, 3000);
    row(7);
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 50, 3000);
    Game.press(Game.LEFT_SOFT);
    action(68);
    Game.hold(Game.FIRE, () -> Game.menu() == 37);
    Game.waitFor("the ranking", () -> ranking() != null && ranking().length == 1, 5000);
    assertEquals(progress, Game.get(ranking()[0], "score"));
  }

  @Test
  public void g_theRecordsSurviveTheSaveOfTheUploadAndARestart() throws Exception
  {
    int time=ints("timeRecords")[1], floors=ints("killRecords")[1];
    assertTrue(time < 22500 && floors > 0);
    // Back from the ranking, quit (confirmed with the left soft key), start again and continue.
    Game.hold(Game.RIGHT_SOFT, () -> Game.menu() == 1);
    action(7);
    Game.hold(Game.FIRE, () -> Game.menu() != 1);
    Game.hold(Game.LEFT_SOFT, Game::ended);
    Game.restart();
    Game.toMainMenu(Game.RIGHT_SOFT);
    action(1);
    Game.hold(Game.FIRE, () -> Game.menu() != 1);
    Game.waitForScreen(7, 0, 30000);
    assertEquals(time, ints("timeRecords")[1]);
    assertEquals(floors, ints("killRecords")[1]);
  }

  /** Moves the main menu's cursor to the action, once the menu takes keys. */
  private static void action(int id) throws InterruptedException
  {
    Game.waitFor("the main menu", () -> Game.screen() == 4 && Game.menu() == 1 && Game.var(73) == 1, 30000);
    for(int i=0; i < 12 && cursor()[1] != id; i++)
    {
      final int at=cursor()[0];
      Game.hold(Game.DOWN, () -> cursor()[0] != at);
    }
  }

  private static Object staticField(String className, String field) throws Exception
  {
    java.lang.reflect.Field f=Game.gameClass("MathUtil").getClassLoader().loadClass(className).getDeclaredField(field);
    f.setAccessible(true);
    return f.get(null);
  }

  private static Object[] ranking()
  {
    try
    {
      return (Object[])staticField("unnamed.MathUtil", "players");
    } catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /** The menu cursor: [0] the row, [1] its action id. */
  private static byte[] cursor()
  {
    int column=((Byte)Game.get(game(), "menuColumn")).intValue();
    return ((byte[][][])Game.get(game(), "menuCursors"))[column][((byte[])Game.get(game(), "menuSteps"))[column]];
  }

  /** Moves the pause menu's cursor down to the row. */
  private static void row(int row) throws InterruptedException
  {
    while(cursor()[0] != row)
    {
      final int at=cursor()[0];
      Game.hold(Game.DOWN, () -> cursor()[0] != at);
    }
  }
}
