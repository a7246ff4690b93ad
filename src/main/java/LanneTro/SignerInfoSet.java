/*
 * Encodes a tag 0x31 collection of SignerInfo children into a nested buffer and writes it out;
 * decoding creates a SignerInfo for each child.
 */
package LanneTro;

class SignerInfoSet extends TlvParser {
    public SignerInfoSet() {
        expectedTag = 0x31;
    }

    @Override
    public void writeContent(AsnCodec buffer) throws EncodingException {
        AsnCodec signerInfoBuffer = new AsnCodec();
        for (int i = 0; i < children.size(); ++i) {
            // Any other child type fails the whole encoding with error 222.
            if (!(children.get(i) instanceof SignerInfo))
                throw new EncodingException(222, "Type validation error in SignerInfos.");
            ((SignerInfo) children.get(i)).encode(signerInfoBuffer);
        }
        signerInfoBuffer.setTag(expectedTag);
        buffer.writeEncoded(signerInfoBuffer.buildOutput());
    }

    @Override
    protected Asn1Object2 createChild() {
        return new SignerInfo();
    }
}
