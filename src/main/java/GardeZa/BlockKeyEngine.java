/*
 * Encrypts data in blocks with three key schedules, each expanded from an 8-byte slice of the key.
 * The base class gets the IV and handles the stream, and processBlock runs
 * DataTypeUtil.encryptBlock on its current block.
 */
package GardeZa;

class BlockKeyEngine extends CipherStreamBase {

	private int[] keyWords1 = new int[32];
	private int[] keyWords2 = new int[32];
	private int[] keyWords3 = new int[32];

	BlockKeyEngine(byte[] key, byte[] iv, int offset, int length)
	{
		super(iv, 8, 8, offset, length);
		// Key bytes 0 to 7 feed the first schedule and bytes 8 to 15 the second; only a key of
		// exactly 24 bytes gets a third schedule of its own.
		IntKeyCipher.expandKey(key, 0, keyWords1);
		IntKeyCipher.expandKey(key, 8, keyWords2);

		// A 16-byte key reuses the first key for the third stage
		if (key.length == 24) {
			keyWords3 = new int[32];
			IntKeyCipher.expandKey(key, 16, keyWords3);
		}
		else keyWords3 = keyWords1;

		// Both flags are set only after every schedule exists.
		keyLoaded = true;
		ready = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		DataTypeUtil.encryptBlock(block, keyWords1, keyWords2, keyWords3);
	}
}
