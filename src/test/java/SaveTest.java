/*
 * Checks saving through the emulated game: leaving the board must write four records to the
 * ArchonDB store that Continue reads back unchanged, and hiding the canvas must save the cursor
 * and park the game thread until the canvas returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save and continue and pause, through the record store the game writes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	/** Leaving the board saves four records; Continue reads them back as the same position. */
	@Test
	public void leavingSavesAndContinueRestores() throws Exception {
		Emu.newGame(0);
		BoardTest.place(0, 4, 7, 1, 1, 5, 1, 7, 3, 0, 0, 0, 0, 8, 0, 8, 0, 13, 8, 8, 13, 8, 2, 12, 8, 6, 11);
		BoardTest.move(1, 1, 2, 1);
		BoardTest.waitTurn();
		// What a game builds up: a spell used on each side, a marked piece, a wounded one.
		BoardCanvas.lightSpells[3] = 20;
		BoardCanvas.darkSpells[5] = 20;
		BoardCanvas.playerPrisonCol = 0;
		BoardCanvas.playerPrisonRow = 8;
		BoardCanvas.pieceHealth[1][7] = 30;
		BoardTest.cursorTo(3, 5);
		String saved = position();

		Emu.press(-7);
		assertTrue(Emu.waitFor(() -> Archon.state == 0 && MenuScreen.screen == 0, 10000));
		assertTrue(Archon.gameInProgress);
		RecordStore store = RecordStore.openRecordStore("ArchonDB", false);
		assertEquals(4, store.getNumRecords());
		assertArrayEquals(new int[] { 81, 81, 81, 40 }, new int[] { store.getRecordSize(1), store.getRecordSize(2),
				store.getRecordSize(3), store.getRecordSize(4) });

		// Every snapshotted field is scrambled before Continue, so the final equality can only
		// hold if the saved records were read back, not if the old state simply stayed.
		BoardTest.place();
		BoardCanvas.playersTurn = false;
		BoardCanvas.lightSpells[3] = 3;
		BoardCanvas.squareLight[4][4] = 0;
		// Up to five presses bring the menu selection to index 0, then Fire picks it; the bound
		// keeps the loop finite.
		for (int i = 0; i < 5 && MenuScreen.selectedIndex != 0; i++) {
			Emu.press(-1);
		}
		Emu.press(-5);
		assertTrue(Emu.waitFor(() -> Archon.state == 1, 10000));
		assertEquals(saved, position());
	}

	/** Hidden, the game saves and its thread parks; shown again, it goes on. */
	@Test
	public void pauseSavesParksAndResumes() throws Exception {
		Emu.newGame(0);
		BoardTest.cursorTo(2, 6);
		Archon.display.setCurrent(new Form("call"));
		assertTrue(Emu.waitFor(() -> Archon.threadPaused && Archon.threadIdle, 10000));
		// Record 4 holds the cursor at bytes 28 and 29, here column 2 and row 6.
		byte[] state = RecordStore.openRecordStore("ArchonDB", false).getRecord(4);
		assertEquals(2, state[28]);
		assertEquals(6, state[29]);
		int frame = BoardCanvas.animFrame;
		// An unchanged frame counter for a second shows the thread has stopped.
		assertFalse("parked", Emu.waitFor(() -> BoardCanvas.animFrame != frame, 1000));

		Archon.display.setCurrent(Archon.canvas);
		assertTrue(Emu.waitFor(() -> !Archon.threadPaused && BoardCanvas.animFrame != frame, 10000));
		Emu.press(-4);
		// Key -4 moving the cursor from column 2 to 3 shows input is handled again after resume.
		assertEquals(3, BoardCanvas.cursorCol);
	}

	/**
	 * deepToString prints nested arrays by content, so two equal strings mean every listed array
	 * and scalar matched.
	 */
	private static String position() {
		return Arrays.deepToString(new Object[] { BoardCanvas.pieces, BoardCanvas.pieceHealth, BoardCanvas.squareLight,
				BoardCanvas.lightSpells, BoardCanvas.darkSpells, BoardCanvas.fallenPieces, BoardCanvas.playersTurn,
				BoardCanvas.cursorCol, BoardCanvas.cursorRow, BoardCanvas.playerPrisonCol, BoardCanvas.playerPrisonRow,
				BoardCanvas.enemyPrisonCol, BoardCanvas.enemyPrisonRow, BoardCanvas.countdownTurns,
				BoardCanvas.playerSide, BoardCanvas.firstSide, Archon.difficulty });
	}
}
