/*
 * Stores the given int array by reference under byte tag 0xa9.
 */
package GardeZa;

public final class IntArrayHolder extends ByteTagBase
{
  public final int[] values;

  public IntArrayHolder(int[] integers)
  {
    super((byte)0xa9);

    this.values = integers;
  }
}
