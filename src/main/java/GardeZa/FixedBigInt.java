/*
 * Arbitrary-size integer arithmetic on fixed 768-word arrays. Each number keeps its magnitude as
 * unsigned 32-bit words, least significant first, plus a word count and a separate sign flag.
 * Static methods either write into caller-supplied objects or change their argument in place, and
 * callers often pass one-element arrays to swap result and scratch buffers. Signed add, subtract
 * and multiply call one another and magnitude-only helpers. Comparisons look at word counts first,
 * so they rely on numbers being trimmed.
 */
package GardeZa;

public class FixedBigInt {
	/**
	 * Capacity of every number in 32-bit words (24576 bits); methods throw ConfigException when a
	 * count would go past it.
	 */
	public static short MAX_WORDS = 768;
	public static String NUMBER_TOO_LARGE = "Number too large";
	public static String DIVISION_BY_ZERO = "Division by zero";
	
	/**
	 * Magnitude as unsigned 32-bit words, least significant at index 0; the array is always
	 * MAX_WORDS long, and only the first wordCount entries are in use.
	 */
	public int[] words;
	public int wordCount;
	/**
	 * Sign kept apart from the magnitude; zero may carry either sign, and equalTo allows for that.
	 */
	public boolean positive;
	public boolean reduced;
	/**
	 * Shared instance constructed with the value one.
	 */
	public static FixedBigInt ONE = new FixedBigInt();

	/**
	 * A new number holds one, not zero; divideWithRemainder relies on this for a starting
	 * coefficient.
	 */
	public FixedBigInt() {
		words = new int[MAX_WORDS];
		words[0] = 1;
		wordCount = 1;
		positive = true;
		reduced = false;
	}

	/**
	 * Halves the magnitude in place. Each word keeps its upper 31 bits and takes its top bit from
	 * the word above, and the top word is dropped if it becomes zero. The sign is untouched.
	 */
	public static void shiftRight(FixedBigInt b1) throws ConfigException {
		int i;
		if(b1.wordCount > MAX_WORDS)
			throw new ConfigException(NUMBER_TOO_LARGE);
		b1.words[b1.wordCount] = 0;
		for(i = 0; i < b1.wordCount; i++)
			b1.words[i] = b1.words[i] >>> 1 | b1.words[i + 1] << 31;
		if(b1.words[b1.wordCount - 1] == 0 && b1.wordCount > 1)
			b1.wordCount--;
	}

	/**
	 * Exchanges the objects held in two one-element arrays, so callers can swap result and scratch
	 * buffers without copying words.
	 */
	public static void swap(FixedBigInt b1[], FixedBigInt b2[]) {
		FixedBigInt b3 = b1[0];
		b1[0] = b2[0];
		b2[0] = b3;
	}

	/**
	 * Scans every used word, so an untrimmed zero is still detected; a count below one also counts
	 * as zero.
	 */
	public static boolean isZero(FixedBigInt b) throws ConfigException {
		if(b.wordCount < 1) {
			return true;
		}
		if(b.wordCount == 1 && b.words[0] == 0) {
			return true;
		}
		if(b.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		for(int i = 0; i < b.wordCount; i++) {
			if(b.words[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares as unsigned 32-bit values: when exactly one operand is negative, the signed result
	 * is flipped. Example: signedGreater(-1, 1) gives false ^ true ^ false = true, since
	 * 0xFFFFFFFF exceeds 1.
	 */
	public static boolean signedGreater(int i, int j) {
		if(i > j ^ i < 0 ^ j < 0)
			return true;
		else
			return false;
	}

	public static boolean signedLess(int i, int j) {
		if(i < j ^ i < 0 ^ j < 0)
			return true;
		else
			return false;
	}

	/**
	 * Tests the zero-based bit i, found in word i >>> 5 at bit i & 31; a negative index reads as
	 * clear.
	 */
	public static boolean testBit(FixedBigInt b, int i) {
		if(i < 0) {
			return false;
		} else {
			return (b.words[i >>> 5] & 1 << (i & 0x1f)) != 0;
		}
	}

	/**
	 * Compares magnitudes only and ignores the sign flags. The number with more words wins
	 * outright. With equal counts, the top differing word decides, compared unsigned; equal values
	 * give false.
	 */
	public static boolean greaterThan(FixedBigInt b1, FixedBigInt b2) throws ConfigException {
		int j1;
		int k1;
		int j;
		if(b1.wordCount > MAX_WORDS || b2.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		j1 = b1.wordCount;
		k1 = b2.wordCount;
		if(j1 == k1) {
			// Stops at index 0 even if no word differs, so the final test then compares equal
			// words and returns false.
			for(j = j1 - 1; j > 0; j--) {
				if(b1.words[j] != b2.words[j]) {
					break;
				}
			}
			return signedGreater(b1.words[j], b2.words[j]);
		} else {
			return j1 > k1;
		}
	}

	/**
	 * Requires equal word counts and equal words; a sign mismatch fails only when the two values
	 * are not both zero.
	 */
	public static boolean equalTo(FixedBigInt b1, FixedBigInt b2) throws ConfigException {
		int i;
		if(b1.wordCount > MAX_WORDS || b2.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		if(b1.wordCount != b2.wordCount) {
			return false;
		}
		if(b1.positive ^ b2.positive) {
		   if (!(isZero(b1) && isZero(b2))) {
		      return false;
		   }
		}
   	for(i = 0; i < b1.wordCount; i++) {
   		if(b1.words[i] != b2.words[i]) {
    		return false;
     	}
		}
		return true;
	}

	/**
	 * Parity comes from bit 0 of the lowest word; the sign is not consulted.
	 */
	public static boolean isEven(FixedBigInt b) {
		boolean result;
		if((b.words[0] & 1) == 0) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Clears all MAX_WORDS words and leaves one used word; the sign stays as it was.
	 */
	public static void setZero(FixedBigInt b) {
		b.words[0] = 0;
		b.wordCount = 1;
	   	for(int j = 1; j < MAX_WORDS; j++) {
			b.words[j] = 0;
	   	}
	}

	/**
	 * Copies b2 into b1 (words, count and sign), then zeroes b1's words above the count so stale
	 * high words cannot reappear when later shifts grow it.
	 */
	public static void copy(FixedBigInt b1, FixedBigInt b2) throws ConfigException {
		if(b2.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		System.arraycopy(b2.words, 0, b1.words, 0, b2.wordCount);
		b1.wordCount = b2.wordCount;
		b1.positive = b2.positive;

		for(int i = b1.wordCount; i < MAX_WORDS; i++)
		{
           b1.words[i] = 0;        
		}   
	}

    /**
     * Finds the top non-zero word (never below index 1). It then adds one per significant bit of
     * that word to 32 times its index. Example: a single word holding 5 gives 0 + 3 = 3.
     */
    public static int bitLength(FixedBigInt b) throws ConfigException {
    	int i1, i2, j;
		if(b.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
    	for(i1 = b.wordCount - 1; i1 > 1 && b.words[i1] == 0; i1--) {
    		;
    	}
    	j = b.words[i1];
    	// signedGreater(j, 0) is true for any non-zero j, so this counts shifts until the word is
    	// empty.
    	for(i2 = i1 << 5; signedGreater(j, 0); i2++) {
    		j >>>= 1;
    	}
    	return i2;
    }

	/**
	 * Multiplies by 2^(32·i) in place. Words move up i places, highest first so none is
	 * overwritten before it moves, and the low i words are cleared.
	 */
	public static void shiftWords(FixedBigInt b, int i) throws ConfigException {
		if(b.wordCount + i > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		if(i == 0) {
			return;
		}
		for(int j = b.wordCount - 1; j >= 0; j--) {
			b.words[i + j] = b.words[j];
		}
		for(int k = 0; k < i; k++) {
			b.words[k] = 0;
		}
		b.wordCount += i;
	}

	/**
	 * Leaves b1 mod b2 in b3 by binary long division; the quotient is not kept. Bits of b1 enter
	 * b3 from the top, and b2 is taken away whenever b3 exceeds it, so b3 stays below b2. Example:
	 * 13 mod 5 feeds bits 1,1,0,1 through b3 = 1, 3, 6→1, 3, ending at 3.
	 */
	public static void divide(FixedBigInt b1, FixedBigInt b2, FixedBigInt b3) throws ConfigException {
		FixedBigInt b4;
		int i;

		if(b1.wordCount > MAX_WORDS || b2.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		if(isZero(b2)) {
			throw new ConfigException(DIVISION_BY_ZERO);
		}

		b4 = new FixedBigInt();
		setZero(b3);
		b3.positive = true;
		// getBit is one-based, so the loop runs from the top bit down to bit 1; a zero dividend
		// has bit length 0 and leaves b3 zero.
		for(i = bitLength(b1); i >= 1; i--) {
			shiftLeft(b3);
			b3.words[0] |= getBit(b1, i);
			if(greaterThan(b3, b2)) {
				subtract(b3, b2, b4);
				copy(b3, b4);
				continue;
			}
			// An exact match means the remainder so far is zero.
			if(equalTo(b3, b2)) {
				setZero(b3);
			}
		}
	}

	/**
	 * One-based bit read: i = 1 is the lowest bit of words[0]. Returns 0 or 1.
	 */
	static public int getBit(FixedBigInt b, int i) {
		return b.words[i - 1 >> 5] >>> (i - 1 & 0x1f) & 1;
	}


	/**
	 * Sets or clears the zero-based bit i. If that bit lies above the used words, wordCount grows
	 * to include its word, even when clearing.
	 */
	public static void setBit(FixedBigInt b, int i, boolean flag) throws ConfigException{
		if(b.wordCount > MAX_WORDS || i >>> 5 >= MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		if(flag) {
			b.words[i >>> 5] = b.words[i >>> 5] | 1 << (i & 0x1f);
		} else {
			b.words[i >>> 5] = b.words[i >>> 5] & ~(1 << (i & 0x1f));
		}
		if(i >>> 5 >= b.wordCount)
			b.wordCount = 1 + (i >>> 5);
	}

	/**
	 * Lowers wordCount past zero top words but keeps at least one, so zero ends as a single zero
	 * word.
	 */
	public static void trim(FixedBigInt b) throws ConfigException {
		if(b.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		int i;
		for(i = b.wordCount - 1; i > 0 && b.words[i] == 0; i--) {
			;
		}
		b.wordCount = i + 1;
	}

	/**
	 * Adds i, read as unsigned, to b1's magnitude and writes the words and count to b2; b2's sign
	 * is not set.
	 */
	public static void addInt(FixedBigInt b1, int i, FixedBigInt b2) throws ConfigException {
		if(b1.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		b2.wordCount = b1.wordCount;
		if(b1.wordCount == 0) {
			return;
		}
		// Overflow test without wrap-around: the low word plus i would exceed 2^32 - 1. Example: a
		// low word of 0xFFFFFFFF plus 1 stores 0 and carries.
		if(((long) b1.words[0] & 0xffffffffL) > 0xffffffffL - ((long) i & 0xffffffffL)) {
			// the lowest word overflows, so the carry runs up through all-ones words
			b2.words[0] = b1.words[0] + i;
			int j;
			for(j = 1; j < b1.wordCount && b1.words[j] == -1; j++) {
				b2.words[j] = 0;
			}
			if(j < b1.wordCount) {
				b2.words[j] = b1.words[j] + 1;
				j++;
				for(; j < b1.wordCount; j++) {
					b2.words[j] = b1.words[j];
				}
			} else {
				// Every word carried out, so a new top word of 1 is added.
				if(b2.wordCount >= MAX_WORDS) {
					throw new ConfigException(NUMBER_TOO_LARGE);
				}
				b2.words[j] = 1;
				b2.wordCount++;
			}
		} else {
			b2.words[0] = b1.words[0] + i;
			for(int j = 1; j < b1.wordCount; j++) {
				b2.words[j] = b1.words[j];
			}
		}
	}

	/**
	 * Computes b3 = b1 + b2 with signs. Mixed signs become a subtraction: the negative operand's
	 * flag is made positive for the call and restored afterwards, unless that object is also the
	 * result. Equal signs add magnitudes word by word.
	 */
	public static void add(FixedBigInt b1, FixedBigInt b2, FixedBigInt b3) throws ConfigException {
		if(b1.wordCount > MAX_WORDS || b2.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		int l = 0;
		if(b1.positive && !b2.positive) {
		  b2.positive = true;
		  subtract(b1, b2, b3);
		  if (b2 != b3){
		  	 b2.positive = false;
		  }
		}
		else if(!b1.positive && b2.positive) {
		  b1.positive = true;
		  subtract(b2, b1, b3);
		  if (b1 != b3){
		     b1.positive = false;
		  }
		}
		else if(b1.wordCount < b2.wordCount) {
			// Swapping the operands makes b1 the longer one, so the loops below cover b2's words
			// first and then b1's extra words.
			add(b2, b1, b3);
		}
		else {
        b3.positive = b1.positive;

     	for(int j = 0; j < b2.wordCount; j++) {
            // Words are widened to unsigned longs so the sum and carry fit. A sum above 2^32 - 1
            // drops 2^32 and carries 1. Example: 0xFFFFFFFF + 2 stores 1 and carries.
            long l1 = ((long) b1.words[j] & 0xffffffffL) + ((long) b2.words[j] & 0xffffffffL) + ((long) l & 0xffffffffL);
					if(l1 > 0xffffffffL) {
						l1 -= 0xffffffffL + 1L;
						l = 1;
				     } else{
			           l = 0;		 
			         }	
            b3.words[j] = (int) l1;                         
        }
               		
  		for(int k = b2.wordCount; k < b1.wordCount; k++) {
            long l1 = ((long) b1.words[k] & 0xffffffffL) + ((long) l & 0xffffffffL);
			if(l1 > 0xffffffffL) {
				l1 -= 0xffffffffL + 1L;
				l = 1;
			} else {
				l = 0;
			}
            b3.words[k] = (int) l1;  
		}


		// A carry out of the top word adds one more word.
		if(l > 0) {
			if(b1.wordCount >= MAX_WORDS) {
				throw new ConfigException(NUMBER_TOO_LARGE);
			}
			b3.words[b1.wordCount] = 1;
			b3.wordCount = b1.wordCount + 1;
		} else {
			b3.wordCount = b1.wordCount;
		}
		if(!b1.positive && !b2.positive ) {
			b3.positive = false;
		}
      }
   }

	/**
	 * Computes b3 = b1 - b2 with signs. Each case with a negative operand is rewritten as an
	 * addition or a reversed subtraction of magnitudes, and any flipped flag is restored unless it
	 * belongs to the result. For two non-negative values, the smaller magnitude is taken from the
	 * larger, and the result is marked negative when b2 was larger.
	 */
	public static void subtract(FixedBigInt b1, FixedBigInt b2, FixedBigInt b3) throws ConfigException {
		if(b1.wordCount > MAX_WORDS || b2.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		int l = 0;

		if(!b1.positive && b2.positive) {
			  b1.positive = true;
		     add(b1, b2, b3);
		     b1.positive = false;
		     b3.positive = false;
		     return;
       }
       else if(b1.positive && !b2.positive) {
        	 b2.positive = true;
		     add(b1, b2, b3);
		     b2.positive = false;
		     b3.positive = true;
		     return;
	   }
       else if(!b1.positive && !b2.positive) {
         b1.positive = true;
         b2.positive = true;
	     subtract(b2, b1, b3);
		 if (b2 != b3) {
		 	b2.positive = false;
		 }
		 if (b1 != b3) {
		    b1.positive = false;		 
		 }
	     return;
       }	

      if(greaterThan(b2, b1) &&  !equalTo(b2, b1)) {
   		 subtract(b2, b1, b3);
   		 b3.positive = false;
   		 return;
     	} else {

         for(int j = 0; j < b1.wordCount; j++) {
   		 	int k;
   		 	long l1 = 0L;
   		 	// Words above b2's count are treated as zero.
   		 	if(j + 1 > b2.wordCount) {
   		 		k = 0;
   		 	} else {
   		 		k = b2.words[j];
   		 	}
   		 	l1 = ((long) b1.words[j] & 0xffffffffL) - ((long) k & 0xffffffffL) - ((long) l & 0xffffffffL);

   		 	// A borrow is taken when the word cannot cover the subtrahend plus the previous
   		 	// borrow, and 2^32 is added back. Example: 0 - 1 stores 0xFFFFFFFF and borrows 1.
   		 	if(((long) b1.words[j] & 0xffffffffL) < ((long) k & 0xffffffffL) + ((long) l & 0xffffffffL)) {
   		 		b3.words[j] = (int) (l1 + (0xffffffffL + 1L));
   		 		l = 1;
   		 	} else {
   		 		b3.words[j] = (int) l1;
   		 		l = 0;
   		 	}
   		 }

   		 b3.wordCount = b1.wordCount;
   		 for(; b3.words[b3.wordCount - 1] == 0 && b3.wordCount > 1; b3.wordCount--) {
   		 	;
   		 }
         b3.positive = true;
   	  } 

		if(!b1.positive && !b2.positive ) {
		   b3.positive = !b3.positive;
		}
   }
   
	
   /**
    * Computes b6 = b1 * b2 schoolbook style; a zero input zeroes b6's words. Recursion with
    * swapped operands makes b1 the larger magnitude. Each word of b2 then multiplies b1, is
    * shifted up by its word position and is added to a running sum. The sign is the XOR of the
    * input signs, and the product is trimmed.
    */
   public static void multiply(FixedBigInt b1, FixedBigInt b2, FixedBigInt b6) throws ConfigException {
      FixedBigInt b3=null;
		FixedBigInt b4;
		FixedBigInt ab[];
		FixedBigInt result[];
		FixedBigInt b7;
		if(b1.wordCount > MAX_WORDS || b2.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		if(isZero(b1) || isZero(b2)) {
			setZero(b6);
			return;
		}
		// A result that is also a factor gets its product in a new object, copied into it at the end.
		FixedBigInt target = b6;
		if(b6 == b1 || b6 == b2) {
			b6 = new FixedBigInt();
		}
		result = new FixedBigInt[] {
			b6
		};
		if( greaterThan(b2, b1) && !equalTo(b1, b2) ) {
			multiply(b2, b1, result[0]);
			b3 = result[0];
		}
		  else {
	 	    b4 = new FixedBigInt();
		    ab = new FixedBigInt[1];
		    ab[0] = new FixedBigInt();
		    b7 = ab[0];
		    setZero(result[0]);
		    setZero(b4);
		    setZero(ab[0]);

		    // The running sum alternates between result[0] and ab[0]: each add writes the other
		    // buffer, and swap makes the new sum result[0].
		    for(int i = 0; i < b2.wordCount; i++) {
		      multiplyInt(b1, b2.words[i], b4);

		      shiftWords(b4, i);

		      add(result[0], b4, ab[0]);	
		      swap(result, ab);		
		    }	
		    b3 = result[0];	 
		    // the product ended up in the scratch number; copy it back into the caller's result
		    if(b7 != ab[0]) {
		    	  copy(ab[0], result[0]);
			     swap(ab, result);		     
			     b3 = result[0];
		    } 
		 
		}   

		if(b1.positive ^ b2.positive) {
			b3.positive = false;
	   	} else {
	   		b3.positive = true;
	   	}
			   
		trim(b3);
		if(b3 != target) {
			copy(target, b3);
		}
	}
   
   
    /**
     * Computes b2 = b1's magnitude times i (read as unsigned), with the final carry as an extra
     * word and the result trimmed; b2's sign is not set.
     */
    public static void multiplyInt(FixedBigInt b1, int i, FixedBigInt b2) throws ConfigException {
   		int k = 0;
		if(b1.wordCount > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		for(int j = 0; j < b1.wordCount; j++) {
   		// The product plus carry can reach 2^64 - 2^32, past the signed long range, so a negative
   		// l1 also signals a carry; >>> 32 then yields the carry as an unsigned high word.
   		long l1 = ((long) b1.words[j] & 0xffffffffL) * ((long) i & 0xffffffffL) + ((long) k & 0xffffffffL);
   			if(l1 > 0xffffffffL || l1 < 0) {              
				k = (int) (l1 >>> 32);
				l1 &= 0xffffffffL; 
			} else {
		 	k = 0;
			} 
			b2.words[j] = (int) l1; 
   		}  
   		if(k != 0) {
   			if(b1.wordCount >= MAX_WORDS) {
   				throw new ConfigException(NUMBER_TOO_LARGE);
   			}
   			b2.words[b1.wordCount] = k;
   			b2.wordCount = b1.wordCount + 1;
   		} else {
   			b2.wordCount = b1.wordCount;
   		}
   		int i1;
   		for(i1 = b2.wordCount - 1; i1 > 0 && b2.words[i1] == 0; i1--) {
   	   		;
	    }
   		b2.wordCount = i1 + 1;
	}
	
	/**
	 * Doubles the magnitude in place, working from the top. Each word takes its own low 31 bits
	 * and the top bit of the word below, and a new top word is kept when a bit carries out.
	 */
	public static void shiftLeft(FixedBigInt b1) throws ConfigException {
		if(b1.wordCount >= MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		b1.words[b1.wordCount] = 0;
		for(int i = b1.wordCount; i >= 1; i--) {
			b1.words[i] = b1.words[i] << 1 | b1.words[i - 1] >>> 31;
		}
		b1.words[0] = b1.words[0] << 1;
		if(b1.words[b1.wordCount] != 0) {
			b1.wordCount++;
		}
	}

	/**
	 * Computes b2 = b1 shifted left by i bits, one bit per pass: the low bit of a copy of b1 is
	 * placed at its shifted position, then the copy is halved until it is zero. Because of the
	 * copy, b2 may be b1 itself. Example: i = 33 gives i1 = 1 and i2 = 1, so bit 0 lands in word 1
	 * bit 1 and bit 31 lands in word 2 bit 0.
	 */
	public static void shiftLeftBits(FixedBigInt b1, int i, FixedBigInt b2) throws ConfigException {
		int i1 = i >>> 5;
		int i2 = i % 32;
		if(i1 + b1.wordCount + 1 > MAX_WORDS) {
			throw new ConfigException(NUMBER_TOO_LARGE);
		}
		FixedBigInt b3 = new FixedBigInt();
		copy(b3, b1);
		for(int k = 0; k < i1 + b1.wordCount + 1; k++) {
			b2.words[k] = 0;
		}
		// move the bits of b1 one at a time into their shifted positions
		int bit = 0;
		while(!isZero(b3)) {
			int low = b3.words[0] & 1;
			int wordIndex = (bit >>> 5) + i1 + 1;
			int bitIndex = bit % 32 + i2;
			if(bitIndex >= 32) {
				bitIndex -= 32;
				wordIndex++;
			}
			b2.words[wordIndex - 1] = b2.words[wordIndex - 1] | low << bitIndex;
			shiftRight(b3);
			bit++;
		}
		// Sets the widest possible count and lets trim remove unused top words; b2's sign is left
		// as it was.
		b2.wordCount = b1.wordCount + i1 + 1;
		trim(b2);
	}
	
	 /**
	  * Runs a binary extended greatest-common-divisor. It writes gcd(b1, b2) to b3, and to b4 a
	  * coefficient D, raised by b2 until non-negative, where C·b2' + D·b1' equals the odd gcd of
	  * b2' and b1' (the inputs after common factors of two are removed). When the gcd is 1, b4·b1
	  * is 1 modulo b2: for b1 = 3 and b2 = 7, b4 is congruent to 5 modulo 7. If either input is
	  * zero, it throws DIVISION_BY_ZERO.
	  */
	 public static void divideWithRemainder(FixedBigInt b1, FixedBigInt b2, FixedBigInt b3, FixedBigInt b4)
    throws ConfigException
  {

    if ((b2.wordCount > MAX_WORDS) || (b1.wordCount > MAX_WORDS))
    {
      throw new ConfigException(NUMBER_TOO_LARGE); 
    }

    if ((isZero(b2)) || (isZero(b1)))
    {
      throw new ConfigException(DIVISION_BY_ZERO); 
    }    
  
    FixedBigInt b5 = new FixedBigInt();
    FixedBigInt b6 = new FixedBigInt();
    FixedBigInt b7 = new FixedBigInt();
    FixedBigInt b8 = new FixedBigInt();
    FixedBigInt b9 = new FixedBigInt();
    FixedBigInt b10 = new FixedBigInt();
    FixedBigInt[] ab;
    ab = new FixedBigInt[1];
    ab[0] = new FixedBigInt();
    FixedBigInt[] ab1;
    ab1 = new FixedBigInt[1];
    ab1[0] = new FixedBigInt();
    FixedBigInt[] ab2;
    ab2 = new FixedBigInt[1];
    ab2[0] = new FixedBigInt();
    FixedBigInt[] ab3;
    ab3 = new FixedBigInt[1];
    ab3[0] = new FixedBigInt();
    FixedBigInt[] ab4;
    ab4 = new FixedBigInt[1];
    ab4[0] = b10;
    FixedBigInt[] ab5;
    ab5 = new FixedBigInt[1];
    ab5[0] = b9;

    copy(b6, b2);
    copy(b5, b1);
    ab5[0].wordCount = 1;
    ab5[0].words[0] = 1;

    // Strips common factors of two from both copies and doubles b9 (through ab5) once per factor
    // removed.
    do
    {
      if (!isEven(b6) || !isEven(b5))
      {
        break;
      }
      shiftRight(b6);
      shiftRight(b5);
      shiftLeft(ab5[0]);
    }
    while (true);

    copy(b7, b6);
    copy(b8, b5);
    setZero(ab1[0]);
    setZero(ab2[0]);
    ab4[0].wordCount = 1;
    ab4[0].words[0] = 1;

    // Invariants: A·b6 + B·b5 = b7 and C·b6 + D·b5 = b8, with A, B, C, D held in ab, ab1, ab2,
    // ab4. A and D start at one (ab[0] is a fresh object, which holds one); B and C start at zero.
    do
    {
	   
      // While b7 is even it is halved, and A and B are halved with it. When A or B is odd, b5 is
      // first added to A and b6 taken from B, which keeps the first invariant.
      for (; isEven(b7); shiftRight(b7))
      {
        if (isEven(ab[0]) && isEven(ab1[0]))
        {
          shiftRight(ab[0]);
          shiftRight(ab1[0]);
          continue;
        }

        add(ab[0], b5, ab3[0]);
        swap(ab, ab3);
        shiftRight(ab[0]);
        subtract(ab1[0], b6, ab3[0]);
        swap(ab1, ab3);
        shiftRight(ab1[0]);
      }

	  // Same step for b8, with C and D.
	  while (isEven(b8))
      {	
        shiftRight(b8);
        if (isEven(ab2[0]) && isEven(ab4[0]))
        {
          shiftRight(ab2[0]);
          shiftRight(ab4[0]);
          continue;
        }

        add(ab2[0], b5, ab3[0]);
        swap(ab2, ab3);
        shiftRight(ab2[0]);
        subtract(ab4[0], b6, ab3[0]);
        swap(ab4, ab3);
        shiftRight(ab4[0]);
      }

      // The smaller of b7 and b8 is taken from the larger, and its coefficient pair from the other
      // pair, keeping both invariants. The loop ends when b7 reaches zero, leaving the odd gcd in
      // b8.
      if (greaterThan(b7, b8) | equalTo(b7, b8))
      {
        subtract(b7, b8, b7);
        subtract(ab[0], ab2[0], ab3[0]);
        swap(ab, ab3);
        subtract(ab1[0], ab4[0], ab3[0]);
        swap(ab1, ab3);

      }
      else
      {
        subtract(b8, b7, b8);
        subtract(ab2[0], ab[0], ab3[0]);
        swap(ab2, ab3);
        subtract(ab4[0], ab1[0], ab3[0]);
        swap(ab4, ab3);
      }     

      if (isZero(b7))
      {
        break;
      }      
    }
    while (true);
    // Restores the removed factors of two: the gcd is 2^k · b8.
    multiply(ab5[0], b8, ab3[0]);
    swap(ab5, ab3);
    // After the swaps, the value may sit in an object other than b9, so b9 is pointed at it for
    // the final copy; b10 is handled the same way.
    if (b9 != ab5[0])
    {       
      b9 = ab5[0];      
    }
    
    // Each add writes ab3, and the swap moves the sum into ab4.
    while (!ab4[0].positive) 
    {
      add(ab4[0], b2, ab3[0]);
      swap(ab3,ab4);
    }   

    if (b10 != ab4[0])
    {     
      b10 = ab4[0];    
    }      

    copy(b3, b9);
    copy(b4, b10);

  }
   
	/**
	 * Shifts right by i bits in place with the sign untouched: i1 = i >>> 5 whole words plus i2 =
	 * i & 31 extra bits.
	 */
	public static void shiftRightBits(FixedBigInt b1, int i) throws ConfigException {

      if (i == 0)
      {
        return;
      }
      else if (b1.wordCount > MAX_WORDS)
      {
        throw new ConfigException(NUMBER_TOO_LARGE);
      }


      int i1 = i >>> 5;
      int i2 = i & 0x1f;
      // A shift past every word, or by exactly wordCount words, leaves zero.
      if (i1 >= b1.wordCount)
      {
        b1.wordCount = 1;
        b1.words[0] = 0;
        return;
      }
      else if (i2 == 0)
      {
        // shift by whole words only
        for (int k = 0; k < b1.wordCount - i1; k++)
        {
          b1.words[k] = b1.words[i1 + k];
        }

        b1.wordCount -= i1;

      } else
      {
        // Each new word takes word l1 + i1 shifted down and the low i2 bits of the next word
        // shifted up. Example: i = 40 gives i1 = 1 and i2 = 8, so word 0 = words[2] << 24 |
        // words[1] >>> 8.
        for (int l1 = 0; l1 < b1.wordCount - i1 - 1; l1++)
        {
          b1.words[l1] = b1.words[l1 + i1 + 1] << (32 - i2) | b1.words[l1 + i1] >>> i2;
        }

        // The new top word has no word above it; if it empties, the count shrinks by one more
        // word.
        b1.words[b1.wordCount - i1 - 1] = b1.words[b1.wordCount - 1] >>> i2;
        if (b1.words[b1.wordCount - i1 - 1] == 0 && b1.wordCount - i1 > 1)
        {
          b1.wordCount = b1.wordCount - i1 - 1;

        } else
        {
          b1.wordCount -= i1;
        }
      }
    
    }     
 
 
    /**
     * Fills the low wordCnt words with values from a SecureRandomSource3, four bytes per word,
     * then marks the number positive and clears the words above.
     */
    static public void randomize(FixedBigInt b, int wordCnt) throws ConfigException
    {
        if (wordCnt >= MAX_WORDS) {
            throw new ConfigException(NUMBER_TOO_LARGE);
        }

      byte[] words = new byte[4];
      ByteProcessor digest = new SecureRandomSource3();

      for (int i = 0; i < wordCnt; i++) {
        digest.nextBytes(words);
        b.words[i] = (ByteUtil.bytesToInt(words));
      }
      b.wordCount = wordCnt;
      b.positive = true;
      for (int i = b.wordCount; i < MAX_WORDS; i++)
      {
        b.words[i] = 0;
      }
   }  

  
    static public void fromBytes(byte[] abyte0, FixedBigInt b) throws ConfigException
    {
    
       fromBytes(abyte0, 0, abyte0.length, b);
     
    }

     /**
      * Reads the given bytes from off as a big-endian unsigned value. Full 4-byte groups are taken
      * from the end of the range as words 0, 1 and so on, and leftover leading bytes form the top
      * word. The result is positive and trimmed. Example: bytes 01 02 03 04 05 give words[0] =
      * 0x02030405 and words[1] = 0x01.
      */
     static public void fromBytes(byte[] ab, int off, int bytes, FixedBigInt b) throws ConfigException{

      if ((bytes >>> 2) > MAX_WORDS)
      {
        throw new ConfigException(NUMBER_TOO_LARGE);
      }
      int totalBytes;
      b.positive = true;
      b.wordCount = bytes >> 2;
      totalBytes = bytes;
      for (int i = 0; i < b.wordCount; i++)
      {
        b.words[i] = ((ab[off + totalBytes - 4] & 0xff) << 24) | ((ab[off + totalBytes - 3] & 0xff) << 16) | ((ab[off + totalBytes - 2] & 0xff) << 8) | (ab[off + totalBytes - 1] & 0xff);
   	    totalBytes -= 4;
      }

      if (totalBytes > 0)
      {
        b.wordCount++;
        b.words[b.wordCount - 1] = 0;
        // Leftover bytes go in from the last one backward, each placed 8 bits higher than the one
        // before.
        for (int j = 0; totalBytes > 0; j += 8)
        {
          b.words[b.wordCount - 1] |= b.words[b.wordCount - 1] | ((ab[off + totalBytes - 1] & 0xff) << j);
          totalBytes--;
        }

      }
      for ( ;(b.words[b.wordCount - 1] == 0 && b.wordCount > 1); b.wordCount--)
      {
      }
     
    }
}
