package unnamed;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends FullCanvas implements InfoListener,
		Runnable {
	private static final int GAME_APP_ID = 0;
	private static final int GAME_APP_KEY = 0;














	/**
	 * Draws text wrapped at 200 px. "#n" marks a line break and "#<digit>" sets the color to
	 * carColor[digit], so the digit must be 0 to 2. Every '#' must be followed by one more
	 * character. Output always starts at left 20, top 60.
	 */
	private static void drawRichText(Graphics out, String tmd, int color,
			int offsetX, int offsetY, int lineHeight, int widths, Font font) {// 绘字

		char[] tmp = { '，', '。', '！', '？', '…', '—', ',', '.', '!', '?' };
		int x = 0;
		int charY = 0;
		int charB = 0;
		int charW = 0;

		int[] carColor = { 0xffffff, 0xff0000, 0x50E9EF };
		int colorIndex = 0;
		String temp = tmd;
		StringBuffer line = new StringBuffer();

		out.setColor(0xffffff);
		out.setFont(font);
		out.setClip(0, 0, 240, 320);

		// "#n" marks a line break, "#<digit>" a color change
		while (temp.indexOf("#") != -1) {
			int s = temp.indexOf("#");
			if (temp.charAt(s + 1) == 'n') {
				charW++;
			} else {
				charB++;
			}
			temp = temp.substring(0, s) + temp.substring(s + 2, temp.length());

		}
		int[][] c = new int[2][charB];
		int[] s = new int[charW];
		int j = 0;
		int k = 0;
		// Each position is taken after the earlier markers have been removed, so it indexes the
		// final stripped text directly.
		while (tmd.indexOf("#") != -1) {
			int t = tmd.indexOf("#");
			if (tmd.charAt(t + 1) == 'n') {
				s[k] = t;
				k++;
			} else {
				c[0][j] = t;// 换色位置
				c[1][j] = Integer.parseInt(tmd.substring(t + 1, t + 2));// 色彩代号
				j++;
			}
			tmd = tmd.substring(0, t) + tmd.substring(t + 2, tmd.length());
		}
		char[] charArray = tmd.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			char c1 = charArray[i];
			if (Utils.indexOfInt(i, c[0]) >= 0) {
				if (line.length() > 0) {
					// Anchor 24 is TOP|RIGHT, and x is the width drawn so far, so the line's left
					// edge lands at 20.
					out.drawString(line.toString(), x + 20, charY
							* lineHeight + 60, 24);
					line.delete(0, line.length());
				}
				out.setColor(carColor[c[1][colorIndex]]);
				colorIndex++;
			}
			if (Utils.indexOfInt(i, s) >= 0) {
				// A break at the start of a line is ignored, so "#n#n" gives one break, not a
				// blank line.
				if (x != 0) {
					if (line.length() > 0) {
						out.drawString(line.toString(), x + 20, charY
								* lineHeight + 60, 24);
						line.delete(0, line.length());
					}
					x = 0;
					charY++;
				}
			}
			if (x + font.charWidth(c1) >= 200) {
				// punctuation stays at the end of the current line
				if (i != charArray.length - 1
						&& Utils.indexOfChar(charArray[i], tmp) >= 0) {
					line.append(charArray[i]);
					out.drawString(line.toString(),
							x + font.charWidth(c1) + 20, charY
									* lineHeight + 60, 24);
					charY++;
					x = 0;
					line.delete(0, line.length());
				} else {
					out.drawString(line.toString(), x + 20, charY
							* lineHeight + 60, 24);
					charY++;
					line.delete(0, line.length());
					line.append(charArray[i]);
					x = font.charWidth(c1);
				}
			} else {
				line.append(c1);
				x += font.charWidth(c1);
				if (i >= charArray.length - 1) {
					out.drawString(line.toString(), x + 20, charY
							* lineHeight + 60, 24);
				}
			}
		}
	}

	public final MBoxClient getMboxClient() {
		// Created once and kept in a static field, so every canvas shares the first client.
		if (mboxClient == null) {
			mboxClient = new MBoxClient(midlet, Display.getDisplay(midlet),
					this, this, 240, 320, -6, -7, GAME_APP_ID,
					GAME_APP_KEY, "");
		}
		return mboxClient;
	}

	public final void drawPopup(int alias) {
		int lineheight = Utils.fonts[0].getHeight();
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(Utils.fonts[0]);
		graphics.setColor(0xff0000);
		// Index 0 is shown on the left soft key and index 1 on the right.
		byte[] sel = { 0, 1 };
		switch (alias) {
			//提示是否上传游戏积分？
			case 62:
				// The score offered for upload is the larger of the local and remote scores.
				if(game.progress > game.bonus)
					MathUtil.bestScore = game.progress;
				else{
					MathUtil.bestScore = game.bonus;
				}
				String bp = "您目前的积分为："+MathUtil.bestScore+"分！"+"免费上传(不含通信费)。 QQ游戏积分，挑战QQ手游PK台，PK英雄榜，赢取大奖！" ;
				drawRichText(graphics, bp,
						0xffffff, 20, 60, lineheight,
						200, Utils.fonts[0]);
				graphics.setColor(0xffffff);
				graphics.drawString("积分上传",
						120, 10, 17);
				String[] opt3 = { "上传", "返回" };
				graphics.setColor(0xffffff);
				graphics.drawString(opt3[sel[0]], 2,
						318, 36);
				graphics.drawString(opt3[sel[1]],
						238, 318, 40);
				break;
			case 63:
				graphics.drawString("积分上传",
						120, 10, 17);
				String[] opt2 = { "确定", "返回" };
				// 绘字，靠边缘，自动换行
				drawMessage(graphics, game.playerName, 0, 60,
						20,
						20);
				graphics.setColor(0xffffff);
				graphics.drawString(opt2[sel[0]], 2,
						318, 36);
				graphics.drawString(opt2[sel[1]],
						238, 318, 40);
				break;
			case 64:
				graphics.drawString("积分上传",
						120, 10, 17);
				String bp1 = "积分上传失败";
				drawRichText(graphics, bp1,
						0xffffff, 20, 60, 20,
						200, Utils.fonts[0]);
				graphics.setColor(0xffffff);
				graphics.drawString("返回",
						238, 318, 40);
				break;

		}

	}

	public final void notify(int action, ResponseInfo responseinfo) {
		// Only code 0 (success) and -1 (error) are handled. Any other code is ignored.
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
				MathUtil.players = mboxClient.getPlayersInfo();
			} else {
				if (code == -1) {
					game.onSelect(action);
				}

			}
		}
	}

	public final void drawRanking() {
		int lineHeight = Utils.fonts[0].getHeight();
		graphics.setColor(0xff0000);
		graphics.drawString("QQ积分榜单", 120, 5, 17);
		graphics.setFont(Utils.fonts[0]);
		graphics.setColor(0xffffff);
		int len = MathUtil.players.length;
		graphics.drawString("排名", 10, 25, 20);
		graphics.drawString("积分", 50, 25, 20);
		graphics.drawString("昵称", 100, 25, 20);
		// Rows are lineHeight + 1 apart, starting at y 45 below the header row.
		for (int i = 0; i < len; i++) {
			graphics.drawString("" + (i + 1), 10, 45 + i * (lineHeight + 1), 20);
			graphics.drawString("" + MathUtil.players[i].score, 50, 45
					+ i * (lineHeight + 1), 20);
			graphics.drawString(MathUtil.players[i].nickName, 100, 45
					+ i * (lineHeight + 1), 20);
		}
		graphics.setColor(0xff0000);
		graphics.drawString("0键刷新排行", 120, 315, 33);
		graphics.setColor(0xffffff);
		graphics.drawString("确定", 5, 315, 36);
		graphics.drawString("返回", 235, 315, 40);
	}

	public static void drawLoading() {
		graphics.setFont(Utils.fonts[0]);
		graphics.setColor(0xffffff);
		graphics.drawString("数据获取中......", 120, 160, 17);
		graphics.drawString("返回", 235, 315, 40);
	}

	/**
	 * Draws the rotating promotion menu.
	 * 
	 * @param imageItem
	 *            promotion pictures, arrows and progress frame.
	 */
	public final void drawMain(Image[] imageItem, Image[] imagerankGeneral,
			int sel) {
		animFrame++;
		if (animFrame >= 4) {
			animFrame = 0;
		}
		// Progress moves 2 per frame, so each slide stays 45 frames before it goes to the next of
		// 0, 1 and 2.
		if (progress < baseY) {
			progress += 2;
		} else if (progress >= baseY) {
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
									+ i * 20, 17);
				}
				break;
			case 1:
				String[] des2 = { "你的敌人也是你的武器", "上帝之子暴虐恶魔撒旦", "超热血就是邪恶的终焉！" };
				for (int i = 0; i < des2.length; i++) {
					graphics.drawString(des2[i],
							120, 5 + imageItem[1].getHeight()
									+ i * 20, 17);
				}
				break;
			case 2:
				String[] des3 = { "斩妖伏魔录3", "斩妖巅峰之作！", "无尽爽快激情！" };
				for (int i = 0; i < des3.length; i++) {
					graphics.drawString(des3[i],
							120, 5 + imageItem[2].getHeight()
									+ i * 20, 17);
				}
				break;
		}
			
		String[] tipStr = {
			"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！" }; 
		int i;
		for (i = 0; i < tipStr.length; i++) {
			graphics.drawString(
					tipStr[i],
					320 + scrollX,
					15 + imageItem[2].getHeight() + 60, 17);
		}
		// scrolling tip text restarts once it has left the screen
		if (scrollX < -tipStr[0].length() << 4) {
			scrollX = 240;
		} else {
			scrollX--;
		}

		// animFrame cycles 0 to 3, so the arrows move 2 px outward and back every two frames.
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
			// Odd images are the plain markers. The even image before each one is drawn on top for
			// the current slide.
			graphics.drawImage(imagerankGeneral[(i << 1) + 1],
					61 + i * 43, 244, 0);
			if (MathUtil.level == i) {
				graphics.drawImage(imagerankGeneral[i << 1],
						61 + i * 43, 244, 0);
			}
		}
	
		graphics.setColor(0xdf0024);
		// The bar scales progress 0 to 90 onto 0 to 108 px. For example, progress 45 gives 54 px.
		graphics.fillRect(66,
				 281,
				progress * baseY2 / baseY, 3);
		graphics.drawImage(
				imageItem[4],
				(240 - imageItem[4]
						.getWidth()) >> 1,
				 278, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		graphics.drawString("免费下载", 2, 318, 36);
		graphics.drawString("退出", 238, 318, 40);
	}

	/**
	 * Clears the whole screen before drawing. Text wraps to the canvas width minus 50.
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
			g.drawString(msgText[i], 20, 60 + i * lineheight, 20);
		}
	}

	/**
	 * Opens a URL in the web browser.
	 * 
	 * @param url
	 *            Url to be opened.
	 */
	public final void openUrl(String url) {

		// If the platform request fails, the exception is dropped and nothing is shown.
		try {
			this.midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}
}
