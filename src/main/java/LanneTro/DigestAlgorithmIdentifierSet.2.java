package LanneTro;

/*
 * DigestAlgorithmIdentifiers ::= SET OF DigestAlgorithmIdentifier
 */
class DigestAlgorithmIdentifierSet extends TlvSequence {
    
    /** Default constructor - sets the SET tag (0x31). */
    public DigestAlgorithmIdentifierSet() {
        // 49 is the constructed SET tag (0x31), unlike the SEQUENCE tag 48 used elsewhere.
        tag = 49;
    }

    /* 
     * Write data to encoder.
     * @param w the encoder
     * @throws SshException if an element has the wrong type.    
     */
    @Override
    public void writeTo(DerEncoder w) throws SshException {
        DerEncoder w2 = new DerEncoder();
        // Loop through the contents and add to this tag.
        for (int i=0; i<children.size(); i++) {
            // Every child must be a PassThroughSource; one of another type stops the whole write
            // with error 222.
            if (!(children.get(i) instanceof PassThroughSource)) {
                throw new SshException(222, "Type validation error in DigestAlgorithmIdentifiers.");
            }
            // Encode.
            ((PassThroughSource)children.get(i)).writeTo(w2);
        }
        // Children are encoded first into a separate buffer so the SET length is known before the
        // tag and length are written.
        w2.setTag(tag);
        w.writeEncoded(w2.buildEncoded());
    }


    /*
     * Creates the element type held by this set.
     * @return the created object 
     */
    @Override
    protected AbstractEncoder createChild() {
        // Decoded elements are always created as PassThroughSource, matching the type check in
        // writeTo.
        return new PassThroughSource();
    }
}
