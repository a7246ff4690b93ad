package LanneTro;

/**
 * BER SEQUENCE (tag 48) of an integer, an octet string and a bit string, in that fixed order.
 */
class CompositeEncoder2 extends AbstractEncoder {
    LongEncoder integerPart = new LongEncoder();
    StringEncoder octetPart = new StringEncoder();
    BytesEncoder bitPart = new BytesEncoder();

    public CompositeEncoder2() {
        tag = 48;
    }

    public CompositeEncoder2(ByteSink3 v)
    {
        tag = 48;
        bitPart = new BytesEncoder(v);
    }

    @Override
    public void encode(DerEncoder buffer) throws SshException {
        DerEncoder b = new DerEncoder();
        integerPart.encode(b);
        octetPart.encode(b);
        bitPart.encode(b);
        b.setTag(tag);
        buffer.writeEncoded(b.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] bytes, int elementStartOffset) {
        // Each part must decode before the next starts; a failed part returns its offset without
        // reading further.
        int o = integerPart.decode(bytes, elementStartOffset);
        if (!integerPart.decoded)
            return o;

        o = octetPart.decode(bytes, o);
        if (!octetPart.decoded)
            return o;

        o = bitPart.decode(bytes, o);
        if (!bitPart.decoded)
            return o;
        return finishDecode(bytes, o);
    }
}
