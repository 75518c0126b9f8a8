/*
 * Runs one stage of a menu-driven game, built on the shared canvas state inherited from
 * BaseCanvas. runStage advances or leaves a sequence of screens kept in renderer.selectedIndex,
 * and setupLevel and refreshRow fill and refill a 15 by 3 grid of sprites. handleKeys and
 * handleAction read input flags through getFlag and drive a per-cursor step machine stored in
 * keyStates and phase. That machine prices entries with calcValue and calcBonus, then moves the
 * player's stateBytes[0] balance and the shared itemCounts, slotIds and slotOrder tables. Each key
 * handler clears the flags it used with resetFlags or setFlag so one press is handled once.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * All logic works through fields and helpers of BaseCanvas plus the renderer's counters, so
 * methods here must run on the canvas's own update thread to keep that shared state consistent.
 */
public final class MathUtil extends BaseCanvas {


    /**
     * Step of the trade flow for each cursor position, indexed by cursor2: 0 choosing, 1 picking a
     * quantity, 2 applying, 3 showing a result, 4 a further step used only for entries 33 to 64.
     */

    /**
     * Index into keyStates, itemTypes and animTimers; the 5-element arrays require it to stay in
     * 0..4.
     */

    /**
     * Result code paired with the current step; handleAction reads it to tell a fresh choice (0)
     * from a refusal or outcome (1 to 12) and to gate quantity changes.
     */

    /**
     * animTimers[cursor2][0][0] is the selected list index; its three entries at [..][0] are
     * always reset to 0 together when the index runs past the list.
     */



    /**
     * 15 rows of 3 sprites; the column decides the range of sizes[1] a sprite receives in
     * setupLevel and refreshRow.
     */


    /**
     * Handed to pushInt on every screen change in this class.
     */


    /**
     * Cleared through pushByte whenever a screen returns to state 7.
     */


    /**
     * Cache indexed by image id, so every id in imageSlots must be below 300; runStage fills and
     * empties entries by group.
     */




    /**
     * Only element 2 is touched here, zeroed when a stage starts over or a turn ends.
     */


    /**
     * Resets the renderer's combo, bonus, cursors, hold counters and offsets, then handles the
     * current selectedIndex: steps 0 and 2 to 7 just move it one ahead, while 1, 8, 9 and 10 to 12
     * leave the sequence by changing state and releasing sheet 40.
     */
    public final void runStage() {
        renderer.comboCount = 0;
        renderer.bonusTimer = 0;
        renderer.cursor = 0;
        renderer.holdCounters[1] = renderer.holdCounters[0] = 0;
        renderer.offsets[1] = renderer.offsets[0] = 0;
        renderer.menuCursor = 0;
        switch (renderer.selectedIndex) {
            case 0: {
                renderer.selectedIndex = 1;
                break;
            }
            case 1: {
                // Index 1 does not advance selectedIndex; it switches state and frees the sprites
                // and role images of group 40 instead.
                pushInt(gameState, 32);
                clearSpriteCache(40);
                releaseRoleImages(40);
                break;
            }
            case 2: {
                renderer.selectedIndex = 3;
                break;
            }
            case 3: {
                renderer.selectedIndex = 4;
                break;
            }
            case 4: {
                renderer.selectedIndex = 5;
                break;
            }
            case 5: {
                renderer.selectedIndex = 6;
                break;
            }
            case 6: {
                renderer.selectedIndex = 7;
                break;
            }
            case 7: {
                renderer.selectedIndex = 8;
                break;
            }
            case 8: {
                // The player is reset to animation 0 before the state changes so the next screen
                // starts from a known pose.
                setAnimation((Actor) player, 0, 0);
                pushInt(gameState, 7);
                pushByte(flags, 0);
                // Focus column and row are both set to 1 and the tab to 0; handleKeys later uses
                // focusCol to pick its bounds row from maxValues.
                focusRow = 1;
                focusCol = focusRow;
                focusTab = 0;
                // State 7 is set first and then 35; pushByte between them clears the flags
                // while state 7 is current.
                pushInt(gameState, 35);
                clearSpriteCache(40);
                releaseRoleImages(40);
                startFade(1, 16, 0);
                counters2[2] = 0;
                break;
            }
            case 9: {
                startFade(1, 8, 0);
                clearSpriteCache(40);
                releaseRoleImages(40);
                // Group 54 images are dropped first, then groups 0, 56, 28 and 14 are loaded as
                // "/data/role/image_<id>.mid", each stored under its own id in images.
                for (int i5 = 0; i5 < imageSlots[54].length; i5++) {
                    images[imageSlots[54][i5]] = null;
                }
                for (int i5 = 0; i5 < imageSlots[0].length; i5++) {
                    images[imageSlots[0][i5]] = loadImage(
                            new StringBuffer().append("/data/role/image_").append(imageSlots[0][i5]).append(".mid").toString());
                }
                for (int i5 = 0; i5 < imageSlots[56].length; i5++) {
                    images[imageSlots[56][i5]] = loadImage(
                            new StringBuffer().append("/data/role/image_").append(imageSlots[56][i5]).append(".mid").toString());
                }
                for (int i5 = 0; i5 < imageSlots[28].length; i5++) {
                    images[imageSlots[28][i5]] = loadImage(
                            new StringBuffer().append("/data/role/image_").append(imageSlots[28][i5]).append(".mid").toString());
                }
                for (int i5 = 0; i5 < imageSlots[14].length; i5++) {
                    images[imageSlots[14][i5]] = loadImage(
                            new StringBuffer().append("/data/role/image_").append(imageSlots[14][i5]).append(".mid").toString());
                }
                pushInt(gameState, 7);
                // Only index 9 ends by unlocking tile 242, after the state is back at 7.
                unlockTile(242);
                break;
            }
            // Indexes 10, 11 and 12 do the same thing: state 28, an 8-step fade and release of
            // group 40.
            case 10: {
                pushInt(gameState, 28);
                startFade(1, 8, 0);
                clearSpriteCache(40);
                releaseRoleImages(40);
                break;
            }
            case 11: {
                pushInt(gameState, 28);
                startFade(1, 8, 0);
                clearSpriteCache(40);
                releaseRoleImages(40);
                break;
            }
            case 12: {
                pushInt(gameState, 28);
                startFade(1, 8, 0);
                clearSpriteCache(40);
                releaseRoleImages(40);
                break;
            }
        }
    }

    /**
     * Loads sheets 40 and 41, fills every grid cell with a new sheet-41 sprite at a random
     * position below 240, stores nextIndex as the renderer's selection and switches to state 27.
     */
    private void setupLevel(int nextIndex) {
        ensureSheet(40);
        loadImageGroup(40);
        ensureSheet(41);
        loadImageGroup(41);
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                // The column is passed to createActor as well; later columns get larger sizes[1],
                // since col 0 adds 1, col 1 adds 4 and col 2 adds 8 to a random value, so with
                // randomIndex(n) in 0..n-1 the ranges are 1..3, 4..7 and 8..12.
                grid[row][col] = createActor(41, randomIndex(240), 0, col, 1, 0);
                if (col == 0) {
                    grid[row][col].sizes[1] = randomIndex(3) + 1;
                } else if (col == 1) {
                    grid[row][col].sizes[1] = randomIndex(4) + 4;
                } else if (col == 2) {
                    grid[row][col].sizes[1] = randomIndex(5) + 8;
                }
                // sizes[0] comes from rnd(3), kept separate from the randomIndex calls used for
                // position and sizes[1].
                grid[row][col].sizes[0] = randomSigned(3);
            }
        }
        pushInt(gameState, 27);
        renderer.selectedIndex = nextIndex;
    }

    /**
     * Marks every sprite of the given row active, then scans the whole grid and replaces each
     * sprite whose onGround is set with a fresh active one; a row of 15 or more skips the marking
     * but still refills.
     */
    private void refreshRow(int row) {
        if (row < grid.length) {
            for (int col = 0; col < grid[row].length; col++) {
                grid[row][col].active = true;
            }
        }
        for (int row2 = 0; row2 < grid.length; row2++) {
            for (int col2 = 0; col2 < grid[row2].length; col2++) {
                if (grid[row2][col2].onGround) {
                    // Replacements use the same sheet and the same per-column sizes[1] ranges as
                    // setupLevel, so refilled cells match the first layout.
                    grid[row2][col2] = createActor(41, randomIndex(240), 0, col2, 1, 0);
                    grid[row2][col2].active = true;
                    if (col2 == 0) {
                        grid[row2][col2].sizes[1] = randomIndex(3) + 1;
                    } else if (col2 == 1) {
                        grid[row2][col2].sizes[1] = randomIndex(4) + 4;
                    } else if (col2 == 2) {
                        grid[row2][col2].sizes[1] = randomIndex(5) + 8;
                    }
                    grid[row2][col2].sizes[0] = randomSigned(3);
                }
            }
        }
    }

    /**
     * Ends a turn: advances the event counter, switches to state 38, stops music and clears
     * counters2[2].
     */
    private void nextTurn() {
        timers[10]++;
        // Wraps the counter to 0 once it reaches getWeaponRange(); with a range of 4 it runs 1, 2,
        // 3, then 0 instead of 4.
        timers[10] = timers[10] >= getWeaponRange() ? 0 : timers[10];
        pushInt(gameState, 38);
        stopMusic();
        counters2[2] = 0;
    }

    /**
     * Only one of the four directions is applied per call, in the order shown, and each value is
     * kept inside its bounds: values[18] in 0..maxValues[focusCol][0] and values[17] in
     * 0..maxValues[focusCol][1].
     */
    private void handleKeys() {
        if (getFlag(50) == 1 || getFlag(-1) == 1) {
            if (vars[18] < maxValues[focusCol][0]) {
                vars[18]++;
            }
        } else if (getFlag(56) == 1 || getFlag(-2) == 1) {
            if (vars[18] > 0) {
                vars[18]--;
            }
        } else if (getFlag(52) == 1 || getFlag(-3) == 1) {
            if (vars[17] > 0) {
                vars[17]--;
            }
        } else if (getFlag(54) == 1 || getFlag(-4) == 1) {
            if (vars[17] < maxValues[focusCol][1]) {
                vars[17]++;
            }
        }
        // Any of flags -7, 48 or -11 leaves this screen back to state 7 and clears both flag
        // stores.
        if (getFlag(-7) == 1 || getFlag(48) == 1 || getFlag(-11) == 1) {
            pushInt(gameState, 7);
            pushByte(flags, 0);
            dirty = false;
            resetFlags();
        }
    }

    /**
     * Drives the trade flow for the entry under cursor2: itemTypes 27 spends the player's
     * stateBytes[0], itemTypes 28 credits it, values[8] holds the chosen quantity and
     * stateBytes[1] the price computed for it.
     */
    private void handleAction() {
        // Quantity is adjusted only at step 1 with phase 0, which handleAction reaches from step 0
        // for entries 16 to 22.
        if (itemTypes[cursor2] == 27 && keyStates[cursor2] == 1 && phase == 0) {
            if (getFlag(-3) == 1 || getFlag(52) == 1) {
                resetFlags();
                if (vars[8] > 1) {
                    vars[8]--;
                }
            } else if (getFlag(-4) == 1 || getFlag(54) == 1) {
                resetFlags();
                // The item id comes from itemIds through the list index in animTimers; the
                // quantity may rise only while held count plus quantity stays under 999 and the
                // quantity under 99.
                byte b0 = itemIds[animTimers[cursor2][0][0]];
                if (itemCounts[b0] + vars[8] < 999 && vars[8] < 99) {
                    vars[8]++;
                }
            } else if (getFlag(-1) == 1 || getFlag(50) == 1) {
                resetFlags();
                byte b0 = itemIds[animTimers[cursor2][0][0]];
                if (itemCounts[b0] + vars[8] < 999 && vars[8] < 99) {
                    // Adds up to 10 but never crosses either cap; for a held count of 995 and
                    // quantity 3, 998 plus 10 passes 999 so temp5 is 1, temp6 stays 10, and the
                    // quantity becomes 4; for count 0 and quantity 95 temp6 is 4 and the quantity
                    // becomes 99.
                    int temp4 = 10;
                    int temp5 = 10;
                    int temp6 = 10;
                    if (itemCounts[b0] + vars[8] < 999 && itemCounts[b0] + vars[8] + 10 > 999) {
                        temp5 = 999 - (itemCounts[b0] + vars[8]);
                    }
                    if (vars[8] < 99 && vars[8] + 10 > 99) {
                        temp6 = 99 - vars[8];
                    }
                    temp4 = temp4 > temp5 ? temp5 : temp4;
                    temp4 = temp4 > temp6 ? temp6 : temp4;
                    vars[8] += temp4;
                }
            } else if (getFlag(-2) == 1 || getFlag(56) == 1) {
                resetFlags();
                if (vars[8] > 1) {
                    // Subtracting 10 can go to zero or below, so the result is clamped back up to
                    // the minimum quantity of 1.
                    vars[8] -= 10;
                    if (vars[8] <= 0) {
                        vars[8] = 1;
                    }
                }
            }
        }
        if (itemTypes[cursor2] == 28 && keyStates[cursor2] == 1 && phase == 0) {
            if (getFlag(-3) == 1 || getFlag(52) == 1) {
                resetFlags();
                if (vars[8] > 1) {
                    vars[8]--;
                }
            } else if (getFlag(-4) == 1 || getFlag(54) == 1) {
                resetFlags();
                // For the crediting branch the quantity is bounded by what the player holds of
                // slotItems at this index rather than by 999 and 99.
                byte b0 = slotItems[animTimers[cursor2][0][0]];
                if (vars[8] < itemCounts[b0]) {
                    vars[8]++;
                }
            } else if (getFlag(-1) == 1 || getFlag(50) == 1) {
                resetFlags();
                byte b0 = slotItems[animTimers[cursor2][0][0]];
                // Jumps by 10 unless that would pass the held count, then snaps to it; with 25
                // held, 12 becomes 22, and 22 becomes 25.
                if (vars[8] < itemCounts[b0] - 10) {
                    vars[8] += 10;
                } else {
                    vars[8] = (short) itemCounts[b0];
                }
            } else if (getFlag(-2) == 1 || getFlag(56) == 1) {
                resetFlags();
                // Ten or less always lands on 1, so the quantity never drops below one.
                if (vars[8] > 10) {
                    vars[8] -= 10;
                } else {
                    vars[8] = 1;
                }
            }
        }
        // Any of the confirm flags -6, -5 or 53 advances the step machine of the current entry;
        // the step value picks which block runs.
        if (getFlag(-6) == 1 || getFlag(-5) == 1 || getFlag(53) == 1) {
            resetFlags();
            switch (itemTypes[cursor2]) {
                case 27: {
                    switch (keyStates[cursor2]) {
                        case 0: {
                            if (phase == 0) {
                                vars[8] = 1;
                                // Entries 3 to 5 already held are refused with step 3 and phase 4,
                                // before any price check.
                                if (itemIds[animTimers[cursor2][0][0]] >= 3 && itemIds[animTimers[cursor2][0][0]] <= 5
                                        && itemCounts[itemIds[animTimers[cursor2][0][0]]] > 0) {
                                    keyStates[cursor2] = 3;
                                    phase = 4;
                                } else if (itemIds[animTimers[cursor2][0][0]] >= 33 && itemIds[animTimers[cursor2][0][0]] <= 64
                                        && itemCounts[itemIds[animTimers[cursor2][0][0]]] > 0) {
                                    keyStates[cursor2] = 3;
                                    phase = 12;
                                } else if (player.offsets[0] >= calcValue(itemIds[animTimers[cursor2][0][0]], vars[8])) {
                                    // && binds tighter than ||, so this refuses with phase 2
                                    // either an entry up to 22 already at 999 or any entry from 6
                                    // up while slotOrder already holds 30 or more.
                                    if (itemIds[animTimers[cursor2][0][0]] <= 22 && itemCounts[itemIds[animTimers[cursor2][0][0]]] >= 999
                                            || itemIds[animTimers[cursor2][0][0]] >= 6 && slotOrder.length >= 30) {
                                        keyStates[cursor2] = 3;
                                        phase = 2;
                                    } else if (itemIds[animTimers[cursor2][0][0]] >= 27 && itemIds[animTimers[cursor2][0][0]] <= 29) {
                                        // Entries 27 to 29 are refused when a player property is
                                        // at its limit: 27 when turnDirection is -1 (phase 10) or
                                        // jumpCount is 5 or more (phase 6), 28 when facing is 0 or
                                        // 9 (phase 9) or ledgeDirection is 5 or more (phase 7).
                                        if (itemIds[animTimers[cursor2][0][0]] == 27) {
                                            if (player.turnDirection != -1) {
                                                if (player.fallDirection >= 5) {
                                                    keyStates[cursor2] = 3;
                                                    phase = 6;
                                                } else {
                                                    player.offsets[1] = calcValue(itemIds[animTimers[cursor2][0][0]],
                                                            vars[8]);
                                                    keyStates[cursor2] = 2;
                                                    phase = 0;
                                                }
                                            } else {
                                                keyStates[cursor2] = 3;
                                                phase = 10;
                                            }
                                        } else if (itemIds[animTimers[cursor2][0][0]] == 28) {
                                            if (player.lastDirection != 0 && player.lastDirection != 9) {
                                                if (player.ledgeDirection >= 5) {
                                                    keyStates[cursor2] = 3;
                                                    phase = 7;
                                                } else {
                                                    player.offsets[1] = calcValue(itemIds[animTimers[cursor2][0][0]],
                                                            vars[8]);
                                                    keyStates[cursor2] = 2;
                                                    phase = 0;
                                                }
                                            } else {
                                                keyStates[cursor2] = 3;
                                                phase = 9;
                                            }
                                        } else if (itemIds[animTimers[cursor2][0][0]] == 29) {
                                            // Entry 29 is refused with phase 8 once wallDirection
                                            // reaches 6; otherwise its price is stored and the
                                            // flow goes to step 2.
                                            if (player.wallDirection >= 6) {
                                                keyStates[cursor2] = 3;
                                                phase = 8;
                                            } else {
                                                player.offsets[1] = calcValue(itemIds[animTimers[cursor2][0][0]], vars[8]);
                                                keyStates[cursor2] = 2;
                                                phase = 0;
                                            }
                                        }
                                    } else if (itemIds[animTimers[cursor2][0][0]] >= 30 && itemIds[animTimers[cursor2][0][0]] <= 32) {
                                        if (itemCounts[itemIds[animTimers[cursor2][0][0]]] > 0) {
                                            keyStates[cursor2] = 3;
                                            phase = 4;
                                        } else if (itemIds[animTimers[cursor2][0][0]] == 30) {
                                            for (int w = 0; w < 9; w++) {
                                                listA = removeOrInsertSortedByte(listA, w + 40, 1, 2);
                                            }
                                            eventFlags[0] = 1;
                                            keyStates[cursor2] = 3;
                                            phase = 11;
                                        } else if (itemIds[animTimers[cursor2][0][0]] == 31) {
                                            for (int w = 9; w < 18; w++) {
                                                listA = removeOrInsertSortedByte(listA, w + 40, 1, 2);
                                            }
                                            eventFlags[1] = 1;
                                            keyStates[cursor2] = 3;
                                            phase = 11;
                                        } else if (itemIds[animTimers[cursor2][0][0]] == 32) {
                                            for (int w = 18; w < 27; w++) {
                                                listA = removeOrInsertSortedByte(listA, w + 40, 1, 2);
                                            }
                                            eventFlags[2] = 1;
                                            keyStates[cursor2] = 3;
                                            phase = 11;
                                        }
                                    } else if (itemIds[animTimers[cursor2][0][0]] >= 16 && itemIds[animTimers[cursor2][0][0]] <= 22) {
                                        keyStates[cursor2] = 1;
                                        phase = 0;
                                    } else {
                                        player.offsets[1] = calcValue(itemIds[animTimers[cursor2][0][0]], vars[8]);
                                        keyStates[cursor2] = 2;
                                        phase = 0;
                                    }
                                } else {
                                    keyStates[cursor2] = 3;
                                    phase = 1;
                                }
                            } else if (phase == 1 || phase == 2) {
                                vars[8] = 1;
                                keyStates[cursor2] = 2;
                                phase = 0;
                            }
                            break;
                        }
                        case 1: {
                            if (phase == 0) {
                                // Step 1 stores the price for the chosen quantity; the next
                                // confirm applies it at step 2.
                                player.offsets[1] = calcValue(itemIds[animTimers[cursor2][0][0]], vars[8]);
                                keyStates[cursor2] = 2;
                                phase = 0;
                            }
                            break;
                        }
                        // The affordability check is repeated with the current quantity, then the
                        // price stored in stateBytes[1] is taken from stateBytes[0].
                        case 2: {
                            if (player.offsets[0] >= calcValue(itemIds[animTimers[cursor2][0][0]], vars[8])) {
                                player.offsets[0] -= player.offsets[1];
                                // Entry 23 raises timers[11], which calcValue adds at 1000
                                // each, so every use makes the next price of entry 23 1000 higher.
                                if (itemIds[animTimers[cursor2][0][0]] == 23) {
                                    timers[11 + (itemIds[animTimers[cursor2][0][0]] - 23)]++;
                                    keyStates[cursor2] = 3;
                                    phase = 3;
                                    if (itemIds[animTimers[cursor2][0][0]] == 23) {
                                        unlockTile(157);
                                    }
                                } else if (itemIds[animTimers[cursor2][0][0]] >= 24 && itemIds[animTimers[cursor2][0][0]] <= 29) {
                                    keyStates[cursor2] = 3;
                                    phase = 5;
                                } else {
                                    keyStates[cursor2] = 3;
                                    phase = 0;
                                }
                                // The effect is applied for every entry that passed the check,
                                // whatever phase was chosen above.
                                applyItemEffect(itemIds[animTimers[cursor2][0][0]], vars[8], 0);
                                // Entries 6 to 15 also update slots at values[12] from
                                // tileLookup, keyed by the category stored in
                                // slotTable[values[12]][1].
                                if (itemIds[animTimers[cursor2][0][0]] >= 6 && itemIds[animTimers[cursor2][0][0]] <= 15) {
                                    slots[vars[12]] = tileLookup[slotTable[vars[12]][1]][0];
                                }
                            } else {
                                keyStates[cursor2] = 3;
                                phase = 1;
                            }
                            break;
                        }
                        // Step 3 is where a result is shown and cleared; a phase 1 result first
                        // calls saveState2.
                        case 3: {
                            if (phase == 1) {
                                saveState2();
                            }
                            if (itemIds[animTimers[cursor2][0][0]] >= 33 && itemIds[animTimers[cursor2][0][0]] <= 64) {
                                keyStates[cursor2] = 4;
                            } else {
                                phase = 0;
                                keyStates[cursor2] = 0;
                            }
                            // Entries 30 to 32 are marked held with a count of 1 here, which is
                            // what the check at step 0 uses to refuse a second choice.
                            if (itemIds[animTimers[cursor2][0][0]] >= 30 && itemIds[animTimers[cursor2][0][0]] <= 32) {
                                itemCounts[itemIds[animTimers[cursor2][0][0]]] = 1;
                                if (animTimers[0][0][0] >= itemIds.length) {
                                    animTimers[0][0][0] = animTimers[0][0][1] = animTimers[0][0][2] = 0;
                                }
                            }
                            break;
                        }
                        case 4: {
                            phase = 0;
                            keyStates[cursor2] = 0;
                            // Entries 33 to 64 are marked held only at step 4, after their step 3
                            // has passed.
                            if (itemIds[animTimers[cursor2][0][0]] >= 33 && itemIds[animTimers[cursor2][0][0]] <= 64) {
                                itemCounts[itemIds[animTimers[cursor2][0][0]]] = 1;
                                if (animTimers[0][0][0] >= itemIds.length) {
                                    animTimers[0][0][0] = animTimers[0][0][1] = animTimers[0][0][2] = 0;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // The crediting branch: indexes below slotIds.length use counted entries, indexes
                // beyond it use slotTable entries listed in slotOrder.
                case 28: {
                    switch (keyStates[cursor2]) {
                        case 0: {
                            vars[8] = 1;
                            if (animTimers[cursor2][0][0] < slotIds.length) {
                                // A counted entry held once is priced at once for quantity 1; any
                                // other count goes to step 1 so the quantity can be chosen.
                                if (itemCounts[slotIds[animTimers[cursor2][0][0]]] == 1) {
                                    player.offsets[1] = calcBonus(0, slotItems[animTimers[cursor2][0][0]], vars[8]);
                                    keyStates[cursor2] = 2;
                                    phase = 0;
                                } else {
                                    keyStates[cursor2] = 1;
                                    phase = 0;
                                }
                            } else if (player.stance != slotItems[animTimers[cursor2][0][0]]) {
                                player.offsets[1] = calcBonus(1, slotItems[animTimers[cursor2][0][0]], vars[8]);
                                keyStates[cursor2] = 2;
                                phase = 0;
                            } else {
                                keyStates[cursor2] = 3;
                                phase = 1;
                            }
                            break;
                        }
                        case 1: {
                            if (phase == 0) {
                                player.offsets[1] = calcBonus(0, slotItems[animTimers[cursor2][0][0]], vars[8]);
                                keyStates[cursor2] = 2;
                            }
                            break;
                        }
                        case 2: {
                            // The stored price is added to the balance, then the holdings are
                            // reduced.
                            player.offsets[0] += player.offsets[1];
                            if (animTimers[cursor2][0][0] < slotIds.length) {
                                // Counted entries lose the chosen quantity and leave the sorted
                                // slotIds list when they reach zero.
                                itemCounts[slotItems[animTimers[cursor2][0][0]]] -= vars[8];
                                if (itemCounts[slotItems[animTimers[cursor2][0][0]]] == 0) {
                                    slotIds = removeOrInsertSortedInt(slotIds, slotItems[animTimers[cursor2][0][0]], 0, 0);
                                }
                            } else {
                                // For slotTable entries the entry is removed from slotOrder, then
                                // the counts at 6..15 are rebuilt from scratch by adding one for
                                // each remaining entry's category in slotTable[..][1].
                                slotOrder = updateSlotList(slotOrder, slotTable, 0, slotItems[animTimers[cursor2][0][0]]);
                                for (int i28 = 6; i28 <= 15; i28++) {
                                    itemCounts[i28] = 0;
                                }
                                for (int m = 0; m < slotOrder.length; m++) {
                                    itemCounts[6 + slotTable[slotOrder[m]][1]]++;
                                }
                            }
                            refreshStats();
                            // After removal the list can be shorter than the saved index, so the
                            // index and its two partners return to 0.
                            if (animTimers[cursor2][0][0] >= slotItems.length) {
                                animTimers[cursor2][0][0] = animTimers[cursor2][0][1] = animTimers[cursor2][0][2] = 0;
                            }
                            keyStates[cursor2] = 3;
                            phase = 0;
                            break;
                        }
                        case 3: {
                            phase = 0;
                            keyStates[cursor2] = 0;
                            break;
                        }
                    }
                    break;
                }
            }
        } else if (getFlag(-7) == 1 || getFlag(-11) == 1) {
            setFlag(-7, 0);
            setFlag(-11, 0);
            switch (keyStates[cursor2]) {
                case 0: {
                    if (phase == 0) {
                        // Every flagsArr entry set to 2 goes back to 0 before leaving, and music
                        // restarts from eventTable[0][0] looping with -1.
                        for (int g = 0; g < flagsArr.length; g++) {
                            if (flagsArr[g] == 2) {
                                flagsArr[g] = 0;
                            }
                        }
                        pushInt(gameState, 7);
                        pushByte(flags, 0);
                        playMusic(eventTable[0][0], -1);
                        dirty = false;
                    } else {
                        phase = 0;
                        keyStates[cursor2] = 0;
                    }
                    break;
                }
                case 1: {
                    phase = 0;
                    keyStates[cursor2] = 0;
                    break;
                }
                case 2: {
                    phase = 0;
                    keyStates[cursor2] = 0;
                    break;
                }
            }
        }
        // Flag 48 calls saveState2 only at step 0 of a spending entry with phase 0.
        if (getFlag(48) == 1) {
            setFlag(48, 0);
            switch (keyStates[cursor2]) {
                case 0:
                    if (phase == 0 && itemTypes[cursor2] == 27 && phase == 0) {
                        saveState2();
                    }
                    break;
            }
        }
    }

    /**
     * Computes the price of entry b0 for quantity i: a flat base for 23, base times quantity times
     * a player level times a facing multiplier for 27 to 29, and base times quantity for the rest.
     */
    public final int calcValue(byte b0, int i) {
        int temp1 = 0;
        // The multiplier is chosen by the code that codeColor returns for player.facing: 1, 25,
        // 50, 5 or 10; any other code leaves it 0, which makes the price of 27 to 29 zero.
        switch (GameMenuCanvas.codeColor(player.lastDirection)) {
            case 16777215: {
                temp1 = 1;
                break;
            }
            case 11689977: {
                temp1 = 25;
                break;
            }
            case 16737792: {
                temp1 = 50;
                break;
            }
            case 6674541: {
                temp1 = 5;
                break;
            }
            case 4044011: {
                temp1 = 10;
                break;
            }
        }
        // A level of 0 or less counts as 1; for b0 27, quantity 2, jumpCount 0 and multiplier 25
        // the price is baseValues[27] times 50.
        int temp2 = b0 == 23 ? baseValues[b0] + timers[11] * 1000
                : (b0 == 27 ? baseValues[b0] * i
                        * (player.fallDirection <= 0 ? (byte) 1 : player.fallDirection) * temp1
                        : (b0 == 28 ? baseValues[b0] * i
                                * (player.ledgeDirection <= 0 ? (byte) 1
                                        : player.ledgeDirection) * temp1
                                : (b0 == 29 ? baseValues[b0] * i
                                        * (player.fallDirection <= 0 ? (byte) 1
                                                : player.fallDirection) * temp1
                                        : baseValues[b0] * i)));
        // Holding entry 4 halves every price with integer division, so an odd price of 51 becomes
        // 25.
        temp2 = itemCounts[4] == 1 ? temp2 / 2 : temp2;
        return temp2;
    }

    /**
     * Mode 0 gives a tenth of the base value times quantity k, divided first, so a base of 95 and
     * k of 3 gives 27; mode 1 prices an slotTable entry by its category and level; any other mode
     * gives 0.
     */
    public final int calcBonus(int i, byte b0, int k) {
        int temp1 = 0;
        if (i == 0) {
            temp1 = baseValues[b0] / 10 * k;
        } else if (i == 1) {
            // Base value of category 6 + slotTable[b0][1], times slotTable[b0][2], divided by 15
            // after the multiplication.
            temp1 = baseValues[6 + slotTable[b0][1]] * slotTable[b0][2] / 15;
        }
        return temp1;
    }

    /**
     * Capacity is a code multiplier from codeColor(i) (5, 4, 5, 3 or 3, otherwise 0) times j times
     * 30; for a multiplier of 4, j of 2 gives 240.
     */
    public final int calcCapacity(int i, int j) {
        int temp1 = 0;
        switch (GameMenuCanvas.codeColor(i)) {
            case 16777215: {
                temp1 = 5;
                break;
            }
            case 11689977: {
                temp1 = 4;
                break;
            }
            case 16737792: {
                temp1 = 5;
                break;
            }
            case 6674541: {
                temp1 = 3;
                break;
            }
            case 4044011: {
                temp1 = 3;
                break;
            }
        }
        // A j of 3 is counted as 4, so that same multiplier gives 480 instead of 360.
        j = j == 3 ? 4 : j;
        int temp2 = temp1 * j * 30;
        return temp2;
    }

    /**
     * Puts slotTable slot i back to its empty layout: fields 0 and 1 at 0, field 2 at 1, fields 3
     * to 12 at -1, and its slotCounts entry at 0.
     */
    private void resetSlot(int i) {
        slotTable[i][0] = slotTable[i][1] = 0;
        slotTable[i][2] = 1;
        slotTable[i][3] = slotTable[i][4] = slotTable[i][5] = slotTable[i][6] = slotTable[i][7] = slotTable[i][8] = slotTable[i][9] = slotTable[i][10] = slotTable[i][11] = slotTable[i][12] = -1;
        slotCounts[i] = 0;
    }
}
