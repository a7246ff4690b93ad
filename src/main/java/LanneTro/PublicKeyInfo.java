/*
 * Decodes and encodes an X.509 SubjectPublicKeyInfo DER SEQUENCE (tag 48): an algorithm identifier
 * followed by a BIT STRING with the key. Once both parts are read, the key bytes go to a decoder
 * chosen by the algorithm OID and stored in keyImpl.
 */
package LanneTro;

class PublicKeyInfo extends BerDecoder {

    public PublicKeyInfo() {
        expectedTag = 48;
    }


    @Override
    public void encodeTo(DerWriter3 buf) throws ConfigException {
        DerWriter3 seq = new DerWriter3();
        algorithm.encodeTo(seq);
        subjectKey.encodeTo(seq);
        seq.setTagNumber(expectedTag);
        buf.appendBytes(seq.finish());
    }

    @Override
    protected int readContent(byte[] src, int srcOffset) {
        // If a part is not complete yet, the offset reached so far is returned and no key is
        // decoded.
        srcOffset = algorithm.readNext(src, srcOffset);
        if (! algorithm.complete) {
            return srcOffset;
        }
        srcOffset = subjectKey.readNext(src, srcOffset);
        if (! subjectKey.complete) {
            return srcOffset;
        }

        byte[] keyBytes = subjectKey.content;
        // The first BIT STRING byte counts unused bits; only 0 is accepted, and it is dropped
        // before decoding.
        if (keyBytes[0] != 0) {
            throw new ConfigException(225, "Unrecognized public key format.");
        }
        byte[] content = new byte[keyBytes.length - 1];
        System.arraycopy(keyBytes, 1, content, 0, content.length);

        // OIDs for RSA, DSA, EC and Ed25519/Ed448: RSA and DSA keys are parsed further, EC and
        // EdDSA keys are kept as raw bytes.
        if (algorithm.algorithmId.oidString.equals("1.2.840.113549.1.1.1")) {
            keyImpl = new CompositeCodec();
            keyImpl.readNext(content, 0);
        } else if (algorithm.algorithmId.oidString.equals("1.2.840.10040.4.1")) {
            keyImpl = new NsRecordWriter();
            keyImpl.readNext(content, 0);
        } else if (algorithm.algorithmId.oidString.equals("1.2.840.10045.2.1")) {
            keyImpl = new FixedBytesMessage(content);
        } else if (algorithm.algorithmId.oidString.equals("1.3.101.112")
                || algorithm.algorithmId.oidString.equals("1.3.101.113")) {
            keyImpl = new FixedBytesMessage(content);
        } else {
            throw new ConfigException(225, "Unrecognized public key format.");
        }

        srcOffset = skipEndOfContents(src, srcOffset);
        return srcOffset;
    }

    AlgorithmIdentifierReader algorithm = new AlgorithmIdentifierReader();
    FixedBytesMessage subjectKey = new FixedBytesMessage();

    BerDecoder keyImpl = null;

}
