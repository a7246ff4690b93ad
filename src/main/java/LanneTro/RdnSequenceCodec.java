/*
 * Encodes its list of items into one tagged element: each item is encoded in turn into a shared
 * buffer, which is then tagged and appended to the caller's payload as a single unit.
 */
package LanneTro;

class RdnSequenceCodec extends AbstractExtensionSequence {
    public RdnSequenceCodec() {
        tag = 49;
    }

    @Override
    public void encode(BerCodec payload) throws DriverException {
        OutputBuffer buffer = new OutputBuffer();
        for (int i = 0; i < items.size(); i++) {
            // An item of any other type stops the whole encoding with error 222, so nothing is
            // appended to the payload.
            if (!(items.get(i) instanceof AlgorithmIdentifierCodec))
                throw new DriverException(222, "Type validation error in RDNSequence.");
            ((AlgorithmIdentifierCodec) items.get(i)).encode(buffer);
        }
        buffer.setTag(tag);
        payload.appendData(buffer.encode());
    }

    @Override
    protected Asn1Type createElement() {
        return new AlgorithmIdentifierCodec();
    }
}
