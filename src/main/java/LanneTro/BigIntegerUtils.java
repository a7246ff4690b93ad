package LanneTro;

import java.security.SecureRandom;

/**
 * Byte helpers of the big number code.
 */
class BigIntegerUtils
{
	private static final SecureRandom RANDOM = new SecureRandom();

	/** count random bytes. */
	public static byte[] randomBytes(int count)
	{
		byte[] b = new byte[count];
		RANDOM.nextBytes(b);
		return b;
	}

	/** The bytes without the leading zero byte that a positive BigInteger may carry. */
	public static byte[] stripLeadingZero(byte[] b)
	{
		return b[0] == 0 ? ByteUtils.copyRange(b, 1, b.length - 1) : b;
	}
}
