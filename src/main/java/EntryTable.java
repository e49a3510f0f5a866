public final class EntryTable {
   short[] resIds;
   short[] widths;
   short[] heights;
   byte[] loopCounts;
   short[] sizes;
   byte[] frameCounts;
   public short[] keyA;
   public short[] keyB;
   public short[] active;
   public short[] offsetA;
   public short[] layers;
   public EntryTable.Slot[] images = null;


   public final void allocate(int size) {
      this.images = new EntryTable.Slot[size];
      this.resIds = new short[size];
      this.widths = new short[size];
      this.heights = new short[size];
      this.loopCounts = new byte[size];
      this.sizes = new short[size];
      this.frameCounts = new byte[size];
      this.keyA = new short[size];
      this.keyB = new short[size];
      this.active = new short[size];
      this.offsetA = new short[size];
      this.layers = new short[size];
   }

   public final void allocateEntry(int index, int length) {
      this.images[index] = new EntryTable.Slot();
      this.images[index].types = new byte[length];
      this.images[index].values = new short[length];
      this.images[index].flags = new short[length];
      this.images[index].aux = new short[length];
      this.images[index].offsetB = new short[length];
      this.images[index].keyB = new short[length];
      this.images[index].keyA = new short[length];
      this.images[index].bytes = new short[length];
      this.images[index].active = new boolean[length];
   }

   public final void clearEntry(int index) {
      this.images[index] = null;
      this.keyA[index] = 0;
      this.keyB[index] = 0;
      this.active[index] = 0;
      this.offsetA[index] = 0;
      this.layers[index] = 0;
   }

   public final short getWidth(int index) {
      return this.widths[index];
   }

   public final short getHeight(int index) {
      return this.heights[index];
   }

   public final short frameWidth(int index) {
      return this.widths[index];
   }

   public final short frameHeight(int index) {
      return this.heights[index];
   }

   public final short[] getBounds(int index) {
      short[] bounds = new short[6];
      int slot = index;
      bounds[0] = this.keyA[slot];
      bounds[1] = this.keyB[slot];
      bounds[2] = (short)(bounds[0] + this.active[slot]);
      bounds[3] = (short)(bounds[1] + this.offsetA[slot]);
      bounds[4] = 0;
      bounds[5] = this.layers[slot];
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
