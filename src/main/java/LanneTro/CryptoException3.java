package LanneTro;

/** Exception class for cryptographic operations.
  */

public class CryptoException3 extends CryptoException2
{
    /** Constructs a CryptoException object with no detailed message.
	 */

    public CryptoException3()
    {
		// Leaves the message null.
		super();
    }

    /** Constructs a CryptoException object with detailed message.
	 * @param message text string explaining the error.
	 */

    public CryptoException3(String message)
    {
		// The message is passed unchanged to Exception.
		super(message);
    }
}
