package LanneTro;

/**
 * Encodes a header followed by a body inside one SEQUENCE.
 */
class ChainedCodec extends BerDecoder {
    EmptyEngine headerCodec = new EmptyEngine();

    AesBlockEncryptor bodyCodec = new AesBlockEncryptor();

    public ChainedCodec() {
        // 48 (0x30) is the ASN.1 SEQUENCE tag
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter3 var1) throws ConfigException {
        DerWriter3 var2 = new DerWriter3();
        this.headerCodec.encodeTo(var2);
        this.bodyCodec.encodeTo(var2);
        var2.setSequenceTag();
        var1.appendBytes(var2.finish());
    }

    @Override
    protected int readContent(byte[] var1, int var2) {
        // The body is read only after the header is complete; end-of-contents is skipped only
        // after both are complete.
        int var3 = this.headerCodec.readNext(var1, var2);
        if (!this.headerCodec.complete)
            return var3;

        var3 = this.bodyCodec.readNext(var1, var3);
        return !this.bodyCodec.complete ? var3 : this.skipEndOfContents(var1, var3);
    }
}
