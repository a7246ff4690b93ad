/*
 * Encodes a list of child elements, each of which must be a RelativeDistinguishedName. They are
 * written in order into a buffer tagged with expectedTag (49), which is then appended to the
 * stream. New children are created as RelativeDistinguishedName.
 */
package GardeZa;

class RdnSequence extends CompositeParser {
    public RdnSequence() {
        expectedTag = 49;
    }

    @Override
    public void encodeTo(BerBuffer stream) throws ErrorUtil {
        BerBuffer seq = new BerBuffer();
        for (int i = 0; i < children.size(); i++) {
            // Any other child type stops encoding with error 222 before anything reaches the
            // output stream.
            if (!(children.get(i) instanceof RelativeDistinguishedName))
                throw new ErrorUtil(222, "Type validation error in RDNSequence.");
            ((RelativeDistinguishedName) children.get(i)).encodeTo(seq);
        }
        seq.setTag(expectedTag);
        stream.appendBytes(seq.buildEncoded());
    }

    @Override
    protected AbstractSequence2 createChild() {
        return new RelativeDistinguishedName();
    }
}
