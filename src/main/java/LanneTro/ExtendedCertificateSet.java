package LanneTro;

/**
 * Represents a collection of certificates with PKI extensions.
 */
class ExtendedCertificateSet extends TlvParser {

    /**
     * Constructs a collection of certificates.
     */
    public ExtendedCertificateSet() {
        // Tag number 49 is 0x31, the SET tag with the constructed bit.
        this.expectedTag = 49;
    }

    /**
     * Serializes this object and its child elements into PKI-encoded form.
     *
     * @param c Output stream to serialize to.
     * @throws EncodingException On serialization failure.
     */
    @Override
    public void writeContent(AsnCodec c) throws EncodingException {

        AsnCodec pl = new AsnCodec();

        // Children are encoded in list order into a separate buffer that is then wrapped with this
        // tag.
        for (int x = 0; x < this.children.size(); x++) {
            // Only checks the base type, so a child of another Asn1Object2 subtype fails at the
            // cast below.
            if (!(this.children.get(x) instanceof Asn1Object2))
                throw new EncodingException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
            ((CertificateEntry) this.children.get(x)).writeTo(pl);
        }

        pl.setTag(this.expectedTag);
        c.writeRaw(pl.buildOutput());

    }

    /**
     * Factory method for creator to use.
     */
    @Override
    protected Asn1Object2 createChild() {
        // Every decoded child is created as a CertificateEntry.
        return new CertificateEntry();
    }

}
