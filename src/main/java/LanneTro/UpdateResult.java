package LanneTro;

/**
 * Triple DES transform over the ByteIntUtil key schedules: modes 3 and 4 encrypt the block,
 * every other mode decrypts it. A 16-byte key reuses the first schedule as the third.
 */
class UpdateResult extends BlockCipherMode3
{
	private int[] key1Schedule = new int[32];
	private int[] key2Schedule = new int[32];
	private int[] key3Schedule;

	UpdateResult(byte[] key, byte[] iv, int mode, int padding)
	{
		super(iv, 8, 8, mode, padding);

		ByteIntUtil.toKeySchedule(key, 0, key1Schedule);
		ByteIntUtil.toKeySchedule(key, 8, key2Schedule);

		if (key.length == 24)
		{
			key3Schedule = new int[32];
			ByteIntUtil.toKeySchedule(key, 16, key3Schedule);
		}
		else
			key3Schedule = key1Schedule;

		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		if (mode == 4 || mode == 3)
			DesRoundCipher.encryptBlock(workingBlock, key1Schedule, key2Schedule, key3Schedule);
		else
			DesRoundCipher.decryptBlock(workingBlock, key1Schedule, key2Schedule, key3Schedule);
	}
}
