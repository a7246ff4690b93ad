package GardeZa;

/**
 * PKCS #7 SignedData ::= SEQUENCE { version INTEGER, digestAlgorithms SET, contentInfo ContentInfo,
 * certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL, crls [1] IMPLICIT
 * CertificateRevocationLists OPTIONAL, signerInfos SET }. The digest algorithms, CRLs and signer
 * infos are kept as their encoded content; the content info and the certificates are read.
 */
class SignedDataContent extends AbstractSequence2 {
    DefaultGroup version = new DefaultGroup();
    AbstractSequence2 digestAlgorithms = new AbstractSequence2();
    ContentInfoParser2 contentInfo;
    CertificateList certificates = new CertificateList();
    AbstractSequence2 crls = new AbstractSequence2();
    AbstractSequence2 signerInfos = new AbstractSequence2();
    private boolean certificatesChecked = false;
    private boolean crlsChecked = false;

    public SignedDataContent() {
        contentInfo = new ContentInfoParser2();
        init();
    }

    /**
     * The content info hands its content to the provider.
     */
    public SignedDataContent(ByteSink3 provider) {
        contentInfo = new ContentInfoParser2(provider);
        init();
    }

    private void init() {
        this.expectedTag = 0x30;
        version.number = 1;
        digestAlgorithms.expectedTag = 0x31;
        certificates.expectedTag = 0xa0;
        crls.expectedTag = 0xa1;
        crls.setPresent(false);
        signerInfos.expectedTag = 0x31;
    }

    @Override
    public void encodeTo(BerBuffer rab) throws ErrorUtil {
        BerBuffer tempRab = new BerBuffer();

        version.encodeTo(tempRab);
        digestAlgorithms.encodeTo(tempRab);
        contentInfo.encodeTo(tempRab);
        // The optional [0] certificates and [1] CRLs are written only when present.
        if (certificates.isPresent())
            certificates.encodeTo(tempRab);
        if (crls.isPresent())
            crls.encodeTo(tempRab);
        signerInfos.encodeTo(tempRab);

        tempRab.setTag(expectedTag);
        rab.appendChunk(tempRab.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] data, int pos) {
        // Parts decode in order; an unfinished part stops decoding at its offset.
        pos = version.decodeFrom(data, pos);
        if (!version.complete)
            return pos;
        pos = digestAlgorithms.decodeFrom(data, pos);
        if (!digestAlgorithms.complete)
            return pos;
        pos = contentInfo.decodeFrom(data, pos);
        if (!contentInfo.complete)
            return pos;

        // The optional parts are recognised by their tag once; a part begun in an earlier call
        // is resumed without looking at the tag again.
        if (!certificatesChecked) {
            if (pos >= data.length)
                return pos;
            certificates.setPresent(readByte(data, pos) == 0xa0);
            certificatesChecked = true;
        }
        if (certificates.isPresent() && !certificates.complete) {
            pos = certificates.decodeFrom(data, pos);
            if (!certificates.complete)
                return pos;
        }
        if (!crlsChecked) {
            if (pos >= data.length)
                return pos;
            crls.setPresent(readByte(data, pos) == 0xa1);
            crlsChecked = true;
        }
        if (crls.isPresent() && !crls.complete) {
            pos = crls.decodeFrom(data, pos);
            if (!crls.complete)
                return pos;
        }

        pos = signerInfos.decodeFrom(data, pos);
        if (!signerInfos.complete)
            return pos;

        return skipEoc(data, pos);
    }
}
