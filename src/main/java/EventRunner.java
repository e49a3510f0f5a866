/*
 * Runs the scripted events of a tile-map game screen: scripts whose trigger conditions match are
 * queued by id, and runActions interprets each one's opcode stream to show messages, change map
 * objects, move actors or the camera, switch maps, start battles and grant items. tick is the
 * per-frame entry; it settles pending purchases, waits out pauses and transitions, steps walks and
 * scrolls in screen states 412 and 414, and otherwise calls processPending. The queue, program
 * counter and operand cursors all live on the shared GameScreen, so a script that returns -2
 * resumes at its next opcode on a later tick. Moves go through computeMove, which tests chain
 * neighbours for overlap and can sidestep an obstacle through resolveCollision.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class EventRunner {

    /**
     * Supplies the canvas that is repainted synchronously during loads and the MIDlet whose
     * platformRequest opcode 25 uses.
     */
    GameThread host = null;
    /**
     * Shared game state; every method here reads and writes its fields instead of keeping state in
     * this class.
     */
    GameScreen game = null;
    /**
     * Key state; conditions query it in two ways, isActive in checkPrecondition and isHeld in
     * checkCondition and tick.
     */
    KeyState flags = null;

    /**
     * Wires the screen's helper controllers before any event runs; build this runner only after
     * game and keys exist.
     */
    public EventRunner(GameThread host, GameScreen game, KeyState keys) {
        this.host = host;
        this.game = game;
        this.flags = keys;
        // The transition controller is created only when absent, and transitions and transition
        // then refer to the same object.
        if (this.game.transitions == null) {
            this.game.transitions = new TransitionController(this.game);
            this.game.transition = this.game.transitions;
        }
        // Preference slot 1 is what opcode 20 tests before calling startFadeIn, so while it stays
        // true every opcode 20 starts a fade-in.
        this.game.transitionPreferences[1] = true;
        this.game.transitionIndex = 8;
        // loadingScreen is the battle controller that sendBatch later hands battle lists to
        // through startTurnWithEscape.
        this.game.loadingScreen = new BattleController(host, this.game, this.flags);
        this.game.shop = new BattleRenderer(this.game);
        this.game.overlayScreen = new InputStateMachine(host, this.game, this.flags);
    }

    /**
     * Runs queued scripts until one blocks or the queue drains. When the queue is empty and the
     * screen is in state 401, 403 or 411, it instead scans every script in order, queues each one
     * whose conditions pass and runs it at once. The scan stops at the first script that blocks,
     * and the blocked script is left queued for the next tick.
     */
    public final void processPending() {
        if (this.game.queueCount > 0) {
            // getQueueEntry gives -1 once the queue is empty, and runActions passes that straight
            // back, so this loop ends on -1 (drained) or -2 (a script is waiting); finished
            // scripts dequeue themselves inside runActions.
            while (true) {
                int next = runActions(getQueueEntry(this.game.queueHead));
                if (next < 0) {
                    break;
                }
            }
        } else if (this.game.queueCount <= 0 && (this.game.screenState == 401 || this.game.screenState == 403 || this.game.screenState == 411)) {
            boolean blocked = false;
            // Scripts are tested in array order, so an earlier matching script runs before any
            // later one can be checked.
            for (int i = 0; !blocked && i < this.game.scripts.length; i++) {
                ScriptEntry action = this.game.scripts[i];
                if (checkConditions(action)) {
                    // A script's count field serves as its id; runActions maps it back to the
                    // entry through scriptIndex.
                    enqueue(action.count);
                    int next;
                    // Runs the newly queued script, plus any script it queues through opcode 8,
                    // until the queue empties or something blocks.
                    do {
                        next = runActions(getQueueEntry(this.game.queueHead));
                    } while (next >= 0);
                    // -2 means a message, move, pause or transition is pending, so no further
                    // scripts are checked this tick; the first branch of this method resumes the
                    // queue next time.
                    if (next == -2) {
                        blocked = true;
                    }
                }
            }
        }
        // idleTicks counts idle ticks in state 401 and stops at 3, since it only increments while
        // it is 2 or less. Messages, pauses and moves reset it to 0, and checkConditions needs it
        // to be at least 2 for scripts in blockedIds. Because the scan runs before this increment,
        // such a script can fire no earlier than the third idle tick after a reset.
        if (this.game.screenState == 401 && this.game.pauseMs == 0 && this.game.queueCount <= 0) {
            if (this.game.idleTicks <= 2) {
                this.game.idleTicks++;
            }
        }
    }
    
    /**
     * Matches held keys against the key sequences in GameScreen.cursorGrid: cursorCol is the
     * position in a sequence and cursorRow the row being matched. Completing a row shows a text
     * and grants items or money, and any wrong key or a finished sequence resets both cursors to
     * 0.
     */
    public final void handleCursor() {
        // With no key held the method returns at once, so gaps between presses never break a
        // sequence.
        if (!flags.anyHeld()) {
            return;
        }
        // Below column 8 a press only counts when row 0's key for that column is held as well.
        if (this.game.cursorCol >= 8 || flags.isHeld(GameScreen.cursorGrid[0][this.game.cursorCol])) {
            int activeRow = -1;
            int rowCount = GameScreen.cursorGrid.length;
            // Rows are searched upward from the current row, so once the match has moved to a
            // later row it can never go back to an earlier one.
            for (int row = this.game.cursorRow; row < rowCount; row++) {
                if (flags.isHeld(GameScreen.cursorGrid[row][this.game.cursorCol])) {
                    this.game.cursorRow = row;
                    activeRow = row;
                    break;
                }
            }
            // No row has a held key at this column, so the sequence is broken and both cursors
            // start over.
            if (activeRow >= 0) {
                // The last key of the matched row completes it; any earlier key just advances the
                // column.
                if (this.game.cursorCol == GameScreen.cursorGrid[activeRow].length - 1) {
                    // The reward is placed at the current object's coordinates, taken from
                    // map.width and map.height, which this class treats as x and y.
                    short cx = this.game.map.width[this.game.map.getCurrentIndex()];
                    short cy = this.game.map.height[this.game.map.getCurrentIndex()];
                    // Row 0 only shows a text, centred by subtracting half its pixel width from x.
                    if (activeRow == 0) {
                        String note = "o(∩_∩)o";
                        this.game.addFloatText(note, 0, cx - (this.game.font.stringWidth(note) >> 1), cy);
                    } else if (activeRow == 16) {
                        this.game.addFloatText("x y w 的神秘礼包！", this.game.textColor, cx, cy);
                        // Row 16 picks a random item index; the range test below guards the array
                        // reads because the money fallback also uses this index.
                        int index = this.game.randomBelow(this.game.itemTable.keys.length);
                        if (index >= 0 && index < this.game.itemTable.keys.length) {
                            byte flag = this.game.itemTable.itemFlags[index];
                            // One of that item goes into giftSlot only when its flag is 0, its
                            // count is positive and its name contains a plus sign, and the method
                            // then returns early with the cursors reset.
                            if (flag == 0 && this.game.itemTable.itemCounts[index] > 0) {
                                if (this.game.itemTable.names[index].toString().indexOf("+") != -1) {
                                    this.game.addFloatText(this.game.itemTable.names[index].toString(), 16711935, cx, cy);
                                    this.game.giveItem(cx, cy, this.game.itemTable.keys[index], 1, this.game.giftSlot);
                                    this.game.cursorCol = 0;
                                    this.game.cursorRow = 0;
                                    return;
                                }
                            }
                        }
                        // Otherwise the reward is money worth ten times the index, for example
                        // index 23 gives 230.
                        int value = index * 10;
                        this.game.addFloatText(this.game.itemTable.unitName + " x " + value, this.game.textColor, cx, cy);
                        this.game.giveItem(cx, cy, this.game.getMoneyId(), value, 0);
                    } else {
                        // Every other row pays money worth 100 times its row number, so completing
                        // row 5 gives 500.
                        int value = activeRow * 100;
                        this.game.addFloatText(this.game.itemTable.unitName + " x " + value, 0, cx, cy);
                        this.game.giveItem(cx, cy, this.game.getMoneyId(), value, 0);
                    }
                    this.game.cursorCol = 0;
                    this.game.cursorRow = 0;
                } else {
                    this.game.cursorCol++;
                }
            } else {
                this.game.cursorCol = 0;
                this.game.cursorRow = 0;
            }
        } else {
            this.game.cursorCol = 0;
            this.game.cursorRow = 0;
        }
    }

    /**
     * Per-frame update. It first handles key 12 (a level reload, or a purchase confirmation while
     * one is pending) and key 13 (purchase cancel). Otherwise, unless a transition is running, it
     * waits out a timed pause, steps a scripted walk or camera scroll, and in states 401, 403 and
     * 411 runs the script queue.
     */
    public final void tick() {
        // elapsed counts frames only while the message box is running; addMessages resets it when
        // a fresh box is opened.
        if (this.game.messageBox.running) {
            this.game.messageBox.elapsed++;
        }
        if (!this.game.buyPending && !this.game.shipPending) {
            // Key 12 with no purchase pending reloads the level with the transition visible. Each
            // repaint followed by serviceRepaints forces a paint to finish before the next step,
            // so the transition frame is on screen during the blocking load and the new level is
            // drawn before the transition is switched off.
            if (flags.isHeld((byte) 12)) {
                this.game.sound.release();
                this.game.transitions.setEnabled(true);
                ((Canvas) host.canvas).repaint();
                ((Canvas) host.canvas).serviceRepaints();
                this.game.loadLevel();
                this.game.songName = this.game.nextSong;
                this.game.sound.play(this.game.nextSong);
                ((Canvas) host.canvas).repaint();
                ((Canvas) host.canvas).serviceRepaints();
                this.game.transitions.setEnabled(false);
            } else if (!this.game.transitions.running) {
                // A timed pause from opcode 21 holds all script and movement processing. The tick
                // that sees the end time only clears pauseMs, so scripts resume on the following
                // tick.
                if (this.game.pauseMs > 0) {
                    this.game.idleTicks = 0;
                    if (System.currentTimeMillis() >= this.game.pauseEnd) {
                        this.game.pauseMs = 0;
                    }
                } else {
                    // Only states 401, 403 and 411 reach processPending; 412 and 414 return after
                    // stepping a move, and any other state returns at once.
                    switch (this.game.screenState) {
                        case 401:
                            handleCursor();
                            break;
                        case 403:
                        case 411:
                            break;
                        case 412:
                        case 414:
                            this.game.idleTicks = 0;
                            boolean stopX = false;
                            boolean stopY = false;
                            boolean stopZ = false;
                            // moverIndex below 0 means the camera itself is moving (set by opcode
                            // 11 and by applyMove with target 0/1).
                            if (this.game.moverIndex < 0) {
                                // No actor: scroll the camera towards the target
                                boolean settledMove = true;
                                // Each axis moves at most stepSpeed per tick toward its target;
                                // with the camera at x 100, target 130 and speed 6, x is reached
                                // after five ticks.
                                if (this.game.targetX > this.game.cameraX) {
                                    this.game.moveCamera(Math.min(this.game.stepSpeed, this.game.targetX - this.game.cameraX), 0);
                                } else if (this.game.targetX < this.game.cameraX) {
                                    this.game.moveCamera(-Math.min(this.game.stepSpeed, this.game.cameraX - this.game.targetX), 0);
                                } else {
                                    stopX = true;
                                }
                                if (this.game.targetY > this.game.cameraY) {
                                    this.game.moveCamera(0, Math.min(this.game.stepSpeed, this.game.targetY - this.game.cameraY));
                                } else if (this.game.targetY < this.game.cameraY) {
                                    this.game.moveCamera(0, -Math.min(this.game.stepSpeed, this.game.cameraY - this.game.targetY));
                                } else {
                                    stopY = true;
                                }
                                // Clamps the camera to 0..mapWidth-viewWidth. A clamp counts as
                                // arrival on that axis, so a target outside the map still ends the
                                // move instead of leaving it running forever.
                                int safeX = Math.max(0, Math.min(this.game.mapWidth - this.game.viewWidth, this.game.cameraX));
                                if (this.game.cameraX != safeX) {
                                    this.game.setCameraX(safeX);
                                    stopX = true;
                                }
                                int safeY = Math.max(0, Math.min(this.game.mapHeight - this.game.viewHeight, this.game.cameraY));
                                if (this.game.cameraY != safeY) {
                                    this.game.setCameraY(safeY);
                                    stopY = true;
                                }
                                // State 401 is restored only after both axes have arrived, which
                                // lets processPending resume the script that blocked on this move.
                                if (stopX && stopY && settledMove) {
                                    this.game.screenState = 401;
                                }
                                return;
                            } else {
                                // Actor walk: for x, y and layer (stored in map.padding) this
                                // computes a sign and a step of at most stepSpeed. An actor at x
                                // 50 with target 40 and speed 4 gets signX -1 and deltaX 4.
                                int signX = 1;
                                int signY = 1;
                                int signZ = 1;
                                int deltaX = 0;
                                int deltaY = 0;
                                int deltaZ = 0;
                                int sprite = this.game.moverIndex;
                                if (this.game.targetX > this.game.map.width[sprite]) {
                                    signX = 1;
                                    deltaX = Math.min(this.game.stepSpeed, this.game.targetX - this.game.map.width[sprite]);
                                } else if (this.game.targetX < this.game.map.width[sprite]) {
                                    signX = -1;
                                    deltaX = Math.min(this.game.stepSpeed, this.game.map.width[sprite] - this.game.targetX);
                                } else {
                                    stopX = true;
                                }
                                if (this.game.targetY > this.game.map.height[sprite]) {
                                    signY = 1;
                                    deltaY = Math.min(this.game.stepSpeed, this.game.targetY - this.game.map.height[sprite]);
                                } else if (this.game.targetY < this.game.map.height[sprite]) {
                                    signY = -1;
                                    deltaY = Math.min(this.game.stepSpeed, this.game.map.height[sprite] - this.game.targetY);
                                } else {
                                    stopY = true;
                                }
                                if (this.game.targetLayer > this.game.map.padding[sprite]) {
                                    signZ = 1;
                                    deltaZ = Math.min(this.game.stepSpeed, this.game.targetLayer - this.game.map.padding[sprite]);
                                } else if (this.game.targetLayer < this.game.map.padding[sprite]) {
                                    signZ = -1;
                                    deltaZ = Math.min(this.game.stepSpeed, this.game.map.padding[sprite] - this.game.targetLayer);
                                } else {
                                    stopZ = true;
                                }
                                // Without free movement only one axis moves at a time
                                if (!this.game.freeMove) {
                                    if (deltaX != 0) {
                                        deltaY = 0;
                                        deltaZ = 0;
                                    } else if (deltaY != 0) {
                                        deltaZ = 0;
                                    }
                                }
                                // Objects of kind 3 also turn to face their walking direction.
                                // Codes 4/6 mean negative/positive x and 2/8 negative/positive y,
                                // the same codes map.sizes uses elsewhere, and x takes priority
                                // over y.
                                if (this.game.map.kind[sprite] == 3) {
                                    short slot = this.game.map.refs[sprite];
                                    int axis = -1;
                                    if (!stopX) {
                                        if (signX < 0) {
                                            axis = 4;
                                        } else {
                                            axis = 6;
                                        }
                                    } else if (!stopY) {
                                        if (signY < 0) {
                                            axis = 2;
                                        } else {
                                            axis = 8;
                                        }
                                    }
                                    short dirValue = -1;
                                    // moveKind 1 and 2 pick different per-prototype tables for
                                    // each direction; any other moveKind, or no moving axis,
                                    // leaves dirValue at -1 and the facing unchanged.
                                    switch (axis) {
                                        case 2:
                                            if (this.game.moveKind == 1) {
                                                dirValue = this.game.protos.dirs[slot];
                                            } else if (this.game.moveKind == 2) {
                                                dirValue = this.game.protos.tags[slot];
                                            }
                                            break;
                                        case 4:
                                            if (this.game.moveKind == 1) {
                                                dirValue = this.game.protos.anims[slot];
                                            } else if (this.game.moveKind == 2) {
                                                dirValue = this.game.protos.bases[slot];
                                            }
                                            break;
                                        case 6:
                                            if (this.game.moveKind == 1) {
                                                dirValue = this.game.protos.scores[slot];
                                            } else if (this.game.moveKind == 2) {
                                                dirValue = this.game.protos.clans[slot];
                                            }
                                            break;
                                        case 8:
                                            if (this.game.moveKind == 1) {
                                                dirValue = this.game.protos.health[slot];
                                            } else if (this.game.moveKind == 2) {
                                                dirValue = this.game.protos.kinds[slot];
                                            }
                                            break;
                                    }
                                    if (dirValue >= 0 && slot >= 0) {
                                        // setItemState with value type 3 stores the frame in
                                        // protos.speeds for this slot and updates map.sizes when
                                        // it matches a moveKind 1 table.
                                        setItemState(0, 0, slot, 3, dirValue);
                                    }
                                }
                                if (!stopX || !stopY || !stopZ) {
                                    // resolve is false, so computeMove skips edge and collision
                                    // checks and scripted walks pass through other objects and the
                                    // map border.
                                    moveAndCollide(this.game.currentMap, this.game.moverIndex, this.game.currentMap, signX, signY, signZ, deltaX, deltaY, deltaZ, false);
                                }
                                // All three axes must be at their targets before state 401 returns
                                // and the waiting script can continue.
                                if (stopX && stopY && stopZ) {
                                    this.game.screenState = 401;
                                }
                                return;
                            }
                        default:
                            return;
                    }
                    // Reached only from states 401, 403 and 411, and never during a pause or a
                    // running transition.
                    processPending();
                }
            }
        } else if (flags.isHeld((byte) 12)) {
            String selectedName = this.game.itemTable.names[this.game.itemTable.tokenItem].toString();
            if (this.game.buyPending) {
                boolean bought = false;
                String itemName = this.game.paymentMode ? "黄金飞龙" : "大雕的牌照";
                int costIndex = this.game.findItemByName(itemName);
                this.game.needCount = this.game.itemTable.costs[costIndex] / this.game.smsPrice;
                int flagSlot = 2;
                // Progress is stored in flag slot 2 for this purchase and slot 3 for the other, so
                // paid requests survive a restart or a cancel until the total is reached.
                this.game.currentCount = this.game.loadFlags(flagSlot);
                // Only a request that sendPaymentSms reports as sent increments the count; the
                // count is saved at once only when more than one request is needed.
                if (this.game.sendPaymentSms(this.game.paymentCode, "12", this.game.smsPrice)) {
                    this.game.currentCount++;
                    if (this.game.needCount > 1) {
                        this.game.waitingForMore = true;
                        this.game.saveFlags(this.game.currentCount, flagSlot);
                    }
                }
                // Once enough requests are counted, the counter is reset and saved as 0 so a later
                // purchase starts afresh, and waitingForMore is cleared.
                if (this.game.currentCount >= this.game.needCount) {
                    bought = true;
                    this.game.currentCount = 0;
                    this.game.saveFlags(this.game.currentCount, flagSlot);
                    this.game.waitingForMore = false;
                }
                if (bought) {
                    // releaseItem runs for both the bought item and tokenItem, which the success
                    // message names as a bonus.
                    this.game.releaseItem(costIndex, 1);
                    this.game.releaseItem(this.game.itemTable.tokenItem, 1);
                    showMessage("购买" + itemName + "成功！请按＃骑乘。附送" + selectedName + "一颗（集齐一定数量的" + selectedName + "可到商城第二页兑换神兵）。");
                    this.game.buyPending = false;
                }
            }
            if (this.game.shipPending) {
                boolean bought = false;
                String itemName = this.game.paymentMode ? "采集精灵" : "船夫的旧船票";
                int costIndex = this.game.findItemByName(itemName);
                this.game.needCount = this.game.itemTable.costs[costIndex] / this.game.smsPrice;
                int flagSlot = 3;
                this.game.currentCount = this.game.loadFlags(flagSlot);
                if (this.game.sendPaymentSms(this.game.paymentCode, "13", this.game.smsPrice)) {
                    this.game.currentCount++;
                    if (this.game.needCount > 1) {
                        this.game.waitingForMore = true;
                        this.game.saveFlags(this.game.currentCount, flagSlot);
                    }
                }
                if (this.game.currentCount >= this.game.needCount) {
                    bought = true;
                    this.game.currentCount = 0;
                    this.game.saveFlags(this.game.currentCount, flagSlot);
                    this.game.waitingForMore = false;
                }
                if (bought) {
                    this.game.releaseItem(costIndex, 1);
                    this.game.releaseItem(this.game.itemTable.tokenItem, 1);
                    showMessage("购买" + itemName + "成功！" + itemName + "已经激活，快去试试吧！附送" + selectedName + "一颗（集齐一定数量的" + selectedName + "可到商城第二页兑换神兵）。");
                    this.game.shipPending = false;
                }
            }
        } else if (flags.isHeld((byte) 13)) {
            this.game.buyPending = false;
            this.game.shipPending = false;
            this.game.waitingForMore = false;
        }
    }
    
    /**
     * Returns the script id stored at a queue position, or -1 when the queue is absent or empty.
     * The index is not wrapped here, and callers pass queueHead, which finishAction keeps in
     * range.
     */
    public int getQueueEntry(int index) {
        if (this.game.queue != null && this.game.queueCount > 0) {
            return this.game.queue[index];
        }
        return -1;
    }
    
    /**
     * Hands a list of battle entries to the battle controller after switching currentState to 500,
     * then loads skill resources.
     */
    public void sendBatch(int[] scriptIds, int[] negate, int[] spriteIds, int[] targetValues, boolean withInventory) {
        this.game.currentState = 500;
        this.game.loadingScreen.startTurnWithEscape(scriptIds, negate, spriteIds, targetValues, withInventory);
        new ResourceLoader(this.game).loadSkills();
    }
    
    /**
     * Shows one modal message with no face or extra value; it opens a box or is appended to the
     * one already showing.
     */
    public void showMessage(String text) {
        StringBuffer[] messages = new StringBuffer[1];
        messages[0] = new StringBuffer(text);
        addMessages(true, false, 1, null, null, messages);
    }
    
    /**
     * Adds count messages to the message box and sets state 403. When the box already holds texts,
     * the new ones are appended after them, and elapsed is not reset; for example, 2 old and 3 new
     * give arrays of 5 with the new entries at 2 to 4. texts must have at least count entries, and
     * so must face and value when they are not null; a null array fills each new slot with -1.
     */
    public void addMessages(boolean modal, boolean autoClose, int count, byte[] face, short[] value, StringBuffer[] texts) {
        this.game.screenState = 403;
        this.game.messageBox.modal = modal;
        this.game.messageBox.autoClose = autoClose;
        int baseLen = 0;
        if (this.game.messageBox.texts != null && this.game.messageBox.texts.length > 0) {
            baseLen = this.game.messageBox.texts.length;
            int totalLen = baseLen + count;
            StringBuffer[] newTexts = new StringBuffer[totalLen];
            byte[] newFaces = new byte[totalLen];
            short[] newValues = new short[totalLen];
            for (int i = 0; i < baseLen; i++) {
                newTexts[i] = this.game.messageBox.texts[i];
                newFaces[i] = this.game.messageBox.faces[i];
                newValues[i] = this.game.messageBox.extras[i];
            }
            this.game.messageBox.texts = newTexts;
            this.game.messageBox.faces = newFaces;
            this.game.messageBox.extras = newValues;
        } else {
            this.game.messageBox.elapsed = 0;
            this.game.messageBox.texts = new StringBuffer[count];
            this.game.messageBox.faces = new byte[count];
            this.game.messageBox.extras = new short[count];
        }
        int totalLen = baseLen + count;
        int srcIndex = 0;
        for (int i = baseLen; i < totalLen; i++) {
            if (face == null) {
                this.game.messageBox.faces[i] = -1;
            } else {
                this.game.messageBox.faces[i] = face[srcIndex];
            }
            if (value == null) {
                this.game.messageBox.extras[i] = -1;
            } else {
                this.game.messageBox.extras[i] = value[srcIndex];
            }
            this.game.messageBox.texts[i] = texts[srcIndex];
            srcIndex++;
        }
        this.game.messageBox.refresh();
    }
    
    // Interprets the opcodes of a script; returns -2 when execution has to wait
    public int runActions(int queueIndex) {
        // -1 comes from an empty queue and is returned unchanged, ending the caller's loop.
        if (queueIndex < 0) {
            return -1;
        }
        // The argument is a script id from the queue, mapped to its entry through scriptIndex.
        ScriptEntry action = this.game.scripts[this.game.scriptIndex[queueIndex]];
        int result = queueIndex;
        // markRunning sets the script's done flag to 1; finishAction sets it to 2 when the last
        // opcode has run.
        markRunning(action.count);
        int opCount = action.longData.length;
        // Resumes at programCounter. The operand cursors charPos, shortPos, intPos and stringPos
        // also persist on game, so each opcode must consume exactly its own operands from
        // charData, keys, ids and names, in the same order, or every later operand is misread.
        while (result >= 0 && this.game.programCounter < opCount) {
            switch (action.longData[this.game.programCounter]) {
                case 0:
                {
                    // Message opcode: modal and autoClose flags, a count, then a face byte, a
                    // short extra and a text for each message. It does not block, so later opcodes
                    // run in the same call while the box is shown.
                    boolean modal = action.charData[this.game.charPos++] == 1;
                    boolean autoClose = action.charData[this.game.charPos++] == 1;
                    short messageCount = action.keys[this.game.shortPos++];
                    byte[] faces = new byte[messageCount];
                    short[] extras = new short[messageCount];
                    StringBuffer[] texts = new StringBuffer[messageCount];
                    for (int i = 0; i < messageCount; i++) {
                        faces[i] = action.charData[this.game.charPos++];
                        extras[i] = action.keys[this.game.shortPos++];
                        texts[i] = new StringBuffer();
                        texts[i] = action.names[this.game.stringPos++];
                    }
                    addMessages(modal, autoClose, messageCount, faces, extras, texts);
                    this.game.idleTicks = 0;
                    break;
                }
                case 1:
                {
                    byte type = action.charData[this.game.charPos++];
                    byte value = action.charData[this.game.charPos++];
                    int mapId = (int) action.keys[this.game.shortPos++];
                    int defaultIndex = (int) action.keys[this.game.shortPos++];
                    byte stateValue = action.charData[this.game.charPos++];
                    int data = (int) action.keys[this.game.shortPos++];
                    // When checkConditions matched the script against an object the player is
                    // facing, the current map and that found object replace the encoded map and
                    // index. The operands above are still read so the cursors stay aligned.
                    if (action.nullIndex >= 0) {
                        mapId = this.game.currentMap;
                        defaultIndex = (int) action.dataIndex;
                    } else if (action.mapIndex >= 0) {
                        mapId = this.game.currentMap;
                        defaultIndex = (int) action.byteIndex;
                    } else if (action.lineIndex >= 0) {
                        mapId = this.game.currentMap;
                        defaultIndex = (int) action.forIndex;
                    }
                    setObjectState(type, (int) value, mapId, defaultIndex, stateValue, data);
                    break;
                }
                case 2:
                {
                    byte type = action.charData[this.game.charPos++];
                    byte value = action.charData[this.game.charPos++];
                    int index = (int) action.keys[this.game.shortPos++];
                    byte valueType = action.charData[this.game.charPos++];
                    int data = (int) action.keys[this.game.shortPos++];
                    setItemState(type, value, index, valueType, data);
                    break;
                }
                case 3:
                {
                    // Move opcode: eleven operands passed positionally to applyMove as target
                    // type, target index, map id, mode, speed, three signs and three values. Modes
                    // 1 and 2 make applyMove return false, so the script blocks until tick
                    // finishes the walk.
                    int posX = (int) action.keys[this.game.shortPos++];
                    int posY = (int) action.keys[this.game.shortPos++];
                    int posZ = (int) action.keys[this.game.shortPos++];
                    byte moveType = action.charData[this.game.charPos++];
                    int speed = (int) action.keys[this.game.shortPos++];
                    byte stopX = action.charData[this.game.charPos++];
                    byte stopY = action.charData[this.game.charPos++];
                    byte stopZ = action.charData[this.game.charPos++];
                    int minW = (int) action.keys[this.game.shortPos++];
                    int midH = (int) action.keys[this.game.shortPos++];
                    int maxL = (int) action.keys[this.game.shortPos++];
                    if (!applyMove(posX, posY, posZ, moveType, speed, stopX, stopY, stopZ, minW, midH, maxL)) {
                        result = -2;
                    }
                    break;
                }
                case 4:
                    this.game.messageBox.open();
                    break;
                case 5:
                    this.game.messageBox.close();
                    break;
                case 6:
                    this.game.messageBox.clear();
                    break;
                case 7:
                    this.game.messageBox.advance();
                    break;
                // Queues the script id chosen by the message box and blocks. The queue is first-in
                // first-out, so the current script finishes first, or its next opcode runs first
                // if more remain.
                case 8:
                    enqueue(this.game.messageBox.nextIndex());
                    result = -2;
                    break;
                case 9:
                {
                    // Battle list: a count, then for each entry two bytes and two shorts, passed
                    // to sendBatch without inventory.
                    int count = (int) action.keys[this.game.shortPos++];
                    int[] script = new int[count];
                    int[] spriteList = new int[count];
                    int[] negate = new int[count];
                    int[] targets = new int[count];
                    for (int i = 0; i < count; i++) {
                        script[i] = (int) action.charData[this.game.charPos++];
                        spriteList[i] = (int) action.charData[this.game.charPos++];
                        negate[i] = (int) action.keys[this.game.shortPos++];
                        targets[i] = (int) action.keys[this.game.shortPos++];
                    }
                    sendBatch(script, spriteList, negate, targets, false);
                    break;
                }
                case 10:
                {
                    // Reads a count and steps over one byte and one short per option without
                    // acting on them, keeping the cursors aligned.
                    int options = (int) action.keys[this.game.shortPos++];
                    for (int i = 0; i < options; i++) {
                        this.game.charPos++;
                        this.game.shortPos++;
                    }
                    break;
                }
                // Centres the camera on the current object by targeting its position minus half
                // the view size; for example, x 500 with a view 240 wide gives a target x of 380.
                // It scrolls at 6 per tick in state 414 and blocks until tick reaches the target.
                // Opcode values with no case, such as 12, consume no operands.
                case 11:
                    result = -2;
                    this.game.moverIndex = -1;
                    this.game.freeMove = true;
                    {
                        int player = this.game.map.getCurrentIndex();
                        this.game.targetX = this.game.map.width[player] - (this.game.viewWidth >> 1);
                        this.game.targetY = this.game.map.height[player] - (this.game.viewHeight >> 1);
                        this.game.targetLayer = this.game.map.padding[player];
                    }
                    this.game.stepSpeed = 6;
                    this.game.screenState = 414;
                    break;
                case 13:
                {
                    // Reads a target list, switches to state 600 in mode 1 and paints once before
                    // the resource loads, so the new state is on screen while loading blocks.
                    int count = (int) action.keys[this.game.shortPos++];
                    this.game.targets = new int[count];
                    for (int i = 0; i < count; i++) {
                        this.game.targets[i] = (int) action.keys[this.game.shortPos++];
                    }
                    this.game.inCutscene = true;
                    this.game.currentState = 600;
                    this.game.mode = 1;
                    ((Canvas) host.canvas).repaint();
                    ((Canvas) host.canvas).serviceRepaints();
                    ResourceLoader resources = new ResourceLoader(this.game);
                    int sceneCount = this.game.state.stateA.length;
                    // Queues resource ids for every scene entry and for each party unit with a
                    // valid id, then loads them before the targets are applied.
                    for (int i = 0; i < sceneCount; i++) {
                        resources.addIdUnique(this.game.state.stateA[i]);
                    }
                    for (int i = 0; i < this.game.units.playerCount; i++) {
                        int id = this.game.units.unitIds[i];
                        if (id >= 0) {
                            resources.addIdShort(this.game.protos.goals[id]);
                            resources.addIdShort(this.game.protos.lives[id]);
                            resources.addIdShort(this.game.protos.powers[id]);
                        }
                    }
                    resources.loadOrzDetails(false);
                    resources.loadPicImages();
                    this.game.setTargets(this.game.targets);
                    break;
                }
                case 14:
                    this.game.currentState = 600;
                    this.game.mode = 1;
                    break;
                case 15:
                {
                    // Drop table: a type, min and max ints for an overall chance, a guaranteed
                    // drop count, one byte that is only read, and an entry count. Each entry then
                    // has a value type byte, an item short and two ints.
                    byte type = action.charData[this.game.charPos++];
                    int minCount = (int) action.ids[this.game.intPos++];
                    int maxCount = (int) action.ids[this.game.intPos++];
                    byte randomItem = action.charData[this.game.charPos++];
                    byte size = action.charData[this.game.charPos++];
                    int sizeCount = (int) action.keys[this.game.shortPos++];
                    // successAll decides once whether the list rolls at all; each entry then gets
                    // its own chance(end, 1000000) roll.
                    boolean successAll = this.game.chance(minCount, maxCount);
                    int added = 0;
                    for (int i = 0; i < sizeCount; i++) {
                        byte valueType = action.charData[this.game.charPos++];
                        int index = (int) action.keys[this.game.shortPos++];
                        int start = action.ids[this.game.intPos++];
                        int end = action.ids[this.game.intPos++];
                        boolean fixed = false;
                        // Force the remaining drops once the guaranteed count can no longer be reached otherwise
                        if ((randomItem - added) > 0 && (sizeCount - i) <= (randomItem - added)) {
                            fixed = true;
                        }
                        if (fixed || successAll) {
                            boolean success = this.game.chance(end, 1000000);
                            if (fixed || success) {
                                added++;
                                // Value type 1 turns start into a random amount of at least 1
                                // instead of a fixed amount.
                                if (valueType == 1) {
                                    start = Math.max(1, this.game.randomBelow(start));
                                }
                                this.game.giveItem(this.game.map.width[this.game.map.getCurrentIndex()], this.game.map.height[this.game.map.getCurrentIndex()], index, start, type);
                            }
                        }
                    }
                    break;
                }
                case 16:
                {
                    // For each entry: an NPC id short, a value int and a chance short out of 1000
                    // that decides whether setNpcValue runs.
                    int crolCount = (int) action.keys[this.game.shortPos++];
                    for (int i = 0; i < crolCount; i++) {
                        int npcId = (int) action.keys[this.game.shortPos++];
                        int value = action.ids[this.game.intPos++];
                        int chance = (int) action.keys[this.game.shortPos++];
                        if (this.game.chance(chance, 1000)) {
                            this.game.setNpcValue(npcId, value);
                        }
                    }
                    break;
                }
                case 17:
                    // Steps over one byte and one string without acting on them.
                    this.game.charPos++;
                    this.game.stringPos++;
                    break;
                case 18:
                {
                    int keyId = (int) action.keys[this.game.shortPos++];
                    int itemId = (int) action.keys[this.game.shortPos++];
                    this.game.setNpcPosition(keyId, itemId);
                    break;
                }
                case 19:
                {
                    // Clears the NPC's items, removes it from the fight list and drops it from
                    // saved NPC data, in that order.
                    int npc = (int) action.keys[this.game.shortPos++];
                    this.game.clearNpcItems(npc);
                    this.game.removeFightNpc(npc);
                    this.game.unsaveNpc(npc);
                    break;
                }
                case 20:
                {
                    // Each listed short sets its transition preference to true, except 11, which
                    // clears preference 3. The index must be within transitionPreferences. Items
                    // 0, 1 and 6 make the opcode block until the transition stops running;
                    // otherwise running is cleared and the script continues.
                    int count = (int) action.keys[this.game.shortPos++];
                    boolean transitionStarted = false;
                    for (int i = 0; i < count; i++) {
                        int item = (int) action.keys[this.game.shortPos];
                        if (item == 0 || item == 1 || item == 6) {
                            transitionStarted = true;
                        }
                        if (item == 11) {
                            this.game.transitionPreferences[3] = false;
                        } else {
                            this.game.transitionPreferences[item] = true;
                        }
                        this.game.shortPos++;
                    }
                    // Preference 0 starts a fade-out and preference 1 a fade-in; both can start in
                    // the same call. Preference 7 clears preferences 4 and 8.
                    if (this.game.transitionPreferences[0]) {
                        this.game.transitions.startFadeOut();
                    }
                    if (this.game.transitionPreferences[1]) {
                        this.game.transitions.startFadeIn();
                    }
                    if (this.game.transitionPreferences[7]) {
                        this.game.transitionPreferences[4] = false;
                        this.game.transitionPreferences[8] = false;
                    }
                    if (transitionStarted) {
                        this.game.transitions.running = true;
                        result = -2;
                    } else {
                        this.game.transitions.running = false;
                    }
                    break;
                }
                case 21:
                    // Pause in milliseconds from a short operand, so at most 32767. A negative
                    // value leaves pauseMs not above 0, and tick does not wait.
                    this.game.pauseMs = action.keys[this.game.shortPos++];
                    this.game.pauseEnd = System.currentTimeMillis() + this.game.pauseMs;
                    result = -2;
                    break;
                case 22:
                    // Only marks the purchase as pending; tick handles confirmation with key 12
                    // and cancellation with key 13.
                    this.game.buyPending = true;
                    break;
                case 23:
                    this.game.shipPending = true;
                    break;
                case 24:
                {
                    int min = (int) action.keys[this.game.shortPos++];
                    int max = (int) action.keys[this.game.shortPos++];
                    this.game.randomRange(min, max);
                    break;
                }
                case 25:
                {
                    StringBuffer url = null;
                    // Asks the platform to handle the string operand, such as opening it; a
                    // ConnectionNotFoundException is only printed, and the cursor advances either
                    // way.
                    url = action.names[this.game.stringPos];
                    try {
                        ((MIDlet) host.canvas.midlet).platformRequest(url.toString());
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                    this.game.stringPos++;
                    break;
                }
            }
            // The counter advances after a blocking opcode too, so that opcode is not run again
            // when the script resumes.
            this.game.programCounter++;
        }
        // A finished script is dequeued even when its last opcode blocked, and the -2 result is
        // still returned so callers stop.
        if (this.game.programCounter >= action.longData.length) {
            finishAction(queueIndex);
        }
        return result;
    }

    // Appends to the ring buffer of pending scripts, growing it when full
    public void enqueue(int scriptId) {
        // The ring is created lazily with queueCapacity slots and an empty head.
        if (this.game.queue == null) {
            this.game.queue = new short[this.game.queueCapacity];
            this.game.queueHead = 0;
            this.game.queueCount = 0;
        }
        int capacity = this.game.queue.length;
        // When full, the ring is unrolled into a larger array with the head at 0. For example,
        // capacity 4, head 2 and count 4 become q2, q3, q0, q1 followed by four free slots, and
        // the new entry lands at index 4.
        if (this.game.queueCount >= capacity) {
            short[] newQueue = new short[capacity + this.game.queueCapacity];
            int dst = 0;
            for (int i = this.game.queueHead; i < capacity; i++) {
                newQueue[dst++] = this.game.queue[i];
            }
            for (int i = 0; i < this.game.queueHead; i++) {
                newQueue[dst++] = this.game.queue[i];
            }
            this.game.queueHead = 0;
            this.game.queue = newQueue;
            capacity = this.game.queue.length;
        }
        // Ids are stored as short, so they must fit in 16 bits.
        this.game.queue[(this.game.queueHead + this.game.queueCount) % capacity] = (short) scriptId;
        this.game.queueCount++;
    }
    
    /**
     * Checks the player's box against encounter triggers on the current map and starts a battle
     * from the first one selected. Nothing runs within 7000 ms of lastTime or when there are no
     * triggers.
     */
    public void checkHitTrigger() {
        if (System.currentTimeMillis() - this.game.lastTime < 7000L) {
            return;
        }
        int triggerCount = this.game.triggers.length;
        if (triggerCount <= 0) {
            return;
        }
        int player = this.game.map.playerIndex;
        int[] playerRect = this.game.map.getRect(this.game, player);
        if (playerRect == null) {
            return;
        }
        int[] candidates = new int[triggerCount];
        int candidateCount = 0;
        int selected = -1;
        // Kind 1000 triggers fire on contact and end the scan at the first hit with a sprite.
        // Triggers below 1000 are gathered as random candidates, and any above 1000 are ignored.
        for (int i = 0; selected < 0 && i < triggerCount; i++) {
            if (this.game.triggers[i].kind < 1000 && this.game.triggers[i].mapId == this.game.currentMap) {
                candidates[candidateCount++] = i;
            }
            if (this.game.triggers[i].kind == 1000) {
                // A trigger is a box centred at cx, cy with size cw by ch, and the player's box
                // must overlap it strictly on the same layer. For example, cx 100 and cw 40 span
                // 80 to 120, and a player spanning 115 to 130 overlaps.
                if (this.game.triggers[i].mapId == this.game.currentMap
                        && playerRect[0] < this.game.triggers[i].cx + (this.game.triggers[i].cw >> 1)
                        && playerRect[2] > this.game.triggers[i].cx - (this.game.triggers[i].cw >> 1)
                        && playerRect[1] < this.game.triggers[i].cy + (this.game.triggers[i].ch >> 1)
                        && playerRect[3] > this.game.triggers[i].cy - (this.game.triggers[i].ch >> 1)
                        && playerRect[4] == this.game.triggers[i].layer) {
                    if (this.game.triggers[i].sprite >= 0) {
                        selected = i;
                    }
                }
            }
        }
        // Candidates are tried in map order; the first that passes randomChanceOf(kind) and
        // overlaps is selected.
        for (int i = 0; selected < 0 && i < candidateCount; i++) {
            int idx = candidates[i];
            if (this.game.randomChanceOf(this.game.triggers[idx].kind)
                && playerRect[0] < this.game.triggers[idx].cx + (this.game.triggers[idx].cw >> 1)
                && playerRect[2] > this.game.triggers[idx].cx - (this.game.triggers[idx].cw >> 1)
                && playerRect[1] < this.game.triggers[idx].cy + (this.game.triggers[idx].ch >> 1)
                && playerRect[3] > this.game.triggers[idx].cy - (this.game.triggers[idx].ch >> 1)
                && playerRect[4] == this.game.triggers[idx].layer
                && this.game.triggers[idx].sprite >= 0) {
                selected = idx;
            }
        }
        if (selected >= 0) {
            // The battle gets between minCount and maxCount entries, each with the trigger's
            // sprite and frame, and is sent with inventory.
            int sprites = this.game.randomRange(this.game.triggers[selected].minCount, this.game.triggers[selected].maxCount);
            int[] zero = new int[sprites];
            int[] idx = new int[sprites];
            int[] sprite = new int[sprites];
            int[] value = new int[sprites];
            for (int i = 0; i < sprites; i++) {
                zero[i] = 0;
                idx[i] = i;
                sprite[i] = this.game.triggers[selected].sprite;
                value[i] = this.game.triggers[selected].frame;
            }
            sendBatch(zero, idx, sprite, value, true);
        }
    }
    
    /**
     * Moves an object using computeMove's result and records its new position. Any nonzero sign
     * means relative mode, where position gains sign times step; all-zero signs mean absolute
     * mode, where the returned values become the position. Returns true when any of the three
     * returned steps or coordinates is nonzero.
     */
    public boolean moveAndCollide(int typeId, int objectIndex, int targetMap, int signX, int signY, int signZ, int speedX, int speedY, int speedZ, boolean resolve) {
        boolean bounced = false;
        int objIdx = objectIndex;
        int[] adjusted = computeMove(objectIndex, signX, signY, signZ, speedX, speedY, speedZ, resolve);
        boolean pendingFlip = false;
        for (int i = 0; i < 6; i++) {
            if (adjusted[i] != 0 && i < 3) {
                pendingFlip = true;
            }
        }
        for (int i = 3; i < 6; i++) {
            if (adjusted[i] != 0) {
                bounced = true;
                // A kind 3 object faces the way it actually moved: 4 or 6 for x and 2 or 8 for y.
                // When both move, y is applied last and wins.
                if (pendingFlip && this.game.map.kind[objIdx] == 3) {
                    int side = objIdx;
                    if (i == 3) {
                        if (adjusted[0] < 0) {
                            this.game.map.sizes[side] = 4;
                        } else if (adjusted[0] > 0) {
                            this.game.map.sizes[side] = 6;
                        }
                    } else if (i == 4) {
                        if (adjusted[1] < 0) {
                            this.game.map.sizes[side] = 2;
                        } else if (adjusted[1] > 0) {
                            this.game.map.sizes[side] = 8;
                        }
                    }
                }
            }
        }
        if (pendingFlip) {
            this.game.map.width[objIdx] += adjusted[0] * adjusted[3];
            this.game.map.height[objIdx] += adjusted[1] * adjusted[4];
            this.game.map.padding[objIdx] += adjusted[2] * adjusted[5];
        } else {
            this.game.map.width[objIdx] = (short) adjusted[3];
            this.game.map.height[objIdx] = (short) adjusted[4];
            this.game.map.padding[objIdx] = (short) adjusted[5];
        }
        // The camera is recentred after every move, scripted or not.
        this.game.centerCamera();
        // The new position is recorded as a visible event keyed by map type and object index, so
        // addEvent replaces any earlier record for the same object; records for the player are
        // dropped there.
        SlotRecord rec = new SlotRecord();
        rec.spriteId = (short) typeId;
        rec.tileX = (short) objectIndex;
        rec.rotation = -1;
        rec.tileY = -1;
        rec.visible = true;
        rec.frame = (short) targetMap;
        rec.width = this.game.map.width[objIdx];
        rec.height = this.game.map.height[objIdx];
        rec.alpha = this.game.map.padding[objIdx];
        addEvent(rec);
        return bounced;
    }
    
    /**
     * Applies a scripted move in one of three modes set by mapValue. Mode 0 acts at once,
     * switching maps first when method names a different nonzero map, and returns true. Modes 1
     * and 2 only set up a walk for tick, axis by axis or free, and return false so the script
     * blocks. With targetType 0, index 0 means the player and index 1 the camera.
     */
    public boolean applyMove(int targetType, int targetIndex, int method, int mapValue, int speed, int x, int y, int z, int xValue, int yValue, int zValue) {
        boolean result = true;
        boolean moveCamera = false;
        if (mapValue == 0) {
            boolean isMap = false;
            // The map switch sets state 413, starts a slide-in and paints it before the blocking
            // loads, so the transition is visible while events, map data and images load.
            if (this.game.currentMap != method && method != 0) {
                isMap = true;
                this.game.screenState = 413;
                this.game.sound.release();
                ResourceLoader resources = new ResourceLoader(this.game);
                resources.loadTips();
                resources.readMapName(method + "");
                this.game.transitions.startSlideIn();
                ((Canvas) host.canvas).repaint();
                ((Canvas) host.canvas).serviceRepaints();
                resources.clearNewFlags();
                resources.loadEvents(method);
                resources.loadMap(method + "");
                resources.loadAllOrzDetails();
                System.gc();
                resources.loadPicImages();
            }
            if (targetType == 0) {
                if (targetIndex == 0) {
                    targetIndex = this.game.map.playerIndex;
                } else if (targetIndex == 1) {
                    moveCamera = true;
                }
            }
            // For the camera, sign 0 sets an absolute position and any other sign moves it by sign
            // times the value.
            if (moveCamera) {
                if (x == 0) {
                    this.game.setCameraX((short) xValue);
                } else {
                    this.game.moveCamera(x * xValue, 0);
                }
                if (y == 0) {
                    this.game.setCameraY((short) yValue);
                } else {
                    this.game.moveCamera(0, y * yValue);
                }
            } else {
                int type = targetType;
                if (targetType == 0) {
                    type = this.game.currentMap;
                }
                // Objects moved here go through computeMove with collision checks on, unlike the
                // walks that tick steps.
                moveAndCollide(type, targetIndex, method, x, y, z, xValue, yValue, zValue, true);
            }
            // After a map switch with a HUD, the view is rebuilt, map music starts, the slide-out
            // begins and state returns to 401.
            if (isMap && this.game.hud != null) {
                this.game.centerCamera();
                this.game.controller.sortVisibleSprites(true);
                if (this.game.currentWindow == 2 || this.game.currentWindow == 3 || this.game.currentWindow == 6 || this.game.currentWindow == 7 || this.game.currentWindow == 8) {
                    System.gc();
                }
                this.game.hud.update();
                if (this.game.currentWindow == 2 || this.game.currentWindow == 3) {
                    this.game.hud.update();
                }
                this.game.hud.refresh();
                ((Canvas) host.canvas).repaint();
                ((Canvas) host.canvas).serviceRepaints();
                this.game.songName = this.game.mapMusic;
                this.game.sound.play(this.game.mapMusic);
                this.game.transitions.startSlideOut();
                this.game.screenState = 401;
            }
        } else if (mapValue == 1) {
            result = false;
            if (targetType == 0) {
                if (targetIndex == 0) {
                    targetIndex = this.game.map.playerIndex;
                } else if (targetIndex == 1) {
                    moveCamera = true;
                }
            }
            // A camera walk uses moverIndex -1; any other target stores its object index as the
            // mover.
            if (targetType == 0 && targetIndex == 1) {
                this.game.moverIndex = -1;
            } else {
                this.game.moverIndex = targetIndex;
            }
            this.game.freeMove = false;
            this.game.targetX = xValue;
            this.game.targetY = yValue;
            // A camera target names the point to centre on, so half the view is subtracted; for
            // example, x 400 in a view 240 wide gives 280.
            if (moveCamera) {
                this.game.targetX -= this.game.viewWidth >> 1;
                this.game.targetY -= this.game.viewHeight >> 1;
            }
            this.game.targetLayer = zValue;
            // The signs passed in are not used in modes 1 and 2; tick derives them from the target
            // each step.
            this.game.stepSpeed = speed;
            this.game.screenState = 412;
        } else if (mapValue == 2) {
            result = false;
            if (targetType == 0) {
                if (targetIndex == 0) {
                    targetIndex = this.game.map.playerIndex;
                } else if (targetIndex == 1) {
                    moveCamera = true;
                }
            }
            if (targetType == 0 && targetIndex == 1) {
                this.game.moverIndex = -1;
            } else {
                this.game.moverIndex = targetIndex;
            }
            this.game.freeMove = true;
            this.game.targetX = xValue;
            this.game.targetY = yValue;
            if (moveCamera) {
                this.game.targetX -= this.game.viewWidth >> 1;
                this.game.targetY -= this.game.viewHeight >> 1;
            }
            this.game.targetLayer = zValue;
            this.game.stepSpeed = speed;
            this.game.screenState = 412;
        }
        return result;
    }
    
    // Returns {signX, signY, signZ, stepX, stepY, stepZ}; a step is cleared when the move is blocked
    public int[] computeMove(int spriteIndex, int signX, int signY, int signZ, int tileX, int tileY, int tileZ, boolean checkCollision) {
        int sprite = spriteIndex;
        int[] out = new int[6];
        out[0] = signX;
        out[1] = signY;
        out[2] = signZ;
        out[3] = tileX;
        out[4] = tileY;
        out[5] = tileZ;
        boolean moving = false;
        for (int i = 0; i < 3; i++) {
            if (out[i] != 0) {
                moving = true;
                break;
            }
        }
        // All-zero signs mean absolute placement: the values are shifted by half the object's
        // width and height, and the shift binds after the subtraction. For example, bounds 16 wide
        // and a target of 100 give 92.
        if (!moving) {
            int[] rect = this.game.map.getBounds(this.game, spriteIndex);
            if (rect != null) {
                out[3] -= rect[2] - rect[0] >> 1;
                out[4] -= rect[3] - rect[1] >> 1;
            }
            return out;
        }
        boolean hit = false;
        int deltaX = tileX * signX;
        int deltaY = tileY * signY;
        int deltaZ = tileZ * signZ;
        int[] bounds = this.game.map.getBounds(this.game, spriteIndex);
        // Without collision checks the requested step is returned unchanged, which is how tick's
        // scripted walks move.
        if (!checkCollision) {
            return out;
        }
        if (bounds != null) {
            // A step that would push the box past the map edge on the side it is moving toward is
            // zeroed. With a left edge of 2 and deltaX -4, x stays put. The z step is always
            // zeroed when collisions are checked.
            if ((bounds[0] + deltaX < 0 && out[0] < 0) || (bounds[2] + deltaX > this.game.mapWidth && out[0] > 0)) {
                out[3] = 0;
            }
            if ((bounds[1] + deltaY < 0 && out[1] < 0) || (bounds[3] + deltaY > this.game.mapHeight && out[1] > 0)) {
                out[4] = 0;
            }
            out[5] = 0;
            // Finds the sprite's position in chainIds. If it is absent, start equals the length,
            // so the scan below covers the whole chain leftward.
            int chainLength = this.game.chainIds.length;
            int i = 0;
            while (i < chainLength) {
                if (sprite == this.game.chainIds[i]) {
                    break;
                }
                i++;
            }
            int start = i;
            if (start != -1) {
                int left = start - 1;
                int right = start + 1;
                boolean useRight = false;
                i = -1;
                int target = -1;
                if (!this.game.frozen) {
                    // Check neighbours alternately to the right and left of the sprite in the chain
                    while (!hit) {
                        useRight = !useRight;
                        if (left < 0) {
                            useRight = true;
                        } else if (right >= chainLength) {
                            useRight = false;
                        }
                        int index;
                        if (!useRight) {
                            index = left;
                            left--;
                        } else {
                            index = right;
                            right++;
                        }
                        if (index < 0 || index >= chainLength) {
                            break;
                        }
                        target = this.game.chainIds[index];
                        i = this.game.map.groups[target];
                        hit = canMoveTo(spriteIndex, i, (short) deltaX, (short) deltaY, (short) deltaZ);
                    }
                }
                // A blocked move loses all its steps. resolveCollision may then pick a sidestep,
                // and the recursive call without collision checks turns it into a one-pixel move:
                // 2 up, 4 left, 6 right or 8 down.
                if (hit) {
                    out[3] = 0;
                    out[4] = 0;
                    out[5] = 0;
                    if (checkCollision && target >= 0 && i >= 0) {
                        int[] a = this.game.map.getRect(this.game, spriteIndex);
                        int[] b = this.game.map.getRect(this.game, i);
                        switch (resolveCollision(sprite, a, b, deltaX, deltaY)) {
                            case 2:
                                out = computeMove(spriteIndex, 1, -1, 1, 0, 1, 0, false);
                                break;
                            case 4:
                                out = computeMove(spriteIndex, -1, 1, 1, 1, 0, 0, false);
                                break;
                            case 6:
                                out = computeMove(spriteIndex, 1, 1, 1, 1, 0, 0, false);
                                break;
                            case 8:
                                out = computeMove(spriteIndex, 1, 1, 1, 0, 1, 0, false);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // A free step by the player in state 401 can start an encounter, but only when
                    // encounterSlot is set and the player holds none of the skillSlot item.
                    if (!this.game.frozen && spriteIndex == this.game.map.playerIndex) {
                        if (this.game.screenState == 401) {
                            if (this.game.itemTable.encounterSlot >= 0 && this.game.getItemCount(this.game.itemTable.skillSlot) == 0) {
                                checkHitTrigger();
                            }
                        }
                    }
                    // While the skillRequire item is held, every unblocked step of any object
                    // restores each party unit's first two stats by a thousandth of their base, at
                    // least 1, capped at base. For example, a base of 2500 gains 2 per step.
                    if (this.game.getItemCount(this.game.itemTable.skillRequire) > 0) {
                        for (int j = 0; j < this.game.units.playerCount; j++) {
                            if (this.game.units.unitIds[j] >= 0) {
                                int stepX = Math.max(1, this.game.units.baseStats[j][0] / 1000);
                                int stepY = Math.max(1, this.game.units.baseStats[j][1] / 1000);
                                this.game.units.stats[j][0] = Math.min(this.game.units.stats[j][0] + stepX, this.game.units.baseStats[j][0]);
                                this.game.units.stats[j][1] = Math.min(this.game.units.stats[j][1] + stepY, this.game.units.baseStats[j][1]);
                            }
                        }
                    }
                }
            }
        }
        return out;
    }
    
    /**
     * Picks a sidestep around blocker b for mover a moving along exactly one axis; diagonal or
     * zero moves give 0. Box a is shifted in place beside b on the side with the larger gap and
     * extended by the step. A direction is returned only when the shifted box stays in the map and
     * isPathClear finds no overlap; isPathClear returns true on an overlap.
     */
    public int resolveCollision(int spriteIndex, int[] a, int[] b, int left, int top) {
        if (a == null || b == null) {
            return 0;
        }
        int axes = 0;
        if (left != 0) {
            axes++;
        }
        if (top != 0) {
            axes++;
        }
        if (axes != 1) {
            return 0;
        }
        int rightGap = b[0] - a[0];
        int leftGap = a[2] - b[2];
        int bottomGap = b[1] - a[1];
        int topGap = a[3] - b[3];
        if (left == 0) {
            // Moving vertically: a positive gap from a's left edge to b's left edge puts a just
            // left of b. For example, a at 10 to 26 and b at 20 to 40 give a gap of 10 against
            // -14, so a becomes 4 to 20 and the result is 4. Equal gaps prefer this side.
            if (rightGap > 0 && rightGap >= leftGap) {
                a[0] = (short) (b[0] - (a[2] - a[0]));
                a[2] = (short) b[0];
                if (top > 0) {
                    a[3] += top;
                } else {
                    a[1] += top;
                }
                if (a[0] >= 0 && !isPathClear(spriteIndex, a)) {
                    return 4;
                }
                return 0;
            }
            if (leftGap > 0 && leftGap >= rightGap) {
                a[2] = (short) (b[2] + (a[2] - a[0]));
                a[0] = (short) b[2];
                if (top > 0) {
                    a[3] += top;
                } else {
                    a[1] += top;
                }
                if (a[2] <= this.game.mapWidth && !isPathClear(spriteIndex, a)) {
                    return 6;
                }
                return 0;
            }
        } else if (top == 0) {
            // Moving horizontally: the same test on the y edges puts a above b (2) or below it
            // (8).
            if (bottomGap > 0 && bottomGap >= topGap) {
                a[1] = (short) (b[1] - (a[3] - a[1]));
                a[3] = (short) b[1];
                if (left > 0) {
                    a[2] += left;
                } else {
                    a[0] += left;
                }
                if (a[1] >= 0 && !isPathClear(spriteIndex, a)) {
                    return 2;
                }
                return 0;
            }
            if (topGap > 0 && topGap >= bottomGap) {
                a[3] = (short) (b[3] + (a[3] - a[1]));
                a[1] = (short) b[3];
                if (left > 0) {
                    a[2] += left;
                } else {
                    a[0] += left;
                }
                if (a[3] <= this.game.mapHeight && !isPathClear(spriteIndex, a)) {
                    return 8;
                }
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * Returns true when the test box overlaps the group box of any other object. Indices are
     * scanned outward from sprite in the order +1, -1, +2, -2 and so on. When one side runs past
     * the array, the offset keeps growing on the other side, and false is returned once both are
     * exhausted.
     */
    public boolean isPathClear(int sprite, int[] test) {
        if (test == null) {
            return false;
        }
        boolean hit = false;
        int groupCount = this.game.map.groups.length;
        int sign = 1;
        if (sprite + sign >= groupCount) {
            sign = -sign;
        }
        if (sprite + sign < 0) {
            return hit;
        }
        int index = sprite + sign;
        while (!hit) {
            int id = this.game.map.groups[index];
            if (index != sprite && id >= 0) {
                int[] rect = this.game.map.getRect(this.game, id);
                if (rect == null) {
                    continue;
                }
                if (checkOverlap(test, rect) == 1) {
                    return true;
                }
            }
            sign = -sign;
            if (sign > 0) {
                sign++;
            }
            if (sprite + sign < 0) {
                sign = -sign + 1;
                if (sprite + sign >= groupCount) {
                    return hit;
                }
            } else if (sprite + sign >= groupCount) {
                sign = -sign;
                if (sprite + sign < 0) {
                    return hit;
                }
            }
            index = sprite + sign;
        }
        return hit;
    }
    
    /**
     * Keeps one pending event per map type and object index, updating an existing one in place.
     * Rotation, tileY and frame always follow the new record, but visibility and position change
     * only when the new record is visible. That keeps a state change from setObjectState, which is
     * never visible, from erasing a stored position. Player records are ignored.
     */
    public void addEvent(SlotRecord record) {
        if (record.tileX == this.game.map.playerIndex) {
            return;
        }
        boolean found = false;
        int i = 0;
        while (i < this.game.pendingEvents.size()) {
            SlotRecord existing = (SlotRecord) this.game.pendingEvents.elementAt(i);
            if (existing.spriteId == record.spriteId) {
                if (existing.tileX == record.tileX) {
                    found = true;
                    existing.spriteId = record.spriteId;
                    existing.tileX = record.tileX;
                    existing.tileY = record.tileY;
                    existing.frame = record.frame;
                    existing.rotation = record.rotation;
                    if (record.visible) {
                        existing.visible = record.visible;
                        existing.width = record.width;
                        existing.height = record.height;
                        existing.alpha = record.alpha;
                    }
                    this.game.pendingEvents.setElementAt(existing, i);
                    break;
                }
            }
            i++;
        }
        if (!found) {
            this.game.pendingEvents.addElement(record);
        }
    }
    
    /**
     * Changes the state of objects and records the change as a pending event. Value 1 removes:
     * tileY becomes -1, and on the current map the object's group is cleared. A non-negative mapId
     * equal to the current map updates the first object from index on whose group equals index. A
     * negative mapId updates every object whose kind equals its magnitude and whose refs equal
     * index; for example, -3 with index 7 hits every kind 3 object referring to 7.
     */
    public void setObjectState(int action, int value, int mapId, int index, int stateValue, int data) {
        SlotRecord rec = new SlotRecord();
        rec.spriteId = (short) mapId;
        rec.tileX = (short) index;
        rec.rotation = (byte) stateValue;
        rec.tileY = (short) data;
        // Action 1 aimed at another map is also recorded as a removal.
        if (value == 1 || (action == 1 && this.game.currentMap != mapId)) {
            rec.tileY = -1;
        }
        rec.visible = false;
        rec.frame = -1;
        rec.width = -1;
        rec.height = -1;
        rec.alpha = -1;
        boolean applied = false;
        if (rec.tileY < 0) {
            if (this.game.currentMap == mapId) this.game.map.groups[index] = -1;
        } else if (mapId < 0 || this.game.currentMap == mapId) {
            // hasOwner decides whether the change counts as applied; only changes that are not
            // applied are stored through addEvent for later.
            applied = this.game.hasOwner(index);
            int groupCount = this.game.map.groups.length;
            int abs = Math.abs(mapId);
            int i = 0;
            if (this.game.currentMap == mapId) {
                i = index;
            }
            while (i < groupCount) {
                if (!(this.game.currentMap == mapId && this.game.map.groups[i] == index) && !(mapId < 0 && this.game.map.kind[i] == abs && this.game.map.refs[i] == index)) {
                    i++;
                    continue;
                }
                if (action == 1) {
                    this.game.map.dirty[i] = true;
                } else {
                    this.game.map.dirty[i] = false;
                }
                if (value == 1) {
                    this.game.map.edges[i] = true;
                    this.game.map.groups[i] = -1;
                } else {
                    this.game.map.edges[i] = false;
                }
                this.game.map.kind[i] = (byte) stateValue;
                this.game.map.refs[i] = (short) data;
                // Setting tiles to 1 and clearing the cached cell attributes makes the changed
                // object's data rebuild.
                this.game.map.tiles[i] = 1;
                this.game.map.cellAttrs[i] = null;
                this.game.map.altCellAttrs[i] = null;
                if (mapId < 0) {
                    i++;
                } else {
                    break;
                }
            }
        }
        if (!applied) {
            addEvent(rec);
        }
    }
    
    /**
     * Updates one kind 3 object. Index 0 means the player's current object, with defaultMapId as
     * the prototype slot; any other index means the last object whose refs match. Value type 1
     * turns the object into kind 1 referring to amount. Any other value type stores amount as a
     * frame in protos.speeds and, when it matches a direction table, sets map.sizes to 2, 8, 4 or
     * 6.
     */
    public void setItemState(int type, int remove, int index, int valueType, int amount) {
        boolean player = false;
        if (index == 0) {
            player = true;
            index = this.game.defaultMapId;
        }
        int base = index;
        int target = -1;
        if (player) {
            target = this.game.map.getCurrentIndex();
        } else {
            int groupCount = this.game.map.groups.length;
            int i = 0;
            while (i < groupCount) {
                if (this.game.map.kind[i] == 3 && this.game.map.refs[i] == index) {
                    target = i;
                }
                i++;
            }
        }
        if (type == 1) {
            this.game.map.dirty[target] = true;
        } else {
            this.game.map.dirty[target] = false;
        }
        if (remove == 1) {
            this.game.map.edges[target] = true;
            this.game.map.groups[target] = -1;
        } else {
            this.game.map.edges[target] = false;
            if (valueType == 1) {
                this.game.map.kind[target] = (byte) valueType;
                this.game.map.refs[target] = (short) amount;
                this.game.map.cellAttrs[target] = null;
                this.game.map.altCellAttrs[target] = null;
            } else {
                // Cached cell attributes are dropped only when the stored frame really changes, so
                // repeated facing updates from tick stay cheap.
                if (this.game.protos.speeds[base] != (short) amount) {
                    this.game.map.tiles[target] = 1;
                    this.game.protos.speeds[base] = (short) amount;
                    this.game.map.cellAttrs[target] = null;
                    this.game.map.altCellAttrs[target] = null;
                }
                // The tables are tested in the order dirs, health, anims, scores, so when two
                // share a value the earlier one sets the facing.
                if (amount == this.game.protos.dirs[base]) {
                    this.game.map.sizes[target] = 2;
                } else if (amount == this.game.protos.health[base]) {
                    this.game.map.sizes[target] = 8;
                } else if (amount == this.game.protos.anims[base]) {
                    this.game.map.sizes[target] = 4;
                } else if (amount == this.game.protos.scores[base]) {
                    this.game.map.sizes[target] = 6;
                }
            }
        }
    }
    
    public String formatText(String text, int keyword) {
        String result = "";
        return result;
    }
    
    /**
     * Script states are offsets from 401, so 0 means 401, 2 means 403 and 10 means 411.
     */
    public boolean isInState(int state) {
        if (this.game.screenState == 401 + state) {
            return true;
        }
        return false;
    }
    
    /**
     * Every condition a script sets (index or count of 0 or more) must hold. result starts false,
     * so a script with no condition fields set never fires from the scan. Passing checks also
     * record side data: actionResult is set by the key checks, and the id of a faced object is
     * stored in dataIndex, byteIndex or forIndex for opcode 1.
     */
    public boolean checkConditions(ScriptEntry action) {
        boolean result = false;
        boolean usedKeys = false;
        if (action.requiredState >= 0) {
            result = isInState(action.requiredState);
            if (!result) {
                return false;
            }
        }
        if (action.precondition >= 0) {
            result = checkPrecondition(action.precondition);
            if (!result) {
                return false;
            }
            usedKeys = true;
        }
        if (action.condition >= 0) {
            result = checkCondition(action.condition);
            if (!result) {
                return false;
            }
            usedKeys = true;
        }
        // Area trigger: the player must be on the given map and layer, and strictly overlap a box
        // centred at posX, posY. A zero-size player rect falls back to getBounds, but the layer
        // still comes from getRect. For example, posX 100 and width 20 span 90 to 110, and a
        // player whose left edge is 110 does not count.
        if (action.mapId >= 0) {
            int player = this.game.map.playerIndex;
            int[] rect = this.game.map.getRect(this.game, player);
            if (rect == null) {
                return false;
            }
            int[] base = rect;
            if (rect[0] == rect[2] && rect[1] == rect[3]) {
                rect = this.game.map.getBounds(this.game, player);
            }
            if (rect == null) {
                return false;
            }
            if (this.game.currentMap != action.mapId
                || action.posX + (action.width >> 1) <= rect[0]
                || action.posX - (action.width >> 1) >= rect[2]
                || action.posY + (action.height >> 1) <= rect[1]
                || action.posY - (action.height >> 1) >= rect[3]
                || base[4] != action.layer) {
                return false;
            }
            result = true;
        }
        // Every listed script must be finished (done flag 2).
        if (action.offsetCount >= 0) {
            int count = 0;
            for (int i = 0; i < action.offsetCount; i++) {
                if (this.game.doneFlags[action.offsets[i]] == 2) {
                    count++;
                }
            }
            if (count != action.offsetCount) {
                return false;
            }
            result = true;
        }
        // Every listed script must never have started (done flag 0).
        if (action.sizeCount >= 0) {
            int count = 0;
            for (int i = 0; i < action.sizeCount; i++) {
                if (this.game.doneFlags[action.sizes[i]] == 0) {
                    count++;
                }
            }
            if (count != action.sizeCount) {
                return false;
            }
            result = true;
        }
        if (action.bonus >= 0) {
            if (this.game.currentMap != action.bonus) {
                return false;
            }
            result = true;
        }
        // The current map must differ from every listed map.
        if (action.rowCount >= 0) {
            int count = 0;
            for (int i = 0; i < action.rowCount; i++) {
                int index = action.rowIndexes[i];
                if (this.game.currentMap != index) {
                    count++;
                }
            }
            if (count != action.rowCount) {
                return false;
            }
            result = true;
        }
        // Every listed item must be held in at least its listed amount.
        if (action.colCount >= 0) {
            int count = 0;
            for (int i = 0; i < action.colCount; i++) {
                int itemIndex = action.colIndexes[i];
                if (this.game.getItemCount(itemIndex) >= action.flags[i]) {
                    count++;
                }
            }
            if (count != action.colCount) {
                return false;
            }
            result = true;
        }
        // Fails as soon as any listed item reaches its amount, so this reads as "none of these
        // yet".
        if (action.levelCount >= 0) {
            boolean missing = true;
            for (int i = 0; i < action.levelCount; i++) {
                int value = action.levels[i];
                if (this.game.getItemCount(value) >= action.values[i]) {
                    missing = false;
                    break;
                }
            }
            result = missing;
            if (!result) {
                return false;
            }
        }
        // Facing probe: the player's box is shifted 8 pixels in the facing direction held in
        // map.sizes (2 up, 4 left, 6 right, 8 down). An object of kind 1 referring to nullIndex
        // must overlap the shifted box. The two blocks below do the same for kinds 2 and 3.
        if (action.nullIndex >= 0) {
            int delta = 8;
            int off0 = 0;
            int off1 = 0;
            int off2 = 0;
            int scan = 0;
            scan = this.game.map.sizes[this.game.map.getCurrentIndex()];
            switch (scan) {
                case 2:
                    off1 = -delta;
                    break;
                case 4:
                    off0 = -delta;
                    break;
                case 6:
                    off0 = delta;
                    break;
                case 8:
                    off1 = delta;
                    break;
                default:
                    break;
            }
            int[] info = findObjectAt(1, action.nullIndex, (short) off0, (short) off1, (short) off2);
            if (info[0] == 0) {
                result = false;
            } else if (info[0] == 1) {
                result = true;
                action.dataIndex = (short) info[1];
            }
            if (!result) {
                return false;
            }
        }
        if (action.mapIndex >= 0) {
            int delta = 8;
            int off0 = 0;
            int off1 = 0;
            int off2 = 0;
            int scan = 0;
            scan = this.game.map.sizes[this.game.map.getCurrentIndex()];
            switch (scan) {
                case 2:
                    off1 = -delta;
                    break;
                case 4:
                    off0 = -delta;
                    break;
                case 6:
                    off0 = delta;
                    break;
                case 8:
                    off1 = delta;
                    break;
                default:
                    break;
            }
            int[] info = findObjectAt(2, action.mapIndex, (short) off0, (short) off1, (short) off2);
            if (info[0] == 0) {
                result = false;
            } else if (info[0] == 1) {
                result = true;
                action.byteIndex = (short) info[1];
            }
            if (!result) {
                return false;
            }
        }
        if (action.lineIndex >= 0) {
            int delta = 8;
            int off0 = 0;
            int off1 = 0;
            int off2 = 0;
            int scan = 0;
            scan = this.game.map.sizes[this.game.map.getCurrentIndex()];
            switch (scan) {
                case 2:
                    off1 = -delta;
                    break;
                case 4:
                    off0 = -delta;
                    break;
                case 6:
                    off0 = delta;
                    break;
                case 8:
                    off1 = delta;
                    break;
                default:
                    break;
            }
            int[] info = findObjectAt(3, action.lineIndex, (short) off0, (short) off1, (short) off2);
            if (info[0] == 0) {
                result = false;
            } else if (info[0] == 1) {
                result = true;
                action.forIndex = (short) info[1];
            }
            if (!result) {
                return false;
            }
        }
        // Proximity trigger: on the given map, the player's box must come within 9 pixels (half of
        // 18) of object endIndex.
        if (action.startIndex >= 0) {
            if (this.game.currentMap != action.startIndex || !canFit(this.game.map.playerIndex, action.endIndex, 18, 18, 18)) {
                return false;
            }
            result = true;
        }
        // Keys are cleared only after every condition above has passed, so one press cannot fire
        // several scripts in a scan. This happens even if the blocked-list check below then
        // rejects the script.
        if (usedKeys) {
            this.flags.clearHeld();
        }
        boolean inList = false;
        int i = this.game.blockedIds.length - 1;
        while (i >= 0) {
            if (action.count == this.game.blockedIds[i]) {
                inList = true;
                break;
            }
            i--;
        }
        // Scripts in blockedIds also need two idle ticks. Those with precondition 4 or 6 are
        // refused while any of keys 2, 8, 14 or 15 is active.
        if (inList) {
            if (this.game.idleTicks < 2) {
                return false;
            }
            if ((action.precondition == 4 || action.precondition == 6)
                && (this.flags.isActive((byte) 2)
                    || this.flags.isActive((byte) 8)
                    || this.flags.isActive((byte) 14)
                    || this.flags.isActive((byte) 15))) {
                return false;
            }
        }
        return result;
    }
    
    /**
     * Marks a script as running (flag 1), first growing doneFlags to actionId + 1 when needed. Old
     * flags are kept and new slots start at 0, meaning never run.
     */
    public void markRunning(int actionId) {
        if (this.game.doneFlags == null || actionId >= this.game.doneFlags.length) {
            int oldLength = 0;
            if (this.game.doneFlags != null) {
                oldLength = this.game.doneFlags.length;
            }
            byte[] oldFlags = new byte[oldLength];
            for (int i = 0; i < oldLength; i++) {
                oldFlags[i] = this.game.doneFlags[i];
            }
            this.game.doneFlags = new byte[actionId + 1];
            for (int i = 0; i < oldLength; i++) {
                this.game.doneFlags[i] = oldFlags[i];
            }
            oldFlags = null;
            int len = this.game.doneFlags.length;
            for (int i = oldLength; i < len; i++) {
                this.game.doneFlags[i] = 0;
            }
        }
        this.game.doneFlags[actionId] = 1;
        if (actionId >= 0 && this.game.scriptIndex[actionId] < this.game.scriptIndex.length) {
            return;
        }
    }
    
    /**
     * Finishes the head of the queue. This assumes the given script is the head, which holds
     * because runActions is always fed getQueueEntry(queueHead). It marks the script done (2),
     * advances the ring and resets the program counter and every operand cursor so the next script
     * reads from its start.
     */
    public void finishAction(int queueIndex) {
        if (queueIndex < 0) {
            return;
        }
        this.game.doneFlags[queueIndex] = 2;
        if (this.game.queue == null) {
            return;
        }
        this.game.queueCount--;
        this.game.queueHead = (this.game.queueHead + 1) % this.game.queue.length;
        this.game.programCounter = 0;
        this.game.charPos = 0;
        this.game.shortPos = 0;
        this.game.intPos = 0;
        this.game.stringPos = 0;
    }
    
    /**
     * Returns {1, group id} for the first object of the given kind with refs equal to index and a
     * non-negative group whose box overlaps the player's box shifted by the offset, otherwise {0,
     * -1}.
     */
    public int[] findObjectAt(int typeId, int index, short posX, short posY, short posZ) {
        boolean found = false;
        int target = -1;
        int groupCount = this.game.map.groups.length;
        int i = 0;
        while (i < groupCount) {
            int id = this.game.map.groups[i];
            if (id >= 0 && this.game.map.kind[i] == typeId && this.game.map.refs[i] == index) {
                found = canMoveTo(this.game.map.playerIndex, id, posX, posY, posZ);
                if (found) {
                    target = id;
                    break;
                }
            }
            i++;
        }
        int[] result = new int[2];
        result[0] = 0;
        result[1] = -1;
        if (found) {
            result[0] = 1;
            result[1] = target;
        }
        return result;
    }
    
    /**
     * Returns true when A's box, shifted by the offset, overlaps B's box; computeMove treats true
     * as blocked. Both boxes are copied first, so the arrays from getRect are not changed, and a
     * zero-size rect is replaced by getBounds. A negative index or a missing box gives false.
     */
    public boolean canMoveTo(int spriteA, int spriteB, short offsetX, short offsetY, short offsetZ) {
        if (spriteA < 0 || spriteB < 0) {
            return false;
        }
        int[] rectA = this.game.map.getRect(this.game, spriteA);
        if (rectA == null) {
            return false;
        }
        int[] rectB = this.game.map.getRect(this.game, spriteB);
        if (rectB == null) {
            return false;
        }
        int[] a = new int[6];
        int[] b = new int[6];
        int targetId = spriteB;
        for (int i = 0; i < 6; i++) {
            a[i] = rectA[i];
            b[i] = rectB[i];
        }
        if (a[0] == a[2] && a[1] == a[3]) {
            int[] rect = this.game.map.getBounds(this.game, spriteA);
            if (rect == null) {
                return false;
            }
            for (int j = 0; j < rect.length; j++) {
                a[j] = rect[j];
            }
        }
        if (b[0] == b[2] && b[1] == b[3]) {
            int[] rect = this.game.map.getBounds(this.game, spriteB);
            if (rect == null) {
                return false;
            }
            for (int j = 0; j < rect.length; j++) {
                b[j] = rect[j];
            }
        }
        int[] moved = new int[6];
        moved[0] = a[0] + offsetX;
        moved[1] = a[1] + offsetY;
        moved[2] = a[2] + offsetX;
        moved[3] = a[3] + offsetY;
        moved[4] = a[4] + offsetZ;
        moved[5] = a[5] + offsetZ;
        if (checkOverlap(moved, b) == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true when A's box overlaps B's box grown by half of each size on every side. With
     * 18, B spanning 100 to 120 in x grows to 91 to 129. Negative indices or missing boxes give
     * false.
     */
    public boolean canFit(int includeIndex, int excludeIndex, int width, int height, int depth) {
        if (includeIndex < 0 || excludeIndex < 0) {
            return false;
        }
        short sizeX = (short) width;
        short sizeY = (short) height;
        short sizeZ = (short) depth;
        int[] rectA = this.game.map.getRect(this.game, includeIndex);
        if (rectA == null) {
            return false;
        }
        int[] rectB = this.game.map.getRect(this.game, excludeIndex);
        if (rectB == null) {
            return false;
        }
        int[] a = new int[6];
        int[] b = new int[6];
        for (int i = 0; i < 6; i++) {
            a[i] = rectA[i];
            b[i] = rectB[i];
        }
        if (a[0] == a[2] && a[1] == a[3]) {
            int[] rect = this.game.map.getBounds(this.game, includeIndex);
            if (rect == null) {
                return false;
            }
            for (int j = 0; j < rect.length; j++) {
                a[j] = rect[j];
            }
        }
        if (b[0] == b[2] && b[1] == b[3]) {
            int[] rect = this.game.map.getBounds(this.game, excludeIndex);
            if (rect == null) {
                return false;
            }
            for (int j = 0; j < rect.length; j++) {
                b[j] = rect[j];
            }
        }
        short hx = (short) (sizeX >> 1);
        short hy = (short) (sizeY >> 1);
        short hz = (short) (sizeZ >> 1);
        int[] expanded = new int[6];
        expanded[0] = b[0] - hx;
        expanded[1] = b[1] - hy;
        expanded[2] = b[2] + hx;
        expanded[3] = b[3] + hy;
        expanded[4] = b[4] - hz;
        expanded[5] = b[5] + hz;
        if (checkOverlap(a, expanded) == 1) {
            return true;
        }
        return false;
    }
    
    // Boxes are {minX, minY, maxX, maxY, z, depth}
    public int checkOverlap(int[] a, int[] b) {
        // The inequalities are strict, so boxes that only touch do not overlap: a spanning 0 to 10
        // and b spanning 10 to 20 give 0. Layers overlap when the ranges from z to z + depth
        // intersect.
        if (a[2] > b[0] && a[0] < b[2] && a[3] > b[1] && a[1] < b[3] && a[4] < b[4] + b[5] && a[4] + a[5] > b[4]) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Maps a key kind to isActive on one key, or on either of two keys for kinds 2, 4, 5, 6 and 8.
     * A match sets actionResult to 1. While actionResult is 2, every kind fails, and unknown kinds
     * always fail.
     */
    public boolean checkPrecondition(int kind) {
        if (this.game.actionResult == 2) {
            return false;
        }
        switch (kind) {
            case 0:
                if (this.flags.isActive((byte) 0)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 1:
                if (this.flags.isActive((byte) 1)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 2:
                if (this.flags.isActive((byte) 2) || this.flags.isActive((byte) 14)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 3:
                if (this.flags.isActive((byte) 3)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 4:
                if (this.flags.isActive((byte) 4) || this.flags.isActive((byte) 16)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 5:
                if (this.flags.isActive((byte) 5) || this.flags.isActive((byte) 18)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 6:
                if (this.flags.isActive((byte) 6) || this.flags.isActive((byte) 17)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 7:
                if (this.flags.isActive((byte) 7)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 8:
                if (this.flags.isActive((byte) 8) || this.flags.isActive((byte) 15)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 9:
                if (this.flags.isActive((byte) 9)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 10:
                if (this.flags.isActive((byte) 10)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 11:
                if (this.flags.isActive((byte) 11)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 12:
                if (this.flags.isActive((byte) 12)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 13:
                if (this.flags.isActive((byte) 13)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
    
    /**
     * Same mapping as checkPrecondition but with isHeld. Kind 9 goes through checkSpecialCondition
     * when currentWindow is 4, and kind 11 when it is not.
     */
    public boolean checkCondition(int kind) {
        if (this.game.actionResult == 2) {
            return false;
        }
        switch (kind) {
            case 0:
                if (this.flags.isHeld((byte) 0)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 1:
                if (this.flags.isHeld((byte) 1)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 2:
                if (this.flags.isHeld((byte) 2) || this.flags.isHeld((byte) 14)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 3:
                if (this.flags.isHeld((byte) 3)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 4:
                if (this.flags.isHeld((byte) 4) || this.flags.isHeld((byte) 16)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 5:
                if (this.flags.isHeld((byte) 5) || this.flags.isHeld((byte) 18)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 6:
                if (this.flags.isHeld((byte) 6) || this.flags.isHeld((byte) 17)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 7:
                if (this.flags.isHeld((byte) 7)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 8:
                if (this.flags.isHeld((byte) 8) || this.flags.isHeld((byte) 15)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 9:
                if (this.flags.isHeld((byte) 9)) {
                    if (this.game.currentWindow == 4) {
                        return checkSpecialCondition();
                    }
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 10:
                if (this.flags.isHeld((byte) 10)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 11:
                if (this.flags.isHeld((byte) 11)) {
                    if (this.game.currentWindow != 4) {
                        return checkSpecialCondition();
                    }
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 12:
                if (this.flags.isHeld((byte) 12)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            case 13:
                if (this.flags.isHeld((byte) 13)) {
                    this.game.actionResult = 1;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Returns true unless the player holds the skillSlot item and a chain object not marked in
     * edges lies under a probe box at the player's feet; a found object sets actionResult to 0 and
     * the result is false. A missing rect also gives false.
     */
    public boolean checkSpecialCondition() {
        this.game.actionResult = 1;
        if (this.game.getItemCount(this.game.itemTable.skillSlot) > 0) {
            boolean found = false;
            int player = 0;
            int[] rect = this.game.map.getRect(this.game, this.game.map.playerIndex);
            if (rect == null) {
                return false;
            }
            int[] bounds = new int[6];
            int[] source = this.game.map.getBounds(this.game, this.game.map.playerIndex);
            if (source == null) {
                return false;
            }
            // Probe area: middle third of the width along the bottom quarter of the player's box
            player = (source[2] - source[0]) / 3;
            int depth = source[3] - source[1] >> 2;
            bounds[0] = (short) (source[0] + player);
            bounds[1] = (short) (source[3] - depth);
            bounds[2] = (short) (source[2] - player);
            bounds[3] = (short) source[3];
            bounds[4] = (short) rect[4];
            bounds[5] = (short) rect[5];
            if (this.game.chainIds != null) {
                int arrayCount = this.game.chainIds.length;
                for (int i = 0; i < arrayCount; i++) {
                    int index = this.game.chainIds[i];
                    if (this.game.map.groups[index] >= 0 && !this.game.map.edges[index]) {
                        int oppositeIndex = this.game.map.groups[index];
                        int[] inter = this.game.map.getRect(this.game, oppositeIndex);
                        if (inter == null) {
                            return false;
                        }
                        if (inter[0] < bounds[2]
                            && inter[1] < bounds[3]
                            && inter[2] > bounds[0]
                            && inter[3] > bounds[1]
                            && inter[5] > 0
                            && inter[4] + inter[5] > 0) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (found) {
                this.game.actionResult = 0;
            }
        }
        if (this.game.actionResult == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns -1 for any text that does not parse, including null, which cannot be told apart from
     * a real -1.
     */
    public int parseIntOrDefault(String s) {
        int value = -1;
        try {
            value = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return value;
    }
}
