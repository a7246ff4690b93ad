package LanneTro;

class EightByteBlockCipher extends BlockCipherMode
{
	private Rc4Cipher7 cipherState = new Rc4Cipher7();

	EightByteBlockCipher(byte[] key, byte[] iv, int engineType, int cipherMode)
	{
		super(iv, 8, 8, engineType, cipherMode);
		cipherState.setKey(key);
		direct = true;
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		XorKeystreamCipher.xorDecrypt(workingBlock, cipherState);
	}
}
