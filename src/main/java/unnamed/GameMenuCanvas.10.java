package unnamed;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.cp.InfoListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends FullCanvas implements InfoListener, Runnable {

    private static final int FG_LIGHT = 0xFFFFFF;

    private static final int SCREEN_W = 240;
    private static final int SCREEN_H = 320;
















    /** Draws the weapon enchanting screens: the weapon slots, the enchantment list and the dialogs over them. */
    public final void drawLevelEntry(Image[] images, byte[][] slots, byte[] enchantIds, Actor actor, short[][] enchantState, byte key, byte hasBox, byte[][] cursor, PlayerState hero, String[][] texts) {
        // The enchantment list shows three rows, or two when fewer than three ids are available.
        // Row r shows enchantIds[cursor[1][2] + r], so cursor[1][2] plus the row count must not
        // exceed the array length.
        int rowCount = 3;
        if (enchantIds.length < 3) {
            rowCount = 2;
        }
        // The main enchanting screen is drawn for key 0, and as the backdrop for key 3 results 1
        // to 6 and for the key 2 clear prompt (hasBox 1). Key 3 with result 0 and key 2 with
        // hasBox 0 fall through to the enchantment list branch instead, so those dialogs sit over
        // the list.
        if (key == 0 || (key == 3 && hasBox > 0 && hasBox <= 6) || (key == 2 && hasBox == 1)) {
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[9], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawShadowedText("武器附魔", 120, 13, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[35 + hero.lastDirection], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            game.drawFrame(actor.boxes[12], -5, -62);
            // Sprite frames are placed from y 320, where the full-screen frames sit. Subtracting
            // 140 + 26 per row moves the highlight in 26 px steps, matching the text rows at 142 +
            // 26i.
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - (140 + (cursor[0][1] * 26)), SpriteData.roleCache[29].modules, (byte) 1, 0,
                    0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[31], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawSpriteFrames(images, SpriteData.roleCache[30].frames[game.weaponIcons[hero.lastDirection]], 140 - 116, 254, SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
            drawShadowedText(texts[1][hero.lastDirection] + "+" + (hero.enchantLevel + 1), 70 + 24, 70, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], codeColor(hero.lastDirection), 0, 0);
            // The slot attack is multiplied by the rank factor before dividing by the matching
            // power of 100, so the intermediate product can exceed int range; a negative result is
            // the only sign of that.
            int foeEnchant;
            // on overflow the attack falls back to a fixed value for the weapon kind
            if (((foeEnchant = game.slotAttack[hero.stance] * MathUtil.pow((game.typeGrowth[hero.lastDirection] * game.levelRates[1][hero.enchantLevel]) / 100, hero.weaponRank - 1) / MathUtil.pow(100, hero.weaponRank - 1))) < 0) {
                if (slots[hero.lastDirection + 1][11] == 8) {
                    foeEnchant = game.overflowAttack8[hero.lastDirection];
                } else if (slots[hero.lastDirection + 1][11] == 6) {
                    foeEnchant = game.overflowAttack6[hero.lastDirection];
                } else if (slots[hero.lastDirection + 1][11] == 7) {
                    foeEnchant = game.overflowAttack7[hero.lastDirection];
                }
            }
            drawText("攻:" + foeEnchant, 140 + 18, 70, Graphics.TOP | Graphics.LEFT, 0, fonts[0]);
            for (int announceX = 0; announceX < 3; announceX++) {
                // Each weapon slot row keeps three enchant slots as pairs from index 3: state at 3
                // + 2i (-1 not opened, 0 empty, otherwise filled) and enchant id at 4 + 2i.
                if (slots[hero.stance][3 + (announceX << 1)] == -1) {
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 140 + announceX * 30, 225, SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 100, 320 - (140 + (announceX * 26)), SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawText("未开启", 132, 142 + announceX * 26, Graphics.TOP | Graphics.LEFT, 0, fonts[0]);
                } else if (slots[hero.stance][3 + (announceX << 1)] == 0) {
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 140 + announceX * 30, 225, SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 100, 320 - (140 + (announceX * 26)), SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawText("无附魔", 132, 142 + announceX * 26, Graphics.TOP | Graphics.LEFT, 0, fonts[0]);
                } else {
                    if (announceX == 0) {
                        // Frames from 22 are grouped in threes per tier, one for each slot
                        // position, so slot i at tier t uses frame 22 + i + 3t.
                        drawSpriteFrames(images, SpriteData.roleCache[29].frames[22 + MathUtil.levelTier(slots[hero.stance][3 + (announceX << 1) + 1]) * 3], 0, 320, SpriteData.roleCache[29].modules,
                                (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                    } else if (announceX == 1) {
                        drawSpriteFrames(images, SpriteData.roleCache[29].frames[23 + MathUtil.levelTier(slots[hero.stance][3 + (announceX << 1) + 1]) * 3], 0, 320, SpriteData.roleCache[29].modules,
                                (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                    } else if (announceX == 2) {
                        drawSpriteFrames(images, SpriteData.roleCache[29].frames[24 + MathUtil.levelTier(slots[hero.stance][3 + (announceX << 1) + 1]) * 3], 0, 320, SpriteData.roleCache[29].modules,
                                (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                    }
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[game.enchantIcons[slots[hero.stance][3 + (announceX * 2) + 1]]], 140 + announceX * 30, 225, SpriteData.roleCache[30].modules, (byte) 1,
                            0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[game.enchantIcons[slots[hero.stance][3 + (announceX * 2) + 1]]], 100, 320 - (140 + (announceX * 26)), SpriteData.roleCache[30].modules,
                            (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawShadowedText(texts[6][slots[hero.stance][3 + (announceX << 1) + 1]], 132, 142 + announceX * 26, Graphics.TOP | Graphics.LEFT, graphics, fonts[0],
                            levelColor(slots[hero.stance][3 + (announceX << 1) + 1]), 0, 0);
                }
            }
            // scrolling description of the enchantment in the selected slot
            if (slots[hero.stance][3 + (cursor[0][1] << 1)] == 1) {
                setupGraphics(0, fonts[0]);
                drawClippedText(0, 33, 248, 174, 26, 33, texts[7][slots[hero.stance][3 + (2 * cursor[0][1]) + 1] / 5], 0);
                scrollOffsets[0] += 2;
                // The offset advances 2 px per frame and wraps once it passes 174 px (the 240 − 66
                // text width) beyond scrollOffsets[1].
                if (scrollOffsets[0] >= scrollOffsets[1] + 240 - 66) {
                    scrollOffsets[0] = 0;
                }
            }
            // A comboResult of -1 means no bonus is shown. Bonus descriptions start at entry 40 of
            // texts[7].
            if (game.comboResult != -1) {
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[45 + game.comboResult], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                // comboResult is recomputed from comboIndices on every frame this dialog is
                // drawn.
                game.comboResult = game.matchTriple(game.comboIndices);
                drawShadowedText("" + statusWords[game.comboResult], 30 + 30, 160, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], FG_LIGHT, 0, 0);
                drawClippedText(0, 33, 274, 174, 26, 33, texts[7][game.comboResult + 40], 0);
            }
            drawText("按0键清空附魔", 120, 302, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[17], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawShadowedText("附魔", 3, 301, Graphics.TOP | Graphics.LEFT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            drawShadowedText("返回", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
        } else if (key == 1 || key == 2 || key == 3) {
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[9], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawShadowedText("武器附魔", 120, 13, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            drawShadowedText("附魔", 3, 301, Graphics.TOP | Graphics.LEFT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            drawShadowedText("返回", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            game.drawFrame(actor.boxes[0], 0, 0);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - (67 + 26 * cursor[1][1]), SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W,
                    SCREEN_H);
            // visible rows of the enchantment list
            for (int row = 0; row < rowCount; row++) {
                // cursor[1][2] is the first visible list index, cursor[1][1] the highlighted row
                // within the view, and cursor[1][0] the selected index into enchantIds.
                drawSpriteFrames(images, SpriteData.roleCache[30].frames[game.enchantIcons[enchantIds[cursor[1][2] + row]]], 25, 320 - (67 + row * 26), SpriteData.roleCache[30].modules, (byte) 1, 0,
                        0, 30, 0, 0, SCREEN_W, SCREEN_H);
                if (row == cursor[1][1]) {
                    drawShadowedText(texts[6][enchantIds[cursor[1][2] + row]], 103, 69 + row * 26, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0],
                            enchantState[enchantIds[cursor[1][2] + row]][0] == 1 ? levelColor(enchantIds[cursor[1][2] + row]) : 4144959, 0, 0);
                } else {
                    drawShadowedText(texts[6][enchantIds[cursor[1][2] + row]], 103, 69 + row * 26, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0],
                            enchantState[enchantIds[cursor[1][2] + row]][0] == 1 ? levelColor(enchantIds[cursor[1][2] + row]) : 4144959, 0, 0);
                }
                drawText(enchantState[enchantIds[cursor[1][2] + row]][0] == 1 ? "已获" : "锁定", 151, 69 + row * 26, Graphics.TOP | Graphics.LEFT, 0,
                        fonts[0]);
            }
            // The scroll bar is sized from the selected index and the total number of ids.
            drawScrollBar(images, 200, 49, cursor[1][0], enchantIds.length);
            drawText(texts[0][enchantIds[cursor[1][0]]], 120, 172, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            String progressText = "";
            setupGraphics(0, fonts[0]);
            drawClippedText(0, 33, 198, 174, 26, 33, texts[7][enchantIds[cursor[1][0]] / 5], 0);
            scrollOffsets[0] += 2;
            if (scrollOffsets[0] >= scrollOffsets[1] + 240 - 66) {
                scrollOffsets[0] = 0;
            }
            setupGraphics(0, fonts[0]);
            // State 1 means the enchantment is obtained, so its price and the player's money are
            // shown. Otherwise the unlock condition and progress are shown in red.
            if (enchantState[enchantIds[cursor[1][0]]][0] == 1) {
                graphics.drawString("花费金币:"
                        + game.getElementBonus(game.player.weaponRank, codeColor(game.player.lastDirection), enchantIds[cursor[1][0]]), 33, 224, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("拥有金币:" + game.player.offsets[0], 33, 250, Graphics.TOP | Graphics.LEFT);
            } else {
                // locked: scroll the unlock condition and show the current progress towards it
                graphics.setColor(16711680);
                // The scroll length allows one font height per character of the condition, because
                // wide glyphs are about as wide as they are tall. For example, a 10-character
                // condition in a 12 px font gives 162 + 120 = 282, so the text wraps after 141
                // frames at 2 px each.
                textScroll[1] = 162 + texts[9][enchantIds[cursor[1][0]]].length() * fonts[0].getHeight();
                // The condition scrolls inside a 173 × 22 window starting at x 33. It is drawn
                // from x 222 minus the offset, so it enters from the right and moves left.
                graphics.setClip(33, 224, 173, 22);
                graphics.drawString("条件:" + texts[9][enchantIds[cursor[1][0]]], -textScroll[0] + 222, 224, Graphics.TOP | Graphics.LEFT);
                textScroll[0] = (textScroll[0] += 2) >= textScroll[1] ? 0 : textScroll[0];
                // The full-screen clip must be restored, or every later draw this frame would be
                // cut to the condition window.
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                // Ids sharing a progress statistic come in groups of three. Ids with no case (0,
                // 5, 15, 25, 30) leave the progress line empty.
                switch (enchantIds[cursor[1][0]]) {
                    case 1:
                    case 2:
                    case 3:
                        progressText = "当前攻击力:" + hero.attack[1];
                        break;
                    case 4:
                        progressText = "绝境狂暴杀敌数:" + game.scoreRecords[1];
                        break;
                    case 6:
                    case 7:
                    case 8:
                        progressText = "魔法杀敌数量:" + game.hitTotals[0];
                        break;
                    case 9:
                        // splitTime fills timeParts as hours, minutes and seconds; only minutes
                        // and seconds are shown here.
                        splitTime(game.storyFlags[8], timeParts);
                        progressText = "当前时间: " + padTwo(timeParts[1]) + ":" + padTwo(timeParts[2]);
                        break;
                    case 10:
                    case 11:
                    case 12:
                        progressText = "频死杀敌数量:" + game.lowHpCounts[0];
                        break;
                    case 13:
                        splitTime(game.storyFlags[7], timeParts);
                        progressText = "当前时间: " + padTwo(timeParts[1]) + ":" + padTwo(timeParts[2]);
                        break;
                    case 14:
                        progressText = "泰坦神力成绩:" + game.distanceRecords[1];
                        break;
                    case 16:
                    case 17:
                    case 18:
                        progressText = "关卡解锁度:" + game.getAverageLevel() + "%";
                        break;
                    case 19:
                        // The score is converted as count × 80 / 1000, truncated to whole seconds;
                        // for example 250 gives 20 seconds.
                        progressText = "恶魔速度成绩:" + game.timeRecords[1] * 80 / 1000 + "秒";
                        break;
                    case 20:
                    case 21:
                    case 22:
                        progressText = "激活附魔收集数:" + game.getTotalCount();
                        break;
                    case 23:
                        splitTime(game.storyFlags[6], timeParts);
                        progressText = "当前时间: " + padTwo(timeParts[1]) + ":" + padTwo(timeParts[2]);
                        break;
                    case 24:
                        progressText = "鬼魅连环成绩:" + game.comboRecords[1] + "连击";
                        break;
                    case 26:
                    case 27:
                    case 28:
                        progressText = "角色当前等级:" + hero.levels[0];
                        break;
                    case 29:
                        progressText = "完美无瑕成绩:" + game.pointRecords[1] + "伤害";
                        break;
                    case 31:
                    case 32:
                    case 33:
                        // Here the hours come from playTime[0] and only playTime[1] is split, so
                        // the display has three fields.
                        splitTime(game.playTime[1], timeParts);
                        progressText = "当前时间: " + padTwo(game.playTime[0]) + ":" + padTwo(timeParts[1]) + ":"
                                + padTwo(timeParts[2]);
                        break;
                    case 34:
                        splitTime(game.storyFlags[9], timeParts);
                        progressText = "当前时间: " + padTwo(timeParts[1]) + ":" + padTwo(timeParts[2]);
                        break;
                    case 35:
                    case 36:
                    case 37:
                        progressText = "当前金钱数量:" + hero.offsets[0];
                        break;
                    case 38:
                        progressText = "尚未获得";
                        break;
                    case 39:
                        progressText = "无限回廊成绩:" + game.killRecords[1] + "层";
                        break;
                    default:
                        break;
                }
                graphics.drawString(progressText, 33, 250, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The key 1 intro dialog is drawn over the list and uses the common footer.
        if (key == 1 && hasBox == 1) {
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawText("你可以随时去找蓝", 120, 126, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            drawText("水晶来给武器附魔", 120, 156, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
        } else {
            // The confirm prompt returns early because it draws its own footer frames (16 and 75)
            // and button labels, so the common footer at the end must not be drawn again.
            if (key == 2) {
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                if (hasBox == 0) {
                    drawSpriteFrames(images, SpriteData.roleCache[29].frames[11], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                    drawText("您对当前武器附加了", 120, 95, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                    drawText(texts[6][enchantIds[cursor[1][0]]], 120, 119, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, fonts[0]);
                    drawText(texts[0][enchantIds[cursor[1][0]]], 120, 143, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, fonts[0]);
                    drawText("确定花费" + game.getElementBonus(game.player.weaponRank, codeColor(hero.lastDirection), enchantIds[cursor[1][0]]) + "？", 120, 167, Graphics.TOP | Graphics.HCENTER, 0,
                            fonts[0]);
                } else if (hasBox == 1) {
                    drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                    drawText("武器会失去所有", 120, 126, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                    drawText("的附魔，确定吗？", 120, 156, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                }
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                drawShadowedText("确定", 3, 301, Graphics.TOP | Graphics.LEFT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
                drawShadowedText("返回", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
                return;
            }
            // Only key 3 goes on to the result dialogs; key 0, and key 1 without the intro dialog,
            // end here with no dialog and no footer.
            if (key != 3) {
                return;
            }
            // result and question dialogs
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            // Results 1, 3 and 4 also draw frame 74 and a cancel label. Result 6 passes the
            // backdrop test but draws no message here.
            if (hasBox == 0) {
                drawText("附魔成功！", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            } else if (hasBox == 1) {
                drawText("金钱不足！", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                drawShadowedText("取消", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            } else if (hasBox == 2) {
                drawText("清空成功！", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            } else if (hasBox == 3) {
                drawText("此处已有附魔", 120, 120, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawText("是否清除武器上", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawText("的此附魔？", 120, 160, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                drawShadowedText("取消", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            } else if (hasBox == 4) {
                drawText("武器等级不足", 120, 120, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                // The upgrade price is found by locating the weapon's colour code among
                // costKeys and reading the same position in costTable.
                drawText("是否花费" + game.costTable[Utils.indexOfInt(codeColor(hero.lastDirection), game.costKeys)] + "金钱", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawText("将武器提升为满级？", 120, 160, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                drawShadowedText("取消", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            } else if (hasBox == 5) {
                drawText("附魔未开启！", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            }
        }
        // Footer reached only for the key 1 intro dialog and the key 3 result dialogs.
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
        drawShadowedText("确定", 3, 301, Graphics.TOP | Graphics.LEFT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
    }

}
