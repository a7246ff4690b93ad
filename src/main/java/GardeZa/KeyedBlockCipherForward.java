package GardeZa;

/**
 * 64-bit block cipher with a configurable number of rounds.
 */
class KeyedBlockCipherForward extends CipherBlockMode {
  // Key as four 32-bit words.
  private int[] roundKeys = new int[4];

  // Number of rounds to use.
  private int rounds = 32;

  /**
   * Constructor used to make a bufferer specific to a particular key
   * @param key encryption key or decryption key
   * @param iv the initialization vector used for chaining
   * @param startOffset the position in the input to begin buffering
   * @param length the number of bytes to buffer
   * @param rounds the number of rounds to use in the bufferer
   */
  KeyedBlockCipherForward(byte[] key, byte[] iv, int startOffset, int length, int rounds) {
    // Blocks and the chaining vector are fixed at 8 bytes. The key is loaded into four 32-bit
    // words.
    super(iv, 8, 8, startOffset, length);

    TeaCipher2.loadKey(key, this.roundKeys);
    // The round count overrides the default of 32.
    this.rounds = rounds;

    this.finalized = true;
    this.padded = true;
  }

  @Override
  protected void processBlock() throws Exception {
    // Modes 3 and 4 encrypt. Every other mode decrypts.
    if(this.mode == 4 || this.mode == 3)
      TeaCipher2.encryptBlock(this.workBlock, this.roundKeys, this.rounds);
    else
      TeaCipher2.decryptBlock(this.workBlock, this.roundKeys, this.rounds);
  }
}
