/*
 * Encodes the ASN.1 NULL type (tag 5) as an empty tag, and on decoding rejects any nonzero body
 * length and consumes no content bytes.
 */
package LanneTro;

class NullValueCodec extends Asn1Object2 {

    public NullValueCodec() {
        expectedTag = 5;
    }

    @Override
    public void writeContent(AsnCodec encoder) throws EncodingException {
        encoder.writeEmptyTag(expectedTag);
    }


    @Override
    protected int decodeContent(byte[] data, int offset) {
        if (bodyLength != 0) {
            throw new EncodingException(446, "Error decoding: malformed NULL.");
        }

        return offset;
    }
}
