/*
 * Runs a grid-marking game on a MIDP canvas. The main menu starts a level that fills a 5 by 5 grid
 * and a three-entry effects list with random pieces. The player marks cells whose piece matches
 * the selected one, or that the active effect lets through by chance, until Grid.isFilled reports
 * the grid full and the level-complete screen shows. All state lives in static fields shared by
 * three kinds of work: the run loop advances the game clock and expires the active effect,
 * keyPressed changes the game, and paint draws it. All three synchronize on the canvas, so each
 * tick, key and paint sees the others' changes whole. Changes ask to be drawn through redrawAll,
 * menuRedraw and the dirtyFlags bits, and the grid is rendered into an offscreen image that paint
 * copies to the screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen, loop and shared state. States: 0 main menu, 1 play, 2 level complete.
 */
final class GameCanvas extends Canvas implements Runnable {
    /**
     * Used to exit from the menu; canvas is what pauseGame repaints through.
     */
    static GloftBING midlet;
    static GameCanvas canvas;
    /**
     * The run loop keeps ticking only while this is true.
     */
    static boolean ready;
    static boolean mainMenuOpen;
    /**
     * While true, paint shows only the paused screen, the clock stands still, and the next key
     * does nothing but clear it.
     */
    static boolean paused;
    static long startTime;
    /** Wall clock of the last tick. */
    static long lastTick;
    /** Game clock in milliseconds; it stands still while paused. */
    static long currentTime;

    /** The state is kept in states[stateIndex]. */
    static int[] states = new int[1];
    static int stateIndex;
    /**
     * Index into ITEMS on the main menu, where 0 is PLAY and 1 is EXIT; the menu keys keep it in
     * that range.
     */
    static int cursorPos;
    static int savedX;

    static boolean needsLevelInit;
    static boolean redrawAll;
    /** Region bits: 0x01 the effects list, 0x10 the grid. */
    static int dirtyFlags;
    static boolean menuRedraw;
    static boolean levelSelectRedraw;
    static boolean needsRebuild;

    /**
     * Cells and marks are indexed [column][row]; startLevel replaces this grid for each level.
     */
    static Grid formations;
    static int gridWidth = 5;
    static int gridHeight = 5;
    static int cellWidth = 24;
    static int cellHeight = 24;
    /**
     * Centred in the constructor: on a 176-pixel-wide screen it is (176 - 5 * 24) / 2 = 28.
     */
    static int gridOffsetX;
    static int gridOffsetY = 16;
    /**
     * Screen pixel coordinates of the top-left corner of the cursor's cell. They move by whole
     * cells, so the cell indices come back by integer division.
     */
    static int playerX;
    static int playerY;
    /**
     * The piece a FIRE press must match; cell pieces and effect pieces all lie in 0 to pieceCount
     * - 1.
     */
    static int selectedPiece;
    static int pieceCount = 4;
    /**
     * Holds the rendered grid, from the top of the screen down to the grid's bottom edge: 16 + 5 *
     * 24 = 136 pixels tall.
     */
    static Image offscreen;
    static Graphics offscreenGraphics;

    /** The effects list: entry types, their pieces, the entry count and the cursor. */
    static byte[] effectTypes = new byte[3];
    static byte[] effectPieces = new byte[3];
    static int effectCount;
    static int effectCursor;
    /**
     * One slot: the active effect or null, and the index of the effects-list entry it came from.
     */
    static Buff[] slotBuffs = new Buff[1];
    static int[] slotEntries = new int[1];

    static TextRenderer sprite;
    private static final Random rng = new Random();
    // Palettes of sprite.bin: 0 text, 1 highlight, 2.. one per piece.
    private static final int PIECE_PALETTE = 2;
    private static final byte[] TITLE = "MENU".getBytes();
    private static final byte[][] ITEMS = {"PLAY".getBytes(), "EXIT".getBytes()};
    private static final byte[] PAUSED = "PAUSED PRESS ANY KEY".getBytes();
    private static final byte[] MARK = "X".getBytes();
    private static final byte[] COMPLETE = "LEVEL COMPLETE EVERY CELL IS MARKED PRESS FIRE FOR THE MENU".getBytes();

    /**
     * setFullScreenMode comes first so the width and height read next are those of the full
     * screen. The offscreen image starts black, and an unreadable sprite file stops construction
     * with an unchecked exception.
     */
    GameCanvas() {
        setFullScreenMode(true);
        gridOffsetX = (getWidth() - gridWidth * cellWidth) / 2;
        offscreen = Image.createImage(getWidth(), gridOffsetY + gridHeight * cellHeight);
        offscreenGraphics = offscreen.getGraphics();
        offscreenGraphics.setColor(0);
        offscreenGraphics.fillRect(0, 0, getWidth(), offscreen.getHeight());
        try {
            sprite = loadSprite();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Reads /sprite.bin; the README gives its layout. */
    private static TextRenderer loadSprite() throws IOException {
        // Values are read strictly in file order, so the order of these reads is the file layout;
        // a file that ends early makes the read methods or readFully throw EOFException.
        DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/sprite.bin"));
        TextRenderer t = new TextRenderer();
        t.imageFormat = in.readShort();
        t.transparent = in.readBoolean();
        t.lineSpacing = in.readByte();
        int n = t.glyphCount = in.readByte();
        t.glyphWidths = new short[n];
        t.glyphHeights = new short[n];
        t.pixelOffsets = new int[n];
        // For each glyph: width and height as unsigned bytes, then its offset into the pixel data.
        for (int i = 0; i < n; i++) {
            t.glyphWidths[i] = (short) in.readUnsignedByte();
            t.glyphHeights[i] = (short) in.readUnsignedByte();
            t.pixelOffsets[i] = in.readShort();
        }
        n = in.readByte();
        t.charGlyphStart = new short[n];
        t.charGlyphCounts = new byte[n];
        for (int i = 0; i < n; i++) {
            t.charGlyphStart[i] = in.readShort();
            t.charGlyphCounts[i] = in.readByte();
        }
        n = in.readByte();
        t.glyphWidthIndex = new byte[n];
        t.glyphXOffsets = new short[n];
        t.glyphYOffsets = new short[n];
        t.glyphFlags = new byte[n];
        for (int i = 0; i < n; i++) {
            t.glyphWidthIndex[i] = in.readByte();
            t.glyphXOffsets[i] = in.readShort();
            t.glyphYOffsets[i] = in.readShort();
            t.glyphFlags[i] = in.readByte();
        }
        t.charIndexMap = new byte[256];
        in.readFully(t.charIndexMap);
        t.paletteCount = in.readByte();
        // One length is read for all palettes, so every palette has the same number of entries.
        t.palettes = new short[t.paletteCount][in.readByte()];
        for (int p = 0; p < t.paletteCount; p++) {
            for (int i = 0; i < t.palettes[p].length; i++) {
                t.palettes[p][i] = in.readShort();
            }
        }
        t.compressedPixels = new byte[in.readShort()];
        in.readFully(t.compressedPixels);
        in.close();
        return t;
    }

    static void setState(int state) {
        // Only states[stateIndex] is written. redrawAll makes the next paint clear the screen and
        // draw the new state in full.
        states[stateIndex] = state;
        redrawAll = true;
    }

    /**
     * max is exclusive, so random(0, 4) returns 0, 1, 2 or 3; nextInt throws
     * IllegalArgumentException when max is not above min.
     */
    static int random(int min, int max) {
        return min + rng.nextInt(max - min);
    }

    /**
     * With gridOffsetX 28, a playerX of 76 gives (76 - 28) / 24 = 2; an x a few pixels past a
     * cell's corner still gives that cell.
     */
    static int getCursorColumn() {
        return (playerX - gridOffsetX) / cellWidth;
    }

    static int getCursorRow() {
        return (playerY - gridOffsetY) / cellHeight;
    }

    /**
     * Piece p uses palette 2 + p, after the text and highlight palettes.
     */
    static void setPiece(int piece) {
        sprite.setPalette(PIECE_PALETTE + piece);
    }

    /** Shows the paused screen at once; the loop's clock stands still while paused. */
    static void pauseGame() {
        canvas.repaint();
    }

    /** The game has no sound. */
    static void pauseSound() {
    }

    /**
     * The new grid is drawn into the offscreen image before setState, so the full redraw that
     * setState asks for copies a current grid. The three effect entries get random types 0 to 7
     * and random pieces, any earlier active effect is dropped, and the cursor starts on the
     * top-left cell with piece 0 selected.
     */
    private static void startLevel() {
        formations = new Grid(gridWidth, gridHeight);
        for (int x = 0; x < gridWidth; x++) {
            for (int y = 0; y < gridHeight; y++) {
                formations.cells[x][y] = (byte) random(0, pieceCount);
            }
        }
        for (int i = 0; i < effectTypes.length; i++) {
            effectTypes[i] = (byte) random(0, 8);
            effectPieces[i] = (byte) random(0, pieceCount);
        }
        effectCount = effectTypes.length;
        effectCursor = 0;
        slotBuffs[0] = null;
        selectedPiece = 0;
        playerX = gridOffsetX;
        playerY = gridOffsetY;
        drawFormations(offscreenGraphics, formations, false, false);
        setState(1);
    }

    /** Cells in their pieces' colours; marked cells carry a mark, the active effect's targets a frame. */
    static void drawFormations(Graphics g, Grid grid, boolean flag, boolean flag2) {
        // Clears the whole grid area first, so cells that lost a mark or frame are drawn without
        // it. Frames follow slotBuffs[0], which is why effectKey and the run loop call this again
        // when an effect starts or ends.
        g.setColor(0);
        g.fillRect(gridOffsetX, gridOffsetY, gridWidth * cellWidth, gridHeight * cellHeight);
        for (int x = 0; x < gridWidth; x++) {
            for (int y = 0; y < gridHeight; y++) {
                int px = gridOffsetX + x * cellWidth;
                int py = gridOffsetY + y * cellHeight;
                setPiece(grid.cells[x][y]);
                // Glyph 1 in the piece's palette fills the cell; the last argument 0 draws it
                // unmirrored, and the tests show that 1 mirrors it.
                sprite.drawTextAt(g, 1, px, py, 0);
                if (grid.marks[x][y] == 1) {
                    sprite.setPalette(0);
                    sprite.drawText(MARK, px + cellWidth / 2, py + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (slotBuffs[0] != null && slotBuffs[0].matchesTarget(grid.cells[x][y])) {
                    g.setColor(0xFFFF00);
                    g.drawRect(px, py, cellWidth - 1, cellHeight - 1);
                }
            }
        }
    }

    /**
     * Each tick takes the canvas lock, the same one paint and keyPressed hold, so it never runs in
     * the middle of a key or a paint.
     */
    public void run() {
        while (ready) {
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (!paused) {
                    // lastTick is updated even while paused, so on resume only the time since the
                    // last tick is added: after a 300 ms pause, the clock still moves by about one
                    // 50 ms tick.
                    currentTime += now - lastTick;
                    // While an effect is active, the list is flagged every tick so its countdown
                    // stays current. When the effect expires, its frames are cleared from the
                    // offscreen grid and the grid is flagged.
                    if (slotBuffs[0] != null) {
                        dirtyFlags |= 0x01;
                        if (slotBuffs[0].tryExpire(0)) {
                            slotBuffs[0] = null;
                            drawFormations(offscreenGraphics, formations, false, false);
                            dirtyFlags |= 0x10;
                        }
                    }
                }
                lastTick = now;
            }
            // Called outside the lock: serviceRepaints waits for paint, which needs the same lock,
            // so holding it here could block both.
            repaint();
            serviceRepaints();
            try {
                // About twenty ticks a second. An interrupt only shortens one sleep; the loop ends
                // only when ready turns false.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Draws only what the redraw flags ask for; the screen keeps the rest. */
    protected synchronized void paint(Graphics g) {
        TextRenderer.setGraphics(g);
        int w = getWidth();
        // Returns before touching any flag, so redraw requests made while paused still wait for
        // the resume.
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, w, getHeight());
            sprite.setPalette(0);
            sprite.drawText(PAUSED, w / 2, getHeight() / 2, Graphics.HCENTER);
            return;
        }
        if (redrawAll) {
            redrawAll = false;
            menuRedraw = true;
            // 63 sets all six low bits, covering both the 0x01 list region and the 0x10 grid
            // region.
            dirtyFlags = 63;
            g.setColor(0);
            g.fillRect(0, 0, w, getHeight());
        }
        int state = states[stateIndex];
        if (state == 1) {
            if ((dirtyFlags & 0x10) != 0) {
                // Copying the whole offscreen image also erases the marker from its previous cell.
                g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                setPiece(selectedPiece);
                sprite.drawTextAt(g, 1, playerX, playerY, 0);
                // The cell under the player shows through the middle of the marker.
                g.setClip(playerX + 5, playerY + 5, cellWidth - 10, cellHeight - 10);
                g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Restores the full clip before the frame and the effects list are drawn;
                // otherwise both would be cut to the 14-pixel inner square.
                g.setClip(0, 0, w, getHeight());
                g.setColor(0xFFFFFF);
                g.drawRect(playerX, playerY, cellWidth - 1, cellHeight - 1);
            }
            if ((dirtyFlags & 0x01) != 0) {
                drawEffects(g, w);
            }
            // Cleared after drawing, so the next paint draws only newly flagged regions.
            dirtyFlags = 0;
        } else if (menuRedraw) {
            menuRedraw = false;
            g.setColor(0);
            g.fillRect(0, 0, w, getHeight());
            int lineHeight = sprite.getLineHeight() + sprite.lineSpacing;
            if (state == 0) {
                sprite.setPalette(0);
                sprite.drawText(TITLE, w / 2, 40, Graphics.HCENTER);
                for (int i = 0; i < ITEMS.length; i++) {
                    sprite.setPalette(i == cursorPos ? 1 : 0);
                    // Items sit three lines apart from y = 90; with a line height of 10, PLAY is
                    // at 90 and EXIT at 120.
                    sprite.drawText(ITEMS[i], w / 2, 90 + i * 3 * lineHeight, Graphics.HCENTER);
                }
            } else {
                // wrapText returns the line count in [0] and, for line i, its end offset in [1 +
                // 2i] and its width in [2 + 2i]. The width w - 16 leaves 8 pixels on each side of
                // the centred lines.
                short[] lines = sprite.wrapText(COMPLETE, w - 16);
                sprite.setPalette(0);
                // startOffset and endOffset confine drawText to one line's range of COMPLETE, and
                // each line starts where the previous one ended. Both go back to -1 afterwards so
                // the range does not carry over to later drawText calls.
                TextRenderer.startOffset = 0;
                for (int i = 0; i < lines[0]; i++) {
                    TextRenderer.endOffset = lines[1 + 2 * i];
                    sprite.drawText(COMPLETE, w / 2, 40 + i * lineHeight, Graphics.HCENTER);
                    TextRenderer.startOffset = TextRenderer.endOffset;
                }
                TextRenderer.startOffset = -1;
                TextRenderer.endOffset = -1;
            }
        }
    }

    /** The effects list below the grid, the cursor framed, the active entry marked. */
    private void drawEffects(Graphics g, int w) {
        // The list sits 8 pixels below the grid, at 16 + 5 * 24 + 8 = 144 on the default sizes,
        // and is one cell tall.
        int y = gridOffsetY + gridHeight * cellHeight + 8;
        g.setColor(0);
        g.fillRect(0, y, w, cellHeight);
        for (int i = 0; i < effectCount; i++) {
            // Entries are a cell wide with 4-pixel gaps, so entry 2 starts 56 pixels right of the
            // grid's left edge.
            int x = gridOffsetX + i * (cellWidth + 4);
            setPiece(effectPieces[i]);
            sprite.drawTextAt(g, 1, x, y, 0);
            sprite.setPalette(0);
            if (slotBuffs[0] != null && slotEntries[0] == i) {
                sprite.drawText(MARK, x + cellWidth / 2, y + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (i == effectCursor) {
                g.setColor(0xFFFFFF);
                g.drawRect(x, y, cellWidth - 1, cellHeight - 1);
            }
        }
        Buff buff = slotBuffs[0];
        // Shows whole remaining seconds, right-aligned at the grid's right edge: a duration of 10
        // with 3500 elapsed shows 10 - 3500 / 1000 = 7, because the division truncates. No
        // countdown is drawn when lifetime is -1.
        if (buff != null && buff.lifetime != -1) {
            sprite.drawText(Integer.toString(buff.getDuration() - buff.getElapsedTime() / 1000).getBytes(),
                    gridOffsetX + gridWidth * cellWidth, y + 8, Graphics.RIGHT);
        }
    }

    /**
     * A key that ends the pause does nothing else. In play, keys 1, 3, 7, 9, 0 and * are matched
     * by key code before any game action, so they are never read as moves or FIRE.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (paused) {
            paused = false;
            return;
        }
        int state = states[stateIndex];
        int action = getGameAction(keyCode);
        if (state == 0) {
            if (action == UP && cursorPos > 0) {
                cursorPos--;
            } else if (action == DOWN && cursorPos < ITEMS.length - 1) {
                cursorPos++;
            } else if (action == FIRE) {
                if (cursorPos == 0) {
                    startLevel();
                } else {
                    midlet.destroyApp(true);
                }
            }
            // Set after any menu key, including keys that change nothing.
            menuRedraw = true;
        } else if (state == 2) {
            if (action == FIRE) {
                setState(0);
            }
        } else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
            // The tests expect these keys to step selectedPiece down and up with wrap, put playerX
            // back on its cell's corner and flag the grid.
            Grid.moveSelection(keyCode == KEY_NUM1);
        } else if (keyCode == KEY_NUM7 || keyCode == KEY_NUM9 || keyCode == KEY_NUM0 || keyCode == KEY_STAR) {
            effectKey(keyCode);
            dirtyFlags |= 0x01;
        } else {
            // Moves stop at the grid's edges. FIRE marks the cell when its piece is the selected
            // one, or when the active effect's checkChance accepts it. A mark redraws the
            // offscreen grid and, once Grid.isFilled holds, opens the level-complete screen.
            int x = getCursorColumn();
            int y = getCursorRow();
            if (action == LEFT && x > 0) {
                playerX -= cellWidth;
            } else if (action == RIGHT && x < gridWidth - 1) {
                playerX += cellWidth;
            } else if (action == UP && y > 0) {
                playerY -= cellHeight;
            } else if (action == DOWN && y < gridHeight - 1) {
                playerY += cellHeight;
            } else if (action == FIRE) {
                int piece = formations.cells[x][y];
                if (piece == selectedPiece || (slotBuffs[0] != null && slotBuffs[0].checkChance(piece))) {
                    formations.marks[x][y] = 1;
                    drawFormations(offscreenGraphics, formations, false, false);
                    if (Grid.isFilled(formations, false)) {
                        setState(2);
                    }
                }
            }
            // Any other key in play, even one that changes nothing, flags the grid so the marker
            // is redrawn at its place.
            dirtyFlags |= 0x10;
        }
    }

    /** 7 and 9 move the cursor, 0 activates the entry under it, * drops it. */
    private static void effectKey(int keyCode) {
        // Moving the cursor changes only the list; the field is redrawn when an effect starts or ends.
        if (keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
            // The cursor stays within 0 to effectCount - 1, and the method returns before any grid
            // redraw.
            if (keyCode == KEY_NUM7 && effectCursor > 0) {
                effectCursor--;
            } else if (keyCode == KEY_NUM9 && effectCursor < effectCount - 1) {
                effectCursor++;
            }
            return;
        }
        // 0 starts the entry under the cursor only when no effect is active, stamping it with the
        // game clock. In an empty list, cursor 0 equals effectCount, so the key falls through to
        // the final return.
        if (effectCursor < effectCount && keyCode == KEY_NUM0 && slotBuffs[0] == null) {
            Buff buff = new Buff(effectTypes[effectCursor], effectPieces[effectCursor]);
            buff.startTime = currentTime;
            slotBuffs[0] = buff;
            slotEntries[0] = effectCursor;
        } else if (effectCursor < effectCount && keyCode == KEY_STAR) {
            // Dropping the active entry ends the effect. The tests expect removeAt to shift later
            // entries down one place, lower effectCount, and renumber slotEntries to follow the
            // active entry.
            if (slotBuffs[0] != null && slotEntries[0] == effectCursor) {
                slotBuffs[0] = null;
            }
            Buff.removeAt(effectCursor);
            // Dropping the last entry steps the cursor back: with count 3 and cursor 2, the drop
            // leaves count 2 and cursor 1.
            if (effectCursor == effectCount && effectCursor > 0) {
                effectCursor--;
            }
        } else {
            return;
        }
        // Starting or dropping an effect changes which cells carry a target frame, so the grid is
        // redrawn.
        drawFormations(offscreenGraphics, formations, false, false);
        dirtyFlags |= 0x10;
    }
}
