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
}
