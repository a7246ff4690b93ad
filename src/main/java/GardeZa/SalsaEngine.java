package GardeZa;

/**
 * Block engine with three key schedules over 8-byte blocks; a 24-byte key
 * fills all three, otherwise the first schedule is reused as the third.
 */
class SalsaEngine extends ModeEngine
{
	private int[] keyWordsA = new int[32];
	private int[] keyWordsB = new int[32];
	private int[] keyWordsC = new int[32];

	SalsaEngine(byte[] key, byte[] nonce, int roundCount, int diffusionCount)
	{
		super(nonce, 8, 8, roundCount, diffusionCount);

		IntKeyCipher.expandKey(key, 0, keyWordsA);
		IntKeyCipher.expandKey(key, 8, keyWordsB);

		// Any length other than 24 reuses schedule A as C, so a 16-byte key gives the A-B-A
		// arrangement.
		if (key.length == 24)
		{
			keyWordsC = new int[32];
			IntKeyCipher.expandKey(key, 16, keyWordsC);
		}
		else
			keyWordsC = keyWordsA;

		finalised = true;
		closed = true;
	}

	@Override
	protected void processBlock()
		throws Exception
	{
		// Modes 3 and 4 encrypt; every other mode decrypts.
		if (mode == 4 || mode == 3)
			BlockCipherOps.encryptBlock(inputBuffer, keyWordsA, keyWordsB, keyWordsC);
		else
			BlockCipherOps.decryptBlock(inputBuffer, keyWordsA, keyWordsB, keyWordsC);
	}
}
