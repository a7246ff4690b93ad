package LanneTro;

/**
 * The encrypting side of LookupTableCipher: the same key schedule and tables, with every block
 * run through the forward transform.
 */
class LookupTableEncryptor extends BlockCipherMode
	{
	private int[] keySchedule = new int[18];
	private int[] sBox0 = new int[256];
	private int[] sBox1 = new int[256];
	private int[] sBox2 = new int[256];
	private int[] sBox3 = new int[256];

	LookupTableEncryptor(byte[] key, byte[] iv, int mode, int padding)
		{
		super(iv, 8, 8, mode, padding);
		XorUtil.expandKey(key, keySchedule, sBox0, sBox1, sBox2, sBox3);
		started = finished = true;
		}

	@Override
	protected void processBlock() throws Exception
		{
		XorUtil.encryptBlock(this.workingBlock, this.keySchedule,
				this.sBox0, this.sBox1, this.sBox2, this.sBox3);
		}
}
