package GardeZa;

/**
 * The content of a PKI response (1.3.6.1.5.5.7.12.3): a segment with tag 4 (OCTET STRING) that is
 * complete at once and skips its body without reading it.
 */
class ResponseContent extends AsnDecoder {
    public ResponseContent() {
        expectedTag = 4;
    }

    @Override
    protected int decodeContent(byte[] data, int pos) {
        complete = true;
        return pos + contentLength;
    }
}
