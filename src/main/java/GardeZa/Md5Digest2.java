package GardeZa;

/**
 * MD5 Digest (16-byte).
 */
public class Md5Digest2 extends MessageDigestBase {
	/**
	 * Constructs an empty object.
	 * 
	 * @throws CipherException3
	 */
	public Md5Digest2() throws CipherException3
	{
		// Starts with no initial state.
		this(null);
	}

	/**
	 * Constructs an object with the given state.
	 * 
	 * @param state The initial state, or null.
	 * 
	 * @throws CipherException3
	 */
	public Md5Digest2(byte[] state) throws CipherException3
	{
		super("MD5", state);
	}
}
