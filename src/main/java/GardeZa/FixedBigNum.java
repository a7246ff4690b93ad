package GardeZa;

/**
FixedBigNum. Implements a fixed size signed big number math class
*/
public class FixedBigNum {
	/**
	 * Upper bound on words per number; the array is allocated at this size, so no number holds
	 * more than 768 32-bit words (24576 bits).
	 */
	public static short MAX_WORDS = 768;
	public static String ERR_TOO_LARGE = "Number too large";
	public static String ERR_DIVIDE_BY_ZERO = "Division by zero";
	/**
	 * Holds the value one, because the default constructor sets word 0 to 1.
	 */
	public static FixedBigNum ONE = new FixedBigNum();
	/**
	 * Count of words in use, least significant first. Words at or above this index are not part of
	 * the value, but several methods read or clear the word at index wordCount.
	 */
	public int wordCount;
	/**
	 * Magnitude in little-endian 32-bit words: words[0] holds the lowest 32 bits, and each word is
	 * read as unsigned.
	 */
	public int [] words = new int[MAX_WORDS];
	/**
	 * Sign flag with an inverted sense: true marks a non-negative value and false a negative one.
	 * The constructor, add, multiply and the final loop of divideWithRemainder all keep this rule.
	 */
	public boolean negative;
	public boolean reserved;
	/**
		* Constructs a FixedBigNum instance with default initialization.
		* <p>
		* The constructor initializes the FixedBigNum instance as follows:
		* <ul>
		*   <li>The first word is set to `1`.</li>
		*   <li>The `wordCount` is set to `1`.</li>
		*   <li>The `negative` flag is set to `true`.</li>
		*   <li>The `reserved` flag is set to `false`.</li>
		* </ul>
	*/	
	public FixedBigNum(){
		// Gives the value one with the flag set to true, so a new instance is the non-negative
		// number one.
		words[0] = 1;
		wordCount = 1;
		negative = true;
		reserved = false;
	}

	/** 
		* Sets the FixedBigNum instance to a random value with a specified number of words.
		* <p>
		* The method generates a random value and assigns it to the FixedBigNum instance.
		* The number of `words` specifies how many 32-bit words will be filled with random values.
		* If the specified number of `words` is not less than `MAX_WORDS`, an exception is thrown 
		* with the message `ERR_TOO_LARGE`.
		*
		* @param x The FixedBigNum instance to set the random value.
		* @param words The number of words to be randomly assigned.
		*/
	static public void setRandom(FixedBigNum x, int words) throws CryptoException3{
		// The bound is strict, which leaves at least one free word above the random value.
		if(words >= MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		RandomSource rnd = new RandomSource();
		byte [] bytes = new byte[4];
		for(int i = 0; i < words; i++){
			CryptoFactory.nextBytes(rnd, bytes);
			x.words[i] = StringUtil4.bytesToInt(bytes);
		}
		// The flag is set to true, so random values are always non-negative.
		x.wordCount = words;
		x.negative = true;
		// Words above the new length are cleared so that leftovers from an earlier value cannot
		// show up in later carries or shifts.
		for(int i = x.wordCount; i < MAX_WORDS; i++)
			x.words[i] = 0;
	}

	/** 
		* Converts a byte array into a FixedBigNum instance.
		* <p>
		* The method takes a byte array and converts it into a numerical representation
		* stored in the FixedBigNum instance. If the byte array holds more than `MAX_WORDS`
		* whole words, an exception is thrown with the message `ERR_TOO_LARGE`.
		*
		* @param bytes The byte array to be converted into a number.
		* @param x The FixedBigNum instance to store the result.
	*/	
	static public void fromBytes(byte [] bytes, FixedBigNum x) throws CryptoException3{
		fromBytesRange(bytes, 0, bytes.length, x);
	}

	/** 
		* Converts a range of bytes into a numerical representation stored in a FixedBigNum instance.
		* <p>
		* The method takes a byte array, along with a starting offset and length, and converts the 
		* byte range (most significant byte first) into a big number representation, storing the result in the provided `x` 
		* instance of the FixedBigNum class. If the resulting number exceeds the maximum allowed 
		* size (`MAX_WORDS`), a `CryptoException3` is thrown with the message `ERR_TOO_LARGE`.
		*
		* @param bytes The byte array containing the data to be converted.
		* @param offset The starting index of the byte range to be processed.
		* @param length The number of bytes to process from the byte array.
		* @param x The FixedBigNum instance where the result will be stored.
		*
		* @throws CryptoException3 If the resulting number exceeds the maximum allowed size.
	*/	
	static public void fromBytesRange(byte [] bytes, int offset, int length, FixedBigNum x) throws CryptoException3{
		// Counts only whole words. Up to three extra bytes still add one more word further down,
		// so at exactly 3072 bytes plus a tail the number would need 769 words.
		if((length >>> 2) > MAX_WORDS)
						throw new CryptoException3(ERR_TOO_LARGE);
		// Whole 4-byte groups are read from the end of the range, because the last byte is the
		// least significant. For bytes 01 02 03 04 05 06, words[0] becomes 0x03040506.
		x.negative = true;
		x.wordCount = length >> 2;
		int init_len = length;
		for(int w = 0; w < x.wordCount; w++){
			x.words[w] =((bytes[offset + init_len-4] & 0xFF) << 24)|
					   ((bytes[offset + init_len-3] & 0xFF) << 16)|
							((bytes[offset + init_len-2] & 0xFF) << 8) |
							 (bytes[offset + init_len-1] & 0xFF);
			init_len -= 4;
		}
		
		// The 1 to 3 leading bytes left over form the top word. In the example above, words[1]
		// becomes 0x0102.
		if(init_len > 0){
			x.wordCount++;
			x.words[x.wordCount-1] = 0;
			int shift = 0;
			for(int b = init_len; b > 0; b--){
				x.words[x.wordCount-1] |= x.words[x.wordCount-1] | ((bytes[offset+b-1] & 0xFF) << shift);
				shift += 8;
		 	 }
		}
		// Drops high zero words but keeps at least one, so an empty or all-zero range reads as
		// zero with wordCount 1. The value read is non-negative (flag true).
		while(x.words[x.wordCount-1] == 0 && x.wordCount > 1)
		   x.wordCount--;
	}

	/** 
		* Retrieves the bit value at a specific position in a FixedBigNum instance.
		* <p>
		* The method extracts the bit value at the given index by shifting and masking the
		* corresponding word. The index is 1-based, so the first bit corresponds to index 1.
		* The method returns the value of the bit at the specified position (0 or 1).
		*
		* @param x The FixedBigNum instance to retrieve the bit from.
		* @param index The position of the bit to retrieve (1-based index).
		* @return The bit value at the specified index (0 or 1).
		
	*/	
	static public int getBit(FixedBigNum x, int index){
		// The index is 1-based, unlike setBit and isBitSet. Index 1 is bit 0 of words[0], and
		// index 33 is bit 0 of words[1].
		return (x.words[(index-1) >> 5] >>> ((index-1) & 0x1F)) & 0x01;
	}

	/** 
		* Sets the specified bit of a FixedBigNum instance to a given boolean value.
		* <p>
		* The method sets the bit at the given index in the FixedBigNum instance `x` to the 
		* provided `value`. If the index exceeds the allowable number of words (`MAX_WORDS`), 
		* a `CryptoException3` is thrown with the message `ERR_TOO_LARGE`. The method also updates 
		* the `wordCount` of the FixedBigNum instance if the index extends beyond the current word size.
		*
		* @param x The FixedBigNum instance to modify.
		* @param index The index of the bit to be set (0-based).
		* @param value The boolean value to set the bit to (`true` to set the bit to 1, `false` to set it to 0).
		*
		* @throws CryptoException3 If the index exceeds the allowable number of words.
		
	*/	
	static public void setBit(FixedBigNum x, int index, boolean value) throws CryptoException3{
		// The index is 0-based. Index 37 sets bit 5 of words[1] and raises wordCount to 2 if it
		// was lower.
		if(x.wordCount <= MAX_WORDS && (index >>> 5) < MAX_WORDS){
			if(value){
				x.words[index >>> 5] |= (1 << (index & 0x1F));
			}
			else
				x.words[index >>> 5] &= ~(1 << (index & 0x1F));
			// Only grows wordCount. Clearing a top bit can leave a zero high word that trimLength
			// removes later.
			if((index >>> 5) >= x.wordCount)
				x.wordCount = (index >>> 5) + 1;
		}
		else
			throw new CryptoException3(ERR_TOO_LARGE);
	}

	/** 
		* Shifts the bits of a FixedBigNum instance to the left by one position.
		* <p>
		* The method shifts all bits of the given `FixedBigNum` instance `x` one position to the left.
		* The shift is performed word by word, and the result is stored back into the same instance.
		* If the word count has already reached the maximum allowed
		* word count (`MAX_WORDS`), a `CryptoException3` is thrown with the message `ERR_TOO_LARGE`.
		* It also updates the `wordCount` of the `FixedBigNum` instance accordingly.
		*
		* @param x The FixedBigNum instance whose bits will be shifted to the left by one position.
		*
		* @throws CryptoException3 If the word count has reached the maximum.
		
	*/	
	static public void shiftLeftOne(FixedBigNum x) throws CryptoException3{
		// One spare word above the current length is needed to catch the bit shifted out of the
		// top word.
		if(x.wordCount >= MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		// The spare word starts at zero so that only the carried-out bit ends up in it.
		x.words[x.wordCount] = 0;
		// Runs from the top down so each word is read before it is overwritten. Each word takes
		// bit 31 of the word below it.
		for(int i =x.wordCount; i >= 1; i--){
			  x.words[i] = (x.words[i] << 1) | (x.words[i-1] >>> 31);
		}
		x.words[0] = (x.words[0] << 1);
		// Grows the length only when a bit actually moved into the new word.
		if(x.words[x.wordCount] != 0)
			x.wordCount++;
	}

	/** 
		* Left shifts the value of a FixedBigNum instance by a specified number of bits and stores the result in another instance.
		* <p>
		* The method left shifts the `FixedBigNum` instance `x` by the specified number of bits `i` and stores the result in the `out` instance.
		* The shift operation is done bit by bit on a copy of `x`.
		* If the shift operation results in the `FixedBigNum` instance exceeding the maximum allowed size (`MAX_WORDS`), a `CryptoException3` is thrown.
		*
		* @param x The `FixedBigNum` instance to shift.
		* @param i The number of bits to left shift `x` by.
		* @param out The `FixedBigNum` instance to store the result of the shift operation.
		*
		* @throws CryptoException3 If the shift operation results in a value too large to be represented.
		
	*/	
	static public void shiftLeftInto(FixedBigNum x, int i, FixedBigNum out) throws CryptoException3{
		// Splits the shift into whole words and a bit offset within a word. For i = 40 that is 1
		// word and 8 bits.
		int num_words = (i >>> 5);
		int remainder = i % 32;
		// Reserves one word beyond x plus the whole-word shift for bits pushed across the top of
		// the last word.
		if((num_words+x.wordCount+1) > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		// Works on a copy because shiftRightOne consumes the copy. This leaves x unchanged, even
		// when x and out are the same object.
		FixedBigNum tmpB = new FixedBigNum();
		copyFrom(tmpB, x);
		for(int o = 0; o < (num_words+x.wordCount+1); o++)
			out.words[o] = 0;
		int bitPos = 0;
		// Moves one bit per step from the low end of the copy to position bitPos + i in out, so
		// the cost grows with the bit length of x.
		while(!isZero(tmpB)){
			int nval = tmpB.words[0] & 1;
			// actIdx is 1-based here, which is why the store below uses actIdx-1.
			int actIdx = ((bitPos >>> 5) + num_words + 1);
			int actRem = ((bitPos % 32) + remainder);
			if(actRem >= 32){
			    actRem-= 32;
			    actIdx++;
			}
			out.words[actIdx-1] |= nval << actRem;
			shiftRightOne(tmpB);
			bitPos++;
		}
		// Sets the length to its largest possible value and then trims the zero high words. The
		// sign flag of out is not changed.
		out.wordCount = x.wordCount + (num_words) + 1;
		trimLength(out);
}

	/** 
		* Right shifts the value of a FixedBigNum instance by one bit.
		* <p>
		* The method right shifts the `FixedBigNum` instance `x` by 1 bit.
		* The shift is performed by manipulating the bits directly, with the right shift operation
		* applied to each word of the `words` array. If the word count of `x` exceeds the
		* maximum allowed size (`MAX_WORDS`), a `CryptoException3` is thrown with the message `ERR_TOO_LARGE`.
		*
		* @param x The `FixedBigNum` instance to right shift.
		*
		* @throws CryptoException3 If the word count of `x` is too large.
		
	*/	
	static public void shiftRightOne(FixedBigNum x) throws CryptoException3{
		if(x.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		// Clears the word just above the top so that a zero, rather than stale data, shifts into
		// bit 31 of the top word.
		x.words[x.wordCount] = 0;
		for(int i =0; i < x.wordCount; i++){
			  x.words[i] = (x.words[i] >>> 1) | (x.words[i+1] << 31);
		}
		// A one-bit shift can empty at most the top word, so one decrement is enough, and at least
		// one word is always kept.
		if(x.words[x.wordCount-1] == 0 && x.wordCount > 1)
			x.wordCount--;
	}

	/** 
		* Right shifts the value of a FixedBigNum instance by a specified number of bits.
		* <p>
		* The method shifts the value of the `FixedBigNum` instance `x` by the specified number of bits `i`.
		* The shift is performed by shifting each word of the `FixedBigNum` by the appropriate number of bits
		* and handling overflow across word boundaries.
		* If the number of bits to shift is zero, no changes are made.
		* If the word count of `x` is larger than the maximum allowed size (`MAX_WORDS`),
		* a `CryptoException3` is thrown.
		*
		* @param x The `FixedBigNum` instance to right shift.
		* @param i The number of bits to shift the value right by.
		*
		* @throws CryptoException3 If the word count of `x` is too large.
		
	*/	
	static public void shiftRightBy(FixedBigNum x, int i) throws CryptoException3{
        if(i == 0)
            return;
		if(x.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		int num_words = i >>> 5;int remainder = i & 0x1F;
		// Shifting out every word leaves zero (one word equal to 0). The sign flag is kept.
		if(num_words >= x.wordCount){
			x.wordCount = 1;
			x.words[0] = 0;
			return;
		}
		// A whole-word shift moves the words down without any bit merging. It is kept separate
		// because shifting an int by 32 in Java is the same as shifting by 0.
		if(remainder == 0){
			for(int f = 0; f < (x.wordCount-num_words); f++)
				x.words[f] = x.words[f + num_words];
			x.wordCount -= num_words;
		}
		else{
		  // Each result word joins the high part of one source word with the low part of the next
		  // word up.
		  for(int f = 0; f < (x.wordCount-num_words-1); f++)
				x.words[f] = (x.words[f + num_words+1] << (32-remainder)) | (x.words[f + num_words] >>> remainder);
			// The top result word comes from the top source word alone. If it ends up zero and is
			// not the only word, the length is reduced by one word more.
			x.words[(x.wordCount-num_words-1)] = (x.words[x.wordCount-1] >>> remainder);
			if(x.words[(x.wordCount-num_words-1)] == 0 && x.wordCount-num_words > 1)
				x.wordCount=(x.wordCount-num_words-1);
			else
				x.wordCount -= num_words;
		}
	}

	/** 
		* Adds an integer value to a FixedBigNum instance and stores the result in another FixedBigNum instance.
		* <p>
		* The method adds the integer `i` to the `FixedBigNum` instance `x` and stores the result in the
		* `out` `FixedBigNum` instance. If the sum results in a carry over, the carry is propagated to the
		* next word in the `words` array. If the sum exceeds the allowed size (`MAX_WORDS`), a `CryptoException3`
		* is thrown with the message `ERR_TOO_LARGE`.
		*
		* @param x The `FixedBigNum` instance to which the integer will be added.
		* @param i The integer value to add to the `FixedBigNum`.
		* @param out The `FixedBigNum` instance where the result will be stored.
		*
		* @throws CryptoException3 If the result of the addition exceeds the maximum allowed size.
		
	*/	
	static public void addInt(FixedBigNum x, int i, FixedBigNum out) throws CryptoException3{
		if(x.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		// out takes the length and storage of x and grows by one word only if the carry runs past
		// the top. The sign flag of out is not set here.
		out.wordCount = x.wordCount;
		if(x.wordCount == 0)
			return;
		// Unsigned overflow test for word 0. For example, with x0 = 0xFFFFFFFF and i = 1, the word
		// wraps to 0 and a carry is needed.
		if((x.words[0] & 0x00000000FFFFFFFFL) > (0xFFFFFFFFL-(i & 0x00000000FFFFFFFFL))){
			out.words[0] = x.words[0] + i;
			int idx = 1;
			// Words equal to 0xFFFFFFFF absorb the carry and become 0 until a word below the
			// maximum takes the +1.
			while(idx < x.wordCount && x.words[idx] == 0xFFFFFFFF){
				out.words[idx] = 0;
			    idx++;
			}
			if(idx < x.wordCount){
				out.words[idx] = x.words[idx] +1;
				idx++;
				for(; idx < x.wordCount; idx++)
					out.words[idx] = x.words[idx];
			}
			else{
                // The carry has passed the top word, so one more word is needed.
                if(out.wordCount >= MAX_WORDS)
		     		throw new CryptoException3(ERR_TOO_LARGE);
				out.words[idx] = 1;
				out.wordCount++;
			}
		}
		else{
			out.words[0] = x.words[0] + i;
			for(int idx = 1; idx < x.wordCount; idx++)
		  		 out.words[idx] = x.words[idx];
		}
	}

	/** 
		* Adds two FixedBigNum instances and stores the result in a third FixedBigNum instance.
		* <p>
		* The method adds the FixedBigNum instances `x` and `y` and stores the result in the `out` FixedBigNum instance.
		* The addition is performed word-by-word, and if the sum exceeds the maximum allowed size (`MAX_WORDS`),
		* a `CryptoException3` is thrown with the message `ERR_TOO_LARGE`.
		* Operands of differing sign are handled by subtraction.
		*
		* @param x The first FixedBigNum instance to be added.
		* @param y The second FixedBigNum instance to be added.
		* @param out The FixedBigNum instance where the result will be stored.
		*
		* @throws CryptoException3 If the result of the addition exceeds the maximum allowed size.
	
	*/	
	static public void add(FixedBigNum x, FixedBigNum y, FixedBigNum out) throws CryptoException3{
		if(x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		// The flags differ. The non-negative operand's sign is flipped temporarily so subtract
		// sees matching signs, and it is restored afterwards unless that operand is also out,
		// which then holds the result.
		if (x.negative && !y.negative) {
			y.negative = true;
			subtract(x, y, out);
			if (y != out) {
				y.negative = false;
			}
		} else if (!x.negative && y.negative) {
			x.negative = true;
			subtract(y, x, out);
			if (x != out) {
				x.negative = false;
			}
		} else {
			int minLen;
			int maxLen;
			// Recurses with the operands swapped so that x is always the longer one in the loop
			// below.
			if (x.wordCount < y.wordCount)
				add(y, x, out);
			else {
				int wordIdx; long word = 0; int carry = 0;
				out.negative = x.negative;
				minLen = y.wordCount;
				maxLen = x.wordCount;
				for (wordIdx = 0; wordIdx < minLen; wordIdx++) {
					// Adds in 64-bit arithmetic with each word masked to unsigned. For example,
					// 0xFFFFFFFF + 1 = 0x100000000, which stores 0 and carries 1.
					word = (x.words[wordIdx] & 0xFFFFFFFFL) + (y.words[wordIdx] & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL);
					if (word > 0xFFFFFFFFL) {
						word = word - 0x100000000L;
						carry = 1;
					} else
						carry = 0;
					out.words[wordIdx] = (int)word;
				}
				while (wordIdx < maxLen) {
					word = (x.words[wordIdx] & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL);
					if (word > 0xFFFFFFFFL) {
						word = word - 0x100000000L;
						carry = 1;
				    }
					else
						carry = 0;
				    out.words[wordIdx] = (int)word;
			        wordIdx += 1;
				}
				// A final carry needs one more word. out may be x or y, since each word is read
				// before it is written.
				if (carry > 0) {
					if(x.wordCount >= MAX_WORDS)
               			throw new CryptoException3(ERR_TOO_LARGE);
					out.words[x.wordCount] = 1;
					out.wordCount = x.wordCount + 1;
				} else
					out.wordCount = x.wordCount;
				// The result is negative (flag false) only when both inputs are negative.
				// Otherwise the flag taken from x at the start, true, stays.
				if(!x.negative && !y.negative)
					out.negative = false;
			}
		}
	}

	 /** 
		* Subtracts one FixedBigNum instance from another and stores the result in a third FixedBigNum instance.
		* <p>
		* The method performs subtraction on two FixedBigNum instances `x` and `y`. It handles operands of
		* either sign and stores the result in the `out` FixedBigNum instance. If an operand exceeds
		* the maximum allowed word size (`MAX_WORDS`), a `CryptoException3` is thrown with the message `ERR_TOO_LARGE`.
		* When both flags are set and the magnitude of `y` is greater than that of `x`, `x` is subtracted
		* from `y` and the sign flag of the result is cleared.
		*
		* @param x The FixedBigNum instance from which `y` will be subtracted.
		* @param y The FixedBigNum instance to subtract from `x`.
		* @param out The FixedBigNum instance where the result will be stored.
		*
		* @throws CryptoException3 If an operand or the result exceeds the maximum allowed size.
		
	*/	
	static public void subtract(FixedBigNum x, FixedBigNum y,FixedBigNum out) throws CryptoException3{
		if(x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		// The signs differ, so the magnitudes are added. The flag of the negative operand is
		// flipped and later restored, and the result takes the sign of x.
		if(!x.negative && y.negative) {
			x.negative = true;
			add(x, y, out);
			x.negative = false;
			out.negative = false;
		}
		else if(x.negative && !y.negative) {
			y.negative = true;
			add(x, y, out);
			y.negative = false;
			out.negative = true;
		}
		else if(!x.negative && !y.negative){
			x.negative = true;
			y.negative = true;
			subtract(y, x, out);
			if(y != out)
				y.negative = false;
			if(x != out)
				x.negative = false;
		}
		else{
			int i = 0;
			// Both non-negative with |y| > |x|: the magnitude is |y| - |x| and the result is
			// negative.
			if(greater(y, x) && !isEqual(y, x)){
				subtract(y, x, out);
				out.negative = false;
			}
			else{
				long tempa, tempb;
				long res;
				int borrow = 0;
				// Word-by-word borrow subtraction over the length of x. Words of y beyond its
				// length count as zero.
				for (i = 0; i < x.wordCount; i++) {
					tempa = (long)x.words[i] & 0xFFFFFFFFL;
					int b = i + 1 > y.wordCount ? 0 : y.words[i];
					tempb = (long)b & 0xFFFFFFFFL;
					tempb += ((long)borrow & 0xFFFFFFFFL); 
					res = tempa - tempb;
					// A borrow occurs when the minuend word is below the subtrahend word plus the
					// incoming borrow, all compared as unsigned values.
					if (((long)x.words[i] & 0xFFFFFFFFL) < ((long)(b) & 0xFFFFFFFFL)+((long)borrow & 0xFFFFFFFFL)){
						out.words[i] = (int)(res + 0x100000000L);
						borrow = 1;
					}
					else{
						out.words[i] = (int)res;
						borrow = 0;
					}
					
				}
				out.wordCount = x.wordCount;
				// Removes high zero words, keeping one, so an equal result reads as zero.
				while(out.words[out.wordCount-1] == 0 && out.wordCount > 1)
				   out.wordCount--;
				out.negative = true;
			}
			// Both flags are true on this path, so this line leaves the sign unchanged.
			if(!x.negative && !y.negative)
				out.negative = !out.negative;
		}
	}

	/** 
		* Multiplies two FixedBigNum instances and stores the result in the output FixedBigNum instance.
		* <p>
		* The method multiplies the values of the FixedBigNum instances `x` and `y` and stores the result in
		* the `out` FixedBigNum instance. It handles the case where either `x` or `y` is zero, as well as 
		* the case where `y` is greater than `x`. If an operand or the result exceeds the allowable size 
		* of `MAX_WORDS`, a `CryptoException3` is thrown with the message `ERR_TOO_LARGE`.
		* The result is computed by multiplying `x` by each word of `y`, shifting the partial product
		* by whole words and adding it to the running sum.
		*
		* @param x The first FixedBigNum operand.
		* @param y The second FixedBigNum operand.
		* @param out The FixedBigNum instance where the result will be stored.
		* @throws CryptoException3 If the result exceeds the allowable size.
		
	*/	
	static public void multiply(FixedBigNum x, FixedBigNum y, FixedBigNum out) throws CryptoException3{
	  if(x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		// A zero operand gives zero right away. The sign flag of out is left as it was.
		if(isZero(x) || isZero(y)){
			setZero(out);
			return;
		}
		// A result that is also a factor gets its product in a new object, copied into it at the end.
		FixedBigNum target = out;
		if(out == x || out == y)
			out = new FixedBigNum();
		FixedBigNum tmpOut = out;
		int k;
		// Orders the operands so that x is the larger, which keeps the loop count at the word
		// count of the smaller one.
		if(greater(y, x) && !isEqual(x, y))
		  multiply(y, x, out);
		else{
        	// Schoolbook product: for each word k of y, x times y.words[k], shifted up k words, is
        	// added to the running sum.
        	FixedBigNum tmpB = new FixedBigNum();
	 	 	FixedBigNum tmp[] = new FixedBigNum[1];
			tmp[0] = new FixedBigNum();
			FixedBigNum tmpC = tmp[0];
            FixedBigNum res[] = new FixedBigNum[1];
			res[0] = tmpOut;
            setZero(res[0]);
			setZero(tmpB);
			setZero(tmp[0]);
			for(k = 0; k < y.wordCount; k++){
				multiplyByWord(x, y.words[k], tmpB);
				shiftWords(tmpB, k);
				add(res[0], tmpB, tmp[0]);
				// Swaps the sum and the scratch buffer instead of copying. After an odd number of
				// rounds the sum sits in the scratch object, which is why the check below exists.
				swap(res, tmp);
			}
			// the sum may have ended up in the temporary; move it into out
			if(tmpC != tmp[0]){
				copyFrom(tmp[0], res[0]);
				swap(tmp, res);
			}
		    tmpOut = res[0];
		}
		// Flags that differ give a negative result (false), and matching flags give a non-negative
		// result (true).
		if((x.negative && !y.negative) || (!x.negative && y.negative)){
			tmpOut.negative = false;
		}
		else
			tmpOut.negative = true;
		trimLength(tmpOut);
		if(tmpOut != target)
			copyFrom(target, tmpOut);
	}

	/** 
		* Trims the length of the given number, removing leading zeros (if any).
		*
		* This method adjusts the word count of the `x` object to remove leading zero words, ensuring
		* that the number is represented as compactly as possible. If the word count is greater than
		* `MAX_WORDS`, it throws a `CryptoException3` with the error `ERR_TOO_LARGE`. At least one word
		* is always kept.
		*
		* @param x The object to trim the length of. It must not exceed `MAX_WORDS` in size.
		* @throws CryptoException3 If the length of `x` exceeds `MAX_WORDS`.
	*/	
	static public void trimLength(FixedBigNum x) throws CryptoException3{
			if(x.wordCount > MAX_WORDS)
				throw new CryptoException3(ERR_TOO_LARGE);
	    	int i = x.wordCount-1;
		 	// Stops at index 0, so zero keeps wordCount 1.
		 	while(i > 0 && x.words[i] == 0)
		  	  i--;
		x.wordCount = i+1;
	}

	/** 
		* Swaps the values of two arrays containing a reference to a FixedBigNum object.
		*
		* This method swaps the values in the two arrays of FixedBigNum references. The elements
		* at index 0 of both arrays are swapped. This operation is used to switch the references
		* to FixedBigNum objects without modifying the objects themselves.
		*
		* @param f Array containing a reference to a FixedBigNum object.
		* @param old Array containing another reference to a FixedBigNum object.
	*/	
	static public void swap(FixedBigNum f[], FixedBigNum old[]){
		FixedBigNum tmp = f[0];
		f[0] = old[0];
		old[0] = tmp;
	}

	/** 
		* Checks if the FixedBigNum instance is zero.
		* <p>
		* The method checks if the `FixedBigNum` instance `x` is zero by comparing all of its stored words 
		* to zero. If any of the words are non-zero, the method returns `false`. 
		* If `x` is considered to be zero, the method returns `true`. If `x` exceeds the maximum size 
		* (`MAX_WORDS`), a `CryptoException3` is thrown.
		*
		* @param x The `FixedBigNum` instance to check.
		*
		* @return `true` if the `FixedBigNum` instance is zero; `false` otherwise.
		* @throws CryptoException3 if the instance exceeds the maximum allowable size.
		
	*/	
	static public boolean isZero(FixedBigNum x) throws CryptoException3{
		// A count below 1 is also read as zero.
		if(x.wordCount < 1 || (x.wordCount == 1 && x.words[0] == 0))
			return true;
		if(x.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		for(int i = 0; i < x.wordCount; i++){
			if(x.words[i] != 0)
			   return false;
		}
	    return true;
	}

	/** 
		* Checks if the bit at the specified index in the FixedBigNum instance is set.
		* <p>
		* The method checks if the bit at index `i` in the `FixedBigNum` instance `x`
		* is set. The bit is determined by shifting and masking the corresponding word.
		* The bit index `i` is adjusted by dividing by 32 to determine the word in the
		* `words` array and the bit position within that word. If the index `i` is 
		* negative, the method returns `false`.
		*
		* @param x The `FixedBigNum` instance to check the bit in.
		* @param i The index of the bit to check (0-based).
		*
		* @return `true` if the bit at the specified index is set, and `false` otherwise.
		
	*/	
	static public boolean isBitSet(FixedBigNum x, int i){
		 if(i < 0)
		    return false;
		 int word = i >>> 5;
         // No bounds check against wordCount: bits above the length read whatever is stored in the
         // array.
         int mask = 1 << (i & 0x1F);// bit within the 32-bit word
		 return ((x.words[word] & mask) != 0);
	}

	/** 
		* Compares the magnitudes of two FixedBigNum instances and returns whether the first is greater than the second.
		* <p>
		* The method compares the `FixedBigNum` instances `x` and `y` and returns `true` if `x` is greater
		* than `y`, and `false` otherwise. The comparison is done by checking the word count of both
		* `FixedBigNum` instances. If the word counts are equal, the highest word that differs (or the
		* lowest word) is compared as an unsigned value. If the word counts are not equal, it returns
		* `true` if `x` has more words than `y`. Throws a `CryptoException3` if either `FixedBigNum` instance
		* exceeds the allowed word size.
		*
		* @param x The first `FixedBigNum` instance to be compared.
		* @param y The second `FixedBigNum` instance to be compared.
		*
		* @return `true` if `x` is greater than `y`, and `false` otherwise.
		* @throws CryptoException3 if either `FixedBigNum` instance exceeds the allowed word size.
		
	*/	
	static public boolean greater(FixedBigNum x, FixedBigNum y) throws CryptoException3{
		// Compares magnitudes only, ignoring the sign flags. Equal values return false.
		if(x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
		   throw new CryptoException3(ERR_TOO_LARGE);
		int xc = x.wordCount; 
		int yc = y.wordCount; 
		if(xc == yc){
		    int i = xc-1;
		    // Finds the highest word that differs. If all words are equal, it ends up comparing
		    // words[0].
		    while(i > 0 && x.words[i] == y.words[i])
		 		i--;
		    return unsignedGreater(x.words[i], y.words[i]);
		}
		else{
		    // This relies on trimmed lengths. A zero high word would make a smaller value seem
		    // larger.
		    return xc > yc? true : false;
		}
	}

	/** 
		* Checks if two FixedBigNum instances are equal.
		* <p>
		* The method checks if the `FixedBigNum` instance `x` is equal to the `FixedBigNum`
		* instance `y`. Two `FixedBigNum` instances are considered equal if they have the same
		* word count and all their corresponding words are equal. Additionally, if both
		* `FixedBigNum` instances are zero, they are considered equal regardless of their sign.
		* If the word count or word values are different, the method returns `false`.
		*
		* @param x The first `FixedBigNum` instance to compare.
		* @param y The second `FixedBigNum` instance to compare.
		*
		* @return `true` if the two `FixedBigNum` instances are equal; `false` otherwise.
		* @throws CryptoException3 if either `FixedBigNum` instance exceeds the allowed word size.
		
	*/	
	static public boolean isEqual(FixedBigNum x, FixedBigNum y) throws CryptoException3{
		if(x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
		   throw new CryptoException3(ERR_TOO_LARGE);
		if(x.wordCount != y.wordCount)
			return false;
		// Zeros with different flags count as equal. Any other sign mismatch makes the values
		// unequal.
		if(x.negative ^ y.negative){
			if(!isZero(x) || !isZero(y))
				return false;
		}
		for(int i = 0; i < x.wordCount; i++){
			if(x.words[i] != y.words[i])
			   return false;
		}
		return true;
	}

	/** 
		* Checks if the given `FixedBigNum` instance is even.
		* <p>
		* The method checks if the `FixedBigNum` instance `x` is even by checking if the least significant bit
		* (the lowest bit of the first word) is zero. If the bit is zero, the number is even; otherwise, it is odd.
		* The method returns `true` if the number is even, and `false` otherwise.
		*
		* @param x The `FixedBigNum` instance to check for evenness.
		*
		* @return `true` if the number is even, and `false` otherwise.
		
	*/	
	static public boolean isEven(FixedBigNum x){
		// Reads only the lowest bit, so the sign flag does not matter.
		if((x.words[0] & 0x01) == 0)
		   return true;
		return false;
	}

	/** 
		* Sets the input `FixedBigNum` to zero.
		* <p>
		* This method modifies the given `FixedBigNum` instance to represent the value zero. It sets the first word of the `words` array to zero, 
		* specifies that the `wordCount` is 1, and clears all other words in the `words` array. This effectively turns the `FixedBigNum` into zero.
		*
		* @param x The `FixedBigNum` object that will be set to zero.
		
	*/	
	static public void setZero(FixedBigNum x){
		x.words[0] = 0;
		x.wordCount = 1;
		// Leaves the sign flag as it is.
		for(int i = 1; i < MAX_WORDS; i++)
		x.words[i] = 0;
	}

	/** 
		* Copies the contents of one `FixedBigNum` object to another.
		* <p>
		* This method copies the number stored in the `from` object to the `dest` object. It ensures that the
		* `wordCount` of `from` does not exceed `MAX_WORDS`, and it copies the words from the `from` object
		* to the `dest` object, setting any extra words to zero. The sign is also copied from `from` to `dest`.
		* The method throws a `CryptoException3` if the `wordCount` of `from` exceeds the `MAX_WORDS` limit.
		*
		* @param dest The `FixedBigNum` object to copy into.
		* @param from The `FixedBigNum` object to copy from.
		* @throws CryptoException3 If the `wordCount` of `from` exceeds `MAX_WORDS`.
		
	*/	
	static public void copyFrom(FixedBigNum dest, FixedBigNum from) throws CryptoException3{
		if(from.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		// dest and from may be the same object, since arraycopy handles overlapping ranges.
		System.arraycopy(from.words, 0, dest.words, 0, from.wordCount);
		dest.wordCount = from.wordCount;
		dest.negative = from.negative;
		for(int i = dest.wordCount; i < MAX_WORDS; i++)
		 	dest.words[i] = 0;
	}

	/** 
		* Computes the bit length of the `FixedBigNum` instance.
		* <p>
		* The method calculates the number of bits required to represent the value of the `FixedBigNum` instance `x`.
		* The method walks the `words` array of the `FixedBigNum` from the most significant word downwards
		* until it finds a non-zero word. It then calculates the total bit length by summing 
		* the number of bits in that word and the index of that word times 32. If the `wordCount` exceeds 
		* the allowed maximum size (`MAX_WORDS`), a `CryptoException3` is thrown with the message `ERR_TOO_LARGE`.
		*
		* @param x The `FixedBigNum` instance to calculate the bit length for.
		*
		* @return The bit length of the `FixedBigNum` instance.
		*
		* @throws CryptoException3 If the `wordCount` of `x` exceeds `MAX_WORDS`.
		
	*/	
	static public int bitLength(FixedBigNum x) throws CryptoException3{
		if(x.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		int i = x.wordCount-1;
		while(i > 1 && x.words[i] == 0)
			i--;
		int word = x.words[i];
		int count = 0;
		// Each full word below the top one adds 32 bits. The loop then counts the significant bits
		// of the top word, read as unsigned.
		count    += i << 5;
		while(unsignedGreater(word, 0)){
			word >>>= 1;
		    count++;
		}
		return count;
	}

	/** 
		* Shifts the words in a `FixedBigNum` instance by a given number of positions.
		* <p>
		* The method shifts the words in the `words` array of the `FixedBigNum` instance `x` by a given 
		* number of positions, `nshifts`. The shift moves all the words to the left by `nshifts` positions.
		* If the shifted result exceeds `MAX_WORDS` words, a `CryptoException3` is thrown.
		* The method updates the `wordCount` to reflect the new number of words in the `FixedBigNum`.
		*
		* @param x The `FixedBigNum` instance whose words will be shifted.
		* @param nshifts The number of positions to shift the words to the left.
		*
		* @throws CryptoException3 If the shifted result exceeds `MAX_WORDS`.
		
	*/	
	static public void shiftWords(FixedBigNum x, int nshifts) throws CryptoException3{
		if((x.wordCount + nshifts) > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		if(nshifts == 0)
			return;
		// Copies from the top down so the words are moved upward without overwriting source words
		// not yet read.
		for(int i = x.wordCount-1; i >= 0; i--){
			x.words[nshifts + i] = x.words[i];
		}
		for(int i = 0; i < nshifts; i++)
			x.words[i] = 0;
		x.wordCount += nshifts;
	}

	/** 
		* Computes the remainder of dividing one `FixedBigNum` by another.
		* <p>
		* The method calculates the remainder after dividing `FixedBigNum` instance `x` by `FixedBigNum` instance `y`.
		* The result is stored in the `rem` `FixedBigNum`. If `y` is zero, a `CryptoException3` is thrown. The method 
		* shifts in the bits of `x` one at a time and subtracts `y` whenever the running remainder exceeds it.
		*
		* @param x The `FixedBigNum` instance to be divided.
		* @param y The `FixedBigNum` instance to divide `x` by.
		* @param rem The `FixedBigNum` instance where the remainder will be stored.
		*
		* @throws CryptoException3 If `y` is zero or either `x` or `y` exceeds `MAX_WORDS`.
		
	*/	
	static public void modulo(FixedBigNum x, FixedBigNum y, FixedBigNum rem) throws CryptoException3{
		if(x.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS || y.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
        if(isZero(y))
		throw new CryptoException3(ERR_DIVIDE_BY_ZERO);
		FixedBigNum tmp = new FixedBigNum();
		setZero(rem);
		rem.negative = true;
		// Binary long division. Bits of x are brought in from the top (getBit is 1-based) and y is
		// subtracted whenever the remainder reaches it. Only magnitudes are used.
		for(int i = bitLength(x); i >= 1; i--){
		  shiftLeftOne(rem);
		  // After shiftLeftOne, bit 0 is clear, so OR places the new bit there.
		  rem.words[0] = (rem.words[0]) | getBit(x, i);
		  if(greater(rem, y)){
			subtract(rem, y, tmp);
			copyFrom(rem, tmp);
		  }
		  else{
			// A remainder equal to y reduces to zero.
			if(isEqual(rem, y)){
				setZero(rem);
	        }
		  }
		}
	}

	/** 
		* Multiplies a `FixedBigNum` instance by a 32-bit integer and stores the result in another `FixedBigNum`.
		* <p>
		* The method multiplies the `FixedBigNum` instance `x` by a 32-bit integer `n` and stores the result in
		* the `out` `FixedBigNum`. The method handles cases where the result exceeds the maximum number of words
		* (`MAX_WORDS`), throwing a `CryptoException3` if necessary. The result is calculated using long arithmetic 
		* to handle overflow.
		*
		* @param x The `FixedBigNum` instance to multiply.
		* @param n The 32-bit integer to multiply `x` by.
		* @param out The `FixedBigNum` instance where the result will be stored.
		*
		* @throws CryptoException3 If the result of the multiplication exceeds `MAX_WORDS`.
		
	*/	
	static public void multiplyByWord(FixedBigNum x, int n, FixedBigNum out) throws CryptoException3{
		if(x.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		int carry = 0;
		for(int i = 0; i < x.wordCount; i++){
			// The product of two 32-bit words plus the carry fits in 64 bits unsigned but can be
			// above Long.MAX_VALUE. For example, 0xFFFFFFFF squared plus 0xFFFFFFFF exceeds 2^63,
			// so the negative test is needed.
			long res = (x.words[i] & 0x00000000FFFFFFFFL) * ((long)(n) & 0x00000000FFFFFFFFL) + (carry & 0x00000000FFFFFFFFL);
    		if(res > 0x00000000FFFFFFFFL || res < 0){
				// The high 32 bits become the carry into the next word.
				carry = (int)(res >>> 32);
				res = (res & 0x00000000FFFFFFFFL);
			}
			else{
				carry = 0;
			}
			out.words[i] = (int)res;
		}
		if(carry != 0){
			if(x.wordCount >= MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
			out.words[x.wordCount] = carry;
			out.wordCount = x.wordCount + 1;
		}
		else
			out.wordCount = x.wordCount;
		// Removes high zero words, keeping one, so a zero multiplier gives a one-word zero.
		int i = out.wordCount-1;
    	while(i > 0 && out.words[i] == 0)
		  i--;
    	out.wordCount = i+1;
	}

	/** 
		* Runs the binary extended Euclidean algorithm on `x` and `y`.
		* <p>
		* The greatest common divisor of `x` and `y` is stored in `q`. The coefficient of `x` found by the
		* algorithm is brought into the non-negative range by adding `y` and stored in `r`; when the
		* divisor is one this is the inverse of `x` modulo `y`.
		* If either operand is zero, a `CryptoException3` with the message `ERR_DIVIDE_BY_ZERO` is thrown.
		*
		* @param x The first operand.
		* @param y The second operand, also used as the modulus for `r`.
		* @param q The `FixedBigNum` instance where the greatest common divisor will be stored.
		* @param r The `FixedBigNum` instance where the coefficient of `x` will be stored.
		*
		* @throws CryptoException3 If an operand is zero or exceeds `MAX_WORDS`.
	*/	
	static public void divideWithRemainder(FixedBigNum x, FixedBigNum y, FixedBigNum q, FixedBigNum r) throws CryptoException3 {
		if(y.wordCount > MAX_WORDS || x.wordCount > MAX_WORDS)
			throw new CryptoException3(ERR_TOO_LARGE);
		if(isZero(y) || isZero(x))
			throw new CryptoException3(ERR_DIVIDE_BY_ZERO);
		// u and v hold y and x with their common factors of two removed. The pairs (u1, u2) and
		// (v1, one) track coefficients that keep uCur and vCur written as combinations of u and v.
		FixedBigNum u = new FixedBigNum();
		FixedBigNum v = new FixedBigNum();
		FixedBigNum uCur = new FixedBigNum();
		FixedBigNum vCur = new FixedBigNum();
		FixedBigNum twoInit = new FixedBigNum();
		FixedBigNum oneInit = new FixedBigNum();
	  	FixedBigNum temp[] = new FixedBigNum[1];
		FixedBigNum u1[] = new FixedBigNum[1];
		FixedBigNum u2[] = new FixedBigNum[1];
		FixedBigNum v1[] = new FixedBigNum[1];
		FixedBigNum one[] = new FixedBigNum[1];
		FixedBigNum two[] = new FixedBigNum[1];
		temp[0] = new FixedBigNum();
		u1[0] = new FixedBigNum();
		u2[0] = new FixedBigNum();
		v1[0] = new FixedBigNum();
		one[0] = oneInit;
		copyFrom(u, y);
		copyFrom(v, x);
		two[0] = twoInit;
		two[0].wordCount = 1;
		two[0].words[0] = 1;
		// remove common factors of two, remembering them in two[0]
		while (isEven(u) && isEven(v)) {
			shiftRightOne(u);
			shiftRightOne(v);
			shiftLeftOne(two[0]);
		}
		copyFrom(uCur, u);
		copyFrom(vCur, v);
		setZero(u2[0]);
		setZero(v1[0]);
		one[0].wordCount = 1;
		one[0].words[0] = 1;
		while (true) {
			if (isEven(uCur))
			{
				shiftRightOne(uCur);
				// If both coefficients are even they are halved directly. Otherwise v is added and
				// u subtracted first so that the halving stays exact.
				if (isEven(u1[0]) && isEven(u2[0]))
				{
					shiftRightOne(u1[0]);
					shiftRightOne(u2[0]);
					continue;
				}
			    add(u1[0], v, temp[0]);
				swap(u1, temp);
				shiftRightOne(u1[0]);
				subtract(u2[0], u, temp[0]);
				swap(u2, temp);
				shiftRightOne(u2[0]);
				continue;
			}
			while (isEven(vCur))
			{
				shiftRightOne(vCur);
				if (isEven(v1[0]) && isEven(one[0]))
				{
					shiftRightOne(v1[0]);
					shiftRightOne(one[0]);
					continue;
				}
				add(v1[0], v, temp[0]);
				swap(v1, temp);
				shiftRightOne(v1[0]);
				subtract(one[0], u, temp[0]);
				swap(one, temp);
				shiftRightOne(one[0]);
			}
			// The larger of the two current values is reduced by the smaller, along with its
			// coefficients, until uCur reaches zero.
			if (greater(uCur, vCur) | isEqual(uCur, vCur) )
			{
			   	subtract(uCur, vCur, uCur);
				subtract(u1[0], v1[0], temp[0]);
				swap(u1, temp);
				subtract(u2[0], one[0], temp[0]);
			 	swap(u2, temp);
			}
			else
			{
				subtract(vCur, uCur, vCur);
				subtract(v1[0], u1[0], temp[0]);
				swap(v1, temp);
				subtract(one[0], u2[0], temp[0]);
				swap(one, temp);
			}
			if (isZero(uCur))
			{
				 // The divisor is vCur times the removed power of two.
				 multiply(two[0], vCur, temp[0]);
				 swap(two, temp);
				 if(two[0] != twoInit)
				 	twoInit = two[0];
				 // Adds y until the flag becomes true, which moves the coefficient of x into the
				 // non-negative range.
				 while (!one[0].negative) {
					 add(one[0], y, temp[0]);
					 swap(temp, one);
				 }
				 // The final objects may sit in the swapped array slots, so the locals are pointed
				 // at them before copying out.
				 if(oneInit != one[0])
				 	oneInit = one[0];
				 copyFrom(q, twoInit);
				 copyFrom(r, oneInit);
				return;
			}
		}
	}

	/** Compares two ints as unsigned 32-bit values; returns true if n1 is greater. */
	static public boolean unsignedGreater(int n1, int n2){
		// XORing in both sign bits flips the signed result whenever exactly one operand is
		// negative. For example, -1 (0xFFFFFFFF) against 1 gives true.
		return (n1 > n2) ^ (n1 < 0) ^ (n2 < 0);
	}

	/** Compares two ints as unsigned 32-bit values; returns true if n1 is less. */
	static public boolean unsignedLess(int n1, int n2){
		return (n1 < n2) ^ (n1 < 0) ^ (n2 < 0);
	}
	
}
