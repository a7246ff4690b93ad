package LanneTro;

/**
 * Passes decoding to an RdnSequenceType and copies its complete flag.
 */
class DecodingStage extends AbstractEncoder {

    RdnSequenceType decoder = new RdnSequenceType();

    @Override
    public void initialize(DerEncoder stream) throws SshException {
        decoder.initialize(stream);
    }

    @Override
    public int decode(byte[] buffer, int offset) throws SshException {
        // After completion no more bytes are consumed, so the offset is returned unchanged.
        if (complete) {
            return offset;
        }
        int decoded = decoder.decode(buffer, offset);
        complete = decoder.complete;
        return decoded;
    }

}
