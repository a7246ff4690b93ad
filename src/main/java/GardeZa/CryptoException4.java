package GardeZa;

/**
 * The coded error of the BER encoder and decoder and the stream and archive code: a code and a
 * message, or an I/O failure it wraps.
 */
public class CryptoException4 extends CodedException2 {

    public CryptoException4(int code, String message) { super(code, message); }

    public CryptoException4(String message) { super(message); }

    public CryptoException4(Throwable cause) { super(cause); }

    public CryptoException4(Throwable cause, int code, String message) { super(cause, code, message); }
}
