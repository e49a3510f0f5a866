/*
 * Parallel per-slot arrays of bank images, their load marks and file names; allocate replaces all
 * three together, discarding earlier contents.
 */
import javax.microedition.lcdui.Image;

public final class ImageBank {
   Image[] slots = new Image[0];
   boolean[] slotLoaded = new boolean[0];
   String[] names = new String[0];

   public final void allocate(int size) {
      this.slots = new Image[size];
      this.slotLoaded = new boolean[size];
      this.names = new String[size];
   }
}
