package GardeZa;

/**
 * An ASN.1 INTEGER (tag 2) held as its big-endian bytes, as key parts and serial numbers are:
 * encode writes value, and decoding leaves the content bytes in value and data.
 */
class DerFieldB extends ByteFilter2
{
    public DerFieldB()
    {
        tag = 2;
    }

    @Override
    public void encode(ByteWriter3 codec) throws CodedException2
    {
        codec.writeIntegerWithTag(value, tag);
    }
}
