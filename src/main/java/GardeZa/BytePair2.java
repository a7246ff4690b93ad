/*
 * Holds two byte arrays in the public fields primary and secondary, with no checks of its own.
 */
package GardeZa;

class BytePair2
{
  public byte[] primary;
  public byte[] secondary;
}
