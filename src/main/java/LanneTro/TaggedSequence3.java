/*
 * Encodes and decodes a SEQUENCE (tag 0x30) that holds a header element followed by an octet
 * string field, always in that order.
 */
package LanneTro;

class TaggedSequence3 extends Asn1Object2
{
    EmptyJoinOperator header = new EmptyJoinOperator();
    OctetStringField body = new OctetStringField();

    public TaggedSequence3()
    {
        expectedTag = 0x30;
    }

    @Override
    public void writeContent(AsnCodec stream) throws PgpException
    {
        AsnCodec temp = new AsnCodec();
        header.encode(temp);
        body.encode(temp);
        temp.setTag(expectedTag);
        stream.writeEncoded(temp.buildOutput());
    }

    @Override
    protected int decodeContent(byte[] in, int decoded)
    {
        decoded = header.decode(in, decoded);

        // While header is incomplete, returning the current offset lets a later call resume; body
        // is decoded only after header completes.
        if(!header.complete)
            return decoded;

        decoded = body.decode(in, decoded);

        if(!body.complete)
            return decoded;

        return completeDecode(in, decoded);
    }
}
