/*
 * Block cipher over 16-byte blocks: the constructor expands the key once and keeps one of two
 * schedules depending on the mode, and processBlock transforms this.block with the routine that
 * matches that schedule.
 */
package GardeZa;

class SymmetricBlockCipher extends ModeEngine {
    private int[] roundKeys = new int[64];
    private int rounds = 10;

    SymmetricBlockCipher(byte[] key, byte[] nonce, int mode, int paddingMode) {
        super(nonce, 16, 16, mode, paddingMode);
        // Modes 3 and 4 keep expandKey's first output for use with transformBlock; all others keep
        // the second for inverseTransformBlock; the round count is whatever expandKey returns.
        if (this.mode != 4 && this.mode != 3) {
            this.rounds = BlockOps.expandKey(key, new int[64], this.roundKeys);
        } else {
            this.rounds = BlockOps.expandKey(key, this.roundKeys, new int[64]);
        }

        this.keyInitialized = true;
        this.ivInitialized = true;
    }

    @Override
    protected void processBlock() throws Exception {
        if (this.mode != 4 && this.mode != 3) {
            BlockOps.inverseTransformBlock(this.block, this.roundKeys, this.rounds);
        } else {
            BlockOps.transformBlock(this.block, this.roundKeys, this.rounds);
        }

    }
}
