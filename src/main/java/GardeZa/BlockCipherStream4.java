/*
 * Runs IdeaCipher3 over 8-byte blocks inside ModeEngine. The subkey schedule is built once, in the
 * constructor: expandKey is used for modes 3 and 4, and deriveDecryptKey for every other mode.
 */
package GardeZa;

class BlockCipherStream4 extends ModeEngine {
    /**
     * Filled once by the constructor and read by every processBlock call.
     */
    private short[] keySubkeys = new short[52];

    BlockCipherStream4(byte[] key, byte[] iv, int cipherMode, int paddingMode) {
        super(iv, 8, 8, cipherMode, paddingMode);

        if (this.mode == 4 || this.mode == 3) {
            IdeaCipher3.expandKey(key, this.keySubkeys);
        } else {
            IdeaCipher3.deriveDecryptKey(key, this.keySubkeys);
        }

        this.initialized = true;
        this.keyed = true;
    }

    @Override
    protected void processBlock() throws Exception {
        IdeaCipher3.cipherBlock(this.block, this.keySubkeys);
    }
}
