/*
 * Encodes and decodes a value that is one of two alternatives, chosen by the first tag byte: 0xA0
 * selects a ChainedCodec3 and 0x30 selects a PlainCodec. Decoding is incremental, so readNext can
 * be called again on a longer buffer. It fixes the alternative once and then forwards every call
 * to that alternative, copying back its header length, content length and decoded flag. Encoding
 * writes whichever alternative is set, and the certificate wins if both are.
 */
package LanneTro;

/**
 * Encodes and decodes the ExtendedCertificateOrCertificate choice:
 * a certificate (SEQUENCE) or an extended certificate ([0]).
 */
class CertificateChoice2 extends DefaultCodec {
    PlainCodec certificate = null;
    ChainedCodec3 extendedCertificate = null;
    private boolean choiceDecoded = false;

    /**
     * Constructs a CertificateChoice.
     */
    public CertificateChoice2() {
    }

    /*
     * Writes the chosen alternative.
     */
    @Override
    public void encode(BerCodec outStream) throws DriverException {
        if (certificate == null && extendedCertificate == null) {
            throw new DriverException(226, "None of the choices were specified in ExtendedCertificateOrCertificate.");
        }
        if (certificate != null) {
            certificate.writeTo(outStream);
        } else if (extendedCertificate != null) {
            extendedCertificate.writeTo(outStream);
        }
    }

    @Override
    public int readNext(byte[] buffer, int i) {
        // Once decoding is complete, later calls consume nothing and return the offset unchanged.
        if (decoded) return i;
        if (!choiceDecoded) {
            certificate = null;
            extendedCertificate = null;
            // If no byte is available yet, no alternative is chosen and choiceDecoded stays false,
            // so the next call tries again.
            if (i >= buffer.length) return i;
            if (tagAt(buffer, i) == 0xA0) {
                extendedCertificate = new ChainedCodec3();
                choiceDecoded = true;
            } else if (tagAt(buffer, i) == 0x30) {
                certificate = new PlainCodec();
                choiceDecoded = true;
            } else {
                throw new DriverException(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");

            }
        }
        if (extendedCertificate != null) {
            i = extendedCertificate.readNext(buffer, i);
            headerLength = extendedCertificate.headerLength;
            contentLength = extendedCertificate.contentLength;
            decoded = extendedCertificate.decoded;
        } else if (certificate != null) {
            i = certificate.readNext(buffer, i);
            headerLength = certificate.headerLength;
            contentLength = certificate.contentLength;
            decoded = certificate.decoded;
        }
        return i;
    }
}
