/*
 * Encodes a sequence of RelativeDistinguishedName elements in order, wrapped in one outer tag.
 */
package LanneTro;

class RdnSequenceType
extends BaseSequence {
    public RdnSequenceType() {
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerEncoder output) throws SshException {
        DerEncoder content = new DerEncoder();
        for (int i = 0; i < this.children.size(); ++i) {
            // An element of any other type aborts with error 222 before anything is written to the
            // output.
            if (!(this.children.get(i) instanceof RelativeDistinguishedName)) {
                throw new SshException(222, "Type validation error in RDNSequence.");
            }
            ((RelativeDistinguishedName) this.children.get(i)).encodeTo(content);
        }
        content.setTag(this.expectedTag);
        ByteCursor3 encoded = content.buildEncoded();
        output.writeEncoded(encoded);
    }

    /**
     * Element factory, producing the only type encodeTo accepts.
     */
    @Override
    protected AbstractEncoder createChild() {
        return new RelativeDistinguishedName();
    }
}
