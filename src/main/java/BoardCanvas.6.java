import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Board canvas: saving and loading the game records, applying bonuses, stepping the
// board toward target grids, and running the transition and move animations.
public final class BoardCanvas extends FullCanvas implements Runnable {
    static boolean busy = false;
    static int score = 0;
    private static long lastFrameTime;
    private static long frameDelay;
    static boolean finished;
    static boolean gameFinished;
    static boolean freshStart;
    static boolean paused = false;
    static boolean running = true;
    static boolean menuShown;
    static boolean checkPending;
    static boolean aiEnabled;
    static boolean boardLocked;
    static boolean selecting;
    static boolean mirrorA;
    static boolean blackInCheck;
    static boolean gameWon;
    static boolean drawn;
    static boolean blockedA;
    static boolean blockedB;
    static boolean endSignal;
    static boolean captureMode;
    static boolean huntMode;
    static boolean swapPendingC;
    static boolean actionA;
    static boolean actionB;
    static boolean actionC;
    static boolean actionD;
    private static boolean selectingA;
    static int canvasWidth;
    static int canvasHeight;
    static byte cursorCol;
    static byte cursorCol2;
    private static int currentCol;
    private static int currentRow;
    private static int lastRow;
    private static int lastCol;
    static int animFrame;
    private byte capturedPiece;
    private int animX;
    private int animTargetX;
    private int animY;
    private int animTargetY;
    static int bonusIndex;
    private byte savedByteA;
    private byte savedByteB;
    static int cursorX;
    static int cursorY;
    static int moveDirection;
    static int moveDx;
    static int moveDy;
    static int endX;
    static int endY;
    static int attackType2;
    static int dragX2;
    static int dragY2;
    static byte itemA;
    static byte blackReserve;
    static byte blockerCol;
    static byte blockerRow;
    static byte swapRowB;
    static byte swapColB;
    static byte itemE;
    static byte itemF;
    static byte blackTargetRow;
    static byte blackTargetCol;
    static byte threatRow;
    static byte threatCol;
    static byte swapRowA;
    static byte swapColA;
    static int activeSide = 0;
    static int enemySide = 0;
    static int activeKind;
    private static byte[][] targetBoardA;
    private static byte[][] backupBoard;
    private static byte[][] shiftHigh;
    private static byte[][] shiftLow;
    private static byte[][] shiftSlot;
    static int gamePhase;
    private static boolean forcedMessage;
    private static boolean actionRunning;
    static Graphics backBuffer;
    private static boolean drawing;
    private static int hoverX;
    private static int hoverY;
    private static int bestToRow;
    private static int bestToCol;
    private static int slideOffset;
    private static int pendingFromCol;
    private static int pendingFromRow;
    private static int pendingToCol;
    private static int pendingToRow;
    static boolean animDone;
    static boolean hideBoard;
    static int pendingAction;
    static final int[] buttonX;
    static final int[] buttonY;
    static byte[][] tiles;
    static int[][] tileValues;
    static byte[][] boardValue;
    static int[] pieceValues;
    static byte[] pieceOwner;
    static byte[] frameCounts;
    static byte[] bonusSlotsA;
    static byte[] bonusSlotsB;
    static byte[] inventory;
    static Random random;
    private static boolean colorMode;
    static int levelIndex;
    static byte enemyKingRow;
    static byte enemyKingCol;
    static byte difficulty;
    static boolean[][] dirtyCells;
    private static RecordStore recordStore;

    /**
     * A save is four records: tiles, board values and tile values as 81 bytes each in row-major
     * 9x9 order, then a 40-byte state record. Any store error deletes the store, so the next load
     * starts from defaults.
     */
    final void loadGame() {
        try {
            if (openStore().getNumRecords() == 4) {
                byte[] tileRecord = openStore().getRecord(1);
                byte[] valueRecord = openStore().getRecord(2);
                byte[] tileValueRecord = openStore().getRecord(3);
                byte[] stateRecord = openStore().getRecord(4);
                int recordIndex = 0;
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        tiles[row][col] = tileRecord[recordIndex];
                        boardValue[row][col] = valueRecord[recordIndex];
                        // Tile values are saved as a tenth of their value, so a stored 7 loads as
                        // 70.
                        tileValues[row][col] = tileValueRecord[recordIndex] * 10;
                        recordIndex++;
                    }
                }
                Archon.spare = stateRecord[0];
                Archon.optionA = stateRecord[1];
                itemA = stateRecord[2];
                itemE = stateRecord[3];
                blockerCol = stateRecord[4];
                blockerRow = stateRecord[5];
                blackTargetRow = stateRecord[6];
                blackTargetCol = stateRecord[7];
                // State bytes 8 to 14 fill bonus slots A and bytes 15 to 21 fill bonus slots B,
                // seven each.
                for (int slot = 8; slot < 15; slot++) {
                    bonusSlotsA[slot - 8] = stateRecord[slot];
                }
                for (int slot = 15; slot < 22; slot++) {
                    bonusSlotsB[slot - 15] = stateRecord[slot];
                }
                if (stateRecord[22] == 1) {
                    Archon.transitioning = true;
                } else {
                    Archon.transitioning = false;
                }
                if (stateRecord[23] == 1) {
                    Archon.musicEnabled = true;
                } else {
                    Archon.musicEnabled = false;
                }
                Archon.optionB = stateRecord[24];
                activeSide = stateRecord[25];
                enemySide = stateRecord[26];
                if (stateRecord[27] == 1) {
                    finished = true;
                } else {
                    finished = false;
                }
                cursorCol = stateRecord[28];
                cursorCol2 = stateRecord[29];
                score = stateRecord[30];
                levelIndex = stateRecord[31];
                difficulty = stateRecord[32];
                for (int item = 0; item < 6; item++) {
                    inventory[item] = stateRecord[item + 33];
                }
                // Byte 39 sets the language only when the state record has more than 39 bytes;
                // otherwise the current language stays.
                if (stateRecord.length > 39) {
                    Strings.loadLanguage(stateRecord[39]);
                    return;
                }
                return;
            }
            Archon.storeCreated = true;
            // Any record count other than 4 means there is no usable save. The store is deleted
            // first so that the fresh records get ids 1 to 4 in the order the loader reads them.
            if (openStore().getNumRecords() > 0) {
                resetStore();
            }
            activeSide = 0;
            enemySide = 0;
            Archon.spare = 0;
            resetGame();
            byte[] tileData = buildSaveData(0);
            openStore().addRecord(tileData, 0, 81);
            byte[] valueData = buildSaveData(1);
            openStore().addRecord(valueData, 0, 81);
            byte[] tileValueData = buildSaveData(2);
            openStore().addRecord(tileValueData, 0, 81);
            byte[] stateData = buildSaveData(3);
            openStore().addRecord(stateData, 0, 40);
            return;
        } catch (RecordStoreException ex) {
            Archon.storeCreated = true;
            resetStore();
            ((Throwable) ex).printStackTrace();
        }
    }

    final void saveGame() {
        Object unused = null;
        try {
            // The whole store is deleted and rewritten each time to keep record ids 1 to 4 in load
            // order. If a write fails part way, fewer than 4 records remain, and the next loadGame
            // discards them and writes defaults.
            resetStore();
            byte[] tileData = buildSaveData(0);
            openStore().addRecord(tileData, 0, 81);
            byte[] valueData = buildSaveData(1);
            openStore().addRecord(valueData, 0, 81);
            byte[] tileValueData = buildSaveData(2);
            openStore().addRecord(tileValueData, 0, 81);
            byte[] stateData = buildSaveData(3);
            openStore().addRecord(stateData, 0, 40);
            return;
        } catch (RecordStoreException ex) {
            RecordStoreException copy = ex;
            ((Throwable) ex).printStackTrace();
            return;
        }
    }

    /**
     * Probes the cached store with getSize. Any throwable, including the null reference before
     * first use or a closed store, reopens or creates "ArchonDB". If that also fails, the old
     * reference is returned unchanged, which may be null.
     */
    private static RecordStore openStore() {
        try {
            recordStore.getSize();
        } catch (Throwable ex) {
            try {
                recordStore = RecordStore.openRecordStore("ArchonDB", true);
            } catch (RecordStoreException ex2) {
                RecordStoreException copy = ex2;
                ((Throwable) ex2).printStackTrace();
            }
        }
        return recordStore;
    }

    private static void resetStore() {
        try {
            // The store must be closed before deleteRecordStore, which refuses a store this MIDlet
            // still has open. Closing also makes the next openStore reopen it. Both failures are
            // only printed.
            openStore().closeRecordStore();
        } catch (Throwable ex) {
            Throwable copy = ex;
            ex.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("ArchonDB");
            return;
        } catch (Throwable ex) {
            Throwable copy = ex;
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Items 18 and 8 are never stored, and a full inventory drops the item. The scan stops at the
     * first slot holding 20 and fills it, so the duplicate check only covers slots before that
     * one.
     */
    private static void addItem(byte item) {
        if (item != 18 && item != 8) {
            for (int slot = 0; slot < 6; slot++) {
                if (inventory[slot] == item) {
                    return;
                }
                if (inventory[slot] == 20) {
                    inventory[slot] = item;
                    return;
                }
            }
            return;
        }
    }

    final void applyBonus() {
        // Runs only when the current tile is 7 with its A slot unused, or 17 with its B slot
        // unused. Setting the slot to 20 makes each bonus usable once per side, and clearBonus
        // fills every slot with 20 the same way.
        if (tiles[currentCol][currentRow] == 7 && bonusSlotsA[bonusIndex] != 20 || tiles[currentCol][currentRow] == 17 && bonusSlotsB[bonusIndex] != 20) {
            if (tiles[currentCol][currentRow] == 7) {
                bonusSlotsA[bonusIndex] = 20;
            } else {
                bonusSlotsB[bonusIndex] = 20;
            }
            switch (bonusIndex) {
                case 0:
                    showMessage(136);
                    actionA = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    break;
                case 1:
                    showMessage(137);
                    huntMode = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    break;
                case 2:
                    showMessage(138);
                    captureMode = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    break;
                case 3:
                    swapPendingC = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    // backupBoard becomes the current board with every value negated except cells
                    // holding 7 or -7. animateSolve later copies it into targetBoardA and steps
                    // the board toward it.
                    Archon.copyGrid(boardValue, backupBoard);
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 9; col++) {
                            if (boardValue[row][col] != 7 && boardValue[row][col] != -7) {
                                backupBoard[row][col] = (byte) -boardValue[row][col];
                            }
                        }
                    }
                    gamePhase = 3;
                    swapPendingC = false;
                    break;
                case 4:
                    showMessage(139);
                    actionB = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    break;
                case 5:
                    // On a tie the last matching cell in row-major order wins. If no cell matches,
                    // the previous king position stays.
                    for (byte row = 0; row < 9; row++) {
                        for (byte col = 0; col < 9; col++) {
                            if (activeSide == 0) {
                                if (tiles[row][col] == 7) {
                                    enemyKingRow = row;
                                    enemyKingCol = col;
                                }
                            } else if (tiles[row][col] == 17) {
                                enemyKingRow = row;
                                enemyKingCol = col;
                            }
                        }
                    }
                    if (itemA == 20) {
                        if (activeSide == 0) {
                            bonusSlotsA[5] = 5;
                        } else {
                            bonusSlotsB[5] = 5;
                        }
                        showMessage(142);
                        checkPending = false;
                        running = true;
                        boardLocked = false;
                    }
                    showMessage(141);
                    actionD = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    break;
                case 6:
                    showMessage(140);
                    actionC = true;
                    checkPending = false;
                    running = true;
                    // Unlike the other bonuses, this one keeps the board locked while the piece
                    // animates from the cursor cell.
                    boardLocked = true;
                    currentCol = cursorCol;
                    currentRow = cursorCol2;
                    // Cells are 14 px wide and 12 px high with a 1 px x inset, so cursor cell (3,
                    // 2) starts at (43, 24).
                    animX = 1 + currentCol * 14;
                    animY = 0 + currentRow * 12;
                    break;
                default:
                    break;
            }
            colorMode = isValidMove(cursorCol, cursorCol2);
        }
    }

    // Moves every cell of the grid one step toward the target grid and marks changed cells dirty.
    private static byte[][] stepBoard(byte[][] current, byte[][] target) {
        byte[][] next = new byte[9][9];
        Archon.copyGrid(current, next);
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (current[row][col] < target[row][col]) {
                    next[row][col]++;
                    if (next[row][col] == -1 && target[row][col] != 1) {
                        next[row][col]++;
                    } else if (next[row][col] == -3 && target[row][col] != -2) {
                        next[row][col]++;
                    } else if (next[row][col] == -5 && target[row][col] != -4) {
                        next[row][col]++;
                    }
                    dirtyCells[row][col] = true;
                } else if (current[row][col] > target[row][col]) {
                    next[row][col]--;
                    if (next[row][col] == 1 && target[row][col] != -1) {
                        next[row][col]--;
                    } else if (next[row][col] == 3 && target[row][col] != 2) {
                        next[row][col]--;
                    } else if (next[row][col] == 5 && target[row][col] != 4) {
                        next[row][col]--;
                    }
                    dirtyCells[row][col] = true;
                }
            }
        }
        return next;
    }

    private void animateSolve() {
        byte[][] firstTarget;
        // The centre cell picks the first target: if it holds -6, -4, -2, 1, 3 or 5 the board
        // settles to shiftHigh, otherwise to shiftLow. It then pauses 8 frames and steps to the
        // backup grid.
        if (boardValue[4][4] != -6 && boardValue[4][4] != -4 && boardValue[4][4] != -2 && boardValue[4][4] != 1 && boardValue[4][4] != 3 && boardValue[4][4] != 5) {
            firstTarget = shiftLow;
        } else {
            firstTarget = shiftHigh;
        }
        Archon.copyGrid(backupBoard, targetBoardA);
        while (!Archon.gridsEqual(boardValue, firstTarget)) {
            boardValue = stepBoard(boardValue, firstTarget);
            waitFrames(2);
        }
        waitFrames(8);
        while (!Archon.gridsEqual(boardValue, targetBoardA)) {
            boardValue = stepBoard(boardValue, targetBoardA);
            waitFrames(2);
        }
        Archon.copyGrid(targetBoardA, boardValue);
        resetSelection();
    }

    /**
     * Paces frames to 75 ms measured from the end of the previous frame, with the sleep clamped to
     * 5 to 75 ms. For example, a frame that already took 60 ms sleeps 15, and a late frame still
     * sleeps 5. An interrupted sleep still counts as a frame.
     */
    private void waitFrames(int count) {
        while (count > 0) {
            frameDelay = 75 - (System.currentTimeMillis() - lastFrameTime);
            if (frameDelay < 5) {
                frameDelay = 5;
            }
            if (frameDelay > 75) {
                frameDelay = 75;
            }
            if (frameDelay > 0) {
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException ex) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
            requestRedraw();
            count--;
        }
    }

    private void runAction(int action) {
        // Set for the whole action, so anything checking it sees an action in progress until the
        // final line.
        actionRunning = true;
        showStatusA(0);
        showStatusB(0);
        Archon.fullRedraw = true;
        switch (action) {
            case 0:
                delayIfIdle();
                finished = !finished;
                break;
            case 1:
                tileValues[hoverX][hoverY] = pieceValues[tiles[hoverX][hoverY]];
                delayIfIdle();
                finished = !finished;
                break;
            case 2:
                delayIfIdle();
                confirmMove();
                waitFrames(1);
                // Restores the saved frame count and owner to the piece on the best destination
                // cell, but not when the captured piece is 7 or 17. Resetting both saved bytes to
                // 20 makes the restore happen once.
                if (finished && !busy && capturedPiece != 17 && capturedPiece != 7 && savedByteA != 20 && savedByteB != 20) {
                    frameCounts[tiles[bestToRow][bestToCol]] = savedByteA;
                    pieceOwner[tiles[bestToRow][bestToCol]] = savedByteB;
                    savedByteA = 20;
                    savedByteB = 20;
                }
                break;
            case 3:
                delayIfIdle();
                animateSolve();
                finished = !finished;
                break;
            case 4:
                delayIfIdle();
                swapTiles();
                finished = !finished;
                break;
            case 5:
                delayIfIdle();
                placeTile();
                finished = !finished;
                break;
            case 6:
                delayIfIdle();
                forcedMessage = true;
                break;
            case 445:
                waitFrames(10);
                break;
            case 677:
                transition(pendingAction);
                pendingAction = 20;
                // Falls through to the end animation when the game is over.
                if (!gameWon && !endSignal && !drawn) {
                    break;
                }
            case 717:
                waitFrames(15);
                animateToTarget();
                waitFrames(30);
                break;
            default:
                break;
        }
        Archon.fullRedraw = true;
        // gamePhase ends at 20 on both paths. Only 717 sends key 120 instead of checking for a
        // winner.
        if (gamePhase == 717) {
            gamePhase = 20;
            Archon.onKey(120);
        } else {
            gamePhase = 20;
            checkWinner(20);
        }
        actionRunning = false;
    }

    /**
     * When finished is already set, the action starts without the 10-frame delay.
     */
    private void delayIfIdle() {
        if (!finished) {
            waitFrames(10);
        }
    }

    private void animateToTarget() {
        byte[][] targetGrid;
        // A win by side 0, or an end signal with activeKind 0, settles the board to shiftHigh.
        // Side or kind 1 settles it to shiftLow, and anything else to shiftSlot.
        if (gameWon && activeSide == 0 || endSignal && activeKind == 0) {
            targetGrid = shiftHigh;
        } else if (gameWon && activeSide == 1 || endSignal && activeKind == 1) {
            targetGrid = shiftLow;
        } else {
            targetGrid = shiftSlot;
        }
        while (!Archon.gridsEqual(boardValue, targetGrid)) {
            boardValue = stepBoard(boardValue, targetGrid);
            waitFrames(2);
        }
    }

    private void transition(int mode) {
        int sweep = 0;
        random.nextInt();
        int unusedA = 0;
        int unusedB = 0;
        moveDx = 0;
        moveDy = 0;
        dragX2 = 0;
        dragY2 = 0;
        blockedA = false;
        mirrorA = false;
        // The unit shown is forced to 16 while blocked or in check, before any drawing in this
        // method.
        if (blockedB) {
            itemF = 16;
        }
        if (blackInCheck) {
            blackReserve = 16;
        }
        // Bars grow 6 px per frame from both edges. For modes other than 20 they stop at half
        // width, so on a 176 px screen the loop runs 15 frames (sweep 6 to 90) and the bars meet
        // in the middle.
        int span = canvasWidth;
        if (mode != 20) {
            span /= 2;
        }
        while (sweep < span) {
            sweep += 6;
            backBuffer.setClip(0, 0, canvasWidth, canvasHeight);
            if (mode == 1) {
                backBuffer.setColor(11, 11, 11);
            } else if (mode == 0) {
                backBuffer.setColor(255, 255, 254);
            } else {
                backBuffer.setColor(127, 127, 127);
            }
            backBuffer.fillRect(0, 0, sweep, canvasHeight);
            backBuffer.fillRect(canvasWidth - sweep, 0, sweep, canvasHeight);
            int shade;
            if (mode == activeSide && frameCounts[blackReserve] != 1 || blackInCheck || mode == activeKind && frameCounts[itemF] != 1 || blockedB || animDone) {
                shade = 1;
            } else {
                shade = animFrame;
            }
            if (mode == activeSide) {
                drawUnit(backBuffer, blackReserve, cursorX, cursorY, moveDirection, shade, mirrorA);
            }
            if (mode == activeKind) {
                drawUnit(backBuffer, itemF, endX, endY, attackType2, shade, blockedA);
            }
            waitFrames(1);
        }
        if (mode == 1) {
            backBuffer.setColor(11, 11, 11);
        } else if (mode == 0) {
            backBuffer.setColor(255, 255, 254);
        } else {
            backBuffer.setColor(127, 127, 127);
        }
        // Mode 20 skips the hold and the unit animation and only reveals the board from shiftSlot,
        // one frame per step.
        if (mode != 20) {
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 1000) {
                if (mode == 1) {
                    backBuffer.setColor(11, 11, 11);
                } else if (mode == 0) {
                    backBuffer.setColor(255, 255, 254);
                } else {
                    backBuffer.setColor(127, 127, 127);
                }
                drawing = true;
                backBuffer.fillRect(0, 0, canvasWidth, canvasHeight);
                int shade;
                if (mode == activeSide && frameCounts[blackReserve] != 1 || blackInCheck || mode == activeKind && frameCounts[itemF] != 1 || blockedB || animDone) {
                    shade = 1;
                } else {
                    shade = animFrame;
                }
                if (mode == activeSide) {
                    drawUnit(backBuffer, blackReserve, cursorX, cursorY, moveDirection, shade, mirrorA);
                }
                if (mode == activeKind) {
                    drawUnit(backBuffer, itemF, endX, endY, attackType2, shade, blockedA);
                }
                waitFrames(1);
            }
            if (animDone) {
                int toggle = 0;
                int step = 0;
                // Each of the 12 slide steps is held for two frames by the toggle, which gives 24
                // frames. slideOffset counts down from 12 to 1 and is then reset to 12.
                while (step < 12) {
                    drawing = true;
                    if (mode == 1) {
                        backBuffer.setColor(11, 11, 11);
                    } else if (mode == 0) {
                        backBuffer.setColor(255, 255, 254);
                    }
                    backBuffer.fillRect(0, 0, canvasWidth, canvasHeight);
                    slideOffset = 12 - step;
                    if (mode == activeSide) {
                        drawUnit(backBuffer, blackReserve, cursorX, cursorY + step, moveDirection, 1, false);
                    }
                    if (mode == activeKind) {
                        drawUnit(backBuffer, itemF, endX, endY + step, attackType2, 1, false);
                    }
                    waitFrames(1);
                    if (toggle != 0) {
                        step++;
                    }
                    toggle = toggle == 0 ? 1 : 0;
                }
                slideOffset = 12;
                animDone = false;
                // The real board is parked in targetBoardA while boardValue starts from a shift
                // grid. The loop then reveals the saved board cell by cell.
                Archon.copyGrid(boardValue, targetBoardA);
                if (mode == 0) {
                    boardValue = shiftHigh;
                } else if (mode == 1) {
                    boardValue = shiftLow;
                } else {
                    boardValue = shiftSlot;
                }
                aiEnabled = false;
                running = true;
                hideBoard = true;
                while (!Archon.gridsEqual(boardValue, targetBoardA)) {
                    boardValue = stepBoard(boardValue, targetBoardA);
                    renderScreen(backBuffer);
                    waitFrames(2);
                }
                hideBoard = false;
                Archon.copyGrid(targetBoardA, boardValue);
            } else {
                int moveDir;
                if (mode == activeSide) {
                    moveDir = moveDirection;
                } else {
                    moveDir = attackType2;
                }
                int curX;
                int curY;
                if (mode == activeSide) {
                    curX = cursorX;
                    curY = cursorY;
                } else {
                    curX = endX;
                    curY = endY;
                }
                int destX = lastRow * 14 + 1;
                int destY = lastCol * 12 + 0;
                aiEnabled = false;
                running = true;
                hideBoard = true;
                Archon.fullRedraw = true;
                if (mode == 1) {
                    backBuffer.setColor(11, 11, 11);
                } else if (mode == 0) {
                    backBuffer.setColor(255, 255, 254);
                } else {
                    backBuffer.setColor(127, 127, 127);
                }
                // Moves the unit 3 px per axis per frame toward the cell at (lastRow, lastCol),
                // clamping so it stops exactly on the destination. The horizontal check runs last,
                // so its facing wins when both axes move.
                while (curX != destX || curY != destY) {
                    waitFrames(1);
                    if (mode == 1) {
                        backBuffer.setColor(11, 11, 11);
                    } else if (mode == 0) {
                        backBuffer.setColor(255, 255, 254);
                    } else {
                        backBuffer.setColor(127, 127, 127);
                    }
                    backBuffer.setClip(0, 0, canvasWidth, canvasHeight);
                    backBuffer.fillRect(0, 0, canvasWidth, canvasHeight);
                    if (mode == activeSide) {
                        drawUnit(backBuffer, blackReserve, curX, curY, moveDir, animFrame, false);
                    } else if (mode == activeKind) {
                        drawUnit(backBuffer, itemF, curX, curY, moveDir, animFrame, false);
                    }
                    if (curY < destY) {
                        moveDir = 6;
                        curY += 3;
                        if (curY > destY) {
                            curY = destY;
                        }
                    } else if (curY > destY) {
                        moveDir = 1;
                        curY -= 3;
                        if (curY < destY) {
                            curY = destY;
                        }
                    }
                    if (curX < destX) {
                        moveDir = 5;
                        curX += 3;
                        if (curX > destX) {
                            curX = destX;
                        }
                    } else if (curX > destX) {
                        moveDir = 2;
                        curX -= 3;
                        if (curX < destX) {
                            curX = destX;
                        }
                    }
                    int cellX = toCellX(curX);
                    int cellY = toCellY(curY);
                    // Marks the 3x3 block of cells around the unit dirty, clipped to the 0 to 8
                    // grid range, so the old trail is repainted.
                    for (int dirtyX = Math.max(0, cellX - 1); dirtyX < Math.min(9, cellX + 2); dirtyX++) {
                        for (int dirtyY = Math.max(0, cellY - 1); dirtyY < Math.min(9, cellY + 2); dirtyY++) {
                            dirtyCells[dirtyX][dirtyY] = true;
                        }
                    }
                }
                int facing;
                if (mode == 0) {
                    facing = 5;
                } else {
                    facing = 2;
                }
                long startTime2 = System.currentTimeMillis();
                // Holds the unit on the destination for 700 ms, facing 5 in mode 0 and 2
                // otherwise.
                while (System.currentTimeMillis() - startTime2 < 700) {
                    renderScreen(backBuffer);
                    if (mode == activeSide) {
                        drawUnit(backBuffer, blackReserve, curX, curY, facing, 1, false);
                    }
                    if (mode == activeKind) {
                        drawUnit(backBuffer, itemF, curX, curY, facing, 1, false);
                    }
                    waitFrames(1);
                }
                hideBoard = false;
            }
        } else {
            Archon.copyGrid(boardValue, targetBoardA);
            boardValue = shiftSlot;
            aiEnabled = false;
            running = true;
            hideBoard = true;
            while (!Archon.gridsEqual(boardValue, targetBoardA)) {
                boardValue = stepBoard(boardValue, targetBoardA);
                renderScreen(backBuffer);
                waitFrames(1);
            }
            hideBoard = false;
            Archon.copyGrid(targetBoardA, boardValue);
        }
        Archon.fullRedraw = true;
        waitFrames(1);
        if (blockedB) {
            blockedB = false;
        }
        if (blackInCheck) {
            blackInCheck = false;
        }
        aiEnabled = false;
        running = true;
        freshStart = true;
        // Flipping finished hands the turn over before the winner check runs for this mode.
        finished = !finished;
        checkWinner(mode);
    }

    private static void placeTile() {
        // finished picks which cell is written: the cursor cell gets itemA, otherwise the threat
        // cell gets itemE. Each value comes from pieceValues for the placed tile.
        if (finished) {
            tiles[cursorCol][cursorCol2] = itemA;
            tileValues[cursorCol][cursorCol2] = pieceValues[itemA];
            return;
        }
        tiles[threatRow][threatCol] = itemE;
        tileValues[threatRow][threatCol] = pieceValues[itemE];
    }

    private void confirmMove() {
        // Both branches snap the animation position to its target. Only the non-finished branch
        // paints the moving piece straight away.
        if (finished) {
            animX = animTargetX;
            animY = animTargetY;
            gameFinished = true;
            if (captureMode) {
                captureMode = false;
            }
        } else {
            animX = animTargetX;
            animY = animTargetY;
            gameFinished = true;
            if (selectingA) {
                selectingA = false;
            }
            paintMovingPiece(backBuffer);
        }
        waitFrames(1);
        gamePhase = 20;
    }

    private void swapTiles() {
        // Tile and value are swapped together so that each tile keeps its own value. finished
        // picks the pending pair or the swap pair.
        if (finished) {
            byte tileTemp = tiles[pendingFromCol][pendingFromRow];
            int valueTemp = tileValues[pendingFromCol][pendingFromRow];
            tiles[pendingFromCol][pendingFromRow] = tiles[pendingToCol][pendingToRow];
            tileValues[pendingFromCol][pendingFromRow] = tileValues[pendingToCol][pendingToRow];
            tiles[pendingToCol][pendingToRow] = tileTemp;
            tileValues[pendingToCol][pendingToRow] = valueTemp;
        } else {
            byte tileTemp = tiles[swapRowA][swapColA];
            int valueTemp = tileValues[swapRowA][swapColA];
            tiles[swapRowA][swapColA] = tiles[swapRowB][swapColB];
            tileValues[swapRowA][swapColA] = tileValues[swapRowB][swapColB];
            tiles[swapRowB][swapColB] = tileTemp;
            tileValues[swapRowB][swapColB] = valueTemp;
        }
        waitFrames(1);
    }

    /**
     * Needs an exact coordinate match among the five buttons. Only the first match is highlighted.
     */
    private static boolean findButton(int x, int y) {
        for (int button = 0; button < 5; button++) {
            if (buttonX[button] == x && buttonY[button] == y) {
                drawButtonHighlight(backBuffer, button);
                return true;
            }
        }
        return false;
    }

    /**
     * Only tiles 7 and 17 have bonus slots; any other tile changes nothing.
     */
    private static void clearBonus(int tile) {
        if (tile == 7) {
            for (int slot = 0; slot < bonusSlotsA.length; slot++) {
                bonusSlotsA[slot] = 20;
            }
            return;
        }
        if (tile == 17) {
            for (int slot = 0; slot < bonusSlotsB.length; slot++) {
                bonusSlotsB[slot] = 20;
            }
            return;
        }
    }
}
