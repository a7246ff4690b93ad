package LanneTro;

/**
 * ASN.1 NULL type, tag 5, which has no content.
 */
class NullValueCodec extends AsnBaseType {

    public NullValueCodec() {
        tag = 5;
    }

    @Override
    public void encode(AsnCodec encoder) throws EncodingException {
        encoder.writeEmptyTag(tag);
    }


    @Override
    protected int decodeNull(byte[] data, int offset) {
        // A NULL must have zero content length; anything else is malformed.
        if (contentLength != 0) {
            throw new EncodingException(446, "Error decoding: malformed NULL.");
        }

        return offset;
    }
}
