import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Jobs 3 and 4: a new game loads the village (map 1); the arrow keys walk the player, a rock stops it; the left soft key
// goes back to the title, whose first item continues on the same map.
public class MapTest {
    @Test
    public void newGameWalksOnTheMapAndContinues() throws Exception {
        GameDriver driver = GameDriver.start();
        GameScreen game = driver.game;
        driver.toTitle(GameDriver.RIGHT_SOFT);
        driver.press(GameDriver.FIRE);
        assertTrue("the map is shown", GameDriver.await(() -> game.currentState == 300 && game.screenState == 401 && !game.transitions.running, 10000));
        assertEquals("no tune with the sound off", null, game.sound.names);
        final int player = game.map.playerIndex;
        int x = game.map.width[player];
        int y = game.map.height[player];

        // the rock below the start (y 140, its ground box from y 148) stops the player's feet (y + 16 .. y + 24)
        hold(driver, GameDriver.DOWN, 2000);
        assertTrue("walked down", game.map.height[player] > y);
        assertTrue("stopped by the rock", game.map.height[player] + 24 <= 148);
        assertEquals(x, game.map.width[player]);
        y = game.map.height[player];

        final int startX = x;
        driver.holdUntil(GameDriver.RIGHT, () -> game.map.width[player] > startX, 3000);
        assertTrue("walked right", game.map.width[player] > x);
        assertEquals(y, game.map.height[player]);
        x = game.map.width[player];
        final int rightX = x;
        driver.holdUntil(GameDriver.LEFT, () -> game.map.width[player] < rightX, 3000);
        assertTrue("walked left", game.map.width[player] < x);
        x = game.map.width[player];

        driver.press(GameDriver.LEFT_SOFT);
        assertTrue("back to the title", GameDriver.await(() -> game.currentState == 100, 5000));
        driver.press(GameDriver.FIRE);
        assertTrue("continued", GameDriver.await(() -> game.currentState == 300 && game.screenState == 401 && !game.transitions.running, 10000));
        assertEquals(1, game.currentMap);
        assertEquals(x, game.map.width[game.map.playerIndex]);
        assertEquals(y, game.map.height[game.map.playerIndex]);
    }

    static void hold(GameDriver driver, int key, long ms) throws InterruptedException {
        driver.canvas.keyPressed(key);
        Thread.sleep(ms);
        driver.canvas.keyReleased(key);
        Thread.sleep(200);
    }
}
