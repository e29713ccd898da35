/*
 * Drives the running MIDlet through Phone to check the effects list. Starting an effect stamps it
 * with the game clock, expiry in the run loop removes its entry, dropping entries renumbers the
 * active one, and an active effect can mark a cell of its own piece even when another piece is
 * selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class EffectTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void anEffectEndsWithItsLifetimeAndTakesItsEntry() throws Exception {
        Phone.newLevel();
        // Three presses of 9 from cursor 0 stop at the last of the three entries.
        Phone.press(Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9);
        assertEquals(2, GameCanvas.effectCursor);
        long[] seen = new long[2];
        // The type change, the activation and both clock reads happen in one event-thread run, so
        // no other key or paint comes between them.
        Phone.serially(() -> {
            GameCanvas.effectTypes[2] = 1;
            GameCanvas.canvas.keyPressed(Canvas.KEY_NUM0);
            seen[0] = GameCanvas.slotBuffs[0].startTime;
            seen[1] = GameCanvas.currentTime;
        });
        Buff buff = GameCanvas.slotBuffs[0];
        assertEquals(seen[1], seen[0]);
        assertEquals(2, GameCanvas.slotEntries[0]);
        assertEquals(GameCanvas.effectPieces[2], buff.primary);

        // Pushes the clock past the lifetime under the canvas lock, so it cannot race the run
        // loop's tick, which then expires the effect. The expired entry 2 is expected gone and the
        // cursor back on entry 1.
        synchronized (GameCanvas.canvas) {
            GameCanvas.currentTime += buff.lifetime + 1;
        }
        Phone.waitFor(() -> GameCanvas.slotBuffs[0] == null);
        assertEquals(2, GameCanvas.effectCount);
        assertEquals(1, GameCanvas.effectCursor);
    }

    @Test
    public void droppingEntriesKeepsTheActiveOneAndDroppingItEndsIt() throws Exception {
        Phone.newLevel();
        Phone.press(Canvas.KEY_NUM9, Canvas.KEY_NUM0);
        byte[] types = GameCanvas.effectTypes.clone();
        byte[] pieces = GameCanvas.effectPieces.clone();
        Phone.press(Canvas.KEY_NUM7, Canvas.KEY_STAR);
        assertEquals(2, GameCanvas.effectCount);
        assertNotNull(GameCanvas.slotBuffs[0]);
        assertEquals(0, GameCanvas.slotEntries[0]);
        assertEquals(types[1], GameCanvas.effectTypes[0]);
        assertEquals(pieces[2], GameCanvas.effectPieces[1]);

        // the last entry: the cursor steps back into the list
        Phone.press(Canvas.KEY_NUM9, Canvas.KEY_STAR);
        assertEquals(0, GameCanvas.effectCursor);
        assertNotNull(GameCanvas.slotBuffs[0]);
        Phone.press(Canvas.KEY_STAR);
        assertNull(GameCanvas.slotBuffs[0]);
        assertEquals(0, GameCanvas.effectCount);
    }

    @Test
    public void anActiveEffectMarksItsPieceByChance() throws Exception {
        Phone.newLevel();
        int piece = GameCanvas.formations.cells[0][0];
        // Aims entry 0 at the top-left cell's piece, then selects a different piece so only the
        // effect can mark the cell. FIRE is retried up to 40 times because checkChance may refuse.
        Phone.serially(() -> {
            GameCanvas.effectTypes[0] = 1;
            GameCanvas.effectPieces[0] = (byte) piece;
        });
        Phone.press(Canvas.KEY_NUM0);
        PlayTest.choose((piece + 1) % GameCanvas.pieceCount);
        for (int i = 0; i < 40 && GameCanvas.formations.marks[0][0] == 0; i++) {
            Phone.press(Phone.action(Canvas.FIRE));
        }
        assertEquals(1, GameCanvas.formations.marks[0][0]);
    }
}
