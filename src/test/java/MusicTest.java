/*
 * Plays a game through the title, the map and a scripted battle, checking which MIDI file the
 * sound player's current index names in each state. It then hides the canvas to check that the
 * loop freezes and the tune is released, and that only the right soft key resumes both. The two
 * tests share one running MIDlet through the static fields, and name order runs the first test
 * before the second, which relies on the game already being in battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// Job 8: the title, map and battle tunes start with their states while the sound is on; hiding the MIDlet stops the tune
// and the game loop, showing it again pauses until the right soft key, then the loop and the tune go on; so does
// minimising and restoring MicroEmulator's window (pauseApp, startApp).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    /**
     * Set by the first test and reused by the second, which starts no MIDlet of its own.
     */
    static GameDriver driver;
    static GameScreen game;

    @Test
    public void tunesFollowTheStatesAndHidingPausesUntilTheRightSoftKey() throws Exception {
        GameDriver driver = MusicTest.driver = GameDriver.start();
        GameScreen game = MusicTest.game = driver.game;
        SoundPlayer sound = game.sound;
        // The left soft key answers the sound question, so sound is on, as the next assertion
        // confirms.
        driver.toTitle(GameDriver.LEFT_SOFT);
        assertTrue(sound.enabled);
        assertEquals("title.mid", sound.names[sound.current]);

        driver.press(GameDriver.FIRE);
        assertTrue("the map is shown", GameDriver.await(() -> game.currentState == 300 && game.screenState == 401 && !game.transitions.running, 10000));
        assertTrue("the map tune", GameDriver.await(() -> sound.current >= 0 && "map.mid".equals(sound.names[sound.current]), 3000));
        // Walking up from the start reaches the scripted battle's area, so UP is held until state
        // 500.
        assertTrue("the scripted battle north of the start", driver.holdUntil(GameDriver.UP, () -> game.currentState == 500, 8000));
        assertTrue("the battle tune", GameDriver.await(() -> sound.current >= 0 && "buluomi.mid".equals(sound.names[sound.current]), 3000));

        Display display = Display.getDisplay(driver.midlet);
        // Showing another Displayable hides the canvas, the way an incoming call would.
        display.setCurrent(new Form("call"));
        // A negative current index means no player is held.
        assertTrue("hidden: tune released", GameDriver.await(() -> game.paused && sound.current < 0, 3000));
        // The wait lets any tick already in progress finish before the count is sampled.
        Thread.sleep(200);
        int tick = game.tickCount;
        // An unchanged count after 300 ms shows that the loop has stopped.
        Thread.sleep(300);
        assertEquals("the loop stops while hidden", tick, game.tickCount);

        display.setCurrent(driver.canvas);
        // Once shown again, the game is no longer paused but holds a pending pause request until
        // the right soft key.
        assertTrue("shown: waits for the right soft key", GameDriver.await(() -> !game.paused && game.pauseRequested, 3000));
        driver.press(GameDriver.FIRE);
        // FIRE leaves both the tick count and the request as they were.
        assertEquals("other keys do not resume", tick, game.tickCount);
        assertTrue(game.pauseRequested);
        driver.press(GameDriver.RIGHT_SOFT);
        // A higher tick count proves that the loop runs again.
        assertTrue("resumed", GameDriver.await(() -> !game.pauseRequested && game.tickCount > tick, 3000));
        assertEquals(500, game.currentState);
        assertTrue("the battle tune again", GameDriver.await(() -> sound.current >= 0 && "buluomi.mid".equals(sound.names[sound.current]), 3000));
    }

    // in the battle: the window minimised calls pauseApp (canvas hidden), restored only startApp
    @Test
    public void windowMinimisedAndRestoredPausesUntilTheRightSoftKey() throws Exception {
        // MicroEmulator's access object lets the test call the lifecycle methods directly, as a
        // minimised and restored window does.
        MIDletAccess access = MIDletBridge.getMIDletAccess(driver.midlet);
        access.pauseApp();
        assertTrue("minimised: paused, tune released", GameDriver.await(() -> game.paused && game.sound.current < 0, 3000));
        // Restoring calls only startApp; no setCurrent follows, yet the pause overlay must still
        // appear.
        access.startApp();
        assertTrue("restored: the pause overlay", GameDriver.await(() -> !game.paused && game.pauseRequested, 3000));
        int tick = game.tickCount;
        driver.press(GameDriver.RIGHT_SOFT);
        assertTrue("resumed", GameDriver.await(() -> !game.pauseRequested && game.tickCount > tick, 3000));
        assertTrue("the battle tune again", GameDriver.await(() -> game.sound.current >= 0 && "buluomi.mid".equals(game.sound.names[game.sound.current]), 3000));
    }
}
