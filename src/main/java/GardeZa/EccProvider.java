package GardeZa;

/**
 * Base for elliptic curve providers; keys move in and out as EcKeyParams.
 */
public abstract class EccProvider extends AsymmetricAlgorithm {
    public abstract EcKeyParams getKey(boolean includePrivate) throws CryptoException6;
    public abstract void setKey(EcKeyParams key) throws CryptoException6;

    public static AsymmetricAlgorithm createDefault() throws CryptoException6 {
        return createByName("ECC");
    }

    /**
     * Only the exact name "ECC" is accepted; any other name throws.
     */
    public static AsymmetricAlgorithm createByName(String algorithm) throws CryptoException6 {
        if (algorithm.equals("ECC")) {
            return new CngEcKey();
        }
        throw new CryptoException6("ECC implementation " + algorithm + " is not supported.");
    }
}
