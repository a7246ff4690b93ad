package LanneTro;

/**
 * Certificate ::= SEQUENCE { tbsCertificate TBSCertificate, signatureAlgorithm AlgorithmIdentifier,
 * signature BIT STRING } (X.509), on the BerDecoder base. The signature content starts with its
 * unused-bits byte.
 */
class CertificateStructure extends BerDecoder
{
    CertificateTbs tbs = new CertificateTbs();
    AlgorithmIdentifierReader signatureAlgorithm = new AlgorithmIdentifierReader();
    FixedBytesMessage signature = new FixedBytesMessage();

    public CertificateStructure()
    {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter3 out) throws ConfigException
    {
        DerWriter3 contents = new DerWriter3();
        tbs.encodeTo(contents);
        signatureAlgorithm.encodeTo(contents);
        signature.encodeTo(contents);
        contents.setTagNumber(expectedTag);
        out.appendBytes(contents.finish());
    }

    @Override
    protected int readContent(byte[] data, int offset)
    {
        offset = tbs.readNext(data, offset);
        if (!tbs.complete)
            return offset;
        offset = signatureAlgorithm.readNext(data, offset);
        if (!signatureAlgorithm.complete)
            return offset;
        offset = signature.readNext(data, offset);
        if (!signature.complete)
            return offset;
        return skipEndOfContents(data, offset);
    }
}
