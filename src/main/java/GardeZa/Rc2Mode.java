/*
 * Block transform on 8-byte blocks. The key is loaded once into key_rc2, and each nextBlock call
 * processes block with that key, ekb_bits and mask.
 */
package GardeZa;

class Rc2Mode extends CipherStreamBase {
    private int[] key_rc2 = new int[4];
    private int ekb_bits = 32;
    private int mask = 0;

    Rc2Mode(byte[] key, byte[] iv, int modeID, int paddingID, int ekb_bits, int mask) {
        super(iv, 8, 8, modeID, paddingID);
        OperationKind.loadKey(key, this.key_rc2);
        this.ekb_bits = ekb_bits;
        this.mask = mask;
        finished = true;
        closed = true;
    }

    @Override
    protected void nextBlock() throws Exception {
        OperationKind.processBlock(block, key_rc2, ekb_bits, mask);
    }
}
