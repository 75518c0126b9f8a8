/*
 * Resolves combat hits for a fighting game and manages the image slots for its sprites.
 * applyFrameEffects turns an attacker's current frame, or its active projectile frames, into
 * mirrored hit boxes and tests each one with resolveHit. resolveHit gates the hit, calls
 * resolveAction on the target, can reflect damage back to the attacker, and then calls
 * triggerSkillEffects. triggerSkillEffects picks a reaction dimension from the target's state and
 * the attacker's frame marker. All of this reads and writes state it shares with the base canvas
 * (vars, buffs, pool, hitTotals, roleHits), so the order of calls changes counters, scores and
 * unlocks.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class MathUtil extends BaseCanvas
{





	/**
	 * Scratch rectangle that loadActorBox fills for the attacker before a reflected hit is
	 * resolved.
	 */

	/**
	 * When true, each melee hit by the player (attackerId 0) heals the player by the current
	 * life-steal level's value from healTable[2].
	 */

	/**
	 * Indexed directly by image id, so every id listed in imageSlots must be below 300.
	 */

	/**
	 * Projectile position captured the first time a frame-18 projectile connects, along with
	 * pausing the attacker.
	 */


	/**
	 * Box table chosen by applyFrameEffects (offsets or anchors of the attacker's role), reused by
	 * findMatches in the projectile path.
	 */

	/**
	 * Projectile record being processed; index 0 is its active flag, 3 and 4 its position, 5 its
	 * facing, 6 and 7 frame and action, 11 its role, 12 to 14 the chain to follow on a hit.
	 */


	
	/**
	 * 加载角色图像
	 */
	private void loadRoleImages()
	{
		// Loads role image groups 0, 56, 28 and 14 from "/data/role/image_<id>.mid";
		// freeRoleImages must clear exactly the same groups so no slot stays loaded.
		for (int i = 0; i < imageSlots[0].length; i++)
		{
			images[imageSlots[0][i]] = loadImage("/data/role/image_" + imageSlots[0][i] + ".mid");
		}
		for (int i = 0; i < imageSlots[56].length; i++)
		{
			images[imageSlots[56][i]] = loadImage("/data/role/image_" + imageSlots[56][i] + ".mid");
		}
		for (int i = 0; i < imageSlots[28].length; i++)
		{
			images[imageSlots[28][i]] = loadImage("/data/role/image_" + imageSlots[28][i] + ".mid");
		}
		for (int i = 0; i < imageSlots[14].length; i++)
		{
			images[imageSlots[14][i]] = loadImage("/data/role/image_" + imageSlots[14][i] + ".mid");
		}
	}
	
	/**
	 * 释放角色图像
	 */
	private void freeRoleImages()
	{
		for (int i = 0; i < imageSlots[0].length; i++)
		{
			images[imageSlots[0][i]] = null;
		}
		
		for (int i = 0; i < imageSlots[56].length; i++)
		{
			images[imageSlots[56][i]] = null;
		}
		for (int i = 0; i < imageSlots[28].length; i++)
		{
			images[imageSlots[28][i]] = null;
		}
		for (int i = 0; i < imageSlots[14].length; i++)
		{
			images[imageSlots[14][i]] = null;
		}
	}
	
	/**
	 * 释放额外图像
	 */
	private void freeExtraImages()
	{
		// Clears group 53, which loadRoleImages does not load, so its images are filled elsewhere.
		for (int i = 0; i < imageSlots[53].length; i++)
		{
			images[imageSlots[53][i]] = null;
		}
	}
	
	/**
	 * 应用帧效果
	 */
	private void applyFrameEffects(int mode, SpriteData attacker, SpriteData target)
	{
		// Mode selects the box table and the slot passed to resolveHit: 0 uses offsets with slot
		// 0; 1, 2 and 5 use anchors with slots 1, 2 and 3; 3 and 4 use anchors with slot 0 and
		// only refresh the hit cells, because the switch below has no case for them.
		int slot = 0;
		int attackerId = attacker.levelIndex;
		int targetId = target.levelIndex;

		if (mode == 0)
		{
			frameData = SpriteData.roleCache[attackerId].offsets;
			slot = 0;
		}
		else if (mode == 1)
		{
			frameData = SpriteData.roleCache[attackerId].anchors;
			slot = 1;
		}
		else if (mode == 2)
		{
			frameData = SpriteData.roleCache[attackerId].anchors;
			slot = 2;
		}
		else if (mode == 3 || mode == 4)
		{
			frameData = SpriteData.roleCache[attackerId].anchors;
		}
		else if (mode == 5)
		{
			frameData = SpriteData.roleCache[attackerId].anchors;
			slot = 3;
		}
		// Fills attacker.hitCells with the indices of the boxes active in the attacker's first
		// layer; the loops below skip entries equal to 1000.
		findMatches(attacker.position[0], frameData, attacker.hitCells);

		switch (mode)
		{
		case 0:
		case 1:
		case 5:
			// Melee path: the first box that scores a hit ends the call, so one call deals at most
			// one hit.
			if (attacker.hitCells != null)
			{
				for (int cell = 0; cell < attacker.hitCells.length; cell++)
				{
					if (attacker.hitCells[cell] == 1000)
					{
						continue;
					}
					
					short boxW = frameData[attacker.hitCells[cell]][3];
					short boxH = frameData[attacker.hitCells[cell]][4];
					// Mirrors the box around attacker.x when facing is not 1; with x 100, offset
					// 10 and width 20 the box spans 110 to 130 facing 1, otherwise 70 to 90.
					int boxX = attacker.x + (attacker.facing == 1 ? frameData[attacker.hitCells[cell]][1]
							: -(frameData[attacker.hitCells[cell]][1] + frameData[attacker.hitCells[cell]][3]));
					// The vertical offset is subtracted, so boxes extend upward from the
					// attacker's y.
					int boxY = attacker.y - frameData[attacker.hitCells[cell]][2];
					
					short hitResult = resolveHit(attacker, target, attackerId, targetId, boxX, boxY, boxW, boxH, slot);
					
					if (hitResult == 1000 && !target.dying)
					{
						if (attackerId == 0)
						{
							if (drainMode)
							{
								if (player.ledgeDirection > 0)
								{
									// The heal can exceed the maximum, so it is clamped to hp[1]
									// just after; for example 90 + 15 becomes 100 when the maximum
									// is 100.
									player.hp[0] += healTable[2][player.ledgeDirection - 1];
								}
								if (player.hp[0] > player.hp[1])
								{
									player.hp[0] = player.hp[1];
								}
							}
							
							if (stage == 23)
							{
								pool[0]++;
							}
							
							// The hit counter is raised by one plus buffs[14] and capped at 9999;
							// 9998 + 1 + 5 gives 10004, stored as 9999.
							vars[112]++;
							// vars[115] keeps rising while it is at most 10, so its highest value
							// is 11.
							if (vars[115] <= 10)
							{
								vars[115]++;
							}
							vars[112] += buffs[14];
							if (vars[112] > 9999)
							{
								vars[112] = 9999;
							}
							
							// Integer arithmetic; with skillLevels[0][4] at 20 this gives 5000 *
							// 120 / 100 / 80 = 75.
							vars[113] = (short) (5000 * (100 + skillLevels[0][4]) / 100 / 80);
						}
						
						if (attackerId == 0 && player.stance < 4)
						{
							roleHits[player.stance]++;
						}
						return;
					}
				}
			}
			break;
			
		case 2:
			// Projectile path: each group of actionFrames holds projectile records, and only
			// records whose first entry is 1 are active.
			for (int group = 0; group < attacker.actionFrames.length; group++)
			{
				if (attacker.actionFrames[group] == null)
				{
					continue;
				}
				
				for (int index = 0; index < attacker.actionFrames[group].length; index++)
				{
					currentFrame = attacker.actionFrames[group][index];
					
					if (currentFrame[0] != 1)
					{
						continue;
					}
					
					// A projectile of a role between 1 and 27 that is aimed at the player and
					// flagged in entry 15 is not tested against the player; the whole mode-2 pass
					// is repeated against every enemy instead.
					if (attacker.levelIndex > 0 && attacker.levelIndex <= 27 && targetId == 0 &&
							currentFrame[15] == 1)
					{
						for (int e = 0; e < enemies.length; e++)
						{
							if (enemies[e] != null)
							{
								applyFrameEffects(2, attacker, enemies[e]);
							}
						}
					}
					else
					{
						short frameBox;
						// Hit cells come from the projectile's own role and frame, but box
						// geometry is read from that role's anchors, positioned at the
						// projectile's coordinates and mirrored by its facing entry.
						findMatches(frameBox = SpriteData.roleCache[currentFrame[11]].dimensions[currentFrame[7]][currentFrame[6]][1], frameData, attacker.hitCells);
						
						if (attacker.hitCells == null)
						{
							continue;
						}
						
						for (int cell = 0; cell < attacker.hitCells.length; cell++)
						{
							if (attacker.hitCells[cell] == 1000)
							{
								continue;
							}
							
							int boxX = currentFrame[3] +
									(currentFrame[5] == 1 ? SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][1]
											: -(SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][1] + 
												SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][3]));
							int boxY = currentFrame[4] - SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][2];
							short boxW = SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][3];
							short boxH = SpriteData.roleCache[currentFrame[11]].anchors[attacker.hitCells[cell]][4];
							
							// Group flag 1 with action 67 marks the target hidden before
							// resolveHit, so triggerSkillEffects can see it and apply dimension
							// 11; the flag is cleared again after every cell.
							if (actionFlags[group][0] == 1 && currentFrame[7] == 67)
							{
								target.hidden = true;
							}
							
							short hitResult = resolveHit(attacker, target, attackerId, targetId, boxX, boxY, boxW, boxH, slot);
							
							if (hitResult == 1000 && !target.invulnerable)
							{
								// Action 67 in a flag-1 group lands hits without raising the
								// player's counters or pool.
								if (attackerId == 0 && (actionFlags[group][0] != 1 || currentFrame[7] != 67))
								{
									if (stage == 23)
									{
										pool[0]++;
									}
									
									vars[112]++;
									if (vars[115] <= 10)
									{
										vars[115]++;
									}
									
									vars[113] = 25;
								}
								
								// Chained projectiles: a hit restarts the record at frame 0 on the
								// action stored in entry 13, writes entry 14 into that action's
								// last frame, then loads the next link from the template row named
								// by entry 12; entry 12 is replaced last because the two lines
								// before it still index with its old value.
								if ((attacker.levelIndex == 0 && actionFlags[group][0] == 0 && currentFrame[7] == 54) || 
										(currentFrame[7] == 58 && currentFrame[12] >= 0))
								{
									currentFrame[6] = 0;
									currentFrame[7] = currentFrame[13];
									SpriteData.roleCache[currentFrame[11]].dimensions[currentFrame[7]][SpriteData.roleCache[currentFrame[11]].dimensions[currentFrame[7]].length - 1][0] = currentFrame[14];
									currentFrame[13] = SpriteData.templates[attacker.frame][currentFrame[12]][9];
									currentFrame[14] = SpriteData.templates[attacker.frame][currentFrame[12]][10];
									currentFrame[12] = SpriteData.templates[attacker.frame][currentFrame[12]][8];
								}
								else if (attacker.frame == 6 || attacker.frame == 9 || attacker.frame == 10 || 
										 attacker.frame == 11 || attacker.frame == 12 || attacker.frame == 14 ||
										 attacker.frame == 18 || attacker.frame == 21)
								{
									// Only the first connecting frame-18 projectile pauses the
									// attacker and stores its position, since facingRight2 is set
									// to 2 here and the test then fails.
									if (attacker.frame == 18 && attacker.lastDirection != 2)
									{
										attacker.paused = true;
										attacker.lastDirection = 2;
										savedX = currentFrame[3];
										savedY = currentFrame[4];
									}
									
									// Deactivates the projectile and lowers the group's live count
									// in stateBytes.
									currentFrame[0] = 0;
									attacker.stateBytes[group]--;
								}
							}
							
							target.hidden = false;
						}
					}
				}
			}
			break;
		}
	}
	
	/**
	 * 解析碰撞
	 */
	private short resolveHit(SpriteData attacker, SpriteData target, int attackerId, int targetId, 
	                        int x, int y, int w, int h, int slot)
	{
		// Any value other than 1000 from this method counts as a miss for the callers; 3000 is
		// returned when a gate below fails.
		short result = 3000;
		
		// Passes attackers with ids 0 to 27, or any attacker when the target's level index is 38.
		if (!(attackerId == 0 || (attackerId > 0 && attackerId <= 13) || 
				(attackerId >= 14 && attackerId <= 27) || target.levelIndex == 38))
		{
			return result;
		}
		
		// A dying target blocks slot 1 and an invulnerable target blocks slot 2, unless buffs[12]
		// or buffs[13] respectively are positive.
		if ((!target.dying || slot != 1 || buffs[12] > 0) && 
				(!target.invulnerable || slot != 2 || buffs[13] > 0))
		{
			// The attacker's keyStates[11] must be set for any hit to land.
			if (!attacker.keyStates[11])
			{
				return result;
			}
			
			target.keyStates[13] = true;
			vars[5] = 0;
			
			result = resolveAction(target, x, y, w, h, attacker.attack[1], 
					slot, attacker.statusTimers[9], attackerId);
			
			if (result == 1000)
			{
				// Reflection: when the player is hit outside slot 2 and buffs[10] is positive,
				// damage scaled by (100 + buffs[10]) / 100 goes back to the attacker, 40 becoming
				// 50 at 25; its result replaces the one returned.
				if (target.levelIndex == 0 && slot != 2 && buffs[10] > 0)
				{
					loadActorBox(attacker, bounds2);
					result = resolveAction(attacker, x, y, w, h,
							attacker.attack[1] * (100 + buffs[10]) / 100, slot, 
							target.statusTimers[9], attackerId);
					triggerSkillEffects(target, attacker, attacker.levelIndex, false);
				}
				
				// Reactions run only for target ids 0 to 13, 15, 19, 20, 21 and 26; the last two
				// reach triggerSkillEffects' branch for ids 14 to 27.
				if (targetId == 0 || (targetId > 0 && targetId <= 13) || 
						targetId == 15 || targetId == 19 || targetId == 20 || 
						targetId == 21 || targetId == 26)
				{
					triggerSkillEffects(attacker, target, targetId, true);
				}
			}
		}
		return result;
	}
	
	/**
	 * 触发技能效果
	 */
	private void triggerSkillEffects(SpriteData attacker, SpriteData target, int skill, boolean active)
	{
		int percent;
		
		if (skill == 0)
		{
			// Skill 0 reads the player's fields even though the hit data comes from the arguments,
			// so it is reached when the player is the target.
			if (target.statusTimers[4] <= 0 || target.hp[0] <= 0)
			{
				return;
			}
			
			// Ratio of statusTimers[4] to current hp in percent; 30 of 120 gives 25, which takes
			// the light reaction, while 60 of 100 gives 60 and takes the heavy one.
			if ((percent = player.statusTimers[4] * 100 / player.hp[0]) > 0)
			{
				if (player.keyStates[13] && 
						((player.hitFlags[0] < 17 || player.hitFlags[0] > 69) || 
						buffs[22] <= 0) && 
						buffs[21] <= 0 && buffs[26] <= 0 && 
						player.hitFlags[0] < 33)
				{
					// Turns the player toward the attacker: facing 1 when the attacker stands to
					// the right.
					player.facing = (byte) (attacker.x > player.x ? 1 : 2);
				}
				
				if (player.hitFlags[0] < 33)
				{
					if (percent > 0 && percent < 50)
					{
						// In the light reaction keyStates[5] picks history code 5 or 6, and a
						// state of 29 or buffs[21] cancels it.
						if (player.keyStates[5])
						{
							if (player.hitFlags[0] == 29 || buffs[21] > 0)
							{
								return;
							}
							
							if ((player.hitFlags[0] < 17 || player.hitFlags[0] > 69) || buffs[22] <= 0)
							{
								player.hit = true;
								updateMap(player, 5, 0);
								return;
							}
						}
						else
						{
							if (player.hitFlags[0] == 29 || player.hitFlags[0] == 33 || 
									player.hitFlags[0] == 50 || player.hitFlags[0] == 51 || 
									buffs[21] > 0)
							{
								return;
							}
							
							if ((player.hitFlags[0] < 17 || player.hitFlags[0] > 69) || buffs[22] <= 0)
							{
								player.hit = true;
								updateMap(player, 6, 0);
								player.facingRight = true;
								return;
							}
						}
					}
					else
					{
						if (percent >= 50 && buffs[26] <= 0)
						{
							if ((player.hitFlags[0] < 17 || player.hitFlags[0] > 69) || buffs[22] <= 0)
							{
								player.hit = true;
								updateMap(player, 4, 0);
								// The heavy reaction resets the hit counter and redraws its
								// display, keeps only the low two bits of boxes and jumpSpeed and
								// sets bit 4 or 8 by facing, then starts the action from vars[90].
								vars[112] = 0;
								drawNumberRow(vars[112] - 1, 120, 264, -2, 0);
								drawLevelIndicator(getLevelScale(vars[112]), 130, 224, -2, 0);
								player.facingRight = true;
								player.moveSpeed &= 3;
								player.jumpSpeed &= 3;
								player.moveSpeed |= player.facing == 1 ? 4 : 8;
								player.keyStates[9] = true;
								player.keyStates[4] = true;
								player.keyStates[5] = false;
								player.startMotion(motionData, vars[90], 3, 0);
							}
						}
					}
				}
			}
			
		}
		else if (skill > 0 && skill <= 13 || skill == 15 || skill == 19 || skill == 20)
		{
			// A target with keyStates[1] set only gets dimension 4, plus a hit count when
			// statusTimers[7] is 1; the switch lists every skill this branch admits, so it always
			// runs.
			if (target.keyStates[1])
			{
				switch (skill)
				{
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 15:
				case 19:
				case 20:
					if (target.statusTimers[7] == 1)
					{
						hitTotals[0]++;
						// The three thresholds are checked on every counted hit, so unlockTile is
						// called again on each hit past 200, 500 and 1000.
						if (hitTotals[0] >= 200)
						{
							unlockTile(96);
						}
						if (hitTotals[0] >= 500)
						{
							unlockTile(97);
						}
						if (hitTotals[0] >= 1000)
						{
							unlockTile(98);
						}
					}
					pushInt(target.actions, 4);
					break;
				}
				return;
			}
			
			// Passive calls, made for reflected hits, stop here and skip the reactions below.
			if (!active)
			{
				return;
			}
			
			switch (skill)
			{
			case 5:
			case 15:
				if (target.hitFlags[0] == 2 || target.hitFlags[0] == 4)
				{
					return;
				}
				
				// The first entry of the attacker's current frame is a marker: -11, -12 and -10
				// select dimensions 6, 7 and 12 here, and any other value gives 3.
				if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -11)
				{
					pushInt(target.actions, 6);
				}
				else
				{
					if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -12)
					{
						pushInt(target.actions, 7);
					}
					else
					{
						if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -10)
						{
							pushInt(target.actions, 12);
						}
						else
						{
							pushInt(target.actions, 3);
						}
					}
				}
				break;
				
			case 12:
				if (target.hitFlags[0] != 2)
				{
					if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -11)
					{
						pushInt(target.actions, 6);
					}
					else
					{
						if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -12)
						{
							pushInt(target.actions, 7);
						}
						else
						{
							if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -10)
							{
								pushInt(target.actions, 8);
							}
							else if (target.stateCodes[0] != 11)
							{
								pushInt(target.actions, 3);
							}
						}
					}
					
					if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
					{
						target.hidden = false;
						pushInt(target.actions, 11);
					}
				}
				break;
				
			case 1:
			case 2:
			case 4:
			case 6:
			case 9:
				if (target.stateCodes[0] == 10)
					return;
				
				// A target already in the comboIds state for this skill, or in state code 9, gets
				// 10 on a -10 frame and 9 otherwise.
				if (target.hitFlags[0] == comboIds[skill - 1])
				{
					if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -10)
					{
						pushInt(target.actions, 10);
					}
					else
					{
						pushInt(target.actions, 9);
					}
				}
				else
				{
					if (target.stateCodes[0] == 9)
					{
						if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -10)
						{
							pushInt(target.actions, 10);
						}
						else
						{
							pushInt(target.actions, 9);
						}
					}
					else
					{
						if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -11)
						{
							pushInt(target.actions, 6);
						}
						else
						{
							if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -12)
							{
								pushInt(target.actions, 7);
							}
							else
							{
								if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -10)
								{
									pushInt(target.actions, 8);
								}
								else if (target.stateCodes[0] != 11)
								{
									pushInt(target.actions, 3);
								}
							}
						}
						
					}
				}
				
				if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
				{
					target.hidden = false;
					pushInt(target.actions, 11);
				}
				break;
				
			case 3:
				if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
				{
					target.hidden = false;
					pushInt(target.actions, 11);
				}
				break;
				
			case 8:
				if (target.hitFlags[0] != 5 && target.hitFlags[0] != 6 && target.hitFlags[0] != 7)
				{
					if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -11)
					{
						pushInt(target.actions, 6);
					}
					else
					{
						if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -12)
						{
							pushInt(target.actions, 7);
						}
						else
						{
							if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -10)
							{
								pushInt(target.actions, 8);
							}
							else
							{
								pushInt(target.actions, 3);
							}
						}
					}
				}
				break;
			case 10:
			case 19:
				if (target.hitFlags[0] != 4)
				{
					// With statusTimers[7] at 0, or skill 10 against state code 11, only the
					// hidden-target check runs; otherwise dimension 3 is applied first.
					if (target.statusTimers[7] == 0 || (skill == 10 && target.stateCodes[0] == 11))
					{
						if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
						{
							target.hidden = false;
							pushInt(target.actions, 11);
						}
					}
					else
					{
						pushInt(target.actions, 3);
					
						if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
						{
							target.hidden = false;
							pushInt(target.actions, 11);
						}
					}
				}
				break;
			case 11:
			case 20:
				if (!(target.stateCodes[0] == 10 || target.hitFlags[0] == 1 || target.hitFlags[0] == 2 || target.hitFlags[0] == 3))
				{
					if (target.statusTimers[7] != 1)
					{
						if (target.hitFlags[0] == 8)
						{
							if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -10)
							{
								pushInt(target.actions, 10);
							}
							else
							{
								pushInt(target.actions, 9);
							}
						}
						else
						{
							if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -11)
							{
								pushInt(target.actions, 6);
							}
							else
							{
								if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -12)
								{
									pushInt(target.actions, 7);
								}
								else
								{
									if (SpriteData.roleCache[attacker.levelIndex].dimensions[attacker.hitFlags[0]][attacker.cooldown][0] == -10)
									{
										pushInt(target.actions, 8);
									}
									else
									{
										if (!(skill == 11 && target.stateCodes[0] == 11))
										{
											pushInt(target.actions, 3);
										}
									}
								}
							}
							
						}
					}
					
					if (actionFlags[attacker.lastDirection][0] == 1 && attacker.actionFrames[attacker.lastDirection][0][7] == 67 && target.hidden)
					{
						target.hidden = false;
						pushInt(target.actions, 11);
					}
				}
				break;
			}
		}
		else if (skill >= 14 && skill <= 27)
		{
			if (target.keyStates[1])
			{
				// Stage rule from stageTable: entry 5 equal to 0 makes the reaction wait until hp
				// drops to the percentage in entry 4, for example 30 of 200 is 15 and passes a
				// limit of 20; entry 5 equal to 1 applies it once hp reaches 0.
				if (stageTable[stage][vars[22]][1][5] != 1 || target.hp[0] != 0)
				{
					if (stageTable[stage][vars[22]][1][5] == 0 && 
							target.hp[0] * 100 / target.hp[1] <= 
							stageTable[stage][vars[22]][1][4])
					{
						if (target.statusTimers[7] == 1)
						{
							hitTotals[0]++;
							if (hitTotals[0] >= 200)
							{
								unlockTile(96);
							}
							if (hitTotals[0] >= 500)
							{
								unlockTile(97);
							}
							if (hitTotals[0] >= 1000)
							{
								unlockTile(98);
							}
						}
						vars[62] = 20;
						pushInt(target.actions, 4);
						target.dead2 = false;
					}
					return;
				}
				
				if (target.statusTimers[7] == 1)
				{
					hitTotals[0]++;
					if (hitTotals[0] >= 200)
					{
						unlockTile(96);
					}
					if (hitTotals[0] >= 500)
					{
						unlockTile(97);
					}
					if (hitTotals[0] >= 1000)
					{
						unlockTile(98);
					}
				}
				vars[62] = 20;
				pushInt(target.actions, 4);
				target.dead2 = false;
				return;
			}
			
			// Without keyStates[1] only ids 21 and 26 react, and only on a hidden target in state
			// 0 or 1 hit by action 67 of a flag-1 group.
			if ((skill != 21 && skill != 26) || ((target.hitFlags[0] != 0 && target.hitFlags[0] !=1) || 
					actionFlags[attacker.lastDirection][0] != 1 || attacker.actionFrames[attacker.lastDirection][0][7] != 67 || !target.hidden))
			{
				return;
			}
			
			pushInt(target.actions, 7);
		}
		
	}
	
	/**
	 * 合并精灵字节
	 */
	private void concatSpriteBytes()
	{
		// Places primaryBytes first and secondaryBytes after; with lengths 3 and 2 the result has
		// 5 bytes and index 3 holds secondaryBytes[0].
		mergedBytes = new byte[primaryBytes.length + secondaryBytes.length];
		
		for (int i = 0; i < mergedBytes.length; i++)
		{
			if (i < primaryBytes.length)
			{
				mergedBytes[i] = primaryBytes[i];
			}
			else
			{
				mergedBytes[i] = secondaryBytes[i - primaryBytes.length];
			}
		}
	}
	
	/**
	 * 获取元素加成
	 */
	public final int getElementBonus(int element, int color, int base)
	{
		// Elements 1 to 4 multiply by their own value, and any other element gives 0.
		int multiplier = 0;
		int colorFactor = 0;
		
		switch (element)
		{
		case 1:
			multiplier = 1;
			break;
		case 2:
			multiplier = 2;
			break;
		case 3:
			multiplier = 3;
			break;
		case 4:
			multiplier = 4;
			break;
		}
		
		// Only five colors give a nonzero factor, so other colors, and 16777215, make the bonus 0.
		switch (color)
		{
		case 16777215:
			colorFactor = 0;
			break;
		case 6674541:
			colorFactor = 1;
			break;
		case 4044011:
			colorFactor = 3;
			break;
		case 11689977:
			colorFactor = 5;
			break;
		case 16737792:
			colorFactor = 7;
			break;
		}
		
		// For example element 2, color 4044011 and baseValues[base] of 10 give 10 * 2 * 3 = 60.
		return baseValues[base] * multiplier * colorFactor;
	}
	
	/**
	 * 获取武器范围
	 */
	private int getWeaponRange()
	{
		// Checks unlocks from the highest range down, so the first set flag wins; with none set
		// the range is 7.
		if (unlocks[10][0] == 1)
		{
			return 51;
		}
		
		if (unlocks[6][0] == 1)
		{
			return 32;
		}
		
		if (unlocks[4][0] == 1)
		{
			return 26;
		}
		
		if (unlocks[3][0] == 1)
		{
			return 17;
		}
		
		return 7;
	}
	
	/**
	 * 生成敌人
	 */
	private void spawnEnemy(Actor2 enemy, int x, int y)
	{
		// Clears the enemy's boxes, target and score, makes it visible and records x as its key
		// history code, then applies dimension 2.
		enemy.moveSpeed = 0;
		enemy.moveWait = -1;
		enemy.visible = true;
		enemy.hit = true;
		updateMap(enemy, x, 0);
		enemy.score = 0;
		pushInt(enemy.actions, 2);
	}
	
	/**
	 * 初始化战斗
	 */
	private void initBattle()
	{
		// Refreshes the cursor first, because every drawPart call below draws at vars[13] and
		// vars[14].
		updateCursorPosition();
		
		// Parts 0 to 7 use images 0 to 7; the calls after map parts 10, 12 to 15 and 18 to fixed
		// images.
		for (int i = 0; i < 8; i++)
		{
			drawPart(cursor, i, i, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 0);
		}
		drawPart(cursor, 10, 41, vars[13], vars[14], 1, 30, 1, 1, -1, 2, 0);
		drawPart(cursor, 12, 10, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 0);
		drawPart(cursor, 13, 11, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 0);
		drawPart(cursor, 14, 12, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 0);
		drawPart(cursor, 15, 13, vars[13], vars[14], 1, 29, 1, 1, -1, 2, 0);
		drawPart(cursor, 18, 42, vars[13], vars[14], 1, 30, 1, 1, -1, 2, 0);
	}
}
