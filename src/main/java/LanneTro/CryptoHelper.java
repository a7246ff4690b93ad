package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Helpers of the asymmetric algorithms: key size checks, random bytes and primes.
 */
class CryptoHelper
{
	private static final SecureRandom RANDOM = new SecureRandom();

	/** How many candidates generatePrime tries before giving up. */
	private static final int PRIME_TRIES = 4096;

	public static boolean isLegalKeySize(Entry[] sizes, int bits)
	{
		for (int i = 0; i < sizes.length; i++)
		{
			if (sizes[i].covers(bits))
				return true;
		}
		return false;
	}

	/** Throws the error that names the key sizes allowed. */
	public static void rejectKeySize(Entry[] sizes) throws CryptographicException
	{
		StringBuffer allowed = new StringBuffer();
		for (int i = 0; i < sizes.length; i++)
		{
			if (i > 0)
				allowed.append(", ");
			allowed.append(sizes[i].getMinimum() + " to " + sizes[i].getMaximum() + " in steps of " + sizes[i].getStep());
		}
		throw new CryptographicException("Invalid key size. Allowed sizes in bits: " + allowed + ".");
	}

	public static byte[] randomBytes(int count)
	{
		byte[] b = new byte[count];
		RANDOM.nextBytes(b);
		return b;
	}

	/** The magnitude of the number, without the sign byte that toByteArray may add. */
	public static byte[] toUnsignedBytes(BigInteger value)
	{
		byte[] b = value.toByteArray();
		return (b[0] == 0 && b.length > 1) ? ByteUtils.copyRange(b, 1, b.length - 1) : b;
	}

	/**
	 * A probable prime p with min &lt;= p &lt;= max and p mod m == r, from random candidates; null
	 * when none turns up within PRIME_TRIES candidates.
	 */
	public static BigInteger generatePrime(BigInteger min, BigInteger max, BigInteger r, BigInteger m, Random rand)
	{
		BigInteger span = max.subtract(min).add(BigInteger.ONE);
		for (int tries = 0; tries < PRIME_TRIES; tries++)
		{
			BigInteger x = new BigInteger(span.bitLength() + 8, rand).mod(span).add(min);
			// the largest number at or below x that is r modulo m, moved up into the range if needed
			BigInteger p = x.subtract(x.subtract(r).mod(m));
			if (p.compareTo(min) < 0)
				p = p.add(m);
			if (p.compareTo(max) <= 0 && p.isProbablePrime(64))
				return p;
		}
		return null;
	}
}
