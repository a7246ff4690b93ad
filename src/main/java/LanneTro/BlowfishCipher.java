/*
 * Fits a block cipher built on an 18-entry key array and four 256-entry substitution tables into
 * the BlockCipherMode5 framework. The constructor expands the key into these tables once, and each
 * processBlock call passes the inherited workingBlock with the tables to XorUtil.
 */
package LanneTro;

class BlowfishCipher extends BlockCipherMode5
	{
	private int[] pArray = new int[18];
	private int[] sBox0 = new int[256];
	private int[] sBox1 = new int[256];
	private int[] sBox2 = new int[256];
	private int[] sBox3 = new int[256];

	BlowfishCipher(final byte[] key, final byte[] salt, final int alg, final int padding) 
		{
		super(salt, 8, 8, alg, padding);
		
		XorUtil.expandKey(key, this.pArray, this.sBox0, this.sBox1, this.sBox2, this.sBox3);
		this.started = true;
		this.finished = true;
		}

	@Override
	protected void processBlock() throws Exception 
		{
		// modes 3 and 4 run the block encryption (feedback modes), all others decrypt
		if (this.mode != 4 && this.mode != 3)
			XorUtil.decryptBlock(this.workingBlock, this.pArray, this.sBox0, this.sBox1, this.sBox2, this.sBox3);
		else
			XorUtil.encryptBlock(this.workingBlock, this.pArray, this.sBox0, this.sBox1, this.sBox2, this.sBox3);
		}
	}
