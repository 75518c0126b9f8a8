/*
 * Activates a hero's pending effects by claiming free slots in the hero's per-action frame table
 * and filling each one with a start position, facing, an index [7] into the owning role's
 * dimensions, a direction [9] and an owner index [11]. Character 0 picks its row in Hero.templates
 * from the player level and the action's skill block. Other characters pick it from the action
 * index alone, and then branch on templateId and sometimes on the action. Each slot is placed in
 * one of several ways: from the hero's current frame box, from a random point near the player's
 * bounds, from fixed offset patterns, or from saved coordinates. The scratch fields anchorPos,
 * bounds2 and area are shared with loadActorBox and applyOffset, and their values are overwritten on
 * every activation.
 */
package unnamed;

public final class MathUtil extends BaseCanvas {

	/**
	 * Two-element output buffer for applyOffset; its x and y are copied straight into a slot's [1]
	 * and [2].
	 */

	/**
	 * Filled by loadActorBox with the player's box, read as x, y, width and height; template 14
	 * actions 5 and 6 widen it in place before passing it to applyOffset.
	 */

	/**
	 * Reset to 0 whenever template 18 activates action 3.
	 */

	/**
	 * Reset to 0 whenever template 18 activates action 1.
	 */

	/**
	 * Set to true when character 0 activates a template row between 10 and 14; nothing in this
	 * method sets it back to false.
	 */

	/**
	 * The slot currently being written; after the method returns it still refers to the last slot
	 * visited.
	 */

	/**
	 * A 60 by 60 rectangle built around the player's bounds and handed to applyOffset for character
	 * 0 rows 0 to 4.
	 */

	/**
	 * Spawn coordinates copied into slots by template 18 action 2.
	 */


	/**
	 * Returns at once for a null hero and changes nothing unless hero.effectPending is set. When
	 * the flag is set, the method may fill several slots of the current action and then always
	 * clears the flag, so one pending request is handled in a single call.
	 */
	private void activateEffects(SpriteData hero) {
		if (hero == null) {
			return;
		}
		// Copied once and used only for the 1..27 range check in the non-zero branch.
		int heroType = hero.levelIndex;
		// Counts slots filled during this call. Template column 0 caps it, and template 14 also
		// uses it to spread successive slots apart.
		int activatedCount = 0;
		if (hero.effectPending) {
			if (hero.levelIndex == 0) {
				byte actionType = hero.lastDirection;
				// The template row is player.level - 1 + skillTable[action][0] * 5, so each skill
				// block spans five level rows. For example, level 2 with block 1 gives row 6.
				// Column 6 of that row caps the running total kept in stateBytes for this action.
				// Once that total reaches the cap, no more slots open until stateBytes is lowered.
				if (hero.stateBytes[actionType] < SpriteData.templates[hero.frame][player.level - 1 + skillTable[actionType][0] * 5][6] && hero.actionFrames[actionType] != null) {
					for (int i = 0; i < hero.actionFrames[actionType].length; i++) {
						currentEntry = hero.actionFrames[actionType][i];
						// A slot is free when [0] is 0. Each slot claimed raises both the per-call
						// count and the per-action total before it is marked active with [0] = 1.
						if (currentEntry[0] == 0 && activatedCount < SpriteData.templates[hero.frame][player.level - 1 + skillTable[actionType][0] * 5][0]) {
							activatedCount++;
							hero.stateBytes[actionType]++;
							currentEntry[0] = 1;
							currentEntry[5] = (short) player.facing;
							currentEntry[6] = 0;
							currentEntry[11] = 0;
							currentEntry[10] = 0;
							// The base value of [7] is skillTable[action][2]. Effect 42 adds 4,
							// and effects 43 and 44 add level - 1. For example, a base of 2 at
							// level 3 with effect 43 gives 4.
							if (hero.layerIndex[0] == 42)
								currentEntry[7] = (short)(skillTable[hero.lastDirection][2] + 4);
							else	if(hero.layerIndex[0] == 43 || hero.layerIndex[0] == 44)
								currentEntry[7] = (short)(skillTable[hero.lastDirection][2] + player.level - 1);
							else
								currentEntry[7] = (short) skillTable[hero.lastDirection][2];
							// Template columns 8, 9 and 10 are copied into [12], [13] and [14];
							// only for effect 42 is [13] raised by 4.
							currentEntry[12] = SpriteData.templates[hero.frame][player.level - 1 + skillTable[hero.lastDirection][0] * 5][8];
							if(hero.layerIndex[0] == 42)
								currentEntry[13] = (short)(SpriteData.templates[hero.frame][player.level - 1 + skillTable[hero.lastDirection][0] * 5][9] + 4);
							else
								currentEntry[13] = SpriteData.templates[hero.frame][player.level - 1 + skillTable[hero.lastDirection][0] * 5][9];
							currentEntry[14] = SpriteData.templates[hero.frame][player.level - 1 + skillTable[hero.lastDirection][0] * 5][10];
							currentEntry[15] = 0;
							// Branches on the same row index computed above. Rows 0-4, 5-9 and
							// 10-14 each place the slot differently, and any other row leaves the
							// position untouched.
							switch (player.level - 1 + skillTable[hero.lastDirection][0] * 5) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								// [9] is assigned here only for effects 41 and 42 with facing 1 or
								// 2. In every other case the slot keeps whatever [9] it held
								// before.
								if(hero.layerIndex[0] == 41) {
									if (currentEntry[5] == 1) {
										currentEntry[9] = 3;
									} else if (currentEntry[5] == 2) {
										currentEntry[9] = 9;
									}
								}
								else if(hero.layerIndex[0] == 42) {
									if (currentEntry[5] == 1) {
										currentEntry[9] = 21;
									} else if (currentEntry[5] == 2) {
										currentEntry[9] = 15;
									}
								}
								loadActorBox(player, bounds2);
								// Centres a 60-wide box on the player's horizontal middle. For
								// bounds {100, 200, 40, 80} the area is {90, 190, 60, 60}: 100 +
								// 20 - 30, and 200 - 40 + 30.
								area[0] = bounds2[0] + (bounds2[2] >> 1) - 30;
								area[1] = bounds2[1] - (bounds2[3] >> 1) + 30;
								area[2] = 60;
								area[3] = 60;
								// applyOffset writes the chosen point into anchorPos, which then
								// becomes the slot's position.
								applyOffset(area, anchorPos);
								currentEntry[1] = (short) anchorPos[0];
								currentEntry[2] = (short) anchorPos[1];
								// [11] was zeroed just above, so this always writes into
								// roleCache[0]. It sets the first value of the last row of
								// dimensions[[7]] to 1.
								SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions
										[currentEntry[7]].length - 1][0] = 1;
								break;

								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								// Facing 1 maps to direction 0 and facing 2 to 12; any other
								// facing leaves [9] unchanged.
								if (currentEntry[5] == 1) {
									currentEntry[9] = 0;
								} else if (currentEntry[5] == 2) {
									currentEntry[9] = 12;
								}
								currentEntry[1] = (short) hero.x;
								currentEntry[2] = (short) hero.y;
								break;

								case 10:
								case 11:
								case 12:
								case 13:
								case 14:
								// For these rows the slot starts at the hero's x with y offset by
								// +40.
								this.locked = true;
								currentEntry[1] = (short) hero.x;
								currentEntry[2] = (short) (hero.y + 40);
								break;
								default:
									break;
							}
							// The start position is kept in [3] and [4] alongside the current
							// position in [1] and [2].
							currentEntry[3] = currentEntry[1];
							currentEntry[4] = currentEntry[2];
						}
					}
				}

			} else {
				// Only character ids 1 through 27 with a non-empty template table get slots. Any
				// other id just has its pending flag cleared below.
				if(heroType > 0 && heroType <= 27 && SpriteData.templates[hero.frame].length > 0) {
					byte actionType = hero.lastDirection;
					// Unlike character 0, the row here is indexed by the action itself, with no
					// level term.
					if(hero.stateBytes[actionType] < SpriteData.templates[hero.frame][actionType][6] && hero.actionFrames[actionType] != null) {
						for(int i = 0; i < hero.actionFrames[actionType].length; i++) {
							currentEntry = hero.actionFrames[actionType][i];
							if(currentEntry[0] == 0 && activatedCount < SpriteData.templates[hero.frame][actionType][0]) {
								activatedCount++;
								hero.stateBytes[actionType]++;
								// Placement depends on templateId. Ids that are not listed fall
								// through to default, which still counts the slot and writes [3],
								// [4] and [15] after the switch.
								switch (hero.frame) {
									case 6:
									currentEntry[0] = 1;
									currentEntry[5] = (short) hero.facing;
									currentEntry[6] = 0;
									// Every slot on this path gets [12] = -1, whereas character 0
									// copies [12] from the template.
									currentEntry[12] = -1;
									// The position is updated only when the hero has a current
									// frame. With frameIds[0] == -1, [1] and [2] keep whatever the
									// slot last held.
									if (hero.frameIndex[0] != -1) {
										// The frame box's [1] offset is mirrored by
										// signs[facing] so it flips with facing. y is
										// shifted by box [2] minus half of box [4].
										currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
										currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][2] - SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][4] / 2);
									}
									currentEntry[11] = (short) hero.frame;
									currentEntry[10] = 0;
									// A random branch chooses [7] as 3, 4 or 5 and sets a matching
									// direction. Results outside 1..3 leave both fields unchanged.
									switch (randomIndex(3) + 1) {
										case 1:
										currentEntry[7] = 3;
										if (currentEntry[5] == 1) {
											currentEntry[9] = 0;
										} else {
											currentEntry[9] = 12;
										}
										break;
										case 2:
										currentEntry[7] = 4;
										if (currentEntry[5] == 1) {
											currentEntry[9] = 21;
										} else {
											currentEntry[9] = 15;
										}
										break;
										case 3:
										currentEntry[7] = 5;
										currentEntry[9] = 18;
										break;
										default:
											break;
									}
									SpriteData.roleCache[hero.levelIndex].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions
											[currentEntry[7]].length - 1][0] = 0;
									break;
									case 8:
									currentEntry[0] = 1;
									currentEntry[5] = (short) hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									if (hero.frameIndex[0] != -1) {
										currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
										currentEntry[2] = (short) (hero.y - SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][2]);
									}
									currentEntry[11] = (short) hero.frame;
									currentEntry[7] = 8;
									currentEntry[10] = 0;
									if (currentEntry[5] == 1) {
										currentEntry[9] = 21;
									} else if (currentEntry[5] == 2) {
										currentEntry[9] = 15;
									}
									SpriteData.roleCache[hero.levelIndex].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions
											[currentEntry[7]].length - 1][0] = 1;
									break;
									case 9:
									currentEntry[0] = 1;
									currentEntry[5] = (short) hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									if (hero.frameIndex[0] != -1) {
										// The horizontal offset is 20 less than the box's [1]
										// before mirroring. y uses box [4] minus 5.
										currentEntry[1] = (short) (hero.x - (SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][1] - 20) * signs[hero.facing]);
										currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][4] - 5);
									}
									currentEntry[11] = (short) hero.frame;
									currentEntry[7] = 11;
									currentEntry[10] = 0;
									if (currentEntry[5] == 1) {
										currentEntry[9] = 0;
									} else if (currentEntry[5] == 2) {
										currentEntry[9] = 12;
									}
									SpriteData.roleCache[hero.levelIndex].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions
											[currentEntry[7]].length - 1][0] = 0;
									break;
									case 11:
									case 20:
									currentEntry[0] = 1;
									currentEntry[5] = (short) hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									// Uses fixed offsets instead of the frame box: 20 forward
									// along the facing and +50 in y. [11] is the character id
									// here, not the template id.
									currentEntry[1] = (short) (hero.x + 20 * signs[hero.facing]);
									currentEntry[2] = (short) (hero.y + 50);
									currentEntry[11] = (short) hero.levelIndex;
									currentEntry[7] = 6;
									currentEntry[10] = 0;
									// The direction from the spawn point toward vars[30],
									// [31] is clamped into 0..directionFrames.length - 1 so it can
									// index directionFrames.
									int index = directionIndex(currentEntry[1], currentEntry[2], vars[30], vars[31]);
									currentEntry[9] = (short) index;

									// clamp to the available direction frames
									if (currentEntry[9] > directionFrames.length - 1) {
										currentEntry[9] = (short) (directionFrames.length - 1);
									} else if (currentEntry[9] < 0) {
										currentEntry[9] = 0;
									}
									SpriteData.roleCache[hero.levelIndex].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 0;
									break;
									case 10:
									case 19:
									currentEntry[0] = 1;
									currentEntry[5] = (short) hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									if (hero.frameIndex[0] != -1) {
										currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
										currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][4]);
									}
									currentEntry[11] = (short) hero.levelIndex;
									currentEntry[7] = 5;
									currentEntry[10] = 0;
									int index_1 = directionIndex(currentEntry[1], currentEntry[2], vars[30], vars[31]);
									currentEntry[9] = (short) index_1;
									if (currentEntry[9] > directionFrames.length - 1) {
										currentEntry[9] = (short) (directionFrames.length - 1);
									} else if (currentEntry[9] < 0) {
										currentEntry[9] = 0;
									}
									SpriteData.roleCache[hero.levelIndex].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 0;
									break;
									case 12:
									currentEntry[0] = 1;
									currentEntry[5] = (short) hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									// In state 9 with pose 29 the slot is placed at (0, 0).
									// Otherwise it is offset from the hero by pose row 3 plus 60
									// forward and 50 up.
									if (hero.hitFlags[0] == 9 && hero.position[0] == 29) {
										currentEntry[1] = 0;
										currentEntry[2] = 0;
									} else {
										currentEntry[1] = (short) (hero.x + (SpriteData.roleCache[hero.levelIndex].frames[hero.position[0]][3][1] + 60) * signs[hero.facing]);
										currentEntry[2] = (short) (hero.y - 50 - SpriteData.roleCache[hero.levelIndex].frames[hero.position[0]][3][2]);
									}
									currentEntry[11] = (short) hero.frame;
									currentEntry[7] = 4;
									currentEntry[10] = 0;
									if (currentEntry[5] == 1) {
										currentEntry[9] = 0;
									} else if (currentEntry[5] == 2) {
										currentEntry[9] = 12;
									}
									SpriteData.roleCache[hero.levelIndex].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions
											[currentEntry[7]].length - 1][0] = 0;
									break;
									case 14:
									currentEntry[0] = 1;
									currentEntry[5] = (short) hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									// Template 14 positions and orients its slots differently for
									// each action from 0 to 6.
									switch(actionType) {
										case 0:
										if (hero.frameIndex[0] != -1) {
											currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
											currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][4]);
										}
										currentEntry[11] = (short) hero.levelIndex;
										currentEntry[7] = (short) (10 + randomIndex(3));
										int index_2 = directionIndex(currentEntry[1], currentEntry[2], vars[30], vars[31]);
										// Successive slots fan out by two direction steps each.
										// Counts 1, 2 and 3 give index - 2, index and index + 2
										// before the clamp.
										currentEntry[9] = (short) ((index_2) + ((activatedCount - 2) << 1));
										if (currentEntry[9] > directionFrames.length - 1) {
											currentEntry[9] = (short) (directionFrames.length - 1);
										} else if (currentEntry[9] < 0) {
											currentEntry[9] = 0;
										}
										SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 0;
										break;
										case 1:
										currentEntry[5] = (short) hero.facing;
										if (hero.frameIndex[0] != -1) {
											currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
											currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][4]);
										}
										currentEntry[11] = (short) hero.levelIndex;
										currentEntry[7] = (short) (10 + randomIndex(3));
										int index_3 = directionIndex(currentEntry[1], currentEntry[2], vars[30], vars[31]);
										// Action 1 centres the fan on the third slot instead of
										// the second, so count 3 keeps the computed direction.
										currentEntry[9] = (short) ((index_3) + ((activatedCount - 3) << 1));
										if (currentEntry[9] > directionFrames.length - 1) {
											currentEntry[9] = (short) (directionFrames.length - 1);
										} else if (currentEntry[9] < 0) {
											currentEntry[9] = 0;
										}
										SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 0;
										break;
										case 2:
										currentEntry[5] = (short) hero.facing;
										// effects are laid out in rows of five per offset
										int[] addX = {40, -40};
										currentEntry[1] = (short) (hero.x + addX[(activatedCount - 1) / 5]
												+ (activatedCount - 1) % 5 * addX[(activatedCount - 1) / 5]);
										if (hero.frameIndex[0] != -1) {
											// y is half the box height plus its [2] offset, taken
											// as an absolute value; it is set only when a frame is
											// present.
											currentEntry[2] = (short) (hero.y + Math.abs(SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][4] / 2 + SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][2]));
										}
										currentEntry[11] = (short) hero.levelIndex;
										currentEntry[7] = 13;
										SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 1;
										break;
										case 3:
										currentEntry[5] = (short) hero.facing;
										// Each group of five slots steps out along one of four
										// diagonals. Count 8 uses group 1 and step 2, giving x +
										// 90 and y - 90 from the base point.
										int[] addX_1 = {30, 30, -30, -30};
										int[] addY_1 = {30, -30, -30, 30};
										currentEntry[1] = (short) (hero.x + addX_1[(activatedCount - 1) / 5]
												+ (activatedCount - 1) % 5 * addX_1[(activatedCount - 1) / 5]);
										if (hero.frameIndex[0] != -1) {
											currentEntry[2] = (short) (hero.y + Math.abs(SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][4] / 2 + SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][2])
													+ addY_1[(activatedCount - 1) / 5]
													+ (activatedCount - 1) % 5 * addY_1[(activatedCount - 1) / 5]);
										}
										currentEntry[11] = (short) hero.levelIndex;
										currentEntry[7] = 13;
										SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 1;
										break;
										case 4:
										currentEntry[5] = (short) hero.facing;
										// Eight groups step out along the eight compass
										// directions, starting straight along +y and going round
										// through +x.
										int[] addX_2 = {0, 30, 30, 30, 0, -30, -30, -30};
										int[] addY_2 = {30, 30, 0, -30, -30, -30, 0, 30};
										currentEntry[1] = (short) (hero.x + addX_2[(activatedCount - 1) / 5]
												+ (activatedCount - 1) % 5 * addX_2[(activatedCount - 1) / 5]);
										if (hero.frameIndex[0] != -1) {
											currentEntry[2] = (short) (hero.y + Math.abs(SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][4] / 2 + SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][2])
													+ addY_2[(activatedCount - 1) / 5]
													+ (activatedCount - 1) % 5 * addY_2[(activatedCount - 1) / 5]);
										}
										currentEntry[11] = (short) hero.levelIndex;
										currentEntry[7] = 13;
										SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 1;
										break;
										case 5:
										case 6:
										// Widens the player's box by 80 on each side horizontally
										// and by 60 in y, with the height grown by 120. For
										// example, {100, 200, 40, 80} becomes {20, 260, 200, 200}
										// before a random point is picked inside it.
										loadActorBox(this.player, bounds2);
										bounds2[0] = bounds2[0] - 80;
										bounds2[1] = bounds2[1] + 60;
										bounds2[2] = bounds2[2] + 160;
										bounds2[3] = bounds2[3] + 120;
										applyOffset(bounds2, this.anchorPos);
										currentEntry[1] = (short) this.anchorPos[0];
										currentEntry[2] = (short) this.anchorPos[1];
										currentEntry[11] = (short) hero.levelIndex;
										currentEntry[7] = 13;
										SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 1;
										break;
										default:
											break;
									}
									break;
									case 18:
									currentEntry[0] = 1;
									currentEntry[5] = (short) hero.facing;
									currentEntry[6] = 0;
									currentEntry[12] = -1;
									switch (actionType) {
										case 0:
										if (hero.frameIndex[0] != -1) {
											currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
											currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][4]);
										}
										currentEntry[11] = (short) hero.levelIndex;
										currentEntry[7] = (short) (9 + randomIndex(3));
										// Aims at the player's position rather than an anchor
										// point, and this index is not clamped.
										currentEntry[9] = (short) directionIndex(currentEntry[1], currentEntry[2], this.player.x, this.player.y);
										SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 1;
										break;
										case 1:
										this.leftShotCount = 0;
										if (hero.frameIndex[0] != -1) {
											currentEntry[1] = (short) (hero.x - SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][1] * signs[hero.facing]);
											currentEntry[2] = (short) (hero.y + SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][4]);
										}
										currentEntry[11] = (short) hero.levelIndex;
										currentEntry[7] = 13;
										if (currentEntry[5] == 1) {
											currentEntry[9] = 0;
										} else if (currentEntry[5] == 2) {
											currentEntry[9] = 12;
										}
										SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 0;
										break;
										case 2:
										// The slot starts at the saved coordinates instead of at
										// the hero.
										currentEntry[1] = (short) this.savedX;
										currentEntry[2] = (short) this.savedY;
										currentEntry[11] = (short) hero.levelIndex;
										currentEntry[7] = 12;
										SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 1;
										break;
										case 3:
										this.pendingTicks = 0;
										if (hero.frameIndex[0] != -1) {
											// Shifts the frame box's forward offset by 80 before
											// mirroring, and keeps the hero's own y.
											currentEntry[1] = (short) (hero.x - (-80 + SpriteData.roleCache[hero.levelIndex].frameBoxes[hero.frameIndex[0]][1]) * signs[hero.facing]);
											currentEntry[2] = (short) (hero.y);
										}
										currentEntry[11] = (short) hero.levelIndex;
										currentEntry[7] = 18;
										currentEntry[9] = 6;
										SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]][SpriteData.roleCache[currentEntry[11]].dimensions[currentEntry[7]].length - 1][0] = 0;
										break;
									default:
										break;
								}
								break;
									default:
										break;
								}
								// Runs for every slot counted on this path, whichever template
								// branch was taken.
								currentEntry[3] = currentEntry[1];
								currentEntry[4] = currentEntry[2];
								currentEntry[15] = 0;
							}
						}
					}
				}
			}
			// Cleared whether or not any slot was filled, so the next request has to set
			// effectPending again.
			hero.effectPending = false;
		}
	}
}
