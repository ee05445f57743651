import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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
  
  private int animX;
  private int animTargetX;
  private int animY;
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
   * One label is built for each entry of Strings.idsC, each prefixed by string 170. The buffer is
   * reused, so it must be emptied after each label.
   */
  static final String[] labels = new String[Strings.idsC.length];
  static {
    StringBuffer buf = new StringBuffer(24);
    for(int i = 0; i < labels.length; i++) {
      buf.append(Strings.getString(170));
      buf.append(Strings.getString(Strings.idsC[i]));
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
  static byte[][] tiles = new byte[9][9];
  static int[][] tileValues = new int[9][9];
  static byte[][] boardValue = new byte[9][9];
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

  static byte[] bonusSlotsA = new byte[7];
  static byte[] bonusSlotsB = new byte[7];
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
    private static byte[] bestScores = new byte[16];
    private static int moveCount = 0;
    static byte guardRow = -1;
    static byte guardCol = -1;
    static byte enemyKingRow = -1;
    static byte enemyKingCol = -1;
    private static int boxX = 0;
    private static int boxY = 0;
    static byte difficulty = 0;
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
   * This resets the static game state for a new game, using activeSide, enemySide and Archon.spare
   * as they stand when it is called. Value 20 is used throughout as the empty marker.
   */
  final void resetGame() {
    int randomSquares;
    resumed = false;
    MenuScreen.editIndex = 0;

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

    // A spare value other than 0, 1 or 2 changes none of these static settings, so the previous
    // game's values carry over.
    if (Archon.spare == 2) {
	moveSpeed = 7;
	aggression = 5;
	thinkInterval = 600;
    } else if (Archon.spare == 0) {
	moveSpeed = 5;
	aggression = 10;
	thinkInterval = 300;
    } else if (Archon.spare == 1) {
	moveSpeed = 3;
	aggression = 20;
	thinkInterval = 25;
    }

    // When spare is not 2, both arrays get 0-6, except that slot 4 is set empty (20) in the array
    // for side activeSide. When spare is 2, one whole array is emptied, chosen by activeKind.
    for (byte i = 0; i < bonusSlotsA.length; i++) {
      if (Archon.spare != 2) {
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
	if (Archon.spare == 2 && activeKind == 0) {
	  bonusSlotsA[i] = 20;
	  bonusSlotsB[i] = i;
	} else if (Archon.spare == 2 && activeKind == 1) {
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
}
