package unnamed;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.cp.InfoListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends FullCanvas implements InfoListener, Runnable {





















    public final void drawHelp(Image[] images, Actor actor, int page, int pageCount) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        switch(page) {
        case 0:
            graphics.setFont(this.fonts[0]);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            String[] lines = new String[]{"4,6 --- 左右跑动", "5 --- 武器攻击", "攻击中按后退可闪避", "2 --- 向上跳跃", "1,3 --- 左右斜跳", "在空中可以二次跳跃", "7 --- 使用技能", "9 --- 使用魔法", "8 --- 下蹲", "双击8键可以下跳", "0 --- 查看地图"};

            for(int i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], 40, 40 + i * (this.lineHeight - 1), 20);
            }
            break;
        case 1:
            graphics.setFont(this.fonts[0]);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            this.drawWrappedText(graphics, "经典的游戏系统配上全新的游戏要素，带给你不同的游戏体验！绚丽的魔法、强大的必杀技和多种多样的连续技相互配合让战斗更加紧张激烈；丰富的挑战关卡带给玩家更多追求！", 0, 30, 40, this.lineHeight, 185, this.fonts[0], 0);
            break;
        default:
            break;
        }
        graphics.setFont(this.fonts[0]);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // Shows the page as 1-based, for example "1/2" for page 0.
        graphics.drawString(new StringBuffer().append(page + 1).append("/").append(pageCount).toString(), 120, 320 - this.lineHeight, 17);
        // Cycles through 0..3, one step per call.
        this.counter = ++this.counter > 3 ? 0 : this.counter;
        this.game.drawFrame(actor.boxes[13], 0, -(320 - this.lineHeight + 2));
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
    }

    public final void drawAbout(Image[] images) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        String[] lines = new String[]{"斩妖伏魔录4", "发行商：青禾网络", "开发商：远山互动", "客服电话：010-12345678", "客服Email: service@studio.example"};
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(this.fonts[0]);
        graphics.setColor(0);

        for(int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 120, 40 + (this.lineHeight + 2) * i, 17);
        }

        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
    }

    public final void drawConfirmMenu(Image[] images) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawText("确定回主菜单？", 120, 150, 17, 0, this.fonts[0]);
        this.drawText("返回主菜单前，", 120, 150 + this.lineHeight, 17, 0, this.fonts[0]);
        this.drawText("请您及时存档，", 120, 150 + 2 * this.lineHeight, 17, 0, this.fonts[0]);
        this.drawText("以免数据丢失。", 120, 150 + 3 * this.lineHeight, 17, 0, this.fonts[0]);
        this.drawText("确定", 5, 320 - this.lineHeight, 20, 0, this.fonts[0]);
        this.drawText("返回", 240 - 2 * this.charWidth - 5, 320 - this.lineHeight, 20, 0, this.fonts[0]);
        drawFrame(40, 60, 160, 200, 0);
    }

    public final void drawConfirmQuit(Image[] images) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawText("是否退出游戏?", 120, 150, 17, 0, this.fonts[0]);
        this.drawText("是", 15, 320 - this.lineHeight, 20, 0, this.fonts[0]);
        this.drawText("否", 240 - this.charWidth - 15, 320 - this.lineHeight, 20, 0, this.fonts[0]);
        drawFrame(240, 80, -240, 140, 0);
    }

    public final void drawPause(Image[] images) {
        // The sprite backdrop is drawn only when the needed image is loaded. Otherwise plain text
        // is used so the pause screen still shows.
        if (images != null && this.game.imageSlots[29].length > 0 && images[this.game.imageSlots[29][0]] != null) {
            this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(this.fonts[0]);
            graphics.setColor(0);
            graphics.drawString("暂停", 120, 140, 17);
            this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
            this.drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(this.fonts[0]);
            graphics.setColor(0);
            graphics.drawString("暂停", 120, 140, 17);
            // "返回" is two characters wide, so subtracting two character widths right-aligns it
            // with a 2 px margin while using a TOP|LEFT anchor.
            graphics.drawString("返回", 240 - (this.charWidth << 1) - 2, 320 - this.lineHeight, 20);
        }
    }

    public final void showNotify() {
        this.game.resume();
    }

    public final void hideNotify() {
        // Pausing here stops play while the canvas is off screen, and showNotify resumes it.
        this.game.pause();
    }

    private static int levelColor(int level) {
        int color = 0;
        // Levels are grouped in bands of five: 0 to 14, 15 to 29 and 30 to 39 each get a colour,
        // and 40 or more gives 0. Integer division rounds toward zero, so -1 to -4 fall in the
        // first band.
        switch(level / 5) {
        case 0:
        case 1:
        case 2:
            color = 16711680;
            break;
        case 3:
        case 4:
        case 5:
            color = 41449;
            break;
        case 6:
        case 7:
            color = 16701213;
            break;
        default:
            break;
        }

        return color;
    }

    /**
     * Codes outside 0 to 9 give 0.
     */
    public static int codeColor(int code) {
        int color = 0;
        switch(code) {
        case 0:
            color = 16777215;
            break;
        case 1:
        case 2:
            color = 6674541;
            break;
        case 3:
        case 4:
        case 5:
            color = 4044011;
            break;
        case 6:
        case 7:
        case 8:
            color = 11689977;
            break;
        case 9:
            color = 16737792;
            break;
        default:
            break;
        }

        return color;
    }

    public final void drawShadowedText(String text, int x, int y, int anchor, Graphics g, Font font, int color, int shadowColor, int flags) {
        int oldColor = g.getColor();
        g.setFont(font);
        // The clip is reset to the full 240x320 screen. The font is left changed and only the
        // colour is restored.
        g.setClip(0, 0, 240, 320);
        g.setColor(shadowColor);

        // The shadow is drawn 1 px below and 1 px to the right before the main text.
        for(int i = 0; i < this.dirPairs.length; ++i) {
            g.drawString(text, x + this.dirPairs[i][0], y + this.dirPairs[i][1], anchor);
        }

        g.setColor(color);
        g.drawString(text, x, y, anchor);
        g.setColor(oldColor);
    }

    private void drawWrappedText(Graphics g, String text, int color, int x, int y, int lineSpacing, int maxWidth, Font font, int colorMode) {
        int lineWidth = 0;
        int colorMarkCount = 0;
        int breakMarkCount = 0;
        int line = 0;
        int[] palette = new int[]{color, 16711680, 5302767};
        int colorIndex = 0;
        String scan = text;
        StringBuffer buffer = new StringBuffer();
        // With any other colorMode the current Graphics colour is kept until the first colour
        // mark.
        if (colorMode == 0) {
            g.setColor(color);
        }

        g.setFont(font);
        g.setClip(0, 0, 240, 320);

        // "#n" marks a line break, "#<digit>" switches to the palette colour with that index
        int scanMark;
        // The first pass strips each "#" and the character after it from a copy only to count
        // marks and size the arrays. Every "#" must be followed by a character, or charAt fails.
        for(; (scanMark = scan.indexOf("#")) != -1; scan = new StringBuffer().append(scan.substring(0, scanMark)).append(scan.substring(scanMark + 2, scan.length())).toString()) {
            if (scan.charAt(scanMark + 1) == 'n') {
                ++breakMarkCount;
            } else {
                ++colorMarkCount;
            }
        }

        int[][] colorMarks = new int[2][colorMarkCount];
        int[] breakMarks = new int[breakMarkCount];
        int colorMarkIndex = 0;
        int breakMarkIndex = 0;

        int mark;
        // The second pass records each mark's position in the text with earlier marks already
        // removed. These positions therefore index the chars array built below.
        for(; (mark = text.indexOf("#")) != -1; text = new StringBuffer().append(text.substring(0, mark)).append(text.substring(mark + 2, text.length())).toString()) {
            if (text.charAt(mark + 1) == 'n') {
                breakMarks[breakMarkIndex] = mark;
                ++breakMarkIndex;
            } else {
                colorMarks[0][colorMarkIndex] = mark;
                // Only one digit is read. It indexes the three-entry palette, so only 0, 1 and 2
                // are valid, and 0 returns to the caller's colour.
                colorMarks[1][colorMarkIndex] = Integer.parseInt(text.substring(mark + 1, mark + 2));
                ++colorMarkIndex;
            }
        }

        char[] chars = text.toCharArray();

        for(int i = 0; i < chars.length; ++i) {
            char ch = chars[i];
            // A colour change flushes the pending run at its right edge (anchor 24 is TOP|RIGHT).
            // lineWidth is not reset, so the next run continues on the same line.
            if (Utils.indexOfInt(i, colorMarks[0]) >= 0) {
                if (buffer.length() > 0) {
                    g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, 24);
                    buffer.delete(0, buffer.length());
                }

                g.setColor(palette[colorMarks[1][colorIndex]]);
                ++colorIndex;
            }

            // A break mark at the start of a line is ignored, so "#n" never produces an empty
            // line.
            if (Utils.indexOfInt(i, breakMarks) >= 0 && lineWidth != 0) {
                if (buffer.length() > 0) {
                    g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, 24);
                    buffer.delete(0, buffer.length());
                }

                lineWidth = 0;
                ++line;
            }

            // The width check is strict, so a line never reaches maxWidth.
            if (lineWidth + font.charWidth(ch) < maxWidth) {
                buffer.append(ch);
                lineWidth += font.charWidth(ch);
                if (i >= chars.length - 1) {
                    g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, 24);
                }
            } else {
                // punctuation is kept at the end of the full line instead of starting the next one
                if (i != chars.length - 1 && Utils.indexOfChar(chars[i], this.punctuation) >= 0) {
                    buffer.append(chars[i]);
                    int endWidth = lineWidth + font.charWidth(ch);
                    g.drawString(buffer.toString(), x + endWidth, y + line * lineSpacing, 24);
                    ++line;
                    lineWidth = 0;
                    buffer.delete(0, buffer.length());
                } else {
                    g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, 24);
                    ++line;
                    buffer.delete(0, buffer.length());
                    buffer.append(chars[i]);
                    lineWidth = 0 + font.charWidth(ch);
                }
            }
        }
    }

    public final void drawTypewriterLine(boolean flag, int index, String[][] texts) {
        // vars[87] holds the animation phase and vars[88] its per-phase progress. Phase
        // 3 and above draw nothing here.
        if (this.game.vars[87] >= 0 && this.game.vars[87] <= 2) {
            setupGraphics(16777215, this.fonts[0]);
            int width = (texts[11][index].length() + 1) * this.charWidth;
            // Subtraction binds tighter than the shift, so this is (240 - width) / 2. For example,
            // 6 characters with charWidth 12 give width 84 and left 78.
            int left = 240 - width >> 1;
            // The underline is one character wider than the text, which leaves half a character of
            // margin on each side.
            int textX = left + this.charWidth / 2;
            int baseY = 128 + this.lineHeight + 3;
            switch(this.game.vars[87]) {
            case 0:
                // underline grows from the left
                if (this.game.vars[88] <= width) {
                    graphics.fillRect(left, baseY, this.game.vars[88], 1);
                    // The underline grows by 15 px per call. When it passes width, the phase
                    // switches to 1 and the progress resets.
                    this.game.vars[88] += 15;
                    if (this.game.vars[88] > width) {
                        this.game.vars[87] = 1;
                        this.game.vars[88] = 0;
                        return;
                    }
                }
                break;
            case 1:
                // text rises above the underline with a jitter
                if (baseY - this.game.vars[88] >= 128) {
                    graphics.fillRect(left, baseY, width, 1);
                    // The clip exposes only the rows between the underline and the current height,
                    // so the text appears to rise out of the line.
                    graphics.setClip(left, baseY - (this.game.vars[88] + 1), width, this.game.vars[88] + 1);
                    graphics.drawString(texts[11][index], textX, baseY - (this.game.vars[88] + 1), 20);
                    // Masking with Integer.MAX_VALUE clears the sign bit, so the modulo gives a
                    // 0..2 offset and the jitter is -1..+1 px.
                    graphics.drawString(texts[11][index], textX + (this.game.random.nextInt() & Integer.MAX_VALUE) % 3 - 1, baseY - (this.game.vars[88] + 1) + (this.game.random.nextInt() & Integer.MAX_VALUE) % 3 - 1, 20);
                    ++this.game.vars[88];
                    // The rise lasts lineHeight + 4 calls, for example 20 calls when lineHeight is
                    // 16, since baseY is 147 and the loop stops below 128.
                    if (baseY - this.game.vars[88] < 128) {
                        this.game.vars[87] = 2;
                        this.game.vars[88] = 0;
                        return;
                    }
                }
                break;
            case 2:
                // The text holds at y 128 for 30 calls with a 0..1 px jitter before the phase
                // moves to 3.
                if (this.game.vars[88] <= 30) {
                    graphics.fillRect(left, baseY, width, 1);
                    graphics.setClip(left, 128, width, baseY - 128);
                    graphics.drawString(texts[11][index], textX, 128, 20);
                    graphics.drawString(texts[11][index], textX + (this.game.random.nextInt() & Integer.MAX_VALUE) % 2, 128 + (this.game.random.nextInt() & Integer.MAX_VALUE) % 2, 20);
                    ++this.game.vars[88];
                    if (this.game.vars[88] >= 30) {
                        this.game.vars[87] = 3;
                        this.game.vars[88] = 0;
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    public final void drawUnderlinedLine(int index, String[][] texts) {
        setupGraphics(16777215, this.fonts[0]);
        int width = (texts[11][index].length() + 1) * this.charWidth;
        int left = 240 - width >> 1;
        int textX = left + this.charWidth / 2;
        int baseY = 128 + this.lineHeight + 3;
        graphics.fillRect(left, baseY, width, 1);
        this.drawShadowedText(texts[11][index], textX, 128, 20, graphics, this.fonts[0], 16777215, 0, 0);
    }

    public final void updateScrollWidths() {
        if (this.game.gameState[0] == 11 && this.game.vars2[this.game.cursor2] == 24 || this.game.gameState[0] == 28) {
            // Horizontal scrolling restarts at 120 whenever the selection is refreshed.
            this.scrollOffsets[0] = 120;
            if (this.game.vars2[this.game.cursor2] == 24 && this.game.listA.length > 0) {
                // Ids up to 39 are grouped in fives that share one name, so id 17 uses entry 3.
                // Larger ids index the table directly.
                if (this.game.listA[this.game.animTimers[this.game.cursor2][this.game.keyStates[this.game.cursor2]][0]] <= 39) {
                    this.scrollOffsets[1] = this.charWidth * this.game.texts[1][0][7][this.game.listA[this.game.animTimers[this.game.cursor2][this.game.keyStates[this.game.cursor2]][0]] / 5].length();
                } else {
                    this.scrollOffsets[1] = this.charWidth * this.game.texts[1][0][7][this.game.listA[this.game.animTimers[this.game.cursor2][this.game.keyStates[this.game.cursor2]][0]]].length();
                }
            }

            if (this.game.gameState[0] == 28 && this.game.listE.length > 0) {
                if (this.game.listE[this.game.animTimers[this.game.cursor2][this.game.keyStates[this.game.cursor2]][0]] <= 39) {
                    this.scrollOffsets[1] = this.charWidth * this.game.texts[1][0][7][this.game.listE[this.game.animTimers[this.game.cursor2][this.game.keyStates[this.game.cursor2]][0]] / 5].length();
                } else {
                    this.scrollOffsets[1] = this.charWidth * this.game.texts[1][0][7][this.game.listE[this.game.animTimers[this.game.cursor2][this.game.keyStates[this.game.cursor2]][0]]].length();
                }
            }
        }

        if (this.game.gameState[0] == 11 && this.game.vars2[this.game.cursor2] == 25) {
            int[][] listSizes = new int[][]{{6, 2}, {7, 4}, {7, 4}, {58, 3}, {29, 3}, {10, 3}, {3, 4}, {4, 4}, {4, 4}, {4, 4}};
            // Ids outside the ten-entry table are skipped. Scrolling is set up only when a pair's
            // first value exceeds its second. For example, {58, 3} gives a range of 58 * 24 =
            // 1392.
            if (this.game.listB[this.game.animTimers[this.game.cursor2][this.game.keyStates[this.game.cursor2]][0]] < listSizes.length && listSizes[this.game.listB[this.game.animTimers[this.game.cursor2][this.game.keyStates[this.game.cursor2]][0]]][0] > listSizes[this.game.listB[this.game.animTimers[this.game.cursor2][this.game.keyStates[this.game.cursor2]][0]]][1]) {
                this.listScroll[0] = 30;
                this.listScroll[1] = listSizes[this.game.listB[this.game.animTimers[this.game.cursor2][this.game.keyStates[this.game.cursor2]][0]]][0] * 24;
            }
        }

    }

    private void drawClippedText(int direction, int clipX, int clipY, int clipWidth, int clipHeight, int offset, String text, int color) {
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        int oldColor = graphics.getColor();
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(color);
        if (direction == 0) {
            // Direction 0 moves the text horizontally by scrollOffsets[0]. Direction 1 moves it
            // vertically by listScroll[0]. Any other value draws nothing.
            graphics.drawString(text, offset + clipWidth - this.scrollOffsets[0], clipY, 20);
        } else if (direction == 1) {
            graphics.drawString(text, clipX, offset + clipHeight - this.listScroll[0], 20);
        }

        // The caller's clip and colour are restored, so this can be nested inside other drawing.
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        graphics.setColor(oldColor);
    }

    public final void drawWeaponEnchant(Image[] images, byte[][] enchants, Actor actor, byte[] selection) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[9], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawShadowedText("武器附魔", 120, 13, 17, graphics, this.fonts[0], 16777215, 7213836, 0);
        this.drawShadowedText("附魔", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 250, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[31], 0, 350, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[45 + this.game.comboFrames[selection[0]]], 0, 350, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(actor.boxes[1], 0, -9);
        this.drawText(new StringBuffer().append("究级附魔组合：").append(this.game.enchantTexts[0][selection[0]]).toString(), 120, 70, 17, 0, this.fonts[0]);

        for(int i = 0; i < 3; ++i) {
            if (i == 0) {
                // Each tier takes three consecutive frames, one per slot, so the slot base (22, 23
                // or 24) plus tier * 3 selects the frame.
                this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[22 + MathUtil.levelTier(enchants[selection[0]][0]) * 3], 0, 350, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
            } else if (i == 1) {
                this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[23 + MathUtil.levelTier(enchants[selection[0]][1]) * 3], 0, 350, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
            } else {
                this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[24 + MathUtil.levelTier(enchants[selection[0]][2]) * 3], 0, 350, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
            }

            this.drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.enchantIcons[enchants[selection[0]][i]]], 100, 350 - (140 + i * 26), SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, 240, 320);
            this.drawShadowedText(this.game.texts[1][0][6][enchants[selection[0]][i]], 132, 142 + i * 26 - 30, 20, graphics, this.fonts[0], levelColor(enchants[selection[0]][i]), 0, 0);
        }

        setupGraphics(0, this.fonts[0]);
        this.drawClippedText(0, 24, 190, 192, 26, 24, this.game.enchantTexts[1][selection[0]], 0);
        // The text scrolls 2 px left per frame.
        this.scrollOffsets[0] += 2;
        // The marquee restarts once the text has fully left the 192 px clip. drawClippedText puts
        // it at 24 + 192 - offset, so it starts at the clip's right edge and leaves when offset
        // reaches textWidth + 192.
        if (this.scrollOffsets[0] >= this.game.enchantTexts[1][selection[0]].length() * this.charWidth + 240 - 48) {
            this.scrollOffsets[0] = 0;
        }

        this.drawWrappedText(graphics, "此功能会使您的武器等级立即升满，并获得以上附魔与激活附魔效果", 0, 20, 216, 26, 205, this.fonts[0], 0);
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
        this.drawShadowedText(new StringBuffer().append("").append(this.game.enchantTexts[0][selection[0]]).toString(), 58, 130, 17, graphics, this.fonts[0], 16777215, 0, 0);
    }
}
