/*
 * Runs IDEA on 8-byte blocks, building the 52 16-bit subkeys once at construction and transforming
 * each working block in place with them.
 */
package LanneTro;

class IdeaCipher2 extends BlockCipherMode3 {

    private short[] subkeys = new short[52];

    IdeaCipher2(byte[] key, byte[] iv, int mode, int paddingOption) {
        super(iv, 8, 8, mode, paddingOption);
        // modes 3 and 4 use the forward key schedule for both directions
        if ((mode == 4) || (mode == 3)) {
            IdeaAlgorithm.expandKey(key, subkeys);
        } else {
            // Other modes take the inverse schedule.
            IdeaAlgorithm.expandInverseKey(key, subkeys);
        }
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
        IdeaAlgorithm.transformBlock(workingBlock, subkeys);
    }
}
