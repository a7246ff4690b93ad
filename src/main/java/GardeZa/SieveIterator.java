package GardeZa;

import java.math.BigInteger;

public class SieveIterator
{

	private BigInteger m_Start, m_End, m_Step;
	private boolean[] m_Sieve;
	private int m_Position;
	private int[] m_Primes = new int[3511];

	public SieveIterator(BigInteger p_Start, BigInteger p_End, BigInteger p_Step)
			throws CryptoException
	{

		m_Start = p_Start;
		m_End = p_End;
		m_Step = p_Step;
		m_Position = 0;
		initPrimes();
		initSieve();
	}

	void initPrimes()
	{

		int counter = 0, index = 0, i, j, count;

		// Initialize array
		m_Primes[counter++] = 1;

		// Fills 3511 slots with 1 followed by odd primes up to 32719, trial-dividing by at most
		// the first 53 table entries after the 1.
		for (i = 3; i <= 32719; i += 2)
		{
			count = counter < 54 ? counter
					: 54;
			for (j = 1; j < count; ++j)
			{
				if ((i % m_Primes[j]) == 0)
				{
					break;
				}
			}
			if (count == j)
			{
				m_Primes[counter++] = i;
			}
		}
	}// End InitPrimes

	public BigInteger next() throws CryptoException
	{

		while (m_Position < m_Sieve.length)
		{
			if (m_Sieve[m_Position])
			{
				++m_Position;
				continue;
			}
			// else
			break;
		}

		// After the block is used up, start advances by one full block of steps; null is returned
		// once it passes end.
		if (m_Position == m_Sieve.length)
		{

			// The sieve is exhausted: move m_Start past the sieved
			// block and sieve the next block.
			m_Start = m_Start.add(m_Step.multiply(BigInteger.valueOf(m_Sieve.length)));
			if (m_Start.compareTo(m_End) > 0)
			{ // Check if m_Start is not greater than m_End
				return null;
			}
			m_Position = 0;
			initSieve();
			return next();
		}
		return m_Start.add(m_Step.multiply(BigInteger.valueOf(m_Position++)));
	}// End next

	void initSieve() throws CryptoException
	{
		// For every prime p in the prime table, find the inverse of
		// m_Step modulo p and mark every block that is a multiple
		// of p, starting with the first one after m_Start.

		// If m_Step = 0, the division below would fail.
		if (m_Step.signum() == 0)
			throw new CryptoException(
					"m_Step should not be ZERO.");
		// Number of candidates start + step*k up to end, capped at 32768 per block; later blocks
		// are sieved on demand by next.
		int count = m_End.subtract(m_Start).divide(m_Step).add(BigInteger.ONE).min(BigInteger.valueOf(32768)).intValue();
		m_Sieve = new boolean[(
				count < 32768 ?
						count : 32768)];

		for (int i = 0; i < 3511; ++i)
		{

			// A step that shares a factor with a table prime has no inverse and gets 0, as the
			// leading 1 does; markMultiples skips inverse 0.
			BigInteger mod = m_Step.gcd(BigInteger.valueOf(m_Primes[i])).equals(BigInteger.ONE) ? m_Step.modInverse(BigInteger.valueOf(m_Primes[i])) : BigInteger.ZERO;

			markMultiples(m_Sieve, m_Primes[i], m_Start, m_Step, mod.intValue());
		}
	}// End InitSieve

	void markMultiples(boolean[] m_Sieve, int m_Prime, BigInteger start,
			BigInteger step, int stepInverse)
	{
		// x is the index of the first value start + step * x that is
		// divisible by m_Prime; when start is small and that value is
		// the prime itself, the next multiple is used instead.
		if (stepInverse <= 0)
			return;

		int x;
		
		// Solves start + step*x ≡ 0 mod p. Example: p=3, start=4, step=2, inverse 2: (3-1)*2%3 =
		// 1, and 4+2*1 = 6.
		x = (m_Prime - start.mod(BigInteger.valueOf(m_Prime)).intValue()) * stepInverse % m_Prime;
		

		// Only for starts that fit in 32 bits can a candidate equal the prime itself, which is
		// then kept by skipping to the next multiple.
		if ((start.bitLength() + 31)
				/ 32 <= 1)
		{
			if (start.add(step.multiply(BigInteger.valueOf(x))).intValue() == m_Prime)
			{
				x += m_Prime;
			}
		}

		// Mark every m_Prime-th block from the first multiple on.
		for (; x < this.m_Sieve.length; x += m_Prime)
		{
			m_Sieve[x] = true; // Mark the number as composite
		}
	}// End MarkMultiples
}
