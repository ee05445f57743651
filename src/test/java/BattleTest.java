import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: a move onto an enemy piece opens the arena, the fight runs on the keys and its result
 * lands on the board. The player is the light side: its flyer (type 1) on (0,3) moves onto the
 * enemy piece put on (2,3). Every test starts from the player's turn, whatever the last one left.
 */
public class BattleTest {
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The left soft key toggles the pause: pressed only when the state must change. */
	private static void pause(boolean on) {
		if (BoardCanvas.aiThinking != on) {
			Emu.press(-6);
		}
		assertEquals(on, BoardCanvas.aiThinking);
	}

	/** Settles a running fight: in a pause, the right soft key held lets resolveBattle draw it. */
	private static void settle() {
		if (BoardCanvas.gamePhase == 20 && BoardCanvas.aiEnabled && !BoardCanvas.running) {
			pause(true);
			Archon.canvas.keyPressed(-7);
			Emu.waitFor(() -> BoardCanvas.gamePhase != 20 || !BoardCanvas.aiEnabled, 3000);
			Archon.canvas.keyReleased(-7);
		}
	}

	/** Puts a piece on a square and takes another of its side off, so no side passes 18 pieces. */
	private static void put(int x, int y, int type, int health) {
		int side = BoardCanvas.cellOwner[type];
		for (int i = 0; i < 81 && BoardCanvas.cellOwner[BoardCanvas.tiles[x][y]] != side; i++) {
			int t = BoardCanvas.tiles[i / 9][i % 9];
			if (BoardCanvas.cellOwner[t] == side && t != 7 && t != 17 && i % 9 != 3) {
				BoardCanvas.tiles[i / 9][i % 9] = 20;
				BoardCanvas.tileValues[i / 9][i % 9] = 0;
				break;
			}
		}
		BoardCanvas.tiles[x][y] = (byte) type;
		BoardCanvas.tileValues[x][y] = health;
	}

	/**
	 * Starts a new game the first time, waits for the player's turn (settling any fight the
	 * computer starts), sets the two pieces and the light of (2,3), then makes the move by keys.
	 */
	private static void openBattle(int enemy, int health, int light) {
		if (Archon.canvas == null || Archon.state != 1) {
			Emu.start();
			if (MenuScreen.screen == 216) {
				Emu.press(-7);
			}
			assertTrue(Emu.waitFor(() -> MenuScreen.screen == 0, 5000));
			Emu.press(-5); // New game
			assertTrue(Emu.waitFor(() -> MenuScreen.screen == 48, 5000));
			Emu.press(-5); // Start
		}
		assertTrue(Emu.waitFor(() -> {
			settle();
			// busy turns to !finished once endTurn has run (it resets the cursor and the light)
			return Archon.state == 1 && BoardCanvas.finished && !BoardCanvas.busy && BoardCanvas.gamePhase == 20
					&& BoardCanvas.running && !BoardCanvas.aiEnabled && !BoardCanvas.bonusHeld;
		}, 60000));
		put(0, 3, 1, 150);
		put(2, 3, enemy, health);
		BoardCanvas.boardValue[2][3] = (byte) light;
		BoardCanvas.blockerCol = BoardCanvas.blockerRow = -1;
		for (int i = 0; i < 8; i++) {
			Emu.press(-3);
			Emu.press(-1);
		}
		int[] keys = { -2, -2, -2, -5, -4, -4, -5 };
		for (int i = 0; i < keys.length; i++) {
			Emu.press(keys[i]);
		}
		assertTrue(Emu.waitFor(() -> BoardCanvas.aiEnabled && !BoardCanvas.freshStart
				&& BoardCanvas.gamePhase == 20, 10000));
		assertFalse(BoardCanvas.running);
		assertEquals(1, BoardCanvas.blackReserve);
		assertEquals(enemy, BoardCanvas.itemF);
	}

	/** Puts the computer's fighter on the player's, in its firing pose (no steering) and uncharged. */
	private static void enemyOnPlayer() {
		BoardCanvas.endX = BoardCanvas.barTopA;
		BoardCanvas.endY = BoardCanvas.barTopB;
		BoardCanvas.dragX2 = BoardCanvas.dragY2 = 0;
		BoardCanvas.blockedA = true;
		BoardCanvas.attackTicks2 = 0;
		BoardCanvas.cooldown = 0;
	}

	private static void waitForTheBoard() {
		assertTrue(Emu.waitFor(() -> !BoardCanvas.aiEnabled && BoardCanvas.gamePhase == 20, 15000));
	}

	@Test
	public void aMoveOntoAnEnemyIsFoughtOutAndTheWinnerHoldsTheSquare() {
		openBattle(14, 80, 0);
		int turns = BoardCanvas.score;
		long end = System.currentTimeMillis() + 120000;
		while (BoardCanvas.aiEnabled && System.currentTimeMillis() < end) {
			// close the smaller gap to line up, then fire
			int dx = BoardCanvas.endX - BoardCanvas.barTopA;
			int dy = BoardCanvas.endY - BoardCanvas.barTopB;
			int key = Math.abs(dx) < Math.abs(dy) ? (dx < 0 ? -3 : -4) : (dy < 0 ? -1 : -2);
			Archon.canvas.keyPressed(key);
			sleep(75);
			Archon.canvas.keyReleased(key);
			Emu.press(-5);
			sleep(25);
		}
		waitForTheBoard();
		int player = BoardCanvas.boardLimit;
		int enemy = BoardCanvas.animTimer;
		assertEquals("the mover left its square", 20, BoardCanvas.tiles[0][3]);
		if (enemy <= 0 && player > 0) {
			assertEquals(1, BoardCanvas.tiles[2][3]);
			assertEquals(Math.min(player, 150), BoardCanvas.tileValues[2][3]);
		} else if (player <= 0 && enemy > 0) {
			assertEquals(14, BoardCanvas.tiles[2][3]);
			assertEquals(Math.min(enemy, 80), BoardCanvas.tileValues[2][3]);
		} else {
			assertEquals(20, BoardCanvas.tiles[2][3]);
		}
		assertTrue("the turn passes", Emu.waitFor(() -> BoardCanvas.score == turns + 1, 5000));
	}

	@Test
	public void healthStartsWithTheLightAndFireNeedsAFullChargeToHit() {
		openBattle(14, 60, 3);
		// light 3 gives the light side (3 + 7) * 5 and the dark side (7 - 3) * 5
		assertEquals(150 + 50, BoardCanvas.boardLimit);
		assertEquals(60 + 20, BoardCanvas.animTimer);
		pause(true);
		BoardCanvas.stepTimer = 0;
		pause(false);
		Emu.press(-5);
		assertFalse("no shot before the charge is full", BoardCanvas.mirrorA);
		assertEquals(0, Math.abs(BoardCanvas.dragDx) + Math.abs(BoardCanvas.dragDy));
		assertTrue(Emu.waitFor(() -> BoardCanvas.stepTimer >= BoardCanvas.cooldownMax[1], 5000));
		pause(true);
		enemyOnPlayer();
		int health = BoardCanvas.animTimer;
		pause(false);
		Emu.press(-5);
		assertTrue("a full charge shoots", BoardCanvas.mirrorA);
		assertEquals(BoardCanvas.moveStep[1], Math.abs(BoardCanvas.dragDx) + Math.abs(BoardCanvas.dragDy));
		assertTrue(Emu.waitFor(() -> BoardCanvas.animTimer != health, 2000));
		sleep(300);
		assertEquals("one hit of the shooter's damage", health - BoardCanvas.damageTable[1], BoardCanvas.animTimer);
	}

	@Test
	public void theComputersAreaAttackTakesAQuarterOfItsDamage() {
		openBattle(10, 80, 0);
		pause(true);
		enemyOnPlayer();
		BoardCanvas.animTimer2 = 5; // the attack's last frame
		int health = BoardCanvas.boardLimit;
		pause(false);
		assertTrue(Emu.waitFor(() -> !BoardCanvas.blockedA, 2000));
		assertEquals(health - BoardCanvas.damageTable[10] / 4, BoardCanvas.boardLimit);
	}

	@Test
	public void theWinnerKeepsTheSquareWithItsHealthAndTheLoserLeaves() {
		openBattle(14, 80, 0);
		pause(true);
		enemyOnPlayer();
		BoardCanvas.animTimer = 1;
		BoardCanvas.boardLimit = 100;
		BoardCanvas.stepTimer = BoardCanvas.cooldownMax[1];
		pause(false);
		Emu.press(-5);
		waitForTheBoard();
		assertEquals(1, BoardCanvas.tiles[2][3]);
		assertEquals(100, BoardCanvas.tileValues[2][3]);
		assertEquals("the computer's revive finds its piece", 14, BoardCanvas.itemE);

		openBattle(14, 80, 0);
		pause(true);
		BoardCanvas.cooldown = 0;
		BoardCanvas.altX = BoardCanvas.barTopA; // the computer's shot on the player's fighter
		BoardCanvas.altY = BoardCanvas.barTopB;
		BoardCanvas.boardLimit = 1;
		BoardCanvas.animTimer = 77;
		pause(false);
		waitForTheBoard();
		assertEquals(14, BoardCanvas.tiles[2][3]);
		assertEquals(77, BoardCanvas.tileValues[2][3]);
		assertEquals("the revive spell finds the dead piece", 1, BoardCanvas.itemA);
		boolean listed = false;
		for (int i = 0; i < BoardCanvas.inventory.length; i++) {
			listed |= BoardCanvas.inventory[i] == 1;
		}
		assertTrue(listed);
	}

	@Test
	public void theFighterMovesWhileAKeyIsHeldAndTheSoftKeysPauseAndSettle() {
		openBattle(14, 80, 0);
		pause(true);
		BoardCanvas.animFrame2[2][4] = 0; // an obstacle right of the start square, none below it
		BoardCanvas.animFrame2[1][5] = 3;
		pause(false);
		Archon.canvas.keyPressed(-3);
		assertTrue("to the wall", Emu.waitFor(() -> BoardCanvas.barTopA == 1, 2000));
		assertEquals(2, BoardCanvas.attackType1);
		Archon.canvas.keyReleased(-3);
		Archon.canvas.keyPressed(-4);
		assertTrue(Emu.waitFor(() -> BoardCanvas.barTopA > 10, 2000));
		sleep(500);
		assertTrue("the obstacle stops it", BoardCanvas.barTopA < 19 && BoardCanvas.offsetA == 0);
		assertEquals(5, BoardCanvas.attackType1);
		Archon.canvas.keyReleased(-4);
		int x = BoardCanvas.barTopA;
		int y = BoardCanvas.barTopB;
		Archon.canvas.keyPressed(55); // 7: down and left
		assertTrue(Emu.waitFor(() -> BoardCanvas.barTopA < x - 5 && BoardCanvas.barTopB > y + 5, 2000));
		assertEquals(2, BoardCanvas.attackType1);
		Archon.canvas.keyReleased(55);
		assertEquals(0, Math.abs(BoardCanvas.offsetA) + Math.abs(BoardCanvas.offsetB));

		pause(true);
		String enemy = BoardCanvas.endX + "," + BoardCanvas.endY;
		sleep(300);
		assertEquals("nothing moves in a pause", enemy, BoardCanvas.endX + "," + BoardCanvas.endY);
		pause(false);
		pause(true);
		Archon.canvas.keyPressed(-7);
		assertTrue(Emu.waitFor(() -> BoardCanvas.gamePhase == 677, 3000));
		Archon.canvas.keyReleased(-7);
		// the winner may fall to the counterblows too
		assertTrue("a side is beaten", BoardCanvas.boardLimit <= 0 || BoardCanvas.animTimer <= 0);
	}
}
