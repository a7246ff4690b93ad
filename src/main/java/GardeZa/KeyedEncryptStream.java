package GardeZa;

/**	Block cipher that encrypts data with an expanded key schedule; the counterpart of
 *	KeyedCipherStream2, which decrypts.
 */
class KeyedEncryptStream extends CipherStreamBase
{
	private int []expandedKey = new int[120];
	private int blockSize = KeySchedule2.DEFAULT_BLOCK_SIZE;
	private int nbrRounds = 10;

	KeyedEncryptStream(byte []key, byte []iv, final int mode, final int pad,
	 int blockSize)
	{
		super(iv, blockSize, blockSize, mode, pad);

		this.blockSize = blockSize;

		// The decryption schedule is scratch space for the key expansion and is not kept.
		int []W = new int[120];
		nbrRounds = KeySchedule2.expandKey(key, blockSize, W, expandedKey);

		finished = true;
		closed = true;
	}

	@Override
	protected void nextBlock() throws Exception
	{
		KeySchedule2.encryptBlock(block, expandedKey, nbrRounds, blockSize);
	}
}
