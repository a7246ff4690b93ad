package GardeZa;

/**
 * An error of the HTTP, TLS and cipher layers (unchecked, as the HTTP layer's own errors are): a numeric code and its message.
 */
public class CryptoException2 extends RuntimeException {
    /** The error code the thrower gave. */
    protected int code;

    public CryptoException2(int code, String message) {
        super(message);
        this.code = code;
    }
}
