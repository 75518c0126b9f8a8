/*
 * Runs one frame of world logic for the player and every level object list: player hit-boxes
 * against level targets, pickups and proximity triggers, input turned into actions, movement and
 * collision, then enemies, trigger sprites, selectable actors and scrolling cells. Most results
 * are written into the shared vars, progress and flag arrays inherited from BaseCanvas. Short
 * latches there make each trigger fire once per approach and re-arm when the player leaves. A
 * small state machine in vars[58] drives a fade-out and fade-in that ends in a choice of phase.
 */
package unnamed;

public final class MathUtil extends BaseCanvas {


    /**
     * Only slot 5 is read here, as the gate that lets each stage of the fade sequence advance.
     */


    /**
     * Set only at the end of the fade sequence, to 0, 1 or 2, from the map row, the count in
     * itemCounts[21] and battleStats.
     */










    /**
     * Only slot 0 is read here, to place a player who has fallen to y <= 0 at 120 units to the
     * right of it.
     */



    /**
     * Passed with 7 to pushInt when the fade sequence finishes.
     */



    /**
     * Vertical offset added to player.y for every effect anchor drawn at the player's position in
     * this method.
     */

    /**
     * Index into enemies of the enemy whose active2 flag gates map advance: 0, or the last slot on
     * map rows 8 and 9.
     */


    /**
     * Bounds buffer for trigger sprites; this and enemyBoxBuf, misses, choices and gridFlags are
     * never allocated here and must be assigned before updateEntities runs.
     */




    /**
     * Holds the value vars[132] had before its last increment from a state-2 hit.
     */

    /**
     * Slot 0 and slot 1 mark that the effect for bonus item 0 or 1 is showing, so it is cleared
     * once when the player leaves.
     */

    /**
     * Row 0 is read here: the check battleStats[0][3] >= battleStats[0][2] gates both target
     * reanimation and phase 2. It starts null, so it must be filled before this method runs.
     */


    /**
     * Called once per frame; the order is fixed, because later sections read the player position
     * and flags set by earlier ones, and the end of the method clears the one-frame inputs.
     */
    private void updateEntities() {
        // A player at or above the top edge (y <= 0) is put back on the ground line, 120 units
        // right of the camera.
        if (this.player.y <= 0) {
            this.player.y = groundY;
            this.player.x = cameraPos[0] + 120;
        }

        // vars[114] > 0 freezes the player's sprite update and the whole physics block further
        // down.
        if (vars[114] <= 0) {
            updateSprite((Actor) this.player);
        }

        // Player attack boxes against the level's actors
        SpriteData[] targets = this.actors2;
        if (targets != null) {
            for (int i = 0; i < targets.length; ++i) {
                if (targets[i] != null) {
                    // A target with health 1 is removed from the list, and the break ends the
                    // target scan for this frame.
                    if (targets[i].health == 1) {
                        targets[i] = null;
                        break;
                    }

                    if (targets[i].health == 0) {
                        updateSprite((Actor) targets[i]);
                    }

                    // Fills player.hitCells with indices into the role's hitBoxes table; an entry
                    // of 1000 marks an unused slot and is skipped.
                    findMatches(player.position[0], SpriteData.roleCache[player.levelIndex].hitBoxes, player.hitCells);
                    if (player.hitCells != null) {
                        for (int j = 0; j < player.hitCells.length; ++j) {
                            if (player.hitCells[j] != 1000) {
                                // A hitBoxes row holds x offset, y offset, width and height in
                                // columns 1 to 4.
                                boxA[2] = SpriteData.roleCache[player.levelIndex].hitBoxes[player.hitCells[j]][3];
                                boxA[3] = SpriteData.roleCache[player.levelIndex].hitBoxes[player.hitCells[j]][4];
                                // The box is mirrored when not facing 1. With x 100, offset 10 and
                                // width 20: facing 1 starts it at 110 (110..130); otherwise at 100
                                // - 30 = 70 (70..90), the mirror image about x.
                                boxA[0] = player.x + (player.facing == 1 ? (int) SpriteData.roleCache[player.levelIndex].hitBoxes[player.hitCells[j]][1] : -(SpriteData.roleCache[player.levelIndex].hitBoxes[player.hitCells[j]][1] + SpriteData.roleCache[player.levelIndex].hitBoxes[player.hitCells[j]][3]));
                                boxA[1] = player.y - SpriteData.roleCache[player.levelIndex].hitBoxes[player.hitCells[j]][2];
                                loadActorBox(targets[i], boxB);
                                // Every contact test in this method uses rectRelation(...) < 3000
                                // with mode 4, so changing the threshold changes them all alike.
                                if (rectRelation(boxA[0], boxA[1], boxA[2], boxA[3], boxB[0], boxB[1], boxB[2], boxB[3], 4) < 3000) {
                                    // boxA is replaced with a fresh zeroed array after each
                                    // contact, so the next hit-box entry rebuilds all four values.
                                    boxA = new int[4];
                                    if (targets[i].hitFlags[0] != 0 && targets[i].hitFlags[0] != 1) {
                                        if (targets[i].hitFlags[0] == 2) {
                                            // Each qualifying hit adds one to vars[132] until it
                                            // reaches 4.
                                            if (fromX != vars[132] && vars[132] != 4) {
                                                fromX = vars[132];
                                                vars[132]++;
                                            }

                                            // vars[130] latches the stage reaction, so it runs
                                            // once per contact; it is re-armed where a hit-box
                                            // misses a state-2 target.
                                            if (vars[130] == 0) {
                                                vars[130] = 1;
                                                if (vars[132] == 1) {
                                                    vars[43] = 0;
                                                    unlockTile(257);
                                                } else if (vars[132] == 2) {
                                                    vars[43] = 0;
                                                    unlockTile(258);
                                                } else if (vars[132] == 3) {
                                                    vars[43] = 0;
                                                    unlockTile(259);
                                                } else if (vars[132] == 4) {
                                                    beginStage(6);
                                                }

                                                // After counts 1 to 3, every state-2 actor gets
                                                // animation 1 once battleStats[0][3] has reached
                                                // battleStats[0][2].
                                                if ((vars[132] == 1 || vars[132] == 2 || vars[132] == 3) && actors2 != null && actors2.length > 0) {
                                                    for (int k = 0; k < actors2.length; ++k) {
                                                        if (actors2[k] != null && battleStats[0][3] >= battleStats[0][2] && actors2[k].hitFlags[0] == 2) {
                                                            setAnimation((Actor) actors2[k], 1, 0);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Targets in state 0 or 1 are recorded as visited for the
                                        // current map cell, by their index in the list.
                                        visited[stage][roomId][i] = 1;
                                        if (targets[i].animIndex == 0) {
                                            // The effects list is replaced by an empty array of 9
                                            // or 20 slots, depending on the target's animation
                                            // index; anything still in it is dropped.
                                            effects = new SpriteData[9];
                                            setAnimation((Actor) targets[i], 3, 1);
                                        } else if (targets[i].animIndex == 1 && targets[i].hitFlags[0] == 1) {
                                            effects = new SpriteData[20];
                                            setAnimation((Actor) targets[i], 4, 1);
                                        }

                                        combo = 0;
                                    }
                                } else if (targets[i].hitFlags[0] == 2) {
                                    vars[130] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Steps the effects, drops and bonus items lists in modes 0, 2 and 1 before the player is
        // tested against each of them.
        updateSprites(this.effects, 0);
        updateSprites(this.drops, 2);
        updateSprites(this.bonusItems, 1);
        SpriteData[] items = this.bonusItems;
        // actorData is indexed by the bonus item's slot: [i][0][0] must equal the current map
        // column and [i][1][3] must be 0 for the item to trigger.
        byte[][][] tiles = this.actorData;
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null) {
                    int distance;
                    if ((distance = checkActorContact(player, items[i], 2, 0, false)) < 3000) {
                        // Only slots 0 and 1 have behaviour. Slot 0 sets vars[84] and copies
                        // actorData[0][1][2] into vars[85]; slot 1 sets vars[131] to 2 and starts a
                        // battle. vars[84] and vars[129] are the one-shot latches.
                        if (i == 0) {
                            if (vars[84] == 0 && tiles[i][0][0] == roomId && tiles[i][1][3] == 0) {
                                vars[84] = 1;
                                vars[85] = (short) tiles[i][1][2];
                                gridFlags[0] = 1;
                                drawPart(player, 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 0, 0);
                            }
                        } else if (i == 1 && vars[129] == 0 && tiles[i][0][0] == roomId && tiles[i][1][3] == 0) {
                            vars[131] = 2;
                            vars[129] = 1;
                            resetCursor();
                            initBattle();
                            renderer.updateScrollWidths();
                            gridFlags[1] = 1;
                            drawPart(player, 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 0, 0);
                        }

                        // While either effect is showing, its slot follows the player each frame,
                        // at the same camera-height offset it was drawn with.
                        if (gridFlags[0] == 1 || gridFlags[1] == 1) {
                            player.boxes[0][5] = player.x;
                            player.boxes[0][6] = player.y + cameraHeight;
                        }
                    } else if (i == 0) {
                        vars[84] = 0;
                        if (gridFlags[0] == 1) {
                            clearFrame(player.boxes[0]);
                            gridFlags[0] = 0;
                        }
                    } else if (i == 1) {
                        vars[129] = 0;
                        if (gridFlags[1] == 1) {
                            clearFrame(player.boxes[0]);
                            gridFlags[1] = 0;
                        }
                    }
                } else if (i == 0) {
                    vars[84] = 0;
                    if (gridFlags[0] == 1) {
                        clearFrame(player.boxes[0]);
                        gridFlags[0] = 0;
                    }
                }
            }
        }

        SpriteData[] collectibles = this.effects;
        if (collectibles != null) {
            for (int i = 0; i < collectibles.length; ++i) {
                if (collectibles[i] != null) {
                    int distance;
                    if ((distance = checkActorContact(player, collectibles[i], 2, 0, false)) < 3000) {
                        // Item counts stop at 999; a full count leaves the collectible in place
                        // and shows a symbol above the player's box instead.
                        if (itemCounts[collectibles[i].tileRow] < 999) {
                            addItem(collectibles[i].tileRow);
                            player.statusTimers[5] = stepWithinRange(player.statusTimers[5], 1, 1, 3);
                            drawPart(player, player.statusTimers[5], 59, collectibles[i].x, collectibles[i].y, player.facing, 28, 1, 1, -1, 0, 1);
                            collectibles[i] = null;
                        } else if (!collectibles[i].keyStates[17]) {
                            collectibles[i].keyStates[17] = true;
                            loadActorBox(player, bounds2);
                            drawSymbol(player, 24, bounds2[0] + (bounds2[2] >> 1), bounds2[1] + 10);
                        }
                    } else if (collectibles[i].keyStates[17]) {
                        collectibles[i].keyStates[17] = false;
                    }
                }
            }
        }

        SpriteData[] pickups = this.drops;
        if (pickups != null) {
            for (int i = 0; i < pickups.length; ++i) {
                if (pickups[i] != null) {
                    int distance;
                    if ((distance = checkActorContact(player, pickups[i], 2, 0, false)) < 3000) {
                        if (!pickups[i].keyStates[17]) {
                            pickups[i].keyStates[17] = true;
                            int[] rewardTiles;
                            // tileRow must lie in 73..89, and the table gives tileRow - 72. For
                            // example, tileRow 86 gives 14, which also steps progress[10] and
                            // wraps it to 0 once it reaches getWeaponRange().
                            if ((rewardTiles = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17})[pickups[i].tileRow - 73] == 14) {
                                timers[10]++;
                                timers[10] = timers[10] >= getWeaponRange() ? 0 : timers[10];
                            }

                            unlockTile(rewardTiles[pickups[i].tileRow - 73]);
                            // A drop is consumed on its first contact, so its tile is unlocked
                            // once.
                            pickups[i] = null;
                        }
                    } else if (pickups[i].keyStates[17]) {
                        pickups[i].keyStates[17] = false;
                    }
                }
            }
        }

        // moveSpeed bits 4 and 8 are the horizontal direction; masking with 12 reads them and
        // masking with 3 clears them while keeping the low two bits.
        if (this.player.keyStates[5]) {
            switch (player.layerIndex[0]) {
                case 1:
                case 2:
                    // With no direction held, layer states 1 and 2 push action 3.
                    if ((player.moveSpeed & 12) == 0) {
                        updateMap(player, 3, 0);
                        player.hit = true;
                        break;
                    }

                    // Layer state 2 pushes action 1 when the held direction is opposite to the one
                    // the current facing maps to, otherwise action 2. Direction bit 4 then sets
                    // facing 2, and bit 8 sets facing 1.
                    if (player.layerIndex[0] != 1) {
                        if (player.facing == 2 && (player.moveSpeed & 12) == 8 || player.facing == 1 && (player.moveSpeed & 12) == 4) {
                            updateMap(player, 1, 0);
                            player.hit = true;
                        } else {
                            updateMap(player, 2, 0);
                        }

                        if ((player.moveSpeed & 12) == 4) {
                            player.facing = 2;
                            break;
                        }

                        if ((player.moveSpeed & 12) == 8) {
                            player.facing = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Without keyStates[5], bit 2 of moveSpeed is set and the listed layer states push
            // action 9; all of them except state 9 also play the sound chosen by vars[90].
            player.moveSpeed |= 2;
            switch (player.layerIndex[0]) {
                case 0:
                case 2:
                case 7:
                case 12:
                case 13:
                    updateMap(player, 9, 0);
                    player.hit = true;
                    player.startMotion(motionData, vars[90], 1, 0);
                    break;
                case 9:
                    updateMap(player, 9, 0);
                    player.hit = true;
                    break;
                default:
                    break;
            }
        }

        // Horizontal input is handled only when keyStates[9] is clear and exactly one direction
        // bit is set.
        if (!player.keyStates[9] && ((player.moveSpeed & 12) == 4 || (player.moveSpeed & 12) == 8)) {
            // Layer states 14 to 21 (but not 12), with keyStates[5] held against the current
            // facing, push action 12 and zero vars[0].
            if (player.keyStates[5] && player.layerIndex[0] != 12 && ((player.moveSpeed & 12) == 4 && player.facing == 1 || (player.moveSpeed & 12) == 8 && player.facing == 2) && (player.layerIndex[0] == 14 || player.layerIndex[0] == 15 || player.layerIndex[0] == 16 || player.layerIndex[0] == 17 || player.layerIndex[0] == 18 || player.layerIndex[0] == 19 || player.layerIndex[0] == 20 || player.layerIndex[0] == 21)) {
                updateMap(player, 12, 0);
                player.hit = true;
                vars[0] = 0;
            } else if (player.layerIndex[0] == 0 || player.layerIndex[0] == 2 || player.layerIndex[0] == 3 || player.layerIndex[0] == 7 || player.layerIndex[0] == 13 || player.layerIndex[0] == 8 || player.layerIndex[0] == 9 || player.layerIndex[0] == 10 || (player.layerIndex[0] == 15 || player.layerIndex[0] == 17 || player.layerIndex[0] == 19 || player.layerIndex[0] == 21) && player.keyStates[5] && (player.moveSpeed & 12) != 0) {
                switch (player.layerIndex[0]) {
                    case 0:
                    case 2:
                    case 3:
                    case 7:
                    case 13:
                    case 15:
                    case 17:
                    case 19:
                    case 21:
                        // Same turn test as above. Going on in the same direction pushes action 2
                        // and switches state 0 to 1, restarting its frame counter only when the
                        // state really changes.
                        if (player.facing == 2 && (player.moveSpeed & 12) == 8 || player.facing == 1 && (player.moveSpeed & 12) == 4) {
                            updateMap(player, 1, 0);
                            player.hit = true;
                            break;
                        }

                        updateMap(player, 2, 0);
                        if (player.hitFlags[0] != 1) {
                            player.hitFlags[0] = 1;
                            player.cooldown = 0;
                        }
                        break;
                    default:
                        break;
                }

                if ((player.moveSpeed & 12) == 4) {
                    player.facing = 2;
                } else if ((player.moveSpeed & 12) == 8) {
                    player.facing = 1;
                }
            }
        }

        if (player.keyStates[14]) {
            // keyStates[14] copies jumpSpeed's direction bits into moveSpeed and sets facing from
            // them, keeping moveSpeed's low two bits.
            if ((player.jumpSpeed & 12) == 4) {
                player.moveSpeed &= 3;
                player.moveSpeed |= 4;
                player.facing = 2;
            } else if ((player.jumpSpeed & 12) == 8) {
                player.moveSpeed &= 3;
                player.moveSpeed |= 8;
                player.facing = 1;
            }
        }

        if (player.keyStates[16]) {
            // Layer state 13 moves the player up 2 units; the other listed states push action 13
            // with animation 7 and clear keyStates[19].
            if (player.layerIndex[0] == 13) {
                PlayerState.setPosition(player, player.x, player.y - 2);
            } else if (player.layerIndex[0] == 0 || player.layerIndex[0] == 3 || player.layerIndex[0] == 10 || player.layerIndex[0] == 15 || player.layerIndex[0] == 14 || player.layerIndex[0] == 17 || player.layerIndex[0] == 16 || player.layerIndex[0] == 18 || player.layerIndex[0] == 19 || player.layerIndex[0] == 20 || player.layerIndex[0] == 21) {
                player.keyStates[19] = false;
                updateMap(player, 13, 0);
                setAnimation((Actor) player, 7, 1);
                player.hit = true;
            }
        }

        if (vars[114] <= 0) {
            updateVertical(this.player);
            // vars[93] selects a region rule. Mode 0 only runs the range check. Modes 1 to 4 react
            // only when updateScroll with the vars[94] and vars[95] limits returns false.
            if (vars[93] == 0) {
                updateScroll(this.player, 0, 0);
            } else if (!updateScroll(this.player, vars[94], vars[95])) {
                switch (vars[93]) {
                    case 1:
                        setTransition(true, this.player.x, 0, 2, 0);
                        break;
                    case 2:
                        setTransition(false, 0, 0, 0, 0);
                        // pressedKey picks which of four tiles mode 2 unlocks; other values unlock
                        // nothing.
                        if (pressedKey == 33) {
                            unlockTile(243);
                        } else if (pressedKey == 62) {
                            unlockTile(244);
                        } else if (pressedKey == 72) {
                            unlockTile(245);
                        } else if (pressedKey == 124) {
                            unlockTile(246);
                        }
                        break;
                    case 3:
                        setTransition(true, this.player.x, 0, 4, 0);
                        break;
                    case 4:
                        setTransition(false, 0, 0, 0, 0);
                        unlockTile(238);
                        break;
                    default:
                        break;
                }
            }

            stepScript(this.player, this.player);
            SpriteData hero = this.player;
            // Frame data may carry a horizontal step for the current animation frame
            if ((SpriteData.roleCache[hero.levelIndex].dimensions[hero.hitFlags[0]][hero.cooldown][2] != 0 || hero.hitFlags[0] == 17 || hero.hitFlags[0] == 19 || hero.hitFlags[0] == 23 || hero.hitFlags[0] == 27 || hero.hitFlags[0] == 33) && hero.cooldown >= 0) {
                hero.moveSpeed &= 3;
                // A positive step moves the way the hero faces (bit 8 when facing 1, bit 4
                // otherwise); a negative one moves the other way.
                if (SpriteData.roleCache[hero.levelIndex].dimensions[hero.hitFlags[0]][hero.cooldown][2] > 0) {
                    hero.moveSpeed |= hero.facing == 1 ? 8 : 4;
                } else if (SpriteData.roleCache[hero.levelIndex].dimensions[hero.hitFlags[0]][hero.cooldown][2] < 0) {
                    hero.moveSpeed |= hero.facing == 1 ? 4 : 8;
                }

                hero.sizes[0] = Math.abs(SpriteData.roleCache[hero.levelIndex].dimensions[hero.hitFlags[0]][hero.cooldown][2]);
                // The step is scaled by stats[11] with integer division. A step of -6 with
                // a bonus of 50 gives 6 * 150 / 100 = 9; a step of 5 with a bonus of 10 gives 5.
                hero.sizes[0] = hero.sizes[0] * (100 + stats[11]) / 100;
            }

            // Horizontal movement, projectiles and then effect activation run after the direction
            // bits are set, because they read them.
            updateHorizontal(this.player);
            updateProjectiles(this.player);
            activateEffects(this.player);
        }

        // keyStates[1] skips collisions and the frame update; the same flag starts the fade
        // sequence further down.
        if (!this.player.keyStates[1]) {
            if (vars[114] <= 0) {
                checkCollisions(this.player);
            }

            updatePlayerFrame();
        }

        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i] != null) {
                    updateActor(enemies[i]);
                }
            }
        }

        if (activeSprites != null) {
            for (int i = 0; i < activeSprites.length; ++i) {
                // Only entries flagged dead whose role is loaded in roleCache are processed as
                // proximity triggers. Role 31, 32 and 42 each use their own pair of vars as latch
                // and display flags.
                if (activeSprites[i] != null && activeSprites[i].dead && SpriteData.roleCache[activeSprites[i].levelIndex] != null) {
                    if (activeSprites[i].health == 0) {
                        updateSprite(activeSprites[i]);
                    }

                    loadActorBox(activeSprites[i], bonuses);
                    loadActorBox(player, bounds2);
                    if (activeSprites[i].levelIndex == 31) {
                        // Role 31 sets vars[35] and vars[86] once on entry. Leaving range clears
                        // both and redraws with animation 0 every frame the player stays away.
                        if (rectRelation(bonuses[0], bonuses[1], bonuses[2], bonuses[3], bounds2[0], bounds2[1], bounds2[2], bounds2[3], 4) < 3000) {
                            if (vars[86] == 0) {
                                vars[35] = 1;
                                vars[86] = 1;
                                setAnimation(activeSprites[i], 1, 0);
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                            }
                        } else {
                            vars[35] = 0;
                            vars[86] = 0;
                            setAnimation(activeSprites[i], 0, 0);
                            drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 0, -1, 1, 0);
                        }
                    } else if (activeSprites[i].levelIndex == 32) {
                        if (rectRelation(bonuses[0], bonuses[1], bonuses[2], bonuses[3], bounds2[0], bounds2[1], bounds2[2], bounds2[3], 4) < 3000) {
                            // A pending progress[23] is consumed first and unlocks a tile.
                            // Otherwise the animation shows 2 if any unlock flag is set, else 1.
                            if (timers[23] == 1) {
                                timers[23] = 0;
                                vars[36] = 1;
                                vars[37] = 1;
                                setAnimation(activeSprites[i], 2, 0);
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                                unlockTile(40);
                            } else if (vars[36] == 0) {
                                vars[36] = 1;
                                vars[37] = 1;
                                if (GameMenuCanvas.hasAnyUnlocked(unlockFlags)) {
                                    setAnimation(activeSprites[i], 2, 0);
                                } else {
                                    setAnimation(activeSprites[i], 1, 0);
                                }

                                drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                            }
                        } else {
                            vars[36] = 0;
                            vars[37] = 0;
                            if (GameMenuCanvas.hasAnyUnlocked(unlockFlags)) {
                                setAnimation(activeSprites[i], 2, 0);
                            } else {
                                setAnimation(activeSprites[i], 0, 0);
                            }

                            drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 0, -1, 1, 0);
                        }
                    } else if (activeSprites[i].levelIndex == 42) {
                        if (rectRelation(bonuses[0], bonuses[1], bonuses[2], bonuses[3], bounds2[0], bounds2[1], bounds2[2], bounds2[3], 4) < 3000) {
                            // Only the first unmet reward in this chain is granted per contact,
                            // each once, as its progress slot is set. Granting one also clears the
                            // player's direction bits, so the player stops on that frame.
                            if (timers[19] == 0) {
                                timers[19] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                                unlockTile(231);
                                player.moveSpeed &= 3;
                            } else if (timers[24] == 0 && unlockTable[4][2] == 1) {
                                timers[24] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                                unlockTile(37);
                                player.moveSpeed &= 3;
                            } else if (timers[25] == 0 && unlockTable[8][2] == 1 && unlockTable[9][2] == 1) {
                                timers[25] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                                unlockTile(38);
                                player.moveSpeed &= 3;
                            } else if (timers[29] == 0 && unlockTable[14][2] == 1) {
                                timers[29] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                                unlockTile(42);
                                player.moveSpeed &= 3;
                            } else if (timers[30] == 0 && unlockTable[17][2] == 1) {
                                timers[30] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                                unlockTile(44);
                                player.moveSpeed &= 3;
                            } else if (timers[34] == 0 && unlockTable[6][2] == 1) {
                                timers[34] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                                unlockTile(252);
                                player.moveSpeed &= 3;
                            } else if (timers[35] == 0 && unlockTable[12][2] == 1) {
                                timers[35] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                                unlockTile(253);
                                player.moveSpeed &= 3;
                            } else if (vars[27] == 0) {
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                            }
                        } else {
                            vars[27] = 0;
                            vars[28] = 0;
                            drawPart(activeSprites[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 0, -1, 1, 0);
                        }
                    }
                }
            }
        }

        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                // The actor pass runs only when role 37 is loaded; health-0 actors update their
                // sprites before any contact test.
                if (actors[i] != null && SpriteData.roleCache[37] != null && actors[i].health == 0) {
                    updateSprite(actors[i]);
                }
            }

            for (int i = 0; i < actors.length; ++i) {
                if (actors[i] != null && SpriteData.roleCache[37] != null) {
                    loadActorBox(actors[i], enemyBoxBuf);
                    loadActorBox(player, misses);
                    // vars[49] holds one selection at a time. Contact records the actor's id in
                    // vars[33] and lastSelected[0] and its index in vars[48], then the break ends
                    // the scan.
                    if (vars[49] == 0) {
                        if (rectRelation(enemyBoxBuf[0], enemyBoxBuf[1], enemyBoxBuf[2], enemyBoxBuf[3], misses[0], misses[1], misses[2], misses[3], 4) < 3000) {
                            // On map row 2, contact with an actor in state 1 unlocks tile 36
                            // instead of selecting it, and the scan goes on.
                            if (stage != 2 || actors[i].hitFlags[0] != 1) {
                                vars[33] = (short) actors[i].state;
                                vars[87] = 3;
                                vars[88] = 0;
                                lastSelected[0] = actors[i].state;
                                vars[49] = 1;
                                vars[48] = (short) i;
                                drawPart(actors[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 1, -1, 1, 0);
                                if (actors[i].hitFlags[0] == 3) {
                                    // A state-3 actor switches to animation 4 or 5 from the
                                    // player's facing; release switches states 4 and 5 back to 3.
                                    if (player.facing == 1) {
                                        setAnimation(actors[i], 4, 0);
                                    } else {
                                        setAnimation(actors[i], 5, 0);
                                    }
                                }
                                break;
                            }

                            unlockTile(36);
                        }
                    } else if (lastSelected[0] == actors[i].state && rectRelation(enemyBoxBuf[0], enemyBoxBuf[1], enemyBoxBuf[2], enemyBoxBuf[3], misses[0], misses[1], misses[2], misses[3], 4) >= 3000) {
                        vars[33] = -1;
                        vars[49] = 0;
                        drawPart(actors[i], 0, 0, player.x, player.y + cameraHeight, 1, 34, 1, 0, -1, 1, 0);
                        if (actors[i].hitFlags[0] == 4 || actors[i].hitFlags[0] == 5) {
                            setAnimation(actors[i], 3, 0);
                        }
                    }
                }
            }
        }

        if (cellsC != null && cellsC.length > 0) {
            // Scroll modes 0 and 3 pass both sizes with 10, 10; modes 1 and 2 pass sizes[1] with
            // 120, 35 and differ only in the last argument. Other modes leave the cells unmoved.
            if (scrollMode == 0) {
                for (int i = 0; i < cellsC.length; ++i) {
                    moveActor(cellsC[i], cellsC[i].sizes[0], cellsC[i].sizes[1], 10, 10, 0);
                }
            } else if (scrollMode == 1) {
                for (int i = 0; i < cellsC.length; ++i) {
                    moveActor(cellsC[i], cellsC[i].sizes[1], 0, 120, 35, 1);
                }
            } else if (scrollMode == 2) {
                for (int i = 0; i < cellsC.length; ++i) {
                    moveActor(cellsC[i], cellsC[i].sizes[1], 0, 120, 35, 0);
                }
            } else if (scrollMode == 3) {
                for (int i = 0; i < cellsC.length; ++i) {
                    moveActor(cellsC[i], cellsC[i].sizes[0], cellsC[i].sizes[1], 10, 10, 0);
                }
            }
        }

        // A non-negative vars[22] means enemies may hold back map advance.
        if (vars[22] >= 0 && enemies != null && enemies.length > 0) {
            if (stage != 8 && stage != 9) {
                activeIndex = 0;
            } else {
                activeIndex = enemies.length - 1;
            }
        }

        // Advance happens when no enemy gate applies or the gating enemy is inactive. With a
        // negative vars[22] it also needs vars[4] == 0; otherwise vars[62] counts down frames
        // first.
        if (vars[22] < 0 || vars[22] >= 0 && (enemies == null || enemies != null && (enemies.length == 0 || enemies.length > 0 && !enemies[activeIndex].active2))) {
            if (vars[22] < 0) {
                if (vars[4] == 0) {
                    checkDoorTransition(roomId);
                }
            } else if (vars[62] <= 0) {
                checkDoorTransition(roomId);
            } else {
                vars[62]--;
            }
        }

        // keyStates[1] is consumed here and starts the fade sequence: vars[58] = 1 with a 3-frame
        // countdown in vars[59].
        if (this.player.keyStates[1]) {
            player.keyStates[1] = false;
            player.statusTimers[0] = 0;
            vars[58] = 1;
            vars[59] = 3;
            transitionTimer = 300;
            clearEvent();
        }

        if (vars[58] != 0) {
            if (vars[58] == 1) {
                // On map rows 16 and 29 the fade is skipped, and a battle starts at once.
                if (stage != 16 && stage != 29) {
                    if (vars[59] <= 0) {
                        vars[58] = 2;
                        startFade(0, 4, 1);
                    } else {
                        vars[59]--;
                    }
                } else {
                    transitionTimer = 80;
                    vars[58] = 0;
                    initBattle();
                    resetCursor();
                    dirty = true;
                    pushByte(flags, 32);
                    choices[0] = 0;
                }
            } else if (vars[58] == 2) {
                // Each fade step waits for both stepFade() and counters[5] == 1: stage 2 fades 0
                // to 4, stage 3 fades 4 to 5.
                if (stepFade() && counters[5] == 1) {
                    vars[58] = 3;
                    transitionTimer = 80;
                    startFade(4, 5, 1);
                }
            } else if (vars[58] == 3 && stepFade() && counters[5] == 1) {
                clearEvent();
                vars[58] = 0;
                vars[61] = 0;
                vars[76] = 0;
                transitionTimer = 80;
                // vars[123] is 1 on map rows 13, 20, 23 and 26, and 2 elsewhere.
                if (stage != 13 && stage != 20 && stage != 23 && stage != 26) {
                    vars[123] = 2;
                } else {
                    vars[123] = 1;
                }

                pushInt(gameState, 7);
                pushByte(flags, 19);
                dirty = true;
                // Rows 13, 16, 20, 23, 26 and 29 always end in phase 0. Elsewhere, a positive
                // itemCounts[21] gives phase 1; without it, phase 2 needs battleStats[0][3] >=
                // battleStats[0][2].
                if (itemCounts[21] > 0) {
                    if (stage != 13 && stage != 16 && stage != 20 && stage != 23 && stage != 26 && stage != 29) {
                        phase = 1;
                    } else {
                        phase = 0;
                    }
                } else if (stage != 13 && stage != 16 && stage != 20 && stage != 23 && stage != 26 && stage != 29) {
                    if (battleStats[0][3] >= battleStats[0][2]) {
                        phase = 2;
                    } else {
                        phase = 0;
                    }
                } else {
                    phase = 0;
                }
            }
        }

        // While a transition runs, the player is held in state 5 at frame 0 each frame, overriding
        // any action set above.
        if (vars[58] > 0) {
            player.hitFlags[0] = 5;
            player.cooldown = 0;
        }

        // Unless keyStates[9] holds input over, direction bits are cleared (except in layer state
        // 12) and keyStates[16] is reset, so these inputs last one frame.
        if (!this.player.keyStates[9]) {
            if (this.player.layerIndex[0] != 12) {
                this.player.moveSpeed &= 3;
            }

            this.player.keyStates[16] = false;
        }
    }
}
