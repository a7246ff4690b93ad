package GardeZa;

/**
 * Block cipher whose block size is the length of the initialization vector.
 */
class KeyedBlockCipherReverse extends BlockCipher6 {
  // Key as four 32-bit words.
  private int[] roundKeys = new int[4];

  /**
   * Constructor used to make a bufferer specific to a particular key
   * @param key encryption key or decryption key
   * @param iv the initialization vector used for chaining
   * @param startOffset the position in the input to begin buffering
   * @param length the number of bytes to buffer
   */
  KeyedBlockCipherReverse(byte[] key, byte[] iv, int startOffset, int length) {
    // The block size follows the IV length, so the IV must match the cipher's block size.
    super(iv, iv.length, iv.length, startOffset, length);

    XteaCipher4.loadKey(key, this.roundKeys);
    this.keyLoaded = true;
    this.ready = true;
  }

  @Override
  protected void processBlock() throws Exception {
    // Modes 3 and 4 encrypt. Every other mode decrypts.
    if(this.mode == 4 || this.mode == 3)
      XteaCipher4.encrypt(this.block, this.roundKeys);
    else
      XteaCipher4.decrypt(this.block, this.roundKeys);
  }
}
