package unnamed;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.cp.InfoListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends FullCanvas implements InfoListener, Runnable {





















    /**
     * Draws the statistics page. It shows a three-row window of frameIndices starting at
     * listIndex[0][2], highlights row listIndex[0][1], and details the entry at listIndex[0][0].
     * frameIndices needs at least listIndex[0][2] + 3 entries, or the row loop indexes past its
     * end.
     */
    public final void drawStatsPage(Image[] images, Actor sprite, byte[] frameIndices,
                              byte[][] listIndex, String[][] itemNames) {
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[5], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

        drawShadowedText("收集", 179, 13, 20, graphics, fonts[0], 16777215, 7213836, 0);
        drawShadowedText("返回", 237, 301, 24, graphics, fonts[0], 16777215, 7213836, 0);

        game.drawFrame(sprite.boxes[0], 0, 0);
        // Highlight bar height tracks the highlighted row, 26 pixels apart; row 1 gives 320 - (67
        // + 26) = 227.
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - (67 + 26 * listIndex[0][1]), SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

        for(int i = 0; i < 3; i++) {
            if(i == listIndex[0][1]) {
                drawShadowedText(itemNames[8][frameIndices[listIndex[0][2] + i]], 104, 68 + i * 26, 17, graphics, fonts[0], 16777215, 0, 0);
            }else {
                drawText(itemNames[8][frameIndices[listIndex[0][2] + i]], 104, 68 + i * 26, 17, 0, fonts[0]);
            }
        }

        // frameIndices.length is the divisor in drawScrollBar. The row loop above already needs it
        // to be at least 3, so it is never zero here.
        drawScrollBar(images, 200, 49, listIndex[0][0], frameIndices.length);

        setupGraphics(0, fonts[0]);

        // Switches on the selected entry (listIndex[0][0]), not the top visible row. Values
        // without a case draw only the header and list.
        switch(frameIndices[listIndex[0][0]]) {
        case 0: 
            graphics.drawString("你的总游戏时间为:", 15, 172, 20);
            // timeParts is shared scratch space; each splitTime call overwrites it, so read it
            // right after the call that filled it.
            splitTime(game.playTime[1], timeParts);
            // The leading field comes from playTime[0] directly; only parts 1 and 2 of the split
            // are used.
            graphics.drawString(new StringBuffer().append(padTwo(game.playTime[0])).append(":").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 120, 196, 17);
            
            drawClippedText(1, 15, 220, 210, 48, 220, "时间达到2小时可获:", 0);
            drawClippedText(1, 70, 220, 210, 48, 244, "中级经验附魔", 0);
            drawClippedText(1, 15, 220, 210, 48, 268, "时间达到5小时可获:", 0);
            drawClippedText(1, 70, 220, 210, 48, 292, "高级经验附魔", 0);
            drawClippedText(1, 15, 220, 210, 48, 316, "时间达到10小时可获:", 0);
            drawClippedText(1, 70, 220, 210, 48, 340, "究级经验附魔", 0);
            break;
        case 1: 
            drawClippedText(1, 15, 172, 210, 96, 172, new StringBuffer().append("频死杀敌总量:").append(game.lowHpCounts[0]).toString(), 0);
            drawClippedText(1, 15, 172, 210, 96, 196, "数量达到100可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 220, "初级愤怒附魔", 0);
            drawClippedText(1, 15, 172, 210, 96, 244, "数量达到200可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 268, "中级愤怒附魔", 0);
            drawClippedText(1, 15, 172, 210, 96, 292, "数量达到500可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 316, "高级愤怒附魔", 0);
            break;
        case 2: 
            drawClippedText(1, 15, 172, 210, 96, 172, new StringBuffer().append("魔法杀敌总量:").append(game.hitTotals[0]).toString(), 0);
            drawClippedText(1, 15, 172, 210, 96, 196, "数量达到200可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 220, "中级魔击附魔", 0);
            drawClippedText(1, 15, 172, 210, 96, 244, "数量达到500可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 268, "高级魔击附魔", 0);
            drawClippedText(1, 15, 172, 210, 96, 292, "数量达到1000可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 316, "究级魔击附魔", 0);
            break;
        case 3: 
            graphics.drawString(new StringBuffer().append("总解锁度:").append(game.getAverageLevel()).append("%").toString(), 15, 172, 20);
            
            // Each stage takes two lines, 48 pixels per stage, so 29 stages span 58 lines through
            // the clipped area. Locked stages (levelRows[i][0] == 0) are drawn in 0xFF0000 red
            // with their condition text.
            for(int i = 0; i < 29; i++) {
                if(game.levelRows[i][0] == 0) {
                    drawClippedText(1, 15, 196, 210, 72, 196 + (i << 1) * 24, itemNames[11][i], 16711680);
                    drawClippedText(1, 15, 196, 210, 72, 196 + ((i << 1) + 1) * 24, itemNames[12][i], 16711680);
                }else {
                    drawClippedText(1, 15, 196, 210, 72, 196 + (i << 1) * 24, itemNames[11][i], 0);
                    drawClippedText(1, 15, 196, 210, 72, 196 + ((i << 1) + 1) * 24, " 已解锁", 0);
                }
            }
            break;
        case 4: 
            // Integer division truncates the total toward zero before the percent sign is added.
            graphics.drawString(new StringBuffer().append("总探索度:").append(game.getTotalValue() / 30).append("%").toString(), 15, 172, 20);
            for(int i = 0; i < 29; i++) {
                drawClippedText(1, 15, 196, 210, 72, 196 + i * 24, new StringBuffer().append(itemNames[11][i]).append(" ").append(game.sceneProgress[i]).append("%").toString(), 0);
            }
            break;
        case 5: 
            graphics.drawString(new StringBuffer().append("总收集度:").append(game.getTotalScore()).append("%").toString(), 15, 172, 20);
            for(int i = 0; i < 10; i++) {
                drawClippedText(1, 15, 196, 210, 72, 196 + i * 24, itemNames[10][i], game.mastered[i] == 0 ? 16711680 : 0);
            }
            break;
        case 6: 
            graphics.drawString(new StringBuffer().append("总收集度:").append(game.getAveragePercent()).append("%").toString(), 15, 172, 20);
            graphics.drawString("详细收集情况请翻页", 15, 196, 20);
            graphics.drawString("至附魔分页查看。", 15, 220, 20);
            break;
        case 7: 
            graphics.drawString("地狱守卫击杀", 15, 172, 20);
            // Cases 7 to 10 read storyFlags[6] to storyFlags[9] in that order; the index must match
            // the boss named on the line above.
            splitTime(game.storyFlags[6], timeParts);
            graphics.drawString(new StringBuffer().append("最快时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 15, 196, 20);
            graphics.drawString("击杀时间达到30秒可获:", 15, 220, 20);
            graphics.drawString("究级连环附魔", 70, 244, 20);
            break;
        case 8: 
            graphics.drawString("欲望恶魔击杀", 15, 172, 20);
            splitTime(game.storyFlags[7], timeParts);
            graphics.drawString(new StringBuffer().append("最快时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 15, 196, 20);
            graphics.drawString("击杀时间达到30秒可获:", 15, 220, 20);
            graphics.drawString("究级愤怒附魔", 70, 244, 20);
            break;
        case 9: 
            graphics.drawString("恐怖死神击杀", 15, 172, 20);
            splitTime(game.storyFlags[8], timeParts);
            graphics.drawString(new StringBuffer().append("最快时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 15, 196, 20);
            graphics.drawString("击杀时间达到30秒可获:", 15, 220, 20);
            graphics.drawString("神级魔击附魔", 70, 244, 20);
            break;
        case 10:
            graphics.drawString("艾米利亚击杀", 15, 172, 20);
            splitTime(game.storyFlags[9], timeParts);
            graphics.drawString(new StringBuffer().append("最快时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 15, 196, 20);
            graphics.drawString("击杀时间达到30秒可获:", 15, 220, 20);
            graphics.drawString("神级经验附魔", 70, 244, 20);
            break;
        case 11:
            splitTime(game.timeRecords[1], timeParts);
            graphics.drawString(new StringBuffer().append("最短过关时间:").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 120, 196, 17);
            break;
        case 12:
            graphics.drawString(new StringBuffer().append("最多杀敌数量:").append(game.scoreRecords[1]).toString(), 120, 196, 17);
            break;
        case 13:
            graphics.drawString(new StringBuffer().append("最高连击数:").append(game.comboRecords[1]).toString(), 120, 196, 17);
            break;
        case 14:
            graphics.drawString(new StringBuffer().append("最少攻击次数:").append(game.distanceRecords[1]).toString(), 120, 196, 17);
            break;
        case 15:
            graphics.drawString(new StringBuffer().append("承受最小伤害:").append(game.pointRecords[1]).toString(), 120, 196, 17);
            break;
        case 16:
            graphics.drawString(new StringBuffer().append("最高连续战斗场次:").append(game.killRecords[1]).toString(), 120, 196, 17);
            break;
        }

        // The scroll position advances every frame, whichever entry is shown, and wraps to 0 once
        // it reaches listScroll[1] + 72.
        listScroll[0] += 2;
        if(listScroll[0] >= listScroll[1] + 72) listScroll[0] = 0;
    }

    /**
     * Draws the enchant page. Entries 0 to 39 take their state from unlockData; entries 40 and up
     * map to levelSlots[entry - 40], so 42 reads levelSlots[2]. An empty frameIndices draws
     * only the frame and header.
     */
    public final void drawSkillPage(Image[] images, Actor sprite, byte[] frameIndices,
                              short[][] unlockData, byte[][] listIndex,
                              PlayerState playerState, String[][] itemNames) {
        int count = 3;

        drawSpriteFrames(images, SpriteData.roleCache[29].frames[4], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

        drawShadowedText("附魔", 139, 13, 20, graphics, fonts[0], 16777215, 7213836, 0);
        drawShadowedText("返回", 237, 301, 24, graphics, fonts[0], 16777215, 7213836, 0);

        // Visible rows shrink to the list size, so lists of one or two entries are not indexed
        // past their end.
        if(frameIndices.length < 3) count = 2;
        if(frameIndices.length < 2) count = 1;

        if(frameIndices.length > 0) {
            game.drawFrame(sprite.boxes[0], 0, 0);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - (67 + 26 * listIndex[0][1]), SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

            for(int i = 0; i < count; i++) {
                drawSpriteFrames(images, SpriteData.roleCache[30].frames[game.enchantIcons[frameIndices[listIndex[0][2] + i]]], 25, 320 - (67 + i * 26), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);

                if(frameIndices[listIndex[0][2] + i] <= 39) {
                    if(i == listIndex[0][1]) {
                        // Locked regular enchants use gray 0x3F3F3F; unlocked ones use levelColor
                        // for their entry.
                        drawShadowedText(itemNames[6][frameIndices[listIndex[0][2] + i]], 105, 68 + i * 26, 17, graphics, fonts[0], unlockData[frameIndices[listIndex[0][2] + i]][0] == 1 ? levelColor(frameIndices[listIndex[0][2] + i]) : 4144959, 0, 0);
                    }else {
                        drawShadowedText(itemNames[6][frameIndices[listIndex[0][2] + i]], 105, 68 + i * 26, 17, graphics, fonts[0], unlockData[frameIndices[listIndex[0][2] + i]][0] == 1 ? levelColor(frameIndices[listIndex[0][2] + i]) : 4144959, 0, 0);
                    }
                    drawText(unlockData[frameIndices[listIndex[0][2] + i]][0] == 1 ? "已获" : "锁定", 150, 68 + i * 26, 20, 0, fonts[0]);
                }else {
                    if(i == listIndex[0][1]) {
                        drawShadowedText(itemNames[6][frameIndices[listIndex[0][2] + i]], 105, 68 + i * 26, 17, graphics, fonts[0], game.levelSlots[frameIndices[listIndex[0][2] + i] - 40][0] == 1 ? 0 : 16711680, 0, 0);
                    }else {
                        drawText(itemNames[6][frameIndices[listIndex[0][2] + i]], 105, 68 + i * 26, 17, game.levelSlots[frameIndices[listIndex[0][2] + i] - 40][0] == 1 ? 0 : 16711680, fonts[0]);
                    }
                    drawText(game.levelSlots[frameIndices[listIndex[0][2] + i] - 40][0] == 1 ? "已获" : "锁定", 150, 68 + i * 26, 20, 0, fonts[0]);
                }
            }

            game.drawFrame(sprite.boxes[10], 25, -(67 + 26 * listIndex[0][1]));
            // The zero guard keeps drawScrollBar from dividing by zero, though this branch runs
            // only when the list is non-empty.
            drawScrollBar(images, 200, 49, listIndex[0][0], frameIndices.length == 0 ? 1 : frameIndices.length);

            String strA = "";

            drawText(itemNames[0][frameIndices[listIndex[0][0]]], 120, 172, 17, 0, fonts[0]);

            setupGraphics(0, fonts[0]);
            if(frameIndices[listIndex[0][0]] <= 39) {
                // Five consecutive regular entries share one description string: entry 12 reads
                // itemNames[7][12 / 5] = itemNames[7][2].
                drawClippedText(0, 28, 198, 240 - 56, 26, 28, itemNames[7][frameIndices[listIndex[0][0]] / 5], 0);
            }else {
                graphics.drawString(itemNames[9][frameIndices[listIndex[0][0]]], 28, 198, 20);
            }

            scrollOffsets[0] += 2;
            // Wraps the description scroll once it passes scrollOffsets[1] plus the 184-pixel clip
            // width.
            if(scrollOffsets[0] >= scrollOffsets[1] + 240 - 56) scrollOffsets[0] = 0;

            setupGraphics(0, fonts[0]);
            if(frameIndices[listIndex[0][0]] <= 39) {
                if(unlockData[frameIndices[listIndex[0][0]]][0] == 1) {
                    drawClippedText(0, 68, 224, 240 - 96, 26, 78, itemNames[9][frameIndices[listIndex[0][0]]], 0);
                    graphics.drawString("条件:", 28, 224, 20);
                    graphics.drawString("已经达成使用条件。", 28, 250, 20);
                }else {
                    graphics.setColor(16711680);
                    drawClippedText(0, 68, 224, 240 - 96, 26, 78, itemNames[9][frameIndices[listIndex[0][0]]], 0);
                    graphics.drawString("条件:", 28, 224, 20);

                    // Shows the player's current progress toward the locked enchant. Entries in
                    // one group of three share a counter. Entries with no case keep strA as
                    // initialized.
                    switch(frameIndices[listIndex[0][0]]) {
                    case 1:
                    case 2:
                    case 3: 
                        strA = new StringBuffer().append("当前攻击力:").append(playerState.attack[1]).toString();
                        break;
                    case 4: 
                        strA = new StringBuffer().append("绝境狂暴杀敌数:").append(game.scoreRecords[1]).toString();
                        break;
                    case 6:
                    case 7:
                    case 8: 
                        strA = new StringBuffer().append("魔法杀敌数量:").append(game.hitTotals[0]).toString();
                        break;
                    case 9: 
                        splitTime(game.storyFlags[8], timeParts);
                        strA = new StringBuffer().append("当前时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString();
                        break;
                    case 10:
                    case 11:
                    case 12: 
                        strA = new StringBuffer().append("频死杀敌数量:").append(game.lowHpCounts[0]).toString();
                        break;
                    case 13: 
                        splitTime(game.storyFlags[7], timeParts);
                        strA = new StringBuffer().append("当前时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString();
                        break;
                    case 14: 
                        strA = new StringBuffer().append("泰坦神力成绩:").append(game.distanceRecords[1]).toString();
                        break;
                    case 16:
                    case 17:
                    case 18: 
                        strA = new StringBuffer().append("关卡解锁度:").append(game.getAverageLevel()).append("%").toString();
                        break;
                    case 19: 
                        // timeRecords[1] is scaled by 80 / 1000 with integer math, so 375 gives
                        // 30 seconds and 374 gives 29.
                        strA = new StringBuffer().append("恶魔速度成绩:").append(game.timeRecords[1] * 80 / 1000).append("秒").toString();
                        break;
                    case 20:
                    case 21:
                    case 22:
                        strA = new StringBuffer().append("激活附魔收集数:").append(game.getTotalCount()).toString();
                        break;
                    case 23: 
                        splitTime(game.storyFlags[6], timeParts);
                        strA = new StringBuffer().append("当前时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString();
                        break;
                    case 24: 
                        strA = new StringBuffer().append("鬼魅连环成绩:").append(game.comboRecords[1]).append("连击").toString();
                        break;
                    case 26:
                    case 27:
                    case 28: 
                        strA = new StringBuffer().append("角色当前等级:").append(playerState.levels[0]).toString();
                        break;
                    case 29: 
                        strA = new StringBuffer().append("完美无瑕成绩:").append(game.pointRecords[1]).append("伤害").toString();
                        break;
                    case 31:
                    case 32:
                    case 33: 
                        splitTime(game.playTime[1], timeParts);
                        strA = new StringBuffer().append("当前时间: ").append(padTwo(game.playTime[0])).append(":").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString();
                        break;
                    case 34: 
                        splitTime(game.storyFlags[9], timeParts);
                        strA = new StringBuffer().append("当前时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString();
                        break;
                    case 35:
                    case 36:
                    case 37: 
                        strA = new StringBuffer().append("当前金钱数量:").append(playerState.offsets[0]).toString();
                        break;
                    case 38: 
                        strA = "尚未获得";
                        break;
                    case 39: 
                        strA = new StringBuffer().append("无限回廊成绩:").append(game.killRecords[1]).append("层").toString();
                        break;
                    default: 
                        break;
                    }

                    graphics.drawString(strA, 28, 250, 20);
                }
            }else {
                graphics.setColor(0);
                drawWrappedText(graphics, itemNames[7][frameIndices[listIndex[0][0]]], 0, 28, 224, lineHeight, 184, fonts[0], 1);
            }
        }
    }

    // The x and y arguments are not used; the bar is always drawn at a fixed place.
    private void drawScrollBar(Image[] images, int x, int y, int index, int total) {
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[14], 200, 271, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        // Thumb offset runs from 49 to 150 by position in the list: index 5 of 17 gives 49 + 505 /
        // 17 = 49 + 29 = 78. The first and last entries are pinned to the ends, so the last one
        // reaches 150 even though the formula stops short of it.
        int offset = 49 + index * 101 / total;
        if(index == 0) {
            offset = 49;
        }else if(index == total - 1) {
            offset = 150;
        }
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[13], 200, 320 - offset, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    }

    /**
     * Returns true at the first element equal to 1 or 2; any other values, or an empty array, give
     * false.
     */
    public static boolean hasAnyUnlocked(int[] dataArray) {
        for(int i = 0; i < dataArray.length; i++) {
            if(dataArray[i] == 1 || dataArray[i] == 2) {
                return true;
            }
        }
        return false;
    }

}
