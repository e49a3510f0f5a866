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


   public final void allocate(int size) {
      this.entries = new EntryTable.Slot[size];
   }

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

   public final short getAuxAlt(int index) {
      return this.aux[index];
   }

   public final short getValueAlt(int index) {
      return this.values[index];
   }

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
