/*
 * Encodes a list of RdnSequenceEncoder items as one element with tag 0x30, the DER SEQUENCE tag;
 * createItem names the item type used for new entries.
 */
package GardeZa;

/**
 * RDNSequence
 */
class RdnSequenceNode extends ArrayNode {
    public RdnSequenceNode() {
        tag = 0x30;
    }

    @Override
    public void encode(ByteWriter3 encoding) throws CodedException2 {
        ByteWriter3 contents = new ByteWriter3();
        for (int n = 0; n < items.size(); n++) {
            // Any item of another type stops encoding with error 222 before anything is written to
            // encoding.
            if (!(items.get(n) instanceof RdnSequenceEncoder)) {
                throw new CodedException2(222, "Type validation error in RDNSequence.");
            }
            
            ((RdnSequenceEncoder)items.get(n)).encodeContents(contents);
        }
        
        contents.setTagOverride(tag);
        encoding.writeElement(contents.buildEncoding());
    }

    @Override
    protected ByteFilter2 createItem() {
        return new RdnSequenceEncoder();
    }
}
