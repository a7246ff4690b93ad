/*
 * Abstract holder of a byte array with a long offset and an int length.
 */
package GardeZa;

public abstract class BinaryBlock {
    public long offset;
    public int length;
    public byte[] data;
}
