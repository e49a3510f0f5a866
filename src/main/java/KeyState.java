/*
 * Translates raw key codes into slots of two boolean arrays that GameScreen holds, pressed and
 * held. A press sets both arrays. A release clears only pressed, so held latches the key until one
 * of the release or clear methods consumes it. Queries read either array. In this code slots 0-9
 * are the digit keys, 10 and 11 are star and pound, 12 and 13 are the soft keys, and 14-18 are the
 * up, down, left, right and fire game actions. Which raw codes count as soft keys or extra
 * keyboard keys depends on game.platform.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyState {
    GameScreen game = null;

    public KeyState(GameScreen game) {
        super();
        this.game = game;
    }

    /**
     * Scans held from slot 0 and stops at the first true slot; an empty array gives false.
     */
    public final boolean anyHeld() {
        int count = this.game.held.length;
        int index;
        for(index = 0; index < count; ++index) {
            if(this.game.held[index]) {
                return true;
            }
        }

        return false;
    }

    /**
     * The index must lie within both arrays, or an ArrayIndexOutOfBoundsException is thrown. The
     * result is true when the key is down now or was pressed and not yet consumed; the
     * non-short-circuit | reads both slots.
     */
    public final boolean isActive(byte index) {
        return this.game.held[index] | this.game.pressed[index];
    }

    public final boolean isHeld(byte index) {
        return this.game.held[index];
    }

    /**
     * Returns the lowest held slot, so a digit outranks a direction (slot 2 comes before slot 14).
     * Returns -1 when nothing is held.
     */
    public final int firstHeld() {
        int count = this.game.held.length;
        int index;
        for(index = 0; index < count; ++index) {
            if(this.game.held[index]) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Clears held only; pressed keeps tracking keys that are physically down.
     */
    public final void clearHeld() {
        int count = this.game.held.length;
        int index;
        for(index = 0; index < count; ++index) {
            this.game.held[index] = false;
        }
    }

    /**
     * Also clears the direction slot paired with digits 2, 4, 5, 6 and 8: 2 with 14 (up), 8 with
     * 15 (down), 4 with 16 (left), 6 with 17 (right) and 5 with 18 (fire). Example: releaseHeld(8)
     * clears held[8] and held[15], while releaseHeld(3) clears only held[3]. Releasing a direction
     * slot directly leaves its digit set.
     */
    public final void releaseHeld(int index) {
        this.game.held[index] = false;
        if(index == 2) {
            this.game.held[14] = false;
        }
        else if(index == 4) {
            this.game.held[16] = false;
        }
        else if(index == 6) {
            this.game.held[17] = false;
        }
        else if(index == 8) {
            this.game.held[15] = false;
        }
        else if(index == 5) {
            this.game.held[18] = false;
        }
    }

    /**
     * Uses the same digit-to-direction pairing as releaseHeld(int), applied to pressed.
     */
    public final void releasePressed(int index) {
        this.game.pressed[index] = false;
        if(index == 2) {
            this.game.pressed[14] = false;
        }
        else if(index == 4) {
            this.game.pressed[16] = false;
        }
        else if(index == 6) {
            this.game.pressed[17] = false;
        }
        else if(index == 8) {
            this.game.pressed[15] = false;
        }
        else if(index == 5) {
            this.game.pressed[18] = false;
        }
    }

    /**
     * Consumes a key in both arrays, together with its paired direction slot.
     */
    public final void releaseKey(int index) {
        this.releasePressed(index);
        this.releaseHeld(index);
    }

    // releases every key, held and pressed (BattleController after an action)
    public final void releaseHeld() {
        this.clearAll();
    }

    public final void clearAll() {
        // Uses pressed.length for both arrays, so held must be at least as long as pressed.
        int count = this.game.pressed.length;
        int index;
        for(index = 0; index < count; ++index) {
            this.game.pressed[index] = false;
            this.game.held[index] = false;
        }
    }

    // 1 = left soft key, 2 = right soft key, 0 = neither; key codes depend on the platform
    private int softKeyOf(int key) {
        int softKey = 0;
        // Platforms 2 and 3 compare against the GameScreen fire soft-key codes, platform 4 against
        // fixed codes, and every other platform against keyLeftSoft and keyRightSoft. A code that
        // matches both a left and a right test counts as left, because left is tested first.
        if(this.game.platform == 2 || this.game.platform == 3) {
            if(key == GameScreen.keyFireSoftLeft) {
                softKey = 1;
            }
            else if(key == GameScreen.keyFireSoftRight) {
                softKey = 2;
            }
        }
        else if(this.game.platform == 4) {
            if(key == -6 || key == 113 || key == 119) {
                softKey = 1;
            }
            else if(key == -7 || key == 111 || key == 112) {
                softKey = 2;
            }
        }
        else if(key == GameScreen.keyLeftSoft) {
            softKey = 1;
        }
        else if(key == GameScreen.keyRightSoft) {
            softKey = 2;
        }

        return softKey;
    }

    /**
     * Runs four independent lookups and never returns early, so one key can set several slots.
     * Example: KEY_NUM2 (50) sets slot 2 from the digit table and, if the device maps it to the UP
     * game action, slot 14 as well.
     */
    public final void onKeyPressed(int key, GameCanvas canvas) {
        int softKey = this.softKeyOf(key);
        if(softKey == 1) {
            this.game.pressed[12] = true;
            this.game.held[12] = true;
        }
        else if(softKey == 2) {
            this.game.pressed[13] = true;
            this.game.held[13] = true;
        }

        // keyboard keys on platform 4
        if(this.game.platform == 4) {
            // Each slot here has two codes. Codes that set digit slot 2, 4, 5, 6 or 8 also set
            // that digit's paired direction slot, which matches the pairs that releaseHeld(int)
            // and releasePressed clear together. Codes -4 and -3 take the pound and star slots, 11
            // and 10.
            switch(key) {
                case -4: {
                    this.game.pressed[11] = true;
                    this.game.held[11] = true;
                    break;
                }
                case -3: {
                    this.game.pressed[10] = true;
                    this.game.held[10] = true;
                    break;
                }
                case 32: {
                    this.game.pressed[0] = true;
                    this.game.held[0] = true;
                    break;
                }
                case 98: 
                case 118: {
                    this.game.pressed[15] = true;
                    this.game.held[15] = true;
                    this.game.pressed[8] = true;
                    this.game.held[8] = true;
                    break;
                }
                case 99: 
                case 120: {
                    this.game.pressed[7] = true;
                    this.game.held[7] = true;
                    break;
                }
                case 100: 
                case 102: {
                    this.game.pressed[16] = true;
                    this.game.held[16] = true;
                    this.game.pressed[4] = true;
                    this.game.held[4] = true;
                    break;
                }
                case 101: 
                case 114: {
                    this.game.pressed[1] = true;
                    this.game.held[1] = true;
                    break;
                }
                case 103: 
                case 104: {
                    this.game.pressed[18] = true;
                    this.game.held[18] = true;
                    this.game.pressed[5] = true;
                    this.game.held[5] = true;
                    break;
                }
                case 105: 
                case 117: {
                    this.game.pressed[3] = true;
                    this.game.held[3] = true;
                    break;
                }
                case 106: 
                case 107: {
                    this.game.pressed[17] = true;
                    this.game.held[17] = true;
                    this.game.pressed[6] = true;
                    this.game.held[6] = true;
                    break;
                }
                case 109: 
                case 110: {
                    this.game.pressed[9] = true;
                    this.game.held[9] = true;
                    break;
                }
                case 116: 
                case 121: {
                    this.game.pressed[14] = true;
                    this.game.held[14] = true;
                    this.game.pressed[2] = true;
                    this.game.held[2] = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        // Uses the MIDP key codes: KEY_POUND (35) goes to slot 11, KEY_STAR (42) to slot 10, and
        // KEY_NUM0 to KEY_NUM9 (48-57) to slots 0-9. A digit's slot is therefore its code minus
        // 48, so 53 gives slot 5. This table applies on every platform, so on platform 4 a code
        // can match both tables.
        switch(key) {
            case 35: {
                this.game.pressed[11] = true;
                this.game.held[11] = true;
                break;
            }
            case 42: {
                this.game.pressed[10] = true;
                this.game.held[10] = true;
                break;
            }
            case 48: {
                this.game.pressed[0] = true;
                this.game.held[0] = true;
                break;
            }
            case 49: {
                this.game.pressed[1] = true;
                this.game.held[1] = true;
                break;
            }
            case 50: {
                this.game.pressed[2] = true;
                this.game.held[2] = true;
                break;
            }
            case 51: {
                this.game.pressed[3] = true;
                this.game.held[3] = true;
                break;
            }
            case 52: {
                this.game.pressed[4] = true;
                this.game.held[4] = true;
                break;
            }
            case 53: {
                this.game.pressed[5] = true;
                this.game.held[5] = true;
                break;
            }
            case 54: {
                this.game.pressed[6] = true;
                this.game.held[6] = true;
                break;
            }
            case 55: {
                this.game.pressed[7] = true;
                this.game.held[7] = true;
                break;
            }
            case 56: {
                this.game.pressed[8] = true;
                this.game.held[8] = true;
                break;
            }
            case 57: {
                this.game.pressed[9] = true;
                this.game.held[9] = true;
                break;
            }
            default: {
                break;
            }
        }

        // Maps Canvas game actions: UP (1) to slot 14, LEFT (2) to 16, RIGHT (5) to 17, DOWN (6)
        // to 15 and FIRE (8) to 18. A code with no game action yields 0 and sets nothing.
        switch(((Canvas) canvas).getGameAction(key)) {
            case 1: {
                this.game.pressed[14] = true;
                this.game.held[14] = true;
                break;
            }
            case 2: {
                this.game.pressed[16] = true;
                this.game.held[16] = true;
                break;
            }
            case 5: {
                this.game.pressed[17] = true;
                this.game.held[17] = true;
                break;
            }
            case 6: {
                this.game.pressed[15] = true;
                this.game.held[15] = true;
                break;
            }
            case 8: {
                this.game.pressed[18] = true;
                this.game.held[18] = true;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Mirrors onKeyPressed but clears only pressed. held stays true until releaseHeld, releaseKey,
     * clearHeld or clearAll runs, so a press and release that both fall between two game ticks is
     * still seen through held.
     */
    public final void onKeyReleased(int key, GameCanvas canvas) {
        int softKey = this.softKeyOf(key);
        if(softKey == 1) {
            this.game.pressed[12] = false;
        }
        else if(softKey == 2) {
            this.game.pressed[13] = false;
        }

        // keyboard keys on platform 4
        if(this.game.platform == 4) {
            // Uses the same code-to-slot pairs as the press table, so releasing a key clears the
            // pressed slots that its press set.
            switch(key) {
                case -4: {
                    this.game.pressed[11] = false;
                    break;
                }
                case -3: {
                    this.game.pressed[10] = false;
                    break;
                }
                case 32: {
                    this.game.pressed[0] = false;
                    break;
                }
                case 98: 
                case 118: {
                    this.game.pressed[15] = false;
                    this.game.pressed[8] = false;
                    break;
                }
                case 99: 
                case 120: {
                    this.game.pressed[7] = false;
                    break;
                }
                case 100: 
                case 102: {
                    this.game.pressed[16] = false;
                    this.game.pressed[4] = false;
                    break;
                }
                case 101: 
                case 114: {
                    this.game.pressed[1] = false;
                    break;
                }
                case 103: 
                case 104: {
                    this.game.pressed[18] = false;
                    this.game.pressed[5] = false;
                    break;
                }
                case 105: 
                case 117: {
                    this.game.pressed[3] = false;
                    break;
                }
                case 106: 
                case 107: {
                    this.game.pressed[17] = false;
                    this.game.pressed[6] = false;
                    break;
                }
                case 109: 
                case 110: {
                    this.game.pressed[9] = false;
                    break;
                }
                case 116: 
                case 121: {
                    this.game.pressed[14] = false;
                    this.game.pressed[2] = false;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        switch(key) {
            case 35: {
                this.game.pressed[11] = false;
                break;
            }
            case 42: {
                this.game.pressed[10] = false;
                break;
            }
            case 48: {
                this.game.pressed[0] = false;
                break;
            }
            case 49: {
                this.game.pressed[1] = false;
                break;
            }
            case 50: {
                this.game.pressed[2] = false;
                break;
            }
            case 51: {
                this.game.pressed[3] = false;
                break;
            }
            case 52: {
                this.game.pressed[4] = false;
                break;
            }
            case 53: {
                this.game.pressed[5] = false;
                break;
            }
            case 54: {
                this.game.pressed[6] = false;
                break;
            }
            case 55: {
                this.game.pressed[7] = false;
                break;
            }
            case 56: {
                this.game.pressed[8] = false;
                break;
            }
            case 57: {
                this.game.pressed[9] = false;
                break;
            }
            default: {
                break;
            }
        }

        switch(((Canvas) canvas).getGameAction(key)) {
            case 1: {
                this.game.pressed[14] = false;
                break;
            }
            case 2: {
                this.game.pressed[16] = false;
                break;
            }
            case 5: {
                this.game.pressed[17] = false;
                break;
            }
            case 6: {
                this.game.pressed[15] = false;
                break;
            }
            case 8: {
                this.game.pressed[18] = false;
                break;
            }
            default: {
                break;
            }
        }
    }
}
