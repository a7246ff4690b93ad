package LanneTro;

class RdnSequence3 extends SequenceDecoder {
    public RdnSequence3() {
        // Tag 49 (0x31) is the constructed DER SET tag.
        this.expectedTag = 49;
    }

    @Override
    public void encodeTo(DerWriter3 writer) throws ConfigException {
        DerWriter3 seqWriter = new DerWriter3();
        // Children are encoded in list order; any child that is not a RelativeName aborts with
        // error 222.
        for (int i = 0; i < this.children.size(); i++) {
            if (this.children.get(i) instanceof RelativeName) {
                ((RelativeName) this.children.get(i)).encodeTo(seqWriter);
            } else {
                throw new ConfigException(222, "Type validation error in RDNSequence.");
            }
        }
        seqWriter.setTagNumber(this.expectedTag);
        writer.writeSubtree(seqWriter.finish());
    }

    @Override
    protected BerDecoder newChild() {
        return new RelativeName();
    }
}
