package GardeZa;

/**
 * Writes and reads a long as len bytes at a position of a byte array, so that a packet buffer
 * can pick the byte order of its numbers.
 */
abstract class PositionalByteAccess
{
  public abstract void writeAt(long value, byte[] output, int offset, int len);

  public abstract long readAt(byte[] source, int offset, int len);
}
