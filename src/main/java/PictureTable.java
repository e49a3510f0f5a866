/*
 * Holds one entry per picture in parallel arrays indexed alike: its image-bank slot, the clip
 * rectangle inside that image, a layer, and the cut Image cached in images. The arrays start
 * empty, so allocate must run before any index is read.
 */
import javax.microedition.lcdui.Image;

public final class PictureTable {
   short[] imageIds = new short[0];
   short[] clipX = new short[0];
   short[] clipY = new short[0];
   short[] widths = new short[0];
   short[] heights = new short[0];
   short[] layers = new short[0];
   Image[] images = new Image[0];

   public final void allocate(int size) {
      this.imageIds = new short[size];
      this.clipX = new short[size];
      this.clipY = new short[size];
      this.widths = new short[size];
      this.heights = new short[size];
      this.layers = new short[size];
      this.images = new Image[size];
   }

   public final short getWidth(int index) {
      return this.widths[index];
   }

   public final short getHeight(int index) {
      return this.heights[index];
   }

   /**
    * Builds a new array on each call: origin 0,0, width and height at 2 and 3, 0 at 4 and the
    * layer at 5.
    */
   public final short[] getBounds(int index) {
      short[] bounds = new short[6];
      bounds[0] = 0;
      bounds[1] = 0;
      bounds[2] = this.widths[index];
      bounds[3] = this.heights[index];
      bounds[4] = 0;
      bounds[5] = this.layers[index];
      return bounds;
   }
}
