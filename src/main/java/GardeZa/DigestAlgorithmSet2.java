package GardeZa;

class DigestAlgorithmSet2 extends ArrayNode {
    public DigestAlgorithmSet2() {
        this.tag = 0x31;
    }

    @Override
    public void encode(BerElement out) throws CodedException2 {
        BerElement e = new BerElement();
        for (int i = 0; i < elements.size(); i++) {
            if (!(elements.get(i) instanceof EmptyCommand))
                throw new CodedException2(222, "Type validation error in DigestAlgorithmIdentifiers.");
            ((EmptyCommand) elements.get(i)).encode(e);
        }
        e.setTag(this.tag);
        out.writeRaw(e.buildEncoding());
    }

    @Override
    protected ByteFilter2 createElement() {
        return new EmptyCommand();
    }
}
