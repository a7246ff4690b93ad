/*
 * A block-cipher mode with 16-byte blocks whose key setup and per-block work both go through
 * TwofishAlgorithm, and which starts out already started and encrypting.
 */
package LanneTro;

class AesCtrCipher extends BlockCipherMode4 {

    /**
     * The value of the key schedule.
     */
    private int keySchedule[];

    private int counterBlock[];

    AesCtrCipher(byte[] key, byte[] iv, int offset, int length) {
        super(iv, 16, 16, offset, length);
        this.keySchedule = new int[40];
        this.counterBlock = new int[1024];

        // Fills both tables from the key; processBlock reads them on every block, so they must be
        // filled here first.
        TwofishAlgorithm.expandKey(key, keySchedule, counterBlock);

        this.started = true;

        this.encrypting = true;

    }

    @Override
    protected void processBlock() throws Exception {
        TwofishAlgorithm.encryptBlock(workingBlock, keySchedule, counterBlock);
    }

}
