/*
 * Walks the progression start, start + step, and so on up to stop, returning only terms that no
 * small odd prime divides. initPrimes fills the prime table once, initSieve marks a window of at
 * most 32768 terms, and next scans that window, moves to the following one when it runs out, and
 * returns null past stop.
 */
package LanneTro;

import java.math.BigInteger;

public class SieveIterator
{
	private final static int PRIME_LIMIT = 32719;
	private final static int SIEVE_SIZE = 0x8000;
	private final static int PRIME_COUNT = 3511;
	private final static int PRIME_MAX = 54;
	
	private BigInteger m_Start;
	private BigInteger m_Stop;
	private BigInteger m_Step;

	private int m_Index;
	private int [] m_Primes = new int[PRIME_COUNT];
	private boolean [] m_Sieve;
	
	public SieveIterator(BigInteger start, BigInteger stop, BigInteger step)
		throws CryptoException3
	{
		m_Start = start;
		m_Stop = stop;
		m_Step = step;
		m_Index = 0;
		
		initPrimes();
		initSieve();
	}
	
	void initPrimes()
	{
		// Generate "small" odd primes
		int k = 3;
		int count = 0, h = 1;
	
		// Slot 0 holds 1 as a placeholder; trial division starts at slot 1, and h caps the
		// divisors tried at the first 53 odd primes.
		m_Primes[count++] = 1;
		while (k <= PRIME_LIMIT)
		{
			int i = 0;
			while (++i < h && k%m_Primes[i] != 0);
	
			if (i == h)
			{
				m_Primes[count] = k;
				h = PRIME_MAX < count ? PRIME_MAX : count;
				++count;
			}
	
			k += 2;
		}
	}
	
	public BigInteger next()
		throws CryptoException3
	{
		int from = m_Index;
		m_Index = m_Sieve.length;
		for (int i=from; i < m_Sieve.length; ++i)
		{
			if (m_Sieve[i] == false)
			{
				m_Index = i;
				break;
			}
		}
	
		// No match, go to the next sieve
		if (m_Index == m_Sieve.length)
		{
			// The next window starts one window-length of steps later, and a start beyond stop
			// ends iteration.
			m_Start = m_Start.add(m_Step.multiply(BigInteger.valueOf(m_Sieve.length)));
			if (m_Start.compareTo(m_Stop) > 0) return null;
	
			m_Index = 0;
			initSieve();
			return next();
		}
		else
		{
			m_Index++;
			return m_Start.add(m_Step.multiply(BigInteger.valueOf(m_Index - 1)));
		}
	}
	
	void initSieve()
		throws CryptoException3
	{
		if(m_Step.signum() == 0)
		{
			throw(new CryptoException3("m_Step should not be ZERO."));
		}
		
		// Window length is min((stop - start) / step + 1, 32768); start 1001, stop 1099 and step 2
		// give 50.
		int size = m_Stop.subtract(m_Start).divide(m_Step).add(BigInteger.ONE).min(BigInteger.valueOf(SIEVE_SIZE)).intValue();
		m_Sieve = new boolean[size < SIEVE_SIZE ? size : SIEVE_SIZE];
	
		// Initialize sieve with prime factors
		for (int i = 0; i < PRIME_COUNT; i++)
		{
			// The inverse of step mod p locates the first term divisible by p; for p = 1, or a p
			// that divides step, it is 0, so that entry marks nothing.
			BigInteger p = m_Step.gcd(BigInteger.valueOf(m_Primes[i])).equals(BigInteger.ONE) ? m_Step.modInverse(BigInteger.valueOf(m_Primes[i])) : BigInteger.ZERO;
			markMultiples(m_Sieve, m_Primes[i], m_Start, m_Step, p.intValue());
		}
	}

	void markMultiples(boolean [] sieve,
			int p, BigInteger min, BigInteger step, int mod_inv)
	{
		if (mod_inv > 0) 
		{
			// k is the first index whose term min + step*k is divisible by p: with p 3, min 11 and
			// step 2 the inverse is 2, k = (1*2) % 3 = 2, and 11 + 4 = 15.
			int k = ((p - min.mod(BigInteger.valueOf(p)).intValue())*mod_inv) % p;
			// When min fits in 32 bits and that term is p itself, the prime is kept and marking
			// starts one period later.
			if ((min.bitLength()+31)/32 <= 1
					&& min.add(step.multiply(BigInteger.valueOf(k))).intValue() == p)
			{
				k += p;
			}
	
			while (k < m_Sieve.length)
			{
				sieve[k] = true;
				k += p;
			}
		}
	}
}
