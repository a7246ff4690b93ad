package LanneTro;

/**
 * A 64-bit block cipher with an 18-entry key schedule and four 256-entry S-boxes.
 */
class LookupTableCipher extends BlockCipherMode
	{
	/**
	 * The key schedule and the four tables are filled once from the key in the constructor.
	 */
	private int[] keySchedule = new int[18];
	private int[] sBox0 = new int[256];
	private int[] sBox1 = new int[256];
	private int[] sBox2 = new int[256];
	private int[] sBox3 = new int[256];
	

	LookupTableCipher(byte[] key, byte[] iv, int mode, int padding)
		{
		// Block and feedback sizes are both 8 bytes.
		super(iv, 8, 8, mode, padding);
		XorUtil.expandKey(key, keySchedule, sBox0, sBox1, sBox2, sBox3);
		started = finished = true;
		}
	

	/**
	 * Perform the actual encryption or decryption.
	 * 
	 * @throws Exception Some error occurred.
	 */
	@Override
	protected void processBlock() throws Exception
		{
		// Modes 3 and 4 run the cipher forward.
		if( this.mode == 4
				|| this.mode == 3 )
			{
			// These modes use the forward transform for both directions, since the keystream is
			// made by encrypting the feedback.
			XorUtil.encryptBlock(this.workingBlock, this.keySchedule,
					this.sBox0, this.sBox1, this.sBox2, this.sBox3);
			}
		else XorUtil.decryptBlock(this.workingBlock, this.keySchedule,
						this.sBox0, this.sBox1, this.sBox2, this.sBox3);
		}	
}
