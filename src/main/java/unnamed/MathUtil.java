/*
 * Holds the state of one game screen: a random source, camera and tile layers, arrays of actors
 * and heroes, scratch boxes for hit tests, fixed lookup tables, audio and menu helpers, and score
 * data. Most arrays here are only sized, or start with length zero, and this class does not fill
 * them. The constructor stores the renderer, sizes the box tables of three actors, loads an image
 * group and reads the action chain and tip resources. It then creates the static audio player if
 * needed and points the static battle stats at one of two speed tables, chosen by the audio mode.
 * Holds menu and screen state on top of BaseCanvas. Inherited members such as vars, inputLocked,
 * itemCounts and the flag accessors are read and written directly by the update loop below.
 * Holds the screen state and draw lists for one scene, and draws them with drawScene; the other
 * tables it reads (vars, texts, roomInfo and so on) come from BaseCanvas.
 * Holds the script stepper together with the player reference and the few fields it changes
 * between calls.
 */
package unnamed;

import com.tencent.mbox.cp.PlayerInfo;
import java.util.Random;

import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.InputStream;

public final class MathUtil extends BaseCanvas {

    public Random random = new Random();
    /**
     * Menu renderer. Its focusIndex is the highlighted entry of menu 40, and its animTick and
     * scrollY values gate menus 33 and 34.
     * Draws each unit in drawSprites and is told to recompute scroll widths after every cursor or
     * selection move in updateCursor.
     * Used by processEvent to recompute scroll widths when a battle starts and to set scrollY for
     * event 254.
     */
    private GameMenuCanvas renderer;
    /**
     * Only the logo phases 40 and 41 touch these ten slots, and they null every slot when each
     * logo timer expires.
     * Screen 40 loads slot 1 of this array, and screen 41 loads slots 1 and 2.
     */
    private Image[] logoImages = new Image[10];
    /* Frames counted while a timed boss fight runs; compared against the stored record. */
    public int bossTimer = 0;
    /**
     * Fade state: [steps left, current level, target level, color, step size, extra].
     * fade[0] gates fade work in play: zero or more lets the vars[126] countdown run, and
     * above zero allows a scene exit. fade[5] is compared with 0 and 2 right after stepFade.
     * Only slot 5 is read in updateEntities, as the gate that lets each stage of the fade sequence
     * advance.
     * Only fade[0] is touched by update; it is reset to 0 when the item menu (4, 11) opens
     * from the field.
     * Only slot 0 is used in executeOp: every scene change that a role 50–55 script triggers resets
     * it to 0.
     * resetState also resets fade[0].
     * Cleared in slot 0 when a queued action starts, except in gameState 28 or stage 1.
     */
    private int[] fade = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * True while a menu covers the field. Menu 0 of screen 7 only calls updateActions while it is
     * false.
     * When set, the play phase skips unit and entity updates; every loading phase clears it as it
     * hands control back.
     * While set, sub-sprites are not moved.
     * Set by the blocking queue actions; while true, updateSprites stops moving sprites but still
     * runs updateSprite on those with health 0.
     * While true, the player-anchored first box of dead activeSprites and of actors is skipped,
     * and so is the typewriter line.
     * Set true when entering the mode set up with gameState value 4, and cleared when an event
     * finishes and gameState is set back to 7.
     * Cleared together with inputLocked on every scene change in executeOp; nothing there sets it
     * to true.
     */
    private boolean menuOpen = false;
    /**
     * When set, play skips its whole update block and runs only the player's sprite ops.
     * Cleared when role 0, action 74 reaches its -1 event frame.
     */
    private boolean battleOver = false;
    /**
     * Sub-state of each menu page, indexed by menuColumn. In menu 11, 0 is browsing, 2 means
     * the chosen entry may be applied on the next confirm, and 3 is left again by a confirm. The
     * value also picks the row of menuCursors read by menus 2 and 41.
     * Step of the trade flow for each cursor position, indexed by menuColumn: 0 choosing, 1 picking a
     * quantity, 2 applying, 3 showing a result, 4 a further step used only for entries 33 to 64.
     * Current step of the slot menu for each cursor position; handleButtons reads and writes only
     * the entry at menuColumn.
     * Per column of the current menu, picks which sub-list of menuCursors is active, so one column
     * can keep separate cursors for different lists; must stay below menuCursors' second dimension.
     * Entries are used as the second index of menuCursors
     * (menuCursors[menuColumn][menuSteps[menuColumn]]), so each must stay in 0..4, and menuColumn must as
     * well.
     * Cursor position per menu level; menuColumn picks which entry is live, and that entry indexes
     * the second dimension of menuCursors.
     * Selected row per cursor; drawScene reads only the element at menuColumn and uses it as a key
     * state or as an index into menuCursors[menuColumn].
     */
    public byte[] menuSteps = new byte[5];
    /**
     * Index of the active menu page into menuSteps, slotKinds and menuCursors.
     * Current column index into slotKinds or itemTypes; it wraps at both ends in updateCursor and is
     * the first index of menuCursors.
     * Index into menuSteps, itemTypes and menuCursors; the 5-element arrays require it to stay in
     * 0..4.
     */
    public byte menuColumn = 0;
    /**
     * Secondary choice within a sub-state. In menu 11 it records which check set menuSteps to 3 (0,
     * 1 or 2). In menu 19 of screen 7 it selects which of three pages handles input.
     * Sub-step within the current menuSteps step; handleButtons always sets it together with
     * menuSteps, so each step/menuResult pair picks one branch.
     * Result code paired with the current step; handleAction reads it to tell a fresh choice (0)
     * from a refusal or outcome (1 to 12) and to gate quantity changes.
     * Several list choices in updateCursor only apply while this is 0, and resetCursor puts it
     * back to 0.
     * 0 normally; 1 while the menu waits for a second, confirming press before discarding saved
     * progress in handleMenuInput.
     * updateEntities sets it only at the end of the fade sequence, to 0, 1 or 2, from the map row,
     * the count in itemCounts[21] and battleStats.
     */
    public byte menuResult = 0;
    /**
     * Indexed [column][menuSteps entry][k]: for scrolling lists k=0 is the selected index, k=1 the
     * row inside the visible window and k=2 the scroll offset, so k0 = k1 + k2; for option lists
     * k1 holds the chosen value and k2 the value before it. Byte storage limits every entry to
     * 127.
     * One 5x3 table per cursor value, passed whole to page draws or narrowed by menuSteps[menuColumn]
     * for skill and digit draws.
     * menuCursors[menuColumn][0][0] is the selected list index; its three entries at [..][0] are
     * always reset to 0 together when the index runs past the list.
     * Indexed [page][keyState][k]. Element [page][state][0] is the selected entry, used as the
     * index into slotOrder, actionIds, actionTypes and opcodes.
     * Indexed [menuColumn][menuSteps[menuColumn]][n]; the confirm handler for vars[129] zeroes element
     * 0 of the selected entry.
     * Indexed [menu level][cursor slot][...]; handleMenuInput reads only element 0, as an index
     * into mainMenuActions that yields the action it runs.
     * Per cursor, rows of menu data: row 0 column 1 gives the slot number, and row 1 column 0
     * indexes enchantOffers for the item being bought.
     */
    public byte[][][] menuCursors = new byte[5][5][3];
    /**
     * [0] and [1] are the logo timer and its limit; [2] and [3] are the step counter and step
     * limit of the loading phases. The whole array is handed to the renderer after every call.
     * drawScene reads only slots 2 and 3, as the two arguments to drawProgressBar.
     * updateActor writes only index 2: it is reset to 0 just before startSequence runs in finish
     * cases 22 and 27.
     * checkDoorTransition writes only slot 2 as well; it is reset to 0 whenever a stage-1 room
     * event replaces a door transition.
     * runStage and nextTurn touch only element 2, zeroed when a stage starts over or a turn ends.
     * Element 2 is reset to zero when the vars[35] confirm is handled.
     * phaseTimers[2] is cleared whenever play moves to screen 35 or 32. phaseTimers[0] is copied from
     * phaseTimers[1] on leaving screen 42.
     * Only index 2 is touched by handleMenuInput: it zeroes it whenever a game is started or
     * continued.
     * Slot 2 is reset when roles 52 and 54 switch gameState to 35 or 36.
     */
    private int[] phaseTimers = new int[4];
    /**
     * The player character.
     * The controlled actor that updateActions reads and drives; it is passed to setAnimation as an
     * Actor.
     * The controlled character. Its hp and mp pairs hold the current value in [0] and the maximum
     * in [1], as the full-restore code copies [1] into [0].
     * Its hp and mp arrays hold current value at index 0 and maximum at index 1; its weapon, armor,
     * accessory and shield fields (specialType, specialLevel, wallDirection and
     * roleSpecialLevel) mirror columns 9, 10, 11 and 12 of slotTable row stance.
     * The PlayerState whose levels, hp, mp, exp, attack and defense arrays the level code changes;
     * its mp[1] also scales damage and its weaponTier picks a buy discount.
     * Player state that opcodes change directly: sounds, key flags, position, facing and
     * mp.
     * In resolveAction it is the attacker. Its job, skill and weapon indices pick table rows, and
     * hits and kills raise its hp[0] and mp[0], capped at their [1] entries.
     * Supplies the position, direction, timer and offset fields that saveState writes, and the
     * money that a type-9 choice deducts from.
     */
    public PlayerState player;
    /**
     * Units on the current stage.
     * Zero-length arrays, so any loop over them does nothing until a new array is assigned.
     * Starts empty, so the length checks in onEvent and spawnSprite skip their work until
     * loadStageSprites builds the array.
     * Sized in loadMap from whichever of layer types 7, 8 or 9 matches the stage's variant in
     * roomInfo; the other two types leave it untouched.
     * Starts as an empty array and is set to null when the game moves to screen 32.
     * renderUnits draws each non-null enemy's parts, its active heroes and its sub-sprite grid.
     * enemies[0] stands in for a kind 38 target and takes damage for frame 22 targets. enemies[1]
     * has its hp[0] zeroed along with a frame 18 kill when the array has exactly two entries.
     * Starts empty; event 237 reads enemies[1].x, so it needs at least two entries before that
     * event completes.
     */
    Actor2[] enemies = new Actor2[0];
    /**
     * Starts empty rather than null; queueEvent and several event completions index into it.
     */
    private Actor[] actors = new Actor[0];
    /**
     * Passed to drawPart on every frame of an event animation that is still running.
     */
    Actor cursor = new Actor();
    /**
     * renderLayers draws an entry only when its dead flag is set.
     */
    private Actor[] activeSprites = new Actor[0];
    /**
     * Sprites built by buildSprites: empty right after a role change, null when the slot has no
     * role, and checked for both before drawSprites loops over it.
     */
    private Actor[] ambientSprites = new Actor[0];
    /**
     * Holds a single extra sprite at a fixed spot, built only for role slots 1 and 5 of role kind
     * 1.
     */
    private Actor[] ambientExtras = new Actor[0];
    /**
     * Fifteen rows of three slots each, all null at creation. Phase 27 moves every active cell
     * whose health is zero by its sizes pair each call.
     * 15 rows of 3 sprites; the column decides the range of sizes[1] a sprite receives in
     * setupLevel and refreshRow.
     */
    Actor[][] grid = new Actor[15][3];
    /**
     * Created in phase 45 and cleared in phases 36 and 38. Phase 28 runs its box ops only while it
     * is set.
     * Replaced with a fresh Actor on every startSequence call.
     * Screen 28 waits until this actor's roleId is 55, the same id passed to startSequence on
     * leaving screen 42.
     * Actor that roles 53 and 55 draw through on their -7 to -12 event frames; every -6 scene
     * change except role 55's sets it to null.
     */
    private Actor activeBoss;
    /**
     * Created at construction and used as the drawing target for the item-use and role 39 drawPart
     * calls.
     * Rebuilt with twelve twelve-int boxes whenever a room is built, so older effect boxes are
     * dropped.
     * Holds the up to three placement parts set by loadLayout.
     * Drawing target for the buff-preview effect that drawPart shows while a special move is
     * nearly affordable.
     * Target of the effect drawn by the -36 and -48 opcodes when the player's mp[0] is
     * in its low band.
     */
    private Actor roomEffects = new Actor();
    private SpriteData[] breakables = new SpriteData[0];
    /**
     * Pool of spawned projectile actors; nextEffectSlot is the next free slot, and spawnProjectile never
     * writes past effects.length.
     * renderLayers draws only the first part of each non-null entry.
     */
    private SpriteData[] effects = new SpriteData[0];
    private SpriteData[] drops = new SpriteData[0];
    /**
     * Rebuilt with fifty twelve-int boxes at each room build, like roomEffects.
     */
    private Actor hudIcons = new Actor();
    private SpriteData[] bonusItems = new SpriteData[0];
    /**
     * Starts as null; role 35 draws its parts onto it.
     * Created only in phase 38 with four boxes and drawn there from sheet 35.
     * renderLayers draws it, parts in reverse order, only while gameState[0] is 4 and menuState[0] is
     * 1; null disables it.
     * Cleared when progress is discarded or a saved game is continued.
     */
    private Actor target = null;
    /**
     * Map layers; clearGrid resets every entry to -1.
     * One grid indexed [x][y] in tiles, sized from the map header and filled by type 2 records.
     * Only layer 0 is passed to the tile check in getMapCollision.
     */
    private short[][][] mapData;
    /**
     * Each of these layer arrays holds flat x, y, value triplets, one array per layer record;
     * loadMap allocates room for 1 ground, 3 layerB, 2 front and 1 layerD layer per map.
     */
    private short[][] groundTiles;
    private short[][] layerB;
    private short[][] frontTiles;
    /**
     * Two rows of [x, y] layer offsets, rewritten by updateOffsets from cameraPos; it must be
     * allocated before updateScroll moves the camera.
     * loadMap allocates it.
     */
    private int[][] frontScroll;
    private short[][] layerD;
    /**
     * Camera origin, x at index 0 and y at index 1. moveActor wraps actors relative to it, and
     * saveState stores both values.
     * Positions in world units; screen position is world position minus this, with y counting
     * upward.
     * Camera position as [x, y]; updateScroll changes it by at most one step per call in each
     * axis.
     * Scroll position from computeScroll; dividing each axis by 320 and adding the room's offset
     * gives the cell stored in vars[17] and vars[18].
     * World position. It is divided by 320 to give the cell coordinates stored in vars[17] and
     * vars[18] for the map view.
     * loadRoom replaces it with whatever computeScroll returns for the player once the player
     * has been placed.
     * buildSprites adds it to its random spawn positions and drawSprites to its draw offsets.
     * X at index 0 and y at index 1; updateCursorPosition adds these to the offsets in vars.
     * Camera offset, always added to vars[19] and vars[20] before it is used as a draw
     * origin.
     * updateEntities reads only slot 0, to place a player who has fallen to y <= 0 at 120 units to
     * the right of it.
     */
    public int[] cameraPos = new int[2];
    /**
     * Static pair used as the player position after a room change in phase 34 step 5.
     * The entry position inside the room reached through a door; every instance shares it.
     * Static scratch holding the saved player position while the player is spawned and placed
     * in loadGameData.
     */
    private static int[] pairBuf = new int[2];
    /**
     * Static, so one set is shared by every instance and by the static computeScroll. Layout: [0]
     * is the minimum x, [1] minus 240 is the maximum x, [2] minus 284 is the maximum y and [3] is
     * the minimum y.
     * Static, so it is shared by every instance; updateHorizontal reads [0] and [1] as the x range
     * for heroes whose roleId is 0.
     * stepScript reads only entries 0 and 1, as the left and right x limits for the fallback nudge
     * of the -8 event 50.
     */
    private static int[] bounds = new int[4];
    /**
     * One lazily created single-image array per frameSeq slot, filled by loadSceneImage.
     * Twelve rows with no arrays allocated yet; a row must be assigned before releaseImageGroup
     * reads its length.
     */
    private Image[][] frames = new Image[12][];
    /**
     * Set by setHeldKey and cleared by clearHeldKey; setHeldKey also restarts elapsed at zero.
     * Menu 5 of screen 4 reacts only when this equals -7; update never changes it.
     */
    private int heldKey = 0;
    private MediaPlayerHelper soundSettings = new MediaPlayerHelper();
    /**
     * One player slot per track number, so tracks must lie in 0..5.
     */
    private Object[] musics = new Object[6];
    /**
     * Scratch box that loadActorBox overwrites before each use in getMapCollision; its values are
     * not kept between calls.
     * In resolveAction, the overlap rectangle of the current hit as x, top y, width and height. It
     * is rewritten on every connecting hit and handed to applyOffset.
     */
    private int[] hitBox = new int[4];
    private int[] boxA = new int[4];
    private int[] boxB = new int[4];
    /**
     * Counts calls to updateCursor from 0 to 3; input is read only on the call where it is 0.
     */
    private int elapsed = 0;
    /**
     * Current and previous screen.
     * Index 0 is the phase that the switch in updateState reads. Starting at 40 makes the first
     * calls run the logo sequence 40, 41, then 33.
     * Element 0 picks the top-level case in drawScene; the starting value 40 selects the logo
     * case.
     * gameState[0] decides in resume whether play is diverted to state 29.
     * A two-slot pair passed to pushInt the same way a unit's actions array is; finish cases 22
     * and 27 of updateActor set it to 28.
     * checkDoorTransition passes it to pushInt with 34 for a normal door transition and with 37 for
     * a stage-1 room event.
     * Handed to pushInt on every screen change of runStage, setupLevel, nextTurn, handleKeys
     * and handleAction.
     * Handed to pushInt when the vars[129] confirm fires.
     * Passed with 7 to pushInt when the fade sequence of updateEntities finishes.
     * Passed to pushInt with 7, 35 or 36 as scenes change, and gameState[0] == 7 gates the role 39
     * reset.
     * Passed to pushInt, with 7 when an event ends and 4 when a battle-style mode begins.
     * From processTurnQueue to releaseImageGroup both entries are always written together through
     * pushInt, and only entry 0 is read.
     */
    int[] gameState = new int[]{40, 33};
    /**
     * Receives the previous gameState[0] when resume switches to state 29.
     * Read as the gameState value restored when screen 29 is left.
     */
    private int screenBeforePause = 0;
    /**
     * Current and previous menu.
     * menuState[0] selects which menu's lists updateCursor drives; startSceneChange passes the array to
     * pushByte with 0, as do the scene-change steps that set gameState.
     * Element 0 picks the sub-screen inside screen 4 and the overlay drawn on top of screen 7.
     * Cleared through pushByte whenever a screen returns to state 7.
     * Handed to pushByte by the confirm handlers.
     * Passed to pushByte with 0 when an event ends, 12 in resetState and 28 for event 41.
     * While menuState[0] is 0, every level gained in addExperience also calls queueEvent(157).
     * menuState[0] is compared with 19 to block item use and with 31 to skip the flag reset in role
     * 39.
     */
    public byte[] menuState = new byte[2];
    /**
     * Two-element output buffer for applyOffset; its x and y are copied straight into a slot's [1]
     * and [2].
     * Scratch output for applyOffset; setupEffect reads it straight after each call.
     * Filled by applyOffset from hitBox. Every popup and digit row of the hit is drawn at this
     * point.
     * Written by applyOffset in layoutChildSprites and read at once as the child's new position.
     */
    private int[] anchorPos = new int[2];
    /**
     * Scratch bounds filled by loadActorBox, read as x, y, width and height. In activateEffects it
     * holds the player's box, and template 14 actions 5 and 6 widen it in place before passing it
     * to applyOffset. In checkDoorTransition it holds the player's four bounds values, which
     * rectRelation then compares against the door rectangle.
     * Target bounds from loadActorBox as x, top y, width and height. Y grows upward, since the
     * bottom edge is y minus height.
     * Filled by loadActorBox; centres are taken as actorBox[0] + actorBox[2]/2 and actorBox[1] -
     * actorBox[3]/2, so actorBox[1] is the upper edge.
     * Bounds that loadActorBox fills for each active enemy in drawScene; slots 0 and 1 are an origin
     * and slots 2 and 3 are a width and height.
     * Scratch box of x, y, width and height reused by setupEffect and createEntity; it can be
     * replaced by the array roomBounds returns.
     * Scratch box reused by loadActorBox, roomBounds and layoutChildSprites; addExperience reads [0]
     * + ([2] >> 1) as a horizontal centre, so [2] acts as a width.
     * Popups read indices 0, 1 and 2 as x, y and width; a popup is centred at x + width/2 and
     * placed 10 above y.
     * Scratch rectangle that loadActorBox fills for the attacker before a reflected hit is
     * resolved.
     */
    private int[] actorBox = new int[4];
    /**
     * Bounds of the original kind 38 target, saved before enemies[0] replaces it, so overlap is
     * still tested against the box the attack actually touched.
     */
    private int[] originalTargetBox = new int[4];
    /**
     * Only ever cleared, in changeRole.
     * When true, each melee hit by the player (attackerId 0) heals the player by the current
     * life-steal level's value from healTable[2].
     * healTable has only rows 0 and 1, so that read would fail.
     * While true, a key 57 move for a role whose id is 2 costs no energy.
     * When true, the critical roll is fixed at 0, which passes the critical test whenever the
     * job's threshold is above zero.
     * Read by calcBuyPrice, where true adds a second discount from ledgeBonus.
     */
    private boolean drainMode = false;
    /**
     * Set when a type-0 action with queue id 18..24 starts, and cleared when its countdown in
     * vars[38] runs out.
     * Cleared by clearEvent together with eventId[0] and vars[38].
     */
    boolean eventActive = false;
    private boolean fromMonster = false;
    /**
     * Result of pickSpawnPoint for the -8 event 50; when it is not null, element 0 is read as an x
     * and element 1 as a y.
     * For actor classes 49 to 51, turning only flips facing and sets cooldown while this is null.
     */
    private int[] spawnPoint;
    /**
     * Extra distance added to the 20-pixel fallback nudge of event 50; it is set back to 0 after
     * each nudge attempt.
     */
    private int nudgeDistance = 0;
    /**
     * Added to the player's y when a box is anchored to the player.
     * Vertical offset added to player.y for every effect anchor drawn at the player's position in
     * drawScene and updateEntities.
     */
    private int markerHeight = 80;
    /**
     * Slot 0 is the scroll offset of the notice ticker and slot 1 is its full travel length;
     * static, so the values are shared by all instances.
     */
    private static int[] noticeScroll = new int[]{0, 0};
    /**
     * Counts finished ticker passes and decides when the notice is hidden.
     * stepScript and playSceneMusic read it as well.
     */
    private static byte mode = 0;
    /**
     * Compared with repeatsLeft in the type -5 event; repeatsLeft == 1 also gates the price refresh
     * for animation 51.
     */
    private int lastValue = 0;
    /**
     * Key 55 with action 2 stores the same value here and in lastValue.
     * Counter for the -46 opcode, decremented on every use; while it stays above 0 the first
     * operand is chosen.
     */
    private int repeatsLeft = 0;
    /**
     * Index into enemies of the enemy whose inPlay flag gates map advance: 0, or the last slot on
     * map rows 8 and 9.
     */
    private int gateEnemyIndex = 0;
    public int selectedItem = -1;
    /**
     * Tier of each of the three slots as returned by enchantTier; -1 marks an empty slot and is
     * restored whenever the combo is reset.
     * Checked by matchTriple in menu 33. Any result other than -1, plus 130, is the tile unlocked,
     * so a result of 2 unlocks tile 132.
     */
    int[] comboIndices = {-1, -1, -1};
    /**
     * Result of matchTriple for the current slots, or -1 when no combo is active.
     */
    int comboResult = -1;
    private int[] dirs = new int[4];
    private int nextEffectSlot = 0;
    /**
     * Indexed through flagIndex; resetFlags replaces it with a zeroed array of the same length.
     */
    private int[] keysHeld = new int[21];
    /**
     * Image cache indexed by image id; loadImageGroup fills empty slots and drawFrame passes the
     * whole array to the renderer.
     * Image pool handed to every drawUnit call; 300 slots.
     * Cache indexed by image id, so every id in imageSlots must be below 300; runStage fills and
     * empties entries by group.
     * Looked up through imageSlots; a null entry means that sprite group is skipped during
     * rendering.
     */
    Image[] images = new Image[300];
    /**
     * baseColors and variantColors hold the base and variant color arrays only while one palette image is
     * being built, and are nulled afterwards.
     */
    private int[] baseColors;
    private int[] variantColors;
    /**
     * Image ids for the 12 frames slots: 150, 156, 162 and 165 load directly, and every other id
     * is a palette variant of one of them.
     * They are used in order as they stand.
     */
    private int[] frameSeq = new int[]{165, 156, 150, 162, 166, 157, 151, 163, 167, 158, 152, 164};
    /**
     * Used as a post-incremented index for the shots that group 3 of template 18 spawns, one per
     * tick per live state.
     * Reset to 0 whenever template 18 activates action 3.
     */
    private int verticalShotSlot = 0;
    /**
     * Same role as verticalShotSlot, but for the shots spawned by group 1 of template 18.
     * Reset to 0 whenever template 18 activates action 1.
     */
    private int horizontalShotSlot = 0;
    /**
     * Set to true when character 0 activates a template row between 10 and 14; nothing in
     * activateEffects sets it back to false.
     */
    private boolean locked = false;
    /**
     * The slot activateEffects is writing; after it returns this still refers to the last slot
     * visited.
     */
    private short[] currentEntry;
    /**
     * A 60 by 60 rectangle built around the player's bounds and handed to applyOffset for character
     * 0 rows 0 to 4.
     */
    private int[] area = new int[4];
    /**
     * Map group used by each scene.
     * Image group used by each scene, indexed by scene number
     * Thirty entries; values repeat, so several positions can map to the same result.
     */
    private int[] sceneGroups =
            new int[]{0, 1, 2, 3, 11, 7, 4, 5, 7, 3, 6, 1, 5, 2, 0, 4, 7, 8, 10, 10, 4, 9, 9, 2, 11, 11, 5, 8, 8, 6};
    /**
     * Weighted attack choices in percent, per boss group and damage stage.
     * Two sets of five rows, and every row sums to 100. In the first set, row i splits 100 among
     * i+1 entries, so row 2 is 33, 33, 34. In the second set, each row shifts the split right by
     * leading zeros, ending with two halves of 50.
     */
    private byte[][][] attackWeights = new byte[][][]{
            {{100}, {50, 50}, {33, 33, 34}, {25, 25, 25, 25}, {20, 20, 20, 20, 20}},
            {{33, 33, 34}, {0, 33, 33, 34}, {0, 0, 33, 33, 34}, {0, 0, 0, 33, 33, 34}, {0, 0, 0, 0, 50, 50}}
    };
    /**
     * Last value passed to drawLevelIndicator; it is compared with the current level scale before
     * the indicator is drawn again.
     */
    private int lastDisplayedLevel = 0;
    /**
     * Kept as a field, so a type other than 0 or 1 reuses the value from the previous call.
     */
    private int numberLabelFrame = 0;
    /**
     * Row m's element 0 is a level threshold; elements 1 onward are tile ids granted in
     * addExperience once the player reaches that level.
     * Rows differ in length, from seven to twelve entries.
     */
    private byte[][] groups = new byte[][]{{10, 3, 21, 49, 50, 51, 52}, {15, 17, 24, 25, 26, 30, 33, 34, 35, 36, 37, 38},
            {20, 5, 53, 54, 55, 56, 18, 27, 28, 29}, {25, 20, 31, 39, 40, 41, 42, 43, 44}, {30, 23, 57, 58, 59, 60},
            {35, 32, 45, 46, 47, 48}, {40, 4, 61, 62, 63, 64}};
    /**
     * Maps a placement's third value to the frame id that loadLayout draws.
     */
    private int[] mapIds = new int[]{60, 61, 62, 63};
    private int[] colors = new int[]{32, 42, 42, 31};
    /**
     * Bounds buffer for trigger sprites in updateEntities.
     */
    private int[] triggerBox = new int[4];
    private int[] enemyBoxBuf = new int[4];
    private int[] playerBox = new int[4];
    /**
     * choices[0] must reach 70 before a confirm in menu 32 of screen 7 takes effect. It is zeroed
     * both when that menu is entered and when it is left.
     * Element 0 is zeroed on the stage-specific battle path, so the array must exist before that
     * confirm is handled.
     */
    int[] choices = new int[2];
    /**
     * Holds the value vars[132] had after its last increment from a state-2 hit, so one contact
     * counts once; the next count waits for a new or continued game (-1, set by handleMenuInput)
     * or a reload that restores another count.
     */
    private int fromX = -1;
    /**
     * Holds weaponImageSlots value minus 22 (0..9) for the current role; keeps its old value when the code
     * is outside 22..31.
     */
    private int roleImageIndex = 0;
    /**
     * Two rows of three ints from the start, as every music call needs.
     * Row 0 holds track, loops and a playing flag.
     * musicState[0][0] is the music resumed whenever a menu closes back to the field.
     * musicState[1][0] is played after the full restore in menu 19.
     * processEvent passes musicState[0][0] to playMusic when a type-8 event finishes.
     */
    private int[][] musicState = new int[2][3];
    /**
     * -1 after stopMusic; otherwise the last track started with loops == -1.
     * Played when screen 29 is left; a negative value starts nothing.
     */
    private int currentMusic = -1;
    /**
     * savedDialogState and moveTicks form the menu and screen pair returned to after a successful
     * purchase in states 2 or 3. They are also used when backing out of menu 40 reached from menu
     * 35 or 41.
     * Written by saveState2 along with moveTicks, before it overwrites both state arrays.
     */
    private int savedDialogState = 0;
    private int moveTicks = 0;
    /**
     * Position where the group 0 state of template 18 finished its last animation row.
     * Spawn coordinates copied into slots by template 18 action 2.
     * Projectile position (savedX, savedY) captured the first time a frame-18 projectile
     * connects, along with pausing the attacker.
     */
    private int savedX;
    private int savedY;
    /**
     * Box table chosen by applyFrameEffects (offsets or anchors of the attacker's role), reused by
     * findMatches in the projectile path.
     */
    private short[][] frameData = null;
    /**
     * Projectile record being processed; index 0 is its active flag, 3 and 4 its position, 5 its
     * facing, 6 and 7 frame and action, 11 its role, 12 to 14 the chain to follow on a hit.
     */
    private short[] currentFrame = null;
    private int[] comboIds = new int[]{6, 5, -1, 20, -1, 7, -1, -1, 6};
    /**
     * Slot 0 and slot 1 mark that the effect for bonus item 0 or 1 is showing, so it is cleared
     * once when the player leaves.
     */
    private byte[] bonusEffectShown = new byte[2];
    /**
     * One row per stage; column 3 is the running counter, raised by column 1 each tick and
     * compared against the target in column 2, and column 0 equal to 1 makes the row repeat.
     * Null until a constructor runs, then aliased to one of the static tables, so a write through
     * it changes that table itself.
     * Static and null until assigned elsewhere; the stage-2 branch of a type-9 result 3 reads
     * battleStats[0][2] and battleStats[0][3].
     * Static and read by loadMap for type 5 records, so it must be assigned before such a map is
     * loaded.
     * update reads it only on page 2 of menu 19, which compares [0][3] with [0][2]. It must
     * therefore be assigned before that page is confirmed.
     * In updateEntities the check battleStats[0][3] >= battleStats[0][2] gates both target
     * reanimation and phase 2.
     * Static and shared by every instance. Only entries [0][2] and [0][3] are read by resolveAction,
     * when a kind 0 target would drop to zero.
     */
    public static int[][] battleStats = null;
    /**
     * The two tables differ only in rows 3 and 5, where the second column is 2 in A and 4 in B.
     */
    private static int[][]
            speedTableA = {{0, 2, 2, 0}, {1, 2, 2, 0}, {1, 1, 1, 0}, {1, 2, 4, 0}, {1, 2, 2, 0}, {1, 2, 4, 0}, {0, 2, 2, 0}},
            speedTableB = {{0, 2, 2, 0}, {1, 2, 2, 0}, {1, 1, 1, 0}, {1, 4, 4, 0}, {1, 2, 2, 0}, {1, 4, 4, 0}, {0, 2, 2, 0}};
    /**
     * Seven labels, the same count as the rows of each speed table.
     * Indexed by state when the text order is built. It has seven entries, so state must stay in
     * 0..6 on that path.
     */
    private static String[] labels = new String[]{"01", "02", "06", "03", "10", "04", "03"};
    /**
     * Static, so a state outside 0..6 reuses the id chosen by the previous purchase.
     */
    private static int sequence;
    private boolean bossTriggered = false;
    private byte curSlot = -1;
    /**
     * Static, so one player serves all instances.
     * Used only in the non-zero purchase mode, through buildOrder. Mode 0 uses the static
     * AudioPlayer helpers instead.
     */
    private static AudioPlayer audio;
    /**
     * Index 0 holds the current code (62, 63 or 64, the same values handleKeyEvent switches on)
     * and index 1 keeps the previous one when a new code is pushed.
     * popupIds[0] holds the panel id shown by menu 36. Ids 61 to 64 are accepted, and opcode 67
     * sets 62.
     * Slot 0 selects the popup for sub-screen 36; only the values 61 to 64 draw anything.
     */
    private static int[] popupIds = new int[3];
    String playerName = "";
    public static int bestScore = 0;
    /**
     * Static, so the list fetched by menu action 68 is shared by every instance.
     */
    public static PlayerInfo[] players = null;
    public String infoText = null;
    private static String selectedUrl;
    public static int level = 0;
    /**
     * Loaded on demand in handleMenuInput and kept across instances; slots that are already loaded
     * are never reloaded.
     */
    private static Image[] buttonImages = new Image[6];
    /**
     * Loaded lazily by screen 42. Only null slots are loaded, so each image is read at most once
     * while the array holds it.
     */
    private static Image[] bannerImages = new Image[2];
    private static Image[] buttons = new Image[6];
    /**
     * Running total that onEvent's finish events add to.
     * Raised by 1000 / mastered.length for each slot kind mastered for the first time; with 10
     * kinds each adds 100, with 3 kinds each adds 333, so integer division can leave the total
     * short of 1000. mastered has 16 kinds, so each adds 62 and all of them give 992.
     * Each confirmed menu entry of the second kind adds 1000 / menuTable.length. The division is
     * integer, so with 3 entries each adds 333 and all three give 999, not 1000. menuTable has
     * 30 rows, so each adds 33 and all of them give 990.
     * Raised by 1000 / milestones.length for each newly reached milestone, and saved by saveState.
     */
    public int progress = 1;
    public int bonus = 0;
    /**
     * Turns on the scrolling notice in screen 7; the ticker turns it off itself.
     * Set whenever a slot kind is mastered for the first time.
     * Set to true whenever a finish event in onEvent earns progress; onEvent never clears it.
     * Set true the first time any milestone is reached in queueEvent.
     * Cleared right after loadGameData while a game is being loaded in phase 32.
     */
    private boolean scoreNoticePending = false;

    public MathUtil(GameMenuCanvas renderer) {
        this.renderer = renderer;
        // Each row holds 12 ints, giving 20, 12 and 50 rows for these three actors.
        cursor.boxes = new int[20][12];
        roomEffects.boxes = new int[12][12];
        hudIcons.boxes = new int[50][12];
        loadImageGroup(0x24);
        // The action scripts that stepScript runs (the scripts field of BaseCanvas).
        scripts = Utils.readByteArray3("/data/data/ActionChain.mid");
        tipData = Utils.readStringArray2("/data/data/allString_tips.mid");
        // Only the first construction creates the player, so later instances reuse it with the
        // first renderer's midlet.
        if (audio == null) {
            audio = new AudioPlayer(this.renderer.midlet);
        }
        // The stats table depends on the audio player's mode
        if (AudioPlayer.getMode() == 0) {
            // Assigns the array itself, not a copy.
            battleStats = speedTableA;
        } else {
            battleStats = speedTableB;
        }
    }

    /*
     * Runs the per-frame game state machine: each call to updateState renders the layers, then does
     * the work of the phase held in gameState[0] and moves to the next phase when that work is
     * finished. Loading phases split their work over many calls. phaseTimers[2] counts the calls and
     * phaseTimers[3] holds the phase length, so each switch case on the counter runs once, at that call,
     * and the phase ends when the counter reaches the limit. The play phase (7) drives units,
     * entities, fades, scene exits and the turn queue. Menu, boss and logo phases share the same
     * counters, the vars array and the image caches. After every phase a few vars countdowns tick and
     * phaseTimers is passed to the renderer.
     */

    /**
     * Holds the whole game state in fields, so each phase below relies on the work of the phase before
     * it and the phases must run in the order the transitions give.
     */
    
    /**
     * Must be called once per frame, because every phase advances by exactly one step per call and
     * timed phases measure their length in calls. The case order in the switch does not matter:
     * phases are picked only by gameState[0], and within a phase the steps run in counter order.
     */
    private void updateState() {
        System.out.println("sceneId = " + stage);
        System.out.println("roomId = " + roomId);
        renderLayers();
        // Each case is one phase. A phase ends by requesting the next one through pushInt,
        // plus pushByte where a sub-mode is needed. Phase 41 instead writes gameState[0] directly.
        switch (gameState[0]) {
            case 4:
                switch (menuState[0]) {
                    // Flag 11 advances the player's frame here.
                    case 11:
                        updatePlayerFrame();
                        break;
                    case 30:
                        // Counts vars[39] down by one per call and holds it at zero; for example 3
                        // becomes 2, and 0 stays 0.
                        vars[39] = vars[39] > 0 ? --vars[39] : 0;
                        break;
                }
                break;
            case 7:
                // Play phase. The break at the end of this block means the player sprite ops below
                // run only once the battle is over.
                if (!battleOver) {
                    if (!menuOpen) {
                        // Each call lowers vars[20] by two. vars[9] is cleared only when vars[20]
                        // lands exactly on zero, for example 6, 4, 2, 0.
                        if (vars[9] == 1) {
                            vars[19] = 0;
                            vars[20] -= 2;
                            if (vars[20] == 0) {
                                vars[9] = 0;
                            }
                        }
                        // While vars[21] counts down, vars[20] swings each call by the parity of
                        // the count: an odd remainder gives -4 and an even one gives 4, so 5, 4, 3
                        // yields -4, 4, -4; at 0 both offsets are back at zero.
                        if (vars[21] > 0) {
                            vars[21]--;
                            if (vars[21] == 0) {
                                vars[19] = 0;
                                vars[20] = 0;
                            } else {
                                vars[20] = (short) (vars[21] % 2 == 1 ? -4 : 4);
                            }
                        }
                        renderUnits();
                        updateEntities();
                    }
                    // Because of short-circuiting, stepFade runs here only while vars[126] is
                    // positive and fade[0] is not negative. The countdown drops once per
                    // finished fade step with fade[5] at zero, and at zero input is unlocked
                    // and play restarts with flags 34.
                    if (vars[126] > 0 && fade[0] >= 0) {
                        if (stepFade() && fade[5] == 0) {
                            vars[126]--;
                            if (vars[126] == 0) {
                                inputLocked = false;
                                pushInt(gameState, 7);
                                pushByte(menuState, 34);
                            }
                        }
                    }
                    if (vars[58] == 0) {
                        // A scene exit waits for fade[0] above zero and a fade step finished
                        // with fade[5] at 2. stepFade is not called at all when fade[0] is
                        // zero or less.
                        if (fade[0] > 0 && stepFade() && fade[5] == 2) {
                            // Entering a new scene always starts at room zero, and field 6 of each
                            // room entry's second block is reset before the room loader in phase
                            // 35 runs. The stage left stays in prevStage: stage 29 entered
                            // from stage 29 keeps its floor count (onEvent(0)).
                            prevStage = stage;
                            stage = nextScene;
                            roomId = 0;
                            // In each stageTable entry [1][6] is its first monster's done flag
                            // (loadStageSprites), so clearing it makes the stage's bosses return.
                            if (stageTable[stage].length > 0) {
                                for (int i = 0; i < stageTable[stage].length; i++) {
                                    stageTable[stage][i][1][6] = 0;
                                }
                            }
                            pushInt(gameState, 35);
                            // Resetting the step counter makes phase 35 run loadRoom on its very
                            // next call.
                            phaseTimers[2] = 0;
                        }
                    }
                    updateStateMachine();
                    // Turn processing waits while a sub-mode flag is set or input is locked;
                    // updateStateMachine still runs every call.
                    if (menuState[0] == 0 && !inputLocked) {
                        processTurnQueue();
                    }

                    break;
                }
                // Reached only after the battle ends; the ops run only once the player's role
                // image is loaded.
                if (player != null && images[imageSlots[player.roleId][0]] != null) {
                    for (int i = 0; i < player.boxes.length; i++) {
                        executeOp(player.boxes[i], player);
                    }
                }
                break;
            case 27:
                if (grid != null && grid.length > 0) {
                    for (int i = 0; i < grid.length; i++) {
                        for (int j = 0; j < grid[i].length; j++) {
                            // A cell moves only if it exists, is active and has zero health:
                            // sizes[0] is added to x and sizes[1] to y each call before
                            // updateSprite.
                            if (grid[i][j] != null && grid[i][j].health == 0 && grid[i][j].active) {
                                grid[i][j].y += grid[i][j].sizes[1];
                                grid[i][j].x += grid[i][j].sizes[0];
                                updateSprite(grid[i][j]);
                            }
                        }
                    }
                }
                // menuCursor is raised before refreshRow reads it, so each call refreshes the next
                // row.
                refreshRow(++renderer.menuCursor);
                if ((renderer.storyIndex == 1)
                        || (renderer.storyIndex == 6)
                        || (renderer.storyIndex == 8)
                        || (renderer.storyIndex == 9)) {
                    // For these four selections offsets[0] climbs by one up to overlaySlideMax and
                    // offsets[1] falls by two while above -overlaySlideMax. With overlaySlideMax 5, offsets[1]
                    // goes 0, -2, -4, -6 and then stops, one step past the bound.
                    if (renderer.offsets[0] < GameMenuCanvas.overlaySlideMax) {
                        renderer.offsets[0]++;
                    }
                    if (renderer.offsets[1] > -GameMenuCanvas.overlaySlideMax) {
                        renderer.offsets[1] -= 2;
                    }
                }
                break;
            case 28:
                // Events advance only when vars[44] and vars[47] are positive, vars[68] is zero
                // and vars[124] is not positive; the fade still steps every call.
                if (vars[44] > 0 && vars[47] > 0 && vars[68] == 0
                        && vars[124] <= 0) {
                    processEvent();
                }
                stepFade();
                if (activeBoss != null && eventId[0] > 0 && eventData[eventId[0]][3] == 1) {
                    // Boss boxes run from last to first. The loop stops as soon as an op has
                    // cleared activeBoss, so it never goes on with a dropped boss.
                    for (int i = activeBoss.boxes.length - 1; i >= 0; i--) {
                        executeOp(activeBoss.boxes[i], activeBoss);
                        if (activeBoss == null) {
                            break;
                        }
                    }
                }
                // Unlike phase 7, this runs whether or not input is locked.
                processTurnQueue();
                break;
            // Game load phase. The step cases run in counter order, 2, 12, 14, 16, 20, 26, 28, 32,
            // 34 and 36, and the phase ends only when the counter exceeds 50, on the 51st call.
            case 32:
                phaseTimers[3] = 50;
                phaseTimers[2]++;
                switch (phaseTimers[2]) {
                    case 20:
                        lastSceneId = stage;
                        // Visit marks are rebuilt empty for all thirty scenes, sized from
                        // roomCounts, before any save data is read.
                        roomVisited = new byte[30][];
                        for (int i = 0; i < roomVisited.length; i++) {
                            roomVisited[i] = new byte[roomCounts[i]];
                        }
                        // vars is swapped for a zero-filled array of the same length, so no value
                        // from the previous session survives into the load.
                        vars = new short[vars.length];
                        // No queued event in turnQueue survives either.
                        turnQueue = new int[0];
                        if (vars[34] < 0) {
                            initGame();
                        } else {
                            // After loading, vars[34] is tested again and initGame runs if the
                            // loaded value is negative.
                            loadGameData();
                            scoreNoticePending = false;
                            if (vars[34] < 0) {
                                initGame();
                            }
                        }
                        // The held consumables (slotIds, the counted entries of the shop's sell
                        // list) are neither set by initGame nor saved: they follow the counts.
                        slotIds = new int[0];
                        for (int i = 16; i <= 22; i++) {
                            if (itemCounts[i] > 0) {
                                slotIds = removeOrInsertSortedInt(slotIds, i, 1, 0);
                            }
                        }
                        // The player's animation is reset to state 0, step 2 and pose 0 before
                        // loadProgress runs.
                        player.animState = 0;
                        player.animStep = 2;
                        player.poseFrame = 0;
                        loadProgress();
                        break;
                    case 12:
                        ensureSheet(33);
                        loadImageGroup(33);
                        break;
                    case 14:
                        loadImageGroup(34);
                        break;
                    case 16:
                        ensureSheet(30);
                        ensureSheet(31);
                        ensureSheet(32);
                        ensureSheet(34);
                        ensureSheet(37);
                        break;
                    case 28: {
                        // A saved game, shown by vars[34] at zero or more, sets vars[86] to 1 and
                        // restarts the animation of every active sprite whose roleId is 31.
                        vars[35] = 0;
                        vars[86] = 0;
                        if (vars[34] >= 0) {
                            vars[35] = 0;
                            vars[86] = 1;
                            if (activeSprites != null) {
                                for (int i = 0; i < activeSprites.length; i++) {
                                    if (activeSprites[i].roleId == 31) {
                                        setAnimation(activeSprites[i], 0, 0);
                                    }
                                }
                            }
                        }
                        // roomInfo holds five bytes per room: byte 0 is the map base and bytes 1
                        // and 2 are the room's cell offsets. Room 2 therefore starts at index 10.
                        roomInfo = Utils.readByteArray(openResource("/data/roominfo/scene_" + stage + "_roominfo.mid"));
                        currentMap = roomInfo[roomId * 5];
                        sceneGroup = sceneGroups[stage];
                        // The old module slot is nulled before mapModule is recomputed, so only one
                        // map module stays loaded.
                        mapModules[mapModule] = null;
                        mapModule = columnOf(sceneGroup);
                        mapModules[mapModule] = Utils.readShortArray2(openResource("/data/data/mapmodule_" + mapModule + ".mid"));
                        roomVisited[stage][roomId] = 1;
                        loadSceneImage(sceneGroup);
                        ensureSheet(28);
                        ensureSheet(29);
                        ensureSheet(30);
                        loadImageGroup(28);
                        loadImageGroup(29);
                        loadImageGroup(30);
                        if (stage == 3) {
                            setAnimation(player, 15, 0);
                        } else {
                            setAnimation(player, 0, 0);
                            // A saved hero stands where he saved, so no landing sets his action,
                            // which createEntity leaves at -1 (no attack); he starts standing.
                            if (vars[34] >= 0) {
                                setAction(player, 0, 0);
                            }
                        }
                        int i = 0;
                        // Progress is the share of visited rooms, from 0 to 100; for example 3 of
                        // 12 rooms gives 3 * 100 / 12 = 25.
                        for (int j = 0; j < roomVisited[stage].length; j++) {
                            if (roomVisited[stage][j] == 1) {
                                i++;
                            }
                        }
                        this.sceneProgress[stage] = (byte) (i * 100 / roomVisited[stage].length);
                        roomEffects = new Actor();
                        roomEffects.boxes = new int[12][12];
                        hudIcons = new Actor();
                        hudIcons.boxes = new int[50][12];
                        this.vars[4] = 0;
                        loadMap(currentMap);
                        loadLayout();
                        if (stage == 3) {
                            // Scene 3 sizes its viewport from stageWidth * 20 instead of the
                            // map's width, matching its different player animation.
                            updateViewport(0, stageWidth * 20, mapHeight, 0);
                        } else {
                            // mapWidth and mapHeight hold the map size that loadMap sets.
                            updateViewport(0, mapWidth, mapHeight, 0);
                        }
                        vars[87] = 0;
                        vars[88] = 0;
                        cameraPos = computeScroll(player);
                        break;
                    }
                    case 32:
                        resetSceneState();
                        updateOffsets();
                        buildSprites();
                        // The room's stage-table monsters and vars[22], as loadRoom builds them
                        // after loadMap.
                        loadStageSprites();
                        lastSceneId = stage;
                        break;
                    case 34:
                        if (vars[34] < 0) {
                            queueEvent(35);
                        }
                        break;
                    case 36:
                        // Room sprites come from the scene's table. Only scene 3 builds bonus
                        // actors; every other scene leaves bonusItems null.
                        drops = buildSpriteGroup(roomId, sceneRoomSprites[stage]);
                        vars[24] = 0;
                        if (stage == 3) {
                            bonusItems = buildActors(roomId, actorData);
                        } else {
                            bonusItems = null;
                        }
                        spawnFlags[0] = 0;
                        drawPart(player, 19, 79, 0, 0, player.facing, 28, 1, 0, -1, 1, 0);
                        break;
                    // Runs first in this phase: role images and sprite caches of roles 1 to 27 and
                    // 31, 32, 35, 37, 39 and 42 are freed before sheets 29, 28, 56 and 0 are
                    // loaded, each ensured before its group loads.
                    case 2:
                        loadImageGroup(36);
                        releaseRoleImages(35);
                        clearSpriteCache(35);
                        releaseRoleImages(39);
                        clearSpriteCache(39);
                        for (int i = 1; i <= 27; i++) {
                            releaseRoleImages(i);
                            clearSpriteCache(i);
                        }
                        releaseRoleImages(31);
                        clearSpriteCache(31);
                        releaseRoleImages(32);
                        clearSpriteCache(32);
                        releaseRoleImages(37);
                        clearSpriteCache(37);
                        releaseRoleImages(42);
                        clearSpriteCache(42);
                        ensureSheet(29);
                        loadImageGroup(29);
                        ensureSheet(28);
                        loadImageGroup(28);
                        ensureSheet(56);
                        loadImageGroup(56);
                        ensureSheet(0);
                        loadImageGroup(0);
                        break;
                    // Enemy quality, door and drop tables are read here, before the scene is built
                    // at step 28.
                    case 26:
                        enemyQuality = Utils.readShortArray2(openResource("/data/data/enemyQuality.mid"));
                        doorTable = Utils.readByteArray2("/data/data/doorsInfo.mid");
                        enemyDropProp = Utils.readByteArray3("/data/data/enemyDropProp.mid");
                        break;
                }
                // The strict greater-than gives this phase one more call than its limit of 50.
                // Ending it resets the counter, enters play with no sub-mode, starts the scene
                // music and unlocks input.
                if (phaseTimers[2] > phaseTimers[3]) {
                    phaseTimers[2] = 0;
                    pushInt(gameState, 7);
                    pushByte(menuState, 0);
                    menuOpen = false;
                    playSceneMusic();
                    inputLocked = false;
                }
                break;
            // Title preload phase lasting 20 calls; the save probe at step 6 leaves vars[34] at -1
            // for an empty store.
            case 33:
                phaseTimers[2]++;
                phaseTimers[3] = 20;
                switch (phaseTimers[2]) {
                    case 6: {
                        // Read the first byte of the saved record, or -1 when nothing is saved
                        RecordStoreManager record = new RecordStoreManager(storeName);
                        byte[] data = {-1};
                        if (record.getRecordCount() == 0) {
                            data[0] = -1;
                        } else {
                            data = record.getRecord(1);
                        }
                        vars[34] = data[0];
                        record.closeStore();
                        break;
                    }
                    case 8:
                        // Clears the eight vars from 100 to 107.
                        for (int i = 0; i < 8; i++) {
                            vars[i + 100] = 0;
                        }
                        break;
                    case 10:
                        ensureSheet(29);
                        loadImageGroup(29);
                        // Music 4 is loaded into musics[4] and the volume restored at step 10 (it
                        // plays from the sound prompt on); sequence 55 starts two steps later.
                        musics[4] = MediaPlayerHelper.createPlayer("/data/music/music_4.mid", 1);
                        MediaPlayerHelper.restoreVolume(1);
                        break;
                    case 12:
                        startSequence(55);
                        break;
                }
                if (phaseTimers[2] >= phaseTimers[3]) {
                    phaseTimers[2] = 0;
                    phaseTimers[3] = 50;
                    // timers[10] steps forward and wraps to zero when it reaches getWeaponRange();
                    // with a limit of 5, a value of 4 becomes 0.
                    timers[10]++;
                    timers[10] = timers[10] >= getWeaponRange() ? 0 : timers[10];
                    pushInt(gameState, 42);
                }
                break;
            // Room change phase lasting ten calls: free at step 1, switch room at 5, rebuild at 6,
            // apply per-room extras at 7.
            case 34:
                phaseTimers[3] = 10;
                phaseTimers[2]++;
                switch (phaseTimers[2]) {
                    case 1:
                        // Drops roles 1 to 27, the enemy list, the boss and the shared role
                        // sheets, then runs the collector so the next room loads into freed
                        // memory.
                        for (int k = 1; k <= 27; k++) {
                            releaseRoleImages(k);
                            clearSpriteCache(k);
                        }
                        enemies = null;
                        activeBoss = null;
                        releaseRoleImages(31);
                        clearSpriteCache(31);
                        releaseRoleImages(32);
                        clearSpriteCache(32);
                        releaseRoleImages(37);
                        clearSpriteCache(37);
                        releaseRoleImages(42);
                        clearSpriteCache(42);

                        clearSpriteCache(35);
                        releaseRoleImages(35);
                        clearSpriteCache(39);
                        releaseRoleImages(39);
                        System.gc();
                        // Clear event
                        clearEvent();
                        break;
                    case 5: {
                        effects = null;
                        // The cell is computed with the old roomId before targetRoom replaces it,
                        // so vars[17] and vars[18] hold where the player left. For example,
                        // cameraPos[0] of 700 with an offset of 4 gives 700 / 320 + 4 = 6.
                        vars[17] = (short) ((cameraPos[0] / 320) + roomInfo[roomId * 5 + 1]);
                        vars[18] = (short) ((cameraPos[1] / 320) + roomInfo[roomId * 5 + 2]);
                        roomId = targetRoom;
                        currentMap = roomInfo[roomId * 5];
                        sceneGroup = sceneGroups[stage];
                        mapModules[mapModule] = null;
                        mapModule = columnOf(sceneGroup);
                        mapModules[mapModule] = Utils.readShortArray2(openResource("/data/data/mapmodule_" + mapModule + ".mid"));
                        roomVisited[stage][roomId] = 1;
                        int i = 0;
                        for (int k = 0; k < roomVisited[stage].length; k++) {
                            if (roomVisited[stage][k] == 1) {
                                i++;
                            }
                        }
                        sceneProgress[stage] = (byte) (i * 100 / roomVisited[stage].length);
                        roomEffects = new Actor();
                        roomEffects.boxes = new int[12][12];
                        hudIcons = new Actor();
                        hudIcons.boxes = new int[50][12];
                        this.vars[4] = 0;
                        loadMap(currentMap);
                        // The player's sprite box table is reallocated at 46 by 12 before
                        // loadLayout fills the new room.
                        player.boxes = new int[46][12];
                        loadLayout();
                        clearEvent();
                        updateViewport(0, mapWidth, mapHeight, 0);
                        // The player is placed at the pairBuf position the door transition stored,
                        // after the viewport is set.
                        SpriteData.setPosition(player, pairBuf[0], pairBuf[1]);
                        break;
                    }
                    case 6:
                        cameraPos = computeScroll(player);
                        updateOffsets();
                        // Scene 29 room 2 empties that scene's entry in stageTable before the
                        // state reset.
                        if (stage == 29 && roomId == 2) {
                            stageTable[stage] = new short[0][][];
                        }
                        resetSceneState();
                        buildSprites();
                        // The room's stage-table monsters and vars[22], as phase 32 and loadRoom
                        // set them up; left out, vars[22] kept the room left behind (its boss bar,
                        // its door lock) and a boss room entered by a door stayed empty.
                        loadStageSprites();
                        shakeScreen(0, 0);
                        vars[35] = 0;
                        vars[1] = 0;
                        vars[55] = 0;
                        vars[24] = 0;
                        vars[61] = 0;
                        vars[76] = 0;
                        vars[49] = 0;
                        vars[33] = -1;
                        vars[93] = 0;
                        vars[96] = 0;
                        vars[62] = 5;
                        vars[15] = 0;
                        bossTimer = 0;
                        drops = buildSpriteGroup(roomId, sceneRoomSprites[stage]);
                        if (stage == 3) {
                            bonusItems = buildActors(roomId, actorData);
                        } else {
                            bonusItems = null;
                        }
                        // Re-entering the same scene sets vars[87] to 3. A new scene records
                        // itself in lastSceneId and zeroes vars[87]; vars[88] is zeroed in both
                        // cases.
                        if (lastSceneId == stage) {
                            vars[87] = 3;
                            vars[88] = 0;
                        } else {
                            lastSceneId = stage;
                            vars[87] = 0;
                            vars[88] = 0;
                        }
                        break;
                    case 7:
                        // Shown only when vars[112] is 3 or more. With stats[14] at 9 and
                        // vars[112] above 10, the shown number is vars[112] minus 10, so 12 shows
                        // 2; otherwise it is vars[112] minus 1.
                        if (vars[112] - 1 >= 2) {
                            if (stats[14] == 9 && vars[112] > 10) {
                                drawNumberRow(vars[112] - 10, 120, 264, -2, 1);
                            } else {
                                drawNumberRow(vars[112] - 1, 120, 264, -2, 1);
                            }
                        }
                        if (getLevelScale(vars[112]) > 100) {
                            // The indicator scales vars[112] by stats[4] percent before
                            // getLevelScale; for example 8 with a modifier of 25 gives 8 * 125 /
                            // 100 = 10.
                            drawLevelIndicator(getLevelScale(vars[112] * (100 + stats[4]) / 100), 130, 224, -2, 1);
                        }
                        // Specific scene, room and stage combinations overwrite the proficiency of
                        // the equipped weapon in weaponProficiency with a fixed value; any other
                        // combination leaves it as it is.
                        if (stage == 0 && roomId == 4 && player.weaponRank == 1) {
                            weaponProficiency[player.stance] = 149;
                        } else if (stage == 0 && roomId == 7 && player.weaponRank == 2) {
                            weaponProficiency[player.stance] = 299;
                        } else if (stage == 0 && roomId == 9 && player.weaponRank == 3) {
                            weaponProficiency[player.stance] = 590;
                        } else if (stage == 1 && roomId == 8 && player.weaponRank == 1) {
                            weaponProficiency[player.stance] = 89;
                        } else if (stage == 2 && roomId == 3 && player.weaponRank == 2) {
                            weaponProficiency[player.stance] = 179;
                        } else if (stage == 2 && roomId == 7 && player.weaponRank == 3) {
                            weaponProficiency[player.stance] = 359;
                        }

                        onEvent(1);
                        // Scene 2 room 9 drops images 24 to 30; every other room reloads image
                        // group 0.
                        if (stage == 2 && roomId == 9) {
                            for (int k = 24; k <= 30; k++) {
                                images[k] = null;
                            }
                        } else {
                            loadImageGroup(0);
                        }
                        System.gc();
                        break;
                }
                if (phaseTimers[2] >= phaseTimers[3]) {
                    phaseTimers[2] = 0;

                    // Recomputed for the new room after the rebuild, replacing the values taken at
                    // step 5 before returning to play.
                    vars[17] = (short) ((cameraPos[0] / 320) + roomInfo[roomId * 5 + 1]);
                    vars[18] = (short) ((cameraPos[1] / 320) + roomInfo[roomId * 5 + 2]);
                    menuOpen = false;
                    pushInt(gameState, 7);
                }
                break;
            case 35:
                // Two-call phase: loadRoom runs on the first call and the hand-back to play on the
                // second.
                phaseTimers[3] = 2;
                phaseTimers[2]++;
                switch (phaseTimers[2]) {
                    case 1:
                        loadRoom();
                        break;
                }
                if (phaseTimers[2] >= phaseTimers[3]) {
                    phaseTimers[2] = 0;
                    playSceneMusic();
                    menuOpen = false;
                    pushInt(gameState, 7);
                    pushByte(menuState, 0);
                    ensureSheet(39);
                    loadImageGroup(39);
                    updateCursorPosition();
                    // Draws effect part 9 from sheet 39 at the cursor position in vars[13] and
                    // vars[14] once the room is loaded.
                    drawPart(roomEffects, 9, 0, vars[13], vars[14], 1, 39, 1, 1, -1, 2, 1);
                }
                break;
            case 36:
                phaseTimers[3] = 10;
                switch (++phaseTimers[2]) {
                    case 2:
                        System.gc();
                        break;
                    case 8:
                        playSceneMusic();
                        break;
                }
                if (phaseTimers[2] >= phaseTimers[3]) {
                    phaseTimers[2] = 0;

                    fade[0] = 0;
                    // At the end of the ten calls, a boss with roleId 54 leads to
                    // setupLevel(9), and this inner break leaves the phase. Any other boss is
                    // dropped and play resumes.
                    if (activeBoss.roleId == 54) {
                        inputLocked = false;
                        setupLevel(9);
                        break;
                    } else {
                        activeBoss = null;
                        pushInt(gameState, 7);
                        pushByte(menuState, 0);
                        menuOpen = false;
                        inputLocked = false;
                    }
                }
                break;
            case 37:
                phaseTimers[3] = 10;
                switch (++phaseTimers[2]) {
                    case 2:
                        ensureSheet(28);
                        loadImageGroup(28);
                        ensureSheet(33);
                        loadImageGroup(33);
                        break;
                    case 8:
                        startSequence(vars[16]);
                        break;

                }
                if (phaseTimers[2] >= phaseTimers[3]) {
                    phaseTimers[2] = 0;

                    pushInt(gameState, 28);
                    pushByte(menuState, 0);
                    menuOpen = false;
                    inputLocked = true;
                    // After the sequence from vars[16] starts, the game enters phase 28 with input
                    // locked. Sequences 51 and 53 also begin a fade there.
                    switch (vars[16]) {
                        case 51:
                        case 53:
                            startFade(1, 16, 0);
                            break;
                    }
                }
                break;
            case 38:
                phaseTimers[3] = 10;
                phaseTimers[2]++;
                switch (phaseTimers[2]) {
                    case 2:
                        // Frees the boss and role 55 first; step 4 then frees the play sheets and
                        // loads sheets 35, 39 and 29 for the target drawn at step 8.
                        activeBoss = null;
                        releaseRoleImages(55);
                        clearSpriteCache(55);
                        break;
                    case 4:
                        target = new Actor();
                        target.boxes = new int[4][12];
                        clearSpriteCache(28);
                        releaseRoleImages(28);
                        clearSpriteCache(0);
                        releaseRoleImages(0);
                        clearSpriteCache(33);
                        releaseRoleImages(33);
                        clearSpriteCache(37);
                        releaseRoleImages(37);
                        enemies = null;
                        for (int k = 1; k <= 27; k++) {
                            releaseRoleImages(k);
                            clearSpriteCache(k);
                        }
                        ensureSheet(35);
                        loadImageGroup(35);
                        ensureSheet(39);
                        loadImageGroup(39);
                        ensureSheet(29);
                        loadImageGroup(29);
                        System.gc();
                        break;
                    case 8:
                        updateCursorPosition();
                        drawPart(target, 0, 0, vars[13], vars[14], 1, 35, 1, 1, -1, 2, 1);
                        drawPart(target, 1, 1, vars[13], vars[14], 1, 35, 1, 0, -1, 2, 0);
                        renderer.updateScrollWidths();
                        // Only when vars[34] is positive does the timer for the current cursor and
                        // key state get its first field set to 1.
                        if (vars[34] > 0) {
                            menuCursors[menuColumn][menuSteps[menuColumn]][0] = 1;
                        }
                        vars[73] = 0;
                        playMusic(4, -1);
                        break;
                }
                // Moves to phase 4 with flags 1 once ten calls have passed; phaseTimers[2] is left
                // as it stands here.
                if (phaseTimers[2] >= phaseTimers[3]) {
                    pushInt(gameState, 4);
                    pushByte(menuState, 1);
                }
                break;
            // First logo lasts 20 calls on phaseTimers[0] and phaseTimers[1], separate from the step
            // counter.
            case 40:
                phaseTimers[0]++;
                phaseTimers[1] = 20;
                if (phaseTimers[0] >= phaseTimers[1]) {
                    phaseTimers[0] = 0;
                    for (int i = 0; i<logoImages.length; i++) {
                        logoImages[i] = null;
                    }
                    pushInt(gameState, 41);
                }
                break;
            case 41:
                phaseTimers[0]++;
                phaseTimers[1] = 12;
                if (phaseTimers[0] >= phaseTimers[1]) {
                    phaseTimers[0] = 0;
                    for (int i = 0; i<logoImages.length; i++) {
                        logoImages[i] = null;
                    }
                    // Prepares the step counter for phase 33 and seeds timers[10] from
                    // randomIndex(6) before the title preload begins.
                    phaseTimers[2] = 0;
                    phaseTimers[3] = 50;

                    loadImageGroup(36);
                    timers[10] = (short) randomIndex(6);
                    gameState[0] = 33;
                }
                break;
            // Boss intro phase lasting 50 calls, loading sheet 53 at step 20, before the boss is
            // built.
            case 45:
                phaseTimers[2]++;
                phaseTimers[3] = 50;
                switch (phaseTimers[2]) {
                    case 2:
                        loadImageGroup(36);
                        break;
                    case 6:
                        freeExtraImages();
                        break;
                    case 20:
                        ensureSheet(53);
                        loadImageGroup(53);
                        break;
                }
                if (phaseTimers[2] >= phaseTimers[3]) {
                    phaseTimers[2] = 0;
                    phaseTimers[3] = 20;
                    activeBoss = new Actor();
                    // The roleId is fixed at 53 just above, so the switch always takes the
                    // two-part draw from sheet 53.
                    activeBoss.roleId = 53;
                    activeBoss.boxes = new int[10][12];
                    updateCursorPosition();
                    switch (activeBoss.roleId) {
                        case 50:
                        case 52:
                        case 53:
                        case 54:
                            drawPart(activeBoss, 0, 0, vars[13], vars[14], 1, 53, 1, 1, -1, 2, 0);
                            drawPart(activeBoss, 1, 1, vars[13], vars[14], 1, 53, 1, 1, -1, 2, 0);
                            break;
                        case 51:
                        case 55:
                            drawPart(activeBoss, 0, 0, vars[13], vars[14], 1, 53, 1, 1, -1, 2, 0);
                            break;
                    }
                    vars[10] = 0;
                    vars[11] = 35;
                    vars[99] = 0;
                    // Ends in the boss phase 28 with input locked and a fade started, as phase 37
                    // does for sequences 51 and 53.
                    queueEvent(234);
                    pushInt(gameState, 28);
                    pushByte(menuState, 0);
                    inputLocked = true;
                    startFade(1, 16, 0);
                }
                break;
            case 46:
                phaseTimers[2]++;
                phaseTimers[3] = 20;
                // Effect buffers are purged at steps 6 and 20; role images are freed only at step
                // 20, the last step.
                switch (phaseTimers[2]) {
                    case 6:
                        purgeFxBuffers();
                        break;
                    case 20:
                        purgeFxBuffers();
                        freeRoleImages();
                        break;
                }
                if (phaseTimers[2] >= phaseTimers[3]) {
                    phaseTimers[2] = 0;
                    phaseTimers[3] = 20;
                    pushInt(gameState, 4);
                    pushByte(menuState, 5);
                    menuOpen = false;
                    inputLocked = false;
                    fade[0] = 0;
                }
                break;
        }
        // These countdowns tick after every phase: vars[68] only while vars[47] is 1, and vars[74]
        // down to zero.
        if (vars[47] == 1 && vars[68] > 0) {
            vars[68]--;
        }
        if (vars[74] > 0) {
            vars[74]--;
        }
        // The renderer gets phaseTimers after every call, so it sees the step and logo counters
        // exactly as this call left them.
        renderer.setEffectTimers(phaseTimers);
    }


    /*
     * Runs the per-call behaviour of stage units and clears map layers. updateActor moves a unit
     * through its action state machine, which is keyed on actions[0]. It picks attacks from weighted
     * tables, records progress flags, stats and tile unlocks when a unit finishes or is reached, and
     * steps the unit along a path clamped to a box. It then handles nearby sub-sprites and recurses
     * into active children. The shared state is player, enemies, the actorBox scratch array, pageIndex
     * and the vars, stageTable and storyFlags arrays. clearGrid resets every mapData entry to -1.
     */

	/**
	 * Processes one unit in a fixed order: behaviour (chosen by roleId range), path movement,
	 * then activateEffects, updateProjectiles and checkCollisions, then sub-sprites, then each
	 * active child. Every entry of children must be non-null, because the loop reads .active
	 * without a check.
	 */
	private void updateActor(Actor2 actor) {
		// A unit at health 0 gets the one-argument updateSprite before its behaviour runs.
		if (actor.health == 0) {
			updateSprite(actor);
		}
		// Levels 15, 19 and 20 also lie in 14..27, but this test comes first, so they never reach
		// the second branch. That branch only sees 14, 16..18 and 21..27.
		if ((actor.roleId > 0 && actor.roleId <= 13) || actor.roleId == 15 || actor.roleId == 19 || actor.roleId == 20) {
			Actor2 unit = actor;
			if (unit != null) {
				// Here weightRow is the frame, used as the row of weightTable.
				int weightRow = unit.spriteId;
				if (unit.active) {
					switch (unit.actions[0]) {
						case 0 :
							unit.stateFlags[11] = true;
							// Case 0 decides the next action from the player's position. Outside
							// hitBox it pushes a weighted key and goes to action 2. Inside hitBox,
							// frame 7 does the same, frame 6 takes action 1 only when player.y is
							// less than unit.y, and any other frame takes action 1.
							if (hitTest(player, unit, unit.hitBox, 2) > 0) {
								if (unit.spriteId == 7) {
									setAction(unit, pickWeighted(weightTable[weightRow]), 0);
									pushInt(unit.actions, 2);
								} else if (unit.spriteId == 6) {
									if (player.y < unit.y) {
										pushInt(unit.actions, 1);
									} else {
										setAction(unit, pickWeighted(weightTable[weightRow]), 0);
										pushInt(unit.actions, 2);
									}
								} else {
									pushInt(unit.actions, 1);
								}
							} else {
								setAction(unit, pickWeighted(weightTable[weightRow]), 0);
								pushInt(unit.actions, 2);
							}
							break;
						case 1 :
							setAction(unit, 4, 0);
							pushInt(unit.actions, 2);
							stepScript(unit, player);
							break;
						case 2 :
							// The first branch runs when steps[0] is not 1..3, or when the level
							// is missing from the list. The list leaves out 2 and 7, so a unit of
							// level 7 with steps[0] == 2 still takes the first branch.
							if (!(unit.steps[0] == 1 || unit.steps[0] == 2 || unit.steps[0] == 3) || (unit.roleId != 1 && unit.roleId != 3 && unit.roleId != 4 && unit.roleId != 5 && unit.roleId != 6 && unit.roleId != 8 && unit.roleId != 9 && unit.roleId != 10 && unit.roleId != 11 && unit.roleId != 15 && unit.roleId != 19 && unit.roleId != 20 && unit.roleId != 12 && unit.roleId != 13)) {
								if (unit.actions[1] == 4) {
									stepScript(unit, player);
									// The unit finishes when its script ends (scriptPos -1) or
									// steps[0] reaches -1, and it becomes inactive.
									if (unit.scriptPos == -1 || unit.steps[0] == -1) {
										unit.active = false;
										// On these stages, once no enemy is left active (null
										// slots count as inactive), vars[4] is cleared and
										// addHighlights runs. Stage 16 with stageParam 98 and
										// stage 20 with stageParam 8 are excluded.
										if (stage == 13 || stage == 16 || stage == 20 || stage == 23 || stage == 26 || stage == 29) {
											if (enemies != null && enemies.length > 0) {
												boolean allInactive = true;
												for (int j = 0; j < enemies.length; j++) {
													if (enemies[j] == null || !enemies[j].active) {
														continue;
													}
													allInactive = false;
												}
												if (allInactive) {
													if (stage != 16 || stageParam != 98) {
														if (stage != 20 || stageParam != 8) {
															vars[4] = 0;
															addHighlights(vars[4]);
														}
													}
												}
											}
										}
										// Levels 7 and 13 mark roomVisited[stage][roomId] on any
										// stage.
										if (unit.roleId == 7 || unit.roleId == 13) {
											vars[4] = 0;
											addHighlights(vars[4]);
											roomVisited[stage][roomId] = 1;
										}
										if (unit.roleId == 15 || unit.roleId == 19 || unit.roleId == 20) {
											playSceneMusic();
											vars[4] = 0;
											addHighlights(vars[4]);
											// The flag is set once per stage and vars[22] slot;
											// later finishes leave it at 1.
											if (stageTable[stage][vars[22]][1][6] == 0) {
												stageTable[stage][vars[22]][1][6] = 1;
											}
										}
									}
								} else {
									// For these actions the unit returns to action 0 once its
									// script ends or, except for level 6, once it is on the ground.
									if (unit.actions[1] != 3 && unit.actions[1] != 6 && unit.actions[1] != 7 && unit.actions[1] != 8 && unit.actions[1] != 9 && unit.actions[1] != 10) {
										stepScript(unit, player);
										if (unit.roleId == 6) {
											if (unit.scriptPos == -1) {
												pushInt(unit.actions, 0);
											}
										} else if (unit.scriptPos == -1 || unit.animDone) {
											pushInt(unit.actions, 0);
										}
									} else {
										// For actions 3 and 6..10, the same hitBox test as case 0
										// runs when the move ends.
										stepScript(unit, player);
										if (unit.scriptPos == -1 || unit.animDone) {
											unit.stateFlags[11] = true;
											if (hitTest(player, unit, unit.hitBox, 2) > 0) {
												pushInt(unit.actions, 1);
											} else {
												setAction(unit, pickWeighted(weightTable[weightRow]), 0);
												pushInt(unit.actions, 2);
											}
										}
									}
								}
							} else {
								// Inside hitBox this behaves like case 0. Inside viewBox only, the
								// unit keeps moving until its script ends. Outside both, it switches
								// to action 5 and clears dead, so case 5 walks it back toward the
								// player.
								if (hitTest(player, unit, unit.hitBox, 2) > 0) {
									if (unit.spriteId == 6) {
										if (player.y < unit.y) {
											pushInt(unit.actions, 1);
										} else {
											stepScript(unit, player);
											if (unit.scriptPos == -1) {
												pushInt(unit.actions, 0);
											}
										}
									} else {
										pushInt(unit.actions, 1);
									}
								} else if (hitTest(player, unit, unit.viewBox, 2) > 0) {
									stepScript(unit, player);
									if (unit.scriptPos == -1) {
										pushInt(unit.actions, 0);
									}
								} else {
									pushInt(unit.actions, 5);
									unit.dead = false;
								}
							}
							break;
						// Cases 3 and 6..12 hand the unit to spawnEnemy: case 3 passes 5, and each
						// other case passes its own number.
						case 3 :
							spawnEnemy(unit, 5, 2);
							break;
						case 4 :
							if (unit.roleId == 15 || unit.roleId == 19 || unit.roleId == 20) {
								spawnEnemy(unit, 14, 2);
							} else {
								spawnEnemy(unit, 13, 2);
								if (unit.roleId == 3 || unit.roleId == 5 || unit.roleId == 8
										|| unit.roleId == 7 || unit.roleId == 13) {
									unit.prevIndex = 1;
								}
							}
							if (unit.roleId == 15 || unit.roleId == 19 || unit.roleId == 20) {
								// Only the first finish per stage and vars[22] slot records
								// [1][0]. Only level 15 unlocks a tile: with vars[22] = 1 that is
								// 47 + 2 = 49.
								if (stageTable[stage][vars[22]][1][0] == 0) {
									stageTable[stage][vars[22]][1][0] = 1;
									switch (unit.roleId) {
										case 15 : queueEvent(47+(vars[22]<<1)); break;
										case 19 : break;
										case 20 : break;
									}
								}
							}
							// dying and invulnerable each draw one part, then are cleared so it
							// fires only once. It is placed at actorBox[0] + width/2 and actorBox[1]
							// - height/2: bounds {100, 200, 40, 60} gives (120, 170).
							if (unit.dying) {
								loadActorBox(unit, actorBox);
								drawPart(unit, 1, 107, actorBox[0]+actorBox[2]/2, actorBox[1]-actorBox[3]/2, 1, 28, 1, 0, -1, 1, 0);
								unit.dying = false;
							}
							if (unit.invulnerable) {
								loadActorBox(unit, actorBox);
								drawPart(unit, 1, 108, actorBox[0]+actorBox[2]/2, actorBox[1]-actorBox[3]/2, 1, 28, 1, 0, -1, 1, 0);
								unit.invulnerable = false;
							}
							// Levels 10 and 19 apply part 107 to every enemy except levels 10, 11,
							// 19 and 20, and levels 11 and 20 apply part 108 the same way. A slot
							// that a level 27 finish has emptied is skipped.
							if (unit.roleId == 10 || unit.roleId == 19) {
								for (int i=0;i<enemies.length;i++) {
									if (enemies[i] == null || enemies[i].roleId == 10 || enemies[i].roleId == 11 || enemies[i].roleId == 19 || enemies[i].roleId == 20) {
										continue;
									}
									loadActorBox(enemies[i], actorBox);
									drawPart(enemies[i], 1, 107, actorBox[0]+actorBox[2]/2, actorBox[1]-actorBox[3]/2, 1, 28, 1, 0, -1, 1, 0);
									enemies[i].dying = false;
								}
							}
							if (unit.roleId == 11 || unit.roleId == 20) {
								for (int i=0;i<enemies.length;i++) {
									if (enemies[i] == null || enemies[i].roleId == 10 || enemies[i].roleId == 11 || enemies[i].roleId == 19 || enemies[i].roleId == 20) {
										continue;
									}
									loadActorBox(enemies[i], actorBox);
									drawPart(enemies[i], 1, 108, actorBox[0]+actorBox[2]/2, actorBox[1]-actorBox[3]/2, 1, 28, 1, 0, -1, 1, 0);
									enemies[i].invulnerable = false;
								}
							}
							break;
						case 5 :
							// The unit approaches with key 0 until it is inside viewBox. Then dead
							// is set, which is used as the arrival mark, and it goes to action 0.
							if (!unit.dead) {
								if (hitTest(player, unit, unit.viewBox, 2) > 0) {
									unit.dead = true;
									pushInt(unit.actions, 0);
								} else {
									setAction(unit, 0, 0);
									stepScript(unit, player);
								}
							}
							break;
						case 6 :
							spawnEnemy(unit, 6, 2);
							break;
						case 7 :
							spawnEnemy(unit, 7, 2);
							break;
						case 8 :
							spawnEnemy(unit, 8, 2);
							break;
						case 9 :
							spawnEnemy(unit, 9, 2);
							break;
						case 10 :
							spawnEnemy(unit, 10, 2);
							break;
						case 11 :
							spawnEnemy(unit, 11, 2);
							break;
						case 12 :
							spawnEnemy(unit, 12, 2);
							break;
						default :
							break;
					}
				} else if (vars[53] < 30 && unit.stateFlags[1] && vars[4] == 1 && (unit.roleId > 0 && unit.roleId <= 13) && unit.roleId != 7 && unit.roleId != 13) {
					unit.statusTimers[6]++;
					// After 160 such calls the unit is reset: hp is restored from hp[1], the
					// timer and stateFlags[1] are cleared, and it restarts in action 5.
					if (unit.statusTimers[6] >= 160) {
						// vars[53] counts resets toward the cap of 30, except on the two excluded
						// stage and stageParam pairs, where it never increases.
						if (stage != 16 || stageParam != 98) {
							if (stage != 20 || stageParam != 8) {
								vars[53]++;
							}
						}
						setupEffect(unit, unit.roleId, unit.tileX*tileWidth, unit.tileY*tileHeight);
						setAnimation(unit, 0, 0);
						unit.statusTimers[6] = 0;
						unit.stateFlags[1] = false;
						unit.hp[0] = unit.hp[1];
						unit.dead = false;
						pushInt(unit.actions, 5);
						setAction(unit, 0, 0);
						loadActorBox(unit, actorBox);
						drawPart(unit, 0, 65, actorBox[0]+actorBox[2]/2, actorBox[1]-actorBox[3]/2, 1, 28, 1, 1, -1, 0, 1);
					}
				}
			}
		} else if (actor.roleId >= 14 && actor.roleId <= 27) {
			Actor2 unit = actor;
			if (unit != null) {
				// In this branch levelId is the level index, which picks the unlock cases further
				// down.
				int levelId = unit.roleId;
				if (unit.active) {
					switch (unit.actions[0]) {
						// Case 0 goes straight to attack selection and clears vars[72].
						case 0 :
							unit.stateFlags[11] = true;
							pushInt(unit.actions, 1);
							vars[72] = 0;
							break;
						case 1 :
							int group = 0;
							// Levels 24..27 use the second attackWeights group; all others use the
							// first.
							if (unit.roleId == 24 || unit.roleId == 25 || unit.roleId == 26 || unit.roleId == 27) {
								group = 1;
							}
							// This is the damage stage: percent of hp lost divided by 20. Max 200
							// and current 130 give 70 lost, 35%, stage 1. It reaches 5 only at
							// zero hp, and hp[1] must not be 0.
							int damageStage = (((unit.hp[1]-unit.hp[0])*100)/(unit.hp[1]))/20;
							int choice = 0;
							// vars[24] only rises. When it first moves to a higher stage below 5,
							// the last entry of that row is forced, so group 0 stage 2 gives index
							// 2. Otherwise a weighted index is drawn from the current row.
							// vars[24] must start within 0..4.
							if (damageStage > vars[24] && damageStage < 5) {
								vars[24] = (short)damageStage;
								choice = attackWeights[group][vars[24]].length-1;
							} else {
								choice = pickWeighted(attackWeights[group][vars[24]]);
							}
							vars[72] = 0;
							// A boss with frame 18 always takes index 0.
							if (unit.spriteId == 18) {
								if (unit.boss) {
									choice = 0;
								}
							}
							// Keys are index + 1, so the values run from 1 to 6.
							setAction(unit, choice+1, 0);
							pushInt(unit.actions, 2);
							break;
						case 2 :
							// This is checked on every call in action 2 at half hp or below; the
							// progress flags make each unlock happen once. Level 22 unlocks 55 +
							// 2*vars[22] only while both flags are still 0.
							if (unit.hp[0] <= (unit.hp[1]/2)) {
								if (unit.roleId == 14) {
									playSceneMusic();
									vars[4] = 0;
									addHighlights(vars[4]);
									if (stageTable[stage][vars[22]][1][0] == 0) {
										stageTable[stage][vars[22]][1][0] = 1;
										queueEvent(46+(vars[22]<<1));
									}
									if (stageTable[stage][vars[22]][1][6] == 0) {
										stageTable[stage][vars[22]][1][6] = 1;
									}
								} else if (unit.roleId == 22) {
									if (stageTable[stage][vars[22]][1][0] == 0 && stageTable[stage][vars[22]][1][6] == 0) {
										queueEvent(55+(vars[22]<<1));
									}
									if (stageTable[stage][vars[22]][1][6] == 0) {
										stageTable[stage][vars[22]][1][6] = 1;
									}
								}
							}
							// With actions[1] == 4 the unit ends when its script ends; otherwise
							// it goes back to action 1 to choose its next attack.
							if (unit.actions[1] == 4) {
								stepScript(unit, player);
								if (unit.scriptPos == -1) {
									unit.active = false;
								}
							} else {
								stepScript(unit, player);
								if (unit.scriptPos == -1) {
									pushInt(unit.actions, 1);
								}
							}
							break;
						case 4 :
							// A boss with frame 18 marks hit, calls updateSprite with 16, 1 and
							// returns to action 2. It skips all finish steps below.
							if (unit.spriteId == 18) {
								if (unit.boss) {
									unit.hit = true;
									setAnimation(unit, 16, 1);
									pushInt(unit.actions, 2);
									break;
								}
							}
							// Stops movement the same way path arrival does: moveDirections 0 and
							// moveWait -1.
							unit.moveDirections = 0;
							unit.moveWait = -1;
							unit.animDone = true;
							// When [1][5] is 0, the facing comes from [1][8] (1 if it is 1, else
							// 2) before setFacing.
							if (stageTable[stage][vars[22]][1][5] == 0) {
								if (stageTable[stage][vars[22]][1][8] == 1) {
									unit.facing = 1;
								} else {
									unit.facing = 2;
								}
								setAction(unit, 7, 0);
								setFacing(unit, 1);
							} else {
								setAction(unit, 7, 0);
							}
							unit.hit = true;
							unit.score = 0;
							// Every cell has its first value zeroed and lowers its row count by
							// one. A row of three cells lowers stateBytes[i] by 3.
							if (unit.actionFrames != null && unit.actionFrames.length > 0) {
								for (int i=0;i<unit.actionFrames.length;i++) {
									for (int j=0;j<unit.actionFrames[i].length;j++) {
										unit.actionFrames[i][j][0] = 0;
										unit.stateBytes[i]--;
									}
								}
							}
							// Replaced with a new zero-filled 26 by 12 array, and children is
							// dropped.
							unit.boxes = new int[26][12];
							unit.children = null;
							pushInt(unit.actions, 2);
							playSceneMusic();
							vars[4] = 0;
							addHighlights(vars[4]);
							// The unlock switch runs only off these stages, and only the first
							// time [1][0] is recorded for this slot.
							if (!(stage == 13 || stage == 16 || stage == 20 || stage == 23 || stage == 26 || stage == 29)) {
								if (stageTable[stage][vars[22]][1][0] == 0) {
									stageTable[stage][vars[22]][1][0] = 1;
									switch (levelId) {
										case 14 : break;
										case 15 : queueEvent(47+(vars[22]<<1)); break;
										case 16 : queueEvent(49+(vars[22]<<1)); break;
										case 18 : queueEvent(51+(vars[22]<<1)); if (stageTable[stage][vars[22]][1][5] == 1) queueEvent(166); break;
										case 19 : break;
										case 20 : break;
										case 21 : queueEvent(53+(vars[22]<<1)); if (stageTable[stage][vars[22]][1][5] == 1) queueEvent(172); break;
										// If storyFlags[32] is 0, level 22 starts sequence 53, sets
										// vars[16] and gameState, then marks sceneChanging and
										// starts a fade. A message queued before the scene (the
										// level-up notice) would take gameState 28 from it, so
										// the queue is dropped, as in level 27.
										case 22 : if (storyFlags[32] == 0) { vars[16] = 53; phaseTimers[2] = 0; freeRoleImages(); clearEvent(); turnQueue = new int[0]; startSequence(53); pushInt(gameState, 28); pushByte(menuState, 0); sceneChanging = true; startFade(1, 16, 0); } if (stageTable[stage][vars[22]][1][5] == 1) { queueEvent(175); } break;
										case 23 : break;
										case 24 : queueEvent(57+(vars[22]<<1)); if (stageTable[stage][vars[22]][1][5] == 1) queueEvent(179); break;
										case 25 : queueEvent(59+(vars[22]<<1)); if (stageTable[stage][vars[22]][1][5] == 1) queueEvent(182); break;
										case 26 : queueEvent(233+(vars[22]<<1)); break;
										// Level 27 clears enemies[1] and, if storyFlags[33] is 0, sets
										// to null every image listed in imageSlots groups 0, 56, 28
										// and 14 before starting sequence 54. It also clears
										// dirty, so sub-sprites move again. A timed notice would
										// not count down in gameState 28, and a message queued
										// before the scene would take gameState 28 from it, so
										// the notice ends and the queue is dropped, as a load does.
										case 27 : if (enemies[1] != null) { enemies[1] = null; } if (stageTable[stage][vars[22]][1][5] == 1) { queueEvent(188); } if (storyFlags[33] == 0) { vars[16] = 54; phaseTimers[2] = 0; MathUtil game = this; for (int i=0;i<game.imageSlots[0].length;i++) { game.images[game.imageSlots[0][i]] = null; } for (int i=0;i<game.imageSlots[56].length;i++) { game.images[game.imageSlots[56][i]] = null; } for (int i=0;i<game.imageSlots[28].length;i++) { game.images[game.imageSlots[28][i]] = null; } for (int i=0;i<game.imageSlots[14].length;i++) { game.images[game.imageSlots[14][i]] = null; } clearEvent(); turnQueue = new int[0]; startSequence(54); pushInt(gameState, 28); pushByte(menuState, 0); menuOpen = false; sceneChanging = true; startFade(1, 16, 0); } break;
									}
								}
							}
							if (stageTable[stage][vars[22]][1][6] == 0) {
								stageTable[stage][vars[22]][1][6] = 1;
							}
							// Timed levels 24..27, when [1][5] is 1 and the stage is not 26 or 29,
							// compare pageIndex with a stored record. The index is [1][1] - 18, so
							// 24 maps to storyFlags[6].
							if (!(stage == 26 || stage == 29)) {
								if (stageTable[stage][vars[22]][1][5] == 1) {
									if (levelId == 24 || levelId == 25 || levelId == 26 || levelId == 27) {
										int recordSlot = stageTable[stage][vars[22]][1][1]-14-4;
										// A tie also counts as a new record (vars[63] = 1).
										// Records under 387 frames also unlock a level-specific
										// tile.
										if (bossTimer <= storyFlags[recordSlot]) {
											storyFlags[recordSlot] = bossTimer;
											vars[63] = 1;
											if (bossTimer < 387) {
												switch (levelId) {
													case 24 : queueEvent(113); break;
													case 25 : queueEvent(103); break;
													case 26 : queueEvent(99); break;
													case 27 : queueEvent(124); break;
												}
											}
										} else {
											vars[63] = 0;
										}
										// vars[64] and tile 203 are set on every timed finish,
										// record or not.
										vars[64] = 40;
										queueEvent(203);
									}
								}
							}
							break;
						case 5 :
							if (!unit.dead) {
								if (hitTest(player, unit, unit.viewBox, 2) > 0) {
									// Reaching the unit unlocks a tile one below the matching
									// finish tile, for example 45 + 2*vars[22] for level 14. This
									// happens only while [1][0] is still 0 and off the listed
									// stages.
									if (!(stage == 13 || stage == 16 || stage == 20 || stage == 23 || stage == 26 || stage == 29)) {
										if (stageTable[stage][vars[22]][1][0] == 0) {
											switch (levelId) {
												case 14 : queueEvent(45+(vars[22]<<1)); break;
												case 15 : break;
												case 16 : queueEvent(48+(vars[22]<<1)); break;
												case 18 : queueEvent(50+(vars[22]<<1)); break;
												case 19 : break;
												case 20 : break;
												case 21 : queueEvent(52+(vars[22]<<1)); break;
												case 22 : queueEvent(54+(vars[22]<<1)); break;
												case 23 : break;
												case 24 : queueEvent(56+(vars[22]<<1)); break;
												case 25 : queueEvent(58+(vars[22]<<1)); break;
												case 26 : queueEvent(232+(vars[22]<<1)); break;
												case 27 : queueEvent(237+(vars[22]<<1)); break;
											}
										}
									}
									playMusic(5, -1);
									unit.dead = true;
									pushInt(unit.actions, 0);
								}
							}
							break;
						// Case 7 pushes key 8 and resumes action 2.
						case 7 :
							setAction(unit, 8, 0);
							pushInt(unit.actions, 2);
							break;
						default :
							break;
					}
				}
				// pageIndex gains one per call while a 24..27 unit is dead with stateFlags[1]
				// clear, active or not; this is the frame count checked at the record test.
				if (unit.dead && !unit.stateFlags[1]) {
					if (unit.roleId == 24 || unit.roleId == 25 || unit.roleId == 26 || unit.roleId == 27) {
						bossTimer++;
					}
				}
			}
		}
		// Path movement runs only when sizes[0], the step length, is positive and moveWait is 0.
		if (actor.sizes[0] > 0) {
			if (actor.moveWait == 0) {
				SpriteData mover = actor;
				int startX = mover.x;
				int startY = mover.y;
				int targetX = mover.path[2];
				int targetY = mover.path[3];
				// scaleVector's third element serves as the arrival flag.
				int[] step = scaleVector(targetX - startX, targetY - startY, mover.sizes[0]);
				int restX = mover.targetX - targetX;
				int restY = mover.targetY - targetY;
				// Snaps to the target when it is within one step: a step of 4 with (3, 0) left
				// gives 9 <= 16. Otherwise the position advances by one velocity step.
				if (restX * restX + restY * restY <= mover.sizes[0] * mover.sizes[0]) {
					step[2] = 1;
					mover.targetX = targetX;
					mover.targetY = targetY;
				} else {
					mover.targetX += step[0];
					mover.targetY += step[1];
				}
				mover.x = mover.targetX;
				mover.y = mover.targetY;
				// The box is x from moveBounds[0] to moveBounds[0] + moveBounds[2], and y from
				// moveBounds[1] - moveBounds[3] to moveBounds[1]. Touching an edge clamps the position
				// and also counts as arrival.
				if (step[2] != 1) {
					if (mover.targetX < mover.moveBounds[0]) {
						mover.targetX = mover.moveBounds[0];
						step[2] = 1;
					} else if (mover.targetX > (mover.moveBounds[0] + mover.moveBounds[2])) {
						mover.targetX = mover.moveBounds[0] + mover.moveBounds[2];
						step[2] = 1;
					} else if (mover.targetY < (mover.moveBounds[1] - mover.moveBounds[3])) {
						mover.targetY = mover.moveBounds[1] - mover.moveBounds[3];
						step[2] = 1;
					} else if (mover.targetY > mover.moveBounds[1]) {
						mover.targetY = mover.moveBounds[1];
						step[2] = 1;
					}
				}
				// On arrival moveWait becomes -1, so later calls skip this block until something
				// sets it back to 0.
				if (step[2] == 1) {
					mover.x = mover.targetX;
					mover.y = mover.targetY;
					mover.moveDirections = 0;
					mover.moveWait = -1;
				}
			}
		}
		activateEffects(actor);
		updateProjectiles(actor);
		checkCollisions(actor);
		Actor2 owner = actor;
		if (owner != null) {
			if (owner.subSprites != null) {
				for (int i=0;i<owner.subSprites.length;i++) {
					if (owner.subSprites[i] == null) continue;
					for (int j=0;j<owner.subSprites[i].length;j++) {
						if (owner.subSprites[i][j] == null) continue;
						if (owner.subSprites[i][j].health == 0) {
							updateSprite(owner.subSprites[i][j]);
						}
						// While dirty is set, sub-sprites get no vertical update and no horizontal
						// clamp. Only x is held to the moveBounds box.
						if (!menuOpen) {
							updateVertical(owner.subSprites[i][j]);
							clearCommands(owner.subSprites[i][j]);
							if (owner.subSprites[i][j].x < owner.subSprites[i][j].moveBounds[0]) {
								owner.subSprites[i][j].x = owner.subSprites[i][j].moveBounds[0];
							} else if (owner.subSprites[i][j].x > (owner.subSprites[i][j].moveBounds[0] + owner.subSprites[i][j].moveBounds[2])) {
								owner.subSprites[i][j].x = (owner.subSprites[i][j].moveBounds[0] + owner.subSprites[i][j].moveBounds[2]);
							}
						}
					}
				}
			}
		}
		MathUtil game = this;
		Actor2 holder = actor;
		if (holder.subSprites != null) {
			for (int i=0;i<holder.subSprites.length;i++) {
				if (holder.subSprites[i] != null) {
					for (int j=0;j<holder.subSprites[i].length;j++) {
						if (holder.subSprites[i][j] == null) continue;
						// Only sub-sprites within a checkActorContact of 3000 from the player react.
						// stateFlags[17] latches once per approach and is cleared when the player
						// moves out of range.
						if (game.checkActorContact(game.player, holder.subSprites[i][j], 2, 0, false) < 3000) {
							// For lastAnim 6..15 while weaponProficiency.length >= itemCount, tile 199 is
							// unlocked once per approach instead of the sprite being taken.
							if (holder.subSprites[i][j].lastAnim >= 6 && holder.subSprites[i][j].lastAnim <= 15 && game.weaponProficiency.length >= game.itemCount) {
								if (!holder.subSprites[i][j].stateFlags[17]) {
									game.queueEvent(199);
								}
								holder.subSprites[i][j].stateFlags[17] = true;
							} else {
								// An itemCounts entry under 999 consumes
								// the sprite: the item is granted, the player's timers[5] is
								// updated through stepWithinRange, part 59 is drawn, and the slot is
								// set to null. Otherwise symbol 24 is drawn once, at the player's
								// horizontal centre and 10 below actorBox[1].
								if (game.itemCounts[holder.subSprites[i][j].lastAnim] < 999) {
									game.collectItem(holder.subSprites[i][j].lastAnim);
									game.player.statusTimers[5] = stepWithinRange(game.player.statusTimers[5], 1, 1, 3); game.drawPart(game.player, game.player.statusTimers[5], 59, holder.subSprites[i][j].x, holder.subSprites[i][j].y, game.player.facing, 28, 1, 1, -1, 0, 1);
									holder.subSprites[i][j] = null;
								} else {
									if (!holder.subSprites[i][j].stateFlags[17])  {
										holder.subSprites[i][j].stateFlags[17] = true;
										loadActorBox(game.player, game.actorBox);
										game.drawSymbol(game.player, 24, game.actorBox[0]+(game.actorBox[2]>>1), game.actorBox[1]+10);
									}
								}
							}
						} else {
							if (holder.subSprites[i][j].stateFlags[17]) {
								holder.subSprites[i][j].stateFlags[17] = false;
							}
						}
					}
				}
			}
		}
		// The recursion runs the full update for each active child, so nesting depth follows the
		// children tree.
		if (actor.children != null) {
			for (int i=0;i<actor.children.length;i++) {
				if (actor.children[i].active) {
					updateActor(actor.children[i]);
				}
			}
		}
	}

	/**
	 * Does nothing when mapData is null. It sets every entry of every layer to -1, reading each
	 * row's own length, so ragged layers are handled.
	 */
	private void clearGrid()
	{
		if (mapData == null) return;
		for (int i = 0; i < mapData.length; i++)
		{
			for (int j = 0; j < mapData[i].length; j++)
			{
				for (int k = 0; k < mapData[i][j].length; k++)
				{
					mapData[i][j][k] = -1;
				}
			}
		}
	}


    /*
     * Steps each actor's animation one tick at a time through the per-level step tables in
     * SpriteData.roleCache, and fires game events when a step's first field is zero or negative.
     * updateSprite is the per-tick driver: it runs level- and animation-specific effects, then
     * advances the tick, step and hold counters. After that it refreshes the displayed frame through
     * indexOfKey and updateMovement. setAnimation switches an actor to another animation and resets
     * those counters. spawnProjectile fills the effects pool at combo, or plays a burst effect on the
     * source once the pool is full. The shared state is the vars slots, the enemies array
     * and the bounds scratch arrays.
     */

  // Returns the collision code if it lies in 1000..1999, otherwise 3000.
  private int getMapCollision(SpriteData hero, int range, boolean flag)
  {
    // A range of zero or less skips the tile test and falls straight through to 3000.
    if (range > 0)
    {
      loadActorBox(hero, hitBox);
      int hit;
      if ((hit = scanPath(hero, hitBox[0], hitBox[1], hitBox[2], hitBox[3], mapData[0], range, true)) >= 1000 && hit < 2000)
      {
        return hit;
      }
    }
    return 3000;
  }

  private static void setAction(SpriteData t, int key, int scriptPos)
  {
    if (t == null) return;
    // scriptIds keeps a two-entry history: the previous value moves to slot 1 before the new one
    // goes into slot 0.
    t.scriptIds[1] = t.scriptIds[0];
    t.scriptIds[0] = (byte) key;
    // The new action's script starts at this position.
    t.scriptPos = scriptPos;
  }

  private void setAnimation(Actor t, int anim, int dur)
  {
    t.animIds[1] = t.animIds[0];
    t.animIds[0] = (byte) anim;
    if (t.animIds[1] != t.animIds[0] || t.hit)
    {
      t.animDone = false;
      t.stepIndex = 0;
      t.animTime = 0;
      t.stepTick = 0;
      t.hit = false;
    }
    int role = t.roleId;
    int stepCount = SpriteData.roleCache[role].animations[anim].length;
    // A non-negative dur is written into field 3 of the animation's last step in the shared cache,
    // so it affects every actor using that level table. Zero makes the animation loop; a positive
    // value holds the last step that many ticks.
    if (dur >= 0 && stepCount > 0)
    {
      SpriteData.roleCache[role].animations[t.animIds[0]][stepCount - 1][3] = (short) dur;
    }
    // Field 1 of the current step is the frame id; frameIndex caches its row in frameBoxes for
    // updateMovement.
    t.position[0] = SpriteData.roleCache[role].animations[t.animIds[0]][t.stepIndex][1];
    t.frameIndex[0] = indexOfKey(t.position[0], SpriteData.roleCache[role].frameBoxes);
    updateMovement(t);
  }

  private void updateSprite(Actor c)
  {
    if (c == null) return;
    int role = c.roleId;
    int anim = c.animIds[0];
    // Field 0 of a step is both its tick length and, when zero or negative, an event marker. Such
    // a step lasts a single tick, because direction is at least 1 when it is compared below.
    short type = (SpriteData.roleCache[role].animations[anim][c.stepIndex][0]);
    if (type == 0)
    {
      if (c.roleId == 0)
      {
        if (c.scriptIds[0] == 41 || c.scriptIds[0] == 42 || c.scriptIds[0] == 43 || c.scriptIds[0] == 44)
        {
          // Animation-table ids 41 to 44 on level 0 just pause the actor; 45 and 46 also consume
          // the role's first action slot.
          c.paused = true;
        }
        else if (c.scriptIds[0] == 45 || c.scriptIds[0] == 46)
        {
          if (player.actionFrames[player.lastDirection][0][0] == 0)
          {
            vars[118] = vars[108] = 0;
            if (vars[108] == 0) drawPart(cursor, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);
            menuOpen = true;
            c.paused = true;
          }
          else
          {
            drawPart(player, 21, 72, 0, 80, player.facing, 0, 1, 1, -1, 2, 1);
            vars[119] = vars[109] = calcSellPrice(prices[player.lastDirection][0], player.lastDirection);
            if (vars[109] == 0) drawPart(cursor, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);
            menuOpen = false;
            player.actionFrames[player.lastDirection][0][0] = 0;
            player.stateBytes[player.lastDirection]--;
          }
        }
      }
      else if (c.roleId == 56)
      {
        spawnProjectile(0, c, projectileData);
      }
      else if (c.roleId == 6)
      {
        if (c.animIds[0] == 2)
        {
          clearCommands((Actor2) c);
          c.paused = true;
          c.lastDirection = 0;
        }
      }
      else if (c.roleId == 8)
      {
        if (c.animIds[0] == 3)
        {
          c.paused = true;
          c.lastDirection = 0;
        }
      }
      else if (c.roleId == 9)
      {
        if (c.animIds[0] == 2)
        {
          c.paused = true;
          c.lastDirection = 0;
        }
      }
      else if ((c.roleId == 10) || (c.roleId == 19))
      {
        if (c.animIds[0] == 4)
        {
          c.paused = true;
          c.lastDirection = 0;
          vars[30] = (short) player.x;
          vars[31] = (short) player.y;
        }
        else if (c.animIds[0] == 6)
        {
          // With five or fewer monsters, every living monster outside levels 10, 11, 19 and 20 is
          // marked dying. Otherwise all eligible marks are cleared first, then five random draws
          // re-mark monsters. Draws may repeat, so fewer than five can end up marked.
          if (enemies.length <= 5)
          {
            for (int m = 0; m < enemies.length; m++)
            {
              if ((enemies[m].roleId != 10) && (enemies[m].roleId != 11) && (enemies[m].roleId != 19) && (enemies[m].roleId != 20) && enemies[m].alive)
              {
                loadActorBox(enemies[m], actorBox);
                enemies[m].dying = true;
                drawPart(enemies[m], 1, 107, actorBox[0] + actorBox[2] / 2, actorBox[1] - actorBox[3] / 2, 1, 28, 1, 1, -1, 1, 0);
              }
            }
          }
          else
          {
            for (int m = 0; m < enemies.length; m++)
            {
              if ((enemies[m].roleId != 10) && (enemies[m].roleId != 11) && (enemies[m].roleId != 19) && (enemies[m].roleId != 20))
              {
                loadActorBox(enemies[m], actorBox);
                drawPart(enemies[m], 1, 107, actorBox[0] + actorBox[2] / 2, actorBox[1] - actorBox[3] / 2, 1, 28, 1, 0, -1, 1, 0);
                enemies[m].dying = false;
              }
            }
            for (int k = 0; k < 5; k++)
            {
              int pick = randomIndex(enemies.length);
              if ((enemies[pick].roleId != 10) && (enemies[pick].roleId != 11) && (enemies[pick].roleId != 19) && (enemies[pick].roleId != 20) && enemies[pick].alive)
              {
                loadActorBox(enemies[pick], actorBox);
                enemies[pick].dying = true;
                drawPart(enemies[pick], 1, 107, actorBox[0] + actorBox[2] / 2, actorBox[1] - actorBox[3] / 2, 1, 28, 1, 1, -1, 1, 0);
              }
            }
          }
        }
      }
      else if (c.roleId == 11 || c.roleId == 20)
      {
        if (c.animIds[0] == 5)
        {
          c.paused = true;
          c.lastDirection = 0;
          vars[30] = (short) player.x;
          vars[31] = (short) player.y;
        }
        else if (c.animIds[0] == 4)
        {
          // Same selection as the dying effect above, but it toggles invulnerable and uses effect
          // 108.
          if (enemies.length <= 5)
          {
            for (int m = 0; m < enemies.length; m++)
            {
              if ((enemies[m].roleId != 10) && (enemies[m].roleId != 11) && (enemies[m].roleId != 19) && (enemies[m].roleId != 20) && enemies[m].alive)
              {
                loadActorBox(enemies[m], actorBox);
                enemies[m].invulnerable = true;
                drawPart(enemies[m], 1, 108, actorBox[0] + actorBox[2] / 2, actorBox[1] - actorBox[3] / 2, 1, 28, 1, 1, -1, 1, 0);
              }
            }
          }
          else
          {
            for (int m = 0; m < enemies.length; m++)
            {
              if ((enemies[m].roleId != 10) && (enemies[m].roleId != 11) && (enemies[m].roleId != 19) && (enemies[m].roleId != 20))
              {
                loadActorBox(enemies[m], actorBox);
                drawPart(enemies[m], 1, 108, actorBox[0] + actorBox[2] / 2, actorBox[1] - actorBox[3] / 2, 1, 28, 1, 0, -1, 1, 0);
                enemies[m].invulnerable = false;
              }
            }
            for (int k = 0; k < 5; k++)
            {
              int pick = randomIndex(enemies.length);
              if ((enemies[pick].roleId != 10) && (enemies[pick].roleId != 11) && (enemies[pick].roleId != 19) && (enemies[pick].roleId != 20) && enemies[pick].alive)
              {
                loadActorBox(enemies[pick], actorBox);
                enemies[pick].invulnerable = true;
                drawPart(enemies[pick], 1, 108, actorBox[0] + actorBox[2] / 2, actorBox[1] - actorBox[3] / 2, 1, 28, 1, 1, -1, 1, 0);
              }
            }
          }
        }
      }
      else if (c.roleId == 12)
      {
        if (c.animIds[0] == 3)
        {
          c.paused = true;
          c.lastDirection = 0;
        }
      }
      else if (c.roleId >= 14 && c.roleId <= 27 && c.roleId != 15 && c.roleId != 19 && c.roleId != 20)
      {
        if (c.scriptIds[0] == 7)
        {
          // The vars[1] and [55] pair is set only while [55] is zero, so a nonzero [55]
          // keeps this from firing again.
          if (vars[55] == 0) {vars[1] = 1; vars[55] = 25;}
          shakeScreen(0, 4);
          populateMonsterGroup((SpriteData) c, 0);
        }
        else if (c.spriteId == 14)
        {
          if (c.animIds[0] == 2)
          {
            c.paused = true;
            c.lastDirection = 0;
            vars[30] = (short) player.x;
            vars[31] = (short) player.y;
          }
          else if (c.animIds[0] == 3)
          {
            c.paused = true;
            c.lastDirection = 1;
            vars[30] = (short) player.x;
            vars[31] = (short) player.y;
          }
          else if (c.animIds[0] == 4)
          {
            shakeScreen(0, 4);
            c.paused = true;
            c.lastDirection = 2;
            clearCommands((Actor2) c);
          }
          else if (c.animIds[0] == 5)
          {
            shakeScreen(0, 4);
            c.paused = true;
            c.lastDirection = 3;
            clearCommands((Actor2) c);
          }
          else if (c.animIds[0] == 6)
          {
            shakeScreen(0, 4);
            c.paused = true;
            c.lastDirection = 4;
            clearCommands((Actor2) c);
          }
          else if (c.animIds[0] == 9)
          {
            layoutChildSprites((Actor2) c);
          }
        }
        else if (c.spriteId == 16)
        {
          if (c.animIds[0] == 5)
          {
            layoutChildSprites((Actor2) c);
          }
          else if (c.animIds[0] == 3)
          {
            shakeScreen(0, 4);
          }
        }
        else if (c.spriteId == 18)
        {
          if (c.animIds[0] == 6)
          {
            c.paused = true;
            c.lastDirection = 0;
          }
          else if (c.animIds[0] == 7)
          {
            c.paused = true;
            c.lastDirection = 1;
          }
          else if (c.animIds[0] == 5)
          {
            shakeScreen(0, 4);
            c.paused = true;
            c.lastDirection = 3;
          }
          else if (c.animIds[0] == 14)
          {
            // Needs at least two monsters. The second is revived at the first one's position with
            // 30 percent of its stats[0]; for example 200 becomes 200 * 30 / 100 = 60.
            enemies[1].stateFlags[1] = false;
            enemies[1].dead = true;
            enemies[1].targeted = true;
            populateMonsterGroup(enemies[1].hero, 0);
            enemies[1].alive = true;
            enemies[1].x = enemies[0].x;
            enemies[1].y = enemies[0].y;
            enemies[1].hp[0] = enemies[0].hp[0] * 30 / 100;
          }
          else if (c.animIds[0] == 15)
          {
            layoutChildSprites((Actor2) c);
          }
          else if (c.animIds[0] == 16)
          {
            ((Actor2) c).alive = false;
          }
        }
        else if (c.spriteId == 21)
        {
          if (c.animIds[0] == 14)
          {
            layoutChildSprites((Actor2) c);
          }
          else if (c.animIds[0] == 3)
          {
            shakeScreen(0, 4);
          }
          else if (c.animIds[0] == 6)
          {
            shakeScreen(0, 4);
          }
        }
      }
      else if (c.roleId == 37)
      {
        vars[1] = 1;
      }
      else if (c.roleId == 31)
      {
        if (c.animIds[0] == 1)
        {
          setAnimation(c, 0, 0);
        }
      }

      // These three level and animation pairs share the trigger used by scriptIds 7 above, but
      // are checked outside the level chain so levels 15, 19 and 20 reach it too.
      if (((c.roleId == 15) && (c.animIds[0] == 6)) || ((c.roleId == 19) && (c.animIds[0] == 11)) || ((c.roleId == 20) && (c.animIds[0] == 12)))
      {
        if (vars[55] == 0) {vars[1] = 1; vars[55] = 25;}
        shakeScreen(0, 4);
        populateMonsterGroup((SpriteData) c, 0);
      }
    }
    else if (type == -1)
    {
      if (c.roleId == 0)
      {
        if (c.animIds[0] == 52 || c.animIds[0] == 56 || c.animIds[0] == 60 || c.animIds[0] == 61)
        {
          vars[119] = vars[109] = calcSellPrice(prices[player.lastDirection][0], player.lastDirection);
          if (vars[109] == 0) drawPart(cursor, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);
        }
        else if (c.animIds[0] == 33 || c.animIds[0] == 35 || (c.animIds[0] >= 37 && c.animIds[0] <= 47) || c.animIds[0] == 51)
        {
          if (c.animIds[0] == 51)
          {
            if (repeatsLeft == 1) {vars[118] = vars[108] = calcBuyPrice(player.specialType, player.lastDirection); if (vars[108] == 0) drawPart(cursor, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);}
          }
          else
          {
            {vars[118] = vars[108] = calcBuyPrice(player.specialType, player.lastDirection); if (vars[108] == 0) drawPart(cursor, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);}
          }
        }
      }
      if (c.roleId == 37)
      {
        setAnimation(c, 3, 0);
        // Marks the stage entry for this actor's state. The branches below then pick the
        // follow-up: the kluk == 2, state 3 sequence, m_keAdd, or one of the queueEvent
        // ids.
        stageFlags[c.state][0] = 1;
        if (kluk == 2 && c.state == 3)
        {
          vars[127] = 1;
          setAnimation(c, 4, 0);
          startFade(2, 16, 0);
          vars[126] = 12;
          startSequence(57);
          renderer.scrollY = -120;
        }
        else
        {
          torn = false;
          if (kluk == 0) m_keAdd();
          else if (c.state == 1)
          {queueEvent(201);}
          else if (menuIndex[0] == 10 || menuIndex[0] == 13 || menuIndex[0] == 16 || menuIndex[0] == 20 || menuIndex[0] == 23 || menuIndex[0] == 26 || menuIndex[0] == 29)
          {
            // Maps the role sequence values 10, 13, 16, 20, 23, 26 and 29 to vars[122]
            // values -1 through 5.
            if (menuIndex[0] == 10)
            {
              // Roles ending at 10 also set money[1] to five times attack[0] squared; for
              // example 4 gives 4 * 4 * 5 = 80.
              player.money[1] = player.attack[0] * player.attack[0] * 5;
              vars[122] = -1;
            }
            else if (menuIndex[0] == 13)
            {
              vars[122] = 0;
            }
            else if (menuIndex[0] == 16)
            {
              vars[122] = 1;
            }
            else if (menuIndex[0] == 20)
            {
              vars[122] = 2;
            }
            else if (menuIndex[0] == 23)
            {
              vars[122] = 3;
            }
            else if (menuIndex[0] == 26)
            {
              vars[122] = 4;
            }
            else if (menuIndex[0] == 29)
            {
              vars[122] = 5;
            }
            queueEvent(235);
          }
          else queueEvent(202);
        }
      }
      else if (c.roleId == 56)
      {spawnProjectile(1, c, altProjectileData);}
    }
    else if (type == -2)
    {
      if (c.roleId == 56)
      {spawnProjectile(2, c, altProjectileData);}
    }
    else if (type == -5)
    {
      // Shows effects 73 and 74 and raises vars 110 and 111 unless specialType is 2,
      // repeatsLeft differs from lastValue and the current animation id is 51 or lower.
      if (player.specialType != 2 || repeatsLeft == lastValue || player.animIds[0] > 51)
      {
        drawPart(player, 21, 73, 0, 0, player.facing, 0, 1, 1, -1, 1, 1);
        drawPart(player, 22, 74, 0, 330, player.facing, 0, 1, 1, -1, 3, 1);
        vars[110] = vars[111] = 1;
        battleOver = true;
      }
    }
    else if (type == -10)
    {
      shakeScreen(1, 8);
    }

    // These frame and animation checks run for every step type, not only the event steps above.
    if ((c.spriteId == 16) && (c.animIds[0] == 4)) shakeScreen(0, 4);
    if ((c.spriteId == 21) && (c.animIds[0] == 16)) shakeScreen(0, 4);
    if (c.spriteId == 14)
    {
      if (c.animIds[0] == 7)
      {
        c.paused = true;
        c.lastDirection = 5;
      }
      else if (c.animIds[0] == 8)
      {
        c.paused = true;
        c.lastDirection = 6;
      }
    }

    int roleIndex = c.roleId;
    int lastStep = SpriteData.roleCache[roleIndex].animations[c.animIds[0]].length - 1;
    // wallFlags[0] counts calls up to wallFlags[1] before direction, the tick within the step,
    // advances. With wallFlags[1] = 2 and a step length of 3, the step changes every six calls;
    // with wallFlags[1] = 0 it ticks on every call.
    if (c.wallFlags[0] < c.wallFlags[1]) c.wallFlags[0]++;
    if (c.wallFlags[0] >= c.wallFlags[1])
    {
      c.wallFlags[0] = 0;
      c.stepTick = (byte) (c.stepTick + 1);

      if (c.stepTick >= SpriteData.roleCache[roleIndex].animations[c.animIds[0]][c.stepIndex][0])
      {
        // Advancing to a new step resets direction to 0. On the last step, blocked is raised so
        // the hold logic below runs in the same call.
        if (c.stepIndex < lastStep)
        {c.stepIndex = (byte) (c.stepIndex + 1); c.stepTick = 0;}
        else if (c.stepIndex == lastStep) c.blocked = true;
        if (c.stepIndex >= lastStep && c.blocked)
        {
          c.blocked = false;

          if (c.stepTick >= SpriteData.roleCache[roleIndex].animations[c.animIds[0]][c.stepIndex][0])
          {
            c.stepTick = 0;

            // A nonzero field 3 on the last step holds the animation there. animTime climbs to
            // that value, then animDone is set and the step stops advancing. A zero value wraps
            // back to step 0.
            if (SpriteData.roleCache[roleIndex].animations[c.animIds[0]][lastStep][3] != 0)
            {
              if (c.animTime < SpriteData.roleCache[roleIndex].animations[c.animIds[0]][lastStep][3])
              {c.animTime = (byte) (c.animTime + 1);}

              if (c.animTime >= SpriteData.roleCache[roleIndex].animations[c.animIds[0]][lastStep][3])
              {c.animTime = SpriteData.roleCache[roleIndex].animations[c.animIds[0]][lastStep][3];
                c.animDone = true;}
              else c.stepIndex = 0;
            }
            else c.stepIndex = 0;
          }
        }
      }
    }
    // Levels 1 to 13 with scriptIds 13 fire once the step reaches prevIndex (when it is 3 or
    // more), or at once when it is 1. Setting prevIndex to -1 fails both tests, so this fires only
    // once. Setting hit also forces the next setAnimation to reset even on the same id.
    if (c.roleId > 0 && c.roleId <= 13 && c.scriptIds[0] == 13 && ((c.prevIndex >= 3 && c.stepIndex >= c.prevIndex) || c.prevIndex == 1))
    {
      c.animDone = true; c.hit = true;
      c.score = 0;
      c.prevIndex = -1;
      populateMonsterGroup((SpriteData) c, 0);
    }

    // Refreshes the frame after any step change above, so the frame drawn always matches the final
    // cooldown.
    c.position[0] = SpriteData.roleCache[roleIndex].animations[c.animIds[0]][c.stepIndex][1];
    c.frameIndex[0] = indexOfKey(c.position[0], SpriteData.roleCache[roleIndex].frameBoxes);
    updateMovement(c);
  }

  private void spawnProjectile(int rowSource, Actor source, byte[][][] table)
  {
    if (nextEffectSlot < effects.length)
    {
      effects[nextEffectSlot] = new SpriteData();
      effects[nextEffectSlot].boxes = new int[1][12];
      // rowSource chooses the table row: 0 uses the source's animIndex, 1 its lastAnim and 2 always
      // row 4. Within that row, entry 1 holds the weights pickWeighted draws from, and entry
      // 0 the image ids it indexes.
      if (rowSource == 0)
      {
        effects[nextEffectSlot].lastAnim = table[source.animIndex][0][pickWeighted(table[source.animIndex][1])];
      }
      else if (rowSource == 1)
      {
        effects[nextEffectSlot].lastAnim = table[source.lastAnim][0][pickWeighted(table[source.lastAnim][1])];
      }
      else if (rowSource == 2)
      {
        effects[nextEffectSlot].lastAnim = table[4][0][pickWeighted(table[4][1])];
      }
      effects[nextEffectSlot].roleId = 30;
      setAnimation(effects[nextEffectSlot], imageIds[effects[nextEffectSlot].lastAnim], 0);
      SpriteData.setPosition(effects[nextEffectSlot], source.x, source.y);
      effects[nextEffectSlot].health = 0;

      effects[nextEffectSlot].position[0] = SpriteData.roleCache[effects[nextEffectSlot].roleId].animations[effects[nextEffectSlot].animIds[0]][effects[nextEffectSlot].stepIndex][1];
      drawPart(effects[nextEffectSlot], 0, 58, 0, 0, 1, 28, 0, 1, -1, 1, 0);
      effects[nextEffectSlot].startMotion(motionData, 3, randomIndex(motionData[3].length), 0);
      effects[nextEffectSlot].sizes[0] = randomSigned(11);
      // These four steps always leave moveDirections at 9: the low bits are kept and 8 is added, then
      // only bits 2 and 3 are kept (leaving 8), and 1 is added.
      effects[nextEffectSlot].moveDirections &= 3;
      effects[nextEffectSlot].moveDirections |= 8;
      effects[nextEffectSlot].stateFlags[4] = true;
      effects[nextEffectSlot].moveDirections &= 12;
      effects[nextEffectSlot].moveDirections |= 1;
      effects[nextEffectSlot].moveBounds[0] = 10;
      // The room's width: the cell count roomSizes gives for the map roomInfo holds at roomId,
      // times the 320-pixel cell.
      effects[nextEffectSlot].moveBounds[2] = (viewWidth * roomSizes[(roomInfo[roomId * 5] << 1)] - 20);
      nextEffectSlot++;
    }
    else
    {
      // With the pool full, no projectile is made; instead two random effects play, centred
      // horizontally on the source and half its height from bounds[1]. The source's health is then
      // set to 1.
      loadActorBox(source, actorBox);
      // vars[89] is updated by stepWithinRange before the two effect calls.
      vars[89] = stepWithinRange(vars[89], 2, 28, 34);
      drawPart(hudIcons, vars[89], 66 + randomIndex(3), actorBox[0] + (actorBox[2] >> 1), actorBox[1] - (actorBox[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
      drawPart(hudIcons, vars[89] + 1, 69 + randomIndex(7), actorBox[0] + (actorBox[2] >> 1), actorBox[1] - (actorBox[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
      source.health = 1;
    }
  }

  private static void clearCommands(SpriteData c)
  {
    // A null or empty actionFrames skips the loop. Otherwise every row of the current role is
    // zeroed and stateBytes for that role drops once per row, whether or not the row was already
    // zero.
    if (c.actionFrames != null && c.actionFrames.length > 0)
    {
      for (int i = 0; i < c.actionFrames[c.lastDirection].length; i++)
      {
        c.actionFrames[c.lastDirection][i][0] = 0;
        c.stateBytes[c.lastDirection]--;
      }
    }
  }

  private static void updateMovement(Actor t)
  {
    int role = t.roleId;
    byte anim = t.animIds[0];
    short frameId = SpriteData.roleCache[role].animations[anim][t.stepIndex][1];
    int previous = t.history[0];
    // history[0] takes field 4 of the cached frame row only when the frame id is within frameBoxes
    // and frameIndex is not -1. Otherwise it keeps its old value.
    if (frameId < SpriteData.roleCache[role].frameBoxes.length && t.frameIndex[0] != -1)
    {
      t.history[0] = SpriteData.roleCache[role].frameBoxes[t.frameIndex[0]][4];
    }

    // history[1] gets the previous history[0], but a previous value of 0 copies the new one
    // instead. For example, old 0 and new 5 give history[1] = 5, while old 3 gives history[1] = 3.
    if (previous != 0) t.history[1] = previous;
    else t.history[1] = t.history[0];
  }


    /*
     * Moves heroes through a tile map, loads maps and the images they need, and fills the per-sprite
     * records that the renderer draws from, on top of the canvas state it extends. loadMap parses a
     * map resource into tile layers and entity arrays, and creates sprite sheets in the shared
     * SpriteData.roleCache and images in the images cache only when they are missing. Movement works
     * against that map through getMapCollision: updateHorizontal clamps a target x with clampPosition, using
     * either the map edges or the static bounds set by updateViewport, then walks toward it, while
     * updateVertical follows a jump's per-frame offsets. fillSpriteData builds a sprite's int record
     * and drawFrame hands it to the renderer. resume and pause switch the renderer's active flag on
     * and off.
     */

    /**
     * Moves the hero vertically for one tick and returns the last getMapCollision result. With no
     * jump running, motionTargetY starts equal to y, so motionOffset decides the direction.
     */
    private int updateVertical(SpriteData hero) {
        hero.motionTargetY = hero.y;
        if (hero.jumping) {
            // This frame's offset is added to the target and also stored in motionOffset, whose
            // sign picks the direction of the stepping loops below.
            hero.motionTargetY += hero.motionOffset = motionData[hero.motionSet][hero.motionSequence][hero.jumpFrame];
            // stateFlags[9] is cleared when hero.stepIndex equals the last index of the current offset
            // sequence.
            if (hero.roleId == 0 && hero.stateFlags[9] && hero.stepIndex == motionData[hero.motionSet][hero.motionSequence].length - 1) {
                hero.stateFlags[9] = false;
            }

            // jumpFrame stops at the last index, so each later call repeats the final offset.
            if (hero.jumpFrame < motionData[hero.motionSet][hero.motionSequence].length - 1) {
                ++hero.jumpFrame;
            }
        }

        // Both loops keep stepping only while getMapCollision returns 3000; any other value stops
        // the hero at the current step.
        int result = 3000;
        if (hero.motionOffset <= 0) {
            // Steps up 2 units at a time. For y=100 and motionTargetY=90 the hero can reach y=70, because the
            // loop runs while y > motionTargetY - 20. The update clause clears moveDirections's low two bits after
            // each step and keeps the horizontal bits 4 and 8.
            for (; result == 3000 && hero.y > hero.motionTargetY - 20; hero.moveDirections &= 12) {
                hero.y -= 2;
                result = this.getMapCollision(hero, 2, true);
            }
        } else if (hero.motionOffset > 0) {
            // Steps down 2 units at a time and stops at motionTargetY or at the first result other than 3000,
            // checking with mode 1 where the upward loop uses mode 2.
            for (; result == 3000 && hero.y < hero.motionTargetY; hero.moveDirections &= 12) {
                hero.y += 2;
                result = this.getMapCollision(hero, 1, true);
            }
        }

        if (hero.roleId == 0) {
            // A result from 1000 up to 2999 counts as a hit. 3000, anything at or above it, and
            // anything below 1000 fall to the else branch, which commits the full target.
            if (result >= 1000 && result < 3000) {
                if (hero.motionOffset <= 0) {
                    hero.stateFlags[4] = false;
                    hero.stateFlags[6] = false;
                    hero.stateFlags[14] = false;
                    hero.stateFlags[5] = true;
                    hero.moveDirections &= 12;
                    // For example, if motionData[vars[90]][0][0] is 14, the threshold is 14*10/7
                    // = 20. An upward offset of -15 (magnitude 15) takes the first branch, and -25
                    // takes the else branch, which sets stateFlags[15].
                    if (-this.player.motionOffset < this.motionData[this.vars[90]][0][0] * 10 / 7
                            && hero.scriptIds[0] != 4) {
                        if (hero.scriptIds[0] == 9) {
                            this.player.hit = true;
                            // A zero horizontal direction pushes entry 3 and a set direction
                            // pushes entry 2.
                            if ((hero.moveDirections & 12) == 0)
                                this.setAction(this.player, 3, 0);
                            else
                                this.setAction(this.player, 2, 0);
                        }
                    } else {
                        this.player.stateFlags[15] = true;
                        hero.moveDirections &= 3;
                        this.player.hit = true;
                        // Entry 10 is skipped only when the player's scriptIds[0] is 39 and
                        // repeatsLeft is nonzero.
                        if (this.player.scriptIds[0] != 39 || repeatsLeft == 0)
                            setAction(this.player, 10, 0);
                    }

                    this.player.startMotion(this.motionData, this.vars[90], 2, 0);
                } else if (hero.stateFlags[4]) {
                    this.player.hit = true;
                    this.setAction(this.player, 9, 0);
                    this.player.startMotion(this.motionData, this.vars[90], 1, 0);
                } else {
                    this.player.startMotion(this.motionData, this.vars[90], 2, 0);
                }

                if (hero.stateFlags[9]) {
                    hero.stateFlags[9] = false;
                }

                // Snaps the target to where stepping stopped, so the next call starts from the
                // blocked position.
                hero.motionTargetY = hero.y;
            } else {
                // With no hit in range, the hero jumps straight to the target and the 2-unit steps
                // taken above are discarded.
                hero.y = hero.motionTargetY;
                // A hero in state 5 with no hit switches to state 4, pushes entry 9, advances with
                // mode 1 and sets moveDirections bit 2.
                if (hero.stateFlags[5]) {
                    this.player.hit = true;
                    this.setAction(this.player, 9, 0);
                    this.player.startMotion(this.motionData, this.vars[90], 1, 0);
                    this.player.moveDirections |= 2;
                    hero.stateFlags[5] = false;
                    hero.stateFlags[4] = true;
                }
            }
        } else if (hero.roleId == 30 && result >= 1000 && result < 3000) {
            if (hero.stateFlags[4] && hero.motionOffset < 0) {
                hero.stateFlags[4] = false;
                hero.stateFlags[6] = false;
                hero.stateFlags[14] = false;
                hero.stateFlags[5] = true;
                hero.moveDirections &= 12;
                if (hero.roleId == 30) {
                    hero.actionState = 0;
                }
            }

            if ((hero.moveDirections & 3) == 0 && !hero.stateFlags[4]) {
                hero.stateFlags[5] = true;
                hero.stateFlags[4] = false;
                hero.motionOffset = 0;
                hero.sizes[0] = 0;
                if (hero.roleId == 30 && hero.actionState == 1) {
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

        return result;
    }

    /**
     * Clamps targetX first, so the hero never walks past 6 units inside the map edges (roleId
     * above 0) or inside bounds[0..1] (roleId 0).
     */
    private int updateHorizontal(SpriteData hero) {
        if (hero.roleId > 0)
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
            result = this.getMapCollision(hero, hero.moveDirections & 12, true);
        }

        // Resetting targetX to x drops any blocked remainder, so it is not retried on the next
        // tick.
        hero.targetX = hero.x;
        return result;
    }

    /**
     * Sets bounds[1] and bounds[2] from width and height, adding 16 unless the value is within 32 of
     * the map's far edge. With mapWidth 640, width 100 gives 116 and width 620 gives 620.
     * bounds[0] and bounds[3] are always 0.
     */
    private void updateViewport(int limit, int width, int height, int unused) {
        bounds[0] = 0;
        bounds[1] = width < mapWidth - 32 ? width + 16 : width;
        bounds[2] = height < mapHeight - 32 ? height + 16 : height;
        bounds[3] = 0;
    }

    /**
     * Sets targetX from x and sizes[0]: horizontal bits equal to 4 subtract it and bits equal to 8
     * add it. For example, x=10, sizes[0]=8 and bits 4 give 2, which min=6 raises to 6. If min
     * exceeds max, max wins because it is applied last.
     */
    private static void clampPosition(SpriteData hero, int min, int max) {
        int currentPosition = hero.x;
        hero.targetX = currentPosition;
        if ((hero.moveDirections & 12) == 4) {
            hero.targetX = currentPosition - hero.sizes[0];
        } else if ((hero.moveDirections & 12) == 8) {
            hero.targetX = currentPosition + hero.sizes[0];
        }
        if (hero.targetX <= min) {
            hero.targetX = min;
        }
        if (hero.targetX >= max) {
            hero.targetX = max;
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
                // it is already 29 or menuState[0] is 35, 36 or 37.
                if (gameState[0] != 29 && menuState[0] != 35 && menuState[0] != 37 && menuState[0] != 36) {
                    screenBeforePause = gameState[0];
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
     * Maps a flag key to its slot in keysHeld through the inherited indexOfInt over flagKeys.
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
            this.keysHeld[flagIdx] = value;
        }
    }

    private void resetFlags() {
        this.keysHeld = new int[this.keysHeld.length];
    }

    /**
     * Uses the slot from flagIndex directly to index keysHeld.
     */
    private int getFlag(int flagKey) {

        int flagIdx = this.flagIndex(flagKey);
        return this.keysHeld[flagIdx];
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
                            this.baseColors = readIntArray(openResource((new StringBuffer())
                                    .append("/data/scene/color_").append(baseImageId(imageSlots[id][idx]))
                                    .append(".mid").toString()));
                            this.variantColors = readIntArray(openResource((new StringBuffer())
                                    .append("/data/scene/color_").append(imageSlots[id][idx])
                                    .append(".mid").toString()));
                            this.images[imageSlots[id][idx]] = recolorImage((new StringBuffer())
                                    .append("/data/scene/image_").append(baseImageId(imageSlots[id][idx]))
                                    .append(".mid").toString(), this.baseColors, this.variantColors);
                        } else {
                            this.images[imageSlots[id][idx]] = loadPngImage((new StringBuffer())
                                    .append("/data/scene/image_").append(imageSlots[id][idx])
                                    .append(".mid").toString());
                        }

                        // Drops the color arrays after each scene image so they do not outlive the
                        // load.
                        this.baseColors = null;
                        this.variantColors = null;
                    } else {
                        this.images[imageSlots[id][idx]] = loadPngImage((new StringBuffer())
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
                this.baseColors = readIntArray(openResource((new StringBuffer())
                        .append("/data/scene/color_").append(baseImageId(this.frameSeq[idx]))
                        .append(".mid").toString()));
                this.variantColors = readIntArray(openResource((new StringBuffer())
                        .append("/data/scene/color_").append(this.frameSeq[idx])
                        .append(".mid").toString()));
                this.frames[idx][0] = recolorImage((new StringBuffer()).
                        append("/data/scene/image_").append(baseImageId(this.frameSeq[idx]))
                        .append(".mid").toString(), this.baseColors, this.variantColors);
            } else {
                this.frames[idx][0] = loadPngImage((new StringBuffer())
                        .append("/data/scene/image_").append(this.frameSeq[idx])
                        .append(".mid").toString());
            }
        }

        this.baseColors = null;
        this.variantColors = null;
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
        byte[] sizeField;
        byte layerCount;
        int tilesWide, tilesHigh;
        byte entityType;
        short value;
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

            sizeField = new byte[mapStrmReader.readByte()];
            // DataInputStream does no buffering of its own, so reads through it and through
            // mapFileReader share one stream position and stay in file order.
            mapStrmReader.read(sizeField);
            layerCount = (byte) littleEndianToLong(sizeField);

            mapStrmReader.read(sizeField);
            tilesWide = (int) littleEndianToLong(sizeField);

            mapStrmReader.read(sizeField);
            tilesHigh = (int) littleEndianToLong(sizeField);

            // Pixel size is the tile count times the tile size: 20 columns of 16-pixel tiles make
            // mapWidth 320.
            mapWidth = tilesWide * tileWidth;
            mapHeight = tilesHigh * tileHeight;
            frontTiles = new short[2][];
            frontScroll = new int[2][2];
            mapData = new short[1][tilesWide][tilesHigh];
            groundTiles = new short[1][];
            layerB = new short[3][];
            layerD = new short[1][];
            clearGrid();

            mapFileReader.read(sizeField);
            value = (short) littleEndianToLong(sizeField);

            for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
                // A value below -1 marks the start of a layer record. Layers whose first value is
                // -1 or above are skipped, and nothing more is read for them.
                if (value < -1) {
                    entityType = mapStrmReader.readByte();
                    objectIndex = 0;
                    mapFileReader.read(buffer);
                    entityTotal = (int) littleEndianToLong(buffer);

                    mapFileReader.read(sizeField);
                    value = (short) littleEndianToLong(sizeField);

                    // Tile layers get three shorts per entry, for x, y and value. Types 7, 8 and 9
                    // size enemies only when roomInfo[roomId*5+3] is 0, 1 or 2 respectively, with
                    // one extra slot for stage 8 room 5 and stage 9 room 6.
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
                            breakables = new SpriteData[entityTotal];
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
                    for (; value >= 0; value = (short) littleEndianToLong(sizeField)) {
                        entityX = value;

                        mapFileReader.read(sizeField);
                        entityY = (short) littleEndianToLong(sizeField);

                        int entityZ;
                        switch (entityType) {
                            case 0:
                                frontTiles[frontIndex][objectIndex++] = entityX;
                                frontTiles[frontIndex][objectIndex++] = entityY;
                                mapFileReader.read(buffer);
                                frontTiles[frontIndex][objectIndex++] = (short) littleEndianToLong(buffer);
                                break;
                            case 1:
                                layerB[layerBIndex][objectIndex++] = entityX;
                                layerB[layerBIndex][objectIndex++] = entityY;
                                mapFileReader.read(buffer);
                                layerB[layerBIndex][objectIndex++] = (short) littleEndianToLong(buffer);
                                break;
                            case 2:
                                // Type 2 writes the value straight into the grid at [x][y] instead
                                // of storing a triplet.
                                mapFileReader.read(buffer);
                                mapData[0][entityX][entityY] = (short) littleEndianToLong(buffer);
                                break;
                            case 3:
                                // Types 3 and 4 read the value before storing x and y, but the
                                // triplet order stays x, y, value.
                                mapFileReader.read(buffer);
                                groundTiles[groundIndex][objectIndex++] = entityX;
                                groundTiles[groundIndex][objectIndex++] = entityY;
                                groundTiles[groundIndex][objectIndex++] = (short) littleEndianToLong(buffer);
                                break;
                            case 4:
                                mapFileReader.read(buffer);
                                layerD[layerDIndex][objectIndex++] = entityX;
                                layerD[layerDIndex][objectIndex++] = entityY;
                                layerD[layerDIndex][objectIndex++] = (short) littleEndianToLong(buffer);
                                break;
                            case 5:
                                mapFileReader.read(buffer);
                                // A hero is created only where stageLayout[stage][roomId] has 0 at
                                // this index. objectIndex advances either way, so array slots stay
                                // aligned with stageLayout.
                                if (stageLayout[stage][roomId].length != 0
                                        && objectIndex < stageLayout[stage][roomId].length
                                        && stageLayout[stage][roomId][objectIndex] == 0) {
                                    breakables[objectIndex] = new SpriteData();
                                    // The value shifted right by 3 gives the kind: 9 to 11 choose
                                    // animIndex 0 and 12 chooses 1. lastAnim stores the kind minus
                                    // 9, so kind 12 gives 3.
                                    switch (entityZ = (int) littleEndianToLong(buffer) >> 3) {
                                        case 9:
                                        case 10:
                                        case 11:
                                            breakables[objectIndex].animIndex = 0;
                                            break;
                                        case 12:
                                            breakables[objectIndex].animIndex = 1;
                                    }

                                    breakables[objectIndex].lastAnim = entityZ - 9;
                                    breakables[objectIndex].roleId = 56;
                                    // The same battleStats test is read for every hero, but only
                                    // heroes with animIndex 1 switch to animation 2.
                                    if (battleStats[0][3] >= battleStats[0][2] && battleStats[6][3] < battleStats[6][2]
                                            && breakables[objectIndex].animIndex == 1) {
                                        this.setAnimation(breakables[objectIndex],
                                                2,
                                                0);
                                    } else {
                                        this.setAnimation(breakables[objectIndex],
                                                breakables[objectIndex].animIndex,
                                                0);
                                    }

                                    SpriteData.setPosition(breakables[objectIndex],
                                            entityX * tileWidth,
                                            entityY * tileHeight);
                                    breakables[objectIndex].actionState = 0;
                                    // position[0] is read from the hero's sheet, entry 56 in
                                    // roleCache, at its current pose and level.
                                    breakables[objectIndex].position[0] = SpriteData.roleCache[breakables[objectIndex].roleId].animations[breakables[objectIndex].animIds[0]][breakables[objectIndex].stepIndex][1];
                                }

                                ++objectIndex;
                                break;
                            case 6:
                                mapFileReader.read(buffer);
                                entityZ = objectIndex++;
                                // Kind minus 13 indexes colors to choose the sheet. The sheet and
                                // its images are loaded before the sprite is created, and
                                // objectIndex advances even when activeSprites is empty.
                                category = (int) littleEndianToLong(buffer) >> 3;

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
                                    category = (int) littleEndianToLong(buffer) >> 3;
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
                                    category = (int) littleEndianToLong(buffer) >> 3;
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
                                    category = (int) littleEndianToLong(buffer) >> 3;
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
                                category = ((int) littleEndianToLong(buffer) >> 3) - 30 + 1;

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

                        mapFileReader.read(sizeField);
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
     * Creates a sheet's RoleAnimation in the shared SpriteData.roleCache only on first request, so
     * every later user shares one instance.
     */
    private static void ensureSheet(int spriteSheetIndex) {
        if (SpriteData.roleCache[spriteSheetIndex] == null) {
            SpriteData.roleCache[spriteSheetIndex] = new RoleAnimation(spriteSheetIndex);
        }

    }

    /**
     * Only records whose visibility slot [8] is positive are drawn. The offset passed is the
     * camera position plus vars[19] and vars[20].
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
        int frameCount = SpriteData.roleCache[spriteSheetIndex].animations[frameOffset].length;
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
            SpriteData.roleCache[spriteSheetIndex].animations[frameOffset][frameCount - 1][3] = (short) z;
        }

    }


    /*
     * Moves, animates, hit-tests and draws the sub-sprites that a SpriteData keeps in actionFrames,
     * one short[] state per sub-sprite, grouped by action index. updateProjectiles steps each live
     * state along a direction from the trig table, retires it once it passes its template range or
     * finishes its last animation row, and can chain it to a follow-up animation. checkCollisions
     * pairs the player side against enemies (and their children), or an enemy against the player,
     * through applyFrameEffects. drawSprites renders every live state relative to cameraPos.
     * pickSpawnPoint picks a random on-screen enemy position.
     */

  /**
   * Runs once per tick for one SpriteData. Slot meanings as used here: 0 live flag, 1 and 2 start
   * position, 3 and 4 current position, 6 animation row, 7 animation, 8 column in the row, 9 trig
   * direction, 10 added speed, 11 roleCache index, 12 to 14 chained template row, next animation
   * and its frame count. stateBytes[group] counts the live states in that group and drops by one
   * whenever a state is retired.
   */
  private void updateProjectiles(SpriteData data) {
    // Set by any matched data.spriteId case and never cleared. data.spriteId is the same for the whole call,
    // so it decides for every state whether the animation advance below runs.
    int animate = 0;

    if (data.actionFrames == null) {
      return;
    }

    for (int group = 0; group < data.actionFrames.length; ++group) {
      if (data.actionFrames[group] == null) {
        continue;
      }

      for (int slot = 0; slot < data.actionFrames[group].length; ++slot) {
        short[] state = data.actionFrames[group][slot];

        if (data.roleId == 0) {
          if (state[0] > 0) {
            // For counts 0 the template row is player.level - 1. Forcing player.level to at least
            // 1 keeps that index from going negative, so a level of 0 reads row 0.
            if (counts[group][0] == 0) {
              if (player.level <= 0) {
                player.level = 1;
              }

              // Range test on Manhattan distance from the start point. With start (10,10), current
              // (40,30) and a template range of 45, the distance is 30 + 20 = 50 > 45, so the
              // state is chained or retired.
              if (abs(state[3] - state[1]) + abs(state[4] - state[2]) > abs(data.templates[data.spriteId][player.level - 1 + counts[group][0] * 5][4])) {
                if (state[7] == 53 || (state[7] == 57 && state[12] >= 0)) {
                  state[6] = 0;
                  // Switches to the chained animation and patches its last row's frame count with
                  // state[14]. State 12 is overwritten last because the two reads before it still
                  // use the old row as their index.
                  state[7] = state[13];
                  data.roleCache[state[11]]
                      .animations[state[7]][data.roleCache[state[11]].animations[state[7]].length - 1][0] = state[14];
                  state[13] = data.templates[data.spriteId][state[12]][9];
                  state[14] = data.templates[data.spriteId][state[12]][10];
                  state[12] = data.templates[data.spriteId][state[12]][8];
                } else {
                  state[0] = 0;
                  --data.stateBytes[group];
                }
              }
            } else if (counts[group][0] == 2 && state[7] == 71 && state[6] == data.roleCache[state[11]].animations[state[7]].length - 1 && locked) {
              locked = false;
              data.roleCache[state[11]]
                  .animations[state[7]][data.roleCache[state[11]].animations[state[7]].length - 1][0] = 0;
            }
          }
        } else if (data.roleId > 0 && data.roleId <= 27) {
          if (state[0] > 0) {
            // Enemy sub-sprites have no chaining. Passing the range in template row group always
            // retires them.
            if (abs(state[3] - state[1]) + abs(state[4] - state[2]) > abs(data.templates[data.spriteId][group][4])) {
              state[0] = 0;
              --data.stateBytes[group];
            }
          }
        }

        if (state[0] == 1) {
          switch (data.spriteId) {
            default:
              break;

            case 0:
              animate = 1;
              // Groups of five levels per counts value: counts 0 gives 0 to 4, 1 gives 5 to 9, 2
              // gives 10 to 14. For example, level 3 with counts 1 is 3 - 1 + 5 = 7.
              switch (player.level - 1 + counts[group][0] * 5) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                  if (state[7] == 54 || state[7] == 58) {
                    short dirIndex = data.actionFrames[group][slot][9];
                    // Fixed-point step: speed plus state[10], times the trig entry, shifted right
                    // 16. A speed of 4 with entry 32768 moves 4 * 32768 >> 16 = 2 units. Adding 6
                    // to state[10] afterwards makes each later step larger.
                    state[3] += ((data.templates[data.spriteId][group][1] + state[10]) * rotationTable[dirIndex][0]) >> 16;
                    state[4] += ((data.templates[data.spriteId][group][2] + state[10]) * rotationTable[dirIndex][1]) >> 16;
                    state[10] += 6;
                  }
                  break;
                }

                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                  if (state[7] >= 62 && state[7] <= 66) {
                    short dirIndex = data.actionFrames[group][slot][9];
                    state[3] += ((data.templates[data.spriteId][group][1] + state[10]) * rotationTable[dirIndex][0]) >> 16;
                  }
                  break;
                }

                case 10:
                case 11:
                case 12:
                case 13:
                case 14: {
                  // In this frame range the state is pinned 40 units below the owner's position
                  // and never travels, so the range test above never retires it through distance.
                  state[3] = (short) data.x;
                  state[4] = (short) (data.y + 40);
                  break;
                }
              }
              break;

            case 6: {
              animate = 1;
              if (state[7] == 3 || state[7] == 4 || state[7] == 5) {
                short dirIndex = data.actionFrames[group][slot][9];
                state[3] += ((data.templates[data.spriteId][group][1] + state[10]) * rotationTable[dirIndex][0]) >> 16;
                state[4] += ((data.templates[data.spriteId][group][2] + state[10]) * rotationTable[dirIndex][1]) >> 16;
              }
              break;
            }

            case 8: {
              animate = 1;
              if (state[7] == 8) {
                short dirIndex = data.actionFrames[group][slot][9];
                state[3] += ((data.templates[data.spriteId][group][1] + state[10]) * rotationTable[dirIndex][0]) >> 16;
                state[4] += ((data.templates[data.spriteId][group][2] + state[10]) * rotationTable[dirIndex][1]) >> 16;
                state[10] += 6;
              }
              break;
            }

            case 9: {
              animate = 1;
              if (state[7] == 11) {
                short dirIndex = data.actionFrames[group][slot][9];
                state[3] += ((data.templates[data.spriteId][group][1] + state[10]) * rotationTable[dirIndex][0]) >> 16;
              }
              break;
            }

            case 19:
            case 10: {
              animate = 1;
              if (state[7] == 5) {
                short dirIndex = data.actionFrames[group][slot][9];
                state[3] += ((data.templates[data.spriteId][group][1] + state[10]) * rotationTable[dirIndex][0]) >> 16;
                state[4] += ((data.templates[data.spriteId][group][2] + state[10]) * rotationTable[dirIndex][1]) >> 16;
              }
              break;
            }

            case 20:
            case 11: {
              animate = 1;
              if (state[7] == 6) {
                short dirIndex = data.actionFrames[group][slot][9];
                state[3] += ((data.templates[data.spriteId][group][1] + state[10]) * rotationTable[dirIndex][0]) >> 16;
                state[4] += ((data.templates[data.spriteId][group][2] + state[10]) * rotationTable[dirIndex][1]) >> 16;
              }
              break;
            }

            case 12: {
              animate = 1;
              if (state[7] == 4) {
                short dirIndex = data.actionFrames[group][slot][9];
                state[3] += ((data.templates[data.spriteId][group][1] + state[10]) * rotationTable[dirIndex][0]) >> 16;
              }
              break;
            }

            case 14: {
              animate = 1;
              switch (group) {
                default:
                  break;
                case 0:
                case 1: {
                  short dirIndex = data.actionFrames[group][slot][9];
                  state[3] += (data.templates[data.spriteId][group][1] * rotationTable[dirIndex][0]) >> 16;
                  state[4] += (data.templates[data.spriteId][group][2] * rotationTable[dirIndex][1]) >> 16;
                  break;
                }

                case 2:
                case 3:
                case 4: {
                  // Groups 2 to 4 step by table offsets instead of trig. States are taken in
                  // blocks of ten: slot 13 uses offsets columns 2 and 3 with a multiplier of 13 %
                  // 10 + 1 = 4, then times 3.
                  state[3] += data.templates[data.spriteId][group][1] * (slot % 10 + 1) * offsets[group][(slot / 10) << 1] * 3;
                  state[4] += data.templates[data.spriteId][group][2] * (slot % 10 + 1) * offsets[group][((slot / 10) << 1) + 1] * 3;
                  break;
                }
              }
              break;
            }

            case 18: {
              animate = 1;
              switch (group) {
                case 0: {
                  short dirIndex = data.actionFrames[group][slot][9];
                  // Adds randomIndex(3) + 1 to the template speed on every tick, so the step
                  // length varies from tick to tick.
                  state[3] += ((data.templates[data.spriteId][group][1] + (randomIndex(3) + 1)) * rotationTable[dirIndex][0]) >> 16;
                  break;
                }

                case 1: {
                  // Spawns a shot at the current position before moving, so each tick leaves one
                  // behind along the path.
                  drawPart(data, horizontalShotSlot++, 19, state[3], state[4], 1, data.spriteId, 1, 1, -1, 0, 1);
                  short dirIndex = data.actionFrames[group][slot][9];
                  state[3] += (data.templates[data.spriteId][group][1] * rotationTable[dirIndex][0]) >> 16;
                  break;
                }

                default:
                  break;

                case 3: {
                  drawPart(data, verticalShotSlot++, 19, state[3], state[4], 1, data.spriteId, 1, 1, -1, 0, 1);
                  short dirIndex = data.actionFrames[group][slot][9];
                  state[4] += (data.templates[data.spriteId][group][2] * rotationTable[dirIndex][1]) >> 16;
                  break;
                }
              }
              break;
            }
          }
        }

        // Advance the animation of moved sub-sprites
        if (animate == 1 && state[0] == 1) {
          // lastRow holds the index of the last row of the current animation.
          // Column 0 of each row is that row's frame count.
          int lastRow = data.roleCache[state[11]].animations[state[7]].length - 1;
          int currentRow = state[6];
          int currentCol = state[8];

          // Example with row counts [3, 2]: at row 0, column 2, the test 2 < 3 - 1 fails, so the
          // column resets to 0 and the row moves to 1.
          if (currentCol < data.roleCache[state[11]].animations[state[7]][currentRow][0] - 1) {
            ++state[8];
          } else {
            state[8] = 0;

            if (currentRow < lastRow) {
              ++state[6];
            } else if (data.roleCache[state[11]].animations[state[7]][currentRow][0] == 0) {
              state[6] = 0;
            } else {
              // A non-negative state[12] chains the next template row in the same order as the
              // range branch. A negative one ends the state.
              if (state[12] >= 0) {
                state[6] = 0;
                state[7] = state[13];
                state[13] = data.templates[data.spriteId][state[12]][9];
                state[14] = data.templates[data.spriteId][state[12]][10];
                state[12] = data.templates[data.spriteId][state[12]][8];
              } else {
                // Finishing group 0 of template 18 pauses the owner and records where it ended in
                // savedX and savedY.
                if (data.spriteId == 18 && group == 0) {
                  data.paused = true;
                  data.lastDirection = 2;
                  savedX = state[3];
                  savedY = state[4];
                }
                state[0] = 0;
                --data.stateBytes[group];
              }
            }
          }
        }
      }
    }
  }

  /**
   * Makes two passes over enemies: the first counts the candidates to size the array, the second
   * fills it. A candidate is non-null, inPlay, not stateFlags[1], has a non-zero frame width and
   * height, and lies within 240 by 284 of the camera origin. Returns null when there are no
   * enemies or no candidates. Otherwise it returns one stored row chosen by randomIndex.
   */
  private int[] pickSpawnPoint() {
    int[][] positions = null;
    int width = 0;
    int height = 0;
    int count = 0;

    if (enemies == null || enemies.length <= 0) {
      return null;
    }

    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i] != null && enemies[i].inPlay && !enemies[i].stateFlags[1]) {
        if (enemies[i].frameIndex[0] != -1) {
          width = SpriteData.roleCache[enemies[i].roleId].frameBoxes[enemies[i].frameIndex[0]][2] - SpriteData.roleCache[enemies[i].roleId].frameBoxes[enemies[i].frameIndex[0]][0];
          height = SpriteData.roleCache[enemies[i].roleId].frameBoxes[enemies[i].frameIndex[0]][3] - SpriteData.roleCache[enemies[i].roleId].frameBoxes[enemies[i].frameIndex[0]][1];
        }

        if (width != 0 && height != 0 && enemies[i].x - cameraPos[0] >= 0 && enemies[i].x - cameraPos[0] <= 240
            && enemies[i].y - cameraPos[1] <= 284 && enemies[i].y - cameraPos[1] >= 0) {
          ++count;
        }
      }
    }

    positions = new int[count][2];

    for (int i = 0, index = 0; i < enemies.length; i++) {
      if (enemies[i] != null && enemies[i].inPlay && !enemies[i].stateFlags[1]) {
        if (enemies[i].frameIndex[0] != -1) {
          width = SpriteData.roleCache[enemies[i].roleId].frameBoxes[enemies[i].frameIndex[0]][2] - SpriteData.roleCache[enemies[i].roleId].frameBoxes[enemies[i].frameIndex[0]][0];
          height = SpriteData.roleCache[enemies[i].roleId].frameBoxes[enemies[i].frameIndex[0]][3] - SpriteData.roleCache[enemies[i].roleId].frameBoxes[enemies[i].frameIndex[0]][1];
        }

        // The index bound keeps the second pass from writing past the array sized in the first
        // pass.
        if (width == 0 || height == 0 || index >= positions.length) {
          continue;
        }

        if (enemies[i].x - cameraPos[0] >= 0 && enemies[i].x - cameraPos[0] <= 240
            && enemies[i].y - cameraPos[1] <= 284 && enemies[i].y - cameraPos[1] >= 0) {
          positions[index][0] = enemies[i].x;

          if (enemies[i].frameIndex[0] == -1) {
            positions[index][1] = enemies[i].y;
          } else {
            // Lifts the point from the enemy's y by entry 2 of the current frame's bounds.
            positions[index][1] = enemies[i].y - SpriteData.roleCache[enemies[i].roleId].frameBoxes[enemies[i].frameIndex[0]][2];
          }

          ++index;
        }
      }
    }

    if (positions != null && positions.length > 0) {
      return positions[randomIndex(positions.length)];
    } else {
      return null;
    }
  }

  /**
   * Kind 0 tests the given data against every enemy and each enemy's children. Any other kind from
   * 1 to 27 tests it against the player. Mode 2 is always applied before mode 1.
   */
  private void checkCollisions(SpriteData data) {
    if (data.roleId == 0) {
      if (enemies != null) {
        int index = 0;
        while (index < enemies.length) {
          if (enemies[index] != null) {
            // && binds tighter than ||. Kinds 1 to 13, 15, 19 and 20 are skipped while scriptIds[0]
            // is 13, other kinds from 14 to 27 while it is 7, and kind 38 is always tested.
            if (((enemies[index].roleId > 0 && enemies[index].roleId <= 13)
                || enemies[index].roleId == 15 || enemies[index].roleId == 19 || enemies[index].roleId == 20)
                && enemies[index].scriptIds[0] != 13 || (enemies[index].roleId >= 14 && enemies[index].roleId <= 27
                && enemies[index].roleId != 15 && enemies[index].roleId != 19 && enemies[index].roleId != 20)
                && enemies[index].scriptIds[0] != 7 || enemies[index].roleId == 38) {
              applyFrameEffects(2, data, enemies[index]);
              applyFrameEffects(1, data, enemies[index]);
            }

            if (enemies[index].children != null) {
              int child = 0;
              // Children entries are dereferenced without a null check, so every slot must hold an
              // actor. Here 15, 19 and 20 fall under the 14 to 27 rule with flag 7.
              while (child < enemies[index].children.length) {
                if (enemies[index].children[child].inPlay
                    && (((enemies[index].children[child].roleId > 0 && enemies[index].children[child].roleId <= 13)
                    && enemies[index].children[child].scriptIds[0] != 13) || (enemies[index].children[child].roleId >= 14
                    && enemies[index].children[child].roleId <= 27 && enemies[index].children[child].scriptIds[0] != 7))) {
                  applyFrameEffects(2, data, enemies[index].children[child]);
                  applyFrameEffects(1, data, enemies[index].children[child]);
                }

                child++;
              }
            }
          }

          index++;
        }
      }
    } else {
      // The player is not hit while its scriptIds[0] is 12, 28 or 29. The enemy's own flag exclusions
      // match those in the enemy loop.
      if (data.roleId > 0 && data.roleId <= 27 && player.scriptIds[0] != 12 && player.scriptIds[0] != 28 && player.scriptIds[0] != 29
          && (((data.roleId > 0 && data.roleId <= 13) || data.roleId == 15 || data.roleId == 19 || data.roleId == 20)
          && data.scriptIds[0] != 13 || (data.roleId >= 14 && data.roleId <= 27 && data.roleId != 15
          && data.roleId != 19 && data.roleId != 20) && data.scriptIds[0] != 7)) {
        // Mode 2 runs only when the enemy has sub-sprites.
        if (data.actionFrames != null) {
          applyFrameEffects(2, data, player);
        }

        applyFrameEffects(1, data, player);
      }
    }
  }

  /**
   * Unlike updateProjectiles, this does not skip null groups, so every actionFrames entry must be
   * non-null here.
   */
  private void drawSprites(SpriteData data) {
    if (data.actionFrames == null) {
      return;
    }

    if (data.actionFrames.length > 0) {
      for (int group = 0; group < data.actionFrames.length; ++group) {
        for (int slot = 0; slot < data.actionFrames[group].length; ++slot) {
          short[] state;
          if ((state = data.actionFrames[group][slot])[0] == 1 && state[0] == 1) {
            // The image comes from column 1 of the current animation row, so all columns of a row
            // show the same image. Drawing is shifted up by 20 and clipped to a 240 by 284 area
            // starting at y = 20.
            renderer.drawSpriteFrames(images, data.roleCache[state[11]].frames[data.roleCache[state[11]].animations[state[7]][state[6]][1]],
                    state[3], state[4] - 20, data.roleCache[state[11]].modules, (byte) state[5], cameraPos[0] + vars[19],
                    cameraPos[1] + vars[20] - 20, state[11], 0, 20, 240, 284);
          }
        }
      }
    }
  }


    /*
     * Activates a hero's pending effects by claiming free slots in the hero's per-action frame table
     * and filling each one with a start position, facing, an index [7] into the owning role's
     * dimensions, a direction [9] and an owner index [11]. Character 0 picks its row in
     * SpriteData.templates from the player level and the action's skill block. Other characters pick it from the action
     * index alone, and then branch on frame and sometimes on the action. Each slot is placed in
     * one of several ways: from the hero's current frame box, from a random point near the player's
     * bounds, from fixed offset patterns, or from saved coordinates. The scratch fields anchorPos,
     * actorBox and area are shared with loadActorBox and applyOffset, and their values are overwritten on
     * every activation.
     */

	/**
	 * Returns at once for a null hero and changes nothing unless hero.effectPending is set. When
	 * the flag is set, the method may fill several slots of the current action and then always
	 * clears the flag, so one pending request is handled in a single call.
	 */
	private void activateEffects(SpriteData hero) {
		if (hero == null) {
			return;
		}
		// Copied once and used only for the 1..27 range check in the non-zero branch.
		int heroType = hero.roleId;
		// Counts slots filled during this call. Template column 0 caps it, and template 14 also
		// uses it to spread successive slots apart.
		int activatedCount = 0;
		if (hero.effectPending) {
			if (hero.roleId == 0) {
				byte actionType = hero.lastDirection;
				// The template row is player.level - 1 + skillTable[action][0] * 5, so each skill
				// block spans five level rows. For example, level 2 with block 1 gives row 6.
				// Column 6 of that row caps the running total kept in stateBytes for this action.
				// Once that total reaches the cap, no more slots open until stateBytes is lowered.
				if (hero.stateBytes[actionType] < SpriteData.templates[hero.spriteId][player.level - 1 + skillTable[actionType][0] * 5][6] && hero.actionFrames[actionType] != null) {
					for (int i = 0; i < hero.actionFrames[actionType].length; i++) {
						currentEntry = hero.actionFrames[actionType][i];
						// A slot is free when [0] is 0. Each slot claimed raises both the per-call
						// count and the per-action total before it is marked active with [0] = 1.
						if (currentEntry[0] == 0 && activatedCount < SpriteData.templates[hero.spriteId][player.level - 1 + skillTable[actionType][0] * 5][0]) {
							activatedCount++;
							hero.stateBytes[actionType]++;
							currentEntry[0] = 1;
							currentEntry[5] = player.facing;
							currentEntry[6] = 0;
							currentEntry[11] = 0;
							currentEntry[10] = 0;
							// The base value of [7] is skillTable[action][2]. Effect 42 adds 4,
							// and effects 43 and 44 add level - 1. For example, a base of 2 at
							// level 3 with effect 43 gives 4.
							if (hero.scriptIds[0] == 42)
								currentEntry[7] = (short)(skillTable[hero.lastDirection][2] + 4);
							else	if(hero.scriptIds[0] == 43 || hero.scriptIds[0] == 44)
								currentEntry[7] = (short)(skillTable[hero.lastDirection][2] + player.level - 1);
							else
								currentEntry[7] = skillTable[hero.lastDirection][2];
							// Template columns 8, 9 and 10 are copied into [12], [13] and [14];
							// only for effect 42 is [13] raised by 4.
							currentEntry[12] = SpriteData.templates[hero.spriteId][player.level - 1 + skillTable[hero.lastDirection][0] * 5][8];
							if(hero.scriptIds[0] == 42)
								currentEntry[13] = (short)(SpriteData.templates[hero.spriteId][player.level - 1 + skillTable[hero.lastDirection][0] * 5][9] + 4);
							else
								currentEntry[13] = SpriteData.templates[hero.spriteId][player.level - 1 + skillTable[hero.lastDirection][0] * 5][9];
							currentEntry[14] = SpriteData.templates[hero.spriteId][player.level - 1 + skillTable[hero.lastDirection][0] * 5][10];
							currentEntry[15] = 0;
							// Branches on the same row index computed above. Rows 0-4, 5-9 and
							// 10-14 each place the slot differently, and any other row leaves the
							// position untouched.
							switch (player.level - 1 + skillTable[hero.lastDirection][0] * 5) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								// [9] is assigned here only for effects 41 and 42 with facing 1 or
								// 2. In every other case the slot keeps whatever [9] it held
								// before.
								if(hero.scriptIds[0] == 41) {
									if (currentEntry[5] == 1) {
										currentEntry[9] = 3;
									} else if (currentEntry[5] == 2) {
										currentEntry[9] = 9;
									}
								}
								else if(hero.scriptIds[0] == 42) {
									if (currentEntry[5] == 1) {
										currentEntry[9] = 21;
									} else if (currentEntry[5] == 2) {
										currentEntry[9] = 15;
									}
								}
								loadActorBox(player, actorBox);
								// Centres a 60-wide box on the player's horizontal middle. For
								// bounds {100, 200, 40, 80} the area is {90, 190, 60, 60}: 100 +
								// 20 - 30, and 200 - 40 + 30.
								area[0] = actorBox[0] + (actorBox[2] >> 1) - 30;
								area[1] = actorBox[1] - (actorBox[3] >> 1) + 30;
								area[2] = 60;
								area[3] = 60;
								// applyOffset writes the chosen point into anchorPos, which then
								// becomes the slot's position.
								applyOffset(area, anchorPos);
								currentEntry[1] = (short) anchorPos[0];
								currentEntry[2] = (short) anchorPos[1];
								// [11] was zeroed just above, so this always writes into
								// roleCache[0]. It sets the first value of the last row of
								// animations[[7]] to 1.
								SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations
										[currentEntry[7]].length - 1][0] = 1;
								break;

								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								// Facing 1 maps to direction 0 and facing 2 to 12; any other
								// facing leaves [9] unchanged.
								if (currentEntry[5] == 1) {
									currentEntry[9] = 0;
								} else if (currentEntry[5] == 2) {
									currentEntry[9] = 12;
								}
								currentEntry[1] = (short) hero.x;
								currentEntry[2] = (short) hero.y;
								break;

								case 10:
								case 11:
								case 12:
								case 13:
								case 14:
								// For these rows the slot starts at the hero's x with y offset by
								// +40.
								this.locked = true;
								currentEntry[1] = (short) hero.x;
								currentEntry[2] = (short) (hero.y + 40);
								break;
								default:
									break;
							}
							// The start position is kept in [3] and [4] alongside the current
							// position in [1] and [2].
							currentEntry[3] = currentEntry[1];
							currentEntry[4] = currentEntry[2];
						}
					}
				}

			} else {
				// Only character ids 1 through 27 with a non-empty template table get slots. Any
				// other id just has its pending flag cleared below.
				if(heroType > 0 && heroType <= 27 && SpriteData.templates[hero.spriteId].length > 0) {
					byte actionType = hero.lastDirection;
					// Unlike character 0, the row here is indexed by the action itself, with no
					// level term.
					if(hero.stateBytes[actionType] < SpriteData.templates[hero.spriteId][actionType][6] && hero.actionFrames[actionType] != null) {
						for(int i = 0; i < hero.actionFrames[actionType].length; i++) {
							currentEntry = hero.actionFrames[actionType][i];
							if(currentEntry[0] == 0 && activatedCount < SpriteData.templates[hero.spriteId][actionType][0]) {
								activatedCount++;
								hero.stateBytes[actionType]++;
								// Placement depends on hero.spriteId. Ids that are not listed fall
								// through to default, which still counts the slot and writes [3],
								// [4] and [15] after the switch.
								switch (hero.spriteId) {
									case 6:
									currentEntry[0] = 1;
									currentEntry[5] = hero.facing;
									currentEntry[6] = 0;
									// Every slot on this path gets [12] = -1, whereas character 0
									// copies [12] from the template.
									currentEntry[12] = -1;
									// The position is updated only when the hero has a current
									// frame. With frameIndex[0] == -1, [1] and [2] keep whatever the
									// slot last held.
									if (hero.frameIndex[0] != -1) {
										// The frame box's [1] offset is mirrored by
										// signs[facing] so it flips with facing. y is
										// shifted by box [2] minus half of box [4].
										currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
										currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][2] - SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][4] / 2);
									}
									currentEntry[11] = (short) hero.spriteId;
									currentEntry[10] = 0;
									// A random branch chooses [7] as 3, 4 or 5 and sets a matching
									// direction. Results outside 1..3 leave both fields unchanged.
									switch (randomIndex(3) + 1) {
										case 1:
										currentEntry[7] = 3;
										if (currentEntry[5] == 1) {
											currentEntry[9] = 0;
										} else {
											currentEntry[9] = 12;
										}
										break;
										case 2:
										currentEntry[7] = 4;
										if (currentEntry[5] == 1) {
											currentEntry[9] = 21;
										} else {
											currentEntry[9] = 15;
										}
										break;
										case 3:
										currentEntry[7] = 5;
										currentEntry[9] = 18;
										break;
										default:
											break;
									}
									SpriteData.roleCache[hero.roleId].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations
											[currentEntry[7]].length - 1][0] = 0;
									break;
									case 8:
									currentEntry[0] = 1;
									currentEntry[5] = hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									if (hero.frameIndex[0] != -1) {
										currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
										currentEntry[2] = (short) (hero.y - SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][2]);
									}
									currentEntry[11] = (short) hero.spriteId;
									currentEntry[7] = 8;
									currentEntry[10] = 0;
									if (currentEntry[5] == 1) {
										currentEntry[9] = 21;
									} else if (currentEntry[5] == 2) {
										currentEntry[9] = 15;
									}
									SpriteData.roleCache[hero.roleId].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations
											[currentEntry[7]].length - 1][0] = 1;
									break;
									case 9:
									currentEntry[0] = 1;
									currentEntry[5] = hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									if (hero.frameIndex[0] != -1) {
										// The horizontal offset is 20 less than the box's [1]
										// before mirroring. y uses box [4] minus 5.
										currentEntry[1] = (short) (hero.x - (SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][1] - 20) * signs[hero.facing]);
										currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][4] - 5);
									}
									currentEntry[11] = (short) hero.spriteId;
									currentEntry[7] = 11;
									currentEntry[10] = 0;
									if (currentEntry[5] == 1) {
										currentEntry[9] = 0;
									} else if (currentEntry[5] == 2) {
										currentEntry[9] = 12;
									}
									SpriteData.roleCache[hero.roleId].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations
											[currentEntry[7]].length - 1][0] = 0;
									break;
									case 11:
									case 20:
									currentEntry[0] = 1;
									currentEntry[5] = hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									// Uses fixed offsets instead of the frame box: 20 forward
									// along the facing and +50 in y. [11] is the character id
									// here, not the template id.
									currentEntry[1] = (short) (hero.x + 20 * signs[hero.facing]);
									currentEntry[2] = (short) (hero.y + 50);
									currentEntry[11] = (short) hero.roleId;
									currentEntry[7] = 6;
									currentEntry[10] = 0;
									// The direction from the spawn point toward vars[30],
									// [31] is clamped into 0..directionFrames.length - 1 so it can
									// index directionFrames.
									int targetDir = directionIndex(currentEntry[1], currentEntry[2], vars[30], vars[31]);
									currentEntry[9] = (short) targetDir;

									// clamp to the available direction frames
									if (currentEntry[9] > directionFrames.length - 1) {
										currentEntry[9] = (short) (directionFrames.length - 1);
									} else if (currentEntry[9] < 0) {
										currentEntry[9] = 0;
									}
									SpriteData.roleCache[hero.roleId].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 0;
									break;
									case 10:
									case 19:
									currentEntry[0] = 1;
									currentEntry[5] = hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									if (hero.frameIndex[0] != -1) {
										currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
										currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][4]);
									}
									currentEntry[11] = (short) hero.roleId;
									currentEntry[7] = 5;
									currentEntry[10] = 0;
									int aimDir = directionIndex(currentEntry[1], currentEntry[2], vars[30], vars[31]);
									currentEntry[9] = (short) aimDir;
									if (currentEntry[9] > directionFrames.length - 1) {
										currentEntry[9] = (short) (directionFrames.length - 1);
									} else if (currentEntry[9] < 0) {
										currentEntry[9] = 0;
									}
									SpriteData.roleCache[hero.roleId].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 0;
									break;
									case 12:
									currentEntry[0] = 1;
									currentEntry[5] = hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									// In state 9 with pose 29 the slot is placed at (0, 0).
									// Otherwise it is offset from the hero by pose row 3 plus 60
									// forward and 50 up.
									if (hero.animIds[0] == 9 && hero.position[0] == 29) {
										currentEntry[1] = 0;
										currentEntry[2] = 0;
									} else {
										currentEntry[1] = (short) (hero.x + (SpriteData.roleCache[hero.roleId].frames[hero.position[0]][3][1] + 60) * signs[hero.facing]);
										currentEntry[2] = (short) (hero.y - 50 - SpriteData.roleCache[hero.roleId].frames[hero.position[0]][3][2]);
									}
									currentEntry[11] = (short) hero.spriteId;
									currentEntry[7] = 4;
									currentEntry[10] = 0;
									if (currentEntry[5] == 1) {
										currentEntry[9] = 0;
									} else if (currentEntry[5] == 2) {
										currentEntry[9] = 12;
									}
									SpriteData.roleCache[hero.roleId].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations
											[currentEntry[7]].length - 1][0] = 0;
									break;
									case 14:
									currentEntry[0] = 1;
									currentEntry[5] = hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									// Template 14 positions and orients its slots differently for
									// each action from 0 to 6.
									switch(actionType) {
										case 0:
										if (hero.frameIndex[0] != -1) {
											currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
											currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][4]);
										}
										currentEntry[11] = (short) hero.roleId;
										currentEntry[7] = (short) (10 + randomIndex(3));
										int fanCentre = directionIndex(currentEntry[1], currentEntry[2], vars[30], vars[31]);
										// Successive slots fan out by two direction steps each.
										// Counts 1, 2 and 3 give fanCentre - 2, fanCentre and fanCentre + 2
										// before the clamp.
										currentEntry[9] = (short) ((fanCentre) + ((activatedCount - 2) << 1));
										if (currentEntry[9] > directionFrames.length - 1) {
											currentEntry[9] = (short) (directionFrames.length - 1);
										} else if (currentEntry[9] < 0) {
											currentEntry[9] = 0;
										}
										SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 0;
										break;
										case 1:
										currentEntry[5] = hero.facing;
										if (hero.frameIndex[0] != -1) {
											currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
											currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][4]);
										}
										currentEntry[11] = (short) hero.roleId;
										currentEntry[7] = (short) (10 + randomIndex(3));
										int fanEnd = directionIndex(currentEntry[1], currentEntry[2], vars[30], vars[31]);
										// Action 1 centres the fan on the third slot instead of
										// the second, so count 3 keeps the computed direction.
										currentEntry[9] = (short) ((fanEnd) + ((activatedCount - 3) << 1));
										if (currentEntry[9] > directionFrames.length - 1) {
											currentEntry[9] = (short) (directionFrames.length - 1);
										} else if (currentEntry[9] < 0) {
											currentEntry[9] = 0;
										}
										SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 0;
										break;
										case 2:
										currentEntry[5] = hero.facing;
										// effects are laid out in rows of five per offset
										int[] rowStepX = {40, -40};
										currentEntry[1] = (short) (hero.x + rowStepX[(activatedCount - 1) / 5]
												+ (activatedCount - 1) % 5 * rowStepX[(activatedCount - 1) / 5]);
										if (hero.frameIndex[0] != -1) {
											// y is half the box height plus its [2] offset, taken
											// as an absolute value; it is set only when a frame is
											// present.
											currentEntry[2] = (short) (hero.y + Math.abs(SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][4] / 2 + SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][2]));
										}
										currentEntry[11] = (short) hero.roleId;
										currentEntry[7] = 13;
										SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 1;
										break;
										case 3:
										currentEntry[5] = hero.facing;
										// Each group of five slots steps out along one of four
										// diagonals. Count 8 uses group 1 and step 2, giving x +
										// 90 and y - 90 from the base point.
										int[] diagStepX = {30, 30, -30, -30};
										int[] diagStepY = {30, -30, -30, 30};
										currentEntry[1] = (short) (hero.x + diagStepX[(activatedCount - 1) / 5]
												+ (activatedCount - 1) % 5 * diagStepX[(activatedCount - 1) / 5]);
										if (hero.frameIndex[0] != -1) {
											currentEntry[2] = (short) (hero.y + Math.abs(SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][4] / 2 + SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][2])
													+ diagStepY[(activatedCount - 1) / 5]
													+ (activatedCount - 1) % 5 * diagStepY[(activatedCount - 1) / 5]);
										}
										currentEntry[11] = (short) hero.roleId;
										currentEntry[7] = 13;
										SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 1;
										break;
										case 4:
										currentEntry[5] = hero.facing;
										// Eight groups step out along the eight compass
										// directions, starting straight along +y and going round
										// through +x.
										int[] compassStepX = {0, 30, 30, 30, 0, -30, -30, -30};
										int[] compassStepY = {30, 30, 0, -30, -30, -30, 0, 30};
										currentEntry[1] = (short) (hero.x + compassStepX[(activatedCount - 1) / 5]
												+ (activatedCount - 1) % 5 * compassStepX[(activatedCount - 1) / 5]);
										if (hero.frameIndex[0] != -1) {
											currentEntry[2] = (short) (hero.y + Math.abs(SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][4] / 2 + SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][2])
													+ compassStepY[(activatedCount - 1) / 5]
													+ (activatedCount - 1) % 5 * compassStepY[(activatedCount - 1) / 5]);
										}
										currentEntry[11] = (short) hero.roleId;
										currentEntry[7] = 13;
										SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 1;
										break;
										case 5:
										case 6:
										// Widens the player's box by 80 on each side horizontally
										// and by 60 in y, with the height grown by 120. For
										// example, {100, 200, 40, 80} becomes {20, 260, 200, 200}
										// before a random point is picked inside it.
										loadActorBox(this.player, actorBox);
										actorBox[0] = actorBox[0] - 80;
										actorBox[1] = actorBox[1] + 60;
										actorBox[2] = actorBox[2] + 160;
										actorBox[3] = actorBox[3] + 120;
										applyOffset(actorBox, this.anchorPos);
										currentEntry[1] = (short) this.anchorPos[0];
										currentEntry[2] = (short) this.anchorPos[1];
										currentEntry[11] = (short) hero.roleId;
										currentEntry[7] = 13;
										SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 1;
										break;
										default:
											break;
									}
									break;
									case 18:
									currentEntry[0] = 1;
									currentEntry[5] = hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									switch (actionType) {
										case 0:
										if (hero.frameIndex[0] != -1) {
											currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
											currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][4]);
										}
										currentEntry[11] = (short) hero.roleId;
										currentEntry[7] = (short) (9 + randomIndex(3));
										// Aims at the player's position rather than an anchor
										// point, and this index is not clamped.
										currentEntry[9] = (short) directionIndex(currentEntry[1], currentEntry[2], this.player.x, this.player.y);
										SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 1;
										break;
										case 1:
										this.horizontalShotSlot = 0;
										if (hero.frameIndex[0] != -1) {
											currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
											currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][4]);
										}
										currentEntry[11] = (short) hero.roleId;
										currentEntry[7] = 13;
										if (currentEntry[5] == 1) {
											currentEntry[9] = 0;
										} else if (currentEntry[5] == 2) {
											currentEntry[9] = 12;
										}
										SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 0;
										break;
										case 2:
										// The slot starts at the saved coordinates instead of at
										// the hero.
										currentEntry[1] = (short) this.savedX;
										currentEntry[2] = (short) this.savedY;
										currentEntry[11] = (short) hero.roleId;
										currentEntry[7] = 12;
										SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 1;
										break;
										case 3:
										this.verticalShotSlot = 0;
										if (hero.frameIndex[0] != -1) {
											// Shifts the frame box's forward offset by 80 before
											// mirroring, and keeps the hero's own y.
											currentEntry[1] = (short) (hero.x - (-80 + SpriteData.roleCache[hero.roleId].frameBoxes[hero.frameIndex[0]][1]) * signs[hero.facing]);
											currentEntry[2] = (short) (hero.y);
										}
										currentEntry[11] = (short) hero.roleId;
										currentEntry[7] = 18;
										currentEntry[9] = 6;
										SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].animations[currentEntry[7]].length - 1][0] = 0;
										break;
									default:
										break;
								}
								break;
									default:
										break;
								}
								// Runs for every slot counted on this path, whichever template
								// branch was taken.
								currentEntry[3] = currentEntry[1];
								currentEntry[4] = currentEntry[2];
								currentEntry[15] = 0;
							}
						}
					}
				}
			}
			// Cleared whether or not any slot was filled, so the next request has to set
			// effectPending again.
			hero.effectPending = false;
		}
	}


    /*
     * Moves the player through doors into neighbouring rooms and supplies small helpers for animation
     * columns, weighted random choice and vector scaling. The door check matches the player's tile
     * against the current map's door table, builds a thin rectangle for each door side and asks
     * rectRelation how close the player is. When a door is reached, it steps one cell outward, scans
     * rooms for the one holding that cell, writes the entry position into pairBuf and records
     * targetRoom. Each room takes five bytes in roomInfo: a roomSizes key at offset 0, then its cell x
     * and y origin at offsets 1 and 2.
     */

    // Checks the doors of the player's current tile and moves to the adjoining room when one is reached.
    private void checkDoorTransition(int roomIndex) {
        // Integer division turns pixel position into the room's cell (viewWidth by viewHeight,
        // 320 pixels, the unit of roomInfo, roomSizes and the door table): x 700 gives
        // cell 2.
        int tileX = player.x / viewWidth;
        int tileY = player.y / viewHeight;
        int doorX = 0;
        int doorY = 0;
        int doorW = 0;
        int doorH = 0;
        // door table entries are triples: cell x, cell y, side bit mask
        for (int entry = 0; entry < doorTable[currentMap].length; entry += 3) {
            if (doorTable[currentMap][entry] == tileX && doorTable[currentMap][entry + 1] == tileY) {
                for (int side = 0; side < 4; side++) {
                    int sideMask;
                    // The mask keeps only the bit for this side, so sideMask is 1, 2, 4, 8 or 0
                    // and picks one rectangle; 1 and 2 are strips on the bottom and top edge inset
                    // by marginX, 4 and 8 are 4-pixel strips on the left and right edge.
                    switch (sideMask = doorTable[currentMap][entry + 2] & 1 << side) {
                        case 1:
                            doorX = tileX * viewWidth + marginX;
                            doorY = (tileY + 1) * viewHeight + marginY;
                            doorW = viewWidth - (marginX << 1);
                            doorH = 4;
                            break;
                        case 2:
                            doorX = tileX * viewWidth + marginX;
                            doorY = tileY * viewHeight - marginY;
                            doorW = viewWidth - (marginX << 1);
                            doorH = 24;
                            break;
                        case 4:
                            doorX = tileX * viewWidth;
                            doorY = (tileY + 1) * viewHeight - marginY;
                            doorW = 4;
                            doorH = viewHeight - marginY;
                            break;
                        case 8:
                            doorX = (tileX + 1) * viewWidth - 4;
                            doorY = (tileY + 1) * viewHeight - marginY;
                            doorW = 4;
                            doorH = viewHeight - marginY;
                            break;
                        default:
                            break;
                    }
                    loadActorBox(player, actorBox);
                    // Adding the room's cell origin to the tile index gives the cell in the shared
                    // map grid.
                    int targetX = roomInfo[roomIndex * 5 + 1] + tileX;
                    int targetY = roomInfo[roomIndex * 5 + 2] + tileY;
                    // A door counts as reached only when rectRelation returns less than 3000.
                    if (rectRelation(doorX, doorY, doorW, doorH, actorBox[0], actorBox[1], actorBox[2], actorBox[3], sideMask) < 3000) {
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
                                    // Keeps the player's column, centred in its cell, shifted by
                                    // the difference of the room origins; x 700 with the new room
                                    // two cells further right gives 800 - 640 = 160.
                                    pairBuf[0] = game.player.x / game.viewWidth * game.viewWidth + game.viewWidth / 2
                                            - (game.roomInfo[roomOffset + 1] - game.roomInfo[fromRoom * 5 + 1]) * game.viewWidth;
                                    // Going down, the player appears near the top of the new room.
                                    pairBuf[1] = 20;
                                    break;
                                case 2:
                                    pairBuf[0] = game.player.x / game.viewWidth * game.viewWidth + game.viewWidth / 2
                                            - (game.roomInfo[roomOffset + 1] - game.roomInfo[fromRoom * 5 + 1]) * game.viewWidth;
                                    // Going up, the player appears 25 pixels above the bottom of
                                    // the new room.
                                    pairBuf[1] = game.roomSizes[(game.roomInfo[roomOffset] << 1) + 1] * game.viewHeight - 25;
                                    break;
                                case 4:
                                    // Going left, the player appears 20 pixels inside the right
                                    // edge; going right, the x is 14.
                                    pairBuf[0] = game.roomSizes[game.roomInfo[roomOffset] << 1] * game.viewWidth - 20;
                                    // Vertical position is kept and only shifted by the difference
                                    // in the rooms' y origins.
                                    pairBuf[1] = game.player.y - (game.roomInfo[roomOffset + 2] - game.roomInfo[fromRoom * 5 + 2]) * game.viewHeight;
                                    break;
                                case 8:
                                    pairBuf[0] = 14;
                                    pairBuf[1] = game.player.y - (game.roomInfo[roomOffset + 2] - game.roomInfo[fromRoom * 5 + 2]) * game.viewHeight;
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
                        // and scriptIds[0] of 1, 2 or 8; a found room is always required.
                        if ((sideMask == 1 || sideMask == 2 || (sideMask == 4 && player.facing == 2 || sideMask == 8 && player.facing == 1)
                                && (player.scriptIds[0] == 1 || player.scriptIds[0] == 2 || player.scriptIds[0] == 8)) && targetRoom >= 0) {
                            // On stage 1 these three checks start a room event in place of the
                            // transition and continue with the next side while its event flag is
                            // still 0.
                            if (stage == 1 && targetRoom == 5 && storyFlags[17] == 0) {
                                vars[16] = 50;
                                pushInt(gameState, 37);
                                phaseTimers[2] = 0;
                                continue;
                            }
                            // Leaving room 5 early stores the intended room in pendingRoom before
                            // the event starts.
                            if (stage == 1 && roomIndex == 5 && storyFlags[31] == 0) {
                                pendingRoom = targetRoom;
                                vars[16] = 51;
                                pushInt(gameState, 37);
                                phaseTimers[2] = 0;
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
                                phaseTimers[2] = 0;
                                continue;
                            }
                            menuOpen = true;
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


    /*
     * Builds and draws randomized sprite sets for the current role slot, resets the player and
     * progress tables for a new game, and moves menu selections in response to input flags.
     * buildSprites fills ambientSprites (and ambientExtras for two slots) from the loaded sheets, and drawSprites
     * later walks ambientSprites per layer, shifted by cameraPos. initGame sets prevIndex from curRole, so the
     * next buildSprites call can tell whether the old role's resources must be released. updateCursor
     * reads menuState[0], menuColumn and menuSteps to pick the active list, then edits menuCursors, which
     * stores per column and sub-list the selected index, the on-screen row and the scroll offset.
     * Input is handled on one call in four, driven by the elapsed counter.
     */

    /**
     * Draws two parts of roomEffects at the same y; the first at x 0, the second at the room's right
     * edge, its width in cells (roomSizes at twice roomInfo[roomId * 5]) scaled by viewWidth: if
     * roomInfo[roomId * 5] is 3, it reads roomSizes[6].
     */
    private void addHighlights(int layer) {
        drawPart(roomEffects, 10, 76, 0, 60, 1, 28, 1, layer, -1, 0, 0);
        drawPart(roomEffects, 11, 76, roomSizes[roomInfo[roomId * 5] << 1] * viewWidth, 60, 1, 28, 1, layer, -1, 0, 0);
    }

    /**
     * Draws every sprite in ambientSprites that is not animDone, with a layer-chosen subset and offset.
     * Layer 0 applies only the horizontal offset and passes 0 for y, layers 1 and 3 use both
     * offsets, and layer 1 skips the last sprite. The return and break exits behave the same,
     * since nothing follows the switch.
     */
    private void drawSprites(int layer) {
        switch (layer) {
            case 0:
                if (ambientSprites != null && ambientSprites.length > 0) {
                    for (int i = 0; i < ambientSprites.length; i++) {
                        if (ambientSprites[i] != null && !ambientSprites[i].animDone) {
                            renderer.drawUnit(ambientSprites[i], images, cameraPos[0] + vars[19], 0);
                        }
                    }
                    return;
                }
                break;
            case 1:
                if (ambientSprites != null && ambientSprites.length > 0) {
                    for (int i = 0; i < ambientSprites.length - 1; i++) {
                        if (ambientSprites[i] != null && !ambientSprites[i].animDone) {
                            renderer.drawUnit(ambientSprites[i], images, cameraPos[0] + vars[19], cameraPos[1] + vars[20]);
                        }
                    }
                    return;
                }
                break;
            case 2:
                if (ambientSprites != null && ambientSprites.length > 0) {
                    // The loop starts at the last index, so it runs once, and its body always
                    // reads index 2 rather than i.
                    for (int i = ambientSprites.length - 1; i < ambientSprites.length; i++) {
                        if (ambientSprites[2] != null && !ambientSprites[2].animDone) {
                            renderer.drawUnit(ambientSprites[2], images, cameraPos[0] + vars[19], cameraPos[1] + vars[20]);
                        }
                    }
                    return;
                }
                break;
            case 3:
                if (ambientSprites != null && ambientSprites.length > 0) {
                    for (int i = 0; i < ambientSprites.length; i++) {
                        if (ambientSprites[i] != null && !ambientSprites[i].animDone) {
                            renderer.drawUnit(ambientSprites[i], images, cameraPos[0] + vars[19], cameraPos[1] + vars[20]);
                        }
                    }
                }
                break;
        }
    }

    private void buildSprites() {
        // Release the previous role's resources when the role has changed.
        if (prevIndex != curRole) {
            // Dropping ambientSprites first means no sprite of the old role remains drawable while the
            // caches of every role id that is not negative are cleared.
            ambientSprites = new Actor[0];
            for (int i = 0; i < roleIds.length; i++) {
                if (roleIds[i] >= 0) {
                    clearSpriteCache(roleIds[i]);
                    releaseRoleImages(roleIds[i]);
                }
            }
        }
        // A negative role id for the current slot skips all building and ends with ambientSprites set to
        // null, which drawSprites treats as nothing to draw.
        if (roleIds[roleSlot] >= 0) {
            ensureSheet(roleIds[roleSlot]);
            loadImageGroup(roleIds[roleSlot]);
            // Role kind 1 builds sprites only for slots 1, 5 and 9. Any other slot returns with
            // ambientSprites still as left above: empty after a role change, otherwise the previous set.
            if (roleKind == 1) {
                switch (roleSlot) {
                    case 1:
                        // Slot 1 also needs sheet 48, loaded before createActor uses it for the
                        // ambientExtras sprite.
                        ensureSheet(48);
                        loadImageGroup(48);
                        ambientSprites = new Actor[3];
                        for (int i = 0; i < ambientSprites.length; i++) {
                            // x spreads over 240 pixels right of the camera; y starts at 142 and
                            // ignores cameraPos[1], keeping these sprites in a band below that
                            // line.
                            ambientSprites[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), 142 + randomIndex(142), i, 0, 0);
                            ambientSprites[i].stepIndex = 0;
                            ambientSprites[i].sizes[1] = randomIndex(3) + 1;
                        }
                        ambientExtras = new Actor[1];
                        // Only index 0 is written, which matches the array length of 1.
                        for (int i = 0; i < ambientExtras.length; i++) {
                            ambientExtras[0] = createActor(48, 120, 142, 0, 0, 0);
                            ambientExtras[0].stepIndex = 0;
                        }
                        return;
                    case 5:
                        // Same as slot 1 but with sheet 49 for the ambientExtras sprite.
                        ensureSheet(49);
                        loadImageGroup(49);
                        ambientSprites = new Actor[3];
                        for (int i = 0; i < ambientSprites.length; i++) {
                            ambientSprites[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), 142 + randomIndex(142), i, 0, 0);
                            ambientSprites[i].stepIndex = 0;
                            ambientSprites[i].sizes[1] = randomIndex(3) + 1;
                        }
                        ambientExtras = new Actor[1];
                        for (int i = 0; i < ambientExtras.length; i++) {
                            ambientExtras[0] = createActor(49, 120, 142, 0, 0, 0);
                            ambientExtras[0].stepIndex = 0;
                        }
                        return;
                    case 9:
                        ambientSprites = new Actor[3];
                        for (int i = 0; i < ambientSprites.length; i++) {
                            // Unlike slots 1 and 5, y here follows the camera and spans 284
                            // pixels, the same area used by the other kinds.
                            ambientSprites[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), cameraPos[1] + randomIndex(284), i, 0, 0);
                            ambientSprites[i].stepIndex = 0;
                            ambientSprites[i].sizes[1] = randomIndex(3) + 1;
                        }
                        break;
                }
                return;
            } else if (roleKind == 0) {
                // Kind 0 makes 15 sprites, each with a random variant argument and a random
                // starting cooldown. The cooldown is bounded by the length of the dimensions entry
                // picked by that sprite's animIds[0], so the sprites do not all start in step.
                ambientSprites = new Actor[15];
                for (int i = 0; i < ambientSprites.length; i++) {
                    ambientSprites[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), cameraPos[1] + randomIndex(284), randomIndex(3), 0, 0);
                    ambientSprites[i].stepIndex = randomIndex(SpriteData.roleCache[roleIds[roleSlot]].animations[ambientSprites[i].animIds[0]].length - 1);
                    ambientSprites[i].sizes[0] = randomSigned(3);
                    ambientSprites[i].sizes[1] = randomIndex(3) + 1;
                }
                return;
            } else if (roleKind == 3) {
                // Slot 3 of kind 3 is built like kind 0; other slots get 6 sprites that all use
                // variant 0, so the cooldown bound always comes from animations[0].
                if (roleSlot == 3) {
                    ambientSprites = new Actor[15];
                    for (int i = 0; i < ambientSprites.length; i++) {
                        ambientSprites[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), cameraPos[1] + randomIndex(284), randomIndex(3), 0, 0);
                        ambientSprites[i].stepIndex = randomIndex(SpriteData.roleCache[roleIds[roleSlot]].animations[ambientSprites[i].animIds[0]].length - 1);
                        ambientSprites[i].sizes[0] = randomSigned(3);
                        ambientSprites[i].sizes[1] = randomIndex(3) + 1;
                    }
                    return;
                } else {
                    ambientSprites = new Actor[6];
                    for (int i = 0; i < ambientSprites.length; i++) {
                        ambientSprites[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), cameraPos[1] + randomIndex(284), 0, 0, 0);
                        ambientSprites[i].stepIndex = randomIndex(SpriteData.roleCache[roleIds[roleSlot]].animations[0].length - 1);
                        ambientSprites[i].sizes[0] = randomSigned(3);
                        ambientSprites[i].sizes[1] = randomIndex(3) + 1;
                    }
                    return;
                }
            } else if (roleKind == 2) {
                ambientSprites = new Actor[3];
                for (int i = 0; i < ambientSprites.length; i++) {
                    ambientSprites[i] = createActor(roleIds[roleSlot], cameraPos[0] + randomIndex(240), cameraPos[1] + randomIndex(284), i, 0, 0);
                    ambientSprites[i].stepIndex = 0;
                    // Kind 2 adds 3 rather than 1 to sizes[1], so its values sit two above those
                    // of the other kinds for the same random draw.
                    ambientSprites[i].sizes[1] = randomIndex(3) + 3;
                }
                return;
            } else {
                // An unknown role kind leaves ambientSprites unchanged, even after it was emptied by a
                // role change.
                return;
            }
        }
        ambientSprites = null;
    }

    private void startSceneChange() {
        // After menuState is passed to pushByte with 0, menuState[0] is expected to be 0. With that value
        // updateCursor's switch matches no menu and moves nothing until a menu sets menuState[0].
        // The travel of a type-9 choice: the fade (2, 16, 2) ends in the scene change to
        // nextScene (screen 7), taken from the state of the touched object (menuIndex). Input
        // stays locked (inputLocked), so no queued event cuts the fade short (processTurnQueue),
        // until the arrival (role 39).
        inputLocked = true;
        menuOpen = false;
        pushInt(gameState, 7);
        pushByte(menuState, 0);
        startFade(2, 16, 2);
        nextScene = menuIndex[0];
    }

    private void resetCursor() {
        // Fresh arrays zero every column's sub-list choice and every selected index, row and
        // scroll offset at once. Here the second dimension of menuCursors is 4, so menuSteps values
        // must stay from 0 to 3 from then on.
        menuSteps = new byte[5];
        menuColumn = 0;
        menuCursors = new byte[5][4][3];
        menuResult = 0;
    }

    // Resets the player and all progress tables for a new game.
    private void initGame() {
        // Saving curRole before zeroing it lets the next buildSprites release the old role's
        // sprites. If curRole was already 0, prevIndex equals curRole and nothing is released.
        prevIndex = curRole;
        curRole = 0;
        // A new game starts in room 0 (roomId; addHighlights reads roomInfo[roomId * 5]) of
        // stage 17.
        roomId = 0;
        // Spawn x is eight tiles (the shift by 3) and y three tiles up, as loadRoom places the player
        // four tiles in; tileWidth and tileHeight give the tile size.
        player = (PlayerState) createEntity(0, (byte) 1, tileWidth << 3, tileHeight * 3, 0, mapHeight, mapWidth, mapHeight, 1);
        player.exp[0] = 0;
        // exp[1] is computed from levels[0] as createEntity left it, before levels[0] is zeroed
        // further down.
        player.exp[1] = expForLevel(player.levels[0]);
        // Index 1 is written first and copied into index 0, so both entries start equal: 350 here
        // and 100 for mp.
        player.hp[1] = 350;
        player.hp[0] = player.hp[1];
        player.defense[0] = 20;
        player.attack[0] = 10;
        player.mp[1] = 100;
        player.mp[0] = player.mp[1];
        player.levels[0] = 0;
        player.money[0] = 1000;
        player.weaponRank = 1;
        stage = 17;
        // Every route row is reset first, then row 0 is rewritten in full: 1, 0, 1, then -1 for
        // entries 3 to 10 and 0 for entry 11.
        for (int i = 0; i < slotTable.length; i++) {
            resetSlot(i);
        }
        vars[116] = 15;
        slotTable[0][0] = 1;
        slotTable[0][1] = 0;
        slotTable[0][2] = 1;
        slotTable[0][3] = -1;
        slotTable[0][4] = -1;
        slotTable[0][5] = -1;
        slotTable[0][6] = -1;
        slotTable[0][7] = -1;
        slotTable[0][8] = -1;
        slotTable[0][9] = -1;
        slotTable[0][10] = -1;
        slotTable[0][11] = 0;
        eventId[0] = 0;
        // lastDirection holds the weapon kind: changeRole reads the old kind's slot first, and
        // the new player's kind is still -1 (as createEntity left it).
        player.lastDirection = 0;
        player.stance = 0;
        changeRole(player.stance);
        // The weapon list with one entry, slot row 0; updateCursor's slot 22 column and vars[46]
        // index into this array.
        slotOrder = new byte[]{0};
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
        }
        // slotTable[0][1] was just set to 0, so this reads tileLookup[0][0].
        slots[0] = tileLookup[slotTable[0][1]][0];
        for (int i = 0; i < cellGrid.length; i++) {
            if (cellGrid[i].length > 0) {
                for (int j = 0; j < cellGrid[i].length; j++) {
                    // k starts at 1, so entry 0 of every cellGrid[i][j] keeps its fields; entries
                    // 0 and 6 of the rest are zeroed.
                    for (int k = 1; k < cellGrid[i][j].length; k++) {
                        cellGrid[i][j][k][0] = 0;
                        cellGrid[i][j][k][6] = 0;
                    }
                }
            }
        }
        for (int i = 0; i < eventId.length; i++) {
            eventId[i] = 0;
        }
        for (int i = 0; i < itemMarks.length; i++) {
            itemMarks[i] = 0;
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        flattenBytes(new int[5000], 0, byteGrid);
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = 0;
            }
        }
        actionIds = new byte[]{16, 19};
        // itemCounts is zeroed a second time here, so only the two key ids end up nonzero:
        // itemCounts[16] = 30 and itemCounts[19] = 10.
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        itemCounts[actionIds[0]] = 30;
        itemCounts[actionIds[1]] = 10;
        // The shop's buy list, shown by updateCursor for menu 12, tab 27; its entries index itemMarks.
        itemIds = new byte[]{6, 16, 19, 22, 8};
        bossIds = new byte[]{16};
        initTables();
        for (int i = 0; i < storyFlags.length; i++) {
            // Only indices 6 to 9, the best kill times of the timed bosses, get 22500; all others
            // get 0.
            if (i < 6 || i > 9) {
                storyFlags[i] = 0;
            } else {
                storyFlags[i] = 22500;
            }
        }
        // The bests of the six challenges, stages 13 to 29 (timeRecords to killRecords).
        timeRecords[1] = 22500;
        scoreRecords[1] = 0;
        comboRecords[1] = 0;
        distanceRecords[1] = 10000;
        pointRecords[1] = 10000;
        killRecords[1] = 0;
        for (int i = 0; i < eventData.length; i++) {
            // && binds tighter than ||, so two ranges get 1, rows 90 to 129 and rows 159 to 188;
            // every other row gets -1.
            if (i >= 90 && i <= 129 || i >= 159 && i <= 188) {
                eventData[i][0] = 1;
            } else {
                eventData[i][0] = -1;
            }
        }
        rewards = new int[]{0, 0, 1000};
        for (int i = 0; i < unlocks.length; i++) {
            for (int j = 0; j < unlocks[i].length; j++) {
                // Rows 0 to 2 are set to 1 in every column and row 3 only in column 1; the two
                // lines after the loop add column 1 of rows 5 and 11.
                if (i >= 0 && i <= 2 || i == 3 && j == 1) {
                    unlocks[i][j] = 1;
                } else {
                    unlocks[i][j] = 0;
                }
            }
        }
        unlocks[5][1] = 1;
        unlocks[11][1] = 1;
        for (int i = 0; i < enabled.length; i++) {
            enabled[i] = 0;
        }
        for (int i = 0; i < selected.length; i++) {
            // Only the first entry starts selected.
            if (i == 0) {
                selected[i] = 1;
            } else {
                selected[i] = 0;
            }
        }
        if (actorData.length > 0) {
            for (int i = 0; i < actorData.length; i++) {
                if (actorData[i].length > 0) {
                    // j starts at 1, so field 3 of entry 0 in each record group is left as is.
                    for (int j = 1; j < actorData[i].length; j++) {
                        actorData[i][j][3] = 0;
                    }
                }
            }
        }
        progress = 1;
    }

    // Moves the menu cursors; input is only handled on every fourth call.
    private void updateCursor() {
        // On the three calls where elapsed is not 0, nothing but the counter changes, which slows
        // held keys to one step per four calls.
        if (elapsed == 0) {
            byte[] rowItems = null;
            byte[] columnItems = null;
            byte[] optionItems = null;
            // 0: vertical list, 1: horizontal list, 2: both, 3: cycling option list
            int listMode = -1;
            // Height of the visible window for row lists; the scroll offset only changes once the
            // row inside the window reaches 0 or visibleRows - 1.
            int visibleRows = 0;
            switch (menuState[0]) {
                case 1:
                    if (menuResult == 0 && vars[73] == 1) {
                        optionItems = mainMenuActions;
                        listMode = 3;
                        break;
                    }
                    break;
                case 2:
                    rowItems = opcodes;
                    listMode = 0;
                    break;
                case 11:
                    // In menu 11, the column under menuColumn decides the lists: 21 moves only
                    // between columns, 22 shows slotOrder one row at a time, 23 shows actionIds, and
                    // 24 and 25 show enchantPageIds and collectionRows three rows at a time.
                    switch (slotKinds[menuColumn]) {
                        case 21:
                            columnItems = slotKinds;
                            listMode = 1;
                            break;
                        case 22:
                            // The path and key lists only take row input on sub-list 0 of the
                            // column; with another sub-list, listMode stays -1 and even column
                            // moves are ignored.
                            if (menuSteps[menuColumn] == 0) {
                                rowItems = slotOrder;
                                columnItems = slotKinds;
                                listMode = 2;
                                visibleRows = 1;
                                break;
                            }
                            break;
                        case 23:
                            if (menuSteps[menuColumn] == 0) {
                                rowItems = actionIds;
                                columnItems = slotKinds;
                                listMode = 2;
                                visibleRows = 3;
                                break;
                            }
                            break;
                        case 24:
                            rowItems = enchantPageIds;
                            columnItems = slotKinds;
                            listMode = 2;
                            visibleRows = 3;
                            break;
                        case 25:
                            rowItems = collectionRows;
                            columnItems = slotKinds;
                            listMode = 2;
                            visibleRows = 3;
                            break;
                    }
                    break;
                case 12:
                    switch (itemTypes[menuColumn]) {
                        case 27:
                            if (menuSteps[menuColumn] == 0 && menuResult == 0) {
                                rowItems = itemIds;
                                columnItems = itemTypes;
                                listMode = 2;
                                visibleRows = 3;
                                break;
                            }
                            break;
                        case 28:
                            if (menuSteps[menuColumn] == 0 && menuResult == 0) {
                                rowItems = slotItems;
                                columnItems = itemTypes;
                                listMode = 2;
                                visibleRows = 3;
                                break;
                            }
                            break;
                    }
                    break;
                case 28:
                    // The two tests cannot both hold, since menuSteps[menuColumn] cannot be 0 and 1
                    // at once, so the missing break changes nothing.
                    if (menuSteps[menuColumn] == 0 && menuResult == 0) {
                        rowItems = enchantSlotRows;
                        listMode = 0;
                        visibleRows = 3;
                    }
                    if (menuSteps[menuColumn] == 1) {
                        rowItems = enchantOffers;
                        listMode = 0;
                        visibleRows = 3;
                        break;
                    }
                    break;
                case 41:
                    rowItems = comboRows;
                    listMode = 0;
                    break;
            }
            if ((listMode == 0 || listMode == 2) && rowItems.length > 0) {
                int rows = visibleRows;
                byte[] list = rowItems;
                MathUtil game = this;
                if (list != null) {
                    // Flags -1 or 50 step back. If the row in the window is above 0 it moves up,
                    // otherwise the window scrolls up. At index 0 it wraps to the end: for 10
                    // items and 3 rows, index 9, scroll 7, row 2.
                    if (game.getFlag(-1) == 1 || game.getFlag(50) == 1) {
                        if (game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] > 0) {
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0]--;
                            if (game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][1] > 0) {
                                game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][1]--;
                            } else {
                                game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][2]--;
                            }
                        } else {
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] = (byte) (list.length - 1);
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][2] = (byte) (list.length < rows ? 0 : list.length - rows);
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][1] = (byte) (game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] - game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][2]);
                        }
                        game.renderer.updateScrollWidths();
                    }
                    // Flags -2 or 56 step forward, moving the row down until it reaches rows - 1
                    // and then scrolling. With 3 rows, going from index 2 (row 2, scroll 0) gives
                    // index 3, row 2, scroll 1. Past the last item all three values wrap to 0.
                    if (game.getFlag(-2) == 1 || game.getFlag(56) == 1) {
                        if (game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] < list.length - 1) {
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0]++;
                            if (game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][1] < rows - 1) {
                                game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][1]++;
                            } else {
                                game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][2]++;
                            }
                        } else {
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] = 0;
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][1] = 0;
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][2] = 0;
                        }
                        game.renderer.updateScrollWidths();
                    }
                    // In menu 12 with the route list active, a marker of 1 on the route now
                    // highlighted is raised to 2, even on ticks with no key pressed.
                    if (game.menuState[0] == 12 && game.itemTypes[game.menuColumn] == 27 && game.itemMarks[game.itemIds[game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0]]] == 1) {
                        game.itemMarks[game.itemIds[game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0]]] = 2;
                    }
                }
            }
            // Rows are handled before columns, so one tick can move both, and the row step uses
            // the column selected before the column moves.
            if ((listMode == 1 || listMode == 2) && columnItems.length > 0) {
                int rows = visibleRows;
                byte[] list = columnItems;
                MathUtil game = this;
                if (list != null) {
                    // Flags -3 or 52 move one column back, wrapping from the first to the last.
                    if (game.getFlag(-3) == 1 || game.getFlag(52) == 1) {
                        if (game.menuColumn > 0) {
                            game.menuColumn--;
                        } else {
                            game.menuColumn = (byte) (list.length - 1);
                        }
                        if (game.menuState[0] == 11 && game.slotKinds[game.menuColumn] == 22) {
                            // Landing on the path column in menu 11 jumps the selection to
                            // indexOfByte's result. The scroll is clamped so the window stays
                            // inside the list: with 5 entries and 1 row, index 4 gives scroll 4
                            // and row 0.
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] = (byte) indexOfByte(game.player.stance, game.slotOrder);
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][2] = (byte) (game.slotOrder.length < rows ? 0 : (game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] >= game.slotOrder.length - rows ? game.slotOrder.length - rows : game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0]));
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][1] = (byte) (game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] - game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][2]);
                            // vars[46] always reads sub-list 0 of the new column, whatever
                            // menuSteps holds. It then picks the weapon whose kind (column 1),
                            // through weaponImageSlots, chooses which imageSlots[0] image is copied into
                            // the slot at slotIndex[0], as changeRole and menu 11's back key
                            // do.
                            game.vars[46] = game.menuCursors[game.menuColumn][0][0];
                            game.imageSlots[0][game.slotIndex[0]] = game.imageSlots[0][game.weaponImageSlots[game.slotTable[game.slotOrder[game.vars[46]]][1]]];
                        }
                        game.renderer.updateScrollWidths();
                    }
                    // Flags -4 or 54 move one column forward, wrapping from the last to the first,
                    // then resync the path list as above.
                    if (game.getFlag(-4) == 1 || game.getFlag(54) == 1) {
                        if (game.menuColumn < list.length - 1) {
                            game.menuColumn++;
                        } else {
                            game.menuColumn = 0;
                        }
                        if (game.menuState[0] == 11 && game.slotKinds[game.menuColumn] == 22) {
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] = (byte) indexOfByte(game.player.stance, game.slotOrder);
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][2] = (byte) (game.slotOrder.length < rows ? 0 : (game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] >= game.slotOrder.length - rows ? game.slotOrder.length - rows : game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0]));
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][1] = (byte) (game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] - game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][2]);
                            game.vars[46] = game.menuCursors[game.menuColumn][0][0];
                            game.imageSlots[0][game.slotIndex[0]] = game.imageSlots[0][game.weaponImageSlots[game.slotTable[game.slotOrder[game.vars[46]]][1]]];
                        }
                        game.renderer.updateScrollWidths();
                    }
                }
            }
            if (listMode == 3 && optionItems.length > 0) {
                byte[] list = optionItems;
                MathUtil game = this;
                if (list != null) {
                    // Option lists treat both back flags and both forward flags alike, so vertical
                    // and horizontal keys cycle the same index, wrapping at either end.
                    if (game.getFlag(-1) == 1 || game.getFlag(50) == 1 || game.getFlag(-3) == 1 || game.getFlag(52) == 1) {
                        if (game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] > 0) {
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0]--;
                        } else {
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] = (byte) (list.length - 1);
                        }
                    }
                    if (game.getFlag(-2) == 1 || game.getFlag(56) == 1 || game.getFlag(-4) == 1 || game.getFlag(54) == 1) {
                        if (game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] < list.length - 1) {
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0]++;
                        } else {
                            game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0] = 0;
                        }
                    }
                    // Runs on every input tick, so entry 2 keeps the value entry 1 had on the
                    // previous tick. For list {4, 7, 9} at index 1, entry 1 is 7; a forward step
                    // makes entry 2 7 and entry 1 9, and the next idle tick sets entry 2 to 9.
                    game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][2] = game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][1];
                    game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][1] = list[game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0]];
                }
            }
        }
        // The counter cycles 0, 1, 2, 3 and back to 0, so input is read on one call in four.
        elapsed++;
        if (elapsed >= 4) {
            elapsed = 0;
        }
    }


    /*
     * Runs one stage of a menu-driven game. runStage advances or leaves a sequence of screens kept
     * in renderer.storyIndex, and setupLevel and refreshRow fill and refill a 15 by 3 grid of
     * sprites. handleKeys and handleAction read input flags through getFlag and drive a per-cursor
     * step machine stored in menuSteps and menuResult. That machine prices entries with calcShopPrice and calcResalePrice, then moves the
     * player's money[0] balance and the shared itemCounts, slotIds and slotOrder tables. Each key
     * handler clears the flags it used with resetFlags or setFlag so one press is handled once.
     * The stage and trade methods (runStage to calcCapacity) work through fields and helpers of
     * BaseCanvas plus the renderer's counters, so they must run on the canvas's own update thread
     * to keep that shared state consistent.
     */


    /**
     * Resets the renderer's combo, bonus, cursors, hold counters and offsets, then handles the
     * current storyIndex: steps 0 and 2 to 7 just move it one ahead, while 1, 8, 9 and 10 to 12
     * leave the sequence by changing state and releasing sheet 40.
     */
    public final void runStage() {
        renderer.fadeLevel = 0;
        renderer.storyLine = 0;
        renderer.fadePhase = 0;
        renderer.holdCounters[1] = renderer.holdCounters[0] = 0;
        renderer.offsets[1] = renderer.offsets[0] = 0;
        renderer.menuCursor = 0;
        switch (renderer.storyIndex) {
            case 0: {
                renderer.storyIndex = 1;
                break;
            }
            case 1: {
                // Index 1 does not advance storyIndex; it switches state and frees the sprites
                // and role images of group 40 instead.
                pushInt(gameState, 32);
                clearSpriteCache(40);
                releaseRoleImages(40);
                break;
            }
            case 2: {
                renderer.storyIndex = 3;
                break;
            }
            case 3: {
                renderer.storyIndex = 4;
                break;
            }
            case 4: {
                renderer.storyIndex = 5;
                break;
            }
            case 5: {
                renderer.storyIndex = 6;
                break;
            }
            case 6: {
                renderer.storyIndex = 7;
                break;
            }
            case 7: {
                renderer.storyIndex = 8;
                break;
            }
            case 8: {
                // The player is reset to animation 0 before the state changes so the next screen
                // starts from a known pose.
                setAnimation(player, 0, 0);
                pushInt(gameState, 7);
                pushByte(menuState, 0);
                // Focus column and row are both set to 1 and the tab to 0; handleKeys later uses
                // focusCol to pick its bounds row from maxValues.
                focusRow = 1;
                focusCol = focusRow;
                focusTab = 0;
                // State 7 is set first and then 35; pushByte between them clears the flags
                // while state 7 is current.
                pushInt(gameState, 35);
                clearSpriteCache(40);
                releaseRoleImages(40);
                startFade(1, 16, 0);
                phaseTimers[2] = 0;
                break;
            }
            case 9: {
                startFade(1, 8, 0);
                clearSpriteCache(40);
                releaseRoleImages(40);
                // Group 54 images are dropped first, then groups 0, 56, 28 and 14 are loaded as
                // "/data/role/image_<id>.mid", each stored under its own id in images.
                for (int i = 0; i < imageSlots[54].length; i++) {
                    images[imageSlots[54][i]] = null;
                }
                for (int i = 0; i < imageSlots[0].length; i++) {
                    images[imageSlots[0][i]] = loadPngImage(
                            new StringBuffer().append("/data/role/image_").append(imageSlots[0][i]).append(".mid").toString());
                }
                for (int i = 0; i < imageSlots[56].length; i++) {
                    images[imageSlots[56][i]] = loadPngImage(
                            new StringBuffer().append("/data/role/image_").append(imageSlots[56][i]).append(".mid").toString());
                }
                for (int i = 0; i < imageSlots[28].length; i++) {
                    images[imageSlots[28][i]] = loadPngImage(
                            new StringBuffer().append("/data/role/image_").append(imageSlots[28][i]).append(".mid").toString());
                }
                for (int i = 0; i < imageSlots[14].length; i++) {
                    images[imageSlots[14][i]] = loadPngImage(
                            new StringBuffer().append("/data/role/image_").append(imageSlots[14][i]).append(".mid").toString());
                }
                pushInt(gameState, 7);
                // Only index 9 ends by unlocking tile 242, after the state is back at 7.
                queueEvent(242);
                break;
            }
            // Indexes 10, 11 and 12 do the same thing: state 28, an 8-step fade and release of
            // group 40.
            case 10: {
                pushInt(gameState, 28);
                startFade(1, 8, 0);
                clearSpriteCache(40);
                releaseRoleImages(40);
                break;
            }
            case 11: {
                pushInt(gameState, 28);
                startFade(1, 8, 0);
                clearSpriteCache(40);
                releaseRoleImages(40);
                break;
            }
            case 12: {
                pushInt(gameState, 28);
                startFade(1, 8, 0);
                clearSpriteCache(40);
                releaseRoleImages(40);
                break;
            }
        }
    }

    /**
     * Loads sheets 40 and 41, fills every grid cell with a new sheet-41 sprite at a random
     * position below 240, stores nextIndex as the renderer's selection and switches to state 27.
     */
    private void setupLevel(int nextIndex) {
        ensureSheet(40);
        loadImageGroup(40);
        ensureSheet(41);
        loadImageGroup(41);
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                // The column is passed to createActor as well; later columns get larger sizes[1],
                // since col 0 adds 1, col 1 adds 4 and col 2 adds 8 to a random value, so with
                // randomIndex(n) in 0..n-1 the ranges are 1..3, 4..7 and 8..12.
                grid[row][col] = createActor(41, randomIndex(240), 0, col, 1, 0);
                if (col == 0) {
                    grid[row][col].sizes[1] = randomIndex(3) + 1;
                } else if (col == 1) {
                    grid[row][col].sizes[1] = randomIndex(4) + 4;
                } else if (col == 2) {
                    grid[row][col].sizes[1] = randomIndex(5) + 8;
                }
                // sizes[0] comes from randomSigned(3), kept separate from the randomIndex calls
                // used for position and sizes[1].
                grid[row][col].sizes[0] = randomSigned(3);
            }
        }
        pushInt(gameState, 27);
        renderer.storyIndex = nextIndex;
    }

    /**
     * Marks every sprite of the given row active, then scans the whole grid and replaces each
     * sprite whose animDone is set with a fresh active one; a row of 15 or more skips the marking
     * but still refills.
     */
    private void refreshRow(int row) {
        if (row < grid.length) {
            for (int col = 0; col < grid[row].length; col++) {
                grid[row][col].active = true;
            }
        }
        for (int row2 = 0; row2 < grid.length; row2++) {
            for (int col2 = 0; col2 < grid[row2].length; col2++) {
                if (grid[row2][col2].animDone) {
                    // Replacements use the same sheet and the same per-column sizes[1] ranges as
                    // setupLevel, so refilled cells match the first layout.
                    grid[row2][col2] = createActor(41, randomIndex(240), 0, col2, 1, 0);
                    grid[row2][col2].active = true;
                    if (col2 == 0) {
                        grid[row2][col2].sizes[1] = randomIndex(3) + 1;
                    } else if (col2 == 1) {
                        grid[row2][col2].sizes[1] = randomIndex(4) + 4;
                    } else if (col2 == 2) {
                        grid[row2][col2].sizes[1] = randomIndex(5) + 8;
                    }
                    grid[row2][col2].sizes[0] = randomSigned(3);
                }
            }
        }
    }

    /**
     * Ends a turn: advances the event counter, switches to state 38, stops music and clears
     * phaseTimers[2].
     */
    private void nextTurn() {
        timers[10]++;
        // Wraps the counter to 0 once it reaches getWeaponRange(); with a range of 4 it runs 1, 2,
        // 3, then 0 instead of 4.
        timers[10] = timers[10] >= getWeaponRange() ? 0 : timers[10];
        pushInt(gameState, 38);
        stopMusic();
        phaseTimers[2] = 0;
    }

    /**
     * Only one of the four directions is applied per call, in the order shown, once per press, and
     * each value is kept inside its bounds: vars[18] in 0..maxValues[focusCol][0] and vars[17]
     * in 0..maxValues[focusCol][1].
     */
    private void handleKeys() {
        if (getFlag(50) == 1 || getFlag(-1) == 1) {
            resetFlags();
            if (vars[18] < maxValues[focusCol][0]) {
                vars[18]++;
            }
        } else if (getFlag(56) == 1 || getFlag(-2) == 1) {
            resetFlags();
            if (vars[18] > 0) {
                vars[18]--;
            }
        } else if (getFlag(52) == 1 || getFlag(-3) == 1) {
            resetFlags();
            if (vars[17] > 0) {
                vars[17]--;
            }
        } else if (getFlag(54) == 1 || getFlag(-4) == 1) {
            resetFlags();
            if (vars[17] < maxValues[focusCol][1]) {
                vars[17]++;
            }
        }
        // Any of flags -7, 48 or -11 leaves this screen back to state 7 and clears both flag
        // stores.
        if (getFlag(-7) == 1 || getFlag(48) == 1 || getFlag(-11) == 1) {
            pushInt(gameState, 7);
            pushByte(menuState, 0);
            menuOpen = false;
            resetFlags();
        }
    }

    /**
     * Drives the trade flow for the entry under menuColumn: itemTypes 27 spends the player's
     * money[0], itemTypes 28 credits it, vars[8] holds the chosen quantity and money[1] the
     * price computed for it.
     */
    private void handleAction() {
        // Quantity is adjusted only at step 1 with menuResult 0, which handleAction reaches from step 0
        // for entries 16 to 22.
        if (itemTypes[menuColumn] == 27 && menuSteps[menuColumn] == 1 && menuResult == 0) {
            if (getFlag(-3) == 1 || getFlag(52) == 1) {
                resetFlags();
                if (vars[8] > 1) {
                    vars[8]--;
                }
            } else if (getFlag(-4) == 1 || getFlag(54) == 1) {
                resetFlags();
                // The item id comes from itemIds through the list index in menuCursors; the
                // quantity may rise only while held count plus quantity stays under 999 and the
                // quantity under 99.
                byte itemId = itemIds[menuCursors[menuColumn][0][0]];
                if (itemCounts[itemId] + vars[8] < 999 && vars[8] < 99) {
                    vars[8]++;
                }
            } else if (getFlag(-1) == 1 || getFlag(50) == 1) {
                resetFlags();
                byte itemId = itemIds[menuCursors[menuColumn][0][0]];
                if (itemCounts[itemId] + vars[8] < 999 && vars[8] < 99) {
                    // Adds up to 10 but never crosses either cap; for a held count of 995 and
                    // quantity 3, 998 plus 10 passes 999 so countRoom is 1, quantityRoom stays 10,
                    // and the quantity becomes 4; for count 0 and quantity 95 quantityRoom is 4 and
                    // the quantity becomes 99.
                    int step = 10;
                    int countRoom = 10;
                    int quantityRoom = 10;
                    if (itemCounts[itemId] + vars[8] < 999 && itemCounts[itemId] + vars[8] + 10 > 999) {
                        countRoom = 999 - (itemCounts[itemId] + vars[8]);
                    }
                    if (vars[8] < 99 && vars[8] + 10 > 99) {
                        quantityRoom = 99 - vars[8];
                    }
                    step = step > countRoom ? countRoom : step;
                    step = step > quantityRoom ? quantityRoom : step;
                    vars[8] += step;
                }
            } else if (getFlag(-2) == 1 || getFlag(56) == 1) {
                resetFlags();
                if (vars[8] > 1) {
                    // Subtracting 10 can go to zero or below, so the result is clamped back up to
                    // the minimum quantity of 1.
                    vars[8] -= 10;
                    if (vars[8] <= 0) {
                        vars[8] = 1;
                    }
                }
            }
        }
        if (itemTypes[menuColumn] == 28 && menuSteps[menuColumn] == 1 && menuResult == 0) {
            if (getFlag(-3) == 1 || getFlag(52) == 1) {
                resetFlags();
                if (vars[8] > 1) {
                    vars[8]--;
                }
            } else if (getFlag(-4) == 1 || getFlag(54) == 1) {
                resetFlags();
                // For the crediting branch the quantity is bounded by what the player holds of
                // slotItems at this index rather than by 999 and 99.
                byte itemId = slotItems[menuCursors[menuColumn][0][0]];
                if (vars[8] < itemCounts[itemId]) {
                    vars[8]++;
                }
            } else if (getFlag(-1) == 1 || getFlag(50) == 1) {
                resetFlags();
                byte itemId = slotItems[menuCursors[menuColumn][0][0]];
                // Jumps by 10 unless that would pass the held count, then snaps to it; with 25
                // held, 12 becomes 22, and 22 becomes 25.
                if (vars[8] < itemCounts[itemId] - 10) {
                    vars[8] += 10;
                } else {
                    vars[8] = (short) itemCounts[itemId];
                }
            } else if (getFlag(-2) == 1 || getFlag(56) == 1) {
                resetFlags();
                // Ten or less always lands on 1, so the quantity never drops below one.
                if (vars[8] > 10) {
                    vars[8] -= 10;
                } else {
                    vars[8] = 1;
                }
            }
        }
        // Any of the confirm flags -6, -5 or 53 advances the step machine of the current entry;
        // the step value picks which block runs.
        if (getFlag(-6) == 1 || getFlag(-5) == 1 || getFlag(53) == 1) {
            resetFlags();
            switch (itemTypes[menuColumn]) {
                case 27: {
                    switch (menuSteps[menuColumn]) {
                        case 0: {
                            if (menuResult == 0) {
                                vars[8] = 1;
                                // Entries 3 to 5 already held are refused with step 3 and menuResult 4,
                                // before any price check.
                                if (itemIds[menuCursors[menuColumn][0][0]] >= 3 && itemIds[menuCursors[menuColumn][0][0]] <= 5
                                        && itemCounts[itemIds[menuCursors[menuColumn][0][0]]] > 0) {
                                    menuSteps[menuColumn] = 3;
                                    menuResult = 4;
                                } else if (itemIds[menuCursors[menuColumn][0][0]] >= 33 && itemIds[menuCursors[menuColumn][0][0]] <= 64
                                        && itemCounts[itemIds[menuCursors[menuColumn][0][0]]] > 0) {
                                    menuSteps[menuColumn] = 3;
                                    menuResult = 12;
                                } else if (player.money[0] >= calcShopPrice(itemIds[menuCursors[menuColumn][0][0]], vars[8])) {
                                    // && binds tighter than ||, so this refuses with menuResult 2
                                    // either an entry up to 22 already at 999 or any entry from 6
                                    // up while slotOrder already holds 30 or more.
                                    if (itemIds[menuCursors[menuColumn][0][0]] <= 22 && itemCounts[itemIds[menuCursors[menuColumn][0][0]]] >= 999
                                            || itemIds[menuCursors[menuColumn][0][0]] >= 6 && slotOrder.length >= 30) {
                                        menuSteps[menuColumn] = 3;
                                        menuResult = 2;
                                    } else if (itemIds[menuCursors[menuColumn][0][0]] >= 27 && itemIds[menuCursors[menuColumn][0][0]] <= 29) {
                                        // Entries 27 to 29 are refused when a player property is
                                        // at its limit: 27 when specialType is -1 (phase 10) or
                                        // specialLevel is 5 or more (phase 6), 28 when
                                        // lastDirection is 0 or 9 (phase 9) or roleSpecialLevel is 5
                                        // or more (phase 7).
                                        if (itemIds[menuCursors[menuColumn][0][0]] == 27) {
                                            if (player.specialType != -1) {
                                                if (player.specialLevel >= 5) {
                                                    menuSteps[menuColumn] = 3;
                                                    menuResult = 6;
                                                } else {
                                                    player.money[1] = calcShopPrice(itemIds[menuCursors[menuColumn][0][0]],
                                                            vars[8]);
                                                    menuSteps[menuColumn] = 2;
                                                    menuResult = 0;
                                                }
                                            } else {
                                                menuSteps[menuColumn] = 3;
                                                menuResult = 10;
                                            }
                                        } else if (itemIds[menuCursors[menuColumn][0][0]] == 28) {
                                            if (player.lastDirection != 0 && player.lastDirection != 9) {
                                                if (player.roleSpecialLevel >= 5) {
                                                    menuSteps[menuColumn] = 3;
                                                    menuResult = 7;
                                                } else {
                                                    player.money[1] = calcShopPrice(itemIds[menuCursors[menuColumn][0][0]],
                                                            vars[8]);
                                                    menuSteps[menuColumn] = 2;
                                                    menuResult = 0;
                                                }
                                            } else {
                                                menuSteps[menuColumn] = 3;
                                                menuResult = 9;
                                            }
                                        } else if (itemIds[menuCursors[menuColumn][0][0]] == 29) {
                                            // Entry 29 is refused with menuResult 8 once wallDirection
                                            // reaches 6; otherwise its price is stored and the
                                            // flow goes to step 2.
                                            if (player.wallDirection >= 6) {
                                                menuSteps[menuColumn] = 3;
                                                menuResult = 8;
                                            } else {
                                                player.money[1] = calcShopPrice(itemIds[menuCursors[menuColumn][0][0]], vars[8]);
                                                menuSteps[menuColumn] = 2;
                                                menuResult = 0;
                                            }
                                        }
                                    } else if (itemIds[menuCursors[menuColumn][0][0]] >= 30 && itemIds[menuCursors[menuColumn][0][0]] <= 32) {
                                        if (itemCounts[itemIds[menuCursors[menuColumn][0][0]]] > 0) {
                                            menuSteps[menuColumn] = 3;
                                            menuResult = 4;
                                        } else if (itemIds[menuCursors[menuColumn][0][0]] == 30) {
                                            for (int w = 0; w < 9; w++) {
                                                enchantPageIds = removeOrInsertSortedByte(enchantPageIds, w + 40, 1, 2);
                                            }
                                            eventFlags[0] = 1;
                                            menuSteps[menuColumn] = 3;
                                            menuResult = 11;
                                        } else if (itemIds[menuCursors[menuColumn][0][0]] == 31) {
                                            for (int w = 9; w < 18; w++) {
                                                enchantPageIds = removeOrInsertSortedByte(enchantPageIds, w + 40, 1, 2);
                                            }
                                            eventFlags[1] = 1;
                                            menuSteps[menuColumn] = 3;
                                            menuResult = 11;
                                        } else if (itemIds[menuCursors[menuColumn][0][0]] == 32) {
                                            for (int w = 18; w < 27; w++) {
                                                enchantPageIds = removeOrInsertSortedByte(enchantPageIds, w + 40, 1, 2);
                                            }
                                            eventFlags[2] = 1;
                                            menuSteps[menuColumn] = 3;
                                            menuResult = 11;
                                        }
                                    } else if (itemIds[menuCursors[menuColumn][0][0]] >= 16 && itemIds[menuCursors[menuColumn][0][0]] <= 22) {
                                        menuSteps[menuColumn] = 1;
                                        menuResult = 0;
                                    } else {
                                        player.money[1] = calcShopPrice(itemIds[menuCursors[menuColumn][0][0]], vars[8]);
                                        menuSteps[menuColumn] = 2;
                                        menuResult = 0;
                                    }
                                } else {
                                    menuSteps[menuColumn] = 3;
                                    menuResult = 1;
                                }
                            } else if (menuResult == 1 || menuResult == 2) {
                                vars[8] = 1;
                                menuSteps[menuColumn] = 2;
                                menuResult = 0;
                            }
                            break;
                        }
                        case 1: {
                            if (menuResult == 0) {
                                // Step 1 stores the price for the chosen quantity; the next
                                // confirm applies it at step 2.
                                player.money[1] = calcShopPrice(itemIds[menuCursors[menuColumn][0][0]], vars[8]);
                                menuSteps[menuColumn] = 2;
                                menuResult = 0;
                            }
                            break;
                        }
                        // The affordability check is repeated with the current quantity, then the
                        // price stored in money[1] is taken from money[0].
                        case 2: {
                            if (player.money[0] >= calcShopPrice(itemIds[menuCursors[menuColumn][0][0]], vars[8])) {
                                player.money[0] -= player.money[1];
                                // Entry 23 raises timers[11], which calcShopPrice adds at 1000
                                // each, so every use makes the next price of entry 23 1000 higher.
                                if (itemIds[menuCursors[menuColumn][0][0]] == 23) {
                                    timers[11 + (itemIds[menuCursors[menuColumn][0][0]] - 23)]++;
                                    menuSteps[menuColumn] = 3;
                                    menuResult = 3;
                                    if (itemIds[menuCursors[menuColumn][0][0]] == 23) {
                                        queueEvent(157);
                                    }
                                } else if (itemIds[menuCursors[menuColumn][0][0]] >= 24 && itemIds[menuCursors[menuColumn][0][0]] <= 29) {
                                    menuSteps[menuColumn] = 3;
                                    menuResult = 5;
                                } else {
                                    menuSteps[menuColumn] = 3;
                                    menuResult = 0;
                                }
                                // The effect is applied for every entry that passed the check,
                                // whatever phase was chosen above.
                                applyItemEffect(itemIds[menuCursors[menuColumn][0][0]], vars[8], 0);
                                // Entries 6 to 15 also update slots at vars[12] from
                                // tileLookup, keyed by the category stored in
                                // slotTable[vars[12]][1].
                                if (itemIds[menuCursors[menuColumn][0][0]] >= 6 && itemIds[menuCursors[menuColumn][0][0]] <= 15) {
                                    slots[vars[12]] = tileLookup[slotTable[vars[12]][1]][0];
                                }
                            } else {
                                menuSteps[menuColumn] = 3;
                                menuResult = 1;
                            }
                            break;
                        }
                        // Step 3 is where a result is shown and cleared; a menuResult 1 first
                        // calls saveState2.
                        case 3: {
                            if (menuResult == 1) {
                                saveState2();
                            }
                            if (itemIds[menuCursors[menuColumn][0][0]] >= 33 && itemIds[menuCursors[menuColumn][0][0]] <= 64) {
                                menuSteps[menuColumn] = 4;
                            } else {
                                menuResult = 0;
                                menuSteps[menuColumn] = 0;
                            }
                            // Entries 30 to 32 are marked held with a count of 1 here, which is
                            // what the check at step 0 uses to refuse a second choice.
                            if (itemIds[menuCursors[menuColumn][0][0]] >= 30 && itemIds[menuCursors[menuColumn][0][0]] <= 32) {
                                itemCounts[itemIds[menuCursors[menuColumn][0][0]]] = 1;
                                if (menuCursors[0][0][0] >= itemIds.length) {
                                    menuCursors[0][0][0] = menuCursors[0][0][1] = menuCursors[0][0][2] = 0;
                                }
                            }
                            break;
                        }
                        case 4: {
                            menuResult = 0;
                            menuSteps[menuColumn] = 0;
                            // Entries 33 to 64 are marked held only at step 4, after their step 3
                            // has passed.
                            if (itemIds[menuCursors[menuColumn][0][0]] >= 33 && itemIds[menuCursors[menuColumn][0][0]] <= 64) {
                                itemCounts[itemIds[menuCursors[menuColumn][0][0]]] = 1;
                                if (menuCursors[0][0][0] >= itemIds.length) {
                                    menuCursors[0][0][0] = menuCursors[0][0][1] = menuCursors[0][0][2] = 0;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // The crediting branch: indexes below slotIds.length use counted entries, indexes
                // beyond it use slotTable entries listed in slotOrder.
                case 28: {
                    switch (menuSteps[menuColumn]) {
                        case 0: {
                            vars[8] = 1;
                            if (menuCursors[menuColumn][0][0] < slotIds.length) {
                                // A counted entry held once is priced at once for quantity 1; any
                                // other count goes to step 1 so the quantity can be chosen.
                                if (itemCounts[slotIds[menuCursors[menuColumn][0][0]]] == 1) {
                                    player.money[1] = calcResalePrice(0, slotItems[menuCursors[menuColumn][0][0]], vars[8]);
                                    menuSteps[menuColumn] = 2;
                                    menuResult = 0;
                                } else {
                                    menuSteps[menuColumn] = 1;
                                    menuResult = 0;
                                }
                            } else if (player.stance != slotItems[menuCursors[menuColumn][0][0]]) {
                                player.money[1] = calcResalePrice(1, slotItems[menuCursors[menuColumn][0][0]], vars[8]);
                                menuSteps[menuColumn] = 2;
                                menuResult = 0;
                            } else {
                                menuSteps[menuColumn] = 3;
                                menuResult = 1;
                            }
                            break;
                        }
                        case 1: {
                            if (menuResult == 0) {
                                player.money[1] = calcResalePrice(0, slotItems[menuCursors[menuColumn][0][0]], vars[8]);
                                menuSteps[menuColumn] = 2;
                            }
                            break;
                        }
                        case 2: {
                            // The stored price is added to the balance, then the holdings are
                            // reduced.
                            player.money[0] += player.money[1];
                            if (menuCursors[menuColumn][0][0] < slotIds.length) {
                                // Counted entries lose the chosen quantity and leave the sorted
                                // slotIds list when they reach zero.
                                itemCounts[slotItems[menuCursors[menuColumn][0][0]]] -= vars[8];
                                if (itemCounts[slotItems[menuCursors[menuColumn][0][0]]] == 0) {
                                    slotIds = removeOrInsertSortedInt(slotIds, slotItems[menuCursors[menuColumn][0][0]], 0, 0);
                                }
                            } else {
                                // For slotTable entries the entry is removed from slotOrder, then
                                // the counts at 6..15 are rebuilt from scratch by adding one for
                                // each remaining entry's category in slotTable[..][1].
                                slotOrder = updateSlotList(slotOrder, slotTable, 0, slotItems[menuCursors[menuColumn][0][0]]);
                                for (int i = 6; i <= 15; i++) {
                                    itemCounts[i] = 0;
                                }
                                for (int m = 0; m < slotOrder.length; m++) {
                                    itemCounts[6 + slotTable[slotOrder[m]][1]]++;
                                }
                            }
                            refreshItemLists();
                            // After removal the list can be shorter than the saved index, so the
                            // index and its two partners return to 0.
                            if (menuCursors[menuColumn][0][0] >= slotItems.length) {
                                menuCursors[menuColumn][0][0] = menuCursors[menuColumn][0][1] = menuCursors[menuColumn][0][2] = 0;
                            }
                            menuSteps[menuColumn] = 3;
                            menuResult = 0;
                            break;
                        }
                        case 3: {
                            menuResult = 0;
                            menuSteps[menuColumn] = 0;
                            break;
                        }
                    }
                    break;
                }
            }
        } else if (getFlag(-7) == 1 || getFlag(-11) == 1) {
            setFlag(-7, 0);
            setFlag(-11, 0);
            switch (menuSteps[menuColumn]) {
                case 0: {
                    if (menuResult == 0) {
                        // Every itemMarks entry set to 2 goes back to 0 before leaving, and music
                        // restarts from musicState[0][0] looping with -1.
                        for (int i = 0; i < itemMarks.length; i++) {
                            if (itemMarks[i] == 2) {
                                itemMarks[i] = 0;
                            }
                        }
                        pushInt(gameState, 7);
                        pushByte(menuState, 0);
                        playMusic(musicState[0][0], -1);
                        menuOpen = false;
                    } else {
                        menuResult = 0;
                        menuSteps[menuColumn] = 0;
                    }
                    break;
                }
                case 1: {
                    menuResult = 0;
                    menuSteps[menuColumn] = 0;
                    break;
                }
                case 2: {
                    menuResult = 0;
                    menuSteps[menuColumn] = 0;
                    break;
                }
            }
        }
        // Flag 48 calls saveState2 only at step 0 of a spending entry with menuResult 0.
        if (getFlag(48) == 1) {
            setFlag(48, 0);
            switch (menuSteps[menuColumn]) {
                case 0:
                    if (menuResult == 0 && itemTypes[menuColumn] == 27 && menuResult == 0) {
                        saveState2();
                    }
                    break;
            }
        }
    }

    /**
     * Computes the price of item for a quantity: a flat base for 23, base times quantity times
     * a player level times a weapon-kind multiplier for 27 to 29, and base times quantity for the rest.
     */
    public final int calcShopPrice(byte item, int quantity) {
        int multiplier = 0;
        // The multiplier is chosen by the code that codeColor returns for player.lastDirection:
        // 1, 25, 50, 5 or 10; any other code leaves it 0, which makes the price of 27 to 29 zero.
        switch (GameMenuCanvas.codeColor(player.lastDirection)) {
            case 16777215: {
                multiplier = 1;
                break;
            }
            case 11689977: {
                multiplier = 25;
                break;
            }
            case 16737792: {
                multiplier = 50;
                break;
            }
            case 6674541: {
                multiplier = 5;
                break;
            }
            case 4044011: {
                multiplier = 10;
                break;
            }
        }
        // A level of 0 or less counts as 1; for item 27, quantity 2, specialLevel 0 and multiplier 25
        // the price is baseValues[27] times 50.
        int price = item == 23 ? baseValues[item] + timers[11] * 1000
                : (item == 27 ? baseValues[item] * quantity
                        * (player.specialLevel <= 0 ? 1 : player.specialLevel) * multiplier
                        : (item == 28 ? baseValues[item] * quantity
                                * (player.roleSpecialLevel <= 0 ? 1
                                        : player.roleSpecialLevel) * multiplier
                                : (item == 29 ? baseValues[item] * quantity
                                        * (player.specialLevel <= 0 ? 1
                                                : player.specialLevel) * multiplier
                                        : baseValues[item] * quantity)));
        // Holding entry 4 halves every price with integer division, so an odd price of 51 becomes
        // 25.
        price = itemCounts[4] == 1 ? price / 2 : price;
        return price;
    }

    /**
     * Mode 0 gives a tenth of the base value times quantity, divided first, so a base of 95 and
     * quantity 3 gives 27; mode 1 prices a slotTable entry by its category and level; any other mode
     * gives 0.
     */
    public final int calcResalePrice(int mode, byte entry, int quantity) {
        int value = 0;
        if (mode == 0) {
            value = baseValues[entry] / 10 * quantity;
        } else if (mode == 1) {
            // Base value of category 6 + slotTable[entry][1], times slotTable[entry][2], divided by
            // 15 after the multiplication.
            value = baseValues[6 + slotTable[entry][1]] * slotTable[entry][2] / 15;
        }
        return value;
    }

    /**
     * Capacity is a code multiplier from codeColor(kind) (5, 4, 5, 3 or 3, otherwise 0) times level
     * times 30; for a multiplier of 4, level 2 gives 240.
     */
    public final int calcCapacity(int kind, int level) {
        int multiplier = 0;
        switch (GameMenuCanvas.codeColor(kind)) {
            case 16777215: {
                multiplier = 5;
                break;
            }
            case 11689977: {
                multiplier = 4;
                break;
            }
            case 16737792: {
                multiplier = 5;
                break;
            }
            case 6674541: {
                multiplier = 3;
                break;
            }
            case 4044011: {
                multiplier = 3;
                break;
            }
        }
        // A level of 3 is counted as 4, so that same multiplier gives 480 instead of 360.
        level = level == 3 ? 4 : level;
        int capacity = multiplier * level * 30;
        return capacity;
    }

    /**
     * Puts slotTable slot i back to its empty layout: fields 0 and 1 at 0, field 2 at 1, fields 3
     * to 12 at -1, and its slotCounts entry at 0.
     */
    private void resetSlot(int i) {
        slotTable[i][0] = slotTable[i][1] = 0;
        slotTable[i][2] = 1;
        slotTable[i][3] = slotTable[i][4] = slotTable[i][5] = slotTable[i][6] = slotTable[i][7] = slotTable[i][8] = slotTable[i][9] = slotTable[i][10] = slotTable[i][11] = slotTable[i][12] = -1;
        slotCounts[i] = 0;
    }


    /*
     * Applies item effects to the game state of the player, enemies and sprite groups.
     * Inventory flags are rank-sorted int lists, and a party slot table is reached through a
     * rank-ordered byte list of row indices. applyItemEffect grants items: it updates those lists, the
     * item counts and the progress total, and draws popups. useItem spends an item and clamps HP and
     * MP. renderLayers and renderUnits pass every visible part to executeOp in a fixed order, skipping
     * groups whose images are not loaded yet.
     */


   // Mode 0 frees the slot of the given kind; mode 1 takes a free slot for that kind and fills its attributes.
   private byte[] updateSlotList(byte[] order, byte[][] table, int mode, int kind) {
      byte[] result = null;
      int i;
      int removeAt;
      int end;
      // Removal: the free row found by indexOfByte is dropped, and the entries after it shift down
      // one place.
      if (mode == 0) {
         result = new byte[order.length - 1];
         removeAt = this.indexOfByte((byte)kind, order);
         end = order.length - 1;

         // end stops the copy at the first entry whose row is unused; if every row is used it
         // stays at order.length - 1, the last index of the shorter result.
         for(i = 0; i < order.length; ++i) {
            if (table[order[i]][0] == 0) {
               end = i;
               break;
            }
         }

         for(i = 0; i < removeAt; ++i) {
            result[i] = order[i];
         }

         for(i = removeAt; i < end; ++i) {
            result[i] = order[i + 1];
         }

         // Clears the row after it is unlinked, so a later add sees it as free.
         this.resetSlot(kind);
         return result;
      } else if (mode == 1) {
         // A full list is returned unchanged, and vars[78] = -1 tells the caller that
         // nothing was added.
         if (order.length >= slotLimit) {
            this.vars[78] = -1;
            return order;
         } else {
            // The first row with column 0 equal to 0 is free, and its index becomes the new
            // entry's row.
            for(i = 0; i < table.length; ++i) {
               if (table[i][0] == 0) {
                  this.vars[12] = (short)i;
                  break;
               }
            }

            // insertAt defaults to order.length, which appends the entry when no rank test
            // matches.
            result = new byte[order.length + 1];
            int insertAt = order.length;
            int last = order.length;

            for(i = 0; i < order.length; ++i) {
               // A kind that ranks below an entry's kind goes to the front.
               if (this.lookupRank(kind, 3) < this.lookupRank(table[order[i]][1], 3)) {
                  insertAt = 0;
                  break;
               }

               // Between a used row and the next one: if the kind ranks at or above this row and
               // below the next, it is inserted after this row. Example: neighbour ranks 2 and 5
               // with a new rank of 3 give insertAt = i + 1.
               if (table[order[i]][0] == 1 && i != order.length - 1 && this.lookupRank(kind, 3) >= this.lookupRank(table[order[i]][1], 3) && this.lookupRank(kind, 3) < this.lookupRank(table[order[i + 1]][1], 3)) {
                  insertAt = i + 1;
                  break;
               }
            }

            for(i = 0; i < insertAt; ++i) {
               result[i] = order[i];
            }

            // Entries from insertAt onward shift up one place, making room for the new row index.
            for(i = last; i > insertAt; --i) {
               result[i] = order[i - 1];
            }

            result[insertAt] = (byte)this.vars[12];
            this.resetSlot(this.vars[12]);
            // Column 0 marks the row as used, and column 1 records its kind; later rank tests and
            // item counts read that kind.
            table[this.vars[12]][0] = 1;
            table[this.vars[12]][1] = (byte)kind;
            // Groups kinds into categories for pickTableB: 1–2 give 1, 3–5 give 2, 6–8 give 3, 9
            // gives 4, and any other kind gives 0.
            int category = 0;
            switch(table[this.vars[12]][1]) {
            case 1:
            case 2:
               category = 1;
               break;
            case 3:
            case 4:
            case 5:
               category = 2;
               break;
            case 6:
            case 7:
            case 8:
               category = 3;
               break;
            case 9:
               category = 4;
            }

            // Column 9 (weapon) is drawn from the kind's own weight row, and column 11 (accessory)
            // from the category's row.
            table[this.vars[12]][9] = (byte)this.pickWeighted(pickTableA[table[this.vars[12]][1]]);
            table[this.vars[12]][11] = (byte)this.pickWeighted(pickTableB[category]);
            // Kinds 0, 1 and 9 get no random armor (column 10); kinds 0 and 9 get no random shield
            // (column 12); both draws are shifted to start at 1.
            if (table[this.vars[12]][1] != 0 && table[this.vars[12]][1] != 1 && table[this.vars[12]][1] != 9) {
               table[this.vars[12]][10] = (byte)(this.pickWeighted(this.pickWeights) + 1);
            }

            if (table[this.vars[12]][1] != 0 && table[this.vars[12]][1] != 9) {
               table[this.vars[12]][12] = (byte)(this.pickWeighted(this.pickWeights) + 1);
            }

            // bonusMode overrides one random draw: kind 1 gets shield 3, and kind 2 gets armor 2.
            if (table[this.vars[12]][1] == 1 && this.bonusMode == 1) {
               table[this.vars[12]][12] = 3;
            } else if (table[this.vars[12]][1] == 2 && this.bonusMode == 2) {
               table[this.vars[12]][10] = 2;
            }

            // On success vars[78] holds the new row index, and vars[12] still holds it
            // for the caller.
            this.vars[78] = this.vars[12];
            return result;
         }
      } else {
         return result;
      }
   }

   // Mode 0 removes the value; otherwise it is inserted once, keeping the list ordered by rank.
   private byte[] removeOrInsertSortedByte(byte[] values, int value, int mode, int rankKind) {
      // position starts at values.length, so a value not placed by the loop is appended at the
      // end.
      int position = values.length;
      int last = values.length;
      byte[] result;
      int i;
      if (mode == 0) {
         // The shorter array is allocated before searching, so values must not be empty in remove
         // mode.
         result = new byte[values.length - 1];

         for(i = 0; i < values.length; ++i) {
            if (values[i] == value) {
               position = i;
               break;
            }
         }

         // Removing a value that is absent returns the input array unchanged.
         if (position == values.length) {
            return values;
         } else {
            for(i = 0; i < position; ++i) {
               result[i] = values[i];
            }

            for(i = position; i < result.length; ++i) {
               result[i] = values[i + 1];
            }

            return result;
         }
      } else {
         result = new byte[values.length + 1];

         // The scan walks the list in rank order. A value already present returns the input as is,
         // and for an empty list the value becomes the only element.
         for(i = 0; i < values.length; ++i) {
            if (value == values[i]) {
               return values;
            }

            if (this.lookupRank(value, rankKind) < this.lookupRank(values[i], rankKind)) {
               position = i;
               break;
            }

            // At the last element, a higher rank appends. The check comes before the next test, so
            // values[i + 1] is never read past the end.
            if (i == values.length - 1 && this.lookupRank(value, rankKind) > this.lookupRank(values[i], rankKind)) {
               position = i + 1;
               break;
            }

            // Example: elements with ranks 10 and 30 and a new value of rank 20 give position 1. A
            // value of equal rank but different identity matches no test and keeps scanning.
            if (this.lookupRank(value, rankKind) > this.lookupRank(values[i], rankKind) && this.lookupRank(value, rankKind) < this.lookupRank(values[i + 1], rankKind)) {
               position = i + 1;
               break;
            }
         }

         for(i = 0; i < position; ++i) {
            result[i] = values[i];
         }

         // Walks down from the old length so that no element is overwritten before it is copied.
         for(i = last; i > position; --i) {
            result[i] = values[i - 1];
         }

         result[position] = (byte)value;
         return result;
      }
   }

   // Mode 0 removes the value; otherwise it is inserted once, keeping the list ordered by rank.
   private int[] removeOrInsertSortedInt(int[] values, int value, int mode, int rankKind) {
      // Same algorithm as the byte variant over int arrays; the unlock and active flag lists use
      // it.
      int position = values.length;
      int last = values.length;
      int[] result;
      int i;
      if (mode == 0) {
         // An empty list (an item 24..29 used up, never held in slotIds) gets nothing to remove.
         result = new int[Math.max(values.length - 1, 0)];

         for(i = 0; i < values.length; ++i) {
            if (values[i] == value) {
               position = i;
               break;
            }
         }

         if (position == values.length) {
            return values;
         } else {
            for(i = 0; i < position; ++i) {
               result[i] = values[i];
            }

            for(i = position; i < result.length; ++i) {
               result[i] = values[i + 1];
            }

            return result;
         }
      } else {
         result = new int[values.length + 1];

         for(i = 0; i < values.length; ++i) {
            if (value == values[i]) {
               return values;
            }

            if (this.lookupRank(value, rankKind) < this.lookupRank(values[i], rankKind)) {
               position = i;
               break;
            }

            if (i == values.length - 1 && this.lookupRank(value, rankKind) > this.lookupRank(values[i], rankKind)) {
               position = i + 1;
               break;
            }

            if (this.lookupRank(value, rankKind) > this.lookupRank(values[i], rankKind) && this.lookupRank(value, rankKind) < this.lookupRank(values[i + 1], rankKind)) {
               position = i + 1;
               break;
            }
         }

         for(i = 0; i < position; ++i) {
            result[i] = values[i];
         }

         for(i = last; i > position; --i) {
            result[i] = values[i - 1];
         }

         result[position] = value;
         return result;
      }
   }

   /**
    * Grants an item. Mode 0 applies the full effect by item range; mode 1 only records items 24–29
    * as owned. Mode is also passed on as the rank table used for the flag lists.
    */
   private void applyItemEffect(int item, int amount, int mode) {
      switch(mode) {
      case 0:
         if (item >= 3 && item <= 5) {
            // Items 3–5 and 33–64 are recorded as unlocked, and their counts rise with no cap.
            this.unlockFlags = this.removeOrInsertSortedInt(this.unlockFlags, item, 1, mode);
            this.itemCounts[item] += amount;
         }

         if (item >= 33 && item <= 64) {
            this.unlockFlags = this.removeOrInsertSortedInt(this.unlockFlags, item, 1, mode);
            this.itemCounts[item] += amount;
         }

         // Consumables 16–22 become both unlocked and active (held: slotIds, the shop's sell
         // list), with their count capped at 999.
         if (item >= 16 && item <= 22 || item == 21) {
            this.unlockFlags = this.removeOrInsertSortedInt(this.unlockFlags, item, 1, mode);
            this.slotIds = this.removeOrInsertSortedInt(this.slotIds, item, 1, mode);
            this.refreshItemLists();
            this.itemCounts[item] += amount;
            if (this.itemCounts[item] > 999) {
               this.itemCounts[item] = 999;
            }
         }

         // Items 6–15 add a party slot of kind item - 6.
         if (item >= 6 && item <= 15) {
            this.slotOrder = this.updateSlotList(this.slotOrder, this.slotTable, 1, item - 6);

            int i;
            // Counts 6–15 are rebuilt from the slot kinds rather than incremented, so they always
            // match the table.
            for(i = 6; i <= 15; ++i) {
               this.itemCounts[i] = 0;
            }

            for(i = 0; i < this.slotOrder.length; ++i) {
               ++this.itemCounts[6 + this.slotTable[this.slotOrder[i]][1]];
            }

            // vars[12] holds the row just filled by updateSlotList, and its kind is marked
            // as mastered only once.
            if (this.mastered[this.slotTable[this.vars[12]][1]] == 0) {
               this.mastered[this.slotTable[this.vars[12]][1]] = 1;
               this.scoreNoticePending = true;
               int share = 1000 / this.mastered.length;
               this.progress += share;
            }

            this.refreshItemLists();
         }

         if (item == 23) {
            // Experience is granted in chunks of at most 9999.
            for(int remaining = this.expForLevel(this.player.levels[0]); remaining > 0; remaining -= 9999) {
               // Example: 25000 needed gives calls of 9999, 9999 and 5002.
               if (remaining <= 9999) {
                  this.addExperience(this.player, remaining);
               } else {
                  this.addExperience(this.player, 9999);
               }
            }
         } else if (item >= 0 && item <= 2) {
            int[] multipliers = new int[]{1, 10, 100};
            // Items 0–2 give a base of 1, 10 or 100, scaled by bonusPercents[9] percent. Example:
            // item 2 with a bonus of 50 gives 100 * 150 / 100 = 150, capped at 9999.
            this.player.money[1] = multipliers[item] * (100 + this.bonusPercents[9]) / 100;
            if (this.player.money[1] > 9999) {
               this.player.money[1] = 9999;
            }

            this.player.money[0] += this.player.money[1];
            this.loadActorBox(this.player, this.actorBox);
            // Draws the gained amount centred above the player bar area.
            this.drawNumber(this.player, 0, this.player.money[1], this.actorBox[0] + (this.actorBox[2] >> 1), this.actorBox[1] + 10);
         }

         if (item >= 16 && item <= 23) {
            this.loadActorBox(this.player, this.actorBox);
            // The icon popup is shown only for single grants.
            if (amount == 1) {
               this.drawSymbol(this.player, item, this.actorBox[0] + (this.actorBox[2] >> 1), this.actorBox[1] + 10);
            }
         }

         if (item == 24) {
            // Items 24–26 set the weapon in column 9 to 0, 1 or 2, reset the armor in column 10 to
            // 1, and mirror both into the player.
            this.slotTable[this.player.stance][9] = 0;
            this.player.specialType = 0;
            this.slotTable[this.player.stance][10] = 1;
            this.player.specialLevel = 1;
         }

         if (item == 25) {
            this.slotTable[this.player.stance][9] = 1;
            this.player.specialType = 1;
            this.slotTable[this.player.stance][10] = 1;
            this.player.specialLevel = 1;
         }

         if (item == 26) {
            this.slotTable[this.player.stance][9] = 2;
            this.player.specialType = 2;
            this.slotTable[this.player.stance][10] = 1;
            this.player.specialLevel = 1;
         }

         // Armor and shield rise one level at a time up to 5; the accessory rises up to 6. At the
         // cap nothing changes.
         if (item == 27 && this.slotTable[this.player.stance][10] <= 4) {
            ++this.slotTable[this.player.stance][10];
            this.player.specialLevel = this.slotTable[this.player.stance][10];
         }

         if (item == 28 && this.slotTable[this.player.stance][12] <= 4) {
            ++this.slotTable[this.player.stance][12];
            this.player.roleSpecialLevel = this.slotTable[this.player.stance][12];
         }

         if (item == 29 && this.slotTable[this.player.stance][11] <= 5) {
            ++this.slotTable[this.player.stance][11];
            this.player.wallDirection = this.slotTable[this.player.stance][11];
         }
         break;
      case 1:
         // Items granted in mode 1 are only recorded, with the count capped at 999; their
         // equipment effect waits for useItem.
         if (item >= 24 && item <= 29) {
            this.unlockFlags = this.removeOrInsertSortedInt(this.unlockFlags, item, 1, mode);
            this.itemCounts[item] += amount;
            if (this.itemCounts[item] > 999) {
               this.itemCounts[item] = 999;
            }
         }
      }

   }

   /**
    * Rank tables: 0 uses the value itself, 1 ranks an event by its priority eventData[value][3]
    * (queueEvent queues events this way), and 2 and 3 use their own tables. Any other table
    * number returns -1.
    */
   private int lookupRank(int value, int table) {
      int rank = -1;
      switch(table) {
      case 0:
         rank = this.rankIn(value, this.rankTableA);
         break;
      case 1:
         rank = this.rankIn(this.eventData[value][3], this.rankTableB);
         break;
      case 2:
         rank = this.rankIn(value, this.rankTableC);
         break;
      case 3:
         rank = this.rankIn(value, this.rankTableD);
      }

      return rank;
   }

   /**
    * Each mastered kind counts 1, so the score is 10 per kind mastered.
    */
   public final int getTotalScore() {
      int total = 0;

      for(int i = 0; i < this.mastered.length; ++i) {
         total += this.mastered[i];
      }

      return total * 10;
   }

   public final int getTotalCount() {
      int total = 0;

      for(int i = 0; i < this.levelSlots.length; ++i) {
         total += this.levelSlots[i][0];
      }

      return total;
   }

   /**
    * Multiplies before dividing to keep two digits of precision; an empty rankScores would divide
    * by zero.
    */
   public final int getAveragePercent() {
      int total = 0;

      for(int i = 0; i < this.rankScores.length; ++i) {
         total += this.rankScores[i][0];
      }

      return total * 100 / this.rankScores.length;
   }

   public final int getTotalValue() {
      int total = 0;

      for(int i = 0; i < this.valueList.length; ++i) {
         total += this.valueList[i];
      }

      return total;
   }

   /**
    * Same scaling as getAveragePercent, over column 0 of levelRows.
    */
   public final int getAverageLevel() {
      int total = 0;

      for(int i = 0; i < this.levelRows.length; ++i) {
         total += this.levelRows[i][0];
      }

      return total * 100 / this.levelRows.length;
   }

   /**
    * Does nothing when none of the item are held. Each case changes the player and usually uses up
    * one item; item 21 and unknown ids change nothing.
    */
   private void useItem(int item) {
      if (this.itemCounts[item] > 0) {
         switch(item) {
         case 16:
            this.player.hp[0] += 100;
            --this.itemCounts[item];
            break;
         case 17:
            this.player.hp[0] += 300;
            --this.itemCounts[item];
            break;
         case 18:
            this.player.hp[0] += 600;
            --this.itemCounts[item];
            break;
         case 19:
            this.player.mp[0] += 200;
            --this.itemCounts[item];
            break;
         case 20:
            this.player.mp[0] = this.player.mp[1];
            // Case 20 falls through into the break of case 21, so it ends with this one decrement.
            this.vars[6] = 375;
            --this.itemCounts[item];
         case 21:
         default:
            break;
         case 22:
            --this.itemCounts[item];
            break;
         case 24:
            this.slotTable[this.player.stance][9] = 0;
            this.player.specialType = 0;
            this.slotTable[this.player.stance][10] = 1;
            this.player.specialLevel = 1;
            --this.itemCounts[item];
            break;
         case 25:
            this.slotTable[this.player.stance][9] = 1;
            this.player.specialType = 1;
            this.slotTable[this.player.stance][10] = 1;
            this.player.specialLevel = 1;
            --this.itemCounts[item];
            break;
         case 26:
            this.slotTable[this.player.stance][9] = 2;
            this.player.specialType = 2;
            this.slotTable[this.player.stance][10] = 1;
            this.player.specialLevel = 1;
            --this.itemCounts[item];
            break;
         case 27:
            // At the cap the upgrade is skipped, but the item is still spent.
            if (this.slotTable[this.player.stance][10] <= 4) {
               ++this.slotTable[this.player.stance][10];
               this.player.specialLevel = this.slotTable[this.player.stance][10];
            }

            --this.itemCounts[item];
            break;
         case 28:
            if (this.slotTable[this.player.stance][12] <= 4) {
               ++this.slotTable[this.player.stance][12];
               this.player.roleSpecialLevel = this.slotTable[this.player.stance][12];
            }

            --this.itemCounts[item];
            break;
         case 29:
            if (this.slotTable[this.player.stance][11] <= 5) {
               ++this.slotTable[this.player.stance][11];
               this.player.wallDirection = this.slotTable[this.player.stance][11];
            }

            --this.itemCounts[item];
         }

         // Clamps HP and MP to their maximums at index 1. Example: 950 of 1000 HP plus 100 gives
         // 1000.
         if (this.player.hp[0] > this.player.hp[1]) {
            this.player.hp[0] = this.player.hp[1];
         }

         if (this.player.mp[0] > this.player.mp[1]) {
            this.player.mp[0] = this.player.mp[1];
         }

         // An item used up is removed from the active list but stays unlocked.
         if (this.itemCounts[item] == 0) {
            this.slotIds = this.removeOrInsertSortedInt(this.slotIds, item, 0, 0);
         }

      }
   }

   private void updateCursorPosition() {
      // Offsets in vars[19] and [20] are made relative to the camera; y also gets a fixed
      // 320, and both are cast to short.
      this.vars[13] = (short)(this.cameraPos[0] + this.vars[19]);
      this.vars[14] = (short)(this.cameraPos[1] + this.vars[20] + 320);
   }

   /**
    * Draws the target, cursor, roomEffects, hud icons, dead active sprites, actors and effects, in
    * that order.
    */
   private void renderLayers() {
      int i;
      int j;
      if (this.gameState[0] == 4 && this.menuState[0] == 1 && this.target != null) {
         for(j = this.target.boxes.length - 1; j >= 0; --j) {
            this.executeOp(this.target.boxes[j], this.target);
         }
      }

      // The cursor and roomEffects wait until their images, found through imageSlots rows 29 and 28,
      // are loaded.
      if (this.cursor != null && this.images[this.imageSlots[29][0]] != null) {
         for(i = 0; i < this.cursor.boxes.length; ++i) {
            this.executeOp(this.cursor.boxes[i], this.cursor);
         }
      }

      if (this.roomEffects != null && this.images[this.imageSlots[28][0]] != null) {
         for(i = 0; i < this.roomEffects.boxes.length; ++i) {
            this.executeOp(this.roomEffects.boxes[i], this.roomEffects);
         }
      }

      if (this.hudIcons != null) {
         for(i = 0; i < this.hudIcons.boxes.length; ++i) {
            this.executeOp(this.hudIcons.boxes[i], this.hudIcons);
         }
      }

      if (this.activeSprites != null) {
         for(i = 0; i < this.activeSprites.length; ++i) {
            if (this.activeSprites[i] != null && this.activeSprites[i].dead) {
               for(j = 0; j < this.activeSprites[i].boxes.length; ++j) {
                  this.executeOp(this.activeSprites[i].boxes[j], this.activeSprites[i]);
               }
            }
         }
      }

      if (this.actors != null) {
         // Elements of actors are not null-checked, so every entry must be non-null.
         for(i = 0; i < this.actors.length; ++i) {
            for(j = 0; j < this.actors[i].boxes.length; ++j) {
               this.executeOp(this.actors[i].boxes[j], this.actors[i]);
            }
         }
      }

      if (this.effects != null) {
         for(i = 0; i < this.effects.length; ++i) {
            if (this.effects[i] != null) {
               this.executeOp(this.effects[i].boxes[0], this.effects[i]);
            }
         }
      }

   }

   /**
    * Draws the player and then every enemy with its heroes and sub-sprites.
    */
   private void renderUnits() {
      int i;
      int j;
      // The player's image is found through imageSlots at roleId; until it is loaded the
      // player is skipped.
      if (this.player != null && this.images[this.imageSlots[this.player.roleId][0]] != null) {
         for(i = 0; i < this.player.boxes.length; ++i) {
            this.executeOp(this.player.boxes[i], this.player);
         }
      }

      if (this.enemies != null) {
         for(i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
               int k;
               if (this.enemies[i].boxes != null) {
                  for(j = 0; j < this.enemies[i].boxes.length; ++j) {
                     this.executeOp(this.enemies[i].boxes[j], this.enemies[i]);
                  }
               }

               if (this.enemies[i].children != null) {
                  for(j = 0; j < this.enemies[i].children.length; ++j) {
                     // Heroes are drawn only when inPlay is set and boxes exist; elements of
                     // heroes must be non-null.
                     if (this.enemies[i].children[j].inPlay && this.enemies[i].children[j].boxes != null) {
                        for(k = 0; k < this.enemies[i].children[j].boxes.length; ++k) {
                           this.executeOp(this.enemies[i].children[j].boxes[k], this.enemies[i].children[j]);
                        }
                     }
                  }
               }

               // Sub-sprites form a grid whose rows and cells may be null, and only the first part
               // of each cell is drawn.
               if (this.enemies[i].subSprites != null) {
                  for(j = 0; j < this.enemies[i].subSprites.length; ++j) {
                     if (this.enemies[i].subSprites[j] != null) {
                        for(k = 0; k < this.enemies[i].subSprites[j].length; ++k) {
                           if (this.enemies[i].subSprites[j][k] != null) {
                              this.executeOp(this.enemies[i].subSprites[j][k].boxes[0], this.enemies[i].subSprites[j][k]);
                           }
                        }
                     }
                  }
               }
            }
         }
      }

   }


    /*
     * Resolves combat hits for a fighting game and manages the image slots for its sprites.
     * applyFrameEffects turns an attacker's current frame, or its active projectile frames, into
     * mirrored hit boxes and tests each one with resolveHit. resolveHit gates the hit, calls
     * resolveAction on the target, can reflect damage back to the attacker, and then calls
     * triggerSkillEffects. triggerSkillEffects picks a reaction dimension from the target's state and
     * the attacker's frame marker. All of this reads and writes state it shares with the base canvas
     * (vars, buffs, distanceRecords, hitTotals, weaponProficiency), so the order of calls changes counters, scores and
     * unlocks.
     */


	/**
	 * 加载角色图像
	 */
	private void loadRoleImages()
	{
		// Loads role image groups 0, 56, 28 and 14 from "/data/role/image_<id>.mid";
		// freeRoleImages must clear exactly the same groups so no slot stays loaded.
		for (int i = 0; i < imageSlots[0].length; i++)
		{
			images[imageSlots[0][i]] = loadPngImage("/data/role/image_" + imageSlots[0][i] + ".mid");
		}
		for (int i = 0; i < imageSlots[56].length; i++)
		{
			images[imageSlots[56][i]] = loadPngImage("/data/role/image_" + imageSlots[56][i] + ".mid");
		}
		for (int i = 0; i < imageSlots[28].length; i++)
		{
			images[imageSlots[28][i]] = loadPngImage("/data/role/image_" + imageSlots[28][i] + ".mid");
		}
		for (int i = 0; i < imageSlots[14].length; i++)
		{
			images[imageSlots[14][i]] = loadPngImage("/data/role/image_" + imageSlots[14][i] + ".mid");
		}
	}
	
	/**
	 * 释放角色图像
	 */
	private void freeRoleImages()
	{
		for (int i = 0; i < imageSlots[0].length; i++)
		{
			images[imageSlots[0][i]] = null;
		}
		
		for (int i = 0; i < imageSlots[56].length; i++)
		{
			images[imageSlots[56][i]] = null;
		}
		for (int i = 0; i < imageSlots[28].length; i++)
		{
			images[imageSlots[28][i]] = null;
		}
		for (int i = 0; i < imageSlots[14].length; i++)
		{
			images[imageSlots[14][i]] = null;
		}
	}
	
	/**
	 * 释放额外图像
	 */
	private void freeExtraImages()
	{
		// Clears group 53, which loadRoleImages does not load, so its images are filled elsewhere.
		for (int i = 0; i < imageSlots[53].length; i++)
		{
			images[imageSlots[53][i]] = null;
		}
	}
	
	/**
	 * 应用帧效果
	 */
	private void applyFrameEffects(int mode, SpriteData attacker, SpriteData target)
	{
		// Mode selects the box table and the slot passed to resolveHit: 0 uses offsets with slot
		// 0; 1, 2 and 5 use anchors with slots 1, 2 and 3; 3 and 4 use anchors with slot 0 and
		// only refresh the hit cells, because the switch below has no case for them.
		int slot = 0;
		int attackerId = attacker.roleId;
		int targetId = target.roleId;

		if (mode == 0)
		{
			frameData = SpriteData.roleCache[attackerId].offsets;
			slot = 0;
		}
		else if (mode == 1)
		{
			frameData = SpriteData.roleCache[attackerId].anchors;
			slot = 1;
		}
		else if (mode == 2)
		{
			frameData = SpriteData.roleCache[attackerId].anchors;
			slot = 2;
		}
		else if (mode == 3 || mode == 4)
		{
			frameData = SpriteData.roleCache[attackerId].anchors;
		}
		else if (mode == 5)
		{
			frameData = SpriteData.roleCache[attackerId].anchors;
			slot = 3;
		}
		// Fills attacker.hitCells with the indices of the boxes active in the attacker's first
		// layer; the loops below skip entries equal to 1000.
		findMatches(attacker.position[0], frameData, attacker.hitCells);

		switch (mode)
		{
		case 0:
		case 1:
		case 5:
			// Melee path: the first box that scores a hit ends the call, so one call deals at most
			// one hit.
			if (attacker.hitCells != null)
			{
				for (int cell = 0; cell < attacker.hitCells.length; cell++)
				{
					if (attacker.hitCells[cell] == 1000)
					{
						continue;
					}
					
					short boxW = frameData[attacker.hitCells[cell]][3];
					short boxH = frameData[attacker.hitCells[cell]][4];
					// Mirrors the box around attacker.x when facing is not 1; with x 100, offset
					// 10 and width 20 the box spans 110 to 130 facing 1, otherwise 70 to 90.
					int boxX = attacker.x + (attacker.facing == 1 ? frameData[attacker.hitCells[cell]][1]
							: -(frameData[attacker.hitCells[cell]][1] + frameData[attacker.hitCells[cell]][3]));
					// The vertical offset is subtracted, so boxes extend upward from the
					// attacker's y.
					int boxY = attacker.y - frameData[attacker.hitCells[cell]][2];
					
					short hitResult = resolveHit(attacker, target, attackerId, targetId, boxX, boxY, boxW, boxH, slot);
					
					if (hitResult == 1000 && !target.dying)
					{
						if (attackerId == 0)
						{
							if (drainMode)
							{
								if (player.roleSpecialLevel > 0)
								{
									// The heal can exceed the maximum, so it is clamped to hp[1]
									// just after; for example 90 + 15 becomes 100 when the maximum
									// is 100.
									player.hp[0] += healTable[2][player.roleSpecialLevel - 1];
								}
								if (player.hp[0] > player.hp[1])
								{
									player.hp[0] = player.hp[1];
								}
							}
							
							// Stage 23 counts the player's hits in its record of this run,
							// distanceRecords[0].
							if (stage == 23)
							{
								distanceRecords[0]++;
							}
							
							// The hit counter is raised by one plus buffs[14] and capped at 9999;
							// 9998 + 1 + 5 gives 10004, stored as 9999.
							vars[112]++;
							// vars[115] keeps rising while it is at most 10, so its highest value
							// is 11.
							if (vars[115] <= 10)
							{
								vars[115]++;
							}
							vars[112] += buffs[14];
							if (vars[112] > 9999)
							{
								vars[112] = 9999;
							}
							
							// Integer arithmetic; with skillLevels[0][4] at 20 this gives 5000 *
							// 120 / 100 / 80 = 75.
							vars[113] = (short) (5000 * (100 + skillLevels[0][4]) / 100 / 80);
						}
						
						// A player's hit raises the proficiency (weaponProficiency) of the equipped weapon
						// slot (stance) while its weaponRank is below the top level 4 (the weapons
						// page shows it up to level 3).
						if (attackerId == 0 && player.weaponRank < 4)
						{
							weaponProficiency[player.stance]++;
						}
						return;
					}
				}
			}
			break;
			
		case 2:
			// Projectile path: each group of actionFrames holds projectile records, and only
			// records whose first entry is 1 are active.
			for (int group = 0; group < attacker.actionFrames.length; group++)
			{
				if (attacker.actionFrames[group] == null)
				{
					continue;
				}
				
				for (int index = 0; index < attacker.actionFrames[group].length; index++)
				{
					currentFrame = attacker.actionFrames[group][index];
					
					if (currentFrame[0] != 1)
					{
						continue;
					}
					
					// A projectile of a role between 1 and 27 that is aimed at the player and
					// flagged in entry 15 is not tested against the player; the whole mode-2 pass
					// is repeated against every enemy instead.
					if (attacker.roleId > 0 && attacker.roleId <= 27 && targetId == 0 &&
							currentFrame[15] == 1)
					{
						for (int e = 0; e < enemies.length; e++)
						{
							if (enemies[e] != null)
							{
								applyFrameEffects(2, attacker, enemies[e]);
							}
						}
					}
					else
					{
						// Hit cells come from the projectile's own role and frame, but box
						// geometry is read from that role's anchors, positioned at the
						// projectile's coordinates and mirrored by its facing entry.
						findMatches(SpriteData.roleCache[currentFrame[11]].animations[currentFrame[7]][currentFrame[6]][1], frameData, attacker.hitCells);
						
						if (attacker.hitCells == null)
						{
							continue;
						}
						
						for (int cell = 0; cell < attacker.hitCells.length; cell++)
						{
							if (attacker.hitCells[cell] == 1000)
							{
								continue;
							}
							
							int boxX = currentFrame[3] +
									(currentFrame[5] == 1 ? SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][1]
											: -(SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][1] + 
												SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][3]));
							int boxY = currentFrame[4] - SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][2];
							short boxW = SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][3];
							short boxH = SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][4];
							
							// Group flag 1 with action 67 marks the target hidden before
							// resolveHit, so triggerSkillEffects can see it and apply dimension
							// 11; the flag is cleared again after every cell.
							if (actionFlags[group][0] == 1 && currentFrame[7] == 67)
							{
								target.hidden = true;
							}
							
							short hitResult = resolveHit(attacker, target, attackerId, targetId, boxX, boxY, boxW, boxH, slot);
							
							if (hitResult == 1000 && !target.invulnerable)
							{
								// Action 67 in a flag-1 group lands hits without raising the
								// player's counters or distanceRecords.
								if (attackerId == 0 && (actionFlags[group][0] != 1 || currentFrame[7] != 67))
								{
									if (stage == 23)
									{
										distanceRecords[0]++;
									}
									
									vars[112]++;
									if (vars[115] <= 10)
									{
										vars[115]++;
									}
									
									vars[113] = 25;
								}
								
								// Chained projectiles: a hit restarts the record at frame 0 on the
								// action stored in entry 13, writes entry 14 into that action's
								// last frame, then loads the next link from the template row named
								// by entry 12; entry 12 is replaced last because the two lines
								// before it still index with its old value.
								if ((attacker.roleId == 0 && actionFlags[group][0] == 0 && currentFrame[7] == 54) || 
										(currentFrame[7] == 58 && currentFrame[12] >= 0))
								{
									currentFrame[6] = 0;
									currentFrame[7] = currentFrame[13];
									SpriteData.roleCache[currentFrame[11]].animations[currentFrame[7]][SpriteData.roleCache[currentFrame[11]].animations[currentFrame[7]].length - 1][0] = currentFrame[14];
									currentFrame[13] = SpriteData.templates[attacker.spriteId][currentFrame[12]][9];
									currentFrame[14] = SpriteData.templates[attacker.spriteId][currentFrame[12]][10];
									currentFrame[12] = SpriteData.templates[attacker.spriteId][currentFrame[12]][8];
								}
								else if (attacker.spriteId == 6 || attacker.spriteId == 9 || attacker.spriteId == 10 || 
										 attacker.spriteId == 11 || attacker.spriteId == 12 || attacker.spriteId == 14 ||
										 attacker.spriteId == 18 || attacker.spriteId == 21)
								{
									// Only the first connecting frame-18 projectile pauses the
									// attacker and stores its position, since lastDirection is set
									// to 2 here and the test then fails.
									if (attacker.spriteId == 18 && attacker.lastDirection != 2)
									{
										attacker.paused = true;
										attacker.lastDirection = 2;
										savedX = currentFrame[3];
										savedY = currentFrame[4];
									}
									
									// Deactivates the projectile and lowers the group's live count
									// in stateBytes.
									currentFrame[0] = 0;
									attacker.stateBytes[group]--;
								}
							}
							
							target.hidden = false;
						}
					}
				}
			}
			break;
		}
	}
	
	/**
	 * 解析碰撞
	 */
	private short resolveHit(SpriteData attacker, SpriteData target, int attackerId, int targetId, 
	                        int x, int y, int w, int h, int slot)
	{
		// Any value other than 1000 from this method counts as a miss for the callers; 3000 is
		// returned when a gate below fails.
		short result = 3000;
		
		// Passes attackers with ids 0 to 27, or any attacker when the target's level index is 38.
		if (!(attackerId == 0 || (attackerId > 0 && attackerId <= 13) || 
				(attackerId >= 14 && attackerId <= 27) || target.roleId == 38))
		{
			return result;
		}
		
		// A dying target blocks slot 1 and an invulnerable target blocks slot 2, unless buffs[12]
		// or buffs[13] respectively are positive.
		if ((!target.dying || slot != 1 || buffs[12] > 0) && 
				(!target.invulnerable || slot != 2 || buffs[13] > 0))
		{
			// The attacker's stateFlags[11] must be set for any hit to land.
			if (!attacker.stateFlags[11])
			{
				return result;
			}
			
			target.stateFlags[13] = true;
			vars[5] = 0;
			
			result = resolveAction(target, x, y, w, h, attacker.attack[1], 
					slot, attacker.statusTimers[9], attackerId);
			
			if (result == 1000)
			{
				// Reflection: when the player is hit outside slot 2 and buffs[10] is positive,
				// damage scaled by (100 + buffs[10]) / 100 goes back to the attacker, 40 becoming
				// 50 at 25; its result replaces the one returned.
				if (target.roleId == 0 && slot != 2 && buffs[10] > 0)
				{
					loadActorBox(attacker, actorBox);
					result = resolveAction(attacker, actorBox[0], actorBox[1], actorBox[2], actorBox[3],
							attacker.attack[1] * (100 + buffs[10]) / 100, slot, 
							target.statusTimers[9], attackerId);
					triggerSkillEffects(target, attacker, attacker.roleId, false);
				}
				
				// Reactions run only for target ids 0 to 13, 15, 19, 20, 21 and 26; the last two
				// reach triggerSkillEffects' branch for ids 14 to 27.
				if (targetId == 0 || (targetId > 0 && targetId <= 13) || 
						targetId == 15 || targetId == 19 || targetId == 20 || 
						targetId == 21 || targetId == 26)
				{
					triggerSkillEffects(attacker, target, targetId, true);
				}
			}
		}
		return result;
	}
	
	/**
	 * 触发技能效果
	 */
	private void triggerSkillEffects(SpriteData attacker, SpriteData target, int skill, boolean active)
	{
		int percent;
		
		if (skill == 0)
		{
			// Skill 0 reads the player's fields even though the hit data comes from the arguments,
			// so it is reached when the player is the target.
			if (target.statusTimers[4] <= 0 || target.hp[0] <= 0)
			{
				return;
			}
			
			// Ratio of statusTimers[4] to current hp in percent; 30 of 120 gives 25, which takes
			// the light reaction, while 60 of 100 gives 60 and takes the heavy one.
			if ((percent = player.statusTimers[4] * 100 / player.hp[0]) > 0)
			{
				if (player.stateFlags[13] && 
						((player.animIds[0] < 17 || player.animIds[0] > 69) || 
						buffs[22] <= 0) && 
						buffs[21] <= 0 && buffs[26] <= 0 && 
						player.animIds[0] < 33)
				{
					// Turns the player toward the attacker: facing 1 when the attacker stands to
					// the right.
					player.facing = (byte) (attacker.x > player.x ? 1 : 2);
				}
				
				if (player.animIds[0] < 33)
				{
					if (percent > 0 && percent < 50)
					{
						// In the light reaction stateFlags[5] picks history code 5 or 6, and a
						// state of 29 or buffs[21] cancels it.
						if (player.stateFlags[5])
						{
							if (player.animIds[0] == 29 || buffs[21] > 0)
							{
								return;
							}
							
							if ((player.animIds[0] < 17 || player.animIds[0] > 69) || buffs[22] <= 0)
							{
								player.hit = true;
								setAction(player, 5, 0);
								return;
							}
						}
						else
						{
							if (player.animIds[0] == 29 || player.animIds[0] == 33 || 
									player.animIds[0] == 50 || player.animIds[0] == 51 || 
									buffs[21] > 0)
							{
								return;
							}
							
							if ((player.animIds[0] < 17 || player.animIds[0] > 69) || buffs[22] <= 0)
							{
								player.hit = true;
								setAction(player, 6, 0);
								player.effectPending = true;
								return;
							}
						}
					}
					else
					{
						if (percent >= 50 && buffs[26] <= 0)
						{
							if ((player.animIds[0] < 17 || player.animIds[0] > 69) || buffs[22] <= 0)
							{
								player.hit = true;
								setAction(player, 4, 0);
								// The heavy reaction resets the hit counter and redraws its
								// display, keeps only the low two bits of moveDirections and jumpSpeed and
								// sets bit 4 or 8 by facing, then starts the action from vars[90].
								vars[112] = 0;
								drawNumberRow(vars[112] - 1, 120, 264, -2, 0);
								drawLevelIndicator(getLevelScale(vars[112]), 130, 224, -2, 0);
								player.effectPending = true;
								player.moveDirections &= 3;
								player.jumpSpeed &= 3;
								player.moveDirections |= player.facing == 1 ? 4 : 8;
								player.stateFlags[9] = true;
								player.stateFlags[4] = true;
								player.stateFlags[5] = false;
								player.startMotion(motionData, vars[90], 3, 0);
							}
						}
					}
				}
			}
			
		}
		else if (skill > 0 && skill <= 13 || skill == 15 || skill == 19 || skill == 20)
		{
			// A target with stateFlags[1] set only gets dimension 4, plus a hit count when
			// statusTimers[7] is 1; the switch lists every skill this branch admits, so it always
			// runs.
			if (target.stateFlags[1])
			{
				switch (skill)
				{
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 15:
				case 19:
				case 20:
					if (target.statusTimers[7] == 1)
					{
						hitTotals[0]++;
						// The three thresholds are checked on every counted hit, so queueEvent is
						// called again on each hit past 200, 500 and 1000.
						if (hitTotals[0] >= 200)
						{
							queueEvent(96);
						}
						if (hitTotals[0] >= 500)
						{
							queueEvent(97);
						}
						if (hitTotals[0] >= 1000)
						{
							queueEvent(98);
						}
					}
					pushInt(target.actions, 4);
					break;
				}
				return;
			}
			
			// Passive calls, made for reflected hits, stop here and skip the reactions below.
			if (!active)
			{
				return;
			}
			
			switch (skill)
			{
			case 5:
			case 15:
				if (target.animIds[0] == 2 || target.animIds[0] == 4)
				{
					return;
				}
				
				// The first entry of the attacker's current frame is a marker: -11, -12 and -10
				// select dimensions 6, 7 and 12 here, and any other value gives 3.
				if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -11)
				{
					pushInt(target.actions, 6);
				}
				else
				{
					if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -12)
					{
						pushInt(target.actions, 7);
					}
					else
					{
						if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -10)
						{
							pushInt(target.actions, 12);
						}
						else
						{
							pushInt(target.actions, 3);
						}
					}
				}
				break;
				
			case 12:
				if (target.animIds[0] != 2)
				{
					if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -11)
					{
						pushInt(target.actions, 6);
					}
					else
					{
						if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -12)
						{
							pushInt(target.actions, 7);
						}
						else
						{
							if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -10)
							{
								pushInt(target.actions, 8);
							}
							else if (target.stateCodes[0] != 11)
							{
								pushInt(target.actions, 3);
							}
						}
					}
					
					if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
					{
						target.hidden = false;
						pushInt(target.actions, 11);
					}
				}
				break;
				
			case 1:
			case 2:
			case 4:
			case 6:
			case 9:
				if (target.stateCodes[0] == 10)
					return;
				
				// A target already in the comboIds state for this skill, or in state code 9, gets
				// 10 on a -10 frame and 9 otherwise.
				if (target.animIds[0] == comboIds[skill - 1])
				{
					if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -10)
					{
						pushInt(target.actions, 10);
					}
					else
					{
						pushInt(target.actions, 9);
					}
				}
				else
				{
					if (target.stateCodes[0] == 9)
					{
						if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -10)
						{
							pushInt(target.actions, 10);
						}
						else
						{
							pushInt(target.actions, 9);
						}
					}
					else
					{
						if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -11)
						{
							pushInt(target.actions, 6);
						}
						else
						{
							if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -12)
							{
								pushInt(target.actions, 7);
							}
							else
							{
								if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -10)
								{
									pushInt(target.actions, 8);
								}
								else if (target.stateCodes[0] != 11)
								{
									pushInt(target.actions, 3);
								}
							}
						}
						
					}
				}
				
				if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
				{
					target.hidden = false;
					pushInt(target.actions, 11);
				}
				break;
				
			case 3:
				if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
				{
					target.hidden = false;
					pushInt(target.actions, 11);
				}
				break;
				
			case 8:
				if (target.animIds[0] != 5 && target.animIds[0] != 6 && target.animIds[0] != 7)
				{
					if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -11)
					{
						pushInt(target.actions, 6);
					}
					else
					{
						if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -12)
						{
							pushInt(target.actions, 7);
						}
						else
						{
							if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -10)
							{
								pushInt(target.actions, 8);
							}
							else
							{
								pushInt(target.actions, 3);
							}
						}
					}
				}
				break;
			case 10:
			case 19:
				if (target.animIds[0] != 4)
				{
					// With statusTimers[7] at 0, or skill 10 against state code 11, only the
					// hidden-target check runs; otherwise dimension 3 is applied first.
					if (target.statusTimers[7] == 0 || (skill == 10 && target.stateCodes[0] == 11))
					{
						if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
						{
							target.hidden = false;
							pushInt(target.actions, 11);
						}
					}
					else
					{
						pushInt(target.actions, 3);
					
						if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
						{
							target.hidden = false;
							pushInt(target.actions, 11);
						}
					}
				}
				break;
			case 11:
			case 20:
				if (!(target.stateCodes[0] == 10 || target.animIds[0] == 1 || target.animIds[0] == 2 || target.animIds[0] == 3))
				{
					if (target.statusTimers[7] != 1)
					{
						if (target.animIds[0] == 8)
						{
							if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -10)
							{
								pushInt(target.actions, 10);
							}
							else
							{
								pushInt(target.actions, 9);
							}
						}
						else
						{
							if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -11)
							{
								pushInt(target.actions, 6);
							}
							else
							{
								if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -12)
								{
									pushInt(target.actions, 7);
								}
								else
								{
									if (SpriteData.roleCache[attacker.roleId].animations[attacker.animIds[0]][attacker.stepIndex][0] == -10)
									{
										pushInt(target.actions, 8);
									}
									else
									{
										if (!(skill == 11 && target.stateCodes[0] == 11))
										{
											pushInt(target.actions, 3);
										}
									}
								}
							}
							
						}
					}
					
					if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
					{
						target.hidden = false;
						pushInt(target.actions, 11);
					}
				}
				break;
			}
		}
		else if (skill >= 14 && skill <= 27)
		{
			if (target.stateFlags[1])
			{
				// Stage rule from stageTable: entry 5 equal to 0 makes the reaction wait until hp
				// drops to the percentage in entry 4, for example 30 of 200 is 15 and passes a
				// limit of 20; entry 5 equal to 1 applies it once hp reaches 0.
				if (stageTable[stage][vars[22]][1][5] != 1 || target.hp[0] != 0)
				{
					if (stageTable[stage][vars[22]][1][5] == 0 && 
							target.hp[0] * 100 / target.hp[1] <= 
							stageTable[stage][vars[22]][1][4])
					{
						if (target.statusTimers[7] == 1)
						{
							hitTotals[0]++;
							if (hitTotals[0] >= 200)
							{
								queueEvent(96);
							}
							if (hitTotals[0] >= 500)
							{
								queueEvent(97);
							}
							if (hitTotals[0] >= 1000)
							{
								queueEvent(98);
							}
						}
						vars[62] = 20;
						pushInt(target.actions, 4);
						target.inPlay = false;
					}
					return;
				}
				
				if (target.statusTimers[7] == 1)
				{
					hitTotals[0]++;
					if (hitTotals[0] >= 200)
					{
						queueEvent(96);
					}
					if (hitTotals[0] >= 500)
					{
						queueEvent(97);
					}
					if (hitTotals[0] >= 1000)
					{
						queueEvent(98);
					}
				}
				vars[62] = 20;
				pushInt(target.actions, 4);
				// The target leaves the field (inPlay cleared).
				target.inPlay = false;
				return;
			}
			
			// Without stateFlags[1] only ids 21 and 26 react, and only on a hidden target in state
			// 0 or 1 hit by action 67 of a flag-1 group.
			if ((skill != 21 && skill != 26) || ((target.animIds[0] != 0 && target.animIds[0] !=1) || 
					actionFlags[attacker.lastDirection][0] != 1 || attacker.actionFrames[attacker.lastDirection][0][7] != 67 || !target.hidden))
			{
				return;
			}
			
			pushInt(target.actions, 7);
		}
		
	}
	
	/**
	 * 合并精灵字节
	 */
	private void concatSpriteBytes()
	{
		// Places primaryBytes first and secondaryBytes after; with lengths 3 and 2 the result has
		// 5 bytes and index 3 holds secondaryBytes[0].
		mergedBytes = new byte[primaryBytes.length + secondaryBytes.length];
		
		for (int i = 0; i < mergedBytes.length; i++)
		{
			if (i < primaryBytes.length)
			{
				mergedBytes[i] = primaryBytes[i];
			}
			else
			{
				mergedBytes[i] = secondaryBytes[i - primaryBytes.length];
			}
		}
	}
	
	/**
	 * 获取元素加成
	 */
	public final int getElementBonus(int element, int color, int base)
	{
		// Elements 1 to 4 multiply by their own value, and any other element gives 0.
		int multiplier = 0;
		int colorFactor = 0;
		
		switch (element)
		{
		case 1:
			multiplier = 1;
			break;
		case 2:
			multiplier = 2;
			break;
		case 3:
			multiplier = 3;
			break;
		case 4:
			multiplier = 4;
			break;
		}
		
		// Only five colors give a nonzero factor, so other colors, and 16777215, make the bonus 0.
		switch (color)
		{
		case 16777215:
			colorFactor = 0;
			break;
		case 6674541:
			colorFactor = 1;
			break;
		case 4044011:
			colorFactor = 3;
			break;
		case 11689977:
			colorFactor = 5;
			break;
		case 16737792:
			colorFactor = 7;
			break;
		}
		
		// For example element 2, color 4044011 and baseValues[base] of 10 give 10 * 2 * 3 = 60.
		return baseValues[base] * multiplier * colorFactor;
	}
	
	/**
	 * 获取武器范围
	 */
	private int getWeaponRange()
	{
		// Checks unlocks from the highest range down, so the first set flag wins; with none set
		// the range is 7.
		if (unlocks[10][0] == 1)
		{
			return 51;
		}
		
		if (unlocks[6][0] == 1)
		{
			return 32;
		}
		
		if (unlocks[4][0] == 1)
		{
			return 26;
		}
		
		if (unlocks[3][0] == 1)
		{
			return 17;
		}
		
		return 7;
	}
	
	/**
	 * 生成敌人
	 */
	private void spawnEnemy(Actor2 enemy, int action, int y)
	{
		// Clears the enemy's moveDirections and score, sets moveWait to -1, makes it active, marks it
		// hit and records the action as its key history code, then applies dimension 2.
		enemy.moveDirections = 0;
		enemy.moveWait = -1;
		enemy.active = true;
		enemy.hit = true;
		setAction(enemy, action, 0);
		enemy.score = 0;
		pushInt(enemy.actions, 2);
	}
	
	/**
	 * 初始化战斗
	 */
	private void initBattle()
	{
		// Refreshes the cursor first, because every drawPart call below draws at vars[13] and
		// vars[14].
		updateCursorPosition();
		
		// Parts 0 to 7 use images 0 to 7; the calls after map parts 10, 12 to 15 and 18 to fixed
		// images.
		for (int i = 0; i < 8; i++)
		{
			drawPart(cursor, i, i, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 0);
		}
		drawPart(cursor, 10, 41, vars[13], vars[14], 1, 30, 1, 1, -1, 2, 0);
		drawPart(cursor, 12, 10, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 0);
		drawPart(cursor, 13, 11, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 0);
		drawPart(cursor, 14, 12, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 0);
		drawPart(cursor, 15, 13, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 0);
		drawPart(cursor, 18, 42, vars[13], vars[14], 1, 30, 1, 1, -1, 2, 0);
	}


    /*
     * Runs per-frame gameplay logic. updateActions reads one-shot and held input
     * flags through getFlag and turns them into moves for the controlled actor: key histories,
     * animations, motion, turning and energy-costed specials. It also lets whichever confirm-state
     * flag is active in the shared vars array take the confirm key first. updateScroll eases
     * cameraPos toward a point derived from a hero's position and facing, clamped to the static
     * bounds, and calls updateOffsets after every move so the layer offsets in frontScroll follow the
     * camera. computeScroll gives the same clamped target at once, without stepping.
     */


    // -----------------------------------------------------------------------
    // Per-frame handling of the input flags for the controlled actor.
    // -----------------------------------------------------------------------
    private void updateActions() {
        // Key 55: special move paid for with energy
        if (getFlag(55) == 1 && player.specialType != -1
                && (player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 2
                    || player.scriptIds[0] == 3 || (player.scriptIds[0] >= 7 && player.scriptIds[0] < 26)
                    || player.scriptIds[0] == 28 || player.scriptIds[0] == 29
                    || player.scriptIds[0] == 31 || player.scriptIds[0] == 33
                    || player.scriptIds[0] == 35 || player.scriptIds[0] == 37
                    || player.scriptIds[0] == 43 || player.scriptIds[0] == 44)) {
            // The buff preview shows while mp[0] is at least a fifth of mp[1] and no more than
            // the move's cost. For example, with mp[1] = 100 and cost 40, any mp[0] from 20 to 40
            // qualifies. An mp[0] exactly equal to the cost also passes the firing check
            // below.
            if (player.mp[0] >= player.mp[1] / 5
                    && player.mp[0] <= getDamage(player.specialType, player.specialLevel - 1)) {
                vars[75] = (short) pickManaPotion();
                // vars[76] latches, so the effect is drawn once until something else clears it.
                // A negative pick draws nothing. A pick of 19 selects effect frame 38.
                if (vars[76] == 0 && vars[75] >= 0) {
                    drawPart(roomEffects, 8, 38 + (vars[75] - 19), 0, 0, 1, 30, 1, 1, -1, 1, 1);
                    vars[76] = 1;
                }
            }
            // The move fires only while vars[108] is not positive and energy covers the cost.
            if (vars[108] <= 0 && player.mp[0] >= getDamage(player.specialType, player.specialLevel - 1)) {
                // When vars[6] is nonzero or stage is 0, the move still fires but energy is
                // not deducted.
                if (vars[6] == 0 && stage != 0) {
                    player.mp[0] -= getDamage(player.specialType, player.specialLevel - 1);
                }
                // Actions 0 and 1 choose between two key-history entries by stateFlags[5]. Action 2
                // clears flag 55 so that it fires once per press.
                switch (player.specialType) {
                    case 0:
                        if (player.stateFlags[5] == true) {
                            setAction(player, 30, 0);
                        } else {
                            setAction(player, 32, 0);
                        }
                        break;
                    case 1:
                        if (player.stateFlags[5] == true) {
                            setAction(player, 34, 0);
                        } else {
                            setAction(player, 36, 0);
                        }
                        break;
                    case 2:
                        setFlag(55, 0);
                        // lastValues is indexed by specialLevel - 1, so specialLevel must be at
                        // least 1.
                        repeatsLeft = lastValue = lastValues[player.specialLevel - 1];
                        setAction(player, 38, 0);
                        break;
                    default:
                        break;
                }
            }
        }

        // Key 57: role-dependent special move paid for with energy
        if (getFlag(57) == 1 && roleTable[player.lastDirection][0] != -1
                && (player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 2
                    || player.scriptIds[0] == 3
                    || (player.scriptIds[0] >= 7 && player.scriptIds[0] <= 26)
                    || player.scriptIds[0] == 28 || player.scriptIds[0] == 29
                    || player.scriptIds[0] == 31 || player.scriptIds[0] == 33
                    || player.scriptIds[0] == 35 || player.scriptIds[0] == 37)) {
            // Same preview rule as key 55, but the cost comes from getAttack at roleSpecialLevel - 1
            // + roleTable[lastDirection][0] * 5, giving five entries per role. For example,
            // roleSpecialLevel 3 with role 1 reads index 7.
            if (player.mp[0] >= player.mp[1] / 5
                    && player.mp[0] <= getAttack(player.roleSpecialLevel - 1 + roleTable[player.lastDirection][0] * 5)) {
                vars[75] = (short) pickManaPotion();
                if (vars[76] == 0 && vars[75] >= 0) {
                    drawPart(roomEffects, 8, 38 + (vars[75] - 19), 0, 0, 1, 30, 1, 1, -1, 1, 1);
                    vars[76] = 1;
                }
            }
            // This special is gated by vars[109] rather than vars[108].
            if (vars[109] <= 0
                    && player.mp[0] >= getAttack(player.roleSpecialLevel - 1 + roleTable[player.lastDirection][0] * 5)) {
                // Besides the vars[6] and stage gates, role 2 pays nothing while drainMode is
                // on.
                if (vars[6] == 0 && stage != 0
                        && (roleTable[player.lastDirection][0] != 2 || !drainMode)) {
                    player.mp[0] -= getAttack(player.roleSpecialLevel - 1 + roleTable[player.lastDirection][0] * 5);
                }
                switch (roleTable[player.lastDirection][0]) {
                    case 0:
                        if (player.stateFlags[5] == true) {
                            setAction(player, 41, 0);
                        } else {
                            setAction(player, 42, 0);
                        }
                        break;
                    case 1:
                        if (player.stateFlags[5] == true) {
                            setAction(player, 43, 0);
                        } else {
                            setAction(player, 44, 0);
                        }
                        break;
                    case 2:
                        if (player.stateFlags[5] == true) {
                            setAction(player, 45, 0);
                        } else {
                            setAction(player, 46, 0);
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
                queueEvent(41);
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
                        queueEvent(60 + menuIndex[0]);
                    } else {
                        queueEvent(43);
                        scoreNoticePending = true;
                        int inc = 1000 / menuTable.length;
                        progress += inc;
                    }
                } else {
                    if (menuIndex[0] == 4 && vars[97] == 1) {
                        vars[97] = 0;
                    }
                    if (menuIndex[0] == 3) {
                        // Only stages 13, 23 and 26 outside their first room go straight to the
                        // result (menu 32) from menu entry 3; everything else unlocks tile 201. (The
                        // records too are kept only outside room 0, onEvent.)
                        if ((stage != 13 && stage != 23 && stage != 26) || roomId == 0) {
                            queueEvent(201);
                        } else {
                            initBattle();
                            resetCursor();
                            menuOpen = true;
                            pushByte(menuState, 32);
                            choices[0] = 0;
                        }
                    } else if (menuIndex[0] == 10 || menuIndex[0] == 13 || menuIndex[0] == 16
                            || menuIndex[0] == 20 || menuIndex[0] == 23 || menuIndex[0] == 26
                            || menuIndex[0] == 29) {
                        // Menu indices 10, 13, 16, 20, 23, 26 and 29 map to vars[122] values -1
                        // to 5, then all unlock tile 235. Index 10 also sets money[1] to
                        // attack[0] squared times 5; an attack of 4 gives 80.
                        if (menuIndex[0] == 10) {
                            player.money[1] = player.attack[0] * player.attack[0] * 5;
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
                        queueEvent(235);
                    } else {
                        queueEvent(202);
                    }
                }
            }
        } else if (vars[35] == 1) {
            // Clearing vars[35] and vars[86] after starting the sequence keeps this handler
            // from running again on the next press.
            if (getFlag(53) == 1 || getFlag(-5) == 1) {
                setFlag(53, 0);
                setFlag(-5, 0);
                initBattle();
                resetCursor();
                clearEvent();
                menuOpen = true;
                pushByte(menuState, 14);
                menuResult = 0;
                phaseTimers[2] = 0;
                vars[35] = 0;
                vars[86] = 0;
            }
        } else if (vars[129] == 1) {
            if (getFlag(53) == 1 || getFlag(-5) == 1) {
                setFlag(53, 0);
                setFlag(-5, 0);
                menuCursors[menuColumn][menuSteps[menuColumn]][0] = 0;
                pushInt(gameState, 4);
                pushByte(menuState, 41);
            }
        } else if (vars[84] == 1) {
            if (getFlag(53) == 1 || getFlag(-5) == 1) {
                setFlag(53, 0);
                setFlag(-5, 0);
                // The purchase to begin is read from the statue's bonus-item row,
                // actorData[0][1][4].
                beginStage(actorData[0][1][4]);
            }
        } else if (getFlag(53) == 1 || getFlag(-5) == 1) {
            // No state flag active: the key drives the actor's own moves
            if (vars[57] == 1) {
                // The next key-history entry depends on the current action and on column 13 of the
                // actor's role row, which holds values 1, 2 or 3.
                if (player.scriptIds[0] == 1 || player.scriptIds[0] == 0 || player.scriptIds[0] == 2
                        || player.scriptIds[0] == 3 || player.scriptIds[0] == 7
                        || player.scriptIds[0] == 13 || player.scriptIds[0] == 8
                        || player.scriptIds[0] == 11 || player.scriptIds[0] == 9
                        || player.scriptIds[0] == 10) {
                    if (player.stateFlags[5] == true) {
                        setAction(player, 14, 0);
                    } else if (roleTable[player.lastDirection][13] == 1) {
                        setAction(player, 24, 0);
                    } else if (roleTable[player.lastDirection][13] == 2) {
                        // Masking with 3 keeps only the low two bits, dropping the 4 or 8 that
                        // keys 49 and 51 set.
                        player.jumpSpeed &= 3;
                        if (player.scriptIds[0] == 8 || player.scriptIds[0] == 11 || player.scriptIds[0] == 9) {
                            if (player.stateFlags[18] == true) {
                                setAction(player, 26, 0);
                            }
                        }
                    } else if (roleTable[player.lastDirection][13] == 3) {
                        setAction(player, 27, 0);
                    }
                    player.hit = true;
                } else if (player.scriptIds[0] == 15) {
                    if (player.stateFlags[5] == true) {
                        if (roleTable[player.lastDirection][13] == 1 || roleTable[player.lastDirection][13] == 3) {
                            setAction(player, 16, 0);
                        } else if (roleTable[player.lastDirection][13] == 2) {
                            setAction(player, 18, 0);
                        }
                    }
                } else if (player.scriptIds[0] == 17) {
                    if (player.stateFlags[5] == true) {
                        if (roleTable[player.lastDirection][13] == 1) {
                            setAction(player, 14, 0);
                        } else if (roleTable[player.lastDirection][13] == 2 || roleTable[player.lastDirection][13] == 3) {
                            setAction(player, 18, 0);
                        }
                    }
                } else if (player.scriptIds[0] == 19) {
                    setAction(player, 20, 0);
                } else if (player.scriptIds[0] == 21) {
                    setAction(player, 14, 0);
                } else if (player.scriptIds[0] == 23) {
                    if (roleTable[player.lastDirection][13] == 1) {
                        setAction(player, 24, 0);
                    } else if (roleTable[player.lastDirection][13] == 2) {
                        // For role 2, the follow-up is pushed only while stateFlags[18] is set;
                        // otherwise nothing happens.
                        if (player.stateFlags[18] == true) {
                            setAction(player, 26, 0);
                        }
                    } else if (roleTable[player.lastDirection][13] == 3) {
                        setAction(player, 27, 0);
                    }
                }
            }
        }

        // Keys 50 / -1
        if (getFlag(50) == 1 || getFlag(-1) == 1) {
            // Both flags are cleared at once, so this path acts once per press.
            setFlag(50, 0);
            setFlag(-1, 0);
            // The first branch needs stateFlags[4] set and stateFlags[6] clear. Setting stateFlags[6]
            // here blocks a repeat until something else clears it.
            if (player.stateFlags[4] == true && player.stateFlags[6] != true) {
                if (player.scriptIds[0] == 8 || player.scriptIds[0] == 9 || player.scriptIds[0] == 11) {
                    if (player.stateFlags[14] == true) {
                        player.stateFlags[14] = false;
                    }
                    player.stateFlags[6] = true;
                    // Motion comes from motionData using the entry index held in vars[90].
                    player.startMotion(motionData, vars[90], 0, 0);
                    player.moveDirections |= 1;
                    player.hit = true;
                    player.stateFlags[18] = true;
                    setAnimation(player, 14, 0);
                    setAction(player, 11, 0);
                    player.attackQueued = true;
                }
            } else if (player.stateFlags[5] == true && player.stateFlags[9] != true
                    && player.stateFlags[4] != true) {
                // From the listed ground actions, the move sets stateFlags[4] and clears
                // stateFlags[5]. That satisfies the first branch's precondition on a later press.
                if (player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 3
                        || player.scriptIds[0] == 10 || player.scriptIds[0] == 12
                        || player.scriptIds[0] == 7 || player.scriptIds[0] == 13
                        || player.scriptIds[0] == 2) {
                    player.moveDirections |= 1;
                    player.stateFlags[4] = true;
                    player.stateFlags[5] = false;
                    player.startMotion(motionData, vars[90], 0, 0);
                    player.stateFlags[18] = true;
                    player.hit = true;
                    setAction(player, 8, 0);
                    setAnimation(player, 9, 1);
                } else if (player.scriptIds[0] == 15 || player.scriptIds[0] == 17 || player.scriptIds[0] == 19
                        || player.scriptIds[0] == 21 || player.scriptIds[0] == 14
                        || player.scriptIds[0] == 16 || player.scriptIds[0] == 18
                        || player.scriptIds[0] == 20 || player.scriptIds[0] == 22) {
                    player.hit = true;
                    setAction(player, 22, 0);
                }
            }
        }

        // Keys 49 / 51
        if (getFlag(49) == 1 || getFlag(51) == 1) {
            // Unlike keys 50 and -1, keys 49 and 51 stay set until the end of this block, so both
            // sub-blocks see them in the same frame. This path sets stateFlags[14] where the key 50
            // path clears it.
            if (player.stateFlags[4] == true && player.stateFlags[6] != true) {
                if (player.scriptIds[0] == 8 || player.scriptIds[0] == 9) {
                    player.stateFlags[14] = true;
                    player.stateFlags[6] = true;
                    player.startMotion(motionData, vars[90], 0, 0);
                    player.stateFlags[18] = true;
                    setAction(player, 11, 0);
                    setAnimation(player, 14, 0);
                    player.hit = true;
                    player.attackQueued = true;
                }
            }
            // This block is evaluated after the one above. It needs stateFlags[4] clear, so in a
            // single frame at most one of the two fires.
            if (player.stateFlags[5] == true && player.stateFlags[9] != true
                    && player.stateFlags[4] != true) {
                if (player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 3
                        || player.scriptIds[0] == 10 || player.scriptIds[0] == 15
                        || player.scriptIds[0] == 17 || player.scriptIds[0] == 19
                        || player.scriptIds[0] == 21 || player.scriptIds[0] == 12
                        || player.scriptIds[0] == 7 || player.scriptIds[0] == 13
                        || player.scriptIds[0] == 2 || player.scriptIds[0] == 14
                        || player.scriptIds[0] == 16 || player.scriptIds[0] == 18
                        || player.scriptIds[0] == 20 || player.scriptIds[0] == 22) {
                    player.moveDirections |= 1;
                    player.stateFlags[4] = true;
                    player.stateFlags[5] = false;
                    player.stateFlags[14] = true;
                    player.startMotion(motionData, vars[90], 0, 0);
                    setAction(player, 8, 0);
                    player.stateFlags[18] = true;
                    setAnimation(player, 9, 1);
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
            if (player.animIds[0] == 9 || player.animIds[0] == 10 || player.animIds[0] == 11
                    || player.animIds[0] == 14 || player.animIds[0] == 26) {
                player.stateFlags[19] = true;
            } else if (player.animIds[0] == 30 || player.animIds[0] == 36) {
                // Classes 30 and 36 get two animations in a row, id 8 in slot 0 and then id 7 in
                // slot 1, around the key-history push.
                setAnimation(player, 8, 0);
                player.stateFlags[19] = false;
                setAction(player, 13, 0);
                setAnimation(player, 7, 1);
                player.hit = true;
            } else {
                player.stateFlags[16] = true;
                setFlag(-2, 0);
                setFlag(56, 0);
            }
        }

        // Keys 52 / -3 and 54 / -4 turn the actor and set input bits 4 / 8
        if (player.scriptIds[0] != 12 && player.scriptIds[0] != 24 && player.scriptIds[0] != 25
                && player.scriptIds[0] != 26 && player.scriptIds[0] != 27
                || player.scriptIds[0] == 12 && player.stateFlags[5] != true) {
            // In the enclosing condition, && binds before ||. Turning is therefore allowed unless
            // the action is 12 or 24 to 27, except that action 12 is allowed while stateFlags[5] is
            // clear.
            if (getFlag(52) == 1 || getFlag(-3) == 1) {
                if ((player.animIds[0] == 9 || player.animIds[0] == 10 || player.animIds[0] == 11
                        || player.animIds[0] == 14 || player.animIds[0] == 33
                        || player.animIds[0] == 37 || player.animIds[0] == 38
                        || player.animIds[0] == 39 || player.animIds[0] == 40
                        || player.animIds[0] == 41)
                        && player.facing == 1) {
                    // Only the listed classes flip facing; other classes keep their facing but
                    // still get the direction bit.
                    player.facing = 2;
                }
                if (player.animIds[0] == 49 || player.animIds[0] == 50
                        || player.animIds[0] == 51) {
                    if (spawnPoint == null) {
                        if (player.facing == 1) {
                            player.facing = 2;
                        }
                        nudgeDistance = 40;
                    }
                }
                // Clearing the high bits before OR-ing 4 removes bit 8 left by the opposite
                // direction. The same holds for bit 4 on the other side.
                player.moveDirections &= 3;
                player.moveDirections |= 4;
                if (player.stateFlags[14] == true) {
                    player.stateFlags[14] = false;
                }
            } else if (getFlag(54) == 1 || getFlag(-4) == 1) {
                if ((player.animIds[0] == 9 || player.animIds[0] == 10 || player.animIds[0] == 11
                        || player.animIds[0] == 14 || player.animIds[0] == 33
                        || player.animIds[0] == 37 || player.animIds[0] == 38
                        || player.animIds[0] == 39 || player.animIds[0] == 40
                        || player.animIds[0] == 41)
                        && player.facing == 2) {
                    player.facing = 1;
                }
                if (player.animIds[0] == 49 || player.animIds[0] == 50
                        || player.animIds[0] == 51) {
                    if (spawnPoint == null) {
                        if (player.facing == 2) {
                            player.facing = 1;
                        }
                        nudgeDistance = 40;
                    }
                }
                player.moveDirections &= 3;
                player.moveDirections |= 8;
                if (player.stateFlags[14] == true) {
                    player.stateFlags[14] = false;
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // setHeldKey
    // -----------------------------------------------------------------------
    public final void setHeldKey(int keyCode) {
        // A new key press also restarts elapsed at zero, so updateCursor handles it next call.
        heldKey = keyCode;
        elapsed = 0;
    }

    // -----------------------------------------------------------------------
    // clearHeldKey
    // -----------------------------------------------------------------------
    public final void clearHeldKey() {
        heldKey = 0;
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
        // A nonzero vars[96], set as direction by setTransition, makes the camera head to the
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
            // The motionOffset choice survives only when the camera is already level with targetY.
            // Otherwise it is replaced by 40 for moving up and 10 for moving down.
            stepY = (target.motionOffset > 0) ? 14 : 40;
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
        // Stores the duration, restarts vars[95] at zero, and keeps bgIndex. The direction goes
        // into vars[96], which switches updateScroll to explicit coordinates.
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
    // Updates frontScroll[][] based on current viewMode and cameraPos.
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
                frontScroll[0][0] = cameraPos[0] / 4;
                frontScroll[0][1] = cameraPos[1];
                frontScroll[1][0] = cameraPos[0] / 2;
                frontScroll[1][1] = cameraPos[1];
                break;
            case 0:
                frontScroll[0][0] = cameraPos[0] / 2;
                frontScroll[1][0] = cameraPos[0] / 2;
                frontScroll[0][1] = cameraPos[1] / 2;
                frontScroll[1][1] = cameraPos[1] / 2;
                break;
            default: break;
        }
    }


    /*
     * Runs one frame of game logic. update() reads latched input flags through getFlag and dispatches
     * on the current screen, gameState[0]. Inside screens 4 and 7 it dispatches again on the current
     * menu, menuState[0], and moves between screens by passing both state pairs to pushInt and
     * pushByte. Most handlers test a group of flags, act, then call resetFlags or setFlag(..., 0), so
     * that one press is handled once. While vars[44] is positive, processEvent takes the place of
     * every menu, and while inputLocked is set no input is handled. After the dispatch the shared
     * timers always run: a delay before updateState, two countdowns and the play-time counter that
     * unlocks tiles.
     */



   /**
    * Called once per frame. A transition made here only sets state, so the new screen's handler
    * first runs on the following call.
    */
   public final void update() {
      // Screen 29 waits only for flag -7. It then writes gameState[0] directly rather than through
      // setPair, leaving gameState[1] unchanged.
      if (this.gameState[0] == 29) {
         MathUtil game;
         if ((game = this).getFlag(-7) == 1) {
            game.setFlag(-7, 0);
            game.gameState[0] = game.screenBeforePause;
            if (game.currentMusic >= 0) {
               game.playMusic(game.currentMusic, -1);
            }
         }
      } else if (!this.inputLocked) {
         MathUtil game;
         // While vars[44] is positive the menus are shut out. processEvent runs only when vars[47]
         // is positive, vars[68] is zero and vars[124] has expired. vars[124] falls by one per
         // frame at the end of this method, so a value of 3 holds the next event back for three
         // frames.
         if (this.vars[44] > 0) {
            if (this.vars[47] > 0) {
               if (this.vars[68] == 0) {
                  if (this.vars[124] <= 0) {
                     this.processEvent();
                  }
               }
            }
         } else {
            // Screen 4 hosts full-screen menus and screen 7 the field with its overlay menus. The
            // remaining screens handle a single prompt each.
            switch(this.gameState[0]) {
            case 4:
               // Runs for every menu of screen 4 before its own handler.
               this.updateCursor();
               switch(this.menuState[0]) {
               case 1:
                  // Menu 1 advances the scene only when vars[73] is 1.
                  if (this.vars[73] == 1) {
                     this.handleMenuInput();
                  }
                  break;
               case 3:
                  // Flags -3 or 52 lower the music volume, and flags -4 or 54 raise it. Each change
                  // is saved at once.
                  if ((game = this).getFlag(-3) == 1 || game.getFlag(52) == 1) {
                     MediaPlayerHelper.adjustVolume((byte)1, false);
                     MediaPlayerHelper.saveState();
                     game.resetFlags();
                  } else if (game.getFlag(-4) == 1 || game.getFlag(54) == 1) {
                     MediaPlayerHelper.adjustVolume((byte)1, true);
                     MediaPlayerHelper.saveState();
                     game.resetFlags();
                  }

                  // Flags -7 or -11 return both pairs to their previous entries. Music resumes
                  // only if the restored menu is 1.
                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     game.resetFlags();
                     pushInt(game.gameState, game.gameState[1]);
                     pushByte(game.menuState, game.menuState[1]);
                     if (game.menuState[0] == 1) {
                        game.playMusic(game.musicState[0][0], -1);
                     }
                  }
                  break;
               case 4:
                  // Cycles vars[66] through 0..vars[67]-1 with wrap-around. With vars[67] = 2, as
                  // set by opcode 2 of menu 2, a step down from 0 gives -1, which becomes 1.
                  if ((game = this).getFlag(52) == 1 || game.getFlag(-3) == 1) {
                     game.resetFlags();
                     --game.vars[66];
                     if (game.vars[66] < 0) {
                        game.vars[66] = (short)(game.vars[67] - 1);
                     }
                  } else if (game.getFlag(-4) == 1 || game.getFlag(54) == 1) {
                     game.resetFlags();
                     ++game.vars[66];
                     if (game.vars[66] > game.vars[67] - 1) {
                        game.vars[66] = 0;
                     }
                  }

                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     game.resetFlags();
                     pushInt(game.gameState, game.gameState[1]);
                     pushByte(game.menuState, game.menuState[1]);
                     if (game.menuState[0] == 1) {
                        game.playMusic(game.musicState[0][0], -1);
                     }
                  }
                  break;
               case 5:
                  // Menu 5 acts only when animTick equals -7; it then returns to the previous
                  // screen and menu, as menu 3 does.
                  switch(this.heldKey) {
                  case -7:
                     (game = this).resetFlags();
                     pushInt(game.gameState, game.gameState[1]);
                     pushByte(game.menuState, game.menuState[1]);
                     if (game.menuState[0] == 1) {
                        game.playMusic(game.musicState[0][0], -1);
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               // Menus 6, 12, 13 and 28 hand all their input to their own handlers.
               case 6:
                  this.handleInput();
                  break;
               case 11:
                  // Menu 11 confirms on flags -6, -5 or 53 and acts on the page chosen by
                  // menuColumn. slotKinds 22 switches roles through changeRole, and 23 applies
                  // items through useItem. The selected entry is menuCursors[menuColumn][0][0].
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     game.resetFlags();
                     switch(game.slotKinds[game.menuColumn]) {
                     case 22:
                        switch(game.menuSteps[game.menuColumn]) {
                        case 0:
                           // A role can be chosen only if slotTable[slot][0] is positive. Picking
                           // the active role sets phase 1 without calling changeRole,
                           // while another role is switched to and marked with menuResult 0.
                           // Both end in menuSteps 3.
                           if (game.slotTable[game.slotOrder[game.menuCursors[game.menuColumn][0][0]]][0] > 0) {
                              if (game.player.stance == game.slotOrder[game.menuCursors[game.menuColumn][0][0]]) {
                                 game.menuSteps[game.menuColumn] = 3;
                                 game.menuResult = 1;
                              } else {
                                 game.changeRole(game.slotOrder[game.menuCursors[game.menuColumn][0][0]]);
                                 game.menuSteps[game.menuColumn] = 3;
                                 game.menuResult = 0;
                              }
                           }
                           break;
                        case 3:
                           // A confirm while in menuSteps 3 returns the page to browsing.
                           game.menuSteps[game.menuColumn] = 0;
                           game.menuResult = 0;
                        }
                        break;
                     case 23:
                        switch(game.menuSteps[game.menuColumn]) {
                        case 0:
                           // Passes only for action ids 16..22 or 24..29 whose itemCounts entry is
                           // positive. Anything else, including id 23 or a count of 0, leaves the
                           // state unchanged.
                           if ((game.actionIds[game.menuCursors[game.menuColumn][0][0]] < 16 || game.actionIds[game.menuCursors[game.menuColumn][0][0]] > 22 || game.itemCounts[game.actionIds[game.menuCursors[game.menuColumn][0][0]]] <= 0) && (game.actionIds[game.menuCursors[game.menuColumn][0][0]] < 24 || game.actionIds[game.menuCursors[game.menuColumn][0][0]] > 29 || game.itemCounts[game.actionIds[game.menuCursors[game.menuColumn][0][0]]] <= 0)) {
                              break;
                           }

                           // Each id then moves either to menuSteps 2, allowing use on the next
                           // confirm, or to 3 with menuResult 1 or 2 recording the refusal.
                           // Ids 16..18 are refused when hp[0] is not below hp[1], for example hp
                           // 50 of 50.
                           if (game.actionIds[game.menuCursors[game.menuColumn][0][0]] >= 16 && game.actionIds[game.menuCursors[game.menuColumn][0][0]] <= 18) {
                              if (game.player.hp[0] >= game.player.hp[1]) {
                                 game.menuSteps[game.menuColumn] = 3;
                                 game.menuResult = 1;
                              } else {
                                 game.menuSteps[game.menuColumn] = 2;
                              }
                           } else if (game.actionIds[game.menuCursors[game.menuColumn][0][0]] == 19) {
                              if (game.player.mp[0] >= game.player.mp[1]) {
                                 game.menuSteps[game.menuColumn] = 3;
                                 game.menuResult = 1;
                              } else {
                                 game.menuSteps[game.menuColumn] = 2;
                              }
                           } else if (game.actionIds[game.menuCursors[game.menuColumn][0][0]] == 20) {
                              game.menuSteps[game.menuColumn] = 2;
                           } else if (game.actionIds[game.menuCursors[game.menuColumn][0][0]] == 22) {
                              if (game.stage != 0 && game.stage != 1 && game.stage != 2 && game.stage != 3) {
                                 game.menuSteps[game.menuColumn] = 2;
                              } else {
                                 game.menuSteps[game.menuColumn] = 3;
                                 game.menuResult = 1;
                              }
                           } else if (game.actionIds[game.menuCursors[game.menuColumn][0][0]] == 24) {
                              game.menuSteps[game.menuColumn] = 2;
                           } else if (game.actionIds[game.menuCursors[game.menuColumn][0][0]] == 25) {
                              game.menuSteps[game.menuColumn] = 2;
                           } else if (game.actionIds[game.menuCursors[game.menuColumn][0][0]] == 26) {
                              game.menuSteps[game.menuColumn] = 2;
                           } else if (game.actionIds[game.menuCursors[game.menuColumn][0][0]] == 27) {
                              if (game.player.specialType != -1) {
                                 if (game.player.specialLevel >= 5) {
                                    game.menuSteps[game.menuColumn] = 3;
                                    game.menuResult = 1;
                                 } else {
                                    game.menuSteps[game.menuColumn] = 2;
                                 }
                              } else {
                                 game.menuSteps[game.menuColumn] = 3;
                                 game.menuResult = 2;
                              }
                           } else if (game.actionIds[game.menuCursors[game.menuColumn][0][0]] == 28) {
                              if (game.player.lastDirection != 0 && game.player.lastDirection != 9) {
                                 if (game.player.roleSpecialLevel >= 5) {
                                    game.menuSteps[game.menuColumn] = 3;
                                    game.menuResult = 1;
                                 } else {
                                    game.menuSteps[game.menuColumn] = 2;
                                 }
                              } else {
                                 game.menuSteps[game.menuColumn] = 3;
                                 game.menuResult = 2;
                              }
                           } else if (game.actionIds[game.menuCursors[game.menuColumn][0][0]] == 29) {
                              if (game.player.wallDirection >= 6) {
                                 game.menuSteps[game.menuColumn] = 3;
                                 game.menuResult = 1;
                              } else {
                                 game.menuSteps[game.menuColumn] = 2;
                              }
                           }
                           break;
                        case 2:
                           // useItem runs before the follow-up checks, so the item's effect
                           // applies whichever branch is taken.
                           game.useItem(game.actionIds[game.menuCursors[game.menuColumn][0][0]]);
                           if (game.actionIds[game.menuCursors[game.menuColumn][0][0]] == 22) {
                              // On maps 16, 20 or 29, id 22 opens menu 32 of screen 7 with
                              // choices[0] cleared. On other maps it closes the menu, sets busy
                              // and starts a fade, with nextScene set to 3.
                              if (game.stage == 16 || game.stage == 20 || game.stage == 29) {
                                 game.initBattle();
                                 game.resetCursor();
                                 game.menuOpen = true;
                                 pushInt(game.gameState, 7);
                                 pushByte(game.menuState, 32);
                                 game.choices[0] = 0;
                              } else {
                                 game.menuSteps[game.menuColumn] = 0;
                                 game.menuResult = 0;
                                 pushInt(game.gameState, 7);
                                 pushByte(game.menuState, 0);
                                 game.menuOpen = false;
                                 game.inputLocked = true;
                                 game.startFade(2, 16, 2);
                                 game.nextScene = 3;
                              }

                              // Separately from the branch above, maps 13, 23 and 26 also refill
                              // hp and mp and call adjustLevel with player.levels[3].
                              if (game.stage == 13 || game.stage == 23 || game.stage == 26) {
                                 game.player.hp[0] = game.player.hp[1];
                                 game.player.mp[0] = game.player.mp[1];
                                 adjustLevel(game.player, game.player.levels[3]);
                              }
                           } else {
                              // Every other item ends in menuSteps 3 with menuResult 0.
                              game.menuSteps[game.menuColumn] = 3;
                              game.menuResult = 0;
                           }
                           break;
                        case 3:
                           game.menuSteps[game.menuColumn] = 0;
                           game.menuResult = 0;
                        }
                     }
                  }

                  // Back from menu 11 depends on menuSteps. State 0 closes to the field and copies
                  // imageSlots[0][weaponImageSlots[pose]] into imageSlots[0][slotIndex[0]]. State 1 goes to
                  // 0. State 2 goes to 1 on the role page or 0 on the item page. State 3 ignores
                  // back.
                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     game.setFlag(-7, 0);
                     game.setFlag(-11, 0);
                     switch(game.menuSteps[game.menuColumn]) {
                     case 0:
                        pushInt(game.gameState, 7);
                        pushByte(game.menuState, 0);
                        game.playMusic(game.musicState[0][0], -1);
                        game.menuOpen = false;
                        game.imageSlots[0][game.slotIndex[0]] = game.imageSlots[0][game.weaponImageSlots[game.player.lastDirection]];
                        break;
                     case 1:
                        game.menuSteps[game.menuColumn] = 0;
                        break;
                     case 2:
                        if (game.slotKinds[game.menuColumn] == 22) {
                           game.menuSteps[game.menuColumn] = 1;
                        }

                        if (game.slotKinds[game.menuColumn] == 23) {
                           game.menuSteps[game.menuColumn] = 0;
                        }
                     }
                  }
                  break;
               case 12:
                  this.handleAction();
                  break;
               case 13:
                  this.handleKeys();
                  break;
               case 28:
                  this.handleButtons();
                  break;
               case 30:
                  // Menu 30 closes only when vars[39] is 0 and flag 48 is set. closeOverlay runs
                  // after the state pairs are switched.
                  if ((game = this).vars[39] == 0 && game.getFlag(48) == 1) {
                     game.setFlag(48, 0);
                     game.menuOpen = false;
                     pushInt(game.gameState, 7);
                     pushByte(game.menuState, 0);
                     game.closeOverlay();
                  }
                  break;
               case 35:
                  // SMS purchase: 1 sending, 2 succeeded, 3 failed
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-6) == 1 || game.getFlag(-5) == 1) {
                     switch(game.purchaseStep) {
                     case 0:
                     case 4:
                        if (game.getFlag(-6) == 1) {
                           game.purchaseStep = 1;
                           boolean sent;
                           // Mode 0 builds the text from AudioPlayer's static tokens and the
                           // labels entry for state. State 2 uses order 1 and all other states use
                           // order 2. message[1] is the first argument to sendText and message[0]
                           // the second.
                           if (AudioPlayer.getMode() == 0) {
                              String[] message = game.battleId == 2 ? AudioPlayer.getOrder(1) : AudioPlayer.getOrder(2);
                              sent = SmsVerifier.sendText(
                                      message[1],
                                      message[0]
                                              + " 58 082 APP_ID "
                                              + AudioPlayer.getUserToken()
                                              + " "
                                              + AudioPlayer.getDeviceToken()
                                              + " "
                                              + AudioPlayer.getVersionToken()
                                              + " "
                                              + AudioPlayer.getChannelToken()
                                              + " "
                                              + AudioPlayer.getCarrierToken()
                                              + " "
                                              + labels[game.battleId]
                                              + " "
                                              + '0'
                                              + (game.battleId + 1)
                                              + " APP_ID"
                              );
                           } else {
                              // Other modes map state to a soundId for buildOrder: state 0 gives
                              // 1, state 2 gives 2, states 1, 4 and 6 give 3, and states 3 and 5
                              // give 4.
                              switch(game.battleId) {
                              case 0:
                                 sequence = 1;
                                 break;
                              case 1:
                                 sequence = 3;
                                 break;
                              case 2:
                                 sequence = 2;
                                 break;
                              case 3:
                                 sequence = 4;
                                 break;
                              case 4:
                                 sequence = 3;
                                 break;
                              case 5:
                                 sequence = 4;
                                 break;
                              case 6:
                                 sequence = 3;
                                 break;
                              default:
                                 break;
                              }

                              String[] message = audio.buildOrder(sequence, 58);
                              sent = SmsVerifier.sendText(message[1], message[0]);
                           }

                           // On success the state is saved first when vars[34] is negative, and
                           // then tick runs. The purchase itself is applied by a later confirm in
                           // sub-state 2.
                           if (sent) {
                              game.purchaseStep = 2;
                              if (game.vars[34] < 0) {
                                 game.saveState();
                              }

                              game.tick();
                           } else {
                              game.purchaseStep = 3;
                           }
                        }
                        break;
                     case 2:
                        // A later confirm applies the purchase for state. State 0 clears vars[47],
                        // vars[44] and eventId[0], resets the scene and unlocks tile 241.
                        // States 1, 5, 6 and 7 return to the field, with 1 and 6 restarting the
                        // music. States 2 and 3 restore the saved restoreGameState and
                        // restoreState pair.
                        switch(game.battleId) {
                        case 0:
                           game.releaseRoleImages(57);
                           game.vars[47] = 0;
                           game.vars[44] = 0;
                           game.eventId[0] = 0;
                           game.startSceneChange();
                           game.queueEvent(241);
                           break;
                        case 1:
                           game.menuOpen = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.menuState, 0);
                           game.playMusic(game.musicState[0][0], -1);
                           break;
                        case 2:
                        case 3:
                           pushInt(game.gameState, game.moveTicks);
                           pushByte(game.menuState, game.savedDialogState);
                           break;
                        // State 4 records itemBought and then falls through to the same return as
                        // state 7.
                        case 4:
                           game.bossTriggered = true;
                        case 7:
                           game.menuOpen = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.menuState, 0);
                           break;
                        case 5:
                           game.menuOpen = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.menuState, 0);
                           break;
                        case 6:
                           game.menuOpen = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.menuState, 0);
                           game.playMusic(game.musicState[0][0], -1);
                           break;
                        default:
                           break;
                        }
                        // The sub-state goes back to 0 after any result, so another send can
                        // start.
                        game.purchaseStep = 0;
                        break;
                     case 3:
                        // After a failure, a confirm only resets the sub-state and restarts the
                        // music, staying on this menu.
                        game.purchaseStep = 0;
                        game.playMusic(game.musicState[0][0], -1);
                        break;
                     default:
                        break;
                     }

                     // resetFlags runs after every confirm branch, so a -5 or 53 press never stays
                     // latched.
                     game.resetFlags();
                  } else if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     game.resetFlags();
                     switch(game.purchaseStep) {
                     case 0:
                     case 4:
                        switch(game.battleId) {
                        case 0:
                           game.menuOpen = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.menuState, 0);
                           game.queueEvent(254);
                           break;
                        case 1:
                        case 2:
                           pushInt(game.gameState, game.gameState[1]);
                           pushByte(game.menuState, game.menuState[1]);
                           break;
                        case 3:
                        case 4:
                           pushInt(game.gameState, game.gameState[1]);
                           pushByte(game.menuState, game.menuState[1]);
                           break;
                        case 5:
                           game.menuOpen = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.menuState, 0);
                           break;
                        case 6:
                           game.setAnimation((Actor) game.player, 0, 0);
                           game.menuOpen = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.menuState, 0);
                           break;
                        case 7:
                           game.menuOpen = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.menuState, 0);
                           break;
                        default:
                           break;
                        }
                        break;
                     case 2:
                     case 3:
                        game.playMusic(game.musicState[0][0], -1);
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               case 36:
                  // Only panel ids 61 to 64 are shown; any other value of popupIds[0] leaves this
                  // menu idle.
                  switch(popupIds[0]) {
                  case 61:
                  case 62:
                  case 63:
                  case 64:
                     this.handleKeyEvent(popupIds[0]);
                     break;
                  default:
                     break;
                  }
                  break;
               case 37:
                  this.handleMenu();
                  break;
               case 40:
                  // menuIds[renderer.focusIndex] picks the action. 50 and 51 start stages 2 and 3. 52
                  // sets vars[131] to 1 and opens menu 41 with a fresh cursor and selection.
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     switch(game.menuIds[game.renderer.focusIndex]) {
                     case 50:
                        game.beginStage(2);
                        break;
                     case 51:
                        game.beginStage(3);
                        break;
                     case 52:
                        game.vars[131] = 1;
                        game.resetCursor();
                        game.initBattle();
                        game.renderer.updateScrollWidths();
                        pushInt(game.gameState, 4);
                        pushByte(game.menuState, 41);
                     }

                     game.resetFlags();
                  }

                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     // When the previous menu was 35 or 41 of screen 4, back uses the saved
                     // restore pair instead of the previous entries.
                     if (game.gameState[1] == 4 && game.menuState[1] == 35 || game.gameState[1] == 4 && game.menuState[1] == 41) {
                        pushInt(game.gameState, game.moveTicks);
                        pushByte(game.menuState, game.savedDialogState);
                     } else {
                        pushInt(game.gameState, game.gameState[1]);
                        pushByte(game.menuState, game.menuState[1]);
                     }
                  }

                  // Flags -1 or 50 move the highlight up with wrap-around; with three menuIds,
                  // focusIndex 0 becomes 2.
                  if (game.getFlag(-1) == 1 || game.getFlag(50) == 1) {
                     if (game.renderer.focusIndex <= 0) {
                        game.renderer.focusIndex = game.menuIds.length - 1;
                     } else {
                        --game.renderer.focusIndex;
                     }
                  }

                  // Flags -2 or 56 move it down, and at the last entry it wraps to 0.
                  if (game.getFlag(-2) == 1 || game.getFlag(56) == 1) {
                     if (game.renderer.focusIndex >= game.menuIds.length - 1) {
                        game.renderer.focusIndex = 0;
                     } else {
                        ++game.renderer.focusIndex;
                     }
                  }

                  // All flags are cleared on every frame in this menu, so a key not handled above
                  // is dropped.
                  game.resetFlags();
                  break;
               case 41:
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     // actionTypes 56 to 60 all start stage 4, storing the id minus 56 in
                     // vars[128]; for example, 58 stores 2.
                     switch(game.actionTypes[game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0]]) {
                     case 56:
                        game.vars[128] = 0;
                        game.beginStage(4);
                        break;
                     case 57:
                        game.vars[128] = 1;
                        game.beginStage(4);
                        break;
                     case 58:
                        game.vars[128] = 2;
                        game.beginStage(4);
                        break;
                     case 59:
                        game.vars[128] = 3;
                        game.beginStage(4);
                        break;
                     case 60:
                        game.vars[128] = 4;
                        game.beginStage(4);
                     }

                     game.resetFlags();
                  }

                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     // Coming from menu 35, back depends on vars[131]. A value of 1 reopens menu
                     // 40 at its first entry, 2 returns to the field, and any other value stays
                     // here.
                     if (game.gameState[1] == 4 && game.menuState[1] == 35) {
                        if (game.vars[131] == 1) {
                           pushInt(game.gameState, 4);
                           pushByte(game.menuState, 40);
                           game.renderer.focusIndex = 0;
                        } else if (game.vars[131] == 2) {
                           game.menuOpen = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.menuState, 0);
                        }
                     } else {
                        pushInt(game.gameState, game.gameState[1]);
                        pushByte(game.menuState, game.menuState[1]);
                     }
                  }

                  game.resetFlags();
                  break;
               case 43:
                  // Menu 43 hands control to the renderer after stopping the music. Back goes to
                  // menu 1 of screen 4.
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     game.resetFlags();
                     game.stopMusic();
                     game.renderer.requestStop();
                  }

                  if (game.getFlag(-7) == 1) {
                     game.resetFlags();
                     pushInt(game.gameState, 4);
                     pushByte(game.menuState, 1);
                  }
                  break;
               case 50:
                  // Menu 50 confirms through nextTurn and backs out to menu 2 of screen 7.
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     game.resetFlags();
                     game.nextTurn();
                  }

                  if (game.getFlag(-7) == 1) {
                     game.resetFlags();
                     pushInt(game.gameState, 7);
                     pushByte(game.menuState, 2);
                  }
                  break;
               default:
                  break;
               }
               break;
            case 7:
               switch(this.menuState[0]) {
               case 0:
                  // The field takes input only while vars[58] is 0. Each block below tests its own
                  // flag, so several can act in one frame, and later blocks see menuOpen already
                  // set by earlier ones.
                  if (this.vars[58] == 0) {
                     // Flag -6 opens menu 2 with the cursor placed on entry 4 and the music
                     // stopped.
                     if ((game = this).getFlag(-6) == 1) {
                        game.setFlag(-6, 0);
                        game.clearEvent();
                        game.menuOpen = true;
                        pushByte(game.menuState, 2);
                        game.initBattle();
                        game.resetCursor();
                        game.stopMusic();
                        game.menuCursors[0][0][0] = 4;
                     }

                     // Flag 48 opens the map view, menu 13. The camera position is divided by 320
                     // and shifted by roomInfo for the current map: cameraPos[0] = 1000 on
                     // roomId 2 gives 3 + roomInfo[11].
                     if (game.getFlag(48) == 1) {
                        game.setFlag(48, 0);
                        game.resetFlags();
                        game.initBattle();
                        game.vars[17] = (short)(game.cameraPos[0] / 320 + game.roomInfo[game.roomId * 5 + 1]);
                        game.vars[18] = (short)(game.cameraPos[1] / 320 + game.roomInfo[game.roomId * 5 + 2]);
                        game.clearEvent();
                        game.menuOpen = true;
                        pushInt(game.gameState, 7);
                        pushByte(game.menuState, 13);
                     }

                     // Flag -7 opens the item menu (4, 11) with lists refreshed for page 0.
                     if (game.getFlag(-7) == 1) {
                        game.setFlag(-7, 0);
                        game.resetFlags();
                        game.clearEvent();
                        game.stopMusic();
                        game.resetCursor();
                        game.initBattle();
                        game.menuOpen = true;
                        pushInt(game.gameState, 4);
                        game.refreshLists(0);
                        pushByte(game.menuState, 11);
                        game.fade[0] = 0;
                     }

                     // Flag 42 calls resetState only when itemCounts[3] is exactly 1. Flag 35 is
                     // only cleared.
                     if (game.itemCounts[3] == 1 && game.getFlag(42) == 1) {
                        game.setFlag(42, 0);
                        game.resetFlags();
                        game.resetState();
                     }

                     if (game.getFlag(35) == 1) {
                        game.setFlag(35, 0);
                        game.resetFlags();
                     }

                     // Field actions run only when no menu is open and player.stateFlags[9] is clear.
                     if (!game.menuOpen && !game.player.stateFlags[9]) {
                        game.updateActions();
                     }
                  }
                  break;
               case 2:
                  this.updateCursor();
                  // Menu 2 dispatches on the opcode of the highlighted entry.
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     switch(game.opcodes[game.menuCursors[game.menuColumn][game.menuSteps[game.menuColumn]][0]]) {
                     // Opcode 2 prepares menu 4 to cycle vars[66] over two values.
                     case 2:
                        game.stopMusic();
                        game.vars[66] = 0;
                        game.vars[67] = 2;
                        game.initBattle();
                        pushInt(game.gameState, 4);
                        pushByte(game.menuState, 4);
                        break;
                     case 6:
                        game.stopMusic();
                        pushInt(game.gameState, 4);
                        pushByte(game.menuState, 3);
                        break;
                     case 20:
                        pushInt(game.gameState, 4);
                        pushByte(game.menuState, 50);
                        break;
                     // Opcode 26 closes back to the field. Opcode 30 opens the map view exactly as
                     // flag 48 does from the field.
                     case 26:
                        pushByte(game.menuState, 0);
                        game.playMusic(game.musicState[0][0], -1);
                        game.menuOpen = false;
                        break;
                     case 30:
                        game.playMusic(game.musicState[0][0], -1);
                        game.menuOpen = true;
                        pushInt(game.gameState, 7);
                        pushByte(game.menuState, 13);
                        game.initBattle();
                        game.vars[17] = (short)(game.cameraPos[0] / 320 + game.roomInfo[game.roomId * 5 + 1]);
                        game.vars[18] = (short)(game.cameraPos[1] / 320 + game.roomInfo[game.roomId * 5 + 2]);
                        break;
                     // Opcode 31 saves through saveState2, and opcode 33 calls resetState only
                     // when itemCounts[3] is 1. Both leave the menu open.
                     case 31:
                        game.saveState2();
                        break;
                     case 33:
                        if (game.itemCounts[3] == 1) {
                           game.resetState();
                        }
                        break;
                     // Opcode 67 shows panel 62 through menu 36 of screen 4.
                     case 67:
                        popupIds[0] = 62;
                        pushInt(game.gameState, 4);
                        pushByte(game.menuState, 36);
                     }

                     game.resetFlags();
                  }

                  // Back closes to the field from any entry.
                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     pushByte(game.menuState, 0);
                     game.playMusic(game.musicState[0][0], -1);
                     game.menuOpen = false;
                     game.resetFlags();
                  }
                  break;
               case 13:
                  this.handleKeys();
                  break;
               case 19:
                  // Menu 19 has three pages, chosen by menuResult.
                  if ((game = this).menuResult == 0) {
                     if (game.getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                        // With vars[123] = 1, a confirm runs event 3 and moves to map 3 on screen
                        // 35. nextScene is set to 3 just before it is copied into stage.
                        if (game.vars[123] == 1) {
                           game.nextScene = 3;
                           game.onEvent(3);
                           game.vars[47] = 0;
                           game.vars[44] = 0;
                           game.eventId[0] = 0;
                           game.stage = game.nextScene;
                           game.roomId = 0;
                           pushInt(game.gameState, 35);
                           game.phaseTimers[2] = 0;
                        } else if (game.vars[123] == 2) {
                           game.resetFlags();
                           --game.itemCounts[21];
                           game.player.hp[0] = game.player.hp[1];
                           game.player.mp[0] = game.player.mp[1];
                           game.player.stateFlags[1] = false;
                           game.player.hit = true;
                           setAction(game.player, 0, 0);
                           game.timers[0] = 10;
                           game.drawPart(game.player, 19, 79, 0, 0, game.player.facing, 28, 1, 1, -1, 1, 0);
                           game.player.statusTimers[0] = 2;
                           game.menuOpen = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.menuState, 0);
                           game.playMusic(game.musicState[1][0], -1);
                        }
                     }

                     // Back on page 0 acts only when vars[123] is 2. enemies is set to null and
                     // the game moves to screen 32 with the music stopped.
                     if (game.getFlag(-7) == 1 && game.vars[123] == 2) {
                        game.resetFlags();
                        game.menuOpen = false;
                        game.enemies = null;
                        pushInt(game.gameState, 32);
                        game.phaseTimers[2] = 0;
                        game.stopMusic();
                     }
                  } else if (game.menuResult == 1) {
                     // Page 1 repeats the same restore on confirm, while back moves to page 2
                     // instead of leaving.
                     if (game.getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                        game.resetFlags();
                        --game.itemCounts[21];
                        game.player.hp[0] = game.player.hp[1];
                        game.player.mp[0] = game.player.mp[1];
                        game.player.stateFlags[1] = false;
                        game.player.hit = true;
                        setAction(game.player, 0, 0);
                        game.timers[0] = 10;
                        game.drawPart(game.player, 19, 79, 0, 0, game.player.facing, 28, 1, 1, -1, 1, 0);
                        game.player.statusTimers[0] = 2;
                        game.menuOpen = false;
                        pushInt(game.gameState, 7);
                        pushByte(game.menuState, 0);
                        game.playMusic(game.musicState[1][0], -1);
                     }

                     if (game.getFlag(-7) == 1) {
                        game.menuResult = 2;
                        game.setFlag(-7, 0);
                     }
                  } else if (game.menuResult == 2) {
                     // The && test reads battleStats only once a confirm flag is set. Stage 1
                     // starts only when battleStats[0][3] is at least battleStats[0][2].
                     if ((game.getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) && battleStats[0][3] >= battleStats[0][2]) {
                        game.beginStage(1);
                     }

                     if (game.getFlag(-7) == 1) {
                        game.resetFlags();
                        game.menuOpen = false;
                        game.enemies = null;
                        pushInt(game.gameState, 32);
                        game.phaseTimers[2] = 0;
                        game.stopMusic();
                     }
                  }

                  // Only these four flags are cleared, so other latched flags survive into the
                  // next frame.
                  game.setFlag(53, 0);
                  game.setFlag(-6, 0);
                  game.setFlag(-7, 0);
                  game.setFlag(-5, 0);
                  break;
               case 23:
                  // Menus 23, 25 and 31 close to the field on any of four flags and reset
                  // eventId[0].
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1 || game.getFlag(-7) == 1) {
                     game.resetFlags();
                     game.menuOpen = false;
                     pushInt(game.gameState, 7);
                     pushByte(game.menuState, 0);
                     game.eventId[0] = 0;
                  }
                  break;
               case 24:
                  // Menu 24 opens menu 28 of screen 4 after clearing one slotTable column chosen
                  // by the weapon's new level, weaponRank. Level 2 clears
                  // column 3, level 3 clears 5 and level 4 clears 7 (the enchant slot opens from
                  // locked, -1, to empty), each also setting the first two entries of the cursor
                  // triple to 0, 1 or 2. Other levels skip both steps.
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1 || game.getFlag(-7) == 1) {
                     game.resetFlags();
                     game.resetCursor();
                     game.initBattle();
                     game.renderer.updateScrollWidths();
                     game.menuSteps[game.menuColumn] = 1;
                     game.menuResult = 0;
                     if (game.player.weaponRank == 2) {
                        game.slotTable[game.player.stance][3] = 0;
                        game.menuCursors[0][0][0] = 0;
                        game.menuCursors[0][0][1] = 0;
                        game.menuCursors[0][0][2] = 0;
                     } else if (game.player.weaponRank == 3) {
                        game.slotTable[game.player.stance][5] = 0;
                        game.menuCursors[0][0][0] = 1;
                        game.menuCursors[0][0][1] = 1;
                        game.menuCursors[0][0][2] = 0;
                     } else if (game.player.weaponRank == 4) {
                        game.slotTable[game.player.stance][7] = 0;
                        game.menuCursors[0][0][0] = 2;
                        game.menuCursors[0][0][1] = 2;
                        game.menuCursors[0][0][2] = 0;
                     }

                     game.vars[32] = 0;
                     game.stopMusic();
                     game.menuOpen = true;
                     game.refreshLists(1);
                     pushInt(game.gameState, 4);
                     pushByte(game.menuState, 28);
                     game.renderer.updateScrollWidths();
                  }
                  break;
               case 25:
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1 || game.getFlag(-7) == 1) {
                     game.resetFlags();
                     game.menuOpen = false;
                     pushInt(game.gameState, 7);
                     pushByte(game.menuState, 0);
                     game.eventId[0] = 0;
                  }
                  break;
               case 31:
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1 || game.getFlag(-7) == 1) {
                     game.resetFlags();
                     game.menuOpen = false;
                     pushInt(game.gameState, 7);
                     pushByte(game.menuState, 0);
                     game.eventId[0] = 0;
                  }
                  break;
               case 32:
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1) {
                     // choices[0] must be at least 70. Below that, the confirm is ignored and the
                     // flags stay set.
                     if (game.choices[0] >= 70) {
                        // The event depends on the map: 13, 23 or 26 run event 2, 16 or 29 run
                        // event 3, and 20 runs event 4. Other maps run none but still move on to
                        // screen 35.
                        if (game.stage != 13 && game.stage != 23 && game.stage != 26) {
                           if (game.stage == 16 || game.stage == 29) {
                              game.onEvent(3);
                           } else if (game.stage == 20) {
                              game.onEvent(4);
                           }
                        } else {
                           game.onEvent(2);
                        }

                        game.phases[0] = 3;
                        game.nextScene = 3;
                        game.resetFlags();
                        game.menuOpen = false;
                        game.vars[47] = 0;
                        game.vars[44] = 0;
                        game.eventId[0] = 0;
                        game.stage = game.nextScene;
                        game.roomId = 0;
                        pushInt(game.gameState, 35);
                        game.phaseTimers[2] = 0;
                        game.choices[0] = 0;
                     }
                  }
                  break;
               case 33:
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1) {
                     // Input waits until renderer.animTick reaches 84.
                     if (game.renderer.animTick >= 84) {
                        pushByte(game.menuState, 0);
                        pushInt(game.gameState, 7);
                        game.menuOpen = false;
                        // Returns to the field in either case; only a matching triple unlocks a
                        // tile.
                        if (matchTriple(game.comboIndices) != -1) {
                           game.queueEvent(matchTriple(game.comboIndices) + 130);
                        }
                     }
                  }
                  break;
               case 34:
                  // Back closes this menu only when scrollY is not negative and advanceScroll
                  // returns true. vars[127] then picks tile 39 for 1 or 255 for 2, and is cleared
                  // afterwards.
                  // The picture scrolls in from scrollY -120 (set by event 254) to 0, 4 px a frame;
                  // back closes the menu only once it has arrived.
                  if (this.renderer.scrollY < 0) {
                     this.renderer.scrollY += 4;
                  }
                  if ((game = this).getFlag(-7) == 1 && game.renderer.scrollY >= 0) {
                     if (game.advanceScroll()) {
                        pushInt(game.gameState, 7);
                        pushByte(game.menuState, 0);
                        game.inputLocked = false;
                        game.menuOpen = true;
                        if (game.vars[127] == 1) {
                           game.queueEvent(39);
                        } else if (game.vars[127] == 2) {
                           game.queueEvent(255);
                        }

                        game.vars[127] = 0;
                     }
                  }
                  break;
               default:
                  break;
               }
               break;
            case 27:
               // Screen 27 runs the stage on flag -7.
               if ((game = this).getFlag(-7) == 1) {
                  game.setFlag(-7, 0);
                  game.runStage();
               }
               break;
            case 28:
               // Screen 28 moves on with -7 only once activeBoss.roleId is 55 and vars[74] has
               // reached 0. vars[74] is not lowered in this method.
               if ((game = this).activeBoss.roleId == 55) {
                  if (game.vars[74] == 0 && game.getFlag(-7) == 1) {
                     game.setFlag(-7, 0);
                     game.nextTurn();
                     game.eventId[0] = 0;
                  }
               }
               break;
            case 42: {
               game = this;
               // The images are loaded before input is checked, so both are present even if a key
               // is handled on the first frame.
               String[] fileNames = new String[]{"sign_0", "sign_1"};

               for (int i = 0; i < bannerImages.length; ++i) {
                  if (bannerImages[i] == null) {
                     bannerImages[i] = Utils.loadImage("/QQTuiJian/" + fileNames[i] + ".png");
                  }
               }

               // Accept restores and decline mutes the music volume through MediaPlayerHelper (saved
               // at once); both then share the same exit. They start sequence 55 and go to screen 28, setting the
               // vars[74] wait to 1000 when vars[34] is negative or 25 otherwise.
               if (game.getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                  game.resetFlags();
                  MediaPlayerHelper.restoreVolume(1);
                  MediaPlayerHelper.saveState();
                  game.phaseTimers[0] = game.phaseTimers[1];
                  clearSpriteCache(29);
                  game.releaseRoleImages(29);
                  game.playMusic(4, -1);
                  game.startSequence(55);
                  pushInt(game.gameState, 28);
                  pushByte(game.menuState, 0);
                  game.menuOpen = false;
                  if (game.vars[34] < 0) {
                     game.vars[74] = 1000;
                  } else {
                     game.vars[74] = 25;
                  }
               }

               // The decline path differs only in calling muteVolume instead of restoreVolume.
               if (game.getFlag(-7) == 1) {
                  game.resetFlags();
                  MediaPlayerHelper.muteVolume(1);
                  MediaPlayerHelper.saveState();
                  game.phaseTimers[0] = game.phaseTimers[1];
                  clearSpriteCache(29);
                  game.releaseRoleImages(29);
                  game.playMusic(4, -1);
                  game.startSequence(55);
                  pushInt(game.gameState, 28);
                  pushByte(game.menuState, 0);
                  game.menuOpen = false;
                  if (game.vars[34] < 0) {
                     game.vars[74] = 1000;
                  } else {
                     game.vars[74] = 25;
                  }
               }
               break;
            }
            default:
               break;
            }
         }
      }

      // vars[3] delays updateState: with vars[3] = 2, the next two frames only count down and the
      // third calls it.
      if (this.vars[3] > 0) {
         --this.vars[3];
      } else {
         this.updateState();
      }

      // vars[29] falls on every frame with no floor. Once it is 0 or less, viewportDelay is set to
      // 80 on every frame.
      --this.vars[29];
      // vars[124] stops at 0, which lets processEvent run again above.
      if (this.vars[124] > 0) {
         --this.vars[124];
      }

      if (this.vars[29] <= 0) {
         this.viewportDelay = 80;
      }

      // Play time advances only while playTime[0] is below playTime[2]. playTime[1] counts frames,
      // and every 45000 frames adds one to playTime[0].
      if (this.playTime[0] < this.playTime[2]) {
         ++this.playTime[1];
         if (this.playTime[1] >= 45000) {
            ++this.playTime[0];
            this.playTime[1] = 0;
            // The thresholds are checked on each rollover, so after the fifth unit both 121 and
            // 122 are unlocked again. queueEvent is called repeatedly for tiles already reached.
            if (this.playTime[0] >= 2) {
               this.queueEvent(121);
            }

            if (this.playTime[0] >= 5) {
               this.queueEvent(122);
            }

            if (this.playTime[0] >= 10) {
               this.queueEvent(123);
            }
         }
      }

   }

    /*
     * Draws one frame for whichever screen is current. drawScene switches on gameState[0], and for
     * screens 4 and 7 also on menuState[0], then passes each case to the shared renderer along with
     * the images, sprite tables and per-cursor arrays the class holds; menuSteps and menuCursors are
     * both indexed by menuColumn. Gameplay frames are painted back to front: background, front tile
     * layers, layerB, effects, drops, actors, enemies, player, the groundTiles foreground, boxes, HUD,
     * labels and then an overlay. Several vars entries are one-frame flags that this method clears
     * after drawing them. After the switch, most screens also get a scroll bar and a fade.
     */

	/**
	 * Runs once per frame; it has no return value and works only through the renderer and the
	 * static GameMenuCanvas helpers. Some branches also change state, such as the vars flags, the
	 * ticker counters and logoImages.
	 */
	public final void drawScene() {
		switch(gameState[0]) {
			case 4:
				// Menu-style screen, where each sub-state draws a single page and values without a
				// case draw nothing.
				switch(menuState[0]) {
					case 1:
						{
							renderer.drawMainMenu(menuCursors[menuColumn], menuResult, target, images, bannerImages);
							break;
						}
					case 3:
						{
							renderer.drawSettings(images, soundSettings);
							break;
						}
					case 4:
						{
							renderer.drawHelp(images, cursor, vars[66], vars[67]);
							break;
						}
					case 5:
						{
							renderer.drawAbout(images);
							break;
						}
					case 6:
						{
							renderer.drawMain(buttonImages, buttons, 3);
							break;
						}
					case 11:
						{
							// The page kind for the current cursor comes from slotKinds, and only the
							// codes 21 to 25 are handled.
							switch (slotKinds[menuColumn]) {
								case 21:
									{
										renderer.drawStatusPanel(images, bonusStats[0], slotTable, player);
										break;
									}
								case 22:
									{
										renderer.drawWeaponPanel(images, menuSteps[menuColumn], menuResult, cursor, slotTable, weaponProficiency, slotOrder, menuCursors[menuColumn], player, texts[1]);
										break;
									}
								case 23:
									{
										renderer.drawItemPanel(images, menuSteps[menuColumn], cursor, actionIds, menuCursors[menuColumn], itemCounts, texts[1][0]);
										break;
									}
								case 24:
									{
										renderer.drawEnchantPage(images, cursor, enchantPageIds, milestones, menuCursors[menuColumn], player, texts[1][0]);
										break;
									}
								case 25:
									{
										renderer.drawStatsPage(images, cursor, collectionRows, menuCursors[menuColumn], texts[1][0]);
										break;
									}
							}
							break;
						}
					case 12:
						{
							// itemTypes[menuColumn] picks the item panel (27) or the shop dialog
							// (28); any other value leaves the panel blank.
							switch (itemTypes[menuColumn]) {
								case 27:
									{
										renderer.drawShopDialog(images, cursor, menuResult, itemCounts, itemIds, menuSteps[menuColumn], menuCursors[menuColumn], player, texts[1][0]);
										break;
									}
								case 28:
									{
										renderer.drawTradeScreen(images, cursor, menuResult, itemCounts, shopItems, slotItems, slotTable, menuSteps[menuColumn], menuCursors[menuColumn], player, texts[1][0]);
										break;
									}
							}
							break;
						}
					case 28:
						{
							renderer.drawEnchantScreen(images, slotTable, enchantOffers, cursor, milestones, menuSteps[menuColumn], menuResult, menuCursors[menuColumn], player, texts[1][0]);
							break;
						}
					case 35:
						{
							renderer.drawPurchaseDialog(images, battleId, purchaseStep, rate, purchaseTexts);
							break;
						}
					case 36:
						{
							switch (popupIds[0]) {
								case 61:
								case 62:
								case 63:
								case 64:
									{
										renderer.drawPopup(popupIds[0]);
										break;
									}
							}
							break;
						}
					case 37:
						{
							// An empty score table skips the ranking and calls the static
							// drawLoading in its place.
							if (players.length > 0) {
								renderer.drawRanking();
							} else {
								GameMenuCanvas.drawLoading();
							}
							break;
						}
					case 40:
						{
							renderer.drawLevelUp(images, cursor, renderer.focusIndex);
							break;
						}
					case 41:
						{
							// Passes a single timer row, chosen by the cursor's key state.
							renderer.drawWeaponEnchant(images, comboEnchants, cursor, menuCursors[menuColumn][menuSteps[menuColumn]]);
							break;
						}
					case 43:
						{
							renderer.drawConfirmQuit(images);
							break;
						}
					case 50:
						{
							renderer.drawConfirmMenu(images);
							break;
						}
				}
				break;
			// Gameplay screen. Everything is drawn in a fixed order, so later draws cover earlier
			// ones.
			case 7:
				{
					MathUtil scene = this;
					// vars[1] == 1 is a one-frame flag: the play area is only filled, every
					// world layer is skipped, and the flag is cleared further down.
					if(scene.vars[1] == 1) {
						GameMenuCanvas.fillArea(0, 20, 240, 284, 16777215);
					} else {
						// The background color is indexed by sceneGroup, the same index that picks the
						// frame set for the tile layers.
						GameMenuCanvas.fillArea(0, 0, 240, 320, scene.groupColors[scene.sceneGroup]);
						for(int i = 0; i < 2; i++) {
							if(scene.frontTiles[i] != null) {
								// Only modules 0 to 3 draw the front tiles; for any other module
								// value both front layers are skipped.
								switch(scene.mapModule) {
									case 0:
									case 1:
									case 2:
									case 3:
										{
											// The first front layer is drawn with no scroll
											// offset, so it stays fixed on screen.
											if(i == 0) {
												GameMenuCanvas.drawSpriteList(scene.frontTiles[i], scene.frames[scene.sceneGroup], 0, 0, scene.mapModules[scene.mapModule], null, 0, 20, 240, 284);
											}
											// Airborne ambientExtras sprites are drawn between the two
											// front layers, but only for frame sets 1 and 5.
											if(scene.sceneGroup == 1 || scene.sceneGroup == 5) {
												if(scene.ambientExtras != null && scene.ambientExtras.length > 0) {
													for(int j = 0; j < scene.ambientExtras.length; j++) {
														if(scene.ambientExtras[j] != null) {
															if(!scene.ambientExtras[j].animDone) {
																scene.renderer.drawUnit(scene.ambientExtras[j], scene.images, 0, 0);
															}
														}
													}
												}
											}
											// Runs on every pass of the i loop, so when both front
											// layers exist the overlay is drawn twice.
											if(scene.mapModule == 1) {
												drawLayerOverlay(0);
											} else {
												if(scene.mapModule == 2) {
													drawLayerOverlay(2);
												}
											}
											if(i == 1) {
												// the second layer wraps around every 240 pixels
												int wraps = scene.frontScroll[i][0] / 240;
												GameMenuCanvas.drawSpriteList(scene.frontTiles[i], scene.frames[scene.sceneGroup], scene.frontScroll[i][0] - wraps * 240 + scene.vars[19], 0, scene.mapModules[scene.mapModule], null, 0, 20, 240, 284);
												GameMenuCanvas.drawSpriteList(scene.frontTiles[i], scene.frames[scene.sceneGroup], scene.frontScroll[i][0] - (wraps + 1) * 240 + scene.vars[19], 0, scene.mapModules[scene.mapModule], null, 0, 20, 240, 284);
											}
											break;
										}
								}
							}
						}
						// One-shot fill that covers the background just drawn; the flag is cleared
						// right away.
						if(scene.vars[120] == 1) {
							GameMenuCanvas.fillArea(0, 0, 240, 320, 0);
							scene.vars[120] = 0;
						}
						// Every layerB layer scrolls with the camera, unlike the front layers.
						for(int i = 0; i < scene.layerB.length; i++) {
							GameMenuCanvas.drawSpriteList(scene.layerB[i], scene.frames[scene.sceneGroup], scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20], scene.mapModules[scene.mapModule], null, 0, 20, 240, 284);
						}
						if(scene.roomEffects != null) {
							// Only effect boxes 0 to 4 are drawn here, and only when column 11 is
							// 0, drawn at (0, 0); the higher boxes are drawn later.
							for(int i = 0; i < 5; i++) {
								if(scene.roomEffects.boxes[i][11] == 0) {
									scene.drawFrame(scene.roomEffects.boxes[i], 0, 0);
								}
							}
						}
						if(scene.breakables != null) {
							for(int i = 0; i < scene.breakables.length; i++) {
								if(scene.breakables[i] != null) {
									scene.renderer.drawUnit(scene.breakables[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
								}
							}
						}
						if(scene.effects != null) {
							for(int i = 0; i < scene.effects.length; i++) {
								if(scene.effects[i] != null) {
									// For each effect and drop, the first box is drawn at the
									// entity's own x and y before the sprite.
									scene.drawFrame(scene.effects[i].boxes[0], scene.effects[i].x, scene.effects[i].y);
									scene.renderer.drawUnit(scene.effects[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
								}
							}
						}
						if(scene.drops != null) {
							for(int i = 0; i < scene.drops.length; i++) {
								if(scene.drops[i] != null) {
									scene.drawFrame(scene.drops[i].boxes[0], scene.drops[i].x, scene.drops[i].y);
									scene.renderer.drawUnit(scene.drops[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
								}
							}
						}
						if(scene.bonusItems != null) {
							for(int i = 0; i < scene.bonusItems.length; i++) {
								if(scene.bonusItems[i] != null) {
									scene.renderer.drawUnit(scene.bonusItems[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
								}
							}
						}
						if(scene.activeSprites != null) {
							for(int i = 0; i < scene.activeSprites.length; i++) {
								if(scene.activeSprites[i] != null) {
									// Only activeSprites flagged dead are drawn, and only when
									// their definition slot is loaded.
									if(scene.activeSprites[i].dead) {
										if(SpriteData.roleCache[scene.activeSprites[i].roleId] != null) {
											scene.renderer.drawUnit(scene.activeSprites[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
											for(int j = 0; j < scene.activeSprites[i].boxes.length; j++) {
												// Column 11 of a box sets its anchor. With 0 the box
												// is drawn at (0, 0). For other values, box 0
												// follows the player raised by markerHeight, and
												// later boxes use their own columns 5 and 6.
												if(scene.activeSprites[i].boxes[j][11] == 0) {
													scene.drawFrame(scene.activeSprites[i].boxes[j], 0, 0);
												} else {
													if(j == 0) {
														if(scene.menuOpen) {
															continue;
														}
														scene.drawFrame(scene.activeSprites[i].boxes[j], scene.player.x, scene.player.y + scene.markerHeight);
													} else {
														scene.drawFrame(scene.activeSprites[i].boxes[j], scene.activeSprites[i].boxes[j][5], scene.activeSprites[i].boxes[j][6]);
													}
												}
											}
										}
									}
								}
							}
						}
						if(scene.actors != null) {
							for(int i = 0; i < scene.actors.length; i++) {
								if(scene.actors[i] != null) {
									// All actors are gated on definition slot 37, not on their own
									// roleId.
									if(SpriteData.roleCache[37] != null) {
										scene.renderer.drawUnit(scene.actors[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
										for(int j = 0; j < scene.actors[i].boxes.length; j++) {
											if(scene.actors[i].boxes[j][11] == 0) {
												scene.drawFrame(scene.actors[i].boxes[j], 0, 0);
											} else {
												if(j == 0) {
													if(scene.menuOpen) {
														continue;
													}
													scene.drawFrame(scene.actors[i].boxes[j], scene.player.x, scene.player.y + scene.markerHeight);
												} else {
													scene.drawFrame(scene.actors[i].boxes[j], scene.actors[i].boxes[j][5], scene.actors[i].boxes[j][6]);
												}
											}
										}
									}
								}
							}
						}
					}
					// scrolling notice; hidden again after a few passes
					if(scene.scoreNoticePending) {
						int lineHeight = Utils.fonts[0].getHeight();
						noticeScroll[1] = 0;
						String notice = "\u83b7\u5f97\u79ef\u5206,\u8bf7\u5728\u6682\u505c\u83dc\u5355\u4e2d\u4e0a\u4f20\u79ef\u5206\u53c2\u4e0eQQ\u6392\u884c\u699c";
						noticeScroll[1] += lineHeight * notice.length() + 240;
						noticeScroll[0] += 2;
						// The first time through, the count goes 0, then 1, then 2, and the third
						// wrap hides the notice. The count is then reset to 0 and incremented, so
						// it is left at 1.
						if(noticeScroll[0] >= noticeScroll[1] || noticeScroll[0] < 0) {
							if(mode >= 2) {
								scene.scoreNoticePending = false;
								mode = 0;
							}
							mode++;
							noticeScroll[0] = 0;
						}
						Utils.drawTextLine(GameMenuCanvas.graphics, notice, 240 - noticeScroll[0], 80, 36, 16711680, Utils.fonts[0]);
					}
					// Blackout over the play area; unlike flags 110, 120 and 125, this one is not
					// cleared here.
					if(scene.vars[111] == 1) {
						GameMenuCanvas.fillArea(0, 20, 240, 284, 0);
					}
					// One-frame band fill; vars[110] is cleared after the world is drawn.
					if(scene.vars[110] == 1) {
						GameMenuCanvas.fillArea(0, 90, 240, 37, 16777215);
					}
					if(scene.enemies != null) {
						for(int i = 0; i < scene.enemies.length; i++) {
							if(scene.enemies[i] != null) {
								// First enemy pass: active enemies with roleId 1 to 13.
								// Their sprite needs inPlay, but drawSprites and their children
								// are drawn whether active or not.
								if(scene.enemies[i].active) {
									if(scene.enemies[i].roleId > 0) {
										if(scene.enemies[i].roleId <= 13) {
											if(scene.enemies[i].inPlay) {
												scene.renderer.drawUnit(scene.enemies[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
											}
											drawSprites(scene.enemies[i]);
											if(scene.enemies[i].subSprites != null) {
												for(int j = 0; j < scene.enemies[i].subSprites.length; j++) {
													if(scene.enemies[i].subSprites[j] != null) {
														for(int k = 0; k < scene.enemies[i].subSprites[j].length; k++) {
															if(scene.enemies[i].subSprites[j][k] != null) {
																scene.drawFrame(scene.enemies[i].subSprites[j][k].boxes[0], scene.enemies[i].subSprites[j][k].x, scene.enemies[i].subSprites[j][k].y);
																scene.renderer.drawUnit(scene.enemies[i].subSprites[j][k], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					// Second enemy pass, skipped on a flash frame: it takes roleId 14 to 27
					// and 38, and also draws each active sub-sprite.
					if(scene.vars[1] == 0) {
						if(scene.enemies != null) {
							for(int i = 0; i < scene.enemies.length; i++) {
								if(scene.enemies[i] != null) {
									if(scene.enemies[i].active) {
										// This pass skips every enemy whose roleId is outside
										// 14 to 27, except 38.
										if((scene.enemies[i].roleId < 14 || scene.enemies[i].roleId > 27) && scene.enemies[i].roleId != 38) {
											continue;
										}
										if(scene.enemies[i].inPlay) {
											scene.renderer.drawUnit(scene.enemies[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
											drawSprites(scene.enemies[i]);
											if(scene.enemies[i].children != null) {
												for(int j = 0; j < scene.enemies[i].children.length; j++) {
													if(scene.enemies[i].children[j].inPlay) {
														scene.renderer.drawUnit(scene.enemies[i].children[j], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
														drawSprites(scene.enemies[i].children[j]);
													}
												}
											}
										}
										if(scene.enemies[i].subSprites == null) {
											continue;
										}
										for(int j = 0; j < scene.enemies[i].subSprites.length; j++) {
											if(scene.enemies[i].subSprites[j] != null) {
												for(int k = 0; k < scene.enemies[i].subSprites[j].length; k++) {
													if(scene.enemies[i].subSprites[j][k] != null) {
														scene.drawFrame(scene.enemies[i].subSprites[j][k].boxes[0], scene.enemies[i].subSprites[j][k].x, scene.enemies[i].subSprites[j][k].y);
														scene.renderer.drawUnit(scene.enemies[i].subSprites[j][k], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
													}
												}
											}
										}
									}
								}
							}
						}
					}
					if(scene.player != null) {
						// The player is drawn only once the first image for its roleId is
						// loaded; the sprite itself also needs to be active.
						if(scene.images[scene.imageSlots[scene.player.roleId][0]] != null) {
							drawSprites(scene.player);
							if(scene.player.active) {
								scene.renderer.drawUnit(scene.player, scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
							}
						}
					}
					// Box 10 is drawn when the view is within 20 pixels of the left map edge.
					if(scene.cameraPos[0] + scene.vars[19] < 20) {
						scene.drawFrame(scene.roomEffects.boxes[10], 0, 0);
					}
					// Map width is mapCols times the tile width stored at roomSizes[2 * tileIndex].
					// Example: 50 columns of 16 gives 800, so a view x of 545 ends at 785, which
					// is more than 780 and draws box 11.
					if(scene.cameraPos[0] + scene.vars[19] + 240 > scene.mapCols * scene.roomSizes[2 * scene.tileIndex] - 20) {
						scene.drawFrame(scene.roomEffects.boxes[11], 0, 0);
					}
					if(scene.player != null) {
						if(scene.images[scene.imageSlots[scene.player.roleId][0]] != null) {
							for(int i = 0; i < scene.player.boxes.length; i++) {
								// Player boxes in mode 0 or 3 are drawn at (0, 0); all others
								// follow the player position.
								if(scene.player.boxes[i][11] == 0 || scene.player.boxes[i][11] == 3) {
									scene.drawFrame(scene.player.boxes[i], 0, 0);
								} else {
									scene.drawFrame(scene.player.boxes[i], scene.player.x, scene.player.y);
								}
							}
						}
					}
					if(scene.vars[1] == 0) {
						// groundTiles[0] is drawn after all entities, so it covers them as a
						// foreground.
						GameMenuCanvas.drawSpriteList(scene.groundTiles[0], scene.frames[scene.sceneGroup], scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20], scene.mapModules[scene.mapModule], null, 0, 20, 240, 284);
						if(scene.enemies != null) {
							for(int i = 0; i < scene.enemies.length; i++) {
								if(scene.enemies[i] != null) {
									if(scene.enemies[i].boxes != null) {
										for(int j = 0; j < scene.enemies[i].boxes.length; j++) {
											if(scene.enemies[i].boxes[j][11] == 0) {
												scene.drawFrame(scene.enemies[i].boxes[j], 0, 0);
											} else {
												if(scene.enemies[i].inPlay) {
													// Enemy boxes are placed at the horizontal center of
													// the bounds that loadActorBox computes, raised by
													// half the height. Example: bounds {100, 200, 40,
													// 30} give (120, 185).
													scene.loadActorBox(scene.enemies[i], scene.actorBox);
													scene.drawFrame(scene.enemies[i].boxes[j], scene.actorBox[0] + scene.actorBox[2] / 2, scene.actorBox[1] - scene.actorBox[3] / 2);
												}
											}
										}
									}
									if(scene.enemies[i].children != null) {
										for(int j = 0; j < scene.enemies[i].children.length; j++) {
											if(scene.enemies[i].children[j].inPlay && scene.enemies[i].children[j].boxes != null) {
												scene.drawFrame(scene.enemies[i].children[j].boxes[0], 0, 0);
											}
										}
									}
								}
							}
						}
						// Only HUD boxes in mode 0 or 3 are drawn in this pass.
						if(scene.hudIcons != null) {
							for(int i = 0; i < scene.hudIcons.boxes.length; i++) {
								if(scene.hudIcons.boxes[i][11] == 0 || scene.hudIcons.boxes[i][11] == 3) {
									scene.drawFrame(scene.hudIcons.boxes[i], 0, 0);
								}
							}
						}
						// Second overlay pass, drawn after the foreground; the overlay index for
						// each layer differs from the one used in the front-layer loop.
						if(scene.mapModule == 0) {
							drawLayerOverlay(0);
						} else {
							if(scene.mapModule == 2) {
								drawLayerOverlay(1);
							} else {
								if(scene.mapModule == 3) {
									drawLayerOverlay(3);
								}
							}
						}
						// The typewriter line shows only with no sub-screen open and while dirty
						// is false.
						if(scene.menuState[0] == 0 && !scene.menuOpen) {
							scene.renderer.drawTypewriterLine(true, scene.stage, scene.texts[1][0]);
						}
						if(scene.vars[33] > 0) {
							scene.renderer.drawUnderlinedLine(scene.vars[33], scene.texts[1][0]);
						}
					}
					// The HUD is drawn on every gameplay frame, even on flash frames.
					scene.renderer.drawHud(scene.images, scene.cursor, scene.player, scene.vars[22], scene.stageTable[scene.stage]);
					if(scene.vars[1] == 0) {
						if(scene.roomEffects != null) {
							// Boxes 6 to 8 share one anchor. x is the camera x plus 28 plus
							// vars[19]; y is 320 minus the camera y plus 72 plus vars[20].
							scene.drawFrame(scene.roomEffects.boxes[6], scene.cameraPos[0] + 28 + scene.vars[19], 320 - (scene.cameraPos[1] + 72 + scene.vars[20]));
							scene.drawFrame(scene.roomEffects.boxes[7], scene.cameraPos[0] + 28 + scene.vars[19], 320 - (scene.cameraPos[1] + 72 + scene.vars[20]));
							scene.drawFrame(scene.roomEffects.boxes[8], scene.cameraPos[0] + 28 + scene.vars[19], 320 - (scene.cameraPos[1] + 72 + scene.vars[20]));
							if(scene.images[scene.imageSlots[39][0]] != null) {
								if(SpriteData.roleCache[39].animations.length > 0) {
									scene.drawFrame(scene.roomEffects.boxes[9], 120, -160);
								}
							}
						}
					}
					// The one-frame flags are cleared here, after every draw that checks them in
					// this frame.
					if(scene.vars[1] == 1) {
						scene.vars[1] = 0;
					}
					if(scene.vars[110] == 1) {
						scene.vars[110] = 0;
					}
					// Labels are placed at the player's position minus the camera. y is flipped
					// with 227 minus the player's y. Example: with no camera offset, player.y 100
					// gives y 127.
					if(scene.vars[35] == 1 && scene.vars[86] == 1) {
						scene.renderer.drawShadowedText("\u5b58\u76d8", scene.player.x - scene.cameraPos[0] - scene.vars[19], -scene.player.y + 227 + scene.cameraPos[1] + scene.vars[20], 17, GameMenuCanvas.graphics, fonts[0], 16767232, 0, 0);
					}
					// One-shot full-screen fill drawn over the world; the flag is cleared right
					// away.
					if(scene.vars[125] == 1) {
						GameMenuCanvas.fillArea(0, 0, 240, 320, 16777215);
						scene.vars[125] = 0;
					}
					if(scene.vars[84] == 1) {
						scene.renderer.drawShadowedText("\u6781\u54c1\u6b66\u5668", scene.player.x - scene.cameraPos[0] - scene.vars[19], -scene.player.y + 227 + scene.cameraPos[1] + scene.vars[20], 17, GameMenuCanvas.graphics, fonts[0], 16767232, 0, 0);
					}
					if(scene.vars[129] == 1) {
						scene.renderer.drawShadowedText("\u9644\u9b54\u5957\u9910", scene.player.x - scene.cameraPos[0] - scene.vars[19], -scene.player.y + 227 + scene.cameraPos[1] + scene.vars[20], 17, GameMenuCanvas.graphics, fonts[0], 16767232, 0, 0);
					}
					// overlays drawn on top of the game world
					switch(menuState[0]) {
						case 2:
							{
								renderer.drawMenu(images, cursor, opcodes, menuCursors[menuColumn][menuSteps[menuColumn]]);
								break;
							}
						case 13:
							{
								// roomInfo is read in rows of five. Row t's columns 1 and 2 are
								// multiplied by 320 and added to the player position.
								renderer.drawMapScreen(images, 0, cursor, roomInfo, doorTable, roomVisited[stage], roomSizes, player.x + roomInfo[roomId * 5 + 1] * 320, player.y + roomInfo[roomId * 5 + 2] * 320, vars[17], vars[18]);
								break;
							}
						case 14:
							{
								renderer.drawStorageStatus(images, menuResult);
								break;
							}
						case 19:
							{
								renderer.drawDialog(images, menuResult);
								break;
							}
						case 22:
							{
								renderer.drawProgressBar(images, bossTimer, vars[63]);
								break;
							}
						case 23:
							{
								renderer.drawLevelUp(images, cursor, player);
								break;
							}
						case 24:
							{
								renderer.drawWeaponUpgrade(images, cursor, vars[23], player);
								break;
							}
						case 25:
							{
								// The weapon index is read from the current turn's stageTable entry,
								// and the value passed on is 6 less than slot 3 of that weapon's
								// first frameRecords row.
								renderer.drawEnemyInfo(images, cursor, stageTable[stage][vars[22]][1][1], frameRecords[stageTable[stage][vars[22]][1][1]][0][3] - 6);
								break;
							}
						case 31:
							{
								renderer.drawChallengeIntro(images, cursor);
								break;
							}
						case 32:
							{
								renderer.drawChallengeResult(images);
								break;
							}
						case 33:
							{
								renderer.drawComboReveal(images, slotTable);
								if(hudIcons != null) {
									for(int i = 0; i < hudIcons.boxes.length; i++) {
										// The loop draws box 49 only, and only when the array is
										// long enough to hold it; the next loop does the same for
										// box 19.
										if(i == 49) {
											if(hudIcons.boxes[i][11] == 0 || hudIcons.boxes[i][11] == 3) {
												drawFrame(hudIcons.boxes[i], 0, 0);
											}
										}
									}
								}
								if(cursor != null) {
									for(int i = 0; i < cursor.boxes.length; i++) {
										if(i == 19) {
											if(cursor.boxes[i][11] == 0 || cursor.boxes[i][11] == 3) {
												drawFrame(cursor.boxes[i], 0, 0);
											}
										}
									}
								}
								break;
							}
						case 34:
							{
								renderer.drawReturnButton(images);
								break;
							}
					}
					break;
				}
			case 27:
				{
					renderer.drawStory(images, texts[4], 10, 20, 220);
					break;
				}
			// This screen draws its own scroll bar and fade, and the check after the switch
			// excludes 28 so neither is drawn twice.
			case 28:
				{
					if(activeBoss != null) {
						// roleId 50 maps to row 0 of sceneColors, so activeBoss's roleId
						// must be at least 50, and vars[99] picks the color set.
						GameMenuCanvas.fillArea(0, 0, 240, 320, sceneColors[activeBoss.roleId - 50][vars[99]][0]);
						// Box 1 is drawn before box 0, so box 0 is on top.
						drawFrame(activeBoss.boxes[1], 120, -160);
						drawFrame(activeBoss.boxes[0], 120, -160);
					}
					if(vars[1] == 1) {
						GameMenuCanvas.fillArea(0, 0, 240, 320, 16777215);
						vars[1] = 0;
					}
					// vars[10] moves up toward vars[11] by 2 per frame and is clamped at
					// the target. Example: with target 10, it goes 5, 7, 9, 10.
					if(vars[10] < vars[11]) {
						vars[10] += 2;
						if(vars[10] > vars[11]) {
							vars[10] = vars[11];
						}
					}
					renderer.drawItemPanel(roomEffects, cursor, vars[47], vars[68], eventId[0], eventData, texts, images);
					drawFade();
					// The skip button is offered only for roleId 55 while vars[74] is 0.
					if(activeBoss.roleId == 55) {
						if(vars[74] == 0) {
							renderer.drawSkipButton();
						}
					}
					break;
				}
			case 29:
				{
					renderer.drawPause(images);
					break;
				}
			case 32:
			case 33:
			case 36:
			case 37:
			case 38:
				{
					GameMenuCanvas.fillArea(0, 0, 240, 320, 0);
					renderer.drawProgressBar(images, phaseTimers[2], phaseTimers[3]);
					renderer.drawMessage(tipData, timers[10]);
					break;
				}
			case 34:
				{
					renderer.drawMapScreen(images, 1, cursor, roomInfo, doorTable, roomVisited[stage], roomSizes, player.x + roomInfo[roomId * 5 + 1] * 320, player.y + roomInfo[roomId * 5 + 2] * 320, vars[17], vars[18]);
					renderer.drawProgressBar(images, phaseTimers[2], phaseTimers[3]);
					break;
				}
			case 35:
				{
					GameMenuCanvas.fillArea(0, 0, 240, 320, 16777215);
					break;
				}
			case 40:
				{
					// Loads the logo into slot 1 on every frame this screen is shown.
					logoImages[1] = Utils.loadImage("/s60/logo_mobile.png");
					renderer.drawFlash(logoImages);
					break;
				}
			case 41:
				{
					MathUtil scene = this;
					if(scene.logoImages[0] == null) {
						// Fills slots 1 and 2 from numbered files; the paths are built as 01 and
						// 02.
						for(int i = 1; i <= 2; i++) {
							scene.logoImages[i] = MathUtil.loadImage(new StringBuffer().append("/s60/0").append(i).append(".png").toString());
						}
					}
					GameMenuCanvas.drawBackground(scene.logoImages, 1);
					break;
				}
			case 42:
				renderer.drawSoundPrompt(images);
				break;
			case 45:
			case 46:
				{
					// Resets the clip to the full 240x320 screen before the fill.
					GameMenuCanvas.graphics.setClip(0, 0, 240, 320);
					GameMenuCanvas.fillArea(0, 0, 240, 320, 0);
					renderer.drawProgressBar(images, phaseTimers[2], phaseTimers[3]);
					renderer.drawMessage(tipData, timers[10]);
					break;
				}
		}
		// Screen 29 gets neither pass. Screens 28 and 14 skip the scroll bar, and screens 28 and
		// 27 skip the fade.
		if(gameState[0] != 29) {
			if(gameState[0] != 28 && gameState[0] != 14) {
				renderer.drawItemPanel(roomEffects, cursor, vars[47], vars[68], eventId[0], eventData, texts, images);
			}
			if(gameState[0] != 28 && gameState[0] != 27) {
				drawFade();
			}
		}
	}

    /*
     * Builds and configures the game's moving objects, runs full-screen fades and handles selections
     * on the main menu. createEntity is the central factory. It picks a concrete sprite class by type
     * and lets setupEffect place effect sprites. It then fills combat stats through scaledStat from
     * the inherited statValues tables, using levels[0] as the level. Placement code shares the
     * actorBox and anchorPos scratch arrays, so each call overwrites what the previous one left there. A fade
     * is armed by startFade, advanced once per tick by stepFade and drawn by drawFade while steps
     * remain, and handleMenuInput dispatches the highlighted menu item from the per-tick input flags.
     */

    /**
     * Creates a shown Actor of the given type at (x, y), using the type as its sprite id, and
     * starts animation animIndex at animSpeed through setAnimation once the position is set.
     * Shown is Actor.dead, by which drawScene, updateEntities and renderLayers draw and trigger
     * room objects; not Actor.active, the flag refreshRow sets row by row on the grid.
     * Collision boxes of 12 ints each are allocated only for a positive boxCount; with zero or
     * less, boxes keeps whatever Actor gives it.
     */
    private Actor createActor(int type, int x, int y, int animIndex, int animSpeed, int boxCount) {
        Actor actor = new Actor();
        if (boxCount > 0) {
            actor.boxes = new int[boxCount][12];
        }

        actor.roleId = type;
        actor.dead = true;
        actor.x = x;
        actor.y = y;
        actor.spriteId = actor.roleId;
        setAnimation(actor, animIndex, animSpeed);
        return actor;
    }

    /**
     * Makes an effect sprite visible and places it for one of variants 1 to 13; any other variant
     * leaves the sprite untouched. Most variants set viewBox relative to the sprite and set bounds
     * to a box around x whose top is y. They then convert a narrower box through applyOffset and move
     * the sprite to the resulting point. Variants 7 and 13 take their bounds from the current
     * frame instead and do not set viewBox.
     */
    private void setupEffect(Actor2 sprite, int variant, int x, int y) {
        switch (variant) {
            case 1:
                // Active: the sprite acts (updateActor) and is drawn (drawScene, the canvas).
                sprite.active = true;
                // Example for x = 500, y = 200: bounds become (440, 200, 120, 0), and the box
                // (480, 200, 40, 0) is handed to applyOffset, whose point becomes the sprite's
                // position. moveBounds holds the bounds, the box the sprite's path stays in.
                Actor2.setBox(sprite.viewBox, -95, 30, 190, 60);
                this.actorBox[0] = x - 60;
                this.actorBox[1] = y;
                this.actorBox[2] = 120;
                this.actorBox[3] = 0;
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1], this.actorBox[2], this.actorBox[3]);
                this.actorBox[0] = x - 20;
                this.actorBox[1] = y;
                this.actorBox[2] = 40;
                this.actorBox[3] = 0;
                this.applyOffset(this.actorBox, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 2:
                sprite.active = true;
                Actor2.setBox(sprite.viewBox, -110, 70, 220, 140);
                // From here this.actorBox is the array roomBounds returned, so the writes below and
                // any later use of this.actorBox go into it. roomBounds takes the room, roomId.
                this.actorBox = this.roomBounds(roomId);
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1] - 40, this.actorBox[2], this.actorBox[3] - 80);
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1], this.actorBox[2], this.actorBox[3]);
                this.actorBox[0] = x - 40;
                this.actorBox[1] = y;
                this.actorBox[2] = 80;
                this.actorBox[3] = 0;
                this.applyOffset(this.actorBox, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 3:
                sprite.active = true;
                Actor2.setBox(sprite.viewBox, -120, 30, 240, 60);
                // Variant 3 skips applyOffset: the bounds are an empty box at (x, y) and the sprite
                // sits exactly at the given point.
                Actor2.setBox(sprite.moveBounds, x, y, 0, 0);
                SpriteData.setPosition(sprite, x, y);
                return;
            case 4:
                sprite.active = true;
                Actor2.setBox(sprite.viewBox, -80, 150, 160, 300);
                this.actorBox[0] = x - 160;
                // With a top of y + 160 and a height of 320, the box, read the way hitTest reads
                // boxes, spans y - 160 to y + 160 and x - 160 to x + 160, so it is centred on (x,
                // y).
                this.actorBox[1] = y + 160;
                this.actorBox[2] = 320;
                this.actorBox[3] = 320;
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1], this.actorBox[2], this.actorBox[3]);
                this.actorBox[0] = x - 40;
                this.actorBox[1] = y;
                this.actorBox[2] = 80;
                this.actorBox[3] = 0;
                this.applyOffset(this.actorBox, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 5:
                sprite.active = true;
                Actor2.setBox(sprite.viewBox, -90, 30, 180, 60);
                this.actorBox[0] = x - 60;
                this.actorBox[1] = y;
                this.actorBox[2] = 120;
                this.actorBox[3] = 0;
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1], this.actorBox[2], this.actorBox[3]);
                this.actorBox[0] = x - 20;
                this.actorBox[1] = y;
                this.actorBox[2] = 40;
                this.actorBox[3] = 0;
                this.applyOffset(this.actorBox, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 6:
                sprite.active = true;
                Actor2.setBox(sprite.viewBox, -120, 150, 240, 300);
                // Same centred square as variant 4 but 200 wide: for x = 500, y = 200 it is (400,
                // 300, 200, 200), covering x 400 to 600 and y 100 to 300.
                this.actorBox[0] = x - 100;
                this.actorBox[1] = y + 100;
                this.actorBox[2] = 200;
                this.actorBox[3] = 200;
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1], this.actorBox[2], this.actorBox[3]);
                this.actorBox[0] = x - 40;
                this.actorBox[1] = y;
                this.actorBox[2] = 80;
                this.actorBox[3] = 0;
                this.applyOffset(this.actorBox, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 7:
                sprite.active = true;
                this.actorBox = this.roomBounds(roomId);
                // Bounds are the current frame, lowered by 60 at the top and 120 shorter; the
                // sprite is placed at (x, y) without applyOffset.
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1] - 60, this.actorBox[2], this.actorBox[3] - 120);
                SpriteData.setPosition(sprite, x, y);
                return;
            case 8:
                sprite.active = true;
                Actor2.setBox(sprite.viewBox, -70, 70, 140, 140);
                this.actorBox[0] = x - 60;
                this.actorBox[1] = y;
                this.actorBox[2] = 120;
                this.actorBox[3] = 0;
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1], this.actorBox[2], this.actorBox[3]);
                this.actorBox[0] = x - 20;
                this.actorBox[1] = y;
                this.actorBox[2] = 40;
                this.actorBox[3] = 0;
                this.applyOffset(this.actorBox, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 9:
                sprite.active = true;
                Actor2.setBox(sprite.viewBox, -120, 30, 240, 60);
                this.actorBox[0] = x - 60;
                this.actorBox[1] = y;
                this.actorBox[2] = 120;
                this.actorBox[3] = 0;
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1], this.actorBox[2], this.actorBox[3]);
                this.actorBox[0] = x - 20;
                this.actorBox[1] = y;
                this.actorBox[2] = 40;
                this.actorBox[3] = 0;
                this.applyOffset(this.actorBox, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 10:
                sprite.active = true;
                Actor2.setBox(sprite.viewBox, -120, 70, 240, 140);
                this.actorBox[0] = x - 100;
                this.actorBox[1] = y;
                this.actorBox[2] = 200;
                this.actorBox[3] = 0;
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1], this.actorBox[2], this.actorBox[3]);
                this.actorBox[0] = x - 40;
                this.actorBox[1] = y;
                this.actorBox[2] = 80;
                this.actorBox[3] = 0;
                this.applyOffset(this.actorBox, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 11:
                sprite.active = true;
                Actor2.setBox(sprite.viewBox, -120, 100, 240, 200);
                this.actorBox[0] = x - 160;
                this.actorBox[1] = y + 160;
                this.actorBox[2] = 320;
                this.actorBox[3] = 320;
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1], this.actorBox[2], this.actorBox[3]);
                this.actorBox[0] = x - 40;
                this.actorBox[1] = y;
                this.actorBox[2] = 80;
                this.actorBox[3] = 0;
                this.applyOffset(this.actorBox, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 12:
                sprite.active = true;
                Actor2.setBox(sprite.viewBox, -150, 30, 300, 60);
                this.actorBox[0] = x - 80;
                this.actorBox[1] = y;
                this.actorBox[2] = 160;
                this.actorBox[3] = 0;
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1], this.actorBox[2], this.actorBox[3]);
                this.actorBox[0] = x - 40;
                this.actorBox[1] = y;
                this.actorBox[2] = 80;
                this.actorBox[3] = 0;
                this.applyOffset(this.actorBox, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 13:
                sprite.active = true;
                this.actorBox = this.roomBounds(roomId);
                Actor2.setBox(sprite.moveBounds, this.actorBox[0], this.actorBox[1] - 60, this.actorBox[2], this.actorBox[3] - 120);
                SpriteData.setPosition(sprite, x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new sprite for type. Type 0 builds the player and types 1 to 13 positioned effect
     * sprites. Types 14 to 16, 18 to 22 and 24 to 27 build frame-bound sprites with boss stats,
     * and type 38 a frame-bound sprite that returns before any shared setup. For types 1 to 27 the
     * shared block below then fills frames and stats, and every path except type 38 sets facing
     * and checks for a hit box.
     */
    private SpriteData createEntity(int type, byte facing, int x, int y, int extra1, int extra2, int extra3, int extra4, int extra5) {
        SpriteData entity = null;
        if (type == 38) {
            Actor2 sprite = new Actor2();

            sprite.roleId = 38;
            sprite.spriteId = sprite.roleId;
            sprite.active = true;
            // Type 38 returns from this branch, so it keeps its type as sprite id and gets no
            // facing, stats or hit box.
            Actor2.setBox(sprite.viewBox, -2000, 2000, 4000, 4000);
            Actor2.initState(sprite, (byte) 0);
            this.actorBox = this.roomBounds(roomId);
            // Bounds are the frame inset by 20 on each side, lowered by 100 and 140 shorter; a
            // frame (0, 320, 240, 320) gives (20, 220, 200, 180).
            Actor2.setBox(sprite.moveBounds, this.actorBox[0] + 20, this.actorBox[1] - 100, this.actorBox[2] - 40, this.actorBox[3] - 140);
            SpriteData.setPosition(sprite, x + 20, y);
            return sprite;
        } else {
            switch (type) {
                case 0: {
                    PlayerState newPlayer = new PlayerState();
                    newPlayer.boxes = new int[30][12];
                    newPlayer.roleId = 0;
                    newPlayer.spriteId = newPlayer.roleId;
                    PlayerState.initState(newPlayer, (byte) 0);
                    newPlayer.facing = facing;
                    newPlayer.stepIndex = 0;
                    newPlayer.moveDirections = 0;
                    newPlayer.comboCount = 0;
                    newPlayer.counters[1] = 0;
                    newPlayer.stateFlags[6] = false;
                    newPlayer.stateFlags[5] = false;
                    newPlayer.stateFlags[4] = false;
                    newPlayer.stateFlags[5] = true;
                    newPlayer.stateFlags[10] = false;
                    // All ten action frame buffers take their length from column 6 of template row
                    // 1, so a non-empty template needs at least two rows; each frame entry holds
                    // 16 shorts.
                    if (SpriteData.templates[newPlayer.spriteId].length > 0) {
                        newPlayer.actionFrames = new short[10][][];

                        for (int i = 0; i < newPlayer.actionFrames.length; ++i) {
                            newPlayer.actionFrames[i] = new short[SpriteData.templates[newPlayer.spriteId][1][6]][16];
                        }
                    }

                    newPlayer.stateBytes = new byte[10];
                    newPlayer.attributes[1] = 6;
                    newPlayer.active = true;
                    newPlayer.stateFlags[11] = true;
                    entity = newPlayer;
                    SpriteData.setPosition(newPlayer, x, y);
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13: {
                    Actor2 sprite = new Actor2();
                    // setupEffect runs before initState and before the shared block assigns type
                    // and sprite id, so placement depends only on the variant, (x, y) and, for
                    // variants 2, 7 and 13, the current frame.
                    this.setupEffect(sprite, type, x, y);
                    Actor2.initState(sprite, (byte) 0);
                    entity = sprite;
                    break;
                }
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27: {
                    Actor2 sprite = new Actor2();
                    sprite.active = true;
                    Actor2.setBox(sprite.viewBox, -2000, 2000, 4000, 4000);
                    Actor2.initState(sprite, (byte) 0);
                    entity = sprite;
                    // Bosses are bounded by the current room, inset as for type 38, and placed 20
                    // to the right of x.
                    this.actorBox = this.roomBounds(roomId);
                    Actor2.setBox(sprite.moveBounds, this.actorBox[0] + 20, this.actorBox[1] - 100, this.actorBox[2] - 40, this.actorBox[3] - 140);
                    SpriteData.setPosition(entity, x + 20, y);
                    break;
                }
                default:
                    break;
            }

            // Shared setup for types 1 to 27. Type 0 skips it, so the player keeps a sprite id
            // equal to its type and later matches none of the hit box branches.
            if (type > 0 && type <= 27) {
                entity.roleId = type;
                entity.stepIndex = 0;
                entity.moveDirections = 0;
                // No path to follow yet.
                entity.moveWait = -1;
                // Unlike types 0 and 38, the sprite id here is looked up from spriteIdTable rather
                // than copied from the type.
                entity.spriteId = spriteIdTable[entity.roleId];
                if (SpriteData.templates[entity.spriteId].length > 0) {
                    // One frame buffer per template row, each sized by that row's column 6;
                    // stateBytes below likewise gets one byte per row.
                    entity.actionFrames = new short[SpriteData.templates[entity.spriteId].length][][];

                    for (int i = 0; i < entity.actionFrames.length; ++i) {
                        entity.actionFrames[i] = new short[SpriteData.templates[entity.spriteId][i][6]][16];
                    }
                }

                entity.stateBytes = new byte[SpriteData.templates[entity.spriteId].length];
                entity.stepTick = 0;
                // Boss types take their level from stageTable for the current unit, except
                // stage 29, which uses stageBaseLevels plus bonusValues[0].
                if (type >= 14 && type <= 27) {
                    if (stage == 29) {
                        entity.levels[0] = stageBaseLevels[stage] + bonusValues[0];
                    } else {
                        entity.levels[0] = stageTable[stage][vars[22]][1][15];
                    }

                    // The base of this stat always comes from statValues row 2, column 3, while
                    // the per-level and divisor parts come from the type's own template row.
                    entity.attack[0] = scaledStat(statValues[2][3], statValues[templateIndex[entity.roleId][0]][4], statValues[templateIndex[entity.roleId][0]][5], entity.levels[0]);
                    entity.attack[1] = entity.attack[0];
                    entity.defense[1] = scaledStat(statValues[templateIndex[entity.roleId][0]][6], statValues[templateIndex[entity.roleId][0]][7], statValues[templateIndex[entity.roleId][0]][8], entity.levels[0]);
                    // Boss size starts from bossHealth, indexed from 0 for type 14, so bossHealth
                    // needs an entry for each type up to 27; some unit types replace it below.
                    entity.hp[1] = this.bossHealth[entity.roleId - 14];
                    entity.hp[0] = entity.hp[1];
                    // Quadratic in the level L: 10 + 10L + 10L squared, so L = 3 gives 10 + 30 +
                    // 90 = 130.
                    entity.exp[1] = 10 + entity.levels[0] * 10 + entity.levels[0] * entity.levels[0] * 10;
                    // Types 18 and 25 get 20 collision boxes, other boss types 4.
                    if (type != 18 && type != 25) {
                        entity.boxes = new int[4][12];
                    } else {
                        entity.boxes = new int[20][12];
                    }

                    entity.subSprites = new SpriteData[10][];
                    // stage 13, 23 and 26 get fixed sizes of 25000, 40000 and 45000, and 29
                    // recomputes size from columns 0 to 2 of the template row. Every other unit
                    // type keeps the bossHealth value.
                    if (stage != 13 && stage != 23 && stage != 26) {
                        if (stage == 29) {
                            entity.hp[1] = scaledStat(statValues[templateIndex[entity.roleId][0]][0], statValues[templateIndex[entity.roleId][0]][1], statValues[templateIndex[entity.roleId][0]][2], entity.levels[0]);
                            entity.hp[0] = entity.hp[1];
                        }
                    } else {
                        entity.hp[1] = 45000;
                        if (stage == 13) {
                            entity.hp[1] = 25000;
                        } else if (stage == 23) {
                            entity.hp[1] = 40000;
                        }

                        entity.hp[0] = entity.hp[1];
                    }
                } else {
                    // Effect types scale with a level: the player's own level for stage 10,
                    // stageBaseLevels plus bonusValues[0] for 29, otherwise stageBaseLevels alone. The
                    // stage 10 path needs this.player to be set.
                    if (stage == 10) {
                        entity.levels[0] = this.player.levels[0];
                    } else if (stage == 29) {
                        entity.levels[0] = stageBaseLevels[stage] + bonusValues[0];
                    } else {
                        entity.levels[0] = stageBaseLevels[stage];
                    }

                    // Four stats come from consecutive column triples (base, per level, divisor)
                    // of the type's template row: columns 0 to 2, 3 to 5, 6 to 8 and 9 to 11.
                    entity.hp[1] = scaledStat(statValues[templateIndex[entity.roleId][0]][0], statValues[templateIndex[entity.roleId][0]][1], statValues[templateIndex[entity.roleId][0]][2], entity.levels[0]);
                    entity.hp[0] = entity.hp[1];
                    entity.attack[0] = scaledStat(statValues[templateIndex[entity.roleId][0]][3], statValues[templateIndex[entity.roleId][0]][4], statValues[templateIndex[entity.roleId][0]][5], entity.levels[0]);
                    entity.attack[1] = entity.attack[0];
                    entity.defense[1] = scaledStat(statValues[templateIndex[entity.roleId][0]][6], statValues[templateIndex[entity.roleId][0]][7], statValues[templateIndex[entity.roleId][0]][8], entity.levels[0]);
                    entity.exp[1] = scaledStat(statValues[templateIndex[entity.roleId][0]][9], statValues[templateIndex[entity.roleId][0]][10], statValues[templateIndex[entity.roleId][0]][11], entity.levels[0]);
                    entity.boxes = new int[2][12];
                    // Sub-sprite slots: 5 for type 7, 8 for type 13, 2 for unit types 0 to 2,
                    // otherwise 1.
                    if (entity.roleId == 7) {
                        entity.subSprites = new SpriteData[5][];
                    } else if (entity.roleId == 13) {
                        entity.subSprites = new SpriteData[8][];
                    } else if (stage != 0 && stage != 1 && stage != 2) {
                        entity.subSprites = new SpriteData[1][];
                    } else {
                        entity.subSprites = new SpriteData[2][];
                    }
                }
            }

            // Facing is applied after the shared block, so it holds for every type except 38.
            entity.facing = facing;
            // Effect types get a fixed, unscaled hit box; the other two branches pass their values
            // through scale.
            if (entity.roleId > 0 && entity.roleId <= 13) {
                Actor2.setBox(((Actor2) entity).hitBox, -200, 200, 400, 450);
            } else if (entity.spriteId == 16) {
                Actor2.setBox(((Actor2) entity).hitBox, scale(-200), scale(200), scale(400), scale(300));
            } else if (entity.roleId >= 14 && entity.roleId <= 27) {
                Actor2.setBox(((Actor2) entity).hitBox, scale(-100), scale(200), scale(200), scale(300));
            }

            return entity;
        }
    }

    // base + level * perLevel + level^2 / divisor
    private static int scaledStat(int base, int perLevel, int divisor, int level) {
        // Integer arithmetic with truncating division: scaledStat(100, 20, 4, 6) is 100 + 120 + 36
        // / 4 = 229. A divisor of 0 throws ArithmeticException, and large levels can overflow int.
        return base + level * perLevel + level * level / divisor;
    }

    /**
     * Arms a fade of steps + 1 ticks from fade[1] to [2] in color [3]. Modes 0 and 2 go
     * from 0 to 255, and 1 and 3 from 255 to 0. Modes 2 and 3 use 16777215 instead of 0 as the
     * color, and mode 4 holds 255 with a step of 0. Nothing changes when steps is 0 or less, so a
     * running fade continues; an unknown mode keeps the previous levels and color but recomputes
     * the count and step.
     */
    private void startFade(int mode, int steps, int color) {
        if (steps > 0) {
            this.fade[0] = (short) (steps + 1);
            switch (mode) {
                case 0:
                    this.fade[1] = 0;
                    this.fade[2] = 255;
                    this.fade[3] = 0;
                    break;
                case 1:
                    this.fade[1] = 255;
                    this.fade[2] = 0;
                    this.fade[3] = 0;
                    break;
                case 2:
                    this.fade[1] = 0;
                    this.fade[2] = 255;
                    this.fade[3] = 16777215;
                    break;
                case 3:
                    this.fade[1] = 255;
                    this.fade[2] = 0;
                    this.fade[3] = 16777215;
                    break;
                case 4:
                    this.fade[1] = 255;
                    this.fade[2] = 255;
                    this.fade[3] = 0;
                    break;
                default:
                    break;
            }

            // Integer step: mode 0 with steps 15 gives fade[0] = 16 and a step of 255 / 16 = 15,
            // so the level climbs 0, 15, 30 and reaches 240, not 255, when the count runs out.
            this.fade[4] = (short) ((this.fade[2] - this.fade[1]) / this.fade[0]);
            this.fade[5] = (short) color;
        }

    }

    // Advances the fade by one step; true once it has finished.
    private boolean stepFade() {
        // Level and count move together; a count already at 0 leaves the level alone, so polling
        // after the end keeps returning true with no further change.
        if (this.fade[0] > 0) {
            this.fade[1] += this.fade[4];
            --this.fade[0];
        }

        if (this.fade[0] > 0) {
            return false;
        } else {
            return true;
        }
    }

    public final void drawFade() {
        // Draws only while steps remain, so nothing is drawn once stepFade brings the count to 0;
        // the overlay covers 240 by 320 from the origin.
        if (this.fade[0] > 0) {
            GameMenuCanvas.fadeScreen(this.fade[1], this.fade[3], 0, 0, 240, 320, null);
        }

    }

    // 1 if the hero's position lies inside the box placed relative to the sprite.
    private static byte hitTest(SpriteData hero, Actor2 sprite, int[] box, int unused) {
        boolean result = false;
        // Strict inequalities, so a hero exactly on an edge misses. The box spans x from sprite.x
        // + box[0] across box[2], and y from sprite.y + box[1] - box[3] up to sprite.y + box[1]. A
        // sprite at (100, 50) with box (-95, 30, 190, 60) accepts x 6 to 194 and y 21 to 79.
        if (hero.x < sprite.x + box[0] + box[2] && hero.x > sprite.x + box[0] && hero.y > sprite.y + box[1] - box[3] && hero.y < sprite.y + box[1]) {
            result = true;
        }

        return (byte) (result ? 1 : 0);
    }

    /**
     * Runs one tick of main-menu input. Flags -6, -5 and 53 trigger the highlighted item.
     * Otherwise flags -7 or -11 either cancel a pending confirmation or load the images for screen
     * 4 with sub screen 6. With none of these flags the method only chooses mainMenuActions.
     */
    private void handleMenuInput() {
        // vars[34] above 0 selects mainMenuWithSave, so the same menu slots map to different actions
        // depending on that value.
        if (vars[34] > 0) {
            mainMenuActions = mainMenuWithSave;
        } else {
            mainMenuActions = mainMenuNoSave;
        }

        if (this.getFlag(-6) != 1 && this.getFlag(-5) != 1 && this.getFlag(53) != 1) {
            if (this.getFlag(-7) == 1 || this.getFlag(-11) == 1) {
                // Clearing the flags first means this back press is consumed whether it cancels a
                // confirmation or changes screen.
                this.resetFlags();
                // A back press while awaiting confirmation only cancels it and restarts music 4
                // with argument -1; the screen stays.
                if (this.menuResult == 1) {
                    this.menuResult = 0;
                    this.playMusic(4, -1);
                    return;
                }

                String[] imageNames = new String[]{"tui_0", "tui_1", "tui_2", "left", "loading", "right"};

                int i;
                // imageNames has one name per buttonImages slot, 6 each; only empty slots load, so
                // repeated visits reuse the images.
                for (i = 0; i < MathUtil.buttonImages.length; ++i) {
                    if (MathUtil.buttonImages[i] == null) {
                        MathUtil.buttonImages[i] = Utils.loadImage(new StringBuffer().append("/QQTuiJian/").append(imageNames[i]).append(".png").toString());
                    }
                }

                for (i = 0; i < MathUtil.buttons.length; ++i) {
                    if (MathUtil.buttons[i] == null) {
                        // Icons are named by their index, 0 to 5.
                        MathUtil.buttons[i] = Utils.loadImage(new StringBuffer().append("/QQTuiJian/").append(i).append(".png").toString());
                    }
                }

                // The screen changes only after both image sets have been requested.
                pushInt(this.gameState, 4);
                pushByte(this.menuState, 6);
                return;
            }
        } else {
            // The cursor of the current level picks a menu item, its element 0 indexes
            // mainMenuActions, and the result is the action id switched on below.
            switch (mainMenuActions[this.menuCursors[this.menuColumn][this.menuSteps[this.menuColumn]][0]]) {
                case 0:
                    texts = Utils.readStringArray4("/data/data/allString.mid");
                    // First press: with a saved value in vars[34] the menu asks for
                    // confirmation; otherwise a new game starts at once, with randomIndex(6) stored
                    // in timers[10].
                    if (this.menuResult == 0) {
                        if (vars[34] > 0) {
                            this.menuResult = 1;
                        } else {
                            timers[10] = (short) randomIndex(6);
                            this.setupLevel(0);
                            this.phaseTimers[2] = 0;
                        }
                    } else if (this.menuResult == 1 && this.getFlag(-6) == 1) {
                        // Overwrite the saved record so the old progress is discarded.
                        RecordStoreManager store = new RecordStoreManager(storeName);
                        // Only flag -6 reaches here; -5 or 53 while confirming only reset
                        // fromX. The replacement record has the same length as record 1
                        // and is all zero except a first byte of -1.
                        byte[] record = store.getRecord(1);
                        byte[] data = new byte[record.length];
                        data[0] = -1;
                        store.setRecord(1, data, 0, data.length);
                        store.closeStore();
                        // data[0] is -1, so vars[34] becomes -1 and the branch below calls
                        // setupLevel(0).
                        vars[34] = data[0];
                        timers[10] = (short) randomIndex(6);
                        this.target = null;
                        this.phaseTimers[2] = 0;
                        if (vars[34] < 0) {
                            this.setupLevel(0);
                        } else {
                            this.stopMusic();
                            pushInt(this.gameState, 32);
                        }
                    }

                    // Reset after any action-0 press, confirmed or not.
                    this.fromX = -1;
                    break;
                case 1:
                    texts = Utils.readStringArray4("/data/data/allString.mid");
                    this.stopMusic();
                    // Continue: both branches roll timers[10], reset phaseTimers[2] and move to
                    // screen 32; only the saved case also drops target.
                    if (vars[34] > 0) {
                        timers[10] = (short) randomIndex(6);
                        this.target = null;
                        pushInt(this.gameState, 32);
                        this.phaseTimers[2] = 0;
                    } else {
                        timers[10] = (short) randomIndex(6);
                        pushInt(this.gameState, 32);
                        this.phaseTimers[2] = 0;
                    }

                    this.fromX = -1;
                    break;
                case 2:
                    this.stopMusic();
                    // Sets vars 66 and 67 and resets progress before opening sub screen 4.
                    vars[66] = 0;
                    vars[67] = 2;
                    this.resetProgress();

                    pushInt(this.gameState, 4);
                    pushByte(this.menuState, 4);
                    break;
                case 3:
                    this.stopMusic();
                    pushInt(this.gameState, 4);
                    pushByte(this.menuState, 5);
                    break;
                // Actions 3, 6 and 7 each open screen 4 with their own sub screen (5, 3 and 43);
                // only 7 leaves the music playing.
                case 6:
                    this.stopMusic();
                    pushInt(this.gameState, 4);
                    pushByte(this.menuState, 3);
                    break;
                case 7:
                    pushInt(this.gameState, 4);
                    pushByte(this.menuState, 43);
                    break;
                case 65:
                    // getMboxClient is called before the static GameMenuCanvas.mboxClient is used;
                    // any exception from startMBox is dropped, leaving the menu as it was.
                    this.renderer.getMboxClient();

                    try {
                        GameMenuCanvas.mboxClient.startMBox(1, 10);
                    } catch (Exception e) {
                    }
                    break;
                case 66:
                    // Opens GameMIDlet.GameCenterUrl and then asks the canvas to stop.
                    this.renderer.openUrl(GameMIDlet.GameCenterUrl);
                    this.renderer.requestStop();
                    break;
                case 68:
                    pushInt(this.gameState, 4);
                    pushByte(this.menuState, 37);
                    this.renderer.getMboxClient();
                    // players takes the client's current list before the new request is sent,
                    // so it holds whatever was available before this press.
                    MathUtil.players = GameMenuCanvas.mboxClient.getPlayersInfo();
                    GameMenuCanvas.mboxClient.requestPlayerInfo(4, 10, 0);
                    break;
                default:
                    break;
            }

            // Trigger flags are cleared after every dispatched action, unknown ids included, so
            // one press runs at most one action.
            this.setFlag(-6, 0);
            this.setFlag(-5, 0);
            this.setFlag(53, 0);
        }

    }

    /*
     * Rebuilds the game state when the player enters a room. It frees cached sprites, reads the
     * scene's room info and map module from resources, and creates fresh layers. It then places the
     * player, resets the scene's switches, states, enemies and flags, and finally fires event 0.
     * stage and roomId must be set before the call, and lastSceneId must still hold the previous
     * scene. Most of the shared state lives in fields inherited from BaseCanvas.
     */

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
        this.sceneGroup = this.sceneGroups[this.stage];
        // The old module's slot is nulled before the new one is chosen, so only the current module
        // stays referenced; if both indices match, the same module is simply read again.
        this.mapModules[this.mapModule] = null;
        this.mapModule = columnOf(this.sceneGroup);
        this.mapModules[this.mapModule] = Utils.readShortArray2(openResource(new StringBuffer().append("/data/data/mapmodule_").append(this.mapModule).append(".mid").toString()));
        this.roomVisited[this.stage][this.roomId] = 1;
        if (this.stage == 3) {
            setAnimation(this.player, 15, 0);
        } else {
            setAnimation(this.player, 0, 0);
        }
        // Percentage of rooms visited in this scene
        int visitedRooms = 0;
        for (int j = 0; j < this.roomVisited[this.stage].length; j++) {
            if (this.roomVisited[this.stage][j] == 1) {
                visitedRooms++;
            }
        }
        // The current room is already marked visited, so it counts here; with 3 of 8 rooms
        // visited, 300 / 8 gives 37, because integer division truncates.
        this.sceneProgress[this.stage] = (byte) (visitedRooms * 100 / this.roomVisited[this.stage].length);
        this.roomEffects = new Actor();
        this.roomEffects.boxes = new int[12][12];
        this.hudIcons = new Actor();
        this.hudIcons.boxes = new int[50][12];
        this.vars[4] = 0;
        loadMap(this.currentMap);
        loadStageSprites();
        // Swap image groups only when the previous scene used a different one
        if (this.sceneGroups[this.lastSceneId] != this.sceneGroup) {
            releaseImageGroup(this.sceneGroups[this.lastSceneId]);
            loadSceneImage(this.sceneGroup);
        }
        this.player.boxes = new int[46][12];
        // Scene 3 gets a viewport stageWidth * 20 wide instead of mapWidth, set by loadMap.
        if (this.stage == 3) {
            updateViewport(0, this.stageWidth * 20, this.mapHeight, 0);
        } else {
            updateViewport(0, this.mapWidth, this.mapHeight, 0);
        }
        // Scenes 7, 9, 11 and 17 start four tiles in from the right edge with facing 2; scene 3
        // starts six tiles from the left; all other scenes start four tiles from the left, which
        // is x = 64 when tileWidth is 16.
        if ((this.stage == 7) || (this.stage == 9) || (this.stage == 11) || (this.stage == 17)) {
            SpriteData.setPosition(this.player, this.mapWidth - (this.tileWidth << 2), this.tileHeight * 3);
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
        shakeScreen(0, 0);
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
        // Re-entering a room of the same scene sets vars[87] to 3, while arriving from another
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
            queueEvent(239);
        } else if ((this.stage == 2) && (this.roomId == 0)) {
            queueEvent(240);
        } else if ((this.stage == 4) && (this.roomId == 0) && (this.firstVisitShown[1] == 0)) {
            queueEvent(247);
            this.firstVisitShown[1] = 1;
        } else if ((this.stage == 7) && (this.roomId == 0) && (this.firstVisitShown[2] == 0)) {
            queueEvent(248);
            this.firstVisitShown[2] = 1;
        } else if ((this.stage == 11) && (this.roomId == 0) && (this.firstVisitShown[3] == 0)) {
            queueEvent(249);
            this.firstVisitShown[3] = 1;
        } else if ((this.stage == 14) && (this.roomId == 0) && (this.firstVisitShown[4] == 0)) {
            queueEvent(250);
            this.firstVisitShown[4] = 1;
        } else if ((this.stage == 27) && (this.roomId == 0) && (this.firstVisitShown[5] == 0)) {
            queueEvent(251);
            this.firstVisitShown[5] = 1;
        }
        // The row is drawn only when vars[112] is at least 3.
        if (this.vars[112] - 1 >= 2)  {
            drawNumberRow(this.vars[112] - 1, 120, 264, -2, 1);
        }
        if (getLevelScale(this.vars[112]) > 100) {
            // The bonus scales the level; vars[112] = 10 with stats[4] = 20 gives 10 * 120 /
            // 100 = 12.
            drawLevelIndicator(getLevelScale(this.vars[112] * (100 + this.stats[4]) / 100), 130, 224, -2, 1);
        }
        // Event 0 fires last, after all room state has been reset.
        onEvent(0);
    }

    /*
     * Runs one frame of world logic for the player and every level object list: player hit-boxes
     * against level targets, pickups and proximity triggers, input turned into actions, movement and
     * collision, then enemies, trigger sprites, selectable actors and scrolling cells. Most results
     * are written into the shared vars, progress and flag arrays inherited from BaseCanvas. Short
     * latches there make each trigger fire once per approach and re-arm when the player leaves. A
     * small state machine in vars[58] drives a fade-out and fade-in that ends in a choice of phase.
     */

    /**
     * Called once per frame; the order is fixed, because later sections read the player position
     * and flags set by earlier ones, and the end of the method clears the one-frame inputs.
     */
    private void updateEntities() {
        // A player at or above the top edge (y <= 0) is put back on the ground line, 120 units
        // right of the camera.
        if (this.player.y <= 0) {
            this.player.y = groundY;
            this.player.x = cameraPos[0] + 120;
        }

        // vars[114] > 0 freezes the player's sprite update and the whole physics block further
        // down.
        if (vars[114] <= 0) {
            updateSprite(this.player);
        }

        // Player attack boxes against the level's actors
        SpriteData[] targets = this.breakables;
        if (targets != null) {
            for (int i = 0; i < targets.length; ++i) {
                if (targets[i] != null) {
                    // A target with health 1 is removed from the list, and the break ends the
                    // target scan for this frame.
                    if (targets[i].health == 1) {
                        targets[i] = null;
                        break;
                    }

                    if (targets[i].health == 0) {
                        updateSprite(targets[i]);
                    }

                    // Fills player.hitCells with indices into the role's hitBoxes table; an entry
                    // of 1000 marks an unused slot and is skipped.
                    findMatches(player.position[0], SpriteData.roleCache[player.roleId].hitBoxes, player.hitCells);
                    if (player.hitCells != null) {
                        for (int j = 0; j < player.hitCells.length; ++j) {
                            if (player.hitCells[j] != 1000) {
                                // A hitBoxes row holds x offset, y offset, width and height in
                                // columns 1 to 4.
                                boxA[2] = SpriteData.roleCache[player.roleId].hitBoxes[player.hitCells[j]][3];
                                boxA[3] = SpriteData.roleCache[player.roleId].hitBoxes[player.hitCells[j]][4];
                                // The box is mirrored when not facing 1. With x 100, offset 10 and
                                // width 20: facing 1 starts it at 110 (110..130); otherwise at 100
                                // - 30 = 70 (70..90), the mirror image about x.
                                boxA[0] = player.x + (player.facing == 1 ? SpriteData.roleCache[player.roleId].hitBoxes[player.hitCells[j]][1] : -(SpriteData.roleCache[player.roleId].hitBoxes[player.hitCells[j]][1] + SpriteData.roleCache[player.roleId].hitBoxes[player.hitCells[j]][3]));
                                boxA[1] = player.y - SpriteData.roleCache[player.roleId].hitBoxes[player.hitCells[j]][2];
                                loadActorBox(targets[i], boxB);
                                // Every contact test in this method uses rectRelation(...) < 3000
                                // with mode 4, so changing the threshold changes them all alike.
                                if (rectRelation(boxA[0], boxA[1], boxA[2], boxA[3], boxB[0], boxB[1], boxB[2], boxB[3], 4) < 3000) {
                                    // boxA is replaced with a fresh zeroed array after each
                                    // contact, so the next hit-box entry rebuilds all four values.
                                    boxA = new int[4];
                                    if (targets[i].animIds[0] != 0 && targets[i].animIds[0] != 1) {
                                        if (targets[i].animIds[0] == 2) {
                                            // A qualifying hit adds one to vars[132], up to 4,
                                            // unless the last counted hit left it at this value.
                                            if (fromX != vars[132] && vars[132] != 4) {
                                                vars[132]++;
                                                fromX = vars[132];
                                            }

                                            // vars[130] latches the stage reaction, so it runs
                                            // once per contact; it is re-armed where a hit-box
                                            // misses a state-2 target.
                                            if (vars[130] == 0) {
                                                vars[130] = 1;
                                                if (vars[132] == 1) {
                                                    vars[43] = 0;
                                                    queueEvent(257);
                                                } else if (vars[132] == 2) {
                                                    vars[43] = 0;
                                                    queueEvent(258);
                                                } else if (vars[132] == 3) {
                                                    vars[43] = 0;
                                                    queueEvent(259);
                                                } else if (vars[132] == 4) {
                                                    beginStage(6);
                                                }

                                                // After counts 1 to 3, every state-2 actor gets
                                                // animation 1 once battleStats[0][3] has reached
                                                // battleStats[0][2].
                                                if ((vars[132] == 1 || vars[132] == 2 || vars[132] == 3) && breakables != null && breakables.length > 0) {
                                                    for (int k = 0; k < breakables.length; ++k) {
                                                        if (breakables[k] != null && battleStats[0][3] >= battleStats[0][2] && breakables[k].animIds[0] == 2) {
                                                            setAnimation(breakables[k], 1, 0);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Targets in state 0 or 1 are recorded as visited for the
                                        // current map cell, by their index in the list.
                                        visited[stage][roomId][i] = 1;
                                        if (targets[i].animIndex == 0) {
                                            // The effects list is replaced by an empty array of 9
                                            // or 20 slots, depending on the target's animation
                                            // index; anything still in it is dropped.
                                            effects = new SpriteData[9];
                                            setAnimation(targets[i], 3, 1);
                                        } else if (targets[i].animIndex == 1 && targets[i].animIds[0] == 1) {
                                            effects = new SpriteData[20];
                                            setAnimation(targets[i], 4, 1);
                                        }

                                        nextEffectSlot = 0;
                                    }
                                } else if (targets[i].animIds[0] == 2) {
                                    vars[130] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Steps the effects, drops and bonus items lists in modes 0, 2 and 1 before the player is
        // tested against each of them.
        updateSprites(this.effects, 0);
        updateSprites(this.drops, 2);
        updateSprites(this.bonusItems, 1);
        SpriteData[] items = this.bonusItems;
        // actorData is indexed by the bonus item's slot: [i][0][0] must equal the current map
        // column and [i][1][3] must be 0 for the item to trigger.
        byte[][][] itemData = this.actorData;
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null) {
                    if (checkActorContact(player, items[i], 2, 0, false) < 3000) {
                        // Only slots 0 and 1 have behaviour. Slot 0 sets vars[84] and copies
                        // actorData[0][1][2] into vars[85]; slot 1 sets vars[131] to 2 and starts a
                        // battle. vars[84] and vars[129] are the one-shot latches.
                        if (i == 0) {
                            if (vars[84] == 0 && itemData[i][0][0] == roomId && itemData[i][1][3] == 0) {
                                vars[84] = 1;
                                vars[85] = itemData[i][1][2];
                                bonusEffectShown[0] = 1;
                                drawPart(player, 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 0, 0);
                            }
                        } else if (i == 1 && vars[129] == 0 && itemData[i][0][0] == roomId && itemData[i][1][3] == 0) {
                            vars[131] = 2;
                            vars[129] = 1;
                            resetCursor();
                            initBattle();
                            renderer.updateScrollWidths();
                            bonusEffectShown[1] = 1;
                            drawPart(player, 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 0, 0);
                        }

                        // While either effect is showing, its slot follows the player each frame,
                        // at the same camera-height offset it was drawn with.
                        if (bonusEffectShown[0] == 1 || bonusEffectShown[1] == 1) {
                            player.boxes[0][5] = player.x;
                            player.boxes[0][6] = player.y + markerHeight;
                        }
                    } else if (i == 0) {
                        vars[84] = 0;
                        if (bonusEffectShown[0] == 1) {
                            clearFrame(player.boxes[0]);
                            bonusEffectShown[0] = 0;
                        }
                    } else if (i == 1) {
                        vars[129] = 0;
                        if (bonusEffectShown[1] == 1) {
                            clearFrame(player.boxes[0]);
                            bonusEffectShown[1] = 0;
                        }
                    }
                } else if (i == 0) {
                    vars[84] = 0;
                    if (bonusEffectShown[0] == 1) {
                        clearFrame(player.boxes[0]);
                        bonusEffectShown[0] = 0;
                    }
                }
            }
        }

        SpriteData[] collectibles = this.effects;
        if (collectibles != null) {
            for (int i = 0; i < collectibles.length; ++i) {
                if (collectibles[i] != null) {
                    if (checkActorContact(player, collectibles[i], 2, 0, false) < 3000) {
                        // Item counts stop at 999; a full count leaves the collectible in place
                        // and shows a symbol above the player's box instead.
                        if (itemCounts[collectibles[i].lastAnim] < 999) {
                            collectItem(collectibles[i].lastAnim);
                            player.statusTimers[5] = stepWithinRange(player.statusTimers[5], 1, 1, 3);
                            drawPart(player, player.statusTimers[5], 59, collectibles[i].x, collectibles[i].y, player.facing, 28, 1, 1, -1, 0, 1);
                            collectibles[i] = null;
                        } else if (!collectibles[i].stateFlags[17]) {
                            collectibles[i].stateFlags[17] = true;
                            loadActorBox(player, actorBox);
                            drawSymbol(player, 24, actorBox[0] + (actorBox[2] >> 1), actorBox[1] + 10);
                        }
                    } else if (collectibles[i].stateFlags[17]) {
                        collectibles[i].stateFlags[17] = false;
                    }
                }
            }
        }

        SpriteData[] pickups = this.drops;
        if (pickups != null) {
            for (int i = 0; i < pickups.length; ++i) {
                if (pickups[i] != null) {
                    if (checkActorContact(player, pickups[i], 2, 0, false) < 3000) {
                        if (!pickups[i].stateFlags[17]) {
                            pickups[i].stateFlags[17] = true;
                            int[] rewardTiles;
                            // The pickup's kind, lastAnim, must lie in
                            // 73..89, and the table gives kind - 72. For example, kind 86 gives 14,
                            // which also steps timers[10] and wraps it to 0 once it reaches
                            // getWeaponRange().
                            if ((rewardTiles = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17})[pickups[i].lastAnim - 73] == 14) {
                                timers[10]++;
                                timers[10] = timers[10] >= getWeaponRange() ? 0 : timers[10];
                            }

                            queueEvent(rewardTiles[pickups[i].lastAnim - 73]);
                            // A drop is consumed on its first contact, so its tile is unlocked
                            // once.
                            pickups[i] = null;
                        }
                    } else if (pickups[i].stateFlags[17]) {
                        pickups[i].stateFlags[17] = false;
                    }
                }
            }
        }

        // moveDirections bits 4 and 8 are the horizontal direction; masking with 12 reads them and
        // masking with 3 clears them while keeping the low two bits.
        if (this.player.stateFlags[5]) {
            switch (player.scriptIds[0]) {
                case 1:
                case 2:
                    // With no direction held, layer states 1 and 2 push action 3.
                    if ((player.moveDirections & 12) == 0) {
                        setAction(player, 3, 0);
                        player.hit = true;
                        break;
                    }

                    // Layer state 2 pushes action 1 when the held direction is opposite to the one
                    // the current facing maps to, otherwise action 2. Direction bit 4 then sets
                    // facing 2, and bit 8 sets facing 1.
                    if (player.scriptIds[0] != 1) {
                        if (player.facing == 2 && (player.moveDirections & 12) == 8 || player.facing == 1 && (player.moveDirections & 12) == 4) {
                            setAction(player, 1, 0);
                            player.hit = true;
                        } else {
                            setAction(player, 2, 0);
                        }

                        if ((player.moveDirections & 12) == 4) {
                            player.facing = 2;
                            break;
                        }

                        if ((player.moveDirections & 12) == 8) {
                            player.facing = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Without stateFlags[5], bit 2 of moveDirections is set and the listed layer states push
            // action 9; all of them except state 9 also play the sound chosen by vars[90].
            player.moveDirections |= 2;
            switch (player.scriptIds[0]) {
                case 0:
                case 2:
                case 7:
                case 12:
                case 13:
                    setAction(player, 9, 0);
                    player.hit = true;
                    player.startMotion(motionData, vars[90], 1, 0);
                    break;
                case 9:
                    setAction(player, 9, 0);
                    player.hit = true;
                    break;
                default:
                    break;
            }
        }

        // Horizontal input is handled only when stateFlags[9] is clear and exactly one direction
        // bit is set.
        if (!player.stateFlags[9] && ((player.moveDirections & 12) == 4 || (player.moveDirections & 12) == 8)) {
            // Layer states 14 to 21 (but not 12), with stateFlags[5] held against the current
            // facing, push action 12 and zero vars[0].
            if (player.stateFlags[5] && player.scriptIds[0] != 12 && ((player.moveDirections & 12) == 4 && player.facing == 1 || (player.moveDirections & 12) == 8 && player.facing == 2) && (player.scriptIds[0] == 14 || player.scriptIds[0] == 15 || player.scriptIds[0] == 16 || player.scriptIds[0] == 17 || player.scriptIds[0] == 18 || player.scriptIds[0] == 19 || player.scriptIds[0] == 20 || player.scriptIds[0] == 21)) {
                setAction(player, 12, 0);
                player.hit = true;
                vars[0] = 0;
            } else if (player.scriptIds[0] == 0 || player.scriptIds[0] == 2 || player.scriptIds[0] == 3 || player.scriptIds[0] == 7 || player.scriptIds[0] == 13 || player.scriptIds[0] == 8 || player.scriptIds[0] == 9 || player.scriptIds[0] == 10 || (player.scriptIds[0] == 15 || player.scriptIds[0] == 17 || player.scriptIds[0] == 19 || player.scriptIds[0] == 21) && player.stateFlags[5] && (player.moveDirections & 12) != 0) {
                switch (player.scriptIds[0]) {
                    case 0:
                    case 2:
                    case 3:
                    case 7:
                    case 13:
                    case 15:
                    case 17:
                    case 19:
                    case 21:
                        // Same turn test as above. Going on in the same direction pushes action 2
                        // and switches state 0 to 1, restarting its frame counter only when the
                        // state really changes.
                        if (player.facing == 2 && (player.moveDirections & 12) == 8 || player.facing == 1 && (player.moveDirections & 12) == 4) {
                            setAction(player, 1, 0);
                            player.hit = true;
                            break;
                        }

                        setAction(player, 2, 0);
                        if (player.animIds[0] != 1) {
                            player.animIds[0] = 1;
                            player.stepIndex = 0;
                        }
                        break;
                    default:
                        break;
                }

                if ((player.moveDirections & 12) == 4) {
                    player.facing = 2;
                } else if ((player.moveDirections & 12) == 8) {
                    player.facing = 1;
                }
            }
        }

        if (player.stateFlags[14]) {
            // stateFlags[14] copies jumpSpeed's direction bits into moveDirections and sets facing from
            // them, keeping moveDirections's low two bits.
            if ((player.jumpSpeed & 12) == 4) {
                player.moveDirections &= 3;
                player.moveDirections |= 4;
                player.facing = 2;
            } else if ((player.jumpSpeed & 12) == 8) {
                player.moveDirections &= 3;
                player.moveDirections |= 8;
                player.facing = 1;
            }
        }

        if (player.stateFlags[16]) {
            // Layer state 13 moves the player up 2 units; the other listed states push action 13
            // with animation 7 and clear stateFlags[19].
            if (player.scriptIds[0] == 13) {
                PlayerState.setPosition(player, player.x, player.y - 2);
            } else if (player.scriptIds[0] == 0 || player.scriptIds[0] == 3 || player.scriptIds[0] == 10 || player.scriptIds[0] == 15 || player.scriptIds[0] == 14 || player.scriptIds[0] == 17 || player.scriptIds[0] == 16 || player.scriptIds[0] == 18 || player.scriptIds[0] == 19 || player.scriptIds[0] == 20 || player.scriptIds[0] == 21) {
                player.stateFlags[19] = false;
                setAction(player, 13, 0);
                setAnimation(player, 7, 1);
                player.hit = true;
            }
        }

        if (vars[114] <= 0) {
            updateVertical(this.player);
            // vars[93] selects a region rule. Mode 0 only runs the range check. Modes 1 to 4 react
            // only when updateScroll with the vars[94] and vars[95] limits returns false.
            if (vars[93] == 0) {
                updateScroll(this.player, 0, 0);
            } else if (!updateScroll(this.player, vars[94], vars[95])) {
                switch (vars[93]) {
                    case 1:
                        setTransition(true, this.player.x, 0, 2, 0);
                        break;
                    case 2:
                        setTransition(false, 0, 0, 0, 0);
                        // pressedKey picks which of four tiles mode 2 unlocks; other values unlock
                        // nothing.
                        if (pressedKey == 33) {
                            queueEvent(243);
                        } else if (pressedKey == 62) {
                            queueEvent(244);
                        } else if (pressedKey == 72) {
                            queueEvent(245);
                        } else if (pressedKey == 124) {
                            queueEvent(246);
                        }
                        break;
                    case 3:
                        setTransition(true, this.player.x, 0, 4, 0);
                        break;
                    case 4:
                        setTransition(false, 0, 0, 0, 0);
                        queueEvent(238);
                        break;
                    default:
                        break;
                }
            }

            stepScript(this.player, this.player);
            SpriteData hero = this.player;
            // Frame data may carry a horizontal step for the current animation frame
            if (hero.stepIndex >= 0 && (SpriteData.roleCache[hero.roleId].animations[hero.animIds[0]][hero.stepIndex][2] != 0 || hero.animIds[0] == 17 || hero.animIds[0] == 19 || hero.animIds[0] == 23 || hero.animIds[0] == 27 || hero.animIds[0] == 33)) {
                hero.moveDirections &= 3;
                // A positive step moves the way the hero faces (bit 8 when facing 1, bit 4
                // otherwise); a negative one moves the other way.
                if (SpriteData.roleCache[hero.roleId].animations[hero.animIds[0]][hero.stepIndex][2] > 0) {
                    hero.moveDirections |= hero.facing == 1 ? 8 : 4;
                } else if (SpriteData.roleCache[hero.roleId].animations[hero.animIds[0]][hero.stepIndex][2] < 0) {
                    hero.moveDirections |= hero.facing == 1 ? 4 : 8;
                }

                hero.sizes[0] = Math.abs(SpriteData.roleCache[hero.roleId].animations[hero.animIds[0]][hero.stepIndex][2]);
                // The step is scaled by stats[11] with integer division. A step of -6 with
                // a bonus of 50 gives 6 * 150 / 100 = 9; a step of 5 with a bonus of 10 gives 5.
                hero.sizes[0] = hero.sizes[0] * (100 + stats[11]) / 100;
            }

            // Horizontal movement, projectiles and then effect activation run after the direction
            // bits are set, because they read them.
            updateHorizontal(this.player);
            updateProjectiles(this.player);
            activateEffects(this.player);
        }

        // stateFlags[1] skips collisions and the frame update; the same flag starts the fade
        // sequence further down.
        if (!this.player.stateFlags[1]) {
            if (vars[114] <= 0) {
                checkCollisions(this.player);
            }

            updatePlayerFrame();
        }

        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i] != null) {
                    updateActor(enemies[i]);
                }
            }
        }

        if (activeSprites != null) {
            for (int i = 0; i < activeSprites.length; ++i) {
                // Only entries flagged dead whose role is loaded in roleCache are processed as
                // proximity triggers. Role 31, 32 and 42 each use their own pair of vars as latch
                // and display flags.
                if (activeSprites[i] != null && activeSprites[i].dead && SpriteData.roleCache[activeSprites[i].roleId] != null) {
                    if (activeSprites[i].health == 0) {
                        updateSprite(activeSprites[i]);
                    }

                    loadActorBox(activeSprites[i], triggerBox);
                    loadActorBox(player, actorBox);
                    if (activeSprites[i].roleId == 31) {
                        // Role 31 sets vars[35] and vars[86] once on entry. Leaving range clears
                        // both and redraws with animation 0 every frame the player stays away.
                        if (rectRelation(triggerBox[0], triggerBox[1], triggerBox[2], triggerBox[3], actorBox[0], actorBox[1], actorBox[2], actorBox[3], 4) < 3000) {
                            if (vars[86] == 0) {
                                vars[35] = 1;
                                vars[86] = 1;
                                setAnimation(activeSprites[i], 1, 0);
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                            }
                        } else {
                            vars[35] = 0;
                            vars[86] = 0;
                            setAnimation(activeSprites[i], 0, 0);
                            drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 0, -1, 1, 0);
                        }
                    } else if (activeSprites[i].roleId == 32) {
                        if (rectRelation(triggerBox[0], triggerBox[1], triggerBox[2], triggerBox[3], actorBox[0], actorBox[1], actorBox[2], actorBox[3], 4) < 3000) {
                            // A pending timers[23] is consumed first and unlocks a tile.
                            // Otherwise the animation shows 2 if any unlock flag is set, else 1.
                            if (timers[23] == 1) {
                                timers[23] = 0;
                                vars[36] = 1;
                                vars[37] = 1;
                                setAnimation(activeSprites[i], 2, 0);
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                                queueEvent(40);
                            } else if (vars[36] == 0) {
                                vars[36] = 1;
                                vars[37] = 1;
                                if (GameMenuCanvas.hasAnyUnlocked(unlockFlags)) {
                                    setAnimation(activeSprites[i], 2, 0);
                                } else {
                                    setAnimation(activeSprites[i], 1, 0);
                                }

                                drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                            }
                        } else {
                            vars[36] = 0;
                            vars[37] = 0;
                            if (GameMenuCanvas.hasAnyUnlocked(unlockFlags)) {
                                setAnimation(activeSprites[i], 2, 0);
                            } else {
                                setAnimation(activeSprites[i], 0, 0);
                            }

                            drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 0, -1, 1, 0);
                        }
                    } else if (activeSprites[i].roleId == 42) {
                        if (rectRelation(triggerBox[0], triggerBox[1], triggerBox[2], triggerBox[3], actorBox[0], actorBox[1], actorBox[2], actorBox[3], 4) < 3000) {
                            // Only the first unmet reward in this chain is granted per contact,
                            // each once, as its progress slot is set. Granting one also clears the
                            // player's direction bits, so the player stops on that frame.
                            if (timers[19] == 0) {
                                timers[19] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                                queueEvent(231);
                                player.moveDirections &= 3;
                            } else if (timers[24] == 0 && unlockTable[4][2] == 1) {
                                timers[24] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                                queueEvent(37);
                                player.moveDirections &= 3;
                            } else if (timers[25] == 0 && unlockTable[8][2] == 1 && unlockTable[9][2] == 1) {
                                timers[25] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                                queueEvent(38);
                                player.moveDirections &= 3;
                            } else if (timers[29] == 0 && unlockTable[14][2] == 1) {
                                timers[29] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                                queueEvent(42);
                                player.moveDirections &= 3;
                            } else if (timers[30] == 0 && unlockTable[17][2] == 1) {
                                timers[30] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                                queueEvent(44);
                                player.moveDirections &= 3;
                            } else if (timers[34] == 0 && unlockTable[6][2] == 1) {
                                timers[34] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                                queueEvent(252);
                                player.moveDirections &= 3;
                            } else if (timers[35] == 0 && unlockTable[12][2] == 1) {
                                timers[35] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                                queueEvent(253);
                                player.moveDirections &= 3;
                            } else if (vars[27] == 0) {
                                vars[27] = 1;
                                vars[28] = 1;
                                drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                            }
                        } else {
                            vars[27] = 0;
                            vars[28] = 0;
                            drawPart(activeSprites[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 0, -1, 1, 0);
                        }
                    }
                }
            }
        }

        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                // The actor pass runs only when role 37 is loaded; health-0 actors update their
                // sprites before any contact test.
                if (actors[i] != null && SpriteData.roleCache[37] != null && actors[i].health == 0) {
                    updateSprite(actors[i]);
                }
            }

            for (int i = 0; i < actors.length; ++i) {
                if (actors[i] != null && SpriteData.roleCache[37] != null) {
                    loadActorBox(actors[i], enemyBoxBuf);
                    loadActorBox(player, playerBox);
                    // vars[49] holds one selection at a time. Contact records the actor's id in
                    // vars[33] and menuIndex[0] and its index in vars[48], then the break ends
                    // the scan.
                    if (vars[49] == 0) {
                        if (rectRelation(enemyBoxBuf[0], enemyBoxBuf[1], enemyBoxBuf[2], enemyBoxBuf[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                            // On map row 2, contact with an actor in state 1 unlocks tile 36
                            // instead of selecting it, and the scan goes on.
                            if (stage != 2 || actors[i].animIds[0] != 1) {
                                vars[33] = actors[i].state;
                                vars[87] = 3;
                                vars[88] = 0;
                                menuIndex[0] = actors[i].state;
                                vars[49] = 1;
                                vars[48] = (short) i;
                                drawPart(actors[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 1, -1, 1, 0);
                                if (actors[i].animIds[0] == 3) {
                                    // A state-3 actor switches to animation 4 or 5 from the
                                    // player's facing; release switches states 4 and 5 back to 3.
                                    if (player.facing == 1) {
                                        setAnimation(actors[i], 4, 0);
                                    } else {
                                        setAnimation(actors[i], 5, 0);
                                    }
                                }
                                break;
                            }

                            queueEvent(36);
                        }
                    } else if (menuIndex[0] == actors[i].state && rectRelation(enemyBoxBuf[0], enemyBoxBuf[1], enemyBoxBuf[2], enemyBoxBuf[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3], 4) >= 3000) {
                        vars[33] = -1;
                        vars[49] = 0;
                        drawPart(actors[i], 0, 0, player.x, player.y + markerHeight, 1, 34, 1, 0, -1, 1, 0);
                        if (actors[i].animIds[0] == 4 || actors[i].animIds[0] == 5) {
                            setAnimation(actors[i], 3, 0);
                        }
                    }
                }
            }
        }

        if (ambientSprites != null && ambientSprites.length > 0) {
            // Scroll modes 0 and 3 pass both sizes with 10, 10; modes 1 and 2 pass sizes[1] with
            // 120, 35 and differ only in the last argument. Other modes leave the cells unmoved.
            if (scrollMode == 0) {
                for (int i = 0; i < ambientSprites.length; ++i) {
                    moveActor(ambientSprites[i], ambientSprites[i].sizes[0], ambientSprites[i].sizes[1], 10, 10, 0);
                }
            } else if (scrollMode == 1) {
                for (int i = 0; i < ambientSprites.length; ++i) {
                    moveActor(ambientSprites[i], ambientSprites[i].sizes[1], 0, 120, 35, 1);
                }
            } else if (scrollMode == 2) {
                for (int i = 0; i < ambientSprites.length; ++i) {
                    moveActor(ambientSprites[i], ambientSprites[i].sizes[1], 0, 120, 35, 0);
                }
            } else if (scrollMode == 3) {
                for (int i = 0; i < ambientSprites.length; ++i) {
                    moveActor(ambientSprites[i], ambientSprites[i].sizes[0], ambientSprites[i].sizes[1], 10, 10, 0);
                }
            }
        }

        // A non-negative vars[22] means enemies may hold back map advance.
        if (vars[22] >= 0 && enemies != null && enemies.length > 0) {
            if (stage != 8 && stage != 9) {
                gateEnemyIndex = 0;
            } else {
                gateEnemyIndex = enemies.length - 1;
            }
        }

        // Advance happens when no enemy gate applies or the gating enemy is inactive. With a
        // negative vars[22] it also needs vars[4] == 0; otherwise vars[62] counts down frames
        // first.
        if (vars[22] < 0 || vars[22] >= 0 && (enemies == null || enemies != null && (enemies.length == 0 || enemies.length > 0 && !enemies[gateEnemyIndex].inPlay))) {
            if (vars[22] < 0) {
                if (vars[4] == 0) {
                    checkDoorTransition(roomId);
                }
            } else if (vars[62] <= 0) {
                checkDoorTransition(roomId);
            } else {
                vars[62]--;
            }
        }

        // stateFlags[1] is consumed here and starts the fade sequence: vars[58] = 1 with a 3-frame
        // countdown in vars[59].
        if (this.player.stateFlags[1]) {
            player.stateFlags[1] = false;
            player.statusTimers[0] = 0;
            vars[58] = 1;
            vars[59] = 3;
            transitionTimer = 300;
            clearEvent();
        }

        if (vars[58] != 0) {
            if (vars[58] == 1) {
                // On map rows 16 and 29 the fade is skipped, and a battle starts at once.
                if (stage != 16 && stage != 29) {
                    if (vars[59] <= 0) {
                        vars[58] = 2;
                        startFade(0, 4, 1);
                    } else {
                        vars[59]--;
                    }
                } else {
                    transitionTimer = 80;
                    vars[58] = 0;
                    initBattle();
                    resetCursor();
                    menuOpen = true;
                    pushByte(menuState, 32);
                    choices[0] = 0;
                }
            } else if (vars[58] == 2) {
                // Each fade step waits for both stepFade() and fade[5] == 1: stage 2 fades 0
                // to 4, stage 3 fades 4 to 5.
                if (stepFade() && fade[5] == 1) {
                    vars[58] = 3;
                    transitionTimer = 80;
                    startFade(4, 5, 1);
                }
            } else if (vars[58] == 3 && stepFade() && fade[5] == 1) {
                clearEvent();
                vars[58] = 0;
                vars[61] = 0;
                vars[76] = 0;
                transitionTimer = 80;
                // vars[123] is 1 on map rows 13, 20, 23 and 26, and 2 elsewhere.
                if (stage != 13 && stage != 20 && stage != 23 && stage != 26) {
                    vars[123] = 2;
                } else {
                    vars[123] = 1;
                }

                pushInt(gameState, 7);
                pushByte(menuState, 19);
                menuOpen = true;
                // Rows 13, 16, 20, 23, 26 and 29 always end in phase 0. Elsewhere, a positive
                // itemCounts[21] gives phase 1; without it, phase 2 needs battleStats[0][3] >=
                // battleStats[0][2].
                if (itemCounts[21] > 0) {
                    if (stage != 13 && stage != 16 && stage != 20 && stage != 23 && stage != 26 && stage != 29) {
                        menuResult = 1;
                    } else {
                        menuResult = 0;
                    }
                } else if (stage != 13 && stage != 16 && stage != 20 && stage != 23 && stage != 26 && stage != 29) {
                    if (battleStats[0][3] >= battleStats[0][2]) {
                        menuResult = 2;
                    } else {
                        menuResult = 0;
                    }
                } else {
                    menuResult = 0;
                }
            }
        }

        // While a transition runs, the player is held in state 5 at frame 0 each frame, overriding
        // any action set above.
        if (vars[58] > 0) {
            player.animIds[0] = 5;
            player.stepIndex = 0;
        }

        // Unless stateFlags[9] holds input over, direction bits are cleared (except in layer state
        // 12) and stateFlags[16] is reset, so these inputs last one frame.
        if (!this.player.stateFlags[9]) {
            if (this.player.scriptIds[0] != 12) {
                this.player.moveDirections &= 3;
            }

            this.player.stateFlags[16] = false;
        }
    }

    /**
     * The player's upkeep, once a frame in the field (updateEntities, after the collisions) and on
     * the status page (updateState). The weapon-skill and magic cooldowns vars[108] and vars[109]
     * (set from calcBuyPrice and calcSellPrice when a skill fires, and tested against 0 before the
     * next one; the HUD shades them against vars[118] and vars[119]) count down to 0; so does the
     * hit stop vars[114] (resolveAction sets 2 or 3 on a hit; while it is above 0 updateEntities
     * skips the player's movement and collisions, but not this call), and the combo window
     * vars[113] (applyFrameEffects sets it on every hit the player lands), whose end drops the
     * combo count vars[112] and the hit run vars[115]; the hits' attack power attack[1] and defense
     * defense[1] follow the player's own values plus the equipped weapon's attack, as the status
     * page shows them; and the player's hit guard statusTimers[0] counts back up to statusTimers[1]
     * (resolveAction zeroes it and sets [1] to 10 when the player is hit, and no hit lands until it
     * is back).
     */
    private void updatePlayerFrame() {
        if (vars[108] > 0) {
            vars[108]--;
        }
        if (vars[109] > 0) {
            vars[109]--;
        }
        if (vars[114] > 0) {
            vars[114]--;
        }
        if (vars[113] > 0) {
            vars[113]--;
            if (vars[113] == 0) {
                vars[112] = 0;
                vars[115] = 0;
            }
        }
        if (player.statusTimers[0] < player.statusTimers[1]) {
            player.statusTimers[0]++;
        }
        player.attack[1] = player.attack[0] + slotAttack[player.stance] * pow(typeGrowth[player.lastDirection] * levelRates[1][player.enchantLevel] / 100, player.weaponRank - 1) / pow(100, player.weaponRank - 1);
        player.defense[1] = player.defense[0];
    }

    /*
     * Runs one step of a per-hero script each time stepScript is called. The script is the row
     * scripts[tableId][scriptIds[0]], read from scriptPos onward. Negative entries are opcodes and a
     * non-negative entry starts an animation pair (id, then time). Opcodes turn the hero, set a path
     * through SpriteData.setBox, put random or computed values into the shared scratch, set or test
     * delays, branch on key states and flags, and pass control on through setAction. The loop
     * stops at an animation pair, at a waiting opcode, or at -2 or -1. State is shared between opcodes
     * through the vars array, scratch, the hero's own fields and the player.
     */

	/**
	 * Always returns true; the work is done through side effects on hero, target, player and
	 * shared state.
	 */
	private boolean stepScript(SpriteData hero, SpriteData target) {
		// The script table is the sprite id's (spriteId), like its attack weights (weightTable[spriteId])
		// and templates.
		int tableId = hero.spriteId;
		// n is the number of entries in the hero's current dimension list, selected by
		// animIds[0]; the last entry's element 3 is tested below.
		int n = SpriteData.roleCache[hero.roleId].animations[hero.animIds[0]].length;

		// Waiting is done by counting down: with delay 3, the next three calls only decrement it
		// (to 2, 1, 0) and return, and the fourth call runs the script.
		if(hero.delay-1 >= 0) {
			hero.delay--;
			return true;
		}
		if((hero.hit) == false) {
			// While hit is false and the hero is off the ground, the script pauses as long as the
			// last dimension entry has a positive element 3.
			if(hero.animDone == false && SpriteData.roleCache[hero.roleId].animations[hero.animIds[0]][(n)-1][3] > 0)
				return true;
		}
		// A negative scriptIds[0] means no script is active, so control goes straight to clearing
		// hit.
		if(hero.scriptIds[0] >= 0) {
			// A scriptPos of -1, set by the -2 end marker, fails this test, so a finished script
			// returns without running again.
			if((hero.scriptPos <= scripts[tableId][hero.scriptIds[0]].length && hero.scriptPos >= 0)) {
				// runs script opcodes (negative values) until an animation entry, a wait or the end is reached
				do {

					// End marker: scriptPos -1 stops all later steps of this script until
					// scriptPos is set again outside this method.
					if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -2) {
						hero.scriptPos = -1;
						break;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -8) {
						// The value after -8 is an event id. scriptPos is left on it, so the
						// animation check after the chain then reads the id as an animation id and
						// the next entry as its time.
						hero.scriptPos++;
						if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == 35) {
							hero.startMotion(motionData,
									vars[90], 7, 0);
						}
						if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == 56
								|| scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == 61
								|| scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == 69
								|| scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == 35) {
							hero.effectPending = false;
						}
						if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == 50) {
							hero.startMotion(motionData,
									vars[90], 8, 0);
							player.stateFlags[5] = false;
							// Event 50 moves the player, either beside a spawn point or, when
							// there is none, by a short nudge toward the way they face.
							spawnPoint = pickSpawnPoint();
							if(spawnPoint == null) {
								// Example: facing 1, bounds[1] 300, cooldown 0 and player.x 250;
								// 250 is at most 280, so the player moves to x 270 and y +100.
								// Past the limit, nothing moves.
								if(player.facing == 1 && player.x <= bounds[1] - 20
										- nudgeDistance) {
									SpriteData.setPosition(player, player.x + 20
											+ nudgeDistance, player.y + 100);
								} else if(player.facing == 2
										&& player.x >= bounds[0] + 40
										+ nudgeDistance) {
									SpriteData.setPosition(player, player.x
											- 20 - nudgeDistance,
											player.y + 100);
								}
								nudgeDistance = 0;
							} else if(player.x < spawnPoint[0]) {
								if(player.facing == 2) {
									player.facing = 1;
								}
								SpriteData.setPosition(player, spawnPoint[0] - 40,
										spawnPoint[1] + 40);
							} else if(player.x >= spawnPoint[0]) {
								if(player.facing == 1) {
									player.facing = 2;
								}
								SpriteData.setPosition(player, spawnPoint[0] + 40,
										spawnPoint[1] + 40);
							}
						}
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -3) {
						// Turns the hero toward the target; a target with equal x makes the hero
						// face 2.
						if(hero.facing != (target.x > hero.x ? 1 : 2)) {
							hero.facing = target.x > hero.x ? (byte) 1
									: (byte) 2;
						}
						hero.scriptPos++;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -4) {
						// Copies the target's facing; any facing other than 2 becomes 1.
						hero.facing = target.facing == 2 ? (byte) 2
								: (byte) 1;
						hero.scriptPos++;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -42) {
						// Faces the point stored in vars[30] by the -28 opcode: 2 when the
						// hero is to its right, otherwise 1.
						hero.facing = hero.x > vars[30] ? (byte) 2
								: (byte) 1;
						hero.scriptPos++;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -16) {
						// Steps over the opcode and one operand without acting on it.
						hero.scriptPos += 2;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -13) {
						// Cancel check, also used by -10, -21 and -44 with other animIds values.
						// It jumps scriptPos to the row's last entry, plays sound 7, pushes key 24
						// for the player and clears stateFlags[19] so the cancel fires once.
						if(hero.stateFlags[19]
								&& (hero.animIds[0] == 9 || hero.animIds[0] == 14)) {
							hero.scriptPos = scripts[tableId][hero.scriptIds[0]].length - 1;
							player.startMotion(motionData,
									vars[90], 7, 0);
							setAction(player, 24, 0);
							hero.stateFlags[19] = false;
						} else if(hero.motionOffset > 0) {
							// Breaking without moving scriptPos re-runs this opcode on the next
							// call, so the script waits while motionOffset is positive.
							break;
						} else {
							hero.scriptPos++;
						}
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -14) {
						// Layer 39 copies the hero's stateFlags[5] onto the player before the
						// shared test below.
						if(hero.scriptIds[0] == 39
								&& hero.stateFlags[5]) {
							player.stateFlags[5] = true;
						}
						if(hero.stateFlags[5] == true) {
							// The jump length chooses which of the next entries runs. A jump of 3
							// skips two entries and clears stateFlags[15]. On layer 9 while moving,
							// a jump of 5 skips four entries.
							if(hero.stateFlags[15]) {
								if(hero.scriptIds[0] == 24
										|| hero.scriptIds[0] == 39
										|| hero.scriptIds[0] == 32) {
									hero.scriptPos++;
								} else {
									hero.stateFlags[15] = false;
									hero.scriptPos += 3;
								}
							} else if(hero.moveDirections == 0) {
								hero.scriptPos++;
							} else if (hero.scriptIds[0] == 9) {
								hero.scriptPos += 5;
							}else{
								hero.scriptPos++;
							}
						} else {
							// Without stateFlags[5] the script waits on this opcode until a later
							// call finds it set.
							break;
						}
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -7) {
						// The operand becomes the countdown that the top of the method consumes.
						// scriptPos then moves past the operand, so the script resumes there once
						// the delay reaches 0.
						hero.delay = scripts[tableId][hero.scriptIds[0]][++hero.scriptPos];
						hero.scriptPos++;
						break;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -9) {
						if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] >= 0) {
							// The path step length, sizes[0]. An operand above 2
							// is replaced by randomSigned of itself. A negative operand takes
							// scratch from an earlier -37 or -40 instead.
							hero.sizes[0] = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1];
							if(hero.sizes[0] > 2) {
								hero.sizes[0] = randomSigned(hero.sizes[0]);
							}
						} else {
							hero.sizes[0] = (byte) scratch;
						}
						hero.scriptPos += 2;
					} else if (scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -10) {
						// Same cancel as -13, here for animIds[0] 11. Otherwise the speed comes
						// from getScaledSpeed.
						if (hero.stateFlags[19] && hero.animIds[0] == 11) {
							hero.scriptPos = scripts[tableId][hero.scriptIds[0]].length - 1;
							player.startMotion(motionData, vars[90], 7, 0);
							setAction(player, 24, 0);
							hero.stateFlags[19] = false;
						} else {
							hero.sizes[0] = getScaledSpeed();
							hero.scriptPos++;
							hero.effectPending = true;
						}
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -12) {
						// When the static field mode is 3 the next entry runs; otherwise the next
						// four entries are skipped.
						if(mode == 3) {
							hero.scriptPos++;
						} else {
							hero.scriptPos += 5;
						}
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -49) {
						// A coin flip chooses animation id or id+1. prevIndex becomes
						// randomIndex(6)+3 on the first side and 1 on the other. The opcode uses
						// three entries.
						if(randomIndex(2) == 0) {
							setAnimation(hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1],
									1);
							hero.prevIndex = randomIndex(6) + 3;
						} else {
							setAnimation(hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] + 1,
									1);
							hero.prevIndex = 1;
						}
						hero.scriptPos += 3;
						break;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -37) {
						// Random value in an inclusive range. With operands 2 and 5, randomIndex
						// is called with 4 and 2 is added to the result.
						scratch = randomIndex(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2]
								- scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1]
								+ 1)
								+ scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1];
						hero.scriptPos += 3;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -40) {
						// Linear value scaled by vars[24]: with operands 10 and 3 and
						// vars[24] 2, scratch becomes 16.
						scratch = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1]
								+ vars[24] * scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2];
						hero.scriptPos += 3;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -6) {
						// dx and dy are long so they can be passed straight to scaleVector. dy
						// has a random vertical jitter added.
						long dx = target.x - hero.x;
						long dy = target.y
								+ randomSigned(20) - hero.y;
						// The start of the path is recorded before the offset is chosen.
						hero.targetX = hero.x;
						hero.targetY = hero.y;

						long speed = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2];
						int tx = 0;
						int ty = 0;

						// The first operand selects how the offset (tx, ty) is built. The second
						// operand is either a speed for scaleVector or a fixed distance.
						if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 1) {
							int[] v = scaleVector(dx, dy, speed);
							tx = v[0];
							ty = v[1];
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 2) {
							tx = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2];
							ty = 0;
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 3) {
							tx = 0;
							ty = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2];
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 4) {
							int[] v = scaleVector(dx, 0L, speed);
							tx = v[0];
							ty = v[1];
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 5) {
							int[] v = scaleVector(0L, dy, speed);
							tx = v[0];
							ty = v[1];
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 6) {
							// Mode 6 moves horizontally by the operand: positive when
							// vars[25], stored by -31, is 1, and negative otherwise.
							tx = vars[25] == 1 ? scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2]
									: -scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2];
							ty = 0;
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 7) {
							// Mode 7 aims at the point stored by -28 instead of at the target,
							// with a wider vertical jitter.
							dx = vars[30] - hero.x;
							dy = vars[31]
									+ randomSigned(60) - hero.y;
							hero.targetX = hero.x;
							hero.targetY = hero.y;
							int[] v = scaleVector(dx, dy, speed);
							tx = v[0];
							ty = v[1];
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 8) {
							int[] v = scaleVector(target.x
									- hero.x,
									target.y
											+ randomSigned(140) - hero.y,
									speed);
							tx = v[0];
							ty = v[1];
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 9) {
							// Modes 9 to 16 offset the path directly toward the target, shifted by
							// fixed amounts such as 40, 60 or 80 pixels.
							tx = target.x - hero.x - 60;
							ty = target.y - hero.y;
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 10) {
							tx = target.x - hero.x + 60;
							ty = target.y - hero.y;
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 11) {
							if(target.facing == 2) {
								tx = target.x > hero.x ? (target.x - hero.x + 80)
										: (target.x - hero.x - 80);
								ty = target.y - hero.y;
							} else if(target.facing == 1) {
								tx = target.x > hero.x ? (target.x - hero.x + 80)
										: (target.x - hero.x - 80);
								ty = target.y - hero.y;
							}
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 12) {
							tx = target.x - hero.x;
							ty = target.y + 80 - hero.y;
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 13) {
							tx = target.x - hero.x - 40;
							ty = target.y - hero.y + 40;
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 14) {
							if(target.facing == 1) {
								tx = target.x - hero.x + 60;
								ty = target.y - hero.y + 20;
							} else if(target.facing == 2) {
								tx = target.x - hero.x - 60;
								ty = target.y - hero.y + 20;
							}
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 15) {
							tx = target.x - hero.x - 40;
							ty = target.y - hero.y - 40;
						} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 16) {
							tx = target.x - hero.x;
							ty = target.y - 40 - hero.y;
						}
						// A zero component in these modes is replaced by a random value, so the
						// path still moves along that axis. Example: mode 4 with the target
						// straight above gives tx 0 and then randomIndex(30).
						if((scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 1
								|| scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 2
								|| scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 4
								|| scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 6)
								&& (tx == 0)) {
							tx = Utils.randomIndex(30);
						}
						if((scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 1
								|| scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 3
								|| scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 5)
								&& (ty == 0)) {
							ty = Utils.randomIndex(40);
						}
						// The path runs from the current position to that position plus the
						// offset; the opcode uses three entries.
						SpriteData.setBox(hero.path, hero.x, hero.y, hero.x + tx, hero.y + ty);
						hero.scriptPos += 3;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -5) {
						// Sets the path wait (0 starts updateActor's path movement, which sets -1 on
						// arrival); the -23 opcode waits until it reads -1.
						hero.moveWait = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1];
						hero.scriptPos += 2;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -17) {
						int animTime = -1;
						int animId = -1;
						// Each script layer from 14 to 27 maps to one animation id. Example: layer
						// 16 plays animation 19 with a time of 1. Other layers leave both values
						// at -1.
						switch (hero.scriptIds[0]) {
							case 14:
								animTime = 1;
								animId = 17;
								break;
							case 15:
								animTime = 1;
								animId = 18;
								break;
							case 16:
								animTime = 1;
								animId = 19;
								break;
							case 17:
								animTime = 1;
								animId = 20;
								break;
							case 18:
								animTime = 1;
								animId = 21;
								break;
							case 19:
								animTime = 1;
								animId = 22;
								break;
							case 20:
								animTime = 1;
								animId = 23;
								break;
							case 21:
								animTime = 1;
								animId = 24;
								break;
							case 22:
								// Layer 22 sets the player's stateFlags[18] and layer 26 clears it.
								player.stateFlags[18] = true;
								animTime = 1;
								animId = 25;
								break;
							case 23:
								animTime = 1;
								animId = 26;
								break;
							case 24:
								animTime = 0;
								animId = 29;
								hero.startMotion(motionData, vars[90], 7, 0);
								break;
							case 25:
								animTime = 1;
								animId = 30;
								break;
							case 26:
								player.stateFlags[18] = false;
								hero.effectPending = false;
								animTime = 1;
								animId = 31;
								break;
							case 27:
								hero.effectPending = false;
								animTime = 1;
								animId = 32;
								break;
						}
						// Plays the animation, then stops the loop, so the next call resumes at
						// the entry that follows.
						setAnimation(hero, animId, animTime);
						hero.scriptPos++;
						break;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -20) {
						hero.scriptPos++;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -43) {
						// Asks activateEffects to fire the action's effect slots.
						hero.scriptPos++;
						hero.effectPending = true;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -21) {
						// Some operand values also act on the player: 19 on level 0, 23 or 35.
						// They play sound 6, set bit 0 of moveDirections, set stateFlags[4] and clear
						// stateFlags[5].
						if((hero.roleId == 0 && scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 19)
								|| (scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 23)
								|| (scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 35)) {
							player.startMotion(motionData, vars[90], 6, 0);
							player.moveDirections |= 0x01;
							player.stateFlags[4] = true;
							player.stateFlags[5] = false;
						}
						if(hero.stateFlags[19] && hero.animIds[0] == 10) {
							hero.scriptPos = scripts[tableId][hero.scriptIds[0]].length - 1;
							player.startMotion(motionData, vars[90], 7, 0);
							setAction(player, 24, 0);
							hero.stateFlags[19] = false;
						} else {
							setAction(hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1],
									0);
						}
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -18) {
						// Uses vars[0] as an alternation counter. The first operand is chosen
						// only when vars[0] is 0 and a direction flag matches the player's
						// facing; it then becomes 1. The next use takes the else branch and resets
						// it to 0.
						if(vars[0] == 0
								&& ((getFlag(52) == 1 || getFlag(-3) == 1)
										&& player.facing == 1
								|| (getFlag(54) == 1 || getFlag(-4) == 1)
										&& player.facing == 2)) {
							setAction(
									hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1],
									0);
							hero.hit = true;
							vars[0]++;
						} else {
							vars[0] = 0;
							setAction(hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2],
									0);
							hero.hit = true;
						}
					} else if (scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -45) {
						// The animation id is shifted by the player's specialLevel. With operand
						// 40 and specialLevel 2, animation 41 plays.
						setAnimation(hero,
								scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1]
										+ player.specialLevel - 1, 1);
						if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] == 43) hero.effectPending = false;
						hero.scriptPos += 2;
						break;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -46) {
						// Starting from 0, the first use drops repeatsLeft to -1 and chooses the
						// second operand.
						repeatsLeft--;
						if(repeatsLeft > 0)
							setAction(hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1],
									0);
						else if(repeatsLeft <= 0)
							setAction(hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2],
									0);
					} else if (scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -44) {
						// Same cancel as -13, for animIds[0] 26. Otherwise flag 53 or -5 makes
						// roleTable[lastDirection][13] (1, 2 or 3) choose operand 1, 2 or 3, and
						// operand 4 is the fallback.
						if(hero.stateFlags[19] && hero.animIds[0] == 26) {
							hero.scriptPos = scripts[tableId][hero.scriptIds[0]].length - 1;
							player.startMotion(motionData, vars[90], 7, 0);
							setAction(player, 24, 0);
							hero.stateFlags[19] = false;
						} else if(getFlag(53) == 1 || getFlag(-5) == 1) {
							if(roleTable[player.lastDirection][13] == 1) {
								setAction(
										hero,
										scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1],
										0);
							} else if(roleTable[player.lastDirection][13] == 2) {
								setAction(
										hero,
										scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2],
										0);
							} else if(roleTable[player.lastDirection][13] == 3) {
								setAction(
										hero,
										scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 3],
										0);
							}
							hero.hit = true;
						} else {
							setAction(hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 4],
									0);
							hero.hit = true;
						}
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -19) {
						// Two-way branch on flag 53 or -5: the first operand when either is set,
						// the second otherwise.
						if(getFlag(53) == 1 || getFlag(-5) == 1) {
							setAction(hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1],
									0);
							hero.hit = true;
						} else {
							setAction(hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2],
									0);
							hero.hit = true;
						}
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -36) {
						// The first operand is taken when flag 57 is set and either vars[6]
						// is positive, or vars[6] is 0, vars[109] is at most 0 and
						// mp[0] covers the getAttack cost.
						if(getFlag(57) == 1
								&& ((vars[6] > 0) || (vars[6] == 0
								&& vars[109] <= 0 && (player.mp[0]
								- (getAttack(
								(player.roleSpecialLevel) - 1 + roleTable[player.lastDirection][0]
										* 5)) >= 0)))) {
							// Effect band: mp[0] is at least a fifth of
							// mp[1] and no more than the cost. vars[76] latches at
							// 1, so the effect is drawn once until it is cleared again.
							if((player.mp[0] >= player.mp[1] / 5)
									&& (player.mp[0] <= getAttack(
									(player.roleSpecialLevel) - 1 + roleTable[player.lastDirection][0]
											* 5))) {
								vars[75] = (short) pickManaPotion();
								if(vars[76] == 0 && vars[75] >= 0) {
									// The frame index 38 + (vars[75] - 19) equals
									// vars[75] + 19.
									drawPart(roomEffects, 8,
											(38 + ((vars[75] - 19))), 0, 0,
											1, 30, 1, 1, -1, 1, 1);
									vars[76] = 1;
								}
							}
							// The cost is charged only when vars[6] is 0 and the mode is not
							// 0.
							if(vars[6] == 0 && mode != 0)
								player.mp[0] -= getAttack((player.roleSpecialLevel) - 1
										+ roleTable[player.lastDirection][0] * 5);
							setAction(
									hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1],
									0);
							hero.hit = true;
						} else {
							setAction(hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2],
									0);
							hero.hit = true;
						}
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -48) {
						// Same pattern as -36, using a getDamage cost and vars[108]. Example:
						// mp[1] 100, mp[0] 20 and cost 20 pass the check and
						// fall in the band (20 is at least 20 and at most 20), and the charge
						// leaves 0.
						if(getFlag(55) == 1
								&& vars[108] <= 0
								&& player.mp[0]
								- getDamage(player.specialType,
								player.specialLevel - 1) >= 0) {
							if((player.mp[0] >= player.mp[1] / 5)
									&& (player.mp[0] <= getDamage(
									player.specialType,
									player.specialLevel - 1))) {
								vars[75] = (short) pickManaPotion();
								if(vars[76] == 0 && vars[75] >= 0) {
									drawPart(roomEffects, 8,
											(38 + ((vars[75] - 19))), 0, 0,
											1, 30, 1, 1, -1, 1, 1);
									vars[76] = 1;
								}
							}
							if(vars[6] == 0 && mode != 0)
								player.mp[0] -= getDamage(player.specialType,
										player.specialLevel - 1);
							setAction(
									hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1],
									0);
							hero.hit = true;
						} else {
							setAction(hero,
									scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2],
									0);
							hero.hit = true;
						}
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -22) {
						// Takes the first operand when bits 2 and 3 of the player's moveDirections hold
						// exactly one set bit. Example: 0x05 & 0x0c is 0x04. A value of 0 or 0x0c
						// selects the second operand.
						hero.scriptPos++;
						if(((player.moveDirections) & 0x0c) != 0x08
								&& ((player.moveDirections) & 0x0c) != 0x04) {
							hero.scriptPos++;
						}
						setAction(hero,
								scripts[tableId][hero.scriptIds[0]][hero.scriptPos],
								0);
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -23) {
						// Waits on this opcode while the hero still moves or the path started by
						// -5 is not finished.
						if(hero.moveDirections != 0 || (hero.moveWait != -1)) {
							break;
						}
						hero.scriptPos++;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -15) {
						hero.hit = true;
						hero.scriptPos++;
					}else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -24) {
						// stateFlags[9] holds the script here. Otherwise stateFlags[5] runs the next
						// entry, and without it two entries are skipped.
						if(hero.stateFlags[9]) {
							break;
						} else if(hero.stateFlags[5]) {
							hero.scriptPos++;
						} else {
							hero.scriptPos += 3;
						}
					} else if (scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -25) {
						int tx = 0;
						int ty = 0;
						// The random offsets are computed once and used by whichever mode is
						// chosen below.
						int dx = randomSigned(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2]);
						int dy = randomSigned(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 3]);
						hero.targetX = hero.x;
						hero.targetY = hero.y;
						// pathMode is local; -12, -26 and -33 read the static field mode.
						int pathMode;
						// A negative operand takes the mode from scratch, so an earlier -37 can
						// choose it at random.
						if (scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] >= 0) {
							pathMode = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1];
						} else {
							pathMode = scratch;
						}
						switch (pathMode) {
							case 0:
								tx = player.facing == 1 ? target.x + dx : target.x - dx;
								ty = target.y;
								break;
							case 1:
								tx = player.facing == 1 ? target.x - dx : target.x + dx;
								ty = target.y;
								break;
							case 2:
								tx = player.facing == 1 ? target.x + dx : target.x - dx;
								ty = target.y + dy;
								break;
							case 3:
								tx = player.facing == 1 ? target.x - dx : target.x + dx;
								ty = target.y + dy;
								break;
							case 4:
								tx = player.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
							case 5:
								tx = player.facing == 1 ? target.x - dx : target.x + dx;
								ty = hero.y;
								break;
							case 6:
								tx = hero.x;
								ty = target.y;
								break;
							case 7:
								tx = hero.x < target.x ? hero.x - dx : hero.x + dx;
								ty = hero.y;
								break;
							case 8:
								tx = hero.x;
								ty = hero.y - dy;
								break;
							case 9:
								tx = hero.facing == 1 ? target.x + dx : target.x - dx;
								ty = target.y;
								break;
							case 10:
								tx = player.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
							case 11:
								tx = hero.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
							case 12:
								tx = hero.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
							case 13:
								tx = player.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
							case 14:
								tx = hero.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
						}

						// Unlike -6, the target point here is absolute rather than an offset from
						// the hero. The opcode uses four entries.
						SpriteData.setBox(hero.path, hero.x, hero.y, tx, ty);
						hero.scriptPos += 4;
					} else if (scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -39) {
						short dx = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1];
						short dy = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2];
						hero.targetX = hero.x;
						hero.targetY = hero.y;
						// Moves away from the target by the operand amounts: the hero goes to the
						// side opposite the target on each axis.
						int tx = target.x > hero.x ? hero.x - dx : hero.x + dx;
						int ty = target.y > hero.y ? hero.y - dy : hero.y + dy;
						SpriteData.setBox(hero.path, hero.x, hero.y, tx, ty);
						hero.scriptPos += 3;
					} else if (scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -26) {
						hero.animIds[0] = 0;
						hero.stepIndex = 0;
						// Sets the delay from the stats table, lowered by vars[24] times a
						// per-step amount; the -27 opcode then holds the script until it runs out.
						hero.delay = stageTable[mode][vars[22]][1][2] - vars[24]
								* stageTable[mode][vars[22]][1][3];
						hero.scriptPos++;
					} else if (scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -27) {
						// Holds on this opcode while the delay is still positive.
						if (hero.delay > 0) {
							break;
						}
						hero.scriptPos++;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -28) {
						// Stores the target's position for later use by -42, by -6 mode 7 and by
						// -29.
						vars[30] = (short) target.x;
						vars[31] = (short) target.y;
						hero.scriptPos++;
					}else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -29) {
						if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1] >= 0) {
							// The hero is placed relative to the stored point: a random spread for
							// operand 0, or a signed random offset w along one axis for operands 1
							// to 3.
							int w = randomSigned(80);
							switch (scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1]) {
								case 0:
									hero.x = vars[30] + randomSigned(100);
									hero.y = vars[31] + randomIndex(60);
									break;
								case 1:
									hero.x = vars[30] - w;
									hero.y = vars[31];
									break;
								case 2:
									hero.x = vars[30] + w;
									hero.y = vars[31];
									break;
								case 3:
									hero.x = vars[30];
									hero.y = vars[31] + w;
									break;
							}
						} else {
							// A negative operand makes scratch choose the side. Example:
							// vars[30] 200, a speedTable entry of 3 and an operand of 10 give
							// x 230 for scratch 1 and 170 for scratch 2.
							switch (scratch) {
								case 1:
									hero.x = vars[30]
											+ speedTable[vars[26]]
											* scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2];
									hero.y = vars[31];
									break;
								case 2:
									hero.x = vars[30]
											- speedTable[vars[26]]
											* scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2];
									hero.y = vars[31];
									break;
							}
						}
						hero.scriptPos += 2;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -30) {
						int tx = 0;
						int ty = 0;
						short dx = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 2];
						short dy = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 3];
						hero.targetX = hero.x;
						hero.targetY = hero.y;
						// The first operand selects the mode; the next two are the x and y
						// distances. The opcode uses four entries.
						switch (scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1]) {
							case 0:
								tx = hero.facing == 1 ? target.x - dx : target.x + dx;
								ty = target.y;
								break;
							case 1:
								tx = hero.x;
								ty = target.y + dy;
								break;
							case 2:
								tx = hero.facing == 1 ? hero.x + dx : hero.x - dx;
								ty = hero.y + dy;
								break;
							case 3:
								tx = hero.facing == 1 ? hero.x - dx : hero.x + dx;
								ty = dy;
								break;
							case 4:
								tx = hero.facing == 1 ? hero.x + dx : -hero.x - dx;
								ty = hero.y - dy;
								break;
							case 5:
								tx = hero.facing == 1 ? hero.x + dx : -hero.x - dx;
								ty = hero.y + dy;
								break;
							case 6:
								tx = hero.x;
								ty = hero.y - dy;
								break;
							case 7:
								tx = hero.facing == 1 ? hero.x - dx : hero.x + dx;
								ty = hero.y + dy;
								break;
							case 8:
								tx = hero.facing == 1 ? target.x - dx : target.x + dx;
								ty = hero.y;
								break;
							case 9:

								tx = hero.facing == 2 ? hero.x - dx : hero.x + dx;
								ty = hero.y + dy;
								break;
						}
						SpriteData.setBox(hero.path, hero.x, hero.y, tx, ty);
						hero.scriptPos += 4;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -31) {
						// Records the hero's facing for -6 mode 6.
						vars[25] = hero.facing;
						hero.scriptPos++;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -41) {
						// Records the target's facing; -29 uses it to index speedTable.
						vars[26] = target.facing;
						hero.scriptPos++;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -32) {
						// With the player's stateFlags[16] set, key 13 is pushed with argument 6
						// and scriptPos is left unchanged.
						if(player.stateFlags[16]) {
							setAction(hero, 13, 6);
						} else {
							hero.scriptPos++;
						}
					} else if (scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -33) {
						int tx = 0;
						int ty = 0;
						// The distance is sizes[0] times the stats value that -26 also uses.
						// Example: sizes[0] 2 with a stats result of 15 moves the hero 30 pixels.
						int dx = hero.sizes[0] *
								(
										stageTable[mode][vars[22]][1][2]
												- vars[24]
												* stageTable[mode][vars[22]][1][3]
								);
						hero.targetX = hero.x;
						hero.targetY = hero.y;
						switch (scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1]) {
							case 0: // 当前行动方向
								tx = hero.facing == 1 ? hero.x + dx : hero.x - dx;
								ty = hero.y;
								break;
							case 1: // 当前行动方向反方向
								tx = hero.facing == 1 ? hero.x - dx : hero.x + dx;
								ty = hero.y;
								break;
						}
						SpriteData.setBox(hero.path, hero.x, hero.y, tx, ty);
						hero.scriptPos += 2;
					} else if (scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -34) {
						hero.scriptPos++;
					} else if (scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -35) {
						// Reverses the facing; any facing other than 1 becomes 1.
						hero.facing = hero.facing == 1 ? (byte) 2 : (byte) 1;
						hero.scriptPos++;
					}
					// After any opcode, a non-negative entry is an animation pair (id, time): it
					// is played and the loop stops with scriptPos past both entries.
					if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] >= 0) {
						short time = scripts[tableId][hero.scriptIds[0]][hero.scriptPos + 1];
						setAnimation(hero, scripts[tableId][hero.scriptIds[0]][hero.scriptPos], time);
						hero.scriptPos += 2;
						break;
					} else if(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] == -2) {
						hero.scriptPos = -1;
						break;
					}
				} while(scripts[tableId][hero.scriptIds[0]][hero.scriptPos] < -2);
			} else {
				return true;
			}
		}
		// Reached after the script stops or when no layer is active; hit is set back to false
		// before returning.
		hero.hit = false;
		return true;
	}




    // Combat screen: works out hits and damage against a target and draws the
    // number rows shown for them.
    /*
     * Resolves one attack box against a target and, when it connects, applies the effects of the hit.
     * A kind 38 target is swapped for enemies[0]. loadActorBox fills actorBox, and rectRelation gives
     * the result. Only a result of 1000 on a target with inPlay set goes on to the damage formula,
     * which is chosen by target kind, attackType and vars[5]. The damage is taken from
     * hp[0], popups are drawn through drawPart and the digit-row helpers, and kill rewards are
     * paid. The scratch arrays and the popup slot counters in vars[80] and [81] are shared
     * between calls, so a second hit reuses and overwrites them.
     */

    /**
     * Returns 3000 when nothing connects, otherwise the value from rectRelation. The box is
     * anchored at its top-left, extends right by boxWidth and down by boxHeight, and all side
     * effects need a result of exactly 1000.
     */
    private short resolveAction(SpriteData target, int boxX, int boxY, int boxWidth, int boxHeight, int power, int attackType, int extra, int effectId) {
        // Overlap is tested against the kind 38 target's own bounds, saved in delays, while every
        // later read and write goes to enemies[0].
        if (target.roleId == 38) {
            this.loadActorBox(target, this.originalTargetBox);
            target = this.enemies[0];
            this.fromMonster = true;
        } else {
            this.fromMonster = false;
        }

        short result = 3000;
        int kind = target.roleId;
        int canHit = 0;
        short[] cooldown = null;
        // Leaves before any table work when the target's hp[0] is zero. fromMonster and
        // delays may already have been set.
        if (target.hp[0] == 0) {
            return 3000;
        }

        if (kind == 0) {
            cooldown = ((PlayerState) target).statusTimers;
        } else if (kind > 0) {
            cooldown = ((Actor2) target).statusTimers;
        }

        // A hit can land only if the player's animIds[0] is not 49, the target's
        // statusTimers[0] has reached statusTimers[1] (for example {10, 10} passes and {3, 10}
        // does not), and hp[0] is positive.
        if (this.player.animIds[0] != 49 && cooldown[0] >= cooldown[1] && target.hp[0] > 0) {
            canHit = 1;
        }

        if (canHit != 0 && target.inPlay) {
            this.loadActorBox(target, this.actorBox);
            if (this.fromMonster) {
                result = (short) this.rectRelation(boxX, boxY, boxWidth, boxHeight, this.originalTargetBox[0], this.originalTargetBox[1], this.originalTargetBox[2], this.originalTargetBox[3], 4);
            } else {
                result = (short) this.rectRelation(boxX, boxY, boxWidth, boxHeight, this.actorBox[0], this.actorBox[1], this.actorBox[2], this.actorBox[3], 4);
            }
        }

        if (result == 1000 && target.inPlay) {
            // overlap of the attack box and the target's bounds
            this.hitBox[0] = boxX > this.actorBox[0] ? boxX : this.actorBox[0];
            this.hitBox[1] = boxY < this.actorBox[1] ? boxY : this.actorBox[1];
            // The right edge is the smaller of the two right edges and the bottom is the higher of
            // the two bottoms. Example: box x 10, width 20 and bounds x 15, width 30 give x 15 and
            // right 30, so width 15. Box y 100, height 40 and bounds y 90, height 20 give top 90
            // and bottom 70, so height 20.
            int right = boxX + boxWidth < this.actorBox[0] + this.actorBox[2] ? boxX + boxWidth : this.actorBox[0] + this.actorBox[2];
            int bottom = boxY - boxHeight > this.actorBox[1] - this.actorBox[3] ? boxY - boxHeight : this.actorBox[1] - this.actorBox[3];
            this.hitBox[2] = right - this.hitBox[0];
            this.hitBox[3] = this.hitBox[1] - bottom;

            // Kind 0 targets are always processed; any other kind is skipped while hidden.
            if (target.roleId == 0 || !target.hidden) {
                short[] targetTimers = null;
                int targetKind;
                if ((targetKind = target.roleId) == 0) {
                    targetTimers = ((PlayerState) target).statusTimers;
                } else if (targetKind > 0) {
                    targetTimers = ((Actor2) target).statusTimers;
                }

                long damage = 0L;
                // stateFlags[12] marks a critical hit. It is cleared here and set only on the
                // critical branches, and later picks the popup frame and the digit style.
                target.stateFlags[12] = false;
                this.applyOffset(this.hitBox, this.anchorPos);
                // Toggles vars[80] between 0 and 1 (1 + 1 passes the max and wraps to 0), so
                // consecutive hits use different popup slots.
                this.vars[80] = stepWithinRange(this.vars[80], 1, 0, 1);
                // Mode 0 runs the formulas and mode 1 uses power as is. Any other mode leaves
                // damage at 0.
                if (this.vars[5] == 0) {
                    if (target.roleId == 0) {
                        // Integer arithmetic throughout. Example: power 200 and defense[1] 50
                        // give 200*50/50 - 50 = 150, and bonusStats[1][0] of 20 makes it 150*120/100
                        // = 180.
                        long attack = (long) (power * 50 / target.defense[1] - 50) * (100 + this.bonusStats[1][0]) / 100L;
                        // Applies while the player's hp[0] is positive and under two fifths
                        // of its maximum. With a maximum of 100 the threshold is 200/5 = 40.
                        if (this.player.hp[0] > 0 && this.player.hp[0] < (this.player.hp[1] << 1) / 5) {
                            attack = attack * (100 - this.bonusStats[1][2] - this.stats[7]) / 100L;
                        }

                        long dealt = attack * (100 - this.bonusStats[1][2] - this.stats[17]) / 100L;
                        // attackType 0 keeps 60 percent of the damage. Types 3 and 2 record 2 and
                        // 1 in hitInfo[7], and anything else records 0.
                        if (attackType == 0) {
                            target.hitInfo[7] = 0;
                            dealt = dealt * 6L / 10L;
                        } else if (attackType == 3) {
                            target.hitInfo[7] = 2;
                        } else if (attackType == 2) {
                            target.hitInfo[7] = 1;
                        } else {
                            target.hitInfo[7] = 0;
                        }

                        damage = dealt * (100 + this.bonusFor(11)) / 100L;
                        if (this.vars[22] >= 0) {
                            // Each of the vars[24] steps multiplies by 1.13 and truncates,
                            // for example 100, then 113, then 127. Nothing is applied when
                            // vars[22] is negative.
                            for (int step = 0; step < this.vars[24]; step++) {
                                damage = damage * 113L / 100L;
                            }
                        }

                        // The result is clamped to 1 through 99999, which keeps it within the five
                        // digit slots drawn by drawCountRow.
                        if (damage < 1L) {
                            damage = 1L;
                        }

                        if (damage > 99999L) {
                            damage = 99999L;
                        }

                        int percent;
                        // Frame 57 is drawn when the damage is under one percent of the target's
                        // remaining hp[0], otherwise frame 55. Example: 300 against 50000
                        // gives 30000/50000 = 0, so frame 57.
                        if ((percent = (int) damage * 100 / target.hp[0]) <= 0) {
                            this.drawPart(this.hudIcons, this.vars[80], 57, this.anchorPos[0], this.anchorPos[1], target.facing, 28, 1, 1, -1, 0, 1);
                        } else if (percent > 0) {
                            this.drawPart(this.hudIcons, this.vars[80], 55, this.anchorPos[0], this.anchorPos[1], target.facing, 28, 1, 1, -1, 0, 1);
                        }
                    } else if (target.roleId > 0 && target.roleId <= 27 && target.inPlay) {
                        int roll;
                        // The roll is compared against the job's critical threshold in
                        // skillTable[player.lastDirection][1] further down.
                        if (this.drainMode) {
                            roll = 0;
                        } else {
                            roll = this.randomIndex(100);
                        }

                        // these targets always take a critical hit
                        if (target.roleId > 0 && target.roleId <= 13) {
                            if (target.roleId == 5 && target.subtype[0] == 12 || target.roleId == 8 && target.animIds[0] == 6) {
                                roll = 0;
                            } else if ((target.roleId == 1 || target.roleId == 2 || target.roleId == 3 || target.roleId == 4 || target.roleId == 6
                                    || target.roleId == 9 || target.roleId == 10 || target.roleId == 11 || target.roleId == 12)
                                    && target.subtype[0] == 11) {
                                roll = 0;
                            }
                        } else if (target.roleId >= 14 && target.roleId <= 27 && (target.roleId == 15
                                && (target.animIds[0] == 2 || target.animIds[0] == 4) || target.roleId == 21 && target.animIds[0] == 17
                                || target.roleId == 22 && (target.animIds[0] == 7 || target.animIds[0] == 8)
                                || target.roleId == 26 && target.animIds[0] == 17
                                || target.roleId == 27 && (target.animIds[0] == 7 || target.animIds[0] == 8))) {
                            roll = 0;
                        }

                        // The base is scaled in turn by getLevelScale of vars[112] and by
                        // stats[4], both as percentages, truncating after each division.
                        long attack = (long) (power * 50 / target.defense[1] - 50) * getLevelScale(this.vars[112]) / 100L * (100 + this.stats[4])
                                / 100L;
                        // Later percentage boosts: stats[6] while vars[115] is at most 3,
                        // stats[3] when the player's hp[0] equals its maximum, and
                        // bonusStats[0][2] under the two-fifths threshold.
                        if (this.vars[115] <= 3) {
                            attack = attack * (100 + this.stats[6]) / 100L;
                        }

                        if (this.player.hp[0] == this.player.hp[1]) {
                            attack = attack * (100 + this.stats[3]) / 100L;
                        }

                        if (this.player.hp[0] > 0 && this.player.hp[0] < (this.player.hp[1] << 1) / 5) {
                            attack = attack * (100 + this.bonusStats[0][2]) / 100L;
                        }

                        // Draws vars[112] as a fixed-position digit row whenever it is
                        // positive.
                        if (this.vars[112] > 0) {
                            this.drawNumberRow(this.vars[112], 120, 264, -2, 1);
                        }

                        // The indicator is passed the level scale of vars[112] boosted by
                        // stats[4], but the check here compares the unboosted scale with
                        // lastDisplayedLevel.
                        if (getLevelScale(this.vars[112]) > 100 && this.lastDisplayedLevel != getLevelScale(this.vars[112])) {
                            this.drawLevelIndicator(getLevelScale(this.vars[112] * (100 + this.stats[4]) / 100), 130, 224, -2, 1);
                        }

                        long dealt;
                        // attackType 2 refills the player's hp[0] by stats[2] and
                        // mp[0] by stats[23]. Each refill happens only while the value
                        // is below its maximum and stops at that maximum.
                        if (attackType == 2) {
                            if (this.player.hp[0] < this.player.hp[1]) {
                                this.player.hp[0] += this.stats[2];
                                if (this.player.hp[0] >= this.player.hp[1]) {
                                    this.player.hp[0] = this.player.hp[1];
                                }
                            }

                            if (this.player.mp[0] < this.player.mp[1]) {
                                this.player.mp[0] += this.stats[23];
                                if (this.player.mp[0] >= this.player.mp[1]) {
                                    this.player.mp[0] = this.player.mp[1];
                                }
                            }

                            if (target.invulnerable) {
                                attack = attack * this.stats[13] / 100L;
                            }

                            target.hitInfo[7] = 1;
                            // Critical when the roll is below the job's threshold, so a threshold
                            // of 30 crits on rolls 0 to 29, assuming randomIndex stays in 0 to 99.
                            if (roll < this.skillTable[this.player.lastDirection][1]) {
                                // critical hit
                                this.shakeScreen(1, 4);
                                // Three percentage factors are multiplied before one division by
                                // 1000000. multipliers is indexed by skillLevel - 1 plus five
                                // times the role, so each role owns five entries. Example: attack
                                // 100, critical factor 150, multiplier 120, bonus 0 gives 180, and
                                // stats[13] of 0 keeps it at 180.
                                dealt = attack * this.skillTable[this.player.lastDirection][2]
                                        * this.multipliers[this.player.roleSpecialLevel - 1 + this.roleTable[this.player.lastDirection][0] * 5] * (100 + this.bonusStats[0][1])
                                        / 1000000L * (this.stats[13] + 100) / 100L;
                                target.stateFlags[12] = true;
                                // Starts the vars[55] count at 12 and sets vars[120],
                                // but only when the count is already zero, so a running count is
                                // not restarted.
                                if (this.vars[55] == 0) {
                                    this.vars[120] = 1;
                                    this.vars[55] = 12;
                                }
                            } else {
                                dealt = attack * this.multipliers[this.player.roleSpecialLevel - 1 + this.roleTable[this.player.lastDirection][0] * 5] * (100 + this.bonusStats[0][1])
                                        / 10000L;
                            }

                            // Roles other than 2 are scaled by the enemyQuality column 2 + role
                            // for the target's kind.
                            if (this.roleTable[this.player.lastDirection][0] != 2) {
                                dealt = dealt * this.enemyQuality[target.roleId][2 + this.roleTable[this.player.lastDirection][0]] / 100L;
                            }
                        } else if (attackType == 3) {
                            target.hitInfo[7] = 2;
                            if (target.roleId > 0 && target.roleId <= 13) {
                                // attackType 3 multiplies by 15 for kinds 1 to 13 and doubles for
                                // kinds 14 to 27.
                                dealt = attack * 15L;
                            } else {
                                dealt = attack << 1;
                            }
                        } else {
                            // Every other attackType lands here. A dying target scales the base by
                            // stats[12] percent before the critical test.
                            if (target.dying) {
                                attack = attack * this.stats[12] / 100L;
                            }

                            target.hitInfo[7] = 0;
                            if (roll < this.skillTable[this.player.lastDirection][1]) {
                                // critical hit
                                this.shakeScreen(1, 4);
                                // Critical: the skillTable factor and bonusStats[0][0] are applied as
                                // percentages with one division by 10000, then stats[8] is added
                                // on top.
                                dealt = attack * this.skillTable[this.player.lastDirection][2] * (100 + this.bonusStats[0][0]) / 10000L
                                        * (100 + this.stats[8]) / 100L;
                                target.stateFlags[12] = true;
                                if (this.vars[55] == 0) {
                                    this.vars[120] = 1;
                                    this.vars[55] = 12;
                                }
                            } else {
                                dealt = attack * (100 + this.bonusStats[0][0]) / 100L;
                            }

                            // Skills 17 to 32 scale by roleFactor and skills 33 to 51 by the
                            // weapon's attackTable entry. Both also use enemyQuality column 1, and
                            // other skills are not scaled here.
                            if (this.player.animIds[0] >= 17 && this.player.animIds[0] <= 32) {
                                dealt = dealt * this.roleFactor[this.player.animIds[0]] * this.enemyQuality[target.roleId][1] / 10000L;
                            } else if (this.player.animIds[0] >= 33 && this.player.animIds[0] <= 51) {
                                dealt = dealt * this.attackTable[this.player.specialType][this.player.specialLevel - 1] * this.enemyQuality[target.roleId][1] / 10000L;
                            }

                            // vars[114] becomes 3 when the role's dimension entry is -10 or
                            // -12, otherwise 2 for a non-negative effectId. If neither holds it
                            // keeps its previous value.
                            if (SpriteData.roleCache[this.player.roleId].animations[this.player.animIds[0]][this.player.stepIndex][0] == -10) {
                                this.vars[114] = 3;
                            } else if (SpriteData.roleCache[this.player.roleId].animations[this.player.animIds[0]][this.player.stepIndex][0] == -12) {
                                this.vars[114] = 3;
                            } else if (effectId >= 0) {
                                this.vars[114] = 2;
                            }
                        }

                        damage = dealt * (100 + this.bonusFor(11)) / 100L;
                        // doubleDamage multiplies by ten before the 1 to 99999 clamp, so the cap
                        // still holds.
                        if (this.doubleDamage) {
                            damage *= 10L;
                        }

                        if (damage < 1L) {
                            damage = 1L;
                        }

                        if (damage > 99999L) {
                            damage = 99999L;
                        }

                        // Kind 27 takes exactly 1 per hit unless it was reached through the kind
                        // 38 substitution.
                        if (target.roleId == 27 && !this.fromMonster) {
                            damage = 1L;
                        }

                        // Popup frame 56 on a critical, role frame 110 + role in slot 35 when the
                        // job has a role, otherwise frame 55. Facing is 1 when the player is at or
                        // left of the target, else 2.
                        if (target.stateFlags[12]) {
                            this.drawPart(this.hudIcons, this.vars[80], 56, this.anchorPos[0], this.anchorPos[1], this.player.x <= target.x ? 1 : 2, 28, 1, 1, -1, 0, 1);
                        } else if (this.roleTable[this.player.lastDirection][0] != -1) {
                            this.drawPart(this.hudIcons, 35, 110 + this.roleTable[this.player.lastDirection][0], this.anchorPos[0], this.anchorPos[1], this.player.x <= target.x ? 1 : 2, 28, 1, 1, -1, 0, 1);
                        } else {
                            this.drawPart(this.hudIcons, this.vars[80], 55, this.anchorPos[0], this.anchorPos[1], this.player.x <= target.x ? 1 : 2, 28, 1, 1, -1, 0, 1);
                        }
                    }
                } else if (this.vars[5] == 1) {
                    // Mode 1 takes power unchanged, with no clamp and no critical.
                    damage = power;
                    if (this.roleTable[this.player.lastDirection][0] != -1) {
                        this.drawPart(this.hudIcons, 35, 110 + this.roleTable[this.player.lastDirection][0], this.anchorPos[0], this.anchorPos[1], target.facing, 28, 1, 1, -1, 0, 1);
                    } else {
                        this.drawPart(this.hudIcons, this.vars[80], 55, this.anchorPos[0], this.anchorPos[1], target.facing, 28, 1, 1, -1, 0, 1);
                    }
                }

                // attackType 1 on kinds 1 to 27 pulls the player's hp[0] back to its
                // maximum if it exceeds it, and adds bonusStats[0][5] to mp[0], capped.
                if (target.roleId > 0 && target.roleId <= 27 && attackType == 1) {
                    if (this.player.hp[0] > this.player.hp[1]) {
                        this.player.hp[0] = this.player.hp[1];
                    }

                    this.player.mp[0] += this.bonusStats[0][5];
                    if (this.player.mp[0] > this.player.mp[1]) {
                        this.player.mp[0] = this.player.mp[1];
                    }
                }

                // Damage is zeroed after all popups are chosen, so the popups still show but
                // nothing is subtracted.
                if (this.timers[0] > 0 && this.vars[44] > 0 || this.noDamage) {
                    damage = 0L;
                }

                // hitInfo[4] is a short, so larger damage saturates at 32767.
                if (damage <= 32767L) {
                    target.hitInfo[4] = (short) damage;
                } else {
                    target.hitInfo[4] = 32767;
                }

                if (target.hp[0] > 0) {
                    // Frame 22 targets pass their damage to enemies[0]; the hit target itself is
                    // left unchanged.
                    if (target.spriteId == 22) {
                        this.enemies[0].hp[0] = (int) (this.enemies[0].hp[0] - damage);
                        if (this.enemies[0].hp[0] <= 0) {
                            this.enemies[0].hp[0] = 0;
                            this.enemies[0].stateFlags[1] = true;
                            if (this.enemies[0].roleId >= 14 && this.enemies[0].roleId <= 27) {
                                this.triggerSkillEffects(this.player, this.enemies[0], this.enemies[0].roleId, true);
                            }
                        }
                    } else if (target.spriteId == 18 && !((Actor2) target).summoned) {
                        target.hp[0] = (int) (target.hp[0] - damage);
                        if (target.hp[0] <= 0) {
                            target.hp[0] = 0;
                            target.stateFlags[1] = true;
                            if (target.roleId >= 14 && target.roleId <= 27) {
                                this.triggerSkillEffects(this.player, target, target.roleId, true);
                            }

                            if (this.enemies.length == 2) {
                                this.enemies[1].hp[0] = 0;
                                this.enemies[1].stateFlags[1] = true;
                                if (this.enemies[1].roleId >= 14 && this.enemies[1].roleId <= 27) {
                                    this.triggerSkillEffects(this.player, this.enemies[1], this.enemies[1].roleId, true);
                                }
                            }
                        }
                    } else {
                        target.hp[0] = (int) (target.hp[0] - damage);
                        if (target.hp[0] <= 0) {
                            // A kind 0 target with battleStats[0][2] above [0][3] is neither
                            // zeroed nor flagged; instead the player's hp[0] is held at no
                            // less than 1.
                            if (target.roleId == 0 && battleStats[0][2] > battleStats[0][3]) {
                                if (this.player.hp[0] <= 1) {
                                    this.player.hp[0] = 1;
                                }
                            } else {
                                target.hp[0] = 0;
                                target.stateFlags[1] = true;
                            }

                            if (target.roleId >= 14 && target.roleId <= 27) {
                                // A kind 14 target that hits zero is restored to half its maximum
                                // (800 becomes 400) before its skill effects fire, so it earns no
                                // kill reward on this hit.
                                if (target.roleId == 14 && target.hp[0] <= 0) {
                                    target.hp[0] = target.hp[1] / 2;
                                }

                                this.triggerSkillEffects(this.player, target, target.roleId, true);
                            }
                        } else if (target.roleId == 21 || target.roleId == 26) {
                            this.triggerSkillEffects(this.player, target, target.roleId, true);
                        }
                    }
                }

                // Resets the target's status timer, so the canHit test at the top fails for it
                // until statusTimers[0] again reaches statusTimers[1].
                targetTimers[0] = 0;
                if (target.roleId == 0) {
                    // Kind 0 always uses the small digit style. Stage 26 adds the damage to
                    // the run's record pointRecords[0].
                    this.drawCountRow(0, (int) damage, this.anchorPos[0], this.anchorPos[1]);
                    if (this.stage == 26) {
                        this.pointRecords[0] = (int) (this.pointRecords[0] + damage);
                    }
                    // At a fifth of its HP or less the hero drinks the first healing potion owned
                    // (role 30's actions 35..37 use vars[69]; vars[61] latches like vars[76]).
                    if (this.player.hp[0] <= this.player.hp[1] / 5) {
                        this.vars[69] = (short) pickHealPotion();
                        if (this.vars[61] == 0 && this.vars[69] >= 0) {
                            drawPart(roomEffects, 6, 35 + (this.vars[69] - 16), 0, 0, 1, 30, 1, 1, -1, 1, 1);
                            this.vars[61] = 1;
                        }
                    }
                } else if (target.roleId > 0 && target.roleId <= 27) {
                    if (target.stateFlags[12]) {
                        this.drawCountRow(1, (int) damage, this.anchorPos[0], this.anchorPos[1]);
                    } else {
                        this.drawCountRow(0, (int) damage, this.anchorPos[0], this.anchorPos[1]);
                    }
                }

                if (targetKind == 0) {
                    // Sets the threshold that statusTimers[0] must reach again before this kind 0
                    // target can be hit.
                    targetTimers[1] = 10;
                } else if (target.hp[0] == 0) {
                    // experience and rewards for a kill
                    int reward = target.exp[1];
                    int experience;
                    if (this.stage == 10) {
                        experience = reward * (300 + this.bonusStats[0][6]) / 100;
                    } else {
                        experience = reward * (100 + this.bonusStats[0][6]) / 100;
                    }

                    // The gap in levels[0] is the player's value minus the target's. A gap of
                    // ten or more leaves one tenth, a gap of 0 to 9 removes that many tenths (gap
                    // 3 turns 44 into 30), and a negative gap keeps it all.
                    if (this.player.levels[0] >= target.levels[0] + 10) {
                        experience /= 10;
                    } else if (this.player.levels[0] >= target.levels[0]) {
                        experience = experience * (10 - (this.player.levels[0] - target.levels[0])) / 10;
                    }

                    // itemFlags[5] equal to 1 doubles the experience after the gap reduction.
                    if (this.itemFlags[5] == 1) {
                        experience <<= 1;
                    }

                    // The listed stages give no experience, but the refills and counters below
                    // still apply.
                    if (this.stage != 13 && this.stage != 16 && this.stage != 20 && this.stage != 23 && this.stage != 26 && this.stage != 29) {
                        this.addExperience(this.player, experience);
                    }

                    // A kill refills mp[0] by stats[5] and hp[0] by stats[18].
                    // Each refill happens only while below the maximum and is capped at it.
                    if (this.player.mp[0] < this.player.mp[1]) {
                        this.player.mp[0] += this.stats[5];
                        if (this.player.mp[0] >= this.player.mp[1]) {
                            this.player.mp[0] = this.player.mp[1];
                        }
                    }

                    if (this.player.hp[0] < this.player.hp[1]) {
                        this.player.hp[0] += this.stats[18];
                        if (this.player.hp[0] >= this.player.hp[1]) {
                            this.player.hp[0] = this.player.hp[1];
                        }
                    }

                    // The run's kills of stage 16.
                    if (this.stage == 16) {
                        this.scoreRecords[0]++;
                    }

                    // Counts kills made while the player is under two fifths of its maximum.
                    if (this.player.hp[0] > 0 && this.player.hp[0] < (this.player.hp[1] << 1) / 5) {
                        this.lowHpCounts[0]++;
                    }
                }
            }

            // Set on every connecting hit on kinds 1 to 27, including hidden targets that skipped
            // the damage block.
            if (target.roleId > 0 && target.roleId <= 27) {
                this.player.stateFlags[10] = true;
            }
        }

        return result;
    }

    // Advances value by step, wrapping back to min once it passes max or is out of range.
    private static short stepWithinRange(short value, int step, int min, int max) {
        short next;
        if (value >= min && value <= max) {
            // A value already outside min to max does not step; it restarts at min.
            if ((next = (short) (value + step)) > max) {
                next = (short) min;
            }
        } else {
            next = (short) min;
        }
        return next;
    }

    /**
     * Draws frame 85 into slots 36 to 39, then the digits of value, right-aligned in a three-digit
     * field of 21-pixel cells. Example: x 120 with two digits puts them at 141 and 162 and the
     * trailing part at 195. Values over 999 shift left of x.
     */
    private void drawNumberRow(int value, int x, int y, int anchor, int mode) {
        this.drawPart(this.hudIcons, 36, 85, x, y, 1, 28, 1, 0, -2, 3, 1);
        this.drawPart(this.hudIcons, 37, 85, x, y, 1, 28, 1, 0, -2, 3, 1);
        this.drawPart(this.hudIcons, 38, 85, x, y, 1, 28, 1, 0, -2, 3, 1);
        this.drawPart(this.hudIcons, 39, 85, x, y, 1, 28, 1, 0, -2, 3, 1);
        int digits = this.digitCount(value);
        int left = x + (3 - digits) * 21;

        for (int n = 0; n < digits; ++n) {
            // Picks digit n counted from the left, using powerOfTen and digitCount.
            int digit = value % this.powerOfTen(digits + 1 - n) / this.powerOfTen(digits - n);
            this.drawPart(this.hudIcons, n + 36, digit + 85, left + n * 21, y, 1, 28, 1, mode, -2, 3, 1);
        }

        // The trailing part is drawn on the player actor instead of hudIcons, 12 pixels after the
        // last cell.
        this.drawPart(this.player, 28, 84, left + 21 * digits + 12, y + 2, 1, 28, 1, mode, -2, 3, 1);
    }

    /**
     * Always draws at 130, 224 with digits on row 231 in 15-pixel cells, and records level for the
     * check in resolveAction. With two digits, left is 115, the digits fall at 121 and 136, and
     * the trailing part at 187.
     */
    private void drawLevelIndicator(int level, int x, int y, int anchor, int mode) {
        this.lastDisplayedLevel = level;
        this.drawPart(this.hudIcons, 40, 96, 130, 224, 1, 28, 1, 0, -2, 3, 1);
        int digits = this.digitCount(level);
        int left = 130 - (3 - digits) * 15;

        for (int n = 0; n < digits; ++n) {
            int digit = level % this.powerOfTen(digits + 1 - n) / this.powerOfTen(digits - n);
            this.drawPart(this.hudIcons, n + 40, digit + 96, left + n * 15 + 6, 231, 1, 28, 1, mode, -2, 3, 1);
        }

        this.drawPart(this.player, 29, 95, left + 15 * digits + 40 + 2, 234, 1, 28, 1, mode, -2, 3, 1);
    }

    /**
     * Each call claims five consecutive hudIcons slots starting at vars[81], which steps 2,
     * 7, 12, 17, 22 and then wraps to 2. Successive popups therefore use different slots until the
     * sixth reuses the first.
     */
    private void drawCountRow(int style, int value, int x, int y) {
        this.vars[81] = stepWithinRange(this.vars[81], 5, 2, 22);
        // Frame 0 is drawn into all five slots before the digits overwrite the leading ones.
        this.drawPart(this.hudIcons, this.vars[81], 0, x, y, 1, 28, 1, 0, -1, 0, 1);
        this.drawPart(this.hudIcons, this.vars[81] + 1, 0, x, y, 1, 28, 1, 0, -1, 0, 1);
        this.drawPart(this.hudIcons, this.vars[81] + 2, 0, x, y, 1, 28, 1, 0, -1, 0, 1);
        this.drawPart(this.hudIcons, this.vars[81] + 3, 0, x, y, 1, 28, 1, 0, -1, 0, 1);
        this.drawPart(this.hudIcons, this.vars[81] + 4, 0, x, y, 1, 28, 1, 0, -1, 0, 1);
        int digits = this.digitCount(value);
        if (style == 0) {
            // Style 0 is the small row: digits 7 pixels apart, starting digits pixels left of x,
            // using frames 0 to 9.
            int left = x - digits * 1;

            for (int n = 0; n < digits; ++n) {
                int digit = value % this.powerOfTen(digits + 1 - n) / this.powerOfTen(digits - n);
                this.drawPart(this.hudIcons, this.vars[81] + n, digit + 0, left + n * 7, y, 1, 28, 1, 1, -1, 0, 1);
            }
        }

        if (style == 1) {
            // Style 1, used for criticals, spaces digits 20 pixels apart starting five pixels per
            // digit left of x, using frames 10 to 19.
            int left = x - digits * 5;

            for (int n = 0; n < digits; ++n) {
                int digit = value % this.powerOfTen(digits + 1 - n) / this.powerOfTen(digits - n);
                this.drawPart(this.hudIcons, this.vars[81] + n, digit + 10, left + n * 20, y, 1, 28, 1, 1, -1, 0, 1);
            }
        }
    }


    /*
     * Handles the player's level and experience growth, the records and progress earned on the
     * challenge stages (13, 16, 20, 23, 26, 29), shop prices, and spawning and placing enemies for
     * each stage and level. Numbers and symbols are drawn as sprite parts on a hero's five consecutive
     * part slots. On a challenge stage, event 0 resets the stage record and sets a fixed level, and
     * the finish events (2, 3, 4) restore the saved level, keep the best record and add to progress.
     * loadStageSprites fills the enemies array that onEvent, spawnSprite and layoutChildSprites later
     * read. actorBox and anchorPos are shared scratch buffers that later calls overwrite.
     */

    // 画数字
    private void drawNumber(SpriteData hero, int type, int value, int x, int y)
    {
        // Recomputes the base slot in statusTimers[6]; the five slots from that base are all the
        // number can use.
        hero.statusTimers[6] = stepWithinRange(hero.statusTimers[6], 5, 4, 18);
        if (type == 0) { numberLabelFrame = 20; }
        else if (type == 1) { numberLabelFrame = 31; }
        // Primes all five slots with the flag argument 0 first; only the slots the number needs
        // are then set again with flag 1.
        drawPart(hero, hero.statusTimers[6], numberLabelFrame, x, y, 1, 28, 1, 0, -1, 0, 1);
        drawPart(hero, hero.statusTimers[6] + 1, numberLabelFrame, x, y, 1, 28, 1, 0, -1, 0, 1);
        drawPart(hero, hero.statusTimers[6] + 2, numberLabelFrame, x, y, 1, 28, 1, 0, -1, 0, 1);
        drawPart(hero, hero.statusTimers[6] + 3, numberLabelFrame, x, y, 1, 28, 1, 0, -1, 0, 1);
        drawPart(hero, hero.statusTimers[6] + 4, numberLabelFrame, x, y, 1, 28, 1, 0, -1, 0, 1);
        // A negative value shows only frame 78 on the last slot and no digits.
        if (value < 0) { drawPart(hero, hero.statusTimers[6] + 4, 78, x, y, 1, 28, 1, 1, -1, 0, 1); return; }
        else {
            // 求位数
            int digitCount = digitCount(value);
            // Shifts left by half the digit width of 8 px to centre the number, e.g. 3 digits give
            // 24 >> 1 = 12 px.
            x -= (digitCount << 3) >> 1;
            int i, digit;
            // The last slot shows the label frame baseY, and the digits start 20 px to its right.
            drawPart(hero, hero.statusTimers[6] + 4, numberLabelFrame, x, y, 1, 28, 1, 1, -1, 0, 1);
            x += 20;
            // 把各位的值提出来
            for (i = 0; i < digitCount; i++) {
                // Takes one digit per pass, most significant first, by taking the value modulo one
                // power of ten and dividing by the next lower one.
                digit = value % powerOfTen(digitCount + 1 - i) / powerOfTen(digitCount - i);
                // Digit frames follow the label frame, so digit d uses frame baseY + 1 + d, and
                // each digit is placed 8 px after the one before.
                drawPart(hero, hero.statusTimers[6] + i, numberLabelFrame + 1 + digit, x + (i << 3), y, 1, 28, 1, 1, -1, 0, 1);
            }
        }
    }

    // 画符号
    private void drawSymbol(SpriteData hero, int index, int x, int y)
    {
        // Indexes 0 to 15 hold -1 and draw nothing; only 16 to 24 map to frames, and any index
        // past 24 throws ArrayIndexOutOfBoundsException.
        byte[] sprites = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 47, 48, 49, 50, 51, 46, 52, 54, 53 };
        if (sprites[index] > 0)
        {
            hero.statusTimers[6] = stepWithinRange(hero.statusTimers[6], 5, 4, 18);
            drawPart(hero, hero.statusTimers[6], sprites[index], x, y, 1, 28, 1, 0, -1, 0, 1);
            drawPart(hero, hero.statusTimers[6] + 1, sprites[index], x, y, 1, 28, 1, 0, -1, 0, 1);
            drawPart(hero, hero.statusTimers[6] + 2, sprites[index], x, y, 1, 28, 1, 0, -1, 0, 1);
            drawPart(hero, hero.statusTimers[6] + 3, sprites[index], x, y, 1, 28, 1, 0, -1, 0, 1);
            drawPart(hero, hero.statusTimers[6] + 4, sprites[index], x, y, 1, 28, 1, 0, -1, 0, 1);
            // After priming the five slots with flag 0, only the base slot is shown with flag 1.
            drawPart(hero, hero.statusTimers[6], sprites[index], x, y, 1, 28, 1, 1, -1, 0, 1);
        }
    }

    // 记录数据
    private void onEvent(int eventType)
    {
        // Every other stage ignores all events.
        if (stage == 13 || stage == 16 || stage == 20 || stage == 23 || stage == 26 || stage == 29)
        {
            switch (eventType)
            {
                case 0:
                    // Event 0 is stage entry: each challenge stage clears its own current record.
                    if (stage == 13) { timeRecords[0] = 0; }
                    else if (stage == 16) { scoreRecords[0] = 0; }
                    else if (stage == 20) { comboRecords[0] = 0; vars[117] = 3750; }
                    else if (stage == 23) { distanceRecords[0] = 0; }
                    else if (stage == 26) { pointRecords[0] = 0; }
                    else if (stage == 29)
                    {
                        // Re-entering stage 29 straight from stage 29 keeps the kill count, so the
                        // kills of back-to-back rounds add up.
                        if (prevStage != 29) { killRecords[0] = 0; }
                    }
                    // Saves the real level in levels[3] so the finish events can restore it after
                    // the fixed challenge level.
                    player.levels[3] = player.levels[0];
                    // Each challenge stage uses a fixed level, from 35 for stage 13 rising by 5 to
                    // 60 for stage 29.
                    if (stage == 13) { adjustLevel(player, 35); }
                    else if (stage == 16) { adjustLevel(player, 40); }
                    else if (stage == 20) { adjustLevel(player, 45); }
                    else if (stage == 23) { adjustLevel(player, 50); }
                    else if (stage == 26) { adjustLevel(player, 55); }
                    else if (stage == 29) { adjustLevel(player, 60); }
                    // Highlights are only added when there are enemies; vars[53] is 0 only for the
                    // two listed stage and key pairs.
                    if (enemies != null && enemies.length > 0)
                    {
                        vars[4] = 1;
                        if ((stage == 16 && stageParam == 98) || (stage == 20 && stageParam == 8)) { vars[53] = 0; }
                        else { vars[53] = 30; }
                        addHighlights(vars[4]);
                    }
                    vars[121] = 1;
                    break;
                // Event 1 repeats only the highlight step of event 0, with no record reset or
                // level change.
                case 1:
                    if (enemies != null && enemies.length > 0)
                    {
                        vars[4] = 1;
                        if ((stage == 16 && stageParam == 98) || (stage == 20 && stageParam == 8)) { vars[53] = 0; }
                        else { vars[53] = 30; }
                        addHighlights(vars[4]);
                    }
                    break;
                // Event 2 finishes the stages where a lower record is better; in room 0 no record
                // is kept and no progress is earned.
                case 2:
                    if (stage == 13 && roomId != 0)
                    {
                        // Keeps the smaller value as best, e.g. a current 40 against a best 55
                        // makes 40 the best.
                        if (timeRecords[0] <= timeRecords[1]) { timeRecords[1] = timeRecords[0]; }
                    }
                    else if (stage == 23 && roomId != 0)
                    {
                        if (distanceRecords[0] <= distanceRecords[1]) { distanceRecords[1] = distanceRecords[0]; }
                    }
                    else if (stage == 26 && roomId != 0)
                    {
                        if (pointRecords[0] <= pointRecords[1]) { pointRecords[1] = pointRecords[0]; }
                    }
                    else if (stage == 29 && roomId != 0)
                    {
                        // Stage 29 instead adds a kill and copies the count over as the record.
                        killRecords[0]++;
                        killRecords[1] = killRecords[0];
                    }
                    // Refills hp and power, then puts back the level saved at entry.
                    player.hp[0] = player.hp[1];
                    player.mp[0] = player.mp[1];
                    adjustLevel(player, player.levels[3]);
                    if (stage == 13 && roomId != 0)
                    {
                        // Time is scaled by 80/1000; e.g. 5000 gives 400, and 400 <= 600, so
                        // progress grows by (600 - 400) << 1 = 400.
                        if (((timeRecords[1] * 80) / 1000) <= 600)
                        {
                            scoreNoticePending = true;
                            progress += (600 - ((timeRecords[1] * 80) / 1000)) << 1;
                        }
                    }
                    else if (stage == 23 && roomId != 0)
                    {
                        if (distanceRecords[1] <= 100)
                        {
                            scoreNoticePending = true;
                            // E.g. a best distance of 60 adds (100 - 60) * 10 = 400.
                            progress += (100 - distanceRecords[1]) * 10;
                        }
                    }
                    else if (stage == 26 && roomId != 0)
                    {
                        if (pointRecords[1] <= 10000)
                        {
                            scoreNoticePending = true;
                            // E.g. a best of 9000 points adds (10000 - 9000) * 10 = 10000.
                            progress += (10000 - pointRecords[1]) * 10;
                        }
                    }
                    else if (stage == 29 && roomId != 0)
                    {
                        // Any count of at least 10 adds a flat 10.
                        if (killRecords[1] >= 10)
                        {
                            scoreNoticePending = true;
                            progress += 10;
                        }
                    }
                    break;
                // Event 3 finishes the stages where a higher record is better.
                case 3:
                    // 最高记录
                    if (stage == 16)
                    {
                        if (scoreRecords[0] >= scoreRecords[1]) { scoreRecords[1] = scoreRecords[0]; }
                    }
                    else if (stage == 29)
                    {
                        if (killRecords[0] >= killRecords[1]) { killRecords[1] = killRecords[0]; }
                    }
                    player.hp[0] = player.hp[1];
                    player.mp[0] = player.mp[1];
                    adjustLevel(player, player.levels[3]);
                    if (stage == 16 && roomId != 0)
                    {
                        if (scoreRecords[1] >= 10)
                        {
                            scoreNoticePending = true;
                            // E.g. a best score of 25 adds (25 - 10) * 5 = 75.
                            progress += (scoreRecords[1] - 10) * 5;
                        }
                    }
                    break;
                // Event 4 finishes stage 20; the combo record only changes on a strictly greater
                // value.
                case 4:
                    if (stage == 20)
                    {
                        if (comboRecords[0] > comboRecords[1]) { comboRecords[1] = comboRecords[0]; }
                    }
                    player.hp[0] = player.hp[1];
                    player.mp[0] = player.mp[1];
                    adjustLevel(player, player.levels[3]);
                    if (stage == 20 && roomId != 0)
                    {
                        if (comboRecords[1] >= 10)
                        {
                            scoreNoticePending = true;
                            // E.g. a best combo of 14 adds 4.
                            progress += (comboRecords[1] - 10);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 把等级调整到指定值，属性随之增减
    private static void adjustLevel(PlayerState player, int newLevel)
    {
        // Does nothing once levels[0] has reached the cap in levels[1].
        if (player.levels[0] < player.levels[1])
        {
            if (newLevel > player.levels[0])
            {
                // Each step up adds one level, 20 max hp and 10 max power, refills both, and adds
                // 2 + level/12 attack and 2 + level/6 defense using the new level; e.g. going from
                // 34 to 35 adds 4 attack and 7 defense.
                for (; (newLevel - player.levels[0]) > 0;)
                {
                    if (player.levels[0] < player.levels[1]) {
                        player.levels[0]++; player.hp[1] += 20; player.mp[1] += 10;
                        player.hp[0] = player.hp[1]; player.mp[0] = player.mp[1];
                        player.attack[0] += 2 + (player.levels[0] / 12); player.defense[0] += 2 + (player.levels[0] / 6);
                    }
                }
            }
            else if (newLevel < player.levels[0])
            {
                // Steps down the same way until levels[0] equals newLevel, taking off the same
                // amounts per level.
                for (; (player.levels[0] - newLevel) > 0; )
                {
                    if (player.levels[0] < player.levels[1]) {
                        player.levels[0]--; player.hp[1] -= 20; player.mp[1] -= 10;
                        player.hp[0] = player.hp[1]; player.mp[0] = player.mp[1];
                        player.attack[0] -= 2 + ((player.levels[0] + 1) / 12); player.defense[0] -= 2 + ((player.levels[0] + 1) / 6);
                    }
                }
            }
        }
    }

    // 增加经验值，经验够了就升级
    private void addExperience(PlayerState player, int addExp)
    {
        // The threshold for the current level comes from expForLevel, which is level + 250 + 9 *
        // level squared; e.g. level 10 needs 1160.
        int threshold = expForLevel(player.levels[0]);
        player.exp[1] = threshold;
        boolean levelled = false;
        if (player.levels[0] < player.levels[1])
        {
            if (addExp > 0)
            {
                // Gains above 9999 are capped, which also caps the floating text.
                if (addExp > 9999) { addExp = 9999; }
                loadActorBox(player, actorBox);
                // Shows the gain near the horizontal centre of the player's box, with random
                // offsets of 12 px steps across and 6 px steps down.
                drawNumber(player, 1, addExp, actorBox[0] + (actorBox[2] >> 1) + (randomSigned(4) * 12), actorBox[1] + 10 + (randomSigned(4) * 6));
                player.exp[0] += addExp;
                // 记录升级前的状态
                if (player.exp[0] >= threshold)
                {
                    player.levels[2] = player.levels[0];
                    player.hp[2] = player.hp[1];
                    player.mp[2] = player.mp[1];
                    player.attack[2] = player.attack[0];
                    player.defense[2] = player.defense[0];
                }
                // Leftover experience carries over; e.g. level 1 needs 260, so gaining 600 reaches
                // level 2 with 340, which is at least the 288 level 2 needs, leaving level 3 with
                // 52.
                while (player.exp[0] >= threshold)
                {
                    player.exp[0] -= threshold;
                    // Once the cap is reached, the loop keeps subtracting the same threshold until
                    // exp is below it, and the level no longer changes.
                    if (player.levels[0] < player.levels[1])
                    {
                        player.levels[0]++;
                        player.exp[1] = expForLevel(player.levels[0]);
                        levelled = true;
                        threshold = expForLevel(player.levels[0]);
                        // Raises only the max values; current hp and power are refilled once after
                        // the loop.
                        player.hp[1] += 20;
                        player.mp[1] += 10;
                        player.attack[0] += 2 + (player.levels[0] / 12); player.defense[0] += 2 + (player.levels[0] / 6);
                        if (menuState[0] == 0) { queueEvent(157); }
                    }
                }
            }
            if (levelled)
            {
                // Draws frame 54 on this.player, not on the player argument.
                drawPart(this.player, 0, 54, 0, 0, this.player.facing, 28, 1, 1, -1, 1, 1);
                player.hp[0] = player.hp[1];
                player.mp[0] = player.mp[1];
                // Thresholds are compared with this.player's level, and each listed tile is
                // granted only while indexOfInt does not find it in tileCount.
                for (int m = 0; m < groups.length; m++)
                {
                    if (this.player.levels[0] >= groups[m][0])
                    {
                        for (int n = 1; n < groups[m].length; n++)
                        {
                            if (indexOfInt(groups[m][n], tileCount) < 0)
                            {
                                tileCount = removeOrInsertSortedInt(tileCount, groups[m][n], 1, 0);
                                tileFlags[groups[m][n]] = 1; mapFlags[23] = 1;
                            }
                        }
                    }
                }
            }
        }
    }

    // 下一级所需的经验
    private static int expForLevel(int level) { return level + 250 + (9 * level * level); }

    // 按力量计算伤害
    private int getDamage(int index1, int index2)
    {
        if (noDamage) { return 0; }
        // Adds the growth share of max power to the base, then applies the percent bonus; e.g.
        // base 50, growth 20, power 300 and bonus 10 give (50 + 60) * 110 / 100 = 121.
        return ((baseDamage[index1][index2] + (damageGrowth[index1][index2] * player.mp[1] / 100)) * (100 + bonusStats[1][1]) / 100);
    }

    /**
     * Uses the same formula as getDamage on one-dimensional tables.
     */
    private int getAttack(int index)
    {
        if (noDamage) { return 0; }
        return ((baseAttack[index] + (attackGrowth[index] * player.mp[1] / 100)) * (100 + bonusStats[1][1]) / 100);
    }

    private int getDefense(int index)
    {
        if (noDamage) { return 0; }
        // Defense is base * power / 1000 but never less than 1 while damage is on; e.g. base 3 and
        // power 200 give 0, so 1 is returned.
        if ((baseDefense[index] * player.mp[1] / 1000) <= 0) { return 1; }
        return (baseDefense[index] * player.mp[1] / 1000);
    }

    // 计算卖出价格利益
    private short calcSellPrice(short itemId, int colorId)
    {
        int share = 0;
        // The share in percent depends on the colour code; a colour with no case leaves 0, so the
        // price is 0.
        switch (GameMenuCanvas.codeColor(colorId))
        {
            case 4044011: share = 60; break;
            case 6674541: share = 30; break;
            case 11689977: share = 100; break;
            case 16737792: share = 100; break;
            case 16777215: share = 20; break;
            default: break;
        }
        int discount;
        // Caps the discount at 100 so the price cannot turn negative.
        if (bonusStats[0][3] >= 100) { discount = 100; } else { discount = bonusStats[0][3]; }
        // Integer steps run in order; e.g. a value of 40 with a discount of 20 gives 32, then 400,
        // then 240 for a share of 60.
        return (short)((sellValues[itemId] * (100 - discount) / 100) * 1000 / 80 * share / 100);
    }

    // 计算买入价格利益
    private short calcBuyPrice(short itemId, int colorId)
    {
        int share = 0;
        switch (GameMenuCanvas.codeColor(colorId))
        {
            case 4044011: share = 60; break;
            case 6674541: share = 30; break;
            case 11689977: share = 100; break;
            case 16737792: share = 100; break;
            case 16777215: share = 20; break;
            default: break;
        }
        // The extra ledgeBonus discount is indexed by weaponTier - 1, so weaponTier must be at
        // least 1 here.
        if (drainMode)
        {
            return (short)(((buyValues[itemId] * 1000 / 80) * (100 - armorBonus[0] - ledgeBonus[1][player.weaponTier - 1]) / 100) * share / 100);
        }
        else
        {
            // E.g. a value of 40 gives 500, armorBonus 10 gives 450, and a share of 100 keeps 450.
            return (short)(((buyValues[itemId] * 1000 / 80) * (100 - armorBonus[0]) / 100) * share / 100);
        }
    }

    private static int getLevelScale(int level)
    {
        int scale;
        if (level > 9999) {level = 9999;}
        // Gives 100 plus a tenth of the level, capped at 1000; e.g. level 250 gives 125, and level
        // 9999 would give 1099, which is capped.
        if ((scale = 100 + (level / 10)) >= 1000) {scale = 1000;}
        return scale;
    }

    // 读入本关的箭头位置并摆放
    private void loadLayout()
    {
        // Loaded only when null and cleared again at the end, so each call reads the file afresh.
        if (placements == null) { placements = Utils.readByteArray4("/data/data/arrow.mid"); }
        // A stage and room with no entry draws nothing.
        if (placements[stage][roomId] != null)
        {
            for (int i = 0; i < 3; i++)
            {
                if (i < placements[stage][roomId].length)
                {
                    // Each placement gives a column, a row in 20 px cells, and an index into
                    // mapIds.
                    drawPart(roomEffects, i, mapIds[placements[stage][roomId][i][2]], placements[stage][roomId][i][0] * 20, placements[stage][roomId][i][1] * 20, 1, 28, 1, 1, -1, 0, 0);
                }
                else
                {
                    // Slots beyond the placements given are reset to frame 0 with flag 0.
                    drawPart(roomEffects, i, 0, 0, 0, 1, 28, 1, 0, -1, 0, 0);
                }
            }
        }
        placements = null;
    }

    private void spawnSprite(int slot, int x, int y, int spriteId)
    {
        if (stage == 29)
        {
            // On stage 29, except at each nonzero multiple of 10 kills, the given id is replaced
            // by a weighted pick from its floorSpawnWeights row.
            if (!(killRecords[0] % 10 == 0) || killRecords[0] == 0) { spriteId = pickWeighted(floorSpawnWeights[spriteId]); }
            else
            {
                // At a nonzero multiple of 10 kills, ids 1 and 2 spawn nothing.
                if (spriteId == 1 || spriteId == 2) { return; }
                else if (spriteId == 3)
                {
                    // Id 3 replaces stage 29's spawn table, cycling every 40 kills among four
                    // tables keyed to level 1; the table for 20 holds two monsters.
                    switch (killRecords[0] % 40)
                    {
                        case 0: stageTable[stage] = new short[][][] {{ {1}, {0, 22, 25, 2, 0, 1, 0, 0, 0, 0, 1, 4, 6, 10, 5, 60, 116} }}; break;
                        case 10: stageTable[stage] = new short[][][] {{ {1}, {0, 24, 25, 2, 0, 1, 0, 0, 0, 0, 1, 6, 6, 46, 3, 60, 115} }}; break;
                        case 20: stageTable[stage] = new short[][][] {{ {1}, {0, 25, 25, 2, 0, 1, 0, 0, 0, 0, 1, 8, 6, 10, 3, 60, 112}, {0, 18, 25, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 10, 3, 60, 112} }}; break;
                        case 30: stageTable[stage] = new short[][][] {{ {1}, {0, 26, 25, 2, 0, 1, 0, 0, 0, 0, 1, 6, 6, 10, 3, 60, 114} }}; break;
                        default: break;
                    }
                }
            }
        }
        // Only runs when there are enemies; slot must be below enemies.length.
        if (enemies.length > 0)
        {
            // Since && binds tighter than ||, ids 7 and 13 spawn only while the room is not
            // cleared, and every other id always spawns.
            if ((spriteId == 7 || spriteId == 13) && clearFlags[stage][roomId] == 0 || spriteId != 7 && spriteId != 13)
            {
                ensureSheet(spriteId);
                loadImageGroup(spriteId);
                // Facing is 2 when player.kind is 1 and 1 otherwise, and grid cells are turned
                // into pixels.
                enemies[slot] = (Actor2)createEntity(spriteId, player.facing == 1 ? (byte)2 : 1, x * tileWidth, y * tileHeight, 0, 0, 0, 0, 0);
                enemies[slot].tileX = x;
                enemies[slot].tileY = y;
                if ((spriteId == 7 || spriteId == 13) && clearFlags[stage][roomId] == 0)
                {
                    // Multiplies max hp by 15 and fills it, e.g. 200 becomes 3000, then adds a
                    // highlight.
                    enemies[slot].hp[1] = enemies[slot].hp[1] * 15; enemies[slot].hp[0] = enemies[slot].hp[1];
                    vars[4] = 1; vars[53] = 0; addHighlights(vars[4]);
                }
            }
        }
    }

    // 载入本关的怪物
    private void loadStageSprites()
    {
        // vars[22] holds the row of attackWeights[stage] for the current level, or -1 when there is
        // none.
        vars[22] = -1;
        if (stageTable[stage].length > 0)
        {
            for (int i = 0; i < stageTable[stage].length; i++)
            {
                // Element [0][0] of a row is its room, and the first match wins (roomBounds below
                // takes a room too).
                if (roomId == stageTable[stage][i][0][0])
                {
                    vars[22] = (short)i;
                    break;
                }
            }
            // Rows whose first monster has element 6 other than 0 load nothing, and vars[22] goes
            // back to -1.
            if (vars[22] >= 0 && stageTable[stage][vars[22]][1][6] == 0)
            {
                // Sets vars[71] on stages that are not challenge stages, unless the first
                // monster's type is 14, 19 or 20.
                if (stageTable[stage][vars[22]][1][1] != 14 && stageTable[stage][vars[22]][1][1] != 19 && stageTable[stage][vars[22]][1][1] != 20 && stage != 13 && stage != 16
                && stage != 20 && stage != 23 && stage != 26 && stage != 29) { vars[71] = 1; }
                vars[45] = 0; vars[54] = 0;
                // Stages 8 and 9 keep the current enemies array and replace only its last actor,
                // so the array must not be empty there.
                if (stage != 8 && stage != 9)
                {
                    // One actor for each row after the level key row.
                    enemies = new Actor2[stageTable[stage][vars[22]].length - 1];
                    actorBox = roomBounds(roomId);
                    for (int i = 0; i < enemies.length; i++)
                    {
                        short spriteId;
                        ensureSheet(spriteId = stageTable[stage][vars[22]][i + 1][1]);
                        loadImageGroup(spriteId);
                        // Faces 1 when the player is at or right of the spawn column; columns 13
                        // and 14 are grid cells, 15 minus 5 is passed last, and the frame is inset
                        // by one cell on each side.
                        enemies[i] = (Actor2)createEntity(spriteId, player.x >= (stageTable[stage][vars[22]][i + 1][13] * tileWidth)
                                ? (byte)1 : 2, stageTable[stage][vars[22]][i + 1][13] * tileWidth, stageTable[stage][vars[22]][i + 1][14] * tileHeight,
                                actorBox[0] + tileWidth, actorBox[1] - tileHeight, actorBox[2] - (2 * tileWidth), actorBox[3] - (2 * tileHeight), stageTable[stage][vars[22]][i + 1][15] - 5);
                        // Element 10 equal to 1 gives the monster children of type [11], [12] in
                        // number, made at the origin and marked not ready so layoutChildSprites
                        // places them later.
                        if (stageTable[stage][vars[22]][i + 1][10] == 1)
                        {
                            ensureSheet(stageTable[stage][vars[22]][i + 1][11]);
                            loadImageGroup(stageTable[stage][vars[22]][i + 1][11]);
                            enemies[i].children = new Actor2[stageTable[stage][vars[22]][i + 1][12]];
                            for (int j = 0; j < enemies[i].children.length; j++) {
                                enemies[i].children[j] = (Actor2)createEntity(stageTable[stage][vars[22]][i + 1][11], player.x >=
                                        (0 * tileWidth) ? (byte)1 : 2, 0 * tileWidth, 0 * tileHeight, 0, 0, 0, 0, 0);
                                enemies[i].children[j].ready = false;
                            }
                        }
                    }
                }
                else
                {
                    actorBox = roomBounds(roomId);
                    short spriteId;
                    ensureSheet(spriteId = stageTable[stage][vars[22]][1][1]);
                    loadImageGroup(spriteId);
                    enemies[enemies.length - 1] = (Actor2) createEntity(spriteId, player.x >=
                            (stageTable[stage][vars[22]][1][13] * tileWidth) ? (byte) 1 : 2, stageTable[stage][vars[22]][1][13] * tileWidth,
                            stageTable[stage][vars[22]][1][14] * tileHeight, actorBox[0] + tileWidth, actorBox[1] - tileHeight,
                            actorBox[2] - (2 * tileWidth), actorBox[3] - (2 * tileHeight), stageTable[stage][vars[22]][1][15] - 5);
                }
                // When the first of two actors has type 18, the second starts not ready.
                if (enemies.length == 2 && enemies[0].spriteId == 18) { enemies[1].ready = false; }
                vars[4] = 1; addHighlights(vars[4]);
            }
            else
            {
                vars[22] = -1;
            }
        }
    }

    // amount == 0 时先清零
    private void shakeScreen(int kind, int amount)
    {
        // Clears the four movement values first; any other amount keeps them.
        if (amount == 0)
        {
            vars[21] = 0;
            vars[9] = 0;
            vars[19] = 0;
            vars[20] = 0;
        }
        if (kind == 0)
        {
            // Kind 0 only starts when vars[21] is not positive; odd values give -4 and even
            // ones 4, and a negative odd value such as -1 gives -1 % 2 = -1 in Java, so 4. A
            // count of 0 (the clear of a room change) shakes nothing and leaves the offset at 0.
            if (vars[21] <= 0)
            {
                vars[21] = (short)amount;
                vars[19] = 0;
                vars[20] = (short)(vars[21] == 0 ? 0 : vars[21] % 2 == 1 ? -4 : 4);
            }
        }
        else if (kind == 1)
        {
            // Kind 1 only starts when vars[21] is 0, and stores amount itself in
            // vars[20].
            if (vars[21] == 0)
            {
                vars[9] = 1;
                vars[19] = 0;
                vars[20] = (short)amount;
            }
        }
    }

    // 创建并摆放指定的特效
    private void startSequence(int spriteId)
    {
        // Loads the sheet and images before any part is drawn.
        ensureSheet(spriteId);
        loadImageGroup(spriteId);
        activeBoss = new Actor();
        activeBoss.roleId = spriteId;
        activeBoss.boxes = new int[10][12];
        // Called before the parts are placed at vars[13] and vars[14].
        updateCursorPosition();
        switch (activeBoss.roleId)
        {
            // Ids 50, 52, 53 and 54 use two parts, 51 and 55 one, and any other id creates the
            // Actor with no parts.
            case 50:
            case 52:
            case 53:
            case 54:
                drawPart(activeBoss, 0, 0, vars[13], vars[14], 1, spriteId, 1, 1, -1, 2, 0);
                drawPart(activeBoss, 1, 1, vars[13], vars[14], 1, spriteId, 1, 1, -1, 2, 0);
                break;
            case 51:
            case 55:
                drawPart(activeBoss, 0, 0, vars[13], vars[14], 1, spriteId, 1, 1, -1, 2, 0);
                break;
            default: break;
        }
        if (spriteId == 55) { vars[10] = 35; vars[11] = 35; }
        else { vars[10] = 0; vars[11] = 35; }
        vars[99] = 0;
        queueEvent(234);
    }

    // 在玩家附近重新摆放未就绪的子怪
    private void layoutChildSprites(Actor2 actor)
    {
        // The pass count is vars[24] + 1 - enemies.length, and each pass i checks child i.
        for (int i = 0; i < (vars[24] + 1) - enemies.length; i++)
        {
            // Only children that are not ready are placed again.
            if (actor.children != null && !actor.children[i].ready)
            {
                // Types 14, 16 and 21 put the box left of the player by twice a random value,
                // widen it by the same amount, set its top from the player plus a random amount
                // and grow its height by 1.
                if (actor.spriteId == 14) {
                    loadActorBox(actor, actorBox);
                    int j = randomIndex(40);
                    actorBox[0] = player.x - (j << 1);
                    actorBox[1] = player.y + randomIndex(50);
                    actorBox[2] += j << 1;
                    actorBox[3]++;
                    applyOffset(actorBox, anchorPos);
                }
                else if (actor.spriteId == 16) {
                    loadActorBox(actor, actorBox);
                    int j = randomIndex(40);
                    actorBox[0] = player.x - (j << 1);
                    actorBox[1] = player.y + randomIndex(50);
                    actorBox[2] += j << 1;
                    actorBox[3]++;
                    applyOffset(actorBox, anchorPos);
                }
                else if (actor.spriteId == 18) {
                    loadActorBox(actor, actorBox);
                    int j = randomIndex(40);
                    actorBox[0] = player.x - (j << 1);
                    // Type 18 uses the same box with a fixed top of 60.
                    actorBox[1] = 60;
                    actorBox[2] += j << 1;
                    actorBox[3]++;
                    applyOffset(actorBox, anchorPos);
                }
                else if (actor.spriteId == 21)
                {
                    loadActorBox(actor, actorBox);
                    int j = randomIndex(40);
                    actorBox[0] = player.x - (j << 1);
                    actorBox[1] = player.y + randomIndex(50);
                    actorBox[2] += j << 1;
                    actorBox[3]++;
                    applyOffset(actorBox, anchorPos);
                }

                // Any other type skips the box step, so the position is whatever anchorPos last
                // held.
                setupEffect(actor.children[i], actor.children[i].spriteId, anchorPos[0], anchorPos[1]);
                setAnimation(actor.children[i], 0, 0);
                actor.children[i].statusTimers[6] = 0;
                actor.children[i].stateFlags[1] = false;
                // Resets the child's animation, timers, toggle and hp, and picks its next key from
                // weightTable.
                actor.children[i].hp[0] = actor.children[i].hp[1];
                populateMonsterGroup(actor.children[i].hero, 0);
                actor.children[i].dead = true;
                setAction(actor.children[i], pickWeighted(weightTable[actor.children[i].spriteId]), 0);
                loadActorBox(actor.children[i], actorBox);
                // Type 18 children draw frame 65 120 px lower than the others, which sit at half
                // the box height below y.
                if (actor.spriteId == 18) {
                    drawPart(actor.children[i], 0, 65, actor.children[i].x, 120 + actor.children[i].y + (actorBox[3] / 2), 1, 28, 1, 1, -1, 0, 1);
                }
                else {
                    drawPart(actor.children[i], 0, 65, actor.children[i].x, actor.children[i].y + (actorBox[3] / 2), 1, 28, 1, 1, -1, 0, 1);
                }
            }
        }
    }


    /*
     * Runs scripted events embedded in animation frames and restores a saved game from a record store.
     * executeOp is called once per tick with an anim state array. It reads the current frame's first
     * value, and a zero or negative value triggers a scripted event chosen by role and action; the
     * event changes the inherited vars, flags, gameState, stage and room. The same value, when
     * positive, is the frame's length in ticks, and executeOp then advances the frame and loop
     * counters. loadGameData reads one fixed-size record, unpacks it into an int array and consumes
     * that array in strict order into inherited state and a newly spawned player, so the read order
     * must match whatever wrote the record. directionIndex, applyOffset and roomBounds are small
     * helpers over the inherited tables.
     */

    // Reacts to the current frame of an animation and then advances it.
    private void executeOp(int[] anim, Actor actor) {
        // anim[8] is the running flag and anim[0] picks the role, so a stopped animation or an
        // uncached role is neither handled nor advanced. The value animations[action][frame][0] is
        // a tick count when positive and an event code when zero or negative.
        if (anim[8] > 0 && SpriteData.roleCache[anim[0]] != null) {
            Actor current = actor;
            int[] state = anim;
            MathUtil game = this;
            // A zero frame fires its event once per pass: anim[3] is incremented before the
            // comparison at the end, so the frame ends after a single call.
            if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == 0) {
                if (state[0] == 28) {
                    // Only action 65 of role 28 sets inPlay, and the passed actor must be an
                    // Actor2 or the cast throws.
                    if (state[1] == 65) {
                        ((Actor2)current).inPlay = true;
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
                    // record the used item in vars[79], and both are skipped when menuState[0] is 19
                    // or vars[58] is nonzero.
                    if (game.menuState[0] != 19 && game.vars[58] == 0 && state[1] >= 35 && state[1] <= 37) {
                        game.useItem(game.vars[69]);
                        game.vars[79] = game.vars[69];
                        game.vars[61] = 0;
                        game.drawPart(game.roomEffects, 7, 64, 0, 0, 1, 28, 1, 1, -1, 1, 1);
                    } else if (game.menuState[0] != 19 && game.vars[58] == 0 && state[1] >= 38 && state[1] <= 39) {
                        game.useItem(game.vars[75]);
                        game.vars[79] = game.vars[75];
                        game.vars[76] = 0;
                        game.drawPart(game.roomEffects, 7, 64, 0, 0, 1, 28, 1, 1, -1, 1, 1);
                    }
                } else if (state[0] == 39) {
                    // Acts only when gameState[0] is already 7. It releases the role 39 images and
                    // cache, then redraws the effects actor at the position held in vars[13] and
                    // vars[14]. The arrival in a scene unlocks the input its travel locked.
                    if (state[1] == 0 && game.gameState[0] == 7) {
                        game.inputLocked = false;
                        game.menuOpen = false;
                        pushInt(game.gameState, 7);
                        if (game.menuState[0] != 31) {
                            pushByte(game.menuState, 0);
                        }

                        game.releaseRoleImages(39);
                        clearSpriteCache(39);
                        game.updateCursorPosition();
                        game.drawPart(game.roomEffects, 9, 0, game.vars[13], game.vars[14], 1, 39, 1, 0, -1, 2, 0);
                    }
                } else if (state[0] == 35) {
                    game.drawPart(game.target, 2, 0, game.vars[13], game.vars[14], 1, 39, 1, 1, -1, 2, 1);
                }
            } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -1) {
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
                if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == 0) {
                    game.vars[1] = 1;
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -1) {
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -2) {
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -3) {
                    // Codes -3, -4, -5 and -17 start fades with different arguments, while -1, -2
                    // and -13 do nothing in this block.
                    game.startFade(0, 8, 0);
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -4) {
                    game.startFade(1, 8, 0);
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -5) {
                    game.startFade(3, 4, 0);
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -6) {
                    // The -6 code ends a scene. Each role sets its own story flag once, and most
                    // change the stage or room, drop the boss and reset inputLocked, menuOpen and
                    // fade[0]. The exact steps differ per role, and role 55 only calls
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
                        pushByte(game.menuState, 0);
                        game.menuOpen = false;
                        game.inputLocked = false;
                        game.fade[0] = 0;
                    } else if (state[0] == 51) {
                        if (game.storyFlags[31] == 0) {
                            game.storyFlags[31] = 1;
                        }

                        game.stage = 1;
                        game.activeBoss = null;
                        game.loadRoom();
                        pushInt(game.gameState, 7);
                        pushByte(game.menuState, 0);
                        game.menuOpen = false;
                        game.inputLocked = false;
                        game.fade[0] = 0;
                        game.startFade(1, 16, 0);
                    } else if (state[0] == 52) {
                        // Role 52 moves to stage 2, room 0 without calling loadRoom, and it sets
                        // gameState to 35 rather than 7.
                        game.stage = 2;
                        game.roomId = 0;
                        game.fade[0] = 0;
                        pushInt(game.gameState, 35);
                        game.activeBoss = null;
                        game.menuOpen = false;
                        game.inputLocked = false;
                        game.phaseTimers[2] = 0;
                    } else if (state[0] == 53) {
                        if (game.storyFlags[32] == 0) {
                            game.storyFlags[32] = 1;
                        }

                        game.activeBoss = null;
                        // Role 53 keeps the stage and room and swaps image sets instead.
                        game.freeExtraImages();
                        game.loadRoleImages();
                        pushInt(game.gameState, 7);
                        pushByte(game.menuState, 0);
                        game.menuOpen = false;
                        game.inputLocked = false;
                        game.fade[0] = 0;
                    } else if (state[0] == 54) {
                        if (game.storyFlags[33] == 0) {
                            game.storyFlags[33] = 1;
                        }

                        pushInt(game.gameState, 36);
                        game.phaseTimers[2] = 0;
                    } else if (state[0] == 55) {
                        game.nextTurn();
                    }

                    // Every -6 path, role 55's included, ends the scene's event (234), as when the
                    // intro is skipped (update, screen 28); left running it would hold back every
                    // later event.
                    game.eventId[0] = 0;
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -7) {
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
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -8) {
                    game.vars[99] = 2;
                    if (state[0] == 53) {
                        game.drawPart(game.activeBoss, 1, 3, game.vars[13], game.vars[14], 1, state[0], 1, 1, -1, 2, 0);
                    }

                    if (state[0] == 55) {
                        game.drawPart(game.activeBoss, 1, 1, game.vars[13], game.vars[14], 1, state[0], 1, 0, -1, 2, 0);
                    }
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -9) {
                    game.vars[99] = 3;
                    if (state[0] == 53) {
                        game.drawPart(game.activeBoss, 1, 1, game.vars[13], game.vars[14], 1, state[0], 1, 1, -1, 2, 0);
                    }

                    if (state[0] == 55) {
                        game.drawPart(game.activeBoss, 1, 3, game.vars[13], game.vars[14], 1, state[0], 1, 1, -1, 2, 0);
                    }
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -10) {
                    if (state[0] == 55) {
                        game.drawPart(game.activeBoss, 1, 3, game.vars[13], game.vars[14], 1, state[0], 1, 0, -1, 2, 0);
                    }
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -11) {
                    if (state[0] == 55) {
                        game.drawPart(game.activeBoss, 1, 5, game.vars[13], game.vars[14], 1, state[0], 1, 1, -1, 2, 0);
                    }
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -12) {
                    if (state[0] == 55) {
                        game.drawPart(game.activeBoss, 1, 5, game.vars[13], game.vars[14], 1, state[0], 1, 0, -1, 2, 0);
                    }
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -13) {
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -14) {
                    // Codes -14, -15 and -16 unlock the input and set up levels 10, 11 and 12.
                    game.inputLocked = false;
                    game.setupLevel(10);
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -15) {
                    game.inputLocked = false;
                    game.setupLevel(11);
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -16) {
                    game.inputLocked = false;
                    game.setupLevel(12);
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] == -17) {
                    game.startFade(2, 8, 0);
                } else if (SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0] <= -40) {
                    // The scene's event gives way to the line's event, then 234 takes it up again.
                    game.eventId[0] = 0;
                    if (state[0] == 50) {
                        game.queueEvent(204 + (-40 - SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0]));
                    } else if (state[0] == 51) {
                        game.queueEvent(211 + (-40 - SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0]));
                    } else if (state[0] == 52) {
                        game.queueEvent(214 + (-40 - SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0]));
                    } else if (state[0] == 53) {
                        game.queueEvent(219 + (-40 - SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0]));
                    } else if (state[0] == 54) {
                        game.queueEvent(226 + (-40 - SpriteData.roleCache[state[0]].animations[state[1]][state[2]][0]));
                    }

                    // Tile 234 is unlocked for every such code, even for role 55, which has no
                    // base of its own.
                    game.queueEvent(234);
                }
            }

            // anim[3] counts calls within the current frame, anim[2] is the frame index and
            // anim[4] counts completed loops. lastFrame comes from the number of frames in the
            // current action.
            lastFrame = SpriteData.roleCache[anim[0]].animations[anim[1]].length - 1;
            // A frame with a non-positive value ends on its first call.
            if (++anim[3] >= SpriteData.roleCache[anim[0]].animations[anim[1]][anim[2]][0]) {
                if (++anim[2] > lastFrame) {
                    // A positive fourth value on the last frame is a loop limit. When it is zero
                    // or less, the animation loops forever by rewinding to frame 0.
                    if (SpriteData.roleCache[anim[0]].animations[anim[1]][lastFrame][3] > 0) {
                        if (++anim[4] >= SpriteData.roleCache[anim[0]].animations[anim[1]][lastFrame][3]) {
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
        // The sine is dy divided by the distance, scaled by Utils.pow(2, 16), so a vector with
        // dx 0 and positive dy gives exactly the scale value.
        int length = Utils.isqrt(dx * dx + dy * dy);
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
     * Builds the rectangle {0, height, width, height} of a room: roomInfo has five entries per
     * room, and the first (its map id) indexes a pair in roomSizes, in 320-pixel cells. For room 3,
     * if roomInfo[15] were 4, the width would be roomSizes[8] * viewWidth and the height
     * roomSizes[9] * viewHeight.
     */
    private int[] roomBounds(int room) {
        int[] frame;
        (frame = new int[4])[2] = roomSizes[roomInfo[room * 5] << 1] * viewWidth;
        frame[3] = roomSizes[(roomInfo[room * 5] << 1) + 1] * viewHeight;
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

        // Each word is decoded from four consecutive bytes by Utils.bytesToLong and narrowed to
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

        for (int k = 0; k < this.weaponProficiency.length; ++k) {
            this.weaponProficiency[k] = values[index++];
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
        this.slotOrder = toByteArray(values, index, this.slotOrderSize);
        index += this.slotOrderSize;
        this.actionIds = toByteArray(values, index, this.actionIdsSize);
        index += this.actionIdsSize;
        this.itemIds = toByteArray(values, index, this.itemIdsSize);
        index += this.itemIdsSize;
        this.bossIds = toByteArray(values, index, this.bossIdsSize);
        index += this.bossIdsSize;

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
        // A positive story flag 14 is subtracted once from the loaded defense[0] and then
        // cleared, so it is not applied again on the next load. Flags 12 and 13 do the same for
        // hp[1] and mp[1].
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
        this.player.money[0] = values[index++];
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

        for (int k = 0; k < this.comboMilestones.length; ++k) {
            this.comboMilestones[k][0] = (byte)values[index++];
        }

        for (int k = 0; k < this.timeRecords.length; ++k) {
            this.timeRecords[k] = values[index++];
        }

        for (int k = 0; k < this.scoreRecords.length; ++k) {
            this.scoreRecords[k] = values[index++];
        }

        for (int k = 0; k < this.comboRecords.length; ++k) {
            this.comboRecords[k] = values[index++];
        }

        for (int k = 0; k < this.distanceRecords.length; ++k) {
            this.distanceRecords[k] = values[index++];
        }

        for (int k = 0; k < this.pointRecords.length; ++k) {
            this.pointRecords[k] = values[index++];
        }

        for (int k = 0; k < this.killRecords.length; ++k) {
            this.killRecords[k] = values[index++];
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
        // Slot 0 of hp and mp is copied from the loaded slot 1. exp[1] is not read from the
        // record; expForLevel recomputes it from levels[0].
        this.player.hp[0] = this.player.hp[1];
        this.player.mp[0] = this.player.mp[1];
        this.changeRole(this.player.stance);
        this.player.exp[1] = expForLevel(this.player.levels[0]);
    }


    /*
     * Keeps a canvas's game state: it saves progress, moves idle actors, advances the current event
     * and records one-time unlocks. saveState flattens many inherited tables into a fixed 5000-int
     * buffer in a set order, packs every int into 4 bytes after a one-byte header, and stores the
     * result as a single record through RecordStoreManager. The static flatten and restore helpers walk
     * nested arrays in identical orders, so any reader must visit the sections in exactly the order
     * they were written. processEvent advances the event held in eventId[0] by its type,
     * eventData[id][1], and uses vars[43], vars[44] and vars[47] as per-event counters that every
     * completion path resets. queueEvent records milestones and dialog flags, and resetState and
     * clearEvent return the mode and event state to their defaults.
     */

    /**
     * Drives menu 14 of the field, the save at the crystal: updateActions opens the menu with
     * phase 0 and the step counter phaseTimers[2] at 0, and GameMenuCanvas drawStorageStatus shows
     * phase 0 as "saving" and 1 as "saved, HP and MP full". Runs every play frame (updateState).
     */
    private void updateStateMachine() {
        if (menuState[0] == 14) {
            phaseTimers[2]++;
            if (phaseTimers[2] == 10) {
                // saveState also fills HP and MP.
                saveState();
                menuResult = 1;
            } else if (phaseTimers[2] >= 30) {
                phaseTimers[2] = 0;
                menuResult = 0;
                menuOpen = false;
                pushInt(gameState, 7);
                pushByte(menuState, 0);
            }
        }
        // The weapon's level up, once a frame of play: the player's hits raise the equipped
        // weapon's proficiency weaponProficiency below level 4 (applyFrameEffects), the weapons page
        // shows it against calcCapacity(kind, level), updateState sets it one short of that cap in
        // the tutorial rooms, and event 158 (type 13, processTurnQueue) opens menu 24, which shows
        // the old level vars[23] and the new one (GameMenuCanvas drawWeaponUpgrade) and then opens
        // the new level's enchant slot (update). The proficiency starts again from 0, as when tick
        // sets a weapon's level.
        if (menuState[0] == 0 && !menuOpen && player.weaponRank < 4
                && weaponProficiency[player.stance] >= calcCapacity(player.lastDirection, player.weaponRank)) {
            weaponProficiency[player.stance] = 0;
            vars[23] = player.weaponRank;
            slotTable[player.stance][2]++;
            player.weaponRank = slotTable[player.stance][2];
            queueEvent(158);
        }
        // The kill time overlay, menu 22 (event 203 after a timed kill), stays for the vars[64]
        // frames the kill set, then ends its event as menu 23 does.
        if (menuState[0] == 22 && --vars[64] <= 0) {
            menuOpen = false;
            pushInt(gameState, 7);
            pushByte(menuState, 0);
            eventId[0] = 0;
        }
        // An enchant that completes a combo (handleButtons sets bossTriggered) opens its reveal,
        // menu 33, back in the field; GameMenuCanvas drawComboReveal counts the canvas's animTick up.
        if (menuState[0] == 0 && !menuOpen && bossTriggered) {
            bossTriggered = false;
            renderer.animTick = 0;
            initBattle();
            resetCursor();
            menuOpen = true;
            pushByte(menuState, 33);
        }
        // The rules of the training zone and the challenges, once a frame of play. A challenge's
        // entry (onEvent(0) sets vars[121]) opens its intro, menu 31. The HUD (GameMenuCanvas
        // drawHud) shows the training time vars[51] in stage 10 (3 minutes, set in processEvent
        // when the zone is paid for), the time of stage 13 (timeRecords[0] in 80 ms frames) and
        // the limit of stage 20 (vars[117], 3750 frames from its entry, onEvent(0)); stage 20's
        // record of the run is its longest combo (the hit count vars[112], applyFrameEffects).
        // The training ends with the travel back to the Twisted Space, stage 20's limit with its
        // result, menu 32, each as the return item does (item 22 in update).
        if (menuState[0] == 0 && !menuOpen) {
            if (vars[121] == 1) {
                vars[121] = 0;
                initBattle();
                resetCursor();
                menuOpen = true;
                pushByte(menuState, 31);
            } else if (vars[71] == 1) {
                // Entering a boss room (loadStageSprites sets vars[71], unless its boss has no
                // card) opens the boss-room info, menu 25, which any key closes (update).
                vars[71] = 0;
                initBattle();
                resetCursor();
                menuOpen = true;
                pushByte(menuState, 25);
            } else if (stage == 10 && vars[51] > 0) {
                vars[51]--;
                if (vars[51] == 0) {
                    inputLocked = true;
                    startFade(2, 16, 2);
                    nextScene = 3;
                }
            } else if (stage == 13) {
                timeRecords[0]++;
            } else if (stage == 20 && vars[117] > 0) {
                if (vars[112] > comboRecords[0]) {
                    comboRecords[0] = vars[112];
                }
                vars[117]--;
                if (vars[117] == 0) {
                    initBattle();
                    resetCursor();
                    menuOpen = true;
                    pushByte(menuState, 32);
                    choices[0] = 0;
                }
            }
        }
    }

    /**
     * Writes every section in sequence into one int buffer, then serializes the whole buffer. The
     * layout is purely positional, so adding, removing or reordering a section shifts every later
     * offset, and any loading code must change with it.
     */
    private void saveState() {
        // Slots that are never filled stay 0 but are still serialized, so every save is exactly
        // 5000 * 4 + 1 = 20001 bytes; the sections together must fit below 5000 entries or the
        // writes throw ArrayIndexOutOfBoundsException.
        final int[] values = new int[5000];
        final byte[] record = new byte[values.length * 4 + 1];
        // Byte 0 is a header with value 1, and the packed ints start at byte 1; the same value is
        // mirrored into vars[34].
        record[0] = 1;
        this.vars[34] = record[0];
        // stage and roomId occupy indices 0 and 1, so the variable-length sections start at
        // index 2.
        values[0] = this.stage;
        values[1] = this.roomId;
        // Two passes over cellGrid: the first saves component 0 of every entry and the second
        // saves component 6, in each case skipping the k = 0 entry.
        int n = flattenShorts(values, 2, this.cellGrid, 0);
        n = flattenShorts(values, n, this.cellGrid, 6);
        n = flattenBytes(values, n, this.slotTable);
        for (int i = 0; i < this.weaponProficiency.length; ++i) {
            values[n++] = this.weaponProficiency[i];
        }
        for (int i = 0; i < this.cooldownTimers.length; ++i) {
            values[n++] = this.cooldownTimers[i];
        }
        for (int i = 0; i < this.storyFlags.length; ++i) {
            values[n++] = this.storyFlags[i];
        }
        // Each list is padded with -1 up to a fixed count, so later offsets do not depend on how
        // full the list is; for example, slotOrderSize = 4 with slotOrder {2, 5} writes 2, 5, -1, -1.
        n = flattenPadded(values, n, this.slotOrderSize, this.slotOrder);
        n = flattenPadded(values, n, this.actionIdsSize, this.actionIds);
        n = flattenPadded(values, n, this.itemIdsSize, this.itemIds);
        n = flattenPadded(values, n, this.bossIdsSize, this.bossIds);
        for (int i = 0; i < this.groupCounts.length; ++i) {
            values[n++] = this.groupCounts[i];
        }
        for (int i = 0; i < this.itemCounts.length; ++i) {
            values[n++] = this.itemCounts[i];
        }
        // Player and camera scalars in a fixed order; only element [1] of hp and mp is
        // saved, and after the write the method copies those saved values into element [0].
        values[n++] = this.player.x;
        values[n++] = this.player.y;
        values[n++] = this.player.levels[0];
        values[n++] = this.player.attack[0];
        values[n++] = this.player.defense[0];
        values[n++] = this.player.stance;
        values[n++] = this.player.weaponRank;
        values[n++] = this.player.lastDirection;
        values[n++] = this.player.wallDirection;
        values[n++] = this.player.hp[1];
        values[n++] = this.player.mp[1];
        values[n++] = this.player.exp[0];
        values[n++] = this.player.money[0];
        values[n++] = this.cameraPos[0];
        values[n++] = this.cameraPos[1];
        values[n++] = this.player.facing;
        values[n++] = this.targetZone;
        // tiles3 is jagged and empty inner arrays contribute nothing, so the length of this
        // section follows the current shape of the array.
        for (int i = 0; i < this.tiles3.length; ++i) {
            if (this.tiles3[i].length > 0) {
                for (int j = 0; j < this.tiles3[i].length; ++j) {
                    if (this.tiles3[i][j].length > 0) {
                        for (int k = 0; k < this.tiles3[i][j].length; ++k) {
                            values[n++] = this.tiles3[i][j][k];
                        }
                    }
                }
            }
        }
        n = flattenBytes(values, n, this.tiles2);
        for (int i = 0; i < this.tableA.length; ++i) {
            for (int k = 0; k < this.tableA[i].length; ++k) {
                values[n++] = this.tableA[i][k];
            }
        }
        // Saves column 0 of eventData rows 90 through 188 inclusive, 99 values; this is the id
        // range that queueEvent sorts into milestones, comboMilestones and dialogFlags.
        for (int i = 90; i <= 188; ++i) {
            values[n++] = this.eventData[i][0];
        }
        for (int i = 0; i < this.milestones.length; ++i) {
            values[n++] = this.milestones[i][0];
        }
        for (int i = 0; i < this.comboMilestones.length; ++i) {
            values[n++] = this.comboMilestones[i][0];
        }
        // The records of the challenges 13 to 29, in the order initGame sets them.
        for (int i = 0; i < this.timeRecords.length; ++i) {
            values[n++] = this.timeRecords[i];
        }
        for (int i = 0; i < this.scoreRecords.length; ++i) {
            values[n++] = this.scoreRecords[i];
        }
        for (int i = 0; i < this.comboRecords.length; ++i) {
            values[n++] = this.comboRecords[i];
        }
        for (int i = 0; i < this.distanceRecords.length; ++i) {
            values[n++] = this.distanceRecords[i];
        }
        for (int i = 0; i < this.pointRecords.length; ++i) {
            values[n++] = this.pointRecords[i];
        }
        for (int i = 0; i < this.killRecords.length; ++i) {
            values[n++] = this.killRecords[i];
        }
        for (int i = 0; i < this.tableL.length; ++i) {
            values[n++] = this.tableL[i];
        }
        for (int i = 0; i < this.tableM.length; ++i) {
            values[n++] = this.tableM[i];
        }
        for (int i = 0; i < this.tableN.length; ++i) {
            values[n++] = this.tableN[i];
        }
        for (int i = 0; i < this.dialogFlags.length; ++i) {
            for (int k = 0; k < this.dialogFlags[i].length; ++k) {
                values[n++] = this.dialogFlags[i][k];
            }
        }
        for (int i = 0; i < this.tableL2.length; ++i) {
            values[n++] = this.tableL2[i];
        }
        for (int i = 0; i < this.tableM2.length; ++i) {
            values[n++] = this.tableM2[i];
        }
        // Column 3 of every actorData entry, starting at entry 1, followed by three scalars and
        // tableE.
        n = flattenColumn(values, n, this.actorData);
        values[n++] = this.vars[132];
        values[n++] = this.progress;
        values[n++] = this.bonus;
        for (int i = 0; i < this.tableE.length; ++i) {
            values[n++] = this.tableE[i];
        }
        // Writes the same actorData column again, this time from the fixed index 2310; the
        // returned index is discarded because n is reset on the next line.
        n = flattenColumn(values, 2310, this.actorData);
        // n now indexes the byte buffer, starting just after the header byte.
        n = 1;
        record[0] = 1;
        // Covers all 5000 slots, written or not; each int becomes the 4 bytes returned by
        // Utils.toBytes and lands at bytes 1 + 4*i through 4 + 4*i.
        for (int i = 0; i < values.length; ++i) {
            final byte[] b = Utils.toBytes(values[i], 4);
            for (int k = 0; k < b.length; ++k) {
                record[n++] = b[k];
            }
        }
        // An empty store receives the buffer as a new record; otherwise record 1 is overwritten,
        // so the store holds one save at a time. The store is closed before the method returns.
        final RecordStoreManager store = new RecordStoreManager(storeName);
        if(store.getRecordCount() == 0) {
            store.addRecord(record, 0, record.length);
        } else {
            store.setRecord(1, record, 0, record.length);
        }
        store.closeStore();
        // The in-memory [0] values are aligned with the [1] values that were just saved.
        this.player.hp[0] = this.player.hp[1];
        this.player.mp[0] = this.player.mp[1];
    }
    
    // Copies bytes until the first negative value.
    private static byte[] toByteArray(final int[] values, int pos, final int amount) {
        // Reads up to amount ints starting at pos and narrows each to a byte. The first negative
        // byte ends the copy, and the result holds only the bytes before it; for example, {65, 66,
        // -1, 70} with amount 4 gives {65, 66}. Because of the narrowing, an int such as 200
        // becomes -56 and also ends the copy. When no byte is negative, all amount bytes are
        // returned.
        byte[] out = new byte[amount];
        final byte[] temp = new byte[amount];
        for (int i = 0; i < temp.length; ++i) {
            temp[i] = (byte)values[pos++];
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
    private static int flattenPadded(final int[] values, int pos, final int amount,
            final byte[] data) {
        // When amount is smaller than data.length, only the first amount bytes are written. Byte
        // values are sign-extended, so a stored byte of -3 is written as -3. Returns the index
        // just past the written block.
        for (int i = 0; i < amount; ++i) {
            if (i < data.length) {
                values[pos++] = data[i];
            }else {
                values[pos++] = -1;
            }
        }
        return pos;
    }

    /**
     * Walks a four-level array in i, j, k order and writes component index of each innermost
     * array, skipping k = 0 in every [i][j]. Every innermost array reached must be longer than
     * index. Empty first-level entries are skipped, and the return value is the next free slot.
     */
    private static int flattenShorts(final int[] values, int pos, final short[][][][] table, final int index) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].length > 0) {
                for(int j = 0; j < table[i].length; j++) {
                    for(int k = 1; k < table[i][j].length; k++) {
                        values[pos++] = table[i][j][k][index];
                    }
                }
            }
        }
        return pos;
    }

    /**
     * Mirrors flattenShorts and uses the same traversal and the same k = 0 skip. Each int passes
     * through a byte cast before it is stored in the short slot, so only its low 8 bits,
     * sign-extended, are kept; 300 is stored as 44.
     */
    private static int restoreShorts(final int[] values, int pos, final short[][][][] table, final int index) {
        for(int i = 0; i < table.length; i++) {
            if(table[i].length > 0) {
                for(int j = 0; j < table[i].length; j++) {
                    for(int k = 1; k < table[i][j].length; k++) {
                        table[i][j][k][index] = (byte)values[pos++];
                    }
                }
            }
        }
        return pos;
    }
    
    /**
     * Writes every row of a two-level byte array in full, row by row, and returns the index after
     * the last value written.
     */
    private static int flattenBytes(final int[] values, int pos, final byte[][] table) {
        for(int i = 0; i < table.length; i++) {
            for(int j = 0; j < table[i].length; j++) {
                values[pos++] = table[i][j];
            }
        }
        return pos;
    }
    
    /**
     * Fills a three-level byte array in i, j, k order from consecutive ints, narrowing each one
     * with a byte cast and skipping empty rows; returns the next unread index.
     */
    private static int restoreBytes(final int[] values, int pos, final byte[][][] table) {
        for(int i = 0; i < table.length; i++) {
            if(table[i].length > 0) {
                for(int j = 0; j < table[i].length; j++) {
                    if(table[i][j].length > 0) {
                        for(int k = 0; k < table[i][j].length; k++) {
                            table[i][j][k] = (byte)values[pos++];
                        }
                    }
                }
            }
        }
        return pos;
    }
    
   
    /**
     * Restores column 3 of every entry from j = 1 onward, so index 0 of each row is left
     * unchanged. Each entry visited must have at least four elements.
     */
    private static int restoreColumn(final int[] values, int pos, final byte[][][] table) {
        if(table.length > 0) {
            for(int i = 0; i < table.length; i++) {
                if(table[i].length > 0) {
                    for(int j = 1; j < table[i].length; j++) {
                        table[i][j][3] = (byte)values[pos++];
                    }
                }
            }
        }
        return pos;
    }
    
    /**
     * Counterpart of restoreColumn: it writes column 3 of each entry from j = 1, so one restore
     * call consumes exactly the values one flatten call produced.
     */
    private static int flattenColumn(final int[] values, int pos, final byte[][][] table) {
        if(table.length > 0) {
            for(int i = 0; i < table.length; i++) {
                if(table[i].length > 0) {
                    for(int j = 1; j < table[i].length; j++) {
                        values[pos++] = table[i][j][3];
                    }
                }
            }
        }
        return pos;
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
                                vars[43] = 0;
                                vars[44] = 0;
                                this.menuOpen = false;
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
                                this.menuOpen = false;
                                this.setAnimation(this.actors[0], 2, 0);
                                break;
                            }
                            // Maps the event id to a zone: 37 to 33, 38 to 62, 42 to 72 and 44 to
                            // 124. The transition offset is targetZone * 20 - player.x; for
                            // example, zone 62 with x 1000 gives 240.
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
                                this.menuOpen = false;
                                this.pushInt(gameState, 7);
                                this.pushByte(menuState, 0);
                                break;
                            }
                            if (eventId[0] == 39) {
                                eventId[0] = 0;
                                queueEvent(202);
                                break;
                            }
                            // Event 41 switches into the mode that uses gameState value 4 and
                            // flags value 28: it sets dirty and vars[32] to 1 and refreshes the
                            // renderer's scroll widths and lists. It calls resetCursor, as
                            // resetState does; startSceneChange would lock the input and leave the
                            // scene.
                            if (eventId[0] == 41) {
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.resetCursor();
                                initBattle();
                                this.stopMusic();
                                this.resetCursor();
                                initBattle();
                                this.renderer.updateScrollWidths();
                                vars[32] = 1;
                                this.menuOpen = true;
                                this.refreshLists(1);
                                this.pushInt(gameState, 4);
                                this.pushByte(menuState, 28);
                                break;
                            }
                            // Event 46 stops the music and loads level 2 through setupLevel
                            // instead of returning to gameState 7.
                            if (eventId[0] == 46) {
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.resetCursor();
                                initBattle();
                                this.stopMusic();
                                this.setupLevel(2);
                                break;
                            }
                            if (eventId[0] == 231) {
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.menuOpen = false;
                                this.pushInt(gameState, 7);
                                this.pushByte(menuState, 0);
                                this.dialogFlags[4][1] = 1;
                                this.setAnimation(this.actors[1], 1, 0);
                                vars[97] = 1;
                                break;
                            }
                            if (eventId[0] == 232) {
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.menuOpen = false;
                                this.pushInt(gameState, 7);
                                this.pushByte(menuState, 0);
                                break;
                            }
                            if (eventId[0] == 233) {
                                eventId[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.menuOpen = false;
                                this.pushInt(gameState, 7);
                                this.pushByte(menuState, 0);
                                break;
                            }
                            // Event 237 transitions by the horizontal distance from the player to
                            // enemies[1], and it resets vars[47] where the other branches reset
                            // vars[43].
                            if (eventId[0] == 237) {
                                this.setTransition(true, this.enemies[1].x - this.player.x, 0, 3, 1);
                                this.menuOpen = false;
                                vars[47] = 0;
                                vars[44] = 0;
                                eventId[0] = 0;
                                break;
                            }
                            // Event 254 ends the event, starts a fade, loads image group 57 and
                            // places the renderer at scrollY -120.
                            if (eventId[0] == 254) {
                                this.menuOpen = false;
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
                                this.queueEvent(202);
                                break;
                            }
                            // Any other type-1 id takes the default completion: it clears dirty,
                            // restores gameState 7 and flags 0, and resets the counters.
                            this.menuOpen = false;
                            this.pushInt(gameState, 7);
                            this.pushByte(menuState, 0);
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
                        // calls saveState2. Playback then moves to musicState[0][0] with -1 as the
                        // second argument. The return to the field comes before saveState2, which
                        // records it as the SMS mall's way back and opens the mall (it came after,
                        // and closed the mall at once).
                        if (vars[43] >= texts[0][0][eventData[eventId[0]][2]].length) {
                            if (eventId[0] > 0 && eventId[0] <= 16) {
                                queueEvent(eventId[0] + 17);
                            }
                            this.menuOpen = false;
                            this.pushInt(gameState, 7);
                            this.pushByte(menuState, 0);
                            if (eventId[0] == 236) {
                                this.saveState2();
                            }
                            eventId[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                            this.playMusic(this.musicState[0][0], -1);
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
                            this.menuOpen = false;
                            this.pushInt(gameState, 7);
                            this.pushByte(menuState, 0);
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
                            this.menuOpen = false;
                            this.pushInt(gameState, 7);
                            this.pushByte(menuState, 0);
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
                // Only type 9 is handled here; menuIndex[0], the state of the object the player
                // touched, picks the outcome, and startSceneChange travels to the scene of that number.
                switch (eventData[eventId[0]][1]) {
                    case 9: {
                        if (eventId[0] == 201 || eventId[0] == 202 || eventId[0] == 235) {
                            if (this.menuIndex[0] == 10) {
                                // The cost in money[1] is deducted only when it can be paid in
                                // full; for example, offsets {500, 300} leaves 200. When it cannot
                                // be paid, event 236 is unlocked instead.
                                if (this.player.money[0] >= this.player.money[1]) {
                                    this.player.money[0] -= this.player.money[1];
                                    vars[47] = 0;
                                    vars[44] = 0;
                                    vars[51] = 2250;
                                    eventId[0] = 0;
                                    this.startSceneChange();
                                    break;
                                }
                                eventId[0] = 0;
                                vars[47] = 0;
                                vars[44] = 0;
                                this.queueEvent(236);
                                break;
                            } else {
                                if (this.menuIndex[0] == 3) {
                                    // On stage 2, the event returns straight after beginStage(0)
                                    // when battleStats[0][2] exceeds battleStats[0][3], skipping
                                    // the travel. Otherwise it finishes, unlocks 241 and releases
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
                                        this.startSceneChange();
                                        this.queueEvent(241);
                                        this.releaseRoleImages(57);
                                        return;
                                    }
                                    vars[47] = 0;
                                    vars[44] = 0;
                                    eventId[0] = 0;
                                    // Stages 13, 16, 20, 23, 26 and 29 trigger onEvent(2). In
                                    // stage 29's map 43 (its room 2, "continue the challenge?"),
                                    // menuIndex[0] is also set to 29, so the travel leads into the
                                    // next floor.
                                    if (this.stage == 13 || this.stage == 16 || this.stage == 20 || this.stage == 23 || this.stage == 26) {
                                        this.onEvent(2);
                                    }
                                    if (this.stage == 29) {
                                        if (this.currentMap == 43) {
                                            this.onEvent(2);
                                            this.menuIndex[0] = 29;
                                        } else {
                                            this.onEvent(2);
                                        }
                                    }
                                    this.startSceneChange();
                                    return;
                                }
                                vars[47] = 0;
                                vars[44] = 0;
                                eventId[0] = 0;
                                this.startSceneChange();
                            }
                        } else if (eventId[0] >= 189 && eventId[0] <= 198) {
                            // Ids 189 to 198 pass the selection in vars[12] to handleChoice and
                            // then restore gameState 7.
                            this.handleChoice(vars[12]);
                            vars[44] = 0;
                            vars[47] = 0;
                            eventId[0] = 0;
                            this.menuOpen = false;
                            this.pushInt(gameState, 7);
                            this.pushByte(menuState, 0);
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
                    this.menuOpen = false;
                    this.pushInt(gameState, 7);
                    this.pushByte(menuState, 0);
                }
            }
        }
    }
    
    private void resetState() {
        // Enters the mode using gameState value 4 and flags value 12, clears battle and input
        // state, and stops the music.
        this.menuOpen = true;
        this.pushInt(this.gameState, 4);
        this.pushByte(this.menuState, 12);
        this.fade[0] = 0;
        // The sell list is rebuilt for the shop.
        refreshItemLists();
        // resetCursor, not startSceneChange, which would return to the field.
        resetCursor();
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
    private void queueEvent(final int id) {
        // An id whose eventData[id][0] is 0 is ignored completely.
        if (this.eventData[id][0] != 0) {
            // The vars[124] timer is set to 12 only when it is not already running, so repeated
            // unlocks do not extend it.
            if (vars[124] <= 0) {
                vars[124] = 12;
            }
            // Ids 90 to 129 are milestones, 130 to 156 are comboMilestones and 159 to 188 are
            // dialogFlags. Ids 157, 158 and every id outside these ranges skip this block and go
            // straight to the final removeOrInsertSortedInt.
            if ((id >= 90 && id <= 129) || (id >= 159 && id <= 188) || (id >= 130 && id <= 156)) {
                if (id < 90 || id > 129) {
                    if (id >= 159 && id <= 188) {
                        // A dialog flag is set only once; on that first set, every actor whose
                        // state equals id - 159 and whose animIds[0] is 0 switches animation.
                        if (this.dialogFlags[id - 159][1] == 0) {
                            this.dialogFlags[id - 159][1] = 1;
                            this.turnQueue = removeOrInsertSortedInt(this.turnQueue, id, 1, 1);
                            if (this.actors != null && this.actors.length > 0) {
                                for (int j = 0; j < this.actors.length; j++) {
                                    if (this.actors[j].state == id - 159 && this.actors[j].animIds[0] == 0) {
                                        this.setAnimation(this.actors[j], 1, 0);
                                    }
                                }
                            }
                        }
                    } else if (id >= 130 && id <= 156) {
                        if (this.comboMilestones[id - 130][0] == 0) {
                            this.comboMilestones[id - 130][0] = 1;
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
                this.scoreNoticePending = true;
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


    /*
     * Runs per-frame game logic on top of BaseCanvas. It pulls queued actions into dialogue, battle or
     * menu substates, builds and updates groups of sprites, switches the player's role along with
     * its image, rebuilds slot lists, and plays or releases music. The methods share the
     * gameState/subState pairs, the vars array, the frozen flag and the actorBox buffer. loadActorBox
     * must fill actorBox before initSprite places sprites at its centre. The music methods keep the
     * current track in musicState row 0 and the previous one in row 1.
     */

   /**
    * Advances the action queue once per call. First it counts down a running timed action, then it
    * starts the head entry of turnQueue when nothing blocks it. Columns of eventData used here:
    * 0 is a remaining use count, 1 the action type, 2 a text index, and 3 a threshold compared
    * against 47..73 and 107.
    */
   private void processTurnQueue() {
      if (this.eventId[0] > 0) {
         // Types 0 and 7 are timed: vars[38] is their frame countdown and only runs while
         // gameState[0] is 7.
         switch(this.eventData[this.eventId[0]][1]) {
         case 0:
            if (this.gameState[0] == 7) {
               if (this.vars[38] > 0) {
                  --this.vars[38];
                  if (this.vars[38] <= 0) {
                     // Type 0 also ends eventActive; type 7 leaves it as it is.
                     this.eventId[0] = 0;
                     this.eventActive = false;
                  }
               }
            }
            break;
         case 7:
            if (this.gameState[0] == 7) {
               if (this.vars[38] > 0) {
                  --this.vars[38];
                  if (this.vars[38] <= 0) {
                     this.eventId[0] = 0;
                  }
               }
            }
            break;
         default:
            break;
         }
      }

      // No new action starts while gameState[0] is in 32..42.
      if (this.gameState[0] < 32 || this.gameState[0] > 42) {
         // A new action starts only when none is active, or when the active one has column 3 at
         // 107 or more.
         if (this.eventId[0] == 0 || this.eventId[0] > 0 && this.eventData[this.eventId[0]][3] >= 107) {
            if (this.turnQueue != null && this.turnQueue.length > 0) {
               // drop queued entries whose use count has run out
               while(this.turnQueue.length > 0 && this.eventData[this.turnQueue[0]][0] == 0) {
                  // The loop relies on this call returning the queue without its head entry; each
                  // pass drops one spent entry.
                  this.turnQueue = this.removeOrInsertSortedInt(this.turnQueue, this.turnQueue[0], 0, 0);
               }

               if (this.turnQueue.length > 0) {
                  if (this.gameState[0] != 28 && this.stage != 1) {
                     this.fade[0] = 0;
                  }

                  // Entries with column 3 in 47..73 keep their use count, so they stay available
                  // however often they run.
                  if (this.eventData[this.turnQueue[0]][0] > 0 && (this.eventData[this.turnQueue[0]][3] < 47 || this.eventData[this.turnQueue[0]][3] > 73)) {
                     --this.eventData[this.turnQueue[0]][0];
                  }

                  switch(this.eventData[this.turnQueue[0]][1]) {
                  case 0:
                     this.vars[40] = 1;
                     // Type 0 counts down 100 frames in the first block of this method; type 7
                     // below counts down 20.
                     this.vars[38] = 100;
                     if (this.turnQueue[0] >= 18 && this.turnQueue[0] <= 24) {
                        this.eventActive = true;
                     }

                     // Ids 18..23 other than 21 draw an effect on roomEffects at the player, with
                     // frame id - 18 (0, 1, 2, 4 or 5).
                     if (this.turnQueue[0] >= 18 && this.turnQueue[0] <= 23 && this.turnQueue[0] != 21) {
                        this.drawPart(this.roomEffects, 5, this.turnQueue[0] - 18, this.player.x, this.player.y, 1, 34, 1, 1, -1, 1, 0);
                     }
                     break;
                  case 1:
                     this.menuOpen = true;
                     pushInt(this.gameState, 7);
                     pushByte(this.menuState, 0);
                     this.vars[44] = 1;
                     this.vars[43] = 0;
                     // Dialogue page count: first line length + 1, divided by 220 over
                     // Utils.square(textSizes[0]). If that call returns 16, the divisor is
                     // 13, so a 25-character line gives 26 / 13 = 2. The divisor is zero if square
                     // returns more than 220.
                     this.vars[40] = (short)((this.texts[2][this.eventData[this.turnQueue[0]][2]][this.vars[43]][0].length() + 1) / (220 / Utils.square(this.textSizes[0])));
                     this.vars[47] = 0;
                     this.initBattle();
                     this.drawPart(this.cursor, 9, 9, this.vars[13], this.vars[14], 1, 29, 1, 1, -1, 2, 1);
                     break;
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                     this.vars[44] = 1;
                     this.vars[43] = 0;
                     // Types 2..6 read text tables 5..9 (type - 2 + 5). Unlike type 1, they do not
                     // freeze or change gameState.
                     this.vars[40] = (short)((this.texts[this.eventData[this.turnQueue[0]][1] - 2 + 5][this.eventData[this.turnQueue[0]][2]][this.vars[43]][0].length() + 1) / (220 / Utils.square(this.textSizes[0])));
                     this.vars[47] = 0;
                     this.initBattle();
                     this.drawPart(this.cursor, 9, 9, this.vars[13], this.vars[14], 1, 29, 1, 1, -1, 2, 1);
                     break;
                  case 7:
                     this.vars[40] = 1;
                     this.vars[38] = 20;
                     break;
                  case 8:
                     this.menuOpen = true;
                     pushInt(this.gameState, 7);
                     pushByte(this.menuState, 0);
                     this.vars[44] = 1;
                     this.vars[43] = 0;
                     // Type 8 opens the dialogue actor with a fixed single page and no text
                     // lookup.
                     this.vars[40] = 1;
                     this.vars[47] = 0;
                     this.initBattle();
                     this.drawPart(this.cursor, 9, 9, this.vars[13], this.vars[14], 1, 29, 1, 1, -1, 2, 1);
                     break;
                  case 9:
                     this.menuOpen = true;
                     pushInt(this.gameState, 7);
                     pushByte(this.menuState, 0);
                     this.vars[47] = 1;
                     this.vars[44] = 1;
                     break;
                  case 10:
                  case 14:
                  default:
                     break;
                  case 11:
                     this.resetCursor();
                     this.menuOpen = true;
                     pushInt(this.gameState, 7);
                     // Types 11, 12 and 13 enter subStates 22, 23 and 24. Only 11 also forces
                     // gameState to 7.
                     pushByte(this.menuState, 22);
                     break;
                  case 12:
                     this.initBattle();
                     this.resetCursor();
                     this.menuOpen = true;
                     pushByte(this.menuState, 23);
                     break;
                  case 13:
                     this.initBattle();
                     this.resetCursor();
                     this.menuOpen = true;
                     pushByte(this.menuState, 24);
                     break;
                  case 15:
                     this.menuOpen = true;
                     pushInt(this.gameState, 7);
                     pushByte(this.menuState, 0);
                     this.vars[44] = 1;
                     this.vars[43] = 0;
                     this.vars[40] = (short)((this.texts[3][this.eventData[this.turnQueue[0]][2]][this.vars[43]][0].length() + 1) / (220 / Utils.square(this.textSizes[0])));
                     this.vars[47] = 0;
                     this.initBattle();
                     this.drawPart(this.cursor, 9, 9, this.vars[13], this.vars[14], 1, 29, 1, 1, -1, 2, 1);
                     break;
                  case 16:
                     this.menuOpen = true;
                     pushInt(this.gameState, 7);
                     pushByte(this.menuState, 0);
                     this.vars[44] = 1;
                     this.vars[43] = 0;
                     this.vars[47] = 0;
                     this.initBattle();
                     this.drawPart(this.cursor, 9, 9, this.vars[13], this.vars[14], 1, 29, 1, 1, -1, 2, 1);
                  }

                  // eventId[0] must take the head id before the removal below, which changes
                  // turnQueue[0].
                  this.resetFlags();
                  this.eventId[0] = this.turnQueue[0];
                  this.turnQueue = this.removeOrInsertSortedInt(this.turnQueue, this.turnQueue[0], 0, 0);
                  this.initBattle();
               }
            }
         }
      }
   }

   /**
    * Returns sprites for the first group whose header byte equals groupId, or null when groups is
    * null or empty or no header matches. A group of four rows yields three sprites. Tile
    * coordinates are scaled by tileWidth and tileHeight. The kind byte must be at least 44, since it
    * indexes imageIds at kind - 44.
    */
   private SpriteData[] buildSpriteGroup(int groupId, byte[][][] groups) {
      SpriteData[] sprites = null;
      if (groups != null && groups.length > 0) {
         // the first row of a group holds its id, every further row x, y and sprite kind
         for(int group = 0; group < groups.length; ++group) {
            if (groups[group][0][0] == groupId) {
               sprites = new SpriteData[groups[group].length - 1];
               int index = 0;

               for(int row = 1; row < groups[group].length; ++row) {
                  sprites[index] = new SpriteData();
                  sprites[index].boxes = new int[1][12];
                  sprites[index].lastAnim = groups[group][row][2];
                  // Every sprite built here uses roleCache entry 30.
                  sprites[index].roleId = 30;
                  this.setAnimation(sprites[index], this.imageIds[sprites[index].lastAnim - 44], 0);
                  SpriteData.setPosition(sprites[index], groups[group][row][0] * this.tileWidth, groups[group][row][1] * this.tileHeight);
                  sprites[index].health = 1;
                  sprites[index].position[0] = SpriteData.roleCache[sprites[index].roleId].animations[sprites[index].animIds[0]][sprites[index].stepIndex][1];
                  this.drawPart(sprites[index], 0, 58, 0, 0, 1, 28, 0, 1, -1, 1, 0);
                  sprites[index].startMotion(this.motionData, 0, 4, 0);
                  ++index;
               }

               return sprites;
            }
         }

         return sprites;
      }

      return sprites;
   }

   /**
    * Fills monster.subSprites with randomly chosen sprites placed at the monster's centre and
    * plays two spawn effects. loadActorBox runs first because initSprite and the effects read
    * actorBox. Level indices 1..13 and 14..27 use different rules, and any other level does nothing.
    */
   private void populateMonsterGroup(SpriteData monster, int mode) {
      this.loadActorBox(monster, this.actorBox);
      if (monster.roleId > 0 && monster.roleId <= 13) {
         if (mode == 0) {
            // On stages 13, 16, 20, 23, 26 and 29 no sprites are created, but the spawn effects
            // below still play.
            if (this.stage != 13 && this.stage != 16 && this.stage != 20 && this.stage != 23 && this.stage != 26 && this.stage != 29) {
               // weights for pickWeighted; the last one takes what is left of 100
               byte[] weights = new byte[]{0, 0, 0};
               // A negative enemyDropProp[level][2][1] makes the weights additive (base + stage);
               // otherwise the rate is multiplied by stage. With base 20 and stage 3, the additive
               // weight is 23. A weight is its base when its flag in row 1 is 0, and the byte cast
               // wraps products above 127.
               if (this.enemyDropProp[monster.roleId][2][1] < 0) {
                  weights[0] = this.enemyDropProp[monster.roleId][1][0] == 0 ? this.enemyDropProp[monster.roleId][2][0] : (byte)(this.enemyDropProp[monster.roleId][2][0] + this.stage);
               } else {
                  weights[0] = this.enemyDropProp[monster.roleId][1][0] == 0 ? this.enemyDropProp[monster.roleId][2][0] : (byte)(this.enemyDropProp[monster.roleId][2][1] * this.stage);
               }

               if (this.enemyDropProp[monster.roleId][2][1] < 0) {
                  weights[1] = this.enemyDropProp[monster.roleId][1][1] == 0 ? this.enemyDropProp[monster.roleId][2][2] : (byte)(this.enemyDropProp[monster.roleId][2][2] + this.stage);
               } else {
                  weights[1] = this.enemyDropProp[monster.roleId][1][1] == 0 ? this.enemyDropProp[monster.roleId][2][2] : (byte)(this.enemyDropProp[monster.roleId][2][3] * this.stage);
               }

               // Example: weights 23 and 30 leave 47 for the third choice.
               weights[2] = (byte)(100 - (weights[0] + weights[1]));

               for(int group = 0; group < monster.subSprites.length; ++group) {
                  // Group size is 1 + rank / 100, plus a coin-flip extra when rank is not a
                  // multiple of 100. A rank of 250 gives 3 or 4, and a rank of 200 always gives 3.
                  monster.subSprites[group] = new SpriteData[1 + this.rankTable[0][7] / 100 + (this.rankTable[0][7] % 100 == 0 ? 0 : (this.randomIndex(2) == 0 ? 0 : 1))];

                  for(int index = 0; index < monster.subSprites[group].length; ++index) {
                     monster.subSprites[group][index] = new SpriteData();
                     int kind;
                     // Any pick other than 0 or 1 becomes kind -1, which initSprite turns into
                     // animation 0.
                     if ((kind = pickWeighted(weights)) >= 0 && kind <= 1) {
                        this.initSprite(monster.roleId, monster.subSprites[group][index], kind, mode);
                     } else {
                        this.initSprite(monster.roleId, monster.subSprites[group][index], -1, mode);
                     }
                  }
               }

               monster.inPlay = false;
            }

            // vars[89] moves on within 28..34 with step 2; this effect pair uses ids vars[89] and
            // vars[89] + 1. Example: bounds {100, 200, 40, 30} centre the effects at (120, 185).
            this.vars[89] = stepWithinRange(this.vars[89], 2, 28, 34);
            this.drawPart(this.hudIcons, this.vars[89], 66 + this.randomIndex(3), this.actorBox[0] + (this.actorBox[2] >> 1), this.actorBox[1] - (this.actorBox[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
            this.drawPart(this.hudIcons, this.vars[89] + 1, 69 + this.randomIndex(7), this.actorBox[0] + (this.actorBox[2] >> 1), this.actorBox[1] - (this.actorBox[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
            return;
         }
      } else if (monster.roleId >= 14 && monster.roleId <= 27) {
         if (mode == 0) {
            byte[] weights;
            (weights = new byte[]{0, 0, 0})[0] = this.enemyDropProp[monster.roleId][1][0];
            weights[1] = this.enemyDropProp[monster.roleId][1][1];
            weights[2] = this.enemyDropProp[monster.roleId][1][2];
            if (this.stage != 13 && this.stage != 16 && this.stage != 20 && this.stage != 23 && this.stage != 26 && this.stage != 29) {
               for(int group = 0; group < monster.subSprites.length; ++group) {
                  // Only the group numbered vars[45] is filled, and vars[45] then increases, so
                  // successive calls fill successive groups.
                  if (group == this.vars[45]) {
                     monster.subSprites[group] = new SpriteData[1 + this.rankTable[0][7] / 100 + (this.rankTable[0][7] % 100 == 0 ? 0 : (this.randomIndex(2) == 0 ? 0 : 1))];

                     for(int index = 0; index < monster.subSprites[group].length; ++index) {
                        monster.subSprites[group][index] = new SpriteData();
                        int kind;
                        // The first sprite of group 0 is always kind 3 and skips the weighted
                        // pick.
                        if (index == 0 && group == 0) {
                           kind = 3;
                        } else {
                           kind = pickWeighted(weights);
                        }

                        this.initSprite(monster.roleId, monster.subSprites[group][index], kind, mode);
                     }
                  }
               }

               ++this.vars[45];
            }

            this.vars[89] = stepWithinRange(this.vars[89], 2, 22, 28);
            this.drawPart(this.hudIcons, this.vars[89], 66 + this.randomIndex(3), this.actorBox[0] + (this.actorBox[2] >> 1), this.actorBox[1] - (this.actorBox[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
            this.drawPart(this.hudIcons, this.vars[89] + 1, 69 + this.randomIndex(7), this.actorBox[0] + (this.actorBox[2] >> 1), this.actorBox[1] - (this.actorBox[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
            return;
         }

         if (mode == 1) {
            // Mode 1 ignores stage and weights: group 0 gets ten sprites of random kind 0..2, used
            // directly as animation ids.
            monster.subSprites[0] = new SpriteData[10];

            for(int index = 0; index < monster.subSprites[0].length; ++index) {
               monster.subSprites[0][index] = new SpriteData();
               int kind = this.randomIndex(3);
               this.initSprite(monster.roleId, monster.subSprites[0][index], kind, mode);
            }
         }
      }

   }

   /**
    * Sets up one monster sprite at the centre of actorBox, so loadActorBox must have run first. In
    * mode 0, kind selects an item from enemyDropProp[level][0], with -1 meaning item 0. In
    * mode 1, kind is the animation itself.
    */
   private void initSprite(int level, SpriteData sprite, int kind, int mode) {
      sprite.boxes = new int[1][12];
      sprite.roleId = 30;
      if (mode == 0) {
         if (kind == -1) {
            sprite.lastAnim = 0;
         } else {
            sprite.lastAnim = this.enemyDropProp[level][0][kind];
         }

         // Animations 0..2 are upgraded by 16 with a percent chance of chances[20]. A value of 25
         // matches 25 of the 100 possible rolls.
         if ((sprite.lastAnim == 0 || sprite.lastAnim == 1 || sprite.lastAnim == 2) && this.randomIndex(100) < this.chances[20]) {
            sprite.lastAnim += 16;
         }
      } else if (mode == 1) {
         sprite.lastAnim = kind;
      }

      // Animations 6..15 get health 0, which makes updateSprites run updateSprite on them every
      // frame.
      if (sprite.lastAnim >= 6 && sprite.lastAnim <= 15) {
         this.setAnimation(sprite, this.imageIds[sprite.lastAnim], 0);
         sprite.health = 0;
      } else {
         this.setAnimation(sprite, this.imageIds[sprite.lastAnim], 0);
         sprite.health = 1;
      }

      SpriteData.setPosition(sprite, this.actorBox[0] + (this.actorBox[2] >> 1), this.actorBox[1] - (this.actorBox[3] >> 1));
      sprite.position[0] = SpriteData.roleCache[sprite.roleId].animations[sprite.animIds[0]][sprite.stepIndex][1];
      // Starts on a random frame of key history 3.
      sprite.startMotion(this.motionData, 3, this.randomIndex(this.motionData[3].length), 0);
      sprite.sizes[0] = this.randomSigned(11);
      // These four steps always leave moveDirections at 9: after & 3 and | 8 it is 8..11, & 12 turns
      // that into 8, and | 1 gives 9.
      sprite.moveDirections &= 3;
      sprite.moveDirections |= 8;
      sprite.stateFlags[4] = true;
      sprite.moveDirections &= 12;
      sprite.moveDirections |= 1;
      // Sets the horizontal limits updateSprites enforces in mode 0: x runs from 10 to 10 +
      // moveBounds[2], the room's width less 20. A 320-pixel room gives 10..310.
      sprite.moveBounds[0] = 10;
      sprite.moveBounds[2] = viewWidth * this.roomSizes[this.roomInfo[roomId * 5] << 1] - 20;
      this.drawPart(sprite, 0, 58, 0, 0, 1, 28, 0, 1, -1, 1, 0);
   }

   /**
    * Applies an item's effect, with the third argument 1 only for items 24..29. Outside subState 0
    * nothing else happens. In subState 0, items 6..15 also reset the current role's slot from
    * tileLookup and unlock tiles 189..198 (item 6 to 189). Item 9 additionally unlocks tile 168.
    */
   private void collectItem(int itemId) {
      if (itemId >= 24 && itemId <= 29) {
         this.applyItemEffect(itemId, 1, 1);
      } else {
         this.applyItemEffect(itemId, 1, 0);
      }

      if (this.menuState[0] == 0) {
         if (itemId >= 6 && itemId <= 15) {
            this.slots[this.vars[12]] = this.tileLookup[this.slotTable[this.vars[12]][1]][0];
            this.queueEvent(189 + (itemId - 6));
         }

         if (itemId == 9) {
            this.queueEvent(168);
         }
      }

   }

   /**
    * Moves each sprite unless frozen. Mode 0 also clamps x between moveBounds[0] and moveBounds[0] +
    * moveBounds[2]; mode 2 moves without clamping, and other modes do not move. Null arrays and null
    * entries are skipped.
    */
   private void updateSprites(SpriteData[] sprites, int mode) {
      if (sprites != null) {
         for(int index = 0; index < sprites.length; ++index) {
            if (sprites[index] != null) {
               if (sprites[index].health == 0) {
                  this.updateSprite(sprites[index]);
               }

               if (!this.menuOpen) {
                  if (mode == 0) {
                     this.updateVertical(sprites[index]);
                     this.updateHorizontal(sprites[index]);
                     if (sprites[index].x < sprites[index].moveBounds[0]) {
                        sprites[index].x = sprites[index].moveBounds[0];
                     } else if (sprites[index].x > sprites[index].moveBounds[0] + sprites[index].moveBounds[2]) {
                        sprites[index].x = sprites[index].moveBounds[0] + sprites[index].moveBounds[2];
                     }
                  } else if (mode == 2) {
                     this.updateVertical(sprites[index]);
                     this.updateHorizontal(sprites[index]);
                  }
               }
            }
         }
      }

   }

   /**
    * Switches the player to the slotTable row for role. It copies that row's direction fields,
    * recomputes the two price vars, restarts hit animations and swaps the role image so only the
    * new role's image stays loaded.
    */
   private void changeRole(int role) {
      // Must run before lastDirection is replaced, so the flag cleared and stateBytes decremented
      // belong to the old role.
      if (this.player.actionFrames[this.player.lastDirection][0][0] == 1) {
         this.player.actionFrames[this.player.lastDirection][0][0] = 0;
         this.player.stateBytes[this.player.lastDirection]--;
         this.setFlag(57, 0);
      }

      this.player.stance = (byte)role;
      this.player.weaponRank = this.slotTable[this.player.stance][2];
      this.player.lastDirection = this.slotTable[this.player.stance][1];
      this.player.specialType = this.slotTable[this.player.stance][9];
      this.player.wallDirection = this.slotTable[this.player.stance][11];
      this.player.specialLevel = this.slotTable[this.player.stance][10];
      this.player.roleSpecialLevel = this.slotTable[this.player.stance][12];
      if (this.player.specialType != -1) {
         // vars[118] and vars[108] get the same buy price; both are left unchanged when
         // specialType is -1.
         this.vars[118] = this.vars[108] = this.calcBuyPrice(this.player.specialType, this.player.lastDirection);
      }

      if (this.prices[this.player.lastDirection][0] != -1) {
         this.vars[119] = this.vars[109] = this.calcSellPrice(this.prices[this.player.lastDirection][0], this.player.lastDirection);
      }

      // Hit frames 33..51 and 52..69 both restart the animation through key history 9; only the
      // second range also clears paused.
      if (this.player.animIds[0] >= 33 && this.player.animIds[0] <= 51) {
         setAction(this.player, 9, 0);
         this.player.hit = true;
         this.player.startMotion(this.motionData, this.vars[90], 1, 0);
      }

      if (this.drainMode) {
         this.drainMode = false;
      }

      if (this.player.animIds[0] >= 52 && this.player.animIds[0] <= 69) {
         setAction(this.player, 9, 0);
         this.player.hit = true;
         this.player.startMotion(this.motionData, this.vars[90], 1, 0);
         this.player.paused = false;
      }

      // The player's image slot takes the image entry of the new role's code.
      this.imageSlots[0][this.slotIndex[0]] = this.imageSlots[0][this.weaponImageSlots[this.player.lastDirection]];
      if (this.weaponImageSlots[this.player.lastDirection] == 22) {
         this.roleImageIndex = 0;
      }

      if (this.weaponImageSlots[this.player.lastDirection] == 23) {
         this.roleImageIndex = 1;
      }

      if (this.weaponImageSlots[this.player.lastDirection] == 24) {
         this.roleImageIndex = 2;
      }

      if (this.weaponImageSlots[this.player.lastDirection] == 25) {
         this.roleImageIndex = 3;
      }

      if (this.weaponImageSlots[this.player.lastDirection] == 26) {
         this.roleImageIndex = 4;
      }

      if (this.weaponImageSlots[this.player.lastDirection] == 27) {
         this.roleImageIndex = 5;
      }

      if (this.weaponImageSlots[this.player.lastDirection] == 28) {
         this.roleImageIndex = 6;
      }

      if (this.weaponImageSlots[this.player.lastDirection] == 29) {
         this.roleImageIndex = 7;
      }

      if (this.weaponImageSlots[this.player.lastDirection] == 30) {
         this.roleImageIndex = 8;
      }

      if (this.weaponImageSlots[this.player.lastDirection] == 31) {
         this.roleImageIndex = 9;
      }

      // All ten role image entries are cleared first, so the null checks below always pass and
      // exactly one image is reloaded. Index 3 loads slot 25 from image_24.mid.
      this.images[this.imageSlots[0][22]] = null;
      this.images[this.imageSlots[0][23]] = null;
      this.images[this.imageSlots[0][24]] = null;
      this.images[this.imageSlots[0][25]] = null;
      this.images[this.imageSlots[0][26]] = null;
      this.images[this.imageSlots[0][27]] = null;
      this.images[this.imageSlots[0][28]] = null;
      this.images[this.imageSlots[0][29]] = null;
      this.images[this.imageSlots[0][30]] = null;
      this.images[this.imageSlots[0][31]] = null;
      if (this.roleImageIndex == 0) {
         if (this.images[this.imageSlots[0][22]] == null) {
            this.images[this.imageSlots[0][22]] = loadPngImage("/data/role/image_21.mid");
         }
      } else if (this.roleImageIndex == 1) {
         if (this.images[this.imageSlots[0][23]] == null) {
            this.images[this.imageSlots[0][23]] = loadPngImage("/data/role/image_22.mid");
         }
      } else if (this.roleImageIndex == 2) {
         if (this.images[this.imageSlots[0][24]] == null) {
            this.images[this.imageSlots[0][24]] = loadPngImage("/data/role/image_23.mid");
         }
      } else if (this.roleImageIndex == 3) {
         if (this.images[this.imageSlots[0][25]] == null) {
            this.images[this.imageSlots[0][25]] = loadPngImage("/data/role/image_24.mid");
         }
      } else if (this.roleImageIndex == 4) {
         if (this.images[this.imageSlots[0][26]] == null) {
            this.images[this.imageSlots[0][26]] = loadPngImage("/data/role/image_25.mid");
         }
      } else if (this.roleImageIndex == 5) {
         if (this.images[this.imageSlots[0][27]] == null) {
            this.images[this.imageSlots[0][27]] = loadPngImage("/data/role/image_26.mid");
         }
      } else if (this.roleImageIndex == 6) {
         if (this.images[this.imageSlots[0][28]] == null) {
            this.images[this.imageSlots[0][28]] = loadPngImage("/data/role/image_27.mid");
         }
      } else if (this.roleImageIndex == 7) {
         if (this.images[this.imageSlots[0][29]] == null) {
            this.images[this.imageSlots[0][29]] = loadPngImage("/data/role/image_28.mid");
         }
      } else if (this.roleImageIndex == 8) {
         if (this.images[this.imageSlots[0][30]] == null) {
            this.images[this.imageSlots[0][30]] = loadPngImage("/data/role/image_29.mid");
         }
      } else if (this.roleImageIndex == 9 && this.images[this.imageSlots[0][31]] == null) {
         this.images[this.imageSlots[0][31]] = loadPngImage("/data/role/image_30.mid");
      }

   }

   /**
    * List 0 rebuilds enchantPageIds from the reached milestones (ids index and index + 1), item flags (ids
    * index + 40) and the three unlock flags. Each unlock flag adds a block of nine ids: 40..48,
    * 49..57 or 58..66. List 1 adds only the milestone ids to enchantOffers (the enchant screen's list), and
    * any other value does nothing.
    */
   private void refreshLists(int list) {
      switch(list) {
      case 0:
         int index;
         for(index = 0; index < this.milestones.length; ++index) {
            if (this.milestones[index][0] == 1) {
               this.enchantPageIds = this.removeOrInsertSortedByte(this.enchantPageIds, index, 1, 2);
               this.enchantPageIds = this.removeOrInsertSortedByte(this.enchantPageIds, index + 1, 1, 2);
            }
         }

         for(index = 0; index < this.itemFlagRows.length; ++index) {
            if (this.itemFlagRows[index][0] == 1) {
               this.enchantPageIds = this.removeOrInsertSortedByte(this.enchantPageIds, index + 40, 1, 2);
            }
         }

         if (this.eventFlags[0] == 1) {
            for(index = 0; index < 9; ++index) {
               this.enchantPageIds = this.removeOrInsertSortedByte(this.enchantPageIds, index + 40, 1, 2);
            }
         }

         if (this.eventFlags[1] == 1) {
            for(index = 9; index < 18; ++index) {
               this.enchantPageIds = this.removeOrInsertSortedByte(this.enchantPageIds, index + 40, 1, 2);
            }
         }

         if (this.eventFlags[2] == 1) {
            for(index = 18; index < 27; ++index) {
               this.enchantPageIds = this.removeOrInsertSortedByte(this.enchantPageIds, index + 40, 1, 2);
            }
         }
         break;
      case 1:
         for(int milestone = 0; milestone < this.milestones.length; ++milestone) {
            if (this.milestones[milestone][0] == 1) {
               this.enchantOffers = this.removeOrInsertSortedByte(this.enchantOffers, milestone, 1, 2);
               this.enchantOffers = this.removeOrInsertSortedByte(this.enchantOffers, milestone + 1, 1, 2);
            }
         }
      }

   }

   /**
    * A loops value of 0 does nothing, so the current music keeps playing. Otherwise every player
    * reference is dropped before the new track is created, so only one player is ever held.
    */
   private void playMusic(int track, int loops) {
      if (loops != 0) {
         this.stopMusic();

         for(int index = 0; index < this.musics.length; ++index) {
            this.musics[index] = null;
         }

         this.musics[track] = MediaPlayerHelper.createPlayer("/data/music/music_" + track + ".mid", 1);
         // keep the previous track's state in the second row
         this.musicState[1][0] = this.musicState[0][0];
         this.musicState[1][1] = this.musicState[0][1];
         this.musicState[1][2] = this.musicState[0][2];
         this.musicState[0][0] = track;
         this.musicState[0][1] = loops;
         this.musicState[0][2] = 1;
         MediaPlayerHelper.startPlayer(this.musics[track], 1, 1, loops, 1);
         if (loops == -1) {
            this.currentMusic = track;
         }

      }
   }

   /**
    * Modes 0..2 play the track of the same number, and mode 3 plays track 4 on stage 3 and track 3
    * elsewhere. Any other mode plays track 0. Scene music always loops with -1.
    */
   private void playSceneMusic() {
      int track = 0;
      switch(this.mode) {
      case 0:
         track = 0;
         break;
      case 1:
         track = 1;
         break;
      case 2:
         track = 2;
         break;
      case 3:
         if (this.stage == 3) {
            track = 4;
         } else {
            track = 3;
         }
      }

      this.playMusic(track, -1);
   }

   private void stopMusic() {
      // Cleared before release so no looping track stays recorded after a stop.
      this.currentMusic = -1;
      this.releaseMusic();
   }

   /**
    * Closes only the player whose index equals the current track in musicState[0][0]; a track
    * outside 0..5 closes nothing. The playing flag moves to row 1 and row 0's flag becomes 0.
    */
   private void releaseMusic() {
      for(int index = 0; index < this.musics.length; ++index) {
         if (this.musicState[0][0] == index) {
            MediaPlayerHelper.closePlayer(this.musics[index], 1);
            this.musicState[1][2] = this.musicState[0][2];
            this.musicState[0][2] = 0;
            this.musics[index] = null;
         }
      }

   }

   /**
    * Stores entry 0 of both state arrays in the saved fields, then enters gameState 4 and subState
    * 40 with the menu cursor at 0. menu must be set before this call.
    */
   private void saveState2() {
      this.savedDialogState = this.menuState[0];
      this.moveTicks = this.gameState[0];
      pushInt(this.gameState, 4);
      pushByte(this.menuState, 40);
      this.renderer.focusIndex = 0;
   }

   private static void clearSpriteCache(int index) {
      // Entry 39 is never cleared here.
      if (SpriteData.roleCache[index] != null && index != 39) {
         SpriteData.roleCache[index] = null;
      }

   }

   private void releaseRoleImages(int group) {
      if (this.imageSlots[group].length > 0) {
         for(int index = 0; index < this.imageSlots[group].length; ++index) {
            // Entries whose slot value lies in 0..31 are kept, as are slots 253, 93 and 53; every
            // other slot in the group has its image dropped.
            if ((this.imageSlots[group][index] < 0 || this.imageSlots[group][index] > 31) && this.imageSlots[group][index] != 253 && this.imageSlots[group][index] != 93 && this.imageSlots[group][index] != 53) {
               this.images[this.imageSlots[group][index]] = null;
            }
         }
      }

   }

   private void releaseImageGroup(int group) {
      // Nulls every image in the group; the row must already be assigned or the length check
      // fails.
      if (this.frames[group].length > 0) {
         for(int index = 0; index < this.frames[group].length; ++index) {
            if (this.frames[group][index] != null) {
               this.frames[group][index] = null;
            }
         }
      }

   }


    /*
     * Runs a staged progress screen and its slot-purchase menu. beginStage decides whether a
     * battleStats row still has work and then starts the run. tick advances that row, applies the
     * stage's reward and calls saveProgress, which writes an int-packed record plus a second record of
     * per-row counters that loadProgress reads back. handleButtons is a state machine keyed by
     * menuSteps[menuColumn] and phase that buys and clears three slots, paying from player.money[0].
     * handleKeyEvent, setUserInfo, onSelect and handleMenu route input and online callbacks through
     * GameMenuCanvas.mboxClient, with popupIds[0] holding the current code.
     */

    /**
     * Starts a stage only when the row repeats (column 0 not zero) or its counter has not reached
     * the target. For example, {0, 10, 35, 20} qualifies because 20 < 35, and rate = (35 - 20) /
     * 10 = 1 by integer division.
     */
    private void beginStage(int battleId)
    {
        boolean needed = false;
        if (battleStats[battleId][0] != 0 || battleStats[battleId][3] < battleStats[battleId][2])
        {            
            needed = true;
        }
        if (needed)
        {
            clearEvent();
            // When the target does not exceed the step, one tick is enough, so rate is fixed at 1
            // rather than computed.
            if (battleStats[battleId][2] > battleStats[battleId][1])
            {
                rate = (battleStats[battleId][2] - battleStats[battleId][3]) / battleStats[battleId][1];
            }
            else
            {
                rate = 1;
            }

            pushInt(gameState, 4);
            pushByte(menuState, 35);
            purchaseStep = 0;
            menuOpen = true;
            // Stored before initBattle so that it and the later tick/saveProgress calls act on the
            // same row.
            this.battleId = battleId;
            initBattle();
        }
    }

    /**
     * Adds one step to the row's counter and recomputes the remaining whole steps. With {0, 10,
     * 35, 20} the counter becomes 30 and rate (35 - 30) / 10 = 0; 30 < 35, so only progress is
     * saved and purchaseStep becomes 4. On the next tick the counter reaches 40 and the stage's
     * reward branch runs.
     */
    private void tick()
    {
        battleStats[battleId][3] += battleStats[battleId][1];
        rate = (battleStats[battleId][2] - battleStats[battleId][3]) / battleStats[battleId][1];
        if (battleStats[battleId][3] >= battleStats[battleId][2])
        {
            if (battleStats[battleId][0] == 1)
            {
                // Repeating rows start counting again from zero once they complete; other rows
                // keep the counter at or past the target, so beginStage will skip them.
                battleStats[battleId][3] = 0;
            }
            switch (battleId)
            {
                case 0:
                    player.money[0] += 10000;

                    break;
                case 1:
                    // Copies row 1 of the level, order and flag data into row 0, then resets the
                    // player's state and requests save, refresh and redraw.
                    player.hp[0] = player.hp[1];
                    player.mp[0] = player.mp[1];
                    player.stateFlags[1] = false;
                    setAction(player, 0, 0);
                    player.hit = true;
                    needsSave = true;
                    needsRefresh = true;
                    needsRedraw = true;
                    drawPart(player, 19, 79, 0, 0, player.facing, 28, 1, 1, -1, 1, 0);
                    player.statusTimers[0] = 2;
                
                    break;
                case 2:
                    player.money[0] += 10000;

                    
                    break;
                case 3:
                    player.money[0] += 100000;
                    
                    // Gives items 27 to 29 three times over (collectItem adds the item); the row
                    // variable only counts the passes.
                    for (int row = 0; row <= 2; row++) {
                        for (int id = 27; id <= 29; id++) {
                            collectItem(id);
                        }
                    }
                    
                    break;
                case 4:
                {
                        // Only entry 1 of actorData is changed; it gets column 3 cleared, and slot
                        // statuses 3, 5 and 7 set to 1 with values taken from comboEnchants for the
                        // current vars[128].
                        if (actorData.length > 0)
                        {
                            for (int idx = 0; idx < actorData.length; idx++)
                            {
                                if (idx == 1)
                                {
                                    actorData[idx][1][3] = 0;
                                    
                                    // Column 2 is set to 4 and mirrored into player.weaponRank,
                                    // the same pair handleButtons sets after a paid reset.
                                    slotTable[player.stance][2] = 4;
                                    player.weaponRank = slotTable[player.stance][2];
                                    
                                    weaponProficiency[player.stance] = 0;                                   
                                    slotTable[player.stance][3] = 1;
                                    slotTable[player.stance][4] = comboEnchants[vars[128]][0];
                                    slotTable[player.stance][5] = 1;
                                    slotTable[player.stance][6] = comboEnchants[vars[128]][1]; 
                                    slotTable[player.stance][7] = 1;
                                    slotTable[player.stance][8] = comboEnchants[vars[128]][2]; 
                                }                              
                                
                            }                            
                        }
                }
                break;
                case 5:
                {
                        if (actorData.length > 0)
                        {
                            for (int idx = 0; idx < actorData.length; idx++)
                            {
                                // Acts only when entry 0 belongs to the current room; the break
                                // leaves the loop after the first match so the effect applies once.
                                if (roomId == actorData[idx][0][0] && idx == 0)
                                {
                                    actorData[idx][1][3] = 1;                                    
                                    applyItemEffect(12, 1, 0);
                                    
                                    slotTable[vars[78]][2] = 4;
                                    weaponProficiency[vars[78]] = 0;      
                                    
                                    // Gives the role chosen by vars[78] a cooldown of 450
                                    // and clears its three slot statuses before the role change.
                                    cooldownTimers[vars[78]] = 450;
                                    slotTable[vars[78]][3] = 0;
                                    slotTable[vars[78]][5] = 0;
                                    slotTable[vars[78]][7] = 0;
                                    slotTable[vars[78]][9] = 2; 
                                    slotTable[vars[78]][10] = 5; 
                                    slotTable[vars[78]][11] = 8; 
                                    slotTable[vars[78]][12] = 5; 
                                    
                                    bonusItems[0] = null;
                                    changeRole(vars[78]);
                                    break;
                                }
                            }

                        }
                    }
                    break;
                case 6:
                    {
                        if (breakables != null && breakables.length > 0)
                        {
                            for (int idx = 0; idx < breakables.length; idx++)
                            {
                                if (breakables[idx] != null)
                                {
                                    // Checks row 0 of battleStats, not the current row, so actors
                                    // animate only after stage 0 has reached its target.
                                    if (battleStats[0][3] >= battleStats[0][2])
                                    {
                                        if (breakables[idx].animIds[0] == 2)
                                        {
                                            setAnimation(breakables[idx], 1, 0);

                                        }
                                    }
                                }
                            }
                        }
                    }


                    break;
            }
            // Saves in both branches, so the per-stage writes in saveProgress see the battleId set
            // by beginStage.
            saveProgress();
            purchaseStep = 2;

        }// этап пройден
        else
        {
            saveProgress();
            
            purchaseStep = 4;
        }// этап ещё не пройден
    }


    /**
     * Reads record 1 as 1 header byte plus 5000 big ints of 4 bytes each (20001 bytes), overwrites
     * only the slots owned by the current stage, and writes the whole record back. Slots a stage
     * does not touch keep their loaded values.
     */
    private void saveProgress()
    {
        int[] values = new int[5000];
        int byteLen = 1 + (values.length << 2);
        byte[] bytes = new byte[byteLen];
        byte[] chunk = new byte[4];
        RecordStoreManager store;
        // An empty store gets a zero-filled record whose header is -1, so the decode below always
        // has a full-sized buffer.
        if ((store = new RecordStoreManager(storeName)).getRecordCount() == 0) {
            bytes[0] = -1;// по умолчанию, если запись не существует
            store.addRecord(bytes, 0, bytes.length);
        }
        else if ((bytes = store.getRecord(1)).length != byteLen) { // размер записи не совпадает с текущим форматом
            bytes = new byte[byteLen]; 
            bytes[0] = -1;// Сброс записи к новому формату
            store.setRecord(1, bytes, 0, bytes.length);
        }

        // чтение сохранённых значений
        int pos = 1;
        // Value i occupies bytes 1 + 4i to 4 + 4i; for example value 798 is read from bytes 3193
        // to 3196.
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < chunk.length; j++) {
                chunk[j] = bytes[pos++];
            }
            values[i] = (int) Utils.bytesToLong(chunk);
        }
        switch (battleId) {
            case 0:
                // Slot 10 * 79 + 8 = 798 holds player.money[0] for stages 0, 2 and 3.
                values[(10 * 79 + 8)] = player.money[0];
                break;
            case 2:
                values[(10 * 79 + 8)] = player.money[0];
                break;
            case 3:
                {
                        flattenPadded(values, 556, actionIdsSize, actionIds);
                        // idx advances for every j but writes only for j 27 to 29, so those values
                        // land in slots 748, 749 and 750 and the rest are left as loaded.
                        int idx = 721;  
                        for (int j = 0; j < itemCounts.length; j++)
                        {
                            if (j == 27 || j == 28 || j == 29)
                            {
                                values[idx++] = itemCounts[j];
                            }
                            else
                            {
                                idx++;
                            }
                        }  
                        values[(10 * 79 + 8)] = player.money[0];
                        
                }
                break;
            case 4:
                {
                    flattenBytes(values, 40, slotTable);
                    // Status values go to slots 430 onward and role flags to 2094 onward, one slot
                    // per entry.
                    int roleIdx = 430;
                    for (int j = 0; j < weaponProficiency.length; j++)
                    {
                        values[roleIdx++] = weaponProficiency[j];
                    }                    
                    // статистика ролей                   
                    int roleStatIdx = 2094;
                    for (int k = 0; k < milestones.length; k++)
                    {
                        values[roleStatIdx++] = milestones[k][0];
                    }
                    
                    // Only the slot for the item matching itemSlots[vars[128]] is set to 1;
                    // the others are skipped, so earlier 1s stay set.
                    int itemIdx = 2134;
                    for (int m = 0; m < comboMilestones.length; m++)
                    {
                        if (m == itemSlots[vars[128]])
                        {
                            values[itemIdx++] = 1;
                        }
                        else
                        {
                            itemIdx++;
                        }
                    }                 
                    flattenColumn(values, 2310, actorData);
                }
            break;
            case 5:
                {
                    flattenBytes(values, 40, slotTable);
                    int roleIdx = 430;
                    for (int j = 0; j < weaponProficiency.length; j++)
                    {
                        values[roleIdx++] = weaponProficiency[j];
                    }
                    
                    // cooldown
                    int cdIdx = 460;
                    // Cooldowns follow the status values at slot 460, one per entry.
                    for (int k = 0; k < cooldownTimers.length; k++)
                    {
                        values[cdIdx++] = cooldownTimers[k];
                    }
                    
                    flattenPadded(values, 526, slotOrderSize, slotOrder);
                    // Slots 791 to 793 keep the player's stance and both direction values.
                    values[791] = player.stance;
                    values[792] = player.weaponRank;
                    values[793] = player.lastDirection;
                    
                    int extIdx = 1995;
                    // Slot 1995 + (id - 90) matches ids 90 to 188; ids 91 to 93 (slots 1996 to
                    // 1998) are zeroed and the rest are left as loaded.
                    for (int id = 90; id <= 188; id++)
                    {
                        if (id == 91 || id == 92 || id == 93)
                        {
                            values[extIdx++] = 0;
                        }
                        else
                        {
                            extIdx++;
                        }
                    }
                   
                    // Сохранение дополнительных переменных
                    int extraIdx = 2300;
                    for (int m = 0; m < extraValues.length; m++)
                    {
                        values[extraIdx++] = extraValues[m];
                    }                 
                    flattenColumn(values, 2310, actorData);
                }
                break;
            default:
                break;
        }

        //сохранения данных

        pos = 1;
        // Writes the values back in the same order, starting after the header byte; each part is
        // copied using its own length.
        for (int i = 0; i < values.length; i++)
        {
            byte[] part = Utils.toBytes(values[i], 4);
            for (int j = 0; j < part.length; j++)
            {
                bytes[pos++] = part[j];
            }
        }
        store.setRecord(1, bytes, 0, bytes.length);
        store.closeStore();

        //progress data
        int[] battleValues = new int[battleStats.length+1];
        // The second record is 4 bytes per battleStats row plus 4 for extraValue, matching the
        // size loadProgress checks.
        byte[] bytes2 = new byte[battleValues.length << 2];
        pos = 0;
        for (int i = 0; i < battleStats.length; i++)
        {
            battleValues[pos++] = battleStats[i][3];
        }
        battleValues[pos] = extraValue;
        //serialize data
        pos = 0;
        for (int i = 0; i < battleValues.length; i++)
        {
            byte[] part2 = Utils.toBytes(battleValues[i] , 4);
            for (int j = 0; j < part2.length; j++)
            {
                bytes2[pos++] = part2[j];
            }
        }
        
        // Record 1 is created on the first save and overwritten afterwards, so the store holds a
        // single record.
        if ((store = new RecordStoreManager(progressStoreName)).getRecordCount() == 0) {           
            store.addRecord(bytes2, 0, bytes2.length);
        }
        else{
            store.setRecord(1, bytes2, 0, bytes2.length);
        }
        store.closeStore();

    }


    /**
     * Restores column 3 of every battleStats row and extraValue from the second store, using the
     * same 4-bytes-per-int layout that saveProgress writes. With 7 rows, len is 8 and the record
     * must be 32 bytes.
     */
    private void loadProgress()
    {
        RecordStoreManager store;
        int len;
        byte[] bytes;
        bytes = new byte[(len = battleStats.length+1) << 2];
        byte[] chunk = new byte[4];//вспомогательный массив
        // A missing record is created with all counters 0 and defaultValue in the last int, so a
        // first run loads those values.
        if ((store = new RecordStoreManager(progressStoreName)).getRecordCount() == 0)
        {
            int[] values = new int[len];
            values[battleStats.length] = defaultValue;
            int outPos = 0;
            for (int i = 0; i < values.length; i++)
            {
                chunk = Utils.toBytes(values[i], 4);
                for (int j = 0; j < chunk.length; j++)
                {
                    bytes[outPos++] = chunk[j];
                }
            }
            store.addRecord(bytes, 0, bytes.length);
        }
        else if ((bytes = store.getRecord(1)).length != len << 2)
        { // размер записи не совпадает с текущим форматом
            bytes = new byte[len << 2];
            int[] values = new int[len];
            values[battleStats.length] = defaultValue;
            int outPos = 0;
            for (int i = 0; i < values.length; i++)
            {
                chunk = Utils.toBytes(values[i], 4);
                for (int j = 0; j < chunk.length; j++)
                {
                    bytes[outPos++] = chunk[j];
                }
            }
            store.setRecord(1, bytes, 0, bytes.length);            
        }

        // десериализация
        int[] values = new int[len];
        int inPos = 0;
        for (int i = 0; i < values.length; i++)
        {
            for (int j = 0; j < chunk.length; j++)
            {
                chunk[j] = bytes[inPos++];
            }           
            values[i] = (int)Utils.bytesToLong(chunk);
        }

        //Apply level progress
        int idx = 0;
        for (int i = 0; i < battleStats.length; i++)
        {
            // Counters are applied in row order, and the trailing int goes to extraValue.
            battleStats[i][3] = values[idx++];
        }
     
        extraValue = values[idx];
        
        store.closeStore();

    }

    /**
     * Returns null when data is empty; otherwise an array as long as data in which only entries
     * with matching id and column 3 equal to 0 are filled, and the rest stay null. Callers must
     * therefore check each element for null.
     */
    private SpriteData[] buildActors(int id, byte[][][] data)
    {
        SpriteData[] actors = null;
        if (data.length > 0)
        {
            actors = new SpriteData[data.length];

            for (int i = 0; i < data.length; i++)
            {
                if (data[i][0][0] == id)
                {
                    if (data[i][1][3] == 0)
                    {
                        actors[i] = new SpriteData();
                        actors[i].spriteId = data[i][1][2];
                        actors[i].roleId = 30;
                        setAnimation(actors[i], data[i][1][5], 0);
                        // Positions are in tile units scaled to pixels; tile (3, 5) with tileWidth and
                        // tileHeight of 16 would give (48, 80).
                        SpriteData.setPosition(actors[i], data[i][1][0] * tileWidth, data[i][1][1] * tileHeight);
                        actors[i].health = 0;
                    }
                }
            }

        }
        return actors;
    }
 
    /**
     * Dispatches one of three input groups to the current menuSteps[menuColumn]/menuResult pair. The first
     * group buys, pays for or resets slots, the second steps back, and the third opens step 2.
     * Each flag is cleared before dispatch so a press is handled once.
     */
    private void handleButtons()
    {
        
        // Any of the three flags counts as the same confirm input.
        if (getFlag(53) == 1 ||
            getFlag(-6) == 1 ||
            getFlag(-5) == 1)
        {
            setFlag(53, 0);
            setFlag(-6, 0);
            setFlag(-5, 0);

            switch (menuSteps[menuColumn])
            {

                case 0:                   
                    if (menuResult == 0)
                    {       
                        // Slot s keeps its status at index 3 + 2s and its value at 4 + 2s, so slot
                        // 1 uses 5 and 6. Status 0 is empty, above 0 is filled and -1 is the reset
                        // case; any other negative status leaves the step unchanged.
                        if (slotTable[player.stance][3 + (menuCursors[menuColumn][0][1] << 1)] == 0)
                        {
                            // menuSteps[menuColumn] is 0 here, so this reads the same row 0 as the
                            // check above.
                            curSlot = menuCursors[menuColumn][menuSteps[menuColumn]][1];
                            menuSteps[menuColumn] = 1;
                            menuResult = 0;
                            return;
                        }else{
                            if(slotTable[player.stance][3 + (menuCursors[menuColumn][menuSteps[menuColumn]][1] << 1)] > 0)
                            {
                                curSlot = menuCursors[menuColumn][menuSteps[menuColumn]][1];
                                menuSteps[menuColumn] = 3;
                                menuResult = 3;
                                return;
                            }else
                            if(slotTable[player.stance][3 + (menuCursors[menuColumn][menuSteps[menuColumn]][1] << 1)] == -1)
                            {
                                curSlot = menuCursors[menuColumn][menuSteps[menuColumn]][1];
                                menuSteps[menuColumn] = 3;
                                menuResult = 4;
                                return;
                            }                            
                        }                        
                    }  
                    break;
                case 1:                   
                    if (menuResult == 0)
                    {
                        // Offers the item only if its milestones flag is 1; the price from
                        // getElementBonus goes into money[1] and is paid in step 2. An empty
                        // list (no milestone reached yet) answers as a locked item does.
                        if (enchantOffers.length > 0 && milestones[enchantOffers[menuCursors[menuColumn][menuSteps[menuColumn]][0]]][0] == 1)
                        {
                            player.money[1] = getElementBonus(player.weaponRank, GameMenuCanvas.codeColor(player.lastDirection),enchantOffers[menuCursors[menuColumn][menuSteps[menuColumn]][0]]);
                            // Affordable goes to step 2 to pay; otherwise step 3 menuResult 1 handles
                            // the shortfall.
                            if (player.money[0] >= player.money[1])
                            {
                                menuSteps[menuColumn] = 2;
                                menuResult = 0;
                            }
                            else
                            {
                                menuSteps[menuColumn] = 3;
                                menuResult = 1;
                            }
                            return;
                        }
                        menuSteps[menuColumn] = 3;
                        menuResult = 5;
                        return;
                    }
                    else if (menuResult == 1)
                    {
                        playMusic(musicState[0][0], -1);
                        menuOpen = false;
                        pushInt(gameState, 7);
                        pushByte(menuState, 0);
                        choices[0] = 0;

                    }
                    break;
                case 2:                   
                    if (menuResult == 0)
                    {
                        // Takes the price found in step 1, then records the bought item's cost
                        // index as the slot value with status 1.
                        player.money[0] -= player.money[1];
                        
                        slotTable[player.stance][3+(menuCursors[menuColumn][0][1] << 1)] = 1;
                        slotTable[player.stance][3+(menuCursors[menuColumn][0][1] << 1) + 1] = enchantOffers[menuCursors[menuColumn][1][0]];
                        // Sums every filled slot into comboTotals afresh, using bucket value / 5
                        // (value 12 goes to bucket 2), and refreshes that slot's tier.
                        comboTotals = new int[2][8];
                        for (int slot = 0; slot < 3; slot++){
                            if (slotTable[player.stance][3+(slot << 1)] > 0)
                            {
                                comboTotals[0][slotTable[player.stance][3+(slot << 1) + 1] / 5] += milestones[slotTable[player.stance][3+(slot << 1) + 1]][1];
                                comboTotals[1][slotTable[player.stance][3+(slot << 1) + 1] / 5] += milestones[slotTable[player.stance][3+(slot << 1) + 1]][2];
                                comboIndices[slot] = enchantTier(slotTable[player.stance][3+(slot << 1) + 1]);                                
                            }
                        }
                       
                        // A match enables the combo and copies that item's bonus from comboMilestones.
                        if (matchTriple(comboIndices) != -1)
                        {
                            bossTriggered = true;
                            comboResult = matchTriple(comboIndices);
                            comboBonus[matchTriple(comboIndices)] = comboMilestones[matchTriple(comboIndices)][1];                            
                        }
                        
                        menuSteps[menuColumn] = 3;
                        menuResult = 0;
                        
                        return;
                    }

                    if (menuResult == 1)
                    {                        
                        // Empties only slots with status 1 (value -1) and clears all combo state,
                        // so the next purchase rebuilds it from scratch.
                        for (int slot = 0; slot < 3; slot++)
                        {
                            if (slotTable[player.stance][3+(slot << 1)] == 1)
                            {
                                slotTable[player.stance][3+(slot << 1)] = 0;
                                slotTable[player.stance][3+(slot << 1) + 1] = -1;
                            }
                        }
                        
                        comboResult = -1;
                        
                        for (int k = 0; k < comboBonus.length; k++)
                        {
                            comboBonus[k] = 0;
                        }
                        
                        for (int k = 0; k < comboIndices.length; k++)
                        {
                            comboIndices[k] = -1;
                        }
                        
                        
                        menuSteps[menuColumn] = 3;
                        menuResult = 2;    
                        return;
                    }
                    
                    break;
                case 3:                   
                    
                    if (menuResult == 0)
                    {
    
                        // Phase 0 continues into the checks below, but none match because phase
                        // stays 0.
                        if (vars[32] == 0)
                        {
                            menuOpen = false;
                            pushInt(gameState, 7);
                            pushByte(menuState, 0);
                            playMusic(musicState[0][0], -1);
                            choices[0] = 0;
                            
                        }
                        else if (vars[32] == 1)
                        {
                            menuSteps[menuColumn] = 0;
                            menuResult = 0;           
                            
                        }
                    }
                    if (menuResult == 2)
                    {
                        menuSteps[menuColumn] = 0;
                        menuResult = 0;                        
                        return;
                    }
                    if (menuResult == 3)
                    {
                        
                        // Phase 3 clears only the slot chosen in step 0 (curSlot), and only if its
                        // status is 1.
                        if (slotTable[player.stance][3+(curSlot << 1)] == 1)
                        {
                            slotTable[player.stance][3+(curSlot << 1)] = 0;
                            slotTable[player.stance][3+(curSlot << 1) + 1] = -1;
                        }                        
                        comboResult = -1;                        
                        for (int k = 0; k < comboBonus.length; k++)
                        {
                            comboBonus[k] = 0;
                        }
                       
                        for (int k = 0; k < comboIndices.length; k++)
                        {
                            comboIndices[k] = -1;
                        }
                        
                        menuSteps[menuColumn] = 3;
                        menuResult = 2;         
                        return;
                    }
                    if (menuResult == 1)
                    {    
                        menuSteps[menuColumn] = 0;
                        menuResult = 0;
                        // Saves only once stage 0's counter has reached its target.
                        if (battleStats[0][2] <= battleStats[0][3])
                        {
                            saveState2();
                        }                   
                    }
                   
                    
                    if (menuResult == 4)
                    {
                        // Runs only when vars[32] is 0 or 1; any other value leaves the step
                        // as it is.
                        if (vars[32] != 0)
                        {
                            if (vars[32] != 1)
                            {
                                break;
                            }

                        }
                        // The reset price comes from costTable at the position of the colour code
                        // within costKeys.
                        player.money[1] = costTable[indexOfInt(GameMenuCanvas.codeColor(player.lastDirection), costKeys)];
                        if (player.money[0] >= player.money[1])
                        {
                            player.money[0] -= player.money[1];

                            // Clears the slots after the first one with status 1; when slots 0 and
                            // 1 both lack status 1, all three statuses are cleared.
                            if (slotTable[player.stance][3] == 1)
                            {
                                slotTable[player.stance][5] = 0;
                                slotTable[player.stance][7] = 0;
                            }
                            else
                            {
                                if (slotTable[player.stance][5] == 1)
                                {
                                    slotTable[player.stance][7] = 0;
                                }
                                else
                                {
                                    slotTable[player.stance][3] = 0;
                                    slotTable[player.stance][5] = 0;
                                    slotTable[player.stance][7] = 0;
                                }
                            }
    
                            slotTable[player.stance][2] = 4;
                            player.weaponRank = slotTable[player.stance][2];
                            
                            menuSteps[menuColumn] = 1;
                            menuResult = 0;

                        }
                        else
                        {
                            menuSteps[menuColumn] = 3;
                            menuResult = 1;
                         
                        }
                      
                        return;
                    }
                    if (menuResult == 5)
                    {
                        menuSteps[menuColumn] = 1;
                        menuResult = 0;
                   
                    }
 
                    break;
            }

        }
        else
        {
            // Back input; returns one step or leaves the screen depending on step and menuResult.
            if (getFlag(-7) == 1 || getFlag(-11) == 1)
            {
                setFlag(-7, 0);
                setFlag(-11, 0);

                switch (menuSteps[menuColumn])
                {
                    case 0:
                        if (menuResult == 0)
                        {
                                menuOpen = false;
                                pushInt(gameState, 7);
                                pushByte(menuState, 0);
                                playMusic(musicState[0][0], -1);
                                choices[0] = 0;
                        }
                        else if (menuResult == 1)
                        {
                            menuSteps[menuColumn] = 1;
                            menuResult = 1;
                        }
                        break;
                    case 1:
                        if (menuResult == 0)
                        {

                            if (vars[32] == 0)
                            {
                                // With vars[32] at 0, weaponTier 0 to 2 leaves the screen;
                                // higher tiers go to step 1 menuResult 1.
                                if (weaponTier == 0 || weaponTier == 1|| weaponTier == 2)
                                {
                                        menuOpen = false;
                                        pushInt(gameState, 7);
                                        pushByte(menuState, 0);
                                        playMusic(musicState[0][0], -1);
                                        choices[0] = 0;
                                  
                                }
                                else
                                {
                                    menuSteps[menuColumn] = 1;
                                    menuResult = 1;
                                }
                                return;
                            }
                            if (vars[32] == 1)
                            {
                                menuSteps[menuColumn] = 0;
                                menuResult = 0;
                                return;
                            }
                        }
                        break;
                    case 2:

                        if (menuResult == 0)
                        {
                            menuSteps[menuColumn] = 1;
                            menuResult = 0;
                            return;
                        }
                        if (menuResult == 1)
                        {
                            menuSteps[menuColumn] = 0;
                            menuResult = 0;
                            return;
                        }

                        break;
                    case 3:                       
                       
                        if (menuResult == 1)
                        {
                            menuSteps[menuColumn] = 0;
                            menuResult = 0;
                            return;

                        }
                        else if (menuResult == 3)
                        {
                            menuSteps[menuColumn] = 0;
                            menuResult = 0;
                            return;
                        }
                        else if (menuResult == 4)
                        {
                            menuSteps[menuColumn] = 0;
                            menuResult = 0;
                        }
                        break;
                }
            }
            else
            {
                // This input only acts at step 0 menuResult 0, moving to step 2 menuResult 1.
                if (getFlag(48) == 1)
                {
                    setFlag(48, 0);
                    switch (menuSteps[menuColumn])
                    {
                        case 0:
                            if (menuResult == 0)
                            {
                                menuSteps[menuColumn] = 2;
                                menuResult = 1;
                            }
                            break;

                    }
                }
            }

        }

    }
    
    /**
     * Handles the code in key (one of the values kept in popupIds[0]) according to which input
     * flag is set. Pushing a new code moves the old one into popupIds[1].
     */
    private void handleKeyEvent(int key)
    {
     
        switch (key)
        {
            case 62:
                
                if(getFlag(-6) == 1)
                {
                    popupIds[1] = popupIds[0];
                    // bestScore becomes the larger of progress and bonus: progress 120 and bonus
                    // 90 set both to 120, while progress 80 leaves bonus at 90 and bestScore at
                    // 90.
                    if (menuState[0] == 36)
                    {
                        // getMboxClient is called first so that GameMenuCanvas.mboxClient is
                        // available before the upload.
                        renderer.getMboxClient();
                        if (progress > this.bonus)
                        {
                            bestScore = progress;
                            this.bonus = progress;
                        }else{
                            bestScore = this.bonus;
                        }
                        // Saves before uploading, so the stored best score is written even if the
                        // upload does not finish.
                        saveState();        
                        GameMenuCanvas.mboxClient.uploadUserData(bestScore, "0", 0, 0, "0", "0", "0");
                    }                 
                    resetFlags(); 
                }          
                
                if (getFlag(-7) == 1)
                {                    
                    // Music is stopped before the screen change, then restarted with a different
                    // second argument than the other exits use.
                    stopMusic();
                    resetFlags(); 
                    popupIds[0] = 0;
                    pushInt(gameState, 7);
                    pushByte(menuState, 2);
                    playMusic(musicState[0][0], 1);
                    return;
                }    
                
                break;
            case 63:

                if (getFlag(-6) == 1)
                {
                    resetFlags();
                    popupIds[2] = 2;
                    popupIds[1] = popupIds[0];
                    popupIds[0] = 62;
                }

                if (getFlag(-7) == 1)
                {
                    resetFlags();
                    popupIds[2] = 2;
                    popupIds[1] = popupIds[0];
                    popupIds[0] = 62;
                    return;
                }
                break;
            case 64:
                if (getFlag(-7) == 1)
                {
                    resetFlags();
                    popupIds[2] = 2;
                    popupIds[1] = popupIds[0];
                    popupIds[0] = 62;
                }
                break;
            default:
                break;
        }

    }
    
    /**
     * Only mode 3 is handled: it stores the name, sets code 63 and asks the client for user info;
     * other modes are ignored.
     */
    public final void setUserInfo(String name, int mode)
    {       
        if (mode == 3) {
           this.playerName = name;
           popupIds[0] = 63;
           GameMenuCanvas.mboxClient.getUserInfo();
           menuOpen = true;
        }
    }
  
    public final void onSelect(int option)
    {
        if (option == 0)
        {
            pushInt(gameState, 4);
            pushByte(menuState, 37);
            menuOpen = true;
            return;
        }
        if (option == 3)
        {              
            // Array assignment makes row 1 refer to the same inner array as row 0, so later writes
            // through either index affect both.
            menuCursors[1] = menuCursors[0];
            popupIds[0] = 64;        
            menuOpen = true;
            
            return;
        }
    }

    /**
     * Confirm opens the client box (any exception is printed and the screen stays), back switches
     * to state 38, and the third input requests player info.
     */
    private void handleMenu()
    {
        if (getFlag(-5) == 1 || getFlag(-6) == 1)
        {      
            resetFlags();
            renderer.getMboxClient();
            try {     
                GameMenuCanvas.mboxClient.startMBox(1,10);
                
            } catch (Exception e) { e.printStackTrace(); }
        }
        else 
        if (getFlag(-7) == 1)
        {            
            resetFlags();
            pushInt(gameState, 38);
            pushByte(menuState, 0);
        }
    else if (getFlag(48) == 1)
    {
        resetFlags();            
        GameMenuCanvas.mboxClient.requestPlayerInfo(4, 10, 0);
                  
    }
                    
}


    /*
     * Runs the input step of a screen offering three links: the left and right keys and keys '1' to
     * '3' (codes 49 to 51) set the static level from 0 to 2, and level picks the URL. The select keys
     * pass that URL to renderer.openUrl and then call requestStop. The right soft key clears the
     * selection, gameState, flags and both static image arrays.
     */
    // Chooses one of three links with left/right or keys 1-3, opens it on select,
    // and leaves the screen on the right soft key.
    private void handleInput() {
        // Left steps back with wraparound, so level 0 becomes 2 and right turns 2 into 0; every
        // change also sets renderer.progress back to 0.
        if (getFlag(-3) == 1) {
            renderer.progress = 0;
            if (level > 0) {
                level--;
            } else {
                level = 2;
            }
            resetFlags();
        } else if (getFlag(-4) == 1) {
            renderer.progress = 0;
            if (level < 2) {
                level++;
            } else {
                level = 0;
            }
            resetFlags();
        } else if (getFlag(49) == 1) {
            renderer.progress = 0;
            level = 0;
            resetFlags();
        } else if (getFlag(50) == 1) {
            renderer.progress = 0;
            level = 1;
            resetFlags();
        } else if (getFlag(51) == 1) {
            renderer.progress = 0;
            level = 2;
            resetFlags();
        }

        // The URL is mapped before the select check, so a number key and select read in the same
        // call open the newly chosen link.
        if (level == 0) {
            selectedUrl = GameMIDlet.Tj1Url;
        } else if (level == 1) {
            selectedUrl = GameMIDlet.Tj2Url;
        } else if (level == 2) {
            selectedUrl = GameMIDlet.Tj3Url;
        }

        if (getFlag(-6) == 1 || getFlag(-5) == 1) {
            renderer.openUrl(selectedUrl);
            renderer.requestStop();
        } else if (getFlag(-7) == 1) {
            // The image arrays are static, so clearing them empties them for every instance.
            renderer.progress = 0;
            level = 0;
            pushInt(gameState, 38);
            pushByte(menuState, 0);
            resetFlags();
            for (int idx = 0; idx < buttonImages.length; idx++) {
                buttonImages[idx] = null;
            }
            for (int idx = 0; idx < buttons.length; idx++) {
                buttons[idx] = null;
            }
        }
    }
}
