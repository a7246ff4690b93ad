/*
 * A block cipher mode engine whose key schedule is expanded once in the constructor into ek,
 * together with the round count that expandKey returns. processBlock then runs BlockTransform over
 * inputBuffer with that schedule and round count.
 */
package GardeZa;

class CipherBlockStream4 extends ModeEngine {
    private int[] ek = new int[120];

    private int blockSize = BlockTransform.DEFAULT_BLOCK_SIZE;
    private int rounds = 10;

    CipherBlockStream4(byte[] key, byte[] iv, int blockSize, int keySize,
                       int keyBytes) {
        super(iv, keyBytes, keyBytes, blockSize, keySize);

        this.blockSize = keyBytes;

        int[] tmp = new int[120];
        rounds = BlockTransform.expandKey(key, keyBytes, ek, tmp);

        this.finalised = true;
        this.closed = true;
    }

    @Override
    protected
    void
    processBlock()
        throws Exception {
        BlockTransform.processBlock(inputBuffer, ek, rounds, blockSize);
    }
}
