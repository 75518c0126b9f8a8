package unnamed;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.cp.InfoListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas. Every position below assumes a 240x320 screen, and many draws clip to
 * exactly that rectangle.
 */
public final class GameMenuCanvas extends FullCanvas implements InfoListener, Runnable
{

























    
    /**
     * Shows the weapon stats at level n beside the stats at hero.weaponRank. Both values come from
     * the same formula, so the two numbers can only differ by the level argument.
     */
    public final void drawWeaponUpgrade(final Image[] array, final Actor panel, final int n, final SpriteData hero) {
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[12], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(panel.boxes[4], 0, 0);
        drawShadowedText("\u6b66\u5668\u7b49\u7ea7\u63d0\u5347\uff01", 120, 90, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 0, 0);
        // Divide last: the product is computed with pow(..., level - 1) and then divided by
        // pow(100, level - 1), so integer truncation happens once, at the end. The bracketed
        // suffix is appended only when weaponRank >= 4.
        final StringBuffer b = new StringBuffer().append("\u7b49\u7ea7:").append(n).append("-->#2").append(hero.weaponRank).append((hero.weaponRank >= 4) ? "#1(\u6ee1\u7ea7)" : "").append("#n#0\u653b\u51fb:").append(this.game.slotAttack[hero.stance] * MathUtil.pow(this.game.typeGrowth[hero.lastDirection] * this.game.levelRates[1][hero.enchantLevel] / 100, n - 1) / MathUtil.pow(100, n - 1)).append("-->#2");
        // Same expression as the "before" value with hero.weaponRank in place of n. It is split
        // out so the divisor on the next line uses the same level.
        final int n2 = this.game.slotAttack[hero.stance] * MathUtil.pow(this.game.typeGrowth[hero.lastDirection] * this.game.levelRates[1][hero.enchantLevel] / 100, hero.weaponRank - 1);
        drawWrappedText(GameMenuCanvas.graphics, b.append(n2 / MathUtil.pow(100, hero.weaponRank - 1)).toString(), 0, 50, 114, 24, 340, this.fonts[0], 0);
        drawWrappedText(GameMenuCanvas.graphics, "\u606d\u559c\uff01\u60a8\u83b7\u5f97\u4e00\u6b21\u6b66\u5668\u9644\u9b54\u673a\u4f1a\uff01\u53ea\u6709\u6b66\u5668\u5347\u7ea7\u624d\u53ef\u9644\u9b54\u3002", 0, 40, 162, 24, 165, this.fonts[0], 0);
    }

    /**
     * Each call advances choices[0] by one, and the lines appear at thresholds 10, 20, 30 …
     * 70. The timer stops at 71, so once a line shows it stays.
     */
    public final void drawChallengeResult(final Image[] array) {
        // the timer reveals the result lines one after another
        if (this.game.choices[0] <= 70) {
            this.game.choices[0]++;
        }
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        GameMenuCanvas.graphics.setClip(0, 0, 240, 320);
        GameMenuCanvas.graphics.setFont(this.fonts[0]);
        GameMenuCanvas.graphics.setColor(0);
        // Only ids 13, 16, 20, 23 and 26 and 29 have result text. Any other id draws just the
        // background, the shared line at timer 20, and the confirm key.
        if (this.game.stage == 13) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u6076\u9b54\u901f\u5ea6", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                // Stored time is scaled by 80/1000 with integer division, e.g. 1250 prints as 100
                // and 1262 also prints as 100.
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.timeRecords[0] * 80 / 1000).append("\u79d2").toString(), 120, 108, 17);
            }
            if (this.game.choices[0] >= 40) {
                // For this id a lower value is better, so "best" is the smaller of the current run
                // [0] and the stored record [1].
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append(((this.game.timeRecords[0] >= this.game.timeRecords[1]) ? this.game.timeRecords[1] : this.game.timeRecords[0]) * 80 / 1000).append("\u79d2").toString(), 120, 132, 17);
            }
            // Strictly lower only: equalling the stored record draws no record banner.
            if (this.game.timeRecords[0] < this.game.timeRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u5230100\u79d2\u53ef\u83b7\uff1a", 120, 180, 17);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u51b7\u8840\u9644\u9b54", 120, 204, 17);
            }
        }
        else if (this.game.stage == 16) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u7edd\u5883\u72c2\u66b4", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.scoreRecords[0]).append("\u6740").toString(), 120, 108, 17);
            }
            if (this.game.choices[0] >= 40) {
                // Here higher is better, so the larger of [0] and [1] is shown. The banner below
                // needs a strictly greater value.
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append((this.game.scoreRecords[0] <= this.game.scoreRecords[1]) ? this.game.scoreRecords[1] : this.game.scoreRecords[0]).append("\u6740").toString(), 120, 132, 17);
            }
            if (this.game.scoreRecords[0] > this.game.scoreRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u52301000\u6740\uff1a", 120, 180, 17);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u72c2\u66b4\u9644\u9b54", 120, 204, 17);
            }
        }
        else if (this.game.stage == 20) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u9b3c\u9b45\u8fde\u73af", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.comboRecords[0]).append("\u8fde").toString(), 120, 108, 17);
            }
            if (this.game.choices[0] >= 40) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append((this.game.comboRecords[0] <= this.game.comboRecords[1]) ? this.game.comboRecords[1] : this.game.comboRecords[0]).append("\u8fde").toString(), 120, 132, 17);
            }
            if (this.game.comboRecords[0] > this.game.comboRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u52301000\u8fde\uff1a", 120, 180, 17);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u8fde\u73af\u9644\u9b54", 120, 204, 17);
            }
        }
        else if (this.game.stage == 23) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u6cf0\u5766\u795e\u529b", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.distanceRecords[0]).append("\u51fb").toString(), 120, 108, 17);
            }
            if (this.game.choices[0] >= 40) {
                // As with the time challenge, a lower value is better here, and the banner needs a
                // strictly smaller value.
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append((this.game.distanceRecords[0] >= this.game.distanceRecords[1]) ? this.game.distanceRecords[1] : this.game.distanceRecords[0]).append("\u51fb").toString(), 120, 132, 17);
            }
            if (this.game.distanceRecords[0] < this.game.distanceRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u523010\u51fb\u4ee5\u5185\uff1a", 120, 180, 17);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u6124\u6012\u9644\u9b54", 120, 204, 17);
            }
        }
        else if (this.game.stage == 26) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u5b8c\u7f8e\u65e0\u7455", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.pointRecords[0]).append("\u4f24").toString(), 120, 108, 17);
            }
            if (this.game.choices[0] >= 40) {
                // Lower is better for this id as well.
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append((this.game.pointRecords[0] >= this.game.pointRecords[1]) ? this.game.pointRecords[1] : this.game.pointRecords[0]).append("\u4f24").toString(), 120, 132, 17);
            }
            if (this.game.pointRecords[0] < this.game.pointRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u5230500\u4f24\uff1a", 120, 180, 17);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u593a\u9b42\u9644\u9b54", 120, 204, 17);
            }
        }
        else if (this.game.stage == 29) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u65e0\u9650\u56de\u5eca", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.killRecords[0]).append("\u5c42").toString(), 120, 108, 17);
            }
            if (this.game.choices[0] >= 40) {
                // Higher is better for this id.
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append((this.game.killRecords[0] <= this.game.killRecords[1]) ? this.game.killRecords[1] : this.game.killRecords[0]).append("\u5c42").toString(), 120, 132, 17);
            }
            if (this.game.killRecords[0] > this.game.killRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u5230100\u5c42\uff1a", 120, 180, 17);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u5e78\u8fd0\u9644\u9b54", 120, 204, 17);
            }
        }
        // Common to every id, drawn after the branch so it lands between the title (y 60) and the
        // first score (y 108).
        if (this.game.choices[0] >= 20) {
            GameMenuCanvas.graphics.drawString("\u6311\u6218\u6210\u529f", 120, 84, 17);
        }
        // Drawn after all the text, so this frame covers anything beneath it before the confirm
        // label goes on top.
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("\u786e\u5b9a", 3, 301, 20, GameMenuCanvas.graphics, this.fonts[0], 16777215, 7213836, 0);
    }
    
    public final void drawChallengeIntro(final Image[] array, final Actor panel) {
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[12], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(panel.boxes[4], 0, 0);
        // The level shown is player.levels[0]. It is inserted into the second of four
        // lines spaced 24 px from y 90.
        final String[] array2 = { "\u6311\u6218\u5173\u4e2d\uff0c\u4eba\u7269", new StringBuffer().append("\u7b49\u7ea7\u4f1a\u53d8\u6210").append(this.game.player.levels[0]).toString(), "\u7ea7\uff0c\u79bb\u5f00\u6311\u6218\u5173", "\u540e\u4f1a\u81ea\u52a8\u8fd8\u539f\u3002" };
        setupGraphics(0, this.fonts[0]);
        for (int i = 0; i < array2.length; ++i) {
            GameMenuCanvas.graphics.drawString(array2[i], 120, 90 + i * 24, 17);
        }
    }
    
    /**
     * n is an id starting at 14, so array2 is indexed by n - 14. Only rows with three entries can
     * be drawn, so n must map to one of those.
     */
    public final void drawEnemyInfo(final Image[] array, final Actor panel, final short n, final int n2) {
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[12], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(panel.boxes[4], 0, 0);
        final String[][] array2 = { new String[0],
                { "\u5934\u76ee\u623f\u95f4:\u51b0\u7532\u6218\u58eb", "\u63a8\u8350\u7b49\u7ea7:7", "\u57fa\u7840\u653b\u51fb:90" },
                { "\u5934\u76ee\u623f\u95f4:\u4e09\u5934\u72ac", "\u63a8\u8350\u7b49\u7ea7:10", "\u57fa\u7840\u653b\u51fb:180" }, new String[0],
                { "\u5934\u76ee\u623f\u95f4:\u9b45\u9b54", "\u63a8\u8350\u7b49\u7ea7:15", "\u57fa\u7840\u653b\u51fb:250" },
                new String[0], new String[0],
                { "\u5934\u76ee\u623f\u95f4:\u6b7b\u795e", "\u63a8\u8350\u7b49\u7ea7:35", "\u57fa\u7840\u653b\u51fb:340" },
                { "\u5934\u76ee\u623f\u95f4:\u6076\u9b54\u57ce\u4e3b", "\u63a8\u8350\u7b49\u7ea7:45", "\u57fa\u7840\u653b\u51fb:400" }, new String[0],
                { "\u5934\u76ee\u623f\u95f4:\u5730\u72f1\u5b88\u536b", "\u63a8\u8350\u7b49\u7ea7:63", "\u57fa\u7840\u653b\u51fb:450" },
                { "\u5934\u76ee\u623f\u95f4:\u6b32\u671b\u6076\u9b54", "\u63a8\u8350\u7b49\u7ea7:72", "\u57fa\u7840\u653b\u51fb:550" },
                { "\u5934\u76ee\u623f\u95f4:\u6050\u6016\u6b7b\u795e", "\u63a8\u8350\u7b49\u7ea7:100", "\u57fa\u7840\u653b\u51fb:500" },
                { "\u5934\u76ee\u623f\u95f4:\u827e\u7c73\u5229\u4e9a", "\u63a8\u8350\u7b49\u7ea7:150", "\u57fa\u7840\u653b\u51fb:250" } };
        drawShadowedText(array2[n - 14][0], 120, 90, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 0, 0);
        setupGraphics(0, this.fonts[0]);
        GameMenuCanvas.graphics.drawString(array2[n - 14][1], 120, 114, 17);
        // Only in this case are the drop label, the item name coloured by codeColor(n2) and the
        // row's third entry in red (0xFF0000) drawn. n2 indexes texts[1][0][1].
        if (n != 14) {
            GameMenuCanvas.graphics.drawString("\u5934\u76ee\u6389\u843d:", 40, 138, 20);
            drawShadowedText(this.game.texts[1][0][1][n2], 120, 162, 17, GameMenuCanvas.graphics, this.fonts[0], codeColor(n2), 0, 0);
            drawText(array2[n - 14][2], 120, 186, 17, 16711680, this.fonts[0]);
        }
    }
    
    public final void drawTimeRecord(final Image[] array, final int n, final short n2) {
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[76], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        // splitTime fills the three parts that are printed in order [0], [1], [2].
        splitTime(n, this.timeParts);
        // n2 selects the heading: 0 and 1 each have one, and any other value draws only the
        // background.
        if (n2 == 0) {
            drawText("\u51fb\u6740\u65f6\u95f4:", 120, 180, 17, 0, this.fonts[0]);
            drawText(new StringBuffer().append(this.timeParts[0]).append("\u65f6").append(this.timeParts[1]).append("\u5206").append(this.timeParts[2]).append("\u79d2").toString(), 120, 204, 17, 0, this.fonts[0]);
        }
        else if (n2 == 1) {
            drawText("\u8bb0\u5f55\u66f4\u65b0!", 120, 180, 17, 0, this.fonts[0]);
            drawText(new StringBuffer().append(this.timeParts[0]).append("\u65f6").append(this.timeParts[1]).append("\u5206").append(this.timeParts[2]).append("\u79d2").toString(), 120, 204, 17, 0, this.fonts[0]);
        }
    }

    public final void drawSkipButton() {
        // Anchor 40 is BOTTOM|RIGHT in MIDP Graphics, so (240, 320) pins the label to the screen's
        // bottom-right corner.
        drawText("\u8df3\u8fc7(onihotBT)", 240, 320, 40, 4144959, this.fonts[0]);
    }
    
    /**
     * Panel covers the bottom 76 rows (y 244 to 320). The outline uses 239x75 because a rectangle
     * outline spans one pixel more than its width and height, which keeps the right and bottom
     * edges on screen.
     */
    private void drawClearConfirm() {
        fillArea(0, 244, 240, 76, 0);
        drawFrame(0, 244, 239, 75, 16777215);
        final String[] array = { "\u65b0\u6e38\u620f\u4f1a\u6e05\u9664\u65e7\u5b58\u6863", "\u662f\u5426\u786e\u5b9a?" };
        for (int i = 0; i < array.length; ++i) {
            drawText(array[i], 120, 254 + i * 22, 17, 16777215, this.fonts[0]);
        }
        drawText("\u662f", 5, 320 - this.lineHeight, 20, 16777215, this.fonts[0]);
        // Right-edge placement depends on charWidth and lineHeight already holding the label
        // metrics. With a width of 20 the label starts at x 215.
        drawText("\u5426", 240 - this.charWidth - 5, 320 - this.lineHeight, 20, 16777215, this.fonts[0]);
    }
    
    public final void drawDialog(final Image[] array, final byte b) {
        fillArea(0, 0, 240, 320, 0);
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        // vars[123] picks the content: 1 shows failText, and 2 shows tipLines[b],
        // calls game.refresh() and adds a second, right-anchored key. Any other value shows only
        // the confirm key.
        if (this.game.vars[123] == 1) {
            for (int i = 0; i < this.failText.length; ++i) {
                drawText(this.failText[i], 120, 122 + i * 24, 17, 0, this.fonts[0]);
            }
        }
        else if (this.game.vars[123] == 2) {
            for (int i = 0; i < this.tipLines[b].length; ++i) {
                drawText(this.tipLines[b][i], 120, 122 + i * 24, 17, 0, this.fonts[0]);
            }
            this.game.refresh();
        }
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("\u786e\u5b9a", 3, 301, 20, GameMenuCanvas.graphics, this.fonts[0], 16777215, 7213836, 0);
        if (this.game.vars[123] == 2) {
            this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawShadowedText("\u53d6\u6d88", 237, 301, 24, GameMenuCanvas.graphics, this.fonts[0], 16777215, 7213836, 0);
        }
    }
    
    public final void drawReturnButton(final Image[] array) {
        // Image top follows scrollY. While it is negative, the fills below black out y 0 to 80 and
        // y 200 to 320, leaving only a 120 px band visible.
        GameMenuCanvas.graphics.drawImage(array[this.game.imageSlots[57][0]], 0, this.scrollY, 20);
        drawText("\u8fd4\u56de", 240, 320, 40, 16777215, this.fonts[0]);
        if (this.scrollY < 0) {
            fillArea(0, 0, 240, 80, 0);
            fillArea(0, 200, 240, 120, 0);
        }
    }

    /**
     * animTick drives the reveal in 12-tick steps: first slot frame at 12, slot icons at 24 and
     * 48, slot frames at 36 and 60, status at 72, overlay at 84.
     */
    public final void drawTeamSlots(final Image[] array, final byte[][] array2) {
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[76], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[31], 0, 288, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        // matchTriple returns -1 when nothing is pending. The 0..26 check below guards the
        // statusWords lookup, and the frame drawn is 45 + index.
        if (this.game.matchTriple(this.game.comboIndices) != -1 && this.animTick >= 72) {
            this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[45 + this.game.matchTriple(this.game.comboIndices)], 0, 288, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            this.game.comboResult = this.game.matchTriple(this.game.comboIndices);
            if (this.game.comboResult >= 0 && this.game.comboResult <= 26) {
                drawShadowedText("" + this.statusWords[this.game.comboResult], 60, 190, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 0, 0);
            }
        }
        // the three slots appear one after another as the tick grows
        for (int i = 0; i < 3; ++i) {
            if (i == 0) {
                if (this.animTick >= 12) {
                    // levelTier selects a block of three frames, and the slot adds 0, 1 or 2.
                    // Group 2 gives frames 28, 29 and 30.
                    this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[22 + MathUtil.levelTier(array2[this.game.player.stance][3 + (i << 1) + 1]) * 3], 0, 288, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                }
                // Slot 0's icon and name have no tick threshold, so they show from the first
                // frame.
                this.drawSpriteFrames(array, SpriteData.roleCache[30].frames[this.game.enchantIcons[array2[this.game.player.stance][3 + i * 2 + 1]]], 100, 320 - (170 + i * 24), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
                drawShadowedText(this.game.texts[1][0][6][array2[this.game.player.stance][3 + (i << 1) + 1]], 140, 178 + i * 24 - 7, 20, GameMenuCanvas.graphics, this.fonts[0], levelColor(array2[this.game.player.stance][3 + (i << 1) + 1]), 0, 0);
            }
            else if (i == 1) {
                if (this.animTick >= 36) {
                    this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[23 + MathUtil.levelTier(array2[this.game.player.stance][3 + (i << 1) + 1]) * 3], 0, 288, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                }
                if (this.animTick >= 24) {
                    this.drawSpriteFrames(array, SpriteData.roleCache[30].frames[this.game.enchantIcons[array2[this.game.player.stance][3 + i * 2 + 1]]], 100, 320 - (170 + i * 24), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
                    drawShadowedText(this.game.texts[1][0][6][array2[this.game.player.stance][3 + (i << 1) + 1]], 140, 178 + i * 24 - 7, 20, GameMenuCanvas.graphics, this.fonts[0], levelColor(array2[this.game.player.stance][3 + (i << 1) + 1]), 0, 0);
                }
            }
            else if (i == 2) {
                if (this.animTick >= 60) {
                    this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[24 + MathUtil.levelTier(array2[this.game.player.stance][3 + (i << 1) + 1]) * 3], 0, 288, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                }
                if (this.animTick >= 48) {
                    this.drawSpriteFrames(array, SpriteData.roleCache[30].frames[this.game.enchantIcons[array2[this.game.player.stance][3 + i * 2 + 1]]], 100, 320 - (170 + i * 24), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
                    drawShadowedText(this.game.texts[1][0][6][array2[this.game.player.stance][3 + (i << 1) + 1]], 140, 178 + i * 24 - 7, 20, GameMenuCanvas.graphics, this.fonts[0], levelColor(array2[this.game.player.stance][3 + (i << 1) + 1]), 0, 0);
                }
            }
        }
        // Drawn last so the HUD image overlays every slot once the reveal ends.
        if (this.animTick >= 84) {
            this.game.drawFrame(this.game.cursor.boxes[6], 0, 0);
        }
    }
}
