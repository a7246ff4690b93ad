package LanneTro;

/**
 * Encodes a BER sequence (tag 48) of two child elements.
 */
class DigestInfo
    extends AbstractEncoder
{
    PassThroughSource passThroughSource = new PassThroughSource();
    EmptyHandler emptyHandler = new EmptyHandler();

    public DigestInfo()
    {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerEncoder berBuffer)
        throws SshException
    {
        // Children are encoded into a scratch buffer so the wrapped length can be computed before
        // appending.
        DerEncoder berBuffer1 = new DerEncoder();
        passThroughSource.writeTo(berBuffer1);
        emptyHandler.writeTo(berBuffer1);
        berBuffer1.wrap(expectedTag);
        berBuffer.append(berBuffer1.toByteArray());
    }

    @Override
    protected int decodeContent(byte data[], int i)
    {
        // Parsing stops where an incomplete child left off, returning the offset reached.
        int j = passThroughSource.decodeStep(data, i);
        if(!passThroughSource.complete)
            return j;
        int k = emptyHandler.decodeStep(data, j);
        if(!emptyHandler.complete)
            return k;
        else
            return skipEndOfContents(data, k);
    }
}
