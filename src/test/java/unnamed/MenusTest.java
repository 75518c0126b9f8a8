package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus of play (jobs.md J28-J33, J49), in order on the one game: the pause menu, the shop at
 * the first room's merchant (x 360: buy list {weapon 600, potion 16 at 50, potion 19, return item,
 * weapon of kind 2}), the status menu's pages, an item used, the weapon's and the hero's level ups
 * at the room's enemy, the weapon's further level ups and the enchant screen they open, the skill
 * (7) and magic (9) of the weapon of kind 2, whose magic hurts an enemy.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
  private static Object player()
  {
    return Game.get(Game.game(), "player");
  }

  private static int[] stat(String field)
  {
    return (int[])Game.get(player(), field);
  }

  private static int column()
  {
    return ((Byte)Game.get(Game.game(), "menuColumn")).intValue();
  }

  private static int step()
  {
    return ((byte[])Game.get(Game.game(), "menuSteps"))[column()];
  }

  private static int result()
  {
    return ((Byte)Game.get(Game.game(), "menuResult")).intValue();
  }

  private static int items(int id)
  {
    return ((int[])Game.get(Game.game(), "itemCounts"))[id];
  }

  /** The selected index of the current column's list. */
  private static int row()
  {
    return ((byte[][][])Game.get(Game.game(), "menuCursors"))[column()][step()][0];
  }

  /** Menus move their cursor one frame in four: holds the arrow until it moved. */
  private static void toRow(final int index) throws InterruptedException
  {
    while(row() != index)
    {
      final int from=row();
      Game.hold(index < from ? Game.UP : Game.DOWN, () -> row() != from);
    }
  }

  private static void toColumn(final int index) throws InterruptedException
  {
    while(column() != index)
    {
      final int from=column();
      Game.hold(Game.RIGHT, () -> column() != from);
    }
  }

  /** Walks right until the condition holds, turning the pages of the messages met on the way. */
  private static void walkUntil(Game.Condition until) throws InterruptedException
  {
    for(int i=0; i < 80 && !until.holds(); i++)
    {
      if(Game.var(44) == 1)
      {
        Game.waitFor("the message to take keys", () -> Game.var(47) == 1 && Game.var(68) == 0 && Game.var(124) <= 0, 5000);
        Game.press(Game.FIRE);
      } else
        Game.hold(Game.RIGHT, 100);
    }
    assertTrue(until.holds());
  }

  private static Object enemy()
  {
    return ((Object[])Game.get(Game.game(), "enemies"))[0];
  }

  /** Faces the enemy and swings once, the key held only until the hit lands or 400 ms pass. */
  private static void swing() throws InterruptedException
  {
    final int hp=((int[])Game.get(enemy(), "hp"))[0];
    Game.hold(((Integer)Game.get(enemy(), "x")).intValue() < Game.hero("x") ? Game.LEFT : Game.RIGHT, 50);
    final long end=System.currentTimeMillis() + 400;
    Game.hold(Game.FIRE, () -> ((int[])Game.get(enemy(), "hp"))[0] != hp || System.currentTimeMillis() > end);
  }

  /** Records whether the menu was reached while the action runs (a key may close it at once). */
  private static boolean reaches(final int menu, Runnable action) throws InterruptedException
  {
    final boolean[] seen={false};
    final boolean[] done={false};
    Thread watch=new Thread(() -> {
      while(!done[0])
      {
        if(Game.screen() == 7 && Game.menu() == menu)
          seen[0]=true;
        try
        {
          Thread.sleep(5);
        } catch(InterruptedException e)
        {
          return;
        }
      }
    });
    watch.start();
    action.run();
    Thread.sleep(300);
    done[0]=true;
    watch.join();
    return seen[0];
  }

  @Test
  public void a_thePauseMenuOpensOnTheLeftSoftKeyAndItsRowsAct() throws Exception
  {
    Game.toMainMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.waitForScreen(27, 1, 5000);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 30000);
    Game.press(Game.LEFT_SOFT);
    Game.waitForScreen(7, 2, 2000);
    // Eight rows; the cursor starts on help (row 4), which opens the help pages; back returns.
    assertEquals(8, ((byte[])Game.get(Game.game(), "opcodes")).length);
    assertEquals(4, row());
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 4, 2000);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 2, 2000);
    // The portable shop (row 2) is greyed without item 3: fire leaves the menu open.
    toRow(2);
    Game.press(Game.FIRE);
    Thread.sleep(200);
    assertEquals(2, Game.menu());
    toRow(3);
    Game.press(Game.FIRE);
    Game.waitForScreen(7, 0, 2000);
  }

  @Test
  public void b_theMerchantsShopSellsAPotionForItsPrice() throws Exception
  {
    walkUntil(() -> Game.var(37) == 1);
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 12, 2000);
    assertEquals(1000, stat("money")[0]);
    toRow(1);
    // Potions get a quantity picker (1 to start), then "buy?" with the total, then "bought".
    Game.press(Game.FIRE);
    assertEquals(1, step());
    Game.press(Game.FIRE);
    assertEquals(2, step());
    Game.press(Game.FIRE);
    assertEquals(3, step());
    assertEquals(0, result());
    assertEquals(950, stat("money")[0]);
    assertEquals(31, items(16));
    Game.press(Game.FIRE);
    assertEquals(0, step());
  }

  @Test
  public void c_aWeaponCostsItsPriceAndTooLittleMoneyLeadsToTheSmsMall() throws Exception
  {
    toRow(0);
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    assertEquals(3, step());
    assertEquals(350, stat("money")[0]);
    assertEquals(2, ((byte[])Game.get(Game.game(), "slotOrder")).length);
    Game.press(Game.FIRE);
    // A second one: "not enough money", whose confirm opens the SMS mall; back returns here.
    Game.press(Game.FIRE);
    assertEquals(3, step());
    assertEquals(1, result());
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 40, 2000);
    assertEquals(350, stat("money")[0]);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(4, 12, 2000);
  }

  @Test
  public void d_sellingRefusesTheEquippedWeaponAndPaysATenthForAPotion() throws Exception
  {
    toColumn(1);
    // The sell list: the potions held since the new game, then the weapons, the equipped one first.
    assertArrayEquals(new byte[] { 16, 19, 0, 1 }, (byte[])Game.get(Game.game(), "slotItems"));
    toRow(2);
    Game.press(Game.FIRE);
    assertEquals(3, step());
    assertEquals(1, result());
    Game.press(Game.FIRE);
    toRow(0);
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    assertEquals(3, step());
    assertEquals(355, stat("money")[0]);
    assertEquals(30, items(16));
    Game.press(Game.FIRE);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 2000);
  }

  @Test
  public void e_theStatusMenusWeaponsPageEquipsAnotherWeapon() throws Exception
  {
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(4, 11, 2000);
    toColumn(1);
    // Fire on the equipped weapon: "already equipped".
    Game.press(Game.FIRE);
    assertEquals(3, step());
    assertEquals(1, result());
    Game.press(Game.FIRE);
    toRow(1);
    Game.press(Game.FIRE);
    assertEquals(3, step());
    assertEquals(0, result());
    assertEquals(1, ((Byte)Game.get(player(), "stance")).intValue());
    Game.press(Game.FIRE);
  }

  @Test
  public void f_aPotionUsedOnTheItemsPageRaisesHpAndIsRefusedAtFullHp() throws Exception
  {
    toColumn(2);
    assertEquals(16, ((byte[])Game.get(Game.game(), "actionIds"))[0]);
    Game.press(Game.FIRE);
    assertEquals(3, step());
    assertEquals(1, result());
    Game.press(Game.FIRE);
    // Hurt, as after a fight: confirm, "use?", confirm.
    stat("hp")[0]=100;
    Game.press(Game.FIRE);
    assertEquals(2, step());
    Game.press(Game.FIRE);
    assertEquals(200, stat("hp")[0]);
    assertEquals(29, items(16));
    Game.press(Game.FIRE);
    // Item 29 used up while no consumable is held (slotIds empty, as after selling them all).
    Class<?> lists=Game.gameClass("BaseCanvas");
    Object page=lists.getField("actionIds").get(Game.game()), held=lists.getField("slotIds").get(Game.game());
    lists.getField("actionIds").set(Game.game(), new byte[] { 16, 19, 29 });
    lists.getField("slotIds").set(Game.game(), new int[0]);
    ((int[])Game.get(Game.game(), "itemCounts"))[29]=1;
    toRow(2);
    Game.press(Game.FIRE);
    assertEquals(2, step());
    Game.press(Game.FIRE);
    assertEquals(3, step());
    assertEquals(0, items(29));
    Game.press(Game.FIRE);
    toRow(0);
    lists.getField("actionIds").set(Game.game(), page);
    lists.getField("slotIds").set(Game.game(), held);
  }

  @Test
  public void g_theCollectionPageListsItsRecords() throws Exception
  {
    toColumn(4);
    toRow(6);
    Game.hold(Game.DOWN, () -> row() == 0);
    assertEquals(4, Game.screen());
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 2000);
  }

  /**
   * J29 and J28 in one fight, as the room has one enemy: the first hit at full proficiency levels
   * the weapon up, the kill that follows crosses the hero's experience threshold.
   */
  @Test
  public void h_aFightLevelsTheWeaponUpAtFullProficiencyThenTheHeroAtTheThreshold() throws Exception
  {
    walkUntil(() -> Math.abs(((Integer)Game.get(enemy(), "x")).intValue() - Game.hero("x")) < 60);
    final int stance=((Byte)Game.get(player(), "stance")).intValue();
    // One short of the cap of a level-1 weapon of kind 0 (5 * 30), as GL.2 sets it in its
    // tutorial rooms, and one point short of the hero's level 1; the enemy takes a hit (150 with
    // the weapon's attack) before a second fells it.
    ((int[])Game.get(Game.game(), "weaponProficiency"))[stance]=149;
    int[] life=(int[])Game.get(enemy(), "hp");
    life[0]=life[1]=300;
    stat("exp")[0]=stat("exp")[1] - 1;
    assertTrue(reaches(24, () -> fight(() -> ((byte[][])Game.get(Game.game(), "slotTable"))[stance][2] > 1)));
    byte[] weapon=((byte[][])Game.get(Game.game(), "slotTable"))[stance];
    assertEquals(2, weapon[2]);
    assertEquals(2, ((Byte)Game.get(player(), "weaponRank")).intValue());
    // Any key leads on to the enchant screen with the level-2 slot open.
    if(Game.menu() == 24)
      Game.press(Game.FIRE);
    Game.waitForScreen(4, 28, 2000);
    assertEquals(0, weapon[3]);
    assertTrue(reaches(23, () -> {
      try
      {
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the field", () -> Game.screen() == 7, 2000);
      } catch(InterruptedException e)
      {
        throw new RuntimeException(e);
      }
      fight(() -> ((int[])Game.get(enemy(), "hp"))[0] == 0);
    }));
    assertEquals(1, stat("levels")[0]);
    assertEquals(0, stat("levels")[2]);
    assertTrue(stat("hp")[1] > stat("hp")[2]);
    assertTrue(stat("attack")[0] > stat("attack")[2]);
    if(Game.menu() == 23)
      Game.press(Game.FIRE);
    Game.waitForScreen(7, 0, 2000);
  }

  private static int weaponAttack()
  {
    return stat("attack")[1] - stat("attack")[0];
  }

  /** Proficiency over the cap: the field's next frame levels the equipped weapon up (7/24). */
  private static void levelUpTheWeapon() throws InterruptedException
  {
    ((int[])Game.get(Game.game(), "weaponProficiency"))[((Byte)Game.get(player(), "stance")).intValue()]=10000;
    Game.waitForScreen(7, 24, 5000);
  }

  /** Paints the screen as the emulator does, so that a drawing fault fails the test. */
  private static void paint() throws Exception
  {
    Object canvas=Game.canvas();
    canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, Image.createImage(240, 320).getGraphics());
  }

  /** The weapon's attack, added to the hero's in the hits and on the status page, doubles a level. */
  @Test
  public void i_eachWeaponLevelDoublesTheWeaponsAttack() throws Exception
  {
    // Level 2 after h: 10 * 200%.
    assertEquals(20, weaponAttack());
    levelUpTheWeapon();
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(4, 28, 2000);
    Game.press(Game.RIGHT_SOFT);
    Game.waitFor("the attack of level 3", () -> Game.screen() == 7 && weaponAttack() == 40, 5000);
  }

  /** No milestone is reached in a new game, so the enchant screen's list is empty: fire, 5, back. */
  @Test
  public void j_theEnchantScreenAfterAWeaponLevelUpTakesKeysWithNoEnchantReached() throws Exception
  {
    levelUpTheWeapon();
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 28, 2000);
    assertEquals(0, ((byte[])Game.get(Game.game(), "enchantOffers")).length);
    assertEquals(1, step());
    paint();
    // Fire and 5 answer "enchant not unlocked" (phase 5); fire returns to the list.
    for(final int key : new int[] { Game.FIRE, 53 })
    {
      Game.hold(key, () -> step() == 3);
      assertEquals(5, result());
      paint();
      Game.hold(Game.FIRE, () -> step() == 1);
    }
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 2000);
  }

  @Test
  public void k_theWeaponOfKind2FromTheShopHasASkillOn7AndMagicOn9() throws Exception
  {
    for(int i=0; i < 40 && Game.var(37) != 1; i++)
      Game.hold(Game.LEFT, 100);
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 12, 2000);
    stat("money")[0]=1000;
    toRow(4);
    Game.hold(Game.FIRE, () -> step() == 2);
    Game.hold(Game.FIRE, () -> step() == 3);
    assertEquals(0, result());
    Game.press(Game.FIRE);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 2000);
    // Equipped on the weapons page (the list by kind: it comes last).
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(4, 11, 2000);
    toColumn(1);
    toRow(2);
    Game.hold(Game.FIRE, () -> step() == 3);
    Game.press(Game.FIRE);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 2000);
    assertEquals(2, ((Byte)Game.get(player(), "lastDirection")).intValue());
    // Each key costs MP (after the debug refill that keys 7 and 9 also make) and starts its
    // cooldown once the cooldown of the equipping has run out.
    Game.waitFor("the cooldowns", () -> Game.var(108) == 0 && Game.var(109) == 0, 10000);
    Game.hold(55, () -> Game.var(108) > 0);
    assertTrue(stat("mp")[0] < stat("mp")[1]);
    Game.hold(57, () -> Game.var(109) > 0);
    assertTrue(stat("mp")[0] < stat("mp")[1]);
    // The magic's effect hurts the enemy before the hero. The room's enemy fell in h; the way to
    // stage 1 and back builds the room again, with the hero at x 560 and the enemy to his left.
    Game.takeWay(610, 1);
    Game.takeWay(40, 17);
    final int[] hp=(int[])Game.get(enemy(), "hp");
    hp[0]=hp[1]=3000;
    // An enemy's strike may break a cast off before its effect: cast again.
    for(int i=0; i < 5 && hp[0] == 3000; i++)
    {
      Game.waitFor("the magic's cooldown", () -> Game.var(109) == 0 && Game.var(44) == 0, 10000);
      Game.hold(((Integer)Game.get(enemy(), "x")).intValue() < Game.hero("x") ? Game.LEFT : Game.RIGHT, 50);
      Game.hold(57, () -> Game.var(109) > 0);
      Thread.sleep(1000);
    }
    assertTrue(hp[0] < 3000);
  }

  /** An enchant costs its base price times the weapon's level and its kind's factor (1 for kind 2). */
  @Test
  public void l_anEnchantOnTheWeaponOfKind2CostsItsPriceAndIsRefusedWithTooLittleMoney() throws Exception
  {
    // The play-time milestone (two hours: enchant 31), then the weapon's level 2 opens the screen.
    int[] playTime=(int[])Game.get(Game.game(), "playTime");
    playTime[0]=1;
    playTime[1]=44990;
    Game.waitFor("the play-time milestone", () -> ((short[][])Game.get(Game.game(), "milestones"))[31][0] == 1, 5000);
    Game.waitFor("its notice", () -> ((int[])Game.get(Game.game(), "eventId"))[0] == 121, 5000);
    Game.waitFor("its notice's end", () -> ((int[])Game.get(Game.game(), "eventId"))[0] == 0, 20000);
    levelUpTheWeapon();
    Game.press(Game.FIRE);
    Game.waitForScreen(4, 28, 2000);
    // 100 x 2 x 1: one short of it answers "not enough money" (phase 1), and fire goes back.
    stat("money")[0]=199;
    Game.hold(Game.FIRE, () -> step() == 3);
    assertEquals(1, result());
    assertEquals(200, stat("money")[1]);
    Game.hold(Game.FIRE, () -> step() == 0);
    stat("money")[0]=250;
    Game.hold(Game.FIRE, () -> step() == 1);
    Game.hold(Game.FIRE, () -> step() == 2);
    Game.hold(Game.FIRE, () -> step() == 3);
    assertEquals(0, result());
    assertEquals(50, stat("money")[0]);
  }

  /**
   * The wrapped texts of the menus and of the upload popup draw a last character that does not fit
   * its line on a line of its own, white on black.
   */
  @Test
  public void m_aLastCharacterPastTheWidthIsDrawnOnTheNextLine() throws Exception
  {
    Object canvas=Game.canvas();
    Font font=((Font[])Game.gameClass("Utils").getField("fonts").get(null))[0];
    int w=font.charWidth('W'), h=font.getHeight();
    // The menus' wrap at (0, 40): a line is full below its width, so in 2 W the second W wraps.
    Image menu=black();
    Method wrap=canvas.getClass().getDeclaredMethod("drawWrappedText", Graphics.class, String.class, int.class, int.class,
        int.class, int.class, int.class, Font.class, int.class);
    wrap.setAccessible(true);
    wrap.invoke(canvas, menu.getGraphics(), "WW", 0xFFFFFF, 0, 40, h, 2*w, font, 0);
    assertTrue(inked(menu, 0, 40+h, w, h));
    // The popup's wrap at (20, 60) ends a line where a character reaches 200 px: the last of as
    // many W as reach it.
    Image popup=black();
    Method rich=canvas.getClass().getDeclaredMethod("drawRichText", Graphics.class, String.class, int.class, int.class,
        int.class, int.class, int.class, Font.class);
    rich.setAccessible(true);
    rich.invoke(null, popup.getGraphics(), new String(new char[(199+w)/w]).replace('\0', 'W'), 0xFFFFFF, 20, 60, h, 200, font);
    assertTrue(inked(popup, 20, 60+h, w, h));
  }

  private static Image black()
  {
    Image image=Image.createImage(240, 320);
    image.getGraphics().fillRect(0, 0, 240, 320);
    return image;
  }

  /** True if the area holds a pixel that is not black. */
  private static boolean inked(Image image, int x, int y, int w, int h)
  {
    int[] rgb=new int[w*h];
    image.getRGB(rgb, 0, w, x, y, w, h);
    for(int pixel : rgb)
      if((pixel&0xFFFFFF)!=0)
        return true;
    return false;
  }

  /** Swings at the enemy until the condition holds (at most 30 swings). */
  private static void fight(Game.Condition until)
  {
    try
    {
      for(int i=0; i < 30 && !until.holds(); i++)
        if(Game.screen() == 7 && Game.menu() == 0)
          swing();
        else
          Thread.sleep(100);
    } catch(InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }
}
