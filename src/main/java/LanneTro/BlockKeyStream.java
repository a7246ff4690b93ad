package LanneTro;

/**
 * Mode that processes each block with the int form of the key.
 */
class BlockKeyStream extends BlockCipherMode4
{
	/** int[] version of the key. */
	private int[] key;

	BlockKeyStream(byte[] key, byte[] iv, int inputOffset, int inputCount)
	{
		super(iv, 8, 8, inputOffset, inputCount);
		this.key = Rc2Algorithm.expandKey(key);
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		Rc2Algorithm.encryptBlock(workingBlock, key);
	}
}
