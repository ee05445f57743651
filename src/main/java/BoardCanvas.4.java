import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas that draws the 9x9 board and routes key presses to the board, the spell
 * flow and combat. Nearly all state is static, so every instance shares one game.
 */
public final class BoardCanvas extends FullCanvas implements Runnable {
    static boolean suspended = false;
    static int tickCount = 0;
    static boolean spellMenuInit = false;
    static StringBuffer messageBuffer = new StringBuffer(64);
    static boolean boardActive;
    static boolean boardDrawn;
    static boolean statusDrawn;
    static boolean helpShown = false;
    static boolean cursorMode = true;
    static boolean infoShown;
    static boolean spellMenuOpen;
    static boolean inCombat;
    static boolean pieceSelected;
    static boolean pieceMoving;
    static boolean shotActive;
    static boolean gameWon;
    static boolean drawn;
    static int shotFrame = 0;
    static int frameDelay = 0;
    static boolean endSignal;
    static boolean spellSlot2Active;
    static boolean healSpellActive;
    static boolean spellSlot3Active;
    static boolean spellSlot0Active;
    static boolean spellSlot4Active;
    static boolean spellSlot6Active;
    static boolean reviveSpellActive;
    static int screenWidth;
    static int screenHeight;
    /**
     * Cursor square, kept within 0..8 on both axes by moveCursor.
     */
    static byte cursorCol;
    static byte cursorRow;
    static byte lastCursorCol = 0;
    static byte lastCursorRow = 0;
    private static int fromCol;
    private static int fromRow;
    private static int toCol;
    private static int toRow;
    static int selectedType;
    static int displayedType;
    static int animFrame;
    private byte movingPiece;
    private int movingHealth;
    private int fromX;
    private int toX;
    private int fromY;
    private int toY;
    static int spellCursor;
    static boolean combatPaused = false;
    static int fighterHealth;
    static int fighterX;
    static int fighterY;
    static int enemyHealth;
    static int fighterDir;
    static int fighterDx;
    static int fighterDy;
    static int shotX;
    static int shotY;
    static int shotDx;
    static int shotDy;
    static int shotDistance;
    static int reloadTimer;
    static int enemyX;
    static int enemyY;
    static byte fighterType;
    static byte blockedCol;
    static byte blockedRow;
    static byte enemyType;
    static byte targetCol;
    static byte targetRow;
    static int currentSide = 0;
    static int targetSide;
    static int spellPressCount = 0;
    static final String[] unitNames = new String[Texts.idsC.length];
    static int gamePhase;
    private static int healedCol;
    private static int healedRow;
    private static int unitClipHeight;
    static final int[] powerPointCols;
    static final int[] powerPointRows;
    // Piece type per square; 20 marks an empty square.
    static byte[][] board;
    static int[][] boardHealth;
    static byte[][] squareShade;
    static int[] maxHealth;
    static byte[] unitSide;
    static byte[] moveSpeed;
    static byte[] shotSpeed;
    static int[] reloadTime;
    // Spell slots per side; 20 marks a spell that has been used.
    static byte[] spellsSide0;
    static byte[] spellsSide1;
    static Image[] unitImages;
    static Image[] sideImages;
    static DirectGraphics directGfx;
    boolean inputLocked = false;
    private static boolean cursorValid;
    private static long softKeyTime;
    private static boolean softKeyPending;
    static byte casterCol;
    static byte casterRow;
    /**
     * Cells whose shade must be repainted on the next redraw. A cell that holds a piece stays
     * marked, so its square is repainted on every pass.
     */
    static boolean[][] dirtyCells;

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
        if (inCombat) {
            if (x == fighterX && y == fighterY && unitType == fighterType) {
                colorIndex = enemyX < fighterX ? 2 : 5;
            } else if (x == enemyX && y == enemyY && unitType == enemyType) {
                colorIndex = fighterX < enemyX ? 2 : 5;
            }
        } else if (pieceMoving) {
            colorIndex = unitSide[unitType] == 0 ? 5 : 2;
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
                if (null == unitImages[9]) {
                    try {
                        // Collect garbage before allocating the image to leave room on low-memory
                        // handsets. A failed load leaves the slot null, and nothing is drawn this
                        // pass.
                        System.gc();
                        unitImages[9] = Image.createImage("/units/9.png");
                    } catch (Throwable ignored) {
                    }
                }

                tile = unitImages[9];
                break;
            // Type 19 has no artwork and only fills the cell with the given shade.
            case 19:
                g.setClip(x, y, 14, unitClipHeight);
                drawShade(g, frame, x, y);
                return;
            default:
                flip = colorIndex == 2 || colorIndex == 10;
                // Without a per-unit strip, frame 1 falls back to the side sheet, where each unit
                // is a 12-pixel row. Side 1 rows start at type 10, so type 13 reads from sy 36.
                if (null == unitImages[unitType]) {
                    if (frame == 1) {
                        byte owner = unitSide[unitType];
                        if (sideImages[owner] != null) {
                            tile = sideImages[owner];
                        } else if (!inCombat) {
                            try {
                                System.gc();
                                Archon.loadSideImages();
                                tile = sideImages[owner];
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
            // Outlined tiles come from a 16-wide source at x 44, drawn in a clip widened 2 pixels
            // left and up to 19 wide.
            if (outlined || colorIndex == 10 || colorIndex == 13) {
                int pad = 0;
                g.setClip(x - 2, y, 19, unitClipHeight);
                sx = 44;
                sy = 0;
                sw = 16;
            } else {
                g.setClip(x, y, 14, unitClipHeight);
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
            Image image = unitImages[unitType];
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
                    drawShade(g, squareShade[col][row], 1 + col * 14, 0 + row * 12);
                    if (board[col][row] == 20) {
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
        for (int idx = 0; idx < powerPointCols.length; ++idx) {
            makeUnit(g, 9, 1 + powerPointCols[idx] * 14, 0 + powerPointRows[idx] * 12, 20, frame, false);
            if (board[powerPointCols[idx]][powerPointRows[idx]] != 20) {
                dirtyCells[powerPointCols[idx]][powerPointRows[idx]] = true;
            }
        }

        // Restore the full-screen clip so later drawing is not confined to the last tile.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawUnitAt(Graphics g, int idx) {
        int frame = animFrame;
        if (animFrame == 3) {
            frame = 1;
        }

        makeUnit(g, 9, 1 + powerPointCols[idx] * 14, 0 + powerPointRows[idx] * 12, 20, frame, false);
        g.setClip(0, 0, screenWidth, screenHeight);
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
            return Archon.softKeyLeft;
        } else if (keyCode == -7) {
            return Archon.softKeyRight;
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
            TitleScreen.lastTickTime = System.currentTimeMillis();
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
            if (pieceMoving || inputLocked) {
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

            if (mapped == Archon.softKeyRight) {
                if (cursorMode) {
                    // Once the game is won, drawn or ended, the right soft key starts a new game
                    // before redrawing.
                    if (gameWon || endSignal || drawn) {
                        resetGame();
                    }

                    drawScreen(0);
                } else if (inCombat && combatPaused) {
                    // While combat is paused, only the time and a pending flag are recorded here.
                    softKeyTime = System.currentTimeMillis();
                    softKeyPending = true;
                }
            } else if (mapped == Archon.softKeyLeft) {
                if (!cursorMode) {
                    infoShown = false;
                    spellMenuOpen = false;
                    if (inCombat) {
                        combatPaused = !combatPaused;
                        Archon.redrawBackground = true;
                        return;
                    }
                    cursorMode = true;
                    return;
                }

                cursorMode = false;
                infoShown = true;
                // Negative types clamp to 0. An empty square shows info for type 19, or for type 9
                // if it is one of the first five power points.
                selectedType = board[cursorCol][cursorRow];
                if (selectedType < 0) {
                    selectedType = 0;
                }

                if (selectedType == 20) {
                    selectedType = 19;

                    for (int idx = 0; idx < 5; ++idx) {
                        if (cursorCol == powerPointCols[idx] && cursorRow == powerPointRows[idx]) {
                            selectedType = 9;
                        }
                    }
                }

                displayedType = selectedType;
                Archon.onKey(96);
                return;
            }

            if (!boardActive && !inCombat && !infoShown) {
                return;
            }

            if (cursorMode) {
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
                    // spellPressCount counts fire presses while a targeted spell is armed and
                    // resets to 0 otherwise.
                    if (!healSpellActive && !spellSlot0Active && !spellSlot4Active && !spellSlot3Active
                            && !spellSlot6Active && !spellSlot2Active) {
                        spellPressCount = 0;
                    } else {
                        ++spellPressCount;
                    }

                    showMessage(0);
                    lastCursorCol = cursorCol;
                    lastCursorRow = cursorRow;

                    for (int idx = 0; idx < powerPointCols.length; ++idx) {
                        if (cursorCol == powerPointCols[idx] && cursorRow == powerPointRows[idx]) {
                            inTarget = true;
                        }
                    }

                    // A cast fails when it lands on a power point, or when spell 2 (before a piece
                    // is picked) or spell 4 meets an empty square.
                    if (inTarget && (healSpellActive || spellSlot0Active || spellSlot6Active || spellSlot4Active || spellSlot2Active)
                            || (spellSlot2Active && !pieceSelected || spellSlot4Active) && (board[cursorCol][cursorRow] == 20
                            || board[fromCol][fromRow] == 20 && !messageBuffer.toString().equals(Texts.getString(119)))) {
                        if ((spellSlot2Active && !pieceSelected || spellSlot4Active)
                                && (board[cursorCol][cursorRow] == 20 || board[fromCol][fromRow] == 20)) {
                            showMessage(121);
                        } else {
                            showMessage(123);
                        }

                        // Writing a slot's own index back marks that spell as available again, so
                        // a failed cast does not use it up.
                        if (currentSide == 0) {
                            if (healSpellActive) {
                                spellsSide0[1] = 1;
                            } else if (spellSlot0Active) {
                                spellsSide0[0] = 0;
                            } else if (spellSlot6Active) {
                                spellsSide0[6] = 6;
                            } else if (spellSlot4Active) {
                                spellsSide0[4] = 4;
                            } else if (spellSlot2Active) {
                                spellsSide0[2] = 2;
                            }
                        } else if (healSpellActive) {
                            spellsSide1[1] = 1;
                        } else if (spellSlot0Active) {
                            spellsSide1[0] = 0;
                        } else if (spellSlot6Active) {
                            spellsSide1[6] = 6;
                        } else if (spellSlot4Active) {
                            spellsSide1[4] = 4;
                        } else if (spellSlot2Active) {
                            spellsSide1[2] = 2;
                        }

                        applyMove(true);
                        spellSlot2Active = false;
                        spellSlot4Active = false;
                        spellSlot6Active = false;
                        spellSlot0Active = false;
                        healSpellActive = false;
                        pieceSelected = false;
                        pieceMoving = false;
                        spellMenuOpen = false;
                        return;
                    }

                    if (healSpellActive) {
                        // Heal works only on one's own piece that is below its maximum health and
                        // is not type 16. It restores the piece to full health.
                        if (unitSide[board[cursorCol][cursorRow]] == currentSide
                                && boardHealth[cursorCol][cursorRow] < maxHealth[board[cursorCol][cursorRow]]
                                && board[cursorCol][cursorRow] != 16) {
                            healSpellActive = false;
                            boardHealth[cursorCol][cursorRow] = maxHealth[board[cursorCol][cursorRow]];
                            healedCol = cursorCol;
                            healedRow = cursorRow;
                            gamePhase = 1;
                            return;
                        }

                        // A refused heal returns the heal spell to the caster's side.
                        healSpellActive = false;
                        if (currentSide == 0) {
                            spellsSide0[1] = 1;
                        } else {
                            spellsSide1[1] = 1;
                        }

                        if (unitSide[board[cursorCol][cursorRow]] != currentSide) {
                            showMessage(124);
                        } else {
                            showMessage(125);
                        }

                        applyMove(true);
                        return;
                    }

                    if (reviveSpellActive) {
                        // Revived pieces may only be placed next to the caster.
                        boolean nextToCaster = false;

                        // The 3x3 block also covers the caster's own square, but that square is
                        // occupied, so only the eight neighbours can succeed.
                        for (int checkCol = casterCol - 1; checkCol <= casterCol + 1; ++checkCol) {
                            for (int checkRow = casterRow - 1; checkRow <= casterRow + 1; ++checkRow) {
                                if (cursorCol == checkCol && cursorRow == checkRow) {
                                    nextToCaster = true;
                                }
                            }
                        }

                        // Success marks slot 5 as used (20). Any failure returns it by writing 5
                        // back.
                        if (!inTarget && board[cursorCol][cursorRow] == 20 && nextToCaster) {
                            spellMenuOpen = false;
                            cursorMode = true;
                            pieceSelected = false;
                            reviveSpellActive = false;
                            if (currentSide == 0) {
                                spellsSide0[5] = 20;
                            } else {
                                spellsSide1[5] = 20;
                            }

                            gamePhase = 5;
                            return;
                        }

                        if (!nextToCaster) {
                            showMessage(126);
                        } else if (board[cursorCol][cursorRow] != 20) {
                            showMessage(127);
                        } else {
                            showMessage(123);
                        }

                        if (currentSide == 0) {
                            spellsSide0[5] = 5;
                        } else {
                            spellsSide1[5] = 5;
                        }

                        reviveSpellActive = false;
                        pieceSelected = false;
                        pieceMoving = false;
                        spellMenuOpen = false;
                        applyMove(true);
                        return;
                    }

                    if (spellSlot0Active) {
                        // Spell 0 only takes a piece belonging to targetSide. Any other choice
                        // returns the spell.
                        if (unitSide[board[cursorCol][cursorRow]] == targetSide) {
                            targetCol = cursorCol;
                            targetRow = cursorRow;
                            gamePhase = 0;
                            spellSlot0Active = false;
                            return;
                        }

                        spellSlot0Active = false;
                        if (currentSide == 0) {
                            spellsSide0[0] = 0;
                        } else {
                            spellsSide1[0] = 0;
                        }

                        if (unitSide[board[cursorCol][cursorRow]] == currentSide) {
                            showMessage(128);
                        } else {
                            showMessage(121);
                        }

                        applyMove(true);
                        return;
                    }

                    // On the first press with spell 2 or 4 armed, the prompt is shown. Setting the
                    // count to 12 keeps the prompt from repeating.
                    if (spellSlot2Active && spellPressCount < 2) {
                        showMessage(119);
                        spellPressCount = 12;
                    } else if (spellSlot4Active && spellPressCount < 2) {
                        showMessage(120);
                        spellPressCount = 12;
                    }

                    if (!pieceSelected && board[cursorCol][cursorRow] >= 0
                            && unitSide[board[cursorCol][cursorRow]] != currentSide) {
                        postMessage(unitNames[board[cursorCol][cursorRow]]);
                    }

                    // A piece can be picked if it is one's own, or any piece while spell 4 is
                    // armed. The blocked square can never be picked.
                    if (!pieceSelected && board[cursorCol][cursorRow] >= 0
                            && (unitSide[board[cursorCol][cursorRow]] == currentSide || spellSlot4Active)
                            && (cursorCol != blockedCol || cursorRow != blockedRow)) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ignored) {
                        }

                        pieceSelected = true;
                        fromCol = cursorCol;
                        fromRow = cursorRow;
                        fromX = 1 + fromCol * 14;
                        fromY = 0 + fromRow * 12;
                        releaseImages();
                    } else if (pieceSelected) {
                        // Choosing another of one's own pieces as a destination cancels the move
                        // and returns spell 2 or 6 if one was armed.
                        if (!spellSlot4Active && unitSide[board[cursorCol][cursorRow]] == currentSide
                                && (cursorCol != fromCol || cursorRow != fromRow)) {
                            showMessage(129);
                            if (spellSlot2Active) {
                                if (currentSide == 0) {
                                    spellsSide0[2] = 2;
                                } else {
                                    spellsSide1[2] = 2;
                                }

                                spellSlot2Active = false;
                            } else if (spellSlot6Active) {
                                if (currentSide == 0) {
                                    spellsSide0[6] = 6;
                                } else {
                                    spellsSide1[6] = 6;
                                }

                                spellSlot6Active = false;
                            }

                            pieceSelected = false;
                            pieceMoving = false;
                            spellMenuOpen = false;
                            applyMove(true);
                            return;
                        }

                        if (cursorCol == fromCol && cursorRow == fromRow && spellPressCount == 0
                                && (cursorCol != casterCol || cursorRow != casterRow)) {
                            showMessage(130);
                        }

                        if (board[cursorCol][cursorRow] != 20
                                && unitSide[board[cursorCol][cursorRow]] == unitSide[board[fromCol][fromRow]]
                                && !spellSlot4Active) {
                            // Moving piece types 7 and 17 onto a friendly piece opens the spell
                            // menu, but only if some slot is not 20. The game is saved before the
                            // menu opens.
                            if (unitSide[board[cursorCol][cursorRow]] == unitSide[board[fromCol][fromRow]]
                                    && (board[fromCol][fromRow] == 7 || board[fromCol][fromRow] == 17)) {
                                boolean spellLeft = false;

                                for (int idx = 0; idx < spellsSide0.length; ++idx) {
                                    if (currentSide == 0 && spellsSide0[idx] != 20) {
                                        spellLeft = true;
                                    }

                                    if (currentSide == 1 && spellsSide1[idx] != 20) {
                                        spellLeft = true;
                                    }

                                    if (spellLeft) {
                                        break;
                                    }
                                }

                                if (spellLeft) {
                                    spellCursor = 0;
                                    spellMenuOpen = true;
                                    cursorMode = false;
                                    spellMenuInit = true;
                                    Archon.transitioning = true;
                                    saveGame();
                                    Archon.onKey(24);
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
                            toCol = cursorCol;
                            toRow = cursorRow;
                            toX = 1 + toCol * 14;
                            toY = 0 + toRow * 12;
                            // With spell 6 armed, movingPiece and movingHealth keep their earlier
                            // values instead of taking the origin square's.
                            if (!spellSlot6Active) {
                                movingPiece = board[fromCol][fromRow];
                                movingHealth = boardHealth[fromCol][fromRow];
                            }

                            if (checkMove(fromCol, fromRow, toCol, toRow, true)) {
                                pieceMoving = true;
                                // Types 18 and 8 leave their origin square occupied. Every other
                                // type empties it and zeroes its health.
                                if (movingPiece != 18 && movingPiece != 8) {
                                    board[fromCol][fromRow] = 20;
                                    boardHealth[fromCol][fromRow] = 0;
                                } else {
                                    spellSlot6Active = false;
                                }

                                dirtyCells[cursorCol][cursorRow] = true;
                                showStatusA(0);
                                showStatusB(0);
                            } else {
                                pieceSelected = false;
                            }
                        }
                    } else if (cursorCol == blockedCol && cursorRow == blockedRow && !isSpecialCell(cursorCol, cursorRow)) {
                        showMessage(132);
                        pieceSelected = false;
                        pieceMoving = false;
                    }
                }

                // After a cursor step the destination check is redone. A fire press skips it.
                if (mapped != Archon.keyFire) {
                    cursorValid = isValidMove(cursorCol, cursorRow);
                    return;
                }

                return;
            }

            if (!inCombat) {
                return;
            }

            // A fighter with no health left is stopped and ignores input.
            if (fighterHealth <= 0) {
                fighterDx = 0;
                fighterDy = 0;
                return;
            }

            // Straight keys set only one axis of the velocity. The other keeps its previous value.
            // Facing changes only while combat is not paused.
            if (mapped == Archon.keyRight) {
                fighterDx = moveSpeed[fighterType];
                if (!combatPaused) {
                    fighterDir = 5;
                }
            } else if (mapped == Archon.keyLeft) {
                fighterDx = -moveSpeed[fighterType];
                if (!combatPaused) {
                    fighterDir = 2;
                }
            } else if (mapped == Archon.keyDown) {
                fighterDy = moveSpeed[fighterType];
                if (!combatPaused) {
                    fighterDir = 6;
                }
            } else if (mapped == Archon.keyUp) {
                fighterDy = -moveSpeed[fighterType];
                if (!combatPaused) {
                    fighterDir = 1;
                }
            } else if (mapped == 49) {
                fighterDy = -moveSpeed[fighterType];
                fighterDx = -moveSpeed[fighterType];
                if (!combatPaused) {
                    fighterDir = 2;
                }
            } else if (mapped == 51) {
                fighterDy = -moveSpeed[fighterType];
                fighterDx = moveSpeed[fighterType];
                if (!combatPaused) {
                    fighterDir = 5;
                }
            } else if (mapped == 55) {
                fighterDy = moveSpeed[fighterType];
                fighterDx = -moveSpeed[fighterType];
                if (!combatPaused) {
                    fighterDir = 2;
                }
            } else if (mapped == 57) {
                fighterDy = moveSpeed[fighterType];
                fighterDx = moveSpeed[fighterType];
                if (!combatPaused) {
                    fighterDir = 5;
                }
            } else if (mapped == Archon.softKeyRight) {
                if (!combatPaused) {
                    if (!Archon.musicEnabled) {
                        Archon.stopMusic();
                    }
                } else if (!Archon.musicEnabled) {
                    Archon.playMidi(Archon.trackId);
                }
            } else if (!combatPaused && mapped == Archon.keyFire) {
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
        dirtyCells[cursorCol][cursorRow] = true;
        if (direction == 1 && cursorRow > 0) {
            --cursorRow;
        } else if (direction == 6 && cursorRow < 8) {
            ++cursorRow;
        } else if (direction == 2 && cursorCol > 0) {
            --cursorCol;
        } else if (direction == 5 && cursorCol < 8) {
            ++cursorCol;
        }
    }

    private static void startMove() {
        // Shots are gated by the fighter type's reload time. reloadTimer restarts from 0 on each
        // shot.
        if (reloadTimer < reloadTime[fighterType]) {
            return;
        }

        reloadTimer = 0;

        if (enemyX < fighterX) {
            fighterDir = 2;
        } else {
            fighterDir = 5;
        }

        // Fire along the axis on which the enemy is farther away.
        if (Math.abs(fighterY - enemyY) > Math.abs(fighterX - enemyX)) {
            if (enemyY < fighterY) {
                fighterDir = 1;
            } else {
                fighterDir = 6;
            }
        }

        Archon.redrawBackground = true;

        // Only type 10 keeps moving while it shoots. Every other type stops.
        if (fighterType != 10) {
            fighterDx = 0;
            fighterDy = 0;
        }

        shotX = fighterX;
        shotY = fighterY;

        if (fighterDir == 5) {
            shotDx = shotSpeed[fighterType];
            shotDy = 0;
        } else if (fighterDir == 2) {
            shotDx = -shotSpeed[fighterType];
            shotDy = 0;
        } else if (fighterDir == 6) {
            shotDx = 0;
            shotDy = shotSpeed[fighterType];
        } else if (fighterDir == 1) {
            shotDx = 0;
            shotDy = -shotSpeed[fighterType];
        }

        // The facing moves into a separate range while shooting; for example, right (5) becomes
        // 13.
        fighterDir = 8 + fighterDir;
        shotFrame = 0;
        shotActive = true;
        shotDistance = 0;
    }
}
