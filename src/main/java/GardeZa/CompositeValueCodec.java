/*
 * Encodes and decodes a DER SEQUENCE (tag 48) made of an OID element followed by a
 * BaseCipherElement. encode writes both parts into a scratch writer in that order and then wraps
 * them as a sequence. decodeContent reads them back in the same order.
 */
package GardeZa;

class CompositeValueCodec extends ByteFilter2
{
    OidDecoder first;
    BaseCipherElement second;
    
    public CompositeValueCodec() {
        this.first = new OidDecoder();
        this.second = new BaseCipherElement();
        super.tag = 48;
    }
    
    @Override
    public void encode(final ByteWriter3 output) throws CryptoException4 {
        final ByteWriter3 encoded = new ByteWriter3();
        this.first.write(encoded);
        this.second.write(encoded);
        encoded.setSequenceTag();
        output.writeElement(encoded.buildEncoding());
    }
    
    @Override
    protected int decodeContent(final byte[] array, final int n) {
        // Each decode returns the next offset. If a part is not fully decoded, that offset is
        // returned at once and the later part is not tried, so finishDecode runs only after both
        // parts succeed.
        final int next = this.first.decode(array, n);
        if (!this.first.decoded) {
            return next;
        }
        final int next2 = this.second.decode(array, next);
        if (!this.second.decoded) {
            return next2;
        }
        return this.finishDecode(array, next2);
    }
}
