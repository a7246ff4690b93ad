package LanneTro;

class RijndaelCipherMode extends BlockCipherMode3
{
	private int[] roundKeys = new int[120];
    private int offset = RijndaelAlgorithm.DEFAULT_OFFSET;
    private int rounds = 10;

    RijndaelCipherMode(byte[] key, byte[] initialVector, int padding, int cipherMode, int inputBlockSize)
    {
        super(initialVector, inputBlockSize, inputBlockSize, padding, cipherMode);
        // The block size replaces the default offset passed to key expansion.
        this.offset = inputBlockSize;

        // Modes 3 and 4 use the decryption schedule in roundKeys and every other mode the
        // encryption one; processBlock must select the same way.
        if ((this.mode == 4) || (this.mode == 3)) {
            this.rounds = RijndaelAlgorithm.expandKey(key, this.offset, this.roundKeys, new int[120]);
        } else {
        	this.rounds = RijndaelAlgorithm.expandKey(key, this.offset, new int[120], roundKeys);
        }

        this.started = true;
        this.finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
        if ((this.mode == 4) || (this.mode == 3)) {
            RijndaelAlgorithm.decryptBlock(this.workingBlock, this.roundKeys, this.rounds, this.offset);
        } else {
        	RijndaelAlgorithm.encryptBlock(this.workingBlock, this.roundKeys, this.rounds, this.offset);
        }
    }
}
