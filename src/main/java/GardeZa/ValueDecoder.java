/*
 * Encodes and decodes a DER INTEGER (tag 2) that must fit in a signed 32-bit int.
 */
package GardeZa;

class ValueDecoder extends ByteFilter2
{
    int value;
    
    public ValueDecoder() {
        super.tag = 2;
    }
    
    @Override
    public void encode(final ByteWriter3 element) throws CryptoException4 {
        element.writeIntValue(this.value, super.tag);
    }
    
    @Override
    public void postDecode() {
        // More than four content bytes cannot fit an int and are rejected with error 446.
        if (super.contentLength > 4) {
            throw new CryptoException4(446, "Error decoding.");
        }
        // sign-extend from the first content byte
        this.value = (((super.content[0] & 0x80) != 0x0) ? -1 : 0);
        for (int i = 0; i < super.contentLength; ++i) {
            // Each byte is shifted in from the right. Content FF 7F starts at -1, stays -1 after
            // FF and becomes -129 after 7F; content 00 80 gives 128.
            this.value = (this.value << 8 | (super.content[i] & 0xFF));
        }
    }
}
