package LanneTro;

/**
 * Parses an ASN.1 algorithm identifier: an OID followed by optional parameters.
 */
class AlgorithmParamsReader extends Asn1Object2 {
    ObjectIdentifierType algorithmOid = new ObjectIdentifierType();
    public Asn1Object2 parameters = new Asn1Object2();
    private boolean paramsChecked = false;

    public AlgorithmParamsReader() {
        // 0x30 is the DER SEQUENCE tag.
        expectedTag = 0x30;
        parameters.setCheckTag(false);
        parameters.setAllowEmpty(true);
    }

    @Override
    public void writeContent(AsnCodec dos) throws PgpException {
        AsnCodec inner = new AsnCodec();
        algorithmOid.encodeTo(inner);
        // Parameters are written only when the reader allows them, so a parsed algorithm with no
        // parameters encodes back without them.
        if (parameters.isAllowEmpty())
            parameters.encodeTo(inner);
        inner.setTag(expectedTag);
        // write the encoded sequence
        dos.writeEncoded(inner.buildOutput());
    }

    @Override
    protected int decodeContent(byte[] buf, int pos) {
        pos = algorithmOid.readFrom(buf, pos);
        // If the OID is incomplete, or indefinite input lacks two more bytes, the current position
        // is returned and parsing can resume once more data arrives.
        if (!algorithmOid.complete || indefinite && pos + 1 >= buf.length)
            return pos;

        // The check runs once per reader, so resumed parses keep the first decision.
        if (!paramsChecked)
            checkParams(algorithmOid.headerLength + algorithmOid.bodyLength, buf, pos);

        // A parameters type is chosen for the listed OIDs, and other OIDs keep the generic object.
        // A resumed decode keeps the type chosen before.
        if (parameters.isAllowEmpty()) {
            if (parameters.getClass() == Asn1Object2.class) {
                if (algorithmOid.oid.equals("1.2.840.113549.1.1.10"))
                    parameters = new PbeParameters();
                else if (algorithmOid.oid.equals("1.2.840.10045.2.1"))
                    parameters = new ObjectIdentifierType();
                else if (algorithmOid.oid.equals("1.2.840.113549.1.1.7"))
                    parameters = new TaggedSequence4();
                else if (algorithmOid.oid.equals("1.2.840.113549.1.1.9"))
                    parameters = new OctetStringField();
            }

            pos = parameters.readFrom(buf, pos);
            if (!parameters.complete)
                return pos;
            parameters.adoptTag();
        }

        return skipEndOfContents(buf, pos);
    }

    protected void checkParams(int paramsPos, byte[] buf, int pos) {
        if (indefinite) {
            // we can only accept the indefinite encoding if the OID is followed
            // by 0x0 0x0 immediately. This is to ensure that we have a NULL on the stream
            if (unsignedByte(buf, pos) == 0 && unsignedByte(buf, pos + 1) == 0)
                parameters.setAllowEmpty(false);
        } else if (paramsPos >= bodyLength) {
            // we set the parameters to false if they were not included with
            // the algorithm.
            parameters.setAllowEmpty(false);
        }

        paramsChecked = true;
    }
}
