/*
 * Steps each actor's animation one tick at a time through the per-level step tables in
 * Hero.heroCache, and fires game events when a step's first field is zero or negative.
 * updateSprite is the per-tick driver: it runs level- and animation-specific effects, then
 * advances the tick, step and hold counters. After that it refreshes the displayed frame through
 * indexOfKey and updateMovement. setAnimation switches an actor to another animation and resets
 * those counters. spawnProjectile fills the eS pool at threadId, or plays a burst effect on the
 * source once the pool is full. The shared state is the vars slots, the mS monster array
 * and the bounds scratch arrays.
 */
package unnamed;

public final class MathUtil extends BaseCanvas
{








  /**
   * Pool of spawned projectile actors; threadId is the next free slot, and spawnProjectile never
   * writes past eS.length.
   */




  /**
   * Only layer 0 is passed to the tile check in getMapCollision.
   */



  /**
   * Scratch arrays that loadActorBox overwrites before each use; their values are not kept between
   * calls.
   */



  /**
   * Compared with heroLocked in the type -5 event; heroLocked == 1 also gates the price refresh
   * for animation 51.
   */





  // Returns the collision code if it lies in 1000..1999, otherwise 3000.
  private int getMapCollision(SpriteData hero, int range, boolean flag)
  {
    // A range of zero or less skips the tile test and falls straight through to 3000.
    if (range > 0)
    {
      loadActorBox(hero, hitBox);
      int hit;
      if ((hit = scanPath(hero, hitBox[0], hitBox[1], hitBox[2], hitBox[3], mapData[0], range, true)) >= 1000 && hit < 2000)
      {
        return hit;
      }
    }
    return 3000;
  }

  private static void updateMap(SpriteData t, int k, int damage)
  {
    if (t == null) return;
    // layerIndex keeps a two-entry history: the previous value moves to slot 1 before the new one
    // goes into slot 0.
    t.layerIndex[1] = t.layerIndex[0];
    t.layerIndex[0] = (byte) k;
    t.damage = damage;
  }

  private void setAnimation(Actor t, int eid, int dur)
  {
    t.hitFlags[1] = t.hitFlags[0];
    t.hitFlags[0] = (byte) eid;
    if (t.hitFlags[1] != t.hitFlags[0] || t.hit)
    {
      t.onGround = false;
      t.cooldown = 0;
      t.animTime = 0;
      t.direction = 0;
      t.hit = false;
    }
    int eid2 = t.levelIndex;
    int eidl = SpriteData.roleCache[eid2].dimensions[eid].length;
    // A non-negative dur is written into field 3 of the animation's last step in the shared cache,
    // so it affects every actor using that level table. Zero makes the animation loop; a positive
    // value holds the last step that many ticks.
    if (dur >= 0 && eidl > 0)
    {
      SpriteData.roleCache[eid2].dimensions[t.hitFlags[0]][eidl - 1][3] = (short) dur;
    }
    // Field 1 of the current step is the frame id; frameIndex caches its row in valueTable for
    // updateMovement.
    t.position[0] = SpriteData.roleCache[eid2].dimensions[t.hitFlags[0]][t.cooldown][1];
    t.frameIndex[0] = indexOfKey(t.position[0], SpriteData.roleCache[eid2].frameBoxes);
    updateMovement(t);
  }

  private void updateSprite(Actor c)
  {
    if (c == null) return;
    int clid = c.levelIndex;
    int cid = c.hitFlags[0];
    // Field 0 of a step is both its tick length and, when zero or negative, an event marker. Such
    // a step lasts a single tick, because direction is at least 1 when it is compared below.
    short type = (SpriteData.roleCache[clid].dimensions[cid][c.cooldown][0]);
    if (type == 0)
    {
      if (c.levelIndex == 0)
      {
        if (c.layerIndex[0] == 41 || c.layerIndex[0] == 42 || c.layerIndex[0] == 43 || c.layerIndex[0] == 44)
        {
          // Animation-table ids 41 to 44 on level 0 just pause the actor; 45 and 46 also consume
          // the role's first action slot.
          c.paused = true;
        }
        else if (c.layerIndex[0] == 45 || c.layerIndex[0] == 46)
        {
          if (player.actionFrames[player.lastDirection][0][0] == 0)
          {
            vars[118] = vars[108] = 0;
            if (vars[108] == 0) drawPart(cursor, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);
            dirty = true;
            c.paused = true;
          }
          else
          {
            drawPart(player, 21, 72, 0, 80, player.facing, 0, 1, 1, -1, 2, 1);
            vars[119] = vars[109] = calcSellPrice((short) prices[player.lastDirection][0], (int) player.lastDirection);
            if (vars[109] == 0) drawPart(cursor, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);
            dirty = false;
            player.actionFrames[player.lastDirection][0][0] = 0;
            player.stateBytes[player.lastDirection]--;
          }
        }
      }
      else if (c.levelIndex == 56)
      {
        spawnProjectile(0, c, projectileData);
      }
      else if (c.levelIndex == 6)
      {
        if (c.hitFlags[0] == 2)
        {
          clearCommands((Actor2) c);
          c.paused = true;
          c.lastDirection = 0;
        }
      }
      else if (c.levelIndex == 8)
      {
        if (c.hitFlags[0] == 3)
        {
          c.paused = true;
          c.lastDirection = 0;
        }
      }
      else if (c.levelIndex == 9)
      {
        if (c.hitFlags[0] == 2)
        {
          c.paused = true;
          c.lastDirection = 0;
        }
      }
      else if ((c.levelIndex == 10) || (c.levelIndex == 19))
      {
        if (c.hitFlags[0] == 4)
        {
          c.paused = true;
          c.lastDirection = 0;
          vars[30] = (short) player.x;
          vars[31] = (short) player.y;
        }
        else if (c.hitFlags[0] == 6)
        {
          // With five or fewer monsters, every living monster outside levels 10, 11, 19 and 20 is
          // marked dying. Otherwise all eligible marks are cleared first, then five random draws
          // re-mark monsters. Draws may repeat, so fewer than five can end up marked.
          if (enemies.length <= 5)
          {
            for (int m = 0; m < enemies.length; m++)
            {
              if ((enemies[m].levelIndex != 10) && (enemies[m].levelIndex != 11) && (enemies[m].levelIndex != 19) && (enemies[m].levelIndex != 20) && enemies[m].alive)
              {
                loadActorBox(enemies[m], bounds2);
                enemies[m].dying = true;
                drawPart(enemies[m], 1, 107, bounds2[0] + bounds2[2] / 2, bounds2[1] - bounds2[3] / 2, 1, 28, 1, 1, -1, 1, 0);
              }
            }
          }
          else
          {
            for (int m = 0; m < enemies.length; m++)
            {
              if ((enemies[m].levelIndex != 10) && (enemies[m].levelIndex != 11) && (enemies[m].levelIndex != 19) && (enemies[m].levelIndex != 20))
              {
                loadActorBox(enemies[m], bounds2);
                drawPart(enemies[m], 1, 107, bounds2[0] + bounds2[2] / 2, bounds2[1] - bounds2[3] / 2, 1, 28, 1, 0, -1, 1, 0);
                enemies[m].dying = false;
              }
            }
            for (int k = 0; k < 5; k++)
            {
              int o = randomIndex(enemies.length);
              if ((enemies[o].levelIndex != 10) && (enemies[o].levelIndex != 11) && (enemies[o].levelIndex != 19) && (enemies[o].levelIndex != 20) && enemies[o].alive)
              {
                loadActorBox(enemies[o], bounds2);
                enemies[o].dying = true;
                drawPart(enemies[o], 1, 107, bounds2[0] + bounds2[2] / 2, bounds2[1] - bounds2[3] / 2, 1, 28, 1, 1, -1, 1, 0);
              }
            }
          }
        }
      }
      else if (c.levelIndex == 11 || c.levelIndex == 20)
      {
        if (c.hitFlags[0] == 5)
        {
          c.paused = true;
          c.lastDirection = 0;
          vars[30] = (short) player.x;
          vars[31] = (short) player.y;
        }
        else if (c.hitFlags[0] == 4)
        {
          // Same selection as the dying effect above, but it toggles invulnerable and uses effect
          // 108.
          if (enemies.length <= 5)
          {
            for (int m = 0; m < enemies.length; m++)
            {
              if ((enemies[m].levelIndex != 10) && (enemies[m].levelIndex != 11) && (enemies[m].levelIndex != 19) && (enemies[m].levelIndex != 20) && enemies[m].alive)
              {
                loadActorBox(enemies[m], bounds2);
                enemies[m].invulnerable = true;
                drawPart(enemies[m], 1, 108, bounds2[0] + bounds2[2] / 2, bounds2[1] - bounds2[3] / 2, 1, 28, 1, 1, -1, 1, 0);
              }
            }
          }
          else
          {
            for (int m = 0; m < enemies.length; m++)
            {
              if ((enemies[m].levelIndex != 10) && (enemies[m].levelIndex != 11) && (enemies[m].levelIndex != 19) && (enemies[m].levelIndex != 20))
              {
                loadActorBox(enemies[m], bounds2);
                drawPart(enemies[m], 1, 108, bounds2[0] + bounds2[2] / 2, bounds2[1] - bounds2[3] / 2, 1, 28, 1, 0, -1, 1, 0);
                enemies[m].invulnerable = false;
              }
            }
            for (int k = 0; k < 5; k++)
            {
              int o = randomIndex(enemies.length);
              if ((enemies[o].levelIndex != 10) && (enemies[o].levelIndex != 11) && (enemies[o].levelIndex != 19) && (enemies[o].levelIndex != 20) && enemies[o].alive)
              {
                loadActorBox(enemies[o], bounds2);
                enemies[o].invulnerable = true;
                drawPart(enemies[o], 1, 108, bounds2[0] + bounds2[2] / 2, bounds2[1] - bounds2[3] / 2, 1, 28, 1, 1, -1, 1, 0);
              }
            }
          }
        }
      }
      else if (c.levelIndex == 12)
      {
        if (c.hitFlags[0] == 3)
        {
          c.paused = true;
          c.lastDirection = 0;
        }
      }
      else if (c.levelIndex >= 14 && c.levelIndex <= 27 && c.levelIndex != 15 && c.levelIndex != 19 && c.levelIndex != 20)
      {
        if (c.layerIndex[0] == 7)
        {
          // The vars[1] and [55] pair is set only while [55] is zero, so a nonzero [55]
          // keeps this from firing again.
          if (vars[55] == 0) {vars[1] = 1; vars[55] = 25;}
          setDirection(0, 4);
          populateMonsterGroup((SpriteData) c, 0);
        }
        else if (c.frame == 14)
        {
          if (c.hitFlags[0] == 2)
          {
            c.paused = true;
            c.lastDirection = 0;
            vars[30] = (short) player.x;
            vars[31] = (short) player.y;
          }
          else if (c.hitFlags[0] == 3)
          {
            c.paused = true;
            c.lastDirection = 1;
            vars[30] = (short) player.x;
            vars[31] = (short) player.y;
          }
          else if (c.hitFlags[0] == 4)
          {
            setDirection(0, 4);
            c.paused = true;
            c.lastDirection = 2;
            clearCommands((Actor2) c);
          }
          else if (c.hitFlags[0] == 5)
          {
            setDirection(0, 4);
            c.paused = true;
            c.lastDirection = 3;
            clearCommands((Actor2) c);
          }
          else if (c.hitFlags[0] == 6)
          {
            setDirection(0, 4);
            c.paused = true;
            c.lastDirection = 4;
            clearCommands((Actor2) c);
          }
          else if (c.hitFlags[0] == 9)
          {
            layoutChildSprites((Actor2) c);
          }
        }
        else if (c.frame == 16)
        {
          if (c.hitFlags[0] == 5)
          {
            layoutChildSprites((Actor2) c);
          }
          else if (c.hitFlags[0] == 3)
          {
            setDirection(0, 4);
          }
        }
        else if (c.frame == 18)
        {
          if (c.hitFlags[0] == 6)
          {
            c.paused = true;
            c.lastDirection = 0;
          }
          else if (c.hitFlags[0] == 7)
          {
            c.paused = true;
            c.lastDirection = 1;
          }
          else if (c.hitFlags[0] == 5)
          {
            setDirection(0, 4);
            c.paused = true;
            c.lastDirection = 3;
          }
          else if (c.hitFlags[0] == 14)
          {
            // Needs at least two monsters. The second is revived at the first one's position with
            // 30 percent of its stats[0]; for example 200 becomes 200 * 30 / 100 = 60.
            enemies[1].keyStates[1] = false;
            enemies[1].dead = true;
            enemies[1].targeted = true;
            populateMonsterGroup(enemies[1].hero, 0);
            enemies[1].alive = true;
            enemies[1].x = enemies[0].x;
            enemies[1].y = enemies[0].y;
            enemies[1].hp[0] = enemies[0].hp[0] * 30 / 100;
          }
          else if (c.hitFlags[0] == 15)
          {
            layoutChildSprites((Actor2) c);
          }
          else if (c.hitFlags[0] == 16)
          {
            ((Actor2) c).alive = false;
          }
        }
        else if (c.frame == 21)
        {
          if (c.hitFlags[0] == 14)
          {
            layoutChildSprites((Actor2) c);
          }
          else if (c.hitFlags[0] == 3)
          {
            setDirection(0, 4);
          }
          else if (c.hitFlags[0] == 6)
          {
            setDirection(0, 4);
          }
        }
      }
      else if (c.levelIndex == 37)
      {
        vars[1] = 1;
      }
      else if (c.levelIndex == 31)
      {
        if (c.hitFlags[0] == 1)
        {
          setAnimation(c, 0, 0);
        }
      }

      // These three level and animation pairs share the trigger used by layerIndex 7 above, but
      // are checked outside the level chain so levels 15, 19 and 20 reach it too.
      if (((c.levelIndex == 15) && (c.hitFlags[0] == 6)) || ((c.levelIndex == 19) && (c.hitFlags[0] == 11)) || ((c.levelIndex == 20) && (c.hitFlags[0] == 12)))
      {
        if (vars[55] == 0) {vars[1] = 1; vars[55] = 25;}
        setDirection(0, 4);
        populateMonsterGroup((SpriteData) c, 0);
      }
    }
    else if (type == -1)
    {
      if (c.levelIndex == 0)
      {
        if (c.hitFlags[0] == 52 || c.hitFlags[0] == 56 || c.hitFlags[0] == 60 || c.hitFlags[0] == 61)
        {
          vars[119] = vars[109] = calcSellPrice((short) prices[player.lastDirection][0], (int) player.lastDirection);
          if (vars[109] == 0) drawPart(cursor, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);
        }
        else if (c.hitFlags[0] == 33 || c.hitFlags[0] == 35 || (c.hitFlags[0] >= 37 && c.hitFlags[0] <= 47) || c.hitFlags[0] == 51)
        {
          if (c.hitFlags[0] == 51)
          {
            if (heroLocked == 1) {vars[118] = vars[108] = calcBuyPrice((short) player.turnDirection, player.lastDirection); if (vars[108] == 0) drawPart(cursor, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);}
          }
          else
          {
            {vars[118] = vars[108] = calcBuyPrice((short) player.turnDirection, player.lastDirection); if (vars[108] == 0) drawPart(cursor, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);}
          }
        }
      }
      if (c.levelIndex == 37)
      {
        setAnimation(c, 3, 0);
        // Marks the stage entry for this actor's state. The branches below then pick the
        // follow-up: the kluk == 2, state 3 sequence, m_keAdd, or one of the unlockTile
        // ids.
        stageFlags[c.state][0] = 1;
        if (kluk == 2 && c.state == 3)
        {
          vars[127] = 1;
          setAnimation(c, 4, 0);
          startFade(2, 16, 0);
          vars[126] = 12;
          startSequence(57);
          renderer.scrollY = -120;
        }
        else
        {
          torn = false;
          if (kluk == 0) m_keAdd();
          else if (c.state == 1)
          {unlockTile(201);}
          else if (menuIndex[0] == 10 || menuIndex[0] == 13 || menuIndex[0] == 16 || menuIndex[0] == 20 || menuIndex[0] == 23 || menuIndex[0] == 26 || menuIndex[0] == 29)
          {
            // Maps the role sequence values 10, 13, 16, 20, 23, 26 and 29 to vars[122]
            // values -1 through 5.
            if (menuIndex[0] == 10)
            {
              // Roles ending at 10 also set weaponStyle[1] to five times startX[0] squared; for
              // example 4 gives 4 * 4 * 5 = 80.
              player.offsets[1] = player.attack[0] * player.attack[0] * 5;
              vars[122] = -1;
            }
            else if (menuIndex[0] == 13)
            {
              vars[122] = 0;
            }
            else if (menuIndex[0] == 16)
            {
              vars[122] = 1;
            }
            else if (menuIndex[0] == 20)
            {
              vars[122] = 2;
            }
            else if (menuIndex[0] == 23)
            {
              vars[122] = 3;
            }
            else if (menuIndex[0] == 26)
            {
              vars[122] = 4;
            }
            else if (menuIndex[0] == 29)
            {
              vars[122] = 5;
            }
            unlockTile(235);
          }
          else unlockTile(202);
        }
      }
      else if (c.levelIndex == 56)
      {spawnProjectile(1, c, altProjectileData);}
      else if (c.levelIndex >= 14 && c.levelIndex <= 27)
      {
      }
    }
    else if (type == -2)
    {
      if (c.levelIndex == 56)
      {spawnProjectile(2, c, altProjectileData);}
    }
    else if (type == -5)
    {
      // Shows effects 73 and 74 and raises vars 110 and 111 unless turnDirection is 2,
      // heroLocked differs from lastValue and the current animation id is 51 or lower.
      if (player.turnDirection != 2 || heroLocked == lastValue || player.hitFlags[0] > 51)
      {
        drawPart(player, 21, 73, 0, 0, player.facing, 0, 1, 1, -1, 1, 1);
        drawPart(player, 22, 74, 0, 330, player.facing, 0, 1, 1, -1, 3, 1);
        vars[110] = vars[111] = 1;
        battleOver = true;
      }
    }
    else if (type == -10)
    {
      setDirection(1, 8);
    }

    // These frame and animation checks run for every step type, not only the event steps above.
    if ((c.frame == 16) && (c.hitFlags[0] == 4)) setDirection(0, 4);
    if ((c.frame == 21) && (c.hitFlags[0] == 16)) setDirection(0, 4);
    if (c.frame == 14)
    {
      if (c.hitFlags[0] == 7)
      {
        c.paused = true;
        c.lastDirection = 5;
      }
      else if (c.hitFlags[0] == 8)
      {
        c.paused = true;
        c.lastDirection = 6;
      }
    }

    int clid2 = c.levelIndex;
    int cid2 = SpriteData.roleCache[clid2].dimensions[c.hitFlags[0]].length - 1;
    // wallFlags[0] counts calls up to wallFlags[1] before direction, the tick within the step,
    // advances. With wallFlags[1] = 2 and a step length of 3, the step changes every six calls;
    // with wallFlags[1] = 0 it ticks on every call.
    if (c.wallFlags[0] < c.wallFlags[1]) c.wallFlags[0]++;
    if (c.wallFlags[0] >= c.wallFlags[1])
    {
      c.wallFlags[0] = 0;
      c.direction = (byte) (c.direction + 1);

      if (c.direction >= SpriteData.roleCache[clid2].dimensions[c.hitFlags[0]][c.cooldown][0])
      {
        // Advancing to a new step resets direction to 0. On the last step, blocked is raised so
        // the hold logic below runs in the same call.
        if (c.cooldown < cid2)
        {c.cooldown = (byte) (c.cooldown + 1); c.direction = 0;}
        else if (c.cooldown == cid2) c.blocked = true;
        if (c.cooldown >= cid2 && c.blocked)
        {
          c.blocked = false;

          if (c.direction >= SpriteData.roleCache[clid2].dimensions[c.hitFlags[0]][c.cooldown][0])
          {
            c.direction = 0;

            // A nonzero field 3 on the last step holds the animation there. animTime climbs to
            // that value, then onGround is set and the step stops advancing. A zero value wraps
            // back to step 0.
            if (SpriteData.roleCache[clid2].dimensions[c.hitFlags[0]][cid2][3] != 0)
            {
              if (c.animTime < SpriteData.roleCache[clid2].dimensions[c.hitFlags[0]][cid2][3])
              {c.animTime = (byte) (c.animTime + 1);}

              if (c.animTime >= SpriteData.roleCache[clid2].dimensions[c.hitFlags[0]][cid2][3])
              {c.animTime = SpriteData.roleCache[clid2].dimensions[c.hitFlags[0]][cid2][3];
                c.onGround = true;}
              else c.cooldown = 0;
            }
            else c.cooldown = 0;
          }
        }
      }
    }
    // Levels 1 to 13 with layerIndex 13 fire once the step reaches prevIndex (when it is 3 or
    // more), or at once when it is 1. Setting prevIndex to -1 fails both tests, so this fires only
    // once. Setting hit also forces the next setAnimation to reset even on the same id.
    if (c.levelIndex > 0 && c.levelIndex <= 13 && c.layerIndex[0] == 13 && ((c.prevIndex >= 3 && c.cooldown >= c.prevIndex) || c.prevIndex == 1))
    {
      c.onGround = true; c.hit = true;
      c.score = 0;
      c.prevIndex = -1;
      populateMonsterGroup((SpriteData) c, 0);
    }

    // Refreshes the frame after any step change above, so the frame drawn always matches the final
    // cooldown.
    c.position[0] = SpriteData.roleCache[clid2].dimensions[c.hitFlags[0]][c.cooldown][1];
    c.frameIndex[0] = indexOfKey(c.position[0], SpriteData.roleCache[clid2].frameBoxes);
    updateMovement(c);
  }

  private void spawnProjectile(int sStart, Actor a, byte[][][] n)
  {
    if (combo < effects.length)
    {
      effects[combo] = new SpriteData();
      effects[combo].boxes = new int[1][12];
      // sStart chooses the table row: 0 uses the source's animIndex, 1 its imageIndex and 2 always
      // row 4. Within that row, entry 1 holds the weights pickWeighted draws from, and entry
      // 0 the image ids it indexes.
      if (sStart == 0)
      {
        effects[combo].lastAnim = n[a.animIndex][0][pickWeighted(n[a.animIndex][1])];
      }
      else if (sStart == 1)
      {
        effects[combo].lastAnim = n[a.lastAnim][0][pickWeighted(n[a.lastAnim][1])];
      }
      else if (sStart == 2)
      {
        effects[combo].lastAnim = n[4][0][pickWeighted(n[4][1])];
      }
      effects[combo].levelIndex = 30;
      setAnimation(effects[combo], imageIds[effects[combo].lastAnim], 0);
      SpriteData.setPosition(effects[combo], a.x, a.y);
      effects[combo].health = 0;

      effects[combo].position[0] = SpriteData.roleCache[effects[combo].levelIndex].dimensions[effects[combo].hitFlags[0]][effects[combo].cooldown][1];
      drawPart(effects[combo], 0, 58, 0, 0, 1, 28, 0, 1, -1, 1, 0);
      effects[combo].startMotion(motionData, 3, randomIndex(motionData[3].length), 0);
      effects[combo].sizes[0] = randomSigned(11);
      // These four steps always leave moveSpeed at 9: the low bits are kept and 8 is added, then
      // only bits 2 and 3 are kept (leaving 8), and 1 is added.
      effects[combo].moveSpeed &= 3;
      effects[combo].moveSpeed |= 8;
      effects[combo].keyStates[4] = true;
      effects[combo].moveSpeed &= 12;
      effects[combo].moveSpeed |= 1;
      effects[combo].targetY2[0] = 10;
      effects[combo].targetY2[2] = (viewWidth * frameTable[(indexTable[tableRow * 5] << 1)] - 20);
      combo++;
    }
    else
    {
      // With the pool full, no projectile is made; instead two random effects play, centred
      // horizontally on the source and half its height from bounds[1]. The source's health is then
      // set to 1.
      loadActorBox(a, bounds2);
      // vars[89] is updated by stepWithinRange before the two effect calls.
      vars[89] = (short) stepWithinRange(vars[89], 2, 28, 34);
      drawPart(hudIcons, vars[89], 66 + randomIndex(3), bounds2[0] + (bounds2[2] >> 1), bounds2[1] - (bounds2[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
      drawPart(hudIcons, vars[89] + 1, 69 + randomIndex(7), bounds2[0] + (bounds2[2] >> 1), bounds2[1] - (bounds2[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
      a.health = 1;
    }
  }

  private static void clearCommands(SpriteData c)
  {
    // A null or empty actionFrames skips the loop. Otherwise every row of the current role is
    // zeroed and stateBytes for that role drops once per row, whether or not the row was already
    // zero.
    if (c.actionFrames != null && c.actionFrames.length > 0)
    {
      for (int i = 0; i < c.actionFrames[c.lastDirection].length; i++)
      {
        c.actionFrames[c.lastDirection][i][0] = 0;
        c.stateBytes[c.lastDirection]--;
      }
    }
  }

  private static void updateMovement(Actor t)
  {
    int eid = t.levelIndex;
    byte cid = t.hitFlags[0];
    short f = SpriteData.roleCache[eid].dimensions[cid][t.cooldown][1];
    int tmpBuffer1 = t.history[0];
    // history[0] takes field 4 of the cached frame row only when the frame id is within frameBoxes
    // and frameIndex is not -1. Otherwise it keeps its old value.
    if (f < SpriteData.roleCache[eid].frameBoxes.length && t.frameIndex[0] != -1)
    {
      t.history[0] = SpriteData.roleCache[eid].frameBoxes[t.frameIndex[0]][4];
    }

    // history[1] gets the previous history[0], but a previous value of 0 copies the new one
    // instead. For example, old 0 and new 5 give history[1] = 5, while old 3 gives history[1] = 3.
    if (tmpBuffer1 != 0) t.history[1] = tmpBuffer1;
    else t.history[1] = t.history[0];
  }
}
