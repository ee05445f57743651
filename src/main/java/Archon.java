/*
 * Runs the MIDlet: it sets up the display, splash sequence, fonts, images and music, and moves the
 * game between numbered states that load and free resources as they are entered. The constructor
 * loads the language and enters state -2; startApp runs initGame once, which builds MenuScreen and
 * BoardCanvas, starts the canvas thread and steps to state -3. The static fields hold the shared
 * resources and flags that the other classes read. Music runs on a polled one-shot timer:
 * playTrack arms it, checkMusicTimer calls playMidi when it expires, and playMidi rearms it
 * through updateMusic.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Archon extends MIDlet {
	/**
	 * Ids into Strings.table for seven spell names, 55 to 61, read through Strings.getString.
	 */
	static final int[] spellNameIds = { 55, 56, 57, 58, 59, 60, 61 };

	static String appVersion = "";

	static String fullTitle = "";

	static String appName = "";

	static int keyUp = -1;

	static int keyDown = -2;

	static int keyLeft = -3;

	static int keyRight = -4;

	static int keyFire = -5;

	static int keySoftLeft = -6;

	static int keySoftRight = -7;

	static final int[][] iconRects = new int[18][4];

	static Display display;

	/**
	 * Current state as written by setState; the shown code uses -3, -2, -1, 0 and 1.
	 */
	static int state;

	static MenuScreen menu = null;

	static BoardCanvas canvas = null;

	static Image frameImage = null;

	static Image splashImage = null;

	static Image hazeImage = null;

	static Image introImage = null;

	static Image logoImage = null;

	static Image bufferImage = null;

	static BitmapFont menuFont = null;

	static BitmapFont smallFont = null;

	static BitmapFont defaultFont = null;

	static Image iconStrip = null;

	static Random random = new Random(System.currentTimeMillis());

	static boolean gameInProgress = false;

	/**
	 * Starts true, so playMidi starts no track until this is cleared.
	 */
	static boolean musicOff = true;

	static boolean gameStarted = false;

	static int sideOption = 0;

	static int firstMoveOption = 0;

	static int difficulty = 0;

	static int screenWidth;

	static int screenHeight;

	static Player music = null;

	static int trackId = 0;

	static int nextTrack;

	/**
	 * Timer start and length in milliseconds; checkMusicTimer fires once the time since musicStart
	 * reaches musicDuration.
	 */
	static long musicStart = 0L;

	static long musicDuration = 0L;

	static boolean musicTimerActive = false;

	static boolean quitting = false;

	static boolean threadPaused = false;

	static boolean redrawAll = true;

	static boolean redrawBackground = true;

	static boolean redrawBorders = true;

	static boolean shownBefore = false;

	static boolean firstRun = false;

	static boolean threadIdle = false;

	static {
		// Row 0 cuts an 11 by 12 icon starting at x 66 of the strip; rows 3 and 2 are set out of
		// order, but each row stands alone.
		iconRects[0][0] = 66;
		iconRects[0][1] = 0;
		iconRects[0][2] = 11;
		iconRects[0][3] = 12;

		iconRects[1][0] = 54;
		iconRects[1][1] = 0;
		iconRects[1][2] = 12;
		iconRects[1][3] = 12;

		iconRects[3][0] = 0;
		iconRects[3][1] = 0;
		iconRects[3][2] = 13;
		iconRects[3][3] = 13;

		iconRects[2][0] = 13;
		iconRects[2][1] = 0;
		iconRects[2][2] = 13;
		iconRects[2][3] = 13;

		iconRects[4][0] = 26;
		iconRects[4][1] = 0;
		iconRects[4][2] = 14;
		iconRects[4][3] = 12;

		iconRects[5][0] = 40;
		iconRects[5][1] = 0;
		iconRects[5][2] = 14;
		iconRects[5][3] = 12;
	}

	/**
	 * The default-lang property, when present, must parse as an int or Integer.parseInt throws;
	 * loadLanguage maps values outside 0 to 3 to 0.
	 */
	public Archon() {
		appVersion = getAppProperty("MIDlet-Version");
		appName = getAppProperty("MIDlet-Name");
		fullTitle = new StringBuffer().append(appName).append(" v").append(appVersion).toString();
		Strings.setMidlet(this);
		if (getAppProperty("default-lang") != null) {
			Strings.loadLanguage(Integer.parseInt(getAppProperty("default-lang")));
		} else {
			Strings.loadLanguage(0);
		}
		Archon.setState(-2);
	}

	/**
	 * Makes the scheduled track the current one, so the next timer expiry replays the same track.
	 */
	static void syncTrack() {
		Archon.nextTrack = Archon.trackId;
	}

	/**
	 * The screen size is fixed at 128 by 128. The sleep of half the splash duration holds the
	 * splash before loadGame, and any Throwable is swallowed, so fields set after the failing step
	 * stay null.
	 */
	private void initGame() {
		try {
			Archon.display = Display.getDisplay(this);
			Archon.screenWidth = 128;
			Archon.screenHeight = 128;
			Archon.menu = new MenuScreen(this);
			Archon.canvas = new BoardCanvas(this);
			Archon.display.setCurrent(canvas);
			Archon.canvas.startThread();
			try {
				Thread.sleep(MenuScreen.splashDuration / 2);
			} catch (InterruptedException ex) {
			}

			// setState(-3) then frees the intro image loaded by the constructor and loads the
			// logo; splashStart times the logo from this point.
			Archon.canvas.loadGame();
			MenuScreen.setScreen(0);
			Archon.setState(-3);
			MenuScreen.splashStart = System.currentTimeMillis();
		} catch (Throwable t) {
		}

	}

	public final void startApp() {
		if (null == Archon.display) {
			initGame();
		}

		// Marks all 81 board cells dirty so the canvas repaints the whole board on resume;
		// pauseApp does the same.
		for (int col = 0; col < 9; ++col) {
			for (int row = 0; row < 9; ++row) {
				BoardCanvas.dirtyCells[col][row] = true;
			}
		}
	}

	public final void pauseApp() {
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				BoardCanvas.dirtyCells[i][j] = true;
			}
		}
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * If icon_strip.png fails to load, iconStrip stays null and the next entry to state 0 calls
	 * this again; initItems runs whether or not the images loaded.
	 */
	private static void loadImages() {
		try {
			Archon.iconStrip = Image.createImage("/icon_strip.png");
			Archon.hazeImage = Image.createImage("/haze.png");
			Archon.loadLineups();
		} catch (Exception ex) {
		}

		MenuScreen.initItems();
	}

	/**
	 * Builds the 126 by 108 off-screen board buffer that BoardCanvas draws into through backGfx.
	 * On failure it only asks for garbage collection, and setState(1) calls this again while
	 * BoardCanvas.squaresImage is null.
	 */
	private static void loadBuffer() {
		try {
			Archon.bufferImage = Image.createImage(126, 108);
			BoardCanvas.backGfx = Archon.bufferImage.getGraphics();
			BoardCanvas.loadSquaresImage();
		} catch (Exception ex) {
			System.gc();
		}

	}

	static void loadLineups() {
		try {
			BoardCanvas.lineupImages[0] = Image.createImage("/light_lineup.png");
			BoardCanvas.lineupImages[1] = Image.createImage("/dark_lineup.png");
		} catch (Exception ex) {
		}

	}

	private static void loadBigFont() {
		String BIG_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789:.\u00e0\u00e2\u00e4\u00e8\u00e9\u00ea\u00e1\u00ee\u00fa\u00f4\u0153\u00f9\u00fb\u00fc\u00f1\u00e7'";
		// Each entry is the x where the glyph at the same position in BIG_CHARS starts in
		// smltxt.png; a glyph's width is the next entry minus its own, so 'M' runs from 84 to 95
		// and is 11 pixels wide.
		int[] xpos = new int[] { 0, 7, 14, 21, 28, 35, 42, 49, 56, 63, 70, 77, 84, 95, 102, 109, 116, 123, 130, 137, 144, 151, 158, 169, 176, 183, 190, 197, 204, 211, 218, 225, 232, 239, 246, 249, 254, 261, 264, 275, 282, 289, 296, 303, 310, 317, 322, 329, 336, 347, 354, 361, 368, 375, 379, 386, 393, 400, 407, 414, 421, 428, 435, 438, 441, 448, 455, 462, 469, 476, 483, 490, 495, 500, 507, 518, 525, 532, 539, 546, 553 };
		// Letter gap 0 and space width 4; if the offsets and characters differ in length,
		// BitmapFont marks itself failed.
		Archon.menuFont = new BitmapFont("/smltxt.png", BIG_CHARS, xpos, 0, 4);
	}

	private static void loadSmallFont() {
		String SMALL_CHARS = "_!#$%'*,-./0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\\~&@()+{}[]|^`\u00e0\u00e2\u00e4\u00e8\u00e9\u00ea\u00e1\u00ee\u00fa\u00f4\u0153\u00f9\u00fb\u00fc\u00f1\u00e7\u00f6\u00f3\u00ed";
		int[] xpos = new int[] { 0, 5, 7, 13, 19, 24, 26, 32, 35, 40, 42, 46, 51, 54, 59, 64, 69, 74, 79, 84, 89, 94, 96, 99, 104, 109, 114, 119, 124, 129, 134, 139, 144, 149, 154, 159, 161, 165, 170, 175, 181, 187, 193, 198, 204, 209, 214, 220, 225, 231, 239, 245, 251, 256, 261, 266, 270, 275, 280, 283, 288, 293, 295, 298, 303, 305, 311, 316, 321, 326, 331, 335, 339, 342, 347, 353, 359, 364, 369, 374, 378, 384, 390, 396, 399, 402, 408, 412, 416, 419, 422, 424, 428, 431, 436, 441, 446, 451, 456, 461, 466, 470, 474, 479, 486, 492, 497, 502, 507, 511, 516, 521 };
		Archon.smallFont = new BitmapFont("/tinytxt.png", SMALL_CHARS, xpos, 0, 3);
		// The default font is the same object as smallFont.
		Archon.defaultFont = Archon.smallFont;
	}

	/**
	 * Negative states step through the intro (-2), the logo (-3) and a cleared logo (-1). State 0
	 * frees the splash images and loads the fonts and icons only when still null, while frame.png
	 * is reloaded on each entry; on first run it also jumps to menu screen 216 and requests a
	 * redraw. State 1 builds the board buffer once, and state is written last in every case.
	 */
	static void setState(int nextState) {
		if (nextState == -2) {
			try {
				Archon.introImage = Image.createImage("/vlm.png");
			} catch (Throwable t) {
			}
		} else if (nextState == -3) {
			try {
				Archon.introImage = null;
				System.gc();
				Archon.logoImage = Image.createImage("/gflogo.png");
			} catch (Exception ex) {
			}
		} else if (nextState == -1) {
			Archon.logoImage = null;
			System.gc();
		} else if (nextState == 0) {
			Archon.splashImage = null;
			Archon.introImage = null;
			Archon.logoImage = null;
			System.gc();
			if (null == Archon.smallFont) {
				loadSmallFont();
			}

			if (null == Archon.menuFont) {
				loadBigFont();
			}

			if (null == Archon.iconStrip) {
				loadImages();
			}

			try {
				Archon.frameImage = Image.createImage("/frame.png");
			} catch (Exception ex) {
			}

			if (Archon.firstRun) {
				Archon.firstRun = false;
				MenuScreen.setScreen(216);
				Archon.state = 0;
				Archon.canvas.requestRedraw();
			}
		} else if (nextState == 1 && null == BoardCanvas.squaresImage) {
			loadBuffer();
		}

		Archon.state = nextState;
	}

	static void continueGame() {
		// Coming from screen 96 keeps the loaded game and resets it only when the spell menu is not
		// open; any other screen calls loadGame before resetting.
		if (MenuScreen.previousScreen != 96) {
			Archon.canvas.loadGame();
			Archon.canvas.reset();
		} else if (!BoardCanvas.spellMenuOpen) {
			Archon.canvas.reset();
		}

		// Entering state 1 builds the board buffer if needed; nextTrack 1 queues track 1 for the
		// next timer expiry without restarting the timer.
		Archon.gameStarted = true;
		Archon.redrawAll = true;
		Archon.setState(1);
		MenuScreen.screen = 999;
		Archon.nextTrack = 1;
	}

	static void startNewGame() {
		// When track 1 is not current, playTrack stops the player and starts track 1 after 200 ms;
		// otherwise playMidi restarts it at once.
		if (trackId != 1) {
			playTrack(1, 200L, true);
		} else {
			playMidi(1);
		}

		gameStarted = true;
		int ran;
		if (sideOption < 2) {
			BoardCanvas.playerSide = sideOption;
		} else if ((ran = Archon.random.nextInt() % 2) < 0) {
			BoardCanvas.playerSide = 2 + ran;
		} else {
			BoardCanvas.playerSide = ran;
		}

		if (firstMoveOption < 2) {
			BoardCanvas.firstSide = firstMoveOption;
		} else if ((ran = Archon.random.nextInt() % 2) < 0) {
			BoardCanvas.firstSide = 2 + ran;
		} else {
			BoardCanvas.firstSide = ran;
		}

		Archon.redrawAll = true;
		Archon.canvas.resetGame();
		Archon.setState(1);
		MenuScreen.screen = 999;
		Archon.nextTrack = 1;
		Archon.redrawAll = true;
	}

	static void openMenu(int screen) {
		if (!BoardCanvas.gameLost && !BoardCanvas.gameWon && !BoardCanvas.drawn) {
			// While a game is in progress, every value except 96 and 24 saves it first; once it
			// has ended, gameStarted and gameInProgress are cleared.
			if (screen != 96 && screen != 24) {
				Archon.gameInProgress = true;
				Archon.canvas.saveGame();
			}
		} else {
			Archon.gameStarted = false;
			Archon.gameInProgress = false;
		}

		// menuToggle is set on a coin flip from the sign of a random int.
		if (BoardCanvas.random.nextInt() < 0) {
			MenuScreen.menuToggle = true;
		} else {
			MenuScreen.menuToggle = false;
		}

		MenuScreen.setScreen(screen);
		Archon.setState(0);
		Archon.redrawAll = true;
	}

	/**
	 * Steps across and down by the image size from x and y, so a 10-pixel-wide image over a
	 * 25-pixel width is drawn at offsets 0, 10 and 20.
	 */
	static void tileImage(Graphics gfx, Image img, int x, int y, int width, int height) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		gfx.setClip(x, y, width, height);

		for (int col = x; col < x + width; col += iw) {
			for (int row = y; row < y + height; row += ih) {
				// The clip trims tiles that overrun the area, and the full-screen clip is
				// restored after.
				gfx.drawImage(img, col, row, Graphics.TOP | Graphics.LEFT);
			}
		}
		gfx.setClip(0, 0, screenWidth, screenHeight);
	}

	static void drawIcon(Graphics gfx, int index, int x, int y) {
		// Only iconRects rows 0 to 5 are filled, each holding x, y, width and height within
		// iconStrip; higher indexes draw nothing.
		if (index > 5) return;
		gfx.setClip(x, y, iconRects[index][2], iconRects[index][3]);
		// Shifting the strip left and up by the row's x and y puts the wanted icon at x, y; for
		// row 1 the strip is drawn at x - 54.
		gfx.drawImage(Archon.iconStrip, x - Archon.iconRects[index][0], y - Archon.iconRects[index][1], Graphics.TOP | Graphics.LEFT);
		gfx.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Like drawIcon, but the icon clip is intersected with the given rectangle, so only the part
	 * inside both is drawn.
	 */
	static void drawClippedIcon(Graphics gfx, int index, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		if (index > 5) return;
		gfx.setClip(x, y, iconRects[index][2], iconRects[index][3]);
		gfx.clipRect(clipX, clipY, clipW, clipH);
		gfx.drawImage(iconStrip, x - iconRects[index][0], y - iconRects[index][1], Graphics.TOP | Graphics.LEFT);
		gfx.setClip(0, 0, screenWidth, screenHeight);
	}

	static void paintFrame(Graphics g) {
		// Because redrawAll is set just before the test, both flags are set on each call and each
		// call draws the frame and the borders.
		Archon.redrawAll = true;
		if (Archon.redrawAll) {
			Archon.redrawAll = false;
			Archon.redrawBackground = true;
			Archon.redrawBorders = true;
		}

		if (Archon.redrawBackground) {
			g.setClip(0, 0, screenWidth, 200);
			// The frame goes at screenHeight - 20, which is 108 at the fixed 128 height, the same
			// as the height of the board buffer.
			g.drawImage(Archon.frameImage, 0, screenHeight - 0 - 20, Graphics.TOP | Graphics.LEFT);
			Archon.redrawBackground = false;
		}

		if (Archon.redrawBorders) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			// Black lines on the leftmost and rightmost screen columns, from y 0 down to y 108.
			g.drawLine(0, 0, 0, 108);
			g.drawLine(screenWidth - 1, 0, screenWidth - 1, 108);
			Archon.redrawBorders = false;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a left-pointing 3 by 7 triangle from columns 7, 5 and 3 pixels tall; drawArrowRight is
	 * its mirror image.
	 */
	static void drawArrowLeft(Graphics gfx, int x, int y) {
		gfx.drawLine(x + 2, y, x + 2, y + 6);
		gfx.drawLine(x + 1, y + 1, x + 1, y + 5);
		gfx.drawLine(x, y + 2, x, y + 4);
	}

	static void drawArrowRight(Graphics gfx, int x, int y) {
		gfx.drawLine(x, y, x, y + 6);
		gfx.drawLine(x + 1, y + 1, x + 1, y + 5);
		gfx.drawLine(x + 2, y + 2, x + 2, y + 4);
	}

	/**
	 * Both grids must be at least 9 by 9; only that 9 by 9 region is copied, indexed as
	 * [row][col].
	 */
	static void copyGrid(byte[][] source, byte[][] destination) {
		for (int row = 0; row < 9; ++row) {
			for (int col = 0; col < 9; ++col) {
				destination[row][col] = source[row][col];
			}
		}

	}

	/**
	 * Compares the same 9 by 9 region and returns false at the first difference.
	 */
	static boolean gridsEqual(byte[][] a, byte[][] b) {
		for (int row = 0; row < 9; ++row) {
			for (int col = 0; col < 9; ++col) {
				if (a[row][col] != b[row][col]) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Runs at the end of playMidi; for tracks 0 and 1 it arms the timer without stopping the
	 * player, 360000 ms ahead when the scheduled track equals the one just started and 181200 ms
	 * ahead otherwise. Track 2 arms nothing.
	 */
	private static void updateMusic() {
		if (Archon.trackId == 0 || Archon.trackId == 1) {
			if (Archon.trackId == Archon.nextTrack) {
				playTrack(Archon.nextTrack, 360000L, false);
			} else {
				playTrack(Archon.nextTrack, 181200L, false);
			}
		}
	}

	static void stopMusic() {
		if (null == music) {
			return;
		} else {
			try {
				// A closed player is left as is and the reference is kept.
				if (music.getState() == Player.CLOSED) {
					return;
				}

				music.stop();
				music.deallocate();
				music.close();
				music = null;
			} catch (Throwable t) {
			}

		}
	}

	/**
	 * Negative delays become 0. With resetTimer set the current player is stopped first; either
	 * way the timer is rearmed, replacing any earlier schedule.
	 */
	static void playTrack(int track, long delay, boolean resetTimer) {
		if (delay < 0L) {
			delay = 0L;
		}

		Archon.nextTrack = track;
		if (resetTimer) {
			stopMusic();
		}

		startTimer(delay);
	}

	/**
	 * track indexes assets, so it must be 0 to 2; any old player is closed first. Loop count 1
	 * plays the file once, and later playback comes only from the timer armed by updateMusic;
	 * media errors are swallowed.
	 */
	static void playMidi(int track) {
		String[] assets = new String[] { "menu", "persian", "emelda" };
		Archon.trackId = track;

		try {
			if (Archon.music != null) {
				Archon.music.stop();
				Archon.music.deallocate();
				Archon.music.close();
				Archon.music = null;
			}

			// While this flag is set no track is started and no follow-up timer is scheduled.
			if (musicOff) {
				return;
			}

			InputStream stream = display.getClass().getResourceAsStream("/" + assets[track] + ".mid");
			Archon.music = Manager.createPlayer(stream, "audio/midi");
			music.realize();
			music.prefetch();
			music.setLoopCount(1);
			music.start();
		} catch (MediaException ex) {
		} catch (Throwable t) {
		}

		updateMusic();
	}

	/**
	 * Unlike stopMusic, a player that is already closed has its reference cleared.
	 */
	static void releasePlayer() {
		if (music != null) {
			if (music.getState() == Player.CLOSED) {
				music = null;
				return;
			}

			try {
				music.stop();
			} catch (MediaException ex) {
			} catch (Throwable t) {
			}

			music.deallocate();
			music.close();
			music = null;
		}
	}

	static void checkMusicTimer() {
		if (!musicTimerActive) {
			return;
		}

		// The timer is cleared before the pause check, so a track that falls due while a battle
		// is paused is dropped, not retried.
		if (System.currentTimeMillis() - Archon.musicStart >= Archon.musicDuration) {
			Archon.musicTimerActive = false;
			if (!BoardCanvas.inBattle || !BoardCanvas.battlePaused) {
				playMidi(nextTrack);
			}
		}
	}

	/**
	 * Arms a one-shot timer measured from the current time.
	 */
	private static void startTimer(long delay) {
		Archon.musicTimerActive = true;
		Archon.musicStart = System.currentTimeMillis();
		Archon.musicDuration = delay;
	}
}
