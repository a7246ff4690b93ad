package GardeZa;

/**
 *  Digest using the SHA224 algorithm.
 */
public class Sha224Digest extends HmacBase2
{
	/**
	 * Constructor
	 * 
	 * @throws CryptoException3
	 */
	public Sha224Digest() throws CryptoException3
	{
		this(null);
	}

	/**
	 * Constructor
	 * @param pass - the bytes handed to the base class; may be null.
	 * @throws CryptoException3
	 */
	public Sha224Digest(byte[] pass) throws CryptoException3
	{
		// A null value is passed on unchanged to the base class.
		super("SHA224", pass);
	}

}
