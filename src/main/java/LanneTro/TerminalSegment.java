package LanneTro;

/**
 * A segment with tag 4 (OCTET STRING) that is complete at once and skips its body without reading it.
 */
class TerminalSegment extends Asn1Object2 {
    public TerminalSegment() {
        expectedTag = 4;
    }

    @Override
    protected int decodeContent(byte[] nodeBuffer, int offset) {
        complete = true;
        return offset + bodyLength;
    }
}
