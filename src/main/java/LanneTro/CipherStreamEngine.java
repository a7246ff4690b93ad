package LanneTro;

class CipherStreamEngine
    extends BlockCipherMode3
{
    private int[] table = new int[120];
    private int rounds = RijndaelAlgorithm.DEFAULT_OFFSET;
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
        this.outputLength = RijndaelAlgorithm.expandKey(
                key, blockSize, table, new int[120]);

        started = true;
        encrypting = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        RijndaelAlgorithm.decryptBlock(workingBlock, table, outputLength, rounds);
    }
}
