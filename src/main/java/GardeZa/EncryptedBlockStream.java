package GardeZa;

/**
 * Block stream that processes its data with the <code>ChaCha20</code> engine.
 */
class EncryptedBlockStream extends ModeEngine {
  private ChaCha20 engine = new ChaCha20();

  /**
   * Constructor for <code>EncryptedBlockStream</code>.
   */
  EncryptedBlockStream(byte[] key, byte[] nonce, int ivCount, int readBlockLen, long initialSequence) {
    // Uses 64-byte blocks for both reading and writing, matching the ChaCha20 block size.
    super(nonce, 64, 64, ivCount, readBlockLen);
    engine.init(key, nonce, initialSequence);
    // The engine runs in stream mode; the same keystream processing is used in both directions.
    passThrough = true;
    finalised = true;
    closed = true;
  }

  /**
   * Processes the current block with the <code>ChaCha20</code> engine.
   */
  @Override
  protected void processBlock() throws Exception {
    engine.processBytesAlt(inputBuffer);
  }
}
