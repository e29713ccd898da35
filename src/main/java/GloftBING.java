/*
 * Ties the MIDlet lifecycle to static GameCanvas fields. The constructor records this MIDlet and
 * builds the canvas. The first startApp sets both clocks, enters state 0, shows the canvas and
 * starts a thread on it. pauseApp marks every screen for redraw, pauses game and sound and may
 * move cursorPos to 1. destroyApp clears ready, then notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBING extends MIDlet {
    public GloftBING() {
        GameCanvas.midlet = this;
        GameCanvas.canvas = new GameCanvas();
    }

    @Override
    public void pauseApp() {
        GameCanvas.paused = true;
        GameCanvas.needsLevelInit = true;
        GameCanvas.redrawAll = true;
        GameCanvas.dirtyFlags = 63;
        GameCanvas.menuRedraw = true;
        GameCanvas.levelSelectRedraw = true;
        GameCanvas.needsRebuild = true;
        GameCanvas.pauseGame();
        GameCanvas.pauseSound();
        // cursorPos becomes 1 in states 21 and 7 only when savedX is 8, and in states 5 and 29 in
        // every case.
        if (GameCanvas.states[GameCanvas.stateIndex] == 21
                && GameCanvas.savedX == 8) {
            GameCanvas.cursorPos = 1;
        } else if (GameCanvas.states[GameCanvas.stateIndex] == 7
                && GameCanvas.savedX == 8) {
            GameCanvas.cursorPos = 1;
        } else if (GameCanvas.states[GameCanvas.stateIndex] == 5
                || GameCanvas.states[GameCanvas.stateIndex] == 29) {
            GameCanvas.cursorPos = 1;
        }
        // When savedX is 8, cursorPos becomes 1 whatever the state was.
        if (GameCanvas.savedX == 8) {
            GameCanvas.cursorPos = 1;
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
        // Ends the game thread's loop.
        GameCanvas.ready = false;
        this.notifyDestroyed();
    }

    @Override
    public void startApp() {
        // ready stays true through pauseApp, so a resume skips this block and no second thread
        // starts.
        if (!GameCanvas.ready) {
            GameCanvas.ready = true;
            GameCanvas.mainMenuOpen = true;
            GameCanvas.startTime = System.currentTimeMillis();
            GameCanvas.lastTick = System.currentTimeMillis();
            GameCanvas.setState(0);
            Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvas);
            new Thread(GameCanvas.canvas).start();
        }

    }
}
