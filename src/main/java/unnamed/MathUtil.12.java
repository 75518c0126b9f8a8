/*
 * Runs per-frame game logic on top of BaseCanvas. It pulls queued actions into dialogue, battle or
 * menu substates, builds and updates groups of Hero sprites, switches the player's role along with
 * its image, rebuilds slot lists, and plays or releases music. The methods share the
 * gameState/subState pairs, the vars array, the frozen flag and the bounds buffer. loadActorBox
 * must fill bounds before initSprite places sprites at its centre. The music methods keep the
 * current track in musicState row 0 and the previous one in row 1.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MathUtil extends BaseCanvas {

   /**
    * Cleared in slot 0 when a queued action starts, except in gameState 28 or stage 1.
    */

   /**
    * Set by the blocking queue actions; while true, updateSprites stops moving sprites but still
    * runs updateSprite on those with health 0.
    */





   /**
    * Not read or written by the methods below.
    */

   /**
    * Twelve rows with no arrays allocated yet; a row must be assigned before releaseImageGroup
    * reads its length.
    */

   /**
    * One player slot per track number, so tracks must lie in 0..5.
    */

   /**
    * Both entries are always written together through pushInt; only entry 0 is read in this
    * class.
    */


   /**
    * Filled by loadActorBox; centres are taken as bounds[0] + bounds[2]/2 and bounds[1] -
    * bounds[3]/2, so bounds[1] is the lower edge.
    */

   /**
    * Only ever cleared, in changeRole.
    */

   /**
    * Set when a type-0 action with queue id 18..24 starts, and cleared when its countdown in
    * vars[38] runs out.
    */


   /**
    * Holds codeTable value minus 22 (0..9) for the current role; keeps its old value when the code
    * is outside 22..31.
    */

   /**
    * Has no initializer; it must be set to at least two rows of three ints before any music call.
    * Row 0 holds track, loops and a playing flag.
    */

   /**
    * -1 after stopMusic; otherwise the last track started with loops == -1.
    */

   /**
    * Written by saveState2 along with savedGameState, before it overwrites both state arrays.
    */



   /**
    * Advances the action queue once per call. First it counts down a running timed action, then it
    * starts the head entry of turnQueue when nothing blocks it. Columns of eventData used here:
    * 0 is a remaining use count, 1 the action type, 2 a text index, and 3 a threshold compared
    * against 47..73 and 107.
    */
   private void processTurnQueue() {
      if (this.eventId[0] > 0) {
         // Types 0 and 7 are timed: vars[38] is their frame countdown and only runs while
         // gameState[0] is 7.
         switch(this.eventData[this.eventId[0]][1]) {
         case 0:
            if (this.gameState[0] == 7) {
               if (this.vars[38] > 0) {
                  --this.vars[38];
                  if (this.vars[38] <= 0) {
                     // Type 0 also ends eventActive; type 7 leaves it as it is.
                     this.eventId[0] = 0;
                     this.eventActive = false;
                  }
               }
            }
            break;
         case 7:
            if (this.gameState[0] == 7) {
               if (this.vars[38] > 0) {
                  --this.vars[38];
                  if (this.vars[38] <= 0) {
                     this.eventId[0] = 0;
                  }
               }
            }
            break;
         default:
            break;
         }
      }

      // No new action starts while gameState[0] is in 32..42.
      if (this.gameState[0] < 32 || this.gameState[0] > 42) {
         // A new action starts only when none is active, or when the active one has column 3 at
         // 107 or more.
         if (this.eventId[0] == 0 || this.eventId[0] > 0 && this.eventData[this.eventId[0]][3] >= 107) {
            if (this.turnQueue != null && this.turnQueue.length > 0) {
               // drop queued entries whose use count has run out
               while(this.turnQueue.length > 0 && this.eventData[this.turnQueue[0]][0] == 0) {
                  // The loop relies on this call returning the queue without its head entry; each
                  // pass drops one spent entry.
                  this.turnQueue = this.removeOrInsertSortedInt(this.turnQueue, this.turnQueue[0], 0, 0);
               }

               if (this.turnQueue.length > 0) {
                  if (this.gameState[0] != 28 && this.stage != 1) {
                     this.counters[0] = 0;
                  }

                  // Entries with column 3 in 47..73 keep their use count, so they stay available
                  // however often they run.
                  if (this.eventData[this.turnQueue[0]][0] > 0 && (this.eventData[this.turnQueue[0]][3] < 47 || this.eventData[this.turnQueue[0]][3] > 73)) {
                     --this.eventData[this.turnQueue[0]][0];
                  }

                  switch(this.eventData[this.turnQueue[0]][1]) {
                  case 0:
                     this.vars[40] = 1;
                     // Type 0 counts down 100 frames in the first block of this method; type 7
                     // below counts down 20.
                     this.vars[38] = 100;
                     if (this.turnQueue[0] >= 18 && this.turnQueue[0] <= 24) {
                        this.eventActive = true;
                     }

                     // Ids 18..23 other than 21 draw an effect on playerEffect at the player, with
                     // frame id - 18 (0, 1, 2, 4 or 5).
                     if (this.turnQueue[0] >= 18 && this.turnQueue[0] <= 23 && this.turnQueue[0] != 21) {
                        this.drawPart(this.effects2, 5, this.turnQueue[0] - 18, this.player.x, this.player.y, 1, 34, 1, 1, -1, 1, 0);
                     }
                     break;
                  case 1:
                     this.dirty = true;
                     pushInt(this.gameState, 7);
                     pushByte(this.flags, 0);
                     this.vars[44] = 1;
                     this.vars[43] = 0;
                     // Dialogue page count: first line length + 1, divided by 220 over
                     // NumberUtil.square(textSizes[0]). If that call returns 16, the divisor is
                     // 13, so a 25-character line gives 26 / 13 = 2. The divisor is zero if square
                     // returns more than 220.
                     this.vars[40] = (short)((this.texts[2][this.eventData[this.turnQueue[0]][2]][this.vars[43]][0].length() + 1) / (220 / Utils.square(this.textSizes[0])));
                     this.vars[47] = 0;
                     this.initBattle();
                     this.drawPart(this.cursor, 9, 9, this.vars[13], this.vars[14], 1, 29, 1, 1, -1, 2, 1);
                     break;
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                     this.vars[44] = 1;
                     this.vars[43] = 0;
                     // Types 2..6 read text tables 5..9 (type - 2 + 5). Unlike type 1, they do not
                     // freeze or change gameState.
                     this.vars[40] = (short)((this.texts[this.eventData[this.turnQueue[0]][1] - 2 + 5][this.eventData[this.turnQueue[0]][2]][this.vars[43]][0].length() + 1) / (220 / Utils.square(this.textSizes[0])));
                     this.vars[47] = 0;
                     this.initBattle();
                     this.drawPart(this.cursor, 9, 9, this.vars[13], this.vars[14], 1, 29, 1, 1, -1, 2, 1);
                     break;
                  case 7:
                     this.vars[40] = 1;
                     this.vars[38] = 20;
                     break;
                  case 8:
                     this.dirty = true;
                     pushInt(this.gameState, 7);
                     pushByte(this.flags, 0);
                     this.vars[44] = 1;
                     this.vars[43] = 0;
                     // Type 8 opens the dialogue actor with a fixed single page and no text
                     // lookup.
                     this.vars[40] = 1;
                     this.vars[47] = 0;
                     this.initBattle();
                     this.drawPart(this.cursor, 9, 9, this.vars[13], this.vars[14], 1, 29, 1, 1, -1, 2, 1);
                     break;
                  case 9:
                     this.dirty = true;
                     pushInt(this.gameState, 7);
                     pushByte(this.flags, 0);
                     this.vars[47] = 1;
                     this.vars[44] = 1;
                     break;
                  case 10:
                  case 14:
                  default:
                     break;
                  case 11:
                     this.resetCursor();
                     this.dirty = true;
                     pushInt(this.gameState, 7);
                     // Types 11, 12 and 13 enter subStates 22, 23 and 24. Only 11 also forces
                     // gameState to 7.
                     pushByte(this.flags, 22);
                     break;
                  case 12:
                     this.initBattle();
                     this.resetCursor();
                     this.dirty = true;
                     pushByte(this.flags, 23);
                     break;
                  case 13:
                     this.initBattle();
                     this.resetCursor();
                     this.dirty = true;
                     pushByte(this.flags, 24);
                     break;
                  case 15:
                     this.dirty = true;
                     pushInt(this.gameState, 7);
                     pushByte(this.flags, 0);
                     this.vars[44] = 1;
                     this.vars[43] = 0;
                     this.vars[40] = (short)((this.texts[3][this.eventData[this.turnQueue[0]][2]][this.vars[43]][0].length() + 1) / (220 / Utils.square(this.textSizes[0])));
                     this.vars[47] = 0;
                     this.initBattle();
                     this.drawPart(this.cursor, 9, 9, this.vars[13], this.vars[14], 1, 29, 1, 1, -1, 2, 1);
                     break;
                  case 16:
                     this.dirty = true;
                     pushInt(this.gameState, 7);
                     pushByte(this.flags, 0);
                     this.vars[44] = 1;
                     this.vars[43] = 0;
                     this.vars[47] = 0;
                     this.initBattle();
                     this.drawPart(this.cursor, 9, 9, this.vars[13], this.vars[14], 1, 29, 1, 1, -1, 2, 1);
                  }

                  // activeIndex must take the head id before the removal below, which changes
                  // turnQueue[0].
                  this.resetFlags();
                  this.eventId[0] = this.turnQueue[0];
                  this.turnQueue = this.removeOrInsertSortedInt(this.turnQueue, this.turnQueue[0], 0, 0);
                  this.initBattle();
               }
            }
         }
      }
   }

   /**
    * Returns sprites for the first group whose header byte equals groupId, or null when groups is
    * null or empty or no header matches. A group of four rows yields three sprites. Tile
    * coordinates are scaled by tileWidth and tileHeight. The kind byte must be at least 44, since it
    * indexes imageIds at kind - 44.
    */
   private SpriteData[] buildSpriteGroup(int groupId, byte[][][] groups) {
      SpriteData[] sprites = null;
      if (groups != null && groups.length > 0) {
         // the first row of a group holds its id, every further row x, y and sprite kind
         for(int group = 0; group < groups.length; ++group) {
            if (groups[group][0][0] == groupId) {
               sprites = new SpriteData[groups[group].length - 1];
               int index = 0;

               for(int row = 1; row < groups[group].length; ++row) {
                  sprites[index] = new SpriteData();
                  sprites[index].boxes = new int[1][12];
                  sprites[index].lastAnim = groups[group][row][2];
                  // Every sprite built here uses roleCache entry 30.
                  sprites[index].levelIndex = 30;
                  this.setAnimation((Actor)sprites[index], (int)this.imageIds[sprites[index].lastAnim - 44], 0);
                  SpriteData.setPosition(sprites[index], groups[group][row][0] * this.tileWidth, groups[group][row][1] * this.tileHeight);
                  sprites[index].health = 1;
                  sprites[index].position[0] = SpriteData.roleCache[sprites[index].levelIndex].dimensions[sprites[index].hitFlags[0]][sprites[index].cooldown][1];
                  this.drawPart(sprites[index], 0, 58, 0, 0, 1, 28, 0, 1, -1, 1, 0);
                  sprites[index].startMotion(this.motionData, 0, 4, 0);
                  ++index;
               }

               return sprites;
            }
         }

         return sprites;
      }

      return sprites;
   }

   /**
    * Fills monster.subSprites with randomly chosen Hero sprites placed at the monster's centre and
    * plays two spawn effects. loadActorBox runs first because initSprite and the effects read
    * bounds. Level indices 1..13 and 14..27 use different rules, and any other level does nothing.
    */
   private void populateMonsterGroup(SpriteData monster, int mode) {
      this.loadActorBox(monster, this.bounds2);
      if (monster.levelIndex > 0 && monster.levelIndex <= 13) {
         if (mode == 0) {
            // On stages 13, 16, 20, 23, 26 and 29 no sprites are created, but the spawn effects
            // below still play.
            if (this.stage != 13 && this.stage != 16 && this.stage != 20 && this.stage != 23 && this.stage != 26 && this.stage != 29) {
               // weights for pickWeighted; the last one takes what is left of 100
               byte[] weights = new byte[]{0, 0, 0};
               // A negative skillWeights[level][2][1] makes the weights additive (base + stage);
               // otherwise the rate is multiplied by stage. With base 20 and stage 3, the additive
               // weight is 23. A weight is its base when its flag in row 1 is 0, and the byte cast
               // wraps products above 127.
               if (this.skillWeights[monster.levelIndex][2][1] < 0) {
                  weights[0] = this.skillWeights[monster.levelIndex][1][0] == 0 ? this.skillWeights[monster.levelIndex][2][0] : (byte)(this.skillWeights[monster.levelIndex][2][0] + this.stage);
               } else {
                  weights[0] = this.skillWeights[monster.levelIndex][1][0] == 0 ? this.skillWeights[monster.levelIndex][2][0] : (byte)(this.skillWeights[monster.levelIndex][2][1] * this.stage);
               }

               if (this.skillWeights[monster.levelIndex][2][1] < 0) {
                  weights[1] = this.skillWeights[monster.levelIndex][1][1] == 0 ? this.skillWeights[monster.levelIndex][2][2] : (byte)(this.skillWeights[monster.levelIndex][2][2] + this.stage);
               } else {
                  weights[1] = this.skillWeights[monster.levelIndex][1][1] == 0 ? this.skillWeights[monster.levelIndex][2][2] : (byte)(this.skillWeights[monster.levelIndex][2][3] * this.stage);
               }

               // Example: weights 23 and 30 leave 47 for the third choice.
               weights[2] = (byte)(100 - (weights[0] + weights[1]));

               for(int group = 0; group < monster.subSprites.length; ++group) {
                  // Group size is 1 + rank / 100, plus a coin-flip extra when rank is not a
                  // multiple of 100. A rank of 250 gives 3 or 4, and a rank of 200 always gives 3.
                  monster.subSprites[group] = new SpriteData[1 + this.rankTable[0][7] / 100 + (this.rankTable[0][7] % 100 == 0 ? 0 : (this.randomIndex(2) == 0 ? 0 : 1))];

                  for(int index = 0; index < monster.subSprites[group].length; ++index) {
                     monster.subSprites[group][index] = new SpriteData();
                     int kind;
                     // Any pick other than 0 or 1 becomes kind -1, which initSprite turns into
                     // animation 0.
                     if ((kind = pickWeighted(weights)) >= 0 && kind <= 1) {
                        this.initSprite(monster.levelIndex, monster.subSprites[group][index], kind, mode);
                     } else {
                        this.initSprite(monster.levelIndex, monster.subSprites[group][index], -1, mode);
                     }
                  }
               }

               monster.dead2 = false;
            }

            // vars[89] moves on within 28..34 with step 2; this effect pair uses ids vars[89] and
            // vars[89] + 1. Example: bounds {100, 200, 40, 30} centre the effects at (120, 185).
            this.vars[89] = stepWithinRange(this.vars[89], 2, 28, 34);
            this.drawPart(this.hudIcons, this.vars[89], 66 + this.randomIndex(3), this.bounds2[0] + (this.bounds2[2] >> 1), this.bounds2[1] - (this.bounds2[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
            this.drawPart(this.hudIcons, this.vars[89] + 1, 69 + this.randomIndex(7), this.bounds2[0] + (this.bounds2[2] >> 1), this.bounds2[1] - (this.bounds2[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
            return;
         }
      } else if (monster.levelIndex >= 14 && monster.levelIndex <= 27) {
         if (mode == 0) {
            byte[] weights;
            (weights = new byte[]{0, 0, 0})[0] = this.skillWeights[monster.levelIndex][1][0];
            weights[1] = this.skillWeights[monster.levelIndex][1][1];
            weights[2] = this.skillWeights[monster.levelIndex][1][2];
            if (this.stage != 13 && this.stage != 16 && this.stage != 20 && this.stage != 23 && this.stage != 26 && this.stage != 29) {
               for(int group = 0; group < monster.subSprites.length; ++group) {
                  // Only the group numbered vars[45] is filled, and vars[45] then increases, so
                  // successive calls fill successive groups.
                  if (group == this.vars[45]) {
                     monster.subSprites[group] = new SpriteData[1 + this.rankTable[0][7] / 100 + (this.rankTable[0][7] % 100 == 0 ? 0 : (this.randomIndex(2) == 0 ? 0 : 1))];

                     for(int index = 0; index < monster.subSprites[group].length; ++index) {
                        monster.subSprites[group][index] = new SpriteData();
                        int kind;
                        // The first sprite of group 0 is always kind 3 and skips the weighted
                        // pick.
                        if (index == 0 && group == 0) {
                           kind = 3;
                        } else {
                           kind = pickWeighted(weights);
                        }

                        this.initSprite(monster.levelIndex, monster.subSprites[group][index], kind, mode);
                     }
                  }
               }

               ++this.vars[45];
            }

            this.vars[89] = stepWithinRange(this.vars[89], 2, 22, 28);
            this.drawPart(this.hudIcons, this.vars[89], 66 + this.randomIndex(3), this.bounds2[0] + (this.bounds2[2] >> 1), this.bounds2[1] - (this.bounds2[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
            this.drawPart(this.hudIcons, this.vars[89] + 1, 69 + this.randomIndex(7), this.bounds2[0] + (this.bounds2[2] >> 1), this.bounds2[1] - (this.bounds2[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
            return;
         }

         if (mode == 1) {
            // Mode 1 ignores stage and weights: group 0 gets ten sprites of random kind 0..2, used
            // directly as animation ids.
            monster.subSprites[0] = new SpriteData[10];

            for(int index = 0; index < monster.subSprites[0].length; ++index) {
               monster.subSprites[0][index] = new SpriteData();
               int kind = this.randomIndex(3);
               this.initSprite(monster.levelIndex, monster.subSprites[0][index], kind, mode);
            }
         }
      }

   }

   /**
    * Sets up one monster sprite at the centre of bounds, so loadActorBox must have run first. In
    * mode 0, kind selects an animation from skillWeights[level][0], with -1 meaning animation 0. In
    * mode 1, kind is the animation itself.
    */
   private void initSprite(int level, SpriteData sprite, int kind, int mode) {
      sprite.boxes = new int[1][12];
      sprite.levelIndex = 30;
      if (mode == 0) {
         if (kind == -1) {
            sprite.lastAnim = 0;
         } else {
            sprite.lastAnim = this.skillWeights[level][0][kind];
         }

         // Animations 0..2 are upgraded by 16 with a percent chance of chances[20]. A value of 25
         // matches 25 of the 100 possible rolls.
         if ((sprite.lastAnim == 0 || sprite.lastAnim == 1 || sprite.lastAnim == 2) && this.randomIndex(100) < this.chances[20]) {
            sprite.lastAnim += 16;
         }
      } else if (mode == 1) {
         sprite.lastAnim = kind;
      }

      // Animations 6..15 get health 0, which makes updateSprites run updateSprite on them every
      // frame.
      if (sprite.lastAnim >= 6 && sprite.lastAnim <= 15) {
         this.setAnimation((Actor)sprite, (int)this.imageIds[sprite.lastAnim], 0);
         sprite.health = 0;
      } else {
         this.setAnimation((Actor)sprite, (int)this.imageIds[sprite.lastAnim], 0);
         sprite.health = 1;
      }

      SpriteData.setPosition(sprite, this.bounds2[0] + (this.bounds2[2] >> 1), this.bounds2[1] - (this.bounds2[3] >> 1));
      sprite.position[0] = SpriteData.roleCache[sprite.levelIndex].dimensions[sprite.hitFlags[0]][sprite.cooldown][1];
      // Starts on a random frame of key history 3.
      sprite.startMotion(this.motionData, 3, this.randomIndex(this.motionData[3].length), 0);
      sprite.sizes[0] = this.randomSigned(11);
      // These four steps always leave moveSpeed at 9: after & 3 and | 8 it is 8..11, & 12 turns
      // that into 8, and | 1 gives 9.
      sprite.moveSpeed &= 3;
      sprite.moveSpeed |= 8;
      sprite.keyStates[4] = true;
      sprite.moveSpeed &= 12;
      sprite.moveSpeed |= 1;
      // Sets the horizontal limits updateSprites enforces in mode 0: x runs from 10 to 10 +
      // targetY2[2]. If scale times the table value is 240, that span is 10..230.
      sprite.targetY2[0] = 10;
      sprite.targetY2[2] = viewWidth * this.frameTable[this.indexTable[tableRow * 5] << 1] - 20;
      this.drawPart(sprite, 0, 58, 0, 0, 1, 28, 0, 1, -1, 1, 0);
   }

   /**
    * Applies an item's effect, with the third argument 1 only for items 24..29. Outside subState 0
    * nothing else happens. In subState 0, items 6..15 also reset the current role's slot from
    * tileLookup and unlock tiles 189..198 (item 6 to 189). Item 9 additionally unlocks tile 168.
    */
   private void onEventSound(int itemId) {
      if (itemId >= 24 && itemId <= 29) {
         this.applyItemEffect(itemId, 1, 1);
      } else {
         this.applyItemEffect(itemId, 1, 0);
      }

      if (this.flags[0] == 0) {
         if (itemId >= 6 && itemId <= 15) {
            this.slots[this.vars[12]] = (short)this.tileLookup[this.slotTable[this.vars[12]][1]][0];
            this.unlockTile(189 + (itemId - 6));
         }

         if (itemId == 9) {
            this.unlockTile(168);
         }
      }

   }

   /**
    * Moves each sprite unless frozen. Mode 0 also clamps x between targetY2[0] and targetY2[0] +
    * targetY2[2]; mode 2 moves without clamping, and other modes do not move. Null arrays and null
    * entries are skipped.
    */
   private void updateSprites(SpriteData[] sprites, int mode) {
      if (sprites != null) {
         for(int index = 0; index < sprites.length; ++index) {
            if (sprites[index] != null) {
               if (sprites[index].health == 0) {
                  this.updateSprite((Actor)sprites[index]);
               }

               if (!this.dirty) {
                  if (mode == 0) {
                     this.updateVertical(sprites[index]);
                     this.updateHorizontal(sprites[index]);
                     if (sprites[index].x < sprites[index].targetY2[0]) {
                        sprites[index].x = sprites[index].targetY2[0];
                     } else if (sprites[index].x > sprites[index].targetY2[0] + sprites[index].targetY2[2]) {
                        sprites[index].x = sprites[index].targetY2[0] + sprites[index].targetY2[2];
                     }
                  } else if (mode == 2) {
                     this.updateVertical(sprites[index]);
                     this.updateHorizontal(sprites[index]);
                  }
               }
            }
         }
      }

   }

   /**
    * Switches the player to the slotTable row for role. It copies that row's direction fields,
    * recomputes the two price vars, restarts hit animations and swaps the role image so only the
    * new role's image stays loaded.
    */
   private void changeRole(int role) {
      // Must run before lastDirection is replaced, so the flag cleared and stateBytes decremented
      // belong to the old role.
      if (this.player.actionFrames[this.player.lastDirection][0][0] == 1) {
         this.player.actionFrames[this.player.lastDirection][0][0] = 0;
         this.player.stateBytes[this.player.lastDirection]--;
         this.setFlag(57, 0);
      }

      this.player.stance = (byte)role;
      this.player.weaponRank = this.slotTable[this.player.stance][2];
      this.player.lastDirection = this.slotTable[this.player.stance][1];
      this.player.turnDirection = this.slotTable[this.player.stance][9];
      this.player.wallDirection = this.slotTable[this.player.stance][11];
      this.player.fallDirection = this.slotTable[this.player.stance][10];
      this.player.ledgeDirection = this.slotTable[this.player.stance][12];
      if (this.player.turnDirection != -1) {
         // vars[118] and vars[108] get the same buy price; both are left unchanged when
         // turnDirection is -1.
         this.vars[118] = this.vars[108] = this.calcBuyPrice((short)this.player.turnDirection, this.player.lastDirection);
      }

      if (this.prices[this.player.lastDirection][0] != -1) {
         this.vars[119] = this.vars[109] = this.calcSellPrice((short)this.prices[this.player.lastDirection][0], (int)this.player.lastDirection);
      }

      // Hit frames 33..51 and 52..69 both restart the animation through key history 9; only the
      // second range also clears paused.
      if (this.player.hitFlags[0] >= 33 && this.player.hitFlags[0] <= 51) {
         updateMap(this.player, 9, 0);
         this.player.hit = true;
         this.player.startMotion(this.motionData, this.vars[90], 1, 0);
      }

      if (this.drainMode) {
         this.drainMode = false;
      }

      if (this.player.hitFlags[0] >= 52 && this.player.hitFlags[0] <= 69) {
         updateMap(this.player, 9, 0);
         this.player.hit = true;
         this.player.startMotion(this.motionData, this.vars[90], 1, 0);
         this.player.paused = false;
      }

      // The player's image slot takes the image entry of the new role's code.
      this.imageSlots[0][this.slotIndex[0]] = this.imageSlots[0][this.codeTable[this.player.lastDirection]];
      if (this.codeTable[this.player.lastDirection] == 22) {
         this.fromY = 0;
      }

      if (this.codeTable[this.player.lastDirection] == 23) {
         this.fromY = 1;
      }

      if (this.codeTable[this.player.lastDirection] == 24) {
         this.fromY = 2;
      }

      if (this.codeTable[this.player.lastDirection] == 25) {
         this.fromY = 3;
      }

      if (this.codeTable[this.player.lastDirection] == 26) {
         this.fromY = 4;
      }

      if (this.codeTable[this.player.lastDirection] == 27) {
         this.fromY = 5;
      }

      if (this.codeTable[this.player.lastDirection] == 28) {
         this.fromY = 6;
      }

      if (this.codeTable[this.player.lastDirection] == 29) {
         this.fromY = 7;
      }

      if (this.codeTable[this.player.lastDirection] == 30) {
         this.fromY = 8;
      }

      if (this.codeTable[this.player.lastDirection] == 31) {
         this.fromY = 9;
      }

      // All ten role image entries are cleared first, so the null checks below always pass and
      // exactly one image is reloaded. Index 3 loads slot 25 from image_24.mid.
      this.images[this.imageSlots[0][22]] = null;
      this.images[this.imageSlots[0][23]] = null;
      this.images[this.imageSlots[0][24]] = null;
      this.images[this.imageSlots[0][25]] = null;
      this.images[this.imageSlots[0][26]] = null;
      this.images[this.imageSlots[0][27]] = null;
      this.images[this.imageSlots[0][28]] = null;
      this.images[this.imageSlots[0][29]] = null;
      this.images[this.imageSlots[0][30]] = null;
      this.images[this.imageSlots[0][31]] = null;
      if (this.fromY == 0) {
         if (this.images[this.imageSlots[0][22]] == null) {
            this.images[this.imageSlots[0][22]] = loadPngImage("/data/role/image_21.mid");
         }
      } else if (this.fromY == 1) {
         if (this.images[this.imageSlots[0][23]] == null) {
            this.images[this.imageSlots[0][23]] = loadPngImage("/data/role/image_22.mid");
         }
      } else if (this.fromY == 2) {
         if (this.images[this.imageSlots[0][24]] == null) {
            this.images[this.imageSlots[0][24]] = loadPngImage("/data/role/image_23.mid");
         }
      } else if (this.fromY == 3) {
         if (this.images[this.imageSlots[0][25]] == null) {
            this.images[this.imageSlots[0][25]] = loadPngImage("/data/role/image_24.mid");
         }
      } else if (this.fromY == 4) {
         if (this.images[this.imageSlots[0][26]] == null) {
            this.images[this.imageSlots[0][26]] = loadPngImage("/data/role/image_25.mid");
         }
      } else if (this.fromY == 5) {
         if (this.images[this.imageSlots[0][27]] == null) {
            this.images[this.imageSlots[0][27]] = loadPngImage("/data/role/image_26.mid");
         }
      } else if (this.fromY == 6) {
         if (this.images[this.imageSlots[0][28]] == null) {
            this.images[this.imageSlots[0][28]] = loadPngImage("/data/role/image_27.mid");
         }
      } else if (this.fromY == 7) {
         if (this.images[this.imageSlots[0][29]] == null) {
            this.images[this.imageSlots[0][29]] = loadPngImage("/data/role/image_28.mid");
         }
      } else if (this.fromY == 8) {
         if (this.images[this.imageSlots[0][30]] == null) {
            this.images[this.imageSlots[0][30]] = loadPngImage("/data/role/image_29.mid");
         }
      } else if (this.fromY == 9 && this.images[this.imageSlots[0][31]] == null) {
         this.images[this.imageSlots[0][31]] = loadPngImage("/data/role/image_30.mid");
      }

   }

   /**
    * List 0 rebuilds listA from unit flags (ids index and index + 1), item flags (ids index + 40)
    * and the three unlock flags. Each unlock flag adds a block of nine ids: 40..48, 49..57 or
    * 58..66. List 1 adds only the unit ids to listB, and any other value does nothing.
    */
   private void refreshLists(int list) {
      switch(list) {
      case 0:
         int index;
         for(index = 0; index < this.unitFlags.length; ++index) {
            if (this.unitFlags[index][0] == 1) {
               this.listA = this.removeOrInsertSortedByte(this.listA, index, 1, 2);
               this.listA = this.removeOrInsertSortedByte(this.listA, index + 1, 1, 2);
            }
         }

         for(index = 0; index < this.itemFlagRows.length; ++index) {
            if (this.itemFlagRows[index][0] == 1) {
               this.listA = this.removeOrInsertSortedByte(this.listA, index + 40, 1, 2);
            }
         }

         if (this.eventFlags[0] == 1) {
            for(index = 0; index < 9; ++index) {
               this.listA = this.removeOrInsertSortedByte(this.listA, index + 40, 1, 2);
            }
         }

         if (this.eventFlags[1] == 1) {
            for(index = 9; index < 18; ++index) {
               this.listA = this.removeOrInsertSortedByte(this.listA, index + 40, 1, 2);
            }
         }

         if (this.eventFlags[2] == 1) {
            for(index = 18; index < 27; ++index) {
               this.listA = this.removeOrInsertSortedByte(this.listA, index + 40, 1, 2);
            }
         }
         break;
      case 1:
         for(int unit = 0; unit < this.unitFlags.length; ++unit) {
            if (this.unitFlags[unit][0] == 1) {
               this.listB = this.removeOrInsertSortedByte(this.listB, unit, 1, 2);
               this.listB = this.removeOrInsertSortedByte(this.listB, unit + 1, 1, 2);
            }
         }
      }

   }

   /**
    * A loops value of 0 does nothing, so the current music keeps playing. Otherwise every player
    * reference is dropped before the new track is created, so only one player is ever held.
    */
   private void playMusic(int track, int loops) {
      if (loops != 0) {
         this.stopMusic();

         for(int index = 0; index < this.musics.length; ++index) {
            this.musics[index] = null;
         }

         this.musics[track] = MediaPlayerHelper.createPlayer("/data/music/music_" + track + ".mid", 1);
         // keep the previous track's state in the second row
         this.eventTable[1][0] = this.eventTable[0][0];
         this.eventTable[1][1] = this.eventTable[0][1];
         this.eventTable[1][2] = this.eventTable[0][2];
         this.eventTable[0][0] = track;
         this.eventTable[0][1] = loops;
         this.eventTable[0][2] = 1;
         MediaPlayerHelper.startPlayer(this.musics[track], 1, 1, loops, 1);
         if (loops == -1) {
            this.currentMusic = track;
         }

      }
   }

   /**
    * Modes 0..2 play the track of the same number, and mode 3 plays track 4 on stage 3 and track 3
    * elsewhere. Any other mode plays track 0. Scene music always loops with -1.
    */
   private void playSceneMusic() {
      int track = 0;
      switch(this.mode) {
      case 0:
         track = 0;
         break;
      case 1:
         track = 1;
         break;
      case 2:
         track = 2;
         break;
      case 3:
         if (this.stage == 3) {
            track = 4;
         } else {
            track = 3;
         }
      }

      this.playMusic(track, -1);
   }

   private void stopMusic() {
      // Cleared before release so no looping track stays recorded after a stop.
      this.currentMusic = -1;
      this.releaseMusic();
   }

   /**
    * Closes only the player whose index equals the current track in musicState[0][0]; a track
    * outside 0..5 closes nothing. The playing flag moves to row 1 and row 0's flag becomes 0.
    */
   private void releaseMusic() {
      for(int index = 0; index < this.musics.length; ++index) {
         if (this.eventTable[0][0] == index) {
            MediaPlayerHelper.closePlayer(this.musics[index], 1);
            this.eventTable[1][2] = this.eventTable[0][2];
            this.eventTable[0][2] = 0;
            this.musics[index] = null;
         }
      }

   }

   /**
    * Stores entry 0 of both state arrays in the saved fields, then enters gameState 4 and subState
    * 40 with the menu cursor at 0. menu must be set before this call.
    */
   private void saveState2() {
      this.savedDialogState = this.flags[0];
      this.moveTicks = this.gameState[0];
      pushInt(this.gameState, 4);
      pushByte(this.flags, 40);
      this.renderer.focusIndex = 0;
   }

   private static void clearSpriteCache(int index) {
      // Entry 39 is never cleared here.
      if (SpriteData.roleCache[index] != null && index != 39) {
         SpriteData.roleCache[index] = null;
      }

   }

   private void releaseRoleImages(int group) {
      if (this.imageSlots[group].length > 0) {
         for(int index = 0; index < this.imageSlots[group].length; ++index) {
            // Entries whose slot value lies in 0..31 are kept, as are slots 253, 93 and 53; every
            // other slot in the group has its image dropped.
            if ((this.imageSlots[group][index] < 0 || this.imageSlots[group][index] > 31) && this.imageSlots[group][index] != 253 && this.imageSlots[group][index] != 93 && this.imageSlots[group][index] != 53) {
               this.images[this.imageSlots[group][index]] = null;
            }
         }
      }

   }

   private void releaseImageGroup(int group) {
      // Nulls every image in the group; the row must already be assigned or the length check
      // fails.
      if (this.frames[group].length > 0) {
         for(int index = 0; index < this.frames[group].length; ++index) {
            if (this.frames[group][index] != null) {
               this.frames[group][index] = null;
            }
         }
      }

   }

}
