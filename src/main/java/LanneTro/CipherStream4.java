/*
 * Adapts XteaCodec to the BlockCipherMode3 framework, with the block size taken from the IV length
 * and four int keys loaded once from bkey. processBlock encrypts the working block for modes 3 and
 * 4 and decrypts it for any other mode.
 */
package LanneTro;

class CipherStream4 extends BlockCipherMode3 {
    private int[] keys;
    
    CipherStream4(final byte[] bkey, final byte[] iv, final int mode, final int padding) {
        super(iv, iv.length, iv.length, mode, padding);
        this.keys = new int[4];
        XteaCodec.loadKey(bkey, this.keys);
        this.started = true;
        this.finished = true;
    }
    
    @Override
    protected void processBlock() throws Exception {
        if (this.mode == 4 || this.mode == 3) {
            XteaCodec.encryptBlocks(this.workingBlock, this.keys);
        }
        else {
            XteaCodec.decryptBlocks(this.workingBlock, this.keys);
        }
    }
}
