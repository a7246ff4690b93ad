package GardeZa;

class CipherMode2 extends CipherBlockMode
{
	private int[] keyWords = new int[32];

	CipherMode2(byte[] key, byte[] initVector, int in, int padding)
	{
    	// Both block size and step are 8 bytes; the key is expanded into 32 words once.
    	super(initVector, 8, 8, in, padding);
		BlockCipherEngine.expandKey(key, 0, this.keyWords);
		this.keyReady = true;
		this.ivReady = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		// Modes 3 and 4 run the forward transform; every other mode runs the inverse.
		if (mode == 4 || mode == 3)
			BlockCipherEngine.transform(this.block, this.keyWords);
		else
			BlockCipherEngine.inverseTransform(this.block, this.keyWords);
    }
}
