package LanneTro;

/**
 * The RDNSequence of a Name: a SEQUENCE (48) of RelativeDistinguishedName sets, each read as a
 * RdnSequenceCodec.
 */
class NullCipher extends AbstractExtensionSequence {
    public NullCipher() {
        tag = 48;
    }

    @Override
    public void encode(BerCodec payload) throws DriverException {
        OutputBuffer buffer = new OutputBuffer();
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof RdnSequenceCodec))
                throw new DriverException(222, "Type validation error in RDNSequence.");
            ((RdnSequenceCodec) items.get(i)).encode(buffer);
        }
        buffer.setTag(tag);
        payload.appendData(buffer.encode());
    }

    @Override
    protected Asn1Type createElement() {
        return new RdnSequenceCodec();
    }
}
