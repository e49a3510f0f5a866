import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 5, map events: talking to characters (dialogue in state 403, advanced with FIRE), the way north to the valley
// (an area, a fade and a map change), the valley's arrival script and the elder's choice (ops 7 and 8).
// Then, on the valley map with the game thread paused, the rules of the conditions, the loot and the SMS purchase.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest {
    static final int RIGHT = GameDriver.RIGHT, UP = GameDriver.UP, FIRE = GameDriver.FIRE;
    static GameScreen game;

    @Test
    public void jobTalkThenTheValleyAndTheEldersChoice() throws Exception {
        GameDriver driver = GameDriver.start();
        game = driver.game;
        driver.toTitle(GameDriver.RIGHT_SOFT);
        driver.press(FIRE);
        assertTrue("the map", GameDriver.await(() -> game.currentState == 300 && game.screenState == 401 && !game.transitions.running, 10000));
        final int player = game.map.playerIndex;
        final int villager = player + 1;

        // walk right until the villager stops the player, then talk: two modal lines, a herb
        driver.holdUntil(RIGHT, () -> game.map.width[player] >= 148, 10000);
        int herbs = game.getItemCount(1);
        int swords = game.getItemCount(2);
        driver.press(FIRE);
        assertTrue("dialogue", GameDriver.await(() -> game.screenState == 403, 3000));
        assertEquals("\u6751\u6c11\uff1a\u4f60\u597d\uff0c\u52c7\u58eb\uff01", game.messageBox.texts[0].toString());
        driver.press(FIRE);
        assertEquals("advanced", 1, game.messageBox.index);
        driver.press(FIRE);
        assertTrue("closed", GameDriver.await(() -> game.screenState == 401 && game.doneFlags[19] == 2, 3000));
        assertEquals("a herb", herbs + 1, game.getItemCount(1));
        // script 19 removed the boulder of the valley, which has the villager's slot number: the villager stays
        assertTrue(game.map.groups[villager] >= 0);

        // north: the area at the top edge fades to black and loads the valley (map 2)
        driver.holdUntil(UP, () -> game.currentMap == 2, 10000);
        assertTrue("the valley", GameDriver.await(() -> game.currentMap == 2 && game.screenState == 401, 5000));
        assertEquals("the boulder is gone", -1, game.map.groups[villager]);
        final int hero = game.map.playerIndex;
        assertEquals(264, game.map.height[hero]);
        // the arrival script: shake, a line, the camera to the elder and back
        assertTrue("arrival", GameDriver.await(() -> game.doneFlags[30] == 2 && game.screenState == 401, 15000));
        assertEquals("camera back on the player", game.map.width[hero] - (game.viewWidth >> 1), game.cameraX);

        // up to the elder; he offers two choices: RIGHT shows the second, FIRE takes it (the blessing, a sword)
        driver.holdUntil(UP, () -> game.map.height[hero] <= 108, 10000);
        driver.press(FIRE);
        assertTrue("choices", GameDriver.await(() -> game.screenState == 403 && game.messageBox.texts.length == 2, 3000));
        driver.press(RIGHT);
        assertEquals(1, game.messageBox.index);
        driver.press(FIRE);
        assertTrue("blessing", GameDriver.await(() -> game.getItemCount(2) == swords + 1 && game.screenState == 403, 5000));
        assertEquals(0, game.doneFlags[33]);
        driver.press(FIRE);
        // then the elder walks aside (script 40: not in the village, owns two swords)
        assertTrue("walked", GameDriver.await(() -> game.map.width[hero + 2] == 112, 15000));
        // south: the valley's bottom edge leads back to the village, its top edge to the valley again
        driver.holdUntil(GameDriver.DOWN, () -> game.currentMap == 1, 10000);
        assertTrue("the village", GameDriver.await(() -> game.currentMap == 1 && game.screenState == 401, 5000));
        driver.holdUntil(UP, () -> game.currentMap == 2, 10000);
        assertTrue("the valley again", GameDriver.await(() -> game.currentMap == 2 && game.screenState == 401, 5000));
    }

    // a script with no clause (as loadEvents reads one with empty lists)
    static ScriptEntry entry() {
        ScriptEntry s = new ScriptEntry();
        s.precondition = s.condition = -1;
        s.mapId = s.bonus = s.startIndex = -1;
        return s;
    }

    @Test
    public void rulesConditionsPurchaseLootAndKeys() throws Exception {
        final GameScreen game = EventsTest.game; // on the valley map with a herb and a sword
        game.paused = true;
        Thread.sleep(300);
        game.queueCount = game.programCounter = game.charPos = game.shortPos = game.intPos = game.stringPos = 0;
        EventRunner events = game.updater;
        int p = game.map.playerIndex;

        // area: the player's feet box (x + 2 .. x + 14, y + 16 .. y + 24) on this map at layer 0
        ScriptEntry s = entry();
        s.mapId = 2;
        s.posX = (short) (game.map.width[p] + 8);
        s.posY = (short) (game.map.height[p] + 20);
        s.width = s.height = 4;
        assertTrue(events.checkConditions(s));
        s.layer = 1;
        assertFalse(events.checkConditions(s));
        s.layer = 0;
        s.posX += 10;
        assertFalse(events.checkConditions(s));
        // items owned (at least n of each) and not owned (fewer than n)
        s = entry();
        s.colCount = 1;
        s.colIndexes = new short[] {2};
        s.flags = new int[] {game.getItemCount(2)};
        assertTrue(events.checkConditions(s));
        s.flags[0]++;
        assertFalse(events.checkConditions(s));
        s = entry();
        s.levelCount = 1;
        s.levels = new short[] {2};
        s.values = new int[] {game.getItemCount(2) + 1};
        assertTrue(events.checkConditions(s));
        s.values[0]--;
        assertFalse(events.checkConditions(s));
        // scripts done / not started (33 never ran: 34 was chosen), on / off a map
        s = entry();
        s.offsetCount = 1;
        s.offsets = new short[] {34};
        assertTrue(events.checkConditions(s));
        s.offsets[0] = 33;
        assertFalse(events.checkConditions(s));
        s = entry();
        s.sizeCount = 1;
        s.sizes = new short[] {33};
        assertTrue(events.checkConditions(s));
        s.sizes[0] = 34;
        assertFalse(events.checkConditions(s));
        s = entry();
        s.bonus = 1;
        assertFalse(events.checkConditions(s));
        s.bonus = -1;
        s.rowCount = 1;
        s.rowIndexes = new short[] {1};
        assertTrue(events.checkConditions(s));

        // the ferryman's op 23 (in this edition it sells 采集精灵), answered in tick() with the left soft key: unpaid buys
        // nothing and keeps the counter (one SMS of two already sent); paid, the second SMS buys it and resets the counter
        int ticket = game.findItemByName("\u91c7\u96c6\u7cbe\u7075");
        int tokens = game.getItemCount(game.itemTable.tokenItem);
        game.saveFlags(1, 3);
        int tickets = game.getItemCount(ticket);
        events.enqueue(37);
        events.runActions(37);
        assertTrue(game.shipPending);
        game.needCount = 0;
        game.paymentMode = false; // the SMS edition's prompt, for its ferry ticket
        game.canvas.repaint();
        game.canvas.serviceRepaints();
        game.paymentMode = true;
        assertEquals("the prompt counts the ticket's two SMS before the answer", 2, game.needCount);
        game.held[12] = true;
        events.tick();
        assertTrue(game.shipPending);
        assertEquals(1, game.loadFlags(3));
        assertEquals(tickets, game.getItemCount(ticket));
        SmsBilling.setAnswer(true);
        game.held[12] = true;
        events.tick();
        SmsBilling.setAnswer(false);
        assertFalse(game.shipPending);
        assertEquals(0, game.loadFlags(3));
        assertEquals(tickets + 1, game.getItemCount(ticket));
        assertEquals("a token with it", tokens + 1, game.getItemCount(game.itemTable.tokenItem));

        // op 15: the table fires with its chance (0 of 1: never), the last `forced` entries are given anyway;
        // each entry then rolls its own chance per million
        s = entry();
        s.count = 90;
        s.longData = new byte[] {15, 15};
        s.charData = new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
        s.keys = new short[] {2, 1, 2, 2, 1, 2};
        s.ids = new int[] {0, 1, 1, 1000000, 1, 0, 1, 1, 1, 1000000, 1, 0};
        game.scripts = new ScriptEntry[] {s};
        game.scriptIndex = new short[91];
        int herbs = game.getItemCount(1);
        int swords = game.getItemCount(2);
        events.enqueue(90);
        events.runActions(90);
        assertEquals(herbs + 1, game.getItemCount(1));
        assertEquals(swords + 1, game.getItemCount(2));

        // the key sequence *#*#*#*#1 gives 100 gold
        int gold = game.getItemCount(0);
        for (int key : new int[] {10, 11, 10, 11, 10, 11, 10, 11, 1}) {
            game.held[key] = true;
            events.handleCursor();
            game.held[key] = false;
        }
        assertEquals(gold + 100, game.getItemCount(0));
    }
}
