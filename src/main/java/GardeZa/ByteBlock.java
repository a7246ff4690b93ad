/*
 * Wraps a byte array in a ByteTagBase built with the fixed byte 237.
 */
package GardeZa;

public final class ByteBlock extends ByteTagBase {
   public final byte[] data;

   public ByteBlock(byte[] data) {
      super((byte)237);
      this.data = data;
   }
}
