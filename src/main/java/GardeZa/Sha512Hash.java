package GardeZa;

/**
 * SHA-512 digest; the no-argument constructor passes null text.
 */
public class Sha512Hash
		extends Hmac
	{
	public Sha512Hash()
			throws CryptoException
		{ this(null); }

	public Sha512Hash(byte[] text)
			throws CryptoException
		{ super("SHA512", text); }
	}
