import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board and combat screen. All state is held in static fields, so only one board exists at a time.
 */
public final class BoardCanvas extends FullCanvas implements Runnable {
	static boolean busy = false;
	static int tickCount = 0;
	static StringBuffer messageBuffer = new StringBuffer(64);
	static boolean finished;
	static boolean selecting;
	static boolean confirming;
	static boolean isWaiting = false;
	static boolean running = true;
	static boolean aiEnabled;
	static boolean boardLocked;
	static boolean bonusHeld;
	static boolean mirrorA;
	static boolean gameWon;
	static boolean drawn;
	static int attackTicks1 = 0;
	static int attackTicks2 = 0;
	static boolean blockedA;
	static boolean endSignal;
	static boolean captureMode;
	static boolean huntMode;
	static boolean actionA;
	static boolean actionB;
	static boolean actionC;
	static boolean actionD;
	static int barWidth;
	static int barHeight;
	static byte cursorCol;
	static byte cursorRow;
	static int animFrame;
	private static int scrollOffset;
	static boolean aiThinking = false;
	static int boardLimit;
	static int barTopA;
	static int barTopB;
	static int barLeftA;
	static int barLeftB;
	static int attackType1;
	static int offsetA;
	static int offsetB;
	static int dragX;
	static int dragY;
	static int dragDx;
	static int dragDy;
	static int animTimer1;
	static int hudIconX1;
	static int hudIconX2;
	static int animTimer;
	static int endX;
	static int endY;
	static int healthX2;
	static int healthTextX2;
	static int attackType2;
	static int dragX2;
	static int dragY2;
	static int altX;
	static int altY;
	static int altDx;
	static int altDy;
	static int animTimer2;
	static byte blackReserve;
	static byte blockerCol;
	static byte blockerRow;
	static byte itemF;
	static byte blackTargetRow;
	static byte blackTargetCol;
	static int activeSide = 0;
	static int activeKind;
	static final String[] labels = new String[Strings.idsC.length];
	static int gamePhase;
	private static boolean forcedMessage;
	static boolean blinkOn;
	static int aiLevel;
	static StringBuffer statusLineA;
	static StringBuffer statusLineB;
	static final int[] buttonX;
	static final int[] buttonY;
	static int boardCols;
	static int boardRows;
	static byte[][] tiles;
	static byte[][] animFrame2;
	private static boolean defenderStill;
	static byte[] damageTable;
	static byte[] frameCounts;
	static byte[] cellOwner;
	static Image tileImage;
	private static boolean selectionActive;
	static boolean animating;
	static int levelIndex;
	private static boolean hintsEnabled;
	static byte enemyKingRow;
	static byte enemyKingCol;
	private static int boxX;
	private static int boxY;
	static boolean[][] dirtyCells;

	// Applies hits between the two fighters and ends the fight when one runs out of health.
	private static void resolveCombat() {
		boolean firstHit = false;
		int dX;
		// dX and dY are the absolute distances between the two fighters. Only the area attacks use
		// them.
		if (barTopA > endX) {
			dX = barTopA - endX;
		} else {
			dX = endX - barTopA;
		}
		int dY;
		if (barTopB > endY) {
			dY = barTopB - endY;
		} else {
			dY = endY - barTopB;
		}
		if (blackReserve != 10 && blackReserve != 4 && (itemF != 4 || !blockedA)) {
			if (blackReserve != 5 && blackReserve != 13) {
				if (endX > dragX - 7 && endX < dragX + 7 && endY > dragY - 6 && endY < dragY + 6) {
					animTimer -= damageTable[blackReserve];
					firstHit = true;
				}
			} else if (mirrorA) {
				// For A, types 5 and 13 hit by facing. Pose 13 reaches 21 px right and 10 reaches
				// 21 px left. Pose 9 reaches 18 px up and 14 reaches 18 px down. Each reach sits
				// inside a band of ±6 or ±7 px across.
				if (attackType1 == 13 && endX > barTopA && endX <= barTopA + 21 && endY >= barTopB - 6 && endY <= barTopB + 6) {
					animTimer -= damageTable[blackReserve];
					firstHit = true;
				} else if (attackType1 == 10 && endX < barTopA && endX >= barTopA - 21 && endY >= barTopB - 6 && endY <= barTopB + 6) {
					animTimer -= damageTable[blackReserve];
					firstHit = true;
				} else if (attackType1 == 9 && endY < barTopB && endY >= barTopB - 18 && endX >= barTopA - 7 && endX <= barTopA + 7) {
					animTimer -= damageTable[blackReserve];
					firstHit = true;
				} else if (attackType1 == 14 && endY > barTopB && endY <= barTopB + 18 && endX >= barTopA - 7 && endX <= barTopA + 7) {
					animTimer -= damageTable[blackReserve];
					firstHit = true;
				}
			}
		} else if (itemF == 4 && blockedA) {
			dragX = -14;
			dragY = -12;
			dragDy = 0;
			dragDx = 0;
		} else if (mirrorA && (blackReserve == 4 && dX + dY < 32 || blackReserve == 10 && dX + dY < 24)) {
			animTimer -= damageTable[blackReserve] / 4;
			firstHit = true;
		}

		if (firstHit) {
			// A projectile that hit is parked and stopped so it cannot hit again next frame. boxY
			// gains damage / 5 blink frames, so 20 gives 4. Area attacks add damage / 20 instead.
			if (blackReserve != 4 && blackReserve != 10) {
				dragX = -14;
				dragY = -12;
				dragDy = 0;
				dragDx = 0;
				boxY += damageTable[blackReserve] / 5;
			} else {
				boxY += damageTable[blackReserve] / 20;
			}
			Archon.redrawBackground = true;
		}

		boolean secondHit = false;
		if (itemF != 10 && itemF != 4 && (blackReserve != 4 || !mirrorA)) {
			if (itemF != 5 && itemF != 13) {
				if (barTopA > altX - 7 && barTopA < altX + 7 && barTopB > altY - 6 && barTopB < altY + 6) {
					boardLimit -= damageTable[itemF];
					secondHit = true;
				}
			} else if (blockedA) {
				boardLimit -= damageTable[itemF];
				secondHit = true;
			}
		} else if (blackReserve == 4 && mirrorA) {
			altX = barWidth + 14;
			altY = barHeight + 12;
			altDy = 0;
			altDx = 0;
		} else if (blockedA && (itemF == 4 && dX + dY < 32 || itemF == 10 && dX + dY < 24)) {
			boardLimit -= damageTable[itemF] / 5;
			secondHit = true;
		}

		if (secondHit) {
			if (itemF != 4 && itemF != 10) {
				altX = barWidth + 14;
				altY = barHeight + 12;
				altDy = 0;
				altDx = 0;
				boxX += damageTable[itemF] / 5;
			} else {
				boxX += damageTable[itemF] / 20;
			}
			Archon.redrawBackground = true;
		}

		if (boardLimit <= 0) {
			isWaiting = true;
			// Health at or below zero undoes this frame's step. drawFrame has already added
			// offsetA and offsetB before it calls resolveCombat.
			barTopA -= offsetA;
			barTopB -= offsetB;
		}

		if (animTimer <= 0) {
			isWaiting = true;
			// This undoes the other fighter's dragX2 and dragY2 step in the same way.
			endX -= dragX2;
			endY -= dragY2;
		}

		resetCombatRects();
	}

	private static void drawHud(Graphics g) {
		// While aiThinking and outside phase 677, only the two hints are drawn.
		if (aiThinking) {
			if (gamePhase != 677) {
				MenuScreen.drawHint(g, 5);
				MenuScreen.drawHintRight(g, 6);
				return;
			}
		} else {
			if (gamePhase != 677) {
				MenuScreen.drawHint(g, 4);
			}
			g.setClip(0, 0, barWidth, barHeight);
			hudIconX1 = 65;
			hudIconX2 = barWidth - 30 - Archon.cellRects[5][2];
			// activeSide picks which screen edge each side's bar and icons use. The else branch
			// mirrors the layout.
			if (activeSide == 0) {
				drawHealthBar(g, 36, 111, 3, 14, activeSide);
				drawHealthBar(g, barWidth - 3 - 3, 111, 3, 14, activeKind);
				barLeftA = 41;
				healthX2 = barWidth - 6 - Archon.cellRects[1][2];
				barLeftB = 52;
				healthTextX2 = barWidth - 17 - 15;
			} else {
				drawHealthBar(g, 36, 111, 3, 14, activeKind);
				drawHealthBar(g, barWidth - 3 - 3, 111, 3, 14, activeSide);
				barLeftA = barWidth - 6 - Archon.cellRects[0][2];
				healthX2 = 41;
				healthTextX2 = 52;
				barLeftB = barWidth - 17 - 15;
			}
			Archon.drawIcon(g, 0, barLeftA, 113);
			Archon.drawIcon(g, 1, healthX2, 113);
			// Health can drop below zero in combat, so Math.max keeps the display at 0.
			Archon.defaultFont.drawCentered(g, Integer.toString(Math.max(0, boardLimit)), barLeftB, 114, 15, 10);
			Archon.defaultFont.drawCentered(g, Integer.toString(Math.max(0, animTimer)), healthTextX2, 114, 15, 10);
			// icons blink while the hit counters run down
			if ((activeSide == 0 && (boxX % 2 == 0)) || (activeSide != 0 && (boxY % 2 == 0))) {
				Archon.drawIcon(g, 4, hudIconX1, 113);
			}
			if ((activeSide == 1 && (boxX % 2 == 0)) || (activeSide != 1 && (boxY % 2 == 0))) {
				Archon.drawIcon(g, 5, hudIconX2, 113);
			}
			if (boxX > 0) {
				boxX--;
			}
			if (boxY > 0) {
				boxY--;
			}
		}
	}

	private static void drawFrame(Graphics g) {
		if (!aiThinking) {
			try {
				g.setClip(0, 0, barWidth, barHeight);
				g.drawImage(Archon.bufferImage, 1, 0, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; i < boardCols; i++) {
				for (int j = 0; j < boardRows; j++) {
					// animFrame2 picks the column of the tile strip. Values below 2 use the first
					// 14 px column and 2 uses the second. Values of 3 and above leave the cell
					// undrawn.
					if (animFrame2[i][j] < 2) {
						int pX = 1 + i * 14;
						int pY = 0 + j * 12;
						g.setClip(pX, pY, 14, 12);
						// scrollOffset selects the vertical band of tileImage.
						g.drawImage(tileImage, pX, pY - scrollOffset, Graphics.TOP | Graphics.LEFT);
					} else if (animFrame2[i][j] < 3) {
						int pX = 1 + i * 14;
						int pY = 0 + j * 12;
						g.setClip(pX, pY, 14, 12);
						g.drawImage(tileImage, pX - 14, pY - scrollOffset, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else if (gamePhase != 677) {
			g.setColor(125, 125, 125);
			g.fillRect(1, 0, 126, 108);
			Archon.largeFont.drawStringIdCentered(g, 99, 1, 0, 126, 108);
			g.setClip(0, 0, barWidth, barHeight);
		}
		if (!aiThinking) {
			barTopA += offsetA;
			barTopB += offsetB;
			endX += dragX2;
			endY += dragY2;
			// Fighters are kept inside the arena, with x from 1 to 113 and y from 0 to 96.
			if (endX < 1) {
				endX = 1;
			}
			if (endX > 113) {
				endX = 113;
			}
			if (endY < 0) {
				endY = 0;
			}
			if (endY > 96) {
				endY = 96;
			}
			if (barTopA < 1) {
				barTopA = 1;
			}
			if (barTopA > 113) {
				barTopA = 113;
			}
			if (barTopB < 0) {
				barTopB = 0;
			}
			if (barTopB > 96) {
				barTopB = 96;
			}
		}
		// the fighter lower on screen is drawn last
		if (aiThinking) {
			if (endY >= barTopB) {
				drawSprite(g, blackReserve, barTopA, barTopB, attackType1, animFrame, mirrorA);
				drawSprite(g, itemF, endX, endY, attackType2, animFrame, blockedA);
			} else {
				drawSprite(g, itemF, endX, endY, attackType2,
						animFrame, blockedA);
				drawSprite(g, blackReserve, barTopA, barTopB, attackType1,
						animFrame, mirrorA);
			}
		} else {
			if (endY >= barTopB) {
				// A standing fighter whose sprite has more than one frame uses frame 1 instead of
				// the running animFrame. Every fighter uses frame 1 in phase 677.
				if (((offsetA == 0 && offsetB == 0)
						&& (frameCounts[blackReserve] != 1)) || gamePhase == 677) {
					drawSprite(g, blackReserve, barTopA, barTopB, attackType1, 1, mirrorA);
				} else {
					drawSprite(g, blackReserve, barTopA, barTopB, attackType1,
							animFrame, mirrorA);
				}

				if ((defenderStill && (frameCounts[itemF] != 1)) || gamePhase == 677) {
					drawSprite(g, itemF, endX, endY, attackType2, 1, blockedA);
				} else {
					drawSprite(g, itemF, endX, endY, attackType2, animFrame, blockedA);
				}
			} else {
				if ((defenderStill && (frameCounts[itemF] != 1)) || gamePhase == 677) {
					drawSprite(g, itemF, endX, endY, attackType2, 1, blockedA);
				} else {
					drawSprite(g, itemF, endX, endY, attackType2, animFrame, blockedA);
				}

				if (((offsetA == 0 && offsetB == 0)
						&& (frameCounts[blackReserve] != 1)) || gamePhase == 677) {
					drawSprite(g, blackReserve, barTopA, barTopB, attackType1, 1, mirrorA);
				} else {
					drawSprite(g, blackReserve, barTopA, barTopB, attackType1, animFrame, mirrorA);
				}
			}
		}
		if (aiThinking) {
			if (blackReserve != 10 && blackReserve != 4) {
				drawUnit(g, blackReserve, dragX, dragY);
			} else if (mirrorA) {
				drawUnit(g, blackReserve, barTopA, barTopB);
			}
			if (itemF != 10 && itemF != 4) {
				drawUnit(g, itemF, altX, altY);
				return;
			}
			if (blockedA) {
				drawUnit(g, itemF, endX, endY);
			}
			return;
		}
		// resolveCombat runs after the fighters move but before the projectiles step. Hits are
		// therefore tested against last frame's projectile positions.
		if (gamePhase == 20) {
			resolveCombat();
		}
		if (mirrorA && (blackReserve != 10 && blackReserve != 4)) {
			attackTicks1++;
			if (attackTicks1 > 5) {
				mirrorA = false;
			}
		} else if (attackType1 == 13 || attackType1 == 10
				|| attackType1 == 9 || attackType1 == 14) {
			attackType1 -= 8;
		}
		if (blockedA && (itemF != 10 && itemF != 4)) {
			attackTicks2++;
			if (attackTicks2 > 5) {
				blockedA = false;
			}
		} else if (attackType2 == 13 || attackType2 == 10
				|| attackType2 == 9 || attackType2 == 14) {
			attackType2 -= 8;
		}
		// projectiles leaving the board are parked off-screen
		if ((dragX > (1 + ((boardCols - 1) * 14)) || dragX < 1)
				|| (dragY - 1 > (0 + (boardRows - 1) * 14) || dragY < 0)) {
			dragY = -14;
			dragX = -14;
			dragDy = 0;
			dragDx = 0;
		}
		if ((altX > (1 + ((boardCols - 1) * 14)) || altX < 1)
				|| (altY > (0 + (boardRows - 1) * 14) || altY < 0)) {
			altX = altY = barWidth + 14;
			altDy = 0;
			altDx = 0;
		}
		if (blackReserve != 10 && blackReserve != 4) {
			dragX += dragDx;
			dragY += dragDy;
			drawUnit(g, blackReserve, dragX, dragY);
		} else {
			// animTimer1 advances every frame while A is type 4 or 10 and clears mirrorA every
			// sixth frame. An area attack therefore shows for at most five frames.
			animTimer1++;
			if (animTimer1 > 5) {
				animTimer1 = 0;
				mirrorA = false;
			} else if (mirrorA) {
				drawUnit(g, blackReserve, barTopA, barTopB);
			}
		}
		if (itemF != 10 && itemF != 4) {
			altX += altDx;
			altY += altDy;
			drawUnit(g, itemF, altX, altY);
			return;
		}
		animTimer2++;
		if (animTimer2 > 5) {
			animTimer2 = 0;
			blockedA = false;
			return;
		}
		if (blockedA) {
			drawUnit(g, itemF, endX, endY);
		}
	}

	private static boolean isSpecialCell(int row, int col) {
		// Only the first five entries of buttonX and buttonY are checked.
		for (int i = 0; i < 5; i++) {
			if (row == buttonX[i] && col == buttonY[i]) {
				return true;
			}
		}
		return false;
	}

	private static void checkWinner(int winnerSide) {
		int pTotal = 0;
		int oTotal = 0;
		// count pieces not currently in the fight
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				// Tile value 20 marks an empty cell, and cellOwner is indexed with it too, so
				// cellOwner needs an entry at index 20. These loops also require tiles to be at
				// least 9 by 9.
				if ((cellOwner[tiles[i][j]] == activeSide)
						&& (blockerCol != i || blockerRow != j)) {
					pTotal++;
				} else if ((cellOwner[tiles[i][j]] == activeKind)
						&& (blackTargetRow != i || blackTargetCol != j)) {
					oTotal++;
				}
			}
		}
		// bonusHeld counts as one extra piece for activeKind. aiEnabled adds one to both sides, so
		// neither count test below can end the game.
		if (bonusHeld) {
			oTotal++;
		}
		if (aiEnabled) {
			oTotal++;
			pTotal++;
		}

		// When winnerSide equals activeKind the opponent's fighter survives, so the opponent still
		// has a piece.
		if (oTotal < 1 && pTotal > 0 && winnerSide != activeKind) {
			gameWon = true;
			endSignal = false;
			return;
		}
		if (pTotal < 1 && oTotal > 0 && winnerSide != activeSide) {
			endSignal = true;
			gameWon = false;
			return;
		}
		// The fight cells are added back before the small-army and draw checks.
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				if ((cellOwner[tiles[i][j]] == activeSide)
						&& (blockerCol == i && blockerRow == j)) {
					pTotal++;
				} else if ((cellOwner[tiles[i][j]] == activeKind)
						&& (blackTargetRow == i && blackTargetCol == j)) {
					oTotal++;
				}
			}
		}
		// With both sides under five pieces, the levelIndex message is posted and animating is
		// set. Once levelIndex is below 1, this ends in a draw.
		if (pTotal < 5 && oTotal < 5) {
			postMessage(Strings.getString(76) + levelIndex + Strings.getString(77));
			animating = true;
		}
		if (((animating && levelIndex < 1) || (pTotal < 1 && oTotal < 1))) {
			endSignal = false;
			gameWon = false;
			drawn = true;
			return;
		}
		// holding all special cells wins the game
		int pI = 0;
		int oI = 0;
		// A side holding all five special cells wins. Thread.sleep holds the calling thread for a
		// second before returning.
		for (int i = 0; i < buttonX.length; i++) {
			if (cellOwner[tiles[buttonX[i]][buttonY[i]]] == activeSide) {
				pI++;
			} else if (cellOwner[tiles[buttonX[i]][buttonY[i]]] == activeKind) {
				oI++;
			}
		}
		if (pI == 5) {
			gameWon = true;
			endSignal = false;
			try {
				Thread.sleep(1000L);
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
		if (oI == 5) {
			endSignal = true;
			gameWon = false;
			try {
				Thread.sleep(1000L);
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void drawCursor(Graphics g) {
		if (!selectionActive) {
			if (blinkOn) {
				// The fade is 255 - 25 * animFrame, so 4 gives 155. animFrame must stay within
				// 0..10, because setColor throws for components outside 0..255.
				g.setColor(255 - (25 * animFrame), 0, 0);
			} else {
				g.setColor(255, 0, 0);
			}
		} else if (!boardLocked && !actionA && !huntMode) {
			if (activeSide == 0) {
				if (blinkOn) {
					g.setColor(255 - (25 * animFrame), 255 - (25 * animFrame), 0);
				} else {
					g.setColor(255, 255, 0);
				}
			} else {
				if (blinkOn) {
					g.setColor(255 - (25 * animFrame), 0, 255 - (25 * animFrame));
				} else {
					g.setColor(255, 0, 255);
				}
			}
		} else {
			if (blinkOn) {
				g.setColor(0, 255 - (25 * animFrame), 0);
			} else {
				g.setColor(0, 255, 0);
			}
		}

		// Cells are 14 px wide and 12 px high, with a 1 px left margin. The colored ring is drawn
		// inside two dark outlines.
		int cur_x = 1 + cursorCol * 14;
		int cur_y = 0 + cursorRow * 12;
		g.drawRect(cur_x + 1, cur_y + 1, 11, 9);

		g.setColor(40, 40, 40);
		g.drawRect(cur_x, cur_y, 13, 11);
		g.drawRect(cur_x + 2, cur_y + 2, 9, 7);
	}

	private static void drawStatus(Graphics g) {
		if (!endSignal && !gameWon && !drawn) {
			if (gamePhase == 677) {
				return;
			}
			if (finished && gamePhase == 20 && !boardLocked && !bonusHeld) {
				drawCursor(g);
			}
			g.setClip(0, 172, 176, 36);
			// A pending message in messageBuffer overrides the cursor description, and nothing
			// here empties it.
			if (messageBuffer.length() != 0) {
				setStatusA(messageBuffer.toString());
				if (captureMode || huntMode || actionA || actionB || actionC || actionD) {
					if (captureMode) {
						showStatusB(69);
					} else if (actionB) {
						showStatusB(70);
					} else if (huntMode) {
						showStatusB(71);
					} else if (actionA) {
						showStatusB(72);
					} else if (actionC) {
						showStatusB(74);
					} else if (actionD) {
						showStatusB(75);
					}
				}
			} else if (!captureMode && !huntMode && !actionA && !actionB && !actionC && !actionD) {
				if (finished && !boardLocked && tiles[cursorCol][cursorRow] != 20) {
					if (cellOwner[tiles[cursorCol][cursorRow]] != activeSide) {
						setStatusA(labels[tiles[cursorCol][cursorRow]]);
					} else {
						showStatusA(Strings.idsC[tiles[cursorCol][cursorRow]]);
					}
					if ((blackTargetRow == cursorCol && blackTargetCol == cursorRow)
							|| (blockerCol == cursorCol && blockerRow == cursorRow)) {
						showStatusB(73);
					} else {
						showStatusB(Strings.idsD[tiles[cursorCol][cursorRow]]);
					}
				} else if (finished && !boardLocked && tiles[cursorCol][cursorRow] == 20) {
					if (isSpecialCell(cursorCol, cursorRow)) {
						showStatusA(101);
						showStatusB(102);
					} else if (aiLevel < 2
							&& (enemyKingRow > -1 && enemyKingCol > -1)
							&& (blockerCol != enemyKingRow || blockerRow != enemyKingCol)) {
						if (activeSide == 0) {
							showStatusA(106);
							showStatusB(108);
						} else {
							showStatusA(107);
							showStatusB(108);
						}
					} else {
						showStatusB(0);
						showStatusA(0);
					}
				} else if (boardLocked && !bonusHeld) {
					if (tiles[cursorCol][cursorRow] != 20) {
						if (cellOwner[tiles[cursorCol][cursorRow]] == activeSide) {
							showStatusA(Strings.idsC[tiles[cursorCol][cursorRow]]);
						} else {
							setStatusA(labels[tiles[cursorCol][cursorRow]]);
						}
						showStatusB(Strings.idsD[tiles[cursorCol][cursorRow]]);
					} else {
						showStatusB(0);
						showStatusA(0);
					}
				}
			} else {
				if (tiles[cursorCol][cursorRow] != 20) {
					if (cellOwner[tiles[cursorCol][cursorRow]] != activeSide) {
						setStatusA(labels[tiles[cursorCol][cursorRow]]);
					} else {
						showStatusA(Strings.idsC[tiles[cursorCol][cursorRow]]);
					}
				}
				if (captureMode) {
					showStatusB(69);
					if (boardLocked) {
						showStatusA(109);
					} else if (cellOwner[tiles[cursorCol][cursorRow]] != activeSide) {
						showStatusA(111);
					}
				} else if (actionB) {
					showStatusB(70);
					if (tiles[cursorCol][cursorRow] == 20) {
						showStatusA(115);
					}
				} else if (huntMode) {
					showStatusB(71);
					if (cellOwner[tiles[cursorCol][cursorRow]] != activeSide) {
						showStatusA(112);
					}
				} else if (actionA) {
					showStatusB(72);
					if (cellOwner[tiles[cursorCol][cursorRow]] != activeKind) {
						showStatusA(113);
					}
				} else if (actionC) {
					showStatusB(74);
					if (cellOwner[tiles[cursorCol][cursorRow]] != activeKind) {
						showStatusA(114);
					}
				} else if (actionD) {
					showStatusB(75);
					if (tiles[cursorCol][cursorRow] != 20) {
						showStatusA(117);
					} else {
						showStatusA(118);
					}
				}
				if (tiles[cursorCol][cursorRow] != 20) {
				}
			}
			// Phase hints appear only before finished, only with hintsEnabled, and only for phases
			// 0 to 6 or a forced message.
			if ((!finished && ((gamePhase > -1 && gamePhase < 7) || forcedMessage)
					&& hintsEnabled)) {
				if (forcedMessage) {
					showStatusA(62);
				} else if (gamePhase == 5) {
					showStatusA(67);
				} else if (gamePhase == 2) {
					showStatusA(63);
				} else if (gamePhase == 3) {
					showStatusA(68);
				} else if (gamePhase == 4) {
					showStatusA(64);
				} else if (gamePhase == 1) {
					showStatusA(65);
				} else if (gamePhase == 0) {
					showStatusA(66);
				}
				showStatusB(0);
				Archon.redrawBackground = true;
			}
			if (finished && gamePhase == 3) {
				Archon.smallFont.drawStringIdCentered(g, 144, 0, 110, barWidth, 10);
			} else {
				Archon.smallFont.drawCentered(g, statusLineA.toString(), 0, 110, barWidth, 10);
				Archon.smallFont.drawCentered(g, statusLineB.toString(), 0, 119, barWidth, 10);
			}
			g.setClip(0, 0, barWidth, barHeight);
			return;
		}
	}

	private static void showStatusA(int id) {
		setStatusA(Strings.getString(id));
	}

	private static void setStatusA(String msg) {
		Archon.redrawBackground = true;
		// delete(0, 64) clears the whole buffer only while it holds at most 64 characters.
		statusLineA.delete(0, 64);
		statusLineA.append(msg);
	}

	private static void showStatusB(int id) {
		String statusB = Strings.getString(id);
		Archon.redrawBackground = true;
		statusLineB.delete(0, 64);
		statusLineB.append(statusB);
	}

	static void showMessage(int id) {
		postMessage(Strings.getString(id));
	}

	private static void postMessage(String msg) {
		// Messages are dropped until finished is set.
		if (!finished) {
			return;
		}
		messageBuffer.delete(0, 64);
		messageBuffer.append(msg);
		showStatusB(0);
	}

	private static void drawDirtyCells(Graphics g) {
		if (blinkOn) {
			g.setColor(255, 0, 125);
		} else {
			// Here 125 - 11 * animFrame needs animFrame to be at most 11.
			g.setColor(255 - (11 * animFrame), 0, 125 - (11 * animFrame));
		}
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				if (dirtyCells[i][j]) {
					int pX = 1 + i * 14;
					int pY = 0 + j * 12;
					if (tiles[i][j] < 10) {
						drawSprite(g, tiles[i][j], pX, pY, 5, 1, false);
					} else {
						drawSprite(g, tiles[i][j], pX, pY, 2, 1, false);
					}
					// mark the two cells taking part in the fight
					if (!aiEnabled && running && ((i == blockerCol && j == blockerRow)
							|| (i == blackTargetRow && j == blackTargetCol))
							&& gamePhase != 0) {
						g.drawRect(pX + 1, pY + 1, 11, 9);
						g.drawRect(pX + 1, pY + 4, 11, 3);
					}
					// The cursor cell and the two fight cells stay dirty, so they are redrawn
					// every frame.
					if (!(i == cursorCol && j == cursorRow) && !(i == blockerCol && j == blockerRow)
							&& !(i == blackTargetRow && j == blackTargetCol)) {
						dirtyCells[i][j] = false;
					}
				}
			}
		}
		g.setClip(0, 0, barWidth, barHeight);
	}
}
