package LanneTro;

/**
 * IDEA block cipher on top of the shared cipher base.
 */
class IdeaCipher extends AeadBase {
  private short[] subKeys = new short[52]; // 52 shorts used for encryption/decryption

  /**
   * Block and stride are both 8 bytes; the key is expanded into 52 sub-keys before any block is
   * processed.
   */
  IdeaCipher(byte[] key, byte[] iv, int tagSize, int readOverlap) {
    super(iv, 8, 8, tagSize, readOverlap);
    IdeaAlgorithm.expandKey(key, subKeys);
    // Set after the base constructor runs, so the base class sees these values only once
    // construction is finished.
    this.streaming = true; // always mark as streaming.
    this.encrypting = true;
  }

  @Override
  protected void cryptBlock() throws Exception {
    // Transforms the current input buffer in place with the expanded sub-keys.
    IdeaAlgorithm.processBlock(this.inputBuffer, this.subKeys);
  }
}
