/*
 * Decodes and encodes a choice between a certificate, read as a SEQUENCE (tag 48), and an extended
 * certificate tagged 160 (context-specific [0], constructed). decode picks the branch from the
 * first tag only once. Every later call goes to that branch's decoder, and the tag, content length
 * and completion state are copied from it. The same buffer can therefore be fed repeatedly until
 * complete is set.
 */
package GardeZa;

class CertificateChoice2 extends FallbackBase {

    SequenceCodec certificate = null;
    ByteFilter2 extendedCertificate = null;

    /**
     * Set once the branch is chosen, so later decode calls keep the same child instead of clearing
     * both fields and peeking again.
     */
    private boolean choiceDecoded = false;

    public CertificateChoice2() {

    }

    @Override
    public
    void
    encode(ByteWriter3 packet)
        throws CryptoException4 {
        if (certificate == null && extendedCertificate == null)
            throw new CryptoException4(226, "None of the choices were specified in ExtendedCertificateOrCertificate.");

        // If both fields are set, only the certificate is written.
        if (certificate != null) {
            certificate.encode(packet);
        }
        else
        if (extendedCertificate != null) {
            extendedCertificate.encode(packet);
        }
    }

    @Override
    public int decode(byte[] ber, int offs) {
        if (complete)
            return offs;

        if (!choiceDecoded)
        {
            certificate = null;
            extendedCertificate = null;

            // With no byte yet at offs, returns offs unchanged and leaves the choice open for a
            // later call.
            if (offs >= ber.length)
                return offs;

            if (peekTag(ber, offs) == 160) {
                extendedCertificate = new ByteFilter2();
                extendedCertificate.setTag(160);
                choiceDecoded = true;
            }
            else
            if (peekTag(ber, offs) == 48) {
                certificate = new SequenceCodec();
                choiceDecoded = true;
            }
            else
                throw new CryptoException4(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
        }

        // Exactly one field is non-null here, so this object's state always mirrors the chosen
        // child.
        if (extendedCertificate != null) {
            offs = extendedCertificate.decode(ber, offs);
            tag = extendedCertificate.tag;
            contentLength = extendedCertificate.contentLength;
            complete = decoded = extendedCertificate.complete;
        }
        else
        if (certificate != null) {
            offs = certificate.decode(ber, offs);
            tag = certificate.tag;
            contentLength = certificate.contentLength;
            complete = decoded = certificate.complete;
        }

        return offs;
    }

}
