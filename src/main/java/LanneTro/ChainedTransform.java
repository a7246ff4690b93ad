package LanneTro;

/**
 * Explicit tag wrapper around one nested object. The default tag 160 (0xA0) is context-specific
 * [0], constructed.
 */
class ChainedTransform extends Asn1Object2
{
    Asn1Object2 next = null;

    public ChainedTransform()
    {
        expectedTag = 160;
    }
    public ChainedTransform(int tag)
    {
        this.expectedTag = tag;
    }
    @Override
    public void writeContent(AsnCodec encoder) throws PgpException
    {
        AsnCodec codec = new AsnCodec();
        next.encode(codec);
        codec.setTag(expectedTag);
        encoder.writeRaw(codec.buildOutput());
    }

    @Override
    public int decode(byte[] buffer, int pos) throws PgpException
    {
        // An already decoded wrapper consumes nothing, and the position is returned unchanged.
        if (complete) return pos;
        int newPos = super.decode(buffer, pos);
        // Without a preset type, the inner value decodes as a generic object.
        if (next == null) next = new Asn1Object2();
        pos = next.decode(buffer, newPos);
        // Once the inner value is complete this wrapper ends, with its own end-of-contents octets
        // when its length is indefinite; until then more data is awaited.
        if (next.complete && !complete)
        {
            pos = skipEndOfContents(buffer, pos);
        }
        return pos;
    }

    public int decodeWith(byte[] buffer, int pos, Asn1Object2 defaultNext) throws PgpException
    {
        int newPos = super.decode(buffer, pos);
        // defaultNext is used only when no inner object was set beforehand.
        if (next == null) next = defaultNext;
        pos = next.decode(buffer, newPos);
        if (next.complete && !complete)
        {
            pos = skipEndOfContents(buffer, pos);
        }
        return pos;
    }

    public int parseValue(byte[] buffer, int pos, Asn1Object2 defaultNext) throws PgpException { return decodeWith(buffer, pos, defaultNext); }

    public int decode(byte[] buffer, int pos, Asn1Object2 defaultNext) throws PgpException { return decodeWith(buffer, pos, defaultNext); }

    @Override
    protected int decodeContent(byte[] buffer, int pos)
    {
        return pos;
    }
}
