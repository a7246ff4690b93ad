/*
 * Provides signed multi-word integer arithmetic in which each value is a fixed array of maxWords
 * 32-bit words, stored least significant first and read as unsigned, plus a separate sign flag and
 * a wordCount marking how many low words are in use. The static methods write into a result object
 * that the caller supplies, so callers keep preallocated BigNum instances, and several routines
 * accept a result that is also an input. Signed add and subtract call each other after temporarily
 * flipping operand signs, and multiply is built from multiplyWord, shiftWordsLeft and add. divide
 * reduces bit by bit. modPow combines divide, multiply, modInverse and montgomeryMultiply.
 * Exceeding maxWords is reported as CryptoException6 with tooLargeMessage.
 */
package GardeZa;

import java.math.BigInteger;

/**
 * A big number built from 32-bit words, least significant word first.
 */
public class BigNum 
{
	/**
	 * Capacity shared by every instance: each words array is allocated with this many entries, and
	 * operations check wordCount or target indexes against it before writing. 768 words is 24576
	 * bits.
	 */
	public static short maxWords = 768;
	public static String tooLargeMessage = "Number too large";
	public static String divByZeroMessage = "Division by zero";

	/**
	 * Shared value 1 that increment uses as its addend.
	 */
	public static BigNum ONE = new BigNum();

	/**
	 * Number of low words holding the magnitude. Comparisons and loops read only below it, and
	 * trimming keeps the top word nonzero except for zero itself, which has one word.
	 */
	public int wordCount = 1;
	/**
	 * Magnitude words, least significant first. Arithmetic widens each word with & 0xFFFFFFFFL so
	 * it is treated as unsigned.
	 */
	public int[] words = new int[maxWords];
	/**
	 * Sign flag, kept apart from the magnitude. Magnitude routines such as shifts, addWord and
	 * multiplyWord leave it untouched.
	 */
	public boolean positive = true;
	public boolean dirty = false;

	/**
	 * A new number holds the value 1. The rest of the array is zero from Java array allocation.
	 */
	public BigNum()
	{
		super();
		words[0] = 1;
		wordCount = 1;
		positive = true;
		dirty = false;
	}

	public void reset() { reset(this); }

	/**
	 * Restores the value 1 and clears every word above word 0, so stale high words cannot leak
	 * into later operations.
	 */
	public static void reset(BigNum theNum)
	{
		theNum.wordCount = 1;
		theNum.words[0] = 1;
		for(int i = 1; i < maxWords; i++) {
			theNum.words[i] = 0;
		}
		theNum.positive = true;
		theNum.dirty = false;
	}

	/**
	 * Fills the low wordCount words with 4 random bytes each, taken from the generator that
	 * CipherUtil.createHash("RNG") returns. It marks the value positive and zeroes every higher
	 * word. The top word may come out zero, and wordCount is not trimmed.
	 */
	public static void setRandom(BigNum theNum, int wordCount) throws CryptoException6
	{
		if(wordCount >= maxWords)
			throw new CryptoException6(tooLargeMessage);
		RandomGenerator RNG;
		try {
			// A failure to create the generator is rethrown as CryptoException6 with the same
			// message, so callers handle one exception type.
			RNG = CipherUtil.createHash("RNG");
		} catch (CryptoException3 ex) {
			throw new CryptoException6(ex.getMessage());
		}
		byte[] temp = new byte[4];
		for(int i = 0; i < wordCount; i++)  {
			CipherUtil.fillRandomFrom(RNG, temp);
			theNum.words[i] = ByteUtil.toInt(temp);
		}	
		theNum.wordCount = wordCount;
		theNum.positive = true;
		for(int i = theNum.wordCount; i < maxWords; i++) 
			theNum.words[i] = 0;	
	}

	public static BigInteger toBigInteger(BigNum theNum) throws CryptoException6
	{
		throw new CryptoException6("LintToBigInteger is not implement!");
	}
	public static void fromBigInteger(BigInteger theNum, BigNum result) 
		throws CryptoException6
	{
		throw new CryptoException6("BigIntegerToLInt is not implement!");
	}

	public static void fromBytes(byte[] bytes, BigNum result) throws CryptoException6 
	{
		fromBytes(bytes, 0, bytes.length, result);
	}
	/**
	 * Reads count bytes as a big-endian unsigned number. The last four bytes become words[0]. For
	 * example, with 6 bytes b0..b5, words[0] = b2b3b4b5 and the 2 leftover leading bytes form
	 * words[1] = b0b1.
	 */
	public static void fromBytes(byte[] bytes, int offset, int count, BigNum result)
		throws CryptoException6
	{
		// Bound check on the number of whole 4-byte words.
		if(((count)>>>2) > maxWords)
			throw new CryptoException6(tooLargeMessage);
		result.positive = true;
		result.wordCount = (count)>>2;
		int byteCount = count;
		for(int i = 0; i < result.wordCount; i++) {
			result.words[i] = (
					((bytes[offset+byteCount-4]&0xFF) << 24) |
					((bytes[offset+byteCount-3]&0xFF) << 16) |
					((bytes[offset+byteCount-2]&0xFF) << 8)  |
					((bytes[offset+byteCount-1]&0xFF))
					);
			byteCount -= 4;
		}
		// Leftover leading bytes, fewer than four, are packed into one extra top word. The byte
		// nearest the full words goes in at shift 0, and each earlier byte goes 8 bits higher.
		if(byteCount > 0) {
			result.wordCount++;
			result.words[result.wordCount-1] = 0;
			int shiftByte = 0;
			while (byteCount > 0) {
				result.words[result.wordCount-1] |=
					(result.words[result.wordCount-1]|(bytes[offset+byteCount-1]& 0xFF) << shiftByte);
				byteCount--;
				shiftByte += 8;
			}
		}
		// Drops leading zero words but keeps at least one, so input bytes of all zeros give a
		// one-word zero.
		while (result.words[result.wordCount-1] == 0 && result.wordCount > 1)
			result.wordCount--;
	}

	/**
	 * Bit positions are 1-based here: i = 1 is the lowest bit of words[0], and i = 33 is bit 0 of
	 * words[1]. The result is 0 or 1. divide and modPow rely on this numbering.
	 */
	public static int getBit(BigNum theNum, int i)
	{
		return (theNum.words[(i-1)>>5] >>> ((i-1)&31L)) & (int)1L;
	}

	// Set the nth bit of r to 0 or 1
	public static void setBit(BigNum r, int n, boolean v) throws CryptoException6
	{
		if ((r.wordCount > maxWords) || ((n>>>5) >= maxWords))
			throw new CryptoException6(tooLargeMessage);
		if (v)
			r.words[n>>>5] |= 1<<(n&31);
		else
			r.words[n>>>5] &= ~(1<<(n&31));

		if ((n>>>5) >= r.wordCount)
			r.wordCount = (n>>>5) + 1;
	}

	/**
	 * Adds 1 in place through add, so a negative value moves toward zero.
	 */
	public static void increment(BigNum theNum) throws CryptoException6
	{
		add(theNum, ONE, theNum);
	}

	/**
	 * Uses words[wordCount] as the slot for the bit carried out of the top, which is why wordCount
	 * must stay below maxWords. The loop runs downward so that each word reads its lower
	 * neighbour's top bit before that neighbour is shifted.
	 */
	public static void shiftLeftOne(BigNum theNum) throws CryptoException6
	{
		if (theNum.wordCount >= maxWords)
			throw new CryptoException6(tooLargeMessage);
		theNum.words[theNum.wordCount] = 0;
		for (int i = theNum.wordCount; i >= 1; i--)
			theNum.words[i] = (theNum.words[i]<<1) | (theNum.words[i-1]>>>31);
		theNum.words[0] = theNum.words[0]<<1;
		if (theNum.words[theNum.wordCount] != 0)
			theNum.wordCount++;
	}

	/**
	 * Splits the shift into whole words and leftover bits. For example, shift 37 gives shiftWords
	 * 1 and shiftBits 5. Words are moved from the top down so the shift can be done in place
	 * without overwriting words that are still unread.
	 */
	public static void shiftLeft(BigNum theNum, int shift) throws CryptoException6
	{
		if (shift == 0)
			return;

		int shiftWords = shift>>>5, shiftBits = shift&31;

		if (theNum.wordCount + shiftWords >= maxWords)
			throw new CryptoException6(tooLargeMessage);

		if (shiftBits == 0)
		{
			for (int i = theNum.wordCount-1; i >= 0; i--)
				theNum.words[i+shiftWords] = theNum.words[i];
			for (int i = shiftWords-1; i >= 0; i--)
				theNum.words[i] = 0;
			theNum.wordCount += shiftWords;
		}
		else
		{
			// The top shiftBits bits of the old top word move into a new word above it. This value
			// has at most 31 significant bits, so it is never negative, and the > 0 test at the
			// end detects exactly whether it is nonzero.
			theNum.words[theNum.wordCount+shiftWords] = theNum.words[theNum.wordCount-1]>>> (32-shiftBits);

			for (int i = theNum.wordCount-1; i >= 1; i--)
			{
				theNum.words[i+shiftWords] = (theNum.words[i]<<shiftBits) | (theNum.words[i-1] >>> (32-shiftBits));
			}
			theNum.words[shiftWords] = theNum.words[0] << shiftBits;

			for (int i = shiftWords-1; i >= 0; i--)
				theNum.words[i] = 0;
			if (theNum.words[theNum.wordCount + shiftWords] > 0) {
				theNum.wordCount = theNum.wordCount + shiftWords + 1;
			} else {
				theNum.wordCount += shiftWords;
			}
		}
	}

	/**
	 * result = num shifted left by shift bits, copied bit by bit
	 */
	public static void reciprocalShift(BigNum num, int shift, BigNum result) throws CryptoException6
	{
		// Peels bits off a copy of num from the lowest upward, and ORs bit number index into
		// position index + shift of result. For example, with shift 40 (shiftWords 1, shiftBits
		// 8), bit 0 lands in words[1] at bit 8. The words of result that can receive bits are
		// cleared first, and wordCount is trimmed at the end.
		int shiftWords = shift >>> 5;
		int shiftBits = shift % 32;
		if ((shiftWords + num.wordCount+1) > maxWords)
		{
			throw new CryptoException6(tooLargeMessage);
		}

		BigNum quotient = new BigNum();
		copy(quotient, num);
		int index;
		for(index = 0; index < (shiftWords + num.wordCount + 1); index++)
			result.words[index] = 0;
		index = 0;
		while(!isZero(quotient)) {
			int modulous = quotient.words[0] & 1;
			int finalShiftWords = (index >>> 5) + shiftWords + 1;
			int finalShiftBits = (index % 32)+ shiftBits;
			if (finalShiftBits >= 32) {
				finalShiftBits -= 32;
				finalShiftWords++;
			}
			result.words[finalShiftWords - 1] = result.words[finalShiftWords - 1] | (modulous << (finalShiftBits));
			shiftRightOne(quotient);
			index++;
		}
		result.wordCount = (num.wordCount + shiftWords + 1);
		trim(result);
	}

	/**
	 * Zeroes the word just above the top so that the top word pulls in a zero bit. The loop runs
	 * upward, reading words[i+1] before that word is shifted. wordCount drops by one if the top
	 * word becomes zero.
	 */
	public static void shiftRightOne(BigNum theNum) throws CryptoException6
	{
		if (theNum.wordCount > maxWords)
			throw new CryptoException6(tooLargeMessage);
		theNum.words[theNum.wordCount] = 0;
		for (int i = 0; i < theNum.wordCount; i++)
			theNum.words[i] = (theNum.words[i]>>>1) | (theNum.words[i+1]<<31);
		if (theNum.words[theNum.wordCount-1] == 0 && theNum.wordCount > 1)
			theNum.wordCount--;
	}

	/**
	 * Shifting by at least wordCount whole words leaves a one-word zero, and the sign flag is left
	 * as it was.
	 */
	public static void shiftRight(BigNum theNum, int shift) throws CryptoException6
	{
		if (shift == 0)
			return;

		if (theNum.wordCount > maxWords)
			throw new CryptoException6(tooLargeMessage);

		int shiftWords = shift>>>5, shiftBits = shift&31;

		if (shiftWords >= theNum.wordCount)
		{
			theNum.wordCount = 1;
			theNum.words[0] = 0;
			return;
		}

		if (shiftBits == 0)
		{
			for (int i = 0; i < theNum.wordCount-shiftWords; i++)
				theNum.words[i] = theNum.words[i+shiftWords];
			theNum.wordCount -= shiftWords;
		}
		else
		{
			// Each output word takes the low bits of one input word and the high bits of the word
			// below it. The ascending order is needed because the source index is always at least
			// the destination index.
			for (int i = 0; i < theNum.wordCount-shiftWords-1; i++)
				theNum.words[i] = (theNum.words[i+shiftWords+1]<<(32-shiftBits)) | (theNum.words[i+shiftWords]>>>shiftBits);
			theNum.words[theNum.wordCount-shiftWords-1] = (theNum.words[theNum.wordCount-1]>>> shiftBits);
			// The top output word keeps only what is left of the old top word. It is dropped when
			// it becomes zero, unless it is the only word.
			if (theNum.words[theNum.wordCount - shiftWords - 1] == 0 && theNum.wordCount - shiftWords > 1)
			{
				theNum.wordCount = theNum.wordCount-shiftWords-1;
			} else {
				theNum.wordCount -= shiftWords;
			}
		}	
	}

	/**
	 * Adds an unsigned 32-bit word to the magnitude of a. The sign flag of result is not set.
	 */
	public static void addWord(BigNum a, int b, BigNum result) throws CryptoException6
	{
		if (a.wordCount > maxWords)
			throw new CryptoException6(tooLargeMessage);
		int i;
		result.wordCount = a.wordCount;
		if (a.wordCount == 0)
			return;
		// Detects a carry out of word 0: a0 + b overflows exactly when a0 > 2^32 - 1 - b, for
		// example a0 = 0xFFFFFFFF and b = 1.
		if ((a.words[0] & 0xFFFFFFFFL) > (0xFFFFFFFFL-(b & 0xFFFFFFFFL)))
		{
			result.words[0] = (a.words[0] + b);
			// The carry passes through every all-ones word and turns it to zero. If it runs past
			// the top, a new top word of 1 is appended, subject to the maxWords limit.
			for (i=1; i<a.wordCount && a.words[i] == (-1); i++)
				result.words[i] = 0;
			if (i < a.wordCount)
			{
				result.words[i] = a.words[i]+1;
				for (i++; i < a.wordCount; i++)
					result.words[i] = a.words[i];
			} else {
				if (result.wordCount >= maxWords)
					throw new CryptoException6 (tooLargeMessage);
				else {
					result.words[i] = 1;
					result.wordCount++;
				}
			}
		}
		else
		{
			result.words[0] = (a.words[0] + b);
			for (i=1; i<a.wordCount; i++)
			{
				result.words[i] = a.words[i];
			}
		}
	}

	/**
	 * Signed addition. For mixed signs, the negative operand is made positive for a magnitude
	 * subtraction, and its sign is restored afterwards unless it is also the result. In that case
	 * the sign subtract computed must be kept.
	 */
	public static void add(BigNum a, BigNum b, BigNum result) throws CryptoException6
	{
		if (!(a.wordCount > maxWords) && !(b.wordCount > maxWords) ) 
		{ 
			if (a.positive && !b.positive)
			{ 
				b.positive = true; 
				subtract(a, b, result); 
				if (b != result) b.positive=false;
			} 
			else if (!a.positive && b.positive) 
			{
				a.positive = true;
				subtract(b, a, result);
				if (a != result) a.positive = false;
			}
			else 
			{
				// Puts the operand with more words first, so the second loop only has to carry
				// through a's remaining words.
				if (a.wordCount < b.wordCount) add(b, a, result);
				else 
				{
					int i, carry = 0;
					long u;
					boolean negative = !a.positive && !b.positive;
					result.positive = true;
					for (i= 0; i < b.wordCount; i++) 
					{
						// Each sum is at most 2(2^32 - 1) + 1 = 2^33 - 1, so subtracting 2^32 once
						// leaves a valid word and a carry of 1. Word i of both inputs is read
						// before result word i is written, so result may alias either input.
						u = (a.words[i] & 0xFFFFFFFFL) +
							(b.words[i] & 0xFFFFFFFFL) +
							(carry & 0xFFFFFFFFL);
						if(u > 0xFFFFFFFFL)
						{
							u = u - 0x100000000L;
							carry = 1;
						} 
						else carry = 0;
						result.words[i] = (int)u; 
					} 
					for (i = b.wordCount; i < a.wordCount; i++) 
					{
						u = (a.words[i] & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL);
						if(u > 0xFFFFFFFFL)
						{
							u = u - 0x100000000L;
							carry = 1;
						} 
						else carry = 0;
						result.words[i] = (int)u; 
					} 
						if(carry > 0) 
						{	
							if (a.wordCount >= maxWords)
								throw new CryptoException6(tooLargeMessage);
							result.words[a.wordCount] = 1;
							result.wordCount = a.wordCount + 1;
						}
						else result.wordCount = a.wordCount;
						// Two negative operands give the negated sum of their magnitudes.
						if(negative) result.positive = false;
				} 
			}
		 }
		 else throw new CryptoException6(tooLargeMessage);
	}

	/**
	 * Signed subtraction. The three mixed-sign cases are rewritten as add, or as a swapped
	 * subtract, by temporarily flipping sign flags and restoring them afterwards unless an operand
	 * is the result.
	 */
	public static void subtract(BigNum a, BigNum b, BigNum result) throws CryptoException6
	{
		if (!(a.wordCount > maxWords) && !(b.wordCount > maxWords) ) {
			if (!a.positive && b.positive) 
			{ 									
				a.positive = true; 
				add(a, b, result); 
				a.positive = false;
				result.positive = false;
			} 
			else if (a.positive && !b.positive) 
			{ 
				b.positive = true; 
				add(a, b, result); 
				b.positive = false;
				result.positive = true;
			} 
			else if (!a.positive && !b.positive) 
			{ 
				a.positive = true; 
				b.positive = true; 
				subtract(b, a, result);
				if (b != result) 
					b.positive = false;
				if (a != result)
					a.positive = false;
			} 
			else
			{ 
				// isGreaterThan compares magnitudes. When b is larger, the difference is computed
				// the other way round and then negated.
				if (isGreaterThan(b, a) && !isEqual(b,a)) 
				{ 
					subtract(b, a, result); 
					result.positive = false;
				} 
				else
				{ 
					int temp;
					long u;
					int borrow = 0;
					for (int i = 0; i < a.wordCount; i++) 
					{ 
						if ((i+1) > b.wordCount)
							temp = 0;
						else 
							temp = b.words[i];
						u = (a.words[i] & 0xFFFFFFFFL) -
							(temp & 0xFFFFFFFFL) -
							(borrow & 0xFFFFFFFFL);
						// When a word is smaller than the subtrahend word plus the borrow, 2^32 is
						// added and a borrow is carried. For example, 0 - 1 stores 0xFFFFFFFF with
						// borrow 1. Words of b above its wordCount are treated as zero.
						if((a.words[i] & 0xFFFFFFFFL) < ((temp & 0xFFFFFFFFL) + 
									(borrow & 0xFFFFFFFFL)))
						{
							result.words[i] = (int)(u + 0x100000000L);
							borrow = 1;
						} else {
							result.words[i] = (int)(u);
							borrow = 0;
						}
					} 
					result.wordCount = a.wordCount;
					// Trims leading zero words, leaving one word if the difference is zero.
					while(result.words[result.wordCount - 1] == 0 && result.wordCount > 1)
						result.wordCount--;
					result.positive = true;
				}
				if(!a.positive && !b.positive) result.positive = !result.positive;
			}
		}
		else throw new CryptoException6(tooLargeMessage);
	}

	/**
	 * Schoolbook multiplication. For each word of b, a times that word is shifted up i words and
	 * added to a running product. Two accumulators are swapped through one-element arrays so that
	 * each add writes to a buffer different from its input.
	 */
	public static void multiply(BigNum a, BigNum b, BigNum result) 
		throws CryptoException6
	{ 
		/*Do normal multiplication*/
		if (!(a.wordCount > maxWords) && !(b.wordCount > maxWords)) { 
			if (!isZero(a) && !isZero(b))	{				
				// target remembers the caller's object. When result aliases a or b, the product is
				// built in a fresh BigNum so the inputs stay intact, and it is copied into target
				// at the end.
				BigNum target = result;
				BigNum[] product_pointer = {(result == a || result == b) ? new BigNum() : result};
				// When b is larger, the operands are swapped so the outer loop runs over the
				// shorter operand.
				if (isGreaterThan(b, a) && !isEqual(a, b)) { 
					multiply(b, a, product_pointer[0]); 
					result = product_pointer[0];
				} else 	{ 
					BigNum temp = new BigNum();
					BigNum[] nextProduct_pointer = new BigNum[1];
					nextProduct_pointer[0] = new BigNum();
					BigNum spareProduct = nextProduct_pointer[0];
					setZero(product_pointer[0]);
					setZero(temp);
					setZero(nextProduct_pointer[0]);
					for (int i = 0; i < b.wordCount; i++)	{ 
						multiplyWord(a, b.words[i], temp); 
						shiftWordsLeft(temp, i); 
						add(product_pointer[0], temp, nextProduct_pointer[0]); 
						swap(product_pointer, nextProduct_pointer);
					} 
					result = product_pointer[0];
					// after an odd number of swaps the product sits in the spare; move it back into result
					if(spareProduct != nextProduct_pointer[0]) {
						copy(nextProduct_pointer[0], product_pointer[0]);
						swap(nextProduct_pointer , product_pointer);
						result = product_pointer[0];
					}
				}
				// The sign comes from the XOR of the input signs and is set after the magnitude is
				// complete.
				if(a.positive ^ b.positive) result.positive = false;
				else result.positive = true;
				trim(result);
				if (result != target) copy(target, result);
			} 
			else 	{ //Some or all arguments are of value 0
				// setZero does not change the sign flag.
				setZero(result);
			}
		} 
		else 
			throw new CryptoException6(tooLargeMessage);
	}

	/**
	 * Sign is untouched. A value whose words are all zero ends with wordCount 1.
	 */
	public static void trim(BigNum a) throws CryptoException6 
	{	//cut the word count down to the highest nonzero word
		if (a.wordCount > maxWords) 
			throw new CryptoException6(tooLargeMessage); 
		for (int i= a.wordCount-1; i>0; i--) 
		if (a.words[i] != 0) { 
			a.wordCount = i+1; 
			return; 
		} 
		a.wordCount = 1; 
	}

	/**
	 * Exchanges the objects held in two one-element arrays. This lets callers rotate scratch
	 * buffers without copying words.
	 */
	public static void swap(BigNum[] a, BigNum[] b) 
	{ 
		BigNum temp = a[0]; a[0]=b[0]; b[0]=temp; 
	}

	/**
	 * After the fast path for a one-word zero, the scan covers every word in use, so a zero with
	 * an untrimmed wordCount is still recognised.
	 */
	public static boolean isZero(BigNum a) throws CryptoException6 
	{ 
		if (a.wordCount <= 1 && a.words[0] ==0) return true; 
		if (a.wordCount > maxWords)	throw new CryptoException6(tooLargeMessage); 
		for (int i=0; i<a.wordCount; i++) 
			if (a.words[i] != 0) return false; 
		return true; 
	}

	/**
	 * 0-based, unlike getBit. The word is read directly from the array with no check against
	 * wordCount, so bits above the top read whatever is stored there, which is zero after setZero
	 * or copy.
	 */
	public static boolean testBit(BigNum a, int n) 
	{ 
		//Test the nth bit of a
		if (n < 0) return false; 
		else return ((a.words[n>>>5] & (1<<(n&31))) !=0); 
	}

	/**
	 * Compares magnitudes only; signs are ignored. The word count is compared first, so the result
	 * is only meaningful for trimmed values. With equal counts, the scan stops at the first
	 * differing word from the top, or at word 0, and compares it unsigned, so {0x80000000} beats
	 * {1}.
	 */
	public static boolean isGreaterThan(BigNum a, BigNum b) throws CryptoException6 
	{ 
		if(a.wordCount <= maxWords && b.wordCount <= maxWords) {
			//Check if a is greater than b
			int n1 = a.wordCount, n2 = b.wordCount;
			if (n1 == n2) { 
				int i; 
				for(i = n1 -1; i > 0; i--) 
					if(a.words[i] != b.words[i]) break; 
				return isGreaterUnsigned(a.words[i], b.words[i]);
			} 
			else return (n1 > n2); 
		}
		else throw new CryptoException6(tooLargeMessage); 
	}

	/**
	 * Requires equal word counts, then equal signs unless both values are zero, so +0 equals -0,
	 * and then equal words.
	 */
	public static boolean isEqual(BigNum a, BigNum b) throws CryptoException6 
	{ 
		//Check if a is equal to b
		if(a.wordCount <= maxWords && b.wordCount <= maxWords) {
			if(a.wordCount != b.wordCount) 
				return false; 
			else if(a.positive^b.positive && (!(isZero(a) && isZero(b)))) 
				return false;
			else if (a.wordCount == b.wordCount)
			{
				for(int i = 0; i < a.wordCount; i++) 
					if(a.words[i] != b.words[i]) 
						return false;
				return true;
			}
		}
		else throw new CryptoException6(tooLargeMessage);
		return true;
	}

	public static boolean equal(BigNum a, BigNum b) throws CryptoException6 { return isEqual(a, b); }

	/**
	 * Combines the magnitude comparison with the sign-aware equality test.
	 */
	public static boolean greaterOrEqual(BigNum a, BigNum b) throws CryptoException6
	{
		return isGreaterThan(a, b) || isEqual(a, b);
	}

	/**
	 * result = a mod m, as divide leaves it.
	 */
	public static void mod(BigNum a, BigNum m, BigNum result) throws CryptoException6 { divide(a, m, result); }

	public static int bitLength(BigNum a) throws CryptoException6 { return lowestSetBit(a); }

	public static void randomize(BigNum theNum, int wordCount) throws CryptoException6 { setRandom(theNum, wordCount); }

	public static void addSmall(BigNum a, int b, BigNum result) throws CryptoException6 { addWord(a, b, result); }

	/**
	 * Looks only at bit 0 of words[0]; the sign does not matter.
	 */
	public static boolean isEven(BigNum a) 
	{ 
		if((a.words[0] & 1) == 0) 
		{ 
			return true; 
		} 
		else { return false; } 
	}

	/**
	 * Clears all maxWords words, not just the ones in use. The sign flag is kept.
	 */
	public static void setZero(BigNum a) 
	{ 
		//set a to zero
		a.words[0] = 0; 
		a.wordCount = 1;
		for (int i=1; i<maxWords; i++) 
			a.words[i] = 0;
	}

	/**
	 * Destination first: a receives b's words, count and sign. Words above the count are cleared,
	 * so a holds no leftovers from its earlier value.
	 */
	public static void copy(BigNum a, BigNum b) throws CryptoException6 
	{ 
		//copy b into a 
		if (b.wordCount > maxWords) 
			throw new CryptoException6(tooLargeMessage); 
		System.arraycopy(b.words, 0, a.words, 0, b.wordCount);
		a.wordCount = b.wordCount; 
		a.positive = b.positive; 
		for (int i=a.wordCount; i<maxWords; i++) 
			a.words[i] = 0; 
	}

	/**
	 * Returns the bit length of the magnitude, one past its highest set bit. For example, words
	 * {x, 3} give 32 + 2 = 34, and zero gives 0. The downward scan stops at index 1, and
	 * isGreaterUnsigned(u, 0) simply means u != 0.
	 */
	public static int lowestSetBit(BigNum a) throws CryptoException6 
	{ 
		if (a.wordCount > maxWords) 
			throw new CryptoException6(tooLargeMessage); 
		int i, l; 
		for (i= a.wordCount-1; i>1; i--) 
			if (a.words[i] != 0) 
				break; 
		int u = a.words[i]; 
		for (l=i<<5; isGreaterUnsigned(u, 0); u>>>=1, l++) ; 
		return l; 
	}

	public static void shiftWordsLeft(BigNum a, int n) throws CryptoException6 
	{ 
		// a[0:clen+n-1] = a[0:clen-1] << (32*n) 
		if (a.wordCount + n > maxWords) 
			throw new CryptoException6(tooLargeMessage); 
		if (n==0) return; 
		// Copies from the top down so the move can be done in place. The vacated low n words are
		// then zeroed.
		for (int i= a.wordCount-1; i>=0; i--) 
			a.words[n+i] = a.words[i]; 
		for (int i=0; i<n; i++) 
			a.words[i] = 0; 
		a.wordCount += n; 
	}

	/**
	 * Binary long division that keeps only the remainder. It feeds a's bits from the top into a
	 * running value, which stays below b.
	 */
	public static void divide(BigNum a, BigNum b, BigNum quotient) throws CryptoException6 { 
		if(a.wordCount <= maxWords && b.wordCount <= maxWords && b.wordCount <= maxWords) { 
			if(isZero(b)) 
				throw new CryptoException6(divByZeroMessage);
			BigNum remainder = new BigNum(); 
			setZero(quotient); 
			// Starts at the bit length and counts down using getBit's 1-based positions. For
			// example, a = 13 (1101) and b = 5 give running values 1, 3, 6 → 1, and then 3, and 13
			// mod 5 = 3.
			for (int i = lowestSetBit(a); i>=1; i--) { 
				shiftLeftOne(quotient); 
				quotient.words[0] |= getBit(a, i); 
				// After a shift the running value is below 2b, so one subtraction brings it below
				// b, and a value equal to b becomes zero.
				if (isGreaterThan(quotient, b)) { 
					subtract(quotient, b, remainder); 
					copy(quotient, remainder); 
				} else if (isEqual(quotient, b)) setZero(quotient); 
			} 
		}
		else throw new CryptoException6(tooLargeMessage); 
	}

	/**
	 * result = a * b for a single word b
	 */
	public static void multiplyWord(BigNum a, int b, BigNum result) throws CryptoException6
	{
		if (a.wordCount > maxWords)
			throw new CryptoException6(tooLargeMessage);
		long p;
		int u = 0;
		for (int i = 0; i < a.wordCount; i++)
		{
			// The product plus the carry can reach 2^64 - 2^32, which is above Long.MAX_VALUE. The
			// p < 0 test catches that case, and >>> extracts the high word as unsigned.
			p = (a.words[i] & 0xFFFFFFFFL) * (b & 0xFFFFFFFFL) + (u & 0xFFFFFFFFL);
			if ((p > 0xFFFFFFFFL) || (p < 0)) {
				u = (int)(p>>>32);
				p = p & 0xFFFFFFFFL;
			} else {
				u = 0;
			}	
			result.words[i] = (int)p;
		}
		// A nonzero final carry becomes one extra top word. The trailing loop then trims zero
		// words. The sign of result is not set.
		if (u != 0) {
			if (a.wordCount >= maxWords)
				throw new CryptoException6(tooLargeMessage);
			result.words[a.wordCount] = u;
			result.wordCount = a.wordCount + 1;
		} else {
			result.wordCount = a.wordCount;
		}
		int i;
		for (i = result.wordCount-1; i>0 && result.words[i] == 0; i--)
			;
		result.wordCount = i+1;
	}

	/**
	 * Montgomery product over nWords words, m = -n^-1 mod 2^32
	 */
	public static void montgomeryMultiply(BigNum a, BigNum b, BigNum n, int m, int nWords, BigNum result) 
		throws CryptoException6
	{
		// result is cleared before a and b are read, so it must be a different object from both. a
		// and b must have valid words up to nWords.
		if ((a.wordCount > maxWords) || (b.wordCount > maxWords) || (n.wordCount > maxWords) || (nWords >= maxWords))
			throw new CryptoException6(tooLargeMessage);
		if(isZero(n)) 	throw new CryptoException6(divByZeroMessage);
		// normal Montgomery Modular Multiplication
		int i, j, u;
		long p1, p2;
		for (i=0; i<nWords+1; i++) result.words[i] = 0;
		u = b.words[0];
		for (i=0; i<nWords; i++) {
			int i_a = a.words[i];
			// Works mod 2^32 in int arithmetic. With m = -n^-1, t makes result[0] + a_i*b[0] +
			// t*n[0] divisible by 2^32.
			int t = (result.words[0] + i_a*u) * m;
			int carryLow = 0;
			int carryHigh = 0;
			p1 = (i_a & 0xFFFFFFFFL) * (b.words[0] & 0xFFFFFFFFL);
			p2 = (t & 0xFFFFFFFFL) * (n.words[0] & 0xFFFFFFFFL);
			// By the choice of t, the low 32 bits of this column vanish. Only its carry is kept,
			// split over two ints because the high halves of two products plus the extras can
			// exceed 32 bits.
			long sum = (((p1 & 0xFFFFFFFFL) + (p2 & 0xFFFFFFFFL) + (result.words[0] & 0xFFFFFFFFL) + (carryLow & 0xFFFFFFFFL)) >>> 32)
				+ (p1>>>32) + (p2>>>32) + (carryHigh & 0xFFFFFFFFL);
			int carry = (int)sum;
			int carryUpper = (int)(sum>>>32);
			for(j = 1; j < nWords; ++j) {
				p1 = (i_a & 0xFFFFFFFFL) * (b.words[j] & 0xFFFFFFFFL);
				p2 = (t & 0xFFFFFFFFL) * (n.words[j] & 0xFFFFFFFFL);
				sum = (p1 & 0xFFFFFFFFL) + (p2 & 0xFFFFFFFFL) + (result.words[j] & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL);
				// Each sum is stored one word lower, which divides the running value by 2^32
				// during every pass over a's words.
				result.words[j-1] = (int)sum;
				sum = (sum>>>32) + (p1>>>32) + (p2>>>32) + (carryUpper & 0xFFFFFFFFL);
				carry = (int)sum;
				carryUpper = (int)(sum>>>32);
			}
			p1 = (result.words[nWords] & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL);
			result.words[nWords-1] = (int)p1;
			result.words[nWords] = (int)((p1>>>32) + (carryUpper & 0xFFFFFFFFL));
		}
		result.wordCount = nWords+1;
		trim(result);
		// After nWords passes the value is a*b*2^(-32*nWords) mod n, possibly plus n. One
		// subtraction brings it into range.
		if (isGreaterThan(result, n)) subtract( result, n, result);
		result.wordCount = nWords;
	}

	/** result = a^b mod n by Montgomery multiplication; n must be odd */
	public static void modPow(BigNum a, BigNum b, BigNum n, BigNum result) throws CryptoException6
	{
		if ((a.wordCount > maxWords) || (b.wordCount > maxWords) || (n.wordCount > maxWords))
			throw new CryptoException6(tooLargeMessage);
		if(isZero(n)) 	throw new CryptoException6(divByZeroMessage);
		// Montgomery reduction needs n odd. For even n the method returns without writing result.
		if(isEven(n)) return;
		BigNum[] z = new BigNum[1];
		BigNum[] zz = new BigNum[1];
		BigNum RR = new BigNum();
		z[0] = new BigNum();
		zz[0] = new BigNum();
		BigNum product = new BigNum();
		// RR = 2^32
		RR.wordCount = 2;
		RR.words[0] = 0;
		RR.words[1] = 1;
		// Inverts n's low word modulo RR = 2^32. The negation yields the per-word constant u that
		// montgomeryMultiply expects.
		z[0].words[0] = n.words[0];
		modInverse( z[0], RR, product, zz[0] );
		int u = ((-zz[0].words[0]) - 1) + 1;             // calculate m = -n^-1 mod 2^32
		int nWords = n.wordCount;                       // number of words
		// RR = 2^(32 * nWords)
		RR.wordCount = nWords + 1;
		RR.words[RR.wordCount-1] = 1;
		for (int i=0; i<nWords; i++)    RR.words[i] = 0;
		// Pads a with zero words up to nWords, because the Montgomery routines read that many
		// words.
		for (int i=a.wordCount; i<nWords; i++) a.words[i] = 0;
		divide(RR, n, z[0]);
		// product = a*R mod n, the Montgomery form of a, padded to exactly nWords words.
		multiply(z[0], a, zz[0]);
		divide(zz[0], n, product);
		for (int i=product.wordCount; i<nWords; i++) product.words[i] = 0;
		product.wordCount = nWords;
		copy(z[0], product);
		// Left-to-right square-and-multiply, starting below b's top bit because z already holds aR
		// for that bit. For b = 5 (101): the first step squares to a^2 R, and the next squares to
		// a^4 R and multiplies to a^5 R. swap keeps the square in z when a bit is 0.
		for (int i = lowestSetBit(b)-1; i >= 1; --i) {
			montgomeryMultiply( z[0], z[0], n, u, nWords, zz[0] );
			if (getBit(b, i)==1 )   montgomeryMultiply( zz[0], product, n, u, nWords, z[0] );
			else swap(z, zz);
		}
		// Montgomery multiplication by 1 strips the factor R and leaves a^b mod n.
		zz[0].wordCount = 1; zz[0].words[0] = 1;
		for (int i=1; i<nWords; i++) zz[0].words[i] = 0;
		montgomeryMultiply( z[0], zz[0], n, u, nWords, result );
		trim(result);
	}

	/**
	 * Binary extended Euclidean algorithm.
	 * gcd = gcd(a, b); result = (a^-1) mod b when the gcd is 1
	 * @param a
	 * @param b
	 * @param gcd
	 * @param result
	 * @throws CryptoException6
	 */
	public static void modInverse(BigNum a, BigNum b, BigNum gcd, BigNum result) throws CryptoException6{
		if ((b.wordCount > maxWords) || (a.wordCount > maxWords))
			throw new CryptoException6(tooLargeMessage);
		if (isZero(b) || isZero(a)) throw new CryptoException6(divByZeroMessage);

		BigNum x = new BigNum(); BigNum y = new BigNum();	BigNum u = new BigNum();
		BigNum v = new BigNum(); BigNum factor = new BigNum(); 	BigNum coefficient = new BigNum();
		BigNum[] T = new BigNum[1]; 	BigNum[] A = new BigNum[1]; 	BigNum[] B = new BigNum[1];
		BigNum[] C = new BigNum[1]; 	BigNum[] D = new BigNum[1]; 	BigNum[] G = new BigNum[1];
		T[0] = new BigNum(); 		A[0] = new BigNum(); 		B[0] = new BigNum();
		C[0] = new BigNum();    	D[0] = coefficient;
		// x is the modulus b and y is a. The loop keeps A*x + B*y = u and C*x + D*y = v, which
		// lets D serve as the inverse of a when v ends at 1.
		copy(x, b);
		copy(y, a);
		G[0] = factor;
		G[0].wordCount = 1;
		G[0].words[0] = 1;
		// strip the common factors of two
		while (isEven(x) && isEven(y)) {
			shiftRightOne(x);
			shiftRightOne(y);
			shiftLeftOne(G[0]);
		}
		copy(u, x);
		copy(v, y);
		// A = 1 from the constructor, B = 0, C = 0, D = 1
		setZero(B[0]);
		setZero(C[0]);
		D[0].wordCount = 1;
		D[0].words[0] = 1;
		while (true) {
			if (isEven(u)) {
				shiftRightOne(u);
				if (isEven(A[0]) && isEven(B[0])) {
					shiftRightOne(A[0]);
					shiftRightOne(B[0]);
					continue;
				}
				// When A or B is odd, adding y to A and subtracting x from B keeps the invariant
				// and makes both even, so they can be halved.
				add(A[0], y, T[0]);
				swap(A, T);
				shiftRightOne(A[0]);
				subtract(B[0], x, T[0]);
				swap(B, T);
				shiftRightOne(B[0]);
				continue;
			}
			while (isEven(v)) {
				shiftRightOne(v);
				if (isEven(C[0]) && isEven(D[0])) {
					shiftRightOne(C[0]);
					shiftRightOne(D[0]);
					continue;
				}
				add(C[0], y, T[0]);
				swap(C, T);
				shiftRightOne(C[0]);
				subtract(D[0], x, T[0]);
				swap(D, T);
				shiftRightOne(D[0]);
			}
			// The smaller value is subtracted from the larger, and the coefficient pair is updated
			// to match.
			if (isGreaterThan(u, v) | isEqual(u, v)) {
				subtract(u, v, u);
				subtract(A[0], C[0], T[0]);
				swap(A, T);
				subtract(B[0], D[0], T[0]);
				swap(B, T);
			} else {
				subtract(v, u, v);
				subtract(C[0], A[0], T[0]);
				swap(C, T);
				subtract(D[0], B[0], T[0]);
				swap(D, T);
			}
			// When u reaches zero, the gcd is G times v. The swaps may have moved the live values
			// into other objects, so factor and coefficient are pointed at the current holders
			// before copying out.
			if (isZero(u)) {
				multiply(G[0], v, T[0]);
				swap(G, T);
				if (G[0] != factor) factor = G[0];
				// bring the coefficient into the positive range
				while (!D[0].positive) {
					add(D[0], b, T[0]);
					swap(T, D);
				}
				if (coefficient != D[0]) coefficient = D[0];
				copy(gcd, factor);
				copy(result, coefficient);
				return;
			}
		}
	}

	// unsigned a > b
	public static boolean isGreaterUnsigned(int a, int b)
	{
		// XOR with the sign difference flips the signed comparison when exactly one top bit is
		// set. For example, a = -1 (0xFFFFFFFF) and b = 1 gives false XOR true, which is true.
		return(a > b)^((a < 0)^(b < 0));
	}

	// unsigned a < b
	public static boolean isLessUnsigned(int a, int b)
	{
		// Same technique as isGreaterUnsigned, applied to the less-than comparison.
		return (a < b)^((a < 0)^(b < 0));
	}
}
