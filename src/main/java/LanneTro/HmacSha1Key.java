package LanneTro;

/**
 * HMAC using the SHA-1 algorithm.  This class provides an instance of a Mac
 * based on the HMAC-SHA1 algorithm.
 */

public class HmacSha1Key extends Hmac {

  /**
   * Creates an HMAC-SHA1 instance without a given key.
   * @exception CryptoException3 The instance could not be created.
   */

  public HmacSha1Key() throws CryptoException3 {

    // Delegates with a null key, so the instance is created without a key and one has to be
    // supplied before use.
    this(null);
  }

  /**
   * Creates an HMAC-SHA1 instance using the specified key.
   * @param key Key used to generate HMAC.
   * @exception CryptoException3 The instance could not be created.
   */

  public HmacSha1Key(byte[] key) throws CryptoException3 {

    // The algorithm name "SHA1" is handed to the base class, which builds the Mac from it.
    super("SHA1", key);
  }
}
