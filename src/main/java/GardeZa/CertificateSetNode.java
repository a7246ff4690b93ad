/*
 * Encodes a DER SET (tag 49) of certificate entries. createChild supplies a new
 * ExtendedCertificateOrCertificateParser for each entry being decoded. encodeTo writes each child
 * into a scratch buffer, then tags the whole set and appends it to the caller's buffer.
 */
package GardeZa;

class CertificateSetNode extends ChildSequenceParser
{
    public CertificateSetNode() {
        super.expectedTag = 49;
    }
    
    @Override
    public void encodeTo(final DerBuffer derBuffer) throws ProtocolException {
        final DerBuffer derBuffer2 = new DerBuffer();
        for (int i = 0; i < super.children.size(); ++i) {
            // Any child that is not an AsnDecoder stops encoding with error 222.
            if (!(super.children.get(i) instanceof AsnDecoder)) {
                throw new ProtocolException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
            }
            ((ExtendedCertificateOrCertificateParser)super.children.get(i)).encodeTo(derBuffer2);
        }
        derBuffer2.setEncodeTag(super.expectedTag);
        derBuffer.appendEncoded(derBuffer2.buildEncoding());
    }
    
    @Override
    protected AsnDecoder createChild() {
        return new ExtendedCertificateOrCertificateParser();
    }
}
