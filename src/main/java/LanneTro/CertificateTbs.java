package LanneTro;

/**
 * TBSCertificate ::= SEQUENCE { version [0] EXPLICIT INTEGER OPTIONAL, serialNumber INTEGER,
 * signature AlgorithmIdentifier, issuer Name, validity Validity, subject Name,
 * subjectPublicKeyInfo, issuerUniqueID [1], subjectUniqueID [2], extensions [3] EXPLICIT } (X.509),
 * on the BerDecoder base. The version is written when it holds a value (a v1 certificate decodes
 * with version 0, not written), the extensions when
 * present; their content is the encoded Extensions sequence. Unique IDs are read and dropped.
 */
class CertificateTbs extends BerDecoder
{
    ContentBuffer version = new ContentBuffer(160);
    NsRecordWriter serialNumber = new NsRecordWriter();
    AlgorithmIdentifierReader signature = new AlgorithmIdentifierReader();
    StreamEncoder issuer = new StreamEncoder();
    ValidityPeriod validity = new ValidityPeriod();
    StreamEncoder subject = new StreamEncoder();
    PublicKeyInfo subjectPublicKeyInfo = new PublicKeyInfo();
    BerDecoder extensions = new BerDecoder();
    private boolean versionChecked = false;
    private int contentEnd = 0;

    public CertificateTbs()
    {
        expectedTag = 48;
        extensions.setExpectedTag(0xa3);
        extensions.setAllowEmpty(false);
    }

    @Override
    public void encodeTo(DerWriter3 out) throws ConfigException
    {
        DerWriter3 contents = new DerWriter3();
        if (version.inner != null && version.isAllowEmpty())
            version.encodeTo(contents);
        serialNumber.encodeTo(contents);
        signature.encodeTo(contents);
        issuer.encodeTo(contents);
        validity.encodeTo(contents);
        subject.encodeTo(contents);
        subjectPublicKeyInfo.encodeTo(contents);
        if (extensions.isAllowEmpty())
            extensions.encodeTo(contents);
        contents.setTagNumber(expectedTag);
        out.appendBytes(contents.finish());
    }

    @Override
    protected int readContent(byte[] data, int offset)
    {
        if (!versionChecked)
        {
            if (offset >= data.length)
                return offset;
            contentEnd = offset + length;
            // Without a leading [0] the certificate is v1: the version reads 0 and is not written.
            if (unsignedByte(data, offset) != 160)
            {
                version.inner = new SignedIntegerPacket();
                version.setAllowEmpty(false);
                version.complete = true;
            }
            versionChecked = true;
        }
        if (!version.complete)
            offset = version.decodeWith(data, offset, new SignedIntegerPacket());
        if (!version.complete)
            return offset;
        offset = serialNumber.readNext(data, offset);
        if (!serialNumber.complete)
            return offset;
        offset = signature.readNext(data, offset);
        if (!signature.complete)
            return offset;
        offset = issuer.readNext(data, offset);
        if (!issuer.complete)
            return offset;
        offset = validity.readNext(data, offset);
        if (!validity.complete)
            return offset;
        offset = subject.readNext(data, offset);
        if (!subject.complete)
            return offset;
        offset = subjectPublicKeyInfo.readNext(data, offset);
        if (!subjectPublicKeyInfo.complete)
            return offset;

        // Optional trailing fields up to the end of the content (or the end-of-contents octets).
        while (offset < data.length && (indefinite ? unsignedByte(data, offset) != 0 : offset < contentEnd))
        {
            BerDecoder field = (unsignedByte(data, offset) == 0xa3) ? extensions : new BerDecoder();
            field.setCheckTag(false);
            offset = field.readNext(data, offset);
            if (!field.complete)
                return offset;
            if (field == extensions)
                extensions.setAllowEmpty(true);
        }
        return skipEndOfContents(data, offset);
    }
}
