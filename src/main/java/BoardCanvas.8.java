import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardCanvas
extends FullCanvas
implements Runnable
{
       static boolean paused = false;

       static int frameCounter = 0;

       static boolean demoMode = false;

       static boolean soundEnabled = true;

       static boolean combatActive;

       static boolean pieceSelected;

       static boolean spellActive;

       static boolean moveInProgress;

       static boolean computerTurn;

       static boolean gameOver;

       static boolean redrawNeeded;

       static int shotTimer = 0;

       static boolean shotActive;

       static boolean swapMode;

       static boolean woundedEnemyMode;

       static boolean ownPieceMode;

       static boolean anyPieceMode;

       static boolean ownPieceTargetMode;

       static boolean nearLeaderMode;

       static int screenWidth;

       static int screenHeight;

       static byte cursorRow;

       static byte cursorCol;

       private static int selectedRow;

       private static int selectedCol;

       static int enemyHealth;

       static int enemyX;

       static int enemyY;

       static int enemyFacing;

       static int enemyDx;

       static int enemyDy;

       static int enemyShotOriginX;

       static int enemyShotOriginY;

       static int enemyShotX;

       static int enemyShotY;

       static int enemyShotDx;

       static int enemyShotDy;

       static int enemyCharge;

       static int fighterHealth;

       static int fighterX;

       static int fighterY;

       static int fighterFacing;

       static int fighterDx;

       static int fighterDy;

       static int shotX;

       static int shotY;

       static int shotDx;

       static int shotDy;

       static int shotPhase;

       static int fighterCharge;

       static byte enemyType;

       static byte fighterType;

       static int opponentSide = 0;

       static int currentSide;

       static Graphics screenGraphics;

       static int arenaColumns;

       static int arenaRows;

       static byte[][] boardPieces;

       static int[][] pieceHealth;

       static byte[][] squareShade;

       static byte[][] arenaCells;

       private static int enemyCellX;

       private static int enemyCellY;

       private static int enemyShotCellX;

       private static int enemyShotCellY;

       private static int fighterCellX;

       private static int fighterCellY;

       private static int targetX;

       private static int targetY;

       private static long lastDecisionTime;

       private static int pendingShotDirection;

       private static int lineOfFireDirection;

       private static boolean fighterStuck;

       private static int lastFighterX;

       private static int lastFighterY;

       private static int aiState;

       private static int aggression;

       private static long decisionInterval;

       private static long stateBaseDuration;

       private static long stateDurationSpread;

       private static long stateDuration;

       private static long stateStartTime;

       private static int threatDirection;

       static int[] maxHealth;

       static byte[] pieceSide;

       static byte[] moveSpeed;

       static int[] shotReach;

       static byte[] shotSpeed;

       static int[] chargeNeeded;

       static byte[] topHomeState;

       static byte[] bottomHomeState;

       static Random random;

       static Image[] images;

       static boolean drawingTransition;

       private static boolean selectionDone;

       private static int[][] baseSquareValues;

       private static int[][] squareValues;

       private static int[] ownRows;

       private static int[] ownCols;

       private static int[] enemyRows;

       private static int[] enemyCols;

       private static int ownCount;

       private static int enemyCount;

       private static int pieceAdvantage;

       private static boolean crowdedPowerPoints;

       private static boolean fewPiecesLeft;

       private static byte[] threatRows;

       private static byte[] threatCols;

       private static int threatCount;

       private static byte[] moveFromRow;

       private static byte[] moveFromCol;

       private static byte[] moveToRow;

       private static byte[] moveToCol;

       private static byte[] moveScores;

       private static int moveCount;

       static byte ownLeaderRow;

       static byte ownLeaderCol;

       static byte enemyLeaderRow;

       static byte enemyLeaderCol;

       static boolean[][] markedSquares;

        private static void analyzeBoard()
    {
        // -1 marks a missing leader. isAdjacent rejects it and finishSelection falls back on it.
        ownLeaderRow = -1;
        ownLeaderCol = -1;
        enemyLeaderRow = -1;
        enemyLeaderCol = -1;
        ownCount = 0;
        enemyCount = 0;
        crowdedPowerPoints = false;
        fewPiecesLeft = false;
        int ownOnPowerPoints = 0;
        int enemyOnPowerPoints = 0;
        threatCount = 0;
        // Scans the whole 9x9 board. The own and enemy lists and the threat list must each hold
        // every piece of one side.
        for(int row = 0; row < 9; row++)
            for(int col = 0; col < 9; col++)
            {
                if(pieceSide[boardPieces[row][col]] == currentSide)
                {
                    // pieces 7 and 17 are the two sides' leaders
                    if(boardPieces[row][col] == 7 && currentSide == 0 || boardPieces[row][col] == 17 && currentSide == 1)
                    {
                        ownLeaderRow = (byte)row;
                        ownLeaderCol = (byte)col;
                    }
                    ownRows[ownCount] = row;
                    ownCols[ownCount] = col;
                    ownCount++;
                    if(isPowerPoint(row, col))
                        ownOnPowerPoints++;
                    continue;
                }
                if(pieceSide[boardPieces[row][col]] != opponentSide)
                    continue;
                if(boardPieces[row][col] == 7 && opponentSide == 0 || boardPieces[row][col] == 17 && opponentSide == 1)
                {
                    enemyLeaderRow = (byte)row;
                    enemyLeaderCol = (byte)col;
                }
                enemyRows[enemyCount] = row;
                enemyCols[enemyCount] = col;
                enemyCount++;
                if(isPowerPoint(row, col))
                    enemyOnPowerPoints++;
                // Threats are chosen enemy piece types past the middle row toward the current
                // side's half. Row 4 itself never counts.
                if(currentSide == 1 && row > 4 && (boardPieces[row][col] == 7 || boardPieces[row][col] == 1 || boardPieces[row][col] == 4 || boardPieces[row][col] == 6) || currentSide == 0 && row < 4 && (boardPieces[row][col] == 17 || boardPieces[row][col] == 12 || boardPieces[row][col] == 16 || boardPieces[row][col] == 11))
                {
                    threatRows[threatCount] = (byte)row;
                    threatCols[threatCount] = (byte)col;
                    threatCount++;
                }
            }

        // More than three pieces of one side on power points makes scoreSquares add 12 to every
        // power point.
        if(ownOnPowerPoints > 3 || enemyOnPowerPoints > 3)
            crowdedPowerPoints = true;
        if(enemyCount < 5 || ownCount < 5)
            fewPiecesLeft = true;
        pieceAdvantage = ownCount - enemyCount;
    }

        private static void scoreSquares(
                int side)
    {
        for(int row = 0; row < 9; row++)
        {
            for(int col = 0; col < 9; col++)
            {
                squareValues[row][col] = baseSquareValues[row][col];
                // Shade runs -7..7. Outside mode 2, positive shade favours side 0. Shade 7 adds 7
                // for side 0 and 0 for side 1; shade -1 adds 4 for side 1, because division
                // truncates toward zero.
                if(Archon.gameMode != 2)
                    if(side == 1)
                        squareValues[row][col] += (7 - squareShade[row][col]) / 2;
                    else
                        squareValues[row][col] += (squareShade[row][col] + 7) / 2;
                squareValues[row][col] += homeSquareBonus(row, col);
                // Non-extreme shades shift the value by one more in the same direction.
                if(squareShade[row][col] != 7 && squareShade[row][col] != -7)
                    if(squareShade[row][col] > 0 && side == 0)
                        squareValues[row][col]++;
                    else
                    if(squareShade[row][col] < 0 && side == 0)
                        squareValues[row][col]--;
                    else
                    if(squareShade[row][col] > 0 && side == 1)
                        squareValues[row][col]--;
                    else
                    if(squareShade[row][col] < 0 && side == 1)
                        squareValues[row][col]++;
                if(crowdedPowerPoints && isPowerPoint(row, col))
                    squareValues[row][col] += 12;
                // -30 keeps a square holding one of the side's own pieces near the bottom.
                if(pieceSide[boardPieces[row][col]] == side)
                    squareValues[row][col] -= 30;
            }

        }

    }

        /**
         * Only squares (0,4) and (8,4) get a bonus. Outside mode 2 it shrinks as their state
         * changes: 4 changed entries give 1, 8 give -1.
         */
        private static int homeSquareBonus(
                int row, int col)
    {
        int bonus = 0;
        if(Archon.gameMode != 2)
        {
            if(row == 0 && col == 4)
                bonus = 3 - countChanged(topHomeState) / 2;
            else
            if(row == 8 && col == 4)
                bonus = 3 - countChanged(bottomHomeState) / 2;
        } else
        if(row == 0 && col == 4)
        {
            // In mode 2 the sign depends on currentSide, not on the side passed to scoreSquares.
            if(currentSide == 0)
                bonus = -countChanged(topHomeState) / 2;
            else
                bonus = countChanged(topHomeState) / 2;
        } else
        if(row == 8 && col == 4)
        {
            if(currentSide == 1)
                bonus = -countChanged(bottomHomeState) / 2;
            else
                bonus = countChanged(bottomHomeState) / 2;
        }
        return bonus;
    }

        // counts the entries that no longer hold their own index
        private static int countChanged(
                byte values[])
    {
        int count = 0;
        // Entry i counts when it no longer equals i; {0,1,5,3} gives 1.
        for(int index = 0; index < values.length; index++)
            if(values[index] != index)
                count++;

        return count;
    }

        // keeps the candidate moves sorted by descending score
        private static boolean addCandidateMove(
                int fromRow, int fromCol, int toRow, int toCol, int score)
    {
        // The newcomer overwrites the lowest entry, so it is dropped if it scores below that
        // entry; an equal score still replaces it.
        if(score < moveScores[moveScores.length - 1])
            return false;
        moveScores[moveScores.length - 1] = (byte)score;
        moveFromRow[moveScores.length - 1] = (byte)fromRow;
        moveFromCol[moveScores.length - 1] = (byte)fromCol;
        moveToRow[moveScores.length - 1] = (byte)toRow;
        moveToCol[moveScores.length - 1] = (byte)toCol;
        // One insertion-sort pass over the whole list. Only the last entry is out of place, so it
        // moves up past every lower score and stays behind equal scores. Scores are stored as
        // bytes, so values outside -128..127 wrap.
        int slot = 0;
        for(int next = 1; next < moveScores.length; next++)
        {
            byte nextScore = moveScores[next];
            byte nextFromRow = moveFromRow[next];
            byte nextFromCol = moveFromCol[next];
            byte nextToRow = moveToRow[next];
            byte nextToCol = moveToCol[next];
            if(moveScores[slot] < nextScore)
            {
                do
                {
                    moveScores[slot + 1] = moveScores[slot];
                    moveFromRow[slot + 1] = moveFromRow[slot];
                    moveFromCol[slot + 1] = moveFromCol[slot];
                    moveToRow[slot + 1] = moveToRow[slot];
                    moveToCol[slot + 1] = moveToCol[slot];
                } while(--slot >= 0 && moveScores[slot] < nextScore);
                slot++;
                moveScores[slot] = nextScore;
                moveFromRow[slot] = nextFromRow;
                moveFromCol[slot] = nextFromCol;
                moveToRow[slot] = nextToRow;
                moveToCol[slot] = nextToCol;
            }
            slot = next;
        }

        // moveCount counts accepted candidates but never exceeds the list length.
        moveCount = Math.min(moveCount + 1, moveScores.length);
        return true;
    }

        /**
         * Pixel x to the nearest arena column. Column c starts at x = 1 + 14*c, and halfway rounds
         * up: x = 21 gives 1, x = 22 gives 2.
         */
        private static int cellX(
                int x)
    {
        return (x - 1 + 7) / 14;
    }

        /**
         * Pixel y to the nearest arena row, with row r at y = 12*r: y = 5 gives 0, y = 6 gives 1.
         */
        private static int cellY(
                int y)
    {
        return (y + 0 + 6) / 12;
    }

        // direction of an enemy shot heading at the fighter, 20 if none
        private static int incomingShotDirection()
    {
        if(fighterCellX == enemyShotCellX)
        {
            if(enemyShotDy > 0)
            {
                if(enemyShotCellY < fighterCellY)
                    return 1;
            } else
            if(enemyShotDy < 0 && enemyShotCellY > fighterCellY)
                return 6;
        } else
        if(fighterCellY == enemyShotCellY)
            if(enemyShotDx > 0)
            {
                if(enemyShotCellX < fighterCellX)
                    return 2;
            } else
            if(enemyShotDx < 0 && enemyShotCellX > fighterCellX)
                return 5;
        return 20;
    }

        private static void updateFighterAi()
    {
        if(fighterHealth <= 0)
        {
            fighterDx = 0;
            fighterDy = 0;
            return;
        }
        updateCells();
        // Shot dodging and firing are decided at most once per decisionInterval. Steering and
        // state changes below run on every call.
        if(System.currentTimeMillis() - lastDecisionTime > decisionInterval)
        {
            threatDirection = incomingShotDirection();
            // A dodge happens only when the shot is heading at the fighter and no cell between
            // them blocks it.
            if(threatDirection != 20 && clearLineDirection(enemyShotCellX, enemyShotCellY, fighterCellX, fighterCellY) != 20)
            {
                dodgeShot(threatDirection);
                if(Archon.gameMode == 2)
                    setAiState(2, true);
                else
                    setAiState(2, false);
            } else
            if(pendingShotDirection != 20)
            {
                // A shot chosen by the state machine on an earlier call is fired here, at the next
                // decision time, and then cleared whether or not it went off.
                if(fireShot(pendingShotDirection))
                    setAiState(2, true);
                pendingShotDirection = 20;
            }
            lastDecisionTime = System.currentTimeMillis();
        }
        moveTowardTarget();
        switch(aiState)
        {
        default:
            break;

        case 0:
            if(lineOfFireDirection != 20)
            {
                if(fighterCharge >= chargeNeeded[fighterType])
                {
                    // Sees the enemy in line with a full charge: attack with aggression*3 percent
                    // chance. Sees it in line without a charge: retreat.
                    if(Math.abs(random.nextInt()) % 100 < aggression * 3)
                        setAiState(1, true);
                } else
                {
                    setAiState(2, true);
                }
            } else
            if(fighterCharge >= chargeNeeded[fighterType] && Math.abs(random.nextInt()) % 100 < aggression)
                setAiState(1, true);
            break;

        case 1:
            if(canHitEnemy(lineOfFireDirection))
                pendingShotDirection = lineOfFireDirection;
            else
            if(fighterX == targetX && fighterY == targetY)
                setAiState(1, true);
            else
            if(System.currentTimeMillis() - stateStartTime > stateDuration)
                if(Archon.gameMode != 2)
                    setAiState(2, true);
            break;

        case 2:
            if(fighterX == targetX && fighterY == targetY)
                setAiState(0, true);
            else
            if(Archon.gameMode == 1 && canHitEnemy(lineOfFireDirection))
                pendingShotDirection = lineOfFireDirection;
            break;
        }
        // Facing follows the velocity, with x taking priority over y; with no velocity the old
        // facing is kept. Codes: 1 up, 2 left, 5 right, 6 down.
        if(fighterDx > 0)
            fighterFacing = 5;
        else
        if(fighterDx < 0)
            fighterFacing = 2;
        else
        if(fighterDy > 0)
            fighterFacing = 6;
        else
        if(fighterDy < 0)
            fighterFacing = 1;
        // fighterStuck is true when the position did not change since the previous call.
        if(fighterX == lastFighterX && fighterY == lastFighterY)
            fighterStuck = true;
        else
            fighterStuck = false;
        lastFighterX = fighterX;
        lastFighterY = fighterY;
    }

        private static boolean canHitEnemy(
                int direction)
    {
        // Needs a full charge and a real direction. The enemy must then be within shotReach along
        // the axis of fire.
        if(fighterCharge >= chargeNeeded[fighterType] && direction != 20)
        {
            int distanceX = Math.abs(fighterX - enemyX);
            int distanceY = Math.abs(fighterY - enemyY);
            if(direction == 1 || direction == 6)
                if(distanceY > shotReach[fighterType])
                    return false;
            if(direction == 2 || direction == 5)
                if(distanceX > shotReach[fighterType])
                    return false;
            // Type 4 and type 10 shots are range-limited by Manhattan distance (under 32 and 24
            // pixels). Types 5 and 13 also need the enemy within 3 pixels of the firing line.
            if(fighterType == 4 || fighterType == 10 || fighterType == 5 || fighterType == 13)
                if(fighterType == 4)
                {
                    if(distanceX + distanceY >= 32)
                        return false;
                } else
                if(fighterType == 10)
                {
                    if(distanceX + distanceY >= 24)
                        return false;
                } else
                if(fighterType == 13)
                {
                    if(!(distanceX < shotReach[13] && distanceY < 4 || distanceY < shotReach[13] && distanceX < 4))
                        return false;
                } else
                if(fighterType == 5)
                    if(!(distanceX < shotReach[5] && distanceY < 4 || distanceY < shotReach[5] && distanceX < 4))
                        return false;
            return true;
        } else
        {
            return false;
        }
    }

        private static boolean fireShot(
                int direction)
    {
        if(fighterCharge >= chargeNeeded[fighterType] && direction != 20)
        {
            // Firing poses use facing codes 9 to 14, that is 8 plus the direction.
            fighterFacing = 8 + direction;
            shotTimer = 0;
            shotActive = true;
            fighterCharge = 0;
            shotX = fighterX;
            shotY = fighterY;
            fighterDx = 0;
            fighterDy = 0;
            Archon.shotFired = true;
            // Types 10 and 4 shots get no velocity. They start at phase 0 on the fighter's
            // position.
            if(fighterType == 10 || fighterType == 4)
            {
                shotPhase = 0;
                return true;
            }
            switch(direction)
            {
            case 1:
                shotDx = 0;
                shotDy = -shotSpeed[fighterType];
                return true;

            case 2:
                shotDx = -shotSpeed[fighterType];
                shotDy = 0;
                return true;

            case 5:
                shotDx = shotSpeed[fighterType];
                shotDy = 0;
                return true;

            case 6:
                shotDx = 0;
                shotDy = shotSpeed[fighterType];
                return true;

            // Only the four straight directions 1, 2, 5, 6 can fire.
            case 3:
            case 4:
            default:
                return false;
            }
        } else
        {
            return false;
        }
    }

        private static void setAiState(
                int state, boolean pickTarget)
    {
        if(aiState != state)
        {
            aiState = state;
            stateStartTime = System.currentTimeMillis();
            // nextInt() may be negative, so the duration lies within base ± (spread - 1).
            // stateDurationSpread must not be zero, or the long remainder throws
            // ArithmeticException.
            stateDuration = stateBaseDuration + random.nextInt() % stateDurationSpread;
        }
        if(aiState == 1 && pickTarget)
        {
            targetX = enemyX;
            targetY = enemyY;
            return;
        }
        if(aiState == 0)
            return;
        if(aiState == 2 && pickTarget)
        {
            int tries = 0;
            int column;
            int row;
            // Up to six random tries for a cell whose value is 3 or more, the same test
            // moveTowardTarget and clearLineDirection use for a cell that can be crossed. The
            // array is indexed [column][row].
            do
            {
                column = Math.abs(random.nextInt()) % arenaColumns;
                row = Math.abs(random.nextInt()) % arenaRows;
                targetX = 1 + column * 14;
                targetY = 0 + row * 12;
                tries++;
            } while(arenaCells[column][row] < 3 && tries < 6);
            // no free cell found: fall back to a cell on the arena edge
            if(arenaCells[column][row] < 3)
            {
                switch(Math.abs(random.nextInt()) % 4)
                {
                case 3:
                    column = Math.abs(random.nextInt()) % arenaColumns;
                    row = arenaRows - 1;
                    break;

                case 2:
                    column = Math.abs(random.nextInt()) % arenaColumns;
                    row = 0;
                    break;

                case 1:
                    column = arenaColumns - 1;
                    row = Math.abs(random.nextInt()) % arenaRows;
                    break;

                case 0:
                    column = 0;
                    row = Math.abs(random.nextInt()) % arenaRows;
                    break;
                }
                // The fallback edge cell is used without checking its value.
                targetX = 1 + column * 14;
                targetY = 0 + row * 12;
            }
            return;
        }
    }

        private static boolean moveTowardTarget()
    {
        // The fighter only steers while none of its shots is in flight, unless it is type 10, or
        // game mode is 1 and the type is not 4.
        if(!shotActive && shotDx == 0 && shotDy == 0 || fighterType == 10 || Archon.gameMode == 1 && fighterType != 4)
        {
            // Each step is cut to the distance left, so the fighter lands exactly on the target.
            // updateFighterAi tests arrival by exact equality and would never see it otherwise.
            if(fighterX < targetX)
            {
                // A horizontal move is only started when the neighbouring column in that direction
                // holds a value above 2.
                if(arenaCells[Math.min(arenaColumns - 1, fighterCellX + 1)][fighterCellY] > 2)
                    fighterDx = Math.min(moveSpeed[fighterType], targetX - fighterX);
            } else
            if(fighterX > targetX)
            {
                if(arenaCells[Math.max(0, fighterCellX - 1)][fighterCellY] > 2)
                    fighterDx = Math.max(-moveSpeed[fighterType], targetX - fighterX);
            } else
            {
                fighterDx = 0;
            }
            if(fighterY < targetY)
            {
                if(arenaCells[fighterCellX][Math.min(arenaRows - 1, fighterCellY + 1)] > 2)
                    fighterDy = Math.min(moveSpeed[fighterType], targetY - fighterY);
            } else
            if(fighterY > targetY)
            {
                if(arenaCells[fighterCellX][Math.max(0, fighterCellY - 1)] > 2)
                    fighterDy = Math.max(-moveSpeed[fighterType], targetY - fighterY);
            } else
            {
                fighterDy = 0;
            }
            if(fighterX == targetX && fighterY == targetY)
                return false;
            else
                return true;
        } else
        {
            return false;
        }
    }

        private static boolean stepLeft()
    {
        if(fighterCellX > 0 && arenaCells[fighterCellX - 1][fighterCellY] > 2)
        {
            targetX = 1 + 14 * (fighterCellX - 1);
            return true;
        } else
        {
            return false;
        }
    }

        private static boolean stepRight()
    {
        if(fighterCellX < arenaColumns - 1 && arenaCells[fighterCellX + 1][fighterCellY] > 2)
        {
            targetX = 1 + 14 * (fighterCellX + 1);
            // 113 = 1 + 14*8, so the target column never goes past 8.
            targetX = Math.min(targetX, 113);
            return true;
        } else
        {
            return false;
        }
    }

        private static boolean stepUp()
    {
        if(fighterCellY > 0 && arenaCells[fighterCellX][fighterCellY - 1] > 2)
        {
            targetY = 0 + 12 * (fighterCellY - 1);
            return true;
        } else
        {
            return false;
        }
    }

        private static boolean stepDown()
    {
        if(fighterCellY < arenaRows - 1 && arenaCells[fighterCellX][fighterCellY + 1] > 2)
        {
            targetY = 0 + 12 * (fighterCellY + 1);
            // 96 = 12*8, so the target row never goes past 8.
            targetY = Math.min(targetY, 96);
            return true;
        } else
        {
            return false;
        }
    }

        private static void dodgeShot(
                int direction)
    {
        // For a shot along a column, step sideways away from the shot's x, then try the other
        // side. If both sides are blocked, retreat along the shot's path: down from 1, up from 6.
        switch(direction)
        {
        case 1:
        case 6:
            if(enemyShotX > fighterX)
            {
                if(stepLeft())
                    return;
                if(stepRight())
                    return;
            } else
            {
                if(stepRight())
                    return;
                if(stepLeft())
                    return;
            }
            if(direction == 1)
                stepDown();
            else
                stepUp();
            break;

        case 2:
        case 5:
            if(enemyShotY > fighterY)
            {
                if(stepUp())
                    return;
                if(stepDown())
                    return;
            } else
            {
                if(stepDown())
                    return;
                if(stepUp())
                    return;
            }
            // Same fallback for shots along a row: a shot from the left (2) sends the fighter
            // right.
            if(direction == 2)
                stepRight();
            else
                stepLeft();
            break;

        case 3:
        case 4:
        default:
            return;
        }
    }

        // direction from the first cell to the second along a free straight line, 20 if blocked
        private static int clearLineDirection(
                int fromX, int fromY, int toX, int toY)
    {
        // Diagonal pairs never count as a line.
        if(fromX != toX && fromY != toY)
            return 20;
        // After ordering the ends, swapped means the second cell had the smaller coordinate. So
        // the result is 1 (up) or 2 (left) rather than 6 or 5.
        boolean swapped = false;
        if(fromX > toX)
        {
            int swap = fromX;
            fromX = toX;
            toX = swap;
            swapped = true;
        }
        if(fromY > toY)
        {
            int swap = fromY;
            fromY = toY;
            toY = swap;
            swapped = true;
        }
        // Both end cells are checked too, so a line ending on a cell valued under 3 is blocked.
        // Identical cells give 6 when open.
        if(fromX == toX)
        {
            for(int y = fromY; y <= toY; y++)
                if(arenaCells[fromX][y] < 3)
                    return 20;

            if(swapped)
                return 1;
            else
                return 6;
        }
        for(int x = fromX; x <= toX; x++)
            if(arenaCells[x][fromY] < 3)
                return 20;

        if(swapped)
            return 2;
        else
            return 5;
    }

        /**
         * Must run before any decision in the same tick; every cell index and lineOfFireDirection
         * come from here.
         */
        private static void updateCells()
    {
        enemyCellX = cellX(enemyX);
        enemyCellY = cellY(enemyY);
        fighterCellX = cellX(fighterX);
        fighterCellY = cellY(fighterY);
        enemyShotCellX = cellX(enemyShotX);
        enemyShotCellY = cellY(enemyShotY);
        lineOfFireDirection = clearLineDirection(fighterCellX, fighterCellY, enemyCellX, enemyCellY);
    }

    /**
     * In every special mode the test reads cursorRow and cursorCol, not the arguments. Only the
     * plain move check uses row and col. Power points are never selectable in these modes.
     */
    private boolean canSelectSquare(
            int row, int col)
    {
        if(anyPieceMode)
        {
            if(pieceSide[boardPieces[cursorRow][cursorCol]] != 20 && !isPowerPoint(cursorRow, cursorCol))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(ownPieceMode)
        {
            if(pieceSide[boardPieces[cursorRow][cursorCol]] == currentSide && !isPowerPoint(cursorRow, cursorCol))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(swapMode)
        {
            // Swap is two-step: first an opponent piece, then any square not holding an opponent
            // piece.
            if(pieceSelected && pieceSide[boardPieces[cursorRow][cursorCol]] != opponentSide && !isPowerPoint(cursorRow, cursorCol))
            {
                return true;
            }
            if(!pieceSelected && pieceSide[boardPieces[cursorRow][cursorCol]] == opponentSide && !isPowerPoint(cursorRow, cursorCol))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(woundedEnemyMode)
        {
            if(pieceSide[boardPieces[cursorRow][cursorCol]] == opponentSide && !isPowerPoint(cursorRow, cursorCol) && pieceHealth[cursorRow][cursorCol] < maxHealth[boardPieces[cursorRow][cursorCol]])
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(nearLeaderMode)
        {
            if(pieceSide[boardPieces[cursorRow][cursorCol]] == 20 && !isPowerPoint(cursorRow, cursorCol) && isAdjacent(cursorRow, cursorCol, enemyLeaderRow, enemyLeaderCol))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(ownPieceTargetMode)
        {
            if(pieceSide[boardPieces[cursorRow][cursorCol]] == currentSide && !isPowerPoint(cursorRow, cursorCol))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            // Re-picking the selected square, or picking with nothing selected, is always allowed.
            if(pieceSelected && (selectedRow != row || selectedCol != col))
            {
                return isValidMove(selectedRow, selectedCol, row, col, false);
            }
            return true;
        }
    }

    private static void finishSelection(
            boolean done)
    {
        if(done)
        {
            markedSquares[cursorRow][cursorCol] = true;
            // After an any-piece or swap selection the cursor jumps to the enemy leader, if one
            // exists, and both modes end. Otherwise it returns to the stored selected square.
            if(!anyPieceMode && !swapMode || enemyLeaderRow < 0 || enemyLeaderCol < 0)
            {
                cursorRow = (byte)selectedRow;
                cursorCol = (byte)selectedCol;
            } else
            {
                cursorRow = enemyLeaderRow;
                cursorCol = enemyLeaderCol;
                anyPieceMode = false;
                swapMode = false;
            }
            selectionDone = true;
            pieceSelected = false;
        }
    }

        private static boolean isAdjacent(
                int row, int col, int otherRow, int otherCol)
    {
        // Off-board coordinates, such as a -1 leader position, give false. A square is never
        // adjacent to itself.
        if(row >= 0 && row <= 8 && col >= 0 && col <= 8 && otherRow >= 0 && otherRow <= 8 && otherCol >= 0 && otherCol <= 8)
        {
            if((Math.abs(row - otherRow) <= 1 && Math.abs(col - otherCol) <= 1) && (row != otherRow || col != otherCol))
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

        private static void drawChargeBar(
                Graphics graphics, int x, int y, int width, int height, int side)
    {
        // The bar is either full height or empty, filled from the bottom. The frame is one pixel
        // larger on each axis so the fill sits inside.
        int barHeight = height;
        graphics.setColor(115, 100, 100);
        graphics.drawRect(x, y, width + 1, height + 1);
        // Any side other than opponentSide shows the fighter's charge.
        if(side == opponentSide)
        {
            if(enemyCharge < chargeNeeded[enemyType])
                barHeight = 0;
        } else
        if(fighterCharge < chargeNeeded[fighterType])
            barHeight = 0;
        if(barHeight > 0)
        {
            graphics.setColor(12, 255, 0);
            graphics.fillRect(x + 1, (y + height + 1) - barHeight, width, barHeight);
        }
    }

    static void releaseImages()
    {
        // Clears every slot so the images can be collected. The array keeps its length.
        for(int index = images.length; --index >= 0;)
            images[index] = null;

        System.gc();
    }

    private void showTransition(
            int screen)
    {
        // The flag is true only while renderFrame(1) draws over the cleared, full-screen clip. The
        // screen changes after that.
        drawingTransition = true;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(127, 127, 127);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        Archon.overlay.draw(screenGraphics, 100, 0, 0, screenWidth, screenHeight);
        renderFrame(1);
        drawingTransition = false;
        Archon.changeScreen(screen);
    }
}
