/*
 * A set-style array node whose elements must all be EmptyCommand items; encode writes them into a
 * separate buffer, applies tag 0x31 and writes the result raw.
 */
package GardeZa;

class DigestAlgorithmSet2 extends ArrayNode {
    public DigestAlgorithmSet2() {
        this.tag = 0x31;
    }

    @Override
    public void encode(ByteWriter3 out) throws CodedException2 {
        ByteWriter3 e = new ByteWriter3();
        for (int i = 0; i < elements.size(); i++) {
            // Any other element type stops encoding with error 222.
            if (!(elements.get(i) instanceof EmptyCommand))
                throw new CodedException2(222, "Type validation error in DigestAlgorithmIdentifiers.");
            ((EmptyCommand) elements.get(i)).encode(e);
        }
        e.setTag(this.tag);
        out.writeRaw(e.buildEncoding());
    }

    @Override
    protected ByteFilter2 createItem() {
        return new EmptyCommand();
    }
}
