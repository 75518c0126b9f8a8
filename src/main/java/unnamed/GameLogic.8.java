/*
 * Moves the player through doors into neighbouring rooms and supplies small helpers for animation
 * columns, weighted random choice and vector scaling. The door check matches the player's tile
 * against the current map's door table, builds a thin rectangle for each door side and asks
 * rectRelation how close the player is. When a door is reached, it steps one cell outward, scans
 * rooms for the one holding that cell, writes the entry position into entryPoint and records
 * targetRoom. Each room takes five ints in rooms: a roomSizes key at offset 0, then its cell x and
 * y origin at offsets 1 and 2.
 */
package unnamed;

public final class MathUtil extends BaseCanvas {

    /**
     * Only slot 2 is written here; it is reset to 0 whenever a stage-1 room event replaces a door
     * transition.
     */



    // entry position inside the room reached through a door

    /**
     * Passed to pushInt with 34 for a normal door transition and with 37 for a stage-1 room
     * event.
     */

    /**
     * Filled by loadActorBox with the player's four bounds values, which rectRelation then compares
     * against the door rectangle.
     */


    // Checks the doors of the player's current tile and moves to the adjoining room when one is reached.
    private void checkDoorTransition(int roomIndex) {
        // Integer division turns pixel position into the tile index; with tileWidth 32, posX 70
        // gives tileX 2.
        int tileX = player.x / tileWidth;
        int tileY = player.y / tileHeight;
        int doorX = 0;
        int doorY = 0;
        int doorW = 0;
        int doorH = 0;
        // door table entries are triples: tile x, tile y, side bit mask
        for (int entry = 0; entry < doorTable[currentMap].length; entry += 3) {
            if (doorTable[currentMap][entry] == tileX && doorTable[currentMap][entry + 1] == tileY) {
                for (int side = 0; side < 4; side++) {
                    int sideMask;
                    // The mask keeps only the bit for this side, so sideMask is 1, 2, 4, 8 or 0
                    // and picks one rectangle; 1 and 2 are strips on the bottom and top edge inset
                    // by marginX, 4 and 8 are 4-pixel strips on the left and right edge.
                    switch (sideMask = doorTable[currentMap][entry + 2] & 1 << side) {
                        case 1:
                            doorX = tileX * tileWidth + marginX;
                            doorY = (tileY + 1) * tileHeight + marginY;
                            doorW = tileWidth - (marginX << 1);
                            doorH = 4;
                            break;
                        case 2:
                            doorX = tileX * tileWidth + marginX;
                            doorY = tileY * tileHeight - marginY;
                            doorW = tileWidth - (marginX << 1);
                            doorH = 24;
                            break;
                        case 4:
                            doorX = tileX * tileWidth;
                            doorY = (tileY + 1) * tileHeight - marginY;
                            doorW = 4;
                            doorH = tileHeight - marginY;
                            break;
                        case 8:
                            doorX = (tileX + 1) * tileWidth - 4;
                            doorY = (tileY + 1) * tileHeight - marginY;
                            doorW = 4;
                            doorH = tileHeight - marginY;
                            break;
                        default:
                            break;
                    }
                    loadActorBox(player, bounds2);
                    // Adding the room's cell origin to the tile index gives the cell in the shared
                    // map grid.
                    int targetX = roomInfo[roomIndex * 5 + 1] + tileX;
                    int targetY = roomInfo[roomIndex * 5 + 2] + tileY;
                    int distance;
                    // A door counts as reached only when rectRelation returns less than 3000.
                    if ((distance = rectRelation(doorX, doorY, doorW, doorH, bounds2[0], bounds2[1], bounds2[2], bounds2[3], sideMask)) < 3000) {
                        // Steps one cell out of the door: side 1 goes down, 2 up, 4 left and 8
                        // right.
                        switch (sideMask) {
                            case 1:
                                targetY++;
                                break;
                            case 2:
                                targetY--;
                                break;
                            case 4:
                                targetX--;
                                break;
                            case 8:
                                targetX++;
                                break;
                            default:
                                break;
                        }
                        int dirMask = sideMask;
                        int cellY = targetY;
                        int cellX = targetX;
                        int fromRoom = roomIndex;
                        MathUtil game = this;
                        int roomOffset = 0;
                        int foundRoom;
                        // find the room containing the target cell and compute where the player enters it
                        while (true) {
                            if (roomOffset >= game.roomInfo.length) {
                                foundRoom = -1;
                                break;
                            }
                            if (cellX < game.roomInfo[roomOffset + 1] || cellX >= game.roomInfo[roomOffset + 1] + game.roomSizes[game.roomInfo[roomOffset] << 1]
                                    || cellY < game.roomInfo[roomOffset + 2] || cellY >= game.roomInfo[roomOffset + 2] + game.roomSizes[(game.roomInfo[roomOffset] << 1) + 1]) {
                                roomOffset += 5;
                                continue;
                            }
                            switch (dirMask) {
                                case 1:
                                    // Keeps the player's column, centred in its tile, shifted by
                                    // the difference of the room origins; with tileWidth 32, posX
                                    // 70 and the new room two cells further right, this gives 80 -
                                    // 64 = 16.
                                    pairBuf[0] = game.player.x / game.tileWidth * game.tileWidth + game.tileWidth / 2
                                            - (game.roomInfo[roomOffset + 1] - game.roomInfo[fromRoom * 5 + 1]) * game.tileWidth;
                                    // Going down, the player appears near the top of the new room.
                                    pairBuf[1] = 20;
                                    break;
                                case 2:
                                    pairBuf[0] = game.player.x / game.tileWidth * game.tileWidth + game.tileWidth / 2
                                            - (game.roomInfo[roomOffset + 1] - game.roomInfo[fromRoom * 5 + 1]) * game.tileWidth;
                                    // Going up, the player appears 25 pixels above the bottom of
                                    // the new room.
                                    pairBuf[1] = game.roomSizes[(game.roomInfo[roomOffset] << 1) + 1] * game.tileHeight - 25;
                                    break;
                                case 4:
                                    // Going left, the player appears 20 pixels inside the right
                                    // edge; going right, the x is 14.
                                    pairBuf[0] = game.roomSizes[game.roomInfo[roomOffset] << 1] * game.tileWidth - 20;
                                    // Vertical position is kept and only shifted by the difference
                                    // in the rooms' y origins.
                                    pairBuf[1] = game.player.y - (game.roomInfo[roomOffset + 2] - game.roomInfo[fromRoom * 5 + 2]) * game.tileHeight;
                                    break;
                                case 8:
                                    pairBuf[0] = 14;
                                    pairBuf[1] = game.player.y - (game.roomInfo[roomOffset + 2] - game.roomInfo[fromRoom * 5 + 2]) * game.tileHeight;
                                    break;
                                default:
                                    break;
                            }
                            foundRoom = roomOffset / 5;
                            break;
                        }
                        // targetRoom is written even when no room was found or the transition is
                        // not taken below.
                        targetRoom = foundRoom;
                        // Because && binds tighter than ||, doors 1 and 2 need no further check,
                        // while side doors need the matching facing (2 for side 4, 1 for side 8)
                        // and states[0] of 1, 2 or 8; a found room is always required.
                        if ((sideMask == 1 || sideMask == 2 || (sideMask == 4 && player.facing == 2 || sideMask == 8 && player.facing == 1)
                                && (player.layerIndex[0] == 1 || player.layerIndex[0] == 2 || player.layerIndex[0] == 8)) && targetRoom >= 0) {
                            // On stage 1 these three checks start a room event in place of the
                            // transition and continue with the next side while its event flag is
                            // still 0.
                            if (stage == 1 && targetRoom == 5 && storyFlags[17] == 0) {
                                vars[16] = 50;
                                pushInt(gameState, 37);
                                counters2[2] = 0;
                                continue;
                            }
                            // Leaving room 5 early stores the intended room in pendingRoom before
                            // the event starts.
                            if (stage == 1 && roomIndex == 5 && storyFlags[31] == 0) {
                                pendingRoom = targetRoom;
                                vars[16] = 51;
                                pushInt(gameState, 37);
                                counters2[2] = 0;
                                continue;
                            }
                            if (stage == 1 && targetRoom == 9 && storyFlags[32] == 0) {
                                roomVisited[stage][targetRoom] = 1;
                                int visitedCount = 0;
                                for (int idx = 0; idx < roomVisited[stage].length; idx++) {
                                    if (roomVisited[stage][idx] == 1) {
                                        visitedCount++;
                                    }
                                }
                                // Counts visited rooms as a whole percentage; 3 of 12 visited
                                // gives 25.
                                sceneProgress[stage] = (byte) (visitedCount * 100 / roomVisited[stage].length);
                                vars[16] = 52;
                                pushInt(gameState, 37);
                                counters2[2] = 0;
                                continue;
                            }
                            dirty = true;
                            // Stores the camera position divided by 320 plus the current room's
                            // origin; the return then stops after the first door taken.
                            vars[17] = (short) (cameraPos[0] / 320 + roomInfo[roomIndex * 5 + 1]);
                            vars[18] = (short) (cameraPos[1] / 320 + roomInfo[roomIndex * 5 + 2]);
                            pushInt(gameState, 34);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives frame modulo 4 for frames 0 to 11 and -1 for any other frame; frame 9 gives column 1.
     */
    private static int columnOf(int frame) {
        int column = -1;
        switch (frame) {
            case 0:
            case 4:
            case 8:
                column = 0;
                break;
            case 1:
            case 5:
            case 9:
                column = 1;
                break;
            case 2:
            case 6:
            case 10:
                column = 2;
                break;
            case 3:
            case 7:
            case 11:
                column = 3;
                break;
            default:
                break;
        }
        return column;
    }

    // Picks an index at random, each weighted by its percentage in the array.
    private static int pickWeighted(byte[] weights) {
        int picked = -1;
        int roll = randomIndex(100);
        int cumulative = 0;
        for (int idx = 0; idx < weights.length; idx++) {
            // Each index owns the band from the running total up to total plus its weight; with
            // weights {50, 30, 20} a roll of 65 falls in 50 to 79 and picks 1. A roll past the
            // summed weights leaves -1.
            if (roll >= cumulative && roll < cumulative + weights[idx]) {
                picked = idx;
                break;
            }
            cumulative += weights[idx];
        }
        return picked;
    }

    // Scales the vector (dx, dy) to the given length; the third element flags a zero vector.
    private static int[] scaleVector(long dx, long dy, long length) {
        int[] result = {0, 0, 0};
        int magnitude;
        // isqrt of the squared length gives the magnitude; a zero vector returns {0, 0, 1}.
        if ((magnitude = isqrt(dx * dx + dy * dy)) == 0) {
            result[2] = 1;
            return result;
        }
        if (dy != 0L) {
            // Multiplying in long before dividing keeps length*dx from overflowing int; dx 3, dy
            // 4, length 10 gives magnitude 5 and {6, 8}.
            result[0] = (int) (length * dx / magnitude);
        }
        if (dx != 0L) {
            result[1] = (int) (length * dy / magnitude);
        }
        if (dx == 0L) {
            result[0] = 0;
            // On an axis the component is plus or minus length: masking off the low 31 bits and
            // shifting yields -1 for a negative dy, so dy -7 with length 10 gives -10.
            result[1] = (int) (length + 2L * length * ((dy & ~0x7fffffffL) >> 31));
        }
        if (dy == 0L) {
            result[1] = 0;
            result[0] = (int) (length + 2L * length * ((dx & ~0x7fffffffL) >> 31));
        }
        return result;
    }
}
