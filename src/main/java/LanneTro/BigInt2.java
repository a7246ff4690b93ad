package LanneTro;

/**
 * A multi-word number of the EC key code; the arithmetic is LargeInt's, under the names that
 * code calls.
 */
public class BigInt2 extends LargeInt
{
	/** r receives x mod y. */
	public static void remainder(LargeInt x, LargeInt y, LargeInt r) throws QueryException
	{
		divide(x, y, r);
	}

	public static boolean greaterThan(LargeInt x, LargeInt y) throws QueryException
	{
		return isGreater(x, y);
	}

	public static boolean equalTo(LargeInt x, LargeInt y) throws QueryException
	{
		return isEqual(x, y);
	}

	/** The number of significant bits of x. */
	public static int bitLength(LargeInt x) throws QueryException
	{
		return trailingZeros(x);
	}

	/** dst receives a copy of src. */
	public static void copyFrom(LargeInt dst, LargeInt src) throws QueryException
	{
		copy(dst, src);
	}

	public static void shiftRightBits(LargeInt x, int count) throws QueryException
	{
		shiftRight(x, count);
	}

	/** result receives x + n, n taken as an unsigned word. */
	public static void addWord(LargeInt x, int n, LargeInt result) throws QueryException
	{
		addSmall(x, n, result);
	}

	/** inverse receives a^-1 mod m; g receives gcd(a, m), which is 1 when the inverse exists. */
	public static void modInverse(LargeInt a, LargeInt m, LargeInt g, LargeInt inverse) throws QueryException
	{
		gcdExtended(a, m, g, inverse);
	}
}
