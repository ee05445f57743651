/*
 * Runs a two-sided board game on a 9x9 grid of lit squares. When a piece moves onto an opposing
 * piece, the two fight in real time in a separate arena. A background thread started by
 * startThread loops in run(): it paces frames to about 75 ms, asks for a repaint, and hands any
 * gamePhase other than 20 to runAction, which plays spell effects, battle endings and the end of
 * the game while blocking that thread. Painting goes through paint, drawFrame and renderScreen,
 * which draws the board or the arena, runs endTurn whenever playersTurn flips and starts the
 * computer's move through planAiTurn. Key events move the cursor, select pieces and arm spells,
 * with checkMove deciding each move, or steer the player's fighter during a fight. Almost all
 * state is static and shared by these paths, and saveGame and loadGame keep the piece, light and
 * health grids plus a settings record in a RecordStore.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so that this same canvas is the body of gameThread; startThread creates that
 * thread once and afterwards only wakes it.
 */
public final class BoardCanvas extends FullCanvas implements Runnable {
  /**
   * Compared with playersTurn by renderScreen on every frame. When the two are equal the turn has
   * just changed hands, so endTurn runs and this is flipped back out of step.
   */
  static boolean wasEnemyTurn = false;
  /**
   * Counts rounds: endTurn adds one each time playersTurn has just become false. Past 5 it pushes
   * spellMenuVisits to 99. It is saved as a single byte at state offset 30.
   */
  static int turnCount = 0;

  /**
   * Once true, endTurn stops copying the cursor into savedCursorCol/savedCursorRow and only
   * restores from them. endTurn sets it as the player's turn begins, and resetGame and reset clear
   * it.
   */
  static boolean cursorSaved = false;

  /**
   * lastFrameTime and frameDelay are shared by throttleFrame and waitFrames, so both pacing loops
   * measure from the same end of the last frame.
   */
  private static long lastFrameTime;
  private static long frameDelay;
  /**
   * Toggles between 0 and 1 on each unpaused game frame in drawFrame; animFrame moves on only when
   * it is 1, so animation runs at half the frame rate.
   */
  private static int pulseTick = 0 ;
  /**
   * setupArena starts each charge this far below the fighter's reloadTime. Charges rise by one per
   * unpaused frame, so the first shot is ready after 25 frames whatever the reload time.
   */
  private static int chargeOffset = 25;

  /**
   * Probe cells for the player fighter's corners, filled by updateMovement and read by
   * undoBlockedStep. updateMovement then reuses shotLeftCol, shotTopRow, rightCol and bottomRow
   * for the projectile probes.
   */
  private static int shotLeftCol;
  private static int shotTopRow;
  private static int leftCol;
  private static int topRow;
  private static int rightCol;
  private static int bottomRow;

  /**
   * Holds the text given to postMessage. While it is non-empty, drawStatus shows it in status line
   * A instead of the name of the piece under the cursor.
   */
  static StringBuffer messageBuffer = new StringBuffer(64);
  /**
   * True while the human side may move. Flipping it is how every turn ends; renderScreen notices
   * the change through wasEnemyTurn.
   */
  static boolean playersTurn;
  /**
   * Set when the moving piece has reached the last cell of its path; paintMovingPiece then places
   * it or starts a battle.
   */
  static boolean walkDone;
  /**
   * While true, updateBattle rebuilds the arena and the fighters before the next battle frame and
   * then clears it; endBattle, resetGame and reset set it again.
   */
  static boolean newBattle;
  static boolean battleEnded = false;
  /**
   * boardMode and inBattle pick the branch renderScreen draws. paintMovingPiece switches to the
   * battle on arrival and endBattle switches back.
   */
  static boolean boardMode = true;
  static boolean helpOpen;
  static boolean spellMenuOpen;
  static boolean inBattle;
  /**
   * True from the moment the player picks a piece until the move is made or refused; keyPressed
   * reads it to tell the first fire press from the second.
   */
  static boolean pieceSelected;
  /**
   * While true, renderScreen draws the sliding piece through paintMovingPiece and keyPressed
   * ignores board input.
   */
  static boolean pieceMoving;
  static boolean playerFiring;
  static boolean playerShapeshifter;
  static boolean gameWon;
  static boolean drawn;
  /**
   * Frames since the player's projectile pose began; drawArena ends the pose after the sixth
   * frame. enemyFireTicks does the same for the enemy.
   */
  static int playerFireTicks = 0;
  static int enemyFireTicks = 0;
  static boolean enemyFiring;
  static boolean enemyShapeshifter;
  static boolean gameLost;
  /**
   * teleportMode through reviveMode record which player spell is waiting for a target square.
   * castSpell sets them; keyPressed, checkMove and finishSelection clear them.
   */
  static boolean teleportMode;
  static boolean healMode;
  static boolean eclipseMode;
  static boolean imprisonMode;
  static boolean swapMode;
  static boolean summonMode;
  static boolean reviveMode;
  /**
   * Enemy-side counterparts for the computer's teleport, swap and summon, read by checkMove next
   * to the player flags.
   */
  private static boolean enemyTeleportMode;
  private static boolean enemySwapMode;
  private static boolean enemySummonMode;

  /**
   * Copied from Archon.screenWidth and screenHeight in the constructor. resetGame and reset place
   * the enemy's idle projectile just past this width.
   */
  static int canvasWidth;
  static int canvasHeight;
  
  /**
   * Board column and row under the cursor, 0 to 8. They are bytes because they go straight into
   * the save record at offsets 28 and 29.
   */
  static byte cursorCol;
  static byte cursorRow;
  /**
   * Where endTurn puts the cursor back at the start of each turn.
   */
  static byte savedCursorCol = 0;
  static byte savedCursorRow = 0;

  /**
   * currentCol/currentRow hold the cell the moving piece stands on. destCol/destRow hold the next
   * cell of its path and, after arrival, the contested cell. goalCol/goalRow hold the last cell of
   * the walk.
   */
  private static int currentCol;
  private static int currentRow;
  private static int destCol;
  private static int destRow;
  private static int goalCol;
  private static int goalRow;
  /**
   * helpType and helpPage pass the code under the cursor to the help menu; keyPressed uses 19 for
   * an empty square and 9 for a power point.
   */
  static int helpType;
  static int helpPage;
  /**
   * Animation step 0 to 3. drawUnit and drawPowerPoints show step 3 with frame 1, giving a 0, 1,
   * 2, 1 cycle.
   */
  static int animFrame;

  /**
   * Code and health of the piece in transit, taken before its source cell is emptied. setupArena
   * reads them to learn which fighter attacked.
   */
  private byte movingPiece;
  private int movingHealth;

  /**
   * The fighter codes before a shapeshifter copies its opponent, so settleBattle can put the true
   * code back on the board.
   */
  private static byte enemyOriginalType;
  private static byte playerOriginalType;
  
  /** Current on-screen X position of the animating piece. */
  private int animX;
  /** Target X position for piece slide animation. */
  private int animTargetX;
  /** Current on-screen Y position of the animating piece. */
  private int animY;
  /** Target Y position for piece slide animation. */
  private int animTargetY;

  /**
   * Facing used when paintMovingPiece draws the sliding piece.
   */
  private int facing;
  /**
   * Index into lightSpells or darkSpells of the spell picked from the spell menu; castSpell
   * switches on it.
   */
  static int spellSlot;
  /**
   * Vertical offset into squaresImage. setupArena sets 12 when the contested square has negative
   * light and 0 otherwise, which picks the band the arena tiles come from.
   */
  private static int arenaShadeY;

  /**
   * The moveMode and moveRange a teleported code had before the computer's teleport replaced them;
   * 20 in either means nothing is waiting to be restored.
   */
  private byte savedMoveMode;
  private byte savedMoveRange;

  /**
   * Freezes fighter movement, charging and animation. hideNotify sets it when the app is hidden
   * mid-fight, and the left soft key toggles it.
   */
  static boolean battlePaused = false;
  /**
   * Fighter health for each side during a fight. It can exceed the piece's maxHealth because
   * setupArena adds a light bonus; settleBattle caps it when writing it back.
   */
  static int playerHealth;

  /**
   * Pixel position of the player's fighter; drawArena keeps it within 1..113 across and 0..96
   * down.
   */
  static int playerX;
  static int playerY;
  static int playerIconX;
  static int playerHealthX;

  /**
   * One of the Canvas direction constants, or that constant plus 8 while a firing pose is shown.
   */
  static int playerFacing;
  
  /**
   * Pixels per frame that drawArena adds to playerX and playerY; key presses set them to plus or
   * minus maxSpeed and key releases zero them.
   */
  static int playerDx;
  static int playerDy;
  /**
   * Position and velocity of the player's projectile; parked at -14 with zero velocity when no
   * shot is in flight.
   */
  static int playerShotX;
  static int playerShotY;
  static int playerShotDx;
  static int playerShotDy;
  /**
   * Frames since the player's area attack (codes 4 and 10) began.
   */
  static int playerBlastTicks;
  /**
   * Frames of charge since the last shot; a shot needs at least the reloadTime of the fighter's
   * code.
   */
  static int playerCharge;
  /**
   * X positions of the two side icons in the battle HUD, recomputed by drawHud every frame.
   */
  static int hudIconX1;
  static int hudIconX2;
  /**
   * Enemy fighter counterparts of the player fields above, driven by updateFighterAi instead of
   * keys.
   */
  static int enemyHealth;
  static int enemyX;
  static int enemyY;
  static int enemyIconX;
  static int enemyHealthX;
  static int enemyFacing;
  static int enemyDx;
  static int enemyDy;
  static int enemyShotX;
  static int enemyShotY;
  static int enemyShotDx;
  static int enemyShotDy;
  static int enemyBlastTicks;
  static int enemyCharge;

  /**
   * Code of the player's latest fallen piece that revive can bring back. 20 means none, and
   * castSpell then refunds the spell.
   */
  static byte revivePiece;
  /**
   * Fighter codes in the current fight. After a shapeshifter copies its opponent they hold the
   * copied code.
   */
  static byte playerType;
  /**
   * Cell of the player's imprisoned piece, or -1 for none; enemyPrisonCol/enemyPrisonRow do the
   * same for the computer's side.
   */
  static byte playerPrisonCol;
  static byte playerPrisonRow;
  /**
   * Cells chosen by the computer's swap and summon decisions.
   */
  static byte enemySwapToCol;
  static byte enemySwapToRow;
  static byte summonTargetCol;
  static byte summonTargetRow;
  static byte enemyRevivePiece;
  static byte enemyType;
  static byte enemyPrisonCol;
  static byte enemyPrisonRow;
  /**
   * Empty cell picked by tryRevive; placeRevived writes enemyRevivePiece there on the computer's
   * turn.
   */
  static byte enemyReviveCol;
  static byte enemyReviveRow;
  static byte enemySwapFromCol;
  static byte enemySwapFromRow;

  /**
   * Side 0 owns codes 0-8 and lightSpells, side 1 owns codes 10-19 and darkSpells. firstSide is
   * the side that opens the game.
   */
  static int playerSide = 0;
  static int firstSide = 0;
  /**
   * Always the other side, set by resetGame and reset from playerSide.
   */
  static int enemySide;
  /**
   * Counts fire presses while a targeted spell is armed. keyPressed shows the spell's instruction
   * on the first press and then jumps this to 12 so the instruction is not repeated.
   */
  static int firePresses = 0;

  /**
   * One label is built for each entry of Strings.pieceNameIds, each prefixed by string 170. The
   * buffer is reused, so it must be emptied after each label.
   */
  static final String[] enemyNames = new String[Strings.pieceNameIds.length];
  static {
    StringBuffer buf = new StringBuffer(24);
    for(int i = 0; i < enemyNames.length; i++) {
      buf.append(Strings.getString(170));
      buf.append(Strings.getString(Strings.pieceNameIds[i]));
      enemyNames[i] = buf.toString();
      buf.delete(0, buf.length());
    }
  }
  /**
   * Light grids shaped like squareLight: targetLight is where a light animation is heading, and
   * eclipsedLight is the board an eclipse produces.
   */
  private static byte[][] targetLight = new byte[9][9];
  private static byte[][] eclipsedLight = new byte[9][9];
  /**
   * Fixed end states for the light animations, refilled by resetGame and reset: every square 7,
   * every square -7, and every square -1.
   */
  private static byte[][] allLight = new byte[9][9];
  private static byte[][] allDark = new byte[9][9];
  private static byte[][] allGrey = new byte[9][9];

  /**
   * Queued action. 20 means nothing is queued; run() passes anything else to runAction, which sets
   * it back to 20 when done. Values 0 to 6 follow the spell numbers, 445 marks a new game, 677 a
   * finished fight and 717 the end of the game.
   */
  static int gamePhase = 20;
  private static boolean enemySummoned = false;

  /**
   * True while runAction works, so planAiTurn, which runs from the paint path, cannot start a
   * second computer move at the same time.
   */
  private static boolean actionRunning = false;
  /**
   * The Graphics last passed to paint. endBattle, openMenuScreen and paintMovingPiece also draw on
   * it outside paint.
   */
  static Graphics frontGfx;
  /**
   * setupArena draws arena tiles through this Graphics, so it must be set before the first fight
   * starts.
   */
  static Graphics backGfx;

  /**
   * Flips each time animFrame wraps from 3 to 0; the cursor and the prison marks change colour
   * with it.
   */
  static boolean blinkOn;
  /**
   * Set while renderScreen runs and cleared at the end of every drawFrame; endBattle also sets it
   * inside its own drawing loops.
   */
  private static boolean drawing;

  /**
   * Cell that runAction case 1 refills, chosen by the player's heal or by tryHeal.
   */
  private static int healCol = -1;
  private static int healRow = -1;

  /**
   * Unit codes and positions by slot; resetGame parks the first 16 of the 32 entries.
   */
  private static byte[] unitSlots = new byte[32];
  private static int[] unitXs = new int[32];
  private static int[] unitYs = new int[32];
  /**
   * Source and destination of the latest teleport or swap, -1 until one is made. endTurn and
   * runAction case 2 read the destination to restore the saved move tables.
   */
  private static int teleportFromCol = -1;
  private static int teleportFromRow = -1;
  private static int teleportToCol = -1;
  private static int teleportToRow = -1;

  /**
   * Height of the clip drawUnit uses for a sprite; endBattle shrinks it from 12 to 1 while a
   * spirit sinks away.
   */
  private static int unitClipHeight;
  private static int swapFromCol;
  private static int swapFromRow;
  private static int swapToCol;
  private static int swapToRow;

  /**
   * drawStatus shows the leader hint on empty squares only while this is below 2; endTurn sets it
   * to 99 after turn 5.
   */
  static int spellMenuVisits = 0;
  /**
   * Set by settleBattle when a summoned fighter (code 8 or 18) wins and leaves the board;
   * endBattle then plays the sinking animation instead of the walk back.
   */
  static boolean spiritVanishing = false;
  /**
   * While true, renderScreen skips drawing the pieces and the status lines, so light animations
   * show bare squares.
   */
  static boolean hidePieces = false;
  /**
   * Side whose fighter won the last fight, or 20 for none. runAction case 677 passes it to
   * endBattle and resets it to 20.
   */
  static int battleWinner = 0;

  /**
   * Two status lines drawn below the board, each cleared and rewritten in place.
   */
  static StringBuffer statusLineA = new StringBuffer(64);
  static StringBuffer statusLineB = new StringBuffer(64);

  /**
   * The MIDlet, used by hideNotify to pause the application.
   */
  private static Archon game;

  /**
   * The five power points by index: (0,4), (4,0), (4,4), (4,8) and (8,4). The centre entry (4,4)
   * is also the square whose light decides prison releases and the computer's spell choices.
   */
  static final int[] powerPointCol = { 0, 4, 4, 4, 8 };
  static final int[] powerPointRow = { 4, 0, 4, 8, 4 };

  /**
   * Arena size in cells; the constructor sizes the arena layouts from these.
   */
  static int arenaCols = 9;
  static int arenaRows = 9;
  /**
   * Piece code per cell, indexed [x][y]. Code 20 marks an empty cell and is always written
   * together with a pieceHealth entry of 0. Codes index maxHealth, moveRange, moveMode and
   * pieceSide. pieceSide is also read for empty cells, so it needs an entry at index 20.
   */
  static byte[][] pieces = new byte[9][9];
  /**
   * Health of each piece, 0 on empty cells. It is saved in tens, so a reload rounds it down to a
   * multiple of 10.
   */
  static int[][] pieceHealth = new int[9][9];
  /**
   * Light of each square, -7 darkest to 7 brightest. Positive light favours side 0 and negative
   * light side 1 in healing, battle health and the computer's scoring.
   */
  static byte[][] squareLight = new byte[9][9];
  /**
   * Steps from each cell to the target of the current walk, built by checkMove; paintMovingPiece
   * follows it downhill one cell at a time.
   */
  static int[][] distanceMap = new int[9][9];

  /**
   * currentArena is the layout in force and nextArena the one shown during a flicker; updateBattle
   * cycles them through layouts 1, 2 and 3.
   */
  private static byte[][] nextArena;
  private static byte[][] currentArena;
  private static byte[][] arenaLayout1;
  private static byte[][] arenaLayout2;
  private static byte[][] arenaLayout3;

  /**
   * Frames drawn since fpsStart; drawFrame resets both once a second.
   */
  private static int frameCounter = 0;
  private static long fpsStart = 0;
  /**
   * Cached handle to the save store; openStore reopens it when it is null or closed.
   */
  private static RecordStore recordStore;

  /**
   * Time the current arena layout came into force; a flicker begins 5 seconds later.
   */
  private static long arenaCycleStart = 0;

  /**
   * Start of the current flicker and whether one is running. During a flicker, blocked projectiles
   * step back instead of vanishing.
   */
  private static long flickerStart = 0;
  private static boolean flickering = false;
  /**
   * The layout drawn and tested for collisions. Values below 3 are obstacles: 0 and 1 use the
   * first tile of squaresImage and 2 the second.
   */
  static byte[][] arena;

  /**
   * Modulus for the computer's random move choice, and the bonus for attacking from a crowded
   * power point. It must stay above 0; lower values make the choice more predictable.
   */
  private static int aiRandomness = 5;
  /**
   * Cell coordinates of the fighters and the player's projectile, recomputed by updateCells on
   * each AI step.
   */
  private static int playerCellX;
  private static int playerCellY;
  private static int playerShotCellX;
  private static int playerShotCellY;
  private static int enemyCellX;
  private static int enemyCellY;
  /**
   * Pixel position the enemy fighter steers toward; setAiState and the step helpers choose it.
   */
  private static int enemyTargetX;
  private static int enemyTargetY;
  /**
   * Time of the last dodge-or-fire decision; such decisions happen at most once per thinkInterval.
   */
  private static long lastDecisionTime = 0;

  /**
   * Direction of a shot the enemy has decided to fire at its next decision, or 20 for none.
   */
  private static int pendingShotDir = 20;
  /**
   * Direction from the enemy's cell to the player's cell along a clear row or column, or 20.
   */
  private static int lineToPlayer = 20;
  /**
   * True when the enemy did not move since the previous AI step; drawArena then shows a standing
   * frame for walkers.
   */
  private static boolean enemyStill = true;
  private static int enemyLastX = 0;
  private static int enemyLastY = 0;

  /**
   * Enemy fighter state: 0 waits and decides, 1 heads for the player's position to attack, 2 heads
   * for a random free cell.
   */
  private static int aiState = 0;
  /**
   * Attack odds in percent: with a full charge, state 0 attacks at aggression*3 percent when the
   * player is in line and at aggression percent otherwise.
   */
  private static int aggression = 10;
  /**
   * Milliseconds between shot decisions; 25 on difficulty 1 makes the enemy dodge and fire almost
   * every frame.
   */
  private static long thinkInterval = 300;
  /**
   * State 1 lasts nextDelay, drawn by setAiState as baseDelay plus a remainder of delayJitter,
   * before it falls back.
   */
  private static long baseDelay = 2000;
  private static long delayJitter = 1000;
  private static long nextDelay = baseDelay;
  /**
   * Time the current aiState was entered.
   */
  private static long stateStart = 0;

  /**
   * Side the player's shot approaches from, as returned by incomingShotDirection, or 20.
   */
  private static int incomingShotDir = 20;
  /**
   * Per-code tables with 21 entries so that code 20, the empty marker, can index them; entries the
   * constructor leaves unset stay 0.
   */
  static int[] maxHealth = new int[21];
  static byte[] damageTable = new byte[21];
  static byte[] moveRange = new byte[21];
  static byte[] moveMode = new byte[21];
  static byte[] pieceSide = new byte[21];
  /**
   * Fighter speed in pixels per frame, after the constructor scales it down.
   */
  static byte[] maxSpeed = new byte[21];
  /**
   * Reach in pixels along the firing axis, tested by canHitPlayer.
   */
  static int[] attackRange = new int[21];
  static byte[] shotSpeed = new byte[21];
  /**
   * Frames a fighter must charge between shots, halved in the constructor.
   */
  static int[] reloadTime = new int[21];

  // Spell slots per side; 20 marks a spell that has been used.
  static byte[] lightSpells = new byte[7];
  /**
   * Both arrays are saved at state offsets 8 to 21.
   */
  static byte[] darkSpells = new byte[7];
  /**
   * An enemy spell n stays available while enemySpells[n] holds n (slot 0: while it holds 0).
   * tryEnemySpell writes 20 there after casting one, so each spell is cast once until the slot is
   * reset.
   */
  static byte[] enemySpells;
  /**
   * Point at lightSpells or darkSpells according to playerSide, set by resetGame and reset.
   */
  static byte[] playerSpells;

  /**
   * Up to six codes of the player's fallen pieces, 20 marking a free slot; addFallen fills it and
   * it is saved at offsets 33 to 38.
   */
  static byte[] fallenPieces = { 20, 20, 20, 20, 20, 20 };

  /**
   * One shared source for every random choice: board light, arena layouts, battle outcomes and all
   * computer decisions.
   */
  static Random random = new Random(System.currentTimeMillis());

  /**
   * Created once by startThread and reused afterwards.
   */
  private static Thread gameThread = null;

  /**
   * Sheet with the arena tiles and the two shade bands, loaded by loadSquaresImage.
   */
  static Image squaresImage;
  /**
   * One animation strip per unit code, loaded on demand and dropped by releaseImages to free
   * memory.
   */
  static Image[] unitImages = new Image[19];
  /**
   * One lineup sheet per side, with each unit's standing frame in a 12 px row; drawUnit falls back
   * to it on the board when no strip is loaded.
   */
  static Image[] lineupImages = new Image[2];

  /**
   * When true, keyPressed ignores game input after the menu and splash checks.
   */
  boolean inputLocked = false;

  /**
   * DirectGraphics wrapping the current paint Graphics, used to draw horizontally flipped sprites.
   */
  static DirectGraphics directGfx = null;
  /**
   * When true, paint draws nothing, so a screen painted directly by openMenuScreen is not
   * overwritten.
   */
  static boolean paintSuspended = false;

  /**
   * Whether the square under the cursor is a valid choice; false draws the cursor red.
   */
  private static boolean cursorValid = true;

  /**
   * Cursor position times 14 on both axes, set by resetGame and reset.
   */
  static int[] cursorPixel = new int[4];

  /**
   * A right soft key press during a paused fight records a request here, and throttleFrame then
   * settles the fight with resolveBattle. Releasing the key cancels the request.
   */
  private static long settleRequestTime = 0;
  private static boolean settleRequested = false;

  /**
   * Set by checkWinner when both sides drop below five pieces. Each endTurn then counts
   * countdownTurns down, and a value below 1 ends the game in a draw. settleBattle stops it and
   * restores 12 whenever a fighter falls.
   */
  static boolean countdownRunning = false;

  static int countdownTurns = 12;
    /**
     * The table is indexed [col][row]. Each column is symmetric about index 4, and column c equals
     * column 8-c, so the table reads the same for either side.
     */
    private static int[][] basePositionBonus = new int[][] { { 40, 39, 40, 41, 45, 41, 40, 39, 40 }, { 38, 40, 40, 41, 42, 41, 40, 40, 38 }, { 40, 40, 40, 41, 42, 41, 40, 40, 40 }, { 40, 40, 41, 41, 42, 41, 41, 40, 40 }, { 46, 40, 40, 41, 45, 41, 40, 40, 46 }, { 40, 40, 41, 41, 42, 41, 41, 40, 40 }, { 40, 40, 40, 41, 42, 41, 40, 40, 40 }, { 38, 40, 40, 41, 42, 41, 40, 40, 38 }, { 40, 39, 40, 41, 45, 41, 40, 39, 40 } };
    /**
     * Per-square desirability for one side, rebuilt by scoreSquares and read by scoreMove and
     * tryTeleport.
     */
    private static int[][] positionBonus = new int[9][9];

    /**
     * Cells of every piece on each side, filled by analyzeBoard; 18 slots each.
     */
    private static int[] enemyPieceCols = new int[18];
    private static int[] enemyPieceRows = new int[18];
    private static int[] playerPieceCols = new int[18];
    private static int[] playerPieceRows = new int[18];
    private static int enemyPieceCount = 0;
    private static int playerPieceCount = 0;
    /**
     * Computer piece count minus player piece count; scoreMove subtracts it from attack scores, so
     * a computer that is ahead attacks less eagerly.
     */
    private static int enemyAdvantage = 0;
    /**
     * Set by analyzeBoard when either side holds more than three of the five power points.
     */
    private static boolean crowdedPowerPoints = false;

    /**
     * Set when either side has fewer than five pieces; scoreMove then adds the difference in
     * maxHealth between attacker and target.
     */
    private static boolean fewPiecesLeft = false;

    /**
     * True while the computer's spell choice is being tried and shown; drawStatus uses it for the
     * casting hints.
     */
    private static boolean enemyCasting = false;
    /**
     * Up to five player pieces of chosen types standing in the computer's half, found by
     * analyzeBoard.
     */
    private static byte[] threatCols = new byte[5];
    private static byte[] threatRows = new byte[5];
    private static int threatCount = 0;

    /**
     * Parallel arrays of ranked candidate moves, best first, maintained by addCandidateMove.
     */
    private static byte[] moveFromCol = new byte[16];
    private static byte[] moveFromRow = new byte[16];
    private static byte[] moveToCol = new byte[16];
    private static byte[] moveToRow = new byte[16];
    /**
     * planAiTurn reads moveScores[0] to [2], so the ranked move arrays must hold at least three
     * entries.
     */
    private static byte[] moveScores = new byte[16];
    /**
     * Number of valid entries in the ranked arrays, at most 16.
     */
    private static int moveCount = 0;
    /**
     * Cells of the two leaders (codes 7 and 17), -1 when a leader is gone. analyzeBoard recomputes
     * them before each computer move.
     */
    static byte enemyLeaderCol = -1;
    static byte enemyLeaderRow = -1;
    static byte playerLeaderCol = -1;
    static byte playerLeaderRow = -1;
    /**
     * Frames left for a side's HUD icon to blink after a hit; drawHud counts them down.
     */
    private static int playerHitBlinks = 0;
    private static int enemyHitBlinks = 0;
    /**
     * Saved and restored at state offset 32, separately from Archon.difficulty.
     */
    static byte difficulty = 0;
    /**
     * Cells whose square and piece must be redrawn; redrawDirty and drawDirtyCells use and clear
     * them.
     */
    static boolean[][] dirtyCells = new boolean[9][9];

  /**
   * Fills the per-code tables that describe every unit. Codes 0-8 belong to side 0 and 10-18 to
   * side 1, while 9 and 19 are board features with zero movement and damage.
   */
  public BoardCanvas(final Archon midlet) {
    game = midlet;

    // Full height of a unit sprite clip in pixels.
    unitClipHeight = 12;
    // The layouts are sized from arenaCols and arenaRows as they are at construction time. Later
    // changes to those fields do not resize them.
    arenaLayout1 = new byte[arenaCols][arenaRows];
    arenaLayout2 = new byte[arenaCols][arenaRows];
    arenaLayout3 = new byte[arenaCols][arenaRows];
    arena = new byte[arenaCols][arenaRows];
    
    canvasWidth = Archon.screenWidth;
    canvasHeight = Archon.screenHeight;
    // Marks every cell dirty so the first board frame draws everything.
    for(int row = 0; row < 9; row++) {
    	for(int col = 0; col < 9; col++) {
    		dirtyCells[row][col] = true;
   	    }
    }
    // Starting and maximum health by code; pieceHealth is filled from this table and healing never
    // goes past it.
    maxHealth[0] = 50;
    maxHealth[1] = 150;
    maxHealth[2] = 150;
    maxHealth[3] = 80;
    maxHealth[4] = 120;
    maxHealth[5] = 50;
    
    maxHealth[6] = 90;
    maxHealth[7] = 100;
    maxHealth[18] = 140;
    maxHealth[10] = 80;
    
    maxHealth[11] = 60;
    maxHealth[12] = 170;
    maxHealth[13] = 50;
    maxHealth[14] = 80;
    
    maxHealth[15] = 140;
    maxHealth[16] = 100;
    maxHealth[17] = 100;
    maxHealth[8] = 100;
    
    // Board steps a piece may cover in one move. 15 lets codes 8 and 18 reach any cell, and 0
    // keeps 9 and 19 in place.
    moveRange[0] = 3;
    moveRange[1] = 4;
    moveRange[2] = 3;
    moveRange[3] = 3;
    
    moveRange[4] = 5;
    moveRange[5] = 3;
    moveRange[6] = 4;
    moveRange[7] = 3;
    
    moveRange[18] = 15;
    moveRange[10] = 3;
    moveRange[11] = 3;
    moveRange[12] = 4;
    
    moveRange[13] = 3;
    moveRange[14] = 3;
    moveRange[15] = 3;
    moveRange[16] = 5;
    
    moveRange[17] = 3;
    moveRange[8] = 15;
    moveRange[9] = 0;
    moveRange[19] = 0;
    
    // Damage per hit in a fight and in resolveBattle. resolveBattle counts codes 5 and 13 at half
    // in its odds, and area attacks deal a quarter per frame.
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
    
    // Pixel reach checked by canHitPlayer; 112 is eight 14-pixel cells.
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
    
    // 0 walks cell by cell around blocking pieces, 1 jumps anywhere within range on both axes. The
    // computer's teleport sets 2, which moves without animation.
    moveMode[0] = 0;
    moveMode[1] = 1;
    moveMode[2] = 0;
    moveMode[3] = 1;
    
    moveMode[4] = 1;
    moveMode[5] = 0;
    moveMode[6] = 0;
    moveMode[7] = 1;
    
    moveMode[18] = 1;
    moveMode[10] = 1;
    moveMode[11] = 0;
    moveMode[12] = 1;
    
    moveMode[13] = 0;
    moveMode[14] = 0;
    moveMode[15] = 0;
    moveMode[16] = 1;
    
    moveMode[17] = 1;
    moveMode[8] = 1;
    moveMode[9] = 0;
    moveMode[19] = 0;
    
    // Raw projectile speeds, divided by 4 below.
    shotSpeed[0] = 24;
    shotSpeed[1] = 30;
    shotSpeed[2] = 18;
    shotSpeed[3] = 20;
    
    shotSpeed[6] = 39;
    shotSpeed[7] = 30;
    shotSpeed[18] = 24;
    shotSpeed[11] = 39;
    
    shotSpeed[12] = 24;
    shotSpeed[14] = 20;
    shotSpeed[15] = 16;
    shotSpeed[16] = 0;
    
    shotSpeed[17] = 36;
    shotSpeed[8] = 24;
    
    // Raw reload times, halved below.
    reloadTime[0] = 40;
    reloadTime[1] = 45;
    reloadTime[2] = 50;
    reloadTime[3] = 40;
    
    reloadTime[4] = 50;
    reloadTime[5] = 20;
    reloadTime[6] = 30;
    reloadTime[7] = 40;
    
    reloadTime[18] = 40;
    reloadTime[10] = 50;
    reloadTime[11] = 30;
    reloadTime[12] = 60;
    reloadTime[13] = 20;
    
    reloadTime[14] = 40;
    reloadTime[15] = 50;
    reloadTime[16] = 0;
    reloadTime[17] = 40;
    reloadTime[8] = 40;
    
    // Raw fighter speeds, turned into pixels per frame below.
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
    
    // Scales the raw values: a speed of 8 becomes 8/3+1 = 3 px per frame, a shot speed of 24
    // becomes 6, and a reload of 40 becomes 20 frames. Unset entries stay 0, except maxSpeed,
    // which becomes 1.
    for (int i = 0; i < maxSpeed.length; i++) {
	maxSpeed[i] = (byte) ((maxSpeed[i] / 3) + 1);
	shotSpeed[i] = (byte) (shotSpeed[i] / 4);
	reloadTime[i] = reloadTime[i] / 2;
    }
    
    // Codes 15 and 2 start at 6, which gives 6/3+1 = 3 and ends at 2 px per frame; 9 and 19 are
    // set to 0.
    maxSpeed[15]--;
    maxSpeed[2]--;
    maxSpeed[9] = 0;
    maxSpeed[19] = 0;
    
    // Codes 0-8 map to side 0 and codes 10-19 map to side 1. Codes 9 and 20 map to 20, the same
    // marker that the pieces board uses for an empty square.
    for (int i = 0; i < pieceSide.length; i++) {
	if (i < 9)
	    pieceSide[i] = 0;
	else if (i > 9 && i < 20)
	    pieceSide[i] = 1;
	else
	    pieceSide[i] = 20;
    }
    
    // Frame pacing starts from construction time.
    lastFrameTime = System.currentTimeMillis();
  }


  /**
   * Loads the board squares image.
   */
  static void loadSquaresImage() {
    // Any Throwable is caught, including out-of-memory errors, and only printed. On failure
    // squaresImage keeps its previous value, which is null if it was never loaded.
    try {
      squaresImage = Image.createImage("/squares.png");
    } catch (Throwable error) {
      error.printStackTrace();
    }
  }

  /**
   * This resets the static game state for a new game, using playerSide, firstSide and
   * Archon.difficulty as they stand when it is called. Value 20 is used throughout as the empty
   * marker.
   */
  final void resetGame() {
    // Sign, +1 or -1, for squares that the fixed pattern below leaves alone, which are those of
    // column 4.
    int randomSquares;
    cursorSaved = false;
    // MenuScreen's index into the fallen list is reset together with the list.
    MenuScreen.fallenIndex = 0;

    for (int i = 0; i < 6; i++) {
      fallenPieces[i] = 20;
    }

    // 20 in both fields means no teleport has changed the move tables.
    savedMoveMode = 20;
    savedMoveRange = 20;
    enemyTeleportMode = false;
    teleportMode = false;
    enemySummonMode = false;
    summonMode = false;
    reviveMode = false;
    eclipseMode = false;
    healMode = false;
    imprisonMode = false;
    enemyFiring = false;
    playerFiring = false;
    enemySwapMode = false;
    swapMode = false;
    enemySummoned = false;
    helpOpen = false;
    pieceMoving = false;
    pieceSelected = false;
    inBattle = false;
    boardMode = true;
    spellMenuOpen = false;
    newBattle = true;
    playerFiring = false;

    enemyFiring = false;
    enemyShapeshifter = false;
    playerShapeshifter = false;
    drawn = false;
    gameWon = false;
    gameLost = false;

    playerPrisonCol = -1;
    playerPrisonRow = -1;
    enemyPrisonCol = -1;
    enemyPrisonRow = -1;

    revivePiece = 20;
    enemyRevivePiece = 20;
    playerDx = 0;
    playerDy = 0;

    enemyDx = 0;
    enemyDy = 0;
    // The player's idle projectile is parked at -14, off the top-left of the arena.
    playerShotY = -14;
    playerShotX = -14;
    playerShotDy = 0;
    playerShotDx = 0;
    // playerShotX starts at -14, one step past the left edge, and enemyShotX starts one step past
    // the right edge. This relies on canvasWidth, which the constructor sets from
    // Archon.screenWidth.
    enemyShotX = enemyShotY = canvasWidth + 14;
    enemyShotDy = 0;
    enemyShotDx = 0;

    // playersTurn is true only when the player's side moves first. wasEnemyTurn is later set to
    // its inverse.
    if(firstSide == playerSide) {
	playersTurn = true;
    }else { 
		playersTurn = false;
    }

    
    // playerSpells and enemySpells point at the same arrays as lightSpells and darkSpells. Writing
    // through them changes those arrays. enemySide is always the opposite of playerSide.
    if (playerSide == 0) {
	enemySide = 1;
	playerSpells = lightSpells;
	enemySpells = darkSpells;
    } else {
	enemySide = 0;
	playerSpells = darkSpells;
	enemySpells = lightSpells;
    }

    // A coin toss: nextInt is negative about half the time.
    if (random.nextInt() < 0) {
      randomSquares = 1;
    } else {
      randomSquares = -1;
    }

    // Every square is cleared here first, so only the pieces placed below remain. allLight and
    // allDark start at ±7, and allGrey starts at -1.
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 9; j++) {
	pieces[i][j] = 20;
	pieceHealth[i][j] = 0;
	// Every square starts at the random ±1 before the fixed pattern overwrites all but column 4.
	squareLight[i][j] = (byte) randomSquares;
	allLight[i][j] = 7;
	allDark[i][j] = -7;
	allGrey[i][j] = -1;
      }
    }

    // These 25 fixed squares get -7. The next statement sets their mirror images (column c becomes
    // column 8-c) to 7. Column 4 has no fixed squares, so it keeps the random ±1 for its whole
    // height.
    squareLight[0][0] = squareLight[0][2] = squareLight[0][6] = squareLight[0][8] = squareLight[1][1] = squareLight[1][7] = squareLight[2][0] = squareLight[2][3] = squareLight[2][5] = squareLight[2][8] = squareLight[3][2] = squareLight[3][6] = squareLight[5][1] = squareLight[5][3] = squareLight[5][5] = squareLight[5][7] = squareLight[6][2] = squareLight[6][6] = squareLight[7][0] = squareLight[7][3] = squareLight[7][5] = squareLight[7][8] = squareLight[8][1] = squareLight[8][4] = squareLight[8][7] = -7;

    squareLight[8][0] = squareLight[8][2] = squareLight[8][6] = squareLight[8][8] = squareLight[7][1] = squareLight[7][7] = squareLight[6][0] = squareLight[6][3] = squareLight[6][5] = squareLight[6][8] = squareLight[5][2] = squareLight[5][6] = squareLight[3][1] = squareLight[3][3] = squareLight[3][5] = squareLight[3][7] = squareLight[2][2] = squareLight[2][6] = squareLight[1][0] = squareLight[1][3] = squareLight[1][5] = squareLight[1][8] = squareLight[0][1] = squareLight[0][4] = squareLight[0][7] = 7;

    // starting pieces of both sides
    pieces[0][0] = 3;
    pieces[1][0] = 0;

    pieces[0][1] = 2;
    pieces[1][1] = 5;

    pieces[0][2] = 6;
    pieces[1][2] = 5;

    pieces[0][3] = 1;
    pieces[1][3] = 5;

    pieces[0][4] = 7;
    pieces[1][4] = 5;

    pieces[0][5] = 4;
    pieces[1][5] = 5;

    pieces[0][6] = 6;
    pieces[1][6] = 5;

    pieces[0][7] = 2;
    pieces[1][7] = 5;

    pieces[0][8] = 3;
    pieces[1][8] = 0;

    // Side 1 mirrors side 0 in columns 8 and 7, with each code raised by 10.
    pieces[8][0] = 10;
    pieces[7][0] = 14;

    pieces[8][1] = 15;
    pieces[7][1] = 13;

    pieces[8][2] = 11;
    pieces[7][2] = 13;

    pieces[8][3] = 16;
    pieces[7][3] = 13;

    pieces[8][4] = 17;
    pieces[7][4] = 13;

    pieces[8][5] = 12;
    pieces[7][5] = 13;

    pieces[8][6] = 11;
    pieces[7][6] = 13;

    pieces[8][7] = 15;
    pieces[7][7] = 13;

    pieces[8][8] = 10;
    pieces[7][8] = 14;

    // Each piece code placed above (0-7 and 10-17) must have an entry in maxHealth. A missing
    // one would silently give the piece a value of 0.
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 9; j++) {
	if (pieces[i][j] != 20)
	  pieceHealth[i][j] = maxHealth[pieces[i][j]];
      }
    }

    // The two leaders' columns are always opposite home columns. Row 4 matches where codes 7 and
    // 17 are placed.
    if (playerSide == 0) {
	playerLeaderCol = 0;
	enemyLeaderCol = 8;
    } else {
	playerLeaderCol = 8;
	enemyLeaderCol = 0;
    }
      playerLeaderRow = 4;
    enemyLeaderRow = 4;
      // The cursor starts on row 4 of the player's home column, where the leader stands.
      cursorRow = 4;
    savedCursorRow = 4;

    if (playerSide == 0) {
        cursorCol = 0;
      savedCursorCol= 0;
    } else {
        cursorCol = 8;
      savedCursorCol= 8;
    }

    cursorPixel[0] = cursorCol * 14;
    cursorPixel[1] = cursorRow * 14;

    // A difficulty other than 0, 1 or 2 changes none of these static settings, so the previous
    // game's values carry over.
    if (Archon.difficulty == 2) {
	// Difficulty 2 chooses moves more randomly, attacks less and decides every 600 ms; difficulty
	// 1 chooses most sharply and decides every 25 ms.
	aiRandomness = 7;
	aggression = 5;
	thinkInterval = 600;
    } else if (Archon.difficulty == 0) {
	aiRandomness = 5;
	aggression = 10;
	thinkInterval = 300;
    } else if (Archon.difficulty == 1) {
	aiRandomness = 3;
	aggression = 20;
	thinkInterval = 25;
    }

    // When difficulty is not 2, both arrays get 0-6, except that slot 4 is set empty (20) in the
    // array for side playerSide. When difficulty is 2, one whole array is emptied, chosen by
    // enemySide.
    for (byte i = 0; i < lightSpells.length; i++) {
      if (Archon.difficulty != 2) {
	    if (playerSide != 0) {
          if (i == 4) {
		    lightSpells[i] = 20;
          } else {
		    lightSpells[i] = i;
		  }
		    darkSpells[i] = i;
        } else {
		  if (i == 4) {
            darkSpells[i] = 20;
		  } else {
            darkSpells[i] = i;
		  }
	    lightSpells[i] = i;
        }
      } else {
	if (Archon.difficulty == 2 && enemySide == 0) {
	  lightSpells[i] = 20;
	  darkSpells[i] = i;
	} else if (Archon.difficulty == 2 && enemySide == 1) {
	  darkSpells[i] = 20;
	  lightSpells[i] = i;
	}
      }
    }

    // Clears the round counter and the draw countdown.
    turnCount = 0;
    countdownTurns = 12;
    countdownRunning = false;
    // This reads playersTurn, so it must stay after the side comparison above.
    wasEnemyTurn = !playersTurn;

    spellMenuVisits = 0;

    // Only the first 16 of the 32 unit slots are parked, at x -14 and y -12.
    for (int i = 0; i < 16; i++) {
	unitSlots[i] = 20;
	unitXs[i] = -14;
	unitYs[i] = -12;
    }

	// Phase 445 holds the new board until a key press or until runAction's 10-frame wait moves it
	// back to 20.
	gamePhase = 445;

  }


    /**
     * Clears turn-local flags, fighter motion and the mode state. Unlike resetGame it leaves the
     * pieces, health, light, spells, turn and cursor cell as they are.
     */
    final void reset() {
        cursorSaved = false;
        savedMoveMode = 20;
        savedMoveRange = 20;
        enemySummoned = false;
        helpOpen = false;
        pieceMoving = false;
        pieceSelected = false;
        inBattle = false;
        boardMode = true;
        spellMenuOpen = false;
        newBattle = true;
        playerFiring = false;
        enemyFiring = false;
        enemyShapeshifter = false;
        playerShapeshifter = false;
        gameLost = false;
        gameWon = false;
        drawn = false;
        playerDx = 0;
        playerDy = 0;
        enemyDx = 0;
        enemyDy = 0;
        playerShotY = -14;
        playerShotX = -14;
        playerShotDy = 0;
        playerShotDx = 0;
        enemyShotX = enemyShotY = canvasWidth + 14;
        enemyShotDy = 0;
        enemyShotDx = 0;
        if (playerSide == 0) {
            enemySide = 1;
            playerSpells = lightSpells;
            enemySpells = darkSpells;
        } else {
            enemySide = 0;
            playerSpells = darkSpells;
            enemySpells = lightSpells;
        }
        // Recomputes the cursor pixels from whatever cursor cell is already set.
        cursorPixel[0] = cursorCol * 14;
        cursorPixel[1] = cursorRow * 14;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                allLight[x][y] = 7;
                allDark[x][y] = -7;
                allGrey[x][y] = -1;
            }
        }
        if (Archon.difficulty == 2) {
            aiRandomness = 7;
            aggression = 5;
            thinkInterval = 600L;
        } else if (Archon.difficulty == 0) {
            aiRandomness = 5;
            aggression = 10;
            thinkInterval = 300L;
        } else if (Archon.difficulty == 1) {
            aiRandomness = 3;
            aggression = 20;
            thinkInterval = 25L;
        }
        if (playerSide == 0) {
            playerLeaderCol = 0;
            enemyLeaderCol = 8;
        } else {
            playerLeaderCol = 8;
            enemyLeaderCol = 0;
        }
        playerLeaderRow = 4;
        enemyLeaderRow = 4;
        // This matches wasEnemyTurn to playersTurn, so the first frame after a reset does not end
        // a turn.
        wasEnemyTurn = !playersTurn;
    }

    /**
     * Repaints and, when the canvas is visible, waits for the paint to finish, so the game thread
     * advances no faster than frames are drawn.
     */
    final void requestRedraw() {
        this.repaint();
        // MicroEmulator calls showNotify before the canvas is current; serviceRepaints then throws there.
        if (isShown()) {
            this.serviceRepaints();
        }
    }

    public final void paint(Graphics graphics) {
        // A DirectGraphics is made for each paint Graphics, so flipped drawing always targets the
        // current frame.
        directGfx = DirectUtils.getDirectGraphics(graphics);
        try {
            frontGfx = graphics;
            if (!paintSuspended) {
                drawFrame();
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private void drawFrame() {
        // State 1 is the game itself; any other state paints the menu.
        if (Archon.state == 1) {
            if (!battlePaused) {
                pulseTick++;
            }
            // The clamp keeps pulseTick at 0 or 1.
            if (pulseTick > 1L) {
                pulseTick = 0;
            }
            // advance the animation every second frame
            if (pulseTick == 1L && !battlePaused) {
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
        // drawing is cleared every frame, including when renderScreen was skipped.
        drawing = false;
    }

    /**
     * Draws one board or battle frame and also drives turns: it runs endTurn after a change of
     * turn and starts the computer's move when the computer is to play.
     */
    private void renderScreen(Graphics graphics) {
        try {
            drawing = true;
            // endTurn runs once each time playersTurn changes. wasEnemyTurn is flipped first, so
            // later frames do not call it again until playersTurn changes once more.
            if (wasEnemyTurn == playersTurn) {
                wasEnemyTurn = !playersTurn;
                endTurn();
            }
            // Phases 0 and 1 (imprison and heal) and a full-redraw request mark every cell, so the
            // whole board repaints.
            if (Archon.redrawAll || gamePhase == 1 || gamePhase == 0) {
                for (int x = 0; x < 9; x++) {
                    for (int y = 0; y < 9; y++) {
                        dirtyCells[x][y] = true;
                    }
                }
            }
            // Archon.paintFrame draws the frame around the play area before anything else.
            Archon.paintFrame(graphics);
            if (boardMode) {
                redrawDirty(graphics);
                // Pieces and status lines are left out during the new-game phase 445 and while a
                // light animation hides them.
                if (gamePhase != 445 && !hidePieces) {
                    drawDirtyCells(graphics);
                    drawStatus(graphics);
                }
                // Once the game is won, lost or drawn in state 1, gamePhase moves to 717 instead
                // of continuing board play.
                if (!gameLost && !gameWon && !drawn || Archon.state != 1) {
                    // On the computer's idle turn each frame either continues its moving piece or
                    // asks planAiTurn for a new move; the early return skips the soft-key labels.
                    if (!playersTurn && !pieceSelected && gamePhase == 20) {
                        if (pieceMoving) {
                            paintMovingPiece(graphics);
                            return;
                        }
                        planAiTurn();
                        return;
                    }
                    if (pieceMoving) {
                        paintMovingPiece(graphics);
                    } else if (pieceSelected) {
                        // A selected piece is drawn over its own shaded square together with the
                        // cursor, side 0 facing right and side 1 left.
                        int px = 1 + currentCol * 14;
                        int py = 0 + currentRow * 12;
                        drawShade(graphics, squareLight[currentCol][currentRow], px, py);
                        drawCursor(graphics);
                        if (pieces[currentCol][currentRow] < 10) {
                            drawUnit(graphics, pieces[currentCol][currentRow], px, py, RIGHT, animFrame, false);
                        } else {
                            drawUnit(graphics, pieces[currentCol][currentRow], px, py, LEFT, animFrame, false);
                        }
                    }
                } else {
                    gamePhase = 717;
                }
                // The soft-key labels are shown only while the player can act on the board.
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                if (playersTurn && gamePhase == 20) {
                    MenuScreen.drawLeftSoftKey(graphics, 3);
                    MenuScreen.drawRightSoftKey(graphics, 1);
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                }
            } else if (inBattle) {
                if (!battlePaused) {
                    // Charges rise by one per unpaused frame.
                    playerCharge++;
                    enemyCharge++;
                    // Wrapping to reloadTime + 1 keeps a charge full without growing without
                    // limit: with reloadTime 20, a charge of 10000 becomes 21.
                    if (playerCharge > 9999) {
                        playerCharge = reloadTime[playerType] + 1;
                    }
                    if (enemyCharge > 9999) {
                        enemyCharge = reloadTime[enemyType] + 1;
                    }
                    // A charge reaching its reload time asks for a background redraw so the charge
                    // bar lights up.
                    if (playerCharge == reloadTime[playerType] || enemyCharge == reloadTime[enemyType]) {
                        Archon.redrawBackground = true;
                    }
                }
                updateBattle(graphics);
            }
            // When the computer's turn arrives while the spell menu is open, the board is drawn
            // and the computer plays underneath it.
            if (spellMenuOpen && !playersTurn) {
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

    /**
     * Runs once per change of turn: it advances the light, undoes teleport changes to the move
     * tables, heals, checks for a winner, restores the cursor and saves as the player's turn
     * begins.
     */
    private void endTurn() {
        if (!playersTurn) {
            // turnCount thus ticks when the computer's turn begins.
            turnCount++;
        }
        // The squares advance on only one of the turn ends per round, chosen from playersTurn and
        // the side firstSide holds.
        if (playersTurn && firstSide == playerSide || !playersTurn && firstSide == enemySide) {
            advanceLight();
        }
        // A teleport still waiting for restoration gives its destination piece's code back its
        // saved mode and range.
        if (savedMoveMode != 20 && savedMoveRange != 20) {
            moveMode[pieces[teleportToCol][teleportToRow]] = savedMoveMode;
            moveRange[pieces[teleportToCol][teleportToRow]] = savedMoveRange;
            savedMoveMode = 20;
            savedMoveRange = 20;
        }
        showStatusA(0);
        showStatusB(0);
        // Every code's moveMode and moveRange is rewritten with the constructor values, so a
        // change made by a teleport lasts at most one turn.
        moveMode[0] = 0;
        moveMode[1] = 1;
        moveMode[2] = 0;
        moveMode[3] = 1;
        moveMode[4] = 1;
        moveMode[5] = 0;
        moveMode[6] = 0;
        moveMode[7] = 1;
        moveMode[18] = 1;
        moveMode[10] = 1;
        moveMode[11] = 0;
        moveMode[12] = 1;
        moveMode[13] = 0;
        moveMode[14] = 0;
        moveMode[15] = 0;
        moveMode[16] = 1;
        moveMode[17] = 1;
        moveMode[8] = 1;
        moveRange[0] = 3;
        moveRange[1] = 4;
        moveRange[2] = 3;
        moveRange[3] = 3;
        moveRange[4] = 5;
        moveRange[5] = 3;
        moveRange[6] = 4;
        moveRange[7] = 3;
        moveRange[18] = 15;
        moveRange[10] = 3;
        moveRange[11] = 3;
        moveRange[12] = 4;
        moveRange[13] = 3;
        moveRange[14] = 3;
        moveRange[15] = 3;
        moveRange[16] = 5;
        moveRange[17] = 3;
        moveRange[8] = 15;
        if (turnCount > 5) {
            spellMenuVisits = 99;
        }
        // Healing runs before the winner check in the same turn end.
        healPieces();
        if (countdownRunning) {
            countdownTurns--;
        }
        // 20 names no battle winner, so only the piece counts and power points decide.
        checkWinner(20);
        // Until cursorSaved is set, the cursor is saved at each turn end. After that it returns to
        // the same spot every time.
        if (!cursorSaved) {
            savedCursorCol = cursorCol;
            savedCursorRow = cursorRow;
        }
        cursorCol = savedCursorCol;
        cursorRow = savedCursorRow;
        if (playersTurn) {
            cursorSaved = true;
            Archon.gameInProgress = true;
            // The game is written to the store each time the player's turn begins.
            saveGame();
        }
        // Archon.redrawAll makes the next frame mark every cell dirty.
        Archon.redrawAll = true;
        // Unit strips are dropped at every turn end; drawUnit reloads what it needs.
        releaseImages();
    }

    // Decides the fight at random, weighted by the squared health and damage of both sides
    private static void resolveBattle() {
        // Used when a paused fight is settled on request instead of being played out.
        int playerDamage = damageTable[playerType];
        int enemyDamage = damageTable[enemyType];
        // Codes 5 and 13 count at half damage in the odds.
        if (playerType == 13 || playerType == 5) {
            playerDamage /= 2;
        }
        if (enemyType == 13 || enemyType == 5) {
            enemyDamage /= 2;
        }
        int playerHp = playerHealth;
        int enemyHp = enemyHealth;
        int playerDamageSq = playerDamage * playerDamage;
        int enemyDamageSq = enemyDamage * enemyDamage;
        int playerHpSq = playerHp * playerHp;
        // Each side weighs health² + damage². A player at 100 health and 50 damage weighs 12500;
        // an enemy at 50 health and 100 damage also weighs 12500, so the player wins half the
        // time.
        if (Math.abs(random.nextInt()) % (playerHpSq + playerDamageSq + (enemyHp * enemyHp + enemyDamageSq)) < playerHpSq + playerDamageSq) {
            // The loser's health drains one full hit per loop. On one loop in four the loser
            // strikes back: a fifth of its damage for codes 10 and 4, otherwise full damage half
            // of the time.
            while (enemyHealth > 0) {
                enemyHealth -= damageTable[playerType];
                if (Math.abs(random.nextInt()) % 4 == 0) {
                    if (enemyType != 10 && enemyType != 4) {
                        if (random.nextInt() < 0) {
                            playerHealth -= damageTable[enemyType];
                        }
                        continue;
                    }
                    playerHealth -= damageTable[enemyType] / 5;
                }
            }
        } else {
            while (playerHealth > 0) {
                playerHealth -= damageTable[enemyType];
                if (Math.abs(random.nextInt()) % 4 == 0) {
                    if (playerType != 10 && playerType != 4) {
                        if (random.nextInt() < 0) {
                            enemyHealth -= damageTable[playerType];
                        }
                        continue;
                    }
                    enemyHealth -= damageTable[playerType] / 5;
                }
            }
        }
        // settleBattle writes the result only once battleEnded is set and nothing is in flight;
        // otherwise resolveCombat reaches it on a later unpaused frame.
        battlePaused = false;
        settleBattle();
    }

    private static void healPieces() {
        // units standing on the power points regain a quarter of their health
        for (int index = 0; index < powerPointCol.length; index++) {
            // The heal is a quarter of maxHealth, capped at the maximum: a code with 80 maximum at
            // 50 health goes to 70, and at 70 it goes to 80.
            if (pieces[powerPointCol[index]][powerPointRow[index]] != 20 && pieceHealth[powerPointCol[index]][powerPointRow[index]] < maxHealth[pieces[powerPointCol[index]][powerPointRow[index]]]) {
                pieceHealth[powerPointCol[index]][powerPointRow[index]] = pieceHealth[powerPointCol[index]][powerPointRow[index]] + maxHealth[pieces[powerPointCol[index]][powerPointRow[index]]] / 4;
                if (pieceHealth[powerPointCol[index]][powerPointRow[index]] > maxHealth[pieces[powerPointCol[index]][powerPointRow[index]]]) {
                    pieceHealth[powerPointCol[index]][powerPointRow[index]] = maxHealth[pieces[powerPointCol[index]][powerPointRow[index]]];
                }
            }
        }
        // Side 1 heals on negative light and side 0 on positive light, five per step of light,
        // never past the maximum. Empty squares are visited too, so pieceSide and maxHealth
        // need an entry at 20.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (pieceSide[pieces[x][y]] == 1 && squareLight[x][y] < 0 || pieceSide[pieces[x][y]] == 0 && squareLight[x][y] > 0) {
                    // Light heals five per step: a side-1 piece on light -3 gains 15.
                    pieceHealth[x][y] = Math.min(maxHealth[pieces[x][y]], pieceHealth[x][y] + Math.abs(squareLight[x][y]) * 5);
                }
            }
        }
    }

    // Moves each square's value one step along its cycle
    private void advanceLight() {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                // Positive values run 1, 3, 5, 6, 4, 2, then cross to -1, -3, -5, -6, -4, -2 and
                // back to 1, a 12-step cycle. 0, 7 and -7 never change.
                switch (squareLight[x][y]) {
                    case -6:
                        squareLight[x][y] = -4;
                        break;
                    case -5:
                        squareLight[x][y] = -6;
                        break;
                    case -4:
                        squareLight[x][y] = -2;
                        break;
                    case -3:
                        squareLight[x][y] = -5;
                        break;
                    case -2:
                        squareLight[x][y] = 1;
                        break;
                    case -1:
                        squareLight[x][y] = -3;
                        break;
                    case 1:
                        squareLight[x][y] = 3;
                        break;
                    case 2:
                        squareLight[x][y] = -1;
                        break;
                    case 3:
                        squareLight[x][y] = 5;
                        break;
                    case 4:
                        squareLight[x][y] = 2;
                        break;
                    case 5:
                        squareLight[x][y] = 6;
                        break;
                    case 6:
                        squareLight[x][y] = 4;
                        break;
                    default:
                        break;
                }
            }
        }
        // The centre square has moved, which may free a prisoner.
        releasePrisoners();
    }

    /**
     * Frees a side's imprisoned piece when the centre square (4,4) reaches that side's extreme: -6
     * for side 1, 6 for side 0. At most one prisoner is freed per call.
     */
    private static void releasePrisoners() {
        if (squareLight[4][4] != 6 && squareLight[4][4] != -6) {
            return;
        }
        if (enemySide == 1 && enemyPrisonCol > -1 && enemyPrisonRow > -1 && squareLight[4][4] == -6) {
            enemyPrisonCol = -1;
            enemyPrisonRow = -1;
            return;
        }
        if (playerSide == 1 && playerPrisonCol > -1 && playerPrisonRow > -1 && squareLight[4][4] == -6) {
            playerPrisonCol = -1;
            playerPrisonRow = -1;
            return;
        }
        if (enemySide == 0 && enemyPrisonCol > -1 && enemyPrisonRow > -1 && squareLight[4][4] == 6) {
            enemyPrisonCol = -1;
            enemyPrisonRow = -1;
            return;
        }
        if (playerSide == 0 && playerPrisonCol > -1 && playerPrisonRow > -1 && squareLight[4][4] == 6) {
            playerPrisonCol = -1;
            playerPrisonRow = -1;
        }
    }

    /**
     * Advances one battle frame: one-time setup, arena layout cycling, fighter movement and enemy
     * AI, then drawing.
     */
    private void updateBattle(Graphics graphics) {
        if (newBattle) {
            setupArena();
            newBattle = false;
            battleEnded = false;
            arenaCycleStart = System.currentTimeMillis();
            flickering = false;
            currentArena = arenaLayout1;
            nextArena = arenaLayout2;
            arena = currentArena;
            enemySummoned = false;
            spiritVanishing = false;
            battlePaused = false;
            enemyLastX = enemyX;
            enemyLastY = enemyY;
            enemyStill = true;
            // The enemy fighter begins by heading for a random free cell.
            setAiState(2, true);
            playerHitBlinks = 0;
            enemyHitBlinks = 0;
            Archon.redrawAll = true;
            // The lineup sheets are dropped and memory collected before the two fighter strips
            // load.
            lineupImages[0] = null;
            lineupImages[1] = null;
            System.gc();
            try {
                unitImages[playerType] = Image.createImage("/units/" + playerType + ".png");
                // A shapeshifter already carries its opponent's code, so the one strip loaded
                // above serves both fighters.
                if (!playerShapeshifter && !enemyShapeshifter) {
                    unitImages[enemyType] = Image.createImage("/units/" + enemyType + ".png");
                }
            } catch (Exception ignored) {}
        }
        // every five seconds the arena flickers for a while and then switches to the next layout
        if (flickering && gamePhase != 677) {
            // During the 400 ms flicker the shown layout alternates every frame.
            if (arena == currentArena) {
                arena = nextArena;
            } else {
                arena = currentArena;
            }
            if (System.currentTimeMillis() - flickerStart > 400L) {
                arenaCycleStart = System.currentTimeMillis();
                flickering = false;
                currentArena = nextArena;
                // Layouts rotate 1, 2, 3, then back to 1.
                if (nextArena == arenaLayout1) {
                    nextArena = arenaLayout2;
                } else if (nextArena == arenaLayout2) {
                    nextArena = arenaLayout3;
                } else {
                    nextArena = arenaLayout1;
                }
                arena = currentArena;
            }
        } else if (System.currentTimeMillis() - arenaCycleStart > 5000L) {
            flickerStart = System.currentTimeMillis();
            flickering = true;
        }
        // Movement and the enemy AI stop while paused or while an action phase runs.
        if (gamePhase == 20 && !battlePaused) {
            updateMovement();
            updateFighterAi();
        }
        if (gamePhase != 677) {
            drawArena(graphics);
            drawHud(graphics);
        }
    }

    // Undoes the player's last step when one of its corners lies on an obstacle
    private static void undoBlockedStep() {
        // Arena values below 3 block. The undo treats DOWN as +y, UP as -y, RIGHT as +x and LEFT
        // as -x, moving back one pixel.
        if (arena[rightCol][topRow] < 3 || arena[rightCol][bottomRow] < 3 || arena[leftCol][topRow] < 3 || arena[leftCol][bottomRow] < 3 || arena[leftCol][bottomRow] < 3 || arena[rightCol][bottomRow] < 3
                || arena[leftCol][topRow] < 3 || arena[rightCol][topRow] < 3) {
            // Only the facing decides which axis is undone.
            if (playerFacing == DOWN) {
                playerY--;
                return;
            }
            if (playerFacing == UP) {
                playerY++;
                return;
            }
            if (playerFacing == RIGHT) {
                playerX--;
                return;
            }
            if (playerFacing == LEFT) {
                playerX++;
            }
        }
    }

    // Pushes the enemy back off an obstacle
    private static void pushEnemyOffObstacle() {
        if (arena[enemyCellX][enemyCellY] < 3) {
            if (enemyFacing == DOWN) {
                // The enemy steps back twice its speed along its facing, for example 6 px at speed
                // 3.
                enemyY -= maxSpeed[enemyType] * 2;
            } else if (enemyFacing == UP) {
                enemyY += maxSpeed[enemyType] * 2;
            } else if (enemyFacing == RIGHT) {
                enemyX -= maxSpeed[enemyType] * 2;
            } else if (enemyFacing == LEFT) {
                enemyX += maxSpeed[enemyType] * 2;
            }
            // The target is reset to the new position and velocity is zeroed before a fresh random
            // target is picked.
            enemyCellX = cellX(enemyX);
            enemyCellY = cellY(enemyY);
            enemyTargetX = enemyX;
            enemyTargetY = enemyY;
            enemyDx = 0;
            enemyDy = 0;
            setAiState(2, true);
        }
    }

    /**
     * Builds a fight from the moving piece and the piece on destCol/destRow: it assigns codes and
     * health, places the fighters, adds light bonuses and rolls three arena layouts.
     */
    private void setupArena() {
        playerCharge = reloadTime[playerType] - chargeOffset;
        enemyCharge = reloadTime[enemyType] - chargeOffset;
        playerFiring = false;
        enemyFiring = false;
        playerShotX = -14;
        playerShotY = -14;
        // The enemy's idle projectile is parked at canvasWidth on both axes.
        enemyShotX = canvasWidth;
        enemyShotY = canvasWidth;
        playerShotDx = 0;
        playerShotDy = 0;
        enemyShotDx = 0;
        enemyShotDy = 0;
        // The attacker is the moving piece; its side decides whether it becomes the enemy or the
        // player fighter.
        if (pieceSide[movingPiece] == enemySide) {
            enemyType = movingPiece;
            enemyHealth = movingHealth;
            playerType = pieces[destCol][destRow];
            playerHealth = pieceHealth[destCol][destRow];
        } else {
            playerType = movingPiece;
            playerHealth = movingHealth;
            enemyType = pieces[destCol][destRow];
            enemyHealth = pieceHealth[destCol][destRow];
        }
        enemyOriginalType = enemyType;
        playerOriginalType = playerType;
        // unit 16 takes on the form of its opponent
        if (playerType == 16) {
            playerType = enemyType;
            playerHealth = enemyHealth;
            playerShapeshifter = true;
            enemyShapeshifter = false;
        } else if (enemyType == 16) {
            enemyType = playerType;
            enemyHealth = playerHealth;
            enemyShapeshifter = true;
            playerShapeshifter = false;
        } else {
            enemyShapeshifter = false;
            playerShapeshifter = false;
        }
        // A side-0 enemy that is not a shapeshifter starts on the left at x 15 facing right, with
        // the player at x 99 facing left. Otherwise the places swap.
        if (pieceSide[enemyType] == 0 && !enemyShapeshifter) {
            enemyHealthX = 38;
            playerHealthX = 111;
            playerIconX = canvasWidth - 44;
            enemyIconX = 32;
            enemyX = 15;
            playerX = 99;
            enemyY = 48;
            playerY = 48;
            enemyFacing = RIGHT;
            playerFacing = LEFT;
        } else {
            enemyHealthX = 111;
            playerHealthX = 38;
            playerIconX = 32;
            enemyIconX = canvasWidth - 44;
            playerX = 15;
            enemyX = 99;
            enemyY = 48;
            playerY = 48;
            playerFacing = RIGHT;
            enemyFacing = LEFT;
        }
        enemyTargetX = enemyX;
        enemyTargetY = enemyY;
        // the light of the contested square strengthens one side
        if (playerSide == 0) {
            // Light adds up to 70: at light 7 a side-0 player gains (7+7)*5 = 70 and the enemy 0;
            // at -7 it is the reverse.
            playerHealth += (squareLight[destCol][destRow] + 7) * 5;
            enemyHealth += (7 - squareLight[destCol][destRow]) * 5;
        } else {
            enemyHealth += (squareLight[destCol][destRow] + 7) * 5;
            playerHealth += (7 - squareLight[destCol][destRow]) * 5;
        }
        if (squareLight[destCol][destRow] < 0) {
            arenaShadeY = 12;
        } else {
            arenaShadeY = 0;
        }
        // Ground values 3 to 7 are all passable: a roll of 61-99 gives 3, 21-60 gives 4, 11-20
        // gives 5, 6-10 gives 6 and 0-5 gives 7.
        byte[][] base = new byte[arenaCols][arenaRows];
        for (int x = 0; x < arenaCols; x++) {
            for (int y = 0; y < arenaRows; y++) {
                byte roll;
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
                // Tiles are drawn onto backGfx from the arena grid as it stood before this call:
                // values below 5 use the strip column at 28 px, others the one at 42.
                backGfx.setClip(px, py, 14, 12);
                if (arena[x][y] < 5) {
                    backGfx.drawImage(squaresImage, px - 28, py - arenaShadeY, Graphics.TOP | Graphics.LEFT);
                } else {
                    backGfx.drawImage(squaresImage, px - 42, py - arenaShadeY, Graphics.TOP | Graphics.LEFT);
                }
                // All three layouts start from the same ground.
                arenaLayout1[x][y] = base[x][y];
                arenaLayout2[x][y] = base[x][y];
                arenaLayout3[x][y] = base[x][y];
                // Only interior cells can become obstacles. A pick of 6-8 gives 0, 3-5 gives 1 and
                // 0-2 gives 2, so about 9 cells in 100.
                if (x > 0 && x < arenaCols - 1 && y > 0 && y < arenaRows - 1) {
                    byte pick1;
                    if ((pick1 = (byte) (Math.abs(random.nextInt()) % 100)) <= 8 && pick1 > 5) {
                        arenaLayout1[x][y] = 0;
                    } else if (pick1 <= 5 && pick1 > 2) {
                        arenaLayout1[x][y] = 1;
                    } else if (pick1 <= 2) {
                        arenaLayout1[x][y] = 2;
                    }
                    byte pick2;
                    // Layout 2 only places obstacles where layout 1 is free, and layout 3 only
                    // where both are, so any interior obstacle appears in at most one layout.
                    if ((pick2 = (byte) (Math.abs(random.nextInt()) % 100)) <= 8 && pick2 > 5 && arenaLayout1[x][y] > 2) {
                        arenaLayout2[x][y] = 0;
                    } else if (pick2 <= 5 && pick2 > 2 && arenaLayout1[x][y] > 2) {
                        arenaLayout2[x][y] = 1;
                    } else if (pick2 <= 2 && arenaLayout1[x][y] > 2) {
                        arenaLayout2[x][y] = 2;
                    }
                    byte pick3;
                    if ((pick3 = (byte) (Math.abs(random.nextInt()) % 100)) <= 8 && pick3 > 5 && arenaLayout1[x][y] > 2 && arenaLayout2[x][y] > 2) {
                        arenaLayout3[x][y] = 0;
                    } else if (pick3 <= 5 && pick3 > 2 && arenaLayout1[x][y] > 2 && arenaLayout2[x][y] > 2) {
                        arenaLayout3[x][y] = 1;
                    } else if (pick3 <= 2 && arenaLayout1[x][y] > 2 && arenaLayout2[x][y] > 2) {
                        arenaLayout3[x][y] = 2;
                    }
                }
                // the two starting squares are always free
                byte leftTile = (byte) (Math.abs(random.nextInt()) % 5 + 3);
                // These cells are rewritten on every pass of the loop, so the last roll stands.
                arenaLayout1[1][4] = leftTile;
                arenaLayout2[1][4] = leftTile;
                arenaLayout3[1][4] = leftTile;
                byte rightTile = (byte) (Math.abs(random.nextInt()) % 5 + 3);
                arenaLayout3[7][4] = rightTile;
                arenaLayout1[7][4] = rightTile;
                arenaLayout2[7][4] = rightTile;
                arena = arenaLayout1;
            }
        }
        // Charges and firing flags are reset again once the fighter codes are final.
        playerCharge = reloadTime[playerType] - chargeOffset;
        enemyCharge = reloadTime[enemyType] - chargeOffset;
        playerFiring = false;
        enemyFiring = false;
    }

	// Applies hits between the two fighters and ends the fight when one runs out of health.
	private static void resolveCombat() {
		boolean firstHit = false;
		int dX;
		if (playerX > enemyX) {
			dX = playerX - enemyX;
		} else {
			dX = enemyX - playerX;
		}
		int dY;
		if (playerY > enemyY) {
			dY = playerY - enemyY;
		} else {
			dY = enemyY - playerY;
		}
		// The player's projectile can hit unless the player uses an area attack (4 or 10) or the
		// enemy is a code-4 fighter that is firing.
		if (playerType != 10 && playerType != 4 && (enemyType != 4 || !enemyFiring)) {
			if (playerType != 5 && playerType != 13) {
				// A projectile hits when the enemy lies within 7 px across and 6 px down of it.
				if (enemyX > playerShotX - 7 && enemyX < playerShotX + 7 && enemyY > playerShotY - 6 && enemyY < playerShotY + 6) {
					enemyHealth -= damageTable[playerType];
					firstHit = true;
				}
			} else if (playerFiring) {
				// For the player, types 5 and 13 hit by facing. Pose 13 reaches 21 px right and 10
				// reaches 21 px left. Pose 9 reaches 18 px up and 14 reaches 18 px down. Each reach
				// sits inside a band of ±6 or ±7 px across.
				if (playerFacing == 13 && enemyX > playerX && enemyX <= playerX + 21 && enemyY >= playerY - 6 && enemyY <= playerY + 6) {
					enemyHealth -= damageTable[playerType];
					firstHit = true;
				} else if (playerFacing == 10 && enemyX < playerX && enemyX >= playerX - 21 && enemyY >= playerY - 6 && enemyY <= playerY + 6) {
					enemyHealth -= damageTable[playerType];
					firstHit = true;
				} else if (playerFacing == 9 && enemyY < playerY && enemyY >= playerY - 18 && enemyX >= playerX - 7 && enemyX <= playerX + 7) {
					enemyHealth -= damageTable[playerType];
					firstHit = true;
				} else if (playerFacing == 14 && enemyY > playerY && enemyY <= playerY + 18 && enemyX >= playerX - 7 && enemyX <= playerX + 7) {
					enemyHealth -= damageTable[playerType];
					firstHit = true;
				}
			}
		} else if (enemyType == 4 && enemyFiring) {
			// A firing code-4 enemy cancels the player's projectile outright.
			playerShotX = -14;
			playerShotY = -12;
			playerShotDy = 0;
			playerShotDx = 0;
		} else if (playerFiring && (playerType == 4 && dX + dY < 32 || playerType == 10 && dX + dY < 24)) {
			// Area attacks reach a Manhattan distance below 32 px for code 4 and below 24 px for
			// code 10, dealing a quarter of their damage on each frame they apply.
			enemyHealth -= damageTable[playerType] / 4;
			firstHit = true;
		}

		if (firstHit) {
			// A projectile that hit is parked and stopped so it cannot hit again next frame.
			// enemyHitBlinks gains damage / 5 blink frames, so 20 gives 4. Area attacks add damage
			// / 20 instead.
			if (playerType != 4 && playerType != 10) {
				playerShotX = -14;
				playerShotY = -12;
				playerShotDy = 0;
				playerShotDx = 0;
				enemyHitBlinks += damageTable[playerType] / 5;
			} else {
				enemyHitBlinks += damageTable[playerType] / 20;
			}
			Archon.redrawBackground = true;
		}

		boolean secondHit = false;
		if (enemyType != 10 && enemyType != 4 && (playerType != 4 || !playerFiring)) {
			if (enemyType != 5 && enemyType != 13) {
				if (playerX > enemyShotX - 7 && playerX < enemyShotX + 7 && playerY > enemyShotY - 6 && playerY < enemyShotY + 6) {
					playerHealth -= damageTable[enemyType];
					secondHit = true;
				}
			} else if (enemyFiring) {
				// Enemy codes 5 and 13 deal damage on each frame they are firing, with no range
				// test here; the computer only starts such an attack after canHitPlayer passes.
				playerHealth -= damageTable[enemyType];
				secondHit = true;
			}
		} else if (playerType == 4 && playerFiring) {
			// A firing code-4 player parks the enemy's projectile past the bottom-right.
			enemyShotX = canvasWidth + 14;
			enemyShotY = canvasHeight + 12;
			enemyShotDy = 0;
			enemyShotDx = 0;
		} else if (enemyFiring && (enemyType == 4 && dX + dY < 32 || enemyType == 10 && dX + dY < 24)) {
			playerHealth -= damageTable[enemyType] / 4;
			secondHit = true;
		}

		if (secondHit) {
			if (enemyType != 4 && enemyType != 10) {
				enemyShotX = canvasWidth + 14;
				enemyShotY = canvasHeight + 12;
				enemyShotDy = 0;
				enemyShotDx = 0;
				playerHitBlinks += damageTable[enemyType] / 5;
			} else {
				playerHitBlinks += damageTable[enemyType] / 20;
			}
			Archon.redrawBackground = true;
		}

		if (playerHealth <= 0) {
			battleEnded = true;
			// Health at or below zero undoes this frame's step. drawArena has already added
			// playerDx and playerDy before it calls resolveCombat.
			playerX -= playerDx;
			playerY -= playerDy;
		}

		if (enemyHealth <= 0) {
			battleEnded = true;
			// This undoes the other fighter's enemyDx and enemyDy step in the same way.
			enemyX -= enemyDx;
			enemyY -= enemyDy;
		}

		// Every frame gives settleBattle a chance to close the fight.
		settleBattle();
	}

	private static void drawHud(Graphics g) {
		// While the battle is paused and outside phase 677, only the two hints are drawn.
		if (battlePaused) {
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
			// The second icon sits 30 px plus its own width in from the right edge.
			hudIconX2 = canvasWidth - 30 - Archon.iconRects[5][2];
			// playerSide picks which screen edge each side's bar and icons use. The else branch
			// mirrors the layout.
			if (playerSide == 0) {
				// Bars are 3 px wide and 14 tall, one at x 36 and one 6 px in from the right edge.
				drawChargeBar(g, 36, 111, 3, 14, playerSide);
				drawChargeBar(g, canvasWidth - 3 - 3, 111, 3, 14, enemySide);
				playerIconX = 41;
				enemyIconX = canvasWidth - 6 - Archon.iconRects[1][2];
				playerHealthX = 52;
				enemyHealthX = canvasWidth - 17 - 15;
			} else {
				drawChargeBar(g, 36, 111, 3, 14, enemySide);
				drawChargeBar(g, canvasWidth - 3 - 3, 111, 3, 14, playerSide);
				playerIconX = canvasWidth - 6 - Archon.iconRects[0][2];
				enemyIconX = 41;
				enemyHealthX = 52;
				playerHealthX = canvasWidth - 17 - 15;
			}
			Archon.drawIcon(g, 0, playerIconX, 113);
			Archon.drawIcon(g, 1, enemyIconX, 113);
			// Health is printed clamped at 0.
			Archon.defaultFont.drawCentered(g, Integer.toString(Math.max(0, playerHealth)), playerHealthX, 114, 15, 10);
			Archon.defaultFont.drawCentered(g, Integer.toString(Math.max(0, enemyHealth)), enemyHealthX, 114, 15, 10);
			// icons blink while the hit counters run down
			if ((playerSide == 0 && (playerHitBlinks % 2 == 0)) || (playerSide != 0 && (enemyHitBlinks % 2 == 0))) {
				Archon.drawIcon(g, 4, hudIconX1, 113);
			}
			if ((playerSide == 1 && (playerHitBlinks % 2 == 0)) || (playerSide != 1 && (enemyHitBlinks % 2 == 0))) {
				Archon.drawIcon(g, 5, hudIconX2, 113);
			}
			// A count of 4 shows the icon at 4, 2 and 0 and hides it at 3 and 1.
			if (playerHitBlinks > 0) {
				playerHitBlinks--;
			}
			if (enemyHitBlinks > 0) {
				enemyHitBlinks--;
			}
		}
	}

	private static void drawArena(Graphics g) {
		if (!battlePaused) {
			try {
				g.setClip(0, 0, canvasWidth, canvasHeight);
				// The prepared background image is drawn at x 1 before the obstacles.
				g.drawImage(Archon.bufferImage, 1, 0, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; i < arenaCols; i++) {
				for (int j = 0; j < arenaRows; j++) {
					// arena picks the column of the tile strip. Values below 2 use the first
					// 14 px column and 2 uses the second. Values of 3 and above leave the cell
					// undrawn.
					if (arena[i][j] < 2) {
						int pX = 1 + i * 14;
						int pY = 0 + j * 12;
						g.setClip(pX, pY, 14, 12);
						// arenaShadeY selects the vertical band of squaresImage.
						g.drawImage(squaresImage, pX, pY - arenaShadeY, Graphics.TOP | Graphics.LEFT);
					} else if (arena[i][j] < 3) {
						int pX = 1 + i * 14;
						int pY = 0 + j * 12;
						g.setClip(pX, pY, 14, 12);
						g.drawImage(squaresImage, pX - 14, pY - arenaShadeY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else if (gamePhase != 677) {
			// A paused fight shows a grey panel with string 99 instead of the arena.
			g.setColor(125, 125, 125);
			g.fillRect(1, 0, 126, 108);
			Archon.menuFont.drawStringIdCentered(g, 99, 1, 0, 126, 108);
			g.setClip(0, 0, canvasWidth, canvasHeight);
		}
		if (!battlePaused) {
			// Velocities are applied here. Keeping x in 1..113 and y in 0..96 holds a 14x12 sprite
			// inside the 9x9 arena, since 1+8*14 = 113 and 8*12 = 96.
			playerX += playerDx;
			playerY += playerDy;
			enemyX += enemyDx;
			enemyY += enemyDy;
			if (enemyX < 1) {
				enemyX = 1;
			}
			if (enemyX > 113) {
				enemyX = 113;
			}
			if (enemyY < 0) {
				enemyY = 0;
			}
			if (enemyY > 96) {
				enemyY = 96;
			}
			if (playerX < 1) {
				playerX = 1;
			}
			if (playerX > 113) {
				playerX = 113;
			}
			if (playerY < 0) {
				playerY = 0;
			}
			if (playerY > 96) {
				playerY = 96;
			}
		}
		// the fighter lower on screen is drawn last
		if (battlePaused) {
			if (enemyY >= playerY) {
				drawUnit(g, playerType, playerX, playerY, playerFacing, animFrame, playerFiring);
				drawUnit(g, enemyType, enemyX, enemyY, enemyFacing, animFrame, enemyFiring);
			} else {
				drawUnit(g, enemyType, enemyX, enemyY, enemyFacing,
						animFrame, enemyFiring);
				drawUnit(g, playerType, playerX, playerY, playerFacing,
						animFrame, playerFiring);
			}
		} else {
			if (enemyY >= playerY) {
				// A walker standing still shows frame 1, while jumping units (moveMode 1) always
				// animate.
				if (((playerDx == 0 && playerDy == 0)
						&& (moveMode[playerType] != 1)) || gamePhase == 677) {
					drawUnit(g, playerType, playerX, playerY, playerFacing, 1, playerFiring);
				} else {
					drawUnit(g, playerType, playerX, playerY, playerFacing,
							animFrame, playerFiring);
				}

				if ((enemyStill && (moveMode[enemyType] != 1)) || gamePhase == 677) {
					drawUnit(g, enemyType, enemyX, enemyY, enemyFacing, 1, enemyFiring);
				} else {
					drawUnit(g, enemyType, enemyX, enemyY, enemyFacing, animFrame, enemyFiring);
				}
			} else {
				if ((enemyStill && (moveMode[enemyType] != 1)) || gamePhase == 677) {
					drawUnit(g, enemyType, enemyX, enemyY, enemyFacing, 1, enemyFiring);
				} else {
					drawUnit(g, enemyType, enemyX, enemyY, enemyFacing, animFrame, enemyFiring);
				}

				if (((playerDx == 0 && playerDy == 0)
						&& (moveMode[playerType] != 1)) || gamePhase == 677) {
					drawUnit(g, playerType, playerX, playerY, playerFacing, 1, playerFiring);
				} else {
					drawUnit(g, playerType, playerX, playerY, playerFacing, animFrame, playerFiring);
				}
			}
		}
		if (battlePaused) {
			// Paused frames redraw the shots without moving them.
			if (playerType != 10 && playerType != 4) {
				drawShot(g, playerType, playerShotX, playerShotY);
			} else if (playerFiring) {
				drawShot(g, playerType, playerX, playerY);
			}
			if (enemyType != 10 && enemyType != 4) {
				drawShot(g, enemyType, enemyShotX, enemyShotY);
				return;
			}
			if (enemyFiring) {
				drawShot(g, enemyType, enemyX, enemyY);
			}
			return;
		}
		// Hits are tested after movement, so resolveCombat sees this frame's positions.
		if (gamePhase == 20) {
			resolveCombat();
		}
		// A projectile pose lasts until the counter passes 5. Otherwise a firing pose, the
		// direction plus 8 (9 up, 10 left, 13 right, 14 down with the Canvas constants), returns
		// to its plain direction.
		if (playerFiring && (playerType != 10 && playerType != 4)) {
			playerFireTicks++;
			if (playerFireTicks > 5) {
				playerFiring = false;
			}
		} else if (playerFacing == 13 || playerFacing == 10
				|| playerFacing == 9 || playerFacing == 14) {
			playerFacing -= 8;
		}
		if (enemyFiring && (enemyType != 10 && enemyType != 4)) {
			enemyFireTicks++;
			if (enemyFireTicks > 5) {
				enemyFiring = false;
			}
		} else if (enemyFacing == 13 || enemyFacing == 10
				|| enemyFacing == 9 || enemyFacing == 14) {
			enemyFacing -= 8;
		}
		// projectiles leaving the board are parked off-screen
		if ((playerShotX > (1 + ((arenaCols - 1) * 14)) || playerShotX < 1)
				|| (playerShotY - 1 > (0 + (arenaRows - 1) * 14) || playerShotY < 0)) {
			playerShotY = -14;
			playerShotX = -14;
			playerShotDy = 0;
			playerShotDx = 0;
		}
		// The enemy's projectile is parked past the right edge when x passes 113 or drops below 1,
		// or y passes 112 or drops below 0.
		if ((enemyShotX > (1 + ((arenaCols - 1) * 14)) || enemyShotX < 1)
				|| (enemyShotY > (0 + (arenaRows - 1) * 14) || enemyShotY < 0)) {
			enemyShotX = enemyShotY = canvasWidth + 14;
			enemyShotDy = 0;
			enemyShotDx = 0;
		}
		// Projectile codes move by their velocity and are drawn; area codes are drawn centred on
		// their fighter instead.
		if (playerType != 10 && playerType != 4) {
			playerShotX += playerShotDx;
			playerShotY += playerShotDy;
			drawShot(g, playerType, playerShotX, playerShotY);
		} else {
			// playerBlastTicks advances every frame while the player is type 4 or 10 and clears
			// playerFiring every sixth frame. An area attack therefore shows for at most five
			// frames.
			playerBlastTicks++;
			if (playerBlastTicks > 5) {
				playerBlastTicks = 0;
				playerFiring = false;
			} else if (playerFiring) {
				drawShot(g, playerType, playerX, playerY);
			}
		}
		if (enemyType != 10 && enemyType != 4) {
			enemyShotX += enemyShotDx;
			enemyShotY += enemyShotDy;
			drawShot(g, enemyType, enemyShotX, enemyShotY);
			return;
		}
		// The enemy's area attack follows the same six-frame timing.
		enemyBlastTicks++;
		if (enemyBlastTicks > 5) {
			enemyBlastTicks = 0;
			enemyFiring = false;
			return;
		}
		if (enemyFiring) {
			drawShot(g, enemyType, enemyX, enemyY);
		}
	}

	private static boolean isPowerPoint(int col, int row) {
		// Only the first five entries of powerPointCol and powerPointRow are checked.
		for (int i = 0; i < 5; i++) {
			if (col == powerPointCol[i] && row == powerPointRow[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides the game from the board: a side with no pieces left, both sides low for too many
	 * turns, or one side holding all five power points. winnerSide names the side whose fighter
	 * just won, or 20.
	 */
	private static void checkWinner(int winnerSide) {
		int playerTotal = 0;
		int enemyTotal = 0;
		// count pieces not currently in the fight
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				// Piece code 20 marks an empty cell, and pieceSide is indexed with it too, so
				// pieceSide needs an entry at index 20. These loops also require pieces to be at
				// least 9 by 9.
				if ((pieceSide[pieces[i][j]] == playerSide)
						&& (playerPrisonCol != i || playerPrisonRow != j)) {
					playerTotal++;
				} else if ((pieceSide[pieces[i][j]] == enemySide)
						&& (enemyPrisonCol != i || enemyPrisonRow != j)) {
					enemyTotal++;
				}
			}
		}
		// A moving piece counts as one extra piece for enemySide. A battle adds one to both sides,
		// so neither count test below can end the game.
		if (pieceMoving) {
			enemyTotal++;
		}
		if (inBattle) {
			enemyTotal++;
			playerTotal++;
		}

		// When winnerSide equals enemySide the opponent's fighter survives, so the opponent still
		// has a piece.
		if (enemyTotal < 1 && playerTotal > 0 && winnerSide != enemySide) {
			gameWon = true;
			gameLost = false;
			return;
		}
		if (playerTotal < 1 && enemyTotal > 0 && winnerSide != playerSide) {
			gameLost = true;
			gameWon = false;
			return;
		}
		// Imprisoned pieces are added only now, so they count for the countdown and draw tests but
		// not for elimination.
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				if ((pieceSide[pieces[i][j]] == playerSide)
						&& (playerPrisonCol == i && playerPrisonRow == j)) {
					playerTotal++;
				} else if ((pieceSide[pieces[i][j]] == enemySide)
						&& (enemyPrisonCol == i && enemyPrisonRow == j)) {
					enemyTotal++;
				}
			}
		}
		// With both sides under five pieces, the countdownTurns message is posted and
		// countdownRunning is set. Once countdownTurns is below 1, this ends in a draw.
		if (playerTotal < 5 && enemyTotal < 5) {
			postMessage(Strings.getString(76) + countdownTurns + Strings.getString(77));
			countdownRunning = true;
		}
		if (((countdownRunning && countdownTurns < 1) || (playerTotal < 1 && enemyTotal < 1))) {
			gameLost = false;
			gameWon = false;
			drawn = true;
			return;
		}
		// holding all power points wins the game
		int playerPoints = 0;
		int enemyPoints = 0;
		// A side holding all five power points wins. Thread.sleep holds the calling thread for a
		// second before returning.
		for (int i = 0; i < powerPointCol.length; i++) {
			// An empty point maps to 20 and counts for neither side.
			if (pieceSide[pieces[powerPointCol[i]][powerPointRow[i]]] == playerSide) {
				playerPoints++;
			} else if (pieceSide[pieces[powerPointCol[i]][powerPointRow[i]]] == enemySide) {
				enemyPoints++;
			}
		}
		if (playerPoints == 5) {
			gameWon = true;
			gameLost = false;
			try {
				Thread.sleep(1000L);
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
		if (enemyPoints == 5) {
			gameLost = true;
			gameWon = false;
			try {
				Thread.sleep(1000L);
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Red when the square is not a valid choice; green while a piece is selected or a heal or
	 * imprison target is sought; otherwise yellow for side 0 and magenta for side 1. With blinkOn
	 * the colour dims by 25 per animation step, down to 180 at step 3.
	 */
	private static void drawCursor(Graphics g) {
		if (!cursorValid) {
			if (blinkOn) {
				g.setColor(255 - (25 * animFrame), 0, 0);
			} else {
				g.setColor(255, 0, 0);
			}
		} else if (!pieceSelected && !imprisonMode && !healMode) {
			if (playerSide == 0) {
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

		int x = 1 + cursorCol * 14;
		int y = 0 + cursorRow * 12;
		// A coloured frame sits between two dark frames inside the 14x12 cell.
		g.drawRect(x + 1, y + 1, 11, 9);

		g.setColor(40, 40, 40);
		g.drawRect(x, y, 13, 11);
		g.drawRect(x + 2, y + 2, 9, 7);
	}

	/**
	 * Fills the two status lines from the current situation and draws them, plus the cursor on the
	 * player's idle turn. Nothing is drawn once the game is over or during phase 677.
	 */
	private static void drawStatus(Graphics g) {
		if (!gameLost && !gameWon && !drawn) {
			if (gamePhase == 677) {
				return;
			}
			if (playersTurn && gamePhase == 20 && !pieceSelected && !pieceMoving) {
				drawCursor(g);
			}
			g.setClip(0, 172, 176, 36);
			// A posted message takes line A, and line B then reminds the player which spell is
			// armed.
			if (messageBuffer.length() != 0) {
				setStatusA(messageBuffer.toString());
				if (teleportMode || healMode || imprisonMode || swapMode || summonMode || reviveMode) {
					if (teleportMode) {
						showStatusB(69);
					} else if (swapMode) {
						showStatusB(70);
					} else if (healMode) {
						showStatusB(71);
					} else if (imprisonMode) {
						showStatusB(72);
					} else if (summonMode) {
						showStatusB(74);
					} else if (reviveMode) {
						showStatusB(75);
					}
				}
			} else if (!teleportMode && !healMode && !imprisonMode && !swapMode && !summonMode && !reviveMode) {
				// With no message and no spell armed, line A names the piece under the cursor and
				// line B gives its movement text, or string 73 when that piece is imprisoned.
				if (playersTurn && !pieceSelected && pieces[cursorCol][cursorRow] != 20) {
					if (pieceSide[pieces[cursorCol][cursorRow]] != playerSide) {
						// Opponent pieces use the prefixed labels built in the static block.
						setStatusA(enemyNames[pieces[cursorCol][cursorRow]]);
					} else {
						showStatusA(Strings.pieceNameIds[pieces[cursorCol][cursorRow]]);
					}
					if ((enemyPrisonCol == cursorCol && enemyPrisonRow == cursorRow)
							|| (playerPrisonCol == cursorCol && playerPrisonRow == cursorRow)) {
						showStatusB(73);
					} else {
						showStatusB(Strings.moveTextIds[pieces[cursorCol][cursorRow]]);
					}
				} else if (playersTurn && !pieceSelected && pieces[cursorCol][cursorRow] == 20) {
					// An empty square either explains power points or, while the leader is free
					// and fewer than two visits are counted, invites the player to cast.
					if (isPowerPoint(cursorCol, cursorRow)) {
						showStatusA(101);
						showStatusB(102);
					} else if (spellMenuVisits < 2
							&& (playerLeaderCol > -1 && playerLeaderRow > -1)
							&& (playerPrisonCol != playerLeaderCol || playerPrisonRow != playerLeaderRow)) {
						if (playerSide == 0) {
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
				} else if (pieceSelected && !pieceMoving) {
					if (pieces[cursorCol][cursorRow] != 20) {
						if (pieceSide[pieces[cursorCol][cursorRow]] == playerSide) {
							showStatusA(Strings.pieceNameIds[pieces[cursorCol][cursorRow]]);
						} else {
							setStatusA(enemyNames[pieces[cursorCol][cursorRow]]);
						}
						showStatusB(Strings.moveTextIds[pieces[cursorCol][cursorRow]]);
					} else {
						showStatusB(0);
						showStatusA(0);
					}
				}
			} else {
				// With a spell armed, line A names the piece and may then be replaced by a reason
				// why the square cannot be picked.
				if (pieces[cursorCol][cursorRow] != 20) {
					if (pieceSide[pieces[cursorCol][cursorRow]] != playerSide) {
						setStatusA(enemyNames[pieces[cursorCol][cursorRow]]);
					} else {
						showStatusA(Strings.pieceNameIds[pieces[cursorCol][cursorRow]]);
					}
				}
				if (teleportMode) {
					showStatusB(69);
					if (pieceSelected) {
						showStatusA(109);
					} else if (pieceSide[pieces[cursorCol][cursorRow]] != playerSide) {
						showStatusA(111);
					}
				} else if (swapMode) {
					showStatusB(70);
					if (pieces[cursorCol][cursorRow] == 20) {
						showStatusA(115);
					}
				} else if (healMode) {
					showStatusB(71);
					if (pieceSide[pieces[cursorCol][cursorRow]] != playerSide) {
						showStatusA(112);
					}
				} else if (imprisonMode) {
					showStatusB(72);
					if (pieceSide[pieces[cursorCol][cursorRow]] != enemySide) {
						showStatusA(113);
					}
				} else if (summonMode) {
					showStatusB(74);
					if (pieceSide[pieces[cursorCol][cursorRow]] != enemySide) {
						showStatusA(114);
					}
				} else if (reviveMode) {
					showStatusB(75);
					if (pieces[cursorCol][cursorRow] != 20) {
						showStatusA(117);
					} else {
						showStatusA(118);
					}
				}
				if (pieces[cursorCol][cursorRow] != 20) {
				}
			}
			// Phase hints appear only on the enemy's turn, only with enemyCasting, and only for
			// phases 0 to 6 or a forced message.
			if ((!playersTurn && ((gamePhase > -1 && gamePhase < 7) || enemySummoned)
					&& enemyCasting)) {
				if (enemySummoned) {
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
			// During an eclipse on the player's turn, one fixed string replaces both lines.
			if (playersTurn && gamePhase == 3) {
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

	/**
	 * Marks the background for redraw and replaces the line's text.
	 */
	private static void setStatusA(String msg) {
		Archon.redrawBackground = true;
		statusLineA.delete(0, 64);
		statusLineA.append(msg);
	}

	private static void showStatusB(int id) {
		Archon.redrawBackground = true;
		statusLineB.delete(0, 64);
		statusLineB.append(Strings.getString(id));
	}

	static void showMessage(int id) {
		postMessage(Strings.getString(id));
	}

	private static void postMessage(String msg) {
		// Messages are dropped on the enemy's turn.
		if (!playersTurn) {
			return;
		}
		messageBuffer.delete(0, 64);
		messageBuffer.append(msg);
		// Line B is cleared so drawStatus can fill it with the armed-spell hint.
		showStatusB(0);
	}

	/**
	 * Draws the pieces of dirty cells over the shades that redrawDirty filled, then clears the
	 * flags.
	 */
	private static void drawDirtyCells(Graphics g) {
		// This colour is used for the prison marks drawn below.
		if (blinkOn) {
			g.setColor(255, 0, 125);
		} else {
			g.setColor(255 - (11 * animFrame), 0, 125 - (11 * animFrame));
		}
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				if (dirtyCells[i][j]) {
					int pX = 1 + i * 14;
					int pY = 0 + j * 12;
					// Board pieces face their opponents: codes below 10 face right and the rest
					// left. Code 20 draws nothing because drawUnit rejects codes above 19.
					if (pieces[i][j] < 10) {
						drawUnit(g, pieces[i][j], pX, pY, RIGHT, 1, false);
					} else {
						drawUnit(g, pieces[i][j], pX, pY, LEFT, 1, false);
					}
					// mark the two cells taking part in the fight
					if (!inBattle && boardMode && ((i == playerPrisonCol && j == playerPrisonRow)
							|| (i == enemyPrisonCol && j == enemyPrisonRow))
							&& gamePhase != 0) {
						// A prison mark is a frame with a bar across its middle.
						g.drawRect(pX + 1, pY + 1, 11, 9);
						g.drawRect(pX + 1, pY + 4, 11, 3);
					}
					// The cursor cell and the prison cells stay dirty, so they repaint on every
					// frame.
					if (!(i == cursorCol && j == cursorRow) && !(i == playerPrisonCol && j == playerPrisonRow)
							&& !(i == enemyPrisonCol && j == enemyPrisonRow)) {
						dirtyCells[i][j] = false;
					}
				}
			}
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

    /**
     * Draws a unit sprite at a pixel position. It picks the sheet and the frame and flips
     * left-facing units; codes outside 0-19 draw nothing.
     */
    static void drawUnit(Graphics g, int unitType, int x, int y, int facing, int frame, boolean firing) {
        Image tile;
        int sx;
        int sy;
        int sw;
        boolean flip;

        if (unitType < 0 || unitType > 19) {
            return;
        }

        // In combat each fighter faces LEFT when its opponent is to its left, otherwise RIGHT.
        // LEFT turns on the horizontal flip below.
        if (inBattle) {
            if (x == playerX && y == playerY && unitType == playerType) {
                facing = enemyX < playerX ? LEFT : RIGHT;
            } else if (x == enemyX && y == enemyY && unitType == enemyType) {
                facing = playerX < enemyX ? LEFT : RIGHT;
            }
        } else if (pieceMoving) {
            facing = pieceSide[unitType] == 0 ? RIGHT : LEFT;
            frame = 1;
        }

        // Step 3 reuses frame 1, giving the 0, 1, 2, 1 cycle.
        if (frame == 3) {
            frame = 1;
        }

        // During teleport and swap phases every unit stands still, facing its opponents.
        if (gamePhase == 2 || gamePhase == 4) {
            facing = unitType < 8 ? RIGHT : LEFT;
            frame = 1;
        }

        tile = null;
        sx = 0;
        sy = 0;
        sw = 14;
        flip = false;

        switch (unitType) {
            // Code 9 is the power point sprite, animated in 14 px frames.
            case 9:
                sx = frame * 14;
                sy = 0;
                if (null == unitImages[9]) {
                    try {
                        System.gc();
                        unitImages[9] = Image.createImage("/units/9.png");
                    } catch (Throwable ignored) {
                    }
                }

                tile = unitImages[9];
                break;
            case 19:
                // Code 19 is drawn as a plain shaded square, with frame used as the shade value.
                g.setClip(x, y, 14, unitClipHeight);
                drawShade(g, frame, x, y);
                return;
            default:
                // LEFT and its firing pose 10 are drawn mirrored.
                flip = facing == LEFT || facing == 10;
                if (null == unitImages[unitType]) {
                    // Without a strip, a standing frame comes from the side's lineup sheet at 12
                    // px per unit: code 13 uses row (13-10)*12 = 36.
                    if (frame == 1) {
                        byte owner = pieceSide[unitType];
                        if (lineupImages[owner] != null) {
                            tile = lineupImages[owner];
                        } else if (!inBattle) {
                            // Lineup sheets are not reloaded during a fight.
                            try {
                                System.gc();
                                Archon.loadLineups();
                                tile = lineupImages[owner];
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
                        // Any other frame needs the unit's own strip, loaded on first use.
                        try {
                            System.gc();
                            unitImages[unitType] = Image.createImage("/units/" + unitType + ".png");
                            tile = unitImages[unitType];
                        } catch (Exception ignored) {
                        }

                        sx = frame * 14;
                        sy = 0;
                    }
                } else {
                    sx = frame * 14;
                    sy = 0;
                    tile = unitImages[unitType];
                }
        }

        if (tile != null) {
            // Firing poses come from a 16-wide source at x 44, drawn in a clip widened 2 pixels
            // left and up to 19 wide.
            if (firing || facing == 10 || facing == 13) {
                g.setClip(x - 2, y, 19, unitClipHeight);
                sx = 44;
                sy = 0;
                sw = 16;
            } else {
                g.setClip(x, y, 14, unitClipHeight);
            }

            g.clipRect(1, 0, 126, 108);
            if (flip) {
                // The mirrored image is right-aligned at x + sx - 1 + sw, so the frame at sx
                // still lands in the clip.
                directGfx.drawImage(tile, x + sx - 1 + sw, y - sy, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                // Shifting the image left by sx brings the chosen frame under the clip.
                g.drawImage(tile, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Melee codes 5 and 13 have no projectile. All others draw the 14x12 shot frame found 61 px
     * into their strip, clipped to the arena.
     */
    private static void drawShot(Graphics g, int unitType, int x, int y) {
        if (unitType != 5 && unitType != 13) {
            Image image = unitImages[unitType];
            switch (unitType) {
                case 4:
                // Area codes draw the blast five times: on the fighter's cell and on the four
                // neighbouring cells.
                case 10:
                    g.setClip(x + 1, y, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 - 0 - 61, y - 0, Graphics.TOP | Graphics.LEFT);
                    g.setClip(x + 1 - 14, y, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 - 14 - 0 - 61, y - 0, Graphics.TOP | Graphics.LEFT);
                    g.setClip(x + 1 + 14, y, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 + 14 - 0 - 61, y - 0, Graphics.TOP | Graphics.LEFT);
                    g.setClip(x + 1, y - 12, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 - 0 - 61, y - 12 - 0, Graphics.TOP | Graphics.LEFT);
                    g.setClip(x + 1, y + 12, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 - 0 - 61, y + 12 - 0, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    g.setClip(x + 1, y, 14, 12);
                    g.clipRect(1, 0, 126, 108);
                    g.drawImage(image, x + 1 - 0 - 61, y - 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Repaints the squares of dirty cells and then the power points. Empty cells are finished
     * here; occupied ones stay dirty so drawDirtyCells draws their pieces.
     */
    private static void redrawDirty(Graphics g) {
        for (int col = 0; col < 9; ++col) {
            for (int row = 0; row < 9; ++row) {
                if (dirtyCells[col][row]) {
                    drawShade(g, squareLight[col][row], 1 + col * 14, 0 + row * 12);
                    if (pieces[col][row] == 20) {
                        dirtyCells[col][row] = false;
                    } else {
                        dirtyCells[col][row] = true;
                    }
                }
            }
        }

        drawPowerPoints(g);
    }

    private static void drawPowerPoints(Graphics g) {
        int frame = animFrame;
        if (animFrame == 3) {
            frame = 1;
        }

        for (int idx = 0; idx < powerPointCol.length; ++idx) {
            // Facing 20 has no effect for code 9.
            drawUnit(g, 9, 1 + powerPointCol[idx] * 14, 0 + powerPointRow[idx] * 12, 20, frame, false);
            // An occupied power point is marked dirty so its piece is drawn over the sprite.
            if (pieces[powerPointCol[idx]][powerPointRow[idx]] != 20) {
                dirtyCells[powerPointCol[idx]][powerPointRow[idx]] = true;
            }
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Draws one power point by index; redrawPowerPoint calls it while a piece slides past.
     */
    private static void drawPowerPoint(Graphics g, int idx) {
        int frame = animFrame;
        if (animFrame == 3) {
            frame = 1;
        }

        drawUnit(g, 9, 1 + powerPointCol[idx] * 14, 0 + powerPointRow[idx] * 12, 20, frame, false);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Fills a 14x12 square in a grey set by the light value, from black at -7 to white at 7 in
     * steps of about 32, with pairs of values sharing a grey. Values outside -7..7 keep the
     * current colour.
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
     * through the MIDP game actions. Unknown keys are returned as is.
     */
    private int mapKeyCode(int keyCode) {
        if (keyCode == Archon.keySoftLeft) {
            return Archon.keySoftLeft;
        } else if (keyCode == Archon.keySoftRight) {
            return Archon.keySoftRight;
        } else {
            switch (keyCode) {
                case KEY_NUM0:
                case KEY_NUM1:
                case KEY_NUM3:
                case KEY_NUM7:
                case KEY_NUM9:
                    return keyCode;
                case KEY_NUM2:
                    return Archon.keyUp;
                case KEY_NUM4:
                    return Archon.keyLeft;
                case KEY_NUM5:
                    return Archon.keyFire;
                case KEY_NUM6:
                    return Archon.keyRight;
                case KEY_NUM8:
                    return Archon.keyDown;
                default:
                    int gameAction = getGameAction(keyCode);
                    switch (gameAction) {
                        case UP:
                            return Archon.keyUp;
                        case LEFT:
                            return Archon.keyLeft;
                        case RIGHT:
                            return Archon.keyRight;
                        case DOWN:
                            return Archon.keyDown;
                        case FIRE:
                            return Archon.keyFire;
                        default:
                            return keyCode;
                    }
            }
        }
    }

    /**
     * Routes a key by program state: menus and splash screens first, then board commands or
     * fighter control. Game input is ignored while a piece moves, while input is locked, or while
     * an action phase other than 445 runs.
     */
    protected final void keyPressed(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        // State 0 sends keys to the menu; states -3 and -1 are the two splash steps.
        if (Archon.state == 0) {
            Archon.menu.handleKey(mapped);
            return;
        }
        // The first key on the splash screen starts track 0 and moves to state -1; the next key
        // opens the menu.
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
        try {
            // Any key press clears the posted message.
            showMessage(0);
            if (pieceMoving || inputLocked) {
                return;
            }

            if (gamePhase != 20 && gamePhase != 445) {
                return;
            }

            // The first key after a new game starts play without acting on the key.
            if (gamePhase == 445) {
                gamePhase = 20;
                return;
            }

            if (mapped == Archon.keySoftRight) {
                // On the board the right soft key opens menu screen 0, starting a fresh game first
                // when the last one has ended.
                if (boardMode) {
                    if (gameWon || gameLost || drawn) {
                        resetGame();
                    }

                    openMenuScreen(0);
                } else if (inBattle && battlePaused) {
                    // While combat is paused, only the settle request and its time are recorded
                    // here.
                    settleRequestTime = System.currentTimeMillis();
                    settleRequested = true;
                }
            } else if (mapped == Archon.keySoftLeft) {
                // The left soft key leaves help or the spell menu for the board, pauses or resumes
                // a fight, or from the board opens help on the square under the cursor.
                if (!boardMode) {
                    helpOpen = false;
                    spellMenuOpen = false;
                    if (inBattle) {
                        battlePaused = !battlePaused;
                        Archon.redrawBackground = true;
                        return;
                    }
                    boardMode = true;
                    return;
                }

                boardMode = false;
                helpOpen = true;
                helpType = pieces[cursorCol][cursorRow];
                // Negative codes fold to 0, and empty squares get help page 19, or 9 on a power
                // point.
                if (helpType < 0) {
                    helpType = 0;
                }

                if (helpType == 20) {
                    helpType = 19;

                    for (int idx = 0; idx < 5; ++idx) {
                        if (cursorCol == powerPointCol[idx] && cursorRow == powerPointRow[idx]) {
                            helpType = 9;
                        }
                    }
                }

                helpPage = helpType;
                Archon.openMenu(96);
                return;
            }

            // Apart from the soft keys, board input is ignored on the computer's turn.
            if (!playersTurn && !inBattle && !helpOpen) {
                return;
            }

            if (boardMode) {
                if (mapped == Archon.keyRight) {
                    moveCursor(RIGHT);
                } else if (mapped == Archon.keyLeft) {
                    moveCursor(LEFT);
                } else if (mapped == Archon.keyDown) {
                    moveCursor(DOWN);
                } else if (mapped == Archon.keyUp) {
                    moveCursor(UP);
                } else if (mapped == KEY_NUM7) {
                    moveCursor(DOWN);
                    moveCursor(LEFT);
                } else if (mapped == KEY_NUM9) {
                    moveCursor(DOWN);
                    moveCursor(RIGHT);
                } else if (mapped == KEY_NUM3) {
                    moveCursor(UP);
                    moveCursor(RIGHT);
                } else if (mapped == KEY_NUM1) {
                    moveCursor(UP);
                    moveCursor(LEFT);
                } else if (mapped == Archon.keyFire) {
                    boolean onPowerPoint = false;
                    // firePresses counts fire presses while a targeted spell is armed and
                    // resets to 0 otherwise.
                    if (!healMode && !imprisonMode && !swapMode && !eclipseMode
                            && !summonMode && !teleportMode) {
                        firePresses = 0;
                    } else {
                        ++firePresses;
                    }

                    showMessage(0);
                    savedCursorCol = cursorCol;
                    savedCursorRow = cursorRow;

                    for (int idx = 0; idx < powerPointCol.length; ++idx) {
                        if (cursorCol == powerPointCol[idx] && cursorRow == powerPointRow[idx]) {
                            onPowerPoint = true;
                        }
                    }

                    // Refuses an armed spell aimed at a power point, or a teleport's first pick or
                    // a swap involving an empty square. The spell slot gets its number back and
                    // every mode ends.
                    if (onPowerPoint && (healMode || imprisonMode || summonMode || swapMode || teleportMode)
                            || (teleportMode && !pieceSelected || swapMode) && (pieces[cursorCol][cursorRow] == 20
                            || pieces[currentCol][currentRow] == 20 && !messageBuffer.toString().equals(Strings.getString(119)))) {
                        if ((teleportMode && !pieceSelected || swapMode)
                                && (pieces[cursorCol][cursorRow] == 20 || pieces[currentCol][currentRow] == 20)) {
                            // 121 reports the empty-square case and 123 the power-point case.
                            showMessage(121);
                        } else {
                            showMessage(123);
                        }

                        if (playerSide == 0) {
                            if (healMode) {
                                lightSpells[1] = 1;
                            } else if (imprisonMode) {
                                lightSpells[0] = 0;
                            } else if (summonMode) {
                                lightSpells[6] = 6;
                            } else if (swapMode) {
                                lightSpells[4] = 4;
                            } else if (teleportMode) {
                                lightSpells[2] = 2;
                            }
                        } else if (healMode) {
                            darkSpells[1] = 1;
                        } else if (imprisonMode) {
                            darkSpells[0] = 0;
                        } else if (summonMode) {
                            darkSpells[6] = 6;
                        } else if (swapMode) {
                            darkSpells[4] = 4;
                        } else if (teleportMode) {
                            darkSpells[2] = 2;
                        }

                        finishSelection(true);
                        teleportMode = false;
                        swapMode = false;
                        summonMode = false;
                        imprisonMode = false;
                        healMode = false;
                        pieceSelected = false;
                        pieceMoving = false;
                        spellMenuOpen = false;
                        return;
                    }

                    if (healMode) {
                        if (pieceSide[pieces[cursorCol][cursorRow]] == playerSide
                                && pieceHealth[cursorCol][cursorRow] < maxHealth[pieces[cursorCol][cursorRow]]
                                && pieces[cursorCol][cursorRow] != 16) {
                            healMode = false;
                            // The piece is healed at once; runAction case 1 repeats the fill and
                            // then passes the turn.
                            pieceHealth[cursorCol][cursorRow] = maxHealth[pieces[cursorCol][cursorRow]];
                            healCol = cursorCol;
                            healRow = cursorRow;
                            gamePhase = 1;
                            return;
                        }

                        // Any other target refunds the heal, with 124 for an enemy or empty square
                        // and 125 for one of the player's pieces.
                        healMode = false;
                        if (playerSide == 0) {
                            lightSpells[1] = 1;
                        } else {
                            darkSpells[1] = 1;
                        }

                        if (pieceSide[pieces[cursorCol][cursorRow]] != playerSide) {
                            showMessage(124);
                        } else {
                            showMessage(125);
                        }

                        finishSelection(true);
                        return;
                    }

                    if (reviveMode) {
                        // Revived pieces may only be placed next to the caster.
                        boolean nextToCaster = false;

                        // The 3x3 block around playerLeaderCol/playerLeaderRow, the leader's own
                        // cell included, counts as next to the caster.
                        for (int checkCol = playerLeaderCol - 1; checkCol <= playerLeaderCol + 1; ++checkCol) {
                            for (int checkRow = playerLeaderRow - 1; checkRow <= playerLeaderRow + 1; ++checkRow) {
                                if (cursorCol == checkCol && cursorRow == checkRow) {
                                    nextToCaster = true;
                                }
                            }
                        }

                        // A valid empty square spends the spell and queues phase 5, which places
                        // revivePiece at the cursor.
                        if (!onPowerPoint && pieces[cursorCol][cursorRow] == 20 && nextToCaster) {
                            spellMenuOpen = false;
                            boardMode = true;
                            pieceSelected = false;
                            reviveMode = false;
                            if (playerSide == 0) {
                                lightSpells[5] = 20;
                            } else {
                                darkSpells[5] = 20;
                            }

                            gamePhase = 5;
                            return;
                        }

                        if (!nextToCaster) {
                            showMessage(126);
                        } else if (pieces[cursorCol][cursorRow] != 20) {
                            showMessage(127);
                        } else {
                            showMessage(123);
                        }

                        if (playerSide == 0) {
                            lightSpells[5] = 5;
                        } else {
                            darkSpells[5] = 5;
                        }

                        reviveMode = false;
                        pieceSelected = false;
                        pieceMoving = false;
                        spellMenuOpen = false;
                        finishSelection(true);
                        return;
                    }

                    if (imprisonMode) {
                        // Spell 0 only takes a piece belonging to enemySide. Any other choice
                        // returns the spell.
                        if (pieceSide[pieces[cursorCol][cursorRow]] == enemySide) {
                            // The chosen piece is marked as imprisoned and phase 0 passes the
                            // turn.
                            enemyPrisonCol = cursorCol;
                            enemyPrisonRow = cursorRow;
                            gamePhase = 0;
                            imprisonMode = false;
                            return;
                        }

                        imprisonMode = false;
                        if (playerSide == 0) {
                            lightSpells[0] = 0;
                        } else {
                            darkSpells[0] = 0;
                        }

                        if (pieceSide[pieces[cursorCol][cursorRow]] == playerSide) {
                            showMessage(128);
                        } else {
                            showMessage(121);
                        }

                        finishSelection(true);
                        return;
                    }

                    // The first press of a teleport or swap shows its instruction; setting
                    // firePresses to 12 keeps it from showing again.
                    if (teleportMode && firePresses < 2) {
                        showMessage(119);
                        firePresses = 12;
                    } else if (swapMode && firePresses < 2) {
                        showMessage(120);
                        firePresses = 12;
                    }

                    // Pointing at an opponent piece with nothing selected just shows its name.
                    if (!pieceSelected && pieces[cursorCol][cursorRow] >= 0
                            && pieceSide[pieces[cursorCol][cursorRow]] != playerSide) {
                        postMessage(enemyNames[pieces[cursorCol][cursorRow]]);
                    }

                    // Selects one of the player's pieces, or any piece while swapping, unless it
                    // is the player's imprisoned piece.
                    if (!pieceSelected && pieces[cursorCol][cursorRow] >= 0
                            && (pieceSide[pieces[cursorCol][cursorRow]] == playerSide || swapMode)
                            && (cursorCol != playerPrisonCol || cursorRow != playerPrisonRow)) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ignored) {
                        }

                        pieceSelected = true;
                        currentCol = cursorCol;
                        currentRow = cursorRow;
                        animX = 1 + currentCol * 14;
                        animY = 0 + currentRow * 12;
                        // Strips are released so the board draws from the lineup sheets.
                        releaseImages();
                    } else if (pieceSelected) {
                        // Choosing another of the player's own pieces as the target cancels the
                        // move and refunds a teleport or summon.
                        if (!swapMode && pieceSide[pieces[cursorCol][cursorRow]] == playerSide
                                && (cursorCol != currentCol || cursorRow != currentRow)) {
                            showMessage(129);
                            if (teleportMode) {
                                if (playerSide == 0) {
                                    lightSpells[2] = 2;
                                } else {
                                    darkSpells[2] = 2;
                                }

                                teleportMode = false;
                            } else if (summonMode) {
                                if (playerSide == 0) {
                                    lightSpells[6] = 6;
                                } else {
                                    darkSpells[6] = 6;
                                }

                                summonMode = false;
                            }

                            pieceSelected = false;
                            pieceMoving = false;
                            spellMenuOpen = false;
                            finishSelection(true);
                            return;
                        }

                        // Fire on the selected piece itself shows string 130, except on the
                        // leader's cell.
                        if (cursorCol == currentCol && cursorRow == currentRow && firePresses == 0
                                && (cursorCol != playerLeaderCol || cursorRow != playerLeaderRow)) {
                            showMessage(130);
                        }

                        // A target of the same side, the selected piece itself included, never
                        // moves. From the leader it opens the spell menu while any spell remains;
                        // otherwise the selection is dropped.
                        if (pieces[cursorCol][cursorRow] != 20
                                && pieceSide[pieces[cursorCol][cursorRow]] == pieceSide[pieces[currentCol][currentRow]]
                                && !swapMode) {
                            if (pieceSide[pieces[cursorCol][cursorRow]] == pieceSide[pieces[currentCol][currentRow]]
                                    && (pieces[currentCol][currentRow] == 7 || pieces[currentCol][currentRow] == 17)) {
                                boolean spellLeft = false;

                                for (int idx = 0; idx < lightSpells.length; ++idx) {
                                    if (playerSide == 0 && lightSpells[idx] != 20) {
                                        spellLeft = true;
                                    }

                                    if (playerSide == 1 && darkSpells[idx] != 20) {
                                        spellLeft = true;
                                    }

                                    if (spellLeft) {
                                        break;
                                    }
                                }

                                if (spellLeft) {
                                    spellSlot = 0;
                                    spellMenuOpen = true;
                                    boardMode = false;
                                    // The game is saved before the spell menu opens.
                                    cursorSaved = true;
                                    Archon.gameInProgress = true;
                                    saveGame();
                                    Archon.openMenu(24);
                                } else {
                                    showMessage(131);
                                    pieceSelected = false;
                                    pieceMoving = false;
                                }
                            } else {
                                pieceSelected = false;
                                pieceMoving = false;
                            }
                        } else {
                            // Any other target is a move attempt; checkMove decides it, and on
                            // success the walk begins.
                            destCol = cursorCol;
                            destRow = cursorRow;
                            animTargetX = 1 + destCol * 14;
                            animTargetY = 0 + destRow * 12;
                            if (!summonMode) {
                                movingPiece = pieces[currentCol][currentRow];
                                movingHealth = pieceHealth[currentCol][currentRow];
                            }

                            if (checkMove(currentCol, currentRow, destCol, destRow, true)) {
                                pieceMoving = true;
                                // Codes 8 and 18 come from a summon, whose source cell holds the
                                // caster, so that cell is not emptied.
                                if (movingPiece != 18 && movingPiece != 8) {
                                    pieces[currentCol][currentRow] = 20;
                                    pieceHealth[currentCol][currentRow] = 0;
                                } else {
                                    summonMode = false;
                                }

                                dirtyCells[cursorCol][cursorRow] = true;
                                showStatusA(0);
                                showStatusB(0);
                            } else {
                                pieceSelected = false;
                            }
                        }
                    } else if (cursorCol == playerPrisonCol && cursorRow == playerPrisonRow && !isPowerPoint(cursorCol, cursorRow)) {
                        showMessage(132);
                        pieceSelected = false;
                        pieceMoving = false;
                    }
                }

                // After a cursor key the new square's validity is recomputed for the cursor
                // colour.
                if (mapped != Archon.keyFire) {
                    cursorValid = canSelectSquare(cursorCol, cursorRow);
                    return;
                }

                return;
            }

            if (!inBattle) {
                return;
            }

            // A fighter at or below zero health cannot move.
            if (playerHealth <= 0) {
                playerDx = 0;
                playerDy = 0;
                return;
            }

            // A direction key sets the velocity on its axis and diagonals set both; the velocity
            // lasts until keyReleased zeroes it.
            if (mapped == Archon.keyRight) {
                playerDx = maxSpeed[playerType];
                if (!battlePaused) {
                    playerFacing = RIGHT;
                }
            } else if (mapped == Archon.keyLeft) {
                playerDx = -maxSpeed[playerType];
                if (!battlePaused) {
                    playerFacing = LEFT;
                }
            } else if (mapped == Archon.keyDown) {
                playerDy = maxSpeed[playerType];
                if (!battlePaused) {
                    playerFacing = DOWN;
                }
            } else if (mapped == Archon.keyUp) {
                playerDy = -maxSpeed[playerType];
                if (!battlePaused) {
                    playerFacing = UP;
                }
            } else if (mapped == KEY_NUM1) {
                playerDy = -maxSpeed[playerType];
                playerDx = -maxSpeed[playerType];
                if (!battlePaused) {
                    playerFacing = LEFT;
                }
            } else if (mapped == KEY_NUM3) {
                playerDy = -maxSpeed[playerType];
                playerDx = maxSpeed[playerType];
                if (!battlePaused) {
                    playerFacing = RIGHT;
                }
            } else if (mapped == KEY_NUM7) {
                playerDy = maxSpeed[playerType];
                playerDx = -maxSpeed[playerType];
                if (!battlePaused) {
                    playerFacing = LEFT;
                }
            } else if (mapped == KEY_NUM9) {
                playerDy = maxSpeed[playerType];
                playerDx = maxSpeed[playerType];
                if (!battlePaused) {
                    playerFacing = RIGHT;
                }
            } else if (mapped == Archon.keySoftRight) {
                // In a fight the right soft key stops running music, or restarts it while paused.
                if (!battlePaused) {
                    if (!Archon.musicOff) {
                        Archon.stopMusic();
                    }
                } else if (!Archon.musicOff) {
                    Archon.playMidi(Archon.trackId);
                }
            } else if (!battlePaused && mapped == Archon.keyFire) {
                firePlayerShot();
            }
        } catch (Exception ignored) {
            return;
        }
    }

    private static void moveCursor(int direction) {
        // The old cell is marked dirty so the cursor frame is erased there.
        dirtyCells[cursorCol][cursorRow] = true;
        if (direction == UP && cursorRow > 0) {
            --cursorRow;
        } else if (direction == DOWN && cursorRow < 8) {
            ++cursorRow;
        } else if (direction == LEFT && cursorCol > 0) {
            --cursorCol;
        } else if (direction == RIGHT && cursorCol < 8) {
            ++cursorCol;
        }
    }

    private static void firePlayerShot() {
        // Shots are gated by the fighter type's reload time. playerCharge restarts from 0 on each
        // shot.
        if (playerCharge < reloadTime[playerType]) {
            return;
        }

        playerCharge = 0;

        // The shot aims at the enemy: horizontally by default, vertically when the enemy is
        // further away on that axis.
        if (enemyX < playerX) {
            playerFacing = LEFT;
        } else {
            playerFacing = RIGHT;
        }

        // Fire along the axis on which the enemy is farther away.
        if (Math.abs(playerY - enemyY) > Math.abs(playerX - enemyX)) {
            if (enemyY < playerY) {
                playerFacing = UP;
            } else {
                playerFacing = DOWN;
            }
        }

        Archon.redrawBackground = true;

        // Except for code 10, firing stops the fighter.
        if (playerType != 10) {
            playerDx = 0;
            playerDy = 0;
        }

        playerShotX = playerX;
        playerShotY = playerY;

        if (playerFacing == RIGHT) {
            playerShotDx = shotSpeed[playerType];
            playerShotDy = 0;
        } else if (playerFacing == LEFT) {
            playerShotDx = -shotSpeed[playerType];
            playerShotDy = 0;
        } else if (playerFacing == DOWN) {
            playerShotDx = 0;
            playerShotDy = shotSpeed[playerType];
        } else if (playerFacing == UP) {
            playerShotDx = 0;
            playerShotDy = -shotSpeed[playerType];
        }

        // Facing becomes the firing pose, so RIGHT (5) becomes 13.
        playerFacing = 8 + playerFacing;
        playerFireTicks = 0;
        playerFiring = true;
        playerBlastTicks = 0;
    }


    /**
     * Runs on each unpaused battle frame before drawArena applies the velocities. It blocks player
     * moves into obstacles, sets facings, pushes the enemy off obstacles, and stops or holds
     * projectiles that meet one.
     */
    private static void updateMovement() {
        // Push positions back out of blocked cells (map value below 3)
        shotLeftCol = (playerX - 1) / 14;
        shotTopRow = (playerY - 0) / 12;
        // Probes sit 3 px inside the mover, so a brush along a wall does not block. At playerX =
        // 29 the left probe is (29 + 3 - 1) / 14 = 2 and the right is (29 - 3 + 13) / 14 = 2.
        leftCol = (playerX + 3 - 1) / 14;
        topRow = (playerY + 3 - 0) / 12;
        rightCol = (playerX - 3 + 14 - 1) / 14;
        bottomRow = (playerY - 3 + 12 - 0) / 12;
        if (rightCol > arenaCols - 1) rightCol = arenaCols - 1;
        if (bottomRow > arenaRows - 1) bottomRow = arenaRows - 1;
        // Moving into an obstacle takes the player back one pixel and stops that axis.
        if (playerDy < 0) {

            if (arena[leftCol][topRow] < 3 || arena[rightCol][topRow] < 3) {
                playerY = playerY + 1;
                playerDy = 0;
            }
        } else if (playerDy > 0) {
            if (arena[leftCol][bottomRow] < 3 || arena[rightCol][bottomRow] < 3) {

                playerY = playerY - 1;
                playerDy = 0;
            }
        }
        if (playerDx < 0) {

            if (arena[leftCol][topRow] < 3 || arena[leftCol][bottomRow] < 3) {

                playerX = playerX + 1;
                playerDx = 0;
            }
        } else if (playerDx > 0) {
            if (arena[rightCol][topRow] < 3 || arena[rightCol][bottomRow] < 3) {

                playerX = playerX - 1;
                playerDx = 0;
            }
        }
        // Direction codes match facing in paintMovingPiece. With no offset the previous code is
        // kept.
        if (playerDx > 0) {
            playerFacing = RIGHT;
        } else if (playerDx < 0) {
            playerFacing = LEFT;
        } else if (playerDy > 0) {
            playerFacing = DOWN;
        } else if (playerDy < 0) {
            playerFacing = UP;
        }
        // A blocked step is undone only while the player is stationary on both axes.
        if (playerDx == 0 && playerDy == 0) {

            undoBlockedStep();
        }
        // Here the enemy's facing gives y priority; updateFighterAi later gives x priority.
        if (enemyDy > 0) {
            enemyFacing = DOWN;
        } else if (enemyDy < 0) {
            enemyFacing = UP;
        } else if (enemyDx > 0) {
            enemyFacing = RIGHT;
        } else if (enemyDx < 0) {
            enemyFacing = LEFT;
        }
        pushEnemyOffObstacle();

        if (playerShotX > 0 && playerShotY > 0) {
            // The projectile probe covers an inner box 4 to 9 px across and 4 to 8 px down. A shot
            // at x 29 probes columns (29+3)/14 = 2 and (29+8)/14 = 2.
            shotLeftCol = (playerShotX + 4 - 1) / 14;
            shotTopRow = (playerShotY + 4 - 0) / 12;
            rightCol = (playerShotX + 9 - 1) / 14;
            bottomRow = (playerShotY + 8 - 0) / 12;
            if (rightCol > arenaCols - 1) rightCol = arenaCols - 1;
            if (bottomRow > arenaRows - 1) bottomRow = arenaRows - 1;
            if (playerShotDy < 0) {

                if (arena[shotLeftCol][shotTopRow] < 3 || arena[rightCol][shotTopRow] < 3) {

                    // While flickering, a blocked projectile steps back by its own velocity and
                    // stays put rather than being removed.
                    if (flickering) {
                        playerShotX = playerShotX - playerShotDx;
                        playerShotY = playerShotY - playerShotDy;
                    } else {

                        playerShotX = -14;
                        playerShotY = -12;
                        playerShotDy = 0;
                        playerShotDx = 0;
                    }
                }
            } else if (playerShotDy > 0) {
                if (arena[shotLeftCol][bottomRow] < 3 || arena[rightCol][bottomRow] < 3) {

                    if (flickering) {
                        playerShotX = playerShotX - playerShotDx;
                        playerShotY = playerShotY - playerShotDy;
                    } else {

                        playerShotX = -14;
                        playerShotY = -12;
                        playerShotDy = 0;
                        playerShotDx = 0;
                    }
                }
            }
            if (playerShotDx < 0) {

                if (arena[shotLeftCol][shotTopRow] < 3 || arena[shotLeftCol][bottomRow] < 3) {

                    if (flickering) {
                        playerShotX = playerShotX - playerShotDx;
                        playerShotY = playerShotY - playerShotDy;
                    } else {

                        playerShotX = -14;
                        playerShotY = -12;
                        playerShotDy = 0;
                        playerShotDx = 0;
                    }
                }
            } else if (playerShotDx > 0) {
                if (arena[rightCol][shotTopRow] < 3 || arena[rightCol][bottomRow] < 3) {

                    if (flickering) {
                        playerShotX = playerShotX - playerShotDx;
                        playerShotY = playerShotY - playerShotDy;
                    } else {

                        playerShotX = -14;
                        playerShotY = -12;
                        playerShotDy = 0;
                        playerShotDx = 0;
                    }
                }
            }

        }
        if (enemyShotX > 0 && enemyShotY > 0) {
            shotLeftCol = (enemyShotX + 4 - 1) / 14;
            shotTopRow = (enemyShotY + 4 - 0) / 12;
            rightCol = (enemyShotX + 9 - 1) / 14;
            bottomRow = (enemyShotY + 8 - 0) / 12;
            if (rightCol > arenaCols - 1) rightCol = arenaCols - 1;
            if (bottomRow > arenaRows - 1) bottomRow = arenaRows - 1;
            if (enemyShotDy < 0) {

                if (arena[shotLeftCol][shotTopRow] < 3 || arena[rightCol][shotTopRow] < 3) {

                    if (flickering) {
                        enemyShotX = enemyShotX - enemyShotDx;
                        enemyShotY = enemyShotY - enemyShotDy;
                    } else {

                        enemyShotX = -14;
                        enemyShotY = -12;
                        enemyShotDy = 0;
                        enemyShotDx = 0;
                    }
                }
            } else if (enemyShotDy > 0) {
                if (arena[shotLeftCol][bottomRow] < 3 || arena[rightCol][bottomRow] < 3) {

                    if (flickering) {
                        enemyShotX = enemyShotX - enemyShotDx;
                        enemyShotY = enemyShotY - enemyShotDy;
                    } else {

                        enemyShotX = -14;
                        enemyShotY = -12;
                        enemyShotDy = 0;
                        enemyShotDx = 0;
                    }
                }
            }
            if (enemyShotDx < 0) {

                if (arena[shotLeftCol][shotTopRow] < 3 || arena[shotLeftCol][bottomRow] < 3) {

                    if (flickering) {
                        enemyShotX = enemyShotX - enemyShotDx;
                        enemyShotY = enemyShotY - enemyShotDy;
                    } else {

                        enemyShotX = -14;
                        enemyShotY = -12;
                        enemyShotDy = 0;
                        enemyShotDx = 0;
                    }
                }
            } else if (enemyShotDx > 0) {
                if (arena[rightCol][shotTopRow] < 3 || arena[rightCol][bottomRow] < 3) {

                    if (flickering) {
                        enemyShotX = enemyShotX - enemyShotDx;
                        enemyShotY = enemyShotY - enemyShotDy;
                    } else {

                        enemyShotX = -14;
                        enemyShotY = -12;
                        enemyShotDy = 0;
                        enemyShotDx = 0;
                    }
                }
            }
        }
    }

    /**
     * Releasing a direction zeroes that axis of velocity and a diagonal zeroes both; releasing the
     * right soft key cancels a pending settle request.
     */
    protected final void keyReleased(int keyCode) {
        int actionCode = mapKeyCode(keyCode);
        if (Archon.state == 0) {
            return;
        }
        try {
            if (actionCode == Archon.keySoftRight) {
                settleRequested = false;
            }
            if (actionCode == Archon.keyLeft) {
                playerDx = 0;
            }
            if (actionCode == Archon.keyRight) {
                playerDx = 0;
            }
            if (actionCode == Archon.keyUp) {
                playerDy = 0;
            }
            if (actionCode == Archon.keyDown) {
                playerDy = 0;
            }
            if (actionCode == KEY_NUM1 || actionCode == KEY_NUM3 || actionCode == KEY_NUM7 || actionCode == KEY_NUM9) {
                playerDy = 0;
                playerDx = 0;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns true when the move may go ahead. On false it may already have shown a message,
     * given a spell back or called finishSelection.
     */
    private boolean checkMove(int fromCol, int fromRow, int toCol, int toRow, boolean reportFailure) {
        // The special modes choose their own moving piece below, so the source piece is taken only
        // outside summonMode and enemySummonMode.
        if (!summonMode && !enemySummonMode) {

            // A move of a computer piece clears the posted message.
            if (pieceSide[pieces[fromCol][fromRow]] == enemySide) showMessage(0);
            movingPiece = pieces[fromCol][fromRow];
        }
        if (summonMode || swapMode || teleportMode || enemySummonMode || enemySwapMode || enemyTeleportMode) {
            int onButton = 0;

            // A target on any (powerPointCol[k], powerPointRow[k]) pair is refused by every special
            // mode.
            for (int k = 0; k < powerPointCol.length; k++) {
                if (toCol == powerPointCol[k] && toRow == powerPointRow[k]) {
                    onButton = 1;
                }
            }
            // A swap needs an occupied target that is not a power point, with neither end
            // imprisoned; success queues phase 4 for swapPieces.
            if (swapMode || enemySwapMode) {
                if (pieces[toCol][toRow] != 20 && onButton == 0) {
                    if (!(fromCol == playerPrisonCol && fromRow == playerPrisonRow) && !(fromCol == enemyPrisonCol && fromRow == enemyPrisonRow)) {
                        if (!(toCol == playerPrisonCol && toRow == playerPrisonRow) && !(toCol == enemyPrisonCol && toRow == enemyPrisonRow)) {
                            // swapMode also needs two different cells; enemySwapMode accepts the
                            // same cell.
                            if (!swapMode || (fromCol != toCol || fromRow != toRow)) {
                                swapMode = false;
                                enemySwapMode = false;
                                swapFromCol = fromCol;
                                swapFromRow = fromRow;
                                swapToCol = toCol;
                                swapToRow = toRow;
                                teleportFromCol = fromCol;
                                teleportFromRow = fromRow;
                                teleportToCol = toCol;
                                teleportToRow = toRow;
                                // Records the swap cells and the teleport cells, then returns
                                // false so no walk starts here.
                                gamePhase = 4;
                                return false;
                            }
                        }
                    }
                }
                // Only the first failure cause is reported: power point, empty target, same cell,
                // then a generic message. The last two show only while firePresses is 0.
                if (onButton != 0) {
                    showMessage(123);
                } else if (pieces[toCol][toRow] == 20) {
                    showMessage(121);
                } else if (swapMode && fromCol == toCol && fromRow == toRow && firePresses == 0) {
                    showMessage(130);
                } else if (firePresses == 0) {
                    showMessage(132);
                }
                // The slot belongs to the side that used the action, with its index as its value:
                // swapMode on side 0 or enemySwapMode on side 1 marks lightSpells.
                if (swapMode && playerSide == 0 || enemySwapMode && playerSide == 1) {
                    lightSpells[4] = 4;
                } else {
                    darkSpells[4] = 4;
                }
                finishSelection(true);
                enemySwapMode = false;
                swapMode = false;
                return false;
            }
            if (summonMode || enemySummonMode) {

                // A summon needs an occupied target of the other side that is not a power point;
                // the mover then becomes the summoned code.
                if (pieces[toCol][toRow] != 20 && onButton == 0 && pieceSide[pieces[fromCol][fromRow]] != pieceSide[pieces[toCol][toRow]]) {
                    // The mover becomes piece 8 or 18, depending on side, with full health from
                    // maxHealth.
                    if (summonMode && playerSide == 0 || enemySummonMode && playerSide == 1) {

                        movingPiece = 8;
                        movingHealth = maxHealth[8];
                    } else {

                        movingPiece = 18;
                        movingHealth = maxHealth[18];
                    }
                    showMessage(0);
                    enemySummonMode = false;
                    summonMode = false;
                    return true;
                }
                if (onButton != 0) {
                    showMessage(123);
                } else if (pieces[toCol][toRow] == 20) {
                    showMessage(121);
                } else {
                    showMessage(129);
                }
                if (summonMode && playerSide == 0 || enemySummonMode && playerSide == 1) {
                    lightSpells[6] = 6;
                } else {
                    darkSpells[6] = 6;
                }
                enemySummonMode = false;
                summonMode = false;
                finishSelection(true);
                return false;
            }
            // The teleporting piece must belong to the caster. The target must not hold a
            // playerSide piece or be a power point, and the source must not be imprisoned; success
            // lets the move go ahead.
            if (teleportMode && pieceSide[pieces[fromCol][fromRow]] == playerSide || enemyTeleportMode && pieceSide[pieces[fromCol][fromRow]] == enemySide) {

                if (pieceSide[pieces[toCol][toRow]] != playerSide && onButton == 0) {
                    if (!(fromCol == playerPrisonCol && fromRow == playerPrisonRow) && !(fromCol == enemyPrisonCol && fromRow == enemyPrisonRow)) {

                        return true;
                    }
                }
                if (onButton != 0) {
                    showMessage(123);
                } else if (pieceSide[pieces[toCol][toRow]] == playerSide) {
                    showMessage(122);
                } else {
                    showMessage(132);
                }
                if (teleportMode && playerSide == 0 || enemyTeleportMode && playerSide == 1) {
                    lightSpells[2] = 2;
                } else {
                    darkSpells[2] = 2;
                }
                finishSelection(true);
                enemyTeleportMode = false;
                teleportMode = false;
                return false;
            }
        }

        // Same-owner moves, including empty onto empty, are refused. Messages appear only for the
        // player's pieces, so a refused computer move stays silent.
        if (pieceSide[pieces[fromCol][fromRow]] == pieceSide[pieces[toCol][toRow]]) {

            if (pieceSide[pieces[fromCol][fromRow]] == playerSide) {
                showMessage(133);
            }
            return false;
        } else if (fromCol == playerPrisonCol && fromRow == playerPrisonRow || fromCol == enemyPrisonCol && fromRow == enemyPrisonRow) {
            if (pieceSide[pieces[fromCol][fromRow]] == playerSide) {
                showMessage(132);
            }
            return false;
        } else {

            // Axis distances for the range tests: from (2,4) to (5,6) they are 3 and 2.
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

            // moveMode 1 and 2 jump: both axis distances must fit the range, so a range of 2
            // allows (2, 2) but not (3, 0).
            if (moveMode[movingPiece] == 1 || moveMode[movingPiece] == 2) {

                if (colDistance <= moveRange[movingPiece] && rowDistance <= moveRange[movingPiece]) {
                    return true;
                } else {
                    if (pieceSide[pieces[fromCol][fromRow]] == playerSide) {
                        showMessage(134);
                    }
                    finishSelection(reportFailure);
                    return false;
                }
            } else {
                // A walker first needs a Manhattan distance within range; from (2,4) to (5,6) it
                // is 5, so range 3 refuses before any path search.
                if (colDistance + rowDistance > moveRange[movingPiece]) {
                    if (pieceSide[pieces[fromCol][fromRow]] == playerSide) {
                        showMessage(134);
                    }
                    finishSelection(reportFailure);
                    return false;
                }

                // Distance map from the target cell; the walking path is traced back along it
                for (int c = 0; c < 9; c++) {
                    for (int r = 0; r < 9; r++) {

                        if (pieces[c][r] != 20 && (c != fromCol || r != fromRow)
                                && pieceSide[pieces[c][r]] == pieceSide[pieces[fromCol][fromRow]]) {
                            // The mover's own pieces block with 9. Opponent pieces in range get
                            // the range itself, so they can only be the last step. Cells out of
                            // range get 10.
                            distanceMap[c][r] = 9;
                        } else {
                            byte distC;
                            if ((distC = (byte) (toCol - c)) < 0) {
                                distC = (byte) (-distC);
                            }

                            byte distR;
                            if ((distR = (byte) (toRow - r)) < 0) {
                                distR = (byte) (-distR);
                            }

                            if (distC + distR <= moveRange[movingPiece]) {
                                if (pieceSide[pieces[c][r]] != 20 && (c != fromCol || r != fromRow)) {
                                    distanceMap[c][r] = moveRange[movingPiece];
                                } else {

                                    distanceMap[c][r] = distC + distR;
                                }
                            } else {

                                distanceMap[c][r] = 10;
                            }
                        }
                    }
                }

                distanceMap[toCol][toRow] = 0;

                // Each pass keeps a cell at step only if a neighbour holds step-1, otherwise
                // raises it to step+1 for the next pass. With range 3, target (5,4) and an own
                // piece on (4,4), cell (3,4) rises to 3, then the source (2,4) finds no neighbour
                // at 2 and rises to 4, past the range.
                for (int step = 1; step <= moveRange[movingPiece]; step++) {
                    for (int c = 0; c < 9; c++) {
                        for (int r = 0; r < 9; r++) {

                            if (distanceMap[c][r] == step) {
                                if (c > 0 && distanceMap[c - 1][r] == step - 1 || r > 0 && distanceMap[c][r - 1] == step - 1 || c < 8 && distanceMap[c + 1][r] == step - 1 || r < 8 && distanceMap[c][r + 1] == step - 1) {
                                    distanceMap[c][r] = step;
                                } else {
                                    distanceMap[c][r] = step + 1;
                                }
                            }
                        }
                    }
                }

                // A source cell left above the range has no open path. Only for the player's side
                // is the failure reported and finishSelection called.
                if (distanceMap[fromCol][fromRow] > moveRange[movingPiece]) {
                    if (pieceSide[pieces[fromCol][fromRow]] == playerSide) {
                        showMessage(135);
                        finishSelection(reportFailure);
                    }

                    return false;
                }

                // Walk state, as paintMovingPiece reads it. walkDone false starts the step-by-step
                // walk.
                goalCol = toCol;
                goalRow = toRow;
                currentCol = fromCol;
                destCol = fromCol;
                currentRow = fromRow;
                destRow = fromRow;
                walkDone = false;
                showMessage(0);
                return true;
            }
        }
    }

    /**
     * Advances the moving piece by one animation step per frame and, on arrival, places it or
     * starts a fight. Walkers follow distanceMap cell by cell, jumpers slide straight, and
     * teleports hand over to phase 2.
     */
    private void paintMovingPiece(Graphics g) {

        // On the computer's turn any queued phase is cleared while the piece moves.
        if (!playersTurn) {

            gamePhase = 20;
        }

        firePresses++;

        if (moveMode[movingPiece] != 2 && !teleportMode && !enemyTeleportMode) {
            // Jumpers slide straight toward the target in 4 px steps on both axes, and
            // walkDone is set at once.
            if (moveMode[movingPiece] == 1) {
                walkDone = true;

                if (currentRow < destRow && animY != animTargetY) {
                    if (animY < animTargetY) {
                        animY += 4;
                    } else {
                        animY = animTargetY;
                    }
                } else if (currentRow > destRow && animY != animTargetY) {
                    if (animY > animTargetY) {
                        animY -= 4;
                    } else {
                        animY = animTargetY;
                    }
                }

                if (currentCol < destCol && animX != animTargetX) {
                    if (animX < animTargetX) {
                        animX += 4;
                    } else {
                        animX = animTargetX;
                    }
                } else if (currentCol > destCol && animX != animTargetX) {
                    if (animX > animTargetX) {
                        animX -= 4;
                    } else {
                        animX = animTargetX;
                    }
                }
            } else {
                if (!walkDone) {
                    if (currentCol == destCol && currentRow == destRow) {
                        // The next step is the first neighbour one step closer to the goal, tried
                        // in the order right, down, left, up.
                        if (currentCol < 8 && distanceMap[currentCol + 1][currentRow] == distanceMap[currentCol][currentRow] - 1) {
                            destCol = currentCol + 1;
                            destRow = currentRow;
                        } else if (currentRow < 8 && distanceMap[currentCol][currentRow + 1] == distanceMap[currentCol][currentRow] - 1) {
                            destCol = currentCol;
                            destRow = currentRow + 1;
                        } else if (currentCol > 0 && distanceMap[currentCol - 1][currentRow] == distanceMap[currentCol][currentRow] - 1) {
                            destCol = currentCol - 1;
                            destRow = currentRow;
                        } else if (currentRow > 0 && distanceMap[currentCol][currentRow - 1] == distanceMap[currentCol][currentRow] - 1) {
                            destCol = currentCol;
                            destRow = currentRow - 1;
                        }

                        animX = 1 + currentCol * 14;
                        animY = 0 + currentRow * 12;
                        animTargetX = 1 + destCol * 14;
                        animTargetY = 0 + destRow * 12;
                    }

                    // Walkers move on one axis at a time by 4 px, so a 14 px step takes four
                    // frames: 4, 8, 12, then snapped to 14.
                    if (currentRow < destRow && animY != animTargetY) {
                        if (animY < animTargetY) {
                            animY += 4;
                        } else {
                            animY = animTargetY;
                        }
                    } else if (currentRow > destRow && animY != animTargetY) {
                        if (animY > animTargetY) {
                            animY -= 4;
                        } else {
                            animY = animTargetY;
                        }
                    } else if (currentCol < destCol && animX != animTargetX) {
                        if (animX < animTargetX) {
                            animX += 4;
                        } else {
                            animX = animTargetX;
                        }
                    } else if (currentCol > destCol && animX != animTargetX) {
                        if (animX > animTargetX) {
                            animX -= 4;
                        } else {
                            animX = animTargetX;
                        }
                    }
                }
            }
        } else {
            // Modes that do not animate hand the cells to gamePhase 2.
            teleportFromCol = currentCol;
            teleportFromRow = currentRow;
            teleportToCol = destCol;
            teleportToRow = destRow;
            gamePhase = 2;
        }

        // While the piece slides, its facing follows the motion and the 3x3 block around it is
        // repainted so no trail remains.
        if (animX != animTargetX || animY != animTargetY) {
            if (animX < animTargetX) {
                facing = RIGHT;
            } else if (animX > animTargetX) {
                facing = LEFT;
            } else if (animY > animTargetY) {
                facing = UP;
            } else if (animY < animTargetY) {
                facing = DOWN;
            }

            int cellX = cellX(animX);
            int cellY = cellY(animY);

            // Marks and redraws the 3x3 block around the piece, clipped to the 0..8 board range.
            for (int col = Math.max(0, cellX - 1); col < Math.min(9, cellX + 2); col++) {
                for (int row = Math.max(0, cellY - 1); row < Math.min(9, cellY + 2); row++) {
                    dirtyCells[col][row] = true;
                    drawShade(frontGfx,
                            squareLight[col][row],
                            1 + col * 14, 0 + row * 12);
                    redrawPowerPoint(col, row);
                    if (pieceSide[pieces[col][row]] == 0) {
                        drawUnit(g, pieces[col][row], 1 + col * 14, 0 + row * 12, RIGHT, 1, false);
                    } else {
                        drawUnit(g, pieces[col][row], 1 + col * 14, 0 + row * 12, LEFT, 1, false);
                    }
                }
            }
        } else if (walkDone) {

            // On arrival the flags are cleared and the piece faces its opponents before it is
            // drawn in place.
            animFrame = 1;
            dirtyCells[destCol][destRow] = true;

            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
            pieceMoving = false;
            pieceSelected = false;

            if (pieceSide[movingPiece] == 0) {
                facing = RIGHT;
            } else {
                facing = LEFT;
            }

            // An empty destination takes the piece and its health and flips playersTurn. An
            // occupied one stops the walk loop, and run() keeps calling runAction because inBattle
            // is set.
            if (pieces[destCol][destRow] == 20) {

                pieces[destCol][destRow] = movingPiece;
                pieceHealth[destCol][destRow] = movingHealth;
                playersTurn = !playersTurn;
                checkWinner(20);
            } else {
                boardMode = false;
                inBattle = true;
            }
        } else {
            // One walk step is done; the next frame picks another unless the goal has been
            // reached.
            currentCol = destCol;
            currentRow = destRow;

            if (destCol == goalCol && destRow == goalRow) {
                showMessage(0);
                walkDone = true;
            }
        }

        if (!pieceMoving) {
            // Once the piece is placed, the destination square is repainted before the piece is
            // drawn on it.
            drawShade(g, squareLight[destCol][destRow], 1 + destCol * 14, 0 + destRow * 12);
            redrawPowerPoint(destCol, destRow);
        }

        drawUnit(g, movingPiece, animX, animY, facing, animFrame, false);
    }


    /**
     * threadPaused pauses the frame loop and quitting ends the thread. Below about 70000 bytes of
     * free heap a collection is requested before each frame.
     */
    public final void run() {
        try {
            while (!Archon.quitting) {
                // Each pass paces one frame, polls the music timer and then either plays the game
                // or ticks the menu.
                while (!Archon.threadPaused) {
                    if (Runtime.getRuntime().freeMemory() < 70000L) {
                        System.gc();
                    }

                    Archon.checkMusicTimer();
                    if (Archon.state == 1) {
                        throttleFrame();

                        requestRedraw();
                        // Queued actions run on this thread and may block it for many frames; they
                        // keep drawing through waitFrames.
                        if (boardMode || inBattle) {
                            if (gamePhase != 20) {
                                if (playersTurn) {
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

                // Parked until wakeThread notifies, unless startThread has cleared threadPaused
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

    /**
     * Wakes run() when it waits in its synchronized block; startThread calls this after clearing
     * threadPaused.
     */
    private void wakeThread() {
        synchronized (this) {
            this.notify();
        }
    }

    private static void throttleFrame() {
        try {
            Thread.yield();
        } catch (Throwable ignored) {
        }
        // Sleeps for what is left of a 75 ms frame but at least 5 ms: if the last frame ended 30
        // ms ago, it sleeps 45 ms.
        frameDelay = 75L - (System.currentTimeMillis() - lastFrameTime);

        // A requested settle resolves the battle once its request time has passed, but only while
        // inBattle and battlePaused are both set and gamePhase is not 677; otherwise the request
        // is dropped.
        if (inBattle && battlePaused && gamePhase != 677) {
            // A request is settled on the first frame at least one millisecond after the press.
            if (settleRequested && System.currentTimeMillis() - settleRequestTime > 0L) {
                resolveBattle();
                settleRequested = false;
            }
        } else {
            settleRequested = false;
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

        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Starts the game loop the first time and wakes it on later calls.
     */
    final void startThread() {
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
     * When the canvas is hidden, the game is saved, the loop pauses, a running fight is paused,
     * music stops and the MIDlet is paused.
     */
    protected final void hideNotify() {
        saveGame();
        Archon.threadPaused = true;
        if (inBattle) {

            battlePaused = true;
        }
        Archon.stopMusic();
        Archon.releasePlayer();
        game.pauseApp();
    }

    /**
     * The first call only sets shownBefore; later resumes resync the track and play it unless
     * musicOff or battlePaused is set.
     */
    protected final void showNotify() {
        if (Archon.shownBefore) {
            Archon.syncTrack();
            if (!Archon.musicOff && !battlePaused) {
                Archon.playMidi(Archon.trackId);
            }
        } else {
            Archon.shownBefore = true;
        }
        // Each time the canvas is shown it repaints and restarts the loop.
        requestRedraw();
        startThread();
    }

    /**
     * Sections 0 to 2 are 81-byte boards walked c outer, r inner; section 3 is a 40-byte block of
     * settings and flags; any other section returns null.
     */
    private static byte[] buildSaveData(int section) {
        byte[] data;
        if (section < 3) {
            data = new byte[9 * 9];
            int idx = 0;

            for (int c = 0; c < 9; c++) {
                for (int r = 0; r < 9; r++) {
                    if (section == 0) {
                        data[idx] = pieces[c][r];
                    } else if (section == 1) {
                        data[idx] = squareLight[c][r];
                    } else if (section == 2) {
                        // Health is stored in tens, so 75 is saved as 7.
                        data[idx] = (byte) (pieceHealth[c][r] / 10);
                    }
                    idx++;
                }
            }
            return data;
        } else if (section == 3) {
            // Layout: 0 to 7 single fields, 8 to 14 lightSpells[0..6], 15 to 21 darkSpells[0..6],
            // 22 to 27 flags and sides, 28 to 32 cursors, turn count, countdown and difficulty, 33
            // to 38 fallenPieces[0..5], 39 the low byte of the language.
            data = new byte[40];
            data[0] = (byte) Archon.difficulty;
            data[1] = (byte) Archon.sideOption;
            data[2] = revivePiece;
            data[3] = enemyRevivePiece;
            data[4] = playerPrisonCol;
            data[5] = playerPrisonRow;
            data[6] = enemyPrisonCol;
            data[7] = enemyPrisonRow;

            for (int i = 8; i < 15; i++) {
                data[i] = lightSpells[i - 8];
            }
            for (int i = 15; i < 22; i++) {
                data[i] = darkSpells[i - 15];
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
            data[25] = (byte) playerSide;
            data[26] = (byte) firstSide;

            if (playersTurn) {
                data[27] = 1;
            } else {
                data[27] = 0;
            }
            data[28] = cursorCol;
            data[29] = cursorRow;
            data[30] = (byte) turnCount;
            data[31] = (byte) countdownTurns;
            data[32] = difficulty;

            for (int i = 0; i < 6; i++) {
                data[i + 33] = fallenPieces[i];
            }
            // Only the low byte of the language value is kept.
            data[39] = (byte) (Strings.language & 255);
            return data;
        } else {
            return null;
        }
    }

    /**
     * A save is four records: pieces, square light and piece health as 81 bytes each, column by
     * column, then a 40-byte state record. Any store error deletes the store, so the next load
     * starts from defaults.
     */
    final void loadGame() {
        try {
            // A complete save has exactly four records, read as IDs 1 to 4 in the order saveGame
            // writes them.
            if (openStore().getNumRecords() == 4) {
                byte[] pieceRecord = openStore().getRecord(1);
                byte[] lightRecord = openStore().getRecord(2);
                byte[] healthRecord = openStore().getRecord(3);
                byte[] stateRecord = openStore().getRecord(4);
                int recordIndex = 0;
                for (int col = 0; col < 9; col++) {
                    for (int row = 0; row < 9; row++) {
                        pieces[col][row] = pieceRecord[recordIndex];
                        squareLight[col][row] = lightRecord[recordIndex];
                        // Health is saved in tens, so a stored 7 loads as 70.
                        pieceHealth[col][row] = healthRecord[recordIndex] * 10;
                        recordIndex++;
                    }
                }
                // The state record is read back at the same offsets buildSaveData writes.
                Archon.difficulty = stateRecord[0];
                Archon.sideOption = stateRecord[1];
                revivePiece = stateRecord[2];
                enemyRevivePiece = stateRecord[3];
                playerPrisonCol = stateRecord[4];
                playerPrisonRow = stateRecord[5];
                enemyPrisonCol = stateRecord[6];
                enemyPrisonRow = stateRecord[7];
                // State bytes 8 to 14 fill lightSpells and bytes 15 to 21 fill darkSpells,
                // seven each.
                for (int slot = 8; slot < 15; slot++) {
                    lightSpells[slot - 8] = stateRecord[slot];
                }
                for (int slot = 15; slot < 22; slot++) {
                    darkSpells[slot - 15] = stateRecord[slot];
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
                playerSide = stateRecord[25];
                firstSide = stateRecord[26];
                if (stateRecord[27] == 1) {
                    playersTurn = true;
                } else {
                    playersTurn = false;
                }
                cursorCol = stateRecord[28];
                cursorRow = stateRecord[29];
                turnCount = stateRecord[30];
                countdownTurns = stateRecord[31];
                difficulty = stateRecord[32];
                for (int item = 0; item < 6; item++) {
                    fallenPieces[item] = stateRecord[item + 33];
                }
                // A state record longer than 39 bytes also restores the language.
                if (stateRecord.length > 39) {
                    Strings.loadLanguage(stateRecord[39]);
                    return;
                }
                return;
            }
            // Without a complete save, the store is cleared and a side-0 game at difficulty 0 is
            // set up and written as a fresh save.
            Archon.firstRun = true;
            if (openStore().getNumRecords() > 0) {
                resetStore();
            }
            playerSide = 0;
            firstSide = 0;
            Archon.difficulty = 0;
            resetGame();
            byte[] pieceData = buildSaveData(0);
            openStore().addRecord(pieceData, 0, 81);
            byte[] lightData = buildSaveData(1);
            openStore().addRecord(lightData, 0, 81);
            byte[] healthData = buildSaveData(2);
            openStore().addRecord(healthData, 0, 81);
            byte[] stateData = buildSaveData(3);
            openStore().addRecord(stateData, 0, 40);
            return;
        } catch (RecordStoreException ex) {
            Archon.firstRun = true;
            resetStore();
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the whole store and writes the four records again, so a new store gets record IDs
     * from 1 each time. Errors are printed and that save is lost.
     */
    final void saveGame() {
        try {
            resetStore();
            byte[] pieceData = buildSaveData(0);
            openStore().addRecord(pieceData, 0, 81);
            byte[] lightData = buildSaveData(1);
            openStore().addRecord(lightData, 0, 81);
            byte[] healthData = buildSaveData(2);
            openStore().addRecord(healthData, 0, 81);
            byte[] stateData = buildSaveData(3);
            openStore().addRecord(stateData, 0, 40);
            return;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return;
        }
    }

    private static RecordStore openStore() {
        try {
            // getSize throws when the handle is null or closed; any Throwable then reopens the
            // store, creating it if missing. If reopening fails, the old reference is returned.
            recordStore.getSize();
        } catch (Throwable ex) {
            try {
                recordStore = RecordStore.openRecordStore("ArchonDB", true);
            } catch (RecordStoreException ex2) {
                ex2.printStackTrace();
            }
        }
        return recordStore;
    }

    /**
     * Closes and deletes the store; a failure at either step is printed and ignored.
     */
    private static void resetStore() {
        try {
            openStore().closeRecordStore();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("ArchonDB");
            return;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Pieces 18 and 8 are never stored, and a full list drops the piece. The scan stops at the
     * first slot holding 20 and fills it, so the duplicate check only covers slots before that
     * one.
     */
    private static void addFallen(byte item) {
        if (item != 18 && item != 8) {
            for (int slot = 0; slot < 6; slot++) {
                if (fallenPieces[slot] == item) {
                    return;
                }
                if (fallenPieces[slot] == 20) {
                    fallenPieces[slot] = item;
                    return;
                }
            }
            return;
        }
    }

    final void castSpell() {
        // Runs only when the current piece is 7 with its lightSpells slot unused, or 17 with its
        // darkSpells slot unused. Setting the slot to 20 makes each spell usable once per side, and
        // clearSpells fills every slot with 20 the same way.
        if (pieces[currentCol][currentRow] == 7 && lightSpells[spellSlot] != 20 || pieces[currentCol][currentRow] == 17 && darkSpells[spellSlot] != 20) {
            if (pieces[currentCol][currentRow] == 7) {
                lightSpells[spellSlot] = 20;
            } else {
                darkSpells[spellSlot] = 20;
            }
            // Slots: 0 imprison, 1 heal, 2 teleport, 3 eclipse, 4 swap, 5 revive, 6 summon. Most
            // arm a targeting mode and return to the board; eclipse acts at once through phase 3.
            switch (spellSlot) {
                case 0:
                    showMessage(136);
                    imprisonMode = true;
                    spellMenuOpen = false;
                    boardMode = true;
                    pieceSelected = false;
                    break;
                case 1:
                    showMessage(137);
                    healMode = true;
                    spellMenuOpen = false;
                    boardMode = true;
                    pieceSelected = false;
                    break;
                case 2:
                    showMessage(138);
                    teleportMode = true;
                    spellMenuOpen = false;
                    boardMode = true;
                    pieceSelected = false;
                    break;
                case 3:
                    eclipseMode = true;
                    spellMenuOpen = false;
                    boardMode = true;
                    pieceSelected = false;
                    // eclipsedLight becomes the current board with every value negated except cells
                    // holding 7 or -7. animateEclipse later copies it into targetLight and steps
                    // the board toward it.
                    Archon.copyGrid(squareLight, eclipsedLight);
                    for (int col = 0; col < 9; col++) {
                        for (int row = 0; row < 9; row++) {
                            if (squareLight[col][row] != 7 && squareLight[col][row] != -7) {
                                eclipsedLight[col][row] = (byte) -squareLight[col][row];
                            }
                        }
                    }
                    gamePhase = 3;
                    eclipseMode = false;
                    break;
                case 4:
                    showMessage(139);
                    swapMode = true;
                    spellMenuOpen = false;
                    boardMode = true;
                    pieceSelected = false;
                    break;
                case 5:
                    // On a tie the last matching cell, column by column, wins. If no cell matches,
                    // the previous leader position stays.
                    for (byte col = 0; col < 9; col++) {
                        for (byte row = 0; row < 9; row++) {
                            if (playerSide == 0) {
                                if (pieces[col][row] == 7) {
                                    playerLeaderCol = col;
                                    playerLeaderRow = row;
                                }
                            } else if (pieces[col][row] == 17) {
                                playerLeaderCol = col;
                                playerLeaderRow = row;
                            }
                        }
                    }
                    // With no fallen piece to revive, the slot is given back and string 142 is
                    // shown.
                    if (revivePiece == 20) {
                        if (playerSide == 0) {
                            lightSpells[5] = 5;
                        } else {
                            darkSpells[5] = 5;
                        }
                        showMessage(142);
                        spellMenuOpen = false;
                        boardMode = true;
                        pieceSelected = false;
                        break;
                    }
                    showMessage(141);
                    reviveMode = true;
                    spellMenuOpen = false;
                    boardMode = true;
                    pieceSelected = false;
                    break;
                case 6:
                    showMessage(140);
                    summonMode = true;
                    spellMenuOpen = false;
                    boardMode = true;
                    // Unlike the other spells, this one keeps a piece selected while it animates
                    // from the cursor cell.
                    pieceSelected = true;
                    currentCol = cursorCol;
                    currentRow = cursorRow;
                    animX = 1 + currentCol * 14;
                    animY = 0 + currentRow * 12;
                    break;
                default:
                    break;
            }
            // The cursor's validity is rechecked for the newly armed mode.
            cursorValid = canSelectSquare(cursorCol, cursorRow);
        }
    }

    // Moves every cell of the grid one step toward the target grid and marks changed cells dirty.
    private static byte[][] stepLight(byte[][] current, byte[][] target) {
        // Returns a new grid and leaves both inputs unchanged. A rising value skips -5 unless the
        // target is -4, -3 unless it is -2, and -1 unless it is 1; falling values skip 5, 3 and 1
        // the same way. So from -7 to 7 the steps are -6, -4, -2, 0, 1, 2, 3, 4, 5, 6, 7.
        byte[][] next = new byte[9][9];
        Archon.copyGrid(current, next);
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                if (current[col][row] < target[col][row]) {
                    next[col][row]++;
                    if (next[col][row] == -1 && target[col][row] != 1) {
                        next[col][row]++;
                    } else if (next[col][row] == -3 && target[col][row] != -2) {
                        next[col][row]++;
                    } else if (next[col][row] == -5 && target[col][row] != -4) {
                        next[col][row]++;
                    }
                    dirtyCells[col][row] = true;
                } else if (current[col][row] > target[col][row]) {
                    next[col][row]--;
                    if (next[col][row] == 1 && target[col][row] != -1) {
                        next[col][row]--;
                    } else if (next[col][row] == 3 && target[col][row] != 2) {
                        next[col][row]--;
                    } else if (next[col][row] == 5 && target[col][row] != 4) {
                        next[col][row]--;
                    }
                    dirtyCells[col][row] = true;
                }
            }
        }
        return next;
    }

    private void animateEclipse() {
        byte[][] firstTarget;
        // The centre cell picks the first target: if it holds -6, -4, -2, 1, 3 or 5 the board
        // settles to allLight, otherwise to allDark. It then pauses 8 frames and steps to
        // eclipsedLight.
        if (squareLight[4][4] != -6 && squareLight[4][4] != -4 && squareLight[4][4] != -2 && squareLight[4][4] != 1 && squareLight[4][4] != 3 && squareLight[4][4] != 5) {
            firstTarget = allDark;
        } else {
            firstTarget = allLight;
        }
        // The final board is parked in targetLight before squareLight is replaced step by step.
        Archon.copyGrid(eclipsedLight, targetLight);
        while (!Archon.gridsEqual(squareLight, firstTarget)) {
            squareLight = stepLight(squareLight, firstTarget);
            waitFrames(2);
        }
        waitFrames(8);
        while (!Archon.gridsEqual(squareLight, targetLight)) {
            squareLight = stepLight(squareLight, targetLight);
            waitFrames(2);
        }
        Archon.copyGrid(targetLight, squareLight);
        // The new centre value may free a prisoner.
        releasePrisoners();
    }

    /**
     * Paces like throttleFrame and repaints on each frame, so a blocking action on the game thread
     * still animates; each of the count frames lasts 5 to 75 ms.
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

    /**
     * Plays the queued action for a gamePhase and then returns to phase 20. Most spell cases end
     * by flipping playersTurn, which renderScreen turns into endTurn.
     */
    private void runAction(int action) {
        actionRunning = true;
        showStatusA(0);
        showStatusB(0);
        Archon.redrawAll = true;
        switch (action) {
            // Imprison: the prison cell was recorded when chosen, so only the turn passes here.
            case 0:
                delayOnEnemyTurn();
                playersTurn = !playersTurn;
                break;
            case 1:
                pieceHealth[healCol][healRow] = maxHealth[pieces[healCol][healRow]];
                delayOnEnemyTurn();
                playersTurn = !playersTurn;
                break;
            // Teleport: the piece snaps to its target, and paintMovingPiece then places it or
            // starts a fight, which is where the turn passes.
            case 2:
                delayOnEnemyTurn();
                finishTeleport();
                waitFrames(1);
                // Restores the saved move mode and range to the piece on the teleport destination,
                // but not when the moving piece is 7 or 17. Resetting both saved values to 20
                // makes the restore happen once.
                if (playersTurn && !wasEnemyTurn && movingPiece != 17 && movingPiece != 7 && savedMoveMode != 20 && savedMoveRange != 20) {
                    moveMode[pieces[teleportToCol][teleportToRow]] = savedMoveMode;
                    moveRange[pieces[teleportToCol][teleportToRow]] = savedMoveRange;
                    savedMoveMode = 20;
                    savedMoveRange = 20;
                }
                break;
            case 3:
                delayOnEnemyTurn();
                animateEclipse();
                playersTurn = !playersTurn;
                break;
            case 4:
                delayOnEnemyTurn();
                swapPieces();
                playersTurn = !playersTurn;
                break;
            case 5:
                delayOnEnemyTurn();
                placeRevived();
                playersTurn = !playersTurn;
                break;
            // Summon: only the flag for the casting hint is set here, since the summoned piece
            // already moves through pieceMoving.
            case 6:
                delayOnEnemyTurn();
                enemySummoned = true;
                break;
            // The new-game hold lasts 10 frames.
            case 445:
                waitFrames(10);
                break;
            case 677:
                endBattle(battleWinner);
                battleWinner = 20;
                // Falls through to the end animation when the game is over.
                if (!gameWon && !gameLost && !drawn) {
                    break;
                }
            case 717:
                waitFrames(15);
                animateGameEnd();
                waitFrames(30);
                break;
            default:
                break;
        }
        Archon.redrawAll = true;
        // After the end animation the result menu 120 opens; otherwise the board is checked for a
        // winner.
        if (gamePhase == 717) {
            gamePhase = 20;
            Archon.openMenu(120);
        } else {
            gamePhase = 20;
            checkWinner(20);
        }
        actionRunning = false;
    }

    /**
     * On the player's turn the action starts without the 10-frame delay.
     */
    private void delayOnEnemyTurn() {
        if (!playersTurn) {
            waitFrames(10);
        }
    }

    private void animateGameEnd() {
        byte[][] targetGrid;
        // A win by side 0, or a loss with enemySide 0, settles the board to allLight. Side 1
        // settles it to allDark, and anything else to allGrey.
        if (gameWon && playerSide == 0 || gameLost && enemySide == 0) {
            targetGrid = allLight;
        } else if (gameWon && playerSide == 1 || gameLost && enemySide == 1) {
            targetGrid = allDark;
        } else {
            targetGrid = allGrey;
        }
        while (!Archon.gridsEqual(squareLight, targetGrid)) {
            squareLight = stepLight(squareLight, targetGrid);
            waitFrames(2);
        }
    }

    /**
     * Plays the close of a fight, then returns to the board and passes the turn. Bars close in
     * from both sides, the winner is held on screen for a second, and then it either sinks away or
     * walks back to the contested cell while the board reappears.
     */
    private void endBattle(int winnerSide) {
        int sweep = 0;
        // Advances the shared random sequence by one value.
        random.nextInt();
        playerDx = 0;
        playerDy = 0;
        enemyDx = 0;
        enemyDy = 0;
        enemyFiring = false;
        playerFiring = false;
        // A shapeshifter is shown as type 16 again, before any drawing in this method.
        if (enemyShapeshifter) {
            enemyType = 16;
        }
        if (playerShapeshifter) {
            playerType = 16;
        }
        // Bars grow 6 px per frame from both edges. For a winnerSide other than 20 they stop at
        // half width, so on a 176 px screen the loop runs 15 frames (sweep 6 to 90) and the bars
        // meet in the middle.
        int span = canvasWidth;
        if (winnerSide != 20) {
            span /= 2;
        }
        while (sweep < span) {
            sweep += 6;
            frontGfx.setClip(0, 0, canvasWidth, canvasHeight);
            if (winnerSide == 1) {
                frontGfx.setColor(11, 11, 11);
            } else if (winnerSide == 0) {
                frontGfx.setColor(255, 255, 254);
            } else {
                frontGfx.setColor(127, 127, 127);
            }
            frontGfx.fillRect(0, 0, sweep, canvasHeight);
            frontGfx.fillRect(canvasWidth - sweep, 0, sweep, canvasHeight);
            int shade;
            // Walkers and shapeshifters show frame 1; jumping units keep animating.
            if (winnerSide == playerSide && moveMode[playerType] != 1 || playerShapeshifter || winnerSide == enemySide && moveMode[enemyType] != 1 || enemyShapeshifter || spiritVanishing) {
                shade = 1;
            } else {
                shade = animFrame;
            }
            if (winnerSide == playerSide) {
                drawUnit(frontGfx, playerType, playerX, playerY, playerFacing, shade, playerFiring);
            }
            if (winnerSide == enemySide) {
                drawUnit(frontGfx, enemyType, enemyX, enemyY, enemyFacing, shade, enemyFiring);
            }
            waitFrames(1);
        }
        if (winnerSide == 1) {
            frontGfx.setColor(11, 11, 11);
        } else if (winnerSide == 0) {
            frontGfx.setColor(255, 255, 254);
        } else {
            frontGfx.setColor(127, 127, 127);
        }
        // winnerSide 20 skips the hold and the unit animation and only reveals the board from
        // allGrey, one frame per step.
        if (winnerSide != 20) {
            // The winner is shown alone on a full colour field for one second.
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 1000) {
                if (winnerSide == 1) {
                    frontGfx.setColor(11, 11, 11);
                } else if (winnerSide == 0) {
                    frontGfx.setColor(255, 255, 254);
                } else {
                    frontGfx.setColor(127, 127, 127);
                }
                drawing = true;
                frontGfx.fillRect(0, 0, canvasWidth, canvasHeight);
                int shade;
                if (winnerSide == playerSide && moveMode[playerType] != 1 || playerShapeshifter || winnerSide == enemySide && moveMode[enemyType] != 1 || enemyShapeshifter || spiritVanishing) {
                    shade = 1;
                } else {
                    shade = animFrame;
                }
                if (winnerSide == playerSide) {
                    drawUnit(frontGfx, playerType, playerX, playerY, playerFacing, shade, playerFiring);
                }
                if (winnerSide == enemySide) {
                    drawUnit(frontGfx, enemyType, enemyX, enemyY, enemyFacing, shade, enemyFiring);
                }
                waitFrames(1);
            }
            if (spiritVanishing) {
                int toggle = 0;
                int step = 0;
                // Each of the 12 slide steps is held for two frames by the toggle, which gives 24
                // frames. unitClipHeight counts down from 12 to 1 and is then reset to 12.
                while (step < 12) {
                    drawing = true;
                    if (winnerSide == 1) {
                        frontGfx.setColor(11, 11, 11);
                    } else if (winnerSide == 0) {
                        frontGfx.setColor(255, 255, 254);
                    }
                    frontGfx.fillRect(0, 0, canvasWidth, canvasHeight);
                    unitClipHeight = 12 - step;
                    if (winnerSide == playerSide) {
                        drawUnit(frontGfx, playerType, playerX, playerY + step, playerFacing, 1, false);
                    }
                    if (winnerSide == enemySide) {
                        drawUnit(frontGfx, enemyType, enemyX, enemyY + step, enemyFacing, 1, false);
                    }
                    waitFrames(1);
                    if (toggle != 0) {
                        step++;
                    }
                    toggle = toggle == 0 ? 1 : 0;
                }
                unitClipHeight = 12;
                spiritVanishing = false;
                // The real board is parked in targetLight while squareLight starts from allLight,
                // allDark or allGrey. The loop then reveals the saved board cell by cell.
                Archon.copyGrid(squareLight, targetLight);
                if (winnerSide == 0) {
                    squareLight = allLight;
                } else if (winnerSide == 1) {
                    squareLight = allDark;
                } else {
                    squareLight = allGrey;
                }
                inBattle = false;
                boardMode = true;
                hidePieces = true;
                while (!Archon.gridsEqual(squareLight, targetLight)) {
                    squareLight = stepLight(squareLight, targetLight);
                    renderScreen(frontGfx);
                    waitFrames(2);
                }
                hidePieces = false;
                Archon.copyGrid(targetLight, squareLight);
            } else {
                int moveDir;
                if (winnerSide == playerSide) {
                    moveDir = playerFacing;
                } else {
                    moveDir = enemyFacing;
                }
                int curX;
                int curY;
                if (winnerSide == playerSide) {
                    curX = playerX;
                    curY = playerY;
                } else {
                    curX = enemyX;
                    curY = enemyY;
                }
                // Pixel corner of the contested cell that the winner walks to.
                int destX = destCol * 14 + 1;
                int destY = destRow * 12 + 0;
                inBattle = false;
                boardMode = true;
                hidePieces = true;
                Archon.redrawAll = true;
                if (winnerSide == 1) {
                    frontGfx.setColor(11, 11, 11);
                } else if (winnerSide == 0) {
                    frontGfx.setColor(255, 255, 254);
                } else {
                    frontGfx.setColor(127, 127, 127);
                }
                // Moves the unit 3 px per axis per frame toward the cell at (destCol, destRow),
                // clamping so it stops exactly on the destination. The horizontal check runs last,
                // so its facing wins when both axes move.
                while (curX != destX || curY != destY) {
                    waitFrames(1);
                    if (winnerSide == 1) {
                        frontGfx.setColor(11, 11, 11);
                    } else if (winnerSide == 0) {
                        frontGfx.setColor(255, 255, 254);
                    } else {
                        frontGfx.setColor(127, 127, 127);
                    }
                    frontGfx.setClip(0, 0, canvasWidth, canvasHeight);
                    frontGfx.fillRect(0, 0, canvasWidth, canvasHeight);
                    if (winnerSide == playerSide) {
                        drawUnit(frontGfx, playerType, curX, curY, moveDir, animFrame, false);
                    } else if (winnerSide == enemySide) {
                        drawUnit(frontGfx, enemyType, curX, curY, moveDir, animFrame, false);
                    }
                    if (curY < destY) {
                        moveDir = DOWN;
                        curY += 3;
                        if (curY > destY) {
                            curY = destY;
                        }
                    } else if (curY > destY) {
                        moveDir = UP;
                        curY -= 3;
                        if (curY < destY) {
                            curY = destY;
                        }
                    }
                    if (curX < destX) {
                        moveDir = RIGHT;
                        curX += 3;
                        if (curX > destX) {
                            curX = destX;
                        }
                    } else if (curX > destX) {
                        moveDir = LEFT;
                        curX -= 3;
                        if (curX < destX) {
                            curX = destX;
                        }
                    }
                    int cellX = cellX(curX);
                    int cellY = cellY(curY);
                    for (int dirtyX = Math.max(0, cellX - 1); dirtyX < Math.min(9, cellX + 2); dirtyX++) {
                        for (int dirtyY = Math.max(0, cellY - 1); dirtyY < Math.min(9, cellY + 2); dirtyY++) {
                            dirtyCells[dirtyX][dirtyY] = true;
                        }
                    }
                }
                int facing;
                if (winnerSide == 0) {
                    facing = RIGHT;
                } else {
                    facing = LEFT;
                }
                long startTime2 = System.currentTimeMillis();
                // Holds the unit on the destination for 700 ms, facing right for winnerSide 0 and
                // left otherwise.
                while (System.currentTimeMillis() - startTime2 < 700) {
                    renderScreen(frontGfx);
                    if (winnerSide == playerSide) {
                        drawUnit(frontGfx, playerType, curX, curY, facing, 1, false);
                    }
                    if (winnerSide == enemySide) {
                        drawUnit(frontGfx, enemyType, curX, curY, facing, 1, false);
                    }
                    waitFrames(1);
                }
                hidePieces = false;
            }
        } else {
            Archon.copyGrid(squareLight, targetLight);
            squareLight = allGrey;
            inBattle = false;
            boardMode = true;
            hidePieces = true;
            while (!Archon.gridsEqual(squareLight, targetLight)) {
                squareLight = stepLight(squareLight, targetLight);
                renderScreen(frontGfx);
                waitFrames(1);
            }
            hidePieces = false;
            Archon.copyGrid(targetLight, squareLight);
        }
        Archon.redrawAll = true;
        waitFrames(1);
        // The shapeshifter flags are cleared only after the drawing above has used them.
        if (enemyShapeshifter) {
            enemyShapeshifter = false;
        }
        if (playerShapeshifter) {
            playerShapeshifter = false;
        }
        inBattle = false;
        boardMode = true;
        newBattle = true;
        // Flipping playersTurn hands the turn over before the winner check runs for this side.
        playersTurn = !playersTurn;
        checkWinner(winnerSide);
    }

    private static void placeRevived() {
        // playersTurn picks which cell is written: the cursor cell gets revivePiece, otherwise the
        // enemy's revive cell gets enemyRevivePiece. Each health comes from maxHealth for the
        // placed piece.
        if (playersTurn) {
            pieces[cursorCol][cursorRow] = revivePiece;
            pieceHealth[cursorCol][cursorRow] = maxHealth[revivePiece];
            return;
        }
        pieces[enemyReviveCol][enemyReviveRow] = enemyRevivePiece;
        pieceHealth[enemyReviveCol][enemyReviveRow] = maxHealth[enemyRevivePiece];
    }

    private void finishTeleport() {
        // Both branches snap the animation position to its target. Only the enemy's branch
        // paints the moving piece straight away.
        if (playersTurn) {
            animX = animTargetX;
            animY = animTargetY;
            walkDone = true;
            if (teleportMode) {
                teleportMode = false;
            }
        } else {
            animX = animTargetX;
            animY = animTargetY;
            walkDone = true;
            if (enemyTeleportMode) {
                enemyTeleportMode = false;
            }
            paintMovingPiece(frontGfx);
        }
        waitFrames(1);
        gamePhase = 20;
    }

    private void swapPieces() {
        // Piece and health are swapped together so that each piece keeps its own health.
        // playersTurn picks the player's swap pair or the enemy's.
        if (playersTurn) {
            byte tileTemp = pieces[swapFromCol][swapFromRow];
            int valueTemp = pieceHealth[swapFromCol][swapFromRow];
            pieces[swapFromCol][swapFromRow] = pieces[swapToCol][swapToRow];
            pieceHealth[swapFromCol][swapFromRow] = pieceHealth[swapToCol][swapToRow];
            pieces[swapToCol][swapToRow] = tileTemp;
            pieceHealth[swapToCol][swapToRow] = valueTemp;
        } else {
            byte tileTemp = pieces[enemySwapFromCol][enemySwapFromRow];
            int valueTemp = pieceHealth[enemySwapFromCol][enemySwapFromRow];
            pieces[enemySwapFromCol][enemySwapFromRow] = pieces[enemySwapToCol][enemySwapToRow];
            pieceHealth[enemySwapFromCol][enemySwapFromRow] = pieceHealth[enemySwapToCol][enemySwapToRow];
            pieces[enemySwapToCol][enemySwapToRow] = tileTemp;
            pieceHealth[enemySwapToCol][enemySwapToRow] = valueTemp;
        }
        waitFrames(1);
    }

    /**
     * Needs an exact coordinate match among the five power points. Only the first match is redrawn.
     */
    private static boolean redrawPowerPoint(int x, int y) {
        for (int button = 0; button < 5; button++) {
            if (powerPointCol[button] == x && powerPointRow[button] == y) {
                drawPowerPoint(frontGfx, button);
                return true;
            }
        }
        return false;
    }

    /**
     * Only the leaders 7 and 17 have spell slots; any other piece changes nothing.
     */
    private static void clearSpells(int tile) {
        if (tile == 7) {
            for (int slot = 0; slot < lightSpells.length; slot++) {
                lightSpells[slot] = 20;
            }
            return;
        }
        if (tile == 17) {
            for (int slot = 0; slot < darkSpells.length; slot++) {
                darkSpells[slot] = 20;
            }
            return;
        }
    }

   /**
    * Settles the fight on the cell at destCol/destRow once no shot moves and neither fighter fires.
    * enemyHealth is the remaining value written for enemyType and playerHealth the one written for
    * playerType. A side at zero or below loses the cell. If both reach zero, battleWinner goes
    * to enemySide and then back to 20 (with playerSide not 20), so the closing step empties the
    * cell.
    */
   private static void settleBattle() {
      // Settles only once nothing is in flight and neither fighter is mid-attack, so the last hit
      // finishes showing first.
      if (battleEnded && playerShotDx == 0 && playerShotDy == 0 && enemyShotDx == 0 && enemyShotDy == 0 && !playerFiring && !enemyFiring) {
         battleEnded = false;
         battleWinner = 20;
         // The player's fighter fell: the enemy's piece takes the cell with its remaining health,
         // and the fallen code is recorded for revive.
         if (playerHealth <= 0) {
            if(battleWinner == playerSide) {
               battleWinner = 20;
            }else {
               battleWinner = enemySide;
            }
            // A fallen fighter stops the draw countdown and restores it to 12 turns.
            countdownRunning = false;
            countdownTurns = 12;
            // Codes 8 and 18 stay on the cell only when enemyShapeshifter is clear. The check after
            // clearSpells can still empty the cell.
            if (enemyType != 8 && enemyType != 18 || enemyShapeshifter) {
               pieces[destCol][destRow] = enemyOriginalType;
            } else {
               pieces[destCol][destRow] = enemyType;
            }

            // The loser's original code is passed, so a fallen leader (7 or 17) loses every
            // remaining spell of its side.
            clearSpells(playerOriginalType);
            if ((enemyType == 18 || enemyType == 8) && enemyOriginalType != 16) {
               pieces[destCol][destRow] = 20;
               pieceHealth[destCol][destRow] = 0;
               spiritVanishing = true;
            }

            // enemyShapeshifter overrides both the placement and the value: the cell becomes code
            // 16 with maxHealth[16].
            if (enemyShapeshifter) {
               pieceHealth[destCol][destRow] = maxHealth[16];
               pieces[destCol][destRow] = 16;
            } else if (enemyHealth > maxHealth[enemyType]) {
               pieceHealth[destCol][destRow] = maxHealth[enemyType];
            } else {
               pieceHealth[destCol][destRow] = enemyHealth;
            }

            // Summoned codes are never offered for revive.
            if (playerType != 8 && playerType != 18) {
               if (playerShapeshifter) {
                  revivePiece = 16;
               } else {
                  revivePiece = playerType;
               }
            }

            if (playerShapeshifter) {
               addFallen((byte)16);
            } else {
               addFallen(playerType);
            }

            // A prison mark on the contested cell is reset to -1.
            if (playerPrisonCol == destCol && playerPrisonRow == destRow) {
               playerPrisonCol = -1;
               playerPrisonRow = -1;
            }

            // A fallen leader leaves no leader cell, which stops drawStatus from offering casts
            // and tryEnemySpell from casting.
            if (playerType == 7 || playerType == 17) {
               playerLeaderCol = -1;
               playerLeaderRow = -1;
            }
         }

         // The mirror case: the enemy's fighter fell and the player's piece keeps the cell.
         if (enemyHealth <= 0) {
            if(battleWinner == enemySide) {
               battleWinner = 20;
            }else {
               battleWinner = playerSide;
            }
            countdownRunning = false;
            countdownTurns = 12;
            if (playerType != 8 && playerType != 18 || playerShapeshifter) {
               pieces[destCol][destRow] = playerOriginalType;
            } else {
               pieces[destCol][destRow] = playerType;
            }

            clearSpells(enemyOriginalType);
            if ((playerType == 18 || playerType == 8) && playerOriginalType != 16) {
               pieces[destCol][destRow] = 20;
               pieceHealth[destCol][destRow] = 0;
               spiritVanishing = true;
            }

            if (playerShapeshifter) {
               pieceHealth[destCol][destRow] = maxHealth[16];
               pieces[destCol][destRow] = 16;
            } else if (playerHealth > maxHealth[playerType]) {
               pieceHealth[destCol][destRow] = maxHealth[playerType];
            } else {
               pieceHealth[destCol][destRow] = playerHealth;
            }

            if (enemyType != 8 && enemyType != 18) {
               if (enemyShapeshifter) {
                  enemyRevivePiece = 16;
               } else {
                  enemyRevivePiece = enemyType;
               }
            }

            if (enemyPrisonCol == destCol && enemyPrisonRow == destRow) {
               enemyPrisonCol = -1;
               enemyPrisonRow = -1;
            }

            if (enemyType == 7 || enemyType == 17) {
               enemyLeaderCol = -1;
               enemyLeaderRow = -1;
            }
         }

         // After a fight with a summoned fighter, the caster's leader code is written back on
         // currentCol/currentRow.
         if (playerType == 18 || enemyType == 18) {
            pieces[currentCol][currentRow] = 17;
         } else if (playerType == 8 || enemyType == 8) {
            pieces[currentCol][currentRow] = 7;
         }

         if (pieces[destCol][destRow] == 18 || pieces[destCol][destRow] == 8) {
            pieces[destCol][destRow] = 20;
            pieceHealth[destCol][destRow] = 0;
         }

         // Phase 677 makes run() call runAction, which plays endBattle.
         gamePhase = 677;
         // battleWinner is still 20 when neither branch reassigned it or when both did. In both
         // cases the contested cell ends empty.
         if(battleWinner == 20) {
            pieces[destCol][destRow] = 20;
            pieceHealth[destCol][destRow] = 0;
         }
      }

   }

   /**
    * Picks and starts the computer's move. Spells come first. Otherwise a move is
    * drawn from the ranked list, favouring the top entry by how far it leads.
    */
   private void planAiTurn() {
      if (!gameWon && !gameLost && !drawn && !actionRunning) {
         // Board facts come first: leaders, piece lists, threats and the flags that the spells and
         // the scoring read.
         analyzeBoard();
         enemyCasting = true;
         if (tryEnemySpell()) {
            return;
         }

         enemyCasting = false;
         // scoreSquares fills positionBonus for the computer's side before rankMoves reads it
         // through scoreMove.
         scoreSquares(enemySide);
         rankMoves();
         int index;
         // The lead sets the odds. With aiRandomness 10 and scores 30 and 25, the lead is 5, so the
         // top move is taken when the roll 0..9 is at most 5, six times in ten. A wider lead or a
         // smaller aiRandomness makes the choice more predictable.
         if (Math.abs(random.nextInt()) % aiRandomness <= moveScores[0] - moveScores[1]) {
            index = 0;
         } else if (moveCount > 1 && Math.abs(random.nextInt()) % aiRandomness <= moveScores[1] - moveScores[2]) {
            index = 1;
         } else {
            // Otherwise a random index below aiRandomness is used, capped at the last valid move.
            index = Math.min(Math.abs(random.nextInt() % aiRandomness), moveCount - 1);
         }

         currentCol = moveFromCol[index];
         currentRow = moveFromRow[index];
         destCol = goalCol = moveToCol[index];
         destRow = goalRow = moveToRow[index];
         movingPiece = pieces[currentCol][currentRow];
         movingHealth = pieceHealth[currentCol][currentRow];
         // checkMove is called for its side effects: it builds distanceMap and the walk state for
         // the chosen move.
         checkMove(currentCol, currentRow, destCol, destRow, false);
         // The source cell is emptied at once, as with the player's moves.
         pieces[currentCol][currentRow] = 20;
         pieceHealth[currentCol][currentRow] = 0;
         animX = 1 + currentCol * 14;
         animY = 0 + currentRow * 12;
         animTargetX = 1 + destCol * 14;
         animTargetY = 0 + destRow * 12;
         pieceMoving = true;
         walkDone = false;
      }
   }

   /**
    * Tries the enemy's spells in fixed priority order. The first that succeeds records its
    * number in gamePhase and is used up in enemySpells. Spells are only tried while
    * enemyLeaderCol/enemyLeaderRow is set and the enemy's prison mark is not on that cell.
    */
   private boolean tryEnemySpell() {
      if (enemyLeaderCol >= 0 && enemyLeaderRow >= 0 && (enemyPrisonCol != enemyLeaderCol || enemyPrisonRow != enemyLeaderRow)) {
         // Priority order: imprison, eclipse, summon, teleport, revive, heal.
         if (tryImprison()) {
            gamePhase = 0;
            enemySpells[0] = 20;
            return true;
         } else if (wantsEclipse()) {
            // The negated board becomes the eclipse target that runAction case 3 animates.
            Archon.copyGrid(squareLight, eclipsedLight);

            // eclipsedLight holds the light values negated, except cells holding 7 or -7, which
            // keep the copied value. So 3 becomes -3 and -7 stays -7.
            for (int col = 0; col < 9; col++) {
               for (int row = 0; row < 9; row++) {
                  if (squareLight[col][row] != 7 && squareLight[col][row] != -7) {
                     eclipsedLight[col][row] = (byte) (-squareLight[col][row]);
                  }
               }
            }

            gamePhase = 3;
            enemySpells[3] = 20;
            return true;
         } else if (trySummon()) {
            gamePhase = 6;
            enemySpells[6] = 20;
            enemySummonMode = true;
            pieceSelected = true;
            currentCol = enemyLeaderCol;
            currentRow = enemyLeaderRow;
            animX = 1 + currentCol * 14;
            animY = 0 + currentRow * 12;
            destCol = summonTargetCol;
            destRow = summonTargetRow;
            animTargetX = 1 + destCol * 14;
            animTargetY = 0 + destRow * 12;
            // Exactly one of enemySummonMode and pieceSelected ends true. checkMove success clears
            // enemySummonMode, failure clears pieceSelected.
            if (checkMove(currentCol, currentRow, destCol, destRow, false)) {
               enemySummonMode = false;
            } else {
               pieceSelected = false;
            }

            pieceMoving = true;
            return true;
         } else if (tryTeleport()) {
            gamePhase = 2;
            enemySpells[2] = 20;
            currentCol = teleportFromCol;
            currentRow = teleportFromRow;
            destCol = goalCol = teleportToCol;
            destRow = goalRow = teleportToRow;
            movingPiece = pieces[teleportFromCol][teleportFromRow];
            movingHealth = pieceHealth[teleportFromCol][teleportFromRow];
            // These are per-code tables. Every piece sharing this code sees moveMode 2 and
            // moveRange 8 until the originals kept in savedMoveMode and savedMoveRange are
            // restored.
            savedMoveMode = moveMode[movingPiece];
            savedMoveRange = moveRange[movingPiece];
            moveMode[movingPiece] = 2;
            moveRange[movingPiece] = 8;
            checkMove(teleportFromCol, teleportFromRow, teleportToCol, teleportToRow, false);
            pieces[teleportFromCol][teleportFromRow] = 20;
            pieceHealth[teleportFromCol][teleportFromRow] = 0;
            animX = 1 + teleportFromCol * 14;
            animY = 0 + teleportFromRow * 12;
            animTargetX = 1 + teleportToCol * 14;
            animTargetY = 0 + teleportToRow * 12;
            pieceMoving = true;
            walkDone = false;
            return true;
         } else if (tryRevive()) {
            gamePhase = 5;
            enemySpells[5] = 20;
            return true;
         } else if (tryHeal()) {
            gamePhase = 1;
            enemySpells[1] = 20;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Picks the player's piece to imprison, at playerPrisonCol/playerPrisonRow. It only proceeds
    * when the centre value squareLight[4][4] is in the enemy side's set: -4, -2, 1, 3, 5 for side
    * 0 and -5, -3, -1, 2, 4 for side 1. wantsEclipse uses the opposite sets.
    */
   private static boolean tryImprison() {
      if (enemySpells[0] != 0) {
         return false;
      } else if ((enemySide != 0 || squareLight[4][4] != -4 && squareLight[4][4] != -2 && squareLight[4][4] != 1 && squareLight[4][4] != 3 && squareLight[4][4] != 5) && (enemySide != 1 || squareLight[4][4] != -5 && squareLight[4][4] != -3 && squareLight[4][4] != -1 && squareLight[4][4] != 2 && squareLight[4][4] != 4)) {
         return false;
      } else if (!isPowerPoint(playerLeaderCol, playerLeaderRow) && playerLeaderCol > -1 && playerLeaderRow > -1) {
         playerPrisonCol = playerLeaderCol;
         playerPrisonRow = playerLeaderRow;
         return true;
      } else if (playerSpells[3] == 3 && enemySpells[3] != 3) {
         return false;
      } else if (Math.abs(random.nextInt()) % 4 + 1 > threatCount) {
         // One time in four the board is scanned for a strong player unit, starting from either
         // end at random.
         if (Math.abs(random.nextInt()) % 4 == 0) {
            if (random.nextInt() < 0) {
               for(int col = 8; col >= 0; --col) {
                  for(int row = 8; row >= 0; --row) {
                     // Side 0 looks for codes 12 or 16 on light 7, 6 or the centre's value; side 1
                     // for codes 1 or 4 on -7, -6 or the centre's value. Power points are skipped.
                     if (((pieces[col][row] == 12 || pieces[col][row] == 16) && enemySide == 0 && (squareLight[col][row] == 7 || squareLight[col][row] == 6 || squareLight[col][row] == squareLight[4][4]) || enemySide == 1 && (squareLight[col][row] == -7 || squareLight[col][row] == -6 || squareLight[col][row] == squareLight[4][4]) && (pieces[col][row] == 1 || pieces[col][row] == 4)) && !isPowerPoint(col, row)) {
                        playerPrisonCol = (byte)col;
                        playerPrisonRow = (byte)row;
                        return true;
                     }
                  }
               }

               return false;
            } else {
               for(int col = 0; col < 9; ++col) {
                  for(int row = 0; row < 9; ++row) {
                     if (((pieces[col][row] == 12 || pieces[col][row] == 16) && enemySide == 0 && (squareLight[col][row] == 7 || squareLight[col][row] == 6 || squareLight[col][row] == squareLight[4][4]) || enemySide == 1 && (squareLight[col][row] == -7 || squareLight[col][row] == -6 || squareLight[col][row] == squareLight[4][4]) && (pieces[col][row] == 1 || pieces[col][row] == 4)) && !isPowerPoint(col, row)) {
                        playerPrisonCol = (byte)col;
                        playerPrisonRow = (byte)row;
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

         // Otherwise, the threat cell whose piece has the highest maxHealth entry wins.
         for(int index = 0; index < threatCount; ++index) {
            if (maxHealth[pieces[threatCols[index]][threatRows[index]]] > bestValue && !isPowerPoint(threatCols[index], threatRows[index])) {
               bestValue = maxHealth[pieces[threatCols[index]][threatRows[index]]];
               best = index;
            }
         }

         playerPrisonCol = threatCols[best];
         playerPrisonRow = threatRows[best];
         return true;
      }
   }

   /**
    * Decides whether the computer casts eclipse, which negates the light of every square except
    * ±7. Slot 3 must be unused, and the answer depends on the centre light and on who is
    * imprisoned.
    */
   private static boolean wantsEclipse() {
      if (enemySpells[3] != 3) {
         return false;
      } else if ((enemySide == 0 && squareLight[4][4] == -6 || enemySide == 1 && squareLight[4][4] == 6)) {
         if (enemyPrisonCol >= 0 && enemyPrisonRow >= 0) {
            return true;
         } else {
            return false;
         }
      } else if ((enemySide != 0 || squareLight[4][4] != -5 && squareLight[4][4] != -3 && squareLight[4][4] != -1 && squareLight[4][4] != 2 && squareLight[4][4] != 4) && (enemySide != 1 || squareLight[4][4] != -4 && squareLight[4][4] != -2 && squareLight[4][4] != 1 && squareLight[4][4] != 3 && squareLight[4][4] != 5)) {
         return false;
      } else if (enemyPrisonCol >= 0 && enemyPrisonRow >= 0) {
         if (playerSpells[3] == 3) {
            return false;
         } else {
            return true;
         }
      } else if (playerPrisonCol > -1 && playerPrisonRow > -1) {
         return true;
      } else if (enemySpells[0] == 0) {
         return false;
      } else if (playerSpells[0] == 0) {
         return false;
      } else if (playerSpells[3] == 3) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Sets summonTargetCol/summonTargetRow. The player's leader cell is preferred when it is known,
    * not a power point, and not the player's prison cell.
    */
   private static boolean trySummon() {
      if (enemySpells[6] != 6) {
         return false;
      } else if (!isPowerPoint(playerLeaderCol, playerLeaderRow) && (playerLeaderCol != playerPrisonCol || playerLeaderRow != playerPrisonRow) && playerLeaderCol > -1 && playerLeaderRow > -1) {
         if (playerLeaderCol == playerPrisonCol && playerLeaderRow == playerPrisonRow) {
            if ((playerSide == 0 && squareLight[playerLeaderCol][playerLeaderRow] < -3 || playerSide == 1 && squareLight[playerLeaderCol][playerLeaderRow] > 3)) {
               summonTargetCol = playerLeaderCol;
               summonTargetRow = playerLeaderRow;
               return true;
            } else {
               return false;
            }
         } else {
            summonTargetCol = playerLeaderCol;
            summonTargetRow = playerLeaderRow;
            return true;
         }
      } else if (Math.abs(random.nextInt()) % 4 + 1 > threatCount) {
         if (Math.abs(random.nextInt()) % 4 == 0) {
            for(int col = 0; col < 9; ++col) {
               for(int row = 0; row < 9; ++row) {
                  // Matches, for enemy side 0, cells with squareLight above 3 holding 16 or 12, or
                  // for enemy side 1, cells with squareLight below -3 holding 1 or 4. Power points
                  // and the player's prison cell are skipped.
                  if (!((enemySide != 0 || squareLight[col][row] <= 3 || pieces[col][row] != 16 && pieces[col][row] != 12) && (enemySide != 1 || squareLight[col][row] >= -3 || pieces[col][row] != 1 && pieces[col][row] != 4)) && !isPowerPoint(col, row) && (col != playerPrisonCol || row != playerPrisonRow)) {
                     summonTargetCol = (byte)col;
                     summonTargetRow = (byte)row;
                     return true;
                  }
               }
            }

            return false;
         } else {
            return false;
         }
      } else {
         for(int index = 0; index < threatCount; ++index) {
            // Player side 0 takes the first threat cell with squareLight below -3; side 1 takes the
            // first above 3.
            if (playerSide == 0 && squareLight[threatCols[index]][threatRows[index]] < -3 || playerSide == 1 && squareLight[threatCols[index]][threatRows[index]] > 3) {
               summonTargetCol = threatCols[index];
               summonTargetRow = threatRows[index];
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Fills teleportFrom/teleportTo. It first tries to send a candidate onto the player's leader
    * cell, then, one time in four, a piece from the home column.
    */
   private boolean tryTeleport() {
      if (enemySpells[2] != 2) {
         return false;
      } else {
         int chance = 0;
         // The attack on the leader needs it on the board and off the power points, and either
         // free or on light that favours the computer: below -3 for player side 0, above 3 for
         // player side 1.
         if (!isPowerPoint(playerLeaderCol, playerLeaderRow) && playerLeaderCol > -1 && playerLeaderRow > -1 && (playerPrisonCol != playerLeaderCol || playerPrisonRow != playerLeaderRow || playerSide == 0 && squareLight[playerLeaderCol][playerLeaderRow] < -3 || playerSide == 1 && squareLight[playerLeaderCol][playerLeaderRow] > 3)) {
            for(int candidate = 0; candidate < enemyPieceCount; ++candidate) {
               byte piece;
               // Only the listed codes qualify, only off power points, and only when checkMove
               // returns false for that jump.
               if (((piece = pieces[enemyPieceCols[candidate]][enemyPieceRows[candidate]]) == 3 || piece == 2 || piece == 1 || piece == 4 || piece == 6 || piece == 10 || piece == 16 || piece == 12 || piece == 15 || piece == 11) && !isPowerPoint(enemyPieceCols[candidate], enemyPieceRows[candidate]) && !checkMove(enemyPieceCols[candidate], enemyPieceRows[candidate], playerLeaderCol, playerLeaderRow, false)) {
                  if (enemySide == 0) {
                     chance -= squareLight[enemyPieceCols[candidate]][enemyPieceRows[candidate]] * 10;
                  } else {
                     chance += squareLight[enemyPieceCols[candidate]][enemyPieceRows[candidate]] * 10;
                  }

                  // The odds build up along the list. For enemy side 0, a candidate on squareLight
                  // -2 adds 20, so a roll of 0..99 succeeds below 20. Each miss adds 10 more, so
                  // later candidates become likelier.
                  if (Math.abs(random.nextInt()) % 100 < chance) {
                     teleportToCol = playerLeaderCol;
                     teleportToRow = playerLeaderRow;
                     teleportFromCol = enemyPieceCols[candidate];
                     teleportFromRow = enemyPieceRows[candidate];
                     return true;
                  }

                  chance += 10;
               }
            }
         }

         // The home column is 0 for enemy side 0 and 8 for enemy side 1. One random row in it is
         // examined, and an empty cell ends the attempt.
         if (Math.abs(random.nextInt()) % 4 == 0) {
            int col;
            if (enemySide == 0) {
               col = 0;
            } else {
               col = 8;
            }

            // Only one random row of the home column is examined per attempt.
            int row = Math.abs(random.nextInt()) % 9;
            if (pieces[col][row] == 20) {
               return false;
            } else if (pieceSide[pieces[col][row]] == enemySide && !isPowerPoint(col, row)) {
               if (pieces[col][row] != 15 && pieces[col][row] != 2) {
                  // Codes 10, 3, 6 and 11 go straight along the row to the far column. That cell
                  // must be owned by playerSide, with squareLight above 4 for enemy side 0 or below
                  // -4 for enemy side 1.
                  if (pieces[col][row] == 10 || pieces[col][row] == 3 || pieces[col][row] == 6 || pieces[col][row] == 11) {
                     if (enemySide == 0) {
                        if (pieceSide[pieces[8][row]] == playerSide && squareLight[8][row] > 4) {
                           teleportToCol = 8;
                           teleportToRow = row;
                           teleportFromCol = col;
                           teleportFromRow = row;
                           return true;
                        }
                     } else if (pieceSide[pieces[0][row]] == playerSide && squareLight[0][row] < -4) {
                        teleportToCol = 0;
                        teleportToRow = row;
                        teleportFromCol = col;
                        teleportFromRow = row;
                        return true;
                     }
                  }
               } else {
                  // Codes 15 and 2 try, half the time, the best far-column target: columns 7 and 8
                  // for enemy side 0, column 0 only for enemy side 1. A best total of 47 or less
                  // gives up.
                  if (random.nextInt() < 0) {
                     int best = 0;
                     if(enemySide == 0) {
                        for(int targetCol = 7; targetCol < 9; ++targetCol) {
                           for(int targetRow = 0; targetRow < 9; ++targetRow) {
                              // The source's positionBonus is added to every score, so only the
                              // target's part of the score varies.
                              if (scoreMove(col, row, targetCol, targetRow) + positionBonus[col][row] > best && !isPowerPoint(targetCol, targetRow)) {
                                 best = scoreMove(col, row, targetCol, targetRow) + positionBonus[col][row];
                              }
                           }
                        }

                        if (best <= 47) {
                           return false;
                        }

                        for(int targetCol = 7; targetCol < 9; ++targetCol) {
                           for(int targetRow = 0; targetRow < 9; ++targetRow) {
                              if (scoreMove(col, row, targetCol, targetRow) + positionBonus[col][row] == best && !isPowerPoint(targetCol, targetRow)) {
                                 teleportToCol = targetCol;
                                 teleportToRow = targetRow;
                                 teleportFromCol = col;
                                 teleportFromRow = row;
                                 return true;
                              }
                           }
                        }
                     }else {
                        for(int targetCol = 0; targetCol < 1; ++targetCol) {
                           for(int targetRow = 0; targetRow < 9; ++targetRow) {
                              if (scoreMove(col, row, targetCol, targetRow) + positionBonus[col][row] > best && !isPowerPoint(targetCol, targetRow)) {
                                 best = scoreMove(col, row, targetCol, targetRow) + positionBonus[col][row];
                              }
                           }
                        }

                        if (best <= 47) {
                           return false;
                        }

                        for(int targetCol = 0; targetCol < 1; ++targetCol) {
                           for(int targetRow = 0; targetRow < 9; ++targetRow) {
                              if (scoreMove(col, row, targetCol, targetRow) + positionBonus[col][row] == best && !isPowerPoint(targetCol, targetRow)) {
                                 teleportToCol = targetCol;
                                 teleportToRow = targetRow;
                                 teleportFromCol = col;
                                 teleportFromRow = row;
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
    * Sets enemyRevivePiece to the first code of the enemy side's pair that no candidate cell holds:
    * 1 then 4 for side 0, 12 then 16 for side 1. If both codes are held, it fails. It then searches
    * near the enemy's leader for the empty square with the best positive score and stores it in
    * enemyReviveCol/enemyReviveRow.
    */
   private static boolean tryRevive() {
      if (enemySpells[5] != 5) {
         return false;
      } else {
         enemyRevivePiece = 20;
         if (enemySide == 0) {
            enemyRevivePiece = 1;

            int index;
            for(index = 0; index < enemyPieceCount; ++index) {
               if (pieces[enemyPieceCols[index]][enemyPieceRows[index]] == enemyRevivePiece) {
                  enemyRevivePiece = 20;
               }
            }

            if (enemyRevivePiece == 20) {
               enemyRevivePiece = 4;

               for(index = 0; index < enemyPieceCount; ++index) {
                  if (pieces[enemyPieceCols[index]][enemyPieceRows[index]] == enemyRevivePiece) {
                     enemyRevivePiece = 20;
                  }
               }
            }
         } else {
            enemyRevivePiece = 12;

            int index;
            for(index = 0; index < enemyPieceCount; ++index) {
               if (pieces[enemyPieceCols[index]][enemyPieceRows[index]] == enemyRevivePiece) {
                  enemyRevivePiece = 20;
               }
            }

            if (enemyRevivePiece == 20) {
               enemyRevivePiece = 16;

               for(index = 0; index < enemyPieceCount; ++index) {
                  if (pieces[enemyPieceCols[index]][enemyPieceRows[index]] == enemyRevivePiece) {
                     enemyRevivePiece = 20;
                  }
               }
            }
         }

         if (enemyRevivePiece == 20) {
            return false;
         } else {
            int best = 0;

            // Upper bounds are exclusive, so only enemyLeaderCol-1..enemyLeaderCol and
            // enemyLeaderRow-1..enemyLeaderRow are tried. A leader at (4,4) checks (3,3), (3,4),
            // (4,3) and (4,4). The cell must be empty and on the enemy side's side of squareLight:
            // positive for side 0, negative for side 1.
            for(int col = Math.max(enemyLeaderCol - 1, 0); col < Math.min(enemyLeaderCol + 1, 9); ++col) {
               for(int row = Math.max(enemyLeaderRow - 1, 0); row < Math.min(enemyLeaderRow + 1, 9); ++row) {
                  if (pieces[col][row] == 20 && scoreMove(enemyLeaderCol, enemyLeaderRow, col, row) > best && (enemySide == 0 && squareLight[col][row] > 0 || enemySide == 1 && squareLight[col][row] < 0) && !isPowerPoint(col, row)) {
                     best = scoreMove(enemyLeaderCol, enemyLeaderRow, col, row);
                     enemyReviveCol = (byte)col;
                     enemyReviveRow = (byte)row;
                  }
               }
            }

            // A best score of 0 or less means no square scored above zero.
            if (best < 1) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   /**
    * Takes the first non-special candidate holding 7, 1 or 4 (enemy side 0), or 17 or 12 (enemy
    * side 1), with a value below 60. Its position goes to healCol/healRow.
    */
   private static boolean tryHeal() {
      if (enemySpells[1] != 1) {
         return false;
      } else if (enemySide == 0) {
         for(int index = 0; index < enemyPieceCount; ++index) {
            if (!isPowerPoint(enemyPieceCols[index], enemyPieceRows[index]) && (pieces[enemyPieceCols[index]][enemyPieceRows[index]] == 7 || pieces[enemyPieceCols[index]][enemyPieceRows[index]] == 1 || pieces[enemyPieceCols[index]][enemyPieceRows[index]] == 4) && pieceHealth[enemyPieceCols[index]][enemyPieceRows[index]] < 60) {
               healCol = enemyPieceCols[index];
               healRow = enemyPieceRows[index];
               return true;
            }
         }

         return false;
      } else {
         for(int index = 0; index < enemyPieceCount; ++index) {
            if (!isPowerPoint(enemyPieceCols[index], enemyPieceRows[index]) && (pieces[enemyPieceCols[index]][enemyPieceRows[index]] == 17 || pieces[enemyPieceCols[index]][enemyPieceRows[index]] == 12) && pieceHealth[enemyPieceCols[index]][enemyPieceRows[index]] < 60) {
               healCol = enemyPieceCols[index];
               healRow = enemyPieceRows[index];
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Rebuilds the ranked move list from scratch. Scores are zeroed and coordinates set to -1. Then
    * every destination that checkMove accepts for each candidate is scored, except staying in
    * place and candidates on the enemy's prison cell.
    */
   private void rankMoves() {
      int candidateIndex;
      for(candidateIndex = 0; candidateIndex < moveScores.length; ++candidateIndex) {
         moveScores[candidateIndex] = 0;
         moveFromCol[candidateIndex] = -1;
         moveFromRow[candidateIndex] = -1;
         moveToCol[candidateIndex] = -1;
         moveToRow[candidateIndex] = -1;
      }

      moveCount = 0;

      for(candidateIndex = 0; candidateIndex < enemyPieceCount; ++candidateIndex) {
         if (enemyPrisonCol != enemyPieceCols[candidateIndex] || enemyPrisonRow != enemyPieceRows[candidateIndex]) {
            for(int col = 0; col < 9; ++col) {
               for(int row = 0; row < 9; ++row) {
                  // checkMove runs for all 81 cells of each candidate with reportFailure false;
                  // refused moves of computer pieces show no message.
                  if (checkMove(enemyPieceCols[candidateIndex], enemyPieceRows[candidateIndex], col, row, false) && (enemyPieceCols[candidateIndex] != col || enemyPieceRows[candidateIndex] != row)) {
                     int score = scoreMove(enemyPieceCols[candidateIndex], enemyPieceRows[candidateIndex], col, row);
                     addCandidateMove(enemyPieceCols[candidateIndex], enemyPieceRows[candidateIndex], col, row, score);
                  }
               }
            }
         }
      }

   }

   /**
    * Scores a candidate move.
    *
    * @param fromCol  Source column
    * @param fromRow  Source row
    * @param toCol    Destination column
    * @param toRow    Destination row
    *
    * @return Evaluated score for this move
    */
   private static int scoreMove(int fromCol, int fromRow, int toCol, int toRow) {
      // Leaving a power point for an ordinary square while crowdedPowerPoints is set scores only by
      // the destination's squareLight v: (v+7)/2 for enemy side 0 and (7-v)/2 for enemy side 1. So
      // v=3 gives 5 or 2. Landing on a playerSide cell adds aiRandomness.
      if (crowdedPowerPoints && isPowerPoint(fromCol, fromRow) && !isPowerPoint(toCol, toRow)) {
         int value;
         if (enemySide == 1) {
            value = 0 + (7 - squareLight[toCol][toRow]) / 2;
         } else {
            value = 0 + (squareLight[toCol][toRow] + 7) / 2;
         }

         if (pieceSide[pieces[toCol][toRow]] == playerSide) {
            value += aiRandomness;
         }

         return value;
      } else {
         // For a destination owned by playerSide, the score starts from the positional bonus plus
         // the missing value (full maxHealth minus current pieceHealth). Bonus 4, full 10 and
         // current 6 give 8. Then enemyAdvantage is subtracted and a squareLight term is added,
         // halved, or quartered when Archon.difficulty is 2.
         int score = positionBonus[toCol][toRow];
         // Only attacks on the player's pieces are scored beyond position.
         if (pieceSide[pieces[toCol][toRow]] == playerSide) {
            int value = score + (maxHealth[pieces[toCol][toRow]] - pieceHealth[toCol][toRow]);
            if (pieceSide[pieces[toCol][toRow]] != playerSide) {
               value -= 5;
            }

            int adjusted = value - enemyAdvantage;

            int positional;
            if (Archon.difficulty == 2) {
               if (enemySide == 1) {
                  positional = adjusted + (7 - squareLight[toCol][toRow]) / 4;
               } else {
                  positional = adjusted + (squareLight[toCol][toRow] + 7) / 4;
               }
            } else if (enemySide == 1) {
               positional = adjusted + (7 - squareLight[toCol][toRow]) / 2;
            } else {
               positional = adjusted + (squareLight[toCol][toRow] + 7) / 2;
            }

            score = positional;
            score += homeSquareBonus(toCol, toRow);
            if (fewPiecesLeft) {
               score += maxHealth[pieces[fromCol][fromRow]] - maxHealth[pieces[toCol][toRow]];
            }
         } else if (pieceSide[pieces[toCol][toRow]] != 20) {
            // A square held by the computer's own side scores 0.
            return 0;
         }

         // Every score is relative to the source square, whose positional bonus is subtracted.
         return score - positionBonus[fromCol][fromRow];
      }
   }

        /**
         * Rebuilds the computer's view of the board before each of its turns: leaders, piece
         * lists, threats, and the crowded, few-pieces and advantage figures.
         */
        private static void analyzeBoard()
    {
        enemyLeaderCol = -1;
        enemyLeaderRow = -1;
        playerLeaderCol = -1;
        playerLeaderRow = -1;
        enemyPieceCount = 0;
        playerPieceCount = 0;
        crowdedPowerPoints = false;
        fewPiecesLeft = false;
        int ownOnPowerPoints = 0;
        int enemyOnPowerPoints = 0;
        threatCount = 0;
        // Scans the whole 9x9 board. The enemy's and the player's piece lists and the threat list
        // must each hold every piece of one side.
        for(int col = 0; col < 9; col++)
            for(int row = 0; row < 9; row++)
            {
                if(pieceSide[pieces[col][row]] == enemySide)
                {
                    // pieces 7 and 17 are the two sides' leaders
                    if(pieces[col][row] == 7 && enemySide == 0 || pieces[col][row] == 17 && enemySide == 1)
                    {
                        enemyLeaderCol = (byte)col;
                        enemyLeaderRow = (byte)row;
                    }
                    enemyPieceCols[enemyPieceCount] = col;
                    enemyPieceRows[enemyPieceCount] = row;
                    enemyPieceCount++;
                    if(isPowerPoint(col, row))
                        ownOnPowerPoints++;
                    continue;
                }
                if(pieceSide[pieces[col][row]] != playerSide)
                    continue;
                if(pieces[col][row] == 7 && playerSide == 0 || pieces[col][row] == 17 && playerSide == 1)
                {
                    playerLeaderCol = (byte)col;
                    playerLeaderRow = (byte)row;
                }
                playerPieceCols[playerPieceCount] = col;
                playerPieceRows[playerPieceCount] = row;
                playerPieceCount++;
                if(isPowerPoint(col, row))
                    enemyOnPowerPoints++;
                // Threats are chosen player piece types past the middle column toward the enemy's
                // half. Column 4 itself never counts.
                if(enemySide == 1 && col > 4 && (pieces[col][row] == 7 || pieces[col][row] == 1 || pieces[col][row] == 4 || pieces[col][row] == 6) || enemySide == 0 && col < 4 && (pieces[col][row] == 17 || pieces[col][row] == 12 || pieces[col][row] == 16 || pieces[col][row] == 11))
                {
                    threatCols[threatCount] = (byte)col;
                    threatRows[threatCount] = (byte)row;
                    threatCount++;
                }
            }

        // Crowded means a side holds four or five of the five points.
        if(ownOnPowerPoints > 3 || enemyOnPowerPoints > 3)
            crowdedPowerPoints = true;
        if(playerPieceCount < 5 || enemyPieceCount < 5)
            fewPiecesLeft = true;
        // With 12 computer pieces against 9 player pieces the advantage is 3.
        enemyAdvantage = enemyPieceCount - playerPieceCount;
    }

        /**
         * Builds positionBonus for side from the fixed table, the light, the home squares and
         * occupancy.
         */
        private static void scoreSquares(
                int side)
    {
        for(int col = 0; col < 9; col++)
        {
            for(int row = 0; row < 9; row++)
            {
                positionBonus[col][row] = basePositionBonus[col][row];
                // Shade runs -7..7. Outside difficulty 2, positive shade favours side 0. Shade 7
                // adds 7 for side 0 and 0 for side 1; shade -1 adds 4 for side 1, because division
                // truncates toward zero.
                if(Archon.difficulty != 2)
                    if(side == 1)
                        positionBonus[col][row] += (7 - squareLight[col][row]) / 2;
                    else
                        positionBonus[col][row] += (squareLight[col][row] + 7) / 2;
                positionBonus[col][row] += homeSquareBonus(col, row);
                // Each square not at ±7 is nudged by one toward the side its light favours.
                if(squareLight[col][row] != 7 && squareLight[col][row] != -7)
                    if(squareLight[col][row] > 0 && side == 0)
                        positionBonus[col][row]++;
                    else
                    if(squareLight[col][row] < 0 && side == 0)
                        positionBonus[col][row]--;
                    else
                    if(squareLight[col][row] > 0 && side == 1)
                        positionBonus[col][row]--;
                    else
                    if(squareLight[col][row] < 0 && side == 1)
                        positionBonus[col][row]++;
                // When the power points are crowded, each one is worth 12 more.
                if(crowdedPowerPoints && isPowerPoint(col, row))
                    positionBonus[col][row] += 12;
                // Squares the side already holds lose 30, since checkMove refuses a move onto
                // one's own piece.
                if(pieceSide[pieces[col][row]] == side)
                    positionBonus[col][row] -= 30;
            }

        }

    }

        /**
         * Only squares (0,4) and (8,4) get a bonus. Outside difficulty 2 it shrinks as their state
         * changes: 4 changed entries give 1, 8 give -1.
         */
        private static int homeSquareBonus(
                int col, int row)
    {
        int bonus = 0;
        if(Archon.difficulty != 2)
        {
            if(col == 0 && row == 4)
                bonus = 3 - countChanged(lightSpells) / 2;
            else
            if(col == 8 && row == 4)
                bonus = 3 - countChanged(darkSpells) / 2;
        } else
        if(col == 0 && row == 4)
        {
            // At difficulty 2 the sign depends on enemySide, not on the side passed to
            // scoreSquares.
            if(enemySide == 0)
                bonus = -countChanged(lightSpells) / 2;
            else
                bonus = countChanged(lightSpells) / 2;
        } else
        if(col == 8 && row == 4)
        {
            if(enemySide == 1)
                bonus = -countChanged(darkSpells) / 2;
            else
                bonus = countChanged(darkSpells) / 2;
        }
        return bonus;
    }

        // counts the entries that no longer hold their own index
        private static int countChanged(
                byte values[])
    {
        // Used slots hold 20 and count as changed; a fresh side counts 0, or 1 when its slot 4
        // starts at 20.
        int count = 0;
        for(int index = 0; index < values.length; index++)
            if(values[index] != index)
                count++;

        return count;
    }

        // keeps the candidate moves sorted by descending score
        private static boolean addCandidateMove(
                int fromCol, int fromRow, int toCol, int toRow, int score)
    {
        // A score below the current last entry is dropped; otherwise it replaces the last entry.
        if(score < moveScores[moveScores.length - 1])
            return false;
        // Scores are stored as bytes, so only -128..127 keep their value.
        moveScores[moveScores.length - 1] = (byte)score;
        moveFromCol[moveScores.length - 1] = (byte)fromCol;
        moveFromRow[moveScores.length - 1] = (byte)fromRow;
        moveToCol[moveScores.length - 1] = (byte)toCol;
        moveToRow[moveScores.length - 1] = (byte)toRow;
        int slot = 0;
        // One insertion-sort pass over the whole array moves the new entry up to its place: with
        // 9, 7, 3, 0 and a new 8 in the last slot, the order becomes 9, 8, 7, 3.
        for(int next = 1; next < moveScores.length; next++)
        {
            byte nextScore = moveScores[next];
            byte nextFromCol = moveFromCol[next];
            byte nextFromRow = moveFromRow[next];
            byte nextToCol = moveToCol[next];
            byte nextToRow = moveToRow[next];
            if(moveScores[slot] < nextScore)
            {
                do
                {
                    moveScores[slot + 1] = moveScores[slot];
                    moveFromCol[slot + 1] = moveFromCol[slot];
                    moveFromRow[slot + 1] = moveFromRow[slot];
                    moveToCol[slot + 1] = moveToCol[slot];
                    moveToRow[slot + 1] = moveToRow[slot];
                } while(--slot >= 0 && moveScores[slot] < nextScore);
                slot++;
                moveScores[slot] = nextScore;
                moveFromCol[slot] = nextFromCol;
                moveFromRow[slot] = nextFromRow;
                moveToCol[slot] = nextToCol;
                moveToRow[slot] = nextToRow;
            }
            slot = next;
        }

        // The count grows by one per accepted move, up to the 16 slots.
        moveCount = Math.min(moveCount + 1, moveScores.length);
        return true;
    }

        /**
         * Nearest column for a pixel x, computed as (x + 6) / 14, so x 1 to 7 give 0 and x 8 gives
         * 1.
         */
        private static int cellX(
                int x)
    {
        return (x - 1 + 7) / 14;
    }

        /**
         * Nearest row for a pixel y, computed as (y + 6) / 12, so y 0 to 5 give 0 and y 6 gives 1.
         */
        private static int cellY(
                int y)
    {
        return (y + 0 + 6) / 12;
    }

        // direction of the player's shot heading at the enemy fighter, 20 if none
        private static int incomingShotDirection()
    {
        // The result names the side the shot approaches from: a shot above the fighter moving down
        // gives UP, and one on its left moving right gives LEFT.
        if(enemyCellX == playerShotCellX)
        {
            if(playerShotDy > 0)
            {
                if(playerShotCellY < enemyCellY)
                    return UP;
            } else
            if(playerShotDy < 0 && playerShotCellY > enemyCellY)
                return DOWN;
        } else
        if(enemyCellY == playerShotCellY)
            if(playerShotDx > 0)
            {
                if(playerShotCellX < enemyCellX)
                    return LEFT;
            } else
            if(playerShotDx < 0 && playerShotCellX > enemyCellX)
                return RIGHT;
        return 20;
    }

        /**
         * One AI step for the enemy fighter per battle frame: refresh the cells, perhaps dodge or
         * fire, steer, then update the state machine, the facing and enemyStill.
         */
        private static void updateFighterAi()
    {
        if(enemyHealth <= 0)
        {
            enemyDx = 0;
            enemyDy = 0;
            return;
        }
        updateCells();
        // Shot dodging and firing are decided at most once per thinkInterval. Steering and
        // state changes below run on every call.
        if(System.currentTimeMillis() - lastDecisionTime > thinkInterval)
        {
            incomingShotDir = incomingShotDirection();
            // A dodge needs a clear line between the shot and the fighter.
            if(incomingShotDir != 20 && clearLineDirection(playerShotCellX, playerShotCellY, enemyCellX, enemyCellY) != 20)
            {
                dodgeShot(incomingShotDir);
                // On difficulty 2 a new random target replaces the dodge step.
                if(Archon.difficulty == 2)
                    setAiState(2, true);
                else
                    setAiState(2, false);
            } else
            if(pendingShotDir != 20)
            {
                // A queued shot fires only if the charge is still full; a shot sends the fighter
                // off toward a random cell.
                if(fireShot(pendingShotDir))
                    setAiState(2, true);
                pendingShotDir = 20;
            }
            lastDecisionTime = System.currentTimeMillis();
        }
        moveTowardTarget();
        switch(aiState)
        {
        default:
            break;

        // State 0 decides whether to attack.
        case 0:
            if(lineToPlayer != 20)
            {
                if(enemyCharge >= reloadTime[enemyType])
                {
                    // Sees the player in line with a full charge: attack with aggression*3 percent
                    // chance. Sees it in line without a charge: retreat.
                    if(Math.abs(random.nextInt()) % 100 < aggression * 3)
                        setAiState(1, true);
                } else
                {
                    setAiState(2, true);
                }
            } else
            if(enemyCharge >= reloadTime[enemyType] && Math.abs(random.nextInt()) % 100 < aggression)
                setAiState(1, true);
            break;

        case 1:
            // State 1 queues a shot when one can hit, re-aims at the player on reaching the old
            // target, or gives up after nextDelay except on difficulty 2.
            if(canHitPlayer(lineToPlayer))
                pendingShotDir = lineToPlayer;
            else
            if(enemyX == enemyTargetX && enemyY == enemyTargetY)
                setAiState(1, true);
            else
            if(System.currentTimeMillis() - stateStart > nextDelay)
                if(Archon.difficulty != 2)
                    setAiState(2, true);
            break;

        case 2:
            // State 2 returns to state 0 on reaching its random target; on difficulty 1 it also
            // fires on the way.
            if(enemyX == enemyTargetX && enemyY == enemyTargetY)
                setAiState(0, true);
            else
            if(Archon.difficulty == 1 && canHitPlayer(lineToPlayer))
                pendingShotDir = lineToPlayer;
            break;
        }
        // Facing follows the velocity, with x taking priority over y; with no velocity the old
        // facing is kept.
        if(enemyDx > 0)
            enemyFacing = RIGHT;
        else
        if(enemyDx < 0)
            enemyFacing = LEFT;
        else
        if(enemyDy > 0)
            enemyFacing = DOWN;
        else
        if(enemyDy < 0)
            enemyFacing = UP;
        // enemyStill is true when the position did not change since the previous call.
        if(enemyX == enemyLastX && enemyY == enemyLastY)
            enemyStill = true;
        else
            enemyStill = false;
        enemyLastX = enemyX;
        enemyLastY = enemyY;
    }

        private static boolean canHitPlayer(
                int direction)
    {
        // Needs a full charge and a real direction. The player must then be within attackRange
        // along the axis of fire.
        if(enemyCharge >= reloadTime[enemyType] && direction != 20)
        {
            int distanceX = Math.abs(enemyX - playerX);
            int distanceY = Math.abs(enemyY - playerY);
            if(direction == UP || direction == DOWN)
                if(distanceY > attackRange[enemyType])
                    return false;
            if(direction == LEFT || direction == RIGHT)
                if(distanceX > attackRange[enemyType])
                    return false;
            // Type 4 and type 10 shots are range-limited by Manhattan distance (under 32 and 24
            // pixels). Types 5 and 13 also need the player within 3 pixels of the firing line.
            if(enemyType == 4 || enemyType == 10 || enemyType == 5 || enemyType == 13)
                if(enemyType == 4)
                {
                    if(distanceX + distanceY >= 32)
                        return false;
                } else
                if(enemyType == 10)
                {
                    if(distanceX + distanceY >= 24)
                        return false;
                } else
                if(enemyType == 13)
                {
                    // Codes 13 and 5 need the player within attackRange on one axis and under 4 px
                    // off the other, so attackRange[5] = 14 reaches about one cell.
                    if(!(distanceX < attackRange[13] && distanceY < 4 || distanceY < attackRange[13] && distanceX < 4))
                        return false;
                } else
                if(enemyType == 5)
                    if(!(distanceX < attackRange[5] && distanceY < 4 || distanceY < attackRange[5] && distanceX < 4))
                        return false;
            return true;
        } else
        {
            return false;
        }
    }

        /**
         * Starts an enemy attack in a straight direction if the charge is full: it sets the firing
         * pose, spends the charge, stops the fighter and launches the projectile. Area codes only
         * start their blast.
         */
        private static boolean fireShot(
                int direction)
    {
        if(enemyCharge >= reloadTime[enemyType] && direction != 20)
        {
            enemyFacing = 8 + direction;
            enemyFireTicks = 0;
            enemyFiring = true;
            enemyCharge = 0;
            enemyShotX = enemyX;
            enemyShotY = enemyY;
            enemyDx = 0;
            enemyDy = 0;
            Archon.redrawBackground = true;
            if(enemyType == 10 || enemyType == 4)
            {
                enemyBlastTicks = 0;
                return true;
            }
            switch(direction)
            {
            case UP:
                enemyShotDx = 0;
                enemyShotDy = -shotSpeed[enemyType];
                return true;

            case LEFT:
                enemyShotDx = -shotSpeed[enemyType];
                enemyShotDy = 0;
                return true;

            case RIGHT:
                enemyShotDx = shotSpeed[enemyType];
                enemyShotDy = 0;
                return true;

            case DOWN:
                enemyShotDx = 0;
                enemyShotDy = shotSpeed[enemyType];
                return true;

            // Only the four straight directions can fire.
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
        // A state change restarts the timer and draws a new duration: 2000 plus a remainder
        // between -999 and 999 gives 1001 to 2999 ms.
        if(BoardCanvas.aiState != state)
        {
            BoardCanvas.aiState = state;
            stateStart = System.currentTimeMillis();
            // nextInt() may be negative, so the duration lies within base ± (spread - 1).
            // delayJitter must not be zero, or the long remainder throws
            // ArithmeticException.
            nextDelay = baseDelay + random.nextInt() % delayJitter;
        }
        // State 1 targets the player's current pixel position.
        if(BoardCanvas.aiState == 1 && pickTarget)
        {
            enemyTargetX = playerX;
            enemyTargetY = playerY;
            return;
        }
        if(BoardCanvas.aiState == 0)
            return;
        if(BoardCanvas.aiState == 2 && pickTarget)
        {
            int tries = 0;
            int column;
            int row;
            // Up to six random cells are tried in search of a passable one.
            do
            {
                column = Math.abs(random.nextInt()) % arenaCols;
                row = Math.abs(random.nextInt()) % arenaRows;
                enemyTargetX = 1 + column * 14;
                enemyTargetY = 0 + row * 12;
                tries++;
            } while(arena[column][row] < 3 && tries < 6);
            // no free cell found: fall back to a cell on the arena edge
            if(arena[column][row] < 3)
            {
                switch(Math.abs(random.nextInt()) % 4)
                {
                case 3:
                    column = Math.abs(random.nextInt()) % arenaCols;
                    row = arenaRows - 1;
                    break;

                case 2:
                    column = Math.abs(random.nextInt()) % arenaCols;
                    row = 0;
                    break;

                case 1:
                    column = arenaCols - 1;
                    row = Math.abs(random.nextInt()) % arenaRows;
                    break;

                case 0:
                    column = 0;
                    row = Math.abs(random.nextInt()) % arenaRows;
                    break;
                }
                enemyTargetX = 1 + column * 14;
                enemyTargetY = 0 + row * 12;
            }
            return;
        }
    }

        private static boolean moveTowardTarget()
    {
        // The fighter only steers while none of its shots is in flight, unless it is type 10, or
        // difficulty is 1 and the type is not 4.
        if(!enemyFiring && enemyShotDx == 0 && enemyShotDy == 0 || enemyType == 10 || Archon.difficulty == 1 && enemyType != 4)
        {
            // Each axis moves toward the target only when the next cell that way is passable, at
            // most maxSpeed per frame, so the fighter lands exactly on it: 5 px away at speed 3
            // gives 3 and then 2.
            if(enemyX < enemyTargetX)
            {
                if(arena[Math.min(arenaCols - 1, enemyCellX + 1)][enemyCellY] > 2)
                    enemyDx = Math.min(maxSpeed[enemyType], enemyTargetX - enemyX);
            } else
            if(enemyX > enemyTargetX)
            {
                if(arena[Math.max(0, enemyCellX - 1)][enemyCellY] > 2)
                    enemyDx = Math.max(-maxSpeed[enemyType], enemyTargetX - enemyX);
            } else
            {
                enemyDx = 0;
            }
            if(enemyY < enemyTargetY)
            {
                if(arena[enemyCellX][Math.min(arenaRows - 1, enemyCellY + 1)] > 2)
                    enemyDy = Math.min(maxSpeed[enemyType], enemyTargetY - enemyY);
            } else
            if(enemyY > enemyTargetY)
            {
                if(arena[enemyCellX][Math.max(0, enemyCellY - 1)] > 2)
                    enemyDy = Math.max(-maxSpeed[enemyType], enemyTargetY - enemyY);
            } else
            {
                enemyDy = 0;
            }
            if(enemyX == enemyTargetX && enemyY == enemyTargetY)
                return false;
            else
                return true;
        } else
        {
            return false;
        }
    }

        /**
         * Sets a target one cell to the left when that cell is passable; stepRight, stepUp and
         * stepDown do the same in their directions, keeping targets within 113 and 96.
         */
        private static boolean stepLeft()
    {
        if(enemyCellX > 0 && arena[enemyCellX - 1][enemyCellY] > 2)
        {
            enemyTargetX = 1 + 14 * (enemyCellX - 1);
            return true;
        } else
        {
            return false;
        }
    }

        private static boolean stepRight()
    {
        if(enemyCellX < arenaCols - 1 && arena[enemyCellX + 1][enemyCellY] > 2)
        {
            enemyTargetX = 1 + 14 * (enemyCellX + 1);
            enemyTargetX = Math.min(enemyTargetX, 113);
            return true;
        } else
        {
            return false;
        }
    }

        private static boolean stepUp()
    {
        if(enemyCellY > 0 && arena[enemyCellX][enemyCellY - 1] > 2)
        {
            enemyTargetY = 0 + 12 * (enemyCellY - 1);
            return true;
        } else
        {
            return false;
        }
    }

        private static boolean stepDown()
    {
        if(enemyCellY < arenaRows - 1 && arena[enemyCellX][enemyCellY + 1] > 2)
        {
            enemyTargetY = 0 + 12 * (enemyCellY + 1);
            enemyTargetY = Math.min(enemyTargetY, 96);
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
        // side. If both sides are blocked, retreat along the shot's path: down from UP, up from
        // DOWN.
        switch(direction)
        {
        case UP:
        case DOWN:
            if(playerShotX > enemyX)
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
            if(direction == UP)
                stepDown();
            else
                stepUp();
            break;

        case LEFT:
        case RIGHT:
            if(playerShotY > enemyY)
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
            // Same fallback for shots along a row: a shot from the left (LEFT) sends the fighter
            // right.
            if(direction == LEFT)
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
        if(fromX != toX && fromY != toY)
            return 20;
        // After ordering the ends, swapped means the second cell had the smaller coordinate. So
        // the result is UP or LEFT rather than DOWN or RIGHT.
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
        // Identical cells give DOWN when open.
        if(fromX == toX)
        {
            for(int y = fromY; y <= toY; y++)
                if(arena[fromX][y] < 3)
                    return 20;

            if(swapped)
                return UP;
            else
                return DOWN;
        }
        for(int x = fromX; x <= toX; x++)
            if(arena[x][fromY] < 3)
                return 20;

        if(swapped)
            return LEFT;
        else
            return RIGHT;
    }

        /**
         * Must run before any decision in the same tick; every cell index and direction
         * come from here.
         */
        private static void updateCells()
    {
        playerCellX = cellX(playerX);
        playerCellY = cellY(playerY);
        enemyCellX = cellX(enemyX);
        enemyCellY = cellY(enemyY);
        playerShotCellX = cellX(playerShotX);
        playerShotCellY = cellY(playerShotY);
        lineToPlayer = clearLineDirection(enemyCellX, enemyCellY, playerCellX, playerCellY);
    }

    /**
     * In every special mode the test reads cursorCol and cursorRow, not the arguments. Only the
     * plain move check uses col and row. Power points are never selectable in these modes.
     */
    private boolean canSelectSquare(
            int col, int row)
    {
        // Swap accepts any occupied square that is not a power point.
        if(swapMode)
        {
            if(pieceSide[pieces[cursorCol][cursorRow]] != 20 && !isPowerPoint(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(imprisonMode)
        {
            if(pieceSide[pieces[cursorCol][cursorRow]] == enemySide && !isPowerPoint(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(teleportMode)
        {
            // Teleport is two-step: first one of the player's pieces, then any square not holding
            // one.
            if(pieceSelected && pieceSide[pieces[cursorCol][cursorRow]] != playerSide && !isPowerPoint(cursorCol, cursorRow))
            {
                return true;
            }
            if(!pieceSelected && pieceSide[pieces[cursorCol][cursorRow]] == playerSide && !isPowerPoint(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(healMode)
        {
            if(pieceSide[pieces[cursorCol][cursorRow]] == playerSide && !isPowerPoint(cursorCol, cursorRow) && pieceHealth[cursorCol][cursorRow] < maxHealth[pieces[cursorCol][cursorRow]])
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(reviveMode)
        {
            if(pieceSide[pieces[cursorCol][cursorRow]] == 20 && !isPowerPoint(cursorCol, cursorRow) && isAdjacent(cursorCol, cursorRow, playerLeaderCol, playerLeaderRow))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if(summonMode)
        {
            if(pieceSide[pieces[cursorCol][cursorRow]] == enemySide && !isPowerPoint(cursorCol, cursorRow))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            // A plain selection tests the real move, with reportFailure false so nothing is shown.
            if(pieceSelected && (currentCol != col || currentRow != row))
            {
                return checkMove(currentCol, currentRow, col, row, false);
            }
            return true;
        }
    }

    private static void finishSelection(
            boolean done)
    {
        if(done)
        {
            dirtyCells[cursorCol][cursorRow] = true;
            // After a swap or teleport selection the cursor jumps to the player's leader, if one
            // exists, and both modes end. Otherwise it returns to the stored selected square.
            if(!swapMode && !teleportMode || playerLeaderCol < 0 || playerLeaderRow < 0)
            {
                cursorCol = (byte)currentCol;
                cursorRow = (byte)currentRow;
            } else
            {
                cursorCol = playerLeaderCol;
                cursorRow = playerLeaderRow;
                swapMode = false;
                teleportMode = false;
            }
            cursorValid = true;
            pieceSelected = false;
        }
    }

        private static boolean isAdjacent(
                int col, int row, int otherCol, int otherRow)
    {
        // Off-board values, such as a missing leader at -1, give false; the eight surrounding
        // cells give true and the cell itself gives false.
        if(col >= 0 && col <= 8 && row >= 0 && row <= 8 && otherCol >= 0 && otherCol <= 8 && otherRow >= 0 && otherRow <= 8)
        {
            if((Math.abs(col - otherCol) <= 1 && Math.abs(row - otherRow) <= 1) && (col != otherCol || row != otherRow))
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

        /**
         * Draws a frame and fills it green only when that side's charge is full; there is no
         * partial bar.
         */
        private static void drawChargeBar(
                Graphics graphics, int x, int y, int width, int height, int side)
    {
        int barHeight = height;
        graphics.setColor(115, 100, 100);
        graphics.drawRect(x, y, width + 1, height + 1);
        // Any side other than playerSide shows the enemy's charge.
        if(side == playerSide)
        {
            if(playerCharge < reloadTime[playerType])
                barHeight = 0;
        } else
        if(enemyCharge < reloadTime[enemyType])
            barHeight = 0;
        if(barHeight > 0)
        {
            graphics.setColor(12, 255, 0);
            graphics.fillRect(x + 1, (y + height + 1) - barHeight, width, barHeight);
        }
    }

    /**
     * Drops every unit strip and asks for a collection; drawUnit reloads strips on demand.
     */
    static void releaseImages()
    {
        for(int index = unitImages.length; --index >= 0;)
            unitImages[index] = null;

        System.gc();
    }

    private void openMenuScreen(
            int screen)
    {
        // paintSuspended is true only while waitFrames(1) draws over the cleared, full-screen clip.
        // The screen changes after that.
        paintSuspended = true;
        frontGfx.setClip(0, 0, canvasWidth, canvasHeight);
        frontGfx.setColor(127, 127, 127);
        frontGfx.fillRect(0, 0, canvasWidth, canvasHeight);
        Archon.menuFont.drawStringIdCentered(frontGfx, 100, 0, 0, canvasWidth, canvasHeight);
        waitFrames(1);
        paintSuspended = false;
        Archon.openMenu(screen);
    }
}
