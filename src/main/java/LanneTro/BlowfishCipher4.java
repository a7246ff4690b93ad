package LanneTro;

class BlowfishCipher4 extends BlockCipherMode4
{
	private int[] pArray = new int[18];
	private int[] sBox0 = new int[256];
	private int[] sBox1 = new int[256];
	private int[] sBox2 = new int[256];
	private int[] sBox3 = new int[256];

	BlowfishCipher4(byte[] key, byte[] iv, int engineType, int cipherMode)
	{
		super(iv, 8, 8, engineType, cipherMode);
		XorUtil.expandKey(key, pArray, sBox0, sBox1, sBox2, sBox3);
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		XorUtil.transformBlock(workingBlock, pArray, sBox0, sBox1, sBox2, sBox3);
	}
}
