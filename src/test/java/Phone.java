/*
 * Boots the game once in MicroEmulator's headless host and gives tests ways to act on it from the
 * host's event thread: keys, a menu-to-level shortcut, and paints into an image, each run there
 * and awaited. It also counts game-loop threads and polls for conditions with a timeout.
 */
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless host and gives it keys on its event thread. */
final class Phone {
    /**
     * Synchronized and guarded by canvas, so every test class may call it while the host is
     * started only once.
     */
    static synchronized void start() throws Exception {
        if (GameCanvas.canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftBING"});
            waitFor(() -> GameCanvas.canvas != null && GameCanvas.canvas.isShown());
        }
    }

    /** Runs r on the event thread, where the host delivers keys and paints; r's failure is the caller's. */
    static void serially(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // The latch waits at most 5 seconds. A throw inside r is caught on the event thread and
        // rethrown here wrapped in AssertionError, so it fails the calling test.
        Display.getDisplay(GameCanvas.midlet).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static void press(int... keys) throws InterruptedException {
        // Each key gets its own serial run, so ticks and paints may come between two keys but not
        // inside one.
        for (int key : keys) {
            serially(() -> GameCanvas.canvas.keyPressed(key));
        }
    }

    static int action(int gameAction) {
        return GameCanvas.canvas.getKeyCode(gameAction);
    }

    /** From the main menu, PLAY. */
    static void newLevel() throws InterruptedException {
        serially(() -> {
            GameCanvas.setState(0);
            GameCanvas.cursorPos = 0;
            GameCanvas.canvas.keyPressed(action(Canvas.FIRE));
        });
    }

    /** Runs before, then paint into an image of the screen's size, in one go on the event thread. */
    static int[] paint(Runnable before) throws InterruptedException {
        GameCanvas c = GameCanvas.canvas;
        int[] rgb = new int[c.getWidth() * c.getHeight()];
        serially(() -> {
            before.run();
            Image image = Image.createImage(c.getWidth(), c.getHeight());
            // paint is called directly into the image; because it is synchronized, it cannot
            // overlap a run-loop tick.
            c.paint(image.getGraphics());
            image.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        });
        return rgb;
    }

    static int count(int[] rgb, int color) {
        int n = 0;
        for (int p : rgb) {
            n += p == color ? 1 : 0;
        }
        return n;
    }

    static int gameThreads() {
        int n = 0;
        // Counts stack frames of GameCanvas.run across all live threads, which gives one per
        // running game loop.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                n += e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run") ? 1 : 0;
            }
        }
        return n;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), then asserts the condition once
        // more.
        for (int i = 0; i < 100 && !c.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(c.holds());
    }
}
