/*
 * Encodes and decodes a SEQUENCE (tag 0x30) of three children, always in the same order: `as`,
 * `tx`, then `extArgsArr`. Encoding writes them into a separate codec that is then tagged and
 * added to the caller's output.
 */
package LanneTro;

class SequenceType extends Asn1Type {
    DefaultSession as = new DefaultSession();
    SetOfAttributes tx = new SetOfAttributes();
    DerSequence extArgsArr;

    public SequenceType(TagInfo t) {
        super();
        this.tag = 0x30;
        extArgsArr = new DerSequence(t);
    }

    public SequenceType() {
        super();
        this.tag = 0x30;
        extArgsArr = new DerSequence();
    }

    @Override
    public void encode(BerCodec o) throws DriverException {
        BerCodec o2 = new BerCodec();
        // Encode children
        as.encode(o2);
        tx.encode(o2);
        extArgsArr.encodeTo(o2);

        // Set tag and encode this object
        o2.setTag(tag);
        o.writeChunk(o2.encode());
    }

    /**
     * Each child resumes from the position returned by the one before it. If a child is not yet
     * fully decoded, its position is returned unchanged so that parsing can continue later.
     * `finishParse` runs only after all three children are done.
     */
    @Override
    protected int decodeContent(byte[] b, int i) {
        int x = as.decode(b, i);
        if (!as.decoded) {
            return x;
        }

        x = tx.decode(b, x);
        if (!tx.decoded) {
            return x;
        }

        x = extArgsArr.decode(b, x);
        if (!extArgsArr.decoded) {
            return x;
        }

        return finishParse(b, x);
    }
}
