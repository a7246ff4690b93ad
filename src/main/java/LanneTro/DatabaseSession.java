package LanneTro;

class DatabaseSession extends BaseCipher
{
	/**
	 * Sized for 52 sixteen-bit round keys; TypeSpec.expandKey fills this array in place.
	 */
	private short[] roundKeys = new short[52];

	DatabaseSession(byte[] key, byte[] data, int b, int t)
	{
		// Block size and buffer size are both 8 bytes; the data argument is handed to the base
		// class unchanged.
		super(data, 8, 8, b, t);
		TypeSpec.expandKey(key, roundKeys);
		ivFlag = true;
		finalFlag = true;
	}

	@Override
	protected void process() throws Exception
	{
		TypeSpec.processBlock(workBuffer, roundKeys);
	}
}
