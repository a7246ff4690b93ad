package LanneTro;

/**
 * Block cipher working on 8-byte blocks with a 128-bit key.
 */
class TeaBlockCipher extends BlockCipherMode3 {

    ////////////////////////////////////////////////////////////////////////////
    // Fields

    private int[] key = new int[4];
    private int rounds = 32;
    private int variant = 0;

    ////////////////////////////////////////////////////////////////////////////
    // Constructors

    /**
     * Instantiates a new Tea block cipher.
     *
     * @param keyBytes          the key bytes
     * @param defaultIvBytes    the default iv bytes
     * @param defaultPadding    the default padding
     * @param defaultPaddingMax the default padding max
     * @param rounds            the rounds
     * @param variant           the variant
     */
    TeaBlockCipher(byte[] keyBytes, byte[] defaultIvBytes, int defaultPadding, int defaultPaddingMax, int rounds, int variant) {
        // Block size and a second size argument are both 8, matching the 8-byte block stated for
        // this cipher.
        super(defaultIvBytes, 8, 8, defaultPadding, defaultPaddingMax);
        // The key bytes are expanded into four ints here; the caller's array is not used after
        // this.
        XteaEngine2.loadKey(keyBytes, key);
        this.rounds = rounds;
        this.variant = variant;
        // The constructor leaves the cipher set to encrypt and ready; processBlock then applies
        // TeaCore with the configured rounds and variant.
        this.started = true;
        this.finished = true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Methods

    /**
     * Process block (single block cipher).
     *
     * @throws Exception the exception
     */
    @Override
    protected void processBlock() throws Exception {
        XteaEngine2.encipher(workingBlock, key, rounds, variant);
    }
}
