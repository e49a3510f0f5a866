import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 5, map events: talking to characters (dialogue in state 403, advanced with FIRE), the way north to the valley
// (an area, a fade and a map change), the valley's arrival script and the elder's choice (ops 7 and 8).
public class EventsTest {
    static final int RIGHT = GameDriver.RIGHT, UP = GameDriver.UP, FIRE = GameDriver.FIRE;

    @Test
    public void talkThenTheValleyAndTheEldersChoice() throws Exception {
        GameDriver driver = GameDriver.start();
        GameScreen game = driver.game;
        driver.toTitle(GameDriver.RIGHT_SOFT);
        driver.press(FIRE);
        assertTrue("the map", GameDriver.await(() -> game.currentState == 300 && game.screenState == 401, 10000));
        final int player = game.map.playerIndex;
        final int villager = player + 1;

        // walk right until the villager stops the player, then talk: two modal lines, a herb
        MapTest.holdUntil(driver, RIGHT, () -> game.map.width[player] >= 148);
        driver.press(FIRE);
        assertTrue("dialogue", GameDriver.await(() -> game.screenState == 403, 3000));
        assertEquals("\u6751\u6c11\uff1a\u4f60\u597d\uff0c\u52c7\u58eb\uff01", game.messageBox.texts[0].toString());
        driver.press(FIRE);
        assertEquals("advanced", 1, game.messageBox.index);
        driver.press(FIRE);
        assertTrue("closed", GameDriver.await(() -> game.screenState == 401 && game.doneFlags[19] == 2, 3000));
        assertEquals("a herb", 1, game.getItemCount(1));
        // script 19 removed the boulder of the valley, which has the villager's slot number: the villager stays
        assertTrue(game.map.groups[villager] >= 0);

        // north: the area at the top edge fades to black and loads map 1
        MapTest.holdUntil(driver, UP, () -> game.currentMap == 1);
        assertTrue("the valley", GameDriver.await(() -> game.currentMap == 1 && game.screenState == 401, 5000));
        assertEquals("the boulder is gone", -1, game.map.groups[villager]);
        final int hero = game.map.playerIndex;
        assertEquals(264, game.map.height[hero]);
        // the arrival script: shake, a line, the camera to the elder and back
        assertTrue("arrival", GameDriver.await(() -> game.doneFlags[30] == 2 && game.screenState == 401, 10000));
        assertEquals("camera back on the player", game.map.width[hero] - (game.viewWidth >> 1), game.cameraX);

        // up to the elder; he offers two choices: RIGHT shows the second, FIRE takes it (the blessing, a sword)
        MapTest.holdUntil(driver, UP, () -> game.map.height[hero] <= 108);
        driver.press(FIRE);
        assertTrue("choices", GameDriver.await(() -> game.screenState == 403 && game.messageBox.texts.length == 2, 3000));
        driver.press(RIGHT);
        assertEquals(1, game.messageBox.index);
        driver.press(FIRE);
        assertTrue("blessing", GameDriver.await(() -> game.getItemCount(2) == 1 && game.screenState == 403, 5000));
        assertEquals(0, game.doneFlags[33]);
        driver.press(FIRE);
        // then the elder walks aside (script 40: not on map 0, owns a sword)
        assertTrue("walked", GameDriver.await(() -> game.map.width[hero + 2] == 112, 8000));
    }
}
