import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Board play: keys go through the canvas, positions through BoardCanvas's fields. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
	/** With fewer than five pieces a side the countdown runs down to a draw. */
	@Test
	public void countdownRunsDownToADraw() {
		Emu.newGame(0);
		place(0, 0, 0, 0, 8, 0, 8, 0, 13, 8, 8, 13);
		BoardCanvas.countdownTurns = 4;
		move(0, 0, 0, 1);
		waitTurn();
		assertEquals(2, BoardCanvas.countdownTurns);
		assertEquals(Strings.getString(76) + 2 + Strings.getString(77), BoardCanvas.messageBuffer.toString());
		move(0, 1, 0, 2);
		endScreen();
		assertTrue(BoardCanvas.drawn);
		leaveEndScreen();
	}

	/** All five power points win, the other side holding them loses, no pieces left wins. */
	@Test
	public void gameEndsInWinOrLoss() {
		Emu.newGame(0);
		place(0, 4, 0, 4, 0, 2, 4, 8, 2, 8, 4, 7, 3, 4, 5, 8, 0, 13, 8, 8, 13);
		move(3, 4, 4, 4);
		endScreen();
		assertTrue(BoardCanvas.gameWon && !BoardCanvas.gameLost);
		leaveEndScreen();

		Emu.newGame(0);
		place(0, 4, 10, 4, 0, 12, 4, 4, 12, 4, 8, 12, 8, 4, 17, 0, 0, 0, 0, 8, 0);
		move(0, 0, 1, 0);
		endScreen();
		assertTrue(BoardCanvas.gameLost && !BoardCanvas.gameWon);
		leaveEndScreen();

		Emu.newGame(0);
		place(0, 0, 0, 0, 8, 0);
		move(0, 0, 1, 0);
		endScreen();
		assertTrue(BoardCanvas.gameWon);
		leaveEndScreen();
	}

	/** Refusals and their messages, a walk around a piece, light shift and healing. */
	@Test
	public void movesFollowRangeAndPathRules() {
		Emu.newGame(0);
		// A walker of range 4 at (2,4) with own pieces east and north of it; dark pieces far away.
		place(2, 4, 6, 3, 4, 0, 2, 3, 0, 0, 4, 0, 0, 0, 0, 0, 8, 0,
				8, 0, 13, 8, 1, 13, 8, 2, 13, 8, 6, 13, 8, 7, 13, 8, 8, 13);
		BoardCanvas.pieceHealth[0][4] = 10;
		// Over an own piece the status says so; Fire there cancels the move.
		pick(2, 4);
		cursorTo(3, 4);
		assertMessage(133);
		Emu.press(-5);
		assertMessage(129);
		pick(2, 4);
		Emu.press(-5);
		assertMessage(130);
		assertFalse(BoardCanvas.pieceSelected);
		pick(2, 4);
		cursorTo(5, 6);
		Emu.press(-5);
		assertMessage(134);
		pick(2, 4);
		cursorTo(3, 3);
		Emu.press(-5);
		assertMessage(135);
		BoardCanvas.playerPrisonCol = 2;
		BoardCanvas.playerPrisonRow = 4;
		cursorTo(2, 4);
		Emu.press(-5);
		assertMessage(132);
		assertFalse(BoardCanvas.pieceSelected);
		BoardCanvas.playerPrisonCol = BoardCanvas.playerPrisonRow = -1;

		byte[][] light = new byte[9][];
		for (int x = 0; x < 9; x++) {
			light[x] = (byte[]) BoardCanvas.squareLight[x].clone();
		}
		move(2, 4, 4, 4);
		assertEquals("the walk goes around (3,4)", 4, BoardCanvas.distanceMap[2][4]);
		assertTrue(Emu.waitFor(() -> BoardCanvas.pieces[4][4] == 6 && BoardCanvas.pieces[2][4] == 20, 10000));
		waitTurn();
		assertEquals("healed on a light power point", 50, BoardCanvas.pieceHealth[0][4]);
		// One step along the light cycle per round; the fixed squares (7, -7) stay.
		int[] cycle = { 1, 3, 5, 6, 4, 2, -1, -3, -5, -6, -4, -2 };
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				int next = light[x][y];
				for (int i = 0; i < 12; i++) {
					if (cycle[i] == light[x][y]) {
						next = cycle[(i + 1) % 12];
					}
				}
				assertEquals("light at " + x + "," + y, next, BoardCanvas.squareLight[x][y]);
			}
		}
	}

	/** From the start position: cursor keys and diagonals, status lines, a flyer's move, the reply. */
	@Test
	public void turnMovesCursorPicksAndMoves() {
		Emu.newGame(0);
		assertEquals(0, BoardCanvas.cursorCol);
		assertEquals(4, BoardCanvas.cursorRow);
		assertStatus(Strings.getString(Strings.pieceNameIds[7]), Strings.getString(Strings.moveTextIds[7]));
		int[] keys = { -4, 51, 57, 55, 49, -2, -1, -3 };
		int[] cells = { 1, 4, 2, 3, 3, 4, 2, 5, 1, 4, 1, 5, 1, 4, 0, 4 };
		for (int i = 0; i < keys.length; i++) {
			Emu.press(keys[i]);
			assertArrayEquals(new int[] { cells[2 * i], cells[2 * i + 1] },
					new int[] { BoardCanvas.cursorCol, BoardCanvas.cursorRow });
		}
		cursorTo(4, 4);
		assertStatus(Strings.getString(101), Strings.getString(102));
		cursorTo(7, 4);
		assertStatus(BoardCanvas.enemyNames[13], Strings.getString(Strings.moveTextIds[13]));

		byte[][] before = new byte[9][];
		for (int x = 0; x < 9; x++) {
			before[x] = (byte[]) BoardCanvas.pieces[x].clone();
		}
		// The griffin flies over its own pieces, which wall it in.
		move(0, 3, 2, 3);
		assertTrue(Emu.waitFor(() -> BoardCanvas.pieces[2][3] == 1 && BoardCanvas.pieces[0][3] == 20, 10000));
		// The reply is a move, a spell or an attack (a battle opens).
		assertTrue(Emu.waitFor(() -> !BoardCanvas.playersTurn, 10000));
		assertTrue(Emu.waitFor(() -> BoardCanvas.inBattle || BoardCanvas.playersTurn && BoardCanvas.wasEnemyTurn != BoardCanvas.playersTurn
				&& BoardCanvas.gamePhase == 20 && !BoardCanvas.pieceMoving, 30000));
		boolean darkActed = BoardCanvas.inBattle || BoardCanvas.playerPrisonCol >= 0;
		for (int x = 5; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				darkActed |= BoardCanvas.pieces[x][y] != before[x][y];
			}
		}
		assertTrue("the computer took its turn", darkActed);
	}

	/** Empties the board, then puts pieces given as x, y, type triples at full health. */
	static void place(int... xyt) {
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				BoardCanvas.pieces[x][y] = 20;
				BoardCanvas.pieceHealth[x][y] = 0;
			}
		}
		for (int i = 0; i < xyt.length; i += 3) {
			BoardCanvas.pieces[xyt[i]][xyt[i + 1]] = (byte) xyt[i + 2];
			BoardCanvas.pieceHealth[xyt[i]][xyt[i + 1]] = BoardCanvas.maxHealth[xyt[i + 2]];
		}
		Archon.redrawAll = true;
	}

	static void cursorTo(int x, int y) {
		for (int i = 0; i < 20 && (BoardCanvas.cursorCol != x || BoardCanvas.cursorRow != y); i++) {
			Emu.press(BoardCanvas.cursorCol < x ? -4 : BoardCanvas.cursorCol > x ? -3 : BoardCanvas.cursorRow < y ? -2 : -1);
		}
		assertEquals(x, BoardCanvas.cursorCol);
		assertEquals(y, BoardCanvas.cursorRow);
	}

	static void pick(int x, int y) {
		cursorTo(x, y);
		Emu.press(-5);
		assertTrue(BoardCanvas.pieceSelected);
	}

	static void move(int fromX, int fromY, int toX, int toY) {
		pick(fromX, fromY);
		cursorTo(toX, toY);
		Emu.press(-5);
		assertTrue("move refused: " + BoardCanvas.messageBuffer, BoardCanvas.pieceMoving);
	}

	/** Waits until the player's turn has come back and its turn end has run. */
	static void waitTurn() {
		assertTrue(Emu.waitFor(() -> !BoardCanvas.playersTurn, 10000));
		assertTrue(Emu.waitFor(() -> BoardCanvas.playersTurn && BoardCanvas.wasEnemyTurn != BoardCanvas.playersTurn
				&& BoardCanvas.gamePhase == 20 && BoardCanvas.boardMode && !BoardCanvas.pieceMoving, 90000));
	}

	private static void assertMessage(int id) {
		assertEquals(Strings.getString(id), BoardCanvas.messageBuffer.toString());
	}

	private static void assertStatus(String a, String b) {
		assertTrue(BoardCanvas.statusLineA + " / " + BoardCanvas.statusLineB, Emu.waitFor(() ->
				BoardCanvas.statusLineA.toString().equals(a) && BoardCanvas.statusLineB.toString().equals(b), 5000));
	}

	private static void endScreen() {
		assertTrue(Emu.waitFor(() -> Archon.state == 0 && MenuScreen.screen == 120, 30000));
	}

	/** The end screen's soft key resets the game and returns to the menu with nothing to continue. */
	private static void leaveEndScreen() {
		Emu.press(-6);
		assertEquals(0, MenuScreen.screen);
		assertFalse(Archon.gameInProgress);
		assertEquals(7, BoardCanvas.pieces[0][4]);
		assertFalse(BoardCanvas.gameWon || BoardCanvas.gameLost || BoardCanvas.drawn);
	}
}
