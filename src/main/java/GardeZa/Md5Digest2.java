package GardeZa;

/**
 * MD5 Digest (16-byte).
 */
public class Md5Digest2 extends MessageDigestBase {
	/**
	 * Constructs an empty object.
	 * 
	 * @throws CryptoException
	 */
	public Md5Digest2() throws CryptoException
	{
		// Starts with no initial state.
		this(null);
	}

	/**
	 * Constructs an object with the given state.
	 * 
	 * @param state The initial state, or null.
	 * 
	 * @throws CryptoException
	 */
	public Md5Digest2(byte[] state) throws CryptoException
	{
		super("MD5", state);
	}
}
