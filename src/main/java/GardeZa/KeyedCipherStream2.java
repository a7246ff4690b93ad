package GardeZa;

/**	Block cipher that processes data with an expanded key schedule.
 */
class KeyedCipherStream2 extends ModeEngine
{
	private int []expandedKey = new int[120];
	private int blockSize = KeySchedule2.DEFAULT_BLOCK_SIZE;
	private int nbrRounds = 10;

	KeyedCipherStream2(byte []key, byte []iv, final int mode, final int pad,
	 int blockSize)
	{
		super(iv, blockSize, blockSize, mode, pad);

		this.blockSize = blockSize;

		// W is scratch space for the key expansion and is not kept.
		int []W = new int[120];
		// The number of rounds comes from the key expansion and depends on the key and block
		// sizes, so 10 is only the value before this call.
		nbrRounds = KeySchedule2.expandKey(key, blockSize, expandedKey, W);
		// Modes 3 and 4 run the forward pass for their keystream, so they keep the encryption
		// schedule instead.
		if (mode == 4 || mode == 3)
			nbrRounds = KeySchedule2.expandKey(key, blockSize, W, expandedKey);

		// Key and IV are marked ready so the base class can process blocks straight away.
		finalised = true;
		closed = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		if (mode == 4 || mode == 3)
			KeySchedule2.encryptBlock(inputBuffer, expandedKey, nbrRounds, blockSize);
		else
			KeySchedule2.processBlock(inputBuffer, expandedKey, nbrRounds, blockSize);
	}
}
