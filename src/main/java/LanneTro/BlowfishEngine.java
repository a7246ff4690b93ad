package LanneTro;

class BlowfishEngine extends BlockCipherMode4 {
    private int[] pArray = new int[18];
    private int[] sBox0 = new int[256];
    private int[] sBox1 = new int[256];
    private int[] sBox2 = new int[256];
    private int[] sBox3 = new int[256];

    BlowfishEngine(byte[] data, byte[] contextData, int mode, int padding) {
        // Blocks and the context data are both eight bytes, and the key schedule fills the P-array
        // and four S-boxes before any block is processed.
        super(contextData, 8, 8, mode, padding);
        XorUtil.expandKey(data, pArray, sBox0, sBox1, sBox2, sBox3);
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
        // Each block is encrypted in place in workingBlock, using the tables that were expanded once
        // in the constructor.
        XorUtil.encryptBlock(workingBlock, pArray, sBox0, sBox1, sBox2, sBox3);
    }
}
