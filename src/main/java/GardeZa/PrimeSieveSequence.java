package GardeZa;

import java.math.BigInteger;

public class PrimeSieveSequence {
	private BigInteger start;
	private BigInteger end;
	private BigInteger step;
	private int index;
	private int[] m_SmallPrimeNumbers = new int[3511];
	private boolean[] composite;

	public PrimeSieveSequence(BigInteger start, BigInteger end, BigInteger step)
			throws CryptoException3 {
		this.start = start;
		this.end = end;
		this.step = step;
		index = 0;
		buildSmallPrimes();

		sieve();
	}

	// Entry 0 holds 1; the odd primes up to 32719 follow, each found by trial
	// division with at most the first 54 entries.
	void buildSmallPrimes() {

		int primes1Index = 1;
		int primes2Index = 0;
		int count = 1;
		int modCount = 1;
		m_SmallPrimeNumbers[primes2Index++] = 1;
		for (count = 3; count <= 32719; count += 2) {
			modCount = 1;
			while (modCount < primes1Index
					&& count % m_SmallPrimeNumbers[modCount] != 0)
				modCount++;
			if (modCount == primes1Index) {
				m_SmallPrimeNumbers[primes2Index] = count;
				// Trial division uses at most the first 54 entries after entry 0, so later primes
				// are not tried as divisors.
				primes1Index = 54 < primes2Index ? 54 : primes2Index;
				primes2Index++;
			}
		}

	}

	/**
	 * This returns the next unmarked candidate as start plus step times its index, or null once
	 * start passes end.
	 */
	public BigInteger nextCandidate() throws CryptoException3 {
		int i;
		for (i = index; i < composite.length; i++)
			if (!composite[i]) {
				index = i;
				break;
			}

		if (i == composite.length) // we seem to have run out sieve
		// contents. Try to jump into next
		// sieve-range
		{
			// When the window is used up, start moves past it by step times the window length, and
			// the sieve runs again.
			start = start.add(step.multiply(BigInteger.valueOf(composite.length)));
			if (start.compareTo(end) > 0)
				return null; // nothing more can be done. we are outside the
			// asked range now.
			index = 0;
			sieve(); // sieve again
			return nextCandidate(); // and return next element in newly sieved
			// list
		} else {
			index++;
			return start.add(step.multiply(BigInteger.valueOf(index - 1)));
		}
	}

	void sieve() throws CryptoException3 {
		int i;
		BigInteger q;

		if (step.signum() == 0)
			throw new CryptoException3("m_Step should not be ZERO.");

		// The candidate count is (end - start) / step + 1. For example, start 10, end 30 and step
		// 2 give 11.
		q = (end.subtract(start)).divide(step).add(BigInteger.ONE);
		int arraySize = q.min(BigInteger.valueOf(32768)).intValue();
		// A window holds at most 32768 entries, and larger ranges are sieved window by window.
		if (arraySize >= 32768) // sieve at most 32768 entries in one go
			arraySize = 32768;
		composite = new boolean[arraySize];

		for (i = 0; i < m_SmallPrimeNumbers.length; i++) {
			// modInverse throws when step shares a factor with a small prime. Entry 0 is 1, so its
			// inverse is 0 and it marks nothing.
			BigInteger tempInd = step.modInverse(BigInteger.valueOf(m_SmallPrimeNumbers[i]));
			markMultiples(composite, m_SmallPrimeNumbers[i], start, step, tempInd.intValue());
		}
	}

	void markMultiples(boolean[] composite, int prime, BigInteger rangeStart,
			BigInteger step, int modInverse) {
		int j;
		if (modInverse > 0) {
			// j solves start + j*step ≡ 0 (mod prime). For example, start 10, step 3, prime 7 and
			// inverse 5 give j = (7-3)*5%7 = 6, and 10+18 = 28.
			j = (prime - rangeStart.mod(BigInteger.valueOf(prime)).intValue())
					* modInverse % prime;
			// The check for the prime itself is only made when start fits in one 32-bit word.
			if ((rangeStart.bitLength() + 31) / 32 <= 1)
				if (rangeStart.add(step.multiply(BigInteger.valueOf(j)))
						.intValue() == prime)
					j = j + prime; // the prime itself is not composite, so
			// start marking from its next multiple
			while (j < this.composite.length) {
				composite[j] = true;
				j = j + prime;
			}
		}
	}
}
