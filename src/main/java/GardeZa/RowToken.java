package GardeZa;

/**
 * The ROW token (0xD1) of a TDS token stream: the values of one row, in column order; a value
 * that failed to decode holds its exception.
 */
final class RowToken extends ByteTagBase {
  public final Object[] values;

  public RowToken(Object[] values) {
    super((byte)-47);
    this.values = values;
  }
}
