/*
 * Hands the reading and writing of a long of len bytes at an offset to ByteUtil2.
 */
package GardeZa;

/**
 * Reads and writes longs in byte arrays.
 */
class LongCodec extends PositionalByteAccess
{
  @Override
  public void writeAt(long value, byte[] output, int offset, int len)
    {
      ByteUtil2.writeLong(value, output, offset, len);
    }

  @Override
  public long readAt(byte[] source, int offset, int len)
    {
      return ByteUtil2.readLong(source, offset, len);
    }

}
