/*
 * Walks the game from start-up through the main menu, the new-game settings, board help and a
 * second new game, all on one emulator run whose state each test inherits, so JUnit's name order
 * is required. Keys go through Emu.press, and each step is checked against static fields of
 * Archon, MenuScreen and BoardCanvas. The pieces helper counts one side's pieces on the 9 by 9
 * board to check the starting setup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, main menu, new game; the steps share one first run and go in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static int pieces(int side) {
		int n = 0;
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				// Empty squares hold 20 and are left out before the side lookup.
				if (BoardCanvas.pieces[r][c] != 20 && BoardCanvas.pieceSide[BoardCanvas.pieces[r][c]] == side) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void a_fireAndSoftKeySkipLogoAndSplashThenFirstRunOpensOptions() {
		// Emu.start blocks until the menu is reached, so it runs on its own thread; that lets this
		// test catch the logo state (-3) and press through it.
		new Thread(Emu::start).start();
		assertTrue("logo", Emu.waitFor(() -> Archon.state == -3, 60000));
		Emu.press(FIRE);
		assertEquals(-1, Archon.state);
		// Fire took the logo to the splash (-1); the left soft key leaves the splash for the menu
		// state (0).
		Emu.press(SOFT_LEFT);
		assertEquals(0, Archon.state);
		// Nothing is saved yet: the first run opens the options screen for the language.
		assertEquals(216, MenuScreen.screen);
	}

	@Test
	public void b_mainMenuSkipsGreyedContinueAndWraps() {
		Emu.press(SOFT_RIGHT);
		assertEquals(0, MenuScreen.screen);
		assertEquals(5, MenuScreen.items.size());
		assertTrue("Continue greyed without a game", MenuScreen.continueItem.disabled);
		assertEquals(1, MenuScreen.selectedIndex);
		Emu.press(UP);
		assertEquals("Up from New game wraps to Quit past Continue", 4, MenuScreen.selectedIndex);
		Emu.press(DOWN);
		assertEquals(1, MenuScreen.selectedIndex);
		Emu.pressAll(DOWN, 2);
		assertEquals(3, MenuScreen.selectedIndex);
		// An item's icon leaves the whole screen to the drawing after it.
		Graphics g = Image.createImage(128, 128).getGraphics();
		Archon.drawIcon(g, 0, 5, MenuScreen.newGameItem.y + 1);
		// After drawing at an item's row the clip must start at the origin again; the sum is zero
		// only when both coordinates are zero.
		assertEquals(0, g.getClipX() + g.getClipY());
	}

	@Test
	public void c_settingsCycleWithFireAndStartSetsUpTheBoard() {
		// From Options at index 3, two Ups reach New game at index 1.
		Emu.pressAll(UP, 2);
		Emu.press(FIRE);
		assertEquals(48, MenuScreen.screen);
		assertEquals("Start is preselected", 3, MenuScreen.selectedIndex);
		// Three Ups from Start at index 3 reach the side setting at index 0.
		Emu.pressAll(UP, 3);
		int[] sides = new int[3];
		for (int i = 0; i < 3; i++) {
			Emu.press(FIRE);
			sides[i] = Archon.sideOption;
		}
		assertEquals("side cycles 1, 2 (random), 0", "[1, 2, 0]", java.util.Arrays.toString(sides));
		Emu.press(FIRE); // the player takes the dark side, which also moves first
		Emu.press(DOWN);
		Emu.press(FIRE);
		assertEquals(1, Archon.firstMoveOption);
		Emu.press(DOWN);
		Emu.pressAll(FIRE, 2);
		assertEquals("easy", 2, Archon.difficulty);
		Emu.press(DOWN);
		Emu.press(FIRE);
		assertEquals(1, Archon.state);
		assertEquals(1, BoardCanvas.playerSide);
		assertEquals(1, BoardCanvas.firstSide);
		// Each side starts with 18 pieces, the light leader (7) on (0,4) and the dark leader (17)
		// on (8,4).
		assertEquals(18, pieces(0));
		assertEquals(18, pieces(1));
		assertEquals(7, BoardCanvas.pieces[0][4]);
		assertEquals(17, BoardCanvas.pieces[8][4]);
		assertTrue("game track", Emu.waitFor(() -> Archon.trackId == 1, 5000));
	}

	@Test
	public void d_boardHelpShowsThePieceUnderTheCursorAndGoesBack() {
		// The board's opening phase 445 takes one key; the soft keys work once it is over.
		assertTrue(Emu.waitFor(() -> BoardCanvas.gamePhase == 20, 10000));
		Emu.press(SOFT_LEFT);
		assertEquals(96, MenuScreen.screen);
		assertEquals("the dark leader starts under the cursor", 17, BoardCanvas.helpPage);
		Emu.press(SOFT_RIGHT);
		assertEquals(1, Archon.state);
		assertEquals(17, BoardCanvas.pieces[8][4]);
	}

	@Test
	public void e_newGameDuringAGameAsksFirst() {
		// The right soft key on the board goes back to the menu, and the wait allows up to 20
		// seconds for it.
		Emu.press(SOFT_RIGHT);
		assertTrue("back in the menu", Emu.waitFor(() -> Archon.state == 0 && MenuScreen.screen == 0, 20000));
		assertTrue(Archon.gameInProgress);
		assertFalse("Continue open with a game in progress", MenuScreen.continueItem.disabled);
		// With a game in progress Continue is enabled and the selection starts on it, so one Down
		// reaches New game.
		assertEquals(0, MenuScreen.selectedIndex);
		Emu.press(DOWN);
		Emu.press(FIRE);
		// Screen 240 asks before the running game is replaced; the right soft key declines, and
		// the left one accepts and opens the settings (48).
		assertEquals(240, MenuScreen.screen);
		Emu.press(SOFT_RIGHT);
		assertEquals(0, MenuScreen.screen);
		Emu.press(DOWN);
		Emu.press(FIRE);
		Emu.press(SOFT_LEFT);
		assertEquals(48, MenuScreen.screen);
		Emu.pressAll(UP, 3);
		// The previous test left the side at 1, so one Fire moves it to 2, the random choice.
		Emu.press(FIRE);
		assertEquals(2, Archon.sideOption);
		Emu.pressAll(DOWN, 3);
		Emu.press(FIRE);
		assertEquals(1, Archon.state);
		assertTrue("random side is 0 or 1", BoardCanvas.playerSide == 0 || BoardCanvas.playerSide == 1);
		assertEquals(18, pieces(BoardCanvas.playerSide));
	}
}
