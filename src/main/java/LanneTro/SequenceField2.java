/*
 * Encodes and decodes a DER SEQUENCE made of three EcSupport elements in fixed order. Encoding
 * writes each element into a temporary encoder, tags the buffer as a SEQUENCE and adds it to the
 * caller's encoder as one element. Decoding reads the elements one after another from a moving
 * offset. It stops at the first incomplete element and passes the offset after the third to
 * finishDecoding.
 */
package LanneTro;

/*
 * Encodes and decodes a sequence of three elements.
 */
class SequenceField2 extends AbstractEncoder {

    EcSupport first = new EcSupport(), second = new EcSupport(),
            third = new EcSupport();

    public SequenceField2() {
        // 0x30, constructed SEQUENCE
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerEncoder w) throws SshException {

        // The children go into a separate encoder first because DER puts the SEQUENCE length
        // before its contents.
        DerEncoder t = new DerEncoder();
        this.first.encodeTo(t);
        this.second.encodeTo(t);
        this.third.encodeTo(t);
        t.setTag(expectedTag);
        w.writeEncoded(t.buildEncoded());

    }

    @Override
    protected int decodeContent(byte[] bytes, int startOp) {
        int opCount = this.first.decode(bytes, startOp);
        // An incomplete element ends decoding early and returns the offset reached so far; the
        // later elements stay undecoded.
        if ((!first.complete))
            return opCount;
        opCount = this.second.decode(bytes, opCount);
        if ((!this.second.complete))
            return opCount;
        opCount = this.third.decode(bytes, opCount);
        if ((!this.third.complete))
            return opCount;
        // Only when all three elements are complete does the shared finishing step run with the
        // offset after the third.
        return finishDecoding(bytes, opCount);
    }
}
