package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The game's state and data tables, which the game class MathUtil inherits and the canvas reads
 * through its field game: the record store names, the state arrays, the stage and room tables, the
 * sections of the save record, the menu lists, the image, animation, stat and price tables, and a
 * few small helpers. Tables that a resource fills are only declared here (the comment names the
 * method that loads them); tables that nothing fills hold the plainest content that lets the game
 * boot to the main menu, start a new game in the first room and fight one enemy, and the comments
 * say which methods read which indices.
 */
public abstract class BaseCanvas
extends TileCollider
{
  // ---------------------------------------------------------------- record stores

  /** Record store of the save game: record 1 holds the 5000-int save (saveState, loadGameData, handleMenuInput, saveProgress, updateState). */
  public String storeName="SaveGame";
  /** Record store of the progress counters (battleStats and two trailing ints; saveProgress, loadProgress). */
  public String progressStoreName="Progress";

  // ---------------------------------------------------------------- the state array

  /**
   * The shared state array (short casts everywhere). Indices 0..132 are used: e.g. [12] current slot
   * row, [13] [14] drawPart position, [17] [18] camera cell, [19] [20] camera offset, [22] row of the
   * stage table, [34] save header, [43] text line, [75] [76] buff latch, [89] effect slot 28..34,
   * [108] [109] [118] [119] prices, [112] level counter, [122], [128] challenge step. Zeroed by a
   * new game (updateState reallocates it with its own length).
   */
  public short vars[]=new short[133];
  /**
   * Counters: [0] hit cooldown, [10] tip index (wraps at getWeaponRange()), [11] count of item 23,
   * [19] [23]..[35] one-time grant flags (updateEntities). Read by updateState, nextTurn,
   * handleAction, calcShopPrice, update, drawScene, handleMenuInput, updateEntities and resolveAction.
   */
  public short timers[]=new short[36];

  // ---------------------------------------------------------------- stage and room

  /** Stage (scene) number 0..29; save word 0. */
  public int stage=0;
  /** Room inside the stage; save word 1. */
  public int roomId=0;
  /** Stage to enter next (updateState's room change; update sets 3 for the Twisted Space). */
  public int nextScene=0;
  /** Room the door scan leads to (checkDoorTransition writes it, updateState enters it). */
  public int targetRoom=0;
  /** Room remembered before a stage-1 room event (checkDoorTransition). */
  public int pendingRoom=0;
  /** Stage of the last room entered, -1 before the first. */
  public int lastSceneId=-1;
  /** The stage a travel left (updateState phase 7); onEvent: stage 29 entered from stage 29 keeps its floors. */
  public int prevStage=0;
  /** Map id of the room (roomInfo[room*5]); loadMap(currentMap). */
  public int currentMap=0;
  /** Index 0..3 of the map module in mapModules (columnOf(sceneGroup)). */
  public int mapModule=0;
  /** Image/map group of the stage (sceneGroups[stage]). */
  public int sceneGroup=0;
  /** Map width in tiles used for stage 3's viewport: the Twisted Space's map 20 is 40 tiles wide. */
  public int stageWidth=40;
  /** Camera limit in tiles (saved). */
  public int targetZone=0;
  /** Map width in tiles (drawScene's scroll limit). */
  public int mapCols=0;
  /** Door strip margins (checkDoorTransition). */
  public int marginX=0;
  public int marginY=0;
  /** Extra stage parameter tested with stage 16/20 (updateActor, onEvent). */
  public int stageParam=0;
  /** Front-layer mode 0..3 and the entry of roomSizes it uses (drawScene reads tileIndex). */
  public int layer=0;
  public int tileIndex=0;
  /** Ground line (updateEntities). */
  public int groundY=0;

  /** Five bytes per room: [0] map id, [1] [2] cell origin, [3] variant. Read from /data/roominfo/scene_<stage>_roominfo.mid (updateState, loadRoom). */
  public byte roomInfo[];
  /** Map modules 0..3, each loaded from /data/data/mapmodule_<id>.mid when needed (updateState, loadRoom). */
  public short mapModules[][][]=new short[4][][];
  /** Per map: door triples x, y, side mask. Read from /data/data/doorsInfo.mid (updateState); checkDoorTransition scans it. */
  public byte doorTable[][];
  /** Per map key: width and height in cells (checkDoorTransition reads [key*2], [key*2+1]); no resource: 0 x 0 (no door leads out). byte[]: the map screen's byte[] map parameter (GameMenuCanvas drawMapScreen; drawScene passes it). */
  public byte roomSizes[]=new byte[92];
  {
    // Map 0 (the first room of a new game, scene 17 room 0): two cells wide, one high.
    roomSizes[0]=2;
    roomSizes[1]=1;
    // Maps 1 to 3 (scene 17's boss rooms 1 to 3): one cell each.
    roomSizes[2]=roomSizes[3]=roomSizes[4]=roomSizes[5]=roomSizes[6]=roomSizes[7]=1;
    // Map 20 (the Twisted Space, 40 tiles) and 21 (the training zone, 32 tiles); 22 and 23, the
    // first room and the arena of every challenge stage (16 and 32 tiles).
    roomSizes[40]=3;
    roomSizes[42]=2;
    roomSizes[44]=1;
    roomSizes[46]=2;
    roomSizes[41]=roomSizes[43]=roomSizes[45]=roomSizes[47]=1;
    // Map 43, stage 29's room 2 ("continue the challenge?", processEvent): one cell.
    roomSizes[86]=roomSizes[87]=1;
    // Map 44, stage 29's arena (the arena with a fourth enemy, spawnSprite), as map 23.
    roomSizes[88]=2;
    roomSizes[89]=1;
    // Map 45, stage 1's room 0 (map 1 with a way back to the first stage): one cell.
    roomSizes[90]=roomSizes[91]=1;
  }
  /**
   * Rooms per stage; updateState sizes roomVisited[stage] with it. One room everywhere but scene 17
   * (4), stage 1 (10, its story rooms 5 and 9, checkDoorTransition) and the challenge stages 13, 16,
   * 20, 23, 26 and 29 (2: records are kept only outside room 0, onEvent; 29 has a third, the room
   * between floors, processEvent).
   */
  public int roomCounts[]=new int[]{1,10,1,1,1,1,1,1,1,1, 1,1,1,2,1,1,2,4,1,1, 2,1,1,2,1,1,2,1,1,3};
  /** Per stage, per room: visited 0/1 (rebuilt from roomCounts in updateState). */
  public byte roomVisited[][]=new byte[30][1];
  /** Per stage: percent of rooms visited. */
  public byte sceneProgress[]=new byte[30];
  /** Per stage, per room, per marker: visited (updateEntities [stage][room][i]). */
  public byte visited[][][]=new byte[30][1][8];
  /** Per stage, per room, per object: 0 = create it (loadMap). Scene 17 room 0 holds one breakable object. */
  public byte stageLayout[][][]=new byte[30][1][0];
  {
    stageLayout[17][0]=new byte[1];
    // Stage 2 room 0: the sealed object.
    stageLayout[2][0]=new byte[1];
  }
  /** Per stage: scene switches and states, zeroed on room entry (loadRoom). */
  public int sceneSwitches[][][]=new int[30][0][];
  public int sceneStates[][]=new int[30][0];
  /**
   * Per stage: room pickups passed to buildSpriteGroup(room, ...) (updateState, loadRoom): groups of
   * rows, the first {room}, then {tile x, tile y, kind 73..89}; touching one runs event kind - 72
   * (updateEntities).
   * Scene 17 room 0 has one, which runs event 1.
   */
  public byte sceneRoomSprites[][][][]=new byte[30][0][][];
  {
    sceneRoomSprites[17]=new byte[][][] { { { 0 }, { 12, 2, 73 } } };
  }
  /** First-visit markers (loadRoom [0..9]). */
  public int firstVisitShown[]=new int[10];
  /** RGB fill colour per scene group (drawScene: groupColors[sceneGroup]). */
  public int groupColors[]=new int[12];
  /** Fill colours [boss-50][vars[99]][0] (drawScene). */
  public int sceneColors[][][]=new int[6][4][1];

  /**
   * Stage table [stage][row][record][col]: row = vars[22]; record 0 header {room, ...}
   * (loadStageSprites takes the first row of the room entered), records 1.. monsters of 17 shorts
   * ([0] beaten, [1] entity type = role, [2] [3] script delay, [4] hp % at which a [5] = 0 boss
   * gives up, [5] 1 = fought to 0 hp (the kill timer of types 24..27 needs it), [6] done: the row
   * loads nothing, [8] facing when giving up, [10] [11] [12] children, [13] [14] tile, [15] level).
   * updateState, updateActor, triggerSkillEffects, drawScene, createEntity, stepScript, spawnSprite
   * and loadStageSprites read it; spawnSprite builds stage 29's rows.
   * A stage or room with no row has no monster wave (vars[22] = -1). Scene 17: the boss rooms of
   * tools/make_data.py BOSS_ROOMS, room 1 boss type 22 (no timer), room 3 type 27 and room 2 type
   * 24 (timed), level 1; type 27 takes row 1, as its sighting event of row 2 (241) is the travel's,
   * comes as a pair (its fall drops enemies[1]) and falls at 0 hp ([4] 0 with [5] 0: no timer).
   */
  public short stageTable[][][][]=new short[30][0][][];
  {
    stageTable[17]=new short[][][] {
      { { 1 }, { 0, 22, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 10, 2, 1, 0 } },
      { { 3 }, { 0, 27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 2, 1, 0 }, { 0, 27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 2, 1, 0 } },
      { { 2 }, { 0, 24, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 10, 2, 1, 0 } } };
  }
  /** Arrow placements [stage][room][i][0..2], read lazily from /data/data/arrow.mid (loadLayout). */
  public byte placements[][][][];
  /** Cleared flags [stage][level] (spawnSprite). */
  public byte clearFlags[][]=new byte[30][64];

  // ---------------------------------------------------------------- flags and state of scenes

  /**
   * Input is blocked while set (updateState, update): during a travel (startSceneChange; update, item 22)
   * until the arrival in the new scene unlocks it (executeOp).
   */
  public boolean inputLocked=false;
  public boolean sceneChanging=false;
  public boolean sceneLocked=false;
  public boolean dialogShown=false;
  public boolean eventRunning=false;
  public boolean eventEnded=false;
  public boolean noDamage=false;
  public boolean doubleDamage=false;
  public boolean torn=false;
  public boolean fadeOut=false;
  public boolean needsRedraw=false;
  public boolean needsRefresh=false;
  public boolean needsSave=false;
  /**
   * Purchase step of the billing screen: 0 asking, 1 sending, 2 bought, 3 failed, 4 bought with
   * more messages to send (update, drawScene, beginStage, tick).
   */
  public int purchaseStep=0;
  public int viewMode=0;
  public int viewportDelay=0;
  public int transitionTimer=0;
  public int pressedKey=0;
  public int scrollMode=0;
  public int kluk=0;
  public int rate=0;
  /** Purchase id 0..6, the battleStats row being bought (beginStage, tick, update). */
  public int battleId=0;
  public int weaponTier=0;
  public int defaultValue=0;
  public int extraValue=0;
  /** Play time: [0] hours, [1] frames in the hour, [2] cap (update counts it; the canvas reads it too). */
  public int playTime[]=new int[]{0,0,99};
  public int phases[]=new int[1];
  public int spawnFlags[]=new int[1];

  // ---------------------------------------------------------------- save record sections
  // The order saveState writes and loadGameData reads.

  /** [i][j][k][0..6] per entry; [0] and [6] saved (flattenShorts/restoreShorts). */
  public short cellGrid[][][][]=new short[0][][][];
  /**
   * Slot table, 30 rows x 13: [0] present, [1] kind, [2] level, [3..8] slot status/value pairs,
   * [9..12] extras. Save word 40.
   */
  public byte slotTable[][]=new byte[30][13];
  /**
   * Proficiency per slot (30), save word 430: the player's hits raise the equipped weapon's below
   * level 4 (applyFrameEffects; updateState sets it); at calcCapacity(kind, level) the weapon levels
   * up (updateStateMachine).
   */
  public int weaponProficiency[]=new int[30];
  /** Per slot (30), save word 460. */
  public int cooldownTimers[]=new int[30];
  /**
   * One-time story/event flags ([17] [31] [32] [33] ...); [6..9] the fastest kills of the timed
   * bosses 24..27 in 80 ms frames (updateActor keeps a kill no slower; the collection page shows
   * mm:ss).
   */
  public int storyFlags[]=new int[64];
  /**
   * Rank-sorted rows of the occupied slots, the owned weapons (saved padded to slotOrderSize): the
   * weapons page's list and the weapon part of the sell list (updateCursor, update, handleAction).
   */
  public byte slotOrder[]=new byte[0];
  public int slotOrderSize=30;
  /**
   * Saved lengths of the next three padded lists, the other byte lists a new game sets with
   * slotOrder (initGame, in this order): actionIds (the items page; saveProgress patches it at
   * save word 556), itemIds (the buy list) and bossIds.
   */
  public int actionIdsSize=30;
  public int itemIdsSize=30;
  public int bossIdsSize=30;
  public int groupCounts[]=new int[0];
  /** Count per item id (65; save words 721..785): [3] [21] flags, [16..22] potions. */
  public int itemCounts[]=new int[65];
  public byte tiles3[][][]=new byte[0][][];
  public byte tiles2[][]=new byte[0][];
  public byte tableA[][]=new byte[0][];
  /** Per event/action id (0..259, queueEvent(259)): [0] runs left (0 = ignored, -1 = no limit), [1] type, [2] text index, [3] 1 = a scripted scene plays (phase 28), >= 107 lets the next event start. short[][]: the event panel's short[][] meta parameter (the eight-parameter GameMenuCanvas drawItemPanel; drawScene passes it). */
  public short eventData[][]=new short[260][4];
  {
    // Event 234 starts every scripted scene (startSequence): no limit, no action of its own
    // (type 10), and column 3 lets the scene's parts play.
    eventData[234]=new short[] { -1, 10, 0, 1 };
    // The first room's dialogues (type 1, texts[2][text]): event 1 from its pickup (kind 73),
    // event 65 from its NPC (state 5: fire at it runs 60 + state, updateActions).
    eventData[1]=new short[] { -1, 1, 1, 0 };
    eventData[65]=new short[] { -1, 1, 0, 0 };
    // Scene 17's bosses (updateActor, row r of stageTable[17]): dialogues (texts[2] 7..11) when a
    // boss first sees the hero (type 22: 54 + 2r, type 24: 56 + 2r, type 27: 237 + 2r), when boss
    // 22 is down to half its hit points (55 + 2r; its fall plays scene 53 instead) and when boss 24
    // falls (57 + 2r). Event 203, run by every timed kill, is type 11: the kill time overlay (menu
    // 22), which closes when its vars[64] countdown runs out (MathUtil updateStateMachine).
    eventData[54]=new short[] { -1, 1, 8, 0 };
    eventData[55]=new short[] { -1, 1, 9, 0 };
    eventData[239]=new short[] { -1, 1, 7, 0 };
    eventData[60]=new short[] { -1, 1, 10, 0 };
    eventData[61]=new short[] { -1, 1, 11, 0 };
    eventData[203]=new short[] { -1, 11, 0, 0 };
    // The Twisted Space's choices (type 9, processEvent; GameMenuCanvas drawItemPanel): 201 by a
    // portal 3 (in stage 2 into the Twisted Space; in a challenge back to it, texts[0][1][1]), 202
    // by the way to another scene (texts[0][1][2]), 235 into the training zone or a challenge (its
    // description: the training text, or tip vars[122]); 236, the training zone's "not enough
    // money" (type 8, texts[0][0][1]), ends in the SMS mall (saveState2).
    eventData[201]=new short[] { -1, 9, 1, 0 };
    eventData[202]=new short[] { -1, 9, 2, 0 };
    eventData[235]=new short[] { -1, 9, 0, 0 };
    eventData[236]=new short[] { -1, 8, 1, 0 };
  }
  {
    // Enchanting and the trial gate (type 1, texts[2] 12..14): 41, fire at the blue crystal,
    // ends in the enchant screen (4/28); 254, the gate declined, ends in the trial picture (7/34),
    // whose back runs 255, which asks again (202).
    eventData[41]=new short[] { -1, 1, 12, 0 };
    eventData[254]=new short[] { -1, 1, 13, 0 };
    eventData[255]=new short[] { -1, 1, 14, 0 };
    // The sealed object's hints (updateEntities), its first three hits: texts[2] 15..17.
    eventData[257]=new short[] { -1, 1, 15, 0 };
    eventData[258]=new short[] { -1, 1, 16, 0 };
    eventData[259]=new short[] { -1, 1, 17, 0 };
  }
  {
    // The level ups (processTurnQueue): 157, the hero's (addExperience, handleAction's item 23),
    // type 12, the level-up screen (menu 23); 158, the weapon's (queueEvent keeps 157 and 158
    // apart from the milestone ids), type 13, the weapon level-up screen (menu 24). Menu 23 ends
    // its event (eventId[0] = 0), menu 24 leads on to the enchant screen, which does not: column 3
    // at 107 lets the next events start after it (processTurnQueue).
    eventData[157]=new short[] { -1, 12, 0, 0 };
    eventData[158]=new short[] { -1, 13, 0, 107 };
  }
  /** 40 milestone rows = enchant ids 0..39 (queueEvent ids 90..129): [0] reached, [1] [2] bonus (save word 2094). short[][]: the enchant pages' short[][] parameter (GameMenuCanvas drawEnchantPage unlockData, drawEnchantScreen enchantState; drawScene passes it). */
  public short milestones[][]=new short[40][3];
  /** 27 rows for ids 130..156: [0] reached, [1] bonus (save word 2134). */
  public byte comboMilestones[][]=new byte[27][3];
  public int tableL[]=new int[0];
  public int tableM[]=new int[0];
  public int tableN[]=new int[0];
  /**
   * Rows for ids 159..188: [1] set once the id has run (queueEvent, processEvent [4][1]); initGame
   * enables every one of these ids, and a timed boss's kill runs 179 or 182 (updateActor).
   */
  public byte dialogFlags[][]=new byte[30][2];
  public byte tableL2[]=new byte[0];
  public byte tableM2[]=new byte[0];
  public byte tableE[]=new byte[0];
  /**
   * Bonus-item entries, the statues of the Twisted Space (scene 3; updateState's buildActors,
   * updateEntities contact, updateActions fire, tick): [i][0][0] room, [i][1] = {tile x, tile y,
   * weapon kind (vars[85]), 1 = sold (save word 2310), purchase id, animation of sheet 30}. [0] the
   * super weapon statue (purchase 5; its weapon is kind 6, the item 12 tick's purchase 5 gives),
   * [1] the enchant package statue (fire opens the combo picker, purchase 4). Plainest content:
   * both in room 0, right of the hub's ways (x 2 .. 34).
   */
  public byte actorData[][][]={ { { 0 }, { 36, 2, 6, 0, 5, 0 } }, { { 0 }, { 38, 2, 0, 0, 4, 0 } } };

  // ---------------------------------------------------------------- events, texts, lists

  /** [0] = id of the running event (0 = none). */
  public int eventId[]=new int[1];
  /** Rank-sorted ids of pending events (queueEvent inserts, processTurnQueue pops [0]). */
  public int turnQueue[]=new int[0];
  /** Text pages [kind][id][line][...]; no resource names them. */
  public String texts[][][][]=new String[8][1][1][1];
  /** Tips (MathUtil constructor: /data/data/allString_tips.mid). */
  public String tipData[][];
  /**
   * [0] text size: a dialogue page holds 220 / square([0]) characters a line
   * (processTurnQueue divides by it; its comment's example is 4, 13 characters).
   */
  public int textSizes[]={4};
  /**
   * Action scripts [table][action][pos] run by stepScript (op codes -2, -29, -46 ...; an entry of 0
   * or more is an animation id and its hold time), read from /data/data/ActionChain.mid by the
   * MathUtil constructor. Table 0 is the player's (sprite tableId).
   */
  public byte scripts[][][];
  public int scratch=0;

  /** Menu 11 rows of tab 24, the enchants page: rank-sorted enchant ids (refreshLists(0); byte[]: updateCursor's byte[] rowItems, the canvas's byte[] list parameter). */
  public byte enchantPageIds[]=new byte[0];
  /**
   * Collection page rows (entry cases of GameMenuCanvas drawStatsPage: 0 play time, 1 near-death
   * kills, 2 magic kills, 3 stage unlocks, 4 exploration, 5 weapons collected, 6 enchants
   * collected; 7..10 boss times and 11..16 challenge bests). No code adds rows: the seven
   * records that need no event and the best kill times of the timed bosses 24..27 (storyFlags
   * 6..9; the page draws three rows, so it needs at least three).
   */
  public byte collectionRows[]={0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
  /** Enchant screen (menu 4/28) step 0 rows: the weapon's three enchant slots (updateCursor, handleButtons). */
  public byte enchantSlotRows[]={0, 1, 2};
  /**
   * Enchant screen step 1 rows: the enchant ids offered, each reached milestone and the one after
   * it (refreshLists(1); updateCursor, handleButtons and drawScene read it).
   */
  public byte enchantOffers[]=new byte[0];
  /** Ultimate enchant combo picker (menu 4/41) rows, one per combo of comboEnchants (updateCursor). */
  public byte comboRows[]={0, 1, 2, 3, 4};
  /** Rank-sorted ids of the items unlocked (applyItemEffect: 3..5, 16..22, 24..29, 33..64); refreshItemLists puts them on the items page. */
  public int unlockFlags[]=new int[0];
  public int tileCount[]=new int[0];
  /** Three unlock flags (handleAction, refreshLists). */
  public int eventFlags[]=new int[3];
  /** Unlock table [row][col] (initGame: rows 0..2 all 1; getWeaponRange reads [6][0], [10][0]). */
  public byte unlocks[][]=new byte[16][4];
  public byte unlockTable[][]=new byte[20][3];

  // ---------------------------------------------------------------- menus

  /**
   * [0] = state (kind 1..) of the NPC or object the player touches (updateEntities sets it): its
   * name label, and the menuTable row fire starts (updateActions, updateSprite; entries 10,13,..,29
   * are stage entries). Also the scene a type-9 choice travels to (processEvent, startSceneChange): 3 the
   * Twisted Space, 10 the training zone, 13..29 a challenge.
   */
  public int menuIndex[]=new int[1];
  /**
   * Per object state: [0] 0 = an NPC, whose fire runs event 60 + state ([1] 0) or counts a point
   * of progress ([1] 1); otherwise a way to another scene (updateActions: state 3 the Twisted
   * Space portal, event 201; 10 the training zone and 13..29 the challenges, event 235; any other
   * the scene of its number, event 202). The Twisted Space (scene 3) holds 10, the six
   * challenges and 17 (back to the first stage); each challenge room has a portal 3.
   */
  public byte menuTable[][]=new byte[30][2];
  {
    menuTable[3][0]=menuTable[10][0]=menuTable[17][0]=1;
    menuTable[13][0]=menuTable[16][0]=menuTable[20][0]=1;
    menuTable[23][0]=menuTable[26][0]=menuTable[29][0]=1;
    // The way from the first room to stage 2, whose portal 3 is the trial gate.
    menuTable[2][0]=1;
    // The way from the first room to stage 1.
    menuTable[1][0]=1;
  }
  /**
   * Shop (menu 4/12) tab kind per column menuColumn: 27 buy, 28 sell (handleAction, drawScene,
   * updateCursor).
   */
  public byte itemTypes[]={27, 28};
  /**
   * SMS mall (menu 4/40) action per row, in the order of the canvas's labels (drawLevelUp): 10,000
   * gold 50 (purchase 2), gift pack 51 (purchase 3), enchant package 52 (the combo picker 4/41).
   */
  public byte menuIds[]={50, 51, 52};
  /** Combo picker (menu 4/41) action per row: 56 + the combo (vars[128]) bought by purchase 4 (update). */
  public byte actionTypes[]={56, 57, 58, 59, 60};
  /**
   * The pause menu's rows (menu 7/2), the opcode each dispatches (update's case 2; updateCursor
   * cycles it; drawScene passes it to drawMenu), in
   * the order of drawMenu's labels: SMS mall 31, map 30, portable shop 33 (drawMenu greys the
   * row with opcode 33), continue 26, help 2, settings 6, score upload 67, main menu 20.
   */
  public byte opcodes[]={31, 30, 33, 26, 2, 6, 67, 20};
  /**
   * The items page's list (menu 4/11, page 23): item ids, rank-sorted (update, updateCursor,
   * drawScene). A new game starts with the potions 16 and 19 (initGame); refreshItemLists adds
   * the items unlocked since.
   */
  public byte actionIds[]=new byte[0];
  /**
   * Status menu (menu 4/11) page kind per column menuColumn: 21 status, 22 weapons, 23 items, 24
   * enchants, 25 collection (updateCursor, update, drawScene and the canvas's
   * updateScrollWidths).
   */
  public byte slotKinds[]={21, 22, 23, 24, 25};
  /**
   * Rank-sorted ids of the held consumables 16..22, the counted entries of the sell list
   * (handleAction; applyItemEffect adds, useItem drops at count 0).
   */
  public int slotIds[]=new int[0];
  /** The shop's buy list, item ids (handleAction, updateCursor, drawScene); a new game sets it (initGame). */
  public byte itemIds[]=new byte[0];
  /**
   * The shop's sell list (handleAction, updateCursor), built by refreshItemLists: the item ids of
   * slotIds, then the weapon rows of slotOrder.
   */
  public byte slotItems[]=new byte[0];
  /** The fourth byte list a new game sets (initGame: {16}) and the save keeps; no reader is known. */
  public byte bossIds[]=new byte[]{16};
  /**
   * Sheet of the background sprites per slot roleSlot (buildSprites: snow, leaves ... built
   * with roleKind's layout), -1 = none. No slot has any.
   */
  public byte roleIds[]={-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
  public int roleSlot=0;
  public int roleKind=0;
  public int curRole=0;
  public int prevIndex=0;
  public byte enabled[]=new byte[0];
  public byte selected[]=new byte[0];
  public byte matrix[][]=new byte[0][];
  public byte byteGrid[][]=new byte[0][];
  public int rewards[]=new int[]{0, 0, 1000};
  public int focusCol=0;
  public int focusRow=0;
  public int focusTab=0;
  /**
   * Scroll bounds of the map screen (handleKeys): its centre cell runs over y 0..[focusCol][0]
   * and x 0..[focusCol][1]. Cells 0..3 both ways hold scene 17's rooms.
   */
  public int maxValues[][]={ { 3, 3 }, { 3, 3 }, { 3, 3 }, { 3, 3 } };
  /**
   * The main menu's option list (updateCursor cycles it; its [1] is the action id under the
   * cursor): handleMenuInput points it at mainMenuWithSave or mainMenuNoSave each frame.
   */
  public byte mainMenuActions[]=new byte[0];
  /**
   * Main-menu slot -> action id (handleMenuInput), in the order of the canvas's item lists:
   * new game 0, continue 1, settings 6, help 2, about 3, game centre 66, leaderboard 68, QQ
   * community 65, quit 7. mainMenuWithSave is used with a save (vars[34] > 0), mainMenuNoSave without one
   * (no continue).
   */
  public byte mainMenuWithSave[]={0, 1, 6, 2, 3, 66, 68, 65, 7};
  public byte mainMenuNoSave[]={0, 6, 2, 3, 66, 68, 65, 7};
  /** Per object state (0..29, as menuTable): [0] 1 starts its animation 3, [1] 1 animation 1 (loadMap). */
  public byte optionFlags[][]=new byte[30][2];
  public byte stageFlags[][]=new byte[16][1];
  public byte actionFlags[][]=new byte[64][1];
  /**
   * Key codes of the latched key flags (getFlag/setFlag search it through flagIndex's indexOfInt):
   * arrows, fire, the soft keys, -11 (end), #, * and the digits; the 21st slot is not used by the
   * code.
   */
  public int flagKeys[]={-1, -2, -3, -4, -5, -6, -7, -11, Canvas.KEY_POUND, Canvas.KEY_STAR,
    Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
    Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, 0};

  // ---------------------------------------------------------------- images and animation

  /**
   * Image ids per group/role [group][i]; row 0 is the player's (loadImageGroup, runStage,
   * loadRoleImages, changeRole and others). One image (id 0) per group; the menus' group 29 also
   * holds their full-screen panel (id 1). The player's row 0 has 32 slots: [1] the equipped
   * weapon's image (slotIndex[0]; changeRole copies it from [22..31]), [22..31] the weapon images
   * image_21..30 (changeRole).
   */
  public int imageSlots[][]=new int[64][1];
  {
    imageSlots[29]=new int[] { 0, 1 };
    imageSlots[0]=new int[32];
    imageSlots[0][1]=21;
    for(int i=22; i < 32; i++)
      imageSlots[0][i]=i-1;
  }
  /** Weapon image slot 22..31 of imageSlots[0] per weapon kind 0..9 (player.lastDirection; update, changeRole). */
  public int weaponImageSlots[]={22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
  /** [0] = slot of imageSlots[0] that holds the equipped weapon's image (changeRole). */
  public int slotIndex[]={1};
  /** Per slot row: value from tileLookup (initGame, handleAction, collectItem). */
  public short slots[]=new short[30];
  /** Per category: [0] value. */
  public short tileLookup[][]=new short[16][1];
  /** Animation id per sprite anim index (spawnProjectile, updateVertical, buildSpriteGroup, initSprite). */
  public int imageIds[]=new int[64];
  /**
   * Vertical motion sequences [set][sequence][tick]: the y step of each tick (y grows upward), the
   * last one repeating (updateVertical; startMotion(table, set, sequence, 0)). The player uses
   * set vars[90] (0): 0 jump, 1 fall, 2 standing (a small downward probe that finds the ground),
   * 3 hurt hop, 4 to 8 other starts (4 also room pickups, set 0); -[set][0][0] * 10 / 7 is the
   * hardest soft landing. Set 3 (any sequence) is the hop of dropped items. No resource holds it.
   */
  public short motionData[][][]=new short[4][9][];
  {
    short jump[]={ 16, 14, 12, 10, 8, 6, 4, 2, 0, -2, -4, -6, -8, -10, -12, -14, -16 };
    short fall[]={ 0, -2, -4, -6, -8, -10, -12, -14, -16 };
    short ground[]={ -4 };
    short hop[]={ 8, 6, 4, 2, 0, -2, -4, -6, -8, -10, -12 };
    for(int set=0; set < motionData.length; set++)
    {
      motionData[set][0]=jump;
      motionData[set][1]=fall;
      motionData[set][2]=ground;
      motionData[set][3]=hop;
      motionData[set][4]=fall;
      motionData[set][5]=fall;
      motionData[set][6]=jump;
      motionData[set][7]=fall;
      motionData[set][8]=fall;
    }
    for(int i=0; i < motionData[3].length; i++)
      motionData[3][i]=hop;
  }
  /** 3-D short rows [id][row][col] (drawScene reads [sprite][0][3]). */
  public short frameRecords[][][]=new short[64][2][11];
  {
    // The boss-room info (menu 25, GameMenuCanvas drawEnemyInfo) names the boss's drop, weapon
    // kind [0][3] - 6: kind 0 for scene 17's bosses.
    frameRecords[22][0][3]=frameRecords[24][0][3]=frameRecords[27][0][3]=6;
  }
  public byte directionFrames[]=new byte[1];
  public int sizes[]=new int[8];
  /**
   * Rewards of a broken object [its animIndex][0] item ids, [1] percent weights
   * (spawnProjectile, for each event step of the breaking animation of role 56): money 1 or a small
   * red potion.
   */
  public byte projectileData[][][]={ { { 0, 16 }, { 50, 50 } }, { { 0, 16 }, { 50, 50 } } };
  public byte altProjectileData[][][]=new byte[0][][];
  public int counts[][]=new int[16][1];
  public int offsets[][]=new int[16][8];

  // ---------------------------------------------------------------- roles, stats, prices

  /**
   * Per weapon kind (player.lastDirection): [0] magic block 0..2 (magic costs getAttack(level - 1 +
   * block * 5)), -1 none; [13] attack class 1..3, which picks the combo and air attacks
   * (updateActions, stepScript, resolveAction). Only kind 2, the first shop's second weapon, has
   * magic (block 0): kinds 0 and 9 can have none (a new weapon of theirs gets no magic level, and
   * the shop refuses them item 28). Every kind attacks as class 1.
   */
  public byte roleTable[][]=new byte[64][14];
  {
    for(int kind=0; kind < roleTable.length; kind++)
    {
      roleTable[kind][0]=-1;
      roleTable[kind][13]=1;
    }
    roleTable[2][0]=0;
  }
  /**
   * Per action/skill id: [0] block, [1] factor, [2] base anim (activateEffects, resolveAction). The
   * magic of kind 2 (block 0) fires the hero's animation 53 (57 in the air), whose frames hold its
   * hit box.
   */
  public byte skillTable[][]=new byte[64][3];
  {
    skillTable[2][2]=53;
  }
  /**
   * Percent weights per frame/sprite id (updateActor, layoutChildSprites): an enemy out of reach
   * picks its next action (script row) with them. Sprite 1 (the first enemy kind) walks toward the
   * player (0) or waits (1).
   */
  public byte weightTable[][]=new byte[64][1];
  {
    weightTable[1]=new byte[] { 60, 40 };
  }
  /** 1-D weights (updateSlotList). */
  public byte pickWeights[]=new byte[]{100};
  /**
   * Weights of a new weapon's skill (slot column 9) per weapon kind (updateSlotList): skill 0
   * for kind 2, the first shop's second weapon (kinds 0, 1 and 9 get no skill level, column 10);
   * none (-1) for the others, as the first weapon has.
   */
  public byte pickTableA[][]=new byte[16][1];
  {
    pickTableA[2][0]=100;
  }
  /**
   * Weights of a new weapon's quality (slot column 11, the grade the menus index levelRates with)
   * per kind category (updateSlotList): always grade 0, as the first weapon has.
   */
  public byte pickTableB[][]=new byte[16][1];
  {
    for(int i=0; i < pickTableB.length; i++)
      pickTableB[i][0]=100;
  }
  /**
   * Stage 29's spawns (spawnSprite): the sprite id an enemy of the map becomes, as percent
   * weights per id. The first enemy kind (1) stays itself, and so does its arena's fourth enemy (3),
   * which only at every tenth floor swaps in the boss row.
   */
  public byte floorSpawnWeights[][]=new byte[64][1];
  {
    floorSpawnWeights[1]=floorSpawnWeights[3]=new byte[] { 0, 100 };
  }
  /** Per weapon kind (player.lastDirection): [0] the row of sellValues, its magic's cooldown, or -1 for none (updateSprite, changeRole). */
  public short prices[][]=new short[64][1];
  /**
   * Price per item id (calcShopPrice; calcResalePrice sells an item for a tenth, a weapon of kind k
   * for baseValues[6 + k] * its level / 15). The shop's buy list (itemIds, initGame) holds a
   * weapon of kind 0 (item 6), the potions 16 (HP +100) and 19 (MP +200), the return item 22 and a
   * weapon of kind 2 (item 8), whose skill and magic the keys 7 and 9 use.
   */
  public int baseValues[]=new int[65];
  {
    baseValues[6]=600;
    baseValues[8]=600;
    baseValues[16]=50;
    baseValues[19]=80;
    baseValues[22]=200;
    // Enchant ids share the table (getElementBonus: base x weapon level x the kind's colour
    // factor): the milestones reach 6..9, 13, 23 and 31..34; 6 and 8 are the weapons' prices.
    baseValues[7]=baseValues[9]=baseValues[13]=baseValues[23]=100;
    baseValues[31]=baseValues[32]=baseValues[33]=baseValues[34]=100;
  }
  /** Base level per stage (createEntity). */
  public int stageBaseLevels[]=new int[30];
  public int bonusValues[]=new int[1];
  /**
   * Hit points of boss types 14..27 [type - 14] (createEntity): scene 17's bosses 22, 24 and 27
   * (which takes 1 per hit).
   */
  public int bossHealth[]=new int[16];
  {
    bossHealth[22-14]=bossHealth[24-14]=200;
    bossHealth[27-14]=10;
  }
  /**
   * Sprite id (Actor.spriteId) per entity type (createEntity): the row of the script tables,
   * attack weights and templates an enemy uses. Type 1, the first enemy kind, is sprite 1; the
   * bosses 22, 24 and 27, and stage 29's 18, 25 and 26, are their own sprite ids.
   */
  public byte spriteIdTable[]=new byte[64];
  {
    spriteIdTable[1]=1;
    spriteIdTable[22]=22;
    spriteIdTable[24]=24;
    spriteIdTable[27]=27;
    spriteIdTable[18]=18;
    spriteIdTable[25]=25;
    spriteIdTable[26]=26;
  }
  /** Row of statValues per entity type [type][0] (createEntity). */
  public byte templateIndex[][]=new byte[64][1];
  /**
   * Stat triples per template (createEntity, scaledStat(base, per level, divisor, level)):
   * [0..2] hp, [3..5] attack, [6..8] defense, [9..11] experience given. Row 0, the first enemy
   * kind's: 60 hp, attack 20, defense 5, 30 experience at level 0, each growing with the level.
   */
  public short statValues[][]=new short[8][12];
  {
    statValues[0]=new short[] { 60, 20, 1, 20, 4, 1, 5, 2, 1, 30, 10, 1 };
    for(int row=1; row < statValues.length; row++)
      statValues[row]=statValues[0];
  }
  /** Equipment/buff percentages by effect id ([2] hp refill, [4] level scale, [7] [11] [17] ...). */
  public int stats[]=new int[32];
  /** Percentage bonuses [group][kind] (resolveAction, getDamage, getAttack, calcSellPrice). */
  public int bonusStats[][]=new int[2][8];
  public int buffs[]=new int[32];
  public int chances[]=new int[32];
  /** 1-D percent bonuses ([9]) (applyItemEffect). */
  public int bonusPercents[]=new int[16];
  public int skillLevels[][]=new int[2][8];
  public int healTable[][]=new int[2][8];
  public int hitTotals[]=new int[1];
  public byte primaryBytes[]=new byte[0];
  public byte secondaryBytes[]=new byte[0];
  public byte mergedBytes[];
  public int lastValues[]=new int[8];
  /** Damage percent of weapon skill [skill][level - 1] (resolveAction, skill animations 33..51): plain 100. */
  public int attackTable[][]=new int[8][8];
  {
    for(int i=0; i < 8; i++)
      for(int j=0; j < 8; j++)
        attackTable[i][j]=100;
  }
  /**
   * Drop table per enemy role (updateState: /data/data/enemyDropProp.mid; populateMonsterGroup and
   * initSprite): [role][0][kind] item id of drop kind 0..2, [role][1]
   * per-kind flags (1 = the weight grows with the stage), [role][2] weights (a negative [2][1] makes
   * them additive).
   */
  public byte enemyDropProp[][][];
  /**
   * Damage percentages per enemy role (updateState: /data/data/enemyQuality.mid; resolveAction):
   * [1] for weapon attacks and weapon skills, [2 + magic block] for magic.
   */
  public short enemyQuality[][];
  /** Magic damage percent per magic row level - 1 + block * 5 (resolveAction): plain 100. */
  public int multipliers[]=new int[64];
  /** Damage percent per weapon-attack animation 17..32 (resolveAction): plain 100. */
  public int roleFactor[]=new int[64];
  {
    for(int i=0; i < 64; i++)
    {
      multipliers[i]=100;
      roleFactor[i]=100;
    }
  }
  public int lowHpCounts[]=new int[1];
  public byte itemFlags[]=new byte[8];
  public byte itemFlagRows[][]=new byte[0][1];
  public int rankTable[][]=new int[1][8];
  public int armorBonus[]=new int[1];
  public int ledgeBonus[][]=new int[2][4];
  /**
   * Cooldowns: buyValues[weapon skill 0..2] and sellValues[magic id, prices[kind][0]] in 80 ms
   * steps of a thousand (calcBuyPrice/calcSellPrice scale them by the weapon's grade share;
   * the result counts down in vars[108] and vars[109]).
   */
  public int buyValues[]=new int[65];
  public int sellValues[]=new int[65];
  {
    for(int i=0; i < 3; i++)
    {
      buyValues[i]=8;
      sellValues[i]=8;
    }
  }
  /** MP cost of magic per row level - 1 + block * 5 (getAttack), plus attackGrowth % of max MP. */
  public int baseAttack[]=new int[64];
  {
    for(int i=0; i < 15; i++)
      baseAttack[i]=30;
  }
  public int attackGrowth[]=new int[64];
  /** MP cost of weapon skill [skill 0..2][level - 1] (getDamage), plus damageGrowth % of max MP. */
  public int baseDamage[][]=new int[8][8];
  {
    for(int i=0; i < 3; i++)
      for(int j=0; j < 5; j++)
        baseDamage[i][j]=20;
  }
  public int damageGrowth[][]=new int[8][8];
  public int baseDefense[]=new int[64];
  /**
   * Challenge records, [0] this run, [1] the best (onEvent keeps it; the HUD, the result screen
   * 7/32 and the collection page show them): comboRecords stage 20 (longest combo), distanceRecords
   * 23 (fewest hits), killRecords 29 (floors), pointRecords 26 (least damage taken), scoreRecords 16
   * (kills), timeRecords 13 (time in 80 ms frames). A new game sets the bests (initGame: where
   * lower is better they start high, so a first run sets them); the save keeps them (saveState).
   */
  public int comboRecords[]=new int[2];
  public int distanceRecords[]={0, 9999};
  public int killRecords[]=new int[2];
  public int pointRecords[]={0, 99999};
  public int scoreRecords[]=new int[2];
  public int timeRecords[]={0, 7500};
  public byte mapFlags[]=new byte[32];
  public byte tileFlags[]=new byte[32];
  public int speedTable[]=new int[8];
  public int comboBonus[]=new int[27];
  public int comboTotals[][]=new int[2][8];
  /**
   * The enchant screen's price of raising a weapon to full level, which opens its locked slots
   * (handleButtons): costTable at the position of the weapon's quality colour
   * (GameMenuCanvas.codeColor of its kind) in costKeys. No resource holds the prices: plainest
   * content, doubling from 500 for white.
   */
  public int costKeys[]={ 16777215, 6674541, 4044011, 11689977, 16737792 };
  public int costTable[]={ 500, 1000, 2000, 4000, 8000 };
  public int itemSlots[]=new int[8];
  public int extraValues[]=new int[10];
  public int bonusMode=0;
  /** Per stage 0..28: [0] 1 = unlocked (the collection page's stage list reads 29 rows; getAverageLevel averages them). */
  public byte levelRows[][]=new byte[29][1];
  /** Per activated enchant, enchant ids 40..66: [0] 1 = obtained (the enchant page, entry id - 40; getTotalCount). */
  public byte levelSlots[][]=new byte[27][1];
  public byte mastered[]=new byte[16];
  /** Per enchant id 0..66: [0] 1 = collected (getAveragePercent, the collection page's total). */
  public byte rankScores[][]=new byte[67][1];
  public int rankTableA[]=new int[0];
  public int rankTableB[]=new int[0];
  public int rankTableC[]=new int[0];
  public int rankTableD[]=new int[0];
  public int valueList[]=new int[0];
  public int slotCounts[]=new int[30];
  public int slotLimit=30;
  public int itemCount=0;

  // ---------------------------------------------------------------- arguments of the canvas's draw calls
  // drawScene passes these on to GameMenuCanvas draw methods.

  /** The item part of the sell list, the byte form of slotIds (refreshItemLists); drawTradeScreen reads its length. */
  public byte shopItems[]=new byte[0];
  /**
   * Description lines per SMS purchase id, [id][line] (GameMenuCanvas drawPurchaseDialog's
   * String[][] txt, read for ids other than 3..5); no resource names them: the item and its price
   * (battleStats: 0 activation 2 yuan, 1 revive 2, 2 10,000 gold 1, 6 the sealed object 2).
   */
  public String purchaseTexts[][]={
    { "\u6fc0\u6d3b\u6b63\u5f0f\u7248\uff0c\u8d60\u9001\u4e00\u4e07\u91d1\u94b1\u3002", "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c", "\u662f\u5426\u53d1\u9001?" },
    { "\u539f\u5730\u590d\u6d3b\uff0c\u751f\u547d\u9b54\u529b\u5168\u6ee1\u3002", "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c", "\u662f\u5426\u53d1\u9001?" },
    { "\u4e00\u4e07\u91d1\u94b1\u3002", "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d391\u5143\uff0c", "\u662f\u5426\u53d1\u9001?" },
    {}, {}, {},
    { "\u5f00\u542f\u5c01\u5370\u3002", "\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c", "\u662f\u5426\u53d1\u9001?" } };
  /**
   * Enchant ids of each ultimate-enchant combo (menu 4/41 row = vars[128]), 3 per row: the top
   * tier of three enchant kinds (byte[][]: GameMenuCanvas drawWeaponEnchant's enchants, also read
   * by drawPurchaseDialog; tick's purchase 4 puts them in the weapon's slots).
   */
  public byte comboEnchants[][]={ { 4, 9, 14 }, { 19, 24, 29 }, { 34, 39, 4 }, { 9, 19, 29 }, { 14, 24, 34 } };

  // ---------------------------------------------------------------- tables the canvas reads
  // GameMenuCanvas reads these through `game.` (updatePlayerFrame also reads the first three);
  // nothing fills them, so they hold zeros and nulls until their data is known, but for the weapon
  // attack's plainest values (the first three). Sizes: weapon slot rows as slotTable (30), weapon
  // types 0..9 (codeColor), grades 0..9, enchant ids 0..66 (refreshLists), 27 combos (comboNames,
  // comboMilestones).

  /** Base attack per weapon slot row (slotAttack[player.stance] for the equipped weapon; not the magic MP cost baseAttack): 10. */
  public int slotAttack[]=new int[30];
  /** Attack growth % per weapon type: 200, each weapon level doubles the attack. */
  public int typeGrowth[]=new int[10];
  /** Attack growth % per grade, rows 0..1 (levelRates[1][grade]; row 0 scales critRates): 100, no change. */
  public int levelRates[][]=new int[2][10];
  {
    for(int i=0; i < slotAttack.length; i++)
      slotAttack[i]=10;
    for(int i=0; i < typeGrowth.length; i++)
      typeGrowth[i]=200;
    for(int i=0; i < 10; i++)
      levelRates[0][i]=levelRates[1][i]=100;
  }
  /** Fixed attack per weapon type when the computed one overflows, grade 8 (drawStatusPanel, drawWeaponPanel, drawItemPanel, drawEnchantScreen). */
  public int overflowAttack8[]=new int[10];
  /** The same for grade 6. */
  public int overflowAttack6[]=new int[10];
  /** The same for grade 7. */
  public int overflowAttack7[]=new int[10];
  /** Icon frame (sheet 30) per weapon type (drawWeaponPanel, drawPurchaseDialog, drawEnchantScreen). */
  public int weaponIcons[]=new int[10];
  /** Icon frame (sheet 30) per enchant id (drawWeaponPanel, drawEnchantPage, drawComboReveal, drawWeaponEnchant, drawEnchantScreen). */
  public int enchantIcons[]=new int[67];
  /** Frame offset from 45 (sheet 29) per ultimate-enchant combo (drawWeaponEnchant). */
  public int comboFrames[]=new int[27];
  /** Ultimate-enchant combo texts: [0] names, [1] descriptions (drawWeaponEnchant, drawPurchaseDialog). */
  public String enchantTexts[][]=new String[2][27];
  {
    // Plainest content: a numbered name and an empty description per combo.
    for(int i=0; i < 27; i++)
    {
      enchantTexts[0][i]="\u7ec4\u5408"+(i+1);
      enchantTexts[1][i]="";
    }
  }
  /** Crit % per weapon type in column 1 (drawWeaponPanel critRates[type][1]); scaled by levelRates[0]. Column 0: the base attack the shop shows for a weapon of that type (drawShopDialog critRates[id - 6][0]). */
  public int critRates[][]=new int[10][2];
  {
    // The shop's base attack: every weapon type starts at slotAttack's 10.
    for(int i=0; i < critRates.length; i++)
      critRates[i][0]=10;
  }
  /** Label drawn over the player while an event 18..24 of type 0 runs (eventActive), index id - 18 (drawItemPanel). */
  public String skillLabels[]=new String[]{"", "", "", "", "", "", ""};
  /** Icon frame (sheet 30) per item id 0..64; weapons are ids 6..15 (type + 6) (drawItemPanel, drawShopDialog, drawTradeScreen). */
  public int itemIcons[]=new int[65];
  /**
   * Per item id, the shop's "new" mark: above 0 draws the marker box 18 over the item's row in the
   * buy list (drawShopDialog), 1 becomes 2 once the row is highlighted (updateCursor) and 2 goes
   * back to 0 when the shop closes (handleAction).
   */
  public byte itemMarks[]=new byte[65];

  // ---------------------------------------------------------------- helpers
  // Called by the game class and the canvas. The bodies do what the callers need and no more;
  // where a caller needs nothing but the call, the body is empty.

  /** Absolute value (distance tests of updateProjectiles, activateEffects, updateEntities). */
  public static int abs(int value)
  {
    return value < 0 ? -value : value;
  }

  /**
   * Index of the bonus the three combo indices make, or -1 for none (update, handleButtons:
   * comboBonus and comboMilestones are indexed with it): the 27 combos (comboNames, comboMilestones,
   * frames 45..71 of role 29) are the three slots' tiers 0..2 read as a base-3 number; an empty
   * slot (-1) is none.
   */
  public int matchTriple(int indices[])
  {
    if(indices[0] < 0 || indices[1] < 0 || indices[2] < 0)
    {
      return -1;
    }
    return indices[0] * 9 + indices[1] * 3 + indices[2];
  }

  /**
   * The magic potion drunk automatically when a weapon skill or magic leaves too little MP
   * (updateActions, stepScript store it in vars[75]; role 30's action 38 + vars[75] - 19 then uses
   * it, executeOp) and the
   * HUD's second potion slot (GameMenuCanvas drawHud: 19 and -1 show item 19, 20 shows item 20):
   * the first owned of items 19 (MP +200) and 20 (full MP), or -1 for none.
   */
  public int pickManaPotion()
  {
    for(int item=19; item <= 20; item++)
      if(itemCounts[item] > 0)
        return item;
    return -1;
  }

  /**
   * The first-slot counterpart of pickManaPotion: the healing potion 16..18 the HUD shows in its
   * first slot (GameMenuCanvas drawHud: icon 18..20, count itemCounts[16..18]; -1 is drawn as 16),
   * the first owned one, or -1 for none. executeOp uses the first slot's item from vars[69] (actions
   * 35..37).
   */
  public int pickHealPotion()
  {
    for(int item=16; item <= 18; item++)
      if(itemCounts[item] > 0)
        return item;
    return -1;
  }

  /**
   * Rank of value in a rank table sorted ascending: the number of entries not above it
   * (lookupRank, which orders the rank-sorted lists).
   */
  public int rankIn(int value, int ranks[])
  {
    int rank=0;
    while(rank < ranks.length && ranks[rank] <= value)
      ++rank;
    return rank;
  }

  /** Zeroes the current stage's scene switches and states (updateState; loadRoom does the same inline). */
  public void resetSceneState()
  {
    for(int j=0; j < sceneSwitches[stage].length; j++)
      for(int k=0; k < sceneSwitches[stage][j].length; k++)
        sceneSwitches[stage][j][k]=0;
    for(int j=0; j < sceneStates[stage].length; j++)
      sceneStates[stage][j]=0;
  }

  /** Percent bonus of the given kind (resolveAction: (100 + bonusFor(11)) / 100); read from stats. */
  public int bonusFor(int kind)
  {
    return stats[kind];
  }

  /** Scales an effect box size for sprite id 16 (createEntity); no scale is known: unchanged. */
  public int scale(int value)
  {
    return value;
  }

  /** Closes the overlay panel (update). */
  public void closeOverlay() {}
  /** Drops the effect buffers on the logo/loading step (updateState). */
  public void purgeFxBuffers() {}
  /**
   * Rebuilds the menu lists after the owned items change (handleAction after a sale,
   * applyItemEffect after a consumable or a weapon is gained, resetState as the shop opens):
   * the sell list slotItems holds the held items of slotIds, then the weapon rows of slotOrder,
   * and shopItems its item part (its length is where the weapons start, GameMenuCanvas
   * drawTradeScreen); the items page (actionIds) gains each id of unlockFlags it lacks and keeps
   * the ids it has, as an item used up stays unlocked.
   */
  public void refreshItemLists()
  {
    shopItems=new byte[slotIds.length];
    slotItems=new byte[slotIds.length+slotOrder.length];
    for(int i=0; i < slotIds.length; i++)
    {
      shopItems[i]=(byte)slotIds[i];
      slotItems[i]=(byte)slotIds[i];
    }
    for(int i=0; i < slotOrder.length; i++)
      slotItems[slotIds.length+i]=slotOrder[i];
    for(int i=0; i < unlockFlags.length; i++)
    {
      int j=0;
      while(j < actionIds.length && actionIds[j] != unlockFlags[i])
        ++j;
      if(j == actionIds.length)
      {
        byte list[]=new byte[actionIds.length+1];
        System.arraycopy(actionIds, 0, list, 0, actionIds.length);
        list[actionIds.length]=(byte)unlockFlags[i];
        actionIds=list;
      }
    }
  }
  /** Called every frame of the death dialog's revive page (GameMenuCanvas drawDialog, vars[123] == 2). */
  public void refresh() {}
  /** Resets the progress on a new game (handleMenuInput). */
  public void resetProgress() {}
  /** New-game table set-up (initGame). */
  public void initTables() {}
  /** Follow-up of an updateSprite event (kluk == 0). */
  public void m_keAdd() {}
  /** Draws the front-layer overlay of the given mode (drawScene). */
  public void drawLayerOverlay(int mode) {}
  /** Turns an actor to the given facing (updateActor). */
  public void setFacing(Actor actor, int facing)
  {
    actor.facing=(byte)facing;
  }
  /** One scroll step of update's menu 1; true when it has finished. */
  public boolean advanceScroll()
  {
    return true;
  }

  /** Runs the choice event of the given slot row (processEvent: ids 189..198 pass vars[12]). */
  public void handleChoice(int row) {}
  /**
   * Tier 0..2 of an enchant id (handleButtons fills comboIndices with it; role 29's slot frames 22
   * + tier * 3): the bands of five that GameMenuCanvas levelColor colours alike, 0..14, 15..29 and
   * 30..39.
   */
  public static int enchantTier(int enchantId)
  {
    return enchantId < 15 ? 0 : enchantId < 30 ? 1 : 2;
  }

  /** Frees an effect slot record of the player (updateEntities): clears its active flag [0]. */
  public void clearFrame(int slot[])
  {
    slot[0]=0;
  }
}
