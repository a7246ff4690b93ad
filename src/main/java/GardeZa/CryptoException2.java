package GardeZa;

/**
 * A checked error of the HTTP, TLS and cipher layers: a numeric code and its message.
 */
public class CryptoException2 extends Exception {
    /** The error code the thrower gave. */
    protected int code;

    public CryptoException2(int code, String message) {
        super(message);
        this.code = code;
    }
}
