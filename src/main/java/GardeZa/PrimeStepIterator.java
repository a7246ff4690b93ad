/*
 * Walks the terms current, current+step, current+2·step and so on up to limit, skipping terms
 * divisible by a small odd prime that is coprime to step, in blocks of at most MAX_SIEVE_SIZE
 * terms. fillPrimes builds the prime table once. initSieve marks each block position whose term
 * has such a factor, and next returns the first unmarked term. When a block is used up, next moves
 * current past it and rebuilds the sieve, and it returns null once current passes limit.
 */
package GardeZa;

import java.math.BigInteger;

public class PrimeStepIterator {
    private static final int PRIME_COUNT = 3511;
    private static final int PRIME_LIMIT = 32719;
    private static final int MAX_SIEVE_SIZE = 32768;
    private BigInteger current;
    private BigInteger limit;
    private BigInteger step;
    private int index;
    private boolean[] sieve;
    private int[] primes = new int[PRIME_COUNT];

    public PrimeStepIterator(BigInteger start, BigInteger end, BigInteger step) throws ValidationException {
        current = start;
        limit = end;
        this.step = step;
        index = 0;
        fillPrimes();
        initSieve();
    }
    // fill the array with 1 followed by the odd primes up to PRIME_LIMIT
    void fillPrimes()
    {
        int primeCount = 1;
        int primeIndex = 0;
        int loopIdx = 0;
        primes[primeIndex++] = 1; // its inverse is 0, so markMultiples skips it
        for (int i = 3; i <= PRIME_LIMIT; i += 2)
        {
            // Trial division uses at most primes[1..53], the odd primes up to 251; because 251² =
            // 63001 exceeds PRIME_LIMIT, that is enough.
            for (loopIdx = 1; loopIdx < primeCount; loopIdx++)
            {
                if (i % primes[loopIdx] == 0)
                {
                    break;
                }
            }
            if (loopIdx == primeCount)
            {
                primes[primeIndex] = i;

                if (54 < primeIndex)
                {
                    primeCount = 54;
                }
                else
                {
                    primeCount = primeIndex;
                }
                primeIndex++;
            }
        }
    }
    public BigInteger next() throws ValidationException {
        boolean found = false;
        for (int i = index; i < sieve.length; i++) {
            if (!sieve[i]) {
                index = i;
                found = true;
                break;
            }
        }
        // every remaining candidate in this block is marked
        if (!found) {
            index = sieve.length;
        }

        if (index == sieve.length) {
            // Moves current past all sieve.length terms of the used block.
            current = current.add(step.multiply(BigInteger.valueOf(sieve.length)));
            if (current.compareTo(limit) <= 0) {
                index = 0;
                initSieve();
                return next();
            }
            return null;
        }

        // Advancing past the returned position makes the next call resume after it.
        index++;
        return current.add(step.multiply(BigInteger.valueOf(index-1)));
    }
    void initSieve() throws ValidationException {
        if (step.signum() == 0) throw new ValidationException("m_Step should not be ZERO.");

        // The block holds the remaining (limit - current) / step + 1 terms, capped at
        // MAX_SIEVE_SIZE.
        int sieveSize = limit.subtract(current).divide(step).add(BigInteger.ONE).min(BigInteger.valueOf(MAX_SIEVE_SIZE)).intValue();
        // this syntax is introduced to avoid declaring sieve size unnecessarily large
        sieve = new boolean[(sieveSize < MAX_SIEVE_SIZE) ? sieveSize : MAX_SIEVE_SIZE];

        for (int i = 0; i < PRIME_COUNT; i++) {
            // When step shares a factor with this prime there is no inverse, and zero skips it.
            BigInteger inverse = this.step.gcd(BigInteger.valueOf(primes[i])).equals(BigInteger.ONE) ? this.step.modInverse(BigInteger.valueOf(primes[i])) : BigInteger.ZERO;
            markMultiples(sieve, primes[i], current, step, inverse.intValue());
        }
    }
    void markMultiples(boolean[] sieve, int prime, BigInteger current, BigInteger step, int inverse) {

        if (inverse > 0) {
            // Solves current + k·step ≡ 0 mod prime for k; e.g. current 10, step 3, prime 7: (7 -
            // 3)·5 % 7 = 6, and 10 + 18 = 28.
            int firstMultiple = (prime - current.mod(BigInteger.valueOf(prime)).intValue()) * inverse % prime;
            // When current fits in 32 bits and the first hit is the prime itself, that term is
            // left unmarked.
            if (((current.bitLength() + 31)/32) <= 1 && current.add(step.multiply(BigInteger.valueOf(firstMultiple))).intValue() == prime) {
                firstMultiple += prime;
            }
            for (int i = firstMultiple; i < this.sieve.length; i += prime) {
                sieve[i] = true;
            }
        }
    }
}
