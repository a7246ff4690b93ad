/*
 * Encodes and decodes a tag-0x30 DER sequence of a DigestInfo, an octet string and an optional
 * EcSupport element. The third element is encoded only when it is marked present. When decoding,
 * presence is decided once, from the tag byte that follows the second element.
 */
package LanneTro;

class OptionalStageCodec extends AbstractEncoder {

    DigestInfo stage1 = new DigestInfo();
    OctetStringValue stage2 = new OctetStringValue();
    EcSupport stage3 = new EcSupport();
    
    private boolean initialized = false;

    public OptionalStageCodec() {
        this.expectedTag = 0x30;
    }

    public void encodeTo(DerEncoder buffer) throws SshException {
        DerEncoder ber = new DerEncoder();

        stage1.encodeTo(ber);
        stage2.encodeTo(ber);

        if (stage3.isPresent()) {
            stage3.encodeTo(ber);
        }

        ber.setTag(this.expectedTag);
        buffer.writeEncoded(ber.buildEncoded());
    }

    protected int decodeContent(byte[] buffer, int pos) {
        pos = stage1.decodeNext(buffer, pos);
        if (!stage1.complete) return pos;
        pos = stage2.decodeNext(buffer, pos);
        if (!stage2.complete) return pos;
        // The tag is read only once, and only when a byte is available. If the buffer ends right
        // after the second element, the position is returned undecided, so the check happens again
        // on the next call.
        if (!initialized) {
            if (pos >= buffer.length)
                return pos;
            initAlignment(buffer, pos);
        }
        // When stage3 is absent, decoding goes straight to skipping end-of-contents.
        if (stage3.isPresent()) {
            pos = stage3.decodeNext(buffer, pos);
        }
        return skipEndOfContents(buffer, pos);
    }

    // the optional third element is present when the next tag is 0x02
    private void initAlignment(byte[] buffer, int pos) {
        // Any other tag leaves stage3 absent. initialized is set either way, so later calls keep
        // the first answer.
        int value = unsignedAt(buffer, pos);
        stage3.setPresent(value == 0x2);
        initialized = true;
    }
}
