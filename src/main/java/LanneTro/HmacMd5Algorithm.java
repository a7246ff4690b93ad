package LanneTro;

/**
 * HMAC with the MD5 digest.
 */
public class HmacMd5Algorithm extends BaseDigest2
{
	public HmacMd5Algorithm() throws CryptoException2
	{
		this(null);
	}

	public HmacMd5Algorithm(byte[] key) throws CryptoException2
	{
		super("MD5", key);
	}
}
