/*
 * Moves, animates, hit-tests and draws the sub-sprites that a SpriteData keeps in actionFrames,
 * one short[] state per sub-sprite, grouped by action index. updateProjectiles steps each live
 * state along a direction from the trig table, retires it once it passes its template range or
 * finishes its last animation row, and can chain it to a follow-up animation. checkCollisions
 * pairs the player side against enemies (and their children), or an enemy against the player,
 * through applyFrameEffects. drawSprites renders every live state relative to cameraPos.
 * pickSpawnPoint picks a random on-screen enemy position.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MathUtil extends BaseCanvas {


  /**
   * Starts as an empty array rather than null, so the loops over it run zero times before enemies
   * are assigned.
   */

  /**
   * Camera top-left in world units, index 0 for x and 1 for y; screen position is world position
   * minus this.
   */



  /**
   * Used as a post-incremented index for the shots that group 3 of spriteId 18 spawns, one per
   * tick per live state.
   */

  /**
   * Same role as pendingTicks, but for the shots spawned by group 1 of spriteId 18.
   */


  /**
   * Position where the group 0 state of spriteId 18 finished its last animation row.
   */



  /**
   * Runs once per tick for one SpriteData. Slot meanings as used here: 0 live flag, 1 and 2 start
   * position, 3 and 4 current position, 6 animation row, 7 animation, 8 column in the row, 9 trig
   * direction, 10 added speed, 11 roleCache index, 12 to 14 chained template row, next animation
   * and its frame count. stateBytes[i3] counts the live states in group i3 and drops by one
   * whenever a state is retired.
   */
  private void updateProjectiles(SpriteData data) {
    // Set by any matched spriteId case and never cleared. spriteId is the same for the whole call,
    // so it decides for every state whether the animation advance below runs.
    int extraFrames = 0;

    if (data.actionFrames == null) {
      return;
    }

    for (int i3 = 0; i3 < data.actionFrames.length; ++i3) {
      if (data.actionFrames[i3] == null) {
        continue;
      }

      for (int i4 = 0; i4 < data.actionFrames[i3].length; ++i4) {
        short[] state = data.actionFrames[i3][i4];

        if (data.levelIndex == 0) {
          if (state[0] > 0) {
            // For counts 0 the template row is currentFrame - 1. Forcing currentFrame to at least
            // 1 keeps that index from going negative, so a frame of 0 reads row 0.
            if (counts[i3][0] == 0) {
              if (player.level <= 0) {
                player.level = 1;
              }

              // Range test on Manhattan distance from the start point. With start (10,10), current
              // (40,30) and a template range of 45, the distance is 30 + 20 = 50 > 45, so the
              // state is chained or retired.
              if (abs(state[3] - state[1]) + abs(state[4] - state[2]) > abs(data.templates[data.frame][player.level - 1 + counts[i3][0] * 5][4])) {
                if (state[7] == 53 || (state[7] == 57 && state[12] >= 0)) {
                  state[6] = 0;
                  // Switches to the chained animation and patches its last row's frame count with
                  // state[14]. State 12 is overwritten last because the two reads before it still
                  // use the old row as their index.
                  state[7] = state[13];
                  data.roleCache[state[11]]
                      .dimensions[state[7]][data.roleCache[state[11]].dimensions[state[7]].length - 1][0] = state[14];
                  state[13] = data.templates[data.frame][state[12]][9];
                  state[14] = data.templates[data.frame][state[12]][10];
                  state[12] = data.templates[data.frame][state[12]][8];
                } else {
                  state[0] = 0;
                  --data.stateBytes[i3];
                }
              }
            } else if (counts[i3][0] == 2 && state[7] == 71 && state[6] == data.roleCache[state[11]].dimensions[state[7]].length - 1 && locked) {
              locked = false;
              data.roleCache[state[11]]
                  .dimensions[state[7]][data.roleCache[state[11]].dimensions[state[7]].length - 1][0] = 0;
            }
          }
        } else if (data.levelIndex > 0 && data.levelIndex <= 27) {
          if (state[0] > 0) {
            // Enemy sub-sprites have no chaining. Passing the range in template row i3 always
            // retires them.
            if (abs(state[3] - state[1]) + abs(state[4] - state[2]) > abs(data.templates[data.frame][i3][4])) {
              state[0] = 0;
              --data.stateBytes[i3];
            }
          }
        }

        if (state[0] == 1) {
          switch (data.frame) {
            default:
              break;

            case 0:
              extraFrames = 1;
              // Groups of five frames per counts value: counts 0 gives 0 to 4, 1 gives 5 to 9, 2
              // gives 10 to 14. For example, frame 3 with counts 1 is 3 - 1 + 5 = 7.
              switch (player.level - 1 + counts[i3][0] * 5) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                  if (state[7] == 54 || state[7] == 58) {
                    short right = data.actionFrames[i3][i4][9];
                    // Fixed-point step: speed plus state[10], times the trig entry, shifted right
                    // 16. A speed of 4 with entry 32768 moves 4 * 32768 >> 16 = 2 units. Adding 6
                    // to state[10] afterwards makes each later step larger.
                    state[3] += ((data.templates[data.frame][i3][1] + state[10]) * rotationTable[right][0]) >> 16;
                    state[4] += ((data.templates[data.frame][i3][2] + state[10]) * rotationTable[right][1]) >> 16;
                    state[10] += 6;
                  }
                  break;
                }

                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                  if (state[7] >= 62 && state[7] <= 66) {
                    short right = data.actionFrames[i3][i4][9];
                    state[3] += ((data.templates[data.frame][i3][1] + state[10]) * rotationTable[right][0]) >> 16;
                  }
                  break;
                }

                case 10:
                case 11:
                case 12:
                case 13:
                case 14: {
                  // In this frame range the state is pinned 40 units below the owner's position
                  // and never travels, so the range test above never retires it through distance.
                  state[3] = (short) data.x;
                  state[4] = (short) (data.y + 40);
                  break;
                }
              }
              break;

            case 6: {
              extraFrames = 1;
              if (state[7] == 3 || state[7] == 4 || state[7] == 5) {
                short right = data.actionFrames[i3][i4][9];
                state[3] += ((data.templates[data.frame][i3][1] + state[10]) * rotationTable[right][0]) >> 16;
                state[4] += ((data.templates[data.frame][i3][2] + state[10]) * rotationTable[right][1]) >> 16;
              }
              break;
            }

            case 8: {
              extraFrames = 1;
              if (state[7] == 8) {
                short right = data.actionFrames[i3][i4][9];
                state[3] += ((data.templates[data.frame][i3][1] + state[10]) * rotationTable[right][0]) >> 16;
                state[4] += ((data.templates[data.frame][i3][2] + state[10]) * rotationTable[right][1]) >> 16;
                state[10] += 6;
              }
              break;
            }

            case 9: {
              extraFrames = 1;
              if (state[7] == 11) {
                short right = data.actionFrames[i3][i4][9];
                state[3] += ((data.templates[data.frame][i3][1] + state[10]) * rotationTable[right][0]) >> 16;
              }
              break;
            }

            case 19:
            case 10: {
              extraFrames = 1;
              if (state[7] == 5) {
                short right = data.actionFrames[i3][i4][9];
                state[3] += ((data.templates[data.frame][i3][1] + state[10]) * rotationTable[right][0]) >> 16;
                state[4] += ((data.templates[data.frame][i3][2] + state[10]) * rotationTable[right][1]) >> 16;
              }
              break;
            }

            case 20:
            case 11: {
              extraFrames = 1;
              if (state[7] == 6) {
                short right = data.actionFrames[i3][i4][9];
                state[3] += ((data.templates[data.frame][i3][1] + state[10]) * rotationTable[right][0]) >> 16;
                state[4] += ((data.templates[data.frame][i3][2] + state[10]) * rotationTable[right][1]) >> 16;
              }
              break;
            }

            case 12: {
              extraFrames = 1;
              if (state[7] == 4) {
                short right = data.actionFrames[i3][i4][9];
                state[3] += ((data.templates[data.frame][i3][1] + state[10]) * rotationTable[right][0]) >> 16;
              }
              break;
            }

            case 14: {
              extraFrames = 1;
              switch (i3) {
                default:
                  break;
                case 0:
                case 1: {
                  short right = data.actionFrames[i3][i4][9];
                  state[3] += (data.templates[data.frame][i3][1] * rotationTable[right][0]) >> 16;
                  state[4] += (data.templates[data.frame][i3][2] * rotationTable[right][1]) >> 16;
                  state[10] = (short) state[10];
                  break;
                }

                case 2:
                case 3:
                case 4: {
                  // Groups 2 to 4 step by table offsets instead of trig. States are taken in
                  // blocks of ten: i4 = 13 uses offsets columns 2 and 3 with a multiplier of 13 %
                  // 10 + 1 = 4, then times 3.
                  state[3] += data.templates[data.frame][i3][1] * (i4 % 10 + 1) * offsets[i3][(i4 / 10) << 1] * 3;
                  state[4] += data.templates[data.frame][i3][2] * (i4 % 10 + 1) * offsets[i3][((i4 / 10) << 1) + 1] * 3;
                  break;
                }
              }
              break;
            }

            case 18: {
              extraFrames = 1;
              switch (i3) {
                case 0: {
                  short right = data.actionFrames[i3][i4][9];
                  // Adds randomIndex(3) + 1 to the template speed on every tick, so the step
                  // length varies from tick to tick.
                  state[3] += ((data.templates[data.frame][i3][1] + (randomIndex(3) + 1)) * rotationTable[right][0]) >> 16;
                  break;
                }

                case 1: {
                  // Spawns a shot at the current position before moving, so each tick leaves one
                  // behind along the path.
                  drawPart(data, leftShotCount++, 19, state[3], state[4], 1, data.frame, 1, 1, -1, 0, 1);
                  short right = data.actionFrames[i3][i4][9];
                  state[3] += (data.templates[data.frame][i3][1] * rotationTable[right][0]) >> 16;
                  break;
                }

                default:
                  break;

                case 3: {
                  drawPart(data, pendingTicks++, 19, state[3], state[4], 1, data.frame, 1, 1, -1, 0, 1);
                  short right = data.actionFrames[i3][i4][9];
                  state[4] += (data.templates[data.frame][i3][2] * rotationTable[right][1]) >> 16;
                  break;
                }
              }
              break;
            }
          }
        }

        // Advance the animation of moved sub-sprites
        if (extraFrames == 1 && state[0] == 1) {
          // Despite its name, lastColumn holds the index of the last row of the current animation.
          // Column 0 of each row is that row's frame count.
          int lastColumn = data.roleCache[state[11]].dimensions[state[7]].length - 1;
          int currentRow = state[6];
          int currentCol = state[8];

          // Example with row counts [3, 2]: at row 0, column 2, the test 2 < 3 - 1 fails, so the
          // column resets to 0 and the row moves to 1.
          if (currentCol < data.roleCache[state[11]].dimensions[state[7]][currentRow][0] - 1) {
            ++state[8];
          } else {
            state[8] = 0;

            if (currentRow < lastColumn) {
              ++state[6];
            } else if (data.roleCache[state[11]].dimensions[state[7]][currentRow][0] == 0) {
              state[6] = 0;
            } else {
              // A non-negative state[12] chains the next template row in the same order as the
              // range branch. A negative one ends the state.
              if (state[12] >= 0) {
                state[6] = 0;
                state[7] = state[13];
                state[13] = data.templates[data.frame][state[12]][9];
                state[14] = data.templates[data.frame][state[12]][10];
                state[12] = data.templates[data.frame][state[12]][8];
              } else {
                // Finishing group 0 of spriteId 18 pauses the owner and records where it ended in
                // savedX and savedY.
                if (data.frame == 18 && i3 == 0) {
                  data.paused = true;
                  data.lastDirection = 2;
                  savedX = state[3];
                  savedY = state[4];
                }
                state[0] = 0;
                --data.stateBytes[i3];
              }
            }
          }
        }
      }
    }
  }

  /**
   * Makes two passes over enemies: the first counts the candidates to size the array, the second
   * fills it. A candidate is non-null, active2, not keys[1], has a non-zero frame width and
   * height, and lies within 240 by 284 of the camera origin. Returns null when there are no
   * enemies or no candidates. Otherwise it returns one stored row chosen by randomIndex.
   */
  private int[] pickSpawnPoint() {
    int[][] positions = null;
    int width = 0;
    int height = 0;
    int count = 0;

    if (enemies == null || enemies.length <= 0) {
      return null;
    }

    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i] != null && enemies[i].active2 && !enemies[i].keyStates[1]) {
        if (enemies[i].frameIndex[0] != -1) {
          width = SpriteData.roleCache[enemies[i].levelIndex].frameBoxes[enemies[i].frameIndex[0]][2] - SpriteData.roleCache[enemies[i].levelIndex].frameBoxes[enemies[i].frameIndex[0]][0];
          height = SpriteData.roleCache[enemies[i].levelIndex].frameBoxes[enemies[i].frameIndex[0]][3] - SpriteData.roleCache[enemies[i].levelIndex].frameBoxes[enemies[i].frameIndex[0]][1];
        }

        if (width != 0 && height != 0 && enemies[i].x - cameraPos[0] >= 0 && enemies[i].x - cameraPos[0] <= 240
            && enemies[i].y - cameraPos[1] <= 284 && enemies[i].y - cameraPos[1] >= 0) {
          ++count;
        }
      }
    }

    positions = new int[count][2];

    for (int i = 0, index = 0; i < enemies.length; i++) {
      if (enemies[i] != null && enemies[i].active2 && !enemies[i].keyStates[1]) {
        if (enemies[i].frameIndex[0] != -1) {
          width = SpriteData.roleCache[enemies[i].levelIndex].frameBoxes[enemies[i].frameIndex[0]][2] - SpriteData.roleCache[enemies[i].levelIndex].frameBoxes[enemies[i].frameIndex[0]][0];
          height = SpriteData.roleCache[enemies[i].levelIndex].frameBoxes[enemies[i].frameIndex[0]][3] - SpriteData.roleCache[enemies[i].levelIndex].frameBoxes[enemies[i].frameIndex[0]][1];
        }

        // The index bound keeps the second pass from writing past the array sized in the first
        // pass.
        if (width == 0 || height == 0 || index >= positions.length) {
          continue;
        }

        if (enemies[i].x - cameraPos[0] >= 0 && enemies[i].x - cameraPos[0] <= 240
            && enemies[i].y - cameraPos[1] <= 284 && enemies[i].y - cameraPos[1] >= 0) {
          positions[index][0] = enemies[i].x;

          if (enemies[i].frameIndex[0] == -1) {
            positions[index][1] = enemies[i].y;
          } else {
            // Lifts the point from the enemy's y by entry 2 of the current frame's bounds.
            positions[index][1] = enemies[i].y - SpriteData.roleCache[enemies[i].levelIndex].frameBoxes[enemies[i].frameIndex[0]][2];
          }

          ++index;
        }
      }
    }

    if (positions != null && positions.length > 0) {
      return positions[randomIndex(positions.length)];
    } else {
      return null;
    }
  }

  /**
   * Kind 0 tests the given data against every enemy and each enemy's children. Any other kind from
   * 1 to 27 tests it against the player. Mode 2 is always applied before mode 1.
   */
  private void checkCollisions(SpriteData data) {
    if (data.levelIndex == 0) {
      if (enemies != null) {
        int index = 0;
        while (index < enemies.length) {
          if (enemies[index] != null) {
            // && binds tighter than ||. Kinds 1 to 13, 15, 19 and 20 are skipped while flags[0] is
            // 13, other kinds from 14 to 27 while it is 7, and kind 38 is always tested.
            if (((enemies[index].levelIndex > 0 && enemies[index].levelIndex <= 13)
                || enemies[index].levelIndex == 15 || enemies[index].levelIndex == 19 || enemies[index].levelIndex == 20)
                && enemies[index].layerIndex[0] != 13 || (enemies[index].levelIndex >= 14 && enemies[index].levelIndex <= 27
                && enemies[index].levelIndex != 15 && enemies[index].levelIndex != 19 && enemies[index].levelIndex != 20)
                && enemies[index].layerIndex[0] != 7 || enemies[index].levelIndex == 38) {
              applyFrameEffects(2, data, enemies[index]);
              applyFrameEffects(1, data, enemies[index]);
            }

            if (enemies[index].children != null) {
              int child = 0;
              // Children entries are dereferenced without a null check, so every slot must hold an
              // actor. Here 15, 19 and 20 fall under the 14 to 27 rule with flag 7.
              while (child < enemies[index].children.length) {
                if (enemies[index].children[child].active2
                    && (((enemies[index].children[child].levelIndex > 0 && enemies[index].children[child].levelIndex <= 13)
                    && enemies[index].children[child].layerIndex[0] != 13) || (enemies[index].children[child].levelIndex >= 14
                    && enemies[index].children[child].levelIndex <= 27 && enemies[index].children[child].layerIndex[0] != 7))) {
                  applyFrameEffects(2, data, enemies[index].children[child]);
                  applyFrameEffects(1, data, enemies[index].children[child]);
                }

                child++;
              }
            }
          }

          index++;
        }
      }
    } else {
      // The player is not hit while its flags[0] is 12, 28 or 29. The enemy's own flag exclusions
      // match those in the enemy loop.
      if (data.levelIndex > 0 && data.levelIndex <= 27 && player.layerIndex[0] != 12 && player.layerIndex[0] != 28 && player.layerIndex[0] != 29
          && (((data.levelIndex > 0 && data.levelIndex <= 13) || data.levelIndex == 15 || data.levelIndex == 19 || data.levelIndex == 20)
          && data.layerIndex[0] != 13 || (data.levelIndex >= 14 && data.levelIndex <= 27 && data.levelIndex != 15
          && data.levelIndex != 19 && data.levelIndex != 20) && data.layerIndex[0] != 7)) {
        // Mode 2 runs only when the enemy has sub-sprites.
        if (data.actionFrames != null) {
          applyFrameEffects(2, data, player);
        }

        applyFrameEffects(1, data, player);
      }
    }
  }

  /**
   * Unlike updateProjectiles, this does not skip null groups, so every actionFrames entry must be
   * non-null here.
   */
  private void drawSprites(SpriteData data) {
    if (data.actionFrames == null) {
      return;
    }

    if (data.actionFrames.length > 0) {
      for (int i2 = 0; i2 < data.actionFrames.length; ++i2) {
        for (int i3 = 0; i3 < data.actionFrames[i2].length; ++i3) {
          short[] state;
          if ((state = data.actionFrames[i2][i3])[0] == 1 && state[0] == 1) {
            // The image comes from column 1 of the current animation row, so all columns of a row
            // show the same image. Drawing is shifted up by 20 and clipped to a 240 by 284 area
            // starting at y = 20.
            renderer.drawSpriteFrames(images, data.roleCache[state[11]].frames[data.roleCache[state[11]].dimensions[state[7]][state[6]][1]],
                    state[3], state[4] - 20, data.roleCache[state[11]].modules, (byte) state[5], cameraPos[0] + vars[19],
                    cameraPos[1] + vars[20] - 20, state[11], 0, 20, 240, 284);
          }
        }
      }
    }
  }
}
