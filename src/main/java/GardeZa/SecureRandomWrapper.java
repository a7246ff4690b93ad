/*
 * Holds one SHA1PRNG SecureRandom and passes byte filling and bounded int requests to it.
 */
package GardeZa;

import java.security.SecureRandom;

/**
 * Wrapper around a SHA1PRNG SecureRandom.
 */
public class SecureRandomWrapper {

    SecureRandom random;

    public SecureRandomWrapper() {
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to initialize random number generator.");
        }
    }

    public void nextBytes(byte buf[]) {
        random.nextBytes(buf);
    }

    public int nextInt(int maxValue) {
        // maxValue must be positive; the result lies from 0 to maxValue - 1.
        return random.nextInt(maxValue);
    }

}
