package LanneTro;

class IdeaBlockCipher extends BlockCipherMode4 {
    /**
     * IDEA takes 52 16-bit subkeys: six for each of eight rounds plus four.
     */
    private short[] subkeys = new short[52];

    IdeaBlockCipher(byte[] keyBytes, byte[] outputBuffer, int counterSize, int bufferSize) {
        super(outputBuffer, 8, 8, counterSize, bufferSize);
        IdeaAlgorithm.expandKey(keyBytes, this.subkeys);
        this.started = true;
        this.finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
        IdeaAlgorithm.transformBlock(this.workingBlock, this.subkeys);
    }
}
