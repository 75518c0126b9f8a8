/*
 * Builds and draws randomized sprite sets for the current role slot, resets the player and
 * progress tables for a new game, and moves menu selections in response to input flags.
 * buildSprites fills cellsC (and cellsD for two slots) from the loaded sheets, and drawSprites
 * later walks cellsC per layer, shifted by cameraPos. initGame sets prevIndex from curRole, so the
 * next buildSprites call can tell whether the old role's resources must be released. updateCursor
 * reads flags[0], cursor2 and keyStates to pick the active list, then edits animTimers, which
 * stores per column and sub-list the selected index, the on-screen row and the scroll offset.
 * Input is handled on one call in four, driven by the elapsed counter.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MathUtil extends BaseCanvas {
    /**
     * Draws each unit in drawSprites and is told to recompute scroll widths after every cursor or
     * selection move in updateCursor.
     */


    /**
     * Per column of the current menu, picks which sub-list of animTimers is active, so one column
     * can keep separate cursors for different lists; must stay below animTimers' second dimension.
     */

    /**
     * Current column index into slotKinds or actionKinds; it wraps at both ends in updateCursor and is
     * the first index of animTimers.
     */

    /**
     * Several list choices in updateCursor only apply while this is 0, and resetCursor puts it
     * back to 0.
     */

    /**
     * Indexed [column][keyStates entry][k]: for scrolling lists k=0 is the selected index, k=1 the
     * row inside the visible window and k=2 the scroll offset, so k0 = k1 + k2; for option lists
     * k1 holds the chosen value and k2 the value before it. Byte storage limits every entry to
     * 127.
     */


    /**
     * Sprites built by buildSprites: empty right after a role change, null when the slot has no
     * role, and checked for both before drawSprites loops over it.
     */

    /**
     * Holds a single extra sprite at a fixed spot, built only for role slots 1 and 5 of role kind
     * 1.
     */


    /**
     * Horizontal and vertical camera offset, added both to the random spawn positions and to the
     * draw offsets.
     */

    /**
     * Counts calls to updateCursor from 0 to 3; input is read only on the call where it is 0.
     */


    /**
     * flags[0] selects which menu's lists updateCursor drives; resetInput passes the array to
     * pushByte with 0.
     */

    /**
     * Image pool handed to every drawUnit call; 300 slots.
     */



    /**
     * Draws two parts of effects2 at the same y; the first at x 0, the second at a frameTable
     * entry scaled by viewWidth. The index is doubled, so it reads even entries: if
     * indexTable[tableRow * 5] is 3, it reads frameTable[6].
     */
    private void addHighlights(int layer) {
        drawPart(effects2, 10, 76, 0, 60, 1, 28, 1, layer, -1, 0, 0);
        drawPart(effects2, 11, 76, frameTable[indexTable[tableRow * 5] << 1] * viewWidth, 60, 1, 28, 1, layer, -1, 0, 0);
    }

    /**
     * Draws every sprite in cellsC that is not onGround, with a layer-chosen subset and offset.
     * Layer 0 applies only the horizontal offset and passes 0 for y, layers 1 and 3 use both
     * offsets, and layer 1 skips the last sprite. The return and break exits behave the same,
     * since nothing follows the switch.
     */
    private void drawSprites(int layer) {
        switch (layer) {
            case 0:
                if (cellsC != null && cellsC.length > 0) {
                    for (int i = 0; i < cellsC.length; i++) {
                        if (cellsC[i] != null && !cellsC[i].onGround) {
                            renderer.drawUnit(cellsC[i], images, cameraPos[0] + vars[19], 0);
                        }
                    }
                    return;
                }
                break;
            case 1:
                if (cellsC != null && cellsC.length > 0) {
                    for (int i = 0; i < cellsC.length - 1; i++) {
                        if (cellsC[i] != null && !cellsC[i].onGround) {
                            renderer.drawUnit(cellsC[i], images, cameraPos[0] + vars[19], cameraPos[1] + vars[20]);
                        }
                    }
                    return;
                }
                break;
            case 2:
                if (cellsC != null && cellsC.length > 0) {
                    // The loop starts at the last index, so it runs once, and its body always
                    // reads index 2 rather than i.
                    for (int i = cellsC.length - 1; i < cellsC.length; i++) {
                        if (cellsC[2] != null && !cellsC[2].onGround) {
                            renderer.drawUnit(cellsC[2], images, cameraPos[0] + vars[19], cameraPos[1] + vars[20]);
                        }
                    }
                    return;
                }
                break;
            case 3:
                if (cellsC != null && cellsC.length > 0) {
                    for (int i = 0; i < cellsC.length; i++) {
                        if (cellsC[i] != null && !cellsC[i].onGround) {
                            renderer.drawUnit(cellsC[i], images, cameraPos[0] + vars[19], cameraPos[1] + vars[20]);
                        }
                    }
                }
                break;
        }
    }

    private void buildSprites() {
        // Release the previous role's resources when the role has changed.
        if (prevIndex != curRole) {
            // Dropping cellsC first means no sprite of the old role remains drawable while the
            // caches of every role id that is not negative are cleared.
            cellsC = new Actor[0];
            for (int i = 0; i < roleIds.length; i++) {
                if (roleIds[i] >= 0) {
                    clearSpriteCache(roleIds[i]);
                    releaseRoleImages(roleIds[i]);
                }
            }
        }
        // A negative role id for the current slot skips all building and ends with cellsC set to
        // null, which drawSprites treats as nothing to draw.
        if (roleIds[roleSlot] >= 0) {
            ensureSheet(roleIds[roleSlot]);
            loadImageGroup(roleIds[roleSlot]);
            // Role kind 1 builds sprites only for slots 1, 5 and 9. Any other slot returns with
            // cellsC still as left above: empty after a role change, otherwise the previous set.
            if (roleKind == 1) {
                switch (roleSlot) {
                    case 1:
                        // Slot 1 also needs sheet 48, loaded before createActor uses it for the
                        // cellsD sprite.
                        ensureSheet(48);
                        loadImageGroup(48);
                        cellsC = new Actor[3];
                        for (int i = 0; i < cellsC.length; i++) {
                            // x spreads over 240 pixels right of the camera; y starts at 142 and
                            // ignores cameraPos[1], keeping these sprites in a band below that
                            // line.
                            cellsC[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), 142 + randomIndex(142), i, 0, 0);
                            cellsC[i].cooldown = 0;
                            cellsC[i].sizes[1] = randomIndex(3) + 1;
                        }
                        cellsD = new Actor[1];
                        // Only index 0 is written, which matches the array length of 1.
                        for (int i = 0; i < cellsD.length; i++) {
                            cellsD[0] = createActor(48, 120, 142, 0, 0, 0);
                            cellsD[0].cooldown = 0;
                        }
                        return;
                    case 5:
                        // Same as slot 1 but with sheet 49 for the cellsD sprite.
                        ensureSheet(49);
                        loadImageGroup(49);
                        cellsC = new Actor[3];
                        for (int i = 0; i < cellsC.length; i++) {
                            cellsC[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), 142 + randomIndex(142), i, 0, 0);
                            cellsC[i].cooldown = 0;
                            cellsC[i].sizes[1] = randomIndex(3) + 1;
                        }
                        cellsD = new Actor[1];
                        for (int i = 0; i < cellsD.length; i++) {
                            cellsD[0] = createActor(49, 120, 142, 0, 0, 0);
                            cellsD[0].cooldown = 0;
                        }
                        return;
                    case 9:
                        cellsC = new Actor[3];
                        for (int i = 0; i < cellsC.length; i++) {
                            // Unlike slots 1 and 5, y here follows the camera and spans 284
                            // pixels, the same area used by the other kinds.
                            cellsC[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), cameraPos[1] + randomIndex(284), i, 0, 0);
                            cellsC[i].cooldown = 0;
                            cellsC[i].sizes[1] = randomIndex(3) + 1;
                        }
                        break;
                }
                return;
            } else if (roleKind == 0) {
                // Kind 0 makes 15 sprites, each with a random variant argument and a random
                // starting cooldown. The cooldown is bounded by the length of the dimensions entry
                // picked by that sprite's hitFlags[0], so the sprites do not all start in step.
                cellsC = new Actor[15];
                for (int i = 0; i < cellsC.length; i++) {
                    cellsC[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), cameraPos[1] + randomIndex(284), randomIndex(3), 0, 0);
                    cellsC[i].cooldown = randomIndex(SpriteData.roleCache[roleIds[roleSlot]].dimensions[cellsC[i].hitFlags[0]].length - 1);
                    cellsC[i].sizes[0] = randomSigned(3);
                    cellsC[i].sizes[1] = randomIndex(3) + 1;
                }
                return;
            } else if (roleKind == 3) {
                // Slot 3 of kind 3 is built like kind 0; other slots get 6 sprites that all use
                // variant 0, so the cooldown bound always comes from dimensions[0].
                if (roleSlot == 3) {
                    cellsC = new Actor[15];
                    for (int i = 0; i < cellsC.length; i++) {
                        cellsC[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), cameraPos[1] + randomIndex(284), randomIndex(3), 0, 0);
                        cellsC[i].cooldown = randomIndex(SpriteData.roleCache[roleIds[roleSlot]].dimensions[cellsC[i].hitFlags[0]].length - 1);
                        cellsC[i].sizes[0] = randomSigned(3);
                        cellsC[i].sizes[1] = randomIndex(3) + 1;
                    }
                    return;
                } else {
                    cellsC = new Actor[6];
                    for (int i = 0; i < cellsC.length; i++) {
                        cellsC[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), cameraPos[1] + randomIndex(284), 0, 0, 0);
                        cellsC[i].cooldown = randomIndex(SpriteData.roleCache[roleIds[roleSlot]].dimensions[0].length - 1);
                        cellsC[i].sizes[0] = randomSigned(3);
                        cellsC[i].sizes[1] = randomIndex(3) + 1;
                    }
                    return;
                }
            } else if (roleKind == 2) {
                cellsC = new Actor[3];
                for (int i = 0; i < cellsC.length; i++) {
                    cellsC[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), cameraPos[1] + randomIndex(284), i, 0, 0);
                    cellsC[i].cooldown = 0;
                    // Kind 2 adds 3 rather than 1 to sizes[1], so its values sit two above those
                    // of the other kinds for the same random draw.
                    cellsC[i].sizes[1] = randomIndex(3) + 3;
                }
                return;
            } else {
                // An unknown role kind leaves cellsC unchanged, even after it was emptied by a
                // role change.
                return;
            }
        }
        cellsC = null;
    }

    private void resetInput() {
        // After flags is passed to pushByte with 0, flags[0] is expected to be 0. With that value
        // updateCursor's switch matches no menu and moves nothing until a menu sets flags[0].
        ready = true;
        dirty = false;
        pushInt(gameState, 7);
        pushByte(flags, 0);
        startFade(2, 16, 2);
        activeOption = optionTable[0];
    }

    private void resetCursor() {
        // Fresh arrays zero every column's sub-list choice and every selected index, row and
        // scroll offset at once. Here the second dimension of animTimers is 4, so keyStates values
        // must stay from 0 to 3 from then on.
        keyStates = new byte[5];
        cursor2 = 0;
        animTimers = new byte[5][4][3];
        phase = 0;
    }

    // Resets the player and all progress tables for a new game.
    private void initGame() {
        // Saving curRole before zeroing it lets the next buildSprites release the old role's
        // sprites. If curRole was already 0, prevIndex equals curRole and nothing is released.
        prevIndex = curRole;
        curRole = 0;
        tableRow = 0;
        // Spawn x is startCol times 8 (the shift by 3) and y is startRow times 3; startCol 5 gives
        // x 40.
        player = (PlayerState) createEntity(0, (byte) 1, startCol << 3, startRow * 3, 0, mapHeight, mapWidth, mapHeight, 1);
        player.exp[0] = 0;
        // speed[1] is computed from stats[0] as createEntity left it, before stats[0] is zeroed
        // further down.
        player.exp[1] = expForLevel(player.levels[0]);
        // Index 1 is written first and copied into index 0, so both entries start equal: 350 here
        // and 100 for defense.
        player.hp[1] = 350;
        player.hp[0] = player.hp[1];
        player.defense[0] = 20;
        player.attack[0] = 10;
        player.mp[1] = 100;
        player.mp[0] = player.mp[1];
        player.levels[0] = 0;
        player.offsets[0] = 1000;
        player.weaponRank = 1;
        roomId = 17;
        // Every route row is reset first, then row 0 is rewritten in full: 1, 0, 1, then -1 for
        // entries 3 to 10 and 0 for entry 11.
        for (int i = 0; i < slotTable.length; i++) {
            resetSlot(i);
        }
        vars[116] = 15;
        slotTable[0][0] = 1;
        slotTable[0][1] = 0;
        slotTable[0][2] = 1;
        slotTable[0][3] = -1;
        slotTable[0][4] = -1;
        slotTable[0][5] = -1;
        slotTable[0][6] = -1;
        slotTable[0][7] = -1;
        slotTable[0][8] = -1;
        slotTable[0][9] = -1;
        slotTable[0][10] = -1;
        slotTable[0][11] = 0;
        hintFlags[0] = 0;
        player.facing = 0;
        player.stance = 0;
        changeRole(player.stance);
        // A path list with one entry, 0; updateCursor's slot 22 column and values[46] index into
        // this array.
        pathBytes = new byte[]{0};
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
        }
        // slotTable[0][1] was just set to 0, so this reads tileLookup[0][0].
        slots[0] = tileLookup[slotTable[0][1]][0];
        for (int i = 0; i < cellGrid.length; i++) {
            if (cellGrid[i].length > 0) {
                for (int j = 0; j < cellGrid[i].length; j++) {
                    // k starts at 1, so entry 0 of every cellGrid[i][j] keeps its fields; entries
                    // 0 and 6 of the rest are zeroed.
                    for (int k = 1; k < cellGrid[i][j].length; k++) {
                        cellGrid[i][j][k][0] = 0;
                        cellGrid[i][j][k][6] = 0;
                    }
                }
            }
        }
        for (int i = 0; i < hintFlags.length; i++) {
            hintFlags[i] = 0;
        }
        for (int i = 0; i < markers.length; i++) {
            markers[i] = 0;
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        int[] buffer;
        flattenBytes(buffer = new int[5000], 0, byteGrid);
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = 0;
            }
        }
        keyIds = new byte[]{16, 19};
        // counts is zeroed a second time here, so only the two key ids end up nonzero: counts[16]
        // = 30 and counts[19] = 10.
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        itemCounts[keyIds[0]] = 30;
        itemCounts[keyIds[1]] = 10;
        // Route list shown by updateCursor for menu 12, action 27; its entries index markers.
        routeIds = new byte[]{6, 16, 19, 22};
        bossIds = new byte[]{16};
        initTables();
        for (int i = 0; i < goldMax.length; i++) {
            // Only indices 6 to 9 get 22500; all others get 0.
            if (i < 6 || i > 9) {
                goldMax[i] = 0;
            } else {
                goldMax[i] = 22500;
            }
        }
        limitA[1] = 22500;
        limitB[1] = 0;
        limitC[1] = 0;
        limitD[1] = 10000;
        limitE[1] = 10000;
        limitF[1] = 0;
        for (int i = 0; i < eventData.length; i++) {
            // && binds tighter than ||, so two ranges get 1, rows 90 to 129 and rows 159 to 188;
            // every other row gets -1.
            if (i >= 90 && i <= 129 || i >= 159 && i <= 188) {
                eventData[i][0] = 1;
            } else {
                eventData[i][0] = -1;
            }
        }
        rewards = new int[]{0, 0, 1000};
        int[] buffer1 = {0, 100000};
        for (int i = 0; i < unlocks.length; i++) {
            for (int j = 0; j < unlocks[i].length; j++) {
                // Rows 0 to 2 are set to 1 in every column and row 3 only in column 1; the two
                // lines after the loop add column 1 of rows 5 and 11.
                if (i >= 0 && i <= 2 || i == 3 && j == 1) {
                    unlocks[i][j] = 1;
                } else {
                    unlocks[i][j] = 0;
                }
            }
        }
        unlocks[5][1] = 1;
        unlocks[11][1] = 1;
        for (int i = 0; i < enabled.length; i++) {
            enabled[i] = 0;
        }
        for (int i = 0; i < selected.length; i++) {
            // Only the first entry starts selected.
            if (i == 0) {
                selected[i] = 1;
            } else {
                selected[i] = 0;
            }
        }
        if (actorData.length > 0) {
            for (int i = 0; i < actorData.length; i++) {
                if (actorData[i].length > 0) {
                    // j starts at 1, so field 3 of entry 0 in each record group is left as is.
                    for (int j = 1; j < actorData[i].length; j++) {
                        actorData[i][j][3] = 0;
                    }
                }
            }
        }
        progress = 1;
    }

    // Moves the menu cursors; input is only handled on every fourth call.
    private void updateCursor() {
        // On the three calls where elapsed is not 0, nothing but the counter changes, which slows
        // held keys to one step per four calls.
        if (elapsed == 0) {
            byte[] rowItems = null;
            byte[] columnItems = null;
            byte[] optionItems = null;
            // 0: vertical list, 1: horizontal list, 2: both, 3: cycling option list
            int listMode = -1;
            // Height of the visible window for row lists; the scroll offset only changes once the
            // row inside the window reaches 0 or visibleRows - 1.
            int visibleRows = 0;
            switch (flags[0]) {
                case 1:
                    if (phase == 0 && vars[73] == 1) {
                        optionItems = listG;
                        listMode = 3;
                        break;
                    }
                    break;
                case 2:
                    rowItems = pathA;
                    listMode = 0;
                    break;
                case 11:
                    // In menu 11, the column under cursor2 decides the lists: 21 moves only
                    // between columns, 22 shows pathBytes one row at a time, 23 shows keyIds, and
                    // 24 and 25 show listA and listB three rows at a time.
                    switch (slotKinds[cursor2]) {
                        case 21:
                            columnItems = slotKinds;
                            listMode = 1;
                            break;
                        case 22:
                            // The path and key lists only take row input on sub-list 0 of the
                            // column; with another sub-list, listMode stays -1 and even column
                            // moves are ignored.
                            if (keyStates[cursor2] == 0) {
                                rowItems = pathBytes;
                                columnItems = slotKinds;
                                listMode = 2;
                                visibleRows = 1;
                                break;
                            }
                            break;
                        case 23:
                            if (keyStates[cursor2] == 0) {
                                rowItems = keyIds;
                                columnItems = slotKinds;
                                listMode = 2;
                                visibleRows = 3;
                                break;
                            }
                            break;
                        case 24:
                            rowItems = listA;
                            columnItems = slotKinds;
                            listMode = 2;
                            visibleRows = 3;
                            break;
                        case 25:
                            rowItems = listB;
                            columnItems = slotKinds;
                            listMode = 2;
                            visibleRows = 3;
                            break;
                    }
                    break;
                case 12:
                    switch (actionKinds[cursor2]) {
                        case 27:
                            if (keyStates[cursor2] == 0 && phase == 0) {
                                rowItems = routeIds;
                                columnItems = actionKinds;
                                listMode = 2;
                                visibleRows = 3;
                                break;
                            }
                            break;
                        case 28:
                            if (keyStates[cursor2] == 0 && phase == 0) {
                                rowItems = listC;
                                columnItems = actionKinds;
                                listMode = 2;
                                visibleRows = 3;
                                break;
                            }
                            break;
                    }
                    break;
                case 28:
                    // The two tests cannot both hold, since keyStates[cursor2] cannot be 0 and 1
                    // at once, so the missing break changes nothing.
                    if (keyStates[cursor2] == 0 && phase == 0) {
                        rowItems = listD;
                        listMode = 0;
                        visibleRows = 3;
                    }
                    if (keyStates[cursor2] == 1) {
                        rowItems = listE;
                        listMode = 0;
                        visibleRows = 3;
                        break;
                    }
                    break;
                case 41:
                    rowItems = listF;
                    listMode = 0;
                    break;
            }
            if ((listMode == 0 || listMode == 2) && rowItems.length > 0) {
                int rows = visibleRows;
                byte[] list = rowItems;
                MathUtil game = this;
                if (list != null) {
                    // Flags -1 or 50 step back. If the row in the window is above 0 it moves up,
                    // otherwise the window scrolls up. At index 0 it wraps to the end: for 10
                    // items and 3 rows, index 9, scroll 7, row 2.
                    if (game.getFlag(-1) == 1 || game.getFlag(50) == 1) {
                        if (game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] > 0) {
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0]--;
                            if (game.animTimers[game.cursor2][game.keyStates[game.cursor2]][1] > 0) {
                                game.animTimers[game.cursor2][game.keyStates[game.cursor2]][1]--;
                            } else {
                                game.animTimers[game.cursor2][game.keyStates[game.cursor2]][2]--;
                            }
                        } else {
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] = (byte) (list.length - 1);
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][2] = (byte) (list.length < rows ? 0 : list.length - rows);
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][1] = (byte) (game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] - game.animTimers[game.cursor2][game.keyStates[game.cursor2]][2]);
                        }
                        game.renderer.updateScrollWidths();
                    }
                    // Flags -2 or 56 step forward, moving the row down until it reaches rows - 1
                    // and then scrolling. With 3 rows, going from index 2 (row 2, scroll 0) gives
                    // index 3, row 2, scroll 1. Past the last item all three values wrap to 0.
                    if (game.getFlag(-2) == 1 || game.getFlag(56) == 1) {
                        if (game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] < list.length - 1) {
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0]++;
                            if (game.animTimers[game.cursor2][game.keyStates[game.cursor2]][1] < rows - 1) {
                                game.animTimers[game.cursor2][game.keyStates[game.cursor2]][1]++;
                            } else {
                                game.animTimers[game.cursor2][game.keyStates[game.cursor2]][2]++;
                            }
                        } else {
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] = 0;
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][1] = 0;
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][2] = 0;
                        }
                        game.renderer.updateScrollWidths();
                    }
                    // In menu 12 with the route list active, a marker of 1 on the route now
                    // highlighted is raised to 2, even on ticks with no key pressed.
                    if (game.flags[0] == 12 && game.actionKinds[game.cursor2] == 27 && game.markers[game.routeIds[game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0]]] == 1) {
                        game.markers[game.routeIds[game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0]]] = 2;
                    }
                }
            }
            // Rows are handled before columns, so one tick can move both, and the row step uses
            // the column selected before the column moves.
            if ((listMode == 1 || listMode == 2) && columnItems.length > 0) {
                int rows = visibleRows;
                byte[] list = columnItems;
                MathUtil game = this;
                if (list != null) {
                    // Flags -3 or 52 move one column back, wrapping from the first to the last.
                    if (game.getFlag(-3) == 1 || game.getFlag(52) == 1) {
                        if (game.cursor2 > 0) {
                            game.cursor2--;
                        } else {
                            game.cursor2 = (byte) (list.length - 1);
                        }
                        if (game.flags[0] == 11 && game.slotKinds[game.cursor2] == 22) {
                            // Landing on the path column in menu 11 jumps the selection to
                            // indexOfByte's result. The scroll is clamped so the window stays
                            // inside the list: with 5 entries and 1 row, index 4 gives scroll 4
                            // and row 0.
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] = (byte) indexOfByte(game.player.stance, game.pathBytes);
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][2] = (byte) (game.pathBytes.length < rows ? 0 : (game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] >= game.pathBytes.length - rows ? game.pathBytes.length - rows : game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0]));
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][1] = (byte) (game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] - game.animTimers[game.cursor2][game.keyStates[game.cursor2]][2]);
                            // values[46] always reads sub-list 0 of the new column, whatever
                            // keyStates holds. It then picks the route whose column-1 entry,
                            // through colB, chooses which actionRows[0] value is copied into the
                            // slot at colA[0].
                            game.vars[46] = (short) game.animTimers[game.cursor2][0][0];
                            game.actionRows[0][game.colA[0]] = game.actionRows[0][game.colB[game.slotTable[game.pathBytes[game.vars[46]]][1]]];
                        }
                        game.renderer.updateScrollWidths();
                    }
                    // Flags -4 or 54 move one column forward, wrapping from the last to the first,
                    // then resync the path list as above.
                    if (game.getFlag(-4) == 1 || game.getFlag(54) == 1) {
                        if (game.cursor2 < list.length - 1) {
                            game.cursor2++;
                        } else {
                            game.cursor2 = 0;
                        }
                        if (game.flags[0] == 11 && game.slotKinds[game.cursor2] == 22) {
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] = (byte) indexOfByte(game.player.stance, game.pathBytes);
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][2] = (byte) (game.pathBytes.length < rows ? 0 : (game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] >= game.pathBytes.length - rows ? game.pathBytes.length - rows : game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0]));
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][1] = (byte) (game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] - game.animTimers[game.cursor2][game.keyStates[game.cursor2]][2]);
                            game.vars[46] = (short) game.animTimers[game.cursor2][0][0];
                            game.actionRows[0][game.colA[0]] = game.actionRows[0][game.colB[game.slotTable[game.pathBytes[game.vars[46]]][1]]];
                        }
                        game.renderer.updateScrollWidths();
                    }
                }
            }
            if (listMode == 3 && optionItems.length > 0) {
                byte[] list = optionItems;
                MathUtil game = this;
                if (list != null) {
                    // Option lists treat both back flags and both forward flags alike, so vertical
                    // and horizontal keys cycle the same index, wrapping at either end.
                    if (game.getFlag(-1) == 1 || game.getFlag(50) == 1 || game.getFlag(-3) == 1 || game.getFlag(52) == 1) {
                        if (game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] > 0) {
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0]--;
                        } else {
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] = (byte) (list.length - 1);
                        }
                    }
                    if (game.getFlag(-2) == 1 || game.getFlag(56) == 1 || game.getFlag(-4) == 1 || game.getFlag(54) == 1) {
                        if (game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] < list.length - 1) {
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0]++;
                        } else {
                            game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0] = 0;
                        }
                    }
                    // Runs on every input tick, so k2 keeps the value from the previous tick. For
                    // list {4, 7, 9} at index 1, k1 is 7; a forward step makes k2 7 and k1 9, and
                    // the next idle tick sets k2 to 9.
                    game.animTimers[game.cursor2][game.keyStates[game.cursor2]][2] = game.animTimers[game.cursor2][game.keyStates[game.cursor2]][1];
                    game.animTimers[game.cursor2][game.keyStates[game.cursor2]][1] = list[game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0]];
                }
            }
        }
        // The counter cycles 0, 1, 2, 3 and back to 0, so input is read on one call in four.
        elapsed++;
        if (elapsed >= 4) {
            elapsed = 0;
        }
    }
}
