/*
 * Runs the game on a full-screen MIDP canvas. run() builds the shared GameScreen state, a
 * GameRenderer that paints it and a KeyState that records keys, then starts a GameThread over the
 * same objects and makes the canvas current. It then polls about every 60 ms. While the game is
 * not paused it copies canvas size changes into the state, advances the timed sub-phases of state
 * 700 and repaints when needsRedraw is set. Key and visibility callbacks write into that same
 * state, and stopLoop() ends the loop, after which sound is released and the MIDlet destroyed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    MainMIDlet midlet = null;
    Display display;
    GameRenderer view = null;
    GameThread gameThread = null;
    GameScreen state = null;
    KeyState keys = null;
    boolean running = true;
    boolean started = false;

    public GameCanvas(MainMIDlet midlet, Display display) {
        super();
        this.display = display;
        this.midlet = midlet;
        this.setFullScreenMode(true);
    }

    protected final void paint(Graphics graphics) {
        if(this.view != null) {
            this.view.paint(graphics);
        }
    }

    public final void run() {
        this.state = new GameScreen(this);
        this.view = new GameRenderer(this, this.state);
        this.view.game = this.state;
        // Paints once, and serviceRepaints blocks until that paint has run, before input handling
        // and the game thread exist.
        this.repaint();
        this.serviceRepaints();
        // keys stays null until this line, so the key and visibility callbacks depend on run()
        // having got this far.
        this.keys = new KeyState(this.state);
        this.gameThread = new GameThread(this, this.state, this.keys);
        this.gameThread.start();
        this.display.setCurrent(this);
        this.started = true;
        while(this.running) {
            // Spins without sleeping until paused is false and currentState is nonzero; showNotify
            // is what clears paused.
            while(this.state.paused || this.state.currentState == 0) {
            }

            int width = this.getWidth();
            int height = this.getHeight();
            if(width != this.state.width || height != this.state.height) {
                this.state.width = width;
                this.state.height = height;
                this.state.screenWidth = width;
                this.state.screenHeight = height;
                this.state.initBuffer();
            }

            if(this.state.currentState == 700) {
                switch(this.state.subPhase) {
                    case 1: {
                        // Example: with delayMs 1000 and extraDelayMs 500, subPhase goes from 1 to
                        // 2 once 1000 ms have passed since startTime, and from 2 to 3 at 1500 ms.
                        if(System.currentTimeMillis() - this.state.startTime >= this.state.delayMs) {
                            this.state.subPhase = 2;
                        }
                        break;
                    }
                    case 2: {
                        if(System.currentTimeMillis() - this.state.startTime >= this.state.delayMs + this.state.extraDelayMs) {
                            this.state.subPhase = 3;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            if(this.state.needsRedraw) {
                this.repaint();
                this.serviceRepaints();
            }

            this.midlet.sleepMillis(60L);
        }

        this.state.soundPlayer.release();
        this.midlet.destroy();
    }

    public void keyPressed(int key) {
        this.keys.onKeyPressed(key, this);
    }

    public void keyReleased(int key) {
        this.keys.onKeyReleased(key, this);
    }

    public void showNotify() {
        this.keys.clearAll();
        // After a hide, paused is true, so pauseRequested becomes true while the loop is allowed
        // to run again.
        this.state.pauseRequested = this.state.paused;
        this.state.paused = false;
        this.repaint();
    }

    public void hideNotify() {
        this.state.paused = true;
        this.keys.clearAll();
        this.state.soundPlayer.release();
        this.repaint();
        this.serviceRepaints();
    }

    public void destroy() {
        this.gameThread.running = false;
        this.gameThread = null;
        this.view = null;
    }

    public void stopLoop() {
        this.running = false;
    }
}
