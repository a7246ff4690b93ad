/*
 * Block cipher mode whose block transform is Twofish, with its key tables expanded once at
 * construction.
 */
package LanneTro;

class CipherBlockStream2
    extends BlockCipherMode4 {
    private int[] wKey = new int[40];
    private int[] sBox = new int[1024];

    CipherBlockStream2(byte[] key, byte[] iv, int cipherMode, int paddingMode) {
        super(iv, 16, 16, cipherMode, paddingMode);
        // Fills the subkey and S-box tables once, so each processBlock call only reads them.
        TwofishAlgorithm.expandKey(key, wKey, sBox);
        this.started = true;
        this.finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
        // Always applies the encrypt direction to workingBlock in place, whatever cipherMode
        // holds.
        TwofishAlgorithm.encryptBlock(workingBlock, wKey, sBox);
    }
}
