package GardeZa;

/**
 * Sequence with tagged optional algorithm, parameters and public key; defaults, and a public key
 * that was never set, are omitted on encode.
 */
class TaggedKeyInfo extends GeneralNameValue {

    // -- Constructor

    public TaggedKeyInfo() {
        expectedTag = 0x30;
        // Default algorithm OID; encodeTo skips the A0 element when it is unchanged.
        algorithm.algorithm.oid = "1.3.14.3.2.26";
    }

    // -- Fields

    // AlgorithmIdentifier - Tag A0
    SignatureAlgorithm algorithm = new SignatureAlgorithm();

    // Tag A1
    Mgf1AlgorithmIdentifier parameters = new Mgf1AlgorithmIdentifier();

    // Public key - Tag A2
    SignatureAlgorithm publicKey = new SignatureAlgorithm();

    // -- Methods

    protected void initDefaults() {
    }

    /**
     * Each tagged part is optional and must appear in A0, A1, A2 order; an absent tag keeps the
     * field's default.
     */
    @Override
    protected int decodeContent(byte[] buf, int _low) {

        // Read the algorithm
        if (unsignedByteAt(buf, _low) == 0xA0) {
            GeneralNameValue codec = new GeneralNameValue();
            codec.setExpectedTag(0xA0);
            _low = codec.decodeAt(buf, _low);
            algorithm = new SignatureAlgorithm();
            algorithm.decode(codec.content);
        }

        // Read the algorithm parameters
        if (unsignedByteAt(buf, _low) == 0xA1) {
            GeneralNameValue codec = new GeneralNameValue();
            codec.setExpectedTag(0xA1);
            _low = codec.decodeAt(buf, _low);
            parameters = new Mgf1AlgorithmIdentifier();
            parameters.decode(codec.content);
        }

        // Read the public key
        if (unsignedByteAt(buf, _low) == 0xA2) {
            GeneralNameValue codec = new GeneralNameValue();
            codec.setExpectedTag(0xA2);
            _low = codec.decodeAt(buf, _low);
            publicKey = new SignatureAlgorithm();
            publicKey.decode(codec.content);
        }

        done = true;

        return _low;
    }

    @Override
    public void encodeTo(BerCodec buf) throws ApiException {
        BerCodec data = new BerCodec();

        // Algorithm (if not the default)
        if (!algorithm.algorithm.oid.equals("1.3.14.3.2.26")) {
            BerCodec temp = new BerCodec();
            algorithm.encodeTo(temp);
            temp.setIdentifier(0xA0);
            data.appendBytes(temp.buildPacket());
        }

        // Parameters (if not the default)
        if (!parameters.mgf1Params.algorithm.oid.equals("1.3.14.3.2.26")) {
            BerCodec temp = new BerCodec();
            parameters.encodeTo(temp);
            temp.setIdentifier(0xA1);
            data.appendBytes(temp.buildPacket());
        }

        // Public Key (only once its algorithm identifier has been set)
        if (publicKey.algorithm.oid != null) {
            BerCodec temp = new BerCodec();
            publicKey.encodeTo(temp);
            temp.setIdentifier(0xA2);
            data.appendBytes(temp.buildPacket());
        }

        data.setIdentifier(expectedTag);
        buf.appendBytes(data.buildPacket());
    }
}
