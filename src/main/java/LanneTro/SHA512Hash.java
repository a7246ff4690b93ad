/*
 * Digest that passes the name SHA512 and an optional seed (null by default) to BaseDigest2.
 */
package LanneTro;

public class SHA512Hash extends BaseDigest2 
{
	public SHA512Hash() throws CryptoException2
	{
		this(null);
	}

	public SHA512Hash(byte seed[]) throws CryptoException2
	{
		super("SHA512", seed);
	}
}
