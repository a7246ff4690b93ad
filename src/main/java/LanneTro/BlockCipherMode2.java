package LanneTro;

/**
 * Implements the Cipher Block Chaining mode of the Blowfish encryption algorithm.
 */

class BlockCipherMode2 extends BlockCipherMode3 {

    private int[] subkeys = new int[18];
    private int[] tableA = new int[256];
    private int[] tableB = new int[256];
    private int[] tableC = new int[256];
    private int[] tableD = new int[256];

    /**
     * Constructs the cipher.
     *
     * @param keyBytes the key bytes
     * @param ivBytes  the initialisation vector bytes
     * @param blockLen the number of block length
     * @param opMode   the mode of operation, encrypt or decrypt
     */
    BlockCipherMode2(byte[] keyBytes, byte[] ivBytes, int blockLen, int opMode) {
        // Blowfish works on 8-byte blocks, hence the 8 and 8 passed as block sizes.
        super(ivBytes, 8, 8, blockLen, opMode);
        XorUtil.expandKey(keyBytes, subkeys, tableA, tableB, tableC, tableD);
        started = true;
        finished = true;
    }

    /**
     * Transforms the work buffer according to the operation.
     *
     * @throws Exception if an error occurs
     */
    @Override
    protected void processBlock() throws Exception {
        // Operation codes 3 and 4 run the block encryption (feedback modes); every other value decrypts.
        if (mode == 4 || mode == 3) {
            XorUtil.encryptBlock(workingBlock, subkeys, tableA, tableB, tableC, tableD);
        } else {
            XorUtil.decryptBlock(workingBlock, subkeys, tableA, tableB, tableC, tableD);
        }
    }

}
