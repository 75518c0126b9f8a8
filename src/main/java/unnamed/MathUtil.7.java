/*
 * Runs one step of a per-hero script each time stepScript is called. The script is the row
 * scripts[tableId][layerIndex[0]], read from scriptPos onward. Negative entries are opcodes and a
 * non-negative entry starts an animation pair (id, then time). Opcodes turn the hero, set a path
 * through Hero.setRange, put random or computed values into the shared scratch, set or test
 * delays, branch on key states and flags, and pass control on through updateMap. The loop
 * stops at an animation pair, at a waiting opcode, or at -2 or -1. State is shared between opcodes
 * through the inherited variables array, scratch, the hero's own fields and the player Config.
 */
package unnamed;

/**
 * Holds the script stepper together with the player reference and the few fields it changes
 * between calls.
 */
public final class MathUtil extends BaseCanvas {

	/**
	 * Player state that opcodes change directly: sounds, key flags, position, facing and
	 * cooldownTimes.
	 */


	/**
	 * Target of the effect drawn by the -36 and -48 opcodes when the player's cooldownTimes[0] is
	 * in its low band.
	 */


	/**
	 * Only entries 0 and 1 are read here, as the left and right x limits for the fallback nudge of
	 * the -8 event 50.
	 */


	/**
	 * Result of pickSpawnPoint for the -8 event 50; when it is not null, element 0 is read as an x
	 * and element 1 as a y.
	 */

	/**
	 * Extra distance added to the 20-pixel fallback nudge of event 50; it is set back to 0 after
	 * each nudge attempt.
	 */


	/**
	 * Counter for the -46 opcode, decremented on every use; while it stays above 0 the first
	 * operand is chosen.
	 */


	/**
	 * Always returns true; the work is done through side effects on hero, target, player and
	 * shared state.
	 */
	private boolean stepScript(SpriteData hero, SpriteData target) {
		int tableId = hero.tableId;
		// n is the number of entries in the hero's current dimension list, selected by
		// hitFlags[0]; the last entry's element 3 is tested below.
		int n = SpriteData.roleCache[hero.levelIndex].dimensions[hero.hitFlags[0]].length;

		// Waiting is done by counting down: with delay 3, the next three calls only decrement it
		// (to 2, 1, 0) and return, and the fourth call runs the script.
		if(hero.delay-1 >= 0) {
			hero.delay--;
			return true;
		}
		if((hero.hit) == false) {
			// While hit is false and the hero is off the ground, the script pauses as long as the
			// last dimension entry has a positive element 3.
			if(hero.onGround == false && SpriteData.roleCache[hero.levelIndex].dimensions[hero.hitFlags[0]][(n)-1][3] > 0)
				return true;
		}
		// A negative layerIndex[0] means no script is active, so control goes straight to clearing
		// hit.
		if(hero.layerIndex[0] >= 0) {
			// A scriptPos of -1, set by the -2 end marker, fails this test, so a finished script
			// returns without running again.
			if((hero.scriptPos <= scripts[tableId][hero.layerIndex[0]].length && hero.scriptPos >= 0)) {
				// runs script opcodes (negative values) until an animation entry, a wait or the end is reached
				do {

					// End marker: scriptPos -1 stops all later steps of this script until
					// scriptPos is set again outside this method.
					if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -2) {
						hero.scriptPos = -1;
						break;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -8) {
						// The value after -8 is an event id. scriptPos is left on it, so the
						// animation check after the chain then reads the id as an animation id and
						// the next entry as its time.
						hero.scriptPos++;
						if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == 35) {
							hero.startMotion(motionData,
									vars[90], 7, 0);
						}
						if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == 56
								|| scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == 61
								|| scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == 69
								|| scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == 35) {
							hero.facingRight = false;
						}
						if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == 50) {
							hero.startMotion(motionData,
									vars[90], 8, 0);
							player.keyStates[5] = false;
							// Event 50 moves the player, either beside a spawn point or, when
							// there is none, by a short nudge toward the way they face.
							palette = pickSpawnPoint();
							if(palette == null) {
								// Example: facing 1, bounds[1] 300, cooldown 0 and player.x 250;
								// 250 is at most 280, so the player moves to x 270 and y +100.
								// Past the limit, nothing moves.
								if(player.facing == 1 && player.x <= bounds[1] - 20
										- cooldown) {
									SpriteData.setPosition(player, player.x + 20
											+ cooldown, player.y + 100);
								} else if(player.facing == 2
										&& player.x >= bounds[0] + 40
										+ cooldown) {
									SpriteData.setPosition(player, player.x
											- 20 - cooldown,
											player.y + 100);
								}
								cooldown = 0;
							} else if(player.x < palette[0]) {
								if(player.facing == 2) {
									player.facing = 1;
								}
								SpriteData.setPosition(player, palette[0] - 40,
										palette[1] + 40);
							} else if(player.x >= palette[0]) {
								if(player.facing == 1) {
									player.facing = 2;
								}
								SpriteData.setPosition(player, palette[0] + 40,
										palette[1] + 40);
							}
						}
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -3) {
						// Turns the hero toward the target; a target with equal x makes the hero
						// face 2.
						if(hero.facing != (target.x > hero.x ? 1 : 2)) {
							hero.facing = target.x > hero.x ? (byte) 1
									: (byte) 2;
						}
						hero.scriptPos++;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -4) {
						// Copies the target's facing; any facing other than 2 becomes 1.
						hero.facing = target.facing == 2 ? (byte) 2
								: (byte) 1;
						hero.scriptPos++;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -42) {
						// Faces the point stored in variables[30] by the -28 opcode: 2 when the
						// hero is to its right, otherwise 1.
						hero.facing = hero.x > vars[30] ? (byte) 2
								: (byte) 1;
						hero.scriptPos++;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -16) {
						// Steps over the opcode and one operand without acting on it.
						hero.scriptPos += 2;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -13) {
						// Cancel check, also used by -10, -21 and -44 with other hitFlags values.
						// It jumps scriptPos to the row's last entry, plays sound 7, pushes key 24
						// for the player and clears keyStates[19] so the cancel fires once.
						if(hero.keyStates[19]
								&& (hero.hitFlags[0] == 9 || hero.hitFlags[0] == 14)) {
							hero.scriptPos = scripts[tableId][hero.layerIndex[0]].length - 1;
							player.startMotion(motionData,
									vars[90], 7, 0);
							updateMap(player, 24, 0);
							hero.keyStates[19] = false;
						} else if(hero.currentTile > 0) {
							// Breaking without moving scriptPos re-runs this opcode on the next
							// call, so the script waits while currentTile is positive.
							break;
						} else {
							hero.scriptPos++;
						}
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -14) {
						// Layer 39 copies the hero's keyStates[5] onto the player before the
						// shared test below.
						if(hero.layerIndex[0] == 39
								&& hero.keyStates[5]) {
							player.keyStates[5] = true;
						}
						if(hero.keyStates[5] == true) {
							// The jump length chooses which of the next entries runs. A jump of 3
							// skips two entries and clears keyStates[15]. On layer 9 while moving,
							// a jump of 5 skips four entries.
							if(hero.keyStates[15]) {
								if(hero.layerIndex[0] == 24
										|| hero.layerIndex[0] == 39
										|| hero.layerIndex[0] == 32) {
									hero.scriptPos++;
								} else {
									hero.keyStates[15] = false;
									hero.scriptPos += 3;
								}
							} else if(hero.moveSpeed == 0) {
								hero.scriptPos++;
							} else if (hero.layerIndex[0] == 9) {
								hero.scriptPos += 5;
							}else{
								hero.scriptPos++;
							}
						} else {
							// Without keyStates[5] the script waits on this opcode until a later
							// call finds it set.
							break;
						}
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -7) {
						// The operand becomes the countdown that the top of the method consumes.
						// scriptPos then moves past the operand, so the script resumes there once
						// the delay reaches 0.
						hero.delay = scripts[tableId][hero.layerIndex[0]][++hero.scriptPos];
						hero.scriptPos++;
						break;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -9) {
						if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] >= 0) {
							// An operand above 2 is replaced by randomSigned of itself. A negative
							// operand takes scratch from an earlier -37 or -40 instead.
							hero.dirs[0] = (byte) scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1];
							if(hero.dirs[0] > 2) {
								hero.dirs[0] = randomSigned(hero.dirs[0]);
							}
						} else {
							hero.dirs[0] = (byte) scratch;
						}
						hero.scriptPos += 2;
					} else if (scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -10) {
						// Same cancel as -13, here for hitFlags[0] 11. Otherwise the speed comes
						// from getScaledSpeed.
						if (hero.keyStates[19] && hero.hitFlags[0] == 11) {
							hero.scriptPos = scripts[tableId][hero.layerIndex[0]].length - 1;
							player.startMotion(motionData, vars[90], 7, 0);
							updateMap(player, 24, 0);
							hero.keyStates[19] = false;
						} else {
							hero.dirs[0] = getScaledSpeed();
							hero.scriptPos++;
							hero.facingRight = true;
						}
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -12) {
						// When the inherited mode is 3 the next entry runs; otherwise the next
						// four entries are skipped.
						if(mode == 3) {
							hero.scriptPos++;
						} else {
							hero.scriptPos += 5;
						}
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -49) {
						// A coin flip chooses animation id or id+1. prevIndex becomes
						// randomIndex(6)+3 on the first side and 1 on the other. The opcode uses
						// three entries.
						if(randomIndex(2) == 0) {
							setAnimation((Actor) hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1],
									1);
							hero.prevIndex = randomIndex(6) + 3;
						} else {
							setAnimation((Actor) hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] + 1,
									1);
							hero.prevIndex = 1;
						}
						hero.scriptPos += 3;
						break;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -37) {
						// Random value in an inclusive range. With operands 2 and 5, randomIndex
						// is called with 4 and 2 is added to the result.
						scratch = randomIndex(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2]
								- scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1]
								+ 1)
								+ scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1];
						hero.scriptPos += 3;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -40) {
						// Linear value scaled by variables[24]: with operands 10 and 3 and
						// variables[24] 2, scratch becomes 16.
						scratch = scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1]
								+ vars[24] * scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2];
						hero.scriptPos += 3;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -6) {
						// dx and dy are long so they can be passed straight to scaleVector. dy
						// has a random vertical jitter added.
						long dx = target.x - hero.x;
						long dy = target.y
								+ randomSigned(20) - hero.y;
						// The start of the path is recorded before the offset is chosen.
						hero.targetX = hero.x;
						hero.targetY = hero.y;

						long speed = scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2];
						int tx = 0;
						int ty = 0;

						// The first operand selects how the offset (tx, ty) is built. The second
						// operand is either a speed for scaleVector or a fixed distance.
						if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 1) {
							int[] v = scaleVector(dx, dy, speed);
							tx = v[0];
							ty = v[1];
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 2) {
							tx = (int) scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2];
							ty = 0;
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 3) {
							tx = 0;
							ty = (int) scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2];
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 4) {
							int[] v = scaleVector(dx, 0L, speed);
							tx = v[0];
							ty = v[1];
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 5) {
							int[] v = scaleVector(0L, dy, speed);
							tx = v[0];
							ty = v[1];
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 6) {
							// Mode 6 moves horizontally by the operand: positive when
							// variables[25], stored by -31, is 1, and negative otherwise.
							tx = vars[25] == 1 ? (int) scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2]
									: -scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2];
							ty = 0;
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 7) {
							// Mode 7 aims at the point stored by -28 instead of at the target,
							// with a wider vertical jitter.
							dx = vars[30] - hero.x;
							dy = vars[31]
									+ randomSigned(60) - hero.y;
							hero.targetX = hero.x;
							hero.targetY = hero.y;
							int[] v = scaleVector(dx, dy, speed);
							tx = v[0];
							ty = v[1];
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 8) {
							int[] v = scaleVector(target.x
									- hero.x,
									target.y
											+ randomSigned(140) - hero.y,
									speed);
							tx = v[0];
							ty = v[1];
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 9) {
							// Modes 9 to 16 offset the path directly toward the target, shifted by
							// fixed amounts such as 40, 60 or 80 pixels.
							tx = target.x - hero.x - 60;
							ty = target.y - hero.y;
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 10) {
							tx = target.x - hero.x + 60;
							ty = target.y - hero.y;
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 11) {
							if(target.facing == 2) {
								tx = target.x > hero.x ? (target.x - hero.x + 80)
										: (target.x - hero.x - 80);
								ty = target.y - hero.y;
							} else if(target.facing == 1) {
								tx = target.x > hero.x ? (target.x - hero.x + 80)
										: -(target.x + hero.x + 80);
								ty = target.y - hero.y;
							}
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 12) {
							tx = target.x - hero.x;
							ty = target.y + 80 - hero.y;
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 13) {
							tx = target.x - hero.x - 40;
							ty = target.y - hero.y + 40;
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 14) {
							if(target.facing == 1) {
								tx = target.x - hero.x + 60;
								ty = target.y - hero.y + 20;
							} else if(target.facing == 2) {
								tx = target.x - hero.x - 60;
								ty = target.y - hero.y + 20;
							}
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 15) {
							tx = target.x - hero.x - 40;
							ty = target.y - hero.y - 40;
						} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 16) {
							tx = target.x - hero.x;
							ty = target.y - 40 - hero.y;
						}
						// A zero component in these modes is replaced by a random value, so the
						// path still moves along that axis. Example: mode 4 with the target
						// straight above gives tx 0 and then randomIndex(30).
						if((scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 1
								|| scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 2
								|| scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 4
								|| scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 6)
								&& (tx == 0)) {
							tx = Utils.randomIndex(30);
						}
						if((scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 1
								|| scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 3
								|| scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 5)
								&& (ty == 0)) {
							ty = Utils.randomIndex(40);
						}
						// The path runs from the current position to that position plus the
						// offset; the opcode uses three entries.
						SpriteData.setBox(hero.pathX, hero.x, hero.y, hero.x + tx, hero.y + ty);
						hero.scriptPos += 3;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -5) {
						// Sets the frame that the -23 opcode waits on until it reads -1.
						hero.currentFrame = (byte) scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1];
						hero.scriptPos += 2;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -17) {
						int y = -1;
						int x = -1;
						// Each script layer from 14 to 27 maps to one animation id. Example: layer
						// 16 plays animation 19 with a time of 1. Other layers leave both values
						// at -1.
						switch (hero.layerIndex[0]) {
							case 14:
								y = 1;
								x = 17;
								break;
							case 15:
								y = 1;
								x = 18;
								break;
							case 16:
								y = 1;
								x = 19;
								break;
							case 17:
								y = 1;
								x = 20;
								break;
							case 18:
								y = 1;
								x = 21;
								break;
							case 19:
								y = 1;
								x = 22;
								break;
							case 20:
								y = 1;
								x = 23;
								break;
							case 21:
								y = 1;
								x = 24;
								break;
							case 22:
								// Layer 22 sets the player's keyStates[18] and layer 26 clears it.
								player.keyStates[18] = true;
								y = 1;
								x = 25;
								break;
							case 23:
								y = 1;
								x = 26;
								break;
							case 24:
								y = 0;
								x = 29;
								hero.startMotion(motionData, vars[90], 7, 0);
								break;
							case 25:
								y = 1;
								x = 30;
								break;
							case 26:
								player.keyStates[18] = false;
								hero.facingRight = false;
								y = 1;
								x = 31;
								break;
							case 27:
								hero.facingRight = false;
								y = 1;
								x = 32;
								break;
						}
						// Plays the animation, then stops the loop, so the next call resumes at
						// the entry that follows.
						setAnimation((Actor) hero, x, y);
						hero.scriptPos++;
						break;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -20) {
						hero.scriptPos++;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -43) {
						hero.scriptPos++;
						hero.facingRight = true;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -21) {
						// Some operand values also act on the player: 19 on level 0, 23 or 35.
						// They play sound 6, set bit 0 of moveSpeed, set keyStates[4] and clear
						// keyStates[5].
						if((hero.levelIndex == 0 && scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 19)
								|| (scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 23)
								|| (scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 35)) {
							player.startMotion(motionData, vars[90], 6, 0);
							player.moveSpeed |= 0x01;
							player.keyStates[4] = true;
							player.keyStates[5] = false;
						}
						if(hero.keyStates[19] && hero.hitFlags[0] == 10) {
							hero.scriptPos = scripts[tableId][hero.layerIndex[0]].length - 1;
							player.startMotion(motionData, vars[90], 7, 0);
							updateMap(player, 24, 0);
							hero.keyStates[19] = false;
						} else {
							updateMap(hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1],
									0);
						}
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -18) {
						// Uses variables[0] as an alternation counter. The first operand is chosen
						// only when variables[0] is 0 and a direction flag matches the player's
						// facing; it then becomes 1. The next use takes the else branch and resets
						// it to 0.
						if(vars[0] == 0
								&& ((getFlag(52) == 1 || getFlag(-3) == 1)
										&& player.facing == 1
								|| (getFlag(54) == 1 || getFlag(-4) == 1)
										&& player.facing == 2)) {
							updateMap(
									hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1],
									0);
							hero.hit = true;
							vars[0]++;
						} else {
							vars[0] = 0;
							updateMap(hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2],
									0);
							hero.hit = true;
						}
					} else if (scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -45) {
						// The animation id is shifted by the player's fallDirection. With operand
						// 40 and fallDirection 2, animation 41 plays.
						setAnimation((Actor) hero,
								scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1]
										+ player.fallDirection - 1, 1);
						if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] == 43) hero.facingRight = false;
						hero.scriptPos += 2;
						break;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -46) {
						// Starting from 0, the first use drops heroLocked to -1 and chooses the
						// second operand.
						heroLocked--;
						if(heroLocked > 0)
							updateMap(hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1],
									0);
						else if(heroLocked <= 0)
							updateMap(hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2],
									0);
					} else if (scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -44) {
						// Same cancel as -13, for hitFlags[0] 26. Otherwise flag 53 or -5 makes
						// roleTable[lastDirection][13] (1, 2 or 3) choose operand 1, 2 or 3, and
						// operand 4 is the fallback.
						if(hero.keyStates[19] && hero.hitFlags[0] == 26) {
							hero.scriptPos = scripts[tableId][hero.layerIndex[0]].length - 1;
							player.startMotion(motionData, vars[90], 7, 0);
							updateMap(player, 24, 0);
							hero.keyStates[19] = false;
						} else if(getFlag(53) == 1 || getFlag(-5) == 1) {
							if(roleTable[(int) player.lastDirection][13] == 1) {
								updateMap(
										hero,
										scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1],
										0);
							} else if(roleTable[(int) player.lastDirection][13] == 2) {
								updateMap(
										hero,
										scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2],
										0);
							} else if(roleTable[(int) player.lastDirection][13] == 3) {
								updateMap(
										hero,
										scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 3],
										0);
							}
							hero.hit = true;
						} else {
							updateMap(hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 4],
									0);
							hero.hit = true;
						}
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -19) {
						// Two-way branch on flag 53 or -5: the first operand when either is set,
						// the second otherwise.
						if(getFlag(53) == 1 || getFlag(-5) == 1) {
							updateMap(hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1],
									0);
							hero.hit = true;
						} else {
							updateMap(hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2],
									0);
							hero.hit = true;
						}
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -36) {
						// The first operand is taken when flag 57 is set and either variables[6]
						// is positive, or variables[6] is 0, variables[109] is at most 0 and
						// cooldownTimes[0] covers the getAttack cost.
						if(getFlag(57) == 1
								&& ((vars[6] > 0) || (vars[6] == 0
								&& vars[109] <= 0 && (player.mp[0]
								- (getAttack(
								(player.ledgeDirection) - 1 + roleTable[(int) player.lastDirection][0]
										* 5)) >= 0)))) {
							// Effect band: cooldownTimes[0] is at least a fifth of
							// cooldownTimes[1] and no more than the cost. variables[76] latches at
							// 1, so the effect is drawn once until it is cleared again.
							if((player.mp[0] >= player.mp[1] / 5)
									&& (player.mp[0] <= getAttack(
									(player.ledgeDirection) - 1 + roleTable[(int) player.lastDirection][0]
											* 5))) {
								vars[75] = (short) pickSecondaryBuff();
								if(vars[76] == 0 && vars[75] >= 0) {
									// The frame index 38 + (variables[75] - 19) equals
									// variables[75] + 19.
									drawPart(effects2, 8,
											(38 + ((vars[75] - 19))), 0, 0,
											1, 30, 1, 1, -1, 1, 1);
									vars[76] = 1;
								}
							}
							// The cost is charged only when variables[6] is 0 and the mode is not
							// 0.
							if(vars[6] == 0 && mode != 0)
								player.mp[0] -= getAttack((player.ledgeDirection) - 1
										+ roleTable[(int) player.lastDirection][0] * 5);
							updateMap(
									hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1],
									0);
							hero.hit = true;
						} else {
							updateMap(hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2],
									0);
							hero.hit = true;
						}
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -48) {
						// Same pattern as -36, using a getDamage cost and variables[108]. Example:
						// cooldownTimes[1] 100, cooldownTimes[0] 20 and cost 20 pass the check and
						// fall in the band (20 is at least 20 and at most 20), and the charge
						// leaves 0.
						if(getFlag(55) == 1
								&& vars[108] <= 0
								&& player.mp[0]
								- getDamage(player.turnDirection,
								player.fallDirection - 1) >= 0) {
							if((player.mp[0] >= player.mp[1] / 5)
									&& (player.mp[0] <= getDamage(
									player.turnDirection,
									player.fallDirection - 1))) {
								vars[75] = (short) pickSecondaryBuff();
								if(vars[76] == 0 && vars[75] >= 0) {
									drawPart(effects2, 8,
											(38 + ((vars[75] - 19))), 0, 0,
											1, 30, 1, 1, -1, 1, 1);
									vars[76] = 1;
								}
							}
							if(vars[6] == 0 && mode != 0)
								player.mp[0] -= getDamage(player.turnDirection,
										player.fallDirection - 1);
							updateMap(
									hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1],
									0);
							hero.hit = true;
						} else {
							updateMap(hero,
									scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2],
									0);
							hero.hit = true;
						}
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -22) {
						// Takes the first operand when bits 2 and 3 of the player's moveSpeed hold
						// exactly one set bit. Example: 0x05 & 0x0c is 0x04. A value of 0 or 0x0c
						// selects the second operand.
						hero.scriptPos++;
						if(((player.moveSpeed) & 0x0c) != 0x08
								&& ((player.moveSpeed) & 0x0c) != 0x04) {
							hero.scriptPos++;
						}
						updateMap(hero,
								scripts[tableId][hero.layerIndex[0]][hero.scriptPos],
								0);
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -23) {
						// Waits on this opcode while the hero still moves or a frame set by -5 is
						// still shown.
						if(hero.moveSpeed != 0 || (hero.currentFrame != -1)) {
							break;
						}
						hero.scriptPos++;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -15) {
						hero.hit = true;
						hero.scriptPos++;
					}else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -24) {
						// keyStates[9] holds the script here. Otherwise keyStates[5] runs the next
						// entry, and without it two entries are skipped.
						if(hero.keyStates[9]) {
							break;
						} else if(hero.keyStates[5]) {
							hero.scriptPos++;
						} else {
							hero.scriptPos += 3;
						}
					} else if (scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -25) {
						int tx = 0;
						int ty = 0;
						// The random offsets are computed once and used by whichever mode is
						// chosen below.
						int dx = randomSigned(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2]);
						int dy = randomSigned(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 3]);
						hero.targetX = hero.x;
						hero.targetY = hero.y;
						// This local mode hides the inherited mode only inside this branch; -12,
						// -26 and -33 still read the inherited one.
						int mode;
						// A negative operand takes the mode from scratch, so an earlier -37 can
						// choose it at random.
						if (scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] >= 0) {
							mode = scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1];
						} else {
							mode = scratch;
						}
						switch (mode) {
							case 0:
								tx = player.facing == 1 ? target.x + dx : target.x - dx;
								ty = target.y;
								break;
							case 1:
								tx = player.facing == 1 ? target.x - dx : target.x + dx;
								ty = target.y;
								break;
							case 2:
								tx = player.facing == 1 ? target.x + dx : target.x - dx;
								ty = target.y + dy;
								break;
							case 3:
								tx = player.facing == 1 ? target.x - dx : target.x + dx;
								ty = target.y + dy;
								break;
							case 4:
								tx = player.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
							case 5:
								tx = player.facing == 1 ? target.x - dx : target.x + dx;
								ty = hero.y;
								break;
							case 6:
								tx = hero.x;
								ty = target.y;
								break;
							case 7:
								tx = hero.x < target.x ? hero.x - dx : hero.x + dx;
								ty = hero.y;
								break;
							case 8:
								tx = hero.x;
								ty = hero.y - dy;
								break;
							case 9:
								tx = hero.facing == 1 ? target.x + dx : target.x - dx;
								ty = target.y;
								break;
							case 10:
								tx = player.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
							case 11:
								tx = hero.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
							case 12:
								tx = hero.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
							case 13:
								tx = player.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
							case 14:
								tx = hero.facing == 1 ? target.x + dx : target.x - dx;
								ty = hero.y;
								break;
						}

						// Unlike -6, the target point here is absolute rather than an offset from
						// the hero. The opcode uses four entries.
						SpriteData.setBox(hero.pathX, hero.x, hero.y, tx, ty);
						hero.scriptPos += 4;
					} else if (scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -39) {
						short dx = scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1];
						short dy = scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2];
						hero.targetX = hero.x;
						hero.targetY = hero.y;
						// Moves away from the target by the operand amounts: the hero goes to the
						// side opposite the target on each axis.
						int tx = target.x > hero.x ? hero.x - dx : hero.x + dx;
						int ty = target.y > hero.y ? hero.y - dy : hero.y + dy;
						SpriteData.setBox(hero.pathX, hero.x, hero.y, tx, ty);
						hero.scriptPos += 3;
					} else if (scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -26) {
						hero.hitFlags[0] = 0;
						hero.cooldown = 0;
						// Sets the delay from the stats table, lowered by variables[24] times a
						// per-step amount; the -27 opcode then holds the script until it runs out.
						hero.delay = stageTable[mode][vars[22]][1][2] - vars[24]
								* stageTable[mode][vars[22]][1][3];
						hero.scriptPos++;
					} else if (scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -27) {
						// Holds on this opcode while the delay is still positive.
						if (hero.delay > 0) {
							break;
						}
						hero.scriptPos++;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -28) {
						// Stores the target's position for later use by -42, by -6 mode 7 and by
						// -29.
						vars[30] = (short) target.x;
						vars[31] = (short) target.y;
						hero.scriptPos++;
					}else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -29) {
						if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1] >= 0) {
							// The hero is placed relative to the stored point: a random spread for
							// operand 0, or a signed random offset w along one axis for operands 1
							// to 3.
							int w = randomSigned(80);
							switch (scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1]) {
								case 0:
									hero.x = vars[30] + randomSigned(100);
									hero.y = vars[31] + randomIndex(60);
									break;
								case 1:
									hero.x = vars[30] - w;
									hero.y = vars[31];
									break;
								case 2:
									hero.x = vars[30] + w;
									hero.y = vars[31];
									break;
								case 3:
									hero.x = vars[30];
									hero.y = vars[31] + w;
									break;
							}
						} else {
							// A negative operand makes scratch choose the side. Example:
							// variables[30] 200, a speedTable entry of 3 and an operand of 10 give
							// x 230 for scratch 1 and 170 for scratch 2.
							switch (scratch) {
								case 1:
									hero.x = vars[30]
											+ speedTable[vars[26]]
											* scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2];
									hero.y = vars[31];
									break;
								case 2:
									hero.x = vars[30]
											- speedTable[vars[26]]
											* scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2];
									hero.y = vars[31];
									break;
							}
						}
						hero.scriptPos += 2;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -30) {
						int tx = 0;
						int ty = 0;
						short dx = scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 2];
						short dy = scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 3];
						hero.targetX = hero.x;
						hero.targetY = hero.y;
						// The first operand selects the mode; the next two are the x and y
						// distances. The opcode uses four entries.
						switch (scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1]) {
							case 0:
								tx = hero.facing == 1 ? target.x - dx : target.x + dx;
								ty = target.y;
								break;
							case 1:
								tx = hero.x;
								ty = target.y + dy;
								break;
							case 2:
								tx = hero.facing == 1 ? hero.x + dx : hero.x - dx;
								ty = hero.y + dy;
								break;
							case 3:
								tx = hero.facing == 1 ? hero.x - dx : hero.x + dx;
								ty = dy;
								break;
							case 4:
								tx = hero.facing == 1 ? hero.x + dx : -hero.x - dx;
								ty = hero.y - dy;
								break;
							case 5:
								tx = hero.facing == 1 ? hero.x + dx : -hero.x - dx;
								ty = hero.y + dy;
								break;
							case 6:
								tx = hero.x;
								ty = hero.y - dy;
								break;
							case 7:
								tx = hero.facing == 1 ? hero.x - dx : hero.x + dx;
								ty = hero.y + dy;
								break;
							case 8:
								tx = hero.facing == 1 ? target.x - dx : target.x + dx;
								ty = hero.y;
								break;
							case 9:

								tx = hero.facing == 2 ? hero.x - dx : hero.x + dx;
								ty = hero.y + dy;
								break;
						}
						SpriteData.setBox(hero.pathX, hero.x, hero.y, tx, ty);
						hero.scriptPos += 4;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -31) {
						// Records the hero's facing for -6 mode 6.
						vars[25] = (short) hero.facing;
						hero.scriptPos++;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -41) {
						// Records the target's facing; -29 uses it to index speedTable.
						vars[26] = (short) target.facing;
						hero.scriptPos++;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -32) {
						// With the player's keyStates[16] set, key 13 is pushed with argument 6
						// and scriptPos is left unchanged.
						if(player.keyStates[16]) {
							updateMap(hero, 13, 6);
						} else {
							hero.scriptPos++;
						}
					} else if (scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -33) {
						int tx = 0;
						int ty = 0;
						// The distance is dirs[0] times the stats value that -26 also uses.
						// Example: dirs[0] 2 with a stats result of 15 moves the hero 30 pixels.
						int dx = hero.dirs[0] *
								(
										stageTable[mode][vars[22]][1][2]
												- vars[24]
												* stageTable[mode][vars[22]][1][3]
								);
						hero.targetX = hero.x;
						hero.targetY = hero.y;
						switch (scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1]) {
							case 0: // 当前行动方向
								tx = hero.facing == 1 ? hero.x + dx : hero.x - dx;
								ty = hero.y;
								break;
							case 1: // 当前行动方向反方向
								tx = hero.facing == 1 ? hero.x - dx : hero.x + dx;
								ty = hero.y;
								break;
						}
						SpriteData.setBox(hero.pathX, hero.x, hero.y, tx, ty);
						hero.scriptPos += 2;
					} else if (scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -34) {
					} else if (scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -35) {
						// Reverses the facing; any facing other than 1 becomes 1.
						hero.facing = hero.facing == 1 ? (byte) 2 : (byte) 1;
						hero.scriptPos++;
					}
					// After any opcode, a non-negative entry is an animation pair (id, time): it
					// is played and the loop stops with scriptPos past both entries.
					if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] >= 0) {
						short time = (short) scripts[tableId][hero.layerIndex[0]][hero.scriptPos + 1];
						setAnimation((Actor) hero, scripts[tableId][hero.layerIndex[0]][hero.scriptPos], time);
						hero.scriptPos += 2;
						break;
					} else if(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] == -2) {
						hero.scriptPos = -1;
						break;
					}
				} while(scripts[tableId][hero.layerIndex[0]][hero.scriptPos] < -2);
			} else {
				return true;
			}
		}
		// Reached after the script stops or when no layer is active; hit is set back to false
		// before returning.
		hero.hit = false;
		return true;
	}

}
