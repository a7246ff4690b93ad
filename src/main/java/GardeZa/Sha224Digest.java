package GardeZa;

/**
 *  Digest using the SHA224 algorithm.
 */
public class Sha224Digest extends Hmac
{
	/**
	 * Constructor
	 * 
	 * @throws CryptoException
	 */
	public Sha224Digest() throws CryptoException
	{
		this(null);
	}

	/**
	 * Constructor
	 * @param pass - the bytes handed to the base class; may be null.
	 * @throws CryptoException
	 */
	public Sha224Digest(byte[] pass) throws CryptoException
	{
		// A null value is passed on unchanged to the base class.
		super("SHA224", pass);
	}

}
