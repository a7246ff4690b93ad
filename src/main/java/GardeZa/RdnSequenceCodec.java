/*
 * Encodes the child list under expected tag 48. Each child must be a RelativeDistinguishedName2
 * and is encoded into a scratch DerBuffer, which is then tagged and appended to the target buffer.
 */
package GardeZa;

class RdnSequenceCodec extends ChildSequenceParser
{
    public RdnSequenceCodec() {
        this.expectedTag = 48;
    }
    
    @Override
    public void encodeTo(final DerBuffer derBuffer) throws ProtocolException {
        final DerBuffer derBuffer2 = new DerBuffer();
        for (int i = 0; i < this.children.size(); ++i) {
            if (!(this.children.get(i) instanceof RelativeDistinguishedName2)) {
                throw new ProtocolException(222, "Type validation error in RDNSequence.");
            }
            ((RelativeDistinguishedName2)this.children.get(i)).encodeTo(derBuffer2);
        }
        derBuffer2.setEncodeTag(this.expectedTag);
        derBuffer.appendData(derBuffer2.buildEncoding());
    }
    
    @Override
    protected AsnDecoder createChild() {
        // Decoded entries are created as RelativeDistinguishedName2 instances.
        return new RelativeDistinguishedName2();
    }
}
