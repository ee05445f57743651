/*
 * Runs the menu layer: the intro, logo and splash sequence, and the menu screens for main menu,
 * options, game settings, help pages, the in-game spell list, credits, the game-end summary and
 * two yes/no prompts. All state is static and keyed by the integer in screen. setScreen rebuilds
 * the items Vector for a new screen and then calls refreshItems to copy enabled flags and option
 * indexes from Archon and BoardCanvas. paint reads screen to draw that screen's decorations,
 * title, soft keys and item list, and handleKey moves the selection or calls setScreen. tick is
 * called repeatedly to advance the splash timers and animation counters, and initItems must run
 * before setScreen does any work.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and helper is static, so the instance made by the constructor only supplies paint,
 * paintScreen, handleKey and handleSpellMenu, which all share the static state below.
 */
final class MenuScreen {
   /**
    * Wrap width for help text in prepareHelpPage. The 148 set first is overwritten at the end of
    * the static block with Archon.screenWidth - 6, read when this class is initialised.
    */
   static int textWidth;
   /**
    * Code of the screen being shown. The codes used are 0, 24, 48, 72, 96, 120, 192, 216 and 240;
    * 444 is acted on in paint and 999 is handled in setScreen.
    */
   static int screen;
   /**
    * Overwritten on every setScreen call. It picks the first selection and the music call on
    * return to screen 0, and it is the screen that soft right on help goes back to.
    */
   static int previousScreen;
   /**
    * Index into items of the row drawn as selected and framed by the highlight rectangle.
    */
   static int selectedIndex;
   /**
    * Spell-menu row shared with help. Help pages 20 to 25 write it, and setScreen(24) reads it
    * back when coming from screen 96.
    */
   static int spellRow;
   /**
    * MenuItem list of the current screen. setScreen empties and refills it, and the painting and
    * selection code read it by index.
    */
   static Vector items;
   static int width;
   static int height;
   static Archon midlet;
   static boolean menuToggle;
   /**
    * True while the revive row's fallen-piece picker is open on screen 24; setScreen clears it.
    */
   static boolean pickingFallen;
   /**
    * Slot of BoardCanvas.fallenPieces shown in the picker; setScreen resets it to 0.
    */
   static int fallenIndex;
   /**
    * Animation frame 0 to 3, advanced by updateCounters and used for unit sprites and the
    * highlight fade.
    */
   static int animFrame;
   /**
    * Cycles 0, 1, 2, so animFrame moves on only once every third tick.
    */
   static int tickCounter;
   /**
    * Start time of the current intro phase, reset when the logo gives way to the splash.
    */
   static long splashStart;
   /**
    * Splash length in milliseconds. The logo phase lasts half of it, and paint adds the time spent
    * loading the splash image.
    */
   static long splashDuration;
   /**
    * Counts 100 ms steps on the credits and game-end screens. paintCredits turns it into a page
    * number in blocks of 25.
    */
   static int creditsTime;
   /**
    * While true on screen 120, tick returns to the main menu, and updateCounters stops advancing
    * creditsTime.
    */
   static boolean returnPending;
   /**
    * Time of the last creditsTime step, used to space the steps at least 100 ms apart.
    */
   static long lastCreditsTick;
   /**
    * First wrapped help line shown, kept between 0 and lineCount - 6 by the Up and Down keys.
    */
   static int scrollOffset;
   /**
    * Number of wrapped lines of the current help text, set by prepareHelpPage.
    */
   static int lineCount;
   static MenuItem creditsItem;
   static MenuItem helpItem;
   static MenuItem optionsItem;
   static MenuItem languageItem;
   static MenuItem quitItem;
   static MenuItem sideItem;
   static MenuItem firstMoveItem;
   static MenuItem musicItem;
   static MenuItem startItem;
   static MenuItem difficultyItem;
   static MenuItem continueItem;
   static MenuItem newGameItem;
   static MenuItem summonItem;
   static MenuItem teleportItem;
   static MenuItem swapItem;
   static MenuItem eclipseItem;
   static MenuItem reviveItem;
   static MenuItem healItem;
   static MenuItem imprisonItem;
   static MenuItem backItem;
   /**
    * Scratch buffer that is reused for the help screen's health line, so painting does not build a
    * new buffer each frame.
    */
   static StringBuffer textBuffer;

   static {
      textWidth = 148;
      screen = 0;
      previousScreen = 0;
      selectedIndex = 0;
      spellRow = 0;
      items = new Vector();
      menuToggle = false;
      pickingFallen = false;
      fallenIndex = 0;
      animFrame = 0;
      tickCounter = 0;
      splashDuration = 4000L;
      creditsTime = 0;
      returnPending = false;
      lastCreditsTick = 0L;
      textBuffer = new StringBuffer(16);
      textWidth = Archon.screenWidth - 6;
   }

   /**
    * Keeps the owner cast to Archon, so the owner must be an Archon. Also copies the screen size
    * used by all drawing here.
    */
   public MenuScreen(MIDlet owner) {
      midlet = (Archon)owner;
      width = Archon.screenWidth;
      height = Archon.screenHeight;
   }

   /**
    * Builds every menu row once, then opens the main menu. The first four constructor arguments
    * are the x, y, width and height that paintScreen reads back for the highlight frame and
    * layout; the fifth and each addOption value are passed to MenuItem as they stand.
    */
   static void initItems() {
      sideItem = new MenuItem(62, 32, 60, 13, 13, Archon.menuFont);
      firstMoveItem = new MenuItem(62, 50, 60, 13, 13, Archon.menuFont);
      difficultyItem = new MenuItem(50, 68, 70, 13, 17, Archon.menuFont);
      continueItem = new MenuItem(21, 27, 86, 13, 18, Archon.menuFont);
      newGameItem = new MenuItem(21, 43, 86, 13, 19, Archon.menuFont);
      helpItem = new MenuItem(21, 59, 86, 13, 3, Archon.menuFont);
      optionsItem = new MenuItem(21, 75, 86, 13, 54, Archon.menuFont);
      quitItem = new MenuItem(21, 91, 86, 13, 12, Archon.menuFont);
      languageItem = new MenuItem(21, 27, 86, 13, 191, Archon.menuFont);
      creditsItem = new MenuItem(21, 43, 86, 13, 11, Archon.menuFont);
      musicItem = new MenuItem(21, 59, 86, 13, 14, Archon.menuFont);
      new MenuItem(21, 75, 86, 13, 2, Archon.menuFont);
      // A second option lets musicItem show index 0 for music off and 1 for on, as refreshItems
      // sets it.
      musicItem.addOption(15);

      // Gives languageItem four options, 191 to 194, so its index can follow Strings.language from
      // 0 to 3.
      int i;
      for(i = 1; i < 4; ++i) {
         languageItem.addOption(191 + i);
      }

      languageItem.setIndex(Strings.language);
      startItem = new MenuItem(79, 91, 34, 13, 16, Archon.menuFont);
      // Spell rows sit in two columns at x 6 and 65. Summon alone spans the full 116 width on the
      // top row.
      summonItem = new MenuItem(6, 28, 116, 13, 55, Archon.smallFont);
      imprisonItem = new MenuItem(6, 44, 57, 13, 56, Archon.smallFont);
      healItem = new MenuItem(65, 44, 57, 13, 57, Archon.smallFont);
      teleportItem = new MenuItem(6, 60, 57, 13, 58, Archon.smallFont);
      swapItem = new MenuItem(65, 60, 57, 13, 59, Archon.smallFont);
      reviveItem = new MenuItem(6, 76, 57, 13, 60, Archon.smallFont);
      eclipseItem = new MenuItem(65, 76, 57, 13, 61, Archon.smallFont);
      // sideItem and firstMoveItem end with three options each (13, 20, 21 and 16, 20, 21), so
      // their indexes run 0 to 2. The highlight colour code tests sideOption for 0, 1 and anything
      // else.
      sideItem.addOption(20);
      sideItem.addOption(21);
      firstMoveItem.addOption(20);
      firstMoveItem.addOption(21);
      difficultyItem.addOption(22);
      difficultyItem.addOption(23);
      // startItem has options 16 and 24. setScreen(48) sets it to index 1 each time the settings
      // screen opens.
      startItem.addOption(24);
      // startItem is now non-null, so setScreen passes its guard and builds the main menu.
      setScreen(0);
   }

   /**
    * Called at the end of each screen rebuild in setScreen. Spell rows use array slots 5 revive, 2
    * teleport, 4 swap, 3 eclipse, 1 heal, 6 summon and 0 imprison, the same numbering
    * handleSpellMenu writes into BoardCanvas.spellSlot.
    */
   private static void refreshItems() {
      // The disabled flag marks an item that selectNext and selectPrevious pass over. Continue
      // is skipped while no game is in progress.
      continueItem.disabled = !Archon.gameInProgress;
      if(Archon.musicOff) {
         musicItem.setIndex(0);
      } else {
         musicItem.setIndex(1);
      }

      sideItem.setIndex(Archon.sideOption);
      firstMoveItem.setIndex(Archon.firstMoveOption);
      difficultyItem.setIndex(Archon.difficulty);
      // items whose spell slot is empty (20) are skipped
      if(BoardCanvas.playerSide == 0) {
         if(BoardCanvas.lightSpells[5] == 20) {
            reviveItem.disabled = true;
         } else {
            reviveItem.disabled = false;
         }

         if(BoardCanvas.lightSpells[2] == 20) {
            teleportItem.disabled = true;
         } else {
            teleportItem.disabled = false;
         }

         if(BoardCanvas.lightSpells[4] == 20) {
            swapItem.disabled = true;
         } else {
            swapItem.disabled = false;
         }

         if(BoardCanvas.lightSpells[3] == 20) {
            eclipseItem.disabled = true;
         } else {
            eclipseItem.disabled = false;
         }

         if(BoardCanvas.lightSpells[1] == 20) {
            healItem.disabled = true;
         } else {
            healItem.disabled = false;
         }

         if(BoardCanvas.lightSpells[6] == 20) {
            summonItem.disabled = true;
         } else {
            summonItem.disabled = false;
         }

         if(BoardCanvas.lightSpells[0] == 20) {
            imprisonItem.disabled = true;
            // The early return comes after the last flag is set, so no later step is skipped.
            return;
         }

         imprisonItem.disabled = false;
      } else {
         if(BoardCanvas.darkSpells[5] == 20) {
            reviveItem.disabled = true;
         } else {
            reviveItem.disabled = false;
         }

         if(BoardCanvas.darkSpells[2] == 20) {
            teleportItem.disabled = true;
         } else {
            teleportItem.disabled = false;
         }

         if(BoardCanvas.darkSpells[4] == 20) {
            swapItem.disabled = true;
         } else {
            swapItem.disabled = false;
         }

         if(BoardCanvas.darkSpells[3] == 20) {
            eclipseItem.disabled = true;
         } else {
            eclipseItem.disabled = false;
         }

         if(BoardCanvas.darkSpells[1] == 20) {
            healItem.disabled = true;
         } else {
            healItem.disabled = false;
         }

         if(BoardCanvas.darkSpells[6] == 20) {
            summonItem.disabled = true;
         } else {
            summonItem.disabled = false;
         }

         if(BoardCanvas.darkSpells[0] == 20) {
            imprisonItem.disabled = true;
            return;
         }

         imprisonItem.disabled = false;
      }

   }

   /**
    * Advances the intro sequence by wall-clock time, then the counters, then sleeps. With the
    * default 4000 ms the logo shows for more than 2000 ms, then the splash starts a fresh timer
    * and must exceed 4000 ms plus its load time before state 0. Any exception, including an
    * interrupted sleep, is ignored.
    */
   static void tick() {
      try {
         if(Archon.state == -3) {
            if(System.currentTimeMillis() - splashStart > splashDuration / 2L) {
               splashStart = System.currentTimeMillis();
               Archon.setState(-1);
               // Music track 0 starts at the moment the logo gives way to the splash.
               Archon.playTrack(0, 0L, true);
            }
         } else if(Archon.state == -1 && System.currentTimeMillis() - splashStart > splashDuration) {
            Archon.setState(0);
         }

         // Once quitting is set, counters stop and the pending return from screen 120 is no longer
         // acted on.
         if(!Archon.quitting) {
            updateCounters();
            if(screen == 120 && returnPending) {
               setScreen(0);
            }
         }

         // Every screen except credits gets a 40 ms pause per tick.
         if(screen != 72) {
            Thread.yield();
            Thread.sleep(40L);
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * creditsTime grows by at most one per call and only after 100 ms have passed since the last
    * step, so one credits page of 25 steps lasts at least 2.5 s. animFrame steps every third call,
    * and blinkOn flips each time animFrame wraps from 3 to 0, every twelve calls.
    */
   private static void updateCounters() {
      if((screen == 72 || screen == 120) && !returnPending) {
         long now = System.currentTimeMillis();
         if(now - lastCreditsTick >= 100L) {
            ++creditsTime;
            lastCreditsTick = now;
         }
      }

      ++tickCounter;
      if(tickCounter > 2) {
         tickCounter = 0;
      }

      if(tickCounter == 2) {
         ++animFrame;
         if(animFrame > 3) {
            animFrame = 0;
            BoardCanvas.blinkOn = !BoardCanvas.blinkOn;
         }
      }

   }

   /**
    * States -2, -3 and -1 each fill the screen with one image. Any other state draws the frame and
    * grey background, then either starts a new game (screen 444) or paints the current menu
    * screen.
    */
   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, width, height);
      if(Archon.state == -2) {
         graphics.setColor(5653030);
         graphics.fillRect(0, 0, width, height);
         graphics.drawImage(Archon.introImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(Archon.state == -3) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, width, height);
         graphics.drawImage(Archon.logoImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(Archon.state == -1) {
         // The splash image is loaded on first use. The intro and logo images are dropped and a
         // collection is requested first, freeing memory before the load.
         if(null == Archon.splashImage) {
            long loadStart = System.currentTimeMillis();
            Archon.introImage = null;
            Archon.logoImage = null;
            System.gc();

            try {
               // A failed load is swallowed, leaving splashImage null.
               Archon.splashImage = Image.createImage("/splash.png");
            } catch (Exception e) {
               ;
            }

            // the splash stays up longer by the time spent loading it
            splashDuration += System.currentTimeMillis() - loadStart;
         }

         graphics.drawImage(Archon.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
         Archon.paintFrame(graphics);
         paintBackground(graphics);
         // Screen 444 starts a new game from within paint rather than drawing a menu.
         if(screen == 444) {
            Archon.startNewGame();
         } else {
            paintScreen(graphics);
         }
      }
   }

   /**
    * Grey fill of the top 108 pixel rows, drawn under every menu screen.
    */
   private static void paintBackground(Graphics graphics) {
      graphics.setColor(148, 142, 140);
      graphics.fillRect(0, 0, width, 108);
   }

   /**
    * Draws the title band. It is a 16 pixel fill from y 7, framed by lines at y 5 and 23 in one
    * colour and y 6 and 24 in another, with the text centred from y 10. The clip is reset
    * afterwards so later drawing is not limited by whatever the font call left.
    */
   private static void drawTitle(Graphics graphics, int textId) {
      String text = Strings.getString(textId);
      graphics.setClip(0, 0, width, height);
      graphics.setColor(10790052);
      graphics.fillRect(0, 7, width, 16);
      graphics.setColor(0);
      graphics.drawLine(0, 5, width, 5);
      graphics.drawLine(0, 23, width, 23);
      graphics.setColor(8224638);
      graphics.drawLine(0, 6, width, 6);
      graphics.drawLine(0, 24, width, 24);
      Archon.menuFont.drawCentered(graphics, text, 0, 10, width, Archon.menuFont.lineHeight);
      graphics.setClip(0, 0, width, height);
   }

   /**
    * Label in the bottom-left corner at x 1. y is height - 9, or height - 11 in battle.
    */
   static void drawLeftSoftKey(Graphics graphics, int textId) {
      String text = Strings.getString(textId);
      // In battle the soft key labels sit 2 pixels higher.
      if(BoardCanvas.inBattle) {
         Archon.menuFont.drawText(graphics, text, 1, height - 11);
      } else {
         Archon.menuFont.drawText(graphics, text, 1, height - 9);
      }

   }

   /**
    * Right-aligned label, with x equal to width - 1 minus the text's measured width. A 176 pixel
    * screen and a 30 pixel label give x 145.
    */
   static void drawRightSoftKey(Graphics graphics, int textId) {
      String text = Strings.getString(textId);
      if(BoardCanvas.inBattle) {
         Archon.menuFont.drawText(graphics, text, width - 1 - Archon.menuFont.measure(text), height - 11);
      } else {
         Archon.menuFont.drawText(graphics, text, width - 1 - Archon.menuFont.measure(text), height - 9);
      }

   }

   /**
    * One line of small text centred across the screen at height - 18.
    */
   private static void drawFooter(Graphics graphics, int textId) {
      String text = Strings.getString(textId);
      Archon.smallFont.drawCentered(graphics, text, 0, height - 18 - 0, width, Archon.smallFont.lineHeight);
   }

   /**
    * Paints in four passes: screen-specific content, then the title band, then soft keys and
    * footer, then the item list with a highlight frame round the selected row. The title band is
    * drawn after the help and game-end content, so it lies on top of anything reaching y 5 to 24.
    */
   private void paintScreen(Graphics graphics) {
      if(screen == 72) {
         graphics.setClip(0, 0, width, height);
         paintCredits(graphics);
      } else if(screen == 0) {
         // On the main menu the selected row is flanked by a pair of sprites on the left and right
         // edges. Row 4 gets none because no case covers it.
         switch(selectedIndex) {
         case 0:
            BoardCanvas.drawUnit(graphics, 7, 3, continueItem.y + 1, Canvas.RIGHT, 1, false);
            BoardCanvas.drawUnit(graphics, 17, width - 3 - 14, continueItem.y + 1, Canvas.LEFT, 1, false);
            break;
         case 1:
            Archon.drawIcon(graphics, 0, 5, newGameItem.y + 1);
            Archon.drawIcon(graphics, 1, width - 5 - 12, newGameItem.y + 1);
            break;
         case 2:
            Archon.drawIcon(graphics, 2, 5, helpItem.y + 1);
            Archon.drawIcon(graphics, 3, width - 5 - 13, helpItem.y + 1);
            break;
         case 3:
            // The options row's icon pair is chosen by musicItem.index, so it changes when music
            // is switched.
            if(musicItem.index == 1) {
               Archon.drawIcon(graphics, 13, 5, optionsItem.y + 1);
               Archon.drawIcon(graphics, 14, width - 5 - 13, optionsItem.y + 1);
               break;
            }

            Archon.drawIcon(graphics, 15, 5, optionsItem.y + 1);
            Archon.drawIcon(graphics, 16, width - 5 - 13, optionsItem.y + 1);
            break;
         default:
            break;
         }
      } else if(screen == 216) {
         switch(selectedIndex) {
         case 0:
            BoardCanvas.drawUnit(graphics, 7, 3, continueItem.y + 1, Canvas.RIGHT, 1, false);
            BoardCanvas.drawUnit(graphics, 17, width - 3 - 14, continueItem.y + 1, Canvas.LEFT, 1, false);
            break;
         case 1:
            Archon.drawIcon(graphics, 2, 5, creditsItem.y + 1);
            Archon.drawIcon(graphics, 3, width - 5 - 13, creditsItem.y + 1);
            break;
         case 2:
            if(musicItem.index == 1) {
               Archon.drawIcon(graphics, 13, 5, musicItem.y + 1);
               Archon.drawIcon(graphics, 14, width - 5 - 13, musicItem.y + 1);
               break;
            }

            Archon.drawIcon(graphics, 15, 5, musicItem.y + 1);
            Archon.drawIcon(graphics, 16, width - 5 - 13, musicItem.y + 1);
            break;
         default:
            break;
         }
      } else if(screen == 96) {
         // helpPage 0 to 19 are unit pages, 20 to 25 spell pages, and 26 to 29 general pages.
         if(BoardCanvas.helpPage <= 19) {
            BoardCanvas.helpType = BoardCanvas.helpPage;
            drawTitle(graphics, Strings.pieceNameIds[BoardCanvas.helpType]);
            // Types 9 and 19 get nine text lines, sprites nearer the edges at x 2 and no stat
            // block. Other types get six lines and the three stat rows below.
            Archon.smallFont.drawLines(graphics, 4, 17, true, scrollOffset, BoardCanvas.helpType != 9 && BoardCanvas.helpType != 19?6:9);
            int tileX = 9;
            if(BoardCanvas.helpType == 9 || BoardCanvas.helpType == 19) {
               tileX = 2;
            }

            // The same unit is drawn at both edges facing inward, animated by animFrame.
            BoardCanvas.drawUnit(graphics, BoardCanvas.helpType, tileX, 9, Canvas.RIGHT, animFrame, false);
            BoardCanvas.drawUnit(graphics, BoardCanvas.helpType, width - tileX - 14, 9, Canvas.LEFT, animFrame, false);
            if(BoardCanvas.helpType != 9 && BoardCanvas.helpType != 19) {
               // Labels 26, 27 and 28 go at y 77, 87 and 97 at x 17; their values are drawn at x
               // 56 on the same rows.
               Archon.defaultFont.drawStringId(graphics, 26, 17, 77);
               Archon.defaultFont.drawStringId(graphics, 27, 17, 87);
               Archon.defaultFont.drawStringId(graphics, 28, 17, 97);
               // String 73 replaces the detail id when the cursor square equals either the
               // enemy's or the player's prison square.
               if((BoardCanvas.enemyPrisonCol != BoardCanvas.cursorCol || BoardCanvas.enemyPrisonRow != BoardCanvas.cursorRow) && (BoardCanvas.playerPrisonCol != BoardCanvas.cursorCol || BoardCanvas.playerPrisonRow != BoardCanvas.cursorRow)) {
                  Archon.smallFont.drawStringId(graphics, Strings.moveTextIds[BoardCanvas.helpType], 56, 77);
               } else {
                  Archon.smallFont.drawStringId(graphics, 73, 56, 77);
               }

               if(BoardCanvas.helpType == 16) {
                  Archon.smallFont.drawStringId(graphics, 30, 56, 87);
               } else {
                  // Builds the health line from the cursor square. For health 8 and maximum 12 the
                  // text starts "<8/12> + ", and the square bonus is then appended.
                  textBuffer.delete(0, textBuffer.length());
                  textBuffer.append("<");
                  textBuffer.append(BoardCanvas.pieceHealth[BoardCanvas.cursorCol][BoardCanvas.cursorRow]);
                  textBuffer.append("/");
                  textBuffer.append(BoardCanvas.maxHealth[BoardCanvas.helpType]);
                  textBuffer.append("> + ");
                  if(BoardCanvas.helpType < 10) {
                     // Pieces below 10 use (squareLight + 7) * 5 and the rest use (7 - squareLight)
                     // * 5, so a board value of 3 gives 50 and 20.
                     textBuffer.append((BoardCanvas.squareLight[BoardCanvas.cursorCol][BoardCanvas.cursorRow] + 7) * 5);
                  } else {
                     textBuffer.append((7 - BoardCanvas.squareLight[BoardCanvas.cursorCol][BoardCanvas.cursorRow]) * 5);
                  }

                  Archon.smallFont.drawText(graphics, textBuffer.toString(), 56, 87);
               }

               // The third row shows text 37 for types 13 and 5, 38 for types 4 and 10, 39 for
               // type 16 and 40 for every other type.
               if(BoardCanvas.helpType != 13 && BoardCanvas.helpType != 5) {
                  if(BoardCanvas.helpType != 4 && BoardCanvas.helpType != 10) {
                     if(BoardCanvas.helpType == 16) {
                        Archon.smallFont.drawStringId(graphics, 39, 56, 97);
                     } else {
                        Archon.smallFont.drawStringId(graphics, 40, 56, 97);
                     }
                  } else {
                     Archon.smallFont.drawStringId(graphics, 38, 56, 97);
                  }
               } else {
                  Archon.smallFont.drawStringId(graphics, 37, 56, 97);
               }
            }
         } else if(BoardCanvas.helpPage <= 25) {
            // Pages 20 to 25 map to Archon.spellNameIds[0..5], so page 22 gives index 2. Painting
            // also stores this in spellRow, which becomes the selected row when screen 24 is
            // re-entered from help.
            spellRow = BoardCanvas.helpPage - 19 - 1;
            drawTitle(graphics, Archon.spellNameIds[spellRow]);
            Archon.smallFont.drawLines(graphics, 4, 17, true, scrollOffset, 9);
         } else {
            // Pages 26 to 29 take titles 195, 52, 197 and 199. prepareHelpPage wraps bodies 196,
            // 53, 198 and 200 for the same pages.
            int titleId;
            switch(BoardCanvas.helpPage) {
            case 26:
               titleId = 195;
               break;
            case 27:
               titleId = 52;
               break;
            case 28:
               titleId = 197;
               break;
            case 29:
               titleId = 199;
               break;
            default:
               titleId = 52;
            }

            drawTitle(graphics, titleId);
            Archon.smallFont.drawLines(graphics, 4, 17, true, scrollOffset, 9);
         }
      } else if(screen == 48) {
         // Labels sit 2 pixels below the top of each settings row they belong to.
         Archon.smallFont.drawStringId(graphics, 41, 6, sideItem.y + 2);
         Archon.smallFont.drawStringId(graphics, 42, 6, firstMoveItem.y + 2);
         Archon.smallFont.drawStringId(graphics, 43, 6, difficultyItem.y + 2);
      } else if(screen == 24) {
         if(pickingFallen) {
            // The picker row is placed under reviveItem, using that item's bottom edge as its
            // base.
            int itemY = reviveItem.y + reviveItem.height;
            if(BoardCanvas.playerSide == 0) {
               BoardCanvas.drawUnit(graphics, BoardCanvas.fallenPieces[fallenIndex], 28, itemY + 4, Canvas.RIGHT, animFrame, false);
            } else {
               BoardCanvas.drawUnit(graphics, BoardCanvas.fallenPieces[fallenIndex], 28, itemY + 4, Canvas.LEFT, animFrame, false);
            }

            // Arrows go at x 23 and 44 beside the sprite at x 28, and the piece name is centred in
            // a 70 pixel box from x 42.
            graphics.setColor(255, 255, 255);
            graphics.setClip(0, 0, width, height);
            Archon.drawArrowLeft(graphics, 23, itemY + 6);
            Archon.drawArrowRight(graphics, 44, itemY + 6);
            Archon.smallFont.drawStringIdCentered(graphics, Strings.pieceNameIds[BoardCanvas.fallenPieces[fallenIndex]], 42, itemY + 5, 70, 10);
         }
      } else if(screen == 192) {
         // Screens 192 and 240 are two-line prompts with left and right soft keys 7 and 8.
         // handleKey gives their left keys the action (quit, or open settings) and their right
         // keys a return to the main menu.
         Archon.smallFont.drawStringIdCentered(graphics, 44, 0, 50, width, 10);
         Archon.smallFont.drawStringIdCentered(graphics, 45, 0, 60, width, 10);
      } else if(screen == 240) {
         Archon.smallFont.drawStringIdCentered(graphics, 103, 0, 50, width, 10);
         Archon.smallFont.drawStringIdCentered(graphics, 104, 0, 60, width, 10);
      }

      // Screens 48 and 240 share title 46. Help draws its own title earlier, and screen 120 paints
      // its whole body through paintGameEnd.
      if(screen != 120) {
         if(screen != 48 && screen != 240) {
            if(screen == 24) {
               drawTitle(graphics, 47);
            } else if(screen == 0) {
               drawTitle(graphics, 48);
            } else if(screen == 216) {
               drawTitle(graphics, 54);
            } else if(screen == 72) {
               drawTitle(graphics, 49);
            } else if(screen == 192) {
               drawTitle(graphics, 50);
            }
         } else {
            drawTitle(graphics, 46);
         }

         graphics.setClip(0, 0, width, height);
      } else {
         paintGameEnd(graphics);
      }

      switch(screen) {
      case 0:
         drawFooter(graphics, 97);
         drawLeftSoftKey(graphics, 16);
         break;
      case 24:
         drawLeftSoftKey(graphics, 3);
         drawRightSoftKey(graphics, 2);
         drawFooter(graphics, 97);
         break;
      case 48:
         drawLeftSoftKey(graphics, 16);
         drawRightSoftKey(graphics, 2);
         drawFooter(graphics, 97);
         break;
      case 96:
         // Help shows a "< ^ >" hint for its arrow keys, then falls into the credits case for the
         // right soft key.
         Archon.smallFont.drawCentered(graphics, "< ^ >", 0, height - 8, width, Archon.menuFont.lineHeight);
         // falls through to draw the right soft key as well
      case 72:
         drawRightSoftKey(graphics, 2);
         break;
      case 120:
         drawLeftSoftKey(graphics, 10);
         break;
      case 192:
      case 240:
         drawLeftSoftKey(graphics, 7);
         drawRightSoftKey(graphics, 8);
         break;
      case 216:
         drawLeftSoftKey(graphics, 16);
         drawRightSoftKey(graphics, 2);
         break;
      default:
         break;
      }

      // Credits have no item list, so nothing more is drawn.
      if(screen == 72) {
         return;
      }

      // Help, game end and the prompt screens build no items, so they stop here.
      int size = items.size();
      if(size == 0) {
         return;
      }

      for(int index = 0; index < size; ++index) {
         MenuItem item = (MenuItem)items.elementAt(index);
         item.draw(graphics, index == selectedIndex);
         // The clip is reset after each row so one row's drawing cannot limit the next.
         graphics.setClip(0, 0, width, height);
      }

      MenuItem current = (MenuItem)items.elementAt(selectedIndex);
      // highlight colour follows the side option, or the player's side in game menus
      if(screen != 24 && screen != 96) {
         if(Archon.sideOption == 0) {
            if(BoardCanvas.blinkOn) {
               // While blinkOn is set the colour dims with animFrame. At frame 3 the yellow (200,
               // 200, 0) becomes (140, 140, 0).
               graphics.setColor(200 - 20 * animFrame, 200 - 20 * animFrame, 0);
            } else {
               graphics.setColor(200, 200, 0);
            }
         } else if(Archon.sideOption == 1) {
            if(BoardCanvas.blinkOn) {
               graphics.setColor(230 - 23 * animFrame, 20 - 2 * animFrame, 230 - 23 * animFrame);
            } else {
               graphics.setColor(230, 20, 230);
            }
         } else if(BoardCanvas.blinkOn) {
            graphics.setColor(82 - 8 * animFrame, 157 - 15 * animFrame, 255 - 25 * animFrame);
         } else {
            graphics.setColor(82, 157, 255);
         }
      } else if(BoardCanvas.playerSide == 0) {
         if(BoardCanvas.blinkOn) {
            graphics.setColor(200 - 20 * animFrame, 200 - 20 * animFrame, 0);
         } else {
            graphics.setColor(200, 200, 0);
         }
      } else if(BoardCanvas.playerSide == 1) {
         if(BoardCanvas.blinkOn) {
            graphics.setColor(230 - 23 * animFrame, 20 - 2 * animFrame, 230 - 23 * animFrame);
         } else {
            graphics.setColor(230, 20, 230);
         }
      } else if(BoardCanvas.blinkOn) {
         graphics.setColor(82 - 8 * animFrame, 157 - 15 * animFrame, 255 - 25 * animFrame);
      } else {
         graphics.setColor(82, 157, 255);
      }

      // The frame sits one pixel outside the row. An item at 21, 27 sized 86 by 13 gives a
      // rectangle at 20, 26 sized 88 by 15.
      graphics.drawRect(current.x - 1, current.y - 1, current.width + 2, current.height + 2);
   }

   /**
    * Game-end body under title 51. A draw shows texts 82 and 85. Otherwise a row of eight sprites
    * runs from x 5 in 15 pixel steps to x 110 at y 34, over a wrapped message. Text 86 or 87
    * follows if the game is marked won or lost.
    */
   private static void paintGameEnd(Graphics graphics) {
      drawTitle(graphics, 51);
      if(!BoardCanvas.drawn) {
         int i;
         // The else branch runs when gameWon is set with side 0 active, or gameLost with another
         // side active. It draws tiles 0 to 7 and text 83; the other branch draws tiles 17 down to
         // 10 and text 84.
         if((!BoardCanvas.gameWon || BoardCanvas.playerSide != 0) && (!BoardCanvas.gameLost || BoardCanvas.playerSide == 0)) {
            for(i = 0; i < 8; ++i) {
               BoardCanvas.drawUnit(graphics, 17 - i, 5 + i * 15, 34, Canvas.LEFT, 1, false);
            }

            Archon.smallFont.wrapId(84, width);
            Archon.smallFont.drawLines(graphics, 0, 50, true, 0, 99);
         } else {
            for(i = 0; i < 8; ++i) {
               BoardCanvas.drawUnit(graphics, i, 5 + i * 15, 34, Canvas.RIGHT, 1, false);
            }

            Archon.smallFont.wrapId(83, width);
            Archon.smallFont.drawLines(graphics, 0, 50, true, 0, 99);
         }
      } else {
         Archon.smallFont.drawStringIdCentered(graphics, 82, 0, 50, width, 10);
         Archon.menuFont.drawStringIdCentered(graphics, 85, 0, 66, width, 10);
      }

      if(BoardCanvas.gameWon) {
         Archon.menuFont.drawStringIdCentered(graphics, 86, 0, 82, width, 10);
      } else if(BoardCanvas.gameLost) {
         Archon.menuFont.drawStringIdCentered(graphics, 87, 0, 82, width, 10);
      }

   }

   /**
    * Resets scrolling and wraps the page's body text at textWidth. It keeps the resulting line
    * count for the Down key's scroll limit.
    */
   private static void prepareHelpPage(int page) {
      scrollOffset = 0;
      if(page <= 19) {
         BoardCanvas.helpType = page;
         lineCount = Archon.smallFont.wrapId(Strings.pieceHelpIds[page], textWidth);
      } else if(BoardCanvas.helpPage <= 25) {
         // Same page-to-index mapping as paintScreen. The test reads BoardCanvas.helpPage,
         // not page. Every caller passes helpPage, so the two agree.
         spellRow = BoardCanvas.helpPage - 19 - 1;
         lineCount = Archon.smallFont.wrapId(Strings.spellHelpIds[spellRow], textWidth);
      } else {
         // Pages above 29 match no case and keep the previous lineCount. The arrow keys keep
         // helpPage within 0 to 29.
         switch(page) {
         case 26:
            lineCount = Archon.smallFont.wrapId(196, textWidth);
            return;
         case 27:
            lineCount = Archon.smallFont.wrapId(53, textWidth);
            return;
         case 28:
            lineCount = Archon.smallFont.wrapId(198, textWidth);
            return;
         case 29:
            lineCount = Archon.smallFont.wrapId(200, textWidth);
            return;
         default:
         }
      }

   }

   /**
    * Returns at once until initItems has created startItem. It then records the old screen, closes
    * the fallen-piece picker and either leaves the menu (999) or rebuilds the row list for the new
    * screen.
    */
   static void setScreen(int newScreen) {
      if(null == startItem) {
         return;
      }

      // Asks Archon to repaint the background on the next frame after a screen change.
      Archon.redrawBackground = true;
      pickingFallen = false;
      fallenIndex = 0;
      previousScreen = screen;
      screen = newScreen;
      // releaseImages runs on every screen change, including the 999 exit.
      BoardCanvas.releaseImages();
      // 999 leaves the menu. The game starts only when Archon.gameStarted is set and the call does
      // not come from screen 0. Otherwise the previous screen is restored without rebuilding items,
      // and previousScreen becomes 999, so a later return to screen 0 resets Archon.nextTrack.
      if(newScreen == 999) {
         if(Archon.gameStarted && previousScreen != 0) {
            Archon.continueGame();
         } else {
            screen = previousScreen;
            previousScreen = 999;
         }

      } else {
         // The old rows are dropped and the selection is reset to the top before the new screen's
         // rows are added.
         menuToggle = !menuToggle;
         items.removeAllElements();
         selectedIndex = 0;
         switch(newScreen) {
         case 0:
            // Coming back from settings pre-selects New game. indexOfItem runs before the rows are
            // added and so yields 0.
            if(previousScreen == 48) {
               selectedIndex = indexOfItem(newGameItem);
            }

            items.addElement(continueItem);
            items.addElement(newGameItem);
            items.addElement(helpItem);
            items.addElement(optionsItem);
            items.addElement(quitItem);
            // Returning from credits or the game-end screen restarts track 0, passing 15000L to
            // playTrack.
            if(previousScreen == 72 || previousScreen == 120) {
               Archon.playTrack(0, 15000L, false);
            } else if(previousScreen == 999) {
               Archon.nextTrack = 0;
            }
            break;
         case 24:
            // Counts each time the spell menu is opened.
            BoardCanvas.spellMenuVisits++;
            items.addElement(summonItem);
            items.addElement(imprisonItem);
            items.addElement(healItem);
            items.addElement(teleportItem);
            items.addElement(swapItem);
            items.addElement(reviveItem);
            items.addElement(eclipseItem);
            // Coming back from help restores the row stored in spellRow; any other entry starts at
            // the top.
            if(previousScreen == 96) {
               selectedIndex = spellRow;
            } else {
               selectedIndex = 0;
            }
            break;
         case 48:
            items.addElement(sideItem);
            items.addElement(firstMoveItem);
            items.addElement(difficultyItem);
            // Start is put on its second option and selected, so Fire or soft left can start a
            // game at once.
            startItem.setIndex(1);
            items.addElement(startItem);
            selectedIndex = indexOfItem(startItem);
            break;
         case 72:
            // Credits and game end both restart the step counter and clear the pending return.
            creditsTime = 0;
            returnPending = false;
            break;
         case 96:
            prepareHelpPage(BoardCanvas.helpPage);
            break;
         case 120:
            creditsTime = 0;
            returnPending = false;
            break;
         case 216:
            items.addElement(languageItem);
            items.addElement(creditsItem);
            items.addElement(musicItem);
            // The language row is refreshed before selection because the language may have changed
            // since initItems.
            languageItem.setIndex(Strings.language);
            selectedIndex = indexOfItem(languageItem);
         }

         // Runs after the rows are in place, so the skip loop below sees up-to-date disabled
         // flags.
         refreshItems();
         if(items.size() != 0) {
            // Needs at least one listed item without the disabled flag. Each selectNext call gives
            // up after a full lap, and this loop keeps calling it until an enabled item comes
            // up.
            while(((MenuItem)items.elementAt(selectedIndex)).disabled) {
               selectNext();
            }

         }
      }
   }

   /**
    * Chooses one of ten credit pages from creditsTime in blocks of 25. Values 0 to 24 show the
    * first page, 25 to 49 the second, and 250 or more the last page.
    */
   private static void paintCredits(Graphics graphics) {
      if(creditsTime < 25) {
         Archon.menuFont.drawCentered(graphics, Archon.fullTitle, 0, 48, width, 0);
         Archon.menuFont.drawCentered(graphics, "Developed by:", 0, 68, width, 0);
         Archon.smallFont.drawCentered(graphics, "Studio Nimbus", 0, 78, width, 0);
      } else if(creditsTime < 50) {
         Archon.menuFont.drawCentered(graphics, "Published by:", 0, 57, width, 0);
         Archon.smallFont.drawCentered(graphics, "Brightleaf Publishing", 0, 67, width, 0);
      } else if(creditsTime < 75) {
         Archon.menuFont.drawCentered(graphics, "Contact:", 0, 57, width, 0);
         Archon.smallFont.drawCentered(graphics, "contact@brightleaf.example", 0, 67, width, 0);
      } else if(creditsTime < 100) {
         Archon.menuFont.drawCentered(graphics, "Informations at:", 0, 53, width, 0);
         Archon.smallFont.drawCentered(graphics, "www.nimbus.example", 0, 63, width, 0);
         Archon.smallFont.drawCentered(graphics, "www.brightleaf.example", 0, 73, width, 0);
      } else if(creditsTime < 125) {
         Archon.menuFont.drawStringIdCentered(graphics, 88, 0, 53, width, 0);
         Archon.smallFont.drawCentered(graphics, "Alex Morgan", 0, 63, width, 0);
         Archon.smallFont.drawCentered(graphics, "Sam Taylor", 0, 73, width, 0);
      } else if(creditsTime < 150) {
         Archon.menuFont.drawStringIdCentered(graphics, 89, 0, 53, width, 0);
         Archon.smallFont.drawCentered(graphics, "Chris Lee", 0, 63, width, 0);
         Archon.smallFont.drawCentered(graphics, "Jordan Price", 0, 73, width, 0);
      } else if(creditsTime < 175) {
         Archon.menuFont.drawStringIdCentered(graphics, 91, 0, 35, width, 0);
         Archon.smallFont.drawCentered(graphics, "Robin Hale", 0, 45, width, 0);
         Archon.smallFont.drawCentered(graphics, "Casey Ward", 0, 55, width, 0);
         Archon.smallFont.drawCentered(graphics, "Drew Ellis", 0, 65, width, 0);
         Archon.smallFont.drawCentered(graphics, "Jamie Fox", 0, 75, width, 0);
         Archon.smallFont.drawCentered(graphics, "Pat Rivers", 0, 85, width, 0);
         Archon.smallFont.drawCentered(graphics, "Sam Taylor", 0, 95, width, 0);
      } else if(creditsTime < 200) {
         Archon.menuFont.drawStringIdCentered(graphics, 92, 0, 44, width, 0);
         Archon.smallFont.drawCentered(graphics, "Kim Archer", 0, 54, width, 0);
         Archon.smallFont.drawCentered(graphics, "Sam Taylor", 0, 64, width, 0);
         Archon.smallFont.drawCentered(graphics, "Lee Carver", 0, 74, width, 0);
         Archon.smallFont.drawCentered(graphics, "Noel Brandt", 0, 84, width, 0);
      } else if(creditsTime < 225) {
         Archon.menuFont.drawStringIdCentered(graphics, 93, 0, 39, width, 0);
         Archon.smallFont.drawCentered(graphics, "Max Holloway", 0, 49, width, 0);
         Archon.smallFont.drawCentered(graphics, "Ray Dunmore", 0, 59, width, 0);
         Archon.smallFont.drawCentered(graphics, "Sky Barlow", 0, 69, width, 0);
         Archon.smallFont.drawCentered(graphics, "Dale Whitford", 0, 79, width, 0);
         Archon.smallFont.drawCentered(graphics, "Evan Stroud", 0, 89, width, 0);
      } else if(creditsTime < 250) {
         Archon.menuFont.drawStringIdCentered(graphics, 94, 0, 48, width, 0);
         Archon.smallFont.drawCentered(graphics, "Glen Ashby", 0, 58, width, 0);
         Archon.smallFont.drawCentered(graphics, "Ira Selden", 0, 68, width, 0);
         Archon.smallFont.drawCentered(graphics, "Toby Marsh", 0, 78, width, 0);
         Archon.smallFont.drawCentered(graphics, "Vic Renner", 0, 88, width, 0);
      } else {
         // Pinning creditsTime at 275 keeps it on the last page; a Down press gives 300 and is
         // pinned back here on the next paint.
         creditsTime = 275;
         Archon.smallFont.drawCentered(graphics, "2007 (c) Studio Nimbus", 0, 36, width, 0);
         Archon.smallFont.drawCentered(graphics, "www.nimbus.example", 0, 46, width, 0);
         // Icons 2 and 3 are drawn side by side at x 41 and 74, clipped to the band from y 29 that
         // is 75 pixels tall.
         Archon.drawClippedIcon(graphics, 2, 41, 54, 0, 29, width, 75);
         Archon.drawClippedIcon(graphics, 3, 74, 54, 0, 29, width, 75);
         Archon.smallFont.drawCentered(graphics, "Produced under", 0, 77, width, 0);
         Archon.smallFont.drawCentered(graphics, "exclusive license from", 0, 87, width, 0);
         Archon.smallFont.drawCentered(graphics, "Harbor Lane Partners", 0, 97, width, 0);
      }
   }

   /**
    * Handles the logo and splash states first, then screens with keys of their own (credits, the
    * two prompts, the spell menu, game end), then the shared Up, Down, Left, Right, select and
    * back handling. Fire and soft left both act as select.
    */
   protected final void handleKey(int key) {
      if(Archon.state == -3) {
         // Skipping the logo resets splashStart, so the splash still gets its full splashDuration
         // in tick.
         if(key == Archon.keySoftRight || key == Archon.keySoftLeft || key == Archon.keyFire) {
            splashStart = System.currentTimeMillis();
            Archon.setState(-1);
            Archon.canvas.requestRedraw();
            return;
         }
      } else if(Archon.state == -1) {
         // Skipping the splash goes straight to state 0.
         if(key == Archon.keySoftRight || key == Archon.keySoftLeft || key == Archon.keyFire) {
            Archon.setState(0);
            Archon.canvas.requestRedraw();
            return;
         }
      } else if(screen == 72) {
         if(key == Archon.keySoftRight) {
            setScreen(216);
            Archon.canvas.requestRedraw();
            return;
         }

         // Up moves to the start of the previous page, and Down to the start of the next page.
         // From 60, Up gives 35, then 35 - 10 = 25; Down gives 85, then 85 - 10 = 75.
         if(key == Archon.keyUp) {
            creditsTime -= 25;
            if(creditsTime < 0) {
               creditsTime = 0;
            }

            creditsTime -= creditsTime % 25;
            return;
         }

         if(key == Archon.keyDown) {
            creditsTime += 25;
            creditsTime -= creditsTime % 25;
         }

         // Any other key on credits is ignored, and no redraw is requested.
         return;
      } else {
         if(screen == 192) {
            if(key == Archon.keySoftLeft) {
               // quitting is set before the MIDlet is destroyed, so tick stops advancing counters.
               Archon.quitting = true;
               midlet.notifyDestroyed();
               return;
            }

            if(key == Archon.keySoftRight) {
               setScreen(0);
            }

            return;
         }

         if(screen == 240) {
            if(key == Archon.keySoftLeft) {
               setScreen(48);
               return;
            }

            if(key == Archon.keySoftRight) {
               setScreen(0);
            }

            return;
         }

         // handleSpellMenu runs first, and the key then goes on through the common handling below.
         // So Up and Down both close the picker and move the selection. Handling stops here only
         // when handleSpellMenu switched to help.
         if(screen == 24) {
            handleSpellMenu(key);
            if(screen == 96) {
               return;
            }
         } else if(screen == 120 && key == Archon.keySoftLeft) {
            Archon.canvas.resetGame();
            Archon.canvas.saveGame();
            Archon.gameInProgress = false;
            setScreen(0);
            Archon.canvas.requestRedraw();
            return;
         }
      }

      // Shared handling. On help, Up and Down scroll the text; elsewhere they move the selection
      // over enabled rows.
      if(key == Archon.keyDown) {
         if(screen == 96) {
            // Scrolling stops with six lines still shown. With 10 wrapped lines the largest offset
            // is 4.
            scrollOffset = scrollOffset < lineCount - 6?scrollOffset + 1:lineCount - 6;
         } else {
            selectNext();
         }
      } else if(key == Archon.keyUp) {
         if(screen == 96) {
            scrollOffset = scrollOffset > 0?scrollOffset - 1:0;
         } else {
            selectPrevious();
         }
      } else if(key != Archon.keyFire && key != Archon.keySoftLeft) {
         if(key == Archon.keySoftRight) {
            if(screen == 96) {
               // Help pages change without setScreen, so previousScreen is still the screen that
               // opened help, the main menu or the spell list.
               setScreen(previousScreen);
            } else if(screen == 0) {
               // Here the current screen 0 becomes previousScreen, so setScreen(999) takes its
               // restore branch.
               setScreen(999);
            } else if(screen == 48 || screen == 216) {
               setScreen(0);
            }
         } else if(key == Archon.keyLeft) {
            // Left steps back and wraps from 0 to 29. Pages 8 and 18 are skipped by landing on 7
            // and 17.
            if(screen == 96) {
               if(BoardCanvas.helpPage > 0) {
                  --BoardCanvas.helpPage;
               } else {
                  BoardCanvas.helpPage = 29;
               }

               if(BoardCanvas.helpPage == 8) {
                  BoardCanvas.helpPage = 7;
               }

               if(BoardCanvas.helpPage == 18) {
                  BoardCanvas.helpPage = 17;
               }

               prepareHelpPage(BoardCanvas.helpPage);
            }
         } else if(key == Archon.keyRight && screen == 96) {
            // Right steps forward and wraps from 29 to 0. Pages 8 and 18 are skipped by landing on
            // 9 and 19.
            if(BoardCanvas.helpPage <= 28) {
               ++BoardCanvas.helpPage;
            } else {
               BoardCanvas.helpPage = 0;
            }

            if(BoardCanvas.helpPage == 8) {
               BoardCanvas.helpPage = 9;
            }

            if(BoardCanvas.helpPage == 18) {
               BoardCanvas.helpPage = 19;
            }

            prepareHelpPage(BoardCanvas.helpPage);
         }
      } else {
         switch(screen) {
         case 0:
            selectMainItem();
            break;
         case 48:
            selectSettingsItem();
            break;
         case 216:
            selectOptionsItem();
            break;
         default:
            break;
         }
      }

      // Every path that reaches the end requests a repaint.
      Archon.canvas.requestRedraw();
   }

   /**
    * Cases follow the order rows are added for screen 0: continue, new game, help, options, quit.
    * Help opens at page 26 and quit opens the screen 192 prompt.
    */
   private static void selectMainItem() {
      switch(selectedIndex) {
      case 0:
         Archon.continueGame();
         return;
      case 1:
         if(Archon.gameInProgress) {
            // While a game is in progress, New game goes through screen 240 first, and that
            // screen's left soft key then opens the settings.
            setScreen(240);
            return;
         }

         setScreen(48);
         return;
      case 2:
         BoardCanvas.helpPage = 26;
         setScreen(96);
         return;
      case 3:
         setScreen(216);
         return;
      case 4:
         setScreen(192);
         break;
      default:
         break;
      }
   }

   /**
    * Rows follow the order added for screen 216: language, credits, music. Language and music
    * changes are saved at once through saveGame.
    */
   private static void selectOptionsItem() {
      switch(selectedIndex) {
      case 0:
         // Loads the next language number and shows whatever Strings.language is after the load.
         Strings.loadLanguage(Strings.language + 1);
         languageItem.setIndex(Strings.language);
         Archon.canvas.saveGame();
         return;
      case 1:
         setScreen(72);
         return;
      case 2:
         // The row's option and the flag are flipped together, keeping index 1 tied to music on as
         // refreshItems sets it. Turning music on syncs and plays MIDI 0; turning it off stops
         // playback and releases the player.
         musicItem.next();
         Archon.musicOff = !Archon.musicOff;
         Archon.canvas.saveGame();
         if(!Archon.musicOff) {
            Archon.syncTrack();
            Archon.playMidi(0);
         } else {
            Archon.stopMusic();
            Archon.releasePlayer();
         }

         menuToggle = !menuToggle;
         return;
      case 3:
         setScreen(0);
         break;
      default:
         break;
      }
   }

   /**
    * Spell-list key handling. Left and Right either move the fallen-piece picker or act as Up and
    * Down. Fire casts the chosen spell or toggles the picker, soft right returns to the board, and
    * soft left opens spell help. In fallenPieces the value 20 marks an empty slot.
    */
   private void handleSpellMenu(int key) {
      // Captured before any key changes the selection, for the disabled check on Fire.
      MenuItem current = (MenuItem)items.elementAt(selectedIndex);
      if(key == Archon.keyDown) {
         if(pickingFallen) {
            pickingFallen = false;
         }
      } else if(key == Archon.keyUp) {
         if(pickingFallen) {
            pickingFallen = false;
         }
      } else if(key == Archon.keyLeft) {
         if(!pickingFallen) {
            key = Archon.keyUp;
            // Outside the picker, Left and Right act as Up and Down. The recursive call re-enters
            // handleSpellMenu with the substituted key.
            this.handleKey(key);
            return;
         }

         // step back to the previous non-empty slot of fallenPieces
         if(fallenIndex <= 0) {
            fallenIndex = BoardCanvas.fallenPieces.length - 1;

            while(BoardCanvas.fallenPieces[fallenIndex] == 20) {
               --fallenIndex;
            }
         } else {
            do {
               --fallenIndex;
            } while(BoardCanvas.fallenPieces[fallenIndex] == 20);
         }
      } else if(key == Archon.keyRight) {
         if(!pickingFallen) {
            key = Archon.keyDown;
            this.handleKey(key);
            return;
         }

         // Past the last slot it wraps to 0 and moves up past empty ones. Otherwise it steps
         // forward, and landing on an empty slot sends it back to 0: with [3, 5, 20, 20] from slot
         // 1 it lands on 2 and resets to 0.
         if(fallenIndex >= BoardCanvas.fallenPieces.length - 1) {
            fallenIndex = 0;

            while(BoardCanvas.fallenPieces[fallenIndex] == 20) {
               ++fallenIndex;
            }
         } else {
            ++fallenIndex;
            if(BoardCanvas.fallenPieces[fallenIndex] == 20) {
               fallenIndex = 0;
            }
         }
      } else if(key == Archon.keyFire) {
         if(pickingFallen) {
            // The picked piece goes into revivePiece, and slot 5 is the revive entry in the spell
            // arrays.
            BoardCanvas.revivePiece = BoardCanvas.fallenPieces[fallenIndex];
            // spellMenuOpen is raised only while setScreen(999) runs, and it is cleared before
            // castSpell is called.
            BoardCanvas.spellSlot = 5;
            BoardCanvas.spellMenuOpen = true;
            setScreen(999);
            BoardCanvas.spellMenuOpen = false;
            Archon.canvas.castSpell();
            return;
         }

         MenuItem chosen = (MenuItem)items.elementAt(selectedIndex);
         if(chosen == backItem) {
            BoardCanvas.spellMenuOpen = false;
            BoardCanvas.boardMode = true;
            BoardCanvas.pieceSelected = false;
            setScreen(999);
            return;
         }

         // Fire on a disabled spell row does nothing except the bookkeeping at the end.
         if(!current.disabled) {
            BoardCanvas.spellSlot = 20;
            // Cases follow the order items are added for screen 24 (summon, imprison, heal,
            // teleport, swap, revive, eclipse),
            // so row 6 maps to slot 3.
            switch(selectedIndex) {
            case 0:
               BoardCanvas.spellSlot = 6;
               break;
            case 1:
               BoardCanvas.spellSlot = 0;
               break;
            case 2:
               BoardCanvas.spellSlot = 1;
               break;
            case 3:
               BoardCanvas.spellSlot = 2;
               break;
            case 4:
               BoardCanvas.spellSlot = 4;
               break;
            case 5:
               // Row 5 never sets a slot index. When revivePiece is not 20 it opens or closes the
               // picker; otherwise it shows message 143 and leaves the menu. Either way spellSlot
               // stays 20, so the apply block below is skipped.
               if(BoardCanvas.revivePiece != 20) {
                  pickingFallen = !pickingFallen;
                  break;
               }

               BoardCanvas.helpOpen = false;
               BoardCanvas.spellMenuOpen = false;
               BoardCanvas.boardMode = true;
               BoardCanvas.pieceSelected = false;
               BoardCanvas.showMessage(143);
               setScreen(999);
               break;
            case 6:
               BoardCanvas.spellSlot = 3;
            }

            if(BoardCanvas.spellSlot != 20) {
               // Same order as the picker path: spellMenuOpen is true only across setScreen(999).
               BoardCanvas.spellMenuOpen = true;
               setScreen(999);
               BoardCanvas.spellMenuOpen = false;
               Archon.canvas.castSpell();
               return;
            }
         }
      } else {
         // Soft right clears help, spell-menu and piece-selected flags and returns to the board
         // through setScreen(999).
         if(key == Archon.keySoftRight) {
            BoardCanvas.helpOpen = false;
            BoardCanvas.spellMenuOpen = false;
            BoardCanvas.boardMode = true;
            BoardCanvas.pieceSelected = false;
            setScreen(999);
            return;
         }

         if(key == Archon.keySoftLeft) {
            BoardCanvas.pieceSelected = false;
            // Opens help at page 20, the first of the pages mapped through Archon.spellNameIds.
            BoardCanvas.helpPage = 20;
            setScreen(96);
            return;
         }
      }

      // Records the row as it stands before the shared handling in handleKey moves the selection
      // for this key.
      if(selectedIndex != 7) {
         spellRow = selectedIndex;
      }

      Archon.canvas.requestRedraw();
   }

   /**
    * Rows follow the order added for screen 48. Each of the first three advances its option and
    * copies the new index into Archon; the start row begins a new game.
    */
   private static void selectSettingsItem() {
      switch(selectedIndex) {
      case 0:
         sideItem.next();
         Archon.sideOption = sideItem.index;
         menuToggle = !menuToggle;
         if(sideItem.index == 2) {
            return;
         }

         return;
      case 1:
         firstMoveItem.next();
         Archon.firstMoveOption = firstMoveItem.index;
         menuToggle = !menuToggle;
         return;
      case 2:
         difficultyItem.next();
         Archon.difficulty = difficultyItem.index;
         menuToggle = !menuToggle;
         return;
      case 3:
         Archon.startNewGame();
         break;
      default:
         break;
      }
   }

   /**
    * Moves up one row, wrapping from the top to the last row, and keeps moving while the row is
    * disabled.
    */
   private static void selectPrevious() {
      if(items.size() == 0) {
         return;
      }

      // The step count caps the search at items.size() + 1 moves (4 for a three-item list). A list
      // with every item disabled then stops instead of cycling, and selectedIndex rests on a
      // disabled item.
      int steps = 0;

      do {
         if(selectedIndex > 0) {
            --selectedIndex;
         } else {
            selectedIndex = items.size() - 1;
         }

         ++steps;
      } while(((MenuItem)items.elementAt(selectedIndex)).disabled && steps <= items.size());

   }

   /**
    * Mirror of selectPrevious moving down. With five rows, index 4 wraps to 0, and if row 0 is
    * disabled it goes on to 1.
    */
   private static void selectNext() {
      if(items.size() == 0) {
         return;
      }

      int steps = 0;

      do {
         if(selectedIndex < items.size() - 1) {
            ++selectedIndex;
         } else {
            selectedIndex = 0;
         }

         ++steps;
      } while(((MenuItem)items.elementAt(selectedIndex)).disabled && steps <= items.size());

   }

   /**
    * Vector.indexOf gives -1 for an item not in the list, which is clamped to 0.
    */
   private static int indexOfItem(MenuItem item) {
      return Math.max(0, items.indexOf(item));
   }
}
