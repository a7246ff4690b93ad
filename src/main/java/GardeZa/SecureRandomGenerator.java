package GardeZa;

import java.security.SecureRandom;

/**
 * Random-number generator backed by SecureRandom.
 *
 */
public class SecureRandomGenerator extends RandomGenerator {
    private SecureRandom random = null;

    /**
     * Creates a new SecureRandomGenerator instance.
     */
    public SecureRandomGenerator() {
        // One SecureRandom serves all calls.
        random = new SecureRandom();
    }

    /**
     * Fills the array with random bytes.
     *
     * @param data The array to fill.
     */
    @Override
    public void fillBytes(byte[] data) {
        // This fills data with random bytes and does not seed the generator.
        this.random.nextBytes(data);
    }

    /**
     * Fills the array with random bytes.
     *
     * @param data The array to fill.
     */
    @Override
    public void nextBytes(byte[] data) {
        fillBytes(data);
    }

    /**
     * Fills in the specified range of bytes with new random values.
     *
     * @param data The byte range to modify.
     * @param offset Offset from which to start the changes.
     * @param length Number of bytes to be affected.
     */
    public void fillRange(byte[] data, int offset, int length) {
        // Fills a temporary buffer first, so only the given range of data is changed.
        byte[] buffer = new byte[length];
        fillBytes(buffer);
        System.arraycopy(buffer, 0, data, offset, length);
    }
}
