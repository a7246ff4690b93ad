/*
 * Encodes its child certificate choices as one SET: each child is written into a separate
 * DerWriter3, which is then tagged and appended to the outer writer. During decoding, newChild
 * supplies a CertificateChoice for each element.
 */
package LanneTro;

class ExtendedCertificatesAndCertificates extends SequenceDecoder {

    public ExtendedCertificatesAndCertificates() {
        expectedTag = 49; // constructed SET
    }

    @Override
    public void encodeTo(DerWriter3 writer) throws ConfigException {
        DerWriter3 copy = new DerWriter3();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof BerDecoder) {
                ((CertificateChoice) children.get(i)).encodeTo(copy);
            } else {
                throw new ConfigException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
            }
        }

        copy.setTagNumber(expectedTag);
        writer.writeEncoded(copy.finish());
    }

    @Override
    protected BerDecoder newChild() {
        return new CertificateChoice();
    }
}
