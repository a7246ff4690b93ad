/*
 * Implements signed arbitrary-precision integers as a fixed array of 32-bit words, least
 * significant first, with the magnitude in words and wordCount and the sign in a separate flag.
 * Every operation is a static method that writes into a caller-supplied LargeInt, and most also
 * accept that target being one of the inputs. Add and subtract route mixed signs to each other by
 * briefly flipping an operand's sign. Multiply builds on multiplySmall, shiftWords and add; divide
 * yields a remainder by bitwise long division; modPow combines divide, multiply, gcdExtended and
 * montgomeryMultiply. Overflowing the fixed capacity raises QueryException with TOO_LARGE_MESSAGE.
 */
package LanneTro;

import java.math.BigInteger;

/**
 * Words at index wordCount and above are expected to be zero, since setOne, setZero, copy and
 * fillRandom clear them and the shift and add routines read one word past wordCount.
 */
public class LargeInt
{
	/**
	 * A new instance holds the value one with a positive sign; its words array is already
	 * zero-filled by field initialisation.
	 */
	public LargeInt()
	{
		super();
		words[0] = 1;
		wordCount = 1;
		positive = true;
		flag = false;
	}

	public void reset()
	{
		setOne(this);
	}

	/**
	 * Clears every word above index 0, unlike a plain count reset, so later operations that read
	 * past wordCount see zeros.
	 */
	public static void setOne(LargeInt x)
	{
		x.wordCount = 1;
		x.words[0] = 1;
		for (int i = 1; i < MAX_WORDS; i++)
			x.words[i] = 0;
		x.positive = true;
		x.flag = false;
	}

	/**
	 * Needs wordLen below MAX_WORDS, so at least one zero word stays free above the number for the
	 * shift routines.
	 */
	public static void fillRandom(LargeInt x, int wordLen) throws QueryException
	{
		if (wordLen >= MAX_WORDS)
			throw new QueryException(TOO_LARGE_MESSAGE);

		RandomGenerator rng = CryptoUtils2.createRandomGenerator("RNG");

		byte temp[] = new byte[4];
		for (int idx = 0; idx < wordLen; ++idx)
		{
			CryptoUtils2.fillRandom(rng, temp);
			// Each word is assembled from four fresh random bytes by the StringUtil4 helper.
			x.words[idx] = StringUtil4.bytesToInt(temp);
		}
		x.wordCount = wordLen;
		x.positive = true;
		// Words above the new length are zeroed, so a shorter random value replacing a longer one
		// leaves no stale high words.
		for (int idx = x.wordCount; idx < MAX_WORDS; ++idx)
			x.words[idx] = 0;
	}

	public static BigInteger toBigInteger(LargeInt x) throws QueryException
	{
		throw new QueryException("LintToBigInteger is not implement!");
	}

	public static void fromBigInteger(BigInteger x, LargeInt lint) throws QueryException
	{
		throw new QueryException("BigIntegerToLInt is not implement!");
	}


	public static void fromBytes(byte[] number, LargeInt x) throws QueryException
	{
		fromByteRange(number, 0, number.length, x);
	}

	/**
	 * Reads the bytes as a big-endian unsigned magnitude, taking four bytes at a time from the end
	 * of the range, so words[0] receives the last four bytes; length is reused as the count of
	 * bytes still unread.
	 */
	public static void fromByteRange(byte[] number, int offset, int length, LargeInt x) throws QueryException
	{
		if (length >>> 2 > MAX_WORDS)
			throw new QueryException(TOO_LARGE_MESSAGE);

		x.positive = true;
		x.wordCount = length >> 2;
		for (int i = 0; i < x.wordCount; i++)
		{
	        x.words[i] = ((number[offset + length - 4] & 255)<<24)
			|((number[offset + length - 3] & 255)<<16)
			|((number[offset + length - 2] & 255)<<8)
			|(number[offset + length - 1] & 255);
			length -= 4;
		}
		// Leftover bytes at the front go into one extra top word, most significant byte highest;
		// for bytes 01 02 03 04 05, words[0] becomes 0x02030405 and words[1] becomes 0x01.
		if (length > 0)
		{
			x.wordCount++;
			x.words[x.wordCount - 1] = 0;
			int shift = 0;
			while (length > 0)
			{
				x.words[x.wordCount - 1] |= (x.words[x.wordCount - 1]) |
						((number[offset + length - 1] & 255) << shift);
				--length;
				shift += 8;
			}
		}
		// Leading zero bytes would otherwise leave zero top words, which isGreater and isEqual
		// would treat as a larger or different number.
		while (x.words[x.wordCount - 1] == 0 && x.wordCount > 1)
			--x.wordCount;
	}

	/**
	 * Positions are 1-based here, so pos 1 is the lowest bit and pos 33 is bit 0 of words[1];
	 * divide and modPow count down to 1 for this reason.
	 */
	public static int getBit(LargeInt x, int pos)
	{
		return (x.words[(pos - 1) >>> 5] >>> ((pos - 1) & 31)) & 1;
	}

	/**
	 * Unlike getBit, pos is 0-based: pos 32 sets bit 0 of words[1].
	 */
	public static void setBit(LargeInt x, int pos, boolean val) throws QueryException
	{
		if (x.wordCount <= MAX_WORDS && (pos >>> 5) < MAX_WORDS)
		{
			if (val)
				x.words[pos >>> 5] = x.words[pos >>> 5] | (1 << (pos & 31));
			else
				x.words[pos >>> 5] = x.words[pos >>> 5] & (~(1 << (pos & 31)));
			// Setting a bit above the current top word extends wordCount to cover it; clearing a
			// top bit never shrinks wordCount.
			if ((pos >>> 5) >= x.wordCount)
			{
				x.wordCount = (pos >>> 5) + 1;
			}
		}
		else
		{
			throw new QueryException(LargeInt.TOO_LARGE_MESSAGE);
		}
	}

	public static void increment(LargeInt x) throws QueryException
	{
		add(x, LargeInt.ONE, x); // Using the fact that LargeInt.Add will
		// work even when the arguments are the
		// same
	}

	/**
	 * Doubles the magnitude; wordCount must be below MAX_WORDS because the spill word at index
	 * wordCount is written.
	 */
	public static void shiftLeftOne(LargeInt x) throws QueryException
	{
		if (x.wordCount >= MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		// Clearing the spill word first means the loop below moves in only the top bit of the old
		// highest word.
		x.words[x.wordCount] = 0;
		// Running from the top down, each word reads its lower neighbour before that neighbour is
		// shifted itself.
		for (int idx = x.wordCount; idx >= 1; --idx)
		{
			x.words[idx] = (x.words[idx] << 1) | (x.words[idx - 1] >>> 31);
		}
		x.words[0] = x.words[0] << 1;
		if (x.words[x.wordCount] != 0)
			++x.wordCount;
	}

	/**
	 * Splits count into whole words and leftover bits; for count 40 the words move up one place
	 * and are then shifted 8 bits.
	 */
	public static void shiftLeft(LargeInt x, int count) throws QueryException
	{
		if (count == 0)
			return;
		int numWords = count >>> 5;
		int numBits = count & 31;

		if ((x.wordCount + numWords) >= MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}

		// Copying from the highest word down lets source and destination overlap without
		// overwriting words not yet moved.
		if (numBits == 0)
		{ // just shift the words because we don't have to
			// deal with bits
			for (int idx = x.wordCount - 1; idx >= 0; --idx)
				x.words[idx + numWords] = x.words[idx];
			for (int idx = numWords - 1; idx >= 0; --idx)
			{
				x.words[idx] = 0;
			}
			x.wordCount += numWords;
		}
		else
		{
			// The bits pushed out of the old top word are stored first, into the new potential top
			// word.
			x.words[x.wordCount + numWords] = x.words[x.wordCount - 1] >>> (32 -
					numBits);
			for (int idx = x.wordCount - 1; idx >= 1; --idx)
			{
				x.words[idx + numWords] = (x.words[idx] << numBits) |
				x.words[idx - 1] >>> (32 - numBits);
			}
			x.words[numWords] = x.words[0] << numBits;
			// Clear the words to the right
			for (int idx = numWords - 1; idx >= 0; --idx)
			{
				x.words[idx] = 0;
			}
						// Count the words we actually have and not the empty words
			if (x.words[x.wordCount + numWords] > 0)
				x.wordCount += numWords + 1;
			else
				x.wordCount += numWords;
		}
	}
	//get the LINT(x << shift) and store it into RESULT
	public static void shiftedCopy(LargeInt x, int shift, LargeInt result) throws
			QueryException
	{

		// Copies x one bit at a time into result, shifted by shift bits; for shift 35, shiftWord
		// is 1 and shiftBit is 3, so source bit 30 gets resultBit 33, which wraps to bit 1 of
		// result.words[2], bit 65 overall.
		int shiftWord = shift >>> 5;
		int shiftBit = shift % 32;
		// ensure the result fits in MAX_WORDS
		if (shiftWord + x.wordCount + 1 > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		// A temporary copy is shifted right to walk the bits, leaving x itself unchanged.
		LargeInt temp = new LargeInt();
		copy(temp, x);
		// clear result
		for (int i = 0; i < shiftWord + x.wordCount + 1; i++)
		{
			result.words[i] = 0;
		}
		int index = 0;
		while (!isZero(temp))
		{
			int bitVal = temp.words[0] & 1;
			int resultWord = (index >>> 5) + shiftWord + 1;
			int resultBit = (index % 32) + shiftBit;
			if (resultBit >= 32)
			{
				resultBit -= 32;
				resultWord++;
			}
			result.words[resultWord - 1] = result.words[resultWord - 1] | (bitVal << resultBit);
			shiftRightOne(temp);
			index++;
		}
		// The count first assumes the spill word is in use; trim then drops it if it stayed zero.
		result.wordCount = x.wordCount + shiftWord + 1;
		trim(result);
	}

	/**
	 * Halves the magnitude by pulling each word's low bit from the word above.
	 */
	public static void shiftRightOne(LargeInt x) throws QueryException
	{

		if (x.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		// Zeroing the word above the top means the highest word receives a zero in its top bit.
		x.words[x.wordCount] = 0;
		for (int idx = 0; idx < x.wordCount; ++idx)
		{
			x.words[idx] = (x.words[idx] >>> 1) | (x.words[idx + 1] << 31);
		}
		// A one-bit shift can empty at most the top word, so one decrement is enough here.
		if (x.words[x.wordCount - 1] == 0 && x.wordCount > 1)
			--x.wordCount;
	}

	public static void shiftRight(LargeInt x, int count) throws QueryException
	{
		if (count == 0)
			return;

		if (x.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}

		// For count 37 the number moves down one word and then 5 bits; a word shift of wordCount
		// or more leaves zero.
		int numWords = count >>> 5;
		int numBits = count & 31;

		// Shifting by as many words as x holds, or more, leaves zero.
		if (numWords >= x.wordCount)
		{
			x.wordCount = 1;
			x.words[0] = 0;
			return;
		}

		if (numBits == 0)
		{ // just shift the
			// words because we
			// don't have to deal
			// with bits
			for (int idx = 0; idx < x.wordCount - numWords; ++idx)
				x.words[idx] = x.words[idx + numWords];
			x.wordCount -= numWords;
		}
		else
		{
			// Each result word joins the low bits of the higher source word with the high bits of
			// the lower source word.
			for (int idx = 0; idx < x.wordCount - numWords - 1; ++idx)
			{
				x.words[idx] = (x.words[idx + numWords + 1] << (32 - numBits)) |
						(x.words[idx + numWords] >>> numBits);
			}
			// The top word has no higher neighbour, so it only receives its own shifted bits.
			x.words[x.wordCount - numWords - 1] = x.words[x.wordCount - 1] >>> numBits;
			// Count the words we actually have and not the empty words
			if (x.words[x.wordCount - numWords - 1] == 0 && x.wordCount - numWords > 1)
				x.wordCount = x.wordCount - numWords - 1;
			else
				x.wordCount -= numWords;
		}
	}

	/**
	 * Adds n, treated as an unsigned 32-bit value, to the magnitude of x; only the words are
	 * written, the sign field of result is left untouched.
	 */
	public static void addSmall(LargeInt x, int n, LargeInt result) throws
			QueryException
	{
		if (x.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}

		result.wordCount = x.wordCount;
		if (x.wordCount == 0)
		{
			return;
		}

		// A carry out of word 0 happens exactly when words[0] exceeds 0xFFFFFFFF minus n, both
		// read as unsigned.
		if (((long) x.words[0] & 0xFFFFFFFFL) >
				(0xFFFFFFFFL - ((long) n & 0xFFFFFFFFL)))
		{

			result.words[0] = x.words[0] + n;
			int idx = 1;
			// The carry ripples through all-ones words, each of which wraps to zero.
			for (; idx < x.wordCount && x.words[idx] == 0xFFFFFFFF; ++idx)
			{
				result.words[idx] = 0;
			}
			if (idx < x.wordCount)
			{
				result.words[idx] = x.words[idx] + 1;
				++idx;
				for (; idx < x.wordCount; ++idx)
					result.words[idx] = x.words[idx];
			}
			else
			{
				// If every word was all ones, the carry becomes a new top word of value 1.
				if (result.wordCount >= MAX_WORDS)
				{
					throw new QueryException(TOO_LARGE_MESSAGE);
				}
				result.words[idx] = 1;
				++(result.wordCount);
			}
		}
		else
		{
			result.words[0] = x.words[0] + n;
			for (int idx = 1; idx < x.wordCount; ++idx)
				result.words[idx] = x.words[idx];
		}
	}

	/**
	 * Mixed signs are forwarded to subtract; same signs add the magnitudes word by word with a
	 * carry and give the sum the shared sign.
	 */
	public static void add(LargeInt x, LargeInt y, LargeInt result) throws
			QueryException
	{
		if (x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		/*****************************************************************
		 *
		 *  Inputs    x    y    Sign    |x|+|y|     x + y      x - y   *
		 *           ---  --- -------- --------   ---------   -------- *
		 *            +    +    x + y    Add        Add         Subtract *
		 *            +    -    x - y    Subtract   Subtract    Add      *
		 *            -    +    y - x    Subtract   |y| - |x|   |x|-|y| *
		 *            -    -   -(x + y)  Add        -(|x|+|y|)  -(x+y)  *
		 *                                                               *
		 *****************************************************************/
		if (x.positive && !y.positive)
		{ // case x > 0 and y < 0
			y.positive = true; // trick to avoid recursive infinite loop
			subtract(x, y, result); // x + y = x + (-|y|) = x - |y|
			// The sign flag is restored only when y is not also the result, since the result's
			// sign was just set by subtract.
			if (y != result)
				y.positive = false;
		}
		else if (!x.positive && y.positive)
		{
			x.positive = true; // trick...
			subtract(y, x, result); // x + y = -|x| + y = y - |x|
			if (x != result)
				x.positive = false;
		}
		else
		{
			LargeInt sum = result;
			// Recursing with the operands swapped lets the loops below assume x has at least as
			// many words as y.
			if (x.wordCount < y.wordCount)
			{ // let the longer operand come first
		  		add(y, x, sum);
			}
			else
			{
				int carry = 0;
				long l = 0;
				sum.positive = x.positive; // negative sign is set below if both are negative

				for (int idx = 0; idx < y.wordCount; ++idx)
				{
					// Each word sum is formed in a long so a carry is visible; 0xFFFFFFFF plus 1
					// gives 2^32, which stores 0 and carries 1.
					l = ((long) x.words[idx] & 0xFFFFFFFFL) + ((long) y.words[idx] &
							0xFFFFFFFFL) + (((long) carry) & 0xFFFFFFFFL);
					if (l > 4294967295L)
					{
						l = l - 4294967296L;
						carry = 1;
					}
					else
						carry = 0;
					sum.words[idx] = (int) (l);
				}
				for (int idx = y.wordCount; idx < x.wordCount; ++idx)
				{
					l = ((long) x.words[idx] & 0xFFFFFFFFL) + ((long) carry &
							0xFFFFFFFFL);
					if (l > 4294967295L)
					{
						l = l - 4294967296L;
						carry = 1;
					}
					else
						carry = 0;
					sum.words[idx] = (int) (l);
				}
				// add a last carry word on the end of result
				if (carry > 0)
				{
					// A final carry needs one more word, so x must have fewer than MAX_WORDS
					// words.
					if (x.wordCount >= (MAX_WORDS))
					{
						throw new QueryException(TOO_LARGE_MESSAGE);
					}
					sum.words[x.wordCount] = 1;
					sum.wordCount = x.wordCount + 1;
				}
				else
					sum.wordCount = x.wordCount;
				if (!x.positive && !y.positive) // resulting integer is negative
					sum.positive = false;
			}
		}
	}

	/**
	 * Mixed or negative signs are turned into an add or a reversed subtract by flipping operand
	 * signs; two non-negative operands use a borrow loop on the magnitudes.
	 */
	public static void subtract(LargeInt x, LargeInt y, LargeInt result) throws
			QueryException
	{
		if (x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		/*****************************************************************
		 *
		 *  Inputs    x    y    Sign    |x|+|y|     x + y      x - y   *
		 *           ---  --- -------- --------   ---------   -------- *
		 *            +    +    x + y    Add        Add         Subtract *
		 *            +    -    x - y    Subtract   Subtract    Add      *
		 *            -    +    y - x    Subtract   |y| - |x|   |x|-|y| *
		 *            -    -   -(x + y)  Add        -(|x|+|y|)  -(x+y)  *
		 *                                                               *
		 *****************************************************************/
		if (!x.positive && y.positive)
		{
			x.positive = true; // trick to avoid infinite loop
			add(x, y, result); // x - y = -|x| - y = -(|x|+y)
			x.positive = false;
			result.positive = false; // result is negative
		}
		else if (x.positive && !y.positive)
		{
			y.positive = true;
			add(x, y, result); // x - y = x + |y| = x + (-y)
			y.positive = false;
			result.positive = true; // result is positive
		}
		else if (!x.positive && !y.positive)
		{
			x.positive = y.positive = true;
			subtract(y, x, result); // x - y = -|x| + |y| = |y| - |x|
			// As in add, an operand's sign is not restored when that operand is also the result
			// object.
			if (y != result)
				y.positive = false;
			if (x != result)
				x.positive = false;
		}
		else
		{
			// isGreater compares magnitudes only, which is what this branch needs since both
			// operands are non-negative here.
			if (isGreater(y, x) && /* not eq */ !isEqual(y, x))
			{ // if (y > x) then (x - y) = -(y - x)
				subtract(y, x, result);
				result.positive = false;
			}
			else
			{
				int borrow = 0;
				long l;

				for (int idx = 0; idx < x.wordCount; ++idx)
				{
					// words are compared and subtracted as unsigned values using longs
					int y_word = (idx + 1 > y.wordCount) ? 0 : y.words[idx];
					l = ((long) x.words[idx]) & 0xFFFFFFFFL;
					l -= ((long) y_word) & 0xFFFFFFFFL;
					l -= ((long) borrow) & 0xFFFFFFFFL;
					// A borrow is needed when the minuend word is below the subtrahend word plus
					// the borrow; for 0 minus 1, l is -1 and the stored word becomes 0xFFFFFFFF.
					if ((((long) x.words[idx]) & 0xFFFFFFFFL) <
							((((long) y_word) & 0xFFFFFFFFL) + (
									((long) borrow) & 0xFFFFFFFFL)))
					{
						result.words[idx] = (int) (l + 0x100000000L);
						borrow = 1;
					}
					else
					{
						result.words[idx] = (int) l;
						borrow = 0;
					}
				}
				// The difference can have fewer words than x, so zero top words are dropped,
				// keeping at least one.
				result.wordCount = x.wordCount;
				while (result.words[result.wordCount - 1] == 0 && result.wordCount >
						1)
					--result.wordCount;
				result.positive = true;
			}
			if (!x.positive && !y.positive)
				result.positive = !result.positive;
		}
	}

	/**
	 * Schoolbook multiplication on magnitudes: each word of the shorter factor multiplies the
	 * longer one, the partial product is shifted into place, and the products are summed; the sign
	 * is set from the operand signs afterwards.
	 */
	public static void multiply(LargeInt x, LargeInt y, LargeInt result) throws
			QueryException
	{
		if (x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}

		if (isZero(x) || isZero(y))
		{
			setZero(result);
			return;
		}

		// A result that is also a factor gets its product in a new object, copied into it at the end.
		LargeInt target = result;
		if (result == x || result == y)
			result = new LargeInt();
		// One-element arrays act as swappable references so the running sum and the scratch object
		// can trade roles.
		LargeInt[] dest = new LargeInt[1];
		dest[0] = result;

		// Recursion puts the larger magnitude in x, so the loop runs over the fewer words of y.
		if (isGreater(y, x) && !isEqual(x, y))
		{
			multiply(y, x, dest[0]);
		}
		else
		{
						LargeInt tempProd = new LargeInt();
			LargeInt[] src = new LargeInt[1];
			src[0] = new LargeInt();
			dest[0] = result;
			LargeInt _tempptr = src[0];
			setZero(dest[0]);
			setZero(tempProd);
			setZero(src[0]);
			// add writes into the other buffer, then swap makes dest[0] hold the new running sum.
			for (int idx = 0; idx < y.wordCount; ++idx)
			{
				// tempProd = x * y.words[idx], shifted into place
				multiplySmall(x, y.words[idx], tempProd);
				shiftWords(tempProd, idx);
				add(dest[0], tempProd, src[0]);
				swap(dest, src);
			}

			// make sure the product ends up in the caller's object
			if (_tempptr != src[0])
			{
				// After an odd number of rounds the sum sits in the scratch object; it is copied
				// into the caller's object and the roles swapped back.
				copy(src[0], dest[0]);
				swap(src, dest);
			}
		}
		// Sign is negative exactly when the operand signs differ.
		if (x.positive ^ y.positive)
			dest[0].positive = false;
		else
			dest[0].positive = true;

		trim(dest[0]);
		if (dest[0] != target)
			copy(target, dest[0]);
	}

	/**
	 * Lowers wordCount past zero top words but never below one, so a zero value keeps one zero
	 * word.
	 */
	public static void trim(LargeInt x) throws QueryException
	{
		if (x.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		int idx;

		for (idx = x.wordCount - 1; idx > 0 && x.words[idx] == 0; --idx)
		{;
		}
		x.wordCount = idx + 1;
	}

	/**
	 * Exchanges the objects held in two one-element arrays; the numbers themselves are not
	 * touched.
	 */
	public static void swap(LargeInt[] x, LargeInt[] y)
	{
		LargeInt z = x[0];
		x[0] = y[0];
		y[0] = z;
	}

	/**
	 * A count below one is zero, and untrimmed zero words also count as zero because all words in
	 * range are scanned.
	 */
	public static boolean isZero(LargeInt t) throws QueryException
	{
		if (t.wordCount < 1 || ((t.wordCount == 1) && (t.words[0] == 0)))
			return true;

		if (t.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}

		for (int i = 0; i < t.wordCount; i++)
		{
			if (t.words[i] != 0)
				return false;
		}

		return true;
	}

	/**
	 * Uses a 0-based bit index, unlike getBit, and reports false for negative positions.
	 */
	public static boolean testBit(LargeInt t, int pos)
	{
		if (pos < 0)
			return false;
		return ((t.words[pos >>> 5]) & (1 << (pos & 31))) != 0;
	}

	/**
	 * Compares magnitudes only; the sign is ignored, and a larger wordCount is taken to mean a
	 * larger value, so inputs are expected to be trimmed.
	 */
	public static boolean isGreater(LargeInt x, LargeInt y) throws QueryException
	{
		if (x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}

		int smaller = x.wordCount;
		int larger = y.wordCount;
		if (smaller == larger)
		{
			// With equal counts, the scan stops at the highest differing word, or at word 0, which
			// alone decides the result.
			int idx = smaller - 1;
			while (idx > 0 && x.words[idx] == y.words[idx])
				--idx;
			return isUnsignedGreater(x.words[idx], y.words[idx]);
		}
		else
			return smaller > larger;
	}

	/**
	 * Word counts must match, so an untrimmed number compares unequal to its trimmed form; values
	 * differing only in sign are equal only when both are zero.
	 */
	public static boolean isEqual(LargeInt x, LargeInt y) throws QueryException
	{
		if (x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		if (x.wordCount != y.wordCount)
			return false;
		if ((x.positive ^ y.positive) && !(isZero(x) && isZero(y)))
			return false; // check signs--don't both have to be positive or negative,
  // but they have to be either identical or both zero
		for (int i = 0; i < x.wordCount; i++)
		{
			if (x.words[i] != y.words[i])
				return false;
		}

		return true;
	}

	/**
	 * Looks only at the lowest bit, so the sign does not matter.
	 */
	public static boolean isEven(LargeInt x)
	{
		if ((x.words[0] & 0x00000001) == 0)
			return true;

		return false;
	}

	/**
	 * The sign field keeps its previous value.
	 */
	public static void setZero(LargeInt x)
	{
		x.words[0] = 0;
		x.wordCount = 1;
		for (int i = 1; i < MAX_WORDS; i++)
		{
			x.words[i] = 0;
		}
	}

	/**
	 * Copies words, count and sign, then zeroes dst above the copied words so values left over
	 * from a larger number do not remain.
	 */
	public static void copy(LargeInt dst, LargeInt src) throws QueryException
	{
		if (src.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}

		System.arraycopy(src.words, 0, dst.words, 0, src.wordCount);
		dst.wordCount = src.wordCount;
		dst.positive = src.positive;
		for (int idx = dst.wordCount; idx < MAX_WORDS; ++idx)
			dst.words[idx] = 0;
	}

	// returns the number of significant bits of x
	public static int trailingZeros(LargeInt x) throws QueryException
	{
		// Finds the highest non-zero word, not going below index 1, then counts shifts until that
		// word is empty; words[1] equal to 5 with two words gives 32 plus 3, that is 35, and zero
		// gives 0.
		if (x.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}

		int idx;
		for (idx = x.wordCount - 1; idx > 1 && x.words[idx] == 0; idx--)
		{;}
		int last_word = x.words[idx];
		int bits = idx << 5;
		while (isUnsignedGreater(last_word, 0))
		{
			last_word = last_word >>> 1;
			++bits;
		}
		return bits;
	}

	/**
	 * Moves every word up by count places and zero-fills the bottom, multiplying the magnitude by
	 * 2^(32*count).
	 */
	public static void shiftWords(LargeInt x, int count) throws QueryException
	{
		if ((x.wordCount + count) > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		if (count == 0)
		{
			return;
		}
		for (int idx = x.wordCount - 1; idx >= 0; --idx)
			x.words[count + idx] = x.words[idx];
		for (int idx = 0; idx < count; ++idx)
			x.words[idx] = 0;
		x.wordCount += count;
	}

	//quotient receives x mod y
	public static void divide(LargeInt x, LargeInt y, LargeInt quotient) throws
	QueryException
	{
		// Feeds the bits of x from the top into a running remainder that is doubled and reduced by
		// y whenever it exceeds or equals it; for 13 and 5 the remainder goes 1, 3, 6 to 1, then
		// 3.
		if (x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		if (isZero(y))
		{
			throw new QueryException(DIVISION_BY_ZERO_MESSAGE);
		}
		LargeInt temp = new LargeInt();
		setZero(quotient);
		quotient.positive = true;
		// getBit is 1-based, so the loop runs from the bit length of x down to 1.
		for (int i = trailingZeros(x); i >= 1; i--)
		{
			shiftLeftOne(quotient);
			quotient.words[0] = quotient.words[0] | getBit(x, i);
			if (isGreater(quotient, y))
			{
				subtract(quotient, y, temp);
				copy(quotient, temp);
			}
			else
			{
				if (isEqual(quotient, y))
				{
					setZero(quotient);
				}
			}
		}
	}

	//RESULT = x * n;
	public static void multiplySmall(LargeInt x, int n, LargeInt result) throws
	QueryException
	{

		// Multiplies the magnitude by n read as unsigned, carrying the high half of each 64-bit
		// product into the next word.
		if (x.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		int carry = 0;
		long l = 0;
		for (int idx = 0; idx < x.wordCount; ++idx)
		{
			l = ((long) x.words[idx] & 0xFFFFFFFFL) *
					((long) n & 0xFFFFFFFFL) + (((long) carry) & 0xFFFFFFFFL);
			// The largest product plus carry, about 2^64, exceeds the signed long range, so a
			// negative l also signals a carry; the unsigned shift still yields the right carry.
			if (l > 4294967295L || l < 0)
			{
				carry = (int) (l >>> 32);
				l &= 0xFFFFFFFFL;
			}
			else
				carry = 0;

			result.words[idx] = (int) l;
		}

		// add a last carry word on the end of result
		if (carry != 0)
		{
			if (x.wordCount >= (MAX_WORDS))
			{
				throw new QueryException(TOO_LARGE_MESSAGE);
			}
			result.words[x.wordCount] = carry;
			result.wordCount = x.wordCount + 1;
		}
		else
			result.wordCount = x.wordCount;
		// Drops zero top words, which appear when n is zero.
		int idx;
		for (idx = result.wordCount - 1; idx > 0 && result.words[idx] == 0; --idx)
		{
		;}
		result.wordCount = idx + 1;
	}

	//result= x^e (mod modulus);
	public static void modPow(LargeInt x, LargeInt e, LargeInt modulus,
							  LargeInt result) throws QueryException
	{
		// Computes the power with Montgomery multiplication: x is mapped to x*R mod modulus with R
		// = 2^(32*s), the exponent is processed from its second-highest bit down by squaring and
		// multiplying, and a final multiplication by one maps back.
		if (x.wordCount > MAX_WORDS || e.wordCount > MAX_WORDS ||
   modulus.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		if (isZero(modulus))
		{
			throw new QueryException(DIVISION_BY_ZERO_MESSAGE);
		}
		// Montgomery reduction needs an odd modulus, so an even one returns with result unchanged.
		if (isEven(modulus))
			return;
		LargeInt[] acc =  new LargeInt[1];
		LargeInt[] g1 = new LargeInt[1];
		LargeInt R =  new LargeInt();
		acc[0] = new LargeInt();
		g1[0] = new LargeInt();
		LargeInt _tempPtr = new LargeInt();
		// R first holds 2^32, so gcdExtended works with the lowest modulus word and 2^32.
		R.wordCount = 2;
		R.words[0] = 0;
		R.words[1] = 1;
		acc[0].words[0] = modulus.words[0];
		gcdExtended(acc[0], R, _tempPtr, g1[0]);
		// -1 - g + 1 is just -g in 32-bit arithmetic, the per-word factor montgomeryMultiply
		// applies.
		int m0Inv = -1 - (g1[0].words[0]) + 1;
		int s = modulus.wordCount;
		// R is then rebuilt as 2^(32*s), one word beyond the modulus length.
		R.wordCount = s + 1;
		R.words[R.wordCount - 1] = 1;
		for (int idx = 0; idx < s; ++idx)
			R.words[idx] = 0;
		for (int idx = x.wordCount; idx < s; ++idx)
			x.words[idx] = 0;
		// Three steps give the Montgomery form of x: R mod modulus, times x, reduced again.
		divide(R, modulus, acc[0]);// a = R mod modulus;
		multiply(acc[0], x, g1[0]); // g[1] = R * g;
		divide(g1[0], modulus, _tempPtr); // g[1] = g[1] mod modulus;
		for (int idx = _tempPtr.wordCount; idx < s; ++idx)
			_tempPtr.words[idx] = 0;
		// montgomeryMultiply indexes words 0 to s-1 of both inputs, so the value is zero-padded to
		// exactly s words.
		_tempPtr.wordCount = s;
		copy(acc[0], _tempPtr); // g[0] = g;
		// Each round squares into g1[0]; a set bit multiplies by the Montgomery form of x into
		// acc[0], otherwise the swap moves the square into acc[0].
		for (int idx = trailingZeros(e) - 1; idx >= 1; --idx)
		{
			montgomeryMultiply(acc[0], acc[0], modulus, m0Inv, s, g1[0]); // g1[0]=g0^2
			if (getBit(e, idx) == 1)
				montgomeryMultiply(g1[0], _tempPtr, modulus, m0Inv, s, acc[0]); // acc[0]=g1[0]*g
			else
				swap(acc, g1);
		}
		// Multiplying by plain one divides by R once, taking the accumulator out of Montgomery
		// form.
		g1[0].wordCount = 1;
		g1[0].words[0] = 1;
		for (int i = 1; i < s; i++)
			g1[0].words[i] = 0;
		montgomeryMultiply(acc[0], g1[0], modulus, m0Inv, s, result);
		trim(result);
	}

	// binary extended gcd: _g receives gcd(a, b), _f the coefficient of a,
	// made non-negative by adding b
	public static void gcdExtended(LargeInt a, LargeInt b, LargeInt _g,
								   LargeInt _f) throws QueryException
	{

		// Binary extended gcd: common factors of two are pulled into a power-of-two multiplier,
		// then the two odd-reduced values are halved and subtracted while their coefficient pairs
		// follow each step.
		if (b.wordCount > MAX_WORDS || a.wordCount > MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		if (isZero(b) || isZero(a))
		{
			throw new QueryException(DIVISION_BY_ZERO_MESSAGE);
		}
		LargeInt cm = new LargeInt();
		LargeInt cs = new LargeInt();
		LargeInt C0 = new LargeInt();
		LargeInt D = new LargeInt();
		LargeInt gcd = new LargeInt();
		LargeInt coeff = new LargeInt();
		LargeInt[] tmp_0 = new LargeInt[1];
		LargeInt[] E = new LargeInt[1];
		LargeInt[] C = new LargeInt[1];
		LargeInt[] ds0 = new LargeInt[1];
		LargeInt[] ds1 = new LargeInt[1];
		LargeInt[] tmp_3 = new LargeInt[1];
		tmp_0[0] = new LargeInt();
		E[0] = new LargeInt();
		C[0] = new LargeInt();
		ds0[0] = new LargeInt();
		ds1[0] = coeff;
		copy(cm, b);
		copy(cs, a);
		tmp_3[0] = gcd;
		tmp_3[0].wordCount = 1;
		tmp_3[0].words[0] = 1;
		// remove common factors of two
		while (isEven(cm) && isEven(cs))
		{
			shiftRightOne(cm);
			shiftRightOne(cs);
			// tmp_3[0] collects the shared power of two, which later multiplies the odd part of
			// the gcd.
			shiftLeftOne(tmp_3[0]);
		}
		copy(C0, cm);
		copy(D, cs);
		setZero(C[0]);
		setZero(ds0[0]);
		ds1[0].wordCount = 1;
		ds1[0].words[0] = 1;
		// The loop ends only through the return once C0 reaches zero.
		while (true)
		{
			while (isEven(C0))
			{
				shiftRightOne(C0);
				// When a coefficient pair is not both even, adding cs and subtracting cm first
				// makes them even so the halving stays exact.
				if (isEven(E[0]) && isEven(C[0]))
				{
					shiftRightOne(E[0]);
					shiftRightOne(C[0]);
				}
				else
				{
					// E = (E + cs) / 2; C = (C - cm) / 2
					add(E[0], cs, tmp_0[0]);
					swap(E, tmp_0);
					shiftRightOne(E[0]);
					subtract(C[0], cm, tmp_0[0]);
					swap(C, tmp_0);
					shiftRightOne(C[0]);
				}
			}
			while (isEven(D))
			{
				shiftRightOne(D);
				if (isEven(ds0[0]) && isEven(ds1[0]))
				{
					shiftRightOne(ds0[0]);
					shiftRightOne(ds1[0]);
				}
				else
				{
  						// ds0 = (ds0 + cs) / 2; ds1 = (ds1 - cm) / 2
					add(ds0[0], cs, tmp_0[0]);
					swap(ds0, tmp_0);
					shiftRightOne(ds0[0]);
					subtract(ds1[0], cm, tmp_0[0]);
					swap(ds1, tmp_0);
					shiftRightOne(ds1[0]);
				}
			}
			// The smaller value is subtracted from the larger, with the same update applied to its
			// coefficients.
			if ((isGreater(C0, D)) | (isEqual(C0, D)))
			{
				subtract(C0, D, C0);
				subtract(E[0], ds0[0], tmp_0[0]);
				swap(E, tmp_0);
				subtract(C[0], ds1[0], tmp_0[0]);
				swap(C, tmp_0);
			}
			else
			{
				subtract(D, C0, D); /* D -= C0 */
				subtract(ds0[0], E[0], tmp_0[0]);
				swap(ds0, tmp_0);
				subtract(ds1[0], C[0], tmp_0[0]);
				swap(ds1, tmp_0);
			}
			// Once C0 is zero, D holds the odd part of the gcd.
			if (isZero(C0))
			{
				multiply(tmp_3[0], D, tmp_0[0]);
				swap(tmp_3, tmp_0);
				if (tmp_3[0] != gcd)
					gcd = tmp_3[0];
				// b is added until the coefficient is non-negative.
				while (!ds1[0].positive)
				{
					add(ds1[0], b, tmp_0[0]);
					swap(tmp_0, ds1);
				}
				if (coeff != ds1[0])
					coeff = ds1[0];
				copy(_g, gcd);
				copy(_f, coeff);
				return;
			}
		}
	}

	//C=A*B * R^-1 (MODULUS), R = 2^(32 * line);
	public static void montgomeryMultiply(LargeInt A, LargeInt B,
   LargeInt _Modulus, int _m0Inv,
   int line, LargeInt C) throws QueryException
	{
		// Word-by-word Montgomery product over line words: for each word of A, m_i is chosen so
		// the running sum is divisible by 2^32, and that sum is shifted down one word as it is
		// formed.
		if (A.wordCount > MAX_WORDS || B.wordCount > MAX_WORDS ||_Modulus.wordCount > MAX_WORDS || line >= MAX_WORDS)
		{
			throw new QueryException(TOO_LARGE_MESSAGE);
		}
		if (isZero(_Modulus))
		{
			throw new QueryException(DIVISION_BY_ZERO_MESSAGE);
		}
    int idx;
		// C is cleared before A and B are read, so C must be a different object from both.
		for (idx = 0; idx < line + 1; idx++)
			C.words[idx] = 0;
		int A_i = B.words[0];
		for (int i = 0; i < line; ++i)
		{
			// In 32-bit arithmetic, m_i times the low modulus word cancels the low word of C plus
			// A[i]*B[0].
			int m_i = (C.words[0] + (A.words[i]) * A_i) * _m0Inv;
			int lo = 0, hi = 0;
			long ll, lh, sum;
			ll = (((long) A.words[i]) & 0xFFFFFFFFL) *
					(((long) B.words[0]) & 0xFFFFFFFFL);
			lh = (((long) m_i) & 0xFFFFFFFFL) *
					(((long) _Modulus.words[0]) & 0xFFFFFFFFL);
			// The low word of this first sum drops away, so only its carry is kept, split into lo
			// and hi.
			sum = (((ll & 0xFFFFFFFFL) + (lh & 0xFFFFFFFFL) + (((long) C.words[0]) &
					0xFFFFFFFFL) +
					((long) lo & 0x00000000FFFFFFFFL)) >>> 32L) +
					(ll >>> 32L) + (lh >>> 32L) + ((long) hi & 0x00000000FFFFFFFFL);
			lo = (int) sum;
			hi = (int) (sum >>> 32L);
			for (int j = 1; j < line; ++j)
			{ // same as before, with B,M being the j'th word of the number
				ll = (((long) A.words[i]) & 0xFFFFFFFFL) *
						(((long) B.words[j]) & 0xFFFFFFFFL);
				lh = (((long) m_i) & 0xFFFFFFFFL) *
						(((long) _Modulus.words[j]) & 0xFFFFFFFFL);
				sum = (ll & 0xFFFFFFFFL) + (lh & 0xFFFFFFFFL) +
						(((long) C.words[j]) & 0xFFFFFFFFL) +
						(((long) lo) & 0xFFFFFFFFL);
				// Storing word j at j-1 performs the division by 2^32 for this round.
				C.words[j - 1] = (int) sum;
				sum = (sum >>> 32L) + (ll >>> 32L) + (lh >>> 32L) +
												  (((long) hi) & 0x00000000FFFFFFFFL);
				lo = (int) sum;
				hi = (int) (sum >>> 32L);
			}
			// The top carries fold into the highest two words of C.
			long l = ((((long) C.words[line]) & 0x00000000FFFFFFFFL) +
					(((long) lo & 0x00000000FFFFFFFFL)
					 ));
			C.words[line - 1] = (int) (l);
			C.words[line] = (int) ((l >>> 32L) +
									 (((long) hi) & 0x00000000FFFFFFFFL));
		}
		C.wordCount = line + 1;
		trim(C);
		if (isGreater(C, _Modulus)) // final reduction
			subtract(C, _Modulus, C);
		// After the final reduction wordCount is reset to line, so the result stays padded for the
		// next multiplication.
		C.wordCount = line;
	}

	/**
	 * Flipping the signed comparison once for each negative operand gives the unsigned order; for
	 * x = -1 and y = 1, false XOR true XOR false yields true.
	 */
	public static boolean isUnsignedGreater(int x, int y)
	{
		return ((x) > (y)) ^ ((x) < 0) ^ ((y) < 0);
	}

	public static boolean isUnsignedLess(int x, int y)
	{
		return ((x) < (y)) ^ ((x) < 0) ^ ((y) < 0);
	}

	//Variable declarations
	public int[] words = new int[MAX_WORDS];
	/**
	 * Number of words in use, at least one after trim; words lists the magnitude from the least
	 * significant word up.
	 */
	public int wordCount;
	/**
	 * Sign flag, kept apart from the magnitude; a zero value may carry either sign.
	 */
	public boolean positive;
	public boolean flag;
	/**
	 * Capacity of every instance, 768 words or 24576 bits; checks against it raise
	 * TOO_LARGE_MESSAGE.
	 */
	public static short MAX_WORDS = 768;
	public static String TOO_LARGE_MESSAGE = "Number too large";
	public static String DIVISION_BY_ZERO_MESSAGE = "Division by zero";
	/**
	 * Shared instance holding one, added by increment.
	 */
	public static LargeInt ONE = new LargeInt();
}
