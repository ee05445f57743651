import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator's Headless host and drives it through the canvas. */
final class Emu {
	private static boolean started;

	/** Starts the MIDlet (Headless.main returns once startApp has run) and waits for the menu. */
	static synchronized void start() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--propertiesjad", "program.jad", "--appclassloader", "system",
					"--rms", "memory", "Archon" });
		}
		// The first run opens the options screen (216) so a language can be chosen.
		waitFor(() -> Archon.canvas != null && Archon.state == 0
				&& (MenuScreen.screen == 0 || MenuScreen.screen == 216), 60000);
	}

	static void press(int keyCode) {
		Archon.canvas.keyPressed(keyCode);
		Archon.canvas.keyReleased(keyCode);
	}

	/** Polls cond every 20 ms; true once it holds, false when ms have passed first. */
	static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** Starts a new game from the menu at the given difficulty (0 normal, 1 hard, 2 easy). */
	static void newGame(int difficulty) {
		if (Archon.canvas == null) {
			start();
		}
		assertTrue(waitFor(() -> Archon.state == 0 || humansTurn(), 60000));
		if (Archon.state == 1) {
			press(-7);
		}
		assertTrue(waitFor(() -> Archon.state == 0, 10000));
		if (MenuScreen.screen != 0) {
			press(-7);
		}
		select(MenuScreen.newGameItem);
		if (MenuScreen.screen == 240) {
			press(-6);
		}
		assertEquals(48, MenuScreen.screen);
		while (Archon.difficulty != difficulty) {
			select(MenuScreen.difficultyItem);
		}
		select(MenuScreen.startItem);
		assertTrue(waitFor(() -> Archon.state == 1 && humansTurn(), 10000));
	}

	static boolean humansTurn() {
		return BoardCanvas.playersTurn && BoardCanvas.gamePhase == 20 && BoardCanvas.boardMode && !BoardCanvas.inBattle
				&& !BoardCanvas.pieceMoving;
	}

	static void select(MenuItem item) {
		while (MenuScreen.items.elementAt(MenuScreen.selectedIndex) != item) {
			press(-2);
		}
		press(-5);
	}

	static void pressAll(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}
}
