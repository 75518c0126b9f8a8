/*
 * Moves heroes through a tile map, loads maps and the images they need, and fills the per-sprite
 * records that the renderer draws from, on top of the canvas state it extends. loadMap parses a
 * map resource into tile layers and entity arrays, and creates sprite sheets in the shared
 * Hero.roleCache and images in the images cache only when they are missing. Movement works against
 * that map through computeDistance: updateHorizontal clamps a target x with clampPosition, using
 * either the map edges or the static bounds set by updateViewport, then walks toward it, while
 * updateVertical follows a jump's per-frame offsets. fillSpriteData builds a sprite's int record
 * and drawFrame hands it to the renderer. resume and pause switch the renderer's active flag on
 * and off.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameLogic extends BaseCanvas {
    private GameMenuCanvas renderer;
    public Config player;
    /**
     * Sized in loadMap from whichever of layer types 7, 8 or 9 matches the stage's variant in
     * stageInfo; the other two types leave it untouched.
     */
    Actor2[] enemies = new Actor2[0];
    private Actor[] actors = new Actor[0];
    private Actor[] activeSprites = new Actor[0];
    private Hero[] actors2 = new Hero[0];
    /**
     * One grid indexed [x][y] in tiles, sized from the map header and filled by type 2 records.
     */
    private short[][][] mapData;
    /**
     * Each of these layer arrays holds flat x, y, value triplets, one array per layer record;
     * loadMap allocates room for 1 ground, 3 layerB, 2 front and 1 layerD layer per map.
     */
    private short[][] groundTiles;
    private short[][] layerB;
    private short[][] frontTiles;
    private int[][] gridFlags2;
    private short[][] layerD;
    public int[] camera = new int[2];
    /**
     * Static, so it is shared by every instance; updateHorizontal reads [0] and [1] as the x range
     * for heroes whose levelIndex is 0.
     */
    private static int[] bounds = new int[4];
    /**
     * One lazily created single-image array per frameSeq slot, filled by loadSceneImage.
     */
    private Image[][] frames = new Image[12][];
    /**
     * gameState[0] decides in resume whether play is diverted to state 29.
     */
    int[] gameState = {40, 33};
    /**
     * Receives the previous gameState[0] when resume switches to state 29.
     */
    private int lives = 0;
    public byte[] flags = new byte[2];
    private int heroLocked = 0;
    /**
     * Indexed through flagIndex; resetFlags replaces it with a zeroed array of the same length.
     */
    private int[] flags2 = new int[21];
    /**
     * Image cache indexed by image id; loadImageGroup fills empty slots and drawFrame passes the
     * whole array to the renderer.
     */
    Image[] images = new Image[300];
    /**
     * tempMidiA and heights hold the base and variant color arrays only while one palette image is
     * being built, and are nulled afterwards.
     */
    private int[] tempMidiA;
    private int[] heights;
    /**
     * Image ids for the 12 frames slots: 150, 156, 162 and 165 load directly, and every other id
     * is a palette variant of one of them.
     */
    private int[] frameSeq = {165, 156, 150, 162, 166, 157, 151, 163, 167, 158, 152, 164};
    private int[] colors;
    private int currentMusic;
    /**
     * Static and read by loadMap for type 5 records, so it must be assigned before such a map is
     * loaded.
     */
    public static int[][] battleStats = null;

    /**
     * Moves the hero vertically for one tick and returns the last computeDistance result. With no
     * jump running, y2 starts equal to y, so currentTile decides the direction.
     */
    private int updateVertical(Hero hero) {
        hero.y2 = hero.y;
        if (hero.jumping) {
            // This frame's offset is added to the target and also stored in currentTile, whose
            // sign picks the direction of the stepping loops below.
            hero.y2 += hero.currentTile = tileFrames[hero.y3][hero.scene][hero.jumpFrame];
            // keyStates[9] is cleared when hero.level equals the last index of the current offset
            // sequence.
            if (hero.levelIndex == 0 && hero.keyStates[9] && hero.level == tileFrames[hero.y3][hero.scene].length - 1) {
                hero.keyStates[9] = false;
            }

            // jumpFrame stops at the last index, so each later call repeats the final offset.
            if (hero.jumpFrame < tileFrames[hero.y3][hero.scene].length - 1) {
                ++hero.jumpFrame;
            }
        }

        // Both loops keep stepping only while computeDistance returns 3000; any other value stops
        // the hero at the current step.
        int result = 3000;
        if (hero.currentTile <= 0) {
            // Steps up 2 units at a time. For y=100 and y2=90 the hero can reach y=70, because the
            // loop runs while y > y2 - 20. The update clause clears moveSpeed's low two bits after
            // each step and keeps the horizontal bits 4 and 8.
            for (; result == 3000 && hero.y > hero.y2 - 20; hero.moveSpeed &= 12) {
                hero.y -= 2;
                result = this.computeDistance(hero, 2, true);
            }
        } else if (hero.currentTile > 0) {
            // Steps down 2 units at a time and stops at y2 or at the first result other than 3000,
            // checking with mode 1 where the upward loop uses mode 2.
            for (; result == 3000 && hero.y < hero.y2; hero.moveSpeed &= 12) {
                hero.y += 2;
                result = this.computeDistance(hero, 1, true);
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
                    // For example, if tileFrames[values[90]][0][0] is 14, the threshold is 14*10/7
                    // = 20. An upward offset of -15 (magnitude 15) takes the first branch, and -25
                    // takes the else branch, which sets keyStates[15].
                    if (-this.player.currentTile < this.tileFrames[this.values[90]][0][0] * 10 / 7
                            && hero.layerIndex[0] != 4) {
                        if (hero.layerIndex[0] == 9) {
                            this.player.hit = true;
                            // A zero horizontal direction pushes entry 3 and a set direction
                            // pushes entry 2.
                            if ((hero.moveSpeed & 12) == 0)
                                this.pushKeyHistory(this.player, 3, 0);
                            else
                                this.pushKeyHistory(this.player, 2, 0);
                        }
                    } else {
                        this.player.keyStates[15] = true;
                        hero.moveSpeed &= 3;
                        this.player.hit = true;
                        // Entry 10 is skipped only when the player's layerIndex[0] is 39 and
                        // heroLocked is nonzero.
                        if (this.player.layerIndex[0] != 39 || heroLocked == 0)
                            pushKeyHistory(this.player, 10, 0);
                    }

                    this.player.advance(this.tileFrames, this.values[90], 2, 0);
                } else if (hero.keyStates[4]) {
                    this.player.hit = true;
                    this.pushKeyHistory(this.player, 9, 0);
                    this.player.advance(this.tileFrames, this.values[90], 1, 0);
                } else {
                    this.player.advance(this.tileFrames, this.values[90], 2, 0);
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
                    this.pushKeyHistory(this.player, 9, 0);
                    this.player.advance(this.tileFrames, this.values[90], 1, 0);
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

                // lastAnim values 6 to 15 are mapped through animIds to choose the settling
                // animation.
                if (hero.lastAnim >= 6 && hero.lastAnim <= 15) {
                    this.setAnimation(hero, this.animIds[hero.lastAnim], 0);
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
    private int updateHorizontal(Hero hero) {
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
            result = this.computeDistance(hero, hero.moveSpeed & 12, true);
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
    private static void clampPosition(Hero player, int min, int max) {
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
     * Maps a flag key to its slot in flags2 through the inherited findIndex over flagKeys.
     */
    private int flagIndex(int flagKey) {
        return findIndex(flagKey, flagKeys);
    }

    /**
     * Keys that findIndex reports as negative are ignored, so setting an unknown flag changes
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
     * Loads every image id listed in sceneIds[id] whose images slot is still empty, so repeated
     * calls reuse cached images.
     */
    private void loadImageGroup(int id) {
        if (sceneIds[id].length > 0) {
            for (int idx = 0; idx < sceneIds[id].length; ++idx) {
                if (this.images[sceneIds[id][idx]] == null) {
                    // Ids 150 to 167, except 153, 154, 155, 159, 160 and 161, are scene images
                    // under /data/scene/. Every other id is loaded from /data/role/.
                    if (sceneIds[id][idx] >= 150 && sceneIds[id][idx] <= 167 &&
                            sceneIds[id][idx] != 153 && sceneIds[id][idx] != 154 &&
                            sceneIds[id][idx] != 155 && sceneIds[id][idx] != 159 &&
                            sceneIds[id][idx] != 160 && sceneIds[id][idx] != 161) {
                        // Variant ids such as 157 are built from the base image (image_156) with
                        // two color arrays, color_156 and color_157, passed to
                        // loadImageWithPalette. Base ids load their own image file.
                        if (sceneIds[id][idx] != 150 && sceneIds[id][idx] != 156 &&
                                sceneIds[id][idx] != 162 && sceneIds[id][idx] != 165) {
                            this.tempMidiA = parseIntArray(readResource((new StringBuffer())
                                    .append("/data/scene/color_").append(baseImageId(sceneIds[id][idx]))
                                    .append(".mid").toString()));
                            this.heights = parseIntArray(readResource((new StringBuffer())
                                    .append("/data/scene/color_").append(sceneIds[id][idx])
                                    .append(".mid").toString()));
                            this.images[sceneIds[id][idx]] = loadImageWithPalette((new StringBuffer())
                                    .append("/data/scene/image_").append(baseImageId(sceneIds[id][idx]))
                                    .append(".mid").toString(), this.tempMidiA, this.heights);
                        } else {
                            this.images[sceneIds[id][idx]] = loadImage((new StringBuffer())
                                    .append("/data/scene/image_").append(sceneIds[id][idx])
                                    .append(".mid").toString());
                        }

                        // Drops the color arrays after each scene image so they do not outlive the
                        // load.
                        this.tempMidiA = null;
                        this.heights = null;
                    } else {
                        this.images[sceneIds[id][idx]] = loadImage((new StringBuffer())
                                .append("/data/role/image_").append(sceneIds[id][idx])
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
                this.tempMidiA = parseIntArray(readResource((new StringBuffer())
                        .append("/data/scene/color_").append(baseImageId(this.frameSeq[idx]))
                        .append(".mid").toString()));
                this.heights = parseIntArray(readResource((new StringBuffer())
                        .append("/data/scene/color_").append(this.frameSeq[idx])
                        .append(".mid").toString()));
                this.frames[idx][0] = loadImageWithPalette((new StringBuffer()).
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
            layerCount = (byte) (int) readValue(ByteBuffer);

            mapStrmReader.read(ByteBuffer);
            linecount = (int) readValue(ByteBuffer);

            mapStrmReader.read(ByteBuffer);
            colCount = (int) readValue(ByteBuffer);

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
            entityCount = (short) (int) readValue(ByteBuffer);

            for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
                // A value below -1 marks the start of a layer record. Layers whose first value is
                // -1 or above are skipped, and nothing more is read for them.
                if (entityCount < -1) {
                    entityType = mapStrmReader.readByte();
                    objectIndex = 0;
                    mapFileReader.read(buffer);
                    entityTotal = (int) readValue(buffer);

                    mapFileReader.read(ByteBuffer);
                    entityCount = (short) (int) readValue(ByteBuffer);

                    // Tile layers get three shorts per entry, for x, y and value. Types 7, 8 and 9
                    // size enemies only when stageInfo[stage*5+3] is 0, 1 or 2 respectively, with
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
                            actors2 = new Hero[entityTotal];
                            break;
                        case 6:
                            activeSprites = new Actor[entityTotal];
                            break;
                        case 7:
                            if (stageInfo[stage * 5 + 3] == 0) {
                                if (world == 8 && stage == 5 || world == 9 && stage == 6) {
                                    enemies = new Actor2[entityTotal + 1];
                                } else {
                                    enemies = new Actor2[entityTotal];
                                }
                            }
                            break;
                        case 8:
                            if (stageInfo[stage * 5 + 3] == 1) {
                                if (world == 8 && stage == 5 || world == 9 && stage == 6) {
                                    enemies = new Actor2[entityTotal + 1];
                                } else {
                                    enemies = new Actor2[entityTotal];
                                }
                            }
                            break;
                        case 9:
                            if (stageInfo[stage * 5 + 3] == 2) {
                                if (world == 8 && stage == 5 || world == 9 && stage == 6) {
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
                    for (; entityCount >= 0; entityCount = (short) (int) readValue(ByteBuffer)) {
                        entityX = entityCount;

                        mapFileReader.read(ByteBuffer);
                        entityY = (short) (int) readValue(ByteBuffer);

                        int entityZ;
                        switch (entityType) {
                            case 0:
                                frontTiles[frontIndex][objectIndex++] = entityX;
                                frontTiles[frontIndex][objectIndex++] = entityY;
                                mapFileReader.read(buffer);
                                frontTiles[frontIndex][objectIndex++] = (short) (int) readValue(buffer);
                                break;
                            case 1:
                                layerB[layerBIndex][objectIndex++] = entityX;
                                layerB[layerBIndex][objectIndex++] = entityY;
                                mapFileReader.read(buffer);
                                layerB[layerBIndex][objectIndex++] = (short) (int) readValue(buffer);
                                break;
                            case 2:
                                // Type 2 writes the value straight into the grid at [x][y] instead
                                // of storing a triplet.
                                mapFileReader.read(buffer);
                                mapData[0][entityX][entityY] = (short) (int) readValue(buffer);
                                break;
                            case 3:
                                // Types 3 and 4 read the value before storing x and y, but the
                                // triplet order stays x, y, value.
                                mapFileReader.read(buffer);
                                groundTiles[groundIndex][objectIndex++] = entityX;
                                groundTiles[groundIndex][objectIndex++] = entityY;
                                groundTiles[groundIndex][objectIndex++] = (short) (int) readValue(buffer);
                                break;
                            case 4:
                                mapFileReader.read(buffer);
                                layerD[layerDIndex][objectIndex++] = entityX;
                                layerD[layerDIndex][objectIndex++] = entityY;
                                layerD[layerDIndex][objectIndex++] = (short) (int) readValue(buffer);
                                break;
                            case 5:
                                mapFileReader.read(buffer);
                                // A hero is created only where stageLayout[world][stage] has 0 at
                                // this index. objectIndex advances either way, so array slots stay
                                // aligned with stageLayout.
                                if (stageLayout[world][stage].length != 0
                                        && objectIndex < stageLayout[world][stage].length
                                        && stageLayout[world][stage][objectIndex] == 0) {
                                    actors2[objectIndex] = new Hero();
                                    // The value shifted right by 3 gives the kind: 9 to 11 choose
                                    // animIndex 0 and 12 chooses 1. lastAnim stores the kind minus
                                    // 9, so kind 12 gives 3.
                                    switch (entityZ = (int) readValue(buffer) >> 3) {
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

                                    Hero.placeAt(actors2[objectIndex],
                                            entityX * tileWidth,
                                            entityY * tileHeight);
                                    actors2[objectIndex].actionState = 0;
                                    // attrs[0] is read from the hero's sheet, entry 56 in
                                    // roleCache, at its current pose and level.
                                    actors2[objectIndex].attrs[0] = Hero.roleCache[actors2[objectIndex].levelIndex].frames[actors2[objectIndex].pose[0]][actors2[objectIndex].level][1];
                                }

                                ++objectIndex;
                                break;
                            case 6:
                                mapFileReader.read(buffer);
                                entityZ = objectIndex++;
                                // Kind minus 13 indexes colors to choose the sheet. The sheet and
                                // its images are loaded before the sprite is created, and
                                // objectIndex advances even when activeSprites is empty.
                                category = (int) readValue(buffer) >> 3;

                                if (this.activeSprites.length > 0) {
                                    ensureSheet(this.colors[category - 13]);
                                    this.loadImageGroup(this.colors[category - 13]);
                                    this.activeSprites[entityZ] = this.createSprite(this.colors[category - 13],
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
                                if (stageInfo[stage * 5 + 3] == 0) {
                                    entityZ = objectIndex++;
                                    category = (int) readValue(buffer) >> 3;
                                    spawnSprite(entityZ,
                                            entityX,
                                            entityY,
                                            category - 17 + 1);
                                }
                                break;
                            case 8:
                                mapFileReader.read(buffer);
                                if (stageInfo[stage * 5 + 3] == 1) {
                                    entityZ = objectIndex++;
                                    category = (int) readValue(buffer) >> 3;
                                    spawnSprite(entityZ,
                                            entityX,
                                            entityY,
                                            category - 17 + 1);
                                }
                                break;
                            case 9:
                                mapFileReader.read(buffer);
                                if (stageInfo[stage * 5 + 3] == 2) {
                                    entityZ = objectIndex++;
                                    category = (int) readValue(buffer) >> 3;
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
                                category = ((int) readValue(buffer) >> 3) - 30 + 1;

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

                                    this.actors[entityZ] = this.createSprite(37,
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
        if (Hero.roleCache[spriteSheetIndex] == null) {
            Hero.roleCache[spriteSheetIndex] = new RoleAnimation(spriteSheetIndex);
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
                    this.camera[0] + this.values[19],
                    this.camera[1] + this.values[20]);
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
        if (Hero.roleCache[spriteSheetIndex] != null) {
            GameLogic.fillSpriteData(sprite.boxes[frameIndex], frameOffset, xOffset, yOffset, yFlip,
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
        int frameCount = Hero.roleCache[spriteSheetIndex].frames[frameOffset].length;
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
            Hero.roleCache[spriteSheetIndex].frames[frameOffset][frameCount - 1][3] = (short) z;
        }

    }
}
