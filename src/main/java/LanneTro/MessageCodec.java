package LanneTro;

class MessageCodec extends AbstractEncoder {
    OctetStringValue header;
    Asn1Integer body;

    public MessageCodec() {
        super();

        header = new OctetStringValue();
        body = new Asn1Integer();

        tag = 0x30; // SEQUENCE tag.
    }

    @Override
    public void encode(DerEncoder block) throws SshException {
        DerEncoder seq = new DerEncoder();
        header.encode(seq);
        body.encode(seq);
        seq.setTag(tag);
        block.writeRawBytes(seq.buildEncoded());
    }

    @Override
    protected int decode(byte[] block, int offset) {
        int d = header.parse(block, offset);

        if (!header.parsed) {
            return d;
        }

        d = this.body.parse(block, d);

        if (!this.body.parsed) {
            return d;
        }

        return completeDecode(block, d);
    }
}
