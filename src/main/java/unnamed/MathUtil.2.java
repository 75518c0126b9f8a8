/*
 * Runs one frame of game logic. update() reads latched input flags through getFlag and dispatches
 * on the current screen, gameState[0]. Inside screens 4 and 7 it dispatches again on the current
 * menu, menuState[0], and moves between screens by passing both state pairs to setPair. Most
 * handlers test a group of flags, act, then call resetFlags or setFlag(..., 0), so that one press
 * is handled once. While vars[44] is positive, processEvent takes the place of every menu, and
 * while busy is set no input is handled. After the dispatch the shared timers always run: a delay
 * before updateState, two countdowns and the play-time counter that unlocks tiles.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds menu and screen state on top of BaseCanvas. Inherited members such as vars, busy,
 * itemCounts and the flag accessors are read and written directly by the update loop below.
 */
public final class MathUtil extends BaseCanvas {
   /**
    * Menu renderer. Its access index is the highlighted entry of menu 40, and its animTick and
    * scrollY values gate menus 33 and 34.
    */

   /**
    * Only counters[0] is touched here; it is reset to 0 when the item menu (4, 11) opens from the
    * field.
    */

   /**
    * True while a menu covers the field. Menu 0 of screen 7 only calls updateActions while it is
    * false.
    */

   /**
    * Sub-state of each menu page, indexed by codeSelectIndex. In menu 11, 0 is browsing, 2 means
    * the chosen entry may be applied on the next confirm, and 3 is left again by a confirm. The
    * value also picks the row of menuScrollOffsets read by menus 2 and 41.
    */

   /**
    * Index of the active menu page into keyStates, cursorIds and menuScrollOffsets.
    */

   /**
    * Secondary choice within a sub-state. In menu 11 it records which check set keyStates to 3 (0,
    * 1 or 2). In menu 19 of screen 7 it selects which of three pages handles input.
    */

   /**
    * Indexed [page][keyState][k]. Element [page][state][0] is the selected entry, used as the
    * index into slotMap, actionIds, actionTypes and opcodes.
    */

   /**
    * counters2[2] is cleared whenever play moves to screen 35 or 32. counters2[0] is copied from
    * counters2[1] on leaving screen 42.
    */

   /**
    * The controlled character. Its hp and mp pairs hold the current value in [0] and the maximum
    * in [1], as the full-restore code copies [1] into [0].
    */

   /**
    * Starts as an empty array and is set to null when the game moves to screen 32.
    */

   /**
    * Screen 28 waits until this actor's actionId is 55, the same id passed to startSequence on
    * leaving screen 42.
    */


   /**
    * World position. It is divided by 320 to give the cell coordinates stored in vars[17] and
    * vars[18] for the map view.
    */

   /**
    * Menu 5 of screen 4 reacts only when this equals -7; this method never changes it.
    */




   // current and previous screen

   /**
    * Read as the gameState value restored when screen 29 is left.
    */

   // current and previous menu

   /**
    * Checked by matchTriple in menu 33. Any result other than -1, plus 130, is the tile unlocked,
    * so a result of 2 unlocks tile 132.
    */

   /**
    * choices[0] must reach 70 before a confirm in menu 32 of screen 7 takes effect. It is zeroed
    * both when that menu is entered and when it is left.
    */

   /**
    * eventTable[0][0] is the music resumed whenever a menu closes back to the field.
    * eventTable[1][0] is played after the full restore in menu 19.
    */

   /**
    * Played when screen 29 is left; a negative value starts nothing.
    */

   /**
    * restoreState and restoreGameState form the screen pair returned to after a successful
    * purchase in states 2 or 3. They are also used when backing out of menu 40 reached from menu
    * 35 or 41.
    */


   /**
    * Starts null and is read only on page 2 of menu 19, which compares [0][3] with [0][2]. It must
    * therefore be assigned before that page is confirmed.
    */

   /**
    * Indexed by state when the text order is built. It has seven entries, so state must stay in
    * 0..6 on that path.
    */

   /**
    * Static, so a state outside 0..6 reuses the id chosen by the previous purchase.
    */


   /**
    * Used only in the non-zero purchase mode, through buildOrder. Mode 0 uses the static
    * AudioPlayer helpers instead.
    */

   /**
    * panelArgs[0] holds the panel id shown by menu 36. Ids 61 to 64 are accepted, and opcode 67
    * sets 62.
    */

   /**
    * Loaded lazily by screen 42. Only null slots are loaded, so each image is read at most once
    * while the array holds it.
    */


   /**
    * Called once per frame. A transition made here only sets state, so the new screen's handler
    * first runs on the following call.
    */
   public final void update() {
      // Screen 29 waits only for flag -7. It then writes gameState[0] directly rather than through
      // setPair, leaving gameState[1] unchanged.
      if (this.gameState[0] == 29) {
         MathUtil game;
         if ((game = this).getFlag(-7) == 1) {
            game.setFlag(-7, 0);
            game.gameState[0] = game.lives;
            if (game.currentMusic >= 0) {
               game.playMusic(game.currentMusic, -1);
            }
         }
      } else if (!this.inputLocked) {
         MathUtil game;
         // While vars[44] is positive the menus are shut out. processEvent runs only when vars[47]
         // is positive, vars[68] is zero and vars[124] has expired. vars[124] falls by one per
         // frame at the end of this method, so a value of 3 holds the next event back for three
         // frames.
         if (this.vars[44] > 0) {
            if (this.vars[47] > 0) {
               if (this.vars[68] == 0) {
                  if (this.vars[124] <= 0) {
                     this.processEvent();
                  }
               }
            }
         } else {
            // Screen 4 hosts full-screen menus and screen 7 the field with its overlay menus. The
            // remaining screens handle a single prompt each.
            switch(this.gameState[0]) {
            case 4:
               // Runs for every menu of screen 4 before its own handler.
               this.updateCursor();
               switch(this.flags[0]) {
               case 1:
                  // Menu 1 advances the scene only when vars[73] is 1.
                  if (this.vars[73] == 1) {
                     this.handleMenuInput();
                  }
                  break;
               case 3:
                  // Flags -3 or 52 lower the music volume, and flags -4 or 54 raise it. Each change
                  // is saved at once.
                  if ((game = this).getFlag(-3) == 1 || game.getFlag(52) == 1) {
                     MediaPlayerHelper.adjustVolume((byte)1, false);
                     MediaPlayerHelper.saveState();
                     game.resetFlags();
                  } else if (game.getFlag(-4) == 1 || game.getFlag(54) == 1) {
                     MediaPlayerHelper.adjustVolume((byte)1, true);
                     MediaPlayerHelper.saveState();
                     game.resetFlags();
                  }

                  // Flags -7 or -11 return both pairs to their previous entries. Music resumes
                  // only if the restored menu is 1.
                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     game.resetFlags();
                     pushInt(game.gameState, game.gameState[1]);
                     pushByte(game.flags, game.flags[1]);
                     if (game.flags[0] == 1) {
                        game.playMusic(game.eventTable[0][0], -1);
                     }
                  }
                  break;
               case 4:
                  // Cycles vars[66] through 0..vars[67]-1 with wrap-around. With vars[67] = 2, as
                  // set by opcode 2 of menu 2, a step down from 0 gives -1, which becomes 1.
                  if ((game = this).getFlag(52) == 1 || game.getFlag(-3) == 1) {
                     game.resetFlags();
                     --game.vars[66];
                     if (game.vars[66] < 0) {
                        game.vars[66] = (short)(game.vars[67] - 1);
                     }
                  } else if (game.getFlag(-4) == 1 || game.getFlag(54) == 1) {
                     game.resetFlags();
                     ++game.vars[66];
                     if (game.vars[66] > game.vars[67] - 1) {
                        game.vars[66] = 0;
                     }
                  }

                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     game.resetFlags();
                     pushInt(game.gameState, game.gameState[1]);
                     pushByte(game.flags, game.flags[1]);
                     if (game.flags[0] == 1) {
                        game.playMusic(game.eventTable[0][0], -1);
                     }
                  }
                  break;
               case 5:
                  // Menu 5 acts only when animTick equals -7; it then returns to the previous
                  // screen and menu, as menu 3 does.
                  switch(this.animTick) {
                  case -7:
                     (game = this).resetFlags();
                     pushInt(game.gameState, game.gameState[1]);
                     pushByte(game.flags, game.flags[1]);
                     if (game.flags[0] == 1) {
                        game.playMusic(game.eventTable[0][0], -1);
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               // Menus 6, 12, 13 and 28 hand all their input to their own handlers.
               case 6:
                  this.handleInput();
                  break;
               case 11:
                  // Menu 11 confirms on flags -6, -5 or 53 and acts on the page chosen by
                  // codeSelectIndex. cursorIds 22 switches roles through changeRole, and 23
                  // applies items through useItem. The selected entry is
                  // menuScrollOffsets[page][0][0].
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     game.resetFlags();
                     switch(game.cursorIds[game.cursor2]) {
                     case 22:
                        switch(game.keyStates[game.cursor2]) {
                        case 0:
                           // A role can be chosen only if slotTable[slot][0] is positive. Picking
                           // the active role sets keySelectIndex 1 without calling changeRole,
                           // while another role is switched to and marked with keySelectIndex 0.
                           // Both end in keyStates 3.
                           if (game.slotTable[game.slotMap[game.animTimers[game.cursor2][0][0]]][0] > 0) {
                              if (game.player.stance == game.slotMap[game.animTimers[game.cursor2][0][0]]) {
                                 game.keyStates[game.cursor2] = 3;
                                 game.phase = 1;
                              } else {
                                 game.changeRole(game.slotMap[game.animTimers[game.cursor2][0][0]]);
                                 game.keyStates[game.cursor2] = 3;
                                 game.phase = 0;
                              }
                           }
                           break;
                        case 3:
                           // A confirm while in keyStates 3 returns the page to browsing.
                           game.keyStates[game.cursor2] = 0;
                           game.phase = 0;
                        }
                        break;
                     case 23:
                        switch(game.keyStates[game.cursor2]) {
                        case 0:
                           // Passes only for action ids 16..22 or 24..29 whose itemCounts entry is
                           // positive. Anything else, including id 23 or a count of 0, leaves the
                           // state unchanged.
                           if ((game.actionIds[game.animTimers[game.cursor2][0][0]] < 16 || game.actionIds[game.animTimers[game.cursor2][0][0]] > 22 || game.itemCounts[game.actionIds[game.animTimers[game.cursor2][0][0]]] <= 0) && (game.actionIds[game.animTimers[game.cursor2][0][0]] < 24 || game.actionIds[game.animTimers[game.cursor2][0][0]] > 29 || game.itemCounts[game.actionIds[game.animTimers[game.cursor2][0][0]]] <= 0)) {
                              break;
                           }

                           // Each id then moves either to keyStates 2, allowing use on the next
                           // confirm, or to 3 with keySelectIndex 1 or 2 recording the refusal.
                           // Ids 16..18 are refused when hp[0] is not below hp[1], for example hp
                           // 50 of 50.
                           if (game.actionIds[game.animTimers[game.cursor2][0][0]] >= 16 && game.actionIds[game.animTimers[game.cursor2][0][0]] <= 18) {
                              if (game.player.hp[0] >= game.player.hp[1]) {
                                 game.keyStates[game.cursor2] = 3;
                                 game.phase = 1;
                              } else {
                                 game.keyStates[game.cursor2] = 2;
                              }
                           } else if (game.actionIds[game.animTimers[game.cursor2][0][0]] == 19) {
                              if (game.player.mp[0] >= game.player.mp[1]) {
                                 game.keyStates[game.cursor2] = 3;
                                 game.phase = 1;
                              } else {
                                 game.keyStates[game.cursor2] = 2;
                              }
                           } else if (game.actionIds[game.animTimers[game.cursor2][0][0]] == 20) {
                              game.keyStates[game.cursor2] = 2;
                           } else if (game.actionIds[game.animTimers[game.cursor2][0][0]] == 22) {
                              if (game.stage != 0 && game.stage != 1 && game.stage != 2 && game.stage != 3) {
                                 game.keyStates[game.cursor2] = 2;
                              } else {
                                 game.keyStates[game.cursor2] = 3;
                                 game.phase = 1;
                              }
                           } else if (game.actionIds[game.animTimers[game.cursor2][0][0]] == 24) {
                              game.keyStates[game.cursor2] = 2;
                           } else if (game.actionIds[game.animTimers[game.cursor2][0][0]] == 25) {
                              game.keyStates[game.cursor2] = 2;
                           } else if (game.actionIds[game.animTimers[game.cursor2][0][0]] == 26) {
                              game.keyStates[game.cursor2] = 2;
                           } else if (game.actionIds[game.animTimers[game.cursor2][0][0]] == 27) {
                              if (game.player.turnDirection != -1) {
                                 if (game.player.fallDirection >= 5) {
                                    game.keyStates[game.cursor2] = 3;
                                    game.phase = 1;
                                 } else {
                                    game.keyStates[game.cursor2] = 2;
                                 }
                              } else {
                                 game.keyStates[game.cursor2] = 3;
                                 game.phase = 2;
                              }
                           } else if (game.actionIds[game.animTimers[game.cursor2][0][0]] == 28) {
                              if (game.player.lastDirection != 0 && game.player.lastDirection != 9) {
                                 if (game.player.ledgeDirection >= 5) {
                                    game.keyStates[game.cursor2] = 3;
                                    game.phase = 1;
                                 } else {
                                    game.keyStates[game.cursor2] = 2;
                                 }
                              } else {
                                 game.keyStates[game.cursor2] = 3;
                                 game.phase = 2;
                              }
                           } else if (game.actionIds[game.animTimers[game.cursor2][0][0]] == 29) {
                              if (game.player.wallDirection >= 6) {
                                 game.keyStates[game.cursor2] = 3;
                                 game.phase = 1;
                              } else {
                                 game.keyStates[game.cursor2] = 2;
                              }
                           }
                           break;
                        case 2:
                           // useItem runs before the follow-up checks, so the item's effect
                           // applies whichever branch is taken.
                           game.useItem(game.actionIds[game.animTimers[game.cursor2][0][0]]);
                           if (game.actionIds[game.animTimers[game.cursor2][0][0]] == 22) {
                              // On maps 16, 20 or 29, id 22 opens menu 32 of screen 7 with
                              // choices[0] cleared. On other maps it closes the menu, sets busy
                              // and starts a fade, with savedDialogState set to 3.
                              if (game.stage == 16 || game.stage == 20 || game.stage == 29) {
                                 game.initBattle();
                                 game.resetCursor();
                                 game.dirty = true;
                                 pushInt(game.gameState, 7);
                                 pushByte(game.flags, 32);
                                 game.choices[0] = 0;
                              } else {
                                 game.keyStates[game.cursor2] = 0;
                                 game.phase = 0;
                                 pushInt(game.gameState, 7);
                                 pushByte(game.flags, 0);
                                 game.dirty = false;
                                 game.inputLocked = true;
                                 game.startFade(2, 16, 2);
                                 game.nextScene = 3;
                              }

                              // Separately from the branch above, maps 13, 23 and 26 also refill
                              // hp and mp and call adjustLevel with skillRates[3].
                              if (game.stage == 13 || game.stage == 23 || game.stage == 26) {
                                 game.player.hp[0] = game.player.hp[1];
                                 game.player.mp[0] = game.player.mp[1];
                                 adjustLevel(game.player, game.player.levels[3]);
                              }
                           } else {
                              // Every other item ends in keyStates 3 with keySelectIndex 0.
                              game.keyStates[game.cursor2] = 3;
                              game.phase = 0;
                           }
                           break;
                        case 3:
                           game.keyStates[game.cursor2] = 0;
                           game.phase = 0;
                        }
                     }
                  }

                  // Back from menu 11 depends on keyStates. State 0 closes to the field and copies
                  // slotValues[0][codeTable[pose]] into slotValues[0][slotIndex[0]]. State 1 goes to
                  // 0. State 2 goes to 1 on the role page or 0 on the item page. State 3 ignores
                  // back.
                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     game.setFlag(-7, 0);
                     game.setFlag(-11, 0);
                     switch(game.keyStates[game.cursor2]) {
                     case 0:
                        pushInt(game.gameState, 7);
                        pushByte(game.flags, 0);
                        game.playMusic(game.eventTable[0][0], -1);
                        game.dirty = false;
                        game.imageSlots[0][game.slotIndex[0]] = game.imageSlots[0][game.codeTable[game.player.lastDirection]];
                        break;
                     case 1:
                        game.keyStates[game.cursor2] = 0;
                        break;
                     case 2:
                        if (game.cursorIds[game.cursor2] == 22) {
                           game.keyStates[game.cursor2] = 1;
                        }

                        if (game.cursorIds[game.cursor2] == 23) {
                           game.keyStates[game.cursor2] = 0;
                        }
                     }
                  }
                  break;
               case 12:
                  this.handleAction();
                  break;
               case 13:
                  this.handleKeys();
                  break;
               case 28:
                  this.handleButtons();
                  break;
               case 30:
                  // Menu 30 closes only when vars[39] is 0 and flag 48 is set. closeOverlay runs
                  // after the state pairs are switched.
                  if ((game = this).vars[39] == 0 && game.getFlag(48) == 1) {
                     game.setFlag(48, 0);
                     game.dirty = false;
                     pushInt(game.gameState, 7);
                     pushByte(game.flags, 0);
                     game.closeOverlay();
                  }
                  break;
               case 35:
                  // SMS purchase: 1 sending, 2 succeeded, 3 failed
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-6) == 1 || game.getFlag(-5) == 1) {
                     switch(game.purchaseStep) {
                     case 0:
                     case 4:
                        if (game.getFlag(-6) == 1) {
                           game.purchaseStep = 1;
                           boolean sent;
                           // Mode 0 builds the text from AudioPlayer's static tokens and the
                           // labels entry for state. State 2 uses order 1 and all other states use
                           // order 2. message[1] is the first argument to sendText and message[0]
                           // the second.
                           if (AudioPlayer.getMode() == 0) {
                              String[] message = game.state == 2 ? AudioPlayer.getOrder(1) : AudioPlayer.getOrder(2);
                              sent = SmsVerifier.sendText(
                                      message[1],
                                      message[0]
                                              + " 58 082 APP_ID "
                                              + AudioPlayer.getUserToken()
                                              + " "
                                              + AudioPlayer.getDeviceToken()
                                              + " "
                                              + AudioPlayer.getVersionToken()
                                              + " "
                                              + AudioPlayer.getChannelToken()
                                              + " "
                                              + AudioPlayer.getCarrierToken()
                                              + " "
                                              + labels[game.state]
                                              + " "
                                              + '0'
                                              + (game.state + 1)
                                              + " APP_ID"
                              );
                           } else {
                              // Other modes map state to a soundId for buildOrder: state 0 gives
                              // 1, state 2 gives 2, states 1, 4 and 6 give 3, and states 3 and 5
                              // give 4.
                              switch(game.state) {
                              case 0:
                                 sequence = 1;
                                 break;
                              case 1:
                                 sequence = 3;
                                 break;
                              case 2:
                                 sequence = 2;
                                 break;
                              case 3:
                                 sequence = 4;
                                 break;
                              case 4:
                                 sequence = 3;
                                 break;
                              case 5:
                                 sequence = 4;
                                 break;
                              case 6:
                                 sequence = 3;
                                 break;
                              default:
                                 break;
                              }

                              String[] message = audio.buildOrder(sequence, 58);
                              sent = SmsVerifier.sendText(message[1], message[0]);
                           }

                           // On success the state is saved first when vars[34] is negative, and
                           // then tick runs. The purchase itself is applied by a later confirm in
                           // sub-state 2.
                           if (sent) {
                              game.purchaseStep = 2;
                              if (game.vars[34] < 0) {
                                 game.saveState();
                              }

                              game.tick();
                           } else {
                              game.purchaseStep = 3;
                           }
                        }
                        break;
                     case 2:
                        // A later confirm applies the purchase for state. State 0 clears vars[47],
                        // vars[44] and eventId[0], resets the scene and unlocks tile 241.
                        // States 1, 5, 6 and 7 return to the field, with 1 and 6 restarting the
                        // music. States 2 and 3 restore the saved restoreGameState and
                        // restoreState pair.
                        switch(game.state) {
                        case 0:
                           game.releaseRoleImages(57);
                           game.vars[47] = 0;
                           game.vars[44] = 0;
                           game.eventId[0] = 0;
                           game.finishEvent();
                           game.unlockTile(241);
                           break;
                        case 1:
                           game.dirty = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.flags, 0);
                           game.playMusic(game.eventTable[0][0], -1);
                           break;
                        case 2:
                        case 3:
                           pushInt(game.gameState, game.moveTicks);
                           pushByte(game.flags, game.savedDialogState);
                           break;
                        // State 4 records itemBought and then falls through to the same return as
                        // state 7.
                        case 4:
                           game.bossTriggered = true;
                        case 7:
                           game.dirty = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.flags, 0);
                           break;
                        case 5:
                           game.dirty = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.flags, 0);
                           break;
                        case 6:
                           game.dirty = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.flags, 0);
                           game.playMusic(game.eventTable[0][0], -1);
                           break;
                        default:
                           break;
                        }
                        // The sub-state goes back to 0 after any result, so another send can
                        // start.
                        game.purchaseStep = 0;
                        break;
                     case 3:
                        // After a failure, a confirm only resets the sub-state and restarts the
                        // music, staying on this menu.
                        game.purchaseStep = 0;
                        game.playMusic(game.eventTable[0][0], -1);
                        break;
                     default:
                        break;
                     }

                     // resetFlags runs after every confirm branch, so a -5 or 53 press never stays
                     // latched.
                     game.resetFlags();
                  } else if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     game.resetFlags();
                     switch(game.purchaseStep) {
                     case 0:
                     case 4:
                        switch(game.state) {
                        case 0:
                           game.dirty = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.flags, 0);
                           game.unlockTile(254);
                           break;
                        case 1:
                        case 2:
                           pushInt(game.gameState, game.gameState[1]);
                           pushByte(game.flags, game.flags[1]);
                           break;
                        case 3:
                        case 4:
                           pushInt(game.gameState, game.gameState[1]);
                           pushByte(game.flags, game.flags[1]);
                           break;
                        case 5:
                           game.dirty = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.flags, 0);
                           break;
                        case 6:
                           game.setAnimation((Actor) game.player, 0, 0);
                           game.dirty = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.flags, 0);
                           break;
                        case 7:
                           game.dirty = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.flags, 0);
                           break;
                        default:
                           break;
                        }
                        break;
                     case 2:
                     case 3:
                        game.playMusic(game.eventTable[0][0], -1);
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               case 36:
                  // Only panel ids 61 to 64 are shown; any other value of panelArgs[0] leaves this
                  // menu idle.
                  switch(hiScores[0]) {
                  case 61:
                  case 62:
                  case 63:
                  case 64:
                     this.handleKeyEvent(hiScores[0]);
                     break;
                  default:
                     break;
                  }
                  break;
               case 37:
                  this.handleMenu();
                  break;
               case 40:
                  // menuIds[renderer.focusIndex] picks the action. 50 and 51 start stages 2 and 3. 52
                  // sets vars[131] to 1 and opens menu 41 with a fresh cursor and selection.
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     switch(game.menuIds[game.renderer.focusIndex]) {
                     case 50:
                        game.beginStage(2);
                        break;
                     case 51:
                        game.beginStage(3);
                        break;
                     case 52:
                        game.vars[131] = 1;
                        game.resetCursor();
                        game.initBattle();
                        game.renderer.updateScrollWidths();
                        pushInt(game.gameState, 4);
                        pushByte(game.flags, 41);
                     }

                     game.resetFlags();
                  }

                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     // When the previous menu was 35 or 41 of screen 4, back uses the saved
                     // restore pair instead of the previous entries.
                     if (game.gameState[1] == 4 && game.flags[1] == 35 || game.gameState[1] == 4 && game.flags[1] == 41) {
                        pushInt(game.gameState, game.moveTicks);
                        pushByte(game.flags, game.savedDialogState);
                     } else {
                        pushInt(game.gameState, game.gameState[1]);
                        pushByte(game.flags, game.flags[1]);
                     }
                  }

                  // Flags -1 or 50 move the highlight up with wrap-around; with three menuIds,
                  // focusIndex 0 becomes 2.
                  if (game.getFlag(-1) == 1 || game.getFlag(50) == 1) {
                     if (game.renderer.focusIndex <= 0) {
                        game.renderer.focusIndex = game.menuIds.length - 1;
                     } else {
                        --game.renderer.focusIndex;
                     }
                  }

                  // Flags -2 or 56 move it down, and at the last entry it wraps to 0.
                  if (game.getFlag(-2) == 1 || game.getFlag(56) == 1) {
                     if (game.renderer.focusIndex >= game.menuIds.length - 1) {
                        game.renderer.focusIndex = 0;
                     } else {
                        ++game.renderer.focusIndex;
                     }
                  }

                  // All flags are cleared on every frame in this menu, so a key not handled above
                  // is dropped.
                  game.resetFlags();
                  break;
               case 41:
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     // actionTypes 56 to 60 all start stage 4, storing the id minus 56 in
                     // vars[128]; for example, 58 stores 2.
                     switch(game.actionTypes[game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0]]) {
                     case 56:
                        game.vars[128] = 0;
                        game.beginStage(4);
                        break;
                     case 57:
                        game.vars[128] = 1;
                        game.beginStage(4);
                        break;
                     case 58:
                        game.vars[128] = 2;
                        game.beginStage(4);
                        break;
                     case 59:
                        game.vars[128] = 3;
                        game.beginStage(4);
                        break;
                     case 60:
                        game.vars[128] = 4;
                        game.beginStage(4);
                     }

                     game.resetFlags();
                  }

                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     // Coming from menu 35, back depends on vars[131]. A value of 1 reopens menu
                     // 40 at its first entry, 2 returns to the field, and any other value stays
                     // here.
                     if (game.gameState[1] == 4 && game.flags[1] == 35) {
                        if (game.vars[131] == 1) {
                           pushInt(game.gameState, 4);
                           pushByte(game.flags, 40);
                           game.renderer.focusIndex = 0;
                        } else if (game.vars[131] == 2) {
                           game.dirty = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.flags, 0);
                        }
                     } else {
                        pushInt(game.gameState, game.gameState[1]);
                        pushByte(game.flags, game.flags[1]);
                     }
                  }

                  game.resetFlags();
                  break;
               case 43:
                  // Menu 43 hands control to the renderer after stopping the music. Back goes to
                  // menu 1 of screen 4.
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     game.resetFlags();
                     game.stopMusic();
                     game.renderer.requestStop();
                  }

                  if (game.getFlag(-7) == 1) {
                     game.resetFlags();
                     pushInt(game.gameState, 4);
                     pushByte(game.flags, 1);
                  }
                  break;
               case 50:
                  // Menu 50 confirms through nextTurn and backs out to menu 2 of screen 7.
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     game.resetFlags();
                     game.nextTurn();
                  }

                  if (game.getFlag(-7) == 1) {
                     game.resetFlags();
                     pushInt(game.gameState, 7);
                     pushByte(game.flags, 2);
                  }
                  break;
               default:
                  break;
               }
               break;
            case 7:
               switch(this.flags[0]) {
               case 0:
                  // The field takes input only while vars[58] is 0. Each block below tests its own
                  // flag, so several can act in one frame, and later blocks see menuOpen already
                  // set by earlier ones.
                  if (this.vars[58] == 0) {
                     // Flag -6 opens menu 2 with the cursor placed on entry 4 and the music
                     // stopped.
                     if ((game = this).getFlag(-6) == 1) {
                        game.setFlag(-6, 0);
                        game.clearEvent();
                        game.dirty = true;
                        pushByte(game.flags, 2);
                        game.initBattle();
                        game.resetCursor();
                        game.stopMusic();
                        game.animTimers[0][0][0] = 4;
                     }

                     // Flag 48 opens the map view, menu 13. The camera position is divided by 320
                     // and shifted by roomInfo for the current map: cameraPos[0] = 1000 on
                     // roomId 2 gives 3 + roomInfo[11].
                     if (game.getFlag(48) == 1) {
                        game.setFlag(48, 0);
                        game.resetFlags();
                        game.initBattle();
                        game.vars[17] = (short)(game.cameraPos[0] / 320 + game.roomInfo[game.roomId * 5 + 1]);
                        game.vars[18] = (short)(game.cameraPos[1] / 320 + game.roomInfo[game.roomId * 5 + 2]);
                        game.clearEvent();
                        game.dirty = true;
                        pushInt(game.gameState, 7);
                        pushByte(game.flags, 13);
                     }

                     // Flag -7 opens the item menu (4, 11) with lists refreshed for page 0.
                     if (game.getFlag(-7) == 1) {
                        game.setFlag(-7, 0);
                        game.resetFlags();
                        game.clearEvent();
                        game.stopMusic();
                        game.resetCursor();
                        game.initBattle();
                        game.dirty = true;
                        pushInt(game.gameState, 4);
                        game.refreshLists(0);
                        pushByte(game.flags, 11);
                        game.counters[0] = 0;
                     }

                     // Flag 42 calls resetState only when itemCounts[3] is exactly 1. Flag 35 is
                     // only cleared.
                     if (game.itemCounts[3] == 1 && game.getFlag(42) == 1) {
                        game.setFlag(42, 0);
                        game.resetFlags();
                        game.resetState();
                     }

                     if (game.getFlag(35) == 1) {
                        game.setFlag(35, 0);
                        game.resetFlags();
                     }

                     // Field actions run only when no menu is open and player.locks[9] is clear.
                     if (!game.dirty && !game.player.keyStates[9]) {
                        game.updateActions();
                     }
                  }
                  break;
               case 2:
                  this.updateCursor();
                  // Menu 2 dispatches on the opcode of the highlighted entry.
                  if ((game = this).getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                     switch(game.opcodes[game.animTimers[game.cursor2][game.keyStates[game.cursor2]][0]]) {
                     // Opcode 2 prepares menu 4 to cycle vars[66] over two values.
                     case 2:
                        game.stopMusic();
                        game.vars[66] = 0;
                        game.vars[67] = 2;
                        game.initBattle();
                        pushInt(game.gameState, 4);
                        pushByte(game.flags, 4);
                        break;
                     case 6:
                        game.stopMusic();
                        pushInt(game.gameState, 4);
                        pushByte(game.flags, 3);
                        break;
                     case 20:
                        pushInt(game.gameState, 4);
                        pushByte(game.flags, 50);
                        break;
                     // Opcode 26 closes back to the field. Opcode 30 opens the map view exactly as
                     // flag 48 does from the field.
                     case 26:
                        pushByte(game.flags, 0);
                        game.playMusic(game.eventTable[0][0], -1);
                        game.dirty = false;
                        break;
                     case 30:
                        game.playMusic(game.eventTable[0][0], -1);
                        game.dirty = true;
                        pushInt(game.gameState, 7);
                        pushByte(game.flags, 13);
                        game.initBattle();
                        game.vars[17] = (short)(game.cameraPos[0] / 320 + game.roomInfo[game.roomId * 5 + 1]);
                        game.vars[18] = (short)(game.cameraPos[1] / 320 + game.roomInfo[game.roomId * 5 + 2]);
                        break;
                     // Opcode 31 saves through saveState2, and opcode 33 calls resetState only
                     // when itemCounts[3] is 1. Both leave the menu open.
                     case 31:
                        game.saveState2();
                        break;
                     case 33:
                        if (game.itemCounts[3] == 1) {
                           game.resetState();
                        }
                        break;
                     // Opcode 67 shows panel 62 through menu 36 of screen 4.
                     case 67:
                        hiScores[0] = 62;
                        pushInt(game.gameState, 4);
                        pushByte(game.flags, 36);
                     }

                     game.resetFlags();
                  }

                  // Back closes to the field from any entry.
                  if (game.getFlag(-7) == 1 || game.getFlag(-11) == 1) {
                     pushByte(game.flags, 0);
                     game.playMusic(game.eventTable[0][0], -1);
                     game.dirty = false;
                     game.resetFlags();
                  }
                  break;
               case 13:
                  this.handleKeys();
                  break;
               case 19:
                  // Menu 19 has three pages, chosen by keySelectIndex.
                  if ((game = this).phase == 0) {
                     if (game.getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                        // With vars[123] = 1, a confirm runs event 3 and moves to map 3 on screen
                        // 35. savedDialogState is set to 3 just before it is copied into stage.
                        if (game.vars[123] == 1) {
                           game.nextScene = 3;
                           game.onEvent(3);
                           game.vars[47] = 0;
                           game.vars[44] = 0;
                           game.eventId[0] = 0;
                           game.stage = game.nextScene;
                           game.roomId = 0;
                           pushInt(game.gameState, 35);
                           game.counters2[2] = 0;
                        } else if (game.vars[123] == 2) {
                           game.resetFlags();
                           --game.itemCounts[21];
                           game.player.hp[0] = game.player.hp[1];
                           game.player.mp[0] = game.player.mp[1];
                           game.player.keyStates[1] = false;
                           game.player.hit = true;
                           updateMap(game.player, 0, 0);
                           game.timers[0] = 10;
                           game.drawPart(game.player, 19, 79, 0, 0, game.player.facing, 28, 1, 1, -1, 1, 0);
                           game.player.statusTimers[0] = 2;
                           game.dirty = false;
                           pushInt(game.gameState, 7);
                           pushByte(game.flags, 0);
                           game.playMusic(game.eventTable[1][0], -1);
                        }
                     }

                     // Back on page 0 acts only when vars[123] is 2. enemies is set to null and
                     // the game moves to screen 32 with the music stopped.
                     if (game.getFlag(-7) == 1 && game.vars[123] == 2) {
                        game.resetFlags();
                        game.dirty = false;
                        game.enemies = null;
                        pushInt(game.gameState, 32);
                        game.counters2[2] = 0;
                        game.stopMusic();
                     }
                  } else if (game.phase == 1) {
                     // Page 1 repeats the same restore on confirm, while back moves to page 2
                     // instead of leaving.
                     if (game.getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                        game.resetFlags();
                        --game.itemCounts[21];
                        game.player.hp[0] = game.player.hp[1];
                        game.player.mp[0] = game.player.mp[1];
                        game.player.keyStates[1] = false;
                        game.player.hit = true;
                        updateMap(game.player, 0, 0);
                        game.timers[0] = 10;
                        game.drawPart(game.player, 19, 79, 0, 0, game.player.facing, 28, 1, 1, -1, 1, 0);
                        game.player.statusTimers[0] = 2;
                        game.dirty = false;
                        pushInt(game.gameState, 7);
                        pushByte(game.flags, 0);
                        game.playMusic(game.eventTable[1][0], -1);
                     }

                     if (game.getFlag(-7) == 1) {
                        game.phase = 2;
                        game.setFlag(-7, 0);
                     }
                  } else if (game.phase == 2) {
                     // The && test reads battleStats only once a confirm flag is set. Stage 1
                     // starts only when battleStats[0][3] is at least battleStats[0][2].
                     if ((game.getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) && battleStats[0][3] >= battleStats[0][2]) {
                        game.beginStage(1);
                     }

                     if (game.getFlag(-7) == 1) {
                        game.resetFlags();
                        game.dirty = false;
                        game.enemies = null;
                        pushInt(game.gameState, 32);
                        game.counters2[2] = 0;
                        game.stopMusic();
                     }
                  }

                  // Only these four flags are cleared, so other latched flags survive into the
                  // next frame.
                  game.setFlag(53, 0);
                  game.setFlag(-6, 0);
                  game.setFlag(-7, 0);
                  game.setFlag(-5, 0);
                  break;
               case 23:
                  // Menus 23, 25 and 31 close to the field on any of four flags and reset
                  // eventId[0].
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1 || game.getFlag(-7) == 1) {
                     game.resetFlags();
                     game.dirty = false;
                     pushInt(game.gameState, 7);
                     pushByte(game.flags, 0);
                     game.eventId[0] = 0;
                  }
                  break;
               case 24:
                  // Menu 24 opens menu 28 of screen 4 after clearing one slotTable column chosen
                  // by the player's job. Job 2 clears column 3, job 3 clears 5 and job 4 clears 7,
                  // each also setting the first two entries of the cursor triple to 0, 1 or 2.
                  // Other jobs skip both steps.
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1 || game.getFlag(-7) == 1) {
                     game.resetFlags();
                     game.resetCursor();
                     game.initBattle();
                     game.renderer.updateScrollWidths();
                     game.keyStates[game.cursor2] = 1;
                     game.phase = 0;
                     if (game.player.job == 2) {
                        game.slotTable[game.player.stance][3] = 0;
                        game.animTimers[0][0][0] = 0;
                        game.animTimers[0][0][1] = 0;
                        game.animTimers[0][0][2] = 0;
                     } else if (game.player.job == 3) {
                        game.slotTable[game.player.stance][5] = 0;
                        game.animTimers[0][0][0] = 1;
                        game.animTimers[0][0][1] = 1;
                        game.animTimers[0][0][2] = 0;
                     } else if (game.player.job == 4) {
                        game.slotTable[game.player.stance][7] = 0;
                        game.animTimers[0][0][0] = 2;
                        game.animTimers[0][0][1] = 2;
                        game.animTimers[0][0][2] = 0;
                     }

                     game.vars[32] = 0;
                     game.stopMusic();
                     game.dirty = true;
                     game.refreshLists(1);
                     pushInt(game.gameState, 4);
                     pushByte(game.flags, 28);
                     game.renderer.updateScrollWidths();
                  }
                  break;
               case 25:
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1 || game.getFlag(-7) == 1) {
                     game.resetFlags();
                     game.dirty = false;
                     pushInt(game.gameState, 7);
                     pushByte(game.flags, 0);
                     game.eventId[0] = 0;
                  }
                  break;
               case 31:
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1 || game.getFlag(-7) == 1) {
                     game.resetFlags();
                     game.dirty = false;
                     pushInt(game.gameState, 7);
                     pushByte(game.flags, 0);
                     game.eventId[0] = 0;
                  }
                  break;
               case 32:
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1) {
                     // choices[0] must be at least 70. Below that, the confirm is ignored and the
                     // flags stay set.
                     if (game.choices[0] >= 70) {
                        // The event depends on the map: 13, 23 or 26 run event 2, 16 or 29 run
                        // event 3, and 20 runs event 4. Other maps run none but still move on to
                        // screen 35.
                        if (game.stage != 13 && game.stage != 23 && game.stage != 26) {
                           if (game.stage == 16 || game.stage == 29) {
                              game.onEvent(3);
                           } else if (game.stage == 20) {
                              game.onEvent(4);
                           }
                        } else {
                           game.onEvent(2);
                        }

                        game.phases[0] = 3;
                        game.nextScene = 3;
                        game.resetFlags();
                        game.dirty = false;
                        game.vars[47] = 0;
                        game.vars[44] = 0;
                        game.eventId[0] = 0;
                        game.stage = game.nextScene;
                        game.roomId = 0;
                        pushInt(game.gameState, 35);
                        game.counters2[2] = 0;
                        game.choices[0] = 0;
                     }
                  }
                  break;
               case 33:
                  if ((game = this).getFlag(53) == 1 || game.getFlag(-5) == 1 || game.getFlag(-6) == 1) {
                     // Input waits until renderer.animTick reaches 84.
                     if (game.renderer.animTick >= 84) {
                        pushByte(game.flags, 0);
                        pushInt(game.gameState, 7);
                        game.dirty = false;
                        // Returns to the field in either case; only a matching triple unlocks a
                        // tile.
                        if (matchTriple(game.comboIndices) != -1) {
                           game.unlockTile(matchTriple(game.comboIndices) + 130);
                        }
                     }
                  }
                  break;
               case 34:
                  // Back closes this menu only when scrollY is not negative and advanceScroll
                  // returns true. vars[127] then picks tile 39 for 1 or 255 for 2, and is cleared
                  // afterwards.
                  if ((game = this).getFlag(-7) == 1 && game.renderer.scrollY >= 0) {
                     if (game.advanceScroll()) {
                        pushInt(game.gameState, 7);
                        pushByte(game.flags, 0);
                        game.inputLocked = false;
                        game.dirty = true;
                        if (game.vars[127] == 1) {
                           game.unlockTile(39);
                        } else if (game.vars[127] == 2) {
                           game.unlockTile(255);
                        }

                        game.vars[127] = 0;
                     }
                  }
                  break;
               default:
                  break;
               }
               break;
            case 27:
               // Screen 27 runs the stage on flag -7.
               if ((game = this).getFlag(-7) == 1) {
                  game.setFlag(-7, 0);
                  game.runStage();
               }
               break;
            case 28:
               // Screen 28 moves on with -7 only once sceneActor.actionId is 55 and vars[74] has
               // reached 0. vars[74] is not lowered in this method.
               if ((game = this).activeBoss.levelIndex == 55) {
                  if (game.vars[74] == 0 && game.getFlag(-7) == 1) {
                     game.setFlag(-7, 0);
                     game.nextTurn();
                     game.eventId[0] = 0;
                  }
               }
               break;
            case 42: {
               game = this;
               // The images are loaded before input is checked, so both are present even if a key
               // is handled on the first frame.
               String[] fileNames = new String[]{"sign_0", "sign_1"};

               for (int i = 0; i < bannerImages.length; ++i) {
                  if (bannerImages[i] == null) {
                     bannerImages[i] = Utils.loadImage("/QQTuiJian/" + fileNames[i] + ".png");
                  }
               }

               // Accept restores and decline mutes the music volume through MediaPlayerHelper (saved
               // at once); both then share the same exit. They start sequence 55 and go to screen 28, setting the
               // vars[74] wait to 1000 when vars[34] is negative or 25 otherwise.
               if (game.getFlag(-6) == 1 || game.getFlag(-5) == 1 || game.getFlag(53) == 1) {
                  game.resetFlags();
                  MediaPlayerHelper.restoreVolume(1);
                  MediaPlayerHelper.saveState();
                  game.counters2[0] = game.counters2[1];
                  clearSpriteCache(29);
                  game.releaseRoleImages(29);
                  game.playMusic(4, -1);
                  game.startSequence(55);
                  pushInt(game.gameState, 28);
                  pushByte(game.flags, 0);
                  game.dirty = false;
                  if (game.vars[34] < 0) {
                     game.vars[74] = 1000;
                  } else {
                     game.vars[74] = 25;
                  }
               }

               // The decline path differs only in calling resetVolume instead of restoreVolume.
               if (game.getFlag(-7) == 1) {
                  game.resetFlags();
                  MediaPlayerHelper.resetVolume(1);
                  MediaPlayerHelper.saveState();
                  game.counters2[0] = game.counters2[1];
                  clearSpriteCache(29);
                  game.releaseRoleImages(29);
                  game.playMusic(4, -1);
                  game.startSequence(55);
                  pushInt(game.gameState, 28);
                  pushByte(game.flags, 0);
                  game.dirty = false;
                  if (game.vars[34] < 0) {
                     game.vars[74] = 1000;
                  } else {
                     game.vars[74] = 25;
                  }
               }
               break;
            }
            default:
               break;
            }
         }
      }

      // vars[3] delays updateState: with vars[3] = 2, the next two frames only count down and the
      // third calls it.
      if (this.vars[3] > 0) {
         --this.vars[3];
      } else {
         this.updateState();
      }

      // vars[29] falls on every frame with no floor. Once it is 0 or less, viewportDelay is set to
      // 80 on every frame.
      --this.vars[29];
      // vars[124] stops at 0, which lets processEvent run again above.
      if (this.vars[124] > 0) {
         --this.vars[124];
      }

      if (this.vars[29] <= 0) {
         this.viewportDelay = 80;
      }

      // Play time advances only while playTime[0] is below playTime[2]. playTime[1] counts frames,
      // and every 45000 frames adds one to playTime[0].
      if (this.playTime[0] < this.playTime[2]) {
         ++this.playTime[1];
         if (this.playTime[1] >= 45000) {
            ++this.playTime[0];
            this.playTime[1] = 0;
            // The thresholds are checked on each rollover, so after the fifth unit both 121 and
            // 122 are unlocked again. unlockTile is called repeatedly for tiles already reached.
            if (this.playTime[0] >= 2) {
               this.unlockTile(121);
            }

            if (this.playTime[0] >= 5) {
               this.unlockTile(122);
            }

            if (this.playTime[0] >= 10) {
               this.unlockTile(123);
            }
         }
      }

   }

}
