package LanneTro;

/**
 * A fixed four-byte segment that always matches and skips limit bytes without reading them.
 */
class TerminalSegment extends Asn1Object2 {
    public TerminalSegment() {
        length = 4;
    }

    @Override
    protected int a(byte[] nodeBuffer, int offset) {
        matched = true;
        return offset + limit;
    }
}
