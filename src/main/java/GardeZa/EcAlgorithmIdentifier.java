package GardeZa;

class EcAlgorithmIdentifier extends ByteFilter2 {
    String curveOid;
    byte[] publicKeyBits;

    public EcAlgorithmIdentifier() {
        this.tag = 48;
    }

    @Override
    public void encode(ByteWriter3 berElement) throws CodedException2 {
        ByteWriter3 berElement2 = new ByteWriter3();
        berElement2.setSequenceTag();
        // The outer identifier is fixed; only the curve identifier varies.
        berElement2.writeOid("1.2.840.10045.2.1");
        berElement2.writeOid(this.curveOid);
        ByteWriter3 berElement3 = new ByteWriter3();
        berElement3.setSequenceTag();
        berElement3.writeRaw(berElement2.buildEncoding());
        // The public key is written as a BIT STRING (tag 3) with 0 as its unused-bits value.
        berElement3.writeBitString(this.publicKeyBits, 3);
        berElement.writeRaw(berElement3.buildEncoding());
    }
}
