/*
 * Runs the per-call behaviour of stage units and clears map layers. updateActor moves a unit
 * through its action state machine, which is keyed on actions[0]. It picks attacks from weighted
 * tables, records progress flags, stats and tile unlocks when a unit finishes or is reached, and
 * steps the unit along a path clamped to a box. It then handles nearby sub-sprites and recurses
 * into active children. The shared state is player, enemies, the bounds2 scratch array, pageIndex
 * and the regs, progress and stats arrays. clearGrid resets every mapData entry to -1.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MathUtil extends BaseCanvas {

	/* Frames counted while a timed boss fight runs; compared against the stored record. */


	/* While set, sub-sprites are not moved. */


	/**
	 * Only index 2 is written here: it is reset to 0 just before startSequence runs in finish
	 * cases 22 and 27.
	 */


	/* The player character. */


	/* Units on the current stage. */


	/* Map layers; clearGrid resets every entry to -1. */




	/**
	 * A two-slot pair passed to pushInt the same way a unit's actions array is; finish cases 22
	 * and 27 set it to 28.
	 */


	/**
	 * Passed to pushByte with 0 in the same scene-change steps that set gameState.
	 */


	/* Scratch bounds filled by loadActorBox. */


	/* Loaded images, indexed by sprite id. */


	/* Weighted attack choices in percent, per boss group and damage stage. */





	/**
	 * Processes one unit in a fixed order: behaviour (chosen by levelIndex range), path movement,
	 * then activateEffects, updateProjectiles and checkCollisions, then sub-sprites, then each
	 * active child. Every entry of children must be non-null, because the loop reads .active
	 * without a check.
	 */
	private void updateActor(Actor2 actor) {
		// A unit at health 0 gets the one-argument updateSprite before its behaviour runs.
		if (actor.health == 0) {
			updateSprite(actor);
		}
		// Levels 15, 19 and 20 also lie in 14..27, but this test comes first, so they never reach
		// the second branch. That branch only sees 14, 16..18 and 21..27.
		if ((actor.levelIndex > 0 && actor.levelIndex <= 13) || actor.levelIndex == 15 || actor.levelIndex == 19 || actor.levelIndex == 20) {
			Actor2 unit = actor;
			if (unit != null) {
				// Here flg is the frame, used as the row of weightTable.
				int flg = unit.frame;
				if (unit.active) {
					switch (unit.actions[0]) {
						case 0 :
							unit.keyStates[11] = true;
							// Case 0 decides the next action from the player's position. Outside
							// hitBox it pushes a weighted key and goes to action 2. Inside hitBox,
							// frame 7 does the same, frame 6 takes action 1 only when player.y is
							// less than unit.y, and any other frame takes action 1.
							if (hitTest(player, unit, unit.hitBox, 2) > 0) {
								if (unit.frame == 7) {
									updateMap(unit, pickWeighted(weightTable[flg]), 0);
									pushInt(unit.actions, 2);
								} else if (unit.frame == 6) {
									if (player.y < unit.y) {
										pushInt(unit.actions, 1);
									} else {
										updateMap(unit, pickWeighted(weightTable[flg]), 0);
										pushInt(unit.actions, 2);
									}
								} else {
									pushInt(unit.actions, 1);
								}
							} else {
								updateMap(unit, pickWeighted(weightTable[flg]), 0);
								pushInt(unit.actions, 2);
							}
							break;
						case 1 :
							updateMap(unit, 4, 0);
							pushInt(unit.actions, 2);
							stepScript(unit, player);
							if (unit.steps[0] == -1) {
							}
							break;
						case 2 :
							// The first branch runs when steps[0] is not 1..3, or when the level
							// is missing from the list. The list leaves out 2 and 7, so a unit of
							// level 7 with steps[0] == 2 still takes the first branch.
							if (!(unit.steps[0] == 1 || unit.steps[0] == 2 || unit.steps[0] == 3) || (unit.levelIndex != 1 && unit.levelIndex != 3 && unit.levelIndex != 4 && unit.levelIndex != 5 && unit.levelIndex != 6 && unit.levelIndex != 8 && unit.levelIndex != 9 && unit.levelIndex != 10 && unit.levelIndex != 11 && unit.levelIndex != 15 && unit.levelIndex != 19 && unit.levelIndex != 20 && unit.levelIndex != 12 && unit.levelIndex != 13)) {
								if (unit.actions[1] == 4) {
									stepScript(unit, player);
									// The unit finishes when damage or steps[0] reaches -1, and it
									// becomes inactive.
									if (unit.damage == -1 || unit.steps[0] == -1) {
										unit.active = false;
										// On these stages, once no enemy is left active (null
										// slots count as inactive), regs[4] is cleared and
										// addHighlights runs. Stage 16 with stageParam 98 and
										// stage 20 with stageParam 8 are excluded.
										if (stage == 13 || stage == 16 || stage == 20 || stage == 23 || stage == 26 || stage == 29) {
											if (enemies != null && enemies.length > 0) {
												boolean allInactive = true;
												for (int j = 0; j < enemies.length; j++) {
													if (enemies[j] == null || !enemies[j].active) {
														continue;
													}
													allInactive = false;
												}
												if (allInactive) {
													if (stage != 16 || stageParam != 98) {
														if (stage != 20 || stageParam != 8) {
															vars[4] = 0;
															addHighlights(vars[4]);
														}
													}
												}
											}
										}
										// Levels 7 and 13 mark visited[stage][roomId] on any
										// stage.
										if (unit.levelIndex == 7 || unit.levelIndex == 13) {
											vars[4] = 0;
											addHighlights(vars[4]);
											roomVisited[stage][roomId] = 1;
										}
										if (unit.levelIndex == 15 || unit.levelIndex == 19 || unit.levelIndex == 20) {
											playSceneMusic();
											vars[4] = 0;
											addHighlights(vars[4]);
											// The flag is set once per stage and regs[22] slot;
											// later finishes leave it at 1.
											if (stageTable[stage][vars[22]][1][6] == 0) {
												stageTable[stage][vars[22]][1][6] = 1;
											}
										}
									}
								} else {
									// For these actions the unit returns to action 0 once damage
									// is -1 or, except for level 6, once it is on the ground.
									if (unit.actions[1] != 3 && unit.actions[1] != 6 && unit.actions[1] != 7 && unit.actions[1] != 8 && unit.actions[1] != 9 && unit.actions[1] != 10) {
										stepScript(unit, player);
										if (unit.levelIndex == 6) {
											if (unit.damage == -1) {
												pushInt(unit.actions, 0);
											}
										} else if (unit.damage == -1 || unit.onGround) {
											pushInt(unit.actions, 0);
										}
									} else {
										// For actions 3 and 6..10, the same hitBox test as case 0
										// runs when the move ends.
										stepScript(unit, player);
										if (unit.damage == -1 || unit.onGround) {
											unit.keyStates[11] = true;
											if (hitTest(player, unit, unit.hitBox, 2) > 0) {
												pushInt(unit.actions, 1);
											} else {
												updateMap(unit, pickWeighted(weightTable[flg]), 0);
												pushInt(unit.actions, 2);
											}
										}
									}
								}
							} else {
								// Inside hitBox this behaves like case 0. Inside altBox only, the
								// unit keeps moving until damage is -1. Outside both, it switches
								// to action 5 and clears dead, so case 5 walks it back toward the
								// player.
								if (hitTest(player, unit, unit.hitBox, 2) > 0) {
									if (unit.frame == 6) {
										if (player.y < unit.y) {
											pushInt(unit.actions, 1);
										} else {
											stepScript(unit, player);
											if (unit.damage == -1) {
												pushInt(unit.actions, 0);
											}
										}
									} else {
										pushInt(unit.actions, 1);
									}
								} else if (hitTest(player, unit, unit.viewBox, 2) > 0) {
									stepScript(unit, player);
									if (unit.damage == -1) {
										pushInt(unit.actions, 0);
									}
								} else {
									pushInt(unit.actions, 5);
									unit.dead = false;
								}
							}
							break;
						// Cases 3 and 6..12 hand the unit to spawnEnemy: case 3 passes 5, and each
						// other case passes its own number.
						case 3 :
							spawnEnemy(unit, 5, 2);
							break;
						case 4 :
							if (unit.levelIndex == 15 || unit.levelIndex == 19 || unit.levelIndex == 20) {
								spawnEnemy(unit, 14, 2);
							} else {
								spawnEnemy(unit, 13, 2);
								if (unit.levelIndex == 3 || unit.levelIndex == 5 || unit.levelIndex == 8
										|| unit.levelIndex == 7 || unit.levelIndex == 13) {
									unit.prevIndex = 1;
								}
							}
							if (unit.levelIndex == 15 || unit.levelIndex == 19 || unit.levelIndex == 20) {
								// Only the first finish per stage and regs[22] slot records
								// [1][0]. Only level 15 unlocks a tile: with regs[22] = 1 that is
								// 47 + 2 = 49.
								if (stageTable[stage][vars[22]][1][0] == 0) {
									stageTable[stage][vars[22]][1][0] = 1;
									switch (unit.levelIndex) {
										case 15 : unlockTile(47+(vars[22]<<1)); break;
										case 19 : break;
										case 20 : break;
									}
								}
							}
							// dying and invulnerable each draw one part, then are cleared so it
							// fires only once. It is placed at bounds2[0] + width/2 and bounds2[1]
							// - height/2: bounds {100, 200, 40, 60} gives (120, 170).
							if (unit.dying) {
								loadActorBox(unit, bounds2);
								drawPart(unit, 1, 107, bounds2[0]+bounds2[2]/2, bounds2[1]-bounds2[3]/2, 1, 28, 1, 0, -1, 1, 0);
								unit.dying = false;
							}
							if (unit.invulnerable) {
								loadActorBox(unit, bounds2);
								drawPart(unit, 1, 108, bounds2[0]+bounds2[2]/2, bounds2[1]-bounds2[3]/2, 1, 28, 1, 0, -1, 1, 0);
								unit.invulnerable = false;
							}
							// Levels 10 and 19 apply part 107 to every enemy except levels 10, 11,
							// 19 and 20, and levels 11 and 20 apply part 108 the same way. Every
							// enemies slot must be non-null here.
							if (unit.levelIndex == 10 || unit.levelIndex == 19) {
								for (int i=0;i<enemies.length;i++) {
									if (enemies[i].levelIndex == 10 || enemies[i].levelIndex == 11 || enemies[i].levelIndex == 19 || enemies[i].levelIndex == 20) {
										continue;
									}
									loadActorBox(enemies[i], bounds2);
									drawPart(enemies[i], 1, 107, bounds2[0]+bounds2[2]/2, bounds2[1]-bounds2[3]/2, 1, 28, 1, 0, -1, 1, 0);
									enemies[i].dying = false;
								}
							}
							if (unit.levelIndex == 11 || unit.levelIndex == 20) {
								for (int i=0;i<enemies.length;i++) {
									if (enemies[i].levelIndex == 10 || enemies[i].levelIndex == 11 || enemies[i].levelIndex == 19 || enemies[i].levelIndex == 20) {
										continue;
									}
									loadActorBox(enemies[i], bounds2);
									drawPart(enemies[i], 1, 108, bounds2[0]+bounds2[2]/2, bounds2[1]-bounds2[3]/2, 1, 28, 1, 0, -1, 1, 0);
									enemies[i].invulnerable = false;
								}
							}
							break;
						case 5 :
							// The unit approaches with key 0 until it is inside altBox. Then dead
							// is set, which is used as the arrival mark, and it goes to action 0.
							if (!unit.dead) {
								if (hitTest(player, unit, unit.viewBox, 2) > 0) {
									unit.dead = true;
									pushInt(unit.actions, 0);
								} else {
									updateMap(unit, 0, 0);
									stepScript(unit, player);
								}
							}
							break;
						case 6 :
							spawnEnemy(unit, 6, 2);
							break;
						case 7 :
							spawnEnemy(unit, 7, 2);
							break;
						case 8 :
							spawnEnemy(unit, 8, 2);
							break;
						case 9 :
							spawnEnemy(unit, 9, 2);
							break;
						case 10 :
							spawnEnemy(unit, 10, 2);
							break;
						case 11 :
							spawnEnemy(unit, 11, 2);
							break;
						case 12 :
							spawnEnemy(unit, 12, 2);
							break;
						default :
							break;
					}
				} else if (vars[53] < 30 && unit.keyStates[1] && vars[4] == 1 && (unit.levelIndex > 0 && unit.levelIndex <= 13) && unit.levelIndex != 7 && unit.levelIndex != 13) {
					unit.statusTimers[6]++;
					// After 160 such calls the unit is reset: hp is restored from hpValues[1], the
					// timer and boolFlags[1] are cleared, and it restarts in action 5.
					if (unit.statusTimers[6] >= 160) {
						// regs[53] counts resets toward the cap of 30, except on the two excluded
						// stage and stageParam pairs, where it never increases.
						if (stage != 16 || stageParam != 98) {
							if (stage != 20 || stageParam != 8) {
								vars[53]++;
							}
						}
						layoutBubble(unit, unit.levelIndex, unit.tileX*tileWidth, unit.tileY*tileHeight);
						setAnimation(unit, 0, 0);
						unit.statusTimers[6] = 0;
						unit.keyStates[1] = false;
						unit.hp[0] = unit.hp[1];
						unit.dead = false;
						pushInt(unit.actions, 5);
						updateMap(unit, 0, 0);
						loadActorBox(unit, bounds2);
						drawPart(unit, 0, 65, bounds2[0]+bounds2[2]/2, bounds2[1]-bounds2[3]/2, 1, 28, 1, 1, -1, 0, 1);
					}
				}
			}
		} else if (actor.levelIndex >= 14 && actor.levelIndex <= 27) {
			Actor2 unit = actor;
			if (unit != null) {
				// In this branch flg is the level index, which picks the unlock cases further
				// down.
				int flg = unit.levelIndex;
				if (unit.active) {
					switch (unit.actions[0]) {
						// Case 0 goes straight to attack selection and clears regs[72].
						case 0 :
							unit.keyStates[11] = true;
							pushInt(unit.actions, 1);
							vars[72] = 0;
							break;
						case 1 :
							int peNum = 0;
							// Levels 24..27 use the second spawnTable group; all others use the
							// first.
							if (unit.levelIndex == 24 || unit.levelIndex == 25 || unit.levelIndex == 26 || unit.levelIndex == 27) {
								peNum = 1;
							}
							// This is the damage stage: percent of hp lost divided by 20. Max 200
							// and current 130 give 70 lost, 35%, stage 1. It reaches 5 only at
							// zero hp, and hpValues[1] must not be 0.
							int hpPercent = (((unit.hp[1]-unit.hp[0])*100)/(unit.hp[1]))/20;
							int randomIndex = 0;
							// regs[24] only rises. When it first moves to a higher stage below 5,
							// the last entry of that row is forced, so group 0 stage 2 gives index
							// 2. Otherwise a weighted index is drawn from the current row.
							// regs[24] must start within 0..4.
							if (hpPercent > vars[24] && hpPercent < 5) {
								vars[24] = (short)hpPercent;
								randomIndex = spawnTable[peNum][vars[24]].length-1;
							} else {
								randomIndex = pickWeighted(spawnTable[peNum][vars[24]]);
							}
							vars[72] = 0;
							// A boss with frame 18 always takes index 0.
							if (unit.frame == 18) {
								if (unit.boss) {
									randomIndex = 0;
								}
							}
							// Keys are index + 1, so the values run from 1 to 6.
							updateMap(unit, randomIndex+1, 0);
							pushInt(unit.actions, 2);
							if (unit.steps[0] == -1) {
							}
							break;
						case 2 :
							// This is checked on every call in action 2 at half hp or below; the
							// progress flags make each unlock happen once. Level 22 unlocks 55 +
							// 2*regs[22] only while both flags are still 0.
							if (unit.hp[0] <= (unit.hp[1]/2)) {
								if (unit.levelIndex == 14) {
									playSceneMusic();
									vars[4] = 0;
									addHighlights(vars[4]);
									if (stageTable[stage][vars[22]][1][0] == 0) {
										stageTable[stage][vars[22]][1][0] = 1;
										unlockTile(46+(vars[22]<<1));
									}
									if (stageTable[stage][vars[22]][1][6] == 0) {
										stageTable[stage][vars[22]][1][6] = 1;
									}
								} else if (unit.levelIndex == 22) {
									if (stageTable[stage][vars[22]][1][0] == 0 && stageTable[stage][vars[22]][1][6] == 0) {
										unlockTile(55+(vars[22]<<1));
									}
									if (stageTable[stage][vars[22]][1][6] == 0) {
										stageTable[stage][vars[22]][1][6] = 1;
									}
								}
							}
							// With actions[1] == 4 the unit ends when damage is -1; otherwise it
							// goes back to action 1 to choose its next attack.
							if (unit.actions[1] == 4) {
								stepScript(unit, player);
								if (unit.damage == -1) {
									unit.active = false;
								}
							} else {
								stepScript(unit, player);
								if (unit.damage == -1) {
									pushInt(unit.actions, 1);
								}
							}
							break;
						case 4 :
							// A boss with frame 18 marks hit, calls updateSprite with 16, 1 and
							// returns to action 2. It skips all finish steps below.
							if (unit.frame == 18) {
								if (unit.boss) {
									unit.hit = true;
									setAnimation(unit, 16, 1);
									pushInt(unit.actions, 2);
									break;
								}
							}
							// Stops movement the same way path arrival does: moveSpeed 0 and
							// moveWait -1.
							unit.moveSpeed = 0;
							unit.moveWait = -1;
							unit.onGround = true;
							// When [1][5] is 0, the facing comes from [1][8] (1 if it is 1, else
							// 2) before setFacing.
							if (stageTable[stage][vars[22]][1][5] == 0) {
								if (stageTable[stage][vars[22]][1][8] == 1) {
									unit.facing = 1;
								} else {
									unit.facing = 2;
								}
								updateMap(unit, 7, 0);
								setFacing(unit, 1);
							} else {
								updateMap(unit, 7, 0);
							}
							unit.hit = true;
							unit.score = 0;
							// Every cell has its first value zeroed and lowers its row count by
							// one. A row of three cells lowers cellCounts[i] by 3.
							if (unit.actionFrames != null && unit.actionFrames.length > 0) {
								for (int i=0;i<unit.actionFrames.length;i++) {
									for (int j=0;j<unit.actionFrames[i].length;j++) {
										unit.actionFrames[i][j][0] = 0;
										unit.stateBytes[i]--;
									}
								}
							}
							// Replaced with a new zero-filled 26 by 12 array, and children is
							// dropped.
							unit.boxes = new int[26][12];
							unit.children = null;
							pushInt(unit.actions, 2);
							playSceneMusic();
							vars[4] = 0;
							addHighlights(vars[4]);
							// The unlock switch runs only off these stages, and only the first
							// time [1][0] is recorded for this slot.
							if (!(stage == 13 || stage == 16 || stage == 20 || stage == 23 || stage == 26 || stage == 29)) {
								if (stageTable[stage][vars[22]][1][0] == 0) {
									stageTable[stage][vars[22]][1][0] = 1;
									switch (flg) {
										case 14 : break;
										case 15 : unlockTile(47+(vars[22]<<1)); break;
										case 16 : unlockTile(49+(vars[22]<<1)); break;
										case 18 : unlockTile(51+(vars[22]<<1)); if (stageTable[stage][vars[22]][1][5] == 1) unlockTile(166); break;
										case 19 : break;
										case 20 : break;
										case 21 : unlockTile(53+(vars[22]<<1)); if (stageTable[stage][vars[22]][1][5] == 1) unlockTile(172); break;
										// If stats[32] is 0, level 22 starts sequence 53, sets
										// regs[16] and gameState, then marks sceneChanging and
										// starts a fade.
										case 22 : if (storyFlags[32] == 0) { vars[16] = 53; counters2[2] = 0; freeRoleImages(); startSequence(53); pushInt(gameState, 28); pushByte(flags, 0); sceneChanging = true; startFade(1, 16, 0); } if (stageTable[stage][vars[22]][1][5] == 1) { unlockTile(175); } break;
										case 23 : break;
										case 24 : unlockTile(57+(vars[22]<<1)); if (stageTable[stage][vars[22]][1][5] == 1) unlockTile(179); break;
										case 25 : unlockTile(59+(vars[22]<<1)); if (stageTable[stage][vars[22]][1][5] == 1) unlockTile(182); break;
										case 26 : unlockTile(233+(vars[22]<<1)); break;
										// Level 27 clears enemies[1] and, if storyFlags[33] is 0, sets
										// to null every image listed in imageSlots groups 0, 56, 28
										// and 14 before starting sequence 54. It also clears
										// dirty, so sub-sprites move again.
										case 27 : if (enemies[1] != null) { enemies[1] = null; } if (stageTable[stage][vars[22]][1][5] == 1) { unlockTile(188); } if (storyFlags[33] == 0) { vars[16] = 54; counters2[2] = 0; MathUtil game = this; for (int i=0;i<game.imageSlots[0].length;i++) { game.images[game.imageSlots[0][i]] = null; } for (int i=0;i<game.imageSlots[56].length;i++) { game.images[game.imageSlots[56][i]] = null; } for (int i=0;i<game.imageSlots[28].length;i++) { game.images[game.imageSlots[28][i]] = null; } for (int i=0;i<game.imageSlots[14].length;i++) { game.images[game.imageSlots[14][i]] = null; } startSequence(54); pushInt(gameState, 28); pushByte(flags, 0); dirty = false; sceneChanging = true; startFade(1, 16, 0); } break;
									}
								}
							}
							if (stageTable[stage][vars[22]][1][6] == 0) {
								stageTable[stage][vars[22]][1][6] = 1;
							}
							// Timed levels 24..27, when [1][5] is 1 and the stage is not 26 or 29,
							// compare pageIndex with a stored record. The index is [1][1] - 18, so
							// 24 maps to stats[6].
							if (!(stage == 26 || stage == 29)) {
								if (stageTable[stage][vars[22]][1][5] == 1) {
									if (flg == 24 || flg == 25 || flg == 26 || flg == 27) {
										int level = stageTable[stage][vars[22]][1][1]-14-4;
										// A tie also counts as a new record (regs[63] = 1).
										// Records under 387 frames also unlock a level-specific
										// tile.
										if (pageIndex <= storyFlags[level]) {
											storyFlags[level] = pageIndex;
											vars[63] = 1;
											if (pageIndex < 387) {
												switch (flg) {
													case 24 : unlockTile(113); break;
													case 25 : unlockTile(103); break;
													case 26 : unlockTile(99); break;
													case 27 : unlockTile(124); break;
												}
											}
										} else {
											vars[63] = 0;
										}
										// regs[64] and tile 203 are set on every timed finish,
										// record or not.
										vars[64] = 40;
										unlockTile(203);
									}
								}
							}
							break;
						case 5 :
							if (!unit.dead) {
								if (hitTest(player, unit, unit.viewBox, 2) > 0) {
									// Reaching the unit unlocks a tile one below the matching
									// finish tile, for example 45 + 2*regs[22] for level 14. This
									// happens only while [1][0] is still 0 and off the listed
									// stages.
									if (!(stage == 13 || stage == 16 || stage == 20 || stage == 23 || stage == 26 || stage == 29)) {
										if (stageTable[stage][vars[22]][1][0] == 0) {
											switch (flg) {
												case 14 : unlockTile(45+(vars[22]<<1)); break;
												case 15 : break;
												case 16 : unlockTile(48+(vars[22]<<1)); break;
												case 18 : unlockTile(50+(vars[22]<<1)); break;
												case 19 : break;
												case 20 : break;
												case 21 : unlockTile(52+(vars[22]<<1)); break;
												case 22 : unlockTile(54+(vars[22]<<1)); break;
												case 23 : break;
												case 24 : unlockTile(56+(vars[22]<<1)); break;
												case 25 : unlockTile(58+(vars[22]<<1)); break;
												case 26 : unlockTile(232+(vars[22]<<1)); break;
												case 27 : unlockTile(237+(vars[22]<<1)); break;
											}
										}
									}
									playMusic(5, -1);
									unit.dead = true;
									pushInt(unit.actions, 0);
								}
							}
							break;
						// Case 7 pushes key 8 and resumes action 2.
						case 7 :
							updateMap(unit, 8, 0);
							pushInt(unit.actions, 2);
							break;
						default :
							break;
					}
				}
				// pageIndex gains one per call while a 24..27 unit is dead with boolFlags[1]
				// clear, active or not; this is the frame count checked at the record test.
				if (unit.dead && !unit.keyStates[1]) {
					if (unit.levelIndex == 24 || unit.levelIndex == 25 || unit.levelIndex == 26 || unit.levelIndex == 27) {
						pageIndex++;
					}
				}
			}
		}
		// Path movement runs only when sizes[0], the step length, is positive and moveWait is 0.
		if (actor.sizes[0] > 0) {
			if (actor.moveWait == 0) {
				SpriteData mover = actor;
				int startX = mover.x;
				int startY = mover.y;
				int targetX = mover.pathX[2];
				int targetY = mover.pathX[3];
				int[] vecY = {0,0,0};
				// scaleVector's third element serves as the arrival flag.
				int[] step = scaleVector(targetX - startX, targetY - startY, mover.sizes[0]);
				int inbDX = mover.targetX - targetX;
				int inbDY = mover.targetY - targetY;
				// Snaps to the target when it is within one step: a step of 4 with (3, 0) left
				// gives 9 <= 16. Otherwise the position advances by one velocity step.
				if (inbDX * inbDX + inbDY * inbDY <= mover.sizes[0] * mover.sizes[0]) {
					step[2] = 1;
					mover.targetX = targetX;
					mover.targetY = targetY;
				} else {
					mover.targetX += step[0];
					mover.targetY += step[1];
				}
				mover.x = mover.targetX;
				mover.y = mover.targetY;
				// The box is x from targetY2[0] to targetY2[0] + targetY2[2], and y from
				// targetY2[1] - targetY2[3] to targetY2[1]. Touching an edge clamps the position
				// and also counts as arrival.
				if (step[2] != 1) {
					if (mover.targetX < mover.targetY2[0]) {
						mover.targetX = mover.targetY2[0];
						step[2] = 1;
					} else if (mover.targetX > (mover.targetY2[0] + mover.targetY2[2])) {
						mover.targetX = mover.targetY2[0] + mover.targetY2[2];
						step[2] = 1;
					} else if (mover.targetY < (mover.targetY2[1] - mover.targetY2[3])) {
						mover.targetY = mover.targetY2[1] - mover.targetY2[3];
						step[2] = 1;
					} else if (mover.targetY > mover.targetY2[1]) {
						mover.targetY = mover.targetY2[1];
						step[2] = 1;
					}
				}
				// On arrival moveWait becomes -1, so later calls skip this block until something
				// sets it back to 0.
				if (step[2] == 1) {
					mover.x = mover.targetX;
					mover.y = mover.targetY;
					mover.moveSpeed = 0;
					mover.moveWait = -1;
				}
			}
		}
		activateEffects(actor);
		updateProjectiles(actor);
		checkCollisions(actor);
		Actor2 owner = actor;
		if (owner != null) {
			if (owner.subSprites != null) {
				for (int i=0;i<owner.subSprites.length;i++) {
					if (owner.subSprites[i] == null) continue;
					for (int j=0;j<owner.subSprites[i].length;j++) {
						if (owner.subSprites[i][j] == null) continue;
						if (owner.subSprites[i][j].health == 0) {
							updateSprite(owner.subSprites[i][j]);
						}
						// While dirty is set, sub-sprites get no vertical update and no horizontal
						// clamp. Only x is held to the targetY2 box.
						if (!dirty) {
							updateVertical(owner.subSprites[i][j]);
							clearCommands(owner.subSprites[i][j]);
							if (owner.subSprites[i][j].x < owner.subSprites[i][j].targetY2[0]) {
								owner.subSprites[i][j].x = owner.subSprites[i][j].targetY2[0];
							} else if (owner.subSprites[i][j].x > (owner.subSprites[i][j].targetY2[0] + owner.subSprites[i][j].targetY2[2])) {
								owner.subSprites[i][j].x = (owner.subSprites[i][j].targetY2[0] + owner.subSprites[i][j].targetY2[2]);
							}
						}
					}
				}
			}
		}
		MathUtil game = this;
		Actor2 holder = actor;
		if (holder.subSprites != null) {
			for (int i=0;i<holder.subSprites.length;i++) {
				if (holder.subSprites[i] != null) {
					for (int j=0;j<holder.subSprites[i].length;j++) {
						if (holder.subSprites[i][j] == null) continue;
						int dist;
						// Only sub-sprites within a checkActorContact of 3000 from the player react.
						// keyStates[17] latches once per approach and is cleared when the player
						// moves out of range.
						if ((dist = game.checkActorContact(game.player, holder.subSprites[i][j], 2, 0, false)) < 3000) {
							// For lastAnim 6..15 while statusValues.length >= itemCount, tile 199 is
							// unlocked once per approach instead of the sprite being taken.
							if (holder.subSprites[i][j].lastAnim >= 6 && holder.subSprites[i][j].lastAnim <= 15 && game.statusValues.length >= game.itemCount) {
								if (!holder.subSprites[i][j].keyStates[17]) {
									game.unlockTile(199);
								}
								holder.subSprites[i][j].keyStates[17] = true;
							} else {
								// A threshold under 999 consumes the sprite: a sound plays, the
								// player's timers[5] is updated through stepWithinRange, part 59 is
								// drawn, and the slot is set to null. Otherwise symbol 24 is drawn
								// once, at the player's horizontal centre and 10 below bounds2[1].
								if (game.thresholds[holder.subSprites[i][j].lastAnim] < 999) {
									game.onEventSound(holder.subSprites[i][j].lastAnim);
									game.player.statusTimers[5] = stepWithinRange(game.player.statusTimers[5], 1, 1, 3); game.drawPart(game.player, game.player.statusTimers[5], 59, holder.subSprites[i][j].x, holder.subSprites[i][j].y, game.player.facing, 28, 1, 1, -1, 0, 1);
									holder.subSprites[i][j] = null;
								} else {
									if (!holder.subSprites[i][j].keyStates[17])  {
										holder.subSprites[i][j].keyStates[17] = true;
										loadActorBox(game.player, game.bounds2);
										game.drawSymbol(game.player, 24, game.bounds2[0]+(game.bounds2[2]>>1), game.bounds2[1]+10);
									}
								}
							}
						} else {
							if (holder.subSprites[i][j].keyStates[17]) {
								holder.subSprites[i][j].keyStates[17] = false;
							}
						}
					}
				}
			}
		}
		// The recursion runs the full update for each active child, so nesting depth follows the
		// children tree.
		if (actor.children != null) {
			for (int i=0;i<actor.children.length;i++) {
				if (actor.children[i].active) {
					updateActor(actor.children[i]);
				}
			}
		}
	}

	/**
	 * Does nothing when mapData is null. It sets every entry of every layer to -1, reading each
	 * row's own length, so ragged layers are handled.
	 */
	private void clearGrid()
	{
		if (mapData == null) return;
		for (int i = 0; i < mapData.length; i++)
		{
			for (int j = 0; j < mapData[i].length; j++)
			{
				for (int k = 0; k < mapData[i][j].length; k++)
				{
					mapData[i][j][k] = -1;
				}
			}
		}
	}

}
