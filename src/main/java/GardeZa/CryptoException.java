package GardeZa;

/**
 * The checked exception of the cipher code: a key, tag or block it cannot take, data it cannot
 * transform.
 */
public class CryptoException extends CryptoException3 {

    public CryptoException(String message) {
        super(message);
    }
}
