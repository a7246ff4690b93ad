package GardeZa;

/**
 * Encodes and decodes a long as length bytes of a buffer, for the numbers of a packet buffer.
 */
abstract class LongCodec2
{
    public abstract void encodeLong(long value, byte[] buffer, int offset, int length);

    public abstract long decodeLong(byte[] buffer, int offset, int length);
}
