/*
 * Rebuilds the game state when the player enters a room. It frees cached sprites, reads the
 * scene's room info and map module from resources, and creates fresh layers. It then places the
 * player, resets the scene's switches, states, enemies and flags, and finally fires event 0.
 * stage and roomId must be set before the call, and lastSceneId must still hold the previous
 * scene. Most of the shared state lives in fields inherited from BaseCanvas.
 */
package unnamed;

public final class MathUtil extends BaseCanvas {






    /**
     * Two-element cell of the player, replaced by whatever computeScroll returns once the player
     * has been placed.
     */

    // Image group used by each scene, indexed by scene number


    /**
     * Sprite caches are cleared and System.gc is requested before any new resource is read, so the
     * old room's sprites are released before new data is loaded.
     */
    private void loadRoom() {
        for (int i = 1; i <= 27; i++) {
            clearSpriteCache(i);
        }
        enemies = null;
        clearSpriteCache(31);
        clearSpriteCache(32);
        clearSpriteCache(37);
        clearSpriteCache(42);
        System.gc();
        this.roomInfo = Utils.readByteArray(openResource(new StringBuffer().append("/data/roominfo/scene_").append(this.stage).append("_roominfo.mid")
                .toString()));
        // roomInfo holds five entries per room, and the first of them is the map id; room 2, for
        // example, reads roomInfo[10].
        this.currentMap = this.roomInfo[this.roomId * 5];
        this.sceneGroup = this.dropTable[this.stage];
        // The old module's slot is nulled before the new one is chosen, so only the current module
        // stays referenced; if both indices match, the same module is simply read again.
        this.mapModules[this.mapModule] = null;
        this.mapModule = columnOf(this.sceneGroup);
        this.mapModules[this.mapModule] = Utils.readShortArray2(openResource(new StringBuffer().append("/data/data/mapmodule_").append(this.mapModule).append(".mid").toString()));
        this.roomVisited[this.stage][this.roomId] = 1;
        if (this.stage == 3) {
            setAnimation((Actor) this.player, 15, 0);
        } else {
            setAnimation((Actor) this.player, 0, 0);
        }
        // Percentage of rooms visited in this scene
        int i = 0;
        for (int j = 0; j < this.roomVisited[this.stage].length; j++) {
            if (this.roomVisited[this.stage][j] == 1) {
                i++;
            }
        }
        // The current room is already marked visited, so it counts here; with 3 of 8 rooms
        // visited, 300 / 8 gives 37, because integer division truncates.
        this.sceneProgress[this.stage] = (byte) (i * 100 / this.roomVisited[this.stage].length);
        this.effects2 = new Actor();
        this.effects2.boxes = new int[12][12];
        this.hudIcons = new Actor();
        this.hudIcons.boxes = new int[50][12];
        this.vars[4] = 0;
        loadMap(this.currentMap);
        loadStageSprites();
        // Swap image groups only when the previous scene used a different one
        if (this.dropTable[this.lastSceneId] != this.sceneGroup) {
            releaseImageGroup(this.dropTable[this.lastSceneId]);
            loadSceneImage(this.sceneGroup);
        }
        this.player.boxes = new int[46][12];
        // Scene 3 gets a viewport as wide as its whole map, stageWidth * 20, instead of the
        // normal view width.
        if (this.stage == 3) {
            updateViewport(0, this.stageWidth * 20, this.viewHeight, 0);
        } else {
            updateViewport(0, this.viewWidth, this.viewHeight, 0);
        }
        // Scenes 7, 9, 11 and 17 start four tiles in from the right edge with facing 2; scene 3
        // starts six tiles from the left; all other scenes start four tiles from the left, which
        // is x = 64 when tileWidth is 16.
        if ((this.stage == 7) || (this.stage == 9) || (this.stage == 11) || (this.stage == 17)) {
            SpriteData.setPosition(this.player, this.viewWidth - (this.tileWidth << 2), this.tileHeight * 3);
            this.player.facing = 2;
        } else if (this.stage == 3) {
            SpriteData.setPosition(this.player, this.tileWidth * 6, this.tileHeight * 3);
            this.player.facing = 1;
        } else {
            SpriteData.setPosition(this.player, this.tileWidth << 2, this.tileHeight * 3);
            this.player.facing = 1;
        }
        this.cameraPos = computeScroll(this.player);
        updateOffsets();
        loadLayout();
        buildSprites();
        // Switches and states of the scene are zeroed on every room entry, not only on the first
        // visit.
        for (int j = 0; j < this.sceneSwitches[this.stage].length; j++) {
            for (int k = 0; k < this.sceneSwitches[this.stage][j].length; k++) {
                this.sceneSwitches[this.stage][j][k] = 0;
            }
        }
        for (int j = 0; j < this.sceneStates[this.stage].length; j++) {
            this.sceneStates[this.stage][j] = 0;
        }
        this.drops = buildSpriteGroup(this.roomId, this.sceneRoomSprites[this.stage]);
        if (this.stage == 3) {
            this.bonusItems = buildActors(this.roomId, this.actorData);
        } else {
            this.bonusItems = null;
        }
        this.eventRunning = false;
        this.dialogShown = false;
        this.sceneLocked = false;
        setDirection(0, 0);
        this.vars[35] = 0;
        this.vars[86] = 0;
        this.vars[1] = 0;
        this.vars[55] = 0;
        this.vars[24] = 0;
        this.vars[49] = 0;
        this.vars[33] = -1;
        this.vars[93] = 0;
        this.vars[96] = 0;
        this.vars[15] = 0;
        // Re-entering a room of the same scene sets flags[87] to 3, while arriving from another
        // scene clears it and records the new scene.
        if (this.lastSceneId != this.stage) {
            this.lastSceneId = this.stage;
            this.vars[87] = 0;
            this.vars[88] = 0;
        } else {
            this.vars[87] = 3;
            this.vars[88] = 0;
        }
        // First entry into certain scenes unlocks a tile once
        if ((this.stage == 1) && (this.roomId == 0)) {
            unlockTile(239);
        } else if ((this.stage == 2) && (this.roomId == 0)) {
            unlockTile(240);
        } else if ((this.stage == 4) && (this.roomId == 0) && (this.firstVisitShown[1] == 0)) {
            unlockTile(247);
            this.firstVisitShown[1] = 1;
        } else if ((this.stage == 7) && (this.roomId == 0) && (this.firstVisitShown[2] == 0)) {
            unlockTile(248);
            this.firstVisitShown[2] = 1;
        } else if ((this.stage == 11) && (this.roomId == 0) && (this.firstVisitShown[3] == 0)) {
            unlockTile(249);
            this.firstVisitShown[3] = 1;
        } else if ((this.stage == 14) && (this.roomId == 0) && (this.firstVisitShown[4] == 0)) {
            unlockTile(250);
            this.firstVisitShown[4] = 1;
        } else if ((this.stage == 27) && (this.roomId == 0) && (this.firstVisitShown[5] == 0)) {
            unlockTile(251);
            this.firstVisitShown[5] = 1;
        }
        // The row is drawn only when flags[112] is at least 3.
        if (this.vars[112] - 1 >= 2)  {
            drawNumberRow(this.vars[112] - 1, 120, 264, -2, 1);
        }
        if (getLevelScale(this.vars[112]) > 100) {
            // The bonus scales the level; flags[112] = 10 with stats[4] = 20 gives 10 * 120 /
            // 100 = 12.
            drawLevelIndicator(getLevelScale(this.vars[112] * (100 + this.stats[4]) / 100), 130, 224, -2, 1);
        }
        // Event 0 fires last, after all room state has been reset.
        onEvent(0);
    }

}
