/*
 * Encodes a list of extensions as one BER packet: each child must be a RecordCodec, all children
 * are encoded in order into a temporary codec, and that codec is tagged and appended to the
 * writer.
 */
package GardeZa;

/**
 * Sequence of extensions, each encoded into a nested packet.
 */
class ExtensionList4 extends DecoderChain
{
    public ExtensionList4()
    {
        super();

        // 48 is 0x30, the BER identifier of a constructed SEQUENCE.
        expectedTag = 48;
    }

    @Override
    public void encodeTo(
        BerCodec writer
    ) throws    BerException
    {
        BerCodec temp = new BerCodec();

        // A non-RecordCodec child stops encoding with error 222.
        for (int i = 0; i < children.size(); i++)
        {
            if (children.get(i)
                instanceof
                RecordCodec == false)
            {
                throw new BerException(222,
                    "Type validation error in Extensions.");
            }

            ((RecordCodec)
                children.get(i)).encodeTo(
                temp
            );
        }

        temp.setIdentifier(expectedTag);

        writer.appendPacket(temp.buildPacket());
    }

    /*
     * @see GardeZa.DecoderChain#createChild()
     */
    @Override
    protected GeneralNameValue createChild()
    {
        // Decoded children are RecordCodec, the type encodeTo requires.
        return new RecordCodec();
    }
}
