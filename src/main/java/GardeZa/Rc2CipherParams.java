/*
 * Holds RC2 parameters: a version value derived from the key size, followed by a second element.
 * Both are written in that order inside one tagged wrapper and read back in the same order.
 */
package GardeZa;

class Rc2CipherParams extends ByteFilter2 {
    ValueDecoder rc2Core = new ValueDecoder();
    ByteArrayPacket blockMode = new ByteArrayPacket();

    public Rc2CipherParams() {
        this.tag = 48;
    }

    // Maps the effective key size to the RC2 parameter version value.
    public void setKeySize(int i) throws CodedException2 {
        switch (i) {
            case 40:
                this.rc2Core.value = 160;
                break;
            case 64:
                this.rc2Core.value = 120;
                break;
            case 128:
                this.rc2Core.value = 58;
                break;
            default:
                throw new CodedException2(223, "Unsupported key size for RC2.");
        }
    }

    /**
     * Inverse of setKeySize; a decoded value outside the three mapped ones throws 223.
     */
    public int getKeySize() throws CodedException2 {
        switch (this.rc2Core.value) {
            case 58:
                return 128;
            case 120:
                return 64;
            case 160:
                return 40;
            default:
                throw new CodedException2(223, "Unsupported key size for RC2.");
        }
    }

    @Override
    public void encode(ByteWriter3 berElement) throws CodedException2 {
        ByteWriter3 berElement2 = new ByteWriter3();
        this.rc2Core.write(berElement2);
        this.blockMode.encode(berElement2);
        berElement2.setTagOverride(this.tag);
        berElement.writeRaw(berElement2.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] bArr, int i) {
        int offset = this.rc2Core.decode(bArr, i);
        if (!this.rc2Core.valid) {
            return offset;
        }
        int offset2 = this.blockMode.decode(bArr, offset);
        return !this.blockMode.valid ? offset2 : finishDecode(bArr, offset2);
    }
}
