/*
 * Moves heroes through a tile map, loads maps and the images they need, and fills the per-sprite
 * records that the renderer draws from, on top of the canvas state it extends. loadMap parses a
 * map resource into tile layers and entity arrays, and creates sprite sheets in the shared
 * Hero.roleCache and images in the images cache only when they are missing. Movement works against
 * that map through getMapCollision: updateHorizontal clamps a target x with clampPosition, using
 * either the map edges or the static bounds set by updateViewport, then walks toward it, while
 * updateVertical follows a jump's per-frame offsets. fillSpriteData builds a sprite's int record
 * and drawFrame hands it to the renderer. resume and pause switch the renderer's active flag on
 * and off.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class MathUtil extends BaseCanvas {


    /**
     * Sized in loadMap from whichever of layer types 7, 8 or 9 matches the stage's variant in
     * roomInfo; the other two types leave it untouched.
     */




    /**
     * One grid indexed [x][y] in tiles, sized from the map header and filled by type 2 records.
     */

    /**
     * Each of these layer arrays holds flat x, y, value triplets, one array per layer record;
     * loadMap allocates room for 1 ground, 3 layerB, 2 front and 1 layerD layer per map.
     */






    /**
     * Static, so it is shared by every instance; updateHorizontal reads [0] and [1] as the x range
     * for heroes whose levelIndex is 0.
     */

    /**
     * One lazily created single-image array per frameSeq slot, filled by loadSceneImage.
     */

    /**
     * gameState[0] decides in resume whether play is diverted to state 29.
     */

    /**
     * Receives the previous gameState[0] when resume switches to state 29.
     */



    /**
     * Indexed through flagIndex; resetFlags replaces it with a zeroed array of the same length.
     */

    /**
     * Image cache indexed by image id; loadImageGroup fills empty slots and drawFrame passes the
     * whole array to the renderer.
     */

    /**
     * tempMidiA and heights hold the base and variant color arrays only while one palette image is
     * being built, and are nulled afterwards.
     */


    /**
     * Image ids for the 12 frames slots: 150, 156, 162 and 165 load directly, and every other id
     * is a palette variant of one of them.
     */



    /**
     * Static and read by loadMap for type 5 records, so it must be assigned before such a map is
     * loaded.
     */


    /**
     * Moves the hero vertically for one tick and returns the last getMapCollision result. With no
     * jump running, y2 starts equal to y, so currentTile decides the direction.
     */
    private int updateVertical(SpriteData hero) {
        hero.y2 = hero.y;
        if (hero.jumping) {
            // This frame's offset is added to the target and also stored in currentTile, whose
            // sign picks the direction of the stepping loops below.
            hero.y2 += hero.currentTile = motionData[hero.y3][hero.scene][hero.jumpFrame];
            // keyStates[9] is cleared when hero.level equals the last index of the current offset
            // sequence.
            if (hero.levelIndex == 0 && hero.keyStates[9] && hero.cooldown == motionData[hero.y3][hero.scene].length - 1) {
                hero.keyStates[9] = false;
            }

            // jumpFrame stops at the last index, so each later call repeats the final offset.
            if (hero.jumpFrame < motionData[hero.y3][hero.scene].length - 1) {
                ++hero.jumpFrame;
            }
        }

        // Both loops keep stepping only while getMapCollision returns 3000; any other value stops
        // the hero at the current step.
        int result = 3000;
        if (hero.currentTile <= 0) {
            // Steps up 2 units at a time. For y=100 and y2=90 the hero can reach y=70, because the
            // loop runs while y > y2 - 20. The update clause clears moveSpeed's low two bits after
            // each step and keeps the horizontal bits 4 and 8.
            for (; result == 3000 && hero.y > hero.y2 - 20; hero.moveSpeed &= 12) {
                hero.y -= 2;
                result = this.getMapCollision(hero, 2, true);
            }
        } else if (hero.currentTile > 0) {
            // Steps down 2 units at a time and stops at y2 or at the first result other than 3000,
            // checking with mode 1 where the upward loop uses mode 2.
            for (; result == 3000 && hero.y < hero.y2; hero.moveSpeed &= 12) {
                hero.y += 2;
                result = this.getMapCollision(hero, 1, true);
            }
        }

        int distance = result;
        if (hero.levelIndex == 0) {
            // A result from 1000 up to 2999 counts as a hit. 3000, anything at or above it, and
            // anything below 1000 fall to the else branch, which commits the full target.
            if (result >= 1000 && result < 3000) {
                if (hero.currentTile <= 0) {
                    hero.keyStates[4] = false;
                    hero.keyStates[6] = false;
                    hero.keyStates[14] = false;
                    hero.keyStates[5] = true;
                    hero.moveSpeed &= 12;
                    // For example, if motionData[values[90]][0][0] is 14, the threshold is 14*10/7
                    // = 20. An upward offset of -15 (magnitude 15) takes the first branch, and -25
                    // takes the else branch, which sets keyStates[15].
                    if (-this.player.currentTile < this.motionData[this.vars[90]][0][0] * 10 / 7
                            && hero.layerIndex[0] != 4) {
                        if (hero.layerIndex[0] == 9) {
                            this.player.hit = true;
                            // A zero horizontal direction pushes entry 3 and a set direction
                            // pushes entry 2.
                            if ((hero.moveSpeed & 12) == 0)
                                this.updateMap(this.player, 3, 0);
                            else
                                this.updateMap(this.player, 2, 0);
                        }
                    } else {
                        this.player.keyStates[15] = true;
                        hero.moveSpeed &= 3;
                        this.player.hit = true;
                        // Entry 10 is skipped only when the player's layerIndex[0] is 39 and
                        // heroLocked is nonzero.
                        if (this.player.layerIndex[0] != 39 || heroLocked == 0)
                            updateMap(this.player, 10, 0);
                    }

                    this.player.startMotion(this.motionData, this.vars[90], 2, 0);
                } else if (hero.keyStates[4]) {
                    this.player.hit = true;
                    this.updateMap(this.player, 9, 0);
                    this.player.startMotion(this.motionData, this.vars[90], 1, 0);
                } else {
                    this.player.startMotion(this.motionData, this.vars[90], 2, 0);
                }

                if (hero.keyStates[9]) {
                    hero.keyStates[9] = false;
                }

                // Snaps the target to where stepping stopped, so the next call starts from the
                // blocked position.
                hero.y2 = hero.y;
            } else {
                // With no hit in range, the hero jumps straight to the target and the 2-unit steps
                // taken above are discarded.
                hero.y = hero.y2;
                // A hero in state 5 with no hit switches to state 4, pushes entry 9, advances with
                // mode 1 and sets moveSpeed bit 2.
                if (hero.keyStates[5]) {
                    this.player.hit = true;
                    this.updateMap(this.player, 9, 0);
                    this.player.startMotion(this.motionData, this.vars[90], 1, 0);
                    this.player.moveSpeed |= 2;
                    hero.keyStates[5] = false;
                    hero.keyStates[4] = true;
                }
            }
        } else if (hero.levelIndex == 30 && result >= 1000 && result < 3000) {
            if (hero.keyStates[4] && hero.currentTile < 0) {
                hero.keyStates[4] = false;
                hero.keyStates[6] = false;
                hero.keyStates[14] = false;
                hero.keyStates[5] = true;
                hero.moveSpeed &= 12;
                if (hero.levelIndex == 30) {
                    hero.actionState = 0;
                }
            }

            if ((hero.moveSpeed & 3) == 0 && !hero.keyStates[4]) {
                hero.keyStates[5] = true;
                hero.keyStates[4] = false;
                hero.currentTile = 0;
                hero.sizes[0] = 0;
                if (hero.levelIndex == 30 && hero.actionState == 1) {
                    hero.actionState = 0;
                }

                // lastAnim values 6 to 15 are mapped through imageIds to choose the settling
                // animation.
                if (hero.lastAnim >= 6 && hero.lastAnim <= 15) {
                    this.setAnimation(hero, this.imageIds[hero.lastAnim], 0);
                    hero.actionState = 0;
                }
            }
        }

        return distance;
    }

    /**
     * Clamps targetX first, so the hero never walks past 6 units inside the map edges (levelIndex
     * above 0) or inside bounds[0..1] (levelIndex 0).
     */
    private int updateHorizontal(SpriteData hero) {
        if (hero.levelIndex > 0)
            clampPosition(hero, 6, mapWidth - 6);
        else
            clampPosition(hero, bounds[0] + 6, bounds[1] - 6);

        int result = 3000;
        // Walks 10 units per step without overshooting: from x=100 toward 125 it visits 110, 120
        // and 125. It tests each step with the hero's horizontal bits and stops at the first
        // result other than 3000.
        while (result == 3000 && hero.x != hero.targetX) {
            if (hero.x < hero.targetX) {
                hero.x += 10;
                if (hero.x > hero.targetX) {
                    hero.x = hero.targetX;
                }
            } else if (hero.x > hero.targetX) {
                hero.x -= 10;
                if (hero.x < hero.targetX) {
                    hero.x = hero.targetX;
                }
            }
            result = this.getMapCollision(hero, hero.moveSpeed & 12, true);
        }

        // Resetting targetX to x drops any blocked remainder, so it is not retried on the next
        // tick.
        hero.targetX = hero.x;
        int distance = result;
        hero.targetX = hero.x;
        return distance;
    }

    /**
     * Sets bounds[1] and bounds[2] from the camera, adding 16 unless the camera is within 32 of
     * the map's far edge. With mapWidth 640, cameraX 100 gives 116 and cameraX 620 gives 620.
     * bounds[0] and bounds[3] are always 0.
     */
    private void updateViewport(int limit, int cameraX, int cameraY, int unused) {
        bounds[0] = 0;
        bounds[1] = cameraX < mapWidth - 32 ? cameraX + 16 : cameraX;
        bounds[2] = cameraY < mapHeight - 32 ? cameraY + 16 : cameraY;
        bounds[3] = 0;
    }

    /**
     * Sets targetX from x and sizes[0]: horizontal bits equal to 4 subtract it and bits equal to 8
     * add it. For example, x=10, sizes[0]=8 and bits 4 give 2, which min=6 raises to 6. If min
     * exceeds max, max wins because it is applied last.
     */
    private static void clampPosition(SpriteData player, int min, int max) {
        int currentPosition = player.x;
        player.targetX = currentPosition;
        if ((player.moveSpeed & 12) == 4) {
            player.targetX = currentPosition - player.sizes[0];
        } else if ((player.moveSpeed & 12) == 8) {
            player.targetX = currentPosition + player.sizes[0];
        }
        if (player.targetX <= min) {
            player.targetX = min;
        }
        if (player.targetX >= max) {
            player.targetX = max;
        }
    }

    /**
     * Flags are zeroed on every resume, and music is released first when currentMusic is 0 or
     * above.
     */
    public final void resume() {
        resetFlags();
        if (currentMusic >= 0) {
            releaseMusic();
        }

        switch (gameState[0]) {
            case 28:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                break;
            default:
                // Any state outside 28 and 32 to 42 is saved in lives and replaced by 29, unless
                // it is already 29 or flags[0] is 35, 36 or 37.
                if (gameState[0] != 29 && flags[0] != 35 && flags[0] != 37 && flags[0] != 36) {
                    lives = gameState[0];
                    gameState[0] = 29;
                    renderer.repaint();
                    // serviceRepaints blocks until the state-29 frame is painted, so that frame is
                    // shown before the renderer is marked active.
                    renderer.serviceRepaints();
                }
        }

        renderer.active = true;
    }

    public final void pause() {
        // Clearing active before the collection hint stops the renderer's work while paused.
        renderer.active = false;
        System.gc();
    }

    /**
     * Maps a flag key to its slot in flags2 through the inherited indexOfInt over flagKeys.
     */
    private int flagIndex(int flagKey) {
        return indexOfInt(flagKey, flagKeys);
    }

    /**
     * Keys that indexOfInt reports as negative are ignored, so setting an unknown flag changes
     * nothing.
     */
    public final void setFlag(int flagKey, int value) {
        int flagIdx = this.flagIndex(flagKey);
        if (flagIdx >= 0) {
            this.flags2[flagIdx] = value;
        }
    }

    private void resetFlags() {
        this.flags2 = new int[this.flags2.length];
    }

    /**
     * Uses the slot from flagIndex directly to index flags2.
     */
    private int getFlag(int flagKey) {

        int flagIdx = this.flagIndex(flagKey);
        return this.flags2[flagIdx];
    }

    /**
     * Loads every image id listed in imageSlots[id] whose images slot is still empty, so repeated
     * calls reuse cached images.
     */
    private void loadImageGroup(int id) {
        if (imageSlots[id].length > 0) {
            for (int idx = 0; idx < imageSlots[id].length; ++idx) {
                if (this.images[imageSlots[id][idx]] == null) {
                    // Ids 150 to 167, except 153, 154, 155, 159, 160 and 161, are scene images
                    // under /data/scene/. Every other id is loaded from /data/role/.
                    if (imageSlots[id][idx] >= 150 && imageSlots[id][idx] <= 167 &&
                            imageSlots[id][idx] != 153 && imageSlots[id][idx] != 154 &&
                            imageSlots[id][idx] != 155 && imageSlots[id][idx] != 159 &&
                            imageSlots[id][idx] != 160 && imageSlots[id][idx] != 161) {
                        // Variant ids such as 157 are built from the base image (image_156) with
                        // two color arrays, color_156 and color_157, passed to
                        // recolorImage. Base ids load their own image file.
                        if (imageSlots[id][idx] != 150 && imageSlots[id][idx] != 156 &&
                                imageSlots[id][idx] != 162 && imageSlots[id][idx] != 165) {
                            this.tempMidiA = readIntArray(openResource((new StringBuffer())
                                    .append("/data/scene/color_").append(baseImageId(imageSlots[id][idx]))
                                    .append(".mid").toString()));
                            this.heights = readIntArray(openResource((new StringBuffer())
                                    .append("/data/scene/color_").append(imageSlots[id][idx])
                                    .append(".mid").toString()));
                            this.images[imageSlots[id][idx]] = recolorImage((new StringBuffer())
                                    .append("/data/scene/image_").append(baseImageId(imageSlots[id][idx]))
                                    .append(".mid").toString(), this.tempMidiA, this.heights);
                        } else {
                            this.images[imageSlots[id][idx]] = loadImage((new StringBuffer())
                                    .append("/data/scene/image_").append(imageSlots[id][idx])
                                    .append(".mid").toString());
                        }

                        // Drops the color arrays after each scene image so they do not outlive the
                        // load.
                        this.tempMidiA = null;
                        this.heights = null;
                    } else {
                        this.images[imageSlots[id][idx]] = loadImage((new StringBuffer())
                                .append("/data/role/image_").append(imageSlots[id][idx])
                                .append(".mid").toString());
                    }
                }
            }
        }
    }

    /**
     * Maps a palette variant to its base id: 151 and 152 to 150, 157 and 158 to 156, 163 and 164
     * to 162, 166 and 167 to 165. Any other id gives 0, and the loaders only call it for variants.
     */
    private static int baseImageId(int imageId) {
        int baseId = 0;
        switch (imageId) {
            case 151:
            case 152:
                baseId = 150;
                break;
            case 157:
            case 158:
                baseId = 156;
                break;
            case 163:
            case 164:
                baseId = 162;
                break;
            case 166:
            case 167:
                baseId = 165;
                break;
        }

        return baseId;
    }

    /**
     * Loads the image for one frameSeq slot into frames[idx][0], creating the one-slot array on
     * first use and skipping an already loaded image.
     */
    private void loadSceneImage(int idx) {
        if (this.frames[idx] == null) {
            this.frames[idx] = new Image[1];
        }

        if (this.frames[idx][0] == null) {
            // Slot 4 holds 166, a variant, so it is built from image_165 with color_165 and
            // color_166. Slot 0 holds 165, a base id, and loads image_165 directly.
            if (this.frameSeq[idx] != 150 && this.frameSeq[idx] != 156 && this.frameSeq[idx] != 162 &&
                    this.frameSeq[idx] != 165) {
                this.tempMidiA = readIntArray(openResource((new StringBuffer())
                        .append("/data/scene/color_").append(baseImageId(this.frameSeq[idx]))
                        .append(".mid").toString()));
                this.heights = readIntArray(openResource((new StringBuffer())
                        .append("/data/scene/color_").append(this.frameSeq[idx])
                        .append(".mid").toString()));
                this.frames[idx][0] = recolorImage((new StringBuffer()).
                        append("/data/scene/image_").append(baseImageId(this.frameSeq[idx]))
                        .append(".mid").toString(), this.tempMidiA, this.heights);
            } else {
                this.frames[idx][0] = loadImage((new StringBuffer())
                        .append("/data/scene/image_").append(this.frameSeq[idx])
                        .append(".mid").toString());
            }
        }

        this.tempMidiA = null;
        this.heights = null;
    }

    /**
     * Parses one map resource. After a header gives the field width and sizes, each layer record
     * carries a type byte, a 4-byte count and a first value, followed by x, y, value groups.
     */
    private void loadMap(int id) {
        short objectIndex;
        byte groundIndex = -1;
        byte layerBIndex = -1;
        byte frontIndex = -1;
        byte layerDIndex = -1;
        byte[] buffer = new byte[4];
        byte[] ByteBuffer;
        byte layerCount;
        int linecount, colCount;
        byte entityType;
        short entityCount;
        int entityTotal;
        short entityX, entityY;
        int category;

        try {
            String mapFilePath = (new StringBuffer()).append("/data/map/map_").append(id)
                    .append(".mid").toString();
            // Any class's getResourceAsStream works for this absolute path; String is used to
            // reach it.
            InputStream mapFileReader = "".getClass().getResourceAsStream(mapFilePath);

            // header: layer count, then the map size in tiles
            DataInputStream mapStrmReader = new DataInputStream(mapFileReader);
            // The first 6 bytes are skipped. The next byte sets how many bytes every later size or
            // coordinate field takes.
            mapStrmReader.skip(6L);

            ByteBuffer = new byte[mapStrmReader.readByte()];
            // DataInputStream does no buffering of its own, so reads through it and through
            // mapFileReader share one stream position and stay in file order.
            mapStrmReader.read(ByteBuffer);
            layerCount = (byte) (int) bytesToInt(ByteBuffer);

            mapStrmReader.read(ByteBuffer);
            linecount = (int) bytesToInt(ByteBuffer);

            mapStrmReader.read(ByteBuffer);
            colCount = (int) bytesToInt(ByteBuffer);

            // Pixel size is the tile count times the tile size: 20 columns of 16-pixel tiles make
            // mapWidth 320.
            mapWidth = linecount * tileWidth;
            mapHeight = colCount * tileHeight;
            frontTiles = new short[2][];
            gridFlags2 = new int[2][2];
            mapData = new short[1][linecount][colCount];
            groundTiles = new short[1][];
            layerB = new short[3][];
            layerD = new short[1][];
            clearGrid();

            mapFileReader.read(ByteBuffer);
            entityCount = (short) (int) bytesToInt(ByteBuffer);

            for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
                // A value below -1 marks the start of a layer record. Layers whose first value is
                // -1 or above are skipped, and nothing more is read for them.
                if (entityCount < -1) {
                    entityType = mapStrmReader.readByte();
                    objectIndex = 0;
                    mapFileReader.read(buffer);
                    entityTotal = (int) bytesToInt(buffer);

                    mapFileReader.read(ByteBuffer);
                    entityCount = (short) (int) bytesToInt(ByteBuffer);

                    // Tile layers get three shorts per entry, for x, y and value. Types 7, 8 and 9
                    // size enemies only when roomInfo[stage*5+3] is 0, 1 or 2 respectively, with
                    // one extra slot for world 8 stage 5 and world 9 stage 6.
                    switch (entityType) {
                        case 0:
                            frontTiles[++frontIndex] = new short[entityTotal * 3];
                            break;
                        case 1:
                            layerB[++layerBIndex] = new short[entityTotal * 3];
                            break;
                        case 2:
                        default:
                            break;
                        case 3:
                            groundTiles[++groundIndex] = new short[entityTotal * 3];
                            break;
                        case 4:
                            layerD[++layerDIndex] = new short[entityTotal * 3];
                            break;
                        case 5:
                            actors2 = new SpriteData[entityTotal];
                            break;
                        case 6:
                            activeSprites = new Actor[entityTotal];
                            break;
                        case 7:
                            if (roomInfo[roomId * 5 + 3] == 0) {
                                if (stage == 8 && roomId == 5 || stage == 9 && roomId == 6) {
                                    enemies = new Actor2[entityTotal + 1];
                                } else {
                                    enemies = new Actor2[entityTotal];
                                }
                            }
                            break;
                        case 8:
                            if (roomInfo[roomId * 5 + 3] == 1) {
                                if (stage == 8 && roomId == 5 || stage == 9 && roomId == 6) {
                                    enemies = new Actor2[entityTotal + 1];
                                } else {
                                    enemies = new Actor2[entityTotal];
                                }
                            }
                            break;
                        case 9:
                            if (roomInfo[roomId * 5 + 3] == 2) {
                                if (stage == 8 && roomId == 5 || stage == 9 && roomId == 6) {
                                    enemies = new Actor2[entityTotal + 1];
                                } else {
                                    enemies = new Actor2[entityTotal];
                                }
                            }
                            break;
                        case 10:
                            actors = new Actor[entityTotal];
                    }

                    // Each non-negative value starts an entry as its x. The field read at the end
                    // of the body becomes the next value, and a negative one ends this layer and
                    // becomes the marker checked by the next layer.
                    for (; entityCount >= 0; entityCount = (short) (int) bytesToInt(ByteBuffer)) {
                        entityX = entityCount;

                        mapFileReader.read(ByteBuffer);
                        entityY = (short) (int) bytesToInt(ByteBuffer);

                        int entityZ;
                        switch (entityType) {
                            case 0:
                                frontTiles[frontIndex][objectIndex++] = entityX;
                                frontTiles[frontIndex][objectIndex++] = entityY;
                                mapFileReader.read(buffer);
                                frontTiles[frontIndex][objectIndex++] = (short) (int) bytesToInt(buffer);
                                break;
                            case 1:
                                layerB[layerBIndex][objectIndex++] = entityX;
                                layerB[layerBIndex][objectIndex++] = entityY;
                                mapFileReader.read(buffer);
                                layerB[layerBIndex][objectIndex++] = (short) (int) bytesToInt(buffer);
                                break;
                            case 2:
                                // Type 2 writes the value straight into the grid at [x][y] instead
                                // of storing a triplet.
                                mapFileReader.read(buffer);
                                mapData[0][entityX][entityY] = (short) (int) bytesToInt(buffer);
                                break;
                            case 3:
                                // Types 3 and 4 read the value before storing x and y, but the
                                // triplet order stays x, y, value.
                                mapFileReader.read(buffer);
                                groundTiles[groundIndex][objectIndex++] = entityX;
                                groundTiles[groundIndex][objectIndex++] = entityY;
                                groundTiles[groundIndex][objectIndex++] = (short) (int) bytesToInt(buffer);
                                break;
                            case 4:
                                mapFileReader.read(buffer);
                                layerD[layerDIndex][objectIndex++] = entityX;
                                layerD[layerDIndex][objectIndex++] = entityY;
                                layerD[layerDIndex][objectIndex++] = (short) (int) bytesToInt(buffer);
                                break;
                            case 5:
                                mapFileReader.read(buffer);
                                // A hero is created only where stageLayout[world][stage] has 0 at
                                // this index. objectIndex advances either way, so array slots stay
                                // aligned with stageLayout.
                                if (stageLayout[stage][roomId].length != 0
                                        && objectIndex < stageLayout[stage][roomId].length
                                        && stageLayout[stage][roomId][objectIndex] == 0) {
                                    actors2[objectIndex] = new SpriteData();
                                    // The value shifted right by 3 gives the kind: 9 to 11 choose
                                    // animIndex 0 and 12 chooses 1. lastAnim stores the kind minus
                                    // 9, so kind 12 gives 3.
                                    switch (entityZ = (int) bytesToInt(buffer) >> 3) {
                                        case 9:
                                        case 10:
                                        case 11:
                                            actors2[objectIndex].animIndex = 0;
                                            break;
                                        case 12:
                                            actors2[objectIndex].animIndex = 1;
                                    }

                                    actors2[objectIndex].lastAnim = entityZ - 9;
                                    actors2[objectIndex].levelIndex = 56;
                                    // The same battleStats test is read for every hero, but only
                                    // heroes with animIndex 1 switch to animation 2.
                                    if (battleStats[0][3] >= battleStats[0][2] && battleStats[6][3] < battleStats[6][2]
                                            && actors2[objectIndex].animIndex == 1) {
                                        this.setAnimation(actors2[objectIndex],
                                                2,
                                                0);
                                    } else {
                                        this.setAnimation(actors2[objectIndex],
                                                actors2[objectIndex].animIndex,
                                                0);
                                    }

                                    SpriteData.setPosition(actors2[objectIndex],
                                            entityX * tileWidth,
                                            entityY * tileHeight);
                                    actors2[objectIndex].actionState = 0;
                                    // attrs[0] is read from the hero's sheet, entry 56 in
                                    // roleCache, at its current pose and level.
                                    actors2[objectIndex].position[0] = SpriteData.roleCache[actors2[objectIndex].levelIndex].dimensions[actors2[objectIndex].hitFlags[0]][actors2[objectIndex].cooldown][1];
                                }

                                ++objectIndex;
                                break;
                            case 6:
                                mapFileReader.read(buffer);
                                entityZ = objectIndex++;
                                // Kind minus 13 indexes colors to choose the sheet. The sheet and
                                // its images are loaded before the sprite is created, and
                                // objectIndex advances even when activeSprites is empty.
                                category = (int) bytesToInt(buffer) >> 3;

                                if (this.activeSprites.length > 0) {
                                    ensureSheet(this.colors[category - 13]);
                                    this.loadImageGroup(this.colors[category - 13]);
                                    this.activeSprites[entityZ] = this.createActor(this.colors[category - 13],
                                            entityX * tileWidth,
                                            entityY * tileHeight,
                                            0,
                                            0,
                                            1);
                                }
                                break;
                            case 7:
                                mapFileReader.read(buffer);
                                // Records for other stage variants still consume their value field
                                // but do not advance objectIndex. Kind 17 spawns category 1.
                                if (roomInfo[roomId * 5 + 3] == 0) {
                                    entityZ = objectIndex++;
                                    category = (int) bytesToInt(buffer) >> 3;
                                    spawnSprite(entityZ,
                                            entityX,
                                            entityY,
                                            category - 17 + 1);
                                }
                                break;
                            case 8:
                                mapFileReader.read(buffer);
                                if (roomInfo[roomId * 5 + 3] == 1) {
                                    entityZ = objectIndex++;
                                    category = (int) bytesToInt(buffer) >> 3;
                                    spawnSprite(entityZ,
                                            entityX,
                                            entityY,
                                            category - 17 + 1);
                                }
                                break;
                            case 9:
                                mapFileReader.read(buffer);
                                if (roomInfo[roomId * 5 + 3] == 2) {
                                    entityZ = objectIndex++;
                                    category = (int) bytesToInt(buffer) >> 3;
                                    spawnSprite(entityZ,
                                            entityX,
                                            entityY,
                                            category - 17 + 1);
                                }
                                break;
                            case 10:
                                mapFileReader.read(buffer);
                                entityZ = objectIndex++;
                                // Kind 30 gives category 1, stored as state 3.
                                // optionFlags[category+2] selects animation 3 when entry [0] is 1,
                                // otherwise 1 when entry [1] is 1, otherwise 0.
                                category = ((int) bytesToInt(buffer) >> 3) - 30 + 1;

                                if (this.actors.length > 0) {
                                    ensureSheet(37);
                                    this.loadImageGroup(37);
                                    int animIndex;
                                    if (this.optionFlags[category + 2][0] == 1) {
                                        animIndex = 3;
                                    } else if (this.optionFlags[category + 2][1] == 1) {
                                        animIndex = 1;
                                    } else {
                                        animIndex = 0;
                                    }

                                    this.actors[entityZ] = this.createActor(37,
                                            entityX * tileWidth,
                                            entityY * tileHeight,
                                            animIndex,
                                            0,
                                            1);
                                    this.actors[entityZ].state = (byte) (category + 2);
                                }
                                break;
                            default:
                                // Unknown types still consume the 4-byte value, so the stream
                                // stays aligned for the next entry.
                                mapFileReader.read(buffer);
                        }

                        mapFileReader.read(ByteBuffer);
                    }
                }
            }

            // Any exception skips the close and ends loading silently, leaving whatever was parsed
            // so far.
            mapFileReader.close();
        } catch (Exception e) {
        }
    }

    /**
     * Creates a sheet's RoleAnimation in the shared Hero.roleCache only on first request, so every
     * later user shares one instance.
     */
    private static void ensureSheet(int spriteSheetIndex) {
        if (SpriteData.roleCache[spriteSheetIndex] == null) {
            SpriteData.roleCache[spriteSheetIndex] = new RoleAnimation(spriteSheetIndex);
        }

    }

    /**
     * Only records whose visibility slot [8] is positive are drawn. The offset passed is the
     * camera position plus values[19] and values[20].
     */
    public final void drawFrame(int[] frameData, int x, int y) {
        if (frameData[8] > 0) {
            this.renderer.drawEntity(frameData,
                    x,
                    y,
                    1,
                    this.images,
                    this.cameraPos[0] + this.vars[19],
                    this.cameraPos[1] + this.vars[20]);
        }

    }

    /**
     * Fills sprite.boxes[frameIndex] only after the sheet has been loaded, because fillSpriteData
     * reads the sheet's frame table.
     */
    private void drawPart(Actor sprite, int frameIndex, int frameOffset,
            int xOffset, int yOffset, int yFlip,
            int spriteSheetIndex, int xFlip, int visibility,
            int transparencyOrRotation, int layer, int z) {
        if (SpriteData.roleCache[spriteSheetIndex] != null) {
            MathUtil.fillSpriteData(sprite.boxes[frameIndex], frameOffset, xOffset, yOffset, yFlip,
                    spriteSheetIndex, xFlip, visibility, transparencyOrRotation, layer, z);
        }

    }

    /**
     * Record layout: [0] sheet, [1] frame, [2] to [4] zero, [5] and [6] offset, [7] yFlip, [8]
     * visibility, [9] xFlip, [10] transparency or rotation, [11] layer.
     */
    private static void fillSpriteData(int[] frameData, int frameOffset, int xOffset, int yOffset,
            int yFlip, int spriteSheetIndex, int xFlip, int visibility,
            int transparencyOrRotation, int layer, int z) {
        int frameCount = SpriteData.roleCache[spriteSheetIndex].dimensions[frameOffset].length;
        frameData[0] = spriteSheetIndex;
        frameData[1] = frameOffset;
        frameData[2] = 0;
        frameData[3] = 0;
        frameData[8] = visibility;
        frameData[4] = 0;
        frameData[5] = xOffset;
        frameData[6] = yOffset;
        frameData[7] = yFlip;
        frameData[9] = xFlip;
        frameData[10] = transparencyOrRotation;
        frameData[11] = layer;
        // A non-negative z is written into slot [3] of the last entry of the shared sheet frame,
        // so it affects every sprite drawn from that frame. A negative z leaves the sheet
        // unchanged.
        if (z >= 0) {
            SpriteData.roleCache[spriteSheetIndex].dimensions[frameOffset][frameCount - 1][3] = (short) z;
        }

    }
}
