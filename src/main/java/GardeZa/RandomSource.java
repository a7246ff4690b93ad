package GardeZa;

import java.security.SecureRandom;

// Holds a source of random numbers backed by the SHA1PRNG generator.

public class RandomSource {
	SecureRandom random;

	public RandomSource() {
		try {
			// If SHA1PRNG is not available, construction fails with a RuntimeException and the
			// cause is dropped.
			random = SecureRandom.getInstance("SHA1PRNG");
		}
		catch(Exception ex) {
			throw new RuntimeException("Failed to initialize random number generator.");
		}
	}

	public void nextBytes(byte[] data) {
		random.nextBytes(data);
	}

	/**
	 * Returns a value from 0 up to but not including exclusiveTop; a bound of zero or less throws.
	 */
	public int nextInt(int exclusiveTop) {
		return random.nextInt(exclusiveTop);
	}
}
