package GardeZa;

import java.io.IOException;

/**
 * An I/O failure of a crypto stream, with the error code of the crypto error behind it.
 */
public class CryptoIOException extends IOException {
    private int code;

    public CryptoIOException(int code, String message) {
        super(message);
        this.code = code;
    }
}
