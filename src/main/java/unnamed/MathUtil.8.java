/*
 * Resolves one attack box against a target and, when it connects, applies the effects of the hit.
 * A kind 38 target is swapped for enemies[0]. loadActorBox fills bounds2, and rectRelation gives
 * the result. Only a result of 1000 on a target with dead2 set goes on to the damage formula,
 * which is chosen by target kind, attackType and vars[5]. The damage is taken from
 * sizeRange[0], popups are drawn through drawPart and the digit-row helpers, and kill rewards are
 * paid. The scratch arrays and the popup slot counters in vars[80] and [81] are shared
 * between calls, so a second hit reuses and overwrites them.
 */
package unnamed;

// Combat screen: works out hits and damage against a target and draws the
// number rows shown for them.
public final class MathUtil extends BaseCanvas {
    /**
     * The attacker. Its job, skill and weapon indices pick table rows, and hits and kills raise
     * its sizeRange[0] and cooldownTimes[0], capped at their [1] entries.
     */

    /**
     * enemies[0] stands in for a kind 38 target and takes damage for frame 22 targets. enemies[1]
     * is zeroed along with a frame 18 kill when the array has exactly two entries.
     */




    /**
     * The overlap rectangle of the current hit as x, top y, width and height. It is rewritten on
     * every connecting hit and handed to applyOffset.
     */

    /**
     * Filled by applyOffset from hitBox. Every popup and digit row of the hit is drawn at this
     * point.
     */

    /**
     * Target bounds from loadActorBox as x, top y, width and height. Y grows upward, since the
     * bottom edge is y minus height.
     */

    /**
     * Bounds of the original kind 38 target, saved before enemies[0] replaces it, so overlap is
     * still tested against the box the attack actually touched.
     */

    /**
     * When true, the critical roll is fixed at 0, which passes the critical test whenever the
     * job's threshold is above zero.
     */


    /**
     * Last value passed to drawLevelIndicator; it is compared with the current level scale before
     * the indicator is drawn again.
     */

    /**
     * Static and shared by every instance. Only entries [0][2] and [0][3] are read, when a kind 0
     * target would drop to zero.
     */


    /**
     * Returns 3000 when nothing connects, otherwise the value from rectRelation. The box is
     * anchored at its top-left, extends right by boxWidth and down by boxHeight, and all side
     * effects need a result of exactly 1000.
     */
    private short resolveAction(SpriteData target, int boxX, int boxY, int boxWidth, int boxHeight, int power, int attackType, int extra, int effectId) {
        // Overlap is tested against the kind 38 target's own bounds, saved in delays, while every
        // later read and write goes to enemies[0].
        if (target.levelIndex == 38) {
            this.loadActorBox(target, this.delays);
            target = this.enemies[0];
            this.fromMonster = true;
        } else {
            this.fromMonster = false;
        }

        short result = 3000;
        int kind = target.levelIndex;
        int canHit = 0;
        short[] cooldown = null;
        // Leaves before any table work when the target's sizeRange[0] is zero. fromMonster and
        // delays may already have been set.
        if (target.hp[0] == 0) {
            return 3000;
        }

        if (kind == 0) {
            cooldown = ((PlayerState) target).statusTimers;
        } else if (kind > 0) {
            cooldown = ((Actor2) target).statusTimers;
        }

        // A hit can land only if the player's skillIndex[0] is not 49, the target's
        // statusTimers[0] has reached statusTimers[1] (for example {10, 10} passes and {3, 10}
        // does not), and sizeRange[0] is positive.
        if (this.player.hitFlags[0] != 49 && cooldown[0] >= cooldown[1] && target.hp[0] > 0) {
            canHit = 1;
        }

        if (canHit != 0 && target.dead2) {
            this.loadActorBox(target, this.bounds2);
            if (this.fromMonster) {
                result = (short) this.rectRelation(boxX, boxY, boxWidth, boxHeight, this.delays[0], this.delays[1], this.delays[2], this.delays[3], 4);
            } else {
                result = (short) this.rectRelation(boxX, boxY, boxWidth, boxHeight, this.bounds2[0], this.bounds2[1], this.bounds2[2], this.bounds2[3], 4);
            }
        }

        if (result == 1000 && target.dead2) {
            // overlap of the attack box and the target's bounds
            this.hitBox[0] = boxX > this.bounds2[0] ? boxX : this.bounds2[0];
            this.hitBox[1] = boxY < this.bounds2[1] ? boxY : this.bounds2[1];
            // The right edge is the smaller of the two right edges and the bottom is the higher of
            // the two bottoms. Example: box x 10, width 20 and bounds x 15, width 30 give x 15 and
            // right 30, so width 15. Box y 100, height 40 and bounds y 90, height 20 give top 90
            // and bottom 70, so height 20.
            int right = boxX + boxWidth < this.bounds2[0] + this.bounds2[2] ? boxX + boxWidth : this.bounds2[0] + this.bounds2[2];
            int bottom = boxY - boxHeight > this.bounds2[1] - this.bounds2[3] ? boxY - boxHeight : this.bounds2[1] - this.bounds2[3];
            this.hitBox[2] = right - this.hitBox[0];
            this.hitBox[3] = this.hitBox[1] - bottom;

            // Kind 0 targets are always processed; any other kind is skipped while hidden.
            if (target.levelIndex == 0 || !target.hidden) {
                short[] targetTimers = null;
                int targetKind;
                if ((targetKind = target.levelIndex) == 0) {
                    targetTimers = ((PlayerState) target).statusTimers;
                } else if (targetKind > 0) {
                    targetTimers = ((Actor2) target).statusTimers;
                }

                long damage = 0L;
                // keyStates[12] marks a critical hit. It is cleared here and set only on the
                // critical branches, and later picks the popup frame and the digit style.
                target.keyStates[12] = false;
                this.applyOffset(this.hitBox, this.anchorPos);
                // Toggles vars[80] between 0 and 1 (1 + 1 passes the max and wraps to 0), so
                // consecutive hits use different popup slots.
                this.vars[80] = stepWithinRange(this.vars[80], 1, 0, 1);
                // Mode 0 runs the formulas and mode 1 uses power as is. Any other mode leaves
                // damage at 0.
                if (this.vars[5] == 0) {
                    if (target.levelIndex == 0) {
                        // Integer arithmetic throughout. Example: power 200 and attackRange[1] 50
                        // give 200*50/50 - 50 = 150, and bonusStats[1][0] of 20 makes it 150*120/100
                        // = 180.
                        long attack = (long) (power * 50 / target.defense[1] - 50) * (100 + this.bonusStats[1][0]) / 100L;
                        // Applies while the player's sizeRange[0] is positive and under two fifths
                        // of its maximum. With a maximum of 100 the threshold is 200/5 = 40.
                        if (this.player.hp[0] > 0 && this.player.hp[0] < (this.player.hp[1] << 1) / 5) {
                            attack = attack * (100 - this.bonusStats[1][2] - this.stats[7]) / 100L;
                        }

                        long dealt = attack * (100 - this.bonusStats[1][2] - this.stats[17]) / 100L;
                        // attackType 0 keeps 60 percent of the damage. Types 3 and 2 record 2 and
                        // 1 in hitInfo[7], and anything else records 0.
                        if (attackType == 0) {
                            target.hitInfo[7] = 0;
                            dealt = dealt * 6L / 10L;
                        } else if (attackType == 3) {
                            target.hitInfo[7] = 2;
                        } else if (attackType == 2) {
                            target.hitInfo[7] = 1;
                        } else {
                            target.hitInfo[7] = 0;
                        }

                        damage = dealt * (100 + this.bonusFor(11)) / 100L;
                        if (this.vars[22] >= 0) {
                            // Each of the vars[24] steps multiplies by 1.13 and truncates,
                            // for example 100, then 113, then 127. Nothing is applied when
                            // vars[22] is negative.
                            for (int step = 0; step < this.vars[24]; step++) {
                                damage = damage * 113L / 100L;
                            }
                        }

                        // The result is clamped to 1 through 99999, which keeps it within the five
                        // digit slots drawn by drawCountRow.
                        if (damage < 1L) {
                            damage = 1L;
                        }

                        if (damage > 99999L) {
                            damage = 99999L;
                        }

                        int percent;
                        // Frame 57 is drawn when the damage is under one percent of the target's
                        // remaining sizeRange[0], otherwise frame 55. Example: 300 against 50000
                        // gives 30000/50000 = 0, so frame 57.
                        if ((percent = (int) damage * 100 / target.hp[0]) <= 0) {
                            this.drawPart(this.hudIcons, this.vars[80], 57, this.anchorPos[0], this.anchorPos[1], target.facing, 28, 1, 1, -1, 0, 1);
                        } else if (percent > 0) {
                            this.drawPart(this.hudIcons, this.vars[80], 55, this.anchorPos[0], this.anchorPos[1], target.facing, 28, 1, 1, -1, 0, 1);
                        }
                    } else if (target.levelIndex > 0 && target.levelIndex <= 27 && target.dead2) {
                        int roll;
                        // The roll is compared against the job's critical threshold in
                        // skillTable[jobIndex][1] further down.
                        if (this.drainMode) {
                            roll = 0;
                        } else {
                            roll = this.randomIndex(100);
                        }

                        // these targets always take a critical hit
                        if (target.levelIndex > 0 && target.levelIndex <= 13) {
                            if (target.levelIndex == 5 && target.subtype[0] == 12 || target.levelIndex == 8 && target.hitFlags[0] == 6) {
                                roll = 0;
                            } else if ((target.levelIndex == 1 || target.levelIndex == 2 || target.levelIndex == 3 || target.levelIndex == 4 || target.levelIndex == 6
                                    || target.levelIndex == 9 || target.levelIndex == 10 || target.levelIndex == 11 || target.levelIndex == 12)
                                    && target.subtype[0] == 11) {
                                roll = 0;
                            }
                        } else if (target.levelIndex >= 14 && target.levelIndex <= 27 && (target.levelIndex == 15
                                && (target.hitFlags[0] == 2 || target.hitFlags[0] == 4) || target.levelIndex == 21 && target.hitFlags[0] == 17
                                || target.levelIndex == 22 && (target.hitFlags[0] == 7 || target.hitFlags[0] == 8)
                                || target.levelIndex == 26 && target.hitFlags[0] == 17
                                || target.levelIndex == 27 && (target.hitFlags[0] == 7 || target.hitFlags[0] == 8))) {
                            roll = 0;
                        }

                        // The base is scaled in turn by getLevelScale of vars[112] and by
                        // stats[4], both as percentages, truncating after each division.
                        long attack = (long) (power * 50 / target.defense[1] - 50) * getLevelScale(this.vars[112]) / 100L * (100 + this.stats[4])
                                / 100L;
                        // Later percentage boosts: stats[6] while vars[115] is at most 3,
                        // stats[3] when the player's sizeRange[0] equals its maximum, and
                        // bonusStats[0][2] under the two-fifths threshold.
                        if (this.vars[115] <= 3) {
                            attack = attack * (100 + this.stats[6]) / 100L;
                        }

                        if (this.player.hp[0] == this.player.hp[1]) {
                            attack = attack * (100 + this.stats[3]) / 100L;
                        }

                        if (this.player.hp[0] > 0 && this.player.hp[0] < (this.player.hp[1] << 1) / 5) {
                            attack = attack * (100 + this.bonusStats[0][2]) / 100L;
                        }

                        // Draws vars[112] as a fixed-position digit row whenever it is
                        // positive.
                        if (this.vars[112] > 0) {
                            this.drawNumberRow(this.vars[112], 120, 264, -2, 1);
                        }

                        // The indicator is passed the level scale of vars[112] boosted by
                        // stats[4], but the check here compares the unboosted scale with
                        // lastDisplayedLevel.
                        if (getLevelScale(this.vars[112]) > 100 && this.lastDisplayedLevel != getLevelScale(this.vars[112])) {
                            this.drawLevelIndicator(getLevelScale(this.vars[112] * (100 + this.stats[4]) / 100), 130, 224, -2, 1);
                        }

                        long dealt;
                        // attackType 2 refills the player's sizeRange[0] by stats[2] and
                        // cooldownTimes[0] by stats[23]. Each refill happens only while the value
                        // is below its maximum and stops at that maximum.
                        if (attackType == 2) {
                            if (this.player.hp[0] < this.player.hp[1]) {
                                this.player.hp[0] += this.stats[2];
                                if (this.player.hp[0] >= this.player.hp[1]) {
                                    this.player.hp[0] = this.player.hp[1];
                                }
                            }

                            if (this.player.mp[0] < this.player.mp[1]) {
                                this.player.mp[0] += this.stats[23];
                                if (this.player.mp[0] >= this.player.mp[1]) {
                                    this.player.mp[0] = this.player.mp[1];
                                }
                            }

                            if (target.invulnerable) {
                                attack = attack * this.stats[13] / 100L;
                            }

                            target.hitInfo[7] = 1;
                            // Critical when the roll is below the job's threshold, so a threshold
                            // of 30 crits on rolls 0 to 29, assuming randomIndex stays in 0 to 99.
                            if (roll < this.skillTable[this.player.lastDirection][1]) {
                                // critical hit
                                this.setDirection(1, 4);
                                // Three percentage factors are multiplied before one division by
                                // 1000000. multipliers is indexed by skillLevel - 1 plus five
                                // times the role, so each role owns five entries. Example: attack
                                // 100, critical factor 150, multiplier 120, bonus 0 gives 180, and
                                // stats[13] of 0 keeps it at 180.
                                dealt = attack * this.skillTable[this.player.lastDirection][2]
                                        * this.multipliers[this.player.ledgeDirection - 1 + this.roleTable[this.player.lastDirection][0] * 5] * (100 + this.bonusStats[0][1])
                                        / 1000000L * (this.stats[13] + 100) / 100L;
                                target.keyStates[12] = true;
                                // Starts the vars[55] count at 12 and sets vars[120],
                                // but only when the count is already zero, so a running count is
                                // not restarted.
                                if (this.vars[55] == 0) {
                                    this.vars[120] = 1;
                                    this.vars[55] = 12;
                                }
                            } else {
                                dealt = attack * this.multipliers[this.player.ledgeDirection - 1 + this.roleTable[this.player.lastDirection][0] * 5] * (100 + this.bonusStats[0][1])
                                        / 10000L;
                            }

                            // Roles other than 2 are scaled by the monsterStats column 2 + role
                            // for the target's kind.
                            if (this.roleTable[this.player.lastDirection][0] != 2) {
                                dealt = dealt * this.monsterStats[target.levelIndex][2 + this.roleTable[this.player.lastDirection][0]] / 100L;
                            }
                        } else if (attackType == 3) {
                            target.hitInfo[7] = 2;
                            if (target.levelIndex > 0 && target.levelIndex <= 13) {
                                // attackType 3 multiplies by 15 for kinds 1 to 13 and doubles for
                                // kinds 14 to 27.
                                dealt = attack * 15L;
                            } else {
                                dealt = attack << 1;
                            }
                        } else {
                            // Every other attackType lands here. A dying target scales the base by
                            // stats[12] percent before the critical test.
                            if (target.dying) {
                                attack = attack * this.stats[12] / 100L;
                            }

                            target.hitInfo[7] = 0;
                            if (roll < this.skillTable[this.player.lastDirection][1]) {
                                // critical hit
                                this.setDirection(1, 4);
                                // Critical: the skillTable factor and bonusStats[0][0] are applied as
                                // percentages with one division by 10000, then stats[8] is added
                                // on top.
                                dealt = attack * this.skillTable[this.player.lastDirection][2] * (100 + this.bonusStats[0][0]) / 10000L
                                        * (100 + this.stats[8]) / 100L;
                                target.keyStates[12] = true;
                                if (this.vars[55] == 0) {
                                    this.vars[120] = 1;
                                    this.vars[55] = 12;
                                }
                            } else {
                                dealt = attack * (100 + this.bonusStats[0][0]) / 100L;
                            }

                            // Skills 17 to 32 scale by roleFactor and skills 33 to 51 by the
                            // weapon's attackTable entry. Both also use monsterStats column 1, and
                            // other skills are not scaled here.
                            if (this.player.hitFlags[0] >= 17 && this.player.hitFlags[0] <= 32) {
                                dealt = dealt * this.roleFactor[this.player.hitFlags[0]] * this.monsterStats[target.levelIndex][1] / 10000L;
                            } else if (this.player.hitFlags[0] >= 33 && this.player.hitFlags[0] <= 51) {
                                dealt = dealt * this.attackTable[this.player.turnDirection][this.player.fallDirection - 1] * this.monsterStats[target.levelIndex][1] / 10000L;
                            }

                            // vars[114] becomes 3 when the role's dimension entry is -10 or
                            // -12, otherwise 2 for a non-negative effectId. If neither holds it
                            // keeps its previous value.
                            if (SpriteData.roleCache[this.player.levelIndex].dimensions[this.player.hitFlags[0]][this.player.cooldown][0] == -10) {
                                this.vars[114] = 3;
                            } else if (SpriteData.roleCache[this.player.levelIndex].dimensions[this.player.hitFlags[0]][this.player.cooldown][0] == -12) {
                                this.vars[114] = 3;
                            } else if (effectId >= 0) {
                                this.vars[114] = 2;
                            }
                        }

                        damage = dealt * (100 + this.bonusFor(11)) / 100L;
                        // doubleDamage multiplies by ten before the 1 to 99999 clamp, so the cap
                        // still holds.
                        if (this.doubleDamage) {
                            damage *= 10L;
                        }

                        if (damage < 1L) {
                            damage = 1L;
                        }

                        if (damage > 99999L) {
                            damage = 99999L;
                        }

                        // Kind 27 takes exactly 1 per hit unless it was reached through the kind
                        // 38 substitution.
                        if (target.levelIndex == 27 && !this.fromMonster) {
                            damage = 1L;
                        }

                        // Popup frame 56 on a critical, role frame 110 + role in slot 35 when the
                        // job has a role, otherwise frame 55. Facing is 1 when the player is at or
                        // left of the target, else 2.
                        if (target.keyStates[12]) {
                            this.drawPart(this.hudIcons, this.vars[80], 56, this.anchorPos[0], this.anchorPos[1], this.player.x <= target.x ? 1 : 2, 28, 1, 1, -1, 0, 1);
                        } else if (this.roleTable[this.player.lastDirection][0] != -1) {
                            this.drawPart(this.hudIcons, 35, 110 + this.roleTable[this.player.lastDirection][0], this.anchorPos[0], this.anchorPos[1], this.player.x <= target.x ? 1 : 2, 28, 1, 1, -1, 0, 1);
                        } else {
                            this.drawPart(this.hudIcons, this.vars[80], 55, this.anchorPos[0], this.anchorPos[1], this.player.x <= target.x ? 1 : 2, 28, 1, 1, -1, 0, 1);
                        }
                    }
                } else if (this.vars[5] == 1) {
                    // Mode 1 takes power unchanged, with no clamp and no critical.
                    damage = power;
                    if (this.roleTable[this.player.lastDirection][0] != -1) {
                        this.drawPart(this.hudIcons, 35, 110 + this.roleTable[this.player.lastDirection][0], this.anchorPos[0], this.anchorPos[1], target.facing, 28, 1, 1, -1, 0, 1);
                    } else {
                        this.drawPart(this.hudIcons, this.vars[80], 55, this.anchorPos[0], this.anchorPos[1], target.facing, 28, 1, 1, -1, 0, 1);
                    }
                }

                // attackType 1 on kinds 1 to 27 pulls the player's sizeRange[0] back to its
                // maximum if it exceeds it, and adds bonusStats[0][5] to cooldownTimes[0], capped.
                if (target.levelIndex > 0 && target.levelIndex <= 27 && attackType == 1) {
                    if (this.player.hp[0] > this.player.hp[1]) {
                        this.player.hp[0] = this.player.hp[1];
                    }

                    this.player.mp[0] += this.bonusStats[0][5];
                    if (this.player.mp[0] > this.player.mp[1]) {
                        this.player.mp[0] = this.player.mp[1];
                    }
                }

                // Damage is zeroed after all popups are chosen, so the popups still show but
                // nothing is subtracted.
                if (this.timers[0] > 0 && this.vars[44] > 0 || this.noDamage) {
                    damage = 0L;
                }

                // hitInfo[4] is a short, so larger damage saturates at 32767.
                if (damage <= 32767L) {
                    target.hitInfo[4] = (short) (int) damage;
                } else {
                    target.hitInfo[4] = 32767;
                }

                if (target.hp[0] > 0) {
                    // Frame 22 targets pass their damage to enemies[0]; the hit target itself is
                    // left unchanged.
                    if (target.frame == 22) {
                        this.enemies[0].hp[0] = (int) (this.enemies[0].hp[0] - damage);
                        if (this.enemies[0].hp[0] <= 0) {
                            this.enemies[0].hp[0] = 0;
                            this.enemies[0].keyStates[1] = true;
                            if (this.enemies[0].levelIndex >= 14 && this.enemies[0].levelIndex <= 27) {
                                this.triggerSkillEffects(this.player, this.enemies[0], this.enemies[0].levelIndex, true);
                            }
                        }
                    } else if (target.frame == 18 && !((Actor2) target).summoned) {
                        target.hp[0] = (int) (target.hp[0] - damage);
                        if (target.hp[0] <= 0) {
                            target.hp[0] = 0;
                            target.keyStates[1] = true;
                            if (target.levelIndex >= 14 && target.levelIndex <= 27) {
                                this.triggerSkillEffects(this.player, target, target.levelIndex, true);
                            }

                            if (this.enemies.length == 2) {
                                this.enemies[1].hp[0] = 0;
                                this.enemies[1].keyStates[1] = true;
                                if (this.enemies[1].levelIndex >= 14 && this.enemies[1].levelIndex <= 27) {
                                    this.triggerSkillEffects(this.player, this.enemies[1], this.enemies[1].levelIndex, true);
                                }
                            }
                        }
                    } else {
                        target.hp[0] = (int) (target.hp[0] - damage);
                        if (target.hp[0] <= 0) {
                            // A kind 0 target with battleStats[0][2] above [0][3] is neither
                            // zeroed nor flagged; instead the player's sizeRange[0] is held at no
                            // less than 1.
                            if (target.levelIndex == 0 && battleStats[0][2] > battleStats[0][3]) {
                                if (this.player.hp[0] <= 1) {
                                    this.player.hp[0] = 1;
                                }
                            } else {
                                target.hp[0] = 0;
                                target.keyStates[1] = true;
                            }

                            if (target.levelIndex >= 14 && target.levelIndex <= 27) {
                                // A kind 14 target that hits zero is restored to half its maximum
                                // (800 becomes 400) before its skill effects fire, so it earns no
                                // kill reward on this hit.
                                if (target.levelIndex == 14 && target.hp[0] <= 0) {
                                    target.hp[0] = target.hp[1] / 2;
                                }

                                this.triggerSkillEffects(this.player, target, target.levelIndex, true);
                            }
                        } else if (target.levelIndex == 21 || target.levelIndex == 26) {
                            this.triggerSkillEffects(this.player, target, target.levelIndex, true);
                        }
                    }
                }

                // Resets the target's status timer, so the canHit test at the top fails for it
                // until statusTimers[0] again reaches statusTimers[1].
                targetTimers[0] = 0;
                if (target.levelIndex == 0) {
                    // Kind 0 always uses the small digit style. Stage 26 adds the damage to
                    // damageDealt[0].
                    this.drawCountRow(0, (int) damage, this.anchorPos[0], this.anchorPos[1]);
                    if (this.stage == 26) {
                        this.damageDealt[0] = (int) (this.damageDealt[0] + damage);
                    }
                } else if (target.levelIndex > 0 && target.levelIndex <= 27) {
                    if (target.keyStates[12]) {
                        this.drawCountRow(1, (int) damage, this.anchorPos[0], this.anchorPos[1]);
                    } else {
                        this.drawCountRow(0, (int) damage, this.anchorPos[0], this.anchorPos[1]);
                    }
                }

                if (targetKind == 0) {
                    // Sets the threshold that statusTimers[0] must reach again before this kind 0
                    // target can be hit.
                    targetTimers[1] = 10;
                } else if (target.hp[0] == 0) {
                    // experience and rewards for a kill
                    int reward = target.exp[1];
                    int experience;
                    if (this.stage == 10) {
                        experience = reward * (300 + this.bonusStats[0][6]) / 100;
                    } else {
                        experience = reward * (100 + this.bonusStats[0][6]) / 100;
                    }

                    // The gap in damageRange[0] is the player's value minus the target's. A gap of
                    // ten or more leaves one tenth, a gap of 0 to 9 removes that many tenths (gap
                    // 3 turns 44 into 30), and a negative gap keeps it all.
                    if (this.player.levels[0] >= target.levels[0] + 10) {
                        experience /= 10;
                    } else if (this.player.levels[0] >= target.levels[0]) {
                        experience = experience * (10 - (this.player.levels[0] - target.levels[0])) / 10;
                    }

                    // itemFlags[5] equal to 1 doubles the experience after the gap reduction.
                    if (this.itemFlags[5] == 1) {
                        experience <<= 1;
                    }

                    // The listed stages give no experience, but the refills and counters below
                    // still apply.
                    if (this.stage != 13 && this.stage != 16 && this.stage != 20 && this.stage != 23 && this.stage != 26 && this.stage != 29) {
                        this.addExperience(this.player, experience);
                    }

                    // A kill refills cooldownTimes[0] by stats[5] and sizeRange[0] by stats[18].
                    // Each refill happens only while below the maximum and is capped at it.
                    if (this.player.mp[0] < this.player.mp[1]) {
                        this.player.mp[0] += this.stats[5];
                        if (this.player.mp[0] >= this.player.mp[1]) {
                            this.player.mp[0] = this.player.mp[1];
                        }
                    }

                    if (this.player.hp[0] < this.player.hp[1]) {
                        this.player.hp[0] += this.stats[18];
                        if (this.player.hp[0] >= this.player.hp[1]) {
                            this.player.hp[0] = this.player.hp[1];
                        }
                    }

                    if (this.stage == 16) {
                        this.killCounts[0]++;
                    }

                    // Counts kills made while the player is under two fifths of its maximum.
                    if (this.player.hp[0] > 0 && this.player.hp[0] < (this.player.hp[1] << 1) / 5) {
                        this.lowHpCounts[0]++;
                    }
                }
            }

            // Set on every connecting hit on kinds 1 to 27, including hidden targets that skipped
            // the damage block.
            if (target.levelIndex > 0 && target.levelIndex <= 27) {
                this.player.keyStates[10] = true;
            }
        }

        return result;
    }

    // Advances value by step, wrapping back to min once it passes max or is out of range.
    private static short stepWithinRange(short value, int step, int min, int max) {
        short next;
        if (value >= min && value <= max) {
            // A value already outside min to max does not step; it restarts at min.
            if ((next = (short) (value + step)) > max) {
                next = (short) min;
            }
        } else {
            next = (short) min;
        }
        return next;
    }

    /**
     * Draws frame 85 into slots 36 to 39, then the digits of value, right-aligned in a three-digit
     * field of 21-pixel cells. Example: x 120 with two digits puts them at 141 and 162 and the
     * trailing part at 195. Values over 999 shift left of x.
     */
    private void drawNumberRow(int value, int x, int y, int anchor, int mode) {
        this.drawPart(this.hudIcons, 36, 85, x, y, 1, 28, 1, 0, -2, 3, 1);
        this.drawPart(this.hudIcons, 37, 85, x, y, 1, 28, 1, 0, -2, 3, 1);
        this.drawPart(this.hudIcons, 38, 85, x, y, 1, 28, 1, 0, -2, 3, 1);
        this.drawPart(this.hudIcons, 39, 85, x, y, 1, 28, 1, 0, -2, 3, 1);
        int digits = this.digitCount(value);
        int left = x + (3 - digits) * 21;

        for (int n = 0; n < digits; ++n) {
            // Picks digit n counted from the left, using powerOfTen and digitCount.
            int digit = value % this.powerOfTen(digits + 1 - n) / this.powerOfTen(digits - n);
            this.drawPart(this.hudIcons, n + 36, digit + 85, left + n * 21, y, 1, 28, 1, mode, -2, 3, 1);
        }

        // The trailing part is drawn on the player actor instead of hudIcons, 12 pixels after the
        // last cell.
        this.drawPart(this.player, 28, 84, left + 21 * digits + 12, y + 2, 1, 28, 1, mode, -2, 3, 1);
    }

    /**
     * Always draws at 130, 224 with digits on row 231 in 15-pixel cells, and records level for the
     * check in resolveAction. With two digits, left is 115, the digits fall at 121 and 136, and
     * the trailing part at 187.
     */
    private void drawLevelIndicator(int level, int x, int y, int anchor, int mode) {
        this.lastDisplayedLevel = level;
        this.drawPart(this.hudIcons, 40, 96, 130, 224, 1, 28, 1, 0, -2, 3, 1);
        int digits = this.digitCount(level);
        int left = 130 - (3 - digits) * 15;

        for (int n = 0; n < digits; ++n) {
            int digit = level % this.powerOfTen(digits + 1 - n) / this.powerOfTen(digits - n);
            this.drawPart(this.hudIcons, n + 40, digit + 96, left + n * 15 + 6, 231, 1, 28, 1, mode, -2, 3, 1);
        }

        this.drawPart(this.player, 29, 95, left + 15 * digits + 40 + 2, 234, 1, 28, 1, mode, -2, 3, 1);
    }

    /**
     * Each call claims five consecutive hudIcons slots starting at vars[81], which steps 2,
     * 7, 12, 17, 22 and then wraps to 2. Successive popups therefore use different slots until the
     * sixth reuses the first.
     */
    private void drawCountRow(int style, int value, int x, int y) {
        this.vars[81] = stepWithinRange(this.vars[81], 5, 2, 22);
        // Frame 0 is drawn into all five slots before the digits overwrite the leading ones.
        this.drawPart(this.hudIcons, this.vars[81], 0, x, y, 1, 28, 1, 0, -1, 0, 1);
        this.drawPart(this.hudIcons, this.vars[81] + 1, 0, x, y, 1, 28, 1, 0, -1, 0, 1);
        this.drawPart(this.hudIcons, this.vars[81] + 2, 0, x, y, 1, 28, 1, 0, -1, 0, 1);
        this.drawPart(this.hudIcons, this.vars[81] + 3, 0, x, y, 1, 28, 1, 0, -1, 0, 1);
        this.drawPart(this.hudIcons, this.vars[81] + 4, 0, x, y, 1, 28, 1, 0, -1, 0, 1);
        int digits = this.digitCount(value);
        if (style == 0) {
            // Style 0 is the small row: digits 7 pixels apart, starting digits pixels left of x,
            // using frames 0 to 9.
            int left = x - digits * 1;

            for (int n = 0; n < digits; ++n) {
                int digit = value % this.powerOfTen(digits + 1 - n) / this.powerOfTen(digits - n);
                this.drawPart(this.hudIcons, this.vars[81] + n, digit + 0, left + n * 7, y, 1, 28, 1, 1, -1, 0, 1);
            }
        }

        if (style == 1) {
            // Style 1, used for criticals, spaces digits 20 pixels apart starting five pixels per
            // digit left of x, using frames 10 to 19.
            int left = x - digits * 5;

            for (int n = 0; n < digits; ++n) {
                int digit = value % this.powerOfTen(digits + 1 - n) / this.powerOfTen(digits - n);
                this.drawPart(this.hudIcons, this.vars[81] + n, digit + 10, left + n * 20, y, 1, 28, 1, 1, -1, 0, 1);
            }
        }
    }
}
