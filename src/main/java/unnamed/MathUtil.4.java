/*
 * Builds and configures the game's moving objects, runs full-screen fades and handles selections
 * on the main menu. createEntity is the central factory. It picks a concrete sprite class by type
 * and lets setupEffect place effect sprites. It then fills combat stats through scaledStat from
 * the inherited statValues tables, using damageRange[0] as the level. Placement code shares the
 * rect and point scratch arrays, so each call overwrites what the previous one left there. A fade
 * is armed by startFade, advanced once per tick by stepFade and drawn by drawFade while steps
 * remain, and handleMenuInput dispatches the highlighted menu item from the per-tick input flags.
 */
package unnamed;

import com.tencent.mbox.cp.PlayerInfo;

import javax.microedition.lcdui.Image;

public final class MathUtil extends BaseCanvas {

    // [steps left, current level, target level, color, step size, extra]

    /**
     * Cursor position per menu level; menuLevel picks which entry is live, and that entry indexes
     * the second dimension of menuItems.
     */


    /**
     * 0 normally; 1 while the menu waits for a second, confirming press before discarding saved
     * progress in handleMenuInput.
     */

    /**
     * Indexed [menu level][cursor slot][...]; only element 0 is read here, as an index into
     * activeSwitches that yields the action handleMenuInput runs.
     */

    /**
     * Only index 2 is touched here: handleMenuInput zeroes it whenever a game is started or
     * continued.
     */


    /**
     * Cleared when progress is discarded or a saved game is continued.
     */



    /**
     * Scratch output for applyOffset; setupEffect reads it straight after each call.
     */

    /**
     * Scratch box of x, y, width and height reused by setupEffect and createEntity; it can be
     * replaced by the array buildFrame returns.
     */


    /**
     * Static, so the list fetched by menu action 68 is shared by every instance.
     */

    /**
     * Loaded on demand in handleMenuInput and kept across instances; slots that are already loaded
     * are never reloaded.
     */



    /**
     * Creates an active Actor of the given type at (x, y), using the type as its sprite id, and
     * starts animation animIndex at animSpeed through setAnimation once the position is set.
     * Collision boxes of 12 ints each are allocated only for a positive boxCount; with zero or
     * less, boxes keeps whatever Actor gives it.
     */
    private Actor createActor(int type, int x, int y, int animIndex, int animSpeed, int boxCount) {
        Actor actor = new Actor();
        if (boxCount > 0) {
            actor.boxes = new int[boxCount][12];
        }

        actor.levelIndex = type;
        actor.active = true;
        actor.x = x;
        actor.y = y;
        actor.frame = actor.levelIndex;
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
                sprite.visible = true;
                // Example for x = 500, y = 200: bounds become (440, 200, 120, 0), and the box
                // (480, 200, 40, 0) is handed to applyOffset, whose point becomes the sprite's
                // position.
                Actor2.setBox(sprite.viewBox, -95, 30, 190, 60);
                this.bounds2[0] = x - 60;
                this.bounds2[1] = y;
                this.bounds2[2] = 120;
                this.bounds2[3] = 0;
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3]);
                this.bounds2[0] = x - 20;
                this.bounds2[1] = y;
                this.bounds2[2] = 40;
                this.bounds2[3] = 0;
                this.applyOffset(this.bounds2, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 2:
                sprite.visible = true;
                Actor2.setBox(sprite.viewBox, -110, 70, 220, 140);
                // From here this.rect refers to the array buildFrame returned, so the writes below
                // and any later use of this.rect go into that array.
                this.bounds2 = this.buildFrame(frameIndex);
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1] - 40, this.bounds2[2], this.bounds2[3] - 80);
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3]);
                this.bounds2[0] = x - 40;
                this.bounds2[1] = y;
                this.bounds2[2] = 80;
                this.bounds2[3] = 0;
                this.applyOffset(this.bounds2, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 3:
                sprite.visible = true;
                Actor2.setBox(sprite.viewBox, -120, 30, 240, 60);
                // Variant 3 skips applyOffset: the bounds are an empty box at (x, y) and the sprite
                // sits exactly at the given point.
                Actor2.setBox(sprite.bounds, x, y, 0, 0);
                SpriteData.setPosition(sprite, x, y);
                return;
            case 4:
                sprite.visible = true;
                Actor2.setBox(sprite.viewBox, -80, 150, 160, 300);
                this.bounds2[0] = x - 160;
                // With a top of y + 160 and a height of 320, the box, read the way hitTest reads
                // boxes, spans y - 160 to y + 160 and x - 160 to x + 160, so it is centred on (x,
                // y).
                this.bounds2[1] = y + 160;
                this.bounds2[2] = 320;
                this.bounds2[3] = 320;
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3]);
                this.bounds2[0] = x - 40;
                this.bounds2[1] = y;
                this.bounds2[2] = 80;
                this.bounds2[3] = 0;
                this.applyOffset(this.bounds2, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 5:
                sprite.visible = true;
                Actor2.setBox(sprite.viewBox, -90, 30, 180, 60);
                this.bounds2[0] = x - 60;
                this.bounds2[1] = y;
                this.bounds2[2] = 120;
                this.bounds2[3] = 0;
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3]);
                this.bounds2[0] = x - 20;
                this.bounds2[1] = y;
                this.bounds2[2] = 40;
                this.bounds2[3] = 0;
                this.applyOffset(this.bounds2, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 6:
                sprite.visible = true;
                Actor2.setBox(sprite.viewBox, -120, 150, 240, 300);
                // Same centred square as variant 4 but 200 wide: for x = 500, y = 200 it is (400,
                // 300, 200, 200), covering x 400 to 600 and y 100 to 300.
                this.bounds2[0] = x - 100;
                this.bounds2[1] = y + 100;
                this.bounds2[2] = 200;
                this.bounds2[3] = 200;
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3]);
                this.bounds2[0] = x - 40;
                this.bounds2[1] = y;
                this.bounds2[2] = 80;
                this.bounds2[3] = 0;
                this.applyOffset(this.bounds2, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 7:
                sprite.visible = true;
                this.bounds2 = this.buildFrame(frameIndex);
                // Bounds are the current frame, lowered by 60 at the top and 120 shorter; the
                // sprite is placed at (x, y) without applyOffset.
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1] - 60, this.bounds2[2], this.bounds2[3] - 120);
                SpriteData.setPosition(sprite, x, y);
                return;
            case 8:
                sprite.visible = true;
                Actor2.setBox(sprite.viewBox, -70, 70, 140, 140);
                this.bounds2[0] = x - 60;
                this.bounds2[1] = y;
                this.bounds2[2] = 120;
                this.bounds2[3] = 0;
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3]);
                this.bounds2[0] = x - 20;
                this.bounds2[1] = y;
                this.bounds2[2] = 40;
                this.bounds2[3] = 0;
                this.applyOffset(this.bounds2, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 9:
                sprite.visible = true;
                Actor2.setBox(sprite.viewBox, -120, 30, 240, 60);
                this.bounds2[0] = x - 60;
                this.bounds2[1] = y;
                this.bounds2[2] = 120;
                this.bounds2[3] = 0;
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3]);
                this.bounds2[0] = x - 20;
                this.bounds2[1] = y;
                this.bounds2[2] = 40;
                this.bounds2[3] = 0;
                this.applyOffset(this.bounds2, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 10:
                sprite.visible = true;
                Actor2.setBox(sprite.viewBox, -120, 70, 240, 140);
                this.bounds2[0] = x - 100;
                this.bounds2[1] = y;
                this.bounds2[2] = 200;
                this.bounds2[3] = 0;
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3]);
                this.bounds2[0] = x - 40;
                this.bounds2[1] = y;
                this.bounds2[2] = 80;
                this.bounds2[3] = 0;
                this.applyOffset(this.bounds2, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 11:
                sprite.visible = true;
                Actor2.setBox(sprite.viewBox, -120, 100, 240, 200);
                this.bounds2[0] = x - 160;
                this.bounds2[1] = y + 160;
                this.bounds2[2] = 320;
                this.bounds2[3] = 320;
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3]);
                this.bounds2[0] = x - 40;
                this.bounds2[1] = y;
                this.bounds2[2] = 80;
                this.bounds2[3] = 0;
                this.applyOffset(this.bounds2, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 12:
                sprite.visible = true;
                Actor2.setBox(sprite.viewBox, -150, 30, 300, 60);
                this.bounds2[0] = x - 80;
                this.bounds2[1] = y;
                this.bounds2[2] = 160;
                this.bounds2[3] = 0;
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3]);
                this.bounds2[0] = x - 40;
                this.bounds2[1] = y;
                this.bounds2[2] = 80;
                this.bounds2[3] = 0;
                this.applyOffset(this.bounds2, this.anchorPos);
                SpriteData.setPosition(sprite, this.anchorPos[0], this.anchorPos[1]);
                return;
            case 13:
                sprite.visible = true;
                this.bounds2 = this.buildFrame(frameIndex);
                Actor2.setBox(sprite.bounds, this.bounds2[0], this.bounds2[1] - 60, this.bounds2[2], this.bounds2[3] - 120);
                SpriteData.setPosition(sprite, x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new Hero for type. Type 0 builds the Player and types 1 to 13 positioned effect
     * sprites. Types 14 to 16, 18 to 22 and 24 to 27 build frame-bound sprites with boss stats,
     * and type 38 a frame-bound sprite that returns before any shared setup. For types 1 to 27 the
     * shared block below then fills frames and stats, and every path except type 38 sets facing
     * and checks for a hit box.
     */
    private SpriteData createEntity(int type, byte facing, int x, int y, int extra1, int extra2, int extra3, int extra4, int extra5) {
        SpriteData entity = null;
        if (type == 38) {
            Actor2 sprite = new Actor2();

            sprite.levelIndex = 38;
            sprite.frame = sprite.levelIndex;
            sprite.visible = true;
            // Type 38 returns from this branch, so it keeps its type as sprite id and gets no
            // facing, stats or hit box.
            Actor2.setBox(sprite.viewBox, -2000, 2000, 4000, 4000);
            Actor2.initState(sprite, (byte) 0);
            Actor2 effect = sprite;
            this.bounds2 = this.buildFrame(frameIndex);
            // Bounds are the frame inset by 20 on each side, lowered by 100 and 140 shorter; a
            // frame (0, 320, 240, 320) gives (20, 220, 200, 180).
            Actor2.setBox(effect.bounds, this.bounds2[0] + 20, this.bounds2[1] - 100, this.bounds2[2] - 40, this.bounds2[3] - 140);
            SpriteData.setPosition(effect, x + 20, y);
            return effect;
        } else {
            switch (type) {
                case 0: {
                    PlayerState newPlayer = new PlayerState();
                    newPlayer.boxes = new int[30][12];
                    newPlayer.levelIndex = 0;
                    newPlayer.frame = newPlayer.levelIndex;
                    PlayerState.initState(newPlayer, (byte) 0);
                    newPlayer.facing = facing;
                    newPlayer.cooldown = 0;
                    newPlayer.moveSpeed = 0;
                    newPlayer.comboCount = 0;
                    newPlayer.counters[1] = 0;
                    newPlayer.keyStates[6] = false;
                    newPlayer.keyStates[5] = false;
                    newPlayer.keyStates[4] = false;
                    newPlayer.keyStates[5] = true;
                    newPlayer.keyStates[10] = false;
                    // All ten action frame buffers take their length from column 6 of template row
                    // 1, so a non-empty template needs at least two rows; each frame entry holds
                    // 16 shorts.
                    if (SpriteData.templates[newPlayer.frame].length > 0) {
                        newPlayer.actionFrames = new short[10][][];

                        for (int i = 0; i < newPlayer.actionFrames.length; ++i) {
                            newPlayer.actionFrames[i] = new short[SpriteData.templates[newPlayer.frame][1][6]][16];
                        }
                    }

                    newPlayer.stateBytes = new byte[10];
                    newPlayer.attributes[1] = 6;
                    newPlayer.controllable = true;
                    newPlayer.keyStates[11] = true;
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
                    sprite.visible = true;
                    Actor2.setBox(sprite.viewBox, -2000, 2000, 4000, 4000);
                    Actor2.initState(sprite, (byte) 0);
                    entity = sprite;
                    // Bosses are bounded by the current frame, inset as for type 38, and placed 20
                    // to the right of x.
                    this.bounds2 = this.buildFrame(frameIndex);
                    Actor2.setBox(sprite.bounds, this.bounds2[0] + 20, this.bounds2[1] - 100, this.bounds2[2] - 40, this.bounds2[3] - 140);
                    SpriteData.setPosition(entity, x + 20, y);
                    break;
                }
                default:
                    break;
            }

            // Shared setup for types 1 to 27. Type 0 skips it, so the player keeps a sprite id
            // equal to its type and later matches none of the hit box branches.
            if (type > 0 && type <= 27) {
                entity.levelIndex = type;
                entity.cooldown = 0;
                entity.moveSpeed = 0;
                entity.currentFrame = -1;
                // Unlike types 0 and 38, the sprite id here is looked up from spriteIdTable rather
                // than copied from the type.
                entity.frame = spriteIdTable[entity.levelIndex];
                if (SpriteData.templates[entity.frame].length > 0) {
                    // One frame buffer per template row, each sized by that row's column 6;
                    // stateBytes below likewise gets one byte per row.
                    entity.actionFrames = new short[SpriteData.templates[entity.frame].length][][];

                    for (int i = 0; i < entity.actionFrames.length; ++i) {
                        entity.actionFrames[i] = new short[SpriteData.templates[entity.frame][i][6]][16];
                    }
                }

                entity.stateBytes = new byte[SpriteData.templates[entity.frame].length];
                entity.direction = 0;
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
                    entity.attack[0] = scaledStat((int) statValues[2][3], (int) statValues[templateIndex[entity.levelIndex][0]][4], (int) statValues[templateIndex[entity.levelIndex][0]][5], entity.levels[0]);
                    entity.attack[1] = entity.attack[0];
                    entity.defense[1] = scaledStat((int) statValues[templateIndex[entity.levelIndex][0]][6], (int) statValues[templateIndex[entity.levelIndex][0]][7], (int) statValues[templateIndex[entity.levelIndex][0]][8], entity.levels[0]);
                    // Boss size starts from bossHealth, indexed from 0 for type 14, so bossHealth
                    // needs an entry for each type up to 27; some unit types replace it below.
                    entity.hp[1] = this.bossHealth[entity.levelIndex - 14];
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
                            entity.hp[1] = scaledStat((int) statValues[templateIndex[entity.levelIndex][0]][0], (int) statValues[templateIndex[entity.levelIndex][0]][1], (int) statValues[templateIndex[entity.levelIndex][0]][2], entity.levels[0]);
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
                    entity.hp[1] = scaledStat((int) statValues[templateIndex[entity.levelIndex][0]][0], (int) statValues[templateIndex[entity.levelIndex][0]][1], (int) statValues[templateIndex[entity.levelIndex][0]][2], entity.levels[0]);
                    entity.hp[0] = entity.hp[1];
                    entity.attack[0] = scaledStat((int) statValues[templateIndex[entity.levelIndex][0]][3], (int) statValues[templateIndex[entity.levelIndex][0]][4], (int) statValues[templateIndex[entity.levelIndex][0]][5], entity.levels[0]);
                    entity.attack[1] = entity.attack[0];
                    entity.defense[1] = scaledStat((int) statValues[templateIndex[entity.levelIndex][0]][6], (int) statValues[templateIndex[entity.levelIndex][0]][7], (int) statValues[templateIndex[entity.levelIndex][0]][8], entity.levels[0]);
                    entity.exp[1] = scaledStat((int) statValues[templateIndex[entity.levelIndex][0]][9], (int) statValues[templateIndex[entity.levelIndex][0]][10], (int) statValues[templateIndex[entity.levelIndex][0]][11], entity.levels[0]);
                    entity.boxes = new int[2][12];
                    // Sub-sprite slots: 5 for type 7, 8 for type 13, 2 for unit types 0 to 2,
                    // otherwise 1.
                    if (entity.levelIndex == 7) {
                        entity.subSprites = new SpriteData[5][];
                    } else if (entity.levelIndex == 13) {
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
            if (entity.levelIndex > 0 && entity.levelIndex <= 13) {
                Actor2.setBox(((Actor2) entity).hitBox, -200, 200, 400, 450);
            } else if (entity.frame == 16) {
                Actor2.setBox(((Actor2) entity).hitBox, scale(-200), scale(200), scale(400), scale(300));
            } else if (entity.levelIndex >= 14 && entity.levelIndex <= 27) {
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
     * Arms a fade of steps + 1 ticks from fade[1] to fade[2] in color fade[3]. Modes 0 and 2 go
     * from 0 to 255, and 1 and 3 from 255 to 0. Modes 2 and 3 use 16777215 instead of 0 as the
     * color, and mode 4 holds 255 with a step of 0. Nothing changes when steps is 0 or less, so a
     * running fade continues; an unknown mode keeps the previous levels and color but recomputes
     * the count and step.
     */
    private void startFade(int mode, int steps, int color) {
        if (steps > 0) {
            this.counters[0] = (short) (steps + 1);
            switch (mode) {
                case 0:
                    this.counters[1] = 0;
                    this.counters[2] = 255;
                    this.counters[3] = 0;
                    break;
                case 1:
                    this.counters[1] = 255;
                    this.counters[2] = 0;
                    this.counters[3] = 0;
                    break;
                case 2:
                    this.counters[1] = 0;
                    this.counters[2] = 255;
                    this.counters[3] = 16777215;
                    break;
                case 3:
                    this.counters[1] = 255;
                    this.counters[2] = 0;
                    this.counters[3] = 16777215;
                    break;
                case 4:
                    this.counters[1] = 255;
                    this.counters[2] = 255;
                    this.counters[3] = 0;
                    break;
                default:
                    break;
            }

            // Integer step: mode 0 with steps 15 gives fade[0] = 16 and a step of 255 / 16 = 15,
            // so the level climbs 0, 15, 30 and reaches 240, not 255, when the count runs out.
            this.counters[4] = (short) ((this.counters[2] - this.counters[1]) / this.counters[0]);
            this.counters[5] = (short) color;
        }

    }

    // Advances the fade by one step; true once it has finished.
    private boolean stepFade() {
        // Level and count move together; a count already at 0 leaves the level alone, so polling
        // after the end keeps returning true with no further change.
        if (this.counters[0] > 0) {
            this.counters[1] += this.counters[4];
            --this.counters[0];
        }

        if (this.counters[0] > 0) {
            return false;
        } else {
            return true;
        }
    }

    public final void drawFade() {
        // Draws only while steps remain, so nothing is drawn once stepFade brings the count to 0;
        // the overlay covers 240 by 320 from the origin.
        if (this.counters[0] > 0) {
            GameMenuCanvas.fadeScreen(this.counters[1], this.counters[3], 0, 0, 240, 320, null);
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
     * 4 with sub screen 6. With none of these flags the method only chooses activeSwitches.
     */
    private void handleMenuInput() {
        // switches[34] above 0 selects switchesOn, so the same menu slots map to different actions
        // depending on that value.
        if (vars[34] > 0) {
            activeSwitches = switchesOn;
        } else {
            activeSwitches = switchesOff;
        }

        if (this.getFlag(-6) != 1 && this.getFlag(-5) != 1 && this.getFlag(53) != 1) {
            if (this.getFlag(-7) == 1 || this.getFlag(-11) == 1) {
                // Clearing the flags first means this back press is consumed whether it cancels a
                // confirmation or changes screen.
                this.resetFlags();
                // A back press while awaiting confirmation only cancels it and restarts music 4
                // with argument -1; the screen stays.
                if (this.phase == 1) {
                    this.phase = 0;
                    this.playMusic(4, -1);
                    return;
                }

                String[] labels = new String[]{"tui_0", "tui_1", "tui_2", "left", "loading", "right"};

                int i;
                // labels has one name per recommendImages slot, 6 each; only empty slots load, so
                // repeated visits reuse the images.
                for (i = 0; i < MathUtil.buttonImages.length; ++i) {
                    if (MathUtil.buttonImages[i] == null) {
                        MathUtil.buttonImages[i] = Utils.loadImage(new StringBuffer().append("/QQTuiJian/").append(labels[i]).append(".png").toString());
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
                pushByte(this.flags, 6);
                return;
            }
        } else {
            // The cursor of the current level picks a menu item, its element 0 indexes
            // activeSwitches, and the result is the action id switched on below.
            switch (activeSwitches[this.animTimers[this.cursor2][this.keyStates[this.cursor2]][0]]) {
                case 0:
                    texts = Utils.readStringArray4("/data/data/allString.mid");
                    // First press: with a saved value in switches[34] the menu asks for
                    // confirmation; otherwise a new game starts at once, with randomIndex(6) stored
                    // in timers[10].
                    if (this.phase == 0) {
                        if (vars[34] > 0) {
                            this.phase = 1;
                        } else {
                            timers[10] = (short) randomIndex(6);
                            this.setupLevel(0);
                            this.counters2[2] = 0;
                        }
                    } else if (this.phase == 1 && this.getFlag(-6) == 1) {
                        // Overwrite the saved record so the old progress is discarded.
                        RecordStoreManager store = new RecordStoreManager(storeName);
                        // Only flag -6 reaches here; -5 or 53 while confirming only reset
                        // menuSelection. The replacement record has the same length as record 1
                        // and is all zero except a first byte of -1.
                        byte[] record = store.getRecord(1);
                        byte[] data = new byte[record.length];
                        data[0] = -1;
                        store.setRecord(1, data, 0, data.length);
                        store.closeStore();
                        // data[0] is -1, so switches[34] becomes -1 and the branch below calls
                        // setupLevel(0).
                        vars[34] = (short) data[0];
                        timers[10] = (short) randomIndex(6);
                        this.target = null;
                        this.counters2[2] = 0;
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
                    // Continue: both branches roll timers[10], reset stateFlags[2] and move to
                    // screen 32; only the saved case also drops pendingActor.
                    if (vars[34] > 0) {
                        timers[10] = (short) randomIndex(6);
                        this.target = null;
                        pushInt(this.gameState, 32);
                        this.counters2[2] = 0;
                    } else {
                        timers[10] = (short) randomIndex(6);
                        pushInt(this.gameState, 32);
                        this.counters2[2] = 0;
                    }

                    this.fromX = -1;
                    break;
                case 2:
                    this.stopMusic();
                    // Sets switches 66 and 67 and resets progress before opening sub screen 4.
                    vars[66] = 0;
                    vars[67] = 2;
                    this.resetProgress();

                    pushInt(this.gameState, 4);
                    pushByte(this.flags, 4);
                    break;
                case 3:
                    this.stopMusic();
                    pushInt(this.gameState, 4);
                    pushByte(this.flags, 5);
                    break;
                // Actions 3, 6 and 7 each open screen 4 with their own sub screen (5, 3 and 43);
                // only 7 leaves the music playing.
                case 6:
                    this.stopMusic();
                    pushInt(this.gameState, 4);
                    pushByte(this.flags, 3);
                    break;
                case 7:
                    pushInt(this.gameState, 4);
                    pushByte(this.flags, 43);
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
                    pushByte(this.flags, 37);
                    this.renderer.getMboxClient();
                    // playersInfo takes the client's current list before the new request is sent,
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
}
