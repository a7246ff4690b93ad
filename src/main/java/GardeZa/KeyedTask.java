/*
 * Passes input to ModeEngine and transforms each block in place with XorCipher.applyKeystream,
 * using a KeyState that holds key. The constructor also sets passThrough, finalised and closed.
 */
package GardeZa;

class KeyedTask extends ModeEngine {
    private KeyState cipher = new KeyState();

    KeyedTask(byte[] key, byte[] input, int mode, int lineTerminator) {
        super(input, 8, 8, mode, lineTerminator);
        this.cipher.setKey(key);
        this.passThrough = true;
        super.finalised = true;
        super.closed = true;
    }

    @Override
    protected void processBlock() throws Exception {
        XorCipher.applyKeystream(super.inputBuffer, this.cipher);
    }
}
