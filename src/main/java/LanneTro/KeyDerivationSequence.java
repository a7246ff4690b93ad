/*
 * Encodes and decodes a tag 48 structure of four members in fixed order: version, algorithm, salt
 * and iterations, where iterations carries tag 160. encodeTo builds the members in a separate
 * encoder, tags it and appends its bytes to out.
 */
package LanneTro;

class KeyDerivationSequence extends AbstractEncoder {

    LongEncoder version = new LongEncoder();
    DecodingStage algorithm = new DecodingStage();
    PublicKeyInfo2 salt = new PublicKeyInfo2();
    AttributeValueSet iterations = new AttributeValueSet();

    public KeyDerivationSequence()
    {
        expectedTag = 48;
        iterations.expectedTag = 160;
    }

    @Override
    public void encodeTo(DerEncoder out)
        throws SshException
    {
        DerEncoder seq = new DerEncoder();
        version.encodeTo(seq);
        algorithm.encodeTo(seq);
        salt.encodeTo(seq);
        iterations.encodeTo(seq);
        seq.setTag(expectedTag);

        out.writeRawBytes(seq.buildEncoded());
    }

    /**
     * Stops at the first member left incomplete and returns its offset, so finishDecode runs only
     * after all four members are read.
     */
    @Override
    protected int decodeContent(byte[] input, int offset)
    {
        offset = version.decode(input, offset);
        if (!version.complete)
            return offset;
        offset = algorithm.decode(input, offset);
        if (!algorithm.complete)
            return offset;
        offset = salt.decode(input, offset);
        if (!salt.complete)
            return offset;
        offset = iterations.decode(input, offset);
        if (!iterations.complete)
            return offset;
        return finishDecode(input, offset);
    }

}
