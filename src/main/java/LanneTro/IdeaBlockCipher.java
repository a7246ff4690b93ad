package LanneTro;

class IdeaBlockCipher extends BlockCipherMode4 {
    private short[] subkeys = new short[52];

    IdeaBlockCipher(byte[] keyBytes, byte[] outputBuffer, int counterSize, int bufferSize) {
        super(outputBuffer, 8, 8, counterSize, bufferSize);
        IdeaKeyUtil.expandKey(keyBytes, this.subkeys);
        this.keyInitialized = true;
        this.readyToProcess = true;
    }

    @Override
    protected void processBlock() throws Exception {
        IdeaKeyUtil.cipherBlock(this.block, this.subkeys);
    }
}
