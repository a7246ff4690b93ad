/*
 * Encodes each child into a scratch DerBuffer, sets tag 49 on that buffer and appends its built
 * encoding to the caller's buffer; createChild returns ContextTaggedSequence instances.
 */
package GardeZa;

class SignerInfoSet extends ChildSequenceParser {
    public SignerInfoSet() {
        super();
        this.expectedTag = 49;// 0x31;
    }

    @Override
    public void encodeTo(DerBuffer buffer) throws ProtocolException {
        DerBuffer childbuf = new DerBuffer();
        // Encode each child object in turn
        for (int i = 0; i < children.size(); i++) {
            // Any other child type throws error 222, and the caller's buffer is then left
            // untouched.
            if (!(children.get(i) instanceof ContextTaggedSequence)) {
                throw new ProtocolException(222, "Type validation error in SignerInfos.");
            }
            ((ContextTaggedSequence) children.get(i)).encodeTo(childbuf);
        }
        childbuf.setEncodeTag(expectedTag);
        buffer.appendData(childbuf.buildEncoding());
    }

    @Override
    protected AsnDecoder createChild() {
        return new ContextTaggedSequence();
    }
}
