/*
 * Walks the title menu: the load screen with an empty store, the sound screen saved to the record
 * store, a scrolling text page, and the exit confirmation that ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 2: the title menu's items, the empty load screen, the sound setting, a text page, and exit.
public class TitleMenuTest {
    @Test
    public void titleScreensWorkAndExitEndsTheMidlet() throws Exception {
        GameDriver driver = GameDriver.start();
        GameScreen game = driver.game;
        // The right soft key answers the sound question with no sound.
        driver.toTitle(GameDriver.RIGHT_SOFT);
        assertFalse(game.sound.enabled);

        driver.press(GameDriver.RIGHT);
        assertEquals(1, game.titleIndex);
        driver.press(GameDriver.FIRE);
        assertEquals("load screen", 100, game.screenId);
        driver.press(GameDriver.FIRE);
        // FIRE on an empty load screen stays in state 100.
        assertEquals("an empty store loads nothing", 100, game.currentState);
        driver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.screenId);

        driver.press(GameDriver.RIGHT);
        driver.press(GameDriver.FIRE);
        assertEquals("sound screen", 200, game.screenId);
        assertEquals(1, game.soundIndex);
        driver.press(GameDriver.UP);
        driver.press(GameDriver.FIRE);
        assertTrue(game.sound.enabled);
        // The setting is read back from the store, not from the player.
        assertEquals("kept in the record store", 1, game.loadFlags(GameScreen.SOUND_FLAG));

        driver.press(GameDriver.RIGHT);
        driver.press(GameDriver.FIRE);
        assertEquals("text page", 300, game.screenId);
        assertTrue(game.lineTotal > game.lineCount);
        driver.press(GameDriver.DOWN);
        assertEquals(1, game.scrollTop);
        driver.press(GameDriver.UP);
        assertEquals(0, game.scrollTop);
        driver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, game.screenId);

        driver.press(GameDriver.RIGHT);
        driver.press(GameDriver.LEFT);
        // The index was 3 on the text page; RIGHT makes it 4 and LEFT makes it 3.
        assertEquals(3, game.titleIndex);
        for (int i = 0; i < 4; i++) {
            driver.press(GameDriver.LEFT);
        }
        // Three presses of LEFT reach 0 and the fourth wraps to 6, so the menu has seven items.
        assertEquals("left wraps to the last item, exit", 6, game.titleIndex);
        driver.press(GameDriver.FIRE);
        assertEquals(800, game.screenId);
        driver.press(GameDriver.FIRE);
        // The MIDlet has ended once the canvas stops running, still holds its state and has no
        // game thread left.
        assertTrue("the MIDlet ends", GameDriver.await(() -> !driver.canvas.running && driver.canvas.state != null
            && driver.canvas.gameThread == null, 5000));
    }
}
