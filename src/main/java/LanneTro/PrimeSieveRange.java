/*
 * Walks the progression start, start+step, … up to end in windows of at most 32768 terms. In each
 * window it crosses off terms divisible by an entry of a table of odd primes below 32720, and next
 * hands out the remaining terms one at a time. The table is built once in the constructor, and
 * buildSieve rebuilds the window each time next moves past it. next returns null once start passes
 * end.
 */
package LanneTro;

import java.math.BigInteger;

public class PrimeSieveRange
{
    private static final int PRIME_COUNT = 3511;
    private static final int MAX_CANDIDATE = 32719;
    private static final int MAX_SIEVE_SIZE = 32768;
    /**
     * Index 0 holds 1, and the rest hold odd primes in increasing order, as filled by
     * buildPrimeTable.
     */
    private int[] primes = new int[3511];
    /**
     * A true slot i means that start + step*i has a table prime as a proper factor.
     */
    private boolean[] composite;
    private BigInteger start;
    private BigInteger end;
    private BigInteger step;
    private int index;

    public PrimeSieveRange(final BigInteger start, final BigInteger end, final BigInteger step) throws QueryException {
        this.start = start;
        this.end = end;
        this.step = step;
        this.index = 0;
        this.buildPrimeTable();
        this.buildSieve();
    }

    /**
     * Tests each odd j up to 32719 by trial division against primes[1..i-1] and stores j if none
     * of them divides it. For example, 9 is rejected because 9 % 3 == 0, while 7, tested only
     * against 3 at that point, goes to primes[3].
     */
    void buildPrimeTable() {
        int i = 1;
        int k = 0;
        this.primes[k++] = 1;
        int n = 0;
        for (int j = 3; j <= PrimeSieveRange.MAX_CANDIDATE; j += 2) {
            int l = 1;
            while (l < i) {
                if (j % this.primes[l] == 0) {
                    break;
                }
                ++l;
            }
            if (l == i) {
                this.primes[k] = j;
                // trial division only ever uses the first 54 table entries
                i = ((k < 54) ? k : 54);
                ++k;
            }
        }
    }

    public BigInteger next() throws QueryException {
        // Skips marked slots; if none is left, index ends at the window length for the end check
        // below.
        final int from = this.index;
        this.index = this.composite.length;
        for (int i = from; i < this.composite.length; ++i) {
            if (!this.composite[i]) {
                this.index = i;
                break;
            }
        }
        if (this.index == this.composite.length) {
            // Advancing by step times the window length puts start on the first term not yet
            // covered; for example, start 0, step 1 and a window of 32768 move start to 32768.
            this.start = this.start.add(this.step.multiply(BigInteger.valueOf(this.composite.length)));
            if (this.start.compareTo(this.end) > 0) {
                return null;
            }
            this.index = 0;
            this.buildSieve();
            return this.next();
        }
        // The index is left one past the returned slot, so the next call resumes after it.
        ++this.index;
        return this.start.add(this.step.multiply(BigInteger.valueOf(this.index - 1)));
    }

    /**
     * The window length is the number of terms from start to end, (end - start) / step + 1, capped
     * at 32768; for example, start 10, end 20 and step 1 give 11 slots. A zero step throws
     * QueryException before any division.
     */
    void buildSieve() throws QueryException {
        if (this.step.signum() == 0) {
            throw new QueryException("m_Step should not be ZERO.");
        }
        final BigInteger big_count = this.end.subtract(this.start).divide(this.step).add(BigInteger.ONE);
        // Very long ranges are capped to the window size before intValue.
        final int count = big_count.min(BigInteger.valueOf(PrimeSieveRange.MAX_SIEVE_SIZE)).intValue();
        this.composite = new boolean[(count < PrimeSieveRange.MAX_SIEVE_SIZE) ? count : PrimeSieveRange.MAX_SIEVE_SIZE];
        for (int i = 0; i < 3511; ++i) {
            // When step shares a factor with the table entry there is no inverse, and zero skips
            // that entry.
            final BigInteger inverse = this.step.gcd(BigInteger.valueOf(this.primes[i])).equals(BigInteger.ONE) ? this.step.modInverse(BigInteger.valueOf(this.primes[i])) : BigInteger.ZERO;
            this.markMultiples(this.composite, this.primes[i], this.start, this.step, inverse.intValue());
        }
    }

    /**
     * The first multiple of prime solves start + step*i ≡ 0 (mod prime), giving i = (prime - start
     * mod prime) * inverse % prime. For start 10, step 1 and prime 3 this is (3 - 1) * 1 % 3 = 2,
     * which is the term 12. Both factors stay below 32720, so the product fits in an int.
     */
    void markMultiples(final boolean[] sieve, final int prime, final BigInteger start, final BigInteger step, int inverse) {
        if (inverse > 0) {
            int i = (prime - start.mod(BigInteger.valueOf(prime)).intValue()) * inverse % prime;
            final int k = (start.bitLength() + 31) / 32;
            // When start fits in 32 bits and that first multiple is the prime itself, it is
            // skipped so the prime stays unmarked. For example, start 1, step 1 and prime 3 give i
            // = 2, the term 3, which moves to i = 5, the term 6.
            if (k <= 1 && start.add(step.multiply(BigInteger.valueOf(i))).intValue() == prime) {
                i += prime;
            }
            while (i < this.composite.length) {
                sieve[i] = true;
                i += prime;
            }
        }
    }
}
