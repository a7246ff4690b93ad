package LanneTro;

class IntKeyedBlockCipher extends AbstractBlockCipher
{
	private int[] roundKeys = new int[32];

	IntKeyedBlockCipher(byte[] key, byte[] iv, int engineType, int cipherMode)
	{
		super(iv, 8, 8, engineType, cipherMode);
		IntKeyedEngine.expandKey(key, 0, roundKeys);
		encryptReady = true;
		decryptReady = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		IntKeyedEngine.transformBlock(block, roundKeys);
	}
}
