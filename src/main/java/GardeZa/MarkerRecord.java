/*
 * Final ByteTagBase subclass whose only constructor hands the fixed tag byte -91 to the base
 * class.
 */
package GardeZa;

final class MarkerRecord
  extends ByteTagBase
{
  protected MarkerRecord() {
    super((byte)-91);
  }
}
