/*
 * Three tests share one emulated game, started by the first newGame call, and run in name order,
 * so each begins where the one before stopped: the third starts on the forge result screen the
 * second leaves open. Keys go in through the driver, while menuIndex and titleIndex are often
 * written directly to reach a tab without walking the cursor there. Each step waits for a mode,
 * state or count before the next key, and set fixes an item's count so later arithmetic starts
 * from known numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 7: the in-game menu opened with key 0 on the map: status, equipment, save; closed with the right soft key;
// the title's load screen brings the saved map, party, items and money back. Then the rules the tabs rest on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Static so the later tests reuse the emulator the first one started; both stay null until
     * newGame runs.
     */
    static GameDriver driver;
    static GameScreen game;

    /**
     * The condition is tested after the press and its 400 ms of sleeps; if it fails to hold within
     * 5 s, the test fails with the label what.
     */
    static void key(int code, GameDriver.Condition then, String what) throws Exception {
        driver.press(code);
        assertTrue(what, GameDriver.await(then, 5000));
    }

    /**
     * Only the first call starts the MIDlet, answers the sound question with the right soft key
     * and takes the title's first item to the map; later calls change nothing.
     */
    static void newGame() throws Exception {
        if (driver == null) {
            driver = GameDriver.start();
            game = driver.game;
            driver.toTitle(GameDriver.RIGHT_SOFT);
            key(GameDriver.FIRE, () -> game.currentState == 300 && game.screenState == 401 && !game.transitions.running, "the map is shown");
        }
    }

    /**
     * Sets a count by name: adjustItem with the whole current count empties it, then releaseItem
     * adds count. The shop check of exactly 2 herbs after buying two from a set of 0 relies on the
     * emptying.
     */
    static void set(String name, int count) {
        int id = game.findItemByName(name);
        game.adjustItem(id, game.getItemCount(id));
        game.releaseItem(id, count);
    }

    @Test
    public void jobStatusEquipSaveCloseAndLoad() throws Exception {
        newGame();
        // A new game holds one of this sword and 100 of what getCurrentItemCount reads, the count
        // that the shop test's purchase lowers.
        int sword = game.findItemByName("\u6728\u5251");
        assertEquals(1, game.getItemCount(sword));
        assertEquals(100, game.getCurrentItemCount());

        // The char '0' reaches keyPressed as key code 48.
        key('0', () -> game.currentState == 600 && game.mode == 2, "key 0 opens the menu");
        // Index 4 opens status here, 1 equipment and 3 save; the FIRE that follows opens whichever
        // tab is set.
        game.menuIndex = 4;
        key(GameDriver.FIRE, () -> game.mode == 3, "status");
        assertEquals(120, game.units.baseStats[0][0]);
        key(GameDriver.RIGHT_SOFT, () -> game.mode == 2, "back to the main menu");
        // Read after status so the equip step can check the sword's +5 against it.
        int attack = game.units.stats[0][6];

        game.menuIndex = 1;
        key(GameDriver.FIRE, () -> game.mode == 4, "equipment");
        key(GameDriver.FIRE, () -> game.mode == 9, "the weapon slot's candidates");
        // The first candidate is taken: the sword leaves the inventory (count 0) and sits in
        // member 0's slot 0.
        key(GameDriver.FIRE, () -> game.mode == 4, "equipped");
        assertEquals(sword, game.protos.slots[0][0]);
        assertEquals(0, game.getItemCount(sword));
        assertEquals(attack + 5, game.units.stats[0][6]);
        key(GameDriver.RIGHT_SOFT, () -> game.mode == 2, "back to the main menu");

        game.menuIndex = 3;
        key(GameDriver.FIRE, () -> game.mode == 6, "save slots");
        // Mode 12 asks, 27 reports the save; slot 1's name then begins with the escaped prefix and
        // a '['.
        key(GameDriver.FIRE, () -> game.mode == 12, "save to slot 1?");
        key(GameDriver.FIRE, () -> game.mode == 27, "saved");
        assertTrue(game.archiveNames[0].startsWith("\u5b58\u6863\u4e00["));
        key(GameDriver.FIRE, () -> game.mode == 6, "back to the slots");
        key(GameDriver.RIGHT_SOFT, () -> game.mode == 2, "main menu");
        key(GameDriver.RIGHT_SOFT, () -> game.currentState == 300, "closed back to the map");

        // Position, gold and herbs are noted or changed after saving, so the asserts after loading
        // show the saved values coming back.
        int x = game.map.width[game.map.playerIndex];
        game.releaseItem(0, 500);
        game.adjustItem(1, 2);
        key(GameDriver.LEFT_SOFT, () -> game.currentState == 100, "the title");
        // Title item 1 leads to the load screen (screenId 100); its first FIRE loads slot 1, the
        // one just written.
        game.titleIndex = 1;
        key(GameDriver.FIRE, () -> game.screenId == 100, "the load screen");
        key(GameDriver.FIRE, () -> game.currentState == 300 && !game.loading, "loaded");
        assertEquals(1, game.currentMap);
        assertEquals(x, game.map.width[game.map.playerIndex]);
        assertEquals(100, game.getCurrentItemCount());
        assertEquals(2, game.getItemCount(1));
        assertEquals(sword, game.protos.slots[0][0]);
        assertEquals(0, game.units.unitIds[0]);
    }

    // the merchant's shop (key #): quantity x price in gold, refused when short; the SMS page stays unpaid;
    // equipment fits only its slot and job; the forge turns a recipe's two ingredients into its result
    @Test
    public void rulesShopSmsEquipmentForge() throws Exception {
        newGame();
        set("\u91d1\u5e01", 100);
        set("\u8349\u836f", 0);
        key('#', () -> game.currentState == 600 && game.mode == 7, "key # opens the merchant's shop");
        // The merchant opens on its last tab, tab equal to tabMax.
        assertEquals("its one page, the gold page, whose prices MenuPanel draws", game.tabMax, game.tab);
        key(GameDriver.FIRE, () -> game.mode == 28, "quantity");
        key(GameDriver.RIGHT, () -> game.multiple == 2, "two");
        key(GameDriver.FIRE, () -> game.mode == 19, "confirm");
        key(GameDriver.FIRE, () -> game.mode == 7, "bought");
        // Two herbs took 40 of the 100 gold, 20 each; with 10 gold the next FIRE on the goods
        // leads to mode 20 and no herb is added.
        assertEquals(60, game.getCurrentItemCount());
        assertEquals(2, game.getItemCount(1));
        set("\u91d1\u5e01", 10);
        key(GameDriver.FIRE, () -> game.mode == 20, "not enough gold");
        assertEquals(2, game.getItemCount(1));
        key(GameDriver.FIRE, () -> game.mode == 7, "back to the goods");
        key(GameDriver.RIGHT_SOFT, () -> game.currentState == 300, "the merchant's shop closes to the map");

        key('0', () -> game.currentState == 600 && game.mode == 2, "menu");
        game.menuIndex = 0;
        // Menu tab 0 opens the shop on tab 0; refusing its confirm with the left soft key gives no
        // item and leaves flag 0 at 0.
        key(GameDriver.FIRE, () -> game.mode == 7 && game.tab == 0, "the shop's SMS page");
        key(GameDriver.FIRE, () -> game.mode == 19, "SMS confirm");
        key(GameDriver.LEFT_SOFT, () -> game.mode == 7, "not paid");
        assertEquals(0, game.getItemCount(game.findItemByName("\u5feb\u4e50\u5927\u793c\u5305")));
        assertEquals(0, game.loadFlags(0));
        key(GameDriver.RIGHT_SOFT, () -> game.mode == 2, "the menu shop goes back to the menu");

        int cloth = game.findItemByName("\u5e03\u8863");
        set("\u5e03\u8863", 1);
        set("\u6728\u5251", 1);
        // With one sword and one cloth, slot 0 offers one item and slot 1 offers the cloth;
        // canPlace refuses the other named item for 0.
        assertEquals(1, game.slotItems(0).length);
        assertEquals(cloth, game.slotItems(1)[0]);
        assertFalse(game.canPlace(0, game.findItemByName("\u6cd5\u888d")));

        // HP set to 30 so the herb's effect shows: 30 to 80, and the herb count 2 to 1.
        game.units.stats[0][0] = 30;
        set("\u8349\u836f", 2);
        game.menuIndex = 2;
        key(GameDriver.FIRE, () -> game.mode == 5, "items");
        key(GameDriver.RIGHT, () -> game.groupIndex == 1 && game.itemIndex == 0, "usable items: the herb first");
        key(GameDriver.FIRE, () -> game.mode == 10, "use or sell");
        key(GameDriver.FIRE, () -> game.mode == 13, "on whom");
        // Two frames are awaited so the chooser has been drawn before the FIRE that picks the
        // member.
        int frame = game.frame;
        assertTrue("the member chooser is drawn", GameDriver.await(() -> game.frame > frame + 1, 3000));
        key(GameDriver.FIRE, () -> game.mode == 5, "used");
        assertEquals(80, game.units.stats[0][0]);
        assertEquals(1, game.getItemCount(1));
        key(GameDriver.RIGHT_SOFT, () -> game.mode == 2, "main menu");

        set("\u94c1\u77ff", 1);
        set("\u6728\u6750", 1);
        game.menuIndex = 6;
        key(GameDriver.FIRE, () -> game.mode == 11, "forge");
        // The first entry is the token; with it picked, the second slot lists nothing, and backing
        // out twice returns it, making two.
        key(GameDriver.FIRE, () -> game.mode == 16, "first ingredient");
        key(GameDriver.FIRE, () -> game.mode == 11, "the token picked: no recipe");
        key(GameDriver.DOWN, () -> game.pickPos == 1, "second slot");
        key(GameDriver.FIRE, () -> game.mode == 16 && game.lists[0].length == 0, "nothing goes with it");
        key(GameDriver.RIGHT_SOFT, () -> game.mode == 11, "back");
        key(GameDriver.RIGHT_SOFT, () -> game.mode == 2 && game.getItemCount(game.itemTable.tokenItem) == 2, "token back");
        key(GameDriver.FIRE, () -> game.mode == 11, "forge");
        key(GameDriver.FIRE, () -> game.mode == 16, "first ingredient");
        key(GameDriver.DOWN, () -> game.listIndex == 1, "the ore");
        key(GameDriver.FIRE, () -> game.mode == 11, "ore picked");
        key(GameDriver.DOWN, () -> game.pickPos == 1, "second slot");
        key(GameDriver.FIRE, () -> game.mode == 16, "second ingredient");
        int wood = game.findItemByName("\u6728\u6750");
        // Presses DOWN until the highlighted entry is the wood; each press waits on a condition
        // that always holds.
        while (game.lists[0][game.listIndex] != wood) {
            key(GameDriver.DOWN, () -> true, "next");
        }
        key(GameDriver.FIRE, () -> game.mode == 11, "wood picked");
        key(GameDriver.LEFT_SOFT, () -> game.mode == 17, "forge?");
        // The forge yields one result and uses up both the ore and the wood.
        key(GameDriver.FIRE, () -> game.mode == 18 && game.pickedFound, "forged");
        assertEquals(1, game.getItemCount(game.findItemByName("\u94c1\u5251")));
        assertEquals(0, game.getItemCount(game.findItemByName("\u94c1\u77ff")));
        assertEquals(0, game.getItemCount(game.findItemByName("\u6728\u6750")));
    }

    // 转职, the menu's tab 5 in this edition (the forge is the last, 6): the member's profession record offers the mage;
    // taking it changes the member's job, its stats and skills, and takes the equipment off
    @Test
    public void transferJobToAnOfferedProfession() throws Exception {
        newGame();
        // Starts on mode 18, the forge result left by the test before; two right soft presses
        // reach the main menu.
        key(GameDriver.RIGHT_SOFT, () -> game.mode == 11, "from the forged item (the test before) to the forge");
        key(GameDriver.RIGHT_SOFT, () -> game.mode == 2, "the main menu");
        game.menuIndex = 0;
        // UP from index 0 wraps to 6, proving seven tabs.
        key(GameDriver.UP, () -> game.menuIndex == 6, "seven tabs: the forge last");
        key(GameDriver.UP, () -> game.menuIndex == 5, "转职");
        key(GameDriver.FIRE, () -> game.mode == 8, "the jobs the member's record offers");
        int member = game.units.unitIds[game.rowIndex];
        // The record found for the member's proto offers its keys; the highlighted one is the
        // mage, checked by its label.
        int mage = game.findProto(game.protos.dataIds[member], 1).keys[game.innerIndex];
        assertEquals("\u6cd5\u5e08", game.findProto(mage, 1).label);
        int sword = game.findItemByName("\u6728\u5251");
        set("\u6728\u5251", 1);
        // The sword is equipped first so the change can be seen taking it off: slot -1, count up
        // by one.
        game.placeItem(member, sword, 0);
        int swords = game.getItemCount(sword);
        key(GameDriver.FIRE, () -> game.mode == 21, "change to the mage?");
        key(GameDriver.FIRE, () -> game.mode == 26, "changed");
        assertEquals(mage, game.protos.dataIds[member]);
        assertEquals("the mage's HP", 90, game.units.baseStats[game.rowIndex][0]);
        // Skills are loaded here, as a battle would, before getAllDrops resolves the member's
        // first skill.
        new ResourceLoader(game).loadSkills(); // as a battle does
        assertEquals("the mage's first skill", "\u706b\u7403", game.findNpcRecord(game.getAllDrops(member, game.units.stats[game.rowIndex][13])[0]).name);
        assertEquals("the sword taken off", -1, game.protos.slots[member][0]);
        assertEquals(swords + 1, game.getItemCount(sword));
        // Another FIRE returns to the offer list, where the mage's record offers proto 0.
        key(GameDriver.FIRE, () -> game.mode == 8, "the mage's record offers the swordsman");
        assertEquals(0, game.findProto(mage, 1).keys[game.innerIndex]);
    }
}
