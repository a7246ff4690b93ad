/*
 * Encodes and decodes a DER SEQUENCE holding a header element followed by a body element.
 */
package LanneTro;

class ChainedCodec extends BerDecoder {
    EmptyEngine headerCodec = new EmptyEngine();

    AesBlockEncryptor bodyCodec = new AesBlockEncryptor();

    public ChainedCodec() {
        // 48 (0x30) is the ASN.1 SEQUENCE tag
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter3 out) throws ConfigException {
        DerWriter3 contents = new DerWriter3();
        this.headerCodec.encodeTo(contents);
        this.bodyCodec.encodeTo(contents);
        contents.setSequenceTag();
        out.appendBytes(contents.finish());
    }

    @Override
    protected int readContent(byte[] data, int offset) {
        // Decoding can stop partway, and the returned offset marks progress. The body is read only
        // after the header completes, and end-of-contents is skipped only after the body
        // completes.
        int nextOffset = this.headerCodec.readNext(data, offset);
        if (!this.headerCodec.complete)
            return nextOffset;

        nextOffset = this.bodyCodec.readNext(data, nextOffset);
        return !this.bodyCodec.complete ? nextOffset : this.skipEndOfContents(data, nextOffset);
    }
}
