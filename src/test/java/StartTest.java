/*
 * Checks the MIDlet's start-up and lifecycle on the running emulator. The menu must be shown and
 * centred, a second startApp must neither restart the clock nor add a loop thread, and the menu
 * keys must start a level. Pausing must freeze the clock until a key resumes the game with the
 * whole grid drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    /**
     * Opaque ARGB values as getRGB reports them; the menu draws both, for the item text and the
     * highlighted item.
     */
    static final int WHITE = 0xFFFFFFFF;
    static final int YELLOW = 0xFFFFFF00;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheMenuAndASecondStartChangesNothing() throws Exception {
        assertSame(GameCanvas.canvas, Display.getDisplay(GameCanvas.midlet).getCurrent());
        assertEquals(1, Phone.gameThreads());
        GameCanvas.setState(0);
        int[] rgb = Phone.paint(() -> GameCanvas.redrawAll = true);
        assertTrue(Phone.count(rgb, WHITE) > 0);
        assertTrue(Phone.count(rgb, YELLOW) > 0);
        // centred: the text spans as far left of the middle as right of it
        int w = GameCanvas.canvas.getWidth();
        int left = w;
        int right = 0;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == WHITE || rgb[i] == YELLOW) {
                left = Math.min(left, i % w);
                right = Math.max(right, i % w);
            }
        }
        // Centred text leaves equal margins, so left + right + 1 equals w, within a pixel for odd
        // widths.
        assertTrue(Math.abs(left + right + 1 - w) <= 1);

        long started = GameCanvas.startTime;
        GameCanvas.midlet.startApp();
        assertEquals(started, GameCanvas.startTime);
        assertEquals(1, Phone.gameThreads());
    }

    @Test
    public void menuKeysMoveTheCursorAndPlayStartsALevel() throws Exception {
        Phone.serially(() -> GameCanvas.setState(0));
        // The second DOWN is clamped at EXIT, index 1.
        Phone.press(Phone.action(Canvas.DOWN), Phone.action(Canvas.DOWN));
        assertEquals(1, GameCanvas.cursorPos);
        Phone.press(Phone.action(Canvas.UP));
        assertEquals(0, GameCanvas.cursorPos);
        Phone.press(Phone.action(Canvas.FIRE));
        assertEquals(1, GameCanvas.states[GameCanvas.stateIndex]);
        assertEquals(3, GameCanvas.effectCount);
        assertEquals(GameCanvas.gridOffsetX, GameCanvas.playerX);
    }

    @Test
    public void pauseStopsTheClockAndAKeyResumesWithTheWholeScreen() throws Exception {
        Phone.newLevel();
        GameCanvas.midlet.pauseApp();
        long clock = GameCanvas.currentTime;
        // Six ticks' worth of waiting must not move the frozen clock. The paused screen must show
        // white text and none of the 0xFFFF4444 cell colour.
        Thread.sleep(300);
        assertEquals(clock, GameCanvas.currentTime);
        int[] rgb = Phone.paint(() -> { });
        assertTrue(Phone.count(rgb, WHITE) > 0);
        assertEquals(0, Phone.count(rgb, 0xFFFF4444));

        // startApp while paused leaves the game paused and starts no second loop thread.
        GameCanvas.midlet.startApp();
        assertTrue(GameCanvas.paused);
        assertEquals(1, Phone.gameThreads());

        // the key that resumes does nothing else: DOWN moves no one
        rgb = Phone.paint(() -> GameCanvas.canvas.keyPressed(Phone.action(Canvas.DOWN)));
        assertFalse(GameCanvas.paused);
        assertEquals(GameCanvas.gridOffsetY, GameCanvas.playerY);
        int cells = 0;
        for (int color : new int[] {0xFFFF4444, 0xFF44FF44, 0xFF4488FF, 0xFFFFAA00}) {
            cells += Phone.count(rgb, color);
        }
        // More than 24 * 22 * 22 = 11,616 pixels in the four cell colours means the whole grid
        // came back, not just the marker's cell.
        assertTrue(cells > 24 * 22 * 22);
        Thread.sleep(300);
        assertNotEquals(clock, GameCanvas.currentTime);
    }
}
