/*
 * Base for hash algorithms that subclasses drive through update and finish. forName picks an
 * implementation by case-insensitive name. The transform methods let data pass through unchanged
 * while it is hashed, and digest, digestRange and digestStream hash whole inputs from a reset
 * state. The last finished hash is kept in digestValue for getDigest.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;

abstract class DigestBase implements Transformer
{
	protected int digestLength = 0;
	protected byte[] digestValue = new byte[0];
	protected int pending = 0;

	public static DigestBase forName(String name) throws CryptoException3
	{
		if (!StringUtil5.isNullOrEmpty(name))
		{
			// Upper-casing lets "sha256", "SHA-256" and "Sha256" all select the same digest.
			name = name.toUpperCase();
			if (name.equals("SHA-1") || name.equals("SHA1"))
			{
				return new Sha1Digest7();
			}
			if (name.equals("MD5"))
			{
				return new MessageDigestAlgorithm("MD5");
			}
			if (name.equals("SHA-256") || name.equals("SHA256"))
			{
				return new BaseDigest();
			}
			if (name.equals("SHA-384") || name.equals("SHA384"))
			{
				return new Sha384Digest4();
			}
			if (name.equals("SHA-512") || name.equals("SHA512"))
			{
				return new MessageDigestAlgorithm("SHA-512");
			}
		}
		// Reached for null, empty or unknown names alike.
		throw new CryptoException3("Hash algorithm " + name
				+ " is not supported.");
	}

	public int getDigestLength()
	{
		return digestLength;
	}

	public byte[] getDigest()
	{
		// Returns the stored array itself, not a copy as the digest methods do.
		return digestValue;
	}

	public int transformInto(byte[] buffer, int i, int count, byte[] output,
	                         int j) throws CryptoException3
	{
		// Hashes the input without finishing, so several calls can feed one digest before
		// transform ends it.
		update(buffer, i, count);

		System.arraycopy(buffer, i, output, j, count);
		return count;
	}

	public byte[] transform(byte[] buffer, int i, int count)
			throws CryptoException3
	{
		update(buffer, i, count);

		// Finishing here makes this the last call of a pass-through sequence; the input is still
		// returned as a copy.
		digestValue = finish();
		byte[] data = new byte[count];
		System.arraycopy(buffer, i, data, 0, count);
		return data;
	}

	public abstract void reset() throws CryptoException3;

	public byte[] digest(byte[] data) throws CryptoException3
	{
		return digestRange(data, 0, data.length);
	}

	public byte[] digestRange(byte[] data, int offset, int count)
			throws CryptoException3
	{
		// Resets first, so bytes left over from earlier transform calls do not leak into this
		// hash.
		reset();
		update(data, offset, count);

		digestValue = finish();
		// A copy is returned so callers cannot change the stored digestValue.
		return digestValue.clone();
	}

	public byte[] digestStream(InputStream input) throws CryptoException3,
			IOException
	{
		reset();
		int n = 32768;
		byte[] buffer = new byte[n];

		int i = 0;
		// Stops when read returns 0 or -1, so a stream that returns 0 before its end is hashed
		// only up to that point.
		while ((i = input.read(buffer, 0, buffer.length)) > 0)
		{
			update(buffer, 0, i);
		}

		digestValue = finish();
		return digestValue.clone();
	}

	protected abstract void update(byte[] buffer, int i, int count)
			throws CryptoException3;

	protected abstract byte[] finish() throws CryptoException3;
}
