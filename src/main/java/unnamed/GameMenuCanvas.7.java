package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.cp.InfoListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen menu and story canvas. Every drawing call assumes a fixed 240x320 screen, and most
 * go through the shared static graphics, which must be set before any draw method runs.
 */
public final class GameMenuCanvas
extends FullCanvas
implements InfoListener, Runnable {






























    public final void drawStory(Image[] images, String[][][] strings, int x, int y, int index) {
        // Clears to black so the grey-level story text below fades against a black background.
        GameMenuCanvas.fillArea(0, 0, 240, 320, 0);
        if (this.game.grid != null && this.game.grid.length > 0) {
            int row = 0;
            while (row < this.game.grid.length) {
                int col = 0;
                while (col < this.game.grid[row].length) {
                    // Only active actors that are not on the ground are drawn.
                    if (this.game.grid[row][col] != null && !this.game.grid[row][col].onGround && this.game.grid[row][col].active) {
                        this.drawUnit(this.game.grid[row][col], this.game.images, 0, 0);
                    }
                    ++col;
                }
                ++row;
            }
        }
        if (this.selectedIndex >= 0) {
            Graphics screen = GameMenuCanvas.graphics;
            String[][] lines = strings[this.selectedIndex];
            int textHeight = 20;
            int startX = 0;
            int wrapWidth = 220;
            int step = 10;
            int textMode = 1;
            int lineIndex = 1;
            Graphics g = screen;
            GameMenuCanvas c = this;
            // fade the line in, hold it for a few frames, fade it out, then move to the next line
            if (c.cursor == 0) {
                if (c.comboCount <= 255) {
                    // Rises 20 per frame: 0, 20, ..., 240, then 260 is clamped to 255. Full
                    // brightness is reached after 13 frames.
                    c.comboCount += step * 2;
                    if (c.comboCount >= 255) {
                        c.comboCount = 255;
                        c.cursor = 1;
                    }
                }
            } else if (c.cursor == 1) {
                c.comboCount = 255;
                c.holdCounters[0] = c.holdCounters[0] + 1;
                // Full brightness lasts exactly 5 frames before the fade-out starts.
                if (c.holdCounters[0] == 5) {
                    c.cursor = 2;
                    c.holdCounters[0] = 0;
                }
            } else if (c.cursor == 2 && c.comboCount >= 0) {
                // Falls half as fast as the fade-in, 10 per frame, so going from 255 down to 0
                // takes 26 frames.
                c.comboCount -= step;
                if (c.comboCount <= 0) {
                    c.comboCount = 0;
                    c.cursor = 0;
                    // bonusTimer indexes the current story entry. After the last entry has faded
                    // out, the next stage starts instead of advancing.
                    if (c.bonusTimer < lines.length - 1) {
                        c.bonusTimer = c.bonusTimer + 1;
                    } else {
                        c.game.runStage();
                    }
                }
            }
            // The same value goes into red, green and blue, so the text moves between black and
            // white through grey.
            g.setColor(c.comboCount, c.comboCount, c.comboCount);
            // Column 1 of each story entry holds the displayed text.
            c.drawWrappedText(g, lines[c.bonusTimer][lineIndex], startX, textHeight, wrapWidth, c.lineHeight, 200, c.fonts[0], textMode);
        }
        // The overlay needs role slot 40 to be loaded. Frame 0 is the base, and the frames drawn
        // per story index are layered on top of it, shifted horizontally by offsets[0] and
        // offsets[1].
        if ((this.selectedIndex == 1 || this.selectedIndex == 3 || this.selectedIndex == 6 || this.selectedIndex == 8 || this.selectedIndex == 8) && SpriteData.roleCache[40] != null) {
            this.drawSpriteFrames(images, SpriteData.roleCache[40].frames[0], 120, 120, SpriteData.roleCache[40].modules, (byte)1, 0, 0, 40, 0, 0, 240, 320);
            switch (this.selectedIndex) {
                case 3: {
                    this.drawSpriteFrames(images, SpriteData.roleCache[40].frames[1], 120, 120, SpriteData.roleCache[40].modules, (byte)1, 0, 0, 40, 0, 0, 240, 320);
                    break;
                }
                case 1: {
                    this.drawSpriteFrames(images, SpriteData.roleCache[40].frames[2], 120 + this.offsets[0], 120, SpriteData.roleCache[40].modules, (byte)1, 0, 0, 40, 0, 0, 240, 320);
                    this.drawSpriteFrames(images, SpriteData.roleCache[40].frames[3], 120 + this.offsets[1], 120, SpriteData.roleCache[40].modules, (byte)1, 0, 0, 40, 0, 0, 240, 320);
                    break;
                }
                case 8: {
                    this.drawSpriteFrames(images, SpriteData.roleCache[40].frames[2], 120 + this.offsets[0], 120, SpriteData.roleCache[40].modules, (byte)1, 0, 0, 40, 0, 0, 240, 320);
                    this.drawSpriteFrames(images, SpriteData.roleCache[40].frames[3], 120 + this.offsets[1], 120, SpriteData.roleCache[40].modules, (byte)1, 0, 0, 40, 0, 0, 240, 320);
                    break;
                }
                case 9: {
                    this.drawSpriteFrames(images, SpriteData.roleCache[40].frames[5], 120 + this.offsets[0], 120, SpriteData.roleCache[40].modules, (byte)1, 0, 0, 40, 0, 0, 240, 320);
                    this.drawSpriteFrames(images, SpriteData.roleCache[40].frames[4], 120 + this.offsets[1], 120, SpriteData.roleCache[40].modules, (byte)1, 0, 0, 40, 0, 0, 240, 320);
                    break;
                }
                case 6: {
                    this.drawSpriteFrames(images, SpriteData.roleCache[40].frames[6], 120 + this.offsets[0], 120, SpriteData.roleCache[40].modules, (byte)1, 0, 0, 40, 0, 0, 240, 320);
                    this.drawSpriteFrames(images, SpriteData.roleCache[40].frames[3], 120 + this.offsets[1], 120, SpriteData.roleCache[40].modules, (byte)1, 0, 0, 40, 0, 0, 240, 320);
                }
            }
        }
        this.drawText("\u8df3\u8fc7(onihotBT)", 240, 320, 40, 0x3F3F3F, this.fonts[0]);
    }

    /**
     * Draws nothing unless code > 0. meta[code][1] picks the panel layout (0, 8, 9, or 1 to 6, 15
     * and 16), and meta[code][2] picks the entry within it.
     */
    public final void drawItemPanel(Actor actor, Actor hero, short itemId, short action, int code, short[][] meta, String[][][][] texts, Image[] images) {
        int level;
        String skillTitle = "\u6fc0\u6d3b\u4e86\u9690\u85cf\u6548\u679c\uff1a#n";
        if (code > 0) {
            this.drawText(this.hintText, -20, -30, 24, 0xFF0000, this.fonts[0]);
            if (meta[code][1] == 0) {
                if (this.game.eventActive) {
                    // Skill labels start at code 18, so this branch needs code >= 18. The label
                    // follows the player, shifted by the view offset and two game variables.
                    this.drawShadowedText(this.game.skillLabels[code - 18], this.game.player.x - this.game.cameraPos[0] - this.game.vars[19], - this.game.player.y + 230 + this.game.cameraPos[1] + this.game.vars[20], 0x11, graphics, this.fonts[0], 0xFFD900, 0, 0);
                }
                this.game.drawFrame(actor.boxes[5], this.game.player.x, this.game.player.y + 80);
            } else if (meta[code][1] == 8) {
                String hiddenTitle = texts[0][0][meta[code][2]][this.game.vars[43]];
                if (itemId > 0) {
                    // Entries 53 to 79 carry a hidden effect. Effect index = meta[code][2] - 53,
                    // so entry 53 maps to 0 and entry 79 maps to 26. The scrolling text sits 40
                    // slots further along in the same table.
                    if (meta[code][2] < 53 || meta[code][2] > 79) {
                        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[76], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                        if (action == 0) {
                            this.game.drawFrame(hero.boxes[6], 0, 0);
                        }
                        this.setupGraphics(0, this.fonts[0]);
                        this.drawWrappedText(graphics, hiddenTitle, 0, 10, 172, 21, 225, this.fonts[0], 0);
                    } else {
                        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[76], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                        if (action == 0) {
                            this.game.drawFrame(hero.boxes[6], 0, 0);
                        }
                        this.setupGraphics(0, this.fonts[0]);
                        this.drawWrappedText(graphics, skillTitle + hiddenTitle + this.statusWords[meta[code][2] - 53] + this.game.texts[1][0][2][meta[code][2] - 53], 0, 10, 172, 21, 225, this.fonts[0], 0);
                        this.drawClippedText(0, 10, 214, 220, 21, 10, this.game.texts[1][0][7][meta[code][2] - 53 + 40], 0);
                        // Text width is estimated as character count times charWidth, which
                        // assumes every glyph is as wide as charWidth.
                        this.scrollOffsets[1] = this.game.texts[1][0][7][meta[code][2] - 53 + 40].length() * this.charWidth;
                        // Scrolls 2 px per frame and wraps once the whole text plus 220 px has
                        // passed. For example, 30 characters at 12 px is 360 px, which wraps at
                        // 580 after 290 frames.
                        this.scrollOffsets[0] = this.scrollOffsets[0] + 2;
                        if (this.scrollOffsets[0] >= this.scrollOffsets[1] + 240 - 20) {
                            this.scrollOffsets[0] = 0;
                        }
                    }
                }
            } else if (meta[code][1] == 9) {
                // Confirmation panels are drawn only while gameState[0] is 7.
                if (this.game.gameState[0] == 7) {
                    this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                    if (code == 201 || code == 202) {
                        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                        if (this.game.stage == 2) {
                            this.drawText("\u8fdb\u5165\u626d\u66f2\u7a7a\u95f4\u5417\uff1f", 120, 147, 17, 0, this.fonts[0]);
                        } else if (this.game.stage == 29 && this.game.roomId == 0) {
                            this.drawText("\u8fdb\u5165\u626d\u66f2\u7a7a\u95f4\u5417?", 120, 117, 17, 0, this.fonts[0]);
                            this.drawText("\u6b64\u64cd\u4f5c\u5c06\u4e2d\u65ad\u6311\u6218", 120, 142, 17, 0, this.fonts[0]);
                            this.drawText("\u4e0d\u4fdd\u5b58\u8bb0\u5f55!", 120, 167, 17, 0, this.fonts[0]);
                        } else if (this.game.stage == 29 && this.game.roomId == 2) {
                            this.drawText("\u662f\u5426\u7ee7\u7eed\u6311\u6218\uff1f", 120, 147, 17, 0, this.fonts[0]);
                        } else {
                            int line = 0;
                            while (line < texts[0][1][meta[code][2]].length) {
                                this.drawText(texts[0][1][meta[code][2]][line], 120, 126 + line * 26 + 5, 17, 0, this.fonts[0]);
                                ++line;
                            }
                        }
                    } else if (code == 235) {
                        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[12], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                        // -1 means no item text is selected, so the fixed prompt and the cost are
                        // shown. Otherwise, each row of that item's text is drawn 24 px apart.
                        if (this.game.vars[122] == -1) {
                            this.drawText("\u7ec3\u7ea7\u533a\u62e5\u67093\u500d\u7ecf\u9a8c\uff01", 120, 90, 17, 0, this.fonts[0]);
                            this.drawText("\u6bcf\u6b21\u8fdb\u5165\u53ef\u4ee5\u62e5\u6709", 120, 114, 17, 0, this.fonts[0]);
                            this.drawText("3\u5206\u949f\u7684\u7ec3\u7ea7\u65f6\u95f4", 120, 138, 17, 0, this.fonts[0]);
                            this.drawText("\u9700\u8981\u82b1\u8d39\uff1a" + this.game.player.offsets[1], 120, 162, 17, 0, this.fonts[0]);
                            this.drawText("\u662f\u5426\u9a6c\u4e0a\u8fdb\u5165\uff1f", 120, 186, 17, 0, this.fonts[0]);
                        } else {
                            int row = 0;
                            while (row < this.game.tipData[this.game.vars[122]].length) {
                                this.drawText(this.game.tipData[this.game.vars[122]][row], 120, 90 + row * 24, 17, 0, this.fonts[0]);
                                ++row;
                            }
                        }
                    } else if (code >= 189 && code <= 198) {
                        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[12], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                        level = code - 189;
                        this.drawText("\u83b7\u5f97\u65b0\u6b66\u5668:", 40, 90, 20, 0, this.fonts[0]);
                        this.drawShadowedText(texts[1][0][1][level], 120, 114, 17, graphics, this.fonts[0], GameMenuCanvas.codeColor(level), 0, 0);
                        // Quality is shown one-based. The crit percentage is the base value times
                        // the quality factor / 100, with integer division, so 15 with factor 120
                        // shows 18.
                        this.drawWrappedText(graphics, "\u54c1\u8d28+" + (this.game.slotTable[this.game.vars[12]][11] + 1) + "," + "\u66b4\u51fb" + this.game.critRates[level][1] * this.game.levelRates[0][this.game.slotTable[this.game.vars[12]][11]] / 100 + "%", 0, 40, 138, 24, 160, this.fonts[0], 0);
                        // Slot 9 is -1 when the weapon has no skill, and otherwise indexes
                        // skillNames, so it must be 0 to 2. Slot 12 is -1 when there is no plus
                        // bonus.
                        if (this.game.slotTable[this.game.vars[12]][9] == -1) {
                            if (this.game.slotTable[this.game.vars[12]][12] == -1) {
                                this.drawText(texts[1][0][13][level] + ",\u65e0\u6b66\u5668\u6280", 40, 162, 20, 0, this.fonts[0]);
                            } else {
                                this.drawText(texts[1][0][13][level] + "+" + this.game.slotTable[this.game.vars[12]][12] + ",\u65e0\u6b66\u5668\u6280", 40, 162, 20, 0, this.fonts[0]);
                            }
                        } else if (this.game.slotTable[this.game.vars[12]][12] == -1) {
                            this.drawText(texts[1][0][13][level] + "," + this.skillNames[this.game.slotTable[this.game.vars[12]][9]] + "+" + this.game.slotTable[this.game.vars[12]][10], 40, 162, 20, 0, this.fonts[0]);
                        } else {
                            this.drawText(texts[1][0][13][level] + "+" + this.game.slotTable[this.game.vars[12]][12] + "," + this.skillNames[this.game.slotTable[this.game.vars[12]][9]] + "+" + this.game.slotTable[this.game.vars[12]][10], 40, 162, 20, 0, this.fonts[0]);
                        }
                        // Quality values 8, 7 and 6 read fixed per-level tables. All other values
                        // compute the figure below.
                        if (this.game.slotTable[this.game.vars[12]][11] == 8) {
                            this.drawText("\u6ee1\u7ea7\u653b\u51fb\u529b:" + this.game.overflowAttack8[level], 40, 186, 20, 0, this.fonts[0]);
                        } else if (this.game.slotTable[this.game.vars[12]][11] == 7) {
                            this.drawText("\u6ee1\u7ea7\u653b\u51fb\u529b:" + this.game.overflowAttack7[level], 40, 186, 20, 0, this.fonts[0]);
                        } else if (this.game.slotTable[this.game.vars[12]][11] == 6) {
                            this.drawText("\u6ee1\u7ea7\u653b\u51fb\u529b:" + this.game.overflowAttack6[level], 40, 186, 20, 0, this.fonts[0]);
                        } else {
                            // Multiplication comes before the division by pow(100, 3), so
                            // integer truncation happens only once, at the end.
                            this.drawText("\u6ee1\u7ea7\u653b\u51fb\u529b:" + this.game.slotAttack[this.game.vars[12]] * MathUtil.pow(this.game.typeGrowth[level] * this.game.levelRates[1][this.game.slotTable[this.game.vars[12]][11]] / 100, 3) / MathUtil.pow(100, 3), 40, 186, 20, 0, this.fonts[0]);
                        }
                        this.drawText("\u662f\u5426\u9a6c\u4e0a\u88c5\u5907\uff1f", 120, 210, 17, 0, this.fonts[0]);
                    }
                    this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                    this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                    this.drawShadowedText("\u786e\u5b9a", 3, 301, 20, graphics, this.fonts[0], 0xFFFFFF, 0x6E130C, 0);
                    this.drawShadowedText("\u53d6\u6d88", 237, 301, 24, graphics, this.fonts[0], 0xFFFFFF, 0x6E130C, 0);
                }
            } else if (meta[code][1] > 0 && meta[code][1] <= 6 || meta[code][1] == 16 || meta[code][1] == 15) {
                // Maps the panel type to the first index of texts. Type 1 maps to 2, types 2 to 6
                // map to 5 to 9, type 15 maps to 3, and type 16 keeps 0.
                level = 0;
                switch (meta[code][1]) {
                    case 1: {
                        level = 2;
                        break;
                    }
                    case 2: {
                        level = 5;
                        break;
                    }
                    case 3: {
                        level = 6;
                        break;
                    }
                    case 4: {
                        level = 7;
                        break;
                    }
                    case 5: {
                        level = 8;
                        break;
                    }
                    case 6: {
                        level = 9;
                        break;
                    }
                    case 15: {
                        level = 3;
                    }
                }
                // itemId 0 draws only the box, with no frame or text.
                if (itemId == 0) {
                    this.game.drawFrame(hero.boxes[9], 0, 0);
                } else {
                    this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[76], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                    if (action == 0) {
                        this.game.drawFrame(hero.boxes[6], 0, 0);
                    }
                    this.setupGraphics(0, this.fonts[0]);
                    if (meta[code][1] == 16 && code == 14) {
                        this.drawWrappedText(graphics, this.game.tipData[this.game.timers[10]][0], 0, 10, 172, 21, 225, this.fonts[0], 0);
                    } else {
                        short spriteId;
                        // Column 0 must parse as a short or parseShort throws. A negative id means
                        // no portrait.
                        if ((spriteId = Short.parseShort(texts[level][meta[code][2]][this.game.vars[43]][0])) >= 0) {
                            this.drawSpriteFrames(images, SpriteData.roleCache[33].frames[spriteId], 0, 320, SpriteData.roleCache[33].modules, (byte)1, 0, 0, 33, 0, 0, 240, 320);
                        }
                        this.drawWrappedText(graphics, texts[level][meta[code][2]][this.game.vars[43]][1], 0, 10, 172, 21, 225, this.fonts[0], 0);
                    }
                }
            }
        }
    }

    public final void drawSoundPrompt(Image[] images) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.drawText("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", 120, 150, 17, 0, this.fonts[0]);
        this.drawText("\u662f", 5, 320 - this.lineHeight, 20, 0, this.fonts[0]);
        // The right label is one character wide, so this leaves a 5 px margin from the right edge.
        this.drawText("\u5426", 240 - this.charWidth - 5, 320 - this.lineHeight, 20, 0, this.fonts[0]);
        this.drawText("\u5173\u95ed\u58f0\u97f3\u8fd0\u884c\u4f1a\u66f4\u6d41\u7545", 120, 265, 17, 0, this.fonts[0]);
        GameMenuCanvas.drawFrame(40, 60, 160, 200, 0);
    }

    /**
     * Always covers the whole 240x320 screen, whatever region arguments are passed. The clip is
     * reset first so that an earlier narrower clip cannot cut the fill short.
     */
    public static void fadeScreen(int alpha, int color, int x, int y, int width, int height, Graphics out) {
        Graphics g = graphics;
        int[][] positions = new int[][]{{0, 240, 240, 0}, {0, 0, 320, 320}};
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, 240, 320);
        if (alpha < 255) {
            // The corners (0,0), (240,0), (240,320) and (0,320) are filled with an ARGB colour
            // whose top byte is alpha. color must fit in 24 bits, or the addition carries into the
            // alpha byte.
            dg.fillPolygon(positions[0], 0, positions[1], 0, 4, (alpha << 24) + color);
        } else {
            // Full opacity takes the plain fillRect path and skips the DirectGraphics blend.
            g.setColor(color);
            g.fillRect(0, 0, 240, 320);
        }
    }

    /**
     * Each tick counts as 80 ms, so 12.5 ticks make one second. For example, 45000 ticks gives
     * 3600 s, which is 1 h 0 min 0 s, and 1000 ticks gives 80 s, which is 0 h 1 min 20 s. The
     * product ticks * 80 stays within int range only while ticks is below about 26.8 million. out
     * needs at least three slots: hours, minutes, seconds.
     */
    private void splitTime(int ticks, int[] out) {
        int totalSeconds = ticks * 80 / 1000;
        out[0] = totalSeconds / 3600;
        out[1] = (totalSeconds - out[0] * 3600) / 60;
        out[2] = totalSeconds - out[0] * 3600 - out[1] * 60;
    }

    /**
     * Values below 10 get a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    private static String padTwo(int value) {
        return "" + (value < 10 ? "0" : "") + value;
    }

    public final void drawSettings(Image[] images, MediaPlayerHelper mediaPlayerHelper) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        graphics.setFont(this.fonts[0]);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        int labelWidth = this.fonts[0].stringWidth("\u80cc\u666f\u97f3\u4e50 : ");
        graphics.drawString("\u8bbe\u7f6e\u9009\u9879", 120, 40, 17);
        graphics.drawString("\u80cc\u666f\u97f3\u4e50 : ", 46, 150, 20);
        byte volume = MediaPlayerHelper.getVolume((byte)1);
        GameMenuCanvas.graphics.setColor(0);
        // Four outline bars, each 4 px wide at a 5 px pitch, with heights 4, 8, 12 and 16, all
        // sharing a bottom edge 3 px above the font's height below y=150.
        GameMenuCanvas.graphics.drawRect(46 + labelWidth, 150 + this.fonts[0].getHeight() - 3 - (1 << 2), 4, 1 << 2);
        GameMenuCanvas.graphics.drawRect(46 + labelWidth + 5, 150 + this.fonts[0].getHeight() - 3 - (2 << 2), 4, 2 << 2);
        GameMenuCanvas.graphics.drawRect(46 + labelWidth + 10, 150 + this.fonts[0].getHeight() - 3 - (3 << 2), 4, 3 << 2);
        GameMenuCanvas.graphics.drawRect(46 + labelWidth + 15, 150 + this.fonts[0].getHeight() - 3 - (4 << 2), 4, 4 << 2);
        GameMenuCanvas.graphics.setColor(0);
        int i = 0;
        while (i < volume) {
            // Shift binds looser than +, so the height is (i + 1) << 2, which matches the
            // outlines. A volume above 4 would draw past the last outline.
            GameMenuCanvas.graphics.fillRect(46 + labelWidth + i * 5, 150 + this.fonts[0].getHeight() - 3 - (i + 1 << 2), 4, i + 1 << 2);
            ++i;
        }
        graphics.setClip(0, 0, 240, 320);
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.drawShadowedText("\u8fd4\u56de", 237, 301, 24, graphics, this.fonts[0], 0xFFFFFF, 0x6E130C, 0);
    }

    public final void drawLevelUp(Image[] images, Actor actor, int selectedIndex) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(actor.boxes[15], 0, 0);
        String[] packages = new String[]{"\u4e00\u4e07\u91d1\u94b1", "\u4f18\u60e0\u5927\u793c\u5305", "\u9644\u9b54\u5957\u9910"};
        // The highlight moves up 26 px per index to match the 26 px row pitch of the labels below.
        // For example, index 2 gives 320 - 180 = 140.
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - (128 + selectedIndex * 26), SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        int i = 0;
        while (i < packages.length) {
            this.drawShadowedText(packages[i], 120, 130 + i * 26, 17, graphics, this.fonts[0], 0xFDFFCA, 0, 0);
            ++i;
        }
        this.drawShadowedText("\u77ed\u4fe1\u5546\u57ce", 120, 66, 17, graphics, this.fonts[0], 0xFDFFCA, 0, 0);
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.drawShadowedText("\u786e\u5b9a", 3, 301, 20, graphics, this.fonts[0], 0xFFFFFF, 0x6E130C, 0);
        this.drawShadowedText("\u8fd4\u56de", 237, 301, 24, graphics, this.fonts[0], 0xFFFFFF, 0x6E130C, 0);
    }
}
