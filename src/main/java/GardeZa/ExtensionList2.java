package GardeZa;

class ExtensionList2 extends ArrayNode {

    public ExtensionList2() {
        super();
        tag = 48;
    }

    /**
     * Serializes the encoding of all the extension
     *
     * @param be The handle of the BerElement class to use for encoding
     * @throws CodedException2 thrown on errors.
     */
    @Override
    public void serialize(BerElement be) throws CodedException2 {
        BerElement berByte = new BerElement();
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof Extension)) {
                // error
                throw new CodedException2(222, "Type validation error in Extensions.");
            }
            ((Extension) items.get(i)).encode(berByte);
        }
        // sequence tag
        berByte.setTagOverride(this.tag);

        be.writeElement(berByte.buildEncoding());
    }

    @Override
    protected ByteFilter2 createChild() {
        return new Extension();

    }
}
