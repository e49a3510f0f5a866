import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the real MIDlet in MicroEmulator's headless host inside this JVM and presses keys on its canvas.
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    final MIDlet midlet;
    final GameCanvas canvas;
    final GameScreen game;

    private GameDriver(MIDlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.game = canvas.state;
    }

    static GameDriver start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "MainMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 10000;
        while (!(Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return new GameDriver(midlet, (GameCanvas) Display.getDisplay(midlet).getCurrent());
    }

    // waits up to ms for the condition; false when it never held
    static boolean await(Condition condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    // one key press, held long enough for a logic frame to see it
    void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(250);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    // holds the key down until the condition holds (at most ms: the frame rate varies); whether it held
    boolean holdUntil(int keyCode, Condition done, long ms) throws InterruptedException {
        canvas.keyPressed(keyCode);
        boolean held = await(done, ms);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
        return held;
    }

    // from the start to the title menu: the sound question answered with the given soft key, the intro skipped
    void toTitle(int soundKey) throws InterruptedException {
        if (!await(() -> game.currentState == 700 && game.subPhase == 3 && !game.loading, 20000)) {
            throw new AssertionError("no sound question; state " + game.currentState + "/" + game.subPhase);
        }
        press(soundKey);
        if (!await(() -> game.subPhase == 4, 5000)) {
            throw new AssertionError("no intro after the sound question");
        }
        press(RIGHT_SOFT);
        if (!await(() -> game.currentState == 100, 5000)) {
            throw new AssertionError("the intro was not skipped to the title");
        }
    }
}
