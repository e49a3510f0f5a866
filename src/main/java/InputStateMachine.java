/**
 * Runs the screen's menu logic one tick at a time: each call to update reads the current mode
 * number from the shared GameScreen, checks the held keys of the KeyState and writes new cursor
 * indices, list bounds and the next mode back into GameScreen. No state lives in this object; all
 * of it sits in GameScreen fields, so one mode sets up the indices and limits that the next mode
 * relies on. Mode 1 prepares offsets and loads resources, mode 2 is the menu that branches into
 * the submenus, and modes 19, 20, 28 and 29 are shop dialogs reached from mode 7. Most other
 * high-numbered modes are message or confirmation screens that lead back to the mode that opened
 * them. Every call ends by clearing the held keys, after all checks for that tick.
 */
public final class InputStateMachine {

    GameThread assets = null;
    /**
     * Holds every piece of mutable menu state that update reads and writes; it must be non-null
     * before the first update.
     */
    GameScreen game = null;
    /**
     * Queried with isHeld by key code during update and cleared at the end of each call.
     */
    KeyState input = null;

    /**
     * Stores the three references as given, with no checks; update dereferences game and input on
     * its first line.
     */
    public InputStateMachine(GameThread assets, GameScreen game, KeyState input) {
        this.assets = assets;
        this.game = game;
        this.input = input;
    }

    /**
     * Writes 300 into game.currentState; reached from key 13 in the menu and from key 13 in the
     * shop when an exit is pending.
     */
    public void resetTimer() {
        game.currentState = 300;
    }

    /**
     * One tick of input handling. Within a mode the keys are tested in an else-if chain, so when
     * several keys are held only the first match in that order acts; modes 8 and 19 are the
     * exceptions noted below.
     */
    public void update() {
        // With exactly one active entry, both selection indices are forced to 0 before any mode
        // runs, so per-row modes can never point past that single entry.
        if (game.countActive() == 1) {
            game.selectedIndex = 0;
            game.savedIndex = 0;
        }

        // Dispatches on game.mode; a value with no case, including 0 set by the shop exit, changes
        // nothing except the key clearing at the end.
        switch (game.mode) {
            case 1: // 初始状态
            {
                // Mode 1 switches to mode 2 at once, so the offset reset and resource loading
                // below run on a single tick; with shift 240, for example, every position field
                // starts at -240.
                game.mode = 2;
                game.modeTicks = 0;
                game.tabScroll = -game.shift; // 将所有的偏移量设置为-shift
                game.panelX = -game.shift;
                game.charScrollX = -game.shift;
                game.itemsX = -game.shift;
                game.archiveX = -game.shift;
                game.shopX = -game.shift;
                game.transferX = -game.shift;
                game.craftX = -game.shift;
                game.offsetI = -game.shift;
                game.offsetJ = -game.shift;

                // The loader gathers ids first: three prototype ids for each occupied row, then
                // each stateA entry through addIdUnique. Loading happens only after all ids are
                // in.
                ResourceLoader loader = new ResourceLoader(game);
                for (int idx = 0; idx < game.table.rows; ++idx) {
                    int rowId = game.table.rowIds[idx];
                    // A negative row id marks an empty row and must be skipped, since it would
                    // index the prototype arrays out of range.
                    if (rowId >= 0) {
                        loader.addIdShort(game.protos.goals[rowId]);
                        loader.addIdShort(game.protos.lives[rowId]);
                        loader.addIdShort(game.protos.powers[rowId]);
                    }
                }
                int count = game.gameState.stateA.length;
                for (int idx = 0; idx < count; ++idx) {
                    loader.addIdUnique(game.gameState.stateA[idx]);
                }
                // Details are loaded before images, and both after all ids were added, so every id
                // collected above is covered.
                loader.loadOrzDetails(false);
                loader.loadPicImages();
                game.clearNewFlags();
                break;
            }
            case 2: // 主菜单
                // modeTicks counts ticks spent in the current mode; every transition below resets
                // it to 0.
                game.modeTicks++;
                // Keys 14 and 15 step menuIndex cyclically over 0..menuSize inclusive; with
                // menuSize 6, key 14 at 0 jumps to 6 and key 15 at 6 jumps back to 0.
                if (input.isHeld((byte) 14)) {
                    game.holdTicks = 0;
                    if (game.menuIndex == 0) {
                        game.menuIndex = game.menuSize;
                    } else {
                        game.menuIndex--;
                    }
                }
                else if (input.isHeld((byte) 15)) {
                    game.holdTicks = 0;
                    if (game.menuIndex == game.menuSize) {
                        game.menuIndex = 0;
                    } else {
                        game.menuIndex++;
                    }
                }
                else if (input.isHeld((byte) 13)) {
                    resetTimer();
                }
                else if ((input.isHeld((byte) 18) || input.isHeld((byte) 12)) && game.maxIndex >= 0) {
                    game.modeTicks = 0;
                    switch (game.menuIndex) {
                        case 0:
                            // Entry 0 stays in the menu and only calls setTargets with null.
                            game.setTargets(null);
                            break;
                        case 1:
                            // Entry 1 opens mode 4 with subIndex ranging over 0..6, and savedIndex
                            // starts from the current selection so left/right stepping continues
                            // from it.
                            game.mode = 4;
                            game.subCount = 6;
                            game.subIndex = 0;
                            game.savedIndex = game.selectedIndex;
                            break;
                        case 2:
                            // Entry 2 opens mode 5 on group 0; lastIndex is the last valid
                            // position in that group's list, -1 when empty, and itemIndex -1 then
                            // means nothing is selected.
                            game.mode = 5;
                            game.groupIndex = 0;
                            game.lastIndex = game.listItemsByType(0).length - 1;
                            if (game.lastIndex >= 0) {
                                game.itemIndex = 0;
                            } else {
                                game.itemIndex = -1;
                            }
                            break;
                        case 3:
                            // Entry 3 opens mode 6, whose cursor runs over 0..pickGroupMax copied
                            // into count6.
                            game.count6 = game.pickGroupMax;
                            game.groupCursor = 0;
                            game.mode = 6;
                            game.groupIndex = 0;
                            break;
                        case 4:
                            // Entry 4 clears the new-flags and opens mode 3, starting its stepping
                            // from the current selection.
                            game.clearNewFlags();
                            game.mode = 3;
                            game.savedIndex = game.selectedIndex;
                            break;
                        case 5:
                        case 6:
                        {
                            // Entry 5 with paymentMode set opens mode 8 for the selected row. Its
                            // prototype is looked up by the row's data id and column 13 of its
                            // stats; innerMax is keys.length - 1, so -1 when there are no keys,
                            // and innerIndex is then -1 as well.
                            if (game.paymentMode && game.menuIndex == 5) {
                                int curRow = game.table.rowIds[game.selectedIndex];
                                Settings proto = game.findProto(game.protos.dataIds[curRow], game.units.stats[game.selectedIndex][13]);
                                if (proto.keys.length > 0) {
                                    game.innerIndex = 0;
                                    game.innerMax = proto.keys.length - 1;
                                    game.rowIndex = 0;
                                } else {
                                    game.innerIndex = -1;
                                    game.innerMax = proto.keys.length - 1;
                                    game.rowIndex = 0;
                                }
                                game.mode = 8;
                                game.modeTicks = 0;
                                // rowIndex is set to 0 above and overwritten here; mode 8 keeps
                                // rowIndex and selectedIndex equal from this point on.
                                game.rowIndex = game.selectedIndex;
                            } else {
                                // Entry 6, or entry 5 without paymentMode, opens the pick screen
                                // mode 11 with every picked slot emptied to -1 and the cursor on
                                // slot 0.
                                game.pickPos = 0;
                                game.setSlotsFill(game.pickedIds, -1);
                                game.listGroup = 0;
                                game.listIndex = -1;
                                game.mode = 11;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 3:
                game.modeTicks++;
                // Mode 3 steps savedIndex over 0..maxIndex without wrapping and mirrors it into
                // selectedIndex; with maxIndex 3 and savedIndex 3, key 17 leaves it at 3.
                if (input.isHeld((byte) 16)) {
                    if (game.savedIndex > 0) {
                        game.savedIndex--;
                    }
                    game.selectedIndex = game.savedIndex;
                }
                else if (input.isHeld((byte) 17)) {
                    if (game.savedIndex < game.maxIndex) {
                        game.savedIndex++;
                    }
                    game.selectedIndex = game.savedIndex;
                }
                else if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 2;
                }
                break;
            case 4:
                game.modeTicks++;
                // Mode 4 uses the same clamped row stepping, but only when more than one row
                // exists (maxIndex above 0).
                if (input.isHeld((byte) 16) && game.maxIndex > 0) {
                    if (game.savedIndex > 0) {
                        game.savedIndex--;
                    }
                    game.selectedIndex = game.savedIndex;
                }
                else if (input.isHeld((byte) 17) && game.maxIndex > 0) {
                    if (game.savedIndex < game.maxIndex) {
                        game.savedIndex++;
                    }
                    game.selectedIndex = game.savedIndex;
                }
                else if (input.isHeld((byte) 14)) {
                    if (game.subIndex == 0) {
                        game.subIndex = game.subCount;
                    } else {
                        game.subIndex--;
                    }
                }
                else if (input.isHeld((byte) 15)) {
                    if (game.subIndex == game.subCount) {
                        game.subIndex = 0;
                    } else {
                        game.subIndex++;
                    }
                }
                else if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 2;
                }
                else if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    // A negative value in the hero's slot subIndex means the slot is empty. In
                    // that case mode 9 opens only when slotItems offers at least one item,
                    // otherwise nothing changes. An occupied slot opens the action menu, mode 14,
                    // at its first action.
                    int hero = game.table.rowIds[game.selectedIndex];
                    if (game.protos.slots[hero][game.subIndex] < 0) {
                        game.sizeMax = game.slotItems(game.subIndex).length - 1;
                        if (game.sizeMax >= 0) {
                            game.modeTicks = 0;
                            game.mode = 9;
                            game.sizeIndex = 0;
                        }
                    } else {
                        game.modeTicks = 0;
                        game.mode = 14;
                        game.actionIndex = 0;
                    }
                }
                break;
            case 5:
                game.modeTicks++;
                // Keys 16 and 17 wrap groupIndex over 0..groupMax and query the new group's list
                // again, so itemIndex becomes 0 for a non-empty list or -1 for an empty one.
                if (input.isHeld((byte) 16)) {
                    game.holdTicks = 0;
                    if (game.groupIndex == 0) {
                        game.groupIndex = game.groupMax;
                    } else {
                        game.groupIndex--;
                    }
                    game.lastIndex = game.listItemsByType(game.groupIndex).length - 1;
                    if (game.lastIndex >= 0) {
                        game.itemIndex = 0;
                    } else {
                        game.itemIndex = -1;
                    }
                }
                else if (input.isHeld((byte) 17)) {
                    game.holdTicks = 0;
                    if (game.groupIndex == game.groupMax) {
                        game.groupIndex = 0;
                    } else {
                        game.groupIndex++;
                    }
                    game.lastIndex = game.listItemsByType(game.groupIndex).length - 1;
                    if (game.lastIndex >= 0) {
                        game.itemIndex = 0;
                    } else {
                        game.itemIndex = -1;
                    }
                }
                else if (input.isHeld((byte) 14) && game.lastIndex >= 0) {
                    game.holdTicks = 0;
                    if (game.itemIndex == 0) {
                        game.itemIndex = game.lastIndex;
                    } else {
                        game.itemIndex--;
                    }
                }
                else if (input.isHeld((byte) 15) && game.lastIndex >= 0) {
                    if (game.itemIndex == game.lastIndex) {
                        game.itemIndex = 0;
                    } else {
                        game.itemIndex++;
                    }
                }
                else if (input.isHeld((byte) 13)) {
                    game.holdTicks = 0;
                    game.modeTicks = 0;
                    game.mode = 2;
                }
                else if ((input.isHeld((byte) 18) || input.isHeld((byte) 12)) && game.lastIndex >= 0) {
                    int itemList = game.listItemsByType(game.groupIndex)[game.itemIndex];
                    // The first pass only counts the applicable actions so that kinds can be sized
                    // exactly; the second pass fills it under the same five tests in the same
                    // order, and the two must stay identical or idx would run short of or past the
                    // array.
                    int actions = 0;
                    if (game.itemDb.kinds[itemList] == 1) {
                        ++actions;
                    }
                    if (game.itemDb.kinds[itemList] == 0) {
                        ++actions;
                    }
                    if (game.itemDb.hasFlag(itemList, game.itemDb.filterM)) {
                        ++actions;
                    }
                    // An item with filterA counts only when its title does not start with "+3";
                    // mode 17 never builds a "+" prefix above 3.
                    if (game.itemDb.hasFlag(itemList, game.itemDb.filterA) && !game.itemDb.titles[itemList].toString().substring(0, 2).equals("+3")) {
                        ++actions;
                    }
                    if (game.itemDb.hasFlag(itemList, game.itemDb.filterO)) {
                        ++actions;
                    }
                    // The action codes are 0 for kind 1, 1 for kind 0, 2 for filterM, 3 for
                    // filterA and 4 for filterO. An item of kind 1 with filterO, for example,
                    // gives kinds {0, 4} and kindMax 1. With no applicable action the screen stays
                    // in mode 5.
                    if (actions > 0) {
                        game.kindIndex = 0;
                        game.kindMax = actions - 1;
                        game.kinds = new int[actions];
                        int idx = 0;
                        if (game.itemDb.kinds[itemList] == 1) {
                            game.kinds[idx++] = 0;
                        }
                        if (game.itemDb.kinds[itemList] == 0) {
                            game.kinds[idx++] = 1;
                        }
                        if (game.itemDb.hasFlag(itemList, game.itemDb.filterM)) {
                            game.kinds[idx++] = 2;
                        }
                        if (game.itemDb.hasFlag(itemList, game.itemDb.filterA) && !game.itemDb.titles[itemList].toString().substring(0, 2).equals("+3")) {
                            game.kinds[idx++] = 3;
                        }
                        if (game.itemDb.hasFlag(itemList, game.itemDb.filterO)) {
                            game.kinds[idx++] = 4;
                        }
                        game.modeTicks = 0;
                        game.mode = 10;
                    }
                }
                break;
            case 6:
                game.modeTicks++;
                // Group cursor moves wrap over 0..count6 and are ignored when count6 is negative.
                if (input.isHeld((byte) 14) && game.count6 >= 0) {
                    if (game.groupCursor == 0) {
                        game.groupCursor = game.count6;
                    } else {
                        game.groupCursor--;
                    }
                }
                else if (input.isHeld((byte) 15) && game.count6 >= 0) {
                    if (game.groupCursor == game.count6) {
                        game.groupCursor = 0;
                    } else {
                        game.groupCursor++;
                    }
                }
                else if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 2;
                }
                else if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    game.modeTicks = 0;
                    game.mode = 12;
                }
                break;
            case 7: // 商店
            {
                // Shop mode. Keys 14 and 15 wrap cursorPos over 0..menuLimit, which must match the
                // length of the list shown for the current tab.
                game.modeTicks++;
                if (input.isHeld((byte) 14)) {
                    game.holdTicks = 0;
                    if (game.cursorPos == 0) {
                        game.cursorPos = game.menuLimit;
                    } else {
                        game.cursorPos--;
                    }
                }
                else if (input.isHeld((byte) 15)) {
                    game.holdTicks = 0;
                    if (game.cursorPos == game.menuLimit) {
                        game.cursorPos = 0;
                    } else {
                        game.cursorPos++;
                    }
                }
                else if (input.isHeld((byte) 16)) {
                    game.holdTicks = 0;
                    if (game.tab > 0) {
                        game.tab--;
                        game.cursorPos = 0;
                    }
                    if (game.tabMax == 0 || game.tab == 2) {
                        game.menuLimit = game.idList().length - 1;
                    } else if (game.tab == 0) {
                        game.menuLimit = game.baseIds().length - 1;
                    } else if (game.tab == 1) {
                        game.menuLimit = game.ids().length - 1;
                    }
                }
                else if (input.isHeld((byte) 17)) {
                    game.holdTicks = 0;
                    if (game.tab < game.tabMax) {
                        game.tab++;
                        game.cursorPos = 0;
                    }
                    if (game.tabMax == 0 || game.tab == 2) {
                        game.menuLimit = game.idList().length - 1;
                    } else if (game.tab == 0) {
                        game.menuLimit = game.baseIds().length - 1;
                    } else if (game.tab == 1) {
                        game.menuLimit = game.ids().length - 1;
                    }
                }
                else if (input.isHeld((byte) 13)) {
                    // With pendingExit set, key 13 clears it, resets the timer and moves to mode
                    // 0, which update does not handle; otherwise it returns to the menu.
                    if (game.pendingExit) {
                        game.pendingExit = false;
                        resetTimer();
                        game.modeTicks = 0;
                        game.mode = 0;
                    } else {
                        game.modeTicks = 0;
                        game.mode = 2;
                    }
                }
                else if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    // Confirm splits three ways: tab 0 and tab 1 are handled only while a later
                    // tab exists; every other case, including a single-tab shop, buys from idList.
                    if (game.tab < game.tabMax && game.tab == 0) {
                        game.modeTicks = 0;
                        game.currentCount = 0;
                        game.needCount = 1;
                        int itemId = -1;
                        // In paymentMode, cursor positions 2, 4, 7 and 9 each look up a named
                        // item; owning at least one goes to mode 29, otherwise to the purchase
                        // dialog 19. Other positions besides 6 go straight to 19 with itemId -1.
                        if (game.paymentMode) {
                            if (game.cursorPos == 2) {
                                itemId = game.findItemByName("4倍经验");
                                if (game.itemCount(itemId) > 0) {
                                    game.mode = 29;
                                } else {
                                    game.mode = 19;
                                }
                            } else if (game.cursorPos == 4) {
                                itemId = game.findItemByName("黄金飞龙");
                                if (game.itemCount(itemId) > 0) {
                                    game.mode = 29;
                                } else {
                                    game.mode = 19;
                                }
                            } else if (game.cursorPos == 7) {
                                itemId = game.findItemByName("采集精灵");
                                if (game.itemCount(itemId) > 0) {
                                    game.mode = 29;
                                } else {
                                    game.mode = 19;
                                }
                            } else if (game.cursorPos == 9) {
                                itemId = game.findItemByName("无敌作弊组合");
                                if (game.itemCount(itemId) > 0) {
                                    game.mode = 29;
                                } else {
                                    game.mode = 19;
                                }
                            } else if (game.cursorPos == 6) {
                                // Position 6 goes to 19 only when the named item is not owned and
                                // at least one occupied row has column 13 of its stats below its
                                // prototype's levels; in every other case it goes to 29.
                                boolean needLevelUp = false;
                                itemId = game.findItemByName("立刻升10级");
                                if (game.itemCount(itemId) == 0) { // 尚未拥有时，检查是否有一行的等级低于其原型的step
                                    for (int idx = 0; idx < game.table.rows; ++idx) {
                                        if (game.table.rowIds[idx] >= 0) {
                                            int rowId = game.table.rowIds[idx];
                                            Settings proto = game.findProto(game.protos.dataIds[rowId], game.units.stats[idx][13]);
                                            // The break ends the scan at the first such row, as
                                            // one is enough to require mode 19.
                                            if (game.units.stats[idx][13] < proto.levels) {
                                                needLevelUp = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (needLevelUp) {
                                    game.mode = 19;
                                } else {
                                    game.mode = 29;
                                }
                            } else {
                                game.mode = 19;
                            }
                        } else {
                            // Outside paymentMode, positions 0 to 5 each pair with one named item,
                            // and owning it leads to mode 29; itemId is then taken from baseIds
                            // for the price below, whichever mode was chosen.
                            if ((game.cursorPos == 0 && game.itemCount(game.findItemByName("快乐大礼包")) > 0) || (game.cursorPos == 1 && game.itemCount(game.findItemByName("《碎碎神功》")) > 0) || (game.cursorPos == 2 && game.itemCount(game.findItemByName("大雕的牌照")) > 0) || (game.cursorPos == 3 && game.itemCount(game.findItemByName("船夫的旧船票")) > 0) || (game.cursorPos == 4 && game.itemCount(game.findItemByName("《易筋经》")) > 0) || (game.cursorPos == 5 && game.itemCount(game.findItemByName("经验双倍")) > 0)) {
                                game.mode = 29;
                            } else {
                                game.mode = 19;
                            }
                            itemId = game.baseIds()[game.cursorPos];
                        }
                        // For the purchase dialog, currentCount comes from loadFlags and needCount
                        // is the price divided by smsPrice with integer division, e.g. price 600
                        // and smsPrice 200 give 3. warned is set for partial progress such as 1 of
                        // 3; with itemId -1, needCount stays 1 and warned is not set.
                        if (game.mode == 19) {
                            game.currentCount = game.loadFlags(game.cursorPos);
                            if (itemId >= 0) {
                                game.needCount = game.itemDb.prices[itemId] / game.smsPrice;
                            }
                            if (game.currentCount > 0 && game.currentCount < game.needCount && game.needCount > 1) {
                                game.warned = true;
                            }
                        }
                    } else if (game.tab < game.tabMax && game.tab == 1) {
                        // Tab 1 charges the money item. An already owned reroll item leads to mode
                        // 29, too little money to mode 20, and enough money to mode 19.
                        int itemAt = game.ids()[game.cursorPos];
                        int id_idx1 = itemAt;
                        int id_idx2 = game.itemDb.moneyId;
                        if (itemAt == game.itemDb.rerollId && game.itemCount(itemAt) > 0) {
                            game.modeTicks = 0;
                            game.mode = 29;
                        }
                        // 持有的货币不足价格时无法购买
                        else if (game.itemCount(id_idx2) < game.itemDb.prices[id_idx1]) {
                            game.modeTicks = 0;
                            game.mode = 20;
                        } else {
                            game.modeTicks = 0;
                            game.mode = 19;
                        }
                    } else {
                        // The last tab compares currentItemCount with the price. When it is
                        // enough, mode 28 picks a quantity starting at 1 with maxMultiple = count
                        // / price, e.g. 250 / 100 gives 2.
                        int itemId = game.idList()[game.cursorPos];
                        if (game.currentItemCount() < game.itemDb.prices[itemId]) {
                            game.modeTicks = 0;
                            game.mode = 20;
                        } else {
                            game.modeTicks = 0;
                            game.mode = 28;
                            // A price of zero or less would make that division invalid, so 999 is
                            // used as the limit instead.
                            if (game.itemDb.prices[itemId] <= 0) {
                                game.maxMultiple = 999;
                            } else {
                                game.maxMultiple = game.currentItemCount() / game.itemDb.prices[itemId];
                            }
                            game.multiple = 1;
                            game.totalCost = game.multiple * game.itemDb.prices[itemId];
                        }
                    }
                }
                break;
            }
            case 8:
                // Mode 8 wraps innerIndex over 0..innerMax; the extra range guard leaves a
                // negative innerIndex unchanged on key 14.
                game.modeTicks++;
                if (input.isHeld((byte) 14)) {
                    if (game.innerIndex == 0) {
                        game.innerIndex = game.innerMax;
                    } else if (game.innerIndex > 0) {
                        game.innerIndex--;
                    }
                }
                else if (input.isHeld((byte) 15)) {
                    if (game.innerIndex == game.innerMax) {
                        game.innerIndex = 0;
                    } else if (game.innerIndex < game.innerMax) {
                        game.innerIndex++;
                    }
                }
                else if (input.isHeld((byte) 16)) {
                    // dbCount starts at -1, so it ends as the number of occupied rows minus one,
                    // the highest rowIndex allowed; three occupied rows give 2.
                    int dbCount = -1;
                    for (int idx = 0; idx < game.table.rows; ++idx) {
                        if (game.table.rowIds[idx] >= 0) {
                            ++dbCount;
                        }
                    }
                    if (game.rowIndex > 0) {
                        game.rowIndex--;
                    }
                    // selectedIndex follows rowIndex, and the prototype of the newly selected row
                    // sets innerMax, with innerIndex back at 0.
                    game.selectedIndex = game.rowIndex;
                    int curRow = game.table.rowIds[game.selectedIndex];
                    Settings proto = game.findProto(game.protos.dataIds[curRow], game.units.stats[game.selectedIndex][13]);
                    game.innerMax = proto.keys.length - 1;
                    game.innerIndex = 0;
                }
                else if (input.isHeld((byte) 17)) {
                    // Same counting as for key 16; here it bounds the upward step.
                    int dbCount = -1;
                    for (int idx = 0; idx < game.table.rows; ++idx) {
                        if (game.table.rowIds[idx] >= 0) {
                            ++dbCount;
                        }
                    }
                    if (game.rowIndex < dbCount) {
                        game.rowIndex = game.rowIndex + 1;
                    }
                    game.selectedIndex = game.rowIndex;
                    int curRow = game.table.rowIds[game.selectedIndex];
                    Settings proto = game.findProto(game.protos.dataIds[curRow], game.units.stats[game.selectedIndex][13]);
                    game.innerMax = proto.keys.length - 1;
                    game.innerIndex = 0;
                }
                else if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    game.modeTicks = 0;
                    game.mode = 21;
                }
                // Key 13 is tested outside the else-if chain, so it returns to the menu even when
                // another key was handled on the same tick, overriding for example the move to
                // mode 21.
                if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 2;
                }
                break;
            case 9:
                game.modeTicks++;
                // Keys 14 and 15 step sizeIndex over 0..sizeMax without wrapping, and only when
                // there are at least two items to choose from.
                if (input.isHeld((byte) 14) && game.sizeMax > 0) {
                    game.holdTicks = 0;
                    if (game.sizeIndex > 0) {
                        game.sizeIndex--;
                    } else {
                        game.sizeIndex = 0;
                    }
                }
                else if (input.isHeld((byte) 15) && game.sizeMax > 0) {
                    game.holdTicks = 0;
                    if (game.sizeIndex < game.sizeMax) {
                        game.sizeIndex++;
                    } else {
                        game.sizeIndex = game.sizeMax;
                    }
                }
                else if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 4;
                }
                else if ((input.isHeld((byte) 18) || input.isHeld((byte) 12)) && game.sizeMax >= 0) {
                    int[] slotItems = game.slotItems(game.subIndex);
                    int itemAt = slotItems[game.sizeIndex]; // 设置待装备的item
                    int id = itemAt;
                    int hero = game.table.rowIds[game.selectedIndex];
                    if (!game.canPlace(hero, itemAt)) {
                        game.modeTicks = 0;
                        game.mode = 24;
                    }
                    else if (game.itemDb.reqLevels[id] > game.table.rowData[game.selectedIndex][13]) { // 等级不满足装备要求
                        game.modeTicks = 0;
                        game.mode = 22;
                    }
                    else {
                        game.placeItem(game.table.rowIds[game.selectedIndex], slotItems[game.sizeIndex], game.subIndex);
                        game.modeTicks = 0;
                        game.mode = 4;
                    }
                }
                break;
            case 10:
                game.modeTicks++;
                // Mode 10 wraps kindIndex over 0..kindMax, the action list built in mode 5.
                if (input.isHeld((byte) 14)) {
                    if (game.kindIndex == 0) {
                        game.kindIndex = game.kindMax;
                    } else {
                        game.kindIndex--;
                    }
                }
                else if (input.isHeld((byte) 15)) {
                    if (game.kindIndex == game.kindMax) {
                        game.kindIndex = 0;
                    } else {
                        game.kindIndex++;
                    }
                }
                else if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 5;
                }
                else if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    // kinds[kindIndex] holds the action code assigned in mode 5, not the item's
                    // own kind.
                    int itemIdx = game.listItemsByType(game.groupIndex)[game.itemIndex];
                    int idx = itemIdx;
                    game.modeTicks = 0;
                    switch (game.kinds[game.kindIndex]) {
                        case 0:
                            // Codes 0 and 1 both go to the target picker, mode 13, over rows
                            // 0..maxIndex; the code is read again there to choose the effect.
                            game.bonusMax = game.maxIndex;
                            game.bonusIndex = 0;
                            game.mode = 13;
                            break;
                        case 1:
                            game.bonusMax = game.maxIndex;
                            game.bonusIndex = 0;
                            game.mode = 13;
                            break;
                        case 2:
                            // Codes 2 and 3 open the pick screen with the chosen item already in
                            // slot 0 and the cursor on slot 1. Putting an id into pickedIds is
                            // paired with adjustItem, and taking it out again with releaseItem, as
                            // in modes 11 and 16.
                            game.mode = 11;
                            game.setSlotsFill(game.pickedIds, -1);
                            game.pickedIds[0] = itemIdx;
                            game.adjustItem(itemIdx, 1);
                            game.pickPos = 1;
                            break;
                        case 3:
                            game.mode = 11;
                            game.setSlotsFill(game.pickedIds, -1);
                            game.pickedIds[0] = itemIdx;
                            game.adjustItem(itemIdx, 1);
                            game.pickPos = 1;
                            break;
                        case 4: {
                            // Code 4 calls adjustItem on the item and adds amounts[item] of the
                            // money item to the bag, then clamps itemIndex to the refreshed list.
                            game.adjustItem(itemIdx, 1);
                            game.addItemToBag(game.getMoneyId(), game.itemDb.amounts[idx], false);
                            game.lastIndex = game.listItemsByType(game.groupIndex).length - 1;
                            // If the list shrank below the cursor, the cursor wraps to 0; e.g.
                            // length 3 with itemIndex 2 becoming length 2 gives lastIndex 1 and
                            // itemIndex 0. An empty list gives -1.
                            if (game.lastIndex >= 0 && game.itemIndex > game.lastIndex) {
                                game.itemIndex = 0;
                            } else if (game.lastIndex < 0) {
                                game.itemIndex = -1;
                            }
                            game.mode = 5;
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 11:
                game.modeTicks++;
                // pickPos moves over 0..pickMax without wrapping.
                if (input.isHeld((byte) 14) && game.pickPos > 0) {
                    --game.pickPos;
                }
                else if (input.isHeld((byte) 15) && game.pickPos < game.pickMax) {
                    ++game.pickPos;
                }
                else if (input.isHeld((byte) 13)) {
                    // Cancelling releases every pick slot from 0 to pickMax and empties it before
                    // returning to the menu.
                    for (int k = 0; k <= game.pickMax; ++k) {
                        game.releaseItem(game.pickedIds[k], 1);
                        game.pickedIds[k] = -1;
                    }
                    game.modeTicks = 0;
                    game.mode = 2;
                }
                else if (input.isHeld((byte) 18)) {
                    int someFlag = -1;
                    int savedVal = -1;
                    int firstFound = -1;
                    // The first filled slot decides which single list is offered. This applies
                    // only when that slot is not the one being filled; otherwise all three lists
                    // are shown.
                    for (int n = 0; n <= game.pickMax; ++n) {
                        if (game.pickedIds[n] >= 0) {
                            firstFound = n;
                            savedVal = game.pickedIds[n];
                            break;
                        }
                    }
                    if (savedVal >= 0 && firstFound != game.pickPos) {
                        game.lists = new int[1][];
                        // The first picked item's kind or flags choose one list: kind 0 gets
                        // kind-1 items, kind 3 with filterA gets sellableItems, filterM gets
                        // kind-0 items, anything else an empty list. labelA and labelB hold one
                        // entry for each list.
                        if (game.itemDb.kinds[savedVal] == 0) {
                            game.lists[0] = game.itemsByKind(1);
                            game.labelA = new int[1];
                            game.labelB = new int[1];
                            game.labelA[0] = 28;
                            game.labelB[0] = 23;
                        } else if (game.itemDb.kinds[savedVal] == 3 && game.itemDb.hasFlag(savedVal, game.itemDb.filterA)) {
                            game.lists[0] = game.sellableItems();
                            game.labelA = new int[1];
                            game.labelB = new int[1];
                            game.labelA[0] = 25;
                            game.labelB[0] = 8;
                        } else if (game.itemDb.hasFlag(savedVal, game.itemDb.filterM)) {
                            game.lists[0] = game.itemsByKind(0);
                            game.labelA = new int[1];
                            game.labelB = new int[1];
                            game.labelA[0] = 27;
                            game.labelB[0] = 18;
                        } else {
                            game.lists[0] = new int[0];
                        }
                    } else {
                        // With no earlier pick, or when the cursor is on that pick, all three
                        // lists are offered, with labelA and labelB entries in the same order as
                        // the lists.
                        game.lists = new int[3][];
                        game.lists[0] = game.sellableItems();
                        game.lists[1] = game.itemsByKind(1);
                        game.lists[2] = game.itemsByKind(0);

                        game.labelA = new int[3];
                        game.labelB = new int[3];
                        game.labelA[0] = 25;
                        game.labelA[1] = 28;
                        game.labelA[2] = 27;
                        game.labelB[0] = 8;
                        game.labelB[1] = 23;
                        game.labelB[2] = 18;
                    }

                    // The list screen starts on the first list, with listIndex -1 when that list
                    // is empty.
                    game.listGroup = 0;
                    if (game.lists[game.listGroup].length > 0) {
                        game.listIndex = 0;
                    } else {
                        game.listIndex = -1;
                    }
                    game.modeTicks = 0;
                    game.mode = 16;
                } else if (input.isHeld((byte) 12)) {
                    // Combining starts only when every slot 0..pickMax holds an id; otherwise the
                    // key does nothing.
                    boolean allFilled = true;
                    for (int L = 0; L <= game.pickMax; ++L) {
                        if (game.pickedIds[L] < 0) {
                            allFilled = false;
                            break;
                        }
                    }
                    if (allFilled) {
                        game.modeTicks = 0;
                        game.mode = 17;
                    }
                }
                break;
            case 12:
                game.modeTicks++;
                if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 6;
                }
                else if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    // chosenGroup keeps the confirmed cursor, applyGroup acts on it, and mode 27
                    // shows the result.
                    game.chosenGroup = game.groupCursor;
                    game.applyGroup(game.chosenGroup);
                    game.modeTicks = 0;
                    game.mode = 27;
                }
                break;
            case 13:
            {
                game.modeTicks++;
                // The target cursor bonusIndex wraps over 0..bonusMax, which mode 10 set to
                // maxIndex.
                if (input.isHeld((byte) 14)) {
                    if (game.bonusIndex == 0) {
                        game.bonusIndex = game.bonusMax;
                    } else {
                        game.bonusIndex--;
                    }
                }
                else if (input.isHeld((byte) 15)) {
                    if (game.bonusIndex == game.bonusMax) {
                        game.bonusIndex = 0;
                    } else {
                        game.bonusIndex++;
                    }
                }
                else if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 10;
                }
                else if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    // rowId comes from table.rowIds at bonusIndex, while the level and once-flag
                    // checks read table.rowData at the same bonusIndex.
                    int rowId = game.table.rowIds[game.bonusIndex];
                    int itemId = game.listItemsByType(game.groupIndex)[game.itemIndex];
                    // prepareUse runs before any action code is checked, so it also runs when a
                    // check below rejects the use.
                    game.itemDb.prepareUse(game, itemId);
                    switch (game.kinds[game.kindIndex]) {
                        case 0: {
                            // Code 0: a level requirement above the target's column 13 shows mode
                            // 23. A filterOnce item on a row whose column 0 is already above 0
                            // returns to the list without using the item.
                            if (game.itemDb.reqLevels[itemId] > game.table.rowData[game.bonusIndex][13]) {
                                game.modeTicks = 0;
                                game.mode = 23;
                                break;
                            }
                            if (game.itemDb.hasFlag(itemId, game.itemDb.filterOnce) && game.table.rowData[game.bonusIndex][0] > 0) {
                                game.modeTicks = 0;
                                game.mode = 5;
                                break;
                            }
                            // Column 0 marks that a filterOnce item has been used on this row;
                            // that is what the check above reads.
                            if (game.itemDb.hasFlag(itemId, game.itemDb.filterOnce)) {
                                game.table.rowData[game.bonusIndex][0] = 1;
                            }
                            // One four-line array is filled twice: first with the use texts, then
                            // with the hit texts. Each time only the last line is formatted for
                            // the target row, and each set is passed to showNotice.
                            String[] lines = new String[4];
                            lines[0] = game.itemTable.useText;
                            lines[1] = game.itemTable.useSub;
                            lines[2] = game.itemTable.useDetail;
                            lines[3] = game.itemTable.useDesc;
                            lines[3] = game.formatForRow(lines[3], game.bonusIndex);
                            game.showNotice(lines, game.bonusIndex, game.itemDb.hasFlag(itemId, game.itemDb.filterNotice));
                            lines[0] = game.itemTable.hitText;
                            lines[1] = game.itemTable.hitSub;
                            lines[2] = game.itemTable.hitDetail;
                            lines[3] = game.itemTable.hitDesc;
                            lines[3] = game.formatForRow(lines[3], game.bonusIndex);
                            game.showNotice(lines, game.bonusIndex, game.itemDb.hasFlag(itemId, game.itemDb.filterNotice));
                            // The item is taken only after both notices were shown.
                            game.adjustItem(itemId, 1);
                            game.modeTicks = 0;
                            game.mode = 5;
                            break;
                        }
                        case 1:
                            // Code 1 checks canPlace (failure shows mode 25) and then the level
                            // (failure shows mode 23) before applyItem.
                            if (!game.canPlace(rowId, itemId)) {
                                game.modeTicks = 0;
                                game.mode = 25;
                                break;
                            }
                            if (game.itemDb.reqLevels[itemId] > game.table.rowData[game.bonusIndex][13]) {
                                game.modeTicks = 0;
                                game.mode = 23;
                                break;
                            }
                            game.applyItem(rowId, itemId);
                            game.modeTicks = 0;
                            game.mode = 5;
                            break;
                        case 2:
                            game.modeTicks = 0;
                            game.mode = 11;
                            break;
                        case 3:
                            game.modeTicks = 0;
                            game.mode = 11;
                            break;
                        case 4:
                            // Code 4 here does the same as code 4 in mode 10: adjustItem on the
                            // item, then its amount of the money item added to the bag.
                            game.adjustItem(itemId, 1);
                            game.addItemToBag(game.getMoneyId(), game.itemDb.amounts[itemId], false);
                            game.modeTicks = 0;
                            game.mode = 5;
                            break;
                        default:
                            break;
                    }
                    // The list bounds are refreshed after every confirm, including rejected ones,
                    // so itemIndex stays valid when the list shrank.
                    game.lastIndex = game.listItemsByType(game.groupIndex).length - 1;
                    if (game.lastIndex >= 0 && game.itemIndex > game.lastIndex) {
                        game.itemIndex = 0;
                    } else if (game.lastIndex < 0) {
                        game.itemIndex = -1;
                    }
                }
                break;
            }
            case 14:
                game.modeTicks++;
                // actionIndex wraps over 0..actionMax.
                if (input.isHeld((byte) 14)) {
                    if (game.actionIndex == 0) {
                        game.actionIndex = game.actionMax;
                    } else {
                        game.actionIndex--;
                    }
                }
                else if (input.isHeld((byte) 15)) {
                    if (game.actionIndex == game.actionMax) {
                        game.actionIndex = 0;
                    } else {
                        game.actionIndex++;
                    }
                }
                else if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 4;
                }
                else if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    switch (game.actionIndex) {
                        // Action 0 shows mode 15, which returns to mode 4 on key 13, 18 or 12.
                        // Action 1 opens the picker only when items exist for the slot. Action 2
                        // clears the slot at once.
                        case 0:
                            game.modeTicks = 0;
                            game.mode = 15;
                            break;
                        case 1:
                            game.sizeMax = game.slotItems(game.subIndex).length - 1;
                            if (game.sizeMax >= 0) {
                                game.sizeIndex = 0;
                                game.modeTicks = 0;
                                game.mode = 9;
                            }
                            break;
                        case 2:
                            game.clearSlot(game.table.rowIds[game.selectedIndex], game.subIndex);
                            game.modeTicks = 0;
                            game.mode = 4;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 15:
                game.modeTicks++;
                if (input.isHeld((byte) 13) || input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    game.modeTicks = 0;
                    game.mode = 4;
                }
                break;
            case 16:
                game.modeTicks++;
                // Keys 16 and 17 wrap listGroup over all lists and reset listIndex; with only one
                // list both stay at 0.
                if (input.isHeld((byte) 16)) {
                    if (game.listGroup == 0) {
                        game.listGroup = game.lists.length - 1;
                    } else {
                        game.listGroup--;
                    }
                    if (game.lists[game.listGroup].length > 0) {
                        game.listIndex = 0;
                    } else {
                        game.listIndex = -1;
                    }
                }
                else if (input.isHeld((byte) 17)) {
                    if (game.listGroup == game.lists.length - 1) {
                        game.listGroup = 0;
                    } else {
                        game.listGroup++;
                    }
                    if (game.lists[game.listGroup].length > 0) {
                        game.listIndex = 0;
                    } else {
                        game.listIndex = -1;
                    }
                }
                else if (input.isHeld((byte) 14) && game.lists[game.listGroup].length > 0) {
                    if (game.listIndex == 0) {
                        game.listIndex = game.lists[game.listGroup].length - 1;
                    } else {
                        game.listIndex--;
                    }
                }
                else if (input.isHeld((byte) 15) && game.lists[game.listGroup].length > 0) {
                    if (game.listIndex == game.lists[game.listGroup].length - 1) {
                        game.listIndex = 0;
                    } else {
                        game.listIndex++;
                    }
                }
                else if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 11;
                    game.listIndex = -1; // 重置
                }
                else if ((input.isHeld((byte) 18) || input.isHeld((byte) 12)) && game.listIndex >= 0) {
                    int saveId = game.lists[game.listGroup][game.listIndex];
                    game.releaseItem(game.pickedIds[game.pickPos], 1);
                    game.pickedIds[game.pickPos] = saveId;
                    game.adjustItem(saveId, 1);
                    game.modeTicks = 0;
                    game.mode = 11;
                    game.listIndex = -1;
                }
                break;
            case 17:
            {
                game.modeTicks++;
                // Combining uses both picked ids, so only slots 0 and 1 are read here.
                if (input.isHeld((byte) 12) || input.isHeld((byte) 18)) {
                    int ok = 0;
                    int dst = game.pickedIds[0];
                    int src = game.pickedIds[1];
                    // When neither pick has kind 0, the result comes from the pairs table. Row 2
                    // holds results; rows 0 and 1 hold the two inputs.
                    if (game.itemDb.kinds[dst] != 0 && game.itemDb.kinds[src] != 0) {

                        game.pickedFound = false;
                        // Pass idx looks for the first pick in pairs[idx] and the second in the
                        // other row at the same position, so the order of the picks does not
                        // matter. With row 0 {5, 7}, row 1 {9, 5} and row 2 {20, 21}, picks 5 and
                        // 9 match at position 0 on pass 0, and picks 9 and 5 match at position 0
                        // on pass 1; both give 20.
                        for (int idx = 0; ok == 0 && idx <= game.pickMax; ++idx) {
                            int next = (idx + 1) % 2;
                            // indexOf is called with a start position that moves past each hit
                            // whose partner does not match; a negative result ends the scan of
                            // that row. Ids are compared as shorts.
                            for (int pos = 0; (pos = game.indexOf(game.pairs[idx], (short) game.pickedIds[0], pos)) >= 0; ++pos) {
                                if (game.pairs[next][pos] == (short) game.pickedIds[1]) {
                                    ok = 1;
                                    game.pickedId = game.pairs[2][pos];
                                    game.pickedFound = true;
                                    break;
                                }
                            }
                        }
                        // Only a match produces a result item; without one, the picks are emptied
                        // below and nothing is released.
                        if (game.pickedFound) {
                            game.releaseItem(game.pickedId, 1);
                        }
                    } else {
                        // Otherwise base is the kind-0 pick (the first slot unless the second has
                        // kind 0) and other is the item whose chance value is looked up.
                        int base = dst;
                        int other = src;
                        if (game.itemDb.kinds[src] == 0) {
                            base = src;
                            other = dst;
                        }

                        int amount = 0;
                        // amount is the moneyValues entry whose key equals other's id; the last
                        // matching key wins, and no match leaves 0.
                        for (int entry = 0; entry < game.moneyKeys.length; ++entry) {
                            if (game.itemDb.ids[other] == game.moneyKeys[entry]) {
                                amount = game.moneyValues[entry];
                            }
                        }
                        // On success a leading '+' followed by one digit is read as the current
                        // level, raised by one and capped at 3. "+1Blade" becomes "+2Blade", a
                        // plain "Blade" becomes "+1Blade", and "+3Blade" stays "+3Blade".
                        if (game.chance(amount, 100)) {
                            int level = 0;
                            String title = game.itemDb.titles[base].toString().trim();
                            if (title.charAt(0) == 43) {
                                level = game.parseIntOr(title.substring(1, 2));
                                title = title.substring(2);
                            }
                            level = Math.min(level + 1, 3);
                            title = "" + "+" + level + title;
                            int id = game.findItemByName(title);
                            // When no item has the built name, base's own id is used as the result
                            // and pickedFound is false.
                            if (id < 0) {
                                game.pickedId = game.itemDb.ids[base];
                                game.pickedFound = false;
                            } else {
                                game.pickedId = id;
                                game.pickedFound = true;
                            }
                        } else {
                            // On failure the result is the base name with any two-character "+n"
                            // prefix removed, and pickedFound is false.
                            String title = game.itemDb.titles[base].toString();
                            if (title.charAt(0) == 43) {
                                title = title.substring(2);
                            }
                            game.pickedId = game.findItemByName(title);
                            game.pickedFound = false;
                        }
                        game.releaseItem(game.pickedId, 1);
                    }
                    // After either path both pick slots are emptied and mode 18 shows the result;
                    // mode 18 returns to 11 and clears pickedId.
                    game.setSlotsFill(game.pickedIds, -1);
                    game.pickPos = 0;
                    game.modeTicks = 0;
                    game.mode = 18;
                } else if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 11;
                }
                break;
            }
            case 18:
                game.modeTicks++;
                if (input.isHeld((byte) 18) || input.isHeld((byte) 12) || input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 11;
                    game.pickedId = -1;
                }
                break;
            case 19:
            {
                game.modeTicks++;
                // Key 13 is tested outside the chain below, so on tabs before tabMax the tab
                // handling still runs on the same tick and can replace mode 7 with another mode.
                if (input.isHeld((byte) 13)) {
                    game.warned = false;
                    game.modeTicks = 0;
                    game.mode = 7;
                }
                // On tabs before tabMax, modeTicks is reset on every tick, so it does not grow
                // while this dialog stays open.
                if (game.tab < game.tabMax) {
                    // Tab 0 confirms only with key 12. tryDailyReward returning 1 leads to mode 20
                    // and 0 to the shop; any other value keeps the dialog open.
                    if (game.tab == 0 && (input.isHeld((byte) 12))) {
                        int result = game.tryDailyReward(game.cursorPos);
                        if (result == 1) {
                            game.warned = false;
                            game.mode = 20;
                        } else if (result == 0) {
                            game.warned = false;
                            game.mode = 7;
                        }
                    } else if (game.tab == 1 &&
                               (input.isHeld((byte) 18) || input.isHeld((byte) 12))) {
                        game.useItem(game.cursorPos);
                        game.mode = 7;
                    }
                    game.modeTicks = 0;
                    break;
                }
                // The last tab pays totalCost, the price times multiple worked out in mode 28. A
                // shortfall leads to mode 20; otherwise releaseItem gets the item and multiple,
                // adjustItem gets the money id and totalCost, and the quantity is reset to 1.
                if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    if (game.currentItemCount() - game.totalCost < 0) {
                        game.modeTicks = 0;
                        game.mode = 20;
                    } else {
                        int itemId = game.idList()[game.cursorPos];
                        game.releaseItem(itemId, game.multiple);
                        game.adjustItem(game.getMoneyId(), game.totalCost);
                        game.totalCost = 0;
                        game.multiple = 1;
                        game.modeTicks = 0;
                        game.mode = 7;
                    }
                }
                break;
            }
            case 20:
                game.modeTicks++;
                // Mode 20 returns to the shop on key 18, 12 or 13.
                if (input.isHeld((byte) 18) || input.isHeld((byte) 12) || input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 7;
                }
                break;
            case 21:
            {
                game.modeTicks++;
                // The row's data id is replaced by the chosen key, cast through byte so a value
                // outside -128..127 wraps, e.g. 200 becomes -56. The prototype is then looked up
                // again so innerIndex and innerMax match the new id.
                if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    int endId = game.table.rowIds[game.rowIndex];
                    Settings proto = game.findProto(game.protos.dataIds[endId], game.units.stats[game.rowIndex][13]);
                    game.protos.dataIds[endId] = (short) ((byte) proto.keys[game.innerIndex]);
                    proto = game.findProto(game.protos.dataIds[endId], game.units.stats[game.rowIndex][13]);
                    if (proto.keys.length > 0) {
                        game.innerIndex = 0;
                        game.innerMax = proto.keys.length - 1;
                    } else {
                        game.innerIndex = -1;
                        game.innerMax = proto.keys.length - 1;
                    }
                    // Each item held in the row's slots is released and the slot set to -1, so the
                    // converted row keeps no items.
                    for (int L = 0; L < game.protos.slots[endId].length; ++L) {
                        short itemId = game.protos.slots[endId][L];
                        if (itemId >= 0) {
                            game.releaseItem(itemId, 1);
                            game.protos.slots[endId][L] = -1;
                        }
                    }
                    game.clearNewFlags();
                    game.modeTicks = 0;
                    game.mode = 26;
                } else if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 8;
                }
                break;
            }
            // Reached from mode 9 when the level check fails; the picker keeps its sizeIndex.
            case 22: // 装备等级不满足，返回选择
                game.modeTicks++;
                if (input.isHeld((byte) 18) || input.isHeld((byte) 12) || input.isHeld((byte) 13)) {
                    game.mode = 9;
                    game.modeTicks = 0;
                }
                break;
            // Reached from a rejected level check in mode 13; returns to the item list.
            case 23:
                game.modeTicks++;
                if (input.isHeld((byte) 18) || input.isHeld((byte) 13) || input.isHeld((byte) 12)) {
                    game.modeTicks = 0;
                    game.mode = 5;
                }
                break;
            // Reached from mode 9 when canPlace fails; returns to the picker.
            case 24:
                game.modeTicks++;
                if (input.isHeld((byte) 18) || input.isHeld((byte) 12) || input.isHeld((byte) 13)) {
                    game.mode = 9;
                    game.modeTicks = 0;
                }
                break;
            // Reached from mode 13 when canPlace fails; returns to the item list.
            case 25:
                game.modeTicks++;
                if (input.isHeld((byte) 18) || input.isHeld((byte) 13) || input.isHeld((byte) 12)) {
                    game.modeTicks = 0;
                    game.mode = 5;
                }
                break;
            case 26:
            {
                game.modeTicks++;
                // Going back to mode 8 recomputes innerIndex and innerMax from the prototype of
                // the selected row, which mode 21 may have changed; selectedIndex equals the
                // rowIndex used there.
                if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    game.modeTicks = 0;
                    game.mode = 8;
                    int curRow = game.table.rowIds[game.selectedIndex];
                    Settings proto = game.findProto(game.protos.dataIds[curRow], game.units.stats[game.selectedIndex][13]);
                    game.innerMax = proto.keys.length - 1;
                    if (proto.keys.length > 0) {
                        game.innerIndex = 0;
                        game.innerMax = proto.keys.length - 1;
                    } else {
                        game.innerIndex = -1;
                        game.innerMax = proto.keys.length - 1;
                    }
                }
                break;
            }
            case 27:
                game.modeTicks++;
                // Result screen after applyGroup; returns to the group list.
                if (input.isHeld((byte) 18) || input.isHeld((byte) 12) || input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 6;
                }
                break;
            case 28: // 选择购买数量
                game.modeTicks++;
                if (input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 7;
                }
                else if (input.isHeld((byte) 16)) {
                    game.qtyFrameA = 1;
                    if (game.multiple > 1) {
                        game.multiple--;
                    }
                    int itemId = game.idList()[game.cursorPos];
                    game.totalCost = game.itemDb.prices[itemId] * game.multiple;
                }
                else if (input.isHeld((byte) 17)) {
                    game.qtyFrameB = 1;
                    if (game.multiple < game.maxMultiple) {
                        game.multiple++;
                    }
                    int itemId = game.idList()[game.cursorPos];
                    game.totalCost = game.itemDb.prices[itemId] * game.multiple;
                }
                else if (input.isHeld((byte) 18) || input.isHeld((byte) 12)) {
                    // multiple never drops below 1 through key 16 here, so confirm normally leads
                    // to mode 19; 0 would return to the shop.
                    if (game.multiple > 0) {
                        game.mode = 19;
                    } else {
                        game.mode = 7;
                    }
                    game.modeTicks = 0;
                }
                break;
            case 29:
                // Mode 29 returns to the shop on key 18, 12 or 13.
                game.modeTicks++;
                if (input.isHeld((byte) 18) || input.isHeld((byte) 12) || input.isHeld((byte) 13)) {
                    game.modeTicks = 0;
                    game.mode = 7;
                }
                break;
            default:
                break;
        }

        // Runs once per call after every mode, whichever branch ran, so the keys tested with
        // isHeld on this tick are cleared before the next update.
        input.clearHeld();
    }
}
