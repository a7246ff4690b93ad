package GardeZa;

class ExtensionList2 extends ArrayNode {

    public ExtensionList2() {
        super();
        tag = 48;
    }

    /**
     * Serializes the encoding of all the extension
     *
     * @param be The handle of the ByteWriter3 class to use for encoding
     * @throws CodedException2 thrown on errors.
     */
    @Override
    public void encode(ByteWriter3 be) throws CodedException2 {
        ByteWriter3 berByte = new ByteWriter3();
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof Extension)) {
                // error
                throw new CodedException2(222, "Type validation error in Extensions.");
            }
            ((Extension) items.get(i)).encode(berByte);
        }
        // sequence tag
        berByte.setTagOverride(this.tag);

        be.writeEncoded(berByte.buildEncoding());
    }

    @Override
    protected ByteFilter2 createItem() {
        return new Extension();

    }
}
