import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The computer (dark side) playing against the human (light side, moving first). */
public class AiTest {
	/**
	 * The human walks the Swordsman at (1,2) to (2,2), out of reach of every dark piece; then the
	 * computer has its turn. Returns the board as the computer found it.
	 */
	private static byte[][] playHumanMove() {
		byte[][] before = new byte[9][];
		for (int i = 0; i < 9; i++) {
			before[i] = (byte[]) BoardCanvas.pieces[i].clone();
		}
		before[1][2] = 20;
		before[2][2] = 5;
		Emu.press(-1);
		Emu.press(-1);
		Emu.press(-4);
		Emu.press(-5);
		Emu.press(-4);
		Emu.press(-5);
		assertTrue(Emu.waitFor(() -> !BoardCanvas.playersTurn, 10000));
		assertTrue(Emu.waitFor(Emu::humansTurn, 60000));
		return before;
	}

	private static Object field(String name) throws Exception {
		Field f = BoardCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void computerMakesALegalMoveOnItsTurn() {
		Emu.newGame(0);
		// No spells left for the computer, so it has to move a piece.
		java.util.Arrays.fill(BoardCanvas.darkSpells, (byte) 20);
		byte[][] before = playHumanMove();
		int from = -1;
		int to = -1;
		for (int i = 0; i < 81; i++) {
			byte was = before[i / 9][i % 9];
			byte now = BoardCanvas.pieces[i / 9][i % 9];
			if (was != now) {
				if (BoardCanvas.pieceSide[was] == 1 && now == 20) {
					assertEquals("one piece left its square", -1, from);
					from = i;
				} else {
					assertEquals("one square reached", -1, to);
					to = i;
				}
			}
		}
		assertTrue("the computer moved", from >= 0 && to >= 0);
		byte piece = before[from / 9][from % 9];
		assertTrue("onto an empty or enemy square", BoardCanvas.pieceSide[before[to / 9][to % 9]] != 1);
		int range = Math.max(Math.abs(from / 9 - to / 9), Math.abs(from % 9 - to % 9));
		assertTrue("within range " + range, range <= BoardCanvas.moveRange[piece]);
	}

	@Test
	public void computerCastsHealOnItsTurn() {
		Emu.newGame(0);
		// Only the heal spell is left, and its Wyvern at (8,5) is badly hurt.
		java.util.Arrays.fill(BoardCanvas.darkSpells, (byte) 20);
		BoardCanvas.darkSpells[1] = 1;
		BoardCanvas.pieceHealth[8][5] = 10;
		playHumanMove();
		assertEquals(170, BoardCanvas.pieceHealth[8][5]);
		assertEquals(20, BoardCanvas.darkSpells[1]);
	}

	@Test
	public void difficultySetsSpeedAggressionAndSpells() throws Exception {
		int[][] expected = { { 5, 10, 300 }, { 3, 20, 25 }, { 7, 5, 600 } };
		for (int level = 0; level < 3; level++) {
			Emu.newGame(level);
			assertEquals(expected[level][0], field("aiRandomness"));
			assertEquals(expected[level][1], field("aggression"));
			assertEquals((long) expected[level][2], field("thinkInterval"));
			// On easy the computer has no spells; otherwise it lacks only the swap.
			for (int slot = 0; slot < 7; slot++) {
				assertEquals(slot, BoardCanvas.lightSpells[slot]);
				assertEquals(level == 2 || slot == 4 ? 20 : slot, BoardCanvas.darkSpells[slot]);
			}
		}
	}
}
