package GardeZa;

/**
 * Holds an algorithm identifier and the public key bits; the key bits are
 * decoded according to the algorithm's object identifier.
 */
class SubjectPublicKeyInfo extends AsnDecoder {
    AlgorithmIdentifier algorithm = new AlgorithmIdentifier();

    ByteArrayItem publicKeyBits = new ByteArrayItem();

    // possible public key
    AsnDecoder publicKey = null;

    /**
     * Creates a new, empty item.
     */
    public SubjectPublicKeyInfo() {
        // universal SEQUENCE tag
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerBuffer out) throws ProtocolException {
        DerBuffer encoder = new DerBuffer();

        algorithm.encodeTo(encoder);

        publicKeyBits.encodeTo(encoder);

        encoder.setEncodeTag(expectedTag);
        out.appendData(encoder.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] packet, int pos) {
        // Algorithm and key bits must both decode completely before the key bits are read.
        pos = algorithm.decodeFrom(packet, pos);
        if (!algorithm.complete)
            return pos;

        pos = publicKeyBits.decodeFrom(packet, pos);
        if (!publicKeyBits.done)
            return pos;

        // STEP #4: get our data bytes
        byte[] data = publicKeyBits.bytes;

        // STEP #5: find the key type and, if supported, convert
        // the key bits to a key
        // first byte is the number of unused bits
        if (data[0] != 0) {
            throw new ProtocolException(225, "Unrecognized public key format.");
        }

        // The unused-bits byte is dropped so the remaining bytes are exactly the key.
        byte[] bits = new byte[data.length - 1];
        System.arraycopy(data, 1, bits, 0, bits.length);

        // RSA and DSA keys are parsed further; elliptic-curve and the two other accepted
        // identifiers keep the raw bytes.
        if (algorithm.algorithm.oid.equals("1.2.840.113549.1.1.1")) {
            publicKey = new TwoPartCodec();
            publicKey.decodeFrom(bits, 0);
        } else if (algorithm.algorithm.oid.equals("1.2.840.10040.4.1")) {
            publicKey = new DsaPublicKey();
            publicKey.decodeFrom(bits, 0);
        } else if (algorithm.algorithm.oid.equals("1.2.840.10045.2.1")) {
            publicKey = new ByteArrayItem(bits);
        } else {
            if (!algorithm.algorithm.oid.equals("1.3.101.112") && !algorithm.algorithm.oid.equals("1.3.101.113")) {
                // Any other algorithm is rejected rather than kept as opaque bytes.
                throw new ProtocolException(225, "Unrecognized public key format.");
            }
            publicKey = new ByteArrayItem(bits);
        }

        return skipEndOfContents(packet, pos);
    }

}
