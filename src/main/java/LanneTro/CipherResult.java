/*
 * Arbitrary-precision signed integers held as fixed arrays of capacity 32-bit words plus a sign
 * flag that is true for non-negative values. Operations are static methods that write into a
 * result object the caller supplies, so callers allocate and reuse the values. One-bit shifts and
 * single-word add and multiply are the building blocks for full add, subtract and word-by-word
 * multiply; add and subtract call each other for mixed signs, flipping and then restoring their
 * inputs' flags. Division keeps only the remainder, and modInverse runs a binary extended Euclid
 * on top of these routines. Most methods check word counts against capacity and throw
 * CryptoException2 rather than write past the array.
 */
package LanneTro;

public class CipherResult
{
	/**
	 * Length of the words array given to each new value, and the bound that the overflow checks
	 * compare word counts and indexes against.
	 */
	public static short capacity = 768;
	/**
	 * Texts passed to CryptoException2 when a result would not fit in capacity words, or when a
	 * divisor or modulus is zero.
	 */
	public static String overflowMessage = "Number too large";
	public static String divByZeroMessage = "Division by zero";
	// Words of the magnitude in little-endian order.
	// [0] = least significant word. [wordCount-1] = most significant word. (words after wordCount are not important)
	public int[] words;

	// number of words used
	public int wordCount;

	// sign flag: true for non-negative values, false for negative ones
	public boolean negative;

	public boolean overflow;

	/**
	 * Shared value built by the default constructor, so it holds 1 with the non-negative flag set.
	 */
	public static CipherResult ONE = new CipherResult();

	// new values start at 1
	public CipherResult()
	{
		// Each value owns a full capacity-sized array, so changes in wordCount never reallocate,
		// and a write at index wordCount stays in bounds while wordCount is below capacity.
		this.words = new int[capacity];
		words[0] = 1;
		wordCount = 1;
		negative = true;
		overflow = false;
	}

	// fills the value with numwords random words
	public static void randomize(CipherResult temp, int numwords) throws CryptoException2
	{
		// Words from numwords up to capacity are zeroed at the end, so numwords must leave room
		// inside the array.
		if (numwords >= capacity)
			throw new CryptoException2(overflowMessage);

		// the random source gives 4 bytes at a time, so fetch them in chunks
		ByteSink5 secRand = CryptoUtils3.getSecureRandom("RNG");
		byte[] tmpbuf = new byte[4];
		for (int i = 0; i < numwords; i++)
		{
			CryptoUtils3.fillRandom(secRand, tmpbuf);
			temp.words[i] = ByteUtils.toInt(tmpbuf);
		}

		// wordCount is set to numwords without trimming, so a random top word of zero still counts
		// toward the length.
		temp.wordCount = numwords;
		temp.negative = true;
		for (int i = temp.wordCount; i < capacity; i++)
			temp.words[i] = 0;
	}

	/**
	 * Reads the whole array as one big-endian unsigned magnitude and marks the result
	 * non-negative.
	 */
	public static void fromBytes(byte[] data, CipherResult g) throws CryptoException2
	{
		fromBytesRange(data, 0, data.length, g);
	}

	// reads a big-endian byte range
	public static void fromBytesRange(byte[] data, int offset, int len, CipherResult g) throws CryptoException2
	{
		if ((len >>> 2) > capacity)
			throw new CryptoException2(overflowMessage);

		g.negative = true;
		g.wordCount = len >> 2;
		// pos counts the bytes not yet read, from the end of the range: the last four bytes form
		// words[0], the four before them words[1], and so on. For example, six bytes b0..b5 give
		// words[0] = b2b3b4b5 and leave pos at 2.
		int pos = len;
		for (int i = 0; i < g.wordCount; i++)
		{
			g.words[i] = (data[offset + pos - 4] & 0xFF) << 24 |
				(data[offset + pos - 3] & 0xFF) << 16 |
				(data[offset + pos - 2] & 0xFF) << 8 |
				(data[offset + pos - 1] & 0xFF);
			pos -= 4;
		}

		// The 1 to 3 leading bytes left over fill a partial top word from its low byte upward as
		// shift grows by 8; with the six bytes above, words[1] becomes b0 << 8 | b1.
		if (pos > 0)
		{
			g.wordCount++;
			g.words[g.wordCount - 1] = 0;
			int shift = 0;
			while (pos > 0)
			{
				g.words[g.wordCount - 1] |= (g.words[g.wordCount - 1] |= (data[offset + pos - 1] & 0xFF) << shift);
				pos--;
				shift += 8;
			}
		}

		// Leading zero words are dropped but one word always stays, so a range of all zero bytes
		// ends as wordCount 1 holding 0.
		while (g.words[g.wordCount - 1] == 0 && g.wordCount > 1)
			g.wordCount--;
	}

	// bit is 1 based. Do NOT pass in 0
	public static int getBit(CipherResult result, int bitAmount)
	{
		// (bitAmount - 1) >> 5 picks the word and the low five bits pick the position; for example
		// bitAmount 33 reads bit 0 of words[1].
		return (result.words[(bitAmount - 1) >> 5] >>> ((bitAmount - 1) & 31)) & 1;
	}

	// bit is 0 based
	public static void setBit(CipherResult result, int bitAmount, boolean value) throws CryptoException2
	{
		if (result.wordCount > capacity || (bitAmount >>> 5) >= capacity)
			throw new CryptoException2(overflowMessage);

		if (value)
			result.words[bitAmount >>> 5] |= (1 << (bitAmount & 0x1F));
		else
			result.words[bitAmount >>> 5] &= ~(1 << (bitAmount & 0x1F));

		// Setting or clearing a bit above the current top word extends wordCount to reach it, for
		// example bitAmount 40 gives at least 2 words; clearing bits never shrinks wordCount.
		if ((bitAmount >>> 5) >= result.wordCount)
			result.wordCount = (bitAmount >>> 5) + 1;
	}

	// shifts left by one bit, in place
	public static void shiftLeft(CipherResult val) throws CryptoException2
	{
		// One spare word past wordCount is needed to catch the bit carried out of the top word.
		if (val.wordCount >= capacity)
			throw new CryptoException2(overflowMessage);

		// The spare word is cleared first so the loop's top step receives only the old top word's
		// high bit.
		val.words[val.wordCount] = 0;
		for (int i = val.wordCount; i >= 1; i--)
			val.words[i] = (val.words[i] << 1) | (val.words[i - 1] >>> (32 - 1));
		val.words[0] = val.words[0] << 1;

		// wordCount grows only when the old top word's high bit was set; for example {0x80000000}
		// becomes {0, 1}.
		if (val.words[val.wordCount] != 0)
			val.wordCount++;
	}

	// unlike the other shift methods in this class, this one does NOT modify 'amount'.
	public static void shiftLeftInto(CipherResult amount, int shiftamount, CipherResult sum) throws CryptoException2
	{
		// The shift splits into whole words and leftover bits; 37 gives 1 word and 5 bits.
		int singleWords = shiftamount >>> 5;
		int singleBits = shiftamount % 32;

		// The result may need the shifted words plus one more for bits carried past the top word.
		if (singleWords + amount.wordCount + 1 > capacity)
			throw new CryptoException2(overflowMessage);

		// Bits are consumed by shifting a copy right until it is zero, which is how amount itself
		// stays unchanged.
		CipherResult work = new CipherResult();
		copy(work, amount);
		// Clears every word the result can occupy, because bits are ORed in below and old contents
		// of sum would survive.
		for (int i = 0; i < singleWords + amount.wordCount + 1; i++)
			sum.words[i] = 0;

		int j = 0;
		while (!isZero(work))
		{
			int bit = work.words[0] & 1;
			// Bit j of amount lands at bit j + shiftamount, and index0 is one past the target
			// word, hence the -1 below; with shiftamount 37, j = 30 gives index1 35, which wraps
			// to bit 3 of words[2].
			int index0 = (j >>> 5) + singleWords + 1;
			int index1 = j % 32 + singleBits;
			if (index1 >= 32)
			{
				index1 -= 32;
				index0++;
			}

			sum.words[index0 - 1] |= bit << index1;

			shiftRight(work);
			j++;
		}

		// Sets the largest possible length and lets trim drop the leading zero words; the sign
		// flag of sum is left as it was.
		sum.wordCount = amount.wordCount + singleWords + 1;
		trim(sum);
	}

	// shifts right by one bit, in place
	public static void shiftRight(CipherResult val) throws CryptoException2
	{
		if (val.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		// Clears the word past the top so the top word shifts in a zero.
		val.words[val.wordCount] = 0;
		for (int i = 0; i < val.wordCount; i++)
			val.words[i] = (val.words[i] >>> 1) | (val.words[i + 1]) << (31);

		// A one-bit shift can empty at most the top word, so one check keeps the length trimmed; 1
		// becomes 0 with wordCount 1.
		if (val.words[val.wordCount - 1] == 0 && val.wordCount > 1)
			val.wordCount--;
	}

	/**
	 * i is added as an unsigned word to the magnitude; the sign flag of sum is not touched.
	 */
	public static void addInt(CipherResult a, int i, CipherResult sum) throws CryptoException2
	{
		if (a.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		sum.wordCount = a.wordCount;
		if (sum.wordCount == 0)
			return;

		// Word 0 carries out when its unsigned value exceeds 0xFFFFFFFF minus i; the int addition
		// below then wraps to the low 32 bits.
		if ((a.words[0] & 0xFFFFFFFFL) > (0xFFFFFFFFL - (i & 0xFFFFFFFFL)))
		{
			sum.words[0] = a.words[0] + i;
			int j = 1;
			// The carry ripples through words that are all ones, turning each to zero.
			while (j < a.wordCount && a.words[j] == -1)
				sum.words[j++] = 0;

			if (j < a.wordCount)
			{
				sum.words[j] = a.words[j] + 1;
				j++;
				for (; j < a.wordCount; j++)
					sum.words[j] = a.words[j];
			}
			else
			{
				// If every upper word was all ones, the carry becomes a new top word of 1; for
				// example {0xFFFFFFFF} + 1 gives {0, 1}.
				if (sum.wordCount >= capacity)
					throw new CryptoException2(overflowMessage);

				sum.words[j] = 1;
				sum.wordCount++;
			}
		}
		else
		{
			// No carry, so only word 0 changes and the rest are copied across.
			sum.words[0] = a.words[0] + i;
			for (int j = 1; j < a.wordCount; j++)
				sum.words[j] = a.words[j];
		}
	}

	// rhs is treated as unsigned. ignores the 'negative' flag
	public static void multiplyInt(CipherResult lhs, int rhs, CipherResult result) throws CryptoException2
	{
		if (lhs.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		// phi carries the high 32 bits of each word product into the next word.
		long phi = 0;
		for (int i = 0; i < lhs.wordCount; i++)
		{
			// The largest value, (2^32-1)^2 + (2^32-1) = 2^64 - 2^32, does not fit a signed long,
			// so the phi0 < 0 test catches that case and >>> still yields the right carry.
			long phi0 = (lhs.words[i] & 0xFFFFFFFFL) * (rhs & 0xFFFFFFFFL) + (phi & 0xFFFFFFFFL);
			if (phi0 > 0xFFFFFFFFL || phi0 < 0)
			{
				phi = phi0 >>> 32;
				phi0 &= 0xFFFFFFFFL;
			}
			else
			{
				phi = 0;
			}
			result.words[i] = (int)phi0;
		}

		// A nonzero final carry becomes a new top word.
		if (phi != 0)
		{
			if (lhs.wordCount >= capacity)
				throw new CryptoException2(overflowMessage);

			result.words[lhs.wordCount] = (int)phi;
			result.wordCount = lhs.wordCount + 1;
		}
		else
			result.wordCount = lhs.wordCount;

		// trim
		int msw = result.wordCount - 1;
		// Trimming stops at word 0, so rhs 0 gives wordCount 1 holding 0.
		while (msw > 0 && result.words[msw] == 0)
			msw--;

		result.wordCount = msw + 1;
	}

	// signed addition using the 'negative' flag
	public static void add(CipherResult lhs, CipherResult rhs, CipherResult sum) throws CryptoException2
	{
		if (lhs.wordCount > capacity || rhs.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		// Mixed signs become a subtraction of magnitudes: lhs - |rhs|. rhs's flag is set to
		// non-negative for the call and restored afterwards, unless rhs is also the result, whose
		// flag subtract has just set.
		if (lhs.negative && !rhs.negative)
		{
			rhs.negative = true;
			subtract(lhs, rhs, sum);
			if (rhs != sum)
				rhs.negative = false;
		}
		else if (!lhs.negative && rhs.negative)
		{
			// Here lhs is negative, so the sum is rhs - |lhs|, with lhs's flag handled the same
			// way.
			lhs.negative = true;
			subtract(rhs, lhs, sum);
			if (lhs != sum)
				lhs.negative = false;
		}
		else
		{
			// Swaps the operands so lhs has at least as many words, letting the loops walk rhs's
			// words and then carry through lhs's extra words.
			if (lhs.wordCount < rhs.wordCount)
			{
				add(rhs, lhs, sum);
				return;
			}

			long phi = 0;
			sum.negative = lhs.negative;
			for (int i = 0; i < rhs.wordCount; i++)
			{
				// Two words plus a carry are at most 2^33 - 1, so a long holds the sum; each index
				// is read before it is written, so sum may be lhs or rhs.
				long phi0 = (lhs.words[i] & 0xFFFFFFFFL) + (rhs.words[i] & 0xFFFFFFFFL) + (phi & 0xFFFFFFFFL);
				if (phi0 > 0xFFFFFFFFL)
				{
					phi0 -= 0x100000000L;
					phi = 1;
				}
				else
					phi = 0;

				sum.words[i] = (int)phi0;
			}

			for (int i = rhs.wordCount; i < lhs.wordCount; i++)
			{
				long phi0 = (lhs.words[i] & 0xFFFFFFFFL) + (phi & 0xFFFFFFFFL);
				if (phi0 > 0xFFFFFFFFL)
				{
					phi0 -= 0x100000000L;
					phi = 1;
				}
				else
					phi = 0;

				sum.words[i] = (int)phi0;
			}

			// A final carry adds a new top word; for example {0xFFFFFFFF} + {1} gives {0, 1}.
			if (phi > 0)
			{
				if (lhs.wordCount >= capacity)
					throw new CryptoException2(overflowMessage);

				sum.words[lhs.wordCount] = 1;
				sum.wordCount = lhs.wordCount + 1;
			}
			else
				sum.wordCount = lhs.wordCount;

			// Both signs agree in this branch, so the sum takes their shared sign.
			if (lhs.negative || rhs.negative)
				sum.negative = true;
			else
				sum.negative = false;
		}
	}

	// signed subtraction using the 'negative' flag
	public static void subtract(CipherResult lhs, CipherResult rhs, CipherResult sum) throws CryptoException2
	{
		if (lhs.wordCount > capacity || rhs.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		// lhs negative and rhs non-negative: the result is -(|lhs| + rhs), found by adding
		// magnitudes and then marking the sum negative.
		if (!lhs.negative && rhs.negative)
		{
			lhs.negative = true;
			add(lhs, rhs, sum);
			lhs.negative = false;
			sum.negative = false;
		}
		else if (lhs.negative && !rhs.negative)
		{
			rhs.negative = true;
			add(lhs, rhs, sum);
			rhs.negative = false;
			sum.negative = true;
		}
		else if (!lhs.negative && !rhs.negative)
		{
			// flip both signs, then subtract in reverse order
			lhs.negative = true;
			// Both negative: lhs - rhs equals |rhs| - |lhs|, so the magnitudes are subtracted in
			// reverse, and flags are restored on any input that is not also the result.
			rhs.negative = true;
			subtract(rhs, lhs, sum);
			if (rhs != sum)
				rhs.negative = false;

			if (lhs != sum)
				lhs.negative = false;
		}
		else
		{
			// Both non-negative: isGreater compares magnitudes only, so a larger rhs gives the
			// negative of rhs - lhs; for example 3 - 5 gives 2 flagged negative.
			if ((isGreater(rhs, lhs)) && !isEqual(rhs, lhs))
			{
				subtract(rhs, lhs, sum);
				sum.negative = false;
			}
			else
			{
				// Borrow subtraction with lhs at least rhs; rhs words past its length count as 0.
				int phi = 0;
				for (int i = 0; i < lhs.wordCount; i++)
				{
					int r = 0;
					if (i + 1 > rhs.wordCount)
						r = 0;
					else
						r = rhs.words[i];

					long phi0 = (lhs.words[i] & 0xFFFFFFFFL) - (r & 0xFFFFFFFFL) - (phi & 0xFFFFFFFFL);
					// A borrow is needed when the lhs word is below the rhs word plus the incoming
					// borrow, and adding 2^32 then gives the wrapped difference.
					if ((lhs.words[i] & 0xFFFFFFFFL) < (r & 0xFFFFFFFFL) + (phi & 0xFFFFFFFFL))
					{
						phi0 += 0x100000000L;
						phi = 1;
					}
					else
					{
						phi = 0;
					}

					sum.words[i] = (int)phi0;
				}

				sum.wordCount = lhs.wordCount;
				while (sum.words[sum.wordCount - 1] == 0 && sum.wordCount > 1)
					sum.wordCount--;

				sum.negative = true;
			}

			if (!lhs.negative && !rhs.negative)
				sum.negative = !sum.negative;
		}
	}

	// signed multiplication
	public static void multiply(CipherResult lhs, CipherResult rhs, CipherResult product) throws CryptoException2
	{
		if (lhs.wordCount > capacity || rhs.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		// A zero factor ends early; setZero leaves product's sign flag as it was.
		if (isZero(lhs) || isZero(rhs))
		{
			setZero(product);
			return;
		}

		// A result that is also a factor gets its product in a new object, copied into it at the end.
		CipherResult target = product;
		if (product == lhs || product == rhs)
			product = new CipherResult();
		CipherResult result = product;
		// Reorders so that lhs has the larger magnitude and the loop runs over the shorter rhs.
		if (isGreater(rhs, lhs) && !isEqual(lhs, rhs))
		{
			multiply(rhs, lhs, result);
		}
		else
		{
			CipherResult partial = new CipherResult();
			CipherResult[] next = new CipherResult[1];
			next[0] = new CipherResult();
			// current and next are one-element arrays so that swap can trade which object holds
			// the running total without copying it.
			CipherResult[] current = { product };
			CipherResult originalNext = next[0];
			setZero(current[0]);
			setZero(partial);
			setZero(next[0]);

			// add lhs * rhs.words[i], shifted by i words, alternating between the two buffers
			for (int i = 0; i < rhs.wordCount; i++)
			{
				// Each round adds lhs times one word of rhs, moved up i words; for rhs {r0, r1}
				// the total is lhs*r0 plus lhs*r1 shifted one word.
				multiplyInt(lhs, rhs.words[i], partial);
				shiftWords(partial, i);
				add(current[0], partial, next[0]);
				swap(current, next);
			}

			result = current[0];
			// After an odd number of rounds the total sits in the scratch object, so it is copied
			// into product and the references swapped back.
			if (originalNext != next[0])
			{
				// the sum ended in the scratch buffer; copy it into product
				copy(next[0], current[0]);
				swap(next, current);

				result = current[0];
			}
		}


		// Differing signs give a negative product, shown by a false flag.
		if (lhs.negative ^ rhs.negative)
			result.negative = false;
		else
			result.negative = true;

		trim(result);
		// A product that aliased a factor was built in a fresh object and is copied back here.
		if (result != target)
			copy(target, result);
	}

	// binary extended Euclidean algorithm: x receives the gcd of a and mod,
	// y the coefficient of a (its inverse modulo mod when the gcd is 1)
	public static void modInverse(CipherResult a, CipherResult mod, CipherResult x, CipherResult y) throws CryptoException2
	{
		if (mod.wordCount > capacity || a.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		if (isZero(mod) || isZero(a))
			throw new CryptoException2(divByZeroMessage);

		// Works on copies, so the halving steps below never change a or mod.
		CipherResult modReduced = new CipherResult();
		CipherResult aReduced = new CipherResult();
		CipherResult u = new CipherResult();
		CipherResult v = new CipherResult();
		CipherResult gResult = new CipherResult();
		CipherResult dResult = new CipherResult();
		CipherResult[] tmp = new CipherResult[1];
		CipherResult[] A = new CipherResult[1];
		CipherResult[] B = new CipherResult[1];
		CipherResult[] C = new CipherResult[1];
		CipherResult[] D = new CipherResult[1];
		CipherResult[] G = new CipherResult[1];
		tmp[0] = new CipherResult();
		// A starts at 1 from the constructor
		A[0] = new CipherResult();
		B[0] = new CipherResult();
		C[0] = new CipherResult();
		D[0] = dResult;
		copy(modReduced, mod);
		copy(aReduced, a);
		G[0] = gResult;
		// G collects 2^k for the k factors of two that a and mod share, and ends as the gcd once
		// multiplied by the final v.
		G[0].wordCount = 1;
		G[0].words[0] = 1;

		// remove common factors of two
		while (isEven(modReduced) && isEven(aReduced))
		{
			shiftRight(modReduced);
			shiftRight(aReduced);
			// For example a = 12 and mod = 8 leave G = 4 with the reduced values 3 and 2.
			shiftLeft(G[0]);
		}

		// The loop keeps A*modReduced + B*aReduced = u and C*modReduced + D*aReduced = v, starting
		// from A = D = 1 and B = C = 0.
		copy(u, modReduced);
		copy(v, aReduced);
		setZero(B[0]);
		setZero(C[0]);
		D[0].wordCount = 1;
		D[0].words[0] = 1;

		while (true)
		{
			// Halving u means halving A and B too; when either is odd, aReduced is first added to
			// A and modReduced taken from B, which leaves the invariant intact and makes the
			// halving exact.
			if (isEven(u))
			{
				shiftRight(u);
				if (isEven(A[0]) && isEven(B[0]))
				{
					shiftRight(A[0]);
					shiftRight(B[0]);
					continue;
				}

				add(A[0], aReduced, tmp[0]);
				swap(A, tmp);
				shiftRight(A[0]);
				subtract(B[0], modReduced, tmp[0]);
				swap(B, tmp);
				shiftRight(B[0]);
				continue;
			}

			// The same halving for v with C and D, repeated until v is odd.
			while (isEven(v))
			{
				shiftRight(v);
				if (isEven(C[0]) && isEven(D[0]))
				{
					shiftRight(C[0]);
					shiftRight(D[0]);
					continue;
				}

				add(C[0], aReduced, tmp[0]);
				swap(C, tmp);
				shiftRight(C[0]);
				subtract(D[0], modReduced, tmp[0]);
				swap(D, tmp);
				shiftRight(D[0]);
			}

			// The larger of u and v loses the smaller together with its coefficient pair, so one
			// of them shrinks each round; ties go to u, which then reaches zero.
			if (isGreater(u, v) | isEqual(u, v))
			{
				subtract(u, v, u);
				subtract(A[0], C[0], tmp[0]);
				swap(A, tmp);
				subtract(B[0], D[0], tmp[0]);
				swap(B, tmp);
			}
			else
			{
				subtract(v, u, v);
				subtract(C[0], A[0], tmp[0]);
				swap(C, tmp);
				subtract(D[0], B[0], tmp[0]);
				swap(D, tmp);
			}

			// When u reaches zero, v holds the odd part of the gcd and D is the coefficient of
			// aReduced in the invariant.
			if (isZero(u))
			{
				multiply(G[0], v, tmp[0]);
				swap(G, tmp);
				if (G[0] != gResult)
					gResult = G[0];

				// bring D into the non-negative range
				while (!D[0].negative)
				{
					add(D[0], mod, tmp[0]);
					swap(tmp, D);
				}

				if (dResult != D[0])
					dResult = D[0];

				copy(x, gResult);
				copy(y, dResult);
				return;
			}
		}
	}

	// Swaps the first elements of the two arrays.
	public static void swap(CipherResult[] left, CipherResult[] right)
	{
		CipherResult temp = left[0];
		left[0] = right[0];
		right[0] = temp;
	}

	public static boolean isZero(CipherResult val) throws CryptoException2
	{
		// wordCount 0, or a single zero word, is zero without a scan; otherwise any nonzero word
		// decides, so leading zero words and the sign flag do not matter.
		if (val.wordCount >= 1 && !(val.wordCount == 1 && val.words[0] == 0))
		{
			if (val.wordCount > capacity)
				throw new CryptoException2(overflowMessage);

			for (int i = 0; i < val.wordCount; i++)
			{
				if (val.words[i] != 0)
					return false;
			}
		}

		return true;
	}

	// bit is 0 based
	public static boolean testBit(CipherResult result, int bitAmount)
	{
		// A negative bit number reports false instead of indexing the array.
		if (bitAmount < 0)
			return false;

		return ((result.words[bitAmount >>> 5] & (1 << (bitAmount & 0x1F))) != 0);
	}

	public static boolean isGreater(CipherResult val1, CipherResult val2) throws CryptoException2
	{
		if (val1.wordCount > capacity || val2.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		// Compares magnitudes only and relies on trimmed lengths: more words means greater. With
		// equal lengths it finds the highest differing word, or word 0, and compares it unsigned,
		// so equal values give false.
		int val1wc = val1.wordCount;
		int val2wc = val2.wordCount;
		if (val1wc == val2wc)
		{
			int j = val1wc - 1;
			while (j > 0 && val1.words[j] == val2.words[j])
				j--;

			return isGreaterSigned(val1.words[j], val2.words[j]);
		}

		return val1wc > val2wc;
	}

	public static boolean isEqual(CipherResult val1, CipherResult val2) throws CryptoException2
	{
		if (val1.wordCount > capacity || val2.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		// Lengths are compared first, so a value with untrimmed leading zero words is not equal to
		// its trimmed form.
		if (val1.wordCount != val2.wordCount)
			return false;

		// Differing sign flags mean unequal unless both values are zero.
		if (val1.negative ^ val2.negative)
		{
			if (isZero(val1) && isZero(val2))
			{
				// ignore the sign for 0
			}
			else
				return false;
		}

		for (int i = 0; i < val1.wordCount; i++)
			if (val1.words[i] != val2.words[i])
				return false;

		return true;
	}

	public static boolean isEven(CipherResult val)
	{
		// Only the lowest bit of words[0] is read; the sign flag does not matter.
		if ((val.words[0] & 1) == 0)
			return true;

		return false;
	}

	public static void setZero(CipherResult result)
	{
		// Clears the whole array and sets the length to 1, leaving the sign flag unchanged.
		result.words[0] = 0;
		result.wordCount = 1;
		for (int i = 1; i < capacity; i++)
			result.words[i] = 0;
	}

	// copies other into dest
	public static void copy(CipherResult dest, CipherResult other) throws CryptoException2
	{
		if (other.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		// Only the used words are copied, then the rest of dest is zeroed so that later carries
		// and bit reads above wordCount see zeros.
		System.arraycopy(other.words, 0, dest.words, 0, other.wordCount);
		dest.wordCount = other.wordCount;
		dest.negative = other.negative;
		for (int i = dest.wordCount; i < capacity; i++)
			dest.words[i] = 0;
	}

	// number of significant bits
	public static int lowestSetBit(CipherResult arg) throws CryptoException2
	{
		if (arg.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		int lastindex0 = arg.wordCount - 1;
		while (lastindex0 > 1 && arg.words[lastindex0] == 0)
			lastindex0--;

		// Counts unsigned shifts until the top word is empty, on top of 32 per lower word; words
		// {x, 5} give 32 + 3 = 35, and a top word with its high bit set adds all 32.
		int w = arg.words[lastindex0];
		int phi = lastindex0 << 5;
		while (isGreaterSigned(w, 0))
		{
			w >>>= 1;
			phi++;
		}

		return phi;
	}

	// shifts left by whole words, in place
	public static void shiftWords(CipherResult arg, int shift) throws CryptoException2
	{
		// Words move from the top down so each is read before the shift overwrites it, then the
		// low words are zero-filled; {a, b} shifted by 2 gives {0, 0, a, b}.
		if (arg.wordCount + shift > capacity)
			throw new CryptoException2(overflowMessage);
		if (shift == 0)
			return;

		for (int i = arg.wordCount - 1; i >= 0; i--)
			arg.words[shift + i] = arg.words[i];
		for (int i = 0; i < shift; i++)
			arg.words[i] = 0;

		arg.wordCount += shift;
	}

	// compares two words as unsigned values: x > y
	public static boolean isGreaterSigned(int x, int y)
	{
		// XOR with each sign bit flips the signed result exactly when the signs differ, which
		// gives unsigned order; x = -1 (0xFFFFFFFF) and y = 1 give false ^ true ^ false = true.
		return ((x > y) ^ (x < 0) ^ (y < 0));
	}

	// compares two words as unsigned values: x < y
	public static boolean isLessSigned(int x, int y)
	{
		// Same sign-bit trick as isGreaterSigned, for less-than.
		return ((x < y) ^ (x < 0) ^ (y < 0));
	}

	// r receives a mod divisor
	public static void divide(CipherResult a, CipherResult divisor, CipherResult r) throws CryptoException2
	{
		if (a.wordCount > capacity || divisor.wordCount > capacity || divisor.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		if (isZero(divisor))
			throw new CryptoException2(divByZeroMessage);

		CipherResult tmptmp = new CipherResult();
		setZero(r);
		r.negative = true;
		// Standard long division algorithm
		int msb = lowestSetBit(a);
		for (int i = msb; i >= 1; i--)
		{
			// r doubles and takes a's next bit, then one subtraction brings it below divisor
			// again, since it was below divisor before doubling. For 13 (1101) mod 5, r runs 1, 3,
			// 6 to 1, then 3.
			shiftLeft(r);
			r.words[0] |= getBit(a, i);

			if (isGreater(r, divisor))
			{
				subtract(r, divisor, tmptmp);
				copy(r, tmptmp);
			}
			else if (isEqual(r, divisor))
			{
				setZero(r);
			}
		}

		return;
	}

	// shifts right by bitlen bits, in place
	public static void shiftRightBits(CipherResult val, int bitlen) throws CryptoException2
	{
		if (bitlen == 0)
			return;

		if (val.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		// The shift splits into whole words and leftover bits; 40 gives 1 word and 8 bits.
		int singleWords = bitlen >>> 5;
		int singleBits = bitlen & 31;
		// A shift past every word, or by exactly wordCount words, leaves zero.
		if (singleWords >= val.wordCount)
		{
			val.wordCount = 1;
			val.words[0] = 0;
			return;
		}

		if (singleBits == 0)
		{
			// With no leftover bits the words just move down.
			for (int i = 0; i < val.wordCount - singleWords; i++)
				val.words[i] = val.words[i + singleWords];

			val.wordCount -= singleWords;
		}
		else
		{
			// Each new word joins the high bits of its source word with the low bits of the next
			// word up; a shift of 8 on {w0, w1} gives {(w1 << 24) | (w0 >>> 8), w1 >>> 8}.
			for (int i = 0; i < val.wordCount - singleWords - 1; i++)
				val.words[i] = (val.words[i + singleWords + 1] << (32 - singleBits)) | (val.words[i + singleWords] >>> singleBits);

			val.words[val.wordCount - singleWords - 1] = val.words[val.wordCount - 1] >>> singleBits;

			// The top word can empty once its bits move down, which drops one more word from the
			// length.
			if (val.words[val.wordCount - singleWords - 1] == 0 && val.wordCount - singleWords > 1)
				val.wordCount = val.wordCount - singleWords - 1;
			else
				val.wordCount -= singleWords;
		}
	}

	// trims all leading zeroes
	public static void trim(CipherResult val) throws CryptoException2
	{
		if (val.wordCount > capacity)
			throw new CryptoException2(overflowMessage);

		// Stops at word 0, so zero ends with wordCount 1.
		int msw = val.wordCount - 1;
		while (msw > 0 && val.words[msw] == 0)	// discount zeroes
			msw--;

		val.wordCount = msw + 1;
	}
}
