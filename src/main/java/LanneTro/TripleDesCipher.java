/*
 * Runs BlockCipher3 on 8-byte blocks with three key schedules, each unpacked by WordMixer from an
 * 8-byte slice of the key; modes 3 and 4 encrypt the working block and any other mode decrypts it.
 * key3Schedule may be the same array as key1Schedule.
 */
package LanneTro;

class TripleDesCipher extends BlockCipherMode3 
{
	private int [] key1Schedule = new int[32];
	private int [] key2Schedule = new int[32];
	private int [] key3Schedule = new int[32];

	TripleDesCipher(byte [] key, byte [] iv, int mode, int padding)
	{
		super(iv, 8, 8, mode, padding);

		WordMixer.unpack(key, 0, key1Schedule);
		WordMixer.unpack(key, 8, key2Schedule);

		// a 16-byte key reuses the first key as the third
		if(key.length == 24) 
		{
			key3Schedule = new int[32];
			WordMixer.unpack(key, 16, key3Schedule);
		} 
		else
			key3Schedule = key1Schedule;

		started = true;
		finished = true;
	}

	@Override protected void processBlock() throws Exception
	{
		if(mode == 4 || mode == 3)
			BlockCipher3.encryptBlock(workingBlock, 
					key1Schedule, key2Schedule, key3Schedule);
		else
			BlockCipher3.decryptBlock(workingBlock, 
					key1Schedule, key2Schedule, key3Schedule);
	}
}
