package LanneTro;

class TripleDesCipher extends AbstractCipherMode 
{
	private int [] key1Schedule = new int[32];
	private int [] key2Schedule = new int[32];
	private int [] key3Schedule = new int[32];

	TripleDesCipher(byte [] key, byte [] iv, int mode, int padding)
	{
		super(iv, 8, 8, mode, padding);

		DesAlgorithm.buildKeySchedule(key, 0, key1Schedule);
		DesAlgorithm.buildKeySchedule(key, 8, key2Schedule);

		// a 16-byte key reuses the first key as the third
		if(key.length == 24) 
		{
			key3Schedule = new int[32];
			DesAlgorithm.buildKeySchedule(key, 16, key3Schedule);
		} 
		else
			key3Schedule = key1Schedule;

		usesIv = true;
		isBlockCipher = true;
	}

	@Override protected void processBlock() throws Exception
	{
		if(mode == 4 || mode == 3)
			TripleDesAlgorithm.encryptBlock(block, 
					key1Schedule, key2Schedule, key3Schedule);
		else
			TripleDesAlgorithm.decryptBlock(block, 
					key1Schedule, key2Schedule, key3Schedule);
	}
}
