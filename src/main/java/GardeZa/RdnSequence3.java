package GardeZa;

/**
 * RDNSequence ::= SEQUENCE OF RelativeDistinguishedName, the name of an issuer or subject: each
 * child is one RdnSequence, the SET of attributes of one name part.
 */
class RdnSequence3 extends CompositeParser {
    public RdnSequence3() {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(BerBuffer stream) throws ErrorUtil {
        BerBuffer seq = new BerBuffer();
        for (int i = 0; i < children.size(); i++) {
            if (!(children.get(i) instanceof RdnSequence))
                throw new ErrorUtil(222, "Type validation error in RDNSequence.");
            ((RdnSequence) children.get(i)).encodeTo(seq);
        }
        seq.setTag(expectedTag);
        stream.appendBytes(seq.buildEncoded());
    }

    @Override
    protected AbstractSequence2 createChild() {
        return new RdnSequence();
    }
}
