/*
 * Draws one frame for whichever screen is current. drawScene switches on screenStates[0], and for
 * screens 4 and 7 also on subStates[0], then passes each case to the shared renderer along with
 * the images, sprite tables and per-cursor arrays the class holds; keyStates and timerArrays2 are
 * both indexed by cursor2. Gameplay frames are painted back to front: background, front tile
 * layers, layerB, effects, drops, actors, enemies, player, the groundTiles foreground, boxes, HUD,
 * labels and then an overlay. Several vars entries are one-frame flags that this method clears
 * after drawing them. After the switch, most screens also get a scroll bar and a fade.
 */
package unnamed;

import com.tencent.mbox.cp.PlayerInfo;

import javax.microedition.lcdui.Image;

/**
 * Holds the screen state and draw lists for one scene, and draws them with drawScene; the other
 * tables it reads (vars, texts, roomInfo and so on) come from BaseCanvas.
 */
public final class MathUtil extends BaseCanvas {

	/**
	 * Screen 40 loads slot 1 of this array, and screen 41 loads slots 1 and 2.
	 */


	/**
	 * While true, the player-anchored first box of dead activeSprites and of actors is skipped,
	 * and so is the typewriter line.
	 */

	/**
	 * Selected row per cursor; drawScene reads only the element at cursor2 and uses it as a key
	 * state or as an index into timerArrays2[cursor2].
	 */



	/**
	 * One 5x3 table per cursor value, passed whole to page draws or narrowed by keyStates[cursor2]
	 * for skill and digit draws.
	 */

	/**
	 * Only slots 2 and 3 are read here, as the two arguments to drawProgressBar.
	 */



















	/**
	 * Camera offset, always added to vars[19] and vars[20] before it is used as a draw
	 * origin.
	 */



	/**
	 * Element 0 picks the top-level case in drawScene; the starting value 40 selects the logo
	 * case.
	 */

	/**
	 * Element 0 picks the sub-screen inside screen 4 and the overlay drawn on top of screen 7.
	 */

	/**
	 * Scratch bounds that loadActorBox fills for each active enemy; slots 0 and 1 are an origin
	 * and slots 2 and 3 are a width and height.
	 */

	/**
	 * Added to the player's y when a box is anchored to the player.
	 */

	/**
	 * Slot 0 is the scroll offset of the notice ticker and slot 1 is its full travel length;
	 * static, so the values are shared by all instances.
	 */

	/**
	 * Counts finished ticker passes and decides when the notice is hidden.
	 */


	/**
	 * Slot 0 selects the popup for sub-screen 36; only the values 61 to 64 draw anything.
	 */





	/**
	 * Turns on the scrolling notice in screen 7; the ticker turns it off itself.
	 */


	/**
	 * Runs once per frame; it has no return value and works only through the renderer and the
	 * static GameMenuCanvas helpers. Some branches also change state, such as the vars flags, the
	 * ticker counters and logoImages.
	 */
	public final void drawScene() {
		switch(gameState[0]) {
			case 4:
				// Menu-style screen, where each sub-state draws a single page and values without a
				// case draw nothing.
				switch(flags[0]) {
					case 1:
						{
							renderer.drawMainMenu(animTimers[cursor2], phase, target, images, bannerImages);
							break;
						}
					case 3:
						{
							renderer.drawSettings(images, menu);
							break;
						}
					case 4:
						{
							renderer.drawHelp(images, cursor, (int)vars[66], (int)vars[67]);
							break;
						}
					case 5:
						{
							renderer.drawAbout(images);
							break;
						}
					case 6:
						{
							renderer.drawMain(buttonImages, buttons, 3);
							break;
						}
					case 11:
						{
							// The page kind for the current cursor comes from vars2, and only the
							// codes 21 to 25 are handled.
							switch (vars2[cursor2]) {
								case 21:
									{
										renderer.drawStatusPanel(images, bonusStats[0], slotTable, player);
										break;
									}
								case 22:
									{
										renderer.drawWeaponPanel(images, keyStates[cursor2], phase, cursor, slotTable, statusValues, pathBytes, animTimers[cursor2], player, texts[1]);
										break;
									}
								case 23:
									{
										renderer.drawItemPanel(images, keyStates[cursor2], cursor, keyIds, animTimers[cursor2], itemCounts, texts[1][0]);
										break;
									}
								case 24:
									{
										renderer.drawSkillPage(images, cursor, listA, milestones, animTimers[cursor2], player, texts[1][0]);
										break;
									}
								case 25:
									{
										renderer.drawStatsPage(images, cursor, listB, animTimers[cursor2], texts[1][0]);
										break;
									}
							}
							break;
						}
					case 12:
						{
							// itemTypes[cursor2] picks the item panel (27) or the shop dialog
							// (28); any other value leaves the panel blank.
							switch (itemTypes[cursor2]) {
								case 27:
									{
										renderer.drawShopDialog(images, cursor, phase, itemCounts, routeIds, keyStates[cursor2], animTimers[cursor2], player, texts[1][0]);
										break;
									}
								case 28:
									{
										renderer.drawTradeScreen(images, cursor, phase, itemCounts, shopItems, slotItems, slotTable, keyStates[cursor2], animTimers[cursor2], player, texts[1][0]);
										break;
									}
							}
							break;
						}
					case 28:
						{
							renderer.drawLevelEntry(images, slotTable, costs, cursor, milestones, keyStates[cursor2], phase, animTimers[cursor2], player, texts[1][0]);
							break;
						}
					case 35:
						{
							renderer.drawPurchaseDialog(images, state, purchaseStep, rate, shaderId2);
							break;
						}
					case 36:
						{
							switch (hiScores[0]) {
								case 61:
								case 62:
								case 63:
								case 64:
									{
										renderer.drawPopup(hiScores[0]);
										break;
									}
							}
							break;
						}
					case 37:
						{
							// An empty score table skips the ranking and calls the static
							// drawLoading in its place.
							if (players.length > 0) {
								renderer.drawRanking();
							} else {
								GameMenuCanvas.drawLoading();
							}
							break;
						}
					case 40:
						{
							renderer.drawLevelUp(images, cursor, renderer.focusIndex);
							break;
						}
					case 41:
						{
							// Passes a single timer row, chosen by the cursor's key state.
							renderer.drawWeaponEnchant(images, digitData, cursor, animTimers[cursor2][keyStates[cursor2]]);
							break;
						}
					case 43:
						{
							renderer.drawConfirmQuit(images);
							break;
						}
					case 50:
						{
							renderer.drawConfirmMenu(images);
							break;
						}
				}
				break;
			// Gameplay screen. Everything is drawn in a fixed order, so later draws cover earlier
			// ones.
			case 7:
				{
					MathUtil scene = this;
					// vars[1] == 1 is a one-frame flag: the play area is only filled, every
					// world layer is skipped, and the flag is cleared further down.
					if(scene.vars[1] == 1) {
						GameMenuCanvas.fillArea(0, 20, 240, 284, 16777215);
					} else {
						// The background color is indexed by sceneGroup, the same index that picks the
						// frame set for the tile layers.
						GameMenuCanvas.fillArea(0, 0, 240, 320, scene.groupColors[scene.sceneGroup]);
						for(int i = 0; i < 2; i++) {
							if(scene.frontTiles[i] != null) {
								// Only modules 0 to 3 draw the front tiles; for any other module
								// value both front layers are skipped.
								switch(scene.mapModule) {
									case 0:
									case 1:
									case 2:
									case 3:
										{
											// The first front layer is drawn with no scroll
											// offset, so it stays fixed on screen.
											if(i == 0) {
												GameMenuCanvas.drawSpriteList(scene.frontTiles[i], scene.frames[scene.sceneGroup], 0, 0, scene.mapModules[scene.mapModule], null, 0, 20, 240, 284);
											}
											// Airborne cellsD sprites are drawn between the two
											// front layers, but only for frame sets 1 and 5.
											if(scene.sceneGroup == 1 || scene.sceneGroup == 5) {
												if(scene.cellsD != null && scene.cellsD.length > 0) {
													for(int j = 0; j < scene.cellsD.length; j++) {
														if(scene.cellsD[j] != null) {
															if(!scene.cellsD[j].onGround) {
																scene.renderer.drawUnit(scene.cellsD[j], scene.images, 0, 0);
															}
														}
													}
												}
											}
											// Runs on every pass of the i loop, so when both front
											// layers exist the overlay is drawn twice.
											if(scene.mapModule == 1) {
												drawLayerOverlay(0);
											} else {
												if(scene.mapModule == 2) {
													drawLayerOverlay(2);
												}
											}
											if(i == 1) {
												// the second layer wraps around every 240 pixels
												int j = scene.gridFlags2[i][0] / 240;
												GameMenuCanvas.drawSpriteList(scene.frontTiles[i], scene.frames[scene.sceneGroup], scene.gridFlags2[i][0] - j * 240 + scene.vars[19], 0, scene.mapModules[scene.mapModule], null, 0, 20, 240, 284);
												GameMenuCanvas.drawSpriteList(scene.frontTiles[i], scene.frames[scene.sceneGroup], scene.gridFlags2[i][0] - (j + 1) * 240 + scene.vars[19], 0, scene.mapModules[scene.mapModule], null, 0, 20, 240, 284);
											}
											break;
										}
								}
							}
						}
						// One-shot fill that covers the background just drawn; the flag is cleared
						// right away.
						if(scene.vars[120] == 1) {
							GameMenuCanvas.fillArea(0, 0, 240, 320, 0);
							scene.vars[120] = 0;
						}
						// Every layerB layer scrolls with the camera, unlike the front layers.
						for(int i = 0; i < scene.layerB.length; i++) {
							GameMenuCanvas.drawSpriteList(scene.layerB[i], scene.frames[scene.sceneGroup], scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20], scene.mapModules[scene.mapModule], null, 0, 20, 240, 284);
						}
						if(scene.effects2 != null) {
							// Only effect boxes 0 to 4 are drawn here, and only when column 11 is
							// 0, drawn at (0, 0); the higher boxes are drawn later.
							for(int i = 0; i < 5; i++) {
								if(scene.effects2.boxes[i][11] == 0) {
									scene.drawFrame(scene.effects2.boxes[i], 0, 0);
								}
							}
						}
						if(scene.actors2 != null) {
							for(int i = 0; i < scene.actors2.length; i++) {
								if(scene.actors2[i] != null) {
									scene.renderer.drawUnit(scene.actors2[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
								}
							}
						}
						if(scene.effects != null) {
							for(int i = 0; i < scene.effects.length; i++) {
								if(scene.effects[i] != null) {
									// For each effect and drop, the first box is drawn at the
									// entity's own x and y before the sprite.
									scene.drawFrame(scene.effects[i].boxes[0], scene.effects[i].x, scene.effects[i].y);
									scene.renderer.drawUnit(scene.effects[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
								}
							}
						}
						if(scene.drops != null) {
							for(int i = 0; i < scene.drops.length; i++) {
								if(scene.drops[i] != null) {
									scene.drawFrame(scene.drops[i].boxes[0], scene.drops[i].x, scene.drops[i].y);
									scene.renderer.drawUnit(scene.drops[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
								}
							}
						}
						if(scene.bonusItems != null) {
							for(int i = 0; i < scene.bonusItems.length; i++) {
								if(scene.bonusItems[i] != null) {
									scene.renderer.drawUnit(scene.bonusItems[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
								}
							}
						}
						if(scene.activeSprites != null) {
							for(int i = 0; i < scene.activeSprites.length; i++) {
								if(scene.activeSprites[i] != null) {
									// Only activeSprites flagged dead are drawn, and only when
									// their definition slot is loaded.
									if(scene.activeSprites[i].dead) {
										if(SpriteData.roleCache[scene.activeSprites[i].levelIndex] != null) {
											scene.renderer.drawUnit(scene.activeSprites[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
											for(int j = 0; j < scene.activeSprites[i].boxes.length; j++) {
												// Column 11 of a box sets its anchor. With 0 the box
												// is drawn at (0, 0). For other values, box 0
												// follows the player raised by cameraHeight, and
												// later boxes use their own columns 5 and 6.
												if(scene.activeSprites[i].boxes[j][11] == 0) {
													scene.drawFrame(scene.activeSprites[i].boxes[j], 0, 0);
												} else {
													if(j == 0) {
														if(scene.dirty) {
															continue;
														}
														scene.drawFrame(scene.activeSprites[i].boxes[j], scene.player.x, scene.player.y + scene.cameraHeight);
													} else {
														scene.drawFrame(scene.activeSprites[i].boxes[j], scene.activeSprites[i].boxes[j][5], scene.activeSprites[i].boxes[j][6]);
													}
												}
											}
										}
									}
								}
							}
						}
						if(scene.actors != null) {
							for(int i = 0; i < scene.actors.length; i++) {
								if(scene.actors[i] != null) {
									// All actors are gated on definition slot 37, not on their own
									// levelIndex.
									if(SpriteData.roleCache[37] != null) {
										scene.renderer.drawUnit(scene.actors[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
										for(int j = 0; j < scene.actors[i].boxes.length; j++) {
											if(scene.actors[i].boxes[j][11] == 0) {
												scene.drawFrame(scene.actors[i].boxes[j], 0, 0);
											} else {
												if(j == 0) {
													if(scene.dirty) {
														continue;
													}
													scene.drawFrame(scene.actors[i].boxes[j], scene.player.x, scene.player.y + scene.cameraHeight);
												} else {
													scene.drawFrame(scene.actors[i].boxes[j], scene.actors[i].boxes[j][5], scene.actors[i].boxes[j][6]);
												}
											}
										}
									}
								}
							}
						}
					}
					MathUtil sceneRef = scene;
					// scrolling notice; hidden again after a few passes
					if(scene.dataReady) {
						int lineHeight = Utils.fonts[0].getHeight();
						levelStart[1] = 0;
						String notice = "\u83b7\u5f97\u79ef\u5206,\u8bf7\u5728\u6682\u505c\u83dc\u5355\u4e2d\u4e0a\u4f20\u79ef\u5206\u53c2\u4e0eQQ\u6392\u884c\u699c";
						levelStart[1] += lineHeight * notice.length() + 240;
						levelStart[0] += 2;
						// The first time through, the count goes 0, then 1, then 2, and the third
						// wrap hides the notice. The count is then reset to 0 and incremented, so
						// it is left at 1.
						if(levelStart[0] >= levelStart[1] || levelStart[0] < 0) {
							if(mode >= 2) {
								sceneRef.dataReady = false;
								mode = 0;
							}
							mode++;
							levelStart[0] = 0;
						}
						Utils.drawTextLine(GameMenuCanvas.graphics, notice, 240 - levelStart[0], 80, 36, 16711680, Utils.fonts[0]);
					}
					// Blackout over the play area; unlike flags 110, 120 and 125, this one is not
					// cleared here.
					if(scene.vars[111] == 1) {
						GameMenuCanvas.fillArea(0, 20, 240, 284, 0);
					}
					// One-frame band fill; vars[110] is cleared after the world is drawn.
					if(scene.vars[110] == 1) {
						GameMenuCanvas.fillArea(0, 90, 240, 37, 16777215);
					}
					if(scene.enemies != null) {
						for(int i = 0; i < scene.enemies.length; i++) {
							if(scene.enemies[i] != null) {
								// First enemy pass: collidable enemies with levelIndex 1 to 13.
								// Their sprite needs active2, but drawSprites and their children
								// are drawn whether active or not.
								if(scene.enemies[i].collidable) {
									if(scene.enemies[i].levelIndex > 0) {
										if(scene.enemies[i].levelIndex <= 13) {
											if(scene.enemies[i].active2) {
												scene.renderer.drawUnit(scene.enemies[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
											}
											drawSprites((SpriteData) scene.enemies[i]);
											if(scene.enemies[i].subSprites != null) {
												for(int j = 0; j < scene.enemies[i].subSprites.length; j++) {
													if(scene.enemies[i].subSprites[j] != null) {
														for(int k = 0; k < scene.enemies[i].subSprites[j].length; k++) {
															if(scene.enemies[i].subSprites[j][k] != null) {
																scene.drawFrame(scene.enemies[i].subSprites[j][k].boxes[0], scene.enemies[i].subSprites[j][k].x, scene.enemies[i].subSprites[j][k].y);
																scene.renderer.drawUnit(scene.enemies[i].subSprites[j][k], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					// Second enemy pass, skipped on a flash frame: it takes levelIndex 14 to 27
					// and 38, and also draws each active sub-sprite.
					if(scene.vars[1] == 0) {
						if(scene.enemies != null) {
							for(int i = 0; i < scene.enemies.length; i++) {
								if(scene.enemies[i] != null) {
									if(scene.enemies[i].collidable) {
										// This pass skips every enemy whose levelIndex is outside
										// 14 to 27, except 38.
										if((scene.enemies[i].levelIndex < 14 || scene.enemies[i].levelIndex > 27) && scene.enemies[i].levelIndex != 38) {
											continue;
										}
										if(scene.enemies[i].active2) {
											scene.renderer.drawUnit(scene.enemies[i], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
											drawSprites((SpriteData) scene.enemies[i]);
											if(scene.enemies[i].children != null) {
												for(int j = 0; j < scene.enemies[i].children.length; j++) {
													if(scene.enemies[i].children[j].active2) {
														scene.renderer.drawUnit(scene.enemies[i].children[j], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
														drawSprites((SpriteData) scene.enemies[i].children[j]);
													}
												}
											}
										}
										if(scene.enemies[i].subSprites == null) {
											continue;
										}
										for(int j = 0; j < scene.enemies[i].subSprites.length; j++) {
											if(scene.enemies[i].subSprites[j] != null) {
												for(int k = 0; k < scene.enemies[i].subSprites[j].length; k++) {
													if(scene.enemies[i].subSprites[j][k] != null) {
														scene.drawFrame(scene.enemies[i].subSprites[j][k].boxes[0], scene.enemies[i].subSprites[j][k].x, scene.enemies[i].subSprites[j][k].y);
														scene.renderer.drawUnit(scene.enemies[i].subSprites[j][k], scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
													}
												}
											}
										}
									}
								}
							}
						}
					}
					if(scene.player != null) {
						// The player is drawn only once the first image for its levelIndex is
						// loaded; the sprite itself also needs collidable.
						if(scene.images[scene.imageSlots[scene.player.levelIndex][0]] != null) {
							drawSprites(scene.player);
							if(scene.player.collidable) {
								scene.renderer.drawUnit(scene.player, scene.images, scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20]);
							}
						}
					}
					// Box 10 is drawn when the view is within 20 pixels of the left map edge.
					if(scene.cameraPos[0] + scene.vars[19] < 20) {
						scene.drawFrame(scene.effects2.boxes[10], 0, 0);
					}
					// Map width is mapCols times the tile width stored at roomSizes[2 * tileIndex].
					// Example: 50 columns of 16 gives 800, so a view x of 545 ends at 785, which
					// is more than 780 and draws box 11.
					if(scene.cameraPos[0] + scene.vars[19] + 240 > scene.mapCols * scene.roomSizes[2 * scene.tileIndex] - 20) {
						scene.drawFrame(scene.effects2.boxes[11], 0, 0);
					}
					if(scene.player != null) {
						if(scene.images[scene.imageSlots[scene.player.levelIndex][0]] != null) {
							for(int i = 0; i < scene.player.boxes.length; i++) {
								// Player boxes in mode 0 or 3 are drawn at (0, 0); all others
								// follow the player position.
								if(scene.player.boxes[i][11] == 0 || scene.player.boxes[i][11] == 3) {
									scene.drawFrame(scene.player.boxes[i], 0, 0);
								} else {
									scene.drawFrame(scene.player.boxes[i], scene.player.x, scene.player.y);
								}
							}
						}
					}
					if(scene.vars[1] == 0) {
						// groundTiles[0] is drawn after all entities, so it covers them as a
						// foreground.
						GameMenuCanvas.drawSpriteList(scene.groundTiles[0], scene.frames[scene.sceneGroup], scene.cameraPos[0] + scene.vars[19], scene.cameraPos[1] + scene.vars[20], scene.mapModules[scene.mapModule], null, 0, 20, 240, 284);
						if(scene.enemies != null) {
							for(int i = 0; i < scene.enemies.length; i++) {
								if(scene.enemies[i] != null) {
									if(scene.enemies[i].boxes != null) {
										for(int j = 0; j < scene.enemies[i].boxes.length; j++) {
											if(scene.enemies[i].boxes[j][11] == 0) {
												scene.drawFrame(scene.enemies[i].boxes[j], 0, 0);
											} else {
												if(scene.enemies[i].active2) {
													// Enemy boxes are placed at the horizontal center of
													// the bounds that loadActorBox computes, raised by
													// half the height. Example: bounds {100, 200, 40,
													// 30} give (120, 185).
													scene.loadActorBox(scene.enemies[i], scene.bounds2);
													scene.drawFrame(scene.enemies[i].boxes[j], scene.bounds2[0] + scene.bounds2[2] / 2, scene.bounds2[1] - scene.bounds2[3] / 2);
												}
											}
										}
									}
									if(scene.enemies[i].children != null) {
										for(int j = 0; j < scene.enemies[i].children.length; j++) {
											if(scene.enemies[i].children[j].active2 && scene.enemies[i].children[j].boxes != null) {
												scene.drawFrame(scene.enemies[i].children[j].boxes[0], 0, 0);
											}
										}
									}
								}
							}
						}
						// Only HUD boxes in mode 0 or 3 are drawn in this pass.
						if(scene.hudIcons != null) {
							for(int i = 0; i < scene.hudIcons.boxes.length; i++) {
								if(scene.hudIcons.boxes[i][11] == 0 || scene.hudIcons.boxes[i][11] == 3) {
									scene.drawFrame(scene.hudIcons.boxes[i], 0, 0);
								}
							}
						}
						// Second overlay pass, drawn after the foreground; the overlay index for
						// each layer differs from the one used in the front-layer loop.
						if(scene.mapModule == 0) {
							drawLayerOverlay(0);
						} else {
							if(scene.mapModule == 2) {
								drawLayerOverlay(1);
							} else {
								if(scene.mapModule == 3) {
									drawLayerOverlay(3);
								}
							}
						}
						// The typewriter line shows only with no sub-screen open and while dirty
						// is false.
						if(scene.flags[0] == 0 && !scene.dirty) {
							scene.renderer.drawTypewriterLine(true, scene.stage, scene.texts[1][0]);
						}
						if(scene.vars[33] > 0) {
							scene.renderer.drawUnderlinedLine(scene.vars[33], scene.texts[1][0]);
						}
					}
					// The HUD is drawn on every gameplay frame, even on flash frames.
					scene.renderer.drawHud(scene.images, scene.cursor, scene.player, scene.vars[22], scene.stageTable[scene.stage]);
					if(scene.vars[1] == 0) {
						if(scene.effects2 != null) {
							// Boxes 6 to 8 share one anchor. x is the camera x plus 28 plus
							// vars[19]; y is 320 minus the camera y plus 72 plus vars[20].
							scene.drawFrame(scene.effects2.boxes[6], scene.cameraPos[0] + 28 + scene.vars[19], 320 - (scene.cameraPos[1] + 72 + scene.vars[20]));
							scene.drawFrame(scene.effects2.boxes[7], scene.cameraPos[0] + 28 + scene.vars[19], 320 - (scene.cameraPos[1] + 72 + scene.vars[20]));
							scene.drawFrame(scene.effects2.boxes[8], scene.cameraPos[0] + 28 + scene.vars[19], 320 - (scene.cameraPos[1] + 72 + scene.vars[20]));
							if(scene.images[scene.imageSlots[39][0]] != null) {
								if(SpriteData.roleCache[39].dimensions.length > 0) {
									scene.drawFrame(scene.effects2.boxes[9], 120, -160);
								}
							}
						}
					}
					// The one-frame flags are cleared here, after every draw that checks them in
					// this frame.
					if(scene.vars[1] == 1) {
						scene.vars[1] = 0;
					}
					if(scene.vars[110] == 1) {
						scene.vars[110] = 0;
					}
					// Labels are placed at the player's position minus the camera. y is flipped
					// with 227 minus the player's y. Example: with no camera offset, player.y 100
					// gives y 127.
					if(scene.vars[35] == 1 && scene.vars[86] == 1) {
						scene.renderer.drawShadowedText("\u5b58\u76d8", scene.player.x - scene.cameraPos[0] - scene.vars[19], -scene.player.y + 227 + scene.cameraPos[1] + scene.vars[20], 17, GameMenuCanvas.graphics, fonts[0], 16767232, 0, 0);
					}
					// One-shot full-screen fill drawn over the world; the flag is cleared right
					// away.
					if(scene.vars[125] == 1) {
						GameMenuCanvas.fillArea(0, 0, 240, 320, 16777215);
						scene.vars[125] = 0;
					}
					if(scene.vars[84] == 1) {
						scene.renderer.drawShadowedText("\u6781\u54c1\u6b66\u5668", scene.player.x - scene.cameraPos[0] - scene.vars[19], -scene.player.y + 227 + scene.cameraPos[1] + scene.vars[20], 17, GameMenuCanvas.graphics, fonts[0], 16767232, 0, 0);
					}
					if(scene.vars[129] == 1) {
						scene.renderer.drawShadowedText("\u9644\u9b54\u5957\u9910", scene.player.x - scene.cameraPos[0] - scene.vars[19], -scene.player.y + 227 + scene.cameraPos[1] + scene.vars[20], 17, GameMenuCanvas.graphics, fonts[0], 16767232, 0, 0);
					}
					// overlays drawn on top of the game world
					switch(flags[0]) {
						case 2:
							{
								renderer.drawMenu(images, cursor, opcodes, animTimers[cursor2][keyStates[cursor2]]);
								break;
							}
						case 13:
							{
								// entries is read in rows of five. Row t's columns 1 and 2 are
								// multiplied by 320 and added to the player position.
								renderer.drawMapScreen(images, 0, cursor, roomInfo, doorTable, roomVisited[stage], roomSizes, player.x + roomInfo[roomId * 5 + 1] * 320, player.y + roomInfo[roomId * 5 + 2] * 320, vars[17], vars[18]);
								break;
							}
						case 14:
							{
								renderer.drawStorageStatus(images, phase);
								break;
							}
						case 19:
							{
								renderer.drawDialog(images, phase);
								break;
							}
						case 22:
							{
								renderer.drawProgressBar(images, pageIndex, vars[63]);
								break;
							}
						case 23:
							{
								renderer.drawLevelUp(images, cursor, player);
								break;
							}
						case 24:
							{
								renderer.drawWeaponUpgrade(images, cursor, vars[23], player);
								break;
							}
						case 25:
							{
								// The weapon index is read from the current turn's timer table,
								// and the value passed on is 6 less than slot 3 of that weapon's
								// first frameData row.
								renderer.drawEnemyInfo(images, cursor, stageTable[stage][vars[22]][1][1], frameRecords[stageTable[stage][vars[22]][1][1]][0][3] - 6);
								break;
							}
						case 31:
							{
								renderer.drawChallengeIntro(images, cursor);
								break;
							}
						case 32:
							{
								renderer.drawChallengeResult(images);
								break;
							}
						case 33:
							{
								renderer.drawTeamSlots(images, slotTable);
								if(hudIcons != null) {
									for(int i = 0; i < hudIcons.boxes.length; i++) {
										// The loop draws box 49 only, and only when the array is
										// long enough to hold it; the next loop does the same for
										// box 19.
										if(i == 49) {
											if(hudIcons.boxes[i][11] == 0 || hudIcons.boxes[i][11] == 3) {
												drawFrame(hudIcons.boxes[i], 0, 0);
											}
										}
									}
								}
								if(cursor != null) {
									for(int i = 0; i < cursor.boxes.length; i++) {
										if(i == 19) {
											if(cursor.boxes[i][11] == 0 || cursor.boxes[i][11] == 3) {
												drawFrame(cursor.boxes[i], 0, 0);
											}
										}
									}
								}
								break;
							}
						case 34:
							{
								renderer.drawReturnButton(images);
								break;
							}
					}
					break;
				}
			case 27:
				{
					renderer.drawStory(images, texts[4], 10, 20, 220);
					break;
				}
			// This screen draws its own scroll bar and fade, and the check after the switch
			// excludes 28 so neither is drawn twice.
			case 28:
				{
					if(activeBoss != null) {
						// levelIndex 50 maps to row 0 of sceneColors, so tileEntry's levelIndex
						// must be at least 50, and vars[99] picks the color set.
						GameMenuCanvas.fillArea(0, 0, 240, 320, sceneColors[activeBoss.levelIndex - 50][vars[99]][0]);
						// Box 1 is drawn before box 0, so box 0 is on top.
						drawFrame(activeBoss.boxes[1], 120, -160);
						drawFrame(activeBoss.boxes[0], 120, -160);
					}
					if(vars[1] == 1) {
						GameMenuCanvas.fillArea(0, 0, 240, 320, 16777215);
						vars[1] = 0;
					}
					// vars[10] moves up toward vars[11] by 2 per frame and is clamped at
					// the target. Example: with target 10, it goes 5, 7, 9, 10.
					if(vars[10] < vars[11]) {
						vars[10] += 2;
						if(vars[10] > vars[11]) {
							vars[10] = vars[11];
						}
					}
					renderer.drawItemPanel(effects2, cursor, vars[47], vars[68], eventId[0], eventData, texts, images);
					drawFade();
					// The skip button is offered only for levelIndex 55 while vars[74] is 0.
					if(activeBoss.levelIndex == 55) {
						if(vars[74] == 0) {
							renderer.drawSkipButton();
						}
					}
					break;
				}
			case 29:
				{
					renderer.drawPause(images);
					break;
				}
			case 32:
			case 33:
			case 36:
			case 37:
			case 38:
				{
					GameMenuCanvas.fillArea(0, 0, 240, 320, 0);
					renderer.drawProgressBar(images, counters2[2], counters2[3]);
					renderer.drawMessage(tipData, timers[10]);
					break;
				}
			case 34:
				{
					renderer.drawMapScreen(images, 1, cursor, roomInfo, doorTable, roomVisited[stage], roomSizes, player.x + roomInfo[roomId * 5 + 1] * 320, player.y + roomInfo[roomId * 5 + 2] * 320, vars[17], vars[18]);
					renderer.drawProgressBar(images, counters2[2], counters2[3]);
					break;
				}
			case 35:
				{
					GameMenuCanvas.fillArea(0, 0, 240, 320, 16777215);
					break;
				}
			case 40:
				{
					// Loads the logo into slot 1 on every frame this screen is shown.
					logoImages[1] = Utils.loadImage("/s60/logo_mobile.png");
					renderer.drawFlash(logoImages);
					break;
				}
			case 41:
				{
					MathUtil scene = this;
					if(scene.logoImages[0] == null) {
						// Fills slots 1 and 2 from numbered files; the paths are built as 01 and
						// 02.
						for(int i = 1; i <= 2; i++) {
							scene.logoImages[i] = MathUtil.loadImage(new StringBuffer().append("/s60/0").append(i).append(".png").toString());
						}
					}
					GameMenuCanvas.drawBackground(scene.logoImages, 1);
					break;
				}
			case 42:
				renderer.drawSoundPrompt(images);
				break;
			case 45:
			case 46:
				{
					// Resets the clip to the full 240x320 screen before the fill.
					GameMenuCanvas.graphics.setClip(0, 0, 240, 320);
					GameMenuCanvas.fillArea(0, 0, 240, 320, 0);
					renderer.drawProgressBar(images, counters2[2], counters2[3]);
					renderer.drawMessage(tipData, timers[10]);
					break;
				}
		}
		// Screen 29 gets neither pass. Screens 28 and 14 skip the scroll bar, and screens 28 and
		// 27 skip the fade.
		if(gameState[0] != 29) {
			if(gameState[0] != 28 && gameState[0] != 14) {
				renderer.drawItemPanel(effects2, cursor, vars[47], vars[68], eventId[0], eventData, texts, images);
			}
			if(gameState[0] != 28 && gameState[0] != 27) {
				drawFade();
			}
		}
	}
}
