package LanneTro;

/**
 * A checked exception with no fields of its own beyond the message.
 */
public class CryptoException2 extends Exception {
    /**
     * Default constructor.
     */
    public CryptoException2() {
        super();
    }

    /**
     * Constructor using a message.
     *
     * @param message
     *            - the exception message.
     */
    public CryptoException2(String message) {
        super(message);
    }
}
