/*
 * Encodes and decodes a DER SEQUENCE made of an octet-string header followed by an EcSupport body.
 * Encoding writes both parts into a nested encoder, tags it SEQUENCE and appends its bytes.
 * Decoding parses the header, then the body, and stops at the reached offset if either part is
 * incomplete.
 */
package LanneTro;

class MessageCodec extends AbstractEncoder {
    OctetStringValue header;
    EcSupport body;

    public MessageCodec() {
        super();

        header = new OctetStringValue();
        body = new EcSupport();

        expectedTag = 0x30; // SEQUENCE tag.
    }

    @Override
    public void encodeTo(DerEncoder block) throws SshException {
        DerEncoder seq = new DerEncoder();
        header.encode(seq);
        body.encode(seq);
        seq.setTag(expectedTag);
        block.writeRawBytes(seq.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] block, int offset) {
        int d = header.parse(block, offset);

        if (!header.complete) {
            return d;
        }

        d = this.body.parse(block, d);

        if (!this.body.complete) {
            return d;
        }

        return skipEndOfContents(block, d);
    }
}
