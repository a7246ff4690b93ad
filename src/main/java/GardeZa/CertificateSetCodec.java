/*
 * Encodes the child list under expected tag 49. Each child is type-checked and encoded into a
 * scratch BerCodec, and the result is wrapped with the tag and appended to the target codec.
 */
package GardeZa;

class CertificateSetCodec extends DecoderChain
{
    public CertificateSetCodec() {
        this.expectedTag = 49;
    }
    
    @Override
    public void encodeTo(final BerCodec berCodec) throws BerException {
        final BerCodec berCodec2 = new BerCodec();
        for (int i = 0; i < this.children.size(); ++i) {
            if (!(this.children.get(i) instanceof GeneralNameValue)) {
                throw new BerException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
            }
            ((CertificateChoice)this.children.get(i)).encodeTo(berCodec2);
        }
        berCodec2.setIdentifier(this.expectedTag);
        berCodec.appendBytes(berCodec2.buildPacket());
    }
    
    @Override
    protected GeneralNameValue createChild() {
        // Entries decoded into this list are created as CertificateChoice instances.
        return new CertificateChoice();
    }
}
