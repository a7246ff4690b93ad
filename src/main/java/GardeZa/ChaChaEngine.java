package GardeZa;

/**
 * ChaCha stream cipher engine.
 */
class ChaChaEngine extends ModeEngine
{
	/**
	 * Cipher state.
	 */
	private int[] state = new int[16];

	/**
	 * Working copy of the state.
	 */
	private int[] workState = new int[16];

	/**
	 * Random bytes to apply to input.
	 */
	private byte[] keyStream = new byte[64];

	/**
	 * Current random position used in key stream.
	 */
	private int keyStreamPos = 0;

	/**
	 * Creates new instance of encryption engine.
	 *
	 * @param key  Encryption key.
	 * @param IV   Initialization Vector.
	 */
	ChaChaEngine(byte[] key, byte[] IV, int rounds, int keySize, long counter)
	{
		super(IV, 64, 64, rounds, keySize);

		ChaCha20.setupState(state, key, IV, counter);
		passThrough = true;
		finalised = true;
		closed = true;
	}

	@Override
	protected void processBlock()
		throws Exception
	{
		// keyStreamPos lets a call resume mid-way through a 64-byte key stream block.
		ChaCha20.xorKeystream(inputBuffer, state, workState, keyStream, keyStreamPos);

		keyStreamPos += inputBuffer.length;
		// Wraps within 64 bytes: at position 60 with a 10-byte buffer the next start is 6.
		keyStreamPos %= 64;
	}
}
