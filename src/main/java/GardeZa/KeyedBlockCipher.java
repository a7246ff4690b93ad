package GardeZa;

// 8-byte block cipher with a 128-bit key
class KeyedBlockCipher extends ModeEngine
{
	/**
	 * The key as four 32-bit words.
	 */
	private int [] m_rgKey = new int[4];
	/**
	 * Default round count, replaced by the constructor.
	 */
	private int m_nRounds = 32;

	// constructors
	/**
	 * @param rgbKey the bytes which contain the symmetric key for this cipher.
	 * @param rgbIV the bytes which contain the initialization vector.
	 * @param nMode the cipher mode.
	 * @param nPadding the padding mode.
	 * @param nRounds the number of rounds.
	 */
	KeyedBlockCipher(byte [] rgbKey, byte [] rgbIV, int nMode, int nPadding, int nRounds)
	{
		super(rgbIV, 8, 8, nMode, nPadding);
		// The key is expanded once into four 32-bit words.
		CipherRounds.expandKey(rgbKey, m_rgKey);
		m_nRounds = nRounds;
		finalised = true;
		closed = true;
	}

	// methods
	/**
	 * The routine called by parent Transform methods to run a cipher transform cycle.
	 */
	@Override
	protected void processBlock() throws Exception
	{
		// operations 4 and 3 decrypt, all others encrypt
		if (mode == 4 || mode == 3) // decoder
			CipherRounds.decryptBlock(inputBuffer, m_rgKey, m_nRounds);
		else
			CipherRounds.encryptBlock(inputBuffer, m_rgKey, m_nRounds);
	}
}
