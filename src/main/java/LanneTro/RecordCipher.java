package LanneTro;

/**
 * Holds a cipher suite with its version, activation flag and sequence number.
 *
 */
class RecordCipher
{
	public CipherSuite2 cipher;
	private boolean active = false;
	private int version;
	private long sequence = 0;

	/**
	 * @param csid - CipherSuite ID.
	 * @throws Exception
	 */
	public void setCipherSuite(int csid) throws Exception
	{
		cipher = CipherSuite2.forId(csid);
	}

	/**
	 * @param suite - CipherSuite object whose copy is used.
	 * @throws Exception
	 */
	public void setCipherSuite(CipherSuite2 suite) throws Exception
	{
		cipher = suite.copy();
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int ver)
	{
		this.version = ver;
	}

	public void activate()
	{
		active = true;
		// Activating restarts the count, so the first nextSequence call afterwards returns 0.
		sequence = 0;
	}

	public boolean isActive()
	{
		return active;
	}

	public long nextSequence()
	{
		// Returns the current number, then advances: 0, 1, 2 after activation.
		return sequence++;
	}

	public void processRecord(byte[] aadAndData) throws CipherException
	{
		cipher.process(aadAndData);
	}

	public void processRecord(byte[] data, byte[] aad) throws CipherException
	{
		cipher.processWithAad(data, aad);
	}

	public void applyMac(byte[] aad)
	{
		cipher.applyMac(aad);
	}

	public byte[] getState()
	{
		return cipher.getState();
	}
}
