package unnamed;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.cp.InfoListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//游戏主画布
public final class GameMenuCanvas extends FullCanvas implements InfoListener, Runnable {
    //游戲核心類


    //小地图当前位置光圈的半径



    //繪圖對象


    //字體行高

    //武器技名称

    //菜單功能項

    //菜单功能项

    //字体管理

    //菜单功能项选项



    //月亮动画计数


    //交易畫面繪制
    public final void drawTradeScreen(Image[] assets, Actor backPack, byte texts, int[] data, byte[] map, byte[] itemList, byte[][] tree, byte tradeState, byte[][] vtTypes, PlayerState config, String[][] select){
        drawSpriteFrames(assets, SpriteData.roleCache[29].frames[7], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("买入", 64, 13, 20, graphics, this.fonts[0], 13750737, 5263440, 0);
        drawShadowedText("卖出", 129, 13, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
        drawShadowedText("出售", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
        // Anchor 24 is TOP|RIGHT, so the right label ends at x 237; 20 is TOP|LEFT and 17
        // TOP|HCENTER.
        drawShadowedText("取消", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
        // Entries at index map.length and above are equipment, whose itemList value indexes tree;
        // lower entries hold the item type directly.
        boolean leftItemType = vtTypes[0][0] >= map.length;
        // Equipment types are offset by 6 past the item types, so equipment kind 0 maps to type 6
        // in the icon, name and count tables.
        int type = vtTypes[0][0] >= map.length ? tree[itemList[vtTypes[0][0]]][1] + 6 : itemList[vtTypes[0][0]];
        int leftCount = vtTypes[0][0] >= map.length ? itemList[vtTypes[0][0]] : type;
        // Items 21 and 22 skip the list panel in states 2 and 3 and use the quantity screen below;
        // this test must stay the inverse of the next branch's test.
        if (tradeState == 0 || ((tradeState == 2 || tradeState == 3) && !(!leftItemType && itemList[vtTypes[0][0]] >= 21 && itemList[vtTypes[0][0]] <= 22))) {
            game.drawFrame(backPack.boxes[0], 0, 0);
            drawText("价格", 169, 43, 17, 0, this.fonts[0]);
            if(leftItemType){
                // data[6 + kind] equals data[type], so both branches read the owned count of the
                // same type slot.
                drawText("现有:" + data[6 + tree[itemList[vtTypes[0][0]]][1]], 123, 173, 20, 0, this.fonts[0]);
            }else{
                drawText("现有:"+data[itemList[vtTypes[0][0]]], 123, 173, 20, 0, this.fonts[0]);
            }
            // The highlight row sits 26 px per row below 67; row 2 gives 320 - 119 = 201.
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[21], 0, 320-(67+26*vtTypes[0][1]), SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            // vtTypes[0][2] is the first visible entry; at most 3 rows are drawn, fewer at the end
            // of the list.
            for (int i = 0; i < 3 && vtTypes[0][2] + i < itemList.length; i++) {
                boolean isEquip = vtTypes[0][2] + i >= map.length;
                int anotherType = vtTypes[0][2] + i >= map.length ? tree[itemList[vtTypes[0][2] + i]][1] + 6 : itemList[vtTypes[0][2] + i];
                int anotherCount = isEquip ? itemList[vtTypes[0][2] + i] : anotherType;
                drawSpriteFrames(assets, SpriteData.roleCache[30].frames[game.itemIcons[anotherType]], 25, 320 + (0 - (67 + i * 26)), SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, 240, 320);
                if(i == vtTypes[0][1]){
                    if(isEquip){
                        // Refine level is stored from 0, so a stored 0 shows as "+1".
                        drawShadowedText(select[4][anotherType]+"+"+(tree[anotherCount][11]+1), 105, 68+i*26, 17, graphics, this.fonts[0], isEquip ? codeColor(tree[anotherCount][1]) : 16777215, 0, 0);
                    }else{
                        drawShadowedText(select[4][anotherType], 105, 68+i*26, 17, graphics, this.fonts[0], isEquip ? codeColor(tree[anotherCount][1]) : 16777215, 0, 0);
                    }
                }else{
                    if(isEquip){
                        drawShadowedText(select[4][anotherType]+"+"+(tree[anotherCount][11]+1), 105, 68+i*26, 17, graphics, this.fonts[0], isEquip ? codeColor(tree[anotherCount][1]) : 16777215, 0, 0);
                    }else{
                        drawShadowedText(select[4][anotherType], 105, 68+i*26, 17, graphics, this.fonts[0], isEquip ? codeColor(tree[anotherCount][1]) : 16777215, 0, 0);
                    }
                }
                // calcBonus's first argument is 1 for equipment and 0 for items; the last is the
                // quantity, here 1.
                drawText(""+this.game.calcBonus(isEquip ? 1 : 0, (byte) anotherCount, 1), 169, 68 + i * 26, 17, 0, this.fonts[0]);
            }
            // Same row offset as the highlight frame, passed as a negative y shift.
            game.drawFrame(backPack.boxes[10], 25, 0 - (67 + 26 * vtTypes[0][1]));
            drawScrollBar(assets, 200, 49, vtTypes[0][0], itemList.length);
            if (leftItemType){
                drawWrappedText(graphics, "基础攻击" + this.game.slotAttack[leftCount] + "，"+select[3][tree[leftCount][1]], 0, 20, 198, 26, 0xCD, this.fonts[0], 0);
                byte startValue = tree[leftCount][10];
                byte secondStart = tree[leftCount][12];
                byte leftIndex = tree[leftCount][1];
                // tree[...][10] of -1 means no weapon skill; otherwise tree[...][9] picks one of
                // the 3 skillNames names.
                if (startValue == -1) {
                    // tree[...][12] of -1 omits the second "+n" bonus.
                    if (secondStart == -1) {
                        drawWrappedText(graphics, "无武器技，"+this.game.texts[1][0][13][leftIndex], 0, 20, 224, 26, 200, this.fonts[0], 0);
                    } else {
                        drawWrappedText(graphics, "无武器技，"+this.game.texts[1][0][13][leftIndex]+"+" + secondStart, 0, 20, 224, 26, 200, this.fonts[0], 0);
                    }
                } else {
                    if (secondStart == -1) {
                        drawWrappedText(graphics, skillNames[tree[leftCount][9]] + "+" + startValue + "，"+this.game.texts[1][0][13][leftIndex], 0, 20, 224, 26, 200, this.fonts[0], 0);
                    } else {
                        drawWrappedText(graphics, skillNames[tree[leftCount][9]] + "+" + startValue + "，"+this.game.texts[1][0][13][leftIndex] + "+" + secondStart, 0, 20, 224, 26, 200, this.fonts[0], 0);
                    }
                }
            }else{
                drawWrappedText(graphics, select[5][type], 0, 20, 198, 26, 205, this.fonts[0], 0);
            }
            drawText(""+config.offsets[0], 80, 264, 20, 0, this.fonts[0]);
        }else if (tradeState == 1 || ((tradeState == 2 || tradeState == 3) && type >= 21 && type <= 22)) {
            drawSpriteFrames(assets, SpriteData.roleCache[30].frames[game.itemIcons[type]], 28, 260, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
            drawText(""+select[4][type]+"    "+this.game.calcBonus(0, (byte) leftCount, 1), 33+19, 85-17, 20, 0, this.fonts[0]);
            drawText("请选择出售数量:", 33, 94, 20, 0, this.fonts[0]);
            this.game.drawFrame(backPack.boxes[7], 0, 0);
            drawText(""+this.game.vars[8], 114, 145,  17, 0, fonts[0]);
            // Total price for the chosen count in vars[8], from the same calcBonus used for the
            // unit price.
            drawText("共总价格:"+this.game.calcBonus(0, (byte) leftCount, this.game.vars[8]), 33, 199, 20, 0, fonts[0]);
            drawText("当前持有:"+data[itemList[vtTypes[0][0]]], 33, 226, 20, 0, fonts[0]);
            drawText(""+config.offsets[0], 80, 264, 20, 0, this.fonts[0]);
        }

        // The confirm dialog is drawn after the base screen so it overlays it; the order matters.
        if (tradeState == 2) {
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[11], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawText("您出售了"+game.vars[8]+"个:", 140-20, 114-21, 17, 0, this.fonts[0]);
            drawSpriteFrames(assets, SpriteData.roleCache[30].frames[game.itemIcons[type]], 27 + 32, 129 + 72, SpriteData.roleCache[30].modules, (byte)1, 0, 0, 30, 0, 0, 240, 320);
            drawText(select[4][type], 87, 119, 20, 0, this.fonts[0]);
            drawText("总价格:"+config.offsets[1], 120, 145, 17, 0, this.fonts[0]);
            drawText("确定出售吗?", 120, 171, 17, 0, fonts[0]);
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[73], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawShadowedText("出售", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
            drawShadowedText("取消", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
        }
        if (tradeState == 3) {
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            // texts must be 0 (sold) or 1 (equipped, two lines); any other value is out of range.
            String[][] resultInfo = new String[][]{{"出售成功"}, {"装备中", "无法出售"}};
            if(texts == 1){
                // The two lines at 126 and 154 sit around the single-line position 18*8 = 144.
                drawText(resultInfo[texts][0], 120, 18*7, 17, 0, this.fonts[0]);
                drawText(resultInfo[texts][1], 120, 154, 17, 0, this.fonts[0]);
            }else{
                drawText(resultInfo[texts][0], 120, 18*8, 17, 0, this.fonts[0]);
            }
            drawSpriteFrames(assets, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawShadowedText("确定", 3, 301, 20, graphics, this.fonts[0], 16777215, 7213836, 0);
        }
    }

    //探索畫面繪制
    public final void drawMapScreen(Image[] imgs, int eventId, Actor backPack, byte[] visible, byte[][] actions, byte[] vtTypes, byte[] map, int bg, int hero, int motion, int boxes){
        drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[18], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        graphics.setColor(13673568);
        //只绘制规定范围网格
        graphics.setClip(21, 33, 202, 206);
        //绘制总地图
        for (int i = 0; i < visible.length; i+=5) {
            //保存大小
            byte w = map[visible[i] << 1];
            byte h = map[(visible[i] << 1) + 1];
            //实心底色
            graphics.setColor(0xFFFFFF);
            //白色外框
            graphics.fillRect(113 + (visible[i + 1] - motion << 4) - 2, 142 - (visible[i + 2] - boxes + h << 4) - 2, (w << 4) + 4, (h << 4) + 4);
        }

        //绘制区域
        for (int i = 0; i < visible.length; i+=5) {
            //保存大小
            byte w = map[visible[i] << 1];
            byte h = map[(visible[i] << 1) + 1];
            //灰色
            graphics.setColor(0x3F3F3F);
            // vtTypes is indexed per room (i / 5); only value 1 gets a kind colour and border,
            // others stay grey.
            if (vtTypes[i / 5] == 1) {
                //普通
                if(visible[i+4] == 0){
                    graphics.setColor(0x009F3C);
                }
                //传送点
                if(visible[i+4] == 1){
                    graphics.setColor(0xFFB700);
                }
                //存档点
                if(visible[i+4] == 2){
                    graphics.setColor(0x3DB4EB);
                }
                //BOSS
                if(visible[i+4] == 3){
                    graphics.setColor(0xff0000);
                }
            }
            // Shift binds looser than minus, so this is (x - motion) * 16; cells are 16 px, and y
            // is flipped about 142. A room at (motion, boxes) with h = 1 fills from (113, 126) at
            // 16x16.
            graphics.fillRect(113 + (visible[i + 1] - motion << 4), 142 - (visible[i + 2] - boxes + h << 4), w << 4, h << 4);
            //白色边框
            if (vtTypes[i / 5] == 1) {
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(113 + (visible[i + 1] - motion << 4), 142 - (visible[i + 2] - boxes + h << 4), w << 4, h << 4);
            }
        }
        //绘制墙壁
        for (int i = 0; i < visible.length; i += 5) {
            //地图单元格的宽高
            for (int j = 0; j < actions[visible[i]].length; j+=3) {
                // Rooms with vtTypes 0 draw no walls.
                if(vtTypes[i / 5] != 0) {
                    //网格坐标
                    byte x = actions[visible[i]][j];
                    byte y = actions[visible[i]][j + 1];
                    if (((actions[visible[i]][j + 2] & 8) == 8)){
                        //右
                        int vtx = 113 + (visible[i + 1] + x + 1 - motion << 4);
                        int vty = 142 - (visible[i + 2] + y + 1 - boxes << 4) + 3;
                        int vtx2 = vtx;
                        int vty2 = 142 - (visible[i + 2] + y - boxes << 4) - 3;
                        //墙壁
                        graphics.setColor(0x006086);
                        graphics.drawLine(vtx, vty, vtx2, vty2);
                        //墙壁边框
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(vtx - 1, vty, vtx + 1, vty);
                        graphics.drawLine(vtx - 1, vty2, vtx + 1, vty2);
                    }

                    if (((actions[visible[i]][j + 2] & 4) == 4)){
                        //左
                        int vtx = 113 + (visible[i + 1] + x - motion << 4);
                        int vty = 142 - (visible[i + 2] + y + 1 - boxes << 4) + 3;
                        int vtx2 = vtx;
                        int vty2 = 142 - (visible[i + 2] + y - boxes << 4) - 3;

                        //墙壁及边框
                        graphics.setColor(0x006086);
                        graphics.drawLine(vtx, vty, vtx2, vty2);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(vtx - 1, vty, vtx + 1, vty);
                        graphics.drawLine(vtx - 1, vty2, vtx + 1, vty2);
                    }

                    if (((actions[visible[i]][j + 2] & 1) == 1)){
                        //上
                        int vtx = 113 + (visible[i + 1] + x - motion << 4) + 3;
                        int vty = 142 - (visible[i + 2] + y + 1 - boxes << 4);
                        int vtx2 = 113 + (visible[i + 1] + x + 1 - motion << 4) - 3;
                        int vty2 = vty;
                        //墙壁及边框
                        graphics.setColor(0x006086);
                        graphics.drawLine(vtx, vty, vtx2, vty2);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawLine(vtx, vty, vtx, vty2);
                        graphics.drawLine(vtx2, vty, vtx2, vty2);
                    }

                    if (((actions[visible[i]][j + 2] & 2) == 2)) {
                        //下
                        int vtx = 113 + (visible[i + 1] + x - motion << 4) + 3;
                        int vty = 142 - (visible[i + 2] + y - boxes << 4);
                        int vtx2 = 113 + (visible[i + 1] + x + 1 - motion << 4) - 3;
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
        graphics.setColor(0xFF0000);
        // Hero position is scaled by 16/320, so 320 world units make one 16 px cell; bg = 640
        // lands 32 px right of the origin. 320 - 178 gives the same y origin of 142 as the rooms.
        graphics.fillRect(113+((bg<<4)/320-(motion<<4)), 320-((hero<<4)/320-(boxes<<4))-178, 2, 2);

        // The ring radius cycles 2, 4, 6, 8, 10 and back to 2, one step per frame, giving a pulse.
        Utils.drawRoundDot(113+((bg<<4)/320-(motion<<4)), 320-((hero<<4)/320-(boxes<<4))-178, this.mode, 0xFFFFFF, graphics);
        this.mode+=2;
        if (this.mode > 10) {
            this.mode = 2;
        }

        // eventId 0 is the full map with legend; 1 shows only the hint text.
        if(eventId == 0){
            fillArea(0, 257, 240, 63, 0);
            graphics.setColor(0xff0000);
            graphics.fillRect(2, 276, 12, 12);
            graphics.setColor(0x3DB4EB);
            graphics.fillRect(62, 276, 12, 12);
            graphics.setColor(0xFFB700);
            graphics.fillRect(122, 276, 12, 12);
            graphics.setColor(13673568);
            graphics.drawString("BOSS", 17, 276, 20);
            graphics.drawString("存档", 17 + 60, 276, 20);
            graphics.drawString("传送", 17 + 60 * 2, 276, 20);
            // Anchor 33 is BOTTOM|HCENTER, so the text's bottom edge sits at y 319.
            graphics.drawString("当前探索度:" + game.sceneProgress[game.stage]+"%", 120, 298+21, 33);
            drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[75], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawShadowedText("返回", 237, 301, 24, graphics, this.fonts[0], 16777215, 7213836, 0);
            this.game.drawFrame(backPack.boxes[5], 0, 0);
        } else if(eventId == 1){
            drawText("按0键可查看小地图",120, 260, 17, 0xFFFFFF, this.fonts[0]);
        }
    }
    //菜单畫面繪制
    public final void drawMainMenu(byte[][] menu, int eventId, Actor backPack, Image[] imgs, Image[] moonImgs) {
        // A positive vars[34] adds "继续游戏" as item 1, shifting every later item down one index.
        if (this.game.vars[34] > 0) {
            this.listItems = this.mainMenuItems;
        } else {
            this.listItems = this.mainMenuItemsAlt;
        }
        this.game.drawFrame(backPack.boxes[3], 120, -160);
        // Menu text and the clear-confirm dialog appear only when vars[73] is 1.
        if (this.game.vars[73] != 1) {
            this.game.drawFrame(backPack.boxes[0], 120, -160);
        } else {
            this.game.drawFrame(backPack.boxes[1], 120, -160);
            if (this.game.vars[34] > 0) {
                // Index 5 here and 4 below both hit the empty "" slot, whose label is drawn from
                // GameCenterName in red before the empty white string.
                if (menu[0][0] == 5) {
                    this.drawText(""+GameMIDlet.GameCenterName, 120, 268, 17, 0xFF0000, Utils.fonts[0]);
                }
            } else if (menu[0][0] == 4) {
                this.drawText(""+GameMIDlet.GameCenterName, 120, 268, 17, 0xFF0000, Utils.fonts[0]);
            }
            this.drawText(this.listItems[menu[0][0]], 120, 268, 17, 0xFFFFFF, this.fonts[0]);
            if (eventId == 1) {
                this.drawClearConfirm();
            }
        }
        //月亮动画
        if (++frameCounter >= 10) {
            frameCounter = 0;
        }
        if(eventId != 1){
            // Anchor 40 is BOTTOM|RIGHT, pinning the moon to the lower-right corner; it is hidden
            // while the confirm dialog shows.
            graphics.drawImage(moonImgs[frameCounter%2], 238, 318, 40);
        }
    }

    //保存存档畫面
    public final void drawStorageStatus(Image[] imgs, int eventId) {
        if (eventId == 0) {
            drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawShadowedText("存储中……", 120, 18*8, 17, graphics, this.fonts[0], 16777215, 0, 0);
        }else if (eventId == 1) {
            drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
            // Two lines centered on 144, (lineHeight + 4) apart; lineHeight = 16 puts them at 134 and 154.
            drawShadowedText("存储成功", 120, 18*8 - (lineHeight + 4) / 2, 17, graphics, this.fonts[0], 16777215, 0, 0);
            drawShadowedText("生命魔力全满", 120, 18*8 + (lineHeight + 4) / 2, 17, graphics, this.fonts[0], 16777215, 0, 0);
        }
    }
    //升級畫面
    public final void drawLevelUp(Image[] imgs, Actor backPack, SpriteData hero) {
        drawSpriteFrames(imgs, SpriteData.roleCache[29].frames[12], 0, 320, SpriteData.roleCache[29].modules, (byte)1, 0, 0, 29, 0, 0, 240, 320);
        this.game.drawFrame(backPack.boxes[4], 0, 0);
        drawShadowedText("角色等级提升！", 120, 90, 17, graphics, this.fonts[0], 16777215, 0, 0);
        // Each stat shows the old value from index 2, then the new value from index 0.
        String s = "等级:"+hero.levels[2]+"-->#2"+hero.levels[0]+"#n#0"+
                    "生命:"+hero.hp[2]+"-->#2"+hero.hp[0]+"#n#0"+
                    "魔力:"+hero.mp[2]+"-->#2"+hero.mp[0]+"#n#0"+
                    "攻击:"+hero.attack[2]+"-->#2"+hero.attack[0]+"#n#0"+
                    "防御:"+hero.defense[2]+"-->#2"+hero.defense[0];
        drawWrappedText(graphics, s, 0, 18*2-1, 114, 24, 370, this.fonts[0], 0);
    }
}
