/*
 * BER element with tag 48 that holds two consecutive parts: a BufferHelper followed by a sequence
 * value whose tag is not checked. Encoding writes both parts into a scratch buffer before the
 * sequence header is added. Decoding stops at whichever part is still incomplete and returns the
 * offset it reached.
 */
package GardeZa;

class DnAttribute extends AbstractSequence2 {
    BufferHelper helper = new BufferHelper();
    AbstractSequence2 valueDecoder = new AbstractSequence2();

    public DnAttribute() {
        this.expectedTag = 48;
        this.valueDecoder.setVerifyTag(false);
    }

    @Override
    public void encodeTo(BerBuffer target) throws ErrorUtil {
        BerBuffer content = new BerBuffer();
        this.helper.encodeTo(content);
        this.valueDecoder.encodeTo(content);
        content.writeSequenceStart();
        target.appendBytes(content.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int afterHelper = this.helper.read(data, offset);
        if (!this.helper.complete) {
            return afterHelper;
        } else { int afterValue = this.valueDecoder.decodeFrom(data, afterHelper);
           if (!this.valueDecoder.complete) { return afterValue;
        } else { this.valueDecoder.adoptTag(); return this.skipEoc(data, afterValue); } }
    }
}
