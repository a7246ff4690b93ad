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
        tag = 48;
    }

    @Override
    public void writeTo(DerEncoder berBuffer)
        throws SshException
    {
        // Children are encoded into a scratch buffer so the wrapped length can be computed before
        // appending.
        DerEncoder berBuffer1 = new DerEncoder();
        passThroughSource.writeTo(berBuffer1);
        emptyHandler.writeTo(berBuffer1);
        berBuffer1.wrap(tag);
        berBuffer.append(berBuffer1.toByteArray());
    }

    @Override
    protected int parseContent(byte data[], int i)
    {
        // Parsing stops where an incomplete child left off, returning the offset reached.
        int j = passThroughSource.process(data, i);
        if(!passThroughSource.complete)
            return j;
        int k = emptyHandler.process(data, j);
        if(!emptyHandler.complete)
            return k;
        else
            return parseTrailer(data, k);
    }
}
