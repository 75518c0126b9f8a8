/*
 * Runs per-frame gameplay logic for a canvas subclass. updateActions reads one-shot and held input
 * flags through getFlag and turns them into moves for the controlled actor: key histories,
 * animations, motion, turning and energy-costed specials. It also lets whichever confirm-state
 * flag is active in the shared states array take the confirm key first. updateScroll eases
 * cameraPos toward a point derived from a hero's position and facing, clamped to the static
 * bounds, and calls updateOffsets after every move so the layer offsets in gridFlags2 follow the
 * camera. computeScroll gives the same clamped target at once, without stepping.
 */
package unnamed;

public final class MathUtil extends BaseCanvas {



    /**
     * Entries are used as the second index of animTimers
     * (animTimers[cursor2][keyStates[cursor2]]), so each must stay in 0..4, and cursor2 must as
     * well.
     */



    /**
     * Indexed [cursor2][keyStates[cursor2]][n]; the confirm handler for states[129] zeroes element
     * 0 of the selected entry.
     */

    /**
     * Element 2 is reset to zero when the states[35] confirm is handled.
     */

    /**
     * The controlled actor that updateActions reads and drives; it is cast to Actor when passed to
     * setAnimation.
     */

    /**
     * Drawing target for the buff-preview effect that drawPart shows while a special move is
     * nearly affordable.
     */


    /**
     * Two rows of [x, y] layer offsets, rewritten by updateOffsets from cameraPos; it must be
     * allocated before updateScroll moves the camera.
     */

    /**
     * Camera position as [x, y]; updateScroll changes it by at most one step per call in each
     * axis.
     */

    /**
     * Static, so one set is shared by every instance and by the static computeScroll. Layout: [0]
     * is the minimum x, [1] minus 240 is the maximum x, [2] minus 284 is the maximum y and [3] is
     * the minimum y.
     */

    /**
     * Set by setDelay and cleared by resetDelay; setDelay also restarts elapsed at zero.
     */


    /**
     * Handed to pushInt when the states[129] confirm fires.
     */

    /**
     * Handed to startSequence by the confirm handlers.
     */

    /**
     * While true, a key 57 move for a role whose id is 2 costs no energy.
     */


    /**
     * For actor classes 49 to 51, turning only flips facing and sets cooldown while this is null.
     */



    /**
     * Key 55 with action 2 stores the same value here and in lastValue.
     */



    /**
     * Element 0 is zeroed on the stage-specific battle path, so the array must exist before that
     * confirm is handled.
     */

    /**
     * Each confirmed menu entry of the second kind adds 1000 / menuTable.length. The division is
     * integer, so with 3 entries each adds 333 and all three give 999, not 1000.
     */



    // -----------------------------------------------------------------------
    // Per-frame handling of the input flags for the controlled actor.
    // -----------------------------------------------------------------------
    private void updateActions() {
        // Key 55: special move paid for with energy
        if (getFlag(55) == 1 && player.turnDirection != -1
                && (player.layerIndex[0] == 0 || player.layerIndex[0] == 1 || player.layerIndex[0] == 2
                    || player.layerIndex[0] == 3 || (player.layerIndex[0] >= 7 && player.layerIndex[0] < 26)
                    || player.layerIndex[0] == 28 || player.layerIndex[0] == 29
                    || player.layerIndex[0] == 31 || player.layerIndex[0] == 33
                    || player.layerIndex[0] == 35 || player.layerIndex[0] == 37
                    || player.layerIndex[0] == 43 || player.layerIndex[0] == 44)) {
            // The buff preview shows while energy is at least a fifth of energy[1] and no more
            // than the move's cost. For example, with energy[1] = 100 and cost 40, any energy from
            // 20 to 40 qualifies. Energy exactly equal to the cost also passes the firing check
            // below.
            if (player.mp[0] >= player.mp[1] / 5
                    && player.mp[0] <= getDamage(player.turnDirection, player.fallDirection - 1)) {
                vars[75] = (short) pickSecondaryBuff();
                // states[76] latches, so the effect is drawn once until something else clears it.
                // A negative pick draws nothing. A pick of 19 selects effect frame 38.
                if (vars[76] == 0 && vars[75] >= 0) {
                    drawPart(effects2, 8, 38 + (vars[75] - 19), 0, 0, 1, 30, 1, 1, -1, 1, 1);
                    vars[76] = 1;
                }
            }
            // The move fires only while states[108] is not positive and energy covers the cost.
            if (vars[108] <= 0 && player.mp[0] >= getDamage(player.turnDirection, player.fallDirection - 1)) {
                // When states[6] is nonzero or stage is 0, the move still fires but energy is
                // not deducted.
                if (vars[6] == 0 && stage != 0) {
                    player.mp[0] -= getDamage(player.turnDirection, player.fallDirection - 1);
                }
                // Actions 0 and 1 choose between two key-history entries by keyStates[5]. Action 2
                // clears flag 55 so that it fires once per press.
                switch (player.turnDirection) {
                    case 0:
                        if (player.keyStates[5] == true) {
                            updateMap(player, 30, 0);
                        } else {
                            updateMap(player, 32, 0);
                        }
                        break;
                    case 1:
                        if (player.keyStates[5] == true) {
                            updateMap(player, 34, 0);
                        } else {
                            updateMap(player, 36, 0);
                        }
                        break;
                    case 2:
                        setFlag(55, 0);
                        // lastValues is indexed by maxEnergy - 1, so maxEnergy must be at least 1.
                        heroLocked = lastValue = lastValues[player.fallDirection - 1];
                        updateMap(player, 38, 0);
                        break;
                    default:
                        break;
                }
            }
        }

        // Key 57: role-dependent special move paid for with energy
        if (getFlag(57) == 1 && roleTable[player.lastDirection][0] != -1
                && (player.layerIndex[0] == 0 || player.layerIndex[0] == 1 || player.layerIndex[0] == 2
                    || player.layerIndex[0] == 3
                    || (player.layerIndex[0] >= 7 && player.layerIndex[0] <= 26)
                    || player.layerIndex[0] == 28 || player.layerIndex[0] == 29
                    || player.layerIndex[0] == 31 || player.layerIndex[0] == 33
                    || player.layerIndex[0] == 35 || player.layerIndex[0] == 37)) {
            // Same preview rule as key 55, but the cost comes from getAttack at weaponLevel - 1 +
            // roleId * 5, giving five entries per role. For example, weaponLevel 3 with role 1
            // reads index 7.
            if (player.mp[0] >= player.mp[1] / 5
                    && player.mp[0] <= getAttack(player.ledgeDirection - 1 + roleTable[player.lastDirection][0] * 5)) {
                vars[75] = (short) pickSecondaryBuff();
                if (vars[76] == 0 && vars[75] >= 0) {
                    drawPart(effects2, 8, 38 + (vars[75] - 19), 0, 0, 1, 30, 1, 1, -1, 1, 1);
                    vars[76] = 1;
                }
            }
            // This special is gated by states[109] rather than states[108].
            if (vars[109] <= 0
                    && player.mp[0] >= getAttack(player.ledgeDirection - 1 + roleTable[player.lastDirection][0] * 5)) {
                // Besides the states[6] and stage gates, role 2 pays nothing while drainMode is
                // on.
                if (vars[6] == 0 && stage != 0
                        && (roleTable[player.lastDirection][0] != 2 || !drainMode)) {
                    player.mp[0] -= getAttack(player.ledgeDirection - 1 + roleTable[player.lastDirection][0] * 5);
                }
                switch (roleTable[player.lastDirection][0]) {
                    case 0:
                        if (player.keyStates[5] == true) {
                            updateMap(player, 41, 0);
                        } else {
                            updateMap(player, 42, 0);
                        }
                        break;
                    case 1:
                        if (player.keyStates[5] == true) {
                            updateMap(player, 43, 0);
                        } else {
                            updateMap(player, 44, 0);
                        }
                        break;
                    case 2:
                        if (player.keyStates[5] == true) {
                            updateMap(player, 45, 0);
                        } else {
                            updateMap(player, 46, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Keys 53 / -5: confirm, handled by whichever state flag is active
        if (getFlag(53) == 1 || getFlag(-5) == 1) {
            // This is recorded before the dispatch chain so that the fallback branch below can
            // read whether confirm is held this frame.
            vars[57] = 1;
        } else {
            vars[57] = 0;
        }

        // Only the first active flag, in the order 37, 28, 49, 35, 129, 84, handles confirm. Each
        // handler clears both confirm flags so a press is consumed once. The actor gets the key
        // only when none of these flags is set.
        if (vars[37] == 1) {
            if (getFlag(53) == 1 || getFlag(-5) == 1) {
                setFlag(53, 0);
                setFlag(-5, 0);
                resetState();
            }
        } else if (vars[28] == 1) {
            if (getFlag(53) == 1 || getFlag(-5) == 1) {
                setFlag(53, 0);
                setFlag(-5, 0);
                unlockTile(41);
            }
        } else if (vars[49] == 1) {
            if (getFlag(53) == 1 || getFlag(-5) == 1) {
                setFlag(53, 0);
                setFlag(-5, 0);
                // Column 0 of the selected menuTable row picks the kind of entry. For kind 0,
                // column 1 being 0 unlocks tile 60 + index (index 2 unlocks 62); otherwise tile 43
                // is unlocked and progress advances.
                if (menuTable[menuIndex[0]][0] == 0) {
                    if (menuTable[menuIndex[0]][1] == 0) {
                        unlockTile(60 + menuIndex[0]);
                    } else {
                        unlockTile(43);
                        dataReady = true;
                        int inc = 1000 / menuTable.length;
                        progress += inc;
                    }
                } else {
                    if (menuIndex[0] == 4 && vars[97] == 1) {
                        vars[97] = 0;
                    }
                    if (menuIndex[0] == 3) {
                        // Only stages 13, 23 and 26 with a nonzero mode go straight into a battle
                        // from menu entry 3; everything else unlocks tile 201.
                        if ((stage != 13 && stage != 23 && stage != 26) || mode == 0) {
                            unlockTile(201);
                        } else {
                            initBattle();
                            resetCursor();
                            dirty = true;
                            pushByte(flags, 32);
                            choices[0] = 0;
                        }
                    } else if (menuIndex[0] == 10 || menuIndex[0] == 13 || menuIndex[0] == 16
                            || menuIndex[0] == 20 || menuIndex[0] == 23 || menuIndex[0] == 26
                            || menuIndex[0] == 29) {
                        // Menu indices 10, 13, 16, 20, 23, 26 and 29 map to states[122] values -1
                        // to 5, then all unlock tile 235. Index 10 also sets offsets[1] to
                        // attackPower[0] squared times 5; an attack power of 4 gives 80.
                        if (menuIndex[0] == 10) {
                            player.offsets[1] = player.attack[0] * player.attack[0] * 5;
                            vars[122] = -1;
                        } else if (menuIndex[0] == 13) {
                            vars[122] = 0;
                        } else if (menuIndex[0] == 16) {
                            vars[122] = 1;
                        } else if (menuIndex[0] == 20) {
                            vars[122] = 2;
                        } else if (menuIndex[0] == 23) {
                            vars[122] = 3;
                        } else if (menuIndex[0] == 26) {
                            vars[122] = 4;
                        } else if (menuIndex[0] == 29) {
                            vars[122] = 5;
                        }
                        unlockTile(235);
                    } else {
                        unlockTile(202);
                    }
                }
            }
        } else if (vars[35] == 1) {
            // Clearing states[35] and states[86] after starting the sequence keeps this handler
            // from running again on the next press.
            if (getFlag(53) == 1 || getFlag(-5) == 1) {
                setFlag(53, 0);
                setFlag(-5, 0);
                initBattle();
                resetCursor();
                clearEvent();
                dirty = true;
                pushByte(flags, 14);
                phase = 0;
                counters2[2] = 0;
                vars[35] = 0;
                vars[86] = 0;
            }
        } else if (vars[129] == 1) {
            if (getFlag(53) == 1 || getFlag(-5) == 1) {
                setFlag(53, 0);
                setFlag(-5, 0);
                animTimers[cursor2][keyStates[cursor2]][0] = 0;
                pushInt(gameState, 4);
                pushByte(flags, 41);
            }
        } else if (vars[84] == 1) {
            if (getFlag(53) == 1 || getFlag(-5) == 1) {
                setFlag(53, 0);
                setFlag(-5, 0);
                // The stage to begin is read from frameData[0][1][4].
                beginStage(frameRecords[0][1][4]);
            }
        } else if (getFlag(53) == 1 || getFlag(-5) == 1) {
            // No state flag active: the key drives the actor's own moves
            if (vars[57] == 1) {
                // The next key-history entry depends on the current action and on column 13 of the
                // actor's role row, which holds values 1, 2 or 3.
                if (player.layerIndex[0] == 1 || player.layerIndex[0] == 0 || player.layerIndex[0] == 2
                        || player.layerIndex[0] == 3 || player.layerIndex[0] == 7
                        || player.layerIndex[0] == 13 || player.layerIndex[0] == 8
                        || player.layerIndex[0] == 11 || player.layerIndex[0] == 9
                        || player.layerIndex[0] == 10) {
                    if (player.keyStates[5] == true) {
                        updateMap(player, 14, 0);
                    } else if (roleTable[player.lastDirection][13] == 1) {
                        updateMap(player, 24, 0);
                    } else if (roleTable[player.lastDirection][13] == 2) {
                        // Masking with 3 keeps only the low two bits, dropping the 4 or 8 that
                        // keys 49 and 51 set.
                        player.jumpSpeed &= 3;
                        if (player.layerIndex[0] == 8 || player.layerIndex[0] == 11 || player.layerIndex[0] == 9) {
                            if (player.keyStates[18] == true) {
                                updateMap(player, 26, 0);
                            }
                        }
                    } else if (roleTable[player.lastDirection][13] == 3) {
                        updateMap(player, 27, 0);
                    }
                    player.hit = true;
                } else if (player.layerIndex[0] == 15) {
                    if (player.keyStates[5] == true) {
                        if (roleTable[player.lastDirection][13] == 1 || roleTable[player.lastDirection][13] == 3) {
                            updateMap(player, 16, 0);
                        } else if (roleTable[player.lastDirection][13] == 2) {
                            updateMap(player, 18, 0);
                        }
                    }
                } else if (player.layerIndex[0] == 17) {
                    if (player.keyStates[5] == true) {
                        if (roleTable[player.lastDirection][13] == 1) {
                            updateMap(player, 14, 0);
                        } else if (roleTable[player.lastDirection][13] == 2 || roleTable[player.lastDirection][13] == 3) {
                            updateMap(player, 18, 0);
                        }
                    }
                } else if (player.layerIndex[0] == 19) {
                    updateMap(player, 20, 0);
                } else if (player.layerIndex[0] == 21) {
                    updateMap(player, 14, 0);
                } else if (player.layerIndex[0] == 23) {
                    if (roleTable[player.lastDirection][13] == 1) {
                        updateMap(player, 24, 0);
                    } else if (roleTable[player.lastDirection][13] == 2) {
                        // For role 2, the follow-up is pushed only while keyStates[18] is set;
                        // otherwise nothing happens.
                        if (player.keyStates[18] == true) {
                            updateMap(player, 26, 0);
                        }
                    } else if (roleTable[player.lastDirection][13] == 3) {
                        updateMap(player, 27, 0);
                    }
                }
            }
        }

        // Keys 50 / -1
        if (getFlag(50) == 1 || getFlag(-1) == 1) {
            // Both flags are cleared at once, so this path acts once per press.
            setFlag(50, 0);
            setFlag(-1, 0);
            // The first branch needs keyStates[4] set and keyStates[6] clear. Setting keyStates[6]
            // here blocks a repeat until something else clears it.
            if (player.keyStates[4] == true && player.keyStates[6] != true) {
                if (player.layerIndex[0] == 8 || player.layerIndex[0] == 9 || player.layerIndex[0] == 11) {
                    if (player.keyStates[14] == true) {
                        player.keyStates[14] = false;
                    }
                    player.keyStates[6] = true;
                    // Motion comes from motionData using the entry index held in states[90].
                    player.startMotion(motionData, vars[90], 0, 0);
                    player.moveSpeed |= 1;
                    player.hit = true;
                    player.keyStates[18] = true;
                    setAnimation((Actor) player, 14, 0);
                    updateMap(player, 11, 0);
                    player.attackQueued = true;
                }
            } else if (player.keyStates[5] == true && player.keyStates[9] != true
                    && player.keyStates[4] != true) {
                // From the listed ground actions, the move sets keyStates[4] and clears
                // keyStates[5]. That satisfies the first branch's precondition on a later press.
                if (player.layerIndex[0] == 0 || player.layerIndex[0] == 1 || player.layerIndex[0] == 3
                        || player.layerIndex[0] == 10 || player.layerIndex[0] == 12
                        || player.layerIndex[0] == 7 || player.layerIndex[0] == 13
                        || player.layerIndex[0] == 2) {
                    player.moveSpeed |= 1;
                    player.keyStates[4] = true;
                    player.keyStates[5] = false;
                    player.startMotion(motionData, vars[90], 0, 0);
                    player.keyStates[18] = true;
                    player.hit = true;
                    updateMap(player, 8, 0);
                    setAnimation((Actor) player, 9, 1);
                } else if (player.layerIndex[0] == 15 || player.layerIndex[0] == 17 || player.layerIndex[0] == 19
                        || player.layerIndex[0] == 21 || player.layerIndex[0] == 14
                        || player.layerIndex[0] == 16 || player.layerIndex[0] == 18
                        || player.layerIndex[0] == 20 || player.layerIndex[0] == 22) {
                    player.hit = true;
                    updateMap(player, 22, 0);
                }
            }
        }

        // Keys 49 / 51
        if (getFlag(49) == 1 || getFlag(51) == 1) {
            // Unlike keys 50 and -1, keys 49 and 51 stay set until the end of this block, so both
            // sub-blocks see them in the same frame. This path sets keyStates[14] where the key 50
            // path clears it.
            if (player.keyStates[4] == true && player.keyStates[6] != true) {
                if (player.layerIndex[0] == 8 || player.layerIndex[0] == 9) {
                    player.keyStates[14] = true;
                    player.keyStates[6] = true;
                    player.startMotion(motionData, vars[90], 0, 0);
                    player.keyStates[18] = true;
                    updateMap(player, 11, 0);
                    setAnimation((Actor) player, 14, 0);
                    player.hit = true;
                    player.attackQueued = true;
                }
            }
            // This block is evaluated after the one above. It needs keyStates[4] clear, so in a
            // single frame at most one of the two fires.
            if (player.keyStates[5] == true && player.keyStates[9] != true
                    && player.keyStates[4] != true) {
                if (player.layerIndex[0] == 0 || player.layerIndex[0] == 1 || player.layerIndex[0] == 3
                        || player.layerIndex[0] == 10 || player.layerIndex[0] == 15
                        || player.layerIndex[0] == 17 || player.layerIndex[0] == 19
                        || player.layerIndex[0] == 21 || player.layerIndex[0] == 12
                        || player.layerIndex[0] == 7 || player.layerIndex[0] == 13
                        || player.layerIndex[0] == 2 || player.layerIndex[0] == 14
                        || player.layerIndex[0] == 16 || player.layerIndex[0] == 18
                        || player.layerIndex[0] == 20 || player.layerIndex[0] == 22) {
                    player.moveSpeed |= 1;
                    player.keyStates[4] = true;
                    player.keyStates[5] = false;
                    player.keyStates[14] = true;
                    player.startMotion(motionData, vars[90], 0, 0);
                    updateMap(player, 8, 0);
                    player.keyStates[18] = true;
                    setAnimation((Actor) player, 9, 1);
                    player.hit = true;
                }
            }
            // If 49 and 51 are both set, 51 runs last and its mask drops bit 4, leaving bit 8.
            if (getFlag(49) == 1) {
                player.jumpSpeed &= 3;
                player.jumpSpeed |= 4;
            }
            if (getFlag(51) == 1) {
                player.jumpSpeed &= 3;
                player.jumpSpeed |= 8;
            }
            setFlag(49, 0);
            setFlag(51, 0);
        }

        // Keys -2 / 56: only cleared here for classes outside both lists
        if (getFlag(-2) == 1 || getFlag(56) == 1) {
            // Classes in the first two lists leave both flags set for later frames. Only other
            // classes clear them here.
            if (player.hitFlags[0] == 9 || player.hitFlags[0] == 10 || player.hitFlags[0] == 11
                    || player.hitFlags[0] == 14 || player.hitFlags[0] == 26) {
                player.keyStates[19] = true;
            } else if (player.hitFlags[0] == 30 || player.hitFlags[0] == 36) {
                // Classes 30 and 36 get two animations in a row, id 8 in slot 0 and then id 7 in
                // slot 1, around the key-history push.
                setAnimation((Actor) player, 8, 0);
                player.keyStates[19] = false;
                updateMap(player, 13, 0);
                setAnimation((Actor) player, 7, 1);
                player.hit = true;
            } else {
                player.keyStates[16] = true;
                setFlag(-2, 0);
                setFlag(56, 0);
            }
        }

        // Keys 52 / -3 and 54 / -4 turn the actor and set input bits 4 / 8
        if (player.layerIndex[0] != 12 && player.layerIndex[0] != 24 && player.layerIndex[0] != 25
                && player.layerIndex[0] != 26 && player.layerIndex[0] != 27
                || player.layerIndex[0] == 12 && player.keyStates[5] != true) {
            // In the enclosing condition, && binds before ||. Turning is therefore allowed unless
            // the action is 12 or 24 to 27, except that action 12 is allowed while keyStates[5] is
            // clear.
            if (getFlag(52) == 1 || getFlag(-3) == 1) {
                if ((player.hitFlags[0] == 9 || player.hitFlags[0] == 10 || player.hitFlags[0] == 11
                        || player.hitFlags[0] == 14 || player.hitFlags[0] == 33
                        || player.hitFlags[0] == 37 || player.hitFlags[0] == 38
                        || player.hitFlags[0] == 39 || player.hitFlags[0] == 40
                        || player.hitFlags[0] == 41)
                        && player.facing == 1) {
                    // Only the listed classes flip facing; other classes keep their facing but
                    // still get the direction bit.
                    player.facing = 2;
                }
                if (player.hitFlags[0] == 49 || player.hitFlags[0] == 50
                        || player.hitFlags[0] == 51) {
                    if (palette == null) {
                        if (player.facing == 1) {
                            player.facing = 2;
                        }
                        cooldown = 40;
                    }
                }
                // Clearing the high bits before OR-ing 4 removes bit 8 left by the opposite
                // direction. The same holds for bit 4 on the other side.
                player.moveSpeed &= 3;
                player.moveSpeed |= 4;
                if (player.keyStates[14] == true) {
                    player.keyStates[14] = false;
                }
            } else if (getFlag(54) == 1 || getFlag(-4) == 1) {
                if ((player.hitFlags[0] == 9 || player.hitFlags[0] == 10 || player.hitFlags[0] == 11
                        || player.hitFlags[0] == 14 || player.hitFlags[0] == 33
                        || player.hitFlags[0] == 37 || player.hitFlags[0] == 38
                        || player.hitFlags[0] == 39 || player.hitFlags[0] == 40
                        || player.hitFlags[0] == 41)
                        && player.facing == 2) {
                    player.facing = 1;
                }
                if (player.hitFlags[0] == 49 || player.hitFlags[0] == 50
                        || player.hitFlags[0] == 51) {
                    if (palette == null) {
                        if (player.facing == 2) {
                            player.facing = 1;
                        }
                        cooldown = 40;
                    }
                }
                player.moveSpeed &= 3;
                player.moveSpeed |= 8;
                if (player.keyStates[14] == true) {
                    player.keyStates[14] = false;
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // setDelay
    // -----------------------------------------------------------------------
    public final void setDelay(int delay) {
        // A new delay also restarts elapsed at zero.
        animTick = delay;
        elapsed = 0;
    }

    // -----------------------------------------------------------------------
    // resetDelay
    // -----------------------------------------------------------------------
    public final void resetDelay() {
        animTick = 0;
    }

    // -----------------------------------------------------------------------
    // getScaledSpeed
    // Returns 10 scaled by (100 + stats[11]) percent.
    // -----------------------------------------------------------------------
    private int getScaledSpeed() {
        // A percentage bonus on a base of 10, using integer division. stats[11] = 20 gives 12,
        // and -100 gives 0.
        return (10 * (100 + stats[11])) / 100;
    }

    // -----------------------------------------------------------------------
    // updateScroll
    // Moves the camera one step towards the target (or towards x, y) and
    // returns whether it moved.
    // -----------------------------------------------------------------------
    private boolean updateScroll(SpriteData target, int x, int y) {
        boolean moved = false;
        boolean movedY = false;
        int targetX = 0;
        int targetY = 0;
        // A nonzero states[96], set as direction by setTransition, makes the camera head to the
        // given x and y even when a target is passed.
        if (vars[96] == 0) {
            if (target != null) {
                // The target sits 80 above the hero. Horizontally it is 96 behind for facing 1 and
                // 144 for facing 2; any other facing leaves x at 0 before clamping.
                targetY = target.y - 80;
                switch (target.facing) {
                    case 1: targetX = target.x - 96; break;
                    case 2: targetX = target.x - 144; break;
                }
            } else {
                targetY = y;
                targetX = x;
            }
        } else {
            targetY = y;
            targetX = x;
        }
        // With the unscaled speed of 10, this gives 15 per call.
        int stepX = (getScaledSpeed() * 3) / 2;
        int stepY = 0;
        if (target != null) {
            // The currentTile choice survives only when the camera is already level with targetY.
            // Otherwise it is replaced by 40 for moving up and 10 for moving down.
            stepY = (target.currentTile > 0) ? 14 : 40;
        }
        if (cameraPos[1] > targetY) stepY = 40;
        else if (cameraPos[1] < targetY) stepY = 10;
        if (targetY < 0) targetY = 0;
        if (targetX < bounds[0]) {
            targetX = bounds[0];
        } else if (targetX > (bounds[1] - 240)) {
            targetX = bounds[1] - 240;
        }
        // Worked case: cameraPos[0] 100, target 130, step 15 gives 115 and then 130, where the
        // snap stops it from overshooting.
        if (cameraPos[0] < targetX) {
            if (cameraPos[0] < (bounds[1] - 240)) {
                cameraPos[0] += stepX;
                moved = true;
                if (cameraPos[0] >= targetX) cameraPos[0] = targetX;
                updateOffsets();
            }
        } else if (cameraPos[0] > targetX) {
            if (cameraPos[0] > bounds[0]) {
                cameraPos[0] -= stepX;
                moved = true;
                if (cameraPos[0] <= targetX) cameraPos[0] = targetX;
                updateOffsets();
            }
        }
        // At either horizontal edge the camera snaps exactly onto the edge if within one step, and
        // then reports no horizontal move.
        if (cameraPos[0] <= bounds[0]) {
            if (bounds[0] - cameraPos[0] < stepX) cameraPos[0] = bounds[0];
            if (cameraPos[0] == bounds[0]) moved = false;
        } else if (cameraPos[0] >= (bounds[1] - 240)) {
            if (cameraPos[0] - (bounds[1] - 240) < stepX) {
                cameraPos[0] = bounds[1] - 240;
            }
            if (cameraPos[0] == (bounds[1] - 240)) moved = false;
        }
        // The comparison is >=, so a camera already level with the target takes this branch. It
        // steps back and is snapped to targetY at once.
        if (cameraPos[1] >= targetY) {
            if (cameraPos[1] > bounds[3]) {
                cameraPos[1] -= stepY;
                movedY = true;
                if (cameraPos[1] <= targetY) cameraPos[1] = targetY;
                updateOffsets();
            }
        } else if (cameraPos[1] < targetY) {
            if (cameraPos[1] < (bounds[2] - 284)) {
                cameraPos[1] += stepY;
                movedY = true;
                if (cameraPos[1] >= targetY) cameraPos[1] = targetY;
                updateOffsets();
            }
        }
        // Same edge handling as x: snap within one step of the y limit, then report no vertical
        // move.
        if (cameraPos[1] >= (bounds[2] - 284)) {
            if (cameraPos[1] + 284 - bounds[2] < stepY) {
                cameraPos[1] = bounds[2] - 284;
            }
            if (cameraPos[1] == (bounds[2] - 284)) movedY = false;
        } else if (cameraPos[1] <= bounds[3]) {
            if (bounds[3] - cameraPos[1] < stepY) cameraPos[1] = bounds[3];
            if (cameraPos[1] == bounds[3]) movedY = false;
        }
        // Both axes are evaluated, and the result is true if either moved.
        return moved | movedY;
    }

    // -----------------------------------------------------------------------
    // setTransition
    // -----------------------------------------------------------------------
    private void setTransition(boolean fadeOut, int duration, int bgPart, int bgIndex, int direction) {
        // Stores the duration, restarts states[95] at zero, and keeps bgIndex. The direction goes
        // into states[96], which switches updateScroll to explicit coordinates.
        vars[94] = (short) duration;
        vars[95] = 0;
        vars[93] = (short) bgIndex;
        this.fadeOut = fadeOut;
        vars[96] = (short) direction;
    }

    // -----------------------------------------------------------------------
    // computeScroll
    // Returns (scrollX, scrollY) for the given hero actor, clamped to bounds.
    // -----------------------------------------------------------------------
    private static int[] computeScroll(SpriteData target) {
        int[] result = new int[2];
        // Uses the same target rule as updateScroll, but the result is returned at once, without
        // stepping, and y is also clamped to bounds[3] and bounds[2] minus 284.
        int y = target.y - 80;
        if (y < 0) y = 0;
        switch (target.facing) {
            case 1: result[0] = target.x - 96; break;
            case 2: result[0] = target.x - 144; break;
        }
        // The x clamp is an if/else-if, so if the bounds overlap, the lower bound wins only when x
        // is below it.
        if (result[0] < bounds[0]) {
            result[0] = bounds[0];
        } else if (result[0] > (bounds[1] - 240)) {
            result[0] = bounds[1] - 240;
        }
        result[1] = y;
        if (result[1] > (bounds[2] - 284)) {
            result[1] = bounds[2] - 284;
        } else if (result[1] < bounds[3]) {
            result[1] = bounds[3];
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // updateOffsets
    // Updates gridFlags2[][] based on current viewMode and cameraPos.
    // -----------------------------------------------------------------------
    private void updateOffsets() {
        // Modes 1 to 5 give a two-layer parallax in x, with layer 0 at a quarter and layer 1 at
        // half the camera x, and y followed in full. Camera x 200 gives 50 and 100. Mode 0 halves
        // both axes for both layers, and other modes leave the offsets unchanged.
        switch (viewMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                gridFlags2[0][0] = cameraPos[0] / 4;
                gridFlags2[0][1] = cameraPos[1];
                gridFlags2[1][0] = cameraPos[0] / 2;
                gridFlags2[1][1] = cameraPos[1];
                break;
            case 0:
                gridFlags2[0][0] = cameraPos[0] / 2;
                gridFlags2[1][0] = cameraPos[0] / 2;
                gridFlags2[0][1] = cameraPos[1] / 2;
                gridFlags2[1][1] = cameraPos[1] / 2;
                break;
            default: break;
        }
    }

}
