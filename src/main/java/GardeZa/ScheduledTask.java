package GardeZa;

/**
 * An element kept whole as its tag and content, such as an optional part of a sequence whose
 * presence the sequence sets. Sequences built on DerBuffer write it into theirs.
 */
class ScheduledTask extends ByteFilter2
{
    /**
     * Writes the element, its content under its tag, into a DerBuffer.
     */
    public void encodeTo(DerBuffer buf) throws ProtocolException
    {
        buf.writeBytesWithTagValue(content, tag);
    }
}
