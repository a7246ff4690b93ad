/*
 * Wraps one SHA1PRNG SecureRandom made at construction, or throws a RuntimeException if it cannot
 * be made, and passes byte-fill and bounded-int requests to it.
 */
package LanneTro;

import java.security.SecureRandom;

public class RandomSource2
{
	SecureRandom random;

	public RandomSource2()
	{
		try
		{
			random = SecureRandom.getInstance("SHA1PRNG");
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failed to initialize random number generator.");
		}
	}

	public void nextBytes(byte[] toFill)
	{
		random.nextBytes(toFill);
	}

	public int nextInt(int upperBound)
	{
		return random.nextInt(upperBound);
	}
}
