package LanneTro;

/**
 * Block cipher engine driven by an expanded key schedule.
 */
class KeyedBlockStream extends BlockCipherMode3
{

  // Key schedule state
  private int[]     keySchedule = new int[120];
  private int      keySize = RijndaelAlgorithm.DEFAULT_OFFSET;
  private int      roundCount = 10;

	/**
	 * Creates a new instance of a KeyedBlockStream.
	 * @param key The cipher key to use
	 * @param iv The initialization vector to use
	 */
	
	KeyedBlockStream(byte[] key, byte[] iv, int blockSize, int defaultBlockSize, int defaultKeySize)
	{
		// defaultKeySize is passed for both key-size arguments.
		super(iv, defaultKeySize, defaultKeySize, blockSize, defaultBlockSize);

    this.keySize = defaultKeySize;
    // The round count comes from the key expansion, so the initial 10 is overwritten. The schedule
    // holds up to 120 words.
    this.roundCount = RijndaelAlgorithm.expandKey(key, keySize, keySchedule, new int[120]);

		// Fixed to encrypt mode; nothing shown switches it to decrypt.
		encrypting = true;
		started = true;
	}

	//=========================================================================================
	// BlockCipher core
	//=========================================================================================

  /**
   * Processes a single block of data.
   * @throws Exception If an error occurs
   */
  @Override
  protected void processBlock() throws Exception {
    // Transforms the inherited buffer in place.
    RijndaelAlgorithm.decryptBlock(workingBlock, keySchedule, roundCount, keySize);
  }
}
