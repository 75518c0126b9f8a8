/*
 * Rebuilds the game state when the player enters a room. It frees cached sprites, reads the
 * scene's room info and map module from resources, and creates fresh layers. It then places the
 * player, resets the scene's switches, states, enemies and flags, and finally fires event 0.
 * sceneIndex and roomIndex must be set before the call, and lastScene must still hold the previous
 * scene. Most of the shared state lives in fields inherited from BaseCanvas.
 */
package unnamed;

public final class MathUtil extends BaseCanvas {
    public PlayerState player;
    ActiveSprite[] activeSprites = new ActiveSprite[0];
    private Sprite roomLayer = new Sprite();
    private SpriteData[] roomEnemies = new SpriteData[0];
    private Sprite effectLayer = new Sprite();
    private SpriteData[] sceneActors = new SpriteData[0];
    /**
     * Two-element cell of the player, replaced by whatever updateSprite returns once the player
     * has been placed.
     */
    public int[] playerCell = new int[2];
    // Image group used by each scene, indexed by scene number
    private int[] sceneGroups = {0, 1, 2, 3, 11, 7, 4, 5, 7, 3, 6, 1, 5, 2, 0, 4, 7, 8, 10, 10, 4, 9, 9, 2, 11, 11, 5, 8, 8, 6};

    /**
     * Sprite caches are cleared and System.gc is requested before any new resource is read, so the
     * old room's sprites are released before new data is loaded.
     */
    private void loadRoom() {
        for (int i = 1; i <= 27; i++) {
            clearSpriteCache(i);
        }
        activeSprites = null;
        clearSpriteCache(31);
        clearSpriteCache(32);
        clearSpriteCache(37);
        clearSpriteCache(42);
        System.gc();
        this.roomInfo = Utils.readByteArray(openResource(new StringBuffer().append("/data/roominfo/scene_").append(this.sceneIndex).append("_roominfo.mid")
                .toString()));
        // roomInfo holds five entries per room, and the first of them is the map id; room 2, for
        // example, reads roomInfo[10].
        this.mapId = this.roomInfo[this.roomIndex * 5];
        this.sceneGroup = this.sceneGroups[this.sceneIndex];
        // The old module's slot is nulled before the new one is chosen, so only the current module
        // stays referenced; if both indices match, the same module is simply read again.
        this.mapModules[this.mapModule] = null;
        this.mapModule = getMapModule(this.sceneGroup);
        this.mapModules[this.mapModule] = Utils.readShortArray2(openResource(new StringBuffer().append("/data/data/mapmodule_").append(this.mapModule).append(".mid").toString()));
        this.visitedRooms[this.sceneIndex][this.roomIndex] = 1;
        if (this.sceneIndex == 3) {
            setAnimation((Sprite) this.player, 15, 0);
        } else {
            setAnimation((Sprite) this.player, 0, 0);
        }
        // Percentage of rooms visited in this scene
        int i = 0;
        for (int j = 0; j < this.visitedRooms[this.sceneIndex].length; j++) {
            if (this.visitedRooms[this.sceneIndex][j] == 1) {
                i++;
            }
        }
        // The current room is already marked visited, so it counts here; with 3 of 8 rooms
        // visited, 300 / 8 gives 37, because integer division truncates.
        this.exploredPercent[this.sceneIndex] = (byte) (i * 100 / this.visitedRooms[this.sceneIndex].length);
        this.roomLayer = new Sprite();
        this.roomLayer.frames = new int[12][12];
        this.effectLayer = new Sprite();
        this.effectLayer.frames = new int[50][12];
        this.flags[4] = 0;
        loadMap(this.mapId);
        loadStageSprites();
        // Swap image groups only when the previous scene used a different one
        if (this.sceneGroups[this.lastScene] != this.sceneGroup) {
            releaseImageGroup(this.sceneGroups[this.lastScene]);
            loadSceneImage(this.sceneGroup);
        }
        this.player.frames = new int[46][12];
        // Scene 3 gets a viewport as wide as its whole map, columnCount * 20, instead of the
        // normal view width.
        if (this.sceneIndex == 3) {
            updateViewport(0, this.columnCount * 20, this.viewHeight, 0);
        } else {
            updateViewport(0, this.viewWidth, this.viewHeight, 0);
        }
        // Scenes 7, 9, 11 and 17 start four tiles in from the right edge with facing 2; scene 3
        // starts six tiles from the left; all other scenes start four tiles from the left, which
        // is x = 64 when tileWidth is 16.
        if ((this.sceneIndex == 7) || (this.sceneIndex == 9) || (this.sceneIndex == 11) || (this.sceneIndex == 17)) {
            SpriteData.setPosition(this.player, this.viewWidth - (this.tileWidth << 2), this.tileHeight * 3);
            this.player.facing = 2;
        } else if (this.sceneIndex == 3) {
            SpriteData.setPosition(this.player, this.tileWidth * 6, this.tileHeight * 3);
            this.player.facing = 1;
        } else {
            SpriteData.setPosition(this.player, this.tileWidth << 2, this.tileHeight * 3);
            this.player.facing = 1;
        }
        this.playerCell = updateSprite(this.player);
        updateOffsets();
        loadLayout();
        buildSprites();
        // Switches and states of the scene are zeroed on every room entry, not only on the first
        // visit.
        for (int j = 0; j < this.sceneSwitches[this.sceneIndex].length; j++) {
            for (int k = 0; k < this.sceneSwitches[this.sceneIndex][j].length; k++) {
                this.sceneSwitches[this.sceneIndex][j][k] = 0;
            }
        }
        for (int j = 0; j < this.sceneStates[this.sceneIndex].length; j++) {
            this.sceneStates[this.sceneIndex][j] = 0;
        }
        this.roomEnemies = buildEnemies(this.roomIndex, this.enemyTables[this.sceneIndex]);
        if (this.sceneIndex == 3) {
            this.sceneActors = buildActors(this.roomIndex, this.actorTable);
        } else {
            this.sceneActors = null;
        }
        this.eventRunning = false;
        this.dialogShown = false;
        this.sceneLocked = false;
        setDirection(0, 0);
        this.flags[35] = 0;
        this.flags[86] = 0;
        this.flags[1] = 0;
        this.flags[55] = 0;
        this.flags[24] = 0;
        this.flags[49] = 0;
        this.flags[33] = -1;
        this.flags[93] = 0;
        this.flags[96] = 0;
        this.flags[15] = 0;
        // Re-entering a room of the same scene sets flags[87] to 3, while arriving from another
        // scene clears it and records the new scene.
        if (this.lastScene != this.sceneIndex) {
            this.lastScene = this.sceneIndex;
            this.flags[87] = 0;
            this.flags[88] = 0;
        } else {
            this.flags[87] = 3;
            this.flags[88] = 0;
        }
        // First entry into certain scenes unlocks a tile once
        if ((this.sceneIndex == 1) && (this.roomIndex == 0)) {
            unlockTile(239);
        } else if ((this.sceneIndex == 2) && (this.roomIndex == 0)) {
            unlockTile(240);
        } else if ((this.sceneIndex == 4) && (this.roomIndex == 0) && (this.firstVisitShown[1] == 0)) {
            unlockTile(247);
            this.firstVisitShown[1] = 1;
        } else if ((this.sceneIndex == 7) && (this.roomIndex == 0) && (this.firstVisitShown[2] == 0)) {
            unlockTile(248);
            this.firstVisitShown[2] = 1;
        } else if ((this.sceneIndex == 11) && (this.roomIndex == 0) && (this.firstVisitShown[3] == 0)) {
            unlockTile(249);
            this.firstVisitShown[3] = 1;
        } else if ((this.sceneIndex == 14) && (this.roomIndex == 0) && (this.firstVisitShown[4] == 0)) {
            unlockTile(250);
            this.firstVisitShown[4] = 1;
        } else if ((this.sceneIndex == 27) && (this.roomIndex == 0) && (this.firstVisitShown[5] == 0)) {
            unlockTile(251);
            this.firstVisitShown[5] = 1;
        }
        // The row is drawn only when flags[112] is at least 3.
        if (this.flags[112] - 1 >= 2)  {
            drawNumberRow(this.flags[112] - 1, 120, 264, -2, 1);
        }
        if (getLevelScale(this.flags[112]) > 100) {
            // The bonus scales the level; flags[112] = 10 with bonusStats[4] = 20 gives 10 * 120 /
            // 100 = 12.
            drawLevelIndicator(getLevelScale(this.flags[112] * (100 + this.bonusStats[4]) / 100), 130, 224, -2, 1);
        }
        // Event 0 fires last, after all room state has been reset.
        onEvent(0);
    }

}
