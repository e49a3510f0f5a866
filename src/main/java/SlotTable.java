/**
 * Keeps per-slot layout data as parallel arrays, one index per slot, all created together by
 * allocate. Each slot's kind and refs select the GameScreen table that describes it, and the
 * resolve and bounds methods read sizes and extents from that table. getBounds and getRect compute
 * their base extents once per slot into cellAttrs or altCellAttrs, then add the slot's width,
 * height and padding on each call. playerIndex and hoverSlot are only read here.
 */
public class SlotTable {
    public short playerIndex = -1;
    public short hoverSlot = -1;
    public short count = 0;
    public short[] xPos;
    public byte[] kind;
    public short[] width;
    public short[] height;
    public short[] padding;
    public byte[] layer;
    public short[] refs;
    public byte[] group;
    byte[] state;
    boolean[] dirty;
    /**
     * Cached six-entry extents per slot, null until getBounds first needs them; an entry stays as
     * it is after kind or refs change, until it is set back to null.
     */
    short[][] cellAttrs;
    short[][] altCellAttrs;
    boolean[] visible;
    short[] tiles;
    // the same arrays under the names the other files read (set together in allocate)
    public short[] groups;
    public byte[] sizes;
    boolean[] edges;
    int[] ids;

    public void allocate(int n) {
        this.xPos = new short[n];
        this.kind = new byte[n];
        this.width = new short[n];
        this.height = new short[n];
        this.padding = new short[n];
        this.layer = new byte[n];
        this.refs = new short[n];
        this.group = new byte[n];
        this.state = new byte[n];
        this.dirty = new boolean[n];
        this.cellAttrs = new short[n][];
        this.altCellAttrs = new short[n][];
        this.visible = new boolean[n];
        this.tiles = new short[n];
        this.ids = new int[n];
        // Aliases, not copies: a write to groups[i] changes xPos[i], sizes is group and edges is
        // visible.
        this.groups = this.xPos;
        this.sizes = this.group;
        this.edges = this.visible;
    }

    public void copySlot(int from, int to) {
        this.xPos[to] = this.xPos[from]; this.kind[to] = this.kind[from];
        this.width[to] = this.width[from]; this.height[to] = this.height[from];
        this.padding[to] = this.padding[from]; this.layer[to] = this.layer[from];
        this.refs[to] = this.refs[from]; this.group[to] = this.group[from];
        this.state[to] = this.state[from]; this.dirty[to] = this.dirty[from];
        // Afterwards both slots point at the same cached extent arrays rather than at separate
        // copies.
        this.cellAttrs[to] = this.cellAttrs[from]; this.altCellAttrs[to] = this.altCellAttrs[from];
        this.visible[to] = this.visible[from]; this.tiles[to] = this.tiles[from]; this.ids[to] = this.ids[from];
    }

    // kind 1 refers to a picture, kind 2 to an animation, kind 3 to a sprite that maps to an animation
    public int resolveFirst(GameScreen g, int slot) {
        int r = 0;
        if (this.kind[slot] == 1) {
            r = g.pictures.getWidth(this.refs[slot]);
        } else if (this.kind[slot] == 2) {
            r = g.animations.getWidth(this.refs[slot]);
        } else if (this.kind[slot] == 3) {
            r = g.sprites.getWidth(g.protos.speeds[this.refs[slot]]);
        }
        return r;
    }

    /**
     * Height counterpart of resolveFirst, also 0 for other kinds.
     */
    public int resolveSecond(GameScreen g, int slot) {
        int r = 0;
        if (this.kind[slot] == 1) {
            r = g.pictures.getHeight(this.refs[slot]);
        } else if (this.kind[slot] == 2) {
            r = g.animations.getHeight(this.refs[slot]);
        } else if (this.kind[slot] == 3) {
            r = g.sprites.getHeight(g.protos.speeds[this.refs[slot]]);
        }
        return r;
    }

    public void computeAttrs(GameScreen g, int slot) {
        // Entries 0, 1 and 4 stay 0 and only width, height and layer are filled; kind 3 reads the
        // animation tables at the proto's speeds entry, where resolveFirst uses sprites.
        short[] a = new short[6];
        if (this.kind[slot] == 1) {
            a[2] = g.pictures.widths[this.refs[slot]]; a[3] = g.pictures.heights[this.refs[slot]];
            a[5] = g.pictures.layers[this.refs[slot]];
        } else if (this.kind[slot] == 2) {
            a[2] = g.animations.widths[this.refs[slot]]; a[3] = g.animations.heights[this.refs[slot]];
            a[5] = g.animations.layers[this.refs[slot]];
        } else if (this.kind[slot] == 3) {
            int rid = g.protos.speeds[this.refs[slot]];
            a[2] = g.animations.widths[rid]; a[3] = g.animations.heights[rid]; a[5] = g.animations.layers[rid];
        }
        this.cellAttrs[slot] = a;
    }

    public int[] getBounds(GameScreen g, int slot) {
        if (slot < 0) return null;
        int si = slot;
        if (si < 0) return null;
        // Extents are computed on first use only.
        if (this.cellAttrs[si] == null) computeAttrs(g, si);
        int[] r = new int[6];
        // Example: a picture 16 by 24 with layer 2, in a slot with width 10, height 20 and padding
        // 4, gives {10, 16, 26, 40, 4, 2}.
        r[0] = this.cellAttrs[si][0] + this.width[si];
        r[1] = this.cellAttrs[si][1] + this.height[si] - this.padding[si];
        r[2] = this.cellAttrs[si][2] + this.width[si];
        r[3] = this.cellAttrs[si][3] + this.height[si] - this.padding[si];
        r[4] = this.cellAttrs[si][4] + this.padding[si];
        r[5] = this.cellAttrs[si][5];
        return r;
    }

    /**
     * Takes the whole six-entry extent array from the matching table's getBounds; other kinds keep
     * six zeros.
     */
    public void computeAltAttrs(GameScreen g, int slot) {
        short[] a = new short[6];
        if (this.kind[slot] == 1) {
            a = g.pictures.getBounds(this.refs[slot]);
        } else if (this.kind[slot] == 2) {
            a = g.animations.getBounds(this.refs[slot]);
        } else if (this.kind[slot] == 3) {
            a = g.sprites.getBounds(g.protos.speeds[this.refs[slot]]);
        }
        this.altCellAttrs[slot] = a;
    }

    public int[] getAltLayout(GameScreen g, int slot) {
        // Same result as getRect.
        return this.getRect(g, slot);
    }

    /**
     * Like getBounds, but built from altCellAttrs and without subtracting padding from entries 1
     * and 3.
     */
    public int[] getRect(GameScreen g, int slot) {
        if (slot < 0) return null;
        int si = slot;
        if (si < 0) return null;
        if (this.altCellAttrs[si] == null) computeAltAttrs(g, si);
        int[] r = new int[6];
        r[0] = this.altCellAttrs[si][0] + this.width[si];
        r[1] = this.altCellAttrs[si][1] + this.height[si];
        r[2] = this.altCellAttrs[si][2] + this.width[si];
        r[3] = this.altCellAttrs[si][3] + this.height[si];
        r[4] = this.altCellAttrs[si][4] + this.padding[si];
        r[5] = this.altCellAttrs[si][5];
        return r;
    }

    public int getCurrentIndex() {
        return this.playerIndex;
    }

    public short getHoverSlot() {
        return this.hoverSlot;
    }

    /**
     * Returns the picture index for kind 1 and -1 for every other kind.
     */
    public int resolveDirect(GameScreen g, int slot) {
        int r = -1;
        if (this.kind[slot] == 1) {
            r = this.refs[slot];
        }
        return r;
    }

    /**
     * Returns refs for kind 2, the protos.speeds entry at refs for kind 3, and -1 otherwise.
     */
    public int resolveIndirect(GameScreen g, int slot) {
        int r = -1;
        if (this.kind[slot] == 2) {
            r = this.refs[slot];
        } else if (this.kind[slot] == 3) {
            r = g.protos.speeds[this.refs[slot]];
        }
        return r;
    }
}
