package LanneTro;

/*
 * The purpose of the class is to provide SEQUENCE tag encoding and decoding.
 * The SEQUENCE uses optional flag field.
 */
class FlaggedSequenceCodec extends BerDecoder {
    
    /**
     * Read order of the three parts matches the write order; the flag part sits between them.
     */
    ObjectIdentifier2 header = new ObjectIdentifier2();
    BerDecoder flagCodec = new BerDecoder();
    AuthRequest trailer = new AuthRequest();
    private boolean flagRead = false;
    
    /**
     * Instantiate class.
     */
    public FlaggedSequenceCodec() {
        // Set tag manually to constructed SEQUENCE (0x30).
        tag = 48;
        flagCodec.setExpectedTag(1);
    }

    /* 
     * Encode the content.
     */
    @Override
    public void writeTo(DerWriter3 w) throws ConfigException {
        DerWriter3 w2 = new DerWriter3();
        header.writeTo(w2);
        if (flagCodec.isAllowEmpty()) {
            this.flagCodec.writeTo(w2);
        }
        trailer.writeTo(w2);
        w2.setTagNumber(tag);
        w.writeEncoded(w2.finish());
    }
    
    /*
     * Decode the content.
     */
    @Override
    protected int readContent(byte[] buffer, int offset) {
        // Each part returns early while incomplete, so decoding can resume once more bytes arrive.
        int ofs = header.readNext(buffer, offset);
        if (!header.complete)
            return ofs;
        // The flag byte is checked only once; flagRead keeps the decision across repeated calls.
        if (!this.flagRead) {
            // With no byte left after the header, the decision waits for more input.
            if (ofs >= buffer.length)
                return ofs;
            this.readFlagByte(buffer, ofs);
        }
        if (this.flagCodec.isAllowEmpty()) {
            ofs = this.flagCodec.readNext(buffer, ofs);
        }
        ofs = this.trailer.readNext(buffer, ofs);
        if (!trailer.complete)
            return ofs;
        return skipEndOfContents(buffer, ofs);
    }
    
    /**
     * A byte value of exactly 1 enables the flag part; any other value skips it, in both reading
     * and writing.
     */
    private void readFlagByte(byte[] buffer, int offset) {
        if (unsignedByte(buffer, offset)==1)
            flagCodec.setAllowEmpty(true);
        else
            flagCodec.setAllowEmpty(false);
        // Set we have read the flag.
        flagRead = true;
    }
    
}
