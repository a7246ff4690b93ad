package LanneTro;

/**
 * Block transform using a four-word key and a configurable number of rounds.
 *
 */
class BlockCipherTransform
    extends BlockCipherMode {

    private int[] key = new int[4];
    private int rounds = 32;
    private int flags = 0;

    BlockCipherTransform(byte[] key1, byte[] key2, int mode, int blockSize,
        int rounds, int flags) {
        // key2 goes to the block mode; key1 is expanded into the four-word key used per block.
        super(key2, 8, 8, mode, blockSize);
        XteaEngine2.loadKey(key1, key);
        this.rounds = rounds;
        this.flags = flags;
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock()
        throws Exception {
        // do the actual work here
        if ((this.mode == 4) || (this.mode == 3)) {
            XteaEngine2.encipher(workingBlock, key, rounds, flags);
        } else {
            XteaEngine2.decipher(workingBlock, key, rounds, flags);
        }
    }
}
