/*
 * Arbitrary-precision signed integers, held as a sign flag plus a magnitude in a fixed array of
 * 32-bit words, least significant word first, with length counting the words in use. Static
 * methods either change a given number in place or write into a caller-supplied result, and most
 * throw ProcessingException when a value would need more words than the array holds. The higher
 * operations are built from the lower ones: multiply sums multiplyInt products moved up by
 * shiftWords, divide keeps only a remainder through shifts and subtractions, and modInverse runs a
 * binary extended Euclid over shifts, add and subtract. greaterThan compares magnitudes by length
 * first, so it expects trimmed values whose top word is nonzero.
 */
package LanneTro;

public class BigInt3 {

    /**
     * Capacity of every number in words, 768 words or 24576 bits; each instance allocates the full
     * array whatever its value.
     */
    public static short MAX_WORDS = 768;

    public static String ERR_TOO_LARGE = "Number too large";

    public static String ERR_DIVIDE_ZERO = "Division by zero";

    /**
     * Holds 1, the value every new instance starts with.
     */
    public static BigInt3 ONE = new BigInt3();

    /**
     * Number of words in use; most operations trim so the top word is nonzero, and zero is one
     * word holding 0.
     */
    public int length;

    public int[] words = new int[MAX_WORDS];

    /**
     * Sign of the number; the words hold only the magnitude, so negatives are sign and magnitude,
     * not two's complement.
     */
    public boolean positive;

    public boolean checked;

    /**
     * A new number is positive 1, not 0, so callers that need zero call setZero.
     */
    public BigInt3() {
        words[0] = 1;
        length = 1;
        positive = true;
        checked = false;
    }


    /**
     * Fills the low size words from the RNG transform and zeroes every higher word; the result is
     * positive and not trimmed, and a size of 0 leaves length 0, which isZero counts as zero.
     */
    public static void randomize(BigInt3 num, int size) throws ProcessingException {
        if (size >= MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        ByteTransform rng = CryptoUtils.getAsymmetricCipher("RNG");
        byte[] buff = new byte[4];
        int i;

        for (i = 0; i < size; i++) {
            CryptoUtils.fillRandom(rng, buff);
            num.words[i] = StringUtil3.toInt(buff);
        }


        num.length = size;
        num.positive = true;
        for (i = num.length; i < MAX_WORDS; i++)
            num.words[i] = 0;
    }


    public static void fromBytes(byte[] buff, BigInt3 num) throws ProcessingException {
        fromBytes(buff, 0, buff.length, num);
    }


    /**
     * Reads length big-endian bytes from offset: the last four bytes become words[0], and each
     * earlier group of four becomes the next word up; words above the final length are not
     * cleared.
     */
    public static void fromBytes(byte[] buff, int offset, int length, BigInt3 num) throws ProcessingException {
        if (length >>> 2 > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        num.positive = true;
        num.length = length >> 2;


        int i;
        int tail = length;
        for (i = 0; i < num.length; i++) {
            num.words[i] = (buff[offset + tail - 4] & 0xFF) << 24 | (buff[offset + tail - 3] & 0xFF) << 16 | (buff[offset + tail - 2] & 0xFF) << 8 | buff[offset + tail - 1] & 0xFF;


            tail -= 4;
        }


        // One to three leading bytes fill an extra top word, the nearest byte in bits 0-7; bytes
        // 01 02 03 04 05 06 give words[0] = 0x03040506 and this top word 0x0102.
        if (tail > 0) {
            num.length++;
            num.words[num.length - 1] = 0;
            int tailShift = 0;
            while (tail > 0) {
                num.words[num.length - 1] |= num.words[num.length - 1] | (buff[offset + tail - 1] & 0xFF) << tailShift;
                tail--;
                tailShift += 8;
            }
        }


        // Leading zero words are dropped, but never below one word, so non-empty all-zero input
        // gives 0 with length 1.
        while (num.words[num.length - 1] == 0 && num.length > 1)
            num.length--;
    }


    /**
     * Bits count from 1 here: bit 1 is the lowest bit of words[0] and bit 33 the lowest of
     * words[1], the same numbering that bitLength returns and divide walks.
     */
    public static int getBit(BigInt3 num, int bitNum) {
        return num.words[bitNum - 1 >> 5] >>> (bitNum - 1 & 0x1F) & 1;
    }


    /**
     * Bits count from 0 here, unlike getBit. Setting a bit above length raises length to cover its
     * word, while clearing never lowers length.
     */
    public static void setBit(BigInt3 num, int bitNum, boolean value) throws ProcessingException {
        if (num.length > MAX_WORDS || bitNum >>> 5 >= MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        if (value) {
            num.words[bitNum >>> 5] = num.words[bitNum >>> 5] | 1 << (bitNum & 0x1F);
        } else {
            num.words[bitNum >>> 5] = num.words[bitNum >>> 5] & (1 << (bitNum & 0x1F) ^ 0xFFFFFFFF);
        }
        if (bitNum >>> 5 >= num.length) {
            num.length = (bitNum >>> 5) + 1;
        }
    }


    /**
     * Doubles num in place, carrying each word's top bit into the word above. words[length] serves
     * as the overflow word, which is why length must stay below MAX_WORDS, and length grows only
     * if a bit lands there.
     */
    public static void shiftLeft(BigInt3 num) throws ProcessingException {
        if (num.length >= MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        num.words[num.length] = 0;
        for (int i = num.length; i >= 1; i--) {
            num.words[i] = num.words[i] << 1 | num.words[i - 1] >>> 31;
        }
        num.words[0] = num.words[0] << 1;
        if (num.words[num.length] != 0)
            num.length++;
    }


    /**
     * Writes num times 2 to the shiftAmount into result one bit at a time: a copy of num is
     * shifted right until it is zero, and each low bit is placed shiftAmount positions higher.
     * Because num is copied before result is cleared, result may be num itself; result's sign is
     * not set.
     */
    public static void shiftLeft(BigInt3 num, int shiftAmount, BigInt3 result) throws ProcessingException {
        int wordShift = shiftAmount >>> 5;
        int bitShift = shiftAmount % 32;
        if (wordShift + num.length + 1 > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        BigInt3 tempReg = new BigInt3();
        copy(tempReg, num);
        int i;

        for (i = 0; i < wordShift + num.length + 1; i++)
            result.words[i] = 0;
        for (i = 0; !isZero(tempReg); i++) {
            int val = tempReg.words[0] & 1;
            // wordIndex is one-based, and a bit pushed past 31 moves to the next word: with
            // shiftAmount 35 (wordShift 1, bitShift 3), source bit 30 gives wordIndex 2 and
            // bitIndex 33, so it ends in bit 1 of words[2], which is bit 65.
            int wordIndex = (i >>> 5) + wordShift + 1;
            int bitIndex = i % 32 + bitShift;
            if (bitIndex >= 32) {
                bitIndex -= 32;
                wordIndex++;
            }
            result.words[wordIndex - 1] = result.words[wordIndex - 1] | val << bitIndex;
            shiftRight(tempReg);
        }
        // The length allows one extra word for bits pushed up by bitShift, and trim removes it
        // when it is unused.
        result.length = num.length + wordShift + 1;
        trim(result);
    }


    /**
     * Halves num in place. words[length] is zeroed first so the top word takes in a 0, and length
     * drops by one if the top word becomes zero.
     */
    public static void shiftRight(BigInt3 num) throws ProcessingException {
        if (num.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        num.words[num.length] = 0;
        for (int i = 0; i < num.length; i++) {
            num.words[i] = num.words[i] >>> 1 | num.words[i + 1] << 31;
        }
        if (num.words[num.length - 1] == 0 && num.length > 1)
            num.length--;
    }


    /**
     * Divides the magnitude by 2 to the shiftAmount in place, dropping whole words and then bits;
     * a shift that removes every word leaves 0 with length 1.
     */
    public static void shiftRight(BigInt3 num, int shiftAmount) throws ProcessingException {
        if (shiftAmount == 0) return;

        if (num.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        int wordShift = shiftAmount >>> 5;
        int bitShift = shiftAmount & 0x1F;
        if (wordShift >= num.length) {
            num.length = 1;
            num.words[0] = 0;
            return;
        }
        // A zero bit shift needs its own branch because Java takes int shift counts mod 32, so
        // shifting by 32 - 0 would leave the word unchanged instead of clearing it.
        if (bitShift == 0) {
            for (int i = 0; i < num.length - wordShift; i++) {
                num.words[i] = num.words[i + wordShift];
            }
            num.length -= wordShift;
        } else {
            // Each word takes its low bits from the word wordShift places up and its high bits
            // from the word above that. With words {0, 1} and a shift of 4, words[0] becomes
            // 0x10000000 and the top word 0, so length falls from 2 to 1.
            for (int i = 0; i < num.length - wordShift - 1; i++) {
                num.words[i] = num.words[i + wordShift + 1] << 32 - bitShift | num.words[i + wordShift] >>> bitShift;
            }
            num.words[num.length - wordShift - 1] = num.words[num.length - 1] >>> bitShift;
            if (num.words[num.length - wordShift - 1] == 0 && num.length - wordShift > 1) {
                num.length = num.length - wordShift - 1;
            } else {
                num.length -= wordShift;
            }
        }
    }


    /**
     * Adds rightVal, read as unsigned, to the magnitude of leftVal; result's sign is left
     * untouched. The test below detects a carry out of words[0].
     */
    public static void addInt(BigInt3 leftVal, int rightVal, BigInt3 result) throws ProcessingException {
        if (leftVal.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        result.length = leftVal.length;
        if (leftVal.length == 0)
            return;
        // A carry turns each following all-ones word into 0 and adds 1 to the first word that is
        // not all ones; if every word was all ones, a new top word of 1 is added, so {0xFFFFFFFF,
        // 0xFFFFFFFF} plus 1 gives {0, 0, 1}.
        if ((leftVal.words[0] & 0xFFFFFFFFL) > (0xFFFFFFFFL - (rightVal & 0xFFFFFFFFL))) {

            // Int addition wraps, which leaves exactly the low 32 bits of the sum.
            result.words[0] = leftVal.words[0] + rightVal;
            int i;

            for (i = 1; i < leftVal.length; i++) {
                if (leftVal.words[i] != -1)
                    break;
                result.words[i] = 0;
            }
            if (i < leftVal.length) {
                result.words[i] = leftVal.words[i] + 1;
                i++;
                for (; i < leftVal.length; i++)
                    result.words[i] = leftVal.words[i];
            } else {
                if (result.length >= MAX_WORDS)
                    throw new ProcessingException(ERR_TOO_LARGE);
                result.words[i] = 1;
                result.length++;
            }
        } else {
            result.words[0] = leftVal.words[0] + rightVal;
            for (int i = 1; i < leftVal.length; i++)
                result.words[i] = leftVal.words[i];
        }
    }


    /**
     * Multiplies the magnitude by rightVal read as unsigned, one word at a time with a running
     * carry, then trims; result's sign is not set.
     */
    public static void multiplyInt(BigInt3 leftVal, int rightVal, BigInt3 result) throws ProcessingException {
        if (leftVal.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        int carry = 0;
        for (int i = 0; i < leftVal.length; i++) {
            long temp = (leftVal.words[i] & 0xFFFFFFFFL) * (rightVal & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL);
            // A word product plus carry can reach 2^64 - 2^32, which shows as a negative long, so
            // the >= 0 test sends such values to the carry branch, where the unsigned shift still
            // yields the right high word.
            if (temp <= 4294967295L && temp >= 0L) {
                carry = 0;
            } else {
                carry = (int) (temp >>> 32);
                temp &= 0xFFFFFFFFL;
            }
            result.words[i] = (int) temp;
        }
        if (carry != 0) {
            if (leftVal.length >= MAX_WORDS) throw new ProcessingException(ERR_TOO_LARGE);
            result.words[leftVal.length] = carry;
            result.length = leftVal.length + 1;
        } else {
            result.length = leftVal.length;
        }
        int i;
        for (i = result.length - 1; i > 0 && result.words[i] == 0; i--) ;
        result.length = i + 1;
    }


    /**
     * Signed addition. With mixed signs, one operand is made positive for a subtraction and
     * flipped back afterwards, except when it is result, whose sign subtract has just set. With
     * equal signs, the magnitudes are added and the common sign is kept.
     */
    public static void add(BigInt3 leftVal, BigInt3 rightVal, BigInt3 result) throws ProcessingException {
        if (leftVal.length > MAX_WORDS || rightVal.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        if (leftVal.positive && !rightVal.positive) {
            rightVal.positive = true;
            subtract(leftVal, rightVal, result);
            if (rightVal != result)
                rightVal.positive = false;
        } else if (!leftVal.positive && rightVal.positive) {
            leftVal.positive = true;
            subtract(rightVal, leftVal, result);
            if (leftVal != result)
                leftVal.positive = false;
        } else {
            BigInt3 answer = result;
            // The word loop needs leftVal to be the longer operand, so a shorter-first call
            // recurses with the operands swapped.
            if (leftVal.length < rightVal.length) {
                add(rightVal, leftVal, answer);
            } else {
                int carry = 0;
                answer.positive = leftVal.positive;

                int i;
                for (i = 0; i < rightVal.length; i++) {
                    // Words are widened to unsigned longs so that a sum above 0xFFFFFFFF shows up
                    // and becomes a carry of 1.
                    long longValue = (leftVal.words[i] & 0xFFFFFFFFL) + (rightVal.words[i] & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL);
                    if (longValue > 4294967295L) {
                        longValue -= 4294967296L;
                        carry = 1;
                    } else {
                        carry = 0;
                    }
                    answer.words[i] = (int) longValue;
                }


                // The remaining words of the longer operand take only the carry.
                for (i = rightVal.length; i < leftVal.length; i++) {
                    long longValue = (leftVal.words[i] & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL);
                    if (longValue > 4294967295L) {
                        longValue -= 4294967296L;
                        carry = 1;
                    } else {
                        carry = 0;
                    }
                    answer.words[i] = (int) longValue;
                }


                // A final carry needs a new top word.
                if (carry > 0) {
                    if (leftVal.length >= MAX_WORDS) throw new ProcessingException(ERR_TOO_LARGE);
                    answer.words[leftVal.length] = 1;
                    answer.length = leftVal.length + 1;
                } else {
                    answer.length = leftVal.length;
                }


                if (!leftVal.positive && !rightVal.positive)
                    answer.positive = false;
            }
        }
    }


    /**
     * Signed subtraction, reduced by sign: negative minus positive is the negated sum of the
     * magnitudes, positive minus negative is their sum, and two negatives turn into |right| -
     * |left|. Only the both-positive case subtracts words here.
     */
    public static void subtract(BigInt3 leftVal, BigInt3 rightVal, BigInt3 result) throws ProcessingException {
        if (leftVal.length > MAX_WORDS || rightVal.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        if (!leftVal.positive && rightVal.positive) {
            leftVal.positive = true;
            add(leftVal, rightVal, result);
            // The result sign is set after the operand's sign is restored, so it still holds when
            // result is that same object.
            leftVal.positive = false;
            result.positive = false;
            return;
        }
        if (leftVal.positive && !rightVal.positive) {
            rightVal.positive = true;
            add(leftVal, rightVal, result);
            rightVal.positive = false;
            result.positive = true;
            return;
        }
        if (!leftVal.positive && !rightVal.positive) {
            leftVal.positive = true;
            rightVal.positive = true;
            subtract(rightVal, leftVal, result);
            if (rightVal != result)
                rightVal.positive = false;
            if (leftVal != result)
                leftVal.positive = false;
            return;
        }
        BigInt3 answer;
        // When the right magnitude is larger, the difference is computed the other way round and
        // then negated.
        if (greaterThan(rightVal, leftVal) && !equals(rightVal, leftVal)) {
            answer = result;
            subtract(rightVal, leftVal, answer);
            answer.positive = false;
        } else {
            int carry = 0;
            answer = result;
            for (int i = 0; i < leftVal.length; i++) {
                int rightWord;
                // Words beyond rightVal's length count as 0, so rightVal may be shorter than
                // leftVal.
                if (i + 1 > rightVal.length) {
                    rightWord = 0;
                } else {
                    rightWord = rightVal.words[i];
                }
                long longValue = (leftVal.words[i] & 0xFFFFFFFFL) - (rightWord & 0xFFFFFFFFL) - (carry & 0xFFFFFFFFL);
                // A borrow occurs when the left word is below the right word plus the incoming
                // borrow; adding 2^32 wraps the negative difference, so 0 - 1 gives 0xFFFFFFFF and
                // passes a borrow of 1 up.
                if ((leftVal.words[i] & 0xFFFFFFFFL) < ((rightWord & 0xFFFFFFFFL) + (carry & 0xFFFFFFFFL))) {
                    answer.words[i] = (int) (longValue + 4294967296L);
                    carry = 1;
                } else {
                    answer.words[i] = (int) longValue;
                    carry = 0;
                }
            }
            answer.length = leftVal.length;
            while (answer.words[answer.length - 1] == 0 && answer.length > 1)
                answer.length--;
            answer.positive = true;
        }
        if (!leftVal.positive && !rightVal.positive)
            answer.positive = !answer.positive;
    }


    /**
     * Schoolbook multiplication: leftVal is multiplied by each word of rightVal, each partial
     * product is moved up by that word's index, and the partial products are added to a running
     * sum. A zero operand gives zero, and the sign is the exclusive or of the operand signs.
     */
    public static void multiply(BigInt3 leftVal, BigInt3 rightVal, BigInt3 result) throws ProcessingException {
        if (leftVal.length > MAX_WORDS || rightVal.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        if (isZero(leftVal) || isZero(rightVal)) {
            setZero(result);
            return;
        }
        // A result that is also a factor gets its product in a new object, copied into it at the end.
        BigInt3 target = result;
        if (result == leftVal || result == rightVal)
            result = new BigInt3();
        BigInt3[] answer = {result};
        BigInt3 product;
        // Recursing with the larger magnitude first makes the loop run over the words of the
        // smaller factor.
        if (greaterThan(rightVal, leftVal) && !equals(leftVal, rightVal)) {
            multiply(rightVal, leftVal, answer[0]);
            product = answer[0];
        } else {
            BigInt3 twiddle = new BigInt3();
            BigInt3[] intermediate = new BigInt3[1];
            intermediate[0] = new BigInt3();
            answer[0] = result;
            BigInt3 firstIntermediate = intermediate[0];
            setZero(answer[0]);
            setZero(twiddle);
            setZero(intermediate[0]);
            // The running sum and the scratch number trade places through swap after each add, so
            // each add writes into a different object from the one it reads.
            for (int i = 0; i < rightVal.length; i++) {
                multiplyInt(leftVal, rightVal.words[i], twiddle);
                shiftWords(twiddle, i);
                add(answer[0], twiddle, intermediate[0]);
                swap(answer, intermediate);
            }
            product = answer[0];
            // after an odd number of swaps the sum sits in the scratch number, so copy it into result
            if (firstIntermediate != intermediate[0]) {
                copy(intermediate[0], answer[0]);
                swap(intermediate, answer);
                product = answer[0];
            }
        }
        if (leftVal.positive ^ rightVal.positive) {
            product.positive = false;
        } else {
            product.positive = true;
        }
        trim(product);
        if (product != target)
            copy(target, product);
    }


    /**
     * Drops leading zero words but keeps at least one, so zero ends with length 1.
     */
    public static void trim(BigInt3 num) throws ProcessingException {
        if (num.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        int i;
        for (i = num.length - 1; i > 0 && num.words[i] == 0; i--) ;
        num.length = i + 1;
    }


    /**
     * Exchanges the single elements of two one-element holder arrays, so callers can switch which
     * object plays which role without copying words.
     */
    public static void swap(BigInt3[] a, BigInt3[] b) {
        BigInt3 temp = a[0];
        a[0] = b[0];
        b[0] = temp;
    }


    /**
     * Sign is ignored: length 0, or every word within length being 0, counts as zero, so untrimmed
     * zeros are found too.
     */
    public static boolean isZero(BigInt3 num) throws ProcessingException {
        if (num.length < 1 || (num.length == 1 && num.words[0] == 0))
            return true;
        if (num.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        for (int i = 0; i < num.length; i++) {
            if (num.words[i] != 0)
                return false;
        }
        return true;
    }


    /**
     * Bits count from 0 here, unlike getBit, and a negative n gives false.
     */
    public static boolean testBit(BigInt3 num, int n) {
        if (n < 0) return false;
        return (num.words[n >>> 5] & 1 << (n & 0x1F)) != 0;
    }


    /**
     * Compares two ints as unsigned values: the signed result is flipped once for each operand
     * that has its top bit set, and the flips cancel when both do. For 0xFFFFFFFF against 1, the
     * signed test is false and one flip makes it true.
     */
    public static boolean unsignedGreater(int u2, int u1) {
        return u2 > u1 ^ u2 < 0 ^ u1 < 0;
    }


    public static boolean unsignedLess(int u2, int u1) {
        return u2 < u1 ^ u2 < 0 ^ u1 < 0;
    }


    /**
     * True only when the magnitude is strictly greater; sign is ignored. A longer length counts as
     * larger, and equal lengths are compared from the top word down to the first difference, or to
     * word 0.
     */
    public static boolean greaterThan(BigInt3 leftVal, BigInt3 rightVal) throws ProcessingException {
        int len1, len2;
        if (leftVal.length > MAX_WORDS || rightVal.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        if ((len1 = leftVal.length) == (len2 = rightVal.length)) {
            int i;
            for (i = len1 - 1; i > 0 && leftVal.words[i] == rightVal.words[i]; i--) ;
            return unsignedGreater(leftVal.words[i], rightVal.words[i]);
        }
        return (len1 > len2);
    }


    /**
     * Equal only with equal lengths and words; differing signs make it false unless both values
     * are zero.
     */
    public static boolean equals(BigInt3 leftVal, BigInt3 rightVal) throws ProcessingException {
        if (leftVal.length > MAX_WORDS || rightVal.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        if (leftVal.length != rightVal.length)
            return false;
        if (leftVal.positive ^ rightVal.positive)
            if (!isZero(leftVal) || !isZero(rightVal))
                return false;
        for (int i = 0; i < leftVal.length; i++) {
            if (leftVal.words[i] != rightVal.words[i])
                return false;
        }
        return true;
    }


    public static boolean isEven(BigInt3 a) {
        if ((a.words[0] & 0x1) == 0)
            return true;
        return false;
    }


    /**
     * Clears every word and sets length 1, but leaves the sign as it was, so callers that need a
     * positive zero set positive themselves, as divide does.
     */
    public static void setZero(BigInt3 num) {
        num.words[0] = 0;
        num.length = 1;
        for (int i = 1; i < MAX_WORDS; i++)
            num.words[i] = 0;
    }


    /**
     * Copies length, sign and the used words, then zeroes every word above, so dest keeps no bits
     * from its earlier value.
     */
    public static void copy(BigInt3 dest, BigInt3 source) throws ProcessingException {
        if (source.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        System.arraycopy(source.words, 0, dest.words, 0, source.length);
        dest.length = source.length;
        dest.positive = source.positive;
        for (int i = dest.length; i < MAX_WORDS; i++)
            dest.words[i] = 0;
    }


    /**
     * Position of the highest set bit, counting from 1: 32 for each word below the top word, plus
     * the bit count of the top word. Length 2 with words[1] = 5 gives 32 + 3 = 35, and zero gives
     * 0.
     */
    public static int bitLength(BigInt3 uVal) throws ProcessingException {
        if (uVal.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        int i;
        for (i = uVal.length - 1; i > 1 && uVal.words[i] == 0; i--) ;
        int qVal = uVal.words[i];
        i <<= 5;
        // unsignedGreater against 0 is true for any nonzero word, including one with the top bit
        // set, so each pass counts one bit.
        while (unsignedGreater(qVal, 0)) {
            qVal >>>= 1;
            i++;
        }
        return i;
    }


    /**
     * Multiplies by 2^(32n) by moving every word up n places and zeroing the n lowest words; the
     * move runs from the top down so that no word is overwritten before it is read.
     */
    public static void shiftWords(BigInt3 vVal, int n) throws ProcessingException {
        if (vVal.length + n > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        if (n == 0)
            return;
        int i;

        for (i = vVal.length - 1; i >= 0; i--) {
            vVal.words[i + n] = vVal.words[i];
        }
        for (i = 0; i < n; i++)
            vVal.words[i] = 0;
        vVal.length += n;
    }


    // leaves leftVal modulo rightVal in result
    public static void divide(BigInt3 leftVal, BigInt3 rightVal, BigInt3 result) throws ProcessingException {
        // Long division one bit at a time from the top of leftVal: result is doubled, takes in the
        // next bit, and has rightVal subtracted once it is at least rightVal. Since result is
        // below rightVal before each doubling, one subtraction per step is enough. result is
        // cleared first, so it must be a different object from both inputs. For 13 and 5, the bits
        // 1101 give 1, 3, 6 - 5 = 1, then 3.
        if (leftVal.length > MAX_WORDS ||
                rightVal.length > MAX_WORDS ||
                rightVal.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        if (isZero(rightVal))
            throw new ProcessingException(ERR_DIVIDE_ZERO);
        BigInt3 tempReg = new BigInt3();
        setZero(result);
        result.positive = true;
        int i = bitLength(leftVal);
        while (i >= 1) {
            shiftLeft(result);
            result.words[0] = result.words[0] | getBit(leftVal, i);
            if (greaterThan(result, rightVal)) {
                subtract(result, rightVal, tempReg);
                copy(result, tempReg);
            } else if (equals(result, rightVal)) {
                setZero(result);
            }
            i--;
        }
    }


    // binary extended Euclid: result1 gets gcd(u, v1), result2 the coefficient of u brought positive modulo v1
    public static void modInverse(BigInt3 u, BigInt3 v1, BigInt3 result1, BigInt3 result2) throws ProcessingException {
        if (v1.length > MAX_WORDS || u.length > MAX_WORDS)
            throw new ProcessingException(ERR_TOO_LARGE);
        if (isZero(v1) || isZero(u))
            throw new ProcessingException(ERR_DIVIDE_ZERO);
        BigInt3 x = new BigInt3();
        BigInt3 y = new BigInt3();
        BigInt3 uReg = new BigInt3();
        BigInt3 vReg = new BigInt3();
        BigInt3 factor = new BigInt3();
        BigInt3 coefDInit = new BigInt3();
        BigInt3[] temp = new BigInt3[1];
        BigInt3[] coefA = new BigInt3[1];
        BigInt3[] coefB = new BigInt3[1];
        BigInt3[] coefC = new BigInt3[1];
        BigInt3[] coefD = new BigInt3[1];
        BigInt3[] twoPower = new BigInt3[1];
        temp[0] = new BigInt3();
        coefA[0] = new BigInt3();
        coefB[0] = new BigInt3();
        coefC[0] = new BigInt3();
        coefD[0] = coefDInit;
        copy(x, v1);
        copy(y, u);
        twoPower[0] = factor;
        twoPower[0].length = 1;
        twoPower[0].words[0] = 1;
        // Common factors of two are removed from both copies and gathered in twoPower, which
        // multiplies the gcd at the end; for u = 4 and v1 = 6, one pass leaves 2 and 3 with
        // twoPower 2, so result1 becomes 2 times gcd(3, 2), which is 2.
        while (isEven(x) && isEven(y)) {
            shiftRight(x);
            shiftRight(y);
            shiftLeft(twoPower[0]);
        }
        // Loop invariant: A*x + B*y equals uReg and C*x + D*y equals vReg, starting from A = 1 (a
        // new instance holds 1), B = C = 0 and D = 1.
        copy(uReg, x);
        copy(vReg, y);
        setZero(coefB[0]);
        setZero(coefC[0]);
        coefD[0].length = 1;
        coefD[0].words[0] = 1;
        while (true) {
            if (isEven(uReg)) {
                shiftRight(uReg);
                if (isEven(coefA[0]) && isEven(coefB[0])) {
                    shiftRight(coefA[0]);
                    shiftRight(coefB[0]);
                    continue;
                }
                // Adding y to A and subtracting x from B leaves A*x + B*y unchanged, so the
                // invariant survives when both are halved.
                add(coefA[0], y, temp[0]);
                swap(coefA, temp);
                shiftRight(coefA[0]);
                subtract(coefB[0], x, temp[0]);
                swap(coefB, temp);
                shiftRight(coefB[0]);
                continue;
            }
            // vReg gets the same halving with C and D, in an inner loop, whereas uReg's halving
            // repeats through continue.
            while (isEven(vReg)) {
                shiftRight(vReg);
                if (isEven(coefC[0]) && isEven(coefD[0])) {
                    shiftRight(coefC[0]);
                    shiftRight(coefD[0]);
                    continue;
                }
                add(coefC[0], y, temp[0]);
                swap(coefC, temp);
                shiftRight(coefC[0]);
                subtract(coefD[0], x, temp[0]);
                swap(coefD, temp);
                shiftRight(coefD[0]);
            }
            // The smaller of uReg and vReg is subtracted from the larger, and its coefficient pair
            // from the other pair, which keeps both invariants; the single | evaluates both
            // comparisons.
            if (greaterThan(uReg, vReg) | equals(uReg, vReg)) {
                subtract(uReg, vReg, uReg);
                subtract(coefA[0], coefC[0], temp[0]);
                swap(coefA, temp);
                subtract(coefB[0], coefD[0], temp[0]);
                swap(coefB, temp);
            } else {
                subtract(vReg, uReg, vReg);
                subtract(coefC[0], coefA[0], temp[0]);
                swap(coefC, temp);
                subtract(coefD[0], coefB[0], temp[0]);
                swap(coefD, temp);
            }
            // Once uReg is zero, vReg holds the odd part of the gcd and D its coefficient for y;
            // factor and coefDInit are rebound to the objects the holder arrays now point to.
            if (isZero(uReg)) {
                multiply(twoPower[0], vReg, temp[0]);
                swap(twoPower, temp);
                if (twoPower[0] != factor) {
                    factor = twoPower[0];
                }
                // D is raised by v1 until it is no longer negative.
                while (!coefD[0].positive) {
                    add(coefD[0], v1, temp[0]);
                    swap(temp, coefD);
                }
                if (coefDInit != coefD[0]) {
                    coefDInit = coefD[0];
                }
                copy(result1, factor);
                copy(result2, coefDInit);
                return;
            }
        }
    }
}
