package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Enchanting, the SMS mall, the trial gate and the revive (issue 13), in order on one game: from
 * the first room the way at its left end leads to stage 2, whose room holds the blue crystal
 * where the hero arrives (x 80) and the Twisted Space portal (x 320). Billing answers unpaid;
 * only these tests set the stand-in to paid, to see the paid branch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest
{
  private static Object player()
  {
    return Game.get(Game.game(), "player");
  }

  private static int[] heroInts(String field)
  {
    return (int[])Game.get(player(), field);
  }

  private static int gold()
  {
    return heroInts("money")[0];
  }

  private static int eventId()
  {
    return ((int[])Game.get(Game.game(), "eventId"))[0];
  }

  private static int gameInt(String field)
  {
    return ((Integer)Game.get(Game.game(), field)).intValue();
  }

  /** Row 0 of the weapon's slot table (the hero's stance). */
  private static byte[] weaponRow()
  {
    int stance=((Number)Game.get(player(), "stance")).intValue();
    return ((byte[][])Game.get(Game.game(), "slotTable"))[stance];
  }

  private static int[] priceRow(int id) throws Exception
  {
    return ((int[][])Game.gameClass("MathUtil").getField("battleStats").get(null))[id];
  }

  /** The field taking keys: no fade (a scene change) pending and no event. */
  private static void settled() throws InterruptedException
  {
    Game.waitFor("the field, settled", () -> Game.screen() == 7 && Game.menu() == 0 && eventId() == 0
                 && ((int[])Game.get(Game.game(), "fade"))[0] <= 0, 40000);
  }

  /** What only a test may do: the billing stand-in answers paid (true) or unpaid. */
  private static void paid(boolean paid) throws Exception
  {
    Field field=Game.gameClass("SmsVerifier").getDeclaredField("paid");
    field.setAccessible(true);
    field.setBoolean(null, paid);
  }

  /** Fire once the event's panel (a dialogue page or a choice) takes keys. */
  private static void answer(final int event, int key) throws InterruptedException
  {
    Game.waitFor("event "+event+" to take keys",
                 () -> eventId() == event && Game.var(47) == 1 && Game.var(68) == 0 && Game.var(124) <= 0, 30000);
    Game.press(key);
  }

  /** Fire at what the hero touches until it starts the given event (a queued event may eat a press). */
  private static void fireFor(int event) throws InterruptedException
  {
    for(int i=0; i < 5; i++)
    {
      settled();
      Game.press(Game.FIRE);
      try
      {
        Game.waitFor("event "+event, () -> eventId() == event || queued(event), 1500);
        return;
      } catch(AssertionError e)
      {
      }
    }
  }

  private static boolean queued(int event)
  {
    int[] queue=(int[])Game.get(Game.game(), "turnQueue");
    for(int i=0; queue != null && i < queue.length; i++)
      if(queue[i] == event)
        return true;
    return false;
  }

  /** Walks with short presses until the hero touches the way or portal of the given state. */
  private static void walkToObject(int state, int key) throws InterruptedException
  {
    for(int i=0; i < 40 && !(Game.var(49) == 1 && ((int[])Game.get(Game.game(), "menuIndex"))[0] == state); i++)
      Game.hold(key, 150);
    assertEquals(1, Game.var(49));
  }

  @Test
  public void a_anEnchantAtTheBlueCrystalSpendsMoneyAndFillsASlot() throws Exception
  {
    Game.toMainMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.waitForScreen(27, 1, 5000);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 30000);
    // The way to stage 2 (state 2) at the first room's left end: fire, then yes to "go there?".
    walkToObject(2, Game.LEFT);
    fireFor(202);
    answer(202, Game.FIRE);
    Game.waitFor("stage 2", () -> gameInt("stage") == 2 && Game.screen() == 7, 20000);
    // Enchants open with milestones; the play-time one (two hours: event 121, enchant 31) comes
    // first when the clock is wound on.
    int[] playTime=(int[])Game.get(Game.game(), "playTime");
    playTime[0]=1;
    playTime[1]=44990;
    Game.waitFor("the play-time milestone", () -> ((short[][])Game.get(Game.game(), "milestones"))[31][0] == 1, 5000);
    // The hero stands at the blue crystal: fire, its dialogue, the enchant screen, which offers
    // the enchants reached (31) and the next one (32, locked).
    Game.waitFor("the crystal lit", () -> Game.var(28) == 1, 10000);
    fireFor(41);
    answer(41, Game.FIRE);
    Game.waitForScreen(4, 28, 5000);
    assertArrayEquals(new byte[] { 31, 32 }, (byte[])Game.get(Game.game(), "enchantOffers"));
    // Slot 0 is locked: fire offers the full weapon level (500 for a white weapon), fire pays it.
    assertEquals(-1, weaponRow()[3]);
    Game.press(Game.FIRE);
    assertEquals(4, ((Byte)Game.get(Game.game(), "menuResult")).intValue());
    Game.press(Game.FIRE);
    assertEquals(500, gold());
    assertEquals(4, weaponRow()[2]);
    // Enchant 31 (the first of the list), "spend 0?" (white weapons enchant free), enchanted.
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    assertEquals(1, weaponRow()[3]);
    assertEquals(31, weaponRow()[4]);
    assertEquals(500, gold());
    Game.press(Game.FIRE);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 5000);
  }

  @Test
  public void ab_threeEnchantsOfOneTierActivateTheirComboAndItsReveal() throws Exception
  {
    // Back at the crystal, enchant 31 (tier 2) into slots 1 and 2 as well.
    fireFor(41);
    answer(41, Game.FIRE);
    Game.waitForScreen(4, 28, 5000);
    for(int slot=1; slot < 3; slot++)
    {
      final int row=slot;
      Game.hold(Game.DOWN, () -> ((byte[][][])Game.get(Game.game(), "menuCursors"))[0][0][1] == row);
      // The slot, enchant 31, "spend 0?", "enchanted!".
      for(int step=1; step < 5; step++)
      {
        final int next=step & 3;
        Game.hold(Game.FIRE, () -> ((byte[])Game.get(Game.game(), "menuSteps"))[0] == next);
      }
      assertEquals(31, weaponRow()[4 + 2 * slot]);
    }
    assertArrayEquals(new int[] { 2, 2, 2 }, (int[])Game.get(Game.game(), "comboIndices"));
    // Back in the field the reveal (7/33) plays; fire once it has ended unlocks combo 26.
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 33, 5000);
    Game.waitFor("the reveal's end", () -> ((Integer)Game.get(Game.get(Game.game(), "renderer"), "animTick")).intValue() >= 84, 10000);
    Game.press(Game.FIRE);
    Game.waitForScreen(7, 0, 5000);
    assertEquals(1, ((byte[][])Game.get(Game.game(), "comboMilestones"))[26][0]);
  }

  @Test
  public void b_aMallPurchaseFailsUnpaidAndPaysOutWhenPaid() throws Exception
  {
    // Pause menu (cursor on row 4), up to row 0 "SMS mall", fire: the mall; fire on 10,000 gold.
    settled();
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(7, 2, 5000);
    Game.hold(Game.UP, () -> ((byte[][][])Game.get(Game.game(), "menuCursors"))[0][0][0] == 0);
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 40, 5000);
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 35, 5000);
    assertEquals(2, gameInt("battleId"));
    // Unpaid: the left soft key sends, "purchase failed", nothing granted; fire lets him retry.
    Game.press(Game.LEFT_SOFT);
    assertEquals(3, gameInt("purchaseStep"));
    assertEquals(500, gold());
    Game.press(Game.FIRE);
    assertEquals(0, gameInt("purchaseStep"));
    // Paid (set by this test): "bought", 10,000 gold; fire returns to the pause menu.
    paid(true);
    try
    {
      Game.press(Game.LEFT_SOFT);
      assertEquals(2, gameInt("purchaseStep"));
      assertEquals(10500, gold());
    } finally
    {
      paid(false);
    }
    Game.press(Game.FIRE);
    Game.waitForScreen(7, 2, 5000);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 5000);
  }

  @Test
  public void c_aFallOffersTheFreeTrialReviveAndThePotion() throws Exception
  {
    // No blow fells the trial's hero (MU.8 holds his HP at 1), so the fall itself is set here;
    // the death dialogue and its revives are the game's.
    settled();
    fall();
    assertEquals(0, ((Byte)Game.get(Game.game(), "menuResult")).intValue());
    assertEquals(2, Game.var(123));
    Game.press(Game.FIRE);
    Game.waitForScreen(7, 0, 5000);
    assertEquals(heroInts("hp")[1], heroInts("hp")[0]);
    // With a revive potion: page 1, fire drinks it.
    int[] items=(int[])Game.get(Game.game(), "itemCounts");
    items[21]=1;
    fall();
    assertEquals(1, ((Byte)Game.get(Game.game(), "menuResult")).intValue());
    Game.press(Game.FIRE);
    Game.waitForScreen(7, 0, 5000);
    assertEquals(heroInts("hp")[1], heroInts("hp")[0]);
    assertEquals(0, items[21]);
  }

  private static void fall() throws InterruptedException
  {
    heroInts("hp")[0]=0;
    ((boolean[])Game.get(player(), "stateFlags"))[1]=true;
    Game.waitForScreen(7, 19, 15000);
  }

  @Test
  public void d_theTwistedSpaceStaysClosedInTheTrial() throws Exception
  {
    walkToObject(3, Game.RIGHT);
    fireFor(201);
    // "Enter the Twisted Space?" yes: the activation purchase (id 0) instead of the way.
    answer(201, Game.FIRE);
    Game.waitForScreen(4, 35, 5000);
    assertEquals(0, gameInt("battleId"));
    Game.press(Game.LEFT_SOFT);
    assertEquals(3, gameInt("purchaseStep"));
    Game.press(Game.FIRE);
    // Back: the trial's end, its picture (7/34, back once it has scrolled in), asked again.
    Game.press(Game.RIGHT_SOFT);
    answer(254, Game.FIRE);
    Game.waitForScreen(7, 34, 10000);
    Game.waitFor("the picture in place", () -> ((Integer)Game.get(Game.get(Game.game(), "renderer"), "scrollY")).intValue() >= 0, 10000);
    Game.press(Game.RIGHT_SOFT);
    answer(255, Game.FIRE);
    answer(202, Game.FIRE);
    Game.waitForScreen(4, 35, 5000);
    assertEquals(0, gameInt("battleId"));
    int[] activation=priceRow(0);
    assertTrue(activation[3] < activation[2]);
    assertEquals(2, gameInt("stage"));
  }

  @Test
  public void e_paidActivationOpensTheTwistedSpace() throws Exception
  {
    // On the activation purchase the gate asked for again.
    assertEquals(0, gameInt("battleId"));
    int before=gold();
    paid(true);
    try
    {
      Game.press(Game.LEFT_SOFT);
      assertEquals(2, gameInt("purchaseStep"));
    } finally
    {
      paid(false);
    }
    int[] activation=priceRow(0);
    assertEquals(activation[2], activation[3]);
    assertEquals(before+10000, gold());
    Game.press(Game.FIRE);
    Game.waitFor("the Twisted Space", () -> gameInt("stage") == 3 && Game.screen() == 7, 20000);
  }

  @Test
  public void f_activatedAFallOffersTheRevivePurchaseAndBackReloads() throws Exception
  {
    // Activated and without a revive potion: page 2, whose fire asks for the revive purchase
    // (id 1; unpaid it fails) and whose back reloads.
    settled();
    fall();
    assertEquals(2, ((Byte)Game.get(Game.game(), "menuResult")).intValue());
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 35, 5000);
    assertEquals(1, gameInt("battleId"));
    Game.press(Game.LEFT_SOFT);
    assertEquals(3, gameInt("purchaseStep"));
    Game.press(Game.FIRE);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 19, 5000);
    Game.press(Game.RIGHT_SOFT);
    Game.waitFor("the reload", () -> Game.screen() == 32, 5000);
    settled();
    assertEquals(heroInts("hp")[1], heroInts("hp")[0]);
  }

  @Test
  public void fb_aHitOnTheSealedObjectCountsOnceAndAgainAfterAReload() throws Exception
  {
    // Back in stage 2, activated: the object at x 200 is sealed (animation 2) until purchase 6.
    // Its first hit counts once (the first hint); a reload takes the count back to the save's, and
    // the first hit after it counts again.
    assertEquals(2, animation(((Object[])Game.get(Game.game(), "breakables"))[0]));
    hit(257);
    answer(257, Game.FIRE);
    assertEquals(1, Game.var(132));
    fall();
    Game.press(Game.RIGHT_SOFT);
    Game.waitFor("the reload", () -> Game.screen() == 32, 5000);
    settled();
    hit(257);
    answer(257, Game.FIRE);
    assertEquals(1, Game.var(132));
  }

  @Test
  public void g_theSealedObjectHintsThenItsFourthHitAsksForItsPurchase() throws Exception
  {
    final Object sealed=((Object[])Game.get(Game.game(), "breakables"))[0];
    // Activated, the hit also breaks the seal, so the next ones break the object; a fresh room
    // seals it again.
    for(int i=0; i < 10 && animation(sealed) != 4; i++)
      Game.press(Game.FIRE);
    assertEquals(4, animation(sealed));
    fall();
    Game.press(Game.RIGHT_SOFT);
    Game.waitFor("the reload", () -> Game.screen() == 32, 5000);
    settled();
    final Object again=((Object[])Game.get(Game.game(), "breakables"))[0];
    assertEquals(2, animation(again));
    // As earlier games have left it (each counts one hit): the fourth hit asks for purchase 6.
    ((short[])Game.get(Game.game(), "vars"))[132]=3;
    hit(-1);
    Game.waitForScreen(4, 35, 5000);
    assertEquals(6, gameInt("battleId"));
    Game.press(Game.LEFT_SOFT);
    assertEquals(3, gameInt("purchaseStep"));
    assertEquals(2, animation(again));
    Game.press(Game.FIRE);
    paid(true);
    try
    {
      Game.press(Game.LEFT_SOFT);
      assertEquals(2, gameInt("purchaseStep"));
    } finally
    {
      paid(false);
    }
    assertEquals(1, animation(again));
  }

  private static int animation(Object sprite)
  {
    return ((byte[])Game.get(sprite, "animIds"))[0];
  }

  /** Walks up to the object at x 200 and strikes until the given event (-1: the purchase dialog) starts. */
  private static void hit(final int event) throws InterruptedException
  {
    for(int i=0; i < 30 && Game.hero("x") < 170; i++)
      Game.hold(Game.RIGHT, 100);
    for(int i=0; i < 20 && !(event < 0 ? Game.screen() == 4 : eventId() == event || queued(event)); i++)
      Game.press(Game.FIRE);
  }
}
