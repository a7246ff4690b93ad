package GardeZa;

/**
 * The certificates of a SignedData: [0] IMPLICIT SET OF ExtendedCertificateOrCertificate.
 */
class CertificateSet extends ChildSequenceParser
{
    public CertificateSet()
    {
        this.expectedTag = 0xA0;
    }

    // Encodes the children under this set's tag.
    @Override
    public void encodeTo(DerBuffer dest) throws ProtocolException
    {
        DerBuffer seq = new DerBuffer();
        for (int i = 0; i < children.size(); i++)
            ((AsnDecoder) children.get(i)).encodeTo(seq);
        seq.setEncodeTag(expectedTag);
        dest.appendData(seq.buildEncoding());
    }

    @Override
    protected AsnDecoder createChild()
    {
        return new ExtendedCertificateOrCertificateParser();
    }
}
