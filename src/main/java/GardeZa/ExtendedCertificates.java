package GardeZa;

/**
 * ExtendedCertificatesAndCertificates: the SET OF CertificateChoice2 of a PKCS #7 SignedData,
 * read and written in the ByteWriter3 encoding.
 */
class ExtendedCertificates extends ArrayNode {
    public ExtendedCertificates() {
        this.tag = 0x31;
    }

    @Override
    public void encode(ByteWriter3 out) throws CodedException2 {
        ByteWriter3 e = new ByteWriter3();
        for (int i = 0; i < elements.size(); i++) {
            if (!(elements.get(i) instanceof CertificateChoice2))
                throw new CodedException2(222, "Type validation error in ExtendedCertificatesAndCertificates.");
            ((CertificateChoice2) elements.get(i)).encode(e);
        }
        e.setTag(this.tag);
        out.writeRaw(e.buildEncoding());
    }

    @Override
    protected ByteFilter2 createItem() {
        return new CertificateChoice2();
    }
}
