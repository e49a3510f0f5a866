import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 3 and 4: a new game loads the village (map 1); the arrow keys walk the player, a rock stops it; the left soft key
// goes back to the title, whose first item continues on the same map. Then the camera pans in the four directions.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static GameScreen game;

    @Test
    public void newGameWalksOnTheMapAndContinues() throws Exception {
        GameDriver driver = GameDriver.start();
        GameScreen game = MapTest.game = driver.game;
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

    // the camera pans (page 414, 4 px a frame) down, right, up and left on the village; after each pan the view that the
    // ring buffer holds is the ground tiles drawn straight at the camera, with no strip of other tile rows or columns
    @Test
    public void scrollingLeavesNoStrip() throws Exception {
        game.stepSpeed = 4;
        for (int[] to : new int[][] {{0, 100}, {144, 100}, {144, 0}, {0, 0}}) {
            game.moverIndex = -1;
            game.targetX = to[0];
            game.targetY = to[1];
            game.screenState = 414;
            assertTrue(GameDriver.await(() -> game.screenState == 401 && game.cameraX == to[0] && game.cameraY == to[1], 5000));
            int frame = game.frame;
            assertTrue(GameDriver.await(() -> game.frame > frame + 1, 3000));

            int w = game.viewWidth, h = game.viewHeight, bw = game.bufferWidth, bh = game.bufferHeight;
            Image ground = Image.createImage(w, h);
            Graphics g = ground.getGraphics();
            for (int i = 0; i < game.map.count; i++) {
                game.drawIcon(g, game.map.groups[i], game.map.width[i] - to[0], game.map.height[i] - to[1], 0, 0);
            }
            int[] expected = new int[w * h];
            ground.getRGB(expected, 0, w, 0, 0, w, h);
            int[] buffer = new int[bw * bh];
            game.buffer.getRGB(buffer, 0, bw, 0, 0, bw, bh);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    assertEquals("camera " + to[0] + "," + to[1] + ", view pixel " + x + "," + y, expected[y * w + x],
                            buffer[(to[1] + y) % bh * bw + (to[0] + x) % bw]);
                }
            }
        }
    }

    static void hold(GameDriver driver, int key, long ms) throws InterruptedException {
        driver.canvas.keyPressed(key);
        Thread.sleep(ms);
        driver.canvas.keyReleased(key);
        Thread.sleep(200);
    }
}
