package unnamed;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.cp.InfoListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends FullCanvas implements InfoListener, Runnable {









  // Draws the shop's buy screen: the item list or the quantity picker, and the confirm/result dialogs on top.
  public final void drawShopDialog(Image img[], Actor actor, byte state, int itemIds[], byte inventory[], byte equipedItem, byte cursor[][], PlayerState config, String shopItemOptions[][]) {
    drawSpriteFrames(img, SpriteData.roleCache[29].frames[6], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
    drawShadowedText("\u4e70\u5165", 64, 13, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    drawShadowedText("\u5356\u51fa", 129, 13, 20, graphics, fonts[0], 0xd1d1d1, 0x505050, 0);
    drawShadowedText("\u8d2d\u4e70", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    drawShadowedText("\u53d6\u6d88", 237, 301, 24, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    // The list layout stays underneath when equipedItem is 0, 2, 3 or 4, unless the selected id is
    // 21 or 22. Those two ids use the quantity picker instead. With equipedItem 4 and id 21 or 22,
    // neither layout is drawn and only the overlay at the end appears.
    if(equipedItem == 0 || (equipedItem == 2 || equipedItem == 3 || equipedItem == 4) && (inventory[cursor[0][0]] < 21 || inventory[cursor[0][0]] > 22)) {
      game.drawFrame(actor.boxes[0], 0, 0);
      drawText("\u4ef7\u683c", 169, 43, 17, 0, fonts[0]);
      drawText("\u73b0\u6709:" + itemIds[inventory[cursor[0][0]]], 123, 173, 20, 0, fonts[0]);
      // Row y offsets step by 26 from 67 and are subtracted from 320. For example, row 2 gives 320
      // - 119 = 201. The highlight and the row icons must use the same formula to line up.
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[21], 0, 320 - (67 + 26 * cursor[0][1]), SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      // At most three rows are shown, starting at the first visible index cursor[0][2]. The length
      // check stops a short inventory from indexing past its end.
      for(int row = 0; row < 3 && cursor[0][2] + row < inventory.length; row++) {
        drawSpriteFrames(img, SpriteData.roleCache[30].frames[game.itemIcons[inventory[cursor[0][2] + row]]], 25, 320 - (67 + row * 26), SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, 240, 320);
        // Ids 6 to 15 take their colour from codeColor(id - 6), which is 0 to 9. Ids 3 to 5 turn
        // grey when itemIds[id] is 1. Every other id is white on the highlighted row and black
        // elsewhere, which matches the else line below.
        if(row == cursor[0][1]) drawText(shopItemOptions[4][inventory[cursor[0][2] + row]], 105, 68 + row * 26, 17, inventory[cursor[0][2] + row] < 6 || inventory[cursor[0][2] + row] > 15 ? inventory[cursor[0][2] + row] >= 3 && inventory[cursor[0][2] + row] <= 5 && itemIds[inventory[cursor[0][2] + row]] == 1 ? 0x3f3f3f : 0xffffff : codeColor(inventory[cursor[0][2] + row] - 6), fonts[0]);
        else drawText(shopItemOptions[4][inventory[cursor[0][2] + row]], 105, 68 + row * 26, 17, inventory[cursor[0][2] + row] < 6 || inventory[cursor[0][2] + row] > 15 ? inventory[cursor[0][2] + row] >= 3 && inventory[cursor[0][2] + row] <= 5 && itemIds[inventory[cursor[0][2] + row]] == 1 ? 0x3f3f3f : 0 : codeColor(inventory[cursor[0][2] + row] - 6), fonts[0]);
        drawText("" + game.calcValue(inventory[cursor[0][2] + row], 1), 169, 68 + row * 26, 17, 0, fonts[0]);
        if(game.itemMarks[inventory[cursor[0][2] + row]] > 0) {
          // drawFrame takes a negated offset here, while drawSpriteFrames takes 320 minus the
          // same offset.
          game.drawFrame(actor.boxes[18], 25, -(67 + row * 26));
        }
      }

      game.drawFrame(actor.boxes[10], 25, -(67 + 26 * cursor[0][1]));
      drawScrollBar(img, 200, 49, cursor[0][0], inventory.length);
      // Ids 6 to 15 also index critRates and shopItemOptions[3] by id - 6, so these tables must
      // keep ten matching entries. The 33 to 48 and 49 to 64 ranges each share one fixed
      // description.
      if(inventory[cursor[0][0]] >= 6 && inventory[cursor[0][0]] <= 15) {
        drawWrappedText(graphics, "\u57fa\u7840\u653b\u51fb" + game.critRates[inventory[cursor[0][0]] - 6][0] + "\uff0c" + shopItemOptions[3][inventory[cursor[0][0]] - 6], 0, 20, 198, 26, 205, fonts[0], 0);
        drawWrappedText(graphics, "\u65e0\u6b66\u5668\u6280\uff0c\u65e0\u9b54\u6cd5\u6280", 0, 20, 224, 26, 205, fonts[0], 0);
      } else if(inventory[cursor[0][0]] >= 33 && inventory[cursor[0][0]] <= 48) {
        drawWrappedText(graphics, "\u5404\u79cd\u5996\u602a\u7684\u5f31\u70b9\u4ecb\u7ecd", 0, 20, 198, 26, 205, fonts[0], 0);
      } else if(inventory[cursor[0][0]] >= 49 && inventory[cursor[0][0]] <= 64) {
        drawWrappedText(graphics, "\u6e38\u620f\u7684\u5b9e\u7528\u6280\u5de7\u4ecb\u7ecd", 0, 20, 198, 26, 205, fonts[0], 0);
      } else {
        drawWrappedText(graphics, shopItemOptions[5][inventory[cursor[0][0]]], 0, 20, 198, 26, 205, fonts[0], 0);
      }
      drawText("" + config.offsets[0], 80, 264, 20, 0, fonts[0]);
      // Only equipedItem 0 shows this prompt. States 1 and 2 share one layout and differ only in
      // the message text.
      if(equipedItem == 0 && state == 1) {
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawWrappedText(graphics, "\u60f3\u628a\u6240\u6709\u9053\u5177\u7684\u6570#n\u91cf\u4e0a\u9650\u5347\u81f3999\u5417\uff1f", 0, 47, 126, 28, 151, fonts[0], 0);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("\u786e\u5b9a", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
        drawShadowedText("\u53d6\u6d88", 237, 301, 24, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
      } else if(equipedItem == 0 && state == 2) {
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawWrappedText(graphics, "\u60a8\u7b49\u7ea7\u5373\u5c06\u8fbe\u5230\u4e0a#n\u9650\uff0c\u63d0\u5347\u4e0a\u9650\u5417\uff1f", 0, 47, 126, 28, 151, fonts[0], 0);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawSpriteFrames(img, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
        drawShadowedText("\u786e\u5b9a", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
        drawShadowedText("\u53d6\u6d88", 237, 301, 24, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
      }
      // Anchor 17 is TOP|HCENTER, so x = 120 centres the text on the 240-wide screen. The y value
      // keeps one text line above the bottom edge.
      drawText("0\u952e=\u8d2d\u4e70\u91d1\u5e01", 120, 320 - lineHeight + 2, 17, 0, fonts[0]);
    } else if(equipedItem == 1 || (equipedItem == 2 || equipedItem == 3) && inventory[cursor[0][0]] >= 21 && inventory[cursor[0][0]] <= 22) {
      // Quantity picker for the selected item
      drawSpriteFrames(img, SpriteData.roleCache[30].frames[game.itemIcons[inventory[cursor[0][0]]]], 28, 260, SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, 240, 320);
      // The unit price uses quantity 1, and the total below uses game.vars[8], the chosen
      // quantity.
      drawText("" + shopItemOptions[4][inventory[cursor[0][0]]] + "    " + game.calcValue(inventory[cursor[0][0]], 1), 52, 68, 20, 0, fonts[0]);
      drawText("\u8bf7\u9009\u62e9\u8d2d\u4e70\u6570\u91cf:", 33, 94, 20, 0, fonts[0]);
      game.drawFrame(actor.boxes[7], 0, 0);
      drawText("" + game.vars[8], 114, 145, 17, 0, fonts[0]);
      drawText("\u5171\u603b\u82b1\u8d39:" + game.calcValue(inventory[cursor[0][0]], game.vars[8]), 33, 199, 20, 0, fonts[0]);
      drawText("\u5df2\u7ecf\u6301\u6709:" + itemIds[inventory[cursor[0][0]]], 33, 226, 20, 0, fonts[0]);
      drawText("" + config.offsets[0], 80, 264, 20, 0, fonts[0]);
    }
    // The dialogs are drawn after the base layout so that they end up on top. Moving them earlier
    // would hide them.
    if(equipedItem == 2) {
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[11], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawText("\u60a8\u8d2d\u4e70\u4e86" + game.vars[8] + "\u4e2a:", 120, 93, 17, 0, fonts[0]);
      drawSpriteFrames(img, SpriteData.roleCache[30].frames[game.itemIcons[inventory[cursor[0][0]]]], 59, 201, SpriteData.roleCache[30].modules, (byte) 1, 0, 0, 30, 0, 0, 240, 320);
      drawText(shopItemOptions[4][inventory[cursor[0][0]]], 87, 119, 20, 0, fonts[0]);
      // The total shown comes from config.offsets[1] rather than being recomputed from the price.
      drawText("\u603b\u4ef7\u683c:" + config.offsets[1], 120, 145, 17, 0, fonts[0]);
      drawText("\u786e\u5b9a\u8d2d\u4e70\u5417?", 120, 171, 17, 0, fonts[0]);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[72], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[74], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("\u8d2d\u4e70", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
      drawShadowedText("\u53d6\u6d88", 237, 301, 24, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    }
    if(equipedItem == 3) {
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[10], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      String confirmMessages[][] = {
              {"\u8d2d\u4e70\u6210\u529f"}, {"\u91d1\u94b1\u4e0d\u8db3"}, {"\u643a\u5e26\u5df2\u8fbe\u4e0a\u9650"},
              {"\u8d2d\u4e70\u6210\u529f", "\u5df2\u81ea\u52a8\u4f7f\u7528"}, {"\u529f\u80fd\u5df2\u5f00\u542f"}, {"\u8d2d\u4e70\u6210\u529f", "\u6b66\u5668\u5c5e\u6027\u5df2\u6539"},
              {"\u6b66\u5668\u6280\u80fd\u5df2\u8fbe\u4e0a\u9650"}, {"\u9b54\u6cd5\u6280\u80fd\u5df2\u8fbe\u4e0a\u9650"},
              {"\u6b66\u5668\u54c1\u8d28\u5df2\u8fbe\u4e0a\u9650"}, {"\u5f53\u524d\u6b66\u5668\u65e0\u9b54\u6cd5"}, {"\u5f53\u524d\u6b66\u5668\u5c1a\u65e0\u6280\u80fd"},
              {"\u8d2d\u4e70\u6210\u529f", "\u53f3\u8f6f\u952e\u9644\u9b54\u754c\u9762\u67e5\u770b"}, {"\u5df2\u8d2d\u4e70"}
      };
      // state indexes confirmMessages directly, so it must be 0 to 12 here. Only entries 3, 5 and
      // 11 have a second line. A new two-line entry must be added to this test, or its second line
      // is never shown.
      if(state != 3 && state != 5 && state != 11) {
        drawText(confirmMessages[state][0], 120, 144, 17, 0, fonts[0]);
      } else {
        drawText(confirmMessages[state][0], 120, 126, 17, 0, fonts[0]);
        drawText(confirmMessages[state][1], 120, 154, 17, 0, fonts[0]);
      }
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("\u786e\u5b9a", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    }
    if(equipedItem == 4) {
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[20], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[76], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      // The text comes from the table indexed by the selected item id, wrapped inside a 225-wide
      // box.
      drawWrappedText(graphics, game.texts[1][0][5][inventory[cursor[0][0]]], 0, 10, 172, 21, 225, fonts[0], 0);
      drawSpriteFrames(img, SpriteData.roleCache[29].frames[16], 0, 320, SpriteData.roleCache[29].modules, (byte) 1, 0, 0, 29, 0, 0, 240, 320);
      drawShadowedText("\u786e\u5b9a", 3, 301, 20, graphics, fonts[0], 0xffffff, 0x6e130c, 0);
    }
  }
}
