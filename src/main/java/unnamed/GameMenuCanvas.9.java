package unnamed;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends FullCanvas implements InfoListener, Runnable {

    












    /**
     * Draws the purchase screen for one item type. curTime selects an overlay: 1 sending, 2
     * success, 3 failure, 4 success with more messages still to send. Any other value shows only
     * the base dialog. itemId is shown as the number of messages still to send. txt[itemType] must
     * exist for item types other than 3, 4 and 5.
     */
    public final void drawPurchaseDialog(Image[] img, int itemType, int curTime, int itemId, String[][] txt) {

        // The panel frame is drawn first so all text and buttons after it land on top.
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[0], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        if (itemType == 5) {   //极品武器

            drawSpriteFrames(img, SpriteData.roleCache[30].frames[game.weaponIcons[game.vars[85]]], 
                    25, 253, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
            drawText("极品武器", 120, 48, 17, 0, fonts[0]);
            // The level suffix is always "+9", and the colour comes from codeColor for the same
            // slot as the name.
            drawText(game.texts[1][0][1][game.vars[85]] + "+9", 55, 70, 20, codeColor(game.vars[85]), fonts[0]);
            drawText("满攻:2021", 25, 92, 20, 0, fonts[0]);
            setupGraphics(0, fonts[0]);
            graphics.drawString("暴击率：25%", 25, 114, 20);
            graphics.drawString("武器技：瞬移斩+5", 25, 136, 20);
            graphics.drawString("魔法技：雷水晶+5", 25, 158, 20);
            drawText("购买此特殊道具，", 25, 180, 20, 0, fonts[0]);
            // The message count is total price over price per message, e.g. 6 / 2 = 3 messages.
            // Integer division drops any remainder, and a zero per-message price throws
            // ArithmeticException.
            drawText("只需支付信息费" + MathUtil.battleStats[itemType][2] + "元，", 25, 202, 20, 0, fonts[0]);
            drawText("需发送" + (MathUtil.battleStats[itemType][2] / MathUtil.battleStats[itemType][1]) + "条短信，", 25, 224, 20, 0, fonts[0]);
            drawText(MathUtil.battleStats[itemType][1] + "元/条(不含通信费)," , 25, 246, 20, 0, fonts[0]);
            
            // With one message, a plain prompt is shown. Otherwise the remaining count is shown in
            // red (0xFF0000).
            if (MathUtil.battleStats[itemType][2] / MathUtil.battleStats[itemType][1] != 1) {
                drawText("您还需发送" + itemId + "条,是否发送?", 25, 268, 20, 0XFF0000, fonts[0]);
            } else {
                drawText("是否发送?", 25, 268, 20, 0, fonts[0]);
            }
        } else if (itemType == 4) {   //究级附魔组合
            drawText("究级附魔组合:" + game.enchantTexts[0][game.vars[128]],  25, 48, 20, 0, fonts[0]);
            drawText(game.texts[1][0][6][game.digitData[game.vars[128]][0]], 25, 70, 20, 0, fonts[0]);
            drawText(game.texts[1][0][6][game.digitData[game.vars[128]][1]], 25, 92, 20, 0, fonts[0]);
            drawText(game.texts[1][0][6][game.digitData[game.vars[128]][2]], 25, 114, 20, 0, fonts[0]);         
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
                // Anchor 20 is Graphics.LEFT | TOP (4 | 16). Lines are 22 px apart from y = 48, so
                // line 3 sits at 48 + 66 = 114.
                graphics.drawString(txt[itemType][line], 25, 48 + line * 22, 20);
            }
        }
        //确定取消
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        // "确定" is anchored left (20) at x = 3 and "取消" is anchored right (24 = RIGHT | TOP) at x =
        // 237, one in each bottom corner.
        drawShadowedText("确定", 3, 301, 20, graphics, fonts[0], 0XFFFFFF, 0X6E130C, 0);
        drawShadowedText("取消", 237, 301, 24, graphics, fonts[0], 0XFFFFFF, 0X6E130C, 0);
        
        // Overlays are drawn after the base dialog so they cover it.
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
               
                
                // Success and failure redraw only the confirm button above the overlay, so only
                // "确定" is offered there.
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
     * Key codes are MIDP numeric keys: 57 '9', 51 '3', 49 '1', 48 '0', 55 '7', 42 '*', 35 '#'. The
     * stat changes run before setDelay, so the game sees the new values on the same press.
     */
    public final void keyPressed(int keyState) {

        //调试按键：直接修改主角属性
        if (keyState == 57) {
            game.player.hp[0]      = 10000;
            game.player.hp[1]      = 10000;
            game.player.mp[0]  = 10000;
            game.player.mp[1]  = 10000;
        }
        if (keyState == 51) {
            game.player.hp[0]      = 10000;
            game.player.hp[1]      = 10000;
            game.player.mp[0]  = 10000;
            game.player.mp[1]  = 10000;
       }
       if (keyState == 49) {
            game.player.hp[0]      = 10000;
            game.player.hp[1]      = 10000;
            game.player.mp[0]  = 10000;
            game.player.mp[1]  = 10000;
       }
       if (keyState == 48) {
            game.player.hp[0]      = 10000;
            game.player.hp[1]      = 10000;
            game.player.mp[0]  = 10000;
            game.player.mp[1]  = 10000;
       }
       if (keyState == 55) {
            game.player.hp[0]      = 10000;
            game.player.hp[1]      = 10000;
            game.player.mp[0]  = 10000;
            game.player.mp[1]  = 10000;
       }
       
       if (keyState == 42) {
            // '*' adds 10000 on every press rather than setting a value, so repeated presses keep
            // raising it.
            game.player.offsets[0]    += 10000;
       }
       if (keyState == 35) {
            game.player.attack[0]    += 50;
            game.player.defense[0]    += 50;
       }
        
        
        
        
        
        // setDelay runs before the key is marked held in setFlag.
        game.setDelay(keyState);
        this.game.setFlag(keyState, 1);

    }

    public final void keyReleased(int keyState) {
        // Releasing any key clears every held key, not only this one.
        this.game.resetDelay();
        this.game.setFlag(keyState, 0);
    }
}
