/*
 * Holds the game state for the player, enemies and sprite groups, and applies item effects.
 * Inventory flags are rank-sorted int lists, and a party slot table is reached through a
 * rank-ordered byte list of row indices. applyItemEffect grants items: it updates those lists, the
 * item counts and the progress total, and draws popups. useItem spends an item and clamps HP and
 * MP. renderLayers and renderUnits pass every visible part to executeOp in a fixed order, skipping
 * groups whose images are not loaded yet.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MathUtil extends BaseCanvas {
   /**
    * Its hp and mp arrays hold current value at index 0 and maximum at index 1; its weapon, armor,
    * accessory and shield fields mirror columns 9, 10, 11 and 12 of slotTable row heroIndex.
    */

   /**
    * renderUnits draws each non-null enemy's parts, its active heroes and its sub-sprite grid.
    */



   /**
    * renderLayers draws an entry only when its dead flag is set.
    */


   /**
    * Only the first part of each non-null entry is drawn.
    */


   /**
    * Drawn, parts in reverse order, only while gameState[0] is 4 and flags[0] is 1; null disables
    * it.
    */

   /**
    * X at index 0 and y at index 1; updateCursorPosition adds these to the offsets in vars.
    */



   /**
    * Popups read indices 0, 1 and 2 as x, y and width; a popup is centred at x + width/2 and
    * placed 10 below y.
    */

   /**
    * Looked up through imageSlots; a null entry means that sprite group is skipped during
    * rendering.
    */

   /**
    * Raised by 1000 / mastered.length for each slot kind mastered for the first time; with 10
    * kinds each adds 100, with 3 kinds each adds 333, so integer division can leave the total
    * short of 1000.
    */

   /**
    * Set whenever a slot kind is mastered for the first time.
    */


   // Mode 0 frees the slot of the given kind; mode 1 takes a free slot for that kind and fills its attributes.
   private byte[] updateSlotList(byte[] order, byte[][] table, int mode, int kind) {
      byte[] result = null;
      int i;
      int removeAt;
      int end;
      // Removal: the free row found by indexOfByte is dropped, and the entries after it shift down
      // one place.
      if (mode == 0) {
         result = new byte[order.length - 1];
         removeAt = this.indexOfByte((byte)kind, order);
         end = order.length - 1;

         // end stops the copy at the first entry whose row is unused; if every row is used it
         // stays at order.length - 1, the last index of the shorter result.
         for(i = 0; i < order.length; ++i) {
            if (table[order[i]][0] == 0) {
               end = i;
               break;
            }
         }

         for(i = 0; i < removeAt; ++i) {
            result[i] = order[i];
         }

         for(i = removeAt; i < end; ++i) {
            result[i] = order[i + 1];
         }

         // Clears the row after it is unlinked, so a later add sees it as free.
         this.resetSlot(kind);
         return result;
      } else if (mode == 1) {
         // A full list is returned unchanged, and vars[78] = -1 tells the caller that
         // nothing was added.
         if (order.length >= slotLimit) {
            this.vars[78] = -1;
            return order;
         } else {
            // The first row with column 0 equal to 0 is free, and its index becomes the new
            // entry's row.
            for(i = 0; i < table.length; ++i) {
               if (table[i][0] == 0) {
                  this.vars[12] = (short)i;
                  break;
               }
            }

            // insertAt defaults to order.length, which appends the entry when no rank test
            // matches.
            result = new byte[order.length + 1];
            int insertAt = order.length;
            int last = order.length;

            for(i = 0; i < order.length; ++i) {
               // A kind that ranks below an entry's kind goes to the front.
               if (this.lookupRank(kind, 3) < this.lookupRank(table[order[i]][1], 3)) {
                  insertAt = 0;
                  break;
               }

               // Between a used row and the next one: if the kind ranks at or above this row and
               // below the next, it is inserted after this row. Example: neighbour ranks 2 and 5
               // with a new rank of 3 give insertAt = i + 1.
               if (table[order[i]][0] == 1 && i != order.length - 1 && this.lookupRank(kind, 3) >= this.lookupRank(table[order[i]][1], 3) && this.lookupRank(kind, 3) < this.lookupRank(table[order[i + 1]][1], 3)) {
                  insertAt = i + 1;
                  break;
               }
            }

            for(i = 0; i < insertAt; ++i) {
               result[i] = order[i];
            }

            // Entries from insertAt onward shift up one place, making room for the new row index.
            for(i = last; i > insertAt; --i) {
               result[i] = order[i - 1];
            }

            result[insertAt] = (byte)this.vars[12];
            this.resetSlot(this.vars[12]);
            // Column 0 marks the row as used, and column 1 records its kind; later rank tests and
            // item counts read that kind.
            table[this.vars[12]][0] = 1;
            table[this.vars[12]][1] = (byte)kind;
            // Groups kinds into categories for pickTableB: 1–2 give 1, 3–5 give 2, 6–8 give 3, 9
            // gives 4, and any other kind gives 0.
            int category = 0;
            switch(table[this.vars[12]][1]) {
            case 1:
            case 2:
               category = 1;
               break;
            case 3:
            case 4:
            case 5:
               category = 2;
               break;
            case 6:
            case 7:
            case 8:
               category = 3;
               break;
            case 9:
               category = 4;
            }

            // Column 9 (weapon) is drawn from the kind's own weight row, and column 11 (accessory)
            // from the category's row.
            table[this.vars[12]][9] = (byte)this.pickWeighted(pickTableA[table[this.vars[12]][1]]);
            table[this.vars[12]][11] = (byte)this.pickWeighted(pickTableB[category]);
            // Kinds 0, 1 and 9 get no random armor (column 10); kinds 0 and 9 get no random shield
            // (column 12); both draws are shifted to start at 1.
            if (table[this.vars[12]][1] != 0 && table[this.vars[12]][1] != 1 && table[this.vars[12]][1] != 9) {
               table[this.vars[12]][10] = (byte)(this.pickWeighted(this.pickWeights) + 1);
            }

            if (table[this.vars[12]][1] != 0 && table[this.vars[12]][1] != 9) {
               table[this.vars[12]][12] = (byte)(this.pickWeighted(this.pickWeights) + 1);
            }

            // bonusMode overrides one random draw: kind 1 gets shield 3, and kind 2 gets armor 2.
            if (table[this.vars[12]][1] == 1 && this.bonusMode == 1) {
               table[this.vars[12]][12] = 3;
            } else if (table[this.vars[12]][1] == 2 && this.bonusMode == 2) {
               table[this.vars[12]][10] = 2;
            }

            // On success vars[78] holds the new row index, and vars[12] still holds it
            // for the caller.
            this.vars[78] = this.vars[12];
            return result;
         }
      } else {
         return result;
      }
   }

   // Mode 0 removes the value; otherwise it is inserted once, keeping the list ordered by rank.
   private byte[] removeOrInsertSortedByte(byte[] values, int value, int mode, int rankKind) {
      // position starts at values.length, so a value not placed by the loop is appended at the
      // end.
      int position = values.length;
      int last = values.length;
      byte[] result;
      int i;
      if (mode == 0) {
         // The shorter array is allocated before searching, so values must not be empty in remove
         // mode.
         result = new byte[values.length - 1];

         for(i = 0; i < values.length; ++i) {
            if (values[i] == value) {
               position = i;
               break;
            }
         }

         // Removing a value that is absent returns the input array unchanged.
         if (position == values.length) {
            return values;
         } else {
            for(i = 0; i < position; ++i) {
               result[i] = values[i];
            }

            for(i = position; i < result.length; ++i) {
               result[i] = values[i + 1];
            }

            return result;
         }
      } else {
         result = new byte[values.length + 1];

         // The scan walks the list in rank order. A value already present returns the input as is,
         // and for an empty list the value becomes the only element.
         for(i = 0; i < values.length; ++i) {
            if (value == values[i]) {
               return values;
            }

            if (this.lookupRank(value, rankKind) < this.lookupRank(values[i], rankKind)) {
               position = i;
               break;
            }

            // At the last element, a higher rank appends. The check comes before the next test, so
            // values[i + 1] is never read past the end.
            if (i == values.length - 1 && this.lookupRank(value, rankKind) > this.lookupRank(values[i], rankKind)) {
               position = i + 1;
               break;
            }

            // Example: elements with ranks 10 and 30 and a new value of rank 20 give position 1. A
            // value of equal rank but different identity matches no test and keeps scanning.
            if (this.lookupRank(value, rankKind) > this.lookupRank(values[i], rankKind) && this.lookupRank(value, rankKind) < this.lookupRank(values[i + 1], rankKind)) {
               position = i + 1;
               break;
            }
         }

         for(i = 0; i < position; ++i) {
            result[i] = values[i];
         }

         // Walks down from the old length so that no element is overwritten before it is copied.
         for(i = last; i > position; --i) {
            result[i] = values[i - 1];
         }

         result[position] = (byte)value;
         return result;
      }
   }

   // Mode 0 removes the value; otherwise it is inserted once, keeping the list ordered by rank.
   private int[] removeOrInsertSortedInt(int[] values, int value, int mode, int rankKind) {
      // Same algorithm as the byte variant over int arrays; the unlock and active flag lists use
      // it.
      int position = values.length;
      int last = values.length;
      int[] result;
      int i;
      if (mode == 0) {
         result = new int[values.length - 1];

         for(i = 0; i < values.length; ++i) {
            if (values[i] == value) {
               position = i;
               break;
            }
         }

         if (position == values.length) {
            return values;
         } else {
            for(i = 0; i < position; ++i) {
               result[i] = values[i];
            }

            for(i = position; i < result.length; ++i) {
               result[i] = values[i + 1];
            }

            return result;
         }
      } else {
         result = new int[values.length + 1];

         for(i = 0; i < values.length; ++i) {
            if (value == values[i]) {
               return values;
            }

            if (this.lookupRank(value, rankKind) < this.lookupRank(values[i], rankKind)) {
               position = i;
               break;
            }

            if (i == values.length - 1 && this.lookupRank(value, rankKind) > this.lookupRank(values[i], rankKind)) {
               position = i + 1;
               break;
            }

            if (this.lookupRank(value, rankKind) > this.lookupRank(values[i], rankKind) && this.lookupRank(value, rankKind) < this.lookupRank(values[i + 1], rankKind)) {
               position = i + 1;
               break;
            }
         }

         for(i = 0; i < position; ++i) {
            result[i] = values[i];
         }

         for(i = last; i > position; --i) {
            result[i] = values[i - 1];
         }

         result[position] = value;
         return result;
      }
   }

   /**
    * Grants an item. Mode 0 applies the full effect by item range; mode 1 only records items 24–29
    * as owned. Mode is also passed on as the rank table used for the flag lists.
    */
   private void applyItemEffect(int item, int amount, int mode) {
      switch(mode) {
      case 0:
         if (item >= 3 && item <= 5) {
            // Items 3–5 and 33–64 are recorded as unlocked, and their counts rise with no cap.
            this.unlockFlags = this.removeOrInsertSortedInt(this.unlockFlags, item, 1, mode);
            this.itemCounts[item] += amount;
         }

         if (item >= 33 && item <= 64) {
            this.unlockFlags = this.removeOrInsertSortedInt(this.unlockFlags, item, 1, mode);
            this.itemCounts[item] += amount;
         }

         // Consumables 16–22 become both unlocked and active, with their count capped at 999.
         if (item >= 16 && item <= 22 || item == 21) {
            this.unlockFlags = this.removeOrInsertSortedInt(this.unlockFlags, item, 1, mode);
            this.activeFlags = this.removeOrInsertSortedInt(this.activeFlags, item, 1, mode);
            this.refreshStats();
            this.itemCounts[item] += amount;
            if (this.itemCounts[item] > 999) {
               this.itemCounts[item] = 999;
            }
         }

         // Items 6–15 add a party slot of kind item - 6.
         if (item >= 6 && item <= 15) {
            this.slotOrder = this.updateSlotList(this.slotOrder, this.slotTable, 1, item - 6);

            int i;
            // Counts 6–15 are rebuilt from the slot kinds rather than incremented, so they always
            // match the table.
            for(i = 6; i <= 15; ++i) {
               this.itemCounts[i] = 0;
            }

            for(i = 0; i < this.slotOrder.length; ++i) {
               ++this.itemCounts[6 + this.slotTable[this.slotOrder[i]][1]];
            }

            // vars[12] holds the row just filled by updateSlotList, and its kind is marked
            // as mastered only once.
            if (this.mastered[this.slotTable[this.vars[12]][1]] == 0) {
               this.mastered[this.slotTable[this.vars[12]][1]] = 1;
               this.dataReady = true;
               int share = 1000 / this.mastered.length;
               this.progress += share;
            }

            this.refreshStats();
         }

         if (item == 23) {
            // Experience is granted in chunks of at most 9999.
            for(int remaining = this.expForLevel(this.player.levels[0]); remaining > 0; remaining -= 9999) {
               // Example: 25000 needed gives calls of 9999, 9999 and 5002.
               if (remaining <= 9999) {
                  this.addExperience(this.player, remaining);
               } else {
                  this.addExperience(this.player, 9999);
               }
            }
         } else if (item >= 0 && item <= 2) {
            int[] multipliers = new int[]{1, 10, 100};
            // Items 0–2 give a base of 1, 10 or 100, scaled by bonusPercents[9] percent. Example:
            // item 2 with a bonus of 50 gives 100 * 150 / 100 = 150, capped at 9999.
            this.player.offsets[1] = multipliers[item] * (100 + this.bonusPercents[9]) / 100;
            if (this.player.offsets[1] > 9999) {
               this.player.offsets[1] = 9999;
            }

            this.player.offsets[0] += this.player.offsets[1];
            this.loadActorBox(this.player, this.bounds2);
            // Draws the gained amount centred above the player bar area.
            this.drawNumber(this.player, 0, this.player.offsets[1], this.bounds2[0] + (this.bounds2[2] >> 1), this.bounds2[1] + 10);
         }

         if (item >= 16 && item <= 23) {
            this.loadActorBox(this.player, this.bounds2);
            // The icon popup is shown only for single grants.
            if (amount == 1) {
               this.drawSymbol(this.player, item, this.bounds2[0] + (this.bounds2[2] >> 1), this.bounds2[1] + 10);
            }
         }

         if (item == 24) {
            PlayerState current = this.player;
            // Items 24–26 set the weapon in column 9 to 0, 1 or 2, reset the armor in column 10 to
            // 1, and mirror both into the player.
            this.slotTable[this.player.stance][9] = 0;
            current.turnDirection = 0;
            current = this.player;
            this.slotTable[this.player.stance][10] = 1;
            current.fallDirection = 1;
         }

         if (item == 25) {
            PlayerState current = this.player;
            this.slotTable[this.player.stance][9] = 1;
            current.turnDirection = 1;
            current = this.player;
            this.slotTable[this.player.stance][10] = 1;
            current.fallDirection = 1;
         }

         if (item == 26) {
            PlayerState current = this.player;
            this.slotTable[this.player.stance][9] = 2;
            current.turnDirection = 2;
            current = this.player;
            this.slotTable[this.player.stance][10] = 1;
            current.fallDirection = 1;
         }

         // Armor and shield rise one level at a time up to 5; the accessory rises up to 6. At the
         // cap nothing changes.
         if (item == 27 && this.slotTable[this.player.stance][10] <= 4) {
            ++this.slotTable[this.player.stance][10];
            this.player.fallDirection = this.slotTable[this.player.stance][10];
         }

         if (item == 28 && this.slotTable[this.player.stance][12] <= 4) {
            ++this.slotTable[this.player.stance][12];
            this.player.ledgeDirection = this.slotTable[this.player.stance][12];
         }

         if (item == 29 && this.slotTable[this.player.stance][11] <= 5) {
            ++this.slotTable[this.player.stance][11];
            this.player.wallDirection = this.slotTable[this.player.stance][11];
         }
         break;
      case 1:
         // Items granted in mode 1 are only recorded, with the count capped at 999; their
         // equipment effect waits for useItem.
         if (item >= 24 && item <= 29) {
            this.unlockFlags = this.removeOrInsertSortedInt(this.unlockFlags, item, 1, mode);
            this.itemCounts[item] += amount;
            if (this.itemCounts[item] > 999) {
               this.itemCounts[item] = 999;
            }
         }
      }

   }

   /**
    * Rank tables: 0 uses the value itself, 1 ranks by rankGrid[value][3], and 2 and 3 use their
    * own tables. Any other table number returns -1.
    */
   private int lookupRank(int value, int table) {
      int rank = -1;
      switch(table) {
      case 0:
         rank = this.removeOrInsertSortedIntLookup(value, this.rankTableA);
         break;
      case 1:
         rank = this.removeOrInsertSortedIntLookup(this.rankGrid[value][3], this.rankTableB);
         break;
      case 2:
         rank = this.removeOrInsertSortedIntLookup(value, this.rankTableC);
         break;
      case 3:
         rank = this.removeOrInsertSortedIntLookup(value, this.rankTableD);
      }

      return rank;
   }

   /**
    * Each mastered kind counts 1, so the score is 10 per kind mastered.
    */
   public final int getTotalScore() {
      int total = 0;

      for(int i = 0; i < this.mastered.length; ++i) {
         total += this.mastered[i];
      }

      return total * 10;
   }

   public final int getTotalCount() {
      int total = 0;

      for(int i = 0; i < this.levelSlots.length; ++i) {
         total += this.levelSlots[i][0];
      }

      return total;
   }

   /**
    * Multiplies before dividing to keep two digits of precision; an empty rankScores would divide
    * by zero.
    */
   public final int getAveragePercent() {
      int total = 0;

      for(int i = 0; i < this.rankScores.length; ++i) {
         total += this.rankScores[i][0];
      }

      return total * 100 / this.rankScores.length;
   }

   public final int getTotalValue() {
      int total = 0;

      for(int i = 0; i < this.valueList.length; ++i) {
         total += this.valueList[i];
      }

      return total;
   }

   /**
    * Same scaling as getAveragePercent, over column 0 of levelRows.
    */
   public final int getAverageLevel() {
      int total = 0;

      for(int i = 0; i < this.levelRows.length; ++i) {
         total += this.levelRows[i][0];
      }

      return total * 100 / this.levelRows.length;
   }

   /**
    * Does nothing when none of the item are held. Each case changes the player and usually uses up
    * one item; item 21 and unknown ids change nothing.
    */
   private void useItem(int item) {
      if (this.itemCounts[item] > 0) {
         switch(item) {
         case 16:
            this.player.hp[0] += 100;
            --this.itemCounts[item];
            break;
         case 17:
            this.player.hp[0] += 300;
            --this.itemCounts[item];
            break;
         case 18:
            this.player.hp[0] += 600;
            --this.itemCounts[item];
            break;
         case 19:
            this.player.mp[0] += 200;
            --this.itemCounts[item];
            break;
         case 20:
            this.player.mp[0] = this.player.mp[1];
            // Case 20 falls through into the break of case 21, so it ends with this one decrement.
            this.vars[6] = 375;
            --this.itemCounts[item];
         case 21:
         default:
            break;
         case 22:
            --this.itemCounts[item];
            break;
         case 24:
            PlayerState current = this.player;
            this.slotTable[this.player.stance][9] = 0;
            current.turnDirection = 0;
            current = this.player;
            this.slotTable[this.player.stance][10] = 1;
            current.fallDirection = 1;
            --this.itemCounts[item];
            break;
         case 25:
            current = this.player;
            this.slotTable[this.player.stance][9] = 1;
            current.turnDirection = 1;
            current = this.player;
            this.slotTable[this.player.stance][10] = 1;
            current.fallDirection = 1;
            --this.itemCounts[item];
            break;
         case 26:
            current = this.player;
            this.slotTable[this.player.stance][9] = 2;
            current.turnDirection = 2;
            current = this.player;
            this.slotTable[this.player.stance][10] = 1;
            current.fallDirection = 1;
            --this.itemCounts[item];
            break;
         case 27:
            // At the cap the upgrade is skipped, but the item is still spent.
            if (this.slotTable[this.player.stance][10] <= 4) {
               ++this.slotTable[this.player.stance][10];
               this.player.fallDirection = this.slotTable[this.player.stance][10];
            }

            --this.itemCounts[item];
            break;
         case 28:
            if (this.slotTable[this.player.stance][12] <= 4) {
               ++this.slotTable[this.player.stance][12];
               this.player.ledgeDirection = this.slotTable[this.player.stance][12];
            }

            --this.itemCounts[item];
            break;
         case 29:
            if (this.slotTable[this.player.stance][11] <= 5) {
               ++this.slotTable[this.player.stance][11];
               this.player.wallDirection = this.slotTable[this.player.stance][11];
            }

            --this.itemCounts[item];
         }

         // Clamps HP and MP to their maximums at index 1. Example: 950 of 1000 HP plus 100 gives
         // 1000.
         if (this.player.hp[0] > this.player.hp[1]) {
            this.player.hp[0] = this.player.hp[1];
         }

         if (this.player.mp[0] > this.player.mp[1]) {
            this.player.mp[0] = this.player.mp[1];
         }

         // An item used up is removed from the active list but stays unlocked.
         if (this.itemCounts[item] == 0) {
            this.activeFlags = this.removeOrInsertSortedInt(this.activeFlags, item, 0, 0);
         }

      }
   }

   private void updateCursorPosition() {
      // Offsets in vars[19] and [20] are made relative to the camera; y also gets a fixed
      // 320, and both are cast to short.
      this.vars[13] = (short)(this.cameraPos[0] + this.vars[19]);
      this.vars[14] = (short)(this.cameraPos[1] + this.vars[20] + 320);
   }

   /**
    * Draws the target, cursor, effects2, hud icons, dead active sprites, actors and effects, in
    * that order.
    */
   private void renderLayers() {
      int i;
      int j;
      if (this.gameState[0] == 4 && this.flags[0] == 1 && this.target != null) {
         for(j = this.target.boxes.length - 1; j >= 0; --j) {
            this.executeOp(this.target.boxes[j], this.target);
         }
      }

      // The cursor and effects2 wait until their images, found through imageSlots rows 29 and 28,
      // are loaded.
      if (this.cursor != null && this.images[this.imageSlots[29][0]] != null) {
         for(i = 0; i < this.cursor.boxes.length; ++i) {
            this.executeOp(this.cursor.boxes[i], this.cursor);
         }
      }

      if (this.effects2 != null && this.images[this.imageSlots[28][0]] != null) {
         for(i = 0; i < this.effects2.boxes.length; ++i) {
            this.executeOp(this.effects2.boxes[i], this.effects2);
         }
      }

      if (this.hudIcons != null) {
         for(i = 0; i < this.hudIcons.boxes.length; ++i) {
            this.executeOp(this.hudIcons.boxes[i], this.hudIcons);
         }
      }

      if (this.activeSprites != null) {
         for(i = 0; i < this.activeSprites.length; ++i) {
            if (this.activeSprites[i] != null && this.activeSprites[i].dead) {
               for(j = 0; j < this.activeSprites[i].boxes.length; ++j) {
                  this.executeOp(this.activeSprites[i].boxes[j], this.activeSprites[i]);
               }
            }
         }
      }

      if (this.actors != null) {
         // Elements of actors are not null-checked, so every entry must be non-null.
         for(i = 0; i < this.actors.length; ++i) {
            for(j = 0; j < this.actors[i].boxes.length; ++j) {
               this.executeOp(this.actors[i].boxes[j], this.actors[i]);
            }
         }
      }

      if (this.effects != null) {
         for(i = 0; i < this.effects.length; ++i) {
            if (this.effects[i] != null) {
               this.executeOp(this.effects[i].boxes[0], this.effects[i]);
            }
         }
      }

   }

   /**
    * Draws the player and then every enemy with its heroes and sub-sprites.
    */
   private void renderUnits() {
      int i;
      int j;
      // The player's image is found through imageSlots at levelIndex; until it is loaded the
      // player is skipped.
      if (this.player != null && this.images[this.imageSlots[this.player.levelIndex][0]] != null) {
         for(i = 0; i < this.player.boxes.length; ++i) {
            this.executeOp(this.player.boxes[i], this.player);
         }
      }

      if (this.enemies != null) {
         for(i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
               int k;
               if (this.enemies[i].boxes != null) {
                  for(j = 0; j < this.enemies[i].boxes.length; ++j) {
                     this.executeOp(this.enemies[i].boxes[j], this.enemies[i]);
                  }
               }

               if (this.enemies[i].children != null) {
                  for(j = 0; j < this.enemies[i].children.length; ++j) {
                     // Heroes are drawn only when active2 is set and boxes exist; elements of
                     // heroes must be non-null.
                     if (this.enemies[i].children[j].active2 && this.enemies[i].children[j].boxes != null) {
                        for(k = 0; k < this.enemies[i].children[j].boxes.length; ++k) {
                           this.executeOp(this.enemies[i].children[j].boxes[k], this.enemies[i].children[j]);
                        }
                     }
                  }
               }

               // Sub-sprites form a grid whose rows and cells may be null, and only the first part
               // of each cell is drawn.
               if (this.enemies[i].subSprites != null) {
                  for(j = 0; j < this.enemies[i].subSprites.length; ++j) {
                     if (this.enemies[i].subSprites[j] != null) {
                        for(k = 0; k < this.enemies[i].subSprites[j].length; ++k) {
                           if (this.enemies[i].subSprites[j][k] != null) {
                              this.executeOp(this.enemies[i].subSprites[j][k].boxes[0], this.enemies[i].subSprites[j][k]);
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
