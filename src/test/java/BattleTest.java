/*
 * JUnit tests that play battles by sending keys through GameDriver and by writing game fields
 * directly, then check HP, MP, gold, items and states. NAME_ASCENDING runs the methods in name
 * order (a, b, ba, bb, c, d, e, f). All of them share one static game that is started once in
 * newGame, so each test begins where the one before it stopped: d goes on in the battle that c
 * leaves open, and f starts from the title screen that e reaches. encounter starts a battle, while
 * attackUntilWon and winAndLeave finish one. tap sends one press and release, then waits for logic
 * frames to pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import javax.microedition.lcdui.Image;
import org.microemu.device.DeviceFactory;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 6: battles (state 500). The scripted battle north of the start is fought and won; then the rules it rests on,
// each in a battle started the way a zone encounter starts it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameDriver driver;
    static GameScreen game;

    @BeforeClass
    public static void newGame() throws Exception {
        driver = GameDriver.start();
        game = driver.game;
        driver.toTitle(GameDriver.RIGHT_SOFT);
        driver.press(GameDriver.FIRE);
        // The map counts as ready only when state 300, screen state 401 and no running transition
        // all hold together.
        assertTrue("the map is shown", GameDriver.await(() -> game.currentState == 300 && game.screenState == 401 && !game.transitions.running, 10000));
    }

    @Test
    public void a_scriptedBattleIsWonWithExperienceAndGold() throws Exception {
        // getCurrentItemCount is read as gold here, which is why the check below expects exactly
        // 30 more.
        int gold = game.getCurrentItemCount();
        assertTrue("the scripted battle starts", driver.holdUntil(GameDriver.UP, () -> game.currentState == 500, 8000));
        assertTrue("two slimes", GameDriver.await(() -> game.phase == 2, 5000));
        assertEquals(2, enemiesAlive());
        attackUntilWon();
        // Index 13 of stats is the level, so winning has raised the hero from level 1 to 2.
        assertEquals("a level up", 2, game.units.stats[0][13]);
        tap(GameDriver.FIRE); // experience and gold
        tap(GameDriver.FIRE); // drops
        tap(GameDriver.FIRE); // level up
        assertTrue("back on the map", GameDriver.await(() -> game.currentState == 300, 5000));
        assertEquals(gold + 30, game.getCurrentItemCount());
        assertEquals(2, game.getItemCount(potion()));
    }

    @Test
    public void b_damageSkillCostAndItemUse() throws Exception {
        encounter();
        // With no critical hits the damage is exact. The wolf's 70 HP minus 25 leaves 45.
        game.units.stats[0][12] = 0; // no critical hits
        game.selectedTarget = 3;
        game.loadingScreen.resolveDodge(); // a normal attack on the wolf: attack 30 - defence 5
        assertEquals(70 - 25, game.units.stats[3][0]);
        game.phase = 2;
        game.menuChoice = 1;
        tap(GameDriver.FIRE); // skills
        assertEquals(3, game.phase);
        tap(GameDriver.FIRE); // slash: MP cost 5, power 10
        tap(GameDriver.FIRE); // the wolf
        // The expected 35 is the plain 25 plus the skill power 10, so 45 − 35 = 10. MP falls from
        // 30 to 25.
        assertTrue(GameDriver.await(() -> game.units.stats[3][0] == 45 - 35, 5000));
        assertEquals(30 - 5, game.units.stats[0][1]);
        GameDriver.await(() -> game.phase == 2, 8000);
        // HP is set to 10 and the hero's status timers are cleared, so the potion's 50 gives
        // exactly 60.
        game.units.stats[0][0] = 10;
        game.fill(game.units.statusTimers[0], 0);
        game.units.statusTimers[3][1] = 9; // the wolf is stunned: it skips its turns
        game.menuChoice = 2;
        tap(GameDriver.FIRE); // items
        // binarySearch needs the item list sorted; if the potion is missing it returns a negative
        // index.
        game.itemIndex = java.util.Arrays.binarySearch(game.listItemsByType(1), potion());
        tap(GameDriver.FIRE); // the potion, used on the whole party
        assertTrue("healed by 50", GameDriver.await(() -> game.units.stats[0][0] == 60, 3000));
        winAndLeave();
    }

    @Test
    public void ba_onePressActsOnce() throws Exception {
        encounter();
        game.menuChoice = 0;
        driver.press(GameDriver.DOWN);
        assertEquals("one press moves one entry", 1, game.menuChoice);
        driver.press(GameDriver.UP);
        driver.press(GameDriver.FIRE);
        assertEquals("attack stops at the target choice", 5, game.phase);
        winAndLeave();
    }

    @Test
    public void bb_enemyCursorHpBarAndNumberOnScreen() throws Exception {
        encounter();
        game.menuChoice = 0;
        tap(GameDriver.FIRE); // attack: the target choice
        // The wolf's screen columns run from colX to colX plus the sprite width of its prototype.
        int wolf = game.selectedTarget;
        int x = game.units.colX[wolf];
        int right = x + game.sprites.widths[game.units.protoIds[wolf]];
        assertTrue("the wolf's HP bar", GameDriver.await(() -> shown(0xFF1900, x, right), 2000));
        assertTrue("the target cursor", GameDriver.await(() -> shown(0xFFFF00, x, right), 2000));
        // The list is emptied first so that element 0 must be this hit's number.
        game.floatingTexts.removeAllElements();
        tap(GameDriver.FIRE); // the wolf
        assertTrue(GameDriver.await(() -> game.floatingTexts.size() > 0, 3000));
        assertTrue("the damage number on the screen", ((FloatingText) game.floatingTexts.elementAt(0)).y >= 0);
        winAndLeave();
    }

    @Test
    public void c_escapeOnlyWhereAllowed() throws Exception {
        encounter();
        game.random = fixed(99); // the 20 % failure chance per enemy does not come up
        game.menuChoice = 5;
        tap(GameDriver.FIRE);
        assertTrue("escaped from an encounter", GameDriver.await(() -> game.currentState == 300, 5000));
        // Here the last argument is false, where encounter passes true; this gives a battle with
        // no escape, against a level 1 wolf.
        game.updater.sendBatch(new int[] {0}, new int[] {0}, new int[] {wolf()}, new int[] {1}, false);
        GameDriver.await(() -> game.phase == 2, 5000);
        game.menuChoice = 5;
        tap(GameDriver.FIRE);
        assertEquals("no escape from a scripted battle", 2, game.phase);
        assertEquals(500, game.currentState);
        // A real Random is put back so that later tests do not see the fixed value.
        game.random = new Random();
    }

    @Test
    public void d_shopGoldPurchaseAndUnpaidSms() throws Exception {
        GameDriver.await(() -> game.phase == 2, 5000);
        game.releaseItem(game.getMoneyId(), 100);
        // Gold is read after the grant, so the final check measures only the purchase.
        int gold = game.getCurrentItemCount();
        int first = game.getIdList()[0];
        int potions = game.getItemCount(first);
        game.menuChoice = 4;
        tap(GameDriver.FIRE);
        assertEquals("the shop", 9, game.phase);
        tap(GameDriver.LEFT_SOFT); // an SMS product: confirm prompt, then the unpaid purchase
        assertEquals(10, game.phase);
        tap(GameDriver.LEFT_SOFT);
        assertEquals("unpaid: back to the list", 9, game.phase);
        // The unpaid SMS purchase added nothing to base item 0.
        assertEquals(0, game.getItemCount(game.getBaseIds()[0]));
        tap(GameDriver.RIGHT);
        tap(GameDriver.RIGHT); // the gold page
        tap(GameDriver.FIRE);
        assertEquals("quantity", 12, game.phase);
        // After one RIGHT the checks below expect two items bought and 2 × cost gold spent.
        tap(GameDriver.RIGHT);
        tap(GameDriver.FIRE);
        tap(GameDriver.FIRE);
        assertEquals(9, game.phase);
        assertEquals(potions + 2, game.getItemCount(first));
        assertEquals(gold - 2 * game.itemTable.costs[first], game.getCurrentItemCount());
        tap(GameDriver.RIGHT_SOFT);
        assertEquals(2, game.phase);
    }

    @Test
    public void e_lossRevivePromptUnpaidThenTitle() throws Exception {
        GameDriver.await(() -> game.phase == 2, 5000);
        game.units.stats[0][0] = 0;
        game.menuChoice = 3; // defend: the round ends with the whole party down
        tap(GameDriver.FIRE);
        assertTrue("revive prompt", GameDriver.await(() -> game.retryFlag == 1, 5000));
        // The request count is saved so the test can confirm that exactly one SMS is asked for.
        int requests = SmsBilling.requests;
        tap(GameDriver.LEFT_SOFT);
        assertEquals("one SMS asked for", requests + 1, SmsBilling.requests);
        // Phase 8 with roundResult false is the lost result.
        assertTrue("lost", GameDriver.await(() -> game.phase == 8 && !game.roundResult, 5000));
        tap(GameDriver.FIRE);
        assertTrue("game over: the title", GameDriver.await(() -> game.currentState == 100, 5000));
        assertEquals(0, game.units.stats[0][0]);
    }

    @Test
    public void f_newGameAfterTheLossStartsFresh() throws Exception {
        driver.press(GameDriver.FIRE); // new game
        assertTrue("the map is shown", GameDriver.await(() -> game.currentState == 300 && game.screenState == 401 && !game.transitions.running, 10000));
        // Experience index 14 is 0 even though a battle was won earlier in the same run.
        assertEquals("no experience", 0, game.units.baseStats[0][14]);
        assertTrue("the scripted battle starts again", driver.holdUntil(GameDriver.UP, () -> game.currentState == 500, 8000));
    }

    // a zone encounter with one wolf of level 2 (escape allowed), the hero's HP full
    static void encounter() throws Exception {
        GameDriver.await(() -> game.currentState == 300, 5000);
        game.updater.sendBatch(new int[] {0}, new int[] {0}, new int[] {wolf()}, new int[] {2}, true);
        assertTrue(GameDriver.await(() -> game.phase == 2, 5000));
        // HP is refilled because earlier tests may leave the hero hurt.
        game.units.stats[0][0] = game.units.baseStats[0][0];
    }

    static void attackUntilWon() throws Exception {
        // At most 60 passes. Each one waits for the command menu (2), the target choice (5) or the
        // result (8).
        for (int i = 0; i < 60 && game.phase != 8; i++) {
            GameDriver.await(() -> game.phase == 2 || game.phase == 5 || game.phase == 8, 5000);
            if (game.phase == 2) {
                game.menuChoice = 0; // attack
            }
            if (game.phase == 2 || game.phase == 5) {
                // In phase 2 FIRE picks the attack; in phase 5 it hits the enemy already selected.
                tap(GameDriver.FIRE); // attack, then the chosen enemy
            }
        }
        assertTrue("won (phase " + game.phase + ")", GameDriver.await(() -> game.phase == 8 && game.roundResult, 5000));
    }

    // wins the battle, then closes its result pages back to the map
    static void winAndLeave() throws Exception {
        attackUntilWon();
        // Up to three FIRE taps page through the results while the battle state lasts.
        for (int i = 0; i < 3 && game.currentState == 500; i++) {
            tap(GameDriver.FIRE);
        }
    }

    static int potion() {
        return game.findItemByName("\u91d1\u521b\u836f");
    }

    static int wolf() {
        // indexOf returns -1 if no prototype has this name.
        return java.util.Arrays.asList(game.protos.names).indexOf("\u91ce\u72fc");
    }

    static int enemiesAlive() {
        int n = 0;
        // Enemy slots run from playerCount (3) to 7; one counts as alive if its id is set and its
        // HP is above 0.
        for (int i = game.units.playerCount; i < game.units.unitIds.length; i++) {
            n += game.units.unitIds[i] >= 0 && game.units.stats[i][0] > 0 ? 1 : 0;
        }
        return n;
    }

    // whether MicroEmulator's screen shows a pixel of the colour above the hero, between the columns x0 and x1
    static boolean shown(int color, int x0, int x1) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int w = screen.getWidth();
        // The buffer covers the full width and only the rows above the hero's row; i % w gives the
        // column.
        int[] rgb = new int[w * game.units.rowY[0]];
        screen.getRGB(rgb, 0, w, 0, 0, w, game.units.rowY[0]);
        for (int i = 0; i < rgb.length; i++) {
            // The mask drops the alpha byte before the colour is compared.
            if (i % w >= x0 && i % w < x1 && (rgb[i] & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }

    static Random fixed(int below100) {
        return new Random() {
            public int nextInt() {
                // Only the no-argument nextInt is fixed, e.g. 99 gives 198. All other Random
                // methods stay random.
                return below100 << 1;
            }
        };
    }

    // one key event seen by exactly one logic frame
    static void tap(int key) throws InterruptedException {
        int tick = game.tickCount;
        driver.canvas.keyPressed(key);
        // Pressing and releasing back to back means the key is never held across frames.
        driver.canvas.keyReleased(key);
        // Waiting until tickCount passes tick + 2 lets at least three logic frames handle the
        // event before the next key.
        GameDriver.await(() -> game.tickCount > tick + 2, 3000);
        Thread.sleep(50);
    }
}
