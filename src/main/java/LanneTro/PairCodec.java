/*
 * BER-encodes a key and a value as two consecutive CodeEncoder elements inside one element tagged
 * 48. Decoding reads them back in the same order and returns the current index early if either one
 * is incomplete.
 */
package LanneTro;

class PairCodec extends CodecBase {
    CodeEncoder keyCodec = new CodeEncoder();
    CodeEncoder valueCodec = new CodeEncoder();
    
    public PairCodec() {
        super.tag = 48;
    }
    
    @Override
    public void encode(final BerCodec codec) throws DriverException {
        // Both children are encoded into a fresh BerCodec, so tag 48 wraps them before the result
        // is appended to the caller's codec.
        final BerCodec berCodec = new BerCodec();
        this.keyCodec.encode(berCodec);
        this.valueCodec.encode(berCodec);
        berCodec.setTag(this.tag);
        codec.appendData(berCodec.encode());
    }
    
    @Override
    protected int decodeContent(final byte[] byteArray, int index) {
        index = this.keyCodec.decode(byteArray, index);
        if (!this.keyCodec.decoded) {
            return index;
        }
        index = this.valueCodec.decode(byteArray, index);
        if (!this.valueCodec.decoded) {
            return index;
        }
        return super.finishParse(byteArray, index);
    }
}
