package unnamed;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.cp.InfoListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen menu canvas that draws the status, weapon and item panels for a 240x320 screen,
 * reading their values from MathUtil and PlayerState.
 */
public final class GameMenuCanvas extends FullCanvas
  implements InfoListener, Runnable
{













  private void drawText(String text, int x, int y, int anchor, int color, Font font)
  {
    setupGraphics(color, font);
    graphics.drawString(text, x, y, anchor);
  }

  private static void setupGraphics(int color, Font font)
  {
    graphics.setColor(color);
    graphics.setFont(font);
    // Every text draw resets the clip to the full 240x320 screen, so a clip left by a sprite call
    // never cuts off text.
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Draws the status panel. Frame 29 is the panel background and frame 33 the portrait layer, and
   * the text is placed over them.
   */
  public final void drawStatusPanel(Image[] images, int[] damageBonuses, byte[][] weapons, PlayerState player)
  {
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[1], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    // Anchor 20 is TOP|LEFT, 24 is TOP|RIGHT and 17 is TOP|HCENTER in MIDP Graphics. The colours
    // are white text (0xFFFFFF) over a 0x6E130C shadow.
    drawShadowedText("状态", 21, 13, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawSpriteFrames(images, SpriteData.roleCache[33].frames[10], 0, 320, SpriteData.roleCache[33].modules, (byte)1, 0, 0, 33, 0, 0, 240, 320);
    setupGraphics(0, this.fonts[0]);
    graphics.drawString(new StringBuffer().append("等级:").append(player.levels[0]).append("级").toString(), 98, 69, 20);
    graphics.drawString(new StringBuffer().append("生命:").append(player.hp[0]).append("/").append(player.hp[1]).toString(), 98, 96, 20);
    graphics.drawString(new StringBuffer().append("魔力:").append(player.mp[0]).append("/").append(player.mp[1]).toString(), 98, 123, 20);
    int attack;
    // Integer math: typeGrowth times the enchant percent is truncated by /100 before scaling
    // (50*120/100 = 60). The result is then rescaled by pow(100, rank-1) so rank changes the
    // ratio, not the base unit.
    attack = this.game.slotAttack[player.stance] * MathUtil.pow(this.game.typeGrowth[player.lastDirection] * this.game.levelRates[1][player.enchantLevel] / 100, player.weaponRank - 1) / MathUtil.pow(100, player.weaponRank - 1);
    // a negative result falls back to the fixed attack value of the weapon's grade
    if (attack < 0)
    {
      // The grade is read from row weaponType+1 of weapons, not from the equipped index. A grade
      // other than 8, 6 or 7 leaves the negative value on screen as computed.
      if (weapons[(player.lastDirection + 1)][11] == 8)
        attack = this.game.overflowAttack8[player.lastDirection];
      else if (weapons[(player.lastDirection + 1)][11] == 6)
        attack = this.game.overflowAttack6[player.lastDirection];
      else if (weapons[(player.lastDirection + 1)][11] == 7)
        attack = this.game.overflowAttack7[player.lastDirection];
    }
    graphics.drawString(new StringBuffer().append("攻击力:").append(player.attack[0]).append("+").append(attack).toString(), 43, 150, 20);
    graphics.drawString(new StringBuffer().append("防御力:").append(player.defense[0]).toString(), 43, 177, 20);
    graphics.drawString(new StringBuffer().append("经验值:").append(player.exp[0]).append("/").append(player.exp[1]).toString(), 43, 204, 20);
    // Damage percent is bonus plus 100 plus three situational bonuses. With damageBonuses[0]=20,
    // hp 40/250 (40 <= 250/5 = 50) and damageBonuses[2]=15, it shows 20+15+100 = 135% before the
    // full-HP and vars[115] bonuses. The fifth is integer division, so a max of 12 gives a
    // threshold of 2.
    graphics.drawString(new StringBuffer().append("武器伤害:").append(damageBonuses[0] + (player.hp[0] <= player.hp[1] / 5 ? damageBonuses[2] : 0) + 100 + (player.hp[0] == player.hp[1] ? this.game.stats[3] : 0) + (this.game.vars[115] <= 3 ? this.game.stats[6] : 0)).append("%").toString(), 43, 231, 20);
    graphics.drawString(new StringBuffer().append("魔法伤害:").append(damageBonuses[1] + (player.hp[0] <= player.hp[1] / 5 ? damageBonuses[2] : 0) + 100 + (player.hp[0] == player.hp[1] ? this.game.stats[3] : 0) + (this.game.vars[115] <= 3 ? this.game.stats[6] : 0)).append("%").toString(), 43, 258, 20);
  }

  /**
   * Draws the weapon detail panel for the weapon under the cursor. The state and result arguments
   * select the equip-result dialog.
   */
  public final void drawWeaponPanel(Image[] images, byte state, byte result, Actor sprite, byte[][] weapons, int[] proficiency, byte[] weaponOrder, byte[][] cursor, PlayerState player, String[][][] texts)
  {
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[2], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    drawShadowedText("武器", 62, 13, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[31], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    // cursor[0][0] indexes weaponOrder, which maps the list position to a row of weapons. Row 1
    // holds the type, 2 the level, 11 the grade and 12 the magic level.
    byte weaponIndex = weaponOrder[cursor[0][0]];
    byte weaponType = weapons[weaponIndex][1];
    byte grade = weapons[weaponIndex][11];
    byte weaponSkillLevel = weapons[weaponIndex][10];
    byte magicLevel = weapons[weaponIndex][12];
    int[] enchantLevels = { -1, -1, -1 };
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - 63, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[(weaponType + 35)], 0, 320 - 5, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    if (weaponIndex == player.stance)
      this.game.drawFrame(sprite.boxes[8], 0, 0);
    this.game.drawFrame(sprite.boxes[1], 0, -4);
    drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.weaponIcons[weaponType]], 25, 320 - 63, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
    if (weaponIndex == player.stance)
    {
      // Both branches draw the same name. The equipped branch also overlays frame 73 on the skill
      // icon.
      drawShadowedText(new StringBuffer().append(texts[0][1][weaponType]).append("+").append(grade + 1).toString(), 60, 65, 20, graphics, this.fonts[0], codeColor(weaponType), 0, 0);
      drawSpriteFrames(images, SpriteData.roleCache[30].frames[73], 25, 320 - 63, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
    }
    else
    {
      drawShadowedText(new StringBuffer().append(texts[0][1][weaponType]).append("+").append(grade + 1).toString(), 60, 65, 20, graphics, this.fonts[0], codeColor(weaponType), 0, 0);
    }
    int attack;
    attack = this.game.slotAttack[weaponIndex] * MathUtil.pow(this.game.typeGrowth[weaponType] * this.game.levelRates[1][grade] / 100, weapons[weaponIndex][2] - 1) / MathUtil.pow(100, weapons[weaponIndex][2] - 1);
    // a negative result falls back to the fixed attack value of the grade
    if (attack < 0)
    {
      if (grade == 8)
        attack = this.game.overflowAttack8[weaponType];
      else if (grade == 6)
        attack = this.game.overflowAttack6[weaponType];
      else if (grade == 7)
        attack = this.game.overflowAttack7[weaponType];
    }
    drawText(new StringBuffer().append("攻:").append(attack).toString(), 170, 65, 20, 0, this.fonts[0]);
    drawText(new StringBuffer().append("等级:").append(weapons[weaponIndex][2]).toString(), 33, 215, 20, 0, this.fonts[0]);
    // Proficiency shows only below level 4. From level 4 up it prints "----" and calcCapacity is not
    // called.
    drawText(new StringBuffer().append("熟练:").append(weapons[weaponIndex][2] < 4 ? new StringBuffer().append(proficiency[weaponIndex]).append("/").append(this.game.calcCapacity(weapons[weaponIndex][1], weapons[weaponIndex][2])).toString() : "----").toString(), 105, 215, 20, 0, this.fonts[0]);
    // Crit is critRates[type][1] scaled by the percent in levelRates[0] at the player's enchant
    // level. For example, 10*150/100 = 15.
    if (grade == 8)
      drawWrappedText(graphics, new StringBuffer().append("满级攻").append(this.game.overflowAttack8[weaponType]).append("，").append("暴击").append(this.game.critRates[weaponType][1] * this.game.levelRates[0][player.enchantLevel] / 100).append("%").toString(), 0, 33, 241, 26, 174, this.fonts[0], 0);
    else if ((grade == 6) && (weaponType == 9))
      drawWrappedText(graphics, new StringBuffer().append("满级攻").append(this.game.overflowAttack6[weaponType]).append("，").append("暴击").append(this.game.critRates[weaponType][1] * this.game.levelRates[0][player.enchantLevel] / 100).append("%").toString(), 0, 33, 241, 26, 174, this.fonts[0], 0);
    else if ((grade == 7) && (weaponType == 9))
      drawWrappedText(graphics, new StringBuffer().append("满级攻").append(this.game.overflowAttack7[weaponType]).append("，").append("暴击").append(this.game.critRates[weaponType][1] * this.game.levelRates[0][player.enchantLevel] / 100).append("%").toString(), 0, 33, 241, 26, 174, this.fonts[0], 0);
    else
      drawWrappedText(graphics, new StringBuffer().append("满级攻").append(this.game.slotAttack[weaponIndex] * MathUtil.pow(this.game.typeGrowth[weaponType] * this.game.levelRates[1][grade] / 100, 3) / MathUtil.pow(100, 3)).append("，").append("暴击").append(this.game.critRates[weaponType][1] * this.game.levelRates[0][player.enchantLevel] / 100).append("%").toString(), 0, 33, 241, 26, 174, this.fonts[0], 0);
    if (weaponSkillLevel == -1)
    {
      if (magicLevel == -1)
        drawWrappedText(graphics, new StringBuffer().append("无武器技，").append(texts[0][13][weaponType]).toString(), 0, 33, 267, 26, 174, this.fonts[0], 0);
      else
        drawWrappedText(graphics, new StringBuffer().append("无武器技，").append(texts[0][13][weaponType]).append("+").append(magicLevel).toString(), 0, 33, 267, 26, 174, this.fonts[0], 0);
    }
    else if (magicLevel == -1)
      drawWrappedText(graphics, new StringBuffer().append(this.skillNames[weapons[weaponIndex][9]]).append("+").append(weaponSkillLevel).append("，").append(texts[0][13][weaponType]).toString(), 0, 33, 267, 26, 174, this.fonts[0], 0);
    else
      drawWrappedText(graphics, new StringBuffer().append(this.skillNames[weapons[weaponIndex][9]]).append("+").append(weaponSkillLevel).append("，").append(texts[0][13][weaponType]).append("+").append(magicLevel).toString(), 0, 33, 267, 26, 174, this.fonts[0], 0);
    // three enchant slots: -1 locked, 0 empty, otherwise the enchant id follows the slot byte
    for (int slot = 0; slot < 3; slot++)
    {
      // Weapon row layout: byte 3+2*slot is the slot state and 4+2*slot is the enchant id. For
      // slot 2 these are bytes 7 and 8.
      if (weapons[weaponIndex][(3 + (slot << 1))] == -1)
      {
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 135 + slot * 26, 220, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 100, 320 - (134 + slot * 26), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawText("未开启", 130, 143 + slot * 26 - 7, 20, 0, this.fonts[0]);
      }
      else if (weapons[weaponIndex][(3 + (slot << 1))] == 0)
      {
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 135 + slot * 26, 220, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 100, 320 - (134 + slot * 26), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawText("无附魔", 130, 143 + slot * 26 - 7, 20, 0, this.fonts[0]);
      }
      else
      {
        // The frame is 22+slot+3*level. For example, slot 1 at level 2 picks frame 29, so each
        // level owns a block of three frames.
        if (slot == 0)
          drawSpriteFrames(images, SpriteData.roleCache[29].frames[(22 + MathUtil.levelTier(weapons[weaponIndex][(3 + (slot << 1) + 1)]) * 3)], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        else if (slot == 1)
          drawSpriteFrames(images, SpriteData.roleCache[29].frames[(23 + MathUtil.levelTier(weapons[weaponIndex][(3 + (slot << 1) + 1)]) * 3)], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        else if (slot == 2)
          drawSpriteFrames(images, SpriteData.roleCache[29].frames[(24 + MathUtil.levelTier(weapons[weaponIndex][(3 + (slot << 1) + 1)]) * 3)], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.enchantIcons[weapons[weaponIndex][(3 + slot * 2 + 1)]]], 135 + slot * 26, 220, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.enchantIcons[weapons[weaponIndex][(3 + slot * 2 + 1)]]], 100, 320 - (134 + slot * 26), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawShadowedText(texts[0][6][weapons[weaponIndex][(3 + (slot << 1) + 1)]], 130, 143 + slot * 26 - 7, 20, graphics, this.fonts[0], levelColor(weapons[weaponIndex][(3 + (slot << 1) + 1)]), 0, 0);
        enchantLevels[slot] = MathUtil.levelTier(weapons[weaponIndex][(3 + (slot << 1) + 1)]);
      }
    }
    // Frame 16 is drawn after the slots, and the confirm label is drawn again after it so the
    // label stays on top.
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    // enchantLevels keeps -1 for locked and empty slots, so only slots with an enchant id feed
    // matchTriple. The result also offsets frame 45.
    if (this.game.matchTriple(enchantLevels) != -1)
    {
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[(45 + this.game.matchTriple(enchantLevels))], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      this.game.comboResult = this.game.matchTriple(enchantLevels);
      // The 0..26 bounds check guards the statusWords lookup. comboResult is written into the
      // game on every draw, so this panel changes game state as a side effect.
      if ((this.game.comboResult >= 0) && (this.game.comboResult <= 26))
        drawShadowedText(new StringBuffer().append("").append(this.statusWords[this.game.comboResult]).toString(), 60, 160, 17, graphics, this.fonts[0], 16777215, 0, 0);
    }
    this.game.drawFrame(sprite.boxes[11], 40, -265);
    if (state == 3)
    {
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      // Only results 0 and 1 draw a message. Any other result shows just the dim backdrop from
      // frame 20.
      switch (result)
      {
      case 0:
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawText("装备成功", 120, 142, 17, 0, this.fonts[0]);
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
        break;
      case 1:
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawText("已装备", 120, 142, 17, 0, this.fonts[0]);
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
      }
    }
  }

  /**
   * Draws a scrolling three-row item list, its description and, for states 2 and 3, the confirm or
   * result dialog.
   */
  public final void drawItemPanel(Image[] images, byte state, Actor sprite, byte[] items, byte[][] cursor, int[] counts, String[][] texts)
  {
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[3], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    drawShadowedText("道具", 103, 13, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
    this.game.drawFrame(sprite.boxes[0], 0, 0);
    // The highlight is placed at 67+26*row, one pixel above the row text at 68+row*26, so both
    // move together with cursor[0][1].
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - (67 + 26 * cursor[0][1]), SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    // cursor[0][0] is the selected item, cursor[0][1] the highlighted row, cursor[0][2] the first visible item
    for (int row = 0; (row < 3) && (row < items.length); row++)
    {
      drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.itemIcons[items[(cursor[0][2] + row)]]], 25, 320 - (67 + row * 26), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
      if (row == cursor[0][1])
        drawShadowedText(texts[4][items[(cursor[0][2] + row)]], 105, 68 + row * 26, 17, graphics, this.fonts[0], 16777215, 0, 0);
      else
        drawText(texts[4][items[(cursor[0][2] + row)]], 105, 68 + row * 26, 17, 0, this.fonts[0]);
      // counts is indexed by item id, not by visible row.
      drawText(new StringBuffer().append("X").append(counts[items[(cursor[0][2] + row)]]).toString(), 149, 68 + row * 26, 20, 0, this.fonts[0]);
    }
    this.game.drawFrame(sprite.boxes[10], 25, -(67 + 26 * cursor[0][1]));
    drawScrollBar(images, 200, 49, cursor[0][0], items.length);
    drawWrappedText(graphics, texts[5][items[cursor[0][0]]], 0, 20, 197, 26, 205, this.fonts[0], 0);
    // Items 16–22 and 24–29 get the "use" softkey. Item 23 and ids outside these ranges get none.
    if (((items[cursor[0][0]] >= 16) && (items[cursor[0][0]] <= 22)) || ((items[cursor[0][0]] >= 24) && (items[cursor[0][0]] <= 29)))
    {
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[15], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("使用", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    }
    if (state == 2)
    {
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.itemIcons[items[cursor[0][0]]]], 50, 200, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
      drawText(texts[4][items[cursor[0][0]]], 80, 122, 20, 0, this.fonts[0]);
      drawText("确定使用?", 120, 152, 17, 0, this.fonts[0]);
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[15], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("使用", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
      drawShadowedText("取消", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
    }
    if (state == 3)
    {
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      // phase 0 reports the effect after use, 1 reports that the stat or skill is already at
      // its cap, and 2 reports that the item cannot be used here. An id with no case shows only
      // the dialog backdrop.
      if (this.game.phase == 0)
        switch (items[cursor[0][0]])
        {
        case 16:
        case 17:
        case 18:
          drawText("生命回复至", 120, 122, 17, 0, this.fonts[0]);
          drawText(new StringBuffer().append("").append(this.game.player.hp[0]).append("/").append(this.game.player.hp[1]).toString(), 120, 152, 17, 0, this.fonts[0]);
          break;
        case 19:
          drawText("魔力回复至", 120, 122, 17, 0, this.fonts[0]);
          drawText(new StringBuffer().append("").append(this.game.player.mp[0]).append("/").append(this.game.player.mp[1]).toString(), 120, 152, 17, 0, this.fonts[0]);
          break;
        case 20:
          drawText("30秒内魔力无限", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
          drawText("武器属性已改", 120, 144, 17, 0, this.fonts[0]);
          break;
        default:
          break;
        }
      else if (this.game.phase == 1)
        switch (items[cursor[0][0]])
        {
        case 16:
        case 17:
        case 18:
          drawText("生命值已满", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 19:
          drawText("魔力值已满", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 22:
          drawText("当前场景", 120, 122, 17, 0, this.fonts[0]);
          drawText("无法使用", 120, 152, 17, 0, this.fonts[0]);
          break;
        case 27:
          drawText("武器技能已达上限", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 28:
          drawText("魔法技能已达上限", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 29:
          drawText("武器品质已达上限", 120, 144, 17, 0, this.fonts[0]);
          break;
        default:
          break;
        }
      else if (this.game.phase == 2)
        switch (items[cursor[0][0]])
        {
        case 16:
        case 17:
        case 18:
        case 19:
        case 22:
          // These ids share one two-line message, so adding a usable potion id means adding it
          // here too.
          drawText("挑战关中，只", 120, 122, 17, 0, this.fonts[0]);
          drawText("能进行自动吃药", 120, 152, 17, 0, this.fonts[0]);
          break;
        case 27:
          drawText("当前武器尚无技能", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 28:
          drawText("当前武器无魔法", 120, 144, 17, 0, this.fonts[0]);
          break;
        default:
          break;
        }
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    }
  }
}
