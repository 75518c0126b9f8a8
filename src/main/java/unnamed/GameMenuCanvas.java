package unnamed;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends FullCanvas implements InfoListener, Runnable {

    public GameMIDlet midlet;               // MIDlet 入口引用
    public boolean active;                  // 主循环运行标志（true 时运行，showNotify/hideNotify 经 resume/pause 切换）
    private boolean destroyed;              // true when midlet 所属线程即将销毁
    private long frameStart;                // 上一帧开始时间
    private long lastTime;                  // 上一帧结束时间
    static Graphics graphics;               // 当前绘图 Graphics 引用
    private int[] counters;                 // 各类计时/效果计时器
    private int mode;
    private int charWidth;                   // 字符宽度缓存
    private int lineHeight;                  // 行高缓存
    private int counter;
    private Font[] fonts;                   // 字体数组
    private MathUtil game;                   // 逻辑/数据管理
    private int blinkCounter;               // 低血量闪烁计数
    private int[] timeParts;                // 时间拆分（时分秒）
    private int[] frames;                    // 状态帧索引表
    private String[] statusWords;
    private String[] skillNames;            // 技能名称
    private String[] listItems;
    private String[] mainMenuItems;         // 主菜单项
    private String[] mainMenuItemsAlt;      // 精简主菜单项
    private String[][] tipLines;            // 复活提示文本
    private String[] failText;              // 失败提示文本
    int scrollY;
    int animTick;
    int comboCount;
    int bonusTimer;
    int cursor;
    int[] holdCounters;
    int[] offsets;
    int selectedIndex;
    public static int fpsDelay = 150;
    int menuCursor;
    private String hintText;
    public int focusIndex;
    private int[][] dirPairs;
    private int[][] directions;
    private char[] punctuation;
    private int[] scrollOffsets;
    private int[] listScroll;
    private int[] textScroll;
    public static MBoxClient mboxClient = null;
    private int pageIndex;
    public int progress;
    private int baseY;
    private int baseY2;
    private int animFrame;
    private int scrollX;
    private static int frameCounter;

    public GameMenuCanvas(GameMIDlet light) {
        counters = new int[4];
        mode = 2;
        destroyed = false;
        counter = 0;
        fonts = Utils.fonts;
        blinkCounter = 0;
        timeParts = new int[]{0, 0, 0};
        // Indexed in drawHud by animData[roleType][1][1] - 14; each value is a frames index of
        // role 28.
        frames = new int[]{7, 33, 1, 33, 5, 33, 33, 6, 7, 33, 1, 5, 6, 7};
        statusWords = new String[]{
            "\u91ce\u86ee",
            "\u51a5\u601d",
            "\u8d2a\u5a6a",
            "\u65e0\u754f",
            "\u6bc1\u706d",
            "\u6551\u8d4e",
            "\u707e\u96be",
            "\u6267\u7740",
            "\u66b4\u6012",
            "\u5978\u8bc8",
            "\u8346\u68d8",
            "\u8fc5\u6377",
            "\u5236\u88c1",
            "\u5ba1\u5224",
            "\u72c2\u70ed",
            "\u795d\u798f",
            "\u8654\u8bda",
            "\u5e87\u62a4",
            "\u62ef\u6551",
            "\u7948\u7977",
            "\u51c0\u5316",
            "\u4fe1\u4efb",
            "\u4e13\u6ce8",
            "\u5fcf\u6094",
            "\u53cd\u6297",
            "\u8bc5\u5492",
            "\u5c0a\u4e25",
        };
        skillNames = new String[]{
            "\u9738\u738b\u65a9", // 0  霸王斩
            "\u97f3\u901f\u65a9", // 1  音速斩
            "\u77ac\u79fb\u65a9", // 2  瞬移斩
        };
        listItems = new String[0];
        mainMenuItems = new String[]{
            "\u65b0\u7684\u6e38\u620f",             // 0  新的游戏
            "\u7ee7\u7eed\u6e38\u620f",             // 1  继续游戏
            "\u8bbe\u7f6e",                           // 2  设置
            "\u5e2e\u52a9",                           // 3  帮助
            "\u5173\u4e8e",                           // 4  关于
            "",                                       // 5  空字符串
            "\u79ef\u5206\u699c\u5355",             // 6  积分榜单
            "QQ\u793e\u533a",                       // 7  QQ社区
            "\u9000\u51fa\u6e38\u620f",             // 8  退出游戏
        };
        mainMenuItemsAlt = new String[]{
            "\u65b0\u7684\u6e38\u620f",
            "\u8bbe\u7f6e",
            "\u5e2e\u52a9",
            "\u5173\u4e8e",
            "",
            "\u79ef\u5206\u699c\u5355",
            "QQ\u793e\u533a",
            "\u9000\u51fa\u6e38\u620f",
        };
        tipLines = new String[][]{
            {"\u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f", "\u8bd5\u73a9\u9636\u6bb5\u5b8c\u5168\u514d\u8d39"},
            {"\u662f\u5426\u4f7f\u7528", "\u590d\u6d3b\u836f\u5242\uff1f"},
            {"\u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f", "\u62e5\u6709\u8d85\u7ea7\u65e0\u654c\u529b\u91cf"},
        };
        failText = new String[]{
            "\u6311\u6218\u5931\u8d25\uff0c",          // 挑战失败，
            "\u8fd4\u56de\u626d\u66f2\u7a7a\u95f4",  // 返回扭曲空间
        };
        scrollY = -120;
        animTick = 0;
        comboCount = 0;
        bonusTimer = 0;
        cursor = 0;
        holdCounters = new int[2];
        offsets = new int[2];
        selectedIndex = -1;
        menuCursor = 0;
        hintText = "";
        focusIndex = 0;
        dirPairs = new int[][]{{0, 1}, {1, 0}};
        directions = new int[][]{{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
        punctuation = new char[]{'\uff0c', '\u3002', '\uff01', '\uff1f',
            '\u2026', '\u2014', ',', '.', '!', '?'};
        scrollOffsets = new int[]{0, 0};
        listScroll = new int[]{0, 0};
        textScroll = new int[2];
        pageIndex = 0;
        progress = 0;
        baseY = 90;
        baseY2 = 108;
        animFrame = 0;
        scrollX = 0;
        midlet = light;
        // game must exist before the thread starts, since the loop calls game.update at once.
        game = new MathUtil(this);
        (new Thread(this)).start();
        charWidth = Utils.measureWideChar(fonts[0]);
        lineHeight = fonts[0].getHeight();
    }

    /**
     * The loop runs frames only while active is true; it leaves only through destroyed, then
     * shuts the MIDlet down from this thread.
     */
    public final void run() {
        do {
            if (destroyed) {
                break;
            }
            if (active) {
                frameStart = System.currentTimeMillis();
                game.update();
                repaint();
                serviceRepaints();
                lastTime = System.currentTimeMillis();
                if (lastTime - frameStart < game.viewportDelay) {
                    try {
                        // Sleeps the rest of the frame budget, e.g. viewportDelay 150 and a 40 ms
                        // frame give 110 ms; an overrunning frame gets no sleep.
                        Thread.sleep(game.viewportDelay - (lastTime - frameStart));
                    } catch (Exception e) {
                    }
                }
            }
        } while (true);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Clearing active as well stops frame work at once; the loop exits on its next check of
     * destroyed.
     */
    public final void requestStop() {
        destroyed = true;
        active = false;
    }

    public final void paint(Graphics g) {
        // The static helpers draw through this reference, so they are only valid while a paint
        // call is running.
        graphics = g;
        if (g != null) {
            // The screen is treated as a fixed 240 by 320; each paint clears it to black before
            // game.drawScene.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            game.drawScene();
        }
    }

    private static void drawFrame(int x, int y, int w, int h, int color) {
        // drawRect covers w + 1 by h + 1 pixels, so the clip is widened by one; every helper
        // restores the full-screen clip for the next caller.
        graphics.setClip(x, y, w + 1, h + 1);
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
        graphics.setClip(0, 0, 240, 320);
    }

    public static void fillArea(int x, int y, int w, int h, int color) {
        graphics.setClip(x, y, w + 1, h + 1);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setClip(0, 0, 240, 320);
    }

    public final void drawUnit(Actor hero, Image[] img, int camX, int camY) {
        int role =  hero.levelIndex;
        // Short-circuit order matters: the cast to Actor2 runs only for roles 1 to 27, and
        // only visible ones are drawn; role 0 and roles of 28 or more are always drawn.
        if (role <= 0 || role >= 28 || ((Actor2)hero).visible) {
            int moveState =  hero.cooldown;
            byte facing =  hero.hitFlags[0];
            if (SpriteData.roleCache[role].dimensions[facing].length >= 0) {
                short part =  SpriteData.roleCache[role].dimensions[facing][moveState]
                        [1];
                drawSpriteFrames(img, SpriteData.roleCache[role].frames[part],
                        hero.x, hero.y, SpriteData.roleCache[role].modules, hero.facing, camX, camY, role, 0, 20, 240, 284);
            }
        }
    }

    public final void drawEntity(int[] hit, int baseX, int baseY, int unused, Image[] img, int camX, int camY) {
        if (hit[8] != 1) {
            return;
        }
        if (SpriteData.roleCache[hit[0]].dimensions[hit[1]].length <= 1) {
            return;
        }
        int role = hit[0];
        int moveState = hit[1];
        int moveFrame = hit[2];
        int part = SpriteData.roleCache[role].dimensions[moveState][moveFrame][1];
        int outX = 0;
        int outY = 0;
        int clipTop = 0;
        int clipHeight = 320;
        // hit[11] chooses placement: 1 uses the base point, 0 adds the hit offset, both clipped to
        // the play band; 2 adds the offset but keeps the full-screen clip.
        if (hit[11] == 1) {
            outX = baseX;
            outY = baseY;
            clipTop = 20;
            clipHeight = 284;
        } else if (hit[11] == 0) {
            outX = baseX + hit[5];
            outY = baseY + hit[6];
            clipTop = 20;
            clipHeight = 284;
        } else if (hit[11] == 2) {
            outX = baseX + hit[5];
            outY = baseY + hit[6];
        } else if (hit[11] == 3) {
            clipTop = 20;
            clipHeight = 284;
            // Mode 3 adds the camera back so the subtraction in drawSpriteFrames cancels and the
            // sprite stays fixed on screen. Mirrored sprites extend left of x, hence the extra
            // 240.
            if ((byte) hit[7] == 2) {
                outX = baseX + hit[5] + 240 + camX;
                outY = baseY + hit[6] + camY;
            } else {
                outX = baseX + hit[5] + camX;
                outY = baseY + hit[6] + camY;
            }
        }
        drawSpriteFrames(img, SpriteData.roleCache[role].frames[part], outX,
                outY, SpriteData.roleCache[role].modules, (byte) hit[7], camX, camY,
                role, 0, clipTop, 240, clipHeight);
    }

    public final void drawSpriteFrames(Image[] img, short[][] frames,
            int x, int y, short[][] bounds, byte mode,
            int offsetX, int offsetY, int imageSet, int reserved,
            int clipTop, int clipWidth, int clipHeight) {
        int moveMode = game.gameState[0];
        // In screen state 27 the band grows to 300 px, which also moves every part because
        // clipHeight feeds the y flip.
        if (moveMode == 27) {
            clipHeight = 300;
        }
        graphics.setClip(0, clipTop, 240, clipHeight);
        for (int i = 0; i < frames.length; i++) {
            int sprite;
            if (mode == 2) {
                sprite = Utils.rotateMap[frames[i][3]];
            } else {
                sprite = frames[i][3];
            }
            int dx, dy;
            // Transform codes 0, 2, 4 and 6 keep the region's width and height; odd codes swap
            // them, so both the cull test and the draw use the swapped size.
            if (sprite == 0 || sprite == 2 || sprite == 4 || sprite == 6) {
                dx = bounds[frames[i][0]][3];
                dy = bounds[frames[i][0]][4];
            } else {
                dx = bounds[frames[i][0]][4];
                dy = bounds[frames[i][0]][3];
            }
            int drawX;
            // When mirrored, each part is laid out leftward from x (x minus part offset minus
            // width), so the sprite reflects about its anchor.
            if (mode == 2) {
                drawX = x - (frames[i][1] + dx) - offsetX;
            } else {
                drawX = x + frames[i][1] - offsetX;
            }
            // Flips world y (growing upward) into screen y inside the clip band. Example: y 320,
            // part y 0, offsetY 0, clipTop 0, clipHeight 320 gives 320 - 320 + 0 = 0, so HUD calls
            // pass y 320 and each part's own y becomes its screen y.
            int drawY = clipHeight - (y - frames[i][2] - offsetY) + clipTop;
            // Parts wholly outside the clip band are skipped before any draw call.
            if (Utils.rectsIntersect(drawX, drawY, dx, dy, 0, clipTop, 240, clipHeight)) {
                Utils.drawTransformedRegion(graphics, img[game.imageSlots[imageSet][bounds[frames[i][0]][0]]], drawX, drawY, 20, sprite, bounds[frames[i][0]][1], bounds[frames[i][0]][2], bounds[frames[i][0]][3], bounds[frames[i][0]][4]);
            }
        }
    }

    public static void drawSpriteList(short[] list, Image[] img, int offsetX,
            int offsetY, short[][] bounds,
            Graphics g, int clipX, int clipY,
            int viewW, int viewH) {
        if (list.length == 0) {
            return;
        }
        Graphics g2 = GameMenuCanvas.graphics;
        g2.setClip(0, 20, 240, 284);
        for (int i = 0; i < list.length; i += 3) {
            if (list[i + 2] < 0) {
                continue;
            }
            // Each entry is a triple (column, row, packed). The packed value holds the bounds id
            // above bit 3 and the transform in the low 3 bits, e.g. 43 gives id 5, transform 3.
            // Negative packed values mark empty cells.
            int id = list[i + 2] >> 3;
            int mode = list[i + 2] & 7;
            int dx, dy;
            if (mode == 0 || mode == 2 || mode == 4 || mode == 6) {
                dx = bounds[id][3];
                dy = bounds[id][4];
            } else {
                dx = bounds[id][4];
                dy = bounds[id][3];
            }
            // Cells sit on a 20 px grid; the row is flipped like drawSpriteFrames, so row 0 with
            // offsetY 0 and height 20 lands at screen y 284.
            int drawX = list[i] * 20 - offsetX;
            int drawY = 284 - (list[i + 1] * 20 - offsetY + dy) + 20;
            if (Utils.rectsIntersect(drawX, drawY, dx, dy, 0, 20, 240, 284)) {
                // Unlike drawSpriteFrames, bounds column 0 is used directly as the image index,
                // not through game.imageSlots.
                Utils.drawTransformedRegion(g2, img[bounds[id][0]], drawX, drawY, 20, Utils.flipMap[mode], bounds[id][1], bounds[id][2], bounds[id][3], bounds[id][4]);
            }
        }
    }

    public static void drawBackground(Image[] img, int style) {
        graphics.setClip(0, 0, 240, 320);
        // With neither image present style falls to 0, so the two swaps below can never pick a
        // null image.
        if (img[2] == null && img[1] == null) {
            style = 0;
        }
        if (style == 1 && img[1] == null) {
            style = 2;
        }
        if (style == 2 && img[2] == null) {
            style = 1;
        }
        // Only style 1 gets a black backdrop; any style other than 1 or 2 draws the red text
        // instead of an image.
        graphics.setColor(style == 1 ? 0 : 0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        if (style == 2 || style == 1) {
            graphics.drawImage(img[style], 120, 160, 3);
        } else {
            graphics.setColor(0xFF0000);
            graphics.drawString("\u6ca1\u6709\u56fe\u7247", 120, 160, 17);
        }
    }

    public final void drawFlash(Image[] img) {
        // The flash shows only while the first effect timer is below 20.
        if (counters[0] < 20) {
            graphics.setColor(0xFF, 0x90, 0x00);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(img[1], 120, 40, 17);
        }
    }

    public final void drawProgressBar(Image[] img, int value, int max) {
        if (game.vars[115] != 0) {
            game.vars[115] = 0;
        }
        int spriteId = game.imageSlots[36][0];
        int barX = (240 - img[spriteId].getWidth()) / 2;
        graphics.setColor(14811163);
        // Bar length is value * 195 / max, e.g. 50 of 200 gives 48 px; max must not be 0.
        graphics.fillRect(barX + 4, 288, value * 195 / max, 4);
        graphics.drawImage(img[spriteId], barX, 280, 20);
    }

    public final void drawMessage(String[][] lines, int lineIndex) {
        if (lines != null) {
            setupGraphics(0xFFFFFF, fonts[0]);
            // Only the first string of the chosen row is drawn, wrapped to 210 px.
            drawWrappedText(graphics, lines[lineIndex][0], 0xFFFFFF, 16, 140, lineHeight + 2, 210, fonts[0], 0);
        }
    }

    /**
     * Keeps the caller's array itself, so drawFlash sees later changes to it.
     */
    public final void setEffectTimers(int[] counters) {
        this.counters = counters;
    }

    public final void drawHud(Image[] img, Actor player, PlayerState cfg, short roleType,
                              short[][][] animData) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(fonts[0]);
        fillArea(0, 0, 240, 20, 0);
        fillArea(0, 304, 240, 16, 0);
        int hpBarW = 119;
        int hpBarH = 7;
        int hpY = 2;
        int hpX = 57;
        int mpBarW = 112;
        int mpBarH = 7;
        int mpY = 12;
        int mpX = 54;
        drawBar(hpX, hpY, hpBarW, hpBarH, cfg.hp[0], cfg.hp[1],
                10747904, 15349274);
        drawBar(mpX, mpY, mpBarW, mpBarH, cfg.mp[0], cfg.mp[1],
                30121, 46591);
        // Low-health blink starts below two fifths of max, e.g. max 100 gives 40, so 39 blinks.
        // hp[1] must not be 0.
        if (cfg.hp[0] < (cfg.hp[1] << 1) / 5) {
            // Alternates 1, 0, 1, 0, so the white overlay shows on every other frame.
            blinkCounter = ++blinkCounter > 1 ? 0 : blinkCounter;
            if (blinkCounter % 2 == 0) {
                fillArea(hpX, hpY, hpBarW * cfg.hp[0] / cfg.hp[1], hpBarH, 0xFFFFFF);
            }
        }
        // The MP bar flashes only on even, positive values of vars[6].
        if (game.vars[6] > 0 && game.vars[6] % 2 == 0) {
            fillArea(mpX, mpY, mpBarW * cfg.mp[0] / cfg.mp[1], mpBarH, 0xFFFFFF);
        }
        short[][][] animFrames = SpriteData.roleCache[28].frames;
        short[][] animBounds = SpriteData.roleCache[28].modules;
        int roleId = 28;
        int iconSize = 23;
        drawSpriteFrames(img, animFrames[0], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        drawDigits(img, roleId, iconSize, cfg.hp[0], 200, 2, 6, 1);
        drawDigits(img, roleId, iconSize, cfg.hp[1], 209, 2, 6, 0);
        drawDigits(img, roleId, iconSize, cfg.mp[0], 190, 12, 6, 1);
        drawDigits(img, roleId, iconSize, cfg.mp[1], 199, 12, 6, 0);
        drawDigits(img, roleId, iconSize, cfg.offsets[0], 85, 40, 6, 1);
        // Shifts the icon left by 6 px per extra digit so it stays beside the right-aligned number
        // at x 85.
        drawSpriteFrames(img, animFrames[4],
                81 - (Utils.digitCount(cfg.offsets[0]) - 1) * 6,
                282, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        drawDigits(img, roleId, iconSize, cfg.gold[0], 82, 26, 6, 0);
        int weaponIndex = game.getSelectedSlot();
        // 图标帧在物品选择未匹配时沿用武器的帧
        int iconFrame = 0;
        switch (weaponIndex) {
            case -1:
            case 16:
                iconFrame = 18;
                break;
            case 17:
                iconFrame = 19;
                break;
            case 18:
                iconFrame = 20;
                break;
        }
        drawSpriteFrames(img, animFrames[iconFrame], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        // -1 (nothing selected) reads the same count as slot 16, matching the icon chosen above.
        int weaponAmmo = weaponIndex < 0 ? game.itemCounts[16] : game.itemCounts[weaponIndex];
        drawDigits(img, roleId, iconSize, weaponAmmo, 40, 57, 8, 0);
        int itemIndex = game.pickSecondaryBuff();
        switch (itemIndex) {
            case -1:
            case 19:
                iconFrame = 21;
                break;
            case 20:
                iconFrame = 22;
                break;
        }
        drawSpriteFrames(img, animFrames[iconFrame], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        int itemAmmo = itemIndex < 0 ? game.itemCounts[19] : game.itemCounts[itemIndex];
        drawDigits(img, roleId, iconSize, itemAmmo, 40, 78, 8, 0);

        String hudTextX = null;
        if (game.stage == 10) {
            splitTime(game.vars[51], timeParts);
            hudTextX = "\u5012\u8ba1\u65f6:" + timeParts[1] + "\u5206" + timeParts[2] + "\u79d2";
            drawText(hudTextX, 120, 80, 17, 0xFFFFFF, fonts[0]);
        } else if (game.stage == 13) {
            splitTime(game.timeRecords[0], timeParts);
            hudTextX = "\u6311\u6218\u65f6\u95f4:" + timeParts[1] + "\u5206" + timeParts[2] + "\u79d2";
            drawText(hudTextX, 120, 80, 17, 0xFFFFFF, fonts[0]);
        } else if (game.stage == 16) {
            hudTextX = "\u6740\u654c\u6570\u91cf\uff1a" + game.scoreRecords[0];
            drawText(hudTextX, 120, 80, 17, 0xFFFFFF, fonts[0]);
        } else if (game.stage == 20) {
            splitTime(game.vars[117], timeParts);
            hudTextX = "\u9650\u5b9a\u65f6\u95f4\uff1a" + timeParts[1] + "\u5206" + timeParts[2] + "\u79d2";
            drawText(hudTextX, 120, 80, 17, 0xFFFFFF, fonts[0]);
        } else if (game.stage == 23) {
        } else if (game.stage == 26) {
        } else if (game.stage == 29) {
            hudTextX = "\u8fde\u7eed\u6218\u6597\u573a\u6b21\uff1a" + game.killRecords[0];
            drawText(hudTextX, 7, 93, 20, 0xFFFFFF, fonts[0]);
        }
        if (game.stage != 26 && game.stage != 29 && game.vars[22] >= 0
                && (game.enemies[0].levelIndex == 24 || game.enemies[0].levelIndex == 25
                || game.enemies[0].levelIndex == 26 || game.enemies[0].levelIndex == 27)) {
            splitTime(game.pageIndex, timeParts);
            hudTextX = "\u8ba1\u65f6:" + timeParts[1] + "\u5206"
                    + timeParts[2] + "\u79d2";
            drawText(hudTextX, 120, 80, 17, 0xFFFFFF, fonts[0]);
        }
        if (game.slotTable[game.player.stance][9] != -1
                || game.roleTable[game.player.lastDirection][0] != -1) {
            if (game.slotTable[game.player.stance][9] == -1) {
                drawSpriteFrames(img, animFrames[35], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
            } else {
                drawSpriteFrames(img, animFrames[36 + game.slotTable[game.player.stance][9]], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
                game.drawFrame(player.boxes[16], game.cameraPos[0] + game.vars[19], game.cameraPos[1] + game.vars[20] + 320 - 20);
                // Shade height is 19 * elapsed / total; a zero total is replaced by 1. Example: 5
                // of 10 gives 9 px.
                fillArea(94, 284, 24,
                        19 * game.vars[108] / (game.vars[118] == 0 ? (short) 1
                                : game.vars[118]),
                        0);

            }
            if (game.roleTable[game.player.lastDirection][0] == -1) {
                drawSpriteFrames(img, animFrames[39], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
            } else {
                drawSpriteFrames(img, animFrames[40 + game.roleTable[game.player.lastDirection][0]], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
                game.drawFrame(player.boxes[17], game.cameraPos[0] + game.vars[19], game.cameraPos[1] + game.vars[20] + 320 - 20);
                fillArea(121, 284, 24,
                        19 * game.vars[109] / (game.vars[119] == 0 ? (short) 1
                                : game.vars[119]),
                        0);
            }

            drawSpriteFrames(img, animFrames[34], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        }
        int heroIndex;
        // Without a boss the bottom row shows the two progress bars and returns before the boss
        // bar; from level 4 the second bar is drawn full as 1 of 1.
        if (roleType < 0 || game.enemies == null
                || game.enemies.length <= 0) {
            drawBar(60, 308, 59, 7, cfg.exp[0], cfg.exp[1],
                    24084,
                    5148928);
            if (cfg.weaponRank >= 4) {
                drawBar(121, 308, 59, 7, 1, 1, 13199360, 15443456);
            } else {
                drawBar(121, 308, 59, 7, game.slotCounts[cfg.stance],
                        game.calcCapacity(cfg.lastDirection, cfg.weaponRank),
                        13199360,
                        15443456);
            }
            drawSpriteFrames(img, animFrames[2], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
            return;
        }
        heroIndex = animData[roleType][1][1] - 14;
        // Stages 8 and 9 track the last enemy in the array; all other stages track enemies[0].
        if (game.stage == 8 || game.stage == 9) {
            drawBar(4, 305, 179, 7, game.enemies[game.enemies.length - 1].hp[0],
                    game.enemies[game.enemies.length - 1].hp[1], 10747904, 15349274);
        } else {
            drawBar(4, 305, 179, 7, game.enemies[0].hp[0],
                    game.enemies[0].hp[1], 10747904, 15349274);
        }
        // heroIndex must stay inside the frames table; -1 entries draw no icon.
        if (frames[heroIndex] != -1) {
            drawSpriteFrames(img, animFrames[frames[heroIndex]], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        }
    }

    /**
     * align 0 puts the first digit at startX, 1 puts the last digit there, 2 centres. Example: 3
     * digits, spacing 6, align 1, startX 200 starts at 188.
     */
    private void drawDigits(Image[] img, int role, int baseFrame, int value, int startX, int startY, int spacing, int align) {
        int digits = Utils.digitCount(value);
        int x = startX;
        if (align == 0) {
            x = startX;
        } else if (align == 1) {
            x = startX - (digits - 1) * spacing;
        } else if (align == 2) {
            x = startX - ((digits - 1) * spacing) / 2;
        }
        for (int i = 0; i < digits; ++i) {
            int digitValue = value % Utils.powerOfTen(digits + 1 - i)
                    / Utils.powerOfTen(digits - i);
            // Digit glyphs are frames 23 to 32 of role 28; y is passed as 320 - startY so,
            // after the flip, startY is the screen y.
            drawSpriteFrames(img, SpriteData.roleCache[28].frames[digitValue + 23], x + i * spacing, 320 - startY, SpriteData.roleCache[28].modules, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        }
    }

    private void drawBar(int x, int y, int w, int h, int value, int max, int color1, int color2) {
        // Draws a 7 px strip in color1, then a 5 px strip in color2 one pixel lower, leaving a 1
        // px edge top and bottom.
        fillArea(x, y, w * value / max, 7, color1);
        fillArea(x, y + 1, w * value / max, 5, color2);
    }

    public final void drawMenu(Image[] img, Actor opt, byte[] items, byte[] sel) {
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        game.drawFrame(opt.boxes[15], 0, 0);
        String[] roleName = {
            "\u77ed\u4fe1\u5546\u57ce", "\u5730\u56fe", "\u968f\u8eab\u5546\u5e97",
                "\u7ee7\u7eed\u6e38\u620f", "\u67e5\u770b\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u79ef\u5206\u4e0a\u4f20", "\u56de\u4e3b\u83dc\u5355"
        };
        // The highlight moves 26 px per row to match the labels below, which start at y 66.
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[21], 0, 320 - (64 + 26 * sel[0]), SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        for (int i = 0; i < items.length; i++) {
            // items must not be longer than the eight labels.
            drawShadowedText(roleName[i], 120, 66 + i * 26, 17, graphics, fonts[0], 16646090, 0x000000, 0);
        }
        if (game.itemCounts[3] == 0) {
            // Entry code 33 marks a disabled option; a notice appears at the bottom and the third
            // label is redrawn grey.
            if (items[sel[0]] == 33) {
                drawText("\u6b64\u529f\u80fd\u672a\u5f00\u542f", 120,
                        320 - lineHeight,
                        17, 0xFF0000, fonts[0]);
                drawText(roleName[2], 120, 118, 17, 4144959, fonts[0]);
            }
        } else if (game.stage == 13 || game.stage == 16 || game.stage == 20 || game.stage == 23 || game.stage == 26 || game.stage == 29) {
            if (items[sel[0]] == 33) {
                drawText("\u672c\u5173\u65e0\u6b64\u529f\u80fd", 120, 320 - lineHeight, 17, 0xFF0000, fonts[0]);
                drawText(roleName[2], 120, 118, 17, 4144959, fonts[0]);
            }
        }
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, pinning the two soft-key labels to opposite
        // corners.
        drawShadowedText("\u786e\u5b9a", 3, 285 + 16, 20, graphics, fonts[0], 0xFFFFFF, 7213836, 0);
        drawShadowedText("\u8fd4\u56de", 237, 321 - 20, 24, graphics, fonts[0], 0xFFFFFF, 7213836, 0);
    }

}
