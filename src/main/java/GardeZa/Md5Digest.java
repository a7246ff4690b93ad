package GardeZa;

/**
 * The MD5 hash algorithm.
 */
public class Md5Digest extends Hmac
{
  /**
   * Create an MD5 object
   */
  public Md5Digest() throws CryptoException
  {
    // Hands a null key to the keyed constructor.
    this( null );
  }

  /**
   * MD5 that is initialized with a specific HMAC key.
   * @param key the HMAC key, or null
   */
  public Md5Digest( byte key[] ) throws CryptoException
  {
    // "MD5" names the algorithm to Hmac; key may be null.
    super( "MD5", key );
  }
}
