/*
 * Factory for random byte sources, chosen by name through CryptoUtils2.namesEqual. "RNG", which is
 * the default, gives DefaultRandomGenerator and "RC4" gives BytesBlob. Any other name throws
 * QueryException; subclasses supply seeding and byte filling.
 */
package LanneTro;

public abstract class RandomGenerator
{
    public static RandomGenerator createDefault() throws QueryException
    {
        return create("RNG");
    }

    public static RandomGenerator create(String algorithmType) throws QueryException
    {
        if (CryptoUtils2.namesEqual(algorithmType, "RNG")) {
            return new DefaultRandomGenerator();
        }
        if (CryptoUtils2.namesEqual(algorithmType, "RC4")) {
            return new BytesBlob();
        }
        throw new QueryException("Random number generator " + algorithmType + " is not supported.");
    }

    public abstract void setSeed(byte[] x);

    public abstract void nextBytes(byte[] x);

}
