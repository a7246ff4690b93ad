/*
 * consume passes each range unchanged to write, so implementers supply only write.
 */
package GardeZa;

interface ByteSink2 {
  public void write(byte[] data, int offset, int len);

  default void consume(byte[] data, int offset, int len) { write(data, offset, len); }
}
