/*
 * Encodes a tag-48 sequence whose children must all be BytesEncoder. createChild makes one
 * BytesEncoder per child, and encoding tags the concatenated children.
 */
package LanneTro;

class ContentInfosSequence2
extends TlvSequence {
    public ContentInfosSequence2() {
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerEncoder output) throws SshException {
        DerEncoder temp = new DerEncoder();
        for (int i = 0; i < this.children.size(); ++i) {
            // Any other child type aborts with error 222 before anything reaches the output.
            if (!(this.children.get(i) instanceof BytesEncoder)) {
                throw new SshException(222, "Type validation error in ContentInfos.");
            }
            ((BytesEncoder)this.children.get(i)).encodeTo(temp);
        }
        temp.setTag(this.expectedTag);
        output.writeBuffer(temp.buildEncoded());
    }

    @Override
    protected AbstractEncoder createChild() {
        return new BytesEncoder();
    }
}
