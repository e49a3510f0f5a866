/**
 * Plain holder of eleven public short fields with no behaviour of its own.
 */
public class Counters {
   public short cw;
   public short ch;
   public short kind;
   public short mapId;
   public short cx;
   public short cy;
   public short layer;
   public short sprite;
   public short frame;
   public short minCount;
   public short maxCount;
}
