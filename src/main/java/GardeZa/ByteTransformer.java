/*
 * Abstract block transformer whose digest step defaults to encoding the block.
 */
package GardeZa;

public abstract class ByteTransformer {
  public abstract void encodeBlock(byte[] input);
  public abstract void decodeBlock(byte[] input);

  public void digest(byte[] input) { encodeBlock(input); }
}
