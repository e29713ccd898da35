/*
 * Plays levels through Phone on the running MIDlet. It checks piece selection with keys 1 and 3,
 * marking cells with FIRE until the level completes, and the wrapped completion message. It also
 * makes two text-drawing checks on the loaded sprite: wrapText widths and mirrored drawTextAt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static int state() {
        return GameCanvas.states[GameCanvas.stateIndex];
    }

    @Test
    public void keysOneAndThreeChooseThePieceWithWrap() throws Exception {
        Phone.newLevel();
        int[] seen = new int[3];
        // playerX is moved 3 pixels off its cell and the flags are cleared in the same run as key
        // 1. The results must show that key 1 from piece 0 wraps to pieceCount - 1, puts playerX
        // back on the column's corner, and flags the grid.
        Phone.serially(() -> {
            GameCanvas.playerX += 3;
            GameCanvas.dirtyFlags = 0;
            GameCanvas.canvas.keyPressed(Canvas.KEY_NUM1);
            seen[0] = GameCanvas.selectedPiece;
            seen[1] = GameCanvas.playerX;
            seen[2] = GameCanvas.dirtyFlags;
        });
        assertEquals(GameCanvas.pieceCount - 1, seen[0]);
        assertEquals(GameCanvas.gridOffsetX, seen[1]);
        assertEquals(0x10, seen[2] & 0x10);
        Phone.press(Canvas.KEY_NUM3);
        assertEquals(0, GameCanvas.selectedPiece);
    }

    static void moveTo(int x, int y) throws Exception {
        // gridWidth presses of LEFT and UP reach the top-left cell from anywhere, because moves
        // stop at the edges and the grid is square.
        for (int i = 0; i < GameCanvas.gridWidth; i++) {
            Phone.press(Phone.action(Canvas.LEFT), Phone.action(Canvas.UP));
        }
        for (int i = 0; i < x; i++) {
            Phone.press(Phone.action(Canvas.RIGHT));
        }
        for (int i = 0; i < y; i++) {
            Phone.press(Phone.action(Canvas.DOWN));
        }
        assertEquals(x, GameCanvas.getCursorColumn());
        assertEquals(y, GameCanvas.getCursorRow());
    }

    static void choose(int piece) throws Exception {
        // Relies on key 3 stepping through every piece with wrap, so any piece in range is
        // reached.
        while (GameCanvas.selectedPiece != piece) {
            Phone.press(Canvas.KEY_NUM3);
        }
    }

    @Test
    public void fireMarksMatchingCellsAndAFullGridCompletesTheLevel() throws Exception {
        Phone.newLevel();
        int fire = Phone.action(Canvas.FIRE);
        // The reference stays valid through the loop, since only startLevel replaces formations.
        byte[][] cells = GameCanvas.formations.cells;
        // A fresh level has no active effect, so FIRE with a non-matching piece leaves cell (0, 0)
        // unmarked.
        choose((cells[0][0] + 1) % GameCanvas.pieceCount);
        Phone.press(fire);
        assertEquals(0, GameCanvas.formations.marks[0][0]);
        for (int x = 0; x < GameCanvas.gridWidth; x++) {
            for (int y = 0; y < GameCanvas.gridHeight; y++) {
                assertEquals(1, state());
                moveTo(x, y);
                choose(cells[x][y]);
                Phone.press(fire);
                assertEquals(1, GameCanvas.formations.marks[x][y]);
            }
        }
        assertEquals(2, state());

        // the message is wrapped within the screen, on more than one line
        int w = GameCanvas.canvas.getWidth();
        int[] rgb = Phone.paint(() -> GameCanvas.redrawAll = true);
        int firstRow = -1;
        int lastRow = 0;
        // Every white pixel must lie at least 8 pixels from either side, the margin left by the w
        // - 16 wrap width, and the white rows must span more than one line height.
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == StartTest.WHITE) {
                assertTrue(i % w >= 8 && i % w < w - 8);
                firstRow = firstRow < 0 ? i / w : firstRow;
                lastRow = i / w;
            }
        }
        assertTrue(lastRow - firstRow > GameCanvas.sprite.getLineHeight());
        Phone.press(fire);
        assertEquals(0, state());
    }

    @Test
    public void wrapTextHonoursTheWidthAndReportsTheDrawnWidth() throws Exception {
        byte[] text = "WRAP THESE FEW WORDS AT THE WIDTH THAT IS ASKED".getBytes();
        TextRenderer sprite = GameCanvas.sprite;
        // The letter A must have a nonzero x offset, so the widths compared below include glyph
        // offsets.
        assertTrue(sprite.glyphXOffsets[sprite.charIndexMap['A']] != 0);
        Phone.serially(() -> {
            short[] lines = sprite.wrapText(text, 60).clone();
            assertTrue(lines[0] > 2);
            int start = 0;
            for (int i = 0; i < lines[0]; i++) {
                // Each line is measured from the previous line's end to its own end, with trailing
                // spaces dropped by trim; measureText's maxLineWidth must equal the width wrapText
                // reported.
                int end = lines[1 + 2 * i];
                int width = lines[2 + 2 * i];
                assertTrue(width <= 60);
                TextRenderer.startOffset = start;
                TextRenderer.endOffset = new String(text, 0, end).trim().length();
                sprite.measureText(text);
                assertEquals(TextRenderer.maxLineWidth, width);
                start = end;
            }
            // Reset so the range does not confine later drawText calls.
            TextRenderer.startOffset = -1;
            TextRenderer.endOffset = -1;
        });
    }

    @Test
    public void drawTextAtMirrorsWhenAsked() throws Exception {
        Image image = Image.createImage(60, 60);
        int[] rgb = new int[60 * 60];
        Phone.serially(() -> {
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 60, 60);
            // The last argument 1 mirrors the glyph drawn at x = 30, so pixel (20, 20) must be lit
            // and pixel (40, 20) black.
            GameCanvas.sprite.drawTextAt(g, 1, 30, 10, 1);
            image.getRGB(rgb, 0, 60, 0, 0, 60, 60);
        });
        // mirrored horizontally, the piece lies left of x
        assertTrue((rgb[20 * 60 + 20] & 0xFFFFFF) != 0);
        assertEquals(0, rgb[20 * 60 + 40] & 0xFFFFFF);
    }
}
