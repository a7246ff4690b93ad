/*
 * Wraps a byte array as an ASN.1 value with tag 4. When encoded, it hands the content and tag to
 * the codec's tagged byte writer.
 */
package LanneTro;

/**
 * Octet string value written with tag 4.
 */
class BinaryValue3 extends Asn1Type
{
    //==========================================================================
    //  Constructor
    //==========================================================================

    public BinaryValue3()
    {
        tag = 4;
    }

    public BinaryValue3(byte[] bytes)
    {
        tag = 4;
        // The array is stored by reference, so later changes by the caller show up in what encode
        // writes.
        this.content = bytes;
    }

    //==========================================================================
    //  Methods
    //==========================================================================

    /**
     * Serializes the message to a buffer.
     */
    @Override
    public void encode(BerCodec buffer) throws DriverException
    {
        buffer.writeBytesTagged(content, tag);
    }
}
