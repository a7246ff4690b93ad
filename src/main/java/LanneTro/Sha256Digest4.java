/*
 * An HMAC preset to SHA256; the no-argument form passes a null key.
 */
package LanneTro;

public class Sha256Digest4 extends Hmac
{
	public Sha256Digest4() throws CryptoException3
	{
		this(null);
	}

	public Sha256Digest4(byte[] key) throws CryptoException3
	{
		super("SHA256", key);
	}
}
