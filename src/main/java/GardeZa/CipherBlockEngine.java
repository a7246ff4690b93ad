/*
 * Block engine with 8-byte blocks that keys an Rc4Cipher4 once in the constructor and, for each
 * block, hands the input buffer and that cipher to PtrRecord.configure.
 */
package GardeZa;

class CipherBlockEngine extends ModeEngine {
    private Rc4Cipher4 key = new Rc4Cipher4();

    CipherBlockEngine(byte[] keyData, byte[] iv, int mode, int padding) {
        super(iv, 8, 8, mode, padding);
        key.setKey(keyData);
        passThrough = true;
        finalised = true;
        closed = true;
    }

    @Override
    protected void processBlock() throws Exception {
        PtrRecord.configure(inputBuffer, key);
    }
}
