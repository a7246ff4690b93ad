package LanneTro;

/**
 * SHA-224 digest.
 */
public class Sha224Digest2 extends BaseDigest2 {
  /**
   * Initialize the the Engine.
   * 
   * @exception CryptoException2 If any.
   */
  public Sha224Digest2() throws CryptoException2 {
    // null params means the engine runs with default parameters.
    this(null);
  }
  /**
   * Initialize the the Engine with the parameters supplied.
   * 
   * @param params The Engine parameters.
   * @exception CryptoException2 If any.
   */
  public Sha224Digest2(byte[] params) throws CryptoException2 {
    super("SHA224", params);
  }
}
