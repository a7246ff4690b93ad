package GardeZa;

/**
 * Checked exception of this package.
 */
@SuppressWarnings("serial")
public class CryptoException3 extends Exception {

  /**
   * Creates new exception.
   */
  public CryptoException3 () {
    // No message is set, so getMessage returns null for exceptions built this way.
    super();
  }

  /**
   * Creates new exception with a message.
   */
  public CryptoException3 (String s) {
    // The message is stored as given; a null message is kept as null.
    super(s);
  }
}
