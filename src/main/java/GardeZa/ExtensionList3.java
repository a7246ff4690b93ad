/*
 * DER SEQUENCE (tag 48) whose children are AttributeEntry objects. createChild supplies a new
 * AttributeEntry for each element being decoded. encodeTo rejects any other child type with
 * ProtocolException 222.
 */
package GardeZa;

class ExtensionList3 extends ChildSequenceParser {
    public ExtensionList3() {
        this.expectedTag = 48;
    }

    @Override
    protected AsnDecoder createChild() {
        return new AttributeEntry();
    }

    @Override
    public void encodeTo(DerBuffer buffer) throws ProtocolException {
        // Children are encoded into a separate buffer so the whole content can be wrapped under
        // the sequence tag before it is appended.
        DerBuffer ttc = new DerBuffer();
        for (int i = 0; i < this.children.size(); i++) {
            if (!(this.children.get(i) instanceof AttributeEntry)) {
                throw new ProtocolException(222, "Type validation error in Extensions.");
            }
            ((AttributeEntry)this.children.get(i)).encodeTo(ttc);
        }
        ttc.setEncodeTag(this.expectedTag);
        buffer.appendData(ttc.buildEncoding());
    }
}
