/**
 * Holds one slot's display fields; numbers start -1, visible false.
 */
class SlotRecord {
    short spriteId = -1;
    short tileX = -1;
    byte rotation = -1;
    short tileY = -1;
    boolean visible = false;
    short frame = -1;
    short width = -1;
    short height = -1;
    short alpha = -1;
}
