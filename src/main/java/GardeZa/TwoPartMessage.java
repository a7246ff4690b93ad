package GardeZa;

/**
 * A constructed SEQUENCE made of a header and a body, encoded and decoded in that order.
 */
class TwoPartMessage extends GeneralNameValue {
    ExtensionsBlock header = new ExtensionsBlock();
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
        int p = this.header.decodeFrom(bs, i);
        if (!this.header.complete) {
            return p;
        } else {
            p = this.body.decodeFrom(bs, p);
            if (!this.body.complete) {
                return p;
            } else {
                return this.decodeEnd(bs, p);
            }
        }
    }
}
