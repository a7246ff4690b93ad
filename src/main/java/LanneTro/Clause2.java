package LanneTro;

/**
 * Writes a sequence holding the algorithm identifier sequence and then the public key bit string.
 */
class Clause2 extends AbstractEncoder
{
    String curveName;
    byte[] publicKeyBytes;

    public Clause2()
    {
        tag = 48;
    }


    /**
     * Encodes the EC algorithm identifier with the named curve,
     * followed by the public key as a bit string.
     * @param b encoder buffer
     * @throws SshException
     */
    @Override
    public void encodeTo(DerEncoder b) throws SshException
    {
        // The identifier is built in its own encoder so it lands as a complete nested sequence
        // ahead of the key.
        DerEncoder ai = new DerEncoder();
        ai.markAsSequence();
        ai.writeOid( "1.2.840.10045.2.1" );
        ai.writeOid(curveName);

        DerEncoder bb = new DerEncoder();
        bb.markAsSequence();
        bb.writeRawBytes( ai.buildEncoded() );
        bb.writeCheckedBitString(publicKeyBytes, 3);

        b.writeRawBytes(bb.buildEncoded());
    }
}
