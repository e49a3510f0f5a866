/*
 * Loads item records on demand from the /Item resource into a ten-entry cache, and exposes the
 * chosen record through the description, use* and hit* fields. applyItem is the only loading path,
 * and prepareUse and describe both just call it. It reuses a cached slot when the id is found.
 * Otherwise it reads nine strings for the item into the next ring slot and builds per-attribute
 * arrays from two key/entry list pairs, then copies that slot into the current fields. Per-item
 * flag bits are held separately and tested by matches. allocateCache and allocateFields size the
 * other arrays, several of which share one array under two names.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class ItemLoader {
    short[] sizes;
    StringBuffer[] names;
    StringBuffer[] titles;
    byte[] kinds;
    byte[] itemFlags;
    byte[][] bytesTable;
    byte[] levels;
    byte[] reqLevels;
    byte[] flagsA;
    int[] costs;
    int[] prices;
    int[] itemCounts;
    int[] amounts;
    byte[] tags;
    /**
     * Number of cache slots; the constructor sizes cachedIds and every string array to it, so
     * changing it after construction leaves those arrays at the old size.
     */
    int capacity = 10;
    /**
     * Ring position the next cache miss writes to; it wraps from capacity-1 back to 0, so with ten
     * slots the eleventh distinct item overwrites slot 0.
     */
    int nextSlot = 0;
    /**
     * Item id held by each cache slot, -1 while empty; applyItem scans all capacity entries of it.
     */
    short[] cachedIds;
    String[] texts;
    String[] descriptions;
    String[] hints;
    String[] typeNames;
    String[] effects;
    String[] values;
    String[] extras;
    String[] labels;
    String[] codes;
    String[][] localNames;
    String[][] localValues;
    String useText;
    String description;
    String useSub;
    String useDetail;
    String useDesc;
    String hitText;
    String hitSub;
    String hitDetail;
    String hitDesc;
    String[] currentLocalNames;
    String[] currentLocalValues;
    /**
     * Per-item flag byte tested by matches(); flag numbers 0 to 6 select bit values 64 down to 1.
     */
    byte[] bits;
    /**
     * These byte constants hold values 0 to 6, the range of flags that matches() can test; several
     * share a value.
     */
    byte ownerId = 0;
    byte filterOnce = 0;
    byte effectFlag = 1;
    byte filterNotice = 1;
    byte filterM = 2;
    byte filterA = 3;
    byte filterO = 4;
    byte KIND_FIVE = 5;
    byte KIND_SIX = 6;
    int[] keys;
    int[] ids;
    int lastLoaded = -1;
    int pending = -1;
    String unitName = "";
    int tokenItem = -1;
    int moneyId = -1;
    int selectedIndex = -1;
    int lastIndex = -1;
    int goldItem = -1;
    int requiredIndex = -1;
    int altItem = -1;
    int rerollId = -1;
    int skillSlot = -1;
    int encounterSlot = -1;
    int skillRequire = -1;
    // new-game items and their counts (/ItemExt)
    int[] startItems = new int[0];
    int[] startCounts = new int[0];

    /**
     * Makes id the current item. After it returns, description, the use* and hit* fields and
     * currentLocalNames/currentLocalValues describe that item, taken from the cache or read from
     * /Item.
     */
    public void applyItem(GameScreen g, int id) {
        int slot = -1;
        for (int i = 0; i < this.capacity; i++) {
            if (this.cachedIds[i] == id) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            try {
                DataInputStream dis = null;
                DataInputStream ds = null;
                // When the resource is absent, ds stays null, nothing is read and slot keeps -1.
                InputStream is = this.getClass().getResourceAsStream("/Item");
                if (is != null) {
                    ds = new DataInputStream(is);
                }
                if (ds != null) {
                    slot = this.nextSlot;
                    // the file starts with a table of int offsets, one per item
                    ds.skipBytes(id << 2);
                    int offset = ds.readInt();
                    // Offsets count from the entry's own position: for id 3 the entry is at byte
                    // 12, reading it moves to 16, and skipping offset-4 lands at 12+offset; the
                    // short read next is likewise relative to where it sits.
                    ds.skipBytes(offset - 4);
                    int actualOffset = ds.readShort();
                    ds.skipBytes(actualOffset - 2);
                    // The id is recorded before the strings are read, replacing whatever item held
                    // this slot.
                    this.cachedIds[this.nextSlot] = (short) id;
                    StringBuffer nameSb = new StringBuffer();
                    // Each string is a signed length byte followed by that many two-byte chars; a
                    // length of zero or a byte of 128 or more reads as an empty string.
                    int nameLen = ds.readByte();
                    for (int i = 0; i < nameLen; i++) {
                        nameSb.append(ds.readChar());
                    }
                    this.texts[this.nextSlot] = nameSb.toString();
                    StringBuffer descSb = new StringBuffer();
                    int descLen = ds.readByte();
                    for (int i = 0; i < descLen; i++) {
                        descSb.append(ds.readChar());
                    }
                    this.descriptions[this.nextSlot] = descSb.toString();
                    StringBuffer hintSb = new StringBuffer();
                    int hintLen = ds.readByte();
                    for (int i = 0; i < hintLen; i++) {
                        hintSb.append(ds.readChar());
                    }
                    this.hints[this.nextSlot] = hintSb.toString();
                    StringBuffer typeSb = new StringBuffer();
                    int typeLen = ds.readByte();
                    for (int i = 0; i < typeLen; i++) {
                        typeSb.append(ds.readChar());
                    }
                    this.typeNames[this.nextSlot] = typeSb.toString();
                    StringBuffer effectSb = new StringBuffer();
                    int effectLen = ds.readByte();
                    for (int i = 0; i < effectLen; i++) {
                        effectSb.append(ds.readChar());
                    }
                    this.effects[this.nextSlot] = effectSb.toString();
                    StringBuffer valueSb = new StringBuffer();
                    int valueLen = ds.readByte();
                    for (int i = 0; i < valueLen; i++) {
                        valueSb.append(ds.readChar());
                    }
                    this.values[this.nextSlot] = valueSb.toString();
                    StringBuffer extraSb = new StringBuffer();
                    int extraLen = ds.readByte();
                    for (int i = 0; i < extraLen; i++) {
                        extraSb.append(ds.readChar());
                    }
                    this.extras[this.nextSlot] = extraSb.toString();
                    StringBuffer labelSb = new StringBuffer();
                    int labelLen = ds.readByte();
                    for (int i = 0; i < labelLen; i++) {
                        labelSb.append(ds.readChar());
                    }
                    this.labels[this.nextSlot] = labelSb.toString();
                    StringBuffer codeSb = new StringBuffer();
                    int codeLen = ds.readByte();
                    for (int i = 0; i < codeLen; i++) {
                        codeSb.append(ds.readChar());
                    }
                    this.codes[this.nextSlot] = codeSb.toString();
                    // One entry per name in g.attributeNames, all starting empty, so attributes
                    // the item's lists do not name read as empty strings.
                    this.localNames[this.nextSlot] = new String[g.attributeNames.length];
                    this.localValues[this.nextSlot] = new String[g.attributeNames.length];
                    g.fillStrings(this.localNames[this.nextSlot], "");
                    g.fillStrings(this.localValues[this.nextSlot], "");
                    // comma-terminated key list paired with a comma-terminated value list
                    String descStr = this.descriptions[this.nextSlot];
                    String effectStr = this.effects[this.nextSlot];
                    // Example: descriptions "atk,def," with effects "5,2," store 5 and 2 at the
                    // indexes of atk and def; a key not in attributeNames is dropped. The loop
                    // relies on every entry in both lists ending with a comma.
                    while (descStr.length() > 0) {
                        int commaIdx = descStr.indexOf(",");
                        String key = descStr.substring(0, commaIdx);
                        int commaIdx2 = effectStr.indexOf(",");
                        String lang = effectStr.substring(0, commaIdx2);
                        // Only the first attribute with a matching name receives the entry.
                        for (int i = 0; i < g.attributeNames.length; i++) {
                            if (g.attributeNames[i].equals(key)) {
                                this.localNames[this.nextSlot][i] = lang;
                                break;
                            }
                        }
                        descStr = descStr.substring(commaIdx + 1);
                        effectStr = effectStr.substring(commaIdx2 + 1);
                    }
                    // Same pairing again, with values as keys and codes as entries, filling
                    // localValues.
                    String valueStr = this.values[this.nextSlot];
                    String codeStr = this.codes[this.nextSlot];
                    while (valueStr.length() > 0) {
                        int commaIdx = valueStr.indexOf(",");
                        String key = valueStr.substring(0, commaIdx);
                        int commaIdx2 = codeStr.indexOf(",");
                        String lang = codeStr.substring(0, commaIdx2);
                        for (int i = 0; i < g.attributeNames.length; i++) {
                            if (g.attributeNames[i].equals(key)) {
                                this.localValues[this.nextSlot][i] = lang;
                                break;
                            }
                        }
                        valueStr = valueStr.substring(commaIdx + 1);
                        codeStr = codeStr.substring(commaIdx2 + 1);
                    }
                    // Reached only after every string is parsed; an exception earlier leaves
                    // nextSlot unchanged, so the next miss writes the same slot.
                    if (this.nextSlot < this.capacity - 1) {
                        this.nextSlot++;
                    } else {
                        this.nextSlot = 0;
                    }
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
            }
        }
        // text 1 describes the item; the effects: texts 2 (stats) and 5 (values) with 3 (turns), 4 (message);
        // texts 6 (stats) and 9 (values) with 7 (turns), 8 (message)
        this.description = this.texts[slot];
        this.useText = this.descriptions[slot];
        this.useSub = this.effects[slot];
        this.useDetail = this.hints[slot];
        this.useDesc = this.typeNames[slot];
        this.hitText = this.values[slot];
        this.hitSub = this.codes[slot];
        this.hitDetail = this.extras[slot];
        this.hitDesc = this.labels[slot];
        // These are the slot's own arrays, not copies, so writing through currentLocalNames
        // changes the cached entry.
        this.currentLocalNames = this.localNames[slot];
        this.currentLocalValues = this.localValues[slot];
    }

    /**
     * Sizes the cache arrays to capacity and marks every slot empty; bits stays null until
     * allocateFields runs, so matches() needs that call first.
     */
    public ItemLoader() {
        this.nextSlot = 0;
        this.cachedIds = new short[this.capacity];
        for (int i = 0; i < this.capacity; i++) {
            this.cachedIds[i] = -1;
        }
        this.texts = new String[this.capacity];
        this.descriptions = new String[this.capacity];
        this.hints = new String[this.capacity];
        this.typeNames = new String[this.capacity];
        this.effects = new String[this.capacity];
        this.values = new String[this.capacity];
        this.extras = new String[this.capacity];
        this.labels = new String[this.capacity];
        this.codes = new String[this.capacity];
        this.localNames = new String[this.capacity][];
        this.localValues = new String[this.capacity][];
    }

    public void allocateCache(int n) {
        // names and titles are one array, as are keys and ids, so a write through either name
        // shows in both.
        this.sizes = new short[n]; this.names = this.titles = new StringBuffer[n]; this.keys = this.ids = new int[n];
    }

    public void allocateFields(int n) {
        // levels/reqLevels, costs/prices and itemCounts/amounts each share one array.
        this.kinds = new byte[n]; this.itemFlags = new byte[n]; this.levels = this.reqLevels = new byte[n]; this.flagsA = new byte[n];
        this.costs = this.prices = new int[n]; this.itemCounts = this.amounts = new int[n]; this.tags = new byte[n];
        this.bits = new byte[n]; this.bytesTable = new byte[n][];
        // The current-item strings start empty until applyItem fills them.
        this.useText = new String(); this.description = new String(); this.useSub = new String();
        this.useDetail = new String(); this.useDesc = new String(); this.hitText = new String();
        this.hitSub = new String(); this.hitDetail = new String(); this.hitDesc = new String();
    }

    /**
     * Same effect as describe: both only run applyItem.
     */
    public void prepareUse(GameScreen g, int id) {
        this.applyItem(g, id);
    }

    /**
     * Delegates to matches with the same arguments.
     */
    public boolean hasFlag(int itemIdx, byte flag) {
        return this.matches(itemIdx, flag);
    }

    public void describe(GameScreen g, int id) {
        this.applyItem(g, id);
    }

    public boolean matches(int itemIdx, byte flag) {
        // Shift binds tighter than &, so this is (64 >> flag) & bits[itemIdx]. Flag 2 tests 16, so
        // a byte of 80 gives 16 and true, while 64 gives 0 and false; flag 7 or above tests no
        // bit.
        if ((64 >> flag & this.bits[itemIdx]) > 0) {
            return true;
        }
        return false;
    }
}
