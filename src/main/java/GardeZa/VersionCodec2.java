package GardeZa;

/**
 * Encodes and decodes a constructed element with tag 48 that holds an RdnSequence3 followed by a
 * PrimitiveElement, in that order.
 */
class VersionCodec2 extends AbstractSequence2
{
    RdnSequence3 firstComponent;
    PrimitiveElement secondComponent;
    
    public VersionCodec2() {
        this.firstComponent = new RdnSequence3();
        this.secondComponent = new PrimitiveElement();
        this.expectedTag = 48;
    }
    
    @Override
    public void encodeTo(final BerBuffer buf) throws ExceptionFormatter {
        // Both components are written into a separate buffer first, so the outer tag and length
        // can be built around their bytes.
        final BerBuffer b = new BerBuffer();
        this.firstComponent.encodeTo(b);
        this.secondComponent.encodeTo(b);
        b.setTag(this.expectedTag);
        buf.appendBytes(b.buildEncoded());
    }
    
    @Override
    protected int decodeContent(final byte[] val, final int pos) {
        int nextStart = this.firstComponent.decode(val, pos);
        // If a component is still incomplete, decoding returns the position reached and does not
        // touch later parts. Once both components are complete, any end-of-contents marker is
        // skipped.
        if (!this.firstComponent.complete) {
            return nextStart;
        }
        nextStart = this.secondComponent.decode(val, nextStart);
        if (!this.secondComponent.complete) {
            return nextStart;
        }
        return this.skipEoc(val, nextStart);
    }
}
