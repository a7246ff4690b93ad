package GardeZa;

/**
 * Block cipher working on 8-byte blocks with an int[] key schedule.
 *
 */
class IntKeyBlockCipher extends ModeEngine {
  private int[] subkeys;

  /**
   * Creates a new <code>IntKeyBlockCipher</code>.
   * @param key the key to use
   * @param initializationVector the initialization vector
   * @param hashPad passed on to the base stream
   * @param ivPadding passed on to the base stream
   */
  IntKeyBlockCipher(byte[] key, byte[] initializationVector, int hashPad, int ivPadding) {
    // 8 byte IV and 8 byte blocks
    super(initializationVector, 8, 8, hashPad, ivPadding);

    // Both branches use the same key schedule; only processBlock depends on the transform type.
    if (mode == 4 || mode == 3) {
      subkeys = IntKeyCipherCore.expandKey(key);
    } else {
      subkeys = IntKeyCipherCore.expandKey(key);
    }

    // Both flags are set after the key schedule is built.
    finalised = true;
    closed = true;
  } // IntKeyBlockCipher(byte[], byte[], int, int)

  /**
   * Encrypts or decrypts the current block.
   * @throws Exception if there was an error working with the cipher
   */
  @Override
  protected void processBlock()
                                                                              throws Exception {
    // Transform types 3 and 4 decrypt the block in place; every other type encrypts it.
    if (mode == 4 || mode == 3) {
      IntKeyCipherCore.decryptBlock(inputBuffer, subkeys);
    } else {
      IntKeyCipherCore.encryptBlock(inputBuffer, subkeys);
    }
  } // processBlock()
} // Class IntKeyBlockCipher
