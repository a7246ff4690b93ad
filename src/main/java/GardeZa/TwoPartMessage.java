package GardeZa;

/**
 * A constructed SEQUENCE made of a header (the version INTEGER) and a body, encoded and decoded in
 * that order.
 */
class TwoPartMessage extends GeneralNameValue {
    IntegerField2 header = new IntegerField2();
    BerTaggedSequence body = new BerTaggedSequence();

    public TwoPartMessage() {
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(BerCodec codec) throws ApiException {
        BerCodec seq = new BerCodec();
        this.header.encodeTo(seq);
        this.body.encodeTo(seq);
        seq.setIdentifier(this.expectedTag);
        codec.appendPacket(seq.buildPacket());
    }

    @Override
    protected int decodeContent(byte[] bs, int i) {
        int p = this.header.decodeAt(bs, i);
        if (!this.header.done) {
            return p;
        } else {
            p = this.body.decodeAt(bs, p);
            if (!this.body.done) {
                return p;
            } else {
                return this.decodeEnd(bs, p);
            }
        }
    }
}
