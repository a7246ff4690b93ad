package GardeZa;

/**
 * Failure of a cryptographic computation: a key or block size an algorithm does not take, a
 * number too large, a division by zero.
 */
public class CryptoException6 extends RuntimeException {

    public CryptoException6(String message) {
        super(message);
    }
}
