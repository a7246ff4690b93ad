/*
 * Holds four settings in a tag 48 structure, each wrapped in its own tag from 160 to 163 in order:
 * algorithmId, keyIdentifier, saltParams and iterationParams. Both constructors start from
 * algorithm OID 1.3.14.3.2.26 with no parameters, salt 20 and 1 iteration. The second constructor
 * then applies the given OIDs and salt length. Decoding fills only the members present, and
 * encoding leaves out the first two when they hold 1.3.14.3.2.26.
 */
package LanneTro;

class PbeParameters extends Asn1Object2 {

    EmptyJoinOperator algorithmId = new EmptyJoinOperator();
    PssParameters keyIdentifier = new PssParameters();
    AsnIntegerValue saltParams = new AsnIntegerValue();
    AsnIntegerValue iterationParams = new AsnIntegerValue();

    public PbeParameters()
    {
        super();
        algorithmId.algorithmOid.oid = "1.3.14.3.2.26";
        algorithmId.parameters.setPresent(false);
        saltParams.value = 20;
        iterationParams.value = 1;

        expectedTag = 48;
    }

    public PbeParameters(String algorithm, String keyIdentifier, int saltLength)
    {
        super();

        this.algorithmId.algorithmOid.oid = "1.3.14.3.2.26";
        this.algorithmId.parameters.setPresent(false);
        this.saltParams.value = 20;
        this.iterationParams.value = 1;

        expectedTag = 48;

        this.algorithmId.algorithmOid.oid = algorithm;
        this.keyIdentifier.params.algorithmOid.oid = keyIdentifier;
        // A negative saltLength falls back to the algorithm's digest length divided by 8, so a
        // length of 256 gives 32.
        if (saltLength < 0)
            saltLength = CryptoUtils3.digestLength(HashOidMapper.hashOidToName(algorithm)) / 8;
        this.saltParams.value = saltLength;
    }

    @Override
    protected int decodeContent(byte[] bytes, int offset)
    {
        int tag;

        // Tags are checked once each in ascending order. An absent member keeps its constructor
        // value, and a member placed after a higher tag is not read.
        tag = peekTag(bytes, offset);
        if (tag == 160) {
            Asn1Object2 blob = new Asn1Object2();
            blob.setTag(160);
            offset = blob.decode(bytes, offset);
            algorithmId.decode(blob.content);
        }

        tag = peekTag(bytes, offset);
        if (tag == 161) {
            Asn1Object2 blob = new Asn1Object2();
            blob.setTag(161);
            offset = blob.decode(bytes, offset);
            keyIdentifier.decode(blob.content);
        }

        tag = peekTag(bytes, offset);
        if (tag == 162) {
            Asn1Object2 blob = new Asn1Object2();
            blob.setTag(162);
            offset = blob.decode(bytes, offset);
            saltParams.decode(blob.content);
        }

        tag = peekTag(bytes, offset);
        if (tag == 163) {
            Asn1Object2 blob = new Asn1Object2();
            blob.setTag(163);
            offset = blob.decode(bytes, offset);
            iterationParams.decode(blob.content);
        }

        // Marked complete whatever was present, even when none of the four tags matched.
        complete = true;
        return offset;
    }

    @Override
    public void writeContent(AsnCodec out)
        throws PgpException
    {
        AsnCodec members = new AsnCodec();

        if (algorithmId != null &&
            !algorithmId.algorithmOid.oid.equals("1.3.14.3.2.26"))
        {
            AsnCodec blob = new AsnCodec();
            algorithmId.encodeMembers(blob);
            blob.setTag(160);
            members.writeRaw(blob.buildOutput());
        }

        if (keyIdentifier != null)
            if (keyIdentifier.params != null &&
                !keyIdentifier.params.algorithmOid.oid.equals("1.3.14.3.2.26"))
        {
            AsnCodec blob = new AsnCodec();
            keyIdentifier.encodeMembers(blob);
            blob.setTag(161);
            members.writeRaw(blob.buildOutput());
        }

        // Salt and iteration values are always written, even when they equal the defaults.
        AsnCodec blob = new AsnCodec();
        saltParams.encodeMembers(blob);
        blob.setTag(162);
        members.writeRaw(blob.buildOutput());

        blob = new AsnCodec();
        iterationParams.encodeMembers(blob);
        blob.setTag(163);
        members.writeRaw(blob.buildOutput());

        members.setTag(this.expectedTag);
        out.writeRaw(members.buildOutput());
    }

}
