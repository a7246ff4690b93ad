package GardeZa;

/**
 * This item corresponds to an AlgorithmIdentifier in the X.509 specification;
 * it includes an algorithm object identifier and any necessary parameters.
 */
class SignatureAlgorithm extends GeneralNameValue {
    ObjectIdentifier2 algorithm = new ObjectIdentifier2();

    public GeneralNameValue parameters;
    private boolean parametersSeen = false;

    /**
     * Creates a new algorithm identifier item.
     */
    public SignatureAlgorithm() {
        // universal SEQUENCE tag
        expectedTag = 48;
        // Parameters start as optional and untyped; decoding may replace them with a type chosen
        // by the object identifier.
        parameters = new GeneralNameValue();
        parameters.setCheckType(false);
        parameters.setLengthKnown(true);
    }

    @Override
    public void encodeTo(BerCodec out) throws BerException {
        BerCodec encoder = new BerCodec();
        algorithm.encodeTo(encoder);
        // Absent parameters are left out entirely rather than encoded as a placeholder.
        if (parameters.isLengthKnown()) {
            parameters.encodeTo(encoder);
        }

        encoder.setIdentifier(expectedTag);
        out.appendBytes(encoder.buildPacket());
    }

    @Override
    protected int decodeContent(byte[] packet, int pos) {
        pos = algorithm.decodeAt(packet, pos);
        if (!algorithm.done)
            return pos;

        // For indefinite length, fewer than two bytes left means no parameters and no end marker
        // to read.
        if (indefinite) {
            // if there is no content, then we are done
            if (pos + 1 >= packet.length)
                return pos;
        }

        // STEP 2: check to see if there are any parameters
        if (!parametersSeen) {
            // The check runs once per item; its outcome is kept so a later call does not repeat
            // it.
            readParameters((algorithm.headerLength + algorithm.length), packet, pos);
        }

        // read the parameters when available
        if (parameters.isLengthKnown()) {
            // Known object identifiers select a typed decoder; other identifiers keep the generic
            // item. A resumed decode keeps the decoder chosen before.
            if (parameters.getClass() == GeneralNameValue.class) {
                if (algorithm.oid.equals("1.2.840.113549.1.1.10"))
                    parameters = new RsaPssParameters2();
                else if (algorithm.oid.equals("1.2.840.10045.2.1"))
                    parameters = new ObjectIdentifier2();
                else if (algorithm.oid.equals("1.2.840.113549.1.1.7"))
                    parameters = new TaggedKeyInfo();
                else if (algorithm.oid.equals("1.2.840.113549.1.1.9"))
                    parameters = new IntEncoder();
            }

            pos = parameters.decodeAt(packet, pos);
            if (!parameters.done)
                return pos;
            // The decoded parameters keep the tag actually found in the data.
            parameters.adoptTag();
        }

        // STEP 3: check for end of content characters
        return decodeEnd(packet, pos);
    }

    protected void readParameters(int expDistance, byte[] packet, int pos) {
        // if no content remains, then there are no parameters
        if (indefinite) {
            // Two zero bytes are the end-of-contents marker of an indefinite encoding, meaning no
            // parameters follow.
            if (unsignedByteAt(packet, pos) == 0 && unsignedByteAt(packet, pos + 1) == 0)
                parameters.setLengthKnown(false);
        }

        // or if we have consumed all content, then there are no
        // parameters
        else if (expDistance >= length)
            parameters.setLengthKnown(false);
        parametersSeen = true;
    }

}
