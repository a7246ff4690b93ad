package LanneTro;

/**
 * XTEA over the encrypting chaining modes of BlockCipherMode4 with 8-byte blocks and a 128-bit
 * key, with the rounds and variant of AbstractEcKey: the other side of CbcCipher, as
 * BlockCipherStream is for StreamEncryptor.
 */
class XteaBlockStream
	extends BlockCipherMode4
{
	private int [] keySchedule = new int [4];
	private int rounds = 32;
	private int variant = 0;

	XteaBlockStream(byte [] key, byte [] iv, int mode, int padding, int rounds, int variant)
	{
		super(iv, 8, 8, mode, padding);
		XteaEngine2.loadKey(key, keySchedule);
		this.rounds = rounds;
		this.variant = variant;
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		XteaEngine2.encipher(workingBlock, keySchedule, rounds, variant);
	}
}
