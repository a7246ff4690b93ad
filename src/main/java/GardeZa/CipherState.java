package GardeZa;

/**
 * The state of one ChaCha20-Poly1305 message: the Poly1305 authenticator, the ChaCha20 state and
 * its working copy, the keystream block, the AAD, the stage and the text length so far, and the tag.
 */
class CipherState {
    public GhashEngine cipher = new GhashEngine();
    /**
     * There are 16 ints of state.
     */
    public int[] state = new int[16*1];
    public int[] workingState = new int[16];
    /** The 64-byte keystream block; its first 32 bytes key the authenticator. */
    public byte[] hashBlock = new byte[64];
    public byte[] aad = new byte[0];
    public byte[] tag = null;
    public int stage = 0;
    public long textLength = 0;
}
