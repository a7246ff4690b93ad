package LanneTro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-512 in the Digest3 family, computed by the JDK's message digest of the same name.
 */
public class SHA512Digest extends Digest3
{
	private final MessageDigest md;

	public SHA512Digest()
	{
		this("SHA-512", 512);
	}

	protected SHA512Digest(String algorithm, int bits)
	{
		try
		{
			md = MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(algorithm + " is not available.", e);
		}
		hashSize = bits;
	}

	@Override
	public void reset()
	{
		md.reset();
	}

	@Override
	protected void update(byte[] input, int offset, int length)
	{
		md.update(input, offset, length);
	}

	@Override
	protected byte[] computeHash()
	{
		return md.digest();
	}
}
