package LanneTro;

/**
 * Creates a 224 bit digest based on SHA2-224.
 */
public class Sha224Digest4 extends HashDigestBase
{
	public Sha224Digest4()
		throws QueryException
	{
		// A null digest leaves the initial value to the base class.
		this(null);
	}
	
	public Sha224Digest4(byte[] messageDigest)	
		throws QueryException
	{
		super("SHA224", messageDigest);
	}	
}
