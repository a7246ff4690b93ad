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
        // length passed to each block. Modes 3 and 4 (OFB, CFB) run the forward cipher in this
        // direction too, so they keep the encryption schedule (expandKey takes the decryption
        // schedule first and the encryption schedule second).
        if (mode == 4 || mode == 3)
            this.outputLength = RijndaelAlgorithm.expandKey(
                    key, blockSize, new int[120], table);
        else
            this.outputLength = RijndaelAlgorithm.expandKey(
                    key, blockSize, table, new int[120]);

        started = true;
        encrypting = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        if (mode == 4 || mode == 3)
            RijndaelAlgorithm.encryptBlock(workingBlock, table, outputLength, rounds);
        else
            RijndaelAlgorithm.decryptBlock(workingBlock, table, outputLength, rounds);
    }
}
