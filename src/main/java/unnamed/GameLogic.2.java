/*
 * Runs the per-frame game state machine: each call to updateState renders the layers, then does
 * the work of the phase held in gameState[0] and moves to the next phase when that work is
 * finished. Loading phases split their work over many calls. counters2[2] counts the calls and
 * counters2[3] holds the phase length, so each switch case on the counter runs once, at that call,
 * and the phase ends when the counter reaches the limit. The play phase (7) drives units,
 * entities, fades, scene exits and the turn queue. Menu, boss and logo phases share the same
 * counters, the vars array and the image caches. After every phase a few vars countdowns tick and
 * counters2 is passed to the renderer.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds the whole game state in fields, so each phase below relies on the work of the phase before
 * it and the phases must run in the order the transitions give.
 */
public final class MathUtil extends BaseCanvas {


    /**
     * Only the logo phases 40 and 41 touch these ten slots, and they null every slot when each
     * logo timer expires.
     */


    /**
     * counters[0] gates fade work in play: zero or more lets the vars[126] countdown run, and
     * above zero allows a scene exit. counters[5] is compared with 0 and 2 right after stepFade.
     */

    /**
     * When set, the play phase skips unit and entity updates; every loading phase clears it as it
     * hands control back.
     */

    /**
     * When set, play skips its whole update block and runs only the player's sprite ops.
     */




    /**
     * [0] and [1] are the logo timer and its limit; [2] and [3] are the step counter and step
     * limit of the loading phases. The whole array is handed to the renderer after every call.
     */




    /**
     * Fifteen rows of three cells; phase 27 moves every active cell whose health is zero by its
     * sizes pair each call.
     */

    /**
     * Created in phase 45 and cleared in phases 36 and 38. Phase 28 runs its box ops only while it
     * is set.
     */

    /**
     * Rebuilt with twelve twelve-int boxes whenever a room is built, so older effect boxes are
     * dropped.
     */



    /**
     * Rebuilt with fifty twelve-int boxes at each room build, like effects2.
     */


    /**
     * Created only in phase 38 with four boxes and drawn there from sheet 35.
     */

    /**
     * Scroll position from computeScroll; dividing each axis by 320 and adding the room's offset
     * gives the cell stored in vars[17] and vars[18].
     */

    /**
     * Static pair used as the player position after a room change in phase 34 step 5.
     */



    /**
     * Index 0 is the phase the switch reads. Starting at 40 makes the first calls run the logo
     * sequence 40, 41, then 33.
     */



    // Map group used by each scene

    /**
     * Cleared right after loadGameData while a game is being loaded in phase 32.
     */

    
    /**
     * Must be called once per frame, because every phase advances by exactly one step per call and
     * timed phases measure their length in calls. The case order in the switch does not matter:
     * phases are picked only by gameState[0], and within a phase the steps run in counter order.
     */
    private void updateState() {
        System.out.println("stage = " + stage);
        System.out.println("roomId = " + roomId);
        renderLayers();
        // Each case is one phase. A phase ends by requesting the next one through pushInt,
        // plus pushByte where a sub-mode is needed. Phase 41 instead writes gameState[0] directly.
        switch (gameState[0]) {
            case 4:
                switch (flags[0]) {
                    // Flag 11 advances the player's frame here.
                    case 11:
                        updatePlayerFrame();
                        break;
                    case 30:
                        // Counts vars[39] down by one per call and holds it at zero; for example 3
                        // becomes 2, and 0 stays 0.
                        vars[39] = vars[39] > 0 ? --vars[39] : 0;
                        break;
                }
                break;
            case 7:
                // Play phase. The break at the end of this block means the player sprite ops below
                // run only once the battle is over.
                if (!battleOver) {
                    if (!dirty) {
                        // Each call lowers vars[20] by two. vars[9] is cleared only when vars[20]
                        // lands exactly on zero, for example 6, 4, 2, 0.
                        if (vars[9] == 1) {
                            vars[19] = 0;
                            vars[20] -= 2;
                            if (vars[20] == 0) {
                                vars[9] = 0;
                            }
                        }
                        // While vars[21] counts down, vars[20] swings each call by the parity of
                        // the count: an odd remainder gives -4 and an even one gives 4, so 5, 4, 3
                        // yields -4, 4, -4.
                        if (vars[21] > 0) {
                            vars[21]--;
                            if (vars[21] == 0) {
                                vars[19] = 0;
                                vars[20] = 0;
                            }
                            vars[20] = (short) (vars[21] % 2 == 1 ? -4 : 4);
                        }
                        renderUnits();
                        updateEntities();
                    }
                    // Because of short-circuiting, stepFade runs here only while vars[126] is
                    // positive and counters[0] is not negative. The countdown drops once per
                    // finished fade step with counters[5] at zero, and at zero input is unlocked
                    // and play restarts with flags 34.
                    if (vars[126] > 0 && counters[0] >= 0) {
                        if (stepFade() && counters[5] == 0) {
                            vars[126]--;
                            if (vars[126] == 0) {
                                inputLocked = false;
                                pushInt(gameState, 7);
                                pushByte(flags, 34);
                            }
                        }
                    }
                    if (vars[58] == 0) {
                        // A scene exit waits for counters[0] above zero and a fade step finished
                        // with counters[5] at 2. stepFade is not called at all when counters[0] is
                        // zero or less.
                        if (counters[0] > 0 && stepFade() && counters[5] == 2) {
                            // Entering a new scene always starts at room zero, and field 6 of each
                            // room entry's second block is reset before the room loader in phase
                            // 35 runs.
                            stage = nextScene;
                            roomId = 0;
                            if (sceneRooms[stage].length > 0) {
                                for (int i = 0; i < sceneRooms[stage].length; i++) {
                                    sceneRooms[stage][i][1][6] = 0;
                                }
                            }
                            pushInt(gameState, 35);
                            // Resetting the step counter makes phase 35 run loadRoom on its very
                            // next call.
                            counters2[2] = 0;
                        }
                    }
                    updateStateMachine();
                    // Turn processing waits while a sub-mode flag is set or input is locked;
                    // updateStateMachine still runs every call.
                    if (flags[0] == 0 && !inputLocked) {
                        processTurnQueue();
                    }

                    break;
                }
                // Reached only after the battle ends; the ops run only once the player's role
                // image is loaded.
                if (player != null && images[imageSlots[player.levelIndex][0]] != null) {
                    for (int i = 0; i < player.boxes.length; i++) {
                        executeOp(player.boxes[i], player);
                    }
                }
                break;
            case 27:
                if (grid != null && grid.length > 0) {
                    for (int i = 0; i < grid.length; i++) {
                        for (int j = 0; j < grid[i].length; j++) {
                            // A cell moves only if it exists, is active and has zero health:
                            // sizes[0] is added to x and sizes[1] to y each call before
                            // updateSprite.
                            if (grid[i][j] != null && grid[i][j].health == 0 && grid[i][j].active) {
                                grid[i][j].y += grid[i][j].sizes[1];
                                grid[i][j].x += grid[i][j].sizes[0];
                                updateSprite(grid[i][j]);
                            }
                        }
                    }
                }
                // menuCursor is raised before refreshRow reads it, so each call refreshes the next
                // row.
                refreshRow(++renderer.menuCursor);
                if ((renderer.selectedIndex == 1)
                        || (renderer.selectedIndex == 6)
                        || (renderer.selectedIndex == 8)
                        || (renderer.selectedIndex == 9)) {
                    // For these four selections offsets[0] climbs by one up to fpsDelay and
                    // offsets[1] falls by two while above -fpsDelay. With fpsDelay 5, offsets[1]
                    // goes 0, -2, -4, -6 and then stops, one step past the bound.
                    if (renderer.offsets[0] < GameMenuCanvas.fpsDelay) {
                        renderer.offsets[0]++;
                    }
                    if (renderer.offsets[1] > -GameMenuCanvas.fpsDelay) {
                        renderer.offsets[1] -= 2;
                    }
                }
                break;
            case 28:
                // Events advance only when vars[44] and vars[47] are positive, vars[68] is zero
                // and vars[124] is not positive; the fade still steps every call.
                if (vars[44] > 0 && vars[47] > 0 && vars[68] == 0
                        && vars[124] <= 0) {
                    processEvent();
                }
                stepFade();
                if (activeBoss != null && bossIndex[0] > 0 && spriteDefs[bossIndex[0]][3] == 1) {
                    // Boss boxes run from last to first. The loop stops as soon as an op has
                    // cleared activeBoss, so it never goes on with a dropped boss.
                    for (int i = activeBoss.boxes.length - 1; i >= 0; i--) {
                        executeOp(activeBoss.boxes[i], activeBoss);
                        if (activeBoss == null) {
                            break;
                        }
                    }
                }
                // Unlike phase 7, this runs whether or not input is locked.
                processTurnQueue();
                break;
            // Game load phase. The step cases run in counter order, 2, 12, 14, 16, 20, 26, 28, 32,
            // 34 and 36, and the phase ends only when the counter exceeds 50, on the 51st call.
            case 32:
                counters2[3] = 50;
                counters2[2]++;
                switch (counters2[2]) {
                    case 20:
                        lastSceneId = stage;
                        // Visit marks are rebuilt empty for all thirty scenes, sized from
                        // roomCounts, before any save data is read.
                        roomVisited = new byte[30][];
                        for (int i = 0; i < roomVisited.length; i++) {
                            roomVisited[i] = new byte[roomCounts[i]];
                        }
                        // vars is swapped for a zero-filled array of the same length, so no value
                        // from the previous session survives into the load.
                        vars = new short[vars.length];
                        eventList = new int[0];
                        if (vars[34] < 0) {
                            initGame();
                        } else {
                            // After loading, vars[34] is tested again and initGame runs if the
                            // loaded value is negative.
                            loadGameData();
                            dataReady = false;
                            if (vars[34] < 0) {
                                initGame();
                            }
                        }
                        // The player's animation is reset to state 0, step 2 and pose 0 before
                        // loadProgress runs.
                        player.animState = 0;
                        player.animStep = 2;
                        player.poseFrame = 0;
                        loadProgress();
                        break;
                    case 12:
                        ensureSheet(33);
                        loadImageGroup(33);
                        break;
                    case 14:
                        loadImageGroup(34);
                        break;
                    case 16:
                        ensureSheet(30);
                        ensureSheet(31);
                        ensureSheet(32);
                        ensureSheet(34);
                        ensureSheet(37);
                        break;
                    case 28: {
                        // A saved game, shown by vars[34] at zero or more, sets vars[86] to 1 and
                        // restarts the animation of every active sprite whose levelIndex is 31.
                        vars[35] = 0;
                        vars[86] = 0;
                        if (vars[34] >= 0) {
                            vars[35] = 0;
                            vars[86] = 1;
                            if (activeSprites != null) {
                                for (int i = 0; i < activeSprites.length; i++) {
                                    if (activeSprites[i].levelIndex == 31) {
                                        setAnimation(activeSprites[i], 0, 0);
                                    }
                                }
                            }
                        }
                        // roomInfo holds five bytes per room: byte 0 is the map base and bytes 1
                        // and 2 are the room's cell offsets. Room 2 therefore starts at index 10.
                        roomInfo = Utils.readByteArray(openResource("/data/roominfo/scene_" + stage + "_roominfo.mid"));
                        currentMap = roomInfo[roomId * 5];
                        sceneGroup = dropTable[stage];
                        // The old module slot is nulled before mapModule is recomputed, so only one
                        // map module stays loaded.
                        mapModules[mapModule] = null;
                        mapModule = columnOf(sceneGroup);
                        mapModules[mapModule] = Utils.readShortArray2(openResource("/data/data/mapmodule_" + mapModule + ".mid"));
                        roomVisited[stage][roomId] = 1;
                        loadSceneImage(sceneGroup);
                        ensureSheet(28);
                        ensureSheet(29);
                        ensureSheet(30);
                        loadImageGroup(28);
                        loadImageGroup(29);
                        loadImageGroup(30);
                        if (stage == 3) {
                            setAnimation((Actor) player, 15, 0);
                        } else {
                            setAnimation((Actor) player, 0, 0);
                        }
                        int i = 0;
                        // Progress is the share of visited rooms, from 0 to 100; for example 3 of
                        // 12 rooms gives 3 * 100 / 12 = 25.
                        for (int j = 0; j < roomVisited[stage].length; j++) {
                            if (roomVisited[stage][j] == 1) {
                                i++;
                            }
                        }
                        this.sceneProgress[stage] = (byte) (i * 100 / roomVisited[stage].length);
                        effects2 = new Actor();
                        effects2.boxes = new int[12][12];
                        hudIcons = new Actor();
                        hudIcons.boxes = new int[50][12];
                        this.vars[4] = 0;
                        loadMap(currentMap);
                        loadLayout();
                        if (stage == 3) {
                            // Scene 3 sizes its viewport from stageWidth * 20 instead of
                            // viewWidth, matching its different player animation.
                            updateViewport(0, stageWidth * 20, viewHeight, 0);
                        } else {
                            updateViewport(0, viewWidth, viewHeight, 0);
                        }
                        vars[87] = 0;
                        vars[88] = 0;
                        cameraPos = computeScroll(player);
                        break;
                    }
                    case 32:
                        resetSceneState();
                        updateOffsets();
                        buildSprites();
                        finishSceneSetup();
                        lastSceneId = stage;
                        break;
                    case 34:
                        if (vars[34] < 0) {
                            unlockTile(35);
                        }
                        break;
                    case 36:
                        // Room sprites come from the scene's table. Only scene 3 builds bonus
                        // actors; every other scene leaves bonusItems null.
                        drops = buildSpriteGroup(roomId, sceneRoomSprites[stage]);
                        vars[24] = 0;
                        if (stage == 3) {
                            bonusItems = buildActors(roomId, actorData);
                        } else {
                            bonusItems = null;
                        }
                        spawnFlags[0] = 0;
                        drawPart(player, 19, 79, 0, 0, player.facing, 28, 1, 0, -1, 1, 0);
                        break;
                    // Runs first in this phase: role images and sprite caches of roles 1 to 27 and
                    // 31, 32, 35, 37, 39 and 42 are freed before sheets 29, 28, 56 and 0 are
                    // loaded, each ensured before its group loads.
                    case 2:
                        loadImageGroup(36);
                        releaseRoleImages(35);
                        clearSpriteCache(35);
                        releaseRoleImages(39);
                        clearSpriteCache(39);
                        for (int i = 1; i <= 27; i++) {
                            releaseRoleImages(i);
                            clearSpriteCache(i);
                        }
                        releaseRoleImages(31);
                        clearSpriteCache(31);
                        releaseRoleImages(32);
                        clearSpriteCache(32);
                        releaseRoleImages(37);
                        clearSpriteCache(37);
                        releaseRoleImages(42);
                        clearSpriteCache(42);
                        ensureSheet(29);
                        loadImageGroup(29);
                        ensureSheet(28);
                        loadImageGroup(28);
                        ensureSheet(56);
                        loadImageGroup(56);
                        ensureSheet(0);
                        loadImageGroup(0);
                        break;
                    // Enemy quality, door and drop tables are read here, before the scene is built
                    // at step 28.
                    case 26:
                        enemyQuality = Utils.readShortArray2(openResource("/data/data/enemyQuality.mid"));
                        doorTable = Utils.readByteArray2("/data/data/doorTable.mid");
                        enemyDropProp = Utils.readByteArray3("/data/data/enemyDropProp.mid");
                        break;
                }
                // The strict greater-than gives this phase one more call than its limit of 50.
                // Ending it resets the counter, enters play with no sub-mode, starts the scene
                // music and unlocks input.
                if (counters2[2] > counters2[3]) {
                    counters2[2] = 0;
                    pushInt(gameState, 7);
                    pushByte(flags, 0);
                    dirty = false;
                    playSceneMusic();
                    inputLocked = false;
                }
                break;
            // Title preload phase lasting 20 calls; the save probe at step 6 leaves vars[34] at -1
            // for an empty store.
            case 33:
                counters2[2]++;
                counters2[3] = 20;
                switch (counters2[2]) {
                    case 6: {
                        // Read the first byte of the saved record, or -1 when nothing is saved
                        RecordStoreManager record = new RecordStoreManager(storeName);
                        byte[] data = {-1};
                        if (record.getRecordCount() == 0) {
                            data[0] = -1;
                        } else {
                            data = record.getRecord(1);
                        }
                        vars[34] = (short) data[0];
                        record.closeStore();
                        break;
                    }
                    case 8:
                        // Clears the eight vars from 100 to 107.
                        for (int i = 0; i < 8; i++) {
                            vars[i + 100] = 0;
                        }
                        break;
                    case 10:
                        ensureSheet(29);
                        loadImageGroup(29);
                        // Music 4 is loaded into musics[4] and the volume restored at step 10 (it
                        // plays from the sound prompt on); sequence 55 starts two steps later.
                        musics[4] = MediaPlayerHelper.createPlayer("/data/music/music_4.mid", 1);
                        MediaPlayerHelper.restoreVolume(1);
                        break;
                    case 12:
                        startSequence(55);
                        break;
                }
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    counters2[3] = 50;
                    // timers[10] steps forward and wraps to zero when it reaches getWeaponRange();
                    // with a limit of 5, a value of 4 becomes 0.
                    timers[10]++;
                    timers[10] = timers[10] >= getWeaponRange() ? 0 : timers[10];
                    pushInt(gameState, 42);
                }
                break;
            // Room change phase lasting ten calls: free at step 1, switch room at 5, rebuild at 6,
            // apply per-room extras at 7.
            case 34:
                counters2[3] = 10;
                counters2[2]++;
                switch (counters2[2]) {
                    case 1:
                        // Drops roles 1 to 27, the enemy list, the boss and the shared role
                        // sheets, then runs the collector so the next room loads into freed
                        // memory.
                        for (int k = 1; k <= 27; k++) {
                            releaseRoleImages(k);
                            clearSpriteCache(k);
                        }
                        enemies = null;
                        activeBoss = null;
                        releaseRoleImages(31);
                        clearSpriteCache(31);
                        releaseRoleImages(32);
                        clearSpriteCache(32);
                        releaseRoleImages(37);
                        clearSpriteCache(37);
                        releaseRoleImages(42);
                        clearSpriteCache(42);

                        clearSpriteCache(35);
                        releaseRoleImages(35);
                        clearSpriteCache(39);
                        releaseRoleImages(39);
                        System.gc();
                        // Clear event
                        clearEvent();
                        break;
                    case 5: {
                        effects = null;
                        // The cell is computed with the old roomId before targetRoom replaces it,
                        // so vars[17] and vars[18] hold where the player left. For example,
                        // cameraPos[0] of 700 with an offset of 4 gives 700 / 320 + 4 = 6.
                        vars[17] = (short) ((cameraPos[0] / 320) + roomInfo[roomId * 5 + 1]);
                        vars[18] = (short) ((cameraPos[1] / 320) + roomInfo[roomId * 5 + 2]);
                        roomId = targetRoom;
                        currentMap = roomInfo[roomId * 5];
                        sceneGroup = dropTable[stage];
                        mapModules[mapModule] = null;
                        mapModule = columnOf(sceneGroup);
                        mapModules[mapModule] = Utils.readShortArray2(openResource("/data/data/mapmodule_" + mapModule + ".mid"));
                        roomVisited[stage][roomId] = 1;
                        int i = 0;
                        for (int k = 0; k < roomVisited[stage].length; k++) {
                            if (roomVisited[stage][k] == 1) {
                                i++;
                            }
                        }
                        sceneProgress[stage] = (byte) (i * 100 / roomVisited[stage].length);
                        effects2 = new Actor();
                        effects2.boxes = new int[12][12];
                        hudIcons = new Actor();
                        hudIcons.boxes = new int[50][12];
                        this.vars[4] = 0;
                        loadMap(currentMap);
                        // The player's sprite box table is reallocated at 46 by 12 before
                        // loadLayout fills the new room.
                        player.boxes = new int[46][12];
                        loadLayout();
                        clearEvent();
                        updateViewport(0, viewWidth, viewHeight, 0);
                        // The player is placed at the stored currentLevel pair after the viewport
                        // is set.
                        SpriteData.setPosition(player, pairBuf[0], pairBuf[1]);
                        break;
                    }
                    case 6:
                        cameraPos = computeScroll(player);
                        updateOffsets();
                        // Scene 29 room 2 empties that scene's room entries before the state
                        // reset.
                        if (stage == 29 && roomId == 2) {
                            sceneRooms[stage] = new short[0][][];
                        }
                        resetSceneState();
                        buildSprites();
                        setDirection(0, 0);
                        vars[35] = 0;
                        vars[1] = 0;
                        vars[55] = 0;
                        vars[24] = 0;
                        vars[61] = 0;
                        vars[76] = 0;
                        vars[49] = 0;
                        vars[33] = -1;
                        vars[93] = 0;
                        vars[96] = 0;
                        vars[62] = 5;
                        vars[15] = 0;
                        pageIndex = 0;
                        drops = buildSpriteGroup(roomId, sceneRoomSprites[stage]);
                        if (stage == 3) {
                            bonusItems = buildActors(roomId, actorData);
                        } else {
                            bonusItems = null;
                        }
                        // Re-entering the same scene sets vars[87] to 3. A new scene records
                        // itself in lastSceneId and zeroes vars[87]; vars[88] is zeroed in both
                        // cases.
                        if (lastSceneId == stage) {
                            vars[87] = 3;
                            vars[88] = 0;
                        } else {
                            lastSceneId = stage;
                            vars[87] = 0;
                            vars[88] = 0;
                        }
                        break;
                    case 7:
                        // Shown only when vars[112] is 3 or more. With stats[14] at 9 and
                        // vars[112] above 10, the shown number is vars[112] minus 10, so 12 shows
                        // 2; otherwise it is vars[112] minus 1.
                        if (vars[112] - 1 >= 2) {
                            if (stats[14] == 9 && vars[112] > 10) {
                                drawNumberRow(vars[112] - 10, 120, 264, -2, 1);
                            } else {
                                drawNumberRow(vars[112] - 1, 120, 264, -2, 1);
                            }
                        }
                        if (getLevelScale(vars[112]) > 100) {
                            // The indicator scales vars[112] by stats[4] percent before
                            // getLevelScale; for example 8 with a modifier of 25 gives 8 * 125 /
                            // 100 = 10.
                            drawLevelIndicator(getLevelScale(vars[112] * (100 + stats[4]) / 100), 130, 224, -2, 1);
                        }
                        // Specific scene, room and stage combinations overwrite the stat at the
                        // player's stance index with a fixed value; any other combination leaves
                        // it as it is.
                        if (stage == 0 && roomId == 4 && player.weaponRank == 1) {
                            stanceValues[player.stance] = 149;
                        } else if (stage == 0 && roomId == 7 && player.weaponRank == 2) {
                            stanceValues[player.stance] = 299;
                        } else if (stage == 0 && roomId == 9 && player.weaponRank == 3) {
                            stanceValues[player.stance] = 590;
                        } else if (stage == 1 && roomId == 8 && player.weaponRank == 1) {
                            stanceValues[player.stance] = 89;
                        } else if (stage == 2 && roomId == 3 && player.weaponRank == 2) {
                            stanceValues[player.stance] = 179;
                        } else if (stage == 2 && roomId == 7 && player.weaponRank == 3) {
                            stanceValues[player.stance] = 359;
                        }

                        onEvent(1);
                        // Scene 2 room 9 drops images 24 to 30; every other room reloads image
                        // group 0.
                        if (stage == 2 && roomId == 9) {
                            for (int k = 24; k <= 30; k++) {
                                images[k] = null;
                            }
                        } else {
                            loadImageGroup(0);
                        }
                        System.gc();
                        break;
                }
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;

                    // Recomputed for the new room after the rebuild, replacing the values taken at
                    // step 5 before returning to play.
                    vars[17] = (short) ((cameraPos[0] / 320) + roomInfo[roomId * 5 + 1]);
                    vars[18] = (short) ((cameraPos[1] / 320) + roomInfo[roomId * 5 + 2]);
                    dirty = false;
                    pushInt(gameState, 7);
                }
                break;
            case 35:
                // Two-call phase: loadRoom runs on the first call and the hand-back to play on the
                // second.
                counters2[3] = 2;
                counters2[2]++;
                switch (counters2[2]) {
                    case 1:
                        loadRoom();
                        break;
                }
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    playSceneMusic();
                    dirty = false;
                    pushInt(gameState, 7);
                    pushByte(flags, 0);
                    ensureSheet(39);
                    loadImageGroup(39);
                    updateCursorPosition();
                    // Draws effect part 9 from sheet 39 at the cursor position in vars[13] and
                    // vars[14] once the room is loaded.
                    drawPart(effects2, 9, 0, vars[13], vars[14], 1, 39, 1, 1, -1, 2, 1);
                }
                break;
            case 36:
                counters2[3] = 10;
                switch (++counters2[2]) {
                    case 2:
                        System.gc();
                        break;
                    case 8:
                        playSceneMusic();
                        break;
                }
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;

                    counters[0] = 0;
                    // At the end of the ten calls, a boss with levelIndex 54 leads to
                    // setupLevel(9), and this inner break leaves the phase. Any other boss is
                    // dropped and play resumes.
                    if (activeBoss.levelIndex == 54) {
                        inputLocked = false;
                        setupLevel(9);
                        break;
                    } else {
                        activeBoss = null;
                        pushInt(gameState, 7);
                        pushByte(flags, 0);
                        dirty = false;
                        inputLocked = false;
                    }
                }
                break;
            case 37:
                counters2[3] = 10;
                switch (++counters2[2]) {
                    case 2:
                        ensureSheet(28);
                        loadImageGroup(28);
                        ensureSheet(33);
                        loadImageGroup(33);
                        break;
                    case 8:
                        startSequence(vars[16]);
                        break;

                }
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;

                    pushInt(gameState, 28);
                    pushByte(flags, 0);
                    dirty = false;
                    inputLocked = true;
                    // After the sequence from vars[16] starts, the game enters phase 28 with input
                    // locked. Sequences 51 and 53 also begin a fade there.
                    switch (vars[16]) {
                        case 51:
                        case 53:
                            startFade(1, 16, 0);
                            break;
                    }
                }
                break;
            case 38:
                counters2[3] = 10;
                counters2[2]++;
                switch (counters2[2]) {
                    case 2:
                        // Frees the boss and role 55 first; step 4 then frees the play sheets and
                        // loads sheets 35, 39 and 29 for the target drawn at step 8.
                        activeBoss = null;
                        releaseRoleImages(55);
                        clearSpriteCache(55);
                        break;
                    case 4:
                        target = new Actor();
                        target.boxes = new int[4][12];
                        clearSpriteCache(28);
                        releaseRoleImages(28);
                        clearSpriteCache(0);
                        releaseRoleImages(0);
                        clearSpriteCache(33);
                        releaseRoleImages(33);
                        clearSpriteCache(37);
                        releaseRoleImages(37);
                        enemies = null;
                        for (int k = 1; k <= 27; k++) {
                            releaseRoleImages(k);
                            clearSpriteCache(k);
                        }
                        ensureSheet(35);
                        loadImageGroup(35);
                        ensureSheet(39);
                        loadImageGroup(39);
                        ensureSheet(29);
                        loadImageGroup(29);
                        System.gc();
                        break;
                    case 8:
                        updateCursorPosition();
                        drawPart(target, 0, 0, vars[13], vars[14], 1, 35, 1, 1, -1, 2, 1);
                        drawPart(target, 1, 1, vars[13], vars[14], 1, 35, 1, 0, -1, 2, 0);
                        renderer.updateScrollWidths();
                        // Only when vars[34] is positive does the timer for the current cursor and
                        // key state get its first field set to 1.
                        if (vars[34] > 0) {
                            animTimers[cursor2][keyStates[cursor2]][0] = 1;
                        }
                        vars[73] = 0;
                        playMusic(4, -1);
                        break;
                }
                // Moves to phase 4 with flags 1 once ten calls have passed; counters2[2] is left
                // as it stands here.
                if (counters2[2] >= counters2[3]) {
                    pushInt(gameState, 4);
                    pushByte(flags, 1);
                }
                break;
            // First logo lasts 20 calls on counters2[0] and counters2[1], separate from the step
            // counter.
            case 40:
                counters2[0]++;
                counters2[1] = 20;
                if (counters2[0] >= counters2[1]) {
                    counters2[0] = 0;
                    for (int i = 0; i<logoImages.length; i++) {
                        logoImages[i] = null;
                    }
                    pushInt(gameState, 41);
                }
                break;
            case 41:
                counters2[0]++;
                counters2[1] = 12;
                if (counters2[0] >= counters2[1]) {
                    counters2[0] = 0;
                    for (int i = 0; i<logoImages.length; i++) {
                        logoImages[i] = null;
                    }
                    // Prepares the step counter for phase 33 and seeds timers[10] from
                    // randomIndex(6) before the title preload begins.
                    counters2[2] = 0;
                    counters2[3] = 50;

                    loadImageGroup(36);
                    timers[10] = (short) randomIndex(6);
                    gameState[0] = 33;
                }
                break;
            // Boss intro phase lasting 50 calls, loading sheet 53 at step 20, before the boss is
            // built.
            case 45:
                counters2[2]++;
                counters2[3] = 50;
                switch (counters2[2]) {
                    case 2:
                        loadImageGroup(36);
                        break;
                    case 6:
                        freeExtraImages();
                        break;
                    case 20:
                        ensureSheet(53);
                        loadImageGroup(53);
                        break;
                }
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    counters2[3] = 20;
                    activeBoss = new Actor();
                    // The levelIndex is fixed at 53 just above, so the switch always takes the
                    // two-part draw from sheet 53.
                    activeBoss.levelIndex = 53;
                    activeBoss.boxes = new int[10][12];
                    updateCursorPosition();
                    switch (activeBoss.levelIndex) {
                        case 50:
                        case 52:
                        case 53:
                        case 54:
                            drawPart(activeBoss, 0, 0, vars[13], vars[14], 1, 53, 1, 1, -1, 2, 0);
                            drawPart(activeBoss, 1, 1, vars[13], vars[14], 1, 53, 1, 1, -1, 2, 0);
                            break;
                        case 51:
                        case 55:
                            drawPart(activeBoss, 0, 0, vars[13], vars[14], 1, 53, 1, 1, -1, 2, 0);
                            break;
                    }
                    vars[10] = 0;
                    vars[11] = 35;
                    vars[99] = 0;
                    // Ends in the boss phase 28 with input locked and a fade started, as phase 37
                    // does for sequences 51 and 53.
                    unlockTile(234);
                    pushInt(gameState, 28);
                    pushByte(flags, 0);
                    inputLocked = true;
                    startFade(1, 16, 0);
                }
                break;
            case 46:
                counters2[2]++;
                counters2[3] = 20;
                // Effect buffers are purged at steps 6 and 20; role images are freed only at step
                // 20, the last step.
                switch (counters2[2]) {
                    case 6:
                        purgeFxBuffers();
                        break;
                    case 20:
                        purgeFxBuffers();
                        freeRoleImages();
                        break;
                }
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    counters2[3] = 20;
                    pushInt(gameState, 4);
                    pushByte(flags, 5);
                    dirty = false;
                    inputLocked = false;
                    counters[0] = 0;
                }
                break;
        }
        // These countdowns tick after every phase: vars[68] only while vars[47] is 1, and vars[74]
        // down to zero.
        if (vars[47] == 1 && vars[68] > 0) {
            vars[68]--;
        }
        if (vars[74] > 0) {
            vars[74]--;
        }
        // The renderer gets counters2 after every call, so it sees the step and logo counters
        // exactly as this call left them.
        renderer.setEffectTimers(counters2);
    }

}
