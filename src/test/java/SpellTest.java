import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The leader's spells, cast from the spell menu on the human's turn (light side, moving first). */
public class SpellTest {
	private static void moveTo(int col, int row) {
		while (BoardCanvas.cursorCol != col || BoardCanvas.cursorRow != row) {
			Emu.press(BoardCanvas.cursorCol < col ? -4 : BoardCanvas.cursorCol > col ? -3
					: BoardCanvas.cursorRow < row ? -2 : -1);
		}
	}

	/** Selects the leader at (0,4), presses Fire on it again and casts the spell of the menu row. */
	private static void cast(int row) {
		moveTo(0, 4);
		Emu.press(-5);
		Emu.press(-5);
		assertEquals(24, MenuScreen.screen);
		while (MenuScreen.selectedIndex != row) {
			Emu.press(-2);
		}
		Emu.press(-5);
		assertEquals(row == 5 ? 24 : 999, MenuScreen.screen);
	}

	private static void fireAt(int col, int row) {
		moveTo(col, row);
		Emu.press(-5);
	}

	private static String message() {
		return BoardCanvas.messageBuffer.toString();
	}

	@Test
	public void swapExchangesTwoPiecesAndIsUsedUp() {
		Emu.newGame(0);
		cast(4);
		assertEquals(20, BoardCanvas.lightSpells[4]);
		// Two own pieces out of the computer's reach, so its reply cannot undo the swap at once.
		fireAt(1, 2);
		fireAt(0, 1);
		assertTrue(Emu.waitFor(() -> BoardCanvas.pieces[1][2] == 2 && BoardCanvas.pieces[0][1] == 5, 10000));
		assertTrue(Emu.waitFor(() -> BoardCanvas.playersTurn && BoardCanvas.gamePhase == 20 && BoardCanvas.boardMode
				&& !BoardCanvas.inBattle && !BoardCanvas.pieceMoving, 60000));
		cast(0);
		assertTrue("swap greyed", MenuScreen.swapItem.disabled);
		assertEquals(20, BoardCanvas.lightSpells[4]);
	}

	@Test
	public void refusalsSayWhyAndGiveTheSpellBack() {
		Emu.newGame(0);
		// Another own piece as destination only cancels the move.
		fireAt(1, 4);
		fireAt(1, 3);
		assertEquals(Strings.getString(129), message());
		cast(2);
		fireAt(1, 4);
		assertEquals(Strings.getString(125), message());
		assertEquals(1, BoardCanvas.lightSpells[1]);
		cast(1);
		fireAt(1, 2);
		assertEquals(Strings.getString(128), message());
		assertEquals(0, BoardCanvas.lightSpells[0]);
		cast(3);
		fireAt(1, 2);
		fireAt(4, 4);
		assertEquals(Strings.getString(123), message());
		assertEquals(2, BoardCanvas.lightSpells[2]);
		// A dead piece to revive: the Stormbird, taken off the board.
		BoardCanvas.pieces[0][5] = 20;
		BoardCanvas.pieceHealth[0][5] = 0;
		BoardCanvas.fallenPieces[0] = 4;
		BoardCanvas.revivePiece = 4;
		for (int target = 0; target < 3; target++) {
			cast(5);
			assertTrue(MenuScreen.pickingFallen);
			Emu.press(-5);
			assertTrue(BoardCanvas.reviveMode);
			if (target == 0) {
				fireAt(3, 3);
				assertEquals(Strings.getString(126), message());
			} else if (target == 1) {
				fireAt(1, 3);
				assertEquals(Strings.getString(127), message());
			} else {
				fireAt(0, 5);
			}
			assertEquals(target < 2 ? 5 : 20, BoardCanvas.lightSpells[5]);
		}
		assertTrue(Emu.waitFor(() -> BoardCanvas.pieces[0][5] == 4 && BoardCanvas.pieceHealth[0][5] == 120, 10000));
	}

	@Test
	public void summonedFighterLeavesLeaderAndPiecesInPlace() {
		Emu.newGame(0);
		cast(0);
		fireAt(7, 4);
		assertTrue(Emu.waitFor(() -> BoardCanvas.inBattle && !BoardCanvas.newBattle, 10000));
		assertEquals(8, BoardCanvas.playerType);
		// Pause, then hold the right soft key: the fight is settled at once.
		Emu.press(-6);
		Archon.canvas.keyPressed(-7);
		assertTrue(Emu.waitFor(() -> BoardCanvas.gamePhase == 677, 10000));
		Archon.canvas.keyReleased(-7);
		assertEquals(7, BoardCanvas.pieces[0][4]);
		assertEquals(5, BoardCanvas.pieces[1][4]);
		int leaders = 0;
		for (int i = 0; i < 81; i++) {
			leaders += BoardCanvas.pieces[i / 9][i % 9] == 7 ? 1 : 0;
		}
		assertEquals(1, leaders);
		assertEquals(20, BoardCanvas.lightSpells[6]);
	}
}
