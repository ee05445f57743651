import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game board canvas that also owns the worker thread: run() drives one frame roughly every 75 ms,
 * walks pieces cell by cell and snapshots state for saving.
 */
public final class BoardCanvas extends FullCanvas implements Runnable {

    static int score = 0;
    private static long lastFrameTime;

    private static long frameDelay;
    static boolean gameOver = false;
    private static int collisionColMin;
    private static int collisionRowMin;
    private static int probeCol;
    private static int colLo;
    private static int collisionColMax;
    private static int colHi;
    static int barTopA;
    static int barTopB;
    static int scrollX;
    static int scrollY;
    static int attackType1;
    static int offsetA;
    static int offsetB;
    static boolean jumping;
    static int dragX;
    static int dragY;
    static int dragDx;
    static int dragDy;
    static int attackType2;
    static int dragX2;
    static int dragY2;
    static int altX;
    static int altY;
    static int altDx;
    static int altDy;
    static byte cursorCol;
    static byte cursorCol2;
    private static int currentCol;
    private static int currentRow;
    private static int lastRow;
    private static int lastCol;
    private static int goalCol;
    private static int goalRow;
    private int animX;
    private int animTargetX;
    private int animY;
    private int animTargetY;

    private int facing;
    private static long vibrateUntil;
    private static boolean vibrating;
    static int gamePhase;
    static int animFrame;
    private byte capturedPiece;
    private int capturedHealth;
    static final int[] buttonX;
    static final int[] buttonY;
    static int boardCols;
    static int[][] tileValues;
    /**
     * Per-cell walking distance to the target of the current move, rebuilt by checkMove and
     * followed downhill by paintMovingPiece.
     */
    static int[][] distanceMap;
    static byte[][] boardValue;
    private static boolean flashing;
    private static int bestFromRow;
    private static int bestFromCol;
    private static int bestToRow;
    private static int bestToCol;
    static boolean boardLocked;
    static boolean bonusHeld;
    private static int pendingFromCol;
    private static int pendingFromRow;
    private static int pendingToCol;
    private static int pendingToRow;
    private static Archon game;
    static int idleTicks = 0;
    static boolean running = true;
    static boolean freshStart;
    static boolean finished;
    static int activeSide = 0;
    static int enemySide = 0;
    static boolean aiEnabled;
    static boolean aiThinking = false;
    static int activeKind;
    static boolean blackInCheck;

    static boolean gameWon;

    static boolean endSignal;

    static boolean actionB;
    static boolean actionC;
    private static boolean selectingA;
    static boolean captureMode;
    private static boolean selectingB;

    static int boardCols2;
    static int[] pieceValues;

    static byte blockerCol;
    static byte blockerRow;
    private static boolean lastMoveCastled;
    static byte blackTargetRow;
    static byte blackTargetCol;
    static boolean gameFinished;
    static boolean busy;
    private static Thread gameThread;
    static Graphics backBuffer;

    static byte[] bonusSlotsA;
    static byte[] bonusSlotsB;
    static byte[] inventory;
    static byte itemA;
    static byte itemE;
    static int levelIndex;
    static byte difficulty;
    /**
     * Piece code per cell, indexed [col][row] on a 9x9 board; 20 marks a cell with no piece, and
     * only such a cell receives a walking piece.
     */
    static byte[][] tiles;
    static byte[] pieceOwner;
    static byte[] frameCounts;
    static byte[] cellOwner;
    static boolean freshGame;
    /**
     * Collision map indexed [col][row] in cells 14 px wide and 12 px high, drawn from x = 1; a
     * value below 3 blocks movement.
     */
    static byte[][] animFrame2;
    static boolean[][] dirtyCells;


    /**
     * Pixel to cell: column = (x - 1) / 14, row = y / 12.
     */
    private static void updateMovement() {
        // Push positions back out of blocked cells (map value below 3)
        collisionColMin = (scrollX - 1) / 14;
        collisionRowMin = (scrollY - 0) / 12;
        // Probes sit 3 px inside the mover, so a brush along a wall does not block. At scrollX =
        // 29 the left probe is (29 + 3 - 1) / 14 = 2 and the right is (29 - 3 + 13) / 14 = 2.
        probeCol = (scrollX + 3 - 1) / 14;
        colLo = (scrollY + 3 - 0) / 12;
        collisionColMax = (scrollX - 3 + 14 - 1) / 14;
        colHi = (scrollY - 3 + 12 - 0) / 12;
        // Only the high end is clamped to the map size; the low end relies on positions staying
        // non-negative.
        if (collisionColMax > boardCols - 1) collisionColMax = boardCols - 1;
        if (colHi > boardCols2 - 1) colHi = boardCols2 - 1;
        // The vertical push runs before the horizontal one. Each moves the position back 1 px and
        // zeroes the offset, so a held key stops at the wall instead of sinking in.
        if (offsetB < 0) {

            if (animFrame2[probeCol][colLo] < 3 || animFrame2[collisionColMax][colLo] < 3) {
                scrollY = scrollY + 1;
                offsetB = 0;
            }
        } else if (offsetB > 0) {
            if (animFrame2[probeCol][colHi] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                scrollY = scrollY - 1;
                offsetB = 0;
            }
        }
        if (offsetA < 0) {

            if (animFrame2[probeCol][colLo] < 3 || animFrame2[probeCol][colHi] < 3) {

                scrollX = scrollX + 1;
                offsetA = 0;
            }
        } else if (offsetA > 0) {
            if (animFrame2[collisionColMax][colLo] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                scrollX = scrollX - 1;
                offsetA = 0;
            }
        }
        // Direction codes match facing in paintMovingPiece: 5 right, 2 left, 6 down, 1 up. With no
        // offset the previous code is kept.
        if (offsetA > 0) {
            attackType1 = 5;
        } else if (offsetA < 0) {
            attackType1 = 2;
        } else if (offsetB > 0) {
            attackType1 = 6;
        } else if (offsetB < 0) {
            attackType1 = 1;
        }
        // The cursor scrolls only while the mover is stationary on both axes.
        if (offsetA == 0 && offsetB == 0) {

            scrollCursor();
        }
        if (dragY2 > 0) {
            attackType2 = 6;
        } else if (dragY2 < 0) {
            attackType2 = 1;
        } else if (dragX2 > 0) {
            attackType2 = 5;
        } else if (dragX2 < 0) {
            attackType2 = 2;
        }
        moveUnitByKey();

        // A position of zero or below means the projectile is inactive; parking it at (-14, -12)
        // on a hit keeps it out of this block on later frames.
        if (dragX > 0 && dragY > 0) {
            // The hit box is inset 4 px on each side (x + 4 to x + 9, y + 4 to y + 8), smaller
            // than a cell.
            collisionColMin = (dragX + 4 - 1) / 14;
            collisionRowMin = (dragY + 4 - 0) / 12;
            collisionColMax = (dragX + 9 - 1) / 14;
            colHi = (dragY + 8 - 0) / 12;
            if (collisionColMax > boardCols - 1) collisionColMax = boardCols - 1;
            if (colHi > boardCols2 - 1) colHi = boardCols2 - 1;
            if (dragDy < 0) {

                if (animFrame2[collisionColMin][collisionRowMin] < 3 || animFrame2[collisionColMax][collisionRowMin] < 3) {

                    // While flashing, a blocked projectile steps back by its own velocity and
                    // stays put rather than being removed.
                    if (flashing) {
                        dragX = dragX - dragDx;
                        dragY = dragY - dragDy;
                    } else {

                        dragX = -14;
                        dragY = -12;
                        dragDy = 0;
                        dragDx = 0;
                    }
                }
            } else if (dragDy > 0) {
                if (animFrame2[collisionColMin][colHi] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                    if (flashing) {
                        dragX = dragX - dragDx;
                        dragY = dragY - dragDy;
                    } else {

                        dragX = -14;
                        dragY = -12;
                        dragDy = 0;
                        dragDx = 0;
                    }
                }
            }
            if (dragDx < 0) {

                if (animFrame2[collisionColMin][collisionRowMin] < 3 || animFrame2[collisionColMin][colHi] < 3) {

                    if (flashing) {
                        dragX = dragX - dragDx;
                        dragY = dragY - dragDy;
                    } else {

                        dragX = -14;
                        dragY = -12;
                        dragDy = 0;
                        dragDx = 0;
                    }
                }
            } else if (dragDx > 0) {
                if (animFrame2[collisionColMax][collisionRowMin] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                    if (flashing) {
                        dragX = dragX - dragDx;
                        dragY = dragY - dragDy;
                    } else {

                        dragX = -14;
                        dragY = -12;
                        dragDy = 0;
                        dragDx = 0;
                    }
                }
            }

        }
        // The second projectile follows the same hit box and wall rules as the first.
        if (altX > 0 && altY > 0) {
            collisionColMin = (altX + 4 - 1) / 14;
            collisionRowMin = (altY + 4 - 0) / 12;
            collisionColMax = (altX + 9 - 1) / 14;
            colHi = (altY + 8 - 0) / 12;
            if (collisionColMax > boardCols - 1) collisionColMax = boardCols - 1;
            if (colHi > boardCols2 - 1) colHi = boardCols2 - 1;
            if (altDy < 0) {

                if (animFrame2[collisionColMin][collisionRowMin] < 3 || animFrame2[collisionColMax][collisionRowMin] < 3) {

                    if (flashing) {
                        altX = altX - altDx;
                        altY = altY - altDy;
                    } else {

                        altX = -14;
                        altY = -12;
                        altDy = 0;
                        altDx = 0;
                    }
                }
            } else if (altDy > 0) {
                if (animFrame2[collisionColMin][colHi] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                    if (flashing) {
                        altX = altX - altDx;
                        altY = altY - altDy;
                    } else {

                        altX = -14;
                        altY = -12;
                        altDy = 0;
                        altDx = 0;
                    }
                }
            }
            if (altDx < 0) {

                if (animFrame2[collisionColMin][collisionRowMin] < 3 || animFrame2[collisionColMin][colHi] < 3) {

                    if (flashing) {
                        altX = altX - altDx;
                        altY = altY - altDy;
                    } else {

                        altX = -14;
                        altY = -12;
                        altDy = 0;
                        altDx = 0;
                    }
                }
            } else if (altDx > 0) {
                if (animFrame2[collisionColMax][collisionRowMin] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                    if (flashing) {
                        altX = altX - altDx;
                        altY = altY - altDy;
                    } else {

                        altX = -14;
                        altY = -12;
                        altDy = 0;
                        altDx = 0;
                    }
                }
            }
        }
    }

    /**
     * Releasing a direction key zeroes only its own axis, so a key still held on the other axis
     * keeps moving. Nothing happens in state 0, and any exception is swallowed.
     */
    protected final void keyReleased(int keyCode) {
        int actionCode = mapKeyCode(keyCode);
        if (Archon.state == 0) {
            return;
        }
        try {
            if (actionCode == Archon.STATE_SEVEN) {
                vibrating = false;
            }
            if (actionCode == Archon.STATE_LOGO) {
                offsetA = 0;
            }
            if (actionCode == Archon.STATE_FOUR) {
                offsetA = 0;
            }
            if (actionCode == Archon.NONE) {
                offsetB = 0;
            }
            if (actionCode == Archon.STATE_INTRO) {
                offsetB = 0;
            }
            // The diagonal keys moved both axes, so releasing one clears both.
            if (actionCode == KEY_NUM1 || actionCode == KEY_NUM3 || actionCode == KEY_NUM7 || actionCode == KEY_NUM9) {
                offsetB = 0;
                offsetA = 0;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns true when the move may go ahead. On false it may already have shown a message,
     * marked a bonus slot used or called applyMove.
     */
    private boolean checkMove(int fromCol, int fromRow, int toCol, int toRow, boolean reportFailure) {
        // The special modes choose their own moving piece below, so the source piece is taken only
        // outside actionC and lastMoveCastled.
        if (!actionC && !lastMoveCastled) {

            if (cellOwner[tiles[fromCol][fromRow]] == activeKind) showMessage(0);
            capturedPiece = tiles[fromCol][fromRow];
        }
        int tmpA;
        int tmpB;
        tmpA = 0;
        tmpB = 0;
        // Special action modes are checked before any normal movement rule and usually return from
        // inside their block.
        if (actionC || actionB || captureMode || lastMoveCastled || selectingB || selectingA) {
            int onButton = 0;

            // A target on any (buttonX[k], buttonY[k]) pair is refused by every special mode.
            for (int k = 0; k < buttonX.length; k++) {
                if (toCol == buttonX[k] && toRow == buttonY[k]) {
                    onButton = 1;
                }
            }
            if (actionB || selectingB) {
                if (tiles[toCol][toRow] != 20 && onButton == 0) {
                    // The pair (blackTargetRow, blackTargetCol) is matched as column then row
                    // here, as everywhere in this method.
                    if (!(fromCol == blockerCol && fromRow == blockerRow) && !(fromCol == blackTargetRow && fromRow == blackTargetCol)) {
                        if (!(toCol == blockerCol && toRow == blockerRow) && !(toCol == blackTargetRow && toRow == blackTargetCol)) {
                            // actionB also needs two different cells; selectingB accepts the same
                            // cell.
                            if (!actionB || (fromCol != toCol || fromRow != toRow)) {
                                actionB = false;
                                selectingB = false;
                                pendingFromCol = fromCol;
                                pendingFromRow = fromRow;
                                pendingToCol = toCol;
                                pendingToRow = toRow;
                                bestFromRow = fromCol;
                                bestFromCol = fromRow;
                                bestToRow = toCol;
                                bestToCol = toRow;
                                // Records the pending and best cells, with column values in the
                                // Row-named best fields, then returns false so no walk starts
                                // here.
                                gamePhase = 4;
                                return false;
                            }
                        }
                    }
                }
                // Only the first failure cause is reported: button, empty target, same cell, then
                // a generic message. The last two show only while idleTicks is 0.
                if (onButton != 0) {
                    showMessage(123);
                } else if (tiles[toCol][toRow] == 20) {
                    showMessage(121);
                } else if (actionB && fromCol == toCol && fromRow == toRow && idleTicks == 0) {
                    showMessage(130);
                } else if (idleTicks == 0) {
                    showMessage(132);
                }
                // The slot belongs to the side that used the action, with its index as its value:
                // actionB on side 0 or selectingB on side 1 marks bonusSlotsA.
                if (actionB && activeSide == 0 || selectingB && activeSide == 1) {
                    bonusSlotsA[4] = 4;
                } else {
                    bonusSlotsB[4] = 4;
                }
                applyMove(true);
                selectingB = false;
                actionB = false;
                return false;
            }
            if (actionC || lastMoveCastled) {

                if (tiles[toCol][toRow] != 20 && onButton == 0 && cellOwner[tiles[fromCol][fromRow]] != cellOwner[tiles[toCol][toRow]]) {
                    // The mover becomes piece 8 or 18, depending on side, with full health from
                    // pieceValues.
                    if (actionC && activeSide == 0 || lastMoveCastled && activeSide == 1) {

                        capturedPiece = 8;
                        capturedHealth = pieceValues[8];
                    } else {

                        capturedPiece = 18;
                        capturedHealth = pieceValues[18];
                    }
                    showMessage(0);
                    lastMoveCastled = false;
                    actionC = false;
                    return true;
                }
                if (onButton != 0) {
                    showMessage(123);
                } else if (tiles[toCol][toRow] == 20) {
                    showMessage(121);
                } else {
                    showMessage(129);
                }
                if (actionC && activeSide == 0 || lastMoveCastled && activeSide == 1) {
                    bonusSlotsA[6] = 6;
                } else {
                    bonusSlotsB[6] = 6;
                }
                lastMoveCastled = false;
                actionC = false;
                applyMove(true);
                return false;
            }
            // If the source owner check fails, control falls through to the normal movement rules
            // below.
            if (captureMode && cellOwner[tiles[fromCol][fromRow]] == activeSide || selectingA && cellOwner[tiles[fromCol][fromRow]] == activeKind) {

                if (cellOwner[tiles[toCol][toRow]] != activeSide && onButton == 0) {
                    if (!(fromCol == blockerCol && fromRow == blockerRow) && !(fromCol == blackTargetRow && fromRow == blackTargetCol)) {

                        return true;
                    }
                }
                if (onButton != 0) {
                    showMessage(123);
                } else if (cellOwner[tiles[toCol][toRow]] == activeSide) {
                    showMessage(122);
                } else {
                    showMessage(132);
                }
                if (captureMode && activeSide == 0 || selectingA && activeSide == 1) {
                    bonusSlotsA[2] = 2;
                } else {
                    bonusSlotsB[2] = 2;
                }
                applyMove(true);
                selectingA = false;
                captureMode = false;
                return false;
            }
        }

        // Same-owner moves, including empty onto empty, are refused. Messages appear only for the
        // active side's pieces, so a refused computer move stays silent.
        if (cellOwner[tiles[fromCol][fromRow]] == cellOwner[tiles[toCol][toRow]]) {

            if (cellOwner[tiles[fromCol][fromRow]] == activeSide) {
                showMessage(133);
            }
            return false;
        } else if (fromCol == blockerCol && fromRow == blockerRow || fromCol == blackTargetRow && fromRow == blackTargetCol) {
            if (cellOwner[tiles[fromCol][fromRow]] == activeSide) {
                showMessage(132);
            }
            return false;
        } else {

            byte colDistance;
            if (fromCol > toCol) {
                colDistance = (byte) (fromCol - toCol);
            } else {
                colDistance = (byte) (toCol - fromCol);
            }

            byte rowDistance;
            if (fromRow > toRow) {
                rowDistance = (byte) (fromRow - toRow);
            } else {
                rowDistance = (byte) (toRow - fromRow);
            }

            // frameCounts 1 and 2 jump: both axis distances must fit the range, so a range of 2
            // allows (2, 2) but not (3, 0).
            if (frameCounts[capturedPiece] == 1 || frameCounts[capturedPiece] == 2) {

                if (colDistance <= pieceOwner[capturedPiece] && rowDistance <= pieceOwner[capturedPiece]) {
                    return true;
                } else {
                    if (cellOwner[tiles[fromCol][fromRow]] == activeSide) {
                        showMessage(134);
                    }
                    applyMove(reportFailure);
                    return false;
                }
            } else {
                // Walkers need Manhattan distance within range before the costlier path search
                // runs.
                if (colDistance + rowDistance > pieceOwner[capturedPiece]) {
                    if (cellOwner[tiles[fromCol][fromRow]] == activeSide) {
                        showMessage(134);
                    }
                    applyMove(reportFailure);
                    return false;
                }

                // Distance map from the target cell; the walking path is traced back along it
                for (int r = 0; r < 9; r++) {
                    for (int c = 0; c < 9; c++) {

                        // The mover's other pieces get 9 and cells beyond range get 10. Cells in
                        // range are seeded with their straight-line distance or the range itself.
                        if (tiles[r][c] != 20 && (r != fromCol || c != fromRow)
                                && cellOwner[tiles[r][c]] == cellOwner[tiles[fromCol][fromRow]]) {
                            distanceMap[r][c] = 9;
                        } else {
                            byte distR;
                            if ((distR = (byte) (toCol - r)) < 0) {
                                distR = (byte) (-distR);
                            }

                            byte distC;
                            if ((distC = (byte) (toRow - c)) < 0) {
                                distC = (byte) (-distC);
                            }

                            if (distR + distC <= pieceOwner[capturedPiece]) {
                                if (cellOwner[tiles[r][c]] != 20 && (r != fromCol || c != fromRow)) {
                                    distanceMap[r][c] = pieceOwner[capturedPiece];
                                } else {

                                    distanceMap[r][c] = (byte) (distR + distC);
                                }
                            } else {

                                distanceMap[r][c] = 10;
                            }
                        }
                    }
                }

                // The target is the zero point the relaxation counts up from.
                distanceMap[toCol][toRow] = 0;

                // For each step s, a cell marked s keeps it only if a 4-neighbour holds s - 1;
                // otherwise it is pushed to s + 1 and checked again on the next pass. With range
                // 3, a cell at distance 2 whose nearer neighbours are both own pieces becomes 3,
                // then 4.
                for (int step = 1; step <= pieceOwner[capturedPiece]; step++) {
                    for (int r = 0; r < 9; r++) {
                        for (int c = 0; c < 9; c++) {

                            if (distanceMap[r][c] == step) {
                                if (r > 0 && distanceMap[r - 1][c] == step - 1 || c > 0 && distanceMap[r][c - 1] == step - 1 || r < 8 && distanceMap[r + 1][c] == step - 1 || c < 8 && distanceMap[r][c + 1] == step - 1) {
                                    distanceMap[r][c] = step;
                                } else {
                                    distanceMap[r][c] = step + 1;
                                }
                            }
                        }
                    }
                }

                // A source cell left above the range has no open path. Only for the active side is
                // the failure reported and applyMove called.
                if (distanceMap[fromCol][fromRow] > pieceOwner[capturedPiece]) {
                    if (cellOwner[tiles[fromCol][fromRow]] == activeSide) {
                        showMessage(135);
                        applyMove(reportFailure);
                    }

                    return false;
                }

                // Walk state: lastRow holds a column index and lastCol a row index, as
                // paintMovingPiece reads them. gameFinished false starts the step-by-step walk.
                goalCol = toCol;
                goalRow = toRow;
                currentCol = fromCol;
                lastRow = fromCol;
                currentRow = fromRow;
                lastCol = fromRow;
                gameFinished = false;
                showMessage(0);
                return true;
            }
        }
    }

    /**
     * Advances the moving piece one frame and redraws what it passes over.
     */
    private void paintMovingPiece(Graphics g) {

        if (!finished) {

            // While gamePhase is 20, run() stops dispatching runAction, so the walk owns the game
            // loop until it ends.
            gamePhase = 20;
        }

        idleTicks++;

        if (frameCounts[capturedPiece] != 2 && !captureMode && !selectingA) {
            // Jumpers slide straight toward the target in 4 px steps on both axes, and
            // gameFinished is set at once.
            if (frameCounts[capturedPiece] == 1) {
                gameFinished = true;

                // An overshoot snaps back next frame: moving one column right from x = 1 goes 5,
                // 9, 13, 17, then 15.
                if (currentRow < lastCol && animY != animTargetY) {
                    if (animY < animTargetY) {
                        animY += 4;
                    } else {
                        animY = animTargetY;
                    }
                } else if (currentRow > lastCol && animY != animTargetY) {
                    if (animY > animTargetY) {
                        animY -= 4;
                    } else {
                        animY = animTargetY;
                    }
                }

                if (currentCol < lastRow && animX != animTargetX) {
                    if (animX < animTargetX) {
                        animX += 4;
                    } else {
                        animX = animTargetX;
                    }
                } else if (currentCol > lastRow && animX != animTargetX) {
                    if (animX > animTargetX) {
                        animX -= 4;
                    } else {
                        animX = animTargetX;
                    }
                }
            } else {
                if (!gameFinished) {
                    // Once at the next cell, the walk picks a neighbour one step closer to the
                    // target, trying +col, +row, -col, -row in that order.
                    if (currentCol == lastRow && currentRow == lastCol) {
                        if (currentCol < 8 && distanceMap[currentCol + 1][currentRow] == distanceMap[currentCol][currentRow] - 1) {
                            lastRow = (byte) (currentCol + 1);
                            lastCol = currentRow;
                        } else if (currentRow < 8 && distanceMap[currentCol][currentRow + 1] == distanceMap[currentCol][currentRow] - 1) {
                            lastRow = currentCol;
                            lastCol = (byte) (currentRow + 1);
                        } else if (currentCol > 0 && distanceMap[currentCol - 1][currentRow] == distanceMap[currentCol][currentRow] - 1) {
                            lastRow = (byte) (currentCol - 1);
                            lastCol = currentRow;
                        } else if (currentRow > 0 && distanceMap[currentCol][currentRow - 1] == distanceMap[currentCol][currentRow] - 1) {
                            lastRow = currentCol;
                            lastCol = (byte) (currentRow - 1);
                        }

                        animX = 1 + currentCol * 14;
                        animY = 0 + currentRow * 12;
                        animTargetX = 1 + lastRow * 14;
                        animTargetY = 0 + lastCol * 12;
                    }

                    // Walkers move on one axis per frame, vertical before horizontal.
                    if (currentRow < lastCol && animY != animTargetY) {
                        if (animY < animTargetY) {
                            animY += 4;
                        } else {
                            animY = animTargetY;
                        }
                    } else if (currentRow > lastCol && animY != animTargetY) {
                        if (animY > animTargetY) {
                            animY -= 4;
                        } else {
                            animY = animTargetY;
                        }
                    } else if (currentCol < lastRow && animX != animTargetX) {
                        if (animX < animTargetX) {
                            animX += 4;
                        } else {
                            animX = animTargetX;
                        }
                    } else if (currentCol > lastRow && animX != animTargetX) {
                        if (animX > animTargetX) {
                            animX -= 4;
                        } else {
                            animX = animTargetX;
                        }
                    }
                }
            }
        } else {
            // Modes that do not animate hand the cells to gamePhase 2; bestFromRow receives the
            // column.
            bestFromRow = currentCol;
            bestFromCol = currentRow;
            bestToRow = lastRow;
            bestToCol = lastCol;
            gamePhase = 2;
        }

        if (animX != animTargetX || animY != animTargetY) {
            if (animX < animTargetX) {
                facing = 5;
            } else if (animX > animTargetX) {
                facing = 2;
            } else if (animY > animTargetY) {
                facing = 1;
            } else if (animY < animTargetY) {
                facing = 6;
            }

            int cellX = toCellX(animX);
            int cellY = toCellY(animY);

            // Marks the 3x3 block around the piece dirty, clipped to the 0..8 board range.
            for (int col = Math.max(0, cellX - 1); col < Math.min(9, cellX + 2); col++) {
                for (int row = Math.max(0, cellY - 1); row < Math.min(9, cellY + 2); row++) {
                    dirtyCells[col][row] = true;
                    drawTileBack(backBuffer,
                            boardValue[cellX][cellY],
                            1 + cellX * 14, 0 + cellY * 12);
                    findButton(cellX, cellY);
                    if (cellOwner[tiles[cellX][cellY]] == 0) {
                        drawPieceFrame(g, tiles[cellX][cellY], 1 + cellX * 14, 0 + cellY * 12, 5, 1, false);
                    } else {
                        drawPieceFrame(g, tiles[cellX][cellY], 1 + cellX * 14, 0 + cellY * 12, 2, 1, false);
                    }
                }
            }
        } else if (gameFinished) {

            // The walk is done: the final frame is shown and the board unlocks after a short
            // pause.
            animFrame = 1;
            dirtyCells[lastRow][lastCol] = true;

            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
            bonusHeld = false;
            boardLocked = false;

            if (cellOwner[capturedPiece] == 0) {
                facing = 5;
            } else {
                facing = 2;
            }

            // An empty destination takes the piece and its health and flips finished. An occupied
            // one stops the walk loop, and run() keeps calling runAction because aiEnabled is set.
            if (tiles[lastRow][lastCol] == 20) {

                tiles[lastRow][lastCol] = capturedPiece;
                tileValues[lastRow][lastCol] = capturedHealth;
                finished = !finished;
                checkWinner(20);
            } else {
                running = false;
                aiEnabled = true;
            }
        } else {
            // Reached an intermediate cell; the goal check makes the next frame finish the walk.
            currentCol = lastRow;
            currentRow = lastCol;

            if (lastRow == goalCol && lastCol == goalRow) {
                showMessage(0);
                gameFinished = true;
            }
        }

        // The next cell's background is drawn before the piece so the previous frame is
        // overwritten.
        if (!bonusHeld) {
            drawTileBack(g, boardValue[lastRow][lastCol], 1 + lastRow * 14, 0 + lastCol * 12);
            findButton(lastRow, lastCol);
        }

        drawPieceFrame(g, capturedPiece, animX, animY, facing, animFrame, false);
    }


    /**
     * flagQ pauses the frame loop and flagP ends the thread. Below about 70000 bytes of free heap
     * a collection is requested before each frame.
     */
    public final void run() {
        try {
            while (!Archon.flagP) {
                while (!Archon.flagQ) {
                    if (Runtime.getRuntime().freeMemory() < 70000L) {
                        System.gc();
                    }

                    Archon.checkMusicTimer();
                    if (Archon.state == 1) {
                        throttleFrame();

                        requestRedraw();
                        if (running || aiEnabled) {
                            if (gamePhase != 20) {
                                if (finished) {
                                    runAction(gamePhase);
                                } else {
                                    runAction(gamePhase);
                                }
                            }
                        }
                    } else {
                        MenuScreen.updateFrame();
                        requestRedraw();
                    }
                }

                // Parked until wakeThread notifies. threadIdle is set first, and any exception
                // ends the thread silently.
                synchronized (this) {
                    try {
                        Archon.threadIdle = true;
                        this.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }

        System.gc();
    }

    private void wakeThread() {
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Keeps frames near 75 ms. The delay is clamped to 5..75 ms, so a 30 ms frame sleeps 45 ms and
     * a 90 ms frame still sleeps 5 ms.
     */
    private static void throttleFrame() {
        try {
            Thread.yield();
        } catch (Throwable ignored) {
        }
        frameDelay = 75L - (System.currentTimeMillis() - lastFrameTime);

        // A pending battle resolves once the vibrate deadline has passed, but only while aiEnabled
        // and aiThinking are both set and gamePhase is not 677; otherwise the vibration flag is
        // dropped.
        if (aiEnabled && aiThinking && gamePhase != 677) {
            if (vibrating && System.currentTimeMillis() - vibrateUntil > 0L) {
                resolveBattle();
                vibrating = false;
            }
        } else {
            vibrating = false;
        }

        if (frameDelay < 5L) {
            frameDelay = 5L;
        }

        if (frameDelay > 75L) {
            frameDelay = 75L;
        }

        if (frameDelay > 0L) {
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException ignored) {
            }
        }

        // The timestamp is taken after the sleep, so the next delay counts only the work done
        // between calls.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * The worker thread is created once; later calls wake the parked one.
     */
    final void startGame() {
        if (Runtime.getRuntime().freeMemory() < 70000L) {
            System.gc();
        }
        // flagQ must be cleared before waking, or run() goes straight back to waiting.
        Archon.flagQ = false;

        if (null == gameThread) {
            gameThread = new Thread(this);
            gameThread.start();
        } else {
            wakeThread();
        }

    }

    /**
     * Saves, then parks the frame loop and releases audio before pausing the MIDlet.
     */
    protected final void hideNotify() {
        saveGame();
        Archon.flagQ = true;
        if (aiEnabled) {

            aiThinking = true;
        }
        Archon.stopMusic();
        Archon.releasePlayer();
        game.pauseApp();
    }

    /**
     * The first call only sets flagU; later resumes resync the track and play it unless
     * musicEnabled or aiThinking is set.
     */
    protected final void showNotify() {
        if (Archon.flagU) {
            Archon.syncTrack();
            if (!Archon.musicEnabled && !aiThinking) {
                Archon.playMidi(Archon.trackId);
            }
        } else {
            Archon.flagU = true;
        }
        requestRedraw();
        startGame();
    }

    /**
     * Sections 0 to 2 are 81-byte boards walked r outer, c inner; section 3 is a 40-byte block of
     * settings and flags; any other section returns null.
     */
    private static byte[] buildSaveData(int section) {
        byte[] data;
        if (section < 3) {
            data = new byte[9 * 9];
            int idx = 0;

            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 9; c++) {
                    if (section == 0) {
                        data[idx] = tiles[r][c];
                    } else if (section == 1) {
                        data[idx] = boardValue[r][c];
                    } else if (section == 2) {
                        // Health is stored in tens: 57 becomes 5, and values from 1280 up no
                        // longer fit a byte.
                        data[idx] = (byte) (tileValues[r][c] / 10);
                    }
                    idx++;
                }
            }
            return data;
        } else if (section == 3) {
            // Layout: 0 to 7 single fields, 8 to 14 bonusSlotsA[0..6], 15 to 21 bonusSlotsB[0..6],
            // 22 to 27 flags and sides, 28 to 32 cursors, score, level and difficulty, 33 to 38
            // inventory[0..5], 39 the low byte of the language.
            data = new byte[40];
            data[0] = (byte) Archon.spare;
            data[1] = (byte) Archon.optionA;
            data[2] = itemA;
            data[3] = itemE;
            data[4] = blockerCol;
            data[5] = blockerRow;
            data[6] = blackTargetRow;
            data[7] = blackTargetCol;

            for (int i = 8; i < 15; i++) {
                data[i] = bonusSlotsA[i - 8];
            }
            for (int i = 15; i < 22; i++) {
                data[i] = bonusSlotsB[i - 15];
            }
            if (Archon.transitioning) {
                data[22] = 1;
            } else {
                data[22] = 0;
            }
            if (Archon.musicEnabled) {
                data[23] = 1;
            } else {
                data[23] = 0;
            }
            data[24] = (byte) Archon.optionB;
            data[25] = (byte) activeSide;
            data[26] = (byte) enemySide;

            if (finished) {
                data[27] = 1;
            } else {
                data[27] = 0;
            }
            data[28] = cursorCol;
            data[29] = cursorCol2;
            // Score is cast to a byte, so only its low 8 bits are kept; values above 127 read back
            // negative.
            data[30] = (byte) score;
            data[31] = (byte) levelIndex;
            data[32] = difficulty;

            for (int i = 0; i < 6; i++) {
                data[i + 33] = inventory[i];
            }
            data[39] = (byte) (Strings.language & 255);
            return data;
        } else {
            return null;
        }
    }

}
