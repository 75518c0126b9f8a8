/*
 * Handles the player's level and experience growth, the records and progress earned on the
 * challenge stages (13, 16, 20, 23, 26, 29), shop prices, and spawning and placing enemies for
 * each stage and level. Numbers and symbols are drawn as sprite parts on a hero's five consecutive
 * part slots. On a challenge stage, event 0 resets the stage record and sets a fixed level, and
 * the finish events (2, 3, 4) restore the saved level, keep the best record and add to progress.
 * loadStageSprites fills the enemies array that onEvent, spawnSprite and layoutChildSprites later
 * read. bounds2 and anchorPos are shared scratch buffers that later calls overwrite.
 */
package unnamed;

public final class MathUtil extends BaseCanvas {

    /**
     * The Config whose levels, hp, power, exp, attack and defense arrays the level code changes;
     * its power[1] also scales damage and its weaponTier picks a buy discount.
     */

    /**
     * Starts empty, so the length checks in onEvent and spawnSprite skip their work until
     * loadStageSprites builds the array.
     */

    /**
     * Replaced with a fresh Actor on every startSequence call.
     */

    /**
     * Holds the up to three placement parts set by loadLayout.
     */

    /**
     * While flags[0] is 0, every level gained in addExperience also calls unlockTile(157).
     */

    /**
     * Written by applyOffset in layoutChildSprites and read at once as the child's new position.
     */

    /**
     * Scratch box reused by loadActorBox, buildFrame and layoutChildSprites; addExperience reads [0]
     * + ([2] >> 1) as a horizontal centre, so [2] acts as a width.
     */

    /**
     * Only read by calcBuyPrice, where true adds a second discount from ledgeBonus.
     */

    /**
     * Kept as a field, so a type other than 0 or 1 reuses the value from the previous call.
     */

    /**
     * Row m's element 0 is a level threshold; elements 1 onward are tile ids granted in
     * addExperience once the player reaches that level.
     */

    /**
     * Maps a placement's third value to the frame id that loadLayout draws.
     */

    /**
     * Running total that onEvent's finish events add to.
     */

    /**
     * Set to true whenever a finish event earns progress; nothing here clears it.
     */


    // 画数字
    private void drawNumber(SpriteData hero, int type, int value, int x, int y)
    {
        // Recomputes the base slot in statusTimers[6]; the five slots from that base are all the
        // number can use.
        hero.statusTimers[6] = stepWithinRange(hero.statusTimers[6], 5, 4, 18);
        if (type == 0) { baseY = 20; }
        else if (type == 1) { baseY = 31; }
        // Primes all five slots with the flag argument 0 first; only the slots the number needs
        // are then set again with flag 1.
        drawPart(hero, hero.statusTimers[6], baseY, x, y, 1, 28, 1, 0, -1, 0, 1);
        drawPart(hero, hero.statusTimers[6] + 1, baseY, x, y, 1, 28, 1, 0, -1, 0, 1);
        drawPart(hero, hero.statusTimers[6] + 2, baseY, x, y, 1, 28, 1, 0, -1, 0, 1);
        drawPart(hero, hero.statusTimers[6] + 3, baseY, x, y, 1, 28, 1, 0, -1, 0, 1);
        drawPart(hero, hero.statusTimers[6] + 4, baseY, x, y, 1, 28, 1, 0, -1, 0, 1);
        // A negative value shows only frame 78 on the last slot and no digits.
        if (value < 0) { drawPart(hero, hero.statusTimers[6] + 4, 78, x, y, 1, 28, 1, 1, -1, 0, 1); return; }
        else {
            // 求位数
            int digitCount = digitCount(value);
            // Shifts left by half the digit width of 8 px to centre the number, e.g. 3 digits give
            // 24 >> 1 = 12 px.
            x -= (digitCount << 3) >> 1;
            int i, j;
            // The last slot shows the label frame baseY, and the digits start 20 px to its right.
            drawPart(hero, hero.statusTimers[6] + 4, baseY, x, y, 1, 28, 1, 1, -1, 0, 1);
            x += 20;
            // 把各位的值提出来
            for (i = 0; i < digitCount; i++) {
                // Takes one digit per pass, most significant first, by taking the value modulo one
                // power of ten and dividing by the next lower one.
                j = value % powerOfTen(digitCount + 1 - i) / powerOfTen(digitCount - i);
                // Digit frames follow the label frame, so digit d uses frame baseY + 1 + d, and
                // each digit is placed 8 px after the one before.
                drawPart(hero, hero.statusTimers[6] + i, baseY + 1 + j, x + (i << 3), y, 1, 28, 1, 1, -1, 0, 1);
            }
        }
    }

    // 画符号
    private void drawSymbol(SpriteData hero, int index, int x, int y)
    {
        // Indexes 0 to 15 hold -1 and draw nothing; only 16 to 24 map to frames, and any index
        // past 24 throws ArrayIndexOutOfBoundsException.
        byte[] sprites = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 47, 48, 49, 50, 51, 46, 52, 54, 53 };
        if (sprites[index] > 0)
        {
            hero.statusTimers[6] = stepWithinRange(hero.statusTimers[6], 5, 4, 18);
            drawPart(hero, hero.statusTimers[6], sprites[index], x, y, 1, 28, 1, 0, -1, 0, 1);
            drawPart(hero, hero.statusTimers[6] + 1, sprites[index], x, y, 1, 28, 1, 0, -1, 0, 1);
            drawPart(hero, hero.statusTimers[6] + 2, sprites[index], x, y, 1, 28, 1, 0, -1, 0, 1);
            drawPart(hero, hero.statusTimers[6] + 3, sprites[index], x, y, 1, 28, 1, 0, -1, 0, 1);
            drawPart(hero, hero.statusTimers[6] + 4, sprites[index], x, y, 1, 28, 1, 0, -1, 0, 1);
            // After priming the five slots with flag 0, only the base slot is shown with flag 1.
            drawPart(hero, hero.statusTimers[6], sprites[index], x, y, 1, 28, 1, 1, -1, 0, 1);
        }
    }

    // 记录数据
    private void onEvent(int eventType)
    {
        // Every other stage ignores all events.
        if (stage == 13 || stage == 16 || stage == 20 || stage == 23 || stage == 26 || stage == 29)
        {
            switch (eventType)
            {
                case 0:
                    // Event 0 is stage entry: each challenge stage clears its own current record.
                    if (stage == 13) { timeRecords[0] = 0; }
                    else if (stage == 16) { scoreRecords[0] = 0; }
                    else if (stage == 20) { comboRecords[0] = 0; vars[117] = 3750; }
                    else if (stage == 23) { distanceRecords[0] = 0; }
                    else if (stage == 26) { pointRecords[0] = 0; }
                    else if (stage == 29)
                    {
                        // Re-entering stage 29 straight from stage 29 keeps the kill count, so the
                        // kills of back-to-back rounds add up.
                        if (prevStage != 29) { killRecords[0] = 0; }
                    }
                    // Saves the real level in levels[3] so the finish events can restore it after
                    // the fixed challenge level.
                    player.levels[3] = player.levels[0];
                    // Each challenge stage uses a fixed level, from 35 for stage 13 rising by 5 to
                    // 60 for stage 29.
                    if (stage == 13) { adjustLevel(player, 35); }
                    else if (stage == 16) { adjustLevel(player, 40); }
                    else if (stage == 20) { adjustLevel(player, 45); }
                    else if (stage == 23) { adjustLevel(player, 50); }
                    else if (stage == 26) { adjustLevel(player, 55); }
                    else if (stage == 29) { adjustLevel(player, 60); }
                    // Highlights are only added when there are enemies; vars[53] is 0 only for the
                    // two listed stage and key pairs.
                    if (enemies != null && enemies.length > 0)
                    {
                        vars[4] = 1;
                        if ((stage == 16 && stageParam == 98) || (stage == 20 && stageParam == 8)) { vars[53] = 0; }
                        else { vars[53] = 30; }
                        addHighlights(vars[4]);
                    }
                    vars[121] = 1;
                    break;
                // Event 1 repeats only the highlight step of event 0, with no record reset or
                // level change.
                case 1:
                    if (enemies != null && enemies.length > 0)
                    {
                        vars[4] = 1;
                        if ((stage == 16 && stageParam == 98) || (stage == 20 && stageParam == 8)) { vars[53] = 0; }
                        else { vars[53] = 30; }
                        addHighlights(vars[4]);
                    }
                    break;
                // Event 2 finishes the stages where a lower record is better; on level 0 no record
                // is kept and no progress is earned.
                case 2:
                    if (stage == 13 && stageLevel != 0)
                    {
                        // Keeps the smaller value as best, e.g. a current 40 against a best 55
                        // makes 40 the best.
                        if (timeRecords[0] <= timeRecords[1]) { timeRecords[1] = timeRecords[0]; }
                    }
                    else if (stage == 23 && stageLevel != 0)
                    {
                        if (distanceRecords[0] <= distanceRecords[1]) { distanceRecords[1] = distanceRecords[0]; }
                    }
                    else if (stage == 26 && stageLevel != 0)
                    {
                        if (pointRecords[0] <= pointRecords[1]) { pointRecords[1] = pointRecords[0]; }
                    }
                    else if (stage == 29 && stageLevel != 0)
                    {
                        // Stage 29 instead adds a kill and copies the count over as the record.
                        killRecords[0]++;
                        killRecords[1] = killRecords[0];
                    }
                    // Refills hp and power, then puts back the level saved at entry.
                    player.hp[0] = player.hp[1];
                    player.mp[0] = player.mp[1];
                    adjustLevel(player, player.levels[3]);
                    if (stage == 13 && stageLevel != 0)
                    {
                        // Time is scaled by 80/1000; e.g. 5000 gives 400, and 400 <= 600, so
                        // progress grows by (600 - 400) << 1 = 400.
                        if (((timeRecords[1] * 80) / 1000) <= 600)
                        {
                            dataReady = true;
                            progress += (600 - ((timeRecords[1] * 80) / 1000)) << 1;
                        }
                    }
                    else if (stage == 23 && stageLevel != 0)
                    {
                        if (distanceRecords[1] <= 100)
                        {
                            dataReady = true;
                            // E.g. a best distance of 60 adds (100 - 60) * 10 = 400.
                            progress += (100 - distanceRecords[1]) * 10;
                        }
                    }
                    else if (stage == 26 && stageLevel != 0)
                    {
                        if (pointRecords[1] <= 10000)
                        {
                            dataReady = true;
                            // E.g. a best of 9000 points adds (10000 - 9000) * 10 = 10000.
                            progress += (10000 - pointRecords[1]) * 10;
                        }
                    }
                    else if (stage == 29 && stageLevel != 0)
                    {
                        // Any count of at least 10 adds a flat 10.
                        if (killRecords[1] >= 10)
                        {
                            dataReady = true;
                            progress += 10;
                        }
                    }
                    break;
                // Event 3 finishes the stages where a higher record is better.
                case 3:
                    // 最高记录
                    if (stage == 16)
                    {
                        if (scoreRecords[0] >= scoreRecords[1]) { scoreRecords[1] = scoreRecords[0]; }
                    }
                    else if (stage == 29)
                    {
                        if (killRecords[0] >= killRecords[1]) { killRecords[1] = killRecords[0]; }
                    }
                    player.hp[0] = player.hp[1];
                    player.mp[0] = player.mp[1];
                    adjustLevel(player, player.levels[3]);
                    if (stage == 16 && stageLevel != 0)
                    {
                        if (scoreRecords[1] >= 10)
                        {
                            dataReady = true;
                            // E.g. a best score of 25 adds (25 - 10) * 5 = 75.
                            progress += (scoreRecords[1] - 10) * 5;
                        }
                    }
                    break;
                // Event 4 finishes stage 20; the combo record only changes on a strictly greater
                // value.
                case 4:
                    if (stage == 20)
                    {
                        if (comboRecords[0] > comboRecords[1]) { comboRecords[1] = comboRecords[0]; }
                    }
                    player.hp[0] = player.hp[1];
                    player.mp[0] = player.mp[1];
                    adjustLevel(player, player.levels[3]);
                    if (stage == 20 && stageLevel != 0)
                    {
                        if (comboRecords[1] >= 10)
                        {
                            dataReady = true;
                            // E.g. a best combo of 14 adds 4.
                            progress += (comboRecords[1] - 10);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 把等级调整到指定值，属性随之增减
    private static void adjustLevel(PlayerState player, int newLevel)
    {
        // Does nothing once levels[0] has reached the cap in levels[1].
        if (player.levels[0] < player.levels[1])
        {
            if (newLevel > player.levels[0])
            {
                // Each step up adds one level, 20 max hp and 10 max power, refills both, and adds
                // 2 + level/12 attack and 2 + level/6 defense using the new level; e.g. going from
                // 34 to 35 adds 4 attack and 7 defense.
                for (; (newLevel - player.levels[0]) > 0;)
                {
                    if (player.levels[0] < player.levels[1]) {
                        player.levels[0]++; player.hp[1] += 20; player.mp[1] += 10;
                        player.hp[0] = player.hp[1]; player.mp[0] = player.mp[1];
                        player.attack[0] += 2 + (player.levels[0] / 12); player.defense[0] += 2 + (player.levels[0] / 6);
                    }
                }
            }
            else if (newLevel < player.levels[0])
            {
                // Steps down the same way until levels[0] equals newLevel, taking off the same
                // amounts per level.
                for (; (player.levels[0] - newLevel) > 0; )
                {
                    if (player.levels[0] < player.levels[1]) {
                        player.levels[0]--; player.hp[1] -= 20; player.mp[1] -= 10;
                        player.hp[0] = player.hp[1]; player.mp[0] = player.mp[1];
                        player.attack[0] -= 2 + (player.levels[0] / 12); player.defense[0] -= 2 + (player.levels[0] / 6);
                    }
                }
            }
        }
    }

    // 增加经验值，经验够了就升级
    private void addExperience(PlayerState player, int addExp)
    {
        // The threshold for the current level comes from expForLevel, which is level + 250 + 9 *
        // level squared; e.g. level 10 needs 1160.
        int i = expForLevel(player.levels[0]);
        player.exp[1] = i;
        boolean levelled = false;
        if (player.levels[0] < player.levels[1])
        {
            if (addExp > 0)
            {
                // Gains above 9999 are capped, which also caps the floating text.
                if (addExp > 9999) { addExp = 9999; }
                loadActorBox(player, bounds2);
                // Shows the gain near the horizontal centre of the player's box, with random
                // offsets of 12 px steps across and 6 px steps down.
                drawNumber(player, 1, addExp, bounds2[0] + (bounds2[2] >> 1) + (randomSigned(4) * 12), bounds2[1] + 10 + (randomSigned(4) * 6));
                player.exp[0] += addExp;
                // 记录升级前的状态
                if (player.exp[0] >= i)
                {
                    player.levels[2] = player.levels[0];
                    player.hp[2] = player.hp[1];
                    player.mp[2] = player.mp[1];
                    player.attack[2] = player.attack[0];
                    player.defense[2] = player.defense[0];
                }
                // Leftover experience carries over; e.g. level 1 needs 260, so gaining 600 reaches
                // level 2 with 340, which is at least the 288 level 2 needs, leaving level 3 with
                // 52.
                while (player.exp[0] >= i)
                {
                    player.exp[0] -= i;
                    // Once the cap is reached, the loop keeps subtracting the same threshold until
                    // exp is below it, and the level no longer changes.
                    if (player.levels[0] < player.levels[1])
                    {
                        player.levels[0]++;
                        player.exp[1] = expForLevel(player.levels[0]);
                        levelled = true;
                        i = expForLevel(player.levels[0]);
                        // Raises only the max values; current hp and power are refilled once after
                        // the loop.
                        player.hp[1] += 20;
                        player.mp[1] += 10;
                        player.attack[0] += 2 + (player.levels[0] / 12); player.defense[0] += 2 + (player.levels[0] / 6);
                        if (flags[0] == 0) { unlockTile(157); }
                    }
                }
            }
            if (levelled)
            {
                // Draws frame 54 on this.player, not on the player argument.
                drawPart(this.player, 0, 54, 0, 0, this.player.facing, 28, 1, 1, -1, 1, 1);
                player.hp[0] = player.hp[1];
                player.mp[0] = player.mp[1];
                // Thresholds are compared with this.player's level, and each listed tile is
                // granted only while indexOfInt does not find it in tileCount.
                for (int m = 0; m < groups.length; m++)
                {
                    if (this.player.levels[0] >= groups[m][0])
                    {
                        for (int n = 1; n < groups[m].length; n++)
                        {
                            if (indexOfInt(groups[m][n], tileCount) < 0)
                            {
                                tileCount = removeOrInsertSortedInt(tileCount, groups[m][n], 1, 0);
                                tileFlags[groups[m][n]] = 1; mapFlags[23] = 1;
                            }
                        }
                    }
                }
            }
        }
    }

    // 下一级所需的经验
    private static int expForLevel(int level) { return level + 250 + (9 * level * level); }

    // 按力量计算伤害
    private int getDamage(int index1, int index2)
    {
        if (noDamage) { return 0; }
        // Adds the growth share of max power to the base, then applies the percent bonus; e.g.
        // base 50, growth 20, power 300 and bonus 10 give (50 + 60) * 110 / 100 = 121.
        return ((baseDamage[index1][index2] + (damageGrowth[index1][index2] * player.mp[1] / 100)) * (100 + bonusStats[1][1]) / 100);
    }

    /**
     * Uses the same formula as getDamage on one-dimensional tables.
     */
    private int getAttack(int index)
    {
        if (noDamage) { return 0; }
        return ((baseAttack[index] + (attackGrowth[index] * player.mp[1] / 100)) * (100 + bonusStats[1][1]) / 100);
    }

    private int getDefense(int index)
    {
        if (noDamage) { return 0; }
        // Defense is base * power / 1000 but never less than 1 while damage is on; e.g. base 3 and
        // power 200 give 0, so 1 is returned.
        if ((baseDefense[index] * player.mp[1] / 1000) <= 0) { return 1; }
        return (baseDefense[index] * player.mp[1] / 1000);
    }

    // 计算卖出价格利益
    private short calcSellPrice(short itemId, int colorId)
    {
        int i = 0;
        // The share in percent depends on the colour code; a colour with no case leaves 0, so the
        // price is 0.
        switch (GameMenuCanvas.codeColor(colorId))
        {
            case 4044011: i = 60; break;
            case 6674541: i = 30; break;
            case 11689977: i = 100; break;
            case 16737792: i = 100; break;
            case 16777215: i = 20; break;
            default: break;
        }
        int j;
        // Caps the discount at 100 so the price cannot turn negative.
        if (bonusStats[0][3] >= 100) { j = 100; } else { j = bonusStats[0][3]; }
        // Integer steps run in order; e.g. a value of 40 with a discount of 20 gives 32, then 400,
        // then 240 for a share of 60.
        return (short)((sellValues[itemId] * (100 - j) / 100) * 1000 / 80 * i / 100);
    }

    // 计算买入价格利益
    private short calcBuyPrice(short itemId, int colorId)
    {
        int i = 0;
        switch (GameMenuCanvas.codeColor(colorId))
        {
            case 4044011: i = 60; break;
            case 6674541: i = 30; break;
            case 11689977: i = 100; break;
            case 16737792: i = 100; break;
            case 16777215: i = 20; break;
            default: break;
        }
        // The extra ledgeBonus discount is indexed by weaponTier - 1, so weaponTier must be at
        // least 1 here.
        if (drainMode)
        {
            return (short)(((buyValues[itemId] * 1000 / 80) * (100 - armorBonus[0] - ledgeBonus[1][player.weaponTier - 1]) / 100) * i / 100);
        }
        else
        {
            // E.g. a value of 40 gives 500, armorBonus 10 gives 450, and a share of 100 keeps 450.
            return (short)(((buyValues[itemId] * 1000 / 80) * (100 - armorBonus[0]) / 100) * i / 100);
        }
    }

    private static int getLevelScale(int level)
    {
        int i;
        if (level > 9999) {level = 9999;}
        // Gives 100 plus a tenth of the level, capped at 1000; e.g. level 250 gives 125, and level
        // 9999 would give 1099, which is capped.
        if ((i = 100 + (level / 10)) >= 1000) {i = 1000;}
        return i;
    }

    // 读入本关的箭头位置并摆放
    private void loadLayout()
    {
        // Loaded only when null and cleared again at the end, so each call reads the file afresh.
        if (placements == null) { placements = Utils.readByteArray4("/data/data/arrow.mid"); }
        // A stage and level with no entry draws nothing.
        if (placements[stage][stageLevel] != null)
        {
            for (int i = 0; i < 3; i++)
            {
                if (i < placements[stage][stageLevel].length)
                {
                    // Each placement gives a column, a row in 20 px cells, and an index into
                    // mapIds.
                    drawPart(effects2, i, mapIds[placements[stage][stageLevel][i][2]], placements[stage][stageLevel][i][0] * 20, placements[stage][stageLevel][i][1] * 20, 1, 28, 1, 1, -1, 0, 0);
                }
                else
                {
                    // Slots beyond the placements given are reset to frame 0 with flag 0.
                    drawPart(effects2, i, 0, 0, 0, 1, 28, 1, 0, -1, 0, 0);
                }
            }
        }
        placements = null;
    }

    private void spawnSprite(int slot, int x, int y, int spriteId)
    {
        if (stage == 29)
        {
            // On stage 29, except at each nonzero multiple of 10 kills, the given id is replaced
            // by a weighted pick from its spawnWeights2 row.
            if (!(killRecords[0] % 10 == 0) || killRecords[0] == 0) { spriteId = pickWeighted(spawnWeights2[spriteId]); }
            else
            {
                // At a nonzero multiple of 10 kills, ids 1 and 2 spawn nothing.
                if (spriteId == 1 || spriteId == 2) { return; }
                else if (spriteId == 3)
                {
                    // Id 3 replaces stage 29's spawn table, cycling every 40 kills among four
                    // tables keyed to level 1; the table for 20 holds two monsters.
                    switch (killRecords[0] % 40)
                    {
                        case 0: stageTable[stage] = new short[][][] {{ {1}, {0, 22, 25, 2, 0, 1, 0, 0, 0, 0, 1, 4, 6, 10, 5, 60, 116} }}; break;
                        case 10: stageTable[stage] = new short[][][] {{ {1}, {0, 24, 25, 2, 0, 1, 0, 0, 0, 0, 1, 6, 6, 46, 3, 60, 115} }}; break;
                        case 20: stageTable[stage] = new short[][][] {{ {1}, {0, 25, 25, 2, 0, 1, 0, 0, 0, 0, 1, 8, 6, 10, 3, 60, 112}, {0, 18, 25, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 10, 3, 60, 112} }}; break;
                        case 30: stageTable[stage] = new short[][][] {{ {1}, {0, 26, 25, 2, 0, 1, 0, 0, 0, 0, 1, 6, 6, 10, 3, 60, 114} }}; break;
                        default: break;
                    }
                }
            }
        }
        // Only runs when there are enemies; slot must be below enemies.length.
        if (enemies.length > 0)
        {
            // Since && binds tighter than ||, ids 7 and 13 spawn only while the level is not
            // cleared, and every other id always spawns.
            if ((spriteId == 7 || spriteId == 13) && clearFlags[stage][stageLevel] == 0 || spriteId != 7 && spriteId != 13)
            {
                ensureSheet(spriteId);
                loadImageGroup(spriteId);
                // Facing is 2 when player.kind is 1 and 1 otherwise, and grid cells are turned
                // into pixels.
                enemies[slot] = (Actor2)createEntity(spriteId, player.facing == 1 ? (byte)2 : 1, x * tileWidth, y * tileHeight, 0, 0, 0, 0, 0);
                enemies[slot].tileX = x;
                enemies[slot].tileY = y;
                if ((spriteId == 7 || spriteId == 13) && clearFlags[stage][stageLevel] == 0)
                {
                    // Multiplies max hp by 15 and fills it, e.g. 200 becomes 3000, then adds a
                    // highlight.
                    enemies[slot].hp[1] = enemies[slot].hp[1] * 15; enemies[slot].hp[0] = enemies[slot].hp[1];
                    vars[4] = 1; vars[53] = 0; addHighlights(vars[4]);
                }
            }
        }
    }

    // 载入本关的怪物
    private void loadStageSprites()
    {
        // vars[22] holds the row of spawnTable[stage] for the current level, or -1 when there is
        // none.
        vars[22] = -1;
        if (stageTable[stage].length > 0)
        {
            for (int i = 0; i < stageTable[stage].length; i++)
            {
                // Element [0][0] of a row is its level key, and the first match wins.
                if (stageLevel == stageTable[stage][i][0][0])
                {
                    vars[22] = (short)i;
                    break;
                }
            }
            // Rows whose first monster has element 6 other than 0 load nothing, and vars[22] goes
            // back to -1.
            if (vars[22] >= 0 && stageTable[stage][vars[22]][1][6] == 0)
            {
                // Sets vars[71] on stages that are not challenge stages, unless the first
                // monster's type is 14, 19 or 20.
                if (stageTable[stage][vars[22]][1][1] != 14 && stageTable[stage][vars[22]][1][1] != 19 && stageTable[stage][vars[22]][1][1] != 20 && stage != 13 && stage != 16
                && stage != 20 && stage != 23 && stage != 26 && stage != 29) { vars[71] = 1; }
                vars[45] = 0; vars[54] = 0;
                // Stages 8 and 9 keep the current enemies array and replace only its last actor,
                // so the array must not be empty there.
                if (stage != 8 && stage != 9)
                {
                    // One actor for each row after the level key row.
                    enemies = new Actor2[stageTable[stage][vars[22]].length - 1];
                    bounds2 = buildFrame(stageLevel);
                    for (int i = 0; i < enemies.length; i++)
                    {
                        short spriteId;
                        ensureSheet(spriteId = stageTable[stage][vars[22]][i + 1][1]);
                        loadImageGroup(spriteId);
                        // Faces 1 when the player is at or right of the spawn column; columns 13
                        // and 14 are grid cells, 15 minus 5 is passed last, and the frame is inset
                        // by one cell on each side.
                        enemies[i] = (Actor2)createEntity(spriteId, player.x >= (stageTable[stage][vars[22]][i + 1][13] * tileWidth)
                                ? (byte)1 : 2, stageTable[stage][vars[22]][i + 1][13] * tileWidth, stageTable[stage][vars[22]][i + 1][14] * tileHeight,
                                bounds2[0] + tileWidth, bounds2[1] - tileHeight, bounds2[2] - (2 * tileWidth), bounds2[3] - (2 * tileHeight), stageTable[stage][vars[22]][i + 1][15] - 5);
                        // Element 10 equal to 1 gives the monster children of type [11], [12] in
                        // number, made at the origin and marked not ready so layoutChildSprites
                        // places them later.
                        if (stageTable[stage][vars[22]][i + 1][10] == 1)
                        {
                            ensureSheet(stageTable[stage][vars[22]][i + 1][11]);
                            loadImageGroup(stageTable[stage][vars[22]][i + 1][11]);
                            enemies[i].children = new Actor2[stageTable[stage][vars[22]][i + 1][12]];
                            for (int j = 0; j < enemies[i].children.length; j++) {
                                enemies[i].children[j] = (Actor2)createEntity(stageTable[stage][vars[22]][i + 1][11], player.x >=
                                        (0 * tileWidth) ? (byte)1 : 2, 0 * tileWidth, 0 * tileHeight, 0, 0, 0, 0, 0);
                                enemies[i].children[j].ready = false;
                            }
                        }
                    }
                }
                else
                {
                    bounds2 = buildFrame(stageLevel);
                    short spriteId;
                    ensureSheet(spriteId = stageTable[stage][vars[22]][1][1]);
                    loadImageGroup(spriteId);
                    enemies[enemies.length - 1] = (Actor2) createEntity(spriteId, player.x >=
                            (stageTable[stage][vars[22]][1][13] * tileWidth) ? (byte) 1 : 2, stageTable[stage][vars[22]][1][13] * tileWidth,
                            stageTable[stage][vars[22]][1][14] * tileHeight, bounds2[0] + tileWidth, bounds2[1] - tileHeight,
                            bounds2[2] - (2 * tileWidth), bounds2[3] - (2 * tileHeight), stageTable[stage][vars[22]][1][15] - 5);
                }
                // When the first of two actors has type 18, the second starts not ready.
                if (enemies.length == 2 && enemies[0].frame == 18) { enemies[1].ready = false; }
                vars[4] = 1; addHighlights(vars[4]);
            }
            else
            {
                vars[22] = -1;
            }
        }
    }

    // forceDirection == 0 时先清零
    private void setDirection(int moveDirection, int forceDirection)
    {
        // Clears the four movement values first; any other forceDirection keeps them.
        if (forceDirection == 0)
        {
            vars[21] = 0;
            vars[9] = 0;
            vars[19] = 0;
            vars[20] = 0;
        }
        if (moveDirection == 0)
        {
            // A move of 0 only starts when vars[21] is not positive; odd values give -4 and even
            // ones 4, and a negative odd value such as -1 gives -1 % 2 = -1 in Java, so 4.
            if (vars[21] <= 0)
            {
                vars[21] = (short)forceDirection;
                vars[19] = 0;
                vars[20] = (short)(vars[21] % 2 == 1 ? -4 : 4);
            }
        }
        else if (moveDirection == 1)
        {
            // A move of 1 only starts when vars[21] is 0, and stores forceDirection itself in
            // vars[20].
            if (vars[21] == 0)
            {
                vars[9] = 1;
                vars[19] = 0;
                vars[20] = (short)forceDirection;
            }
        }
    }

    // 创建并摆放指定的特效
    private void startSequence(int spriteId)
    {
        // Loads the sheet and images before any part is drawn.
        ensureSheet(spriteId);
        loadImageGroup(spriteId);
        activeBoss = new Actor();
        activeBoss.levelIndex = spriteId;
        activeBoss.boxes = new int[10][12];
        // Called before the parts are placed at vars[13] and vars[14].
        updateCursorPosition();
        switch (activeBoss.levelIndex)
        {
            // Ids 50, 52, 53 and 54 use two parts, 51 and 55 one, and any other id creates the
            // Actor with no parts.
            case 50:
            case 52:
            case 53:
            case 54:
                drawPart(activeBoss, 0, 0, vars[13], vars[14], 1, spriteId, 1, 1, -1, 2, 0);
                drawPart(activeBoss, 1, 1, vars[13], vars[14], 1, spriteId, 1, 1, -1, 2, 0);
                break;
            case 51:
            case 55:
                drawPart(activeBoss, 0, 0, vars[13], vars[14], 1, spriteId, 1, 1, -1, 2, 0);
                break;
            default: break;
        }
        if (spriteId == 55) { vars[10] = 35; vars[11] = 35; }
        else { vars[10] = 0; vars[11] = 35; }
        vars[99] = 0;
        unlockTile(234);
    }

    // 在玩家附近重新摆放未就绪的子怪
    private void layoutChildSprites(Actor2 actor)
    {
        // The pass count is vars[24] + 1 - enemies.length, and each pass i checks child i.
        for (int i = 0; i < (vars[24] + 1) - enemies.length; i++)
        {
            // Only children that are not ready are placed again.
            if (actor.children != null && !actor.children[i].ready)
            {
                // Types 14, 16 and 21 put the box left of the player by twice a random value,
                // widen it by the same amount, set its top from the player plus a random amount
                // and grow its height by 1.
                if (actor.frame == 14) {
                    loadActorBox(actor, bounds2);
                    int j = randomIndex(40);
                    bounds2[0] = player.x - (j << 1);
                    bounds2[1] = player.y + randomIndex(50);
                    bounds2[2] += j << 1;
                    bounds2[3]++;
                    applyOffset(bounds2, anchorPos);
                }
                else if (actor.frame == 16) {
                    loadActorBox(actor, bounds2);
                    int j = randomIndex(40);
                    bounds2[0] = player.x - (j << 1);
                    bounds2[1] = player.y + randomIndex(50);
                    bounds2[2] += j << 1;
                    bounds2[3]++;
                    applyOffset(bounds2, anchorPos);
                }
                else if (actor.frame == 18) {
                    loadActorBox(actor, bounds2);
                    int j = randomIndex(40);
                    bounds2[0] = player.x - (j << 1);
                    // Type 18 uses the same box with a fixed top of 60.
                    bounds2[1] = 60;
                    bounds2[2] += j << 1;
                    bounds2[3]++;
                    applyOffset(bounds2, anchorPos);
                }
                else if (actor.frame == 21)
                {
                    loadActorBox(actor, bounds2);
                    int j = randomIndex(40);
                    bounds2[0] = player.x - (j << 1);
                    bounds2[1] = player.y + randomIndex(50);
                    bounds2[2] += j << 1;
                    bounds2[3]++;
                    applyOffset(bounds2, anchorPos);
                }

                // Any other type skips the box step, so the position is whatever anchorPos last
                // held.
                layoutBubble(actor.children[i], actor.children[i].frame, anchorPos[0], anchorPos[1]);
                setAnimation((Actor) actor.children[i], 0, 0);
                actor.children[i].statusTimers[6] = 0;
                actor.children[i].keyStates[1] = false;
                // Resets the child's animation, timers, toggle and hp, and picks its next key from
                // weightTable.
                actor.children[i].hp[0] = actor.children[i].hp[1];
                populateMonsterGroup(actor.children[i].hero, 0);
                actor.children[i].dead = true;
                updateMap(actor.children[i], pickWeighted(weightTable[actor.children[i].frame]), 0);
                loadActorBox(actor.children[i], bounds2);
                // Type 18 children draw frame 65 120 px lower than the others, which sit at half
                // the box height below y.
                if (actor.frame == 18) {
                    drawPart(actor.children[i], 0, 65, actor.children[i].x, 120 + actor.children[i].y + (bounds2[3] / 2), 1, 28, 1, 1, -1, 0, 1);
                }
                else {
                    drawPart(actor.children[i], 0, 65, actor.children[i].x, actor.children[i].y + (bounds2[3] / 2), 1, 28, 1, 1, -1, 0, 1);
                }
            }
        }
    }

}
