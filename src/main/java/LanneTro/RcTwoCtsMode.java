package LanneTro;

class RcTwoCtsMode extends BlockCipherMode4 {
    private int[] keyTable;

    RcTwoCtsMode(byte[] key, byte[] iv, int blockSize, int mode) {
        // Passes the IV with 8 for two sizes, matching RC2's 8-byte block.
        super(iv, 8, 8, blockSize, mode);
        this.keyTable = Rc2Algorithm.expandKey(key);
        this.started = true;
        // Set to encrypt in the constructor whatever the mode argument is; processBlock() only ever
        // encrypts.
        this.encrypting = true;
    }

    @Override
    protected void processBlock() throws Exception {
        Rc2Algorithm.encryptBlock(workingBlock, keyTable);
    }
}
