package GardeZa;

/**
 * An explicitly tagged field, such as [0], that wraps one inner element: either the one set in
 * algorithm beforehand, or the one given to decodeWith when none is set.
 */
class TaggedField extends GeneralNameValue
{
    GeneralNameValue algorithm = null;

    public TaggedField(int tag)
    {
        expectedTag = tag;
    }

    @Override
    public void encodeTo(BerCodec writer) throws BerException
    {
        BerCodec innerWriter = new BerCodec();
        algorithm.encodeTo(innerWriter);
        innerWriter.setIdentifier(expectedTag);
        writer.appendPacket(innerWriter.buildPacket());
    }

    /**
     * Decodes the tag and hands its content to the given element; can be called again with more
     * data until done.
     */
    public int decodeWith(byte[] buffer, int offset, GeneralNameValue handler) throws BerException
    {
        if (algorithm == null)
        {
            algorithm = handler;
        }

        return decodeAt(buffer, offset);
    }

    @Override
    protected int decodeContent(byte[] buffer, int offset)
    {
        // The content is the inner element; without one nothing is read yet.
        if (algorithm == null)
        {
            return offset;
        }

        offset = algorithm.decodeAt(buffer, offset);
        if (!algorithm.done)
        {
            return offset;
        }

        return decodeEnd(buffer, offset);
    }

    /** Whether the optional field is there; decoding clears it when the enclosing sequence ends first. */
    boolean present = true;

    public void setPresent(boolean present)
    {
        this.present = present;
    }

    public boolean isPresent()
    {
        return this.present;
    }
}
