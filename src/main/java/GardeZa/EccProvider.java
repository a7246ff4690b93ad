/*
 * Base for elliptic curve algorithms with a name-based factory. createDefault asks createByName
 * for "ECC", the only accepted name, which yields a TableMetadataBase. Any other name throws
 * CryptoException6, and a null name fails with NullPointerException.
 */
package GardeZa;

/**
 * Base for elliptic curve providers; keys move in and out as EccKeyParams.
 */
public abstract class EccProvider extends AsymmetricAlgorithm {
    public abstract EccKeyParams getKey(boolean includePrivate) throws ValidationException;
    public abstract void setKey(EccKeyParams key) throws ValidationException;

    public static AsymmetricAlgorithm createDefault() throws CryptoException6 {
        return createByName("ECC");
    }

    public static AsymmetricAlgorithm createByName(String algorithm) throws CryptoException6 {
        if (algorithm.equals("ECC")) {
            return new TableMetadataBase();
        }
        throw new CryptoException6("ECC implementation " + algorithm + " is not supported.");
    }
}
