/*
 * Runs scripted events embedded in animation frames and restores a saved game from a record store.
 * executeOp is called once per tick with an anim state array. It reads the current frame's first
 * value, and a zero or negative value triggers a scripted event chosen by role and action; the
 * event changes the inherited vars, flags, gameState, stage and room. The same value, when
 * positive, is the frame's length in ticks, and executeOp then advances the frame and loop
 * counters. loadGameData reads one fixed-size record, unpacks it into an int array and consumes
 * that array in strict order into inherited state and a newly spawned player, so the read order
 * must match whatever wrote the record. directionIndex, applyOffset and buildFrame are small
 * helpers over the inherited tables.
 */
package unnamed;

public final class MathUtil extends BaseCanvas {
    /**
     * Only slot 0 is used here: every scene change that a role 50–55 script triggers resets it to
     * 0.
     */

    /**
     * Cleared together with waiting on every scene change below; nothing here sets it to true.
     */

    /**
     * Cleared when role 0, action 74 reaches its -1 event frame.
     */

    /**
     * Slot 2 is reset when roles 52 and 54 switch gameState to 35 or 36.
     */


    /**
     * Actor that roles 53 and 55 draw through on their -7 to -12 event frames; every -6 scene
     * change except role 55's sets it to null.
     */

    /**
     * Created at construction and used as the drawing target for the item-use and role 39 drawPart
     * calls.
     */

    /**
     * Starts as null; role 35 draws its parts onto it.
     */


    /**
     * Static scratch holding the saved player position while the player is spawned and placed.
     */

    /**
     * Passed to pushInt with 7, 35 or 36 as scenes change, and gameState[0] == 7 gates the role 39
     * reset.
     */

    /**
     * flags[0] is compared with 19 to block item use and with 31 to skip the flag reset in role
     * 39.
     */




    // Reacts to the current frame of an animation and then advances it.
    private void executeOp(int[] anim, Actor actor) {
        // anim[8] is the running flag and anim[0] picks the role, so a stopped animation or an
        // uncached role is neither handled nor advanced. The value dimensions[action][frame][0] is
        // a tick count when positive and an event code when zero or negative.
        if (anim[8] > 0 && SpriteData.roleCache[anim[0]] != null) {
            Actor current = actor;
            int[] state = anim;
            MathUtil game = this;
            // A zero frame fires its event once per pass: anim[3] is incremented before the
            // comparison at the end, so the frame ends after a single call.
            if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == 0) {
                if (state[0] == 28) {
                    // Only action 65 of role 28 sets active2, and the passed actor must be an
                    // Actor2 or the cast throws.
                    if (state[1] == 65) {
                        ((Actor2)current).active2 = true;
                    }
                } else if (state[0] == 29) {
                    if (state[1] == 9) {
                        game.vars[47] = 1;
                        game.vars[68] = 5;
                        game.initBattle();
                    }
                } else if (state[0] == 30) {
                    // Two item slots share one path. Actions 35–37 use the item in vars[69] and
                    // clear vars[61], while actions 38–39 use vars[75] and clear vars[76]. Both
                    // record the used item in vars[79], and both are skipped when flags[0] is 19
                    // or vars[58] is nonzero.
                    if (game.flags[0] != 19 && game.vars[58] == 0 && state[1] >= 35 && state[1] <= 37) {
                        game.useItem(game.vars[69]);
                        game.vars[79] = game.vars[69];
                        game.vars[61] = 0;
                        game.drawPart(game.effects2, 7, '@', 0, 0, 1, 28, 1, 1, -1, 1, 1);
                    } else if (game.flags[0] != 19 && game.vars[58] == 0 && state[1] >= 38 && state[1] <= 39) {
                        game.useItem(game.vars[75]);
                        game.vars[79] = game.vars[75];
                        game.vars[76] = 0;
                        game.drawPart(game.effects2, 7, '@', 0, 0, 1, 28, 1, 1, -1, 1, 1);
                    }
                } else if (state[0] == 39) {
                    // Acts only when gameState[0] is already 7. It releases the role 39 images and
                    // cache, then redraws the effects actor at the position held in vars[13] and
                    // vars[14].
                    if (state[1] == 0 && game.gameState[0] == 7) {
                        game.waiting = false;
                        game.dirty = false;
                        pushInt(game.gameState, 7);
                        if (game.flags[0] != 31) {
                            pushByte(game.flags, 0);
                        }

                        game.releaseRoleImages(39);
                        clearSpriteCache(39);
                        game.updateCursorPosition();
                        game.drawPart(game.effects2, 9, 0, game.vars[13], game.vars[14], 1, 39, 1, 0, -1, 2, 0);
                    }
                } else if (state[0] == 35) {
                    game.drawPart(game.target, 2, 0, game.vars[13], game.vars[14], 1, 39, 1, 1, -1, 2, 1);
                }
            } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -1) {
                if (state[0] == 35) {
                    game.vars[73] = 1;
                    game.drawPart(game.target, 0, 0, game.vars[13], game.vars[14], 1, 35, 1, 0, -1, 2, 1);
                    game.drawPart(game.target, 1, 1, game.vars[13], game.vars[14], 1, 35, 1, 1, -1, 2, 0);
                } else if (state[0] == 0 && state[1] == 74) {
                    game.vars[111] = 0;
                    game.vars[1] = 1;
                    game.battleOver = false;
                }
            }

            int lastFrame;
            // Roles 50 to 55 carry scripted scenes, and each code from -3 downward is a separate
            // command. This block runs after the generic 0 and -1 handling above, so a role in
            // this range can react in both blocks for the same frame.
            if (state[0] >= 50 && state[0] <= 55) {
                if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == 0) {
                    game.vars[1] = 1;
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -1) {
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -2) {
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -3) {
                    // Codes -3, -4, -5 and -17 start fades with different arguments, while -1, -2
                    // and -13 do nothing in this block.
                    game.startFade(0, 8, 0);
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -4) {
                    game.startFade(1, 8, 0);
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -5) {
                    game.startFade(3, 4, 0);
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -6) {
                    // The -6 code ends a scene. Each role sets its own story flag once, and most
                    // change the stage or room, drop the boss and reset waiting, dirty and
                    // counters[0]. The exact steps differ per role, and role 55 only calls
                    // nextTurn.
                    if (state[0] == 50) {
                        if (game.storyFlags[17] == 0) {
                            game.storyFlags[17] = 1;
                        }

                        game.stage = 1;
                        game.roomId = 5;
                        game.activeBoss = null;
                        game.loadRoom();
                        pushInt(game.gameState, 7);
                        pushByte(game.flags, 0);
                        game.dirty = false;
                        game.waiting = false;
                        MathUtil self = game;
                        game.counters[0] = 0;
                    } else if (state[0] == 51) {
                        if (game.storyFlags[31] == 0) {
                            game.storyFlags[31] = 1;
                        }

                        game.stage = 1;
                        game.activeBoss = null;
                        game.loadRoom();
                        pushInt(game.gameState, 7);
                        pushByte(game.flags, 0);
                        game.dirty = false;
                        game.waiting = false;
                        MathUtil self = game;
                        game.counters[0] = 0;
                        game.startFade(1, 16, 0);
                    } else if (state[0] == 52) {
                        // Role 52 moves to stage 2, room 0 without calling loadRoom, and it sets
                        // gameState to 35 rather than 7.
                        game.stage = 2;
                        game.roomId = 0;
                        MathUtil self = game;
                        game.counters[0] = 0;
                        pushInt(game.gameState, 35);
                        game.activeBoss = null;
                        game.dirty = false;
                        game.waiting = false;
                        game.counters2[2] = 0;
                    } else if (state[0] == 53) {
                        if (game.storyFlags[32] == 0) {
                            game.storyFlags[32] = 1;
                        }

                        game.activeBoss = null;
                        // Role 53 keeps the stage and room and swaps image sets instead.
                        game.freeExtraImages();
                        game.loadRoleImages();
                        pushInt(game.gameState, 7);
                        pushByte(game.flags, 0);
                        game.dirty = false;
                        game.waiting = false;
                        MathUtil self = game;
                        game.counters[0] = 0;
                    } else if (state[0] == 54) {
                        if (game.storyFlags[33] == 0) {
                            game.storyFlags[33] = 1;
                        }

                        pushInt(game.gameState, 36);
                        game.counters2[2] = 0;
                    } else if (state[0] == 55) {
                        game.nextTurn();
                    }

                    // Every -6 path, role 55's included, clears hintFlags[0].
                    game.hintFlags[0] = 0;
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -7) {
                    // Codes -7, -8 and -9 store 1, 2 or 3 in vars[99] and draw a boss part whose
                    // variant depends on whether the role is 53 or 55. Codes -10 to -12 only draw,
                    // and only for role 55.
                    game.vars[99] = 1;
                    if (state[0] == 53) {
                        game.drawPart(game.activeBoss, 1, 2, game.vars[13], game.vars[14], 1, state[0], 1, 1, -1, 2, 0);
                    }

                    if (state[0] == 55) {
                        game.drawPart(game.activeBoss, 1, 1, game.vars[13], game.vars[14], 1, state[0], 1, 1, -1, 2, 0);
                    }
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -8) {
                    game.vars[99] = 2;
                    if (state[0] == 53) {
                        game.drawPart(game.activeBoss, 1, 3, game.vars[13], game.vars[14], 1, state[0], 1, 1, -1, 2, 0);
                    }

                    if (state[0] == 55) {
                        game.drawPart(game.activeBoss, 1, 1, game.vars[13], game.vars[14], 1, state[0], 1, 0, -1, 2, 0);
                    }
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -9) {
                    game.vars[99] = 3;
                    if (state[0] == 53) {
                        game.drawPart(game.activeBoss, 1, 1, game.vars[13], game.vars[14], 1, state[0], 1, 1, -1, 2, 0);
                    }

                    if (state[0] == 55) {
                        game.drawPart(game.activeBoss, 1, 3, game.vars[13], game.vars[14], 1, state[0], 1, 1, -1, 2, 0);
                    }
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -10) {
                    if (state[0] == 55) {
                        game.drawPart(game.activeBoss, 1, 3, game.vars[13], game.vars[14], 1, state[0], 1, 0, -1, 2, 0);
                    }
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -11) {
                    if (state[0] == 55) {
                        game.drawPart(game.activeBoss, 1, 5, game.vars[13], game.vars[14], 1, state[0], 1, 1, -1, 2, 0);
                    }
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -12) {
                    if (state[0] == 55) {
                        game.drawPart(game.activeBoss, 1, 5, game.vars[13], game.vars[14], 1, state[0], 1, 0, -1, 2, 0);
                    }
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -13) {
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -14) {
                    // Codes -14, -15 and -16 clear waiting and set up levels 10, 11 and 12.
                    game.waiting = false;
                    game.setupLevel(10);
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -15) {
                    game.waiting = false;
                    game.setupLevel(11);
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -16) {
                    game.waiting = false;
                    game.setupLevel(12);
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] == -17) {
                    game.startFade(2, 8, 0);
                } else if (SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0] <= -40) {
                    game.hintFlags[0] = 0;
                    if (state[0] == 50) {
                        game.unlockTile(204 + (-40 - SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0]));
                    } else if (state[0] == 51) {
                        game.unlockTile(211 + (-40 - SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0]));
                    } else if (state[0] == 52) {
                        game.unlockTile(214 + (-40 - SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0]));
                    } else if (state[0] == 53) {
                        game.unlockTile(219 + (-40 - SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0]));
                    } else if (state[0] == 54) {
                        game.unlockTile(226 + (-40 - SpriteData.roleCache[state[0]].dimensions[state[1]][state[2]][0]));
                    }

                    // Tile 234 is unlocked for every such code, even for role 55, which has no
                    // base of its own.
                    game.unlockTile(234);
                }
            }

            // anim[3] counts calls within the current frame, anim[2] is the frame index and
            // anim[4] counts completed loops. lastFrame comes from the number of frames in the
            // current action.
            lastFrame = SpriteData.roleCache[anim[0]].dimensions[anim[1]].length - 1;
            // A frame with a non-positive value ends on its first call.
            if (++anim[3] >= SpriteData.roleCache[anim[0]].dimensions[anim[1]][anim[2]][0]) {
                if (++anim[2] > lastFrame) {
                    // A positive fourth value on the last frame is a loop limit. When it is zero
                    // or less, the animation loops forever by rewinding to frame 0.
                    if (SpriteData.roleCache[anim[0]].dimensions[anim[1]][lastFrame][3] > 0) {
                        if (++anim[4] >= SpriteData.roleCache[anim[0]].dimensions[anim[1]][lastFrame][3]) {
                            // When the loop limit is reached, the animation stops unless anim[10]
                            // is -2; with -2 it keeps running and the clamp below holds it on the
                            // last frame. A non-negative anim[10] names the action that
                            // fillSpriteData starts next, reusing the role and anim[5] to anim[7].
                            if (anim[10] != -2) {
                                anim[4] = 0;
                                anim[8] = 0;
                            }

                            if (anim[10] >= 0) {
                                fillSpriteData(anim, anim[10], anim[5], anim[6], anim[7], anim[0], 1, 1, -1, 0, 0);
                            }
                        }
                    } else {
                        anim[2] = 0;
                    }
                }

                // Keeps a finished or held animation on its last frame, so the next call never
                // indexes past the end.
                if (anim[2] > lastFrame) {
                    anim[2] = lastFrame;
                }

                // Restarting the tick count at 0 means a frame of value n lasts n calls.
                anim[3] = 0;
            }

        }
    }

    /**
     * Maps the direction from the first point to the second onto a row of rotationTable by comparing
     * a fixed-point sine with column 1, and returns -1 if no interval matches.
     */
    private static int directionIndex(int x1, int y1, int x2, int y2) {
        // The sine alone cannot tell left from right, so the horizontal side chooses which range
        // of the table is scanned.
        int side = x2 >= x1 ? 0 : 1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The sine is dy divided by the distance, scaled by GameUtil.pow(2, 16), so a vector with
        // dx 0 and positive dy gives exactly the scale value.
        int length = Utils.isqrt((long)(dx * dx + dy * dy));
        int sine = dy * Utils.pow(2, 16) / length;
        if (side == 0) {
            // Right side: scans rows 0 to 23, where column 1 is compared as rising. It returns the
            // row equal to the sine, or the lower row of the open interval that holds it. At k 23
            // it reads row 24.
            for (int k = 0; k < 24; ++k) {
                if (sine == rotationTable[k][1]) {
                    return k;
                }

                if (sine > rotationTable[k][1] && sine < rotationTable[k + 1][1]) {
                    return k;
                }
            }
        } else {
            // Left side: scans rows 6 to 18 with the comparison reversed, for the part of the
            // table where column 1 falls; at k 18 it reads row 19.
            for (int k = 6; k <= 18; ++k) {
                if (sine == rotationTable[k][1]) {
                    return k;
                }

                if (sine < rotationTable[k][1] && sine > rotationTable[k + 1][1]) {
                    return k;
                }
            }
        }

        return -1;
    }

    /**
     * Copies the point in source[0] and source[1] into result. x is moved by adding
     * randomIndex(source[2]), and y by subtracting randomIndex(source[3]). A spread of zero or
     * less leaves that axis as it is, and randomIndex is never called for it.
     */
    private static void applyOffset(int[] source, int[] result) {
        if (source[2] > 0) {
            result[0] = source[0] + randomIndex(source[2]);
        } else {
            result[0] = source[0];
        }

        if (source[3] > 0) {
            result[1] = source[1] - randomIndex(source[3]);
        } else {
            result[1] = source[1];
        }

    }

    /**
     * Builds the array {0, height, width, height} for a sprite. indexTable has five entries per
     * sprite, and the first entry indexes a pair in frameTable that is scaled by the view size.
     * For sprite 3, if indexTable[15] were 4, the width would be frameTable[8] * viewWidth and
     * the height frameTable[9] * viewHeight.
     */
    private int[] buildFrame(int sprite) {
        int[] frame;
        (frame = new int[4])[2] = frameTable[indexTable[sprite * 5] << 1] * viewWidth;
        frame[3] = frameTable[(indexTable[sprite * 5] << 1) + 1] * viewHeight;
        frame[0] = 0;
        // The second slot is set equal to the height in the fourth slot.
        frame[1] = frame[3];
        return frame;
    }

    // Reads the saved game record and restores the game state from it.
    private void loadGameData() {
        // player is cleared first and rebuilt from the record further down, so nothing may use it
        // until the load finishes.
        this.player = null;
        int[] values = new int[5000];
        int recordLength;
        // One record holds a header byte plus 5000 four-byte words, so 1 + 5000 * 4 = 20001 bytes.
        byte[] record = new byte[recordLength = 1 + (values.length << 2)];
        byte[] word = new byte[4];
        RecordStoreManager store;
        // If the store has no record, or its first record has the wrong length, a blank record
        // with header -1 is written, and loading then continues from that blank data.
        if ((store = new RecordStoreManager(storeName)).getRecordCount() == 0) {
            record[0] = -1;
            store.addRecord(record, 0, record.length);
        } else if ((record = store.getRecord(1)).length != recordLength) {
            record = new byte[recordLength];
            record[0] = -1;
            store.setRecord(1, record, 0, record.length);
        }

        // The header byte is kept in vars[34] before the store is closed.
        this.vars[34] = record[0];
        store.closeStore();
        int offset = 1;

        // Each word is decoded from four consecutive bytes by GameUtil.bytesToLong and narrowed to
        // int; offset starts just after the header byte.
        for (int i = 0; i < values.length; ++i) {
            for (int k = 0; k < word.length; ++k) {
                word[k] = record[offset++];
            }

            values[i] = (int)Utils.bytesToLong(word);
        }

        this.stage = values[0];
        this.roomId = values[1];
        // From here on, index is a single cursor, so every read must follow the writer's order and
        // counts or all later fields shift. The two chained restoreShorts calls start at word 2,
        // just after stage and room.
        int index = restoreShorts(values, restoreShorts(values, 2, cellGrid, 0), cellGrid, 6);
        byte[][] tiles = this.slotTable;

        for (int row = 0; row < tiles.length; ++row) {
            for (int col = 0; col < tiles[row].length; ++col) {
                tiles[row][col] = (byte)values[index++];
            }
        }

        for (int k = 0; k < this.statusValues.length; ++k) {
            this.statusValues[k] = values[index++];
        }

        for (int k = 0; k < this.cooldownTimers.length; ++k) {
            this.cooldownTimers[k] = values[index++];
        }

        // Story flags are loaded before the player so that flags 12, 13 and 14 can be applied to
        // the player fields below.
        for (int k = 0; k < this.storyFlags.length; ++k) {
            this.storyFlags[k] = values[index++];
        }

        // The four map arrays take their lengths from the mapData size fields, which must already
        // match the saved data.
        this.slotOrder = toByteArray(values, index, this.mapDataASize);
        index += this.mapDataASize;
        this.mapDataB = toByteArray(values, index, this.mapDataBSize);
        index += this.mapDataBSize;
        this.mapDataC = toByteArray(values, index, this.mapDataCSize);
        index += this.mapDataCSize;
        this.mapDataD = toByteArray(values, index, this.mapDataDSize);
        index += this.mapDataDSize;

        for (int k = 0; k < this.groupCounts.length; ++k) {
            this.groupCounts[k] = values[index++];
        }

        for (int k = 0; k < this.itemCounts.length; ++k) {
            this.itemCounts[k] = values[index++];
        }

        pairBuf[0] = values[index++];
        pairBuf[1] = values[index++];
        // The player is spawned at the saved position and then placed there again with
        // setPosition.
        this.player = (PlayerState)this.createEntity(0, (byte)1, pairBuf[0], pairBuf[1], 0, this.mapHeight, this.mapWidth, this.mapHeight, 1);
        SpriteData.setPosition(this.player, pairBuf[0], pairBuf[1]);
        this.player.levels[0] = values[index++];
        this.player.attack[0] = values[index++];
        this.player.defense[0] = values[index++];
        // A positive story flag 14 is subtracted once from the loaded attack range and then
        // cleared, so it is not applied again on the next load. Flags 12 and 13 do the same for
        // sizeRange[1] and cooldownTimes[1].
        if (this.storyFlags[14] > 0) {
            this.player.defense[0] -= this.storyFlags[14];
            this.storyFlags[14] = 0;
        }

        this.player.stance = (byte)values[index++];
        this.player.weaponRank = (byte)values[index++];
        this.player.lastDirection = (byte)values[index++];
        this.player.wallDirection = (byte)values[index++];
        this.player.hp[1] = values[index++];
        if (this.storyFlags[12] > 0) {
            this.player.hp[1] -= this.storyFlags[12];
            this.storyFlags[12] = 0;
        }

        this.player.mp[1] = values[index++];
        if (this.storyFlags[13] > 0) {
            this.player.mp[1] -= this.storyFlags[13];
            this.storyFlags[13] = 0;
        }

        this.player.exp[0] = values[index++];
        this.player.offsets[0] = values[index++];
        this.cameraPos[0] = values[index++];
        this.cameraPos[1] = values[index++];
        this.player.facing = (byte)values[index++];
        this.targetZone = values[index++];
        // restoreBytes returns the advanced cursor, so the number of words it reads must stay in
        // step with tiles3.
        index = restoreBytes(values, index, this.tiles3);
        byte[][] rows = this.tiles2;

        for (int row = 0; row < rows.length; ++row) {
            // Empty rows consume no words.
            if (rows[row].length > 0) {
                for (int col = 0; col < rows[row].length; ++col) {
                    rows[row][col] = (byte)values[index++];
                }
            }
        }

        for (int row = 0; row < this.tableA.length; ++row) {
            for (int col = 0; col < this.tableA[row].length; ++col) {
                this.tableA[row][col] = (byte)values[index++];
            }
        }

        // Only rows 90 to 188 of eventData are restored, 99 words in all, each into column 0.
        for (int row = 90; row <= 188; ++row) {
            this.eventData[row][0] = (byte)values[index++];
        }

        for (int k = 0; k < this.milestones.length; ++k) {
            this.milestones[k][0] = (byte)values[index++];
        }

        for (int k = 0; k < this.milestones2.length; ++k) {
            this.milestones2[k][0] = (byte)values[index++];
        }

        for (int k = 0; k < this.tableF.length; ++k) {
            this.tableF[k] = values[index++];
        }

        for (int k = 0; k < this.tableG.length; ++k) {
            this.tableG[k] = values[index++];
        }

        for (int k = 0; k < this.tableH.length; ++k) {
            this.tableH[k] = values[index++];
        }

        for (int k = 0; k < this.tableI.length; ++k) {
            this.tableI[k] = values[index++];
        }

        for (int k = 0; k < this.tableJ.length; ++k) {
            this.tableJ[k] = values[index++];
        }

        for (int k = 0; k < this.tableK.length; ++k) {
            this.tableK[k] = values[index++];
        }

        for (int k = 0; k < this.tableL.length; ++k) {
            this.tableL[k] = values[index++];
        }

        for (int k = 0; k < this.tableM.length; ++k) {
            this.tableM[k] = values[index++];
        }

        for (int k = 0; k < this.tableN.length; ++k) {
            this.tableN[k] = values[index++];
        }

        for (int row = 0; row < this.dialogFlags.length; ++row) {
            for (int col = 0; col < this.dialogFlags[row].length; ++col) {
                this.dialogFlags[row][col] = (byte)values[index++];
            }
        }

        for (int k = 0; k < this.tableL2.length; ++k) {
            this.tableL2[k] = (byte)values[index++];
        }

        for (int k = 0; k < this.tableM2.length; ++k) {
            this.tableM2[k] = (byte)values[index++];
        }

        // restoreColumn also returns the new cursor position.
        index = restoreColumn(values, index, actorData);
        this.vars[132] = (byte)values[index++];
        this.progress = values[index++];
        this.bonus = values[index++];

        for (int k = 0; k < this.tableE.length; ++k) {
            this.tableE[k] = (byte)values[index++];
        }

        // This second restoreColumn call reads from the fixed word 2310 regardless of the cursor,
        // and its return value is not used.
        restoreColumn(values, 2310, actorData);
        // Slot 0 of sizeRange and cooldownTimes is copied from the loaded slot 1. velocity2[1] is
        // not read from the record; expForLevel recomputes it from damageRange[0].
        this.player.hp[0] = this.player.hp[1];
        this.player.mp[0] = this.player.mp[1];
        this.changeRole(this.player.stance);
        this.player.exp[1] = expForLevel(this.player.levels[0]);
    }

}
