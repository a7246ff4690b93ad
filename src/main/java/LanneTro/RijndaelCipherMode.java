package LanneTro;

class RijndaelCipherMode extends BlockCipherBase
{
	private int[] roundKeys = new int[120];
    private int offset = RijndaelAlgorithm.DEFAULT_OFFSET;
    private int rounds = 10;

    RijndaelCipherMode(byte[] key, byte[] initialVector, int padding, int cipherMode, int inputBlockSize)
    {
        super(initialVector, inputBlockSize, inputBlockSize, padding, cipherMode);
        // The block size replaces the default offset passed to key expansion.
        this.offset = inputBlockSize;

        // The encryptor runs the forward transform in every mode, so roundKeys holds the encryption
        // schedule.
        this.rounds = RijndaelAlgorithm.expandKey(key, this.offset, new int[120], roundKeys);

        this.started = true;
        this.finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
        RijndaelAlgorithm.encryptBlock(this.workingBlock, this.roundKeys, this.rounds, this.offset);
    }
}
