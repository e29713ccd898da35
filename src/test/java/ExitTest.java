/*
 * Chooses EXIT from the main menu and checks that the game loop's thread ends, ready is false, and
 * the emulator no longer holds a context for the MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidletAndItsThread() throws Exception {
        Phone.start();
        Phone.press(Phone.action(Canvas.DOWN), Phone.action(Canvas.FIRE));
        Phone.waitFor(() -> Phone.gameThreads() == 0);
        assertFalse(GameCanvas.ready);
        // notifyDestroyed: the host has dropped the MIDlet
        assertNull(MIDletBridge.getMIDletContext(GameCanvas.midlet));
    }
}
