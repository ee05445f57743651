import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardCanvas extends FullCanvas implements Runnable {
    static boolean busy = false;
    static int turnCount = 0;
    static boolean startSaved = false;
    private static int frameTick = 0;
    private static int chargeOffset = 25;
    private static int cornerX1;
    private static int cornerY0;
    private static int cornerX0;
    private static int cornerY1;
    static boolean finished;
    static boolean demoMode;
    static boolean battleInit;
    static boolean battleEnded = false;
    static boolean boardMode = true;
    static boolean selecting;
    static boolean overlayBoard;
    static boolean battleMode;
    static boolean showUnitInfo;
    static boolean showMenu;
    static boolean playerFiring;
    static boolean playerShapeshifter;
    static boolean gameLost;
    static boolean gameDrawn;
    static int score = 0;
    static boolean enemyFiring;
    static boolean enemyShapeshifter;
    static boolean gameWon;
    static boolean soundEnabled;
    static int screenWidth;
    static int screenHeight;
    static byte cursorX;
    static byte cursorY;
    static byte savedCursorX = 0;
    static byte savedCursorY = 0;
    private static int infoX;
    private static int infoY;
    private static int targetX;
    private static int targetY;
    static int animFrame;
    private byte movingType;
    private int movingHealth;
    private static byte origEnemyType;
    private static byte origPlayerType;
    private static int tileRowOffset;
    private byte savedMode;
    private byte savedRange;
    static boolean paused = false;
    static int playerHealth;
    static int playerX;
    static int playerY;
    static int playerBarX;
    static int playerBarY;
    static int playerDir;
    static int playerDx;
    static int playerDy;
    static int playerShotX;
    static int playerShotY;
    static int playerShotDx;
    static int playerShotDy;
    static int playerCharge;
    static int enemyHealth;
    static int enemyX;
    static int enemyY;
    static int enemyBarX;
    static int enemyBarY;
    static int enemyDir;
    static int enemyDx;
    static int enemyDy;
    static int enemyShotX;
    static int enemyShotY;
    static int enemyShotDx;
    static int enemyShotDy;
    static int enemyCharge;
    static byte playerType;
    static byte playerMarkX;
    static byte playerMarkY;
    static byte enemyType;
    static byte enemyMarkX;
    static byte enemyMarkY;
    static int playerSide = 0;
    static int turnSide = 0;
    static int enemySide;
    private static byte[][] upperGrid;
    private static byte[][] lowerGrid;
    private static byte[][] markGrid;
    static int gameState;
    private static boolean moveInProgress;
    static Graphics screenGraphics;
    static Graphics bufferGraphics;
    static boolean blinkOn;
    private static boolean painting;
    private static int savedCellX;
    private static int savedCellY;
    static int lateGameLevel;
    static boolean winnerShown;
    static boolean hideStatus;
    static final int[] powerPointX;
    static final int[] powerPointY;
    static int arenaCols;
    static int arenaRows;
    static byte[][] boardUnits;
    static int[][] boardHealth;
    static byte[][] boardLight;
    private static byte[][] arenaNext;
    private static byte[][] arenaCurrent;
    private static byte[][] arenaLayout1;
    private static byte[][] arenaLayout2;
    private static byte[][] arenaLayout3;
    static byte[][] arena;
    private static long cycleStart;
    private static long flickerStart;
    private static boolean arenaFlickering;
    private static int aiSkill;
    private static int enemyCellX;
    private static int enemyCellY;
    private static int enemyPrevX;
    private static int enemyPrevY;
    private static boolean aiActive;
    private static int enemyStartX;
    private static int enemyStartY;
    private static int aiDelay;
    private static long aiReaction;
    static int[] unitMaxHealth;
    static byte[] unitDamage;
    static byte[] unitRange;
    static byte[] unitMode;
    static byte[] unitSide;
    static byte[] unitSpeed;
    static int[] unitReloadTime;
    static byte[] sideZeroUnits;
    static byte[] sideOneUnits;
    static byte[] enemyUnits;
    static byte[] playerUnits;
    static Random RND;
    static Image tileImage;
    static Image[] unitImages;
    static Image[] boardImages;
    static DirectGraphics directGraphics;
    static boolean paintSuspended;
    static int[] cursorPixel;
    static boolean timerOn;
    static int timerTurns;
    static byte enemyHomeX;
    static byte enemyHomeY;
    static byte playerHomeX;
    static byte playerHomeY;
    private static int scrollX;
    private static int scrollY;
    static boolean[][] dirtyCells;
    private static int fpsFrames;
    private static long fpsTime;

    final void reset() {
        startSaved = false;
        // 20 means no saved mode or range; endTurn writes them back only when both differ from it.
        savedMode = 20;
        savedRange = 20;
        moveInProgress = false;
        selecting = false;
        showMenu = false;
        showUnitInfo = false;
        battleMode = false;
        boardMode = true;
        overlayBoard = false;
        battleInit = true;
        playerFiring = false;
        enemyFiring = false;
        enemyShapeshifter = false;
        playerShapeshifter = false;
        gameWon = false;
        gameLost = false;
        gameDrawn = false;
        playerDx = 0;
        playerDy = 0;
        enemyDx = 0;
        enemyDy = 0;
        playerShotY = -14;
        playerShotX = -14;
        playerShotDy = 0;
        playerShotDx = 0;
        // Shots start off screen: the player's above and left of the origin, the enemy's past the
        // right edge.
        enemyShotX = enemyShotY = screenWidth + 14;
        enemyShotDy = 0;
        enemyShotDx = 0;
        if (playerSide == 0) {
            enemySide = 1;
            playerUnits = sideZeroUnits;
            enemyUnits = sideOneUnits;
        } else {
            enemySide = 0;
            playerUnits = sideOneUnits;
            enemyUnits = sideZeroUnits;
        }
        cursorPixel[0] = cursorX * 14;
        cursorPixel[1] = cursorY * 14;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                upperGrid[x][y] = 7;
                lowerGrid[x][y] = -7;
                markGrid[x][y] = -1;
            }
        }
        // Any difficulty other than 0, 1 or 2 keeps the previous AI values.
        if (Archon.difficulty == 2) {
            aiSkill = 7;
            aiDelay = 5;
            aiReaction = 600L;
        } else if (Archon.difficulty == 0) {
            aiSkill = 5;
            aiDelay = 10;
            aiReaction = 300L;
        } else if (Archon.difficulty == 1) {
            aiSkill = 3;
            aiDelay = 20;
            aiReaction = 25L;
        }
        if (playerSide == 0) {
            playerHomeX = 0;
            enemyHomeX = 8;
        } else {
            playerHomeX = 8;
            enemyHomeX = 0;
        }
        playerHomeY = 4;
        enemyHomeY = 4;
        // This matches busy to finished, so the first frame after a reset does not end a turn.
        busy = !finished;
    }

    final void requestRedraw() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        try {
            screenGraphics = graphics;
            if (!paintSuspended) {
                drawFrame();
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private void drawFrame() {
        if (Archon.state == 1) {
            if (!paused) {
                frameTick++;
            }
            if (frameTick > 1L) {
                frameTick = 0;
            }
            // advance the animation every second frame
            if (frameTick == 1L && !paused) {
                // animFrame wraps through 0 to 3, and blinkOn toggles on each wrap, that is, every
                // eight painted frames while not paused.
                animFrame++;
                if (animFrame > 3) {
                    animFrame = 0;
                    blinkOn = !blinkOn;
                }
            }
            // In gameState 677 nothing is rendered.
            if (!painting && gameState != 677) {
                renderScreen(screenGraphics);
            }
        } else {
            Archon.menuScreen.draw(screenGraphics);
        }
        fpsFrames++;
        if (System.currentTimeMillis() - fpsTime > 1000L) {
            fpsFrames = 0;
            fpsTime = System.currentTimeMillis();
        }
        // painting is cleared every frame, including when renderScreen was skipped.
        painting = false;
    }

    private void renderScreen(Graphics graphics) {
        try {
            painting = true;
            // endTurn runs once each time finished changes. busy is flipped first, so later frames
            // do not call it again until finished changes once more.
            if (busy == finished) {
                busy = !finished;
                endTurn();
            }
            if (Archon.redrawAll || gameState == 1 || gameState == 0) {
                for (int x = 0; x < 9; x++) {
                    for (int y = 0; y < 9; y++) {
                        dirtyCells[x][y] = true;
                    }
                }
            }
            Archon.paintFrame(graphics);
            if (boardMode) {
                drawBoard(graphics);
                if (gameState != 445 && !hideStatus) {
                    drawUnits(graphics);
                    drawStatus(graphics);
                }
                // Once the game is won, lost or drawn in state 1, gameState moves to 717 instead
                // of continuing board play.
                if (!gameWon && !gameLost && !gameDrawn || Archon.state != 1) {
                    if (!finished && !showUnitInfo && gameState == 20) {
                        if (showMenu) {
                            drawMenu(graphics);
                            return;
                        }
                        handleBoardTurn();
                        return;
                    }
                    if (showMenu) {
                        drawMenu(graphics);
                    } else if (showUnitInfo) {
                        // Cells are 14 pixels wide and 12 high, shifted one pixel right.
                        int px = 1 + infoX * 14;
                        int py = 0 + infoY * 12;
                        drawTile(graphics, boardLight[infoX][infoY], px, py);
                        drawCursor(graphics);
                        if (boardUnits[infoX][infoY] < 10) {
                            drawUnitSprite(graphics, boardUnits[infoX][infoY], px, py, 5, animFrame, false);
                        } else {
                            drawUnitSprite(graphics, boardUnits[infoX][infoY], px, py, 2, animFrame, false);
                        }
                    }
                } else {
                    gameState = 717;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (finished && gameState == 20) {
                    MenuScreen.drawHint(graphics, 3);
                    MenuScreen.drawHintRight(graphics, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            } else if (battleMode) {
                if (!paused) {
                    playerCharge++;
                    enemyCharge++;
                    // Past 9999 the charge drops to one above the reload time, so it stays beyond
                    // reload without overflowing.
                    if (playerCharge > 9999) {
                        playerCharge = unitReloadTime[playerType] + 1;
                    }
                    if (enemyCharge > 9999) {
                        enemyCharge = unitReloadTime[enemyType] + 1;
                    }
                    // A background redraw is requested only on the exact tick a charge reaches its
                    // reload time.
                    if (playerCharge == unitReloadTime[playerType] || enemyCharge == unitReloadTime[enemyType]) {
                        Archon.redrawBackground = true;
                    }
                }
                updateAnimation(graphics);
            }
            if (overlayBoard && !finished) {
                drawBoard(graphics);
                drawUnits(graphics);
                drawStatus(graphics);
                handleBoardTurn();
            }
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    private void endTurn() {
        if (!finished) {
            turnCount++;
        }
        // The squares advance on only one of the turn ends per round, chosen from finished and the
        // side turnSide holds.
        if (finished && turnSide == playerSide || !finished && turnSide == enemySide) {
            advanceTileStates();
        }
        // 20 means nothing is held back. Only when both values are set are they written back to
        // the unit on the saved cell.
        if (savedMode != 20 && savedRange != 20) {
            unitMode[boardUnits[savedCellX][savedCellY]] = savedMode;
            unitRange[boardUnits[savedCellX][savedCellY]] = savedRange;
            savedMode = 20;
            savedRange = 20;
        }
        showStatusA(0);
        showStatusB(0);
        // Every type's mode and range return to defaults at each turn end, so a change lasts one
        // turn at most. Index 9 is left untouched.
        unitMode[0] = 0;
        unitMode[1] = 1;
        unitMode[2] = 0;
        unitMode[3] = 1;
        unitMode[4] = 1;
        unitMode[5] = 0;
        unitMode[6] = 0;
        unitMode[7] = 1;
        unitMode[18] = 1;
        unitMode[10] = 1;
        unitMode[11] = 0;
        unitMode[12] = 1;
        unitMode[13] = 0;
        unitMode[14] = 0;
        unitMode[15] = 0;
        unitMode[16] = 1;
        unitMode[17] = 1;
        unitMode[8] = 1;
        unitRange[0] = 3;
        unitRange[1] = 4;
        unitRange[2] = 3;
        unitRange[3] = 3;
        unitRange[4] = 5;
        unitRange[5] = 3;
        unitRange[6] = 4;
        unitRange[7] = 3;
        unitRange[18] = 15;
        unitRange[10] = 3;
        unitRange[11] = 3;
        unitRange[12] = 4;
        unitRange[13] = 3;
        unitRange[14] = 3;
        unitRange[15] = 3;
        unitRange[16] = 5;
        unitRange[17] = 3;
        unitRange[8] = 15;
        if (turnCount > 5) {
            lateGameLevel = 99;
        }
        healUnits();
        if (timerOn) {
            timerTurns--;
        }
        checkWinner(20);
        // Until startSaved is set, the cursor is saved at each turn end. After that it returns to
        // the same spot every time.
        if (!startSaved) {
            savedCursorX = cursorX;
            savedCursorY = cursorY;
        }
        cursorX = savedCursorX;
        cursorY = savedCursorY;
        if (finished) {
            startSaved = true;
            Archon.transitioning = true;
            saveGame();
        }
        Archon.redrawAll = true;
        releaseImages();
    }

    // Decides the fight at random, weighted by the squared health and damage of both sides
    private static void resolveBattle() {
        int playerDamage = unitDamage[playerType];
        int enemyDamage = unitDamage[enemyType];
        // Types 13 and 5 count half their damage only in the odds. The strikes below still use the
        // full value.
        if (playerType == 13 || playerType == 5) {
            playerDamage /= 2;
        }
        if (enemyType == 13 || enemyType == 5) {
            enemyDamage /= 2;
        }
        int playerHp = playerHealth;
        int enemyHp = enemyHealth;
        int playerDamageSq = playerDamage * playerDamage;
        int enemyDamageSq = enemyDamage * enemyDamage;
        int playerHpSq = playerHp * playerHp;
        int roll;
        // Each side's weight is its health squared plus its damage squared. With the player at 10
        // health and 4 damage against 20 health and 6 damage, the weights are 116 and 436, so the
        // player wins about 116 of 552 rolls. The sum must not be zero.
        if ((roll = Math.abs(RND.nextInt()) % (playerHpSq + playerDamageSq + (enemyHp * enemyHp + enemyDamageSq))) < playerHpSq + playerDamageSq) {
            // The winner strikes until the loser's health is zero or less. One strike in four
            // brings a counterblow: types 10 and 4 always return a fifth of their damage, others
            // return full damage half the time. The loop ends only if the winner's damage is
            // positive.
            while (enemyHealth > 0) {
                enemyHealth -= unitDamage[playerType];
                if (Math.abs(RND.nextInt()) % 4 == 0) {
                    if (enemyType != 10 && enemyType != 4) {
                        if (RND.nextInt() < 0) {
                            playerHealth -= unitDamage[enemyType];
                        }
                        continue;
                    }
                    playerHealth -= unitDamage[enemyType] / 5;
                }
            }
        } else {
            // Same as the loop above, with the roles swapped.
            while (playerHealth > 0) {
                playerHealth -= unitDamage[enemyType];
                if (Math.abs(RND.nextInt()) % 4 == 0) {
                    if (playerType != 10 && playerType != 4) {
                        if (RND.nextInt() < 0) {
                            enemyHealth -= unitDamage[playerType];
                        }
                        continue;
                    }
                    enemyHealth -= unitDamage[playerType] / 5;
                }
            }
        }
        paused = false;
        finishBattle();
    }

    private static void healUnits() {
        // units standing on the power points regain a quarter of their health
        for (int index = 0; index < powerPointX.length; index++) {
            // 20 marks an empty square. A unit below its maximum regains a quarter of that
            // maximum, capped: with a maximum of 40 and 35 health it ends at 40, not 45.
            if (boardUnits[powerPointX[index]][powerPointY[index]] != 20 && boardHealth[powerPointX[index]][powerPointY[index]] < unitMaxHealth[boardUnits[powerPointX[index]][powerPointY[index]]]) {
                boardHealth[powerPointX[index]][powerPointY[index]] = boardHealth[powerPointX[index]][powerPointY[index]] + unitMaxHealth[boardUnits[powerPointX[index]][powerPointY[index]]] / 4;
                if (boardHealth[powerPointX[index]][powerPointY[index]] > unitMaxHealth[boardUnits[powerPointX[index]][powerPointY[index]]]) {
                    boardHealth[powerPointX[index]][powerPointY[index]] = unitMaxHealth[boardUnits[powerPointX[index]][powerPointY[index]]];
                }
            }
        }
        // Side 1 heals on negative light and side 0 on positive light, five per step of light,
        // never past the maximum. Empty squares are visited too, so unitSide and unitMaxHealth
        // need an entry at 20.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (unitSide[boardUnits[x][y]] == 1 && boardLight[x][y] < 0 || unitSide[boardUnits[x][y]] == 0 && boardLight[x][y] > 0) {
                    boardHealth[x][y] = Math.min(unitMaxHealth[boardUnits[x][y]], boardHealth[x][y] + Math.abs(boardLight[x][y]) * 5);
                }
            }
        }
    }

    // Moves each square's value one step along its cycle
    private void advanceTileStates() {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                // The values run in one 12-step cycle: 1, 3, 5, 6, 4, 2, -1, -3, -5, -6, -4, -2
                // and back to 1. Any other value, such as 0 or 7, stays as it is.
                switch (boardLight[x][y]) {
                    case -6:
                        boardLight[x][y] = -4;
                        break;
                    case -5:
                        boardLight[x][y] = -6;
                        break;
                    case -4:
                        boardLight[x][y] = -2;
                        break;
                    case -3:
                        boardLight[x][y] = -5;
                        break;
                    case -2:
                        boardLight[x][y] = 1;
                        break;
                    case -1:
                        boardLight[x][y] = -3;
                        break;
                    case 1:
                        boardLight[x][y] = 3;
                        break;
                    case 2:
                        boardLight[x][y] = -1;
                        break;
                    case 3:
                        boardLight[x][y] = 5;
                        break;
                    case 4:
                        boardLight[x][y] = 2;
                        break;
                    case 5:
                        boardLight[x][y] = 6;
                        break;
                    case 6:
                        boardLight[x][y] = 4;
                        break;
                    default:
                        break;
                }
            }
        }
        resetSelection();
    }

    private static void resetSelection() {
        // A mark is cleared only when the centre square is at 6 or -6. At -6 the mark held by side
        // 1 is cleared, at 6 the mark held by side 0. At most one mark is cleared per call, and
        // the enemy is checked first.
        if (boardLight[4][4] != 6 && boardLight[4][4] != -6) {
            return;
        }
        if (enemySide == 1 && enemyMarkX > -1 && enemyMarkY > -1 && boardLight[4][4] == -6) {
            enemyMarkX = -1;
            enemyMarkY = -1;
            return;
        }
        if (playerSide == 1 && playerMarkX > -1 && playerMarkY > -1 && boardLight[4][4] == -6) {
            playerMarkX = -1;
            playerMarkY = -1;
            return;
        }
        if (enemySide == 0 && enemyMarkX > -1 && enemyMarkY > -1 && boardLight[4][4] == 6) {
            enemyMarkX = -1;
            enemyMarkY = -1;
            return;
        }
        if (playerSide == 0 && playerMarkX > -1 && playerMarkY > -1 && boardLight[4][4] == 6) {
            playerMarkX = -1;
            playerMarkY = -1;
        }
    }

    private void updateAnimation(Graphics graphics) {
        if (battleInit) {
            setupBoard();
            battleInit = false;
            battleEnded = false;
            cycleStart = System.currentTimeMillis();
            arenaFlickering = false;
            arenaCurrent = arenaLayout1;
            arenaNext = arenaLayout2;
            arena = arenaCurrent;
            moveInProgress = false;
            winnerShown = false;
            paused = false;
            enemyStartX = enemyX;
            enemyStartY = enemyY;
            aiActive = true;
            setAiState(2, true);
            scrollX = 0;
            scrollY = 0;
            Archon.redrawAll = true;
            // The board images are dropped and collected before the unit images load, to free
            // memory. A failed load is ignored.
            boardImages[0] = null;
            boardImages[1] = null;
            System.gc();
            try {
                unitImages[playerType] = Image.createImage("/units/" + playerType + ".png");
                // After a shapeshift both types are equal, so the image loaded for the player also
                // serves the enemy.
                if (!playerShapeshifter && !enemyShapeshifter) {
                    unitImages[enemyType] = Image.createImage("/units/" + enemyType + ".png");
                }
            } catch (Exception ignored) {}
        }
        // every five seconds the arena flickers for a while and then switches to the next layout
        if (arenaFlickering && gameState != 677) {
            // While flickering, the arena switches between the current and next layout every
            // frame. After 400 ms the next layout becomes current, and the layouts cycle 1, 2, 3,
            // 1.
            if (arena == arenaCurrent) {
                arena = arenaNext;
            } else {
                arena = arenaCurrent;
            }
            if (System.currentTimeMillis() - flickerStart > 400L) {
                cycleStart = System.currentTimeMillis();
                arenaFlickering = false;
                arenaCurrent = arenaNext;
                if (arenaNext == arenaLayout1) {
                    arenaNext = arenaLayout2;
                } else if (arenaNext == arenaLayout2) {
                    arenaNext = arenaLayout3;
                } else {
                    arenaNext = arenaLayout1;
                }
                arena = arenaCurrent;
            }
        } else if (System.currentTimeMillis() - cycleStart > 5000L) {
            flickerStart = System.currentTimeMillis();
            arenaFlickering = true;
        }
        if (gameState == 20 && !paused) {
            stepPlayer();
            stepEnemy();
        }
        if (gameState != 677) {
            drawArena(graphics);
            drawHud(graphics);
        }
    }

    // Undoes the player's last step when one of its corners lies on an obstacle
    private static void scrollCursor() {
        // Arena values below 3 block. The undo treats direction 6 as +y, 1 as -y, 5 as +x and 2 as
        // -x, moving back one pixel.
        if (arena[cornerX0][cornerY0] < 3 || arena[cornerX0][cornerY1] < 3 || arena[cornerX1][cornerY0] < 3 || arena[cornerX1][cornerY1] < 3 || arena[cornerX1][cornerY1] < 3 || arena[cornerX0][cornerY1] < 3
                || arena[cornerX1][cornerY0] < 3 || arena[cornerX0][cornerY0] < 3) {
            if (playerDir == 6) {
                playerY--;
                return;
            }
            if (playerDir == 1) {
                playerY++;
                return;
            }
            if (playerDir == 5) {
                playerX--;
                return;
            }
            if (playerDir == 2) {
                playerX++;
            }
        }
    }

    // Pushes the enemy back off an obstacle
    private static void moveUnitByKey() {
        // The push-back is twice the unit's speed. The new position also becomes the previous one,
        // motion stops and the AI restarts in state 2.
        if (arena[enemyCellX][enemyCellY] < 3) {
            if (enemyDir == 6) {
                enemyY -= unitSpeed[enemyType] * 2;
            } else if (enemyDir == 1) {
                enemyY += unitSpeed[enemyType] * 2;
            } else if (enemyDir == 5) {
                enemyX -= unitSpeed[enemyType] * 2;
            } else if (enemyDir == 2) {
                enemyX += unitSpeed[enemyType] * 2;
            }
            enemyCellX = toCellX(enemyX);
            enemyCellY = toCellY(enemyY);
            enemyPrevX = enemyX;
            enemyPrevY = enemyY;
            enemyDx = 0;
            enemyDy = 0;
            setAiState(2, true);
        }
    }

    private void setupBoard() {
        playerCharge = unitReloadTime[playerType] - chargeOffset;
        enemyCharge = unitReloadTime[enemyType] - chargeOffset;
        playerFiring = false;
        enemyFiring = false;
        playerShotX = -14;
        playerShotY = -14;
        enemyShotX = screenWidth;
        enemyShotY = screenWidth;
        playerShotDx = 0;
        playerShotDy = 0;
        enemyShotDx = 0;
        enemyShotDy = 0;
        if (unitSide[movingType] == enemySide) {
            enemyType = movingType;
            enemyHealth = movingHealth;
            playerType = boardUnits[targetX][targetY];
            playerHealth = boardHealth[targetX][targetY];
        } else {
            playerType = movingType;
            playerHealth = movingHealth;
            enemyType = boardUnits[targetX][targetY];
            enemyHealth = boardHealth[targetX][targetY];
        }
        origEnemyType = enemyType;
        origPlayerType = playerType;
        // unit 16 takes on the form of its opponent
        if (playerType == 16) {
            playerType = enemyType;
            playerHealth = enemyHealth;
            playerShapeshifter = true;
            enemyShapeshifter = false;
        } else if (enemyType == 16) {
            enemyType = playerType;
            enemyHealth = playerHealth;
            enemyShapeshifter = true;
            playerShapeshifter = false;
        } else {
            enemyShapeshifter = false;
            playerShapeshifter = false;
        }
        // A side-0 enemy that is not a shapeshifter starts on the left at x 15 facing 5, with the
        // player at x 99 facing 2. Otherwise the places swap.
        if (unitSide[enemyType] == 0 && !enemyShapeshifter) {
            enemyBarY = 38;
            playerBarY = 111;
            playerBarX = screenWidth - 44;
            enemyBarX = 32;
            enemyX = 15;
            playerX = 99;
            enemyY = 48;
            playerY = 48;
            enemyDir = 5;
            playerDir = 2;
        } else {
            enemyBarY = 111;
            playerBarY = 38;
            playerBarX = 32;
            enemyBarX = screenWidth - 44;
            playerX = 15;
            enemyX = 99;
            enemyY = 48;
            playerY = 48;
            playerDir = 5;
            enemyDir = 2;
        }
        enemyPrevX = enemyX;
        enemyPrevY = enemyY;
        // the light of the contested square strengthens one side
        if (playerSide == 0) {
            playerHealth += (boardLight[targetX][targetY] + 7) * 5;
            enemyHealth += (7 - boardLight[targetX][targetY]) * 5;
        } else {
            enemyHealth += (boardLight[targetX][targetY] + 7) * 5;
            playerHealth += (7 - boardLight[targetX][targetY]) * 5;
        }
        // Squares with negative light use the tile row 12 pixels further down.
        if (boardLight[targetX][targetY] < 0) {
            tileRowOffset = 12;
        } else {
            tileRowOffset = 0;
        }
        byte[][] base = new byte[arenaCols][arenaRows];
        for (int x = 0; x < arenaCols; x++) {
            for (int y = 0; y < arenaRows; y++) {
                byte roll;
                // Terrain odds are 39% for 3, 40% for 4, 10% for 5, 5% for 6 and 6% for 7. Every
                // value is 3 or more, so none of these blocks movement.
                if ((roll = (byte) (Math.abs(RND.nextInt()) % 100)) > 60) {
                    base[x][y] = 3;
                } else if (roll <= 60 && roll > 20) {
                    base[x][y] = 4;
                } else if (roll <= 20 && roll > 10) {
                    base[x][y] = 5;
                } else if (roll <= 10 && roll > 5) {
                    base[x][y] = 6;
                } else if (roll <= 5) {
                    base[x][y] = 7;
                }
                int px = x * 14;
                int py = y * 12;
                bufferGraphics.setClip(px, py, 14, 12);
                if (arena[x][y] < 5) {
                    bufferGraphics.drawImage(tileImage, px - 28, py - tileRowOffset, 20);
                } else {
                    bufferGraphics.drawImage(tileImage, px - 42, py - tileRowOffset, 20);
                }
                arenaLayout1[x][y] = base[x][y];
                arenaLayout2[x][y] = base[x][y];
                arenaLayout3[x][y] = base[x][y];
                // Obstacles 0, 1 and 2 (3% each) are placed only inside the border. Layout 2 gets
                // one only where layout 1 is free, and layout 3 only where both are free, so no
                // cell blocks in two layouts.
                if (x > 0 && x < arenaCols - 1 && y > 0 && y < arenaRows - 1) {
                    byte pick1;
                    if ((pick1 = (byte) (Math.abs(RND.nextInt()) % 100)) <= 8 && pick1 > 5) {
                        arenaLayout1[x][y] = 0;
                    } else if (pick1 <= 5 && pick1 > 2) {
                        arenaLayout1[x][y] = 1;
                    } else if (pick1 <= 2) {
                        arenaLayout1[x][y] = 2;
                    }
                    byte pick2;
                    if ((pick2 = (byte) (Math.abs(RND.nextInt()) % 100)) <= 8 && pick2 > 5 && arenaLayout1[x][y] > 2) {
                        arenaLayout2[x][y] = 0;
                    } else if (pick2 <= 5 && pick2 > 2 && arenaLayout1[x][y] > 2) {
                        arenaLayout2[x][y] = 1;
                    } else if (pick2 <= 2 && arenaLayout1[x][y] > 2) {
                        arenaLayout2[x][y] = 2;
                    }
                    byte pick3;
                    if ((pick3 = (byte) (Math.abs(RND.nextInt()) % 100)) <= 8 && pick3 > 5 && arenaLayout1[x][y] > 2 && arenaLayout2[x][y] > 2) {
                        arenaLayout3[x][y] = 0;
                    } else if (pick3 <= 5 && pick3 > 2 && arenaLayout1[x][y] > 2 && arenaLayout2[x][y] > 2) {
                        arenaLayout3[x][y] = 1;
                    } else if (pick3 <= 2 && arenaLayout1[x][y] > 2 && arenaLayout2[x][y] > 2) {
                        arenaLayout3[x][y] = 2;
                    }
                }
                // the two starting squares are always free
                byte leftTile = (byte) (Math.abs(RND.nextInt()) % 5 + 3);
                // These squares are rewritten on every pass of the loop, so only the last random
                // values remain, each between 3 and 7.
                arenaLayout1[1][4] = leftTile;
                arenaLayout2[1][4] = leftTile;
                arenaLayout3[1][4] = leftTile;
                byte rightTile = (byte) (Math.abs(RND.nextInt()) % 5 + 3);
                arenaLayout3[7][4] = rightTile;
                arenaLayout1[7][4] = rightTile;
                arenaLayout2[7][4] = rightTile;
                arena = arenaLayout1;
            }
        }
        // The charges are set again because the shapeshift above may have changed playerType or
        // enemyType. Each charge starts chargeOffset (25) ticks short of its reload time.
        playerCharge = unitReloadTime[playerType] - chargeOffset;
        enemyCharge = unitReloadTime[enemyType] - chargeOffset;
        playerFiring = false;
        enemyFiring = false;
    }
}
