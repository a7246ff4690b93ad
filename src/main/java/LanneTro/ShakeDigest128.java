package LanneTro;

/**
 * SHAKE128: the SHAKE sponge with a 168-byte rate (1600 - 2x128 bits) and 256 output bits unless
 * setOutputLength says otherwise.
 */
class ShakeDigest128 extends ShakeDigest
{
	public ShakeDigest128()
	{
		super();
		digestLength = 256;
		rateBits = 168;
		securityBits = 128;
		try
		{
			reset();
		}
		catch (Exception e)
		{
		}
	}

	/** The block buffer must hold a whole 168-byte block, more than the base's 144 bytes. */
	@Override
	public void reset() throws CryptoException3
	{
		super.reset();
		buffer = new byte[2 * rateBits];
	}
}
