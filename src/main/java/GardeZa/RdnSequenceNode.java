package GardeZa;

/**
 * RDNSequence
 */
class RdnSequenceNode extends AsnSequenceBase {
    public RdnSequenceNode() {
        tag = 0x30;
    }

    @Override
    public void encodeContents(BerElement encoding) throws CodedException2 {
        BerElement contents = new BerElement();
        for (int n = 0; n < items.size(); n++) {
            if (!(items.get(n) instanceof RdnSequenceEncoder)) {
                throw new CodedException2(222, "Type validation error in RDNSequence.");
            }
            
            ((RdnSequenceEncoder)items.get(n)).encodeContents(contents);
        }
        
        contents.setTagOverride(tag);
        encoding.writeElement(contents.buildEncoding());
    }

    @Override
    protected ByteFilter2 createElement() {
        return new RdnSequenceEncoder();
    }
}
