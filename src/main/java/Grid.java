/**
 * Holds three parallel byte layers, indexed [x][y], for a play field, plus static helpers that
 * work on GameCanvas state. isFilled scans the gridWidth by gridHeight area of GameCanvas column
 * by column. moveSelection steps the selected piece in a cycle and redraws the formations into the
 * offscreen buffer.
 */
public final class Grid {
    byte[][] cells;
    byte[][] extras;
    byte[][] marks;

    public Grid(int width, int height) {
        this.cells = new byte[width][height];
        this.extras = new byte[width][height];
        this.marks = new byte[width][height];
    }

    /**
     * A cell of -1 is empty. Any non-empty cell whose mark is not 1 fails at once, and the check
     * succeeds after 5 * gridHeight marked cells.
     */
    public static boolean isFilled(Grid grid, boolean flag) {
        int count = 0;

        for(int x = 0; x < GameCanvas.gridWidth; ++x) {
            for(int y = 0; y < GameCanvas.gridHeight; ++y) {
                // Example: with gridHeight 8 the check passes at the 40th marked cell, provided no
                // unmarked non-empty cell comes earlier in scan order.
                if (grid.cells[x][y] != -1) {
                    if (grid.marks[x][y] != 1) {
                        return false;
                    }

                    ++count;
                    if (count >= 5 * GameCanvas.gridHeight) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static void moveSelection(boolean backward) {
        int x = GameCanvas.getCursorColumn();
        int y = GameCanvas.getCursorRow();
        int newSelection = GameCanvas.selectedPiece;
        // Selection wraps: with pieceCount 5, stepping back from 0 gives 4 and forward from 4
        // gives 0; with pieceCount 1 nothing changes and nothing is redrawn.
        if (backward) {
            --newSelection;
            if (newSelection < 0) {
                newSelection = GameCanvas.pieceCount - 1;
            }
        } else {
            ++newSelection;
            if (newSelection >= GameCanvas.pieceCount) {
                newSelection = 0;
            }
        }

        if (newSelection != GameCanvas.selectedPiece) {
            GameCanvas.setPiece(newSelection);
            GameCanvas.selectedPiece = newSelection;
            // The player moves to the pixel origin of the cursor cell, read before setPiece ran;
            // dirty bit 0x10 then asks for a repaint.
            GameCanvas.playerX = x * GameCanvas.cellWidth + GameCanvas.gridOffsetX;
            GameCanvas.playerY = y * GameCanvas.cellHeight + GameCanvas.gridOffsetY;
            GameCanvas.drawFormations(GameCanvas.offscreenGraphics, GameCanvas.formations, false, false);
            GameCanvas.dirtyFlags |= 0x10;
        }
    }
}
