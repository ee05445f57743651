import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A move onto an enemy piece opens the arena, the fight runs on the keys and its result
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
		if (BoardCanvas.battlePaused != on) {
			Emu.press(-6);
		}
		assertEquals(on, BoardCanvas.battlePaused);
	}

	/** Settles a running fight: in a pause, the right soft key held lets resolveBattle draw it. */
	private static void settle() {
		if (BoardCanvas.gamePhase == 20 && BoardCanvas.inBattle && !BoardCanvas.boardMode) {
			pause(true);
			Archon.canvas.keyPressed(-7);
			Emu.waitFor(() -> BoardCanvas.gamePhase != 20 || !BoardCanvas.inBattle, 3000);
			Archon.canvas.keyReleased(-7);
		}
	}

	/** Puts a piece on a square and takes another of its side off, so no side passes 18 pieces. */
	private static void put(int x, int y, int type, int health) {
		int side = BoardCanvas.pieceSide[type];
		for (int i = 0; i < 81 && BoardCanvas.pieceSide[BoardCanvas.pieces[x][y]] != side; i++) {
			int t = BoardCanvas.pieces[i / 9][i % 9];
			if (BoardCanvas.pieceSide[t] == side && t != 7 && t != 17 && i % 9 != 3) {
				BoardCanvas.pieces[i / 9][i % 9] = 20;
				BoardCanvas.pieceHealth[i / 9][i % 9] = 0;
				break;
			}
		}
		BoardCanvas.pieces[x][y] = (byte) type;
		BoardCanvas.pieceHealth[x][y] = health;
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
			// wasEnemyTurn turns to !playersTurn once endTurn has run (it resets the cursor and the
			// light)
			return Archon.state == 1 && BoardCanvas.playersTurn && !BoardCanvas.wasEnemyTurn && BoardCanvas.gamePhase == 20
					&& BoardCanvas.boardMode && !BoardCanvas.inBattle && !BoardCanvas.pieceMoving;
		}, 60000));
		put(0, 3, 1, 150);
		put(2, 3, enemy, health);
		BoardCanvas.squareLight[2][3] = (byte) light;
		BoardCanvas.playerPrisonCol = BoardCanvas.playerPrisonRow = -1;
		for (int i = 0; i < 8; i++) {
			Emu.press(-3);
			Emu.press(-1);
		}
		int[] keys = { -2, -2, -2, -5, -4, -4, -5 };
		for (int i = 0; i < keys.length; i++) {
			Emu.press(keys[i]);
		}
		assertTrue(Emu.waitFor(() -> BoardCanvas.inBattle && !BoardCanvas.newBattle
				&& BoardCanvas.gamePhase == 20, 10000));
		assertFalse(BoardCanvas.boardMode);
		assertEquals(1, BoardCanvas.playerType);
		assertEquals(enemy, BoardCanvas.enemyType);
	}

	/** Puts the computer's fighter on the player's, in its firing pose (no steering) and uncharged. */
	private static void enemyOnPlayer() {
		BoardCanvas.enemyX = BoardCanvas.playerX;
		BoardCanvas.enemyY = BoardCanvas.playerY;
		BoardCanvas.enemyDx = BoardCanvas.enemyDy = 0;
		BoardCanvas.enemyFiring = true;
		BoardCanvas.enemyFireTicks = 0;
		BoardCanvas.enemyCharge = 0;
	}

	private static void waitForTheBoard() {
		assertTrue(Emu.waitFor(() -> !BoardCanvas.inBattle && BoardCanvas.gamePhase == 20, 15000));
	}

	@Test
	public void aMoveOntoAnEnemyIsFoughtOutAndTheWinnerHoldsTheSquare() {
		openBattle(14, 80, 0);
		int turns = BoardCanvas.turnCount;
		long end = System.currentTimeMillis() + 120000;
		while (BoardCanvas.inBattle && System.currentTimeMillis() < end) {
			// close the smaller gap to line up, then fire
			int dx = BoardCanvas.enemyX - BoardCanvas.playerX;
			int dy = BoardCanvas.enemyY - BoardCanvas.playerY;
			int key = Math.abs(dx) < Math.abs(dy) ? (dx < 0 ? -3 : -4) : (dy < 0 ? -1 : -2);
			Archon.canvas.keyPressed(key);
			sleep(75);
			Archon.canvas.keyReleased(key);
			Emu.press(-5);
			sleep(25);
		}
		waitForTheBoard();
		int player = BoardCanvas.playerHealth;
		int enemy = BoardCanvas.enemyHealth;
		assertEquals("the mover left its square", 20, BoardCanvas.pieces[0][3]);
		if (enemy <= 0 && player > 0) {
			assertEquals(1, BoardCanvas.pieces[2][3]);
			assertEquals(Math.min(player, 150), BoardCanvas.pieceHealth[2][3]);
		} else if (player <= 0 && enemy > 0) {
			assertEquals(14, BoardCanvas.pieces[2][3]);
			assertEquals(Math.min(enemy, 80), BoardCanvas.pieceHealth[2][3]);
		} else {
			assertEquals(20, BoardCanvas.pieces[2][3]);
		}
		assertTrue("the turn passes", Emu.waitFor(() -> BoardCanvas.turnCount == turns + 1, 5000));
	}

	@Test
	public void healthStartsWithTheLightAndFireNeedsAFullChargeToHit() {
		openBattle(14, 60, 3);
		// light 3 gives the light side (3 + 7) * 5 and the dark side (7 - 3) * 5
		assertEquals(150 + 50, BoardCanvas.playerHealth);
		assertEquals(60 + 20, BoardCanvas.enemyHealth);
		pause(true);
		BoardCanvas.playerCharge = 0;
		pause(false);
		Emu.press(-5);
		assertFalse("no shot before the charge is full", BoardCanvas.playerFiring);
		assertEquals(0, Math.abs(BoardCanvas.playerShotDx) + Math.abs(BoardCanvas.playerShotDy));
		assertTrue(Emu.waitFor(() -> BoardCanvas.playerCharge >= BoardCanvas.reloadTime[1], 5000));
		pause(true);
		enemyOnPlayer();
		int health = BoardCanvas.enemyHealth;
		pause(false);
		Emu.press(-5);
		assertTrue("a full charge shoots", BoardCanvas.playerFiring);
		assertEquals(BoardCanvas.shotSpeed[1], Math.abs(BoardCanvas.playerShotDx) + Math.abs(BoardCanvas.playerShotDy));
		assertTrue(Emu.waitFor(() -> BoardCanvas.enemyHealth != health, 2000));
		sleep(300);
		assertEquals("one hit of the shooter's damage", health - BoardCanvas.damageTable[1], BoardCanvas.enemyHealth);
	}

	@Test
	public void theComputersAreaAttackTakesAQuarterOfItsDamage() {
		openBattle(10, 80, 0);
		pause(true);
		enemyOnPlayer();
		BoardCanvas.enemyBlastTicks = 5; // the attack's last frame
		int health = BoardCanvas.playerHealth;
		pause(false);
		assertTrue(Emu.waitFor(() -> !BoardCanvas.enemyFiring, 2000));
		assertEquals(health - BoardCanvas.damageTable[10] / 4, BoardCanvas.playerHealth);
	}

	@Test
	public void theWinnerKeepsTheSquareWithItsHealthAndTheLoserLeaves() {
		openBattle(14, 80, 0);
		pause(true);
		enemyOnPlayer();
		BoardCanvas.enemyHealth = 1;
		BoardCanvas.playerHealth = 100;
		BoardCanvas.playerCharge = BoardCanvas.reloadTime[1];
		pause(false);
		Emu.press(-5);
		waitForTheBoard();
		assertEquals(1, BoardCanvas.pieces[2][3]);
		assertEquals(100, BoardCanvas.pieceHealth[2][3]);
		assertEquals("the computer's revive finds its piece", 14, BoardCanvas.enemyRevivePiece);

		openBattle(14, 80, 0);
		pause(true);
		BoardCanvas.enemyCharge = 0;
		BoardCanvas.enemyShotX = BoardCanvas.playerX; // the computer's shot on the player's fighter
		BoardCanvas.enemyShotY = BoardCanvas.playerY;
		BoardCanvas.playerHealth = 1;
		BoardCanvas.enemyHealth = 77;
		pause(false);
		waitForTheBoard();
		assertEquals(14, BoardCanvas.pieces[2][3]);
		assertEquals(77, BoardCanvas.pieceHealth[2][3]);
		assertEquals("the revive spell finds the dead piece", 1, BoardCanvas.revivePiece);
		boolean listed = false;
		for (int i = 0; i < BoardCanvas.fallenPieces.length; i++) {
			listed |= BoardCanvas.fallenPieces[i] == 1;
		}
		assertTrue(listed);
	}

	@Test
	public void theFighterMovesWhileAKeyIsHeldAndTheSoftKeysPauseAndSettle() {
		openBattle(14, 80, 0);
		pause(true);
		BoardCanvas.arena[2][4] = 0; // an obstacle right of the start square, none below it
		BoardCanvas.arena[1][5] = 3;
		pause(false);
		Archon.canvas.keyPressed(-3);
		assertTrue("to the wall", Emu.waitFor(() -> BoardCanvas.playerX == 1, 2000));
		assertEquals(2, BoardCanvas.playerFacing);
		Archon.canvas.keyReleased(-3);
		Archon.canvas.keyPressed(-4);
		assertTrue(Emu.waitFor(() -> BoardCanvas.playerX > 10, 2000));
		sleep(500);
		assertTrue("the obstacle stops it", BoardCanvas.playerX < 19 && BoardCanvas.playerDx == 0);
		assertEquals(5, BoardCanvas.playerFacing);
		Archon.canvas.keyReleased(-4);
		int x = BoardCanvas.playerX;
		int y = BoardCanvas.playerY;
		Archon.canvas.keyPressed(55); // 7: down and left
		assertTrue(Emu.waitFor(() -> BoardCanvas.playerX < x - 5 && BoardCanvas.playerY > y + 5, 2000));
		assertEquals(2, BoardCanvas.playerFacing);
		Archon.canvas.keyReleased(55);
		assertEquals(0, Math.abs(BoardCanvas.playerDx) + Math.abs(BoardCanvas.playerDy));

		pause(true);
		String enemy = BoardCanvas.enemyX + "," + BoardCanvas.enemyY;
		sleep(300);
		assertEquals("nothing moves in a pause", enemy, BoardCanvas.enemyX + "," + BoardCanvas.enemyY);
		pause(false);
		pause(true);
		Archon.canvas.keyPressed(-7);
		assertTrue(Emu.waitFor(() -> BoardCanvas.gamePhase == 677, 3000));
		Archon.canvas.keyReleased(-7);
		// the winner may fall to the counterblows too
		assertTrue("a side is beaten", BoardCanvas.playerHealth <= 0 || BoardCanvas.enemyHealth <= 0);
	}
}
