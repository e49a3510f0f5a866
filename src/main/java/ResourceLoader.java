/*
 * Fills the shared GameScreen tables from the game's resource files. Each loader opens its file
 * with open, reads inside a try whose catch ignores every exception, and closes the stream; some
 * then install empty defaults where a table is still missing, so a short file leaves a table
 * partly filled. Animation data is loaded on demand: ids queued in the shared visitedIds vector
 * are read from /Orz by loadOrzDetails, which marks every picture they use in the image bank.
 * loadPicImages then loads the marked bank slots and cuts the pictures, and clearNewFlags empties
 * the queue and the marks before the next round.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Reads the game's data files (big-endian DataInputStream) into the GameScreen tables.
// Str = byte n + n chars; tables = short n + n records; indexed files start with an int per record (as /Item).
public final class ResourceLoader {

    GameScreen game = null;
    Vector visitedIds = null;

    public ResourceLoader(GameScreen game) {
        this.game = game;
        // the id queue is shared by every loader instance
        this.visitedIds = game.visitedIds;
    }

    /**
     * When the resource is missing this returns null; every loader checks for that before reading,
     * so a missing file skips straight to its close and defaults.
     */
    DataInputStream open(String name) {
        InputStream is = this.getClass().getResourceAsStream(name);
        if (is == null) {
            return null;
        }
        return new DataInputStream(is);
    }

    // positions the stream at record `id` of an indexed file
    boolean seek(DataInputStream ds, int id) throws Exception {
        if (id < 0) {
            return false;
        }
        // Example: id 3 skips 12 bytes and reads offset 200 at byte 12, skips 196 to byte 212,
        // reads a short of 10 and skips 8, so the record's data starts at byte 222.
        ds.skipBytes(id << 2);
        int offset = ds.readInt();
        ds.skipBytes(offset - 4);
        int actualOffset = ds.readShort();
        ds.skipBytes(actualOffset - 2);
        return true;
    }

    /**
     * The length is a signed byte, so a string holds at most 127 chars, and a length byte above
     * 127 reads as negative and gives an empty string; each char takes two bytes through readChar.
     */
    String readStr(DataInputStream ds) throws Exception {
        StringBuffer sb = new StringBuffer();
        int len = ds.readByte();
        for (int i = 0; i < len; i++) {
            sb.append(ds.readChar());
        }
        return sb.toString();
    }

    /**
     * readShorts, readInts and readBytes share one layout, a short count followed by that many
     * values; a negative count throws on the array creation, which the calling loader's catch
     * absorbs.
     */
    short[] readShorts(DataInputStream ds) throws Exception {
        short[] r = new short[ds.readShort()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ds.readShort();
        }
        return r;
    }

    int[] readInts(DataInputStream ds) throws Exception {
        int[] r = new int[ds.readShort()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ds.readInt();
        }
        return r;
    }

    byte[] readBytes(DataInputStream ds) throws Exception {
        byte[] r = new byte[ds.readShort()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ds.readByte();
        }
        return r;
    }

    /**
     * A null stream and a failing close are both accepted, so every loader calls this after its
     * try whether or not the open worked.
     */
    void close(DataInputStream ds) {
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the fixed /Config header in order: a window byte, two tile dimensions, a speed byte, a
     * tile size, two ids each stored under two fields, the current and default map ids, two
     * delays, two song names and the payment flag. Fields assigned before a failing read stay set.
     */
    public void loadConfig() {
        DataInputStream ds = null;
        try {
            ds = this.open("/Config");
            if (ds != null) {
                // loadAllOrzDetails compares this value against 7, 3 and 1 to decide whether to
                // drop unqueued frame data.
                this.game.currentWindow = ds.readByte();
                this.game.tileWidth = ds.readShort();
                this.game.tileHeight = ds.readShort();
                // Math.max keeps speed at least 1: a stored 0 or -3 becomes 1.
                this.game.speed = Math.max(1, ds.readByte());
                this.game.tileSize = ds.readShort();
                this.game.firstLogo = this.game.introPic = ds.readShort();
                this.game.secondLogo = this.game.iconPic = ds.readShort();
                this.game.currentMap = ds.readShort();
                this.game.defaultMapId = ds.readShort();
                this.game.delayMs = ds.readShort();
                this.game.extraDelayMs = ds.readShort();
                this.game.nextSong = this.readStr(ds);
                this.game.mapMusic = this.readStr(ds);
                this.game.paymentMode = ds.readBoolean();
                // menuSize follows the flag read just before it: 6 items with paymentMode, 5
                // without.
                this.game.menuSize = this.game.paymentMode ? 6 : 5;
            }
        } catch (Exception e) {
        }
        this.close(ds);
        // setViewSize runs whenever both screen sizes are positive, including when /Config was
        // missing or stopped partway, so it sees whatever tile values game holds now.
        if (this.game.screenWidth > 0 && this.game.screenHeight > 0) {
            this.game.setViewSize(this.game.screenWidth, this.game.screenHeight);
        }
    }

    /**
     * /PicHdr holds two tables in turn: the image-bank file names, then one record per picture
     * with bank slot, clip x and y, width, height and layer. Both allocate calls replace the
     * arrays, so every loaded bank image, slot mark and cut picture is discarded.
     */
    public void loadPicHeaders() {
        DataInputStream ds = null;
        try {
            ds = this.open("/PicHdr");
            if (ds != null) {
                int n = ds.readShort();
                this.game.imageBank.allocate(n);
                for (int i = 0; i < n; i++) {
                    this.game.imageBank.names[i] = this.readStr(ds);
                }
                n = ds.readShort();
                this.game.pictures.allocate(n);
                for (int i = 0; i < n; i++) {
                    this.game.pictures.imageIds[i] = ds.readShort();
                    this.game.pictures.clipX[i] = ds.readShort();
                    this.game.pictures.clipY[i] = ds.readShort();
                    this.game.pictures.widths[i] = ds.readShort();
                    this.game.pictures.heights[i] = ds.readShort();
                    this.game.pictures.layers[i] = ds.readShort();
                }
            }
        } catch (Exception e) {
        }
        this.close(ds);
        if (this.game.pictures.images == null) {
            this.game.pictures.allocate(0);
        }
    }

    // loads one picture's image at once (logos before the title)
    public void loadPicImage(int pic) {
        if (pic < 0 || pic >= this.game.pictures.imageIds.length) {
            return;
        }
        int slot = this.game.pictures.imageIds[pic];
        if (slot < 0 || slot >= this.game.imageBank.slots.length) {
            return;
        }
        this.game.imageBank.slotLoaded[slot] = true;
        this.loadBankImage(slot);
        this.cutPicture(pic);
    }

    /**
     * A slot that already holds an image is kept; the file is the stored name with a leading
     * slash, and a failed load leaves null, which cutPicture then turns into a null picture.
     */
    void loadBankImage(int slot) {
        if (this.game.imageBank.slots[slot] == null) {
            try {
                this.game.imageBank.slots[slot] = Image.createImage("/" + this.game.imageBank.names[slot]);
            } catch (Exception e) {
                this.game.imageBank.slots[slot] = null;
            }
        }
    }

    /**
     * Each picture is a sub-image of its bank image at the clip rectangle with transform 0 (none).
     * A missing bank image drops the cached picture; otherwise an existing cut is kept, so new
     * clip values take effect only after images[pic] is cleared.
     */
    void cutPicture(int pic) {
        PictureTable pictures = this.game.pictures;
        Image src = this.game.imageBank.slots[pictures.imageIds[pic]];
        if (src == null) {
            pictures.images[pic] = null;
        } else if (pictures.images[pic] == null) {
            try {
                pictures.images[pic] = Image.createImage(src, pictures.clipX[pic], pictures.clipY[pic], pictures.widths[pic], pictures.heights[pic], 0);
            } catch (Exception e) {
                pictures.images[pic] = null;
            }
        }
    }

    // loads the images of all marked bank slots and drops the unmarked ones
    public void loadPicImages() {
        int n = this.game.imageBank.slots.length;
        for (int i = 0; i < n; i++) {
            if (this.game.imageBank.slotLoaded[i]) {
                this.loadBankImage(i);
            } else {
                // Unmarked slots are dropped even if loaded, and the second loop then nulls every
                // picture cut from a dropped slot, since cutPicture clears a picture whose bank
                // image is gone. System.gc afterwards asks the VM to reclaim them.
                this.game.imageBank.slots[i] = null;
            }
        }
        n = this.game.pictures.imageIds.length;
        for (int i = 0; i < n; i++) {
            this.cutPicture(i);
        }
        System.gc();
    }

    /**
     * The names replace attributeNames only once the whole list is read, so a failed read keeps
     * the previous list.
     */
    public void loadAttributes() {
        DataInputStream ds = null;
        try {
            ds = this.open("/Attr");
            if (ds != null) {
                String[] names = new String[ds.readShort()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = this.readStr(ds);
                }
                this.game.attributeNames = names;
            }
        } catch (Exception e) {
        }
        this.close(ds);
    }

    /**
     * One header per animation goes into the sprites arrays: resource id, width, height, a byte
     * frame count and loop count, size and layer. The per-entry part lists are read later from
     * /Orz by loadOrzDetails; if sprites.images is still null afterwards it is allocated empty so
     * those loops can use its length.
     */
    public void loadOrzTable() {
        DataInputStream ds = null;
        try {
            ds = this.open("/OrzTbl");
            if (ds != null) {
                int n = ds.readShort();
                EntryTable sprites = this.game.sprites;
                sprites.allocate(n);
                for (int i = 0; i < n; i++) {
                    sprites.resIds[i] = ds.readShort();
                    sprites.widths[i] = ds.readShort();
                    sprites.heights[i] = ds.readShort();
                    sprites.frameCounts[i] = ds.readByte();
                    sprites.loopCounts[i] = ds.readByte();
                    sprites.sizes[i] = ds.readShort();
                    sprites.layers[i] = ds.readShort();
                }
            }
        } catch (Exception e) {
        }
        this.close(ds);
        if (this.game.sprites.images == null) {
            this.game.sprites.allocate(0);
        }
    }

    /**
     * Reads into state.keys at its existing length, then an int list, a lives byte, six strings
     * and the page texts.
     */
    public void loadMenuUi() {
        DataInputStream ds = null;
        GameState state = this.game.state;
        try {
            ds = this.open("/MenuUi");
            if (ds != null) {
                // state.keys must already be allocated; its length, not the file, decides how many
                // ints are read here.
                for (int i = 0; i < state.keys.length; i++) {
                    state.keys[i] = ds.readInt();
                }
                // stateA and ids are set to the same array, so a write through either name is seen
                // through the other.
                state.stateA = state.ids = this.readInts(ds);
                state.lives = ds.readByte();
                // the titles and lines of the text pages 300..800
                this.game.titleText = this.readStr(ds);
                this.game.infoText = this.readStr(ds);
                this.game.headerText = this.readStr(ds);
                this.game.hintText = this.readStr(ds);
                this.game.noticeText = this.readStr(ds);
                this.game.statusText = this.readStr(ds);
                String[] pages = new String[ds.readShort()];
                for (int i = 0; i < pages.length; i++) {
                    // A page is a short line count followed by that many strings, joined into one
                    // string with a newline between each pair of lines and none before the first
                    // or after the last.
                    StringBuffer sb = new StringBuffer();
                    int n = ds.readShort();
                    for (int k = 0; k < n; k++) {
                        if (k > 0) {
                            sb.append('\n');
                        }
                        sb.append(this.readStr(ds));
                    }
                    pages[i] = sb.toString();
                }
                this.game.pageTexts = pages;
            }
        } catch (Exception e) {
        }
        this.close(ds);
        // stateA is padded to at least 74 ints: with 10 read, those 10 stay at the front and 64
        // zeros follow, and ids is pointed at the new array too. When stateA is still null the
        // result is 74 zeros.
        if (state.stateA == null || state.stateA.length < 74) {
            int[] ids = new int[74];
            if (state.stateA != null) {
                System.arraycopy(state.stateA, 0, ids, 0, state.stateA.length);
            }
            state.stateA = state.ids = ids;
        }
    }

    // queue an animation id for loadOrzDetails (once)
    public void addIdUnique(int id) {
        if (id < 0) {
            return;
        }
        // Vector.contains compares with equals, so a new Integer of the same value finds the
        // earlier entry and each id is queued once; negative ids are never queued, and each check
        // scans the whole queue.
        Integer key = new Integer(id);
        if (!this.visitedIds.contains(key)) {
            this.visitedIds.addElement(key);
        }
    }

    // the same for the short animation ids of the character and animation tables
    public void addIdShort(short id) {
        this.addIdUnique(id);
    }

    boolean isQueued(int id) {
        return this.visitedIds.contains(new Integer(id));
    }

    // loads the frame data of the queued animations; freeRest drops the frame data of all others.
    // Every picture used by a loaded animation is marked in the image bank.
    public void loadOrzDetails(boolean freeRest) {
        EntryTable sprites = this.game.sprites;
        if (sprites.images == null) {
            sprites.allocate(0);
        }
        int n = sprites.images.length;
        // With freeRest, loaded entries that are not in the queue are cleared first; without it,
        // animations kept from earlier calls stay loaded and their pictures are marked again at
        // the end.
        if (freeRest) {
            for (int i = 0; i < n; i++) {
                if (sprites.images[i] != null && !this.isQueued(i)) {
                    sprites.clearEntry(i);
                }
            }
        }
        DataInputStream ds = null;
        int count = this.visitedIds.size();
        // /Orz is reopened for each id because seek counts from the start of the file. Ids past
        // the table or already loaded are skipped, so an id queued again costs no read.
        for (int k = 0; k < count; k++) {
            int id = ((Integer) this.visitedIds.elementAt(k)).intValue();
            if (id >= n || sprites.images[id] != null) {
                continue;
            }
            try {
                ds = this.open("/Orz");
                if (ds != null && this.seek(ds, id)) {
                    sprites.keyA[id] = ds.readShort();
                    sprites.keyB[id] = ds.readShort();
                    sprites.active[id] = ds.readShort();
                    sprites.offsetA[id] = ds.readShort();
                    sprites.layers[id] = ds.readShort();
                    // Each part record is a byte, three shorts and a byte, stored at index p of
                    // the parallel part arrays of images[id], which allocateEntry creates for that
                    // count.
                    int parts = ds.readShort();
                    sprites.allocateEntry(id, parts);
                    for (int p = 0; p < parts; p++) {
                        sprites.images[id].types[p] = ds.readByte();
                        sprites.images[id].values[p] = ds.readShort();
                        sprites.images[id].aux[p] = ds.readShort();
                        sprites.images[id].flags[p] = ds.readShort();
                        sprites.images[id].bytes[p] = ds.readByte();
                    }
                }
            } catch (Exception e) {
            }
            // Closing and nulling after every id means each id ends with its stream closed,
            // whether its read succeeded or threw.
            this.close(ds);
            ds = null;
        }
        // The values of every part are taken as picture indexes; markPicture ignores negative or
        // too-large ones, so only real pictures mark their bank slots.
        for (int i = 0; i < n; i++) {
            if (sprites.images[i] != null) {
                short[] pics = sprites.images[i].values;
                for (int p = 0; p < pics.length; p++) {
                    this.markPicture(pics[p]);
                }
            }
        }
    }

    /**
     * Marks the bank slot behind picture pic so loadPicImages keeps it; a picture or slot index
     * out of range marks nothing.
     */
    void markPicture(int pic) {
        if (pic >= 0 && pic < this.game.pictures.imageIds.length) {
            int slot = this.game.pictures.imageIds[pic];
            if (slot >= 0 && slot < this.game.imageBank.slotLoaded.length) {
                this.game.imageBank.slotLoaded[slot] = true;
            }
        }
    }

    // queues every animation the map's sprites and characters can show, then loads them.
    // Low-memory profiles (7, 3, 1) drop the frame data of everything else.
    public void loadAllOrzDetails() {
        SlotTable map = this.game.map;
        TileMap protos = this.game.protos;
        int n = map.kind == null ? 0 : map.kind.length;
        for (int i = 0; i < n; i++) {
            // loadMap sets groups[i] to -1 for a removed object, so removed objects queue nothing.
            if (map.groups[i] < 0) {
                continue;
            }
            // kind 1 refs a picture, kind 2 an animation id, kind 3 a character prototype whose
            // animation ids come from protos.snapshot; other kinds queue nothing.
            if (map.kind[i] == 1) {
                this.markPicture(map.refs[i]);
            } else if (map.kind[i] == 2) {
                this.addIdUnique(map.refs[i]);
            } else if (map.kind[i] == 3) {
                int c = map.refs[i];
                // The prototype index is checked against protos.speeds, one of the arrays loadNpc
                // fills once per prototype.
                if (protos.speeds != null && c >= 0 && c < protos.speeds.length) {
                    short[] anims = protos.snapshot(c);
                    for (int k = 0; k < anims.length; k++) {
                        this.addIdShort(anims[k]);
                    }
                }
            }
        }
        int window = this.game.currentWindow;
        this.loadOrzDetails(window == 7 || window == 3 || window == 1);
    }

    public void loadTips() {
        DataInputStream ds = null;
        try {
            ds = this.open("/Tips");
            if (ds != null) {
                int n = ds.readShort();
                if (n > 0) {
                    // The shift clears the sign bit so the modulo is never negative: with 5 tips
                    // and a shifted value of 12, pick is 2, two strings are skipped and the third
                    // becomes tipText. An empty list leaves tipText unchanged.
                    int pick = (this.game.random.nextInt() >>> 1) % n;
                    for (int i = 0; i < pick; i++) {
                        this.readStr(ds);
                    }
                    this.game.tipText = this.readStr(ds);
                }
            }
        } catch (Exception e) {
        }
        this.close(ds);
    }

    // forget the requests of the previous load: queued ids and image marks
    public void clearNewFlags() {
        // The queue and the marks are both consumed by loadOrzDetails and loadPicImages, so
        // clearing them here starts a fresh request set; with freeRest, anything not queued again
        // after this is dropped on the next loadOrzDetails.
        this.visitedIds.removeAllElements();
        int n = this.game.imageBank.slotLoaded.length;
        for (int i = 0; i < n; i++) {
            this.game.imageBank.slotLoaded[i] = false;
        }
    }

    public void loadItemNames() {
        DataInputStream ds = null;
        ItemLoader items = this.game.itemTable;
        try {
            ds = this.open("/ItemName");
            if (ds != null) {
                items.goldItem = items.requiredIndex = ds.readInt();
                int n = ds.readShort();
                // Both allocations happen before any record is read, so a file that ends early
                // leaves the remaining items as allocate left them.
                items.allocateCache(n);
                items.allocateFields(n);
                for (int i = 0; i < n; i++) {
                    items.keys[i] = ds.readInt();
                    items.names[i] = new StringBuffer(this.readStr(ds));
                    items.kinds[i] = ds.readByte();
                    items.levels[i] = ds.readByte();
                    items.costs[i] = ds.readInt();
                    items.itemCounts[i] = ds.readInt();
                    items.bits[i] = ds.readByte();
                    items.itemFlags[i] = ds.readByte();
                }
            }
        } catch (Exception e) {
        }
        this.close(ds);
        // When names was never set, both item tables are allocated with size 0, so loadItems can
        // still read items.names.length.
        if (items.names == null) {
            items.allocateCache(0);
            items.allocateFields(0);
        }
    }

    // the remaining per-item lists (optional file)
    public void loadItems() {
        DataInputStream ds = null;
        ItemLoader items = this.game.itemTable;
        try {
            ds = this.open("/ItemExt");
            if (ds != null) {
                // loadItemNames must run first: the record count is capped at items.names.length,
                // and the per-item arrays written here come from its allocation.
                int n = Math.min(ds.readShort(), items.names.length);
                for (int i = 0; i < n; i++) {
                    items.sizes[i] = ds.readShort();
                    items.tags[i] = ds.readByte();
                    items.flagsA[i] = ds.readByte();
                    items.bytesTable[i] = this.readBytes(ds);
                }
                // the forge tables and the new-game items (the token and exchange items are in /Fight)
                this.game.moneyKeys = this.readInts(ds);
                this.game.moneyValues = this.readInts(ds);
                // Exactly three short lists go into game.pairs[0..2], so pairs must already hold
                // at least three entries.
                for (int k = 0; k < 3; k++) {
                    this.game.pairs[k] = this.readShorts(ds);
                }
                // loadFight hands these out for a new game, so this file has to be read before
                // /Fight.
                items.startItems = this.readInts(ds);
                items.startCounts = this.readInts(ds);
            }
        } catch (Exception e) {
        }
        this.close(ds);
    }

    public void loadProfessionNames() {
        DataInputStream ds = null;
        try {
            ds = this.open("/Prof");
            if (ds != null) {
                // Each record is a name for the Settings constructor, an int, then three int
                // lists; professions is replaced only once every record is read.
                Settings[] list = new Settings[ds.readShort()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = new Settings(this.readStr(ds));
                    list[i].levels = ds.readInt();
                    list[i].keys = this.readInts(ds);
                    list[i].stats = this.readInts(ds);
                    list[i].ids = this.readInts(ds);
                }
                this.game.professions = list;
            }
        } catch (Exception e) {
        }
        this.close(ds);
    }

    public void loadSkills() {
        DataInputStream ds = null;
        try {
            ds = this.open("/Skill");
            if (ds != null) {
                // Fields are read in file order, which differs from the declaration order in
                // NpcRef, so a new field must be inserted here at its place in the file; the list
                // replaces game.skills only after every record is read.
                NpcRef[] list = new NpcRef[ds.readShort()];
                for (int i = 0; i < list.length; i++) {
                    NpcRef s = new NpcRef();
                    s.nextIndex = ds.readShort();
                    s.name = this.readStr(ds);
                    s.description = this.readStr(ds);
                    s.linkOne = ds.readShort();
                    s.linkTwo = ds.readShort();
                    s.linkThree = ds.readShort();
                    s.stackLimit = ds.readShort();
                    s.rangeMode = ds.readShort();
                    s.targetType = ds.readByte();
                    s.levelReq = ds.readByte();
                    s.bonusRate = ds.readByte();
                    s.bonusType = ds.readByte();
                    s.statusValue = ds.readByte();
                    s.chanceA = ds.readByte();
                    s.chanceB = ds.readByte();
                    s.tint = ds.readByte();
                    s.power = ds.readInt();
                    s.recover = ds.readInt();
                    s.persistent = ds.readBoolean();
                    s.clearStatus = ds.readBoolean();
                    s.hasBonus = ds.readBoolean();
                    s.hasPower = ds.readBoolean();
                    s.hasRecover = ds.readBoolean();
                    s.hasPoison = ds.readBoolean();
                    s.hasDebuff = ds.readBoolean();
                    s.onlyDead = ds.readBoolean();
                    s.countText = this.readStr(ds);
                    s.soundName = this.readStr(ds);
                    s.queryText = this.readStr(ds);
                    s.resultText = this.readStr(ds);
                    s.text = this.readStr(ds);
                    s.intText = this.readStr(ds);
                    s.labelText = this.readStr(ds);
                    s.zoneName = this.readStr(ds);
                    s.names = new String[ds.readShort()];
                    for (int k = 0; k < s.names.length; k++) {
                        s.names[k] = this.readStr(ds);
                    }
                    s.costsA = new String[ds.readShort()];
                    for (int k = 0; k < s.costsA.length; k++) {
                        s.costsA[k] = this.readStr(ds);
                    }
                    list[i] = s;
                }
                this.game.skills = list;
            }
        } catch (Exception e) {
        }
        this.close(ds);
    }

    public void loadNpc() {
        DataInputStream ds = null;
        TileMap protos = this.game.protos;
        try {
            ds = this.open("/Npc");
            if (ds != null) {
                // protos.allocate(n) must size every per-prototype array, including each slots[i]
                // row, since the row's length decides how many shorts are read for it.
                int n = ds.readShort();
                protos.allocate(n);
                for (int i = 0; i < n; i++) {
                    protos.names[i] = this.readStr(ds);
                    protos.dataIds[i] = ds.readShort();
                    protos.speeds[i] = ds.readShort();
                    protos.dirs[i] = ds.readShort();
                    protos.health[i] = ds.readShort();
                    protos.anims[i] = ds.readShort();
                    protos.scores[i] = ds.readShort();
                    protos.tags[i] = ds.readShort();
                    protos.kinds[i] = ds.readShort();
                    protos.bases[i] = ds.readShort();
                    protos.clans[i] = ds.readShort();
                    protos.goals[i] = ds.readShort();
                    protos.lives[i] = ds.readShort();
                    protos.powers[i] = ds.readShort();
                    protos.spriteIds[i] = ds.readShort();
                    protos.startIds[i] = ds.readShort();
                    protos.attackIds[i] = ds.readShort();
                    protos.skillIds[i] = ds.readShort();
                    protos.guardIds[i] = ds.readShort();
                    protos.nextIds[i] = ds.readShort();
                    protos.idleIds[i] = ds.readShort();
                    protos.itemIds[i] = ds.readShort();
                    protos.waveIds[i] = ds.readShort();
                    protos.bodyIds[i] = ds.readShort();
                    protos.fxIds[i] = ds.readShort();
                    protos.auraIds[i] = ds.readShort();
                    protos.shadowIds[i] = ds.readShort();
                    protos.portraitIds[i] = ds.readShort();
                    protos.weaponIds[i] = ds.readShort();
                    protos.levelUpSprites[i] = ds.readShort();
                    protos.unitIds[i] = ds.readShort();
                    for (int k = 0; k < protos.slots[i].length; k++) {
                        protos.slots[i][k] = ds.readShort();
                    }
                    protos.flags[i] = ds.readByte();
                    // The drop list is a short count and three ints per entry, the third narrowed
                    // to a short so only its low 16 bits survive: 70000 becomes 4464. summonCounts
                    // repeats the count.
                    int drops = ds.readShort();
                    protos.summonCounts[i] = drops;
                    protos.summonChances[i] = new int[drops];
                    protos.summonIds[i] = new int[drops];
                    protos.summonOwners[i] = new short[drops];
                    for (int k = 0; k < drops; k++) {
                        protos.summonChances[i][k] = ds.readInt();
                        protos.summonIds[i][k] = ds.readInt();
                        protos.summonOwners[i][k] = (short) ds.readInt();
                    }
                }
            }
        } catch (Exception e) {
        }
        this.close(ds);
        // A null speeds means allocate never ran here or earlier, so the tables are allocated with
        // size 0.
        if (protos.speeds == null) {
            protos.allocate(0);
        }
    }

    public void loadMongen() {
        DataInputStream ds = null;
        try {
            ds = this.open("/Mongen");
            if (ds != null) {
                // Eleven shorts per trigger record. triggers is replaced only after the whole list
                // is read, and becomes an empty array rather than null if nothing was ever loaded.
                Counters[] list = new Counters[ds.readShort()];
                for (int i = 0; i < list.length; i++) {
                    Counters t = new Counters();
                    t.kind = ds.readShort();
                    t.mapId = ds.readShort();
                    t.cx = ds.readShort();
                    t.cy = ds.readShort();
                    t.cw = ds.readShort();
                    t.ch = ds.readShort();
                    t.layer = ds.readShort();
                    t.sprite = ds.readShort();
                    t.frame = ds.readShort();
                    t.minCount = ds.readShort();
                    t.maxCount = ds.readShort();
                    list[i] = t;
                }
                this.game.triggers = list;
            }
        } catch (Exception e) {
        }
        this.close(ds);
        if (this.game.triggers == null) {
            this.game.triggers = new Counters[0];
        }
    }

    public void loadFight() {
        DataInputStream ds = null;
        try {
            ds = this.open("/Fight");
            if (ds != null) {
                UnitTable units = this.game.units;
                // levelThresholds is an int list with a short count; the eleven UI animation ids
                // and two key ids follow, each key id also copied into its icon field.
                units.levelThresholds = this.readInts(ds);
                // the battle screen's UI animations
                units.commandSprite = ds.readShort();
                units.commandSelectedSprite = ds.readShort();
                units.listSprite = ds.readShort();
                units.listSelectedSprite = ds.readShort();
                units.backgroundSprite = ds.readShort();
                units.cursorSprite = ds.readShort();
                units.hpLabelSprite = ds.readShort();
                units.mpLabelSprite = ds.readShort();
                units.digitSprite = ds.readShort();
                units.victorySprite = ds.readShort();
                units.defeatSprite = ds.readShort();
                units.leftKeyIcon = units.leftKeySprite = ds.readShort();
                units.rightKeyIcon = units.rightKeySprite = ds.readShort();
                // the special items: token (shop page 1 currency), token-exchange item, encounters on (>= 0),
                // encounter blocker, walking regeneration
                ItemLoader items = this.game.itemTable;
                items.tokenItem = items.selectedIndex = items.moneyId = ds.readShort();
                items.altItem = items.rerollId = ds.readShort();
                items.encounterSlot = ds.readShort();
                items.skillSlot = ds.readShort();
                items.skillRequire = ds.readShort();
                // a new game's party (slot, character, level), unless a party is already there (a loaded save)
                int members = ds.readShort();
                // countActive is checked once, before the members are read; each member record is
                // read even when a saved party is present, so the stream stays aligned for the
                // icon list after it.
                boolean empty = this.game.countActive() == 0;
                for (int i = 0; i < members; i++) {
                    int slot = ds.readShort();
                    int charId = ds.readShort();
                    int level = ds.readShort();
                    if (empty) {
                        // slot must be a valid index of unitIds, stats and baseStats; column 13 of
                        // both stat rows receives the level.
                        units.unitIds[slot] = charId;
                        units.stats[slot][13] = level;
                        units.baseStats[slot][13] = level;
                    }
                }
                // the status icons (statusTimers columns) of every unit
                short[] icons = this.readShorts(ds);
                // Each unit's row receives the icons up to the shorter of the two lengths; extra
                // icons or extra columns are left as they were.
                for (int i = 0; i < units.statusGroups.length; i++) {
                    for (int k = 0; k < icons.length && k < units.statusGroups[i].length; k++) {
                        units.statusGroups[i][k] = icons[k];
                    }
                }
                // Only a fresh party gets the new-game setup: stats 0 and 1 of each player copied
                // from baseStats, and the start items from loadItems given with their counts.
                if (empty) {
                    this.game.doneFlags = new byte[0]; // no script run yet
                    this.game.clearNewFlags();
                    for (int i = 0; i < units.playerCount; i++) {
                        units.stats[i][0] = units.baseStats[i][0];
                        units.stats[i][1] = units.baseStats[i][1];
                    }
                    for (int i = 0; i < items.startItems.length; i++) {
                        this.game.releaseItem(items.startItems[i], items.startCounts[i]);
                    }
                }
            }
        } catch (Exception e) {
        }
        this.close(ds);
    }

    // the scripts of map `mapId` (-1: the current map)
    public void loadEvents(int mapId) {
        if (mapId < 0) {
            mapId = this.game.currentMap;
        }
        ScriptEntry[] list = new ScriptEntry[0];
        short[] blocked = new short[0];
        DataInputStream ds = null;
        try {
            ds = this.open("/Event");
            // If the file or the record is missing, the empty list and empty blocked array set
            // above are still installed below, so the previous map's scripts are replaced either
            // way.
            if (ds != null && this.seek(ds, mapId)) {
                list = new ScriptEntry[ds.readShort()];
                for (int i = 0; i < list.length; i++) {
                    ScriptEntry s = new ScriptEntry();
                    // count acts as the script's id: it picks the script's entry in scriptIndex
                    // and the doneFlags slot sized below.
                    s.count = ds.readInt();
                    s.requiredState = ds.readByte();
                    s.precondition = ds.readByte();
                    s.condition = ds.readByte();
                    s.mapId = ds.readShort();
                    s.posX = ds.readShort();
                    s.posY = ds.readShort();
                    s.width = ds.readShort();
                    s.height = ds.readShort();
                    s.layer = ds.readShort();
                    s.bonus = ds.readShort();
                    s.startIndex = ds.readShort();
                    s.endIndex = ds.readShort();
                    s.nullIndex = ds.readShort();
                    s.mapIndex = ds.readShort();
                    s.lineIndex = ds.readShort();
                    s.dataIndex = ds.readShort();
                    s.byteIndex = ds.readShort();
                    s.forIndex = ds.readShort();
                    s.rowIndexes = this.readShorts(ds);
                    // Each list length is kept as a byte, so these lists hold at most 127 entries;
                    // colIndexes and levels are followed by one int per entry, rowIndexes by none.
                    s.rowCount = (byte) s.rowIndexes.length;
                    s.colIndexes = this.readShorts(ds);
                    s.colCount = (byte) s.colIndexes.length;
                    s.flags = new int[s.colCount];
                    for (int k = 0; k < s.colCount; k++) {
                        s.flags[k] = ds.readInt();
                    }
                    s.levels = this.readShorts(ds);
                    s.levelCount = (byte) s.levels.length;
                    s.values = new int[s.levelCount];
                    for (int k = 0; k < s.levelCount; k++) {
                        s.values[k] = ds.readInt();
                    }
                    s.offsets = this.readShorts(ds);
                    s.offsetCount = (byte) s.offsets.length;
                    s.sizes = this.readShorts(ds);
                    s.sizeCount = (byte) s.sizes.length;
                    s.longData = this.readBytes(ds);
                    s.charData = this.readBytes(ds);
                    s.keys = this.readShorts(ds);
                    s.ids = this.readInts(ds);
                    s.names = new StringBuffer[ds.readShort()];
                    for (int k = 0; k < s.names.length; k++) {
                        s.names[k] = new StringBuffer(this.readStr(ds));
                    }
                    list[i] = s;
                }
                blocked = this.readShorts(ds);
            }
        } catch (Exception e) {
        }
        this.close(ds);
        // Builds scriptIndex, mapping each script id to its list position; ids with no script hold
        // index.length, and if two scripts share an id the later one wins. Example: ids 0, 4, 2 at
        // positions 0, 1, 2 give maxId 4 and index 0, 5, 2, 5, 1.
        int maxId = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && list[i].count > maxId) {
                maxId = list[i].count;
            }
        }
        short[] index = new short[maxId + 1];
        for (int i = 0; i < index.length; i++) {
            index[i] = (short) index.length;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && list[i].count >= 0) {
                index[list[i].count] = (short) i;
            }
        }
        this.game.scripts = list;
        this.game.scriptIndex = index;
        this.game.blockedIds = blocked;
        // doneFlags only grows: a shorter array is copied to the front of a new one sized maxId +
        // 1, so flags already set survive map loads, and a long enough array is kept as is.
        if (this.game.doneFlags == null || this.game.doneFlags.length <= maxId) {
            byte[] flags = new byte[maxId + 1];
            if (this.game.doneFlags != null) {
                System.arraycopy(this.game.doneFlags, 0, flags, 0, this.game.doneFlags.length);
            }
            this.game.doneFlags = flags;
        }
    }

    // the display name of map `id` only
    public void readMapName(String id) {
        DataInputStream ds = null;
        try {
            ds = this.open("/Map");
            if (ds != null && this.seek(ds, Integer.parseInt(id))) {
                this.game.mapName = this.readStr(ds);
            }
        } catch (Exception e) {
        }
        this.close(ds);
    }

    // the sprite table of map `id`; then replays the object changes recorded for it
    public void loadMap(String id) {
        int mapId = -1;
        try {
            // A non-numeric id returns before anything changes, whereas a missing map record
            // empties the table and still sets currentMap.
            mapId = Integer.parseInt(id);
        } catch (Exception e) {
            return;
        }
        SlotTable map = this.game.map;
        DataInputStream ds = null;
        try {
            ds = this.open("/Map");
            if (ds != null && this.seek(ds, mapId)) {
                this.game.mapName = this.readStr(ds);
                this.game.mapWidth = ds.readShort();
                this.game.mapHeight = ds.readShort();
                // The record header holds the name, width, height, the player's object index, the
                // value stored as map.count, and the object count.
                short player = ds.readShort();
                short flat = ds.readShort();
                int n = ds.readShort();
                map.allocate(n);
                map.playerIndex = player;
                map.count = flat;
                for (int i = 0; i < n; i++) {
                    // groups[i] starts as the object's own index; a later -1 marks it removed.
                    map.groups[i] = (short) i;
                    map.kind[i] = ds.readByte();
                    map.refs[i] = ds.readShort();
                    map.width[i] = ds.readShort();
                    map.height[i] = ds.readShort();
                    map.padding[i] = ds.readShort();
                    map.layer[i] = ds.readByte();
                    map.sizes[i] = ds.readByte();
                    map.dirty[i] = ds.readByte() != 0;
                    // tiles, state, edges and ids are not stored in the file and are reset for
                    // every object.
                    map.tiles[i] = 1;
                    map.state[i] = 0;
                    map.edges[i] = false;
                    map.ids[i] = 0;
                }
            } else {
                map.allocate(0);
                map.playerIndex = -1;
                map.count = 0;
            }
        } catch (Exception e) {
        }
        this.close(ds);
        this.game.currentMap = mapId;
        this.game.chainIds = new short[0];
        // Replays pendingEvents in order, so a later record for the same object overrides an
        // earlier one. spriteId holds the map id and tileX the object index; a negative tileY
        // removes the object, otherwise rotation and tileY become its kind and ref.
        int n = this.game.pendingEvents == null ? 0 : this.game.pendingEvents.size();
        for (int i = 0; i < n; i++) {
            SlotRecord rec = (SlotRecord) this.game.pendingEvents.elementAt(i);
            int index = rec.tileX;
            if (rec.spriteId != mapId || index < 0 || index >= map.groups.length) {
                continue;
            }
            if (rec.tileY < 0) {
                map.groups[index] = -1;
                continue;
            }
            map.kind[index] = rec.rotation;
            map.refs[index] = rec.tileY;
            map.tiles[index] = 1;
            // Both cell attribute entries are cleared for a changed object.
            map.cellAttrs[index] = null;
            map.altCellAttrs[index] = null;
            // Size and padding change only when visible is set; otherwise the values read from
            // /Map stay.
            if (rec.visible) {
                map.width[index] = rec.width;
                map.height[index] = rec.height;
                map.padding[index] = rec.alpha;
            }
        }
    }

    /**
     * Passes the current map id as text, so the map is read again from /Map and every recorded
     * change is replayed on top.
     */
    public void restoreOrLoadMap() {
        this.loadMap(this.game.currentMap + "");
    }
}
