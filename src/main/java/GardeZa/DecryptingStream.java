/*
 * Runs each work block through XorCipher.applyKeystream with a KeyState that is keyed once in the
 * constructor, using 8-byte sizes and the given IV.
 */
package GardeZa;

class DecryptingStream extends CipherBlockMode {
    private KeyState cipher = new KeyState();

    DecryptingStream(byte[] key, byte[] vIV, int pnMode, int pnFeedbackSize) {
        super(vIV,  8, 8, pnMode, pnFeedbackSize);

        cipher.setKey(key);

        streaming = true;
        finalized = true;
        encrypting = true;
    }

    @Override
    protected void processBlock() throws Exception {
        XorCipher.applyKeystream(workBlock, cipher);
    }
}
