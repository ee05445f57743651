import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

/**
 * Game board canvas with the computer player's move logic. Board state sits in static 9x9 arrays
 * indexed [x][y], so every instance shares one board.
 */
public final class BoardCanvas extends FullCanvas implements Runnable {

   // ::  -----------------------------------------------------  :: 
   // ::  Vars
   // ::  -----------------------------------------------------  :: 
   static boolean pendingChoice = false;
   static int score = 0;
   static boolean gameFinished;
   static boolean moveInProgress = false;
   static boolean checkPending;
   static boolean aiEnabled;
   static boolean boardLocked;
   static boolean bonusHeld;
   static boolean mirrorA;
   static boolean blackInCheck;
   static boolean gameWon;
   static boolean drawn;
   static boolean blockedA;
   static boolean blockedB;
   static boolean endSignal;
   private static boolean lastMoveCastled;
   static int canvasHeight;
   static byte cursorCol;
   static byte cursorCol2;
   static byte savedStartCol = 0;
   static byte savedStartRow = 0;
   private static int currentCol;
   private static int currentRow;
   private static int lastRow;
   private static int lastCol;
   private static int goalCol;
   private static int goalRow;
   static int attackerCount;
   static int defenderCount;
   static int animFrame;
   private byte capturedPiece;
   private int capturedHealth;
   private static byte lastUnitB;
   private static byte blackPieceType;
   /** Current on-screen X position of the animating piece. */
   private int animX;
   /** Target X position for piece slide animation. */
   private int animTargetX;
   /** Current on-screen Y position of the animating piece. */
   private int animY;
   /** Target Y position for piece slide animation. */
   private int animTargetY;
   static int bonusIndex;
   private byte savedByteA;
   private byte savedByteB;
   static boolean btnPause = false;
   static int boardLimit;
   static int dragDx;
   static int dragDy;
   static int animTimer;
   static int altDx;
   static int altDy;
   static byte itemA;
   static byte blackReserve;
   static byte blockerCol;
   static byte blockerRow;
   static byte targetRowB;
   static byte targetColB;
   static byte itemE;
   static byte itemF;
   static byte blackTargetRow;
   static byte blackTargetCol;
   static byte threatRow;
   static byte threatCol;
   static int activeSide = 0;
   static int activeKind;
   private static byte[][] backupBoard;
   static int gamePhase;
   private static boolean actionRunning;
   private static int hoverX;
   private static int hoverY;
   private static int bestFromRow;
   private static int bestFromCol;
   private static int bestToRow;
   private static int bestToCol;
   static boolean animDone;
   static int pendingAction;
   /**
    * Piece code per cell, indexed [x][y]. Code 20 marks an empty cell and is always written
    * together with a tileValues entry of 0. Codes index pieceValues, pieceOwner, frameCounts and
    * cellOwner. cellOwner is also read for empty cells, so it needs an entry at index 20.
    */
   static byte[][] tiles;
   static int[][] tileValues;
   static byte[][] boardValue;
   private static int moveSpeed;
   static int[] pieceValues;
   static byte[] pieceOwner;
   static byte[] frameCounts;
   static byte[] cellOwner;
   /**
    * A strategy n stays available while otherSet[n] holds n (slot 0: while it holds 0).
    * tryStrategies writes 20 there after using one, so each strategy fires once until the slot is
    * reset.
    */
   static byte[] otherSet;
   static byte[] activeSet;
   static Random random;
   static boolean animating;
   static int levelIndex;
   private static int[][] positionBonus;
   private static int[] candidateRows;
   private static int[] candidateCols;
   private static int candidateCount;
   private static int kingPenalty;
   private static boolean doubleThreat;
   private static boolean captureBonusMode;
   private static boolean hintsEnabled;
   private static byte[] advanceRows;
   private static byte[] advanceCols;
   private static int advanceCount;
   private static byte[] bestRowFrom;
   private static byte[] bestColFrom;
   private static byte[] bestRowTo;
   private static byte[] bestColTo;
   /**
    * planAiTurn reads bestScores[0] to [2], so the ranked move arrays must hold at least three
    * entries.
    */
   private static byte[] bestScores;
   private static int moveCount;
   static byte guardRow;
   static byte guardCol;
   static byte enemyKingRow;
   static byte enemyKingCol;

   /**
    * Settles the fight on the cell at lastRow/lastCol once every slide offset is back to zero.
    * animTimer is the remaining value written for itemF and boardLimit the one written for
    * blackReserve. A side at zero or below loses the cell. If both reach zero, pendingAction goes
    * to activeKind and then back to 20 (with activeSide not 20), so the closing step empties the
    * cell.
    */
   private static void finishMove() {
      if (moveInProgress && dragDx == 0 && dragDy == 0 && altDx == 0 && altDy == 0 && !mirrorA && !blockedA) {
         moveInProgress = false;
         pendingAction = 20;
         if (boardLimit <= 0) {
            if(pendingAction == activeSide) {
               pendingAction = 20;
            }else {
               pendingAction = activeKind;
            }
            animating = false;
            levelIndex = 12;
            // Codes 8 and 18 stay on the cell only when blockedB is clear. The check after
            // clearBonus can still empty the cell.
            if (itemF != 8 && itemF != 18 || blockedB) {
               tiles[lastRow][lastCol] = lastUnitB;
            } else {
               tiles[lastRow][lastCol] = itemF;
            }

            clearBonus(blackPieceType);
            if ((itemF == 18 || itemF == 8) && lastUnitB != 16) {
               tiles[lastRow][lastCol] = 20;
               tileValues[lastRow][lastCol] = 0;
               animDone = true;
            }

            // blockedB overrides both the placement and the value: the cell becomes code 16 with
            // pieceValues[16].
            if (blockedB) {
               tileValues[lastRow][lastCol] = pieceValues[16];
               tiles[lastRow][lastCol] = 16;
            } else if (animTimer > pieceValues[itemF]) {
               tileValues[lastRow][lastCol] = pieceValues[itemF];
            } else {
               tileValues[lastRow][lastCol] = animTimer;
            }

            if (blackReserve != 8 && blackReserve != 18) {
               if (blackInCheck) {
                  itemA = 16;
               } else {
                  itemA = blackReserve;
               }
            }

            if (blackInCheck) {
               addItem((byte)16);
            } else {
               addItem(blackReserve);
            }

            // blockerCol stores a row index and blockerRow a column index, as tryDefendKing
            // assigns them, hence the crossed comparison. A marker on the contested cell is reset
            // to -1.
            if (blockerCol == lastRow && blockerRow == lastCol) {
               blockerCol = -1;
               blockerRow = -1;
            }

            if (blackReserve == 7 || blackReserve == 17) {
               enemyKingRow = -1;
               enemyKingCol = -1;
            }
         }

         if (animTimer <= 0) {
            if(pendingAction == activeKind) {
               pendingAction = 20;
            }else {
               pendingAction = activeSide;
            }
            animating = false;
            levelIndex = 12;
            if (blackReserve != 8 && blackReserve != 18 || blackInCheck) {
               tiles[lastRow][lastCol] = blackPieceType;
            } else {
               tiles[lastRow][lastCol] = blackReserve;
            }

            clearBonus(lastUnitB);
            if ((blackReserve == 18 || blackReserve == 8) && blackPieceType != 16) {
               tiles[lastRow][lastCol] = 20;
               tileValues[lastRow][lastCol] = 0;
               animDone = true;
            }

            if (blackInCheck) {
               tileValues[lastRow][lastCol] = pieceValues[16];
               tiles[lastRow][lastCol] = 16;
            } else if (boardLimit > pieceValues[blackReserve]) {
               tileValues[lastRow][lastCol] = pieceValues[blackReserve];
            } else {
               tileValues[lastRow][lastCol] = boardLimit;
            }

            if (itemF != 8 && itemF != 18) {
               if (blockedB) {
                  itemE = 16;
               } else {
                  itemE = itemF;
               }
            }

            if (blackTargetRow == lastRow && blackTargetCol == lastCol) {
               blackTargetRow = -1;
               blackTargetCol = -1;
            }

            if (itemF == 7 || itemF == 17) {
               guardRow = -1;
               guardCol = -1;
            }
         }

         // Codes 18 and 8 put 17 or 7 back on the move's origin. currentCol holds that cell's x
         // index and currentRow its y index.
         if (blackReserve == 18 || itemF == 18) {
            tiles[currentCol][currentRow] = 17;
         } else if (blackReserve == 8 || itemF == 8) {
            tiles[currentCol][currentRow] = 7;
         }

         // After this, the contested cell never keeps code 8 or 18.
         if (tiles[lastRow][lastCol] == 18 || tiles[lastRow][lastCol] == 8) {
            tiles[lastRow][lastCol] = 20;
            tileValues[lastRow][lastCol] = 0;
         }

         gamePhase = 677;
         // pendingAction is still 20 when neither branch reassigned it or when both did. In both
         // cases the contested cell ends empty.
         if(pendingAction == 20) {
            tiles[lastRow][lastCol] = 20;
            tileValues[lastRow][lastCol] = 0;
         }
      }

   }

   /**
    * Picks and starts the computer's move. Scripted strategies come first. Otherwise a move is
    * drawn from the ranked list, favouring the top entry by how far it leads.
    */
   private void planAiTurn() {
      if (!gameWon && !endSignal && !drawn && !actionRunning) {
         scanBoard();
         hintsEnabled = true;
         if (tryStrategies()) {
            return;
         }

         hintsEnabled = false;
         computeScores(activeKind);
         computeCandidates();
         int index;
         // The lead sets the odds. With moveSpeed 10 and scores 30 and 25, the lead is 5, so the
         // top move is taken when the roll 0..9 is at most 5, six times in ten. A wider lead or a
         // smaller moveSpeed makes the choice more predictable.
         if (Math.abs(random.nextInt()) % moveSpeed <= bestScores[0] - bestScores[1]) {
            index = 0;
         } else if (Math.abs(random.nextInt()) % moveSpeed <= bestScores[1] - bestScores[2]) {
            index = 1;
         } else {
            index = Math.min(Math.abs(random.nextInt() % moveSpeed), moveCount - 1);
         }

         // bestRowFrom and bestRowTo hold x indices, so they land in currentCol and lastRow. The
         // move fields cross row and column names throughout.
         currentCol = bestRowFrom[index];
         currentRow = bestColFrom[index];
         lastRow = goalCol = bestRowTo[index];
         lastCol = goalRow = bestColTo[index];
         // The moving piece and its value are copied before the source cell is emptied below.
         // checkMove runs while the piece still stands on its source.
         capturedPiece = tiles[currentCol][currentRow];
         capturedHealth = tileValues[currentCol][currentRow];
         checkMove(currentCol, currentRow, lastRow, lastCol, false);
         tiles[currentCol][currentRow] = 20;
         tileValues[currentCol][currentRow] = 0;
         // Screen position is 1 plus 14 px per x step, and 12 px per y step. An x index of 3 gives
         // 43.
         animX = 1 + currentCol * 14;
         animY = 0 + currentRow * 12;
         animTargetX = 1 + lastRow * 14;
         animTargetY = 0 + lastCol * 12;
         bonusHeld = true;
         gameFinished = false;
      }
   }

   /**
    * Tries the scripted strategies in fixed priority order. The first that succeeds records its
    * number in gamePhase and retires itself in otherSet. Strategies are only tried while
    * guardRow/guardCol is set and the black target is not on that cell.
    */
   private boolean tryStrategies() {
      if (guardRow >= 0 && guardCol >= 0 && (blackTargetRow != guardRow || blackTargetCol != guardCol)) {
         if (tryDefendKing()) {
            gamePhase = 0;
            otherSet[0] = 20;
            return true;
         } else if (hasAttackTarget()) {
            Archon.copyGrid(boardValue, backupBoard);

            // The backup holds the board values negated, except cells holding 7 or -7, which keep
            // the copied value. So 3 becomes -3 and -7 stays -7.
            for (int row = 0; row < 9; row++) {
               for (int col = 0; col < 9; col++) {
                  if (boardValue[row][col] != 7 && boardValue[row][col] != -7) {
                     backupBoard[row][col] = (byte) (-boardValue[row][col]);
                  }
               }
            }

            gamePhase = 3;
            otherSet[3] = 20;
            return true;
         } else if (tryGuardMove()) {
            gamePhase = 6;
            otherSet[6] = 20;
            lastMoveCastled = true;
            boardLocked = true;
            currentCol = guardRow;
            currentRow = guardCol;
            animX = 1 + currentCol * 14;
            animY = 0 + currentRow * 12;
            lastRow = targetRowB;
            lastCol = targetColB;
            animTargetX = 1 + lastRow * 14;
            animTargetY = 0 + lastCol * 12;
            // Exactly one of lastMoveCastled and boardLocked ends true. checkMove success clears
            // lastMoveCastled, failure clears boardLocked.
            if (checkMove(currentCol, currentRow, lastRow, lastCol, false)) {
               lastMoveCastled = false;
            } else {
               boardLocked = false;
            }

            bonusHeld = true;
            return true;
         } else if (tryBestMove()) {
            gamePhase = 2;
            otherSet[2] = 20;
            currentCol = (byte)bestFromRow;
            currentRow = (byte)bestFromCol;
            lastRow = goalCol = (byte)bestToRow;
            lastCol = goalRow = (byte)bestToCol;
            capturedPiece = tiles[bestFromRow][bestFromCol];
            capturedHealth = tileValues[bestFromRow][bestFromCol];
            // These are per-code tables. Every piece sharing this code sees frameCount 2 and owner
            // 8 until the originals kept in savedByteA/B are restored.
            savedByteA = frameCounts[capturedPiece];
            savedByteB = pieceOwner[capturedPiece];
            frameCounts[capturedPiece] = 2;
            pieceOwner[capturedPiece] = 8;
            checkMove(bestFromRow, bestFromCol, bestToRow, bestToCol, false);
            tiles[bestFromRow][bestFromCol] = 20;
            tileValues[bestFromRow][bestFromCol] = 0;
            animX = 1 + bestFromRow * 14;
            animY = 0 + bestFromCol * 12;
            animTargetX = 1 + bestToRow * 14;
            animTargetY = 0 + bestToCol * 12;
            bonusHeld = true;
            gameFinished = false;
            return true;
         } else if (tryRetreat()) {
            gamePhase = 5;
            otherSet[5] = 20;
            return true;
         } else if (tryPickTarget()) {
            gamePhase = 1;
            otherSet[1] = 20;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Picks a cell for blockerCol (row) and blockerRow (column). It only proceeds when the centre
    * value boardValue[4][4] is in the active kind's set: -4, -2, 1, 3, 5 for kind 0 and -5, -3,
    * -1, 2, 4 for kind 1. hasAttackTarget uses the opposite sets.
    */
   private static boolean tryDefendKing() {
      if (otherSet[0] != 0) {
         return false;
      } else if ((activeKind != 0 || boardValue[4][4] != -4 && boardValue[4][4] != -2 && boardValue[4][4] != 1 && boardValue[4][4] != 3 && boardValue[4][4] != 5) && (activeKind != 1 || boardValue[4][4] != -5 && boardValue[4][4] != -3 && boardValue[4][4] != -1 && boardValue[4][4] != 2 && boardValue[4][4] != 4)) {
         return false;
      } else if (!isSpecialCell(enemyKingRow, enemyKingCol) && enemyKingRow > -1 && enemyKingCol > -1) {
         blockerCol = enemyKingRow;
         blockerRow = enemyKingCol;
         return true;
      } else if (activeSet[3] == 3 && otherSet[3] != 3) {
         return false;
      } else if (Math.abs(random.nextInt()) % 4 + 1 > advanceCount) {
         if (Math.abs(random.nextInt()) % 4 == 0) {
            // The sign of a random int picks the scan direction, from (8,8) backwards or from
            // (0,0) forwards, so which match is found first varies.
            if (random.nextInt() < 0) {
               for(int row = 8; row >= 0; --row) {
                  for(int col = 8; col >= 0; --col) {
                     if (((tiles[row][col] == 12 || tiles[row][col] == 16) && activeKind == 0 && (boardValue[row][col] == 7 || boardValue[row][col] == 6 || boardValue[row][col] == boardValue[4][4]) || activeKind == 1 && (boardValue[row][col] == -7 || boardValue[row][col] == -6 || boardValue[row][col] == boardValue[4][4]) && (tiles[row][col] == 1 || tiles[row][col] == 4)) && !isSpecialCell(row, col)) {
                        blockerCol = (byte)row;
                        blockerRow = (byte)col;
                        return true;
                     }
                  }
               }

               return false;
            } else {
               for(int row = 0; row < 9; ++row) {
                  for(int col = 0; col < 9; ++col) {
                     if (((tiles[row][col] == 12 || tiles[row][col] == 16) && activeKind == 0 && (boardValue[row][col] == 7 || boardValue[row][col] == 6 || boardValue[row][col] == boardValue[4][4]) || activeKind == 1 && (boardValue[row][col] == -7 || boardValue[row][col] == -6 || boardValue[row][col] == boardValue[4][4]) && (tiles[row][col] == 1 || tiles[row][col] == 4)) && !isSpecialCell(row, col)) {
                        blockerCol = (byte)row;
                        blockerRow = (byte)col;
                        return true;
                     }
                  }
               }

               return false;
            }
         } else {
            return false;
         }
      } else {
         int best = 0;
         int bestValue = 0;

         // Otherwise, the advance cell whose piece has the highest pieceValues entry wins.
         for(int index = 0; index < advanceCount; ++index) {
            if (pieceValues[tiles[advanceRows[index]][advanceCols[index]]] > bestValue && !isSpecialCell(advanceRows[index], advanceCols[index])) {
               bestValue = pieceValues[tiles[advanceRows[index]][advanceCols[index]]];
               best = index;
            }
         }

         blockerCol = advanceRows[best];
         blockerRow = advanceCols[best];
         return true;
      }
   }

   private static boolean hasAttackTarget() {
      if (otherSet[3] != 3) {
         return false;
      } else if ((activeKind == 0 && boardValue[4][4] == -6 || activeKind == 1 && boardValue[4][4] == 6)) {
         if (blackTargetRow >= 0 && blackTargetCol >= 0) {
            return true;
         } else {
            return false;
         }
      } else if ((activeKind != 0 || boardValue[4][4] != -5 && boardValue[4][4] != -3 && boardValue[4][4] != -1 && boardValue[4][4] != 2 && boardValue[4][4] != 4) && (activeKind != 1 || boardValue[4][4] != -4 && boardValue[4][4] != -2 && boardValue[4][4] != 1 && boardValue[4][4] != 3 && boardValue[4][4] != 5)) {
         return false;
      } else if (blackTargetRow >= 0 && blackTargetCol >= 0) {
         if (activeSet[3] == 3) {
            return false;
         } else {
            return true;
         }
      } else if (blockerCol > -1 && blockerRow > -1) {
         return true;
      } else if (otherSet[0] == 0) {
         return false;
      } else if (activeSet[0] == 0) {
         return false;
      } else if (activeSet[3] == 3) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Sets targetRowB/targetColB. The enemy king cell is preferred when it is known, not special,
    * and not the blocker cell.
    */
   private static boolean tryGuardMove() {
      if (otherSet[6] != 6) {
         return false;
      } else if (!isSpecialCell(enemyKingRow, enemyKingCol) && (enemyKingRow != blockerCol || enemyKingCol != blockerRow) && enemyKingRow > -1 && enemyKingCol > -1) {
         if (enemyKingRow == blockerCol && enemyKingCol == blockerRow) {
            if ((activeSide == 0 && boardValue[enemyKingRow][enemyKingCol] < -3 || activeSide == 1 && boardValue[enemyKingRow][enemyKingCol] > 3)) {
               targetRowB = enemyKingRow;
               targetColB = enemyKingCol;
               return true;
            } else {
               return false;
            }
         } else {
            targetRowB = enemyKingRow;
            targetColB = enemyKingCol;
            return true;
         }
      } else if (Math.abs(random.nextInt()) % 4 + 1 > advanceCount) {
         if (Math.abs(random.nextInt()) % 4 == 0) {
            for(int row = 0; row < 9; ++row) {
               for(int col = 0; col < 9; ++col) {
                  // Matches kind 0 cells with boardValue above 3 holding 16 or 12, or kind 1 cells
                  // with boardValue below -3 holding 1 or 4. Special cells and the blocker cell
                  // are skipped.
                  if (!((activeKind != 0 || boardValue[row][col] <= 3 || tiles[row][col] != 16 && tiles[row][col] != 12) && (activeKind != 1 || boardValue[row][col] >= -3 || tiles[row][col] != 1 && tiles[row][col] != 4)) && !isSpecialCell(row, col) && (row != blockerCol || col != blockerRow)) {
                     targetRowB = (byte)row;
                     targetColB = (byte)col;
                     return true;
                  }
               }
            }

            return false;
         } else {
            return false;
         }
      } else {
         for(int index = 0; index < advanceCount; ++index) {
            // Side 0 takes the first advance cell with boardValue below -3; side 1 takes the first
            // above 3.
            if (activeSide == 0 && boardValue[advanceRows[index]][advanceCols[index]] < -3 || activeSide == 1 && boardValue[advanceRows[index]][advanceCols[index]] > 3) {
               targetRowB = advanceRows[index];
               targetColB = advanceCols[index];
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Fills bestFrom/bestTo. It first tries to send a candidate onto the enemy king cell, then, one
    * time in four, a piece from the home row.
    */
   private boolean tryBestMove() {
      if (otherSet[2] != 2) {
         return false;
      } else {
         int base = 0;
         int chance = 0;
         if (!isSpecialCell(enemyKingRow, enemyKingCol) && enemyKingRow > -1 && enemyKingCol > -1 && (blockerCol != enemyKingRow || blockerRow != enemyKingCol || activeSide == 0 && boardValue[enemyKingRow][enemyKingCol] < -3 || activeSide == 1 && boardValue[enemyKingRow][enemyKingCol] > 3)) {
            for(int candidate = 0; candidate < candidateCount; ++candidate) {
               byte piece;
               // Only the listed codes qualify, only off special cells, and only when checkMove
               // returns false for that jump.
               if (((piece = tiles[candidateRows[candidate]][candidateCols[candidate]]) == 3 || piece == 2 || piece == 1 || piece == 4 || piece == 6 || piece == 10 || piece == 16 || piece == 12 || piece == 15 || piece == 11) && !isSpecialCell(candidateRows[candidate], candidateCols[candidate]) && !checkMove(candidateRows[candidate], candidateCols[candidate], enemyKingRow, enemyKingCol, false)) {
                  if (activeKind == 0) {
                     chance -= boardValue[candidateRows[candidate]][candidateCols[candidate]] * 10;
                  } else {
                     chance += boardValue[candidateRows[candidate]][candidateCols[candidate]] * 10;
                  }

                  // The odds build up along the list. For kind 0, a candidate on boardValue -2
                  // adds 20, so a roll of 0..99 succeeds below 20. Each miss adds 10 more, so
                  // later candidates become likelier.
                  if (Math.abs(random.nextInt()) % 100 < chance) {
                     bestToRow = enemyKingRow;
                     bestToCol = enemyKingCol;
                     bestFromRow = candidateRows[candidate];
                     bestFromCol = candidateCols[candidate];
                     return true;
                  }

                  chance += 10;
               }
            }
         }

         // The home row is 0 for kind 0 and 8 for kind 1. One random column in it is examined, and
         // an empty cell ends the attempt.
         if (Math.abs(random.nextInt()) % 4 == 0) {
            int row;
            if (activeKind == 0) {
               row = 0;
            } else {
               row = 8;
            }

            int col = Math.abs(random.nextInt()) % 9;
            if (tiles[row][col] == 20) {
               return false;
            } else if (cellOwner[tiles[row][col]] == activeKind && !isSpecialCell(row, col)) {
               if (tiles[row][col] != 15 && tiles[row][col] != 2) {
                  // Codes 10, 3, 6 and 11 go straight along the column to the far row. That cell
                  // must be owned by activeSide, with boardValue above 4 for kind 0 or below -4
                  // for kind 1.
                  if (tiles[row][col] == 10 || tiles[row][col] == 3 || tiles[row][col] == 6 || tiles[row][col] == 11) {
                     if (activeKind == 0) {
                        if (cellOwner[tiles[8][col]] == activeSide && boardValue[8][col] > 4) {
                           bestToRow = 8;
                           bestToCol = col;
                           bestFromRow = row;
                           bestFromCol = col;
                           return true;
                        }
                     } else if (cellOwner[tiles[0][col]] == activeSide && boardValue[0][col] < -4) {
                        bestToRow = 0;
                        bestToCol = col;
                        bestFromRow = row;
                        bestFromCol = col;
                        return true;
                     }
                  }
               } else {
                  // Codes 15 and 2 try, half the time, the best far-row target: rows 7 and 8 for
                  // kind 0, row 0 only for kind 1. A best total of 47 or less gives up.
                  if (random.nextInt() < 0) {
                     int best = 0;
                     if(activeKind == 0) {
                        for(int targetRow = 7; targetRow < 9; ++targetRow) {
                           for(int targetCol = 0; targetCol < 9; ++targetCol) {
                              if (scoreMove(row, col, targetRow, targetCol) + positionBonus[row][col] > best && !isSpecialCell(targetRow, targetCol)) {
                                 best = scoreMove(row, col, targetRow, targetCol) + positionBonus[row][col];
                              }
                           }
                        }

                        if (best <= 47) {
                           return false;
                        }

                        for(int targetRow = 7; targetRow < 9; ++targetRow) {
                           for(int targetCol = 0; targetCol < 9; ++targetCol) {
                              if (scoreMove(row, col, targetRow, targetCol) == best && !isSpecialCell(targetRow, targetCol)) {
                                 bestToRow = targetRow;
                                 bestToCol = targetCol;
                                 bestFromRow = row;
                                 bestFromCol = col;
                                 return true;
                              }
                           }
                        }
                     }else {
                        for(int targetRow = 0; targetRow < 1; ++targetRow) {
                           for(int targetCol = 0; targetCol < 9; ++targetCol) {
                              if (scoreMove(row, col, targetRow, targetCol) + positionBonus[row][col] > best && !isSpecialCell(targetRow, targetCol)) {
                                 best = scoreMove(row, col, targetRow, targetCol) + positionBonus[row][col];
                              }
                           }
                        }

                        if (best <= 47) {
                           return false;
                        }

                        for(int targetRow = 0; targetRow < 1; ++targetRow) {
                           for(int targetCol = 0; targetCol < 9; ++targetCol) {
                              if (scoreMove(row, col, targetRow, targetCol) == best && !isSpecialCell(targetRow, targetCol)) {
                                 bestToRow = targetRow;
                                 bestToCol = targetCol;
                                 bestFromRow = row;
                                 bestFromCol = col;
                                 return true;
                              }
                           }
                        }
                     }

                     return false;
                  }

                  return false;
               }
            } else {
               return false;
            }
         }

         return false;
      }
   }

   /**
    * Sets itemE to the first code of the kind's pair that no candidate cell holds: 1 then 4 for
    * kind 0, 12 then 16 for kind 1. If both codes are held, it fails. It then searches near the
    * guard cell for the empty square with the best positive score and stores it in
    * threatRow/threatCol.
    */
   private static boolean tryRetreat() {
      if (otherSet[5] != 5) {
         return false;
      } else {
         itemE = 20;
         if (activeKind == 0) {
            itemE = 1;

            int index;
            for(index = 0; index < candidateCount; ++index) {
               if (tiles[candidateRows[index]][candidateCols[index]] == itemE) {
                  itemE = 20;
               }
            }

            if (itemE == 20) {
               itemE = 4;

               for(index = 0; index < candidateCount; ++index) {
                  if (tiles[candidateRows[index]][candidateCols[index]] == itemE) {
                     itemE = 20;
                  }
               }
            }
         } else {
            itemE = 12;

            int index;
            for(index = 0; index < candidateCount; ++index) {
               if (tiles[candidateRows[index]][candidateCols[index]] == itemE) {
                  itemE = 20;
               }
            }

            if (itemE == 20) {
               itemE = 16;

               for(index = 0; index < candidateCount; ++index) {
                  if (tiles[candidateRows[index]][candidateCols[index]] == itemE) {
                     itemE = 20;
                  }
               }
            }
         }

         if (itemE == 20) {
            return false;
         } else {
            int best = 0;

            // Upper bounds are exclusive, so only guardRow-1..guardRow and guardCol-1..guardCol
            // are tried. A guard at (4,4) checks (3,3), (3,4), (4,3) and (4,4). The cell must be
            // empty and on the kind's side of boardValue: positive for kind 0, negative for kind
            // 1.
            for(int row = Math.max(guardRow - 1, 0); row < Math.min(guardRow + 1, 9); ++row) {
               for(int col = Math.max(guardCol - 1, 0); col < Math.min(guardCol + 1, 9); ++col) {
                  if (tiles[row][col] == 20 && scoreMove(guardRow, guardCol, row, col) > best && (activeKind == 0 && boardValue[row][col] > 0 || activeKind == 1 && boardValue[row][col] < 0) && !isSpecialCell(row, col)) {
                     best = scoreMove(guardRow, guardCol, row, col);
                     threatRow = (byte)row;
                     threatCol = (byte)col;
                  }
               }
            }

            if (best < 1) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   /**
    * Takes the first non-special candidate holding 7, 1 or 4 (kind 0), or 17 or 12 (kind 1), with
    * a value below 60. Its position goes to hoverX/hoverY.
    */
   private static boolean tryPickTarget() {
      if (otherSet[1] != 1) {
         return false;
      } else if (activeKind == 0) {
         for(int index = 0; index < candidateCount; ++index) {
            if (!isSpecialCell(candidateRows[index], candidateCols[index]) && (tiles[candidateRows[index]][candidateCols[index]] == 7 || tiles[candidateRows[index]][candidateCols[index]] == 1 || tiles[candidateRows[index]][candidateCols[index]] == 4) && tileValues[candidateRows[index]][candidateCols[index]] < 60) {
               hoverX = candidateRows[index];
               hoverY = candidateCols[index];
               return true;
            }
         }

         return false;
      } else {
         for(int index = 0; index < candidateCount; ++index) {
            if (!isSpecialCell(candidateRows[index], candidateCols[index]) && (tiles[candidateRows[index]][candidateCols[index]] == 17 || tiles[candidateRows[index]][candidateCols[index]] == 12) && tileValues[candidateRows[index]][candidateCols[index]] < 60) {
               hoverX = candidateRows[index];
               hoverY = candidateCols[index];
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Rebuilds the ranked move list from scratch. Scores are zeroed and coordinates set to -1. Then
    * every destination that checkMove accepts for each candidate is scored, except staying in
    * place and candidates on the black target cell.
    */
   private void computeCandidates() {
      int base = 0;

      int candidateIndex;
      for(candidateIndex = 0; candidateIndex < bestScores.length; ++candidateIndex) {
         bestScores[candidateIndex] = 0;
         bestRowFrom[candidateIndex] = -1;
         bestColFrom[candidateIndex] = -1;
         bestRowTo[candidateIndex] = -1;
         bestColTo[candidateIndex] = -1;
      }

      moveCount = 0;

      for(candidateIndex = 0; candidateIndex < candidateCount; ++candidateIndex) {
         if (blackTargetRow != candidateRows[candidateIndex] || blackTargetCol != candidateCols[candidateIndex]) {
            for(int row = 0; row < 9; ++row) {
               for(int col = 0; col < 9; ++col) {
                  if (checkMove(candidateRows[candidateIndex], candidateCols[candidateIndex], row, col, false) && (candidateRows[candidateIndex] != row || candidateCols[candidateIndex] != col)) {
                     int score = scoreMove(candidateRows[candidateIndex], candidateCols[candidateIndex], row, col);
                     insertBestMove(candidateRows[candidateIndex], candidateCols[candidateIndex], row, col, score);
                  }
               }
            }
         }
      }

   }

   /**
    * Scores a candidate move.
    *
    * @param fromRow  Source row
    * @param fromCol  Source column
    * @param toRow    Destination row
    * @param toCol    Destination column
    *
    * @return Evaluated score for this move
    */
   private static int scoreMove(int fromRow, int fromCol, int toRow, int toCol) {
      // Leaving a special cell for an ordinary one while doubleThreat is set scores only by the
      // destination's boardValue v: (v+7)/2 for kind 0 and (7-v)/2 for kind 1. So v=3 gives 5 or
      // 2. Landing on an activeSide cell adds moveSpeed.
      if (doubleThreat && isSpecialCell(fromRow, fromCol) && !isSpecialCell(toRow, toCol)) {
         int value;
         if (activeKind == 1) {
            value = 0 + (7 - boardValue[toRow][toCol]) / 2;
         } else {
            value = 0 + (boardValue[toRow][toCol] + 7) / 2;
         }

         if (cellOwner[tiles[toRow][toCol]] == activeSide) {
            value += moveSpeed;
         }

         return value;
      } else {
         // For a destination owned by activeSide, the score starts from the positional bonus plus
         // the missing value (full pieceValues minus current tileValues). Bonus 4, full 10 and
         // current 6 give 8. Then kingPenalty is subtracted and a boardValue term is added,
         // halved, or quartered when Archon.spare is 2.
         int score = positionBonus[toRow][toCol];
         if (cellOwner[tiles[toRow][toCol]] == activeSide) {
            int value = score + (pieceValues[tiles[toRow][toCol]] - tileValues[toRow][toCol]);
            if (cellOwner[tiles[toRow][toCol]] != activeSide) {
               value -= 5;
            }

            int adjusted = value - kingPenalty;

            int positional;
            if (Archon.spare == 2) {
               if (activeKind == 1) {
                  positional = adjusted + (7 - boardValue[toRow][toCol]) / 4;
               } else {
                  positional = adjusted + (boardValue[toRow][toCol] + 7) / 4;
               }
            } else if (activeKind == 1) {
               positional = adjusted + (7 - boardValue[toRow][toCol]) / 2;
            } else {
               positional = adjusted + (boardValue[toRow][toCol] + 7) / 2;
            }

            score = positional;
            score += edgeBonus(toRow, toCol);
            if (captureBonusMode) {
               score += pieceValues[tiles[fromRow][fromCol]] - pieceValues[tiles[toRow][toCol]];
            }
         } else if (cellOwner[tiles[toRow][toCol]] != 20) {
            return 0;
         }

         // The result is the gain over the source cell's positional bonus. A bonus of 6 at the
         // destination and 4 at the source gives 2.
         return score - positionBonus[fromRow][fromCol];
      }
   }

}
