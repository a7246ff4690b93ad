/*
 * Holds one of two alternatives, a PacketFrame certificate or an ExtendedCertificate, and encodes
 * or decodes whichever is present. Decoding can span several calls: the first call that has data
 * picks the alternative from the leading byte. Later calls keep feeding that same child, copying
 * its tag byte, content length and completion flag, until it reports complete.
 */
package GardeZa;

class ExtendedCertificateChoice extends CacheBase {
    public static final int NO_CHOICE_ERROR = 226;
    PacketFrame certificate = null;
    ExtendedCertificate extendedCertificate = null;
    /**
     * Set once an alternative is chosen, so later decode calls continue the same child instead of
     * resetting both.
     */
    private boolean choiceDecoded = false;

    public ExtendedCertificateChoice() {
    }

    @Override
    public void encodeTo(BerBuffer buf) throws ErrorUtil {
        // Encoding with neither alternative set throws ErrorUtil 226; when both are set, only
        // certificate is written.
        if (this.certificate == null && this.extendedCertificate == null) {
            throw new ErrorUtil(226, "None of the choices were specified in ExtendedCertificateOrCertificate.");
        } else {
            if (this.certificate != null) {
                this.certificate.encodeTo(buf);
            } else if (this.extendedCertificate != null) {
                this.extendedCertificate.encodeTo(buf);
            }

        }
    }

    @Override
    public int decodeFrom(byte[] buf, int offset) {
        if (this.complete) {
            return offset;
        } else {
            if (!this.choiceDecoded) {
                this.certificate = null;
                this.extendedCertificate = null;
                // With no bytes left, the offset comes back unchanged and nothing is chosen, so a
                // later call can try again.
                if (offset >= buf.length) {
                    return offset;
                }

                // A first byte of 160 picks the extended form and 48 the plain certificate; any
                // other value throws ErrorUtil 222.
                if (readByte(buf, offset) == 160) {
                    this.extendedCertificate = new ExtendedCertificate();
                    this.choiceDecoded = true;
                } else {
                    if (readByte(buf, offset) != 48) {
                        throw new ErrorUtil(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
                    }

                    this.certificate = new PacketFrame();
                    this.choiceDecoded = true;
                }
            }

            if (this.extendedCertificate != null) {
                offset = this.extendedCertificate.decodeFrom(buf, offset);
                this.tagByte = this.extendedCertificate.tagByte;
                this.contentLength = this.extendedCertificate.contentLength;
                this.complete = this.extendedCertificate.complete;
            } else if (this.certificate != null) {
                offset = this.certificate.decodeFrom(buf, offset);
                this.tagByte = this.certificate.tagByte;
                this.contentLength = this.certificate.contentLength;
                this.complete = this.certificate.complete;
            }

            return offset;
        }
    }
}
