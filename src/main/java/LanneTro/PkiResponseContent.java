package LanneTro;

/**
 * A segment with tag 4 (OCTET STRING) that is complete at once and skips its body without reading it.
 */
class PkiResponseContent extends Asn1Type {
    public PkiResponseContent() {
        tag = 4;
    }

    @Override
    protected int decodeContent(byte[] buffer, int offset) {
        decoded = true;
        return offset + contentLength;
    }
}
