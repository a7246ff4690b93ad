/*
 * Block cipher on 8-byte blocks that expands up to three key schedules from consecutive 8-byte
 * slices of the key. processBlock hands each block to BlockCipherOps with all three schedules in
 * the same fixed order.
 */
package GardeZa;

class WordKeyBlockCipher extends ModeEngine
{
	private int[] keySchedule1 = new int[32];
	private int[] keySchedule2 = new int[32];
	private int[] keySchedule3 = new int[32];

	WordKeyBlockCipher(byte[] key, byte[] iv, int operatingMode, int padding)
	{
		super(iv, 8, 8, operatingMode, padding);

		IntKeyCipher.expandKey(key, 0, keySchedule1);
		IntKeyCipher.expandKey(key, 8, keySchedule2);

		// A 24-byte key has its own third part; otherwise the first is reused
		if (key.length == 24)
		{
			keySchedule3 = new int[32];
			IntKeyCipher.expandKey(key, 16, keySchedule3);
		}
		else
		{
			keySchedule3 = keySchedule1;
		}

		finalised = true;
		closed = true;
	}


	@Override
	protected void processBlock() throws Exception
	{
		BlockCipherOps.decryptBlock(inputBuffer, keySchedule1, keySchedule2, keySchedule3);
	}
}
