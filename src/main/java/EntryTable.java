/**
 * Keeps per-index data in parallel arrays that allocate sizes. Several of these arrays can be
 * reached under two field names because allocate assigns one array to both. Each index can also
 * own a Slot, whose nine arrays allocateEntry creates with one shared length; clearEntry drops
 * that Slot and zeroes the five rectangle arrays. The getters read straight from the arrays, and
 * computeBounds turns keyA, keyB, active, offsetA and offsetB into a fresh six-value box. allocate
 * must run before any other method, since until then every array is null.
 */
public final class EntryTable {
   short[] types;
   short[] aux;
   short[] values;
   byte[] flags;
   short[] extras;
   byte[] bytes;
   public short[] keyA;
   public short[] keyB;
   public short[] active;
   public short[] offsetA;
   public short[] offsetB;
   public EntryTable.Slot[] entries = null;
   // the same arrays under the names the drawing code reads (set together in allocate)
   short[] resIds;
   short[] widths;
   short[] heights;
   byte[] loopCounts;
   short[] sizes;
   byte[] frameCounts;
   public short[] layers;
   public EntryTable.Slot[] images = null;


   /**
    * Writing one name of a pair changes the other too: types with resIds, aux with widths, values
    * with heights, flags with loopCounts, extras with sizes, bytes with frameCounts, offsetB with
    * layers, and entries with images. Calling it again replaces every array and discards all
    * Slots.
    */
   public final void allocate(int size) {
      this.entries = new EntryTable.Slot[size];
      this.images = this.entries;
      this.types = this.resIds = new short[size];
      this.aux = this.widths = new short[size];
      this.values = this.heights = new short[size];
      this.flags = this.loopCounts = new byte[size];
      this.extras = this.sizes = new short[size];
      this.bytes = this.frameCounts = new byte[size];
      this.keyA = new short[size];
      this.keyB = new short[size];
      this.active = new short[size];
      this.offsetA = new short[size];
      this.offsetB = this.layers = new short[size];
   }

   /**
    * Needs allocate first and an index below its size, and any Slot already at that index is
    * replaced. All nine Slot arrays share one length, so an index valid for one of them is valid
    * for each.
    */
   public final void allocateEntry(int index, int length) {
      this.entries[index] = new EntryTable.Slot();
      this.entries[index].types = new byte[length];
      this.entries[index].values = new short[length];
      this.entries[index].flags = new short[length];
      this.entries[index].aux = new short[length];
      this.entries[index].offsetB = new short[length];
      this.entries[index].keyB = new short[length];
      this.entries[index].keyA = new short[length];
      this.entries[index].bytes = new short[length];
      this.entries[index].active = new boolean[length];
   }

   /**
    * Only the Slot and the five bounds arrays are reset; aliased data such as widths and heights
    * keeps its values, and computeBounds for this index then returns all zeros.
    */
   public final void clearEntry(int index) {
      this.entries[index] = null;
      this.keyA[index] = 0;
      this.keyB[index] = 0;
      this.active[index] = 0;
      this.offsetA[index] = 0;
      this.offsetB[index] = 0;
   }

   public final short getAux(int index) {
      return this.aux[index];
   }

   public final short getValue(int index) {
      return this.values[index];
   }

   /**
    * Reads the same array as getAux, just as getValueAlt matches getValue.
    */
   public final short getAuxAlt(int index) {
      return this.aux[index];
   }

   public final short getValueAlt(int index) {
      return this.values[index];
   }

   public final short getWidth(int index) {
      return this.widths[index];
   }

   public final short getHeight(int index) {
      return this.heights[index];
   }

   /**
    * Returns the same numbers as getWidth and getAux, because widths and aux are one array;
    * frameHeight likewise matches getHeight and getValue.
    */
   public final short frameWidth(int index) {
      return this.widths[index];
   }

   public final short frameHeight(int index) {
      return this.heights[index];
   }

   public final short[] getBounds(int index) {
      return this.computeBounds(index);
   }

   /**
    * Builds a new array on every call: keyA, keyB, keyA plus active, keyB plus offsetA, a constant
    * 0, then offsetB. The sums are cut to short, so keyA 32000 plus active 1000 wraps to -32536.
    */
   public final short[] computeBounds(int index) {
      short[] bounds = new short[6];
      int slot = index;
      bounds[0] = this.keyA[slot];
      bounds[1] = this.keyB[slot];
      bounds[2] = (short)(bounds[0] + this.active[slot]);
      bounds[3] = (short)(bounds[1] + this.offsetA[slot]);
      bounds[4] = 0;
      bounds[5] = this.offsetB[slot];
      return bounds;
   }

   class Slot {
      byte[] types;
      short[] values;
      short[] flags;
      short[] aux;
      short[] offsetB;
      short[] keyB;
      short[] keyA;
      short[] bytes;
      boolean[] active;
   }
}
