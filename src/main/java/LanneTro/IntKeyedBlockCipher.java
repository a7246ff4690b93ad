package LanneTro;

class IntKeyedBlockCipher extends BlockCipherBase
{
	private int[] roundKeys = new int[32];

	IntKeyedBlockCipher(byte[] key, byte[] iv, int engineType, int cipherMode)
	{
		super(iv, 8, 8, engineType, cipherMode);
		WordMixer.unpack(key, 0, roundKeys);
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		WordMixer.encryptBlock(workingBlock, roundKeys);
	}
}
