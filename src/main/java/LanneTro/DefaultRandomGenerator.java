package LanneTro;

import java.security.SecureRandom;

/**
 * Random-number generator backed by SecureRandom; the "RNG" of RandomGenerator.create.
 */
public class DefaultRandomGenerator extends RandomGenerator
{
    private SecureRandom random = null;

    public DefaultRandomGenerator()
    {
        // One SecureRandom serves all calls.
        random = new SecureRandom();
    }

    /**
     * Fills the array with random bytes; the generator is not seeded from it.
     */
    @Override
    public void setSeed(byte[] x)
    {
        this.random.nextBytes(x);
    }

    @Override
    public void nextBytes(byte[] x)
    {
        setSeed(x);
    }
}
