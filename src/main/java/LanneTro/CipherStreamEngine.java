package LanneTro;

class CipherStreamEngine
    extends CtsBlockMode
{
    private int[] table = new int[120];
    private int rounds = BlockCipherCore.DEFAULT_BLOCK_SIZE;
    private int outputLength = 10;

    CipherStreamEngine(
        byte[] key,
        byte[] iv,
        int mode,
        int padding,
        int blockSize)
    {
        // blockSize is passed as both of the first two sizes and is also kept as the round count.
        super(iv, blockSize, blockSize, mode, padding);

        this.rounds = blockSize;
        // The 120-entry table is filled by the key expansion; its return value becomes the output
        // length passed to each block.
        this.outputLength = BlockCipherCore.expandKey(
                key, blockSize, table, new int[120]);

        block = true;
        encrypt = true;
    }

    @Override
    protected void cryptBlock()
        throws Exception
    {
        BlockCipherCore.processBlock(src, table, outputLength, rounds);
    }
}
