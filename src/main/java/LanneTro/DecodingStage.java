/*
 * Wraps an RdnSequenceType, passing encoding straight through and forwarding decode steps until
 * the inner decoder reports completion. After that, further decode calls return the offset
 * unchanged.
 */
package LanneTro;

class DecodingStage extends AbstractEncoder {

    RdnSequenceType decoder = new RdnSequenceType();

    @Override
    public void encodeTo(DerEncoder stream) throws SshException {
        decoder.encodeTo(stream);
    }

    @Override
    public int decodeStep(byte[] buffer, int offset) throws SshException {
        if (complete) {
            return offset;
        }
        int decoded = decoder.decodeStep(buffer, offset);
        complete = decoder.complete;
        return decoded;
    }

}
