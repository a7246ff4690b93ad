package GardeZa;

class EcAlgorithmIdentifier extends ByteFilter2 {
    String curveOid;
    byte[] publicKeyBits;

    public EcAlgorithmIdentifier() {
        this.tag = 48;
    }

    @Override
    public void encode(BerElement berElement) throws CodedException2 {
        BerElement berElement2 = new BerElement();
        berElement2.setSequenceTag();
        // The outer identifier is fixed; only the curve identifier varies.
        berElement2.writeOid("1.2.840.10045.2.1");
        berElement2.writeOid(this.curveOid);
        BerElement berElement3 = new BerElement();
        berElement3.setSequenceTag();
        berElement3.writeRaw(berElement2.buildEncoding());
        // The public key is written with 3 as its unused-bits value.
        berElement3.writeBitStringUnused(this.publicKeyBits, 3);
        berElement.writeRaw(berElement3.buildEncoding());
    }
}
