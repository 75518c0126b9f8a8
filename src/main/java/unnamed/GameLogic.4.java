/*
 * Steps each actor's animation one tick at a time through the per-level step tables in
 * Hero.heroCache, and fires game events when a step's first field is zero or negative.
 * updateSprite is the per-tick driver: it runs level- and animation-specific effects, then
 * advances the tick, step and hold counters. After that it refreshes the displayed frame through
 * lookupValue and updateMovement. setAnimation switches an actor to another animation and resets
 * those counters. spawnProjectile fills the eS pool at threadId, or plays a burst effect on the
 * source once the pool is full. The shared state is the stateValues slots, the mS monster array
 * and the bounds scratch arrays.
 */
package unnamed;

public final class GameLogic extends BaseCanvas
{
  public Config pt;
  private GameMenuCanvas gmc;
  private boolean effectShown = false;
  private boolean slotEmpty = false;

  Actor rt = new Actor();
  private Actor effectActor = new Actor();

  /**
   * Pool of spawned projectile actors; threadId is the next free slot, and spawnProjectile never
   * writes past eS.length.
   */
  private Hero[] eS = new Hero[0];

  Actor2[] mS = new Actor2[0];

  /**
   * Only layer 0 is passed to the tile check in getMapCollision.
   */
  private short[][][] collisionLayers;
  private short[][] auxTable;

  /**
   * Scratch arrays that fillBounds overwrites before each use; their values are not kept between
   * calls.
   */
  private int[] bounds = new int[4];
  private int[] hitBounds = new int[4];

  /**
   * Compared with heroLocked in the type -5 event; heroLocked == 1 also gates the price refresh
   * for animation 51.
   */
  private int lastValue = 0;
  private int heroLocked = 0;

  private int threadId = 0;

  // Returns the collision code if it lies in 1000..1999, otherwise 3000.
  private int getMapCollision(Hero hero, int range, boolean flag)
  {
    // A range of zero or less skips the tile test and falls straight through to 3000.
    if (range > 0)
    {
      fillBounds(hero, hitBounds);
      int hit;
      if ((hit = checkTileCollision(hero, hitBounds[0], hitBounds[1], hitBounds[2], hitBounds[3], collisionLayers[0], range, true)) >= 1000 && hit < 2000)
      {
        return hit;
      }
    }
    return 3000;
  }

  private static void updateMap(Hero t, int k, int damage)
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
    int eidl = Hero.heroCache[eid2].dimensions[eid].length;
    // A non-negative dur is written into field 3 of the animation's last step in the shared cache,
    // so it affects every actor using that level table. Zero makes the animation loop; a positive
    // value holds the last step that many ticks.
    if (dur >= 0 && eidl > 0)
    {
      Hero.heroCache[eid2].dimensions[t.hitFlags[0]][eidl - 1][3] = (short) dur;
    }
    // Field 1 of the current step is the frame id; frameIndex caches its row in valueTable for
    // updateMovement.
    t.position[0] = Hero.heroCache[eid2].dimensions[t.hitFlags[0]][t.cooldown][1];
    t.frameIndex[0] = lookupValue(t.position[0], Hero.heroCache[eid2].valueTable);
    updateMovement(t);
  }

  private void updateSprite(Actor c)
  {
    if (c == null) return;
    int clid = c.levelIndex;
    int cid = c.hitFlags[0];
    // Field 0 of a step is both its tick length and, when zero or negative, an event marker. Such
    // a step lasts a single tick, because direction is at least 1 when it is compared below.
    short type = (Hero.heroCache[clid].dimensions[cid][c.cooldown][0]);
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
          if (pt.actionFrames[pt.role][0][0] == 0)
          {
            stateValues[118] = stateValues[108] = 0;
            if (stateValues[108] == 0) drawPart(rt, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);
            slotEmpty = true;
            c.paused = true;
          }
          else
          {
            drawPart(pt, 21, 72, 0, 80, pt.facing, 0, 1, 1, -1, 2, 1);
            stateValues[119] = stateValues[109] = calcSellPrice((short) prices[pt.role][0], (int) pt.role);
            if (stateValues[109] == 0) drawPart(rt, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);
            slotEmpty = false;
            pt.actionFrames[pt.role][0][0] = 0;
            pt.stateBytes[pt.role]--;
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
          c.role = 0;
        }
      }
      else if (c.levelIndex == 8)
      {
        if (c.hitFlags[0] == 3)
        {
          c.paused = true;
          c.role = 0;
        }
      }
      else if (c.levelIndex == 9)
      {
        if (c.hitFlags[0] == 2)
        {
          c.paused = true;
          c.role = 0;
        }
      }
      else if ((c.levelIndex == 10) || (c.levelIndex == 19))
      {
        if (c.hitFlags[0] == 4)
        {
          c.paused = true;
          c.role = 0;
          stateValues[30] = (short) pt.x;
          stateValues[31] = (short) pt.y;
        }
        else if (c.hitFlags[0] == 6)
        {
          // With five or fewer monsters, every living monster outside levels 10, 11, 19 and 20 is
          // marked dying. Otherwise all eligible marks are cleared first, then five random draws
          // re-mark monsters. Draws may repeat, so fewer than five can end up marked.
          if (mS.length <= 5)
          {
            for (int m = 0; m < mS.length; m++)
            {
              if ((mS[m].levelIndex != 10) && (mS[m].levelIndex != 11) && (mS[m].levelIndex != 19) && (mS[m].levelIndex != 20) && mS[m].alive)
              {
                fillBounds(mS[m], bounds);
                mS[m].dying = true;
                drawPart(mS[m], 1, 107, bounds[0] + bounds[2] / 2, bounds[1] - bounds[3] / 2, 1, 28, 1, 1, -1, 1, 0);
              }
            }
          }
          else
          {
            for (int m = 0; m < mS.length; m++)
            {
              if ((mS[m].levelIndex != 10) && (mS[m].levelIndex != 11) && (mS[m].levelIndex != 19) && (mS[m].levelIndex != 20))
              {
                fillBounds(mS[m], bounds);
                drawPart(mS[m], 1, 107, bounds[0] + bounds[2] / 2, bounds[1] - bounds[3] / 2, 1, 28, 1, 0, -1, 1, 0);
                mS[m].dying = false;
              }
            }
            for (int k = 0; k < 5; k++)
            {
              int o = randomIndex(mS.length);
              if ((mS[o].levelIndex != 10) && (mS[o].levelIndex != 11) && (mS[o].levelIndex != 19) && (mS[o].levelIndex != 20) && mS[o].alive)
              {
                fillBounds(mS[o], bounds);
                mS[o].dying = true;
                drawPart(mS[o], 1, 107, bounds[0] + bounds[2] / 2, bounds[1] - bounds[3] / 2, 1, 28, 1, 1, -1, 1, 0);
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
          c.role = 0;
          stateValues[30] = (short) pt.x;
          stateValues[31] = (short) pt.y;
        }
        else if (c.hitFlags[0] == 4)
        {
          // Same selection as the dying effect above, but it toggles invulnerable and uses effect
          // 108.
          if (mS.length <= 5)
          {
            for (int m = 0; m < mS.length; m++)
            {
              if ((mS[m].levelIndex != 10) && (mS[m].levelIndex != 11) && (mS[m].levelIndex != 19) && (mS[m].levelIndex != 20) && mS[m].alive)
              {
                fillBounds(mS[m], bounds);
                mS[m].invulnerable = true;
                drawPart(mS[m], 1, 108, bounds[0] + bounds[2] / 2, bounds[1] - bounds[3] / 2, 1, 28, 1, 1, -1, 1, 0);
              }
            }
          }
          else
          {
            for (int m = 0; m < mS.length; m++)
            {
              if ((mS[m].levelIndex != 10) && (mS[m].levelIndex != 11) && (mS[m].levelIndex != 19) && (mS[m].levelIndex != 20))
              {
                fillBounds(mS[m], bounds);
                drawPart(mS[m], 1, 108, bounds[0] + bounds[2] / 2, bounds[1] - bounds[3] / 2, 1, 28, 1, 0, -1, 1, 0);
                mS[m].invulnerable = false;
              }
            }
            for (int k = 0; k < 5; k++)
            {
              int o = randomIndex(mS.length);
              if ((mS[o].levelIndex != 10) && (mS[o].levelIndex != 11) && (mS[o].levelIndex != 19) && (mS[o].levelIndex != 20) && mS[o].alive)
              {
                fillBounds(mS[o], bounds);
                mS[o].invulnerable = true;
                drawPart(mS[o], 1, 108, bounds[0] + bounds[2] / 2, bounds[1] - bounds[3] / 2, 1, 28, 1, 1, -1, 1, 0);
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
          c.role = 0;
        }
      }
      else if (c.levelIndex >= 14 && c.levelIndex <= 27 && c.levelIndex != 15 && c.levelIndex != 19 && c.levelIndex != 20)
      {
        if (c.layerIndex[0] == 7)
        {
          // The stateValues[1] and [55] pair is set only while [55] is zero, so a nonzero [55]
          // keeps this from firing again.
          if (stateValues[55] == 0) {stateValues[1] = 1; stateValues[55] = 25;}
          setDirection(0, 4);
          populateMonsterGroup((Hero) c, 0);
        }
        else if (c.frame == 14)
        {
          if (c.hitFlags[0] == 2)
          {
            c.paused = true;
            c.role = 0;
            stateValues[30] = (short) pt.x;
            stateValues[31] = (short) pt.y;
          }
          else if (c.hitFlags[0] == 3)
          {
            c.paused = true;
            c.role = 1;
            stateValues[30] = (short) pt.x;
            stateValues[31] = (short) pt.y;
          }
          else if (c.hitFlags[0] == 4)
          {
            setDirection(0, 4);
            c.paused = true;
            c.role = 2;
            clearCommands((Actor2) c);
          }
          else if (c.hitFlags[0] == 5)
          {
            setDirection(0, 4);
            c.paused = true;
            c.role = 3;
            clearCommands((Actor2) c);
          }
          else if (c.hitFlags[0] == 6)
          {
            setDirection(0, 4);
            c.paused = true;
            c.role = 4;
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
            c.role = 0;
          }
          else if (c.hitFlags[0] == 7)
          {
            c.paused = true;
            c.role = 1;
          }
          else if (c.hitFlags[0] == 5)
          {
            setDirection(0, 4);
            c.paused = true;
            c.role = 3;
          }
          else if (c.hitFlags[0] == 14)
          {
            // Needs at least two monsters. The second is revived at the first one's position with
            // 30 percent of its stats[0]; for example 200 becomes 200 * 30 / 100 = 60.
            mS[1].visible[1] = false;
            mS[1].dead = true;
            mS[1].targeted = true;
            populateMonsterGroup(mS[1].hero, 0);
            mS[1].alive = true;
            mS[1].x = mS[0].x;
            mS[1].y = mS[0].y;
            mS[1].stats[0] = mS[0].stats[0] * 30 / 100;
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
        stateValues[1] = 1;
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
        if (stateValues[55] == 0) {stateValues[1] = 1; stateValues[55] = 25;}
        setDirection(0, 4);
        populateMonsterGroup((Hero) c, 0);
      }
    }
    else if (type == -1)
    {
      if (c.levelIndex == 0)
      {
        if (c.hitFlags[0] == 52 || c.hitFlags[0] == 56 || c.hitFlags[0] == 60 || c.hitFlags[0] == 61)
        {
          stateValues[119] = stateValues[109] = calcSellPrice((short) prices[pt.role][0], (int) pt.role);
          if (stateValues[109] == 0) drawPart(rt, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);
        }
        else if (c.hitFlags[0] == 33 || c.hitFlags[0] == 35 || (c.hitFlags[0] >= 37 && c.hitFlags[0] <= 47) || c.hitFlags[0] == 51)
        {
          if (c.hitFlags[0] == 51)
          {
            if (heroLocked == 1) {stateValues[118] = stateValues[108] = calcBuyPrice((short) pt.turnDirection, pt.role); if (stateValues[108] == 0) drawPart(rt, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);}
          }
          else
          {
            {stateValues[118] = stateValues[108] = calcBuyPrice((short) pt.turnDirection, pt.role); if (stateValues[108] == 0) drawPart(rt, 16, 113, 0, 0, 1, 28, 1, 1, -1, 0, 1);}
          }
        }
      }
      if (c.levelIndex == 37)
      {
        setAnimation(c, 3, 0);
        // Marks the stage entry for this actor's state. The branches below then pick the
        // follow-up: the kluk == 2, state 3 sequence, m_keAdd, or one of the unlockRegularTiles
        // ids.
        stageFlags[c.state][0] = 1;
        if (kluk == 2 && c.state == 3)
        {
          stateValues[127] = 1;
          setAnimation(c, 4, 0);
          queueEvent(2, 16, 0);
          stateValues[126] = 12;
          startSequence(57);
          gmc.map_Y = -120;
        }
        else
        {
          torn = false;
          if (kluk == 0) m_keAdd();
          else if (c.state == 1)
          {unlockRegularTiles(201);}
          else if (roleSequence[0] == 10 || roleSequence[0] == 13 || roleSequence[0] == 16 || roleSequence[0] == 20 || roleSequence[0] == 23 || roleSequence[0] == 26 || roleSequence[0] == 29)
          {
            // Maps the role sequence values 10, 13, 16, 20, 23, 26 and 29 to stateValues[122]
            // values -1 through 5.
            if (roleSequence[0] == 10)
            {
              // Roles ending at 10 also set weaponStyle[1] to five times startX[0] squared; for
              // example 4 gives 4 * 4 * 5 = 80.
              pt.weaponStyle[1] = pt.startX[0] * pt.startX[0] * 5;
              stateValues[122] = -1;
            }
            else if (roleSequence[0] == 13)
            {
              stateValues[122] = 0;
            }
            else if (roleSequence[0] == 16)
            {
              stateValues[122] = 1;
            }
            else if (roleSequence[0] == 20)
            {
              stateValues[122] = 2;
            }
            else if (roleSequence[0] == 23)
            {
              stateValues[122] = 3;
            }
            else if (roleSequence[0] == 26)
            {
              stateValues[122] = 4;
            }
            else if (roleSequence[0] == 29)
            {
              stateValues[122] = 5;
            }
            unlockRegularTiles(235);
          }
          else unlockRegularTiles(202);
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
      // Shows effects 73 and 74 and raises stateValues 110 and 111 unless turnDirection is 2,
      // heroLocked differs from lastValue and the current animation id is 51 or lower.
      if (pt.turnDirection != 2 || heroLocked == lastValue || pt.hitFlags[0] > 51)
      {
        drawPart(pt, 21, 73, 0, 0, pt.facing, 0, 1, 1, -1, 1, 1);
        drawPart(pt, 22, 74, 0, 330, pt.facing, 0, 1, 1, -1, 3, 1);
        stateValues[110] = stateValues[111] = 1;
        effectShown = true;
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
        c.role = 5;
      }
      else if (c.hitFlags[0] == 8)
      {
        c.paused = true;
        c.role = 6;
      }
    }

    int clid2 = c.levelIndex;
    int cid2 = Hero.heroCache[clid2].dimensions[c.hitFlags[0]].length - 1;
    // wallFlags[0] counts calls up to wallFlags[1] before direction, the tick within the step,
    // advances. With wallFlags[1] = 2 and a step length of 3, the step changes every six calls;
    // with wallFlags[1] = 0 it ticks on every call.
    if (c.wallFlags[0] < c.wallFlags[1]) c.wallFlags[0]++;
    if (c.wallFlags[0] >= c.wallFlags[1])
    {
      c.wallFlags[0] = 0;
      c.direction = (byte) (c.direction + 1);

      if (c.direction >= Hero.heroCache[clid2].dimensions[c.hitFlags[0]][c.cooldown][0])
      {
        // Advancing to a new step resets direction to 0. On the last step, blocked is raised so
        // the hold logic below runs in the same call.
        if (c.cooldown < cid2)
        {c.cooldown = (byte) (c.cooldown + 1); c.direction = 0;}
        else if (c.cooldown == cid2) c.blocked = true;
        if (c.cooldown >= cid2 && c.blocked)
        {
          c.blocked = false;

          if (c.direction >= Hero.heroCache[clid2].dimensions[c.hitFlags[0]][c.cooldown][0])
          {
            c.direction = 0;

            // A nonzero field 3 on the last step holds the animation there. animTime climbs to
            // that value, then onGround is set and the step stops advancing. A zero value wraps
            // back to step 0.
            if (Hero.heroCache[clid2].dimensions[c.hitFlags[0]][cid2][3] != 0)
            {
              if (c.animTime < Hero.heroCache[clid2].dimensions[c.hitFlags[0]][cid2][3])
              {c.animTime = (byte) (c.animTime + 1);}

              if (c.animTime >= Hero.heroCache[clid2].dimensions[c.hitFlags[0]][cid2][3])
              {c.animTime = Hero.heroCache[clid2].dimensions[c.hitFlags[0]][cid2][3];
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
      populateMonsterGroup((Hero) c, 0);
    }

    // Refreshes the frame after any step change above, so the frame drawn always matches the final
    // cooldown.
    c.position[0] = Hero.heroCache[clid2].dimensions[c.hitFlags[0]][c.cooldown][1];
    c.frameIndex[0] = lookupValue(c.position[0], Hero.heroCache[clid2].valueTable);
    updateMovement(c);
  }

  private void spawnProjectile(int sStart, Actor a, byte[][][] n)
  {
    if (threadId < eS.length)
    {
      eS[threadId] = new Hero();
      eS[threadId].boxes = new int[1][12];
      // sStart chooses the table row: 0 uses the source's animIndex, 1 its imageIndex and 2 always
      // row 4. Within that row, entry 1 holds the weights pickWeightedIndex draws from, and entry
      // 0 the image ids it indexes.
      if (sStart == 0)
      {
        eS[threadId].imageIndex = n[a.animIndex][0][pickWeightedIndex(n[a.animIndex][1])];
      }
      else if (sStart == 1)
      {
        eS[threadId].imageIndex = n[a.imageIndex][0][pickWeightedIndex(n[a.imageIndex][1])];
      }
      else if (sStart == 2)
      {
        eS[threadId].imageIndex = n[4][0][pickWeightedIndex(n[4][1])];
      }
      eS[threadId].levelIndex = 30;
      setAnimation(eS[threadId], imageIds[eS[threadId].imageIndex], 0);
      Hero.setPosition(eS[threadId], a.x, a.y);
      eS[threadId].health = 0;

      eS[threadId].position[0] = Hero.heroCache[eS[threadId].levelIndex].dimensions[eS[threadId].hitFlags[0]][eS[threadId].cooldown][1];
      drawPart(eS[threadId], 0, 58, 0, 0, 1, 28, 0, 1, -1, 1, 0);
      eS[threadId].setTile(tileData, 3, randomIndex(tileData[3].length), 0);
      eS[threadId].sizes[0] = randomValue(11);
      // These four steps always leave moveSpeed at 9: the low bits are kept and 8 is added, then
      // only bits 2 and 3 are kept (leaving 8), and 1 is added.
      eS[threadId].moveSpeed &= 3;
      eS[threadId].moveSpeed |= 8;
      eS[threadId].keyStates[4] = true;
      eS[threadId].moveSpeed &= 12;
      eS[threadId].moveSpeed |= 1;
      eS[threadId].targetY2[0] = 10;
      eS[threadId].targetY2[2] = (scaleFactor * tileScale[(tileIndex[sequenceIndex * 5] << 1)] - 20);
      threadId++;
    }
    else
    {
      // With the pool full, no projectile is made; instead two random effects play, centred
      // horizontally on the source and half its height from bounds[1]. The source's health is then
      // set to 1.
      fillBounds(a, bounds);
      // stateValues[89] is updated by calcStat before the two effect calls.
      stateValues[89] = (short) calcStat(stateValues[89], 2, 28, 34);
      drawPart(effectActor, stateValues[89], 66 + randomIndex(3), bounds[0] + (bounds[2] >> 1), bounds[1] - (bounds[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
      drawPart(effectActor, stateValues[89] + 1, 69 + randomIndex(7), bounds[0] + (bounds[2] >> 1), bounds[1] - (bounds[3] >> 1), 1, 28, 1, 1, -1, 0, 1);
      a.health = 1;
    }
  }

  private static void clearCommands(Actor2 c)
  {
    // A null or empty actionFrames skips the loop. Otherwise every row of the current role is
    // zeroed and stateBytes for that role drops once per row, whether or not the row was already
    // zero.
    if (c.actionFrames != null && c.actionFrames.length > 0)
    {
      for (int i = 0; i < c.actionFrames[c.role].length; i++)
      {
        c.actionFrames[c.role][i][0] = 0;
        c.stateBytes[c.role]--;
      }
    }
  }

  private static void updateMovement(Actor t)
  {
    int eid = t.levelIndex;
    byte cid = t.hitFlags[0];
    short f = Hero.heroCache[eid].dimensions[cid][t.cooldown][1];
    int tmpBuffer1 = t.history[0];
    // history[0] takes field 4 of the cached frame row only when the frame id is within valueTable
    // and frameIndex is not -1. Otherwise it keeps its old value.
    if (f < Hero.heroCache[eid].valueTable.length && t.frameIndex[0] != -1)
    {
      t.history[0] = Hero.heroCache[eid].valueTable[t.frameIndex[0]][4];
    }

    // history[1] gets the previous history[0], but a previous value of 0 copies the new one
    // instead. For example, old 0 and new 5 give history[1] = 5, while old 3 gives history[1] = 3.
    if (tmpBuffer1 != 0) t.history[1] = tmpBuffer1;
    else t.history[1] = t.history[0];
  }
}
