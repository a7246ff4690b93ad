package LanneTro;

/**
 * The <b>IdeaCipher</b> class provides an implementation of the IDEA
 * encryption cipher with 8-byte blocks.
 */
class IdeaCipher3 extends BlockCipherMode5 {

    private short[] subkeys   =  new short[52];


    /**
     * Creates a new IDEA cipher instance, with specified key and mode.
     *
     * @param rawKey raw IDEA cipher key data
     * @param initVec initialization vector (iv) used for cipher block chaining
     * @param offset offset passed to the block cipher mode
     *
     * @param cipherMode the block cipher mode
     */
    IdeaCipher3(byte[] rawKey, byte[] initVec, int offset, int cipherMode) {
        // Both block size and the chaining unit are 8 bytes, matching the 64-bit IDEA block; the
        // cipher mode decides direction.
        super(initVec, 8, 8, offset, cipherMode);
        //Generate subkeys for the configured mode
        if (mode != 4 && mode != 3)
            IdeaAlgorithm.expandInverseKey(rawKey, subkeys);
        else
            IdeaAlgorithm.expandKey(rawKey, subkeys);

        started  = true;
        finished = true;
    }


    /**
     * Process a single 64bit block of data
     *
     */
    @Override
    protected void processBlock() throws Exception{

      // Works in place on the 8-byte block held by the mode, using whichever subkey schedule the
      // constructor picked.
      IdeaAlgorithm.transformBlock(workingBlock, subkeys);
    }
}
