package GardeZa;

/**
 * Reads and writes whole numbers of a given byte size in a byte array.
 */
abstract class LongAccessor extends DataAccessor {

  /** Writes value as size bytes at offset in dest. */
  public abstract void putBytes(long value, byte[] dest, int offset, int size);

  /** Reads a number of size bytes at offset in src. */
  public abstract long getLong(byte[] src, int offset, int size);
}
