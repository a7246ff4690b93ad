package GardeZa;

/**
 * Block cipher engine wrapper.
 */
class BlockCipherEngine extends ModeEngine
 {
  private int[] keySchedule;

  /**
   * Creates the engine with an 8-byte block size.
   *
   * @param key the key bytes
   * @param iv the initialization vector
   * @param mode the cipher mode
   * @param padding the padding mode
   */
  BlockCipherEngine(byte[] key, byte[] iv, int mode, int padding)
   {
    // The block size is 8 bytes, both as input and as output.
    super(iv, 8, 8, mode, padding);
    keySchedule = BlockCipherCore.createKeySchedule(key);
    finalised = true;
    closed = true;
   } 

  /**
   * Transforms the current block with the key schedule
   *
   * @throws Exception the exception
   */
  @Override
  protected void processBlock() throws Exception
   {
    // Each block goes through the schedule that was built once in the constructor.
    BlockCipherCore.processBlock(inputBuffer, keySchedule);
   }
 }
