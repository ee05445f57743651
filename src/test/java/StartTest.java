/*
 * Starts the emulated game and checks it creates its canvas and lands in state 0 on menu screen 0
 * or 216.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void reachesTheMenu() {
		Emu.start();
		assertNotNull(Archon.canvas);
		assertEquals(0, Archon.state);
		assertTrue("screen " + MenuScreen.screen, MenuScreen.screen == 0 || MenuScreen.screen == 216);
	}
}
