package LanneTro;

/**
 * Stream mode with 8-byte blocks that enciphers each block with a 128-bit key.
 */
class BlockCipherStream
	extends BlockCipherMode4
{
	private int [] kb = new int [4];
	private int rd = 32;
	private int pd = 0;

	BlockCipherStream(byte [] k, byte [] iv, int start, int end, int rounds, int pd)
	{
		super(iv, 8, 8, start, end);
		XteaCipher.loadKey(k, kb);
		rd = rounds;
		this.pd = pd;
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		XteaCipher.encipher(workingBlock, kb, rd, pd);
	}
}
