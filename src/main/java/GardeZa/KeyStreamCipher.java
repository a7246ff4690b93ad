package GardeZa;

/**
 * Stream cipher producing 64-byte key stream blocks.
 */
class KeyStreamCipher extends ModeEngine
{
   /** Key stream state */
   private int [] state = new int [16];

   /** Key stream working state */
   private int [] workingState = new int [16];

   /** Key stream data */
   private byte[] keyStream = new byte [64];

   /** Position pointing to next key stream byte */
   private int keyStreamPos = 0;


	/**
	 * Creates new cipher using given key
	 * and computes it's internal state.
	 * 
	 * @param nonceKey nonce
	 * @param cipherKey cipher key
	 * @param rounds passed on to the base cipher
	 * @param bitsOut passed on to the base cipher
	 * @param counterValue initial counter value
	 */
	KeyStreamCipher(byte[] nonceKey, byte[] cipherKey, int rounds, int bitsOut, long counterValue)
	{
		// Block and key stream sizes are both set to 64 bytes to match the key stream buffer.
		super(cipherKey, 64, 64, rounds, bitsOut);
      ChaCha20.setupState (this.state, nonceKey, cipherKey, counterValue);

		// The cipher is ready at once with no separate init call; encrypting and decrypting with a
		// key stream are the same operation.
		this.encrypting = true;
		this.finalised = true;
		this.passThrough = true;
	}


	/**
	 * Generates the next key stream block into the cipher block.
	 */
	@Override
	protected void processBlock() throws Exception
	{
      // The key stream position is handed over so the core can go on from where the last block
      // stopped.
      ChaCha20.xorKeystream (this.inputBuffer, this.state, this.workingState, this.keyStream, this.keyStreamPos);

      this.keyStreamPos += this.inputBuffer.length;
      // The position wraps at 64, e.g. a 16-byte block moved on from 48 goes back to 0.
      this.keyStreamPos %= 64;
	}
}
