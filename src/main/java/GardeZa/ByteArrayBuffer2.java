/*
 * A PacketBuffer3 subclass whose constructors wrap a whole array, a slice of one, or a fresh
 * zero-filled array of a given size, and whose encoder is a new LongCodecAdapter.
 */
package GardeZa;

class ByteArrayBuffer2 extends PacketBuffer3
{
    ByteArrayBuffer2()
    {
    }

    ByteArrayBuffer2(byte[] array, int offset, int length)
    {
        this();
        setRange(array, offset, length);
    }

    ByteArrayBuffer2(byte[] array)
    {
        this(array, 0, array.length);
    }

    ByteArrayBuffer2(int initialCapacity)
    {
        this(new byte[initialCapacity]);
    }

    @Override
    protected LongCodec2 createEncoder()
    {
        return new LongCodecAdapter();
    }
}
