package LanneTro;

class WideKeyBlockCipher extends BlockCipherMode5
{
	private int[] keySchedule = new int[40];
	private int[] tables = new int[1024];

	WideKeyBlockCipher(byte[] key, byte[] iv, int engineType, int cipherMode)
	{
		super(iv, 16, 16, engineType, cipherMode);
		TwofishAlgorithm.expandKey(key, keySchedule, tables);
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		if (mode == 4 || mode == 3)
			TwofishAlgorithm.encryptBlock(workingBlock, keySchedule, tables);
		else
			TwofishAlgorithm.decryptBlock(workingBlock, keySchedule, tables);
	}
}
