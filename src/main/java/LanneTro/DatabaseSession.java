package LanneTro;

class DatabaseSession extends BlockCipherMode3
{
	/**
	 * Sized for 52 sixteen-bit round keys; IdeaAlgorithm.expandKey fills this array in place.
	 */
	private short[] roundKeys = new short[52];

	DatabaseSession(byte[] key, byte[] data, int b, int t)
	{
		// Block size and buffer size are both 8 bytes; the data argument is handed to the base
		// class unchanged.
		super(data, 8, 8, b, t);
		IdeaAlgorithm.expandKey(key, roundKeys);
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		IdeaAlgorithm.processBlock(workingBlock, roundKeys);
	}
}
