/*
 * Drives the help, options and quit screens by key presses on one shared emulator run, and JUnit's
 * name order chains the tests: each starts on the screen and selection the one before left. After
 * each key, help pages, scroll offsets, the language, the credits timer and the music flags are
 * read from static fields of BoardCanvas, MenuScreen, Strings and Archon. The language and music
 * tests reload the saved record with loadGame to show that the choice is kept. The last test ends
 * the MIDlet, so it has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Help, options (language, credits, music), quit; the steps go in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuOptionsTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Turns 28 pages with key and lists them: a full lap past 8 and 18 back to page 26. */
	private static String lap(int key) {
		int[] pages = new int[28];
		for (int i = 0; i < pages.length; i++) {
			Emu.press(key);
			pages[i] = BoardCanvas.helpPage;
		}
		return Arrays.toString(pages);
	}

	@Test
	public void a_helpOpensOnPage26TurnsPagesScrollsAndGoesBack() {
		Emu.start();
		// The right soft key leaves the screen the emulator opened on, such as the first-run
		// options screen, for the main menu.
		Emu.press(SOFT_RIGHT);
		assertEquals(0, MenuScreen.screen);
		Emu.press(DOWN);
		Emu.press(FIRE);
		assertEquals(96, MenuScreen.screen);
		assertEquals(26, BoardCanvas.helpPage);
		// Six lines fit at once, so the largest scroll offset is the line count less six; three
		// extra presses each way check that both ends clamp.
		int last = MenuScreen.lineCount - 6;
		assertTrue("page 26 is long enough to scroll: " + last, last > 0);
		Emu.pressAll(DOWN, last + 3);
		assertEquals("Down stops at the last lines", last, MenuScreen.scrollOffset);
		Emu.pressAll(UP, last + 3);
		assertEquals(0, MenuScreen.scrollOffset);
		// Right steps forward and Left steps back, wrapping between 29 and 0 and skipping pages 8
		// and 18 in both directions.
		assertEquals("[27, 28, 29, 0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22, 23, 24, 25, 26]",
				lap(RIGHT));
		assertEquals("[25, 24, 23, 22, 21, 20, 19, 17, 16, 15, 14, 13, 12, 11, 10, 9, 7, 6, 5, 4, 3, 2, 1, 0, 29, 28, 27, 26]",
				lap(LEFT));
		Emu.press(DOWN);
		Emu.press(RIGHT);
		assertEquals("a new page starts at the top", 0, MenuScreen.scrollOffset);
		Emu.press(SOFT_RIGHT);
		assertEquals(0, MenuScreen.screen);
	}

	@Test
	public void b_languageSwitchesTextsWrapsAndIsKept() {
		Emu.pressAll(DOWN, 2);
		Emu.press(FIRE);
		assertEquals(216, MenuScreen.screen);
		assertEquals(0, MenuScreen.selectedIndex);
		String english = Strings.getString(19);
		int[] langs = new int[4];
		for (int i = 0; i < 4; i++) {
			Emu.press(FIRE);
			langs[i] = Strings.language;
		}
		// Each Fire on the language item moves to the next of four languages and wraps from 3 to
		// 0, so four presses bring English back.
		assertEquals("[1, 2, 3, 0]", Arrays.toString(langs));
		assertEquals(english, Strings.getString(19));
		Emu.press(FIRE);
		assertFalse("texts change", english.equals(Strings.getString(19)));
		assertEquals(1, MenuScreen.languageItem.index);
		// A restart loads the saved record before the menu: the choice comes back from it.
		Strings.loadLanguage(0);
		Archon.canvas.loadGame();
		assertEquals(1, Strings.language);
	}

	@Test
	public void c_creditsTurnPagesWithUpAndDownAndGoBack() {
		Emu.press(DOWN);
		Emu.press(FIRE);
		assertEquals(72, MenuScreen.screen);
		Emu.press(DOWN);
		// Each Down moves the credits on by 25 and each Up moves them back by 25, stopping at 0,
		// as the second of the two Ups shows.
		assertEquals(25, MenuScreen.creditsTime);
		Emu.press(DOWN);
		assertEquals(50, MenuScreen.creditsTime);
		Emu.press(UP);
		assertEquals(25, MenuScreen.creditsTime);
		Emu.pressAll(UP, 2);
		assertEquals(0, MenuScreen.creditsTime);
		Emu.press(SOFT_RIGHT);
		assertEquals(216, MenuScreen.screen);
	}

	@Test
	public void d_musicSwitchesThePlayerAndIsKept() {
		Emu.pressAll(DOWN, 2);
		assertEquals(2, MenuScreen.selectedIndex);
		assertTrue("silent by default", Archon.musicOff);
		Emu.press(FIRE);
		assertFalse(Archon.musicOff);
		assertNotNull("menu track playing", Archon.music);
		Emu.press(FIRE);
		assertTrue(Archon.musicOff);
		assertNull(Archon.music);
		Emu.press(FIRE);
		// The flag is cleared in memory first, so only loadGame reading the saved record can turn
		// it back off.
		Archon.musicOff = true;
		Archon.canvas.loadGame();
		assertFalse("music on is kept", Archon.musicOff);
		assertEquals(1, MenuScreen.musicItem.index);
	}

	@Test
	public void e_quitNoReturnsToMenuYesEndsTheMidlet() {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Emu.press(SOFT_RIGHT);
		assertEquals(0, MenuScreen.screen);
		Emu.press(UP);
		Emu.press(FIRE);
		assertEquals(192, MenuScreen.screen);
		// The right soft key answers no and returns to the main menu.
		Emu.press(SOFT_RIGHT);
		assertEquals(0, MenuScreen.screen);
		Emu.press(UP);
		Emu.press(FIRE);
		// The left soft key confirms the quit; MIDletBridge then reports a different current
		// MIDlet once the MIDlet has ended.
		Emu.press(SOFT_LEFT);
		assertTrue(Archon.quitting);
		assertTrue("MIDlet ended", Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000));
	}
}
