/*
 * Moves the player through doors into neighbouring rooms and supplies small helpers for animation
 * columns, weighted random choice and vector scaling. The door check matches the player's tile
 * against the current map's door table, builds a thin rectangle for each door side and asks
 * doorDistance how close the player is. When a door is reached, it steps one cell outward, scans
 * rooms for the one holding that cell, writes the entry position into entryPoint and records
 * targetRoom. Each room takes five ints in rooms: a roomSizes key at offset 0, then its cell x and
 * y origin at offsets 1 and 2.
 */
package unnamed;

public final class GameLogic extends BaseCanvas {
    private boolean doorEntered = false;
    /**
     * Only slot 2 is written here; it is reset to 0 whenever a stage-1 room event replaces a door
     * transition.
     */
    private int[] doorCounters = new int[4];
    public PlayerState player;
    public int[] cameraPos = new int[2];
    // entry position inside the room reached through a door
    private static int[] entryPoint = new int[2];
    /**
     * Passed to setState with 34 for a normal door transition and with 37 for a stage-1 room
     * event.
     */
    int[] doorStateArgs = {40, 33};
    /**
     * Filled by getBounds with the player's four bounds values, which doorDistance then compares
     * against the door rectangle.
     */
    private int[] playerRect = new int[4];

    // Checks the doors of the player's current tile and moves to the adjoining room when one is reached.
    private void checkDoorTransition(int roomIndex) {
        // Integer division turns pixel position into the tile index; with tileWidth 32, posX 70
        // gives tileX 2.
        int tileX = player.posX / tileWidth;
        int tileY = player.posY / tileHeight;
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
                    getBounds(player, playerRect);
                    // Adding the room's cell origin to the tile index gives the cell in the shared
                    // map grid.
                    int targetX = rooms[roomIndex * 5 + 1] + tileX;
                    int targetY = rooms[roomIndex * 5 + 2] + tileY;
                    int distance;
                    // A door counts as reached only when doorDistance returns less than 3000.
                    if ((distance = doorDistance(doorX, doorY, doorW, doorH, playerRect[0], playerRect[1], playerRect[2], playerRect[3], sideMask)) < 3000) {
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
                        GameLogic game = this;
                        int roomOffset = 0;
                        int foundRoom;
                        // find the room containing the target cell and compute where the player enters it
                        while (true) {
                            if (roomOffset >= game.rooms.length) {
                                foundRoom = -1;
                                break;
                            }
                            if (cellX < game.rooms[roomOffset + 1] || cellX >= game.rooms[roomOffset + 1] + game.roomSizes[game.rooms[roomOffset] << 1]
                                    || cellY < game.rooms[roomOffset + 2] || cellY >= game.rooms[roomOffset + 2] + game.roomSizes[(game.rooms[roomOffset] << 1) + 1]) {
                                roomOffset += 5;
                                continue;
                            }
                            switch (dirMask) {
                                case 1:
                                    // Keeps the player's column, centred in its tile, shifted by
                                    // the difference of the room origins; with tileWidth 32, posX
                                    // 70 and the new room two cells further right, this gives 80 -
                                    // 64 = 16.
                                    entryPoint[0] = game.player.posX / game.tileWidth * game.tileWidth + game.tileWidth / 2
                                            - (game.rooms[roomOffset + 1] - game.rooms[fromRoom * 5 + 1]) * game.tileWidth;
                                    // Going down, the player appears near the top of the new room.
                                    entryPoint[1] = 20;
                                    break;
                                case 2:
                                    entryPoint[0] = game.player.posX / game.tileWidth * game.tileWidth + game.tileWidth / 2
                                            - (game.rooms[roomOffset + 1] - game.rooms[fromRoom * 5 + 1]) * game.tileWidth;
                                    // Going up, the player appears 25 pixels above the bottom of
                                    // the new room.
                                    entryPoint[1] = game.roomSizes[(game.rooms[roomOffset] << 1) + 1] * game.tileHeight - 25;
                                    break;
                                case 4:
                                    // Going left, the player appears 20 pixels inside the right
                                    // edge; going right, the x is 14.
                                    entryPoint[0] = game.roomSizes[game.rooms[roomOffset] << 1] * game.tileWidth - 20;
                                    // Vertical position is kept and only shifted by the difference
                                    // in the rooms' y origins.
                                    entryPoint[1] = game.player.posY - (game.rooms[roomOffset + 2] - game.rooms[fromRoom * 5 + 2]) * game.tileHeight;
                                    break;
                                case 8:
                                    entryPoint[0] = 14;
                                    entryPoint[1] = game.player.posY - (game.rooms[roomOffset + 2] - game.rooms[fromRoom * 5 + 2]) * game.tileHeight;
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
                                && (player.states[0] == 1 || player.states[0] == 2 || player.states[0] == 8)) && targetRoom >= 0) {
                            // On stage 1 these three checks start a room event in place of the
                            // transition and continue with the next side while its event flag is
                            // still 0.
                            if (stage == 1 && targetRoom == 5 && eventFlags[17] == 0) {
                                stateVars[16] = 50;
                                setState(doorStateArgs, 37);
                                doorCounters[2] = 0;
                                continue;
                            }
                            // Leaving room 5 early stores the intended room in pendingRoom before
                            // the event starts.
                            if (stage == 1 && roomIndex == 5 && eventFlags[31] == 0) {
                                pendingRoom = targetRoom;
                                stateVars[16] = 51;
                                setState(doorStateArgs, 37);
                                doorCounters[2] = 0;
                                continue;
                            }
                            if (stage == 1 && targetRoom == 9 && eventFlags[32] == 0) {
                                visitedRooms[stage][targetRoom] = 1;
                                int visitedCount = 0;
                                for (int idx = 0; idx < visitedRooms[stage].length; idx++) {
                                    if (visitedRooms[stage][idx] == 1) {
                                        visitedCount++;
                                    }
                                }
                                // Counts visited rooms as a whole percentage; 3 of 12 visited
                                // gives 25.
                                explorePercent[stage] = (byte) (visitedCount * 100 / visitedRooms[stage].length);
                                stateVars[16] = 52;
                                setState(doorStateArgs, 37);
                                doorCounters[2] = 0;
                                continue;
                            }
                            doorEntered = true;
                            // Stores the camera position divided by 320 plus the current room's
                            // origin; the return then stops after the first door taken.
                            stateVars[17] = (short) (cameraPos[0] / 320 + rooms[roomIndex * 5 + 1]);
                            stateVars[18] = (short) (cameraPos[1] / 320 + rooms[roomIndex * 5 + 2]);
                            setState(doorStateArgs, 34);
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
        int roll = randomInt(100);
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
