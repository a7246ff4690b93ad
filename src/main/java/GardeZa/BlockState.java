/*
 * Mutable record of a block's version, offsets, sizes, child list and payload, which reset puts
 * back to its starting values.
 */
package GardeZa;

import java.util.Vector;

public class BlockState {
   public int version;
   public long offset;
   public long size;
   public long position;
   public long length;
   public long limit;
   private Vector items;
   public Vector children;
   public byte[] payload;

   /**
    * Leaves version untouched: offset and position go to 0, size, length and limit restart at 4,
    * both lists become new empty vectors, and payload is dropped.
    */
   public void reset() {
      this.offset = 0L;
      this.size = 4L;
      this.position = 0L;
      this.length = 4L;
      this.limit = 4L;
      this.items = new Vector();
      this.children = new Vector();
      this.payload = null;
   }
}
