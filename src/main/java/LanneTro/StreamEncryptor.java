package LanneTro;

/**
 * XTEA over the chaining modes of BlockCipherMode3 with 8-byte blocks and a 128-bit key: the
 * decrypting side of CipherSpec, where BlockCipherStream is the encrypting one.
 */
class StreamEncryptor
	extends BlockCipherMode3
{
	private int [] kb = new int [4];
	private int rd = 32;
	private int pd = 0;

	StreamEncryptor(byte [] k, byte [] iv, int mode, int padding, int rounds, int pd)
	{
		super(iv, 8, 8, mode, padding);
		XteaCipher.loadKey(k, kb);
		rd = rounds;
		this.pd = pd;
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		// Modes 3 and 4 encrypt; every other mode value decrypts.
		if (mode == 4 || mode == 3)
			XteaCipher.encipher(workingBlock, kb, rd, pd);
		else
			XteaCipher.decipher(workingBlock, kb, rd, pd);
	}
}
