/*
 * Fills cbReturn bytes by hashing the seed followed by a four-byte big-endian counter that starts
 * at 0, concatenating the digests and truncating the last one to fit.
 */
package LanneTro;

/**
 * Derives key material by hashing the seed followed by a big-endian counter.
 */
public class CounterKdf extends BlockTransform3
{

	private String hashName = "SHA1";

	public String getHashName()
	{
		return hashName;
	}

	public void setHashName(String value) throws Exception
	{
		if (value == null)
			throw new NullParameterException2("value");
		hashName = value;
	}

	@Override
	public byte[] transform(byte[] rgbSeed, int cbReturn) throws QueryException
	{
		if (rgbSeed == null)
		{
			throw new NullParameterException2("rgbSeed");
		}

		if (cbReturn < 0)
		{
			throw new IndexOutOfBoundsException(
					"Argument cannot be neagtive (cbReturn).");
		}

		// A cbReturn of 0 skips the loop and returns an empty array without hashing.
		byte[] retval = new byte[cbReturn];
		Digest3 hash = CryptoUtils2.createHash(hashName);
		int offset = 0;
		byte[] b = new byte[4];
		// The digest length divided by 8 is the number of bytes copied per block; with 20 and
		// cbReturn 50, counters 0, 1 and 2 copy 20, 20 and 10 bytes.
		int hashLen = CryptoUtils2.getDigestLength(hash) / 8;
		int counter = 0;
		while (offset < cbReturn)
		{
			b[0] = (byte) (counter >> 24);
			b[1] = (byte) (counter >> 16);
			b[2] = (byte) (counter >> 8);
			b[3] = (byte) counter;

			byte[] d = new byte[rgbSeed.length];
			hash.transformBlock(rgbSeed, 0, rgbSeed.length, d, 0);
			hash.transformFinalBlock(b, 0, 4);
			byte[] tmp = CryptoUtils2.getDigestBytes(hash);

			if (hashLen <= cbReturn - offset)
				System
						.arraycopy(tmp, 0, retval, offset, hashLen);
			else
				System.arraycopy(tmp, 0, retval, offset, cbReturn
						- offset);

			// Reset so the next block hashes the seed from the start again.
			hash.reset();
			offset += hashLen;
			counter++;
		}

		return retval;
	}
}
