/*
 * Holds a flags array and a values array under a fixed ByteTagBase tag; the arrays are stored as
 * given.
 */
package GardeZa;

final class FlagsAndValues extends ByteTagBase {
  public final boolean[] flags;
  public final Object[] values;

  public FlagsAndValues(boolean[] flags, Object[] values) {
    super((byte)-46);
    this.flags = flags;
    this.values = values;
  }
}
