/*
 * Keeps a canvas's game state: it saves progress, moves idle actors, advances the current event
 * and records one-time unlocks. saveState flattens many inherited tables into a fixed 5000-int
 * buffer in a set order, packs every int into 4 bytes after a one-byte header, and stores the
 * result as a single record through ChunkWriter. The static flatten and restore helpers walk
 * nested arrays in identical orders, so any reader must visit the sections in exactly the order
 * they were written. processEvent advances the event held in eventId[0] by its type,
 * eventData[id][1], and uses vars[43], vars[44] and vars[47] as per-event counters that every
 * completion path resets. unlockTile records milestones and dialog flags, and resetState and
 * clearEvent return the mode and event state to their defaults.
 */
package unnamed;

public final class MathUtil extends BaseCanvas
{
    /**
     * Used by processEvent to recompute scroll widths when a battle starts and to set scrollY for
     * event 254.
     */

    /**
     * Six counters; the code here only resets counters[0], in resetState.
     */

    /**
     * Set true when entering the mode set up with gameState value 4, and cleared when an event
     * finishes and gameState is set back to 7.
     */

    /**
     * Supplies the position, direction, timer and offset fields that saveState writes, and the
     * offsets that a type-9 choice deducts from.
     */

    /**
     * Starts empty; event 237 reads enemies[1].posX, so it needs at least two entries before that
     * event completes.
     */

    /**
     * Starts empty rather than null; unlockTile and several event completions index into it.
     */

    /**
     * Passed to drawPart on every frame of an event animation that is still running.
     */

    /**
     * Camera origin, x at index 0 and y at index 1. moveActor wraps actors relative to it, and
     * saveState stores both values.
     */

    /**
     * Passed to pushInt, with 7 when an event ends and 4 when a battle-style mode begins.
     */

    /**
     * Passed to pushByte with 0 when an event ends, 12 in resetState and 28 for event 41.
     */

    /**
     * Cleared by clearEvent together with eventId[0] and vars[38].
     */

    /**
     * processEvent passes eventTable[0][0] to playMusic when a type-8 event finishes.
     */

    /**
     * Static and null until assigned elsewhere; the stage-2 branch of a type-9 result 3 reads
     * battleStats[0][2] and battleStats[0][3].
     */

    /**
     * Raised by 1000 / milestones.length for each newly reached milestone, and saved by saveState.
     */


    /**
     * Set true the first time any milestone is reached in unlockTile.
     */

    
    /**
     * Writes every section in sequence into one int buffer, then serializes the whole buffer. The
     * layout is purely positional, so adding, removing or reordering a section shifts every later
     * offset, and any loading code must change with it.
     */
    private void saveState() {
        // Slots that are never filled stay 0 but are still serialized, so every save is exactly
        // 5000 * 4 + 1 = 20001 bytes; the sections together must fit below 5000 entries or the
        // writes throw ArrayIndexOutOfBoundsException.
        final int[] toNarrow = new int[5000];
        final byte[] writeTo = new byte[toNarrow.length * 4 + 1];
        // Byte 0 is a header with value 1, and the packed ints start at byte 1; the same value is
        // mirrored into vars[34].
        writeTo[0] = 1;
        this.vars[34] = (short)writeTo[0];
        // stage and roomId occupy indices 0 and 1, so the variable-length sections start at
        // index 2.
        toNarrow[0] = this.stage;
        toNarrow[1] = this.roomId;
        // Two passes over cellGrid: the first saves component 0 of every entry and the second
        // saves component 6, in each case skipping the k = 0 entry.
        int n = flattenShorts(toNarrow, 2, this.cellGrid, 0);
        n = flattenShorts(toNarrow, n, this.cellGrid, 6);
        n = flattenBytes(toNarrow, n, this.slotTable);
        for (int i = 0; i < this.statusValues.length; ++i) {
            toNarrow[n++] = this.statusValues[i];
        }
        for (int i = 0; i < this.cooldownTimers.length; ++i) {
            toNarrow[n++] = this.cooldownTimers[i];
        }
        for (int i = 0; i < this.storyFlags.length; ++i) {
            toNarrow[n++] = this.storyFlags[i];
        }
        // Each list is padded with -1 up to a fixed count, so later offsets do not depend on how
        // full the list is; for example, mapDataASize = 4 with slotOrder {2, 5} writes 2, 5, -1, -1.
        n = flattenPadded(toNarrow, n, this.mapDataASize, this.slotOrder);
        n = flattenPadded(toNarrow, n, this.mapDataBSize, this.mapDataB);
        n = flattenPadded(toNarrow, n, this.mapDataCSize, this.mapDataC);
        n = flattenPadded(toNarrow, n, this.mapDataDSize, this.mapDataD);
        for (int i = 0; i < this.groupCounts.length; ++i) {
            toNarrow[n++] = this.groupCounts[i];
        }
        for (int i = 0; i < this.itemCounts.length; ++i) {
            toNarrow[n++] = this.itemCounts[i];
        }
        // Player and camera scalars in a fixed order; only element [1] of sizes and cooldowns is
        // saved, and after the write the method copies those saved values into element [0].
        toNarrow[n++] = this.player.x;
        toNarrow[n++] = this.player.y;
        toNarrow[n++] = this.player.levels[0];
        toNarrow[n++] = this.player.attack[0];
        toNarrow[n++] = this.player.defense[0];
        toNarrow[n++] = this.player.stance;
        toNarrow[n++] = this.player.weaponRank;
        toNarrow[n++] = this.player.lastDirection;
        toNarrow[n++] = this.player.wallDirection;
        toNarrow[n++] = this.player.hp[1];
        toNarrow[n++] = this.player.mp[1];
        toNarrow[n++] = this.player.exp[0];
        toNarrow[n++] = this.player.offsets[0];
        toNarrow[n++] = this.cameraPos[0];
        toNarrow[n++] = this.cameraPos[1];
        toNarrow[n++] = this.player.facing;
        toNarrow[n++] = this.targetZone;
        // tiles3 is jagged and empty inner arrays contribute nothing, so the length of this
        // section follows the current shape of the array.
        for (int i = 0; i < this.tiles3.length; ++i) {
            if (this.tiles3[i].length > 0) {
                for (int j = 0; j < this.tiles3[i].length; ++j) {
                    if (this.tiles3[i][j].length > 0) {
                        for (int k = 0; k < this.tiles3[i][j].length; ++k) {
                            toNarrow[n++] = this.tiles3[i][j][k];
                        }
                    }
                }
            }
        }
        n = flattenBytes(toNarrow, n, this.tiles2);
        for (int i = 0; i < this.tableA.length; ++i) {
            for (int k = 0; k < this.tableA[i].length; ++k) {
                toNarrow[n++] = this.tableA[i][k];
            }
        }
        // Saves column 0 of eventData rows 90 through 188 inclusive, 99 values; this is the id
        // range that unlockTile sorts into milestones, milestones2 and dialogFlags.
        for (int i = 90; i <= 188; ++i) {
            toNarrow[n++] = this.eventData[i][0];
        }
        for (int i = 0; i < this.milestones.length; ++i) {
            toNarrow[n++] = this.milestones[i][0];
        }
        for (int i = 0; i < this.milestones2.length; ++i) {
            toNarrow[n++] = this.milestones2[i][0];
        }
        for (int i = 0; i < this.tableF.length; ++i) {
            toNarrow[n++] = this.tableF[i];
        }
        for (int i = 0; i < this.tableG.length; ++i) {
            toNarrow[n++] = this.tableG[i];
        }
        for (int i = 0; i < this.tableH.length; ++i) {
            toNarrow[n++] = this.tableH[i];
        }
        for (int i = 0; i < this.tableI.length; ++i) {
            toNarrow[n++] = this.tableI[i];
        }
        for (int i = 0; i < this.tableJ.length; ++i) {
            toNarrow[n++] = this.tableJ[i];
        }
        for (int i = 0; i < this.tableK.length; ++i) {
            toNarrow[n++] = this.tableK[i];
        }
        for (int i = 0; i < this.tableL.length; ++i) {
            toNarrow[n++] = this.tableL[i];
        }
        for (int i = 0; i < this.tableM.length; ++i) {
            toNarrow[n++] = this.tableM[i];
        }
        for (int i = 0; i < this.tableN.length; ++i) {
            toNarrow[n++] = this.tableN[i];
        }
        for (int i = 0; i < this.dialogFlags.length; ++i) {
            for (int k = 0; k < this.dialogFlags[i].length; ++k) {
                toNarrow[n++] = this.dialogFlags[i][k];
            }
        }
        for (int i = 0; i < this.tableL2.length; ++i) {
            toNarrow[n++] = this.tableL2[i];
        }
        for (int i = 0; i < this.tableM2.length; ++i) {
            toNarrow[n++] = this.tableM2[i];
        }
        // Column 3 of every actorData entry, starting at entry 1, followed by three scalars and
        // tableE.
        n = flattenColumn(toNarrow, n, this.actorData);
        toNarrow[n++] = this.vars[132];
        toNarrow[n++] = this.progress;
        toNarrow[n++] = this.bonus;
        for (int i = 0; i < this.tableE.length; ++i) {
            toNarrow[n++] = this.tableE[i];
        }
        // Writes the same actorData column again, this time from the fixed index 2310; the
        // returned index is discarded because n is reset on the next line.
        n = flattenColumn(toNarrow, 2310, this.actorData);
        // n now indexes the byte buffer, starting just after the header byte.
        n = 1;
        writeTo[0] = 1;
        // Covers all 5000 slots, written or not; each int becomes the 4 bytes returned by
        // Utils.toBytes and lands at bytes 1 + 4*i through 4 + 4*i.
        for (int i = 0; i < toNarrow.length; ++i) {
            final byte[] b = Utils.toBytes((long)toNarrow[i], 4);
            for (int k = 0; k < b.length; ++k) {
                writeTo[n++] = b[k];
            }
        }
        // An empty store receives the buffer as a new record; otherwise record 1 is overwritten,
        // so the store holds one save at a time. The store is closed before the method returns.
        final RecordStoreManager test = new RecordStoreManager(storeName);
        if(test.getRecordCount() == 0) {
            test.addRecord(writeTo, 0, writeTo.length);
        } else {
            test.setRecord(1, writeTo, 0, writeTo.length);
        }
        test.closeStore();
        // The in-memory [0] values are aligned with the [1] values that were just saved.
        this.player.hp[0] = this.player.hp[1];
        this.player.mp[0] = this.player.mp[1];
    }
    
    // Copies bytes until the first negative value.
    private static byte[] toByteArray(final int[] n, int var, final int amount) {
        // Reads up to amount ints starting at var and narrows each to a byte. The first negative
        // byte ends the copy, and the result holds only the bytes before it; for example, {65, 66,
        // -1, 70} with amount 4 gives {65, 66}. Because of the narrowing, an int such as 200
        // becomes -56 and also ends the copy. When no byte is negative, all amount bytes are
        // returned.
        byte[] out = new byte[amount];
        final byte[] temp = new byte[amount];
        for (int i = 0; i < temp.length; ++i) {
            temp[i] = (byte)n[var++];
            if (temp[i] < 0) {
                out = new byte[i];
                break;
            }
        }
        for(int i = 0; i < out.length; i++) {
            out[i] = temp[i];
        }
        return out;
    }

    // Writes "amount" values from data, padding with -1 past its end.
    private static int flattenPadded(final int[] n, int var, final int amount,
            final byte[] data) {
        // When amount is smaller than data.length, only the first amount bytes are written. Byte
        // values are sign-extended, so a stored byte of -3 is written as -3. Returns the index
        // just past the written block.
        for (int i = 0; i < amount; ++i) {
            if (i < data.length) {
                n[var++] = (int)data[i];
            }else {
                n[var++] = -1;
            }
        }
        return var;
    }

    /**
     * Walks a four-level array in i, j, k order and writes component index of each innermost
     * array, skipping k = 0 in every [i][j]. Every innermost array reached must be longer than
     * index. Empty first-level entries are skipped, and the return value is the next free slot.
     */
    private static int flattenShorts(final int[] n_vast, int var, final short[][][][] modify, final int index) {
        for (int i = 0; i < modify.length; i++) {
            if (modify[i].length > 0) {
                for(int j = 0; j < modify[i].length; j++) {
                    for(int k = 1; k < modify[i][j].length; k++) {
                        n_vast[var++] = (int)modify[i][j][k][index];
                    }
                }
            }
        }
        return (int)var;
    }

    /**
     * Mirrors flattenShorts and uses the same traversal and the same k = 0 skip. Each int passes
     * through a byte cast before it is stored in the short slot, so only its low 8 bits,
     * sign-extended, are kept; 300 is stored as 44.
     */
    private static int restoreShorts(final int[] n_vast, int var, final short[][][][] modify, final int index) {
        for(int i = 0; i < modify.length; i++) {
            if(modify[i].length > 0) {
                for(int j = 0; j < modify[i].length; j++) {
                    for(int k = 1; k < modify[i][j].length; k++) {
                        modify[i][j][k][index] = (byte)n_vast[var++];
                    }
                }
            }
        }
        return (int)var;
    }
    
    /**
     * Writes every row of a two-level byte array in full, row by row, and returns the index after
     * the last value written.
     */
    private static int flattenBytes(final int[] n_vast, int var, final byte[][] modify) {
        for(int i = 0; i < modify.length; i++) {
            for(int j = 0; j < modify[i].length; j++) {
                n_vast[var++] = (int)modify[i][j];
            }
        }
        return (int)var;
    }
    
    /**
     * Fills a three-level byte array in i, j, k order from consecutive ints, narrowing each one
     * with a byte cast and skipping empty rows; returns the next unread index.
     */
    private static int restoreBytes(final int[] n_vast, int var, final byte[][][] modify) {
        for(int i = 0; i < modify.length; i++) {
            if(modify[i].length > 0) {
                for(int j = 0; j < modify[i].length; j++) {
                    if(modify[i][j].length > 0) {
                        for(int k = 0; k < modify[i][j].length; k++) {
                            modify[i][j][k] = (byte)n_vast[var++];
                        }
                    }
                }
            }
        }
        return (int)var;
    }
    
   
    /**
     * Restores column 3 of every entry from j = 1 onward, so index 0 of each row is left
     * unchanged. Each entry visited must have at least four elements.
     */
    private static int restoreColumn(final int[] n_vast, int var, final byte[][][] modify) {
        if(modify.length > 0) {
            for(int i = 0; i < modify.length; i++) {
                if(modify[i].length > 0) {
                    for(int j = 1; j < modify[i].length; j++) {
                        modify[i][j][3] = (byte)n_vast[var++];
                    }
                }
            }
        }
        return (int)var;
    }
    
    /**
     * Counterpart of restoreColumn: it writes column 3 of each entry from j = 1, so one restore
     * call consumes exactly the values one flatten call produced.
     */
    private static int flattenColumn(final int[] n_vast, int var, final byte[][][] modify) {
        if(modify.length > 0) {
            for(int i = 0; i < modify.length; i++) {
                if(modify[i].length > 0) {
                    for(int j = 1; j < modify[i].length; j++) {
                        n_vast[var++] = (int)modify[i][j][3];
                    }
                }
            }
        }
        return (int)var;
    }
    
    /**
      * Moves an actor and wraps it around the edges of the visible area.
      * @param actor The actor to move
      * @param x Horizontal step.
      * @param y Vertical step.
      * @param rangeX Horizontal margin outside the view
      * @param rangeY Vertical margin outside the view
      * @param m Movement type: 0 moves on both axes, 1 only horizontally.
      */
    private void moveActor(final Actor actor, final int x, final int y, final int rangeX, final int rangeY, final int m) {
        // Only actors whose health is 0 move; any other actor is left in place and its sprite is
        // not updated.
        if (m == 0 && actor.health == 0) {
            actor.x += x;
            actor.y += y;
            // Example: with cameraPos[0] = 100 and rangeX = 20, an actor at x 80 jumps to 360 and
            // one at x 360 jumps to 80. Because the checks form an else-if chain, at most one edge
            // wraps per call, and a horizontal wrap skips the vertical checks on that call.
            if (actor.x <= this.cameraPos[0] - rangeX) {
                actor.x = this.cameraPos[0] + 240 + rangeX;
            } else if (actor.x >= this.cameraPos[0] + 240 + rangeX) {
                actor.x = this.cameraPos[0] - rangeX;
            } else if (actor.y >= this.cameraPos[1] + 284 + rangeY) {
                actor.y = this.cameraPos[1] - rangeY;
            } else if (actor.y <= this.cameraPos[1] - rangeY) {
                actor.y = this.cameraPos[1] + 284 + rangeY;
            }
            this.updateSprite(actor);
        } else if (m == 1 && actor.health == 0) {
            actor.x += x;
            if (actor.x <= this.cameraPos[0] - rangeX) {
                actor.x = this.cameraPos[0] + 240 + rangeX;
            } else if (actor.x >= this.cameraPos[0] + 240 + rangeX) {
                actor.x = this.cameraPos[0] - rangeX;
            }
            this.updateSprite(actor);
        }
    }
    
    /**
     * Does nothing unless eventId[0] is positive and at least one of flags 53, -5, -6 or -7 is
     * set. The first switch advances animated event types frame by frame using vars[43] against
     * the matching texts length. The second block handles the choice result for type 9.
     */
    private void processEvent() {
        // Reads eventData for the current id before the eventId[0] > 0 check, so row 0 of
        // eventData must exist as well.
        System.out.println("eventData[eventId[0]][1] = " + eventData[eventId[0]][1]);
        if (eventId[0] > 0) {
            if (getFlag(53) == 1 || getFlag(-5) == 1 || getFlag(-6) == 1 || getFlag(-7) == 1) {
                // The flags are cleared here for every type except 9; type 9 leaves them set so
                // the second block below can still test them.
                if (eventData[eventId[0]][1] != 9) {
                    setFlag(53, 0);
                    setFlag(-5, 0);
                    setFlag(-6, 0);
                    setFlag(-7, 0);
                }
                switch (eventData[eventId[0]][1]) {
                    case 1: {
                        // vars[43] counts frames. Once it reaches the frame count of texts[2]
                        // for this event's animation, eventData[id][2], the id-specific completion
                        // below runs and ends with break.
                        vars[43]++;
                        if (vars[43] >= texts[2][eventData[eventId[0]][2]].length) {
                            if (eventId[0] == 43) {
                                this.eventEnded = true;
                                eventId[0] = 0;
                                this.dirty = false;
                                this.setAnimation(this.actors[vars[48]], 2, 1);
                                break;
                            }
                            if (eventId[0] == 36) {
                                if (this.storyFlags[16] == 0) {
                                    this.storyFlags[16] = 1;
                                }
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.eventEnded = true;
                                this.dirty = false;
                                this.setAnimation(this.actors[0], 2, 0);
                                break;
                            }
                            // Maps the event id to a zone: 37 to 33, 38 to 62, 42 to 72 and 44 to
                            // 124. The transition offset is targetZone * 20 - player.posX; for
                            // example, zone 62 with posX 1000 gives 240.
                            if (eventId[0] == 37 || eventId[0] == 38 || eventId[0] == 42 || eventId[0] == 44) {
                                if (eventId[0] == 37) {
                                    this.targetZone = 33;
                                } else if (eventId[0] == 38) {
                                    this.targetZone = 62;
                                } else if (eventId[0] == 42) {
                                    this.targetZone = 72;
                                } else if (eventId[0] == 44) {
                                    this.targetZone = 124;
                                }
                                this.setTransition(true, this.targetZone * 20 - this.player.x, 0, 1, 1);
                                this.updateViewport(0, this.targetZone * 20, viewHeight, 0);
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.dirty = false;
                                this.pushInt(gameState, 7);
                                this.pushByte(flags, 0);
                                break;
                            }
                            if (eventId[0] == 39) {
                                eventId[0] = 0;
                                unlockTile(202);
                                break;
                            }
                            // Event 41 switches into the mode that uses gameState value 4 and
                            // flags value 28: it sets dirty and vars[32] to 1 and refreshes the
                            // renderer's scroll widths and lists.
                            if (eventId[0] == 41) {
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.resetInput();
                                initBattle();
                                this.stopMusic();
                                this.resetInput();
                                initBattle();
                                this.renderer.updateScrollWidths();
                                vars[32] = 1;
                                this.dirty = true;
                                this.refreshLists(1);
                                this.pushInt(gameState, 4);
                                this.pushByte(flags, 28);
                                break;
                            }
                            // Event 46 stops the music and loads level 2 through setupLevel
                            // instead of returning to gameState 7.
                            if (eventId[0] == 46) {
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.resetInput();
                                initBattle();
                                this.stopMusic();
                                this.setupLevel(2);
                                break;
                            }
                            if (eventId[0] == 231) {
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.dirty = false;
                                this.pushInt(gameState, 7);
                                this.pushByte(flags, 0);
                                this.dialogFlags[4][1] = 1;
                                this.setAnimation(this.actors[1], 1, 0);
                                vars[97] = 1;
                                break;
                            }
                            if (eventId[0] == 232) {
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.dirty = false;
                                this.pushInt(gameState, 7);
                                this.pushByte(flags, 0);
                                break;
                            }
                            if (eventId[0] == 233) {
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.dirty = false;
                                this.pushInt(gameState, 7);
                                this.pushByte(flags, 0);
                                break;
                            }
                            // Event 237 transitions by the horizontal distance from the player to
                            // enemies[1], and it resets vars[47] where the other branches reset
                            // vars[43].
                            if (eventId[0] == 237) {
                                this.setTransition(true, this.enemies[1].x - this.player.x, 0, 3, 1);
                                this.dirty = false;
                                vars[47] = 0;
                                vars[44] = 0;
                                eventId[0] = 0;
                                break;
                            }
                            // Event 254 ends the event, starts a fade, loads image group 57 and
                            // places the renderer at scrollY -120.
                            if (eventId[0] == 254) {
                                this.dirty = false;
                                this.eventEnded = true;
                                vars[47] = 0;
                                vars[44] = 0;
                                eventId[0] = 0;
                                vars[127] = 2;
                                this.startFade(2, 16, 0);
                                vars[126] = 12;
                                this.loadImageGroup(57);
                                this.renderer.scrollY = -120;
                                break;
                            }
                            if (eventId[0] == 255) {
                                eventId[0] = 0;
                                this.unlockTile(202);
                                break;
                            }
                            // Any other type-1 id takes the default completion: it clears dirty,
                            // restores gameState 7 and flags 0, and resets the counters.
                            this.dirty = false;
                            this.pushInt(gameState, 7);
                            this.pushByte(flags, 0);
                            eventId[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                            break;
                        }
                        else {
                            // The animation is still running, so the frame is redrawn through
                            // drawPart using vars[13] and vars[14].
                            vars[47] = 0;
                            this.initBattle();
                            this.drawPart(this.cursor, 9, 9, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 1);
                            break;
                        }
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        vars[43]++;
                        // Types 2 to 6 use texts row type + 3, so type 2 reads row 5 and type
                        // 6 reads row 9. Their completion resets only the id and counters, and
                        // leaves dirty and gameState unchanged.
                        if (vars[43] < texts[eventData[eventId[0]][1] - 2 + 5][eventData[eventId[0]][2]].length) {
                            vars[47] = 0;
                            this.initBattle();
                            this.drawPart(this.cursor, 9, 9, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 1);
                            break;
                        }
                        eventId[0] = 0;
                        vars[43] = 0;
                        vars[44] = 0;
                        break;
                    }
                    case 8: {
                        vars[43]++;
                        // Type 8 measures against texts[0][0]. When it finishes, ids 1
                        // through 16 unlock event id + 17, which is 18 through 33, and id 236
                        // calls saveState2. Playback then moves to eventTable[0][0] with -1 as the
                        // second argument.
                        if (vars[43] >= texts[0][0][eventData[eventId[0]][2]].length) {
                            if (eventId[0] > 0 && eventId[0] <= 16) {
                                unlockTile(eventId[0] + 17);
                            }
                            if (eventId[0] == 236) {
                                this.saveState2();
                            }
                            eventId[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                            this.dirty = false;
                            this.pushInt(gameState, 7);
                            this.pushByte(flags, 0);
                            this.playMusic(this.eventTable[0][0], -1);
                            break;
                        }
                        break;
                    }
                    // Type 15 works like type 1's still-running branch but reads texts[3],
                    // and it always takes the default completion.
                    case 15:
                        vars[43]++;
                        if (vars[43] >= texts[3][eventData[eventId[0]][2]].length) {
                            eventId[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                            this.dirty = false;
                            this.pushInt(gameState, 7);
                            this.pushByte(flags, 0);
                        } else {
                            vars[47] = 0;
                            this.initBattle();
                            this.drawPart(this.cursor, 9, 9, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 1);
                        }
                        break;
                    // Type 16 finishes at once, but only for id 14; for any other id the event
                    // stays active.
                    case 16:
                        if (eventId[0] == 14) {
                            eventId[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                            this.dirty = false;
                            this.pushInt(gameState, 7);
                            this.pushByte(flags, 0);
                        }
                        break;
                }
            }
            if (getFlag(-6) == 1 || getFlag(-5) == 1 || getFlag(53) == 1) {
                if (eventData[eventId[0]][1] == 9) {
                    setFlag(-6, 0);
                    setFlag(-5, 0);
                    setFlag(53, 0);
                }
                // Only type 9 is handled here; results[0] holds the choice outcome.
                switch (eventData[eventId[0]][1]) {
                    case 9: {
                        if (eventId[0] == 201 || eventId[0] == 202 || eventId[0] == 235) {
                            if (this.results[0] == 10) {
                                // The cost in offsets[1] is deducted only when it can be paid in
                                // full; for example, offsets {500, 300} leaves 200. When it cannot
                                // be paid, event 236 is unlocked instead.
                                if (this.player.offsets[0] >= this.player.offsets[1]) {
                                    this.player.offsets[0] -= this.player.offsets[1];
                                    vars[47] = 0;
                                    vars[44] = 0;
                                    vars[51] = 2250;
                                    eventId[0] = 0;
                                    this.finishEvent();
                                    break;
                                }
                                eventId[0] = 0;
                                vars[47] = 0;
                                vars[44] = 0;
                                this.unlockTile(236);
                                break;
                            } else {
                                if (this.results[0] == 3) {
                                    // On stage 2, the event returns straight after beginStage(0)
                                    // when battleStats[0][2] exceeds battleStats[0][3], skipping
                                    // finishEvent. Otherwise it finishes, unlocks 241 and releases
                                    // role images 57.
                                    if (this.stage == 2) {
                                        if (battleStats[0][2] > battleStats[0][3]) {
                                            vars[47] = 0;
                                            vars[44] = 0;
                                            this.eventEnded = false;
                                            eventId[0] = 0;
                                            beginStage(0);
                                            return;
                                        }
                                        vars[47] = 0;
                                        vars[44] = 0;
                                        eventId[0] = 0;
                                        this.finishEvent();
                                        this.unlockTile(241);
                                        this.releaseRoleImages(57);
                                        return;
                                    }
                                    vars[47] = 0;
                                    vars[44] = 0;
                                    eventId[0] = 0;
                                    // Stages 13, 16, 20, 23, 26 and 29 trigger onEvent(2). At
                                    // stage 29 with currentStage 43, results[0] is also set to 29
                                    // before finishEvent runs.
                                    if (this.stage == 13 || this.stage == 16 || this.stage == 20 || this.stage == 23 || this.stage == 26) {
                                        this.onEvent(2);
                                    }
                                    if (this.stage == 29) {
                                        if (this.currentStage == 43) {
                                            this.onEvent(2);
                                            this.results[0] = 29;
                                        } else {
                                            this.onEvent(2);
                                        }
                                    }
                                    this.finishEvent();
                                    return;
                                }
                                vars[47] = 0;
                                vars[44] = 0;
                                eventId[0] = 0;
                                this.finishEvent();
                            }
                        } else if (eventId[0] >= 189 && eventId[0] <= 198) {
                            // Ids 189 to 198 pass the selection in vars[12] to handleChoice and
                            // then restore gameState 7.
                            this.handleChoice(vars[12]);
                            vars[44] = 0;
                            vars[47] = 0;
                            eventId[0] = 0;
                            this.dirty = false;
                            this.pushInt(gameState, 7);
                            this.pushByte(flags, 0);
                        }
                        break;
                    }
                }
            }
            else if (getFlag(-7) == 1) {
                setFlag(-7, 0);
                if (eventData[eventId[0]][1] == 9) {
                    vars[44] = 0;
                    vars[47] = 0;
                    eventId[0] = 0;
                    this.dirty = false;
                    this.pushInt(gameState, 7);
                    this.pushByte(flags, 0);
                }
            }
        }
    }
    
    private void resetState() {
        // Enters the mode using gameState value 4 and flags value 12, clears battle and input
        // state, and stops the music.
        this.dirty = true;
        this.pushInt(this.gameState, 4);
        this.pushByte(this.flags, 12);
        this.counters[0] = 0;
        clearBattle();
        resetInput();
        initBattle();
        this.stopMusic();
        // Recounts itemCounts[6..15] from scratch: each slot in slotOrder adds one at 6 +
        // slotTable[slot][1]. For example, slots 2 and 5 with group values 0 and 3 give
        // itemCounts[6] = 1 and itemCounts[9] = 1. Group values outside 0..9 index beyond
        // the cleared range.
        for (int j = 6; j <= 15; ++j) {
            this.itemCounts[j] = 0;
        }
        for (int i = 0; i < this.slotOrder.length; i++) {
            this.itemCounts[6 + this.slotTable[this.slotOrder[i]][1]]++;
        }
    }

    // Marks an event as reached and applies its one-time effects.
    private void unlockTile(final int id) {
        // An id whose eventData[id][0] is 0 is ignored completely.
        if (this.eventData[id][0] != 0) {
            // The vars[124] timer is set to 12 only when it is not already running, so repeated
            // unlocks do not extend it.
            if (vars[124] <= 0) {
                vars[124] = 12;
            }
            // Ids 90 to 129 are milestones, 130 to 156 are milestones2 and 159 to 188 are
            // dialogFlags. Ids 157, 158 and every id outside these ranges skip this block and go
            // straight to the final removeOrInsertSortedInt.
            if ((id >= 90 && id <= 129) || (id >= 159 && id <= 188) || (id >= 130 && id <= 156)) {
                if (id < 90 || id > 129) {
                    if (id >= 159 && id <= 188) {
                        // A dialog flag is set only once; on that first set, every actor whose
                        // state equals id - 159 and whose hitFlags[0] is 0 switches animation.
                        if (this.dialogFlags[id - 159][1] == 0) {
                            this.dialogFlags[id - 159][1] = 1;
                            this.turnQueue = removeOrInsertSortedInt(this.turnQueue, id, 1, 1);
                            if (this.actors != null && this.actors.length > 0) {
                                for (int j = 0; j < this.actors.length; j++) {
                                    if (this.actors[j].state == id - 159 && this.actors[j].hitFlags[0] == 0) {
                                        this.setAnimation(this.actors[j], 1, 0);
                                    }
                                }
                            }
                        }
                    } else if (id >= 130 && id <= 156) {
                        if (this.milestones2[id - 130][0] == 0) {
                            this.milestones2[id - 130][0] = 1;
                        }
                        // Unlike the dialog and milestone paths, removeOrInsertSortedInt runs here on every call
                        // for this range, even after the milestone2 flag is already set.
                        this.turnQueue = removeOrInsertSortedInt(this.turnQueue, id, 1, 1);
                    }
                    // Returning here keeps the final removeOrInsertSortedInt from running a second time for these
                    // ids.
                    return;
                }
                // A milestone that was already reached returns early, so progress and removeOrInsertSortedInt are
                // applied only once per id.
                if (this.milestones[id - 90][0] != 0) {
                    return;
                }
                this.milestones[id - 90][0] = 1;
                this.dataReady = true;
                // The step uses integer division: 40 milestones give 25 each, for a total of
                // exactly 1000, while 30 milestones give 33 each, for a total of 990.
                final int step = 1000 / this.milestones.length;
                this.progress += step;
            }
            this.turnQueue = removeOrInsertSortedInt(this.turnQueue, id, 1, 1);
        }
    }
    
    private void clearEvent() {
        // Only event types 0 and 7 are cleared here; an active event of any other type remains in
        // eventId[0].
        if (this.eventId[0] > 0 && (this.eventData[this.eventId[0]][1] == 0 || this.eventData[this.eventId[0]][1] == 7)) {
            this.eventId[0] = 0;
            vars[38] = 0;
            this.eventActive = false;
        }
    }
    
}
