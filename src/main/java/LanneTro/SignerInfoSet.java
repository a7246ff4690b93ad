package LanneTro;

/**
 * SET (0x31) holding only SignerInfo children, encoded into its own buffer then wrapped with the
 * tag.
 */
class SignerInfoSet extends TlvSequence {
    public SignerInfoSet() {
        tag = 0x31;
    }

    @Override
    public void encode(DerEncoder buffer) throws SshException {
        DerEncoder signerInfoBuffer = new DerEncoder();
        for (int i = 0; i < children.size(); ++i) {
            // Any other child type stops encoding with error 222 before anything is written to
            // buffer.
            if (!(children.get(i) instanceof SignerInfo))
                throw new SshException(222, "Type validation error in SignerInfos.");
            ((SignerInfo) children.get(i)).encode(signerInfoBuffer);
        }
        signerInfoBuffer.setTag(tag);
        buffer.writeBuffer(signerInfoBuffer.buildEncoded());
    }

    @Override
    protected AbstractEncoder createChild() {
        return new SignerInfo();
    }
}
