/*
 * Block cipher over ModeEngine with 16-byte sizes: the key is expanded once into subkeys and a
 * round count, and each block in inputBuffer is transformed with them.
 */
package GardeZa;

class KeyedCipherStream3 extends ModeEngine {
    private int[] subkeys = new int[64];
    private int rounds = 10;

    KeyedCipherStream3(byte[] key, byte[] salt, int mode, int iterations) {
        super(salt, 16, 16, mode, iterations);
        rounds = BlockOps.expandKey(key, this.subkeys, new int[64]);
        this.finalised = true;
        this.closed = true;
    }

    @Override
    protected void processBlock() throws Exception {
        BlockOps.transformBlock(this.inputBuffer, this.subkeys, this.rounds);
    }
}
