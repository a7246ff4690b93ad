package GardeZa;

/**
 * A cipher stream over an 8-byte block cipher.
 */
class CipherBlockStream2 extends ModeEngine {

  /** The expanded key. */
  private int[] keyWords = new int[16];

  /** Key data filled in by the key setup. */
  private byte[] keyBytes = new byte[16];

  /** The round count returned by the key setup. */
  private int rounds = 16;

  /**
   * Creates a new cipher stream.
   * 
   * @param aAddress The key to be used for encryption or decryption.
   */
  CipherBlockStream2(byte[] aAddress, byte[] aCallId, int aPREFIX, int aMAXBIN) {
    // Block and feedback sizes are both 8 bytes for this cipher.
    super(aCallId, 8, 8, aPREFIX, aMAXBIN);
    // Key setup fills keyWords and keyBytes and returns the round count used by every block.
    rounds = Cast5Cipher.expandKey(aAddress, keyWords, keyBytes);
    finalised = true;
    closed = true;
  }

  /**
   * Transforms the current block; modes 3 and 4 use the inverse transform.
   */
  @Override
  protected void processBlock() throws Exception {

    // Modes 3 and 4 use the inverse transform; every other mode uses the forward one.
    if (mode != 4 && mode != 3) {
      Cast5Cipher.transform(
          inputBuffer,
          keyWords,
          keyBytes,
          rounds);
    } else {
      Cast5Cipher.inverseTransform(
          inputBuffer,
          keyWords,
          keyBytes,
          rounds);
    }

  }
  
}
