/*
 * Follows the game from launch, through both logo phases of state 700 and the sound question
 * answered with the left soft key, to the title screen, where the configured next song is the one
 * named, its player has started, and screen 0 shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

// Job 1: loading, the two logos by the clock, the sound question, the intro, then the title menu.
public class StartTest {
    @Test
    public void startsThroughLogosSoundQuestionAndIntroToTitle() throws Exception {
        GameDriver driver = GameDriver.start();
        GameScreen game = driver.game;
        assertTrue("first logo", GameDriver.await(() -> game.currentState == 700 && game.subPhase == 1, 10000));
        assertTrue("second logo", GameDriver.await(() -> game.subPhase == 2, 10000));
        driver.toTitle(GameDriver.LEFT_SOFT);
        assertTrue(game.sound.enabled);
        // The tune asked for must be the one loaded.
        assertEquals(game.nextSong, game.songName);
        assertTrue("title tune plays", GameDriver.await(
            () -> game.sound.players != null && game.sound.players[game.sound.current] != null
                && game.sound.players[game.sound.current].getState() == Player.STARTED, 5000));
        assertEquals(0, game.screenId);
    }
}
