package LanneTro;

/**
 * HMAC using the SHA-224 algorithm.
 */
public class HmacSha224Key extends Hmac {

  /**
   * Creates an HMAC-SHA224 instance without a given key.
   * @exception CryptoException3 The instance could not be created.
   */
  public HmacSha224Key() throws CryptoException3 {
    this(null);
  }

  /**
   * Creates an HMAC-SHA224 instance using the specified key.
   * @param key Key used to generate HMAC.
   * @exception CryptoException3 The instance could not be created.
   */
  public HmacSha224Key(byte[] key) throws CryptoException3 {
    super("SHA224", key);
  }
}
