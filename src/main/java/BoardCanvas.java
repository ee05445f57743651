import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BoardCanvas extends FullCanvas implements Runnable {
  static boolean busy = false;
  static int score = 0;

  static boolean resumed = false;

  private static long lastFrameTime;
  private static long frameDelay;
  private static int pulseTick = 0 ;
  private static int gridOffset = 25;

  private static int collisionColMin;
  private static int collisionRowMin;
  private static int probeCol;
  private static int colLo;
  private static int collisionColMax;
  private static int colHi;

  static StringBuffer messageBuffer = new StringBuffer(64);
  static boolean finished;
  static boolean gameFinished;
  static boolean freshStart;
  static boolean moveInProgress = false;
  static boolean running = true;
  static boolean gameOver;
  static boolean checkPending;
  static boolean aiEnabled;
  static boolean boardLocked;
  static boolean bonusHeld;
  static boolean mirrorA;
  static boolean blackInCheck;
  static boolean gameWon;
  static boolean drawn;
  static int attackTicks1 = 0;
  static int attackTicks2 = 0;
  static boolean blockedA;
  static boolean blockedB;
  static boolean endSignal;
  static boolean captureMode;
  static boolean huntMode;
  static boolean swapPendingC;
  static boolean actionA;
  static boolean actionB;
  static boolean actionC;
  static boolean actionD;
  private static boolean selectingA;
  private static boolean selectingB;
  private static boolean lastMoveCastled;

  static int canvasWidth;
  static int canvasHeight;
  
  /**
   * Cursor square, kept within 0..8 on both axes by moveCursor.
   */
  static byte cursorCol;
  static byte cursorCol2;
  static byte savedStartCol = 0;
  static byte savedStartRow = 0;

  private static int currentCol;
  private static int currentRow;
  private static int lastRow;
  private static int lastCol;
  private static int goalCol;
  private static int goalRow;
  static int attackerCount;
  static int defenderCount;
  static int animFrame;

  private byte capturedPiece;
  private int capturedHealth;

  private static byte lastUnitB;
  private static byte blackPieceType;
  
  /** Current on-screen X position of the animating piece. */
  private int animX;
  /** Target X position for piece slide animation. */
  private int animTargetX;
  /** Current on-screen Y position of the animating piece. */
  private int animY;
  /** Target Y position for piece slide animation. */
  private int animTargetY;

  private int facing;
  static int bonusIndex;
  private static int scrollOffset;

  private byte savedByteA;
  private byte savedByteB;

  static boolean aiThinking = false;
  static int boardLimit;

  static int barTopA;
  static int barTopB;
  static int barLeftA;
  static int barLeftB;

  static int attackType1;
  
  static int offsetA;
  static int offsetB;
  static int dragX;
  static int dragY;
  static int dragDx;
  static int dragDy;
  static int animTimer1;
  static int stepTimer;
  static int hudIconX1;
  static int hudIconX2;
  static int animTimer;
  static int endX;
  static int endY;
  static int healthX2;
  static int healthTextX2;
  static int attackType2;
  static int dragX2;
  static int dragY2;
  static int altX;
  static int altY;
  static int altDx;
  static int altDy;
  static int animTimer2;
  static int cooldown;

  static byte itemA;
  static byte blackReserve;
  static byte blockerCol;
  static byte blockerRow;
  static byte swapRowB;
  static byte swapColB;
  static byte targetRowB;
  static byte targetColB;
  static byte itemE;
  static byte itemF;
  static byte blackTargetRow;
  static byte blackTargetCol;
  static byte threatRow;
  static byte threatCol;
  static byte swapRowA;
  static byte swapColA;

  static int activeSide = 0;
  static int enemySide = 0;
  static int activeKind;
  static int idleTicks = 0;

  /**
   * One label is built for each entry of Strings.pieceNameIds, each prefixed by string 170. The
   * buffer is reused, so it must be emptied after each label.
   */
  static final String[] labels = new String[Strings.pieceNameIds.length];
  static {
    StringBuffer buf = new StringBuffer(24);
    for(int i = 0; i < labels.length; i++) {
      buf.append(Strings.getString(170));
      buf.append(Strings.getString(Strings.pieceNameIds[i]));
      labels[i] = buf.toString();
      buf.delete(0, buf.length());
    }
  }
  private static byte[][] targetBoardA = new byte[9][9];
  private static byte[][] backupBoard = new byte[9][9];
  private static byte[][] shiftHigh = new byte[9][9];
  private static byte[][] shiftLow = new byte[9][9];
  private static byte[][] shiftSlot = new byte[9][9];

  static int gamePhase = 20;
  private static boolean messageShown = false;

  private static boolean queued = false;
  static Graphics frontGfx;
  static Graphics backGfx;

  static boolean blinkOn;
  private static boolean drawing;

  private static int hoverX = -1;
  private static int hoverY = -1;

  private static byte[] unitSlots = new byte[32];
  private static int[] unitXs = new int[32];
  private static int[] unitRows = new int[32];
  private static int bestFromRow = -1;
  private static int bestFromCol = -1;
  private static int bestToRow = -1;
  private static int bestToCol = -1;

  private static int slideOffset;
  private static int slideX;
  private static int slideY;
  private static int slideTargetX;
  private static int slideTargetY;

  static int aiLevel = 0;
  static boolean animDone = false;
  static boolean hideBoard = false;
  static int pendingAction = 0;

  static StringBuffer statusLineA = new StringBuffer(64);
  static StringBuffer statusLineB = new StringBuffer(64);

  private static Archon game;

  /**
   * The five index pairs (0,4), (4,0), (4,4), (4,8) and (8,4) form a plus shape of points inside a
   * 0-8 range.
   */
  static final int[] buttonX = { 0, 4, 4, 4, 8 };
  static final int[] buttonY = { 4, 0, 4, 8, 4 };

  static int boardCols = 9;
  static int boardCols2 = 9;
  /**
   * Piece code per cell, indexed [x][y]. Code 20 marks an empty cell and is always written
   * together with a tileValues entry of 0. Codes index pieceValues, pieceOwner, frameCounts and
   * cellOwner. cellOwner is also read for empty cells, so it needs an entry at index 20.
   */
  static byte[][] tiles = new byte[9][9];
  static int[][] tileValues = new int[9][9];
  static byte[][] boardValue = new byte[9][9];
  /**
   * Per-cell walking distance to the target of the current move, rebuilt by checkMove and
   * followed downhill by paintMovingPiece.
   */
  static int[][] distanceMap = new int[9][9];

  private static byte[][] baseFrame;
  private static byte[][] savedFrame;
  private static byte[][] frameOne;
  private static byte[][] frameTwo;
  private static byte[][] frameThree;

  private static int frameCounter = 0;
  private static long fpsStart = 0;
  private static RecordStore recordStore;

  private static long lastFrameTime2 = 0;

  private static long flashStart = 0;
  private static boolean flashing = false;
  /**
   * Collision map indexed [col][row] in cells 14 px wide and 12 px high, drawn from x = 1; a
   * value below 3 blocks movement.
   */
  static byte[][] animFrame2;

  private static int moveSpeed = 5;
  private static int targetCellX;
  private static int targetCellY;
  private static int goalCellX;
  private static int goalCellY;
  private static int cellX;
  private static int cellY;
  private static int destX;
  private static int destY;
  private static long lastMoveTime = 0;

  private static int pendingDir = 20;
  private static int direction = 20;
  private static boolean fastRedraw = true;
  private static int dispX = 0;
  private static int dispY = 0;

  private static int state = 0;
  private static int aggression = 10;
  private static long thinkInterval = 300;
  private static long baseDelay = 2000;
  private static long delayJitter = 1000;
  private static long nextDelay = baseDelay;
  private static long stateStart = 0;

  private static int dir = 20;
  static int[] pieceValues = new int[21];
  static byte[] damageTable = new byte[21];
  static byte[] pieceOwner = new byte[21];
  static byte[] frameCounts = new byte[21];
  static byte[] cellOwner = new byte[21];
  static byte[] maxSpeed = new byte[21];
  static int[] attackRange = new int[21];
  static byte[] moveStep = new byte[21];
  static int[] cooldownMax = new int[21];

  // Spell slots per side; 20 marks a spell that has been used.
  static byte[] bonusSlotsA = new byte[7];
  static byte[] bonusSlotsB = new byte[7];
  /**
   * A strategy n stays available while otherSet[n] holds n (slot 0: while it holds 0).
   * tryStrategies writes 20 there after using one, so each strategy fires once until the slot is
   * reset.
   */
  static byte[] otherSet;
  static byte[] activeSet;

  /**
   * Six slots start empty (20), and resetGame restores this.
   */
  static byte[] inventory = { 20, 20, 20, 20, 20, 20 };

  static Random random = new Random(System.currentTimeMillis());

  private static Thread gameThread = null;

  static {
    new StringBuffer().append(Strings.getString(101)).append(" ").append(Strings.getString(102)).toString();
    new StringBuffer().append(Strings.getString(106)).append(" ").append(Strings.getString(108)).toString();
    new StringBuffer().append(Strings.getString(107)).append(" ").append(Strings.getString(108)).toString();
  }

  static Image tileImage;
  static Image[] images = new Image[19];
  static Image[] buttonImages = new Image[2];

  boolean boardBusy = false;

  static DirectGraphics directGfx = null;
  static boolean loaded = false;

  static {
    boolean[] flags = { false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false };
  }

  private static boolean colorMode = true;

  static int[] startOffset = new int[4];

  private static long vibrateUntil = 0;
  private static boolean vibrating = false;

  static boolean animating = false;

  static int levelIndex = 12;
    /**
     * Each row is symmetric about index 4, and row r equals row 8-r, so the table reads the same
     * for either side.
     */
    private static int[][] shapeTable = new int[][] { { 40, 39, 40, 41, 45, 41, 40, 39, 40 }, { 38, 40, 40, 41, 42, 41, 40, 40, 38 }, { 40, 40, 40, 41, 42, 41, 40, 40, 40 }, { 40, 40, 41, 41, 42, 41, 41, 40, 40 }, { 46, 40, 40, 41, 45, 41, 40, 40, 46 }, { 40, 40, 41, 41, 42, 41, 41, 40, 40 }, { 40, 40, 40, 41, 42, 41, 40, 40, 40 }, { 38, 40, 40, 41, 42, 41, 40, 40, 38 }, { 40, 39, 40, 41, 45, 41, 40, 39, 40 } };
    private static int[][] positionBonus = new int[9][9];

    private static int[] candidateRows = new int[18];
    private static int[] candidateCols = new int[18];
    private static int[] enemyRows = new int[18];
    private static int[] enemyCols = new int[18];
    private static int candidateCount = 0;
    private static int enemyCount = 0;
    private static int kingPenalty = 0;
    private static boolean doubleThreat = false;

    private static boolean captureBonusMode = false;

    private static boolean hintsEnabled = false;
    private static byte[] pendingBytesA = new byte[5];
    private static byte[] pendingBytesB = new byte[5];
    private static int advanceCount = 0;

    private static byte[] bestRowFrom = new byte[16];
    private static byte[] bestColFrom = new byte[16];
    private static byte[] bestRowTo = new byte[16];
    private static byte[] bestColTo = new byte[16];
    /**
     * planAiTurn reads bestScores[0] to [2], so the ranked move arrays must hold at least three
     * entries.
     */
    private static byte[] bestScores = new byte[16];
    private static int moveCount = 0;
    static byte guardRow = -1;
    static byte guardCol = -1;
    static byte enemyKingRow = -1;
    static byte enemyKingCol = -1;
    private static int boxX = 0;
    private static int boxY = 0;
    static byte difficulty = 0;
    /**
     * Cells whose shade must be repainted on the next redraw. A cell that holds a piece stays
     * marked, so its square is repainted on every pass.
     */
    static boolean[][] dirtyCells = new boolean[9][9];

  public BoardCanvas(final Archon midlet) {
    final int[] dummyA = { 0, 0, 9, 9 };

    game = midlet;

    slideOffset = 12;
    // The frames are sized from boardCols and boardCols2 as they are at construction time. Later
    // changes to those fields do not resize them.
    frameOne = new byte[boardCols][boardCols2];
    frameTwo = new byte[boardCols][boardCols2];
    frameThree = new byte[boardCols][boardCols2];
    animFrame2 = new byte[boardCols][boardCols2];
    
    canvasWidth = Archon.screenWidth;
    canvasHeight = Archon.screenHeight;
    // Every cell starts marked dirty, so the first paint covers the whole board.
    for(int row = 0; row < 9; row++) {
    	for(int col = 0; col < 9; col++) {
    		dirtyCells[row][col] = true;
   	    }
    }
    pieceValues[0] = 50;
    pieceValues[1] = 150;
    pieceValues[2] = 150;
    pieceValues[3] = 80;
    pieceValues[4] = 120;
    pieceValues[5] = 50;
    
    pieceValues[6] = 90;
    pieceValues[7] = 100;
    pieceValues[18] = 140;
    pieceValues[10] = 80;
    
    pieceValues[11] = 60;
    pieceValues[12] = 170;
    pieceValues[13] = 50;
    pieceValues[14] = 80;
    
    pieceValues[15] = 140;
    pieceValues[16] = 100;
    pieceValues[17] = 100;
    pieceValues[8] = 100;
    
    pieceOwner[0] = 3;
    pieceOwner[1] = 4;
    pieceOwner[2] = 3;
    pieceOwner[3] = 3;
    
    pieceOwner[4] = 5;
    pieceOwner[5] = 3;
    pieceOwner[6] = 4;
    pieceOwner[7] = 3;
    
    pieceOwner[18] = 15;
    pieceOwner[10] = 3;
    pieceOwner[11] = 3;
    pieceOwner[12] = 4;
    
    pieceOwner[13] = 3;
    pieceOwner[14] = 3;
    pieceOwner[15] = 3;
    pieceOwner[16] = 5;
    
    pieceOwner[17] = 3;
    pieceOwner[8] = 15;
    pieceOwner[9] = 0;
    pieceOwner[19] = 0;
    
    damageTable[0] = 50;
    damageTable[1] = 70;
    damageTable[2] = 100;
    damageTable[3] = 70;
    
    damageTable[4] = 50;
    damageTable[5] = 50;
    damageTable[6] = 70;
    damageTable[7] = 100;
    
    damageTable[8] = 80;
    damageTable[10] = 40;
    damageTable[11] = 90;
    damageTable[12] = 110;
    
    damageTable[13] = 50;
    damageTable[14] = 40;
    damageTable[15] = 100;
    damageTable[16] = 0;
    
    damageTable[17] = 80;
    damageTable[18] = 80;
    damageTable[9] = 0;
    damageTable[19] = 0;
    
    attackRange[0] = 98;
    attackRange[1] = 112;
    attackRange[2] = 84;
    attackRange[3] = 98;
    attackRange[4] = 20;
    
    attackRange[5] = 14;
    attackRange[6] = 112;
    attackRange[7] = 112;
    attackRange[18] = 98;
    attackRange[10] = 20;
    
    attackRange[11] = 112;
    attackRange[12] = 112;
    attackRange[13] = 14;
    attackRange[14] = 98;
    
    attackRange[15] = 84;
    attackRange[16] = 0;
    attackRange[17] = 112;
    attackRange[8] = 98;
    
    frameCounts[0] = 0;
    frameCounts[1] = 1;
    frameCounts[2] = 0;
    frameCounts[3] = 1;
    
    frameCounts[4] = 1;
    frameCounts[5] = 0;
    frameCounts[6] = 0;
    frameCounts[7] = 1;
    
    frameCounts[18] = 1;
    frameCounts[10] = 1;
    frameCounts[11] = 0;
    frameCounts[12] = 1;
    
    frameCounts[13] = 0;
    frameCounts[14] = 0;
    frameCounts[15] = 0;
    frameCounts[16] = 1;
    
    frameCounts[17] = 1;
    frameCounts[8] = 1;
    frameCounts[9] = 0;
    frameCounts[19] = 0;
    
    moveStep[0] = 24;
    moveStep[1] = 30;
    moveStep[2] = 18;
    moveStep[3] = 20;
    
    moveStep[6] = 39;
    moveStep[7] = 30;
    moveStep[18] = 24;
    moveStep[11] = 39;
    
    moveStep[12] = 24;
    moveStep[14] = 20;
    moveStep[15] = 16;
    moveStep[16] = 0;
    
    moveStep[17] = 36;
    moveStep[8] = 24;
    
    cooldownMax[0] = 40;
    cooldownMax[1] = 45;
    cooldownMax[2] = 50;
    cooldownMax[3] = 40;
    
    cooldownMax[4] = 50;
    cooldownMax[5] = 20;
    cooldownMax[6] = 30;
    cooldownMax[7] = 40;
    
    cooldownMax[18] = 40;
    cooldownMax[10] = 50;
    cooldownMax[11] = 30;
    cooldownMax[12] = 60;
    cooldownMax[13] = 20;
    
    cooldownMax[14] = 40;
    cooldownMax[15] = 50;
    cooldownMax[16] = 0;
    cooldownMax[17] = 40;
    cooldownMax[8] = 40;
    
    maxSpeed[0] = 8;
    maxSpeed[1] = 8;
    maxSpeed[2] = 6;
    maxSpeed[3] = 8;
    
    maxSpeed[4] = 8;
    maxSpeed[5] = 8;
    maxSpeed[6] = 8;
    maxSpeed[7] = 8;
    
    maxSpeed[18] = 8;
    maxSpeed[10] = 8;
    maxSpeed[11] = 8;
    maxSpeed[12] = 8;
    
    maxSpeed[13] = 8;
    maxSpeed[14] = 8;
    maxSpeed[15] = 6;
    maxSpeed[16] = 8;
    
    maxSpeed[17] = 8;
    maxSpeed[8] = 8;
    
    // Every table is rescaled in one pass over maxSpeed.length, so all nine tables must keep the
    // same length of 21. For example, speed 8 becomes 8/3+1 = 3, step 30 becomes 7, and cooldown
    // 45 becomes 22. Entries never set stay 0 for steps and cooldowns but become 1 for speeds.
    for (int i = 0; i < maxSpeed.length; i++) {
	maxSpeed[i] = (byte) ((maxSpeed[i] / 3) + 1);
	moveStep[i] = (byte) (moveStep[i] / 4);
	cooldownMax[i] = cooldownMax[i] / 2;
    }
    
    // This must run after the rescale. Codes 15 and 2 start at speed 6, which scales to 3, and
    // this drops them to 2, one below the others.
    maxSpeed[15]--;
    maxSpeed[2]--;
    // Codes 9 and 19 were still 0 before the rescale and came out as 1, so they are reset to 0
    // here. Code 20 is left at 1.
    maxSpeed[9] = 0;
    maxSpeed[19] = 0;
    
    // Codes 0-8 map to side 0 and codes 10-19 map to side 1. Codes 9 and 20 map to 20, the same
    // marker that tiles use for an empty square.
    for (int i = 0; i < cellOwner.length; i++) {
	if (i < 9)
	    cellOwner[i] = 0;
	else if (i > 9 && i < 20)
	    cellOwner[i] = 1;
	else
	    cellOwner[i] = 20;
    }
    
    // The first frame delay is measured from construction.
    lastFrameTime = System.currentTimeMillis();
  }


  /**
   * Loads the board squares image.
   */
  static void loadSquaresImage() {
    // Any Throwable is caught, including out-of-memory errors, and only printed. On failure
    // tileImage keeps its previous value, which is null if it was never loaded.
    try {
      tileImage = Image.createImage("/squares.png");
    } catch (Throwable error) {
      error.printStackTrace();
    }
  }

  /**
   * This resets the static game state for a new game, using activeSide, enemySide and
   * Archon.difficulty as they stand when it is called. Value 20 is used throughout as the empty
   * marker.
   */
  final void resetGame() {
    int randomSquares;
    resumed = false;
    MenuScreen.fallenIndex = 0;

    for (int i = 0; i < 6; i++) {
      inventory[i] = 20;
    }

    savedByteA = 20;
    savedByteB = 20;
    selectingA = false;
    captureMode = false;
    lastMoveCastled = false;
    actionC = false;
    actionD = false;
    swapPendingC = false;
    huntMode = false;
    actionA = false;
    blockedA = false;
    mirrorA = false;
    selectingB = false;
    actionB = false;
    messageShown = false;
    gameOver = false;
    bonusHeld = false;
    boardLocked = false;
    aiEnabled = false;
    running = true;
    checkPending = false;
    freshStart = true;
    mirrorA = false;

    blockedA = false;
    blockedB = false;
    blackInCheck = false;
    drawn = false;
    gameWon = false;
    endSignal = false;

    blockerCol = -1;
    blockerRow = -1;
    blackTargetRow = -1;
    blackTargetCol = -1;

    itemA = 20;
    itemE = 20;
    offsetA = 0;
    offsetB = 0;

    dragX2 = 0;
    dragY2 = 0;
    dragY = -14;
    dragX = -14;
    dragDy = 0;
    dragDx = 0;
    // dragX starts at -14, one step past the left edge, and altX starts one step past the right
    // edge. This relies on canvasWidth, which the constructor sets from Archon.screenWidth.
    altX = altY = canvasWidth + 14;
    altDy = 0;
    altDx = 0;

    // finished is true only when both sides are equal. busy is later set to its inverse.
    if(enemySide == activeSide) {
	finished = true;
    }else { 
		finished = false;
    }

    
    // activeSet and otherSet point at the same arrays as bonusSlotsA and bonusSlotsB. Writing
    // through them changes those arrays. activeKind is always the opposite of activeSide.
    if (activeSide == 0) {
	activeKind = 1;
	activeSet = bonusSlotsA;
	otherSet = bonusSlotsB;
    } else {
	activeKind = 0;
	activeSet = bonusSlotsB;
	otherSet = bonusSlotsA;
    }

    // This picks the sign of the value given to every square that is not fixed at ±7, with roughly
    // even odds for 1 and -1.
    if (random.nextInt() < 0) {
      randomSquares = 1;
    } else {
      randomSquares = -1;
    }

    // Every square is cleared here first, so only the pieces placed below remain. shiftHigh and
    // shiftLow start at ±7, and shiftSlot starts at -1.
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 9; j++) {
	tiles[i][j] = 20;
	tileValues[i][j] = 0;
	boardValue[i][j] = (byte) randomSquares;
	shiftHigh[i][j] = 7;
	shiftLow[i][j] = -7;
	shiftSlot[i][j] = -1;
      }
    }

    // These 25 fixed squares get -7. The next statement sets their mirror images (row r becomes
    // row 8-r) to 7. Row 4 has no fixed squares, so it keeps the random ±1 for its whole width.
    boardValue[0][0] = boardValue[0][2] = boardValue[0][6] = boardValue[0][8] = boardValue[1][1] = boardValue[1][7] = boardValue[2][0] = boardValue[2][3] = boardValue[2][5] = boardValue[2][8] = boardValue[3][2] = boardValue[3][6] = boardValue[5][1] = boardValue[5][3] = boardValue[5][5] = boardValue[5][7] = boardValue[6][2] = boardValue[6][6] = boardValue[7][0] = boardValue[7][3] = boardValue[7][5] = boardValue[7][8] = boardValue[8][1] = boardValue[8][4] = boardValue[8][7] = -7;

    boardValue[8][0] = boardValue[8][2] = boardValue[8][6] = boardValue[8][8] = boardValue[7][1] = boardValue[7][7] = boardValue[6][0] = boardValue[6][3] = boardValue[6][5] = boardValue[6][8] = boardValue[5][2] = boardValue[5][6] = boardValue[3][1] = boardValue[3][3] = boardValue[3][5] = boardValue[3][7] = boardValue[2][2] = boardValue[2][6] = boardValue[1][0] = boardValue[1][3] = boardValue[1][5] = boardValue[1][8] = boardValue[0][1] = boardValue[0][4] = boardValue[0][7] = 7;

    // starting pieces of both sides
    tiles[0][0] = 3;
    tiles[1][0] = 0;

    tiles[0][1] = 2;
    tiles[1][1] = 5;

    tiles[0][2] = 6;
    tiles[1][2] = 5;

    tiles[0][3] = 1;
    tiles[1][3] = 5;

    tiles[0][4] = 7;
    tiles[1][4] = 5;

    tiles[0][5] = 4;
    tiles[1][5] = 5;

    tiles[0][6] = 6;
    tiles[1][6] = 5;

    tiles[0][7] = 2;
    tiles[1][7] = 5;

    tiles[0][8] = 3;
    tiles[1][8] = 0;

    tiles[8][0] = 10;
    tiles[7][0] = 14;

    tiles[8][1] = 15;
    tiles[7][1] = 13;

    tiles[8][2] = 11;
    tiles[7][2] = 13;

    tiles[8][3] = 16;
    tiles[7][3] = 13;

    tiles[8][4] = 17;
    tiles[7][4] = 13;

    tiles[8][5] = 12;
    tiles[7][5] = 13;

    tiles[8][6] = 11;
    tiles[7][6] = 13;

    tiles[8][7] = 15;
    tiles[7][7] = 13;

    tiles[8][8] = 10;
    tiles[7][8] = 14;

    // Each piece code placed above (0-7 and 10-17) must have an entry in pieceValues. A missing
    // one would silently give the piece a value of 0.
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 9; j++) {
	if (tiles[i][j] != 20)
	  tileValues[i][j] = pieceValues[tiles[i][j]];
      }
    }

    // The two king and guard rows are always opposite home rows. Column 4 matches where codes 7
    // and 17 are placed.
    if (activeSide == 0) {
	enemyKingRow = 0;
	guardRow = 8;
    } else {
	enemyKingRow = 8;
	guardRow = 0;
    }
      enemyKingCol = 4;
    guardCol = 4;
      cursorCol2 = 4;
    savedStartRow = 4;

    if (activeSide == 0) {
        cursorCol = 0;
      savedStartCol= 0;
    } else {
        cursorCol = 8;
      savedStartCol= 8;
    }

    // The column is multiplied by the same factor 14 used for the off-screen positions. Column 8
    // gives 112, which is also the largest attackRange value.
    startOffset[0] = cursorCol * 14;
    startOffset[1] = cursorCol2 * 14;

    // A difficulty other than 0, 1 or 2 changes none of these static settings, so the previous
    // game's values carry over.
    if (Archon.difficulty == 2) {
	moveSpeed = 7;
	aggression = 5;
	thinkInterval = 600;
    } else if (Archon.difficulty == 0) {
	moveSpeed = 5;
	aggression = 10;
	thinkInterval = 300;
    } else if (Archon.difficulty == 1) {
	moveSpeed = 3;
	aggression = 20;
	thinkInterval = 25;
    }

    // When difficulty is not 2, both arrays get 0-6, except that slot 4 is set empty (20) in the
    // array for side activeSide. When difficulty is 2, one whole array is emptied, chosen by
    // activeKind.
    for (byte i = 0; i < bonusSlotsA.length; i++) {
      if (Archon.difficulty != 2) {
	    if (activeSide != 0) {
          if (i == 4) {
		    bonusSlotsA[i] = 20;
          } else {
		    bonusSlotsA[i] = i;
		  }
		    bonusSlotsB[i] = i;
        } else {
		  if (i == 4) {
            bonusSlotsB[i] = 20;
		  } else {
            bonusSlotsB[i] = i;
		  }
	    bonusSlotsA[i] = i;
        }
      } else {
	if (Archon.difficulty == 2 && activeKind == 0) {
	  bonusSlotsA[i] = 20;
	  bonusSlotsB[i] = i;
	} else if (Archon.difficulty == 2 && activeKind == 1) {
	  bonusSlotsB[i] = 20;
	  bonusSlotsA[i] = i;
	}
      }
    }

    score = 0;
    levelIndex = 12;
    animating = false;
    // This reads finished, so it must stay after the side comparison above.
    busy = !finished;

    aiLevel = 0;

    // Only the first 16 of the 32 unit slots are cleared. Positions -14 and -12 lie off the
    // visible area.
    for (int i = 0; i < 16; i++) {
	unitSlots[i] = 20;
	unitXs[i] = -14;
	unitRows[i] = -12;
    }

	// The phase is switched only after all of the state above has been reset.
	gamePhase = 445;

  }


    final void reset() {
        resumed = false;
        // 20 means no saved mode or range; endTurn writes them back only when both differ from it.
        savedByteA = 20;
        savedByteB = 20;
        messageShown = false;
        gameOver = false;
        bonusHeld = false;
        boardLocked = false;
        aiEnabled = false;
        running = true;
        checkPending = false;
        freshStart = true;
        mirrorA = false;
        blockedA = false;
        blockedB = false;
        blackInCheck = false;
        endSignal = false;
        gameWon = false;
        drawn = false;
        offsetA = 0;
        offsetB = 0;
        dragX2 = 0;
        dragY2 = 0;
        dragY = -14;
        dragX = -14;
        dragDy = 0;
        dragDx = 0;
        // Shots start off screen: the player's above and left of the origin, the enemy's past the
        // right edge.
        altX = altY = canvasWidth + 14;
        altDy = 0;
        altDx = 0;
        if (activeSide == 0) {
            activeKind = 1;
            activeSet = bonusSlotsA;
            otherSet = bonusSlotsB;
        } else {
            activeKind = 0;
            activeSet = bonusSlotsB;
            otherSet = bonusSlotsA;
        }
        startOffset[0] = cursorCol * 14;
        startOffset[1] = cursorCol2 * 14;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                shiftHigh[x][y] = 7;
                shiftLow[x][y] = -7;
                shiftSlot[x][y] = -1;
            }
        }
        // Any difficulty other than 0, 1 or 2 keeps the previous AI values.
        if (Archon.difficulty == 2) {
            moveSpeed = 7;
            aggression = 5;
            thinkInterval = 600L;
        } else if (Archon.difficulty == 0) {
            moveSpeed = 5;
            aggression = 10;
            thinkInterval = 300L;
        } else if (Archon.difficulty == 1) {
            moveSpeed = 3;
            aggression = 20;
            thinkInterval = 25L;
        }
        if (activeSide == 0) {
            enemyKingRow = 0;
            guardRow = 8;
        } else {
            enemyKingRow = 8;
            guardRow = 0;
        }
        enemyKingCol = 4;
        guardCol = 4;
        // This matches busy to finished, so the first frame after a reset does not end a turn.
        busy = !finished;
    }

    final void requestRedraw() {
        this.repaint();
        // MicroEmulator calls showNotify before the canvas is current; serviceRepaints then throws there.
        if (isShown()) {
            this.serviceRepaints();
        }
    }

    public final void paint(Graphics graphics) {
        directGfx = DirectUtils.getDirectGraphics(graphics);
        try {
            frontGfx = graphics;
            if (!loaded) {
                drawFrame();
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private void drawFrame() {
        if (Archon.state == 1) {
            if (!aiThinking) {
                pulseTick++;
            }
            if (pulseTick > 1L) {
                pulseTick = 0;
            }
            // advance the animation every second frame
            if (pulseTick == 1L && !aiThinking) {
                // animFrame wraps through 0 to 3, and blinkOn toggles on each wrap, that is, every
                // eight painted frames while not paused.
                animFrame++;
                if (animFrame > 3) {
                    animFrame = 0;
                    blinkOn = !blinkOn;
                }
            }
            // In gamePhase 677 nothing is rendered.
            if (!drawing && gamePhase != 677) {
                renderScreen(frontGfx);
            }
        } else {
            Archon.menu.paint(frontGfx);
        }
        frameCounter++;
        if (System.currentTimeMillis() - fpsStart > 1000L) {
            frameCounter = 0;
            fpsStart = System.currentTimeMillis();
        }
        // painting is cleared every frame, including when renderScreen was skipped.
        drawing = false;
    }

    private void renderScreen(Graphics graphics) {
        try {
            drawing = true;
            // endTurn runs once each time finished changes. busy is flipped first, so later frames
            // do not call it again until finished changes once more.
            if (busy == finished) {
                busy = !finished;
                endTurn();
            }
            if (Archon.redrawAll || gamePhase == 1 || gamePhase == 0) {
                for (int x = 0; x < 9; x++) {
                    for (int y = 0; y < 9; y++) {
                        dirtyCells[x][y] = true;
                    }
                }
            }
            Archon.paintFrame(graphics);
            if (running) {
                redrawDirty(graphics);
                if (gamePhase != 445 && !hideBoard) {
                    drawDirtyCells(graphics);
                    drawStatus(graphics);
                }
                // Once the game is won, lost or drawn in state 1, gamePhase moves to 717 instead
                // of continuing board play.
                if (!endSignal && !gameWon && !drawn || Archon.state != 1) {
                    if (!finished && !boardLocked && gamePhase == 20) {
                        if (bonusHeld) {
                            paintMovingPiece(graphics);
                            return;
                        }
                        planAiTurn();
                        return;
                    }
                    if (bonusHeld) {
                        paintMovingPiece(graphics);
                    } else if (boardLocked) {
                        // Cells are 14 pixels wide and 12 high, shifted one pixel right.
                        int px = 1 + currentCol * 14;
                        int py = 0 + currentRow * 12;
                        drawShade(graphics, boardValue[currentCol][currentRow], px, py);
                        drawCursor(graphics);
                        if (tiles[currentCol][currentRow] < 10) {
                            makeUnit(graphics, tiles[currentCol][currentRow], px, py, 5, animFrame, false);
                        } else {
                            makeUnit(graphics, tiles[currentCol][currentRow], px, py, 2, animFrame, false);
                        }
                    }
                } else {
                    gamePhase = 717;
                }
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                if (finished && gamePhase == 20) {
                    MenuScreen.drawLeftSoftKey(graphics, 3);
                    MenuScreen.drawRightSoftKey(graphics, 1);
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                }
            } else if (aiEnabled) {
                if (!aiThinking) {
                    stepTimer++;
                    cooldown++;
                    // Past 9999 the charge drops to one above the reload time, so it stays beyond
                    // reload without overflowing.
                    if (stepTimer > 9999) {
                        stepTimer = cooldownMax[blackReserve] + 1;
                    }
                    if (cooldown > 9999) {
                        cooldown = cooldownMax[itemF] + 1;
                    }
                    // A background redraw is requested only on the exact tick a charge reaches its
                    // reload time.
                    if (stepTimer == cooldownMax[blackReserve] || cooldown == cooldownMax[itemF]) {
                        Archon.redrawBackground = true;
                    }
                }
                updateAnimation(graphics);
            }
            if (checkPending && !finished) {
                redrawDirty(graphics);
                drawDirtyCells(graphics);
                drawStatus(graphics);
                planAiTurn();
            }
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    private void endTurn() {
        if (!finished) {
            score++;
        }
        // The squares advance on only one of the turn ends per round, chosen from finished and the
        // side enemySide holds.
        if (finished && enemySide == activeSide || !finished && enemySide == activeKind) {
            advanceTileStates();
        }
        // 20 means nothing is held back. Only when both values are set are they written back to
        // the unit on the saved cell.
        if (savedByteA != 20 && savedByteB != 20) {
            frameCounts[tiles[bestToRow][bestToCol]] = savedByteA;
            pieceOwner[tiles[bestToRow][bestToCol]] = savedByteB;
            savedByteA = 20;
            savedByteB = 20;
        }
        showStatusA(0);
        showStatusB(0);
        // Every type's mode and range return to defaults at each turn end, so a change lasts one
        // turn at most. Index 9 is left untouched.
        frameCounts[0] = 0;
        frameCounts[1] = 1;
        frameCounts[2] = 0;
        frameCounts[3] = 1;
        frameCounts[4] = 1;
        frameCounts[5] = 0;
        frameCounts[6] = 0;
        frameCounts[7] = 1;
        frameCounts[18] = 1;
        frameCounts[10] = 1;
        frameCounts[11] = 0;
        frameCounts[12] = 1;
        frameCounts[13] = 0;
        frameCounts[14] = 0;
        frameCounts[15] = 0;
        frameCounts[16] = 1;
        frameCounts[17] = 1;
        frameCounts[8] = 1;
        pieceOwner[0] = 3;
        pieceOwner[1] = 4;
        pieceOwner[2] = 3;
        pieceOwner[3] = 3;
        pieceOwner[4] = 5;
        pieceOwner[5] = 3;
        pieceOwner[6] = 4;
        pieceOwner[7] = 3;
        pieceOwner[18] = 15;
        pieceOwner[10] = 3;
        pieceOwner[11] = 3;
        pieceOwner[12] = 4;
        pieceOwner[13] = 3;
        pieceOwner[14] = 3;
        pieceOwner[15] = 3;
        pieceOwner[16] = 5;
        pieceOwner[17] = 3;
        pieceOwner[8] = 15;
        if (score > 5) {
            aiLevel = 99;
        }
        healUnits();
        if (animating) {
            levelIndex--;
        }
        checkWinner(20);
        // Until resumed is set, the cursor is saved at each turn end. After that it returns to
        // the same spot every time.
        if (!resumed) {
            savedStartCol = cursorCol;
            savedStartRow = cursorCol2;
        }
        cursorCol = savedStartCol;
        cursorCol2 = savedStartRow;
        if (finished) {
            resumed = true;
            Archon.gameInProgress = true;
            saveGame();
        }
        Archon.redrawAll = true;
        releaseImages();
    }

    // Decides the fight at random, weighted by the squared health and damage of both sides
    private static void resolveBattle() {
        int playerDamage = damageTable[blackReserve];
        int enemyDamage = damageTable[itemF];
        // Types 13 and 5 count half their damage only in the odds. The strikes below still use the
        // full value.
        if (blackReserve == 13 || blackReserve == 5) {
            playerDamage /= 2;
        }
        if (itemF == 13 || itemF == 5) {
            enemyDamage /= 2;
        }
        int playerHp = boardLimit;
        int enemyHp = animTimer;
        int playerDamageSq = playerDamage * playerDamage;
        int enemyDamageSq = enemyDamage * enemyDamage;
        int playerHpSq = playerHp * playerHp;
        int roll;
        // Each side's weight is its health squared plus its damage squared. With the player at 10
        // health and 4 damage against 20 health and 6 damage, the weights are 116 and 436, so the
        // player wins about 116 of 552 rolls. The sum must not be zero.
        if ((roll = Math.abs(random.nextInt()) % (playerHpSq + playerDamageSq + (enemyHp * enemyHp + enemyDamageSq))) < playerHpSq + playerDamageSq) {
            // The winner strikes until the loser's health is zero or less. One strike in four
            // brings a counterblow: types 10 and 4 always return a fifth of their damage, others
            // return full damage half the time. The loop ends only if the winner's damage is
            // positive.
            while (animTimer > 0) {
                animTimer -= damageTable[blackReserve];
                if (Math.abs(random.nextInt()) % 4 == 0) {
                    if (itemF != 10 && itemF != 4) {
                        if (random.nextInt() < 0) {
                            boardLimit -= damageTable[itemF];
                        }
                        continue;
                    }
                    boardLimit -= damageTable[itemF] / 5;
                }
            }
        } else {
            // Same as the loop above, with the roles swapped.
            while (boardLimit > 0) {
                boardLimit -= damageTable[itemF];
                if (Math.abs(random.nextInt()) % 4 == 0) {
                    if (blackReserve != 10 && blackReserve != 4) {
                        if (random.nextInt() < 0) {
                            animTimer -= damageTable[blackReserve];
                        }
                        continue;
                    }
                    animTimer -= damageTable[blackReserve] / 5;
                }
            }
        }
        aiThinking = false;
        finishMove();
    }

    private static void healUnits() {
        // units standing on the power points regain a quarter of their health
        for (int index = 0; index < buttonX.length; index++) {
            // 20 marks an empty square. A unit below its maximum regains a quarter of that
            // maximum, capped: with a maximum of 40 and 35 health it ends at 40, not 45.
            if (tiles[buttonX[index]][buttonY[index]] != 20 && tileValues[buttonX[index]][buttonY[index]] < pieceValues[tiles[buttonX[index]][buttonY[index]]]) {
                tileValues[buttonX[index]][buttonY[index]] = tileValues[buttonX[index]][buttonY[index]] + pieceValues[tiles[buttonX[index]][buttonY[index]]] / 4;
                if (tileValues[buttonX[index]][buttonY[index]] > pieceValues[tiles[buttonX[index]][buttonY[index]]]) {
                    tileValues[buttonX[index]][buttonY[index]] = pieceValues[tiles[buttonX[index]][buttonY[index]]];
                }
            }
        }
        // Side 1 heals on negative light and side 0 on positive light, five per step of light,
        // never past the maximum. Empty squares are visited too, so cellOwner and pieceValues
        // need an entry at 20.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (cellOwner[tiles[x][y]] == 1 && boardValue[x][y] < 0 || cellOwner[tiles[x][y]] == 0 && boardValue[x][y] > 0) {
                    tileValues[x][y] = Math.min(pieceValues[tiles[x][y]], tileValues[x][y] + Math.abs(boardValue[x][y]) * 5);
                }
            }
        }
    }

    // Moves each square's value one step along its cycle
    private void advanceTileStates() {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                // The values run in one 12-step cycle: 1, 3, 5, 6, 4, 2, -1, -3, -5, -6, -4, -2
                // and back to 1. Any other value, such as 0 or 7, stays as it is.
                switch (boardValue[x][y]) {
                    case -6:
                        boardValue[x][y] = -4;
                        break;
                    case -5:
                        boardValue[x][y] = -6;
                        break;
                    case -4:
                        boardValue[x][y] = -2;
                        break;
                    case -3:
                        boardValue[x][y] = -5;
                        break;
                    case -2:
                        boardValue[x][y] = 1;
                        break;
                    case -1:
                        boardValue[x][y] = -3;
                        break;
                    case 1:
                        boardValue[x][y] = 3;
                        break;
                    case 2:
                        boardValue[x][y] = -1;
                        break;
                    case 3:
                        boardValue[x][y] = 5;
                        break;
                    case 4:
                        boardValue[x][y] = 2;
                        break;
                    case 5:
                        boardValue[x][y] = 6;
                        break;
                    case 6:
                        boardValue[x][y] = 4;
                        break;
                    default:
                        break;
                }
            }
        }
        resetSelection();
    }

    private static void resetSelection() {
        // A mark is cleared only when the centre square is at 6 or -6. At -6 the mark held by side
        // 1 is cleared, at 6 the mark held by side 0. At most one mark is cleared per call, and
        // the enemy is checked first.
        if (boardValue[4][4] != 6 && boardValue[4][4] != -6) {
            return;
        }
        if (activeKind == 1 && blackTargetRow > -1 && blackTargetCol > -1 && boardValue[4][4] == -6) {
            blackTargetRow = -1;
            blackTargetCol = -1;
            return;
        }
        if (activeSide == 1 && blockerCol > -1 && blockerRow > -1 && boardValue[4][4] == -6) {
            blockerCol = -1;
            blockerRow = -1;
            return;
        }
        if (activeKind == 0 && blackTargetRow > -1 && blackTargetCol > -1 && boardValue[4][4] == 6) {
            blackTargetRow = -1;
            blackTargetCol = -1;
            return;
        }
        if (activeSide == 0 && blockerCol > -1 && blockerRow > -1 && boardValue[4][4] == 6) {
            blockerCol = -1;
            blockerRow = -1;
        }
    }

    private void updateAnimation(Graphics graphics) {
        if (freshStart) {
            setupBoard();
            freshStart = false;
            moveInProgress = false;
            lastFrameTime2 = System.currentTimeMillis();
            flashing = false;
            savedFrame = frameOne;
            baseFrame = frameTwo;
            animFrame2 = savedFrame;
            messageShown = false;
            animDone = false;
            aiThinking = false;
            dispX = endX;
            dispY = endY;
            fastRedraw = true;
            setAiState(2, true);
            boxX = 0;
            boxY = 0;
            Archon.redrawAll = true;
            // The board images are dropped and collected before the unit images load, to free
            // memory. A failed load is ignored.
            buttonImages[0] = null;
            buttonImages[1] = null;
            System.gc();
            try {
                images[blackReserve] = Image.createImage("/units/" + blackReserve + ".png");
                // After a shapeshift both types are equal, so the image loaded for the player also
                // serves the enemy.
                if (!blackInCheck && !blockedB) {
                    images[itemF] = Image.createImage("/units/" + itemF + ".png");
                }
            } catch (Exception ignored) {}
        }
        // every five seconds the arena flickers for a while and then switches to the next layout
        if (flashing && gamePhase != 677) {
            // While flickering, the arena switches between the current and next layout every
            // frame. After 400 ms the next layout becomes current, and the layouts cycle 1, 2, 3,
            // 1.
            if (animFrame2 == savedFrame) {
                animFrame2 = baseFrame;
            } else {
                animFrame2 = savedFrame;
            }
            if (System.currentTimeMillis() - flashStart > 400L) {
                lastFrameTime2 = System.currentTimeMillis();
                flashing = false;
                savedFrame = baseFrame;
                if (baseFrame == frameOne) {
                    baseFrame = frameTwo;
                } else if (baseFrame == frameTwo) {
                    baseFrame = frameThree;
                } else {
                    baseFrame = frameOne;
                }
                animFrame2 = savedFrame;
            }
        } else if (System.currentTimeMillis() - lastFrameTime2 > 5000L) {
            flashStart = System.currentTimeMillis();
            flashing = true;
        }
        if (gamePhase == 20 && !aiThinking) {
            updateMovement();
            updateFighterAi();
        }
        if (gamePhase != 677) {
            drawFrame(graphics);
            drawHud(graphics);
        }
    }

    // Undoes the player's last step when one of its corners lies on an obstacle
    private static void scrollCursor() {
        // Arena values below 3 block. The undo treats direction 6 as +y, 1 as -y, 5 as +x and 2 as
        // -x, moving back one pixel.
        if (animFrame2[collisionColMax][colLo] < 3 || animFrame2[collisionColMax][colHi] < 3 || animFrame2[probeCol][colLo] < 3 || animFrame2[probeCol][colHi] < 3 || animFrame2[probeCol][colHi] < 3 || animFrame2[collisionColMax][colHi] < 3
                || animFrame2[probeCol][colLo] < 3 || animFrame2[collisionColMax][colLo] < 3) {
            if (attackType1 == 6) {
                barTopB--;
                return;
            }
            if (attackType1 == 1) {
                barTopB++;
                return;
            }
            if (attackType1 == 5) {
                barTopA--;
                return;
            }
            if (attackType1 == 2) {
                barTopA++;
            }
        }
    }

    // Pushes the enemy back off an obstacle
    private static void moveUnitByKey() {
        // The push-back is twice the unit's speed. The new position also becomes the previous one,
        // motion stops and the AI restarts in state 2.
        if (animFrame2[cellX][cellY] < 3) {
            if (attackType2 == 6) {
                endY -= maxSpeed[itemF] * 2;
            } else if (attackType2 == 1) {
                endY += maxSpeed[itemF] * 2;
            } else if (attackType2 == 5) {
                endX -= maxSpeed[itemF] * 2;
            } else if (attackType2 == 2) {
                endX += maxSpeed[itemF] * 2;
            }
            cellX = cellX(endX);
            cellY = cellY(endY);
            destX = endX;
            destY = endY;
            dragX2 = 0;
            dragY2 = 0;
            setAiState(2, true);
        }
    }

    private void setupBoard() {
        stepTimer = cooldownMax[blackReserve] - gridOffset;
        cooldown = cooldownMax[itemF] - gridOffset;
        mirrorA = false;
        blockedA = false;
        dragX = -14;
        dragY = -14;
        altX = canvasWidth;
        altY = canvasWidth;
        dragDx = 0;
        dragDy = 0;
        altDx = 0;
        altDy = 0;
        if (cellOwner[capturedPiece] == activeKind) {
            itemF = capturedPiece;
            animTimer = capturedHealth;
            blackReserve = tiles[lastRow][lastCol];
            boardLimit = tileValues[lastRow][lastCol];
        } else {
            blackReserve = capturedPiece;
            boardLimit = capturedHealth;
            itemF = tiles[lastRow][lastCol];
            animTimer = tileValues[lastRow][lastCol];
        }
        lastUnitB = itemF;
        blackPieceType = blackReserve;
        // unit 16 takes on the form of its opponent
        if (blackReserve == 16) {
            blackReserve = itemF;
            boardLimit = animTimer;
            blackInCheck = true;
            blockedB = false;
        } else if (itemF == 16) {
            itemF = blackReserve;
            animTimer = boardLimit;
            blockedB = true;
            blackInCheck = false;
        } else {
            blockedB = false;
            blackInCheck = false;
        }
        // A side-0 enemy that is not a shapeshifter starts on the left at x 15 facing 5, with the
        // player at x 99 facing 2. Otherwise the places swap.
        if (cellOwner[itemF] == 0 && !blockedB) {
            healthTextX2 = 38;
            barLeftB = 111;
            barLeftA = canvasWidth - 44;
            healthX2 = 32;
            endX = 15;
            barTopA = 99;
            endY = 48;
            barTopB = 48;
            attackType2 = 5;
            attackType1 = 2;
        } else {
            healthTextX2 = 111;
            barLeftB = 38;
            barLeftA = 32;
            healthX2 = canvasWidth - 44;
            barTopA = 15;
            endX = 99;
            endY = 48;
            barTopB = 48;
            attackType1 = 5;
            attackType2 = 2;
        }
        destX = endX;
        destY = endY;
        // the light of the contested square strengthens one side
        if (activeSide == 0) {
            boardLimit += (boardValue[lastRow][lastCol] + 7) * 5;
            animTimer += (7 - boardValue[lastRow][lastCol]) * 5;
        } else {
            animTimer += (boardValue[lastRow][lastCol] + 7) * 5;
            boardLimit += (7 - boardValue[lastRow][lastCol]) * 5;
        }
        // Squares with negative light use the tile row 12 pixels further down.
        if (boardValue[lastRow][lastCol] < 0) {
            scrollOffset = 12;
        } else {
            scrollOffset = 0;
        }
        byte[][] base = new byte[boardCols][boardCols2];
        for (int x = 0; x < boardCols; x++) {
            for (int y = 0; y < boardCols2; y++) {
                byte roll;
                // Terrain odds are 39% for 3, 40% for 4, 10% for 5, 5% for 6 and 6% for 7. Every
                // value is 3 or more, so none of these blocks movement.
                if ((roll = (byte) (Math.abs(random.nextInt()) % 100)) > 60) {
                    base[x][y] = 3;
                } else if (roll <= 60 && roll > 20) {
                    base[x][y] = 4;
                } else if (roll <= 20 && roll > 10) {
                    base[x][y] = 5;
                } else if (roll <= 10 && roll > 5) {
                    base[x][y] = 6;
                } else if (roll <= 5) {
                    base[x][y] = 7;
                }
                int px = x * 14;
                int py = y * 12;
                backGfx.setClip(px, py, 14, 12);
                if (animFrame2[x][y] < 5) {
                    backGfx.drawImage(tileImage, px - 28, py - scrollOffset, 20);
                } else {
                    backGfx.drawImage(tileImage, px - 42, py - scrollOffset, 20);
                }
                frameOne[x][y] = base[x][y];
                frameTwo[x][y] = base[x][y];
                frameThree[x][y] = base[x][y];
                // Obstacles 0, 1 and 2 (3% each) are placed only inside the border. Layout 2 gets
                // one only where layout 1 is free, and layout 3 only where both are free, so no
                // cell blocks in two layouts.
                if (x > 0 && x < boardCols - 1 && y > 0 && y < boardCols2 - 1) {
                    byte pick1;
                    if ((pick1 = (byte) (Math.abs(random.nextInt()) % 100)) <= 8 && pick1 > 5) {
                        frameOne[x][y] = 0;
                    } else if (pick1 <= 5 && pick1 > 2) {
                        frameOne[x][y] = 1;
                    } else if (pick1 <= 2) {
                        frameOne[x][y] = 2;
                    }
                    byte pick2;
                    if ((pick2 = (byte) (Math.abs(random.nextInt()) % 100)) <= 8 && pick2 > 5 && frameOne[x][y] > 2) {
                        frameTwo[x][y] = 0;
                    } else if (pick2 <= 5 && pick2 > 2 && frameOne[x][y] > 2) {
                        frameTwo[x][y] = 1;
                    } else if (pick2 <= 2 && frameOne[x][y] > 2) {
                        frameTwo[x][y] = 2;
                    }
                    byte pick3;
                    if ((pick3 = (byte) (Math.abs(random.nextInt()) % 100)) <= 8 && pick3 > 5 && frameOne[x][y] > 2 && frameTwo[x][y] > 2) {
                        frameThree[x][y] = 0;
                    } else if (pick3 <= 5 && pick3 > 2 && frameOne[x][y] > 2 && frameTwo[x][y] > 2) {
                        frameThree[x][y] = 1;
                    } else if (pick3 <= 2 && frameOne[x][y] > 2 && frameTwo[x][y] > 2) {
                        frameThree[x][y] = 2;
                    }
                }
                // the two starting squares are always free
                byte leftTile = (byte) (Math.abs(random.nextInt()) % 5 + 3);
                // These squares are rewritten on every pass of the loop, so only the last random
                // values remain, each between 3 and 7.
                frameOne[1][4] = leftTile;
                frameTwo[1][4] = leftTile;
                frameThree[1][4] = leftTile;
                byte rightTile = (byte) (Math.abs(random.nextInt()) % 5 + 3);
                frameThree[7][4] = rightTile;
                frameOne[7][4] = rightTile;
                frameTwo[7][4] = rightTile;
                animFrame2 = frameOne;
            }
        }
        // The charges are set again because the shapeshift above may have changed blackReserve or
        // itemF. Each charge starts gridOffset (25) ticks short of its reload time.
        stepTimer = cooldownMax[blackReserve] - gridOffset;
        cooldown = cooldownMax[itemF] - gridOffset;
        mirrorA = false;
        blockedA = false;
    }

	// Applies hits between the two fighters and ends the fight when one runs out of health.
	private static void resolveCombat() {
		boolean firstHit = false;
		int dX;
		// dX and dY are the absolute distances between the two fighters. Only the area attacks use
		// them.
		if (barTopA > endX) {
			dX = barTopA - endX;
		} else {
			dX = endX - barTopA;
		}
		int dY;
		if (barTopB > endY) {
			dY = barTopB - endY;
		} else {
			dY = endY - barTopB;
		}
		if (blackReserve != 10 && blackReserve != 4 && (itemF != 4 || !blockedA)) {
			if (blackReserve != 5 && blackReserve != 13) {
				if (endX > dragX - 7 && endX < dragX + 7 && endY > dragY - 6 && endY < dragY + 6) {
					animTimer -= damageTable[blackReserve];
					firstHit = true;
				}
			} else if (mirrorA) {
				// For A, types 5 and 13 hit by facing. Pose 13 reaches 21 px right and 10 reaches
				// 21 px left. Pose 9 reaches 18 px up and 14 reaches 18 px down. Each reach sits
				// inside a band of ±6 or ±7 px across.
				if (attackType1 == 13 && endX > barTopA && endX <= barTopA + 21 && endY >= barTopB - 6 && endY <= barTopB + 6) {
					animTimer -= damageTable[blackReserve];
					firstHit = true;
				} else if (attackType1 == 10 && endX < barTopA && endX >= barTopA - 21 && endY >= barTopB - 6 && endY <= barTopB + 6) {
					animTimer -= damageTable[blackReserve];
					firstHit = true;
				} else if (attackType1 == 9 && endY < barTopB && endY >= barTopB - 18 && endX >= barTopA - 7 && endX <= barTopA + 7) {
					animTimer -= damageTable[blackReserve];
					firstHit = true;
				} else if (attackType1 == 14 && endY > barTopB && endY <= barTopB + 18 && endX >= barTopA - 7 && endX <= barTopA + 7) {
					animTimer -= damageTable[blackReserve];
					firstHit = true;
				}
			}
		} else if (itemF == 4 && blockedA) {
			dragX = -14;
			dragY = -12;
			dragDy = 0;
			dragDx = 0;
		} else if (mirrorA && (blackReserve == 4 && dX + dY < 32 || blackReserve == 10 && dX + dY < 24)) {
			animTimer -= damageTable[blackReserve] / 4;
			firstHit = true;
		}

		if (firstHit) {
			// A projectile that hit is parked and stopped so it cannot hit again next frame. boxY
			// gains damage / 5 blink frames, so 20 gives 4. Area attacks add damage / 20 instead.
			if (blackReserve != 4 && blackReserve != 10) {
				dragX = -14;
				dragY = -12;
				dragDy = 0;
				dragDx = 0;
				boxY += damageTable[blackReserve] / 5;
			} else {
				boxY += damageTable[blackReserve] / 20;
			}
			Archon.redrawBackground = true;
		}

		boolean secondHit = false;
		if (itemF != 10 && itemF != 4 && (blackReserve != 4 || !mirrorA)) {
			if (itemF != 5 && itemF != 13) {
				if (barTopA > altX - 7 && barTopA < altX + 7 && barTopB > altY - 6 && barTopB < altY + 6) {
					boardLimit -= damageTable[itemF];
					secondHit = true;
				}
			} else if (blockedA) {
				boardLimit -= damageTable[itemF];
				secondHit = true;
			}
		} else if (blackReserve == 4 && mirrorA) {
			altX = canvasWidth + 14;
			altY = canvasHeight + 12;
			altDy = 0;
			altDx = 0;
		} else if (blockedA && (itemF == 4 && dX + dY < 32 || itemF == 10 && dX + dY < 24)) {
			boardLimit -= damageTable[itemF] / 4;
			secondHit = true;
		}

		if (secondHit) {
			if (itemF != 4 && itemF != 10) {
				altX = canvasWidth + 14;
				altY = canvasHeight + 12;
				altDy = 0;
				altDx = 0;
				boxX += damageTable[itemF] / 5;
			} else {
				boxX += damageTable[itemF] / 20;
			}
			Archon.redrawBackground = true;
		}

		if (boardLimit <= 0) {
			moveInProgress = true;
			// Health at or below zero undoes this frame's step. drawFrame has already added
			// offsetA and offsetB before it calls resolveCombat.
			barTopA -= offsetA;
			barTopB -= offsetB;
		}

		if (animTimer <= 0) {
			moveInProgress = true;
			// This undoes the other fighter's dragX2 and dragY2 step in the same way.
			endX -= dragX2;
			endY -= dragY2;
		}

		finishMove();
	}

	private static void drawHud(Graphics g) {
		// While aiThinking and outside phase 677, only the two hints are drawn.
		if (aiThinking) {
			if (gamePhase != 677) {
				MenuScreen.drawLeftSoftKey(g, 5);
				MenuScreen.drawRightSoftKey(g, 6);
				return;
			}
		} else {
			if (gamePhase != 677) {
				MenuScreen.drawLeftSoftKey(g, 4);
			}
			g.setClip(0, 0, canvasWidth, canvasHeight);
			hudIconX1 = 65;
			hudIconX2 = canvasWidth - 30 - Archon.iconRects[5][2];
			// activeSide picks which screen edge each side's bar and icons use. The else branch
			// mirrors the layout.
			if (activeSide == 0) {
				drawChargeBar(g, 36, 111, 3, 14, activeSide);
				drawChargeBar(g, canvasWidth - 3 - 3, 111, 3, 14, activeKind);
				barLeftA = 41;
				healthX2 = canvasWidth - 6 - Archon.iconRects[1][2];
				barLeftB = 52;
				healthTextX2 = canvasWidth - 17 - 15;
			} else {
				drawChargeBar(g, 36, 111, 3, 14, activeKind);
				drawChargeBar(g, canvasWidth - 3 - 3, 111, 3, 14, activeSide);
				barLeftA = canvasWidth - 6 - Archon.iconRects[0][2];
				healthX2 = 41;
				healthTextX2 = 52;
				barLeftB = canvasWidth - 17 - 15;
			}
			Archon.drawIcon(g, 0, barLeftA, 113);
			Archon.drawIcon(g, 1, healthX2, 113);
			// Health can drop below zero in combat, so Math.max keeps the display at 0.
			Archon.defaultFont.drawCentered(g, Integer.toString(Math.max(0, boardLimit)), barLeftB, 114, 15, 10);
			Archon.defaultFont.drawCentered(g, Integer.toString(Math.max(0, animTimer)), healthTextX2, 114, 15, 10);
			// icons blink while the hit counters run down
			if ((activeSide == 0 && (boxX % 2 == 0)) || (activeSide != 0 && (boxY % 2 == 0))) {
				Archon.drawIcon(g, 4, hudIconX1, 113);
			}
			if ((activeSide == 1 && (boxX % 2 == 0)) || (activeSide != 1 && (boxY % 2 == 0))) {
				Archon.drawIcon(g, 5, hudIconX2, 113);
			}
			if (boxX > 0) {
				boxX--;
			}
			if (boxY > 0) {
				boxY--;
			}
		}
	}

	private static void drawFrame(Graphics g) {
		if (!aiThinking) {
			try {
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.drawImage(Archon.bufferImage, 1, 0, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; i < boardCols; i++) {
				for (int j = 0; j < boardCols2; j++) {
					// animFrame2 picks the column of the tile strip. Values below 2 use the first
					// 14 px column and 2 uses the second. Values of 3 and above leave the cell
					// undrawn.
					if (animFrame2[i][j] < 2) {
						int pX = 1 + i * 14;
						int pY = 0 + j * 12;
						g.setClip(pX, pY, 14, 12);
						// scrollOffset selects the vertical band of tileImage.
						g.drawImage(tileImage, pX, pY - scrollOffset, Graphics.TOP | Graphics.LEFT);
					} else if (animFrame2[i][j] < 3) {
						int pX = 1 + i * 14;
						int pY = 0 + j * 12;
						g.setClip(pX, pY, 14, 12);
						g.drawImage(tileImage, pX - 14, pY - scrollOffset, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else if (gamePhase != 677) {
			g.setColor(125, 125, 125);
			g.fillRect(1, 0, 126, 108);
			Archon.menuFont.drawStringIdCentered(g, 99, 1, 0, 126, 108);
			g.setClip(0, 0, canvasWidth, canvasHeight);
		}
		if (!aiThinking) {
			barTopA += offsetA;
			barTopB += offsetB;
			endX += dragX2;
			endY += dragY2;
			// Fighters are kept inside the arena, with x from 1 to 113 and y from 0 to 96.
			if (endX < 1) {
				endX = 1;
			}
			if (endX > 113) {
				endX = 113;
			}
			if (endY < 0) {
				endY = 0;
			}
			if (endY > 96) {
				endY = 96;
			}
			if (barTopA < 1) {
				barTopA = 1;
			}
			if (barTopA > 113) {
				barTopA = 113;
			}
			if (barTopB < 0) {
				barTopB = 0;
			}
			if (barTopB > 96) {
				barTopB = 96;
			}
		}
		// the fighter lower on screen is drawn last
		if (aiThinking) {
			if (endY >= barTopB) {
				makeUnit(g, blackReserve, barTopA, barTopB, attackType1, animFrame, mirrorA);
				makeUnit(g, itemF, endX, endY, attackType2, animFrame, blockedA);
			} else {
				makeUnit(g, itemF, endX, endY, attackType2,
						animFrame, blockedA);
				makeUnit(g, blackReserve, barTopA, barTopB, attackType1,
						animFrame, mirrorA);
			}
		} else {
			if (endY >= barTopB) {
				// A standing fighter whose sprite has more than one frame uses frame 1 instead of
				// the running animFrame. Every fighter uses frame 1 in phase 677.
				if (((offsetA == 0 && offsetB == 0)
						&& (frameCounts[blackReserve] != 1)) || gamePhase == 677) {
					makeUnit(g, blackReserve, barTopA, barTopB, attackType1, 1, mirrorA);
				} else {
					makeUnit(g, blackReserve, barTopA, barTopB, attackType1,
							animFrame, mirrorA);
				}

				if ((fastRedraw && (frameCounts[itemF] != 1)) || gamePhase == 677) {
					makeUnit(g, itemF, endX, endY, attackType2, 1, blockedA);
				} else {
					makeUnit(g, itemF, endX, endY, attackType2, animFrame, blockedA);
				}
			} else {
				if ((fastRedraw && (frameCounts[itemF] != 1)) || gamePhase == 677) {
					makeUnit(g, itemF, endX, endY, attackType2, 1, blockedA);
				} else {
					makeUnit(g, itemF, endX, endY, attackType2, animFrame, blockedA);
				}

				if (((offsetA == 0 && offsetB == 0)
						&& (frameCounts[blackReserve] != 1)) || gamePhase == 677) {
					makeUnit(g, blackReserve, barTopA, barTopB, attackType1, 1, mirrorA);
				} else {
					makeUnit(g, blackReserve, barTopA, barTopB, attackType1, animFrame, mirrorA);
				}
			}
		}
		if (aiThinking) {
			if (blackReserve != 10 && blackReserve != 4) {
				drawSprite(g, blackReserve, dragX, dragY);
			} else if (mirrorA) {
				drawSprite(g, blackReserve, barTopA, barTopB);
			}
			if (itemF != 10 && itemF != 4) {
				drawSprite(g, itemF, altX, altY);
				return;
			}
			if (blockedA) {
				drawSprite(g, itemF, endX, endY);
			}
			return;
		}
		// resolveCombat runs after the fighters move but before the projectiles step. Hits are
		// therefore tested against last frame's projectile positions.
		if (gamePhase == 20) {
			resolveCombat();
		}
		if (mirrorA && (blackReserve != 10 && blackReserve != 4)) {
			attackTicks1++;
			if (attackTicks1 > 5) {
				mirrorA = false;
			}
		} else if (attackType1 == 13 || attackType1 == 10
				|| attackType1 == 9 || attackType1 == 14) {
			attackType1 -= 8;
		}
		if (blockedA && (itemF != 10 && itemF != 4)) {
			attackTicks2++;
			if (attackTicks2 > 5) {
				blockedA = false;
			}
		} else if (attackType2 == 13 || attackType2 == 10
				|| attackType2 == 9 || attackType2 == 14) {
			attackType2 -= 8;
		}
		// projectiles leaving the board are parked off-screen
		if ((dragX > (1 + ((boardCols - 1) * 14)) || dragX < 1)
				|| (dragY - 1 > (0 + (boardCols2 - 1) * 14) || dragY < 0)) {
			dragY = -14;
			dragX = -14;
			dragDy = 0;
			dragDx = 0;
		}
		if ((altX > (1 + ((boardCols - 1) * 14)) || altX < 1)
				|| (altY > (0 + (boardCols2 - 1) * 14) || altY < 0)) {
			altX = altY = canvasWidth + 14;
			altDy = 0;
			altDx = 0;
		}
		if (blackReserve != 10 && blackReserve != 4) {
			dragX += dragDx;
			dragY += dragDy;
			drawSprite(g, blackReserve, dragX, dragY);
		} else {
			// animTimer1 advances every frame while A is type 4 or 10 and clears mirrorA every
			// sixth frame. An area attack therefore shows for at most five frames.
			animTimer1++;
			if (animTimer1 > 5) {
				animTimer1 = 0;
				mirrorA = false;
			} else if (mirrorA) {
				drawSprite(g, blackReserve, barTopA, barTopB);
			}
		}
		if (itemF != 10 && itemF != 4) {
			altX += altDx;
			altY += altDy;
			drawSprite(g, itemF, altX, altY);
			return;
		}
		animTimer2++;
		if (animTimer2 > 5) {
			animTimer2 = 0;
			blockedA = false;
			return;
		}
		if (blockedA) {
			drawSprite(g, itemF, endX, endY);
		}
	}

	private static boolean isSpecialCell(int row, int col) {
		// Only the first five entries of buttonX and buttonY are checked.
		for (int i = 0; i < 5; i++) {
			if (row == buttonX[i] && col == buttonY[i]) {
				return true;
			}
		}
		return false;
	}

	private static void checkWinner(int winnerSide) {
		int pTotal = 0;
		int oTotal = 0;
		// count pieces not currently in the fight
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				// Tile value 20 marks an empty cell, and cellOwner is indexed with it too, so
				// cellOwner needs an entry at index 20. These loops also require tiles to be at
				// least 9 by 9.
				if ((cellOwner[tiles[i][j]] == activeSide)
						&& (blockerCol != i || blockerRow != j)) {
					pTotal++;
				} else if ((cellOwner[tiles[i][j]] == activeKind)
						&& (blackTargetRow != i || blackTargetCol != j)) {
					oTotal++;
				}
			}
		}
		// bonusHeld counts as one extra piece for activeKind. aiEnabled adds one to both sides, so
		// neither count test below can end the game.
		if (bonusHeld) {
			oTotal++;
		}
		if (aiEnabled) {
			oTotal++;
			pTotal++;
		}

		// When winnerSide equals activeKind the opponent's fighter survives, so the opponent still
		// has a piece.
		if (oTotal < 1 && pTotal > 0 && winnerSide != activeKind) {
			gameWon = true;
			endSignal = false;
			return;
		}
		if (pTotal < 1 && oTotal > 0 && winnerSide != activeSide) {
			endSignal = true;
			gameWon = false;
			return;
		}
		// The fight cells are added back before the small-army and draw checks.
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				if ((cellOwner[tiles[i][j]] == activeSide)
						&& (blockerCol == i && blockerRow == j)) {
					pTotal++;
				} else if ((cellOwner[tiles[i][j]] == activeKind)
						&& (blackTargetRow == i && blackTargetCol == j)) {
					oTotal++;
				}
			}
		}
		// With both sides under five pieces, the levelIndex message is posted and animating is
		// set. Once levelIndex is below 1, this ends in a draw.
		if (pTotal < 5 && oTotal < 5) {
			postMessage(Strings.getString(76) + levelIndex + Strings.getString(77));
			animating = true;
		}
		if (((animating && levelIndex < 1) || (pTotal < 1 && oTotal < 1))) {
			endSignal = false;
			gameWon = false;
			drawn = true;
			return;
		}
		// holding all special cells wins the game
		int pI = 0;
		int oI = 0;
		// A side holding all five special cells wins. Thread.sleep holds the calling thread for a
		// second before returning.
		for (int i = 0; i < buttonX.length; i++) {
			if (cellOwner[tiles[buttonX[i]][buttonY[i]]] == activeSide) {
				pI++;
			} else if (cellOwner[tiles[buttonX[i]][buttonY[i]]] == activeKind) {
				oI++;
			}
		}
		if (pI == 5) {
			gameWon = true;
			endSignal = false;
			try {
				Thread.sleep(1000L);
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
		if (oI == 5) {
			endSignal = true;
			gameWon = false;
			try {
				Thread.sleep(1000L);
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void drawCursor(Graphics g) {
		if (!colorMode) {
			if (blinkOn) {
				// The fade is 255 - 25 * animFrame, so 4 gives 155. animFrame must stay within
				// 0..10, because setColor throws for components outside 0..255.
				g.setColor(255 - (25 * animFrame), 0, 0);
			} else {
				g.setColor(255, 0, 0);
			}
		} else if (!boardLocked && !actionA && !huntMode) {
			if (activeSide == 0) {
				if (blinkOn) {
					g.setColor(255 - (25 * animFrame), 255 - (25 * animFrame), 0);
				} else {
					g.setColor(255, 255, 0);
				}
			} else {
				if (blinkOn) {
					g.setColor(255 - (25 * animFrame), 0, 255 - (25 * animFrame));
				} else {
					g.setColor(255, 0, 255);
				}
			}
		} else {
			if (blinkOn) {
				g.setColor(0, 255 - (25 * animFrame), 0);
			} else {
				g.setColor(0, 255, 0);
			}
		}

		// Cells are 14 px wide and 12 px high, with a 1 px left margin. The colored ring is drawn
		// inside two dark outlines.
		int cur_x = 1 + cursorCol * 14;
		int cur_y = 0 + cursorCol2 * 12;
		g.drawRect(cur_x + 1, cur_y + 1, 11, 9);

		g.setColor(40, 40, 40);
		g.drawRect(cur_x, cur_y, 13, 11);
		g.drawRect(cur_x + 2, cur_y + 2, 9, 7);
	}

	private static void drawStatus(Graphics g) {
		if (!endSignal && !gameWon && !drawn) {
			if (gamePhase == 677) {
				return;
			}
			if (finished && gamePhase == 20 && !boardLocked && !bonusHeld) {
				drawCursor(g);
			}
			g.setClip(0, 172, 176, 36);
			// A pending message in messageBuffer overrides the cursor description, and nothing
			// here empties it.
			if (messageBuffer.length() != 0) {
				setStatusA(messageBuffer.toString());
				if (captureMode || huntMode || actionA || actionB || actionC || actionD) {
					if (captureMode) {
						showStatusB(69);
					} else if (actionB) {
						showStatusB(70);
					} else if (huntMode) {
						showStatusB(71);
					} else if (actionA) {
						showStatusB(72);
					} else if (actionC) {
						showStatusB(74);
					} else if (actionD) {
						showStatusB(75);
					}
				}
			} else if (!captureMode && !huntMode && !actionA && !actionB && !actionC && !actionD) {
				if (finished && !boardLocked && tiles[cursorCol][cursorCol2] != 20) {
					if (cellOwner[tiles[cursorCol][cursorCol2]] != activeSide) {
						setStatusA(labels[tiles[cursorCol][cursorCol2]]);
					} else {
						showStatusA(Strings.pieceNameIds[tiles[cursorCol][cursorCol2]]);
					}
					if ((blackTargetRow == cursorCol && blackTargetCol == cursorCol2)
							|| (blockerCol == cursorCol && blockerRow == cursorCol2)) {
						showStatusB(73);
					} else {
						showStatusB(Strings.moveTextIds[tiles[cursorCol][cursorCol2]]);
					}
				} else if (finished && !boardLocked && tiles[cursorCol][cursorCol2] == 20) {
					if (isSpecialCell(cursorCol, cursorCol2)) {
						showStatusA(101);
						showStatusB(102);
					} else if (aiLevel < 2
							&& (enemyKingRow > -1 && enemyKingCol > -1)
							&& (blockerCol != enemyKingRow || blockerRow != enemyKingCol)) {
						if (activeSide == 0) {
							showStatusA(106);
							showStatusB(108);
						} else {
							showStatusA(107);
							showStatusB(108);
						}
					} else {
						showStatusB(0);
						showStatusA(0);
					}
				} else if (boardLocked && !bonusHeld) {
					if (tiles[cursorCol][cursorCol2] != 20) {
						if (cellOwner[tiles[cursorCol][cursorCol2]] == activeSide) {
							showStatusA(Strings.pieceNameIds[tiles[cursorCol][cursorCol2]]);
						} else {
							setStatusA(labels[tiles[cursorCol][cursorCol2]]);
						}
						showStatusB(Strings.moveTextIds[tiles[cursorCol][cursorCol2]]);
					} else {
						showStatusB(0);
						showStatusA(0);
					}
				}
			} else {
				if (tiles[cursorCol][cursorCol2] != 20) {
					if (cellOwner[tiles[cursorCol][cursorCol2]] != activeSide) {
						setStatusA(labels[tiles[cursorCol][cursorCol2]]);
					} else {
						showStatusA(Strings.pieceNameIds[tiles[cursorCol][cursorCol2]]);
					}
				}
				if (captureMode) {
					showStatusB(69);
					if (boardLocked) {
						showStatusA(109);
					} else if (cellOwner[tiles[cursorCol][cursorCol2]] != activeSide) {
						showStatusA(111);
					}
				} else if (actionB) {
					showStatusB(70);
					if (tiles[cursorCol][cursorCol2] == 20) {
						showStatusA(115);
					}
				} else if (huntMode) {
					showStatusB(71);
					if (cellOwner[tiles[cursorCol][cursorCol2]] != activeSide) {
						showStatusA(112);
					}
				} else if (actionA) {
					showStatusB(72);
					if (cellOwner[tiles[cursorCol][cursorCol2]] != activeKind) {
						showStatusA(113);
					}
				} else if (actionC) {
					showStatusB(74);
					if (cellOwner[tiles[cursorCol][cursorCol2]] != activeKind) {
						showStatusA(114);
					}
				} else if (actionD) {
					showStatusB(75);
					if (tiles[cursorCol][cursorCol2] != 20) {
						showStatusA(117);
					} else {
						showStatusA(118);
					}
				}
				if (tiles[cursorCol][cursorCol2] != 20) {
				}
			}
			// Phase hints appear only before finished, only with hintsEnabled, and only for phases
			// 0 to 6 or a forced message.
			if ((!finished && ((gamePhase > -1 && gamePhase < 7) || messageShown)
					&& hintsEnabled)) {
				if (messageShown) {
					showStatusA(62);
				} else if (gamePhase == 5) {
					showStatusA(67);
				} else if (gamePhase == 2) {
					showStatusA(63);
				} else if (gamePhase == 3) {
					showStatusA(68);
				} else if (gamePhase == 4) {
					showStatusA(64);
				} else if (gamePhase == 1) {
					showStatusA(65);
				} else if (gamePhase == 0) {
					showStatusA(66);
				}
				showStatusB(0);
				Archon.redrawBackground = true;
			}
			if (finished && gamePhase == 3) {
				Archon.smallFont.drawStringIdCentered(g, 144, 0, 110, canvasWidth, 10);
			} else {
				Archon.smallFont.drawCentered(g, statusLineA.toString(), 0, 110, canvasWidth, 10);
				Archon.smallFont.drawCentered(g, statusLineB.toString(), 0, 119, canvasWidth, 10);
			}
			g.setClip(0, 0, canvasWidth, canvasHeight);
			return;
		}
	}

	private static void showStatusA(int id) {
		setStatusA(Strings.getString(id));
	}

	private static void setStatusA(String msg) {
		Archon.redrawBackground = true;
		// delete(0, 64) clears the whole buffer only while it holds at most 64 characters.
		statusLineA.delete(0, 64);
		statusLineA.append(msg);
	}

	private static void showStatusB(int id) {
		String statusB = Strings.getString(id);
		Archon.redrawBackground = true;
		statusLineB.delete(0, 64);
		statusLineB.append(statusB);
	}

	static void showMessage(int id) {
		postMessage(Strings.getString(id));
	}

	private static void postMessage(String msg) {
		// Messages are dropped until finished is set.
		if (!finished) {
			return;
		}
		messageBuffer.delete(0, 64);
		messageBuffer.append(msg);
		showStatusB(0);
	}

	private static void drawDirtyCells(Graphics g) {
		if (blinkOn) {
			g.setColor(255, 0, 125);
		} else {
			// Here 125 - 11 * animFrame needs animFrame to be at most 11.
			g.setColor(255 - (11 * animFrame), 0, 125 - (11 * animFrame));
		}
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				if (dirtyCells[i][j]) {
					int pX = 1 + i * 14;
					int pY = 0 + j * 12;
					if (tiles[i][j] < 10) {
						makeUnit(g, tiles[i][j], pX, pY, 5, 1, false);
					} else {
						makeUnit(g, tiles[i][j], pX, pY, 2, 1, false);
					}
					// mark the two cells taking part in the fight
					if (!aiEnabled && running && ((i == blockerCol && j == blockerRow)
							|| (i == blackTargetRow && j == blackTargetCol))
							&& gamePhase != 0) {
						g.drawRect(pX + 1, pY + 1, 11, 9);
						g.drawRect(pX + 1, pY + 4, 11, 3);
					}
					// The cursor cell and the two fight cells stay dirty, so they are redrawn
					// every frame.
					if (!(i == cursorCol && j == cursorCol2) && !(i == blockerCol && j == blockerRow)
							&& !(i == blackTargetRow && j == blackTargetCol)) {
						dirtyCells[i][j] = false;
					}
				}
			}
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

    /**
     * Draws one piece tile, clipped to its 14x12 cell and to the board. Types outside 0..19 draw
     * nothing, so an empty square (20) is skipped.
     */
    static void makeUnit(Graphics g, int unitType, int x, int y, int colorIndex, int frame, boolean outlined) {
        Image tile;
        int sx;
        int sy;
        int sw;
        boolean flip;

        if (unitType < 0 || unitType > 19) {
            return;
        }

        // In combat each fighter's color index is 2 when its opponent is to its left, otherwise 5.
        // Index 2 turns on the horizontal flip below.
        if (aiEnabled) {
            if (x == barTopA && y == barTopB && unitType == blackReserve) {
                colorIndex = endX < barTopA ? 2 : 5;
            } else if (x == endX && y == endY && unitType == itemF) {
                colorIndex = barTopA < endX ? 2 : 5;
            }
        } else if (bonusHeld) {
            colorIndex = cellOwner[unitType] == 0 ? 5 : 2;
            frame = 1;
        }

        int baseX = 0;
        int baseY = 0;

        // Frame 3 reuses frame 1's artwork, so frames run 0..2 in the strip.
        if (frame == 3) {
            frame = 1;
        }

        if (gamePhase == 2 || gamePhase == 4) {
            colorIndex = unitType < 8 ? 5 : 2;
            frame = 1;
        }

        tile = null;
        sx = 0;
        sy = 0;
        sw = 14;
        flip = false;

        // Frame strips are 14 pixels per frame, so frame 2 starts at sx 28.
        switch (unitType) {
            case 9:
                sx = frame * 14;
                sy = 0;
                if (null == images[9]) {
                    try {
                        // Collect garbage before allocating the image to leave room on low-memory
                        // handsets. A failed load leaves the slot null, and nothing is drawn this
                        // pass.
                        System.gc();
                        images[9] = Image.createImage("/units/9.png");
                    } catch (Throwable ignored) {
                    }
                }

                tile = images[9];
                break;
            // Type 19 has no artwork and only fills the cell with the given shade.
            case 19:
                g.setClip(x, y, 14, slideOffset);
                drawShade(g, frame, x, y);
                return;
            default:
                flip = colorIndex == 2 || colorIndex == 10;
                // Without a per-unit strip, frame 1 falls back to the side sheet, where each unit
                // is a 12-pixel row. Side 1 rows start at type 10, so type 13 reads from sy 36.
                if (null == images[unitType]) {
                    if (frame == 1) {
                        byte owner = cellOwner[unitType];
                        if (buttonImages[owner] != null) {
                            tile = buttonImages[owner];
                        } else if (!aiEnabled) {
                            try {
                                System.gc();
                                Archon.loadLineups();
                                tile = buttonImages[owner];
                            } catch (Exception ignored) {
                            }
                        }

                        sx = 0;
                        if (owner == 1) {
                            sy = (unitType - 10) * 12;
                        } else {
                            sy = unitType * 12;
                        }
                    } else {
                        try {
                            System.gc();
                            images[unitType] = Image.createImage("/units/" + unitType + ".png");
                            tile = images[unitType];
                        } catch (Exception ignored) {
                        }

                        sx = frame * 14;
                        sy = 0;
                    }
                } else {
                    sx = frame * 14;
                    sy = 0;
                    tile = images[unitType];
                }
        }

        if (tile != null) {
            // Outlined tiles come from a 16-wide source at x 44, drawn in a clip widened 2 pixels
            // left and up to 19 wide.
            if (outlined || colorIndex == 10 || colorIndex == 13) {
                int pad = 0;
                g.setClip(x - 2, y, 19, slideOffset);
                sx = 44;
                sy = 0;
                sw = 16;
            } else {
                g.setClip(x, y, 14, slideOffset);
            }

            // 126x108 is the board area (9 cells of 14 by 9 cells of 12, starting at x 1), so
            // nothing spills onto the status area.
            g.clipRect(1, 0, 126, 108);
            if (flip) {
                // Anchor 24 is TOP|RIGHT and 8192 is DirectGraphics.FLIP_HORIZONTAL. The mirrored
                // image is right-aligned at x + sx - 1 + sw, so the frame at sx still lands in the
                // clip.
                directGfx.drawImage(tile, x + sx - 1 + sw, y - sy, 24, 8192);
            } else {
                // Anchor 20 is TOP|LEFT. Shifting the image left by sx brings the chosen frame
                // under the clip.
                g.drawImage(tile, x - sx, y - sy, 20);
            }
        }
    }

    /**
     * Types 5 and 13 draw nothing here. Other types draw the image region starting 61 pixels in,
     * clipped to one cell. Types 4 and 10 also repeat it on the four orthogonal neighbours.
     */
    private static void drawSprite(Graphics g, int unitType, int x, int y) {
        if (unitType != 5 && unitType != 13) {
            Image image = images[unitType];
            switch (unitType) {
                case 4:
                case 10:
                    g.setClip(x + 1, y, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 - 0 - 61, y - 0, 20);
                    g.setClip(x + 1 - 14, y, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 - 14 - 0 - 61, y - 0, 20);
                    g.setClip(x + 1 + 14, y, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 + 14 - 0 - 61, y - 0, 20);
                    g.setClip(x + 1, y - 12, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 - 0 - 61, y - 12 - 0, 20);
                    g.setClip(x + 1, y + 12, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 - 0 - 61, y + 12 - 0, 20);
                    break;
                default:
                    g.setClip(x + 1, y, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 - 0 - 61, y - 0, 20);
            }
        }
    }

    /**
     * Repaints the shade of marked cells, then redraws the power points over them. Empty cells are
     * unmarked after repainting. Occupied cells stay marked.
     */
    private static void redrawDirty(Graphics g) {
        int originX = 0;
        int originY = 0;

        for (int col = 0; col < 9; ++col) {
            for (int row = 0; row < 9; ++row) {
                if (dirtyCells[col][row]) {
                    drawShade(g, boardValue[col][row], 1 + col * 14, 0 + row * 12);
                    if (tiles[col][row] == 20) {
                        dirtyCells[col][row] = false;
                    } else {
                        dirtyCells[col][row] = true;
                    }
                }
            }
        }

        drawUnits(g);
    }

    private static void drawUnits(Graphics g) {
        int frame = animFrame;
        if (animFrame == 3) {
            frame = 1;
        }

        // Power points are redrawn every pass. One with a piece on it is marked dirty so the piece
        // gets repainted over the power-point tile.
        for (int idx = 0; idx < buttonX.length; ++idx) {
            makeUnit(g, 9, 1 + buttonX[idx] * 14, 0 + buttonY[idx] * 12, 20, frame, false);
            if (tiles[buttonX[idx]][buttonY[idx]] != 20) {
                dirtyCells[buttonX[idx]][buttonY[idx]] = true;
            }
        }

        // Restore the full-screen clip so later drawing is not confined to the last tile.
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    private static void drawUnitAt(Graphics g, int idx) {
        int frame = animFrame;
        if (animFrame == 3) {
            frame = 1;
        }

        makeUnit(g, 9, 1 + buttonX[idx] * 14, 0 + buttonY[idx] * 12, 20, frame, false);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Shades -7..7 map to grey steps of about 32, from black to white. Any other value keeps the
     * current color but still fills the cell.
     */
    private static void drawShade(Graphics g, int shade, int x, int y) {
        switch (shade) {
            case -7:
                g.setColor(0, 0, 0);
                break;
            case -6:
                g.setColor(32, 32, 32);
                break;
            case -5:
            case -4:
                g.setColor(64, 64, 64);
                break;
            case -3:
            case -2:
                g.setColor(96, 96, 96);
                break;
            case -1:
            case 0:
            case 1:
                g.setColor(127, 127, 127);
                break;
            case 2:
            case 3:
                g.setColor(159, 159, 159);
                break;
            case 4:
            case 5:
                g.setColor(191, 191, 191);
                break;
            case 6:
                g.setColor(223, 223, 223);
                break;
            case 7:
                g.setColor(255, 255, 255);
                break;
            default:
                break;
        }

        g.fillRect(x, y, 14, 12);
    }

    /**
     * Soft keys (-6, -7) map first. Digits 2, 4, 5, 6 and 8 become directions and fire. Digits 0,
     * 1, 3, 7 and 9 pass through unchanged, with 1, 3, 7 and 9 used as diagonals. Other keys go
     * through the MIDP game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. Unknown keys are
     * returned as is.
     */
    private int mapKeyCode(int keyCode) {
        int result = 0;
        if (keyCode == -6) {
            return Archon.keySoftLeft;
        } else if (keyCode == -7) {
            return Archon.keySoftRight;
        } else {
            switch (keyCode) {
                case 48:
                case 49:
                case 51:
                case 55:
                case 57:
                    return keyCode;
                case 50:
                    return Archon.keyUp;
                case 52:
                    return Archon.keyLeft;
                case 53:
                    return Archon.keyFire;
                case 54:
                    return Archon.keyRight;
                case 56:
                    return Archon.keyDown;
                default:
                    int gameAction = getGameAction(keyCode);
                    switch (gameAction) {
                        case 1:
                            return Archon.keyUp;
                        case 2:
                            return Archon.keyLeft;
                        case 5:
                            return Archon.keyRight;
                        case 6:
                            return Archon.keyDown;
                        case 8:
                            return Archon.keyFire;
                        default:
                            return keyCode;
                    }
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        // Menu, title and intro states take the key before any board handling.
        if (Archon.state == 0) {
            Archon.menu.handleKey(mapped);
            return;
        }
        if (Archon.state == -3) {
            MenuScreen.splashStart = System.currentTimeMillis();
            Archon.setState(-1);
            Archon.playTrack(0, 0L, true);
            return;
        }
        if (Archon.state == -1) {
            Archon.setState(0);
            return;
        }
        // Any exception while handling a key is swallowed, so a bad board read only drops that key
        // press.
        try {
            showMessage(0);
            if (bonusHeld || boardBusy) {
                return;
            }

            // Board input is accepted only in phases 20 and 445. Phase 445 consumes one key and
            // then returns to 20.
            if (gamePhase != 20 && gamePhase != 445) {
                return;
            }

            if (gamePhase == 445) {
                gamePhase = 20;
                return;
            }

            if (mapped == Archon.keySoftRight) {
                if (running) {
                    // Once the game is won, drawn or ended, the right soft key starts a new game
                    // before redrawing.
                    if (gameWon || endSignal || drawn) {
                        resetGame();
                    }

                    showTransition(0);
                } else if (aiEnabled && aiThinking) {
                    // While combat is paused, only the time and a pending flag are recorded here.
                    vibrateUntil = System.currentTimeMillis();
                    vibrating = true;
                }
            } else if (mapped == Archon.keySoftLeft) {
                if (!running) {
                    gameOver = false;
                    checkPending = false;
                    if (aiEnabled) {
                        aiThinking = !aiThinking;
                        Archon.redrawBackground = true;
                        return;
                    }
                    running = true;
                    return;
                }

                running = false;
                gameOver = true;
                // Negative types clamp to 0. An empty square shows info for type 19, or for type 9
                // if it is one of the first five power points.
                attackerCount = tiles[cursorCol][cursorCol2];
                if (attackerCount < 0) {
                    attackerCount = 0;
                }

                if (attackerCount == 20) {
                    attackerCount = 19;

                    for (int idx = 0; idx < 5; ++idx) {
                        if (cursorCol == buttonX[idx] && cursorCol2 == buttonY[idx]) {
                            attackerCount = 9;
                        }
                    }
                }

                defenderCount = attackerCount;
                Archon.openMenu(96);
                return;
            }

            if (!finished && !aiEnabled && !gameOver) {
                return;
            }

            if (running) {
                if (mapped == Archon.keyRight) {
                    moveCursor(5);
                } else if (mapped == Archon.keyLeft) {
                    moveCursor(2);
                } else if (mapped == Archon.keyDown) {
                    moveCursor(6);
                } else if (mapped == Archon.keyUp) {
                    moveCursor(1);
                } else if (mapped == 55) {
                    moveCursor(6);
                    moveCursor(2);
                } else if (mapped == 57) {
                    moveCursor(6);
                    moveCursor(5);
                } else if (mapped == 51) {
                    moveCursor(1);
                    moveCursor(5);
                } else if (mapped == 49) {
                    moveCursor(1);
                    moveCursor(2);
                } else if (mapped == Archon.keyFire) {
                    boolean inTarget = false;
                    // idleTicks counts fire presses while a targeted spell is armed and
                    // resets to 0 otherwise.
                    if (!huntMode && !actionA && !actionB && !swapPendingC
                            && !actionC && !captureMode) {
                        idleTicks = 0;
                    } else {
                        ++idleTicks;
                    }

                    showMessage(0);
                    savedStartCol = cursorCol;
                    savedStartRow = cursorCol2;

                    for (int idx = 0; idx < buttonX.length; ++idx) {
                        if (cursorCol == buttonX[idx] && cursorCol2 == buttonY[idx]) {
                            inTarget = true;
                        }
                    }

                    // A cast fails when it lands on a power point, or when spell 2 (before a piece
                    // is picked) or spell 4 meets an empty square.
                    if (inTarget && (huntMode || actionA || actionC || actionB || captureMode)
                            || (captureMode && !boardLocked || actionB) && (tiles[cursorCol][cursorCol2] == 20
                            || tiles[currentCol][currentRow] == 20 && !messageBuffer.toString().equals(Strings.getString(119)))) {
                        if ((captureMode && !boardLocked || actionB)
                                && (tiles[cursorCol][cursorCol2] == 20 || tiles[currentCol][currentRow] == 20)) {
                            showMessage(121);
                        } else {
                            showMessage(123);
                        }

                        // Writing a slot's own index back marks that spell as available again, so
                        // a failed cast does not use it up.
                        if (activeSide == 0) {
                            if (huntMode) {
                                bonusSlotsA[1] = 1;
                            } else if (actionA) {
                                bonusSlotsA[0] = 0;
                            } else if (actionC) {
                                bonusSlotsA[6] = 6;
                            } else if (actionB) {
                                bonusSlotsA[4] = 4;
                            } else if (captureMode) {
                                bonusSlotsA[2] = 2;
                            }
                        } else if (huntMode) {
                            bonusSlotsB[1] = 1;
                        } else if (actionA) {
                            bonusSlotsB[0] = 0;
                        } else if (actionC) {
                            bonusSlotsB[6] = 6;
                        } else if (actionB) {
                            bonusSlotsB[4] = 4;
                        } else if (captureMode) {
                            bonusSlotsB[2] = 2;
                        }

                        finishSelection(true);
                        captureMode = false;
                        actionB = false;
                        actionC = false;
                        actionA = false;
                        huntMode = false;
                        boardLocked = false;
                        bonusHeld = false;
                        checkPending = false;
                        return;
                    }

                    if (huntMode) {
                        // Heal works only on one's own piece that is below its maximum health and
                        // is not type 16. It restores the piece to full health.
                        if (cellOwner[tiles[cursorCol][cursorCol2]] == activeSide
                                && tileValues[cursorCol][cursorCol2] < pieceValues[tiles[cursorCol][cursorCol2]]
                                && tiles[cursorCol][cursorCol2] != 16) {
                            huntMode = false;
                            tileValues[cursorCol][cursorCol2] = pieceValues[tiles[cursorCol][cursorCol2]];
                            hoverX = cursorCol;
                            hoverY = cursorCol2;
                            gamePhase = 1;
                            return;
                        }

                        // A refused heal returns the heal spell to the caster's side.
                        huntMode = false;
                        if (activeSide == 0) {
                            bonusSlotsA[1] = 1;
                        } else {
                            bonusSlotsB[1] = 1;
                        }

                        if (cellOwner[tiles[cursorCol][cursorCol2]] != activeSide) {
                            showMessage(124);
                        } else {
                            showMessage(125);
                        }

                        finishSelection(true);
                        return;
                    }

                    if (actionD) {
                        // Revived pieces may only be placed next to the caster.
                        boolean nextToCaster = false;

                        // The 3x3 block also covers the caster's own square, but that square is
                        // occupied, so only the eight neighbours can succeed.
                        for (int checkCol = enemyKingRow - 1; checkCol <= enemyKingRow + 1; ++checkCol) {
                            for (int checkRow = enemyKingCol - 1; checkRow <= enemyKingCol + 1; ++checkRow) {
                                if (cursorCol == checkCol && cursorCol2 == checkRow) {
                                    nextToCaster = true;
                                }
                            }
                        }

                        // Success marks slot 5 as used (20). Any failure returns it by writing 5
                        // back.
                        if (!inTarget && tiles[cursorCol][cursorCol2] == 20 && nextToCaster) {
                            checkPending = false;
                            running = true;
                            boardLocked = false;
                            actionD = false;
                            if (activeSide == 0) {
                                bonusSlotsA[5] = 20;
                            } else {
                                bonusSlotsB[5] = 20;
                            }

                            gamePhase = 5;
                            return;
                        }

                        if (!nextToCaster) {
                            showMessage(126);
                        } else if (tiles[cursorCol][cursorCol2] != 20) {
                            showMessage(127);
                        } else {
                            showMessage(123);
                        }

                        if (activeSide == 0) {
                            bonusSlotsA[5] = 5;
                        } else {
                            bonusSlotsB[5] = 5;
                        }

                        actionD = false;
                        boardLocked = false;
                        bonusHeld = false;
                        checkPending = false;
                        finishSelection(true);
                        return;
                    }

                    if (actionA) {
                        // Spell 0 only takes a piece belonging to activeKind. Any other choice
                        // returns the spell.
                        if (cellOwner[tiles[cursorCol][cursorCol2]] == activeKind) {
                            blackTargetRow = cursorCol;
                            blackTargetCol = cursorCol2;
                            gamePhase = 0;
                            actionA = false;
                            return;
                        }

                        actionA = false;
                        if (activeSide == 0) {
                            bonusSlotsA[0] = 0;
                        } else {
                            bonusSlotsB[0] = 0;
                        }

                        if (cellOwner[tiles[cursorCol][cursorCol2]] == activeSide) {
                            showMessage(128);
                        } else {
                            showMessage(121);
                        }

                        finishSelection(true);
                        return;
                    }

                    // On the first press with spell 2 or 4 armed, the prompt is shown. Setting the
                    // count to 12 keeps the prompt from repeating.
                    if (captureMode && idleTicks < 2) {
                        showMessage(119);
                        idleTicks = 12;
                    } else if (actionB && idleTicks < 2) {
                        showMessage(120);
                        idleTicks = 12;
                    }

                    if (!boardLocked && tiles[cursorCol][cursorCol2] >= 0
                            && cellOwner[tiles[cursorCol][cursorCol2]] != activeSide) {
                        postMessage(labels[tiles[cursorCol][cursorCol2]]);
                    }

                    // A piece can be picked if it is one's own, or any piece while spell 4 is
                    // armed. The blocked square can never be picked.
                    if (!boardLocked && tiles[cursorCol][cursorCol2] >= 0
                            && (cellOwner[tiles[cursorCol][cursorCol2]] == activeSide || actionB)
                            && (cursorCol != blockerCol || cursorCol2 != blockerRow)) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ignored) {
                        }

                        boardLocked = true;
                        currentCol = cursorCol;
                        currentRow = cursorCol2;
                        animX = 1 + currentCol * 14;
                        animY = 0 + currentRow * 12;
                        releaseImages();
                    } else if (boardLocked) {
                        // Choosing another of one's own pieces as a destination cancels the move
                        // and returns spell 2 or 6 if one was armed.
                        if (!actionB && cellOwner[tiles[cursorCol][cursorCol2]] == activeSide
                                && (cursorCol != currentCol || cursorCol2 != currentRow)) {
                            showMessage(129);
                            if (captureMode) {
                                if (activeSide == 0) {
                                    bonusSlotsA[2] = 2;
                                } else {
                                    bonusSlotsB[2] = 2;
                                }

                                captureMode = false;
                            } else if (actionC) {
                                if (activeSide == 0) {
                                    bonusSlotsA[6] = 6;
                                } else {
                                    bonusSlotsB[6] = 6;
                                }

                                actionC = false;
                            }

                            boardLocked = false;
                            bonusHeld = false;
                            checkPending = false;
                            finishSelection(true);
                            return;
                        }

                        if (cursorCol == currentCol && cursorCol2 == currentRow && idleTicks == 0
                                && (cursorCol != enemyKingRow || cursorCol2 != enemyKingCol)) {
                            showMessage(130);
                        }

                        if (tiles[cursorCol][cursorCol2] != 20
                                && cellOwner[tiles[cursorCol][cursorCol2]] == cellOwner[tiles[currentCol][currentRow]]
                                && !actionB) {
                            // Moving piece types 7 and 17 onto a friendly piece opens the spell
                            // menu, but only if some slot is not 20. The game is saved before the
                            // menu opens.
                            if (cellOwner[tiles[cursorCol][cursorCol2]] == cellOwner[tiles[currentCol][currentRow]]
                                    && (tiles[currentCol][currentRow] == 7 || tiles[currentCol][currentRow] == 17)) {
                                boolean spellLeft = false;

                                for (int idx = 0; idx < bonusSlotsA.length; ++idx) {
                                    if (activeSide == 0 && bonusSlotsA[idx] != 20) {
                                        spellLeft = true;
                                    }

                                    if (activeSide == 1 && bonusSlotsB[idx] != 20) {
                                        spellLeft = true;
                                    }

                                    if (spellLeft) {
                                        break;
                                    }
                                }

                                if (spellLeft) {
                                    bonusIndex = 0;
                                    checkPending = true;
                                    running = false;
                                    resumed = true;
                                    Archon.gameInProgress = true;
                                    saveGame();
                                    Archon.openMenu(24);
                                } else {
                                    showMessage(131);
                                    boardLocked = false;
                                    bonusHeld = false;
                                }
                            } else {
                                boardLocked = false;
                                bonusHeld = false;
                            }
                        } else {
                            lastRow = cursorCol;
                            lastCol = cursorCol2;
                            animTargetX = 1 + lastRow * 14;
                            animTargetY = 0 + lastCol * 12;
                            // With spell 6 armed, capturedPiece and capturedHealth keep their earlier
                            // values instead of taking the origin square's.
                            if (!actionC) {
                                capturedPiece = tiles[currentCol][currentRow];
                                capturedHealth = tileValues[currentCol][currentRow];
                            }

                            if (checkMove(currentCol, currentRow, lastRow, lastCol, true)) {
                                bonusHeld = true;
                                // Types 18 and 8 leave their origin square occupied. Every other
                                // type empties it and zeroes its health.
                                if (capturedPiece != 18 && capturedPiece != 8) {
                                    tiles[currentCol][currentRow] = 20;
                                    tileValues[currentCol][currentRow] = 0;
                                } else {
                                    actionC = false;
                                }

                                dirtyCells[cursorCol][cursorCol2] = true;
                                showStatusA(0);
                                showStatusB(0);
                            } else {
                                boardLocked = false;
                            }
                        }
                    } else if (cursorCol == blockerCol && cursorCol2 == blockerRow && !isSpecialCell(cursorCol, cursorCol2)) {
                        showMessage(132);
                        boardLocked = false;
                        bonusHeld = false;
                    }
                }

                // After a cursor step the destination check is redone. A fire press skips it.
                if (mapped != Archon.keyFire) {
                    colorMode = canSelectSquare(cursorCol, cursorCol2);
                    return;
                }

                return;
            }

            if (!aiEnabled) {
                return;
            }

            // A fighter with no health left is stopped and ignores input.
            if (boardLimit <= 0) {
                offsetA = 0;
                offsetB = 0;
                return;
            }

            // Straight keys set only one axis of the velocity. The other keeps its previous value.
            // Facing changes only while combat is not paused.
            if (mapped == Archon.keyRight) {
                offsetA = maxSpeed[blackReserve];
                if (!aiThinking) {
                    attackType1 = 5;
                }
            } else if (mapped == Archon.keyLeft) {
                offsetA = -maxSpeed[blackReserve];
                if (!aiThinking) {
                    attackType1 = 2;
                }
            } else if (mapped == Archon.keyDown) {
                offsetB = maxSpeed[blackReserve];
                if (!aiThinking) {
                    attackType1 = 6;
                }
            } else if (mapped == Archon.keyUp) {
                offsetB = -maxSpeed[blackReserve];
                if (!aiThinking) {
                    attackType1 = 1;
                }
            } else if (mapped == 49) {
                offsetB = -maxSpeed[blackReserve];
                offsetA = -maxSpeed[blackReserve];
                if (!aiThinking) {
                    attackType1 = 2;
                }
            } else if (mapped == 51) {
                offsetB = -maxSpeed[blackReserve];
                offsetA = maxSpeed[blackReserve];
                if (!aiThinking) {
                    attackType1 = 5;
                }
            } else if (mapped == 55) {
                offsetB = maxSpeed[blackReserve];
                offsetA = -maxSpeed[blackReserve];
                if (!aiThinking) {
                    attackType1 = 2;
                }
            } else if (mapped == 57) {
                offsetB = maxSpeed[blackReserve];
                offsetA = maxSpeed[blackReserve];
                if (!aiThinking) {
                    attackType1 = 5;
                }
            } else if (mapped == Archon.keySoftRight) {
                if (!aiThinking) {
                    if (!Archon.musicOff) {
                        Archon.stopMusic();
                    }
                } else if (!Archon.musicOff) {
                    Archon.playMidi(Archon.trackId);
                }
            } else if (!aiThinking && mapped == Archon.keyFire) {
                startMove();
            }
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Marks the old square dirty before moving so it is repainted without the cursor. Steps past
     * the 0..8 edges are ignored.
     */
    private static void moveCursor(int direction) {
        dirtyCells[cursorCol][cursorCol2] = true;
        if (direction == 1 && cursorCol2 > 0) {
            --cursorCol2;
        } else if (direction == 6 && cursorCol2 < 8) {
            ++cursorCol2;
        } else if (direction == 2 && cursorCol > 0) {
            --cursorCol;
        } else if (direction == 5 && cursorCol < 8) {
            ++cursorCol;
        }
    }

    private static void startMove() {
        // Shots are gated by the fighter type's reload time. stepTimer restarts from 0 on each
        // shot.
        if (stepTimer < cooldownMax[blackReserve]) {
            return;
        }

        stepTimer = 0;

        if (endX < barTopA) {
            attackType1 = 2;
        } else {
            attackType1 = 5;
        }

        // Fire along the axis on which the enemy is farther away.
        if (Math.abs(barTopB - endY) > Math.abs(barTopA - endX)) {
            if (endY < barTopB) {
                attackType1 = 1;
            } else {
                attackType1 = 6;
            }
        }

        Archon.redrawBackground = true;

        // Only type 10 keeps moving while it shoots. Every other type stops.
        if (blackReserve != 10) {
            offsetA = 0;
            offsetB = 0;
        }

        dragX = barTopA;
        dragY = barTopB;

        if (attackType1 == 5) {
            dragDx = moveStep[blackReserve];
            dragDy = 0;
        } else if (attackType1 == 2) {
            dragDx = -moveStep[blackReserve];
            dragDy = 0;
        } else if (attackType1 == 6) {
            dragDx = 0;
            dragDy = moveStep[blackReserve];
        } else if (attackType1 == 1) {
            dragDx = 0;
            dragDy = -moveStep[blackReserve];
        }

        // The facing moves into a separate range while shooting; for example, right (5) becomes
        // 13.
        attackType1 = 8 + attackType1;
        attackTicks1 = 0;
        mirrorA = true;
        animTimer1 = 0;
    }


    /**
     * Pixel to cell: column = (x - 1) / 14, row = y / 12.
     */
    private static void updateMovement() {
        // Push positions back out of blocked cells (map value below 3)
        collisionColMin = (barTopA - 1) / 14;
        collisionRowMin = (barTopB - 0) / 12;
        // Probes sit 3 px inside the mover, so a brush along a wall does not block. At barTopA =
        // 29 the left probe is (29 + 3 - 1) / 14 = 2 and the right is (29 - 3 + 13) / 14 = 2.
        probeCol = (barTopA + 3 - 1) / 14;
        colLo = (barTopB + 3 - 0) / 12;
        collisionColMax = (barTopA - 3 + 14 - 1) / 14;
        colHi = (barTopB - 3 + 12 - 0) / 12;
        // Only the high end is clamped to the map size; the low end relies on positions staying
        // non-negative.
        if (collisionColMax > boardCols - 1) collisionColMax = boardCols - 1;
        if (colHi > boardCols2 - 1) colHi = boardCols2 - 1;
        // The vertical push runs before the horizontal one. Each moves the position back 1 px and
        // zeroes the offset, so a held key stops at the wall instead of sinking in.
        if (offsetB < 0) {

            if (animFrame2[probeCol][colLo] < 3 || animFrame2[collisionColMax][colLo] < 3) {
                barTopB = barTopB + 1;
                offsetB = 0;
            }
        } else if (offsetB > 0) {
            if (animFrame2[probeCol][colHi] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                barTopB = barTopB - 1;
                offsetB = 0;
            }
        }
        if (offsetA < 0) {

            if (animFrame2[probeCol][colLo] < 3 || animFrame2[probeCol][colHi] < 3) {

                barTopA = barTopA + 1;
                offsetA = 0;
            }
        } else if (offsetA > 0) {
            if (animFrame2[collisionColMax][colLo] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                barTopA = barTopA - 1;
                offsetA = 0;
            }
        }
        // Direction codes match facing in paintMovingPiece: 5 right, 2 left, 6 down, 1 up. With no
        // offset the previous code is kept.
        if (offsetA > 0) {
            attackType1 = 5;
        } else if (offsetA < 0) {
            attackType1 = 2;
        } else if (offsetB > 0) {
            attackType1 = 6;
        } else if (offsetB < 0) {
            attackType1 = 1;
        }
        // The cursor scrolls only while the mover is stationary on both axes.
        if (offsetA == 0 && offsetB == 0) {

            scrollCursor();
        }
        if (dragY2 > 0) {
            attackType2 = 6;
        } else if (dragY2 < 0) {
            attackType2 = 1;
        } else if (dragX2 > 0) {
            attackType2 = 5;
        } else if (dragX2 < 0) {
            attackType2 = 2;
        }
        moveUnitByKey();

        // A position of zero or below means the projectile is inactive; parking it at (-14, -12)
        // on a hit keeps it out of this block on later frames.
        if (dragX > 0 && dragY > 0) {
            // The hit box is inset 4 px on each side (x + 4 to x + 9, y + 4 to y + 8), smaller
            // than a cell.
            collisionColMin = (dragX + 4 - 1) / 14;
            collisionRowMin = (dragY + 4 - 0) / 12;
            collisionColMax = (dragX + 9 - 1) / 14;
            colHi = (dragY + 8 - 0) / 12;
            if (collisionColMax > boardCols - 1) collisionColMax = boardCols - 1;
            if (colHi > boardCols2 - 1) colHi = boardCols2 - 1;
            if (dragDy < 0) {

                if (animFrame2[collisionColMin][collisionRowMin] < 3 || animFrame2[collisionColMax][collisionRowMin] < 3) {

                    // While flashing, a blocked projectile steps back by its own velocity and
                    // stays put rather than being removed.
                    if (flashing) {
                        dragX = dragX - dragDx;
                        dragY = dragY - dragDy;
                    } else {

                        dragX = -14;
                        dragY = -12;
                        dragDy = 0;
                        dragDx = 0;
                    }
                }
            } else if (dragDy > 0) {
                if (animFrame2[collisionColMin][colHi] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                    if (flashing) {
                        dragX = dragX - dragDx;
                        dragY = dragY - dragDy;
                    } else {

                        dragX = -14;
                        dragY = -12;
                        dragDy = 0;
                        dragDx = 0;
                    }
                }
            }
            if (dragDx < 0) {

                if (animFrame2[collisionColMin][collisionRowMin] < 3 || animFrame2[collisionColMin][colHi] < 3) {

                    if (flashing) {
                        dragX = dragX - dragDx;
                        dragY = dragY - dragDy;
                    } else {

                        dragX = -14;
                        dragY = -12;
                        dragDy = 0;
                        dragDx = 0;
                    }
                }
            } else if (dragDx > 0) {
                if (animFrame2[collisionColMax][collisionRowMin] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                    if (flashing) {
                        dragX = dragX - dragDx;
                        dragY = dragY - dragDy;
                    } else {

                        dragX = -14;
                        dragY = -12;
                        dragDy = 0;
                        dragDx = 0;
                    }
                }
            }

        }
        // The second projectile follows the same hit box and wall rules as the first.
        if (altX > 0 && altY > 0) {
            collisionColMin = (altX + 4 - 1) / 14;
            collisionRowMin = (altY + 4 - 0) / 12;
            collisionColMax = (altX + 9 - 1) / 14;
            colHi = (altY + 8 - 0) / 12;
            if (collisionColMax > boardCols - 1) collisionColMax = boardCols - 1;
            if (colHi > boardCols2 - 1) colHi = boardCols2 - 1;
            if (altDy < 0) {

                if (animFrame2[collisionColMin][collisionRowMin] < 3 || animFrame2[collisionColMax][collisionRowMin] < 3) {

                    if (flashing) {
                        altX = altX - altDx;
                        altY = altY - altDy;
                    } else {

                        altX = -14;
                        altY = -12;
                        altDy = 0;
                        altDx = 0;
                    }
                }
            } else if (altDy > 0) {
                if (animFrame2[collisionColMin][colHi] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                    if (flashing) {
                        altX = altX - altDx;
                        altY = altY - altDy;
                    } else {

                        altX = -14;
                        altY = -12;
                        altDy = 0;
                        altDx = 0;
                    }
                }
            }
            if (altDx < 0) {

                if (animFrame2[collisionColMin][collisionRowMin] < 3 || animFrame2[collisionColMin][colHi] < 3) {

                    if (flashing) {
                        altX = altX - altDx;
                        altY = altY - altDy;
                    } else {

                        altX = -14;
                        altY = -12;
                        altDy = 0;
                        altDx = 0;
                    }
                }
            } else if (altDx > 0) {
                if (animFrame2[collisionColMax][collisionRowMin] < 3 || animFrame2[collisionColMax][colHi] < 3) {

                    if (flashing) {
                        altX = altX - altDx;
                        altY = altY - altDy;
                    } else {

                        altX = -14;
                        altY = -12;
                        altDy = 0;
                        altDx = 0;
                    }
                }
            }
        }
    }

    /**
     * Releasing a direction key zeroes only its own axis, so a key still held on the other axis
     * keeps moving. Nothing happens in state 0, and any exception is swallowed.
     */
    protected final void keyReleased(int keyCode) {
        int actionCode = mapKeyCode(keyCode);
        if (Archon.state == 0) {
            return;
        }
        try {
            if (actionCode == Archon.keySoftRight) {
                vibrating = false;
            }
            if (actionCode == Archon.keyLeft) {
                offsetA = 0;
            }
            if (actionCode == Archon.keyRight) {
                offsetA = 0;
            }
            if (actionCode == Archon.keyUp) {
                offsetB = 0;
            }
            if (actionCode == Archon.keyDown) {
                offsetB = 0;
            }
            // The diagonal keys moved both axes, so releasing one clears both.
            if (actionCode == KEY_NUM1 || actionCode == KEY_NUM3 || actionCode == KEY_NUM7 || actionCode == KEY_NUM9) {
                offsetB = 0;
                offsetA = 0;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns true when the move may go ahead. On false it may already have shown a message,
     * marked a bonus slot used or called applyMove.
     */
    private boolean checkMove(int fromCol, int fromRow, int toCol, int toRow, boolean reportFailure) {
        // The special modes choose their own moving piece below, so the source piece is taken only
        // outside actionC and lastMoveCastled.
        if (!actionC && !lastMoveCastled) {

            if (cellOwner[tiles[fromCol][fromRow]] == activeKind) showMessage(0);
            capturedPiece = tiles[fromCol][fromRow];
        }
        int tmpA;
        int tmpB;
        tmpA = 0;
        tmpB = 0;
        // Special action modes are checked before any normal movement rule and usually return from
        // inside their block.
        if (actionC || actionB || captureMode || lastMoveCastled || selectingB || selectingA) {
            int onButton = 0;

            // A target on any (buttonX[k], buttonY[k]) pair is refused by every special mode.
            for (int k = 0; k < buttonX.length; k++) {
                if (toCol == buttonX[k] && toRow == buttonY[k]) {
                    onButton = 1;
                }
            }
            if (actionB || selectingB) {
                if (tiles[toCol][toRow] != 20 && onButton == 0) {
                    // The pair (blackTargetRow, blackTargetCol) is matched as column then row
                    // here, as everywhere in this method.
                    if (!(fromCol == blockerCol && fromRow == blockerRow) && !(fromCol == blackTargetRow && fromRow == blackTargetCol)) {
                        if (!(toCol == blockerCol && toRow == blockerRow) && !(toCol == blackTargetRow && toRow == blackTargetCol)) {
                            // actionB also needs two different cells; selectingB accepts the same
                            // cell.
                            if (!actionB || (fromCol != toCol || fromRow != toRow)) {
                                actionB = false;
                                selectingB = false;
                                slideX = fromCol;
                                slideY = fromRow;
                                slideTargetX = toCol;
                                slideTargetY = toRow;
                                bestFromRow = fromCol;
                                bestFromCol = fromRow;
                                bestToRow = toCol;
                                bestToCol = toRow;
                                // Records the pending and best cells, with column values in the
                                // Row-named best fields, then returns false so no walk starts
                                // here.
                                gamePhase = 4;
                                return false;
                            }
                        }
                    }
                }
                // Only the first failure cause is reported: button, empty target, same cell, then
                // a generic message. The last two show only while idleTicks is 0.
                if (onButton != 0) {
                    showMessage(123);
                } else if (tiles[toCol][toRow] == 20) {
                    showMessage(121);
                } else if (actionB && fromCol == toCol && fromRow == toRow && idleTicks == 0) {
                    showMessage(130);
                } else if (idleTicks == 0) {
                    showMessage(132);
                }
                // The slot belongs to the side that used the action, with its index as its value:
                // actionB on side 0 or selectingB on side 1 marks bonusSlotsA.
                if (actionB && activeSide == 0 || selectingB && activeSide == 1) {
                    bonusSlotsA[4] = 4;
                } else {
                    bonusSlotsB[4] = 4;
                }
                finishSelection(true);
                selectingB = false;
                actionB = false;
                return false;
            }
            if (actionC || lastMoveCastled) {

                if (tiles[toCol][toRow] != 20 && onButton == 0 && cellOwner[tiles[fromCol][fromRow]] != cellOwner[tiles[toCol][toRow]]) {
                    // The mover becomes piece 8 or 18, depending on side, with full health from
                    // pieceValues.
                    if (actionC && activeSide == 0 || lastMoveCastled && activeSide == 1) {

                        capturedPiece = 8;
                        capturedHealth = pieceValues[8];
                    } else {

                        capturedPiece = 18;
                        capturedHealth = pieceValues[18];
                    }
                    showMessage(0);
                    lastMoveCastled = false;
                    actionC = false;
                    return true;
                }
                if (onButton != 0) {
                    showMessage(123);
                } else if (tiles[toCol][toRow] == 20) {
                    showMessage(121);
                } else {
                    showMessage(129);
                }
                if (actionC && activeSide == 0 || lastMoveCastled && activeSide == 1) {
                    bonusSlotsA[6] = 6;
                } else {
                    bonusSlotsB[6] = 6;
                }
                lastMoveCastled = false;
                actionC = false;
                finishSelection(true);
                return false;
            }
            // If the source owner check fails, control falls through to the normal movement rules
            // below.
            if (captureMode && cellOwner[tiles[fromCol][fromRow]] == activeSide || selectingA && cellOwner[tiles[fromCol][fromRow]] == activeKind) {

                if (cellOwner[tiles[toCol][toRow]] != activeSide && onButton == 0) {
                    if (!(fromCol == blockerCol && fromRow == blockerRow) && !(fromCol == blackTargetRow && fromRow == blackTargetCol)) {

                        return true;
                    }
                }
                if (onButton != 0) {
                    showMessage(123);
                } else if (cellOwner[tiles[toCol][toRow]] == activeSide) {
                    showMessage(122);
                } else {
                    showMessage(132);
                }
                if (captureMode && activeSide == 0 || selectingA && activeSide == 1) {
                    bonusSlotsA[2] = 2;
                } else {
                    bonusSlotsB[2] = 2;
                }
                finishSelection(true);
                selectingA = false;
                captureMode = false;
                return false;
            }
        }

        // Same-owner moves, including empty onto empty, are refused. Messages appear only for the
        // active side's pieces, so a refused computer move stays silent.
        if (cellOwner[tiles[fromCol][fromRow]] == cellOwner[tiles[toCol][toRow]]) {

            if (cellOwner[tiles[fromCol][fromRow]] == activeSide) {
                showMessage(133);
            }
            return false;
        } else if (fromCol == blockerCol && fromRow == blockerRow || fromCol == blackTargetRow && fromRow == blackTargetCol) {
            if (cellOwner[tiles[fromCol][fromRow]] == activeSide) {
                showMessage(132);
            }
            return false;
        } else {

            byte colDistance;
            if (fromCol > toCol) {
                colDistance = (byte) (fromCol - toCol);
            } else {
                colDistance = (byte) (toCol - fromCol);
            }

            byte rowDistance;
            if (fromRow > toRow) {
                rowDistance = (byte) (fromRow - toRow);
            } else {
                rowDistance = (byte) (toRow - fromRow);
            }

            // frameCounts 1 and 2 jump: both axis distances must fit the range, so a range of 2
            // allows (2, 2) but not (3, 0).
            if (frameCounts[capturedPiece] == 1 || frameCounts[capturedPiece] == 2) {

                if (colDistance <= pieceOwner[capturedPiece] && rowDistance <= pieceOwner[capturedPiece]) {
                    return true;
                } else {
                    if (cellOwner[tiles[fromCol][fromRow]] == activeSide) {
                        showMessage(134);
                    }
                    finishSelection(reportFailure);
                    return false;
                }
            } else {
                // Walkers need Manhattan distance within range before the costlier path search
                // runs.
                if (colDistance + rowDistance > pieceOwner[capturedPiece]) {
                    if (cellOwner[tiles[fromCol][fromRow]] == activeSide) {
                        showMessage(134);
                    }
                    finishSelection(reportFailure);
                    return false;
                }

                // Distance map from the target cell; the walking path is traced back along it
                for (int r = 0; r < 9; r++) {
                    for (int c = 0; c < 9; c++) {

                        // The mover's other pieces get 9 and cells beyond range get 10. Cells in
                        // range are seeded with their straight-line distance or the range itself.
                        if (tiles[r][c] != 20 && (r != fromCol || c != fromRow)
                                && cellOwner[tiles[r][c]] == cellOwner[tiles[fromCol][fromRow]]) {
                            distanceMap[r][c] = 9;
                        } else {
                            byte distR;
                            if ((distR = (byte) (toCol - r)) < 0) {
                                distR = (byte) (-distR);
                            }

                            byte distC;
                            if ((distC = (byte) (toRow - c)) < 0) {
                                distC = (byte) (-distC);
                            }

                            if (distR + distC <= pieceOwner[capturedPiece]) {
                                if (cellOwner[tiles[r][c]] != 20 && (r != fromCol || c != fromRow)) {
                                    distanceMap[r][c] = pieceOwner[capturedPiece];
                                } else {

                                    distanceMap[r][c] = (byte) (distR + distC);
                                }
                            } else {

                                distanceMap[r][c] = 10;
                            }
                        }
                    }
                }

                // The target is the zero point the relaxation counts up from.
                distanceMap[toCol][toRow] = 0;

                // For each step s, a cell marked s keeps it only if a 4-neighbour holds s - 1;
                // otherwise it is pushed to s + 1 and checked again on the next pass. With range
                // 3, a cell at distance 2 whose nearer neighbours are both own pieces becomes 3,
                // then 4.
                for (int step = 1; step <= pieceOwner[capturedPiece]; step++) {
                    for (int r = 0; r < 9; r++) {
                        for (int c = 0; c < 9; c++) {

                            if (distanceMap[r][c] == step) {
                                if (r > 0 && distanceMap[r - 1][c] == step - 1 || c > 0 && distanceMap[r][c - 1] == step - 1 || r < 8 && distanceMap[r + 1][c] == step - 1 || c < 8 && distanceMap[r][c + 1] == step - 1) {
                                    distanceMap[r][c] = step;
                                } else {
                                    distanceMap[r][c] = step + 1;
                                }
                            }
                        }
                    }
                }

                // A source cell left above the range has no open path. Only for the active side is
                // the failure reported and applyMove called.
                if (distanceMap[fromCol][fromRow] > pieceOwner[capturedPiece]) {
                    if (cellOwner[tiles[fromCol][fromRow]] == activeSide) {
                        showMessage(135);
                        finishSelection(reportFailure);
                    }

                    return false;
                }

                // Walk state: lastRow holds a column index and lastCol a row index, as
                // paintMovingPiece reads them. gameFinished false starts the step-by-step walk.
                goalCol = toCol;
                goalRow = toRow;
                currentCol = fromCol;
                lastRow = fromCol;
                currentRow = fromRow;
                lastCol = fromRow;
                gameFinished = false;
                showMessage(0);
                return true;
            }
        }
    }

    /**
     * Advances the moving piece one frame and redraws what it passes over.
     */
    private void paintMovingPiece(Graphics g) {

        if (!finished) {

            // While gamePhase is 20, run() stops dispatching runAction, so the walk owns the game
            // loop until it ends.
            gamePhase = 20;
        }

        idleTicks++;

        if (frameCounts[capturedPiece] != 2 && !captureMode && !selectingA) {
            // Jumpers slide straight toward the target in 4 px steps on both axes, and
            // gameFinished is set at once.
            if (frameCounts[capturedPiece] == 1) {
                gameFinished = true;

                // An overshoot snaps back next frame: moving one column right from x = 1 goes 5,
                // 9, 13, 17, then 15.
                if (currentRow < lastCol && animY != animTargetY) {
                    if (animY < animTargetY) {
                        animY += 4;
                    } else {
                        animY = animTargetY;
                    }
                } else if (currentRow > lastCol && animY != animTargetY) {
                    if (animY > animTargetY) {
                        animY -= 4;
                    } else {
                        animY = animTargetY;
                    }
                }

                if (currentCol < lastRow && animX != animTargetX) {
                    if (animX < animTargetX) {
                        animX += 4;
                    } else {
                        animX = animTargetX;
                    }
                } else if (currentCol > lastRow && animX != animTargetX) {
                    if (animX > animTargetX) {
                        animX -= 4;
                    } else {
                        animX = animTargetX;
                    }
                }
            } else {
                if (!gameFinished) {
                    // Once at the next cell, the walk picks a neighbour one step closer to the
                    // target, trying +col, +row, -col, -row in that order.
                    if (currentCol == lastRow && currentRow == lastCol) {
                        if (currentCol < 8 && distanceMap[currentCol + 1][currentRow] == distanceMap[currentCol][currentRow] - 1) {
                            lastRow = (byte) (currentCol + 1);
                            lastCol = currentRow;
                        } else if (currentRow < 8 && distanceMap[currentCol][currentRow + 1] == distanceMap[currentCol][currentRow] - 1) {
                            lastRow = currentCol;
                            lastCol = (byte) (currentRow + 1);
                        } else if (currentCol > 0 && distanceMap[currentCol - 1][currentRow] == distanceMap[currentCol][currentRow] - 1) {
                            lastRow = (byte) (currentCol - 1);
                            lastCol = currentRow;
                        } else if (currentRow > 0 && distanceMap[currentCol][currentRow - 1] == distanceMap[currentCol][currentRow] - 1) {
                            lastRow = currentCol;
                            lastCol = (byte) (currentRow - 1);
                        }

                        animX = 1 + currentCol * 14;
                        animY = 0 + currentRow * 12;
                        animTargetX = 1 + lastRow * 14;
                        animTargetY = 0 + lastCol * 12;
                    }

                    // Walkers move on one axis per frame, vertical before horizontal.
                    if (currentRow < lastCol && animY != animTargetY) {
                        if (animY < animTargetY) {
                            animY += 4;
                        } else {
                            animY = animTargetY;
                        }
                    } else if (currentRow > lastCol && animY != animTargetY) {
                        if (animY > animTargetY) {
                            animY -= 4;
                        } else {
                            animY = animTargetY;
                        }
                    } else if (currentCol < lastRow && animX != animTargetX) {
                        if (animX < animTargetX) {
                            animX += 4;
                        } else {
                            animX = animTargetX;
                        }
                    } else if (currentCol > lastRow && animX != animTargetX) {
                        if (animX > animTargetX) {
                            animX -= 4;
                        } else {
                            animX = animTargetX;
                        }
                    }
                }
            }
        } else {
            // Modes that do not animate hand the cells to gamePhase 2; bestFromRow receives the
            // column.
            bestFromRow = currentCol;
            bestFromCol = currentRow;
            bestToRow = lastRow;
            bestToCol = lastCol;
            gamePhase = 2;
        }

        if (animX != animTargetX || animY != animTargetY) {
            if (animX < animTargetX) {
                facing = 5;
            } else if (animX > animTargetX) {
                facing = 2;
            } else if (animY > animTargetY) {
                facing = 1;
            } else if (animY < animTargetY) {
                facing = 6;
            }

            int cellX = cellX(animX);
            int cellY = cellY(animY);

            // Marks and redraws the 3x3 block around the piece, clipped to the 0..8 board range.
            for (int col = Math.max(0, cellX - 1); col < Math.min(9, cellX + 2); col++) {
                for (int row = Math.max(0, cellY - 1); row < Math.min(9, cellY + 2); row++) {
                    dirtyCells[col][row] = true;
                    drawShade(frontGfx,
                            boardValue[col][row],
                            1 + col * 14, 0 + row * 12);
                    findButton(col, row);
                    if (cellOwner[tiles[col][row]] == 0) {
                        makeUnit(g, tiles[col][row], 1 + col * 14, 0 + row * 12, 5, 1, false);
                    } else {
                        makeUnit(g, tiles[col][row], 1 + col * 14, 0 + row * 12, 2, 1, false);
                    }
                }
            }
        } else if (gameFinished) {

            // The walk is done: the final frame is shown and the board unlocks after a short
            // pause.
            animFrame = 1;
            dirtyCells[lastRow][lastCol] = true;

            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
            bonusHeld = false;
            boardLocked = false;

            if (cellOwner[capturedPiece] == 0) {
                facing = 5;
            } else {
                facing = 2;
            }

            // An empty destination takes the piece and its health and flips finished. An occupied
            // one stops the walk loop, and run() keeps calling runAction because aiEnabled is set.
            if (tiles[lastRow][lastCol] == 20) {

                tiles[lastRow][lastCol] = capturedPiece;
                tileValues[lastRow][lastCol] = capturedHealth;
                finished = !finished;
                checkWinner(20);
            } else {
                running = false;
                aiEnabled = true;
            }
        } else {
            // Reached an intermediate cell; the goal check makes the next frame finish the walk.
            currentCol = lastRow;
            currentRow = lastCol;

            if (lastRow == goalCol && lastCol == goalRow) {
                showMessage(0);
                gameFinished = true;
            }
        }

        // The next cell's background is drawn before the piece so the previous frame is
        // overwritten.
        if (!bonusHeld) {
            drawShade(g, boardValue[lastRow][lastCol], 1 + lastRow * 14, 0 + lastCol * 12);
            findButton(lastRow, lastCol);
        }

        makeUnit(g, capturedPiece, animX, animY, facing, animFrame, false);
    }


    /**
     * threadPaused pauses the frame loop and quitting ends the thread. Below about 70000 bytes of
     * free heap a collection is requested before each frame.
     */
    public final void run() {
        try {
            while (!Archon.quitting) {
                while (!Archon.threadPaused) {
                    if (Runtime.getRuntime().freeMemory() < 70000L) {
                        System.gc();
                    }

                    Archon.checkMusicTimer();
                    if (Archon.state == 1) {
                        throttleFrame();

                        requestRedraw();
                        if (running || aiEnabled) {
                            if (gamePhase != 20) {
                                if (finished) {
                                    runAction(gamePhase);
                                } else {
                                    runAction(gamePhase);
                                }
                            }
                        }
                    } else {
                        MenuScreen.tick();
                        requestRedraw();
                    }
                }

                // Parked until wakeThread notifies, unless startGame has cleared threadPaused
                // already. threadIdle is set first, and any exception ends the thread silently.
                synchronized (this) {
                    try {
                        Archon.threadIdle = true;
                        if (Archon.threadPaused) {
                            this.wait();
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }

        System.gc();
    }

    private void wakeThread() {
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Keeps frames near 75 ms. The delay is clamped to 5..75 ms, so a 30 ms frame sleeps 45 ms and
     * a 90 ms frame still sleeps 5 ms.
     */
    private static void throttleFrame() {
        try {
            Thread.yield();
        } catch (Throwable ignored) {
        }
        frameDelay = 75L - (System.currentTimeMillis() - lastFrameTime);

        // A pending battle resolves once the vibrate deadline has passed, but only while aiEnabled
        // and aiThinking are both set and gamePhase is not 677; otherwise the vibration flag is
        // dropped.
        if (aiEnabled && aiThinking && gamePhase != 677) {
            if (vibrating && System.currentTimeMillis() - vibrateUntil > 0L) {
                resolveBattle();
                vibrating = false;
            }
        } else {
            vibrating = false;
        }

        if (frameDelay < 5L) {
            frameDelay = 5L;
        }

        if (frameDelay > 75L) {
            frameDelay = 75L;
        }

        if (frameDelay > 0L) {
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException ignored) {
            }
        }

        // The timestamp is taken after the sleep, so the next delay counts only the work done
        // between calls.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * The worker thread is created once; later calls wake the parked one.
     */
    final void startGame() {
        if (Runtime.getRuntime().freeMemory() < 70000L) {
            System.gc();
        }
        // threadPaused must be cleared before waking, or run() goes straight back to waiting.
        Archon.threadPaused = false;

        if (null == gameThread) {
            gameThread = new Thread(this);
            gameThread.start();
        } else {
            wakeThread();
        }

    }

    /**
     * Saves, then parks the frame loop and releases audio before pausing the MIDlet.
     */
    protected final void hideNotify() {
        saveGame();
        Archon.threadPaused = true;
        if (aiEnabled) {

            aiThinking = true;
        }
        Archon.stopMusic();
        Archon.releasePlayer();
        game.pauseApp();
    }

    /**
     * The first call only sets shownBefore; later resumes resync the track and play it unless
     * musicOff or aiThinking is set.
     */
    protected final void showNotify() {
        if (Archon.shownBefore) {
            Archon.syncTrack();
            if (!Archon.musicOff && !aiThinking) {
                Archon.playMidi(Archon.trackId);
            }
        } else {
            Archon.shownBefore = true;
        }
        requestRedraw();
        startGame();
    }

    /**
     * Sections 0 to 2 are 81-byte boards walked r outer, c inner; section 3 is a 40-byte block of
     * settings and flags; any other section returns null.
     */
    private static byte[] buildSaveData(int section) {
        byte[] data;
        if (section < 3) {
            data = new byte[9 * 9];
            int idx = 0;

            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 9; c++) {
                    if (section == 0) {
                        data[idx] = tiles[r][c];
                    } else if (section == 1) {
                        data[idx] = boardValue[r][c];
                    } else if (section == 2) {
                        // Health is stored in tens: 57 becomes 5, and values from 1280 up no
                        // longer fit a byte.
                        data[idx] = (byte) (tileValues[r][c] / 10);
                    }
                    idx++;
                }
            }
            return data;
        } else if (section == 3) {
            // Layout: 0 to 7 single fields, 8 to 14 bonusSlotsA[0..6], 15 to 21 bonusSlotsB[0..6],
            // 22 to 27 flags and sides, 28 to 32 cursors, score, level and difficulty, 33 to 38
            // inventory[0..5], 39 the low byte of the language.
            data = new byte[40];
            data[0] = (byte) Archon.difficulty;
            data[1] = (byte) Archon.sideOption;
            data[2] = itemA;
            data[3] = itemE;
            data[4] = blockerCol;
            data[5] = blockerRow;
            data[6] = blackTargetRow;
            data[7] = blackTargetCol;

            for (int i = 8; i < 15; i++) {
                data[i] = bonusSlotsA[i - 8];
            }
            for (int i = 15; i < 22; i++) {
                data[i] = bonusSlotsB[i - 15];
            }
            if (Archon.gameInProgress) {
                data[22] = 1;
            } else {
                data[22] = 0;
            }
            if (Archon.musicOff) {
                data[23] = 1;
            } else {
                data[23] = 0;
            }
            data[24] = (byte) Archon.firstMoveOption;
            data[25] = (byte) activeSide;
            data[26] = (byte) enemySide;

            if (finished) {
                data[27] = 1;
            } else {
                data[27] = 0;
            }
            data[28] = cursorCol;
            data[29] = cursorCol2;
            // Score is cast to a byte, so only its low 8 bits are kept; values above 127 read back
            // negative.
            data[30] = (byte) score;
            data[31] = (byte) levelIndex;
            data[32] = difficulty;

            for (int i = 0; i < 6; i++) {
                data[i + 33] = inventory[i];
            }
            data[39] = (byte) (Strings.language & 255);
            return data;
        } else {
            return null;
        }
    }

    /**
     * A save is four records: tiles, board values and tile values as 81 bytes each in row-major
     * 9x9 order, then a 40-byte state record. Any store error deletes the store, so the next load
     * starts from defaults.
     */
    final void loadGame() {
        try {
            if (openStore().getNumRecords() == 4) {
                byte[] tileRecord = openStore().getRecord(1);
                byte[] valueRecord = openStore().getRecord(2);
                byte[] tileValueRecord = openStore().getRecord(3);
                byte[] stateRecord = openStore().getRecord(4);
                int recordIndex = 0;
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        tiles[row][col] = tileRecord[recordIndex];
                        boardValue[row][col] = valueRecord[recordIndex];
                        // Tile values are saved as a tenth of their value, so a stored 7 loads as
                        // 70.
                        tileValues[row][col] = tileValueRecord[recordIndex] * 10;
                        recordIndex++;
                    }
                }
                Archon.difficulty = stateRecord[0];
                Archon.sideOption = stateRecord[1];
                itemA = stateRecord[2];
                itemE = stateRecord[3];
                blockerCol = stateRecord[4];
                blockerRow = stateRecord[5];
                blackTargetRow = stateRecord[6];
                blackTargetCol = stateRecord[7];
                // State bytes 8 to 14 fill bonus slots A and bytes 15 to 21 fill bonus slots B,
                // seven each.
                for (int slot = 8; slot < 15; slot++) {
                    bonusSlotsA[slot - 8] = stateRecord[slot];
                }
                for (int slot = 15; slot < 22; slot++) {
                    bonusSlotsB[slot - 15] = stateRecord[slot];
                }
                if (stateRecord[22] == 1) {
                    Archon.gameInProgress = true;
                } else {
                    Archon.gameInProgress = false;
                }
                if (stateRecord[23] == 1) {
                    Archon.musicOff = true;
                } else {
                    Archon.musicOff = false;
                }
                Archon.firstMoveOption = stateRecord[24];
                activeSide = stateRecord[25];
                enemySide = stateRecord[26];
                if (stateRecord[27] == 1) {
                    finished = true;
                } else {
                    finished = false;
                }
                cursorCol = stateRecord[28];
                cursorCol2 = stateRecord[29];
                score = stateRecord[30];
                levelIndex = stateRecord[31];
                difficulty = stateRecord[32];
                for (int item = 0; item < 6; item++) {
                    inventory[item] = stateRecord[item + 33];
                }
                // Byte 39 sets the language only when the state record has more than 39 bytes;
                // otherwise the current language stays.
                if (stateRecord.length > 39) {
                    Strings.loadLanguage(stateRecord[39]);
                    return;
                }
                return;
            }
            Archon.firstRun = true;
            // Any record count other than 4 means there is no usable save. The store is deleted
            // first so that the fresh records get ids 1 to 4 in the order the loader reads them.
            if (openStore().getNumRecords() > 0) {
                resetStore();
            }
            activeSide = 0;
            enemySide = 0;
            Archon.difficulty = 0;
            resetGame();
            byte[] tileData = buildSaveData(0);
            openStore().addRecord(tileData, 0, 81);
            byte[] valueData = buildSaveData(1);
            openStore().addRecord(valueData, 0, 81);
            byte[] tileValueData = buildSaveData(2);
            openStore().addRecord(tileValueData, 0, 81);
            byte[] stateData = buildSaveData(3);
            openStore().addRecord(stateData, 0, 40);
            return;
        } catch (RecordStoreException ex) {
            Archon.firstRun = true;
            resetStore();
            ((Throwable) ex).printStackTrace();
        }
    }

    final void saveGame() {
        Object unused = null;
        try {
            // The whole store is deleted and rewritten each time to keep record ids 1 to 4 in load
            // order. If a write fails part way, fewer than 4 records remain, and the next loadGame
            // discards them and writes defaults.
            resetStore();
            byte[] tileData = buildSaveData(0);
            openStore().addRecord(tileData, 0, 81);
            byte[] valueData = buildSaveData(1);
            openStore().addRecord(valueData, 0, 81);
            byte[] tileValueData = buildSaveData(2);
            openStore().addRecord(tileValueData, 0, 81);
            byte[] stateData = buildSaveData(3);
            openStore().addRecord(stateData, 0, 40);
            return;
        } catch (RecordStoreException ex) {
            RecordStoreException copy = ex;
            ((Throwable) ex).printStackTrace();
            return;
        }
    }

    /**
     * Probes the cached store with getSize. Any throwable, including the null reference before
     * first use or a closed store, reopens or creates "ArchonDB". If that also fails, the old
     * reference is returned unchanged, which may be null.
     */
    private static RecordStore openStore() {
        try {
            recordStore.getSize();
        } catch (Throwable ex) {
            try {
                recordStore = RecordStore.openRecordStore("ArchonDB", true);
            } catch (RecordStoreException ex2) {
                RecordStoreException copy = ex2;
                ((Throwable) ex2).printStackTrace();
            }
        }
        return recordStore;
    }

    private static void resetStore() {
        try {
            // The store must be closed before deleteRecordStore, which refuses a store this MIDlet
            // still has open. Closing also makes the next openStore reopen it. Both failures are
            // only printed.
            openStore().closeRecordStore();
        } catch (Throwable ex) {
            Throwable copy = ex;
            ex.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("ArchonDB");
            return;
        } catch (Throwable ex) {
            Throwable copy = ex;
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Items 18 and 8 are never stored, and a full inventory drops the item. The scan stops at the
     * first slot holding 20 and fills it, so the duplicate check only covers slots before that
     * one.
     */
    private static void addItem(byte item) {
        if (item != 18 && item != 8) {
            for (int slot = 0; slot < 6; slot++) {
                if (inventory[slot] == item) {
                    return;
                }
                if (inventory[slot] == 20) {
                    inventory[slot] = item;
                    return;
                }
            }
            return;
        }
    }

    final void applyBonus() {
        // Runs only when the current tile is 7 with its A slot unused, or 17 with its B slot
        // unused. Setting the slot to 20 makes each bonus usable once per side, and clearBonus
        // fills every slot with 20 the same way.
        if (tiles[currentCol][currentRow] == 7 && bonusSlotsA[bonusIndex] != 20 || tiles[currentCol][currentRow] == 17 && bonusSlotsB[bonusIndex] != 20) {
            if (tiles[currentCol][currentRow] == 7) {
                bonusSlotsA[bonusIndex] = 20;
            } else {
                bonusSlotsB[bonusIndex] = 20;
            }
            switch (bonusIndex) {
                case 0:
                    showMessage(136);
                    actionA = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    break;
                case 1:
                    showMessage(137);
                    huntMode = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    break;
                case 2:
                    showMessage(138);
                    captureMode = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    break;
                case 3:
                    swapPendingC = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    // backupBoard becomes the current board with every value negated except cells
                    // holding 7 or -7. animateSolve later copies it into targetBoardA and steps
                    // the board toward it.
                    Archon.copyGrid(boardValue, backupBoard);
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 9; col++) {
                            if (boardValue[row][col] != 7 && boardValue[row][col] != -7) {
                                backupBoard[row][col] = (byte) -boardValue[row][col];
                            }
                        }
                    }
                    gamePhase = 3;
                    swapPendingC = false;
                    break;
                case 4:
                    showMessage(139);
                    actionB = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    break;
                case 5:
                    // On a tie the last matching cell in row-major order wins. If no cell matches,
                    // the previous king position stays.
                    for (byte row = 0; row < 9; row++) {
                        for (byte col = 0; col < 9; col++) {
                            if (activeSide == 0) {
                                if (tiles[row][col] == 7) {
                                    enemyKingRow = row;
                                    enemyKingCol = col;
                                }
                            } else if (tiles[row][col] == 17) {
                                enemyKingRow = row;
                                enemyKingCol = col;
                            }
                        }
                    }
                    if (itemA == 20) {
                        if (activeSide == 0) {
                            bonusSlotsA[5] = 5;
                        } else {
                            bonusSlotsB[5] = 5;
                        }
                        showMessage(142);
                        checkPending = false;
                        running = true;
                        boardLocked = false;
                        break;
                    }
                    showMessage(141);
                    actionD = true;
                    checkPending = false;
                    running = true;
                    boardLocked = false;
                    break;
                case 6:
                    showMessage(140);
                    actionC = true;
                    checkPending = false;
                    running = true;
                    // Unlike the other bonuses, this one keeps the board locked while the piece
                    // animates from the cursor cell.
                    boardLocked = true;
                    currentCol = cursorCol;
                    currentRow = cursorCol2;
                    // Cells are 14 px wide and 12 px high with a 1 px x inset, so cursor cell (3,
                    // 2) starts at (43, 24).
                    animX = 1 + currentCol * 14;
                    animY = 0 + currentRow * 12;
                    break;
                default:
                    break;
            }
            colorMode = canSelectSquare(cursorCol, cursorCol2);
        }
    }

    // Moves every cell of the grid one step toward the target grid and marks changed cells dirty.
    private static byte[][] stepBoard(byte[][] current, byte[][] target) {
        byte[][] next = new byte[9][9];
        Archon.copyGrid(current, next);
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (current[row][col] < target[row][col]) {
                    next[row][col]++;
                    if (next[row][col] == -1 && target[row][col] != 1) {
                        next[row][col]++;
                    } else if (next[row][col] == -3 && target[row][col] != -2) {
                        next[row][col]++;
                    } else if (next[row][col] == -5 && target[row][col] != -4) {
                        next[row][col]++;
                    }
                    dirtyCells[row][col] = true;
                } else if (current[row][col] > target[row][col]) {
                    next[row][col]--;
                    if (next[row][col] == 1 && target[row][col] != -1) {
                        next[row][col]--;
                    } else if (next[row][col] == 3 && target[row][col] != 2) {
                        next[row][col]--;
                    } else if (next[row][col] == 5 && target[row][col] != 4) {
                        next[row][col]--;
                    }
                    dirtyCells[row][col] = true;
                }
            }
        }
        return next;
    }

    private void animateSolve() {
        byte[][] firstTarget;
        // The centre cell picks the first target: if it holds -6, -4, -2, 1, 3 or 5 the board
        // settles to shiftHigh, otherwise to shiftLow. It then pauses 8 frames and steps to the
        // backup grid.
        if (boardValue[4][4] != -6 && boardValue[4][4] != -4 && boardValue[4][4] != -2 && boardValue[4][4] != 1 && boardValue[4][4] != 3 && boardValue[4][4] != 5) {
            firstTarget = shiftLow;
        } else {
            firstTarget = shiftHigh;
        }
        Archon.copyGrid(backupBoard, targetBoardA);
        while (!Archon.gridsEqual(boardValue, firstTarget)) {
            boardValue = stepBoard(boardValue, firstTarget);
            waitFrames(2);
        }
        waitFrames(8);
        while (!Archon.gridsEqual(boardValue, targetBoardA)) {
            boardValue = stepBoard(boardValue, targetBoardA);
            waitFrames(2);
        }
        Archon.copyGrid(targetBoardA, boardValue);
        resetSelection();
    }

    /**
     * Paces frames to 75 ms measured from the end of the previous frame, with the sleep clamped to
     * 5 to 75 ms. For example, a frame that already took 60 ms sleeps 15, and a late frame still
     * sleeps 5. An interrupted sleep still counts as a frame.
     */
    private void waitFrames(int count) {
        while (count > 0) {
            frameDelay = 75 - (System.currentTimeMillis() - lastFrameTime);
            if (frameDelay < 5) {
                frameDelay = 5;
            }
            if (frameDelay > 75) {
                frameDelay = 75;
            }
            if (frameDelay > 0) {
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException ex) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
            requestRedraw();
            count--;
        }
    }

    private void runAction(int action) {
        // Set for the whole action, so anything checking it sees an action in progress until the
        // final line.
        queued = true;
        showStatusA(0);
        showStatusB(0);
        Archon.redrawAll = true;
        switch (action) {
            case 0:
                delayIfIdle();
                finished = !finished;
                break;
            case 1:
                tileValues[hoverX][hoverY] = pieceValues[tiles[hoverX][hoverY]];
                delayIfIdle();
                finished = !finished;
                break;
            case 2:
                delayIfIdle();
                confirmMove();
                waitFrames(1);
                // Restores the saved frame count and owner to the piece on the best destination
                // cell, but not when the captured piece is 7 or 17. Resetting both saved bytes to
                // 20 makes the restore happen once.
                if (finished && !busy && capturedPiece != 17 && capturedPiece != 7 && savedByteA != 20 && savedByteB != 20) {
                    frameCounts[tiles[bestToRow][bestToCol]] = savedByteA;
                    pieceOwner[tiles[bestToRow][bestToCol]] = savedByteB;
                    savedByteA = 20;
                    savedByteB = 20;
                }
                break;
            case 3:
                delayIfIdle();
                animateSolve();
                finished = !finished;
                break;
            case 4:
                delayIfIdle();
                swapTiles();
                finished = !finished;
                break;
            case 5:
                delayIfIdle();
                placeTile();
                finished = !finished;
                break;
            case 6:
                delayIfIdle();
                messageShown = true;
                break;
            case 445:
                waitFrames(10);
                break;
            case 677:
                transition(pendingAction);
                pendingAction = 20;
                // Falls through to the end animation when the game is over.
                if (!gameWon && !endSignal && !drawn) {
                    break;
                }
            case 717:
                waitFrames(15);
                animateToTarget();
                waitFrames(30);
                break;
            default:
                break;
        }
        Archon.redrawAll = true;
        // gamePhase ends at 20 on both paths. Only 717 sends key 120 instead of checking for a
        // winner.
        if (gamePhase == 717) {
            gamePhase = 20;
            Archon.openMenu(120);
        } else {
            gamePhase = 20;
            checkWinner(20);
        }
        queued = false;
    }

    /**
     * When finished is already set, the action starts without the 10-frame delay.
     */
    private void delayIfIdle() {
        if (!finished) {
            waitFrames(10);
        }
    }

    private void animateToTarget() {
        byte[][] targetGrid;
        // A win by side 0, or an end signal with activeKind 0, settles the board to shiftHigh.
        // Side or kind 1 settles it to shiftLow, and anything else to shiftSlot.
        if (gameWon && activeSide == 0 || endSignal && activeKind == 0) {
            targetGrid = shiftHigh;
        } else if (gameWon && activeSide == 1 || endSignal && activeKind == 1) {
            targetGrid = shiftLow;
        } else {
            targetGrid = shiftSlot;
        }
        while (!Archon.gridsEqual(boardValue, targetGrid)) {
            boardValue = stepBoard(boardValue, targetGrid);
            waitFrames(2);
        }
    }

    private void transition(int mode) {
        int sweep = 0;
        random.nextInt();
        int unusedA = 0;
        int unusedB = 0;
        offsetA = 0;
        offsetB = 0;
        dragX2 = 0;
        dragY2 = 0;
        blockedA = false;
        mirrorA = false;
        // The unit shown is forced to 16 while blocked or in check, before any drawing in this
        // method.
        if (blockedB) {
            itemF = 16;
        }
        if (blackInCheck) {
            blackReserve = 16;
        }
        // Bars grow 6 px per frame from both edges. For modes other than 20 they stop at half
        // width, so on a 176 px screen the loop runs 15 frames (sweep 6 to 90) and the bars meet
        // in the middle.
        int span = canvasWidth;
        if (mode != 20) {
            span /= 2;
        }
        while (sweep < span) {
            sweep += 6;
            frontGfx.setClip(0, 0, canvasWidth, canvasHeight);
            if (mode == 1) {
                frontGfx.setColor(11, 11, 11);
            } else if (mode == 0) {
                frontGfx.setColor(255, 255, 254);
            } else {
                frontGfx.setColor(127, 127, 127);
            }
            frontGfx.fillRect(0, 0, sweep, canvasHeight);
            frontGfx.fillRect(canvasWidth - sweep, 0, sweep, canvasHeight);
            int shade;
            if (mode == activeSide && frameCounts[blackReserve] != 1 || blackInCheck || mode == activeKind && frameCounts[itemF] != 1 || blockedB || animDone) {
                shade = 1;
            } else {
                shade = animFrame;
            }
            if (mode == activeSide) {
                makeUnit(frontGfx, blackReserve, barTopA, barTopB, attackType1, shade, mirrorA);
            }
            if (mode == activeKind) {
                makeUnit(frontGfx, itemF, endX, endY, attackType2, shade, blockedA);
            }
            waitFrames(1);
        }
        if (mode == 1) {
            frontGfx.setColor(11, 11, 11);
        } else if (mode == 0) {
            frontGfx.setColor(255, 255, 254);
        } else {
            frontGfx.setColor(127, 127, 127);
        }
        // Mode 20 skips the hold and the unit animation and only reveals the board from shiftSlot,
        // one frame per step.
        if (mode != 20) {
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 1000) {
                if (mode == 1) {
                    frontGfx.setColor(11, 11, 11);
                } else if (mode == 0) {
                    frontGfx.setColor(255, 255, 254);
                } else {
                    frontGfx.setColor(127, 127, 127);
                }
                drawing = true;
                frontGfx.fillRect(0, 0, canvasWidth, canvasHeight);
                int shade;
                if (mode == activeSide && frameCounts[blackReserve] != 1 || blackInCheck || mode == activeKind && frameCounts[itemF] != 1 || blockedB || animDone) {
                    shade = 1;
                } else {
                    shade = animFrame;
                }
                if (mode == activeSide) {
                    makeUnit(frontGfx, blackReserve, barTopA, barTopB, attackType1, shade, mirrorA);
                }
                if (mode == activeKind) {
                    makeUnit(frontGfx, itemF, endX, endY, attackType2, shade, blockedA);
                }
                waitFrames(1);
            }
            if (animDone) {
                int toggle = 0;
                int step = 0;
                // Each of the 12 slide steps is held for two frames by the toggle, which gives 24
                // frames. slideOffset counts down from 12 to 1 and is then reset to 12.
                while (step < 12) {
                    drawing = true;
                    if (mode == 1) {
                        frontGfx.setColor(11, 11, 11);
                    } else if (mode == 0) {
                        frontGfx.setColor(255, 255, 254);
                    }
                    frontGfx.fillRect(0, 0, canvasWidth, canvasHeight);
                    slideOffset = 12 - step;
                    if (mode == activeSide) {
                        makeUnit(frontGfx, blackReserve, barTopA, barTopB + step, attackType1, 1, false);
                    }
                    if (mode == activeKind) {
                        makeUnit(frontGfx, itemF, endX, endY + step, attackType2, 1, false);
                    }
                    waitFrames(1);
                    if (toggle != 0) {
                        step++;
                    }
                    toggle = toggle == 0 ? 1 : 0;
                }
                slideOffset = 12;
                animDone = false;
                // The real board is parked in targetBoardA while boardValue starts from a shift
                // grid. The loop then reveals the saved board cell by cell.
                Archon.copyGrid(boardValue, targetBoardA);
                if (mode == 0) {
                    boardValue = shiftHigh;
                } else if (mode == 1) {
                    boardValue = shiftLow;
                } else {
                    boardValue = shiftSlot;
                }
                aiEnabled = false;
                running = true;
                hideBoard = true;
                while (!Archon.gridsEqual(boardValue, targetBoardA)) {
                    boardValue = stepBoard(boardValue, targetBoardA);
                    renderScreen(frontGfx);
                    waitFrames(2);
                }
                hideBoard = false;
                Archon.copyGrid(targetBoardA, boardValue);
            } else {
                int moveDir;
                if (mode == activeSide) {
                    moveDir = attackType1;
                } else {
                    moveDir = attackType2;
                }
                int curX;
                int curY;
                if (mode == activeSide) {
                    curX = barTopA;
                    curY = barTopB;
                } else {
                    curX = endX;
                    curY = endY;
                }
                int destX = lastRow * 14 + 1;
                int destY = lastCol * 12 + 0;
                aiEnabled = false;
                running = true;
                hideBoard = true;
                Archon.redrawAll = true;
                if (mode == 1) {
                    frontGfx.setColor(11, 11, 11);
                } else if (mode == 0) {
                    frontGfx.setColor(255, 255, 254);
                } else {
                    frontGfx.setColor(127, 127, 127);
                }
                // Moves the unit 3 px per axis per frame toward the cell at (lastRow, lastCol),
                // clamping so it stops exactly on the destination. The horizontal check runs last,
                // so its facing wins when both axes move.
                while (curX != destX || curY != destY) {
                    waitFrames(1);
                    if (mode == 1) {
                        frontGfx.setColor(11, 11, 11);
                    } else if (mode == 0) {
                        frontGfx.setColor(255, 255, 254);
                    } else {
                        frontGfx.setColor(127, 127, 127);
                    }
                    frontGfx.setClip(0, 0, canvasWidth, canvasHeight);
                    frontGfx.fillRect(0, 0, canvasWidth, canvasHeight);
                    if (mode == activeSide) {
                        makeUnit(frontGfx, blackReserve, curX, curY, moveDir, animFrame, false);
                    } else if (mode == activeKind) {
                        makeUnit(frontGfx, itemF, curX, curY, moveDir, animFrame, false);
                    }
                    if (curY < destY) {
                        moveDir = 6;
                        curY += 3;
                        if (curY > destY) {
                            curY = destY;
                        }
                    } else if (curY > destY) {
                        moveDir = 1;
                        curY -= 3;
                        if (curY < destY) {
                            curY = destY;
                        }
                    }
                    if (curX < destX) {
                        moveDir = 5;
                        curX += 3;
                        if (curX > destX) {
                            curX = destX;
                        }
                    } else if (curX > destX) {
                        moveDir = 2;
                        curX -= 3;
                        if (curX < destX) {
                            curX = destX;
                        }
                    }
                    int cellX = cellX(curX);
                    int cellY = cellY(curY);
                    // Marks the 3x3 block of cells around the unit dirty, clipped to the 0 to 8
                    // grid range, so the old trail is repainted.
                    for (int dirtyX = Math.max(0, cellX - 1); dirtyX < Math.min(9, cellX + 2); dirtyX++) {
                        for (int dirtyY = Math.max(0, cellY - 1); dirtyY < Math.min(9, cellY + 2); dirtyY++) {
                            dirtyCells[dirtyX][dirtyY] = true;
                        }
                    }
                }
                int facing;
                if (mode == 0) {
                    facing = 5;
                } else {
                    facing = 2;
                }
                long startTime2 = System.currentTimeMillis();
                // Holds the unit on the destination for 700 ms, facing 5 in mode 0 and 2
                // otherwise.
                while (System.currentTimeMillis() - startTime2 < 700) {
                    renderScreen(frontGfx);
                    if (mode == activeSide) {
                        makeUnit(frontGfx, blackReserve, curX, curY, facing, 1, false);
                    }
                    if (mode == activeKind) {
                        makeUnit(frontGfx, itemF, curX, curY, facing, 1, false);
                    }
                    waitFrames(1);
                }
                hideBoard = false;
            }
        } else {
            Archon.copyGrid(boardValue, targetBoardA);
            boardValue = shiftSlot;
            aiEnabled = false;
            running = true;
            hideBoard = true;
            while (!Archon.gridsEqual(boardValue, targetBoardA)) {
                boardValue = stepBoard(boardValue, targetBoardA);
                renderScreen(frontGfx);
                waitFrames(1);
            }
            hideBoard = false;
            Archon.copyGrid(targetBoardA, boardValue);
        }
        Archon.redrawAll = true;
        waitFrames(1);
        if (blockedB) {
            blockedB = false;
        }
        if (blackInCheck) {
            blackInCheck = false;
        }
        aiEnabled = false;
        running = true;
        freshStart = true;
        // Flipping finished hands the turn over before the winner check runs for this mode.
        finished = !finished;
        checkWinner(mode);
    }

    private static void placeTile() {
        // finished picks which cell is written: the cursor cell gets itemA, otherwise the threat
        // cell gets itemE. Each value comes from pieceValues for the placed tile.
        if (finished) {
            tiles[cursorCol][cursorCol2] = itemA;
            tileValues[cursorCol][cursorCol2] = pieceValues[itemA];
            return;
        }
        tiles[threatRow][threatCol] = itemE;
        tileValues[threatRow][threatCol] = pieceValues[itemE];
    }

    private void confirmMove() {
        // Both branches snap the animation position to its target. Only the non-finished branch
        // paints the moving piece straight away.
        if (finished) {
            animX = animTargetX;
            animY = animTargetY;
            gameFinished = true;
            if (captureMode) {
                captureMode = false;
            }
        } else {
            animX = animTargetX;
            animY = animTargetY;
            gameFinished = true;
            if (selectingA) {
                selectingA = false;
            }
            paintMovingPiece(frontGfx);
        }
        waitFrames(1);
        gamePhase = 20;
    }

    private void swapTiles() {
        // Tile and value are swapped together so that each tile keeps its own value. finished
        // picks the pending pair or the swap pair.
        if (finished) {
            byte tileTemp = tiles[slideX][slideY];
            int valueTemp = tileValues[slideX][slideY];
            tiles[slideX][slideY] = tiles[slideTargetX][slideTargetY];
            tileValues[slideX][slideY] = tileValues[slideTargetX][slideTargetY];
            tiles[slideTargetX][slideTargetY] = tileTemp;
            tileValues[slideTargetX][slideTargetY] = valueTemp;
        } else {
            byte tileTemp = tiles[swapRowA][swapColA];
            int valueTemp = tileValues[swapRowA][swapColA];
            tiles[swapRowA][swapColA] = tiles[swapRowB][swapColB];
            tileValues[swapRowA][swapColA] = tileValues[swapRowB][swapColB];
            tiles[swapRowB][swapColB] = tileTemp;
            tileValues[swapRowB][swapColB] = valueTemp;
        }
        waitFrames(1);
    }

    /**
     * Needs an exact coordinate match among the five buttons. Only the first match is highlighted.
     */
    private static boolean findButton(int x, int y) {
        for (int button = 0; button < 5; button++) {
            if (buttonX[button] == x && buttonY[button] == y) {
                drawUnitAt(frontGfx, button);
                return true;
            }
        }
        return false;
    }

    /**
     * Only tiles 7 and 17 have bonus slots; any other tile changes nothing.
     */
    private static void clearBonus(int tile) {
        if (tile == 7) {
            for (int slot = 0; slot < bonusSlotsA.length; slot++) {
                bonusSlotsA[slot] = 20;
            }
            return;
        }
        if (tile == 17) {
            for (int slot = 0; slot < bonusSlotsB.length; slot++) {
                bonusSlotsB[slot] = 20;
            }
            return;
        }
    }

   /**
    * Settles the fight on the cell at lastRow/lastCol once every slide offset is back to zero.
    * animTimer is the remaining value written for itemF and boardLimit the one written for
    * blackReserve. A side at zero or below loses the cell. If both reach zero, pendingAction goes
    * to activeKind and then back to 20 (with activeSide not 20), so the closing step empties the
    * cell.
    */
   private static void finishMove() {
      if (moveInProgress && dragDx == 0 && dragDy == 0 && altDx == 0 && altDy == 0 && !mirrorA && !blockedA) {
         moveInProgress = false;
         pendingAction = 20;
         if (boardLimit <= 0) {
            if(pendingAction == activeSide) {
               pendingAction = 20;
            }else {
               pendingAction = activeKind;
            }
            animating = false;
            levelIndex = 12;
            // Codes 8 and 18 stay on the cell only when blockedB is clear. The check after
            // clearBonus can still empty the cell.
            if (itemF != 8 && itemF != 18 || blockedB) {
               tiles[lastRow][lastCol] = lastUnitB;
            } else {
               tiles[lastRow][lastCol] = itemF;
            }

            clearBonus(blackPieceType);
            if ((itemF == 18 || itemF == 8) && lastUnitB != 16) {
               tiles[lastRow][lastCol] = 20;
               tileValues[lastRow][lastCol] = 0;
               animDone = true;
            }

            // blockedB overrides both the placement and the value: the cell becomes code 16 with
            // pieceValues[16].
            if (blockedB) {
               tileValues[lastRow][lastCol] = pieceValues[16];
               tiles[lastRow][lastCol] = 16;
            } else if (animTimer > pieceValues[itemF]) {
               tileValues[lastRow][lastCol] = pieceValues[itemF];
            } else {
               tileValues[lastRow][lastCol] = animTimer;
            }

            if (blackReserve != 8 && blackReserve != 18) {
               if (blackInCheck) {
                  itemA = 16;
               } else {
                  itemA = blackReserve;
               }
            }

            if (blackInCheck) {
               addItem((byte)16);
            } else {
               addItem(blackReserve);
            }

            // blockerCol stores a row index and blockerRow a column index, as tryDefendKing
            // assigns them, hence the crossed comparison. A marker on the contested cell is reset
            // to -1.
            if (blockerCol == lastRow && blockerRow == lastCol) {
               blockerCol = -1;
               blockerRow = -1;
            }

            if (blackReserve == 7 || blackReserve == 17) {
               enemyKingRow = -1;
               enemyKingCol = -1;
            }
         }

         if (animTimer <= 0) {
            if(pendingAction == activeKind) {
               pendingAction = 20;
            }else {
               pendingAction = activeSide;
            }
            animating = false;
            levelIndex = 12;
            if (blackReserve != 8 && blackReserve != 18 || blackInCheck) {
               tiles[lastRow][lastCol] = blackPieceType;
            } else {
               tiles[lastRow][lastCol] = blackReserve;
            }

            clearBonus(lastUnitB);
            if ((blackReserve == 18 || blackReserve == 8) && blackPieceType != 16) {
               tiles[lastRow][lastCol] = 20;
               tileValues[lastRow][lastCol] = 0;
               animDone = true;
            }

            if (blackInCheck) {
               tileValues[lastRow][lastCol] = pieceValues[16];
               tiles[lastRow][lastCol] = 16;
            } else if (boardLimit > pieceValues[blackReserve]) {
               tileValues[lastRow][lastCol] = pieceValues[blackReserve];
            } else {
               tileValues[lastRow][lastCol] = boardLimit;
            }

            if (itemF != 8 && itemF != 18) {
               if (blockedB) {
                  itemE = 16;
               } else {
                  itemE = itemF;
               }
            }

            if (blackTargetRow == lastRow && blackTargetCol == lastCol) {
               blackTargetRow = -1;
               blackTargetCol = -1;
            }

            if (itemF == 7 || itemF == 17) {
               guardRow = -1;
               guardCol = -1;
            }
         }

         // Codes 18 and 8 put 17 or 7 back on the move's origin. currentCol holds that cell's x
         // index and currentRow its y index.
         if (blackReserve == 18 || itemF == 18) {
            tiles[currentCol][currentRow] = 17;
         } else if (blackReserve == 8 || itemF == 8) {
            tiles[currentCol][currentRow] = 7;
         }

         // After this, the contested cell never keeps code 8 or 18.
         if (tiles[lastRow][lastCol] == 18 || tiles[lastRow][lastCol] == 8) {
            tiles[lastRow][lastCol] = 20;
            tileValues[lastRow][lastCol] = 0;
         }

         gamePhase = 677;
         // pendingAction is still 20 when neither branch reassigned it or when both did. In both
         // cases the contested cell ends empty.
         if(pendingAction == 20) {
            tiles[lastRow][lastCol] = 20;
            tileValues[lastRow][lastCol] = 0;
         }
      }

   }

   /**
    * Picks and starts the computer's move. Scripted strategies come first. Otherwise a move is
    * drawn from the ranked list, favouring the top entry by how far it leads.
    */
   private void planAiTurn() {
      if (!gameWon && !endSignal && !drawn && !queued) {
         analyzeBoard();
         hintsEnabled = true;
         if (tryStrategies()) {
            return;
         }

         hintsEnabled = false;
         scoreSquares(activeKind);
         computeCandidates();
         int index;
         // The lead sets the odds. With moveSpeed 10 and scores 30 and 25, the lead is 5, so the
         // top move is taken when the roll 0..9 is at most 5, six times in ten. A wider lead or a
         // smaller moveSpeed makes the choice more predictable.
         if (Math.abs(random.nextInt()) % moveSpeed <= bestScores[0] - bestScores[1]) {
            index = 0;
         } else if (moveCount > 1 && Math.abs(random.nextInt()) % moveSpeed <= bestScores[1] - bestScores[2]) {
            index = 1;
         } else {
            index = Math.min(Math.abs(random.nextInt() % moveSpeed), moveCount - 1);
         }

         // bestRowFrom and bestRowTo hold x indices, so they land in currentCol and lastRow. The
         // move fields cross row and column names throughout.
         currentCol = bestRowFrom[index];
         currentRow = bestColFrom[index];
         lastRow = goalCol = bestRowTo[index];
         lastCol = goalRow = bestColTo[index];
         // The moving piece and its value are copied before the source cell is emptied below.
         // checkMove runs while the piece still stands on its source.
         capturedPiece = tiles[currentCol][currentRow];
         capturedHealth = tileValues[currentCol][currentRow];
         checkMove(currentCol, currentRow, lastRow, lastCol, false);
         tiles[currentCol][currentRow] = 20;
         tileValues[currentCol][currentRow] = 0;
         // Screen position is 1 plus 14 px per x step, and 12 px per y step. An x index of 3 gives
         // 43.
         animX = 1 + currentCol * 14;
         animY = 0 + currentRow * 12;
         animTargetX = 1 + lastRow * 14;
         animTargetY = 0 + lastCol * 12;
         bonusHeld = true;
         gameFinished = false;
      }
   }

   /**
    * Tries the scripted strategies in fixed priority order. The first that succeeds records its
    * number in gamePhase and retires itself in otherSet. Strategies are only tried while
    * guardRow/guardCol is set and the black target is not on that cell.
    */
   private boolean tryStrategies() {
      if (guardRow >= 0 && guardCol >= 0 && (blackTargetRow != guardRow || blackTargetCol != guardCol)) {
         if (tryDefendKing()) {
            gamePhase = 0;
            otherSet[0] = 20;
            return true;
         } else if (hasAttackTarget()) {
            Archon.copyGrid(boardValue, backupBoard);

            // The backup holds the board values negated, except cells holding 7 or -7, which keep
            // the copied value. So 3 becomes -3 and -7 stays -7.
            for (int row = 0; row < 9; row++) {
               for (int col = 0; col < 9; col++) {
                  if (boardValue[row][col] != 7 && boardValue[row][col] != -7) {
                     backupBoard[row][col] = (byte) (-boardValue[row][col]);
                  }
               }
            }

            gamePhase = 3;
            otherSet[3] = 20;
            return true;
         } else if (tryGuardMove()) {
            gamePhase = 6;
            otherSet[6] = 20;
            lastMoveCastled = true;
            boardLocked = true;
            currentCol = guardRow;
            currentRow = guardCol;
            animX = 1 + currentCol * 14;
            animY = 0 + currentRow * 12;
            lastRow = targetRowB;
            lastCol = targetColB;
            animTargetX = 1 + lastRow * 14;
            animTargetY = 0 + lastCol * 12;
            // Exactly one of lastMoveCastled and boardLocked ends true. checkMove success clears
            // lastMoveCastled, failure clears boardLocked.
            if (checkMove(currentCol, currentRow, lastRow, lastCol, false)) {
               lastMoveCastled = false;
            } else {
               boardLocked = false;
            }

            bonusHeld = true;
            return true;
         } else if (tryBestMove()) {
            gamePhase = 2;
            otherSet[2] = 20;
            currentCol = (byte)bestFromRow;
            currentRow = (byte)bestFromCol;
            lastRow = goalCol = (byte)bestToRow;
            lastCol = goalRow = (byte)bestToCol;
            capturedPiece = tiles[bestFromRow][bestFromCol];
            capturedHealth = tileValues[bestFromRow][bestFromCol];
            // These are per-code tables. Every piece sharing this code sees frameCount 2 and owner
            // 8 until the originals kept in savedByteA/B are restored.
            savedByteA = frameCounts[capturedPiece];
            savedByteB = pieceOwner[capturedPiece];
            frameCounts[capturedPiece] = 2;
            pieceOwner[capturedPiece] = 8;
            checkMove(bestFromRow, bestFromCol, bestToRow, bestToCol, false);
            tiles[bestFromRow][bestFromCol] = 20;
            tileValues[bestFromRow][bestFromCol] = 0;
            animX = 1 + bestFromRow * 14;
            animY = 0 + bestFromCol * 12;
            animTargetX = 1 + bestToRow * 14;
            animTargetY = 0 + bestToCol * 12;
            bonusHeld = true;
            gameFinished = false;
            return true;
         } else if (tryRetreat()) {
            gamePhase = 5;
            otherSet[5] = 20;
            return true;
         } else if (tryPickTarget()) {
            gamePhase = 1;
            otherSet[1] = 20;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Picks a cell for blockerCol (row) and blockerRow (column). It only proceeds when the centre
    * value boardValue[4][4] is in the active kind's set: -4, -2, 1, 3, 5 for kind 0 and -5, -3,
    * -1, 2, 4 for kind 1. hasAttackTarget uses the opposite sets.
    */
   private static boolean tryDefendKing() {
      if (otherSet[0] != 0) {
         return false;
      } else if ((activeKind != 0 || boardValue[4][4] != -4 && boardValue[4][4] != -2 && boardValue[4][4] != 1 && boardValue[4][4] != 3 && boardValue[4][4] != 5) && (activeKind != 1 || boardValue[4][4] != -5 && boardValue[4][4] != -3 && boardValue[4][4] != -1 && boardValue[4][4] != 2 && boardValue[4][4] != 4)) {
         return false;
      } else if (!isSpecialCell(enemyKingRow, enemyKingCol) && enemyKingRow > -1 && enemyKingCol > -1) {
         blockerCol = enemyKingRow;
         blockerRow = enemyKingCol;
         return true;
      } else if (activeSet[3] == 3 && otherSet[3] != 3) {
         return false;
      } else if (Math.abs(random.nextInt()) % 4 + 1 > advanceCount) {
         if (Math.abs(random.nextInt()) % 4 == 0) {
            // The sign of a random int picks the scan direction, from (8,8) backwards or from
            // (0,0) forwards, so which match is found first varies.
            if (random.nextInt() < 0) {
               for(int row = 8; row >= 0; --row) {
                  for(int col = 8; col >= 0; --col) {
                     if (((tiles[row][col] == 12 || tiles[row][col] == 16) && activeKind == 0 && (boardValue[row][col] == 7 || boardValue[row][col] == 6 || boardValue[row][col] == boardValue[4][4]) || activeKind == 1 && (boardValue[row][col] == -7 || boardValue[row][col] == -6 || boardValue[row][col] == boardValue[4][4]) && (tiles[row][col] == 1 || tiles[row][col] == 4)) && !isSpecialCell(row, col)) {
                        blockerCol = (byte)row;
                        blockerRow = (byte)col;
                        return true;
                     }
                  }
               }

               return false;
            } else {
               for(int row = 0; row < 9; ++row) {
                  for(int col = 0; col < 9; ++col) {
                     if (((tiles[row][col] == 12 || tiles[row][col] == 16) && activeKind == 0 && (boardValue[row][col] == 7 || boardValue[row][col] == 6 || boardValue[row][col] == boardValue[4][4]) || activeKind == 1 && (boardValue[row][col] == -7 || boardValue[row][col] == -6 || boardValue[row][col] == boardValue[4][4]) && (tiles[row][col] == 1 || tiles[row][col] == 4)) && !isSpecialCell(row, col)) {
                        blockerCol = (byte)row;
                        blockerRow = (byte)col;
                        return true;
                     }
                  }
               }

               return false;
            }
         } else {
            return false;
         }
      } else {
         int best = 0;
         int bestValue = 0;

         // Otherwise, the advance cell whose piece has the highest pieceValues entry wins.
         for(int index = 0; index < advanceCount; ++index) {
            if (pieceValues[tiles[pendingBytesA[index]][pendingBytesB[index]]] > bestValue && !isSpecialCell(pendingBytesA[index], pendingBytesB[index])) {
               bestValue = pieceValues[tiles[pendingBytesA[index]][pendingBytesB[index]]];
               best = index;
            }
         }

         blockerCol = pendingBytesA[best];
         blockerRow = pendingBytesB[best];
         return true;
      }
   }

   private static boolean hasAttackTarget() {
      if (otherSet[3] != 3) {
         return false;
      } else if ((activeKind == 0 && boardValue[4][4] == -6 || activeKind == 1 && boardValue[4][4] == 6)) {
         if (blackTargetRow >= 0 && blackTargetCol >= 0) {
            return true;
         } else {
            return false;
         }
      } else if ((activeKind != 0 || boardValue[4][4] != -5 && boardValue[4][4] != -3 && boardValue[4][4] != -1 && boardValue[4][4] != 2 && boardValue[4][4] != 4) && (activeKind != 1 || boardValue[4][4] != -4 && boardValue[4][4] != -2 && boardValue[4][4] != 1 && boardValue[4][4] != 3 && boardValue[4][4] != 5)) {
         return false;
      } else if (blackTargetRow >= 0 && blackTargetCol >= 0) {
         if (activeSet[3] == 3) {
            return false;
         } else {
            return true;
         }
      } else if (blockerCol > -1 && blockerRow > -1) {
         return true;
      } else if (otherSet[0] == 0) {
         return false;
      } else if (activeSet[0] == 0) {
         return false;
      } else if (activeSet[3] == 3) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Sets targetRowB/targetColB. The enemy king cell is preferred when it is known, not special,
    * and not the blocker cell.
    */
   private static boolean tryGuardMove() {
      if (otherSet[6] != 6) {
         return false;
      } else if (!isSpecialCell(enemyKingRow, enemyKingCol) && (enemyKingRow != blockerCol || enemyKingCol != blockerRow) && enemyKingRow > -1 && enemyKingCol > -1) {
         if (enemyKingRow == blockerCol && enemyKingCol == blockerRow) {
            if ((activeSide == 0 && boardValue[enemyKingRow][enemyKingCol] < -3 || activeSide == 1 && boardValue[enemyKingRow][enemyKingCol] > 3)) {
               targetRowB = enemyKingRow;
               targetColB = enemyKingCol;
               return true;
            } else {
               return false;
            }
         } else {
            targetRowB = enemyKingRow;
            targetColB = enemyKingCol;
            return true;
         }
      } else if (Math.abs(random.nextInt()) % 4 + 1 > advanceCount) {
         if (Math.abs(random.nextInt()) % 4 == 0) {
            for(int row = 0; row < 9; ++row) {
               for(int col = 0; col < 9; ++col) {
                  // Matches kind 0 cells with boardValue above 3 holding 16 or 12, or kind 1 cells
                  // with boardValue below -3 holding 1 or 4. Special cells and the blocker cell
                  // are skipped.
                  if (!((activeKind != 0 || boardValue[row][col] <= 3 || tiles[row][col] != 16 && tiles[row][col] != 12) && (activeKind != 1 || boardValue[row][col] >= -3 || tiles[row][col] != 1 && tiles[row][col] != 4)) && !isSpecialCell(row, col) && (row != blockerCol || col != blockerRow)) {
                     targetRowB = (byte)row;
                     targetColB = (byte)col;
                     return true;
                  }
               }
            }

            return false;
         } else {
            return false;
         }
      } else {
         for(int index = 0; index < advanceCount; ++index) {
            // Side 0 takes the first advance cell with boardValue below -3; side 1 takes the first
            // above 3.
            if (activeSide == 0 && boardValue[pendingBytesA[index]][pendingBytesB[index]] < -3 || activeSide == 1 && boardValue[pendingBytesA[index]][pendingBytesB[index]] > 3) {
               targetRowB = pendingBytesA[index];
               targetColB = pendingBytesB[index];
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Fills bestFrom/bestTo. It first tries to send a candidate onto the enemy king cell, then, one
    * time in four, a piece from the home row.
    */
   private boolean tryBestMove() {
      if (otherSet[2] != 2) {
         return false;
      } else {
         int base = 0;
         int chance = 0;
         if (!isSpecialCell(enemyKingRow, enemyKingCol) && enemyKingRow > -1 && enemyKingCol > -1 && (blockerCol != enemyKingRow || blockerRow != enemyKingCol || activeSide == 0 && boardValue[enemyKingRow][enemyKingCol] < -3 || activeSide == 1 && boardValue[enemyKingRow][enemyKingCol] > 3)) {
            for(int candidate = 0; candidate < candidateCount; ++candidate) {
               byte piece;
               // Only the listed codes qualify, only off special cells, and only when checkMove
               // returns false for that jump.
               if (((piece = tiles[candidateRows[candidate]][candidateCols[candidate]]) == 3 || piece == 2 || piece == 1 || piece == 4 || piece == 6 || piece == 10 || piece == 16 || piece == 12 || piece == 15 || piece == 11) && !isSpecialCell(candidateRows[candidate], candidateCols[candidate]) && !checkMove(candidateRows[candidate], candidateCols[candidate], enemyKingRow, enemyKingCol, false)) {
                  if (activeKind == 0) {
                     chance -= boardValue[candidateRows[candidate]][candidateCols[candidate]] * 10;
                  } else {
                     chance += boardValue[candidateRows[candidate]][candidateCols[candidate]] * 10;
                  }

                  // The odds build up along the list. For kind 0, a candidate on boardValue -2
                  // adds 20, so a roll of 0..99 succeeds below 20. Each miss adds 10 more, so
                  // later candidates become likelier.
                  if (Math.abs(random.nextInt()) % 100 < chance) {
                     bestToRow = enemyKingRow;
                     bestToCol = enemyKingCol;
                     bestFromRow = candidateRows[candidate];
                     bestFromCol = candidateCols[candidate];
                     return true;
                  }

                  chance += 10;
               }
            }
         }

         // The home row is 0 for kind 0 and 8 for kind 1. One random column in it is examined, and
         // an empty cell ends the attempt.
         if (Math.abs(random.nextInt()) % 4 == 0) {
            int row;
            if (activeKind == 0) {
               row = 0;
            } else {
               row = 8;
            }

            int col = Math.abs(random.nextInt()) % 9;
            if (tiles[row][col] == 20) {
               return false;
            } else if (cellOwner[tiles[row][col]] == activeKind && !isSpecialCell(row, col)) {
               if (tiles[row][col] != 15 && tiles[row][col] != 2) {
                  // Codes 10, 3, 6 and 11 go straight along the column to the far row. That cell
                  // must be owned by activeSide, with boardValue above 4 for kind 0 or below -4
                  // for kind 1.
                  if (tiles[row][col] == 10 || tiles[row][col] == 3 || tiles[row][col] == 6 || tiles[row][col] == 11) {
                     if (activeKind == 0) {
                        if (cellOwner[tiles[8][col]] == activeSide && boardValue[8][col] > 4) {
                           bestToRow = 8;
                           bestToCol = col;
                           bestFromRow = row;
                           bestFromCol = col;
                           return true;
                        }
                     } else if (cellOwner[tiles[0][col]] == activeSide && boardValue[0][col] < -4) {
                        bestToRow = 0;
                        bestToCol = col;
                        bestFromRow = row;
                        bestFromCol = col;
                        return true;
                     }
                  }
               } else {
                  // Codes 15 and 2 try, half the time, the best far-row target: rows 7 and 8 for
                  // kind 0, row 0 only for kind 1. A best total of 47 or less gives up.
                  if (random.nextInt() < 0) {
                     int best = 0;
                     if(activeKind == 0) {
                        for(int targetRow = 7; targetRow < 9; ++targetRow) {
                           for(int targetCol = 0; targetCol < 9; ++targetCol) {
                              if (scoreMove(row, col, targetRow, targetCol) + positionBonus[row][col] > best && !isSpecialCell(targetRow, targetCol)) {
                                 best = scoreMove(row, col, targetRow, targetCol) + positionBonus[row][col];
                              }
                           }
                        }

                        if (best <= 47) {
                           return false;
                        }

                        for(int targetRow = 7; targetRow < 9; ++targetRow) {
                           for(int targetCol = 0; targetCol < 9; ++targetCol) {
                              if (scoreMove(row, col, targetRow, targetCol) + positionBonus[row][col] == best && !isSpecialCell(targetRow, targetCol)) {
                                 bestToRow = targetRow;
                                 bestToCol = targetCol;
                                 bestFromRow = row;
                                 bestFromCol = col;
                                 return true;
                              }
                           }
                        }
                     }else {
                        for(int targetRow = 0; targetRow < 1; ++targetRow) {
                           for(int targetCol = 0; targetCol < 9; ++targetCol) {
                              if (scoreMove(row, col, targetRow, targetCol) + positionBonus[row][col] > best && !isSpecialCell(targetRow, targetCol)) {
                                 best = scoreMove(row, col, targetRow, targetCol) + positionBonus[row][col];
                              }
                           }
                        }

                        if (best <= 47) {
                           return false;
                        }

                        for(int targetRow = 0; targetRow < 1; ++targetRow) {
                           for(int targetCol = 0; targetCol < 9; ++targetCol) {
                              if (scoreMove(row, col, targetRow, targetCol) + positionBonus[row][col] == best && !isSpecialCell(targetRow, targetCol)) {
                                 bestToRow = targetRow;
                                 bestToCol = targetCol;
                                 bestFromRow = row;
                                 bestFromCol = col;
                                 return true;
                              }
                           }
                        }
                     }

                     return false;
                  }

                  return false;
               }
            } else {
               return false;
            }
         }

         return false;
      }
   }

   /**
    * Sets itemE to the first code of the kind's pair that no candidate cell holds: 1 then 4 for
    * kind 0, 12 then 16 for kind 1. If both codes are held, it fails. It then searches near the
    * guard cell for the empty square with the best positive score and stores it in
    * threatRow/threatCol.
    */
   private static boolean tryRetreat() {
      if (otherSet[5] != 5) {
         return false;
      } else {
         itemE = 20;
         if (activeKind == 0) {
            itemE = 1;

            int index;
            for(index = 0; index < candidateCount; ++index) {
               if (tiles[candidateRows[index]][candidateCols[index]] == itemE) {
                  itemE = 20;
               }
            }

            if (itemE == 20) {
               itemE = 4;

               for(index = 0; index < candidateCount; ++index) {
                  if (tiles[candidateRows[index]][candidateCols[index]] == itemE) {
                     itemE = 20;
                  }
               }
            }
         } else {
            itemE = 12;

            int index;
            for(index = 0; index < candidateCount; ++index) {
               if (tiles[candidateRows[index]][candidateCols[index]] == itemE) {
                  itemE = 20;
               }
            }

            if (itemE == 20) {
               itemE = 16;

               for(index = 0; index < candidateCount; ++index) {
                  if (tiles[candidateRows[index]][candidateCols[index]] == itemE) {
                     itemE = 20;
                  }
               }
            }
         }

         if (itemE == 20) {
            return false;
         } else {
            int best = 0;

            // Upper bounds are exclusive, so only guardRow-1..guardRow and guardCol-1..guardCol
            // are tried. A guard at (4,4) checks (3,3), (3,4), (4,3) and (4,4). The cell must be
            // empty and on the kind's side of boardValue: positive for kind 0, negative for kind
            // 1.
            for(int row = Math.max(guardRow - 1, 0); row < Math.min(guardRow + 1, 9); ++row) {
               for(int col = Math.max(guardCol - 1, 0); col < Math.min(guardCol + 1, 9); ++col) {
                  if (tiles[row][col] == 20 && scoreMove(guardRow, guardCol, row, col) > best && (activeKind == 0 && boardValue[row][col] > 0 || activeKind == 1 && boardValue[row][col] < 0) && !isSpecialCell(row, col)) {
                     best = scoreMove(guardRow, guardCol, row, col);
                     threatRow = (byte)row;
                     threatCol = (byte)col;
                  }
               }
            }

            if (best < 1) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   /**
    * Takes the first non-special candidate holding 7, 1 or 4 (kind 0), or 17 or 12 (kind 1), with
    * a value below 60. Its position goes to hoverX/hoverY.
    */
   private static boolean tryPickTarget() {
      if (otherSet[1] != 1) {
         return false;
      } else if (activeKind == 0) {
         for(int index = 0; index < candidateCount; ++index) {
            if (!isSpecialCell(candidateRows[index], candidateCols[index]) && (tiles[candidateRows[index]][candidateCols[index]] == 7 || tiles[candidateRows[index]][candidateCols[index]] == 1 || tiles[candidateRows[index]][candidateCols[index]] == 4) && tileValues[candidateRows[index]][candidateCols[index]] < 60) {
               hoverX = candidateRows[index];
               hoverY = candidateCols[index];
               return true;
            }
         }

         return false;
      } else {
         for(int index = 0; index < candidateCount; ++index) {
            if (!isSpecialCell(candidateRows[index], candidateCols[index]) && (tiles[candidateRows[index]][candidateCols[index]] == 17 || tiles[candidateRows[index]][candidateCols[index]] == 12) && tileValues[candidateRows[index]][candidateCols[index]] < 60) {
               hoverX = candidateRows[index];
               hoverY = candidateCols[index];
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Rebuilds the ranked move list from scratch. Scores are zeroed and coordinates set to -1. Then
    * every destination that checkMove accepts for each candidate is scored, except staying in
    * place and candidates on the black target cell.
    */
   private void computeCandidates() {
      int base = 0;

      int candidateIndex;
      for(candidateIndex = 0; candidateIndex < bestScores.length; ++candidateIndex) {
         bestScores[candidateIndex] = 0;
         bestRowFrom[candidateIndex] = -1;
         bestColFrom[candidateIndex] = -1;
         bestRowTo[candidateIndex] = -1;
         bestColTo[candidateIndex] = -1;
      }

      moveCount = 0;

      for(candidateIndex = 0; candidateIndex < candidateCount; ++candidateIndex) {
         if (blackTargetRow != candidateRows[candidateIndex] || blackTargetCol != candidateCols[candidateIndex]) {
            for(int row = 0; row < 9; ++row) {
               for(int col = 0; col < 9; ++col) {
                  if (checkMove(candidateRows[candidateIndex], candidateCols[candidateIndex], row, col, false) && (candidateRows[candidateIndex] != row || candidateCols[candidateIndex] != col)) {
                     int score = scoreMove(candidateRows[candidateIndex], candidateCols[candidateIndex], row, col);
                     addCandidateMove(candidateRows[candidateIndex], candidateCols[candidateIndex], row, col, score);
                  }
               }
            }
         }
      }

   }

   /**
    * Scores a candidate move.
    *
    * @param fromRow  Source row
    * @param fromCol  Source column
    * @param toRow    Destination row
    * @param toCol    Destination column
    *
    * @return Evaluated score for this move
    */
   private static int scoreMove(int fromRow, int fromCol, int toRow, int toCol) {
      // Leaving a special cell for an ordinary one while doubleThreat is set scores only by the
      // destination's boardValue v: (v+7)/2 for kind 0 and (7-v)/2 for kind 1. So v=3 gives 5 or
      // 2. Landing on an activeSide cell adds moveSpeed.
      if (doubleThreat && isSpecialCell(fromRow, fromCol) && !isSpecialCell(toRow, toCol)) {
         int value;
         if (activeKind == 1) {
            value = 0 + (7 - boardValue[toRow][toCol]) / 2;
         } else {
            value = 0 + (boardValue[toRow][toCol] + 7) / 2;
         }

         if (cellOwner[tiles[toRow][toCol]] == activeSide) {
            value += moveSpeed;
         }

         return value;
      } else {
         // For a destination owned by activeSide, the score starts from the positional bonus plus
         // the missing value (full pieceValues minus current tileValues). Bonus 4, full 10 and
         // current 6 give 8. Then kingPenalty is subtracted and a boardValue term is added,
         // halved, or quartered when Archon.difficulty is 2.
         int score = positionBonus[toRow][toCol];
         if (cellOwner[tiles[toRow][toCol]] == activeSide) {
            int value = score + (pieceValues[tiles[toRow][toCol]] - tileValues[toRow][toCol]);
            if (cellOwner[tiles[toRow][toCol]] != activeSide) {
               value -= 5;
            }

            int adjusted = value - kingPenalty;

            int positional;
            if (Archon.difficulty == 2) {
               if (activeKind == 1) {
                  positional = adjusted + (7 - boardValue[toRow][toCol]) / 4;
               } else {
                  positional = adjusted + (boardValue[toRow][toCol] + 7) / 4;
               }
            } else if (activeKind == 1) {
               positional = adjusted + (7 - boardValue[toRow][toCol]) / 2;
            } else {
               positional = adjusted + (boardValue[toRow][toCol] + 7) / 2;
            }

            score = positional;
            score += homeSquareBonus(toRow, toCol);
            if (captureBonusMode) {
               score += pieceValues[tiles[fromRow][fromCol]] - pieceValues[tiles[toRow][toCol]];
            }
         } else if (cellOwner[tiles[toRow][toCol]] != 20) {
            return 0;
         }

         // The result is the gain over the source cell's positional bonus. A bonus of 6 at the
         // destination and 4 at the source gives 2.
         return score - positionBonus[fromRow][fromCol];
      }
   }

        private static void analyzeBoard()
    {
        // -1 marks a missing leader. isAdjacent rejects it and finishSelection falls back on it.
        guardRow = -1;
        guardCol = -1;
        enemyKingRow = -1;
        enemyKingCol = -1;
        candidateCount = 0;
        enemyCount = 0;
        doubleThreat = false;
        captureBonusMode = false;
        int ownOnPowerPoints = 0;
        int enemyOnPowerPoints = 0;
        advanceCount = 0;
        // Scans the whole 9x9 board. The own and enemy lists and the threat list must each hold
        // every piece of one side.
        for(int row = 0; row < 9; row++)
            for(int col = 0; col < 9; col++)
            {
                if(cellOwner[tiles[row][col]] == activeKind)
                {
                    // pieces 7 and 17 are the two sides' leaders
                    if(tiles[row][col] == 7 && activeKind == 0 || tiles[row][col] == 17 && activeKind == 1)
                    {
                        guardRow = (byte)row;
                        guardCol = (byte)col;
                    }
                    candidateRows[candidateCount] = row;
                    candidateCols[candidateCount] = col;
                    candidateCount++;
                    if(isSpecialCell(row, col))
                        ownOnPowerPoints++;
                    continue;
                }
                if(cellOwner[tiles[row][col]] != activeSide)
                    continue;
                if(tiles[row][col] == 7 && activeSide == 0 || tiles[row][col] == 17 && activeSide == 1)
                {
                    enemyKingRow = (byte)row;
                    enemyKingCol = (byte)col;
                }
                enemyRows[enemyCount] = row;
                enemyCols[enemyCount] = col;
                enemyCount++;
                if(isSpecialCell(row, col))
                    enemyOnPowerPoints++;
                // Threats are chosen enemy piece types past the middle row toward the current
                // side's half. Row 4 itself never counts.
                if(activeKind == 1 && row > 4 && (tiles[row][col] == 7 || tiles[row][col] == 1 || tiles[row][col] == 4 || tiles[row][col] == 6) || activeKind == 0 && row < 4 && (tiles[row][col] == 17 || tiles[row][col] == 12 || tiles[row][col] == 16 || tiles[row][col] == 11))
                {
                    pendingBytesA[advanceCount] = (byte)row;
                    pendingBytesB[advanceCount] = (byte)col;
                    advanceCount++;
                }
            }

        // More than three pieces of one side on power points makes scoreSquares add 12 to every
        // power point.
        if(ownOnPowerPoints > 3 || enemyOnPowerPoints > 3)
            doubleThreat = true;
        if(enemyCount < 5 || candidateCount < 5)
            captureBonusMode = true;
        kingPenalty = candidateCount - enemyCount;
    }

        private static void scoreSquares(
                int side)
    {
        for(int row = 0; row < 9; row++)
        {
            for(int col = 0; col < 9; col++)
            {
                positionBonus[row][col] = shapeTable[row][col];
                // Shade runs -7..7. Outside mode 2, positive shade favours side 0. Shade 7 adds 7
                // for side 0 and 0 for side 1; shade -1 adds 4 for side 1, because division
                // truncates toward zero.
                if(Archon.difficulty != 2)
                    if(side == 1)
                        positionBonus[row][col] += (7 - boardValue[row][col]) / 2;
                    else
                        positionBonus[row][col] += (boardValue[row][col] + 7) / 2;
                positionBonus[row][col] += homeSquareBonus(row, col);
                // Non-extreme shades shift the value by one more in the same direction.
                if(boardValue[row][col] != 7 && boardValue[row][col] != -7)
                    if(boardValue[row][col] > 0 && side == 0)
                        positionBonus[row][col]++;
                    else
                    if(boardValue[row][col] < 0 && side == 0)
                        positionBonus[row][col]--;
                    else
                    if(boardValue[row][col] > 0 && side == 1)
                        positionBonus[row][col]--;
                    else
                    if(boardValue[row][col] < 0 && side == 1)
                        positionBonus[row][col]++;
                if(doubleThreat && isSpecialCell(row, col))
                    positionBonus[row][col] += 12;
                // -30 keeps a square holding one of the side's own pieces near the bottom.
                if(cellOwner[tiles[row][col]] == side)
                    positionBonus[row][col] -= 30;
            }

        }

    }

        /**
         * Only squares (0,4) and (8,4) get a bonus. Outside mode 2 it shrinks as their state
         * changes: 4 changed entries give 1, 8 give -1.
         */
        private static int homeSquareBonus(
                int row, int col)
    {
        int bonus = 0;
        if(Archon.difficulty != 2)
        {
            if(row == 0 && col == 4)
                bonus = 3 - countChanged(bonusSlotsA) / 2;
            else
            if(row == 8 && col == 4)
                bonus = 3 - countChanged(bonusSlotsB) / 2;
        } else
        if(row == 0 && col == 4)
        {
            // In mode 2 the sign depends on activeKind, not on the side passed to scoreSquares.
            if(activeKind == 0)
                bonus = -countChanged(bonusSlotsA) / 2;
            else
                bonus = countChanged(bonusSlotsA) / 2;
        } else
        if(row == 8 && col == 4)
        {
            if(activeKind == 1)
                bonus = -countChanged(bonusSlotsB) / 2;
            else
                bonus = countChanged(bonusSlotsB) / 2;
        }
        return bonus;
    }

        // counts the entries that no longer hold their own index
        private static int countChanged(
                byte values[])
    {
        int count = 0;
        // Entry i counts when it no longer equals i; {0,1,5,3} gives 1.
        for(int index = 0; index < values.length; index++)
            if(values[index] != index)
                count++;

        return count;
    }

        // keeps the candidate moves sorted by descending score
        private static boolean addCandidateMove(
                int fromRow, int fromCol, int toRow, int toCol, int score)
    {
        // The newcomer overwrites the lowest entry, so it is dropped if it scores below that
        // entry; an equal score still replaces it.
        if(score < bestScores[bestScores.length - 1])
            return false;
        bestScores[bestScores.length - 1] = (byte)score;
        bestRowFrom[bestScores.length - 1] = (byte)fromRow;
        bestColFrom[bestScores.length - 1] = (byte)fromCol;
        bestRowTo[bestScores.length - 1] = (byte)toRow;
        bestColTo[bestScores.length - 1] = (byte)toCol;
        // One insertion-sort pass over the whole list. Only the last entry is out of place, so it
        // moves up past every lower score and stays behind equal scores. Scores are stored as
        // bytes, so values outside -128..127 wrap.
        int slot = 0;
        for(int next = 1; next < bestScores.length; next++)
        {
            byte nextScore = bestScores[next];
            byte nextFromRow = bestRowFrom[next];
            byte nextFromCol = bestColFrom[next];
            byte nextToRow = bestRowTo[next];
            byte nextToCol = bestColTo[next];
            if(bestScores[slot] < nextScore)
            {
                do
                {
                    bestScores[slot + 1] = bestScores[slot];
                    bestRowFrom[slot + 1] = bestRowFrom[slot];
                    bestColFrom[slot + 1] = bestColFrom[slot];
                    bestRowTo[slot + 1] = bestRowTo[slot];
                    bestColTo[slot + 1] = bestColTo[slot];
                } while(--slot >= 0 && bestScores[slot] < nextScore);
                slot++;
                bestScores[slot] = nextScore;
                bestRowFrom[slot] = nextFromRow;
                bestColFrom[slot] = nextFromCol;
                bestRowTo[slot] = nextToRow;
                bestColTo[slot] = nextToCol;
            }
            slot = next;
        }

        // moveCount counts accepted candidates but never exceeds the list length.
        moveCount = Math.min(moveCount + 1, bestScores.length);
        return true;
    }

        /**
         * Pixel x to the nearest arena column. Column c starts at x = 1 + 14*c, and halfway rounds
         * up: x = 21 gives 1, x = 22 gives 2.
         */
        private static int cellX(
                int x)
    {
        return (x - 1 + 7) / 14;
    }

        /**
         * Pixel y to the nearest arena row, with row r at y = 12*r: y = 5 gives 0, y = 6 gives 1.
         */
        private static int cellY(
                int y)
    {
        return (y + 0 + 6) / 12;
    }

        // direction of an enemy shot heading at the fighter, 20 if none
        private static int incomingShotDirection()
    {
        if(cellX == goalCellX)
        {
            if(dragDy > 0)
            {
                if(goalCellY < cellY)
                    return 1;
            } else
            if(dragDy < 0 && goalCellY > cellY)
                return 6;
        } else
        if(cellY == goalCellY)
            if(dragDx > 0)
            {
                if(goalCellX < cellX)
                    return 2;
            } else
            if(dragDx < 0 && goalCellX > cellX)
                return 5;
        return 20;
    }

        private static void updateFighterAi()
    {
        if(animTimer <= 0)
        {
            dragX2 = 0;
            dragY2 = 0;
            return;
        }
        updateCells();
        // Shot dodging and firing are decided at most once per thinkInterval. Steering and
        // state changes below run on every call.
        if(System.currentTimeMillis() - lastMoveTime > thinkInterval)
        {
            dir = incomingShotDirection();
            // A dodge happens only when the shot is heading at the fighter and no cell between
            // them blocks it.
            if(dir != 20 && clearLineDirection(goalCellX, goalCellY, cellX, cellY) != 20)
            {
                dodgeShot(dir);
                if(Archon.difficulty == 2)
                    setAiState(2, true);
                else
                    setAiState(2, false);
            } else
            if(pendingDir != 20)
            {
                // A shot chosen by the state machine on an earlier call is fired here, at the next
                // decision time, and then cleared whether or not it went off.
                if(fireShot(pendingDir))
                    setAiState(2, true);
                pendingDir = 20;
            }
            lastMoveTime = System.currentTimeMillis();
        }
        moveTowardTarget();
        switch(state)
        {
        default:
            break;

        case 0:
            if(direction != 20)
            {
                if(cooldown >= cooldownMax[itemF])
                {
                    // Sees the enemy in line with a full charge: attack with aggression*3 percent
                    // chance. Sees it in line without a charge: retreat.
                    if(Math.abs(random.nextInt()) % 100 < aggression * 3)
                        setAiState(1, true);
                } else
                {
                    setAiState(2, true);
                }
            } else
            if(cooldown >= cooldownMax[itemF] && Math.abs(random.nextInt()) % 100 < aggression)
                setAiState(1, true);
            break;

        case 1:
            if(canHitEnemy(direction))
                pendingDir = direction;
            else
            if(endX == destX && endY == destY)
                setAiState(1, true);
            else
            if(System.currentTimeMillis() - stateStart > nextDelay)
                if(Archon.difficulty != 2)
                    setAiState(2, true);
            break;

        case 2:
            if(endX == destX && endY == destY)
                setAiState(0, true);
            else
            if(Archon.difficulty == 1 && canHitEnemy(direction))
                pendingDir = direction;
            break;
        }
        // Facing follows the velocity, with x taking priority over y; with no velocity the old
        // facing is kept. Codes: 1 up, 2 left, 5 right, 6 down.
        if(dragX2 > 0)
            attackType2 = 5;
        else
        if(dragX2 < 0)
            attackType2 = 2;
        else
        if(dragY2 > 0)
            attackType2 = 6;
        else
        if(dragY2 < 0)
            attackType2 = 1;
        // fastRedraw is true when the position did not change since the previous call.
        if(endX == dispX && endY == dispY)
            fastRedraw = true;
        else
            fastRedraw = false;
        dispX = endX;
        dispY = endY;
    }

        private static boolean canHitEnemy(
                int direction)
    {
        // Needs a full charge and a real direction. The enemy must then be within attackRange along
        // the axis of fire.
        if(cooldown >= cooldownMax[itemF] && direction != 20)
        {
            int distanceX = Math.abs(endX - barTopA);
            int distanceY = Math.abs(endY - barTopB);
            if(direction == 1 || direction == 6)
                if(distanceY > attackRange[itemF])
                    return false;
            if(direction == 2 || direction == 5)
                if(distanceX > attackRange[itemF])
                    return false;
            // Type 4 and type 10 shots are range-limited by Manhattan distance (under 32 and 24
            // pixels). Types 5 and 13 also need the enemy within 3 pixels of the firing line.
            if(itemF == 4 || itemF == 10 || itemF == 5 || itemF == 13)
                if(itemF == 4)
                {
                    if(distanceX + distanceY >= 32)
                        return false;
                } else
                if(itemF == 10)
                {
                    if(distanceX + distanceY >= 24)
                        return false;
                } else
                if(itemF == 13)
                {
                    if(!(distanceX < attackRange[13] && distanceY < 4 || distanceY < attackRange[13] && distanceX < 4))
                        return false;
                } else
                if(itemF == 5)
                    if(!(distanceX < attackRange[5] && distanceY < 4 || distanceY < attackRange[5] && distanceX < 4))
                        return false;
            return true;
        } else
        {
            return false;
        }
    }

        private static boolean fireShot(
                int direction)
    {
        if(cooldown >= cooldownMax[itemF] && direction != 20)
        {
            // Firing poses use facing codes 9 to 14, that is 8 plus the direction.
            attackType2 = 8 + direction;
            attackTicks2 = 0;
            blockedA = true;
            cooldown = 0;
            altX = endX;
            altY = endY;
            dragX2 = 0;
            dragY2 = 0;
            Archon.redrawBackground = true;
            // Types 10 and 4 shots get no velocity. They start at phase 0 on the fighter's
            // position.
            if(itemF == 10 || itemF == 4)
            {
                animTimer2 = 0;
                return true;
            }
            switch(direction)
            {
            case 1:
                altDx = 0;
                altDy = -moveStep[itemF];
                return true;

            case 2:
                altDx = -moveStep[itemF];
                altDy = 0;
                return true;

            case 5:
                altDx = moveStep[itemF];
                altDy = 0;
                return true;

            case 6:
                altDx = 0;
                altDy = moveStep[itemF];
                return true;

            // Only the four straight directions 1, 2, 5, 6 can fire.
            case 3:
            case 4:
            default:
                return false;
            }
        } else
        {
            return false;
        }
    }

        private static void setAiState(
                int state, boolean pickTarget)
    {
        if(BoardCanvas.state != state)
        {
            BoardCanvas.state = state;
            stateStart = System.currentTimeMillis();
            // nextInt() may be negative, so the duration lies within base ± (spread - 1).
            // delayJitter must not be zero, or the long remainder throws
            // ArithmeticException.
            nextDelay = baseDelay + random.nextInt() % delayJitter;
        }
        if(BoardCanvas.state == 1 && pickTarget)
        {
            destX = barTopA;
            destY = barTopB;
            return;
        }
        if(BoardCanvas.state == 0)
            return;
        if(BoardCanvas.state == 2 && pickTarget)
        {
            int tries = 0;
            int column;
            int row;
            // Up to six random tries for a cell whose value is 3 or more, the same test
            // moveTowardTarget and clearLineDirection use for a cell that can be crossed. The
            // array is indexed [column][row].
            do
            {
                column = Math.abs(random.nextInt()) % boardCols;
                row = Math.abs(random.nextInt()) % boardCols2;
                destX = 1 + column * 14;
                destY = 0 + row * 12;
                tries++;
            } while(animFrame2[column][row] < 3 && tries < 6);
            // no free cell found: fall back to a cell on the arena edge
            if(animFrame2[column][row] < 3)
            {
                switch(Math.abs(random.nextInt()) % 4)
                {
                case 3:
                    column = Math.abs(random.nextInt()) % boardCols;
                    row = boardCols2 - 1;
                    break;

                case 2:
                    column = Math.abs(random.nextInt()) % boardCols;
                    row = 0;
                    break;

                case 1:
                    column = boardCols - 1;
                    row = Math.abs(random.nextInt()) % boardCols2;
                    break;

                case 0:
                    column = 0;
                    row = Math.abs(random.nextInt()) % boardCols2;
                    break;
                }
                // The fallback edge cell is used without checking its value.
                destX = 1 + column * 14;
                destY = 0 + row * 12;
            }
            return;
        }
    }

        private static boolean moveTowardTarget()
    {
        // The fighter only steers while none of its shots is in flight, unless it is type 10, or
        // game mode is 1 and the type is not 4.
        if(!blockedA && altDx == 0 && altDy == 0 || itemF == 10 || Archon.difficulty == 1 && itemF != 4)
        {
            // Each step is cut to the distance left, so the fighter lands exactly on the target.
            // updateFighterAi tests arrival by exact equality and would never see it otherwise.
            if(endX < destX)
            {
                // A horizontal move is only started when the neighbouring column in that direction
                // holds a value above 2.
                if(animFrame2[Math.min(boardCols - 1, cellX + 1)][cellY] > 2)
                    dragX2 = Math.min(maxSpeed[itemF], destX - endX);
            } else
            if(endX > destX)
            {
                if(animFrame2[Math.max(0, cellX - 1)][cellY] > 2)
                    dragX2 = Math.max(-maxSpeed[itemF], destX - endX);
            } else
            {
                dragX2 = 0;
            }
            if(endY < destY)
            {
                if(animFrame2[cellX][Math.min(boardCols2 - 1, cellY + 1)] > 2)
                    dragY2 = Math.min(maxSpeed[itemF], destY - endY);
            } else
            if(endY > destY)
            {
                if(animFrame2[cellX][Math.max(0, cellY - 1)] > 2)
                    dragY2 = Math.max(-maxSpeed[itemF], destY - endY);
            } else
            {
                dragY2 = 0;
            }
            if(endX == destX && endY == destY)
                return false;
            else
                return true;
        } else
        {
            return false;
        }
    }

        private static boolean stepLeft()
    {
        if(cellX > 0 && animFrame2[cellX - 1][cellY] > 2)
        {
            destX = 1 + 14 * (cellX - 1);
            return true;
        } else
        {
            return false;
        }
    }

        private static boolean stepRight()
    {
        if(cellX < boardCols - 1 && animFrame2[cellX + 1][cellY] > 2)
        {
            destX = 1 + 14 * (cellX + 1);
            // 113 = 1 + 14*8, so the target column never goes past 8.
            destX = Math.min(destX, 113);
            return true;
        } else
        {
            return false;
        }
    }

        private static boolean stepUp()
    {
        if(cellY > 0 && animFrame2[cellX][cellY - 1] > 2)
        {
            destY = 0 + 12 * (cellY - 1);
            return true;
        } else
        {
            return false;
        }
    }

        private static boolean stepDown()
    {
        if(cellY < boardCols2 - 1 && animFrame2[cellX][cellY + 1] > 2)
        {
            destY = 0 + 12 * (cellY + 1);
            // 96 = 12*8, so the target row never goes past 8.
            destY = Math.min(destY, 96);
            return true;
        } else
        {
            return false;
        }
    }

        private static void dodgeShot(
                int direction)
    {
        // For a shot along a column, step sideways away from the shot's x, then try the other
        // side. If both sides are blocked, retreat along the shot's path: down from 1, up from 6.
        switch(direction)
        {
        case 1:
        case 6:
            if(dragX > endX)
            {
                if(stepLeft())
                    return;
                if(stepRight())
                    return;
            } else
            {
                if(stepRight())
                    return;
                if(stepLeft())
                    return;
            }
            if(direction == 1)
                stepDown();
            else
                stepUp();
            break;

        case 2:
        case 5:
            if(dragY > endY)
            {
                if(stepUp())
                    return;
                if(stepDown())
                    return;
            } else
            {
                if(stepDown())
                    return;
                if(stepUp())
                    return;
            }
            // Same fallback for shots along a row: a shot from the left (2) sends the fighter
            // right.
            if(direction == 2)
                stepRight();
            else
                stepLeft();
            break;

        case 3:
        case 4:
        default:
            return;
        }
    }

        // direction from the first cell to the second along a free straight line, 20 if blocked
        private static int clearLineDirection(
                int fromX, int fromY, int toX, int toY)
    {
        // Diagonal pairs never count as a line.
        if(fromX != toX && fromY != toY)
            return 20;
        // After ordering the ends, swapped means the second cell had the smaller coordinate. So
        // the result is 1 (up) or 2 (left) rather than 6 or 5.
        boolean swapped = false;
        if(fromX > toX)
        {
            int swap = fromX;
            fromX = toX;
            toX = swap;
            swapped = true;
        }
        if(fromY > toY)
        {
            int swap = fromY;
            fromY = toY;
            toY = swap;
            swapped = true;
        }
        // Both end cells are checked too, so a line ending on a cell valued under 3 is blocked.
        // Identical cells give 6 when open.
        if(fromX == toX)
        {
            for(int y = fromY; y <= toY; y++)
                if(animFrame2[fromX][y] < 3)
                    return 20;

            if(swapped)
                return 1;
            else
                return 6;
        }
        for(int x = fromX; x <= toX; x++)
            if(animFrame2[x][fromY] < 3)
                return 20;

        if(swapped)
            return 2;
        else
            return 5;
    }

        /**
         * Must run before any decision in the same tick; every cell index and direction
         * come from here.
         */
        private static void updateCells()
    {
        targetCellX = cellX(barTopA);
        targetCellY = cellY(barTopB);
        cellX = cellX(endX);
        cellY = cellY(endY);
        goalCellX = cellX(dragX);
        goalCellY = cellY(dragY);
        direction = clearLineDirection(cellX, cellY, targetCellX, targetCellY);
    }

    /**
     * In every special mode the test reads cursorCol and cursorCol2, not the arguments. Only the
     * plain move check uses row and col. Power points are never selectable in these modes.
     */
    private boolean canSelectSquare(
            int row, int col)
    {
        if(actionB)
        {
            if(cellOwner[tiles[cursorCol][cursorCol2]] != 20 && !isSpecialCell(cursorCol, cursorCol2))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(actionA)
        {
            if(cellOwner[tiles[cursorCol][cursorCol2]] == activeKind && !isSpecialCell(cursorCol, cursorCol2))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(captureMode)
        {
            // Swap is two-step: first an opponent piece, then any square not holding an opponent
            // piece.
            if(boardLocked && cellOwner[tiles[cursorCol][cursorCol2]] != activeSide && !isSpecialCell(cursorCol, cursorCol2))
            {
                return true;
            }
            if(!boardLocked && cellOwner[tiles[cursorCol][cursorCol2]] == activeSide && !isSpecialCell(cursorCol, cursorCol2))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(huntMode)
        {
            if(cellOwner[tiles[cursorCol][cursorCol2]] == activeSide && !isSpecialCell(cursorCol, cursorCol2) && tileValues[cursorCol][cursorCol2] < pieceValues[tiles[cursorCol][cursorCol2]])
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(actionD)
        {
            if(cellOwner[tiles[cursorCol][cursorCol2]] == 20 && !isSpecialCell(cursorCol, cursorCol2) && isAdjacent(cursorCol, cursorCol2, enemyKingRow, enemyKingCol))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(actionC)
        {
            if(cellOwner[tiles[cursorCol][cursorCol2]] == activeKind && !isSpecialCell(cursorCol, cursorCol2))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            // Re-picking the selected square, or picking with nothing selected, is always allowed.
            if(boardLocked && (currentCol != row || currentRow != col))
            {
                return checkMove(currentCol, currentRow, row, col, false);
            }
            return true;
        }
    }

    private static void finishSelection(
            boolean done)
    {
        if(done)
        {
            dirtyCells[cursorCol][cursorCol2] = true;
            // After an any-piece or swap selection the cursor jumps to the enemy leader, if one
            // exists, and both modes end. Otherwise it returns to the stored selected square.
            if(!actionB && !captureMode || enemyKingRow < 0 || enemyKingCol < 0)
            {
                cursorCol = (byte)currentCol;
                cursorCol2 = (byte)currentRow;
            } else
            {
                cursorCol = enemyKingRow;
                cursorCol2 = enemyKingCol;
                actionB = false;
                captureMode = false;
            }
            colorMode = true;
            boardLocked = false;
        }
    }

        private static boolean isAdjacent(
                int row, int col, int otherRow, int otherCol)
    {
        // Off-board coordinates, such as a -1 leader position, give false. A square is never
        // adjacent to itself.
        if(row >= 0 && row <= 8 && col >= 0 && col <= 8 && otherRow >= 0 && otherRow <= 8 && otherCol >= 0 && otherCol <= 8)
        {
            if((Math.abs(row - otherRow) <= 1 && Math.abs(col - otherCol) <= 1) && (row != otherRow || col != otherCol))
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

        private static void drawChargeBar(
                Graphics graphics, int x, int y, int width, int height, int side)
    {
        // The bar is either full height or empty, filled from the bottom. The frame is one pixel
        // larger on each axis so the fill sits inside.
        int barHeight = height;
        graphics.setColor(115, 100, 100);
        graphics.drawRect(x, y, width + 1, height + 1);
        // Any side other than activeSide shows the fighter's charge.
        if(side == activeSide)
        {
            if(stepTimer < cooldownMax[blackReserve])
                barHeight = 0;
        } else
        if(cooldown < cooldownMax[itemF])
            barHeight = 0;
        if(barHeight > 0)
        {
            graphics.setColor(12, 255, 0);
            graphics.fillRect(x + 1, (y + height + 1) - barHeight, width, barHeight);
        }
    }

    static void releaseImages()
    {
        // Clears every slot so the images can be collected. The array keeps its length.
        for(int index = images.length; --index >= 0;)
            images[index] = null;

        System.gc();
    }

    private void showTransition(
            int screen)
    {
        // The flag is true only while renderFrame(1) draws over the cleared, full-screen clip. The
        // screen changes after that.
        loaded = true;
        frontGfx.setClip(0, 0, canvasWidth, canvasHeight);
        frontGfx.setColor(127, 127, 127);
        frontGfx.fillRect(0, 0, canvasWidth, canvasHeight);
        Archon.menuFont.drawStringIdCentered(frontGfx, 100, 0, 0, canvasWidth, canvasHeight);
        waitFrames(1);
        loaded = false;
        Archon.openMenu(screen);
    }
}
