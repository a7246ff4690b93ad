/*
 * Expands the key once into a 32-int schedule at construction, then transforms each input block
 * with IntKeyCipher: it decrypts when mode is 3 or 4 and encrypts for every other mode.
 */
package GardeZa;

class IntKeyBlockStream extends ModeEngine {
    private int[] keySchedule = new int[32];

    IntKeyBlockStream(byte[] vK, byte[] vIV, int pnMode, int pnBlockSize) {
        super(vIV, 8, 8, pnMode, pnBlockSize);

        IntKeyCipher.expandKey(vK, 0, keySchedule);

        finalised = true;
        closed = true;
    }

    @Override
    protected void processBlock() throws Exception {
        if (mode == 4 ||
                mode == 3) {
            IntKeyCipher.decryptBlock(inputBuffer, keySchedule);
        } else {
            IntKeyCipher.encryptBlock(inputBuffer, keySchedule);
        }
    }
}
