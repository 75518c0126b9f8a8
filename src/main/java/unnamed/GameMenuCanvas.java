/*
 * Runs the game's frame loop on its own thread and draws every screen of the game on a fixed 240
 * by 320 full-screen canvas. The constructor builds the text tables, creates the MathUtil game
 * object with a reference to this canvas and starts the loop. Each pass of run calls game.update,
 * then repaint and serviceRepaints, then sleeps out the rest of game.viewportDelay. paint stores
 * its Graphics in the static graphics field, clears the screen to black and calls game.drawScene;
 * most draw methods here draw through that field, so they work only while a paint is running.
 * Sprites go through drawSpriteFrames, whose y axis counts up from the bottom of the clip band,
 * which is why callers pass 320 minus a screen y. Key presses, visibility changes and MBox client
 * responses are passed on to the game object.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.tencent.mbox.cp.ResponseInfo;
import javax.microedition.lcdui.Display;

//游戏主画布
public final class GameMenuCanvas extends FullCanvas implements InfoListener, Runnable {

    public GameMIDlet midlet;               // MIDlet 入口引用
    public volatile boolean active;                  // 主循环运行标志（true 时运行，showNotify/hideNotify 经 resume/pause 切换）
    /**
     * Set only by requestStop. run checks it at the top of each pass, leaves the loop, and then
     * shuts the MIDlet down from the loop thread.
     */
    private boolean destroyed;              // true when midlet 所属线程即将销毁
    /**
     * Set at the start of each frame in run. Together with lastTime it gives the frame's work
     * time, which is subtracted from game.viewportDelay to size the sleep.
     */
    private long frameStart;                // 上一帧开始时间
    /**
     * Set after serviceRepaints returns, so the measured span covers both game.update and the
     * paint it triggered.
     */
    private long lastTime;                  // 上一帧结束时间
    //繪圖對象
    static Graphics graphics;               // 当前绘图 Graphics 引用
    /**
     * setEffectTimers replaces the whole array, after which this field aliases the caller's array.
     * drawFlash reads only element 0 and draws its flash while that value is below 20.
     */
    private int[] counters;                 // 各类计时/效果计时器
    //小地图当前位置光圈的半径
    private int ringRadius;
    /**
     * Measured once in the constructor from fonts[0]. It places the right-hand soft-key labels,
     * sizes the centred title line of drawTypewriterLine and sets the width of the scrolling
     * texts, so a change of font would need it measured again.
     */
    private int charWidth;                   // 字符宽度缓存
    //字體行高
    private int lineHeight;                  // 行高缓存
    /**
     * drawHelp advances it on every call through 1, 2, 3, 0.
     */
    private int counter;
    //字体管理
    private Font[] fonts;                   // 字体数组
    //游戲核心類
    private MathUtil game;                   // 逻辑/数据管理
    /**
     * drawHud flips it between 0 and 1 while health is low, and the white cover is drawn only on
     * 0, so the health bar flashes on every second frame.
     */
    private int blinkCounter;               // 低血量闪烁计数
    /**
     * Scratch output of splitTime, holding hours, minutes and seconds. Several draw methods share
     * it, so its values hold only until the next splitTime call.
     */
    private int[] timeParts;                // 时间拆分（时分秒）
    /**
     * Fourteen entries, one per boss value 14 to 27 after drawHud subtracts 14. Each entry is a
     * frame number of role 28.
     */
    private int[] bossIconFrames;                    // 状态帧索引表
    /**
     * Twenty-seven combo names, indexed by game.comboResult or by a hidden-effect entry minus 53.
     * The callers check the 0 to 26 range before lookup, except drawEnchantScreen.
     */
    private String[] comboNames;
    //武器技名称
    private String[] skillNames;            // 技能名称
    //菜单功能项选项
    private String[] listItems;
    //菜單功能項
    private String[] mainMenuItems;         // 主菜单项
    //菜单功能项
    private String[] mainMenuItemsAlt;      // 精简主菜单项
    private String[][] tipLines;            // 复活提示文本
    /**
     * Two lines that drawDialog shows, 24 px apart, when game.vars[123] is 1.
     */
    private String[] failText;              // 失败提示文本
    /**
     * Vertical position of the image drawn by drawReturnButton. It starts at -120, and while it is
     * negative that method blacks out the bands above y 80 and below y 200.
     */
    int scrollY;
    /**
     * Tick count of drawComboReveal. It is increased on each call and compared against the
     * thresholds 12 to 84 that reveal the slots, the combo and the closing box.
     */
    int animTick;
    /**
     * Grey level of the story text in drawStory, from 0 to 255. fadePhase 0 raises it, 1 holds it
     * at 255, and 2 lowers it.
     */
    int fadeLevel;
    /**
     * Index of the entry now shown within strings[storyIndex]. drawStory advances it after each
     * fade-out until the last entry.
     */
    int storyLine;
    /**
     * Phase of the story fade: 0 fading in, 1 holding, 2 fading out. Any other value freezes
     * fadeLevel where it is.
     */
    int fadePhase;
    /**
     * Element 0 counts the hold frames of drawStory's phase 1, up to 5, and is then reset to 0.
     */
    int[] holdCounters;
    /**
     * Horizontal offsets added to x 120 for the two role 40 pieces that drawStory draws on story
     * pages 1, 6, 8 and 9.
     */
    int[] offsets;
    /**
     * Selects the story page in drawStory. While it is -1 no text is drawn and no role 40 overlay
     * appears.
     */
    int storyIndex;
    public static int overlaySlideMax = 150;
    int menuCursor;
    private String hintText;
    public int focusIndex;
    /**
     * Each pair is the x and y shift of one shadow copy in drawShadowedText: one pixel down, then
     * one pixel right.
     */
    private int[][] shadowOffsets;
    private int[][] directions;
    /**
     * Characters that drawWrappedText may append past maxWidth, so a line never starts with one of
     * them. drawRichText keeps its own copy of the same list.
     */
    private char[] punctuation;
    /**
     * Element 0 is the horizontal ticker position, growing 2 px per draw; element 1 is the text
     * width after which it wraps. drawClippedText with direction 0 reads element 0.
     */
    private int[] scrollOffsets;
    /**
     * The same pair for vertical scrolling. drawClippedText with direction 1 reads element 0, and
     * updateScrollWidths sets the start of 30 and the list height in element 1.
     */
    private int[] listScroll;
    /**
     * Scroll position and wrap length of the unlock-condition line in the locked view of
     * drawEnchantScreen. Element 1 is set on each draw before element 0 is compared against it.
     */
    private int[] textScroll;
    /**
     * Created on the first getMboxClient call and shared by all instances. notify reads it when
     * the player list arrives, so getMboxClient must have run before that response.
     */
    public static MBoxClient mboxClient = null;
    private int pageIndex;
    /**
     * Slide timer of drawMain. It counts up by 2 to slideLength, then resets to 0 as the next
     * slide is chosen.
     */
    public int progress;
    /**
     * Together with slideBarWidth it scales the promotion bar to progress * 108 / 90, so progress
     * 45 gives a 54 px bar.
     */
    private int slideLength;
    private int slideBarWidth;
    /**
     * Cycles 0 to 3 in drawMain. Values 0 and 1 draw the two arrows at their inner position, and 2
     * and 3 draw them two pixels further out.
     */
    private int animFrame;
    /**
     * Offset of the tip ticker in drawMain. The text centre is drawn at 320 + scrollX, so the text
     * starts off screen at the right.
     */
    private int scrollX;
    //月亮动画计数
    private static int moonFrame;

    /**
     * Fills every field, creates the game object and starts the loop thread. charWidth and
     * lineHeight are measured only after the thread has started; run does frame work only once
     * active has been set.
     */
    public GameMenuCanvas(GameMIDlet midlet) {
        counters = new int[4];
        ringRadius = 2;
        destroyed = false;
        counter = 0;
        // Shares the Utils.fonts array rather than copying it. fonts[0] is the only font these
        // draw methods use.
        fonts = Utils.fonts;
        blinkCounter = 0;
        timeParts = new int[]{0, 0, 0};
        // Indexed in drawHud by animData[bossEntry][1][1] - 14; each value is a frames index of
        // role 28.
        bossIconFrames = new int[]{7, 33, 1, 33, 5, 33, 33, 6, 7, 33, 1, 5, 6, 7};
        comboNames = new String[]{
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
        // Indexed by weapon column 9 in the weapon, trade and new-weapon screens, so that column
        // must hold 0 to 2 when a skill is present.
        skillNames = new String[]{
            "\u9738\u738b\u65a9", // 0  霸王斩
            "\u97f3\u901f\u65a9", // 1  音速斩
            "\u77ac\u79fb\u65a9", // 2  瞬移斩
        };
        // Empty until drawMainMenu points it at mainMenuItems or mainMenuItemsAlt, which it
        // chooses again on every call before indexing it by the menu cursor.
        listItems = new String[0];
        // Used when game.vars[34] is positive. Entry 5 is an empty string, and drawMainMenu draws
        // GameMIDlet.GameCenterName in red when that entry is selected.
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
        // The same list without the second entry, so the empty entry moves to index 4 and every
        // cursor index after 0 names a different item than in mainMenuItems.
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
        // Start position for drawReturnButton, 120 px above the top of the screen.
        scrollY = -120;
        animTick = 0;
        fadeLevel = 0;
        storyLine = 0;
        fadePhase = 0;
        holdCounters = new int[2];
        offsets = new int[2];
        // No story page is drawn until other code sets this to 0 or more.
        storyIndex = -1;
        menuCursor = 0;
        hintText = "";
        focusIndex = 0;
        // The shadow is drawn one pixel below and one pixel right of the text, which gives a thin
        // outline on two sides.
        shadowOffsets = new int[][]{{0, 1}, {1, 0}};
        directions = new int[][]{{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
        punctuation = new char[]{'\uff0c', '\u3002', '\uff01', '\uff1f',
            '\u2026', '\u2014', ',', '.', '!', '?'};
        scrollOffsets = new int[]{0, 0};
        listScroll = new int[]{0, 0};
        // Both elements start at 0. drawEnchantScreen sets element 1 on each draw before element 0
        // is compared against it.
        textScroll = new int[2];
        pageIndex = 0;
        progress = 0;
        slideLength = 90;
        slideBarWidth = 108;
        animFrame = 0;
        scrollX = 0;
        this.midlet = midlet;
        // MathUtil receives this canvas before the loop thread exists, so the first pass of run
        // already finds game set.
        game = new MathUtil(this);
        (new Thread(this)).start();
        // These metrics are taken after the loop thread has started. They are ready before any
        // frame work only because run waits for active to be set.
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
                // update advances the game state first. repaint then queues a paint, and
                // serviceRepaints waits for it to finish, so the time measured after it covers
                // both update and drawing.
                game.update();
                repaint();
                serviceRepaints();
                lastTime = System.currentTimeMillis();
                // The elapsed time is compared with game.viewportDelay; only a frame shorter than
                // the budget sleeps.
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
        // destroyApp(true) runs before notifyDestroyed. Both run on the loop thread once
        // requestStop has set destroyed.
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
        // Stored before the null check, so each draw method reached from game.drawScene sees this
        // paint's Graphics through the static field.
        graphics = g;
        if (g != null) {
            // The screen is treated as a fixed 240 by 320; each paint clears it to black before
            // game.drawScene.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // drawScene starts with a full-screen clip and a black screen already in place.
            game.drawScene();
        }
    }

    /**
     * Draws a rectangle outline w + 1 by h + 1 pixels in size, since drawRect covers one pixel
     * beyond its width and height. The clip is widened by that pixel and then reset to the whole
     * screen, not to the clip in force before.
     */
    private static void drawFrame(int x, int y, int w, int h, int color) {
        graphics.setClip(x, y, w + 1, h + 1);
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Fills a w by h rectangle with the clip limited to it, then resets the clip to the whole
     * screen. A caller that set its own clip loses it after this call.
     */
    public static void fillArea(int x, int y, int w, int h, int color) {
        graphics.setClip(x, y, w + 1, h + 1);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws one actor's current animation frame into the play band between the HUD strips, y 20 to
     * 304, with the camera at camX, camY.
     */
    public final void drawUnit(Actor actor, Image[] img, int camX, int camY) {
        int role =  actor.roleId;
        // Short-circuit order matters: the cast to Actor2 runs only for roles 1 to 27, and
        // only active ones are drawn; role 0 and roles of 28 or more are always drawn.
        if (role <= 0 || role >= 28 || ((Actor2)actor).active) {
            // stepIndex picks the step of the animation named by animIds[0]. Column 1 of that step
            // is the frame number in the role's frames table.
            int moveState =  actor.stepIndex;
            byte facing =  actor.animIds[0];
            if (SpriteData.roleCache[role].animations[facing].length >= 0) {
                short part =  SpriteData.roleCache[role].animations[facing][moveState]
                        [1];
                // The actor's facing byte is passed as the mode, so a facing of 2 draws the frame
                // mirrored.
                drawSpriteFrames(img, SpriteData.roleCache[role].frames[part],
                        actor.x, actor.y, SpriteData.roleCache[role].modules, actor.facing, camX, camY, role, 0, 20, 240, 284);
            }
        }
    }

    /**
     * Draws one effect record. hit[0] is the role, hit[1] the animation, hit[2] its step, hit[5]
     * and hit[6] an offset, hit[7] the mode and hit[11] how the position is derived. Nothing is
     * drawn unless hit[8] is 1 and the animation has more than one step.
     */
    public final void drawEntity(int[] hit, int baseX, int baseY, int unused, Image[] img, int camX, int camY) {
        if (hit[8] != 1) {
            return;
        }
        if (SpriteData.roleCache[hit[0]].animations[hit[1]].length <= 1) {
            return;
        }
        int role = hit[0];
        int moveState = hit[1];
        int moveFrame = hit[2];
        int part = SpriteData.roleCache[role].animations[moveState][moveFrame][1];
        int outX = 0;
        int outY = 0;
        int clipTop = 0;
        int clipHeight = 320;
        // Placement 1 draws at the base point and placement 0 adds the offset, both clipped to the
        // play band. Placement 2 adds the offset with the full-screen clip, and any other value
        // draws at 0, 0 with the full-screen clip.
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
            if ((byte) hit[7] == 2) {
                // A mirrored effect is shifted right by one screen width because drawSpriteFrames
                // draws mirrored pieces leftward from x.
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

    /**
     * Draws every piece of one frame. A piece row holds the module index, x offset, y offset and
     * transform; a module row holds the image slot, source x, source y, width and height. Pieces
     * outside the clip band are skipped, and the clip set here stays in force afterwards.
     */
    public final void drawSpriteFrames(Image[] img, short[][] frames,
            int x, int y, short[][] bounds, byte mode,
            int offsetX, int offsetY, int imageSet, int reserved,
            int clipTop, int clipWidth, int clipHeight) {
        // Screen state 27 shortens the band to 300 px. clipHeight also enters the y formula below,
        // so this moves sprites up as well as clipping them: a full-screen call moves up 20 px.
        int screenState = game.gameState[0];
        if (screenState == 27) {
            clipHeight = 300;
        }
        // The clip is left in place when the method returns. fillArea, setupGraphics and
        // drawShadowedText reset it to the full screen.
        graphics.setClip(0, clipTop, 240, clipHeight);
        for (int i = 0; i < frames.length; i++) {
            int transform;
            // Mode 2 mirrors the frame: the transform goes through Utils.rotateMap, and the piece
            // extends leftward from x instead of rightward.
            if (mode == 2) {
                transform = Utils.rotateMap[frames[i][3]];
            } else {
                transform = frames[i][3];
            }
            int dx, dy;
            // Even transforms keep the module's width and height. Odd ones turn it a quarter, so
            // the two are swapped for placement and culling.
            if (transform == 0 || transform == 2 || transform == 4 || transform == 6) {
                dx = bounds[frames[i][0]][3];
                dy = bounds[frames[i][0]][4];
            } else {
                dx = bounds[frames[i][0]][4];
                dy = bounds[frames[i][0]][3];
            }
            int drawX;
            if (mode == 2) {
                drawX = x - (frames[i][1] + dx) - offsetX;
            } else {
                drawX = x + frames[i][1] - offsetX;
            }
            // y grows upward: screen y = clipHeight - (y - piece y - offsetY) + clipTop. With the
            // full-screen band, a y of 320 and a piece y of 0 give screen y 0, which is why
            // callers pass 320 minus the wanted screen y.
            int drawY = clipHeight - (y - frames[i][2] - offsetY) + clipTop;
            if (Utils.rectsIntersect(drawX, drawY, dx, dy, 0, clipTop, 240, clipHeight)) {
                // The image is found in two steps: the module's slot number, then game.imageSlots
                // for this role. Anchor 20 is TOP | LEFT.
                Utils.drawTransformedRegion(graphics, img[game.imageSlots[imageSet][bounds[frames[i][0]][0]]], drawX, drawY, 20, transform, bounds[frames[i][0]][1], bounds[frames[i][0]][2], bounds[frames[i][0]][3], bounds[frames[i][0]][4]);
            }
        }
    }

    /**
     * Draws a tile list of triples: column, row, and a packed value whose high bits are the module
     * id and whose low three bits are the transform. Tiles are 20 px, rows count upward from the
     * bottom of the play band, and a negative packed value leaves that cell empty.
     */
    public static void drawSpriteList(short[] list, Image[] img, int offsetX,
            int offsetY, short[][] bounds,
            Graphics g, int clipX, int clipY,
            int viewW, int viewH) {
        if (list.length == 0) {
            return;
        }
        Graphics g2 = GameMenuCanvas.graphics;
        // The clip is fixed to the play band, y 20 to 304, and is left in place after the method
        // returns.
        g2.setClip(0, 20, 240, 284);
        for (int i = 0; i < list.length; i += 3) {
            if (list[i + 2] < 0) {
                continue;
            }
            // For a packed value of 83, id is 83 >> 3 = 10 and the transform is 83 & 7 = 3.
            int id = list[i + 2] >> 3;
            int transform = list[i + 2] & 7;
            int dx, dy;
            if (transform == 0 || transform == 2 || transform == 4 || transform == 6) {
                dx = bounds[id][3];
                dy = bounds[id][4];
            } else {
                dx = bounds[id][4];
                dy = bounds[id][3];
            }
            int drawX = list[i] * 20 - offsetX;
            // Row 0 with offsetY 0 and a module 20 px tall gives drawY 284 - 20 + 20 = 284, so the
            // tile's bottom meets the band's bottom at y 304.
            int drawY = 284 - (list[i + 1] * 20 - offsetY + dy) + 20;
            if (Utils.rectsIntersect(drawX, drawY, dx, dy, 0, 20, 240, 284)) {
                // Unlike drawSpriteFrames, bounds column 0 is used directly as the image index,
                // not through game.imageSlots.
                Utils.drawTransformedRegion(g2, img[bounds[id][0]], drawX, drawY, 20, Utils.flipMap[transform], bounds[id][1], bounds[id][2], bounds[id][3], bounds[id][4]);
            }
        }
    }

    /**
     * Fills the screen and centres img[1] on black or img[2] on white. A missing image switches to
     * the other one, and with both missing, or any style other than 1 or 2, only a red error text
     * on white is drawn.
     */
    public static void drawBackground(Image[] img, int style) {
        graphics.setClip(0, 0, 240, 320);
        if (img[2] == null && img[1] == null) {
            style = 0;
        }
        // The checks run in this order so that afterwards img[style] is non-null for styles 1 and
        // 2: style 1 with only img[2] present becomes 2, and style 2 with only img[1] present
        // becomes 1.
        if (style == 1 && img[1] == null) {
            style = 2;
        }
        if (style == 2 && img[2] == null) {
            style = 1;
        }
        graphics.setColor(style == 1 ? 0 : 0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        if (style == 2 || style == 1) {
            graphics.drawImage(img[style], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            graphics.setColor(0xFF0000);
            graphics.drawString("\u6ca1\u6709\u56fe\u7247", 120, 160, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * While counters[0] is below 20 this fills the screen orange and draws img[1] centred near the
     * top; from 20 on it draws nothing.
     */
    public final void drawFlash(Image[] img) {
        if (counters[0] < 20) {
            graphics.setColor(0xFF, 0x90, 0x00);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(img[1], 120, 40, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void drawProgressBar(Image[] img, int value, int max) {
        // Drawing this bar also zeroes game.vars[115], a value drawStatusPanel compares with 3 to
        // decide one of its damage bonuses.
        if (game.vars[115] != 0) {
            game.vars[115] = 0;
        }
        int spriteId = game.imageSlots[36][0];
        // The frame image from slot 36 is centred, and the fill starts 4 px inside its left edge
        // at y 288, 4 px high.
        int barX = (240 - img[spriteId].getWidth()) / 2;
        graphics.setColor(14811163);
        // Bar length is value * 195 / max, e.g. 50 of 200 gives 48 px; a zero max (the kill time
        // overlay, menu 22, of a kill that is no record) is replaced by 1, as drawHud does.
        graphics.fillRect(barX + 4, 288, value * 195 / (max == 0 ? 1 : max), 4);
        graphics.drawImage(img[spriteId], barX, 280, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws only column 0 of the chosen row, white, wrapped at 210 px from x 16 and y 140. A null
     * table draws nothing.
     */
    public final void drawMessage(String[][] lines, int lineIndex) {
        if (lines != null) {
            setupGraphics(0xFFFFFF, fonts[0]);
            drawWrappedText(graphics, lines[lineIndex][0], 0xFFFFFF, 16, 140, lineHeight + 2, 210, fonts[0], 0);
        }
    }

    /**
     * Keeps the caller's array itself, so later writes by the caller show up in drawFlash without
     * another call.
     */
    public final void setEffectTimers(int[] counters) {
        this.counters = counters;
    }

    /**
     * Draws the in-game HUD: the black strips, health and mana bars with their numbers, money and
     * gold, the two potion counts, a stage line, the skill and magic cooldown panel, and at the
     * bottom either the experience and proficiency bars or the boss health bar and icon.
     */
    public final void drawHud(Image[] img, Actor panel, PlayerState player, short bossEntry,
                              short[][][] animData) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(fonts[0]);
        // The two strips cover y 0 to 20 and 304 to 320, the areas outside the play band that
        // world sprites are clipped to.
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
        // Current and maximum values come from index 0 and 1 of each player array; drawBar divides
        // by the maximum.
        drawBar(hpX, hpY, hpBarW, hpBarH, player.hp[0], player.hp[1],
                10747904, 15349274);
        drawBar(mpX, mpY, mpBarW, mpBarH, player.mp[0], player.mp[1],
                30121, 46591);
        // Low-health blink starts below two fifths of max, e.g. max 100 gives 40, so 39 blinks.
        // hp[1] must not be 0.
        if (player.hp[0] < (player.hp[1] << 1) / 5) {
            // The pre-increment gives the sequence 1, 0, 1, 0, so the white cover is drawn on
            // every second frame while health stays low.
            blinkCounter = ++blinkCounter > 1 ? 0 : blinkCounter;
            if (blinkCounter % 2 == 0) {
                fillArea(hpX, hpY, hpBarW * player.hp[0] / player.hp[1], hpBarH, 0xFFFFFF);
            }
        }
        // The MP bar flashes only on even, positive values of vars[6].
        if (game.vars[6] > 0 && game.vars[6] % 2 == 0) {
            fillArea(mpX, mpY, mpBarW * player.mp[0] / player.mp[1], mpBarH, 0xFFFFFF);
        }
        // Role 28 holds the HUD pieces: frame 0 is the backdrop, frames 23 to 32 the digits, and
        // other frames the icons picked below.
        short[][][] animFrames = SpriteData.roleCache[28].frames;
        short[][] animBounds = SpriteData.roleCache[28].modules;
        int roleId = 28;
        int digitFrame = 23;
        drawSpriteFrames(img, animFrames[0], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        // Alignment 1 right-aligns the current health to end at x 200 and alignment 0 left-aligns
        // the maximum from x 209; the mana pair below uses 190 and 199 on row 12.
        drawDigits(img, roleId, digitFrame, player.hp[0], 200, 2, 6, 1);
        drawDigits(img, roleId, digitFrame, player.hp[1], 209, 2, 6, 0);
        drawDigits(img, roleId, digitFrame, player.mp[0], 190, 12, 6, 1);
        drawDigits(img, roleId, digitFrame, player.mp[1], 199, 12, 6, 0);
        drawDigits(img, roleId, digitFrame, player.money[0], 85, 40, 6, 1);
        // The money icon sits one digit width left of the money's first digit: with 3 digits it
        // moves from 81 to 69. A y of 282 places it at screen y 38.
        drawSpriteFrames(img, animFrames[4],
                81 - (Utils.digitCount(player.money[0]) - 1) * 6,
                282, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        drawDigits(img, roleId, digitFrame, player.gold[0], 82, 26, 6, 0);
        // pickHealPotion returns an item id or -1. Ids 16 to 18 pick frames 18 to 20 and -1 picks
        // frame 18; any other id leaves frame 0.
        int weaponIndex = game.pickHealPotion();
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
        // With no potion picked the count of item 16 is shown, matching the default icon.
        int weaponAmmo = weaponIndex < 0 ? game.itemCounts[16] : game.itemCounts[weaponIndex];
        drawDigits(img, roleId, digitFrame, weaponAmmo, 40, 57, 8, 0);
        int itemIndex = game.pickManaPotion();
        // This switch sets the frame only for ids 19, 20 and -1; any other id keeps the frame left
        // by the first switch.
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
        drawDigits(img, roleId, digitFrame, itemAmmo, 40, 78, 8, 0);

        String hudText = null;
        // Each listed stage has its own line centred at y 80. Stages 23 and 26 show none, and
        // stage 29 draws its line at the left edge with anchor TOP | LEFT.
        if (game.stage == 10) {
            splitTime(game.vars[51], timeParts);
            hudText = "\u5012\u8ba1\u65f6:" + timeParts[1] + "\u5206" + timeParts[2] + "\u79d2";
            drawText(hudText, 120, 80, 17, 0xFFFFFF, fonts[0]);
        } else if (game.stage == 13) {
            splitTime(game.timeRecords[0], timeParts);
            hudText = "\u6311\u6218\u65f6\u95f4:" + timeParts[1] + "\u5206" + timeParts[2] + "\u79d2";
            drawText(hudText, 120, 80, 17, 0xFFFFFF, fonts[0]);
        } else if (game.stage == 16) {
            hudText = "\u6740\u654c\u6570\u91cf\uff1a" + game.scoreRecords[0];
            drawText(hudText, 120, 80, 17, 0xFFFFFF, fonts[0]);
        } else if (game.stage == 20) {
            splitTime(game.vars[117], timeParts);
            hudText = "\u9650\u5b9a\u65f6\u95f4\uff1a" + timeParts[1] + "\u5206" + timeParts[2] + "\u79d2";
            drawText(hudText, 120, 80, 17, 0xFFFFFF, fonts[0]);
        } else if (game.stage == 23) {
        } else if (game.stage == 26) {
        } else if (game.stage == 29) {
            hudText = "\u8fde\u7eed\u6218\u6597\u573a\u6b21\uff1a" + game.killRecords[0];
            drawText(hudText, 7, 93, 20, 0xFFFFFF, fonts[0]);
        }
        // A boss timer is added for stages other than 26 and 29 when vars[22] is not negative and
        // the first enemy has role 24 to 27. It is drawn at the same place as the stage line, so
        // in stages 10, 13, 16 and 20 both land there.
        if (game.stage != 26 && game.stage != 29 && game.vars[22] >= 0
                && game.enemies != null && game.enemies.length > 0
                && (game.enemies[0].roleId == 24 || game.enemies[0].roleId == 25
                || game.enemies[0].roleId == 26 || game.enemies[0].roleId == 27)) {
            splitTime(game.bossTimer, timeParts);
            hudText = "\u8ba1\u65f6:" + timeParts[1] + "\u5206"
                    + timeParts[2] + "\u79d2";
            drawText(hudText, 120, 80, 17, 0xFFFFFF, fonts[0]);
        }
        // The panel appears when slotTable[stance][9] or roleTable[lastDirection][0] is not -1. A
        // value picks frame 36 + value or 40 + value, and a -1 shows frame 35 or 39 in its place.
        if (game.slotTable[game.player.stance][9] != -1
                || game.roleTable[game.player.lastDirection][0] != -1) {
            if (game.slotTable[game.player.stance][9] == -1) {
                drawSpriteFrames(img, animFrames[35], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
            } else {
                drawSpriteFrames(img, animFrames[36 + game.slotTable[game.player.stance][9]], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
                game.drawFrame(panel.boxes[16], game.cameraPos[0] + game.vars[19], game.cameraPos[1] + game.vars[20] + 320 - 20);
                // The black cover scales with vars[108] against vars[118]: 10 of 20 gives 19 * 10
                // / 20 = 9 px over the 24 px wide slot, and a zero divisor is replaced by 1.
                fillArea(94, 284, 24,
                        19 * game.vars[108] / (game.vars[118] == 0 ? 1
                                : game.vars[118]),
                        0);

            }
            if (game.roleTable[game.player.lastDirection][0] == -1) {
                drawSpriteFrames(img, animFrames[39], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
            } else {
                drawSpriteFrames(img, animFrames[40 + game.roleTable[game.player.lastDirection][0]], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
                game.drawFrame(panel.boxes[17], game.cameraPos[0] + game.vars[19], game.cameraPos[1] + game.vars[20] + 320 - 20);
                fillArea(121, 284, 24,
                        19 * game.vars[109] / (game.vars[119] == 0 ? 1
                                : game.vars[119]),
                        0);
            }

            drawSpriteFrames(img, animFrames[34], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        }
        int bossIndex;
        // Without a boss entry or enemies the bottom shows experience and weapon proficiency. A
        // weapon rank of 4 or more draws the proficiency bar full by passing 1 of 1, and the
        // method returns before the boss part.
        if (bossEntry < 0 || game.enemies == null
                || game.enemies.length <= 0) {
            drawBar(60, 308, 59, 7, player.exp[0], player.exp[1],
                    24084,
                    5148928);
            if (player.weaponRank >= 4) {
                drawBar(121, 308, 59, 7, 1, 1, 13199360, 15443456);
            } else {
                // calcCapacity gives the proficiency needed at this kind and rank; drawBar divides
                // by it, so it must not return 0.
                drawBar(121, 308, 59, 7, game.slotCounts[player.stance],
                        game.calcCapacity(player.lastDirection, player.weaponRank),
                        13199360,
                        15443456);
            }
            drawSpriteFrames(img, animFrames[2], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
            return;
        }
        // The boss row's value at [1][1] minus 14 indexes bossIconFrames, which has 14 entries, so
        // that value must lie in 14 to 27.
        bossIndex = animData[bossEntry][1][1] - 14;
        // Stages 8 and 9 track the last enemy in the array; all other stages track enemies[0].
        if (game.stage == 8 || game.stage == 9) {
            drawBar(4, 305, 179, 7, game.enemies[game.enemies.length - 1].hp[0],
                    game.enemies[game.enemies.length - 1].hp[1], 10747904, 15349274);
        } else {
            drawBar(4, 305, 179, 7, game.enemies[0].hp[0],
                    game.enemies[0].hp[1], 10747904, 15349274);
        }
        // bossIndex must stay inside the frames table; -1 entries draw no icon.
        if (bossIconFrames[bossIndex] != -1) {
            drawSpriteFrames(img, animFrames[bossIconFrames[bossIndex]], 0, 320, animBounds, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        }
    }

    /**
     * Draws value with the role 28 digit glyphs, i running from the most significant digit. align
     * 0 starts at startX, 1 ends the last digit at startX, 2 centres, and other values act as 0.
     * For 3 digits, spacing 6, align 1 and startX 200 the digits land at 188, 194 and 200.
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
            // Each pass takes one decimal digit through Utils.powerOfTen, so the number of glyphs
            // drawn equals Utils.digitCount(value).
            int digitValue = value % Utils.powerOfTen(digits + 1 - i)
                    / Utils.powerOfTen(digits - i);
            // Digit glyphs are frames 23 to 32 of role 28; y is passed as 320 - startY so,
            // after the flip, startY is the screen y.
            drawSpriteFrames(img, SpriteData.roleCache[28].frames[digitValue + 23], x + i * spacing, 320 - startY, SpriteData.roleCache[28].modules, (byte) 1, 0, 0, 28, 0, 0, 240, 320);
        }
    }

    /**
     * Fills a bar scaled by value / max: a 7 px strip in color1, then a 5 px strip in color2 one
     * pixel lower, so color1 shows as a 1 px rim above and below. The heights are fixed whatever h
     * is. max must not be 0; with w 119, 50 of 100 gives 59 px.
     */
    private void drawBar(int x, int y, int w, int h, int value, int max, int color1, int color2) {
        fillArea(x, y, w * value / max, 7, color1);
        fillArea(x, y + 1, w * value / max, 5, color2);
    }

    /**
     * Draws the in-game menu: a backdrop, the first items.length of eight fixed labels 26 px apart
     * from y 66, a cursor bar at row sel[0], notices when item 33 is chosen but unavailable, and
     * the confirm and back keys.
     */
    public final void drawMenu(Image[] img, Actor panel, byte[] items, byte[] sel) {
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        game.drawFrame(panel.boxes[15], 0, 0);
        String[] labels = {
            "\u77ed\u4fe1\u5546\u57ce", "\u5730\u56fe", "\u968f\u8eab\u5546\u5e97",
                "\u7ee7\u7eed\u6e38\u620f", "\u67e5\u770b\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u79ef\u5206\u4e0a\u4f20", "\u56de\u4e3b\u83dc\u5355"
        };
        // The cursor frame goes to screen y 64 + 26 * sel[0], two pixels above the text of its
        // row.
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[21], 0, 320 - (64 + 26 * sel[0]), SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        for (int i = 0; i < items.length; i++) {
            // Labels come from the fixed array by position, so only items.length decides which
            // appear, and it must be at most eight.
            drawShadowedText(labels[i], 120, 66 + i * 26, 17, graphics, fonts[0], 16646090, 0x000000, 0);
        }
        // When the selected item id is 33, label 2 is greyed and a red notice appears at the
        // bottom, either because itemCounts[3] is 0 or because the stage is one of 13, 16, 20, 23,
        // 26 and 29; each case has its own notice text.
        if (game.itemCounts[3] == 0) {
            if (items[sel[0]] == 33) {
                drawText("\u6b64\u529f\u80fd\u672a\u5f00\u542f", 120,
                        320 - lineHeight,
                        17, 0xFF0000, fonts[0]);
                drawText(labels[2], 120, 118, 17, 4144959, fonts[0]);
            }
        } else if (game.stage == 13 || game.stage == 16 || game.stage == 20 || game.stage == 23 || game.stage == 26 || game.stage == 29) {
            if (items[sel[0]] == 33) {
                drawText("\u672c\u5173\u65e0\u6b64\u529f\u80fd", 120, 320 - lineHeight, 17, 0xFF0000, fonts[0]);
                drawText(labels[2], 120, 118, 17, 4144959, fonts[0]);
            }
        }
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("\u786e\u5b9a", 3, 285 + 16, 20, graphics, fonts[0], 0xFFFFFF, 7213836, 0);
        drawShadowedText("\u8fd4\u56de", 237, 321 - 20, 24, graphics, fonts[0], 0xFFFFFF, 7213836, 0);
    }

    /**
     * Full-screen menu canvas that draws the status, weapon and item panels for a 240x320 screen,
     * reading their values from MathUtil and PlayerState.
     */
  private void drawText(String text, int x, int y, int anchor, int color, Font font)
  {
    // setupGraphics resets the clip to the full screen first, so a clip set by the caller does not
    // limit this text.
    setupGraphics(color, font);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * Sets colour and font and resets the clip to the full screen; other Graphics state is left as
   * it was.
   */
  private static void setupGraphics(int color, Font font)
  {
    graphics.setColor(color);
    graphics.setFont(font);
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Draws the status page: level, health, mana, attack with the weapon's share, defence,
   * experience, and the weapon and magic damage percentages.
   */
  public final void drawStatusPanel(Image[] images, int[] damageBonuses, byte[][] weapons, PlayerState player)
  {
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[1], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    drawShadowedText("状态", 21, 13, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawSpriteFrames(images, SpriteData.roleCache[33].frames[10], 0, 320, SpriteData.roleCache[33].modules, (byte)1, 0, 0, 33, 0, 0, 240, 320);
    setupGraphics(0, this.fonts[0]);
    // Rows are 27 px apart from y 69. The first three start at x 98 and the rest at x 43.
    graphics.drawString(new StringBuffer().append("等级:").append(player.levels[0]).append("级").toString(), 98, 69, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(new StringBuffer().append("生命:").append(player.hp[0]).append("/").append(player.hp[1]).toString(), 98, 96, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(new StringBuffer().append("魔力:").append(player.mp[0]).append("/").append(player.mp[1]).toString(), 98, 123, Graphics.TOP | Graphics.LEFT);
    int attack;
    // Integer math: typeGrowth times the enchant percent is truncated by /100 before scaling
    // (50*120/100 = 60). The result is then rescaled by pow(100, rank-1) so rank changes the
    // ratio, not the base unit.
    attack = this.game.slotAttack[player.stance] * MathUtil.pow(this.game.typeGrowth[player.lastDirection] * this.game.levelRates[1][player.enchantLevel] / 100, player.weaponRank - 1) / MathUtil.pow(100, player.weaponRank - 1);
    // a negative result falls back to the fixed attack value of the weapon's grade
    if (attack < 0)
    {
      // weapons is indexed by lastDirection + 1 here, and column 11, the grade, picks the fallback
      // table.
      if (weapons[(player.lastDirection + 1)][11] == 8)
        attack = this.game.overflowAttack8[player.lastDirection];
      else if (weapons[(player.lastDirection + 1)][11] == 6)
        attack = this.game.overflowAttack6[player.lastDirection];
      else if (weapons[(player.lastDirection + 1)][11] == 7)
        attack = this.game.overflowAttack7[player.lastDirection];
    }
    // attack[0] is printed first and the weapon value computed above after the plus sign.
    graphics.drawString(new StringBuffer().append("攻击力:").append(player.attack[0]).append("+").append(attack).toString(), 43, 150, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(new StringBuffer().append("防御力:").append(player.defense[0]).toString(), 43, 177, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(new StringBuffer().append("经验值:").append(player.exp[0]).append("/").append(player.exp[1]).toString(), 43, 204, Graphics.TOP | Graphics.LEFT);
    // Damage percent is bonus plus 100 plus three situational bonuses. With damageBonuses[0]=20,
    // hp 40/250 (40 <= 250/5 = 50) and damageBonuses[2]=15, it shows 20+15+100 = 135% before the
    // full-HP and vars[115] bonuses. The fifth is integer division, so a max of 12 gives a
    // threshold of 2.
    graphics.drawString(new StringBuffer().append("武器伤害:").append(damageBonuses[0] + (player.hp[0] <= player.hp[1] / 5 ? damageBonuses[2] : 0) + 100 + (player.hp[0] == player.hp[1] ? this.game.stats[3] : 0) + (this.game.vars[115] <= 3 ? this.game.stats[6] : 0)).append("%").toString(), 43, 231, Graphics.TOP | Graphics.LEFT);
    // The magic percentage uses damageBonuses[1] and the same three situational bonuses as the
    // weapon line above.
    graphics.drawString(new StringBuffer().append("魔法伤害:").append(damageBonuses[1] + (player.hp[0] <= player.hp[1] / 5 ? damageBonuses[2] : 0) + 100 + (player.hp[0] == player.hp[1] ? this.game.stats[3] : 0) + (this.game.vars[115] <= 3 ? this.game.stats[6] : 0)).append("%").toString(), 43, 258, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the weapon page for the weapon weaponOrder[cursor[0][0]]: name and grade, attack, level,
   * proficiency, the full-level line, the skill and magic line, three enchant slots, an active
   * combo, and a result box when state is 3.
   */
  public final void drawWeaponPanel(Image[] images, byte state, byte result, Actor sprite, byte[][] weapons, int[] proficiency, byte[] weaponOrder, byte[][] cursor, PlayerState player, String[][][] texts)
  {
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[2], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    drawShadowedText("武器", 62, 13, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[31], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    byte weaponIndex = weaponOrder[cursor[0][0]];
    // Weapon rows hold the kind in column 1, the level in 2, enchant slot pairs in 3 to 8, the
    // skill id in 9, skill level in 10, grade in 11 and magic level in 12.
    byte weaponType = weapons[weaponIndex][1];
    byte grade = weapons[weaponIndex][11];
    byte weaponSkillLevel = weapons[weaponIndex][10];
    byte magicLevel = weapons[weaponIndex][12];
    int[] enchantLevels = { -1, -1, -1 };
    // A single cursor bar is drawn at screen y 63, the one item row of this page.
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - 63, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[(weaponType + 35)], 0, 320 - 5, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    // The row equal to player.stance is the equipped weapon; it gets the extra box here and the
    // extra frame 73 beside its name.
    if (weaponIndex == player.stance)
      this.game.drawFrame(sprite.boxes[8], 0, 0);
    this.game.drawFrame(sprite.boxes[1], 0, -4);
    drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.weaponIcons[weaponType]], 25, 320 - 63, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
    if (weaponIndex == player.stance)
    {
      // The grade is shown one higher, so grade 0 reads as +1, and the name colour comes from
      // codeColor of the weapon kind.
      drawShadowedText(new StringBuffer().append(texts[0][1][weaponType]).append("+").append(grade + 1).toString(), 60, 65, 20, graphics, this.fonts[0], codeColor(weaponType), 0, 0);
      drawSpriteFrames(images, SpriteData.roleCache[30].frames[73], 25, 320 - 63, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
    }
    else
    {
      drawShadowedText(new StringBuffer().append(texts[0][1][weaponType]).append("+").append(grade + 1).toString(), 60, 65, 20, graphics, this.fonts[0], codeColor(weaponType), 0, 0);
    }
    int attack;
    // Same formula as the status page, but using this weapon's row, kind, grade and its own level
    // in column 2 in place of the player's values.
    attack = this.game.slotAttack[weaponIndex] * MathUtil.pow(this.game.typeGrowth[weaponType] * this.game.levelRates[1][grade] / 100, weapons[weaponIndex][2] - 1) / MathUtil.pow(100, weapons[weaponIndex][2] - 1);
    // a negative result falls back to the fixed attack value of the grade
    if (attack < 0)
    {
      if (grade == 8)
        attack = this.game.overflowAttack8[weaponType];
      else if (grade == 6)
        attack = this.game.overflowAttack6[weaponType];
      else if (grade == 7)
        attack = this.game.overflowAttack7[weaponType];
    }
    drawText(new StringBuffer().append("攻:").append(attack).toString(), 170, 65, 20, 0, this.fonts[0]);
    drawText(new StringBuffer().append("等级:").append(weapons[weaponIndex][2]).toString(), 33, 215, 20, 0, this.fonts[0]);
    // Proficiency shows only below level 4. From level 4 up it prints "----" and calcCapacity is not
    // called.
    drawText(new StringBuffer().append("熟练:").append(weapons[weaponIndex][2] < 4 ? new StringBuffer().append(proficiency[weaponIndex]).append("/").append(this.game.calcCapacity(weapons[weaponIndex][1], weapons[weaponIndex][2])).toString() : "----").toString(), 105, 215, 20, 0, this.fonts[0]);
    // Crit is critRates[type][1] scaled by the percent in levelRates[0] at the player's enchant
    // level. For example, 10*150/100 = 15.
    if (grade == 8)
      drawWrappedText(graphics, new StringBuffer().append("满级攻").append(this.game.overflowAttack8[weaponType]).append("，").append("暴击").append(this.game.critRates[weaponType][1] * this.game.levelRates[0][player.enchantLevel] / 100).append("%").toString(), 0, 33, 241, 26, 174, this.fonts[0], 0);
    else if ((grade == 6) && (weaponType == 9))
      drawWrappedText(graphics, new StringBuffer().append("满级攻").append(this.game.overflowAttack6[weaponType]).append("，").append("暴击").append(this.game.critRates[weaponType][1] * this.game.levelRates[0][player.enchantLevel] / 100).append("%").toString(), 0, 33, 241, 26, 174, this.fonts[0], 0);
    else if ((grade == 7) && (weaponType == 9))
      drawWrappedText(graphics, new StringBuffer().append("满级攻").append(this.game.overflowAttack7[weaponType]).append("，").append("暴击").append(this.game.critRates[weaponType][1] * this.game.levelRates[0][player.enchantLevel] / 100).append("%").toString(), 0, 33, 241, 26, 174, this.fonts[0], 0);
    else
      drawWrappedText(graphics, new StringBuffer().append("满级攻").append(this.game.slotAttack[weaponIndex] * MathUtil.pow(this.game.typeGrowth[weaponType] * this.game.levelRates[1][grade] / 100, 3) / MathUtil.pow(100, 3)).append("，").append("暴击").append(this.game.critRates[weaponType][1] * this.game.levelRates[0][player.enchantLevel] / 100).append("%").toString(), 0, 33, 241, 26, 174, this.fonts[0], 0);
    // A skill level of -1 means no weapon skill; a magic level of -1 drops the second +n from the
    // line.
    if (weaponSkillLevel == -1)
    {
      if (magicLevel == -1)
        drawWrappedText(graphics, new StringBuffer().append("无武器技，").append(texts[0][13][weaponType]).toString(), 0, 33, 267, 26, 174, this.fonts[0], 0);
      else
        drawWrappedText(graphics, new StringBuffer().append("无武器技，").append(texts[0][13][weaponType]).append("+").append(magicLevel).toString(), 0, 33, 267, 26, 174, this.fonts[0], 0);
    }
    else if (magicLevel == -1)
      drawWrappedText(graphics, new StringBuffer().append(this.skillNames[weapons[weaponIndex][9]]).append("+").append(weaponSkillLevel).append("，").append(texts[0][13][weaponType]).toString(), 0, 33, 267, 26, 174, this.fonts[0], 0);
    else
      drawWrappedText(graphics, new StringBuffer().append(this.skillNames[weapons[weaponIndex][9]]).append("+").append(weaponSkillLevel).append("，").append(texts[0][13][weaponType]).append("+").append(magicLevel).toString(), 0, 33, 267, 26, 174, this.fonts[0], 0);
    // three enchant slots: -1 locked, 0 empty, otherwise the enchant id follows the slot byte
    for (int slot = 0; slot < 3; slot++)
    {
      // Slot s uses byte 3 + 2s for its state and byte 3 + 2s + 1 for the enchant id, so bytes 3
      // and 4, 5 and 6, 7 and 8.
      if (weapons[weaponIndex][(3 + (slot << 1))] == -1)
      {
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 135 + slot * 26, 220, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 100, 320 - (134 + slot * 26), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawText("未开启", 130, 143 + slot * 26 - 7, 20, 0, this.fonts[0]);
      }
      else if (weapons[weaponIndex][(3 + (slot << 1))] == 0)
      {
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 135 + slot * 26, 220, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 100, 320 - (134 + slot * 26), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawText("无附魔", 130, 143 + slot * 26 - 7, 20, 0, this.fonts[0]);
      }
      else
      {
        // The slot frame is 22 + 3 * tier + slot, so tier 1 gives frames 25, 26 and 27 for the
        // three slots.
        if (slot == 0)
          drawSpriteFrames(images, SpriteData.roleCache[29].frames[(22 + MathUtil.enchantTier(weapons[weaponIndex][(3 + (slot << 1) + 1)]) * 3)], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        else if (slot == 1)
          drawSpriteFrames(images, SpriteData.roleCache[29].frames[(23 + MathUtil.enchantTier(weapons[weaponIndex][(3 + (slot << 1) + 1)]) * 3)], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        else if (slot == 2)
          drawSpriteFrames(images, SpriteData.roleCache[29].frames[(24 + MathUtil.enchantTier(weapons[weaponIndex][(3 + (slot << 1) + 1)]) * 3)], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.enchantIcons[weapons[weaponIndex][(3 + slot * 2 + 1)]]], 135 + slot * 26, 220, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.enchantIcons[weapons[weaponIndex][(3 + slot * 2 + 1)]]], 100, 320 - (134 + slot * 26), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
        drawShadowedText(texts[0][6][weapons[weaponIndex][(3 + (slot << 1) + 1)]], 130, 143 + slot * 26 - 7, 20, graphics, this.fonts[0], levelColor(weapons[weaponIndex][(3 + (slot << 1) + 1)]), 0, 0);
        // Only filled slots record a tier, so locked and empty slots keep the -1 that matchTriple
        // sees below.
        enchantLevels[slot] = MathUtil.enchantTier(weapons[weaponIndex][(3 + (slot << 1) + 1)]);
      }
    }
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    // enchantLevels keeps -1 for locked and empty slots, so only slots with an enchant id feed
    // matchTriple. The result also offsets frame 45.
    if (this.game.matchTriple(enchantLevels) != -1)
    {
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[(45 + this.game.matchTriple(enchantLevels))], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      this.game.comboResult = this.game.matchTriple(enchantLevels);
      // The 0..26 bounds check guards the comboNames lookup. comboResult is written into the
      // game on every draw, so this panel changes game state as a side effect.
      if ((this.game.comboResult >= 0) && (this.game.comboResult <= 26))
        drawShadowedText(new StringBuffer().append("").append(this.comboNames[this.game.comboResult]).toString(), 60, 160, 17, graphics, this.fonts[0], 16777215, 0, 0);
    }
    // Box 11 of the sprite is drawn after the combo, above the slot area.
    this.game.drawFrame(sprite.boxes[11], 40, -265);
    // State 3 overlays a result box. Results 0 and 1 each have a message and repeat the confirm
    // key; other values show the box alone.
    if (state == 3)
    {
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      switch (result)
      {
      case 0:
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawText("装备成功", 120, 142, 17, 0, this.fonts[0]);
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
        break;
      case 1:
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawText("已装备", 120, 142, 17, 0, this.fonts[0]);
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
      }
    }
  }

  /**
   * Draws the item page: up to three rows from the first visible index cursor[0][2], their counts,
   * a scroll bar, the description of the selected item, and the use confirmation (state 2) or its
   * outcome (state 3).
   */
  public final void drawItemPanel(Image[] images, byte state, Actor sprite, byte[] items, byte[][] cursor, int[] counts, String[][] texts)
  {
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[3], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    drawShadowedText("道具", 103, 13, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
    this.game.drawFrame(sprite.boxes[0], 0, 0);
    // The cursor bar sits at screen y 67 + 26 * cursor[0][1], one pixel above its row's text.
    drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - (67 + 26 * cursor[0][1]), SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    // cursor[0][0] is the selected item, cursor[0][1] the highlighted row, cursor[0][2] the first visible item
    for (int row = 0; (row < 3) && (row < items.length); row++)
    {
      // Rows stop at three or at the list length, whichever is lower, but they start at
      // cursor[0][2]; items must hold cursor[0][2] + 3 entries when it is longer than three.
      drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.itemIcons[items[(cursor[0][2] + row)]]], 25, 320 - (67 + row * 26), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
      // The highlighted row is drawn white with a shadow and the others black.
      if (row == cursor[0][1])
        drawShadowedText(texts[4][items[(cursor[0][2] + row)]], 105, 68 + row * 26, 17, graphics, this.fonts[0], 16777215, 0, 0);
      else
        drawText(texts[4][items[(cursor[0][2] + row)]], 105, 68 + row * 26, 17, 0, this.fonts[0]);
      drawText(new StringBuffer().append("X").append(counts[items[(cursor[0][2] + row)]]).toString(), 149, 68 + row * 26, 20, 0, this.fonts[0]);
    }
    this.game.drawFrame(sprite.boxes[10], 25, -(67 + 26 * cursor[0][1]));
    // The scroll bar follows the selected index cursor[0][0] out of the whole list length.
    drawScrollBar(images, 200, 49, cursor[0][0], items.length);
    drawWrappedText(graphics, texts[5][items[cursor[0][0]]], 0, 20, 197, 26, 205, this.fonts[0], 0);
    // Ids 16 to 22 and 24 to 29 can be used from this page, so only they get the use key.
    if (((items[cursor[0][0]] >= 16) && (items[cursor[0][0]] <= 22)) || ((items[cursor[0][0]] >= 24) && (items[cursor[0][0]] <= 29)))
    {
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[15], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("使用", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    }
    // State 2 asks for confirmation, showing the selected item's icon and name over frames 20 and
    // 10 with use and cancel keys.
    if (state == 2)
    {
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.itemIcons[items[cursor[0][0]]]], 50, 200, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
      drawText(texts[4][items[cursor[0][0]]], 80, 122, 20, 0, this.fonts[0]);
      drawText("确定使用?", 120, 152, 17, 0, this.fonts[0]);
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[15], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("使用", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
      drawShadowedText("取消", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
    }
    if (state == 3)
    {
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      // menuResult 0 reports the effect after use, 1 reports that the stat or skill is already at
      // its cap, and 2 reports that the item cannot be used here. An id with no case shows only
      // the dialog backdrop.
      if (this.game.menuResult == 0)
        switch (items[cursor[0][0]])
        {
        case 16:
        case 17:
        case 18:
          drawText("生命回复至", 120, 122, 17, 0, this.fonts[0]);
          drawText(new StringBuffer().append("").append(this.game.player.hp[0]).append("/").append(this.game.player.hp[1]).toString(), 120, 152, 17, 0, this.fonts[0]);
          break;
        case 19:
          drawText("魔力回复至", 120, 122, 17, 0, this.fonts[0]);
          drawText(new StringBuffer().append("").append(this.game.player.mp[0]).append("/").append(this.game.player.mp[1]).toString(), 120, 152, 17, 0, this.fonts[0]);
          break;
        case 20:
          drawText("30秒内魔力无限", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
          drawText("武器属性已改", 120, 144, 17, 0, this.fonts[0]);
          break;
        default:
          break;
        }
      else if (this.game.menuResult == 1)
        switch (items[cursor[0][0]])
        {
        case 16:
        case 17:
        case 18:
          drawText("生命值已满", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 19:
          drawText("魔力值已满", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 22:
          drawText("当前场景", 120, 122, 17, 0, this.fonts[0]);
          drawText("无法使用", 120, 152, 17, 0, this.fonts[0]);
          break;
        case 27:
          drawText("武器技能已达上限", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 28:
          drawText("魔法技能已达上限", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 29:
          drawText("武器品质已达上限", 120, 144, 17, 0, this.fonts[0]);
          break;
        default:
          break;
        }
      else if (this.game.menuResult == 2)
        switch (items[cursor[0][0]])
        {
        case 16:
        case 17:
        case 18:
        case 19:
        case 22:
          drawText("挑战关中，只", 120, 122, 17, 0, this.fonts[0]);
          drawText("能进行自动吃药", 120, 152, 17, 0, this.fonts[0]);
          break;
        case 27:
          drawText("当前武器尚无技能", 120, 144, 17, 0, this.fonts[0]);
          break;
        case 28:
          drawText("当前武器无魔法", 120, 144, 17, 0, this.fonts[0]);
          break;
        default:
          break;
        }
      drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
    }
  }

    /**
     * Draws the collection page: three names from itemNames[8], a scroll bar, and a detail view
     * chosen by the selected entry's id, 0 to 16; other ids show no detail.
     */
    public final void drawStatsPage(Image[] images, Actor sprite, byte[] frameIndices,
                              byte[][] listIndex, String[][] itemNames) {
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[5], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

        drawShadowedText("收集", 179, 13, 20, graphics, fonts[0], 16777215, 7213836, 0);
        drawShadowedText("返回", 237, 301, 24, graphics, fonts[0], 16777215, 7213836, 0);

        game.drawFrame(sprite.boxes[0], 0, 0);
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - (67 + 26 * listIndex[0][1]), SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

        // Three rows are drawn whatever the list length, so frameIndices must hold listIndex[0][2]
        // + 3 entries.
        for(int i = 0; i < 3; i++) {
            if(i == listIndex[0][1]) {
                drawShadowedText(itemNames[8][frameIndices[listIndex[0][2] + i]], 104, 68 + i * 26, 17, graphics, fonts[0], 16777215, 0, 0);
            }else {
                drawText(itemNames[8][frameIndices[listIndex[0][2] + i]], 104, 68 + i * 26, 17, 0, fonts[0]);
            }
        }

        drawScrollBar(images, 200, 49, listIndex[0][0], frameIndices.length);

        setupGraphics(0, fonts[0]);

        // The detail views share the area below y 172; the clipped ones scroll through listScroll,
        // which updateScrollWidths sets up.
        switch(frameIndices[listIndex[0][0]]) {
        case 0: 
            graphics.drawString("你的总游戏时间为:", 15, 172, Graphics.TOP | Graphics.LEFT);
            splitTime(game.playTime[1], timeParts);
            // playTime[0] is printed as the hour field, and splitTime of playTime[1] supplies the
            // minutes and seconds.
            graphics.drawString(new StringBuffer().append(padTwo(game.playTime[0])).append(":").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 120, 196, Graphics.TOP | Graphics.HCENTER);
            
            // These lines scroll upward through a 48 px window from y 220. Their y is offset + 48
            // - listScroll[0], so with listScroll[0] at 30 the first line sits at 238.
            drawClippedText(1, 15, 220, 210, 48, 220, "时间达到2小时可获:", 0);
            drawClippedText(1, 70, 220, 210, 48, 244, "中级经验附魔", 0);
            drawClippedText(1, 15, 220, 210, 48, 268, "时间达到5小时可获:", 0);
            drawClippedText(1, 70, 220, 210, 48, 292, "高级经验附魔", 0);
            drawClippedText(1, 15, 220, 210, 48, 316, "时间达到10小时可获:", 0);
            drawClippedText(1, 70, 220, 210, 48, 340, "究级经验附魔", 0);
            break;
        case 1: 
            drawClippedText(1, 15, 172, 210, 96, 172, new StringBuffer().append("频死杀敌总量:").append(game.lowHpCounts[0]).toString(), 0);
            drawClippedText(1, 15, 172, 210, 96, 196, "数量达到100可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 220, "初级愤怒附魔", 0);
            drawClippedText(1, 15, 172, 210, 96, 244, "数量达到200可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 268, "中级愤怒附魔", 0);
            drawClippedText(1, 15, 172, 210, 96, 292, "数量达到500可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 316, "高级愤怒附魔", 0);
            break;
        case 2: 
            drawClippedText(1, 15, 172, 210, 96, 172, new StringBuffer().append("魔法杀敌总量:").append(game.hitTotals[0]).toString(), 0);
            drawClippedText(1, 15, 172, 210, 96, 196, "数量达到200可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 220, "中级魔击附魔", 0);
            drawClippedText(1, 15, 172, 210, 96, 244, "数量达到500可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 268, "高级魔击附魔", 0);
            drawClippedText(1, 15, 172, 210, 96, 292, "数量达到1000可获：", 0);
            drawClippedText(1, 70, 172, 210, 96, 316, "究级魔击附魔", 0);
            break;
        case 3: 
            graphics.drawString(new StringBuffer().append("总解锁度:").append(game.getAverageLevel()).append("%").toString(), 15, 172, Graphics.TOP | Graphics.LEFT);
            
            // Each stage takes two lines, 48 pixels per stage, so 29 stages span 58 lines through
            // the clipped area. Locked stages (levelRows[i][0] == 0) are drawn in 0xFF0000 red
            // with their condition text.
            for(int i = 0; i < 29; i++) {
                if(game.levelRows[i][0] == 0) {
                    drawClippedText(1, 15, 196, 210, 72, 196 + (i << 1) * 24, itemNames[11][i], 16711680);
                    drawClippedText(1, 15, 196, 210, 72, 196 + ((i << 1) + 1) * 24, itemNames[12][i], 16711680);
                }else {
                    drawClippedText(1, 15, 196, 210, 72, 196 + (i << 1) * 24, itemNames[11][i], 0);
                    drawClippedText(1, 15, 196, 210, 72, 196 + ((i << 1) + 1) * 24, " 已解锁", 0);
                }
            }
            break;
        case 4: 
            // getTotalValue is divided by 30 to give the percentage.
            graphics.drawString(new StringBuffer().append("总探索度:").append(game.getTotalValue() / 30).append("%").toString(), 15, 172, Graphics.TOP | Graphics.LEFT);
            for(int i = 0; i < 29; i++) {
                drawClippedText(1, 15, 196, 210, 72, 196 + i * 24, new StringBuffer().append(itemNames[11][i]).append(" ").append(game.sceneProgress[i]).append("%").toString(), 0);
            }
            break;
        case 5: 
            graphics.drawString(new StringBuffer().append("总收集度:").append(game.getTotalScore()).append("%").toString(), 15, 172, Graphics.TOP | Graphics.LEFT);
            for(int i = 0; i < 10; i++) {
                // Entries whose mastered value is 0 are drawn red, the rest black.
                drawClippedText(1, 15, 196, 210, 72, 196 + i * 24, itemNames[10][i], game.mastered[i] == 0 ? 16711680 : 0);
            }
            break;
        case 6: 
            graphics.drawString(new StringBuffer().append("总收集度:").append(game.getAveragePercent()).append("%").toString(), 15, 172, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("详细收集情况请翻页", 15, 196, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("至附魔分页查看。", 15, 220, Graphics.TOP | Graphics.LEFT);
            break;
        case 7: 
            graphics.drawString("地狱守卫击杀", 15, 172, Graphics.TOP | Graphics.LEFT);
            // Cases 7 to 10 read storyFlags[6] to storyFlags[9] in that order; the index must match
            // the boss named on the line above.
            splitTime(game.storyFlags[6], timeParts);
            graphics.drawString(new StringBuffer().append("最快时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 15, 196, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("击杀时间达到30秒可获:", 15, 220, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("究级连环附魔", 70, 244, Graphics.TOP | Graphics.LEFT);
            break;
        case 8: 
            graphics.drawString("欲望恶魔击杀", 15, 172, Graphics.TOP | Graphics.LEFT);
            splitTime(game.storyFlags[7], timeParts);
            graphics.drawString(new StringBuffer().append("最快时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 15, 196, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("击杀时间达到30秒可获:", 15, 220, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("究级愤怒附魔", 70, 244, Graphics.TOP | Graphics.LEFT);
            break;
        case 9: 
            graphics.drawString("恐怖死神击杀", 15, 172, Graphics.TOP | Graphics.LEFT);
            splitTime(game.storyFlags[8], timeParts);
            graphics.drawString(new StringBuffer().append("最快时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 15, 196, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("击杀时间达到30秒可获:", 15, 220, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("神级魔击附魔", 70, 244, Graphics.TOP | Graphics.LEFT);
            break;
        case 10:
            graphics.drawString("艾米利亚击杀", 15, 172, Graphics.TOP | Graphics.LEFT);
            splitTime(game.storyFlags[9], timeParts);
            graphics.drawString(new StringBuffer().append("最快时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 15, 196, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("击杀时间达到30秒可获:", 15, 220, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("神级经验附魔", 70, 244, Graphics.TOP | Graphics.LEFT);
            break;
        case 11:
            splitTime(game.timeRecords[1], timeParts);
            graphics.drawString(new StringBuffer().append("最短过关时间:").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString(), 120, 196, Graphics.TOP | Graphics.HCENTER);
            break;
        case 12:
            graphics.drawString(new StringBuffer().append("最多杀敌数量:").append(game.scoreRecords[1]).toString(), 120, 196, Graphics.TOP | Graphics.HCENTER);
            break;
        case 13:
            graphics.drawString(new StringBuffer().append("最高连击数:").append(game.comboRecords[1]).toString(), 120, 196, Graphics.TOP | Graphics.HCENTER);
            break;
        case 14:
            graphics.drawString(new StringBuffer().append("最少攻击次数:").append(game.distanceRecords[1]).toString(), 120, 196, Graphics.TOP | Graphics.HCENTER);
            break;
        case 15:
            graphics.drawString(new StringBuffer().append("承受最小伤害:").append(game.pointRecords[1]).toString(), 120, 196, Graphics.TOP | Graphics.HCENTER);
            break;
        case 16:
            graphics.drawString(new StringBuffer().append("最高连续战斗场次:").append(game.killRecords[1]).toString(), 120, 196, Graphics.TOP | Graphics.HCENTER);
            break;
        }

        // The vertical scroll moves 2 px per draw and restarts at 0 once it passes listScroll[1] +
        // 72.
        listScroll[0] += 2;
        if(listScroll[0] >= listScroll[1] + 72) listScroll[0] = 0;
    }

    /**
     * Draws the enchant page. Entries 0 to 39 take their state from unlockData; entries 40 and up
     * map to levelSlots[entry - 40], so 42 reads levelSlots[2]. An empty frameIndices draws
     * only the frame and header.
     */
    public final void drawEnchantPage(Image[] images, Actor sprite, byte[] frameIndices,
                              short[][] unlockData, byte[][] listIndex,
                              PlayerState playerState, String[][] itemNames) {
        // count is the number of rows drawn: 3, or the list length when it is shorter.
        int count = 3;

        drawSpriteFrames(images, SpriteData.roleCache[29].frames[4], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

        drawShadowedText("附魔", 139, 13, 20, graphics, fonts[0], 16777215, 7213836, 0);
        drawShadowedText("返回", 237, 301, 24, graphics, fonts[0], 16777215, 7213836, 0);

        if(frameIndices.length < 3) count = 2;
        if(frameIndices.length < 2) count = 1;

        if(frameIndices.length > 0) {
            game.drawFrame(sprite.boxes[0], 0, 0);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - (67 + 26 * listIndex[0][1]), SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

            for(int i = 0; i < count; i++) {
                drawSpriteFrames(images, SpriteData.roleCache[30].frames[game.enchantIcons[frameIndices[listIndex[0][2] + i]]], 25, 320 - (67 + i * 26), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);

                // Ids 0 to 39 take their state from unlockData and are coloured by levelColor when
                // obtained or grey when not; higher ids use levelSlots and are black or red.
                if(frameIndices[listIndex[0][2] + i] <= 39) {
                    if(i == listIndex[0][1]) {
                        drawShadowedText(itemNames[6][frameIndices[listIndex[0][2] + i]], 105, 68 + i * 26, 17, graphics, fonts[0], unlockData[frameIndices[listIndex[0][2] + i]][0] == 1 ? levelColor(frameIndices[listIndex[0][2] + i]) : 4144959, 0, 0);
                    }else {
                        drawShadowedText(itemNames[6][frameIndices[listIndex[0][2] + i]], 105, 68 + i * 26, 17, graphics, fonts[0], unlockData[frameIndices[listIndex[0][2] + i]][0] == 1 ? levelColor(frameIndices[listIndex[0][2] + i]) : 4144959, 0, 0);
                    }
                    drawText(unlockData[frameIndices[listIndex[0][2] + i]][0] == 1 ? "已获" : "锁定", 150, 68 + i * 26, 20, 0, fonts[0]);
                }else {
                    if(i == listIndex[0][1]) {
                        drawShadowedText(itemNames[6][frameIndices[listIndex[0][2] + i]], 105, 68 + i * 26, 17, graphics, fonts[0], game.levelSlots[frameIndices[listIndex[0][2] + i] - 40][0] == 1 ? 0 : 16711680, 0, 0);
                    }else {
                        drawText(itemNames[6][frameIndices[listIndex[0][2] + i]], 105, 68 + i * 26, 17, game.levelSlots[frameIndices[listIndex[0][2] + i] - 40][0] == 1 ? 0 : 16711680, fonts[0]);
                    }
                    drawText(game.levelSlots[frameIndices[listIndex[0][2] + i] - 40][0] == 1 ? "已获" : "锁定", 150, 68 + i * 26, 20, 0, fonts[0]);
                }
            }

            game.drawFrame(sprite.boxes[10], 25, -(67 + 26 * listIndex[0][1]));
            drawScrollBar(images, 200, 49, listIndex[0][0], frameIndices.length == 0 ? 1 : frameIndices.length);

            String progressText = "";

            // The title of the selected entry comes from itemNames[0].
            drawText(itemNames[0][frameIndices[listIndex[0][0]]], 120, 172, 17, 0, fonts[0]);

            setupGraphics(0, fonts[0]);
            if(frameIndices[listIndex[0][0]] <= 39) {
                // Ids up to 39 share one description per group of five, so ids 10 to 14 all show
                // itemNames[7][2] as a horizontal ticker.
                drawClippedText(0, 28, 198, 240 - 56, 26, 28, itemNames[7][frameIndices[listIndex[0][0]] / 5], 0);
            }else {
                graphics.drawString(itemNames[9][frameIndices[listIndex[0][0]]], 28, 198, Graphics.TOP | Graphics.LEFT);
            }

            // The ticker moves 2 px per draw and restarts after scrollOffsets[1] + 184 px, the
            // text width plus the window width.
            scrollOffsets[0] += 2;
            if(scrollOffsets[0] >= scrollOffsets[1] + 240 - 56) scrollOffsets[0] = 0;

            setupGraphics(0, fonts[0]);
            if(frameIndices[listIndex[0][0]] <= 39) {
                if(unlockData[frameIndices[listIndex[0][0]]][0] == 1) {
                    drawClippedText(0, 68, 224, 240 - 96, 26, 78, itemNames[9][frameIndices[listIndex[0][0]]], 0);
                    graphics.drawString("条件:", 28, 224, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("已经达成使用条件。", 28, 250, Graphics.TOP | Graphics.LEFT);
                }else {
                    // Red is set before drawClippedText, which applies its own colour and then
                    // restores this red, so only the plain drawString lines after it come out red.
                    graphics.setColor(16711680);
                    drawClippedText(0, 68, 224, 240 - 96, 26, 78, itemNames[9][frameIndices[listIndex[0][0]]], 0);
                    graphics.drawString("条件:", 28, 224, Graphics.TOP | Graphics.LEFT);

                    // Shows the player's current progress toward the locked enchant. Entries in
                    // one group of three share a counter. Entries with no case keep progressText as
                    // initialized.
                    switch(frameIndices[listIndex[0][0]]) {
                    case 1:
                    case 2:
                    case 3: 
                        progressText = new StringBuffer().append("当前攻击力:").append(playerState.attack[1]).toString();
                        break;
                    case 4: 
                        progressText = new StringBuffer().append("绝境狂暴杀敌数:").append(game.scoreRecords[1]).toString();
                        break;
                    case 6:
                    case 7:
                    case 8: 
                        progressText = new StringBuffer().append("魔法杀敌数量:").append(game.hitTotals[0]).toString();
                        break;
                    case 9: 
                        splitTime(game.storyFlags[8], timeParts);
                        progressText = new StringBuffer().append("当前时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString();
                        break;
                    case 10:
                    case 11:
                    case 12: 
                        progressText = new StringBuffer().append("频死杀敌数量:").append(game.lowHpCounts[0]).toString();
                        break;
                    case 13: 
                        splitTime(game.storyFlags[7], timeParts);
                        progressText = new StringBuffer().append("当前时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString();
                        break;
                    case 14: 
                        progressText = new StringBuffer().append("泰坦神力成绩:").append(game.distanceRecords[1]).toString();
                        break;
                    case 16:
                    case 17:
                    case 18: 
                        progressText = new StringBuffer().append("关卡解锁度:").append(game.getAverageLevel()).append("%").toString();
                        break;
                    case 19: 
                        // timeRecords[1] is scaled by 80 / 1000 with integer math, so 375 gives
                        // 30 seconds and 374 gives 29.
                        progressText = new StringBuffer().append("恶魔速度成绩:").append(game.timeRecords[1] * 80 / 1000).append("秒").toString();
                        break;
                    case 20:
                    case 21:
                    case 22:
                        progressText = new StringBuffer().append("激活附魔收集数:").append(game.getTotalCount()).toString();
                        break;
                    case 23: 
                        splitTime(game.storyFlags[6], timeParts);
                        progressText = new StringBuffer().append("当前时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString();
                        break;
                    case 24: 
                        progressText = new StringBuffer().append("鬼魅连环成绩:").append(game.comboRecords[1]).append("连击").toString();
                        break;
                    case 26:
                    case 27:
                    case 28: 
                        progressText = new StringBuffer().append("角色当前等级:").append(playerState.levels[0]).toString();
                        break;
                    case 29: 
                        progressText = new StringBuffer().append("完美无瑕成绩:").append(game.pointRecords[1]).append("伤害").toString();
                        break;
                    case 31:
                    case 32:
                    case 33: 
                        splitTime(game.playTime[1], timeParts);
                        progressText = new StringBuffer().append("当前时间: ").append(padTwo(game.playTime[0])).append(":").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString();
                        break;
                    case 34: 
                        splitTime(game.storyFlags[9], timeParts);
                        progressText = new StringBuffer().append("当前时间: ").append(padTwo(timeParts[1])).append(":").append(padTwo(timeParts[2])).toString();
                        break;
                    case 35:
                    case 36:
                    case 37: 
                        progressText = new StringBuffer().append("当前金钱数量:").append(playerState.money[0]).toString();
                        break;
                    case 38: 
                        progressText = "尚未获得";
                        break;
                    case 39: 
                        progressText = new StringBuffer().append("无限回廊成绩:").append(game.killRecords[1]).append("层").toString();
                        break;
                    default: 
                        break;
                    }

                    graphics.drawString(progressText, 28, 250, Graphics.TOP | Graphics.LEFT);
                }
            }else {
                graphics.setColor(0);
                // Ids 40 and up show their text wrapped at 184 px with colorMode 1, so the black
                // just set stays in use.
                drawWrappedText(graphics, itemNames[7][frameIndices[listIndex[0][0]]], 0, 28, 224, lineHeight, 184, fonts[0], 1);
            }
        }
    }

    // The x and y arguments are not used; the bar is always drawn at a fixed place.
    private void drawScrollBar(Image[] images, int x, int y, int index, int total) {
        // The track frame is drawn first and the thumb frame on top of it.
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[14], 200, 271, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        // The thumb position runs from 49 to 150. For index 5 of 20 it is 49 + 505 / 20 = 74;
        // total must not be 0.
        int offset = 49 + index * 101 / total;
        if(index == 0) {
            offset = 49;
        }else if(index == total - 1) {
            offset = 150;
        }
        // Passing 320 - offset places the thumb frame at screen y offset.
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[13], 200, 320 - offset, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
    }

    /**
     * Returns true at the first element equal to 1 or 2; an empty array gives false.
     */
    public static boolean hasAnyUnlocked(int[] dataArray) {
        for(int i = 0; i < dataArray.length; i++) {
            if(dataArray[i] == 1 || dataArray[i] == 2) {
                return true;
            }
        }
        return false;
    }

  // Draws the shop's buy screen: the item list or the quantity picker, and the confirm/result dialogs on top.
  public final void drawShopDialog(Image img[], Actor actor, byte result, int itemCounts[], byte buyList[], byte step, byte cursor[][], PlayerState player, String texts[][]) {
    // The shop backdrop is drawn with the buy tab in active colours and the sell tab greyed,
    // before either layout.
    drawSpriteFrames(img, SpriteData.roleCache[29].frames[6], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
    drawShadowedText("\u4e70\u5165", 64, 13, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    drawShadowedText("\u5356\u51fa", 129, 13, 20, graphics, fonts[0], 0xd1d1d1, 0x505050, 0);
    drawShadowedText("\u8d2d\u4e70", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    drawShadowedText("\u53d6\u6d88", 237, 301, 24, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    // The list layout stays underneath when step is 0, 2, 3 or 4, unless the selected id is
    // 21 or 22. Those two ids use the quantity picker instead. With step 4 and id 21 or 22,
    // neither layout is drawn and only the overlay at the end appears.
    if(step == 0 || (step == 2 || step == 3 || step == 4) && (buyList[cursor[0][0]] < 21 || buyList[cursor[0][0]] > 22)) {
      game.drawFrame(actor.boxes[0], 0, 0);
      drawText("\u4ef7\u683c", 169, 43, 17, 0, fonts[0]);
      // The owned count is read for the selected entry cursor[0][0].
      drawText("\u73b0\u6709:" + itemCounts[buyList[cursor[0][0]]], 123, 173, 20, 0, fonts[0]);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[21], 0, 320 - (67 + 26 * cursor[0][1]), SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      // At most three rows are shown, starting at the first visible index cursor[0][2]. The length
      // check stops a short buyList from indexing past its end.
      for(int row = 0; row < 3 && cursor[0][2] + row < buyList.length; row++) {
        drawSpriteFrames(img, SpriteData.roleCache[30].frames[game.itemIcons[buyList[cursor[0][2] + row]]], 25, 320 - (67 + row * 26), SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, 240, 320);
        // Ids 6 to 15 take their colour from codeColor(id - 6), which is 0 to 9. Ids 3 to 5 turn
        // grey when itemCounts[id] is 1. Every other id is white on the highlighted row and black
        // elsewhere, which matches the else line below.
        if(row == cursor[0][1]) drawText(texts[4][buyList[cursor[0][2] + row]], 105, 68 + row * 26, 17, buyList[cursor[0][2] + row] < 6 || buyList[cursor[0][2] + row] > 15 ? buyList[cursor[0][2] + row] >= 3 && buyList[cursor[0][2] + row] <= 5 && itemCounts[buyList[cursor[0][2] + row]] == 1 ? 0x3f3f3f : 0xffffff : codeColor(buyList[cursor[0][2] + row] - 6), fonts[0]);
        else drawText(texts[4][buyList[cursor[0][2] + row]], 105, 68 + row * 26, 17, buyList[cursor[0][2] + row] < 6 || buyList[cursor[0][2] + row] > 15 ? buyList[cursor[0][2] + row] >= 3 && buyList[cursor[0][2] + row] <= 5 && itemCounts[buyList[cursor[0][2] + row]] == 1 ? 0x3f3f3f : 0 : codeColor(buyList[cursor[0][2] + row] - 6), fonts[0]);
        // The unit price shown on each row is calcShopPrice with a quantity of 1.
        drawText("" + game.calcShopPrice(buyList[cursor[0][2] + row], 1), 169, 68 + row * 26, 17, 0, fonts[0]);
        if(game.itemMarks[buyList[cursor[0][2] + row]] > 0) {
          // drawFrame takes a negated offset here, while drawSpriteFrames takes 320 minus the
          // same offset.
          game.drawFrame(actor.boxes[18], 25, -(67 + row * 26));
        }
      }

      game.drawFrame(actor.boxes[10], 25, -(67 + 26 * cursor[0][1]));
      // The scroll bar uses the selected index against the whole list length.
      drawScrollBar(img, 200, 49, cursor[0][0], buyList.length);
      // Ids 6 to 15 also index critRates and texts[3] by id - 6, so these tables must
      // keep ten matching entries. The 33 to 48 and 49 to 64 ranges each share one fixed
      // description.
      if(buyList[cursor[0][0]] >= 6 && buyList[cursor[0][0]] <= 15) {
        drawWrappedText(graphics, "\u57fa\u7840\u653b\u51fb" + game.critRates[buyList[cursor[0][0]] - 6][0] + "\uff0c" + texts[3][buyList[cursor[0][0]] - 6], 0, 20, 198, 26, 205, fonts[0], 0);
        drawWrappedText(graphics, "\u65e0\u6b66\u5668\u6280\uff0c\u65e0\u9b54\u6cd5\u6280", 0, 20, 224, 26, 205, fonts[0], 0);
      } else if(buyList[cursor[0][0]] >= 33 && buyList[cursor[0][0]] <= 48) {
        drawWrappedText(graphics, "\u5404\u79cd\u5996\u602a\u7684\u5f31\u70b9\u4ecb\u7ecd", 0, 20, 198, 26, 205, fonts[0], 0);
      } else if(buyList[cursor[0][0]] >= 49 && buyList[cursor[0][0]] <= 64) {
        drawWrappedText(graphics, "\u6e38\u620f\u7684\u5b9e\u7528\u6280\u5de7\u4ecb\u7ecd", 0, 20, 198, 26, 205, fonts[0], 0);
      } else {
        drawWrappedText(graphics, texts[5][buyList[cursor[0][0]]], 0, 20, 198, 26, 205, fonts[0], 0);
      }
      // The player's money appears at (80, 264) in both layouts.
      drawText("" + player.money[0], 80, 264, 20, 0, fonts[0]);
      // Only step 0 shows this prompt. Results 1 and 2 share one layout and differ only in
      // the message text.
      if(step == 0 && result == 1) {
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawWrappedText(graphics, "\u60f3\u628a\u6240\u6709\u9053\u5177\u7684\u6570#n\u91cf\u4e0a\u9650\u5347\u81f3999\u5417\uff1f", 0, 47, 126, 28, 151, fonts[0], 0);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("\u786e\u5b9a", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
        drawShadowedText("\u53d6\u6d88", 237, 301, 24, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
      } else if(step == 0 && result == 2) {
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawWrappedText(graphics, "\u60a8\u7b49\u7ea7\u5373\u5c06\u8fbe\u5230\u4e0a#n\u9650\uff0c\u63d0\u5347\u4e0a\u9650\u5417\uff1f", 0, 47, 126, 28, 151, fonts[0], 0);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("\u786e\u5b9a", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
        drawShadowedText("\u53d6\u6d88", 237, 301, 24, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
      }
      // The hint line sits lineHeight - 2 px above the bottom edge, centred.
      drawText("0\u952e=\u8d2d\u4e70\u91d1\u5e01", 120, 320 - lineHeight + 2, 17, 0, fonts[0]);
    } else if(step == 1 || (step == 2 || step == 3) && buyList[cursor[0][0]] >= 21 && buyList[cursor[0][0]] <= 22) {
      // Quantity picker for the selected item
      drawSpriteFrames(img, SpriteData.roleCache[30].frames[game.itemIcons[buyList[cursor[0][0]]]], 28, 260, SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, 240, 320);
      // The picker shows the item's icon, name and unit price. game.vars[8] is the chosen
      // quantity, and the total below is calcShopPrice with that quantity.
      drawText("" + texts[4][buyList[cursor[0][0]]] + "    " + game.calcShopPrice(buyList[cursor[0][0]], 1), 52, 68, 20, 0, fonts[0]);
      drawText("\u8bf7\u9009\u62e9\u8d2d\u4e70\u6570\u91cf:", 33, 94, 20, 0, fonts[0]);
      game.drawFrame(actor.boxes[7], 0, 0);
      drawText("" + game.vars[8], 114, 145, 17, 0, fonts[0]);
      drawText("\u5171\u603b\u82b1\u8d39:" + game.calcShopPrice(buyList[cursor[0][0]], game.vars[8]), 33, 199, 20, 0, fonts[0]);
      drawText("\u5df2\u7ecf\u6301\u6709:" + itemCounts[buyList[cursor[0][0]]], 33, 226, 20, 0, fonts[0]);
      drawText("" + player.money[0], 80, 264, 20, 0, fonts[0]);
    }
    // Step 2 confirms the purchase over whichever layout was drawn above, with the quantity from
    // vars[8].
    if(step == 2) {
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[11], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawText("\u60a8\u8d2d\u4e70\u4e86" + game.vars[8] + "\u4e2a:", 120, 93, 17, 0, fonts[0]);
      drawSpriteFrames(img, SpriteData.roleCache[30].frames[game.itemIcons[buyList[cursor[0][0]]]], 59, 201, SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, 240, 320);
      drawText(texts[4][buyList[cursor[0][0]]], 87, 119, 20, 0, fonts[0]);
      // The total shown comes from player.money[1] rather than being recomputed from the price.
      drawText("\u603b\u4ef7\u683c:" + player.money[1], 120, 145, 17, 0, fonts[0]);
      drawText("\u786e\u5b9a\u8d2d\u4e70\u5417?", 120, 171, 17, 0, fonts[0]);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[72], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("\u8d2d\u4e70", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
      drawShadowedText("\u53d6\u6d88", 237, 301, 24, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    }
    if(step == 3) {
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      String confirmMessages[][] = {
              {"\u8d2d\u4e70\u6210\u529f"}, {"\u91d1\u94b1\u4e0d\u8db3"}, {"\u643a\u5e26\u5df2\u8fbe\u4e0a\u9650"},
              {"\u8d2d\u4e70\u6210\u529f", "\u5df2\u81ea\u52a8\u4f7f\u7528"}, {"\u529f\u80fd\u5df2\u5f00\u542f"}, {"\u8d2d\u4e70\u6210\u529f", "\u6b66\u5668\u5c5e\u6027\u5df2\u6539"},
              {"\u6b66\u5668\u6280\u80fd\u5df2\u8fbe\u4e0a\u9650"}, {"\u9b54\u6cd5\u6280\u80fd\u5df2\u8fbe\u4e0a\u9650"},
              {"\u6b66\u5668\u54c1\u8d28\u5df2\u8fbe\u4e0a\u9650"}, {"\u5f53\u524d\u6b66\u5668\u65e0\u9b54\u6cd5"}, {"\u5f53\u524d\u6b66\u5668\u5c1a\u65e0\u6280\u80fd"},
              {"\u8d2d\u4e70\u6210\u529f", "\u53f3\u8f6f\u952e\u9644\u9b54\u754c\u9762\u67e5\u770b"}, {"\u5df2\u8d2d\u4e70"}
      };
      // result indexes confirmMessages directly, so it must be 0 to 12 here. Only entries 3, 5 and
      // 11 have a second line. A new two-line entry must be added to this test, or its second line
      // is never shown.
      if(result != 3 && result != 5 && result != 11) {
        drawText(confirmMessages[result][0], 120, 144, 17, 0, fonts[0]);
      } else {
        drawText(confirmMessages[result][0], 120, 126, 17, 0, fonts[0]);
        drawText(confirmMessages[result][1], 120, 154, 17, 0, fonts[0]);
      }
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("\u786e\u5b9a", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    }
    if(step == 4) {
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[76], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      // Step 4 shows the long description of the selected id from game.texts over frame 76.
      drawWrappedText(graphics, game.texts[1][0][5][buyList[cursor[0][0]]], 0, 10, 172, 21, 225, fonts[0], 0);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("\u786e\u5b9a", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    }
  }

    //交易畫面繪制
    public final void drawTradeScreen(Image[] assets, Actor panel, byte result, int[] itemCounts, byte[] sellItems, byte[] itemList, byte[][] weapons, byte tradeState, byte[][] cursor, PlayerState player, String[][] texts){
        // Same layout as the shop, but for selling; the buy tab uses the inactive colours and the
        // sell tab the active ones.
        drawSpriteFrames(assets, SpriteData.roleCache[29].frames[7], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("买入", 64, 13, 20, graphics, this.fonts[0], 13750737, 5263440, 0);
        drawShadowedText("卖出", 129, 13, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
        drawShadowedText("出售", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
        drawShadowedText("取消", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
        // Entries at index sellItems.length and above are equipment, whose itemList value indexes
        // weapons; lower entries hold the item type directly.
        boolean selectedIsEquip = cursor[0][0] >= sellItems.length;
        // Equipment is shown as item type kind + 6, so a weapon of kind 2 becomes type 8, and the
        // icon, name and description tables line up with the shop's ids 6 to 15.
        int type = cursor[0][0] >= sellItems.length ? weapons[itemList[cursor[0][0]]][1] + 6 : itemList[cursor[0][0]];
        // selectedId is the weapon row for equipment and the item type otherwise; prices and
        // weapon stats are looked up by it.
        int selectedId = cursor[0][0] >= sellItems.length ? itemList[cursor[0][0]] : type;
        // The list is drawn for state 0, and for states 2 and 3 unless the selection is a plain
        // item with id 21 or 22, which uses the quantity picker instead.
        if (tradeState == 0 || ((tradeState == 2 || tradeState == 3) && !(!selectedIsEquip && itemList[cursor[0][0]] >= 21 && itemList[cursor[0][0]] <= 22))) {
            game.drawFrame(panel.boxes[0], 0, 0);
            drawText("价格", 169, 43, 17, 0, this.fonts[0]);
            if(selectedIsEquip){
                // itemCounts[6 + kind] equals itemCounts[type], so both branches read the owned count
                // of the same type slot.
                drawText("现有:" + itemCounts[6 + weapons[itemList[cursor[0][0]]][1]], 123, 173, 20, 0, this.fonts[0]);
            }else{
                drawText("现有:"+itemCounts[itemList[cursor[0][0]]], 123, 173, 20, 0, this.fonts[0]);
            }
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[21], 0, 320-(67+26*cursor[0][1]), SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            // cursor[0][2] is the first visible entry; at most 3 rows are drawn, fewer at the end
            // of the list.
            for (int i = 0; i < 3 && cursor[0][2] + i < itemList.length; i++) {
                boolean isEquip = cursor[0][2] + i >= sellItems.length;
                int rowType = cursor[0][2] + i >= sellItems.length ? weapons[itemList[cursor[0][2] + i]][1] + 6 : itemList[cursor[0][2] + i];
                int rowId = isEquip ? itemList[cursor[0][2] + i] : rowType;
                // Row icons are looked up by the row's type, so equipment shows its kind's icon.
                drawSpriteFrames(assets, SpriteData.roleCache[30].frames[game.itemIcons[rowType]], 25, 320 + (0 - (67 + i * 26)), SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, 240, 320);
                if(i == cursor[0][1]){
                    if(isEquip){
                        // Equipment rows add the grade shown one higher and take their colour from
                        // the weapon kind; plain items are drawn white.
                        drawShadowedText(texts[4][rowType]+"+"+(weapons[rowId][11]+1), 105, 68+i*26, 17, graphics, this.fonts[0], isEquip ? codeColor(weapons[rowId][1]) : 16777215, 0, 0);
                    }else{
                        drawShadowedText(texts[4][rowType], 105, 68+i*26, 17, graphics, this.fonts[0], isEquip ? codeColor(weapons[rowId][1]) : 16777215, 0, 0);
                    }
                }else{
                    if(isEquip){
                        drawShadowedText(texts[4][rowType]+"+"+(weapons[rowId][11]+1), 105, 68+i*26, 17, graphics, this.fonts[0], isEquip ? codeColor(weapons[rowId][1]) : 16777215, 0, 0);
                    }else{
                        drawShadowedText(texts[4][rowType], 105, 68+i*26, 17, graphics, this.fonts[0], isEquip ? codeColor(weapons[rowId][1]) : 16777215, 0, 0);
                    }
                }
                // calcResalePrice's first argument is 1 for equipment and 0 for items; the last is the
                // quantity, here 1.
                drawText(""+this.game.calcResalePrice(isEquip ? 1 : 0, (byte) rowId, 1), 169, 68 + i * 26, 17, 0, this.fonts[0]);
            }
            game.drawFrame(panel.boxes[10], 25, 0 - (67 + 26 * cursor[0][1]));
            // The scroll bar follows the selected index against the full list, items and equipment
            // together.
            drawScrollBar(assets, 200, 49, cursor[0][0], itemList.length);
            if (selectedIsEquip){
                // Equipment shows its base attack from slotAttack by row and the kind's
                // description from texts[3].
                drawWrappedText(graphics, "基础攻击" + this.game.slotAttack[selectedId] + "，"+texts[3][weapons[selectedId][1]], 0, 20, 198, 26, 0xCD, this.fonts[0], 0);
                byte skillLevel = weapons[selectedId][10];
                byte magicLevel = weapons[selectedId][12];
                byte weaponType = weapons[selectedId][1];
                // weapons[...][10] of -1 means no weapon skill; otherwise weapons[...][9] picks one of
                // the 3 skillNames names.
                if (skillLevel == -1) {
                    // weapons[...][12] of -1 omits the second "+n" bonus.
                    if (magicLevel == -1) {
                        drawWrappedText(graphics, "无武器技，"+this.game.texts[1][0][13][weaponType], 0, 20, 224, 26, 200, this.fonts[0], 0);
                    } else {
                        drawWrappedText(graphics, "无武器技，"+this.game.texts[1][0][13][weaponType]+"+" + magicLevel, 0, 20, 224, 26, 200, this.fonts[0], 0);
                    }
                } else {
                    if (magicLevel == -1) {
                        drawWrappedText(graphics, skillNames[weapons[selectedId][9]] + "+" + skillLevel + "，"+this.game.texts[1][0][13][weaponType], 0, 20, 224, 26, 200, this.fonts[0], 0);
                    } else {
                        drawWrappedText(graphics, skillNames[weapons[selectedId][9]] + "+" + skillLevel + "，"+this.game.texts[1][0][13][weaponType] + "+" + magicLevel, 0, 20, 224, 26, 200, this.fonts[0], 0);
                    }
                }
            }else{
                drawWrappedText(graphics, texts[5][type], 0, 20, 198, 26, 205, this.fonts[0], 0);
            }
            drawText(""+player.money[0], 80, 264, 20, 0, this.fonts[0]);
        }else if (tradeState == 1 || ((tradeState == 2 || tradeState == 3) && type >= 21 && type <= 22)) {
            drawSpriteFrames(assets, SpriteData.roleCache[30].frames[game.itemIcons[type]], 28, 260, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
            drawText(""+texts[4][type]+"    "+this.game.calcResalePrice(0, (byte) selectedId, 1), 33+19, 85-17, 20, 0, this.fonts[0]);
            drawText("请选择出售数量:", 33, 94, 20, 0, this.fonts[0]);
            this.game.drawFrame(panel.boxes[7], 0, 0);
            drawText(""+this.game.vars[8], 114, 145,  17, 0, fonts[0]);
            // Total price for the chosen count in vars[8], from the same calcResalePrice used for the
            // unit price.
            drawText("共总价格:"+this.game.calcResalePrice(0, (byte) selectedId, this.game.vars[8]), 33, 199, 20, 0, fonts[0]);
            // The owned count is read through the selected list value.
            drawText("当前持有:"+itemCounts[itemList[cursor[0][0]]], 33, 226, 20, 0, fonts[0]);
            drawText(""+player.money[0], 80, 264, 20, 0, this.fonts[0]);
        }

        // State 2 asks to confirm the sale; the total shown comes from player.money[1].
        if (tradeState == 2) {
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[11], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawText("您出售了"+game.vars[8]+"个:", 140-20, 114-21, 17, 0, this.fonts[0]);
            drawSpriteFrames(assets, SpriteData.roleCache[30].frames[game.itemIcons[type]], 27 + 32, 129 + 72, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
            drawText(texts[4][type], 87, 119, 20, 0, this.fonts[0]);
            drawText("总价格:"+player.money[1], 120, 145, 17, 0, this.fonts[0]);
            drawText("确定出售吗?", 120, 171, 17, 0, fonts[0]);
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[73], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawShadowedText("出售", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
            drawShadowedText("取消", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
        }
        if (tradeState == 3) {
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            // result must be 0 (sold) or 1 (equipped, two lines); any other value is out of range.
            String[][] resultInfo = new String[][]{{"出售成功"}, {"装备中", "无法出售"}};
            if(result == 1){
                drawText(resultInfo[result][0], 120, 18*7, 17, 0, this.fonts[0]);
                drawText(resultInfo[result][1], 120, 154, 17, 0, this.fonts[0]);
            }else{
                drawText(resultInfo[result][0], 120, 18*8, 17, 0, this.fonts[0]);
            }
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
        }
    }

    //探索畫面繪制
    public final void drawMapScreen(Image[] imgs, int view, Actor panel, byte[] rooms, byte[][] doors, byte[] visited, byte[] roomSizes, int heroX, int heroY, int centerCol, int centerRow){
        // Draws the minimap: rooms as 16 px cells around the centre cell (centerCol, centerRow),
        // walls of visited rooms, the hero dot with a pulsing ring, and then either a legend (view
        // 0) or a hint (view 1).
        drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[18], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        graphics.setColor(13673568);
        //只绘制规定范围网格
        graphics.setClip(21, 33, 202, 206);
        //绘制总地图
        for (int i = 0; i < rooms.length; i+=5) {
            //保存大小
            byte w = roomSizes[rooms[i] << 1];
            // rooms holds five bytes per room: template id, column, row, and at offset 4 the kind;
            // roomSizes holds the width and height of each template. This first pass paints every
            // room 2 px larger on each side in white, leaving a white margin around each fill.
            byte h = roomSizes[(rooms[i] << 1) + 1];
            //实心底色
            graphics.setColor(0xFFFFFF);
            //白色外框
            graphics.fillRect(113 + (rooms[i + 1] - centerCol << 4) - 2, 142 - (rooms[i + 2] - centerRow + h << 4) - 2, (w << 4) + 4, (h << 4) + 4);
        }

        //绘制区域
        for (int i = 0; i < rooms.length; i+=5) {
            //保存大小
            byte w = roomSizes[rooms[i] << 1];
            // The second pass fills each room; rooms whose visited value is not 1 stay grey
            // whatever their kind.
            byte h = roomSizes[(rooms[i] << 1) + 1];
            //灰色
            graphics.setColor(0x3F3F3F);
            // visited is indexed per room (i / 5); only value 1 gets a kind colour and border,
            // others stay grey.
            if (visited[i / 5] == 1) {
                //普通
                if(rooms[i+4] == 0){
                    graphics.setColor(0x009F3C);
                }
                //传送点
                if(rooms[i+4] == 1){
                    graphics.setColor(0xFFB700);
                }
                //存档点
                if(rooms[i+4] == 2){
                    graphics.setColor(0x3DB4EB);
                }
                //BOSS
                if(rooms[i+4] == 3){
                    graphics.setColor(0xff0000);
                }
            }
            // Shift binds looser than minus, so this is (x - centerCol) * 16; cells are 16 px, and
            // y is flipped about 142. A room at (centerCol, centerRow) with h = 1 fills from
            // (113, 126) at 16x16.
            graphics.fillRect(113 + (rooms[i + 1] - centerCol << 4), 142 - (rooms[i + 2] - centerRow + h << 4), w << 4, h << 4);
            //白色边框
            if (visited[i / 5] == 1) {
                // Only rooms with visited 1 get the white outline, drawn over the fill edge.
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(113 + (rooms[i + 1] - centerCol << 4), 142 - (rooms[i + 2] - centerRow + h << 4), w << 4, h << 4);
            }
        }
        //绘制墙壁
        for (int i = 0; i < rooms.length; i += 5) {
            //地图单元格的宽高
            for (int j = 0; j < doors[rooms[i]].length; j+=3) {
                // Rooms with visited 0 draw no walls.
                if(visited[i / 5] != 0) {
                    //网格坐标
                    byte x = doors[rooms[i]][j];
                    // doors lists three bytes per wall cell of a template: the cell's x and y
                    // inside the room, and a bit set where 8 is right, 4 left, 1 top and 2 bottom.
                    // Walls are drawn for any visited value other than 0.
                    byte y = doors[rooms[i]][j + 1];
                    if (((doors[rooms[i]][j + 2] & 8) == 8)){
                        //右
                        int vtx = 113 + (rooms[i + 1] + x + 1 - centerCol << 4);
                        // A side wall runs along the cell edge, inset 3 px from each corner, with
                        // a 3 px white tick across each end.
                        int vty = 142 - (rooms[i + 2] + y + 1 - centerRow << 4) + 3;
                        int vtx2 = vtx;
                        int vty2 = 142 - (rooms[i + 2] + y - centerRow << 4) - 3;
                        //墙壁
                        graphics.setColor(0x006086);
                        graphics.drawLine(vtx, vty, vtx2, vty2);
                        //墙壁边框
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(vtx - 1, vty, vtx + 1, vty);
                        graphics.drawLine(vtx - 1, vty2, vtx + 1, vty2);
                    }

                    if (((doors[rooms[i]][j + 2] & 4) == 4)){
                        //左
                        int vtx = 113 + (rooms[i + 1] + x - centerCol << 4);
                        int vty = 142 - (rooms[i + 2] + y + 1 - centerRow << 4) + 3;
                        int vtx2 = vtx;
                        int vty2 = 142 - (rooms[i + 2] + y - centerRow << 4) - 3;

                        //墙壁及边框
                        graphics.setColor(0x006086);
                        graphics.drawLine(vtx, vty, vtx2, vty2);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(vtx - 1, vty, vtx + 1, vty);
                        graphics.drawLine(vtx - 1, vty2, vtx + 1, vty2);
                    }

                    if (((doors[rooms[i]][j + 2] & 1) == 1)){
                        //上
                        int vtx = 113 + (rooms[i + 1] + x - centerCol << 4) + 3;
                        // Top and bottom walls are inset 3 px at each end; the white end lines are
                        // single pixels because vty equals vty2.
                        int vty = 142 - (rooms[i + 2] + y + 1 - centerRow << 4);
                        int vtx2 = 113 + (rooms[i + 1] + x + 1 - centerCol << 4) - 3;
                        int vty2 = vty;
                        //墙壁及边框
                        graphics.setColor(0x006086);
                        graphics.drawLine(vtx, vty, vtx2, vty2);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(vtx, vty, vtx, vty2);
                        graphics.drawLine(vtx2, vty, vtx2, vty2);
                    }

                    if (((doors[rooms[i]][j + 2] & 2) == 2)) {
                        //下
                        int vtx = 113 + (rooms[i + 1] + x - centerCol << 4) + 3;
                        int vty = 142 - (rooms[i + 2] + y - centerRow << 4);
                        int vtx2 = 113 + (rooms[i + 1] + x + 1 - centerCol << 4) - 3;
                        int vty2 = vty;
                        //墙壁及边框
                        graphics.setColor(0x006086);
                        graphics.drawLine(vtx, vty, vtx2, vty2);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(vtx, vty, vtx, vty2);
                        graphics.drawLine(vtx2, vty, vtx2, vty2);
                    }
                }
            }
        }
        // The hero is a red 2 by 2 dot drawn after every room and wall, so it stays on top.
        graphics.setColor(0xFF0000);
        // Hero position is scaled by 16/320, so 320 world units make one 16 px cell; heroX = 640
        // lands 32 px right of the origin. 320 - 178 gives the same y origin of 142 as the rooms.
        graphics.fillRect(113+((heroX<<4)/320-(centerCol<<4)), 320-((heroY<<4)/320-(centerRow<<4))-178, 2, 2);

        // The same point goes to Utils.drawRoundDot with ringRadius, which then grows by 2 and
        // returns to 2 after 10.
        Utils.drawRoundDot(113+((heroX<<4)/320-(centerCol<<4)), 320-((heroY<<4)/320-(centerRow<<4))-178, this.ringRadius, 0xFFFFFF, graphics);
        this.ringRadius+=2;
        if (this.ringRadius > 10) {
            this.ringRadius = 2;
        }

        // view 0 is the full map with legend; 1 shows only the hint text.
        if(view == 0){
            // The legend strip covers y 257 to 320 in black before the three key swatches are
            // drawn.
            fillArea(0, 257, 240, 63, 0);
            graphics.setColor(0xff0000);
            graphics.fillRect(2, 276, 12, 12);
            graphics.setColor(0x3DB4EB);
            graphics.fillRect(62, 276, 12, 12);
            graphics.setColor(0xFFB700);
            graphics.fillRect(122, 276, 12, 12);
            graphics.setColor(13673568);
            graphics.drawString("BOSS", 17, 276, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("存档", 17 + 60, 276, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("传送", 17 + 60 * 2, 276, Graphics.TOP | Graphics.LEFT);
            // The text's bottom edge sits at y 319.
            graphics.drawString("当前探索度:" + game.sceneProgress[game.stage]+"%", 120, 298+21, Graphics.BOTTOM | Graphics.HCENTER);
            drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
            // Box 5 of the panel is drawn last, over the legend.
            this.game.drawFrame(panel.boxes[5], 0, 0);
        } else if(view == 1){
            drawText("按0键可查看小地图",120, 260, 17, 0xFFFFFF, this.fonts[0]);
        }
    }
    //菜单畫面繪制
    public final void drawMainMenu(byte[][] menu, int phase, Actor panel, Image[] imgs, Image[] moonImgs) {
        // A positive vars[34] adds "继续游戏" as item 1, shifting every later item down one index.
        if (this.game.vars[34] > 0) {
            // mainMenuItems has nine entries and mainMenuItemsAlt eight; the cursor in menu[0][0]
            // must stay inside the list chosen here.
            this.listItems = this.mainMenuItems;
        } else {
            this.listItems = this.mainMenuItemsAlt;
        }
        // Box 3 is drawn first; box 0 or 1 then goes on top at the same point.
        this.game.drawFrame(panel.boxes[3], 120, -160);
        // Menu text and the clear-confirm dialog appear only when vars[73] is 1.
        if (this.game.vars[73] != 1) {
            this.game.drawFrame(panel.boxes[0], 120, -160);
        } else {
            this.game.drawFrame(panel.boxes[1], 120, -160);
            if (this.game.vars[34] > 0) {
                // The empty entry, 5 in the full menu or 4 in the short one, shows
                // GameMIDlet.GameCenterName in red; the empty string drawn after it adds nothing.
                if (menu[0][0] == 5) {
                    this.drawText(""+GameMIDlet.GameCenterName, 120, 268, 17, 0xFF0000, Utils.fonts[0]);
                }
            } else if (menu[0][0] == 4) {
                this.drawText(""+GameMIDlet.GameCenterName, 120, 268, 17, 0xFF0000, Utils.fonts[0]);
            }
            this.drawText(this.listItems[menu[0][0]], 120, 268, 17, 0xFFFFFF, this.fonts[0]);
            if (phase == 1) {
                // Phase 1 adds the new-game confirmation panel at the bottom over the menu text.
                this.drawClearConfirm();
            }
        }
        //月亮动画
        if (++moonFrame >= 10) {
            // moonFrame is a static count; since the wrap value 10 is even, moonFrame % 2 still
            // alternates on every call, switching the moon image each frame.
            moonFrame = 0;
        }
        if(phase != 1){
            // The moon is pinned to the lower-right corner; it is hidden while the confirm dialog
            // shows.
            graphics.drawImage(moonImgs[moonFrame%2], 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    //保存存档畫面
    public final void drawStorageStatus(Image[] imgs, int phase) {
        // Phase 0 shows the saving message and phase 1 the two-line success message; other phases
        // draw nothing.
        if (phase == 0) {
            drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawShadowedText("存储中……", 120, 18*8, 17, graphics, this.fonts[0], 16777215, 0, 0);
        }else if (phase == 1) {
            drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            // Two lines centered on 144, (lineHeight + 4) apart; lineHeight = 16 puts them at 134 and 154.
            drawShadowedText("存储成功", 120, 18*8 - (lineHeight + 4) / 2, 17, graphics, this.fonts[0], 16777215, 0, 0);
            drawShadowedText("生命魔力全满", 120, 18*8 + (lineHeight + 4) / 2, 17, graphics, this.fonts[0], 16777215, 0, 0);
        }
    }
    //升級畫面
    public final void drawLevelUp(Image[] imgs, Actor panel, SpriteData hero) {
        drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[12], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(panel.boxes[4], 0, 0);
        drawShadowedText("角色等级提升！", 120, 90, 17, graphics, this.fonts[0], 16777215, 0, 0);
        // Index 2 of each hero array is the value before the level-up and index 0 the new one.
        // '#2' colours the new value with palette entry 2, and '#n#0' starts a new line back in
        // the base colour.
        String s = "等级:"+hero.levels[2]+"-->#2"+hero.levels[0]+"#n#0"+
                    "生命:"+hero.hp[2]+"-->#2"+hero.hp[0]+"#n#0"+
                    "魔力:"+hero.mp[2]+"-->#2"+hero.mp[0]+"#n#0"+
                    "攻击:"+hero.attack[2]+"-->#2"+hero.attack[0]+"#n#0"+
                    "防御:"+hero.defense[2]+"-->#2"+hero.defense[0];
        // maxWidth 370 is wider than the screen, so lines break only at the '#n' marks.
        drawWrappedText(graphics, s, 0, 18*2-1, 114, 24, 370, this.fonts[0], 0);
    }


    
    /**
     * Shows the weapon stats at level oldRank beside the stats at hero.weaponRank. Both values come
     * from the same formula, so the two numbers can only differ by the level argument.
     */
    public final void drawWeaponUpgrade(final Image[] array, final Actor panel, final int oldRank, final SpriteData hero) {
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[12], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(panel.boxes[4], 0, 0);
        drawShadowedText("\u6b66\u5668\u7b49\u7ea7\u63d0\u5347\uff01", 120, 90, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 0, 0);
        // Divide last: the product is computed with pow(..., level - 1) and then divided by
        // pow(100, level - 1), so integer truncation happens once, at the end. The bracketed
        // suffix is appended only when weaponRank >= 4.
        final StringBuffer b = new StringBuffer().append("\u7b49\u7ea7:").append(oldRank).append("-->#2").append(hero.weaponRank).append((hero.weaponRank >= 4) ? "#1(\u6ee1\u7ea7)" : "").append("#n#0\u653b\u51fb:").append(this.game.slotAttack[hero.stance] * MathUtil.pow(this.game.typeGrowth[hero.lastDirection] * this.game.levelRates[1][hero.enchantLevel] / 100, oldRank - 1) / MathUtil.pow(100, oldRank - 1)).append("-->#2");
        // Same expression as the "before" value with hero.weaponRank in place of oldRank. It is split
        // out so the divisor on the next line uses the same level.
        final int newProduct = this.game.slotAttack[hero.stance] * MathUtil.pow(this.game.typeGrowth[hero.lastDirection] * this.game.levelRates[1][hero.enchantLevel] / 100, hero.weaponRank - 1);
        // Both values use the same slotAttack, growth and grade, so they differ only through the
        // level exponent.
        drawWrappedText(GameMenuCanvas.graphics, b.append(newProduct / MathUtil.pow(100, hero.weaponRank - 1)).toString(), 0, 50, 114, 24, 340, this.fonts[0], 0);
        drawWrappedText(GameMenuCanvas.graphics, "\u606d\u559c\uff01\u60a8\u83b7\u5f97\u4e00\u6b21\u6b66\u5668\u9644\u9b54\u673a\u4f1a\uff01\u53ea\u6709\u6b66\u5668\u5347\u7ea7\u624d\u53ef\u9644\u9b54\u3002", 0, 40, 162, 24, 165, this.fonts[0], 0);
    }

    /**
     * Each call advances choices[0] by one, and the lines appear at thresholds 10, 20, 30 …
     * 70. The timer stops at 71, so once a line shows it stays.
     */
    public final void drawChallengeResult(final Image[] array) {
        // the timer reveals the result lines one after another
        if (this.game.choices[0] <= 70) {
            // The counter stops at 71, one past the last threshold, so it does not grow without
            // end while the screen stays open.
            this.game.choices[0]++;
        }
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        GameMenuCanvas.graphics.setClip(0, 0, 240, 320);
        GameMenuCanvas.graphics.setFont(this.fonts[0]);
        GameMenuCanvas.graphics.setColor(0);
        // Each challenge stage compares this run's value, index 0, with the stored best, index 1.
        // Stages 13, 23 and 26 count lower as better and show the minimum; stages 16, 20 and 29
        // show the maximum. The record banner needs a strict improvement.
        if (this.game.stage == 13) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u6076\u9b54\u901f\u5ea6", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                // Ticks convert to seconds at 80 ms per tick with integer math, so 1250 ticks show
                // 100.
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.timeRecords[0] * 80 / 1000).append("\u79d2").toString(), 120, 108, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 40) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append(((this.game.timeRecords[0] >= this.game.timeRecords[1]) ? this.game.timeRecords[1] : this.game.timeRecords[0]) * 80 / 1000).append("\u79d2").toString(), 120, 132, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.timeRecords[0] < this.game.timeRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u5230100\u79d2\u53ef\u83b7\uff1a", 120, 180, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u51b7\u8840\u9644\u9b54", 120, 204, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (this.game.stage == 16) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u7edd\u5883\u72c2\u66b4", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.scoreRecords[0]).append("\u6740").toString(), 120, 108, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 40) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append((this.game.scoreRecords[0] <= this.game.scoreRecords[1]) ? this.game.scoreRecords[1] : this.game.scoreRecords[0]).append("\u6740").toString(), 120, 132, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.scoreRecords[0] > this.game.scoreRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u52301000\u6740\uff1a", 120, 180, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u72c2\u66b4\u9644\u9b54", 120, 204, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (this.game.stage == 20) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u9b3c\u9b45\u8fde\u73af", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.comboRecords[0]).append("\u8fde").toString(), 120, 108, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 40) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append((this.game.comboRecords[0] <= this.game.comboRecords[1]) ? this.game.comboRecords[1] : this.game.comboRecords[0]).append("\u8fde").toString(), 120, 132, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.comboRecords[0] > this.game.comboRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u52301000\u8fde\uff1a", 120, 180, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u8fde\u73af\u9644\u9b54", 120, 204, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (this.game.stage == 23) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u6cf0\u5766\u795e\u529b", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.distanceRecords[0]).append("\u51fb").toString(), 120, 108, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 40) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append((this.game.distanceRecords[0] >= this.game.distanceRecords[1]) ? this.game.distanceRecords[1] : this.game.distanceRecords[0]).append("\u51fb").toString(), 120, 132, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.distanceRecords[0] < this.game.distanceRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u523010\u51fb\u4ee5\u5185\uff1a", 120, 180, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u6124\u6012\u9644\u9b54", 120, 204, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (this.game.stage == 26) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u5b8c\u7f8e\u65e0\u7455", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.pointRecords[0]).append("\u4f24").toString(), 120, 108, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 40) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append((this.game.pointRecords[0] >= this.game.pointRecords[1]) ? this.game.pointRecords[1] : this.game.pointRecords[0]).append("\u4f24").toString(), 120, 132, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.pointRecords[0] < this.game.pointRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u5230500\u4f24\uff1a", 120, 180, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u593a\u9b42\u9644\u9b54", 120, 204, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (this.game.stage == 29) {
            if (this.game.choices[0] >= 10) {
                drawShadowedText("\u6311\u6218\uff1a\u65e0\u9650\u56de\u5eca", 120, 60, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 30) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u672c\u6b21\u6210\u7ee9\uff1a").append(this.game.killRecords[0]).append("\u5c42").toString(), 120, 108, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 40) {
                GameMenuCanvas.graphics.drawString(new StringBuffer().append("\u6700\u597d\u6210\u7ee9\uff1a").append((this.game.killRecords[0] <= this.game.killRecords[1]) ? this.game.killRecords[1] : this.game.killRecords[0]).append("\u5c42").toString(), 120, 132, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.killRecords[0] > this.game.killRecords[1] && this.game.choices[0] >= 50) {
                drawShadowedText("\u7a81\u7834\u8bb0\u5f55", 120, 156, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 16711680, 0);
            }
            if (this.game.choices[0] >= 60) {
                GameMenuCanvas.graphics.drawString("\u6210\u7ee9\u8fbe\u5230100\u5c42\uff1a", 120, 180, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.game.choices[0] >= 70) {
                GameMenuCanvas.graphics.drawString("\u795e\u7ea7\u5e78\u8fd0\u9644\u9b54", 120, 204, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // This line appears for every stage from threshold 20, between the title at 60 and the
        // score lines from 108.
        if (this.game.choices[0] >= 20) {
            GameMenuCanvas.graphics.drawString("\u6311\u6218\u6210\u529f", 120, 84, Graphics.TOP | Graphics.HCENTER);
        }
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("\u786e\u5b9a", 3, 301, 20, GameMenuCanvas.graphics, this.fonts[0], 16777215, 7213836, 0);
    }
    
    /**
     * Shows a four-line notice centred from y 90 with the level the player has in challenge
     * stages.
     */
    public final void drawChallengeIntro(final Image[] array, final Actor panel) {
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[12], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(panel.boxes[4], 0, 0);
        // The level shown is player.levels[0]. It is inserted into the second of four
        // lines spaced 24 px from y 90.
        final String[] lines = { "\u6311\u6218\u5173\u4e2d\uff0c\u4eba\u7269", new StringBuffer().append("\u7b49\u7ea7\u4f1a\u53d8\u6210").append(this.game.player.levels[0]).toString(), "\u7ea7\uff0c\u79bb\u5f00\u6311\u6218\u5173", "\u540e\u4f1a\u81ea\u52a8\u8fd8\u539f\u3002" };
        setupGraphics(0, this.fonts[0]);
        for (int i = 0; i < lines.length; ++i) {
            GameMenuCanvas.graphics.drawString(lines[i], 120, 90 + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * bossId starts at 14, so bossInfo is indexed by bossId - 14. Only rows with three entries can
     * be drawn, so bossId must map to one of those.
     */
    public final void drawEnemyInfo(final Image[] array, final Actor panel, final short bossId, final int dropType) {
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[12], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(panel.boxes[4], 0, 0);
        // Fourteen rows, one for each bossId from 14 to 27; rows 0, 3, 5, 6 and 9 are empty
        // arrays.
        final String[][] bossInfo = { new String[0],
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
        drawShadowedText(bossInfo[bossId - 14][0], 120, 90, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 0, 0);
        setupGraphics(0, this.fonts[0]);
        // The second entry of the row is drawn in black below the shadowed title.
        GameMenuCanvas.graphics.drawString(bossInfo[bossId - 14][1], 120, 114, Graphics.TOP | Graphics.HCENTER);
        // Only in this case are the drop label, the item name coloured by codeColor(dropType) and the
        // row's third entry in red (0xFF0000) drawn. dropType indexes texts[1][0][1].
        if (bossId != 14) {
            GameMenuCanvas.graphics.drawString("\u5934\u76ee\u6389\u843d:", 40, 138, Graphics.TOP | Graphics.LEFT);
            // dropType indexes the name list in game.texts[1][0][1], which drawItemPanel also uses
            // for new weapons, and picks the colour through codeColor.
            drawShadowedText(this.game.texts[1][0][1][dropType], 120, 162, 17, GameMenuCanvas.graphics, this.fonts[0], codeColor(dropType), 0, 0);
            drawText(bossInfo[bossId - 14][2], 120, 186, 17, 16711680, this.fonts[0]);
        }
    }
    
    public final void drawTimeRecord(final Image[] array, final int ticks, final short heading) {
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[76], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        // Hours, minutes and seconds all come from timeParts, so 45000 ticks, 3600 s, read as 1, 0
        // and 0.
        splitTime(ticks, this.timeParts);
        // heading 0 and 1 each have a title, and any other value draws only the
        // background.
        if (heading == 0) {
            drawText("\u51fb\u6740\u65f6\u95f4:", 120, 180, 17, 0, this.fonts[0]);
            drawText(new StringBuffer().append(this.timeParts[0]).append("\u65f6").append(this.timeParts[1]).append("\u5206").append(this.timeParts[2]).append("\u79d2").toString(), 120, 204, 17, 0, this.fonts[0]);
        }
        else if (heading == 1) {
            drawText("\u8bb0\u5f55\u66f4\u65b0!", 120, 180, 17, 0, this.fonts[0]);
            drawText(new StringBuffer().append(this.timeParts[0]).append("\u65f6").append(this.timeParts[1]).append("\u5206").append(this.timeParts[2]).append("\u79d2").toString(), 120, 204, 17, 0, this.fonts[0]);
        }
    }

    /**
     * Anchor 40 is BOTTOM | RIGHT, pinning the label to the lower-right corner in dark grey.
     */
    public final void drawSkipButton() {
        drawText("\u8df3\u8fc7(onihotBT)", 240, 320, 40, 4144959, this.fonts[0]);
    }
    
    private void drawClearConfirm() {
        fillArea(0, 244, 240, 76, 0);
        // The panel fills y 244 to 320; its outline is 239 by 75, so the extra pixel of drawRect
        // still lands on screen.
        drawFrame(0, 244, 239, 75, 16777215);
        final String[] array = { "\u65b0\u6e38\u620f\u4f1a\u6e05\u9664\u65e7\u5b58\u6863", "\u662f\u5426\u786e\u5b9a?" };
        for (int i = 0; i < array.length; ++i) {
            drawText(array[i], 120, 254 + i * 22, 17, 16777215, this.fonts[0]);
        }
        // The left label sits 5 px from the left edge and lineHeight above the bottom.
        drawText("\u662f", 5, 320 - this.lineHeight, 20, 16777215, this.fonts[0]);
        // Right-edge placement depends on charWidth and lineHeight already holding the label
        // metrics. With a width of 20 the label starts at x 215.
        drawText("\u5426", 240 - this.charWidth - 5, 320 - this.lineHeight, 20, 16777215, this.fonts[0]);
    }
    
    public final void drawDialog(final Image[] array, final byte tipIndex) {
        // The whole screen is cleared first, so nothing of the scene shows behind the dialog.
        fillArea(0, 0, 240, 320, 0);
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        // vars[123] picks the content: 1 shows failText, and 2 shows tipLines[tipIndex],
        // calls game.refresh() and adds a second, right-anchored key. Any other value shows only
        // the confirm key.
        if (this.game.vars[123] == 1) {
            for (int i = 0; i < this.failText.length; ++i) {
                drawText(this.failText[i], 120, 122 + i * 24, 17, 0, this.fonts[0]);
            }
        }
        else if (this.game.vars[123] == 2) {
            for (int i = 0; i < this.tipLines[tipIndex].length; ++i) {
                drawText(this.tipLines[tipIndex][i], 120, 122 + i * 24, 17, 0, this.fonts[0]);
            }
            // refresh is called on every draw while vars[123] is 2, not only once.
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
        // The image from slot 57 is drawn at scrollY. While scrollY is negative the bands above 80
        // and below 200 are blacked out over it, leaving a window from y 80 to 200.
        GameMenuCanvas.graphics.drawImage(array[this.game.imageSlots[57][0]], 0, this.scrollY, Graphics.TOP | Graphics.LEFT);
        // Anchor 40 is BOTTOM | RIGHT, so the return label sits in the lower-right corner.
        drawText("\u8fd4\u56de", 240, 320, 40, 16777215, this.fonts[0]);
        if (this.scrollY < 0) {
            fillArea(0, 0, 240, 80, 0);
            fillArea(0, 200, 240, 120, 0);
        }
    }

    public final void drawComboReveal(final Image[] array, final byte[][] weapons) {
        // animTick is not reset in this method. Slot 0's icon shows at once and its frame at 12,
        // slot 1's icon at 24 and frame at 36, slot 2's icon at 48 and frame at 60, the combo at
        // 72 and the final box at 84.
        this.animTick++;
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[76], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[31], 0, 288, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        // matchTriple returns -1 when nothing is pending. The 0..26 check below guards the
        // comboNames lookup, and the frame drawn is 45 + index.
        if (this.game.matchTriple(this.game.comboIndices) != -1 && this.animTick >= 72) {
            this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[45 + this.game.matchTriple(this.game.comboIndices)], 0, 288, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            this.game.comboResult = this.game.matchTriple(this.game.comboIndices);
            if (this.game.comboResult >= 0 && this.game.comboResult <= 26) {
                drawShadowedText("" + this.comboNames[this.game.comboResult], 60, 190, 17, GameMenuCanvas.graphics, this.fonts[0], 16777215, 0, 0);
            }
        }
        // the three slots appear one after another as the tick grows
        for (int i = 0; i < 3; ++i) {
            if (i == 0) {
                if (this.animTick >= 12) {
                    // enchantTier selects a block of three frames, and the slot adds 0, 1 or 2.
                    // Group 2 gives frames 28, 29 and 30.
                    this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[22 + MathUtil.enchantTier(weapons[this.game.player.stance][3 + (i << 1) + 1]) * 3], 0, 288, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                }
                // Slot 0's icon and name are drawn from the first tick; the other slots wait for
                // their own thresholds.
                this.drawSpriteFrames(array, SpriteData.roleCache[30].frames[this.game.enchantIcons[weapons[this.game.player.stance][3 + i * 2 + 1]]], 100, 320 - (170 + i * 24), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
                drawShadowedText(this.game.texts[1][0][6][weapons[this.game.player.stance][3 + (i << 1) + 1]], 140, 178 + i * 24 - 7, 20, GameMenuCanvas.graphics, this.fonts[0], levelColor(weapons[this.game.player.stance][3 + (i << 1) + 1]), 0, 0);
            }
            else if (i == 1) {
                if (this.animTick >= 36) {
                    this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[23 + MathUtil.enchantTier(weapons[this.game.player.stance][3 + (i << 1) + 1]) * 3], 0, 288, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                }
                if (this.animTick >= 24) {
                    this.drawSpriteFrames(array, SpriteData.roleCache[30].frames[this.game.enchantIcons[weapons[this.game.player.stance][3 + i * 2 + 1]]], 100, 320 - (170 + i * 24), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
                    drawShadowedText(this.game.texts[1][0][6][weapons[this.game.player.stance][3 + (i << 1) + 1]], 140, 178 + i * 24 - 7, 20, GameMenuCanvas.graphics, this.fonts[0], levelColor(weapons[this.game.player.stance][3 + (i << 1) + 1]), 0, 0);
                }
            }
            else if (i == 2) {
                if (this.animTick >= 60) {
                    this.drawSpriteFrames(array, SpriteData.roleCache[29].frames[24 + MathUtil.enchantTier(weapons[this.game.player.stance][3 + (i << 1) + 1]) * 3], 0, 288, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                }
                if (this.animTick >= 48) {
                    this.drawSpriteFrames(array, SpriteData.roleCache[30].frames[this.game.enchantIcons[weapons[this.game.player.stance][3 + i * 2 + 1]]], 100, 320 - (170 + i * 24), SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
                    drawShadowedText(this.game.texts[1][0][6][weapons[this.game.player.stance][3 + (i << 1) + 1]], 140, 178 + i * 24 - 7, 20, GameMenuCanvas.graphics, this.fonts[0], levelColor(weapons[this.game.player.stance][3 + (i << 1) + 1]), 0, 0);
                }
            }
        }
        if (this.animTick >= 84) {
            // Box 6 of game.cursor, rather than a parameter, is drawn once the reveal is over.
            this.game.drawFrame(this.game.cursor.boxes[6], 0, 0);
        }
    }


    public final void drawStory(Image[] images, String[][][] strings, int x, int y, int index) {
        // Clears to black, then draws every grid unit that is active and whose animation is not
        // done, with the camera at 0, 0.
        GameMenuCanvas.fillArea(0, 0, 240, 320, 0);
        if (this.game.grid != null && this.game.grid.length > 0) {
            int row = 0;
            while (row < this.game.grid.length) {
                int col = 0;
                while (col < this.game.grid[row].length) {
                    if (this.game.grid[row][col] != null && !this.game.grid[row][col].animDone && this.game.grid[row][col].active) {
                        this.drawUnit(this.game.grid[row][col], this.game.images, 0, 0);
                    }
                    ++col;
                }
                ++row;
            }
        }
        if (this.storyIndex >= 0) {
            String[][] lines = strings[this.storyIndex];
            int textX = 20;
            int color = 0;
            int textY = 220;
            int step = 10;
            int colorMode = 1;
            int lineIndex = 1;
            Graphics g = GameMenuCanvas.graphics;
            // fade the line in, hold it for a few frames, fade it out, then move to the next line
            if (this.fadePhase == 0) {
                // Fade-in adds 20 per draw and clamps to 255: 0, 20, ..., 240, then 255, so it
                // takes 13 draws, after which phase 1 holds for 5 draws.
                if (this.fadeLevel <= 255) {
                    this.fadeLevel += step * 2;
                    if (this.fadeLevel >= 255) {
                        this.fadeLevel = 255;
                        this.fadePhase = 1;
                    }
                }
            } else if (this.fadePhase == 1) {
                this.fadeLevel = 255;
                this.holdCounters[0] = this.holdCounters[0] + 1;
                if (this.holdCounters[0] == 5) {
                    this.fadePhase = 2;
                    this.holdCounters[0] = 0;
                }
            } else if (this.fadePhase == 2 && this.fadeLevel >= 0) {
                // Fade-out subtracts 10 per draw, so it takes 26 draws from 255 to 0 after the
                // clamp.
                this.fadeLevel -= step;
                if (this.fadeLevel <= 0) {
                    this.fadeLevel = 0;
                    this.fadePhase = 0;
                    // storyLine indexes the current story entry. After the last entry has faded
                    // out, the next stage starts instead of advancing.
                    if (this.storyLine < lines.length - 1) {
                        this.storyLine = this.storyLine + 1;
                    } else {
                        // runStage is called when the last entry has faded out; storyLine stays at
                        // the last entry.
                        this.game.runStage();
                    }
                }
            }
            // The grey level is set here and drawWrappedText keeps it, because colorMode 1 skips
            // its own setColor.
            g.setColor(this.fadeLevel, this.fadeLevel, this.fadeLevel);
            // Column 1 of the story entry holds the text, wrapped at 200 px from x 20, y 220.
            this.drawWrappedText(g, lines[this.storyLine][lineIndex], color, textX, textY, this.lineHeight, 200, this.fonts[0], colorMode);
        }
        // Story pages 1, 3, 6, 8 and 9 add role 40 frame 0 at (120, 120) and page-specific pieces,
        // but only when that role is loaded.
        if ((this.storyIndex == 1 || this.storyIndex == 3 || this.storyIndex == 6 || this.storyIndex == 8 || this.storyIndex == 9) && SpriteData.roleCache[40] != null) {
            this.drawSpriteFrames(images, SpriteData.roleCache[40].frames[0], 120, 120, SpriteData.roleCache[40].modules, (byte)1, 0, 0, 40, 0, 0, 240, 320);
            switch (this.storyIndex) {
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
     * Draws the overlay for an event code. meta[code][1] is the kind and meta[code][2] the entry:
     * kind 0 floats a label over the player, 8 shows a hidden-effect text, 9 a confirmation panel
     * in game state 7, and kinds 1 to 6, 15 and 16 a message box. A code of 0 or less draws
     * nothing.
     */
    public final void drawItemPanel(Actor actor, Actor hero, short itemId, short action, int code, short[][] meta, String[][][][] texts, Image[] images) {
        int level;
        String skillTitle = "\u6fc0\u6d3b\u4e86\u9690\u85cf\u6548\u679c\uff1a#n";
        if (code > 0) {
            this.drawText(this.hintText, -20, -30, 24, 0xFF0000, this.fonts[0]);
            if (meta[code][1] == 0) {
                if (this.game.eventActive) {
                    // The label is placed at the player's screen position, using cameraPos
                    // together with vars[19] and vars[20], and is drawn only while eventActive is
                    // set.
                    this.drawShadowedText(this.game.skillLabels[code - 18], this.game.player.x - this.game.cameraPos[0] - this.game.vars[19], - this.game.player.y + 230 + this.game.cameraPos[1] + this.game.vars[20], 0x11, graphics, this.fonts[0], 0xFFD900, 0, 0);
                }
                this.game.drawFrame(actor.boxes[5], this.game.player.x, this.game.player.y + 80);
            } else if (meta[code][1] == 8) {
                // vars[43] picks the variant of the text entry.
                String hiddenTitle = texts[0][0][meta[code][2]][this.game.vars[43]];
                if (itemId > 0) {
                    // Entries 53 to 79 are hidden combo effects: the entry minus 53 indexes
                    // comboNames and the combo texts, and the entry minus 53 plus 40 the scrolling
                    // detail text.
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
                        this.drawWrappedText(graphics, skillTitle + hiddenTitle + this.comboNames[meta[code][2] - 53] + this.game.texts[1][0][2][meta[code][2] - 53], 0, 10, 172, 21, 225, this.fonts[0], 0);
                        this.drawClippedText(0, 10, 214, 220, 21, 10, this.game.texts[1][0][7][meta[code][2] - 53 + 40], 0);
                        // The wrap width follows the detail text's length, so the ticker restarts
                        // once that text has passed the window.
                        this.scrollOffsets[1] = this.game.texts[1][0][7][meta[code][2] - 53 + 40].length() * this.charWidth;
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
                    // Codes 201 and 202 show a question that depends on the stage: stage 2, stage
                    // 29 in room 0 or 2, or else the lines of texts[0][1] for the entry, 26 px
                    // apart.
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
                        // vars[122] of -1 shows the training-area offer with its price from
                        // player.money[1]; any other value picks the lines of tipData.
                        if (this.game.vars[122] == -1) {
                            this.drawText("\u7ec3\u7ea7\u533a\u62e5\u67093\u500d\u7ecf\u9a8c\uff01", 120, 90, 17, 0, this.fonts[0]);
                            this.drawText("\u6bcf\u6b21\u8fdb\u5165\u53ef\u4ee5\u62e5\u6709", 120, 114, 17, 0, this.fonts[0]);
                            this.drawText("3\u5206\u949f\u7684\u7ec3\u7ea7\u65f6\u95f4", 120, 138, 17, 0, this.fonts[0]);
                            this.drawText("\u9700\u8981\u82b1\u8d39\uff1a" + this.game.player.money[1], 120, 162, 17, 0, this.fonts[0]);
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
                        // Codes 189 to 198 announce a new weapon of kind code - 189, so 192 is
                        // kind 3; its stats come from slotTable row vars[12].
                        level = code - 189;
                        this.drawText("\u83b7\u5f97\u65b0\u6b66\u5668:", 40, 90, 20, 0, this.fonts[0]);
                        this.drawShadowedText(texts[1][0][1][level], 120, 114, 17, graphics, this.fonts[0], GameMenuCanvas.codeColor(level), 0, 0);
                        // The crit rate is the kind's base rate scaled by levelRates[0] at the new
                        // weapon's grade; 10 at 150 percent gives 15.
                        this.drawWrappedText(graphics, "\u54c1\u8d28+" + (this.game.slotTable[this.game.vars[12]][11] + 1) + "," + "\u66b4\u51fb" + this.game.critRates[level][1] * this.game.levelRates[0][this.game.slotTable[this.game.vars[12]][11]] / 100 + "%", 0, 40, 138, 24, 160, this.fonts[0], 0);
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
                    // Codes 9 panels all end with the confirm and cancel keys, including codes
                    // with no message of their own.
                    this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                    this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                    this.drawShadowedText("\u786e\u5b9a", 3, 301, 20, graphics, this.fonts[0], 0xFFFFFF, 0x6E130C, 0);
                    this.drawShadowedText("\u53d6\u6d88", 237, 301, 24, graphics, this.fonts[0], 0xFFFFFF, 0x6E130C, 0);
                }
            } else if (meta[code][1] > 0 && meta[code][1] <= 6 || meta[code][1] == 16 || meta[code][1] == 15) {
                level = 0;
                // The kind picks which texts table holds the message: kinds 1 to 6 map to tables
                // 2, 5, 6, 7, 8 and 9, 15 maps to 3, and 16 stays at 0.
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
                // itemId 0 draws only box 9 of hero; any other value draws the full message box.
                if (itemId == 0) {
                    this.game.drawFrame(hero.boxes[9], 0, 0);
                } else {
                    this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[76], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                    if (action == 0) {
                        this.game.drawFrame(hero.boxes[6], 0, 0);
                    }
                    this.setupGraphics(0, this.fonts[0]);
                    // Kind 16 with code 14 shows a tip chosen by timers[10] instead of a table
                    // entry.
                    if (meta[code][1] == 16 && code == 14) {
                        this.drawWrappedText(graphics, this.game.tipData[this.game.timers[10]][0], 0, 10, 172, 21, 225, this.fonts[0], 0);
                    } else {
                        short spriteId;
                        // Column 0 of the entry is parsed as a role 33 frame id, and a negative id
                        // shows no picture; a value that is not a number makes parseShort throw
                        // NumberFormatException.
                        if ((spriteId = Short.parseShort(texts[level][meta[code][2]][this.game.vars[43]][0])) >= 0) {
                            this.drawSpriteFrames(images, SpriteData.roleCache[33].frames[spriteId], 0, 320, SpriteData.roleCache[33].modules, (byte)1, 0, 0, 33, 0, 0, 240, 320);
                        }
                        this.drawWrappedText(graphics, texts[level][meta[code][2]][this.game.vars[43]][1], 0, 10, 172, 21, 225, this.fonts[0], 0);
                    }
                }
            }
        }
    }

    /**
     * Asks whether to turn sound on, with the yes label at the left, the no label one character
     * width from the right edge, and a note centred at y 265.
     */
    public final void drawSoundPrompt(Image[] images) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.drawText("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", 120, 150, 17, 0, this.fonts[0]);
        this.drawText("\u662f", 5, 320 - this.lineHeight, 20, 0, this.fonts[0]);
        this.drawText("\u5426", 240 - this.charWidth - 5, 320 - this.lineHeight, 20, 0, this.fonts[0]);
        this.drawText("\u5173\u95ed\u58f0\u97f3\u8fd0\u884c\u4f1a\u66f4\u6d41\u7545", 120, 265, 17, 0, this.fonts[0]);
        GameMenuCanvas.drawFrame(40, 60, 160, 200, 0);
    }

    /**
     * Covers the whole screen with color. Below alpha 255 it draws a translucent polygon through
     * DirectGraphics with the colour packed as (alpha << 24) + color; at 255 and above it fills
     * opaquely. color must keep its top byte 0, or the sum spills into the alpha.
     */
    public static void fadeScreen(int alpha, int color, int x, int y, int width, int height, Graphics out) {
        Graphics g = graphics;
        // Corner lists for the polygon: x {0, 240, 240, 0} and y {0, 0, 320, 320}, the four screen
        // corners.
        int[][] positions = new int[][]{{0, 240, 240, 0}, {0, 0, 320, 320}};
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, 240, 320);
        if (alpha < 255) {
            dg.fillPolygon(positions[0], 0, positions[1], 0, 4, (alpha << 24) + color);
        } else {
            g.setColor(color);
            g.fillRect(0, 0, 240, 320);
        }
    }

    /**
     * Converts ticks of 80 ms to hours, minutes and seconds in out[0] to out[2]: 4500 ticks are
     * 360 s, giving 0, 6 and 0. ticks * 80 overflows int above 26,843,545 ticks.
     */
    private void splitTime(int ticks, int[] out) {
        int totalSeconds = ticks * 80 / 1000;
        out[0] = totalSeconds / 3600;
        out[1] = (totalSeconds - out[0] * 3600) / 60;
        out[2] = totalSeconds - out[0] * 3600 - out[1] * 60;
    }

    /**
     * Prefixes one zero below 10, so 5 gives "05" and 12 gives "12"; a negative value also gets
     * the zero, so -3 gives "0-3".
     */
    private static String padTwo(int value) {
        return "" + (value < 10 ? "0" : "") + value;
    }

    /**
     * Draws the settings page with a volume meter of four outlined steps 4, 8, 12 and 16 px tall,
     * bottom-aligned at 150 + font height - 3, starting right after the label.
     */
    public final void drawSettings(Image[] images, MediaPlayerHelper mediaPlayerHelper) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        graphics.setFont(this.fonts[0]);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        int labelWidth = this.fonts[0].stringWidth("\u80cc\u666f\u97f3\u4e50 : ");
        graphics.drawString("\u8bbe\u7f6e\u9009\u9879", 120, 40, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u80cc\u666f\u97f3\u4e50 : ", 46, 150, Graphics.TOP | Graphics.LEFT);
        // getVolume((byte) 1) gives the level, and each level fills one more step from the left,
        // so 2 fills the 4 and 8 px steps.
        byte volume = MediaPlayerHelper.getVolume((byte)1);
        GameMenuCanvas.graphics.setColor(0);
        GameMenuCanvas.graphics.drawRect(46 + labelWidth, 150 + this.fonts[0].getHeight() - 3 - (1 << 2), 4, 1 << 2);
        GameMenuCanvas.graphics.drawRect(46 + labelWidth + 5, 150 + this.fonts[0].getHeight() - 3 - (2 << 2), 4, 2 << 2);
        GameMenuCanvas.graphics.drawRect(46 + labelWidth + 10, 150 + this.fonts[0].getHeight() - 3 - (3 << 2), 4, 3 << 2);
        GameMenuCanvas.graphics.drawRect(46 + labelWidth + 15, 150 + this.fonts[0].getHeight() - 3 - (4 << 2), 4, 4 << 2);
        GameMenuCanvas.graphics.setColor(0);
        int i = 0;
        while (i < volume) {
            // i + 1 << 2 is (i + 1) * 4, because shift binds looser than addition.
            GameMenuCanvas.graphics.fillRect(46 + labelWidth + i * 5, 150 + this.fonts[0].getHeight() - 3 - (i + 1 << 2), 4, i + 1 << 2);
            ++i;
        }
        graphics.setClip(0, 0, 240, 320);
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.drawShadowedText("\u8fd4\u56de", 237, 301, 24, graphics, this.fonts[0], 0xFFFFFF, 0x6E130C, 0);
    }

    /**
     * Draws a purchase menu of three packages under a title, with the cursor bar at 128 + 26 *
     * selectedIndex, two pixels above its row.
     */
    public final void drawLevelUp(Image[] images, Actor actor, int selectedIndex) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(actor.boxes[15], 0, 0);
        String[] packages = new String[]{"\u4e00\u4e07\u91d1\u94b1", "\u4f18\u60e0\u5927\u793c\u5305", "\u9644\u9b54\u5957\u9910"};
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

    /**
     * Page 0 lists the keys and page 1 shows a wrapped description; every page draws page + 1 of
     * pageCount at the bottom.
     */
    public final void drawHelp(Image[] images, Actor actor, int page, int pageCount) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        switch(page) {
        case 0:
            graphics.setFont(this.fonts[0]);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            String[] lines = new String[]{"4,6 --- 左右跑动", "5 --- 武器攻击", "攻击中按后退可闪避", "2 --- 向上跳跃", "1,3 --- 左右斜跳", "在空中可以二次跳跃", "7 --- 使用技能", "9 --- 使用魔法", "8 --- 下蹲", "双击8键可以下跳", "0 --- 查看地图"};

            for(int i = 0; i < lines.length; ++i) {
                // Help lines are packed lineHeight - 1 apart, one pixel tighter than the font
                // height.
                graphics.drawString(lines[i], 40, 40 + i * (this.lineHeight - 1), Graphics.TOP | Graphics.LEFT);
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
        // The page counter sits lineHeight above the bottom edge, and box 13 below is placed at
        // the same height.
        graphics.drawString(new StringBuffer().append(page + 1).append("/").append(pageCount).toString(), 120, 320 - this.lineHeight, Graphics.TOP | Graphics.HCENTER);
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

        // Lines are lineHeight + 2 apart from y 40, centred on x 120.
        for(int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 120, 40 + (this.lineHeight + 2) * i, Graphics.TOP | Graphics.HCENTER);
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
        // The right label has two characters, so it starts 2 * charWidth + 5 from the right edge.
        this.drawText("返回", 240 - 2 * this.charWidth - 5, 320 - this.lineHeight, 20, 0, this.fonts[0]);
        drawFrame(40, 60, 160, 200, 0);
    }

    public final void drawConfirmQuit(Image[] images) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawText("是否退出游戏?", 120, 150, 17, 0, this.fonts[0]);
        this.drawText("是", 15, 320 - this.lineHeight, 20, 0, this.fonts[0]);
        // The no label has one character and starts charWidth + 15 from the right edge, mirroring
        // the yes label at 15.
        this.drawText("否", 240 - this.charWidth - 15, 320 - this.lineHeight, 20, 0, this.fonts[0]);
        drawFrame(240, 80, -240, 140, 0);
    }

    public final void drawPause(Image[] images) {
        // When the menu art for slot 29 is loaded the full pause page is drawn; otherwise only
        // plain text with the return label at the right.
        if (images != null && this.game.imageSlots[29].length > 0 && images[this.game.imageSlots[29][0]] != null) {
            this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(this.fonts[0]);
            graphics.setColor(0);
            graphics.drawString("暂停", 120, 140, Graphics.TOP | Graphics.HCENTER);
            this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
            this.drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(this.fonts[0]);
            graphics.setColor(0);
            graphics.drawString("暂停", 120, 140, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("返回", 240 - (this.charWidth << 1) - 2, 320 - this.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Gaining visibility resumes the game and losing it pauses it; run keeps looping either way
     * until destroyed is set.
     */
    public final void showNotify() {
        this.game.resume();
    }

    public final void hideNotify() {
        this.game.pause();
    }

    /**
     * Colours an enchant id by groups of five: 0 to 14 red, 15 to 29 one colour, 30 to 39 another;
     * ids of 40 and up get 0. For id 17, 17 / 5 is 3, the second group.
     */
    private static int levelColor(int level) {
        int color = 0;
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
     * Maps a code 0 to 9 to a tier colour, where 0, 1 to 2, 3 to 5, 6 to 8 and 9 each share one;
     * any other code gives 0, black.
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

    /**
     * Draws text once per shadowOffsets entry in shadowColor, then on top in color, and restores
     * the earlier colour. The font and the full-screen clip set here stay in place.
     */
    public final void drawShadowedText(String text, int x, int y, int anchor, Graphics g, Font font, int color, int shadowColor, int flags) {
        int oldColor = g.getColor();
        g.setFont(font);
        g.setClip(0, 0, 240, 320);
        g.setColor(shadowColor);

        for(int i = 0; i < this.shadowOffsets.length; ++i) {
            g.drawString(text, x + this.shadowOffsets[i][0], y + this.shadowOffsets[i][1], anchor);
        }

        g.setColor(color);
        g.drawString(text, x, y, anchor);
        g.setColor(oldColor);
    }

    /**
     * Draws text wrapped at maxWidth from (x, y), lineSpacing apart. '#n' breaks the line and
     * '#<digit>' switches to palette[digit], where 0 is color, 1 red and 2 a third colour. A mark
     * consumes the character after '#', so '#' must not end the text.
     */
    private void drawWrappedText(Graphics g, String text, int color, int x, int y, int lineSpacing, int maxWidth, Font font, int colorMode) {
        int lineWidth = 0;
        int colorMarkCount = 0;
        int breakMarkCount = 0;
        int line = 0;
        int[] palette = new int[]{color, 16711680, 5302767};
        int colorIndex = 0;
        String scan = text;
        StringBuffer buffer = new StringBuffer();
        // With colorMode 0 the text starts in color; any other mode keeps the caller's colour
        // until the first colour mark.
        if (colorMode == 0) {
            g.setColor(color);
        }

        g.setFont(font);
        g.setClip(0, 0, 240, 320);

        // "#n" marks a line break, "#<digit>" switches to the palette colour with that index
        int scanMark;
        // The first pass only counts marks so the position arrays can be sized.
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
        // The second pass removes each mark and records its position in the text with earlier
        // marks already removed, which is the index of the visible character that follows it.
        for(; (mark = text.indexOf("#")) != -1; text = new StringBuffer().append(text.substring(0, mark)).append(text.substring(mark + 2, text.length())).toString()) {
            if (text.charAt(mark + 1) == 'n') {
                breakMarks[breakMarkIndex] = mark;
                ++breakMarkIndex;
            } else {
                colorMarks[0][colorMarkIndex] = mark;
                colorMarks[1][colorMarkIndex] = Integer.parseInt(text.substring(mark + 1, mark + 2));
                ++colorMarkIndex;
            }
        }

        char[] chars = text.toCharArray();

        for(int i = 0; i < chars.length; ++i) {
            char ch = chars[i];
            // A colour change flushes the pending run at its right edge.
            // lineWidth is not reset, so the next run continues on the same line.
            if (Utils.indexOfInt(i, colorMarks[0]) >= 0) {
                if (buffer.length() > 0) {
                    // Runs are drawn right-anchored at x + lineWidth, so a run's right edge lands
                    // at the width measured so far.
                    g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, Graphics.TOP | Graphics.RIGHT);
                    buffer.delete(0, buffer.length());
                }

                // Colour indexes are consumed in order, one per colour mark, matching the order
                // they were recorded.
                g.setColor(palette[colorMarks[1][colorIndex]]);
                ++colorIndex;
            }

            // A break at the start of a line is ignored, so a mark right after a wrap adds no
            // empty line.
            if (Utils.indexOfInt(i, breakMarks) >= 0 && lineWidth != 0) {
                if (buffer.length() > 0) {
                    g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, Graphics.TOP | Graphics.RIGHT);
                    buffer.delete(0, buffer.length());
                }

                lineWidth = 0;
                ++line;
            }

            // A character is kept while the width stays below maxWidth: with maxWidth 200 and 12
            // px characters, 16 fit (192) and the 17th (204) wraps.
            if (lineWidth + font.charWidth(ch) < maxWidth) {
                buffer.append(ch);
                lineWidth += font.charWidth(ch);
                if (i >= chars.length - 1) {
                    g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, Graphics.TOP | Graphics.RIGHT);
                }
            } else {
                // punctuation is kept at the end of the full line instead of starting the next one
                if (i != chars.length - 1 && Utils.indexOfChar(chars[i], this.punctuation) >= 0) {
                    buffer.append(chars[i]);
                    int endWidth = lineWidth + font.charWidth(ch);
                    // The punctuation mark is drawn on the full line, so that line ends one
                    // character past maxWidth.
                    g.drawString(buffer.toString(), x + endWidth, y + line * lineSpacing, Graphics.TOP | Graphics.RIGHT);
                    ++line;
                    lineWidth = 0;
                    buffer.delete(0, buffer.length());
                } else {
                    // Any other overflowing character is flushed line first, then starts the next
                    // line on its own.
                    g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, Graphics.TOP | Graphics.RIGHT);
                    ++line;
                    buffer.delete(0, buffer.length());
                    buffer.append(chars[i]);
                    lineWidth = 0 + font.charWidth(ch);
                    if (i >= chars.length - 1) {
                        g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
        }
    }

    /**
     * Plays the intro animation of a title line in three phases driven by game.vars[87] and
     * vars[88]; each call advances it by one step.
     */
    public final void drawTypewriterLine(boolean flag, int index, String[][] texts) {
        // vars[87] holds the animation phase and vars[88] its per-phase progress. Phase
        // 3 and above draw nothing here.
        if (this.game.vars[87] >= 0 && this.game.vars[87] <= 2) {
            setupGraphics(16777215, this.fonts[0]);
            // The line is one character wider than the text and centred: 5 characters at charWidth
            // 16 give width 96 and left 72, since (240 - width) >> 1 halves after the subtraction.
            int width = (texts[11][index].length() + 1) * this.charWidth;
            int left = 240 - width >> 1;
            int textX = left + this.charWidth / 2;
            // The underline sits lineHeight + 3 below y 128, the top of the text line.
            int baseY = 128 + this.lineHeight + 3;
            switch(this.game.vars[87]) {
            case 0:
                // underline grows from the left
                if (this.game.vars[88] <= width) {
                    // The underline grows 15 px per call; once it passes width the next phase
                    // starts and this call returns early.
                    graphics.fillRect(left, baseY, this.game.vars[88], 1);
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
                    // The clip opens upward from the underline by vars[88] + 1 px, so the text
                    // seems to rise out of the line one pixel per call.
                    graphics.setClip(left, baseY - (this.game.vars[88] + 1), width, this.game.vars[88] + 1);
                    graphics.drawString(texts[11][index], textX, baseY - (this.game.vars[88] + 1), Graphics.TOP | Graphics.LEFT);
                    // A second copy is offset by -1, 0 or 1 px on each axis, which gives the
                    // jitter; masking with Integer.MAX_VALUE keeps the remainder non-negative.
                    graphics.drawString(texts[11][index], textX + (this.game.random.nextInt() & Integer.MAX_VALUE) % 3 - 1, baseY - (this.game.vars[88] + 1) + (this.game.random.nextInt() & Integer.MAX_VALUE) % 3 - 1, Graphics.TOP | Graphics.LEFT);
                    ++this.game.vars[88];
                    if (baseY - this.game.vars[88] < 128) {
                        this.game.vars[87] = 2;
                        this.game.vars[88] = 0;
                        return;
                    }
                }
                break;
            case 2:
                // Phase 2 holds the whole text for 30 calls with a 0 or 1 px jitter, then moves to
                // phase 3, which draws nothing here.
                if (this.game.vars[88] <= 30) {
                    graphics.fillRect(left, baseY, width, 1);
                    graphics.setClip(left, 128, width, baseY - 128);
                    graphics.drawString(texts[11][index], textX, 128, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(texts[11][index], textX + (this.game.random.nextInt() & Integer.MAX_VALUE) % 2, 128 + (this.game.random.nextInt() & Integer.MAX_VALUE) % 2, Graphics.TOP | Graphics.LEFT);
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

    /**
     * Draws the end state of drawTypewriterLine, the full underline and the shadowed text, using
     * the same width and position.
     */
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
        // && binds tighter than ||, so this runs for the enchant page of menu 11 (slot kind 24) or
        // for menu 28. It restarts the horizontal ticker at 120 and sets its wrap width to the
        // description length times charWidth.
        if (this.game.menuState[0] == 11 && this.game.slotKinds[this.game.menuColumn] == 24 || this.game.menuState[0] == 28) {
            this.scrollOffsets[0] = 120;
            if (this.game.slotKinds[this.game.menuColumn] == 24 && this.game.enchantPageIds.length > 0) {
                // Ids up to 39 share one description per group of five, as in drawEnchantPage, so
                // the width comes from entry id / 5.
                if (this.game.enchantPageIds[this.game.menuCursors[this.game.menuColumn][this.game.menuSteps[this.game.menuColumn]][0]] <= 39) {
                    this.scrollOffsets[1] = this.charWidth * this.game.texts[1][0][7][this.game.enchantPageIds[this.game.menuCursors[this.game.menuColumn][this.game.menuSteps[this.game.menuColumn]][0]] / 5].length();
                } else {
                    this.scrollOffsets[1] = this.charWidth * this.game.texts[1][0][7][this.game.enchantPageIds[this.game.menuCursors[this.game.menuColumn][this.game.menuSteps[this.game.menuColumn]][0]]].length();
                }
            }

            // Only the enchant list (step 1) has its cursor in enchantOffers; step 0's is the slot.
            if (this.game.menuState[0] == 28 && this.game.menuSteps[this.game.menuColumn] == 1 && this.game.enchantOffers.length > 0) {
                if (this.game.enchantOffers[this.game.menuCursors[this.game.menuColumn][this.game.menuSteps[this.game.menuColumn]][0]] <= 39) {
                    this.scrollOffsets[1] = this.charWidth * this.game.texts[1][0][7][this.game.enchantOffers[this.game.menuCursors[this.game.menuColumn][this.game.menuSteps[this.game.menuColumn]][0]] / 5].length();
                } else {
                    this.scrollOffsets[1] = this.charWidth * this.game.texts[1][0][7][this.game.enchantOffers[this.game.menuCursors[this.game.menuColumn][this.game.menuSteps[this.game.menuColumn]][0]]].length();
                }
            }
        }

        if (this.game.menuState[0] == 11 && this.game.slotKinds[this.game.menuColumn] == 25) {
            // Each pair is the line count of a collection detail and the lines that fit; scrolling
            // is set only when the count exceeds the fit, so {58, 3} gives a length of 58 * 24 =
            // 1392 px.
            int[][] listSizes = new int[][]{{6, 2}, {7, 4}, {7, 4}, {58, 3}, {29, 3}, {10, 3}, {3, 4}, {4, 4}, {4, 4}, {4, 4}};
            if (this.game.collectionRows[this.game.menuCursors[this.game.menuColumn][this.game.menuSteps[this.game.menuColumn]][0]] < listSizes.length && listSizes[this.game.collectionRows[this.game.menuCursors[this.game.menuColumn][this.game.menuSteps[this.game.menuColumn]][0]]][0] > listSizes[this.game.collectionRows[this.game.menuCursors[this.game.menuColumn][this.game.menuSteps[this.game.menuColumn]][0]]][1]) {
                // Vertical scrolling starts at 30, so the first line of a detail begins 30 px into
                // its window.
                this.listScroll[0] = 30;
                this.listScroll[1] = listSizes[this.game.collectionRows[this.game.menuCursors[this.game.menuColumn][this.game.menuSteps[this.game.menuColumn]][0]]][0] * 24;
            }
        }

    }

    /**
     * Draws one line inside a clip box, then restores the earlier clip and colour. Direction 0
     * scrolls horizontally and direction 1 vertically; any other direction draws nothing.
     */
    private void drawClippedText(int direction, int clipX, int clipY, int clipWidth, int clipHeight, int offset, String text, int color) {
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        int oldColor = graphics.getColor();
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(color);
        if (direction == 0) {
            // As scrollOffsets[0] grows the text moves left: offset 28, width 184 and scroll 120
            // put it at x 92.
            graphics.drawString(text, offset + clipWidth - this.scrollOffsets[0], clipY, Graphics.TOP | Graphics.LEFT);
        } else if (direction == 1) {
            // As listScroll[0] grows the text moves up through the clip height.
            graphics.drawString(text, clipX, offset + clipHeight - this.listScroll[0], Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        graphics.setColor(oldColor);
    }

    /**
     * Draws the offer page for combo selection[0]: its three enchants with slot frames and names,
     * a scrolling description, and an explanation line.
     */
    public final void drawWeaponEnchant(Image[] images, byte[][] enchants, Actor actor, byte[] selection) {
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[9], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawShadowedText("武器附魔", 120, 13, 17, graphics, this.fonts[0], 16777215, 7213836, 0);
        this.drawShadowedText("附魔", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 250, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[31], 0, 350, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        // comboFrames maps the selection to its combo frame, counted from frame 45.
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[45 + this.game.comboFrames[selection[0]]], 0, 350, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(actor.boxes[1], 0, -9);
        this.drawText(new StringBuffer().append("究级附魔组合：").append(this.game.enchantTexts[0][selection[0]]).toString(), 120, 70, 17, 0, this.fonts[0]);

        for(int i = 0; i < 3; ++i) {
            if (i == 0) {
                this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[22 + MathUtil.enchantTier(enchants[selection[0]][0]) * 3], 0, 350, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
            } else if (i == 1) {
                this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[23 + MathUtil.enchantTier(enchants[selection[0]][1]) * 3], 0, 350, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
            } else {
                this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[24 + MathUtil.enchantTier(enchants[selection[0]][2]) * 3], 0, 350, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
            }

            // Enchant rows are 26 px apart; the 350 base moves everything on this page 30 px
            // higher than on the weapon panel.
            this.drawSpriteFrames(images, SpriteData.roleCache[30].frames[this.game.enchantIcons[enchants[selection[0]][i]]], 100, 350 - (140 + i * 26), SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, 240, 320);
            this.drawShadowedText(this.game.texts[1][0][6][enchants[selection[0]][i]], 132, 142 + i * 26 - 30, 20, graphics, this.fonts[0], levelColor(enchants[selection[0]][i]), 0, 0);
        }

        setupGraphics(0, this.fonts[0]);
        this.drawClippedText(0, 24, 190, 192, 26, 24, this.game.enchantTexts[1][selection[0]], 0);
        this.scrollOffsets[0] += 2;
        // The ticker wraps after the description width plus 192 px, the width of its clip box.
        if (this.scrollOffsets[0] >= this.game.enchantTexts[1][selection[0]].length() * this.charWidth + 240 - 48) {
            this.scrollOffsets[0] = 0;
        }

        this.drawWrappedText(graphics, "此功能会使您的武器等级立即升满，并获得以上附魔与激活附魔效果", 0, 20, 216, 26, 205, this.fonts[0], 0);
        this.drawSpriteFrames(images, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        this.drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
        this.drawShadowedText(new StringBuffer().append("").append(this.game.enchantTexts[0][selection[0]]).toString(), 58, 130, 17, graphics, this.fonts[0], 16777215, 0, 0);
    }

    












    /**
     * Draws a paid-item page for itemType. Types 5, 4 and 3 have fixed layouts and other types
     * print txt[itemType] line by line; curTime then overlays a sending (1), success (2), failure
     * (3) or continue (4) box.
     */
    public final void drawPurchaseDialog(Image[] img, int itemType, int curTime, int itemId, String[][] txt) {

        drawSpriteFrames(img, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        if (itemType == 5) {   //极品武器

            // vars[85] is the weapon kind offered; it picks the icon, the name and the name
            // colour.
            drawSpriteFrames(img, SpriteData.roleCache[30].frames[game.weaponIcons[game.vars[85]]], 
                    25, 253, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
            drawText("极品武器", 120, 48, 17, 0, fonts[0]);
            drawText(game.texts[1][0][1][game.vars[85]] + "+9", 55, 70, 20, codeColor(game.vars[85]), fonts[0]);
            drawText("满攻:2021", 25, 92, 20, 0, fonts[0]);
            setupGraphics(0, fonts[0]);
            graphics.drawString("暴击率：25%", 25, 114, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("武器技：瞬移斩+5", 25, 136, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("魔法技：雷水晶+5", 25, 158, Graphics.TOP | Graphics.LEFT);
            drawText("购买此特殊道具，", 25, 180, 20, 0, fonts[0]);
            // battleStats[itemType][2] is the total fee and [1] the fee per message, so their
            // quotient is the message count: 6 and 2 give 3 messages.
            drawText("只需支付信息费" + MathUtil.battleStats[itemType][2] + "元，", 25, 202, 20, 0, fonts[0]);
            drawText("需发送" + (MathUtil.battleStats[itemType][2] / MathUtil.battleStats[itemType][1]) + "条短信，", 25, 224, 20, 0, fonts[0]);
            drawText(MathUtil.battleStats[itemType][1] + "元/条(不含通信费)," , 25, 246, 20, 0, fonts[0]);
            
            // When more than one message is needed, itemId is shown in red as the number still to
            // send.
            if (MathUtil.battleStats[itemType][2] / MathUtil.battleStats[itemType][1] != 1) {
                drawText("您还需发送" + itemId + "条,是否发送?", 25, 268, 20, 0XFF0000, fonts[0]);
            } else {
                drawText("是否发送?", 25, 268, 20, 0, fonts[0]);
            }
        } else if (itemType == 4) {   //究级附魔组合
            drawText("究级附魔组合:" + game.enchantTexts[0][game.vars[128]],  25, 48, 20, 0, fonts[0]);
            drawText(game.texts[1][0][6][game.comboEnchants[game.vars[128]][0]], 25, 70, 20, 0, fonts[0]);
            drawText(game.texts[1][0][6][game.comboEnchants[game.vars[128]][1]], 25, 92, 20, 0, fonts[0]);
            drawText(game.texts[1][0][6][game.comboEnchants[game.vars[128]][2]], 25, 114, 20, 0, fonts[0]);         
            drawText("购买此特殊道具，", 25, 136, 20, 0, fonts[0]);
            // This branch uses fixed text (2 yuan, 1 message) and never reads battleStats, so
            // changing battleStats[4] does not change this screen.
            drawText("只需支付信息费2元，", 25, 158, 20, 0, fonts[0]);
            drawText("需发送1条短信，", 25, 180, 20, 0, fonts[0]);
            drawText("2元/条(不含通信费)，" , 25, 202, 20, 0, fonts[0]);
            drawText("是否发送?", 25, 224, 20, 0, fonts[0]);


        }else if (itemType == 3) {   //优惠大礼包
            drawText("优惠大礼包内含：", 25, 48, 20, 0, fonts[0]);
            drawText("游戏金钱10万；", 25, 70, 20, 0, fonts[0]);
            drawText("品质强化3个；", 25, 92, 20, 0, fonts[0]);
            drawText("魔技强化3个；", 25, 114, 20, 0, fonts[0]);
            drawText("武技强化3个；", 25, 136, 20, 0, fonts[0]);
            drawText("购买此特殊道具，", 25, 158, 20, 0, fonts[0]);
            drawText("只需支付信息费" + MathUtil.battleStats[itemType][2] + "元，", 25, 180, 20, 0, fonts[0]);
            drawText("需发送" + (MathUtil.battleStats[itemType][2] / MathUtil.battleStats[itemType][1]) + "条短信，", 25, 202, 20, 0, fonts[0]);
            drawText(MathUtil.battleStats[itemType][1] + "元/条(不含通信费)，" , 25, 224, 20, 0, fonts[0]);
            if ( MathUtil.battleStats[itemType][2] / MathUtil.battleStats[itemType][1] != 1) {
                drawText("您还需发送" + itemId + "条,是否发送?", 25, 246, 20, 0XFF0000, fonts[0]);
            } else {
                drawText("是否发送?", 25, 246, 20, 0, fonts[0]);
            }

        } else {    //其它
            setupGraphics(0, fonts[0]);
            for (int line = 0; line < txt[itemType].length; line++) {
                // Lines are 22 px apart from y = 48, so line 3 sits at 48 + 66 = 114.
                graphics.drawString(txt[itemType][line], 25, 48 + line * 22, Graphics.TOP | Graphics.LEFT);
            }
        }
        //确定取消
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("确定", 3, 301, 20, graphics, fonts[0], 0XFFFFFF, 0X6E130C, 0);
        drawShadowedText("取消", 237, 301, 24, graphics, fonts[0], 0XFFFFFF, 0X6E130C, 0);
        
        switch (curTime) {
            case 1:     //发送中
                drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                drawSpriteFrames(img, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

                drawText("发送中...", 120, 132, 17, 0, fonts[0]);
                break;

            case 2:     //购买成功
                drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                drawSpriteFrames(img, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                if (MathUtil.battleStats[itemType][0] == 0){   // battleStats column 0: 0 = bought once, 1 = a row the game restarts (MathUtil tick)
                    drawText("购买成功,请存档!", 120, 122, 17, 0, fonts[0]);
                    drawText("新游戏后，此", 120, 142, 17, 0, fonts[0]);
                    drawText("功能不再要求付费!", 120, 162, 17, 0, fonts[0]);
                }else {
                    drawText("购买成功，请存档！", 120, 132, 17, 0, fonts[0]);
                }
               
                
                drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                drawShadowedText("确定", 3, 301, 20, graphics, fonts[0], 0XFFFFFF, 0X6E130C, 0);
                break;
            case 3:   //购买失败
                drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                drawSpriteFrames(img, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

                drawText("购买失败", 120, 132, 17, 0, fonts[0]);
                drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

                drawShadowedText("确定", 3, 301, 20, graphics, fonts[0], 0XFFFFFF, 0X6E130C, 0);
                break;
            case 4:     //购买成功，还需发送N条信息，是否发送？
                drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
                drawSpriteFrames(img, SpriteData.roleCache[29].frames[11], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

                // Case 4 reports a partial purchase, with itemId messages still to send.
                drawText("购买成功", 120, 116, 17, 0, fonts[0]);
                drawText("您还需发送" + itemId + "条信息", 120, 136, 17, 0XFF0000, fonts[0]);
                drawText("是否发送？", 120, 156, 17, 0, fonts[0]);
                drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

                drawSpriteFrames(img, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);

                drawShadowedText("确定", 3, 301, 20, graphics, fonts[0], 0XFFFFFF, 0X6E130C, 0);
                drawShadowedText("取消", 237, 301, 24, graphics, fonts[0], 0XFFFFFF, 0X6E130C, 0);
                break;


        }
    }

    /**
     * The stat changes run before setHeldKey, so the game sees the new values on the same press. They
     * need a loaded player: on the menus before a game (player null) keys 0, 1 and 3 go straight
     * to the game (leaderboard refresh, promotion slides).
     */
    public final void keyPressed(int keyCode) {

        //调试按键：直接修改主角属性
        if (game.player != null) {
        // Keys 9, 3, 1, 0 and 7 each set current and maximum health and mana to 10000; star adds
        // 10000 money and pound adds 50 attack and 50 defence.
        if (keyCode == KEY_NUM9) {
            game.player.hp[0]      = 10000;
            game.player.hp[1]      = 10000;
            game.player.mp[0]  = 10000;
            game.player.mp[1]  = 10000;
        }
        if (keyCode == KEY_NUM3) {
            game.player.hp[0]      = 10000;
            game.player.hp[1]      = 10000;
            game.player.mp[0]  = 10000;
            game.player.mp[1]  = 10000;
       }
       if (keyCode == KEY_NUM1) {
            game.player.hp[0]      = 10000;
            game.player.hp[1]      = 10000;
            game.player.mp[0]  = 10000;
            game.player.mp[1]  = 10000;
       }
       if (keyCode == KEY_NUM0) {
            game.player.hp[0]      = 10000;
            game.player.hp[1]      = 10000;
            game.player.mp[0]  = 10000;
            game.player.mp[1]  = 10000;
       }
       if (keyCode == KEY_NUM7) {
            game.player.hp[0]      = 10000;
            game.player.hp[1]      = 10000;
            game.player.mp[0]  = 10000;
            game.player.mp[1]  = 10000;
       }
       
       if (keyCode == KEY_STAR) {
            game.player.money[0]    += 10000;
       }
       if (keyCode == KEY_POUND) {
            game.player.attack[0]    += 50;
            game.player.defense[0]    += 50;
       }
        }
        
        
        
        
        
        // setHeldKey runs before the key is marked held in setFlag.
        game.setHeldKey(keyCode);
        this.game.setFlag(keyCode, 1);

    }

    /**
     * Mirrors keyPressed: the held key is cleared first, then the key's flag is set to 0.
     */
    public final void keyReleased(int keyCode) {
        this.game.clearHeldKey();
        this.game.setFlag(keyCode, 0);
    }

    private static final int FG_LIGHT = 0xFFFFFF;

    /**
     * Screen size used by drawEnchantScreen; the rest of the class writes 240 and 320 directly.
     */
    private static final int SCREEN_W = 240;
    private static final int SCREEN_H = 320;
















    /** Draws the weapon enchanting screens: the weapon slots, the enchantment list and the dialogs over them. */
    public final void drawEnchantScreen(Image[] images, byte[][] slots, byte[] enchantIds, Actor actor, short[][] enchantState, byte step, byte result, byte[][] cursor, PlayerState hero, String[][] texts) {
        // rowCount caps the visible list at 3 rows, or 2 when the list has fewer than 3 entries.
        int rowCount = 3;
        if (enchantIds.length < 3) {
            rowCount = 2;
        }
        // The main enchanting screen is drawn for step 0, and as the backdrop for step 3 results 1
        // to 6 and for the step 2 clear prompt (result 1). Step 3 with result 0 and step 2 with
        // result 0 fall through to the enchantment list branch instead, so those dialogs sit over
        // the list.
        if (step == 0 || (step == 3 && result > 0 && result <= 6) || (step == 2 && result == 1)) {
            // The slot view is redrawn under these dialogs so the weapon's current enchants stay
            // visible behind them.
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[9], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawShadowedText("武器附魔", 120, 13, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            // Frame 35 + lastDirection shows the weapon kind; throughout this method
            // hero.lastDirection serves as the kind and hero.stance as the weapon row.
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[35 + hero.lastDirection], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            game.drawFrame(actor.boxes[12], -5, -62);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - (140 + (cursor[0][1] * 26)), SpriteData.roleCache[29].modules, (byte) 1, 0,
                    0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[31], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawSpriteFrames(images, SpriteData.roleCache[30].frames[game.weaponIcons[hero.lastDirection]], 140 - 116, 254, SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
            // texts[1] holds the names by kind, and the enchant level is shown one higher.
            drawShadowedText(texts[1][hero.lastDirection] + "+" + (hero.enchantLevel + 1), 70 + 24, 70, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], codeColor(hero.lastDirection), 0, 0);
            int attack;
            // on overflow the attack falls back to a fixed value for the weapon kind
            if (((attack = game.slotAttack[hero.stance] * MathUtil.pow((game.typeGrowth[hero.lastDirection] * game.levelRates[1][hero.enchantLevel]) / 100, hero.weaponRank - 1) / MathUtil.pow(100, hero.weaponRank - 1))) < 0) {
                if (slots[hero.lastDirection + 1][11] == 8) {
                    attack = game.overflowAttack8[hero.lastDirection];
                } else if (slots[hero.lastDirection + 1][11] == 6) {
                    attack = game.overflowAttack6[hero.lastDirection];
                } else if (slots[hero.lastDirection + 1][11] == 7) {
                    attack = game.overflowAttack7[hero.lastDirection];
                }
            }
            drawText("攻:" + attack, 140 + 18, 70, Graphics.TOP | Graphics.LEFT, 0, fonts[0]);
            for (int slot = 0; slot < 3; slot++) {
                // Slot bytes follow the weapon panel layout: -1 locked, 0 empty, and any other
                // value filled, with the enchant id in the next byte.
                if (slots[hero.stance][3 + (slot << 1)] == -1) {
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 140 + slot * 30, 225, SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 100, 320 - (140 + (slot * 26)), SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawText("未开启", 132, 142 + slot * 26, Graphics.TOP | Graphics.LEFT, 0, fonts[0]);
                } else if (slots[hero.stance][3 + (slot << 1)] == 0) {
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 140 + slot * 30, 225, SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[72], 100, 320 - (140 + (slot * 26)), SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawText("无附魔", 132, 142 + slot * 26, Graphics.TOP | Graphics.LEFT, 0, fonts[0]);
                } else {
                    if (slot == 0) {
                        drawSpriteFrames(images, SpriteData.roleCache[29].frames[22 + MathUtil.enchantTier(slots[hero.stance][3 + (slot << 1) + 1]) * 3], 0, 320, SpriteData.roleCache[29].modules,
                                (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                    } else if (slot == 1) {
                        drawSpriteFrames(images, SpriteData.roleCache[29].frames[23 + MathUtil.enchantTier(slots[hero.stance][3 + (slot << 1) + 1]) * 3], 0, 320, SpriteData.roleCache[29].modules,
                                (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                    } else if (slot == 2) {
                        drawSpriteFrames(images, SpriteData.roleCache[29].frames[24 + MathUtil.enchantTier(slots[hero.stance][3 + (slot << 1) + 1]) * 3], 0, 320, SpriteData.roleCache[29].modules,
                                (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                    }
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[game.enchantIcons[slots[hero.stance][3 + (slot * 2) + 1]]], 140 + slot * 30, 225, SpriteData.roleCache[30].modules, (byte) 1,
                            0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawSpriteFrames(images, SpriteData.roleCache[30].frames[game.enchantIcons[slots[hero.stance][3 + (slot * 2) + 1]]], 100, 320 - (140 + (slot * 26)), SpriteData.roleCache[30].modules,
                            (byte) 1, 0, 0, 30, 0, 0, SCREEN_W, SCREEN_H);
                    drawShadowedText(texts[6][slots[hero.stance][3 + (slot << 1) + 1]], 132, 142 + slot * 26, Graphics.TOP | Graphics.LEFT, graphics, fonts[0],
                            levelColor(slots[hero.stance][3 + (slot << 1) + 1]), 0, 0);
                }
            }
            // scrolling description of the enchantment in the selected slot
            if (slots[hero.stance][3 + (cursor[0][1] << 1)] == 1) {
                setupGraphics(0, fonts[0]);
                drawClippedText(0, 33, 248, 174, 26, 33, texts[7][slots[hero.stance][3 + (2 * cursor[0][1]) + 1] / 5], 0);
                scrollOffsets[0] += 2;
                // The offset advances 2 px per frame and wraps once it passes 174 px (the 240 − 66
                // text width) beyond scrollOffsets[1].
                if (scrollOffsets[0] >= scrollOffsets[1] + 240 - 66) {
                    scrollOffsets[0] = 0;
                }
            }
            // A comboResult of -1 means no bonus is shown. Bonus descriptions start at entry 40 of
            // texts[7].
            if (game.comboResult != -1) {
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[45 + game.comboResult], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                // comboResult is recomputed from comboIndices on every frame this dialog is
                // drawn.
                game.comboResult = game.matchTriple(game.comboIndices);
                drawShadowedText("" + comboNames[game.comboResult], 30 + 30, 160, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], FG_LIGHT, 0, 0);
                drawClippedText(0, 33, 274, 174, 26, 33, texts[7][game.comboResult + 40], 0);
            }
            drawText("按0键清空附魔", 120, 302, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[17], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawShadowedText("附魔", 3, 301, Graphics.TOP | Graphics.LEFT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            drawShadowedText("返回", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
        } else if (step == 1 || step == 2 || step == 3) {
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[9], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawShadowedText("武器附魔", 120, 13, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            drawShadowedText("附魔", 3, 301, Graphics.TOP | Graphics.LEFT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            drawShadowedText("返回", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            game.drawFrame(actor.boxes[0], 0, 0);
            // Before any milestone is reached (a new game) the list is empty: its box stays empty.
            if (enchantIds.length == 0) {
                return;
            }
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[21], 0, 320 - (67 + 26 * cursor[1][1]), SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W,
                    SCREEN_H);
            // visible rows of the enchantment list
            for (int row = 0; row < rowCount; row++) {
                // Icons and names start at the first visible id cursor[1][2]; cursor[1] belongs to
                // the enchant list and cursor[0] to the slot view.
                drawSpriteFrames(images, SpriteData.roleCache[30].frames[game.enchantIcons[enchantIds[cursor[1][2] + row]]], 25, 320 - (67 + row * 26), SpriteData.roleCache[30].modules, (byte) 1, 0,
                        0, 30, 0, 0, SCREEN_W, SCREEN_H);
                if (row == cursor[1][1]) {
                    drawShadowedText(texts[6][enchantIds[cursor[1][2] + row]], 103, 69 + row * 26, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0],
                            enchantState[enchantIds[cursor[1][2] + row]][0] == 1 ? levelColor(enchantIds[cursor[1][2] + row]) : 4144959, 0, 0);
                } else {
                    drawShadowedText(texts[6][enchantIds[cursor[1][2] + row]], 103, 69 + row * 26, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0],
                            enchantState[enchantIds[cursor[1][2] + row]][0] == 1 ? levelColor(enchantIds[cursor[1][2] + row]) : 4144959, 0, 0);
                }
                drawText(enchantState[enchantIds[cursor[1][2] + row]][0] == 1 ? "已获" : "锁定", 151, 69 + row * 26, Graphics.TOP | Graphics.LEFT, 0,
                        fonts[0]);
            }
            drawScrollBar(images, 200, 49, cursor[1][0], enchantIds.length);
            // texts[0] gives the title, and texts[7] the description shared by each group of five
            // ids, as in drawEnchantPage.
            drawText(texts[0][enchantIds[cursor[1][0]]], 120, 172, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            String progressText = "";
            setupGraphics(0, fonts[0]);
            drawClippedText(0, 33, 198, 174, 26, 33, texts[7][enchantIds[cursor[1][0]] / 5], 0);
            scrollOffsets[0] += 2;
            if (scrollOffsets[0] >= scrollOffsets[1] + 240 - 66) {
                scrollOffsets[0] = 0;
            }
            setupGraphics(0, fonts[0]);
            if (enchantState[enchantIds[cursor[1][0]]][0] == 1) {
                // The price comes from getElementBonus with the weapon rank, the kind's colour
                // code and the enchant id.
                graphics.drawString("花费金币:"
                        + game.getElementBonus(game.player.weaponRank, codeColor(game.player.lastDirection), enchantIds[cursor[1][0]]), 33, 224, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("拥有金币:" + game.player.money[0], 33, 250, Graphics.TOP | Graphics.LEFT);
            } else {
                // locked: scroll the unlock condition and show the current progress towards it
                graphics.setColor(16711680);
                // The wrap length is 162 plus the text length times the font height; 10 characters
                // at height 16 give 322.
                textScroll[1] = 162 + texts[9][enchantIds[cursor[1][0]]].length() * fonts[0].getHeight();
                graphics.setClip(33, 224, 173, 22);
                // x is 222 - textScroll[0], so the line slides left 2 px per draw through a 173 px
                // window from x 33.
                graphics.drawString("条件:" + texts[9][enchantIds[cursor[1][0]]], -textScroll[0] + 222, 224, Graphics.TOP | Graphics.LEFT);
                // The compound assignment adds 2 first and then compares, so the value wraps to 0
                // once it reaches textScroll[1].
                textScroll[0] = (textScroll[0] += 2) >= textScroll[1] ? 0 : textScroll[0];
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                switch (enchantIds[cursor[1][0]]) {
                    case 1:
                    case 2:
                    case 3:
                        progressText = "当前攻击力:" + hero.attack[1];
                        break;
                    case 4:
                        progressText = "绝境狂暴杀敌数:" + game.scoreRecords[1];
                        break;
                    case 6:
                    case 7:
                    case 8:
                        progressText = "魔法杀敌数量:" + game.hitTotals[0];
                        break;
                    case 9:
                        splitTime(game.storyFlags[8], timeParts);
                        progressText = "当前时间: " + padTwo(timeParts[1]) + ":" + padTwo(timeParts[2]);
                        break;
                    case 10:
                    case 11:
                    case 12:
                        progressText = "频死杀敌数量:" + game.lowHpCounts[0];
                        break;
                    case 13:
                        splitTime(game.storyFlags[7], timeParts);
                        progressText = "当前时间: " + padTwo(timeParts[1]) + ":" + padTwo(timeParts[2]);
                        break;
                    case 14:
                        progressText = "泰坦神力成绩:" + game.distanceRecords[1];
                        break;
                    case 16:
                    case 17:
                    case 18:
                        progressText = "关卡解锁度:" + game.getAverageLevel() + "%";
                        break;
                    case 19:
                        progressText = "恶魔速度成绩:" + game.timeRecords[1] * 80 / 1000 + "秒";
                        break;
                    case 20:
                    case 21:
                    case 22:
                        progressText = "激活附魔收集数:" + game.getTotalCount();
                        break;
                    case 23:
                        splitTime(game.storyFlags[6], timeParts);
                        progressText = "当前时间: " + padTwo(timeParts[1]) + ":" + padTwo(timeParts[2]);
                        break;
                    case 24:
                        progressText = "鬼魅连环成绩:" + game.comboRecords[1] + "连击";
                        break;
                    case 26:
                    case 27:
                    case 28:
                        progressText = "角色当前等级:" + hero.levels[0];
                        break;
                    case 29:
                        progressText = "完美无瑕成绩:" + game.pointRecords[1] + "伤害";
                        break;
                    case 31:
                    case 32:
                    case 33:
                        splitTime(game.playTime[1], timeParts);
                        progressText = "当前时间: " + padTwo(game.playTime[0]) + ":" + padTwo(timeParts[1]) + ":"
                                + padTwo(timeParts[2]);
                        break;
                    case 34:
                        splitTime(game.storyFlags[9], timeParts);
                        progressText = "当前时间: " + padTwo(timeParts[1]) + ":" + padTwo(timeParts[2]);
                        break;
                    case 35:
                    case 36:
                    case 37:
                        progressText = "当前金钱数量:" + hero.money[0];
                        break;
                    case 38:
                        progressText = "尚未获得";
                        break;
                    case 39:
                        progressText = "无限回廊成绩:" + game.killRecords[1] + "层";
                        break;
                    default:
                        break;
                }
                graphics.drawString(progressText, 33, 250, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The step 1 intro dialog is drawn over the list and uses the common footer.
        if (step == 1 && result == 1) {
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawText("你可以随时去找蓝", 120, 126, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            drawText("水晶来给武器附魔", 120, 156, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
        } else {
            if (step == 2) {
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                if (result == 0) {
                    drawSpriteFrames(images, SpriteData.roleCache[29].frames[11], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                    // Step 2 result 0 asks to confirm attaching the selected enchant at the price
                    // from getElementBonus.
                    drawText("您对当前武器附加了", 120, 95, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                    drawText(texts[6][enchantIds[cursor[1][0]]], 120, 119, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, fonts[0]);
                    drawText(texts[0][enchantIds[cursor[1][0]]], 120, 143, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, fonts[0]);
                    drawText("确定花费" + game.getElementBonus(game.player.weaponRank, codeColor(hero.lastDirection), enchantIds[cursor[1][0]]) + "？", 120, 167, Graphics.TOP | Graphics.HCENTER, 0,
                            fonts[0]);
                } else if (result == 1) {
                    drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                    drawText("武器会失去所有", 120, 126, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                    drawText("的附魔，确定吗？", 120, 156, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                }
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                drawShadowedText("确定", 3, 301, Graphics.TOP | Graphics.LEFT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
                drawShadowedText("返回", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
                return;
            }
            // Only step 3 goes on to the result dialogs; step 0, and step 1 without the intro dialog,
            // end here with no dialog and no footer.
            if (step != 3) {
                return;
            }
            // result and question dialogs
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            drawSpriteFrames(images, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
            if (result == 0) {
                drawText("附魔成功！", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            } else if (result == 1) {
                drawText("金钱不足！", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                drawShadowedText("取消", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            } else if (result == 2) {
                drawText("清空成功！", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            } else if (result == 3) {
                drawText("此处已有附魔", 120, 120, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawText("是否清除武器上", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawText("的此附魔？", 120, 160, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                drawShadowedText("取消", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            } else if (result == 4) {
                drawText("武器等级不足", 120, 120, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                // The upgrade price is found by locating the weapon's colour code among
                // costKeys and reading the same position in costTable.
                drawText("是否花费" + game.costTable[Utils.indexOfInt(codeColor(hero.lastDirection), game.costKeys)] + "金钱", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawText("将武器提升为满级？", 120, 160, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
                drawSpriteFrames(images, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
                drawShadowedText("取消", 237, 301, Graphics.TOP | Graphics.RIGHT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
            } else if (result == 5) {
                drawText("附魔未开启！", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, fonts[0]);
            }
        }
        // Footer reached only for the step 1 intro dialog and the step 3 result dialogs.
        drawSpriteFrames(images, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, SCREEN_W, SCREEN_H);
        drawShadowedText("确定", 3, 301, Graphics.TOP | Graphics.LEFT, graphics, fonts[0], FG_LIGHT, 7213836, 0);
    }

	private static final int GAME_APP_ID = 0;
	private static final int GAME_APP_KEY = 0;














	/**
	 * Draws text wrapped at 200 px. "#n" marks a line break and "#<digit>" sets the color to
	 * palette[digit], so the digit must be 0 to 2. Every '#' must be followed by one more
	 * character. Output always starts at left 20, top 60.
	 */
	private static void drawRichText(Graphics out, String text, int color,
			int offsetX, int offsetY, int lineHeight, int widths, Font font) {// 绘字

		// The same characters as the punctuation field, kept at the end of a full line.
		char[] punctuation = { '，', '。', '！', '？', '…', '—', ',', '.', '!', '?' };
		int x = 0;
		int charY = 0;
		int colorMarkCount = 0;
		int breakMarkCount = 0;

		int[] palette = { 0xffffff, 0xff0000, 0x50E9EF };
		int colorIndex = 0;
		String scan = text;
		StringBuffer line = new StringBuffer();

		// Text starts white, and palette entry 0 is also white.
		out.setColor(0xffffff);
		out.setFont(font);
		out.setClip(0, 0, 240, 320);

		// "#n" marks a line break, "#<digit>" a color change
		while (scan.indexOf("#") != -1) {
			int s = scan.indexOf("#");
			if (scan.charAt(s + 1) == 'n') {
				breakMarkCount++;
			} else {
				colorMarkCount++;
			}
			// Counting pass: each mark and the character after it are removed so the next search
			// finds the following mark.
			scan = scan.substring(0, s) + scan.substring(s + 2, scan.length());

		}
		int[][] colorMarks = new int[2][colorMarkCount];
		int[] breakMarks = new int[breakMarkCount];
		int j = 0;
		int k = 0;
		while (text.indexOf("#") != -1) {
			int t = text.indexOf("#");
			if (text.charAt(t + 1) == 'n') {
				breakMarks[k] = t;
				k++;
			} else {
				colorMarks[0][j] = t;// 换色位置
				colorMarks[1][j] = Integer.parseInt(text.substring(t + 1, t + 2));// 色彩代号
				j++;
			}
			// Recorded positions refer to the text with earlier marks removed, which matches the
			// character index used in the drawing loop.
			text = text.substring(0, t) + text.substring(t + 2, text.length());
		}
		char[] charArray = text.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			char c1 = charArray[i];
			if (Utils.indexOfInt(i, colorMarks[0]) >= 0) {
				if (line.length() > 0) {
					// x is the width drawn so far, so the right-anchored line's left edge lands at
					// 20.
					out.drawString(line.toString(), x + 20, charY
							* lineHeight + 60, Graphics.TOP | Graphics.RIGHT);
					line.delete(0, line.length());
				}
				out.setColor(palette[colorMarks[1][colorIndex]]);
				colorIndex++;
			}
			if (Utils.indexOfInt(i, breakMarks) >= 0) {
				// A break mark at the start of a line is skipped, as in drawWrappedText.
				if (x != 0) {
					if (line.length() > 0) {
						out.drawString(line.toString(), x + 20, charY
								* lineHeight + 60, Graphics.TOP | Graphics.RIGHT);
						line.delete(0, line.length());
					}
					x = 0;
					charY++;
				}
			}
			// Wraps once the width would reach 200: 17 characters of 12 px give 204, so the 17th
			// goes to a new line.
			if (x + font.charWidth(c1) >= 200) {
				// punctuation stays at the end of the current line
				if (i != charArray.length - 1
						&& Utils.indexOfChar(charArray[i], punctuation) >= 0) {
					line.append(charArray[i]);
					// The punctuation mark is drawn on the current line, which then ends 20 px
					// past its full width.
					out.drawString(line.toString(),
							x + font.charWidth(c1) + 20, charY
									* lineHeight + 60, Graphics.TOP | Graphics.RIGHT);
					charY++;
					x = 0;
					line.delete(0, line.length());
				} else {
					out.drawString(line.toString(), x + 20, charY
							* lineHeight + 60, Graphics.TOP | Graphics.RIGHT);
					charY++;
					line.delete(0, line.length());
					line.append(charArray[i]);
					x = font.charWidth(c1);
					if (i >= charArray.length - 1) {
						out.drawString(line.toString(), x + 20, charY
								* lineHeight + 60, Graphics.TOP | Graphics.RIGHT);
					}
				}
			} else {
				line.append(c1);
				x += font.charWidth(c1);
				if (i >= charArray.length - 1) {
					out.drawString(line.toString(), x + 20, charY
							* lineHeight + 60, Graphics.TOP | Graphics.RIGHT);
				}
			}
		}
	}

	/**
	 * Creates the client on the first call and keeps it in the static field, so later calls return
	 * the same object. This canvas is passed as both listener arguments, together with the 240 by
	 * 320 screen size, the soft key codes -6 and -7, and the app id and key constants.
	 */
	public final MBoxClient getMboxClient() {
		if (mboxClient == null) {
			mboxClient = new MBoxClient(midlet, Display.getDisplay(midlet),
					this, this, 240, 320, -6, -7, GAME_APP_ID,
					GAME_APP_KEY, "");
		}
		return mboxClient;
	}

	/**
	 * Draws one score-upload popup by id: 62 asks to upload, 63 shows the player name, and 64
	 * reports a failure; other ids only set the clip, font and colour.
	 */
	public final void drawPopup(int popupId) {
		int lineheight = Utils.fonts[0].getHeight();
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(Utils.fonts[0]);
		graphics.setColor(0xff0000);
		byte[] sel = { 0, 1 };
		switch (popupId) {
			//提示是否上传游戏积分？
			case 62:
				// MathUtil.bestScore becomes the larger of game.progress and game.bonus; a tie
				// takes bonus.
				if(game.progress > game.bonus)
					MathUtil.bestScore = game.progress;
				else{
					MathUtil.bestScore = game.bonus;
				}
				String bp = "您目前的积分为："+MathUtil.bestScore+"分！"+"免费上传(不含通信费)。 QQ游戏积分，挑战QQ手游PK台，PK英雄榜，赢取大奖！" ;
				// drawRichText places the text at left 20, top 60 and wraps it at 200 px.
				drawRichText(graphics, bp,
						0xffffff, 20, 60, lineheight,
						200, Utils.fonts[0]);
				graphics.setColor(0xffffff);
				graphics.drawString("积分上传",
						120, 10, Graphics.TOP | Graphics.HCENTER);
				String[] opt3 = { "上传", "返回" };
				graphics.setColor(0xffffff);
				// sel is fixed at {0, 1}, so the left key shows the first option and the right key
				// the second.
				graphics.drawString(opt3[sel[0]], 2,
						318, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString(opt3[sel[1]],
						238, 318, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 63:
				String[] opt2 = { "确定", "返回" };
				// 绘字，靠边缘，自动换行
				drawMessage(graphics, game.playerName, 0, 60,
						20,
						20);
				graphics.setColor(0xffffff);
				// After drawMessage, which clears the screen.
				graphics.drawString("积分上传",
						120, 10, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(opt2[sel[0]], 2,
						318, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString(opt2[sel[1]],
						238, 318, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 64:
				graphics.drawString("积分上传",
						120, 10, Graphics.TOP | Graphics.HCENTER);
				String bp1 = "积分上传失败";
				drawRichText(graphics, bp1,
						0xffffff, 20, 60, 20,
						200, Utils.fonts[0]);
				graphics.setColor(0xffffff);
				graphics.drawString("返回",
						238, 318, Graphics.BOTTOM | Graphics.RIGHT);
				break;

		}

	}

	/**
	 * Handles MBox responses. Action 3 with code 0 passes the message to game.setUserInfo, and
	 * action 9 with code 0 fetches the player list into MathUtil.players; code -1 for either calls
	 * game.onSelect, and other actions and codes are ignored.
	 */
	public final void notify(int action, ResponseInfo responseinfo) {
		if (action == 3) {
			int code = responseinfo.getCode();
			if (code == 0) {

				String message = responseinfo.getMessage();
				game.setUserInfo(message, action);
			} else {
				if (code == -1) {
					game.onSelect(action);
				}

			}
		}else if(action == 9){
			int code = responseinfo.getCode();
			if (code == 0) {
				responseinfo.getMessage();
				// The list is fetched from the static mboxClient, so getMboxClient must have run
				// before this response arrives.
				MathUtil.players = mboxClient.getPlayersInfo();
			} else {
				if (code == -1) {
					game.onSelect(action);
				}

			}
		}
	}

	/**
	 * Lists MathUtil.players with rank, score and nickname, one row per player lineHeight + 1
	 * apart from y 45; MathUtil.players must not be null here.
	 */
	public final void drawRanking() {
		int lineHeight = Utils.fonts[0].getHeight();
		graphics.setColor(0xff0000);
		graphics.drawString("QQ积分榜单", 120, 5, Graphics.TOP | Graphics.HCENTER);
		graphics.setFont(Utils.fonts[0]);
		graphics.setColor(0xffffff);
		int len = MathUtil.players.length;
		graphics.drawString("排名", 10, 25, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("积分", 50, 25, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("昵称", 100, 25, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < len; i++) {
			graphics.drawString("" + (i + 1), 10, 45 + i * (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
			graphics.drawString("" + MathUtil.players[i].score, 50, 45
					+ i * (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
			graphics.drawString(MathUtil.players[i].nickName, 100, 45
					+ i * (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(0xff0000);
		graphics.drawString("0键刷新排行", 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.setColor(0xffffff);
		graphics.drawString("确定", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Static, so it needs only the graphics field; it draws over whatever is on screen without
	 * clearing it.
	 */
	public static void drawLoading() {
		graphics.setFont(Utils.fonts[0]);
		graphics.setColor(0xffffff);
		graphics.drawString("数据获取中......", 120, 160, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draws the rotating promotion menu.
	 * 
	 * @param imageItem
	 *            promotion pictures, arrows and progress frame.
	 */
	public final void drawMain(Image[] imageItem, Image[] imagerankGeneral,
			int sel) {
		// animFrame cycles 0 to 3 and sets the arrow positions further down.
		animFrame++;
		if (animFrame >= 4) {
			animFrame = 0;
		}
		// progress climbs 2 per draw to slideLength, so 45 draws at 90, after which MathUtil.level
		// moves through 0, 1, 2, 0.
		if (progress < slideLength) {
			progress += 2;
		} else if (progress >= slideLength) {
			if (MathUtil.level < 2) {
				MathUtil.level = MathUtil.level + 1;
			} else if (MathUtil.level >= 2) {
				MathUtil.level = 0;
			}
			progress = 0;
		}
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		graphics.setFont(Utils.fonts[0]);
		
		// The slide image is centred 4 px from the top; its three caption lines follow 20 px apart
		// just below its height.
		graphics.drawImage(
				imageItem[MathUtil.level],
				(240 - imageItem[MathUtil.level]
						.getWidth()) >> 1, 4, 0);
		switch (MathUtil.level) {
			case 0:
				String[] des = { "七神器-法老神杖", "史诗诚意巨作！", "巅峰动作手游！" };
				for (int i = 0; i < des.length; i++) {
					graphics.drawString(des[i],
							120, 5 + imageItem[0].getHeight()
									+ i * 20, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 1:
				String[] des2 = { "你的敌人也是你的武器", "上帝之子暴虐恶魔撒旦", "超热血就是邪恶的终焉！" };
				for (int i = 0; i < des2.length; i++) {
					graphics.drawString(des2[i],
							120, 5 + imageItem[1].getHeight()
									+ i * 20, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 2:
				String[] des3 = { "斩妖伏魔录3", "斩妖巅峰之作！", "无尽爽快激情！" };
				for (int i = 0; i < des3.length; i++) {
					graphics.drawString(des3[i],
							120, 5 + imageItem[2].getHeight()
									+ i * 20, Graphics.TOP | Graphics.HCENTER);
				}
				break;
		}
			
		String[] tipStr = {
			"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！" }; 
		int i;
		for (i = 0; i < tipStr.length; i++) {
			// The tip is centred at 320 + scrollX, starting off screen to the right.
			graphics.drawString(
					tipStr[i],
					320 + scrollX,
					15 + imageItem[2].getHeight() + 60, Graphics.TOP | Graphics.HCENTER);
		}
		// scrolling tip text restarts once it has left the screen
		if (scrollX < -tipStr[0].length() << 4) {
			// The restart test reads as (-length) << 4 because unary minus binds first, so for the
			// 44-character tip scrollX restarts at 240 once it drops below -704.
			scrollX = 240;
		} else {
			scrollX--;
		}

		// The arrows move 2 px outward for half of each four-draw cycle.
		if (animFrame < 2) {
			graphics.drawImage(imageItem[3],
					20, 248,
					0);
			graphics.drawImage(imageItem[5],
					220, 248,Graphics.TOP | Graphics.RIGHT);
		} else {
			graphics.drawImage(imageItem[3],
					18, 248,
					0);
			graphics.drawImage(imageItem[5],
					222, 248,
					Graphics.TOP | Graphics.RIGHT);
		}

		for (i = 0; i < 3; i++) {
			// Odd entries of imagerankGeneral are the inactive marks for slides 0 to 2, and even
			// entries the overlay for the current slide, 43 px apart from x 61.
			graphics.drawImage(imagerankGeneral[(i << 1) + 1],
					61 + i * 43, 244, 0);
			if (MathUtil.level == i) {
				graphics.drawImage(imagerankGeneral[i << 1],
						61 + i * 43, 244, 0);
			}
		}
	
		graphics.setColor(0xdf0024);
		// The bar width is progress * 108 / 90, so 54 px at progress 45.
		graphics.fillRect(66,
				 281,
				progress * slideBarWidth / slideLength, 3);
		graphics.drawImage(
				imageItem[4],
				(240 - imageItem[4]
						.getWidth()) >> 1,
				 278, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		// Soft-key labels are drawn last with the full-screen clip restored.
		graphics.drawString("免费下载", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString("退出", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Clears the screen to black and draws des wrapped by Utils.wrapText to the canvas width minus
	 * 50, in white from (20, 60), one font height apart.
	 */
	private void drawMessage(Graphics g, String des, int color, int x, int y,
			int widths) {
		int lineheight = Utils.fonts[0].getHeight();
		String[] msgText = Utils.wrapText(des,
				this.getWidth() - 40 - 10, Utils.fonts[0]);
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		for (int i = 0; i < msgText.length; i++) {
			g.drawString(msgText[i], 20, 60 + i * lineheight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Opens a URL in the web browser.
	 * 
	 * @param url
	 *            Url to be opened.
	 */
	public final void openUrl(String url) {

		// Any exception from platformRequest is caught here, and its boolean result is not read.
		try {
			this.midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}
}
