/*
 * Reads and writes a DER SEQUENCE (tag 0x30) of exactly two EcSupport elements, first then second.
 */
package LanneTro;

/**
 * A SEQUENCE of two encoded elements.
 */
class PairedCodec extends AbstractEncoder {

    EcSupport first = new EcSupport();
    EcSupport second = new EcSupport();

    public PairedCodec() {
        expectedTag = 0x30;
    }

    @Override
    public void encodeTo(DerEncoder encoder) throws SshException {
        // Both elements go into a separate encoder, so the SEQUENCE can be wrapped around their
        // total length.
        DerEncoder subEncoder = new DerEncoder();
        first.encodeTo(subEncoder);
        second.encodeTo(subEncoder);
        subEncoder.setTag(expectedTag);
        encoder.writeRawBytes(subEncoder.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] buf, int offset) {
        // An incomplete element returns its offset at once, and end-of-contents is skipped only
        // after both finish.
        offset = first.readAt(buf, offset);
        if (!first.complete) {
            return offset;
        }
        offset = second.readAt(buf, offset);
        if (!second.complete) {
            return offset;
        }
        return skipEndOfContents(buf, offset);
    }
}
