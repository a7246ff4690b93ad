package GardeZa;

/**
 * Arbitrary-precision integer held as little-endian 32-bit words in a fixed array of maxWords
 * entries; all operations are static and write into caller-supplied results.
 */
public class BigNumber {
  /**
   * Capacity in 32-bit words; every operation that would need more throws overflowMessage.
   */
  public static short maxWords = 768;
  public static String overflowMessage = "Number too large";
  public static String divideByZeroMessage = "Division by zero";

  /**
   * Shared instance holding the value 1; its fields are public, so callers must not modify it.
   */
  public static BigNumber ONE = new BigNumber();

  /**
   * Word 0 is least significant; words at or above wordCount are expected to be zero, and several
   * operations rely on that.
   */
  public int[] words;
  public int wordCount;
  /**
   * The flag is true for values of zero or more and false for values below zero: add and multiply
   * set it true for same-sign results, and the constructor sets it true for 1.
   */
  public boolean negative;
  public boolean immutable;

  /**
   * A new instance holds the value 1 with the flag true, not zero; call setZero when a zero start
   * is needed.
   */
  public BigNumber() {
    words = new int[maxWords];
    words[0] = 0x01;
    wordCount = 0x01;
    negative = true;
    immutable = false;
  }

  /**
   * Fills the low numWords words from the "RNG" generator and clears the rest, so the value is at
   * most 32*numWords bits and never negative; numWords must be below maxWords.
   */
  public static void setRandom(BigNumber num, int numWords)
    throws CryptoException
  {
    if (numWords < maxWords) {
      ByteTransformer rng = BinaryCodec.getRandomGenerator("RNG");
      byte[] wordBytes = new byte[4];
      for (int i = 0; i < numWords; i++) {
        BinaryCodec.fillRandomFrom(rng, wordBytes);
        // Each word is built from 4 fresh bytes; the top word may be zero, and wordCount is not
        // trimmed for that.
        num.words[i] = ByteUtil2.toInt(wordBytes);
      }
      num.wordCount = numWords;
      num.negative = true;
      for (int i = num.wordCount; i < maxWords; i++)
        num.words[i] = 0;
    }
    else {
      throw new CryptoException(overflowMessage);
    }
  }

  /**
   * Reads the whole array as a big-endian unsigned magnitude.
   */
  public static void fromBytes(byte[] bytes, BigNumber result)
    throws CryptoException
  {
    fromBytesRange(bytes, 0, bytes.length, result);
  }

  /**
   * Reads length big-endian bytes starting at offset as a non-negative value (flag true).
   */
  public static void fromBytesRange(byte[] bytes, int offset, int length, BigNumber result)
  throws CryptoException
{
  // Only full words are checked, so a trailing partial word can need one word more than this
  // allows.
  if (length >>> 2 > maxWords)
    throw new CryptoException(overflowMessage);
  int i = 0;
  int j = length;
  // Full 4-byte groups first; e.g. 6 bytes give one full word from the last 4 bytes, then the
  // first 2 bytes form word 1.
  result.negative = true;
  result.wordCount = (length >> 2);
  // big-endian bytes, lowest word taken from the end of the range
  for (; i < result.wordCount; i++) {
      result.words[i] = ((bytes[(offset + j - 4)] & 0xFF) << 24 | (bytes[(offset + j - 3)] & 0xFF) << 16 | (bytes[(offset + j - 2)] & 0xFF) << 8 | bytes[(offset + j - 1)] & 0xFF);
    j -= 4;
  }
  // Leftover leading bytes, fewer than 4, form the top word, with the byte nearest the end shifted
  // least.
  if (j > 0) {
    result.wordCount += 1;
    result.words[(result.wordCount - 1)] = 0; int i1 = 0;
    while (j > 0) {
        result.words[result.wordCount - 1] |= result.words[(result.wordCount - 1)] | (bytes[(offset + j - 1)] & 0xFF) << i1;
      j--; i1 += 8;
    }
  }
  // Drops leading zero words but keeps at least one; an empty range leaves wordCount 0 and reads
  // words[-1].
  while ((result.words[(result.wordCount - 1)] == 0) && (result.wordCount > 1)) {
      result.wordCount -= 1;
  }
 }

  /**
   * Bit positions here are 1-based: pos 1 is the lowest bit, unlike setBit and testBit, which
   * are 0-based.
   */
  public static int getBit(BigNumber num, int pos)
  {
    int i = num.words[(pos - 1 >> 5)] >>> (pos - 1 & 0x1F) & 0x1;
    return i;
  }

  /**
   * pos is a 0-based bit index; setting a bit beyond wordCount grows wordCount to cover it,
   * clearing one does not shrink it.
   */
  public static void setBit(BigNumber num, int pos, boolean value)
    throws CryptoException
  {
    if (num.wordCount <= maxWords) {
      if (pos >>> 5 < maxWords) {
        if (value) {
          num.words[(pos >>> 5)] |= 1 << (pos & 0x1F);
        }
        else
        {
          num.words[(pos >>> 5)] &= (1 << (pos & 0x1F) ^ 0xFFFFFFFF);
        }
          if (pos >>> 5 >= num.wordCount)
            num.wordCount = ((pos >>> 5) + 1);
      }
      else
      {
        throw new CryptoException(overflowMessage);
      }
    }
    else {
      throw new CryptoException(overflowMessage);
    }
  }

  /**
   * Doubles the value in place; needs one spare word above wordCount for the carry-out bit.
   */
  public static void shiftLeft(BigNumber num)
    throws CryptoException
  {
    if (num.wordCount < maxWords) {
      // Clears the spare word so only the bit shifted out of the old top word can land there.
      num.words[num.wordCount] = 0;
      for (int i = num.wordCount; i >= 1; i--) {
        num.words[i] = (num.words[i] << 1 | num.words[(i - 1)] >>> 31);
      }
      num.words[0] = (num.words[0] << 1);
      // wordCount grows only when a bit was carried into the new word.
      if (num.words[num.wordCount] != 0)
        num.wordCount += 1;
    }
    else {
      throw new CryptoException(overflowMessage);
    }
  }

  /**
   * Writes source shifted left by count bits into result, one bit at a time
   * through a copy, so the source is left unchanged even when both are the same object.
   */
  public static void shiftInto(BigNumber source, int count, BigNumber result)
    throws CryptoException
{
  int i = count >>> 5;
  // i whole words plus j leftover bits; e.g. count 37 gives i = 1, j = 5.
  int j = count % 32;

    // One extra word is reserved for bits that the j-bit shift pushes past the source's top word.
    if (i + source.wordCount + 1 > maxWords)
      throw new CryptoException(overflowMessage);

  BigNumber remaining = new BigNumber();
  copyFrom(remaining, source);

  // Result words are cleared first because bits are only ORed in.
  for (int k = 0; k < i + source.wordCount + 1; k++)
    result.words[k] = 0;
  // move the source bit by bit to its shifted position
  for (int k = 0; !isZero(remaining); k++) {
      int m = remaining.words[0] & 0x1;
      // Bit k of the source goes to bit position k + count: word (k/32 + i) or the next one
      // when k%32 + j spills past 31.
      int n = (k >>> 5) + i + 1;
      int i1 = k % 32 + j;
      if (i1 >= 32) {
        i1 -= 32;
        n++;
      }

    result.words[(n - 1)] |= m << i1;
    shiftRight(remaining);
  }

  result.wordCount = (source.wordCount + i + 1);
  normalize(result);
}

  /**
   * Halves the value in place, dropping the lowest bit; reads word wordCount, so that word must
   * lie inside the array.
   */
  public static void shiftRight(BigNumber num)
    throws CryptoException
  {
    if (num.wordCount <= maxWords) {
      // Clearing the word above the top ensures no bit is pulled down into the top word.
      num.words[num.wordCount] = 0;
      for (int i = 0; i < num.wordCount; i++) {
        num.words[i] = (num.words[i] >>> 1 | num.words[(i + 1)] << 31);
      }

      // At most one word can become zero, so a single trim step is enough.
      if ((num.words[(num.wordCount - 1)] == 0) && (num.wordCount > 1))
        num.wordCount -= 1;
    }
    else
    {
      throw new CryptoException(overflowMessage);
    }
  }

  /**
   * Writes a + n, with n read as unsigned, into result; the
   * sign flag is not touched.
   */
  public static void addSmall(BigNumber a, int n, BigNumber result)
    throws CryptoException
  {
    if (a.wordCount <= maxWords) {
      result.wordCount = a.wordCount;
      if (a.wordCount != 0) {
        // True when the unsigned sum of word 0 and n exceeds 2^32 - 1, i.e. a carry out of
        // word 0.
        if ((a.words[0] & 0xFFFFFFFFL) > 4294967295L - (n & 0xFFFFFFFFL))
        {
          result.words[0] = (a.words[0] + n);
          int i;
          // The carry ripples through words of all ones, turning each into 0, until a word can
          // absorb it.
          for (i = 1; i < a.wordCount; i++) {
            if (a.words[i] != -1)
            {
              break;
            }
            result.words[i] = 0;
          }
          // Words above the one that absorbed the carry are copied from a.
          if (i < a.wordCount) {
            result.words[i] = (a.words[i] + 1);
            i++;
            for (; i < a.wordCount; i++)
              result.words[i] = a.words[i];
          }
          else if (result.wordCount < maxWords) {
            result.words[i] = 1;
            result.wordCount += 1;
          }
          else
          {
            throw new CryptoException(overflowMessage);
          }
        } else {
          result.words[0] = (a.words[0] + n);
          for (int i = 1; i < a.wordCount; i++)
            result.words[i] = a.words[i];
        }
      }
    }
    else {
      throw new CryptoException(overflowMessage);
    }
  }

  /**
   * Divides in place by 2^count: i whole words are dropped, then j bits are shifted within the
   * remaining words.
   */
  public static void shiftRightBy(BigNumber num, int count)
    throws CryptoException
  {
    if (count == 0) return;

    if (num.wordCount <= maxWords) {
      int i = count >>> 5;
      int j = count & 0x1F;
      // Shifting past all words leaves zero.
      if (i >= num.wordCount) {
        num.wordCount = 1;
        num.words[0] = 0;
        return;
      }
      if (j == 0) {
        for (int k = 0; k < num.wordCount - i; k++)
          num.words[k] = num.words[(k + i)];
        num.wordCount -= i;
      }
      else {
        for (int k = 0; k < num.wordCount - i - 1; k++) {
          // Each new word takes the low j bits of the word above it as its high bits and the high
          // 32 - j bits of its own source word as its low bits.
          num.words[k] = (num.words[(k + i + 1)] << 32 - j | num.words[(k + i)] >>> j);
        }
        num.words[(num.wordCount - i - 1)] = (num.words[(num.wordCount - 1)] >>> j);
        // If the top result word comes out zero and is not the only word, wordCount drops by one
        // more.
        if ((num.words[(num.wordCount - i - 1)] == 0) && (num.wordCount - i > 1))
          num.wordCount -= (i + 1);
        else
          num.wordCount -= i;
      }
    }
    else {
      throw new CryptoException(overflowMessage);
    }
  }

  /**
   * result = a - b; mixed and negative signs are reduced to
   * magnitude add or subtract by flipping the input flags for the duration of the call and
   * restoring them afterwards.
   */
  public static void subtract(BigNumber a, BigNumber b, BigNumber result) throws CryptoException
{
  if ((a.wordCount > maxWords) || (b.wordCount > maxWords))
    throw new CryptoException(overflowMessage);

  // A value of zero or more minus a negative value is the sum of their magnitudes.
  if ((a.negative == false) && (b.negative == true)) {
    a.negative = true;
    add(a, b, result);
    a.negative = false;
    result.negative = false;
    return;
  }
  // A negative value minus a value of zero or more is minus the sum of their magnitudes.
  if ((a.negative == true) && (b.negative == false)) {
    b.negative = true;
    add(a, b, result);
    b.negative = false;
    result.negative = true;
    return;
  }
  // Both negative: a - b = |b| - |a|, computed with both flags set to "zero or more".
  if ((a.negative == false) && (b.negative == false)) {
    a.negative = true;
    b.negative = true;
    subtract(b, a, result);
    // An input is restored only when it is not also the output, so the result's own flag is not
    // overwritten.
    if (b != result)
      b.negative = false;
    if (a != result)
      a.negative = false;
    return;
  }

  // When the subtrahend's magnitude is larger, compute the reverse difference and mark the result
  // negative.
  if ((isGreater(b, a)) && (!isEqual(b, a))) {
    subtract(b, a, result);
    result.negative = false;
  }
  else {
    int i = 0;
    for (int j = 0; j < a.wordCount; j++)
    {
      int k;
      // Words above the subtrahend's length count as zero.
      if (j + 1 > b.wordCount)
        k = 0;
      else
        k = b.words[j];

      long l5 = (a.words[j] & 0xFFFFFFFFL) - (k & 0xFFFFFFFFL) - (i & 0xFFFFFFFFL);

      // A borrow is needed when this word is smaller than the subtrahend word plus the previous
      // borrow; 2^32 is added back to the wrapped difference.
      if ((a.words[j] & 0xFFFFFFFFL) < (k & 0xFFFFFFFFL) + (i & 0xFFFFFFFFL))
      {
        result.words[j] = ((int)(l5 + 4294967296L));
        i = 1; //borrow
      }
      else {
        result.words[j] = ((int)l5);
        i = 0;
      }
    }

    result.wordCount = a.wordCount;
    while ((result.words[(result.wordCount - 1)] == 0) && (result.wordCount > 1))
      result.wordCount -= 1;
    result.negative = true;
  }

  if ((a.negative == false) && (b.negative == false))
    result.negative = !result.negative;
}

/**
 * Multiplies the magnitude by n read as unsigned, with the carry moved word to word; the
 * sign flag is not set.
 */
public static void multiplySmall(BigNumber a, int n, BigNumber result)
  throws CryptoException
{
  if (a.wordCount > maxWords) {
    throw new CryptoException(overflowMessage);
  }
  int i = 0;
  for (int j = 0; j < a.wordCount; j++)
  {
    // The product of two 32-bit values plus a carry is at most 2^64 - 2^32, so it fits in an
    // unsigned long; values above 2^63 - 1 show up as negative longs, which the next test also
    // catches.
    long l = (a.words[j] & 0xFFFFFFFFL) * (n & 0xFFFFFFFFL) + (i & 0xFFFFFFFFL);
    if ((l > 4294967295L) || (l < 0L)) {
      i = (int)(l >>> 32);
      l &= 4294967295L;
    } else {
      i = 0;
    }
    result.words[j] = (int)l;
  }
  if (i != 0) {
    if (a.wordCount < maxWords) {
      result.words[a.wordCount] = i;
      result.wordCount = (a.wordCount + 1);
    }
    else {
      throw new CryptoException(overflowMessage);
    }
  } else {
    result.wordCount = a.wordCount;
  }
  // A zero n leaves all words zero; the trim keeps one word.
  int j = result.wordCount - 1;
  while ((j > 0) && (result.words[j] == 0)) {
    j--;
  }
  result.wordCount = (j + 1);
}

  /**
   * Lowers wordCount past leading zero words, keeping at least one.
   */
  public static void normalize(BigNumber num)
    throws CryptoException
  {
    if (num.wordCount <= maxWords) {
      int i = num.wordCount - 1;
      while ((i > 0) && (num.words[i] == 0)) {
        i--;
      }
      num.wordCount = (i + 1);
    }
    else {
      throw new CryptoException(overflowMessage);
    }
  }

  /**
   * Swaps the objects held in two one-element holders, so callers can exchange a scratch result
   * and the working value without copying.
   */
  public static void swap(BigNumber[] a, BigNumber[] b)
  {
    BigNumber tmp = a[0];
    a[0] = b[0];
    b[0] = tmp;
  }

  public static boolean isZero(BigNumber num)
    throws CryptoException
  {
    // A wordCount below 1 is also treated as zero.
    if ((num.wordCount < 1) || (
    (num.wordCount == 1) && (num.words[0] == 0))) {
      return true;
    }
    if (num.wordCount > maxWords)
      throw new CryptoException(overflowMessage);
    for (int i = 0; i < num.wordCount; i++) {
      if (num.words[i] != 0) return false;
    }
    return true;
  }

  public static boolean testBit(BigNumber num, int pos)
  {
    if (pos < 0)
      return false;
    return (num.words[(pos >>> 5)] & 1 << (pos & 0x1F)) != 0;
  }

  /**
   * Compares magnitudes only, ignoring sign; it assumes both values are trimmed, since a longer
   * wordCount counts as larger without looking at the words.
   */
  public static boolean isGreater(BigNumber a, BigNumber b)
    throws CryptoException
  {
    if ((a.wordCount <= maxWords) && (b.wordCount <= maxWords)) {
      int i = a.wordCount;
      int j = b.wordCount;
      if (i == j) {
        int k = i - 1;
        while ((k > 0) && (a.words[k] == b.words[k])) {
          k--;
        }
        // The comparison stops at the highest differing word, or at word 0 if all higher words
        // match.
        return isGreaterSigned(a.words[k], b.words[k]);
      }
      return i > j;
    }
    throw new CryptoException(overflowMessage);
  }

  public static boolean isEqual(BigNumber a, BigNumber b)
    throws CryptoException
  {
    if ((a.wordCount <= maxWords) && (b.wordCount <= maxWords)) {
      if (a.wordCount != b.wordCount)
        return false;
      // differing signs are only equal when both values are zero
      if ((a.negative ^ b.negative) && (!isZero(a) || !isZero(b)))
        return false;
      for (int i = 0; i < a.wordCount; i++) {
        if (a.words[i] != b.words[i]) {
          return false;
        }
      }
      return true;
    }
    throw new CryptoException(overflowMessage);
  }

  /**
   * Looks only at the lowest bit of word 0, so it assumes a trimmed value.
   */
  public static boolean isEven(BigNumber num)
  {
    if (((num.words[0] & 0x01) == 0))
      return true;
    return false;
  }

  /**
   * Clears every word, not just up to wordCount, so the zero-above-wordCount rule holds
   * afterwards; the sign flag is left as it was.
   */
  public static void setZero(BigNumber num)
  {
    num.words[0] = 0;
    num.wordCount = 1;
    for (int i = 1; i < maxWords; i++)
      num.words[i] = 0;
  }

  /**
   * Copies src into dest and clears the rest of the destination.
   */
  public static void copyFrom(BigNumber dest, BigNumber src)
    throws CryptoException
  {
    if (src.wordCount <= maxWords) {
      System.arraycopy(src.words, 0, dest.words, 0, src.wordCount);
      dest.wordCount = src.wordCount;
      dest.negative = src.negative;
      for (int i = dest.wordCount; i < maxWords; i++)
        dest.words[i] = 0;
    }
    else {
      throw new CryptoException(overflowMessage);
    }
  }

  /**
   * Number of significant bits, counting whole words below the top word plus the bit length of the
   * top word; e.g. words {x, 5} give 32 + 3 = 35.
   */
  public static int bitLength(BigNumber num)
    throws CryptoException
  {
    if (num.wordCount <= maxWords) {
      int i = num.wordCount - 1;
      // The scan stops at word 1, so a zero word 1 above a nonzero word 0 is not skipped.
      while ((i > 1) && (num.words[i] == 0)) {
        i--;
      }
      int j = num.words[i];
      int k = i << 5;
      while (isGreaterSigned(j, 0)) {
        j >>>= 1;
        k++;
      }
      return k;
    }
    throw new CryptoException(overflowMessage);
  }

  /**
   * Multiplies in place by 2^(32*count); words are moved from the top down so none is
   * overwritten before it is read.
   */
  public static void shiftWords(BigNumber num, int count)
    throws CryptoException
  {
    if (num.wordCount + count > maxWords) {
      throw new CryptoException(overflowMessage);
    }
    if (count == 0) return;

    for (int i = num.wordCount - 1; i >= 0; i--)
      num.words[(count + i)] = num.words[i];
    for (int i = 0; i < count; i++) {
      num.words[i] = 0;
    }
    num.wordCount += count;
  }

  /**
   * Leaves dividend mod divisor in remainder, computed by binary long
   * division; the quotient is not kept.
   */
  public static void divide(BigNumber dividend, BigNumber divisor, BigNumber remainder)
    throws CryptoException
  {
    if ((dividend.wordCount <= maxWords) && (divisor.wordCount <= maxWords) && (divisor.wordCount <= maxWords)) {
      if (isZero(divisor)) {
        throw new CryptoException(divideByZeroMessage);
      }
      BigNumber difference = new BigNumber();
      setZero(remainder);
      remainder.negative = true;
      // Bits are fed in from the top; getBit is 1-based, so i runs from bitLength down to 1.
      for (int i = bitLength(dividend); i >= 1; i--) {
        shiftLeft(remainder);
        remainder.words[0] |= getBit(dividend, i);
        // The remainder stays below the divisor after each step, so one subtraction is enough.
        if (isGreater(remainder, divisor)) {
          subtract(remainder, divisor, difference);
          copyFrom(remainder, difference);
        }
        else if (isEqual(remainder, divisor)) {
          setZero(remainder);
        }
      }
    }
    else {
      throw new CryptoException(overflowMessage);
    }
  }

  // binary extended Euclidean algorithm
  public static void modInverse(BigNumber value, BigNumber modulus, BigNumber gcd, BigNumber inverse)
    throws CryptoException {
    // The result is written into gcd and inverse; both inputs must be nonzero.
    if ((modulus.wordCount > maxWords) || (value.wordCount > maxWords)) {
      throw new CryptoException(overflowMessage);
    }
    if ((isZero(modulus)) || (isZero(value))) {
      throw new CryptoException(divideByZeroMessage);
    }
    BigNumber x = new BigNumber();
    BigNumber y = new BigNumber();
    BigNumber u = new BigNumber();
    BigNumber v = new BigNumber();
    BigNumber factor = new BigNumber();
    BigNumber coefDInit = new BigNumber();
    // One-element holders let swap exchange a new result and the working value after each step.
    BigNumber[] temp = new BigNumber[1];
    BigNumber[] coefA = new BigNumber[1];
    BigNumber[] coefB = new BigNumber[1];
    BigNumber[] coefC = new BigNumber[1];
    BigNumber[] coefD = new BigNumber[1];
    BigNumber[] twoPower = new BigNumber[1];

    temp[0] = new BigNumber();
    coefA[0] = new BigNumber();
    coefB[0] = new BigNumber();
    coefC[0] = new BigNumber();
    coefD[0] = coefDInit;

    copyFrom(x, modulus);
    copyFrom(y, value);
    twoPower[0] = factor;
    twoPower[0].wordCount = 1;
    twoPower[0].words[0] = 1;
    // Common factors of 2 are removed from both inputs and collected in twoPower.
    while ((isEven(x)) && (isEven(y))) {
      shiftRight(x);
      shiftRight(y);
      shiftLeft(twoPower[0]);
    }
    copyFrom(u, x);
    copyFrom(v, y);
    setZero(coefB[0]);
    setZero(coefC[0]);
    coefD[0].wordCount = 1;
    coefD[0].words[0] = 1;
    while (true) {
        // Halving a coefficient pair when they are not both even first adds and subtracts the
        // inputs, keeping the pair consistent with the halved value.
        if (isEven(u)) {
            shiftRight(u);
            if ((isEven(coefA[0])) && (isEven(coefB[0]))) {
                shiftRight(coefA[0]);
                shiftRight(coefB[0]);
            } else {
                add(coefA[0], y, temp[0]);
                swap(coefA, temp);
                shiftRight(coefA[0]);
                subtract(coefB[0], x, temp[0]);
                swap(coefB, temp);
                shiftRight(coefB[0]);
            }
        } else {
            while (isEven(v)) {
                shiftRight(v);
                if ((isEven(coefC[0])) && (isEven(coefD[0]))) {
                    shiftRight(coefC[0]);
                    shiftRight(coefD[0]);
                } else {
                    add(coefC[0], y, temp[0]);
                    swap(coefC, temp);
                    shiftRight(coefC[0]);
                    subtract(coefD[0], x, temp[0]);
                    swap(coefD, temp);
                    shiftRight(coefD[0]);
                }
            }
            // Both comparisons are evaluated with the non-short-circuit |.
            if (isGreater(u, v) | isEqual(u, v)) {
                subtract(u, v, u);
                subtract(coefA[0], coefC[0], temp[0]);
                swap(coefA, temp);
                subtract(coefB[0], coefD[0], temp[0]);
                swap(coefB, temp);
            } else {
                subtract(v, u, v);
                subtract(coefC[0], coefA[0], temp[0]);
                swap(coefC, temp);
                subtract(coefD[0], coefB[0], temp[0]);
                swap(coefD, temp);
            }
            // The loop ends when u reaches zero; the power of 2 times
            // v is then written into gcd.
            if (isZero(u)) {
                multiply(twoPower[0], v, temp[0]);
                swap(twoPower, temp);
                if (twoPower[0] != factor) {
                    factor = twoPower[0];
                }
                // Adds modulus until the coefficient's flag is true, i.e. it is zero or
                // more.
                while (!coefD[0].negative) {
                    add(coefD[0], modulus, temp[0]);
                    swap(temp, coefD);
                }
                if (coefDInit != coefD[0]) {
                    coefDInit = coefD[0];
                }
                copyFrom(gcd, factor);
                copyFrom(inverse, coefDInit);
                return;
            }
        }
    }
}

  /**
   * result = a * b; if either factor is zero the result is 0
   * and its sign flag keeps its previous value.
   */
  public static void multiply(BigNumber a, BigNumber b, BigNumber result)
    throws CryptoException
{
  if ((a.wordCount > maxWords) || (b.wordCount > maxWords))
    throw new CryptoException(overflowMessage);
  if ((isZero(a)) || (isZero(b))) {
    setZero(result);
    return;
  }

  // A result that is also a factor gets its product in a new object, copied into it at the end.
  BigNumber target = result;
  if ((result == a) || (result == b))
    result = new BigNumber();
  BigNumber[] sum = { result };
  // The factor with the larger magnitude always goes first, so the loop runs over the shorter
  // factor's words.
  if ((isGreater(b, a)) && (!isEqual(a, b)))
  {
    multiply(b, a, sum[0]);
    result = sum[0];
  } else {
    BigNumber partial = new BigNumber();
    BigNumber firstScratch = new BigNumber();
    sum[0] = result;
    BigNumber[] scratch = new BigNumber[1];
    scratch[0] = firstScratch;

    setZero(sum[0]);
    setZero(partial);
    setZero(scratch[0]);
    // schoolbook multiplication, one word of the second factor at a time
    for (int i = 0; i < b.wordCount; i++) {
      multiplySmall(a, b.words[i], partial);

      shiftWords(partial, i);

      // Partial sums alternate between the result and the scratch value through swap, avoiding add
      // with the same object as input and output.
      add(sum[0], partial, scratch[0]);
      swap(sum, scratch);
    }

    // After an odd number of swaps the running sum sits in the caller's object's partner, so it is
    // copied back into the caller's result object.
    if (firstScratch != scratch[0]) {
      copyFrom(scratch[0], sum[0]);
      swap(scratch, sum);
    }
  }

  // Differing signs give a negative result; equal signs give a result of zero or more.
  if (a.negative ^ b.negative)
    sum[0].negative = false;
  else
    sum[0].negative = true;

  normalize(sum[0]);
  if (sum[0] != target)
    copyFrom(target, sum[0]);
}

  /**
   * result = a + b; mixed signs are passed to subtract with a
   * temporarily flipped input flag.
   */
  public static void add(BigNumber a, BigNumber b, BigNumber result)
    throws CryptoException
  {
    if ((a.wordCount <= maxWords) && (b.wordCount <= maxWords)) {
      if ((a.negative == true) && (b.negative == false)) {
        b.negative = true;
        subtract(a, b, result);
        if (b != result)
          b.negative = false;
      }
      else if ((a.negative == false) && (b.negative == true)) {
        a.negative = true;
        subtract(b, a, result);
        if (a != result)
          a.negative = false;
      }
      else
      {
        // The longer operand goes first so the second loop only has to carry through the longer
        // operand's remaining words.
        if (a.wordCount < b.wordCount) {
          add(b, a, result);
        }
        else
        {
          long l = 0L;
          int i = 0;
          result.negative = a.negative;
          for (int j = 0; j < b.wordCount; j++) {
            // The sum of two words plus a carry is at most 2^33 - 1, so it fits in a long;
            // anything above 2^32 - 1 yields carry 1.
            l = (a.words[j] & 0xFFFFFFFFL) + (b.words[j] & 0xFFFFFFFFL) + (i & 0xFFFFFFFFL);
            if (l > 4294967295L) {
              i = 1;
              l -= 4294967296L;
            }
            else {
              i = 0;
            }
            result.words[j] = ((int)l);
          }

          long l5 = 0L;
          for (int j = b.wordCount; j < a.wordCount; j++) {
            l5 = a.words[j] & 0xFFFFFFFFL;

            l = l5 + (i & 0xFFFFFFFFL);

            if (l > 4294967295L) {
              l -= 4294967296L;
              i = 1;
            }
            else {
              i = 0;
            }
            result.words[j] = ((int)l);
          }

          // A final carry adds a new top word holding 1.
          if (i > 0) {
            if (a.wordCount < maxWords) {
              result.words[a.wordCount] = 1;
              result.wordCount = (a.wordCount + 1);
            } else {
              throw new CryptoException(overflowMessage);
            }
          } else {
            result.wordCount = a.wordCount;
          }

           // Two negative inputs give a negative sum.
           if ((a.negative == false) && (b.negative == false))
            result.negative = false;
        }
      }
    }
    else throw new CryptoException(overflowMessage);
  }

  // unsigned comparison of two words
  public static boolean isGreaterSigned(int x, int y) {
  return ((x > y ^ x < 0 ^ y < 0));
}

  /**
   * Same trick as isGreaterSigned: flipping the signed result once per negative operand gives the
   * unsigned order.
   */
  public static boolean isLessSigned(int x, int y) {
    return ((x < y ^ x < 0 ^ y < 0));
  }
}
